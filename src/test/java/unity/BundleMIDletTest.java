/*
 * Drives the bundle shell through the Phone helper and checks what the user sees: a canvas at
 * start, then the six-entry menu, the about form, and the menu again after a game ends. Further
 * tests cover pause and resume keeping the current screen, a game ending itself from two threads
 * at once, starting with the UNITYBUNDLECATALOGURL argument, the exit and more-games commands, and
 * a game whose classes are absent. Each test calls Phone.start before reaching any screen.
 */
package unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BundleMIDletTest {

    /**
     * Reads the list's labels in index order so a whole menu can be compared with one equals; an
     * empty list gives an empty result.
     */
    private static java.util.List<String> entries(List menu) {
        String[] names = new String[menu.size()];
        for (int i = 0; i < names.length; i++) names[i] = menu.getString(i);
        return Arrays.asList(names);
    }

    @Test
    public void splashThenMenuWithCatalogThenAboutAndBack() throws Exception {
        Phone.start();
        Phone.pause(1000);
        // One second after start the current screen must still be a Canvas; the menu is checked
        // only after this.
        assertTrue(Phone.current() instanceof Canvas);
        assertEquals(Arrays.asList("Wanted Demo", "Jenga Demo", "FF53D Demo", "MotoGP Demo", "Wi\u0119cej Gier", "O Aplikacji"),
                entries(Phone.menu()));

        Phone.choose("O Aplikacji");
        assertTrue(Phone.text(Phone.await("O Aplikacji")).startsWith("Nazwa: Gamepack"));
        Phone.press("SOFT2");
        // SOFT2 on the about form must lead back to the full six-entry menu.
        assertEquals(6, Phone.menu().size());
    }

    @Test
    public void pauseAndResumeKeepTheAboutForm() throws Exception {
        Phone.start();
        Phone.choose("O Aplikacji");
        Displayable about = Phone.await("O Aplikacji");
        // Pausing and restarting through the emulator's MIDlet access must leave the same form
        // current, rather than showing a new screen.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.pause(1000);
        assertEquals(about, Phone.current());
    }

    @Test
    public void aGameLeftTwiceAtOnceBringsTheMenuBackOnce() throws Exception {
        Phone.start();
        Phone.choose("Wanted Demo");
        Phone.await("Demo");
        // As when a gate's exit stops its game, whose loop then leaves too: both at the same time.
        Object shell = org.microemu.MIDletBridge.getCurrentMIDlet();
        // The shell keeps the running game in a private field, read by reflection so the test can
        // call notifyDestroyed on the game itself.
        java.lang.reflect.Field active = shell.getClass().getDeclaredField("activeMidlet");
        active.setAccessible(true);
        Object game = active.get(shell);
        java.lang.reflect.Method leave = game.getClass().getMethod("notifyDestroyed");
        // This call and the one below run together; join waits for it before the menu is checked,
        // which must still hold exactly the six entries.
        Thread other = new Thread(() -> {
            try {
                leave.invoke(game);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        leave.invoke(game);
        other.join();
        assertEquals(Arrays.asList("Wanted Demo", "Jenga Demo", "FF53D Demo", "MotoGP Demo", "Wi\u0119cej Gier", "O Aplikacji"),
                entries(Phone.menu()));
    }

    @Test
    public void menuWithoutCatalogHasNoMoreGames() throws Exception {
        Phone.start("UNITYBUNDLECATALOGURL");
        // Started with this argument, the menu lacks the more-games entry: five entries instead of
        // six.
        assertEquals(Arrays.asList("Wanted Demo", "Jenga Demo", "FF53D Demo", "MotoGP Demo", "O Aplikacji"), entries(Phone.menu()));
    }

    @Test
    public void exitLeavesTheShell() throws Exception {
        Phone.start();
        Displayable menu = Phone.menu();
        // SOFT1 on the menu leaves the shell: neither the menu nor a screen titled Gamepack may be
        // current afterwards.
        Phone.press("SOFT1");
        Phone.pause(1000);
        assertNotEquals(menu, Phone.current());
        assertNotEquals("Gamepack", Phone.current().getTitle());
    }

    @Test
    public void moreGamesRequestsTheCatalogAndExits() throws Exception {
        Phone.start();
        Phone.choose("Wi\u0119cej Gier");
        Phone.pause(1000);
        // Exactly one request, to the catalog address, must be recorded after the choice.
        assertEquals(Arrays.asList("http://catalog.example/gamepack"), Phone.requests);
        assertNotEquals("Gamepack", Phone.current().getTitle());
    }

    @Test
    public void aGameThatIsNotBuiltBringsTheMenuBack() throws Exception {
        // The classes without the bike game's entry class, as if it were not built.
        java.nio.file.Path from = java.nio.file.Paths.get("target/classes");
        java.nio.file.Path to = java.nio.file.Files.createTempDirectory("classes");
        // Files.walk lists each directory before its contents, so every target directory exists
        // before files are copied into it.
        for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) java.nio.file.Files.walk(from)::iterator) {
            if (!p.startsWith(from.resolve("com/ixtatec/motogp")) && !p.equals(from)) {
                java.nio.file.Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        // Points Phone at the copied class directory, which lacks the motogp package.
        Phone.classes = to.toString();
        Phone.start();
        List before = Phone.menu();
        Phone.choose("MotoGP Demo");
        Phone.pause(1000);
        // The earlier menu is no longer current, yet a six-entry menu comes back instead of a
        // running game.
        assertNotEquals(before, Phone.current());
        assertEquals(6, Phone.menu().size());
    }
}
