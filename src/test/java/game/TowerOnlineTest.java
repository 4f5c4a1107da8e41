package game;

import static game.TowerMenusTest.awaitScene;
import static game.TowerMenusTest.field;
import static game.TowerMenusTest.game;
import static game.TowerMenusTest.rows;
import static game.TowerMenusTest.select;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import community.CommunityServer;
import unity.Phone;

/** The tower game's online screens against the stand-in community server, from the shell's menu. */
public class TowerOnlineTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = CommunityServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the shell with the community (operator code {@code operator}) at the stand-in server, and answers the sound question. */
    private void boot(String operator) throws Exception {
        Phone.startAdding("OPERATORCOMMUNITY: " + operator, "OPERATORCOMMUNITYURL: http://localhost:" + server.getAddress().getPort() + "/");
        TowerMenusTest.start();
        Phone.press("SOFT2");
    }

    /** From the welcome (screen 23) or the start's error (27) to the main menu's online entry (screen 35). */
    private static void toOnlineMenu() throws Exception {
        Phone.press("SELECT");
        awaitScene(3);
        Phone.press("SELECT");
        awaitScene(5);
        assertEquals(Arrays.asList("Play", rows().get(1), "New game", "Options", "Awards", "Help", "Exit"), rows());
        select(1);
        awaitScene(35);
    }

    /** Sends a request to the server as the game does (from this machine, as the phone); returns the reply's status and strings. */
    private String post(String request, Object... args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getAddress().getPort() + "/").openConnection();
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.writeUTF(request);
        for (Object a : args) {
            if (a instanceof Integer) out.writeInt((Integer) a);
            else out.writeUTF((String) a);
        }
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        StringBuilder reply = new StringBuilder().append(in.readInt());
        for (int n = in.readInt(); n > 0; n--) reply.append(' ').append(in.readUTF());
        return reply.toString();
    }

    /** A field that the game class declares. */
    private static Object own(String name) throws Exception {
        java.lang.reflect.Field f = game().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game());
    }

    @Test
    public void anUnknownPlayerRegistersANickname() throws Exception {
        boot("");
        awaitScene(24);
        assertEquals(Arrays.asList("Register", "Not now"), rows());
        select(0);
        awaitScene(25);
        // The name is typed on the keypad, as on the new game's name entry (screen 19): capitals, then a, d, g.
        for (String key : new String[] {"ASTERISK", "2", "3", "4"}) Phone.press(key);
        Phone.press("SELECT");
        awaitScene(23);
        assertEquals(Arrays.asList("Welcome, ADG!"), rows());
        // The name is kept: the next start welcomes it without asking the server.
        Phone.press("SELECT");
        awaitScene(3);
        Phone.press("SELECT");
        awaitScene(5);
        Phone.press("SOFT2");
        awaitScene(16);
        Phone.press("SOFT1");
        server.stop(0);
        TowerMenusTest.start();
        Phone.press("SOFT2");
        awaitScene(23);
        assertEquals(Arrays.asList("ADG"), rows());
    }

    @Test
    public void aKnownPlayerIsWelcomedByName() throws Exception {
        post("M7Register", "ADG", "");
        boot("");
        awaitScene(23);
        assertEquals(Arrays.asList("ADG"), rows());
    }

    @Test
    public void theRankingDownloadShowsTheScoresInOrderWithThePlayersRank() throws Exception {
        post("M7Register", "BOB", "");
        post("M7SubmitScore", 900, "");
        post("M7Register", "ADG", "");
        post("M7SubmitScore", 500, "");
        boot("");
        awaitScene(23);
        toOnlineMenu();
        assertEquals(Arrays.asList("Online top scores", "Rate this game"), rows());
        select(0);
        awaitScene(34);
        assertEquals(Arrays.asList("1 BOB 900", "2 ADG 500"), rows());
        assertEquals("Your rank: 2", new String(((char[][]) own("footerLines"))[0]));
    }

    @Test
    public void aRatingIsSentAndThanked() throws Exception {
        post("M7Register", "ADG", "");
        boot("");
        awaitScene(23);
        toOnlineMenu();
        select(1);
        awaitScene(30);
        select(2);
        awaitScene(31);
        assertEquals(2, own("lastValue"));
    }

    @Test
    public void theRecommendedGamesAreListed() throws Exception {
        post("M7Register", "ADG", "");
        boot("NXT");
        awaitScene(23);
        toOnlineMenu();
        assertEquals(Arrays.asList("Online top scores", "Rate this game", "Recommended games"), rows());
        select(2);
        awaitScene(38);
        post("MotoGPLogin", "ADG", "", "", 0, 0);
        Phone.press("SELECT");
        awaitScene(35);
        select(2);
        awaitScene(37);
        // The intro, a blank line, then the games after a space.
        assertEquals(Arrays.asList("Recommended for you:   MotoGP"), rows());
    }

    /**
     * The end of a game: a level is played (TowerGameTest plays one to its end); the test sets a
     * won level 3 with a score and ends it as fire after a collapse does. The game asks (screen
     * 42) and sends the score, then shows the results.
     */
    @Test
    public void theScoreIsSubmittedAtTheEndOfAGame() throws Exception {
        post("M7Register", "ADG", "");
        boot("");
        awaitScene(23);
        Phone.press("SELECT");
        awaitScene(3);
        Phone.press("SELECT");
        awaitScene(5);
        select(0);
        awaitScene(47);
        select(0);
        TowerGameTest.awaitState(8);
        game().getClass().getField("level").set(game(), 3);
        game().getClass().getField("forceAdvance").set(game(), true);
        Object player = ((Object[]) field("entries"))[0];
        player.getClass().getField("totalScore").set(player, 700);
        game().getClass().getMethod("finishLevel").invoke(game());
        awaitScene(42);
        assertEquals(Arrays.asList("Send your score online?"), rows());
        Phone.press("SOFT1");
        awaitScene(43);
        assertEquals(Arrays.asList("Sent"), rows());
        // The ranking: the player's rank, then name and score.
        assertEquals("1 1 ADG 700", post("M7Ranking", 0, 10, ""));
        Phone.press("SELECT");
        awaitScene(49);
    }

    @Test
    public void anErrorShowsWhenTheServerIsDown() throws Exception {
        server.stop(0);
        // At the start: the error, then the game goes on without a name.
        boot("");
        awaitScene(27);
        assertEquals(Arrays.asList("The online service is not available."), rows());
        toOnlineMenu();
        select(0);
        awaitScene(33);
        Phone.press("SELECT");
        awaitScene(35);
    }
}
