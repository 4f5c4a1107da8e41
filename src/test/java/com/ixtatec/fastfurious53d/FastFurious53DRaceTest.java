/*
 * Runs race scenarios in the phone emulator. Each test reaches a race from the main menu with the
 * menu test's helpers, presses keys through Phone, then checks the canvas's private fields by
 * reflection and the painted screen through assertShown. chaseRace opens a career track from
 * seeded progress, and quickRace starts from the main menu's first item. pause opens the pause
 * page and moves to one of its rows, and settings reads the saved ints back from the record store.
 * Fields such as gameState are polled with awaitValue, because the game keeps running between key
 * presses.
 */
package com.ixtatec.fastfurious53d;

import static com.ixtatec.fastfurious53d.FastFurious53DMenuTest.awaitValue;
import static com.ixtatec.fastfurious53d.FastFurious53DMenuTest.choose;
import static com.ixtatec.fastfurious53d.FastFurious53DMenuTest.startRace;
import static com.ixtatec.fastfurious53d.FastFurious53DMenuTest.toMainMenu;
import static com.ixtatec.fastfurious53d.FastFurious53DTest.assertShown;
import static com.ixtatec.fastfurious53d.FastFurious53DTest.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

/** The race itself: chasers, traffic, the HUD and the pause menu, from the shell's menu. */
public class FastFurious53DRaceTest {

    @Test
    public void stoppingBesideAChaserIsBusted() throws Exception {
        Object canvas = chaseRace();
        Object car = startRace(canvas);
        Object menu = get(canvas, "menu");
        // Holding DOWN keeps the player slow, so a chaser coming from behind can catch up and stay
        // beside the car.
        Phone.hold("DOWN", true); // brake and wait
        Object[] chasers = (Object[]) get(canvas, "chasers");
        awaitValue(chasers[0], "retired", false, 150); // the first chaser comes from behind
        awaitValue(chasers[0], "pinned", true, 200); // it caught up and stays by the player
        // Being pinned starts the car's penalty timer, and the busted state follows when it runs
        // out.
        assertTrue((Integer) get(car, "penaltyTimer") > 0);
        awaitValue(canvas, "gameState", 5, 100); // busted after 5 s
        Phone.hold("DOWN", false);
        Phone.pause(1000);
        int[] screen = Phone.paint();
        // The prompt is looked for only in a band of rows a little below the title, using the y
        // that assertShown returns for "Busted!".
        int y = assertShown(screen, "Busted!", 0, 0, 240, 160)[1]; // the busted results, the prompt under it
        assertShown(screen, "Press 5 to go back to the menu", 0, y + 8, 240, y + 20);
        assertShown(screen, "OK", 0, 300, 20, 320);
        Phone.press("SELECT");
        // In the menu, loadStep 12 means it is back on its own screen after the race canvas
        // closes.
        awaitValue(menu, "loadStep", 12); // back to the menu
    }

    @Test
    public void trafficDrivesItsRoadAndCarsCollide() throws Exception {
        Object canvas = chaseRace();
        startRace(canvas);
        Object[] traffic = (Object[]) get(canvas, "trafficCars");
        Object[] all = (Object[]) get(canvas, "allVehicles");
        Object car = null;
        // Polls up to 300 times, 100 ms apart, for a traffic car that is still in play and moving;
        // if several match, the last one in the array is kept.
        for (int i = 0; i < 300 && car == null; i++) {
            for (Object t : traffic) {
                if (!(Boolean) get(t, "retired") && (Integer) get(t, "speed") > 0) car = t;
            }
            Phone.pause(100);
        }
        assertTrue("no traffic drove", car != null);
        int x = (Integer) get(car, "posX");
        Phone.pause(500);
        // A position that changes over half a second proves the car moves along its road rather
        // than only having a speed set.
        assertTrue(x != (Integer) get(car, "posX"));
        int hits = 0;
        // Sums collisionCount over every vehicle, player and chasers included, until any of them
        // reports a hit or 600 polls pass.
        for (int i = 0; i < 600 && hits == 0; i++) {
            for (Object v : all) {
                hits += (Integer) get(v, "collisionCount");
            }
            Phone.pause(100);
        }
        assertTrue("no car hit another", hits > 0);
    }

    @Test
    public void startLightsThenTheHudShowsSpeedLapAndPosition() throws Exception {
        Object canvas = quickRace();
        Object car = ((Object[]) get(canvas, "racers"))[0];
        // During the start lights the clock is below 4000 and every racer still has speed 0.
        assertTrue((Integer) get(canvas, "clock") < 4000); // the lights: everybody waits
        assertEquals(0, get(car, "speed"));
        Phone.pause(6000);
        int[] screen = Phone.paint();
        assertTrue((String) get(canvas, "description"), ((String) get(canvas, "description")).endsWith(" mph"));
        assertTrue((Integer) get(car, "progress") > 0);
        // bestScore holds the player's place in the race, so it must be between 1 and 4.
        int place = (Integer) get(canvas, "bestScore");
        assertTrue(place >= 1 && place <= 4);
        assertShown(screen, "mph", 180, 0, 240, 40);
        assertShown(screen, "Lap 1/2", 120, 0, 240, 60);
        assertShown(screen, "Pause", 0, 300, 20, 320); // the left soft key pauses
    }

    @Test
    public void pauseRestartsTheRace() throws Exception {
        Object canvas = quickRace();
        Phone.pause(6000);
        int before = (Integer) get(canvas, "clock");
        pause(canvas, 1); // restart
        // dialogMode 7 is the menu's confirmation question for a restart.
        assertEquals(7, get(get(canvas, "menu"), "dialogMode"));
        int[] screen = Phone.paint();
        int y = assertShown(screen, "Restart the race?", 0, 0, 240, 40)[1];
        // OK is searched for below the question and No below OK, which checks their order on
        // screen.
        y = assertShown(screen, "OK", 100, y + 8, 140, 320)[1]; // yes, then no under it
        assertShown(screen, "No", 100, y + 8, 140, y + 30);
        // UP moves the marker from the default answer to OK.
        Phone.press("UP"); // yes
        Phone.press("SELECT");
        awaitValue(canvas, "gameState", 2);
        Object car = startRace(canvas);
        // A restarted race sets its clock back, so it must read less than before the pause.
        assertTrue(get(canvas, "clock") + " after " + before, (Integer) get(canvas, "clock") < before); // started again
        assertEquals(0, get(car, "laps"));
        Phone.pause(6000);
        assertTrue((Integer) get(car, "speed") > 0);
        Phone.press("SOFT1"); // the next pause shows its page, and fire resumes
        awaitValue(canvas, "gameState", 3);
        Phone.pause(600);
        screen = Phone.paint();
        assertShown(screen, "Paused", 0, 0, 240, 20);
        // Resuming must not set the clock back, so the value on the pause page is a lower bound
        // for the running race.
        int clock = (Integer) get(canvas, "clock");
        Phone.press("SELECT");
        awaitValue(canvas, "gameState", 1);
        assertTrue((Integer) get(canvas, "clock") >= clock);
    }

    @Test
    public void pauseSetsTheVolume() throws Exception {
        Object canvas = quickRace();
        pause(canvas, 2);
        // Volume is row 2, and RIGHT raises it from its default of 2 to 3 in the canvas and in the
        // saved settings, whose third int is the volume.
        Phone.press("RIGHT");
        Phone.pause(300);
        assertEquals(3, get(canvas, "volume"));
        assertEquals(3, settings()[2]);
    }

    @Test
    public void pauseSwitchesTheUnits() throws Exception {
        Object canvas = quickRace();
        pause(canvas, 3);
        Phone.press("RIGHT");
        Phone.pause(300);
        // The sixth saved int is the units flag: 1 shows mph and 0 shows km/h.
        assertEquals(0, settings()[5]);
        int[] screen = Phone.paint();
        int y = assertShown(screen, "Paused", 0, 0, 240, 20)[1]; // the page: title, then its rows
        // Each row must sit 8 to 30 pixels below the previous one, which pins their order; the two
        // spaces in "Units  km/h" are part of the drawn text.
        for (String row : new String[] {"Resume", "Restart", "Volume 2", "Units  km/h", "More", "Quit"}) {
            y = assertShown(screen, row, 0, y + 8, 240, y + 30)[1];
        }
        assertShown(screen, "Back", 200, 300, 240, 320);
        // Three UP presses go from Units (row 3) back to Resume (row 0).
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("SELECT"); // resume
        awaitValue(canvas, "gameState", 1);
        Phone.pause(500);
        Phone.paint();
        assertTrue((String) get(canvas, "description"), ((String) get(canvas, "description")).endsWith(" km/h"));
    }

    @Test
    public void pauseMoreOpensTheLinks() throws Exception {
        Object canvas = quickRace();
        pause(canvas, 4); // more
        // menuPage 1 is the links page that replaces the pause rows.
        assertEquals(1, get(canvas, "menuPage"));
        int[] screen = Phone.paint();
        int y = assertShown(screen, "More", 0, 0, 240, 20)[1]; // the links page
        for (String row : new String[] {"More games", "Full game", "Back"}) {
            y = assertShown(screen, row, 0, y + 8, 240, y + 30)[1];
        }
        Phone.press("SELECT"); // the catalog
        Phone.pause(500);
        Phone.press("DOWN");
        Phone.press("SELECT"); // buy the full game
        // Waits up to 20 times 100 ms for both link requests, then checks them in order: first the
        // catalog, then the full game.
        for (int i = 0; i < 20 && Phone.requests.size() < 2; i++) {
            Phone.pause(100);
        }
        assertEquals(java.util.Arrays.asList("http://catalog.example/games", "http://shop.example/buy/ff53d"),
                Phone.requests);
    }

    @Test
    public void thePausePageAndTheQuitQuestionMarkTheSelectedRow() throws Exception {
        Object canvas = quickRace();
        Phone.press("SOFT1");
        awaitValue(canvas, "gameState", 3);
        assertMarked("Resume");
        Phone.press("DOWN");
        assertMarked("Restart");
        // Four DOWN presses from Restart (row 1) reach Quit (row 5).
        for (int i = 0; i < 4; i++) Phone.press("DOWN");
        Phone.press("SELECT"); // quit: its question opens on "No"
        assertShown(Phone.paint(), "Quit the race?", 0, 0, 240, 60);
        assertMarked("No");
        Phone.press("UP");
        assertMarked("OK");
    }

    /** Asserts that the one row marked with the bar colour shows {@code row}. */
    private static void assertMarked(String row) throws Exception {
        Phone.pause(300);
        int[] screen = Phone.paint();
        // Finds the first screen row whose pixel in column 2 has the bar colour; that is the top
        // of the marked row.
        int top = 0;
        while (top < 320 && screen[top * 240 + 2] != 0x804000) top++;
        // The pixel 20 rows below must not have the bar colour, so the bar is under 20 pixels tall
        // and just one row is marked.
        assertTrue(row + " is not marked", top < 320 && screen[(top + 20) * 240 + 2] != 0x804000);
        assertShown(screen, row, 0, top, 240, top + 4);
    }

    /** A career race on tier 2's first track, where the police chase and traffic drives. */
    private static Object chaseRace() throws Exception {
        // toMainMenu takes these ints as the saved career progress; the first entry is set and
        // only the one cell for tier 2's first track opens it.
        int[] progress = new int[32 + 48];
        progress[0] = 1;
        progress[32 + 4 * 3] = 1; // tier 2, track 1 open
        Object menu = toMainMenu(progress);
        choose(menu, 1); // career
        Phone.press("SELECT"); // the notice
        Phone.pause(400);
        choose(menu, 1); // tier 2
        choose(menu, 0); // track 1
        Phone.press("SELECT"); // car
        Phone.pause(400);
        Phone.press("SELECT"); // paint
        return get(menu, "game");
    }

    private static Object quickRace() throws Exception {
        Object menu = toMainMenu();
        Object canvas = get(menu, "game");
        // The main menu's first item starts the race directly, without the career screens.
        choose(menu, 0);
        startRace(canvas);
        return canvas;
    }

    /** Opens the pause menu and selects its item {@code index}. */
    private static void pause(Object canvas, int index) throws Exception {
        Phone.press("SOFT1");
        awaitValue(canvas, "gameState", 3);
        Phone.pause(600);
        // Presses DOWN until the highlighted row is index; it relies on DOWN stepping through
        // every row, and it has no limit.
        while ((Integer) get(canvas, "menuIndex") != index) {
            Phone.press("DOWN");
        }
        // Rows 2 (volume) and 3 (units) change with LEFT and RIGHT, so they are left highlighted
        // and not selected.
        if (index < 2 || index > 3) {
            Phone.press("SELECT");
            Phone.pause(400);
        }
    }

    private static int[] settings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("FastFurious53Dconfig", false);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(rs.getRecord(1));
        rs.closeRecordStore();
        // The record holds six ints in this order: magic, sound on, volume, language, notice
        // shown, units.
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) values[i] = b.getInt();
        return values;
    }
}
