/*
 * Runs the game as a demo limited in number of plays and in time. The MIDlet shows the game view
 * at once, while DemoTimer threads drive a small state machine. State 0 reads the stored play
 * count and shows the demo notice. Confirming with OK starts a state-3 timer, which installs a
 * state-4 timer and starts the game; the state-4 timer waits out the demo time, pauses the game
 * and offers the buy prompt. Choosing Kup runs a state-2 timer that opens the purchase URL, any
 * other choice ends the MIDlet, and the play count persists in a record store between launches.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

public abstract class DemoMidlet extends Bundlet {
    /**
     * Game run lifecycle: 0 before any start, 1 while startApp is starting the game, 2 once
     * gameScreen.start() has returned; destroyApp and pauseApp act only at 2 or above.
     */
    public int state;
    /**
     * Current demo step; commandAction replaces it with a fresh DemoTimer for each step, so
     * startApp always consults the latest one.
     */
    public DemoTimer timer;
    public static GameView gameScreen;
    public static Displayable currentScreen = null;
    public static DemoMidlet instance;

    /**
     * Only a started game is torn down: running is cleared, then the view is resumed and destroyed
     * in that order; before state 2 the call does nothing.
     */
    public void destroyApp(boolean unconditional) {
        if (this.state >= 2) {
            gameScreen.running = false;
            gameScreen.resume();
            gameScreen.onDestroy();
        }
    }

    /**
     * Registers this as the shared instance, clears DemoMidlet2.instance and shows the view
     * straight away, also recording it as currentScreen so startApp can restore it later.
     */
    public DemoMidlet(GameView view) {
        instance = this;
        DemoMidlet2.instance = null;
        gameScreen = view;
        Display display = Bundlet.getDisplay(this);

        currentScreen = view;
        display.setCurrent(view);
    }

    public void pauseApp() {
        if (this.state >= 2) {
            gameScreen.pause();
        }
    }

    /**
     * Called on first launch and on each resume. The first call creates and starts a state-0
     * timer; while the timer is below state 4 the matching form is shown again; only a state-4
     * timer lets the game start, and state 1 stops a second call during startup from starting it
     * twice.
     */
    public void startApp() {
        if (this.timer == null) {
            (this.timer = new DemoTimer(0)).start();
        } else if (this.timer.state < 4) {
            this.timer.showNotice();
        } else if (this.state <= 0 || this.state >= 2) {
            this.state = 1;
            // A canvas that is still shown is not shown again: MicroEmulator would hide it after.
            if (currentScreen != null && Bundlet.getDisplay(this).getCurrent() != currentScreen) {
                Display display = Bundlet.getDisplay(this);
                display.setCurrent(currentScreen);
            }

            // The state becomes 2 only after gameScreen.start() has returned, so pauseApp and
            // destroyApp ignore a game that is still starting.
            gameScreen.start();
            this.state = 2;
        }
    }

    /**
     * Each instance is one step of the demo flow, fixed by the state passed in: run() and
     * showNotice() both switch on it, and commandAction creates the timer for the next step.
     */
    class DemoTimer extends Thread implements CommandListener {
        /**
         * Loaded only by the state-0 timer; that timer is the listener of the first notice, so the
         * OK handler increments the value that was read from storage.
         */
        private int playCount;
        /**
         * Set once the state-4 timer begins the timed play; copied to the buy timer so exitApp
         * also destroys the running game.
         */
        private boolean buyRequested;
        /**
         * Display content captured when the demo time runs out, just before the buy prompt
         * replaces it.
         */
        public Displayable screen;
        public int state;
        private final DemoMidlet owner = DemoMidlet.this;

        private int maxPlays() {
            return 3;
        }

        private int demoDurationMs() {
            return 180000;
        }

        private char placeholderChar() {
            return '#';
        }

        public DemoTimer(int state) {
            this.state = state;
        }

        /**
         * Maps state to a form: 0 shows the demo notice with OK and Exit, 1 a message with Exit
         * only, 2 the expired notice with Kup and Exit, and 3 a please-wait form without commands;
         * any other state shows nothing.
         */
        public void showNotice() {
            switch(this.state) {
                case 0:
                    String noticeText = "To demo pozwala zagra\u0107 w gr\u0119 3 razy przez 3 minuty. Aby kupi\u0107 pe\u0142n\u0105 gr\u0119, skorzystaj ze wskaz\u00f3wek na ko\u0144cu dema.";
                    // Remaining plays are clamped at zero; for example, playCount 1 gives 2 and
                    // playCount 5 gives 0. Only a one-digit count is substituted, and it replaces
                    // every '#' in the text.
                    int remaining = this.maxPlays() - this.playCount;
                    if (remaining < 0) {
                        remaining = 0;
                    }

                    char[] digits = String.valueOf(remaining).toCharArray();
                    if (digits.length == 1) {
                        noticeText = noticeText.replace(this.placeholderChar(), digits[0]);
                    }

                    this.showForm("Demo", noticeText, "OK", "Wyj\u015bcie");
                    break;
                case 1:
                    this.showForm("Wygas\u0142o", "To buy the full version of this game visit your operator.", "Wyj\u015bcie", null);
                    break;
                case 2:
                    this.showForm("Wygas\u0142o", "Darmowe demo wygas\u0142o. Aby kupi\u0107 pe\u0142n\u0105 wersj\u0119 gry wybierz przycisk \"Kup\".", "Kup", "Wyj\u015bcie");
                    break;
                case 3:
                    this.showForm("Demo", "Prosz\u0119 czeka\u0107...", null, null);
            }

        }

        public void run() {
            switch(this.state) {
                case 0:
                    this.screen = null;
                    // With no stored record playCount stays 0; three or more past plays skip
                    // straight to state 2, the expired notice with Kup.
                    this.loadPlayCount();
                    if (this.playCount >= this.maxPlays()) {
                        this.state = 2;
                    }

                    this.showNotice();
                    break;
                case 2:
                    try {
                        // A missing URL property or a refused request throws, which turns this
                        // step into state 1, whose form offers only Exit.
                        if (!this.openPurchaseUrl()) {
                            return;
                        }
                    } catch (Throwable ignored) {
                        this.state = 1;
                        this.showNotice();
                        return;
                    }

                    // exitApp swallows its own errors, so control then runs on into the timer code
                    // below.
                    this.exitApp();
                    // falls through to the timer case
                case 4:
                    this.buyRequested = true;

                    try {
                        // After 3 minutes the game is paused and the buy prompt replaces the
                        // screen. An interrupt also ends up at the prompt; a game left ends the wait.
                        if (!this.owner.waitWhilePlaying(demoDurationMs())) break;
                        this.state = 2;
                        Display display = Bundlet.getDisplay(this.owner);
                        this.screen = display.getCurrent();
                        this.owner.pauseApp();
                    } catch (Throwable ignored) { }

                    this.state = 2;
                    this.showNotice();
                    break;
                case 3:
                    // The state-4 timer is installed as owner.timer before startApp is called,
                    // which is why startApp now passes its checks and starts the game while the
                    // new timer runs the timed wait.
                    DemoTimer next = this.owner.timer = this.owner.new DemoTimer(4);
                    next.start();

                    try {
                        DemoMidlet that = this.owner;
                        that.startApp();
                    } catch (Throwable ignored) { }
                    break;
            }

        }

        /**
         * Reads record 1 without creating the store; any failure, including a missing store,
         * leaves playCount as it was. The stream and the store are closed in finally.
         */
        private void loadPlayCount() {
            RecordStore recordStore = null;
            DataInputStream in = null;
            try {
                recordStore = RecordStore.openRecordStore("UN_Wanted", false);
                byte[] raw = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                in = new DataInputStream(bais);
                this.playCount = in.readInt();
            } catch (Exception ignored) {
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException ignored) {}
                }
                if (recordStore != null) {
                    try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
                }
            }
        }

        /**
         * Serialises playCount as a 4-byte int and creates the store if needed. The first save
         * adds the record, which RMS numbers 1, and later saves overwrite record 1, matching what
         * loadPlayCount reads.
         */
        private void savePlayCount() {
            RecordStore store = null;
            DataOutputStream out = null;
            ByteArrayOutputStream bytes = null;

            try {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                out.writeInt(this.playCount);
                byte[] data = bytes.toByteArray();
                store = RecordStore.openRecordStore("UN_Wanted", true);
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } catch (Exception ignored) {
            } finally {
                if (bytes != null) {
                    try {
                        bytes.close();
                        out.close();
                    } catch (IOException ignored) {
                    }
                }

                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException ignored) {
                    }
                }

            }

        }

        /**
         * A null label leaves its command out; the first becomes an OK-type command and the second
         * a CANCEL-type one. This timer is the listener, so its own commandAction receives the
         * choice.
         */
        public void showForm(String title, String body, String firstLabel, String secondLabel) {
            Form form = new Form(title);
            form.append(body);
            if (firstLabel != null) {
                form.addCommand(new Command(firstLabel, 4, 1));
            }

            if (secondLabel != null) {
                form.addCommand(new Command(secondLabel, 3, 2));
            }

            Display display = Bundlet.getDisplay(this.owner);
            display.setCurrent(form);
            form.setCommandListener(this);
        }

        /**
         * Dispatches on label text. OK shows the wait form, starts a state-3 timer and records one
         * more play; Kup starts a state-2 timer carrying buyRequested; any other label ends the
         * MIDlet.
         */
        public void commandAction(Command command, Displayable displayable) {
            if (command.getLabel().equals("OK")) {
                this.owner.timer = this.owner.new DemoTimer(3);
                this.owner.timer.showNotice();
                this.owner.timer.start();
                // The play is counted and saved as soon as the player confirms, before the game
                // runs; for example, a stored 2 becomes 3, so the next launch goes to the expired
                // notice.
                ++this.playCount;
                this.savePlayCount();
            } else {
                if (command.getLabel().equals("Kup")) {
                    this.owner.timer = this.owner.new DemoTimer(2);
                    this.owner.timer.buyRequested = this.buyRequested;
                    this.owner.timer.start();
                    return;
                }

                this.exitApp();
            }

        }

        /**
         * Destroys the game first only if timed play began, then tells the platform the MIDlet is
         * done; any error is ignored.
         */
        private void exitApp() {
            try {
                if (this.buyRequested) {
                    DemoMidlet that = this.owner;
                    that.destroyApp(true);
                }

                this.owner.notifyDestroyed();
            } catch (Throwable ignored) {
            }

        }

        /**
         * Reads the URL from the application property and passes it to platformRequest, reporting
         * true once the request has been issued.
         */
        private boolean openPurchaseUrl() throws Exception {
            String url = this.owner.getAppProperty("UN_Wanted_URL").trim();
            this.owner.platformRequest(url);
            return true;
        }
    }
}
