/*
 * Holds the state of a MIDP GameCanvas subclass that can also serve as a thread's body. Static
 * fields are shared by every GameCanvas2 and outlive any single canvas. Instance fields belong to
 * one canvas. The two volatile fields are the only ones whose writes the language makes visible
 * across threads without a lock. Every field except one starts at its type's default of 0, false
 * or null.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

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

    private int countdown2;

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
    int keyIndex;
    int keyState;
    /**
     * Like every field here without an initialiser, lastKey starts at its type's default, 0.
     */
    int lastKey;
}
