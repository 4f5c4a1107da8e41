/*
 * Runs a launcher that shows a splash screen, then a menu of bundled games plus optional "more
 * games" and about entries, and loads the chosen game class on its own thread. The bundlet names,
 * class names and icons are parallel comma-separated lists, so one menu index selects the same
 * entry in each. On the first startApp the splash thread runs and later calls startApp again.
 * While a game runs, lifecycle calls are forwarded to it, and exitMidlet brings the menu back. The
 * static screen field records the last shell screen so a resume can restore it.
 */
package unity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BundleMIDlet extends MIDlet implements Runnable, CommandListener {

    // Constants
    private final static String OK_CMD = "Ok";
    private final static String EXIT_CMD = "Exit";
    private final static String BACK_CMD = "Back";
    private final static String BUNDLET_NAMES = "BUNDLET-NAMES";

    private final static String MORE_GAMES_MENU_ITEM = "Wi\u0119cej Gier";

    private final static String ABOUT_MENU_ITEM = "O Aplikacji";
    private final static String ABOUT_TITLE = "O Aplikacji";
    private final static String ABOUT_TEXT = "Nazwa: Gamepack\nWersja: 1.0.7\nWydawca: Sample Publisher\nWsparcie techniczne: support@publisher.example\n\n(c) 2008. Published by Sample Publisher. All Rights Reserved.\nSample Publisher is a trademark and trading name of Example Holdings Ltd. and its subsidiaries.";

    private final static String MORE_GAMES_MENU_ICON = "/unity/mgicon.png";
    private final static String ABOUT_MENU_ITEM_ICON = "/unity/about.png";
    private final static String MORE_GAMES_PROPERTY = "UNITYBUNDLECATALOGURL";
    private final static String MIDLET_NAMES = "Test1, Test2";
    private final static String MIDLET_CLASSES = "unity.Bundlet.TestMidlet1, unity.Bundlet.TestMidlet2";
    private final static String MIDLET_ICONS = "/icon1.png, /icon2.png";
    
    // These constants define the options
    // for exiting after a shell-out
    public static final int EXIT_DEVICE_SPECIFIC = 1;
    /**
     * Shell-out exit options; getExitOnShellOut picks one and hands it to Bundlet.setMidlet along
     * with the other launch settings.
     */
    public static final int EXIT_ALWAYS = 0;
    public static final int EXIT_NEVER = 2;

    private List midletSuiteMenu;
    String activeMidletClass;
    String activeMidletName;
    Hashtable activeMidletParams;
    Bundlet activeMidlet;
    boolean activeMidletDestroyOnExit;
    /**
     * Set to the suite menu or the about form whenever either is shown; startApp puts it back on
     * resume while no game is active.
     */
    public static Displayable _wv_gameCanvas = null;
    public SplashImpl strand;

    // Start of Bundlet specific settings
    public String getBundletNames() {
        // Entries pair by position with the class names and icons below, so all three lists must
        // keep the same order.
        return "Wanted Demo, Jenga Demo, FF53D Demo, MotoGP Demo";
    }

    public String getBundletClassNames() {
        return "com.ixtatec.wanted.M, com.ixtatec.jenga.Jenga, com.ixtatec.fastfurious53d.FastFurious53D, com.ixtatec.motogp.M";
    }

    public String getBundletIcons() {
        return "//JFFW/i.png, //j/icon.png, //icon.png,  //i.png";
    }

    /**
     * Format: one group per bundlet separated by '|', name=value pairs inside a group separated by
     * ':'. An empty string gives every bundlet null params.
     */
    public String getBundletParams() {
        return "";
    }

    public int getExitOnShellOut() {
        return EXIT_ALWAYS;
    }

    public boolean[] getDestroyOnExit() {
        // Indices past the end of this array default to true in getDestroyOnExit(int).
        return new boolean[]{true};
    }
    
    // Decides whether or not to
    // Populate the about box
    public boolean showAboutBox() {
        return true;

    }

    // End of Bundlet # specific settings
    public void startApp() throws MIDletStateChangeException {
        // Show the splash screen before we display
        // the menu
        if (strand == null) {
            // First start only: the splash thread shows the image, then sets its mode to -1 and
            // calls startApp again, which falls through to the code below.
            strand = new SplashImpl(this);
            new Thread(strand).start();
            return;
        }

        // Returns true, after a repaint, while the splash mode is still non-negative.
        if (strand.displayStrand()) {
            return;
        }
        
        // On resume, this restores the last screen shown by the shell, either the suite menu or
        // the about form; a running bundlet puts back its own screen.
        if (activeMidlet == null && _wv_gameCanvas != null) {
            Display.getDisplay(this).setCurrent(_wv_gameCanvas);
        }
        
        if (activeMidlet != null) {
            activeMidlet.startBundlet();
        } else if (_wv_gameCanvas == null) {
            displaySuiteMenu();
        }

    }

    public void pauseApp() {
        if (activeMidlet != null) {
            activeMidlet.pauseBundlet();            
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (activeMidlet != null) {
            activeMidlet.destroyBundlet(unconditional);
        }
    }

    // Returns an array of names of midlets to be packed
    private String[] getMidletNames() {
        // A BUNDLET-NAMES app property overrides the built-in list.
        String midletNames = getAppProperty(BUNDLET_NAMES);
        if (midletNames == null) {
            midletNames = getBundletNames();
        }

        String myPackMe = getMoreGamesItem(true);

        // With no catalog URL the appended item is "", so "A, B," splits to [A, B] because split
        // drops an empty final chunk; with a URL the "more games" title becomes one extra entry.
        Vector list = split(midletNames+","+myPackMe, ',');
        String[] result = new String[list.size()];

        Enumeration items = list.elements();
        int index = 0;
        while (items.hasMoreElements()) {
            result[index++] = (String)items.nextElement();
        }
        
        return result;
    }

    private Image[] getMidletIcons() {
        String midletIcons = getBundletIcons();
        // A null icon array gives a menu with no images.
        if (midletIcons.length() == 0) {
            return null;
        }

        String myPackMe = getMoreGamesItem(false);

        Vector icons = split(midletIcons+","+myPackMe, ',');
        Image[] result = new Image[icons.size()];

        Enumeration items = icons.elements();
        int index = 0;
        while (items.hasMoreElements()) {
            try {
                // An icon that fails to load leaves a null entry, so the array keeps its positions
                // aligned with the names.
                result[index] = Image.createImage((String)items.nextElement());
            }catch(IOException ex) {
                result[index] = null;
            }
            index ++;
        }

        return result;
    }

    private String getMidletClass(int index) {
        String midletClassNames = getBundletClassNames();

        String myPackMe = getMoreGamesItem(false);

        // When the catalog URL is set, the icon path is appended as the class name; run compares
        // against it to tell the "more games" entry from a real class.
        Vector midletClassNameList = split(midletClassNames+","+myPackMe, ',');

        return (String)midletClassNameList.elementAt(index);
    }

    /**
     * Example: params "a=1:b=2|c=3" with index 1 gives {c=3}; an index past the last group, or an
     * all-empty list, gives null; a pair without '=' is skipped.
     */
    private Hashtable getMidletParams(int index) {
        String midletParamNames = getBundletParams();
        Vector parameterList = split(midletParamNames,'|');
        if (parameterList.size() > index) {
            Vector parameters = split((String)parameterList.elementAt(index), ':');
            if (parameters.size() > 0) {
                Hashtable result = new Hashtable(parameters.size());
                Enumeration parmIt = parameters.elements();
                while (parmIt.hasMoreElements()) {
                    String parm = (String)parmIt.nextElement();
                    int indexEq = parm.indexOf('=');
                    if (indexEq > -1) {
                        String name = parm.substring(0, indexEq);
                        String value = parm.substring(indexEq+1);
                        result.put(name, value);
                    }
                }

                return result;
            }

        }
        return null;
    }

    private String getMidletName(int index) {
        String[] midletNames = getMidletNames();
        return midletNames[index];
    }

    /**
     * Falls back to true when the configured array has no entry for this index.
     */
    private boolean getDestroyOnExit(int index) {
        boolean result = true;
        boolean[] exitList = getDestroyOnExit();
        if (exitList.length > index) {
            result = exitList[index];
        }
        return result;
    }

    private String getMoreGamesItem(boolean title) {
        String catalogURL = getAppProperty(MORE_GAMES_PROPERTY);
        // A missing or empty catalog URL leaves the "more games" entry out of both the name and
        // the class lists.
        if (catalogURL == null || catalogURL.length() <= 0) {
            return "";
        }

        if (title) {
            return MORE_GAMES_MENU_ITEM;
        }else {
            return MORE_GAMES_MENU_ICON;
        }
    }

    /**
     * Chunks are trimmed. Empty inner chunks are kept ("a,,b" gives [a, "", b]), but an empty last
     * chunk is dropped, so "" gives an empty vector.
     */
    private Vector split(String text, char character) {
        int index;
        int start=0;

        Vector result = new Vector();

        index = text.indexOf(character);

        String chunk;
        while (index != -1) {
            chunk = text.substring(start,index).trim();
            result.addElement(chunk);
            start = index +1;
            index = text.indexOf(character, start);
        }

        chunk = text.substring(start).trim();
        if (chunk.length() > 0) {
            result.addElement(chunk);
        }

        return result;
    }

    private void displaySuiteMenu() {
        // Setup our menu
        if (midletSuiteMenu == null) {
            // Built only once and reused until runMidlet clears it, so the list's indices match
            // the bundlet lists only while those lists stay unchanged.
            midletSuiteMenu = new List(getAppProperty("MIDlet-Name"), List.IMPLICIT, getMidletNames(), getMidletIcons());
            // The about entry is appended after every bundlet, so its index lies past all bundlet
            // indices.
            if (showAboutBox()) {
                Image aboutIcon = null;
                try {
                    aboutIcon = Image.createImage(ABOUT_MENU_ITEM_ICON);
                }catch(Exception ignore) {}
                midletSuiteMenu.append(ABOUT_MENU_ITEM, aboutIcon);
            }
            midletSuiteMenu.addCommand(new Command(OK_CMD,Command.OK,1));
            midletSuiteMenu.addCommand(new Command(EXIT_CMD,Command.EXIT,2));
            midletSuiteMenu.setCommandListener(this);
        }

        _wv_gameCanvas = midletSuiteMenu;
        // Display the menu
        Display.getDisplay(this).setCurrent(midletSuiteMenu);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Exit ends the MIDlet directly without calling destroyApp.
        if (command.getCommandType() == Command.EXIT) {
            notifyDestroyed();
        }else {
            // Any command from a screen other than the menu, such as Back on the about form,
            // returns to the menu.
            if (displayable != midletSuiteMenu) {
                displaySuiteMenu();
            }else {
                int midletIndex = midletSuiteMenu.getSelectedIndex();
                
                // The about entry is found by its text, not by its position.
                if (midletSuiteMenu.getString(midletIndex).equals(ABOUT_MENU_ITEM)) {
                    
                    Form f = new Form(ABOUT_TITLE);
                    f.append(ABOUT_TEXT);
                    f.addCommand(new Command(BACK_CMD,Command.OK,1));
                    f.addCommand(new Command(EXIT_CMD,Command.EXIT,2));
                    f.setCommandListener(this);
                    
                    _wv_gameCanvas = f;
                    Display.getDisplay(this).setCurrent(f);
                    
                }else { 
                    // Turn off our menu's commands
                    midletSuiteMenu.setCommandListener(null);

                    // Store the midlet id and name, so it can be loaded on a different
                    // thread later
                    activeMidletClass = getMidletClass(midletIndex);
                    activeMidletName = getMidletName(midletIndex);
                    activeMidletParams = getMidletParams(midletIndex);
                    activeMidletDestroyOnExit = getDestroyOnExit(midletIndex);

                    // Load the selected midlet on a separate thread.
                    Thread progressIndicator = new Thread(this);
                    progressIndicator.start();
                }
            }
        }
    }

    public void run() {
        // Only the appended "more games" entry carries this path as its class name.
        if (activeMidletClass.equals(MORE_GAMES_MENU_ICON)){
            try {
                // doShellOut always returns true, so only an exception leads back to the menu.
                boolean success = doShellOut();
                if (!success) {
                    midletSuiteMenu.setCommandListener(this);
                    return;
                }
                
            } catch(Throwable ignore) {
                midletSuiteMenu.setCommandListener(this);
                return;
            }

            // This is reached only after a successful shell-out.
            notifyDestroyed();
            
        }else {
            // Load the midlet
            runMidlet(activeMidletClass);
        }
    }

    private void runMidlet(String midletClass) {
        // Instantiate the midlet and start it
        try {
            // Free up the menu for gc
            midletSuiteMenu = null;
            System.gc();

            Class clazz = Class.forName(midletClass);
            // The launch settings are passed through Bundlet.setMidlet before the class is
            // instantiated.
            Bundlet.setMidlet(this, activeMidletName, activeMidletParams, getExitOnShellOut(), activeMidletDestroyOnExit);
            activeMidlet = (Bundlet)clazz.newInstance();
            activeMidlet.startBundlet();
        }catch(Exception e) {
            activeMidlet = null;
            activeMidletClass = null;
            displaySuiteMenu();
        }
    }


    /**
     * Same body as pauseApp: forwards the pause to the active bundlet.
     */
    public void pausApp() {
        if (activeMidlet != null) {
            activeMidlet.pauseBundlet();
        }
    }

    // Called by one of the midlets loaded to indicate
    // it has been exited.
    public void exitMidlet() {
        // Destroy our current midlet
        activeMidlet = null;
        activeMidletClass = null;
        System.gc();

        // Display the suite menu again
        displaySuiteMenu();
    }
    
    private boolean doShellOut() throws Exception {
        String url = getAppProperty(MORE_GAMES_PROPERTY);
        // trim runs on the raw property; a missing property throws here, and run catches it.
        url = url.trim();
        this.platformRequest(url);

        return true;
    }

    private boolean doShellOutExitOnDevice() throws Exception {
        String url = getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        // platformRequest returns true if the application must exit to handle the request.
        boolean result = this.platformRequest(url);
        return result;
    }

    private boolean doShellOutExitNever() throws Exception {
        String url = getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        this.platformRequest(url);
        // Returns false whatever the platform reports.
        return false;
    }

    private boolean doSprintShellOut() throws Exception {
        String url = getAppProperty(MORE_GAMES_PROPERTY);
        url = url.trim();
        // Stores the URL through a vendor System class's setExitURI instead of calling
        // platformRequest.
        com.sprintpcs.util.System.setExitURI(url);

        return true;
    }

    static class SplashImpl extends Canvas implements Runnable {
        private static final String SPLASH_IMAGE = "/unity/splash.png";
        private static final String BUY_URL = "UNITYPURCHASEURL";

        /**
         * Modes: 0 before the image loads, 1 while the image shows, 2 for the purchase shell-out,
         * -1 once the splash is done and startApp should go on to the menu.
         */
        transient int mode = 0;
        // Duration for which the splash screen will be displayed (in milliseconds)
        private int getSplashDuration() {
            return 3000;
        }
        private final BundleMIDlet midlet;
        private Image currentScreenImage;
        
        public SplashImpl(BundleMIDlet midlet) {
            this.midlet = midlet;
            mode = 0;
            setFullScreenMode(true);
        }

        public SplashImpl(BundleMIDlet midlet, int mode) {
            this.midlet = midlet;
            this.mode = mode;
            setFullScreenMode(true);
        }

        public boolean displayStrand() {
            // Only a negative mode lets startApp go past the splash.
            if (this.mode >= 0) {
                repaint();
                serviceRepaints();
                return true;
            }
            return false;
        }

        public void run() {
            if (this.mode == 0) {
                // The canvas is shown before the image loads; if loading throws, the mode stays 0
                // and neither branch below runs.
                Display.getDisplay(this.midlet).setCurrent(this);
                System.gc();
                try {
                    currentScreenImage = Image.createImage(SPLASH_IMAGE);
                    mode = 1;
                    displayStrand();
                }catch(Exception e) {}
            }
            if (this.mode == 1){
                try {
                    Thread.sleep(getSplashDuration());
                } catch (Throwable t) {  
                }
                // Checked again after the sleep because keyPressed may have switched this instance
                // to mode 2 and started a second splash thread, which then handles the next step.
                if (mode == 1) {
                    // Set before calling startApp so displayStrand returns false and the menu
                    // appears.
                    mode = -1;
                    try {
                        midlet.startApp();
                    }catch(Throwable ignore) {}
                    currentScreenImage = null;
                    System.gc();
                }
            } else if (mode == 2) {
                // Set first so that a later startApp passes the splash check.
                mode = -1;
                try {
                    boolean shelled = doShellOut();
                    // doShellOut returns true unless it throws, so the MIDlet is destroyed after a
                    // successful request; on an exception it falls back to startApp.
                    if (shelled) {
                        stopApp();
                        return;
                    }
                } catch (Throwable ignore) {}
                try {
                    midlet.startApp();
                } catch (Throwable ignore) {}
                currentScreenImage = null;
                System.gc();
            }           
        }
        
        protected void showNotify() {
            repaint();
        }
        
        private void stopApp() throws MIDletStateChangeException {
            // Lets an active bundlet clean up before the MIDlet ends.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();            
        }

        private boolean doShellOut() throws Exception {
            // Reads the purchase URL property, not the catalog URL used by the outer class.
            String url = (midlet.getAppProperty(BUY_URL)).trim();
            midlet.platformRequest(url);
            return true;
        }
        
        protected void paint(Graphics g) {
            if (this.currentScreenImage != null) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Centres the image: on a 240x320 screen a 200x100 image goes at (20, 110); an
                // image larger than the screen in either direction is pinned to 0 on that axis.
                int wDiff = getWidth() - currentScreenImage.getWidth();
                int hDiff = getHeight() - currentScreenImage.getHeight();
                int x,y;
                x = wDiff/2;
                y = hDiff/2;

                x = (x > 0?x:0);
                y= (y>0?y:0);
                g.drawImage(currentScreenImage, x, y, Graphics.LEFT|Graphics.TOP);
            }            
        }

        public void keyPressed(int keyCode) {
            // isShellOut returns false, so no key press reaches onLSK.
            if (isShellOut() && this.mode == 1) {
                if (keyCode == getLSK()) {
                    onLSK();
                }
            }
        }

        private void onLSK() {
            // This instance's mode changes so its sleeping thread skips its own startApp call; the
            // new mode-2 instance becomes midlet.strand and does the shell-out.
            mode = 2;
            midlet.strand = new SplashImpl(midlet,2);
            new Thread(midlet.strand).start();
        }
        
        private boolean doShellOutExitOnDevice() throws Exception {
            String url = (midlet.getAppProperty(BUY_URL)).trim();
            // platformRequest returns true if the application must exit to handle the request.
            boolean result = this.midlet.platformRequest(url);
            return result;
        }

        private boolean doShellOutExitNever() throws Exception {
            String url = (midlet.getAppProperty(BUY_URL)).trim();
            this.midlet.platformRequest(url);
            // Returns false whatever the platform reports.
            return false;
        }

        private boolean doSprintShellOut() throws Exception {
            String url = (midlet.getAppProperty(BUY_URL)).trim();
            com.sprintpcs.util.System.setExitURI(url);

            return true;
        }

        private int getLSK() {
            // Key code that keyPressed compares against.
            return -6;
        }

        private boolean isShellOut() {
            return false;
        }
    }

}
