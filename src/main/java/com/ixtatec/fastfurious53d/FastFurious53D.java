/*
 * Runs a game canvas behind a demo limit on plays and session time. The first startApp call only
 * launches a TrialThread, which shows a form. Confirming that form starts a stage-3 thread, which
 * in turn starts a stage-4 timer thread and re-enters startApp, and that call then starts or
 * resumes the canvas. The play count is kept as one int in record 1 of a record store and is
 * raised on each confirmation. When the timer elapses, the game is paused and an expired form
 * offers a purchase link read from an application property.
 */
package com.ixtatec.fastfurious53d;

import game.GameCanvas3;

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

public class FastFurious53D extends Bundlet {
    private GameCanvas3 game;
    private boolean started = false;
    /**
     * Static so the screen shown before a pause is put back on the display when startApp runs
     * again.
     */
    public static Displayable currentDisplayable = null;
    /**
     * 0 means not started, 1 means a start is in progress, 2 means the canvas is running; pauseApp
     * and destroyApp act only at 2.
     */
    public int state;

    public FastFurious53D() {
        game = new GameCanvas3(this);
        started = false;
    }

    public void pauseApp() {
        if(state <2) return;
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        if(state <2) return;
        game.unload();
    }

    public TrialThread trialThread;

    public void startApp() {
        // The very first launch shows the demo form instead of the game.
        if(trialThread == null){
            trialThread = new TrialThread(0);
            trialThread.start();
            return;
        }

        // Stages 0 to 3 are still waiting on a form, so a resume only shows that form again; only
        // the stage-4 timer thread lets the game start.
        if(trialThread.stage<4){
            trialThread.showStage();
            return;
        }

        // Ignores a call that arrives while an earlier one is still between setting state 1 and
        // state 2.
        if(state>0 && state<2) return;
        state = 1;

        if (currentDisplayable != null && getDisplay(this).getCurrent() != currentDisplayable) {
            Display display = getDisplay(this);
            display.setCurrent(currentDisplayable);
        }

        try {
            // The first successful pass calls start; later passes only resume through showNotify.
            if(!started){
                started = true;
                game.start();
            } else {
                game.showNotify();
            }
        } catch (Error e) {
            System.out.println(e);
            notifyDestroyed();
        } catch (Exception e) {
            System.out.println(e);
            notifyDestroyed();
        }

        state = 2;
    }

    // Demo limiter. Stages: 0 intro, 1 buy request failed, 2 demo expired, 3 starting game, 4 timing the session
    class TrialThread extends Thread implements CommandListener {
        public int stage;
        private int playCount;
        public Displayable savedDisplay;
        private boolean gameRunning;
        private final FastFurious53D app;

        private int getMaxPlays() {
            return 3;
        }

        /**
         * 3 × 60 × 1000 = 180000 ms per session.
         */
        private int getDemoLengthMs() {
            return 3 * 60 * 1000;
        }

        private char getMaskChar() {
            return '#';
        }

        public TrialThread(int stage) {
            this.app = FastFurious53D.this;
            this.stage = stage;
        }

        public void showStage() {
            String msg;
            switch (stage) {
                case 0:
                    msg = "To demo pozwala zagra\u0107 w gr\u0119 3 razy przez 3 minuty. Aby kupi\u0107 pe\u0142n\u0105 " +
                            "gr\u0119, skorzystaj ze wskaz\u00f3wek na ko\u0144cu dema.";
                    // Clamped so a count above the maximum gives 0, not a negative number; for
                    // example, 3 − 5 becomes 0.
                    int left = this.getMaxPlays() - playCount;
                    if (left < 0) left = 0;
                    char playLeft[] = String.valueOf(left).toCharArray();
                    // Substitution happens only for a single-digit count.
                    if (playLeft.length == 1) {
                        msg = msg.replace(this.getMaskChar(), playLeft[0]);
                    }
                    showForm("Demo", msg, "OK", "Wyj\u015bcie");
                    break;

                case 1:
                    showForm("Wygas\u0142o", "To buy the full version of this game visit your operator.", "Wyj\u015bcie", null);
                    break;

                case 2:
                    showForm("Wygas\u0142o", "Darmowe demo wygas\u0142o. Aby kupi\u0107 pe\u0142n\u0105 wersj\u0119 gry wybierz " +
                            "przycisk \"Kup\".", "Kup", "Wyj\u015bcie");
                    break;

                case 3:
                    showForm("Demo", "Prosz\u0119 czeka\u0107...", null, null);
                    break;
            }
        }

        public void run() {
            // The label lets the nested try blocks leave the whole switch at once.
            label:
            switch (stage) {
                case 0:
                    savedDisplay = null;
                    // A stored count at or above 3 skips straight to the expired form.
                    loadPlayCount();
                    if (playCount >= this.getMaxPlays()) {
                        stage = 2;
                    }
                    showStage();
                    break;

                case 2: {
                    try {
                        // A false result ends the thread. Any throwable, such as a missing URL
                        // property, switches to the stage-1 form.
                        if (!this.openBuyPage()) break label;
                    } catch (Throwable t) {
                        stage = 1;
                        showStage();
                        break label;
                    }
                    this.exitApp();
                }
                // Session timer. When it expires, the screen is saved, the game is paused and the
                // expired form is shown. Stage 2 is shown even if the wait is interrupted; a game
                // left ends the wait without it.
                case 4:
                    gameRunning = true;
                    try {
                        // A false result ends the wait without showing the expired form.
                        if (!app.waitWhilePlaying(this.getDemoLengthMs())) break label;
                        stage = 2;
                        // The current screen is captured before pauseApp so it can be restored
                        // later.
                        savedDisplay = Bundlet.getDisplay(app).getCurrent();
                        app.pauseApp();
                    } catch (Throwable t) {
                    }
                    stage = 2;
                    showStage();
                    break;

                case 3:
                    // The timer thread is installed as app.trialThread before startApp is called,
                    // so the stage check in startApp passes and the game starts.
                    app.trialThread = app.new TrialThread(4);
                    app.trialThread.start();
                    try {
                        app.startApp();
                    } catch (Throwable t) {
                    }
                    break;
            }
        }

        private void loadPlayCount() {
            RecordStore rs = null;
            DataInputStream dis = null;
            try {
                // Opened without create, so on a first run the store is missing, the exception is
                // swallowed, and playCount stays 0.
                rs = RecordStore.openRecordStore("UN_FastFurious53D", false);
                byte b[] = rs.getRecord(1);
                dis = new DataInputStream(new ByteArrayInputStream(b));
                playCount = dis.readInt();
            } catch (Exception ex) {
            } // first start
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ex1) {
                    }
                }
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException ex1) {
                    }
                }
            }
        }

        private void savePlayCount() {
            RecordStore rs = null;
            ByteArrayOutputStream bos = null;
            DataOutputStream dos = null;
            try {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                dos.writeInt(playCount);

                // Created if absent. Record 1 is overwritten when any record exists; otherwise the
                // first record is added.
                rs = rs = RecordStore.openRecordStore("UN_FastFurious53D", true);
                byte[] b = bos.toByteArray();
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, b, 0, b.length);
                } else {
                    rs.addRecord(b, 0, b.length);
                }
            } catch (Exception ex) {
            }
            finally {
                if (bos != null) {
                    try {
                        bos.close();
                        dos.close();
                    } catch (IOException ex1) {
                    }
                }
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (RecordStoreException ex1) {
                    }
                }
            }
        }

        /**
         * A null label leaves out that command, so stage 3 shows a form with no commands. The
         * listener is this thread, so its commandAction handles the buttons.
         */
        public void showForm(String title, String str, String cmdOK, String cmdExit) {
            Form form = new Form(title);
            form.append(str);

            if (cmdOK != null) {
                form.addCommand(new Command(cmdOK, Command.OK, 1));
            }
            if (cmdExit != null) {
                form.addCommand(new Command(cmdExit, Command.CANCEL, 2));
            }

            Display display = Bundlet.getDisplay(app);
            display.setCurrent(form);

            form.setCommandListener(this);
        }

        /**
         * Dispatches on the command label. Every label other than "OK" and "Kup", including the
         * stage-1 button, exits.
         */
        public void commandAction(Command c, Displayable d) {
            if (c.getLabel().equals("OK")) {
                // The wait form is shown before the thread starts. The count is raised and saved
                // on this old thread, whose playCount was loaded in stage 0.
                app.trialThread = app.new TrialThread(3);
                app.trialThread.showStage();
                app.trialThread.start();
                playCount++;
                savePlayCount();
            } else if (c.getLabel().equals("Kup")) {
                app.trialThread = app.new TrialThread(2);
                // Carries the flag over so that exiting from the buy flow still unloads a game
                // that was running.
                app.trialThread.gameRunning = gameRunning;
                app.trialThread.start();
            } else {
                this.exitApp();
            }
        }

        private void exitApp() {
            try {
                // The game is unloaded only if this thread, or the one it was copied from, reached
                // the timer stage.
                if (gameRunning) app.destroyApp(true);
                app.notifyDestroyed();
            } catch (Throwable t) {
            }
        }

        private boolean openBuyPage() throws Exception {
            // Any exception here propagates to run, which shows the stage-1 form.
            String url = app.getAppProperty("UN_FastFurious53D_URL");
            url = url.trim();
            app.platformRequest(url);
            return true;
        }
    }

}
