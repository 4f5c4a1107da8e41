package game;

import static game.TowerMenusTest.awaitScene;
import static game.TowerMenusTest.field;
import static game.TowerMenusTest.game;
import static game.TowerMenusTest.rows;
import static game.TowerMenusTest.select;
import static game.TowerMenusTest.start;
import static game.TowerMenusTest.toMainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import unity.Phone;

/** The tower game's play, from the shell's menu ("Jenga Demo"). */
public class TowerGameTest {

    static Object hidden(String name) throws Exception {
        Field f = game().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game());
    }

    /** The game's state: the top of its state stack. */
    static int state() throws Exception {
        return ((int[]) hidden("scrollPos"))[(Integer) hidden("bannerY")];
    }

    static void awaitState(int state) throws Exception {
        for (int i = 0; i < 100 && state() != state; i++) Phone.pause(100);
        assertEquals(state, state());
    }

    /** From the shell's menu to a level: play, the first row of the level menu. */
    static void play() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT2");
        select(0);
        awaitScene(47);
        select(0);
        awaitState(8);
    }

    @Test
    public void aLevelLoadsAndThePlayerPushesABlock() throws Exception {
        play();
        assertEquals(3, field("stage"));
        assertEquals(0, hidden("activeIndex"));
        // Fire takes the block under the cursor; up and down push and pull it.
        Phone.press("SELECT");
        Phone.pause(300);
        assertEquals(6, field("stage"));
        int before = (Integer) hidden("cursorX");
        assertTrue(before > 0);
        Phone.press("DOWN");
        Phone.pause(300);
        assertTrue((Integer) hidden("cursorX") != before);
        // Fire again lets go of it.
        Phone.press("SELECT");
        Phone.pause(300);
        assertEquals(3, field("stage"));
    }

    @Test
    public void pastARowsEndThePlayerTurnsTheView() throws Exception {
        play();
        int[] headings = (int[]) get(hidden("board2"), "directions");
        assertEquals(3, headings[0]);
        // Left walks to the row's left end, faces that way, then turns the view round (stage 4)
        // to the row's back, where left walks on along it.
        for (int i = 0; i < 4 && !field("stage").equals(4); i++) {
            Phone.press("LEFT");
            Phone.pause(100);
        }
        assertEquals(4, field("stage"));
        for (int i = 0; i < 50 && !field("stage").equals(3); i++) Phone.pause(100);
        assertEquals(11, headings[0]);
        assertEquals(0, field("cellIndex"));
        Phone.press("LEFT");
        Phone.pause(300);
        assertEquals(1, field("cellIndex"));
    }

    @Test
    public void pauseMenuResumesAndQuits() throws Exception {
        play();
        Phone.press("SOFT2");
        awaitScene(39);
        assertEquals(7, state());
        assertEquals(Arrays.asList("Back", "Exit"), rows());
        select(0);
        awaitState(8);
        Phone.press("SOFT2");
        awaitScene(39);
        select(1);
        awaitScene(5);
        assertEquals(5, state());
        assertEquals(Arrays.asList("Play", "New game", "Options", "Top 10", "Awards", "Help", "Exit"), rows());
    }

    @Test
    public void aBlockPushedOutIsCarriedToTheTop() throws Exception {
        // The block slides out (stage 20), its points show (17), it is lifted (15), then it is
        // held above the tower (8) for the player to place.
        pushOutAndHold();
        assertEquals(8, field("stage"));
        assertTrue((Integer) TowerMenusTest.field("level") == 20);
        assertTrue((Integer) get(((Object[]) hidden("entries"))[0], "roundScore") > 0);
    }

    @Test
    public void theHeldBlockIsLaidOnTopAndTheComputerMoves() throws Exception {
        pushOutAndHold();
        Object tower = hidden("activeReel");
        Object held = get(tower, "held");
        // Fire lowers the held block onto the top (13, then 12), fire again lays it (9) in a new row.
        Phone.press("SELECT");
        for (int i = 0; i < 50 && !field("stage").equals(12); i++) Phone.pause(100);
        assertEquals(12, field("stage"));
        Phone.press("SELECT");
        for (int i = 0; i < 50 && !field("stage").equals(3); i++) Phone.pause(100);
        assertEquals(19, get(tower, "count"));
        assertTrue(held == ((Object[]) get(((Object[]) get(tower, "slots"))[18], "cells"))[0]);
        // The turn passes to the computer, whose chooser picks a block (and sets its think time).
        assertEquals(1, hidden("activeIndex"));
        Object chooser = ((Object[]) hidden("entries"))[1];
        assertTrue((Integer) get(chooser, "thinkTime") >= 2);
        int pick = (Integer) get(chooser, "col");
        assertTrue(pick < 16);
        // It picks a block that is there, and walks the cursor (from above the tower) to its row.
        assertTrue((Boolean) tower.getClass().getMethod("hasCell", int.class, int.class).invoke(tower, pick, get(chooser, "row")));
        for (int i = 0; i < 100 && !field("columnCount").equals(pick); i++) Phone.pause(50);
        assertEquals(pick, field("columnCount"));
    }

    @Test
    public void theComputersTurnEndsAndTheTurnComesBack() throws Exception {
        // Set by hand: a pick pushed from the far end (the middle block of row 10, push type 1),
        // which the computer reaches only by turning the view.
        Object chooser = layAndPick(10, 1, 1);
        // It walks there, past the row's end the view turns (stage 4), it taps the block (11),
        // takes it (16) and pushes it out, scores, lifts it, lays it on top (9), and the turn comes
        // back to the player.
        boolean turned = false;
        for (int i = 0; i < 300 && !hidden("activeIndex").equals(0); i++) {
            turned |= field("stage").equals(4);
            Phone.pause(50);
        }
        assertTrue(turned);
        assertEquals(0, hidden("activeIndex"));
        assertEquals(3, field("stage"));
        assertTrue((Integer) get(chooser, "roundScore") > 0);
        Object tower = hidden("activeReel");
        java.lang.reflect.Method hasCell = tower.getClass().getMethod("hasCell", int.class, int.class);
        int laid = 0;
        for (int cell = 0; cell < 3; cell++) if ((Boolean) hasCell.invoke(tower, 18, cell)) laid++;
        assertEquals(2, laid);
        assertEquals(false, hasCell.invoke(tower, 10, 1));
        // The player's cursor comes down from above the tower, and the next block is pushed out.
        for (int i = 0; i < 6; i++) Phone.press("DOWN");
        Phone.press("SELECT");
        for (int i = 0; i < 5 && field("stage").equals(6); i++) Phone.press("DOWN");
        for (int i = 0; i < 50 && !field("stage").equals(8); i++) Phone.pause(100);
        assertEquals(8, field("stage"));
    }

    @Test
    public void aTowerThatDoesNotStandCollapsesAndTheLevelEnds() throws Exception {
        collapse();
        // Fire ends the level: the results (screen 49), then back to the menus from the special level.
        Phone.press("SELECT");
        awaitScene(49);
        assertEquals(15, state());
        assertEquals(3, rows().size());
        Phone.press("SELECT");
        awaitScene(5);
        assertEquals(5, state());
    }

    @Test
    public void aWonLevelEntersTheTop10AndTheNextLevelLoads() throws Exception {
        // The player has taken row 6's middle block; the computer's first pick, set by hand, is
        // row 10's middle block, which it lays beside the player's on top (row 18).
        long start = System.currentTimeMillis();
        layAndPick(10, 1, 1);
        for (int i = 0; i < 300 && !hidden("activeIndex").equals(0); i++) Phone.pause(50);
        // The player comes down from above the tower to its top row, takes one of its two blocks
        // and lays it back there; the computer's next pick is an outer block of row 6, which its
        // push brings the tower down with (7, 19) on its turn: the level is won for the player.
        for (int i = 0; i < 30 && !field("columnCount").equals(18); i++) Phone.press("DOWN");
        assertEquals(18, field("columnCount"));
        Phone.press("SELECT");
        for (int i = 0; i < 5 && field("stage").equals(6); i++) Phone.press("DOWN");
        for (int i = 0; i < 100 && !field("stage").equals(8); i++) Phone.pause(100);
        assertEquals(8, field("stage"));
        lay(6, 0, 1);
        // The level's time counts its frames (50 ms each), from the level's start on.
        int frames = (Integer) field("frameCount");
        assertTrue(frames > 0);
        for (int i = 0; i < 200 && !field("stage").equals(19); i++) Phone.pause(100);
        assertEquals(19, field("stage"));
        assertEquals(1, hidden("activeIndex"));
        assertTrue((Integer) field("frameCount") > frames);
        frames = (Integer) field("frameCount");
        // Set by hand: level 1 (to be short; the new game's entry opens it) and the score of a long game.
        game().getClass().getField("level").set(game(), 1);
        Object player = ((Object[]) hidden("entries"))[0];
        player.getClass().getField("totalScore").set(player, 49000);
        // Fire: the level is won, its score is added to the total, which goes into the top 10
        // (saved), the results show the tower's height (18 full rows and the two blocks on top,
        // the one taken and laid back counted once), the level's time (its frames until the fire,
        // no more than the time gone by allows) and score, and OK loads the next level, whose time
        // starts again.
        int score = (Integer) get(player, "roundScore");
        assertTrue(score > 0);
        Phone.press("SELECT");
        awaitScene(49);
        int time = Integer.parseInt(rows().get(2).substring("Time ".length()));
        assertTrue(time + " frames after " + frames, time >= frames && time <= (System.currentTimeMillis() - start) / 50 + 1);
        assertEquals(Arrays.asList("Level 1", "Blocks 18 floor 2/3", "Time " + time, "Score " + score), rows());
        Phone.press("SELECT");
        awaitState(8);
        assertTrue((Integer) field("frameCount") < frames);
        assertEquals(3, field("stage"));
        assertEquals(2, field("level"));
        assertEquals(18, get(hidden("activeReel"), "count"));
        // The top 10 shows the new score, also after the game is started again.
        Phone.press("SOFT2");
        awaitScene(39);
        select(1);
        awaitScene(5);
        select(rows().indexOf("Top 10"));
        awaitScene(9);
        assertEquals("6 Player " + (49000 + score), rows().get(5));
        assertEquals("10 Pre 9 21400", rows().get(9));
        Phone.press("SOFT2");
        awaitScene(5);
        Phone.press("SOFT2");
        awaitScene(16);
        Phone.press("SOFT1");
        Phone.menu();
        start();
        toMainMenu("SOFT2");
        select(rows().indexOf("Top 10"));
        awaitScene(9);
        assertEquals("6 Player " + (49000 + score), rows().get(5));
    }

    @Test
    public void withAnimationsTheLiftRisesToTheRowAboveTheTower() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT2");
        select(2);
        awaitScene(6);
        select(2);
        Phone.press("SOFT2");
        awaitScene(5);
        select(0);
        awaitScene(47);
        select(0);
        awaitState(8);
        // The block pushed out is lifted (15): the view rises row by row to the row above the
        // tower (where it jumps without animations); then the block is held (8) and laid.
        Phone.press("SELECT");
        for (int i = 0; i < 5 && field("stage").equals(6); i++) Phone.press("DOWN");
        for (int i = 0; i < 250 && !field("stage").equals(15); i++) Phone.pause(20);
        assertEquals(15, field("stage"));
        int top = 0;
        for (int i = 0; i < 200 && field("stage").equals(15); i++) {
            top = Math.max(top, (Integer) field("columnCount"));
            Phone.pause(20);
        }
        assertEquals(18 + 4, top);
        assertEquals(8, field("stage"));
        Phone.press("SELECT");
        for (int i = 0; i < 50 && !field("stage").equals(12); i++) Phone.pause(100);
        Phone.press("SELECT");
        for (int i = 0; i < 50 && !hidden("activeIndex").equals(1); i++) Phone.pause(100);
        assertEquals(19, get(hidden("activeReel"), "count"));
    }

    @Test
    public void aLevelAgainstTheComputerGoesOnTurnAfterTurn() throws Exception {
        play();
        Object tower = hidden("activeReel");
        Object chooser = ((Object[]) hidden("entries"))[1];
        for (int turn = 0; turn < 8; turn++) {
            // The player walks down to a block that can be taken, pushes it out and lays it on
            // top with two fires: one lowers it (13, 12), one lays it (9).
            for (int i = 0; i < 40 && !canTake(tower, (Integer) field("columnCount"), (Integer) field("cellIndex")); i++) {
                Phone.press("DOWN");
                Phone.pause(50);
            }
            Phone.press("SELECT");
            for (int i = 0; i < 5 && field("stage").equals(6); i++) Phone.press("DOWN");
            for (int i = 0; i < 100 && !field("stage").equals(8); i++) Phone.pause(100);
            assertEquals(8, field("stage"));
            Phone.press("SELECT");
            for (int i = 0; i < 50 && !field("stage").equals(12); i++) Phone.pause(100);
            assertEquals("turn " + turn, 12, field("stage"));
            Phone.press("SELECT");
            for (int i = 0; i < 50 && !hidden("activeIndex").equals(1); i++) Phone.pause(100);
            assertEquals(1, hidden("activeIndex"));
            // The computer's own pick, pushed out and laid: the turn comes back.
            for (int i = 0; i < 300 && !hidden("activeIndex").equals(0); i++) Phone.pause(100);
            assertEquals("the computer's turn " + turn + " (push type " + get(chooser, "moveType") + ") came back",
                    0, hidden("activeIndex"));
            assertEquals(3, field("stage"));
        }
        // 16 blocks laid, three a row: six rows more.
        assertEquals(18 + 6, get(tower, "count"));
    }

    /** The player lays the held block and the turn passes to the computer, whose pick is set by
     *  hand: the block at row and cell, pushed with moveType (from side 0). */
    private static Object layAndPick(int row, int cell, int moveType) throws Exception {
        pushOutAndHold();
        return lay(row, cell, moveType);
    }

    /** The held block is laid, and the computer's pick is set as in layAndPick. */
    private static Object lay(int row, int cell, int moveType) throws Exception {
        Phone.press("SELECT");
        for (int i = 0; i < 50 && !field("stage").equals(12); i++) Phone.pause(100);
        Phone.press("SELECT");
        for (int i = 0; i < 50 && !hidden("activeIndex").equals(1); i++) Phone.pause(100);
        Object chooser = ((Object[]) hidden("entries"))[1];
        chooser.getClass().getField("col").set(chooser, row);
        chooser.getClass().getField("row").set(chooser, cell);
        chooser.getClass().getField("moveType").set(chooser, moveType);
        chooser.getClass().getField("pushSide").set(chooser, 0);
        return chooser;
    }

    /** A block taken from a row that does not stand without it brings the tower down (7): its
     *  parts fall, then the level is over (19). */
    private static void collapse() throws Exception {
        // The player takes row 6's middle block (the first under the cursor); the computer's pick,
        // set by hand, is row 10's middle block.
        layAndPick(10, 1, 1);
        for (int i = 0; i < 300 && !hidden("activeIndex").equals(0); i++) Phone.pause(50);
        // The player walks down to row 6 and pushes one of its outer blocks: the push brings the
        // tower down.
        for (int i = 0; i < 30 && !field("columnCount").equals(6); i++) Phone.press("DOWN");
        for (int i = 0; i < 10 && (field("cellIndex").equals(1) || !field("stage").equals(3)); i++) {
            Phone.press("LEFT");
            Phone.pause(300);
        }
        assertEquals(3, field("stage"));
        Phone.press("SELECT");
        for (int i = 0; i < 5 && field("stage").equals(6); i++) Phone.press("DOWN");
        for (int i = 0; i < 50 && !field("stage").equals(7); i++) Phone.pause(100);
        assertEquals(7, field("stage"));
        for (int i = 0; i < 100 && !field("stage").equals(19); i++) Phone.pause(100);
        assertEquals(19, field("stage"));
        assertEquals(8, state());
    }

    /** From the shell's menu to a level; the block under the cursor is pushed out until it is
     *  held above the tower (stage 8). */
    private static void pushOutAndHold() throws Exception {
        play();
        Phone.press("SELECT");
        for (int i = 0; i < 5 && field("stage").equals(6); i++) {
            Phone.press("DOWN");
            Phone.pause(200);
        }
        for (int i = 0; i < 50 && !field("stage").equals(8); i++) Phone.pause(100);
    }

    /** Whether the block at row and cell is there, under the top row, and its row stands without it
     *  (read from the blocks' fields: a reflective call in a loop trips the emulator's class loader). */
    private static boolean canTake(Object tower, int row, int cell) throws Exception {
        Object[] slots = (Object[]) get(tower, "slots");
        if (row >= (Integer) get(tower, "count") - 1) return false;
        boolean[] there = new boolean[3];
        for (int i = 0; i < 3; i++) there[i] = !get(((Object[]) get(slots[row], "cells"))[i], "kind").equals(0);
        return there[cell] && (cell == 1 ? there[0] && there[2] : there[1]);
    }

    static Object get(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }
}
