/*
 * Wraps a game canvas in a demo limited by play count and by time. A helper thread reads the
 * stored play count from a record store and shows a dialog that offers another play or a purchase.
 * On confirmation it starts the canvas, while a second helper thread waits out the three-minute
 * limit. Each helper is a new DemoTimer whose mode picks both the dialog it shows and what its run
 * does. The owner's demoThread field holds the latest helper, and startApp reads it to choose
 * between showing a dialog and starting the game. The state field gates starting, pausing and
 * destroying the canvas.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

public abstract class DemoMidlet2 extends Bundlet
{
    /**
     * Set to 1 while startApp is starting the canvas and to 2 once it has started; pauseApp and
     * destroyApp do nothing below 2.
     */
    public int state;
    public DemoTimer demoThread;
    /**
     * The canvas made current in the constructor; startApp puts it back on screen when a dialog
     * form has replaced it.
     */
    public static Displayable currentDisplayable;
    private static GameView gameCanvas;
    public static DemoMidlet2 instance;

    /**
     * Each instance is one step of the demo flow: it is created with a mode, optionally shown with
     * showScreen, then started as a thread whose run acts on that mode. It also listens to every
     * dialog it builds, so button presses come back to the instance that showed them.
     */
    class DemoTimer extends Thread implements CommandListener
    {
        public int mode;
        /**
         * Plays used so far, as read by loadPlayCount; only the instance that loaded it increments
         * and saves it.
         */
        private int playCount;
        public Displayable savedDisplayable;
        /**
         * Set when the timed case of run begins; exitApp calls the owner's destroyApp only when it
         * is true, and the purchase path copies it to the next timer.
         */
        private boolean destroyPending;
        private static final String pin = "#";
        private static final String RS_NAME = "UN_Jenga";
        private static final String URL_PROPERTY = "UN_Jenga_URL";
        private static final int MAX_PLAYS = 3;
        private static final int DEMO_DURATION_MS = 180000;
        // modes: which screen is shown and what the thread does when started
        private static final int MODE_LIMITED_GAMES = 0;
        private static final int MODE_EXPIRED_MESSAGE = 1;
        private static final int MODE_EXPIRED_PURCHASE = 2;
        private static final int MODE_REPLAY = 3;
        private static final int MODE_PLAYING = 4;
        private final DemoMidlet2 owner;

        public DemoTimer(final int mode) {
            this.owner = DemoMidlet2.this;
            this.mode = mode;
        }
        
        /**
         * Builds the dialog for the current mode; the playing mode has no case, so nothing is
         * shown for it.
         */
        public void showScreen() {
            switch (this.mode) {
                case MODE_LIMITED_GAMES: {
                    String description = "To demo pozwala zagrać w grę 3 razy przez 3 minuty. Aby kupić pełną grę, skorzystaj ze wskazówek na końcu dema.";
                    // Example: with playCount 1 this gives 2; a stored count above 3 would go
                    // negative, so it is held at 0.
                    int remaining = MAX_PLAYS - playCount;
                    if (remaining < 0) {
                    remaining = 0;
                    }
                    char[] digits = String.valueOf(remaining).toCharArray();
                    // The count goes into the text by replacing each '#' character with its digit,
                    // which only happens when the count has a single digit.
                    if (digits.length == 1) {
                    description = description.replace(pin.charAt(0), digits[0]);
                    }
                    showDialog("Demo", description, "OK", "Wyjście");
                    break;
                }
                case MODE_EXPIRED_MESSAGE: {
                    showDialog("Wygasło", "To buy the full version of this game visit your operator.", "Wyjście", null);
                    break;
                }
                case MODE_EXPIRED_PURCHASE: {
                    showDialog("Wygasło", "Darmowe demo wygasło. Aby kupić pełną wersję gry wybierz przycisk \"Kup\".", "Kup", "Wyjście");
                    break;
                }
                case MODE_REPLAY: {
                    // This screen has no buttons, so it stays until startApp replaces it with the
                    // canvas.
                    showDialog("Demo", "Proszę czekać...", null, null);
                    break;
                }
            }
        }
        
        /**
         * The switch uses the mode fixed at construction; cases may change mode on the way, so
         * later screens reflect the new value.
         */
        public void run() {
            switch (this.mode) {
                case MODE_LIMITED_GAMES: {
                    this.savedDisplayable = null;
                    // A missing store or record leaves playCount at 0, so a first launch offers
                    // all three plays.
                    this.loadPlayCount();
                    // Example: after three confirmed plays the stored count is 3, so the purchase
                    // offer is shown instead of the play dialog.
                    if (this.playCount >= MAX_PLAYS) {
                    this.mode = MODE_EXPIRED_PURCHASE;
                    }
                    this.showScreen();
                    break;
                }
                case MODE_EXPIRED_PURCHASE: {
                    try {
                    if (!this.openPurchaseUrl()) {
                        return;
                    }
                    } catch (Throwable ignored) {
                    this.mode = MODE_EXPIRED_MESSAGE;
                    this.showScreen();
                    return;
                    }
                    // After exiting it falls into the timed case below, whose wait ends at once
                    // because the game was left.
                    this.exitApp();
                    // no break: continues into the timed case
                }
                case MODE_PLAYING: {
                    // Marks the game as started so that exitApp will destroy it; the purchase case
                    // also reaches this by falling through.
                    this.destroyPending = true;
                    try {
                    // The wait is the three-minute limit, 180000 ms; an interrupt skips straight to
                    // the purchase screen without pausing, and a game left ends it without either.
                    if (!this.owner.waitWhilePlaying(DEMO_DURATION_MS)) break;
                    this.mode = MODE_EXPIRED_PURCHASE;
                    this.savedDisplayable = Bundlet.getDisplay(this.owner).getCurrent();
                    this.owner.pauseApp();
                    } catch (Throwable ignored) {}
                    // Reached after a normal expiry and after any exception from the wait or the
                    // pause, so the purchase dialog appears either way.
                    this.mode = MODE_EXPIRED_PURCHASE;
                    this.showScreen();
                    break;
                }
                case MODE_REPLAY: {
                    // The playing timer must become demoThread before startApp runs, because
                    // startApp re-shows a dialog instead of starting the game while demoThread's
                    // mode is below 4.
                    this.owner.demoThread = this.owner.new DemoTimer(4);
                    this.owner.demoThread.start();
                    try {
                    this.owner.startApp();
                    } catch (Throwable ignored) {}
                    break;
                }
            }
        }
        
        /**
         * Reads the first int of record 1 without creating the store; any failure leaves playCount
         * unchanged and closes only what was opened.
         */
        private void loadPlayCount() {
            RecordStore recordStore = null;
            DataInputStream dataInputStream = null;
            try {
                recordStore = RecordStore.openRecordStore(RS_NAME, false);
                final byte[] record = recordStore.getRecord(1);
                dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                this.playCount = dataInputStream.readInt();
            } catch (Exception ignored) {} finally {
                if (dataInputStream != null) {
                    try { dataInputStream.close(); } catch (IOException ignored) {}
                }
                if (recordStore != null) {
                    try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
                }
            }
        }
        
        /**
         * Writes playCount as a four-byte int and creates the store if needed. In an empty store,
         * addRecord assigns ID 1 to the first record, so this method and loadPlayCount both use
         * record 1.
         */
        private void savePlayCount() {
            RecordStore recordStore = null;
            DataOutputStream dataOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeInt(this.playCount);
                recordStore = RecordStore.openRecordStore(RS_NAME, true);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, byteArray, 0, byteArray.length);
                } else {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                }
            } catch (Exception ignored) {} finally {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                        dataOutputStream.close();
                    } catch (IOException ignored) {}
                }
                if (recordStore != null) {
                    try { recordStore.closeRecordStore(); } catch (RecordStoreException ignored) {}
                }
            }
        }
        
        /**
         * Adds only the buttons whose labels are not null, makes the form current, then registers
         * this timer as its listener. Types 4 and 3 are OK and CANCEL in the MIDP Command
         * constants, but commandAction dispatches on labels, not types.
         */
        public void showDialog(final String title, final String text, final String okLabel, final String cancelLabel) {
            final Form form = new Form(title);
            form.append(text);
            if (okLabel != null) {
                form.addCommand(new Command(okLabel, 4, 1));
            }
            if (cancelLabel != null) {
                form.addCommand(new Command(cancelLabel, 3, 2));
            }
            Bundlet.getDisplay(this.owner).setCurrent(form);
            form.setCommandListener(this);
        }
        
        /**
         * "OK" starts a play, "Kup" starts a purchase, and any other label, such as the exit
         * buttons, ends the application.
         */
        public void commandAction(final Command command, final Displayable displayable) {
            if (command.getLabel().equals("OK")) {
                // The waiting dialog is shown here, on the calling thread, before the replay
                // thread starts the game.
                this.owner.demoThread = this.owner.new DemoTimer(3);
                this.owner.demoThread.showScreen();
                this.owner.demoThread.start();
                // Counted on this timer, which holds the loaded value, and saved at once, so the
                // play is spent even if the game is left early.
                ++this.playCount;
                this.savePlayCount();
            } else if (command.getLabel().equals("Kup")) {
                this.owner.demoThread = this.owner.new DemoTimer(2);
                // Copied so that the purchase path destroys the game only if a timed play had
                // begun.
                this.owner.demoThread.destroyPending = this.destroyPending;
                this.owner.demoThread.start();
            } else {
                this.exitApp();
            }
        }
        
        /**
         * Calls the owner's destroyApp only after a play has begun, then tells the platform the
         * application is finished; any error is swallowed.
         */
        private void exitApp() {
            try {
                if (this.destroyPending) {
                    this.owner.destroyApp(true);
                }
                this.owner.notifyDestroyed();
            } catch (Throwable ignored) {}
        }
        
        /**
         * Hands the property value to platformRequest without checking that call's result, so this
         * returns true whenever nothing throws.
         */
        private boolean openPurchaseUrl() throws Exception {
            final String url = this.owner.getAppProperty(URL_PROPERTY).trim();
            this.owner.platformRequest(url);
            return true;
        }
    }
    
    /**
     * Only a started canvas (state 2) is torn down: its running flag is cleared, then resume and
     * onDestroy are called in that order.
     */
    @Override
    public void destroyApp(final boolean unconditional) {
        if (this.state < 2) {
            return;
        }
        DemoMidlet2.gameCanvas.running = false;
        DemoMidlet2.gameCanvas.resume();
        DemoMidlet2.gameCanvas.onDestroy();
    }
    
    /**
     * Stores this object as the static instance, clears the other demo class's instance, and makes
     * the canvas the current screen before any dialog appears.
     */
    public DemoMidlet2(final GameView gameCanvas) {
        DemoMidlet2.instance = this;
        DemoMidlet.instance = null;
        DemoMidlet2.gameCanvas = gameCanvas;
        Bundlet.getDisplay((Bundlet)this).setCurrent(DemoMidlet2.currentDisplayable = (Displayable)gameCanvas);
    }
    
    @Override
    public void pauseApp() {
        if (this.state < 2) {
            return;
        }
        DemoMidlet2.gameCanvas.pause();
    }
    
    /**
     * The first call starts the demo flow with a mode-0 timer. While the latest timer is in a
     * dialog mode, a resume only re-shows its dialog. In playing mode, a call while state is 1 is
     * ignored as a start already under way. Otherwise the canvas is restored to the screen if
     * needed and started, and state moves to 2.
     */
    @Override
    public void startApp() {
        if (this.demoThread == null) {
            (this.demoThread = new DemoTimer(0)).start();
            return;
        }
        if (this.demoThread.mode < 4) {
            this.demoThread.showScreen();
            return;
        }
        if (this.state > 0 && this.state < 2) {
            return;
        }
        this.state = 1;
        // Needed when a form replaced the canvas, such as the waiting screen shown just before the
        // game starts.
        if (DemoMidlet2.currentDisplayable != null && Bundlet.getDisplay(this).getCurrent() != DemoMidlet2.currentDisplayable) {
            Bundlet.getDisplay((Bundlet)this).setCurrent(DemoMidlet2.currentDisplayable);
        }
        DemoMidlet2.gameCanvas.start();
        this.state = 2;
    }

    
}
