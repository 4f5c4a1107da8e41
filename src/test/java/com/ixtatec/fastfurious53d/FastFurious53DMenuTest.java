package com.ixtatec.fastfurious53d;

import static com.ixtatec.fastfurious53d.FastFurious53DTest.assertShown;
import static com.ixtatec.fastfurious53d.FastFurious53DTest.get;
import static com.ixtatec.fastfurious53d.FastFurious53DTest.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

/** The game's menu, reached from the shell as a returning player (settings saved). */
public class FastFurious53DMenuTest {

    @Test
    public void pressStartThenTheMainMenu() throws Exception {
        Object menu = toMenu();
        assertEquals(11, get(menu, "loadStep")); // "press start"
        Phone.press("SELECT");
        awaitValue(menu, "loadStep", 12);
        assertSame(get(menu, "mainPage"), get(menu, "currentPage"));
    }

    @Test
    public void textPagesOpenAndClose() throws Exception {
        Object menu = toMainMenu();
        choose(menu, 3); // help
        assertEquals(1, get(menu, "dialogMode"));
        assertEquals(46, get(menu, "textId"));
        Phone.pause(300);
        assertTrue((Integer) get(menu, "rowCount") > 1); // the help text was laid out in lines
        Phone.press("SOFT2"); // back
        awaitValue(menu, "dialogMode", 0);
        choose(menu, 4); // about
        assertEquals(34, get(menu, "textId"));
    }

    @Test
    public void careerPagesGoForwardAndBack() throws Exception {
        Object menu = toMainMenu();
        choose(menu, 1); // career: the first time, a notice tells how tracks open
        assertEquals(5, get(menu, "dialogMode"));
        Phone.press("SELECT");
        awaitValue(menu, "dialogMode", 0);
        assertSame(get(menu, "tierListPage"), get(menu, "currentPage"));
        Phone.pause(400);
        Phone.press("DOWN");
        Phone.press("SELECT"); // tier 2 is locked: the page stays
        Phone.pause(400);
        assertSame(get(menu, "tierListPage"), get(menu, "currentPage"));
        Phone.press("UP");
        Phone.press("SELECT");
        awaitValue(menu, "currentPage", get(menu, "tierPage0"));
        Phone.pause(400);
        Phone.press("SOFT2");
        awaitValue(menu, "currentPage", get(menu, "tierListPage"));
        Phone.pause(400);
        Phone.press("SOFT2");
        awaitValue(menu, "currentPage", get(menu, "mainPage"));
    }

    @Test
    public void moreGamesOpensTheCatalog() throws Exception {
        Object menu = toMainMenu();
        choose(menu, 6);
        for (int i = 0; i < 20 && Phone.requests.isEmpty(); i++) {
            Phone.pause(100);
        }
        assertEquals(java.util.Arrays.asList("http://catalog.example/games"), Phone.requests);
    }

    @Test
    public void exitAsksAndGoesBackToTheShell() throws Exception {
        Object menu = toMainMenu();
        choose(menu, 7); // exit
        assertEquals(4, get(menu, "dialogMode"));
        Phone.press("DOWN"); // no -> yes
        Phone.press("SELECT");
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void quickRaceRunsToTheResultsAndKeepsTheRecord() throws Exception {
        Object menu = toMainMenu();
        Object canvas = get(menu, "game");
        choose(menu, 0);
        awaitValue(canvas, "modeFlags", 0x2000);
        Object setup = get(canvas, "raceSetup");
        assertEquals(true, get(setup, "quickRace"));
        int tier = (Integer) get(setup, "tierIndex");
        int track = (Integer) get(setup, "nodeIndex");
        Object car = startRace(canvas);
        Phone.pause(8000);
        assertTrue((Integer) get(car, "speed") > 0); // the race started after the lights
        awaitValue(canvas, "gameState", 4, 900); // finished first: the results
        Phone.pause(1000);
        int time = ((int[][]) get(get(canvas, "progress"), "bestTimes"))[tier][track];
        assertEquals((Integer) get(canvas, "clock") - 4000, time);
        // the record is saved: record 2 holds 32 car slots, then per track open, time, score
        RecordStore rs = RecordStore.openRecordStore("FastFurious53Dconfig", false);
        java.nio.ByteBuffer saved = java.nio.ByteBuffer.wrap(rs.getRecord(2));
        rs.closeRecordStore();
        assertEquals(time, saved.getInt((32 + (tier * 4 + track) * 3 + 1) * 4));
        // the results show the place, the time, the score against the track's goal, and the soft key
        int place = (Integer) get(canvas, "bestScore");
        int score = (Integer) get(((Object[]) get(canvas, "racers"))[0], "score");
        int goal = (Integer) get(((Object[][]) get(get(menu, "database"), "tracks"))[tier][track], "goal");
        java.util.List<String> rows = new java.util.ArrayList<String>(java.util.Arrays.asList("Place",
                new String[] {"Race over", "You won!", "Second place", "Third place"}[place % 4], "Time",
                String.format("%02d:%02d.%02d", time / 60000, time / 1000 % 60, time / 10 % 100)));
        if (goal != 0) rows.addAll(java.util.Arrays.asList("Score", "" + score, "Goal", "" + goal));
        rows.addAll(java.util.Arrays.asList("Goal", score >= goal ? "Reached" : "Missed"));
        int[] screen = Phone.paint();
        int y = 0;
        for (int i = 0; i < rows.size(); i += 2) { // each label with its value beside it, row under row
            int[] label = assertShown(screen, rows.get(i), 0, y, 240, y + (i == 0 ? 60 : 20));
            assertShown(screen, rows.get(i + 1), label[0] + 5 * rows.get(i).length(), label[1], 240, label[1]);
            y = label[1] + 8;
        }
        assertShown(screen, "OK", 0, 300, 20, 320);
        Phone.press("SELECT");
        awaitValue(menu, "loadStep", 12); // back to the menu
    }

    @Test
    public void pauseResumesAndQuitsThenASecondRaceStartsFromTheTracksPage() throws Exception {
        int[] progress = new int[32 + 48];
        progress[0] = 1;
        progress[32] = 1; // tier 1, tracks 1 and 2 open
        progress[35] = 1;
        Object menu = toMainMenu(progress);
        Object canvas = get(menu, "game");
        choose(menu, 0);
        startRace(canvas);
        Phone.pause(1000);
        Phone.press("SOFT1");
        awaitValue(canvas, "gameState", 3);
        Phone.pause(600);
        Phone.press("SELECT"); // resume
        awaitValue(canvas, "gameState", 1);
        Phone.pause(600);
        Phone.press("SOFT1");
        awaitValue(canvas, "gameState", 3);
        Phone.pause(600);
        Phone.press("UP"); // quit
        Phone.press("SELECT");
        awaitValue(menu, "dialogMode", 6);
        Phone.press("UP"); // yes
        Phone.press("SELECT");
        awaitValue(menu, "loadStep", 12); // the menu again
        Phone.pause(300);
        choose(menu, 1); // a second race: career, tier 1, track 2 (goal 100)
        Phone.press("SELECT"); // the notice
        Phone.pause(400);
        choose(menu, 0);
        choose(menu, 1);
        Phone.press("SELECT"); // car
        Phone.pause(400);
        Phone.press("SELECT"); // paint
        awaitValue(canvas, "raceLoadStep", 15, 600); // loaded again: "press 5"
        for (int i = 0; i < 20 && (Integer) get(canvas, "raceLoadStep") == 15; i++) {
            Phone.pause(500);
            Phone.press("SELECT");
        }
        awaitValue(canvas, "raceLoadStep", 16); // the track's page, waiting for the key
        Phone.pause(1500);
        assertEquals(2, get(canvas, "gameState"));
        Phone.paint();
        String goal = (String) get(canvas, "description"); // painted under the track's name
        assertTrue(goal, goal.endsWith("100"));
        for (int i = 0; i < 20 && (Integer) get(canvas, "gameState") == 2; i++) {
            Phone.press("SELECT");
            Phone.pause(500);
        }
        awaitValue(canvas, "gameState", 1);
        Phone.pause(6000);
        assertTrue((Integer) get(((Object[]) get(canvas, "racers"))[0], "speed") > 0);
    }

    @Test
    public void careerRaceFinishedBehindGetsItsPlaceAndOpensNoTrack() throws Exception {
        int[] progress = new int[32 + 48];
        progress[0] = 1;
        progress[32] = 1; // tier 1, track 1 open
        Object menu = toMainMenu(progress);
        Object canvas = get(menu, "game");
        choose(menu, 1); // career
        Phone.press("SELECT"); // the notice
        Phone.pause(400);
        choose(menu, 0); // tier 1: no police
        choose(menu, 0); // track 1
        Phone.press("SELECT"); // car
        Phone.pause(400);
        Phone.press("SELECT"); // paint
        Object car = startRace(canvas);
        Phone.pause(8000);
        Phone.hold("DOWN", true); // brake to a stop, and let the others drive on
        awaitValue(car, "speed", 0, 50);
        Phone.pause(8000);
        Phone.hold("DOWN", false);
        awaitValue(canvas, "gameState", 4, 900); // finished: the results
        Phone.pause(1000);
        int place = 1; // the racers that finished before the player, and the player
        for (Object racer : (Object[]) get(canvas, "racers")) {
            int finished = (Integer) get(racer, "finishTime");
            place += racer != car && finished > 0 && finished <= (Integer) get(car, "finishTime") ? 1 : 0;
        }
        assertTrue(place > 1);
        assertEquals(place, get(canvas, "bestScore"));
        assertEquals(0, ((int[][]) get(get(canvas, "progress"), "grid"))[0][1]); // no track opened
    }

    /** Waits for the race to load, starts it and returns the player's car. */
    static Object startRace(Object canvas) throws Exception {
        awaitValue(canvas, "raceLoadStep", 15); // loaded: the start screen waits for fire
        for (int i = 0; i < 20 && (Integer) get(canvas, "raceLoadStep") == 15; i++) {
            Phone.pause(500); // keys count 400 ms after the screen shows
            Phone.press("SELECT");
        }
        awaitValue(canvas, "raceLoadStep", 16);
        for (int i = 0; i < 20 && (Integer) get(canvas, "gameState") == 2; i++) {
            Phone.pause(500);
            Phone.press("SELECT");
        }
        awaitValue(canvas, "gameState", 1); // the intro (no cut-scene shipped), then racing
        return ((Object[]) get(canvas, "racers"))[0];
    }

    @Test
    public void careerShowsRecordsAndRacesWithAChosenCarAndPaint() throws Exception {
        int[] progress = new int[32 + 48];
        progress[0] = 1; // car 1
        progress[5] = 1; // car 6
        progress[32] = 1; // tier 1, track 1: open, its record 1:23.45 and 1234 points
        progress[33] = 83450;
        progress[34] = 1234;
        Object menu = toMainMenu(progress);
        Object canvas = get(menu, "game");
        choose(menu, 1); // career
        Phone.press("SELECT"); // the notice
        Phone.pause(400);
        choose(menu, 0); // tier 1
        assertEquals("01:23.45", get(canvas, "description")); // the track's record is shown
        choose(menu, 0); // track 1
        assertSame(get(menu, "carPage"), get(menu, "currentPage"));
        Phone.press("RIGHT"); // cars 2 to 5 are locked
        assertEquals(5, get(menu, "carIndex"));
        Phone.press("SELECT");
        awaitValue(menu, "currentPage", get(menu, "paintPage"));
        Phone.pause(400);
        Phone.press("RIGHT");
        Phone.press("SELECT");
        awaitValue(canvas, "modeFlags", 0x2000);
        Object setup = get(canvas, "raceSetup");
        assertEquals(5, get(setup, "primary"));
        assertEquals(2, get(setup, "targetA")); // the second paint
        assertEquals(0, get(setup, "tierIndex"));
        assertEquals(0, get(setup, "nodeIndex"));
        assertEquals(false, get(setup, "quickRace"));
        startRace(canvas);
        awaitValue(canvas, "gameState", 4, 900); // won
        Phone.pause(1000);
        assertEquals(1, ((int[][]) get(get(canvas, "progress"), "grid"))[0][1]); // the next track opened
        Phone.press("SELECT");
        awaitValue(menu, "dialogMode", 5); // back in the menu, a notice tells it
        assertEquals(49, get(menu, "textId"));
    }

    /** Starts the game with saved settings and waits for its menu's "press start". */
    static Object toMenu(int... progress) throws Exception {
        Phone.requests.clear();
        Phone.startAdding("UNITYGAMECATALOGURL: http://catalog.example/games");
        Phone.menu();
        seed("FastFurious53Dconfig", 51, 1, 2, 0, 0, 1);
        if (progress.length > 0) {
            seed("FastFurious53Dconfig", progress);
        }
        Phone.choose("FF53D Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        Object canvas = null;
        for (int i = 0; i < 100 && canvas == null; i++) {
            Object c = Phone.current();
            if (c != null && c.getClass().getName().equals("game.GameCanvas3") && get(c, "splash") != null
                    && (Integer) get(get(c, "splash"), "step") == 5) {
                canvas = c;
            }
            Phone.pause(100);
        }
        Phone.pause(500);
        Phone.press("SOFT1"); // sound question
        for (int i = 0; i < 100 && (Integer) get(canvas, "modeFlags") != 0x1000; i++) {
            Phone.press("SELECT"); // skips the logos
            Phone.pause(200);
        }
        Object menu = get(canvas, "menu");
        awaitValue(menu, "loadStep", 11);
        return menu;
    }

    static Object toMainMenu(int... progress) throws Exception {
        Object menu = toMenu(progress);
        Phone.press("SELECT");
        awaitValue(menu, "loadStep", 12);
        Phone.pause(300);
        return menu;
    }

    /** Moves to item {@code index} of the main page and selects it. */
    static void choose(Object menu, int index) throws Exception {
        Object page = get(menu, "currentPage");
        while ((Integer) get(page, "index") != index) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.pause(400); // keys are ignored for 250 ms after a choice
    }

    static void awaitValue(Object o, String field, Object value) throws Exception {
        awaitValue(o, field, value, 300);
    }

    static void awaitValue(Object o, String field, Object value, int tenths) throws Exception {
        for (int i = 0; i < tenths && !value.equals(get(o, field)); i++) {
            Phone.pause(100);
        }
        assertEquals(value, get(o, field));
    }
}
