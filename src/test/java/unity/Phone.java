package unity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the shell in headless MicroEmulator, presses its buttons and reads its screen. */
public final class Phone {

    /** The URLs that the program asked the platform to open, in order. */
    public static final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();

    static {
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests")) requests.add(text.substring(text.indexOf("URL: ") + 5));
        });
    }

    /** The app classpath that the next start hands to the emulator. */
    public static String classes = "target/classes";

    /** Starts the shell with the project's descriptor and the descriptor lines {@code added} ("Name: value"). */
    public static void startAdding(String... added) throws IOException {
        start(added, new String[0]);
    }

    /** Starts the shell with the project's descriptor, less the properties named in {@code without}. */
    public static void start(String... without) throws IOException {
        start(new String[0], without);
    }

    /** Starts the shell with the project's descriptor, less the properties named in {@code without}, plus the lines {@code added}. */
    public static void start(String[] added, String[] without) throws IOException {
        File jad = File.createTempFile("gamepack", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder();
        lines:
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("gamepack.jad").toPath()), "UTF-8").split("\n")) {
            for (String key : without) {
                if (line.startsWith(key + ":")) continue lines;
            }
            text.append(line).append('\n');
        }
        for (String line : added) text.append(line).append('\n');
        try (FileWriter out = new FileWriter(jad)) {
            out.write(text.toString());
        }
        Headless.main(new String[] {"--appclasspath", classes, "--propertiesjad", jad.getPath(), "unity.BundleMIDlet", "--resizableDevice", "240", "320"});
    }

    public static Displayable current() {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    public static void press(String name) {
        hold(name, true);
        hold(name, false);
        pause(150);
    }

    /** Presses button {@code name} down (true) or lets it go (false). */
    public static void hold(String name, boolean down) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
                if (down) {
                    input.buttonPressed(button, '\0');
                } else {
                    input.buttonReleased(button, '\0');
                }
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits up to 20 s for a screen titled {@code title} and returns it. */
    public static Displayable await(String title) {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                // Some screens get their listener after they are shown: a key pressed in between is lost.
                for (int j = 0; j < 20 && listener(d) == null; j++) pause(50);
                return d;
            }
            pause(100);
        }
        Displayable d = current();
        throw new AssertionError("waited for " + title + ", screen is " + (d == null ? null : d.getClass().getName() + " " + d.getTitle()));
    }

    private static Object listener(Displayable d) {
        try {
            java.lang.reflect.Field field = Displayable.class.getDeclaredField("listener");
            field.setAccessible(true);
            return field.get(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shell's menu, after the splash. */
    public static List menu() {
        return (List) await("Gamepack");
    }

    /** Selects the menu entry {@code entry} with the arrow keys and presses Ok. */
    public static void choose(String entry) {
        List menu = menu();
        int at = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) at = i;
        }
        if (at < 0) throw new AssertionError(entry + " is not on the menu");
        while (menu.getSelectedIndex() < at) press("DOWN");
        while (menu.getSelectedIndex() > at) press("UP");
        press("SOFT2");
    }

    /** The text of a form's string items. */
    public static String text(Displayable form) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ((Form) form).size(); i++) {
            all.append(((StringItem) ((Form) form).get(i)).getText());
        }
        return all.toString();
    }

    /** The current screen painted over black: its pixels as 0xRRGGBB, row by row, then its width. */
    public static int[] paint() throws Exception {
        Displayable d = current();
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        image.getGraphics().fillRect(0, 0, d.getWidth(), d.getHeight());
        d.getClass().getMethod("paint", Graphics.class).invoke(d, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight() + 1];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length - 1; i++) rgb[i] &= 0xFFFFFF;
        rgb[rgb.length - 1] = image.getWidth();
        return rgb;
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
