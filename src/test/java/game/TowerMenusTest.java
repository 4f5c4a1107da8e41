package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

/** The tower game's menus after loading, from the shell's menu ("Jenga Demo"), without the community (TowerOnlineTest has it). */
public class TowerMenusTest {

    static Object game() {
        return Phone.current();
    }

    static Object field(String name) throws Exception {
        return game().getClass().getField(name).get(game());
    }

    /** Waits up to 10 s for the game to show scene {@code id}. */
    static void awaitScene(int id) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Read under the canvas's lock: loadScene sets the id and builds the scene's table under it.
            if (Phone.current() instanceof Canvas) synchronized (game()) {
                if (field("sceneId").equals(id)) return;
            }
            Phone.pause(100);
        }
        throw new AssertionError("waited for scene " + id + ", scene is " + field("sceneId"));
    }

    /** The entries of the current scene, each entry's lines joined by a space. */
    static List<String> rows() throws Exception {
        Object table = field("currentTable");
        char[][][] entries = (char[][][]) ((Object[]) table.getClass().getField("data").get(table))[1];
        List<String> rows = new ArrayList<String>();
        for (char[][] entry : entries) {
            StringBuilder row = new StringBuilder();
            for (char[] line : entry) row.append(row.length() == 0 ? "" : " ").append(line);
            rows.add(row.toString());
        }
        return rows;
    }

    /** Starts the game from the shell's menu and waits for the sound question. */
    static void start() throws Exception {
        Phone.choose("Jenga Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        awaitScene(1);
        assertEquals(Arrays.asList("Enable sound?"), rows());
    }

    /** Answers the sound question with the soft key {@code answer}, passes the title and waits for the main menu. */
    static void toMainMenu(String answer) throws Exception {
        Phone.press(answer);
        awaitScene(3);
        Phone.press("SELECT");
        awaitScene(5);
    }

    /** Settings record "b": version, sound, vibration, animations, language. */
    static boolean[] settings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Wantedb", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.readUTF();
        return new boolean[] {in.readBoolean(), in.readBoolean(), in.readBoolean()};
    }

    static void select(int row) {
        for (int i = 0; i < row; i++) Phone.press("DOWN");
        Phone.press("SELECT");
    }

    @Test
    public void firstRunAsksForSoundThenShowsTheMainMenu() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT1");
        assertTrue((Boolean) field("soundEnabled"));
        assertTrue(settings()[0]);
        assertEquals(Arrays.asList("Play", "New game", "Options", "Top 10", "Awards", "Help", "Exit"), rows());
        // At the next start (asked again), "No" turns the sound off that "Yes" turned on.
        select(6);
        awaitScene(16);
        Phone.press("SOFT1");
        Phone.menu();
        start();
        toMainMenu("SOFT2");
        assertFalse((Boolean) field("soundEnabled"));
        assertFalse(settings()[0]);
    }

    @Test
    public void optionsAreSavedAndRestoredOnTheNextStart() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT2");
        assertFalse((Boolean) field("soundEnabled"));
        select(2);
        awaitScene(6);
        assertEquals(Arrays.asList("Sound: off", "Vibration: off", "Animations: off", "Language"), rows());
        select(1);
        Phone.pause(200);
        assertEquals(Arrays.asList("Sound: off", "Vibration: on", "Animations: off", "Language"), rows());
        // The toggled row stays highlighted.
        Object options = field("currentTable");
        assertEquals(1, options.getClass().getMethod("getSelected").invoke(options));
        assertTrue(Arrays.equals(new boolean[] {false, true, false}, settings()));
        Phone.press("SOFT2");
        awaitScene(5);
        select(6);
        awaitScene(16);
        Phone.press("SOFT1");
        Phone.menu();
        // The next start reads the record back: vibration off, animations on.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("1.0.7");
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeInt(0);
        RecordStore rs = RecordStore.openRecordStore("Wantedb", false);
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        start();
        toMainMenu("SOFT2");
        select(2);
        awaitScene(6);
        assertEquals(Arrays.asList("Sound: off", "Vibration: off", "Animations: on", "Language"), rows());
        // The language list names the one shipped language; choosing it reloads the texts and
        // goes back to the options.
        select(3);
        awaitScene(17);
        assertEquals(Arrays.asList("English"), rows());
        select(0);
        awaitScene(6);
        assertEquals(Arrays.asList("Sound: off", "Vibration: off", "Animations: on", "Language"), rows());
    }

    @Test
    public void helpPagesScoresAndExit() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT2");
        select(5);
        awaitScene(11);
        assertEquals(Arrays.asList("Controls", "How to play", "Rules", "About"), rows());
        select(0);
        awaitScene(12);
        assertTrue(rows().get(0).startsWith("Arrows: choose a block."));
        Phone.press("SOFT2");
        awaitScene(11);
        // About: the descriptor's name, version and vendor.
        select(3);
        awaitScene(15);
        assertEquals(Arrays.asList("Gamepack", "1.0.7", "Sample Publisher", "Block tower"), rows());
        Phone.press("SOFT2");
        awaitScene(11);
        Phone.press("SOFT2");
        awaitScene(5);
        select(3);
        awaitScene(9);
        List<String> scores = rows();
        assertEquals(10, scores.size());
        assertEquals("1 Pre 1 93500", scores.get(0));
        assertEquals("10 Pre 10 18600", scores.get(9));
        Phone.press("SOFT2");
        awaitScene(5);
        // Exit asks first: "No" stays, "Yes" goes back to the shell's menu.
        Phone.press("SOFT2");
        awaitScene(16);
        assertEquals(Arrays.asList("Exit the game?"), rows());
        Phone.press("SOFT2");
        awaitScene(5);
        Phone.press("SOFT2");
        awaitScene(16);
        Phone.press("SOFT1");
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void moreGamesOpensTheCatalogPageWhenItIsSet() throws Exception {
        Phone.start(new String[] {"UNITYGAMECATALOGURL: http://catalog.example/games"}, new String[] {"OPERATORCOMMUNITY"});
        Phone.requests.clear();
        start();
        toMainMenu("SOFT2");
        assertEquals(Arrays.asList("Play", "New game", "Options", "More games", "Top 10", "Awards", "Help", "Exit"), rows());
        select(3);
        awaitScene(8);
        // "Yes" opens the page and leaves the game for the shell's menu.
        Phone.press("SOFT1");
        assertEquals(6, Phone.menu().size());
        assertEquals(Arrays.asList("http://catalog.example/games"), Phone.requests);
    }
    @Test
    public void aNewGameTakesTheNameFromTheKeypadThenAsksForTheTutorial() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT2");
        select(1);
        awaitScene(19);
        // '*' switches capitals (the cursor shows '_'); a key pressed again steps to its next letter.
        for (String key : new String[] {"ASTERISK", "2", "3", "3", "5"}) Phone.press(key);
        assertEquals(Arrays.asList("Your name:", "AEJ_"), rows());
        // The right soft key deletes the last letter; the left one takes the name.
        Phone.press("SOFT2");
        Phone.press("4");
        assertEquals(Arrays.asList("Your name:", "AEG_"), rows());
        Phone.press("SOFT1");
        awaitScene(45);
        assertEquals(Arrays.asList("Play the tutorial?"), rows());
        // "Yes" starts the tutorial: level 0, with its HUD.
        Phone.press("SOFT1");
        TowerGameTest.awaitState(8);
        assertEquals(0, field("level"));
        Object hud = TowerGameTest.hidden("hud");
        assertTrue(hud.getClass().getField("isLocked").getBoolean(hud));
        assertEquals("AEG", new String((char[]) TowerGameTest.hidden("pendingName")));
    }

    /** A new game with the name "A" (key 2), up to the tutorial question (45). */
    private static void toTutorialQuestion() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        start();
        toMainMenu("SOFT2");
        select(1);
        awaitScene(19);
        Phone.press("2");
        Phone.press("SOFT1");
        awaitScene(45);
    }

    @Test
    public void theTutorialIsPlayedThroughItsStepsToItsResults() throws Exception {
        toTutorialQuestion();
        Phone.press("SOFT1");
        TowerGameTest.awaitState(8);
        // Each step shows its popup (read, then closed with fire) or waits for its key; other keys do nothing.
        closeTutorialPopup(1);
        closeTutorialPopup(2);
        Object row = field("columnCount");
        Phone.press("DOWN");
        assertEquals(row, field("columnCount"));
        Phone.press("SELECT");
        awaitStage(6);
        closeTutorialPopup(3);
        for (int i = 0; i < 5 && field("stage").equals(6); i++) Phone.press("DOWN");
        awaitStage(8);
        closeTutorialPopup(4);
        Phone.press("RIGHT");
        closeTutorialPopup(5);
        Phone.press("SELECT");
        awaitStage(12);
        closeTutorialPopup(6);
        Phone.press("SELECT");
        awaitStage(3);
        assertEquals(19, TowerGameTest.get(TowerGameTest.hidden("activeReel"), "count"));
        // The last popup closed, the tutorial ends with the level: its results, level 1 next.
        closeTutorialPopup(7);
        awaitScene(49);
        assertEquals("Level 0", rows().get(0));
        assertEquals(1, field("level"));
        // OK: level 1 loads (its hint shows).
        Phone.press("SELECT");
        TowerGameTest.awaitState(8);
        for (int i = 0; i < 50 && !field("finished").equals(true); i++) Phone.pause(100);
        assertEquals(1, field("level"));
        assertEquals(15, field("cursorPos"));
    }

    @Test
    public void level1StartsWithItsHintWhichFireCloses() throws Exception {
        toTutorialQuestion();
        // "No": level 1, whose hint (popup 15, text 161) shows over the tower.
        Phone.press("SOFT2");
        TowerGameTest.awaitState(8);
        assertEquals(1, field("level"));
        for (int i = 0; i < 50 && !field("finished").equals(true); i++) Phone.pause(100);
        assertEquals(15, field("cursorPos"));
        assertEquals("Tip for level 1", new String(((char[][]) TowerGameTest.hidden("bodyLines"))[0]));
        // Its popup fits every line of its text within its border.
        Object font = TowerGameTest.hidden("bigFont");
        int lineHeight = (Integer) font.getClass().getMethod("getHeight").invoke(font);
        assertEquals((Integer) TowerGameTest.hidden("totalCount") * lineHeight + 2, TowerGameTest.hidden("popupWidth"));
        // Its one line fits: down does not scroll past it.
        Phone.press("DOWN");
        assertEquals(0, TowerGameTest.hidden("counter"));
        int[] shown = Phone.paint();
        // Fire closes it (marked as seen) and the level is played: fire takes a block.
        Phone.press("SELECT");
        assertEquals(false, field("finished"));
        assertTrue(((boolean[]) TowerGameTest.hidden("answered"))[0]);
        assertFalse(Arrays.equals(shown, Phone.paint()));
        Phone.press("SELECT");
        awaitStage(6);
    }

    static void awaitStage(int stage) throws Exception {
        for (int i = 0; i < 100 && !field("stage").equals(stage); i++) Phone.pause(100);
        assertEquals(stage, field("stage"));
    }

    /** Waits for popup {@code id} and closes it with fire. */
    static void closeTutorialPopup(int id) throws Exception {
        for (int i = 0; i < 50 && !(field("finished").equals(true) && field("cursorPos").equals(id)); i++) Phone.pause(100);
        assertEquals(id, field("cursorPos"));
        assertEquals(true, field("finished"));
        Phone.press("SELECT");
    }

    @Test
    public void theAwardsListShowsTheRecordedAwardsAndAKeptGameGoesOn() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        // The progress record as the game writes it: level 2 under way, two awards won (flags 3 and 16).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("1.0.7");
        out.writeUTF("ADG");
        out.writeInt(0);
        out.writeInt(-1);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(2);
        for (int i = 0; i < 20; i++) out.writeBoolean(i == 3 || i == 16);
        out.writeInt(0);
        out.writeInt(0);
        RecordStore rs = RecordStore.openRecordStore("Wanteda", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        start();
        toMainMenu("SOFT2");
        assertEquals(Arrays.asList("Play", "Continue", "New game", "Options", "Top 10", "Awards", "Help", "Exit"), rows());
        select(5);
        awaitScene(48);
        assertEquals(Arrays.asList("Award 1 Won", "Award 2 -", "Award 3 -", "Tower of 15 rows -", "Tower of 20 rows -", "Tower of 25 rows -", "Award 8 -",
                "Award 9 Won", "Award 10 -"), rows());
        Phone.press("SOFT2");
        awaitScene(5);
        // "Continue" plays the kept level.
        select(1);
        TowerGameTest.awaitState(8);
        assertEquals(2, field("level"));
        Phone.press("SOFT2");
        awaitScene(39);
        select(1);
        awaitScene(5);
        // "New game" asks first; "Yes" drops the game and its awards and asks for the name.
        select(2);
        awaitScene(18);
        assertEquals(Arrays.asList("Start a new game?"), rows());
        Phone.press("SOFT1");
        awaitScene(19);
        assertEquals(0, field("level"));
        assertFalse(((boolean[]) TowerGameTest.hidden("answered"))[3]);
    }
}
