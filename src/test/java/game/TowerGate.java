/*
 * Tests of one launcher entry of the shell's menu, run by each subclass with its own entry text,
 * the record store that counts that entry's plays, another gate's store that must stay empty, and
 * an argument passed to Phone.start. Every test starts the emulated phone, chooses the entry and
 * checks the screens, record stores or recorded requests that follow. plays reads a count as the
 * first int of record 1; usedUp seeds that record with 3 before the entry is chosen. play is the
 * shared path from the notice to the game's canvas.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unity.Phone;

/** The jobs of one launcher of the tower game, from the shell's menu; each launcher's test names its gate. */
public abstract class TowerGate {

    /**
     * entry is the text chosen in the shell's menu; store and otherStore are record store names
     * read through plays.
     */
    private final String entry, store, otherStore, urlProperty;

    TowerGate(String entry, String store, String otherStore, String urlProperty) {
        this.entry = entry;
        this.store = store;
        this.otherStore = otherStore;
        this.urlProperty = urlProperty;
    }

    /** The plays counted in a gate's record store, or -1 without one. */
    static int plays(String name) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // A store that exists but has no record 1 makes getRecord throw here instead of
                // returning -1.
                return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
            } finally {
                // Closing in finally keeps the store's open count balanced even when the read
                // fails.
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            // -1 tells a gate that never counted a play apart from a count of 0.
            return -1;
        }
    }

    /** Three plays already counted in this gate's store. */
    void usedUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(3);
        // Opening with create set to true makes the store if needed; in a new store addRecord gets
        // id 1, the record plays reads.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(bytes.toByteArray(), 0, 4);
        rs.closeRecordStore();
    }

    /** Presses OK on the notice and waits for the game's canvas. */
    Displayable play() {
        Phone.choose(entry);
        Phone.await("Demo");
        Phone.press("SOFT2");
        // Polls up to 100 times at 100 ms, about 10 s, for the game's canvas.
        for (int i = 0; i < 100 && !(Phone.current() instanceof Canvas); i++) Phone.pause(100);
        assertTrue(Phone.current() instanceof Canvas);
        return Phone.current();
    }

    @Test
    public void noticeThenExitReturnsToTheMenu() throws Exception {
        Phone.start();
        Phone.choose(entry);
        assertTrue(Phone.text(Phone.await("Demo")).startsWith("To demo pozwala zagra\u0107 w gr\u0119 3 razy przez 3 minuty."));
        Phone.press("SOFT1");
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void okCountsAPlayAndTheLoadingScreenPaints() throws Exception {
        Phone.start();
        play();
        // One OK counts exactly one play in this gate's store and creates no store for the other
        // gate.
        assertEquals(1, plays(store));
        assertEquals(-1, plays(otherStore));
        // The canvas paints nothing before its thread starts; the loading screen is white.
        int white = 0;
        // The loop stops at the first painted frame with any white pixel, or after 40 frames of 50
        // ms.
        for (int i = 0; i < 40 && white == 0; i++) {
            int[] pixels = Phone.paint();
            for (int p = 0; p < pixels.length - 1; p++) if (pixels[p] == 0xFFFFFF) white++;
            Phone.pause(50);
        }
        // 240 * 300 = 72000 white pixels must be counted in that frame.
        assertTrue(white > 240 * 300);
    }

    @Test
    public void afterThreePlaysKupRequestsThePurchasePageAndExits() throws Exception {
        Phone.start();
        Phone.requests.clear();
        // With 3 plays already counted, choosing the entry shows the expired screen instead of the
        // notice.
        usedUp();
        Phone.choose(entry);
        assertTrue(Phone.text(Phone.await("Wygas\u0142o")).startsWith("Darmowe demo wygas\u0142o."));
        Phone.press("SOFT2");
        assertEquals(6, Phone.menu().size());
        // The list was cleared before the start, so this is the only request the soft key made.
        assertEquals(1, Phone.requests.size());
        assertTrue(Phone.requests.get(0).startsWith("http://shop.example/buy/"));
    }

    @Test
    public void kupWithoutThePurchaseAddressShowsToBuy() throws Exception {
        Phone.start(urlProperty);
        usedUp();
        Phone.choose(entry);
        Phone.await("Wygas\u0142o");
        Phone.press("SOFT2");
        Phone.pause(1000);
        assertTrue(Phone.text(Phone.await("Wygas\u0142o")).startsWith("To buy the full version"));
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void threeMinutesIntoAPlayTheGamePausesAndTheDemoExpires() throws Exception {
        Phone.start();
        Displayable game = play();
        // At 175 s the game's canvas is still shown; after 7 s more, 182 s in total, the expired
        // screen has replaced it.
        Phone.pause(175000);
        assertEquals(game, Phone.current());
        Phone.pause(7000);
        Displayable expired = Phone.current();
        assertNotEquals(game, expired);
        assertEquals("Wygas\u0142o", expired.getTitle());
        // The game's own state field is no longer 0 once the expired screen shows.
        assertNotEquals(0, game.getClass().getField("state").getInt(game));
        // Its exit stops the game, which leaves too: the shell's menu comes back once, each entry once.
        Phone.press("SOFT1");
        Phone.pause(1000);
        javax.microedition.lcdui.List menu = Phone.menu();
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) entries[i] = menu.getString(i);
        assertEquals(Arrays.asList("Wanted Demo", "Jenga Demo", "FF53D Demo", "MotoGP Demo", "Wi\u0119cej Gier", "O Aplikacji"),
                Arrays.asList(entries));
    }

    @Test
    public void pauseAndResumeBringTheGameBackTakingKeys() throws Exception {
        Phone.start("OPERATORCOMMUNITY");
        play();
        TowerMenusTest.awaitScene(1);
        // pauseApp then startApp go through the emulator's MIDlet bridge, as a system pause and
        // resume would.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.pause(500);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(1000);
        // The answer to the sound question leads on to the next scene.
        Phone.press("SOFT2");
        TowerMenusTest.awaitScene(3);
    }
}
