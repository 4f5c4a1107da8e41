/*
 * Tests the demo gate and the start-up of the game through the phone emulator. Plays are counted
 * in one record store and settings are kept in another. Record stores are read and written as
 * big-endian ints with record and seed. Tests open the demo from the phone menu, press soft keys,
 * and check the forms shown, the network requests, the splash steps of game.GameCanvas3 and the
 * stored records. find matches text pixel by pixel against the game's font sheet, and the race and
 * menu tests reuse it through assertShown, with get, which reads private fields by reflection.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Phone;

public class FastFurious53DTest {

    /**
     * Record store holding the demo's play count as one int.
     */
    private static final String PLAYS = "UN_FastFurious53D";
    /**
     * Record store holding the six settings ints.
     */
    private static final String SETTINGS = "FastFurious53Dconfig";

    @Test
    public void noticeThenExitBackToTheMenu() throws Exception {
        Phone.start();
        Phone.choose("FF53D Demo");
        assertTrue(Phone.text(Phone.await("Demo")).contains("3 razy przez 3 minuty"));
        // SOFT1 on the notice leaves the demo, and the phone menu shows its six entries again.
        Phone.press("SOFT1");
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void okCountsAPlayAndStartsTheGame() throws Exception {
        Phone.start();
        Phone.choose("FF53D Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        Object canvas = awaitStep(2);
        assertEquals("game.GameCanvas3", canvas.getClass().getName());
        // Accepting the notice writes a play count of 1 before the game canvas appears.
        assertArrayEquals(new int[] {1}, record(PLAYS));
    }

    @Test
    public void afterThreePlaysTheExpiredFormAsksToBuy() throws Exception {
        Phone.start();
        Phone.menu();
        // The count is seeded after the phone menu is up and before the demo is chosen, so the
        // gate reads three used plays.
        seed(PLAYS, 3);
        Phone.choose("FF53D Demo");
        assertTrue(Phone.text(Phone.await("Wygas\u0142o")).startsWith("Darmowe demo wygas\u0142o"));
        Phone.press("SOFT2");
        Phone.pause(1000);
        // The buy key on the expired form makes exactly one request, to the shop.
        assertEquals(java.util.Arrays.asList("http://shop.example/buy/ff53d"), Phone.requests);
    }

    @Test
    public void theDemoExpiresAfterThreeMinutes() throws Exception {
        Phone.start();
        Phone.choose("FF53D Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        awaitStep(2);
        // The demo canvas stays current until the time limit, then the expired form replaces it;
        // SOFT1 there returns to the phone menu.
        Phone.pause(170000);
        assertEquals("game.GameCanvas3", Phone.current().getClass().getName());
        assertTrue(Phone.text(Phone.await("Wygas\u0142o")).startsWith("Darmowe demo wygas\u0142o"));
        Phone.press("SOFT1");
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void splashStepsRunToTheMenuAndSaveTheSettings() throws Exception {
        Phone.start();
        Phone.choose("FF53D Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        Object canvas = awaitStep(3); // language
        Phone.pause(500);
        // One DOWN picks the second language, which is saved as language 1.
        Phone.press("DOWN");
        Phone.press("SELECT");
        awaitStep(4); // first-run notice
        Phone.pause(500);
        int[] screen = Phone.paint();
        assertShown(screen, "Welcome! Use the arrow keys to steer, 5 to", 0, 90, 240, 120); // the text, readable
        assertShown(screen, "OK", 0, 300, 20, 320); // its soft key
        Phone.press("SELECT");
        awaitStep(5); // sound yes/no
        Phone.pause(500);
        screen = Phone.paint();
        assertShown(screen, "Enable sound?", 0, 90, 240, 120);
        assertShown(screen, "OK", 0, 300, 20, 320);
        assertShown(screen, "No", 220, 300, 240, 320);
        // SOFT1 answers the sound question with OK, so sound on is saved as 1.
        Phone.press("SOFT1");
        awaitStep(7); // logos
        // Waits up to 100 polls, 100 ms apart, for the logos to finish; the settings record is
        // checked once modeFlags reaches this value.
        for (int i = 0; i < 100 && (Integer) get(canvas, "modeFlags") != 0x1000; i++) {
            Phone.pause(100);
        }
        assertEquals(0x1000, get(canvas, "modeFlags"));
        // magic, sound on, volume, language, first-run notice shown, units
        assertArrayEquals(new int[] {51, 1, 2, 1, 0, 1}, record(SETTINGS));
    }

    @Test
    public void savedSettingsAreReadBackOnTheNextStart() throws Exception {
        Phone.start();
        Phone.menu();
        // Seeds volume 3 and language 2 so the test can tell them apart from the defaults of 2 and
        // 1.
        seed(SETTINGS, 51, 1, 3, 2, 0, 1);
        Phone.choose("FF53D Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        Object canvas = awaitStep(2);
        // the language is known and the notice was shown: the sound question comes next (step 3
        // lasts while the known language's texts load, and stays when no language is known)
        for (int i = 0; i < 60 && (Integer) get(get(canvas, "splash"), "step") < 5; i++) {
            Phone.pause(100);
        }
        assertEquals(5, get(get(canvas, "splash"), "step"));
        // selection carries the language read from the record.
        assertEquals(2, get(canvas, "selection"));
        assertEquals(3, get(canvas, "volume"));
    }

    /** Waits for the game's canvas to reach splash step {@code step} and returns the canvas. */
    private static Object awaitStep(int step) throws Exception {
        for (int i = 0; i < 100; i++) {
            Object c = Phone.current();
            // Phone.current may still be a form or an earlier screen, so the class and a non-null
            // splash are checked before step is read.
            if (c != null && c.getClass().getName().equals("game.GameCanvas3") && get(c, "splash") != null
                    && (Integer) get(get(c, "splash"), "step") == step) {
                return c;
            }
            Phone.pause(100);
        }
        throw new AssertionError("splash step " + step + " not reached");
    }

    /**
     * Looks on {@code screen} (from {@link Phone#paint()}) for {@code text} drawn in white with the
     * game's font sheet (glyph n of the sheet is character n, from 32 up, at the widths of 2.dat),
     * with its top left corner inside the rectangle x0,y0 - x1,y1. Returns that corner, {x, y}, or
     * null.
     */
    static int[] find(int[] screen, String text, int x0, int y0, int x1, int y1) throws Exception {
        java.awt.image.BufferedImage sheet = javax.imageio.ImageIO.read(new java.io.File(Phone.classes, "1.png"));
        // Bytes from index 4 of 2.dat hold the width of each glyph from code 32 up.
        byte[] widths = java.nio.file.Files.readAllBytes(new java.io.File(Phone.classes, "2.dat").toPath());
        java.util.List<int[]> on = new java.util.ArrayList<int[]>(); // pixels that are set: {x, y}
        java.util.List<int[]> off = new java.util.ArrayList<int[]>();
        int x = 0;
        for (char c : text.toCharArray()) {
            int sheetX = 0;
            // A glyph's left edge in the sheet is the sum of the widths of all glyphs before it;
            // for "B" (66), that is the widths of codes 32 to 65.
            for (int g = 32; g < c; g++) sheetX += widths[4 + g - 32];
            for (int dx = 0; dx < widths[4 + c - 32]; dx++) {
                // Pixels with non-zero alpha are the glyph's ink; the transparent ones must stay
                // non-white on screen, so a longer white run cannot match.
                for (int y = 0; y < sheet.getHeight(); y++) {
                    ((sheet.getRGB(sheetX + dx, y) >>> 24) != 0 ? on : off).add(new int[] {x + dx, y});
                }
            }
            x += widths[4 + c - 32];
        }
        // The last int of the painted screen is its width, and the pixels before it fill h rows of
        // w.
        int w = screen[screen.length - 1], h = (screen.length - 1) / w;
        // Tops are tried from y0 and lefts from x0, and the first full match is returned, so the
        // match nearest the top left of the rectangle wins.
        for (int top = y0; top <= y1 && top + sheet.getHeight() <= h; top++) {
            search:
            for (int left = x0; left <= x1 && left + x <= w; left++) {
                for (int[] p : on) {
                    if (screen[(top + p[1]) * w + left + p[0]] != 0xFFFFFF) continue search;
                }
                for (int[] p : off) {
                    if (screen[(top + p[1]) * w + left + p[0]] == 0xFFFFFF) continue search;
                }
                return new int[] {left, top};
            }
        }
        return null;
    }

    /** Asserts that {@code text} is drawn inside the rectangle x0,y0 - x1,y1 and returns where. */
    static int[] assertShown(int[] screen, String text, int x0, int y0, int x1, int y1) throws Exception {
        int[] at = find(screen, text, x0, y0, x1, y1);
        // On failure, the message shows where the text was found anywhere on a 240 by 320 screen,
        // or null.
        assertTrue("\"" + text + "\" is not drawn there (" + java.util.Arrays.toString(find(screen, text, 0, 0, 240, 320)) + ")",
                at != null);
        return at;
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not found
        // and a NoSuchFieldException is thrown.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        ByteBuffer b = ByteBuffer.wrap(rs.getRecord(1));
        rs.closeRecordStore();
        // Each int takes 4 bytes, so a 24-byte record gives the 6 settings.
        int[] values = new int[b.remaining() / 4];
        for (int i = 0; i < values.length; i++) values[i] = b.getInt();
        return values;
    }

    static void seed(String store, int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) out.writeInt(v);
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // On a new store the first record gets ID 1, which record and settings read.
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }
}
