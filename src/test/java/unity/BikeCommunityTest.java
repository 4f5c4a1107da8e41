package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import community.CommunityServer;

/** The bike game's community screens against the stand-in server, from the shell's menu. */
public class BikeCommunityTest {

    private static HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = CommunityServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aNewPlayerRegistersANameAndGetsTheCommunityMenu() throws Exception {
        register("ADG");
        awaitScreen(44);
        assertEquals("ADG", new String((char[]) field(canvas, "titleText")));
        toCommunityMenu();
    }

    @Test
    public void aKnownNameLogsInAndIsWelcomed() throws Exception {
        post("MotoGPLogin", "ADG", "", 0);
        register("ADG");
        awaitScreen(38);
        assertEquals("ADG", new String((char[]) field(canvas, "titleText")));
        Phone.press("SELECT");
        awaitScreen(4);
        assertEquals(Boolean.FALSE, field(canvas, "playerReady"));
    }

    @Test
    public void aRatingIsSentAndThanked() throws Exception {
        register("ADG");
        awaitScreen(44);
        toCommunityMenu();
        choose(2);
        awaitScreen(45);
        // OK on the first rating row: item 5, which sends 10 - 5.
        Phone.press("SELECT");
        awaitScreen(46);
        assertEquals(5, field(canvas, "pageIndex"));
    }

    @Test
    public void theLeaderboardShowsTheScoresInOrderWithThePlayersRank() throws Exception {
        post("MotoGPLogin", "BOB", "", 0);
        post("MotoGPScore", "BOB", "", 900);
        register("ADG");
        awaitScreen(44);
        post("MotoGPScore", "ADG", "", 500);
        toCommunityMenu();
        choose(0);
        awaitScreen(49);
        Object board = field(canvas, "selectedModel");
        assertEquals(2, field(board, "entryCount"));
        assertEquals("BOB", ((String[]) field(board, "names"))[0]);
        assertEquals(500, ((int[]) field(board, "scores"))[1]);
        assertEquals(2, field(board, "playerRank"));
    }

    @Test
    public void theUpdateAsksForThePlayersNameAndReturnsToTheMainMenu() throws Exception {
        register("ADG");
        awaitScreen(44);
        toCommunityMenu();
        // The page offers entry 4 under emptied operator-code tests (true for the empty value);
        // its handler runs the update only for the codes SPR, CNG, NXT: the test gives it one.
        moveTo(4);
        setField(canvas, "resourceName", "CNG");
        Phone.press("SELECT");
        awaitScreen(4);
    }

    @Test
    public void aCareerRacesScoreIsSubmittedFromItsStandings() throws Exception {
        register("ADG");
        awaitScreen(44);
        Phone.press("SELECT");
        awaitScreen(4);
        choose(2);
        for (int page : new int[] {17, 18, 20}) {
            awaitScreen(page);
            Phone.press("SELECT");
        }
        BikeGameTest.canvas = canvas;
        BikeGameTest.startRace();
        BikeGameTest.finishRace(31);
        for (int page : new int[] {32, 34, 54}) {
            Phone.press("SELECT");
            BikeGameTest.awaitScreen(page);
        }
        // The page asks whether to send the score: the left soft key sends it.
        Phone.press("SOFT1");
        BikeGameTest.awaitScreen(56);
        // The server kept the career's rating points (1000 at the start, plus the race's bonus).
        assertEquals("Score " + field(canvas, "drawWidth") + " for ADG", post("MotoGPScore", "ADG", "", 0));
        assertTrue((Integer) field(canvas, "drawWidth") > 1000);
        // OK on the answer goes back to the menus: the career page.
        Phone.press("SELECT");
        awaitScreen(18);
    }

    @Test
    public void whenOptionsCannotBeSavedTheProfileIsAsked() throws Exception {
        toSoundQuestion(server.getAddress().getPort());
        setField(canvas, "canSaveOptions", false);
        Phone.press("SELECT");
        awaitScreen(16);
        Phone.press("SELECT");
        awaitScreen(39);
    }

    @Test
    public void anErrorShowsWhenTheServerIsDown() throws Exception {
        register("ADG");
        awaitScreen(44);
        toCommunityMenu();
        server.stop(0);
        choose(0);
        awaitScreen(48);
        // The rating's error page.
        Phone.press("SELECT");
        awaitScreen(50);
        choose(2);
        awaitScreen(45);
        Phone.press("SELECT");
        awaitScreen(47);
        toSoundQuestion(server.getAddress().getPort());
        Phone.press("SELECT");
        awaitScreen(43);
        assertEquals(Boolean.TRUE, field(canvas, "playerReady"));
    }

    private static Displayable canvas;

    /** Starts the shell with the community set and its server's address, and boots the game
     *  to its sound question, whose OK asks the server for the player. */
    private static void toSoundQuestion(int port) throws Exception {
        Phone.startAdding("OPERATORCOMMUNITY: ", "OPERATORCOMMUNITYURL: http://localhost:" + port + "/");
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Phone.choose("MotoGP Demo");
        Phone.await("Demo");
        Phone.press("SOFT2");
        for (int i = 0; i < 100 && !isCanvas(Phone.current()); i++) {
            Phone.pause(100);
        }
        canvas = Phone.current();
        awaitScreen(0);
        Phone.press("SELECT");
        awaitScreen(1);
    }

    /** From a fresh start, an unknown player chooses to register and sends the name. */
    private static void register(String name) throws Exception {
        toSoundQuestion(server.getAddress().getPort());
        Phone.press("SELECT");
        awaitScreen(39);
        Phone.press("SELECT");
        awaitScreen(40);
        type(name);
        Phone.press("SELECT");
    }

    /** OK on the registration's message, then the main menu's community entry. */
    private static void toCommunityMenu() throws Exception {
        Phone.press("SELECT");
        awaitScreen(4);
        choose(50);
        awaitScreen(50);
    }

    /** Moves to the item with that id on the current page and selects it. */
    private static void choose(int id) throws Exception {
        moveTo(id);
        Phone.press("SELECT");
    }

    private static void moveTo(int id) throws Exception {
        Object page = field(canvas, "currentPage");
        for (int i = 0; i < 10 && (Integer) page.getClass().getMethod("getSelected").invoke(page) != id; i++) {
            Phone.press("DOWN");
        }
    }

    /** Sends a request to the server as the game does; returns the reply's first text. */
    private static String post(String request, String name, String text, int a) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + "/").openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeUTF(request);
        out.writeUTF(name);
        out.writeUTF("");
        out.writeUTF(text);
        out.writeInt(a);
        out.writeInt(0);
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        return in.readInt() > 0 && in.readInt() > 0 ? in.readUTF() : null;
    }

    /** Types capitals with the digit keys (one press each: the first letter of the key). */
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            Phone.press(String.valueOf("22233344455566677778889999".charAt(c - 'A')));
            Phone.pause(1200);
        }
    }

    private static boolean isCanvas(Displayable d) {
        return d != null && d.getClass().getName().equals("unnamed.GameCanvas2");
    }

    private static void awaitScreen(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (isCanvas(Phone.current()) && screen() == id) return;
            Phone.pause(100);
        }
        throw new AssertionError("waited for screen " + id + ", at " + field(canvas, "menuState"));
    }

    private static int screen() throws Exception {
        int[] history = (int[]) field(canvas, "history");
        return history[(Integer) field(canvas, "historyCount")] == 3 ? (Integer) field(canvas, "menuState") : -1;
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
