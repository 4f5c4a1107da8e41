package unity;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

/**
 * A game packed into the shell. BundleMIDlet creates it by class name and drives it through
 * startBundlet, pauseBundlet and destroyBundlet, as the device drives a MIDlet. It shares the
 * shell's display and descriptor, and notifyDestroyed takes the user back to the shell's menu.
 */
public abstract class Bundlet {

    private static BundleMIDlet midlet;
    private static String name;
    private static Hashtable params;
    private static int exitOnShellOut;
    private static boolean destroyOnExit;

    // Set before the bundlet is created, because its constructor may already use the display.
    static void setMidlet(BundleMIDlet shell, String bundletName, Hashtable bundletParams, int exitOption, boolean destroy) {
        midlet = shell;
        name = bundletName;
        params = bundletParams;
        exitOnShellOut = exitOption;
        destroyOnExit = destroy;
    }

    public static Display getDisplay(Bundlet bundlet) {
        return Display.getDisplay(midlet);
    }

    void startBundlet() {
        startApp();
    }

    void pauseBundlet() {
        pauseApp();
    }

    void destroyBundlet(boolean unconditional) {
        destroyApp(unconditional);
    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    public final String getAppProperty(String key) {
        if (params != null && params.get(key) != null) {
            return (String) params.get(key);
        }
        return midlet.getAppProperty(key);
    }

    // Set once the bundlet was left; the shell's exit runs once, although a game and its gate may both leave.
    private boolean left;

    public final void notifyDestroyed() {
        synchronized (this) {
            if (left) {
                return;
            }
            left = true;
            notifyAll();
        }
        midlet.exitMidlet();
    }

    /**
     * The gate's time limit: waits ms and returns true, or returns false as soon as the bundlet is
     * left, so that a game no longer running never expires. An interrupt throws, as sleep does.
     */
    public final synchronized boolean waitWhilePlaying(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long now = System.currentTimeMillis(); !left && now < end; now = System.currentTimeMillis()) {
            wait(end - now);
        }
        return !left;
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }
}
