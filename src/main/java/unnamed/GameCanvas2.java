/*
 * Holds the state of a MIDP GameCanvas subclass that can also serve as a thread's body. Static
 * fields are shared by every GameCanvas2 and outlive any single canvas. Instance fields belong to
 * one canvas. The two volatile fields are the only ones whose writes the language makes visible
 * across threads without a lock. Every field except one starts at its type's default of 0, false
 * or null.
 */
package unnamed;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extending GameCanvas makes this a Canvas from MIDP's game API. Because the class is final and
 * implements Runnable, it must provide run(), so an instance can be handed to a Thread as its
 * body.
 */
public final class GameCanvas2
        extends GameCanvas
        implements Runnable {

    /**
     * Being volatile, a write from one thread is seen by the next read on any other thread without
     * synchronized; the flag starts false.
     */
    volatile boolean running;

    /**
     * Also volatile: a single read or write is atomic, but a read followed by a write is not, so
     * two threads changing it at once can lose one change.
     */
    volatile int pendingState;

    /**
     * static final fixes the array reference once the class is initialised, but the elements stay
     * writable, and being public, any class can change them.
     */
    public final static short[] hintText;

    /**
     * Same rule as hintText: the reference is fixed but the public elements are not, and each
     * element holds -32768 to 32767.
     */
    public final static short[] shortTable;

    /**
     * A bare Object carries no data of its own, so it can only serve by identity, for example as a
     * monitor; it is null until assigned.
     */
    private Object lock2;

    /**
     * Public and not final, so width and height start at 0 and any class can overwrite them.
     */
    public int width;

    public int height;

    /**
     * Static fields like this one are shared by every GameCanvas2 and keep their values after an
     * instance is dropped, as long as the class stays loaded.
     */
    protected static int currentMode;

    protected static short[] thresholds;

    protected static boolean paused2;

    /**
     * Unlike running, neither paused nor paused2 is volatile, so a write made on one thread has no
     * guaranteed visibility on another without a lock.
     */
    private static boolean paused;

    private static short[] curveTable;

    private static boolean gameOver3;

    private static int[] colorIndices;

    private static short[] introText;

    private static int[] cachedOffsets;

    private static int[] spriteIds;

    /**
     * A jagged array: each row is its own short[], may differ in length and may be null, so row
     * and column bounds must be checked separately.
     */
    private static short[][] bonusTable;

    private static int level;

    private static int lastSteer;

    private static int mode;

    private static int baseValue;

    private static int lastMode2;

    private static short[][] speedCurve;

    private static boolean[] hiddenFlags;

    private static short[][] shiftTable;

    private static int[] slipLimits;

    private static int clockRate;

    private static int currentSpeed;

    private static int flagBits;

    private static int flagTimer;

    private static boolean blinkOn2;

    private static int blinkPhase;

    private static int cursor2;

    private static int basePosition;

    /**
     * One generator shared by all code. java.util.Random updates its seed atomically, so
     * concurrent calls do not corrupt it. It is null until assigned.
     */
    public static Random random;

    public static short[] codeTable;

    /**
     * A static reference to the class's own type; it starts null, and whatever canvas is stored in
     * it stays reachable while the class is loaded.
     */
    public static GameCanvas2 instance;

    public static int[] scores;

    /**
     * The only field given a value where it is declared: 20480, that is 20 × 1024. Being public,
     * static and not final, any code can replace it, and every later reader sees the new value.
     */
    public static int bufferSize = 20480;

    public static int[] indexMap2;

    public static int bestTime3;

    public static int count;

    public static int mode3;

    public static int[] coefficients;

    public static MenuModel[] sprites;

    public static int[] bestScores;

    public static int currentLevel;

    public static int cameraY3;

    static int baseOffset;

    static int bonus5;

    static boolean soundOn2;

    static int boardSize;

    static int boardOffset;

    /**
     * Three levels of arrays, any of which may be null until filled, so each index step needs its
     * own null and length check.
     */
    protected char[][][] textBanks;

    protected int[] bounds;

    protected int[] counts;

    protected boolean dirty;

    protected int[][] positions;

    protected short[] baseNotes;

    protected short[] itemCounts;

    protected boolean finished;

    protected MenuModel activeView;

    protected int[][] gridValues;

    protected boolean dirty2;

    protected int offsetY;

    protected int offsetX;

    protected boolean active;

    protected int colorIndex;

    protected int messageId;

    protected int surfaceShake;

    protected boolean ready;

    protected int bufferLength;

    protected char[] charBuffer;

    protected int activeIndex;

    protected boolean blinkOn;

    protected boolean dirty3;

    protected int gridHeight;

    protected int cameraY;

    protected int cursor;

    protected int clickCount;

    /**
     * Package-private and long, so it holds values beyond the int range of -2,147,483,648 to
     * 2,147,483,647.
     */
    long pauseStart;

    /**
     * A Mobile Media API Player; it starts null and holds playback resources until it is closed.
     */
    Player player;

    /**
     * long like pauseStart; subtracting two such values gives a long, which must be narrowed by an
     * explicit cast to fit an int field.
     */
    private long lastFrameTime;

    private Thread gameThread;

    private int menuScroll;

    private char[][] messageLines;

    private short[] weights;

    private MenuModel mainSprite;

    private int[] bestTimes3;

    private char[][] upperCase;

    private short[] highScores;

    private boolean firstFrame;

    private MenuModel dialog;

    private boolean[] enabled;

    private int[] cellDistances;

    private String menuLabel;

    private boolean crashed;

    private int pitchBend;

    private int[] riderRaceTimes;

    private int pitchVelocity;

    private boolean muted;

    private int accel;

    private int cursorPos;

    private char[][] lowerCase;

    private int[] tileWidths;

    private int viewHeight;

    /**
     * StringBuffer is mutable and synchronizes its methods; it stays null until created.
     */
    private StringBuffer typedKeys;

    private int[] deltas;

    private int pageIndex;

    /**
     * java.util.Vector grows as elements are added and synchronizes each call, but it stores plain
     * Objects, so each element read needs a cast back to its real type.
     */
    private Vector commandQueue;

    private int mode2;

    private int lastAction;

    private int countdown;

    private int[] maxSpeeds;

    private int listHeight;

    private int lookahead;

    private long elapsedA;

    private boolean charStarted;

    private int firstRow;

    private Image backBuffer;

    private long elapsedB;

    private int direction;

    /**
     * A Graphics is tied to the one drawing target it was obtained from, so keeping it in a field
     * keeps that target's drawing state with it.
     */
    private Graphics g;

    private Vector menuItems;

    private int focusIndex;

    private int bonus4;

    private int hudOffset;

    private int resetTimer;

    private int sectionEnd;

    private int cursorY2;

    private int entryCount;

    private int penaltyTimer;

    private int lastRow;

    private int fontSize;

    private int baseSpeed;

    private int extraLives;

    private int[] flagTable;

    private int cycleLength;

    /**
     * Java bytes are signed, so a stored value above 127 reads back negative; for example 200
     * reads as -56 unless masked with 0xFF.
     */
    private byte[] dataBytes;

    private int distance2;

    private int[] bandColors;

    private short[] dragTable;

    private MenuModel[] carSprites;

    private int cameraY2;

    private short[] carDamage;

    private int[] carPositions;

    private int repeatTimer;

    private int stuckCounter;

    private int unlockMask;

    private int aheadIndex;

    private int cursorY3;

    private boolean bendEnabled;

    private int frameIndex;

    private int bonusCount2;

    private int boostFlag;

    private int pacepercent;

    private int airTime;

    private int frameBase;

    /**
     * An int counter wraps to -2,147,483,648 after passing 2,147,483,647, so comparisons on it
     * break once it overflows.
     */
    private int frameCounter;

    private int lastCount;

    private int baseSpeed2;

    private boolean dirty4;

    private int[] stageLengths;

    private int lastChannel;

    private short[] itemWidths;

    private int frameTimer;

    private boolean[] usedItems;

    private int gap;

    private int activeSegment;

    private int[] lanePositions;

    private int lastSpawn;

    private int collisionTimer;

    private int elapsedBase;

    private int elapsedDelta;

    private int penalty;

    private int[] sectorIds;

    private short[] costs;

    private int gainOffset;

    private MenuModel headerFont;

    private int[] palette;

    private MenuModel backgroundSprite;

    private int[] particles;

    private short[] defaults;

    private byte[] dataBlock;

    private short[] eventParam;

    private int idleTimer;

    private short[] colTable;

    private int offsetY2;

    private short[] eventDecay;

    private int sideTarget;

    private byte[] byteTable;

    /**
     * An array of MenuModel references; creating the array fills it with nulls, not objects, so
     * each slot must be assigned before use.
     */
    private MenuModel[] menuItems2;

    private int[] bonusTimes;

    private int behindIndex;

    private int[] actionOrder;

    private byte[] carColors;

    private int[] eventOffset;

    private int[] carTraction;

    private byte[] eventKind;

    private int lastLap;

    private int[] eventPos;

    private MenuModel[] panels;

    private int frames;

    private MenuModel[] carSprites2;

    private short[] heights;

    private int baseLevel;

    private String[] spriteNames;

    private short[] linkedEvent;

    private String spriteList;

    private short[] firstSegment;

    private short[] endIndex;

    private int lastValue;

    private short[][] groupIndices;

    private byte[] tileKeys;

    private int slideTimer;

    private byte[] states;

    private int[] drawList;

    private int viewY;

    private short[] stageTable;

    private short[] arrowPoints;

    /** The pickup panel shown in the race HUD; -1 (none, as nothing shows one) lets the lap and time boxes show. */
    private int countdown2 = -1;

    private MenuModel bodyFont;

    private int elapsed;

    private MenuModel titleFont;

    private int fadeAlpha;

    private MenuModel accentFont;

    private int distanceToGo;

    private MenuModel fontInterface;

    private Image logo;

    private char[] labelOk;

    private int bestTime2;

    private char[] backLabel;

    private char[] okLabel;

    private char[] labelBack;

    private int[] loadedSizes;

    private char[] labelMenu;

    private short badgeState;

    private char[] menuLabelC;

    private int lastFinishSegment;

    private char[] footerText2;

    private int restartTimer;

    private char[] altLabel;

    private boolean confirmed;

    private char[] labelSkip;

    private char[] helpLabel;

    private char[] buffer;

    private char[] downHint;

    private int leftLabelWidth;

    private int leftLabelHeight;

    private int rightLabelWidth;

    private int rightLabelHeight;

    private int frameCount;

    private long lastTime;

    private long currentTime;

    private boolean blinkStarted;

    private int accel2;

    private int boostTimer2;

    private int particleCount;

    private int thirdLength;

    private int tickCount;

    private int shiftTimer;

    private int rotation;

    private int[] commandQueueIds;

    private int healthLevel;

    private char[][] messageLines2;

    private int commandIndex;

    private int commandsPending;

    private int duration;

    private int bonusState;

    private MenuModel loadingBar;

    private int[] history;

    private int fadeProgress;

    private int historyCount;

    private MenuModel defaultMenu;

    private int animLength;

    private MenuModel fontMedium;

    private int overtakeTimer;

    private boolean bonusActive;

    private MenuModel fontTiny;

    private int speed;

    private int selectedRow;

    private int lastOffset;

    private int cursorPos2;

    private int playerSpeed;

    private int nextCommand;

    private int startTime;

    private int lastX;

    private int centerY;

    private int animFrame;

    private int lastPhase;

    private int boostTimer;

    private int maxDigits;

    private int lastChoice;

    private int retries;

    private int chance;

    private int crashTimer;

    private int angle;

    private int baseY;

    private int remainingTime;

    private int firstEvent;

    private int scale;

    private int bonusValue;

    private int bonusCount3;

    private int messageTimer;

    private int removedCount;

    private int nextEvent;

    public int bonus2;

    public char[] inputText;

    public char[] catalogText;

    public boolean autoPlay;

    public char[] messageText;

    public char[] footerText;

    public int[] colors;

    public byte[][] files;

    public String[] fileNames;

    public int[] rowCounts;

    public Object lock;

    public boolean soundOn;

    public int currentSound;

    public char[] customUrl;

    public MenuModel currentPage;

    public boolean canSaveState;

    public boolean canSaveOptions;

    public int[] carSpeeds;
    public int cursorX;
    public int cursorY;
    public int bonusCoins;
    public int bestScore;
    public int maxStreak;
    public int[] bestTimes;
    public boolean gameOver2;
    public int bonus;
    public int menuState;
    public int initialDistance;
    public int distance;
    public short[] animFrames;
    public int activeSprite;
    public byte[] flags;
    public boolean menuExtras;
    /** Read at the race start (a solo run with cleared times); nothing sets it. */
    public boolean timeTrial;
    public int frameClock;
    public MenuModel messageFont;
    public int[] riderBonusA;
    public int[] failures;
    public int pauseTimer;
    public int coinsOwned;
    public boolean gameOver;
    public MenuModel canvasSprite;
    public MenuModel arrowSprite;
    public boolean fastMode;
    public MenuModel bannerSprite;
    public int timer;
    public boolean fullscreen;
    public short[] cachedShorts;
    public int markerWidth;
    public int markerHeight;
    public int horizonY;
    public int lastSlot;
    public int baseTime;
    public int bestTime;
    public int bestLevel;
    public int maxLen;
    public int bestLapTime;

    /**
     * Fields from here to the end have no access modifier, so they are package-private: classes in
     * package unnamed can read and write them directly, and others cannot.
     */
    char[] statusText;
    char[][] textLines;
    char[] titleText;
    String resourceName;
    String resourceType;
    boolean playerReady;
    MenuModel overlayModel;
    char[][] menuLines;
    char[] leftSoftLabel;
    char[] rightSoftLabel;
    int lineCount;
    /**
     * The rows of an int[][] are separate arrays; assigning one row to another shares it, so a
     * later write through either name changes both.
     */
    int[][] valueGrid;
    int[] valueList;
    short[] shortValues;
    int valueCount;
    boolean loaded;
    int drawX;
    /** The race mode (0 before the start, 1 racing, 3 after game over), named so in pieces 8, 9 and RaceCanvas; drawX is the rider. */
    int autoMode;
    int drawY;
    int drawWidth;
    int drawHeight;
    int drawAnchor;
    MenuModel selectedModel;
    String primaryText;
    String secondaryText;
    int stepCount;
    int stepIndex;
    int stepSize;
    /**
     * Another bare Object besides lock and lock2. Distinct objects are distinct monitors, so code
     * synchronized on one does not exclude code synchronized on another.
     */
    Object syncLock;
    byte[] rawData;
    MenuModel firstModel;
    MenuModel secondModel;
    MenuModel thirdModel;
    MenuModel fourthModel;
    /**
     * Holds an Image reference only; assigning the same Image to another field shares it rather
     * than copying its pixels.
     */
    Image bufferImage;
    int imageIndex;
    boolean imageLoaded;
    char[][] labelLines;
    int areaX;
    int areaY;
    int areaWidth;
    int areaHeight;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int[] rowOffsets;
    int[] columnOffsets;
    int[][] cellGrid;
    int cellCount;
    int cellIndex;
    byte[] cellFlags;
    MenuModel[] models;
    int modelCount;
    int modelIndex;
    boolean modelsReady;
    int[] keyCodes;
    int keyCount;
    /** The career's points (keyIndex) as they stood when the race started. */
    int lastMode;
    int keyIndex;
    int keyState;
    /**
     * Like every field here without an initialiser, lastKey starts at its type's default, 0.
     */
    int lastKey;

    static {
        // Initialize constants
        cursor2 = 0;
        mode = 0;
        lastMode2 = 0;

        introText = readShorts(212,
                "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\163\142\001\003\003\003\001\164\143\000\003\003\003\002\165\144\001\003\003\003\000\166\145\000\003\003\003\001\167\146\001\003\003\003\002\170\147\000\003\003\003\000\171\150\001\003\003\003\001\172\151\000\003\003\003\002\173\152\001\003\003\003\000\174\153\000\003\003\003\001\175\154\001\003\003\003\002\176\155\000\003\003\003\000\177\156\001\003\003\003\001\200\157\000\003\003\003\002\201\160\001\003\003\003\000\202\161\000\003\003\003\001\203\162\001\003\003\003\002\204\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        hintText = readShorts(339,
                "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        shortTable = readShorts(84,
                "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        codeTable = readShorts(193,
                "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        soundOn2 = true;
        spriteIds = new int[]{20480, 40960, 61440, 81920, 102400, 122880};
        slipLimits = new int[]{12288, 32768, 45056, 102400, 139264};
        curveTable = readShorts(12,
                "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        currentMode = 100;
        paused = false;
        gameOver3 = false;
        level = 0;
        baseValue = 0;
        bonus5 = 0;
        speedCurve = new short[][]{
                readShorts(51,
                        "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003"),
                readShorts(45,
                        "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003"),
                readShorts(33,
                        "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003"),
                readShorts(39,
                        "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003"),
                readShorts(57,
                        "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003")
        };
        hiddenFlags = new boolean[105];
        sprites = new MenuModel[105];
        count = 17;
        blinkPhase = -1;
        String[] blanks = {
                "",
                "",
                "",
                "",
                ""
        };
    }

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
                            titleText = null;
                            saveGame(-1);
                        }
                        else if (str.equals("#1983"))
                        {
                            // #1983 starts a race only while currentState is 9.
                            if (valueCount == 9) handleEvent(0, 0, 0);
                        }
                        else if (str.equals("#1989"))
                        {
                            if (valueCount == 9)
                            {
                                // #1989 presets the race clock to 359000 before starting, again
                                // only in state 9.
                                clipY = 359000;
                                handleEvent(0, 0, 0);
                            }
                        }
                        else if (str.equals("#7469"))
                        {
                            modelsReady = !modelsReady;
                        }
                        else if (str.equals("#6736"))
                        {
                            drawY = 17;
                        }
                        else if (str.equals("#8463"))
                        {
                            clipY = 359000;
                        }
                        else if (str.equals("#2345"))
                        {
                            soundOn2 = !soundOn2;
                        }
                        else if (str.equals("#9668"))
                        {
                            fullscreen = !fullscreen;
                        }
                        else if (str.equals("#8740"))
                        {
                            // #8740 to #8749 copy thresholds[0] to thresholds[9] into bestScore3,
                            // the code's last digit being the index.
                            keyIndex = thresholds[0];
                        }
                        else if (str.equals("#8741"))
                        {
                            keyIndex = thresholds[1];
                        }
                        else if (str.equals("#8742"))
                        {
                            keyIndex = thresholds[2];
                        }
                        else if (str.equals("#8743"))
                        {
                            keyIndex = thresholds[3];
                        }
                        else if (str.equals("#8744"))
                        {
                            keyIndex = thresholds[4];
                        }
                        else if (str.equals("#8745"))
                        {
                            keyIndex = thresholds[5];
                        }
                        else if (str.equals("#8746"))
                        {
                            keyIndex = thresholds[6];
                        }
                        else if (str.equals("#8747"))
                        {
                            keyIndex = thresholds[7];
                        }
                        else if (str.equals("#8748"))
                        {
                            keyIndex = thresholds[8];
                        }
                        else if (str.equals("#8749"))
                        {
                            keyIndex = thresholds[9];
                        }
                        else if (str.equals("#8786"))
                        {
                            gameOver = !gameOver;
                        }
                        else if (str.equals("#3242"))
                        {
                            // #3242 switches trackedSelection between -1 and 0.
                            colorIndex = (colorIndex < 0 ? 0 : -1);
                        }
                        else if (str.equals("#2667"))
                        {
                            // #2667 steps a debug line index. Outside state 1 the index is offsetX
                            // - 185, or offsetX - 162 when that is negative, and wraps from 13 to
                            // 0; in state 1 it is offsetY - 176 and wraps from 8 to 0. Example:
                            // offsetY 180 gives 4, which advances to 5 and goes to chooseMenuLine.
                            int line;

                            if (valueCount != 1)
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

                            if (valueCount != 1)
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

            synchronized (syncLock)
            {
                // Copy first, then age the live entries, so this frame sees the bytes exactly as
                // they were left. Example: an entry of 1 is copied as 1 and becomes 5, and on the
                // next frame 5 is copied and stays 5; an entry of 3 is copied once and then
                // cleared.
                System.arraycopy(rawData, 0, flags, 0, 23);

                for (int i = 0; i < 23; i++)
                {
                    if (rawData[i] == 7 ||  rawData[i] == 3)
                    {
                        rawData[i] = 0;
                    }
                    else if (rawData[i] != 0)
                    {
                        rawData[i] |= 4;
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
                                            menuLines = new char[count / 2][];
                                            leftSoftLabel = new char[count];

                                            for (int i = 0; i < menuLines.length; i++)
                                            {
                                                menuLines[i] = dis.readUTF().toCharArray();
                                                System.arraycopy(dis.readUTF().toCharArray(), 0, leftSoftLabel, i << 1, 2);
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
                                    loadTexts(0);
                                    break;

                                case 1:
                                {
                                    // Step 1 sets base runtime state: option defaults, the random
                                    // seed, input and text buffers, the registered code strings,
                                    // key maps and font objects.
                                    dirty3 = true;
                                    // Read into demoModeProperty; getAppProperty returns null when
                                    // the application descriptor lacks the key.
                                    resourceType = GameMidlet.instance.getAppProperty("UNITYDEMOMODE");
                                    // Square roots of 0..256 in 16.16 fixed point
                                    MenuModel.sqrtTable = new long[] {0L, 65536L, 92682L, 113512L, 131072L, 146543L, 160530L,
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
                                    currentPage = new MenuModel(false, false, false);
                                    // Ten empty score slots.
                                    bestTimes3 = new int[10];
                                    activeSprite = -1;
                                    animFrames = new short[40];
                                    statusText = new char[0];
                                    // Sound starts off here; step 31 may switch it on from the
                                    // options record.
                                    setSound(false);
                                    // Registers the code strings that the dispatch at the top of
                                    // the frame compares against.
                                    addLine("#3000");
                                    addLine("#8463");
                                    addLine("#1983");
                                    addLine("#1989");
                                    addLine("#7469");
                                    addLine("#6736");
                                    addLine("#2264");
                                    addLine("#2345");
                                    addLine("#8740");
                                    addLine("#8741");
                                    addLine("#8742");
                                    addLine("#8743");
                                    addLine("#8744");
                                    addLine("#8745");
                                    addLine("#8746");
                                    addLine("#8747");
                                    addLine("#8748");
                                    addLine("#8749");
                                    addLine("#9668");
                                    addLine("#8786");
                                    addLine("#3242");
                                    addLine("#2667");
                                    // Header, choice and language start at -1 defaults; steps 30
                                    // and 31 overwrite them from saved records.
                                    setHeader(-1, "", "");
                                    stepCount = -1;
                                    setLanguage(-1);
                                    // Digit glyphs, indexed by digit value.
                                    rightSoftLabel = "0123456789".toCharArray();
                                    upperCase = new char[][] { "_".toCharArray(), "0".toCharArray(), "1".toCharArray(),
                                            "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(),
                                            "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(),
                                            "TUV8".toCharArray(), "WXYZ9".toCharArray() };
                                    lowerCase = new char[][] { "_".toCharArray(), "0".toCharArray(), "1".toCharArray(),
                                            "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
                                            "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
                                            "tuv8".toCharArray(), "wxyz9".toCharArray() };
                                    // Text entry starts in upper case with empty buffers and a
                                    // 10-character limit.
                                    autoPlay = true;
                                    inputText = new char[0];
                                    catalogText = new char[0];
                                    // No multi-tap key is pending (-1), or the first frame of
                                    // text entry would type group 0's '_'.
                                    lastCount = -1;
                                    resetTimer = 10;
                                    maxLen = 15;
                                    maxLen = 8;
                                    // Font objects bound to numeric ids 72, 73, 41, 40, 9, 10 and
                                    // 42, the same ids whose glyph data step 33 loads.
                                    titleFont = new MenuModel(72, false);
                                    defaultMenu = new MenuModel(73, false);
                                    fontMedium = new MenuModel(41, false);
                                    fontTiny = new MenuModel(40, false);
                                    fontInterface = new MenuModel(9, false);
                                    accentFont = new MenuModel(10, false);
                                    bodyFont = new MenuModel(42, false);
                                    // copyDefaults runs here and again inside step 30 while the
                                    // saved record is read.
                                    repeatFaceTrack();
                                    break;
                                }

                                case 2:
                                    // Step 2 loads the splash image and sets countdown.
                                    bufferImage = loadImage("/splash.png");
                                    countdown = 10;
                                    break;

                                case 4:
                                    // Step 4 loads menu text set 1, drops cached font data and
                                    // images, then reloads menu assets; the three rider sprites
                                    // load only while still null, so repeating this step keeps
                                    // them.
                                    loadTexts(1);
                                    MenuModel.releaseCache();

                                    MenuModel.releaseImages();

                                    loadMenuAssets(true);

                                    if (secondModel == null)
                                    {
                                        secondModel = MenuModel.load("/ridersmenu.uspac", "/ridersmenu1.png,/ridersmenu2.png,/ridersmenu3.png,/ridersmenuflags.png,/fontrider.png");
                                    }

                                    if (thirdModel == null)
                                    {
                                        thirdModel = MenuModel.load("/garage.uspac", "/garage.png");
                                    }

                                    if (fourthModel == null)
                                    {
                                        fourthModel = MenuModel.load("/riderfont.uspac", "/fontrider.png");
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
                                        if (audio[i] != "" && files[i / 2] == null && !storeFile(readBytes(audio[i]), audio[i + 1], i / 2))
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
                                    loadTexts(2);
                                    break;

                                case 6:
                                    // Step 6 sizes every per-car array from carCount: 18 cars in
                                    // gameMode 1, otherwise 1.
                                    lineCount = clipX == 1 ? 18 : 1;

                                    actionOrder = new int[lineCount];
                                    positions = new int[lineCount][2];
                                    valueGrid = new int[lineCount][2];
                                    valueList = new int[lineCount];
                                    carSpeeds = new int[lineCount];
                                    carTraction = new int[lineCount];
                                    maxSpeeds = new int[lineCount];
                                    baseNotes = new short[lineCount];
                                    cachedOffsets = new int[lineCount];
                                    indexMap2 = new int[18];

                                    // Reorders the 18 grid seeds so the player's comes first:
                                    // riders before playerRider shift up one slot and riders after
                                    // it keep theirs. Example, playerRider 5: seeds 0..4 go to
                                    // 1..5, seed 5 to 0 and seeds 6..17 stay, filling each slot
                                    // once.
                                    for (int i = 0; i < 18; i++)
                                    {
                                        if (i == count) indexMap2[0] = keyCodes[count];
                                        else if (i < count) indexMap2[i + 1] = keyCodes[i];
                                        else indexMap2[i] = keyCodes[i];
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
                                    MenuModel.bufferSize = 0;
                                    MenuModel.buffer = null;
                                    resetRaceState();
                                    cycleLength = 0;
                                    drawList = new int[450];
                                    activeSegment = -1;
                                    // Fifteen three-int slots, with slotIndex starting at the last
                                    // one.
                                    MenuModel.slots = new int[15][];

                                    for (int i = 0; i < MenuModel.slots.length; i++)
                                    {
                                        MenuModel.slots[i] = new int[3];
                                    }

                                    MenuModel.slotIndex = MenuModel.slots.length - 1;
                                    resetParticles();
                                    break;

                                case 20:
                                {
                                    // Step 20 parses the binary track file strictly in file order:
                                    // sections, a skipped byte block, segments, events, grid
                                    // placement, objects, then parameter blocks. A read error
                                    // leaves everything after it unchanged, and setLevelData and
                                    // prepareTrack still run.
                                    int track = codeTable[areaWidth];

                                    try
                                    {
                                        // The track code names the entry of /3.pak.
                                        DataInputStream dataInput = openStream("?3" + track + "?");

                                        try
                                        {
                                            // indexMap lists, in lap order, which segment each
                                            // section uses.
                                            int sectionCount = dataInput.readUnsignedByte();
                                            cellFlags = new byte[sectionCount];

                                            for (int i = 0; i < sectionCount; i++)
                                            {
                                                cellFlags[i] = dataInput.readByte();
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
                                            flagTable = new int[segmentCount];
                                            deltas = new int[segmentCount];
                                            dataBytes = new byte[segmentCount];

                                            // Per segment: one ignored byte, a flag byte, then
                                            // curve, delta and width shorts. Widths and deltas are
                                            // shifted left by 13; the curve is shifted and then
                                            // halved, so curve 4 becomes 32768 * 50 / 100 = 16384.
                                            for (int i = 0; i < segmentCount; i++)
                                            {
                                                dataInput.readUnsignedByte();
                                                dataBytes[i] = (byte)dataInput.readUnsignedByte();

                                                short curve = dataInput.readShort();
                                                short delta1 = dataInput.readShort();
                                                tileWidths[i] = dataInput.readShort() << 13;
                                                flagTable[i] = ((curve << 13) * 50 / 100);

                                                // Curved segments have their width capped at
                                                // BitmapFont.mul of the radius magnitude and 19301;
                                                // straight segments keep the file width.
                                                if (curve != 0)
                                                {
                                                    int limit = MenuModel.mul(Math.abs(flagTable[i]), 19301);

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
                                            int lastSection = cellFlags.length - 1;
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

                                                for (int k = 0; cellFlags[k] != lastSection; k++)
                                                {
                                                    offset += tileWidths[cellFlags[k]];
                                                }

                                                offset += MenuModel.mulDiv(allEvents[base + 2] + 1 << 12, lastWidth, halfWidth);
                                                colorIndices[(i << 1) + 1] = offset;
                                            }

                                            // Two marker events, kinds 99 and 91, take the final
                                            // two slots at position 0; lastSection + 1 always
                                            // equals indexMap.length here, so both land in segment
                                            // 0.
                                            int marker = (expanded + 18) * 7;
                                            allEvents[marker] = 99;
                                            allEvents[marker + 1] = 0;
                                            allEvents[marker + 3] = (lastSection + 1 == cellFlags.length ? 0 : lastSection + 1);
                                            allEvents[marker + 2] = 0;
                                            allEvents[marker + 7] = 91;
                                            allEvents[marker + 8] = 0;
                                            allEvents[marker + 10] = (lastSection + 1 == cellFlags.length ? 0 : lastSection + 1);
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
                                                int offset = MenuModel.mulDiv(position, segWidth, segWidth / 2);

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
                                                if (MenuModel.isPickup(allEvents[i * 7]))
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
                                                if (MenuModel.isPickup(allEvents[i * 7]))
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
                                                int offset = MenuModel.mulDiv(position << 12, segWidth, segWidth / 2);
                                                tileKeys[i] = (byte)seg;
                                                cellDistances[i]  = offset;
                                                states[i] = (byte)kind;
                                            }

                                            frameIndex = bandTotal + 1;
                                            lanePositions = new int[frameIndex];

                                            // Summed over sections, not segments, so a segment
                                            // used twice in the lap counts twice.
                                            for (int i = 0; i < sectionCount; i++)
                                            {
                                                cycleLength += tileWidths[cellFlags[i]];
                                            }

                                            bandColors = new int[dataInput.readUnsignedByte()];

                                            for (int i = 0; i < bandColors.length; i++)
                                            {
                                                bandColors[i] = dataInput.readInt();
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

                                            lastChoice = dataInput.readUnsignedByte();
                                            int baseShare = dataInput.readUnsignedByte();
                                            int markerShare = dataInput.readUnsignedByte();
                                            // Shares are percentages of the lap, divided first:
                                            // cycleLength 8192050 with share 25 gives 81920 * 25 =
                                            // 2048000.
                                            baseY = cycleLength / 100 * baseShare;
                                            direction = cycleLength / 100 * markerShare;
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
                                    setLevelData(areaWidth, null);
                                    placePlayerOnGrid();
                                }

                                break;

                                case 21:
                                    // Step 21 computes the four backdrop sizes that step 22
                                    // consumes.
                                    loadedSizes = MenuModel.computeSizes(this);
                                    break;

                                case 22:
                                {
                                    int[] sizes = loadedSizes;

                                    models = new MenuModel[4];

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
                                            models[k] = new MenuModel(path,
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
                                    loadTrack(codeTable[areaWidth]);
                                    break;

                                case 24:
                                    // Step 24 allocates the shared buffer at whatever
                                    // BitmapFont.bufferSize holds now; step 19 reset it to 0.
                                    MenuModel.buffer = new int[MenuModel.bufferSize];
                                    break;

                                case 25:
                                {
                                    int track = codeTable[areaWidth];
                                    // Step 25 builds one road-row sprite per screen row: count
                                    // covers board rows from fromScreenX(0, 286720) up to
                                    // boardSize inclusive, and menuItems2 gets one blended sprite
                                    // per two rows.
                                    int count = boardSize - getURI(0, 286720) + 1;
                                    carSprites = new MenuModel[count];
                                    menuItems2 = new MenuModel[count / 2 + 1];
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
                                    Object palette = decodeArgb(blend, 2105376, 4096);
                                    byte[] asphalt = readBytes(userCar);

                                    for (int i = 0; i < count; i++)
                                    {
                                        byte[] copy = new byte[asphalt.length];
                                        System.arraycopy(asphalt, 0, copy, 0, asphalt.length);
                                        // Row i uses board row boardSize - i; stretch is twice
                                        // ratioOf(16384, boardX), since * 32768 / 16384 doubles
                                        // it.
                                        int boardX = rescale(boardSize - i, 0);
                                        int stretch = ((ratioOf(16384, boardX) * 32768) / 16384);
                                        int strength = computeStrength(boardX);
                                        carSprites[i] = new MenuModel(copy,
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
                                            MenuModel blended;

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
                                                int stepX = MenuModel.div(4096, stretch);
                                                int stepY = MenuModel.div(4096, 4096);

                                                for (int row = 0; row < sourceHeight; row++)
                                                {
                                                    for (int col = 0; col < targetWidth; col++, pixel++)
                                                    {
                                                        pixels[pixel] = ((int[]) palette)[(blend[dataOffset + ((row * stepY >> 12) * (sourceWidth + 1) + (col * stepX >> 12) + 1)] & 0xff) % ((int[]) palette).length];
                                                    }
                                                }

                                                blended = new MenuModel(pixels, targetWidth, sourceHeight, true);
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
                                            scale = MenuModel.div(scale, stretch);
                                            scale = MenuModel.div(scale, boardSize << 12);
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
                                    headerFont = MenuModel.load("?92?", "?93?");
                                    backgroundSprite = MenuModel.load("?94?", "?95?,?96?");

                                    int bottom = backgroundSprite.getBounds(0, bounds)[3];
                                    horizonY = height - bottom;

                                    bonus4 = horizonY;
                                }

                                break;

                                case 27:
                                    canvasSprite = MenuModel.load("?99?", "?910?");
                                    break;

                                case 28:
                                    arrowSprite = MenuModel.load("?911?", "?912?");
                                    break;

                                case 36:
                                    bannerSprite = MenuModel.load("?97?", "?98?");
                                    break;

                                case 29:
                                    // Step 29 creates the community panel and reads an application
                                    // property into catalogCode.
                                    overlayModel = new MenuModel(false);
                                    resourceName = GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
                                    playerReady = true;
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
                                                statusText = dis.readUTF().toCharArray();
                                                titleText = dis.readUTF().toCharArray();

                                                setHeader(dis.readInt(), dis.readUTF(), dis.readUTF());

                                                drawAnchor = drawX = dis.readInt();
                                                drawY = dis.readInt();
                                                short[] counts = new short[18];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    counts[i] = dis.readShort();
                                                }

                                                itemCounts = counts;

                                                drawWidth = dis.readInt();
                                                drawHeight = dis.readInt();
                                                bestScore = dis.readInt();
                                                bonusCoins = dis.readInt();
                                                maxStreak = dis.readInt();
                                                keyIndex = dis.readInt();
                                                bestTime = dis.readInt();
                                                bestLevel = dis.readInt();
                                                coinsOwned = dis.readInt();
                                                dis.readInt();
                                                level = dis.readInt();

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

                                                rowOffsets = fuel;
                                                columnOffsets = ammoRead;

                                                // copyDefaults runs between the ammo and bonus5
                                                // reads; cupPoints is then read to whatever length
                                                // it has at that point.
                                                repeatFaceTrack();

                                                bonus5 = dis.readInt();

                                                for (int i = 0; i < shortValues.length; i++)
                                                {
                                                    short s = dis.readShort();
                                                    shortValues[i] = s;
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

                                                cellGrid = new int[18][];

                                                for (int i = 0; i < 18; i++)
                                                {
                                                    cellGrid[i] = new int[4];

                                                    for (int j = 0; j < 4; j++)
                                                    {
                                                        cellGrid[i][j] = dis.readInt();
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
                                        if (columnOffsets[i] == 0)
                                        {
                                            columnOffsets[i] = 10 * getTrackStat(codeTable[i], 2);
                                        }
                                    }

                                    // Without saved stats each track gets defaults: entry 0 is ten
                                    // times track stat 2, and entries 1 to 3 take shortTable
                                    // columns 3 to 5 times 10 * 115 / 100, so a table value of 8
                                    // becomes 92.
                                    if (cellGrid == null)
                                    {
                                        cellGrid = new int[18][];

                                        for (int i = 0; i < 18; i++)
                                        {
                                            cellGrid[i] = new int[4];
                                            cellGrid[i][0] = 10 * getTrackStat(codeTable[i], 2);

                                            for (int j = 1; j < 4; j++)
                                            {
                                                cellGrid[i][j] = (10 * (1 * shortTable[codeTable[i] * 6 + 3 + j - 1])) * 115 / 100;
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
                                    backLabel = getString(56);
                                    okLabel = getString(52);
                                    labelBack = getString(52);
                                    labelMenu = getString(53);
                                    menuLabelC = getString(53);
                                    footerText2 = getString(57);
                                    altLabel = getString(54);
                                    labelSkip = getString(61);
                                    helpLabel = getString(53);
                                    buffer = getString(59);
                                    downHint = getString(60);
                                }

                                break;

                                case 33:
                                    // Step 33 loads glyph data for the font ids bound in step 1;
                                    // messageFont uses id 72.
                                    MenuModel.loadFont(new int[] { 72 }, "/fontsmallwhite_enfritdees.font", "/fontsmallwhite_enfritdees.png");
                                    MenuModel.loadFont(new int[] { 73 }, "/fontbigwhite_enfritdees.font", "/fontbigwhite_enfritdees.png");
                                    MenuModel.loadFont(new int[] { 40 }, "/fontinterface_enfritdees.font", "/fontinterface_enfritdees.png");
                                    MenuModel.loadFont(new int[] { 42 }, "/fontinterface1_enfritdees.font", "/fontinterface1_enfritdees.png");
                                    MenuModel.loadFont(new int[] { 41 }, "?00?", "?01?");
                                    MenuModel.loadFont(new int[] { 9 }, "/fontbigblue_enfritdees.font", "/fontbigblue_enfritdees.png");
                                    MenuModel.loadFont(new int[] { 10 }, "/fontsmallblue_enfritdees.font", "/fontsmallblue_enfritdees.png");
                                    messageFont = new MenuModel(72, false);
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

                                    drawWidth = 1000;
                                    drawHeight = 1000;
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
                            logo = loadImage("?02?");
                            MenuModel.releaseCache();
                            MenuModel.releaseImages();
                            loadingBar = MenuModel.load("/loadingbar.uspac", "/loadingbar.png");
                            replaceState(1);
                            break;

                        case 1:
                        case 2:
                        case 7:
                            // Sequences 1, 2 and 7 wait until getProgress() returns -4096, then
                            // drop the loading image and go to 3; in gameMode 2 screen 20 also
                            // opens unless the sequence was 7.
                            if (getProgress() == -4096)
                            {
                                logo = null;
                                replaceState(3);

                                if (clipX == 2 && sequence != 7)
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
                                if (hasAnyFlag(16416)) { activeIndex = 0; replaceState(5); }
                            }
                            break;
                        case 8:
                            // Sequences 8 and 11 wait for the same progress value, then move on to
                            // 3 and 10.
                            if (getProgress() == -4096) replaceState(3);
                            break;
                        case 10:
                            updateState(delta);
                            break;
                        case 11:
                            if (getProgress() == -4096) replaceState(10);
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
                                        if (soundOn) startTask();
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
                                            if (soundOn) startTask();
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
                                    if (stepSize == -21555)
                                    {
                                        stepSize = 0;
                                    }

                                    stepSize--;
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
                                                if (++drawAnchor == 18)
                                                {
                                                    drawAnchor = 0;
                                                }

                                                if (loaded)
                                                {
                                                    drawX = drawAnchor;
                                                }

                                                setScreen(17);
                                                stepSize = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            drawAnchor--;
                                            if (drawAnchor < 0)
                                            {
                                                drawAnchor = 17;
                                            }

                                            if (loaded)
                                            {
                                                drawX = drawAnchor;
                                            }

                                            setScreen(17);
                                            stepSize = 3;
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
                                                areaWidth++;
                                                if (areaWidth >= 1)
                                                {
                                                    areaWidth = 0;
                                                }

                                                setScreen(state);
                                                loadTrack(codeTable[areaWidth]);
                                                stepSize = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            areaWidth--;

                                            if (areaWidth < 0)
                                            {
                                                areaWidth = 0;
                                            }

                                            setScreen(state);
                                            loadTrack(codeTable[areaWidth]);
                                            stepSize = 3;
                                            healthLevel = 0;
                                        }
                                    }
                                    else if (state == 22)
                                    {
                                        // The award kind over 0..2, wrapping in both
                                        // directions.
                                        if (!hasAnyUnlocked(131088))
                                        {
                                            if (hasAnyUnlocked(262208))
                                            {
                                                imageIndex++;
                                                if (imageIndex > 2)
                                                {
                                                    imageIndex = 0;
                                                }

                                                setScreen(state);
                                                stepSize = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            imageIndex--;

                                            if (imageIndex < 0)
                                            {
                                                imageIndex = 2;
                                            }

                                            setScreen(state);
                                            stepSize = 3;
                                            healthLevel = 0;
                                        }

                                        // With tracking on, a change of the highlighted row is
                                        // copied into trackedSelection and the screen rebuilt.
                                        if (colorIndex >= 0 && colorIndex != currentPage.getState()[2])
                                        {
                                            colorIndex = currentPage.getState()[2];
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
                                                areaHeight++;
                                                if (areaHeight == 10)
                                                {
                                                    areaHeight = 0;
                                                }

                                                setScreen(23);
                                                stepSize = 0;
                                                healthLevel = 3;
                                            }
                                        }
                                        else
                                        {
                                            areaHeight--;
                                            if (areaHeight < 0)
                                            {
                                                areaHeight = 9;
                                            }

                                            setScreen(23);
                                            stepSize = 3;
                                            healthLevel = 0;
                                        }

                                        // scrollTimer and cursorTimer count down each frame while
                                        // this screen is shown.
                                        pitchVelocity--;
                                        menuScroll--;
                                    }
                                    break;
                                }
                            }

                            break;
                        }

                        case 5:
                        {
                            // Sequence 5 runs the race, switching on currentState.
                            int state = this.valueCount;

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
                                    updatePlayer(clipY);
                                    updateTrack(delta);
                                    // In advancedMode bufferLength follows the level index every
                                    // frame of the slide.
                                    if (loaded) bufferLength = getLevelIndex();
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

                                    updatePlayer(clipY);
                                    updateRace();
                                    updateTrack(delta);
                                    break;

                                case 9:
                                {
                                    if (isUnlocked(21)) { leaveGame(); }

                                    // When the lap wraps to segment 0, focusIndex and
                                    // lastFinishSegment drop to -2 so the tests for a segment
                                    // beyond the stored one plus 1 fire again from segment 0.
                                    if (areaX == 0 && focusIndex > 0)
                                    {
                                        focusIndex = -2;
                                        animLength = 0;
                                    }

                                    if (areaX == 0 && lastFinishSegment > 0)
                                    {
                                        lastFinishSegment = -2;
                                        restartTimer = 0;
                                    }

                                    // All race timers advance by the lagging frame delta.
                                    clipY += delta;
                                    remainingTime -= delta;
                                    collisionTimer -= delta;

                                    // In gameMode 2 the time limit is clamped at 0 and gameOver2
                                    // set.
                                    if (clipX == 2 && remainingTime <= 0)
                                    {
                                        remainingTime = 0;
                                        gameOver2 = true;
                                    }

                                    elapsed -= delta;

                                    if (viewY != -1 && elapsed <= 0)
                                    {
                                        viewY = -1;
                                        removeSelection();
                                    }

                                    updatePlayer(clipY);
                                    updateRace();

                                    // Collision setup: distance is each car's x extent and
                                    // initialDistance its y extent; the times below are fractions
                                    // of the frame in which 4096 is the whole frame.
                                    int carWidth = this.distance;
                                    int carLength = this.initialDistance;
                                    int[][] pos = positions;
                                    int[][] prev = valueGrid;
                                    int[] speeds = carSpeeds;
                                    int[] traction = valueList;
                                    int[] size = MenuModel.vector(carWidth, carLength);
                                    dirty = false;

                                    // Swept collision of the player's car against every other car
                                    for (int k = 1; k < lineCount; k++)
                                    {
                                        // Movement since last frame for both cars; relative is the
                                        // other car's motion as seen from the player.
                                        int[] playerPos = pos[0];
                                        int[] playerPrev = prev[0];
                                        int[] otherPos = pos[k];
                                        int[] otherPrev = prev[k];
                                        int[] playerMove = new int[2];
                                        MenuModel.subtract(playerPos, playerPrev, playerMove);

                                        int[] otherMove = new int[2];
                                        MenuModel.subtract(otherPos, otherPrev, otherMove);

                                        int[] relative = new int[2];
                                        MenuModel.subtract(otherMove, playerMove, relative);

                                        int[] entry = MenuModel.vector(0, 0);
                                        int[] exit = MenuModel.vector(4096, 4096);
                                        int hit;

                                        // Cars already overlapping at their previous positions are
                                        // skipped, so only a contact that begins during this frame
                                        // is resolved.
                                        if (!MenuModel.intersects(playerPrev[0], playerPrev[1], size[0], size[1], otherPrev[0], otherPrev[1], size[0], size[1]))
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
                                                                entry[axis] = MenuModel.div(aMin - bMax, speed);
                                                            }
                                                            else
                                                            {
                                                                entry[axis] = Integer.MAX_VALUE;
                                                            }
                                                        }
                                                    }
                                                    else if (speed < 0)
                                                    {
                                                        entry[axis] = MenuModel.div(aMax - bMin, speed);
                                                    }
                                                    else
                                                    {
                                                        entry[axis] = Integer.MAX_VALUE;
                                                    }

                                                    if (bMax > aMin && speed < 0)
                                                    {
                                                        exit[axis] = MenuModel.div(aMin - bMax, speed);
                                                    }
                                                    else if (bMin < aMax && speed > 0)
                                                    {
                                                        exit[axis] = MenuModel.div(aMax - bMin, speed);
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
                                            MenuModel.subtract(pos[0], prev[0], playerStep);
                                            int[] otherStep = new int[2];
                                            MenuModel.subtract(pos[k], prev[k], otherStep);
                                            int[] playerAt = new int[2];
                                            int[] otherAt = new int[2];

                                            // Step back until the two cars no longer overlap
                                            while (true)
                                            {
                                                // Both cars are placed at fraction hit of their own
                                                // step, moving back 1/4096 of a frame per pass until
                                                // they no longer touch or hit reaches 0, so the pass
                                                // count can reach hit.
                                                MenuModel.scaleVector(playerStep, hit, playerAt);
                                                MenuModel.add(prev[0], playerAt, playerAt);
                                                MenuModel.scaleVector(otherStep, hit, otherAt);
                                                MenuModel.add(prev[k], otherAt, otherAt);

                                                if (!MenuModel.intersects(playerAt[0], playerAt[1], carWidth, carLength, otherAt[0], otherAt[1], carWidth, carLength) || hit <= 0)
                                                {
                                                    break;
                                                }

                                                hit--;
                                            }

                                            // Both cars are moved to the contact point, and
                                            // cameraY becomes the player's forward move up to it.
                                            MenuModel.copy(playerAt, pos[0]);
                                            MenuModel.copy(otherAt, pos[k]);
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
                                                dirty = true;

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
                                                    if (-1024 < keyState && keyState < 1024)
                                                    {
                                                        keyState = 20480;
                                                    }
                                                    continue;
                                                }

                                                keyState = 0;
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

                                                clampAngle(0, 0);
                                                clampAngle(k, 0);

                                                // The rest of the frame after contact moves both
                                                // cars on: step is 62 * (4096 - hit), so hit 2048
                                                // gives 126976, which is 31 ms times 4096, and each
                                                // speed is applied with it over 4096000.
                                                int step = 62 * (4096 - hit);
                                                int playerAdvance = MenuModel.mulDiv(speeds[0], step, 4096000);
                                                cameraY = playerAdvance + cameraY;
                                                pos[0][1] += playerAdvance;

                                                int otherAdvance = MenuModel.mulDiv(speeds[k], step, 4096000);
                                                pos[k][1] += otherAdvance;

                                                int otherDy = pos[k][1] - prev[k][1];
                                                // The player drifts sideways in proportion to the
                                                // other car's forward movement, through
                                                // BitmapFont.lateralFactor of the player's traction.
                                                pos[0][0] += MenuModel.mul(otherDy, MenuModel.lateralFactor(traction[0]));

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
                                    for (int j = 0; j < lineCount; j++)
                                    {
                                        // A car with a larger y but a larger rank number swaps
                                        // ranks with the other car. Example: player y 500 with
                                        // rank 0 and other y 800 with rank 1 swap, leaving the
                                        // player at 1. Swaps only exchange values, so ranks stay a
                                        // permutation.
                                        for (int l = j + 1; l < lineCount; l++)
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

                                        if (currentMode < 100)
                                        {
                                            boostTimer = 0;
                                            boostFlag = 1;
                                        }
                                    }

                                    updateTrack(delta);

                                    // Last place on the final lap calls scrollTiles with findIndex
                                    // of the rank one better than the player's.
                                    if (baseNotes[0] == lineCount - 1 && bonus == mode3 - 1)
                                    {
                                        scrollTiles(0, findIndex(baseNotes[0] - 1, false));
                                    }

                                    // A non-negative fadeProgress counts down by delta; once it is
                                    // below zero it ends the race by setting currentLap to
                                    // lapCount and resets to 0, except that Integer.MIN_VALUE
                                    // leaves it idle.
                                    if (bestTime2 < 0)
                                    {
                                        if (bestTime2 > Integer.MIN_VALUE)
                                        {
                                            bonus = mode3;
                                            bestTime2 = 0;
                                        }
                                    }
                                    else
                                    {
                                        bestTime2 -= delta;
                                    }

                                    // Finish: rank 0 gives raceResult 2 and rewardLevel 4, any
                                    // other rank raceResult 3; state 10 follows together with
                                    // effect 6.
                                    if (mode3 > 0 && bonus == mode3)
                                    {
                                        if (baseNotes[0] == 0)
                                        {
                                            modelCount = 4;
                                            stepIndex = 2;
                                        }
                                        else
                                        {
                                            stepIndex = 3;
                                        }

                                        setState2(10);
                                        playEffect(6);
                                    }

                                    messageTimer -= delta;

                                    if (messageTimer <= 0)
                                    {
                                        messageLines2 = null;
                                    }

                                    fadeProgress = currentRow() - areaY;

                                    // Entering a segment more than one past focusIndex with
                                    // bonusIndex set starts the bonus animation; distanceToGo is
                                    // the gap capped at 409600.
                                    if (areaX > focusIndex + 1 && cellCount >= 0)
                                    {
                                        animFrame = cellCount;
                                        playerSpeed = fadeProgress;
                                        distanceToGo = 409600 >= playerSpeed ? playerSpeed : 409600;
                                        focusIndex = areaX;
                                        animLength = 1000;
                                        bonusActive = true;
                                    }

                                    // The animation ticks, with bonusActive flipping every frame,
                                    // only once the segment has changed or the gap is negative.
                                    if ((focusIndex != areaX || fadeProgress < 0) && animLength > 0)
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
                                        if (areaX > lastFinishSegment + 1)
                                        {
                                            if (cellFlags == null)
                                            {
                                                // The throw lands in the frame-wide Throwable catch,
                                                // which ends this frame's update.
                                                throw new RuntimeException("m_trackSection not init!");
                                            }

                                            if (areaX != cellFlags.length - 1)
                                            {
                                                lastFinishSegment = areaX;

                                                if (badgeState == 1)
                                                {
                                                    badgeState = 2;
                                                    dirty3 = false;
                                                    confirmed = false;
                                                }

                                                if (badgeState == 0 && !hasDelta() && currentMode > 0 && currentRow() > 204800)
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
                                        if (lastFinishSegment == areaX)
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
                                    int section = this.areaX;
                                    int ahead = areaY + bufferSize;
                                    int sectionCount = cellFlags.length;
                                    byte segment = cellFlags[section];
                                    int segmentLength = tileWidths[segment];

                                    while (ahead > segmentLength)
                                    {
                                        ahead -= segmentLength;

                                        if (++section < sectionCount)
                                        {
                                            segment = cellFlags[section];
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
                                            segment = cellFlags[section];
                                            segmentLength = tileWidths[segment];
                                        }
                                    }

                                    // A hazard farther away than the stored distance restarts the
                                    // blink at 200 ms; outside advancedMode only kind 5 counts.
                                    if (warning != null && warning[0] > airTime && (loaded || warning[1] == 5))
                                    {
                                        airTime = warning[0];
                                        maxDigits = 200;
                                    }

                                    // With no hazard, the negated y from getFirstRow() is used
                                    // when it is within 573440, and it becomes the warning
                                    // distance once the player's negated y exceeds 573440.
                                    if (warning == null)
                                    {
                                        int playerBack = -valueGrid[0][1];
                                        int firstBack = -getFirstPosition()[1];

                                        if (firstBack <= 573440)
                                        {
                                            if (playerBack >= 0 && firstBack < 0)
                                            {
                                                airTime = 0;
                                            }
                                            else if (playerBack > 573440)
                                            {
                                                airTime = firstBack;
                                            }

                                            warning = new int[] { firstBack };
                                        }
                                    }

                                    if (airTime > 0)
                                    {
                                        if (warning != null)
                                        {
                                            maxDigits -= delta;

                                            if (maxDigits < 0)
                                            {
                                                // The blink period falls with distance: 25 + at *
                                                // 175 / warningDistance ms, 200 at the start and 112
                                                // half way.
                                                maxDigits = 25 + warning[0] * 175 / airTime;
                                            }
                                        }
                                        else
                                        {
                                            // The warning distance is cleared once nothing lies
                                            // ahead.
                                            airTime = 0;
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
                                    updatePlayer(clipY);
                                    updateRace();
                                    updateTrack(delta);
                                    updateParticles(cameraY);
                                    updateFlashTimer(delta);
                                    if (!hasAnyUnlocked(16416)) bonusState = 0;

                                    messageTimer -= delta;

                                    if (messageTimer > 0 && (bonusState != 0 || !hasAnyUnlocked(16416) || messageTimer >= 4000))
                                    {
                                        break;
                                    }

                                    // advancedMode in gameMode 1 leads to state 11, anything else
                                    // to updateGameState; updateLevel runs either way.
                                    if (loaded && clipX == 1)
                                    {
                                        setState2(11);
                                    }
                                    else
                                    {
                                        updateGameState();
                                    }

                                    updateLevel();
                                    bonusState = 0;
                                    break;

                                case 12:
                                    // State 12 keeps the race running until messageTimer expires,
                                    // then clears the race and moves on through updateGameState.
                                    if (isUnlocked(21)) { leaveGame(); }
                                    updatePlayer(clipY);
                                    updateRace();
                                    updateTrack(delta);
                                    messageTimer -= delta;

                                    if (messageTimer <= 0)
                                    {
                                        releaseResources();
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

    /**
     * Advances the camera along the track, projects the visible road rows and
     * collects and depth-sorts the cars and roadside objects to draw.
     */
    protected final void updateTrack(int tick) {
        // The track events on the player's way this step, then, in a race, on the way of the
        // rider found by findIndex (the leader, or 2nd when the player leads), unless none was
        // found (-1).
        scrollTiles(cameraY, -1);
        if (clipX == 1) {
            int slot = findIndex(0, false);
            if (slot != -1 && slot != baseNotes[0]) {
                scrollTiles(0, slot);
            }
        }
        // The camera moves by step in track units. Any overflow past the segment's end is carried
        // into the following segments by the loop below.
        this.areaY += cameraY;
        int segmentLength = currentTileWidth();
        // On a pitched segment the camera pitch is pitchBase plus an amount that grows linearly
        // with segmentPosition. It is clamped at the segment length, so overshoot this frame does
        // not push the pitch past the segment's end value.
        if (deltas[currentRingByte()] != 0) {
            int pitchCurve = deltas[currentRingByte()];
            int pitchScale = MenuModel.mul(Math.abs(pitchCurve), 25735);
            int pitchDelta;
            if (this.areaY >= segmentLength) {
                pitchDelta = MenuModel.mulDiv(segmentLength, 25735, pitchScale);
            } else {
                pitchDelta = MenuModel.mulDiv(this.areaY, 25735, pitchScale);
            }
            // A positive pitch curve tilts the pitch downward, a negative one upward.
            if (pitchCurve > 0) {
                pitchDelta = -pitchDelta;
            }
            this.modelIndex = baseLevel + pitchDelta;
        }
        // More than one segment can be crossed in one call when step exceeds a short segment.
        // Before leaving a pitched segment its final pitch is saved in pitchBase, so the next
        // pitched segment continues from it. currentSegment wraps to 0 after the last track entry.
        for (; this.areaY >= segmentLength; segmentLength = currentTileWidth()) {
            this.areaY -= segmentLength;
            if (deltas[currentRingByte()] != 0) {
                baseLevel = this.modelIndex;
            }
            for (int k = 0; k < 1; k++) {
                this.areaX++;
                if (this.areaX == cellFlags.length) {
                    this.areaX = 0;
                }
            }
        }
        frameIndex += 62;

        // Schedule the next event a random distance ahead
        int travelled = cameraY3;
        // Events are rescheduled only in eventMode 1 and only once distance passes
        // nextEventDistance. Example: distance 100000, minEventSpacing 20000, maxEventSpacing
        // 50000 gives 120000 plus randomRange(0, 30000). A range of zero or less adds nothing.
        if (travelled > direction && imageIndex == 1) {
            modelCount = 0;
            int spacingRange = mode2 - lastPhase;
            int base = travelled + lastPhase;
            int extra;
            if (spacingRange <= 0) {
                extra = 0;
            } else {
                extra = randomRange(0, spacingRange);
            }
            direction = base + extra;
        }

        // Camera height follows the speed changes
        int playerSpeed = carSpeeds[0];
        // Camera-height machine. In mode 0 with boost enabled and speed at or above
        // boostThreshold, a rise or drop starts. Modes 1 and 4 grow the height by 2% per update,
        // and modes 2 and 3 shrink it by 1% or 2%, until a bound is hit. Example for mode 1: 20480
        // becomes 20889, then 21306, and so on until it passes 22937, where it is clamped and mode
        // 2 begins.
        switch (mode) {
            case 0:
                if (playerSpeed >= viewY && paused2) {
                    if (paused2) {
                        mode = 1;
                    }
                    // A drop (mode 3) is chosen only if the speed fell and the last mode was not
                    // 4. A rise is blocked after mode 2 by the same rule.
                    if (playerSpeed > lastMode2 && baseValue != 2) {
                        mode = 1;
                    }
                    if (playerSpeed < lastMode2 && baseValue != 4) {
                        mode = 3;
                    }
                }
                break;
            case 1:
                if ((bufferSize = 102 * bufferSize / 100) > 22937) {
                    bufferSize = 22937;
                    pushCounter(2);
                }
                break;
            case 2:
                // Mode 2 divides by 101, so the way back down is slower than the 2% rise. It stops
                // at exactly 20480.
                if ((bufferSize = 100 * bufferSize / 101) < 20480) {
                    bufferSize = 20480;
                    pushCounter(0);
                }
                break;
            case 3:
                if ((bufferSize = 100 * bufferSize / 102) < 18023) {
                    bufferSize = 18023;
                    pushCounter(4);
                }
                break;
            case 4:
                if ((bufferSize = 102 * bufferSize / 100) > 20480) {
                    bufferSize = 20480;
                    pushCounter(0);
                }
                break;
            default:
                break;
        }
        lastMode2 = playerSpeed;
        cameraY3 += cameraY;
        boardOffset = getFirstPosition()[0];

        // Damp the oscillations
        if (-1024 < pitchBend && pitchBend < 1024) {
            pitchBend = 0;
        } else {
            pitchBend = MenuModel.mul(pitchBend, -4096);
        }
        if (-1024 < keyState && keyState < 1024) {
            keyState = 0;
        } else {
            keyState = MenuModel.mul(keyState, -2867);
        }
        // While braking, brakeDecay shrinks by 3686/4096, about 0.9, per update. It is zeroed once
        // its whole part (value >> 12) is 0.
        if (muted) {
            if (pitchVelocity >> 12 != 0) {
                pitchVelocity = MenuModel.mul(pitchVelocity, 3686);
            } else {
                pitchVelocity = 0;
            }
        }
        // While steering, steer grows by 5120/4096 (1.25) per update, but only while it is still
        // on the near side of steerLimit for its sign. Otherwise it decays by about 0.9 until its
        // whole part is zero. sway decays the same way.
        if (bendEnabled) {
            if (accel <= countdown2 && accel > 0 || accel >= countdown2 && accel < 0) {
                accel = MenuModel.mul(accel, 5120);
            }
        } else if (accel >> 12 != 0) {
            accel = MenuModel.mul(accel, 3686);
        } else {
            accel = 0;
        }
        if (offsetY2 >> 12 != 0) {
            offsetY2 = MenuModel.mul(offsetY2, 3686);
        } else {
            offsetY2 = 0;
        }
        // nextSegmentType is not refreshed on the last track entry; it keeps the value from an
        // earlier update there.
        int nextIndex = this.areaX + 1;
        if (nextIndex < cellFlags.length) {
            cellCount = getTracePower(cellFlags[nextIndex]);
        }

        // Project the road rows, segment by segment
        int horizonReached = 0;
        elapsed = -1;
        MenuModel.lastResult = -1;
        boostFlag = -1;
        fadeAlpha = -1;
        cameraY2 = 0;
        firstRow = 0;
        int[] axisX = MenuModel.newVector(4096, 0, 0);
        int[] axisY = MenuModel.newVector(0, 4096, 0);
        int[] axisZ = MenuModel.newVector(0, 0, 4096);
        int[] origin = MenuModel.obtainVector();
        int depth = 16384;
        int noHit = 0;
        origin[0] = 0;
        origin[1] = 0;
        origin[2] = 16384;
        int segment = this.areaX;
        // lastRows always holds rowsLeft from before the previous row was consumed. The horizon
        // case below steps back to it.
        int rowsLeft = boardSize;
        int lastRows = rowsLeft;
        int travelledBefore = 0;
        int position = this.areaY;
        byte segmentId = cellFlags[segment];
        byte lengthId = cellFlags[segment];
        int remaining = tileWidths[lengthId] - this.areaY;
        int stop = 0;
        int turnTotal = 0;
        int segmentsDone = 0;
        while (stop == 0 && depth < 286720 && segmentsDone < 5 && rowsLeft > 0) {
            int turnRadius = Math.abs(flagTable[segmentId]);
            int turnCircumference = MenuModel.mul(25735, turnRadius);
            int turnRadiusSquared = MenuModel.mul(turnRadius, turnRadius);
            int pitchRadius = Math.abs(deltas[segmentId]);
            int pitchCircumference = MenuModel.mul(25735, pitchRadius);
            int[] segmentEnd = MenuModel.newVector(0, 0, 0);
            int[] segmentLimit = MenuModel.newVector(0, 0, 0);
            // Fills segmentEnd with where this segment ends, and segmentLimit with a point whose y
            // and z bound the rows that can fall on it. Only the part still ahead of the camera
            // (remaining) is used.
            computeTrajectory(segmentId, origin, axisX, axisY, axisZ, segmentEnd, remaining, turnCircumference,
                    turnRadiusSquared, pitchCircumference, (long) pitchRadius * pitchRadius >> 12, segmentLimit);
            // Clears the sqrt seed and the Fix/projection/depth caches for the new segment; -1 is
            // the no-value marker passed to Fix.sqrt.
            elapsed = -1;
            MenuModel.lastResult = -1;
            boostFlag = -1;
            fadeAlpha = -1;
            int firstRow = 1;
            // One iteration per screen row. Each row's view ray runs from (0, viewY, 0) to a point
            // 16384 ahead whose y goes from viewY - 16384 (rowsLeft == rowCount) up to nearly
            // viewY + 16384. Example: rowCount 160 with rowsLeft 80 gives a far y of exactly
            // viewY, a level ray.
            while (stop == 0 && rowsLeft > 0) {
                int row = boardSize - rowsLeft;
                if (deltas[segmentId] != 0) {
                    // Intersect the view ray of this row with the pitch circle
                    int[] center = MenuModel.obtainVector();
                    int pitchCurve = deltas[segmentId];
                    int[] offset = MenuModel.scale(axisY, pitchCurve, MenuModel.obtainVector());
                    int[] circleCenter = MenuModel.add(origin, offset, center);
                    int[] nearPoint = MenuModel.newVector(0, bonus5, 0);
                    int[] farPoint = MenuModel.newVector(0, bonus5 + 16384 - (rowsLeft << 15) / boardSize, 16384);
                    int[] near = MenuModel.subtract(nearPoint, circleCenter, nearPoint);
                    int[] far = MenuModel.subtract(farPoint, circleCenter, farPoint);
                    int dz = far[2] - near[2];
                    int dy = far[1] - near[1];
                    int lengthSquared = MenuModel.mul(dz, dz) + (dy * dy >> 12);
                    int cross = MenuModel.mul(near[2], far[1]) - MenuModel.mul(far[2], near[1]);
                    // The discriminant is r²·L² - cross². A negative value means the ray misses
                    // the circle and gives depth -1. Zero means a single touching point at
                    // cross·dy/L² past the centre.
                    long discriminant = (((long) pitchCurve * pitchCurve >> 12) * lengthSquared >> 12)
                            - ((long) cross * cross >> 12);
                    int hitDepth;
                    if (discriminant >= 0L) {
                        if (discriminant != 0L) {
                            int sign = 4096;
                            if (dy < 0) {
                                sign = -4096;
                            }
                            int crossDy = MenuModel.mul(cross, dy);
                            int signDz = MenuModel.mul(sign, dz);
                            int root = MenuModel.sqrt(discriminant, elapsed);
                            elapsed = root;
                            // Of the two intersections, the one on the road surface is picked from
                            // the sign of dz (after the dy sign factor) and the sign of the curve.
                            // An upward and a downward curve pick opposite roots for the same ray.
                            if (signDz > 0) {
                                if (pitchCurve <= 0) {
                                    hitDepth = circleCenter[2] + MenuModel.div(crossDy - MenuModel.mul(signDz, root), lengthSquared);
                                } else {
                                    hitDepth = circleCenter[2] + MenuModel.div(crossDy + MenuModel.mul(signDz, root), lengthSquared);
                                }
                            } else if (pitchCurve > 0) {
                                hitDepth = circleCenter[2] + MenuModel.div(crossDy - MenuModel.mul(signDz, root), lengthSquared);
                            } else {
                                hitDepth = circleCenter[2] + MenuModel.div(crossDy + MenuModel.mul(signDz, root), lengthSquared);
                            }
                        } else {
                            hitDepth = MenuModel.mulDiv(cross, dy, lengthSquared) + circleCenter[2];
                        }
                    } else {
                        hitDepth = -1;
                    }
                    MenuModel.release(circleCenter);
                    MenuModel.release(offset);
                    MenuModel.release(near);
                    MenuModel.release(far);
                    // The new hit is taken if it is at least as far as the last row's depth, or at
                    // least |pitchCurve|/2048 nearer. Otherwise the previous depth is kept.
                    // Example: pitchCurve 409600 gives a tolerance of 200.
                    int tolerance = Math.abs(pitchCurve) / 2048;
                    if (hitDepth >= depth || depth - hitDepth >= tolerance) {
                        depth = hitDepth;
                    }
                } else if (origin[1] != segmentLimit[1]) {
                    // Intersect the view ray with the sloped straight segment
                    long rayDy = bonus5 + 16384 - (rowsLeft << 15) / boardSize - bonus5;
                    int rayStart = MenuModel.mul(-16384, bonus5);
                    int dy = segmentLimit[1] - origin[1];
                    int dz = origin[2] - segmentLimit[2];
                    long denominator = (rayDy * dz >> 12) - ((long) dy * -16384 >> 12);
                    int lineOffset = MenuModel.mul(dy, origin[2]) + MenuModel.mul(dz, origin[1]);
                    if (denominator != 0L) {
                        depth = (int) ((((long) dz * rayStart >> 12) - ((long) -16384 * lineOffset >> 12) << 24)
                                / denominator >> 12);
                    } else {
                        depth = -1;
                    }
                } else {
                    // A segment that neither pitches nor changes height uses flatRowDepth for the
                    // row.
                    depth = isPost(rowsLeft, 0);
                }
                if (depth == -1) {
                    noHit = 1;
                }
                // A segment origin nearer than 16384 lies behind the first ray's reach, so this
                // segment's rows are left to the next segment.
                if (origin[2] < 16384) {
                    break;
                }
                // On the first row of a segment depth may not be nearer than the segment's start,
                // which keeps rows from stepping back across the seam.
                if (firstRow != 0 && depth < origin[2]) {
                    depth = origin[2];
                }
                firstRow = 0;
                // A negative depth (-1 from a miss) ends all projection for this update, not just
                // this segment.
                if (depth < 0) {
                    stop = 1;
                    break;
                }
                // The first row past 286720 is written at 286719. rowsLeft is stepped back to
                // lastRows, so the decrement at the end of the row cancels out. The next pass over
                // the same row normally hits the break below, leaving that row outside
                // visibleRows.
                if (depth >= 286720 && horizonReached == 0) {
                    rowsLeft = lastRows;
                    horizonReached = 1;
                    depth = 286719;
                }
                int rowsBefore = rowsLeft;
                if (depth >= 286720) {
                    break;
                }
                // A depth nearer than the segment start, or at or past segmentLimit's z, belongs
                // to another segment. The inner loop ends and the row is retried on the next
                // segment.
                if (depth < origin[2]) {
                    break;
                }
                if (depth >= segmentLimit[2]) {
                    break;
                }

                // Distance along the segment at this depth
                int along;
                // On a curve the distance along the road comes from the arc angle of the depth
                // ratio, measured from arcOffset and scaled by the radius. Ratios below 60 fall
                // back to the plain depth difference, and ratios above 4096 (past a full radius)
                // give the -21555 marker.
                if (flagTable[segmentId] != 0) {
                    int radius = Math.abs(flagTable[segmentId]);
                    int ratio = MenuModel.div(depth - (origin[2] + MenuModel.mul(axisX[2], flagTable[segmentId])), radius);
                    if (ratio >= 60) {
                        if (ratio <= 4096) {
                            along = (MenuModel.arcAngle(ratio, true) - gainOffset) * radius >> 12;
                        } else {
                            along = -21555;
                        }
                    } else {
                        along = depth - origin[2];
                    }
                } else {
                    // On a straight, along scales remaining by the fraction of the segment's depth
                    // this row reaches. Example: depthInto 8192 of segmentDepth 32768 with
                    // remaining 40000 gives 10000.
                    along = 0;
                    int depthInto = depth - origin[2];
                    int segmentDepth = segmentEnd[2] - origin[2];
                    if (segmentDepth != 0) {
                        along = MenuModel.mulDiv(depthInto, remaining, segmentDepth);
                    }
                }
                // The -21555 marker is stored in rowX and ends projection.
                if (along == -21555) {
                    this.eventParam[row] = -21555;
                    stop = 1;
                    break;
                }
                byte[] lanePhases = this.carColors;
                int trackPosition = position + along;
                // Java's % keeps the sign, so a negative position lands in phase 0. Normally the
                // 16384-long stripe cycle is cut into four 4096 bands. Example: trackPosition
                // 21000 gives stripe 4616 and phase 1. When palette[3] equals 16711935 it is cut
                // into three bands instead.
                int stripe = trackPosition % 16384;
                int phase;
                if (indexMap2[3] != 16711935) {
                    if (stripe >= 4096) {
                        if (stripe >= 8192) {
                            if (stripe >= 12288) {
                                phase = 3;
                            } else {
                                phase = 2;
                            }
                        } else {
                            phase = 1;
                        }
                    } else {
                        phase = 0;
                    }
                } else if (stripe >= 5461) {
                    if (stripe < 10922) {
                        phase = 1;
                    } else {
                        phase = 2;
                    }
                } else {
                    phase = 0;
                }
                lanePhases[row] = (byte) phase;
                carPositions[row] = depth;
                // Addition binds before the shift, so this is the total distance from the camera
                // segment's start, down-scaled by 4096.
                carDamage[row] = (short) (travelledBefore + trackPosition >> 12);
                dataBlock[row] = segmentId;
                short[] rowXs = this.eventParam;
                int screenX;
                // On a curve the forward and sideways parts along the curved axes are computed
                // separately. computeDelta's sentinel -1412584499 means no point, and the row gets
                // the -21555 marker as its screen X.
                if (flagTable[segmentId] != 0) {
                    int forward = curveValue(segmentId, along, turnCircumference, pitchCircumference, true);
                    int sideways = curveSpeedDelta(segmentId, forward, turnRadiusSquared);
                    if (sideways != -1412584499) {
                        int[] point = MenuModel.obtainVector();
                        MenuModel.scale(axisZ, forward, point);
                        int[] sidePart = MenuModel.obtainVector();
                        MenuModel.scale(axisX, sideways, sidePart);
                        MenuModel.add(point, sidePart, point);
                        MenuModel.add(point, origin, point);
                        screenX = projectX(point[0], point[2]);
                        MenuModel.release(point);
                        MenuModel.release(sidePart);
                    } else {
                        screenX = -21555;
                    }
                } else {
                    int[] point = MenuModel.obtainVector();
                    MenuModel.scale(axisZ, along, point);
                    MenuModel.add(point, origin, point);
                    screenX = projectX(point[0], depth);
                    MenuModel.release(point);
                }
                rowXs[row] = (short) screenX;
                // cameraY2 only counts depths seen before any row missed.
                if (noHit == 0) {
                    cameraY2 = Math.max(cameraY2, depth);
                }
                this.firstRow = Math.max(this.firstRow, row);
                // The added 32768 and second % map negative positions into 0..32767, then scale to
                // a texture row. Example: position 40960 gives 8192, which is a quarter of the
                // image height, so 16 for a 64-pixel texture.
                byteTable[row] = (byte) ((trackPosition % 32768 + 32768) % 32768
                        * menuItems2[0].image.getHeight() / 32768);
                // Gives 0..3 over a 40960-long cycle. Example: position 25000 gives 100000 / 40960
                // = 2.
                colTable[row] = (short) (((trackPosition % 40960 + 40960) % 40960 << 2) / 40960);
                short[] rowYs = this.eventDecay;
                int screenY = boardSize - projectY(bonus5 - 16384, depth);
                // Rows projected above the top of the screen are clamped to 0.
                if (screenY < 0) {
                    screenY = 0;
                }
                rowsLeft = rowsBefore - 1;
                lastRows = rowsBefore;
                rowYs[row] = (short) screenY;
            }
            // Once the summed turn of the segments walked reaches ±9650 no further segment is
            // projected. The next segment is then measured from its start (position 0, full
            // length), beginning at the end point of this one.
            turnTotal += applyDrift(segmentId, axisX, axisY, axisZ, remaining);
            MenuModel.copy(segmentEnd, origin);
            travelledBefore += tileWidths[segmentId];
            segment++;
            if (segment == cellFlags.length) {
                segment = 0;
            }
            segmentsDone++;
            segmentId = cellFlags[segment];
            remaining = tileWidths[segmentId];
            MenuModel.release(segmentLimit);
            MenuModel.release(segmentEnd);
            position = 0;
            if (turnTotal >= 9650 || turnTotal <= -9650) {
                break;
            }
        }
        // When no ray missed, farthestDepth is set to the far limit whatever depths were seen.
        if (noHit == 0) {
            cameraY2 = 286720;
        }
        this.lastAction = boardSize - rowsLeft;
        // The rows past the last projected one, up to rowLimit minus the smaller of drawLimit and
        // the horizon-based value, copy the last row's depth. This leaves no stale depths in that
        // range.
        int limit = Math.min(pageIndex, getViewY() + boardSize - this.lastAction);
        for (int row = this.lastAction; row <= distance - limit && row < carPositions.length; row++) {
            carPositions[row] = carPositions[this.lastAction - 1];
        }
        MenuModel.release(origin);
        MenuModel.release(axisX);
        MenuModel.release(axisY);
        MenuModel.release(axisZ);
        elapsed = -1;
        MenuModel.lastResult = -1;
        boostFlag = -1;
        fadeAlpha = -1;

        // Unlink the entries of the previous frame
        for (int entry = (entryCount - 1) * 10; entry >= 0; entry -= 10) {
            int link = drawList[entry + 9];
            if (link > 0) {
                this.linkedEvent[link - 1] = -1;
            }
        }
        int index = 0;
        int distanceBefore = 0;
        entryCount = 0;
        firstEvent = 0;
        // distanceBefore sums the segment lengths of sections 0 to currentSegment-1, and
        // trackLength those of every section. Car positions are taken modulo trackLength below.
        for (; index < this.areaX; index++) {
            distanceBefore += tileWidths[cellFlags[index]];
        }
        int trackLength = 0;
        for (int k = 0; k < cellFlags.length; k++) {
            trackLength += tileWidths[cellFlags[k]];
        }

        // Collect the cars and roadside objects of the next segments
        int[] spriteAxisX = MenuModel.newVector(4096, 0, 0);
        int[] spriteAxisY = MenuModel.newVector(0, 4096, 0);
        int[] spriteAxisZ = MenuModel.newVector(0, 0, 4096);
        int[] spriteOrigin = MenuModel.obtainVector();
        spriteOrigin[0] = 0;
        spriteOrigin[1] = 0;
        spriteOrigin[2] = 16384;
        int[] spriteLimit = MenuModel.newVector(0, 0, 0);
        int[] spriteEnd = MenuModel.newVector(0, 0, 0);
        int[] screenPoint = MenuModel.newVector(0, 0, 0);
        int[] basePoint = MenuModel.newVector(0, 0, 0);
        int startOffset = this.areaY;
        int pass = 0;
        int turnSum = 0;
        int relative = -this.areaY;
        while (pass < 5) {
            int trackIndex = (this.areaX + pass) % cellFlags.length;
            byte id = cellFlags[trackIndex];
            byte idForLength = cellFlags[trackIndex];
            int segmentRemaining = tileWidths[idForLength] - startOffset;
            int radius = Math.abs(flagTable[id]);
            int circumference = MenuModel.mul(25735, radius);
            int radiusSquared = MenuModel.mul(radius, radius);
            int pitchRadius = Math.abs(deltas[id]);
            computeTrajectory(id, spriteOrigin, spriteAxisX, spriteAxisY, spriteAxisZ, spriteEnd, segmentRemaining,
                    circumference, radiusSquared, MenuModel.mul(25735, pitchRadius),
                    (long) pitchRadius * pitchRadius >> 12, spriteLimit);
            elapsed = -1;
            MenuModel.lastResult = -1;
            boostFlag = -1;
            fadeAlpha = -1;
            if (turnSum < 9650 && turnSum > -9650) {
                // The player is added once, on the first pass, at mid screen with type 1.
                if (pass == 0) {
                    int height = bufferSize - 16384;
                    addEventEntry(-1, boardSize >> 1, projectY(gridHeight, bufferSize), height, height, 1, 0, false,
                            -21555, 0, 0);
                }
                int length = tileWidths[id];
                // Car positions are shifted back by 16384 and wrapped into the track. Cars in this
                // segment get id -car-1 and type 3+car. The loop stops once the draw list holds 45
                // entries.
                for (int car = 1; car < lineCount; car++) {
                    int segmentStart = distanceBefore % trackLength;
                    int carPosition = (getPosition(car)[1] - 16384) % trackLength;
                    if (carPosition >= segmentStart && carPosition < segmentStart + length) {
                        int lane = getPosition(car)[0];
                        int intoSegment = carPosition - segmentStart;
                        int fromCamera = relative + intoSegment;
                        if (fromCamera >= 0 && fromCamera <= 286720) {
                            if (entryCount >= 45) {
                                break;
                            }
                            computeSpriteOffset(screenPoint, null, id, intoSegment, lane, spriteOrigin, spriteAxisX,
                                    spriteAxisY, spriteAxisZ);
                            addEventEntry(-car - 1, screenPoint[0], screenPoint[1], screenPoint[2], screenPoint[2],
                                    3 + car, lane, false, -21555, 0, 0);
                        }
                    }
                }
                // -32769 lies below the short range and means no marker. A marker (id -20, type 2)
                // is added only on the first pass, for a target in state 3 while playerState is 0,
                // at the player's track position and the target's lane.
                int targetLane;
                if (lineCount > 1 && behindIndex >= 0) {
                    if (actionOrder[behindIndex] == 3 && countdown == 0) {
                        targetLane = positions[behindIndex][0];
                    } else {
                        targetLane = -32769;
                    }
                } else {
                    targetLane = -32769;
                }
                if (targetLane >= -32768 && pass == 0) {
                    int segmentStart = distanceBefore % trackLength;
                    computeSpriteOffset(screenPoint, null, id, (getPosition(0)[1] - 16384) % trackLength - segmentStart,
                            targetLane, spriteOrigin, spriteAxisX, spriteAxisY, spriteAxisZ);
                    addEventEntry(-20, screenPoint[0], projectY(gridHeight, bufferSize), screenPoint[2], screenPoint[2],
                            2, 0, false, -21555, 0, 0);
                }
                // Objects of a segment occupy indices segmentFirstObject to segmentLastObject. A
                // negative first index means the segment has none.
                int objectIndex = firstSegment[id];
                short lastObject = endIndex[id];
                for (; objectIndex <= lastObject && objectIndex >= 0; objectIndex++) {
                    byte type = eventKind[objectIndex];
                    int lateral = eventPos[objectIndex];
                    int along = eventOffset[objectIndex];
                    int fromCamera = relative + along;
                    if (fromCamera >= 0 && fromCamera <= 286720) {
                        if (entryCount >= 45 || entryCount >= 45) {
                            break;
                        }
                        if (type >= 0 && !MenuModel.isSkipped(type)) {
                            computeSpriteOffset(screenPoint, basePoint, id, along, lateral, spriteOrigin, spriteAxisX,
                                    spriteAxisY, spriteAxisZ);
                            int sx = screenPoint[0];
                            int sy = screenPoint[1];
                            int sz = screenPoint[2];
                            // Only objects at least 8192 deep get an entry. linkOffsets[0] =
                            // -21555 means no link offsets unless one of the branches below fills
                            // them.
                            if (sz >= 8192) {
                                this.bonusTimes[0] = -21555;
                                int scaleDepth;
                                // A linked object whose partner already has a slot takes that
                                // entry's depth as its scale depth, and its offsets are measured
                                // from the partner's screen position. Otherwise the scale depth is
                                // the base point pushed nearer by the sprite's depth extent, no
                                // nearer than 2048, and its offsets come from projecting the base
                                // point.
                                if (heights[objectIndex] >= 0) {
                                    short slot = this.linkedEvent[heights[objectIndex]];
                                    if (slot >= 0) {
                                        scaleDepth = drawList[slot * 10 + 2];
                                        int[] offsets = this.bonusTimes;
                                        offsets[0] = -21555;
                                        byte linkedType = eventKind[objectIndex];
                                        if (MenuModel.linkedIndex(linkedType) >= 0) {
                                            if (slot == -1) {
                                                int spriteHeight = sprites[linkedType].extent(true);
                                                int spriteDepth = sprites[linkedType].extent(false);
                                                int anchorX = this.eventParam[0] - (boardSize >> 1)
                                                        + projectX(boardOffset + eventPos[objectIndex], 16384);
                                                int baseY = projectY(16384 - bonus5, 16384);
                                                int topY = projectY(spriteHeight + 16384 - bonus5, 16384);
                                                int topYAtDepth = projectY(spriteHeight + 16384 - bonus5, sz);
                                                int dx = interpolate(sx, anchorX, sz, sz - spriteDepth, 16384) - sx;
                                                int dyBase = interpolate(sy, baseY, sz, sz - spriteDepth, 16384) - sy;
                                                int dyTop = interpolate(topYAtDepth, topY, sz, sz - spriteDepth, 16384)
                                                        - sy;
                                                offsets[0] = dx;
                                                offsets[1] = dyBase;
                                                offsets[2] = dyTop;
                                            } else {
                                                int entry = slot * 10;
                                                int spriteHeight = sprites[linkedType].extent(true);
                                                int entryDepth = drawList[entry + 2];
                                                int spriteSpan = projectY(spriteHeight, entryDepth)
                                                        - projectY(0, entryDepth);
                                                offsets[0] = drawList[entry] - sx;
                                                offsets[1] = drawList[entry + 1] - sy;
                                                offsets[2] = drawList[entry + 1] - sy + spriteSpan;
                                            }
                                        }
                                    } else {
                                        scaleDepth = basePoint[2] - sprites[type].extent(false);
                                        if (scaleDepth < 2048) {
                                            scaleDepth = 2048;
                                        }
                                        this.bonusTimes[0] = projectX(basePoint[0], scaleDepth) - sx;
                                        this.bonusTimes[1] = projectY(basePoint[1], scaleDepth) - sy;
                                        int spriteHeight = sprites[type].extent(true);
                                        this.bonusTimes[2] = projectY(basePoint[1] + spriteHeight, scaleDepth) - sy;
                                    }
                                } else {
                                    scaleDepth = sz;
                                }
                                short[] slots = this.linkedEvent;
                                int entryId = objectIndex + 1;
                                boolean leg;
                                // Types 90 and 91 are passed with the leg flag set, and the sort
                                // below leaves their relative order untouched.
                                if (type != 90 && type != 91) {
                                    leg = false;
                                } else {
                                    leg = true;
                                }
                                // The returned slot is stored by object index, so later objects
                                // linked to this one can find its entry.
                                slots[objectIndex] = (short) addEventEntry(entryId, sx, sy, sz, scaleDepth, type,
                                        lateral, leg, this.bonusTimes[0], this.bonusTimes[1], this.bonusTimes[2]);
                                firstRow = Math.max(firstRow, boardSize - sy);
                            }
                        }
                    }
                }
            }
            // Segments after the first are walked from their start. Like the row pass, the sprite
            // pass ends early once the summed turn reaches ±9650.
            startOffset = 0;
            turnSum += applyDrift(id, spriteAxisX, spriteAxisY, spriteAxisZ, segmentRemaining);
            MenuModel.copy(spriteEnd, spriteOrigin);
            distanceBefore += tileWidths[id];
            pass++;
            relative += tileWidths[id];
        }
        MenuModel.release(basePoint);
        MenuModel.release(screenPoint);
        MenuModel.release(spriteEnd);
        MenuModel.release(spriteLimit);
        MenuModel.release(spriteOrigin);
        MenuModel.release(spriteAxisX);
        MenuModel.release(spriteAxisY);
        MenuModel.release(spriteAxisZ);

        // Sort the draw entries back to front; types 90 and 91 keep their order
        int sortCount = entryCount - firstEvent;
        int[] swap = new int[10];
        int[] boundsA = new int[4];
        int[] boundsB = new int[4];
        for (int first = 0; first < sortCount - 1; first++) {
            for (int second = first + 1; second < sortCount; second++) {
                int secondEntry = second * 10;
                int firstEntry = first * 10;
                int firstType = drawList[firstEntry + 3];
                int secondType = drawList[secondEntry + 3];
                if (firstType != 90 && secondType != 90 && firstType != 91 && secondType != 91) {
                    if (firstType >= 21) {
                        sprites[firstType].bounds(boundsA, drawList[firstEntry + 2], drawList[firstEntry + 4]);
                        if (MenuModel.linkedIndex(firstType) >= 0) {
                            boundsA[1] = drawList[firstEntry + 8];
                        }
                    } else {
                        int width = this.initialDistance;
                        setSpanRect(boundsA, drawList[firstEntry + 4] - width / 2, drawList[firstEntry + 2], width, 0);
                    }
                    if (secondType >= 21) {
                        sprites[secondType].bounds(boundsB, drawList[secondEntry + 2], drawList[secondEntry + 4]);
                        if (MenuModel.linkedIndex(secondType) >= 0) {
                            boundsB[1] = drawList[secondEntry + 8];
                        }
                    } else {
                        int width = this.initialDistance;
                        setSpanRect(boundsB, drawList[secondEntry + 4] - width / 2, drawList[secondEntry + 2], width,
                                0);
                    }
                    int lineX = boardOffset;
                    int swapNeeded;
                    // When the two footprints overlap in depth, segmentsCross tests them against a
                    // line from (viewX, 0) to each corner of the other rectangle. A crossing in
                    // the first pair of tests forces a swap, and one in the second pair forbids
                    // it. With no crossing, or no depth overlap, the entry with the larger
                    // offset-8 key goes second.
                    if (boundsA[3] > boundsB[1] && boundsA[1] < boundsB[3]) {
                        boolean crossA = segmentsCross(lineX, 0, boundsA[0], boundsA[1], boundsA[2], boundsA[3],
                                boundsB[0], boundsB[1]);
                        boolean crossB = segmentsCross(lineX, 0, boundsA[0], boundsA[1], boundsA[2], boundsA[3],
                                boundsB[2], boundsB[3]);
                        boolean crossC = segmentsCross(lineX, 0, boundsB[0], boundsB[1], boundsB[2], boundsB[3],
                                boundsA[0], boundsA[1]);
                        boolean crossD = segmentsCross(lineX, 0, boundsB[0], boundsB[1], boundsB[2], boundsB[3],
                                boundsA[2], boundsA[3]);
                        if (!crossA && !crossB) {
                            if (!crossC && !crossD) {
                                if (drawList[firstEntry + 8] > drawList[secondEntry + 8]) {
                                    swapNeeded = 1;
                                } else {
                                    swapNeeded = 0;
                                }
                            } else {
                                swapNeeded = 0;
                            }
                        } else {
                            swapNeeded = 1;
                        }
                    } else if (drawList[firstEntry + 8] <= drawList[secondEntry + 8]) {
                        swapNeeded = 0;
                    } else {
                        swapNeeded = 1;
                    }
                    if (swapNeeded != 0) {
                        System.arraycopy(drawList, firstEntry, swap, 0, 10);
                        System.arraycopy(drawList, secondEntry, drawList, firstEntry, 10);
                        System.arraycopy(swap, 0, drawList, secondEntry, 10);
                    }
                }
            }
        }

        // Sky limit from the camera pitch
        int pitch = this.modelIndex;
        int pitchSquared = MenuModel.mul(pitch, pitch);
        int skyHeight = 70 * MenuModel.mul(MenuModel.mul(MenuModel.mul(832, pitchSquared) + 1300, pitchSquared) + 4096, pitch);
        pageIndex = getViewY() + projectY(skyHeight, 286720);
        // On a curved segment the sky scrolls by half of -20 times scaledOffset(step), so it
        // drifts against the turn.
        if (flagTable[currentRingByte()] != 0) {
            int scroll = scaledOffset(cameraY) * -20;
            if (scroll != 0) {
                animFrame += scroll / 2;
            }
        }

        // Shift the objects of the current curved segment sideways
        byte currentId = cellFlags[this.areaX];
        if (flagTable[currentId] != 0) {
            int current = this.areaX;
            int halfShift = MenuModel.div(tileWidths[cellFlags[current]] / 2 * 7 * -40, flagTable[currentId]);
            int positionShift = MenuModel.div(this.areaY * 7 * -40, flagTable[currentId]);
            for (int k = 0; k < groupIndices[currentId].length; k++) {
                short object = groupIndices[currentId][k];
                eventPos[object] = (boardSize / 2 << 12) + positionShift - halfShift;
            }
        }
    }

    /**
     * Frames base..base+3 are the corners, base+4/base+5 the left and right edges and
     * base+6/base+7 the top and bottom edges; the tile steps come from the width of frame base+6
     * and the height of frame base+4, and both must be positive or the loops never end.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, MenuModel sheet, int base) {
        int[] c = this.bounds;
        sheet.getFrameRect(base + 6, c);
        int capW = c[2];
        sheet.getFrameRect(base + 4, c);
        int capH = c[3];
        // The caller's clip is saved here and restored before the corners, so the edge clips never
        // leak out.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Top and bottom edges: clip to the frame's x-range, walk cap widths.
        g.setClip(x, 0, w, this.height);
        for (int sx = x; sx < x + w; sx += capW) {
            sheet.paintFrame(g, base + 6, -1, sx, y);
            sheet.paintFrame(g, base + 7, -1, sx, y + h);
        }
        // Left and right edges: clip to the frame's y-range.
        g.setClip(0, y, this.width, h);
        for (int sy = y; sy < y + h; sy += capH) {
            sheet.paintFrame(g, base + 4, -1, x, sy);
            sheet.paintFrame(g, base + 5, -1, x + w, sy);
        }
        // Corners are painted after the clip is restored because they sit at x+w and y+h, outside
        // the edge clips.
        g.setClip(cx, cy, cw, ch);
        // Corners draw last so they win over any edge overlap if w/h
        // are not multiples of the cap dims.
        sheet.paintFrame(g, base,     -1, x,     y);
        sheet.paintFrame(g, base + 1, -1, x + w, y);
        sheet.paintFrame(g, base + 2, -1, x,     y + h);
        sheet.paintFrame(g, base + 3, -1, x + w, y + h);
    }

    /** One label row: background frame, caption, label text and a
     *  number cell, or a time cell when twelve is set. */
    private void drawLabelRow(Graphics g, int sx, int y, String text, char[] value, int counter, boolean twelve, boolean parity) {
        MenuModel ui = this.backgroundSprite;
        // Frame 36 gives the centre point where the value characters are drawn.
        ui.getFrameRect(36, this.bounds);
        int midX = sx + rectCenterX(this.bounds);
        int midY = y  + rectCenterY(this.bounds);
        // --- value cell geometry ---------------------------
        ui.getFrameRect(39, this.bounds);
        int valX = sx + this.bounds[0] + this.bounds[2];
        int valY = y  + rectCenterY(this.bounds);
        ui.getFrameRect(32, this.bounds);
        int leftX = sx + rectCenterX(this.bounds);
        int leftY = y  + rectCenterY(this.bounds);
        // The parity flag picks frame 33 or frame 29 as the row background.
        if (parity) {
            ui.paintFrame(g, 33, -1, sx, y);
        } else {
            ui.paintFrame(g, 29, -1, sx, y);
        }
        // Frame 34 is painted under the text and frame 37 over it, so the order of these calls
        // sets the layering.
        ui.paintFrame(g, 34, -1, sx, y);
        // Anchor 3 is HCENTER|VCENTER, so both strings are centred on the points taken from the
        // frame rectangles.
        this.fontTiny.drawChars(g, value, midX, midY, 3);
        this.fontTiny.drawString(g, text,  leftX, leftY, 3);
        ui.paintFrame(g, 37, -1, sx, y);
        // With twelve set, the counter is drawn as a clock with a leading zero instead of a plain
        // number cell.
        if (twelve) {
            drawClock(g, counter, valX, valY, 10, true, this.bodyFont);
        } else {
            drawLabel(g, counter, valX, valY, 10, this.bodyFont);
        }
    }

    /** Draws the text lines of heading inside the given box. When they do
     *  not fit, a start line is chosen that keeps the selected line in view
     *  and scroll arrows are drawn at the top and bottom of the box. */
    private void drawTextBlock(Graphics g, int x, int y, int w, int h, MenuModel heading, int firstLine, int endLine, int[] stagger, MenuModel key, MenuModel value, boolean option) {
        // A negative endLine means every line of heading.
        if (endLine < 0) {
            endLine = heading.getLines().length;
        }
        int arrowSize = key.getLineHeight();
        // The first pass only measures: ctrl[0] is the bottom y and ctrl[1] the first line that no
        // longer fits in height h.
        int[] ctrl = measureTextBlock(null, x, y, w, h, firstLine, endLine, heading, stagger, key, value, 0);
        int usedH = ctrl[0] - y;
        boolean showDown = false;
        boolean showUp = false;
        int total = endLine - firstLine;
        int fitting = ctrl[1] - firstLine;
        // When scrolling, the text gets the box minus one arrow-font line at the top and one at
        // the bottom.
        int innerH = h - 2 * this.loadingBar.getLineHeight();
        int top;
        if (total > fitting) {
            int lastEnd = endLine;
            int innerY = y + this.loadingBar.getLineHeight();
            // Each candidate start line is measured in the inner area, and the window slides down
            // until the selected line's midpoint lies in the upper half or the end of the text is
            // reached; e.g. with innerH=100 a selected line spanning 120..150 has midpoint 135,
            // which is past 50, so the next start is tried.
            for (int start = firstLine; start < endLine; start++) {
                ctrl = measureTextBlock(null, x, innerY, w, innerH, start, total, heading, stagger, key, value, 0);
                int selMid = (ctrl[2] + ctrl[3]) / 2 - innerY;
                // Only windows that actually contain the selected line move firstLine and lastEnd;
                // windows without it leave the previous choice.
                if (ctrl[5] != 0) {
                    lastEnd = ctrl[1];
                    if (selMid < innerH / 2) {
                        firstLine = start;
                        break;
                    }
                    if (ctrl[4] != 0) {
                        firstLine = start;
                        break;
                    }
                    firstLine = start;
                }
            }
            // The final window's content is centred vertically in the inner area, using the bottom
            // from the last measurement.
            top = innerY + (innerH - (ctrl[0] - innerY)) / 2;
            showDown = true;
            endLine = lastEnd;
            showUp = true;
        } else if (heading.getLayout()[1] != 3) {
            if (heading.getLayout()[1] != 4) {
                top = y + (h - usedH) / 2;
            } else {
                top = y;
            }
        } else {
            top = y;
        }
        // The second pass draws with the full box height as the limit, from the start line chosen
        // above.
        measureTextBlock(g, x, top, w, h, firstLine, endLine, heading, stagger, key, value, 0);
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        if (showUp) {
            // A black square behind each arrow is centred on the canvas width; anchor 17 is
            // HCENTER|TOP for the arrow glyph.
            g.fillRect((this.width - arrowSize) / 2, y, arrowSize, arrowSize);
            key.drawChars(g, this.labelOk, (x + w) / 2, y, 17);
        }
        if (showDown) {
            int ax = (this.width - arrowSize) / 2;
            int ay = y + h - arrowSize;
            g.fillRect(ax, ay, arrowSize, arrowSize);
            key.drawChars(g, this.backLabel, (x + w) / 2, ay, 17);
        }
    }

    /** Lays out the lines firstLine..prosePs-1 of heading, drawing them when g
     *  is non-null; lines whose bit is set in skipMask are left out.
     *  The selected line uses key, the others value.
     *  stagger, if given: [0] top padding and [1] bottom padding of the
     *  selected line, [2..3] receive its bounds, [4] its widest row,
     *  [5] its indent.
     *  Returns {bottom y, next line, selected top, selected bottom,
     *  end of text reached, selected line laid out}. */
    private int[] measureTextBlock(Graphics g, int px, int py, int width, int viewHeight, int firstLine, int prosePs, MenuModel heading, int[] stagger, MenuModel key, MenuModel value, int skipMask) {
        // ctrl starts zeroed, with the bottom at py, so when nothing fits the caller sees no lines
        // used and height zero.
        int[] ctrl = new int[6];
        ctrl[0] = py;
        char[][][] doc = heading.getLines();
        int y = py;
        int i = firstLine;
        for (; i < prosePs; i++) {
            char[][] line = doc[i];
            // Lines whose bit is set in skipMask take no space and leave ctrl unchanged.
            if ((skipMask & 1 << i) != 0) {
                continue;
            }
            // Without stagger, rows are centred (HCENTER|TOP) on px+width/2; with stagger they are
            // left-aligned (LEFT|TOP).
            int align;
            if (stagger == null) {
                align = 17;
            } else {
                align = 20;
            }
            boolean selected;
            if (heading.getLayout()[1] == 3) {
                selected = i == 1;
            } else if (heading.getLayout()[1] == 4) {
                selected = i == 3;
            } else {
                selected = heading.getLayout()[2] == i;
            }
            // Each line starts one pixel below the running y; the selected line also gets
            // stagger's top padding.
            int rowTop = y + 1;
            if (selected) {
                if (stagger != null) {
                    rowTop += stagger[0];
                }
                ctrl[2] = rowTop;
            }
            for (int j = 0; j < line.length; ++j) {
                int indent;
                if (stagger != null) {
                    indent = stagger[5];
                } else {
                    indent = scaleHeightAlt(30);
                }
                int childX;
                if (stagger != null) {
                    if (selected) {
                        childX = px + indent;
                    } else {
                        childX = px;
                    }
                } else {
                    childX = px + width / 2;
                }
                if (selected) {
                    if (g != null) {
                        key.drawChars(g, line[j], childX, rowTop, align);
                    }
                    if (stagger != null) {
                        // Widest row of the selected line.
                        int innerW = key.charsWidth(line[j]);
                        stagger[4] = Math.max(stagger[4], innerW);
                    }
                    // Each row advances by the line height of the font it was drawn with, so
                    // selected and plain lines can differ in height.
                    rowTop += key.getLineHeight();
                } else {
                    if (g != null) {
                        value.drawChars(g, line[j], childX, rowTop, align);
                    }
                    rowTop += value.getLineHeight();
                }
            }
            if (selected) {
                ctrl[3] = rowTop;
                if (stagger != null) {
                    // stagger[2] leaves out the one-pixel offset that ctrl[2] includes, and the
                    // bottom padding is added after the bounds are recorded.
                    stagger[2] = y + stagger[0];
                    stagger[3] = rowTop;
                    rowTop += stagger[1];
                }
            }
            // A line is counted only when its bottom stays inside py+viewHeight; a negative
            // viewHeight turns the limit off.
            if (viewHeight >= 0 && rowTop > py + viewHeight) {
                break;
            }
            ctrl[0] = rowTop;
            ctrl[1] = i + 1;
            // A 2-pixel gap separates lines but is not added after the last requested one.
            if (i + 1 != prosePs) {
                rowTop += 2;
            }
            y = rowTop;
            if (selected) {
                ctrl[5] = 1;
            }
        }
        // End of text is flagged only when the loop ran through every line of the document without
        // breaking.
        if (i == doc.length) {
            ctrl[4] = 1;
        }
        return ctrl;
    }

    /** Table of cols columns with horizontal rules; row line is highlighted.
     *  reg holds the column edges in percent of w. Draws only when g is
     *  non-null and returns the y below the table. */
    private static int drawTable(Graphics g, String[] cells, int cols, int reserved, int line, int baseX, int y, int w, MenuModel[] pt, int[] mark, short[] reg) {
        // Every row uses the tallest font's line height; pt is indexed by column, so it needs at
        // least cols fonts.
        int cellH = 0;
        for (int ci = 0; ci < pt.length; ++ci) {
            cellH = Math.max(pt[ci].getLineHeight(), cellH);
        }
        // The top rule is light when row 0 is highlighted and dark otherwise, matching the rule
        // under each row.
        if (g != null) {
            if (0 == line) {
                g.setColor(0xBEBFA8);
            } else {
                g.setColor(0x2F2F2F);
            }
            g.drawLine(baseX, y, baseX + w, y);
        }
        y++;
        // Rows continue while a full row's first cell exists, so cells.length should be a multiple
        // of cols.
        for (int r = 0; r * cols < cells.length; ++r) {
            if (g != null) {
                if (r == line) {
                    g.setColor(0x2F2F2F);
                    g.fillRect(baseX, y, w, cellH);
                }
                for (int i = 0; i < cols; ++i) {
                    // reg needs cols+1 edges; e.g. reg {0,60,100} with w=200 gives column 0 from 0
                    // to 120 and column 1 from 120 to 200.
                    int da = reg[i] * w / 100;
                    int db = reg[i + 1] * w / 100;
                    int sx;
                    // Column anchor: RIGHT uses the right edge, HCENTER the middle.
                    if ((mark[i] & Graphics.RIGHT) != 0) {
                        sx = db;
                    } else if ((mark[i] & Graphics.HCENTER) != 0) {
                        sx = (da + db) / 2;
                    } else {
                        sx = da;
                    }
                    pt[i].drawString(g, cells[r * cols + i], sx + baseX, y, mark[i]);
                }
            }
            y += cellH;
            if (g != null) {
                // The rule under row r is light when it borders the highlighted row, either as its
                // bottom (r==line) or its top (r+1==line).
                if (r != line && (r + 1) != line) {
                    g.setColor(0x2F2F2F);
                } else {
                    g.setColor(0xBEBFA8);
                }
                g.drawLine(baseX, y, baseX + w, y);
            }
            y++;
        }
        // The height used is one pixel for the top rule plus cellH+1 per row; e.g. three rows with
        // cellH 10 return y+34.
        return y;
    }

    /** Label/value lines. In each paragraph the row holding the first ':'
     *  is split there: the label goes left, the rest right-aligned; rows
     *  after it are right-aligned, rows before it (or all rows without a
     *  ':') left-aligned. Draws only when g is non-null and returns the
     *  y below the text. */
    private static int drawKeyValueLines(Graphics g, int px, int y, int width, char[][][] doc, int firstLine, int prosePs, MenuModel heading, MenuModel key, boolean selected) {
        // In selected mode a 1-pixel dark rule is drawn at the top and after every paragraph, each
        // taking one pixel.
        if (selected) {
            if (g != null) {
                g.setColor(0x2F2F2F);
                g.fillRect(px, y, width, 1);
            }
            y++;
        }
        for (int i = firstLine; i < prosePs; ++i) {
            int sepAt;
            int row;
            char[][] line = doc[i];
            int sepRow = -1;
            sepAt = -1;
            // The search stops at the first row holding ':'; when no row has one, sepAt ends as -1
            // and every row goes left-aligned.
            for (int r = 0; r < line.length; ++r) {
                String text = new String(line[r]);
                sepAt = text.indexOf(":");
                if (sepAt >= 0) {
                    sepRow = r;
                    break;
                }
            }
            y++;
            for (row = 0; row < line.length; ++row) {
                if (sepAt < 0 || sepRow > row) {
                    if (g != null) {
                        heading.drawChars(g, line[row], px, y, 20);
                    }
                    y += heading.getLineHeight();
                    continue;
                }
                if (sepRow < row) {
                    if (g != null) {
                        key.drawChars(g, line[row], px + width, y, 24);
                    }
                    y += heading.getLineHeight();
                    continue;
                }
                if (sepRow == row) {
                    if (g != null) {
                        // The label is drawn without the colon and the value starts just after it;
                        // e.g. "HP:120" gives sepAt 2, "HP" left at px and "120" right-aligned at
                        // px+width (anchor 24 is RIGHT|TOP).
                        heading.drawSubChars(g, line[row], 0, sepAt, px, y, 20);
                        key.drawSubChars(g, line[row],
                              sepAt + ":".length(),
                              line[row].length - (sepAt + ":".length()),
                              px + width, y, 24);
                    }
                    // The split row advances by the taller of the two fonts, while the
                    // right-aligned rows after it advance by heading's line height.
                    y += Math.max(heading.getLineHeight(), key.getLineHeight());
                }
            }
            y += 2;
            if (selected) {
                if (g != null) {
                    g.setColor(0x2F2F2F);
                    g.fillRect(px, y, width, 1);
                }
                y++;
            }
        }
        return y;
    }

    /** Wraps a text into rows no wider than lineW. If arena is non-empty,
     *  each "$" directly followed by a digit n is first replaced by arena[n].
     *  '\u0082' and '\u200b' mark optional break points, '\u00ad' a break
     *  point that gets a '-'; none of them is kept in the output. */
    public static char[][] wrapText(MenuModel heading, char[] line, int lineW, char[][] arena) {
        // Substitution runs only when arena has entries; a null or empty arena leaves the input as
        // it is.
        if (arena != null) {
            if (arena.length > 0) {
                int copyFrom = 0;
                int len = line.length;
                StringBuffer sb = new StringBuffer();
                boolean dollar = false;
                for (int i = 0; i < len; ++i) {
                    char c = line[i];
                    if (c == '$') {
                        dollar = true;
                    } else if (!dollar
                               || c < '0' || c > '9'
                               || (c - '0') >= arena.length) {
                        dollar = false;
                    } else {
                        // The text up to the character before the digit is copied, then the arena
                        // entry; e.g. "a $1 b" with arena[1]="X" copies "a " at i=3, appends "X",
                        // sets copyFrom to 4 and gives "a X b".
                        int gapLen = i - 1 - copyFrom;
                        int sVal = c - '0';
                        if (line.length != 0) {
                            sb.append(line, copyFrom, gapLen);
                        }
                        char[] sc = arena[sVal];
                        if (sc.length != 0) {
                            sb.append(sc, 0, sc.length);
                        }
                        copyFrom = i + 1;
                        dollar = false;
                    }
                }
                int gapLen = len - copyFrom;
                if (line.length != 0) {
                    sb.append(line, copyFrom, gapLen);
                }
                line = new char[sb.length()];
                if (sb.length() != 0) {
                    sb.getChars(0, sb.length(), line, 0);
                }
            }
        }
        int n = line.length;
        Vector result = new Vector(10);
        // An empty input gives exactly one empty row.
        if (line.length == 0) {
            result.addElement(line);
        } else {
            int i = 0;
            int fallbackEnd = 0;
            StringBuffer cur = new StringBuffer();
            int lineStart = 0;
            int lastGapI = 0;
            for (i = 0; i < n; ++i) {
                boolean emit_paragraph;
                char c = line[i];
                emit_paragraph = false;
                // cur holds the current row's visible characters; newlines and the three break
                // marks are never appended.
                if (c != '\n'
                    && c != '\u0082'
                    && c != '\u200b'
                    && c != '\u00ad') {
                    cur.append(c);
                }
                // The row is checked at every space, at a newline and at the last character.
                if (c == ' ' || i == n - 1 || c == '\n') {
                    int word_len = cur.length();
                    // A trailing space is not counted when the row's width is measured.
                    if (c == ' ') {
                        --word_len;
                    }
                    char[] word = new char[word_len];
                    if (word_len != 0) {
                        cur.getChars(0, word_len, word, 0);
                    }
                    if (heading.subCharsWidth(word, 0, word_len) > lineW) {
                        // With no earlier space in this row, the scan goes back from i over the
                        // row's characters looking for a break mark; carried counts the visible
                        // characters passed, which are dropped from cur if the break is taken.
                        if (lastGapI == 0) {
                            boolean hyphenated = false;
                            int carried = 0;
                            for (int j = 0; j < i - lineStart - lastGapI; ++j) {
                                if (line[i - j] == '\u0082'
                                    || line[i - j] == '\u200b'
                                    || line[i - j] == '\u00ad') {
                                    // At an optional break the row is cut when the prefix fits; i
                                    // moves back to the mark, so reading goes on just after it.
                                    if (line[i - j] != '\u00ad') {
                                        if (heading.subCharsWidth(word, 0, cur.length() - carried)
                                            <= lineW) {
                                            hyphenated = true;
                                            i -= j;
                                            cur.delete(cur.length() - carried, cur.length());
                                            break;
                                        }
                                    } else {
                                        // At a soft hyphen the prefix must fit with room for a
                                        // '-', which is then added to the row.
                                        char[] pchar = new char[] { '-' };
                                        if (lineW
                                            - heading.subCharsWidth(pchar, 0, pchar.length)
                                            >= heading.subCharsWidth(word, 0, cur.length() - carried)) {
                                            hyphenated = true;
                                            cur.delete(cur.length() - carried, cur.length());
                                            i -= j;
                                            cur.append('-');
                                            break;
                                        }
                                    }
                                } else {
                                    ++carried;
                                }
                            }
                            // When no mark gives a fitting break, the row is cut at the first
                            // length whose prefix is wider than lineW, and i is rewound so the cut
                            // characters are read again into the next row.
                            if (!hyphenated) {
                                for (int j = lastGapI; j < cur.length() - fallbackEnd - 1; ++j) {
                                    if (heading.subCharsWidth(word, 0, j) > lineW) {
                                        cur.delete(j - 1, i - lineStart + 1);
                                        i = lineStart + (j - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // With an earlier space in the row, reading goes back to that space
                            // and the row is cut at fallbackEnd, the row length before the space.
                            i = lastGapI;
                            cur.delete(fallbackEnd, cur.length());
                        }
                        emit_paragraph = true;
                    } else if (i != n - 1 && c != '\n') {
                        fallbackEnd = cur.length() - 1;
                        lastGapI = i;
                    } else {
                        emit_paragraph = true;
                    }
                }
                // Emitting a row resets the fallback state and lineStart, so the next row measures
                // from the following character.
                if (emit_paragraph) {
                    int paragraphLength = cur.length();
                    char[] paragraph = new char[paragraphLength];
                    if (paragraphLength != 0) {
                        cur.getChars(0, paragraphLength, paragraph, 0);
                    }
                    fallbackEnd = 0;
                    cur = new StringBuffer();
                    result.addElement(paragraph);
                    lineStart = i + 1;
                    lastGapI = 0;
                }
            }
        }
        char[][] text = new char[result.size()][];
        for (int i = 0; i < result.size(); ++i) {
            text[i] = (char[]) result.elementAt(i);
        }
        return text;
    }

    // Entries in idx are 7 ints each. Between an entry and the next later
    // entry of its paired track moving the same way, extra entries are
    // appended along the tiles; with countOnly set they are only counted.
    // Returns the new entry count.
    private final int expandEvents(int[] idx, int tr, boolean countOnly) {
        int total = tr;
        for (int t1 = 0; t1 < tr - 1; ++t1) {
            int b1 = t1 * 7;
            int ch1 = idx[b1];
            // An event has a paired channel (track+21) only when its track is positive and the
            // event is not already on that paired channel.
            int track = MenuModel.getTrack(ch1);
            int pairCh = -1;
            if (track <= 0 || (track + 21) == ch1) {
            } else {
                pairCh = track + 21;
            }
            if (pairCh < 0) {
                continue;
            }
            // Positions are 13-bit fixed point (shifted left by 13, divided by 8192 on output),
            // and step is the pair sprite's advance per entry.
            int step = sprites[pairCh].getStep(false);
            int nt = idx[b1 + 3];
            int ns   = idx[b1 + 2];
            int dir1 = idx[b1 + 1];
            // Find the nearest later same-track event in the same direction.
            int lastPs = 0;
            int lastPx = -1;
            // The target is the first later event on the paired channel whose direction has the
            // same sign (the product is positive).
            for (int j = t1 + 1; j < tr; ++j) {
                int b2 = j * 7;
                if (idx[b2] == pairCh && idx[b2 + 1] * dir1 > 0) {
                    lastPx = idx[b2 + 3];
                    lastPs = idx[b2 + 2] << 13;
                    break;
                }
            }
            if (lastPx < 0) {
                continue;
            }
            int zFloor = -1;
            // The walk goes forward from the source position; when w passes the tile width it
            // moves to the next tile and keeps the remainder.
            int zOff = tileWidths[nt];
            for (int w = ns << 13; ; w += step) {
                if (nt == lastPx && w >= lastPs) {
                    break;
                }
                if (w > zOff) {
                    ++nt;
                    w -= zOff;
                    zOff = tileWidths[nt];
                }
                int c = flagTable[nt];
                // The threshold follows the direction; e.g. dir1=1 gives 32768/30 = 1092.
                int kTr = (dir1 << 15) / 30;
                // A curved tile is skipped when subtracting the threshold zeroes or flips its
                // sign; with kTr 1092, c=500 is skipped, while c=2000, c=-500 and c=0 each emit an
                // entry.
                if (c != 0 && !(c < 0 && c - kTr < 0)
                           && !(c > 0 && c - kTr > 0)) {
                    continue;
                }
                ++total;
                // With countOnly set, nothing is written to idx and only the count comes back.
                if (!countOnly) {
                    int bi = total * 7;
                    idx[bi + 2] = w / 8192;
                    idx[bi + 1] = dir1;
                    idx[bi + 3] = nt;
                    idx[bi    ] = pairCh;
                    // Slot 4 links each new entry to the one made before it for the same source
                    // event, and the first link is -1.
                    idx[bi + 4] = zFloor;
                    zFloor = total;
                }
            }
        }
        return total;
    }

    private void drawClock(Graphics g, int secs, int sx, int y,
                           int anchor, boolean leadingZero, MenuModel grid) {
        // The widest digit sets a fixed cell width, so the clock does not shift as its digits
        // change.
        int wd = 0;
        for (char d = '0'; d <= '9'; ++d) {
            charBuffer[0] = d;
            int w = grid.subCharsWidth(charBuffer, 0, 1);
            if (w > wd) {
                wd = w;
            }
        }
        // Without a leading zero the first digit is skipped.
        int startIdx = (leadingZero ? 0 : 1);
        charBuffer[0] = ':';
        int cw = grid.subCharsWidth(charBuffer, 0, 1);
        charBuffer[0] = '.';
        int dw = grid.subCharsWidth(charBuffer, 0, 1);
        char[] mm = formatTime(secs, charBuffer, leadingZero);
        int digitCount = 6 - startIdx;
        // Width is the digit cells plus the ':' and '.' widths plus one pixel per digit and one
        // more; e.g. six digits of width 5 with separators of width 2 give 30+2+2+6+1 = 41.
        int neededW  = digitCount * wd + dw + cw + digitCount + 1;
        // For a centred anchor the start moves left by half the width, and for a right anchor by
        // the full width; each character is then drawn with anchor 6 (LEFT|VCENTER).
        if ((anchor & Graphics.HCENTER) != 0) {
            sx -= neededW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            sx -= neededW;
        }
        // Characters 2 and 5 are the ':' and '.' separators.
        for (int i = startIdx; i < 8; ++i) {
            // Each character gets its own cell, and the separators advance by their own width
            // instead of the digit width.
            grid.drawSubChars(g, mm, i, 1, sx, y, 6);
            if (i == 2) {
                sx += cw + 1;
            } else if (i == 5) {
                sx += dw + 1;
            } else {
                sx += wd + 1;
            }
        }
    }

    /** Splits or wraps a text for display: type selects the width used,
     *  type 13 splits at commas into five parts, and some modes wrap to
     *  the body area or not at all. */
    public final char[][] layoutText(char[] text, char[][] args, int type, int mode, MenuModel font, boolean indented) {
        int indent;
        // The indent is subtracted from the wrap width only in the cases that use it, making room
        // for an indented first column.
        if (indented) {
            indent = scaleHeightAlt(30);
        } else {
            indent = 0;
        }
        // Modes 4, 17, 19 and 20 wrap to the body rectangle, with mode 4 passed on to
        // computeBodyRect; modes 22 and 23 never wrap, so only newlines break rows.
        if (mode != 4 && mode != 17 && mode != 20 && mode != 19) {
            if (mode != 22 && mode != 23) {
                switch (type) {
                    case 1:
                        {
                            // computeBodyRect fills counts, and index 2 is the width the text
                            // wraps to.
                            drawWindow(null, null, counts, false, false);
                            return wrapText(font, text, counts[2] - indent - 1, args);
                        }
                    case 2:
                    case 9:
                    case 15:
                    case 17:
                        {
                            drawWindow(null, null, counts, false, false);
                            return wrapText(font, text, counts[2], args);
                        }
                    case 13:
                        {
                            // Always five parts: each ends at the next comma and the last one
                            // found takes the rest of the text.
                            char[][] parts = new char[5][];
                            String s = new String(text);
                            int from = 0;
                            for (int i = 0; i < 5; i++) {
                                int indexOf = s.indexOf(44, from);
                                if (indexOf >= 0) {
                                    parts[i] = s.substring(from, indexOf).toCharArray();
                                } else {
                                    parts[i] = s.substring(from).toCharArray();
                                }
                                from = indexOf + 1;
                            }
                            return parts;
                        }
                    case 14:
                        {
                            drawWindow(null, null, counts, false, false);
                            // Type 14 leaves a scaled margin of 6 on each side of the body width.
                            return wrapText(font, text, counts[2] - 2 * scaleHeightAlt(6), args);
                        }
                    default:
                        // Any other type wraps to the canvas width minus two line heights of the
                        // font.
                        return wrapText(font, text, this.width - (font.getLineHeight() << 1), args);
                }
            }
            return wrapText(font, text, Integer.MAX_VALUE, args);
        }
        int[] rect = counts;
        boolean modeFour;
        if (mode != 4) {
            modeFour = false;
        } else {
            modeFour = true;
        }
        drawWindow(null, null, rect, modeFour, false);
        return wrapText(font, text, counts[2] - indent - 1, args);
    }

   /**
    * Draws a number with the digit sprite; non-digit characters use the frame of '0'.
    * Returns the covered rectangle as x, y, width, height.
    */
   private int[] drawDigits(Graphics graphics, char[] digits, int x, int y) {
      int length = digits.length;
      int[] rect = new int[4];
      MenuModel digitSprite = this.fourthModel;
      int index = 0;
      int offset = 0;
      while (index < length) {
         char ch = digits[index];
         int frame;
         if (ch >= '0' && ch <= '9') {
            // Digit frames are indexed from 0, so '7' gives 55 - 48 = 7.
            frame = 0 + (ch - 48);
         } else {
            frame = 0;
         }
         if (graphics != null) {
            digitSprite.drawFrame(graphics, frame, -1, x + offset, y);
         }
         index++;
         // Bounds are read after the draw, and the next glyph starts the frame width plus 2 pixels
         // further right.
         digitSprite.getFrameBounds(frame, this.bounds);
         offset += this.bounds[2] + 2;
      }
      // Height comes from the last glyph's frame and the trailing 2-pixel gap is dropped. For "12"
      // with widths 8 and 6, the offsets are 0 and 10, the final offset is 18, and the width is
      // 16. With an empty array the loop never runs: the width is -2 and the height is whatever
      // bounds already held.
      rect[3] = this.bounds[3];
      rect[2] = offset - 2;
      rect[0] = x;
      rect[1] = y;
      return rect;
   }

   /**
    * Measures the button row first: frame 0 for the left button, frame 18 for the right, and the
    * largest of frames 26 to 36 for the middle. The row height max is the tallest of these. That
    * height is reserved as layoutDialog's footer band, whose top layoutDialog returns. Block 0 of
    * the dialog is passed as the title, and options start at block 1.
    */
   private final int drawDialog(Graphics graphics, MenuModel dialog, int itemsHeight, int[] rect, int selectedIndex,
         int lineCount, boolean withSpinner, int style) {
      int buttonHeight = 0;
      int buttonWidth = 0;
      int frame = 26;
      MenuModel buttonSprite = this.secondModel;
      buttonSprite.getFrameBounds(0, this.bounds);
      int leftHeight = this.bounds[3];
      int leftWidth = this.bounds[2];
      buttonSprite.getFrameBounds(18, this.bounds);
      int rightHeight = this.bounds[3];
      int rightWidth = this.bounds[2];
      while (frame < 37) {
         buttonSprite.getFrameBounds(frame, this.bounds);
         frame++;
         buttonHeight = Math.max(buttonHeight, this.bounds[3]);
         buttonWidth = Math.max(buttonWidth, this.bounds[2]);
      }
      int max = Math.max(Math.max(rightHeight, leftHeight), buttonHeight);
      // Every block after the title starts out as an option. When graphics is null the probe loop
      // is skipped and this count is used as is.
      int optionCount = lineCount - 1;
      if (graphics != null) {
         // fewer options until the dialog fits; when down to one, the button row is dropped and it starts over once
         for (; optionCount >= 1; optionCount--) {
            if (optionCount == 1 && max != 0) {
               max = 0;
               optionCount = lineCount - 1;
            }
            if (this.layoutDialog(null, dialog, max, 1, optionCount, 0, 0, 0, itemsHeight, dialog.getBlocks()[0], true,
                  rect, withSpinner) >= 0) {
               break;
            }
         }
      }
      // The final call draws with the option count and footer height chosen by the probes; a
      // result of -1 means nothing fit.
      int top = this.layoutDialog(graphics, dialog, max, 1, optionCount, 0, 0, 0, itemsHeight, dialog.getBlocks()[0],
            true, rect, withSpinner);
      if (top >= 0 && graphics != null && max > 0) {
         // Leftover row width is split into quarters for the gaps. For a 200-pixel rect with
         // button widths 30, 40 and 30, each margin is 25. Each button is centred vertically on
         // the row by subtracting half its own height from the row's middle.
         int margin = (rect[2] - (leftWidth + buttonWidth + rightWidth)) / 4;
         buttonSprite.drawFrame(graphics, 0 + this.drawX, -1, rect[0] + margin, top + max / 2 - leftHeight / 2);
         buttonSprite.getFrameBounds(26 + this.drawX, this.bounds);
         buttonSprite.drawFrame(graphics, 26 + this.drawX, -1, rect[0] + rect[2] / 2 - this.bounds[2] / 2,
               top + max / 2 - buttonHeight / 2);
         buttonSprite.drawFrame(graphics, 18 + getCarStat(this.drawX, 5), -1,
               rect[0] + rect[2] - rightWidth - margin, top + max / 2 - rightHeight / 2);
      }
      return top;
   }

   /**
    * Lays out (and draws, when graphics is not null) the dialog content.
    * Returns the y below the title, or -1 when the content does not fit.
    */
   private int layoutDialog(Graphics graphics, MenuModel dialog, int footerHeight, int firstOption, int optionCount,
         int firstItem, int itemCount, int optionsHeight, int itemsHeight, char[][] title, boolean withSpinner,
         int[] rect, boolean markSelection) {
      MenuModel windowSprite = this.firstModel;
      // drawWindow draws the frame when graphics is set, and in both cases fills rect[0..3] with
      // the window rectangle used below.
      int[] window = this.drawWindow(graphics, dialog, rect, false, withSpinner);
      // The heights of window frames 15 and 16 form the edges above and below the title; the same
      // two frames give the separator heights.
      int topEdge = windowSprite.getFrameBounds(15, this.bounds)[3];
      int bottomEdge = windowSprite.getFrameBounds(16, this.bounds)[3];
      int titleHeight = 2 + this.titleFont.lineHeight();
      int separatorTop = windowSprite.getFrameBounds(15, this.bounds)[3];
      int separatorBottom = windowSprite.getFrameBounds(16, this.bounds)[3];
      int choicesHeight;
      if (optionCount > 0) {
         // Options are measured here with null graphics; they are drawn later only if this
         // measured height is used.
         choicesHeight = drawKeyValueLines(null, 0, 0, window[2], dialog.getBlocks(), firstOption, firstOption + optionCount,
               this.accentFont, this.titleFont, markSelection);
      } else {
         choicesHeight = 0;
      }
      // A positive height from the caller replaces the measured one, and the content is then left
      // for the caller to draw.
      int optionsSize = optionsHeight > 0 ? optionsHeight : choicesHeight;
      int itemsContent;
      if (itemCount != 0) {
         // The selected item uses its font's line height (defaultMenu, as drawTextBlock draws it
         // below) and the rest theirs (fontInterface), plus both edge heights and 3 pixels per
         // item. Three items with heights 12 and 10 give 12 + 20 + 9 plus the edges.
         itemsContent = this.defaultMenu.lineHeight() + (itemCount - 1) * this.fontInterface.lineHeight() + separatorTop
               + separatorBottom + itemCount * 3;
      } else {
         itemsContent = 0;
      }
      int itemsSize = itemsHeight <= 0 ? itemsContent : itemsHeight;
      // When items follow the options, the gap after the options gets double weight.
      int optionsGapUnit = itemCount == 0 ? 10 : 20;
      // Four gaps of weight 10 each: above the title, below the title, after the footer and after
      // the separator.
      int fixedWeight = scaleWidth(10) + scaleWidth(10) + scaleWidth(10) + scaleWidth(10);
      int optionsWeight = optionsSize == 0 ? 0 : scaleWidth(optionsGapUnit);
      int weightSum = fixedWeight + optionsWeight;
      int itemsWeight = itemsSize != 0 ? scaleWidth(10) : 0;
      int fixedHeight = titleHeight + topEdge + bottomEdge + footerHeight + 2 + separatorTop + separatorBottom;
      int totalWeight = weightSum + itemsWeight;
      int separator = (itemCount == 0 && optionCount == 0) ? 0 : 1;
      // Spare is the window height left after all fixed parts. If it is negative the method
      // returns -1, which drawDialog reads as not fitting.
      int spare = window[3] - (fixedHeight + separator + optionsSize + itemsSize);
      if (spare >= 0) {
         // the spare height is shared out between the gaps by weight
         int titleY = window[1] + spare * scaleWidth(10) / totalWeight + topEdge;
         // contentY is the top of the footer band. Suppose scaleWidth(10) is 10, there are options
         // and no items, and spare is 60: totalWeight is 50 and each gap is 60*10/50 = 12. Pixels
         // lost to integer division stay unused at the bottom.
         int contentY = titleY + titleHeight + bottomEdge + spare * scaleWidth(10) / totalWeight + 1;
         int separatorY = contentY + footerHeight + 1 + spare * scaleWidth(10) / totalWeight;
         int optionsY = separatorY + 1 + spare * scaleWidth(10) / totalWeight;
         // Callers read the option and item tops from rect[8] and rect[9] and the title box from
         // rect[4..7], so rect needs at least ten elements.
         rect[8] = optionsY;
         int optionsEnd = optionsY + optionsSize;
         int optionsGap = optionsSize != 0 ? spare * scaleWidth(optionsGapUnit) / totalWeight : 0;
         int itemsY = optionsEnd + optionsGap;
         rect[9] = itemsY;
         int textX = window[0] + scaleHeightAlt(4);
         // The drawn title box is 11 pixels wider than the width stored in rect[6], and the title
         // text is inset by scaleHeightAlt(4) on each side.
         int titleWidth = window[2] - scaleHeightAlt(20) + 11;
         int textWidth = titleWidth - 2 * scaleHeightAlt(4);
         rect[4] = window[0];
         rect[5] = titleY;
         rect[6] = window[2] - scaleHeightAlt(20);
         rect[7] = titleHeight;
         if (graphics != null) {
            this.drawFrame(graphics, window[0], titleY, titleWidth, titleHeight, windowSprite, 37);
            this.drawCenteredLines(graphics, this.titleFont, title, textX, titleY + 1, textWidth, 0, dialog.getTitleLines().length,
                  true, false);
            if (optionsHeight <= 0 && optionCount > 0) {
               drawKeyValueLines(graphics, window[0], optionsY, window[2], dialog.getBlocks(), firstOption,
                     firstOption + optionCount, this.accentFont, this.titleFont, markSelection);
            }
            // A one-pixel separator line is drawn below the footer band only when there is list
            // content.
            if (itemCount != 0 || optionCount != 0) {
               graphics.setColor(4539717);
               graphics.fillRect(window[0], separatorY, window[2], 1);
            }
            if (itemsHeight <= 0 && itemCount > 0) {
               // Slots 0 and 1 pass the edge heights and slot 5 the minimum width. After
               // drawMenuItems, slots 2 and 3 are read as the box's top and bottom, and slot 4 as
               // width added to the minimum.
               int[] itemLayout = new int[6];
               itemLayout[0] = separatorTop;
               itemLayout[1] = separatorBottom;
               itemLayout[5] = scaleHeightAlt(30);
               this.drawTextBlock(graphics, window[0], itemsY, window[2], itemsSize, dialog, firstItem,
                     firstItem + itemCount, itemLayout, this.defaultMenu, this.fontInterface, false);
               int minWidth = scaleHeightAlt(30);
               int boxWidth = window[2] - scaleHeightAlt(20);
               if (boxWidth < minWidth + itemLayout[4]) {
                  boxWidth = minWidth + itemLayout[4];
               }
               this.drawFrame(graphics, window[0], itemLayout[2], boxWidth, itemLayout[3] - itemLayout[2], windowSprite, 9);
            }
         }
         if (graphics != null && this.valueCount != -21555) {
            // the arrows beside the title move by one pixel every other frame
            int shift = this.currentSound % 2 >= 1 ? 0 : 1;
            // The arrows are drawn only on the drawing pass; each arrow's state sign picks its
            // frame.
            int leftFrame = this.valueCount > 0 ? 8 : 6;
            windowSprite.drawFrame(graphics, leftFrame, -1, window[0] + shift, titleY + titleHeight / 2);
            int rightFrame = this.leftLabelHeight <= 0 ? 5 : 7;
            windowSprite.drawFrame(graphics, rightFrame, -1, window[0] + titleWidth - shift, titleY + titleHeight / 2);
         }
         // Returns the footer band's top, where drawDialog places its button row.
         return contentY;
      }
      return -1;
   }

   /**
    * Draws the dialog window with its title box and the soft keys and stores the window rectangle in rect.
    */
   private int[] drawWindow(Graphics graphics, MenuModel dialog, int[] rect, boolean withLogo, boolean withSpinner) {
      // Without a window sprite the window is the full screen width minus scaleHeightAlt(8) on
      // each side, and the height minus measureMaxHeight.
      if (this.firstModel != null) {
         MenuModel windowSprite = this.firstModel;
         int logoHeight;
         int logoWidth;
         if (withLogo) {
            windowSprite.getFrameBounds(34, this.bounds);
            // The logo's bottom edge (frame y plus height) pushes everything below it down.
            logoHeight = this.bounds[1] + this.bounds[3];
            logoWidth = this.bounds[2];
         } else {
            logoWidth = 0;
            logoHeight = 0;
         }
         windowSprite.getFrameBounds(23, this.bounds);
         int headerHeight = this.bounds[3];
         windowSprite.getFrameBounds(29, this.bounds);
         windowSprite.getFrameBounds(31, this.bounds);
         int footerHeight = this.bounds[3];
         windowSprite.getFrameBounds(0, this.bounds);
         int cornerHeight = this.bounds[3];
         windowSprite.getFrameBounds(0, this.bounds);
         int bottomHeight = Math.max(cornerHeight, this.bounds[3]);
         int padding = scaleWidth(8);
         int titleY = logoHeight + padding + headerHeight;
         int lineCount;
         if (dialog != null) {
            if (dialog.getTitleLines() != null) {
               lineCount = dialog.getTitleLines().length;
            } else {
               lineCount = 1;
            }
         } else {
            lineCount = 1;
         }
         int titleBoxWidth = 0;
         // Each line takes the font height plus 3 pixels between lines, plus 2 overall; two
         // 10-pixel lines give 2 + 20 + 3 = 25.
         int titleBoxHeight = 2 + this.fontInterface.lineHeight() * lineCount + 3 * (lineCount - 1);
         if (dialog != null && dialog.getTitleLines() != null) {
            int widest = 0;
            char[][] lines = dialog.getTitleLines();
            for (int i = 0; i < lines.length; i++) {
               widest = Math.max(widest, this.fontInterface.textWidth(lines[i]));
            }
            titleBoxWidth = widest + 2 * scaleHeightAlt(3);
         }
         // The window starts below the title box. Its height is what remains above the bottom
         // padding, footer and corner frame.
         int windowY = titleY + titleBoxHeight + footerHeight;
         int windowHeight = this.height - windowY - (padding + footerHeight + bottomHeight);
         // The window has a fixed scaled width and is centred horizontally.
         int windowWidth = scaleHeightAlt(210);
         int windowX = (this.width - windowWidth) / 2;
         int titleX = windowX + scaleHeightAlt(15);
         // The title box is indented by scaleHeightAlt(15) but is centred on the screen if it
         // would pass the window's right edge.
         if (titleX + titleBoxWidth > windowX + windowWidth) {
            titleX = (this.width - titleBoxWidth) / 2;
         }
         if (graphics != null) {
            if (withSpinner && this.soundOn) {
               // The needle's dial frame is anchored at the bottom-right screen corner, and the
               // pivot is taken from the right and bottom edges of frame 36, whose height is the
               // needle length.
               windowSprite.drawFrame(graphics, 35, -1, this.width, this.height);
               int screenWidth = this.width;
               int screenHeight = this.height;
               windowSprite.getFrameBounds(36, this.bounds);
               int needleLength = this.bounds[3];
               int pivotX = screenWidth + rightEdge(this.bounds);
               int pivotY = screenHeight + (this.bounds[1] + this.bounds[3]);
               // rotating needle, drawn as two triangles or as a single line when too thin
               this.leftLabelWidth += 26;
               // The needle is a quadrilateral, wide at the pivot and narrower at the tip. It is
               // built from four points rotated by the same angle.
               int halfWidth = scaleHeight(3);
               int tipWidth = scaleHeight(2);
               if (halfWidth >= 1) {
                  int[] baseLeft = MenuModel.point(0, halfWidth, 0);
                  int[] baseRight = MenuModel.point(0, -halfWidth, 0);
                  int[] tipLeft = MenuModel.point(needleLength, tipWidth, 0);
                  int[] tipRight = MenuModel.point(needleLength, -tipWidth, 0);
                  MenuModel.rotate(baseLeft, this.leftLabelWidth, baseLeft);
                  MenuModel.rotate(baseRight, this.leftLabelWidth, baseRight);
                  MenuModel.rotate(tipLeft, this.leftLabelWidth, tipLeft);
                  MenuModel.rotate(tipRight, this.leftLabelWidth, tipRight);
                  graphics.setColor(4128768);
                  // The two triangles share the baseRight to tipLeft diagonal, so together they
                  // cover the whole quadrilateral.
                  this.fillTriangle(graphics, pivotX + baseLeft[0], pivotY + baseLeft[1], pivotX + baseRight[0],
                        pivotY + baseRight[1], pivotX + tipLeft[0], pivotY + tipLeft[1]);
                  this.fillTriangle(graphics, pivotX + tipRight[0], pivotY + tipRight[1], pivotX + baseRight[0],
                        pivotY + baseRight[1], pivotX + tipLeft[0], pivotY + tipLeft[1]);
               } else {
                  // The product is shifted right by 12, so cos and sin are read as fixed-point
                  // values with 12 fractional bits.
                  int endX = pivotX + (needleLength * MenuModel.cos(this.leftLabelWidth) >> 12);
                  int endY = pivotY + (needleLength * MenuModel.sin(this.leftLabelWidth) >> 12);
                  graphics.setColor(4128768);
                  graphics.drawLine(pivotX, pivotY, endX, endY);
               }
            }
            if (withLogo) {
               windowSprite.drawFrame(graphics, 34, -1, this.width / 2 - logoWidth / 2, 0);
            }
            windowSprite.drawFrame(graphics, 3, -1, windowX + windowWidth, windowY);
            windowSprite.drawFrame(graphics, 4, -1, windowX, windowY + windowHeight);
            this.drawFrame(graphics, windowX, windowY, windowWidth, windowHeight, windowSprite, 25);
            if (dialog != null && dialog.getTitleLines() != null) {
               this.drawFrame(graphics, titleX, titleY, titleBoxWidth, titleBoxHeight, windowSprite, 17);
               this.drawCenteredLines(graphics, this.fontInterface, dialog.getTitleLines(), titleX, titleY + 1, titleBoxWidth, 0,
                     dialog.getTitleLines().length, true, false);
            }
            // Soft keys are drawn through the static instance rather than this, on top of the
            // window.
            instance.drawSoftKeys(graphics, this.catalogText, this.messageText);
         }
         // Every path stores a window rectangle in rect, even when graphics is null, so measuring
         // passes get the same geometry as drawing.
         this.setBox(rect, windowX, windowY, windowWidth, windowHeight);
      } else {
         int margin = scaleHeightAlt(8);
         this.setBox(rect, margin, 0, this.width - (margin << 1), this.height - this.measureMaxHeight());
         if (graphics != null) {
            instance.drawSoftKeys(graphics, this.catalogText, this.messageText);
            return rect;
         }
      }
      return rect;
   }

   /**
    * Draws the entries of the render list (ten ints each) whose depth lies in [minDepth, maxDepth), last entry first.
    */
   private final void drawObjects(Graphics graphics, int minDepth, int maxDepth) {
      // These offsets turn list coordinates into screen coordinates for every entry.
      int offsetX = this.getCameraY();
      int offsetY = this.getViewY();
      // Entries are visited from the last to the first, so earlier entries are painted over later
      // ones. Entries with a negative type are skipped.
      for (int entry = 10 * (this.entryCount - 1); entry >= 0; entry -= 10) {
         int type = this.drawList[entry + 3];
         if (type >= 0 && !hiddenFlags[type]) {
            int depth = this.drawList[entry + 2];
            if (depth >= minDepth && depth < maxDepth) {
               int x = this.drawList[entry] + offsetX;
               int y = this.drawList[entry + 1] + offsetY;
               switch (type) {
                  case 1:
                     // Type 1 is the player car: its overlay is drawn when overlayState is
                     // nonzero, then the effect frame, unless raceState[0] is 5 or car state 9 is
                     // 24.
                     this.mainSprite.paint(graphics, x, y, 0);
                     if (this.gridHeight != 0) {
                        this.activeView.paint(graphics, x, y, 0);
                     }
                     if (this.actionOrder[0] != 5 && this.mainSprite.getState()[9] != 24) {
                        MenuModel playerCar = this.mainSprite;
                        int effectFrame = this.accel;
                        if (playerCar.getAnimation() != null) {
                           playerCar.getAnimation().drawAnimated(graphics, effectFrame, -1, x, y, 0);
                        } else {
                           playerCar.getSprite().drawFrame(graphics, effectFrame, -1, x, y);
                        }
                     }
                     if (this.blinkOn && this.confirmed) {
                        MenuModel markerSprite = this.currentPage;
                        int gap = scaleWidth(5);
                        markerSprite.getFrameBounds(1, this.bounds);
                        // The marker sits above the first car's transformed height plus the
                        // marker's own height, plus a scaled gap; it is drawn only when markerMode
                        // is 1.
                        this.carSprites2[0].getTransformedBounds(0, this.counts, 0);
                        int markerX = x - this.bounds[2] / 2;
                        int show = this.badgeState != 1 ? 0 : 1;
                        if (show != 0) {
                           markerSprite.drawFrame(graphics, 1, -1, markerX,
                                 y - (this.counts[3] + this.bounds[3]) - gap);
                        }
                     }
                     break;
                  case 2: {
                     // name of the rival with an arrow pointing at it, kept on screen at the edges
                     int screenX = x - this.getCameraY();
                     int arrowWidth = scaleHeight(8);
                     int arrowHeight = scaleHeight(8);
                     int textGap = scaleHeight(4);
                     graphics.setColor(16777215);
                     int rivalIndex = this.cursorPos;
                     int car = indexMap2[rivalIndex];
                     if (screenX >= 0) {
                        // Past the right edge, the name is right-aligned to the screen and a
                        // right-pointing arrow is drawn at its left end.
                        if (screenX > this.width) {
                           char[] name = this.getString(getCarStat(car, 6));
                           int textX = this.width - this.defaultMenu.textWidth(name);
                           this.defaultMenu.drawText(graphics, name, textX, y - arrowHeight - textGap, 6);
                           this.fillTriangle(graphics, textX, y - arrowHeight, textX, y + arrowHeight,
                                 textX + arrowWidth, y);
                           break;
                        }
                        // On screen, the name sits above a downward arrow that points at the
                        // rival's x.
                        this.defaultMenu.drawText(graphics, this.getString(getCarStat(car, 6)), screenX - arrowWidth,
                              y - arrowHeight, 6);
                        this.fillTriangle(graphics, screenX - arrowWidth, y, screenX + arrowWidth, y, screenX,
                              y + arrowHeight);
                        break;
                     }
                     // Left of the screen, the name starts at x 0 with an arrow pointing left.
                     this.defaultMenu.drawText(graphics, this.getString(getCarStat(car, 6)), 0,
                           y - arrowHeight - textGap, 6);
                     this.fillTriangle(graphics, 0 + arrowWidth, y - arrowHeight, 0 + arrowWidth, y + arrowHeight, 0, y);
                     break;
                  }
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                  case 20: {
                     // Types 3 to 20 map to cars 0 to 17.
                     int carIndex = type - 3;
                     this.carSprites2[carIndex].paint(graphics, x, y, depth);
                     // the targeted car gets its name shown while it is close enough to the first one
                     if (carIndex == this.pitchVelocity
                           && this.positions[carIndex][1] - this.positions[0][1] < 163840) {
                        // bounds is replaced by the returned array, so later reads of this.bounds
                        // use that array.
                        this.bounds = this.carSprites2[carIndex].getTransformedBounds(this.carSprites2[carIndex].getState()[2],
                              this.bounds, depth);
                        int labelX = x - this.bounds[2] / 2;
                        int labelY = y - 2 - this.bounds[3];
                        MenuModel labelFont = this.defaultMenu;
                        int targetIndex = this.pitchVelocity;
                        labelFont.drawText(graphics, this.getString(getCarStat(indexMap2[targetIndex], 6)), labelX,
                              labelY, 6);
                     }
                     break;
                  }
                  default:
                     // Other types draw through resources when they lie between 21 and 104. Each
                     // gets a strength computed from its depth.
                     if (type >= 21 && type < 105 && sprites[type] != null) {
                        int strength = computeStrength(depth);
                        // Types with a typeIndex pass list slots 5 to 7 through and are skipped
                        // when slot 5 holds -21555. The rest pass -21555, 0 and 0 instead.
                        if (MenuModel.typeIndex(type) >= 0) {
                           if (this.drawList[entry + 5] != -21555) {
                              sprites[type].drawObject(graphics, x, y, depth, this.models,
                                    this.drawList[entry + 4], this.drawList[entry + 5], this.drawList[entry + 6],
                                    this.drawList[entry + 7], strength);
                           }
                           break;
                        }
                        sprites[type].drawObject(graphics, x, y, depth, this.models, this.drawList[entry + 4],
                              -21555, 0, 0, strength);
                        if (type == Integer.MAX_VALUE) {
                           sprites[type].drawObject(graphics, x, y, depth, this.models,
                                 this.drawList[entry + 4], -21555, 0, 0, strength);
                        }
                     }
                     break;
               }
            }
         }
      }
   }

    /**
     * Composes one frame in the back buffer and copies it to the display. Every branch draws
     * through the buffer's own Graphics. The Graphics passed in is used only for the final
     * drawImage, which comes after the lock is released.
     */
    public final void paint(Graphics screenGraphics) {
        // The buffer is sized from the canvas size at the first paint only; later size changes
        // keep the first size.
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
        // Kept in a field so the final copy goes to the Graphics of the current paint call.
        this.g = screenGraphics;
        Graphics graphics = backBuffer.getGraphics();
        // Everything that reads the shared screen, page and race state runs under paintLock.
        synchronized (lock2) {
            int state = currentSequenceValue();
            switch (state) {
                // Loading and transition states share one layout: a background, a progress bar
                // near the bottom and, for state 6, extra instructions and a tip.
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 11:
                    {
                        if (state == 1) {
                            // Only the splash state fills with white and centres splashImage
                            // (anchor 3 is HCENTER|VCENTER); the other loading states clear to
                            // black.
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, this.width, height);
                            graphics.drawImage(logo, this.width / 2, height / 2, 3);
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.width, height);
                        }
                        // Margin is 4% of the height minus one, but never below 5. For a height of
                        // 320: 1280/100 = 12, minus 1 gives 11. For a height of 100 it would be 3,
                        // so the floor of 5 applies.
                        int margin = (height << 2) / 100 - 1;
                        if (margin < 5) {
                            margin = 5;
                        }
                        // The bar sits at 89% of the height minus the margin. For a height of 320
                        // with margin 11: 284 - 11 = 273.
                        int barY = height * 89 / 100 - margin;
                        // Frame 0's rect supplies the bar width used to centre the bar
                        // horizontally.
                        loadingBar.getFrameRect(0, bounds);
                        // The fill starts two pixels inside the bar's frame, both across and down.
                        int fillY = barY + 1 + 1;
                        int barX = (this.width - bounds[2]) / 2;
                        // The fill spans 70% of the screen width minus four pixels. For a width of
                        // 240: 168 - 4 = 164.
                        int fillWidth = this.width * 70 / 100 - 1 - 1 - 2;
                        cellCount = fillY;
                        // Progress is fixed point with 4096 meaning complete.
                        int progress = getProgress();
                        int fillX = barX + 1 + 1;
                        // -4096 means there is no loading progress to show
                        if (progress != -4096) {
                            int backFrame;
                            // The splash screen uses frames 2 and 3 for the bar back and fill; the
                            // other loading states use frames 0 and 1.
                            if (state == 1) {
                                backFrame = 2;
                            } else {
                                backFrame = 0;
                            }
                            int fillFrame;
                            if (state == 1) {
                                fillFrame = 3;
                            } else {
                                fillFrame = 1;
                            }
                            loadingBar.getFrameRect(fillFrame, bounds);
                            loadingBar.drawFrame(graphics, backFrame, -1, barX, barY);
                            // The fill frame is drawn in full but clipped to the loaded share.
                            // With fillWidth 164 and progress 2048, the clip is 164 * 2048 >> 12 =
                            // 82 pixels wide.
                            graphics.setClip(fillX, fillY, fillWidth * progress >> 12, bounds[3]);
                            loadingBar.drawFrame(graphics, fillFrame, -1, barX, barY);
                            // The clip is restored at once so the label and later drawing are not
                            // cut to the bar.
                            graphics.setClip(0, 0, this.width, height);
                            if (state != 1) {
                                int textId;
                                // State 6 labels the bar with text 41; the other non-splash
                                // loading states use text 42. The label is drawn just above the
                                // bar.
                                if (state != 6) {
                                    textId = 42;
                                } else {
                                    textId = 41;
                                }
                                char[] label = getString(textId);
                                graphics.setColor(0);
                                this.defaultMenu.drawChars(graphics, label, this.width / 2, barY - 1, 33);
                            }
                        } else if (dirty3) {
                            // Without a progress value the screen can instead show wrapped hint
                            // text 13. It is placed at hintY, raised where needed so every line
                            // ends above the screen bottom.
                            char[][] lines = layoutText(getString(13), null, 0, 0, this.defaultMenu, false);
                            // Each hint line takes the small font's height plus 3 pixels of
                            // spacing.
                            int linesHeight = lines.length * (3 + this.defaultMenu.lineHeight());
                            cellCount = Math.min(cellCount, height - linesHeight);
                            drawCenteredLines(graphics, this.defaultMenu, lines, 0, cellCount, this.width, 0, getRecordY(), true,
                                    true);
                        }
                        if (state == 6) {
                            char[][] lines;
                            // In championship with gameMode 2, state 6 shows wrapped text 160.
                            // Otherwise it shows loadingText plus a key legend: four control
                            // frames with labels and a centred image.
                            if (loaded && clipX == 2) {
                                lines = layoutText(getString(160), null, 0, 0, this.titleFont, false);
                                // The block is centred on one third of the height, with three
                                // extra line heights counted to leave room around it.
                                int textY = height / 3 - (lines.length + 3) * this.titleFont.lineHeight() / 2;
                                drawCenteredLines(graphics, this.titleFont, lines, 0, textY, this.width, 0, lines.length, true,
                                        false);
                            } else {
                                lines = layoutText("".toCharArray(), textLines, 0, 0, this.titleFont, false);
                                int textY = height / 3 - (lines.length + 3) * this.titleFont.lineHeight() / 2;
                                drawCenteredLines(graphics, this.titleFont, lines, 0, textY, this.width, 0, lines.length, true,
                                        false);
                                MenuModel controls = this.canvasSprite;
                                // The legend's sheet is the race load's first step (27), which runs
                                // after the loading screen's first frame.
                                if (controls == null) {
                                    break;
                                }
                                controls.getFrameRect(9, bounds);
                                controls.getFrameRect(5, counts);
                                MenuModel sprite = controls;
                                int gapX = scaleHeight(3);
                                int gapY = scaleWidth(3);
                                int labelWidth = this.defaultMenu.charsWidth(getString(213));
                                int labelHeight = this.defaultMenu.lineHeight();
                                // The shift binds looser than the additions, so the whole sum is
                                // doubled: two icon-plus-label pairs side by side. For example,
                                // panel 20 + label 50 + gap 3 gives 146.
                                int rowWidth = counts[2] + labelWidth + gapX << 1;
                                // Dividing the leftover width by 3 makes the left margin, the gap
                                // between the pairs and the right margin equal.
                                int leftX = (this.width - rowWidth) / 3;
                                int rightX = leftX + counts[2] + labelWidth + leftX + gapX;
                                // The top row of the legend is placed at a tenth of the screen
                                // width, not the height.
                                int topY = this.width / 10;
                                sprite.drawFrame(graphics, 5, -1, leftX, topY);
                                this.defaultMenu.drawChars(graphics, getString(215), leftX + counts[2] + gapX, topY, 20);
                                sprite.drawFrame(graphics, 7, -1, rightX, topY);
                                this.defaultMenu.drawChars(graphics, getString(216), rightX + counts[2] + gapX, topY, 20);
                                int bottomY = topY + labelHeight + gapY;
                                sprite.drawFrame(graphics, 6, -1, leftX, bottomY);
                                this.defaultMenu.drawChars(graphics, getString(214), leftX + counts[2] + gapX, bottomY, 20);
                                sprite.drawFrame(graphics, 8, -1, rightX, bottomY);
                                this.defaultMenu.drawChars(graphics, getString(213), rightX + counts[2] + gapX, bottomY, 20);
                                // Frame 9 is centred horizontally and centred vertically in the
                                // space above half the bar position.
                                sprite.drawFrame(graphics, 9, -1, this.width / 2 - bounds[2] / 2,
                                        barY / 2 - bounds[3] / 2);
                            }
                            char[] emptyText = "".toCharArray();
                            // lines here is whichever block the branch above wrapped, so its
                            // length shifts this block's position.
                            int emptyY = height / 2 + (height - barY) + 40
                                    - (lines.length + 3) * this.titleFont.lineHeight() / 2;
                            char[][] emptyLines = layoutText(emptyText, null, 0, 0, this.titleFont, false);
                            drawCenteredLines(graphics, this.titleFont, emptyLines, 0, emptyY, this.width, 0, emptyLines.length,
                                    true, false);
                            // Advances the tip once per loading screen; tipChosen keeps repaints
                            // on the same tip until it is cleared.
                            if (!blinkStarted) {
                                blinkPhase = (blinkPhase + 1) % 10;
                                blinkStarted = true;
                            }
                            char[][] tipLines = layoutText(getString(162 + blinkPhase), null, 0, 0, this.titleFont, false);
                            // The tip block ends just above the progress bar; its height includes
                            // three spare line heights plus 3 pixels.
                            int tipY = barY - ((tipLines.length + 3) * this.titleFont.lineHeight() + 3);
                            drawCenteredLines(graphics, this.titleFont, tipLines, 0, tipY, this.width, 0, tipLines.length, true,
                                    false);
                        }
                        break;
                    }
                // Page screens. The layout number comes from element 1 of the page info. The page
                // id picks variants within a layout.
                case 3:
                case 4:
                case 9:
                case 10:
                    {
                        MenuModel page = this.currentPage;
                        int pageId = this.menuState;
                        int layout = page.getInfo()[1];
                        int activePageId = this.menuState;
                        // The background is drawn first so every layout below paints on top of it.
                        clearScreen(graphics);
                        switch (layout) {
                            case 1:
                                // Page 4 uses the simple page renderer even under layout 1. Other
                                // pages draw a panel, a menu and a highlight bar over the selected
                                // entry.
                                if (activePageId != 4) {
                                    if (activePageId != 4) {
                                        MenuModel menu = this.firstModel;
                                        counts = drawWindow(graphics, page, counts, false, true);
                                        int topHeight = menu.getFrameRect(15, bounds)[3];
                                        int bottomHeight = menu.getFrameRect(16, bounds)[3];
                                        // Layout block for drawMenu. Entries 0 and 1 carry the
                                        // heights of menu frames 15 and 16, and entry 5 a minimum
                                        // width. After the call, entries 2 to 4 are read back as
                                        // the highlight's top, bottom and an extra width.
                                        int[] menuLayout = new int[6];
                                        menuLayout[0] = topHeight;
                                        menuLayout[1] = bottomHeight;
                                        menuLayout[5] = scaleHeight(30);
                                        drawTextBlock(graphics, counts[0], counts[1], counts[2], counts[3], page, 0,
                                                -1, menuLayout, this.defaultMenu, fontInterface, false);
                                        int minWidth = scaleHeight(30);
                                        int barWidth = counts[2] - scaleHeight(20);
                                        // The highlight bar spans the panel minus 20 scaled
                                        // pixels, but never less than the minimum width plus the
                                        // width drawMenu reported plus one.
                                        if (barWidth < minWidth + menuLayout[4] + 1) {
                                            barWidth = minWidth + menuLayout[4] + 1;
                                        }
                                        drawFrame(graphics, counts[0], menuLayout[2], barWidth,
                                                menuLayout[3] - menuLayout[2], menu, 9);
                                        break;
                                    }
                                    drawMenu(graphics, page);
                                    break;
                                }
                                drawMenu(graphics, page);
                                break;
                            case 2:
                            case 9:
                            case 15:
                            case 16:
                                {
                                    // Text layouts show the first text block inside the panel.
                                    // They scroll with arrows when the text is taller than
                                    // listHeight; otherwise the block is centred.
                                    int lineStep = this.titleFont.lineHeight() + 3;
                                    clearScreen(graphics);
                                    int[] area = drawWindow(graphics, page, counts, false, true);
                                    int textHeight = page.getTextBlocks()[0].length * lineStep;
                                    int arrowSize = parseBuffer(this.defaultMenu);
                                    int arrowHeight = this.defaultMenu.lineHeight();
                                    if (textHeight > this.viewHeight) {
                                        int upY = area[1];
                                        int downY = area[1] + area[3] - arrowHeight;
                                        // A first pass with null Graphics only measures the height
                                        // used by the visible lines. That height centres the
                                        // second, real pass inside the panel area.
                                        int usedHeight = drawCenteredLines(null, this.titleFont, page.getTextBlocks()[0],
                                                area[0], 0, area[2], getRecordX(), getRecordY(), true, false);
                                        int textY = upY + (area[3] - usedHeight) / 2;
                                        drawCenteredLines(graphics, this.titleFont, page.getTextBlocks()[0], area[0], textY,
                                                area[2], getRecordX(), getRecordY(), true, false);
                                        int arrowX = rectCenterX(area) - arrowSize / 2;
                                        // The arrows show only in the directions that can still
                                        // scroll.
                                        if (!isClear()) {
                                            this.defaultMenu.drawChars(graphics, labelOk, arrowX, upY, 20);
                                        }
                                        if (!hasNoFault() && textHeight > this.viewHeight) {
                                            this.defaultMenu.drawChars(graphics, backLabel, arrowX, downY, 20);
                                        } else if (page.getInfo()[1] == 9) {
                                            catalogText = null;
                                        }
                                    } else {
                                        // Short text is centred vertically in the panel. Layouts 2
                                        // and 9 then lose the left soft key, since there is
                                        // nothing to scroll.
                                        int textY = area[1] + area[3] / 2 - textHeight / 2;
                                        drawCenteredLines(graphics, this.titleFont, page.getTextBlocks()[0], area[0], textY,
                                                area[2], 0, page.getTextBlocks()[0].length, true, false);
                                        if (page.getInfo()[1] == 9 || page.getInfo()[1] == 2) {
                                            catalogText = null;
                                        }
                                    }
                                    drawOverlay(graphics);
                                    break;
                                }
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                            case 14:
                                {
                                    // List and table layouts. Layouts 7, 8 and 14 go through the
                                    // row loop inside the try block; the rest use drawMenu. All of
                                    // them finish with the footer and soft-key handling after the
                                    // block.
                                    counts = drawWindow(graphics, page, counts, false, true);
                                    int left = counts[0];
                                    if (page.getTextBlocks() != null) {
                                        int top = counts[1] + 3;
                                        if (page.getInfo()[1] != 7 && page.getInfo()[1] != 8 && page.getInfo()[1] != 14) {
                                            drawTextBlock(graphics, left, top, this.width - left, this.viewHeight, page, 0, -1,
                                                    null, this.defaultMenu, this.titleFont, false);
                                        } else {
                                            // Exceptions raised while the table is built or drawn
                                            // are caught and discarded, so the footer and soft-key
                                            // code after the block still runs.
                                            try {
                                                int showDown = 0;
                                                int right = this.width - left;
                                                int listHeight = this.viewHeight;
                                                MenuModel small = this.defaultMenu;
                                                MenuModel body = this.titleFont;
                                                int rowHeight = small.lineHeight();
                                                // Two small-font line heights are kept back for the
                                                // up and down arrows.
                                                int innerHeight = listHeight - 2 * this.defaultMenu.lineHeight();
                                                int rowStep = rowHeight + 3;
                                                int visibleRows = listHeight / rowStep;
                                                int showUp = 0;
                                                int rowCount = page.getRowCount();
                                                int bottomY;
                                                int rowY;
                                                // With more rows than fit, the row area is clipped
                                                // to whole rows. For innerHeight 100 and rowStep 14,
                                                // the clip is 7 * 14 - 3 = 95 pixels, centred in the
                                                // remaining 5 pixels below the top arrow line.
                                                if (rowCount > visibleRows) {
                                                    int clipHeight = innerHeight / rowStep * rowStep - 3;
                                                    int clipTop = top + this.defaultMenu.lineHeight()
                                                            + (innerHeight - clipHeight) / 2;
                                                    graphics.clipRect(0, clipTop - 1, this.width, clipHeight);
                                                    bottomY = clipTop - 1 + clipHeight;
                                                    // Each scroll slot spans eight shorts. The product
                                                    // of its first and fourth entries is the pixel
                                                    // offset that moves the rows up under the clip.
                                                    int slot = activeSprite << 3;
                                                    rowY = clipTop - animFrames[slot] * animFrames[slot + 3];
                                                    if (!isClear()) {
                                                        showUp = 1;
                                                    }
                                                    if (!hasNoFault()) {
                                                        showDown = 1;
                                                    }
                                                } else {
                                                    // When everything fits, only layout 14 clips, and
                                                    // the rows start at the panel top.
                                                    int clipHeight = rowCount * rowStep - 3;
                                                    if (page.getInfo()[1] == 14) {
                                                        graphics.clipRect(0, top - 1, this.width, clipHeight);
                                                    }
                                                    bottomY = top - 1 + clipHeight;
                                                    rowY = top;
                                                }
                                                int extraRows = 0;
                                                char[][][] blocks = page.getTextBlocks();
                                                // Result layouts with more than five entries get two
                                                // extra table rows: an ellipsis row and a row for
                                                // the player.
                                                if ((page.getInfo()[1] == 7 || page.getInfo()[1] == 8)
                                                        && selectedModel.entryCount > 5) {
                                                    extraRows = 2;
                                                }
                                                // Three string cells per row: rank, name and value.
                                                String[] cells = new String[(blocks.length + extraRows) * 3];
                                                rows: for (int row = 0; row < blocks.length; row++) {
                                                    graphics.setColor(16777215);
                                                    int rowX;
                                                    if (page.getInfo()[1] == 14) {
                                                        rowX = left + scaleHeight(6);
                                                    } else {
                                                        rowX = left;
                                                    }
                                                    for (int line = 0; line < page.getTextBlocks()[row].length; line++) {
                                                        if (page.getInfo()[1] == 14) {
                                                            // On layout 14, certain row kinds are drawn centred
                                                            // in the highlight font: kinds 1, 4, 7 and 10 on
                                                            // pages 30 and 34, and kinds 1, 4 and 7 on page 24.
                                                            // Every other row is drawn in the body font,
                                                            // indented by half a line height.
                                                            if ((page.getInfo()[0] != 34 && page.getInfo()[0] != 30
                                                                    || page.getRowKind(row) != 1
                                                                    && page.getRowKind(row) != 4
                                                                    && page.getRowKind(row) != 7
                                                                    && page.getRowKind(row) != 10)
                                                                    && (page.getInfo()[0] != 24
                                                                    || page.getRowKind(row) != 1
                                                                    && page.getRowKind(row) != 4
                                                                    && page.getRowKind(row) != 7)) {
                                                                body.drawChars(graphics, page.getTextBlocks()[row][line],
                                                                        rowX + body.lineHeight() / 2, rowY + 1, 20);
                                                            } else {
                                                                accentFont.drawChars(graphics,
                                                                        page.getTextBlocks()[row][line],
                                                                        (this.width - small.charsWidth(
                                                                                page.getTextBlocks()[row][line])) / 2,
                                                                        rowY + 1, 20);
                                                            }
                                                        } else {
                                                            // split the entry into three table cells at the separators
                                                            char[] entry = page.getTextBlocks()[row][line];
                                                            // The loop keeps the last position of each
                                                            // separator. For a length-10 entry with
                                                            // firstSeparator at 2 and secondSeparator at 7, the
                                                            // cells are characters 0-1, 3-6 and 8-9. A missing
                                                            // separator leaves -1, the String constructor then
                                                            // throws, and the catch ends the table drawing.
                                                            char secondSeparator = getString(65771)[0];
                                                            char firstSeparator = getString(65772)[0];
                                                            int secondPos = -1;
                                                            int pos = 0;
                                                            int firstPos = -1;
                                                            while (pos < entry.length) {
                                                                int nextSecond;
                                                                if (entry[pos] != secondSeparator) {
                                                                    nextSecond = secondPos;
                                                                } else {
                                                                    nextSecond = pos;
                                                                }
                                                                secondPos = nextSecond;
                                                                int nextFirst;
                                                                if (entry[pos] != firstSeparator) {
                                                                    nextFirst = firstPos;
                                                                } else {
                                                                    nextFirst = pos;
                                                                }
                                                                pos++;
                                                                firstPos = nextFirst;
                                                            }
                                                            cells[row * 3] = new String(entry, 0, firstPos);
                                                            cells[row * 3 + 1] = new String(entry, firstPos + 1,
                                                                    secondPos - firstPos - 1);
                                                            cells[row * 3 + 2] = new String(entry, secondPos + 1,
                                                                    entry.length - secondPos - 1);
                                                        }
                                                        // rowY grows by one line per text line. Once the
                                                        // next line would pass bottomY, the labeled break
                                                        // leaves both loops, so rows below the clip are
                                                        // never built.
                                                        rowY += rowHeight;
                                                        if (rowY + rowHeight > bottomY) {
                                                            break rows;
                                                        }
                                                    }
                                                    // 3 pixels separate consecutive rows, matching the
                                                    // +3 in rowStep.
                                                    rowY += 3;
                                                }
                                                if (page.getInfo()[1] != 14) {
                                                    // The highlighted row is the last result entry. With
                                                    // the two extra rows it becomes the appended player
                                                    // row.
                                                    int highlight = selectedModel.entryCount - 1;
                                                    if (extraRows == 2) {
                                                        highlight = cells.length / 3 - 1;
                                                    }
                                                    int tableX = left + scaleHeight(5);
                                                    int tableY = top + scaleWidth(10);
                                                    MenuModel[] fonts = new MenuModel[3];
                                                    fonts[0] = this.titleFont;
                                                    fonts[1] = accentFont;
                                                    fonts[2] = this.titleFont;
                                                    int[] anchors = new int[3];
                                                    anchors[0] = 8;
                                                    anchors[1] = 4;
                                                    anchors[2] = 8;
                                                    // Column stops from 0 to 100 handed to drawTable,
                                                    // one more than the number of columns.
                                                    short[] columns = new short[4];
                                                    columns[0] = 0;
                                                    columns[1] = 10;
                                                    columns[2] = 60;
                                                    columns[3] = 100;
                                                    // Index of the first cell of the final table row;
                                                    // the ellipsis row starts three cells earlier.
                                                    int lastRow = cells.length - 3;
                                                    int tableWidth = right - tableX;
                                                    if (extraRows == 2) {
                                                        cells[lastRow - 3] = new String("");
                                                        cells[lastRow - 3 + 1] = new String("...");
                                                        cells[lastRow - 3 + 2] = new String("");
                                                        // The appended player row shows entryCount as the
                                                        // rank, the player's name with a leading space, and
                                                        // the page total. When the total is not positive,
                                                        // defaultTotal is shown instead.
                                                        cells[lastRow] = new String(new StringBuffer().append("")
                                                                .append(selectedModel.entryCount).toString());
                                                        String name = new String(getDisplayText(true));
                                                        int valueCell = lastRow + 2;
                                                        cells[lastRow + 1] = new String(new StringBuffer().append(" ")
                                                                .append(name).toString());
                                                        StringBuffer buffer = new StringBuffer().append("");
                                                        int value;
                                                        if (selectedModel.total > 0) {
                                                            value = selectedModel.total;
                                                        } else {
                                                            value = drawX;
                                                        }
                                                        String valueText;
                                                        cells[valueCell] = valueText = new String(buffer.append(value)
                                                                .toString());
                                                    }
                                                    drawTable(graphics, cells, 3, 0, highlight, tableX, tableY, tableWidth,
                                                            fonts, anchors, columns);
                                                }
                                                // The clip and colour are reset before the arrows so
                                                // they are not cut by the row clip.
                                                graphics.setClip(0, 0, this.width, height);
                                                graphics.setColor(0);
                                                // Each arrow is drawn on a black square one line
                                                // high, centred horizontally: the up arrow at the
                                                // list top, the down arrow at the list bottom.
                                                if (showUp != 0) {
                                                    graphics.fillRect((this.width - rowHeight) / 2, top, rowHeight - 1,
                                                            rowHeight - 1);
                                                    small.drawChars(graphics, labelOk, (left + right) / 2, top, 17);
                                                }
                                                if (showDown != 0) {
                                                    int arrowX = (this.width - rowHeight) / 2;
                                                    int arrowY = top + listHeight - rowHeight;
                                                    graphics.fillRect(arrowX, arrowY, rowHeight - 1, rowHeight - 1);
                                                    small.drawChars(graphics, backLabel, (left + right) / 2, arrowY, 17);
                                                }
                                            } catch (Exception ex) {}
                                        }
                                    }
                                    // Layout 8 adds a footer line placed above the title lines and
                                    // the small bottom line, with the footer block's full height
                                    // counted.
                                    int bodyHeight = this.titleFont.lineHeight();
                                    int smallHeight = this.defaultMenu.lineHeight();
                                    if (page.getInfo()[1] == 8) {
                                        int titleHeight;
                                        if (page.getTitleLines() != null) {
                                            titleHeight = smallHeight * page.getTitleLines().length;
                                        } else {
                                            titleHeight = smallHeight;
                                        }
                                        // The footer block height counts 3 pixels between lines
                                        // but not after the last one.
                                        int footerHeight = labelLines.length * (bodyHeight + 3) - 3;
                                        int footerY = height - smallHeight - titleHeight - 3 - footerHeight;
                                        this.titleFont.drawChars(graphics, labelLines[0], left + bodyHeight / 2, footerY,
                                                20);
                                    }
                                    // Layout 7 drops the left soft key once the list is scrolled
                                    // to the bottom.
                                    if (page.getInfo()[1] == 7 && hasNoFault()) {
                                        catalogText = null;
                                    }
                                    drawOverlay(graphics);
                                    break;
                                }
                            case 5:
                                // Picture layout: pageImage centred on white, or the plain
                                // background when there is none. An optional caption from the
                                // first text block sits at the bottom.
                                if (bufferImage != null) {
                                    graphics.setColor(16777215);
                                    graphics.fillRect(0, 0, this.width, height);
                                    graphics.drawImage(bufferImage, this.width / 2, height / 2, 3);
                                } else {
                                    clearScreen(graphics);
                                }
                                if (imageLoaded) {
                                    int captionY = height
                                            - (3 + this.defaultMenu.lineHeight() * page.getTextBlocks()[0].length);
                                    drawCenteredLines(graphics, this.defaultMenu, page.getTextBlocks()[0], 0, captionY,
                                            this.width, 0, page.getTextBlocks()[0].length, true, true);
                                }
                                break;
                            case 11:
                                {
                                    // Layout 11 branches on page id. Page 23 draws the upgrade
                                    // board, page 22 a code box, pages 19 and 20 the track dialog
                                    // with records and mini map, and page 17 a list dialog. Any
                                    // other page id draws nothing beyond the background.
                                    if (activePageId != 17) {
                                        if (activePageId != 19 && activePageId != 20) {
                                            if (activePageId != 22) {
                                                if (activePageId == 23) {
                                                    MenuModel upgrade = this.secondModel;
                                                    upgrade.getFrameRect(23, bounds);
                                                    int boardWidth = bounds[2];
                                                    int boardHeight = bounds[3];
                                                    upgrade.getFrameRect(9, bounds);
                                                    int stripHeight = bounds[3];
                                                    upgrade.getFrameRect(12, bounds);
                                                    // Header and footer reserves for the upgrade dialog:
                                                    // a small line plus padding above, and frames 19 and
                                                    // 20 with a line and 20 scaled pixels below.
                                                    int headerHeight = scaleWidth(0) + this.defaultMenu.lineHeight() + 4;
                                                    int footerHeight = this.defaultMenu.lineHeight()
                                                            + upgrade.getFrameRect(19, bounds)[3]
                                                            + upgrade.getFrameRect(20, bounds)[3] + 2 * scaleWidth(10);
                                                    int contentHeight = boardHeight + stripHeight;
                                                    int boardY;
                                                    // A measuring call with null Graphics returns a
                                                    // negative value when the reserves do not fit. In
                                                    // that case the dialog is drawn without them;
                                                    // otherwise with them. The returned value is the
                                                    // board's top.
                                                    if (layoutDialog(null, page, contentHeight, 0, 0, 0, 0, footerHeight,
                                                            headerHeight, page.getTextBlocks()[0], false, bestTimes3,
                                                            false) < 0) {
                                                        boardY = layoutDialog(graphics, page, contentHeight, 0, 0, 0, 0, 0,
                                                                0, page.getTextBlocks()[0], false, bestTimes3, false);
                                                    } else {
                                                        boardY = layoutDialog(graphics, page, contentHeight, 0, 0, 0, 0,
                                                                footerHeight, headerHeight, page.getTextBlocks()[0], false,
                                                                bestTimes3, false);
                                                    }
                                                    int selectedX = -1;
                                                    int selectedY = -1;
                                                    int boardX = bestTimes3[0] + bestTimes3[2] / 2 - boardWidth / 2;
                                                    upgrade.drawFrame(graphics, 23, -1, boardX, boardY);
                                                    int level = getUpgradeLevel(modelIndex);
                                                    int selectedWidth = -1;
                                                    // Ten slots are drawn over their frame positions 24
                                                    // to 33. Slots up to and including the current level
                                                    // use the filled frame. With level 3, slots 0 to 3
                                                    // are filled and 4 to 9 are empty.
                                                    for (int slot = 0; slot < 10; slot++) {
                                                        upgrade.getFrameRect(24 + slot, bounds);
                                                        int slotX = bounds[0] + boardX;
                                                        int slotY = bounds[1] + boardY;
                                                        upgrade.drawFrame(graphics, 16, -1, slotX, slotY);
                                                        int slotFrame;
                                                        if (slot <= level) {
                                                            slotFrame = 18;
                                                        } else {
                                                            slotFrame = 17;
                                                        }
                                                        upgrade.drawFrame(graphics, slotFrame, -1, slotX, slotY);
                                                        // The cursor slot's position and width are
                                                        // remembered for the connector line drawn after the
                                                        // loop.
                                                        if (slot == areaHeight) {
                                                            selectedX = slotX;
                                                            selectedWidth = bounds[2];
                                                            selectedY = slotY;
                                                        }
                                                    }
                                                    // A three-segment connector runs from the bottom
                                                    // centre of the dialog's second rectangle (entries 4
                                                    // to 7) down to the board top, across to the
                                                    // selected slot's centre, then down into the slot,
                                                    // with a dot at each corner.
                                                    if (selectedX != -1) {
                                                        int lineX = bestTimes3[4] + bestTimes3[6] / 2;
                                                        int lineY = bestTimes3[5] + bestTimes3[7];
                                                        graphics.setColor(7226880);
                                                        graphics.drawLine(lineX, lineY, lineX, boardY);
                                                        graphics.drawLine(lineX, boardY, selectedX + selectedWidth / 2,
                                                                boardY);
                                                        graphics.drawLine(selectedX + selectedWidth / 2, boardY,
                                                                selectedX + selectedWidth / 2, selectedY);
                                                        graphics.setColor(16777080);
                                                        graphics.fillRect(lineX, lineY, 1, 1);
                                                        graphics.fillRect(lineX, boardY, 1, 1);
                                                        graphics.fillRect(selectedX + selectedWidth / 2, boardY, 1, 1);
                                                        graphics.fillRect(selectedX + selectedWidth / 2, selectedY, 1, 1);
                                                    }
                                                    // A strip of frame 9 tiles runs under the board,
                                                    // with end frames 7 and 8. The clip keeps the last
                                                    // tile from overhanging the board's right edge.
                                                    int stripY = boardY + boardHeight;
                                                    int tileWidth = upgrade.getFrameRect(9, bounds)[2];
                                                    upgrade.drawFrame(graphics, 7, -1, boardX, stripY);
                                                    upgrade.drawFrame(graphics, 8, -1, boardX + boardWidth, stripY);
                                                    int tileX = 0;
                                                    graphics.setClip(boardX, 0, boardWidth, height);
                                                    for (; tileX < boardWidth; tileX += tileWidth) {
                                                        upgrade.drawFrame(graphics, 9, -1, boardX + tileX, stripY);
                                                    }
                                                    graphics.setClip(0, 0, this.width, height);
                                                    char[] description = page.getTextBlocks()[1][0];
                                                    int textWidth = bestTimes3[2] - 2 * scaleHeight(5);
                                                    // The description from text block 1 is wrapped to
                                                    // the dialog width minus 18 scaled pixels of
                                                    // padding.
                                                    char[][] descLines = wrapText(this.defaultMenu, description,
                                                            textWidth - 2 * scaleHeight(4), null);
                                                    int lineStep = this.defaultMenu.lineHeight() + 3;
                                                    int textTop = stripY + stripHeight;
                                                    int textAreaHeight = bestTimes3[1] + bestTimes3[3] - textTop;
                                                    int[] textArea = new int[4];
                                                    textArea[0] = 0;
                                                    textArea[1] = textTop;
                                                    textArea[2] = this.width;
                                                    textArea[3] = textAreaHeight;
                                                    int halfArrow = parseBuffer(this.defaultMenu) / 2;
                                                    int arrowHeight = this.defaultMenu.lineHeight();
                                                    int arrowX = rectCenterX(textArea) - halfArrow;
                                                    int upY = textArea[1];
                                                    int downY = textArea[1] + textArea[3] - arrowHeight;
                                                    int descHeight = descLines.length * lineStep;
                                                    // Scroll geometry is set from the first frame of
                                                    // this page only. scrollInitialized stays true until
                                                    // something clears it.
                                                    if (!ready) {
                                                        pushSegment(textAreaHeight - 2 * this.defaultMenu.lineHeight(),
                                                                descLines.length, lineStep, 0, false);
                                                        ready = true;
                                                    }
                                                    // A description taller than its area scrolls, using
                                                    // the same measure-then-draw pattern as the text
                                                    // pages. Otherwise it is drawn whole from the top of
                                                    // the area.
                                                    if (descHeight > textAreaHeight) {
                                                        int visible = (textAreaHeight - 2 * this.defaultMenu.lineHeight())
                                                                / lineStep;
                                                        int usedHeight = drawCenteredLines(null, this.titleFont, descLines,
                                                                textArea[0], 0, textArea[2], getRecordX(), visible,
                                                                true, false);
                                                        int textY = textArea[1] + (textArea[3] - usedHeight) / 2;
                                                        drawCenteredLines(graphics, this.titleFont, descLines, textArea[0],
                                                                textY, textArea[2], getRecordX(), visible, true,
                                                                false);
                                                        if (!isClear()) {
                                                            this.defaultMenu.drawChars(graphics, labelOk, arrowX, upY, 20);
                                                        }
                                                        if (!hasNoFault() && descHeight > textAreaHeight) {
                                                            this.defaultMenu.drawChars(graphics, backLabel, arrowX, downY,
                                                                    20);
                                                        }
                                                    } else {
                                                        drawCenteredLines(graphics, this.titleFont, descLines, 0, textTop,
                                                                this.width, 0, descLines.length, true, false);
                                                    }
                                                }
                                                break;
                                            }
                                            // Code page: a rounded box around the code text, a
                                            // titled divider pair, and a hint box at the bottom
                                            // whose height fits the longest of three hints.
                                            int[] area = new int[4];
                                            drawWindow(graphics, page, area, false, false);
                                            int padY = scaleHeight(10);
                                            int padX = scaleWidth(10);
                                            int gap = scaleWidth(4);
                                            char[] code = page.getTextBlocks()[1][0];
                                            // A null-Graphics pass measures the code. Elements 2
                                            // and 3 of the result are its width and height.
                                            int[] codeSize = drawDigits(null, code, 0, 0);
                                            int codeBlock = padY + gap + codeSize[3] + gap + padY;
                                            int spacing = scaleWidth(10);
                                            int topHeight = codeBlock + spacing + fontInterface.lineHeight() + spacing + 1 + 1;
                                            int boxWidth = area[2] - 2 * scaleHeight(5);
                                            // The hint box is sized for the most wrapped lines
                                            // among texts 204 to 206, so it keeps one height
                                            // whichever hint the page shows.
                                            int[] hintIds = new int[3];
                                            int maxLines = 0;
                                            hintIds[0] = 204;
                                            hintIds[1] = 205;
                                            int hint = 0;
                                            hintIds[2] = 206;
                                            for (; hint < hintIds.length; hint++) {
                                                char[] candidate = getString(hintIds[hint]);
                                                maxLines = Math.max(maxLines, wrapText(this.defaultMenu, candidate,
                                                        boxWidth - 2 * scaleHeight(4), null).length);
                                            }
                                            // The dialog reserves the code box, the caption and
                                            // the hint box. Its return value plus the gap is where
                                            // the code box starts.
                                            int codeY = layoutDialog(graphics, page, 0, 0, 0, 0, 0, topHeight,
                                                    maxLines * this.defaultMenu.lineHeight() + (scaleHeight(4) << 1),
                                                    page.getTextBlocks()[0], false, bestTimes3, false) + gap;
                                            int codeBoxWidth = codeSize[2] + (padX << 1);
                                            int codeBoxHeight = codeSize[3] + (padY << 1);
                                            int codeBoxX = (this.width - codeBoxWidth) / 2;
                                            graphics.setColor(4539717);
                                            graphics.drawRoundRect(codeBoxX, codeY, codeBoxWidth, codeBoxHeight,
                                                    scaleHeight(10), scaleHeight(10));
                                            drawDigits(graphics, code, codeBoxX + padX, codeY + padY);
                                            int lineGap = scaleWidth(2);
                                            // Two divider lines (frame 49) sit below the code box
                                            // with the caption between them; each is one pixel
                                            // from the caption plus lineGap.
                                            int topLineY = codeY + codeBoxHeight + spacing;
                                            int captionY = topLineY + 1 + lineGap;
                                            int bottomLineY = captionY + fontInterface.lineHeight() + lineGap;
                                            this.firstModel.getFrameRect(49, bounds);
                                            int lineWidth = bounds[2];
                                            this.firstModel.drawFrame(graphics, 49, -1, (this.width - lineWidth) / 2,
                                                    topLineY);
                                            this.firstModel.drawFrame(graphics, 49, -1, (this.width - lineWidth) / 2,
                                                    bottomLineY);
                                            fontInterface.drawChars(graphics, page.getTextBlocks()[2][0], this.width / 2,
                                                    captionY, 17);
                                            // The hint box is anchored 5 scaled pixels above the
                                            // bottom of the area, with its corners drawn from
                                            // frames 50 to 53.
                                            int boxBottom = area[1] + area[3] - scaleWidth(5);
                                            char[] hintText = page.getTextBlocks()[3][0];
                                            int[] boxRect = new int[4];
                                            int boxPad = scaleHeight(4);
                                            int boxX = (this.width - boxWidth) / 2;
                                            int linesHeight = maxLines * this.titleFont.lineHeight();
                                            int boxHeight = linesHeight + (boxPad << 1);
                                            int boxY = boxBottom - boxHeight;
                                            char[][] hintLines = wrapText(this.defaultMenu, hintText,
                                                    boxWidth - 2 * scaleHeight(4), null);
                                            this.firstModel.drawFrame(graphics, 50, -1, boxX, boxY);
                                            this.firstModel.drawFrame(graphics, 52, -1, boxX, boxY + boxHeight);
                                            this.firstModel.drawFrame(graphics, 51, -1, boxX + boxWidth, boxY);
                                            this.firstModel.drawFrame(graphics, 53, -1, boxX + boxWidth, boxY + boxHeight);
                                            drawCenteredLines(graphics, this.titleFont, hintLines, boxX + boxPad,
                                                    boxBottom - boxPad - linesHeight, boxWidth - (boxPad << 1), 0,
                                                    maxLines, true, false);
                                            boxRect[0] = boxX;
                                            boxRect[1] = boxY;
                                            boxRect[2] = boxWidth;
                                            boxRect[3] = boxHeight;
                                            break;
                                        }
                                        // The track map is loaded on first use for this track's
                                        // kind; trackIndex is taken modulo 18.
                                        if (cachedShorts == null) {
                                            loadTrack(codeTable[areaWidth % 18]);
                                        }
                                        int columns;
                                        // Championship uses up to 5 columns and 6 rows of options,
                                        // otherwise 3 columns and 4 rows.
                                        if (!loaded) {
                                            columns = 3;
                                        } else {
                                            columns = 5;
                                        }
                                        int maxColumns = Math.min(columns, 255);
                                        int rows;
                                        if (loaded) {
                                            rows = 6;
                                        } else {
                                            rows = 4;
                                        }
                                        int maxRows = Math.min(rows, 256);
                                        // The map box is 100 by 44 pixels of map plus padding on
                                        // both sides and one extra pixel.
                                        int mapPad = scaleHeightAlt(4);
                                        int mapBoxWidth = 100 + (mapPad << 1) + 1;
                                        int corner = scaleHeightAlt(10);
                                        int labelGap = scaleWidth(3);
                                        MenuModel font = this.titleFont;
                                        MenuModel menu = this.firstModel;
                                        menu.getFrameRect(46, bounds);
                                        int rightIconWidth = bounds[2];
                                        int rightHeight = bounds[3] + labelGap + font.lineHeight();
                                        menu.getFrameRect(45, bounds);
                                        int fitColumns = maxColumns;
                                        int mapBoxHeight = 44 + (mapPad << 1) + 1;
                                        int leftIconWidth = bounds[2];
                                        int leftHeight = bounds[3] + labelGap + font.lineHeight();
                                        // The extra area under the options must hold the map box
                                        // and both record icons with their labels, so it takes the
                                        // tallest of the three.
                                        int extraHeight = Math.max(Math.max(mapBoxHeight, leftHeight), rightHeight);
                                        // find the most columns that fit; retry without the map row if needed
                                        for (; fitColumns >= 1; fitColumns--) {
                                            // When only one column remains and the extra area is
                                            // still reserved, the area is dropped and the search
                                            // restarts from the maximum. With a maximum of 3, the
                                            // tries are 3 and 2 with the map, then 3, 2 and 1
                                            // without it. If nothing fits, fitColumns ends at 0.
                                            if (fitColumns == 1 && extraHeight > 0) {
                                                extraHeight = 0;
                                                fitColumns = maxColumns;
                                            }
                                            if (layoutDialog(null, page, extraHeight, 1, fitColumns, maxRows, 2, 0, 0,
                                                    page.getTextBlocks()[0], true, bestTimes3, false) >= 0) {
                                                break;
                                            }
                                        }
                                        int contentY = layoutDialog(graphics, page, extraHeight, 1, fitColumns, maxRows, 2,
                                                0, 0, page.getTextBlocks()[0], true, bestTimes3, false);
                                        if (extraHeight > 0) {
                                            // The space left after two icons and the map box is
                                            // split into quarters to space them. Dialog 200, icons
                                            // 30 each and map 109 give (200 - 169) / 4 = 7.
                                            int spacingX = (bestTimes3[2] - (leftIconWidth + rightIconWidth + mapBoxWidth))
                                                    / 4;
                                            if (spacingX >= 0) {
                                                menu.drawFrame(graphics, 45, -1, bestTimes3[0] + spacingX,
                                                        contentY + (extraHeight - leftHeight) / 2);
                                                menu.drawFrame(graphics, 46, -1,
                                                        bestTimes3[0] + bestTimes3[2] - rightIconWidth - spacingX,
                                                        contentY + (extraHeight - rightHeight) / 2);
                                                // Lap and race records for this track are drawn
                                                // under their icons (anchor 33 is HCENTER|BOTTOM).
                                                font.drawString(graphics, new StringBuffer().append("")
                                                        .append(riderBonusA[areaWidth]).toString(),
                                                        bestTimes3[0] + spacingX + leftIconWidth / 2,
                                                        contentY + (extraHeight + leftHeight) / 2, 33);
                                                font.drawString(graphics, new StringBuffer().append("")
                                                        .append(failures[areaWidth]).toString(),
                                                        bestTimes3[0] + bestTimes3[2] - rightIconWidth / 2 - spacingX,
                                                        contentY + (extraHeight + rightHeight) / 2, 33);
                                            }
                                            int mapBoxX = bestTimes3[0] + spacingX + leftIconWidth + spacingX;
                                            graphics.setColor(4539717);
                                            graphics.drawRoundRect(mapBoxX, contentY, mapBoxWidth, mapBoxHeight, corner,
                                                    corner);
                                            // The map is drawn twice, first one pixel down-right
                                            // in a darker colour, then in place, so it gets a drop
                                            // shadow.
                                            int mapX = mapBoxX + (mapBoxWidth - markerWidth) / 2;
                                            int mapY = contentY + (mapPad + (extraHeight - mapBoxHeight) / 2);
                                            drawPolyline(graphics, mapX + 1, mapY + 1, 4539717);
                                            drawPolyline(graphics, mapX, mapY, 16777215);
                                        }
                                        break;
                                    }
                                    // Page 17 shows a list dialog of at most six rows.
                                    int shownRows = Math.min(page.getTextBlocks().length, 6);
                                    drawDialog(graphics, page, 0, bestTimes3, 1, shownRows, false, 1);
                                    break;
                                }
                            // Leaderboard table: a header frame with a clipped, scrolling title
                            // and the track name, then rows of five centred cells with arrows and
                            // the menu footer.
                            case 13:
                                {
                                    int listHeight = this.viewHeight;
                                    MenuModel small = this.defaultMenu;
                                    int marginTop = scaleWidth(5);
                                    this.bannerSprite.getFrameRect(26, bounds);
                                    int tableX = (this.width - bounds[2]) / 2;
                                    int tableY = marginTop + bounds[3];
                                    this.bannerSprite.getFrameRect(29, bounds);
                                    this.bannerSprite.getFrameRect(30, counts);
                                    graphics.setColor(16777215);
                                    graphics.fillRect(tableX + bounds[0], tableY + bounds[1], bounds[2],
                                            bounds[3]);
                                    graphics.fillRect(tableX + counts[0], tableY + counts[1], counts[2],
                                            counts[3]);
                                    this.bannerSprite.drawFrame(graphics, 26, -1, tableX, tableY);
                                    this.bannerSprite.getFrameRect(27, bounds);
                                    int titleX = tableX + bounds[0] + bounds[2] / 2;
                                    int titleY = tableY + bounds[1] + bounds[3] / 2;
                                    int titleWidth = bounds[2];
                                    MenuModel nameFont = this.defaultMenu;
                                    // A title at least as wide as its box switches to boldFont.
                                    if (nameFont.charsWidth(page.getTitleLines()[0]) >= titleWidth) {
                                        nameFont = fontTiny;
                                    }
                                    int textWidth = nameFont.charsWidth(page.getTitleLines()[0]);
                                    // The title is shifted left by titleScroll thousandths of its
                                    // width. Width 200 with titleScroll 250 moves it 50 pixels.
                                    // The clip hides whatever leaves the box.
                                    int textX = titleX - textWidth / 2 - textWidth * pauseTimer / 1000;
                                    graphics.setClip(tableX + bounds[0], tableY + bounds[1], titleWidth,
                                            bounds[3]);
                                    nameFont.drawChars(graphics, page.getTitleLines()[0], textX, titleY, 6);
                                    graphics.setClip(0, 0, this.width, height);
                                    char[] trackName = getString(68 + codeTable[areaWidth]);
                                    this.bannerSprite.getFrameRect(28, bounds);
                                    int nameX = tableX + bounds[0] + bounds[2] / 2;
                                    int nameY = tableY + bounds[1] + bounds[3] / 2;
                                    this.defaultMenu.drawChars(graphics, trackName, nameX, nameY, 3);
                                    this.bannerSprite.getFrameRect(31, bounds);
                                    // Each row is one table-row frame high plus one pixel.
                                    int rowStep = bounds[3] + 1;
                                    // The bottom is kept clear for the taller of the arrow and a
                                    // small text line.
                                    int footer = Math.max(measureMaxHeight(), this.defaultMenu.lineHeight());
                                    int available = height - tableY - footer;
                                    int rowCount = page.getTextBlocks().length;
                                    int visibleRows = available / rowStep;
                                    int row = getRecordX();
                                    int end = row + visibleRows;
                                    int totalRows = page.getTextBlocks().length;
                                    // The visible block of rows is centred in the space left below
                                    // the header.
                                    int rowY = tableY + (available - visibleRows * rowStep) / 2;
                                    int last;
                                    // The window is clamped so that reaching the end shows a full
                                    // last page. With 12 rows, 5 visible and offset 9, the end of
                                    // 14 is clamped: rows 7 to 11 are shown. With fewer rows than
                                    // fit, all rows are shown from 0.
                                    if (end < totalRows) {
                                        last = end;
                                    } else {
                                        last = totalRows;
                                    }
                                    int first;
                                    if (last >= rowCount) {
                                        row = rowCount - visibleRows;
                                        if (row < 0) {
                                            first = 0;
                                            last = rowCount;
                                            row = 0;
                                        } else {
                                            last = rowCount;
                                            first = row;
                                        }
                                    } else {
                                        first = row;
                                    }
                                    int stop;
                                    while (true) {
                                        stop = last;
                                        if (row >= stop) {
                                            break;
                                        }
                                        int selected;
                                        // highlightedRow is one-based, so it is compared with row
                                        // plus one; the selected row uses frame 25 instead of 31.
                                        if (row == imageIndex - 1) {
                                            selected = 1;
                                        } else {
                                            selected = 0;
                                        }
                                        char[][] cells = page.getTextBlocks()[row];
                                        MenuModel table = this.bannerSprite;
                                        int rowFrame;
                                        if (selected != 0) {
                                            rowFrame = 25;
                                        } else {
                                            rowFrame = 31;
                                        }
                                        table.drawFrame(graphics, rowFrame, -1, tableX, rowY);
                                        MenuModel cellFont = this.defaultMenu;
                                        this.bannerSprite.getFrameRect(32, bounds);
                                        // Cells 0 to 4 are centred in the rects of frames 32 to
                                        // 36, relative to the table origin and the row's top.
                                        cellFont.drawChars(graphics, cells[0], tableX + rectCenterX(bounds),
                                                rowY + rectCenterY(bounds), 3);
                                        this.bannerSprite.getFrameRect(33, bounds);
                                        cellFont.drawChars(graphics, cells[1], tableX + rectCenterX(bounds),
                                                rowY + rectCenterY(bounds), 3);
                                        this.bannerSprite.getFrameRect(34, bounds);
                                        cellFont.drawChars(graphics, cells[2], tableX + rectCenterX(bounds),
                                                rowY + rectCenterY(bounds), 3);
                                        this.bannerSprite.getFrameRect(35, bounds);
                                        cellFont.drawChars(graphics, cells[3], tableX + rectCenterX(bounds),
                                                rowY + rectCenterY(bounds), 3);
                                        this.bannerSprite.getFrameRect(36, bounds);
                                        cellFont.drawChars(graphics, cells[4], tableX + rectCenterX(bounds),
                                                rowY + rectCenterY(bounds), 3);
                                        rowY += rowStep;
                                        last = stop;
                                        row++;
                                    }
                                    int arrowX = this.width / 2;
                                    int arrowY = rowY + 2;
                                    // When the window reaches the last row, the clamped first row
                                    // is written back so the scroll offset cannot go past the end.
                                    // Otherwise a down arrow is drawn. The up arrow uses a right
                                    // anchor at the same point, so the two arrows sit either side
                                    // of the centre.
                                    if (stop == rowCount) {
                                        setRecordX(first);
                                    } else {
                                        this.defaultMenu.drawChars(graphics, backLabel, arrowX, arrowY, 20);
                                    }
                                    if (!isClear()) {
                                        this.defaultMenu.drawChars(graphics, labelOk, arrowX, arrowY, 24);
                                    }
                                    drawOverlay(graphics);
                                    break;
                                }
                            // Standings page: a label and a six-column table of rank, name, an
                            // attribute, a spacer, car and points. The table shrinks from 10 rows
                            // until it fits the dialog, with the player kept visible.
                            case 17:
                                {
                                    int[] anchors = new int[6];
                                    anchors[0] = 8;
                                    anchors[1] = 4;
                                    anchors[2] = 8;
                                    anchors[3] = 4;
                                    anchors[4] = 4;
                                    anchors[5] = 8;
                                    MenuModel[] fonts = new MenuModel[6];
                                    fonts[0] = this.titleFont;
                                    fonts[1] = accentFont;
                                    fonts[2] = this.titleFont;
                                    int shownRows = 10;
                                    fonts[3] = this.titleFont;
                                    fonts[4] = accentFont;
                                    fonts[5] = this.titleFont;
                                    short[] columns = new short[7];
                                    columns[0] = 0;
                                    columns[1] = 8;
                                    columns[2] = 40;
                                    columns[3] = 50;
                                    columns[4] = 52;
                                    columns[5] = 80;
                                    columns[6] = 100;
                                    // A measuring pass that fills dialogRect, whose x and width
                                    // the table measurement needs.
                                    drawDialog(null, page, 0, bestTimes3, 1, 3, true, 1);
                                    MenuModel menu = this.firstModel;
                                    int topHeight = menu.getFrameRect(15, bounds)[3];
                                    int playerRow = 0;
                                    int bottomHeight = menu.getFrameRect(16, bounds)[3];
                                    // The label sits below the top frame; the table sits below the
                                    // bottom frame, the title line and the label.
                                    int labelOffset = topHeight + scaleWidth(4);
                                    int tableOffset = bottomHeight + scaleWidth(4) + (fontInterface.lineHeight() + labelOffset);
                                    int[] standings = sortedOrder(true);
                                    int playerRank = getLevelIndex();
                                    int tableHeight = 0;
                                    String[] cells = null;
                                    // shrink the table until it fits; the player's row replaces the last one
                                    for (; shownRows >= 4; shownRows--) {
                                        cells = new String[shownRows * 6];
                                        for (int row = 0; row < shownRows; row++) {
                                            int base = row * 6;
                                            // When the player ranks past the last visible row, the
                                            // second-to-last row is blank and the last shows the
                                            // player. With 10 rows and playerRank 14, rows 0 to 7
                                            // show ranks 1 to 8, row 8 is empty and row 9 shows
                                            // "15.".
                                            if (row == shownRows - 2 && playerRank > shownRows - 1) {
                                                cells[base] = "";
                                                cells[base + 1] = "";
                                                cells[base + 2] = "";
                                                cells[base + 3] = "";
                                                cells[base + 4] = "";
                                                cells[base + 5] = "";
                                            } else {
                                                int rank;
                                                if (row == shownRows - 1 && playerRank > shownRows - 1) {
                                                    rank = playerRank;
                                                } else {
                                                    rank = row;
                                                }
                                                if (rank == playerRank) {
                                                    playerRow = row;
                                                }
                                                // Ranks are zero-based in standings and shown from 1
                                                // with a trailing period.
                                                cells[base] = new StringBuffer().append("").append(rank + 1).append(".")
                                                        .toString();
                                                cells[base + 1] = new String(getTitleText(standings[rank]));
                                                cells[base + 2] = new StringBuffer().append("")
                                                        .append(getCarStat(standings[rank], 3)).toString();
                                                cells[base + 3] = "";
                                                cells[base + 4] = new String(getBodyText(standings[rank]));
                                                cells[base + 5] = new StringBuffer().append("")
                                                        .append(itemCounts[standings[rank]]).toString();
                                            }
                                        }
                                        // The table height is measured with null Graphics, then
                                        // the dialog is tested with that height added. The loop
                                        // stops at the first row count that fits.
                                        tableHeight = drawTable(null, cells, 6, 0, playerRow, bestTimes3[0], 0,
                                                bestTimes3[2], fonts, anchors, columns);
                                        if (drawDialog(null, page, tableHeight + tableOffset, bestTimes3, 1, 3, true,
                                                1) >= 0) {
                                            break;
                                        }
                                    }
                                    // If no count down to 4 fits, the loop leaves shownRows at 3
                                    // and the page falls back to a plain list dialog of 4 rows
                                    // with no table.
                                    if (shownRows >= 4) {
                                        drawDialog(graphics, page, tableHeight + tableOffset, bestTimes3, 1, 3, true,
                                                1);
                                        char[] label;
                                        // The label text depends on whether the page id in the
                                        // info is 35.
                                        if (page.getInfo()[0] != 35) {
                                            label = getString(65877);
                                        } else {
                                            label = getString(65878);
                                        }
                                        int labelPad = scaleHeight(5);
                                        int labelWidth = this.defaultMenu.charsWidth(label) + (labelPad << 1);
                                        // Entry 9 of dialogRect is the content top that the label
                                        // and table offsets are added to.
                                        drawFrame(graphics, bestTimes3[0], bestTimes3[9] + labelOffset, labelWidth,
                                                this.defaultMenu.lineHeight(), menu, 37);
                                        this.defaultMenu.drawChars(graphics, label, bestTimes3[0] + labelPad,
                                                bestTimes3[9] + labelOffset, 20);
                                        drawTable(graphics, cells, 6, 0, playerRow, bestTimes3[0],
                                                bestTimes3[9] + tableOffset, bestTimes3[2], fonts, anchors, columns);
                                        break;
                                    }
                                    drawDialog(graphics, page, 0, bestTimes3, 1, 4, true, 1);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                case 5:
                    // States 1 and 11 draw through drawRaceScreen with different flags. The other
                    // listed states draw the full race view here.
                    switch (valueCount) {
                        case 1:
                            paintMessage(graphics, true);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                            {
                                int screenWidth = this.width;
                                // Three 15-pixel bands are stacked above skyHeight - 15, and sky
                                // colour 0 fills the rest up to the top. For skyHeight 100, the
                                // bands start at 85, 70 and 55, and colour 0 covers 0 to 54.
                                int bandY = lookahead - 15;
                                graphics.setColor(bandColors[3]);
                                graphics.fillRect(0, bandY, screenWidth, lookahead);
                                graphics.setColor(bandColors[2]);
                                int midBandY = bandY - 15;
                                graphics.fillRect(0, midBandY, screenWidth, 15);
                                int highBandY = midBandY - 15;
                                graphics.setColor(bandColors[1]);
                                graphics.fillRect(0, highBandY, screenWidth, 15);
                                graphics.setColor(bandColors[0]);
                                graphics.fillRect(0, 0, screenWidth, highBandY);
                                // Rows that the road projection covers are left out of the plain
                                // ground fill: at most skyHeight of them.
                                int skipRows = Math.min(lookahead, getViewY() + boardSize - this.firstRow);
                                int groundColor = computeGain(true, this.firstRow - 1, 0);
                                // Plain ground fill, one pixel line per row counted up from
                                // screenBottom. Rows with a depth are fogged by it; rows at or
                                // past roadHeight take weight 4096, the full-scale fixed-point
                                // weight passed to blendColor.
                                for (int row = this.firstRow; row <= horizonY - skipRows; row++) {
                                    int fog;
                                    if (row < boardSize) {
                                        fog = computeStrength(carPositions[row]);
                                    } else {
                                        fog = 4096;
                                    }
                                    graphics.setColor(blendColor(groundColor, coefficients[16], 0, fog, 4096));
                                    graphics.fillRect(0, horizonY - row, this.width, 1);
                                }
                                // A second fill fogs the rows from drawnRows up to farRow.
                                for (int row = this.firstRow; row <= hudOffset; row++) {
                                    int fog = computeStrength(carPositions[row]);
                                    graphics.setColor(blendColor(groundColor, coefficients[16], 0, fog, 4096));
                                    graphics.fillRect(0, horizonY - row, this.width, 1);
                                }
                                // Roadside objects of the current segment are drawn on the far
                                // row, at their x positions with the 12 fraction bits dropped.
                                byte segmentId = cellFlags[areaX];
                                for (int obj = 0; obj < groupIndices[segmentId].length; obj++) {
                                    short objectId = groupIndices[segmentId][obj];
                                    int objX = eventPos[objectId] >> 12;
                                    int objY = horizonY - hudOffset;
                                    byte model = eventKind[objectId];
                                    sprites[model].drawSprite(graphics, objX, objY, 16384, models, 0, -21555, 0, 0, 0);
                                }
                                int bandEnd = 0;
                                // Objects from objectSplit onward are drawn now so the ground and
                                // road painted next cover them.
                                drawObjects(graphics, cameraY2, Integer.MAX_VALUE);
                                int bandIndex = carDamage[0] >> 2;
                                int currentCurve = bandIndex;
                                int prevEdge = 0;
                                int lastBand;
                                // fill the ground left and right of the road, one band per curve segment
                                do {
                                    // Each band runs from the previous band's end row to the first
                                    // row whose curve index differs. The last band is cut at
                                    // drawnRows - 1 and ends the loop.
                                    int bandStart = bandEnd;
                                    if (bandStart >= this.firstRow) {
                                        break;
                                    }
                                    for (bandEnd = bandStart + 1; bandEnd < this.firstRow; bandEnd++) {
                                        if (currentCurve != carDamage[bandEnd] >> 2) {
                                            currentCurve = carDamage[bandEnd] >> 2;
                                            break;
                                        }
                                    }
                                    lastBand = 0;
                                    if (bandEnd > this.firstRow - 1) {
                                        lastBand = 1;
                                        bandEnd = this.firstRow - 1;
                                    }
                                    int startX = getCameraY() + eventParam[bandStart];
                                    int endX = getCameraY() + eventParam[bandEnd];
                                    int edgeX;
                                    // When the band's end maps to the marker value, the band is
                                    // filled from the previous edge out to the nearer screen side
                                    // instead.
                                    if (endX == -21555) {
                                        if (this.width - prevEdge < prevEdge) {
                                            startX = this.width;
                                            endX = prevEdge;
                                            edgeX = this.width;
                                        } else {
                                            edgeX = 0;
                                            endX = prevEdge;
                                            startX = 0;
                                        }
                                    } else {
                                        edgeX = endX;
                                    }
                                    bandIndex++;
                                    int fog = computeStrength(carPositions[bandEnd]);
                                    int leftColor = computeGain(true, bandEnd, bandIndex);
                                    // The left fill runs from x = 0 to the further of the two edge
                                    // positions, and the right fill from the nearer one to the
                                    // screen edge. The two can overlap where the road edge slants
                                    // across the band.
                                    int splitRight = Math.max(startX, edgeX);
                                    graphics.setColor(blendColor(leftColor, coefficients[16], 0, fog, 4096));
                                    // Both sides take their colour from roadColor for the band's
                                    // index, fogged by the depth at the band's far row.
                                    graphics.fillRect(0, horizonY - bandEnd, splitRight, bandEnd - bandStart);
                                    int rightColor = computeGain(false, bandEnd, bandIndex);
                                    int splitLeft = Math.min(startX, edgeX);
                                    graphics.setColor(blendColor(rightColor, coefficients[16], 0, fog, 4096));
                                    graphics.fillRect(splitLeft, horizonY - bandEnd, this.width - splitLeft,
                                            bandEnd - bandStart);
                                    prevEdge = endX;
                                } while (lastBand == 0);
                                // Road rows are drawn one texture line each, row r at baseY - r.
                                // Only row 0 repeats down to screenBottom, to close any gap under
                                // the nearest row.
                                int baseY = getViewY() + boardSize - 1;
                                for (int r = 0; r < this.firstRow; r++) {
                                    if (eventParam[r] != -21555) {
                                        int roadX = getCameraY() + eventParam[r];
                                        short texRow = eventDecay[r];
                                        int texIndex = colTable[r];
                                        int y = baseY - r;
                                        // Texture indices past the end of roadTextures use the
                                        // last texture.
                                        if (texIndex > carSprites.length - 1) {
                                            texIndex = carSprites.length - 1;
                                        }
                                        MenuModel texture = carSprites[texIndex];
                                        int texWidth = texture.image.getWidth();
                                        do {
                                            texture.drawImageRegion(graphics, 0, texRow, texWidth, 1, 0,
                                                    roadX - (texWidth >> 1), y);
                                            // Edge stripes are a fifteenth of the texture width. A
                                            // 150-pixel texture gets 10-pixel stripes at the edges
                                            // the row's mask selects.
                                            int stripeWidth = texWidth / 15;
                                            byte edges = dataBytes[dataBlock[r]];
                                            graphics.setColor(coefficients[carColors[r]]);
                                            if ((edges & 1) != 0) {
                                                graphics.fillRect(roadX - (texWidth >> 1), y, stripeWidth, 1);
                                            }
                                            if ((edges & 2) != 0) {
                                                graphics.fillRect(roadX + (texWidth >> 1) - stripeWidth, y, stripeWidth,
                                                        1);
                                            }
                                            if (r != 0) {
                                                break;
                                            }
                                            y++;
                                        } while (y < horizonY);
                                    }
                                }
                                int groundBaseY = getViewY() + boardSize - 1;
                                for (int r = 0; r < this.firstRow; r++) {
                                    if (eventParam[r] != -21555) {
                                        int y = groundBaseY - r;
                                        int roadX = getCameraY() + eventParam[r];
                                        short texIndex = colTable[r];
                                        carSprites[texIndex].image.getWidth();
                                        do {
                                            // Ground texture i/2 belongs to road texture i. Eight
                                            // tiles around the road centre are drawn, skipping any
                                            // tile wholly off screen.
                                            MenuModel ground = menuItems2[texIndex / 2];
                                            int tileWidth = ground.image.getWidth();
                                            for (int tile = -4; tile < 4; tile++) {
                                                // A tile is drawn when its right edge is at or past
                                                // 0 and its left edge is at or before the screen
                                                // width. With tile width 64 and roadX 100, tile -3
                                                // spans -92 to -28 and is skipped.
                                                if (roadX + (tile + 1) * tileWidth >= 0
                                                        && roadX + tile * tileWidth <= this.width) {
                                                    ground.drawImageRegion(graphics, 0, byteTable[r], tileWidth, 1, 0,
                                                            roadX + tile * tileWidth, y);
                                                }
                                            }
                                            if (r != 0) {
                                                break;
                                            }
                                            y++;
                                        } while (y < horizonY);
                                    }
                                }
                                // The near objects, below objectSplit, are drawn last so they sit
                                // over the road.
                                drawObjects(graphics, 0, cameraY2);
                                // Switching between two kinds of weather happens at once. Starting
                                // weather from none, or clearing it to none, starts a fade from
                                // 5000 unless a fade is already running.
                                if (this.resetTimer != modelCount) {
                                    if (modelCount != 0) {
                                        if (this.resetTimer == 0) {
                                            if (lastChannel < 0) {
                                                lastChannel = 5000;
                                            }
                                        } else {
                                            this.resetTimer = modelCount;
                                        }
                                    } else if (lastChannel < 0) {
                                        lastChannel = 5000;
                                    }
                                }
                                // While fading in from none, the target weather is drawn even
                                // though weather is still 0.
                                int weather;
                                if (this.resetTimer != 0) {
                                    weather = this.resetTimer;
                                } else {
                                    weather = modelCount;
                                }
                                if (weather != 0) {
                                    int dropCount;
                                    // Each frame removes 62 from the fade, and the drop count
                                    // follows the fade linearly out of 120. Fading out at 2500
                                    // gives 60 drops. Fading in, the count is inverted: at 4938 it
                                    // gives 120 - 118 = 2 drops.
                                    if (lastChannel >= 0) {
                                        lastChannel -= 62;
                                        if (lastChannel < 0) {
                                            this.resetTimer = modelCount;
                                        }
                                        dropCount = lastChannel * 120 / 5000;
                                        if (this.resetTimer == 0) {
                                            dropCount = 120 - dropCount;
                                        }
                                    } else {
                                        dropCount = 120;
                                    }
                                    // fixed seed so the drops keep their positions from frame to frame
                                    Random dropRandom = new Random(1L);
                                    int depthUnits;
                                    // Flakes use a depth range of 3 units and streaks 6, in 12-bit
                                    // fixed point.
                                    if (weather == 4) {
                                        depthUnits = 3;
                                    } else {
                                        depthUnits = 6;
                                    }
                                    int depthRange = depthUnits << 12;
                                    int spread = depthRange << 1;
                                    // Drops spread across twice the depth range around the camera
                                    // and start 16384 above the camera height.
                                    int minX = boardOffset - spread / 2;
                                    int minY = baseOffset - 16384;
                                    int cycles;
                                    // Streaks cycle once per second and flakes three times. With 3
                                    // cycles, cycleLength is 10922, and a weatherTime of 1500
                                    // gives a fall offset of 10922 * 1500 / 1000 = 16383.
                                    if (weather == 1) {
                                        cycles = 1;
                                    } else {
                                        cycles = 3;
                                    }
                                    int cycleLength = 32768 / cycles;
                                    int fallOffset = cycleLength * (repeatTimer % (cycles * 1000)) / 1000;
                                    int fallStep = 62 * cycleLength;
                                    int seedX = boardOffset + 49152;
                                    // Shifting depth by the camera's second coordinate makes drops
                                    // move toward the viewer as the car advances.
                                    int depthShift = getFirstPosition()[1] / 4;
                                    // The streak length follows the fall step. With 1 cycle it is
                                    // 62 * 32768 / 2000 = 1015.
                                    int streakLength = fallStep / 2000;
                                    int speedShift = gridHeight / 20;
                                    // The projection here is relative to the horizon, so the
                                    // origin moves there and is moved back after the weather is
                                    // drawn.
                                    graphics.translate(0, getViewY());
                                    switch (weather) {
                                        case 1:
                                            {
                                                graphics.setColor(10995407);
                                                int drop = 0;
                                                while (drop < dropCount) {
                                                    // Masking the sign bit keeps the modulo result
                                                    // non-negative, so every coordinate stays inside its
                                                    // range.
                                                    int randX = (dropRandom.nextInt() & 0x7fffffff) % spread + seedX;
                                                    int randY = (dropRandom.nextInt() & 0x7fffffff) % 32768 + fallOffset;
                                                    // Depth lands in 4096 to 4096 + range - 1, wrapped
                                                    // by the camera shift and counted from the far end.
                                                    int depth = 4096 + depthRange - 1
                                                            - ((dropRandom.nextInt() & 0x7fffffff) % depthRange
                                                            + depthShift) % depthRange;
                                                    int worldX = minX + spread - 1 - randX % spread;
                                                    int screenX = projectX(worldX, depth);
                                                    int worldY = minY + 32768 - 1 - randY % 32768;
                                                    int screenY = projectY(worldY, depth);
                                                    drop++;
                                                    // The tail is projected deeper by a speed term, so
                                                    // streaks lengthen as the car speeds up.
                                                    int farDepth = depth + speedShift;
                                                    graphics.drawLine(projectX(worldX, farDepth),
                                                            projectY(worldY + streakLength, farDepth), screenX, screenY);
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                // Flakes pick one of five colour pairs and blend
                                                // within the pair according to their height.
                                                int[] brightColors = new int[5];
                                                brightColors[0] = 16711680;
                                                brightColors[1] = 16742655;
                                                brightColors[2] = 14221311;
                                                brightColors[3] = 16743936;
                                                brightColors[4] = 10635287;
                                                int[] darkColors = new int[5];
                                                darkColors[0] = 6881280;
                                                darkColors[1] = 14197;
                                                darkColors[2] = 7571202;
                                                darkColors[3] = 10635287;
                                                darkColors[4] = 10635287;
                                                for (int drop = 0; drop < dropCount; drop++) {
                                                    int randX = (dropRandom.nextInt() & 0x7fffffff) % spread + seedX;
                                                    int randY = (dropRandom.nextInt() & 0x7fffffff) % 32768 + fallOffset;
                                                    int depth = 4096 + depthRange - 1
                                                            - ((dropRandom.nextInt() & 0x7fffffff) % depthRange
                                                            + depthShift) % depthRange;
                                                    int screenX = projectX(minX + spread - 1 - randX % spread, depth);
                                                    int worldY = minY + 32768 - 1 - randY % 32768;
                                                    int screenY = projectY(worldY, depth);
                                                    int colorIndex = (dropRandom.nextInt() & 0x7fffffff)
                                                            % brightColors.length;
                                                    int bright = brightColors[colorIndex];
                                                    int dark = darkColors[colorIndex];
                                                    // Only flakes projected above the ground line at
                                                    // triple depth are drawn, and they are fogged by
                                                    // that triple depth.
                                                    if (screenY <= projectY(16384 - baseOffset, depth * 3)) {
                                                        int fog = computeStrength(depth * 3);
                                                        // The height phase over 8192 drives the blend
                                                        // between the pair's colours: the first half uses
                                                        // one branch and the second half the other.
                                                        int phase = worldY % 8192;
                                                        int color;
                                                        if (phase < 4096) {
                                                            color = blendColor(bright, dark, 0, phase, 4096);
                                                        } else {
                                                            color = blendColor(bright, dark, 8192, phase, 4096);
                                                        }
                                                        graphics.setColor(blendColor(color, coefficients[16], 0, fog, 4096));
                                                        // Flake size falls with depth. At depth 4096 a flake
                                                        // is 6 by 5 pixels. At the far end, (4095 * 6) >> 12
                                                        // = 5 and (4095 * 5) >> 12 = 4, giving 1 by 1.
                                                        int flakeWidth = 6 - ((depth - 4096) / depthUnits * 6 >> 12);
                                                        int flakeSize = 5 - ((depth - 4096) / depthUnits * 5 >> 12);
                                                        // The frame counter adds the flake's index, so
                                                        // flakes pulse out of step over an 8-frame cycle.
                                                        // The two lerp calls mirror each other around frames
                                                        // 3 and 4.
                                                        int frame = (drop + ((GameCanvas2) GameMidlet.current).frameClock) % 8;
                                                        int flakeHeight;
                                                        if (frame < 4) {
                                                            flakeHeight = interpolate(1, flakeSize, 0, frame, 3);
                                                        } else {
                                                            flakeHeight = interpolate(1, flakeSize, 7, frame, 4);
                                                        }
                                                        graphics.fillRect(screenX, screenY - flakeHeight / 2, flakeWidth,
                                                                flakeHeight);
                                                    }
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    graphics.translate(0, -getViewY());
                                    // A running fade is decreased again here, so it loses 124 per
                                    // frame overall. When it reaches zero the target weather
                                    // becomes current.
                                    if (lastChannel > 0 && (lastChannel -= 62) <= 0) {
                                        this.resetTimer = modelCount;
                                    }
                                }
                                // Outside a flash the trail alpha scales up with speed. During a
                                // flash alphaBase is 0 and the inner alpha is raised by 48.
                                int alphaBase;
                                if (clickCount <= 0) {
                                    alphaBase = 204800;
                                } else {
                                    alphaBase = 0;
                                }
                                int trailSpeed = carSpeeds[0];
                                int originX = getCameraY();
                                int originY = getViewY();
                                // particles: x, y, depth, length, color index
                                for (int trail = 0; trail < particleCount; trail++) {
                                    int base = trail * 5;
                                    int depth = particles[base + 2];
                                    int tailDepth = depth - particles[base + 3];
                                    // Particles nearer than depth 512 are skipped. A tail that
                                    // would pass behind the camera is clamped to 512.
                                    if (particles[base + 2] >= 512) {
                                        if (tailDepth < 0) {
                                            tailDepth = 512;
                                        }
                                        int tailX = projectX(particles[base], tailDepth) + originX;
                                        int tailY = projectY(particles[base + 1], tailDepth) + originY;
                                        int headX = projectX(particles[base], depth) + originX;
                                        int headY = projectY(particles[base + 1], depth) + originY;
                                        int rgb = palette[particles[base + 4]];
                                        int alphaShift;
                                        if (clickCount <= 0) {
                                            alphaShift = 0;
                                        } else {
                                            alphaShift = 48;
                                        }
                                        // Alpha comes from the tail depth and the car speed, is
                                        // moved into the top byte and combined with the particle's
                                        // RGB. DirectUtils gives the Nokia Graphics that accepts
                                        // an ARGB colour for the line.
                                        int argb = interpolate(0, interpolate(0 + alphaShift, 128 + alphaShift, 32768, tailDepth, 512),
                                                alphaBase, trailSpeed, 273066) << 24 | rgb;
                                        DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
                                        graphics.drawLine(tailX, tailY, headX, headY);
                                    }
                                }
                                // HUD positions come from hudSprite frame rects: player panel,
                                // record box, lap box and speed digit slots, all relative to hudY
                                // or the panel origin.
                                backgroundSprite.getFrameRect(41, bounds);
                                int panelX = (this.width - bounds[2]) / 2;
                                int panelY = scaleWidth(5) + bounds[3] + scaleWidth(2);
                                int rivalPanelY = scaleWidth(5);
                                backgroundSprite.getFrameRect(45, bounds);
                                int recordX = panelX + rectCenterX(bounds);
                                int recordY = panelY + rectCenterY(bounds);
                                int lapBoxY = recordY + bounds[3] + scaleWidth(10);
                                backgroundSprite.getFrameRect(49, bounds);
                                int lapBoxX = scaleHeight(0);
                                backgroundSprite.getFrameRect(51, bounds);
                                int lapTextX = lapBoxX + rectCenterX(bounds);
                                int lapTextY = lapBoxY + rectCenterY(bounds);
                                backgroundSprite.getFrameRect(55, bounds);
                                // timeRect and the rect names that follow alias frameRect, so each
                                // value is copied into an int before the next getFrameRect
                                // overwrites the array.
                                int[] timeRect = bounds;
                                int timeTextX = lapBoxX + (timeRect[0] + timeRect[2]);
                                int timeTextY = lapBoxY + rectCenterY(bounds);
                                backgroundSprite.getFrameRect(8, bounds);
                                int[] hundredsRect = bounds;
                                int hundredsX = hundredsRect[0] + hundredsRect[2];
                                int hundredsY = bounds[1] + bonus4;
                                backgroundSprite.getFrameRect(9, bounds);
                                int[] tensRect = bounds;
                                int tensX = tensRect[0] + tensRect[2];
                                int tensY = bounds[1] + bonus4;
                                backgroundSprite.getFrameRect(10, bounds);
                                int[] onesRect = bounds;
                                int onesX = onesRect[0] + onesRect[2];
                                int onesY = bounds[1] + bonus4;
                                // In gameMode 2 the rival panel is turned off once the player is
                                // in first place.
                                if (clipX == 2 && getLevelIndex() == 0) {
                                    frameTimer = 0;
                                }
                                String positionText;
                                // gameMode 1 shows lapCounters[0] plus one; other modes show the
                                // race position plus one.
                                if (clipX == 1) {
                                    positionText = new StringBuffer().append("").append(baseNotes[0] + 1).toString();
                                } else {
                                    positionText = new StringBuffer().append("").append(getLevelIndex() + 1).toString();
                                }
                                char[] carName;
                                int shownTime;
                                // With a rival showing, the rival panel takes the top slot
                                // labelled "1" and flashes through hide bit 2. The player panel
                                // sits below, its flags depending on playerAhead.
                                if (frameTimer > 0) {
                                    if ((flagBits & 2) == 0 || blinkOn2) {
                                        drawLabelRow(graphics, panelX, rivalPanelY, "1",
                                                getString(getCarStat(lastOffset, 6)), gap, false, true);
                                    }
                                    if (!gameOver) {
                                        drawLabelRow(graphics, panelX, panelY, positionText,
                                                getString(getCarStat(drawX, 6)), this.activeSegment, true, false);
                                    } else {
                                        carName = getString(getCarStat(drawX, 6));
                                        shownTime = this.activeSegment;
                                        drawLabelRow(graphics, panelX, panelY, positionText, carName, shownTime, false,
                                                false);
                                    }
                                } else {
                                    carName = getString(getCarStat(drawX, 6));
                                    // In gameMode 1 the panel shows elapsed time, or the time
                                    // remaining once raceState is 9. Other modes show raceTime.
                                    if (clipX == 1) {
                                        if (valueCount != 9) {
                                            shownTime = lastSlot;
                                        } else {
                                            shownTime = clipY - lastSlot;
                                        }
                                    } else {
                                        shownTime = clipY;
                                    }
                                    drawLabelRow(graphics, panelX, panelY, positionText, carName, shownTime, false,
                                            false);
                                }
                                // Outside gameMode 2, the record box shows the smaller non-zero
                                // time of target and best lap. Target 0 and best 65000 give a
                                // minimum of 0, so the maximum, 65000, is used. gameMode 2 shows
                                // the time limit, or the best lap when it is positive and shorter.
                                if ((flagBits & 1) == 0 || blinkOn2) {
                                    int recordTime;
                                    if (clipX != 2) {
                                        if (columnOffsets[areaWidth] > 0 || bestLapTime > 0) {
                                            backgroundSprite.drawFrame(graphics, 42, -1, panelX, panelY);
                                            recordTime = Math.min(columnOffsets[areaWidth], bestLapTime);
                                            if (recordTime == 0) {
                                                recordTime = Math.max(columnOffsets[areaWidth], bestLapTime);
                                            }
                                            drawClock(graphics, recordTime, recordX, recordY, 3, false, fontTiny);
                                        }
                                    } else {
                                        recordTime = bestScores[0];
                                        if (bestLapTime > 0 && bestLapTime < recordTime) {
                                            recordTime = bestLapTime;
                                        }
                                        backgroundSprite.drawFrame(graphics, 42, -1, panelX, panelY);
                                        drawClock(graphics, recordTime, recordX, recordY, 3, false, fontTiny);
                                    }
                                }
                                // The lap and time boxes appear from raceState 9 onward, only
                                // while no pickup is showing.
                                if (valueCount >= 9 && this.countdown2 == -1) {
                                    int lastLap = 0;
                                    if (clipX == 1) {
                                        Math.max(bonus, 0);
                                        // The lap is clamped to 0..lapCount, and the shown lap is
                                        // one higher unless that passes lapCount. With 3 laps,
                                        // currentLap 1 shows "2/3" and currentLap 3 shows "3/3".
                                        // lap + 1 equal to lapCount marks the final lap with frame
                                        // 52.
                                        int lap = Math.min(bonus, mode3);
                                        if (lap < 0) {
                                            lap = 0;
                                        }
                                        backgroundSprite.drawFrame(graphics, 49, -1, lapBoxX, lapBoxY);
                                        if (clipX == 1) {
                                            MenuModel hud = this.bodyFont;
                                            StringBuffer buffer = new StringBuffer().append("");
                                            int shownLap;
                                            if (lap + 1 <= mode3) {
                                                shownLap = lap + 1;
                                            } else {
                                                shownLap = lap;
                                            }
                                            hud.drawString(graphics, buffer.append(shownLap).append("/").append(mode3)
                                                    .toString(), lapTextX, lapTextY, 3);
                                        }
                                        if (lap + 1 != mode3) {
                                            lastLap = 0;
                                        } else {
                                            lastLap = 1;
                                        }
                                    }
                                    if (clipX == 1 && lastLap != 0) {
                                        backgroundSprite.drawFrame(graphics, 52, -1, lapBoxX, lapBoxY);
                                    }
                                    if (clipX == 2) {
                                        backgroundSprite.drawFrame(graphics, 53, -1, lapBoxX, lapBoxY);
                                        // Remaining time of a minute or more is shown in whole
                                        // minutes, rounded up: 60000 gives 1 and 61000 gives 2.
                                        // Below that a clock is drawn.
                                        if (remainingTime >= 60000) {
                                            char[] minutes = new StringBuffer()
                                                    .append(Integer.toString((remainingTime - 1) / 60000 + 1)).append(" ")
                                                    .append(new String(getString(217))).toString().toCharArray();
                                            this.bodyFont.drawChars(graphics, minutes, timeTextX, timeTextY, 10);
                                        } else {
                                            drawClock(graphics, remainingTime, timeTextX, timeTextY, 10, false, this.bodyFont);
                                        }
                                        if (gameOver2) {
                                            backgroundSprite.drawFrame(graphics, 56, -1, lapBoxX, lapBoxY);
                                        }
                                    }
                                }
                                backgroundSprite.drawFrame(graphics, 0, -1, 0, bonus4);
                                if (codeTable[areaWidth] == 0) {
                                    backgroundSprite.drawFrame(graphics, 13, -1, 0, bonus4);
                                }
                                if (fastMode) {
                                    backgroundSprite.drawFrame(graphics, 1, -1, 0, bonus4);
                                } else {
                                    backgroundSprite.drawFrame(graphics, 2, -1, 0, bonus4);
                                }
                                // Speed is carState[0] / 910, floored at 0, and converted when not
                                // metric by * 1000 / 1609. For 91000 that is 100, or 62.
                                int shownSpeed = Math.max(carSpeeds[0] / 910, 0);
                                if (!fastMode) {
                                    shownSpeed = shownSpeed * 1000 / 1609;
                                }
                                // Digits go into separate slots. The tens and hundreds are drawn
                                // only when the speed reaches them, so no leading zeros appear.
                                fontMedium.drawString(graphics, new StringBuffer().append("").append(shownSpeed % 10)
                                        .toString(), onesX, onesY, 8);
                                if (shownSpeed >= 10) {
                                    fontMedium.drawString(graphics, new StringBuffer().append("")
                                            .append(shownSpeed / 10 % 10).toString(), tensX, tensY, 8);
                                }
                                if (shownSpeed >= 100) {
                                    fontMedium.drawString(graphics, new StringBuffer().append("")
                                            .append(shownSpeed / 100 % 10).toString(), hundredsX, hundredsY, 8);
                                }
                                backgroundSprite.getFrameRect(7, bounds);
                                // The map is centred in HUD frame 7 and drawn with a one-pixel
                                // shadow, as in the track dialog.
                                int mapX = 0 + rectCenterX(bounds) - (markerWidth + 1) / 2;
                                int mapY = bonus4 + rectCenterY(bounds) - (markerHeight + 1) / 2;
                                drawPolyline(graphics, mapX + 1, mapY + 1, 0);
                                drawPolyline(graphics, mapX, mapY, 9481446);
                                int arrowStartX = arrowPoints[0] + mapX;
                                int arrowStartY = arrowPoints[1] + mapY;
                                int arrowEndX = arrowPoints[2] + mapX;
                                int arrowEndY = arrowPoints[3] + mapY;
                                graphics.setColor(255);
                                // The direction arrow is thickened by a second line offset across
                                // its main direction: down for mostly horizontal arrows, right for
                                // mostly vertical ones.
                                if (Math.abs(arrowEndX - arrowStartX) >= Math.abs(arrowEndY - arrowStartY)) {
                                    graphics.drawLine(arrowStartX, arrowStartY, arrowEndX, arrowEndY);
                                    graphics.drawLine(arrowStartX, arrowStartY + 1, arrowEndX, arrowEndY + 1);
                                } else {
                                    graphics.drawLine(arrowStartX, arrowStartY, arrowEndX, arrowEndY);
                                    graphics.drawLine(arrowStartX + 1, arrowStartY, arrowEndX + 1, arrowEndY);
                                }
                                // place every racer on the mini map; the player is drawn last
                                for (int racer = 1; racer <= lineCount; racer++) {
                                    int segmentStart = 0;
                                    int progress;
                                    // The last pass uses row 0, the player's progress, so the
                                    // player's dot is drawn after, and over, the other racers.
                                    if (racer == lineCount) {
                                        progress = positions[0][1];
                                    } else {
                                        progress = positions[racer][1];
                                    }
                                    // The position is walked through segmentOrder, summing segment
                                    // lengths until the segment containing the lap distance is
                                    // found.
                                    int lapPosition = progress % cycleLength;
                                    int order = 0;
                                    while (order < cellFlags.length) {
                                        int segmentEnd = segmentStart + tileWidths[cellFlags[order]];
                                        if (lapPosition >= segmentEnd) {
                                            order++;
                                            segmentStart = segmentEnd;
                                            continue;
                                        }
                                        int fromPoint = stageTable[cellFlags[order]] * 3;
                                        short toIndex;
                                        if (order < cellFlags.length - 1) {
                                            // The segment's end point is the next entry of
                                            // segmentMapPoints, or for the last segment in order
                                            // the first segment's point, closing the lap.
                                            toIndex = stageTable[cellFlags[order] + 1];
                                        } else {
                                            toIndex = stageTable[cellFlags[0]];
                                        }
                                        // fraction is the 12-bit share of the segment covered. 250
                                        // into a 1000-long segment gives 1024.
                                        int fraction = MenuModel.mulDiv(lapPosition - segmentStart, 4096,
                                                segmentEnd - segmentStart);
                                        int toPoint = toIndex * 3;
                                        // Segments spanning several map points convert the
                                        // fraction into a distance. The loop adds each point's
                                        // length until the distance falls in a leg, then
                                        // re-derives the fraction inside that single leg.
                                        if (fromPoint + 3 != toPoint && fromPoint != toPoint) {
                                            int distance = fraction * (stageLengths[cellFlags[order]] << 5) >> 12;
                                            int point = fromPoint;
                                            int travelled = 0;
                                            while (true) {
                                                int previous = travelled;
                                                if (point >= toPoint) {
                                                    break;
                                                }
                                                travelled = previous + (cachedShorts[point + 2] << 5);
                                                if (distance < travelled) {
                                                    fraction = MenuModel.mulDiv(distance - previous, 4096,
                                                            travelled - previous);
                                                    fromPoint = point;
                                                    toPoint = point + 3;
                                                    break;
                                                }
                                                point += 3;
                                            }
                                        }
                                        // The dot is interpolated linearly between the two points
                                        // by the 12-bit fraction and offset to the map origin.
                                        int dotX = ((cachedShorts[toPoint] - cachedShorts[fromPoint]) * fraction >> 12)
                                                + cachedShorts[fromPoint] + mapX;
                                        int dotY = ((cachedShorts[toPoint + 1] - cachedShorts[fromPoint + 1]) * fraction >> 12)
                                                + cachedShorts[fromPoint + 1] + mapY;
                                        boolean isPlayer;
                                        if (racer != lineCount) {
                                            isPlayer = false;
                                        } else {
                                            isPlayer = true;
                                        }
                                        drawMarker(graphics, dotX, dotY, isPlayer, false);
                                        if (racer == lineCount) {
                                            // The player's dot position is kept for the blinking
                                            // extra dot and for use outside this method.
                                            cursorX = dotX;
                                            cursorY = dotY;
                                        }
                                        break;
                                    }
                                }
                                if ((flagBits & 8) != 0 && !blinkOn2) {
                                    drawMarker(graphics, cursorX, cursorY, true, true);
                                }
                                // Track kind 0 uses car gauge frames from 19, other kinds from 24,
                                // each offset by the player car's attribute 2.
                                int gaugeBase;
                                if (codeTable[areaWidth] == 0) {
                                    gaugeBase = 19;
                                } else {
                                    gaugeBase = 24;
                                }
                                if (gaugeBase >= 0) {
                                    int carFrame = getCarStat(drawX, 2);
                                    backgroundSprite.getFrameRect(carFrame + 14, bounds);
                                    backgroundSprite.drawFrame(graphics, gaugeBase + carFrame, -1, bounds[0],
                                            bounds[1] + bonus4);
                                }
                                backgroundSprite.getFrameRect(11, bounds);
                                // The gauge fill is clipped to sixteenths of its frame. A 79-wide
                                // frame gives steps of 80 / 16 = 5. Level 50 gives (800 / 100 + 1)
                                // * 5 = 45 pixels.
                                int gaugeWidth = (bounds[2] + 1) / 16 * ((currentMode << 4) / 100 + 1);
                                if (currentMode == 0) {
                                    gaugeWidth = 0;
                                }
                                graphics.setClip(bounds[0], bounds[1] + bonus4, gaugeWidth, bounds[3]);
                                backgroundSprite.drawFrame(graphics, 12, -1, bounds[0], bounds[1] + bonus4);
                                graphics.setClip(0, 0, this.width, height);
                                // The popup box is sized to the first line's width plus 5 pixels
                                // each side and centred 70 pixels above the middle of the screen.
                                if (this.messageLines2 != null) {
                                    char[][] popupLines = this.messageLines2;
                                    int textWidth = this.titleFont.charsWidth(popupLines[0]);
                                    int textHeight = popupLines.length * this.defaultMenu.lineHeight();
                                    int textX = (this.width - textWidth) / 2;
                                    int boxX = textX - 5;
                                    int boxHeight = textHeight + 10;
                                    int textY = (height - textHeight) / 2 - 70;
                                    int boxY = textY - 5;
                                    int boxWidth = textWidth + 10;
                                    graphics.setColor(0);
                                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                                    if (0 != 0) {
                                        boxX -= 2;
                                        boxY -= 2;
                                        boxWidth += 4;
                                        boxHeight += 4;
                                        graphics.setColor(0);
                                        graphics.fillRect(boxX, boxY, boxWidth, 2);
                                        graphics.fillRect(boxX, boxY, 2, boxHeight);
                                        graphics.fillRect(boxX, boxY + boxHeight - 2, boxWidth, 2);
                                        graphics.fillRect(boxX + boxWidth - 2, boxY, 2, boxHeight);
                                        graphics.setColor(0);
                                    } else {
                                        graphics.setColor(16777215);
                                    }
                                    graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
                                    if (popupLines.length >= 2) {
                                        this.titleFont.drawChars(graphics, popupLines[0], textX + textWidth / 2,
                                                textY + textHeight / popupLines.length, 33);
                                        this.defaultMenu.drawChars(graphics, popupLines[1], textX + textWidth / 2,
                                                textY + (textHeight << 1) / popupLines.length, 33);
                                    } else {
                                        this.defaultMenu.drawChars(graphics, popupLines[0], textX + textWidth / 2,
                                                textY + textHeight / popupLines.length, 33);
                                    }
                                    if (popupLines.length == 3) {
                                        this.titleFont.drawChars(graphics, popupLines[2], textX + textWidth / 2,
                                                textY + textHeight, 33);
                                    }
                                }
                                this.headerFont.getFrameRect(0, bounds);
                                int bannerWidth = bounds[2];
                                int bannerX = (this.width - bannerWidth) / 2;
                                int bannerY = height / 4;
                                this.headerFont.getFrameRect(9, bounds);
                                int pickupHeight = bounds[3];
                                // In raceState 9, while the banner's segment is current and its
                                // time is running, the banner slides from its rest x toward the
                                // right edge on odd frames or off the left on even frames. Halfway
                                // through a 1000-unit run from 40 toward 240, it is at 140.
                                if (valueCount == 9 && animLength > 0) {
                                    int offscreenX = -bannerX;
                                    int slideX;
                                    if (focusIndex == areaX && fadeProgress < distanceToGo) {
                                        int targetX;
                                        if (speed % 2 != 0) {
                                            targetX = this.width;
                                        } else {
                                            targetX = -bannerWidth;
                                        }
                                        slideX = bannerX + (MenuModel.fixedDiv((targetX - bannerX) * fadeProgress,
                                                distanceToGo) >> 12);
                                    } else if (fadeProgress >= 0) {
                                        if (focusIndex != areaX) {
                                            slideX = bannerX;
                                        } else {
                                            slideX = offscreenX;
                                        }
                                    } else {
                                        slideX = bannerX;
                                    }
                                    if (bonusActive) {
                                        this.headerFont.drawFrame(graphics, speed, -1, slideX, bannerY);
                                    }
                                    // Frame 8 is always drawn at the rest position, whatever the
                                    // slide.
                                    this.headerFont.drawFrame(graphics, 8, -1, bannerX, bannerY);
                                }
                                if (this.countdown2 != -1 || fadeAlpha >= 0) {
                                    int pickupY = (height - pickupHeight) / 2;
                                    // Outside state 9 the pickup panel slides from x = 5 off the
                                    // left as pickupSlide goes from 0 to 1000. In state 9 it
                                    // slides the other way, from hidden to 5. The pickup's own
                                    // frame, 9 plus its index, is added only outside state 9.
                                    if (valueCount != 9) {
                                        int pickupX = 5 - (5 - -this.headerFont.getFrameRect(9, bounds)[2])
                                                * fadeAlpha / 1000;
                                        this.headerFont.drawFrame(graphics, 9, -1, pickupX, pickupY);
                                        MenuModel banner = this.headerFont;
                                        int pickup;
                                        if (this.countdown2 >= 0) {
                                            pickup = this.countdown2;
                                        } else {
                                            pickup = 0;
                                        }
                                        banner.drawFrame(graphics, 9 + pickup, -1, pickupX, pickupY);
                                    } else {
                                        int hiddenX = -this.headerFont.getFrameRect(9, bounds)[2];
                                        int pickupX = hiddenX - (hiddenX - 5) * fadeAlpha / 1000;
                                        this.headerFont.drawFrame(graphics, 9, -1, pickupX, pickupY);
                                    }
                                }
                                // Soft keys are drawn last, over the whole HUD, through the static
                                // instance.
                                instance.drawSoftKeys(graphics, catalogText, messageText);
                                break;
                            }
                        case 11:
                            paintMessage(graphics, false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Up to three debug lines are drawn at the top, each over a filled strip as wide as
            // its text.
            if (messageLines[0] != null || messageLines[2] != null && messageFont != null) {
                graphics.setClip(0, 0, this.width, height);
                int lineY = 0;
                int lineHeight = messageFont.lineHeight() + 1;
                for (int line = 0; line < 3; line++) {
                    char[] text = messageLines[line];
                    if (text != null) {
                        int textWidth = messageFont.substringWidth(text, 0, text.length);
                        graphics.setColor(16711935);
                        graphics.fillRect(0, lineY, textWidth, lineHeight);
                        graphics.setColor(0);
                        messageFont.drawSubstring(graphics, text, 0, text.length, 0, lineY, 20);
                    }
                    lineY += lineHeight;
                }
            }
        }
        // The finished frame is copied to the display in one drawImage, after the lock is
        // released.
        this.g.drawImage(backBuffer, 0, 0, 20);
    }

    // Paints a wrapped message, scrolling it with arrows when it does not fit, above a framed strip.
    protected final void paintMessage(Graphics graphics, boolean alternate)
    {
        // frameBounds and sideBounds are filled with a frame's size; index 2 is used as its width
        // and index 3 as its height below.
        MenuModel frameSprite = this.arrowSprite;
        // Colour 0 fills the whole canvas before anything is drawn, so nothing from the previous
        // frame remains.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        frameSprite.getFrameSize(0, this.bounds);
        frameSprite.getFrameSize(1, this.counts);
        char[] text;
        if (!alternate)
        {
            text = this.getString(this.offsetX);
        }
        else
        {
            text = this.getString(this.offsetY);
        }
        char[][] lines = this.layoutText(text, this.textLines, 0, 0, this.fontInterface, false);
        // Three pixels of spacing are added under each line; a 12-pixel font gives a 15-pixel
        // step.
        int lineHeight = this.fontInterface.getHeight() + 3;
        // Centres the text block on the upper quarter of the screen: height 320 with 4 lines of 15
        // gives 80 - 30 = 50.
        int top = this.height / 4 - lines.length * lineHeight / 2;
        int arrowWidth = this.parseBuffer(this.loadingBar);
        int lineGap = this.getLineHeight();
        // Space left for text after removing the scaled 20-pixel gap, the frame and side piece
        // heights, and one spare line height.
        int available = this.height - this.scaleWidth(20) - this.bounds[3] - this.counts[3] - lineHeight;
        int textHeight = lines.length * lineHeight;
        if (!this.active)
        {
            // Scroll state is set up only while scrollReady is false, with two line heights held
            // back for the arrows. A new message therefore gets a fresh scroll setup only after
            // scrollReady is cleared.
            this.pushSegment(available - 2 * this.getLineHeight(), lines.length, lineHeight, 0, false);
            this.active = true;
        }
        int bottom;
        // Scrolling is used only when the wrapped text is taller than the available space;
        // otherwise the text is drawn once from top.
        if (textHeight > available)
        {
            // Rectangle as x, y, width, height, covering the full width and the available height.
            int[] area = new int[4];
            area[0] = 0;
            area[1] = 0;
            area[2] = this.width;
            area[3] = available;
            // The down arrow sits one line height above the bottom of the text area.
            int downArrowY = area[1] + area[3] - lineGap;
            // Lines that fit once two line heights are reserved for arrows: available 200,
            // getLineHeight 16 and lineHeight 15 give (200 - 32) / 15 = 11.
            int visibleLines = (available - 2 * this.getLineHeight()) / lineHeight;
            // Measure first (no graphics), then draw vertically centred.
            int drawnHeight = this.drawCenteredLines(null, this.fontInterface, lines, area[0], 0, area[2], this.getRecordX(),
                                             visibleLines, true, false);
            // The measured height from the graphics-less pass centres the visible lines vertically
            // inside the area.
            int textY = area[1] + (area[3] - drawnHeight) / 2;
            this.drawCenteredLines(graphics, this.fontInterface, lines, area[0], textY, area[2], this.getRecordX(), visibleLines,
                           true, false);
            // Centres the arrow glyphs horizontally in the text area.
            int arrowX = this.rectCenterX(area) - arrowWidth / 2;
            // The up arrow is drawn at the top edge whenever isClear() returns false.
            if (!this.isClear())
            {
                this.loadingBar.drawChars(graphics, this.labelOk, arrowX, 0, 20);
            }
            if (!this.hasNoFault() && textHeight > available)
            {
                this.loadingBar.drawChars(graphics, this.backLabel, arrowX, downArrowY, 20);
            }
            // Using the area bottom, not the text bottom, keeps the frame strip in the same place
            // however far the text has scrolled.
            bottom = area[1] + area[3];
        }
        else
        {
            // drawLines' return value becomes the bottom edge used to place the frame strip under
            // short messages.
            bottom = this.drawCenteredLines(graphics, this.fontInterface, lines, 0, top, this.width, 0, lines.length, true, false);
        }
        // Frame piece 0 is centred horizontally and placed under the text, after the scaled gap
        // and the side piece height.
        int frameX = (this.width - this.bounds[2]) / 2;
        int frameY = bottom + this.scaleWidth(20) + this.counts[3];
        // Side piece 1 sits directly left of frame piece 0, one side height higher than it.
        int sideX = frameX - this.counts[2];
        int sideY = bottom + this.scaleWidth(20);
        frameSprite.drawFrame(graphics, 0, -1, frameX, frameY);
        frameSprite.drawFrame(graphics, 1, -1, sideX, sideY);
        // frameBounds now holds frame 2's size, so the rest of this method uses frame 2's width.
        // The next call refetches frame 0's size.
        frameSprite.getFrameSize(2, this.bounds);
        // Tiles frame 2 rightward from the right edge of the side piece, one frame-2 width at a
        // time, until it passes the screen width.
        for (int x = sideX + this.counts[2]; x < this.width; x += this.bounds[2])
        {
            frameSprite.drawFrame(graphics, 2, -1, x, sideY);
        }
        // Tiles frame 2 leftward in steps of the side piece width, starting one side width left of
        // the side piece and stopping once x reaches 0.
        for (int x = sideX - this.counts[2]; x > 0; x -= this.counts[2])
        {
            frameSprite.drawFrame(graphics, 2, -1, x, sideY);
        }
        if (this.dirty3)
        {
            // The hint is string 13, wrapped with the hint font and with no reusable buffer.
            char[][] hintLines = this.layoutText(this.getString(13), null, 0, 0, this.loadingBar, false);
            int hintHeight = hintLines.length * (3 + this.loadingBar.getHeight());
            // hintY is clamped and stored back so the whole hint fits above the bottom edge. For
            // example, 2 lines of (3 + 10) pixels on a 320-pixel screen cap hintY at 294.
            this.cellCount = Math.min(this.cellCount, this.height - hintHeight);
            this.drawCenteredLines(graphics, this.loadingBar, hintLines, 0, this.cellCount, this.width, 0, this.getRecordY(), true,
                           true);
        }
    }

    // Reads one bank of strings; on a read error the strings read so far are returned.
    public final char[][] loadStrings(String path, int bank)
    {
        // Stays null when the resource cannot be opened, or when bank is not below the header's
        // bank count: colors[bank + 1] then throws and the catch swallows it.
        char[][] strings = null;
        DataInputStream stream;

        try
        {
            stream = openResource(path);
        }
        catch (Exception e)
        {
            return strings;
        }

        try
        {
            // Header is one unsigned byte of bank count, then one short per bank giving its string
            // count. colors becomes the running totals, so counts 3 and 5 give {0, 3, 8}, and bank
            // 1 covers strings 3 to 7.
            int bankCount = stream.readUnsignedByte();
            int offset = 0;
            this.colors = new int[bankCount + 1];

            for (int i = 0; i < bankCount; ++i)
            {
                offset += stream.readShort();
                this.colors[i + 1] = offset;
            }

            int first = this.colors[bank];
            int last = this.colors[bank + 1];
            strings = new char[last - first][];
            int index = 0;

            // UTF entries have variable length, so every string before the bank is read and thrown
            // away to reach it.
            for (int i = 0; i < last; ++i)
            {
                String line = stream.readUTF();

                if (line == null)
                {
                    break;
                }

                // Only strings at or after the bank's first index are kept, packed from index 0 of
                // the result.
                if (i >= first)
                {
                    strings[index] = line.toCharArray();
                    index++;
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                // Closing happens in finally so the stream is released on both success and
                // failure.
                stream.close();
            }
            catch (Exception e)
            {
            }
        }

        return strings;
    }

    public final void loadTrack(int track)
    {
        DataInputStream stream = null;

        try
        {
            String path = "?2" + track + "?";
            stream = openStream(path);
            // Header: marker width and height, then four shorts kept as arrowPoints.
            this.markerWidth = stream.readShort();
            this.markerHeight = stream.readShort();
            this.arrowPoints = new short[4];
            this.arrowPoints[0] = stream.readShort();
            this.arrowPoints[1] = stream.readShort();
            this.arrowPoints[2] = stream.readShort();
            this.arrowPoints[3] = stream.readShort();
            // Three shorts per point, with one extra point for the closing copy; a stored count of
            // 10 gives 33 shorts.
            int pointCount = 3 * (stream.readShort() + 1);
            byte stageCount = stream.readByte();
            // Both stage tables get one entry more than the stage count; stageTable needs the
            // extra entry for its leading 0.
            this.stageTable = new short[stageCount + 1];
            this.cachedShorts = new short[pointCount];
            this.stageLengths = new int[stageCount + 1];

            int point;
            // Reads every point except the last slot, which is filled afterwards with a copy of
            // point 0.
            for (point = 0; point < this.cachedShorts.length / 3 - 1; ++point)
            {
                this.cachedShorts[point * 3] = stream.readByte();
                this.cachedShorts[point * 3 + 1] = stream.readByte();
                this.cachedShorts[point * 3 + 2] = stream.readShort();
            }

            // The last point closes the loop back to the first one.
            this.cachedShorts[point * 3] = this.cachedShorts[0];
            this.cachedShorts[point * 3 + 1] = this.cachedShorts[1];
            this.cachedShorts[point * 3 + 2] = this.cachedShorts[2];
            this.stageTable[0] = 0;

            for (int stage = 1; stage < this.stageTable.length; ++stage)
            {
                // Each stage byte is the number of points in that stage, so stageTable is
                // cumulative: bytes 4 and 6 give {0, 4, 10}.
                this.stageTable[stage] = (short)(stream.readByte() + this.stageTable[stage - 1]);

                for (int i = this.stageTable[stage - 1]; i < this.stageTable[stage]; ++i)
                {
                    // A stage's length is the sum of the short in each of its points; four points
                    // of 50 give 200.
                    this.stageLengths[stage - 1] += this.cachedShorts[i * 3 + 2];
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    protected final void loadOpponents(int stage)
    {
        // The player's car model index, taken from getCarStat with the current difficulty.
        int playerModel = getCarStat(this.drawX, 1);

        if (stage == 6)
        {
            // Stage 6 only allocates the sprite arrays and clears the player sprite list, so it
            // must come before stages 7 to 18.
            this.carSprites2 = new MenuModel[this.lineCount];
            this.panels = new MenuModel[10];
            this.spriteNames = new String[10];
            this.spriteList = "";
        }
        else if (stage >= 7 && stage <= 17)
        {
            // Sets one bit per model used by any car. Car 0 uses the difficulty and the others use
            // indexMap2; models 2, 5, 2 give bit mask 36.
            int usedMask = 0;

            int model;
            for (int car = 0; car < this.lineCount; ++car)
            {
                if (car == 0)
                {
                    model = getCarStat(this.drawX, 1);
                }
                else
                {
                    model = getCarStat(indexMap2[car], 1);
                }

                usedMask |= 1 << model;
            }

            // Each stage from 7 to 16 handles one model slot. Stage 17 gives slot 10, which fails
            // the next test and loads nothing.
            int slot = stage - 7;

            if (slot < 10)
            {
                String opponentImages = "";
                String riderImages = "";

                // Models no car uses are skipped, so their panels stay null.
                if ((usedMask & 1 << slot) != 0)
                {
                    // Every slot from 0 to 9 uses the same rider images; only the opponent image
                    // chosen here differs.
                    if (slot < 9)
                    {
                        if (slot < 8)
                        {
                            if (slot < 7)
                            {
                                if (slot < 6)
                                {
                                    if (slot < 5)
                                    {
                                        if (slot < 4)
                                        {
                                            if (slot < 3)
                                            {
                                                if (slot < 2)
                                                {
                                                    if (slot < 1)
                                                    {
                                                        if (slot >= 0)
                                                        {
                                                            riderImages = "/rider00.png,/bike00.png";
                                                            opponentImages = "/opponent01.png";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        riderImages = "/rider00.png,/bike00.png";
                                                        opponentImages = "/opponent04.png";
                                                    }
                                                }
                                                else
                                                {
                                                    riderImages = "/rider00.png,/bike00.png";
                                                    opponentImages = "/opponent03.png";
                                                }
                                            }
                                            else
                                            {
                                                riderImages = "/rider00.png,/bike00.png";
                                                opponentImages = "/opponent00.png";
                                            }
                                        }
                                        else
                                        {
                                            opponentImages = "/opponent07.png";
                                            riderImages = "/rider00.png,/bike00.png";
                                        }
                                    }
                                    else
                                    {
                                        opponentImages = "/opponent02.png";
                                        riderImages = "/rider00.png,/bike00.png";
                                    }
                                }
                                else
                                {
                                    riderImages = "/rider00.png,/bike00.png";
                                    opponentImages = "/opponent06.png";
                                }
                            }
                            else
                            {
                                opponentImages = "/opponent05.png";
                                riderImages = "/rider00.png,/bike00.png";
                            }
                        }
                        else
                        {
                            opponentImages = "/opponent08.png";
                            riderImages = "/rider00.png,/bike00.png";
                        }
                    }
                    else
                    {
                        riderImages = "/rider00.png,/bike00.png";
                        opponentImages = "/opponent09.png";
                    }

                    // Both image lists are comma-separated and passed as one name string to
                    // BitmapFont; the rider set also gets the wheel and shadow images.
                    String riderSet = riderImages + "," + "/motowheel.png,/motoshadow.png";
                    opponentImages = opponentImages + "," + "/opponentwheels.png";
                    // The player's rider image list is kept in spriteList so stage 18 can build
                    // mainSprite from it.
                    if (slot == getCarStat(this.drawX, 1))
                    {
                        this.spriteList = riderSet;
                    }

                    // A slot already loaded ends the call at once, so calling the same stage twice
                    // does not reload it.
                    if (this.panels[slot] == null)
                    {
                        this.spriteNames[slot] = slot == playerModel ? riderSet : opponentImages;

                        // Share an already loaded sprite that uses the same images.
                        for (int other = 0; other < slot; ++other)
                        {
                            if (this.spriteNames[other] != null
                                    && this.spriteNames[other].compareTo(this.spriteNames[slot]) == 0)
                            {
                                this.panels[slot] = this.panels[other];
                                return;
                            }
                        }
                    }
                    else
                    {
                        return;
                    }

                    // The player's slot loads from the rider archive and every other slot from the
                    // opponent archive.
                    this.panels[slot] =
                        new MenuModel(playerModel == slot ? "/rider.uspac" : "/opponent.uspac",
                                       this.spriteNames[slot], 8192, 4096, 4096, 10);
                }
            }
        }
        else if (stage == 18)
        {
            // Source slot is 0, or 1 when the player uses model 0. Its first image is copied into
            // every later loaded non-player panel.
            int sourceIndex = playerModel != 0 ? 0 : 1;

            for (int i = sourceIndex + 1; i < this.panels.length; ++i)
            {
                if (this.panels[i] != null && this.panels[sourceIndex] != null && i != playerModel)
                {
                    this.panels[i].images[0] = this.panels[sourceIndex].images[0];
                }
            }

            int model;
            for (int car = 0; car < this.lineCount; ++car)
            {
                if (car == 0)
                {
                    model = getCarStat(this.drawX, 1);
                }
                else
                {
                    model = getCarStat(indexMap2[car], 1);
                }

                // Each car gets its own BitmapFont built on its model's shared panel, which is why
                // panels for all used models must already exist.
                this.carSprites2[car] = new MenuModel(null, this.panels[model], 0, true);
            }

            MenuModel viewSource = MenuModel.load("?90?", "?91?");
            this.activeView = new MenuModel(viewSource, null, 0, true);
            MenuModel riderSource = MenuModel.load("/rider.uspac", this.spriteList);
            this.mainSprite = new MenuModel(riderSource, null, 0, true);
            // Starting values that the unlocked bonuses adjust below.
            this.baseSpeed = 40960;
            this.accel2 = -61440;
            int[] bonuses = new int[3];
            this.baseSpeed2 = 245760;
            this.unlockMask = 0;

            // bestScore3 is capped at thresholds[9], so the loop cannot unlock more than the tenth
            // threshold allows.
            if (this.keyIndex > thresholds[9])
            {
                this.keyIndex = thresholds[9];
            }

            // Bit i of unlockMask is set when bestScore3 reaches thresholds[i].
            for (int i = 0; i < thresholds.length; ++i)
            {
                if (this.keyIndex >= thresholds[i])
                {
                    this.unlockMask |= 1 << i;
                }
            }

            // Each stat adds up its percentage from every unlocked bonus row. With rows 0 and 1
            // unlocked and stat-2 values 5 and 10, bonuses[2] is 15 and baseSpeed2 grows by 15 *
            // 61440 / 100 = 9216.
            for (int stat = 0; stat < 3; ++stat)
            {
                for (int bonus = 0; bonus < 10; ++bonus)
                {
                    if ((this.unlockMask & 1 << bonus) != 0)
                    {
                        bonuses[stat] += bonusTable[bonus][stat];
                    }
                }
            }

            this.baseSpeed2 += bonuses[2] * 61440 / 100;
            int curveBonus = 0 / 100;
            this.baseSpeed += bonuses[0] * 20480 / 100;
            this.accel2 += bonuses[1] * -61440 / 100;
            int accelBonus = bonuses[1];

            for (int i = 1; i < curveTable.length; ++i)
            {
                curveTable[i] -= curveBonus * 62 / 100;
            }

            // cursorY2 starts at the final baseSpeed2 value.
            this.cursorY2 = this.baseSpeed2;
            this.gridValues = new int[135][];
            // Builds 135 point lists from the main sprite data; updateParticles takes a row from
            // these as x, y pairs.
            MenuModel.buildGrid(this.mainSprite.getData(), this.gridValues, 135, 116);
            // The name strings are no longer needed once every sprite has been built.
            this.spriteNames = null;
            this.spriteList = null;
        }
    }

    protected final void updateParticles(int timeDelta)
    {
        int maxSpeed;

        // maxSpeed is 0 while postTimer runs and 204800 otherwise; it is passed to interpolateLong
        // when a new particle is spawned.
        if (this.clickCount > 0)
        {
            maxSpeed = 0;
        }
        else
        {
            maxSpeed = 204800;
        }

        int currentSpeed = this.carSpeeds[0];
        this.removedCount = 0;
        boolean keepRemoving = false;

        int particleBase;
        // Age the particles; expired ones at the front of the list are dropped.
        for (int particleIndex = 0; particleIndex < this.particleCount; ++particleIndex)
        {
            particleBase = particleIndex * 5;
            this.particles[particleBase + 2] -= timeDelta;

            if (this.particles[particleBase + 2] < 512)
            {
                if (!keepRemoving)
                {
                    this.removedCount = particleIndex + 1;
                }
            }
            else
            {
                keepRemoving = true;
            }
        }

        this.particleCount -= this.removedCount;

        if (this.particleCount > 0)
        {
            // Shifts the survivors to the front so the store stays packed from index 0.
            System.arraycopy(this.particles, this.removedCount * 5, this.particles, 0,
                             this.particleCount * 5);
        }

        // Entry 2 of the main sprite's frame info chooses the gridValues row, so particles come
        // from points of the current frame.
        int sampleIndex = this.mainSprite.getFrameInfo()[2];
        int collisionX = -projectY(0, bufferSize) + this.getFirstPosition()[0];
        int collisionY = -projectX(0, bufferSize);

        // Up to two particles spawn per call, but only above speed 204800 or while postTimer runs.
        if (this.carSpeeds[0] > 204800 || this.clickCount > 0)
        {
            for (int spawnCount = 0; spawnCount < 2; ++spawnCount)
            {
                particleBase = this.particleCount * 5;

                // Spawning stops quietly when the store is full.
                if (particleBase >= this.particles.length)
                {
                    break;
                }

                // Rows with no points spawn nothing.
                if (this.gridValues[sampleIndex].length > 0)
                {
                    // Rows hold x, y pairs, so a random pair index is doubled to reach its x.
                    int sampleRow = randomRange(0, this.gridValues[sampleIndex].length / 2);
                    int offsetX = this.gridValues[sampleIndex][sampleRow << 1];
                    int offsetY = this.gridValues[sampleIndex][(sampleRow << 1) + 1];
                    this.particles[particleBase] = projectY(offsetX, bufferSize) + collisionX;
                    this.particles[particleBase + 1] = projectX(offsetY, bufferSize) + collisionY;
                    // New particles start at bufferSize life (20480) and are dropped once aging
                    // takes them under 512.
                    this.particles[particleBase + 2] = bufferSize;
                    this.particles[particleBase + 4] = randomRange(0, this.palette.length);
                    int inverseSpeed = this.interpolateLong(8192, 16384, maxSpeed, currentSpeed, 273066);
                    // The fourth value is drawn between three quarters of inverseSpeed and
                    // inverseSpeed; 16000 gives the range 12000 to 16000.
                    int randomMin = inverseSpeed * 3 / 4;
                    this.particles[particleBase + 3] = randomRange(randomMin, inverseSpeed);
                    ++this.particleCount;
                }
            }
        }
    }

    protected final void setState(int mode)
    {
        // Records the requested mode. Mode 2 calls this again, so 3 or 4 is the value left there.
        this.actionOrder[0] = mode;

        switch (mode)
        {
            case 0:
            {
                int[] startPositions = colorIndices;
                // The start position is the pair in colorIndices at twice baseNotes[0]; a value of
                // 3 reads entries 6 and 7.
                this.positions[0][0] = startPositions[this.baseNotes[0] << 1];
                this.positions[0][1] = startPositions[(this.baseNotes[0] << 1) + 1];
                this.resetGameState();
                this.autoMode = 0;
                this.cursor = 0;
                this.direction = 4;
                this.mainSprite.setAnimation(0, 1, 0, true);
                // -1 marks each of these indices as unset.
                this.behindIndex = -1;
                this.lastChoice = -1;
                this.aheadIndex = -1;
                this.cursorY3 = -1;
                currentMode = 100;
                this.idleTimer = 0;
                this.boostTimer = 0;
                this.dirty = false;
                this.clickCount = 0;
                this.boostFlag = 0;
                // Starting animation indices that mode 5 toggles between.
                this.frameBase = 27;
                this.retries = 29;
                break;
            }

            case 1:
                this.valueList[0] = 0;
                this.frameIndex = this.steeringFrame(0);
                this.mainSprite.setAnimation(0, 1, 0, true);
                break;

            case 2:
                this.autoMode = 1;
                this.mainSprite.setAnimation(1, 0, 0, true);

                // Mode 2 goes straight on to mode 4 or mode 3. Both fall to the default case, so
                // only actionOrder[0] changes for them.
                if (this.hasDelta())
                {
                    this.setState(4);
                }
                else
                {
                    this.setSteering(0);
                    this.setState(3);
                }

                break;

            case 5:
            {
                // Alternate between the two crash animations on either side.
                if (this.positions[0][0] > 0)
                {
                    // Toggles between animations 29 and 30: 29 gives (0 + 1) % 2 + 29 = 30, and 30
                    // gives back 29.
                    this.retries = (this.retries - 29 + 1) % 2 + 29;
                    this.mainSprite.setAnimation(this.retries, 0, 0, true);
                }
                else
                {
                    // The same toggle between animations 27 and 28, used when the x position is
                    // not positive.
                    this.frameBase = (this.frameBase - 27 + 1) % 2 + 27;
                    this.mainSprite.setAnimation(this.frameBase, 0, 0, true);
                }

                this.cursor = 0;
                break;
            }

            case 6:
            {
                this.setSteer(0);
                this.valueList[0] = 0;
                this.frameIndex = this.steeringFrame(0);

                // autoMode 2 plays animation 23 and advances it once; any other mode plays
                // animation 2.
                if (this.autoMode == 2)
                {
                    this.mainSprite.setAnimation(23, 0, 0, true);
                    this.mainSprite.advance();
                }
                else
                {
                    this.mainSprite.setAnimation(2, 0, 0, true);
                }

                this.addBonus(1);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Advances the opponent cars by one 62 ms tick: speed, position, steering
     * and sprite animation.
     */
    protected final void updateRace() {
        // A carCount of 0 or 1 means there are no other cars, and autoMode 0 freezes them. In both
        // cases the method does nothing.
        if (lineCount > 1 && autoMode != 0) {
            if (autoMode == 1) {
                for (int i = 1; i < lineCount; i++) {
                    // Synchronises each other car's positions entry with its bestPositions entry
                    // before any car moves this step.
                    MenuModel.copy(positions[i], valueGrid[i]);
                }

                // Negative results from findIndex mean no car was found. Both the reference and
                // the comparison car must exist before the faster pace is considered.
                int rivalIdx = findIndex(0, false);
                int playerIdx = findIndex(lineCount - 1, true);

                int speed;
                if (rivalIdx >= 0 && playerIdx >= 0) {
                    // The fuller pace applies only when the gap along the track reaches 3686400.
                    // Otherwise the fixed 122880 is used.
                    if (positions[rivalIdx][1] - positions[playerIdx][1] >= 3686400) {
                        speed = baseSpeed2;
                        int bonus = 4 + level / 2;
                        if (baseNotes[0] != 0) {
                            int tableCount = speedCurve.length;
                            // Rounds carCount down to a multiple of the table count so each table
                            // covers an equal band of baseNotes[0]. Example: carCount 8 and 3
                            // tables give usable 6. baseNotes[0] = 4 then picks table 4 / (6 / 3)
                            // = 2. Values of 6 and above fall through to the last table.
                            int usable = lineCount - lineCount % tableCount;
                            short factor = speedCurve[speedCurve.length - 1][3];
                            if (baseNotes[0] < usable) {
                                factor = speedCurve[baseNotes[0] / (usable / tableCount)][3];
                            }
                            // The factor plus bonus are in tenths. With level 2, bonus is 5,
                            // so a factor of 5 leaves the speed unchanged.
                            speed = speed * (factor + bonus) / 10;
                        }
                    } else {
                        speed = 122880;
                    }
                } else {
                    speed = 122880;
                }

                currentSpeed = speed;
                // Integer step of the pace marker. Example: 122880 * 62 / 1000 adds 7618 per step.
                basePosition += currentSpeed * 62 / 1000;

                int lastIdx = lineCount - 1;
                if (bonusValue <= 0) {
                    // spread the target offsets of the cars over the whole field again
                    bonusValue = 20000;
                    // carCount > 1 here, so lastIdx is at least 1 and the division is safe. Cars
                    // 1–3 are spaced by their index and later cars by baseNotes[i]. Each offset
                    // gets a random extra of up to two steps, drawn in whole 4096 units. At 62 ms
                    // a step, the 20000 countdown triggers this again about every 323 steps.
                    int totalGap = 3686400 + randomRange(0, 409600);
                    int step = totalGap / lastIdx;
                    clockRate = totalGap;
                    for (int i = 1; i < 4; i++) {
                        cachedOffsets[i] = (lastIdx - i) * step + (randomRange(0, step << 1 >> 12) << 12);
                    }
                    for (int i = 4; i < lineCount; i++) {
                        int jitter = randomRange(0, step << 1 >> 12) << 12;
                        cachedOffsets[i] = (lastIdx - baseNotes[i]) * step + jitter;
                    }
                } else {
                    bonusValue -= 62;
                }

                if (baseNotes[0] > 0) {
                    // cursorY3 and lastChoice keep last step's ahead and behind cars so that a
                    // change can be detected just below.
                    cursorY3 = aheadIndex;
                    aheadIndex = findIndex(baseNotes[0] - 1, true);
                }
                if (baseNotes[0] < lineCount - 1) {
                    lastChoice = behindIndex;
                    behindIndex = findIndex(baseNotes[0] + 1, true);
                } else {
                    // A baseNotes[0] of carCount - 1 has no rank behind it, so -1 marks that no
                    // car fills that role.
                    behindIndex = -1;
                }

                // A new car ahead resets the flags. A new car behind restarts the chaser's state
                // machine at state 4.
                if (cursorY3 != aheadIndex) {
                    resetFlags();
                }

                if (lastChoice != behindIndex) {
                    direction = 4;
                }

                // Reset every step, so only the first four behaviour 2 cars handled in this step
                // accelerate normally. Each later one is given the -8192 acceleration.
                stuckCounter = 0;

                for (int i = 1; i < lineCount; i++) {
                    switch (actionOrder[i]) {
                        case 1: {
                            int delta = 0;

                            if (i != aheadIndex) {
                                int currentPos = positions[i][1];
                                int targetPos = basePosition + cachedOffsets[i];

                                // A 40960 dead band around the target avoids jitter. Inside it the
                                // car simply runs at pace speed.
                                boolean inRange = targetPos - 40960 <= currentPos && currentPos <= targetPos + 40960;
                                if (inRange) {
                                    delta = 0;
                                    carSpeeds[i] = currentSpeed;
                                } else {
                                    if (positions[i][1] < basePosition + cachedOffsets[i]) {
                                        // Acceleration falls by 585 per speedClass step from a
                                        // base of 4096. Example: class 3 gives 4096 - 1755 = 2341,
                                        // which is then scaled by the car's traction.
                                        int tempDelta = 4096 - 585 * speedClass(carSpeeds[i]);
                                        delta = MenuModel.fixedMul(carTraction[i], tempDelta);
                                    } else if (positions[i][1] > basePosition + cachedOffsets[i]) {
                                        carSpeeds[i] = 80 * currentSpeed / 100;
                                        delta = 0;
                                    }
                                }
                            } else {
                                // The car directly ahead ignores its slot and runs at pacepercent
                                // percent of car 0's speed. Its delta stays 0.
                                carSpeeds[i] = pacepercent * carSpeeds[0] / 100;
                            }

                            carSpeeds[i] += delta * 62 / 1000;

                            if (carSpeeds[i] > maxSpeeds[i]) {
                                carSpeeds[i] = maxSpeeds[i];
                            }

                            positions[i][1] += carSpeeds[i] * 62 / 1000;

                            // resetRank(2) fires once the car is ahead of car 0 by less than
                            // 286720. resetRank(3) fires when it trails by more than 20480 but
                            // less than 81920.
                            if (positions[i][1] - positions[0][1] < 286720 && positions[i][1] > positions[0][1]) {
                                resetRank(2, i);
                            }

                            if (positions[0][1] - positions[i][1] < 81920 && positions[i][1] < positions[0][1] - 20480) {
                                resetRank(3, i);
                            }
                        } break;

                        case 2: {
                            final int MAX_HORZ_SPEED = 21845;
                            int pos = positions[i][1];
                            int steering = 0;
                            int[] automat = new int[5];

                            int row = currentRow();
                            int offset = pos - getFirstPosition()[1];
                            // limit is where the current segment ends relative to the first row,
                            // measured from lastTick.
                            int limit = row - areaY;
                            int segment = areaX;

                            // find the track segment under the car and the distance to its end
                            if (offset >= limit) {
                                int remaining;
                                byte tile;
                                // Walks forward one tile at a time, wrapping at the end of
                                // indexMap, until the leftover distance is used up. The negated
                                // leftover is then the distance from the car to the end of the
                                // segment it is on.
                                for (remaining = offset - limit; remaining > 0; remaining -= tileWidths[tile]) {
                                    segment++;
                                    if (segment == cellFlags.length) {
                                        segment = 0;
                                    }
                                    tile = cellFlags[segment];
                                }
                                automat[0] = -remaining;
                            } else {
                                automat[0] = limit - offset;
                            }

                            int nextSegment = segment + 1;
                            byte tile = cellFlags[segment];
                            // classifyLeft and classifyRight are taken for both the current and
                            // the next tile. A result of -1 counts as "no value" in the tests
                            // below.
                            automat[1] = getTracePower(tile);
                            automat[2] = getTracePowerReverse(tile);
                            if (nextSegment == cellFlags.length) {
                                nextSegment = 0;
                            }
                            byte nextTile = cellFlags[nextSegment];
                            automat[3] = getTracePower(nextTile);
                            automat[4] = getTracePowerReverse(nextTile);

                            int rTL = automat[1];
                            int rTLC = automat[3];
                            int dL = automat[0];
                            int rTR = automat[2];

                            stuckCounter++;
                            int accel;
                            if (stuckCounter < 5) {
                                int xSpeed = 4096 - 585 * speedClass(carSpeeds[i]);
                                accel = MenuModel.fixedMul(carTraction[i], xSpeed);
                            } else {
                                // Cars beyond the fourth lose 8192 per second, which is 507 per
                                // step, instead of accelerating.
                                accel = -8192;
                            }
                            int delta = accel * 62 / 1000;
                            carSpeeds[i] += delta;

                            if (carSpeeds[i] > maxSpeeds[i]) {
                                carSpeeds[i] = maxSpeeds[i];
                            }

                            // Speed is capped at maxSpeeds first and then floored at 20480, so the
                            // floor wins if maxSpeeds is below it.
                            if (carSpeeds[i] < 20480) {
                                carSpeeds[i] = 20480;
                            }

                            // Holds when both the current and next tiles give a left class other
                            // than -1 and the segment end is within 286720.
                            if (rTL != -1 && rTL != -1 && rTLC != -1 && rTLC != -1
                                    && (rTLC == -1 || rTLC == -1 || dL <= 286720)) {
                                int lSpeed = maxSpeeds[i] / 6;
                                // Corner speed limit is one sixth of top speed times the right
                                // class. Example: maxSpeeds 245760 gives 40960, and rTR 3 gives
                                // 122880. With level above 2, a further 16384 is added, for
                                // 139264.
                                int switchTerm = lSpeed * rTR;

                                if (level > 2) {
                                    switchTerm += (lSpeed << 1) / 5;
                                }

                                if (carSpeeds[i] > switchTerm) {
                                    // Subtracting twice this step's delta cancels the acceleration
                                    // just applied and brakes by the same amount again.
                                    carSpeeds[i] -= delta << 1;
                                }

                                positions[i][1] += carSpeeds[i] * 62 / 1000;
                            } else {
                                int moveByCarSpeed = carSpeeds[i] * 62 / 1000;
                                positions[i][1] += moveByCarSpeed;

                                if (aheadIndex == i) {
                                    // Only the car directly ahead may swerve. currentProgressValue
                                    // picks the pattern used in the switch on level, a local: the
                                    // static level is the difficulty that the race start reads.
                                    int level = currentProgressValue();
                                    if (level != 0) {
                                        boolean cond = getDirectionIndex() == 0;
                                        if (cond && carSpeeds[0] > 139264) {
                                            if (aheadIndex == cursorY3) {
                                                // overtakeTimer keeps counting only while the same
                                                // car stays ahead and clickCount is not positive.
                                                // Anything else restarts it.
                                                if (clickCount <= 0) {
                                                    overtakeTimer += 62;
                                                } else {
                                                    overtakeTimer = 0;
                                                }
                                            } else {
                                                overtakeTimer = 0;
                                            }

                                            // The timer must pass 810 ms, which takes 14 steps of
                                            // 62 ms. After that the car is held to pacepercent
                                            // percent of car 0's speed.
                                            if (overtakeTimer > 810 && carSpeeds[0] > 122880) {
                                                carSpeeds[i] = pacepercent * carSpeeds[0] / 100;
                                            }
                                        }
                                    }

                                    // When the car is within initialDistance of car 0 along the
                                    // track, flags are reset and level -1 reaches the default
                                    // case, so no swerve happens.
                                    if (positions[i][1] < positions[0][1] + initialDistance
                                            && positions[i][1] > positions[0][1] - initialDistance) {
                                        resetFlags();
                                        level = -1;
                                    }

                                    switch (level) {
                                        case 1: {
                                            // Level 1 latches one direction once the car is more
                                            // than distance to one side of car 0. stepValue picks
                                            // the sideways target. Each later step turns the
                                            // heading by 152 and slides the car along sin(heading)
                                            // until it passes sideTarget.
                                            if (gameOver3) {
                                                if (positions[i][0] < sideTarget) {
                                                    valueList[i] += 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(valueList[i]));
                                                    steering = 1;
                                                }
                                            } else if (!paused) {
                                                if (positions[i][0] < positions[0][0] - distance) {
                                                    sideTarget = steerRacer(i, moveByCarSpeed, false, MAX_HORZ_SPEED);
                                                    gameOver3 = true;
                                                    steering = 1;
                                                } else if (positions[i][0] > positions[0][0] + distance) {
                                                    steering = 1;
                                                    sideTarget = steerRacer(i, moveByCarSpeed, true, MAX_HORZ_SPEED);
                                                    paused = true;
                                                }
                                            } else {
                                                if (positions[i][0] > sideTarget) {
                                                    valueList[i] -= 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(valueList[i]));
                                                    steering = 1;
                                                }
                                            }
                                        } break;

                                        case 2:
                                        case 3: {
                                            int indexer;
                                            // Level 3 doubles the sideways limit passed to
                                            // stepValue compared with level 2.
                                            if (level != 2) {
                                                indexer = 2;
                                            } else {
                                                indexer = 1;
                                            }

                                            // While latched, the car keeps turning towards the
                                            // clamped target. Any single sideways move larger than
                                            // distance is cut to distance / 2.
                                            if (gameOver3 && clampAngle(Math.min(sideTarget - distance, positions[0][0])) > positions[i][0]) {
                                                valueList[i] += 152;
                                                int xms = MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(valueList[i]));
                                                if (xms > distance) {
                                                    xms = distance / 2;
                                                }
                                                steering = 1;
                                                positions[i][0] += xms;
                                            }

                                            if (paused && clampAngle(Math.max(sideTarget + distance, positions[0][0])) < positions[i][0]) {
                                                valueList[i] -= 152;
                                                int xms = MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(valueList[i]));
                                                if (xms < -distance) {
                                                    xms = -distance / 2;
                                                }
                                                positions[i][0] += xms;
                                                steering = 1;
                                            }

                                            // Here setting one latch clears the other, unlike
                                            // level 1, so the car can reverse its swerve.
                                            if (positions[i][0] < positions[0][0] - distance && !gameOver3) {
                                                sideTarget = steerRacer(i, moveByCarSpeed, false, indexer * MAX_HORZ_SPEED);
                                                gameOver3 = true;
                                                paused = false;
                                                steering = 1;
                                            } else if (positions[i][0] > positions[0][0] + distance && !paused) {
                                                steering = 1;
                                                sideTarget = steerRacer(i, moveByCarSpeed, true, indexer * MAX_HORZ_SPEED);
                                                paused = true;
                                                gameOver3 = false;
                                            }
                                        } break;

                                        case 4:
                                        case 5: {
                                            // After the car leaves the ±distance band around car
                                            // 0, it waits 560 ms before steering. That is ten 62
                                            // ms decrements, down to -60. Returning inside the
                                            // band clears dirty4.
                                            if (dirty4 && boostTimer2 > 0) {
                                                boostTimer2 -= 62;
                                            } else if (positions[i][0] < positions[0][0] - distance) {
                                                if (dirty4) {
                                                    steering = 1;
                                                    valueList[i] += 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(valueList[i]));
                                                } else {
                                                    dirty4 = true;
                                                    boostTimer2 = 560;
                                                }
                                            } else if (positions[i][0] > positions[0][0] + distance) {
                                                if (dirty4) {
                                                    valueList[i] -= 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(valueList[i]));
                                                    steering = 1;
                                                } else {
                                                    dirty4 = true;
                                                    boostTimer2 = 560;
                                                }
                                            } else {
                                                dirty4 = false;
                                            }
                                        } break;

                                        default:
                                            break;
                                    }
                                }

                                // At an offset of ±32768 or beyond, this step's steering flag is
                                // dropped so the heading straightens below, unless a curve is
                                // being followed.
                                if (positions[i][0] >= 32768 || positions[i][0] <= -32768) {
                                    steering = 0;
                                }

                                clampRacer(i, 214, true);
                            }

                            final int ROTATION_STEP = 152;
                            if (rTL != -1 && rTL != -1) {
                                // follow the curve of the current segment
                                int delta1 = (rTL % 2 * -2 + 1) * 152334 / 1000;
                                valueList[i] += delta1;
                                clampAngle(i, 107);
                            } else if (steering == 0) {
                                // straighten the car out again
                                if (valueList[i] > 0) {
                                    valueList[i] -= ROTATION_STEP;
                                    if (valueList[i] < 0) {
                                        valueList[i] = 0;
                                    }
                                } else if (valueList[i] < 0) {
                                    valueList[i] += ROTATION_STEP;
                                    if (valueList[i] > 0) {
                                        valueList[i] = 0;
                                    }
                                }
                            }

                            // A car 286720 or more ahead of car 0 is handed to resetRank(1).
                            if (positions[i][1] - positions[0][1] >= 286720) {
                                resetRank(1, i);
                            }

                            if (positions[i][1] < positions[0][1] - 20480) {
                                // If the previous behind car drops back, the chaser's state
                                // becomes 5, which the state switch does not handle.
                                if (i == lastChoice) {
                                    direction = 5;
                                }
                                resetRank(3, i);
                            }

                            carSprites2[i].setAnimation(getHulfSpeedValue(valueList[i]), 1, 0, true);
                        } break;

                        case 3: {
                            // In state 0 the car behind matches car 0's speed exactly, so it
                            // neither gains nor falls back while waiting.
                            if (i == behindIndex && direction == 0) {
                                carSpeeds[i] = carSpeeds[0];
                            }

                            int deltaY = carSpeeds[i] * 62 / 1000;
                            positions[i][1] += deltaY;

                            // State machine for the chaser, run only while it trails car 0 by more
                            // than 20480. State 4 picks a wait, 0 counts it down, and 1 closes in.
                            // 2 and 3 apply a penalty of twice resetTimer before returning to 0.
                            if (behindIndex == i && positions[i][1] < positions[0][1] - 20480) {
                                switch (direction) {
                                    case 0: {
                                        if (shiftTimer <= 0) {
                                            direction = 1;
                                        } else {
                                            shiftTimer -= 62;
                                        }
                                    } break;

                                    case 1: {
                                        if (scaledOffset(cameraY) != 0) {
                                            penaltyTimer = 2 * resetTimer;
                                            direction = 3;
                                        }

                                        // In state 1 the car is pinned 20480 behind car 0. Its
                                        // speed is car 0's plus 24576, up to its top speed.
                                        positions[i][1] = positions[0][1] - 20480;

                                        carSpeeds[i] = carSpeeds[0] + 24576;
                                        if (carSpeeds[i] > maxSpeeds[i]) {
                                            carSpeeds[i] = maxSpeeds[i];
                                        }
                                    } break;

                                    case 2: {
                                        penaltyTimer = 2 * resetTimer;
                                        direction = 3;
                                    } break;

                                    case 3: {
                                        if (penaltyTimer > 0) {
                                            penaltyTimer -= 62;
                                        } else {
                                            direction = 0;
                                        }
                                    } break;

                                    case 4: {
                                        int clashIndex = currentProgressValue();
                                        int speedLevel;
                                        // Bands of car 0's speed as a percentage of baseSpeed2
                                        // select the row of shiftTable. Example: with baseSpeed2
                                        // 200000 and speed 110000, the bands are 80000, 100000 and
                                        // 120000, giving level 2.
                                        if (carSpeeds[0] < 40 * baseSpeed2 / 100) {
                                            speedLevel = 0;
                                        } else if (carSpeeds[0] < 50 * baseSpeed2 / 100) {
                                            speedLevel = 1;
                                        } else if (carSpeeds[0] < 60 * baseSpeed2 / 100) {
                                            speedLevel = 2;
                                        } else if (carSpeeds[0] < 75 * baseSpeed2 / 100) {
                                            speedLevel = 3;
                                        } else if (carSpeeds[0] < 85 * baseSpeed2 / 100) {
                                            speedLevel = 4;
                                        } else {
                                            speedLevel = 5;
                                        }

                                        shiftTimer = shiftTable[speedLevel][clashIndex];

                                        // A zero entry leaves the state at 4, so the lookup is
                                        // repeated next step.
                                        if (shiftTimer != 0) {
                                            resetTimer = shiftTimer;
                                            direction = 0;
                                        }
                                    } break;

                                    default:
                                        break;
                                }
                            }

                            if (positions[i][1] >= positions[0][1] - 20480) {
                                if (i == behindIndex) {
                                    if (direction != 1) {
                                        int angle;
                                        // The positive-speed check keeps the division defined. A
                                        // speed of 0 uses car 0's current offset instead.
                                        if (carSpeeds[0] > 0) {
                                            // Predicts where car 0 is heading, looking further
                                            // ahead the slower it goes. Example: baseSpeed2 200000
                                            // at speed 100000 gives lead 1 + 1 = 2. The chaser is
                                            // then placed 32768 to the opposite side of that
                                            // point.
                                            int lead = 1 + baseSpeed2 / (carSpeeds[0] << 1);
                                            angle = positions[0][0] + MenuModel.fixedMul(lead * cameraY, MenuModel.sin(valueList[0]));
                                        } else {
                                            angle = positions[0][0];
                                        }

                                        if (angle > 0) {
                                            positions[i][0] = angle - 32768;
                                        } else {
                                            positions[i][0] = angle + 32768;
                                        }

                                        clampRacer(i, 214, true);
                                    }
                                    direction = 4;
                                }

                                resetRank(2, i);
                            }

                            // A chaser more than 81920 behind is handed to resetRank(1). If it is
                            // the car behind, its state machine restarts at 4.
                            if (positions[0][1] - positions[i][1] > 81920) {
                                if (i == behindIndex) {
                                    direction = 4;
                                }
                                resetRank(1, i);
                            }
                        } break;

                        case 4: {
                            // Loses 7618 per step, which is the per-step value of 122880, down to
                            // a floor of 65536. The heading drifts the car sideways in proportion
                            // to its forward move.
                            carSpeeds[i] -= 7618;

                            if (carSpeeds[i] < 65536) {
                                carSpeeds[i] = 65536;
                            }

                            int deltaY = carSpeeds[i] * 62 / 1000;
                            positions[i][0] += MenuModel.fixedMul(MenuModel.sin(valueList[i]), deltaY);

                            clampRacer(i, 214, false);
                            positions[i][1] += deltaY;

                            if (positions[i][1] < positions[0][1] - 20480) {
                                resetRank(3, i);
                            }

                            carSprites2[i].setAnimation(getHulfSpeedValue(valueList[i]), 1, 0, true);
                        } break;

                        default:
                            break;
                    }
                }

                // Sprites are advanced only after every car has moved, so all animations step once
                // per call.
                for (int i = 1; i < lineCount; i++) {
                    carSprites2[i].update();
                }
            } else {
                for (int i = 1; i < lineCount; i++) {
                    int accel;
                    // Simplified mode: cars at or behind car 0 slow by 6348 per step (102400 * 62
                    // / 1000). Cars ahead gain 2539. Speed stays between 65536 and maxSpeeds.
                    if (positions[i][1] <= positions[0][1]) {
                        accel = -102400;
                    } else {
                        accel = 40960;
                    }
                    carSpeeds[i] += accel * 62 / 1000;

                    if (carSpeeds[i] < 65536) {
                        carSpeeds[i] = 65536;
                    }

                    if (carSpeeds[i] > maxSpeeds[i]) {
                        carSpeeds[i] = maxSpeeds[i];
                    }

                    clampAngle(i, 107);

                    positions[i][1] += carSpeeds[i] * 62 / 1000;

                    if (positions[i][1] >= positions[0][1]) {
                        // Only cars at or ahead of car 0 get an animation, chosen by the sign of
                        // the current ring's curveRadius. Negative gives 3, positive gives 8 and
                        // zero gives 2. Sprites of the other cars are not updated in this mode.
                        int curve = flagTable[currentRingByte()];
                        int action;
                        if (curve < 0) {
                            action = 3;
                        } else if (curve > 0) {
                            action = 8;
                        } else {
                            action = 2;
                        }

                        carSprites2[i].setAnimation(action, 1, 0, true);
                        carSprites2[i].update();
                    }
                }
            }
        }
    }

    /**
     * The previous state is kept because state 9 only starts the race when it follows state 8.
     * Cases return or break without further work, and any state without a case only changes
     * this.state.
     */
    protected final void setState2(int newState) {
        int previousState = this.valueCount;
        this.valueCount = newState;
        int current = this.valueCount;
        switch (current) {
            case 1:
                offsetY = chooseMenuLine(-1);
                active = false;
                return;
            case 2:
                {
                    if (clipX != 1) {
                        baseNotes[0] = 0;
                    } else {
                        // In raceMode 1 the player lines up at the stored startPosition, and in
                        // every other mode at place 0. A time trial then overrides this to a solo
                        // run with no rival.
                        baseNotes[0] = (short) count;
                    }
                    if (timeTrial) {
                        baseNotes[0] = 0;
                        lineCount = 1;
                        mode3 = -1;
                    }
                    mainSprite.getFrameBounds(0, bounds, 0);
                    int spriteWidth = bounds[2];
                    int distance = bufferSize;
                    int centerX = boardSize >> 1;
                    int left = projectX(centerX, distance);
                    // The car's on-screen width is 90% of its sprite width projected at the camera
                    // distance. For example, if the left edge projects to 100 and the right to
                    // 150, carWidth is 9 * 50 / 10 = 45.
                    initialDistance = 9 * (projectX(centerX + spriteWidth, distance) - left) / 10;
                    menuState = initialDistance;
                    resetRaceState();
                    lastMode = keyIndex;
                    short[] skillBonus = {0, 2, 4, 5, 6};
                    bonusValue = 20000;
                    clockRate = 3686400;
                    // This reads difficulty before it is recomputed further down this case, so the
                    // AI skill for this race (90 to 96) comes from the difficulty left by the
                    // previous race.
                    pacepercent = 90 + skillBonus[level];
                    for (int racer = 1; racer < lineCount; racer++) {
                        resetRank(0, racer);
                    }
                    if (lineCount > 1) {
                        basePosition = positions[lineCount - 2][1];
                        // The racerCount > 1 guard avoids dividing by zero in a solo race. With 4
                        // racers the spacing is 307200 / 3 = 102400.
                        currentSpeed = 307200 / (lineCount - 1);
                    }
                    setState(0);
                    distance2 = 0;
                    lastCount = 0;
                    boostFlag = -1;
                    // Mode 2 seeds the time table from bestTimes[0] and the current track's row of
                    // trackTimes. Mode 1 clears it, and any other mode leaves the previous values
                    // in place.
                    if (clipX != 1) {
                        if (clipX == 2) {
                            bestTimes[0] = coefficients[0];
                            for (int index = 1; index < bestTimes.length; index++) {
                                bestTimes[index] = cellGrid[areaWidth][index];
                            }
                        }
                    } else {
                        for (int index = 0; index < bestTimes.length; index++) {
                            bestTimes[index] = 0;
                        }
                    }
                    if (timeTrial) {
                        for (int index = 0; index < 4; index++) {
                            carSpeeds[index] = 0;
                        }
                        for (int index = 0; index < bestTimes.length; index++) {
                            bestTimes[index] = 0;
                        }
                        bestTime3 = 0;
                        airTime = 0;
                    }
                    // The chaser's waits in ms (updateRace's state 4: a row per band of the
                    // player's speed). Rebuilt at every race start, so any changes made to it
                    // during a race never carry over to the next one.
                    shiftTable = new short[][]{{0, 0, 0, 0, 0, 0}, {2000, 3500, 0, 0, 0, 0}, {3000, 4000, 2500, 2000, 0, 0},
                            {4000, 4500, 3000, 2500, 2000, 1500}, {5000, 5000, 3500, 3000, 2500, 2000},
                            {6000, 5500, 4000, 3500, 3000, 2500}};
                    focusIndex = 0;
                    // A random draw below bonusChance grants the full bonusAmount for this race.
                    // Otherwise both the bonus and its remaining count start at zero.
                    if (randomRange(0, 100) < baseY) {
                        listHeight = modelIndex = bonusCount3;
                    } else {
                        modelIndex = 0;
                        listHeight = 0;
                    }
                    int delayRange = mode2 - this.firstEvent;
                    int minimum = this.firstEvent;
                    int extraDelay;
                    // If maxDelay is not above minDelay, no random draw is made and the delay is
                    // exactly minDelay.
                    if (delayRange <= 0) {
                        extraDelay = 0;
                    } else {
                        extraDelay = randomRange(0, delayRange);
                    }
                    countdown = minimum + extraDelay;
                    stepSize = 0;
                    // Places the camera cameraDistance behind the player's starting y, and viewY
                    // starts out equal to it.
                    imageIndex = -bufferSize + positions[0][1];
                    cameraY3 = imageIndex;
                    remainingTime = 0 << 12;
                    frames = 0;
                    modelCount = -1;
                    resetParticles();
                    if (clipX != 2) {
                        int index = 0;
                        repeatFaceTrack();
                        int length = shortValues.length;
                        int lowCount = 0;
                        int firstCount = 0;
                        int thirdCount = 0;
                        int secondCount = 0;
                        // Counts each bucket in the history. Value 0 goes to firstCount, 1 to
                        // secondCount, 2 to thirdCount, and anything else to lowCount.
                        for (; index < shortValues.length; index++) {
                            if (shortValues[index] != 0) {
                                if (shortValues[index] != 1) {
                                    if (shortValues[index] != 2) {
                                        lowCount++;
                                    } else {
                                        thirdCount++;
                                    }
                                } else {
                                    secondCount++;
                                }
                            } else {
                                firstCount++;
                            }
                        }
                        // Weighted average of recent finishing places adjusts the rating
                        int score = (firstCount * 400 + secondCount * 200 + thirdCount * 100 + lowCount * -200) / length;
                        int change;
                        // Maps the score to a rating change: 205 or more gives +70, 155 to 204
                        // gives +30, 115 to 154 gives +25, 80 to 114 gives -40, and below 80 gives
                        // -70. For example, history {0,0,1,3,2} scores (800+200+100-200)/5 = 180,
                        // which gives +30.
                        if (score < 205) {
                            if (score < 155) {
                                if (score < 115) {
                                    if (score >= 80) {
                                        change = -40;
                                    } else {
                                        change = -70;
                                    }
                                } else {
                                    change = 25;
                                }
                            } else {
                                change = 30;
                            }
                        } else {
                            change = 70;
                        }
                        if ((bonus5 += change) < 0) {
                            bonus5 = 0;
                        }
                        // Clamped so that difficulty = rating / 100 stays between 0 and 4. For
                        // example, 470 + 70 = 540 becomes 499, which gives difficulty 4.
                        if (bonus5 >= 500) {
                            bonus5 = 499;
                        }
                        level = bonus5 / 100;
                        if (loaded) {
                            int pointGap;
                            // The player's points are compared with the first other entry of
                            // getRanking(true). That is index 1 when getPlayerRank() is 0, and
                            // index 0 otherwise.
                            if (getLevelIndex() == 0) {
                                pointGap = currentScore() - itemCounts[sortedOrder(true)[1]];
                            } else {
                                pointGap = currentScore() - itemCounts[sortedOrder(true)[0]];
                            }
                            int adjust;
                            // Gap bands: below -40 gives -3, -40 to -31 gives -2, -30 to -21 gives
                            // -1, -20 to 9 gives 0, 10 to 14 gives +1, 15 to 19 gives +2, and 20
                            // or more gives +3. For example, a gap of 12 raises difficulty by 1,
                            // and the result is clamped back into 0 to 4.
                            if (pointGap >= -40) {
                                if (pointGap >= -30) {
                                    if (pointGap >= -20) {
                                        if (pointGap >= 10) {
                                            if (pointGap >= 15) {
                                                if (pointGap < 20) {
                                                    adjust = 2;
                                                } else {
                                                    adjust = 3;
                                                }
                                            } else {
                                                adjust = 1;
                                            }
                                        } else {
                                            adjust = 0;
                                        }
                                    } else {
                                        adjust = -1;
                                    }
                                } else {
                                    adjust = -2;
                                }
                            } else {
                                adjust = -3;
                            }
                            if ((level += adjust) >= 0) {
                                if (level > 4) {
                                    level = 4;
                                }
                            } else {
                                level = 0;
                            }
                        }
                    }
                    bonus = -1;
                    // Cycle through the race music tracks 5 -> 6 -> 7 -> 5
                    if (this.cursorPos2 != -1) {
                        if (this.cursorPos2 != 5) {
                            if (this.cursorPos2 != 6) {
                                if (this.cursorPos2 == 7) {
                                    this.cursorPos2 = 5;
                                }
                            } else {
                                this.cursorPos2 = 7;
                            }
                        } else {
                            this.cursorPos2 = 6;
                        }
                    } else {
                        this.cursorPos2 = 6;
                    }
                    baseOffset = 40960;
                    playSound(62);
                    messageTimer = 0;
                    messageLines2 = null;
                    penaltyTimer = 0;
                    lastChoice = 0;
                    lastAction = -2;
                    overtakeTimer = 0;
                    lastFinishSegment = -2;
                    restartTimer = 0;
                    badgeState = 0;
                    confirmed = false;
                    clipY = 0;
                    pauseTimer = 0;
                    remainingTime = 600000;
                    gameOver2 = false;
                    // Sentinel meaning that no lap time has been recorded yet in this race.
                    bestTime2 = Integer.MIN_VALUE;
                    if (clipX == 2) {
                        bestLapTime = currentLevel;
                    } else {
                        bestLapTime = 0;
                    }
                    messageText = footerText2;
                    footerText = null;
                    // Countdown values are set only after all setup work, so the first countdown
                    // state finds countdownTime at 900.
                    baseLevel = -1;
                    lastValue = 900;
                    fadeAlpha = 1000;
                    return;
                }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // States 3 to 8 give countdown values from -2 to 3. State 5 gives 0 and is the
                // only one that skips the sample. Each step pushes countdownTime a further 900
                // later.
                if ((baseLevel = current - 5) != 0) {
                    playSample(4, current);
                }
                lastValue += 900;
                return;
            case 9:
                if (previousState == 8) {
                    int racer = 1;
                    baseLevel = 0;
                    lastValue += 1400;
                    playSample(3, current);
                    dirty2 = false;
                    setState(2);

                    for (; racer < lineCount; racer++) {
                        // Rivals up to 286720 ahead of the player get state 2. Rivals more than
                        // 20480 but less than 81920 behind get state 3, and all others get state
                        // 1. For example, with the player at 100000, a rival at 300000 gets 2, one
                        // at 50000 gets 3, and one at 90000 gets 1.
                        if (positions[racer][1] - positions[0][1] < 286720 && positions[racer][1] > positions[0][1]) {
                            resetRank(2, racer);
                        } else if (positions[0][1] - positions[racer][1] < 81920 && positions[racer][1] < positions[0][1] - 20480) {
                            resetRank(3, racer);
                        } else {
                            resetRank(1, racer);
                        }
                    }
                    fadeAlpha = 1000;
                }
                break;
            case 10:
                {
                    if (clipX == 2) {
                        bestLapTime = coefficients[0] - 1000;
                    }
                    saveResult();
                    // Shifts the history one slot toward the end, dropping the oldest result, and
                    // then stores this race's place clamped to 3 at the front.
                    for (int index = shortValues.length - 1; index >= 1; index--) {
                        shortValues[index] = shortValues[index - 1];
                    }
                    if (baseNotes[0] <= 3) {
                        shortValues[0] = baseNotes[0];
                    } else {
                        shortValues[0] = 3;
                    }
                    if (this.cursorPos2 != -1 && soundOn) {
                        int track = this.cursorPos2;
                        // Stops the player only when the race's own track is the one now playing,
                        // and does so under soundLock. Any exception from stop is ignored.
                        synchronized (lock) {
                            int valid;
                            if (track < 0) {
                                valid = 0;
                            } else {
                                valid = 1;
                            }
                            if (valid != 0 && track == currentSound) {
                                try {
                                    player.stop();
                                } catch (Exception e) {}
                            }
                        }
                    }
                    // A top-three finish plays sample 2 with a winning message (text 134). Any
                    // other place plays sample 1 with text 135. The second line names the place,
                    // and the message lasts 7000.
                    if (baseNotes[0] < 3) {
                        playSample(2, 1);
                    } else {
                        playSample(1, 1);
                    }
                    int flag;
                    if (!hasAnyFlag(16416)) {
                        flag = 0;
                    } else {
                        flag = 1;
                    }
                    bonusState = flag;
                    messageLines2 = new char[2][];
                    if (baseNotes[0] <= 2) {
                        messageLines2[0] = getString(134);
                    } else {
                        messageLines2[0] = getString(135);
                    }
                    messageLines2[1] = getPlaceText(baseNotes[0]);
                    messageTimer = 7000;
                    return;
                }
            case 11:
                {
                    int place = 0;
                    resetRaceCounters();
                    // Awards points for all 18 places. An empty place falls back to
                    // getDefaultRacer, and the player's place is credited to playerId instead of a
                    // racerIds entry.
                    for (; place < 18; place++) {
                        int racer = findIndex(place, false);
                        if (racer == -1) {
                            racer = getDefaultRacer(place);
                        }
                        int id;
                        if (place != baseNotes[0]) {
                            id = indexMap2[racer];
                        } else {
                            id = drawAnchor;
                        }
                        short[] totals = itemCounts;
                        totals[id] = (short) (totals[id] + costs[place]);
                    }
                    boolean isLast;
                    // A raceNumber of 17 or more marks this as the last race, which the result
                    // menu reads through lastRace.
                    if (drawY < 17) {
                        isLast = false;
                    } else {
                        isLast = true;
                    }
                    finished = isLast;
                    offsetX = chooseMessage(-1);
                    active = false;
                    return;
                }
            case 12:
                {
                    saveResult();
                    // Shows text 158, the track as "n/18", and the signed difference between
                    // raceTime and bestTimes[0] for 7000, then moves to phase 2.
                    setMessage(new StringBuffer().append(new String(getString(158))).append("\n").append(getTrackNumber() + 1).append("/").append(18)
                            .append("\n").append(new String(formatTime(currentLevel - coefficients[0], charBuffer, true))).toString().toCharArray(), 7000, null,
                            0);
                    setState2(2);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * languageCodes packs two characters per language, so index i reads the characters at 2i and
     * 2i+1. An index of -1, or no codes at all, loads the default locale instead.
     */
    public final void setLanguage(int languageIndex) {
        this.keyCount = languageIndex;
        if (languageIndex != -1 && leftSoftLabel != null) {
            MenuModel.loadLocale(GameMidlet.instance, new String(leftSoftLabel, languageIndex << 1, 2));
            return;
        }
        MenuModel.loadLocale(GameMidlet.instance);
    }

    /**
     * An index of -1 falls back to the first language's file, unlike setLanguage. The texts array
     * is sized once from textOffsets on the first call, with one slot per section.
     */
    public final void loadTexts(int section) {
        char[][] lines;
        if (leftSoftLabel != null) {
            int language;
            if (this.keyCount != -1) {
                language = this.keyCount;
            } else {
                language = 0;
            }
            lines = loadStrings(new StringBuffer().append("/text_").append(new String(leftSoftLabel, language << 1, 2)).append(".utf8").toString(),
                    section);
        } else {
            lines = loadStrings("/text_.utf8", section);
        }
        if (textBanks == null) {
            int count;
            if (colors != null) {
                count = colors.length - 1;
            } else {
                count = 0;
            }
            textBanks = new char[count][][];
        }
        textBanks[section] = lines;
    }

    /**
     * A nonzero value sets a full-rate turn of ±16384 and saves the old rate in previousTurn. Zero
     * only clears steeringActive and leaves turnRate as it was.
     */
    public final void setSteering(int steering) {
        this.speed = steering;
        boolean active;
        if (steering != 0) {
            active = true;
        } else {
            active = false;
        }
        charStarted = active;
        if (charStarted) {
            idleTimer = accel;
            int rate;
            if (steering > 0) {
                rate = 16384;
            } else {
                rate = -16384;
            }
            accel = rate;
        }
    }

    /**
     * Zero marks the car as coasting but keeps the last nonzero throttle value.
     */
    public final void setThrottle(int throttle) {
        boolean idle;
        if (throttle != 0) {
            idle = false;
        } else {
            idle = true;
        }
        muted = idle;
        if (!muted) {
            this.pitchBend = throttle;
        }
    }

    /**
     * queueTotal counts the events added since the queue was last empty, because recreating the
     * buffer resets it.
     */
    public final void enqueueEvent(int event) {
        if (commandsPending == 0) {
            commandQueueIds = new int[10];
            commandIndex = 0;
            duration = 0;
        }
        int length = commandQueueIds.length;
        // Grow the ring buffer, unwrapping it so the head starts at index 0
        if (commandsPending == length) {
            // For example, with length 10, head 7 and size 10, the entries at 7..9 move to 0..2
            // and those at 0..6 move to 3..9, so the next slot is 10 in the new buffer of 20.
            int[] grown = new int[length + 10];
            int tailLength = length - commandIndex;
            length += 10;
            System.arraycopy(commandQueueIds, commandIndex, grown, 0, tailLength);
            System.arraycopy(commandQueueIds, 0, grown, tailLength, commandIndex);
            commandQueueIds = grown;
            commandIndex = 0;
        }
        int slot = (commandIndex + commandsPending) % length;
        commandQueueIds[slot] = event;
        commandsPending++;
        duration++;
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a new cheat code entry
        if (keyCode == 35) {
            typedKeys = new StringBuffer();
        }
        if (typedKeys != null) {
            // Because && binds tighter than ||, a digit key counts only while the buffer is
            // shorter than cheatMaxLength. '*' and '#' are appended at any length, and any other
            // key ends the entry.
            if (typedKeys.length() < maxDigits && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                typedKeys.append((char) keyCode);
                int indexOf = commandQueue.indexOf(typedKeys.toString());
                if (indexOf != -1) {
                    typedKeys = null;
                    nextCommand = indexOf;
                }
            } else {
                typedKeys = null;
            }
        }
        System.currentTimeMillis();
        // Every key still reaches handleKey, whether or not it was used for cheat entry.
        setKeyState(keyCode, 1);
    }

    protected final char[] getPlaceText(int place) {
        switch (place) {
            case 0:
                return getString(136);
            case 1:
                return getString(137);
            case 2:
                return getString(138);
            default:
                // The first three places have their own texts. A later place inserts its 1-based
                // number into text 139, so place 5 inserts "6".
                return formatText(new StringBuffer().append("").append(place + 1).toString().toCharArray(), getString(139));
        }
    }

    /**
     * Joins the five fields with commas and no escaping. A comma inside either char array would
     * therefore add an extra field.
     */
    protected final char[] buildRecord(int first, char[] second, int third, char[] fourth, int fifth) {
        return new StringBuffer().append("").append(first).append(',').append(new String(second)).append(',').append(third)
                .append(',').append(new String(fourth)).append(',').append(fifth).toString().toCharArray();
    }

    // Reads a length-prefixed list of shorts packed as chars
    public static short[] readShorts(int offset, String data) {
        int index = 0;
        char count = data.charAt(offset);
        short[] values = new short[count];
        offset++;
        while (true) {
            int position = offset;
            if (index >= count) {
                return values;
            }
            offset = position + 1;
            values[index] = (short) data.charAt(position);
            index++;
        }
    }

    // Writes a millisecond time as "sm:ss.hh" into the 8-char buffer
    public static char[] formatTime(int time, char[] buffer, boolean signed) {
        // Negative times are made positive and marked '-'. Positive times get '+' when signed is
        // true and a space when it is false.
        int sign = 43;
        int prefix;
        if (time >= 0) {
            if (!signed) {
                prefix = 32;
            } else {
                prefix = 43;
            }
        } else {
            time = -time;
            prefix = 45;
            sign = 45;
        }
        buffer[0] = (char) prefix;
        // The value is truncated to hundredths, and only one minute digit is written. For example,
        // 83456 gives seconds 83, and unsigned output is " 1:23.45".
        int centis = time / 10;
        int tenths = centis / 10;
        int totalSeconds = tenths / 10;
        buffer[7] = (char) (48 + centis % 10);
        buffer[6] = (char) (48 + tenths % 10);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        buffer[5] = '.';
        buffer[3] = (char) (48 + seconds / 10);
        buffer[4] = (char) (48 + seconds % 10);
        // Signed times under a minute drop the colon and minute digit and move the sign next to
        // the seconds. A leading zero in the seconds becomes a space, so -4560 gives " -  4.56".
        if (signed && minutes == 0) {
            if (buffer[3] == '0') {
                buffer[3] = ' ';
            }
            buffer[2] = ' ';
            buffer[1] = (char) sign;
            buffer[0] = ' ';
            return buffer;
        }
        buffer[2] = ':';
        buffer[1] = (char) (48 + minutes % 10);
        return buffer;
    }

    /**
     * Returns 1 plus the highest threshold index that the value reaches, or 0 below the first
     * threshold. For example, category 0 with value 30 passes 25 and returns 4, and category 2
     * with value 3 returns 3.
     */
    protected final int getTier(int category, int value) {
        short[][] thresholds = new short[3][];
        thresholds[0] = new short[]{1, 5, 10, 25, 50};
        int tier = 4;
        thresholds[1] = new short[]{1, 5, 10, 25, 50};
        thresholds[2] = new short[]{1, 2, 3, 4, 5};
        for (; tier >= 0; tier--) {
            if (value >= thresholds[category][tier]) {
                return tier + 1;
            }
        }
        return 0;
    }

    /**
     * Clears all particles by replacing the 40-int store, and resets the three-colour palette.
     */
    private void resetParticles() {
        particleCount = 0;
        particles = new int[40];
        palette = new int[]{13691644, 10994159, 13165049};
    }

    /**
     * After the chain of constructors, this adds the key history, sets musicTrack to -1 so the
     * first race picks track 6, and registers the canvas as the shared instance.
     */
    public GameCanvas2() {
        // This is the constructor where the chain reaches GameCanvas. Passing false keeps key
        // events flowing to keyPressed, and the canvas then switches to full screen.
        super(false);
        setFullScreenMode(true);
        // Cached once after delegation, and sizeChanged does nothing, so later code sees the
        // canvas size as it was at construction.
        width = getWidth();
        height = getHeight();
		// -1 marks that no pause start has been recorded; requestRun relies on it.
		pauseStart = -1;
		pendingState = 0;
        nextCommand = -1;
        maxDigits = 0;
        commandQueue = new Vector<>();
        lock2 = new Object();
        messageLines = new char[3][];
        initInputBuffers();
        addLine("#7377");
        addLine("#2006");
        running = true;
		boostFlag = -1;
        // These two four-int buffers receive frame and clip rectangles. For example, the race
        // setup reads the sprite width from bounds[2].
        bounds = new int[4];
        counts = new int[4];
        this.dragTable = readShorts(6, "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        this.tickCount = 0;
        this.boostFlag = 0;
        this.dirty4 = false;
        this.sideTarget = 0;
        this.aheadIndex = 0;
        this.cursorY3 = 0;
        this.behindIndex = -1;
        this.lastChoice = -1;
        this.defaults = readShorts(0, "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        // highlightIndex starts at -1 so that no entry is highlighted until one is chosen.
        bonusTimes = new int[3];
        lastSlot = -1;
        this.itemCounts = new short[18];
        this.bestTimes = new int[4];
        this.costs = readShorts(63, "\005\003\003\003\003\003\005\144\310\u012c\u0190\u01f4\024\000\050\120\170\240\310\360\u0118\u0140\u0168\u0190\u01b8\u01e0\u0208\u0230\u0258\u0280\u02a8\u02d0\u02f8\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\005\024\024\023\022\021\020\017\016\015\014\013\012\011\010\007\006\005\004\003\002\001\154\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\u0bb8\003\u2328\u08ca\u1194\u1a5e\022\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\176\141\000\003\003\003\000\310\142\001\003\003\003\001\311\143\000\003\003\003\002\312\144\001\003\003\003\000\310\145\000\003\003\003\001\311\146\001\003\003\003\002\312\147\000\003\003\003\000\310\150\001\003\003\003\001\311\151\000\003\003\003\002\312\152\001\003\003\003\000\310\153\000\003\003\003\001\311\154\001\003\003\003\002\312\155\000\003\003\003\000\310\156\001\003\003\003\001\311\157\000\003\003\003\002\312\160\001\003\003\003\000\310\161\000\003\003\003\001\311\162\001\003\003\003\002\312\066\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003\001\002\003");
        this.fastMode = true;
        this.charBuffer = new char[8];
        this.remainingTime = 600000;
        this.firstEvent = 0;
        this.fullscreen = false;
        this.bonusActive = false;
        this.confirmed = false;
		colorIndex = -1;
        history = new int[10];
        historyCount = 0;
        cursorPos2 = -1;
        instance = this;
    }

    public static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Graphics.getColor returns RGB only, so the alpha byte is forced to opaque before the
        // colour is passed to Nokia's DirectGraphics, which takes ARGB.
        DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, 0xff000000 | graphics.getColor());
    }

    /**
     * Delegates with a fixed value of 10 in the size slot and false for the alignment flag.
     */
    private void drawLabel(Graphics graphics, int x, int y, int width, int height, MenuModel asset) {
        drawClock(graphics, x, y, width, 10, false, asset);
    }

    public final void showDialog(int x, int y, char[] title, char[][] lines, int timeout, MenuModel asset) {
        // The same as openDialog, with its final flag always set to true.
        addTextEntry(x, y, title, lines, timeout, asset, true);
    }

    public final MenuModel buildResult() {
        int index;
        int[] entry;
        char[][] itemMap;
        if (this.menuItems != null) {
            MenuModel model = this.dialog;
            int count = this.menuItems.size() / 2;
            char[][][] maps = new char[count][0][0];
            model.items[1] = maps;
            int[] ids = new int[count];
            model.items[2] = ids;
            int[] flags = new int[count];
            for (int i = 0; i < count; i++) {
                flags[i] = -1;
            }
            index = 0;
            model.items[3] = flags;
            for (; index < this.menuItems.size(); index += 2) {
                entry = (int[]) this.menuItems.elementAt(index + 1);
                MenuModel model1 = this.dialog;
                itemMap = (char[][]) this.menuItems.elementAt(index);
                int id = entry[0];
                char[][][] maps1 = (char[][][]) model1.items[1];
                int slot = index / 2;
                maps1[slot] = itemMap;
                ((int[]) model1.items[2])[slot] = id;
                MenuModel model2 = this.dialog;
                int value = entry[1];
                ((int[]) model2.items[3])[index / 2] = value;
            }
            this.menuItems = null;
        }
        this.currentPage = this.dialog;
        this.dialog = null;
        return this.currentPage;
    }

    int[] sortedOrder(boolean flag) {
        int[] order = new int[18];
        int[] values = new int[18];
        for (int i = 0; i < 18; i++) {
            if (!this.loaded) {
                values[i] = this.costs[this.baseNotes[i]];
            } else {
                values[i] = this.itemCounts[i];
            }
        }
        for (int i = 0; i < 18; i++) {
            order[i] = i;
        }
        for (int i = 0; i < values.length; i++) {
            int j = 0;
            while (true) {
                int k = j;
                if (k >= values.length - 1) {
                    break;
                }
                j = k + 1;
                if (values[k] < values[j]) {
                    int tmp = values[j];
                    values[j] = values[k];
                    values[k] = tmp;
                    int tmpIdx = order[j];
                    order[j] = order[k];
                    order[k] = tmpIdx;
                }
            }
        }
        return order;
    }

    private static int crc32(byte[] data, int start, int end) {
        int n;
        if (scores == null) {
            int[] table = new int[256];
            for (n = 0; n < 256; ++n) {
                int value = n;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((value & 1) != 0) {
                        value = 0xEDB88320 ^ value >>> 1;
                        continue;
                    }
                    value >>>= 1;
                }
                table[n] = value;
            }
            scores = table;
        }
        int crc = -1;
        n = start;
        while (n < end) {
            crc = scores[(crc ^ data[n]) & 0xFF] ^ crc >>> 8;
            ++n;
        }
        return ~crc;
    }

    // Turns the PNG's PLTE entries into ARGB colours; with a non-zero alpha the
    // first byte of each entry scales the alpha of the given colour instead.
    public static Object decodeArgb(byte[] data, int color, int alpha) {
        int chunk = GameCanvas2.findChunkOffset(data, 8, 1347179589);
        int base = chunk + 4;
        int pos = base + 4;
        int end = GameCanvas2.readInt(data, chunk) + pos;
        int[] pixels = new int[(end - pos) / 3];
        int out = 0;
        while (pos < end) {
            int pixel;
            int r = data[pos] & 0xFF;
            if (alpha != 0) {
                int a = r * alpha >> 12;
                if (a > 255) {
                    a = 255;
                }
                pixel = a << 24 | color;
            } else {
                int rgb = (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
                pixel = rgb == 0xFF00FF ? 0 : 0xFF000000 | rgb;
            }
            pixels[out] = pixel;
            pos += 3;
            ++out;
        }
        return pixels;
    }

    // Nearest-neighbour scales an indexed PNG (scale factors in 1/4096 units):
    // updates the IHDR size and replaces IDAT with a single stored zlib block.
    public static byte[] scaleImage(byte[] data, int scaleX, int scaleY) {
        int chunk = GameCanvas2.findChunkOffset(data, 8, 1229472850);
        int base = chunk + 4;
        int header = base + 4;
        int srcWidth = GameCanvas2.readInt(data, header);
        int srcHeight = GameCanvas2.readInt(data, header + 4);
        int dstHeight = srcHeight * scaleY >> 12;
        int dstWidth = srcWidth * scaleX >> 12;
        if (dstWidth > 0 && dstHeight > 0) {
            GameCanvas2.writeInt(dstWidth, data, header);
            GameCanvas2.writeInt(dstHeight, data, header + 4);
            int ihdrLen = GameCanvas2.readInt(data, chunk);
            int ihdrCrc = GameCanvas2.crc32(data, base, header + ihdrLen);
            GameCanvas2.writeInt(ihdrCrc, data, header + ihdrLen);
            int idatChunk = GameCanvas2.findChunkOffset(data, 8, 1229209940);
            int idatBase = idatChunk + 4;
            int rawOffset = idatBase + 4 + 7;
            int rawRowLen = (dstWidth + 1) * dstHeight;
            int rawLen = 7 + rawRowLen + 4;
            byte[] raw = new byte[rawLen];
            raw[0] = 120;
            raw[1] = (byte) 218;
            raw[2] = 1;
            raw[3] = (byte) rawRowLen;
            raw[4] = (byte) (rawRowLen >> 8);
            raw[5] = (byte) ~rawRowLen;
            raw[6] = (byte) (~rawRowLen >> 8);
            int w = 7;
            int scaleXfp = MenuModel.fixedDiv(4096, scaleX);
            int scaleYfp = MenuModel.fixedDiv(4096, scaleY);
            for (int y = 0; y < dstHeight; ++y) {
                raw[w++] = 0;
                for (int x = 0; x < dstWidth; ++x) {
                    int sx = x * scaleXfp >> 12;
                    int sy = y * scaleYfp >> 12;
                    raw[w++] = data[rawOffset + (sy * (srcWidth + 1) + sx + 1)];
                }
            }
            int s1 = 0;
            int s2 = 1;
            int dataEnd = 7 + rawRowLen;
            for (int k = 7; k < dataEnd; ++k) {
                s2 = (s2 + (raw[k] & 0xFF)) % 65521;
                s1 = (s1 + s2) % 65521;
            }
            GameCanvas2.writeInt((s1 << 16) + s2, raw, raw.length - 4);
            byte[] out = data;
            int idatLen = GameCanvas2.readInt(data, idatChunk);
            int idatDataBase = idatChunk + 4 + 4;
            if (idatLen != raw.length) {
                out = new byte[data.length + raw.length - idatLen];
                System.arraycopy(data, 0, out, 0, idatDataBase);
                System.arraycopy(data, idatDataBase + idatLen, out, idatDataBase + raw.length, out.length - idatDataBase - raw.length);
                GameCanvas2.writeInt(raw.length, out, idatChunk);
            }
            System.arraycopy(raw, 0, out, idatDataBase, raw.length);
            int idatEnd = idatDataBase + raw.length;
            int idatCrc = GameCanvas2.crc32(out, idatChunk + 4, idatEnd);
            GameCanvas2.writeInt(idatCrc, out, idatEnd);
            return out;
        }
        return null;
    }

    // Blends every PLTE entry towards the given colour and refreshes the chunk CRC.
    public static void tintImage(byte[] data, int color, int amount) {
        int saved = amount << 8;
        amount = saved >> 12;
        int chunk = GameCanvas2.findChunkOffset(data, 8, 1347179589);
        int pos = chunk + 4 + 4;
        int end = pos + GameCanvas2.readInt(data, chunk);
        int tr = color >> 16 & 0xFF;
        int tg = color >> 8 & 0xFF;
        int tb = color & 0xFF;
        int inv = 256 - amount;
        while (pos < end) {
            data[pos] = (byte) (((data[pos] & 0xFF) * inv + tr * amount) >> 8);
            data[pos + 1] = (byte) (((data[pos + 1] & 0xFF) * inv + tg * amount) >> 8);
            data[pos + 2] = (byte) (((data[pos + 2] & 0xFF) * inv + tb * amount) >> 8);
            pos += 3;
        }
        int crc = GameCanvas2.crc32(data, chunk + 4, end);
        GameCanvas2.writeInt(crc, data, end);
    }

    public static byte[] readResource(String s1) {
        byte[] result = null;
        InputStream stream;
        try {
            stream = openResource(s1);
        } catch (Exception ex) {
            return result;
        }
        byte[] bytes;
        try {
            int filled = 0;
            int readCount = 0;
            Vector chunks = new Vector<>();
            byte[] chunk = new byte[1024];
            do {
                filled += readCount;
                if (filled == 1024) {
                    chunks.addElement(chunk);
                    filled = 0;
                    chunk = new byte[1024];
                }
                readCount = stream.read(chunk, filled, 1024 - filled);
            } while (readCount > 0);
            int chunkCount = chunks.size();
            bytes = new byte[(chunkCount << 10) + filled];
            for (int idx = 0; idx < chunkCount; ++idx) {
                System.arraycopy(chunks.elementAt(idx), 0, bytes, idx << 10, 1024);
            }
            if (filled > 0) {
                System.arraycopy(chunk, 0, bytes, chunkCount << 10, filled);
            }
        } catch (Throwable ex) {
            try {
                stream.close();
                throw ex;
            } catch (Exception ex2) {
                return result;
            }
        }
        try {
            result = bytes;
            stream.close();
        } catch (Exception ex) {
            // the data is already read; a failed close is ignored
        }
        return result;
    }

	// Reads entry (n >>> 16) of the pak file numbered (n & 0xFFFF).
	private static byte[] loadPakResource(final int n) {
		byte[] array = null;
		// High half selects the entry and low half selects the file; for example 0x00030002 reads
		// entry 3 of /2.pak.
		final int n2 = n >>> 16;
		final int n3 = n & 0xFFFF;
		try {
			final DataInputStream openResource = openResource("/" + n3 + ".pak");
			int n4 = 0;
			int n5 = -1;
			try {
				// The file is a run of records, each an int length followed by that many bytes. n4
				// counts the bytes of the current record still unread, and n5 is the record index.
				while (true) {
					// With nothing left to skip, the next length is read, so a zero-length record
					// is passed over at once.
					if (n4 <= 0) {
						++n5;
						n4 = openResource.readInt();
						if (n2 == n5) {
							array = new byte[n4];
							openResource.readFully(array);
							break;
						}
					} else {
						// skip may consume fewer bytes than asked, so the loop keeps skipping
						// until the record body is used up.
						n4 -= openResource.skip(n4);
					}
				}
			} finally {
				openResource.close();
			}
		} catch (Exception ex) {}
		return array;
	}

	private static boolean saveRecord(final byte[] array, final String str) {
		RecordStore recordStore = null;
		try {
			try {
				// The store is dropped first so that a fresh single record is written; a failed
				// delete is ignored, and the existing record 1 is then overwritten instead.
				RecordStore.deleteRecordStore("MotoGP" + str);
			} catch (Exception ex) {}
			recordStore = RecordStore.openRecordStore("MotoGP" + str, true);
			try {
				if (recordStore.getNumRecords() != 0) {
					recordStore.setRecord(1, array, 0, array.length);
				} else {
					recordStore.addRecord(array, 0, array.length);
				}
			} finally {
				recordStore.closeRecordStore();
			}
			// True only when the write and the close both succeed; any exception, including a null
			// array, gives false.
			return true;
		} catch (Exception ex2) {
			return false;
		}
	}

	public static byte[] readRecord(final String str) {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			// Opens without creating the store, so a store that was never saved yields null rather
			// than an empty record.
			recordStore = RecordStore.openRecordStore("MotoGP" + str, false);
			try {
				record = recordStore.getRecord(1);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {}
		return record;
	}

	public final void stopPlayer(final int n) {
		synchronized (this.lock) {
			// Stops playback only for a non-negative id that matches the sound currently playing,
			// so a stale stop request leaves a newer sound running.
			if (n >= 0 & n == this.currentSound) {
				try {
					this.player.stop();
				} catch (Exception ex) {}
			}
		}
	}

	public final void removeSelection() {
		// Acts only in state 9 with sound on and a row selected; -1 in selectedRow means no
		// selection.
		if (this.valueCount == 9 && this.soundOn && this.selectedRow != -1) {
			this.flushPending();
			final int selectedRow = this.selectedRow;
			synchronized (this.lock) {
				if (selectedRow >= 0) {
					// -1 marks the row as cleared for whoever reads rowCounts under the same lock.
					this.rowCounts[selectedRow] = -1;
				}
			}
			this.runTask(this.selectedRow, 1);
		}
	}

	protected final void updateGameState() {
		this.flushPending();
		this.penalty = 0;
		// Levels are taken before any counter changes; they are compared with the values after the
		// update to detect a level change.
		int e3 = this.getTier(2, this.coinsOwned);
		int e4 = this.getTier(1, this.bestLevel);
		final int e5 = this.getTier(0, this.bestTime);
		if (this.loaded && this.clipX == 1) {
			this.sortedOrder(true);
			this.finished = true;
			// In advanced mode 1 the season runs for 17 counted races, and the call made after
			// racesDone reaches 17 is the one that finishes it.
			if (this.drawY < 17) {
				this.finished = false;
				++this.drawY;
			}
			if (this.finished) {
				// On finishing, the 18 item counts are snapshot into a new array, and addBonus(3)
				// scores the first count against the rest.
				this.highScores = new short[18];
				this.addBonus(3);
				if (this.getLevelIndex() == 0) {
					++this.coinsOwned;
				}
				System.arraycopy(this.itemCounts, 0, this.highScores, 0, 18);
			}
		}
		if (this.clipX == 1 && this.baseNotes[0] == 0) {
			++this.riderBonusA[this.areaWidth];
			++this.bestTime;
		}
		if (this.clipX == 2 && this.getTrackNumber() == 0) {
			++this.failures[this.areaWidth];
			++this.bestLevel;
		}
		if (this.clipX == 2) {
			this.lastSlot = this.areaWidth;
		}
		// A stored record of 0 means no record yet, so the first lap time is always taken, and
		// after that only a smaller one replaces it.
		if (this.clipX == 1 && (this.columnOffsets[this.areaWidth] > this.bestLapTime || this.columnOffsets[this.areaWidth] == 0)) {
			this.columnOffsets[this.areaWidth] = this.bestLapTime;
		}
		if (this.clipX == 2 && (this.rowOffsets[this.areaWidth] > this.bestLapTime || this.rowOffsets[this.areaWidth] == 0)) {
			this.rowOffsets[this.areaWidth] = this.bestLapTime;
		}
		if (this.clipX == 1) {
			int n7 = 0;
			final int bestScore;
			// Percentage applied to the points at the end, chosen by result: 0 gives 100, 1 gives
			// 60, 2 gives 30, 3 gives 20, 4 gives 40, 5 gives 60, 6 gives 80, and anything else
			// gives 100.
			switch (this.baseNotes[0]) {
				default: {
					bestScore = 100;
					break;
				}
				case 0: {
					bestScore = 100;
					break;
				}
				case 1: {
					bestScore = 60;
					break;
				}
				case 2: {
					bestScore = 30;
					break;
				}
				case 3: {
					bestScore = 20;
					break;
				}
				case 4: {
					bestScore = 40;
					break;
				}
				case 5: {
					bestScore = 60;
					break;
				}
				case 6: {
					bestScore = 80;
					break;
				}
			}
			// n7 is the thousand-band that bonusCount has reached, capped at 3000; it stays 0
			// below 1000.
			if (this.drawWidth >= 1000) {
				if (this.drawWidth >= 2000) {
					if (this.drawWidth >= 3000) {
						n7 = 3000;
					} else {
						n7 = 2000;
					}
				} else {
					n7 = 1000;
				}
			}
			int n8;
			// For results 0 to 2, points drop inside a band. For example, bonusCount 1500 gives 20
			// + (500 * -5 / 1000) = 18, and 2400 gives 15 - 2 = 13.
			if (this.baseNotes[0] <= 2) {
				switch (n7) {
					case 1000: {
						n8 = 20 + (this.drawWidth - n7) * -5 / 1000;
						break;
					}
					case 2000: {
						n8 = 15 + (this.drawWidth - n7) * -5 / 1000;
						break;
					}
					case 3000: {
						n8 = 10;
						break;
					}
					default: {
						n8 = 20;
						break;
					}
				}
			} else {
				// For worse results, the 1000 and 2000 bands give a loss. For example, bonusCount
				// 2400 gives -(10 + 2) = -12.
				switch (n7) {
					case 1000: {
						n8 = -(5 + (this.drawWidth - n7) * 5 / 1000);
						break;
					}
					case 2000: {
						n8 = -(10 + (this.drawWidth - n7) * 5 / 1000);
						break;
					}
					case 3000: {
						n8 = 15;
						break;
					}
					default: {
						n8 = 5;
						break;
					}
				}
			}
			if (this.dirty2) {
				n8 = Math.max(10, n8);
			}
			if (this.baseNotes[0] == 0) {
				// bonusCoins counts consecutive wins and maxStreak keeps the longest. From the
				// third straight win on, the points are doubled.
				if (++this.bonusCoins > this.maxStreak) {
					this.maxStreak = this.bonusCoins;
				}
				if (this.bonusCoins >= 3) {
					n8 <<= 1;
				}
			} else {
				this.bonusCoins = 0;
			}
			if (this.baseNotes[0] <= 2) {
				// bestScore counts consecutive results above 2; a top-3 result after three or more
				// of those adds 10 and resets the run.
				if (this.bestScore >= 3) {
					n8 += 10;
				}
				this.bestScore = 0;
			} else {
				++this.bestScore;
			}
			if (this.finished) {
				// Multiplies the points by ten, since n8 + 9 * n8; for example, 20 becomes 200.
				n8 += 18 * n8 / 2;
			}
			// For example, result 1 with bonusCount 500 and no streak gives n8 = 20 and bonus4 =
			// 20 * 60 / 100 = 12.
			this.bonus4 = n8 * bestScore / 100;
			if (this.drawHeight < this.drawWidth + this.bonus4) {
				this.drawHeight = this.drawWidth + this.bonus4;
			}
			this.drawWidth += this.bonus4;
		}
		// penalty ends as the highest new level among the three counters whose level changed, or 0
		// when none changed.
		final int e8 = this.getTier(0, this.bestTime);
		if (e5 != e8) {
			this.penalty = e8;
		}
		final int e6 = this.getTier(2, this.coinsOwned);
		if (e3 != e6) {
			if (this.penalty < e6) {
				this.penalty = e6;
			}
		}
		final int e7 = this.getTier(1, this.bestLevel);
		if (e4 != e7) {
			if (this.penalty < e7) {
				this.penalty = e7;
			}
		}
		this.canAct(1);
		if (this.clipX == 1) {
			GameCanvas2.instance.prepareMenu(11);
		} else if (this.clipX == 2) {
			GameCanvas2.instance.prepareMenu(2);
		}
	}

	protected final void handleEvent(final int n, final int n2, final int n3) {
		// n3 == 0 selects the first branch of each event. For event 6 the other branch also uses
		// n3 as an index into indexMap2.
		final boolean b = n3 == 0;
		switch (n) {
			case 0: {
				if (b) {
					this.setState2(10);
					break;
				}
				break;
			}
			case 6: {
				// Event 6 is ignored unless state is 9. lanePositions holds bonusTimer stamps per
				// index, and 0 means no stamp.
				if (this.valueCount == 9) {
					if (b) {
						this.lastSpawn = n2;
						if (!this.gameOver) {
							if (this.clipX == 1 && this.baseNotes[0] == 0) {
								this.lanePositions[this.lastSpawn] = 0;
								this.bestTimes[this.lastSpawn] = this.clipY - this.baseTime;
								break;
							}
							this.collisionTimer = 5000;
							this.setFlag(2);
							this.setFlag(8);
							if (this.clipX == 2) {
								// The elapsed time is the current bonusTimer minus the stored
								// stamp; for example, 12000 - 9000 gives 3000.
								this.elapsedDelta = this.clipY - this.lanePositions[this.lastSpawn];
								this.elapsedBase = this.lanePositions[this.lastSpawn];
								this.nextEvent = this.keyCodes[0];
								break;
							}
							if (this.clipX == 1) {
								if (this.lanePositions[this.lastSpawn] != 0) {
									this.elapsedDelta = this.clipY - this.lanePositions[this.lastSpawn];
									this.lanePositions[this.lastSpawn] = 0;
									// Index 0 does not subtract baseTime, so its base is measured
									// from zero.
									this.elapsedBase = this.clipY - ((this.lastSpawn == 0) ? 0 : this.baseTime) - this.elapsedDelta;
								} else {
									// With no stamp to measure from, the timer is set to -1 rather
									// than 5000.
									this.collisionTimer = -1;
									this.lanePositions[this.lastSpawn] = 0;
								}
								this.bestTimes[this.lastSpawn] = this.clipY - this.baseTime;
								break;
							}
							break;
						} else {
							this.lastSpawn = n2;
							this.collisionTimer = 5000;
							this.setFlag(2);
							this.setFlag(8);
							this.elapsedDelta = this.clipY - this.baseTime;
							this.lanePositions[this.lastSpawn] = this.clipY - this.baseTime;
						}
						break;
					} else if (this.clipX == 1) {
						this.lanePositions[n2] = this.clipY;
						this.nextEvent = GameCanvas2.indexMap2[n3];
						break;
					}
					break;
				}
				break;
			}
			case 7: {
				if (!b) {
					// Only the first time for a rider is kept, because 0 means not yet recorded.
					if (this.riderRaceTimes[n2] == 0) {
						this.riderRaceTimes[n2] = this.clipY;
					}
					this.bestTime2 = 5000;
					break;
				}
				break;
			}
		}
	}

	private void changeScreen(final int n, final int n2) {
		// The case is picked by n2 and then refined by n. Most branches either set a screen
		// directly or queue ids through enqueue in the order written.
		switch (n2) {
			case 3: {
				if (n == 2 || n == 10) {
					this.setScreen(4);
					this.runTask(0, 1);
				} else if (n == 1) {
					if (this.keyCount == -1) {
						this.setScreen(0);
					} else {
						this.setScreen(1);
					}
				} else if (n == 7) {
					this.setScreen(5);
				} else if (n == 8) {
					this.setScreen(1);
				} else if (n == 9) {
					this.setScreen(this.frameCount);
				}
				break;
			}
			case 4: {
				if (n == 5 || n == 6) {
					if (n == 5) {
						this.flushPending();
					}
					this.setScreen(25);
				}
				break;
			}
			case 5:
			case 6:
			case 10: {
				if (n2 == 6) {
					this.bufferImage = null;
					this.blinkStarted = false;
					// Unless n is 4, the menus and both MenuModel caches are cleared before the
					// fixed list of ids is queued again.
					if (n != 4) {
						this.clearMenu();
						this.decrementCursor();
						if (n == 3) {
							this.clearMenu();
							this.firstModel = null;
							this.secondModel = null;
							this.thirdModel = null;
						}
						MenuModel.clearCache();
						MenuModel.clearPool();
						this.enqueueEvent(27);
						this.enqueueEvent(26);
						this.enqueueEvent(19);
						this.enqueueEvent(21);
						this.enqueueEvent(20);
						this.enqueueEvent(22);
						this.enqueueEvent(6);
						this.enqueueEvent(7);
						this.enqueueEvent(8);
						this.enqueueEvent(9);
						this.enqueueEvent(10);
						this.enqueueEvent(11);
						this.enqueueEvent(12);
						this.enqueueEvent(13);
						this.enqueueEvent(14);
						this.enqueueEvent(15);
						this.enqueueEvent(16);
						this.enqueueEvent(17);
						this.enqueueEvent(18);
						this.enqueueEvent(23);
						this.enqueueEvent(25);
						this.enqueueEvent(24);
						this.enqueueEvent(5);
					}
					// Runs for every n on screen 6, so sound id 0 stops and the texts are dropped
					// even when n is 4.
					this.stopPlayer(0);
					this.messageText = null;
					this.footerText = null;
				} else if (n2 == 5) {
					if (n == 6) {
						if (this.loaded && this.clipX == 1) {
							this.setState2(1);
						} else {
							this.setState2(2);
						}
					}
					else if (n == 4) {
						this.stopPlayer(0);
					}
				} else if (n2 == 10) {
					// Outside advanced mode, the next screen comes from advanceStage.
					if (this.loaded) {
						if (n == 3 && this.finished) {
							this.setScreen(35);
						} else {
							this.setScreen(31);
						}
					}
					else {
						this.setScreen(this.advanceStage());
					}
				}
				break;
			}
			case 2:
			case 11: {
				if (n == 4 || n == 5 || n == 6) {
					this.releaseResources();
					this.clearMenu();
				}
				this.messageText = null;
				this.footerText = null;
				this.enqueueEvent(4);
				if (n2 == 11) {
					this.enqueueEvent(36);
					break;
				}
				break;
			}
			case 7:
			case 8: {
				this.enqueueEvent(0);
				this.enqueueEvent(4);
				break;
			}
			case 1: {
				this.enqueueEvent(29);
				this.enqueueEvent(33);
				this.enqueueEvent(1);
				this.enqueueEvent(2);
				this.enqueueEvent(34);
				this.enqueueEvent(31);
				this.enqueueEvent(0);
				this.enqueueEvent(31);
				this.enqueueEvent(30);
				this.enqueueEvent(32);
				this.enqueueEvent(3);
				this.enqueueEvent(4);
				this.enqueueEvent(35);
				this.enqueueEvent(28);
				break;
			}
			case 9: {
				this.setScreen(2);
				break;
			}
		}
	}

	// Maps a key code to its slot in cacheFlags; state 1 sets it, other states are or-ed into a held key.
	private void setKeyState(final int n, final int n2) {
		// Digits 0 to 9 map to slots 0 to 9, 42 maps to 10, 35 maps to 11, and the negative codes
		// map to slots 14 to 22. Any other code gives -1 and is ignored; for example, a slot
		// holding 1 becomes 3 after n2 = 2.
		final int n3 = (n >= 48 && n <= 57) ? (n - 48) : ((n == 42) ? 10 : ((n == 35) ? 11 : ((n == -1) ? 15 : ((n == -2) ? 16 : ((n == -3) ? 17 : ((n == -4) ? 18 : ((n == -5) ? 14 : ((n == -6) ? 21 : ((n == -7) ? 22 : ((n == -8) ? 19 : ((n == -11) ? 20 : -1)))))))))));
		synchronized (this.syncLock) {
			if (n3 != -1) {
				if (n2 == 1) {
					this.rawData[n3] = (byte) n2;
				} else if (this.rawData[n3] != 0) {
					final byte[] cacheFlags = this.rawData;
					final int n4 = n3;
					cacheFlags[n4] |= (byte) n2;
				}
			}
		}
	}

	protected final void releaseResources() {
		this.cellFlags = null;
		this.tileWidths = null;
		this.flagTable = null;
		this.deltas = null;
		this.drawList = null;
		this.firstSegment = null;
		this.endIndex = null;
		this.sectorIds = null;
		this.carSprites = null;
		this.eventOffset = null;
		this.eventKind = null;
		this.eventPos = null;
		this.heights = null;
		this.linkedEvent = null;
		this.tileKeys = null;
		this.cellDistances = null;
		this.states = null;
		this.models = null;
		this.eventParam = null;
		this.colTable = null;
		this.byteTable = null;
		this.menuItems2 = null;
		this.cachedShorts = null;
		this.arrowPoints = null;
		this.eventDecay = null;
		this.dataBlock = null;
		this.carDamage = null;
		this.carPositions = null;
		this.bandColors = null;
		// carSprites2, positions and bestPositions must have at least carCount entries, panels at
		// least 10 and gridValues at least 135.
		for (int i = 0; i < this.lineCount; ++i) {
			this.carSprites2[i] = null;
			this.positions[i] = null;
			this.valueGrid[i] = null;
		}
		for (int j = 0; j < 10; ++j) {
			this.panels[j] = null;
		}
		this.carSpeeds = null;
		this.actionOrder = null;
		this.valueList = null;
		this.carTraction = null;
		this.maxSpeeds = null;
		// The offsets are static, so clearing them affects every user of the class and not just
		// this instance.
		GameCanvas2.cachedOffsets = null;
		this.activeView = null;
		this.mainSprite = null;
		for (int k = 0; k < 135; ++k) {
			this.gridValues[k] = null;
		}
		this.headerFont = null;
	}

	// Takes the player out of the grid and puts them back at a slot chosen by level, or at random outside advanced mode.
	protected final void placePlayerOnGrid() {
		this.setLevelData(this.areaWidth, (int[]) null);
		int i;
		// i stops at the player's index, or at 17 when the id is absent; shifting left then leaves
		// the last entry duplicated until the insert below.
		for (i = 0; i < 17 && this.keyCodes[i] != this.drawX; ++i) {}
		for (; i < 17; ++i) {
			this.keyCodes[i] = this.keyCodes[i + 1];
		}
		int slot;
		if (GameCanvas2.currentLevel != 0) {
			// The slot is the first index whose bestRaceTimes entry exceeds currentLevel. For
			// example, with times 5, 10, 20 and level 12 the slot is 2; level 0 always places the
			// player last.
			for (slot = 0; slot < 17 && GameCanvas2.bestScores[slot] <= GameCanvas2.currentLevel; ++slot) {}
		} else {
			slot = 17;
		}
		if (slot >= 18) {
			slot = 17;
		}
		if (!this.loaded) {
			slot = randomRange(0, 18);
		}
		// Shifting right from the end opens the chosen slot. count records it, and addBonus(2)
		// scores it.
		for (int j = 17; j > slot; --j) {
			this.keyCodes[j] = this.keyCodes[j - 1];
		}
		this.keyCodes[slot] = this.drawX;
		GameCanvas2.count = slot;
	}

	protected final void addBonus(final int n) {
		switch (n) {
			case 1: {
				// Only results 0, 1 and 2 earn 65, 55 and 50; any other result adds nothing.
				switch (this.baseNotes[0]) {
					case 0: {
						this.keyIndex += 65;
						break;
					}
					case 1: {
						this.keyIndex += 55;
						break;
					}
					case 2: {
						this.keyIndex += 50;
						break;
					}
				}
				break;
			}
			case 2: {
				switch (GameCanvas2.count) {
					case 0: {
						this.keyIndex += 70;
						break;
					}
					case 1: {
						this.keyIndex += 60;
						break;
					}
					case 2: {
						this.keyIndex += 50;
						break;
					}
				}
				break;
			}
			case 3: {
				final short[] counts = this.itemCounts;
				final int n2 = counts[0];
				int n3 = 0;
				// Counts the later entries that are strictly greater than the first. For example,
				// counts 40, 50, 30 give 1 and so 250, while three or more give nothing.
				for (int i = 1; i < counts.length; ++i) {
					if (n2 < counts[i]) {
						++n3;
					}
				}
				switch (n3) {
					case 0: {
						this.keyIndex += 300;
						break;
					}
					case 1: {
						this.keyIndex += 250;
						break;
					}
					case 2: {
						this.keyIndex += 200;
						break;
					}
				}
				break;
			}
			default: {
			}
		}
	}

	// Each draw list entry takes 10 ints; returns the entry index, or -1 when the list is full.
	private int addEventEntry(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final int n8, final int n9, final int n10) {
		// An entry is refused when 45 entries already exist or when n6 is -1.
		if (this.entryCount < 45 && n6 != -1) {
			final int n11 = (b ? (this.entryCount * 10) : ((this.entryCount - this.firstEvent) * 10));
			// A front entry is inserted just before the tail block, so the whole tail moves up by
			// one entry. For example, with entryCount 5 and firstEvent 2, the new entry lands at 3
			// and the old entries 3 and 4 move to 4 and 5.
			if (!b && this.firstEvent > 0) {
				System.arraycopy(this.drawList, n11, this.drawList, n11 + 10, this.firstEvent * 10);
			}
			this.drawList[n11 + 0] = n2;
			this.drawList[n11 + 1] = n3;
			this.drawList[n11 + 2] = n4;
			this.drawList[n11 + 8] = n5;
			this.drawList[n11 + 3] = n6;
			this.drawList[n11 + 4] = n7;
			this.drawList[n11 + 9] = n;
			this.drawList[n11 + 5] = 0;
			if (n8 != 0) {
				// Slots 5 to 7 are filled only for a nonzero n8. A slot 2 that is not positive
				// gets the fixed marker in all three, and otherwise n8 to n10 are stored.
				if (this.drawList[n11 + 2] <= 0) {
					this.drawList[n11 + 5] = -21555;
					this.drawList[n11 + 6] = -21555;
					this.drawList[n11 + 7] = -21555;
				} else {
					this.drawList[n11 + 5] = n8;
					this.drawList[n11 + 6] = n9;
					this.drawList[n11 + 7] = n10;
				}
			}
			++this.entryCount;
			if (b) {
				++this.firstEvent;
			}
			return n11 / 10;
		}
		return -1;
	}

    public final void scrollTiles(int mode, int car) {
        // A car index of -1 is treated as car 0.
        if (car == -1) {
            car = 0;
        }
        int eventCount = this.states.length;
        int segmentCount = this.cellFlags.length;
        int currentPos = this.getPosition(car)[1] % this.cycleLength;
        int basePos = this.valueGrid[car][1] % this.cycleLength;
        // Moves a wrapped current position past the base position, so the covered span is
        // positive; with cycleLength 1000, base 950 and current 20, currentPos becomes 1020.
        if (currentPos < basePos) {
            currentPos += this.cycleLength;
        }
        int dist = 0;
        int startIdx = 0;
        int travelled = this.getPosition(car)[1] - this.valueGrid[car][1];
        // Finds the first segment whose running total of widths passes basePos, then removes that
        // width so dist is the segment's start; with widths 300 and 400 and basePos 500, startIdx
        // is 1, dist is 300 and localDist becomes 200.
        for (int i = 0; i < segmentCount; ++i) {
            if ((dist += this.tileWidths[this.cellFlags[i]]) > basePos) {
                startIdx = i;
                dist -= this.tileWidths[this.cellFlags[i]];
                break;
            }
        }
        int tileIdx = this.cellFlags[startIdx];
        int tileW = this.tileWidths[tileIdx];
        int localDist = basePos - dist;
        // These two checks apply only to cars other than 0 whose base lies in the last segment,
        // and only once base plus distance travelled reaches that segment's width.
        if (car != 0 && this.baseNotes[car] == 0 && startIdx == segmentCount - 1 && basePos + travelled >= tileW) {
            this.handleEvent(6, 0, car);
        }
        if (car != 0 && this.baseNotes[0] == this.lineCount - 1 && startIdx == segmentCount - 1 && basePos + travelled >= tileW) {
            this.handleEvent(7, car, car);
        }
        // Brings localDist back inside a tile by stepping forward through segments, wrapping to
        // the first segment when needed.
        while (localDist >= tileW) {
            localDist -= tileW;
            tileIdx = this.cellFlags[startIdx = (startIdx + 1) % segmentCount];
            tileW = this.tileWidths[tileIdx];
        }
        // i is the distance still to cover, measured from the start of the current segment. Unlike
        // the loop above, this one stops at the last segment instead of wrapping.
        int i = currentPos - dist;
        while (startIdx < segmentCount && i > 0) {
            int seg = Math.min(tileW, i);
            for (int j = 0; j < eventCount; ++j) {
                if (this.tileKeys[j] != tileIdx) continue;
                int pos = this.cellDistances[j];
                // An event fires when its offset in the tile lies between localDist and seg, with
                // both ends included.
                if (pos < localDist || pos > seg) continue;
                this.handleEvent(this.states[j], j + 1, car);
            }
            // Later segments are entered at their start, so their lower bound is zero.
            localDist = 0;
            i -= tileW;
            if (++startIdx == segmentCount) break;
            tileIdx = this.cellFlags[startIdx];
            tileW = this.tileWidths[tileIdx];
        }
    }

    /**
     * Steps the frame of the active animation from the pressed keys.
     */
    public final void updateSprite() {
        if (this.activeSprite != -1) {
            int animBase = this.activeSprite << 3;  // Each animation has 8 slots

            // Slot 6 chooses which pair of key masks is tested; each mask is passed whole to
            // hasAnyUnlocked.
            boolean alternateKeys = (this.animFrames[animBase + 6] == 1);

            short currentFrame = this.animFrames[animBase];
            short frameLimit = this.animFrames[animBase + 2];
            short prevFrame = this.animFrames[animBase + 5];
            short animEnd = this.animFrames[animBase + 4];
            short animStep = this.animFrames[animBase + 1];
            boolean pageStep = (this.animFrames[animBase + 7] == 1);

            // Increase keys take priority over decrease keys, which take priority over the page
            // step. The frame is clamped to frameLimit going up and to 0 going down.
            int increaseKeys = alternateKeys ? 262208 : 65792;
            if (!this.hasAnyUnlocked(increaseKeys)) {
                int decreaseKeys = alternateKeys ? 131088 : 32772;
                if (!this.hasAnyUnlocked(decreaseKeys)) {
                    if (pageStep && this.hasAnyUnlocked(16416)) {
                        // A page step moves by animStep but never past animEnd - 1; with current
                        // 3, step 4 and end 10 the frame becomes 7.
                        if (currentFrame < animEnd - animStep) {
                            prevFrame = currentFrame;
                            currentFrame = (short) Math.min(currentFrame + animStep, animEnd - 1);
                        } else {
                            prevFrame = currentFrame;
                        }
                    }
                } else {
                    prevFrame = currentFrame;
                    currentFrame = (short) Math.max(currentFrame - 1, 0);
                }
            } else if (currentFrame < frameLimit) {
                prevFrame = currentFrame;
                currentFrame = (short) Math.min(currentFrame + 1, frameLimit);
            } else {
                prevFrame = currentFrame;
            }

            // Slot 5 receives the frame from before this step. It equals the new frame when a key
            // was held at a limit, and keeps its old value when no key was held.
            this.animFrames[animBase + 5] = prevFrame;
            this.animFrames[animBase] = currentFrame;
        }
    }

    /**
     * Advances the active animation by one step, stopping a step before its end.
     */
    public final void snapSprite() {
        // Unlike updateSprite there is no -1 check, so this must only be called while an animation
        // is active.
        int animBase = this.activeSprite << 3;

        short currentFrame = this.animFrames[animBase];
        short animEnd = this.animFrames[animBase + 4];
        short animStep = this.animFrames[animBase + 1];

        short targetFrame;
        if (currentFrame < animEnd - animStep) {
            // The cap is animEnd - animStep, not animEnd - 1; with current 3, step 4 and end 10
            // the frame becomes 6.
            targetFrame = (short) Math.min(currentFrame + animStep, animEnd - animStep);
        } else {
            targetFrame = currentFrame;
        }

        this.animFrames[animBase + 5] = currentFrame;
        this.animFrames[animBase] = targetFrame;
    }

    private int computeGain(boolean flag, int i, int j) {
        // Indexes past the board are clamped to the last entry, and -1 (no road row projected
        // yet, on the race's first frame) to the first.
        int k = Math.max(0, Math.min(i, boardSize - 1));
        // The weight comes from the entry's damage, shifted into 12-bit fixed point, minus
        // lastTick. It is capped at 2048, and 4096 is passed with it to blendColor.
        int l = MenuModel.mulDiv((this.carDamage[k] << 12) - this.areaY, 2048, 0x46000);
        if (l > 2048) {
            l = 2048;
        }
        // The segment's flag byte picks a four-colour group starting at coefficient 4, 8 or 12;
        // when both tested bits are set, the later test wins.
        byte byte0 = this.dataBytes[this.dataBlock[k]];
        int i1 = 4;
        if (!flag) {
            if ((byte0 & 0x20) != 0) {
                i1 = 8;
            }
            // The byte is sign-extended, so this mask is non-zero exactly when bit 7 of the flag
            // byte is set.
            if ((byte0 & 0xffffff80) != 0) {
                i1 = 12;
            }
        } else {
            if ((byte0 & 0x10) != 0) {
                i1 = 8;
            }
            if ((byte0 & 0x40) != 0) {
                i1 = 12;
            }
        }
        // j % 4 picks a colour within the group, which is blended with coefficients[16].
        return blendColor(coefficients[i1 + j % 4], coefficients[16], 0, l, 4096);
    }

    private int getDirectionIndex() {
        // i is scale * 8, the outer half-width, and j is two fifteenths of it; with scale 15, i is
        // 120 and the inner threshold i - j is 104.
        int i = this.scale * 32768 >> 12;
        int j = (i << 1) / 15;
        int k = 0;
        byte byte0 = this.dataBytes[this.currentRingByte()];
        // Between the inner and outer thresholds the result is 4 only when flag bit 1 is set (left
        // side) or flag bit 2 is set (right side).
        if (this.getFirstPosition()[0] < (-(i - j))) {
            if ((byte0 & 1) != 0) {
                k = 4;
            }
        } else if (this.getFirstPosition()[0] > i - j && (byte0 & 2) != 0) {
            k = 4;
        }
        // Past the outer threshold the result is 1, 2 or 3, chosen by that side's flag bits;
        // within it the result is k, either 0 or 4.
        if (this.getFirstPosition()[0] < -i) {
            if ((byte0 & 4) != 0) {
                return 1;
            }
            if ((byte0 & 0x40) != 0) {
                return 2;
            }
            if ((byte0 & 0x10) == 0) {
                return 1;
            }

        } else if (this.getFirstPosition()[0] > i) {
            if ((byte0 & 8) != 0) {
                return 1;
            }
            // Same sign-extension test as in computeGain, so this checks bit 7 of the flag byte.
            if ((byte0 & 0xffffff80) != 0) {
                return 2;
            }
            if ((byte0 & 0x20) == 0) {
                return 1;
            }

        } else {
            return k;
        }
        return 3;
    }

    // 25735 is 2*pi in 12-bit fixed point
    private int applyDrift(int i, int buf1[], int buf2[], int buf3[], int j) {
        // The returned yaw grows with distance j and shrinks as the curve radius grows, and it
        // takes the sign of the radius.
        int k = 0;

        if (this.flagTable[i] != 0) {
            int l = this.flagTable[i];
            k = MenuModel.mulDiv(j, 25735, MenuModel.fixedMul(Math.abs(l), 25735));
            if (l < 0) {
                k = -k;
            }
            // Only the segment at the current ring position records its yaw in lastOffset.
            if (i == this.currentRingByte()) {
                this.lastOffset = k;
            }
            // cp is a pooled copy of buf3 used as scratch while buf3 and buf1 are turned by the
            // same yaw; it is released once both are done.
            int cp[] = MenuModel.cloneVector(buf3);
            MenuModel.rotateYaw(cp, k, buf3);
            MenuModel.copyVector(buf1, cp);
            MenuModel.rotateYaw(cp, k, buf1);
            MenuModel.releaseVector(cp);
        }

        if (this.deltas[i] != 0) {
            int i1 = this.deltas[i];
            int j1 = MenuModel.mulDiv(j, 25735, MenuModel.fixedMul(Math.abs(i1), 25735));
            // Pitch takes the opposite sign to the slope, and unlike the yaw it is not returned.
            if (i1 > 0) {
                j1 = -j1;
            }
            int cp[] = MenuModel.cloneVector(buf3);
            MenuModel.rotatePitch(cp, j1, buf3);
            MenuModel.copyVector(buf2, cp);
            MenuModel.rotatePitch(cp, j1, buf2);
            MenuModel.releaseVector(cp);
        }
        return k;
    }

    private void computeTrajectory(int i, int buf1[], int buf2[], int buf3[], int buf4[], int buf5[], int k, int l, int i1, int j1, long l1, int buf6[]) {
        // The end point in buf5 is buf1 plus buf4, buf2 and buf3, each scaled by its own factor.
        int k1 = curveValue(i, k, l, j1, false);
        int scaledBuf[] = MenuModel.newVector(0, 0, 0);
        MenuModel.scaleVector(buf4, k1, scaledBuf);
        int cp1[] = scaledBuf;
        int l2 = curveSpeedDelta(i, k1, i1);
        int deltaBuf[] = MenuModel.newVector(0, 0, 0);
        MenuModel.scaleVector(buf2, l2, deltaBuf);
        int i3 = smoothDelta(i, k1, l1);
        int cp3[] = MenuModel.newVector(0, 0, 0);
        MenuModel.scaleVector(buf3, i3, cp3);
        int cp2[] = cp3;
        MenuModel.addVectors(cp1, deltaBuf, buf5);
        MenuModel.addVectors(buf5, cp2, buf5);
        MenuModel.addVectors(buf1, buf5, buf5);
        // cp1 and cp2 alias the scaled vectors, so these three calls release every pooled vector
        // taken above.
        MenuModel.releaseVector(cp1);
        MenuModel.releaseVector(deltaBuf);
        MenuModel.releaseVector(cp2);
        if (this.flagTable[i] != 0) {
            // The curve centre lies along buf2 at the signed radius from buf1; gainOffset records
            // the angle of buf1 around that centre.
            int centerZ = buf1[2] + MenuModel.fixedMul(buf2[2], this.flagTable[i]);
            int centerX = buf1[0] + MenuModel.fixedMul(buf2[0], this.flagTable[i]);
            int radius = Math.abs(this.flagTable[i]);
            this.gainOffset = MenuModel.arcAngle(MenuModel.fixedDiv(buf1[2] - centerZ, radius), false);

            // When the step from buf1 to buf5 crosses the centre's x, buf6 is placed on the circle
            // at a distance of radius from the centre in z, and its height is interpolated using
            // the angle left to a quarter turn.
            if ((buf1[0] >= centerX && centerX >= buf5[0] || buf1[0] <= centerX && centerX <= buf5[0]) && (buf1[2] >= centerZ || centerZ <= buf5[2])) {
                int remainingAngle = Math.abs(6433 - this.gainOffset);
                int tileAngle = MenuModel.fixedDiv(this.tileWidths[i], radius);
                buf6[2] = centerZ + Math.abs(this.flagTable[i]);
                buf6[0] = centerX;
                buf6[1] = interpolateLong(buf1[1], buf5[1], 0, remainingAngle, tileAngle);
            } else {
                MenuModel.copyVector(buf5, buf6);
            }
        } else {
            MenuModel.copyVector(buf5, buf6);
        }
    }

    private void computeSpriteOffset(int buf1[], int buf2[], int i, int j, int k, int buf3[], int buf4[], int buf5[], int buf6[]) {
        if (i == this.cellFlags[this.areaX]) {
            // On the current segment, distances are measured from lastTick rather than from the
            // segment start.
            j -= this.areaY;
        }
        // The slope squared, in 12-bit fixed point, feeds smoothDelta for the height term.
        long l = this.deltas[i] * (long) this.deltas[i] >> 12;
        if (this.flagTable[i] != 0) {
            int i1 = this.flagTable[i];
            // j1 is the arc angle. k1 and k2 are the forward offsets on the centre line and on the
            // line shifted sideways by k, and l2 is the sideways offset from the same arc.
            int j1 = MenuModel.fixedDiv(j, Math.abs(i1));
            int k1 = Math.abs(i1 * MenuModel.sin(j1) >> 12);
            int j2 = i1 - k;
            int k2 = Math.abs(j2 * MenuModel.sin(j1) >> 12);
            int l2 = i1 - MenuModel.fixedMul(j2, MenuModel.cos(j1));

            // 6433 is pi/2 in 12-bit fixed point
            if (j1 > 6433) {
                k1 = Math.abs(i1 * MenuModel.sin(6433) >> 12);
                k2 = Math.abs(MenuModel.fixedMul(j2, MenuModel.sin(6433)));
                l2 = i1 - MenuModel.fixedMul(j2, MenuModel.cos(6433)) + (j2 * (j1 - 6433) >> 12);
            }

            int cp1[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf6, k2, cp1);
            int cp4[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf4, l2, cp4);
            int l3 = smoothDelta(i, k1, l);
            int cp5[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf5, l3, cp5);
            MenuModel.addVectors(cp1, cp5, cp1);
            MenuModel.releaseVector(cp5);
            MenuModel.addVectors(cp1, cp4, cp1);
            MenuModel.addVectors(cp1, buf3, cp1);

            if (buf2 != null) {
                buf2[0] = cp1[0];
                // World height is lifted by 16384 - baseOffset, and the same lift is used for
                // projection.
                buf2[1] = cp1[1] + 16384 - baseOffset;
                buf2[2] = cp1[2];
            }
            buf1[2] = cp1[2];
            buf1[0] = projectX(cp1[0], cp1[2]);
            // buf1 holds the projected screen coordinates plus the depth; buf2 is optional and
            // gets the world position.
            buf1[1] = getURI(cp1[1] + 16384 - baseOffset, cp1[2]);

            MenuModel.releaseVector(cp4);
            MenuModel.releaseVector(cp1);
        } else {
            int cp1[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf6, j, cp1);

            int i1 = smoothDelta(i, j, l);
            int cp2[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf5, i1, cp2);
            MenuModel.addVectors(cp1, cp2, cp1);
            MenuModel.releaseVector(cp2);
            MenuModel.addVectors(cp1, buf3, cp1);

            // On a straight segment, the offset k is applied at right angles to buf6 in the x-z
            // plane: buf6[2]*k goes to x and -buf6[0]*k goes to z.
            int j1 = buf6[2] * k >> 12;
            int k1 = (-buf6[0] * k) >> 12;
            cp1[2] += k1;

            if (buf2 != null) {
                buf2[0] = cp1[0] + j1;
                buf2[1] = cp1[1] + 16384 - baseOffset;
                buf2[2] = cp1[2];
            }

            buf1[0] = projectX(cp1[0] + j1, cp1[2]);
            buf1[1] = getURI(cp1[1] + 16384 - baseOffset, cp1[2]);
            buf1[2] = cp1[2];

            MenuModel.releaseVector(cp1);
        }
    }

    public final void setLevelData(int level, int buf[]) {
        // The seeds are rebuilt when level is -1, when a buffer is supplied, or when there is no
        // buffer and lastSlot is -1. Otherwise the existing seeds and currentLevel are kept.
        if(level == -1 || buf == null && this.lastSlot == -1 || buf != null) {
            this.keyCodes = new int[18];
            for(int i = 0; i < 18; i++)
                this.keyCodes[i] = -1;

            if(buf == null) {
                // The level's triple from shortTable fills the first three slots; the remaining 15
                // values are placed into free slots chosen by randomRange, retrying until an empty
                // slot comes up.
                int l = (codeTable[level] * 3);  // 3 entries per level
                this.keyCodes[0] = hintText[l];
                this.keyCodes[1] = hintText[l + 1];
                this.keyCodes[2] = hintText[l + 2];
                int ai[] = new int[18];
                for(int i1 = 0; i1 < 18; i1++)
                    ai[i1] = i1;

                ai[this.keyCodes[0]] = -1;
                ai[this.keyCodes[1]] = -1;
                ai[this.keyCodes[2]] = -1;
                for(int j1 = 0; j1 < 18; j1++)
                    if(ai[j1] != -1) {
                        int k1;
                        do
                            k1 = randomRange(2, 18);
                        while(this.keyCodes[k1] != -1);
                        this.keyCodes[k1] = j1;
                        ai[j1] = -1;
                    }
            } else {
                // A supplied buffer must hold at least 18 seeds.
                for(int j = 0; j < 18; j++)
                    this.keyCodes[j] = buf[j];
            }
            currentLevel = 0;
        }
        // Targets start at 115% of the level's ammo value and rise by 2000 per step; ammo 1000
        // gives 1150, 3150 and 5150. For a negative level the array stays all zeros.
        bestScores = new int[18];
        if(level >= 0) {
            bestScores[0] = (this.columnOffsets[level] * 115) / 100;
            for(int l1 = 1; l1 < 18; l1++)
                bestScores[l1] = bestScores[l1 - 1] + 2000;

        }
    }

    public final boolean saveGame(int slot) {
        // The slot is only range-checked; every save goes to record "a".
        if(slot > 4 || !this.canSaveState)
            return false;
        boolean flag = false;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The write order here is the record format, so reading it back depends on the same
            // order and widths. A null label makes writeUTF throw, and the save then returns
            // false.
            dataOutputStream.writeUTF(new String(this.statusText));
            dataOutputStream.writeUTF(new String(this.getDisplayText(false)));
            dataOutputStream.writeInt(this.modelCount);
            dataOutputStream.writeUTF(this.primaryText);
            dataOutputStream.writeUTF(this.secondaryText);
            dataOutputStream.writeInt(this.drawAnchor);
            dataOutputStream.writeInt(this.drawY);
            short[] ai = this.itemCounts;
            for(int i = 0; i < 18; i++)
                dataOutputStream.writeShort(ai[i]);

            dataOutputStream.writeInt(this.drawWidth);
            dataOutputStream.writeInt(this.drawHeight);
            dataOutputStream.writeInt(this.bestScore);
            dataOutputStream.writeInt(this.bonusCoins);
            dataOutputStream.writeInt(this.maxStreak);
            dataOutputStream.writeInt(this.keyIndex);
            dataOutputStream.writeInt(this.bestTime);
            dataOutputStream.writeInt(this.bestLevel);
            dataOutputStream.writeInt(this.coinsOwned);
            // The literal 18 is written ahead of the eighteen fuel and ammo pairs.
            dataOutputStream.writeInt(18);
            dataOutputStream.writeInt(level);
            for(int j = 0; j < 18; j++) {
                dataOutputStream.writeInt(this.rowOffsets[j]);
                dataOutputStream.writeInt(this.columnOffsets[j]);
            }
            dataOutputStream.writeInt(bonus5);
            for(int k = 0; k < shortValues.length; k++)
                dataOutputStream.writeShort(shortValues[k]);

            dataOutputStream.writeInt(this.lastSlot);
            for(int l = 0; l < 18; l++)
                dataOutputStream.writeInt(this.keyCodes != null ? this.keyCodes[l] : 0);

            for(int i1 = 0; i1 < 18; i1++) {
                // writeShort keeps only the low 16 bits of these int values.
                dataOutputStream.writeShort(this.riderBonusA[i1]);
                dataOutputStream.writeShort(this.failures[i1]);
            }
            dataOutputStream.writeBoolean(this.finished);
            for(int j1 = 0; j1 < 18; j1++) {
                for(int k1 = 0; k1 < 4; k1++)
                    dataOutputStream.writeInt(this.cellGrid[j1][k1]);

            }
            dataOutputStream.writeInt(currentLevel);
            dataOutputStream.flush();
            byte[] abyte0 = byteArrayOutputStream.toByteArray();
            flag = saveRecord(abyte0, "a");
        } catch(Exception exception) {
            try {
                dataOutputStream.close();
            } catch(Exception ignored) {
            }
            return false;
        }
        try {
            dataOutputStream.close();
        } catch(Exception ignored) {
        }
        return flag;
    }

    public final boolean saveOptions(int slot) {
        // The slot argument is not used; options always go to record "b" as four values in a fixed
        // order.
        if(!this.canSaveOptions)
            return false;
        boolean flag = false;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeInt(this.keyCount);
            dataOutputStream.writeBoolean(this.fastMode);
            dataOutputStream.writeBoolean(this.dirty3);
            dataOutputStream.flush();
            byte[] abyte0 = byteArrayOutputStream.toByteArray();
            flag = saveRecord(abyte0, "b");
        } catch(Exception exception) {
            try {
                dataOutputStream.close();
            } catch(Exception ignored) {
            }
            return false;
        }
        try {
            dataOutputStream.close();
        } catch(Exception ignored) {
        }
        return flag;
    }

    public final void setDialog(int x, int y, char[] text, int button1, int button2, char btn1Text[], char btn2Text[], MenuModel subModel) {
        // Each call replaces the previous dialog with a new MenuModel.
        this.dialog = new MenuModel(false, false, false);
        this.dialog.getPosition()[0] = x;
        this.dialog.getPosition()[1] = y;
        char[][] wrappedText = null;
        if(text != null) {
            // Text is wrapped to nine tenths of the canvas width; a width of 240 gives 216.
            int margin = this.width / 10;
            wrappedText = this.wrapText(subModel, text, this.width - margin, null);
        }
        this.dialog.textBlocks[6] = wrappedText;
        // -3 means no button, which is stored as null text with code -2.
        if(button1 != -3)
            this.dialog.setFirstButton(btn1Text, button1);
        else
            this.dialog.setFirstButton((char[]) null, -2);
        if(button2 != -3)
            this.dialog.setSecondButton(btn2Text, button2);
        else
            this.dialog.setSecondButton(null, -2);
        this.dialog.selectIndex(-1);
        this.dialog.scrollTo(-1);
        this.dialog.refresh();
        // Slot 6 holds the wrapped body text; slot 7 is cleared only after refresh.
        this.dialog.textBlocks[7] = null;
    }

    public final void drawSoftKeys(Graphics graphics, char[] leftText, char[] rightText) {
        int h = this.defaultMenu.getLineHeight();
        int y = this.height - h;
        graphics.setColor(0);
        if(leftText != null) {
            // The area cleared uses the size remembered from the previous label, so the old label
            // is wiped before the new one is drawn. footerText2 skips this clearing.
            if(leftText != this.footerText2)
                graphics.fillRect(0, this.height - this.leftLabelHeight, this.leftLabelWidth, this.leftLabelHeight);
            int softKeyIndex = -1;
            // Labels are matched by array identity, not by content, so a copy with the same
            // characters is drawn as plain text.
            if(leftText == this.labelOk || leftText == this.labelBack || leftText == this.okLabel)
                softKeyIndex = 0;
            if(leftText == this.backLabel)
                softKeyIndex = 2;
            if(leftText == this.labelMenu)
                softKeyIndex = 1;
            if(leftText == this.altLabel)
                softKeyIndex = 47;
            if(softKeyIndex >= 0 && this.firstModel != null) {
                MenuModel keyStrip = this.firstModel;
                keyStrip.getFrameBounds(softKeyIndex, this.bounds);
                this.leftLabelWidth = this.bounds[2];
                this.leftLabelHeight = this.bounds[3];
                keyStrip.drawSprite(graphics, softKeyIndex, -1, 0, this.height);
            } else {
                this.leftLabelWidth = this.defaultMenu.getTextWidth(leftText);
                this.leftLabelHeight = h;
                // Anchor 17 is Graphics.HCENTER | TOP, which centres the text half a line height
                // in from the edge.
                this.defaultMenu.drawText(graphics, leftText, h / 2, y, 17);
            }
        }
        if(rightText != null) {
            if(rightText != this.footerText2)
                graphics.fillRect(this.width - this.rightLabelWidth, this.height - this.rightLabelHeight, this.rightLabelWidth, this.rightLabelHeight);
            int softKeyIndex2 = -1;
            if(rightText == this.labelOk || rightText == this.labelBack || rightText == this.okLabel)
                softKeyIndex2 = 0;
            if(rightText == this.backLabel)
                softKeyIndex2 = 2;
            if(rightText == this.labelMenu)
                softKeyIndex2 = 1;
            if(rightText == this.altLabel)
                softKeyIndex2 = 47;
            if(softKeyIndex2 >= 0 && this.firstModel != null) {
                MenuModel keyStrip2 = this.firstModel;
                keyStrip2.getFrameBounds(softKeyIndex2, this.bounds);
                this.rightLabelWidth = this.bounds[2];
                this.rightLabelHeight = this.bounds[3];
                // The right key's sprite is drawn at x = width, while the left key's is drawn at x
                // = 0.
                keyStrip2.drawSprite(graphics, softKeyIndex2, -1, this.width, this.height);
            } else {
                this.rightLabelWidth = this.defaultMenu.getTextWidth(rightText);
                this.rightLabelHeight = h;
                this.defaultMenu.drawText(graphics, rightText, this.width - h / 2, y, 17);
            }
        }
    }

    private final void drawMenu(Graphics graphics, MenuModel menu) {
        MenuModel boardView = this.firstModel;
        this.counts = drawWindow(graphics, menu, this.counts, true, true);
        // getFrameBounds fills the shared this.bounds, so each height is read before the next call
        // overwrites it.
        int[] topLabelBounds = boardView.getFrameBounds(15, this.bounds);
        int topLabelJumpedHeight = topLabelBounds[3];
        int[] bottomLabelBounds = boardView.getFrameBounds(16, this.bounds);
        int bottomLabelJumpedHeight = bottomLabelBounds[3];
        int[] bounds = new int[6];
        int softkeysHeight = this.scaleHeightAlt(30);
        bounds[0] = topLabelJumpedHeight;
        bounds[1] = bottomLabelJumpedHeight;
        bounds[5] = softkeysHeight;
        // Slots 0, 1 and 5 carry the frame and soft-key heights in. Slots 2 to 4 are not set here
        // but are read after this call.
        drawTextBlock(graphics, this.counts[0], this.counts[1], this.counts[2], this.counts[3], menu, 0, -1, bounds, this.defaultMenu, this.fontInterface, false);
        int softKey2DividerY = this.counts[2] - this.scaleHeightAlt(20);
        // The divider is kept at least one pixel below the soft-key height plus bounds[4].
        if(softKey2DividerY < (softkeysHeight + bounds[4]) + 1)
            softKey2DividerY = softkeysHeight + bounds[4] + 1;
        this.drawFrame(graphics, this.counts[0], bounds[2], softKey2DividerY, bounds[3] - bounds[2], boardView, 9);
    }

	// Draws the point list as a two pixel thick line strip.
	public final void drawPolyline(Graphics graphics, int x, int y, int color) {
		// cachedShorts is read in triplets with x at i and y at i+1; the third value is skipped.
		// The loop stops once fewer than three values follow i, so the last triplet is only an end
		// point and fewer than two triplets draw nothing.
		int i = 0;
		graphics.setColor(color);
		for (; i < this.cachedShorts.length - 3; i += 3) {
			int x1 = this.cachedShorts[i] + x;
			int y1 = this.cachedShorts[i + 1] + y;
			int x2 = this.cachedShorts[i + 3] + x;
			int y2 = this.cachedShorts[(i + 1) + 3] + y;
			// Mostly horizontal segments get a second line one pixel lower, mostly vertical ones a
			// second line one pixel to the right, so the extra line never lies on top of the
			// first.
			if (Math.abs(x2 - x1) >= Math.abs(y2 - y1)) {
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
			} else {
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
			}
		}
	}

	/**
	 * Draws lines from startLine until the array ends or maxLines are drawn, and returns the y
	 * just below the last drawn line. With a null graphics it only advances y, which lets callers
	 * measure height. At least one line is drawn when startLine is in range, even if maxLines is
	 * zero; when startLine is out of range, y is returned unchanged.
	 */
	protected final int drawCenteredLines(Graphics graphics, MenuModel font, char lines[][],
			int x, int y, int width, int startLine, int maxLines, boolean flag, boolean fillBackground) {
		int lineCount = lines.length;
		int drawnLines = 0;
		while (startLine < lines.length) {
			// Centring: width 100 and text width 40 give x + 30; a line wider than width gets a
			// negative offset.
			int lineX = x + (width - font.stringWidth(lines[startLine]) >> 1);
			if (graphics != null) {
				graphics.setColor(0);
				if (lines[startLine].length > 0 && fillBackground) {

					// The backdrop covers two rows when another line will follow, so the 3 pixel
					// gap below this line is also filled.
					int rows = 1;
					if (startLine < lineCount - 1 && drawnLines < maxLines - 1)
						rows = 2;

					graphics.fillRect(0, y, this.width, font.getHeight() * rows);
				}

				font.drawChars(graphics, lines[startLine], lineX, y, 20);
			}
			drawnLines++;
			y = y + font.getHeight();
			startLine++;
			if (startLine >= lineCount || drawnLines >= maxLines)
				break;
			// The gap is added only between lines, so the returned y has no trailing gap.
			y += 3;
		}

		return y;
	}

	/**
	 * Codes 8 and 28 build a titled three-choice menu, and 28 leaves out the third choice; 9 and
	 * 10 build single-message dialogs; any other code returns null.
	 */
	protected final MenuModel buildDialog(int k, int l) {
		switch (k) {
		case 8:
		case 28:
			setDialog(k, 1, getString(31), -2, l, okLabel,
					backLabel, defaultMenu);
			showDialog(k, 0, getString(46), null, 9, titleFont);

			showDialog(k, 1, getString(45), null, 10, titleFont);

            if(k!=28)
            showDialog(k, 9, getString(33), null, 11, titleFont);

			return buildResult();

		case 9:
			return buildSimpleDialog(k, 9, l, 47, null, getString(46));

		case 10:
			return buildSimpleDialog(k, 9, l, 64, new char[][] {
					getString(65), labelBack }, getString(45));
		}
		return null;
	}

	private MenuModel buildSimpleDialog(int k, int l, int i1, int strIndex, char children1[][], char[] s) {

		// Only dialogs 9, 10 and 11 get a back softkey; others show just the ok label.
		char[] backText = null;

		if (k == 9 || k == 10 || k == 11)
			backText = backLabel;

		setDialog(k, 9, s, -2, i1, labelOk, backText,
				defaultMenu);

		showDialog(k, 0, getString(strIndex), children1, -1, titleFont);

		return buildResult();
	}

	protected final MenuModel buildTimerPanel() {
		int l;
		// Mode 0 gives -3 with no softkey, so the panel cannot be skipped; any other mode gives -1
		// and a skip label.
		if (pitchBend != 0) {
			l = -1;
		} else {
			l = -3;
		}
		char[] softkeyText;
		if (pitchBend == 0) {
			softkeyText = null;
		} else {
			softkeyText = labelMenu;
		}
		setDialog(37, 15, null, -3, l, null, softkeyText,
				defaultMenu);
		showDialog(37, 0, getString(65801), null, -1, titleFont);

		MenuModel font = buildResult();
		font.setDuration(0xea60);
		return font;
	}

    protected final void leaveGame() {
		// In every race state from 0 to 12 the menu art is loaded and the pause sequence 4 entered;
		// any other state is left untouched.
		switch (valueCount) {
		case 9:
		case 0:
		case 12:
		case 1:
		case 10:
		case 11:
		case 2:
		case 8:
		case 7:
		case 4:
		case 3:
		case 6:
		case 5:
			loadMenuAssets(false);
			instance.pushState(4);
			break;
		}
	}

    public final void handleBack() {
		int l = currentSequenceValue();

		// Sequence 6 ignores back entirely.
		if (l == 6) {
            return;
        }

		if (l == 5) {
			leaveGame();
			return;
		}

		// In sequences 1 and 3 with menu state 0, 1 or 3, back opens screen 9 only when text pages
		// exist, after recording the current menu state in returnMenuState.
		if ((l == 3) || (l == 1)) {
			switch (menuState) {
			case 3:
			case 1:
			case 0:
				if (textBanks != null) {
					lastFinishSegment = menuState;
					setScreen(9);
				}
				break;
			default:
				break;
			}
		}
	}

	private void nextRound() {
		instance.prepareMenu(3);
		int next = areaWidth + 1;

		// Rounds run 0 to 17 and wrap, so finishing round 17 starts round 0.
		if (next == 18)
			next = 0;

		areaWidth = next;
		setScreen(19);
	}

	public final void handleCodeResult(int i) {
		// -40 moves to state 39; any other result moves to 43 and sets codeEntered, which canAct
		// then checks.
		if ((i == -40)) {
			setScreen(39);
		} else {
			setScreen(43);

			playerReady = true;
		}
	}

	public final boolean canAct(int i) {
		// An entered code counts only while a catalog code exists and no error message is set;
		// otherwise the answer comes from saveGame.
		if (hasCatalogCode() && playerReady) {
			return true;
		}

		return saveGame(i);
	}

	// Bit 0x8000000 selects the session flags instead of the saved flags.
	public final boolean isUnlocked(int i) {
		// Example: 0x8000005 looks up index 5 in sessionFlags, while 5 looks up flags[5].
		boolean flag = (i & 0x8000000) != 0;
		i = i & 0xf7ffffff;

		byte byte0[] = flag ? rawData : flags;

		// A session lookup first retries the same index against the saved flags, since the masked
		// index has the bit cleared; a saved unlock returns true without touching sessionFlags.
		if (flag && isUnlocked(i)) {
			return true;
		}

		// Unlocked means bit 1 set and bit 4 clear; a session entry that qualifies is also marked
		// with bit 2.
		boolean flag1 = ((byte0[i] & 1) != 0) && ((byte0[i] & 4) == 0);

		if (flag && flag1) {
			rawData[i] |= 2;
		}

		return flag1;
	}

	public final boolean hasAnyFlag(int l) {
		int i = 0;
		while (l != 0) {

			// Bit n of the mask selects flags[n]; an entry counts if bit 1 or bit 4 is set, unless
			// its value is exactly 7. Mask 0b101 checks indices 0 and 2. The unsigned shift makes
			// negative masks end after 32 steps.
			if ((l & 1) == 1 && flags[i] != 7
					&& ((flags[i] & 4) != 0 || (flags[i] & 1) != 0)) {
				return true;
			}
			l >>>= 1;
			i++;
		}
		return false;
	}

	public final boolean hasAnyUnlocked(int l) {
		int k = 0;
		while (l != 0) {

			// Indices stay below 32, so they never carry bit 0x8000000 and always check the saved
			// flags.
			if ((l & 1) == 1 && isUnlocked(k)) {
				return true;
			}

			l >>>= 1;
			k++;
		}
		return false;
	}

	public final int findIndex(int value, boolean flag) {
		// A value equal to the player's row is nudged one row, down when flag is true and up
		// otherwise, so the search finds the neighbouring racer; only racers from 1 upward are
		// searched.
		if (value == baseNotes[0])
			if (flag)
				value--;
			else
				value++;

		for (int i = 1; i < lineCount; i++) {
			if (baseNotes[i] == value)
				return i;
		}

		return -1;
	}

	public final int getGridRow(int i) {
		// A non-player's row is the position of its key in rankingKeys, or 18 when the key is
		// absent.
		if (i != 0) {
			int j;
			for (j = 0; j < 18; j++) {
				if (indexMap2[i] == keyCodes[j])
					break;
			}

			return j;
		} else {
			return count;
		}
	}

	public final int getLevelIndex() {
		// Position 0 is first in the sorted order; 0 is also returned if the player is missing.
		int i[] = sortedOrder(true);

		for (int k = 0; k < i.length; k++) {
			if (i[k] == drawX) {
				return k;
			}
		}

		return 0;
	}

	public final int rankAt(int position) {
		// The loop returns the racer index itself when it lies in 0 to 17, and 0 otherwise.
		int index = sortedOrder(true)[position];

		for (int k = 0; k < 18; k++) {
			if (index == k) {
				return k;
			}
		}

		return 0;
	}

	private int getTracePower(int k) {
		// Positive steering below 192512 gives 6, below 221184 gives 4, and 0 beyond; negative
		// steering mirrors this with 7, 5 and 1. Zero steering gives -1.
		if (flagTable[k] != 0) {
			int l = flagTable[k];
			int driftValue = deltas[k];
			if (l > 0) {
				if (l < 192512) {
					return 6;
				}
				if (l < 221184) {
					return 4;
				}
				if (l < 409600) {
					return 0;
				} else {
					return 0;
				}
			}
			if (l < 0) {
				if (l > -192512) {
					return 7;
				}
				if (l > -221184) {
					return 5;
				}
				if (l > -409600) {
					return 1;
				} else {
					return 1;
				}
			}
			if (driftValue <= 2048 && driftValue >= -2048) {
				return -1;
			}
		}
		return -1;
	}

	private int getTracePowerReverse(int k) {
		// Zero steering gives 6. Negative values above -221184 and positive values below 221184
		// give 3; larger magnitudes give 4.
		if (flagTable[k] != 0) {
			int l = flagTable[k];
			if (l <= 0) {
				if (l >= 0) {
					return 6;
				}
				if (l > -192512 || l > -221184) {
					return 3;
				}
			} else {
				if (l < 192512 || l < 221184) {
					return 3;
				}
				if (l >= 409600) {
					return 4;
				}
			}
			return 4;
		}
		return 6;
	}

	private int steeringFrame(int i) {
		// The base frame is 34 near centre, 38 at or above 107, and 58 at or below -107, after
		// which the magnitude is used. Each further 214 adds 4, capped at 20: 600 gives 38 + 4*2 =
		// 46.
		int k = 34;
		if (i < 107) {
			if (i <= -107) {
				k = 58;
				i = -i;
			}
		} else {
			k = 38;
		}
		if (i >= 107) {
			int step = (i - 107) / 214;
			if (step > 5) {
				step = 5;
			}
			k += step << 2;
		}
		// The offset is the distance from the previous base, plus one while boosting; a value of 4
		// or more falls back to 0, 1 or 2 by speedLevel.
		int offset = pageIndex - baseLevel;
		if (carSpeeds[0] > 0) {
			offset++;
		}
		if (offset >= 4) {
			if (viewHeight >= 2) {
				if (viewHeight < 4) {
					offset = 1;
				} else {
					offset = 2;
				}
			} else {
				offset = 0;
			}
		}
		baseLevel = k;
		return offset + k;
	}

	private static int getHulfSpeedValue(int i) {
		// Returns 2 near centre, 8 plus up to 4 for positive values and 3 plus up to 4 for
		// negative ones, one step per 214 past 107: -500 gives 3 + 1 = 4.
		int k = 2;
		if (i < 107) {
			if (i <= -107) {
				k = 3;
				i = -i;
			}
		} else {
			k = 8;
		}
		if (i >= 965) {
			i = 965;
		}
		if (i >= 107) {
			int step = (i - 107) / 214;
			if (step > 4) {
				step = 4;
			}
			return k + step;
		}
		return k;
	}

	public static int getState(int i) {
		// Brackets are tested in order and the first containing i wins; at or above entry 9 gives
		// 9, and anything else gives -1.
		for (int k = 0; k < 9; k++) {
			if (i >= thresholds[k] && i < thresholds[k + 1]) {
				return k;
			}
		}

		if (i >= thresholds[9]) {
			return 9;
		}

		return -1;
	}

	public final void markAllFlags() {
		// Only non-zero entries among the first 23 gain bit 2; zero entries stay zero.
		for (int i = 0; i < 23; i++) {
			if (rawData[i] == 0) {
				continue;
			}

			rawData[i] = (byte) (rawData[i] | 2);
		}
	}

	protected final void repeatFaceTrack() {
		// Copies the defaults only when no cup points exist yet, so later calls keep earlier
		// changes.
		if (shortValues == null) {
			shortValues = new short[defaults.length];

			for (int i = 0; i < defaults.length; i++) {
				shortValues[i] = defaults[i];
			}

		}
	}

	protected final void resetState() {
		finished = false;

		stepSize = 0;
		drawX = 0;

		statusText = new char[] {};

		for (int k = 0; k < 18; k++) {
			itemCounts[k] = 0;
		}

		drawY = 0;
		// The sort buffers are allocated once, with 18 entries, and reused on later resets.
		if (rowOffsets == null) {
			rowOffsets = new int[18];
			columnOffsets = new int[18];
		}
	}

	private int isAvailable() {
		// Returns the first slot whose best score exceeds bestLapTime, so with scores 50, 60 and a
		// lap of 55 it returns 1; with no lap time or no larger score it returns 17.
		int k = 17;

		if (bestLapTime != 0) {
			for (int i = 0; i < bestScores.length; i++) {
				if (bestLapTime < bestScores[i]) {
					k = i;
					break;
				}
			}

		}

		return k >= 18 ? 17 : k;
	}

	public final int updateLevel() {
		// Mode 2 copies the 17 best scores and puts bestLapTime in the last slot. Mode 1 puts
		// lastTime there and clears recordTime. The result is always 0.
		if (clipX == 2) {
			currentLevel = bestLapTime;
			for (int i = 0; i < 17; i++) {
				riderRaceTimes[i] = bestScores[i];
			}

			riderRaceTimes[17] = currentLevel;

			return 0;
		}

		if (clipX == 1) {
			riderRaceTimes[17] = clipY;
			currentLevel = 0;
		}

		return 0;
	}

	public final int measureMaxHeight() {
		if (firstModel == null) {
			return defaultMenu.getHeight();
		}

		MenuModel icons = firstModel;
		// Entry 3 of each frame's bounds is compared, and the shared boundsBuffer is reused for
		// all three frames.
		return Math.max(Math.max(icons.getFrameBounds(0, bounds)[3], icons.getFrameBounds(1, bounds)[3]),
				icons.getFrameBounds(2, bounds)[3]);
	}

	protected final void stopWorker() {
		MenuModel g = overlayModel;

		// cancelled is set before the notify, so it is already true when a thread waiting on g
		// resumes; a new handle replaces g for later waits.
		g.cancelled = true;

		synchronized (g) {
			g.notify();
		}

		overlayModel = new MenuModel(false);
	}

	public final void flushPending() {
		if (lock != null) {
			synchronized (lock) {
				// -1 means no sound is playing, so nothing is stopped.
				if (currentSound != -1) {
					stopPlayer(currentSound);
				}
			}
		}
	}

	public final synchronized void requestRun() {
		// -1 is the constructor's marker for no pause, so only the first call records a start
		// time.
		if (pauseStart == -1) {
			pauseStart = System.currentTimeMillis();
		}

		if (lock != null) {
			flushPending();
		}

		// State 2 is never overwritten here.
		if (running && pendingState != 2) {
			pendingState = 1;
		}
	}

	public final synchronized void startThread() {
		// A worker is created only once, and only while threads are enabled; every later call goes
		// to finishThread instead.
		if (gameThread == null && running) {
			pendingState = 0;

			gameThread = new Thread(this);
			gameThread.start();

			return;
		}

		finishThread();
	}

	private synchronized void finishThread() {
		switch (pendingState) {
		case 1:
			pendingState = 3;
			break;

		case 3:
			break;

		default:
			pendingState = 0;
			notifyAll();
			break;
		}
	}

	public final int currentScore() {
		if (!finished) {
			return itemCounts[drawX];
		}

		return weights[drawX];
	}

	public final int popStack() {
		if ((currentSequenceValue() != 5) && (currentSequenceValue() != 4)) {
			messageText = null;
		} else {
			messageText = labelBack;
		}
		footerText = null;

		// Arguments are evaluated left to right: with top 3 this calls changeScreen(stack[3],
		// stack[2]), leaves top at 2 and returns stack[2].
		changeScreen(history[historyCount], history[--historyCount]);

		flushPending();

		return history[historyCount];
	}

	protected final void resetRank(int state, int racer) {
		actionOrder[racer] = state;
		int lastRacer = lineCount - 1;
		switch (state) {
		// State 0 puts the racer on its grid slot. Rows 0 to 5 get full top speed, 6 to 8 get 90%,
		// 9 to 12 get 80% and 13 onward get 75%; acceleration is (95 + speedBonus)% of the base
		// value.
		case 0: {
			int[] positions = colorIndices;
			int speedPercent = 95 + level;
			int row = getGridRow(racer);
			baseNotes[racer] = (short) row;
			this.positions[racer][0] = positions[row << 1];
			this.positions[racer][1] = positions[(row << 1) + 1];
			valueList[racer] = 0;
			carSpeeds[racer] = 0;
			if (baseNotes[racer] >= 6) {
				if (baseNotes[racer] >= 9) {
					if (baseNotes[racer] < 13) {
						maxSpeeds[racer] = 80 * baseSpeed2 / 100;
					} else {
						maxSpeeds[racer] = 75 * baseSpeed2 / 100;
					}
				} else {
					maxSpeeds[racer] = 90 * baseSpeed2 / 100;
				}
			} else {
				maxSpeeds[racer] = baseSpeed2;
			}
			carTraction[racer] = speedPercent * baseSpeed / 100;
			// Example: a spread of 1000 over 11 racers gives spacing 100, so row 0 starts 1000
			// plus a random part of one spacing ahead; higher rows start closer.
			int spacing = clockRate / lastRacer;
			int offset = spacing * (lastRacer - row + 1) + randomRange(0, spacing);
			cachedOffsets[racer] = offset;
			carSprites2[racer].setAnimation(0, 1, 0, true);
			break;
		}
		// States 1 and 3 only reset the angle, and state 1 also switches the animation; other
		// states are just stored.
		case 1:
			valueList[racer] = 0;
			carSprites2[racer].setAnimation(2, 1, 0, true);
			return;
		case 3:
			valueList[racer] = 0;
			return;
		default:
			break;
		}
	}

	private final int steerRacer(int racer, int speed, boolean left, int delta) {
		int direction;
		if (left) {
			direction = -1;
		} else {
			direction = 1;
		}
		// The lane is computed from the position shifted by delta, before this step's shift is
		// applied.
		int lane = computeLane(positions[racer][0] + direction * delta);
		// Multiplication comes before division, so the turn is 152 either way, since integer
		// division truncates toward zero.
		valueList[racer] += direction * 152334 / 1000;
		int shift = MenuModel.multiply(speed, MenuModel.sin(valueList[racer]));
		// A shift beyond plus or minus maxSteer is cut to half of maxSteer, not to maxSteer
		// itself.
		if (shift >= -initialDistance) {
			if (shift > initialDistance) {
				shift = initialDistance / 2;
			}
		} else {
			shift = -initialDistance / 2;
		}
		positions[racer][0] += shift;
		return lane;
	}

	private final void clampRacer(int racer, int unused, boolean clampAngle) {
		// The angle is limited to plus or minus 428 only on request, while the lateral position is
		// always kept within plus or minus 28672.
		if (clampAngle) {
			if (valueList[racer] > 428) {
				valueList[racer] = 428;
			}
			if (valueList[racer] < -428) {
				valueList[racer] = -428;
			}
		}
		if (positions[racer][0] > 28672) {
			positions[racer][0] = 28672;
		}
		if (positions[racer][0] < -28672) {
			positions[racer][0] = -28672;
		}
	}

	public static final int rescale(int value, int mode) {
		// Maps value 0 to 28672 and worldHeight to -28672, so 100 of 200 gives 0 and the result is
		// viewX. The factor 14 << 12 is 57344, so a difference above about 37449 overflows.
		return MenuModel.multiply(((boardSize - value) * 14 << 12) / boardSize - 28672, mode / 7) + baseOffset;
	}

	protected static final int isPost(int screenX, int mode) {
		// Uses the same mapping as rescale; a mapped value of 0, reached at mid height, returns -1
		// instead of dividing.
		int i = (boardSize - screenX << 12) * 14 / boardSize - 28672;

		if (i != 0) {
			return MenuModel.divide(7 * (0 - baseOffset), i);
		}
		return -1;
	}

    public static final int getURI(int mode, int color) {
		// Returns half the world height minus half of worldHeight*(mode-viewX)/color, and 0 when
		// color is 0.
		if (color != 0) {
			return (boardSize >> 1)
					- (boardSize * (mode - baseOffset) / color >> 1);
		} else {
			return 0;
		}
	}

	public static final int ratioOf(int a, int b) {
		if (b != 0) {
			return MenuModel.divide(a, b);
		}
		return 0;
	}

	protected final boolean isDoubleMode() {
		return getDirectionIndex() == 2;
	}

	protected final boolean hasDelta() {
		return flagTable[cellFlags[areaX]] != 0;
	}

	private boolean isAutoCount() {
		// Example: at round 16 two rounds remain, so a lead of at least 50 points over second
		// place is needed.
		return getLevelIndex() == 0
				&& !finished
				&& (18 - areaWidth)
						* 25 <= itemCounts[rankAt(0)] - itemCounts[rankAt(1)];
	}

	private boolean isLocked() {
		return !isFirstRound() && getLevelIndex() == 0;
	}

	public final boolean hasCatalogCode() {
		return resourceName != null && !hasErrorMessage();
	}

	public final boolean hasErrorMessage() {
		return resourceType != null;
	}

	private boolean isFirstRound() {
		return areaWidth == 0;
	}

	public final boolean hasNoFault() {
		if (activeSprite != -1) {
			// animFrames holds eight shorts per sprite; the check fails while the sum of the first
			// two is below the fifth.
			int k = activeSprite << 3;
			if (animFrames[k] + animFrames[k + 1] < animFrames[k + 4]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isClear() {
		return activeSprite == -1 || animFrames[activeSprite << 3] == 0;
	}

	private boolean isEnabled() {
		// False only when usedCount exceeds limitCount and nothing is selected.
		return !(drawHeight > drawWidth && modelCount == -1);
	}

	public final boolean isInputLimit() {
		return muted || inputText.length >= maxLen;
	}

    private void appendChar(char c) {
		// A character at the limit is dropped silently; otherwise a one-longer array replaces
		// inputText.
		if (inputText.length < maxLen) {
			char ac[] = new char[inputText.length + 1];
			System.arraycopy(inputText, 0, ac, 0, inputText.length);
			ac[inputText.length] = c;
			inputText = ac;
		}
	}

	protected final void clampAngle(int racer, int margin) {
		// Keeps the angle within plus or minus (1072 - margin), so a margin of 72 allows plus or
		// minus 1000.
		if (valueList[racer] > 1072 - margin) {
			valueList[racer] = 1072 - margin;
		}

		if (valueList[racer] < -1072 + margin) {
			valueList[racer] = -1072 + margin;
		}
	}

    /**
     * Rebuilds whatever screen menuState names, so edits to the text buffers become visible.
     */
    public final void refreshMenu() { setScreen(menuState); }
    /**
     * Goes back to the menus' sequence (3) on the shared instance, not on this one, and shows
     * screen 18.
     */
    private void openMainMenu() { instance.prepareMenu(3); setScreen(18); }

    /**
     * Maps a speed to a class from 1 to 6 by comparing it in order with the ascending thresholds
     * in spriteIds[0..5]; speeds at or above spriteIds[4] all give 6.
     */
    private static int speedClass(int speed) {
        if (speed < spriteIds[0]) return 1;
        if (speed < spriteIds[1]) return 2;
        if (speed < spriteIds[2]) return 3;
        if (speed < spriteIds[3]) return 4;
        if (speed < spriteIds[4]) return 5;
        if (speed < spriteIds[5]) return 6;
        return 6;
    }

    /**
     * lastSlot of -1 marks that no slot is chosen.
     */
    private void clearPathState() {
        keyCodes = null;
        lastSlot = -1;
        bestLapTime = 0;
    }

    /**
     * Centres the board horizontally, e.g. width 240 and boardSize 200 give centerY (240-200)>>1 =
     * 20, and places viewY boardSize above the horizon; thirdLength takes integer division, so a
     * baseSpeed2 of 10 gives 3.
     */
    protected final void resetRaceState(){boardOffset=0;baseOffset=16384;cameraY3=-bufferSize;keyState=0;centerY=(width-boardSize)>>1;viewY=horizonY-boardSize;pitchVelocity=0;accel=0;thirdLength=baseSpeed2/3;}

    /**
     * Clamps at 0, so calling it on the first sprite leaves it there.
     */
    public final void decrementCursor() { activeSprite = Math.max(activeSprite - 1, 0); }

    /**
     * Clears lap, speed and distance counters only at index 0 of their arrays; frameIndex and
     * lastValue both start at 34, so the first comparison between them sees no change.
     */
    private void resetGameState() {
        gridHeight = 0;
        cameraY = 0;
        valueList[0] = 0;
        carSpeeds[0] = 0;
        distance2 = 0;
        frameIndex = 34;
        lastValue = 34;
        airTime = 0;
        firstFrame = true;
        crashed = false;
        frames = 0;
        paused2 = false;
        // Passing 0 always clears pitchBend, whatever its current size.
        setSteer(0);
        dirty4 = false;
    }

    /**
     * Drops the item list and resets the current page's chars, data, selection and focus to empty
     * or -1 before reset, so the next screen starts with nothing selected.
     */
    public final void clearMenu() {
        menuItems = null;
        menuState = 0;
        currentPage.stateValues()[1] = 0;
        currentPage.items[6] = null;
        currentPage.setChars((char[]) null, -3);
        currentPage.setData(null, -3);
        currentPage.setSelection(-1); currentPage.setFocus(-1); currentPage.reset();
    }

    /**
     * Stamps the time before any sound task starts; the task runs only when the current history
     * entry is 3 and sound is on.
     */
    public final void markFrameTime() {
        lastTime = System.currentTimeMillis();
        if (currentSequenceValue() == 3 && soundOn) runTask(0, 1);
    }

    /**
     * Gives the done share of duration in fixed point: duration 10 with 4 commands pending gives
     * (6<<12)/10 = 2457, about 0.6 of 4096; a zero duration returns -4096 instead of dividing by
     * zero.
     */
    private int getProgress() {
        return duration != 0
                ? (((duration - commandsPending) << 12) / duration)
                : -0x1000;
    }

    /**
     * Key codes 0, 1, 3, 4 and 12 are excluded; every other code, negative ones included, counts.
     */
    private static boolean isPlayKey(int keyCode) {
        return keyCode != 0 && keyCode != 1 && keyCode != 12 && keyCode != 3 && keyCode != 4;
    }

    // пересечение по знакам векторных произведений
    private static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long cross1 = (long) (dy - cy) * (ax - cx) - (long) (dx - cx) * (0 - cy);
        long cross2 = (long) (dy - by) * (cx - bx) - (long) (dx - bx) * (cy - by);
        // XOR of two longs is positive only when their sign bits match and their values differ, so
        // equal products, including two zeros, report no crossing.
        return (((long) dy * (bx - ax) - (long) (dx - ax) * by) ^ cross2) > 0
            && (cross2 ^ cross1) > 0;
    }

    public final boolean backspaceEntry() {
        // Arrays cannot shrink, so the last char is dropped by copying into a new array one
        // shorter; an empty buffer returns false and the screen is not refreshed.
        if (catalogText.length != 0) {
            char[] newText = new char[catalogText.length - 1];
            System.arraycopy(catalogText, 0, newText, 0, catalogText.length - 1);
            catalogText = newText;
            refreshMenu();
            return true;
        }
        return false;
    }

    public final boolean backspaceInput() {
        if (inputText.length != 0) {
            char[] newText = new char[inputText.length - 1];
            System.arraycopy(inputText, 0, newText, 0, inputText.length - 1);
            inputText = newText;
            refreshMenu();
            // Also resets the cursor and sets lastCount to -1, which differs from any real count,
            // so the input state is rebuilt.
            cursorPos2 = 0;
            lastCount = -1;
            return true;
        }
        return false;
    }

    public final boolean storeFile(byte[] data, String name, int index) {
        // Rejects null data and negative indexes with false; an index past the end of files throws
        // instead of returning false.
        if (index >= 0 && data != null) {
            files[index] = data;
            fileNames[index] = name;
            return true;
        }
        return false;
    }

    public static void drawMarker(Graphics graphics, int x, int y, boolean square, boolean big) {
        // The square marker is a 6x6 white block with a 4x4 centre, white when big and red
        // otherwise; the other marker is a white plus sign drawn from a 4x2 and a 2x4 bar with a
        // 2x2 blue centre.
        if (square) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x - 1, y - 1, 6, 6);
            graphics.setColor(big ? 0xFFFFFF : 0xC50A00);
            graphics.fillRect(x, y, 4, 4);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x - 1, y, 4, 2);
            graphics.fillRect(x, y - 1, 2, 4);
            graphics.setColor(0x58C5);
            graphics.fillRect(x, y, 2, 2);
        }
    }

    public final void openPage(int pageId, String title, String promptText, boolean print) {
        // With no pending menu the header is set at once. Otherwise the page id and prompt are
        // stored in pendingId and menuLabel and the pending menu is shown first; showTextPrompt
        // applies them later.
        if (modelCount == -1) {
            setHeader(pageId, null, promptText);
            overlayModel.show(pageId, promptText, null, this);
        } else {
            this.stepCount = pageId;
            this.menuLabel = promptText;
            overlayModel.show(modelCount, secondaryText, primaryText, this);
        }
    }

    public final void showTextPrompt(String prompt) {
        // When nothing is pending, the header is cleared, the prompt chars, or null, go into
        // customUrl and screen 56 opens. When a page was stored by openPage, its header is
        // applied, pendingId goes back to -1 and the pending menu is shown again.
        if (stepCount == -1) {
            setHeader(-1, "", "");
            customUrl = null;
            if (prompt != null) customUrl = prompt.toCharArray(); else customUrl = null;
            setScreen(56);
        } else {
            setHeader(stepCount, null, menuLabel);
            stepCount = -1;
            overlayModel.show(modelCount, secondaryText, primaryText, this);
        }
    }

    public final void setText(String name) {
        if (name == null || !new String(getDisplayText(false)).equals(name)) {
            titleText = name.toCharArray();
            canAct(-1);
        }
    }

    /**
     * playerName now refers to the inputText array itself, so later edits that replace inputText
     * do not change it. A null title throws before the screen changes.
     */
    public final void startTextEntry(String title) {
        titleText = inputText;
        saveOptions(-1);
        canAct(-1);
        customUrl = title.toCharArray();
        setScreen(44);
        playerReady = false;
    }

    /**
     * Saves and refreshes before switching to screen 38, so the stored options already hold the
     * new name.
     */
    public final void setTypedText(String name) {
        titleText = name.toCharArray();
        saveOptions(-1);
        canAct(-1);
        setScreen(38);
    }

    public final void shutdown(boolean p2) {
        // Clearing running comes before finishThread so that the loop can see the flag and stop;
        // both saves happen only after the thread is finished.
        running = false;
        finishThread();
        saveGame(-1);
        saveOptions(-1);
    }

    public final void setSound(boolean value) {
        this.soundOn = value;
        // Turning sound off also flushes anything pending, so no queued sound plays later.
        if (!value)
            flushPending();
    }

    public final void setSteer(int value) {
        if (value != 0) {
            // A nonzero value is taken only while the current pitchBend lies strictly between
            // -1024 and 1024; once it is outside that band, new nonzero values are ignored until a
            // 0 clears it.
            if (-1024 < pitchBend && pitchBend < 1024) {
                pitchBend = value;
                return;
            }
        } else {
            pitchBend = 0;
        }
    }

    private void applyTurn(int turn) {
        int direction = turn > 0 ? 1 : -1;
        // Aims at +32768 or -32768 depending on the sign of turn, so a zero turn counts as left;
        // the distance from positions[0][0] to that target is what gets scaled into the speed.
        int offset = (direction << 15) - positions[0][0];
        setSteering(MenuModel.mulDiv(scaleHeightAlt(0x40000), offset, 65536));
    }

    protected final void loadMenuAssets(boolean flag) {
        // Loads only once unless flag forces a reload; with flag set the extra splash, clock, logo
        // and highlight images are added to the asset list.
        if (firstModel == null || flag) {
            menuExtras = flag;
            String assets = flag ? "/menuparts.png,/menuclock.png,/menusplash.png,/motogplogo.png,/highlite.png" : "/menuparts.png";
            firstModel = MenuModel.load("/menu.uspac", assets);
        }
    }

    public final char[] getDisplayText(boolean shortened) {
        // A null name is replaced by an empty array, so callers always get a non-null result.
        if (titleText == null) titleText = new char[0];
        char[] result = titleText;
        // Names over 12 chars become their first 9 chars plus "...", 12 in all; otherwise the
        // playerName array itself is returned, not a copy.
        if (shortened && titleText.length > 12) {
            result = new char[12];
            System.arraycopy(titleText, 0, result, 0, 12);
            char[] ellipsis = "...".toCharArray();
            System.arraycopy(ellipsis, 0, result, 12 - "...".length(), "...".length());
        }
        return result;
    }

    /**
     * Если имя — ссылка на пакет вида "?N...?...", данные читаются из пакета,
     * иначе ресурс открывается по имени.
     */
    public static final DataInputStream openStream(String resourceName) {
        int resourceIndex = parseResourceRef(resourceName);
        if (resourceIndex != -1) {
            byte[] data = loadPakResource(resourceIndex);
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return openResource(resourceName);
    }

    public static Image loadImage(String resourceName) {
        int resourceIndex = parseResourceRef(resourceName);
        // Pak data is decoded straight away, with no catch on that path; only a failed load by
        // plain name returns null.
        if (resourceIndex != -1) {
            byte[] data = loadPakResource(resourceIndex);
            return Image.createImage(data, 0, data.length);
        }
        try {
            return Image.createImage(resourceName);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readBytes(String resourceName) {
        int resourceIndex = parseResourceRef(resourceName);
        return resourceIndex == -1 ? readResource(resourceName) : loadPakResource(resourceIndex);
    }

    public final void openUrl(String url) {
        try {
            // shutdown runs only if platformRequest returned without throwing; any exception is
            // swallowed and the game keeps running.
            GameMidlet.instance.platformRequest(url);
            shutdown(false);
        } catch (Exception ignored) { }
    }

    /**
     * Разбор имени ресурса в формате {@code ?N...?...}.
     * Возвращает -1, если имя не начинается с '?'.
     */
    private static int parseResourceRef(String name) {
        // Example: "?312?5" gives type 3, parses "12" between the second char and the last '?',
        // adds the 5 after it to make 17, and returns 3 | (17 << 16). An empty name throws, and an
        // empty number between the marks makes parseInt throw.
        if (name.charAt(0) != '?') return -1;
        int type = name.charAt(1) - '0';
        int lastQuestion = name.lastIndexOf('?');
        int idx = Integer.parseInt(name.substring(2, lastQuestion));
        if (lastQuestion + 1 < name.length()) {
            idx += Integer.parseInt(name.substring(lastQuestion + 1));
        }
        return type | (idx << 16);
    }

    public final int countPlaceholders(int key) {
        char[] chars = getString(key);
        int count = 0;
        // Stops one char early so that a trailing '$' is never counted; "$1 and $2" gives 2, and
        // this count sizes helpLines in chooseMenuLine.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '$' && '0' <= chars[i + 1] && chars[i + 1] <= '9') {
                count++;
            }
        }
        return count;
    }

    protected final int scaledOffset(int i) {
        int s = 0;
        int offset = currentRow();
        int d = offset - areaY;
        int index = areaX;
        // When the current row is less than bufferSize past lastTick, the next segment in the ring
        // is used, wrapping to 0 at the end of indexMap.
        if (d < bufferSize && ++index == cellFlags.length) index = 0;
        byte mapValue = cellFlags[index];
        // A zero radius keeps s at 0, so straight segments give 0.
        if (flagTable[mapValue] != 0) s = MenuModel.fixedDiv(i, flagTable[mapValue]);
        return s * 7;
    }

    private int curveSpeedDelta(int index, int speed, int limit) {
        if (flagTable[index] != 0) {
            int absRadius = Math.abs(flagTable[index]);
            // The squared speed is taken from limit, and a negative remainder returns the fixed
            // sentinel at once without touching curvePhase.
            int remaining = limit - MenuModel.fixedMul(speed, speed);
            if (remaining >= 0) {
                // The previous root goes in as the second argument and the new root replaces it,
                // so consecutive calls depend on each other through curvePhase.
                int root = MenuModel.sqrt(remaining, lastChannel);
                int value = absRadius - root;
                lastChannel = root;
                // The result takes the sign of the segment's radius.
                if (flagTable[index] >= 0) {
                    return value;
                }
                return -value;
            }
            // подкоренное выражение отрицательно
            return -1412584499;
        }
        return 0;
    }

    private int curveValue(int index, int value, int curveScale, int slopeScale, boolean extended) {
        if (flagTable[index] != 0) {
            int absRadius = Math.abs(flagTable[index]);
            // Below an angle of 60 the value passes through unchanged. Up to 6433 it becomes the
            // radius times sin(angle); above that it is either capped at the radius or, when
            // extended, the radius times 4096 plus the sine of the excess.
            int angle = MenuModel.mulDiv(value, 25735, curveScale);
            if (angle > 6433) {
                if (extended) {
                    value = MenuModel.fixedMul(absRadius, 4096 + MenuModel.sin(angle - 6433));
                } else {
                    value = absRadius;
                }
            } else if (angle >= 60) {
                value = MenuModel.fixedMul(absRadius, MenuModel.sin(angle));
            }
        }
        // The slope stage takes the value produced by the curve stage and, for angles of at least
        // 60, replaces it.
        if (deltas[index] != 0) {
            int absDelta = Math.abs(deltas[index]);
            int angle = MenuModel.mulDiv(value, 25735, slopeScale);
            if (angle >= 60) {
                return MenuModel.fixedMul(absDelta, MenuModel.sin(angle));
            }
        }
        return value;
    }

    private int smoothDelta(int index, int base, long time) {
        if (deltas[index] != 0) {
            int absDelta = Math.abs(deltas[index]);
            // Like curveSpeedDelta, but it threads lastPhase instead of curvePhase and has no
            // check for a negative remainder.
            int challenge = MenuModel.sqrt(time - MenuModel.fixedMul(base, base), lastPhase);
            int value = absDelta - challenge;
            lastPhase = challenge;
            return deltas[index] < 0 ? -value : value;
        }
        return 0;
    }

    public static int findChunkOffset(byte[] data, int offset, int tagValue) {
        // Each chunk has an int length at offset and a tag int at offset+4, followed by the
        // payload and 4 trailing bytes; a chunk at 8 with length 13 moves the search to 8+8+13+4 =
        // 33. The search returns -1 once the offset passes the end.
        while (readInt(data, offset + 4) != tagValue) {
            offset += 8 + readInt(data, offset) + 4;
            if (offset >= data.length) {
                offset = -1;
            }
            if (offset == -1) {
                break;
            }
        }
        return offset;
    }

    private static int clampAngle(int angle) {
        // Limits the angle to ±28672.
        if (angle > 28672) return 28672;
        if (angle < -28672) return -28672;
        return angle;
    }

    private static int computeStrength(int speed) {
        // v is capped at 4096, then scaled by the top byte of coefficients[16] over 255: v 4096
        // with a byte of 128 gives 4096*128/255 = 2056.
        int v = MenuModel.mulDiv(speed, 4096, 286720);
        if (v > 4096) v = 4096;
        return interpolate(0, v, 0, coefficients[16] >> 24 & 0xFF, 255);
    }

    public static final int interpolate(int from, int to, int start, int value, int end) {
        // Integer division truncates toward zero, and start == end returns from so there is no
        // division by zero; the product must fit in an int.
        return end != start ? from + (to - from) * (value - start) / (end - start) : from;
    }

    public static final int interpolateLong(int from, int to, int start, int value, int end) {
        // Works the product in long, so spans such as 100000 by 100000 do not overflow before the
        // division.
        return end != start
                ? from + (int) (((long) (to - from) * (long) (value - start)) / (long) (end - start))
                : from;
    }

    private static void updateFlashTimer(int index) {
        // Each call with time left subtracts the argument and toggles the blink; once the timer
        // runs out the flags clear and blink stays on.
        if (flagTimer > 0) {
            flagTimer -= index;
            blinkOn2 = !blinkOn2;
        } else {
            flagBits = 0;
            blinkOn2 = true;
        }
    }

    public static void setFlag(int id) {
        // Flags add up by OR, and any new flag restarts the shared timer at 1000.
        flagBits |= id;
        flagTimer = 1000;
    }

    public final int scaleWidth(int value) {
        // Scales against a 320 reference using height, rounded to nearest: value 10 at height 640
        // gives (6400+160)/320 = 20. scaleHeight and scaleHeightAlt do the same against 240 using
        // width.
        return (value * height + 160) / 320;
    }

    public final int scaleHeight(int value) {
        return (value * width + 120) / 240;
    }

    public final int scaleHeightAlt(int value) {
        return (value * width + 120) / 240;
    }

    protected final int parseBuffer(MenuModel menuModel) {
        return menuModel.charsWidth(buffer);
    }

    private int advanceStage() {
        canAct(1);
        return 33;
    }

    /**
     * Reads the history entry at index historyCount itself, not at historyCount-1.
     */
    private int currentSequenceValue(){return history[historyCount];}
    protected final int currentRingByte(){return cellFlags[areaX];}

    /**
     * animFrames holds 8 shorts per sprite, with X at slot 0 and Y at slot 1: sprite 2 uses
     * indexes 16 and 17.
     */
    public final int getRecordX() { int i = activeSprite << 3; return animFrames[i]; }
    public final int getViewY() { return viewY + (pitchBend >> 12); }
    /**
     * All offsets are summed in fixed point and shifted once, so sub-pixel parts can carry over
     * before the 12-bit shift.
     */
    public final int getCameraY() { return centerY - ((pitchVelocity + accel + offsetY2) >> 12) + (keyState >> 12); }
    public final int getRecordY() { return animFrames[(activeSprite << 3) + 1]; }
    /**
     * The value is cut to a short, so anything outside -32768..32767 wraps.
     */
    public final void setRecordX(int v) { animFrames[activeSprite << 3] = (short) v; }

    // ============ вспомогательные методы ============

    public final char[] getHeaderText(int id) { return getString(getCarStat(id, 5) + 86); }
    public final char[] getBodyText(int id)   { return getString(getCarStat(id, 6)); }
    public final char[] getTitleText(int id)  { return getString(getCarStat(id, 0)); }

    /**
     * loc holds x, y, width and height; the half size is rounded down by the shift.
     */
    public static final int rectCenterY(int[] loc) { return loc[1] + (loc[3] >> 1); }
    public static final int rectCenterX(int[] loc) { return loc[0] + (loc[2] >> 1); }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, 2);
    }

    public final void startTask() {
        runTask(0, 1);
    }

    /**
     * Both flag arrays have 23 entries, and a fresh inputLock replaces any earlier one.
     */
    public final void initInputBuffers(){rawData=new byte[23];flags=new byte[23];syncLock = new Object();}

    protected final int chooseMenuLine(int lineId) {
        // при -1 строка выбирается случайно с учётом весов доступных вариантов
        pick: {
            // Only -1 triggers a random pick; any other id skips straight to filling the text
            // arguments.
            if (lineId == -1) {
                weights = new short[]{25, 5, 5, 10, 4, 3, 3, 10, 25};
                enabled = new boolean[weights.length];
                for (int i = 0; i < enabled.length; i++) enabled[i] = false;
                int total = 0;
                // Options become eligible in turn: 8 when count is 0, 0 in the first round,
                // otherwise 1 and 2 when the current rider is under 25 behind the leader, 3 or 4
                // by the lock state (with 6 or 5 by canUndo), and 7 on levels 0 and 1 with a lead
                // of 1 to 14.
                if (count == 0) { enabled[8] = true; total += weights[8]; }
                if (!isFirstRound()) {
                    boolean closeBehind = !isFirstRound() && getLevelIndex() != 0
                            && itemCounts[rankAt(0)] - itemCounts[drawX] < 25;
                    if (closeBehind) {
                        enabled[1] = true;  total += weights[1];
                        enabled[2] = true;  total += weights[2];
                    }
                    if (!isLocked()) { enabled[3] = true; total += weights[3]; }
                    if (isLocked()) {
                        enabled[4] = true;
                        total += weights[4];
                        if (canUndo()) { enabled[6] = true; total += weights[6]; }
                        else { enabled[5] = true; total += weights[5]; }
                    }
                    boolean suggestPit;
                    if (!isFirstRound()) {
                        int level = getLevelIndex();
                        // The leader's margin over second place is kept in gap as well as used
                        // here.
                        gap = itemCounts[rankAt(0)] - itemCounts[rankAt(1)];
                        suggestPit = (level == 0 || level == 1) && gap < 15 && gap > 0;
                    } else {
                        suggestPit = false;
                    }
                    if (suggestPit) { enabled[7] = true; total += weights[7]; }
                } else {
                    enabled[0] = true; total += weights[0];
                }
                lineId = 0;
                // Ranges are inclusive at both ends, so a draw on a boundary picks the earlier
                // option. Example: count 0 in the first round gives total 50; x 30 is past option
                // 0's 0..25 range, so sum becomes 25 and option 8 (25..50) is taken. If nothing
                // matches, the choice falls back to 0.
                int x = randomRange(0, total);
                int sum = 0;
                for (; lineId < weights.length; lineId++) {
                    if (enabled[lineId]) {
                        short weight = weights[lineId];
                        if (sum <= x && sum + weight >= x) break pick;
                        sum += weight;
                    }
                }
                lineId = 0;
            }
        }
        // stringStack and helpLines are the same array, sized by the placeholders in string
        // 176+lineId, so each case must fill no more slots than that string has.
        char[][] stringStack = new char[countPlaceholders(176 + lineId)][];
        textLines = stringStack;
        switch (lineId) {
            case 0: stringStack[0] = getTitleText(drawX); return 176;
            case 1: stringStack[0] = getTitleText(drawX); return 177;
            case 2: stringStack[0] = getString(68 + codeTable[areaWidth]); textLines[1] = getTitleText(drawX); return 178;
            case 3: stringStack[0] = getString(68 + codeTable[areaWidth]); return 179;
            case 4: {
                stringStack[0] = getString(68 + codeTable[areaWidth]);
                textLines[1] = getTitleText(drawX);
                textLines[2] = new StringBuffer().append("").append(itemCounts[rankAt(0)]).toString().toCharArray();
                textLines[3] = getTitleText(rankAt(1));
                textLines[4] = new StringBuffer().append("").append(itemCounts[rankAt(1)]).toString().toCharArray();
                return 180;
            }
            case 5: stringStack[0] = getString(68 + codeTable[areaWidth]); textLines[1] = getTitleText(drawX); return 181;
            case 6: stringStack[0] = getString(68 + codeTable[areaWidth]); return 182;
            case 7: {
                // The lead is written as decimal text and becomes the first argument, followed by
                // the two leading names.
                int diff = itemCounts[rankAt(0)] - itemCounts[rankAt(1)];
                textLines[0] = new StringBuffer().append("").append(diff).toString().toCharArray();
                textLines[1] = getTitleText(rankAt(0));
                textLines[2] = getTitleText(rankAt(1));
                return 183;
            }
            case 8: stringStack[0] = getTitleText(drawX); textLines[1] = getString(68 + codeTable[areaWidth]); return 184;
            // Reached only for an id outside 0..8 passed in directly; it falls back to string 176
            // with the current name.
            default: {
                textLines = new char[countPlaceholders(176)][];
                textLines[0] = getTitleText(drawX);
                return 176;
            }
        }
    }

	/**
	 * Fills helpLines with the arguments of a hint message.
	 * @param mode message variant, or -1 to pick one at random
	 * @return id of the message text
	 */
	protected final int chooseMessage(int mode){
		// The fixed cases are tested in priority order, and each can also be forced by passing 10
		// to 13. The game state decides only when mode is not forced. The first message's count is
		// 17 minus trackIndex, so trackIndex 5 gives "12". It has three arguments, so
		// countPlaceholders(172) must be at least 3.
		if(isAutoCount() || mode == 10) {
			int remaining = 17 - this.areaWidth;
			this.textLines = new char[countPlaceholders(172)][];
			this.textLines[0] = getString(codeTable[this.areaWidth] + 68);
			this.textLines[1] = getTitleText(rankAt(0));
			this.textLines[2] = ("" + remaining).toCharArray();
			this.messageId = 172;
			return 172;
		}
		
		if(this.finished || mode == 11) {
			this.textLines = new char[countPlaceholders(173)][];
			this.textLines[0] = getTitleText(rankAt(0));
			this.messageId = 173;
			return 173;
		}
		
		// Here the tutorial is off and getLevelIndex() is zero while savedLevel is not; the next
		// check covers the reverse.
		if(!isFirstRound() && getLevelIndex() == 0 && cameraY != 0 || mode == 12) {
			this.textLines = new char[countPlaceholders(174)][];
			this.textLines[0] = getString(codeTable[this.areaWidth] + 68);
			this.textLines[1] = getTitleText(this.drawX);
			this.messageId = 174;
			return 174;
		}
		
		if(!isFirstRound() && getLevelIndex() != 0 && cameraY == 0 || mode == 13) {
			this.textLines = new char[countPlaceholders(175)][];
			this.textLines[0] = getTitleText(this.drawX);
			this.textLines[1] = getTitleText(rankAt(0));
			this.messageId = 175;
			return 175;
		}
		
		switch(mode){
		case -1: {
			// A new random pick runs on every call with -1, so the chosen variant can change
			// between calls.
			itemWidths = new short[] {9, 3, 3, 9, 3, 3, 18, 17, 18, 17};
			
			usedItems= new boolean[itemWidths.length];
			
			for(int i = 0; i < usedItems.length; i++) {
				usedItems[i] = false;
			}
			
			int max = 0;
			
			mode = 0;
			
			// The two baseNotes branches are exclusive and together cover every value. Variants 1
			// and 2, or 4 and 5, are therefore always enabled and max is at least 6, so
			// randomRange never gets an empty range.
			if(baseNotes[0] <= 2) {
				if(isFirstRound()) {
					usedItems[0] = true;
					max += itemWidths[0];
				}
				usedItems[1] = true;
				max += itemWidths[1];
				usedItems[2] = true;
				max += itemWidths[2];
			}
			
			if(baseNotes[0] > 2) {
				if(isFirstRound()) {
					usedItems[3] = true;
					max += itemWidths[3];
				}
				usedItems[4] = true;
				max += itemWidths[4];
				usedItems[5] = true;
				max += itemWidths[5];
			}
			
			// Variants 6 to 9 depend on how the level index compares with savedLevel. When the two
			// are equal, none of them take part.
			if(!isFirstRound() && getLevelIndex() < 
					cameraY) {
				usedItems[6] = true;
				max += itemWidths[6];
				usedItems[7] = true;
				max += itemWidths[7];
			}
			
			if(!isFirstRound()  && getLevelIndex() > cameraY) {
				usedItems[8] = true;
				max += itemWidths[8];
				usedItems[9] = true;
				max += itemWidths[9];
			}
			
			mode = 0;
			// The weights are laid end to end and mid lands in one span. Example: variants 0, 1
			// and 2 enabled with weights 9, 3 and 3 give max 15. For mid 10, variant 0 covers 0 to
			// 9 and misses, so max becomes 9. Variant 1 covers 9 to 12 and is chosen. Span ends
			// are inclusive, so a mid on a boundary goes to the earlier variant.
			int mid = randomRange(0, max);
			max = 0;
			
			// weighted pick among the enabled variants
			for(mode = 0; mode < itemWidths.length; mode++) {
				if(usedItems[mode]) {
					int width = itemWidths[mode];
					
					if(max <= mid && max + width >= mid) {
						break;
					}
					
					max += width;
				}
			}
			
			// If no span matched, the loop ran to the end, and variant 0 is used.
			if(mode == itemWidths.length) {
				mode = 0;
			}
		}
		}
        // Variants 0 to 9 map to message ids 185 to 194. Any other mode that gets this far takes
        // the default branch, which sizes helpLines again for 192.
        this.textLines = new char[countPlaceholders(185 + mode)][];

        switch(mode) {
            case 0:
            	this.textLines[0] = getTitleText(this.drawX);
            	return 185;
            case 1:
            	int level = baseNotes[0];
            	this.textLines[0] = this.getTitleText(this.drawX);
            	this.textLines[1] = getPlaceText(level);
            	this.textLines[2] = getString(this.codeTable[this.areaWidth] + 68);
            	this.textLines[3] = this.getTitleText(this.drawX);
            	return 186;
            case 2:
                this.textLines[0] = getTitleText(this.drawX);
                return 187;
            case 3:
                this.textLines[0] = this.getTitleText(this.drawX);
                return 188;
            case 4:
                this.textLines[0] = this.getTitleText(this.drawX);
                return 189;
            case 5:
                this.textLines[0] = getTitleText(this.drawX);
                return 190;
            case 6:
                level = this.getLevelIndex();
                this.textLines[0] = this.getTitleText(this.drawX);
                this.textLines[1] = getString(this.codeTable[this.areaWidth] + 68);
                this.textLines[2] = getPlaceText(level);
                return 191;
            case 7:
                level = this.getLevelIndex();
                this.textLines[0] = this.getTitleText(this.drawX);
                this.textLines[1] = getPlaceText(level);
                return 192;
            case 8:
                level = this.getLevelIndex();
                this.textLines[0] = this.getTitleText(this.drawX);
                this.textLines[1] = getPlaceText(level);
                return 193;
            case 9:
                level = this.getLevelIndex();
                this.textLines[0] = this.getTitleText(this.drawX);
                this.textLines[1] = getPlaceText(level);
                return 194;
            default:
	            level = getLevelIndex();
	            this.textLines = new char[countPlaceholders(192)][];
	            this.textLines[0] = getTitleText(this.drawX);
	            this.textLines[1] = getPlaceText(level);
	            
	            return 192;
        }
    }
    
    /**
     * Handles input for the current menu page and runs its timers.
     * @param elapsed time passed since the last call
     */
    public final void updateState(int elapsed){
    	// The sprite update is skipped only on pages of type 1; the type is kept in state[1] of
    	// the page.
    	if(this.currentPage.getState()[1] != 1) {
			updateSprite();
		}
    	
			// Type 3 pages take multi-tap letters into inputText, and type 4 pages append digits
			// to catalogText. On these pages the navigation branches below never run.
			if(this.currentPage.getState()[1] == 3 || this.currentPage.getState()[1] == 4) {
				if(this.currentPage.getState()[1] == 3) {
					if(isUnlocked(17)) {
						backspaceInput();
					} else {
						// Group i is tied to unlock index i-1. Pressing the same group again moves
						// cursorPos2 and overwrites the last character in place. For example, a
						// four-letter group at position 3 wraps to 0. Overwriting is possible
						// because lastCount equals i only after appendChar has added that
						// character.
						for(int i = 3; i < this.upperCase.length; i++) {
							if(isUnlocked(0 + i - 1)) {
								if(this.lastCount == i) {
									this.leftLabelWidth = (this.leftLabelWidth + 1) % this.upperCase[this.lastCount].length;
									// autoPlay acts as the case switch here: true takes upperCase
									// and false takes lowerCase. Index 10 flips it below.
									this.inputText[this.inputText.length - 1] = !this.autoPlay ? this.lowerCase[this.lastCount][this.leftLabelWidth] : this.upperCase[this.lastCount][this.leftLabelWidth];
									refreshMenu();
								} else if(this.inputText.length < this.maxLen) {
									this.lastCount = i; this.leftLabelWidth = 0; this.charStarted = true;
									appendChar(!this.autoPlay ? this.lowerCase[this.lastCount][this.leftLabelWidth] : this.upperCase[this.lastCount][this.leftLabelWidth]);
									refreshMenu();
								}
								
								this.repeatTimer = 0;
							}
						}
						
						// Groups 0 to 2 add just their first letter and set lastCount back to -1
						// at once, so they never cycle. lastCount is -1 before the checks unless a
						// cycling group is pending, and in that case the test below blocks the
						// append.
						if(this.inputText.length < this.maxLen) {
							if(isUnlocked(0)) {
								this.lastCount = 1;
							} else if(isUnlocked(1)) {
								this.lastCount = 2;
							} else if(isUnlocked(11)) {
								this.lastCount = 0;
							}
							
							if(this.lastCount < 3 && this.lastCount != -1) {
								this.charStarted = true;
								this.repeatTimer = 0;
								this.leftLabelWidth = 0;
								appendChar(this.upperCase[this.lastCount][0]);
								refreshMenu();
								this.lastCount = -1;
							}
						}
						
						if(isUnlocked(10)) {
							this.autoPlay = !this.autoPlay ? true : false;
						}
						
						// Every handled press resets repeatTimer to 0 first. The timeout therefore
						// counts only idle time, and when it passes, the next press starts a fresh
						// character.
						this.repeatTimer += elapsed;
						
						if(this.repeatTimer > 1000) {
							this.repeatTimer = 0; this.lastCount = -1; this.leftLabelWidth = 0; this.charStarted = false; 
							refreshMenu();
						}
					}
				} else {
					if(isUnlocked(17)) {
						backspaceEntry();
					} else {
						for(int i = 0; i < this.rightSoftLabel.length; i++) {
							if(isUnlocked(0 + i)) {
								char l = this.rightSoftLabel[i];

								// A Java array cannot grow, so each accepted digit is copied into
								// an array one longer. When catalogText already holds fontSize
								// digits, the key is ignored but the menu is still refreshed.
								if(this.catalogText.length < this.fontSize) {
									char[] d = this.catalogText;
									char[] letterBuffer = new char[d.length + 1];
									
									System.arraycopy(d, 0, letterBuffer, 0, d.length);
									
									letterBuffer[this.catalogText.length] = l;
									this.catalogText = letterBuffer;
								}
								
								refreshMenu();
							}
						}
					}
				}
			} else if(hasAnyUnlocked(0x00010100)) {
				// move to the next item
				if(this.currentPage.getState()[1] != 3 && this.currentPage.getState()[1] != 4) {
					MenuModel page = this.currentPage;
					char[][][] items = page.getItems();
					int[] state = page.getState();
					int selected = state[2];
					// Type 10 pages only switch state[2] between 1 and 4. Type 2 pages move only
					// the scroll offset state[7], capped at the item count, or at state[11] when
					// that is positive. Other pages move the selection and scroll it into view.
					if(state[1] != 10) {
						if(state[1] != 2) {
							int next = state[10];
							int length = state[11] <= 0 ? items.length : state[11];
							// At the last item the selection wraps to state[10], the page's first
							// selectable index. With length 5 and selected 4, state[2] becomes
							// state[10].
							if(selected + 1 <= length - 1) {
								next = selected + 1;
							}
							state[2] = next;
							state[7] = page.scrollFor(state[2]);
						} else {
							int itemCount = page.itemCount();
							if(state[11] > 0) {
								itemCount = state[11];
							}
							state[7] = Math.min(itemCount - 1, selected + 1);
						}
					} else if(state[2] != 1) {
						if(state[2] == 4) {
							state[2] = 1;
						}
					} else {
						state[2] = 4;
					}
				}
				MenuModel page = this.currentPage;
				int screen = this.menuState;
				// On screen 40, when catalogCode is one of the three codes that need a second
				// entry, moving down jumps to screen 41; moving up on 41 returns to 40.
				if(screen == 40 && (this.resourceName.equals("CNG") || this.resourceName.equals("SPR") || this.resourceName.equals("NXT"))) {
					setScreen(41);
				}
				if((page.getState()[1] == 9 || screen == 11) && hasNoFault()) {
					this.messageText = null;
				}
				// The soft-key label follows the selection. On screens 19 and 20, item 0 loses its
				// command once trackIndex is past the limit. The limit is difficultyLevel in
				// advanced mode and 18 otherwise.
				if((screen == 20 || screen == 19) && this.loaded) {
					if(page.getSelected() == 0 && this.areaWidth > this.drawY) {
						this.messageText = null;
					}
				} else if(screen == 20 || screen == 19) {
					if(page.getSelected() == 0 && this.areaWidth > 18) {
						this.messageText = null;
					}
				} else if(screen == 5) {
					if(page.getSelected() != 1 && page.getSelected() != 4) {
						this.messageText = this.okLabel;
					} else {
						this.messageText = null;
					}
				} else if(screen == 25) {
					if(page.getSelected() != 6 && page.getSelected() != 7) {
						this.messageText = this.okLabel;
					} else {
						this.messageText = null;
					}
				}
			} else if(hasAnyUnlocked(0x00008004)) {
				// move to the previous item
				if(this.currentPage.getState()[1] != 3 && this.currentPage.getState()[1] != 4) {
					MenuModel page = this.currentPage;
					char[][][] items = page.getItems();
					// This branch reads the state array straight from data[0], while the downward
					// branch uses getState().
					int[] state = (int[]) page.items[0];
					int selected = state[2];
					int first = state[10];
					if(state[1] != 10) {
						if(state[1] != 2) {
							int length = state[11] <= 0 ? items.length : state[11];
							// Going up from the first selectable item wraps to the last one,
							// length - 1.
							state[2] = selected - 1 < first ? length - 1 : selected - 1;
							state[7] = page.scrollFor(state[2]);
						} else {
							state[7] = Math.max(first, selected - 1);
						}
					} else if(state[2] != 4) {
						if(state[2] == 1) {
							state[2] = 4;
						}
					} else {
						state[2] = 1;
					}
				}
				MenuModel page = this.currentPage;
				int screen = this.menuState;
				if(screen == 41 && (this.resourceName.equals("CNG") || this.resourceName.equals("SPR") || this.resourceName.equals("NXT"))) {
					setScreen(40);
				}
				if((page.getState()[1] == 9 || screen == 11) && !hasNoFault()) {
					this.messageText = this.labelOk;
				}
				if((screen == 20 || screen == 19) && this.loaded) {
					if(page.getSelected() == 0 && this.areaWidth > this.drawY) {
						this.messageText = null;
					}
				} else if(screen == 20 || screen == 19) {
					if(page.getSelected() == 0 && this.areaWidth > 18) {
						this.messageText = null;
					}
				} else if(screen == 5) {
					if(page.getSelected() != 1 && page.getSelected() != 4) {
						this.messageText = this.okLabel;
					} else {
						this.messageText = null;
					}
				} else if(screen == 25) {
					if(page.getSelected() != 6 && page.getSelected() != 7) {
						this.messageText = this.okLabel;
					} else {
						this.messageText = null;
					}
				}
			}
						
		// The masks are checked in order and only the first match acts. targetFor returns -2 to go
		// back, -1 to pass the command to handleResult, or a screen id to switch to. A soft key
		// whose label is null does nothing.
		if(!hasAnyUnlocked(0x00004020)) {
			if(!hasAnyUnlocked(0x00200000)) {
				if(hasAnyUnlocked(0x00400000)) {
					
					if(this.footerText != null) {
						int s = this.currentPage.targetFor((Object) this.footerText);
						if(s != -2) {
							if(s != -1) {
								setScreen(s);
							} else {
								handleResult(this.currentPage, this.menuState, this.footerText);
							}
						} else {
							updateState();
						}
					}
				}
			} else {
				if(this.messageText != null) {
					int s = this.currentPage.targetFor((Object) this.messageText);
					if(s != -2) {
						if(s == -1) {
							handleResult(this.currentPage, this.menuState, this.messageText);
						} else {
							setScreen(s);
						}
					} else {
						updateState();
					}
				}
			}
		} else {
			updateState();
		}
		
		// pauseTimer counts down by elapsed and never goes below 0.
		this.pauseTimer -= elapsed;
		
		if(this.pauseTimer <= 0) {
			this.pauseTimer = 0;
		}
		
		elapsedA += elapsed;
		elapsedB += elapsed;
        
		// A period of -1 turns the timer off. While it is off, elapsedA keeps growing, because it
		// is reset only after the timer fires.
		int t1 = ((int[])this.currentPage.items[0])[5];
		if(t1 != -1) {
			if(elapsedA >= t1) {
				final int state = this.menuState;
	            switch (currentSequenceValue()) {
				case 3: {
					switch(state) {
					case 3:
						// If isReady fails, screen 4 is shown (the restored career stays). Otherwise
						// the mode flags are set and state 6 is requested through the shared
						// instance.
						if(!hasErrorMessage()) {
	        				setScreen(4);
	        			} else {
	        				clipX = 1;
	        				loaded = false;
	        				mode3 = 1;
	        				instance.replaceState(6);
	        			}
						break;
					default:
						if(hasCatalogCode()) {
							switch(state) {
							case 37:
								// The pending online request is stopped first, and then lastAction
								// decides the screen to go to.
								stopWorker();
								
								switch(lastAction) {
								case 0:	case 49:
									setScreen(48);
									break;
								case 4:
									setScreen(53);
									break;
								case 38:
									handleBack();
									break;
								case 40:
								case 41:
									setScreen(43);
									playerReady = true;
									break;
								case 45:
									setScreen(47);
									break;
								}
								break;
							}
						}
						break;
					}
					
					break;
				}
				case 10: {
					
	            	if(hasCatalogCode()) {
		            	switch(state) {
		            	case 37:
		            		stopWorker();
		            		
		            		switch(lastAction) {
			            	case 54: case 56:
			            		setScreen(55);
			            		break;
			            	}
			            	
		            		break;
		            	}
	            	}
					
					break;
				}
	            }
	            
	            // The reset happens after any handler, including those that did nothing, so the
	            // timer fires again one full period later.
	            elapsedA = 0;
	        }
        }
        
        int t2 = ((int[])this.currentPage.items[0])[6];
        if(t2 != -1) {
            if(elapsedB >= t2) {
            	elapsedB = 0;
            	final int state = this.menuState;
            	switch (currentSequenceValue()) {
            		case 3: {
            			switch(state) {
            			case 1:
            				// Screen 1 is rebuilt once per period while countdown stays above 0.
            				// When it reaches 0, the same save-and-route step as onCommand screen
            				// 1 runs.
            				countdown--;
            				
            				if(countdown > 0) {
        						buildScreen(state);
        						return;
        					}
							if(!saveOptions(-1)) {
								setScreen(16);
			        			return;
			        		}
							
							if(hasCatalogCode()) {
								// A non-empty display name goes straight to screen 38. Otherwise a
								// connection starts, with 38 and 43 passed to beginPractice.
								if(getDisplayText(false) != null && getDisplayText(false).length != 0) {
									setScreen(38);
								} else {
									beginPractice(38, 43);
									 overlayModel.connect(this);
								}
		        	        } else {
		        	        	setScreen(3);
		        	        }
            				break;
            			case 3:
            				// hasHelp flips every period and the screen is rebuilt, so anything
            				// drawn from it alternates.
            				bonusActive = !bonusActive ? true : false;
                			buildScreen(state);
                			
                			return;
                		}
            			
            			break;
            		}
            	}
            }
        }
    }
    
    /**
     * Reacts to a command chosen on a menu page.
     * @param menu page the command came from
     * @param screen id of the current screen
     * @param command label of the chosen command
     */
    public final void onCommand(MenuModel menu, int screen, Object command) {
    	// Commands are compared with ==, so a command must be the same label array stored in the
    	// fields, not just equal text.
    	switch(screen) {
    	case 0:
    	case 10:
    		if(command == backLabel) {
    			setScreen(8);
    			return;
    		}
    		break;
    	case 1:
    		// Any other command still leads to the save and routing below. If saveOptions fails,
    		// screen 16 is shown.
    		if(command == labelBack) {
    			setSound(true);
    		} else if(command == labelMenu) {
    			setSound(false);
    		}
    		if(saveOptions(-1)) {
    			if(!hasCatalogCode()) {
    				setScreen(3);
    				return;
    			}
    			if(getDisplayText(false) != null && getDisplayText(false).length != 0) {
    				setScreen(38);
    				return;
    			}
    			beginPractice(38, 43);
    			overlayModel.connect(this);
    			return;
    		}
    		setScreen(16);
    		return;
    	case 6:
    		break;
    	case 7:
    		if(command == labelBack) {
    			saveOptions(-1);
    			selectMode(-1);
    			setScreen(4);
    			// The catalog link comes from the application property, read through
    			// GameMidlet.instance.
    			openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
    			return;
    		}
    		break;
    	case 12:
    		if(command == labelBack) {
    			saveOptions(-1);
    			// Options are reloaded after saving only when the community option is off, and
    			// then the game quits.
    			if(!playerReady) {
    				loadOptions(-1);
    			}
    			shutdown(false);
    			return;
    		}
    		break;
    	case 14:
    		if(command == labelBack) {
    			resetState();
    			if(hasCatalogCode() && !playerReady) {
    				// Online without the community option, the display name is used; otherwise the
    				// fixed name "RIDER" is used. Both paths end on screen 17 in advanced mode.
    				statusText = getDisplayText(false);
    				setScreen(17);
    			} else {
    				statusText = "RIDER".toCharArray();
    			}
    			selectMode(1);
    			loaded = true;
    			setScreen(17);
    			return;
    		}
    		if(command == labelMenu) {
    			setScreen(4);
    			return;
    		}
    		break;
    	case 15:
    		if(command == labelOk) {
    			// An empty name is not accepted. OK then does nothing and the player stays on this
    			// screen.
    			if(inputText.length > 0) {
    				statusText = inputText;
    				setScreen(17);
    				return;
    			}
    			break;
    		}
    		if(command == altLabel) {
    			backspaceInput();
    			return;
    		}
    		if(command == backLabel) {
    			statusText = new char[0];
    			setScreen(4);
    		}
    		break;
    	case 17:
    		if(command != okLabel && command == backLabel) {
    			instance.statusText = new char[0];
    			instance.selectMode(1);
    			setScreen(4);
    			return;
    		}
    		break;
    	case 19:
    		if(command == backLabel) {
    			setScreen(4);
    			return;
    		}
    		if(command == labelOk) {
    			// OK does not leave the screen; it only draws a new randomTrack with
    			// randomRange(0, 18).
    			drawWidth = randomRange(0, 18);
    			return;
    		}
    		break;
    	case 20:
    		if(command == backLabel) {
    			setScreen(18);
    			return;
    		}
    		break;
    	default:
    		if(hasCatalogCode()) {
    			switch(screen) {
    			case 37:
    				if(command == labelSkip) {
    					stopWorker();
    					setScreen(viewHeight);
    					return;
    				}
    				break;
    			case 38:
    				// On screen 38 every command turns the community option off and goes to screen
    				// 3.
    				playerReady = false;
    				setScreen(3);
    				return;
    			case 39:
    				if(command == okLabel) {
    					// Choosing item 0 leads to name entry on screen 40. Any other item turns
    					// the community option on and goes to screen 3.
    					if(menu.getSelected() == 0) {
    						setScreen(40);
    						return;
    					}
    					playerReady = true;
    					setScreen(3);
    					return;
    				}
    				break;
    			case 40:
    				if(command == okLabel) {
    					// Except for the three catalog codes that need a second entry on screen
    					// 41, the login is sent with the name alone. beginPractice(40, 40) is
    					// passed screen 40 for both of its arguments.
    					if(!resourceName.equals("CNG") && !resourceName.equals("SPR") && !resourceName.equals("NXT")) {
    						beginPractice(40, 40);
    						overlayModel.sendLogin(new String(inputText), null, this);
    						return;
    					}
    					setScreen(41);
    					return;
    				}
    				if(command == altLabel) {
    					backspaceInput();
    					return;
    				}
    				if(command == backLabel) {
    					setScreen(39);
    					return;
    				}
    				break;
    			case 41:
    				if(command == okLabel) {
    					beginPractice(41, 41);
    					overlayModel.sendLogin(new String(inputText), new String(catalogText), this);
    					return;
    				}
    				if(command == altLabel) {
    					backspaceEntry();
    					return;
    				}
    				if(command == backLabel) {
    					setScreen(40);
    					return;
    				}
    				break;
    			case 45: {
    				if(command != okLabel) {
    					setScreen(50);
    					return;
    				}
    				// The rating counts down from 10 as the selection moves down, so selected item
    				// 3 sends 7. Any command other than labelNext skips the rating and goes to
    				// screen 50.
    				int rating = 10 - menu.getSelected();
    				beginPractice(45, 47);
    				overlayModel.sendRating(rating, null, this);
    				return;
    			}
    			default:
    				break;
    			}
    		}
    		break;
    	}
    }

	// ---- MENU-STATE IMPLEMENTATION ----------------------------------------------

	// Reacts to the entry chosen on the current menu page.
	private void updateState() {
		// The handler does nothing when isUnlocked(5) holds and cursor component 1 is 3 or 4.
		// Otherwise items[3] is read as an int array indexed by cursor component 2: -1 means the
		// page id decides, -4 means do nothing, and any other value is passed straight to
		// setScreen.
		if (!isUnlocked(5) || (this.currentPage.getCursor()[1] != 3 && this.currentPage.getCursor()[1] != 4)) {
			int target = ((int[])this.currentPage.items[3])[this.currentPage.getCursor()[2]];
			if (target == -1) {
				MenuModel page = this.currentPage;
				int state = this.menuState;
				// Sequence 3 is handled by the large switch in the else branch, 4 by the switch
				// below, 9 only pops the stack, and 10 by the first switch. Any other value falls
				// through and does nothing.
				int sequence = currentSequenceValue();
				if (sequence != 3) {
					if (sequence != 4) {
						if (sequence != 9) {
							if (sequence == 10) {
								// In sequence 10, states 30 to 36 return directly, so only other
								// states reach the online check after this switch.
								switch (state) {
									default:
										break;
									case 30:
										// This branch needs all of: online, community disabled,
										// and canExtend. Then catalog codes SPR or NXT open a race
										// page keyed by bonusCount, and other codes show screen
										// 54. Failing any of the three goes straight to
										// advanceRound.
										if (hasCatalogCode() && !this.playerReady && this.hasCatalogCode()) {
											if (this.resourceName != null && (this.resourceName.equals("SPR") || this.resourceName.equals("NXT"))) {
												this.beginRace(56, 55);
												this.openPage(this.drawWidth, null, "", true);
											} else {
												this.setScreen(54);
											}
										} else {
											this.nextRound();
										}
										return;
									case 31:
										this.setScreen(32);
										return;
									case 32:
										this.setScreen(34);
										return;
									case 33:
										this.setScreen(30);
										return;
									case 34:
										// clearPathState runs before the branch, so every exit
										// from state 34 clears it.
										this.clearPathState();
										if (hasCatalogCode() && !this.playerReady && this.hasCatalogCode()) {
											if (this.resourceName.equals("SPR") || this.resourceName.equals("NXT")) {
												this.beginRace(56, 31);
												this.openPage(this.drawWidth, null, "", true);
											} else {
												this.setScreen(54);
											}
										} else if (!this.finished) {
											instance.replaceState(3);
											this.setScreen(18);
										} else {
											this.setScreen(35);
										}
										return;
									case 35:
										this.replaceState(3);
										this.setScreen(4);
										return;
									case 36:
										return;
								}
								// Only states outside 30 to 36 get here.
								if (hasCatalogCode()) {
									switch (state) {
										default: {
											break;
										}
										case 55:
										case 56: {
											// If a fault is pending, snapSprite runs and the page
											// stays. Otherwise advancedMode picks between screen
											// 35 or the main menu (depending on finished), and
											// advanceRound runs when advancedMode is false.
											if (!this.hasNoFault()) {
												this.snapSprite();
												break;
											}
											if (this.loaded) {
												if (this.finished) {
													this.setScreen(35);
													break;
												}
												this.openMainMenu();
												break;
											}
											this.nextRound();
											break;
										}
									}
								}
							}
							return;
						}
						instance.popStack();
						return;
					}
					// The selected index is read once, before the state switch.
					int selected = page.getSelectedIndex();
					switch (state) {
						default: {
							break;
						}
						case 25: {
							// Selection 4 pops the stack and removes the selection, and 5 shows
							// screen 27. Selection 11 runs the update, history and bonus sequence
							// that handleResult also runs for gameMode 2. Selection 6 and any
							// other value do nothing.
							if (selected != 4) {
								if (selected == 5) {
									this.setScreen(27);
									break;
								}
								if (selected == 11) {
									this.updateLevel();
									this.updateGameState();
									this.recordHistory();
									this.addBonus(2);
									this.canAct(1);
									break;
								}
								if (selected != 6) break;
								break;
							}
							instance.popStack();
							this.removeSelection();
							break;
						}
						case 9:
						case 10:
						case 11: {
							// For states 9 to 11 with a fault pending, snapSprite is tried once.
							// messageText is cleared only if that attempt removed the fault.
							if (this.hasNoFault()) break;
							this.snapSprite();
							if (!this.hasNoFault()) break;
							this.messageText = null;
							break;
						}
					}
				} else {
					int selected = page.getSelectedIndex();
					// The label lets the nested online switch leave this outer switch with break
					// l1, which skips the snapSprite fallback. A plain break from the nested
					// switch reaches snapSprite instead.
					l1: switch (state) {
						default: {
							if (hasCatalogCode()) {
								switch (state) {
									default: {
										break l1;
									}
									case 38: {
										this.playerReady = false;
										this.setScreen(3);
										return;
									}
									case 39: {
										// Selection 0 sets autoPlay and moves on to input screen
										// 40. Any other selection enables community mode and
										// returns to screen 3.
										if (selected == 0) {
											this.autoPlay = true;
											this.setScreen(40);
											return;
										}
										this.setScreen(3);
										this.playerReady = true;
										return;
									}
									case 40: {
										// Empty input is ignored. For catalog codes other than
										// CNG, SPR and NXT, login is submitted with the input
										// alone. Those three codes first collect a second field on
										// screen 41.
										if (this.inputText.length > 0) {
											if (!this.resourceName.equals("CNG") && !this.resourceName.equals("SPR") && !this.resourceName.equals("NXT")) {
												this.beginPractice(40, 40);
												this.overlayModel.submitLogin(new String(this.inputText), null, this);
												return;
											}
											this.setScreen(41);
											return;
										}
										break l1;
									}
									case 41: {
										if (this.catalogText.length > 0) {
											this.beginPractice(41, 41);
											this.overlayModel.submitLogin(new String(this.inputText), new String(this.catalogText), this);
											return;
										}
										break l1;
									}
									case 42:
									case 43: {
										this.setScreen(3);
										return;
									}
									case 44: {
										if (this.hasNoFault()) {
											this.setScreen(3);
											return;
										}
										break;
									}
									case 45: {
										// The rating sent is 10 - selected, so selection 0 sends
										// 10 and selection 3 sends 7. The selection itself is kept
										// in pageIndex.
										this.pageIndex = selected;
										this.beginPractice(45, 47);
										this.overlayModel.submitRating(10 - selected, null, this);
										return;
									}
									case 46:
									case 47:
									case 48:
									case 51:
									case 52:
									case 53: {
										this.setScreen(50);
										return;
									}
									case 49: {
										if (this.hasNoFault()) {
											this.setScreen(50);
											return;
										}
										break;
									}
									case 50: {
										// Selection 2 shows screen 45 and 0 requests a list.
										// Selection 4 requests an update for SPR, CNG or NXT.
										// Selection 3 opens a URL for SPR or NXT, built by joining
										// two application properties.
										if (selected != 2) {
											if (selected == 0) {
												this.beginPractice(49, 48);
												this.overlayModel.requestList("", 0, 5, this);
												return;
											}
											if (this.resourceName.equals("SPR") || this.resourceName.equals("CNG") || this.resourceName.equals("NXT")) {
												if (selected == 4) {
													this.beginPractice(4, 50);
													this.overlayModel.requestUpdate(this);
													return;
												}
											}
											if (this.resourceName.equals("SPR") || this.resourceName.equals("NXT")) {
												if (selected == 3) {
													StringBuffer buffer = new StringBuffer();
													buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
													buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Main"));
													this.openUrl(buffer.toString());
													return;
												}
											}
											break l1;
										}
										this.setScreen(45);
										return;
									}
									case 55:
									case 56: {
										if (this.hasNoFault()) {
											instance.replaceState(3);
											return;
										}
										break;
									}
								}
								this.snapSprite();
							}
							break;
						}
						case 0: {
							// The chosen language is saved before state 8 is entered.
							this.setLanguage(selected);
							this.saveOptions(-1);
							instance.replaceState(8);
							break;
						}
						case 1: {
							this.onCommand(page, state, this.labelBack);
							break;
						}
						case 3: {
							// If a game cannot start, the menu is prepared and screen 4 shown.
							// Otherwise a plain game starts with gameMode 1, advancedMode false
							// and mode3 1.
							if (!this.isEnabled()) {
								this.clearMenu();
								this.setScreen(4);
								break;
							}
							this.clipX = 1;
							this.loaded = false;
							this.mode3 = 1;
							instance.replaceState(6);
							break;
						}
						case 4: {
							// trackIndex is reset first, so every selection starts from 0 unless
							// selection 0 restores the saved difficulty below.
							this.areaWidth = 0;
							// Selection 0 resumes from difficultyLevel and difficulty. Selection 1
							// starts a non-advanced game on screen 17 or 19, depending on
							// fullscreen. Selection 2 resets state and starts an advanced game.
							// Selection 5 saves, opens the catalog URL and stays on screen 4.
							if (selected != 0) {
								if (selected != 2) {
									if (selected != 1) {
										if (selected == 5) {
											this.saveOptions(-1);
											this.canAct(-1);
											this.openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
											this.setScreen(4);
										}
										break;
									}
									this.loaded = false;
									if (this.fullscreen) {
										this.setScreen(17);
										break;
									}
									this.setScreen(19);
									break;
								}
								this.resetState();
								this.loaded = true;
								// The fixed default name is replaced by the display text only when
								// online with community disabled.
								char[] name = "RIDER".toCharArray();
								if (this.hasCatalogCode() && !this.playerReady) {
									name = this.getDisplayText(false);
								}
								this.statusText = name;
								this.canAct(1);
								this.setScreen(17);
								break;
							}
							this.loaded = true;
							this.drawX = this.drawAnchor;
							this.areaWidth = this.drawY;
							if (!this.finished) {
								this.setScreen(18);
								break;
							}
							instance.replaceState(10);
							this.setScreen(35);
							break;
						}
						case 5: {
							if (selected == 0) {
								this.setScreen(13);
							}
							break;
						}
						case 9:
						case 10:
						case 11: {
							if (this.hasNoFault()) break;
							this.snapSprite();
							if (!this.hasNoFault()) break;
							this.messageText = null;
							break;
						}
						case 13: {
							this.setLanguage(selected);
							instance.replaceState(7);
							this.saveOptions(-1);
							break;
						}
						case 16: {
							if (this.hasCatalogCode()) {
								// Non-empty display text goes to screen 38. Missing or empty text
								// first requests the profile from the community panel.
								if (this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
									this.setScreen(38);
								} else {
									this.beginPractice(38, 43);
									this.overlayModel.requestProfile(this);
								}
							} else {
								this.clearMenu();
								this.setScreen(3);
							}
							break;
						}
						case 17: {
							if (this.loaded) {
								this.drawX = this.drawAnchor;
								this.setScreen(18);
								break;
							}
							this.areaWidth = 0;
							this.setScreen(19);
							break;
						}
						case 18: {
							this.areaWidth = this.drawY;
							this.setScreen(20);
							break;
						}
						case 19: {
							// first ends up as 4, so selection 4 sets mode3 to 1 and selection 5
							// sets it to 2. Any other selection keeps the previous mode3.
							int first = 4;
							first = Math.min(first, 256);
							int second = first + 1;
							this.clipX = 1;
							if (first == page.getSelectedIndex()) {
								this.mode3 = 1;
							} else if (page.getSelectedIndex() == second) {
								this.mode3 = 2;
							}
							// The track index is chosen by randomRange(0, 18) before the game
							// state is entered.
							this.drawX = GameCanvas2.randomRange(0, 18);
							instance.replaceState(6);
							break;
						}
						case 20: {
							// first is 6. Selection 6 gives gameMode 1 with mode3 2, and selection
							// 7 gives gameMode 2 with mode3 -1. In non-advanced mode the page is
							// ignored entirely.
							int first = 6;
							first = Math.min(first, 256);
							int second = first + 1;
							if (!this.loaded) break;
							if (page.getSelectedIndex() == first) {
								this.clipX = 1;
								this.mode3 = 2;
							} else if (page.getSelectedIndex() == second) {
								this.clipX = 2;
								this.mode3 = -1;
							}
							instance.replaceState(6);
						}
					}
				}
			} else if (target != -4) {
				this.setScreen(target);
			}
		}
	}

	// Handles a soft-key command issued on the page with the given id.
	public final void handleResult(MenuModel page, int action, Object source) {
		// Sequence 3 goes to handleAction. Sequence 10 is handled by the first switch, where every
		// case returns. Sequence 4 uses the second switch, and all other sequences return at once.
		int sequence = currentSequenceValue();
		if (sequence != 3) {
			if (sequence != 4) {
				if (sequence != 10) {
					return;
				}
				switch (action) {
					default: {
						return;
					}
					case 33: {
						// Sources are compared by reference with the label arrays held in fields,
						// so only those exact arrays match.
						if (source == this.labelSkip) {
							this.drawX = GameCanvas2.randomRange(0, 18);
							this.nextRound();
						} else {
							if (source != this.labelBack) return;
							this.setScreen(30);
						}
						return;
					}
					case 37: {
						if (!hasCatalogCode() || source != this.helpLabel) return;
						// The worker is stopped before leaving the timer page for the screen saved
						// in mode2.
						this.stopWorker();
						this.setScreen(this.mode2);
						return;
					}
					case 54: {
						if (!hasCatalogCode()) return;
						if (source == this.labelBack) {
							this.beginRace(54, 55);
							this.openPage(this.drawWidth, null, "", true);
						} else if (!this.loaded) {
							this.nextRound();
						} else {
							instance.replaceState(3);
							this.setScreen(18);
						}
						return;
					}
					case 30: {
						if (source != this.labelOk) return;
						this.nextRound();
						return;
					}
					case 34: {
						// clearPathState runs for every source, including ones that then return
						// without action.
						this.clearPathState();
						if (source != this.labelOk) {
							if (source != this.labelSkip) return;
							instance.replaceState(2);
							return;
						}
						if (hasCatalogCode() && !this.playerReady) {
							this.beginRace(56, 57);
							this.openPage(this.drawWidth, null, "", true);
							return;
						}
						if (!this.finished) {
							this.openMainMenu();
							return;
						}
						this.setScreen(35);
						return;
					}
				}
			}
			switch (action) {
				default: {
					return;
				}
				case 25: {
					// Only the back label pops. Any other source returns without a screen change.
					if (source != this.backLabel) return;
					instance.popStack();
					return;
				}
				case 27: {
					// The back label sets state 2 and pops. Any other source leaves the switch and
					// shows screen 25.
					if (source != this.labelBack) {
						if (action != 27) {
							this.clearMenu();
							this.decrementCursor();
							instance.popStack();
							instance.replaceState(2);
							this.setScreen(20);
							return;
						}
						break;
					}
					this.setState2(2);
					instance.popStack();
					return;
				}
				case 26: {
					// Other sources also fall through to screen 25.
					if (source != this.labelBack) break;
					this.clearMenu();
					this.decrementCursor();
					instance.popStack();
					instance.replaceState(2);
					// gameMode 2 runs the same update sequence as selection 11 in updateState.
					// gameMode is then forced back to 1 either way.
					if (this.clipX == 2) {
						this.updateLevel();
						this.updateGameState();
						this.recordHistory();
						this.addBonus(2);
						this.canAct(1);
					}
					this.clipX = 1;
					return;
				}
			}
			this.setScreen(25);
			return;
		}
		this.onCommand(page, action, source);
	}

	// ---- MENU DIALOGS BUILD METHOD --------------------------------------------------------

	protected final MenuModel buildMenu(int id) {
		MenuModel result = null;
		int i;

		// Pages without their own case are built only while online. Offline they leave result
		// null.
		switch (id) {
			default:
				if (!hasCatalogCode()) {
					break;
				}
				switch (id) {
					default:
						break;
					case 37:
						result = this.buildTimerPanel();
						break;
					case 56:
						// Every page is built the same way: setDialog with its page id, numbered
						// showMessage rows, then buildResult.
						this.setDialog(56, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
						// When customUrl is set, its text replaces the default string.
						if (this.customUrl == null) {
							this.showDialog(56, 0, this.getString(65770), null, -1, this.titleFont);
						} else {
							this.showDialog(56, 0, this.customUrl, null, -1, this.titleFont);
						}
						result = this.buildResult();
						break;
					case 57: {
						// In non-advanced mode, the stage advances and page 33 is built
						// recursively and shown. In advanced mode with SPR or NXT, a race page
						// opens and result stays null.
						if (!this.loaded) {
							this.advanceStage();
							result = this.buildMenu(33);
							this.setScreen(33);
							break;
						}
						if (!this.resourceName.equals("SPR") && !this.resourceName.equals("NXT")) {
							result = this.buildMenu(54);
							this.setScreen(54);
							break;
						}
						this.beginRace(56, 31);
						this.openPage(this.drawWidth, null, "", true);
						break;
					}
					case 54:
						this.setDialog(54, 16, null, -1, -1, this.labelBack, this.labelMenu, this.defaultMenu);
						if (this.resourceName.equals("CNG")) {
							this.showDialog(54, 0, this.getString(65860), null, -1, this.titleFont);
						} else {
							this.showDialog(54, 0, this.getString(65861), null, -1, this.titleFont);
						}
						result = this.buildResult();
						break;
					case 55:
						this.setDialog(55, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
						this.showDialog(55, 0, this.getString(65769), null, -1, this.titleFont);
						result = this.buildResult();
				}
				break;
			case 36:
				break;
			case 30:
			case 34: {
				this.setDialog(id, 14, this.getString(156), -2, -1, this.labelBack, null, this.defaultMenu);
				// For baseNotes[0] of 3 or more, text built from baseNotes[0] + 1 is passed to
				// concat (for example, 3 gives "4"). Values 0 to 2 skip it.
				switch (this.baseNotes[0]) {
					default: {
						this.concat(new StringBuffer().append("").append(this.baseNotes[0] + 1).toString().toCharArray(), this.getString(139));
					}
					case 0:
					case 1:
					case 2:
				}
				// Lap-time rows 0 to 2 are added only when dirty2 is set. Row numbers are fixed,
				// so the later rows keep their indices either way.
				if (this.dirty2) {
					char[] lapTime = formatTime(this.bestLapTime, this.charBuffer, false);
					this.showDialog(id, 0, this.getString(151), null, -1, this.titleFont);
					this.showDialog(id, 1, lapTime, null, -1, this.titleFont);
					this.showDialog(id, 2, " ".toCharArray(), null, -1, this.titleFont);
				}
				this.showDialog(id, 3, this.getString(152), null, -1, this.titleFont);
				char[][] values = new char[2][];
				StringBuffer buffer = new StringBuffer();
				// Only a positive bonus gets a "+", so 5 shows "+5", -3 shows "-3" and 0 shows
				// "0".
				String sign = this.bonus4 > 0 ? "+" : "";
				values[0] = buffer.append(sign).append(Integer.toString(this.bonus4)).toString().toCharArray();
				values[1] = Integer.toString(this.drawWidth).toCharArray();
				this.showDialog(id, 4, this.getString(153), values, -1, this.titleFont);
				int oldRank = GameCanvas2.getState(this.lastMode);
				int newRank = GameCanvas2.getState(this.keyIndex);
				// When bestScore3 is above thresholds[9] and lastMode is at least that value,
				// string 224 is shown. Otherwise a rank rise shows string 154 plus the rank name
				// at 149 - newRank (newRank 2 gives 147), and no rise shows string 155.
				if (this.keyIndex > GameCanvas2.thresholds[9] && this.lastMode >= GameCanvas2.thresholds[9]) {
					this.showDialog(id, 5, " ".toCharArray(), null, -1, this.titleFont);
					this.showDialog(id, 6, this.getString(224), null, -1, this.titleFont);
				} else if (newRank > oldRank) {
					char[] rankName = this.getString(149 - newRank);
					this.showDialog(id, 5, " ".toCharArray(), null, -1, this.titleFont);
					this.showDialog(id, 6, this.getString(154), null, -1, this.titleFont);
					this.showDialog(id, 7, rankName, null, -1, this.titleFont);
				} else {
					this.showDialog(id, 5, " ".toCharArray(), null, -1, this.titleFont);
					this.showDialog(id, 6, this.getString(155), null, -1, this.titleFont);
				}
				// A positive penalty adds rows 8 to 10, with text id 195 + penalty (penalty 1
				// gives 196).
				if (this.penalty > 0) {
					this.showDialog(id, 8, " ".toCharArray(), null, -1, this.titleFont);
					this.showDialog(id, 9, this.getString(150), null, -1, this.titleFont);
					this.showDialog(id, 10, this.getString(195 + this.penalty), null, -1, this.titleFont);
				}
				result = this.buildResult();
				break;
			}
			case 31:
				this.setDialog(id, 13, this.getString(65877), -2, -1, this.labelOk, null, this.defaultMenu);
				for (i = 0; i < 18; ++i) {
					// Each of the 18 rows takes its slot from findIndex, falling back to rankOf
					// when that returns -1. The row equal to baseNotes[0] shows currentIndex
					// instead of a mapped track.
					int slot = this.findIndex(i, false);
					if (slot == -1) {
						slot = this.rankOf(i);
					}
					int track = i != this.baseNotes[0] ? GameCanvas2.indexMap2[slot] : this.drawX;
					this.showDialog(id, i, this.buildRecord(i + 1, this.getBodyText(track), getCarStat(track, 3), this.getHeaderText(track), this.costs[i]), null, -1, this.titleFont);
				}
				// highlightRow is one-based, so position 0 highlights row 1.
				this.imageIndex = this.baseNotes[0] + 1;
				result = this.buildResult();
				break;
			case 32:
				this.setDialog(id, 13, this.getString(159), -2, -1, this.labelOk, null, this.defaultMenu);
				// Rows follow sortedOrder(true). Unlike pages 31 and 33, the last column is
				// itemCounts indexed by track, not costs indexed by row.
				int[] order = this.sortedOrder(true);
				for (i = 0; i < 18; ++i) {
					int track = order[i];
					this.showDialog(id, i, this.buildRecord(i + 1, this.getBodyText(track), getCarStat(track, 3), this.getHeaderText(track), this.itemCounts[track]), null, -1, this.titleFont);
				}
				this.imageIndex = this.getLevelIndex() + 1;
				result = this.buildResult();
				break;
			case 33:
				this.setDialog(id, 13, this.getString(131426), -2, -1, this.labelOk, null, this.defaultMenu);
				for (i = 0; i < 18; ++i) {
					// Unlike page 31, there is no rankOf fallback when findIndex returns -1.
					int slot = this.findIndex(i, false);
					int track = i != this.baseNotes[0] ? GameCanvas2.indexMap2[slot] : this.drawX;
					this.showDialog(id, i, this.buildRecord(i + 1, this.getBodyText(track), getCarStat(track, 3), this.getHeaderText(track), this.costs[i]), null, -1, this.titleFont);
				}
				this.imageIndex = this.baseNotes[0] + 1;
				result = this.buildResult();
				break;
			case 35: {
				char[][] values = new char[2][];
				this.setDialog(35, 17, this.getString(65820), 4, -2, null, this.backLabel, this.defaultMenu);
				this.showDialog(35, 0, this.getTitleText(this.drawY), null, -1, this.titleFont);
				// Both placeholders start as 18 for rows 1 and 2. Only values[0] is then replaced
				// by the one-based level index for row 3.
				values[0] = Integer.toString(18).toCharArray();
				values[1] = Integer.toString(18).toCharArray();
				this.showDialog(35, 1, this.getString(65873), values, -1, this.titleFont);
				this.showDialog(35, 2, this.getString(65875), values, -1, this.titleFont);
				values[0] = Integer.toString(this.getLevelIndex() + 1).toCharArray();
				this.showDialog(35, 3, this.getString(65876), values, -1, this.titleFont);
				result = this.buildResult();
				// The first row is preselected and flagged with 1.
				result.setSelection(0);
				result.setItemFlag(0, 1);
			}
		}
		// Page 9 leaves the cached message and footer text unchanged. Every other id overwrites
		// them from the built result.
		if (id != 9) {
			this.messageText = result.getMessageText();
			this.footerText = result.getFooterText();
		}
		return result;
	}

    // Builds the menu or dialog for the given screen id; returns null for screens without one.
    protected final MenuModel buildScreen(final int screen) {
        switch (screen) {
            default: {
                if (hasCatalogCode()) {
                    break;
                }
                return null;
            }
            case 0: {
                this.setDialog(0, 1, null, -2, -3, this.okLabel, this.backLabel, this.defaultMenu);
                this.showDialog(0, 0, this.getString(36), null, -1, this.defaultMenu);
                this.showDialog(0, 1, this.getString(37), null, -1, this.defaultMenu);
                this.showDialog(0, 2, this.getString(38), null, -1, this.defaultMenu);
                this.showDialog(0, 3, this.getString(39), null, -1, this.defaultMenu);
                this.showDialog(0, 4, this.getString(40), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 1: {
                this.setDialog(1, 16, null, -2, -1, this.labelBack, this.labelMenu, this.defaultMenu);
                int n;
                if (!this.soundOn) {
                    if (this.countdown > 1) {
                        n = 14;
                    }
                    else {
                        n = 65764;
                    }
                }
                else if (this.countdown > 1) {
                    n = 15;
                }
                else {
                    n = 65765;
                }
                final char[][] array = new char[][] { Integer.toString(this.countdown).toCharArray() };
                this.showDialog(1, 0, this.getString(n), array, -1, this.titleFont);
                final MenuModel buildResult = this.buildResult();
                buildResult.setDuration(1000);
                return buildResult;
            }
            case 3: {
                this.setDialog(3, 5, null, -3, -3, this.labelOk, this.backLabel, this.defaultMenu);
                if (this.imageLoaded) {
                    this.showDialog(3, 0, this.getString(13), null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(3, 0, new char[0], null, -1, this.defaultMenu);
                }
                final MenuModel buildResult2 = this.buildResult();
                buildResult2.setDuration(600);
                buildResult2.setTimeout(10000);
                return buildResult2;
            }
            case 4: {
                boolean b3 = false;
                this.bufferImage = null;
                this.setDialog(4, 1, this.getString(18), -2, 12, this.okLabel, this.menuLabelC, this.fontInterface);
                if (this.statusText.length != 0) {
                    b3 = true;
                }
                if (b3) {
                    this.showDialog(4, 0, this.getString(67), null, -1, this.fontInterface);
                }
                this.showDialog(4, 1, this.getString(65814), null, -1, this.fontInterface);
                if (this.hasCatalogCode() && !this.playerReady) {
                    if (!this.resourceName.equals("") && !this.resourceName.equals("")) {
                        if (this.resourceName.equals("")) {
                            this.showDialog(4, 50, this.getString(65791), null, 50, this.fontInterface);
                        }
                        else {
                            this.showDialog(4, 50, this.getString(65796), null, 50, this.fontInterface);
                        }
                    }
                    else {
                        this.showDialog(4, 50, this.getString(65777), null, 50, this.fontInterface);
                    }
                }
                this.showDialog(4, 2, this.getString(66), null, -1, this.fontInterface);
                this.showDialog(4, 6, this.getString(211), null, 21, this.fontInterface);
                this.showDialog(4, 4, this.getString(34), null, 5, this.fontInterface);
                String appProperty;
                if (GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") == null) {
                    appProperty = null;
                }
                else {
                    appProperty = "UNITYGAMECATALOGURL";
                }
                if (appProperty != null) {
                    this.showDialog(4, 5, this.getString(35), null, -1, this.fontInterface);
                }
                this.showDialog(4, 8, this.getString(31), null, 8, this.fontInterface);
                this.showDialog(4, 10, this.getString(32), null, 12, this.fontInterface);
                final MenuModel buildResult3 = this.buildResult();
                // The career's rider; a quick race's rider (drawX) leaves it.
                if (this.loaded) this.drawAnchor = this.drawX;
                return buildResult3;
            }
            case 5: {
                this.setDialog(5, 1, this.getString(34), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                this.showDialog(5, 0, this.getString(21), null, -1, this.defaultMenu);
                this.showDialog(5, 1, this.getString(51), new char[][] { this.soundOn ? this.getString(49) : this.getString(50) }, -1, this.defaultMenu);
                char[][] array2;
                if (this.fastMode) {
                    array2 = new char[][] { this.getString(65880) };
                }
                else {
                    array2 = new char[][] { this.getString(65881) };
                }
                this.showDialog(5, 4, this.getString(65879), array2, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 6:
            case 58: {
                return null;
            }
            case 7: {
                this.setDialog(7, 16, null, -1, 4, this.labelBack, this.labelMenu, this.defaultMenu);
                this.showDialog(7, 0, this.getString(16), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 8: {
                return this.buildDialog(screen, 4);
            }
            case 9:
            case 10: {
                return this.buildDialog(screen, 8);
            }
            case 11: {
                final char[][] array3 = new char[3][];
                final String appProperty2 = GameMidlet.instance.getAppProperty("MIDlet-Name");
                String s;
                if (appProperty2 != null) {
                    s = appProperty2;
                }
                else {
                    s = "??";
                }
                array3[0] = s.toCharArray();
                final String appProperty3 = GameMidlet.instance.getAppProperty("MIDlet-Version");
                String s2;
                if (appProperty3 != null) {
                    s2 = appProperty3;
                }
                else {
                    s2 = "?.?.?";
                }
                array3[1] = s2.toCharArray();
                final String appProperty4 = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
                String s3;
                if (appProperty4 != null) {
                    s3 = appProperty4;
                }
                else {
                    s3 = "??";
                }
                array3[2] = s3.toCharArray();
                return this.buildSimpleDialog(11, 9, 8, 65773, array3, this.getString(33));
            }
            case 12: {
                this.setDialog(12, 16, null, -1, 4, this.labelBack, this.labelMenu, this.defaultMenu);
                this.showDialog(12, 0, this.getString(20), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 13: {
                this.setDialog(13, 1, this.getString(21), -2, 5, this.okLabel, this.backLabel, this.defaultMenu);
                this.showDialog(13, 0, this.getString(36), null, -1, this.defaultMenu);
                this.showDialog(13, 1, this.getString(37), null, -1, this.defaultMenu);
                this.showDialog(13, 2, this.getString(38), null, -1, this.defaultMenu);
                this.showDialog(13, 3, this.getString(39), null, -1, this.defaultMenu);
                this.showDialog(13, 4, this.getString(40), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 14: {
                boolean isOnline = false;
                if (this.hasCatalogCode()) {
                    isOnline = true;
                }
                this.setDialog(14, 16, null, -1, 4, this.labelBack, this.labelMenu, this.defaultMenu);
                if (isOnline) {
                    this.showDialog(14, 0, this.getString(65815), null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(14, 0, this.getString(65815), null, -1, this.defaultMenu);
                }
                return this.buildResult();
            }
            case 15: {
                char[] inputText = this.inputText;
                if (!this.isInputLimit()) {
                    inputText = concat(inputText, new char[] {});
                }
                final boolean empty = this.inputText.length == 0;
                int backKey;
                if (empty) {
                    backKey = -3;
                }
                else {
                    backKey = -1;
                }
                char[] labelOk;
                if (empty) {
                    labelOk = null;
                }
                else {
                    labelOk = this.labelOk;
                }
                char[] altLabel;
                if (empty) {
                    altLabel = this.backLabel;
                }
                else {
                    altLabel = this.altLabel;
                }
                this.setDialog(15, 3, null, backKey, -1, labelOk, altLabel, this.defaultMenu);
                this.showDialog(15, 0, this.getString(17), null, -1, this.defaultMenu);
                this.showDialog(15, 1, inputText, null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 16: {
                this.setDialog(16, 2, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(16, 0, this.getString(19), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 17: {
                this.setDialog(17, 11, this.getString(65817), -2, -1, this.okLabel, this.backLabel, this.defaultMenu);
                this.showDialog(17, 0, this.getString(97 + this.drawAnchor), null, -1, this.defaultMenu);
                final char[][] array4 = new char[1][];
                final int difficulty = this.drawAnchor;
                array4[0] = this.getString(65821 + this.getCarStat(difficulty, 1));
                this.addTextEntry(17, 1, this.getString(65862), array4, -1, this.accentFont, false);
                array4[0] = this.getString(65831 + this.getCarStat(difficulty, 2));
                this.addTextEntry(17, 2, this.getString(65863), array4, -1, this.accentFont, false);
                array4[0] = Integer.toString(this.getCarStat(difficulty, 3)).toCharArray();
                this.addTextEntry(17, 3, this.getString(65864), array4, -1, this.accentFont, false);
                array4[0] = Integer.toString(this.getCarStat(difficulty, 4)).toCharArray();
                this.addTextEntry(17, 4, this.getString(65865), array4, -1, this.accentFont, false);
                array4[0] = this.getHeaderText(difficulty);
                this.addTextEntry(17, 5, this.getString(65866), array4, -1, this.accentFont, false);
                final MenuModel buildResult5 = this.buildResult();
                buildResult5.setSelection(0);
                buildResult5.setRange(0, 1);
                return buildResult5;
            }
            case 18: {
                final char[][] array9 = new char[2][];
                this.setDialog(18, 17, this.getString(65820), -2, 4, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(18, 0, this.getTitleText(this.drawX), null, -1, this.titleFont);
                array9[0] = Integer.toString(this.drawY).toCharArray();
                array9[1] = Integer.toString(18).toCharArray();
                this.showDialog(18, 1, this.getString(65873), array9, -1, this.titleFont);
                array9[0] = this.getString(68 + GameCanvas2.codeTable[this.drawY]);
                this.showDialog(18, 2, this.getString(65874), array9, -1, this.titleFont);
                array9[0] = Integer.toString(this.getLevelIndex() + 1).toCharArray();
                this.showDialog(18, 3, this.getString(65876), array9, -1, this.titleFont);
                final MenuModel buildResult6 = this.buildResult();
                buildResult6.setSelection(0);
                buildResult6.setRange(0, 1);
                return buildResult6;
            }
            case 19:
            case 20: {
                if (screen == 20) {
                    this.areaWidth = this.drawY;
                }
                char[] title;
                if (this.loaded) {
                    title = this.getString(65819);
                }
                else {
                    title = this.getString(65818);
                }
                this.setDialog(screen, 11, title, -2, -1, this.okLabel, this.backLabel, this.defaultMenu);
                final short n6 = GameCanvas2.codeTable[this.areaWidth];
                this.showDialog(screen, 0, this.getString(68 + n6), null, -1, this.defaultMenu);
                int n7 = 0;
                final char[][] array10 = new char[2][];
                if (this.loaded) {
                    this.recordHistory();
                    array10[0] = Integer.toString(this.drawY + 1).toCharArray();
                    array10[1] = Integer.toString(18).toCharArray();
                    n7 = 0 + 1;
                    this.addTextEntry(screen, 1, this.getString(65872), array10, -1, this.titleFont, false);
                }
                array10[0] = formatTime(this.columnOffsets[this.areaWidth], this.charBuffer, false);
                this.addTextEntry(screen, n7 + 1, this.getString(65870), array10, -1, this.titleFont, false);
                ++n7;
                if (this.loaded) {
                    int fuel = 0;
                    if (this.rowOffsets[this.areaWidth] == 0) {
                        fuel = this.columnOffsets[this.areaWidth] * 115 / 100;
                    }
                    else {
                        fuel = this.rowOffsets[this.areaWidth];
                    }
                    array10[0] = formatTime(fuel, this.charBuffer, false);
                    this.addTextEntry(screen, n7 + 1, this.getString(65871), array10, -1, this.titleFont, false);
                    ++n7;
                }
                array10[0] = Integer.toString(this.getTrackStat(n6, 0)).toCharArray();
                this.addTextEntry(screen, n7 + 1, this.getString(65868), array10, -1, this.titleFont, false);
                array10[0] = Integer.toString(this.getTrackStat(n6, 1)).toCharArray();
                this.addTextEntry(screen, n7 + 1 + 1, this.getString(65869), array10, -1, this.titleFont, false);
                if (screen == 19) {
                    this.showDialog(screen, n7 + 1 + 1 + 1, this.getString(95), null, -1, this.fontInterface);
                    this.showDialog(screen, n7 + 1 + 1 + 1 + 1, this.getString(94), null, -1, this.fontInterface);
                }
                else {
                    this.showDialog(screen, n7 + 1 + 1 + 1, this.getString(94), null, -1, this.fontInterface);
                    this.showDialog(screen, n7 + 1 + 1 + 1 + 1, this.getString(96), null, -1, this.fontInterface);
                }
                final MenuModel buildResult7 = this.buildResult();
                buildResult7.setSelection(n7 + 1 + 1 + 1);
                buildResult7.setRange(n7 + 1 + 1 + 1, n7 + 1 + 1 + 1 + 1 + 1);
                return buildResult7;
            }
            case 21: {
                this.setDialog(screen, 1, this.getString(211), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                this.showDialog(screen, 0, this.getString(207), null, 22, this.titleFont);
                this.showDialog(screen, 1, this.getString(208), null, 23, this.titleFont);
                this.showDialog(screen, 2, this.getString(65882), null, 24, this.fontInterface);
                this.imageIndex = 0;
                return this.buildResult();
            }
            case 22: {
                this.setDialog(screen, 11, this.getString(207), -1, 21, null, this.backLabel, this.defaultMenu);
                final int menuSelA = this.imageIndex;
                int colorIndex;
                if (menuSelA != 0) {
                    if (menuSelA != 1) {
                        colorIndex = this.coinsOwned;
                    }
                    else {
                        colorIndex = this.bestLevel;
                    }
                }
                else {
                    colorIndex = this.bestTime;
                }
                if (this.colorIndex >= 0) {
                    colorIndex = this.colorIndex;
                }
                final char[][] array11 = { Integer.toString(colorIndex).toCharArray() };
                final int n8 = 195 + getTier(menuSelA, colorIndex);
                this.showDialog(screen, 0, this.getString(201 + menuSelA), null, -1, this.defaultMenu);
                this.showDialog(screen, 1, array11[0], null, -1, this.defaultMenu);
                this.showDialog(screen, 2, this.getString(n8), null, -1, this.defaultMenu);
                this.showDialog(screen, 3, this.getString(204 + menuSelA), array11, -1, this.titleFont);
                final MenuModel buildResult8 = this.buildResult();
                if (this.colorIndex >= 0) {
                    buildResult8.setRange(0, 100);
                    buildResult8.setSelection(this.colorIndex);
                    return buildResult8;
                }
                return buildResult8;
            }
            case 23: {
                this.ready = false;
                this.setDialog(23, 11, this.getString(208), -2, 21, null, this.backLabel, this.defaultMenu);
                boolean redraw = false;
                if (this.getState(this.keyIndex) < this.areaHeight) {
                    redraw = true;
                }
                this.showDialog(screen, 0, this.getString(149 - (10 - (GameCanvas2.thresholds.length - this.areaHeight))), null, -1, this.defaultMenu);
                final char[][] array12 = new char[1][];
                array12[0] = this.getString(149 - (10 - (GameCanvas2.thresholds.length - this.areaHeight)));
                if (!redraw) {
                    this.showDialog(screen, 1, this.getString(209), array12, -1, this.defaultMenu);
                    return this.buildResult();
                }
                this.showDialog(screen, 1, this.getString(210), array12, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 24: {
                this.setDialog(24, 14, this.getString(65882), -1, 21, null, this.backLabel, this.defaultMenu);
                final char[][] array13 = new char[1][];
                this.showDialog(screen, 0, this.getString(65883), null, -1, this.titleFont);
                array13[0] = Integer.toString(this.drawHeight).toCharArray();
                this.showDialog(screen, 1, "$0".toCharArray(), array13, -1, this.titleFont);
                this.showDialog(screen, 2, "".toCharArray(), null, -1, this.titleFont);
                this.showDialog(screen, 3, this.getString(65884), null, -1, this.titleFont);
                array13[0] = Integer.toString(this.drawWidth).toCharArray();
                this.showDialog(screen, 4, "$0".toCharArray(), array13, -1, this.titleFont);
                this.showDialog(screen, 5, "".toCharArray(), null, -1, this.titleFont);
                this.showDialog(screen, 6, this.getString(65885), null, -1, this.titleFont);
                array13[0] = Integer.toString(this.maxStreak).toCharArray();
                this.showDialog(screen, 7, "$0".toCharArray(), array13, -1, this.titleFont);
                return this.buildResult();
            }
        }
        switch (screen) {
            default: {
                return null;
            }
            case 37: {
                return this.buildTimerPanel();
            }
            case 38: {
                this.setDialog(38, 1, this.getString(65809), -1, -3, this.okLabel, this.backLabel, this.defaultMenu);
                this.showDialog(38, 0, this.getDisplayText(true), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 39: {
                this.setDialog(39, 1, this.getString(65808), -1, -3, this.okLabel, this.backLabel, this.defaultMenu);
                if (this.resourceName.equals("") || this.resourceName.equals("")) {
                    this.showDialog(39, 0, this.getString(65779), null, -1, this.defaultMenu);
                }
                else if (this.resourceName.equals("")) {
                    this.showDialog(39, 0, this.getString(65795), null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(39, 0, this.getString(65797), null, -1, this.defaultMenu);
                }
                this.showDialog(39, 1, this.getString(65810), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 40: {
                if (!this.resourceName.equals("") && !this.resourceName.equals("") && !this.resourceName.equals("")) {
                    char[] shownText = this.inputText;
                    if (!this.isInputLimit()) {
                        shownText = concat(shownText, new char[] {});
                    }
                    final boolean empty2 = this.inputText.length == 0;
                    char[] labelOk2;
                    if (empty2) {
                        labelOk2 = null;
                    }
                    else {
                        labelOk2 = this.labelOk;
                    }
                    char[] altLabel2;
                    if (empty2) {
                        altLabel2 = this.backLabel;
                    }
                    else {
                        altLabel2 = this.altLabel;
                    }
                    this.setDialog(40, 3, this.getString(65802), -1, -1, labelOk2, altLabel2, this.defaultMenu);
                    this.showDialog(40, 1, this.getString(65803), null, -1, this.defaultMenu);
                    this.showDialog(40, 2, shownText, null, -1, this.defaultMenu);
                    final MenuModel buildResult9 = this.buildResult();
                    buildResult9.setSelection(0);
                    return buildResult9;
                }
                char[] inputText3 = this.inputText;
                if (!this.isInputLimit()) {
                    inputText3 = concat(inputText3, new char[] {});
                }
                final char[] catalogText3 = this.catalogText;
                final boolean empty3 = this.inputText.length == 0;
                char[] okLabel3;
                if (empty3) {
                    okLabel3 = null;
                }
                else {
                    okLabel3 = this.okLabel;
                }
                char[] altLabel4;
                if (empty3) {
                    altLabel4 = this.backLabel;
                }
                else {
                    altLabel4 = this.altLabel;
                }
                this.setDialog(40, 3, this.getString(65802), -1, -1, okLabel3, altLabel4, this.defaultMenu);
                this.showDialog(40, 1, this.getString(65803), null, -1, this.defaultMenu);
                if (inputText3.length == 0) {
                    this.showDialog(40, 2, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(40, 2, inputText3, null, -1, this.defaultMenu);
                }
                this.showDialog(40, 3, this.getString(65804), null, -1, this.defaultMenu);
                if (catalogText3.length == 0) {
                    this.showDialog(40, 4, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(40, 4, catalogText3, null, -1, this.defaultMenu);
                }
                return this.buildResult();
            }
            case 41: {
                if (!this.resourceName.equals("") && !this.resourceName.equals("") && !this.resourceName.equals("")) {
                    return null;
                }
                final char[] concat = concat(this.catalogText, new char[] {});
                final char[] inputText2 = this.inputText;
                final boolean selectable = this.catalogText.length != 0;
                char[] labelOk3;
                if (selectable) {
                    labelOk3 = this.okLabel;
                }
                else {
                    labelOk3 = null;
                }
                char[] altLabel3;
                if (selectable) {
                    altLabel3 = this.altLabel;
                }
                else {
                    altLabel3 = this.backLabel;
                }
                this.setDialog(41, 4, this.getString(65802), -1, -1, labelOk3, altLabel3, this.defaultMenu);
                this.showDialog(41, 1, this.getString(65803), null, -1, this.defaultMenu);
                if (inputText2.length == 0) {
                    this.showDialog(41, 2, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(41, 2, inputText2, null, -1, this.defaultMenu);
                }
                this.showDialog(41, 3, this.getString(65804), null, -1, this.defaultMenu);
                if (concat.length == 0) {
                    this.showDialog(41, 4, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(41, 4, concat, null, -1, this.defaultMenu);
                }
                final MenuModel buildResult10 = this.buildResult();
                buildResult10.setSelection(3);
                return buildResult10;
            }
            case 42: {
                char[] customUrl = this.customUrl;
                int n9 = 40;
                if (this.timer <= 0 && this.timer > -40) {
                    n9 = -1;
                    if (this.resourceName.equals("") || this.resourceName.equals("")) {
                        customUrl = this.getString(65775);
                    }
                    else if (this.resourceName.equals("")) {
                        customUrl = this.getString(65794);
                    }
                    else {
                        customUrl = this.getString(65798);
                    }
                }
                this.setDialog(42, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                this.showDialog(42, 0, customUrl, null, n9, this.titleFont);
                return this.buildResult();
            }
            case 43: {
                boolean b4 = false;
                this.setDialog(43, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                if (this.resourceName.equals("") || this.resourceName.equals("")) {
                    this.showDialog(43, 0, this.getString(65774), null, -1, this.titleFont);
                    b4 = true;
                }
                else if (this.resourceName.equals("")) {
                    this.showDialog(43, 0, this.getString(65792), null, -1, this.titleFont);
                    b4 = true;
                }
                else if (this.resourceName.equals("")) {
                    this.showDialog(43, 0, this.getString(65799), null, -1, this.titleFont);
                    b4 = true;
                }
                if (!b4) {
                    throw new IllegalArgumentException("Invalid name community");
                }
                return this.buildResult();
            }
            case 44: {
                this.setDialog(44, 15, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(44, 0, this.customUrl, null, -1, this.titleFont);
                return this.buildResult();
            }
            case 45: {
                if (this.resourceName.equals("")) {
                    this.setDialog(45, 1, this.getString(65800), -2, 50, this.okLabel, this.backLabel, this.defaultMenu);
                    this.showDialog(45, 5, this.getString(65851), null, -1, this.defaultMenu);
                    this.showDialog(45, 6, this.getString(65852), null, -1, this.defaultMenu);
                    this.showDialog(45, 7, this.getString(65853), null, -1, this.defaultMenu);
                    this.showDialog(45, 8, this.getString(65854), null, -1, this.defaultMenu);
                    this.showDialog(45, 9, this.getString(65855), null, -1, this.defaultMenu);
                }
                else if (this.resourceName.equals("") || this.resourceName.equals("")) {
                    this.setDialog(45, 1, this.getString(65800), -2, 50, this.okLabel, this.backLabel, this.defaultMenu);
                    this.showDialog(45, 0, this.getString(65781), null, -1, this.defaultMenu);
                    this.showDialog(45, 1, this.getString(65782), null, -1, this.defaultMenu);
                    this.showDialog(45, 2, this.getString(65783), null, -1, this.defaultMenu);
                    this.showDialog(45, 3, this.getString(65784), null, -1, this.defaultMenu);
                    this.showDialog(45, 4, this.getString(65785), null, -1, this.defaultMenu);
                    this.showDialog(45, 5, this.getString(65786), null, -1, this.defaultMenu);
                    this.showDialog(45, 6, this.getString(65787), null, -1, this.defaultMenu);
                    this.showDialog(45, 7, this.getString(65788), null, -1, this.defaultMenu);
                    this.showDialog(45, 8, this.getString(65789), null, -1, this.defaultMenu);
                    this.showDialog(45, 9, this.getString(65790), null, -1, this.defaultMenu);
                }
                else {
                    this.setDialog(45, 1, this.getString(65800), -2, 50, this.okLabel, this.backLabel, this.defaultMenu);
                    this.showDialog(45, 0, this.getString(65840), null, -1, this.defaultMenu);
                    this.showDialog(45, 1, this.getString(65841), null, -1, this.defaultMenu);
                    this.showDialog(45, 2, this.getString(65842), null, -1, this.defaultMenu);
                    this.showDialog(45, 3, this.getString(65843), null, -1, this.defaultMenu);
                    this.showDialog(45, 4, this.getString(65844), null, -1, this.defaultMenu);
                    this.showDialog(45, 5, this.getString(65845), null, -1, this.defaultMenu);
                    this.showDialog(45, 6, this.getString(65846), null, -1, this.defaultMenu);
                    this.showDialog(45, 7, this.getString(65847), null, -1, this.defaultMenu);
                    this.showDialog(45, 8, this.getString(65848), null, -1, this.defaultMenu);
                    this.showDialog(45, 9, this.getString(65849), null, -1, this.defaultMenu);
                }
                final MenuModel buildResult11 = this.buildResult();
                if (this.resourceName.equals("")) {
                    buildResult11.setSelection(5);
                }
                return buildResult11;
            }
            case 46: {
                final int pageIndex = this.pageIndex;
                if (this.resourceName.equals("") || this.resourceName.equals("")) {
                    final char[][] array14 = new char[1][];
                    switch (pageIndex) {
                        case 0: {
                            array14[0] = this.getString(65781);
                            break;
                        }
                        case 1: {
                            array14[0] = this.getString(65782);
                            break;
                        }
                        case 2: {
                            array14[0] = this.getString(65783);
                            break;
                        }
                        case 3: {
                            array14[0] = this.getString(65784);
                            break;
                        }
                        case 4: {
                            array14[0] = this.getString(65785);
                            break;
                        }
                        case 5: {
                            array14[0] = this.getString(65786);
                            break;
                        }
                        case 6: {
                            array14[0] = this.getString(65787);
                            break;
                        }
                        case 7: {
                            array14[0] = this.getString(65788);
                            break;
                        }
                        case 8: {
                            array14[0] = this.getString(65789);
                            break;
                        }
                        case 9: {
                            array14[0] = this.getString(65790);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.setDialog(46, 15, null, -2, 45, this.labelOk, null, this.defaultMenu);
                    this.showDialog(46, 0, this.getString(65780), array14, -1, this.titleFont);
                    return this.buildResult();
                }
                else {
                    if (!this.resourceName.equals("")) {
                        this.setDialog(46, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                        this.showDialog(46, 0, this.getString(65793), null, -1, this.titleFont);
                        return this.buildResult();
                    }
                    final char[][] array15 = new char[1][];
                    switch (pageIndex) {
                        case 5: {
                            array15[0] = this.getString(65851);
                            break;
                        }
                        case 6: {
                            array15[0] = this.getString(65852);
                            break;
                        }
                        case 7: {
                            array15[0] = this.getString(65853);
                            break;
                        }
                        case 8: {
                            array15[0] = this.getString(65854);
                            break;
                        }
                        case 9: {
                            array15[0] = this.getString(65855);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.setDialog(46, 15, null, -2, 45, this.labelOk, null, this.defaultMenu);
                    this.showDialog(46, 0, this.getString(65850), array15, -1, this.titleFont);
                    return this.buildResult();
                }
            }
            case 47: {
                this.setDialog(47, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                this.showDialog(47, 0, this.getString(65807), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 48: {
                this.setDialog(48, 15, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(48, 0, this.getString(65806), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 49: {
                this.resourceName.equals("");
                this.setDialog(49, 8, this.getString(65816), -2, 50, this.labelOk, null, this.defaultMenu);
                if (this.selectedModel.entryCount != 0) {
                    for (int entryCount = this.selectedModel.entryCount, i = 0; i < entryCount; ++i) {
                        char[] char1 = this.selectedModel.names[i].toCharArray();
                        final int n10 = this.selectedModel.scores[i];
                        final StringBuffer sb = new StringBuffer();
                        sb.append(i + 1);
                        sb.append(this.getString(65772));
                        sb.append(" ");
                        final int n11 = i + 1;
                        // Long names are cut to 16 characters plus a suffix.
                        if (char1.length > 16) {
                            final StringBuffer sb2 = new StringBuffer();
                            sb2.append(char1, 0, 16);
                            sb2.append(this.getString(48));
                            char1 = sb2.toString().toCharArray();
                        }
                        sb.append(char1);
                        sb.append(" ");
                        sb.append(this.getString(65771));
                        sb.append(" ");
                        if (false) {
                            sb.append(formatTime(n10, this.charBuffer, false));
                        }
                        else {
                            sb.append(n10);
                        }
                        this.showDialog(49, n11, sb.toString().toCharArray(), null, -1, this.titleFont);
                    }
                }
                else {
                    this.showDialog(49, 0, this.getString(65839), null, -1, this.titleFont);
                }
                if (this.selectedModel.playerRank != 0) {
                    this.labelLines = wrapText(this.titleFont, this.getString(65811), this.width, new char[][] { new StringBuffer().append("").append(this.selectedModel.playerRank).toString().toCharArray() });
                }
                else {
                    this.labelLines = wrapText(this.titleFont, this.getString(65812), this.width, null);
                }
                return this.buildResult();
            }
            case 50: {
                if (this.resourceName.equals("") || this.resourceName.equals("")) {
                    this.setDialog(50, 1, this.getString(65777), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                }
                else if (this.resourceName.equals("")) {
                    this.setDialog(50, 1, this.getString(65791), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                }
                else {
                    this.setDialog(50, 1, this.getString(65796), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                }
                if (!this.resourceName.equals("") && (this.resourceName.equals("") || this.resourceName.equals(""))) {
                    this.showDialog(50, 0, this.getString(65805), null, -1, this.defaultMenu);
                    this.showDialog(50, 2, this.getString(65800), null, -1, this.defaultMenu);
                }
                else {
                    this.showDialog(50, 0, this.getString(65805), null, -1, this.defaultMenu);
                    this.showDialog(50, 2, this.getString(65800), null, -1, this.defaultMenu);
                }
                if (this.resourceName.equals("") || this.resourceName.equals("")) {
                    this.showDialog(50, 4, this.getString(65766), null, -1, this.defaultMenu);
                    if (this.resourceName.equals("")) {
                        this.showDialog(50, 3, this.getString(65778), null, -1, this.defaultMenu);
                    }
                }
                else if (this.resourceName.equals("")) {
                    this.showDialog(50, 4, this.getString(65837), null, -1, this.defaultMenu);
                }
                return this.buildResult();
            }
            case 51: {
                if (!this.resourceName.equals("") && !this.resourceName.equals("") && !this.resourceName.equals("")) {
                    return null;
                }
                this.setDialog(51, 15, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(51, 0, this.getString(65767), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 52: {
                if (!this.resourceName.equals("") && !this.resourceName.equals("") && !this.resourceName.equals("")) {
                    return null;
                }
                this.setDialog(52, 15, null, -3, 50, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(52, 0, this.getString(65838), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 53: {
                if (!this.resourceName.equals("") && !this.resourceName.equals("") && !this.resourceName.equals("")) {
                    return null;
                }
                this.setDialog(53, 15, null, -3, 50, this.labelOk, this.backLabel, this.defaultMenu);
                this.showDialog(53, 0, this.getString(65768), null, -1, this.titleFont);
                return this.buildResult();
            }
        }
    }

    /**
     * Stores the font and then rebuilds the screen whose id sits in lastAction, so the page is
     * laid out again with the new font.
     */
    public final void setInfoFont(MenuModel c1) {
        int tempScreen = this.lastAction;
        this.selectedModel = c1;
        setScreen(tempScreen);
    }

    /**
     * Synchronized so the page is built and laid out as a single step: the page is chosen by
     * sequence mode, then sized by page type, then published.
     */
    public final synchronized void setScreen(int screen) {
        int oldScreen = this.menuState;
        this.menuState = screen;
        // Every entry to a screen restarts both elapsed counters and bonus3.
        this.elapsedA = 0;
        this.elapsedB = 0;
        this.stepSize = -21555;
        // Screens 19 and 20 drop cachedShorts, so the next use has to load them again.
        if (screen == 19 || screen == 20) {
            this.cachedShorts = null;
        }
        MenuModel newMenu = null;
        int currentMode = currentSequenceValue();
        // The old page's type is read before currentPage is replaced, because the layout step uses
        // it to pop the old list slot.
        int oldRow = currentPage != null ? currentPage.getProperties()[1] : 0;
        if (currentMode == 1 || currentMode == 2 || currentMode == 3 || currentMode == 11) {
            newMenu = buildScreen(screen);
        } else if (currentMode == 4 || currentMode == 6) {
            newMenu = currentPage;
            switch (screen) {
                case 9:
                case 10:
                    newMenu = buildDialog(screen, 28);
                    break;
                case 25:
                    // The entries depend on state: one entry shows only when gameMode is not 2,
                    // another only when it is 2, and the debug entry only when gameOver is set.
                    // The sound entry gets its on or off label as the $0 argument.
                    setDialog(25, 1, getString(44), -2, -1, okLabel, null, defaultMenu);
                    showDialog(25, 4, getString(131422), null, -1, defaultMenu);
                    if (clipX != 2) {
                        showDialog(25, 5, getString(131425), null, 27, defaultMenu);
                    }
                    if (clipX == 2) {
                        showDialog(25, 11, getString(157), null, -1, defaultMenu);
                    }
                    if (gameOver) {
                        showDialog(25, 12, "DEBUG TIMES".toCharArray(), null, 29, defaultMenu);
                    }
                    showDialog(25, 6, getString(51), new char[][]{!this.soundOn ? getString(50) : getString(49)}, -1, defaultMenu);
                    showDialog(25, 8, getString(31), null, 28, defaultMenu);
                    showDialog(25, 9, getString(18), null, 26, defaultMenu);
                    newMenu = buildResult();
                    break;
                case 26:
                    setDialog(26, 16, null, -1, 25, labelBack, labelMenu, defaultMenu);
                    showDialog(26, 0, getString(43), null, -1, titleFont);
                    newMenu = buildResult();
                    break;
                case 27:
                    setDialog(27, 16, null, -1, 25, labelBack, labelMenu, defaultMenu);
                    showDialog(27, 0, getString(131424), null, -1, titleFont);
                    newMenu = buildResult();
                    break;
                case 28:
                    newMenu = buildDialog(screen, 25);
                    break;
                case 29:
                    setDialog(29, 14, "TRACK TIMES".toCharArray(), 25, 25, labelBack, labelMenu, defaultMenu);
                    // One one-element argument array and charBuffer are reused for every row, so
                    // each row is built by a separate addMenuEntry call before the next formatTime
                    // overwrites them.
                    char[][] extra = new char[1][];
                    extra[0] = formatTime(bestLapTime, charBuffer, false);
                    showDialog(29, 0, "BEST LAP: $0".toCharArray(), extra, -1, titleFont);
                    // Rows 1 to 3 show bestTimes[1] to bestTimes[3]. Index 0 is not listed here.
                    for (int i = 1; i < 4; i++) {
                        extra[0] = formatTime(bestTimes[i], charBuffer, false);
                        showDialog(29, i, new StringBuffer().append("Checkpoint ").append(i).append(" :$0").toString().toCharArray(), extra, -1, titleFont);
                    }
                    extra[0] = formatTime(bestTime3, charBuffer, false);
                    showDialog(29, 5, "FIRST LAP: $0".toCharArray(), extra, -1, titleFont);
                    newMenu = buildResult();
                    break;
            }
        } else if (currentMode == 9) {
            setDialog(2, 2, getString(44), -3, -3, null, null, defaultMenu);
            showDialog(2, 0, getString(13), null, -1, titleFont);
            newMenu = buildResult();
        } else if (currentMode == 5 || currentMode == 10) {
            newMenu = buildMenu(screen);
        }
        // Second stage: the new page's type decides how much height the list gets and how it is
        // registered with pushSegment.
        switch (newMenu.getProperties()[1]) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14: {
                // List pages lose the title banner lines and one line for the soft keys. For
                // example, height 320, line height 16 and two title lines give 320 - 32 - 16 =
                // 272.
                int bannerHeight = newMenu.getTitleLines() != null ? defaultMenu.getLineHeight() * newMenu.getTitleLines().length : 0;
                int height = (this.height - bannerHeight) - defaultMenu.getLineHeight();
                if (newMenu.getProperties()[1] == 8) {
                    height -= this.titleFont.getLineHeight() + 3;
                }
                if (newMenu.getProperties()[1] == 14) {
                    drawWindow(null, null, this.bounds, false, false);
                    height = this.bounds[3];
                }
                this.viewHeight = height;
                // Leaving a page whose type passes isPlayKey pops its slot first, so activeSprite
                // stays balanced with the push below.
                if (isPlayKey(oldRow)) {
                    decrementCursor();
                }
                if (isPlayKey(newMenu.getProperties()[1])) {
                    // Rows are line height plus 3 px. When they do not all fit, two line heights
                    // are kept back. For example, 272 / 19 = 14 rows against 20 items, so 240 is
                    // passed.
                    if (this.viewHeight / (defaultMenu.getLineHeight() + 3) < newMenu.getItemCount()) {
                        pushSegment(this.viewHeight - (2 * defaultMenu.getLineHeight()), newMenu.getItemCount(), defaultMenu.getLineHeight() + 3, 0, false);
                        break;
                    } else {
                        pushSegment(this.viewHeight, newMenu.getItemCount(), defaultMenu.getLineHeight() + 3, 0, false);
                        break;
                    }
                }
                break;
            }
            case 2:
            case 9:
            case 15:
            case 16:
                // Table pages take their height from counts[3] after computeLayout, and they
                // measure overflow by the first table column using titleFont rows.
                drawWindow(null, null, this.counts, false, false);
                this.viewHeight = this.counts[3];
                if (isPlayKey(oldRow)) {
                    decrementCursor();
                }
                if (newMenu.getTable()[0].length * (this.titleFont.getLineHeight() + 3) > this.viewHeight) {
                    pushSegment(this.viewHeight - (2 * defaultMenu.getLineHeight()), newMenu.getItemCount(), this.titleFont.getLineHeight() + 3, 0, false);
                    break;
                } else {
                    pushSegment(this.viewHeight, newMenu.getItemCount(), this.titleFont.getLineHeight() + 3, 0, false);
                    break;
                }
            case 13: {
                // The view is the screen height less a scaled top margin, the height of banner
                // frame 26 and two lines. Each row is the height of frame 31 plus 1 px.
                int top = scaleWidth(5);
                this.bannerSprite.getFrameBounds(26, this.bounds);
                int used = top + this.bounds[3];
                int available = this.height - used - 2 * defaultMenu.getLineHeight();
                int lineCount = newMenu.getTable().length;
                this.bannerSprite.getFrameBounds(31, this.bounds);
                int rowHeight = this.bounds[3] + 1;
                this.viewHeight = available;
                pushSegment(this.viewHeight, lineCount, rowHeight, 0, false);
                // Scrolls so the highlighted row sits about half a page down. For example,
                // getRecordY 10 and highlightRow 8 give 7 - 5 = 2. A value of 5 or less clamps to
                // 0.
                int temp = this.imageIndex - 1;
                if (temp > getRecordY() / 2) {
                    temp -= getRecordY() / 2;
                } else {
                    temp = 0;
                }
                setRecordX(temp);
                this.pauseTimer = 1000;
                break;
            }
            default:
                break;
        }
        // Published only after the layout, so the soft-key texts always belong to the page now
        // shown.
        this.currentPage = newMenu;
        this.messageText = this.currentPage.getLeftSoftKey();
        this.footerText = this.currentPage.getRightSoftKey();
    }

    /**
     * Returns a value in [min, max), and max must be greater than min or the modulo divides by
     * zero. The generator is seeded with 0 on first use, so every run gets the same sequence. The
     * 24-bit mask keeps the modulo operand non-negative. For example, min 3 and max 7 give r % 4 +
     * 3, which is 3 to 6.
     */
    public static int randomRange(int min, int max) {
        if (random == null) {
            random = new Random(0);
        }
        return (random.nextInt() & 0xffffff) % (max - min) + min;
    }

    protected final int currentTileWidth() {
        return this.tileWidths[currentRingByte()];
    }

    protected final int getLineHeight() {
        return this.defaultMenu.getLineHeight();
    }

    /**
     * A zero scale returns the board centre and so avoids dividing by zero. Otherwise the offset
     * from boardOffset is scaled, halved and moved to the centre. For example, boardSize 240,
     * boardOffset 0, value 100 and scale 200 give (24000 / 200 >> 1) + 120 = 180.
     */
    public static final int projectX(int value, int scale) {
        if (scale == 0) {
            return boardSize / 2;
        }
        return ((((value - boardOffset) * boardSize) / scale) >> 1) + (boardSize >> 1);
    }

    /**
     * The first fixedMul argument runs linearly from -28672 at value 0 to +28672 at value
     * boardSize. For example, with boardSize 240 and value 120 it is 6881280 / 240 - 28672 = 0.
     */
    public static final int projectY(int value, int scale) {
        return boardOffset + MenuModel.fixedMul(-28672 + ((value * 14) << 12) / boardSize, scale / 7);
    }

    // Maps the current progress onto a row of the progress table.
    private final int currentProgressValue() {
        int rowCount = speedCurve.length;
        short lastValue = speedCurve[speedCurve.length - 1][level];
        // checkpointIndex is rounded down to a multiple of the row count, and that range is cut
        // into equal bands. For example, 4 rows and checkpointIndex 10 give limit 8 and a band of
        // 2, so baseNotes[0] = 5 picks row 2. From the limit onward, and always when
        // checkpointIndex is below the row count, the last row is used.
        int limit = lineCount - lineCount % rowCount;
        if (baseNotes[0] < limit) {
            return speedCurve[baseNotes[0] / (limit / rowCount)][level];
        }
        return lastValue;
    }

    /**
     * Keeps the longest queued text length in maxDigits while lines are added.
     */
    public final void addLine(String text) {
        this.commandQueue.addElement(text);
        this.maxDigits = Math.max(text.length(), this.maxDigits);
    }

    protected final void setHeader(int page, String label, String label2) {
        // Only stored here, for later use by whatever reads pendingMenu and the two labels.
        this.modelCount = page;
        this.primaryText = label;
        this.secondaryText = label2;
    }

    private final void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
    }

    private final void drawOverlay(Graphics g) {
        // Draws through the static instance, not this, with the soft-key texts set by setScreen.
        instance.drawSoftKeys(g, this.messageText, this.footerText);
    }

    public final void addTextEntry(int page, int row, char[] text, char[][] argCallbacks, int colorIndex, MenuModel source, boolean tinted) {
        // Formatted against the type of the dialog page, not the page being built.
        char[][] formatted = layoutText(text, argCallbacks, this.dialog.getProperties()[1], page, source, tinted);
        if (this.menuItems == null) {
            this.menuItems = new Vector(2);
        }
        // Items are stored in pairs: the formatted lines and then {row, colorIndex}. Readers step
        // through the Vector by two.
        this.menuItems.addElement(formatted);
        this.menuItems.addElement(new int[]{row, colorIndex});
    }

    public final void pushSegment(int availHeight, int lineCount, int lineHeight, int firstVisible, boolean align) {
        // Each call moves to the next slot, capped at 4, so pushes past the fifth slot overwrite
        // slot 4.
        this.activeSprite = Math.min(this.activeSprite + 1, 4);
        int base = this.activeSprite << 3;
        if (lineHeight != 0) {
            // Visible rows are at least 1, and the cast truncates to short. The leftover count is
            // negative when everything fits. For example, 272 / 19 = 14 visible with 20 items
            // leaves 6.
            short visible = (short) (availHeight / lineHeight);
            if (visible <= 0) {
                visible = 1;
            }
            this.animFrames[base + 1] = visible;
            this.animFrames[base + 2] = (short) (lineCount - visible);
        } else {
            // A zero row height clears both counts instead of dividing by zero.
            this.animFrames[base + 2] = 0;
            this.animFrames[base + 1] = 0;
        }
        this.animFrames[base + 3] = (short) lineHeight;
        this.animFrames[base + 4] = (short) lineCount;
        this.animFrames[base] = 0;
        this.animFrames[base + 5] = 0;
        this.animFrames[base + 7] = 0;
        this.animFrames[base + 6] = 0;
    }

    protected final char[] concat(char[] first, char[] second) {
        char[] output = new char[(first.length + second.length)];
        System.arraycopy(first, 0, output, 0, first.length);
        System.arraycopy(second, 0, output, first.length, second.length);
        return output;
    }

    public final char[] getString(int key) {
        // The unsigned shift takes the bank from the top 16 bits. The index inside the bank is the
        // low 16 bits less colors[bank]. For example, key 0x00010005 with colors[1] = 3 returns
        // textBanks[1][2]. Negative keys and indices outside the bank return null.
        int bank = key >>> 16;
        char[][] bankStrings = this.textBanks[bank];
        if (key >= 0) {
            int localIndex = (key & 0xffff) - this.colors[bank];
            if (localIndex >= 0 && localIndex < bankStrings.length) {
                return bankStrings[localIndex];
            }
        }
        return null;
    }

    protected final int[] getFirstPosition() {
        return this.positions[0];
    }

    protected final int[] getPosition(int progress) {
        return this.positions[progress];
    }

    public final void replaceState(int newMode) {
        // The old top is passed to changeScreen along with the new mode, so the move can be
        // handled from both ends.
        int temp = this.history[this.historyCount];
        this.history[this.historyCount] = newMode;
        changeScreen(temp, newMode);
    }

    /**
     * Leaves the race for newMode: it takes the bottom entry's place and the entries over it (the
     * race and its pause) come off the stack, so that any number of races run in one launch.
     */
    public final void prepareMenu(int newMode) {
        this.history[0] = this.history[this.historyCount];
        this.historyCount = 0;
        replaceState(newMode);
    }

    public final void pushState(int newMode) {
        int temp = this.history[this.historyCount];
        // Raised before the write, so the old top stays below for a later return. history must
        // have room for the new index.
        this.historyCount++;
        this.history[this.historyCount] = newMode;
        changeScreen(temp, newMode);
    }

    private void setMessage(char[] text, int durationTicks, char[][] args, int color) {
        // Wraps to the canvas width less 18 px with defaultMenu's font. The timer counts down how
        // long the lines stay shown.
        this.messageLines2 = wrapText(this.defaultMenu, text, this.width - 18, args);
        this.messageTimer = durationTicks;
    }

    public final void hideNotify() {
        requestRun();
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void showNotify() {
        finishThread();
    }

    private void beginRace(int mode, int param) {
        // The mode stays in lastAction, and setInfoFont later rebuilds that screen id. Screen 37
        // is then entered.
        this.lastAction = mode;
        this.mode2 = param;
        setScreen(37);
    }

    public final void runTask(int task, int delay) {
        // run() is called directly, so the task runs on the caller's thread and is not started as
        // a new Thread.
        new AudioStarter(this, task, delay).run();
    }

    private void beginPractice(int mode, int param) {
        this.lastAction = mode;
        this.mode2 = param;
        setScreen(37);
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /**
     * Stats are stored flat with seven per car. For example, car 2, stat 3 reads index 17.
     */
    public static int getCarStat(int carIndex, int statIndex) {
        return introText[(carIndex * 7) + statIndex];
    }

    public static int getTrackStat(int type, int param) {
        // Six values per type in shortTable. For example, type 1, param 2 reads index 8.
        return 1 * shortTable[(type * 6) + param];
    }

    private static void resetRaceCounters() {
        flagBits = 0;
        flagTimer = 0;
        blinkOn2 = true;
    }

    private static void resetFlags() {
        gameOver3 = false;
        paused = false;
    }

    private static void pushCounter(int value) {
        // Keeps only one earlier value: the mode being left moves to baseValue.
        baseValue = mode;
        mode = value;
    }

    public static final int[] newZeroRect(int x, int y, int w, int h) {
        return new int[]{0, 0, 0, 0};
    }

    // Reads one value: 0 unsigned byte, 1 unsigned short, 2 signed byte, 3 signed short.
    public static final short readValue(DataInputStream dataInputStream, int format) {
        try {
            switch (format) {
                case 0:
                    return (short) dataInputStream.readUnsignedByte();
                case 1:
                    return (short) dataInputStream.readUnsignedShort();
                case 2:
                    return (short) dataInputStream.readByte();
                case 3:
                    return dataInputStream.readShort();
                default:
                    return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final DataInputStream openResource(String name) {
        // Resolves through the String class, so a name without a leading slash is looked up
        // relative to the java.lang package.
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }

    public static final void setSpanRect(int[] bounds2, int y, int x1, int x2, int h) {
        // The result is {y, x1, y + x2, x1}: a horizontal span whose start and end share row x1.
        bounds2[0] = y;
        bounds2[1] = x1;
        bounds2[2] = y + x2;
        bounds2[3] = x1;
    }

    public static final void setBox(int[] bounds2, int left, int top, int right, int bottom) {
        bounds2[0] = left;
        bounds2[1] = top;
        bounds2[2] = right;
        bounds2[3] = bottom;
    }

    public static int blendColor(int c0, int c1, int startTime, int endTime, int currentTime) {
        // Each 8-bit channel is interpolated on its own and put back together as 0xRRGGBB. Any
        // alpha byte in the inputs is dropped.
        return (interpolate((c0 >> 16) & 255, (c1 >> 16) & 255, startTime, endTime, 4096) << 16) | (interpolate((c0 >> 8) & 255, (c1 >> 8) & 255, startTime, endTime, 4096) << 8) | interpolate(c0 & 255, c1 & 255, startTime, endTime, 4096);
    }

    public static int readInt(byte[] buffer, int pos) {
        // Big-endian. The & 255 masks stop sign extension of negative bytes. For example, bytes 01
        // 02 03 04 give 0x01020304.
        return ((buffer[pos] & 255) << 24) | ((buffer[pos + 1] & 255) << 16) | ((buffer[pos + 2] & 255) << 8) | (buffer[pos + 3] & 255);
    }

    public static void writeInt(int val, byte[] buffer, int pos) {
        // Inverse of readInt: writes the high byte first at pos through pos + 3.
        buffer[pos] = (byte) (val >> 24);
        buffer[pos + 1] = (byte) (val >> 16);
        buffer[pos + 2] = (byte) (val >> 8);
        buffer[pos + 3] = (byte) val;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave without being declared. The method
        // never returns normally, and callers write throw sneakyThrow(t) so the compiler sees the
        // path end.
        throw (T) thrown;
    }

    /**
     * Runs one tick for the player car; n is the current race time, used for checkpoint timing.
     * The state read at entry (n2) is kept for the speed-class update below, while setState may
     * change actionOrder[0] for later reads.
     */
    protected final void updatePlayer(int n) {
        if (this.autoMode != 0) {
            // Keeps the position from before this tick's movement.
            this.valueGrid[0][0] = this.positions[0][0];
            this.valueGrid[0][1] = this.positions[0][1];
            final int n2 = this.actionOrder[0];
            switch (n2)
            {
                case 5:
                {
                    // Leaves state 5 only when the sprite shows frameBase or crashSprite and its
                    // flag 2 is set; the car is then re-centred laterally and restarted in state
                    // 1.
                    if (this.mainSprite.getState()[9] == this.frameBase || this.mainSprite.getState()[9] == this.retries) {
                        if (this.mainSprite.getFlags()[2]) {
                            this.positions[0][0] = 0;
                            this.resetFlags();
                            this.setState(1);
                        }
                    }
                    this.cameraY = MenuModel.clamp(this.cameraY, 3276);
                    this.mainSprite.update();
                    break;
                }
                case 3: {
                    this.updateDriving();
                    if (this.autoMode != 1) {
                        break;
                    }
                    // In autoMode 1 the scaled offset pushes the car sideways; a non-zero offset
                    // moves to state 4, while no offset at zero speed drops back to state 1.
                    int n3 = this.scaledOffset(this.cameraY);
                    final int[] array = this.positions[0];
                    final int n4 = 0;
                    array[n4] -= n3;
                    if (n3 == 0) {
                        if (this.carSpeeds[0] == 0) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                    else {
                        this.applyTurn(n3);
                        this.setState(4);
                        break;
                    }
                }
                case 1: {
                    int n5 = 0;
                    // Braking input uses accel2; otherwise accelerate input, or the latched
                    // soundOn2 path, gives baseSpeed less its MenuModel.clamp share for the speed
                    // class, and boost input gives the full baseSpeed.
                    if (!this.hasAnyFlag(65792)) {
                        if (this.hasAnyFlag(32772) || (GameCanvas2.soundOn2 && this.firstFrame)) {
                            this.firstFrame = true;
                            n5 = this.baseSpeed - MenuModel.clamp(this.baseSpeed, 585 * this.extraLives);
                        }
                        else if (this.hasAnyFlag(16416)) {
                            this.firstFrame = true;
                            n5 = this.baseSpeed;
                        }
                    }
                    else {
                        n5 = this.accel2;
                    }
                    // One 62 tick adds n5*62/1000; e.g. n5 = 40000 adds 2480. Speed is floored at
                    // 0 and any motion moves to state 2.
                    this.carSpeeds[0] += n5 * 62 / 1000;
                    if (this.carSpeeds[0] < 0) {
                        this.carSpeeds[0] = 0;
                    }
                    this.cameraY = this.carSpeeds[0] * 62 / 1000;
                    if (this.carSpeeds[0] > 0) {
                        this.setState(2);
                    }
                    this.frameIndex = this.steeringFrame(this.valueList[0]);
                    this.mainSprite.update();
                    break;
                }
                case 4: {
                    this.updateDriving();
                    int n6 = this.scaledOffset(this.cameraY);
                    // Entering a new ring byte restarts the curve-push ramp from the shared clock.
                    final int ring = this.currentRingByte();
                    if (ring != this.lastLap) {
                        this.lastLap = ring;
                        this.startTime = ((GameCanvas2)GameMidlet.canvas).bonus2;
                    }
                    this.tickCount = this.lastOffset;
                    // Buckets speed into curveTable entries of width 307200/length, rounding to
                    // the nearest bucket and capping at 307200. With a 10-entry table the width is
                    // 30720, so speed 100000 gives (100000-15360)/30720 = 2.
                    final int n7 = 307200 / GameCanvas2.curveTable.length;
                    final int n8 = n7 / 2;
                    int n9 = 307200;
                    if (this.carSpeeds[0] < 307200) {
                        n9 = this.carSpeeds[0];
                    }
                    int n10 = 0;
                    if (n9 >= n7) {
                        n10 = (n9 - n8) / n7;
                    }
                    final short n11 = GameCanvas2.curveTable[n10];
                    // With s the sign of tickCount (0 counts as positive), the push is s*(n11 +
                    // (s*n11*sin(tickCount) >> 12)).
                    final int n12 = (n11 + (n11 * ((this.tickCount >= 0) ? 1 : -1) * MenuModel.sin(this.tickCount) >> 12)) * ((this.tickCount >= 0) ? 1 : -1);
                    int n13 = ((GameCanvas2)GameMidlet.canvas).bonus2 - this.startTime;
                    if (n13 > 620) {
                        n13 = 620;
                    }
                    // curve push grows over the first 620 ticks of a track section
                    final int curveDrift = n12 * n13 / 620;
                    // The lateral move combines steering offset and curve drift, and only happens
                    // while moving.
                    if (this.carSpeeds[0] > 0) {
                        final int[] array2 = this.positions[0];
                        final int n14 = 0;
                        array2[n14] += 0 - n6 - curveDrift;
                    }
                    // applyTurn fires only when the offset flips sign; a change from or to 0 just
                    // updates lastSteer.
                    if (GameCanvas2.lastSteer != n6) {
                        if (GameCanvas2.lastSteer * n6 < 0) {
                            this.applyTurn(n6);
                        }
                        GameCanvas2.lastSteer = n6;
                    }
                    // A zero offset ends the turn: speed and phase are reset and the player
                    // returns to state 3.
                    if (n6 != 0) {
                        if (this.carSpeeds[0] == 0) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                    else {
                        this.setSteering(0);
                        this.tickCount = 0;
                        this.setState(3);
                        break;
                    }
                }
                case 6: {
                    // Slows by 2539 per tick (40960*62/1000) but never below 65536.
                    final int[] carSpeeds = this.carSpeeds;
                    final int n15 = 0;
                    carSpeeds[n15] -= 2539;
                    if (this.carSpeeds[0] < 65536) {
                        this.carSpeeds[0] = 65536;
                    }
                    this.cameraY = this.carSpeeds[0] * 62 / 1000;
                    final MenuModel mainSprite = this.mainSprite;
                    final int[] state = mainSprite.getState();
                    final short[] codes = mainSprite.getCodes();
                    // True when state[11] equals one less than the codes entry at tableBase +
                    // 2*state[9] + 1.
                    final boolean b = codes[MenuModel.tableBase(codes) + (state[9] << 1) + 1] + 3 - 4 == state[11];
                    if (b) {
                        this.crashed = true;
                        this.mainSprite.setAnim(2, 1, 0, false);
                        // Same exits as state 4: with an offset, state 4 if speed remains, else
                        // state 1; with none, a reset to state 3.
                        if (this.scaledOffset(this.cameraY) != 0) {
                            if (this.carSpeeds[0] != 0) {
                                this.setState(4);
                            }
                            else {
                                this.setState(1);
                            }
                        }
                        else {
                            this.setSteering(0);
                            this.tickCount = 0;
                            this.setState(3);
                        }
                    }
                    this.mainSprite.update();
                    break;
                }
            }
            // Direction effects apply only in autoMode 1 and outside state 5.
            if (this.actionOrder[0] != 5) {
                if (this.autoMode == 1) {
                    int i = 0;
                    // Indexes 1 and 2 select cursor 2 and 1 and restart the matching activeView
                    // animation only on a change; 3 and 4 clear the cursor; all four request shake
                    // 204.
                    switch (this.getDirectionIndex()) {
                        case 1: {
                            i = 204;
                            if (this.cursor != 2) {
                                this.cursor = 2;
                                this.activeView.setAnim(1, 1, 0, true);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            i = 204;
                            if (this.cursor != 1) {
                                this.cursor = 1;
                                this.activeView.setAnim(0, 1, 0, true);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            i = 204;
                            this.cursor = 0;
                            break;
                        }
                        case 4: {
                            i = 204;
                            this.cursor = 0;
                            break;
                        }
                        default: {
                            this.cursor = 0;
                            break;
                        }
                    }
                    if (this.carSpeeds[0] == 0) {
                        i = 0;
                    }
                    if (i != 0) {
                        // A shake inside ±136 is replaced by 204, so only the first tick sets 204
                        // and later ticks feed the held value through MenuModel.clamp with -3276.
                        if (this.surfaceShake > -136 && this.surfaceShake < 136) {
                            this.surfaceShake = i;
                        }
                        else {
                            this.surfaceShake = MenuModel.clamp(this.surfaceShake, -3276);
                        }
                    }
                    else {
                        this.surfaceShake = 0;
                    }
                    if (this.carSpeeds[0] == 0 && this.cursor != 0) {
                        this.cursor = 0;
                    }
                    if (this.cursor != 0) {
                        this.activeView.update();
                    }
                    // airTime counts only while isDoubleMode holds without a break; e.g. 13 ticks
                    // give 806, which passes 800.
                    if (this.isDoubleMode()) {
                        this.airTime += 62;
                        if (this.airTime > 800 && this.carSpeeds[0] > 153600) {
                            this.setState(5);
                            this.mainSprite.update();
                        }
                    }
                    else {
                        this.airTime = 0;
                    }
                }
            }
            // Keeps the player within ±49152 laterally after all moves.
            if (this.positions[0][0] > 49152) {
                this.positions[0][0] = 49152;
            }
            else if (this.positions[0][0] < -49152) {
                this.positions[0][0] = -49152;
            }
            // Skips the speed-class update when the state at entry was 0.
            if (n2 != 0) {
                this.extraLives = GameCanvas2.speedClass(this.carSpeeds[0]);
            }
            final int n16 = this.positions[0][1];
            final int[] array3 = this.positions[0];
            final int n17 = 1;
            array3[n17] += this.cameraY;
            // Fires once, on the tick the position crosses the line at (bonus+2)*cycleLength; e.g.
            // with cycleLength 1000 and bonus 0, moving from 1990 to 2010 crosses 2000.
            if (n16 <= (this.bonus + 2) * this.cycleLength && this.positions[0][1] > (this.bonus + 2) * this.cycleLength) {
                // While bonus is negative a crossing only advances the counter, with no timing, and
                // so does one after the finish (race state 10 on), whose clock has stopped.
                if (this.bonus >= 0 && this.valueCount == 9) {
                    final int bestLapTime = this.bestLapTime;
                    // gameMode 1 times each lap from the previous crossing (n - baseTime); other
                    // modes keep the smallest total time n. The first recorded time also sets the
                    // shared bestTime3.
                    if (this.bestLapTime != 0) {
                        if (this.clipX == 1) {
                            this.bestLapTime = Math.min(this.bestLapTime, n - this.baseTime);
                        }
                        else {
                            this.bestLapTime = Math.min(this.bestLapTime, n);
                        }
                    }
                    else {
                        GameCanvas2.bestTime3 = n;
                        this.bestLapTime = n;
                    }
                    this.baseTime = n;
                    // Improvement test: the best time fell, or was set for the first time.
                    if (bestLapTime > this.bestLapTime || (bestLapTime == 0 && this.bestLapTime != 0)) {
                        if (this.bestLapTime < this.columnOffsets[this.areaWidth]) {
                            this.dirty2 = true;
                        }
                        if (this.clipX != 2) {
                            if (this.dirty2) {
                                GameCanvas2.setFlag(1);
                            }
                            // Outside gameMode 2 the old bestTimes are stored for the track and
                            // replaced from lanePositions; in gameMode 2 only a time under
                            // bestScores[0] raises flag 1.
                            for (int j = 0; j < 4; ++j) {
                                this.cellGrid[this.areaWidth][j] = this.bestTimes[j];
                            }
                            for (int k = 0; k < 4; ++k) {
                                this.bestTimes[k] = this.lanePositions[k];
                            }
                        }
                        else if (this.bestLapTime < GameCanvas2.bestScores[0]) {
                            GameCanvas2.setFlag(1);
                        }
                        this.keyIndex += 75;
                    }
                }
                ++this.bonus;
                // A crossing adds 175 only while the score is under scoreCaps[9], so the last
                // addition may pass that value.
                if (this.keyIndex < GameCanvas2.thresholds[9]) {
                    this.keyIndex += 175;
                }
                // On the first crossing every other car gets baseSpeed as its target.
                if (this.bonus == 1) {
                    for (int l = 1; l < this.lineCount; ++l) {
                        this.carTraction[l] = this.baseSpeed;
                    }
                }
                if (this.bonus > 0) {
                    this.handleEvent(6, 0, 0);
                }
                if (this.clipX != 1) {
                    if (this.bonus > 0) {
                        GameCanvas2.setFlag(16);
                        // The message arguments are countLaps()+1 and the constant 18.
                        this.setMessage(this.getString(131427), 4000, new char[][] { Integer.toString(this.getTrackNumber() + 1).toCharArray(), Integer.toString(18).toCharArray() }, 0);
                    }
                    this.clipY = 0;
                    // On game over the game moves to state 12 and autoMode 3, which keeps
                    // updatePlayer running but turns off the autoMode 1 paths.
                    if (this.gameOver2) {
                        this.setState2(12);
                        this.autoMode = 3;
                    }
                }
            }
        }
    }
    
    /**
     * Per-tick physics for the driving states: picks a speed cap from the direction index, builds
     * an acceleration from brake, accelerate, boost and drag, applies it under the cap, updates
     * heading and lateral drift from steering, then chooses the sprite animation. n is the
     * steering input, n2 the animation mode (0 normal, 1 boost, 2 brake) and n3 the animation,
     * defaulting to 2.
     */
    private void updateDriving() {
        int maxSpeed = this.baseSpeed2;
        // Index 0, or any value outside 1 to 4, keeps baseSpeed2 as the cap.
        switch (this.getDirectionIndex()) {
            case 0: {
                maxSpeed = this.baseSpeed2;
                break;
            }
            case 1: {
                maxSpeed = 94208;
                break;
            }
            case 2: {
                maxSpeed = 65536;
                break;
            }
            case 3: {
                maxSpeed = 139264;
                break;
            }
            case 4: {
                maxSpeed = 245760;
                break;
            }
        }
        int n = 0;
        int n2 = 0;
        int n3 = 2;
        final boolean braking = this.hasAnyFlag(65792);
        int genAcceleration = 0;
        // Braking or crashed: in autoMode 1 accel2 applies and a straight heading starts the brake
        // animation; otherwise the car decelerates at 40960, and at or below 65536 it is set to
        // 65536.
        if (this.crashed || braking) {
            if (this.valueList[0] >= -107 && this.valueList[0] <= 107 && this.autoMode == 1) {
                n2 = 2;
            }
            if (this.autoMode == 1) {
                genAcceleration = this.accel2;
            }
            else if (this.carSpeeds[0] > 65536) {
                genAcceleration = -40960;
            }
            else {
                this.carSpeeds[0] = 65536;
                genAcceleration = 0;
            }
        }
        else if (this.hasAnyFlag(32772) || (GameCanvas2.soundOn2 && this.firstFrame)) {
            this.firstFrame = true;
            // Acceleration falls with speed class: the factor 4096 - 585*distance2 is passed to
            // MenuModel.clamp with baseSpeed.
            genAcceleration = MenuModel.clamp(this.baseSpeed, 4096 - 585 * this.extraLives);
        }
        // Timers advance by 62 per call; the boost timer stops at 4000 and ends boostFlag.
        this.idleTimer += 62;
        if (this.boostFlag == 1) {
            this.boostTimer += 62;
            if (this.boostTimer > 4000) {
                this.boostTimer = 4000;
                this.boostFlag = 0;
            }
        }
        // Refills the shared meter once per 1000 of idleTimer while under 100; the last step can
        // take it to 105.
        if (this.idleTimer > 1000 && GameCanvas2.currentMode < 100) {
            GameCanvas2.currentMode += ((this.boostFlag == 1) ? 6 : 4);
            this.idleTimer = 0;
        }
        // Boost needs the input, a meter above 0, the sprite outside state 24 and a heading within
        // ±107. The meter drops 2 per tick and the extra acceleration ramps linearly to 49152 over
        // 1000 of hold; e.g. clickCount 496 adds 24379.
        if (this.hasAnyFlag(16416) && GameCanvas2.currentMode > 0 && this.mainSprite.getState()[9] != 24 && this.valueList[0] >= -107 && this.valueList[0] <= 107) {
            GameCanvas2.paused2 = (this.clickCount == 0);
            this.clickCount += 62;
            if (GameCanvas2.currentMode > 0) {
                GameCanvas2.currentMode -= 2;
            }
            genAcceleration += ((this.clickCount <= 1000) ? (49152 * this.clickCount / 1000) : 49152);
            n2 = 1;
            this.firstFrame = true;
        }
        else {
            GameCanvas2.paused2 = false;
            this.clickCount = 0;
        }
        // Above speed 122880, headings past ±107 lose dragTable[(|heading|-107)/214]; e.g. heading
        // 600 uses entry 2, while bucket 0 adds no drag.
        if (this.carSpeeds[0] > 122880) {
            final int n4 = (this.valueList[0] > 0) ? this.valueList[0] : (-this.valueList[0]);
            if (n4 > 107) {
                final int n5 = (n4 - 107) / 214;
                if (n5 > 0) {
                    genAcceleration -= this.dragTable[n5];
                }
            }
        }
        int n6 = genAcceleration * 62 / 1000;
        // Reaching the cap swaps the step for a slowdown (accel2, or -40960 or -20480 for
        // directions 1 or 3, or -122880 in double mode, scaled to a tick), limited by the gap to
        // the cap. With -40960 (2539 per tick), 5000 over the cap drops 2539, 1000 over lands on
        // it, and below the cap the car rises exactly to it.
        if (this.carSpeeds[0] + n6 >= maxSpeed) {
            final int n7 = maxSpeed - this.carSpeeds[0];
            n6 = this.accel2;
            if (!this.isDoubleMode()) {
                final boolean b = this.getDirectionIndex() == 1;
                if (!b) {
                    final boolean b2 = this.getDirectionIndex() == 3;
                    if (b2) {
                        n6 = -20480;
                    }
                }
                else {
                    n6 = -40960;
                }
            }
            else {
                n6 = -122880;
            }
            n6 = n6 * 62 / 1000;
            n6 = (n7 < n6) ? n6 : n7;
        }
        final int[] carSpeeds = this.carSpeeds;
        final int n9 = 0;
        carSpeeds[n9] += n6;
        if (this.carSpeeds[0] < 0) {
            this.carSpeeds[0] = 0;
        }
        this.cameraY = this.carSpeeds[0] * 62 / 1000;
        if (this.carSpeeds[0] > 0) {
            final int n10 = (this.valueList[0] < 0) ? (-this.valueList[0]) : this.valueList[0];
            // Java division truncates toward zero, so headings up to ±320 fall in bucket 0; e.g.
            // heading 0 gives -107/214 = 0.
            final int slipThreshold = (n10 - 107) / 214;
            // Left and right inputs cancel to 0 when both are held.
            n = (this.hasAnyFlag(131088) ? -1 : 0) + (this.hasAnyFlag(262208) ? 1 : 0);
            if (n != 0) {
                // Steering widens the heading only at or above the bucket's slipLimits speed, but
                // turning back against the heading is always accepted; each accepted tick moves it
                // 152 and drops a pending brake animation.
                if ((slipThreshold >= 0 && this.carSpeeds[0] >= GameCanvas2.slipLimits[slipThreshold]) || this.valueList[0] * n < 0) {
                    if (n * this.valueList[0] > 0) {
                        this.slideTimer = 0;
                    }
                    if (n < 0) {
                        this.valueList[0] -= 152;
                    }
                    else {
                        this.valueList[0] += 152;
                    }
                    this.clampAngle(0, 107);
                    if (n2 == 2) {
                        this.frames = 0;
                        n2 = 0;
                    }
                }
            }
            else if (this.slideTimer > 310) {
                if (this.valueList[0] > 0) {
                    this.valueList[0] -= 152;
                    if (this.valueList[0] < 0) {
                        this.valueList[0] = 0;
                    }
                }
                else if (this.valueList[0] < 0) {
                    this.valueList[0] += 152;
                    if (this.valueList[0] > 0) {
                        this.valueList[0] = 0;
                    }
                }
                this.setThrottle(0);
            }
            else {
                this.slideTimer += 62;
            }
            // The turn rate grows as speed falls (speed is non-zero here); it scales this tick's
            // travel before MenuModel.clamp with the heading's sine.
            final int turnRate = 1 + this.baseSpeed2 / (this.carSpeeds[0] << 1);
            final int[] array = this.positions[0];
            final int n12 = 0;
            array[n12] += MenuModel.clamp(turnRate * this.cameraY, MenuModel.sin(this.valueList[0]));
        }
        // Marks direction 2 once the player is within 4096 laterally of car behindIndex.
        if (this.direction == 0 && (this.positions[0][0] > this.positions[this.behindIndex][0] - 4096 && this.positions[0][0] < this.positions[this.behindIndex][0] + 4096)) {
            this.direction = 2;
        }
        switch (n2) {
            case 0: {
                switch (this.frames) {
                    case 0: {
                        // Normal mode: outside states 21, 24 and 1 the sprite shows the band
                        // animation from levelBand; an overtake animation 17 or 18 is only
                        // replaced by a band other than 2.
                        if (this.mainSprite.getState()[9] != 21 && this.mainSprite.getState()[9] != 24 && this.mainSprite.getState()[9] != 1) {
                            n3 = GameCanvas2.getHulfSpeedValue(this.valueList[0]);
                            if (((this.mainSprite.getState()[9] == 17 || this.mainSprite.getState()[9] == 18) && n3 != 2) || (this.mainSprite.getState()[9] != 18 && this.mainSprite.getState()[9] != 17)) {
                                this.mainSprite.setAnim(n3, 1, 0, true);
                            }
                            // In band 2 outside state 4, any slower car k no more than 4096 behind
                            // starts overtake animation 17 or 18, chosen by which side of it the
                            // player is on.
                            if (this.actionOrder[0] != 4 && n3 == 2 && (this.mainSprite.getState()[9] != 18 && this.mainSprite.getState()[9] != 17)) {
                                for (int k = 1; k < this.lineCount; ++k) {
                                    if (this.positions[0][1] >= this.positions[k][1] && this.positions[0][1] - 4096 <= this.positions[k][1] && this.carSpeeds[0] > this.carSpeeds[k]) {
                                        if (this.positions[0][0] >= this.positions[k][0]) {
                                            this.mainSprite.setAnim(17, 0, 0, true);
                                        }
                                        else {
                                            this.mainSprite.setAnim(18, 0, 0, true);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // After a boost sequence animation 21 plays, steering is reset and the
                    // sequence restarts; after a brake sequence (4, 5) animation 16 plays.
                    case 1:
                    case 2: {
                        this.mainSprite.setAnim(21, 0, 0, true);
                        this.setSteer(0);
                        this.frames = 0;
                        break;
                    }
                    case 4:
                    case 5: {
                        this.mainSprite.setAnim(16, 0, 0, true);
                        this.frames = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // The boost sequence advances one step per tick: 19, then 20, then steady steering of
            // 3686 above speed 94208, with the heading held at 0; dirty cancels it to animation
            // 24.
            case 1: {
                this.valueList[0] = 0;
                switch (this.frames) {
                    case 0: {
                        this.mainSprite.setAnim(19, 0, 0, true);
                        this.frames = 1;
                        break;
                    }
                    case 1: {
                        this.mainSprite.setAnim(20, 1, 0, false);
                        this.frames = 2;
                        break;
                    }
                    case 2: {
                        if (this.carSpeeds[0] > 94208) {
                            this.setSteer(3686);
                            break;
                        }
                        break;
                    }
                }
                if (this.dirty) {
                    this.mainSprite.setAnim(24, 0, 0, true);
                    this.setSteer(0);
                    this.frames = 0;
                    break;
                }
                break;
            }
            // Brake sequence: animation 14, then 15, with the heading held at 0.
            case 2: {
                this.valueList[0] = 0;
                switch (this.frames) {
                    case 0: {
                        this.mainSprite.setAnim(14, 0, 0, true);
                        this.frames = 4;
                        break;
                    }
                    case 4: {
                        this.mainSprite.setAnim(15, 1, 0, false);
                        this.frames = 5;
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.mainSprite.update();
        // Transition animations (21, 1, 24, 16, 17, 18) use the straight frame row; all but the
        // overtake ones also zero the heading. When the sprite raises flag 2, the band animation
        // n3 resumes, which is 2 when no band was computed this tick.
        boolean b3 = false;
        b3 |= (this.mainSprite.getState()[9] == 21);
        b3 |= (this.mainSprite.getState()[9] == 1);
        b3 |= (this.mainSprite.getState()[9] == 24);
        b3 |= (this.mainSprite.getState()[9] == 16);
        b3 |= (this.mainSprite.getState()[9] == 18 || this.mainSprite.getState()[9] == 17);
        if (b3) {
            if (this.mainSprite.getState()[9] != 18 && this.mainSprite.getState()[9] != 17) {
                this.valueList[0] = 0;
            }
            this.frameIndex = this.steeringFrame(0);
            if (this.mainSprite.getFlags()[2]) {
                this.mainSprite.setAnim(n3, 1, 0, true);
            }
        }
        else {
            this.frameIndex = this.steeringFrame(this.valueList[0]);
        }
        // In state 3 with steering, the rate is 16384 per 214 of heading plus one step in the
        // heading's direction; e.g. heading 300 gives 32768, and heading 0 counts as negative,
        // giving -16384.
        if (this.actionOrder[0] == 3 && n != 0) {
            this.setThrottle(16384 * (this.valueList[0] / 214 + ((this.valueList[0] > 0) ? 1 : -1)));
        }
        // Updates the sprite a second time to pick up the animation changes made after the first
        // update.
        this.mainSprite.update();
    }

    /**
     * Called once when the worker thread starts: makes sure the screen history and the debug
     * readout lines exist before the first frame reads them.
     */
    private void initialize() {
        if (history == null) {
            history = new int[10];
        }
        if (messageLines == null) {
            messageLines = new char[3][];
        }
    }

    /**
     * Reads the options record ("b") written by saveOptions, in the same order; a missing or
     * short record leaves the current values.
     */
    private boolean loadOptions(int slot) {
        byte[] record = readRecord("b");
        if (record == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            setSound(in.readBoolean());
            keyCount = in.readInt();
            fastMode = in.readBoolean();
            dirty3 = in.readBoolean();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads a whole sound file from a stream into slot, as storeFile does for loaded bytes. */
    private boolean loadSoundStream(DataInputStream in, String type, int slot) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        return storeFile(out.toByteArray(), type, slot);
    }

    /** Plays sound slot track loops times, when sound is on and the slot was loaded. */
    private void playSample(int track, int loops) {
        if (soundOn && files != null && track < files.length && files[track] != null) {
            rowCounts[track] = loops;
            runTask(track, 0);
        }
    }

    private void playEffect(int track) {
        playSample(track, 1);
    }

    /** A short vibration of the given length in milliseconds, when sound is on. */
    private void playSound(int duration) {
        if (soundOn) {
            unity.Bundlet.getDisplay(GameMidlet.instance).vibrate(duration);
        }
    }

    /** Puts arg in place of "$0" in text. */
    private char[] formatText(char[] arg, char[] text) {
        return wrapText(defaultMenu, text, Integer.MAX_VALUE, new char[][] {arg})[0];
    }

    /** The race of the season now being run, from 0. */
    private int getTrackNumber() {
        return areaWidth;
    }

    /** The distance the camera has travelled along the track. */
    private int currentRow() {
        return cameraY3;
    }

    /** Lane 0, 1 or 2 of a lateral position (the road spans -32768 to 32768). */
    private int computeLane(int x) {
        return x < -10923 ? 0 : x > 10923 ? 2 : 1;
    }

    private int rightEdge(int[] rect) {
        return rect[0] + rect[2];
    }

    /** The racer who takes a place that no racer was found for: the one of that index. */
    private int getDefaultRacer(int place) {
        return place;
    }

    private int rankOf(int racer) {
        return racer;
    }

    /** An upgrade level of 0 to 5 for a rider, from its wins. */
    private int getUpgradeLevel(int rider) {
        return getTier(0, riderBonusA[rider]);
    }

    /** A car hit from the side loses a share (1/divisor) of its speed. */
    private void applyDamage(int divisor, int car) {
        carSpeeds[car] -= carSpeeds[car] / divisor;
    }

    /** The player can still reach the leader in the races left. */
    private boolean canUndo() {
        return (17 - areaWidth) * 25 >= gap;
    }

    /** Takes the held keys into the frame's input flags, as the frame loop does. */
    private void handleInput() {
        synchronized (syncLock) {
            System.arraycopy(rawData, 0, flags, 0, 23);
        }
    }

    private void saveResult() {
        // A time trial's run keeps its best lap (currentLevel) as the track's record.
        if (clipX == 2) {
            updateLevel();
            if (currentLevel != 0 && (rowOffsets[areaWidth] == 0 || currentLevel < rowOffsets[areaWidth])) {
                rowOffsets[areaWidth] = currentLevel;
            }
        }
        saveGame(-1);
    }

    private void recordHistory() {
        saveGame(-1);
    }

    /** Sets the game mode (1 race, 2 time trial; -1 none). */
    private void selectMode(int mode) {
        clipX = mode;
    }
}
