/*
 * Gates the game behind a demo that limits how many times and how long it can be played. On first
 * start, startApp spawns a DemoThread that reads a stored play count and shows either an intro
 * form or a buy form. Pressing OK saves the incremented count and starts a waiting thread, which
 * launches a timer thread and re-enters startApp to show the canvas. After three minutes of play
 * the timer pauses the game and shows the buy form. appState goes 0, 1, 2 during startApp, and
 * destroyApp and pauseApp ignore calls until it reaches 2.
 */
package unnamed;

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

public abstract class GameMidlet extends Bundlet
{
  public static GameMidlet instance;
  public static GameCanvas2 canvas;
  public static Displayable current = null;

  int appState;
  public DemoThread demoThread;

  public GameMidlet(GameCanvas2 canvas) {
    instance = this;
    GameMidlet.canvas = canvas;

    Display display = Bundlet.getDisplay(this);
    GameMidlet.current = canvas;
    display.setCurrent(canvas);
  }

  public void destroyApp(boolean unconditional)
  {
    if (this.appState < 2) {
      return;
    }

    canvas.shutdown(true);
  }

  protected void pauseApp() {
    if (this.appState < 2) {
      return;
    }

    canvas.requestRun();
  }

  protected void startApp()
  {
    if (this.demoThread == null) {
      this.demoThread = new DemoThread(0);
      this.demoThread.start();

      return;
    }
    // Until a timer thread in state 4 exists the game must not start, so a resume only re-shows
    // the current demo form.
    if (this.demoThread.state < 4) {
      this.demoThread.showStateMessage();
      return;
    }
    // A value of 1 means a start is already in progress, so a nested call returns rather than
    // starting the canvas thread twice.
    if ((this.appState > 0) && (this.appState < 2)) {
      return;
    }
    this.appState = 1;

    if (current != null && Bundlet.getDisplay(this).getCurrent() != current) {
      Display display = Bundlet.getDisplay(this);
      display.setCurrent(current);
    }

    canvas.startThread();

    this.appState = 2;
  }

  /**
   * Runs one step of the demo flow chosen by state: 0 intro, 1 expired without a purchase link, 2
   * expired with one, 3 waiting while the game starts, 4 play timer. Each transition creates a new
   * instance and stores it in owner.demoThread.
   */
  class DemoThread extends Thread implements CommandListener {
    int state;
    private int playCount;
    Displayable savedDisplayable;
    private boolean paused;
    private final GameMidlet owner;

    private int getMaxPlays()
    {
      return 3;
    }

    private int getDemoDurationMs()
    {
      return 180000;
    }

    private char getPlaceholderChar()
    {
      return '#';
    }

    public DemoThread(int state) {
      this.owner = GameMidlet.this;

      this.state = state;
    }

    public void showStateMessage() {
      switch (this.state) {
      case 0:
        String message = "To demo pozwala zagra\u0107 w gr\u0119 3 razy przez 3 minuty. Aby kupi\u0107 pe\u0142n\u0105 gr\u0119, skorzystaj ze wskaz\u00f3wek na ko\u0144cu dema.";

        // Remaining plays clamp at zero; with playCount 1, left is 3 - 1 = 2 and each '#' in the
        // message becomes '2'. A two-digit count leaves the text unchanged.
        int left = getMaxPlays() - this.playCount;
        if (left < 0) {
          left = 0;
        }
        char[] digits = String.valueOf(left).toCharArray();
        if (digits.length == 1) {
          message = message.replace(getPlaceholderChar(), digits[0]);
        }

        showForm("Demo", message, "OK", "Wyj\u015bcie");

        break;
      case 1:
        showForm("Wygas\u0142o", "To buy the full version of this game visit your operator.", "Wyj\u015bcie", null);

        break;
      case 2:
        showForm("Wygas\u0142o", "Darmowe demo wygas\u0142o. Aby kupi\u0107 pe\u0142n\u0105 wersj\u0119 gry wybierz przycisk \"Kup\".", "Kup", "Wyj\u015bcie");

        break;
      case 3:
        showForm("Demo", "Prosz\u0119 czeka\u0107...", null, null);

        break;
      }
    }

    public void run()
    {
      switch (this.state) {
      case 0:
        this.savedDisplayable = null;

        loadPlayCount();

        // A stored count of 3 or more skips the intro and goes straight to the buy form.
        if (this.playCount >= getMaxPlays()) {
          this.state = 2;
        }

        showStateMessage();

        break;
      case 2:
        try
        {
          // A missing URL property makes trim throw, which drops to state 1, the form offering
          // only an exit command.
          if (!openPurchaseUrl()) {
            break;
          }
        }
        catch (Throwable t) {
          this.state = 1;
          showStateMessage();

          break;
        }

        exitApp();
        // no break: continues into the demo timer case
      case 4:
        this.paused = true;
        try
        {
          // 180000 ms is three minutes of play before the demo expires; a game left ends the wait.
          if (!this.owner.waitWhilePlaying(getDemoDurationMs())) break;

          this.state = 2;

          // The catch path also ends up showing the buy form, because state is set to 2 again
          // below either way.
          this.savedDisplayable = Bundlet.getDisplay(this.owner).getCurrent();

          this.owner.pauseApp();
        }
        catch (Throwable localThrowable)
        {
        }

        this.state = 2;

        showStateMessage();

        break;
      case 3:
        // The state 4 thread becomes owner.demoThread before startApp runs, so startApp's state
        // check now lets the game start.
        this.owner.demoThread = this.owner.new DemoThread(4);
        this.owner.demoThread.start();
        try
        {
          this.owner.startApp();
        }
        catch (Throwable localThrowable1)
        {
        }

        break;
      default:
        break;
      }
    }

    /**
     * If the store or record 1 does not exist, the exception is swallowed and playCount keeps its
     * prior value, 0 on a first run.
     */
    private void loadPlayCount()
    {
      RecordStore recordStore = null;
      DataInputStream in = null;
      try
      {
        recordStore = RecordStore.openRecordStore("UN_MotoGP", false);

        byte[] buf = recordStore.getRecord(1);

        in = new DataInputStream(new ByteArrayInputStream(buf));

        this.playCount = in.readInt();
      } catch (Exception localException) {
      }
      finally
      {
        if (in != null)
          try {
            in.close();
          }
          catch (IOException localIOException2) {
          }
        if (recordStore != null)
          try {
            recordStore.closeRecordStore();
          }
          catch (RecordStoreException localRecordStoreException2)
          {
          }
      }
    }

    private void savePlayCount()
    {
      RecordStore recordStore = null;
      DataOutputStream out = null;
      ByteArrayOutputStream bos = null;
      try
      {
        bos = new ByteArrayOutputStream();

        out = new DataOutputStream(bos);

        out.writeInt(this.playCount);

        recordStore = RecordStore.openRecordStore("UN_MotoGP", true);

        byte[] buf = bos.toByteArray();

        // Record 1 holds the count as a 4-byte big-endian int; a newly created store receives it
        // through addRecord, whose first record ID is 1.
        if (recordStore.getNumRecords() > 0)
          recordStore.setRecord(1, buf, 0, buf.length);
        else
          recordStore.addRecord(buf, 0, buf.length);
      }
      catch (Exception localException)
      {
      }
      finally
      {
        if (bos != null)
          try {
            bos.close();

            out.close();
          }
          catch (IOException localIOException2) {
          }
        if (recordStore != null)
          try {
            recordStore.closeRecordStore();
          }
          catch (RecordStoreException localRecordStoreException2)
          {
          }
      }
    }

    public void showForm(String title, String info, String label1, String label2)
    {
      Form form = new Form(title);
      form.append(info);
      if (label1 != null) {
        // Type 4 is Command.OK and type 3 is Command.CANCEL; commandAction distinguishes them by
        // label, not by type.
        form.addCommand(new Command(label1, 4, 1));
      }
      if (label2 != null) {
        form.addCommand(new Command(label2, 3, 2));
      }

      Display display = Bundlet.getDisplay(this.owner);
      display.setCurrent(form);
      form.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
      // The play is counted as soon as OK starts the wait thread, so quitting mid-game still uses
      // it up.
      if (command.getLabel().equals("OK")) {
        this.owner.demoThread = this.owner.new DemoThread(3);
        this.owner.demoThread.showStateMessage();
        this.owner.demoThread.start();

        this.playCount += 1;
        savePlayCount();

        return;
      }

      if (command.getLabel().equals("Kup")) {
        this.owner.demoThread = this.owner.new DemoThread(2);

        // Copying the paused flag lets the buy thread's exitApp know whether the game had reached
        // the timer stage and needs destroyApp.
        this.owner.demoThread.paused = this.paused;

        this.owner.demoThread.start();

        return;
      }

      // Any other label, such as the exit command, ends the app.
      exitApp();
    }

    private void exitApp()
    {
      try {
        // paused is set only on entering the timer state, or copied from it, so destroyApp runs
        // only for a game that reached play.
        if (this.paused) {
          this.owner.destroyApp(true);
        }
        this.owner.notifyDestroyed();
      } catch (Throwable localThrowable) {
      }
    }

    private boolean openPurchaseUrl() throws Exception {
      String url = this.owner.getAppProperty("UN_MotoGP_URL").trim();
      this.owner.platformRequest(url);

      return true;
    }
  }
}
