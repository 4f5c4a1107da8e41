/*
 * Runs the whole game on one worker thread: run() loops on a 62 ms frame budget until running is
 * cleared. Each frame it applies at most one queued code command, snapshots the 23 input flag
 * bytes from cacheFlags into flags under inputLock, and derives the frame delta under lock2. It
 * then runs numbered loading steps from commandQueueIds for up to 100 ms and updates the screen
 * chosen by currentSequenceValue(), with the race itself under sequence 5. After that it repaints
 * synchronously, honours pause and resume requests posted in pendingState, and sleeps. Loading
 * steps fill the shared fields that the menu and race states read later.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: the main loop runs queued commands, loads assets and drives the screen state machine.
public final class GameCanvas2 extends GameCanvas implements Runnable
{
    /**
     * run() tests this once per frame; clearing it lets the current frame finish, after which
     * run() leaves its loop and calls notifyDestroyed on the MIDlet.
     */
    volatile boolean running;
    /**
     * Pause handshake read under the canvas monitor at the end of each frame: 1 makes the loop set
     * 2, handle input and wait() until notified; 3 handles input without waiting and resets to 0;
     * other values are ignored.
     */
    volatile int pendingState;
    /**
     * Six shorts per track code; the default car stats read entries 3 to 5 of the row that starts
     * at codeTable[i] * 6.
     */
    public static final short[] shortTable;
    /**
     * Monitor held for the whole per-frame update: the delta computation, the loading steps and
     * the screen dispatch all run inside it.
     */
    private Object lock2;
    /**
     * Canvas size in pixels; loading step 26 sets boardSize to the smaller of width and height.
     */
    public int width;
    public int height;
    /**
     * Checked below 100 when the player's rank changes (a boost starts only then) and above 0
     * before the segment badge can start.
     */
    protected static int progressLevel;
    /**
     * Ten ascending values installed by loading step 34; codes #8740 to #8749 copy entry 0 to 9
     * into bestScore3, the last digit of the code picking the index.
     */
    protected static short[] thresholds;
    protected static boolean staticFlag;
    /**
     * Filled by track step 20 with two ints per starting-grid slot: index 2i holds 32768 * lane /
     * 30 and index 2i + 1 the slot's distance from the lap start; 36 entries cover the 18 slots.
     */
    private static int[] colorIndices;
    /**
     * One entry per car, reallocated by step 6 whenever carCount is set.
     */
    private static int[] cachedOffsets;
    /**
     * Ten rows of three shorts assigned by loading step 34.
     */
    private static short[][] bonusTable;
    private static int blinkVal;
    /**
     * Shared generator, built once with seed 0 and reseeded with the current time in step 1, so
     * sequences differ between launches.
     */
    public static Random random;
    /**
     * Maps a track or rider index to a track code; read with trackIndex when loading and with
     * 0..17 when defaults are built in step 30, so it needs at least 18 entries.
     */
    public static short[] codeTable;
    public static GameCanvas2 instance;
    /**
     * Dropped in loading step 5 just before a garbage collection is requested.
     */
    public static int[] scores;
    /**
     * Added to playerDistance to place the start of the hazard look-ahead in race state 9.
     */
    public static int lookahead = 20480;
    /**
     * Eighteen grid seeds reordered in step 6 so that index 0 always holds playerRider's seed.
     */
    public static int[] indexMap2;
    public static int playerRider;
    /**
     * The race ends when currentLap reaches this value, provided it is above 0.
     */
    public static int lapCount;
    /**
     * Seventeen ints read from the track file; entry 16 is passed to every road-row sprite in step
     * 25.
     */
    public static int[] coefficients;
    public static BitmapFont[] sprites;
    public static int[] valueTable;
    public static int currentLevel;
    /**
     * Drops by 2285 per frame in race state 2 and is held at a floor of 16384; state 2 can hand
     * over to state 5 only once it sits at that floor.
     */
    static int baseOffset;
    static int bonus5;
    static boolean staticCheat;
    /**
     * Set to min(width, height) in step 26; step 25 uses it to count road rows and to size eight
     * per-row arrays, so step 26 has to run first.
     */
    static int boardSize;
    static int staticValue;
    protected char[][][] textPages;
    /**
     * Reused output array for getBounds; entry 3 gives the background sprite's bottom edge in step
     * 26.
     */
    protected int[] bounds;
    /**
     * Cleared at the start of each collision pass in race state 9 and set when a hit with lateral
     * overlap is resolved.
     */
    protected boolean collided;
    /**
     * Per-car [x, y] for this frame, index 0 being the player; bestPositions holds the previous
     * frame's values and the collision code sweeps between the two. A larger y ranks further
     * ahead.
     */
    protected int[][] positions;
    /**
     * Per-car race rank, 0 for first place and carCount - 1 for last; index 0 is the player. Race
     * state 9 swaps ranks so they stay ordered by y.
     */
    protected short[] baseNotes;
    /**
     * Eighteen shorts restored from save record "a".
     */
    protected short[] itemCounts;
    protected boolean finished;
    protected BitmapFont overlaySprite;
    protected int[][] intGrid;
    protected boolean enabled;
    protected int offsetY;
    protected int offsetX;
    protected boolean active;
    /**
     * -1 turns tracking off; code #3242 switches it to 0, after which menu state 22 copies the
     * page's highlighted row into it and rebuilds the screen whenever the two differ.
     */
    protected int trackedSelection;
    protected boolean refresh;
    protected int bufferLength;
    /**
     * Blink timer advanced by 62 per frame; reaching 600 resets it and flips blinkOn, so the blink
     * changes every tenth frame (10 * 62 = 620).
     */
    protected int activeIndex;
    protected boolean blinkOn;
    /**
     * Stored option, true from step 1, toggled by options item 7 and saved; in race state 9 it
     * enables the one-shot segment badge, which clears it again once the badge has run.
     */
    protected boolean dirty3;
    /**
     * The player's forward movement this frame as left by the collision code; updateParticles
     * receives it.
     */
    protected int cameraY;
    /**
     * Time the previous frame's wait ended; the pacing loop measures the 62 ms budget from here.
     */
    private long lastFrameTime;
    private int cursorTimer;
    /**
     * Three debug lines: entry 0 shows frames per second, entries 2 and 1 show total and free
     * memory. A non-null entry means that readout is on, and the pacing loop overwrites non-null
     * entries with fresh numbers.
     */
    private char[][] messageLines;
    private int[] scoreSlots;
    /**
     * Character groups per keypad index: 0 is an underscore, 1 and 2 the digits 0 and 1, and 3 to
     * 10 the letter groups with their digit last; lowerKeyMap has the same layout in lower case.
     */
    private char[][] upperKeyMap;
    /**
     * Per track object, its offset within its segment scaled from the stored byte; tileKeys holds
     * the object's segment and states its kind, all three filled together in step 20.
     */
    private int[] cellDistances;
    private int[] riderRaceTimes;
    private int scrollTimer;
    private char[][] lowerKeyMap;
    /**
     * Length of each track segment: the file's short shifted left by 13, capped on curved
     * segments. Sections reach segments through indexMap.
     */
    private int[] tileWidths;
    private int[] deltas;
    /**
     * Code strings indexed by nextCommand; the dispatch at the top of each frame reads one with
     * elementAt and compares it with the literals registered in step 1.
     */
    private Vector commandQueue;
    /**
     * Set to 10 once the splash image has been loaded in step 2.
     */
    private int countdown;
    private int[] maxSpeeds;
    private int markerDistance;
    private int focusIndex;
    private int hudOffset;
    private int charLimit;
    /**
     * Curve value per segment: the file's short shifted left by 13 and halved; zero marks a
     * straight segment, which keeps its full width.
     */
    private int[] curveRadius;
    private byte[] flagTable;
    /**
     * Lap length, the sum of tileWidths over every entry of indexMap. Step 19 zeroes it and step
     * 20 adds to it, so a step 20 without a preceding step 19 would double the value.
     */
    private int cycleLength;
    private int[] segmentParams;
    /**
     * One road-row sprite per screen row from step 25; row i is built for board row boardSize - i
     * with its own horizontal stretch.
     */
    private BitmapFont[] carSprites;
    private short[] carDamage;
    private int[] carPositions;
    /**
     * One more than the number of track objects of kind 6; sizes bandColors in step 20.
     */
    private int bandCount;
    private int boostFlag;
    private int warningDistance;
    private int activeSegment;
    private int[] bandColors;
    private int collisionTimer;
    private int[] sectorIds;
    private BitmapFont headerFont;
    private BitmapFont backgroundSprite;
    private byte[] dataBlock;
    private short[] eventParam;
    private short[] colTable;
    private short[] eventDecay;
    private byte[] byteTable;
    private BitmapFont[] menuItems2;
    private int[] actionOrder;
    private byte[] carColors;
    /**
     * Parallel per-event arrays built by step 20 in sorted order: offset within the segment, kind,
     * lateral position, remapped link index (held in heights) and linkedEvent, which starts at -1.
     */
    private int[] eventOffset;
    private int[] bestTimes2;
    private byte[] eventKind;
    private int[] eventPos;
    private short[] heights;
    private short[] linkedEvent;
    /**
     * For each segment, the first and (in endIndex) the last index into the sorted event arrays,
     * or -1 when the segment has no events; sorting by segment keeps each range contiguous.
     */
    private short[] firstSegment;
    private short[] endIndex;
    /**
     * Per segment, the indices of events for which BitmapFont.isPickup is true, in sorted order,
     * so a segment's pickups can be visited without scanning all events.
     */
    private short[][] groupIndices;
    private byte[] tileKeys;
    private byte[] states;
    /**
     * 450-int work array allocated in step 19.
     */
    private int[] drawList;
    /**
     * When not -1, race state 9 resets it and calls removeSelection once elapsed runs out.
     */
    private int selectedItem;
    private BitmapFont interfaceFont1;
    private int elapsed;
    private BitmapFont smallFont;
    /**
     * Countdown in ms: in race state 2 it gates the switch to state 5 and is set to -1 there;
     * state 9 keeps lowering it while it is not negative.
     */
    private int fadeAlpha;
    private BitmapFont smallBlueFont;
    private int distanceToGo;
    private BitmapFont bigBlueFont;
    /**
     * Shown during the loading sequences and dropped once the progress check returns -4096.
     */
    private Image loadingImage;
    private char[] labelOk;
    private int fadeProgress;
    private char[] labelSkip;
    private char[] okLabel;
    private char[] labelBack;
    /**
     * Produced by step 21, then consumed and cleared by step 22, so step 21 must run first.
     */
    private int[] loadedSizes;
    private char[] labelMenu;
    /**
     * Segment badge state in race state 9: 0 idle, 1 blinking, 2 done for the rest of the race.
     */
    private short badgeState;
    private char[] menuLabelC;
    /**
     * Last segment where the badge logic ran; reset to -2 when the lap wraps to segment 0 so the
     * next new-segment test (0 > -1) fires again.
     */
    private int lastFinishSegment;
    private char[] footerText2;
    /**
     * Badge blink time in ms, set to 5000 and lowered by delta while the badge blinks.
     */
    private int restartTimer;
    private char[] altLabel;
    /**
     * Badge visibility, flipped every frame while the badge blinks and false otherwise.
     */
    private boolean confirmed;
    private char[] helpLabel;
    private char[] buffer;
    private char[] downHint;
    private char[] sideHint;
    private int tickCount;
    /**
     * Start times of the two previous frames; the frame delta is their difference, so it lags one
     * frame behind.
     */
    private long lastTime;
    private long currentTime;
    /**
     * Loading steps to run, used as a ring starting at commandIndex with commandsPending steps
     * left; set to null once the last pending step has run.
     */
    private int[] commandQueueIds;
    /**
     * Counts down every frame on the selector screens together with bonus3; each selection change
     * sets the pair to 0 and 3 or to 3 and 0 depending on the direction.
     */
    private int healthLevel;
    /**
     * Race message text, dropped once messageTimer reaches 0.
     */
    private char[][] messageLines2;
    private int commandIndex;
    private int commandsPending;
    /**
     * Zeroed on every frame that has no pending loading steps.
     */
    private int duration;
    /**
     * Reset to 0 in finish state 10 whenever hasAnyUnlocked(16416) is false; while nonzero it
     * stops the finish message from being cut short.
     */
    private int confirmHeld;
    private BitmapFont loadingBar;
    /**
     * currentRow() minus playerDistance, recomputed every race frame.
     */
    private int distanceGap;
    private BitmapFont bigFont;
    /**
     * Bonus animation time in ms, 1000 at start; while it counts down bonusActive flips every
     * frame.
     */
    private int animLength;
    private BitmapFont specialFont;
    private boolean bonusActive;
    private BitmapFont interfaceFont;
    /**
     * Holds distanceGap as captured when a bonus animation starts.
     */
    private int playerSpeed;
    private int nextCommand;
    private int animFrame;
    /**
     * Zeroed, with boostFlag set to 1, when the player's rank changes while progressLevel is below
     * 100.
     */
    private int boostTimer;
    /**
     * Milliseconds until the hazard warning toggles; reloaded from the remaining distance to the
     * hazard.
     */
    private int warningBlink;
    private int trackParam;
    private int baseY;
    /**
     * Time limit in ms for gameMode 2; reaching 0 clamps it and sets gameOver2.
     */
    private int remainingTime;
    /**
     * Width of the first road-row sprite shifted left by 12, divided by its stretch and then by
     * boardSize shifted left by 12, computed in step 25.
     */
    private int scale;
    private int bonusCount3;
    private int messageTimer;
    /**
     * Running total of frame deltas in ms since the loop started.
     */
    public int bonus2;
    public char[] enteredText;
    public char[] displayText;
    public boolean capsLock;
    public char[] messageText;
    /**
     * Sound data per slot filled in step 3; fileNames and rowCounts share the slot index, and
     * every rowCounts entry starts at 1.
     */
    public byte[][] files;
    public String[] fileNames;
    public int[] rowCounts;
    public Object lock;
    public boolean soundOn;
    public int currentSound;
    public BitmapFont currentPage;
    /**
     * Set once step 30 has tried to read save record "a", whether or not it existed;
     * canSaveOptions is set the same way after step 31 and record "b".
     */
    public boolean canSaveState;
    public boolean canSaveOptions;
    public int[] carSpeeds;
    public int bonusCoins;
    public int bestScore;
    public int maxStreak;
    public boolean gameOver2;
    public int currentLap;
    public int menuState;
    /**
     * Used as the car's y extent in the collision tests; distance gives the x extent.
     */
    public int initialDistance;
    public int distance;
    /**
     * Forty shorts with inputHistoryIndex -1 meaning empty, both set up in step 1.
     */
    public short[] inputHistory;
    public int inputHistoryIndex;
    /**
     * Snapshot of the 23 input flag bytes copied from cacheFlags at the start of each frame; the
     * frame reads this copy while cacheFlags keeps changing.
     */
    public byte[] flags;
    /**
     * Counts frames; incremented after each repaint.
     */
    public int frameClock;
    public BitmapFont messageFont;
    public int[] riderBonusA;
    public int[] failures;
    public int coinsOwned;
    public boolean overlayVisible;
    public BitmapFont canvasSprite;
    public BitmapFont arrowSprite;
    public boolean fastMode;
    public BitmapFont bannerSprite;
    public boolean extraCheat;
    public int horizonY;
    public int lastSlot;
    public int bestTime;
    public int bestLevel;
    public int lineSpacing;
    char[] nameBuffer;
    /**
     * Set to -1 after a pause or resume request has been handled.
     */
    long pauseStart;
    char[] playerName;
    String catalogCode;
    String demoModeProperty;
    boolean communityEnabled;
    BitmapFont communityPanel;
    char[][] langStrings;
    char[] langWidths;
    char[] digitChars;
    /**
     * Cars in the race: 18 in gameMode 1, otherwise the player alone; sizes all per-car arrays in
     * step 6.
     */
    int carCount;
    int[][] bestPositions;
    int[] carTraction;
    short[] cupPoints;
    /**
     * Race sub-state under sequence 5: 1 and 11 wait for input, 2 slides the camera in, 3 to 8
     * advance on a timer, 9 runs the race, 10 shows the result and 12 ends when messageTimer
     * expires.
     */
    int currentState;
    boolean advancedMode;
    int currentIndex;
    int difficultyLevel;
    int bonusCount;
    int bestScore2;
    int selectedRider;
    int choiceIndex;
    int raceResult;
    int bonus3;
    /**
     * Guards cacheFlags between the side that writes it and the per-frame snapshot.
     */
    Object inputLock;
    /**
     * Live input flag bytes; after each snapshot, entries equal to 3 or 7 are cleared and other
     * nonzero entries gain bit value 4.
     */
    byte[] cacheFlags;
    BitmapFont measurer;
    BitmapFont garageSprite;
    BitmapFont glyphSprites;
    Image splashImage;
    int difficultyChoice;
    int currentSegment;
    int playerDistance;
    int trackIndex;
    int colorChoice;
    int gameMode;
    /**
     * Race clock in ms passed to updateRace; codes #1989 and #8463 preset it to 359000.
     */
    int bonusTimer;
    /**
     * Per-track values restored from save; a stored zero falls back to getTrackStat(code, 2) * 10
     * * 115 / 100.
     */
    int[] fuelTable;
    /**
     * Per-track values from save; zero entries become ten times track stat 2 at the end of step
     * 30.
     */
    int[] ammo;
    /**
     * Four ints per track, restored from save or built from defaults in step 30.
     */
    int[][] carStats;
    /**
     * When non-negative, entering a new segment starts the bonus animation with this as its frame.
     */
    int bonusIndex;
    byte[] indexMap;
    BitmapFont[] backdropSprites;
    int rewardLevel;
    boolean cheatEnabled;
    int[] gridSeeds;
    int bestScore3;
    int shakeOffset;

    /**
     * Frame loop. Any exception in the update part lands in the Throwable catch, so a failing
     * frame still repaints and waits; a loading step that throws keeps its commandIndex and
     * commandsPending and is tried again on the next frame.
     */
    public final void run()
    {
        // initialize() runs before the first timestamps are taken, so its cost is not charged to
        // the first frame.
        initialize();
        lastFrameTime = System.currentTimeMillis();
        // fpsTimer and framesThisSecond feed the frames-per-second readout in messageLines[0].
        long fpsTimer = System.currentTimeMillis();
        int framesThisSecond = 0;

        while (this.running)
        {
            // nextCommand -1 means no command; 0 and 1 toggle debug readouts directly and any
            // other value indexes commandQueue.
            if (nextCommand != -1)
            {
                switch (nextCommand)
                {
                    // Toggles the frames-per-second line: a non-null placeholder switches the
                    // readout on and the pacing loop overwrites it with the count each second;
                    // null switches it off.
                    case 0: messageLines[0] = (messageLines[0] == null ? "N/A".toCharArray() : null); break;
                    case 1: messageLines[1] = (messageLines[2] = (messageLines[2] == null ? "N/A".toCharArray() : null)); break;
                    default:
                    {
                        String str = (String)commandQueue.elementAt(nextCommand);

                        if (str.equals("#3000"))
                        {
                            // #3000 clears playerName, then saves with argument -1.
                            playerName = null;
                            saveGame(-1);
                        }
                        else if (str.equals("#1983"))
                        {
                            // #1983 starts a race only while currentState is 9.
                            if (currentState == 9) startRace(0, 0, 0);
                        }
                        else if (str.equals("#1989"))
                        {
                            if (currentState == 9)
                            {
                                // #1989 presets the race clock to 359000 before starting, again
                                // only in state 9.
                                bonusTimer = 359000;
                                startRace(0, 0, 0);
                            }
                        }
                        else if (str.equals("#7469"))
                        {
                            cheatEnabled = !cheatEnabled;
                        }
                        else if (str.equals("#6736"))
                        {
                            difficultyLevel = 17;
                        }
                        else if (str.equals("#8463"))
                        {
                            bonusTimer = 359000;
                        }
                        else if (str.equals("#2345"))
                        {
                            staticCheat = !staticCheat;
                        }
                        else if (str.equals("#9668"))
                        {
                            extraCheat = !extraCheat;
                        }
                        else if (str.equals("#8740"))
                        {
                            // #8740 to #8749 copy thresholds[0] to thresholds[9] into bestScore3,
                            // the code's last digit being the index.
                            bestScore3 = thresholds[0];
                        }
                        else if (str.equals("#8741"))
                        {
                            bestScore3 = thresholds[1];
                        }
                        else if (str.equals("#8742"))
                        {
                            bestScore3 = thresholds[2];
                        }
                        else if (str.equals("#8743"))
                        {
                            bestScore3 = thresholds[3];
                        }
                        else if (str.equals("#8744"))
                        {
                            bestScore3 = thresholds[4];
                        }
                        else if (str.equals("#8745"))
                        {
                            bestScore3 = thresholds[5];
                        }
                        else if (str.equals("#8746"))
                        {
                            bestScore3 = thresholds[6];
                        }
                        else if (str.equals("#8747"))
                        {
                            bestScore3 = thresholds[7];
                        }
                        else if (str.equals("#8748"))
                        {
                            bestScore3 = thresholds[8];
                        }
                        else if (str.equals("#8749"))
                        {
                            bestScore3 = thresholds[9];
                        }
                        else if (str.equals("#8786"))
                        {
                            overlayVisible = !overlayVisible;
                        }
                        else if (str.equals("#3242"))
                        {
                            // #3242 switches trackedSelection between -1 and 0.
                            trackedSelection = (trackedSelection < 0 ? 0 : -1);
                        }
                        else if (str.equals("#2667"))
                        {
                            // #2667 steps a debug line index. Outside state 1 the index is offsetX
                            // - 185, or offsetX - 162 when that is negative, and wraps from 13 to
                            // 0; in state 1 it is offsetY - 176 and wraps from 8 to 0. Example:
                            // offsetY 180 gives 4, which advances to 5 and goes to chooseMenuLine.
                            int line;

                            if (currentState != 1)
                            {
                                line = offsetX - 185;

                                if (line < 0)
                                {
                                    line = offsetX - 172 + 10;
                                }
                            }
                            else
                            {
                                line = offsetY - 176;
                            }

                            if (currentState != 1)
                            {
                                if (line >= 8)
                                {
                                    line = (line >= 13 ? 0 : line + 1);
                                }
                                else
                                {
                                    line++;
                                }

                                // chooseMessage turns the stepped index into the new offsetX; the
                                // state 1 branch stores its result in offsetY instead.
                                offsetX = chooseMessage(line);
                            }
                            else
                            {
                                if (line >= 8)
                                {
                                    line = 0;
                                }
                                else
                                {
                                    line++;
                                }

                                offsetY = chooseMenuLine(line);
                            }

                            // active is cleared after either branch.
                            active = false;
                        }
                    }
                }

                // Reset so each command is applied exactly once.
                nextCommand = -1;
            }

            synchronized (inputLock)
            {
                // Copy first, then age the live entries, so this frame sees the bytes exactly as
                // they were left. Example: an entry of 1 is copied as 1 and becomes 5, and on the
                // next frame 5 is copied and stays 5; an entry of 3 is copied once and then
                // cleared.
                System.arraycopy(cacheFlags, 0, flags, 0, 23);

                for (int i = 0; i < 23; i++)
                {
                    if (cacheFlags[i] == 7 ||  cacheFlags[i] == 3)
                    {
                        cacheFlags[i] = 0;
                    }
                    else if (cacheFlags[i] != 0)
                    {
                        cacheFlags[i] |= 4;
                    }
                }
            }

            synchronized (lock2)
            {
                // delta is the gap between the two previous frame starts. On the first two frames
                // one timestamp is still 0, so 62 ms is used; from the third frame on it is
                // currentTime - lastTime, measured one frame late.
                long lastmilis = currentTime - lastTime;

                if (lastTime == 0 || currentTime == 0)
                {
                    lastmilis = 62;
                }

                // Cast to int before use; bonus2 accumulates it as total elapsed time.
                int delta = (int)lastmilis;
                bonus2 += delta;
                lastTime = currentTime;
                currentTime = System.currentTimeMillis();

                try
                {
                    // Loading steps run back to back until 100 ms have passed since loadStart or
                    // none remain, so a long load spreads over several frames while the screen
                    // logic keeps running. At least one step runs per frame, even if it alone
                    // takes longer.
                    if (commandsPending > 0)
                    {
                        long loadStart = System.currentTimeMillis();

                        do
                        {
                            // Each id is a loading step. Several steps read fields written by
                            // others: 26 sets boardSize for 25, 21 produces the sizes for 22, and
                            // 19 resets cycleLength and the buffer size that 20 and 24 depend on.
                            int action = commandQueueIds[commandIndex];
                            switch (action)
                            {
                                case 0:
                                    try
                                    {
                                        // Language table: a short count, then count / 2 pairs of
                                        // UTF strings. The first string of each pair becomes
                                        // langStrings[i] and the first two chars of the second go
                                        // to langWidths[2i] and [2i + 1]; a count of 10 gives 5
                                        // strings and 10 chars.
                                        DataInputStream dis = openStream("/langs.utf8");

                                        try
                                        {
                                            int count = dis.readShort();
                                            langStrings = new char[count / 2][];
                                            langWidths = new char[count];

                                            for (int i = 0; i < langStrings.length; i++)
                                            {
                                                langStrings[i] = dis.readUTF().toCharArray();
                                                System.arraycopy(dis.readUTF().toCharArray(), 0, langWidths, i << 1, 2);
                                            }
                                        }
                                        finally
                                        {
                                            dis.close();
                                        }
                                    }
                                    catch (Exception ex1)
                                    {
                                    }

                                    // Runs even when the language file failed, since the catch
                                    // above swallows the error.
                                    loadText(0);
                                    break;

                                case 1:
                                {
                                    // Step 1 sets base runtime state: option defaults, the random
                                    // seed, input and text buffers, the registered code strings,
                                    // key maps and font objects.
                                    dirty3 = true;
                                    // Read into demoModeProperty; getAppProperty returns null when
                                    // the application descriptor lacks the key.
                                    demoModeProperty = GameMidlet.instance.getAppProperty("UNITYDEMOMODE");
                                    // Square roots of 0..256 in 16.16 fixed point
                                    BitmapFont.sqrtTable = new long[] {0L, 65536L, 92682L, 113512L, 131072L, 146543L, 160530L,
                                            173392L, 185364L, 196608L, 207243L, 217358L, 227023L, 236293L, 245213L,
                                            253820L, 262144L, 270212L, 278046L, 285665L, 293086L, 300324L, 307391L,
                                            314300L, 321060L, 327680L, 334169L, 340535L, 346784L, 352922L, 358955L,
                                            364889L, 370728L, 376476L, 382137L, 387716L, 393216L, 398640L, 403991L,
                                            409272L, 414486L, 419635L, 424722L, 429748L, 434717L, 439629L, 444487L,
                                            449292L, 454047L, 458752L, 463410L, 468021L, 472587L, 477109L, 481589L,
                                            486028L, 490427L, 494786L, 499107L, 503392L, 507640L, 511853L, 516031L,
                                            520176L, 524288L, 528368L, 532417L, 536435L, 540424L, 544383L, 548314L,
                                            552216L, 556091L, 559940L, 563762L, 567558L, 571330L, 575076L, 578798L,
                                            582497L, 586172L, 589824L, 593454L, 597061L, 600647L, 604212L, 607756L,
                                            611279L, 614782L, 618265L, 621729L, 625174L, 628599L, 632006L, 635395L,
                                            638766L, 642119L, 645455L, 648773L, 652075L, 655360L, 658629L, 661881L,
                                            665118L, 668339L, 671544L, 674734L, 677910L, 681070L, 684216L, 687347L,
                                            690465L, 693568L, 696657L, 699733L, 702795L, 705844L, 708880L, 711903L,
                                            714913L, 717911L, 720896L, 723869L, 726829L, 729778L, 732715L, 735640L,
                                            738553L, 741455L, 744346L, 747225L, 750094L, 752951L, 755798L, 758634L,
                                            761460L, 764275L, 767079L, 769874L, 772658L, 775432L, 778197L, 780952L,
                                            783697L, 786432L, 789158L, 791875L, 794582L, 797280L, 799969L, 802649L,
                                            805320L, 807982L, 810636L, 813280L, 815917L, 818544L, 821164L, 823775L,
                                            826378L, 828972L, 831559L, 834137L, 836708L, 839270L, 841825L, 844372L,
                                            846912L, 849444L, 851968L, 854485L, 856994L, 859497L, 861991L, 864479L,
                                            866960L, 869433L, 871900L, 874359L, 876812L, 879258L, 881697L, 884129L,
                                            886555L, 888974L, 891386L, 893792L, 896191L, 898584L, 900971L, 903351L,
                                            905726L, 908093L, 910455L, 912811L, 915160L, 917504L, 919842L, 922173L,
                                            924499L, 926819L, 929133L, 931442L, 933744L, 936041L, 938333L, 940619L,
                                            942899L, 945174L, 947443L, 949707L, 951965L, 954219L, 956466L, 958709L,
                                            960946L, 963179L, 965406L, 967627L, 969844L, 972056L, 974263L, 976464L,
                                            978661L, 980853L, 983040L, 985222L, 987399L, 989572L, 991740L, 993903L,
                                            996061L, 998215L, 1000364L, 1002508L, 1004648L, 1006783L, 1008914L,
                                            1011040L, 1013162L, 1015279L, 1017392L, 1019501L, 1021605L, 1023705L,
                                            1025801L, 1027892L, 1029979L, 1032062L, 1034141L, 1036215L, 1038286L,
                                            1040352L, 1042414L, 1044472L, 1046526L, 1048576L};
                                    // The null check keeps an existing generator, but it is
                                    // reseeded from the clock either way.
                                    long seed = System.currentTimeMillis();

                                    if (random == null)
                                    {
                                        random = new Random(0L);
                                    }

                                    random.setSeed(seed);
                                    currentPage = new BitmapFont(false, false, false);
                                    // Ten empty score slots.
                                    scoreSlots = new int[10];
                                    inputHistoryIndex = -1;
                                    inputHistory = new short[40];
                                    nameBuffer = new char[0];
                                    // Sound starts off here; step 31 may switch it on from the
                                    // options record.
                                    setSound(false);
                                    // Registers the code strings that the dispatch at the top of
                                    // the frame compares against.
                                    addCommand("#3000");
                                    addCommand("#8463");
                                    addCommand("#1983");
                                    addCommand("#1989");
                                    addCommand("#7469");
                                    addCommand("#6736");
                                    addCommand("#2264");
                                    addCommand("#2345");
                                    addCommand("#8740");
                                    addCommand("#8741");
                                    addCommand("#8742");
                                    addCommand("#8743");
                                    addCommand("#8744");
                                    addCommand("#8745");
                                    addCommand("#8746");
                                    addCommand("#8747");
                                    addCommand("#8748");
                                    addCommand("#8749");
                                    addCommand("#9668");
                                    addCommand("#8786");
                                    addCommand("#3242");
                                    addCommand("#2667");
                                    // Header, choice and language start at -1 defaults; steps 30
                                    // and 31 overwrite them from saved records.
                                    setHeader(-1, "", "");
                                    choiceIndex = -1;
                                    setLanguage(-1);
                                    // Digit glyphs, indexed by digit value.
                                    digitChars = "0123456789".toCharArray();
                                    upperKeyMap = new char[][] { "_".toCharArray(), "0".toCharArray(), "1".toCharArray(),
                                            "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(),
                                            "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(),
                                            "TUV8".toCharArray(), "WXYZ9".toCharArray() };
                                    lowerKeyMap = new char[][] { "_".toCharArray(), "0".toCharArray(), "1".toCharArray(),
                                            "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
                                            "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
                                            "tuv8".toCharArray(), "wxyz9".toCharArray() };
                                    // Text entry starts in upper case with empty buffers and a
                                    // 10-character limit.
                                    capsLock = true;
                                    enteredText = new char[0];
                                    displayText = new char[0];
                                    charLimit = 10;
                                    lineSpacing = 15;
                                    lineSpacing = 8;
                                    // Font objects bound to numeric ids 72, 73, 41, 40, 9, 10 and
                                    // 42, the same ids whose glyph data step 33 loads.
                                    smallFont = new BitmapFont(72, false);
                                    bigFont = new BitmapFont(73, false);
                                    specialFont = new BitmapFont(41, false);
                                    interfaceFont = new BitmapFont(40, false);
                                    bigBlueFont = new BitmapFont(9, false);
                                    smallBlueFont = new BitmapFont(10, false);
                                    interfaceFont1 = new BitmapFont(42, false);
                                    // copyDefaults runs here and again inside step 30 while the
                                    // saved record is read.
                                    copyDefaults();
                                    break;
                                }

                                case 2:
                                    // Step 2 loads the splash image and sets countdown.
                                    splashImage = loadImage("/splash.png");
                                    countdown = 10;
                                    break;

                                case 4:
                                    // Step 4 loads menu text set 1, drops cached font data and
                                    // images, then reloads menu assets; the three rider sprites
                                    // load only while still null, so repeating this step keeps
                                    // them.
                                    loadText(1);
                                    BitmapFont.releaseCache();

                                    BitmapFont.releaseImages();

                                    loadMenuAssets(true);

                                    if (measurer == null)
                                    {
                                        measurer = BitmapFont.load("/ridersmenu.uspac", "/ridersmenu1.png,/ridersmenu2.png,/ridersmenu3.png,/ridersmenuflags.png,/fontrider.png");
                                    }

                                    if (garageSprite == null)
                                    {
                                        garageSprite = BitmapFont.load("/garage.uspac", "/garage.png");
                                    }

                                    if (glyphSprites == null)
                                    {
                                        glyphSprites = BitmapFont.load("/riderfont.uspac", "/fontrider.png");
                                    }
                                    break;

                                case 3:
                                {
                                    // Nine sound slots given as path and MIME type pairs; a slot
                                    // index is half the array position, so the beep file listed
                                    // twice fills slots 3 and 8.
                                    String[] audio =
                                    {
                                        "/menu.mid", "audio/midi",
                                        "/lose.mid", "audio/midi",
                                        "/win.mid", "audio/midi",
                                        "/beep_high.mid", "audio/midi",
                                        "/beep_low.mid", "audio/midi",
                                        "/tune1.mid", "audio/midi",
                                        "/tune2.mid", "audio/midi",
                                        "/tune3.mid", "audio/midi",
                                        "/beep_high.mid", "audio/midi"
                                    };

                                    int soundCount = audio.length / 2;
                                    files = new byte[soundCount][];
                                    fileNames = new String[soundCount];
                                    rowCounts = new int[soundCount];

                                    for (int i = 0; i < soundCount; i++)
                                    {
                                        // Every slot starts with a row count of 1.
                                        rowCounts[i] = 1;
                                    }

                                    currentSound = -1;
                                    lock = new Object();

                                    for (int i = 0; i < audio.length; i += 2)
                                    {
                                        // A slot is first filled from the whole file's bytes; only
                                        // when loadSoundData reports failure is the streamed
                                        // loader tried, and its exceptions are dropped so one bad
                                        // file leaves only that slot empty.
                                        if (audio[i] != "" && files[i / 2] == null && !loadSoundData(readBytes(audio[i]), audio[i + 1], i / 2))
                                        {
                                            int slot = i / 2;

                                            if (slot >= 0)
                                            {
                                                try
                                                {
                                                    loadSoundStream(openResource(audio[i]), audio[i + 1], slot);
                                                }
                                                catch (Exception ex)
                                                {
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                                case 5:
                                    // Step 5 drops scores and requests a collection before loading
                                    // text set 2.
                                    scores = null;
                                    System.gc();
                                    loadText(2);
                                    break;

                                case 6:
                                    // Step 6 sizes every per-car array from carCount: 18 cars in
                                    // gameMode 1, otherwise 1.
                                    carCount = gameMode == 1 ? 18 : 1;

                                    actionOrder = new int[carCount];
                                    positions = new int[carCount][2];
                                    bestPositions = new int[carCount][2];
                                    carTraction = new int[carCount];
                                    carSpeeds = new int[carCount];
                                    bestTimes2 = new int[carCount];
                                    maxSpeeds = new int[carCount];
                                    baseNotes = new short[carCount];
                                    cachedOffsets = new int[carCount];
                                    indexMap2 = new int[18];

                                    // Reorders the 18 grid seeds so the player's comes first:
                                    // riders before playerRider shift up one slot and riders after
                                    // it keep theirs. Example, playerRider 5: seeds 0..4 go to
                                    // 1..5, seed 5 to 0 and seeds 6..17 stay, filling each slot
                                    // once.
                                    for (int i = 0; i < 18; i++)
                                    {
                                        if (i == playerRider) indexMap2[0] = gridSeeds[playerRider];
                                        else if (i < playerRider) indexMap2[i + 1] = gridSeeds[i];
                                        else indexMap2[i] = gridSeeds[i];
                                    }

                                    // Steps 6 to 18 all hand their own step number to
                                    // loadOpponents.
                                    loadOpponents(action);
                                    break;

                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 16:
                                case 18:
                                    loadOpponents(action);
                                    break;

                                case 19:
                                    // Step 19 resets shared buffers before a track loads: the
                                    // buffer size restarts at 0 for step 24 and cycleLength
                                    // restarts for step 20's sum.
                                    BitmapFont.bufferSize = 0;
                                    BitmapFont.buffer = null;
                                    resetRaceState();
                                    cycleLength = 0;
                                    drawList = new int[450];
                                    activeSegment = -1;
                                    // Fifteen three-int slots, with slotIndex starting at the last
                                    // one.
                                    BitmapFont.slots = new int[15][];

                                    for (int i = 0; i < BitmapFont.slots.length; i++)
                                    {
                                        BitmapFont.slots[i] = new int[3];
                                    }

                                    BitmapFont.slotIndex = BitmapFont.slots.length - 1;
                                    initArrays();
                                    break;

                                case 20:
                                {
                                    // Step 20 parses the binary track file strictly in file order:
                                    // sections, a skipped byte block, segments, events, grid
                                    // placement, objects, then parameter blocks. A read error
                                    // leaves everything after it unchanged, and setLevelData and
                                    // prepareTrack still run.
                                    int track = codeTable[trackIndex];

                                    try
                                    {
                                        // A file name is supplied only for track code 0.
                                        DataInputStream dataInput = openStream(track == 0 ? "?30?" : null);

                                        try
                                        {
                                            // indexMap lists, in lap order, which segment each
                                            // section uses.
                                            int sectionCount = dataInput.readUnsignedByte();
                                            indexMap = new byte[sectionCount];

                                            for (int i = 0; i < sectionCount; i++)
                                            {
                                                indexMap[i] = dataInput.readByte();
                                            }

                                            // Both tables start at -1, meaning no events, and are
                                            // filled after sorting.
                                            firstSegment = new short[sectionCount + 1];
                                            endIndex = new short[sectionCount + 1];
                                            for (int i = 0; i < sectionCount + 1; i++)
                                            {
                                                firstSegment[i] = endIndex[i] = -1;
                                            }

                                            int skippedCount = dataInput.readUnsignedByte();
                                            byte[] skipped = new byte[skippedCount];

                                            for (int i = 0; i < skippedCount; i++)
                                            {
                                                skipped[i] = dataInput.readByte();
                                            }

                                            int segmentCount = dataInput.readUnsignedByte();
                                            tileWidths = new int[segmentCount];
                                            curveRadius = new int[segmentCount];
                                            deltas = new int[segmentCount];
                                            flagTable = new byte[segmentCount];

                                            // Per segment: one ignored byte, a flag byte, then
                                            // curve, delta and width shorts. Widths and deltas are
                                            // shifted left by 13; the curve is shifted and then
                                            // halved, so curve 4 becomes 32768 * 50 / 100 = 16384.
                                            for (int i = 0; i < segmentCount; i++)
                                            {
                                                dataInput.readUnsignedByte();
                                                flagTable[i] = (byte)dataInput.readUnsignedByte();

                                                short curve = dataInput.readShort();
                                                short delta1 = dataInput.readShort();
                                                tileWidths[i] = dataInput.readShort() << 13;
                                                curveRadius[i] = ((curve << 13) * 50 / 100);

                                                // Curved segments have their width capped at
                                                // BitmapFont.mul of the radius magnitude and 19301;
                                                // straight segments keep the file width.
                                                if (curve != 0)
                                                {
                                                    int limit = BitmapFont.mul(Math.abs(curveRadius[i]), 19301);

                                                    if (tileWidths[i] > limit)
                                                    {
                                                        tileWidths[i] = limit;
                                                    }
                                                }

                                                deltas[i] = delta1 << 13;
                                            }

                                            // Events are seven ints each, and this loop fills
                                            // kind, lane, position and segment. An event whose
                                            // segment lies past the last one is moved to the last
                                            // segment at position 0.
                                            short eventCount = dataInput.readShort();
                                            int[] events = new int[eventCount * 7];

                                            for (int i = 0; i < eventCount * 7; i += 7)
                                            {
                                                int kind = dataInput.readUnsignedByte();
                                                byte lane = dataInput.readByte();
                                                int seg = dataInput.readUnsignedByte();
                                                short wl = dataInput.readShort();

                                                if (seg >= segmentCount)
                                                {
                                                    wl = 0;
                                                    seg = segmentCount - 1;
                                                }

                                                events[i]     = kind;
                                                events[i + 1] = lane;
                                                events[i + 2] = wl;
                                                events[i + 3] = seg;
                                            }

                                            // expandEvents is called twice: first with true to get
                                            // the final event count, then on the enlarged array.
                                            // total adds 20 slots for the 18 grid events and the
                                            // two lap markers written below.
                                            int expanded = expandEvents(events, eventCount, true);
                                            int total = expanded + 20;
                                            int[] allEvents = new int[total * 7];
                                            System.arraycopy(events, 0, allEvents, 0, eventCount * 7);
                                            System.gc();

                                            for (int i = 0; i < total; i++)
                                            {
                                                // Before the second expansion every record gets link
                                                // -1 and an id equal to its index; the id travels
                                                // with the record through the sort so links can be
                                                // resolved afterwards.
                                                allEvents[i * 7 + 4] = -1;
                                                allEvents[i * 7 + 5] = i;
                                            }

                                            eventOffset = new int[total];
                                            eventKind   = new byte[total];
                                            eventPos    = new int[total];
                                            heights     = new short[total];
                                            linkedEvent = new short[total];
                                            expandEvents(allEvents, eventCount, false);
                                            // gridStep is the position gap between grid slots;
                                            // gridSide 1 mirrors the lanes.
                                            byte gridStep = dataInput.readByte();
                                            byte gridSide = dataInput.readByte();
                                            colorIndices = new int[36];
                                            int lastSection = indexMap.length - 1;
                                            int lastWidth = tileWidths[lastSection];
                                            int halfWidth = lastWidth / 2;
                                            // Chosen so slot i sits at position (halfWidth >> 12)
                                            // - 1 - i * gridStep: with halfWidth >> 12 equal to
                                            // 100 and gridStep 2, slot 0 is at 99 and slot 17 at
                                            // 65.
                                            int gridBase = (halfWidth >> 12) - 18 * gridStep + gridStep;

                                            // Starting grid: 18 slots, three per row
                                            for (int i = 0; i < 18; i++)
                                            {
                                                int[] slot = new int[2];
                                                boolean flipped = gridSide == 1;
                                                int row = -1 + (17 - i) * gridStep;
                                                // Lane per slot: i % 3 == 0 gives 25, 1 gives 0 and
                                                // 2 gives -25, all negated when gridSide is 1.
                                                int lane = (!flipped ? 25 : -25);

                                                if (i % 3 != 0)
                                                {
                                                    lane = (i % 3 != 1 ? -lane : 0);
                                                }

                                                int base = (expanded + i) * 7;

                                                slot[0] = row;
                                                slot[1] = lane;

                                                // Grid events use kind 90 and segment number
                                                // lastSection.
                                                allEvents[base] = 90;
                                                allEvents[base + 1] = slot[1];
                                                allEvents[base + 3] = lastSection;
                                                allEvents[base + 2] = slot[0] + gridBase;
                                                // Each slot's pair holds a lateral value (lane 25
                                                // gives 32768 * 25 / 30 = 27306) and its distance
                                                // from the lap start: the widths of all sections
                                                // before the first entry equal to lastSection, plus
                                                // the slot's position scaled by lastWidth over
                                                // halfWidth.
                                                colorIndices[i << 1] = (32768 * slot[1] / 30);
                                                int offset = 0;

                                                for (int k = 0; indexMap[k] != lastSection; k++)
                                                {
                                                    offset += tileWidths[indexMap[k]];
                                                }

                                                offset += BitmapFont.mulDiv(allEvents[base + 2] + 1 << 12, lastWidth, halfWidth);
                                                colorIndices[(i << 1) + 1] = offset;
                                            }

                                            // Two marker events, kinds 99 and 91, take the final
                                            // two slots at position 0; lastSection + 1 always
                                            // equals indexMap.length here, so both land in segment
                                            // 0.
                                            int marker = (expanded + 18) * 7;
                                            allEvents[marker] = 99;
                                            allEvents[marker + 1] = 0;
                                            allEvents[marker + 3] = (lastSection + 1 == indexMap.length ? 0 : lastSection + 1);
                                            allEvents[marker + 2] = 0;
                                            allEvents[marker + 7] = 91;
                                            allEvents[marker + 8] = 0;
                                            allEvents[marker + 10] = (lastSection + 1 == indexMap.length ? 0 : lastSection + 1);
                                            allEvents[marker + 9] = 0;
                                            // Exchange sort: slot i is compared with every later
                                            // slot and whole seven-int records are swapped, giving
                                            // ascending segment, then position, then kind. It is
                                            // quadratic in the event count and runs once per track
                                            // load.
                                            int[] swap = new int[7];

                                            // Sort by segment, then position, then kind
                                            for (int i = 0; i < total; i++)
                                            {
                                                for (int j = i + 1; j < total; j++)
                                                {
                                                    if (allEvents[i * 7 + 3] > allEvents[j * 7 + 3] ||
                                                        allEvents[i * 7 + 3] == allEvents[j * 7 + 3] &&
                                                        allEvents[i * 7 + 2] > allEvents[j * 7 + 2] ||
                                                        allEvents[i * 7 + 3] == allEvents[j * 7 + 3] &&
                                                        allEvents[i * 7 + 2] == allEvents[j * 7 + 2] &&
                                                        allEvents[i * 7] > allEvents[j * 7])
                                                    {
                                                        System.arraycopy(allEvents, i * 7, swap, 0, 7);
                                                        System.arraycopy(allEvents, j * 7, allEvents, i * 7, 7);
                                                        System.arraycopy(swap, 0, allEvents, j * 7, 7);
                                                    }
                                                }
                                            }

                                            // Turn links to original ids into links to sorted positions
                                            for (int i = 0; i < total; i++)
                                            {
                                                // Linear search for the record whose original id
                                                // matches the link; a link with no match keeps its
                                                // old value.
                                                int linked = allEvents[i * 7 + 4];

                                                if (linked >= 0)
                                                {
                                                    for (int j = 0; j < total; j++)
                                                    {
                                                        if (allEvents[j * 7 + 5] != linked)
                                                        {
                                                            continue;
                                                        }

                                                        allEvents[i * 7 + 4] = j;
                                                        break;
                                                    }
                                                }
                                            }

                                            for (int i = 0; i < total; i++)
                                            {
                                                int base = i * 7;
                                                int kind = allEvents[base];
                                                int lane = allEvents[base + 1];
                                                int seg = allEvents[base + 3];
                                                // The position is shifted left by 12, scaled by
                                                // segWidth over segWidth / 2 and capped at the
                                                // segment width; the lane becomes lane * 32768 / 30.
                                                int position = allEvents[base + 2] << 12;
                                                int link = allEvents[base + 4];
                                                int segWidth = tileWidths[seg];
                                                int offset = BitmapFont.mulDiv(position, segWidth, segWidth / 2);

                                                if (offset > segWidth)
                                                {
                                                    offset = segWidth;
                                                }

                                                int lanePos = (lane << 15) / 30;

                                                // Records are sorted by segment, so the first and
                                                // last hit per segment bound a contiguous range.
                                                if (firstSegment[seg] == -1)
                                                {
                                                    firstSegment[seg] = (short)i;
                                                }

                                                endIndex[seg] = (short)i;
                                                eventOffset[i] = offset;
                                                eventKind[i]  = (byte)kind;
                                                eventPos[i] = lanePos;
                                                // heights receives the remapped link index;
                                                // linkedEvent starts at -1.
                                                heights[i] = (short)link;
                                                linkedEvent[i] = -1;
                                            }

                                            // Two passes bucket pickup events by segment: the
                                            // first counts per segment to size each array, the
                                            // second fills them in sorted order with groupFill as
                                            // the write cursor.
                                            int[] groupSizes = new int[segmentCount];

                                            for (int i = 0; i < total; i++)
                                            {
                                                if (BitmapFont.isPickup(allEvents[i * 7]))
                                                {
                                                    groupSizes[allEvents[i * 7 + 3]]++;
                                                }
                                            }

                                            groupIndices = new short[segmentCount][];

                                            for (int i = 0; i < segmentCount; i++)
                                            {
                                                groupIndices[i] = new short[groupSizes[i]];
                                            }

                                            int[] groupFill = new int[segmentCount];

                                            for (int i = 0; i < total; i++)
                                            {
                                                if (BitmapFont.isPickup(allEvents[i * 7]))
                                                {
                                                    int seg = allEvents[i * 7 + 3];
                                                    short[] group = groupIndices[seg];
                                                    int index = groupFill[seg]++;
                                                    group[index] = (short)i;
                                                }
                                            }

                                            // Track objects are three bytes each (kind, segment,
                                            // position); out-of-range segments are clamped like
                                            // events, and objects of kind 6 are counted to size
                                            // bandColors.
                                            short objectCount = dataInput.readShort();
                                            tileKeys = new byte[objectCount];
                                            cellDistances = new int[objectCount];
                                            states = new byte[objectCount];
                                            int bandTotal = 0;

                                            for (int i = 0; i < objectCount; i++)
                                            {
                                                int kind = dataInput.readUnsignedByte();
                                                int seg = dataInput.readUnsignedByte();
                                                int position = dataInput.readUnsignedByte();

                                                if (seg >= segmentCount)
                                                {
                                                    position = 0;
                                                    seg = segmentCount - 1;
                                                }

                                                if (kind == 6)
                                                {
                                                    bandTotal++;
                                                }

                                                int segWidth = tileWidths[seg];
                                                int offset = BitmapFont.mulDiv(position << 12, segWidth, segWidth / 2);
                                                tileKeys[i] = (byte)seg;
                                                cellDistances[i]  = offset;
                                                states[i] = (byte)kind;
                                            }

                                            bandCount = bandTotal + 1;
                                            bandColors = new int[bandCount];

                                            // Summed over sections, not segments, so a segment
                                            // used twice in the lap counts twice.
                                            for (int i = 0; i < sectionCount; i++)
                                            {
                                                cycleLength += tileWidths[indexMap[i]];
                                            }

                                            segmentParams = new int[dataInput.readUnsignedByte()];

                                            for (int i = 0; i < segmentParams.length; i++)
                                            {
                                                segmentParams[i] = dataInput.readInt();
                                            }

                                            // Exactly 17 coefficients are read; the file stores no
                                            // count for them.
                                            coefficients = new int[17];

                                            for (int i = 0; i < coefficients.length; i++)
                                            {
                                                coefficients[i] = dataInput.readInt();
                                            }

                                            dataInput.readUnsignedByte();
                                            dataInput.readBoolean();

                                            int[] extra = new int[dataInput.readUnsignedByte()];

                                            for (int i = 0; i < extra.length; i++)
                                            {
                                                extra[i] = dataInput.readInt();
                                            }

                                            sectorIds = new int[dataInput.readUnsignedByte()];

                                            for (int i = 0; i < sectorIds.length; i++)
                                            {
                                                sectorIds[i] = dataInput.readInt();
                                            }

                                            trackParam = dataInput.readUnsignedByte();
                                            int baseShare = dataInput.readUnsignedByte();
                                            int markerShare = dataInput.readUnsignedByte();
                                            // Shares are percentages of the lap, divided first:
                                            // cycleLength 8192050 with share 25 gives 81920 * 25 =
                                            // 2048000.
                                            baseY = cycleLength / 100 * baseShare;
                                            markerDistance = cycleLength / 100 * markerShare;
                                            bonusCount3 = dataInput.readUnsignedByte();
                                        }
                                        finally
                                        {
                                            dataInput.close();
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                    }

                                    // Both run after the try block, so they also run when parsing
                                    // failed part way.
                                    setLevelData(trackIndex, null);
                                    prepareTrack();
                                }

                                break;

                                case 21:
                                    // Step 21 computes the four backdrop sizes that step 22
                                    // consumes.
                                    loadedSizes = BitmapFont.computeSizes(this);
                                    break;

                                case 22:
                                {
                                    int[] sizes = loadedSizes;

                                    backdropSprites = new BitmapFont[4];

                                    // Backdrop k loads only when its size is nonzero; k = 2 has no
                                    // files, so backdropSprites[2] stays null.
                                    for (int k = 0; k < 4; k++)
                                    {
                                        if (sizes[k] == 0) continue;

                                        String path = null;
                                        String png = null;
                                        switch (k)
                                        {
                                            case 0:
                                                png = "/iplaylogo.png";
                                                path = "/iplaylogo.uspac";
                                                break;
                                            case 1:
                                                png = "/motogp1.png";
                                                path = "/motogp1.uspac";
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                path = "/tribunefarad.uspac";
                                                png = "/tribunefarad.png";
                                                break;
                                        }

                                        if (path != null)
                                        {
                                            backdropSprites[k] = new BitmapFont(path,
                                                                                png,
                                                                                4096,
                                                                                sizes[k],
                                                                                sizes[k], 10);
                                        }
                                    }

                                    // Cleared so a later step 22 cannot reuse stale sizes without
                                    // a fresh step 21.
                                    loadedSizes = null;
                                }

                                break;

                                case 23:
                                    // Step 23 passes the current track code to loadTrack.
                                    loadTrack(codeTable[trackIndex]);
                                    break;

                                case 24:
                                    // Step 24 allocates the shared buffer at whatever
                                    // BitmapFont.bufferSize holds now; step 19 reset it to 0.
                                    BitmapFont.buffer = new int[BitmapFont.bufferSize];
                                    break;

                                case 25:
                                {
                                    int track = codeTable[trackIndex];
                                    // Step 25 builds one road-row sprite per screen row: count
                                    // covers board rows from fromScreenX(0, 286720) up to
                                    // boardSize inclusive, and menuItems2 gets one blended sprite
                                    // per two rows.
                                    int count = boardSize - fromScreenX(0, 286720) + 1;
                                    carSprites = new BitmapFont[count];
                                    menuItems2 = new BitmapFont[count / 2 + 1];
                                    String userCar = null;

                                    switch (track)
                                    {
                                        case 0:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 1:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 2:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 3:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 4:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 5:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 6:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 7:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 8:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 9:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 10:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 11:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 12:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 13:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 14:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 15:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 16:
                                            userCar = "/track00asphalt.png";
                                            break;
                                        case 17:
                                            userCar = "/track00asphalt.png";
                                            break;
                                    }

                                    // The blend image and its palette are shared by all rows,
                                    // while each row gets its own copy of the asphalt bytes to
                                    // build from.
                                    byte[] blend = readBytes("/blendtrack.png");
                                    Object palette = decodePalette(blend, 2105376, 4096);
                                    byte[] asphalt = readBytes(userCar);

                                    for (int i = 0; i < count; i++)
                                    {
                                        byte[] copy = new byte[asphalt.length];
                                        System.arraycopy(asphalt, 0, copy, 0, asphalt.length);
                                        // Row i uses board row boardSize - i; stretch is twice
                                        // ratioOf(16384, boardX), since * 32768 / 16384 doubles
                                        // it.
                                        int boardX = toBoardX(boardSize - i, 0);
                                        int stretch = ((ratioOf(16384, boardX) * 32768) / 16384);
                                        int strength = computeStrength(boardX);
                                        carSprites[i] = new BitmapFont(copy,
                                                                       stretch,
                                                                       4096,
                                                                       coefficients[16],
                                                                       strength,
                                                                       false);

                                        // Only the first row of each pair builds the blended
                                        // sprite; the second finds the slot already filled.
                                        if (blend != null && menuItems2[i / 2] == null)
                                        {
                                            // Width and height from the PNG IHDR chunk
                                            int headerOffset = findChunkOffset(blend, 8, 1229472850) + 4 + 4;
                                            int sourceWidth = readInt(blend, headerOffset);
                                            // The shift pair keeps the low 20 bits of the height
                                            // and sign-extends them.
                                            int sourceHeight = readInt(blend, headerOffset + 4) << 12 >> 12;
                                            int targetWidth = sourceWidth * stretch >> 12;
                                            BitmapFont blended;

                                            if (targetWidth > 0 && sourceHeight > 0)
                                            {
                                                int pixel = 0;
                                                // Raw palette indices from the PNG IDAT chunk
                                                int dataOffset = findChunkOffset(blend, 8, 1229209940) + 4 + 4 + 7;
                                                // Nearest-neighbour sampling: the source column is
                                                // col * stepX >> 12 and the source row row * stepY
                                                // >> 12; each source scanline is taken as
                                                // sourceWidth + 1 bytes with its first byte skipped,
                                                // and the byte modulo the palette length keeps the
                                                // lookup inside the palette.
                                                int[] pixels = new int[targetWidth * sourceHeight];
                                                int stepX = BitmapFont.div(4096, stretch);
                                                int stepY = BitmapFont.div(4096, 4096);

                                                for (int row = 0; row < sourceHeight; row++)
                                                {
                                                    for (int col = 0; col < targetWidth; col++, pixel++)
                                                    {
                                                        pixels[pixel] = ((int[]) palette)[(blend[dataOffset + ((row * stepY >> 12) * (sourceWidth + 1) + (col * stepX >> 12) + 1)] & 0xff) % ((int[]) palette).length];
                                                    }
                                                }

                                                blended = new BitmapFont(pixels, targetWidth, sourceHeight, true);
                                            }
                                            else
                                            {
                                                blended = null;
                                            }

                                            menuItems2[i / 2] = blended;
                                        }

                                        if (i == 0)
                                        {
                                            // scale is taken from row 0 only: its image width
                                            // shifted left by 12, divided by its stretch and then
                                            // by boardSize shifted left by 12.
                                            scale = carSprites[0].image.getWidth() << 12;
                                            scale = BitmapFont.div(scale, stretch);
                                            scale = BitmapFont.div(scale, boardSize << 12);
                                        }
                                    }

                                    // Eight per-row arrays, one entry per board row.
                                    eventParam = new short[boardSize];
                                    colTable = new short[boardSize];
                                    byteTable = new byte[boardSize];
                                    eventDecay = new short[boardSize];
                                    dataBlock = new byte[boardSize];
                                    carDamage = new short[boardSize];
                                    carColors = new byte[boardSize];
                                    carPositions = new int[boardSize];
                                    break;
                                }

                                case 26:
                                {
                                    // Step 26 sets boardSize and the horizon line, found by
                                    // measuring the background's bottom bound up from the canvas
                                    // bottom; the HUD starts on the same line. bannerSprite is
                                    // cleared here and loaded by step 36.
                                    boardSize = Math.min(width, height);
                                    bannerSprite = null;
                                    headerFont = BitmapFont.load("?92?", "?93?");
                                    backgroundSprite = BitmapFont.load("?94?", "?95?,?96?");

                                    int bottom = backgroundSprite.getBounds(0, bounds)[3];
                                    horizonY = height - bottom;

                                    hudOffset = horizonY;
                                }

                                break;

                                case 27:
                                    canvasSprite = BitmapFont.load("?99?", "?910?");
                                    break;

                                case 28:
                                    arrowSprite = BitmapFont.load("?911?", "?912?");
                                    break;

                                case 36:
                                    bannerSprite = BitmapFont.load("?97?", "?98?");
                                    break;

                                case 29:
                                    // Step 29 creates the community panel and reads an application
                                    // property into catalogCode.
                                    communityPanel = new BitmapFont(false);
                                    catalogCode = GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
                                    communityEnabled = true;
                                    break;

                                case 30:
                                {
                                    // Step 30 restores progress record "a", whose layout is the
                                    // read order below. A short or damaged record stops at the
                                    // failing read, keeping the values read so far and leaving the
                                    // rest as they were.
                                    byte[] record = readRecord("a");

                                    if (record != null)
                                    {
                                        ByteArrayInputStream bais = new ByteArrayInputStream(record);
                                        DataInputStream dis = new DataInputStream(bais);

                                        try
                                        {
                                            try
                                            {
                                                nameBuffer = dis.readUTF().toCharArray();
                                                playerName = dis.readUTF().toCharArray();

                                                setHeader(dis.readInt(), dis.readUTF(), dis.readUTF());

                                                currentIndex = dis.readInt();
                                                difficultyLevel = dis.readInt();
                                                short[] counts = new short[18];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    counts[i] = dis.readShort();
                                                }

                                                itemCounts = counts;

                                                bonusCount = dis.readInt();
                                                bestScore2 = dis.readInt();
                                                bestScore = dis.readInt();
                                                bonusCoins = dis.readInt();
                                                maxStreak = dis.readInt();
                                                bestScore3 = dis.readInt();
                                                bestTime = dis.readInt();
                                                bestLevel = dis.readInt();
                                                coinsOwned = dis.readInt();
                                                dis.readInt();
                                                blinkVal = dis.readInt();

                                                int[] fuel = new int[18];
                                                int[] ammoRead = new int[18];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    fuel[i] = dis.readInt();

                                                    if (fuel[i] == 0)
                                                    {
                                                        // A stored zero means unset and becomes
                                                        // getTrackStat(code, 2) * 10 * 115 / 100; track stat
                                                        // 20 gives 230.
                                                        fuel[i] = getTrackStat(codeTable[i], 2) * 10 * 115 / 100;
                                                    }

                                                    ammoRead[i] = dis.readInt();
                                                }

                                                fuelTable = fuel;
                                                ammo = ammoRead;

                                                // copyDefaults runs between the ammo and bonus5
                                                // reads; cupPoints is then read to whatever length
                                                // it has at that point.
                                                copyDefaults();

                                                bonus5 = dis.readInt();

                                                for (int i = 0; i < cupPoints.length; i++)
                                                {
                                                    short s = dis.readShort();
                                                    cupPoints[i] = s;
                                                }

                                                lastSlot = dis.readInt();

                                                int[] levelData = new int[18];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    levelData[i] = dis.readInt();
                                                }

                                                // The 18 saved level values are applied to slot
                                                // lastSlot.
                                                setLevelData(lastSlot, levelData);
                                                riderBonusA = new int[18];
                                                failures = new int[18];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    riderBonusA[i] = dis.readShort();
                                                    failures[i] = dis.readShort();
                                                }

                                                finished = dis.readBoolean();

                                                carStats = new int[18][];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    carStats[i] = new int[4];

                                                    for (int j = 0; j < 4; j++)
                                                    {
                                                        carStats[i][j] = dis.readInt();
                                                    }
                                                }

                                                currentLevel = dis.readInt();
                                            }
                                            finally
                                            {
                                                dis.close();
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                        }
                                    }

                                    // Set whether or not a record was found, so saving is possible
                                    // after this step.
                                    canSaveState = true;

                                    // Zero ammo entries become ten times track stat 2.
                                    for (int i = 0; i < 18; i++)
                                    {
                                        if (ammo[i] == 0)
                                        {
                                            ammo[i] = 10 * getTrackStat(codeTable[i], 2);
                                        }
                                    }

                                    // Without saved stats each track gets defaults: entry 0 is ten
                                    // times track stat 2, and entries 1 to 3 take shortTable
                                    // columns 3 to 5 times 10 * 115 / 100, so a table value of 8
                                    // becomes 92.
                                    if (carStats == null)
                                    {
                                        carStats = new int[18][];

                                        for (int i = 0; i < 18; i++)
                                        {
                                            carStats[i] = new int[4];
                                            carStats[i][0] = 10 * getTrackStat(codeTable[i], 2);

                                            for (int j = 1; j < 4; j++)
                                            {
                                                carStats[i][j] = (10 * (1 * shortTable[codeTable[i] * 6 + 3 + j - 1])) * 115 / 100;
                                            }
                                        }
                                    }
                                }

                                break;

                                case 31:
                                {
                                    // Step 31 restores options record "b": sound, language,
                                    // fastMode and dirty3, in that order.
                                    byte[] record = readRecord("b");

                                    if (record != null)
                                    {
                                        ByteArrayInputStream bais = new ByteArrayInputStream(record);
                                        DataInputStream dis = new DataInputStream(bais);

                                        try
                                        {
                                            try
                                            {
                                                setSound(dis.readBoolean());
                                                setLanguage(dis.readInt());
                                                fastMode = dis.readBoolean();
                                                dirty3 = dis.readBoolean();
                                            }
                                            finally
                                            {
                                                dis.close();
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                        }
                                    }

                                    // Set whether or not record "b" existed.
                                    canSaveOptions = true;
                                }

                                break;

                                case 32:
                                {
                                    // Step 32 caches soft-key and hint labels by string id;
                                    // several labels share id 52 or 53.
                                    labelOk = getString(52);
                                    labelSkip = getString(56);
                                    okLabel = getString(52);
                                    labelBack = getString(52);
                                    labelMenu = getString(53);
                                    menuLabelC = getString(53);
                                    footerText2 = getString(57);
                                    altLabel = getString(54);
                                    helpLabel = getString(61);
                                    buffer = getString(53);
                                    downHint = getString(59);
                                    sideHint = getString(60);
                                }

                                break;

                                case 33:
                                    // Step 33 loads glyph data for the font ids bound in step 1;
                                    // messageFont uses id 72.
                                    BitmapFont.loadFont(new int[] { 72 }, "/fontsmallwhite_enfritdees.font", "/fontsmallwhite_enfritdees.png");
                                    BitmapFont.loadFont(new int[] { 73 }, "/fontbigwhite_enfritdees.font", "/fontbigwhite_enfritdees.png");
                                    BitmapFont.loadFont(new int[] { 40 }, "/fontinterface_enfritdees.font", "/fontinterface_enfritdees.png");
                                    BitmapFont.loadFont(new int[] { 42 }, "/fontinterface1_enfritdees.font", "/fontinterface1_enfritdees.png");
                                    BitmapFont.loadFont(new int[] { 41 }, "?00?", "?01?");
                                    BitmapFont.loadFont(new int[] { 9 }, "/fontbigblue_enfritdees.font", "/fontbigblue_enfritdees.png");
                                    BitmapFont.loadFont(new int[] { 10 }, "/fontsmallblue_enfritdees.font", "/fontsmallblue_enfritdees.png");
                                    messageFont = new BitmapFont(72, false);
                                    break;

                                case 34:
                                    // Step 34 resets game state and installs fixed tables. It
                                    // overwrites bonusCount, bestScore2, riderBonusA and failures,
                                    // so running it after step 30 replaces those restored values.
                                    resetState();
                                    thresholds = new short[]
                                    {
                                        300, 800, 1600, 2400, 3300, 4200, 5400, 6600, 8200, 10000
                                    };

                                    bonusTable = new short[][]
                                    {
                                        { 0, 20, 10 },
                                        { 15, 0, 10 },
                                        { 20, 0, 10 },
                                        { 0, 15, 20 },
                                        { 0, 20, 0 },
                                        { 15, 0, 15 },
                                        { 20, 0, 5 },
                                        { 0, 30, 0 },
                                        { 20, 15, 5 },
                                        { 10, 0, 25 }
                                    };

                                    bonusCount = 1000;
                                    bestScore2 = 1000;
                                    riderRaceTimes = new int[18];
                                    riderBonusA = new int[18];
                                    failures = new int[18];
                                    break;

                                case 35:
                                    break;
                            }

                            // Advances only after a step completes; the modulo wraps the ring at
                            // its end.
                            commandIndex = (commandIndex + 1) % commandQueueIds.length;

                            // Dropping the queue when the count reaches zero marks loading as
                            // finished.
                            if (--commandsPending <= 0)
                            {
                                commandsPending = 0;
                                commandQueueIds = null;
                                break;
                            }
                        }
                        while (System.currentTimeMillis() - loadStart < 100);
                    }
                    else
                    {
                        duration = 0;
                    }

                    // Screen dispatch runs after loading, so a step completed this frame is
                    // visible to the screen logic at once.
                    int sequence = currentSequenceValue();

                    switch (sequence)
                    {
                        case 0:
                            // Sequence 0 prepares the loading screen: it drops cached fonts and
                            // images, loads the loading bar and moves to 1.
                            loadingImage = loadImage("?02?");
                            BitmapFont.releaseCache();
                            BitmapFont.releaseImages();
                            loadingBar = BitmapFont.load("/loadingbar.uspac", "/loadingbar.png");
                            setSequence(1);
                            break;

                        case 1:
                        case 2:
                        case 7:
                            // Sequences 1, 2 and 7 wait until getProgress() returns -4096, then
                            // drop the loading image and go to 3; in gameMode 2 screen 20 also
                            // opens unless the sequence was 7.
                            if (getProgress() == -4096)
                            {
                                loadingImage = null;
                                setSequence(3);

                                if (gameMode == 2 && sequence != 7)
                                {
                                    setScreen(20);
                                }
                            }
                            break;

                        case 6:
                            // Sequence 6 blinks on the same 600 timer as the intro and moves to 5
                            // when hasAnyFlag(16416) is true.
                            if (getProgress() == -4096)
                            {
                                activeIndex += 62;
                                if (activeIndex >= 600)
                                {
                                    activeIndex = 0;
                                    blinkOn = !blinkOn;
                                }
                                if (hasAnyFlag(16416)) { activeIndex = 0; setSequence(5); }
                            }
                            break;
                        case 8:
                            // Sequences 8 and 11 wait for the same progress value, then move on to
                            // 3 and 10.
                            if (getProgress() == -4096) setSequence(3);
                            break;
                        case 10:
                            updateState(delta);
                            break;
                        case 11:
                            if (getProgress() == -4096) setSequence(10);
                            break;
                        case 4:
                            // Sequence 4: after the common update, options items 6 and 7 toggle
                            // sound and dirty3 when either input check passes, save, and rebuild
                            // screen 25 with the highlighted row restored from getState()[2].
                            updateState(delta);

                            switch (menuState)
                            {
                                case 25:
                                {
                                    int item = currentPage.getSelectedItem();

                                    if (item == 6 && (hasAnyUnlocked(131088) || hasAnyUnlocked(262208)))
                                    {
                                        setSound(soundOn ? false : true);
                                        saveOptions(-1);
                                        if (soundOn) refreshFrame();
                                        int selection = currentPage.getState()[2];
                                        setScreen(25);
                                        currentPage.setSelection(selection);
                                        messageText = null;
                                    }
                                    else
                                    {
                                        if (item == 7 && (hasAnyUnlocked(131088) || hasAnyUnlocked(262208)))
                                        {
                                            dirty3 = dirty3 ? false : true;
                                            saveOptions(-1);
                                            int selection = currentPage.getState()[2];
                                            setScreen(25);
                                            currentPage.setSelection(selection);
                                            messageText = null;
                                        }
                                    }
                                }
                            }

                            break;

                        case 3:
                        case 9:
                        {
                            // Sequences 3 and 9 drive the menus; menuState picks which screen
                            // logic runs after the common update.
                            updateState(delta);
                            int state = this.menuState;

                            switch (state)
                            {
                                case 5:
                                {
                                    // Options screen 5: item 1 toggles sound and item 4 toggles
                                    // fastMode when either input check passes; messageText is
                                    // cleared whenever either item is highlighted, acted on or
                                    // not.
                                    int item = currentPage.getSelectedItem();

                                    if (item == 1)
                                    {
                                        if (hasAnyUnlocked(131088) || hasAnyUnlocked(262208))
                                        {
                                            setSound(!soundOn ? true : false);
                                            saveOptions(-1);
                                            if (soundOn) refreshFrame();
                                            int selection = currentPage.getState()[2];
                                            setScreen(5);
                                            currentPage.setSelection(selection);
                                        }

                                        messageText = null;
                                        break;
                                    }

                                    if (item == 4)
                                    {
                                        if (hasAnyUnlocked(131088) || hasAnyUnlocked(262208))
                                        {
                                            fastMode = !fastMode ? true : false;
                                            saveOptions(-1);
                                            int selection = currentPage.getState()[2];
                                            setScreen(5);
                                            currentPage.setSelection(selection);
                                        }

                                        messageText = null;
                                    }
                                    break;
                                }

                                case 17:
                                case 19:
                                case 22:
                                case 23:
                                {
                                    // -21555 acts as a restart point for bonus3, which drops by
                                    // one every frame on these screens together with healthLevel.
                                    if (bonus3 == -21555)
                                    {
                                        bonus3 = 0;
                                    }

                                    bonus3--;
                                    healthLevel--;

                                    // Rider selector: the 131088 check steps selectedRider down
                                    // and the 262208 check steps it up, both wrapping over 0..17
                                    // (17 + 1 gives 0, 0 - 1 gives 17); in advancedMode
                                    // currentIndex follows the selection.
                                    if (state == 17)
                                    {
                                        if (!hasAnyUnlocked(131088))
                                        {
                                            if (hasAnyUnlocked(262208))
                                            {
                                                if (++selectedRider == 18)
                                                {
                                                    selectedRider = 0;
                                                }

                                                if (advancedMode)
                                                {
                                                    currentIndex = selectedRider;
                                                }

                                                setScreen(17);
                                                bonus3 = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            selectedRider--;
                                            if (selectedRider < 0)
                                            {
                                                selectedRider = 17;
                                            }

                                            if (advancedMode)
                                            {
                                                currentIndex = selectedRider;
                                            }

                                            setScreen(17);
                                            bonus3 = 3;
                                            healthLevel = 0;
                                        }
                                    }
                                    else if (state == 19 || state == 20)
                                    {
                                        // Track selector: each change rebuilds the screen and then
                                        // reloads the track code at trackIndex.
                                        if (!hasAnyUnlocked(131088))
                                        {
                                            if (hasAnyUnlocked(262208))
                                            {
                                                trackIndex++;
                                                if (trackIndex >= 1)
                                                {
                                                    trackIndex = 0;
                                                }

                                                setScreen(state);
                                                loadTrack(codeTable[trackIndex]);
                                                bonus3 = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            trackIndex--;

                                            if (trackIndex < 0)
                                            {
                                                trackIndex = 0;
                                            }

                                            setScreen(state);
                                            loadTrack(codeTable[trackIndex]);
                                            bonus3 = 3;
                                            healthLevel = 0;
                                        }
                                    }
                                    else if (state == 22)
                                    {
                                        // Difficulty selector over 0..2, wrapping in both
                                        // directions.
                                        if (!hasAnyUnlocked(131088))
                                        {
                                            if (hasAnyUnlocked(262208))
                                            {
                                                difficultyChoice++;
                                                if (difficultyChoice > 2)
                                                {
                                                    difficultyChoice = 0;
                                                }

                                                setScreen(state);
                                                bonus3 = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            difficultyChoice--;

                                            if (difficultyChoice < 0)
                                            {
                                                difficultyChoice = 2;
                                            }

                                            setScreen(state);
                                            bonus3 = 3;
                                            healthLevel = 0;
                                        }

                                        // With tracking on, a change of the highlighted row is
                                        // copied into trackedSelection and the screen rebuilt.
                                        if (trackedSelection >= 0 && trackedSelection != currentPage.getState()[2])
                                        {
                                            trackedSelection = currentPage.getState()[2];
                                            setScreen(state);
                                        }
                                    }
                                    else if (state == 23)
                                    {
                                        // Colour selector over 0..9, wrapping 9 to 0 and 0 to 9.
                                        if (!hasAnyUnlocked(131088))
                                        {
                                            if (hasAnyUnlocked(262208))
                                            {
                                                colorChoice++;
                                                if (colorChoice == 10)
                                                {
                                                    colorChoice = 0;
                                                }

                                                setScreen(23);
                                                bonus3 = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            colorChoice--;
                                            if (colorChoice < 0)
                                            {
                                                colorChoice = 9;
                                            }

                                            setScreen(23);
                                            bonus3 = 3;
                                            healthLevel = 0;
                                        }

                                        // scrollTimer and cursorTimer count down each frame while
                                        // this screen is shown.
                                        scrollTimer--;
                                        cursorTimer--;
                                    }
                                    break;
                                }
                            }

                            break;
                        }

                        case 5:
                        {
                            // Sequence 5 runs the race, switching on currentState.
                            int state = this.currentState;

                            switch (state)
                            {
                                case 1:
                                case 11:
                                    // States 1 and 11 update the sprite and blink every tenth
                                    // frame; when the input check passes, state 1 moves to 2 and
                                    // state 11 goes through updateGameState.
                                    updateSprite();
                                    activeIndex += 62;

                                    if (activeIndex >= 600)
                                    {
                                        activeIndex = 0;
                                        blinkOn = !blinkOn;
                                    }

                                    if (hasAnyUnlocked(16416))
                                    {
                                        if (state != 1) updateGameState();
                                        else setState2(2);
                                    }
                                    break;

                                case 2:
                                    // Every race state from 2 on checks isUnlocked(21) first and
                                    // calls leaveGame when it is set.
                                    if (isUnlocked(21)) { leaveGame(); }
                                    baseOffset -= 2285;  // camera intro slide-in
                                    fadeAlpha -= delta;
                                    // Example: from 40960 the offset reaches the floor after 11
                                    // frames. If fadeAlpha runs out first it is held at 0 until
                                    // the slide ends; moving to state 5 needs both, and sets
                                    // fadeAlpha to -1.
                                    if (baseOffset <= 16384) baseOffset = 16384;
                                    if (fadeAlpha <= 0)
                                    {
                                        if (baseOffset <= 16384)
                                        {
                                            setState2(5);
                                            fadeAlpha = -1;
                                        }
                                        else fadeAlpha = 0;
                                    }
                                    updateRace(bonusTimer);
                                    update(delta);
                                    // In advancedMode bufferLength follows the level index every
                                    // frame of the slide.
                                    if (advancedMode) bufferLength = getLevelIndex();
                                    break;

                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    if (isUnlocked(21)) leaveGame();

                                    // States 3 to 8 each last until elapsed runs out, then step to
                                    // the next state, 8 leading into 9.
                                    elapsed -= delta;

                                    if (elapsed <= 0)
                                    {
                                        setState2(state + 1);
                                    }

                                    updateRace(bonusTimer);
                                    updateCamera();
                                    update(delta);
                                    break;

                                case 9:
                                {
                                    if (isUnlocked(21)) { leaveGame(); }

                                    // When the lap wraps to segment 0, focusIndex and
                                    // lastFinishSegment drop to -2 so the tests for a segment
                                    // beyond the stored one plus 1 fire again from segment 0.
                                    if (currentSegment == 0 && focusIndex > 0)
                                    {
                                        focusIndex = -2;
                                        animLength = 0;
                                    }

                                    if (currentSegment == 0 && lastFinishSegment > 0)
                                    {
                                        lastFinishSegment = -2;
                                        restartTimer = 0;
                                    }

                                    // All race timers advance by the lagging frame delta.
                                    bonusTimer += delta;
                                    remainingTime -= delta;
                                    collisionTimer -= delta;

                                    // In gameMode 2 the time limit is clamped at 0 and gameOver2
                                    // set.
                                    if (gameMode == 2 && remainingTime <= 0)
                                    {
                                        remainingTime = 0;
                                        gameOver2 = true;
                                    }

                                    elapsed -= delta;

                                    if (selectedItem != -1 && elapsed <= 0)
                                    {
                                        selectedItem = -1;
                                        removeSelection();
                                    }

                                    updateRace(bonusTimer);
                                    updateCamera();

                                    // Collision setup: distance is each car's x extent and
                                    // initialDistance its y extent; the times below are fractions
                                    // of the frame in which 4096 is the whole frame.
                                    int carWidth = this.distance;
                                    int carLength = this.initialDistance;
                                    int[][] pos = positions;
                                    int[][] prev = bestPositions;
                                    int[] speeds = carSpeeds;
                                    int[] traction = carTraction;
                                    int[] size = BitmapFont.vector(carWidth, carLength);
                                    collided = false;

                                    // Swept collision of the player's car against every other car
                                    for (int k = 1; k < carCount; k++)
                                    {
                                        // Movement since last frame for both cars; relative is the
                                        // other car's motion as seen from the player.
                                        int[] playerPos = pos[0];
                                        int[] playerPrev = prev[0];
                                        int[] otherPos = pos[k];
                                        int[] otherPrev = prev[k];
                                        int[] playerMove = new int[2];
                                        BitmapFont.subtract(playerPos, playerPrev, playerMove);

                                        int[] otherMove = new int[2];
                                        BitmapFont.subtract(otherPos, otherPrev, otherMove);

                                        int[] relative = new int[2];
                                        BitmapFont.subtract(otherMove, playerMove, relative);

                                        int[] entry = BitmapFont.vector(0, 0);
                                        int[] exit = BitmapFont.vector(4096, 4096);
                                        int hit;

                                        // Cars already overlapping at their previous positions are
                                        // skipped, so only a contact that begins during this frame
                                        // is resolved.
                                        if (!BitmapFont.intersects(playerPrev[0], playerPrev[1], size[0], size[1], otherPrev[0], otherPrev[1], size[0], size[1]))
                                        {
                                            // Per axis, entry is when the gap closes and exit when
                                            // it opens, each a gap over the relative speed; moving
                                            // apart, or standing still while separated, sets entry
                                            // to Integer.MAX_VALUE so no hit can be found on that
                                            // axis.
                                            for (int axis = 0; axis < 2; axis++)
                                            {
                                                int aMin = playerPrev[axis];
                                                int aMax = aMin + size[axis];
                                                int bMin = otherPrev[axis];
                                                int bMax = bMin + size[axis];
                                                int speed = relative[axis];

                                                if (speed != 0)
                                                {
                                                    if (bMin < aMax)
                                                    {
                                                        if (bMax <= aMin)
                                                        {
                                                            if (speed > 0)
                                                            {
                                                                entry[axis] = BitmapFont.div(aMin - bMax, speed);
                                                            }
                                                            else
                                                            {
                                                                entry[axis] = Integer.MAX_VALUE;
                                                            }
                                                        }
                                                    }
                                                    else if (speed < 0)
                                                    {
                                                        entry[axis] = BitmapFont.div(aMax - bMin, speed);
                                                    }
                                                    else
                                                    {
                                                        entry[axis] = Integer.MAX_VALUE;
                                                    }

                                                    if (bMax > aMin && speed < 0)
                                                    {
                                                        exit[axis] = BitmapFont.div(aMin - bMax, speed);
                                                    }
                                                    else if (bMin < aMax && speed > 0)
                                                    {
                                                        exit[axis] = BitmapFont.div(aMax - bMin, speed);
                                                    }
                                                }
                                                else
                                                {
                                                    if (!(bMin < aMax && bMax > aMin))
                                                    {
                                                        entry[axis] = Integer.MAX_VALUE;
                                                    }
                                                }
                                            }

                                            // Contact starts once both axes have entered; it is
                                            // rejected if that comes after either axis has exited
                                            // or beyond the end of the frame.
                                            hit = Math.max(entry[0], entry[1]);
                                            if (hit > Math.min(exit[0], exit[1]) || hit > 4096) hit = -1;
                                        }
                                        else
                                        {
                                            hit = -1;
                                        }

                                        // A hit time of 0 is ignored as well, so only a strictly
                                        // positive time inside the frame is resolved.
                                        if (hit > 0 && hit <= 4096)
                                        {
                                            int[] playerStep = new int[2];
                                            BitmapFont.subtract(pos[0], prev[0], playerStep);
                                            int[] otherStep = new int[2];
                                            BitmapFont.subtract(pos[k], prev[k], otherStep);
                                            int[] playerAt = new int[2];
                                            int[] otherAt = new int[2];

                                            // Step back until the two cars no longer overlap
                                            while (true)
                                            {
                                                // Both cars are placed at fraction hit of their own
                                                // step, moving back 1/4096 of a frame per pass until
                                                // they no longer touch or hit reaches 0, so the pass
                                                // count can reach hit.
                                                BitmapFont.scaleVector(playerStep, hit, playerAt);
                                                BitmapFont.add(prev[0], playerAt, playerAt);
                                                BitmapFont.scaleVector(otherStep, hit, otherAt);
                                                BitmapFont.add(prev[k], otherAt, otherAt);

                                                if (!BitmapFont.intersects(playerAt[0], playerAt[1], carWidth, carLength, otherAt[0], otherAt[1], carWidth, carLength) || hit <= 0)
                                                {
                                                    break;
                                                }

                                                hit--;
                                            }

                                            // Both cars are moved to the contact point, and
                                            // cameraY becomes the player's forward move up to it.
                                            BitmapFont.copy(playerAt, pos[0]);
                                            BitmapFont.copy(otherAt, pos[k]);
                                            cameraY = pos[0][1] - prev[0][1];

                                            int dx = pos[0][0] - pos[k][0];
                                            int side = scaledOffset(cameraY);

                                            // Lateral overlap: speeds are set around the slower
                                            // car. If the other car is at least as fast it drops
                                            // to the player's speed minus 16384 and the player
                                            // gains 16384; player 100000 and other 120000 give
                                            // other 83616 and player 116384.
                                            if (-carWidth < dx && dx < carWidth)
                                            {
                                                collided = true;

                                                if (speeds[k] >= speeds[0])
                                                {
                                                    speeds[k] = speeds[0] - 16384;
                                                    speeds[0] += 16384;
                                                }
                                                else
                                                {
                                                    speeds[0] = speeds[k] - 16384;
                                                    speeds[k] += 16384;
                                                }

                                                // The other car is pushed 3276 sideways with 428 of
                                                // traction: away from the player when
                                                // scaledOffset(cameraY) is 0, otherwise toward the
                                                // side opposite its current traction sign.
                                                if (side == 0)
                                                {
                                                    if (pos[0][0] < pos[k][0])
                                                    {
                                                        traction[k] += 428;
                                                        pos[k][0] += 3276;
                                                    }
                                                    else
                                                    {
                                                        traction[k] -= 428;
                                                        pos[k][0] -= 3276;
                                                    }
                                                }
                                                else if (traction[k] <= 0)
                                                {
                                                    traction[k] += 428;
                                                    pos[k][0] += 3276;
                                                }
                                                else
                                                {
                                                    traction[k] -= 428;
                                                    pos[k][0] -= 3276;
                                                }

                                                if (20480 >> 12 != 0)
                                                {
                                                    // shakeOffset restarts at 20480 once it has decayed
                                                    // to within 1024 of zero; the loop then moves to the
                                                    // next car.
                                                    if (-1024 < shakeOffset && shakeOffset < 1024)
                                                    {
                                                        shakeOffset = 20480;
                                                    }
                                                    continue;
                                                }

                                                shakeOffset = 0;
                                            }
                                            else
                                            {
                                                // No lateral overlap: traction magnitudes are
                                                // clamped (the other car at least 1066, the player
                                                // between 457 and 761) and signed so the two steer
                                                // apart, the car with the larger x keeping a
                                                // positive value.
                                                traction[k] = Math.abs(traction[k]);
                                                traction[0] = Math.abs(traction[0]);

                                                if (traction[k] < 1066)
                                                {
                                                    traction[k] = 1066;
                                                }

                                                if (traction[0] < 457)
                                                {
                                                    traction[0] = 457;
                                                }

                                                if (traction[0] > 761)
                                                {
                                                    traction[0] = 761;
                                                }

                                                if (pos[0][0] >= pos[k][0])
                                                {
                                                    traction[k] = -traction[k];
                                                }
                                                else
                                                {
                                                    traction[0] = -traction[0];
                                                }

                                                clampValues(0, 0);
                                                clampValues(k, 0);

                                                // The rest of the frame after contact moves both
                                                // cars on: step is 62 * (4096 - hit), so hit 2048
                                                // gives 126976, which is 31 ms times 4096, and each
                                                // speed is applied with it over 4096000.
                                                int step = 62 * (4096 - hit);
                                                int playerAdvance = BitmapFont.mulDiv(speeds[0], step, 4096000);
                                                cameraY = playerAdvance + cameraY;
                                                pos[0][1] += playerAdvance;

                                                int otherAdvance = BitmapFont.mulDiv(speeds[k], step, 4096000);
                                                pos[k][1] += otherAdvance;

                                                int otherDy = pos[k][1] - prev[k][1];
                                                // The player drifts sideways in proportion to the
                                                // other car's forward movement, through
                                                // BitmapFont.lateralFactor of the player's traction.
                                                pos[0][0] += BitmapFont.mul(otherDy, BitmapFont.lateralFactor(traction[0]));

                                                // With scaledOffset 0 the other car loses 3809
                                                // speed, floored at 0; otherwise applyDamage(4, k)
                                                // is called for it.
                                                if (side == 0)
                                                {
                                                    speeds[k] -= 3809;

                                                    if (speeds[k] < 0)
                                                    {
                                                        speeds[k] = 0;
                                                    }
                                                    continue;
                                                }

                                                applyDamage(4, k);
                                            }
                                        }
                                    }

                                    // leader holds the player's rank before the ranks are
                                    // adjusted.
                                    short leader = baseNotes[0];

                                    // Keep race ranks in step with track positions
                                    for (int j = 0; j < carCount; j++)
                                    {
                                        // A car with a larger y but a larger rank number swaps
                                        // ranks with the other car. Example: player y 500 with
                                        // rank 0 and other y 800 with rank 1 swap, leaving the
                                        // player at 1. Swaps only exchange values, so ranks stay a
                                        // permutation.
                                        for (int l = j + 1; l < carCount; l++)
                                        {
                                            if ((positions[j][1] < positions[l][1] && baseNotes[j] < baseNotes[l]) ||
                                                (positions[j][1] > positions[l][1] && baseNotes[j] > baseNotes[l]))
                                            {
                                                short rank = baseNotes[j];
                                                baseNotes[j] = baseNotes[l];
                                                baseNotes[l] = rank;
                                            }
                                        }
                                    }

                                    // When the player's rank changed, flags 4 and 8 are set, and a
                                    // boost starts while progressLevel is below 100.
                                    if (leader != baseNotes[0])
                                    {
                                        setFlag(4);
                                        setFlag(8);

                                        if (progressLevel < 100)
                                        {
                                            boostTimer = 0;
                                            boostFlag = 1;
                                        }
                                    }

                                    update(delta);

                                    // Last place on the final lap calls scrollTiles with findIndex
                                    // of the rank one better than the player's.
                                    if (baseNotes[0] == carCount - 1 && currentLap == lapCount - 1)
                                    {
                                        scrollTiles(0, findIndex(baseNotes[0] - 1, false));
                                    }

                                    // A non-negative fadeProgress counts down by delta; once it is
                                    // below zero it ends the race by setting currentLap to
                                    // lapCount and resets to 0, except that Integer.MIN_VALUE
                                    // leaves it idle.
                                    if (fadeProgress < 0)
                                    {
                                        if (fadeProgress > Integer.MIN_VALUE)
                                        {
                                            currentLap = lapCount;
                                            fadeProgress = 0;
                                        }
                                    }
                                    else
                                    {
                                        fadeProgress -= delta;
                                    }

                                    // Finish: rank 0 gives raceResult 2 and rewardLevel 4, any
                                    // other rank raceResult 3; state 10 follows together with
                                    // effect 6.
                                    if (lapCount > 0 && currentLap == lapCount)
                                    {
                                        if (baseNotes[0] == 0)
                                        {
                                            rewardLevel = 4;
                                            raceResult = 2;
                                        }
                                        else
                                        {
                                            raceResult = 3;
                                        }

                                        setState2(10);
                                        playEffect(6);
                                    }

                                    messageTimer -= delta;

                                    if (messageTimer <= 0)
                                    {
                                        messageLines2 = null;
                                    }

                                    distanceGap = currentRow() - playerDistance;

                                    // Entering a segment more than one past focusIndex with
                                    // bonusIndex set starts the bonus animation; distanceToGo is
                                    // the gap capped at 409600.
                                    if (currentSegment > focusIndex + 1 && bonusIndex >= 0)
                                    {
                                        animFrame = bonusIndex;
                                        playerSpeed = distanceGap;
                                        distanceToGo = 409600 >= playerSpeed ? playerSpeed : 409600;
                                        focusIndex = currentSegment;
                                        animLength = 1000;
                                        bonusActive = true;
                                    }

                                    // The animation ticks, with bonusActive flipping every frame,
                                    // only once the segment has changed or the gap is negative.
                                    if ((focusIndex != currentSegment || distanceGap < 0) && animLength > 0)
                                    {
                                        animLength -= delta;
                                        bonusActive = !bonusActive;
                                    }

                                    // Segment badge, run once per new segment and skipping the
                                    // last section: a blinking badge (state 1) ends on the next
                                    // new segment and clears dirty3; an idle badge starts blinking
                                    // for 5000 ms when hasDelta() is false, progressLevel is above
                                    // 0 and currentRow() exceeds 204800.
                                    if (dirty3)
                                    {
                                        if (currentSegment > lastFinishSegment + 1)
                                        {
                                            if (indexMap == null)
                                            {
                                                // The throw lands in the frame-wide Throwable catch,
                                                // which ends this frame's update.
                                                throw new RuntimeException("m_trackSection not init!");
                                            }

                                            if (currentSegment != indexMap.length - 1)
                                            {
                                                lastFinishSegment = currentSegment;

                                                if (badgeState == 1)
                                                {
                                                    badgeState = 2;
                                                    dirty3 = false;
                                                    confirmed = false;
                                                }

                                                if (badgeState == 0 && !hasDelta() && progressLevel > 0 && currentRow() > 204800)
                                                {
                                                    restartTimer = 5000;
                                                    confirmed = true;
                                                    badgeState = 1;
                                                }
                                            }
                                        }

                                        // While the player is still in the badge's segment,
                                        // confirmed flips each frame until restartTimer runs out,
                                        // then stays false.
                                        if (lastFinishSegment == currentSegment)
                                        {
                                            if (badgeState == 1 && restartTimer > 0)
                                            {
                                                restartTimer -= delta;
                                                confirmed = !confirmed;
                                            }
                                            else
                                            {
                                                confirmed = false;
                                            }
                                        }
                                    }

                                    updateParticles(cameraY);
                                    updateFlashTimer(delta);

                                    // Look ahead for the next object of a warned-about kind
                                    int[] warningKinds = { 2, 4, 5 };
                                    // The search starts lookahead past the player: section lengths
                                    // are subtracted from ahead until it falls inside a section,
                                    // which gives the starting section and offset.
                                    int section = this.currentSegment;
                                    int ahead = playerDistance + lookahead;
                                    int sectionCount = indexMap.length;
                                    byte segment = indexMap[section];
                                    int segmentLength = tileWidths[segment];

                                    while (ahead > segmentLength)
                                    {
                                        ahead -= segmentLength;

                                        if (++section < sectionCount)
                                        {
                                            segment = indexMap[section];
                                            segmentLength = tileWidths[segment];
                                        }
                                    }

                                    // Each section's objects are found by scanning all objects for
                                    // its segment; travelled starts at -ahead, so at is the
                                    // distance from the look-ahead point. Example: ahead 10000 and
                                    // an object at offset 30000 in the same segment gives 20000;
                                    // one at 5000 gives -5000 and is skipped. The walk stops after
                                    // 286720 of track or at the last section.
                                    int objectCount = states.length;
                                    int limit = ahead + 286720;
                                    int travelled = -ahead;
                                    int[] warning;

                                    search:
                                    while (true)
                                    {
                                        if (section >= sectionCount || travelled >= 286720)
                                        {
                                            warning = null;
                                            break;
                                        }

                                        for (int obj = 0; obj < objectCount; obj++)
                                        {
                                            if (tileKeys[obj] != segment)
                                            {
                                                continue;
                                            }

                                            byte kind = states[obj];
                                            int found = -1;

                                            for (int w = 0; w < warningKinds.length; w++)
                                            {
                                                if (warningKinds[w] == kind)
                                                {
                                                    found = w;
                                                    break;
                                                }
                                            }

                                            if (found != -1)
                                            {
                                                int at = travelled + cellDistances[obj];

                                                if (at > 0 && at < limit)
                                                {
                                                    warning = new int[] { at, warningKinds[found] };
                                                    break search;
                                                }
                                            }
                                        }

                                        travelled += segmentLength;

                                        if (++section < sectionCount)
                                        {
                                            segment = indexMap[section];
                                            segmentLength = tileWidths[segment];
                                        }
                                    }

                                    // A hazard farther away than the stored distance restarts the
                                    // blink at 200 ms; outside advancedMode only kind 5 counts.
                                    if (warning != null && warning[0] > warningDistance && (advancedMode || warning[1] == 5))
                                    {
                                        warningDistance = warning[0];
                                        warningBlink = 200;
                                    }

                                    // With no hazard, the negated y from getFirstRow() is used
                                    // when it is within 573440, and it becomes the warning
                                    // distance once the player's negated y exceeds 573440.
                                    if (warning == null)
                                    {
                                        int playerBack = -bestPositions[0][1];
                                        int firstBack = -getFirstRow()[1];

                                        if (firstBack <= 573440)
                                        {
                                            if (playerBack >= 0 && firstBack < 0)
                                            {
                                                warningDistance = 0;
                                            }
                                            else if (playerBack > 573440)
                                            {
                                                warningDistance = firstBack;
                                            }

                                            warning = new int[] { firstBack };
                                        }
                                    }

                                    if (warningDistance > 0)
                                    {
                                        if (warning != null)
                                        {
                                            warningBlink -= delta;

                                            if (warningBlink < 0)
                                            {
                                                // The blink period falls with distance: 25 + at *
                                                // 175 / warningDistance ms, 200 at the start and 112
                                                // half way.
                                                warningBlink = 25 + warning[0] * 175 / warningDistance;
                                            }
                                        }
                                        else
                                        {
                                            // The warning distance is cleared once nothing lies
                                            // ahead.
                                            warningDistance = 0;
                                        }
                                    }

                                    if (fadeAlpha >= 0)
                                    {
                                        fadeAlpha -= delta;
                                    }

                                    break;
                                }

                                case 10:
                                    // State 10 keeps the race running behind the result. While
                                    // messageTimer is positive the wait can be cut short only
                                    // below 4000 ms with the input check passing and confirmHeld
                                    // 0; otherwise it waits until the timer reaches 0.
                                    if (isUnlocked(21)) { leaveGame(); }
                                    updateRace(bonusTimer);
                                    updateCamera();
                                    update(delta);
                                    updateParticles(cameraY);
                                    updateFlashTimer(delta);
                                    if (!hasAnyUnlocked(16416)) confirmHeld = 0;

                                    messageTimer -= delta;

                                    if (messageTimer > 0 && (confirmHeld != 0 || !hasAnyUnlocked(16416) || messageTimer >= 4000))
                                    {
                                        break;
                                    }

                                    // advancedMode in gameMode 1 leads to state 11, anything else
                                    // to updateGameState; updateLevel runs either way.
                                    if (advancedMode && gameMode == 1)
                                    {
                                        setState2(11);
                                    }
                                    else
                                    {
                                        updateGameState();
                                    }

                                    updateLevel();
                                    confirmHeld = 0;
                                    break;

                                case 12:
                                    // State 12 keeps the race running until messageTimer expires,
                                    // then clears the race and moves on through updateGameState.
                                    if (isUnlocked(21)) { leaveGame(); }
                                    updateRace(bonusTimer);
                                    updateCamera();
                                    update(delta);
                                    messageTimer -= delta;

                                    if (messageTimer <= 0)
                                    {
                                        clearRace();
                                        updateGameState();
                                    }
                                    break;
                            }

                            break;
                        }
                    }
                }
                catch (Throwable ex1) {}
            }

            // Counting, painting and pacing run even when the update threw.
            framesThisSecond++;
            // serviceRepaints blocks until the paint is done, so drawing time counts toward the 62
            // ms budget.
            repaint();
            serviceRepaints();
            this.frameClock++;
            boolean firstPass;

            synchronized (this)
            {
                // Pause request 1: flags are marked, pendingState becomes 2, input is handled and
                // the thread waits on this canvas until notified; after waking the frame time is
                // marked and pauseStart reset.
                if (pendingState == 1)
                {
                    markAllFlags();
                    pendingState = 2;
                    handleInput();

                    try
                    {
                        wait();
                    }
                    catch (Exception ex1)
                    {
                    }

                    markFrameTime();
                    pauseStart = -1;
                }
                else if (pendingState == 3)
                {
                    // Request 3 does the same handling without waiting and then clears the
                    // request.
                    markAllFlags();
                    handleInput();
                    markFrameTime();
                    pauseStart = -1;
                    pendingState = 0;
                }

                firstPass = true;
            }

            // Wait out the rest of the 62 ms frame, always yielding at least once
            while (true)
            {
                long now = System.currentTimeMillis();
                // The budget is measured from lastFrameTime, which moves only when the wait ends,
                // so frames start at least 62 ms apart, about 16 per second.
                int sleepTime = (int)(62 - (now - lastFrameTime));

                if (firstPass)
                {
                    sleepTime = Math.max(1, sleepTime);
                    firstPass = false;
                }

                if (sleepTime <= 0)
                {
                    lastFrameTime = now;
                    final char[][] lines = messageLines;

                    // More than a second since the last readout: the frame count goes into the
                    // frames-per-second line when it is on, and the counter restarts.
                    if (now - fpsTimer > 1000)
                    {
                        if (lines[0] != null)
                        {
                            lines[0] = Integer.toString(framesThisSecond).toCharArray();
                        }

                        fpsTimer = now;
                        framesThisSecond = 0;
                    }

                    // When the memory line is on, total and free memory are refreshed every frame.
                    if (lines[2] != null)
                    {
                        lines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }

                    break;
                }

                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (Exception ex4)
                {
                }
            }
        }

        // Once running is cleared, the MIDlet is told it has entered the destroyed state.
        if (GameMidlet.instance != null)
        {
            GameMidlet.instance.notifyDestroyed();
        }
    }
}
