/*
 * Base canvas for the game: it runs a frame loop on its own thread, paces frames to 50 ms and
 * pauses and resumes through a small state handshake with the platform's show and hide calls. Key
 * events become per-slot bit flags that the loop snapshots each frame for the key queries, and
 * typed '#' codes trigger debug overlays or handleCommand. Menus are built in three steps:
 * initScene, then addEntry per entry, then buildTable; advanceScene follows the chosen entry. The
 * class also loads text sections, saves state to record stores, plays prioritized sounds and wraps
 * text into lines. lock is shared by the loop and paint, inputLock guards the key arrays and
 * playerLock the players.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unity.Bundlet;

public abstract class GameView extends GameCanvas implements Runnable, GameListener {
    /**
     * The frame loop keeps going while this is true; once it is cleared, run() returns after
     * destroying the midlet.
     */
    public volatile boolean running;
    /**
     * 0 running, 1 pause requested, 2 loop thread parked in wait(), 3 resume arrived before the
     * thread parked; changed only under this object's monitor.
     */
    public volatile int state;
    /**
     * Held by run() around sleepFrame and by paint, so a frame's scene update and its drawing
     * never overlap.
     */
    private Object lock;
    public int width;
    public int height;
    public static String[] texts = null;
    private Sprite newTable;
    /**
     * Pairs of first and end string indexes per section, kept from the last loadTexts for getText
     * to rebase ids.
     */
    private int[] offsets;
    private Thread thread;
    public int frameCount;
    /**
     * Alternates one entry's laid-out lines with its {target, next} pair until buildTable turns
     * them into table columns.
     */
    private Vector pendingEntries;
    private long lastFrameTime;
    /**
     * Row 0 shows frames per second, row 1 free memory, row 2 total memory; a null row is hidden.
     */
    private char[][] infoLines;
    /**
     * Index into commands of a code finished by keyPressed, or -1; run() acts on it at the start
     * of the next frame.
     */
    private int pendingIndex;
    private int maxCommandLength;
    private StringBuffer typedCode;
    private Vector commands;
    private String operatorCommunity;
    public char[] text;
    public boolean exitRequested;
    public RequestQueue2 eventQueue;
    public char[] message;
    public Sprite cachedTable;
    public int pendingScene;
    public int lastScene;
    public Sprite currentTable;
    public int sceneId;
    public long sceneStartTime;
    public long sceneElapsed;
    public int itemOffset;
    public int itemHeight;
    public int scrollPos;
    public int layout;
    public boolean dataLoaded;
    public int textCount;
    public int minLength;
    public char[][] wordLines;
    public char[] buffer;
    public int cursorPos;
    public int selection;
    public int selectionOffset;
    public char[] inputText;
    public char[] compositionText;
    public boolean inputComplete;
    public Player[] players;
    public Object playerLock;
    public boolean soundEnabled;
    public int playingIndex;
    public int playingPriority;
    /**
     * Eight shorts per tween level: 0 current, 1 step, 2 dest minus step, 3 time, 4 dest, 5
     * previous current.
     */
    public short[] tweenData;
    public int tweenLevel;
    public Sprite font;
    public Object sceneDataA;
    public Object sceneDataB;
    public int messageType;
    public Object inputLock;
    /**
     * One slot per mapped key: bit 1 pressed, bit 2 released, bit 4 held since an earlier frame.
     */
    public int[] keyStates;
    /**
     * Copy of keyStates taken at the start of each frame, so every query in a frame sees the same
     * state.
     */
    public int[] prevKeyStates;

    public abstract int getItemSpacing();

    public abstract int getItemOffset();

    public abstract void loadPage(Sprite table, int index);

    public abstract void writeState(DataOutputStream dos);

    public abstract void readState(DataInputStream dis);

    /** Width that menu entries and titles wrap at: the 240-pixel screen less 6-pixel margins. */
    static final int TEXT_WIDTH = 228;

    /**
     * Called by addEntry with title false and by initScene with title true, both at TEXT_WIDTH.
     */
    public abstract char[][] formatText(char[] text, char[][] args, int sceneId, int width, boolean title);

    public abstract void onLoadPage(Sprite table, int scene, Object data);

    /**
     * Second slot that isKeyPressed, isKeyHeld and wasKeyReleased try when the first does not
     * match; -1 means none.
     */
    public abstract int getAlias(int keyCode);

    public abstract void paintScene(Graphics g);

    public abstract void readAuxState(DataInputStream dis);

    public abstract void writeAuxState(DataOutputStream dos);

    public abstract void handleCommand(String command);

    /**
     * Called every frame with 50 while lock is held.
     */
    public abstract void sleepFrame(int ms);

    public abstract void onTick(int direction);

    public abstract Image getImage();

    /**
     * Called by the frame loop when a pause takes effect and when a resume arrives early.
     */
    public abstract void applyPendingInput();

    public abstract void clearSelection();

    public abstract void onLoadComplete();

    public abstract void onTextChanged();

    public abstract void onAfterLoad();

    public abstract void onDestroy();

    public abstract boolean canMoveTo(int direction);

    public abstract boolean isKeyAvailable(int key);

    /**
     * loadScene installs the returned table and copies its data[4] and data[5] into sceneDataA and
     * sceneDataB.
     */
    public abstract Sprite createTable(int scene);

    // The boolean-overloaded constructors form a single chain ending in the twelve-argument one.
    public GameView() {
        this(false);
    }

    public GameView(boolean flag0) {
        this(false, false);
    }

    public GameView(boolean flag0, boolean flag1) {
        this(false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false);
    }

    /**
     * Runs last in the chain, after the full-screen, size and state links. It adds the two
     * built-in codes at indexes 0 and 1, which run() treats as overlay toggles, and it starts with
     * no typed command pending.
     */
    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false);
        pendingIndex = -1;
        maxCommandLength = 0;
        commands = new Vector();
        lock = new Object();
        infoLines = new char[3][];
        initKeyStates();
        // Each addCommand also raises maxCommandLength, so keyPressed accepts digits up to the
        // longest code.
        addCommand("#2005");
        addCommand("#2006");
        this.running = true;
        // No scene is waiting for the server yet; the request queue's worker starts here.
        pendingScene = -1;
        lastScene = -1;
        eventQueue = new RequestQueue2();
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false);
    }

    /**
     * Sets state after the screen links have run, so the loop starts in the running state.
     */
    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false);
        this.state = 0;
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        // Read after full-screen mode is set one link in, so these are the full-screen dimensions.
        width = getWidth();
        height = getHeight();
    }

    /**
     * Innermost link: the canvas is built with key events delivered (false), so keyPressed and
     * keyReleased fire, and it switches to full screen before anything reads the size.
     */
    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        super(false);
        setFullScreenMode(true);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14) {
        // Enters the whole chain through the no-argument constructor.
        this();
    }

    public GameView(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Writes writeAuxState into memory first, so the record store is written only after the whole
     * state has been serialized. Returns false without writing when slot is above 4, before
     * loadStateA or loadStateB has set dataLoaded, or on any failure.
     */
    public final boolean saveStateB(int slot) {
        boolean flag = false;
        if (slot <= 4 && this.dataLoaded) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(s);
            try {
                writeAuxState(dataoutputstream);
                dataoutputstream.flush();
                flag = saveRecord(s.toByteArray(), "b");
            } catch (Exception e) {
            } finally {
                try {
                    dataoutputstream.close();
                } catch (Exception e) {
                }
            }
        }
        return flag;
    }

    /**
     * Same flow as saveStateB but with writeState and record store "a"; errors are swallowed and
     * leave the result false.
     */
    public final boolean saveStateA(int slot) {
        boolean saved = false;
        if (slot <= 4 && this.dataLoaded) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                writeState(dos);
                dos.flush();
                saved = saveRecord(baos.toByteArray(), "a");
            } catch (Exception e) {
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                }
            }
        }
        return saved;
    }

    /**
     * Reads the texts of one section from a resource that starts with a table of section bounds.
     */
    public final char[][] loadTexts(String name, int section) {
        char[][] lines = null;
        DataInputStream dis;
        try {
            dis = Sprite.openStream(name);
        } catch (Exception e) {
            return null;
        }
        try {
            // The header is a short section count n followed by 2n ints; the field keeps them for
            // getText.
            offsets = new int[dis.readShort() << 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }
            int index = 0;
            // Example: offsets {0,5,5,12} and section 1 give first 5 and end 12, so seven lines,
            // strings 5 to 11.
            int first = offsets[section << 1];
            int end = offsets[(section << 1) + 1];
            int count = 0;
            lines = new char[end - first][];
            // readUTF throws at end of stream; the catch below ends the loop and the filled array
            // is returned. A section past the table also throws before any line is read, and null
            // is returned.
            while (true) {
                String line = dis.readUTF();
                if (line == null) {
                    break;
                }
                // Every string is read so the index counts from the start, but only those inside
                // the section are kept.
                if (index >= first && index < end) {
                    lines[count] = line.toCharArray();
                    count++;
                }
                index++;
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        return lines;
    }

    /**
     * Each frame handles a pending typed command, snapshots the keys, runs the scene under lock,
     * repaints synchronously, applies pause and resume, then sleeps out the rest of the 50 ms.
     */
    public final void run() {
        char[][] buffers = null;
        int tickTimer = 0;
        initKeyStates();
        this.lastFrameTime = System.currentTimeMillis();
        long lastSecond = System.currentTimeMillis();
        while (this.running) {
            if (this.pendingIndex != -1) {
                switch (this.pendingIndex) {
                    case 0:
                        // frame counter display on/off
                        this.infoLines[0] = this.infoLines[0] != null ? null : "N/A".toCharArray();
                        break;

                    case 1:
                        // memory display on/off
                        this.infoLines[2] = this.infoLines[1] = this.infoLines[2] != null ? null : "N/A".toCharArray();
                        break;

                    // Codes added after the two built-in ones go to the subclass by their command
                    // string.
                    default:
                        this.handleCommand((String) this.commands.elementAt(this.pendingIndex));
                        break;
                }
                // Cleared so a command runs once per completed code.
                this.pendingIndex = -1;
            }
            synchronized (this.inputLock) {
                // The snapshot comes first, so this frame's queries see presses that the aging
                // below would clear.
                System.arraycopy(this.keyStates, 0, this.prevKeyStates, 0, 23);
                for (int j = 0; j < 23; j++) {
                    // 7 and 3 mean pressed and released; such a slot is cleared after one frame in
                    // the snapshot.
                    if (this.keyStates[j] == 7 || this.keyStates[j] == 3) {
                        this.keyStates[j] = 0;
                    } else if (this.keyStates[j] != 0) {
                        // A key still down gets the held bit, so isKeyPressed reports it only in
                        // its first frame.
                        this.keyStates[j] |= 4;
                    }
                }
            }
            synchronized (this.lock) {
                sleepFrame(50);
            }
            tickTimer++;
            // serviceRepaints waits for paint to finish, so the frame time below includes drawing.
            this.repaint();
            this.serviceRepaints();
            boolean flag;
            synchronized (this) {
                // A pause request parks the thread here; the keys are marked released first so
                // nothing stays held after the pause. resume() sets state 0 and calls notifyAll to
                // wake it.
                if (this.state == 1) {
                    updateKeyStates();
                    applyPendingInput();
                    this.state = 2;
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                } else if (this.state == 3) {
                    updateKeyStates();
                    applyPendingInput();
                    this.state = 0;
                }
                flag = true;
            }
            // The first pass sleeps at least 1 ms even on a late frame. Example: last frame at
            // 1000, now 1030 gives delay 20 and a 20 ms sleep; at 1050 the delay is 0 and the
            // frame starts.
            do {
                long now = System.currentTimeMillis();
                int delay = (int) (50 - (now - this.lastFrameTime));
                if (flag) {
                    flag = false;
                    delay = Math.max(1, delay);
                }
                if (delay <= 0) {
                    this.lastFrameTime = now;
                    buffers = this.infoLines;
                    // Every second the frame count is shown, if row 0 is visible, and restarts
                    // from zero.
                    if (now - lastSecond > 1000L) {
                        if (buffers[0] != null) {
                            buffers[0] = Integer.toString(tickTimer).toCharArray();
                        }
                        tickTimer = 0;
                        lastSecond = now;
                    }
                    // Row 2 doubles as the switch for both memory rows, which the second code
                    // toggles together.
                    if (buffers[2] != null) {
                        buffers[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        buffers[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            } while (true);
        }
        // Reached only after running is cleared; the platform is told the midlet is done.
        if (midlet() != null) {
            midlet().notifyDestroyed();
        }
    }

    /**
     * newTable must have been made by initScene since the last call; afterwards newTable is null
     * and currentTable is the finished table. Entries queued by addEntry become data[1] lines,
     * data[2] targets and data[3] next scenes, indexed by entry order.
     */
    public Sprite buildTable() {
        if (this.pendingEntries != null) {
            Sprite table = this.newTable;
            // Two Vector elements per entry, so three entries give six elements and count 3.
            int count = this.pendingEntries.size() >> 1;
            table.data[1] = new char[count][0][0];
            table.data[2] = new int[count];
            int[] nextScenes = new int[count];
            for (int i = 0; i < count; i++) {
                nextScenes[i] = -1;
            }
            table.data[3] = nextScenes;
            for (int i = 0; i < this.pendingEntries.size(); i += 2) {
                int[] entry = (int[]) this.pendingEntries.elementAt(i + 1);
                int index = i >> 1;
                ((char[][][]) this.newTable.data[1])[index] = (char[][]) this.pendingEntries.elementAt(i);
                ((int[]) this.newTable.data[2])[index] = entry[0];
                ((int[]) this.newTable.data[3])[index] = entry[1];
            }
            // Cleared so the next table starts with no entries.
            this.pendingEntries = null;
        }
        this.currentTable = this.newTable;
        this.newTable = null;
        return this.currentTable;
    }

    /**
     * Draws the scene, then the debug overlay on top, all under the same lock that run() holds
     * while updating the scene.
     */
    public final void paint(Graphics graphics) {
        synchronized (this.lock) {
            paintScene(graphics);
            if (this.infoLines[0] != null || this.infoLines[2] != null && this.font != null) {
                int y = 0;
                graphics.setClip(0, 0, this.width, this.height);
                // One pixel of spacing per row; a hidden row still keeps its slot, so the rows do
                // not move.
                int lineHeight = this.font.getHeight() + 1;
                for (int i = 0; i < 3; i++) {
                    char[] line = this.infoLines[i];
                    if (line != null) {
                        int lineWidth = this.font.charsWidth(line, 0, line.length);
                        // 0xFF00FF backing behind black text, sized to the text's width.
                        graphics.setColor(16711935);
                        graphics.fillRect(0, y, lineWidth, lineHeight);
                        graphics.setColor(0);
                        // Anchor 20 is TOP | LEFT.
                        this.font.drawChars(graphics, line, 0, line.length, 0, y, 20);
                    }
                    y += lineHeight;
                }
            }
        }
    }

    /**
     * Rewinds the player to the start under playerLock; returns -1 for a negative index or on
     * failure.
     */
    private long setMediaTime(int index, long time) {
        synchronized (this.playerLock) {
            long result;
            if (index >= 0) {
                Player player = getPlayer(index);
                try {
                    result = player.setMediaTime(0L);
                } catch (Exception e) {
                    result = -1;
                }
            } else {
                result = -1;
            }
            return result;
        }
    }

    /**
     * Starts a sound unless one with at least the same priority is still playing.
     */
    public final void playSound(int index, int priority) {
        // A playing sound (state 400, STARTED) with priority at least as high blocks the new one.
        // Example: index 2 playing at priority 5; index 3 at 5 is skipped, at 6 index 2 is
        // deallocated and index 3 starts. A finished sound never blocks.
        synchronized (this.playerLock) {
            if (this.soundEnabled && index >= 0) {
                boolean start = true;
                if (this.playingIndex != -1) {
                    Player player = getPlayer(this.playingIndex);
                    if (player.getState() == 400 && priority <= this.playingPriority) {
                        start = false;
                    } else if (this.playingIndex != index) {
                        try {
                            player.deallocate();
                        } catch (Exception e) {
                        }
                    }
                }
                if (start) {
                    try {
                        getPlayer(index).start();
                        this.playingIndex = index;
                        this.playingPriority = priority;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Stops and rewinds, so the next start plays from the beginning.
     */
    public void stopSound(int index, boolean flag) {
        synchronized (this.playerLock) {
            if (index >= 0) {
                Player player = getPlayer(index);
                try {
                    player.stop();
                    setMediaTime(index, 0L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same as the two-argument form; used by stopCurrentSound.
     */
    public final void stopSound(int index) {
        synchronized (this.playerLock) {
            if (index >= 0) {
                Player player = getPlayer(index);
                try {
                    player.stop();
                    setMediaTime(index, 0L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Digit keys map to slots 0 to 9, '*' to 10, '#' to 11 and the negative codes listed to 14
     * through 22; other codes are ignored. A press (1) replaces the slot, dropping any old
     * released or held bits; a release (2) is ORed in.
     */
    private void updateKey(int keyCode, int flags) {
        int keySym;
        if (keyCode >= 48 && keyCode <= 57) {
            keySym = keyCode - 48;
        } else {
            switch (keyCode) {
                case -11:
                    keySym = 20;
                    break;
                case -8:
                    keySym = 19;
                    break;
                case -7:
                    keySym = 22;
                    break;
                case -6:
                    keySym = 21;
                    break;
                case -5:
                    keySym = 14;
                    break;
                case -4:
                    keySym = 18;
                    break;
                case -3:
                    keySym = 17;
                    break;
                case -2:
                    keySym = 16;
                    break;
                case -1:
                    keySym = 15;
                    break;
                case 35: // '#'
                    keySym = 11;
                    break;
                case 42: // '*'
                    keySym = 10;
                    break;
                default:
                    keySym = -1;
                    break;
            }
        }
        synchronized (this.inputLock) {
            if (keySym != -1) {
                if (flags != 1) {
                    this.keyStates[keySym] |= flags;
                } else {
                    this.keyStates[keySym] = flags;
                }
            }
        }
    }

    /**
     * Marks every down or held key as released; the next frame's aging then clears them.
     */
    public final void updateKeyStates() {
        synchronized (this.inputLock) {
            for (int j = 0; j < 23; j++) {
                if ((this.keyStates[j] & 4) != 0 || (this.keyStates[j] & 1) != 0) {
                    this.keyStates[j] |= 2;
                }
            }
        }
    }

    /**
     * Bit 0x8000000 in the key selects the live key states and consumes the press.
     */
    public final boolean isKeyPressed(int key) {
        boolean current = (key & 0x8000000) != 0;
        int index = key & 0xf7ffffff;
        int[] states = current ? this.keyStates : this.prevKeyStates;
        // With the live bit, a press already seen in the snapshot counts first.
        if (current && isKeyPressed(index)) {
            return true;
        }
        // Pressed this frame means the press bit is set but not yet the held bit.
        boolean flag = (states[index] & 1) != 0 && (states[index] & 4) == 0;
        if (!flag) {
            index = getAlias(index);
            if (index != -1) {
                // The alias keeps the live bit, so it is checked the same way.
                flag = isKeyPressed(index | key & 0x8000000);
            }
        }
        // Setting the release bit makes the slot 3 (or 7), so the next frame clears it and the
        // press is reported only once.
        if (current && flag) {
            this.keyStates[index] |= 2;
        }
        return flag;
    }

    /**
     * Down in the snapshot, by the press or held bit, unless the slot is 7, that is pressed,
     * released and aged in one go.
     */
    public final boolean isKeyHeld(int key) {
        boolean flag;
        if (this.prevKeyStates[key] != 7 && ((this.prevKeyStates[key] & 4) != 0 || (this.prevKeyStates[key] & 1) != 0)) {
            flag = true;
        } else {
            flag = false;
        }
        if (!flag) {
            int alias = getAlias(key);
            if (alias != -1) {
                return isKeyHeld(alias);
            }
        }
        return flag;
    }

    /**
     * True when the snapshot has the release bit, which updateKeyStates also sets on pause.
     */
    public final boolean wasKeyReleased(int key) {
        boolean flag;
        if ((this.prevKeyStates[key] & 2) != 0) {
            flag = true;
        } else {
            flag = false;
        }
        if (!flag) {
            int alias = getAlias(key);
            if (alias != -1) {
                return wasKeyReleased(alias);
            }
        }
        return flag;
    }

    /**
     * -40 opens scene 25; any other key opens scene 29 and flags that exit was asked for.
     */
    public void onSoftKey(int key) {
        if (key == -40) {
            this.loadScene(25);
            return;
        }
        this.loadScene(29);
        this.exitRequested = true;
    }

    /**
     * Only one scene request is outstanding at a time: a second one is remembered in lastScene,
     * and the pending scene is submitted again. This object receives the queue's callbacks as its
     * GameListener.
     */
    public void requestScene(int scene) {
        if (this.pendingScene != -1) {
            this.lastScene = scene;
            this.eventQueue.requestSubmit(this.pendingScene, "", this);
        } else {
            this.pendingScene = scene;
            this.eventQueue.requestSubmit(scene, "", this);
        }
    }

    /**
     * Pushes a tween level, capped at 4 so a fifth push overwrites level 4. step is pos / tim.
     * Example: pos 100, tim 10, dest 100 give step 10 and slot 2 = 90. tim 0 gives step 0.
     */
    public void setTween(int pos, int dest, int tim, int type, boolean setVis) {
        int i = Math.min(this.tweenLevel + 1, 4);
        int j = i << 3;
        this.tweenLevel = i;
        if (tim != 0) {
            this.tweenData[j + 1] = (short) (pos / tim);
            this.tweenData[j + 2] = (short) (dest - this.tweenData[j + 1]);
        } else {
            this.tweenData[j + 2] = 0;
            this.tweenData[j + 1] = 0;
        }
        this.tweenData[j + 3] = (short) tim;
        this.tweenData[j + 4] = (short) dest;
        this.tweenData[j + 0] = 0;
        this.tweenData[j + 5] = 0;
        this.tweenData[j + 7] = 0;
        this.tweenData[j + 6] = 0;
    }

    /**
     * Moves current by step, never past dest - 1, while current < dest - step. Example: step 30,
     * dest 100 goes 0, 30, 60, 90 and then stays at 90. Slot 5 keeps the value before the move.
     */
    public void stepTween() {
        int j = this.tweenLevel << 3;
        short current = this.tweenData[j + 0];
        short dest = this.tweenData[j + 4];
        short step = this.tweenData[j + 1];
        short next;
        if (current < dest - step) {
            next = (short) Math.min(current + step, dest - 1);
        } else {
            next = current;
        }
        this.tweenData[j + 5] = current;
        this.tweenData[j + 0] = next;
    }

    /**
     * id counts from the start of the whole text table; the section's first index turns it into a
     * row. Example: offsets[2] 5 and id 7 give lines[2]. Missing, out-of-range or empty rows give
     * a fixed marker.
     */
    public final char[] getText(int id, char[][] lines, int section) {
        char[] line = null;
        if (section << 1 < this.offsets.length) {
            int index = id - this.offsets[section << 1];
            if (index >= 0 && index < lines.length) {
                line = lines[index];
                if (line != null && line.length == 0) {
                    line = null;
                }
            }
        }
        if (line == null || line.length == 0) {
            return "!MTF!".toCharArray();
        }
        return line;
    }

    /**
     * Text longer than 12 chars is cut to 9 plus "...". Example: "Hello World!!" becomes "Hello
     * Wor...". Null text becomes empty first.
     */
    public char[] getTitleText(boolean param) {
        if (null == this.text) {
            this.text = "".toCharArray();
        }
        char[] newTitle = this.text;
        if (param && this.text.length > 12) {
            newTitle = new char[12];
            System.arraycopy(this.text, 0, newTitle, 0, 12);
            System.arraycopy("...".toCharArray(), 0, newTitle, 9, 3);
        }
        return newTitle;
    }

    /**
     * '#' starts a fresh code buffer, so a code can be restarted at any point. Digits are added
     * only while the buffer is shorter than the longest code, '*' and '#' always, and any other
     * key drops the buffer. Example: '#','2','0','0','5' matches index 0 and turns the frame
     * counter on or off.
     */
    public final void keyPressed(int key) {
        if (key == 35) {
            this.typedCode = new StringBuffer();
        }
        if (this.typedCode != null) {
            if ((this.typedCode.length() < this.maxCommandLength && key >= 48 && key <= 57) || key == 42 || key == 35) {
                this.typedCode.append((char) key);
                int j = this.commands.indexOf(this.typedCode.toString());
                if (j != -1) {
                    this.typedCode = null;
                    // Only recorded here; the frame loop runs it.
                    this.pendingIndex = j;
                }
            } else {
                this.typedCode = null;
            }
        }
        System.currentTimeMillis();
        updateKey(key, 1);
    }

    /**
     * Lays the paragraph out at TEXT_WIDTH through formatText and queues it for the table that
     * buildTable builds next. next is what advanceScene follows: -1 next page, -4 stay, otherwise
     * a scene id.
     */
    public void addEntry(int sceneId, int target, char[] paragraph, char[][] args, int next) {
        if (args == null) {
            args = null;
        }
        char[][] lines = formatText(paragraph, args, sceneId, TEXT_WIDTH, false);
        if (this.pendingEntries == null) {
            this.pendingEntries = new Vector(2);
        }
        this.pendingEntries.addElement(lines);
        this.pendingEntries.addElement(new int[]{target, next});
    }

    /** Queues one entry whose lines are already laid out. */
    public void addEntry(int sceneId, int target, char[][] lines, char[][] args, int next) {
        if (this.pendingEntries == null) {
            this.pendingEntries = new Vector(2);
        }
        this.pendingEntries.addElement(lines);
        this.pendingEntries.addElement(new int[]{target, next});
    }

    /**
     * Returns record 1 of store "Wanted" + name, or null when the store or record is absent or on
     * any error; the store is closed on every path.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("Wanted" + name, false);
        } catch (Exception e) {
            return null;
        }
        byte[] record;
        try {
            record = store.getRecord(1);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            return null;
        }
        try {
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Deleting the store first means the reopened store is empty, so addRecord creates record 1,
     * the one loadRecord reads. Returns false on any failure; the old data is then already gone.
     */
    private static boolean saveRecord(byte[] bytes, String name) {
        RecordStore store;
        try {
            try {
                RecordStore.deleteRecordStore("Wanted" + name);
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore("Wanted" + name, true);
        } catch (Exception e) {
            return false;
        }
        try {
            if (store.getNumRecords() != 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            return false;
        }
        try {
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A player is created and realized only for an empty slot. When creation fails the slot stays
     * null and true is still returned, so a later call tries again. An occupied slot or unreadable
     * resource gives false.
     */
    public final boolean loadSound(String resource, String type, int index) {
        try {
            byte[] bytes = Sprite.readResource(resource);
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            if (index >= 0 && getPlayer(index) == null) {
                Player player = null;
                try {
                    player = Manager.createPlayer(stream, type);
                    player.realize();
                } catch (Exception e) {
                    if (player != null) {
                        player.close();
                    }
                    player = null;
                }
                this.players[index] = player;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * dataLoaded is set even when no record exists or reading fails, so the saves are unlocked
     * after the first load attempt.
     */
    public final void loadStateA() {
        byte buffer[] = loadRecord("a");
        if (buffer != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(bais);
            try {
                readState(in);
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        this.dataLoaded = true;
    }

    /**
     * Same as loadStateA for the auxiliary record "b" and readAuxState.
     */
    public final void loadStateB() {
        byte buffer[] = loadRecord("b");
        if (buffer != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(bais);
            try {
                readAuxState(in);
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        this.dataLoaded = true;
    }

    /**
     * The old queue is stopped before the new one replaces it.
     */
    public void restartEventQueue() {
        this.eventQueue.stop();
        this.eventQueue = new RequestQueue2();
    }

    /**
     * playerLock can be null before sound is set up, so this does nothing then.
     */
    public final void stopCurrentSound() {
        if (this.playerLock != null) {
            synchronized (this.playerLock) {
                if (this.playingIndex != -1) {
                    stopSound(this.playingIndex);
                }
            }
        }
    }

    /**
     * Replaces "$n" with the n-th argument, then breaks the text into lines no wider than maxWidth,
     * preferring spaces and soft hyphens as break points.
     */
    public static char[][] splitLines(Sprite font, char[] text, int maxWidth, char[][] args) {
        // "$n" is replaced only when n is a digit below args.length; the '$' itself is dropped.
        // Example: "Hi $0!" with {"Bob"} gives "Hi Bob!"; "$9" with two args stays as written.
        if (args != null && args.length > 0) {
            boolean escaped = false;
            int start = 0;
            int length = text.length;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = text[i];
                if (c != '$') {
                    if (escaped && c >= '0' && c <= '9' && c - 48 < args.length) {
                        // The count stops before the '$' that started the escape.
                        int count = i - 1 - start;
                        if (text.length != 0) {
                            sb.append(text, start, count);
                        }
                        char[] arg = args[c - 48];
                        if (arg.length != 0) {
                            sb.append(arg, 0, arg.length);
                        }
                        start = i + 1;
                    }
                    escaped = false;
                } else {
                    escaped = true;
                }
            }
            int count = length - start;
            if (text.length != 0) {
                sb.append(text, start, count);
            }
            text = new char[sb.length()];
            if (sb.length() != 0) {
                sb.getChars(0, sb.length(), text, 0);
            }
        }
        // Characters build up in line; at each space, newline or last char the line is measured
        // without its trailing space. If it fits, the space becomes the latest break; if not, the
        // line is cut back to the previous break.
        int length = text.length;
        Vector lines = new Vector(10);
        if (text.length != 0) {
            int lastBreak = 0;
            StringBuffer line = new StringBuffer();
            int lineStart = 0;
            int breakLength = 0;
            for (int i = 0; i < length; i++) {
                boolean endLine = false;
                char c = text[i];
                if (c != '\n' && c != '\u0082' && c != '\u0082' && c != '\u00ad') {
                    line.append(c);
                }
                if (c == ' ' || i == length - 1 || c == '\n') {
                    int lineLength = line.length();
                    if (c == ' ') {
                        lineLength--;
                    }
                    char[] chars = new char[lineLength];
                    if (lineLength != 0) {
                        line.getChars(0, lineLength, chars, 0);
                    }
                    if (font.charsWidth(chars, 0, lineLength) > maxWidth) {
                        if (lastBreak == 0) {
                            int tail = 0;
                            boolean broken = false;
                            for (int j = 0; j < i - lineStart - lastBreak; j++) {
                                if (text[i - j] != '\u0082' && text[i - j] != '\u0082' && text[i - j] != '\u00ad') {
                                    tail++;
                                } else if (text[i - j] == '\u00ad') {
                                    char[] hyphen = {'-'};
                                    if (maxWidth - font.charsWidth(hyphen, 0, hyphen.length) >= font.charsWidth(chars, 0, line.length() - tail)) {
                                        i -= j;
                                        line.delete(line.length() - tail, line.length());
                                        broken = true;
                                        line.append('-');
                                        break;
                                    }
                                } else if (font.charsWidth(chars, 0, line.length() - tail) <= maxWidth) {
                                    i -= j;
                                    line.delete(line.length() - tail, line.length());
                                    broken = true;
                                    break;
                                }
                            }
                            // No soft break fits, so the word is cut by width alone.
                            if (!broken) {
                                for (int j = lastBreak; j < line.length() - breakLength - 1; j++) {
                                    if (font.charsWidth(chars, 0, j) > maxWidth) {
                                        line.delete(j - 1, i - lineStart + 1);
                                        i = lineStart + (j - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // Example at 10 chars per line: "aaaa bbbb cccc" overflows at the end,
                            // is cut back to "aaaa bbbb" (breakLength 9), and i goes back to the
                            // space at 9, so "cccc" starts the next line.
                            line.delete(breakLength, line.length());
                            i = lastBreak;
                        }
                        endLine = true;
                    } else if (i != length - 1 && c != '\n') {
                        // Length without the trailing space, and the space's index, for a later
                        // cut-back.
                        breakLength = line.length() - 1;
                        lastBreak = i;
                    } else {
                        endLine = true;
                    }
                }
                if (endLine) {
                    int lineLength = line.length();
                    char[] chars = new char[lineLength];
                    if (lineLength != 0) {
                        line.getChars(0, lineLength, chars, 0);
                    }
                    line = new StringBuffer();
                    lastBreak = 0;
                    lines.addElement(chars);
                    // Scanning resumes after the char that ended the line, and break tracking
                    // restarts.
                    lineStart = i + 1;
                    breakLength = 0;
                }
            }
        } else {
            // Empty text still yields one empty line.
            lines.addElement(text);
        }
        char[][] result = new char[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (char[]) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Starts a new table in newTable, which addEntry and buildTable complete. An action of -3
     * means none and is stored as (null, -2); the title is laid out as a title, and selection and
     * scroll start at -1.
     */
    public void initScene(int sceneId, int style, char[] title, int primaryAction, int secondaryAction, Object primaryData, Object secondaryData) {
        this.newTable = new Sprite(false);
        this.newTable.setStyle(style);
        char[][] chars;
        if (title != null) {
            chars = formatText(title, null, sceneId, TEXT_WIDTH, true);
        } else {
            chars = null;
        }
        this.newTable.data[6] = chars;
        if (primaryAction != -3) {
            this.newTable.setPrimaryAction(primaryData, primaryAction);
        } else {
            this.newTable.setPrimaryAction(null, -2);
        }
        if (secondaryAction != -3) {
            this.newTable.setSecondaryAction(secondaryData, secondaryAction);
        } else {
            this.newTable.setSecondaryAction(null, -2);
        }
        this.newTable.setSelected(-1);
        this.newTable.setScroll(-1);
        this.newTable.update();
        this.newTable.data[7] = null;
    }

    public void showMessage(String string, int type) {
        this.messageType = type;
        this.message = string.toCharArray();
        this.loadScene(28);
    }

    public final void addCommand(String code) {
        this.commands.addElement(code);
        this.maxCommandLength = Math.max(code.length(), this.maxCommandLength);
    }

    /**
     * Floors at 0, so popping never brings the level back to -1.
     */
    public void popTween() {
        this.tweenLevel = Math.max(this.tweenLevel - 1, 0);
    }

    /**
     * Replaces both arrays and the lock, so any key state before this call is dropped; run() calls
     * it when the loop starts.
     */
    public final void initKeyStates() {
        this.keyStates = new int[23];
        this.prevKeyStates = new int[23];
        this.inputLock = new Object();
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    /** The launcher that started this canvas: DemoMidlet (wanted.M) or DemoMidlet2 (jenga.Jenga). */
    public static Bundlet midlet() {
        return DemoMidlet.instance != null ? (Bundlet) DemoMidlet.instance : DemoMidlet2.instance;
    }

    public static void destroyMidlet() {
        if (DemoMidlet.instance != null) {
            DemoMidlet.instance.destroyApp(true);
        } else {
            DemoMidlet2.instance.destroyApp(true);
        }
    }

    /**
     * The midlet is destroyed right after the request; if the request throws, the app keeps
     * running.
     */
    public static void openUrl(String url) {
        try {
            midlet().platformRequest(url);
            destroyMidlet();
        } catch (Exception e) {
        }
    }

    /**
     * Cached after the first non-null read; while the property is absent it is read again each
     * call.
     */
    public String getOperatorCommunity() {
        if (this.operatorCommunity == null) {
            this.operatorCommunity = midlet().getAppProperty("OPERATORCOMMUNITY");
        }
        return this.operatorCommunity;
    }

    /**
     * The first call creates the loop thread; later calls, or calls after running was cleared, act
     * as resume().
     */
    public final synchronized void start() {
        if (this.thread == null && this.running) {
            this.state = 0;
            this.thread = new Thread(this);
            this.thread.start();
            return;
        }
        resume();
    }

    /**
     * Stops sound at once, but the loop parks only at its next frame; an already parked loop
     * (state 2) is left as is.
     */
    public final synchronized void pause() {
        if (this.playerLock != null) {
            stopCurrentSound();
        }
        if (this.running && this.state != 2) {
            this.state = 1;
        }
    }

    /**
     * From state 1 the loop has not parked yet, so 3 tells it to carry on; otherwise state becomes
     * 0 and a parked loop is woken. State 3 is left for the loop to clear.
     */
    public final synchronized void resume() {
        if (this.state != 1) {
            if (this.state != 3) {
                this.state = 0;
                notifyAll();
            }
            return;
        }
        this.state = 3;
    }

    public final boolean isInputComplete() {
        // Complete when flagged or when the input reaches minLength chars.
        return this.inputComplete || this.inputText.length >= this.minLength;
    }

    /**
     * Level -1 means no tween, which counts as at start.
     */
    public boolean isTweenAtStart() {
        return this.tweenLevel == -1 || this.tweenData[(this.tweenLevel << 3) + 0] == 0;
    }

    /**
     * The same end test stepTween uses, so true exactly when stepping would no longer move
     * current.
     */
    public boolean isTweenAtEnd() {
        if (this.tweenLevel != -1) {
            int j = this.tweenLevel << 3;
            if (this.tweenData[j + 0] < this.tweenData[j + 4] - this.tweenData[j + 1]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDemoMode() {
        return midlet().getAppProperty("UNITYDEMOMODE") != null;
    }

    public boolean hasOperatorCommunity() {
        return midlet().getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode();
    }

    public final boolean removeLastCompositionChar() {
        if (this.compositionText.length != 0) {
            char[] chars = new char[this.compositionText.length - 1];
            System.arraycopy(this.compositionText, 0, chars, 0, this.compositionText.length - 1);
            this.compositionText = chars;
            onTextChanged();
            return true;
        }
        return false;
    }

    /**
     * Also clears the selection, since it may point past the shortened text.
     */
    public final boolean removeLastInputChar() {
        if (this.inputText.length != 0) {
            char[] chars = new char[this.inputText.length - 1];
            System.arraycopy(this.inputText, 0, chars, 0, this.inputText.length - 1);
            this.inputText = chars;
            onTextChanged();
            this.selectionOffset = 0;
            this.selection = -1;
            return true;
        }
        return false;
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        if (!enabled) {
            stopCurrentSound();
        }
    }

    private Player getPlayer(int index) {
        return this.players[index];
    }

    public final void keyReleased(int key) {
        updateKey(key, 2);
    }

    /**
     * Resets the scene clock, then replaces currentTable with the subclass's table for this scene.
     */
    public synchronized void loadScene(int sceneId) {
        this.sceneId = sceneId;
        this.sceneStartTime = 0L;
        this.sceneElapsed = 0L;
        this.currentTable = createTable(sceneId);
        this.sceneDataA = this.currentTable.data[4];
        this.sceneDataB = this.currentTable.data[5];
    }

    /**
     * Resets the table in place; here the actions are set to -3 rather than the -2 that initScene
     * stores.
     */
    public void clearScene() {
        this.pendingEntries = null;
        this.sceneId = 0;
        this.currentTable.setStyle(-1);
        this.currentTable.data[6] = null;
        this.currentTable.setPrimaryAction(null, -3);
        this.currentTable.setSecondaryAction(null, -3);
        this.currentTable.setSelected(-1);
        this.currentTable.setScroll(-1);
        this.currentTable.update();
    }

    /**
     * Follows the selected entry: -1 loads the next page, -4 stays, anything else is a scene id.
     */
    public void advanceScene() {
        // The next-scene column is indexed by the table's selected entry.
        int j = ((int[]) this.currentTable.data[3])[this.currentTable.getSelected()];
        if (j == -1) {
            loadPage(this.currentTable, this.sceneId);
        } else if (j != -4) {
            loadScene(j);
        }
    }

    /**
     * Layouts 1 to 6 take the row height from getImage(); 2, 4, 5 and 6 also add getItemOffset().
     * 0 and 7 zero both. Other values leave them as they were; scrolling restarts either way.
     */
    public void setLayout(int layout) {
        this.scrollPos = 0;
        this.layout = layout;
        switch (layout) {
            case 0:
                this.itemHeight = 0;
                this.itemOffset = 0;
                break;

            case 1:
                this.itemHeight = getImage().getHeight();
                this.itemOffset = 0;
                break;

            case 2:
                this.itemHeight = getImage().getHeight();
                this.itemOffset = getItemOffset();
                break;

            case 3:
                this.itemHeight = getImage().getHeight();
                this.itemOffset = 0;
                break;

            case 4:
            case 5:
            case 6:
                this.itemHeight = getImage().getHeight();
                this.itemOffset = getItemOffset();
                break;

            case 7:
                this.itemHeight = 0;
                this.itemOffset = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Inclusive bounds, so touching edges count. Example: (0,0,10,10) and (10,5,20,15) intersect
     * because 10 <= 10.
     */
    public static final boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left2 <= right1 && right2 >= left1 && top2 <= bottom1 && bottom2 >= top1
                || left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }

    public final void sizeChanged(int w, int h) {
    }

    public int getTweenStep() {
        return this.tweenData[(this.tweenLevel << 3) + 1];
    }

    public int getTweenCurrent() {
        int j = this.tweenLevel << 3;
        return this.tweenData[j + 0];
    }

    // Members that the tower game calls on its canvas.
    /** The chosen language, -1 until one is chosen; its text table is "/lang" + language. */
    public int language = -1;
    public boolean reloadNeeded;
    public Object cacheAlt;
    public boolean capsLock;
    public boolean redraw;
    public boolean paused;
    public int totalScore;
    public static Vector itemList = new Vector();
    public static boolean resumeFlag;
    public static Image offscreen;
    public static Image backdrop;
    public static int volume = 100;
    private static String[] languages;

    /** The languages listed in "/languages" (UTF names one after another); none without it. */
    public static int languageCount() {
        // Names are read until readUTF throws at end of file; a missing file leaves zero
        // languages. The result is cached, also when empty.
        if (languages == null) {
            Vector names = new Vector();
            try {
                DataInputStream in = Sprite.openStream("/languages");
                try {
                    while (true) {
                        names.addElement(in.readUTF());
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
            }
            languages = new String[names.size()];
            names.copyInto(languages);
        }
        return languages.length;
    }

    public static boolean hasLanguages() {
        return languageCount() > 0;
    }

    /**
     * Needs languageCount() first, which fills the list.
     */
    public static char[] languageName(int i) {
        return languages[i].toCharArray();
    }

    /**
     * Only records the choice; reloadNeeded tells the game to load the new texts.
     */
    public void setSelection(int language) {
        this.language = language;
        this.reloadNeeded = true;
    }

    /** A section of the chosen language's text table. */
    public char[][] readPages(int section) {
        // An unchosen language (-1) falls back to table 0.
        return loadTexts("/lang" + Math.max(this.language, 0), section);
    }

    /** Vibrates for level ms (the game's callers pass the vibration's length). */
    public static void setVolume(int level) {
        volume = level;
        playEffect(level);
    }

    /**
     * Vibrates the display for ms milliseconds.
     */
    public static void playEffect(int ms) {
        Bundlet.getDisplay(midlet()).vibrate(ms);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Shows the message that a reply left, on scene 28. */
    public void showMessage() {
        loadScene(28);
    }

    /**
     * True once a message has been set by showMessage(String, int).
     */
    public boolean hasAnswer() {
        return this.message != null;
    }
}
