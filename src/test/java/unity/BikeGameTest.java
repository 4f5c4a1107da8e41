package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The bike racing game ("MotoGP Demo"), started from the shell's menu behind its demo gate. */
public class BikeGameTest {

    @Test
    public void theNoticeExitsToTheMenu() throws Exception {
        start();
        Phone.choose("MotoGP Demo");
        assertTrue(Phone.text(Phone.await("Demo")).contains("3 razy przez 3 minuty"));
        Phone.press("SOFT1");
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void okCountsAPlayAndStartsTheGame() throws Exception {
        start();
        play();
        assertEquals(1, plays());
        assertTrue(field(canvas(), "running").equals(Boolean.TRUE));
    }

    @Test
    public void theGameBootsThroughTheLanguagePickToItsMainMenu() throws Exception {
        start();
        play();
        awaitScreen(0);
        Phone.press("SELECT");
        awaitScreen(1);
        Phone.press("SELECT");
        awaitScreen(4);
        // The menu's entries are drawn in the fonts' letters (the art stays blank): lit pixels.
        int[] pixels = Phone.paint();
        int lit = 0;
        for (int i = 0; i < pixels.length - 1; i++) if (pixels[i] != 0) lit++;
        assertTrue(lit > 500);
    }

    @Test
    public void afterThreePlaysTheExpiredFormBuysTheGame() throws Exception {
        start();
        for (int i = 0; i < 3; i++) {
            play();
            toMainMenu();
            quit();
        }
        Phone.choose("MotoGP Demo");
        assertTrue(Phone.text(Phone.await("Wygas\u0142o")).contains("Kup"));
        Phone.press("SOFT2");
        Phone.pause(1000);
        assertEquals("http://shop.example/buy/motogp", Phone.requests.get(Phone.requests.size() - 1));
    }

    @Test
    public void theDemoExpiresAfterThreeMinutes() throws Exception {
        start();
        play();
        Phone.pause(176000);
        Phone.await("Wygas\u0142o");
        // The loop takes the pause request (1) and stops (2) on its next pass.
        for (int i = 0; i < 30 && !Integer.valueOf(2).equals(field(canvas, "pendingState")); i++) Phone.pause(100);
        assertEquals(2, field(canvas, "pendingState"));
    }

    @Test
    public void theHostPausesAndResumesTheGame() throws Exception {
        start();
        play();
        toMainMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.pause(500);
        assertEquals(2, field(canvas, "pendingState"));
        int frame = (Integer) field(canvas, "frameClock");
        Phone.pause(500);
        assertEquals(frame, field(canvas, "frameClock"));
        // The loop wakes on resume, and stays awake: nothing hides its canvas after.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(1000);
        frame = (Integer) field(canvas, "frameClock");
        for (int i = 0; i < 20 && (Integer) field(canvas, "frameClock") == frame; i++) {
            Phone.pause(100);
        }
        assertTrue((Integer) field(canvas, "frameClock") > frame);
    }

    @Test
    public void aGameLeftNeverShowsItsExpiredFormLater() throws Exception {
        start();
        // The other gates, their plays used up, are left by "Kup".
        String[][] gates = {{"Wanted Demo", "UN_Wanted"}, {"Jenga Demo", "UN_Jenga"}, {"FF53D Demo", "UN_FastFurious53D"}};
        for (String[] gate : gates) {
            RecordStore rs = RecordStore.openRecordStore(gate[1], true);
            rs.addRecord(new byte[] {0, 0, 0, 3}, 0, 4);
            rs.closeRecordStore();
            Phone.choose(gate[0]);
            Phone.await("Wygas\u0142o");
            Phone.press("SOFT2");
            Phone.menu();
        }
        // This game is left by its own exit.
        play();
        long ok = System.currentTimeMillis();
        toMainMenu();
        quit();
        Displayable menu = Phone.menu();
        Phone.pause(Math.max(0, ok + 185000 - System.currentTimeMillis()));
        assertEquals(menu, Phone.current());
    }

    @Test
    public void optionsAreSavedAndRestoredOnTheNextStart() throws Exception {
        start();
        play();
        toMainMenu();
        for (int i = 0; i < 3; i++) Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(5);
        Phone.press("DOWN");
        Phone.press("RIGHT");
        Phone.press("DOWN");
        Phone.press("RIGHT");
        assertEquals(Boolean.FALSE, field(canvas, "soundOn"));
        assertEquals(Boolean.FALSE, field(canvas, "fastMode"));
        Phone.press("SOFT2");
        awaitScreen(4);
        quit();
        play();
        awaitScreen(1);
        assertEquals(Boolean.FALSE, field(canvas, "soundOn"));
        assertEquals(Boolean.FALSE, field(canvas, "fastMode"));
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(record("MotoGPb")));
        assertEquals(false, options.readBoolean());
        assertEquals(0, options.readInt());
        assertEquals(false, options.readBoolean());
    }

    @Test
    public void helpShowsControlsRulesAndAbout() throws Exception {
        start();
        play();
        toMainMenu();
        for (int i = 0; i < 5; i++) Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(8);
        Phone.press("SELECT");
        awaitScreen(9);
        Phone.press("SOFT2");
        awaitScreen(8);
        Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(10);
        Phone.press("SOFT2");
        awaitScreen(8);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(11);
        Phone.press("SOFT2");
        awaitScreen(8);
        Phone.press("SOFT2");
        awaitScreen(4);
    }

    @Test
    public void moreGamesOpensTheCatalog() throws Exception {
        start();
        play();
        toMainMenu();
        for (int i = 0; i < 4; i++) Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.pause(1000);
        assertEquals("http://catalog.example/games", Phone.requests.get(Phone.requests.size() - 1));
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void aQuickRaceLoadsItsTrackCountsDownAndRuns() throws Exception {
        start();
        play();
        toMainMenu();
        quickRace();
        int[] start = ((int[][]) field(canvas, "positions"))[0].clone();
        for (int i = 0; i < 20; i++) {
            Phone.press("UP");
        }
        assertTrue(((int[][]) field(canvas, "positions"))[0][1] > start[1]);
    }

    @Test
    public void theOtherBikesRideTheTrackAndOvertakeTheStandingPlayer() throws Exception {
        start();
        play();
        toMainMenu();
        quickRace();
        short[] places = (short[]) field(canvas, "baseNotes");
        int[][] positions = (int[][]) field(canvas, "positions");
        int[] riding = (int[]) field(canvas, "actionOrder");
        int start = places[0];
        boolean[] behind = new boolean[places.length];
        for (int k = 1; k < places.length; k++) behind[k] = places[k] > start;
        // No HUD flag at the start; a place change hides the rival panel and the dot (4 and 8)
        // for the second after it.
        assertEquals(0, field(canvas, "flagBits"));
        int flags = 0;
        int place = start;
        // The bike speeds up by itself, so the standing player holds the brake. The field rides
        // past, but for the bikes that wait close behind a standing player (behaviour 3).
        Phone.hold("DOWN", true);
        try {
            for (int i = 0; i < 600 && !fieldHasPassed(positions, riding); i++, Phone.pause(100)) {
                if (places[0] != place) flags |= (Integer) field(canvas, "flagBits");
                place = places[0];
            }
            assertTrue(fieldHasPassed(positions, riding));
            // A few frames by the race clock, for the ranks (and their flag) to follow the track.
            int clock = (Integer) field(canvas, "clipY");
            for (int i = 0; i < 50 && (Integer) field(canvas, "clipY") < clock + 300; i++) Phone.pause(50);
            if (places[0] != place) flags |= (Integer) field(canvas, "flagBits");
            // The place is the count of the bikes ahead on the track, one more for each that
            // passed, and the HUD draws it.
            int ahead = 0;
            int passed = 0;
            for (int k = 1; k < places.length; k++) {
                if (positions[k][1] > positions[0][1]) ahead++;
                if (behind[k] && places[k] < places[0]) passed++;
            }
            assertEquals(ahead, places[0]);
            assertEquals(start + passed, places[0]);
            assertEquals(passed > 0 ? 12 : 0, flags & 12);
            Phone.paint();
        } finally {
            Phone.hold("DOWN", false);
        }
        // The race run to its end is no win, and the results list the player's rider at its place.
        finishRace(33);
        assertEquals(3, field(canvas, "stepIndex"));
        assertEquals(places[0] + 1, field(canvas, "imageIndex"));
        assertEquals(places[0] + 1 + "", pageText(places[0]));
        java.lang.reflect.Method name = canvas.getClass().getDeclaredMethod("getBodyText", int.class);
        name.setAccessible(true);
        String rider = new String((char[]) name.invoke(canvas, field(canvas, "drawX")));
        assertEquals(rider, new String(pageRow(places[0])[1]));
    }

    /** Every bike but those waiting behind the player (behaviour 3) is ahead of it, and it stands. */
    private static boolean fieldHasPassed(int[][] positions, int[] riding) throws Exception {
        for (int k = 1; k < positions.length; k++) if (riding[k] != 3 && positions[k][1] <= positions[0][1]) return false;
        return ((int[]) field(canvas, "carSpeeds"))[0] == 0;
    }

    @Test
    public void leftAndRightSteerTheBikeAndTheRaceIsDrawn() throws Exception {
        start();
        play();
        toMainMenu();
        quickRace();
        Phone.hold("UP", true);
        try {
            Phone.pause(2000);
            int x = ((int[][]) field(canvas, "positions"))[0][0];
            steer("LEFT", -1);
            assertTrue(((int[][]) field(canvas, "positions"))[0][0] < x);
            // The frame with the steer set draws the road, its objects and the bikes.
            Phone.paint();
            x = ((int[][]) field(canvas, "positions"))[0][0];
            steer("RIGHT", 1);
            assertTrue(((int[][]) field(canvas, "positions"))[0][0] > x);
        } finally {
            Phone.hold("UP", false);
        }
    }

    /** Holds a steering key until the heading turns its way ({@code sign}), then lets go. */
    private static void steer(String key, int sign) throws Exception {
        Phone.hold(key, true);
        try {
            for (int i = 0; i < 30 && ((int[]) field(canvas, "valueList"))[0] * sign <= 0; i++) Phone.pause(100);
            assertTrue(((int[]) field(canvas, "valueList"))[0] * sign > 0);
            Phone.pause(300);
        } finally {
            Phone.hold(key, false);
        }
    }

    @Test
    public void aQuickRaceEndsWithItsResultsAndStandingsThenOffersTheNextRace() throws Exception {
        start();
        play();
        toMainMenu();
        quickRace();
        // The camera rose to its top and came back down in the race, and the AI difficulty is
        // still the one the rating gave at the race's start. The bike ahead in behaviour 1 rode on.
        assertTrue(finishRace(33));
        assertEquals((Integer) field(canvas, "bonus5") / 100, field(canvas, "level"));
        assertTrue(aheadPaced > 0);
        assertEquals(0, aheadStood);
        assertEquals(10, top());
        // The standings: every place taken by one racer.
        short[] places = ((short[]) field(canvas, "baseNotes")).clone();
        java.util.Arrays.sort(places);
        for (int i = 0; i < places.length; i++) assertEquals(i, places[i]);
        Phone.press("SELECT");
        awaitScreen(30);
        // The summary's lap is the race's: its one lap ended with the race clock.
        int lap = (Integer) field(canvas, "bestLapTime");
        assertTrue(lap > 0);
        assertEquals(field(canvas, "clipY"), lap);
        // The summary shows the race's rating change and the total, in its rows below the title.
        boolean rating = false;
        for (int row = 0; row < 11; row++) rating |= pageText(row).matches("\\+?-?\\d+ \\(total \\d+\\)");
        assertTrue(rating);
        int[] pixels = Phone.paint();
        int lit = 0;
        for (int i = 240 * 60; i < 240 * 280; i++) if (pixels[i] != 0) lit++;
        assertTrue(lit > 300);
        Phone.press("SELECT");
        awaitTop(3);
        awaitScreen(19);
    }

    @Test
    public void aNewCareerRacesScoresAndIsContinuedAfterARestart() throws Exception {
        // The second rider is picked.
        toCareerPage(1);
        Phone.press("SELECT");
        startRace();
        finishRace(31);
        // The player led from the back of the grid: a win, its rider first in the results.
        assertEquals(0, ((short[]) field(canvas, "baseNotes"))[0]);
        assertEquals(2, field(canvas, "stepIndex"));
        assertEquals(1, field(canvas, "imageIndex"));
        // The standings: points for every place, the next race counted.
        assertEquals(1, field(canvas, "drawY"));
        assertEquals(207, sum((short[]) field(canvas, "itemCounts")));
        Phone.press("SELECT");
        awaitScreen(32);
        Phone.press("SELECT");
        awaitScreen(34);
        Phone.press("SELECT");
        awaitTop(3);
        awaitScreen(18);
        // The career page shows the picked rider, and paints.
        assertEquals(1, field(canvas, "drawX"));
        Phone.paint();
        Object difficulty = field(canvas, "level");
        Phone.press("SOFT2");
        awaitScreen(4);
        // On the next start the main menu offers to continue the saved career at its next race.
        restartAndContinueTheCareer();
        assertEquals(1, field(canvas, "drawY"));
        assertEquals(207, sum((short[]) field(canvas, "itemCounts")));
        assertEquals(1, field(canvas, "drawX"));
        assertEquals(difficulty, field(canvas, "level"));
        assertEquals("Races run: 1 of 18", pageText(1));
        // Its next race runs (still on after two seconds) to its results; cheat #8748 sets the
        // points to the ninth rank's threshold before it.
        for (String key : new String[] {"POUND", "8", "7", "4", "8"}) Phone.press(key);
        Phone.press("SELECT");
        awaitScreen(20);
        Phone.press("SELECT");
        startRace();
        Phone.pause(2000);
        assertEquals(5, top());
        finishRace(31);
        assertEquals(2, field(canvas, "drawY"));
        Phone.press("SELECT");
        awaitScreen(32);
        Phone.press("SELECT");
        awaitScreen(34);
        // Its summary: the points stayed within the ninth rank, and the longest win streak is at
        // most the two races run. The second win passes no award tier: no new award shows.
        assertEquals("Rank kept", pageText(6));
        assertTrue((Integer) field(canvas, "maxStreak") <= 2);
        assertEquals(2, field(canvas, "bestTime"));
        assertEquals("", pageText(8));
        // Three more races in this launch (four in all), each back to the career page.
        for (int race = 3; race <= 5; race++) {
            Phone.press("SELECT");
            awaitTop(3);
            awaitScreen(18);
            Phone.press("SELECT");
            awaitScreen(20);
            Phone.press("SELECT");
            startRace();
            finishRace(31);
            Phone.press("SELECT");
            awaitScreen(32);
            Phone.press("SELECT");
            awaitScreen(34);
        }
        // The fifth win passes the second award tier: the summary shows the new award.
        assertEquals(5, field(canvas, "bestTime"));
        assertEquals("New award", pageText(8));
        assertEquals("Silver", pageText(9));
        Phone.press("SELECT");
        awaitTop(3);
        awaitScreen(18);
        // Records, awards: the race wins counted over both launches, and left and right step
        // through the three kinds, each with its own count.
        Phone.press("SOFT2");
        awaitScreen(4);
        choose(6);
        awaitScreen(21);
        choose(0);
        awaitScreen(22);
        java.util.List<String> kinds = new java.util.ArrayList<String>();
        for (String count : new String[] {"bestTime", "bestLevel", "coinsOwned"}) {
            assertEquals(String.valueOf(field(canvas, count)), pageText(1));
            kinds.add(pageText(0));
            Phone.press("RIGHT");
        }
        assertEquals(3, new java.util.HashSet<String>(kinds).size());
        assertEquals(kinds.get(0), pageText(0));
        Phone.press("LEFT");
        assertEquals(kinds.get(2), pageText(0));
    }

    @Test
    public void aQuickRaceAndAnotherLanguageLeaveTheCareerAsItWas() throws Exception {
        // A new career with the second rider, saved on its race page.
        toCareerPage(1);
        Phone.press("SOFT2");
        awaitScreen(18);
        Phone.press("SOFT2");
        awaitScreen(4);
        int depth = (Integer) field(canvas, "historyCount");
        // A quick race (its own random rider) to its results; its laps earn rating points.
        moveTo(1);
        quickRace();
        // Its rider is the player's place on the grid, so no other bike rides under its name.
        assertEquals(field(canvas, "drawX"), ((int[]) field(canvas, "keyCodes"))[(Integer) field(canvas, "count")]);
        finishRace(33);
        int points = (Integer) field(canvas, "keyIndex");
        assertTrue(points > 0);
        Phone.press("SELECT");
        awaitScreen(30);
        Phone.press("SELECT");
        awaitTop(3);
        awaitScreen(19);
        Phone.press("SOFT2");
        awaitScreen(4);
        // Options, language: Francais. The language is kept apart from the points.
        choose(4);
        awaitScreen(5);
        choose(0);
        awaitScreen(13);
        choose(1);
        for (int i = 0; i < 50 && !Integer.valueOf(1).equals(field(canvas, "keyCount")); i++) Phone.pause(100);
        assertEquals(1, field(canvas, "keyCount"));
        assertEquals(points, field(canvas, "keyIndex"));
        // Nine more picks: each leaves the sequence stack as it stood in the menus.
        for (int i = 0; i < 9; i++) {
            awaitScreen(5);
            choose(0);
            awaitScreen(13);
            choose(1);
        }
        awaitScreen(5);
        assertEquals(depth, field(canvas, "historyCount"));
        // Continue career: the career's rider, whose race loads with the points kept.
        awaitScreen(5);
        Phone.pause(300);
        Phone.press("SOFT2");
        awaitScreen(4);
        choose(0);
        awaitScreen(18);
        assertEquals(1, field(canvas, "drawX"));
        Phone.press("SELECT");
        awaitScreen(20);
        Phone.press("SELECT");
        startRace();
        assertTrue((Integer) field(canvas, "keyIndex") >= points);
        // On the next start the saved career has its rider too, and a new career offers that
        // rider, whom OK takes.
        quitAndContinueTheCareer();
        assertEquals(1, field(canvas, "drawX"));
        Phone.press("SOFT2");
        awaitScreen(4);
        choose(2);
        awaitScreen(17);
        Phone.press("SELECT");
        awaitScreen(18);
        assertEquals(1, field(canvas, "drawX"));
    }

    @Test
    public void theRacePagesShowTheSelectedKindThatOkRuns() throws Exception {
        // The career's race page: "Race" selected, drawn in the selected row's font; down selects
        // the time trial, which OK runs.
        toCareerPage(0);
        assertEquals("Race 1 of 18", pageText(1));
        assertSelectedShows("Race");
        Phone.press("DOWN");
        assertSelectedShows("Time trial");
        Phone.press("SELECT");
        startRace();
        assertEquals(2, field(canvas, "clipX"));
    }

    /** The selected row of the current page reads {@code kind} and is drawn: the big white
     *  font's pixels in the rows of race kinds, at the page's foot (the others are blue). */
    private static void assertSelectedShows(String kind) throws Exception {
        assertEquals(kind, pageText(selectedItem()));
        int[] pixels = Phone.paint();
        int white = 0;
        for (int i = 240 * 225; i < 240 * 300; i++) if (pixels[i] == 0xFFFFFF) white++;
        assertTrue(white > 20);
    }

    /** Quits the race from its pause menu and the game, starts the game again and continues the
     *  career. */
    private static void quitAndContinueTheCareer() throws Exception {
        quitTheRace();
        restartAndContinueTheCareer();
    }

    /** From a race (or its pause menu): the pause menu's last entry, quit, confirmed, back to the
     *  main menu. */
    private static void quitTheRace() throws Exception {
        if (top() != 4) Phone.press("SOFT1");
        awaitScreen(25);
        for (int i = 0; i < 4; i++) Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(26);
        Phone.press("SOFT1");
        awaitScreen(4);
    }

    /** From the main menu: quits the game, starts it again and continues the saved career. */
    private static void restartAndContinueTheCareer() throws Exception {
        quit();
        play();
        toMainMenu();
        Phone.press("SELECT");
        awaitScreen(18);
    }

    /** Moves the current page's selection to its item {@code id} and selects it. */
    private static void choose(int id) throws Exception {
        moveTo(id);
        Phone.press("SELECT");
    }

    private static void moveTo(int id) throws Exception {
        for (int i = 0; i < 12 && selectedItem() != id; i++) Phone.press("DOWN");
        assertEquals(id, selectedItem());
    }

    /** The id of the current page's selected item. */
    private static int selectedItem() throws Exception {
        Object[] items = (Object[]) field(field(canvas, "currentPage"), "items");
        return ((int[]) items[2])[((int[]) items[0])[2]];
    }

    /** The text of the current page's item row ("" past its last row). */
    private static String pageText(int row) throws Exception {
        char[][] blocks = pageRow(row);
        return blocks.length > 0 ? new String(blocks[0]) : "";
    }

    /** The text blocks of the current page's item row (none past its last row). */
    private static char[][] pageRow(int row) throws Exception {
        Object page = field(canvas, "currentPage");
        char[][][] blocks = (char[][][]) page.getClass().getMethod("getTextBlocks").invoke(page);
        return row < blocks.length ? blocks[row] : new char[0][];
    }

    @Test
    public void aTimeTrialKeepsItsBestLapAsTheTrackRecord() throws Exception {
        toCareerPage(0);
        int depth = (Integer) field(canvas, "historyCount");
        // The career page's second entry: the time trial, a solo run. Three runs ended by End run
        // in the pause menu, each back to the race page with the stack as it stood there.
        for (int i = 0; i < 3; i++) {
            choose(7);
            startRace();
            Phone.press("SOFT1");
            awaitScreen(25);
            choose(11);
            awaitScreen(20);
            assertEquals(depth, field(canvas, "historyCount"));
        }
        choose(7);
        startRace();
        assertEquals(2, field(canvas, "clipX"));
        assertEquals(1, field(canvas, "lineCount"));
        // The quit runs left the race state at 9; the load took the rider's model all the same.
        assertNotNull(((Object[]) field(canvas, "panels"))[(Integer) canvas.getClass()
                .getMethod("getCarStat", int.class, int.class).invoke(null, field(canvas, "drawX"), 1)]);
        int track = (Integer) field(canvas, "areaWidth");
        Phone.hold("UP", true);
        try {
            for (int i = 0; i < 900 && (Integer) field(canvas, "bestLapTime") == 0; i++) Phone.pause(100);
        } finally {
            Phone.hold("UP", false);
        }
        // The run goes on until its time is up; its best lap so far is the run's time.
        int best = (Integer) field(canvas, "bestLapTime");
        assertTrue(best > 0);
        assertEquals(9, field(canvas, "valueCount"));
        // Quit the run (which keeps its best lap as the track's record), the game, and continue
        // the career on the next start: the record is kept.
        quitTheRace();
        assertEquals(depth, field(canvas, "historyCount"));
        restartAndContinueTheCareer();
        assertEquals(best, ((int[]) field(canvas, "rowOffsets"))[track]);
        // The run kept the picked rider (the first).
        assertEquals(0, field(canvas, "drawX"));
    }

    @Test
    public void holdingTheThrottleReachesTheTopSpeed() throws Exception {
        // A time trial's solo run: nothing to ride into.
        toCareerPage(0);
        Phone.press("DOWN");
        Phone.press("SELECT");
        startRace();
        int top = (Integer) field(canvas, "baseSpeed2");
        Phone.hold("UP", true);
        try {
            for (int i = 0; i < 450 && ((int[]) field(canvas, "carSpeeds"))[0] < top; i++) Phone.pause(100);
        } finally {
            Phone.hold("UP", false);
        }
        assertEquals(top, ((int[]) field(canvas, "carSpeeds"))[0]);
    }

    /** From a fresh start: the main menu's new career, the rider pick ({@code right} riders on from
     *  the first), the career page, its race page. */
    private static void toCareerPage(int right) throws Exception {
        start();
        play();
        toMainMenu();
        Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(17);
        for (int i = 0; i < right; i++) Phone.press("RIGHT");
        Phone.press("SELECT");
        awaitScreen(18);
        Phone.press("SELECT");
        awaitScreen(20);
    }

    private static int sum(short[] values) {
        int total = 0;
        for (short v : values) total += v;
        return total;
    }

    /** From the loading screen: a key once the race is loaded, and one to end the intro. */
    static void startRace() throws Exception {
        for (int i = 0; i < 100 && (top() != 6 || (Integer) field(canvas, "commandsPending") != 0); i++) {
            Phone.pause(100);
        }
        Phone.pause(300);
        Phone.press("SELECT");
        for (int i = 0; i < 100 && (Integer) field(canvas, "valueCount") < 9; i++) {
            Phone.pause(100);
            if (Integer.valueOf(1).equals(field(canvas, "valueCount"))) Phone.press("SELECT");
        }
        assertEquals(9, field(canvas, "valueCount"));
    }

    /** Frames in finishRace's race in which the bike directly ahead, in behaviour 1, rode or stood. */
    static int aheadPaced, aheadStood;

    /** Holds the throttle and the boost (5) until the race's first results page ({@code page})
     *  shows; true when the camera height came back below its top after reaching it. */
    static boolean finishRace(int page) throws Exception {
        Phone.hold("UP", true);
        Phone.hold("5", true);
        boolean rose = false, back = false;
        aheadPaced = aheadStood = 0;
        try {
            for (int i = 0; i < 900 && !(top() == 10 && screen() == page); i++) {
                Phone.pause(100);
                int height = (Integer) field(canvas, "bufferSize");
                back |= rose && height < 22937;
                rose |= height == 22937;
                // The bike directly ahead, once handed to behaviour 1, keeps the race's pace.
                int ahead = (Integer) field(canvas, "aheadIndex");
                int[] speeds = (int[]) field(canvas, "carSpeeds");
                int[] riding = (int[]) field(canvas, "actionOrder");
                if (ahead > 0 && riding != null && speeds != null && riding[ahead] == 1 && speeds[0] > 0) {
                    if (speeds[ahead] > 0) aheadPaced++; else aheadStood++;
                }
                // The race's end message waits for a key.
                if (top() == 5 && Integer.valueOf(11).equals(field(canvas, "valueCount"))) Phone.press("SELECT");
            }
        } finally {
            Phone.hold("UP", false);
            Phone.hold("5", false);
        }
        awaitScreen(page);
        return back;
    }

    /** From the main menu: quick race, its first race kind, the loading screen, the countdown. */
    private static void quickRace() throws Exception {
        Phone.press("SELECT");
        awaitScreen(19);
        Phone.press("SELECT");
        // The loading screen waits for a key once the race is loaded.
        for (int i = 0; i < 100 && (top() != 6 || (Integer) field(canvas, "commandsPending") != 0); i++) {
            Phone.pause(100);
        }
        Phone.pause(300);
        Phone.paint();
        Phone.press("SELECT");
        for (int i = 0; i < 100 && !Integer.valueOf(9).equals(field(canvas, "valueCount")); i++) {
            Phone.pause(100);
        }
        assertEquals(9, field(canvas, "valueCount"));
        assertEquals(4, ((byte[]) field(canvas, "cellFlags")).length);
    }

    @Test
    public void thePauseMenuContinuesRestartsTogglesSoundHelpsAndQuits() throws Exception {
        start();
        play();
        toMainMenu();
        int depth = (Integer) field(canvas, "historyCount");
        quickRace();
        Phone.press("SOFT1");
        awaitTop(4);
        awaitScreen(25);
        Phone.press("SELECT");
        awaitTop(5);
        // Restart, confirmed: the race starts again from its countdown.
        Phone.press("SOFT1");
        awaitScreen(25);
        Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(27);
        Phone.press("SOFT1");
        awaitTop(5);
        assertTrue((Integer) field(canvas, "valueCount") < 9);
        // Sound, help and back, then quit to the main menu.
        Phone.press("SOFT1");
        awaitScreen(25);
        Phone.press("DOWN");
        Phone.press("DOWN");
        boolean sound = (Boolean) field(canvas, "soundOn");
        Phone.press("RIGHT");
        assertEquals(!sound, field(canvas, "soundOn"));
        Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(28);
        Phone.press("SOFT2");
        awaitScreen(25);
        for (int i = 0; i < 4; i++) Phone.press("DOWN");
        Phone.press("SELECT");
        awaitScreen(26);
        Phone.press("SOFT1");
        awaitTop(3);
        awaitScreen(4);
        assertEquals(depth, field(canvas, "historyCount"));
        // Four more races quit: each leaves the sequence stack as it stood in the menus. The
        // first is quit while its badge blinks with the flag set; the next loading screen still
        // paints one of the ten tips (quickRace), and the race after it is drawn.
        for (int i = 0, tip = 0; i < 4; i++) {
            quickRace();
            // Each loading screen took the next tip, once.
            int next = (Integer) field(canvas, "blinkPhase");
            assertEquals(i == 0 ? next : (tip + 1) % 10, next);
            assertTrue(next >= 0 && next < 10 && (Boolean) field(canvas, "blinkStarted"));
            tip = next;
            if (i == 1) Phone.paint();
            // The bike rides on by itself until its badge blinks; the race is paused on a frame
            // with the badge's flag set (the key is taken in the next frame, which flips it).
            for (int k = 0; k < 5 && i == 0 && !(top() == 4 && (Boolean) field(canvas, "confirmed")); k++) {
                if (top() == 4) Phone.press("SELECT");
                awaitTop(5);
                for (int w = 0; w < 1000 && ((Integer) field(canvas, "restartTimer") <= 0 || (Boolean) field(canvas, "confirmed")); w++) Phone.pause(10);
                Phone.press("SOFT1");
                awaitTop(4);
            }
            assertTrue(i > 0 || (Boolean) field(canvas, "confirmed"));
            quitTheRace();
            assertEquals(depth, field(canvas, "historyCount"));
        }
    }

    static Displayable canvas;

    /** Starts the shell on a fresh phone, with the games' catalog set and without the community
     *  (its test has it): the record stores live on in this JVM, so they go. */
    private static void start() throws Exception {
        Phone.start(new String[] {"UNITYGAMECATALOGURL: http://catalog.example/games"}, new String[] {"OPERATORCOMMUNITY"});
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** Chooses the game, accepts the notice and waits for the game's canvas. */
    private static void play() throws Exception {
        Phone.choose("MotoGP Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        for (int i = 0; i < 100 && !isCanvas(Phone.current()); i++) {
            Phone.pause(100);
        }
        canvas = canvas();
    }

    private static boolean isCanvas(Displayable d) {
        return d != null && d.getClass().getName().equals("unnamed.GameCanvas2");
    }

    private static Displayable canvas() {
        assertTrue(isCanvas(Phone.current()));
        return Phone.current();
    }

    /** The language pick (on the first start), sound on, then the main menu. */
    private static void toMainMenu() throws Exception {
        for (int i = 0; i < 300 && screen() != 0 && screen() != 1; i++) {
            Phone.pause(100);
        }
        if (screen() == 0) {
            Phone.press("SELECT");
        }
        awaitScreen(1);
        Phone.press("SELECT");
        awaitScreen(4);
    }

    /** Quits from the main menu (its last entry) and waits for the shell's menu. */
    private static void quit() throws Exception {
        Phone.press("UP");
        Phone.press("SELECT");
        awaitScreen(12);
        Phone.press("SOFT1");
        Phone.menu();
    }

    /** Waits until the game's menu shows screen {@code id}. */
    static void awaitScreen(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (isCanvas(Phone.current()) && screen() == id) return;
            Phone.pause(100);
        }
        int[] history = (int[]) field(canvas, "history");
        throw new AssertionError("waited for screen " + id + ", at " + history[(Integer) field(canvas, "historyCount")] + "/" + field(canvas, "menuState"));
    }

    private static void awaitTop(int sequence) throws Exception {
        for (int i = 0; i < 100 && top() != sequence; i++) {
            Phone.pause(100);
        }
        assertEquals(sequence, top());
    }

    /** The game's current sequence (3: menus, 5: race, 6: race loading). */
    private static int top() throws Exception {
        return ((int[]) field(canvas, "history"))[(Integer) field(canvas, "historyCount")];
    }

    private static int screen() throws Exception {
        return top() == 3 || top() == 4 || top() == 10 ? (Integer) field(canvas, "menuState") : -1;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static int plays() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record("UN_MotoGP"))).readInt();
    }
}
