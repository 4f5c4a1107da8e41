package game;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unity.Bundlet;

/**
 * The game canvas and its main loop in one class. run() performs the one-time setup, then ticks
 * input, update and rendering until stopped. modeFlags chooses the active screen: 0x4000 is the
 * splash sequence, 0x1000 the menu and 0x2000 the race. setMode(4096), setMode(8192) and
 * setMode(4097) switch between them.
 */
public final class GameCanvas3 extends Canvas implements Runnable {
    private static final Object lock;
    private static byte[] fileSignature = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    private static byte[] codeTable = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23,
            23, 23, 9, -1, 25, 23, 23};
    private static boolean debugEnabled;
    private static boolean appStarted;
    private static boolean isPaused;
    public static Bundlet bundlet;
    public static Graphics graphics;
    private byte[] assetBuffer;
    private int dataOffset;
    private int[] indices;
    private Image[] images;
    private long lastTickTime;
    private boolean initialized;
    private int frameCount;
    private int raceLoadStep;
    private boolean backPressed;
    private int exitDelay;
    private int cameraAngle;
    private int[] keyCodes;
    private int[] cameraRot;
    private boolean[] keyDown;
    private boolean continuePending;
    private boolean inputReady;
    private int menuAction;
    private int previousState;
    private Vehicle activeRacer;
    private int lapCount;
    private int cameraOffset;
    private int heightOffset;
    private int bufferOffset;
    private int auxIndex;
    private int finishOrder;
    private int camPitch;
    private int camYaw;
    private int pathPointCount;
    private boolean stopped;
    private boolean resumePending;
    private boolean hidden;
    private boolean hidePending;
    private int clipX;
    private int clipWidth;
    private int clipHeight;
    private boolean loading;
    private int frameTicks;
    private Thread gameThread;
    private int comboLength;
    private int[] comboBuffer;
    private boolean inputActive;
    private boolean releaseReady;
    private int pressedKeys;
    private int releasedKeys;
    private boolean debugToggle;
    private long startTime;
    private long lastFrameTime;
    private long frameDuration;
    private Vehicle currentScene;
    private Vehicle splash;
    private GameCanvas3 game;
    private int[] texts;
    private int frameSpeed;
    private int[] accelRates;
    private int[] brakeRates;
    private int[] turnRates;
    private int[] gearRatios;
    private int cameraDistance;
    private int baseOffsetX;
    private int baseOffsetY;
    private int baseOffsetZ;
    private int baseAngle;
    private boolean inputBlocked;
    private boolean startConfirmed;
    private int menuIndex;
    private int menuPage;
    private Vehicle activeNode;
    private Random random;
    private short frameLimit;
    private short frameCursor;
    private int innerPathCount;
    private int extraPathCount;
    private int pathLength;
    private int extraPathLength;
    private short[] extraPath;
    private Vehicle animationTrack;
    private int trackCursor;
    private int startHeading;
    private Vehicle[] trafficCars;
    private int nodeCount;
    private int[] nodeIds;
    private int meshFileCount;
    private int zoneCount;
    private int lightCount;
    private int[] lightData;
    private int markerCount;
    private int[] markerData;
    private int[] tempVecA;
    private int[] tempVecB;
    private int[] tempVecC;
    private int[] tempVecD;
    private int[] tempVecE;
    private int[] tempVecF;
    private Transform tempTransform;
    private float[] matrixValues;
    private int[] comboStart;
    private int[][] comboTable;
    private boolean started;
    public byte heldKey;
    public int optionValue;
    public Vehicle menu;
    public short[] shortBuffer;
    public int gameState;
    public short keyRepeatTime;
    public int clock;
    public int raceTimer;
    public int lapTimer;
    public int heldKeys;
    public Transform transform;
    public boolean cameraActive;
    public int cameraHeading;
    public int lastMode;
    public int shakeTimer;
    public int boostTimer;
    public short[] trackPath;
    public short[] innerPath;
    public Vehicle trackData;
    public int startX;
    public int startY;
    public int speed;
    public int[] assetTable;
    public byte[][] assetData;
    public int screenWidth;
    public int screenHeight;
    public boolean exitRequested;
    public boolean soundEnabled;
    public int volume;
    public boolean firstRun;
    public boolean musicOn;
    public boolean catalogEnabled;
    public String catalogUrl;
    public int idleTicks;
    public boolean cheatUnlocked;
    public int debugFlags;
    public int modeFlags;
    public int stateTime;
    public boolean stateTimerOn;
    public boolean musicPending;
    public Vehicle fontLarge;
    public Vehicle fontMedium;
    public Vehicle fontSmall;
    public Vehicle titleFont;
    public Vehicle hintFont;
    public Vehicle menuFont;
    public Vehicle optionSelector;
    public Vehicle renderer;
    public short[] animatedTextureIds;
    public VertexBuffer[] animatedBuffers;
    public int pairCount;
    public int[] pairData;
    public int adTimer;
    public int columnIndex;
    public int groupCount;
    public int groupIndex;
    public int itemCount;
    public int animFrame;
    public int count;
    public float ratio;
    public int laneCount;
    public Vehicle progress;
    public Vehicle raceSetup;
    public int bestScore;
    public Vehicle[] racers;
    public Vehicle[] opponents;
    public Vehicle[] allVehicles;
    public Vehicle[] sortedVehicles;
    public int cacheCount;
    public int[][] nodeLinks;
    public int segmentCount;
    public short[] segmentTypes;
    public short[] segmentIndices;
    public int[] segmentData;
    public short[] zoneX;
    public short[] zoneY;
    public short[] zoneWidth;
    public short[] zoneHeight;
    public int[] zoneHeightInv;
    public int[] zoneWidthInv;
    public short animatedCount;

    /**
     * The first call loads every global resource. If anything throws during that setup,
     * exitRequested is raised and started is set, so setup is not retried and the loop shuts the
     * app down. Later calls skip straight to the loop.
     */
    public final void run() {
        if (!started) {
            loading = true;
            initialized = false;
            exitRequested = false;
            comboLength = 0;
            debugFlags = 0;
            firstRun = false;
            musicOn = true;
            try {
                if (!initialized) {
                    renderer = new Vehicle(this, false, false, false);
                    this.menu = new Vehicle(this, false, false);
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    this.clipX = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                    activeNode = new Vehicle(this, false, false, false, false, false, false, false, false);
                    // data.bin starts with an int byte count, followed by that many bytes of
                    // big-endian ints. Each int is one entry of the asset table. A count that is
                    // not a multiple of 4 leaves its last 1 to 3 bytes unused.
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
                    int size = stream.readInt();
                    int entryCount = size >> 2;
                    this.assetTable = new int[size >> 2];
                    byte[] bytes = new byte[size];
                    int entry = 0;
                    stream.readFully(bytes);
                    for (; entry < entryCount; entry++) {
                        int offset = entry << 2;
                        // This is a big-endian assembly. The first byte needs no mask because
                        // shifting it by 24 pushes its sign bits out of the word.
                        this.assetTable[entry] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16
                                | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                    }
                    stream.close();
                    int shortHandle = this.game.openAsset(294);
                    // The byte length of asset 294 is kept in the upper 16 bits of entry 295. For
                    // example, 0x00400000 gives 64 bytes, which is 32 shorts. The cast to short
                    // means a length above 32767 turns negative and the loop reads nothing.
                    short shortBytes = (short) (this.game.assetTable[295] >> 16);
                    this.shortBuffer = new short[shortBytes >> 1];
                    for (int idx = 0; idx < shortBytes >> 1; idx++) {
                        // Java evaluates operands left to right, so the first byte read becomes
                        // the low byte. Asset data is little-endian, unlike data.bin and the
                        // settings record.
                        short value = (short) (this.game.readByte(shortHandle) | this.game.readByte(shortHandle) << 8);
                        this.shortBuffer[idx] = value;
                    }
                    this.game.closeAsset(294);
                    int textHandle = this.game.openAsset(284);
                    int textIdx = 0;
                    // This uses the same length lookup as above. Entry 285 holds the size of asset
                    // 284, and each text entry is 4 bytes.
                    short textBytes = (short) (this.game.assetTable[285] >> 16);
                    texts = new int[textBytes >> 2];
                    for (; textIdx < textBytes >> 2; textIdx++) {
                        // These are four bytes in little-endian order: the first read is bits 0 to
                        // 7 and the last is bits 24 to 31.
                        int value = this.game.readByte(textHandle) | (this.game.readByte(textHandle) << 8
                                | (this.game.readByte(textHandle) << 16 | this.game.readByte(textHandle) << 24));
                        texts[textIdx] = value;
                    }
                    this.game.closeAsset(284);
                    this.game.firstRun = false;
                    resetFocus();
                    requestPause();
                    // The settings record holds 28 ints of 4 bytes each, 112 bytes in total. The
                    // decode loop below expects exactly this size.
                    byte[] record = new byte[112];
                    int[] settings = new int[28];
                    readConfig: {
                        int slot;
                        try {
                            boolean create = false;
                            String suffix = "config";
                            Object placeholder = null;
                            Object spare = null;
                            // With create set to false, a missing store raises
                            // RecordStoreNotFoundException instead of creating an empty one. That
                            // lets a first launch take the defaults path.
                            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("FastFurious53D")
                                    .append(suffix).toString(), create);
                            store.getRecord(1, record, 0);
                            store.closeRecordStore();
                            slot = 0;
                        } catch (RecordStoreNotFoundException ex) {
                            this.game.firstRun = true;
                            this.game.volume = 0;
                            this.game.setVolume(this.game.volume);
                            saveSettings();
                            break readConfig;
                        } catch (Exception ex) {
                            this.game.firstRun = true;
                            this.game.volume = 0;
                            this.game.setVolume(this.game.volume);
                            resetFocus();
                            requestPause();
                            saveSettings();
                            break readConfig;
                        }
                        for (; slot < 28; slot++) {
                            int offset = slot << 2;
                            // The settings record is big-endian, unlike the little-endian asset
                            // data.
                            settings[slot] = record[offset] << 24 | (record[offset + 1] & 0xff) << 16
                                    | (record[offset + 2] & 0xff) << 8 | record[offset + 3] & 0xff;
                        }
                        // Slot 0 must hold 51 for the record to be accepted. Any other value
                        // causes the defaults to be saved over the record.
                        if (settings[0] == 51) {
                            boolean flag;
                            if (settings[1] == 0) {
                                flag = false;
                            } else {
                                flag = true;
                            }
                            soundEnabled = flag;
                            // The stored sound flag is read and then overridden, so sound always
                            // starts enabled.
                            soundEnabled = true;
                            volume = settings[2];
                            this.optionValue = (byte) settings[3];
                            boolean flag1;
                            if (settings[4] == 0) {
                                flag1 = false;
                            } else {
                                flag1 = true;
                            }
                            firstRun = flag1;
                            // The saved first-run flag is kept in firstRun. game.firstRun is
                            // cleared separately here.
                            this.game.firstRun = false;
                            boolean flag2;
                            if (settings[5] == 0) {
                                flag2 = false;
                            } else {
                                flag2 = true;
                            }
                            musicOn = flag2;
                            assertTrue(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 305,
                                    this.game);
                        } else {
                            saveSettings();
                        }
                    }
                    // This applies whichever volume came out of the branches above: the saved
                    // value, or 0 on the defaults path.
                    setVolume(volume);
                    inputActive = false;
                    pressedKeys = 0;
                    releasedKeys = 0;
                    musicPending = false;
                    catalogEnabled = false;
                    catalogUrl = null;
                    if (bundlet.getAppProperty("UNITYDEMOMODE") != null) {
                        bundlet.getAppProperty("UNITYDEMOMODE").equals("Y");
                    }
                    // The catalog link is enabled only when the app property exists. The splash
                    // step 1 repeats this lookup.
                    if (bundlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                        catalogEnabled = true;
                        catalogUrl = new String(bundlet.getAppProperty("UNITYGAMECATALOGURL"));
                    }
                    loadImage(254, false);
                    loadImage(250, false);
                    loadImage(246, false);
                    loadImage(242, false);
                    loadImage(154, false);
                    loadImage(160, false);
                    loadImage(174, false);
                    loadImage(170, false);
                    loadImage(166, false);
                    fontLarge = new Vehicle(this);
                    fontMedium = new Vehicle(this);
                    fontSmall = new Vehicle(this);
                    fontLarge.initFont();
                    fontMedium.initFont();
                    fontSmall.initFont();
                    fontLarge.setGlyphs(318, 281);
                    fontMedium.setGlyphs(313, 278);
                    fontSmall.setGlyphs(308, 275);
                    // 16777215 is 0xFFFFFF, which is white in RGB, for all three fonts.
                    fontLarge.setColor(16777215);
                    fontMedium.setColor(16777215);
                    fontSmall.setColor(16777215);
                    // The title, hint and menu slots are aliases of the medium and small fonts,
                    // not separate objects.
                    titleFont = fontMedium;
                    hintFont = fontSmall;
                    menuFont = fontMedium;
                    this.game.renderer.setup();
                    Vehicle menu = this.game.menu;
                    menu.loadStep = -1;
                    menu.restoreSelection = false;
                    menu.musicStarted = false;
                    menu.flagged = false;
                    menu.dialogMode = 0;
                    menu.category = -1;
                    menu.subCategory = -1;
                    menu.unlockNotice = false;
                    menu.autoDrive = false;
                    menu.firstCarNotice = false;
                    menu.bonusFlag = false;
                    menu.secretNotice = false;
                    menu.ready = false;
                    Vehicle owner = menu;
                    // The menu's database is created before initialize() runs, so initialize can
                    // use it.
                    owner.database = new Vehicle(owner.game, owner.game.renderer);
                    owner.initialize();
                    this.game = this;
                    this.splash = new Vehicle(this, false, false, false, false, false, false, false, false, false);
                    currentScene = new Vehicle(this, false, false, false, false, false, false, false);
                    optionSelector = new Vehicle(this, false, false, false, false, false);
                    this.progress = new Vehicle(this, false, false, false, false, false, false);
                    raceSetup = new Vehicle(this, false, false, false, false);
                    transform = new Transform();
                    inputBlocked = false;
                    racers = null;
                    opponents = null;
                    trafficCars = null;
                    this.trackData = null;
                    animationTrack = null;
                    activeRacer = null;
                    // Only three key codes and rotation components are kept, plus ten key-down
                    // flags.
                    this.game.keyCodes = new int[3];
                    this.game.cameraRot = new int[3];
                    this.game.keyDown = new boolean[10];
                    frameCursor = 0;
                    tempVecA = new int[3];
                    tempVecB = new int[3];
                    tempVecC = new int[3];
                    tempVecD = new int[3];
                    tempVecE = new int[3];
                    tempVecF = new int[3];
                    tempTransform = new Transform();
                    matrixValues = new float[16];
                    accelRates = new int[5];
                    brakeRates = new int[5];
                    turnRates = new int[5];
                    // All five entries share the same accel, brake and turn values. Only
                    // gearRatios differ per index.
                    for (int idx = 0; idx < 5; idx++) {
                        accelRates[idx] = 7000;
                        brakeRates[idx] = 4200;
                        turnRates[idx] = 500;
                    }
                    gearRatios = new int[5];
                    gearRatios[0] = 1000;
                    gearRatios[1] = 4200;
                    gearRatios[2] = 4800;
                    gearRatios[3] = 5200;
                    gearRatios[4] = 5200;
                    cameraDistance = 10;
                    baseOffsetX = -270;
                    baseOffsetY = 100;
                    baseOffsetZ = -130;
                    baseAngle = -2;
                    // 16384 is 0x4000, so the app starts in the splash sequence.
                    modeFlags = 16384;
                    stateTime = 0;
                    stateTimerOn = true;
                    initDefaults();
                    startTime = System.currentTimeMillis();
                    lastFrameTime = 0L;
                    // frameDuration starts at 1 rather than 0, so the first frame sleeps 15 ms
                    // plus the fixed 10 ms.
                    frameDuration = 1L;
                    debugToggle = false;
                    initialized = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                exitRequested = true;
                started = true;
                return;
            }
            loading = false;
            frameTicks = 0;
            this.lastTickTime = System.currentTimeMillis();
            started = true;
        }
        if (!appStarted) {
            appStarted = true;
        }
        // The loop runs until stopped. While hidden it only processes the hide and resume requests
        // at the bottom.
        while (!stopped) {
            if (!hidden) {
                // The exit path skips hideNotify, unload and notifyDestroyed while isPaused is
                // set. stopped is still raised, so the loop ends either way.
                if (exitRequested) {
                    if (!isPaused) {
                        hideNotify();
                        unload();
                        bundlet.notifyDestroyed();
                    }
                    stopped = true;
                }
                try {
                    long now = System.currentTimeMillis();
                    // This is the time since the last tick in ms. It is capped at 100, so a stall
                    // such as a 250 ms gap advances the game by only 100 ms. A zero delta skips
                    // the update entirely.
                    int delta = (int) (now - this.lastTickTime);
                    int steps = 1;
                    this.lastTickTime = now;
                    if (delta > 100) {
                        delta = 100;
                    }
                    if (delta == 0) {
                        steps = 0;
                    }
                    if (!loading && !exitRequested) {
                        for (int step = 0; step < steps; step++) {
                            idleTicks++;
                            if (inputActive) {
                                // each bit of the key mask is one key
                                for (int key = 1; key != 67108864; key <<= 1) {
                                    if ((key & pressedKeys) != 0 && inputActive) {
                                        idleTicks = 0;
                                        // Combo entry works like this. While comboLength is 0,
                                        // only comboStart[0] starts a sequence. After that, every
                                        // key is stored in comboBuffer[comboLength-1], so
                                        // comboBuffer[0] holds the second key typed.
                                        if (comboLength >= 1) {
                                            int last = comboLength - 1;
                                            comboBuffer[last] = key;
                                            comboLength++;
                                            int row = 0;
                                            int matched;
                                            int found;
                                            // look for a cheat sequence that the keys typed so far complete
                                            while (true) {
                                                matched = 0;
                                                // There are 27 candidate rows. If none matches,
                                                // found is -1 and matched ends at 0.
                                                if (row >= 27) {
                                                    found = -1;
                                                    break;
                                                }
                                                matched = 1;
                                                for (int col = 0; col <= last; col++) {
                                                    if (comboTable[row][col] != comboBuffer[col]) {
                                                        matched = 0;
                                                        break;
                                                    }
                                                }
                                                if (matched != 0 && comboTable[row][last + 1] == -1) {
                                                    found = row;
                                                    break;
                                                }
                                                row++;
                                            }
                                            // matched is non-zero only when a row was found, so
                                            // found is a valid row index here. Each row maps to
                                            // one effect below.
                                            if (matched != 0) {
                                                if (found != 18) {
                                                    if (found != 6) {
                                                        if (found != 17) {
                                                            if (found != 10) {
                                                                if (found != 26) {
                                                                    if (found != 4) {
                                                                        if (found != 7) {
                                                                            if (found != 8) {
                                                                                if (found != 19) {
                                                                                    if (found != 20) {
                                                                                        if (found != 21) {
                                                                                            if (found != 22) {
                                                                                                // Rows 2, 3, 9, 12, 13, 14 and 25 act only during a
                                                                                                // race in gameState 1. Rows 0, 1, 11, 15, 16, 23 and
                                                                                                // 24 act only in the menu.
                                                                                                if ((modeFlags & 0x2000) != 0) {
                                                                                                if (this.gameState == 1) {
                                                                                                if (found != 2) {
                                                                                                if (found != 12) {
                                                                                                if (found != 13) {
                                                                                                if (found != 14) {
                                                                                                if (found != 3) {
                                                                                                if (found != 9) {
                                                                                                if (found == 25) {
                                                                                                Vehicle[] children = racers[0].children;
                                                                                                if (0 != 0) {
                                                                                                int tier = raceSetup.tierIndex;
                                                                                                int node = raceSetup.nodeIndex;
                                                                                                racers[0].skill = this.menu.database.tracks[tier][node].difficulty;
                                                                                                }
                                                                                                }
                                                                                                } else if (racers[0].autoDrive) {
                                                                                                // This wraps the heading into the 24-bit window
                                                                                                // starting at 0x800000 without changing it modulo
                                                                                                // 2^24. For example, 0x1900000 becomes 0x900000.
                                                                                                racers[0].heading -= 8388608;
                                                                                                racers[0].heading &= 0xffffff;
                                                                                                racers[0].heading += 8388608;
                                                                                                racers[0].autoDrive = false;
                                                                                                // Bit 2 of debugFlags is also cleared at line 1892
                                                                                                // when returning from a result screen.
                                                                                                debugFlags |= 2;
                                                                                                } else {
                                                                                                racers[0].autoDrive = true;
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(-1);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(0);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(3);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(2);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(1);
                                                                                                }
                                                                                                }
                                                                                                } else if ((modeFlags & 0x1000) != 0) {
                                                                                                Vehicle menu = this.game.menu;
                                                                                                if (found != 11) {
                                                                                                if (found != 15) {
                                                                                                if (found != 16) {
                                                                                                if (found != 24) {
                                                                                                if (found == 0) {
                                                                                                menu.game.progress.unlocked = true;
                                                                                                int x = 0;
                                                                                                menu.game.progress.armed = true;
                                                                                                // Every cell of the 4x4 progress grid is set to 1.
                                                                                                for (; x < 4; x++) {
                                                                                                for (int y = 0; y < 4; y++) {
                                                                                                menu.game.progress.grid[x][y] = 1;
                                                                                                }
                                                                                                }
                                                                                                menu.unlockNotice = true;
                                                                                                } else if (found == 1) {
                                                                                                // All 32 cars, indices 0 to 31, are unlocked,
                                                                                                // including the two special ones.
                                                                                                for (int car = 0; car < 32; car++) {
                                                                                                menu.game.progress.unlockCar(car);
                                                                                                }
                                                                                                menu.game.progress.waiting = true;
                                                                                                menu.autoDrive = true;
                                                                                                } else if (found == 23) {
                                                                                                menu.showNotice(80);
                                                                                                }
                                                                                                } else {
                                                                                                menu.game.cheatUnlocked = true;
                                                                                                }
                                                                                                }
                                                                                                } else if (!menu.game.progress.unlocked) {
                                                                                                menu.game.progress.unlocked = true;
                                                                                                }
                                                                                                } else {
                                                                                                menu.game.progress.save();
                                                                                                menu.game.renderFrame();
                                                                                                menu.game.setMode(16384);
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            debugFlags ^= 0x40;
                                                                                        }
                                                                                    } else {
                                                                                        debugFlags ^= 0x20;
                                                                                    }
                                                                                } else {
                                                                                    boolean toggled;
                                                                                    if (!debugEnabled) {
                                                                                        toggled = true;
                                                                                    } else {
                                                                                        toggled = false;
                                                                                    }
                                                                                    debugEnabled = toggled;
                                                                                }
                                                                            } else {
                                                                                debugFlags ^= 2;
                                                                            }
                                                                        } else {
                                                                            debugFlags ^= 8;
                                                                        }
                                                                    } else {
                                                                        debugFlags ^= 1;
                                                                    }
                                                                } else {
                                                                    debugFlags ^= 0x80;
                                                                }
                                                            } else {
                                                                boolean toggled;
                                                                if (debugToggle) {
                                                                    toggled = false;
                                                                } else {
                                                                    toggled = true;
                                                                }
                                                                debugToggle = toggled;
                                                            }
                                                        } else {
                                                            debugFlags ^= 0x10;
                                                        }
                                                    } else {
                                                        debugFlags ^= 4;
                                                    }
                                                } else {
                                                    firstRun = true;
                                                    saveSettings();
                                                }
                                                // Any completed sequence resets the combo. The
                                                // continue skips the normal menu and race handling
                                                // for that key.
                                                comboLength = 0;
                                                continue;
                                            }
                                            // If five keys are buffered (last is 4) and no row is
                                            // complete, the combo restarts. This limits a sequence
                                            // to six keys including the start key.
                                            if (last >= 4) {
                                                comboLength = 0;
                                            }
                                        } else if (key == comboStart[comboLength]) {
                                            comboLength++;
                                        } else {
                                            comboLength = 0;
                                        }
                                        if ((modeFlags & 0x2000) == 0) {
                                            if ((modeFlags & 0x1000) != 0) {
                                                Vehicle menu = this.game.menu;
                                                // For the first 250 ms of a menu state, every key
                                                // except 0x200 is swallowed. This stops a key held
                                                // over from the previous screen from acting.
                                                if (menu.game.stateTime < 250 && (key & 0x200) != 512) {
                                                    menu.game.heldKey = 0;
                                                } else {
                                                    // The first key press after music was deferred
                                                    // starts the menu music with the current volume.
                                                    if (menu.game.musicPending) {
                                                        menu.game.setVolume(menu.game.volume);
                                                        menu.game.applyVolume(false);
                                                        if ((menu.game.modeFlags & 0x1000) != 0) {
                                                            menu.game.playSound(262);
                                                        } else {
                                                            menu.game.stopSound(262);
                                                        }
                                                        menu.game.musicPending = false;
                                                    }
                                                    // At loadStep 11 the menu waits for a confirm key.
                                                    // From 12 onward it handles normal navigation. Lower
                                                    // steps are still loading.
                                                    if (menu.loadStep != 11) {
                                                        if (menu.loadStep >= 12) {
                                                            if (menu.currentPage == menu.carPage || menu.currentPage == menu.paintPage
                                                                    || menu.currentPage == menu.garagePage) {
                                                                if (menu.currentPage != menu.carPage
                                                                        && menu.currentPage != menu.garagePage) {
                                                                    if (menu.currentPage == menu.paintPage) {
                                                                        // Left is key bit 4 or 0x100000, and right is bit 8
                                                                        // or 0x400000. The paint index wraps within the
                                                                        // track's step count.
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                                    && ++menu.paintIndex >= menu.database.tracks[menu.category][menu.subCategory].step) {
                                                                                menu.paintIndex = 0;
                                                                            }
                                                                        } else if (--menu.paintIndex < 0) {
                                                                            menu.paintIndex = menu.database.tracks[menu.category][menu.subCategory].step - 1;
                                                                        }
                                                                        menu.showModel(menu.database.tracks[menu.category][menu.subCategory].slots[menu.paintIndex]);
                                                                    }
                                                                } else {
                                                                    if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                        if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                            Vehicle progress = menu.game.progress;
                                                                            int car = menu.carIndex;
                                                                            // The search moves to the next car whose progress
                                                                            // slot equals 1, wrapping at 32. At least one slot
                                                                            // must be 1, or this loop never ends.
                                                                            do {
                                                                                if (++car >= 32) {
                                                                                    car = 0;
                                                                                }
                                                                            } while (progress.slots[car] != 1);
                                                                            menu.carIndex = car;
                                                                        }
                                                                    } else {
                                                                        Vehicle progress = menu.game.progress;
                                                                        int car = menu.carIndex;
                                                                        // This is the same search in the other direction,
                                                                        // wrapping from 0 back to 31.
                                                                        do {
                                                                            if (--car < 0) {
                                                                                car = 31;
                                                                            }
                                                                        } while (progress.slots[car] != 1);
                                                                        menu.carIndex = car;
                                                                    }
                                                                    menu.showModel(menu.carIndex);
                                                                }
                                                            }
                                                            // dialogMode 4 shows a scrolling text, 5 a yes/no
                                                            // confirmation, and 1 a list with a different key
                                                            // set. Everything else is plain page navigation.
                                                            if (menu.dialogMode != 4) {
                                                                if (menu.dialogMode != 5) {
                                                                    if (menu.dialogMode != 1) {
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                                menu.moveRight();
                                                                                // heldKey records the direction so the repeat logic
                                                                                // can keep moving while the key stays down.
                                                                                // keyRepeatTime restarts the 400 ms delay.
                                                                                menu.game.heldKey = 8;
                                                                                menu.game.keyRepeatTime = 0;
                                                                            }
                                                                        } else {
                                                                            menu.moveLeft();
                                                                            menu.game.heldKey = 4;
                                                                            menu.game.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 1) == 1 || (key & 0x40000) == 262144) {
                                                                            menu.moveUp();
                                                                            menu.game.heldKey = 1;
                                                                            menu.game.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                            menu.moveDown();
                                                                            menu.game.heldKey = 2;
                                                                            menu.game.keyRepeatTime = 0;
                                                                        }
                                                                        // Keys 0x80, 0x100 and 0x200000 act as select.
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            int proceed = 1;
                                                                            Vehicle item = menu.currentPage.items[menu.currentPage.index];
                                                                            int action = item.value;
                                                                            // Resetting stateTime applies the 250 ms input guard
                                                                            // again on the next page.
                                                                            menu.game.stateTime = 0;
                                                                            if (action == 1) {
                                                                                menu.game.renderFrame();
                                                                                menu.openText(46, true);
                                                                            } else if (action == 2) {
                                                                                menu.back();
                                                                            }
                                                                            if (action == 13) {
                                                                                menu.openText(34, false);
                                                                            }
                                                                            if (action == 12) {
                                                                                menu.openText(128, false);
                                                                            }
                                                                            if (action == 10) {
                                                                                menu.game.renderFrame();
                                                                                menu.openLink(Vehicle.linkFor(item.auxValue), false);
                                                                            }
                                                                            if (action == 131072) {
                                                                                menu.openText(185, true);
                                                                            }
                                                                            Vehicle[] children = menu.game.raceSetup.children;
                                                                            if (action != 9) {
                                                                                if (action != 6) {
                                                                                    if (action != 15) {
                                                                                        if (action == 17) {
                                                                                            menu.game.raceSetup.primary = menu.carIndex;
                                                                                            menu.game.progress.index = menu.carIndex;
                                                                                            if (menu.layouts[menu.category][menu.subCategory].category == 3) {
                                                                                                menu.game.raceSetup.targetA = -1;
                                                                                                menu.game.raceSetup.flagged = false;
                                                                                                menu.game.raceSetup.setRace(menu.category, menu.subCategory);
                                                                                                menu.game.renderFrame();
                                                                                                menu.game.setMode(8192);
                                                                                            } else {
                                                                                                menu.showModel(menu.database.tracks[menu.category][menu.subCategory].slots[menu.paintIndex]);
                                                                                            }
                                                                                        } else if (action != 18) {
                                                                                            if (action != 20) {
                                                                                                if (action == 5 && !menu.game.progress.flagged) {
                                                                                                    menu.showNotice(150);
                                                                                                    menu.game.progress.flagged = true;
                                                                                                    menu.game.progress.save();
                                                                                                }
                                                                                            } else {
                                                                                                menu.showModel(menu.carIndex);
                                                                                            }
                                                                                        } else {
                                                                                            menu.game.raceSetup.targetA = menu.paintIndex + 1;
                                                                                            menu.game.raceSetup.flagged = true;
                                                                                            menu.game.raceSetup.setRace(menu.category, menu.subCategory);
                                                                                            menu.game.renderFrame();
                                                                                            menu.game.setMode(8192);
                                                                                        }
                                                                                    } else if (!menu.game.progress.isLocked(menu.category, menu.currentPage.index)) {
                                                                                        menu.showModel(menu.carIndex);
                                                                                        menu.paintIndex = 0;
                                                                                    } else {
                                                                                        // A locked entry clears proceed, so the linked page
                                                                                        // is not opened.
                                                                                        proceed = 0;
                                                                                    }
                                                                                } else if (!menu.game.progress.isLocked(menu.currentPage.index, 0)) {
                                                                                    menu.category = menu.currentPage.index;
                                                                                    if (menu.subCategory == -1) {
                                                                                        menu.subCategory = 0;
                                                                                    }
                                                                                } else {
                                                                                    proceed = 0;
                                                                                }
                                                                            } else {
                                                                                // For a quick race, a random car and a random tier
                                                                                // and track (one of 30 cars, 4 tiers, 4 tracks) are
                                                                                // chosen and the race mode starts at once.
                                                                                menu.game.raceSetup.flagged = false;
                                                                                menu.game.raceSetup.primary = Math.abs(menu.game.nextRandom()) % 30;
                                                                                int tier = Math.abs(menu.game.nextRandom()) % 4;
                                                                                int track = Math.abs(menu.game.nextRandom()) % 4;
                                                                                menu.game.raceSetup.setRace(tier, track);
                                                                                menu.game.raceSetup.quickRace = true;
                                                                                menu.game.renderFrame();
                                                                                menu.game.setMode(8192);
                                                                            }
                                                                            // The next page remembers the page it was opened
                                                                            // from, so back() can return to it.
                                                                            if (item.nextPage != null && proceed != 0) {
                                                                                item.nextPage.currentPage = menu.currentPage;
                                                                                menu.openPage(item.nextPage);
                                                                            }
                                                                        }
                                                                        // Key bits 0x40 and 0x200 mean back.
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.back();
                                                                        }
                                                                    } else {
                                                                        if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                            if ((key & 2) != 2 && (key & 0x1000000) != 16777216) {
                                                                                menu.game.heldKey = 0;
                                                                                menu.game.keyRepeatTime = 0;
                                                                            } else {
                                                                                menu.game.heldKey = 2;
                                                                            }
                                                                        } else {
                                                                            menu.game.heldKey = 1;
                                                                        }
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.closeDialog();
                                                                            menu.game.modeFlags = 4096;
                                                                        }
                                                                    }
                                                                } else {
                                                                    if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                            || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                        // Select or back on a text moves the scroll forward
                                                                        // by one page, limited to limit - pageSize - 1,
                                                                        // before the dialog closes.
                                                                        for (int line = 0; line < menu.pageSize; line++) {
                                                                            if (menu.scroll < menu.limit - menu.pageSize - 1) {
                                                                                menu.scroll++;
                                                                            }
                                                                        }
                                                                        // dialogMode is restored and then overwritten with
                                                                        // 0, so the text dialog always closes to the plain
                                                                        // page.
                                                                        menu.dialogMode = menu.previousDialog;
                                                                        menu.dialogMode = 0;
                                                                        if (menu.flagged) {
                                                                            menu.flagged = false;
                                                                        }
                                                                    }
                                                                    if (((key & 1) == 1 || (key & 0x40000) == 262144) && menu.scroll > 0) {
                                                                        menu.scroll--;
                                                                    }
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && menu.scroll + menu.amount < menu.limit - 1
                                                                            && menu.scroll < menu.limit - 1) {
                                                                        menu.scroll++;
                                                                    }
                                                                }
                                                            } else {
                                                                if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                    menu.game.stateTime = 0;
                                                                    menu.dialogMode = menu.previousDialog;
                                                                    // Only select keys with confirmChoice 0 run
                                                                    // confirm(). Back, or select on choice 1, just
                                                                    // closes the dialog.
                                                                    if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                            && (key & 0x200000) != 2097152) {
                                                                        menu.dialogMode = 0;
                                                                    } else if (menu.confirmChoice == 0) {
                                                                        menu.dialogMode = 0;
                                                                        menu.confirm();
                                                                    } else {
                                                                        menu.dialogMode = 0;
                                                                    }
                                                                }
                                                                // Up and down toggle confirmChoice between 0 and 1,
                                                                // wrapping in both directions.
                                                                if (((key & 1) == 1 || (key & 0x40000) == 262144) && --menu.confirmChoice < 0) {
                                                                    menu.confirmChoice = 1;
                                                                }
                                                                if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && ++menu.confirmChoice > 1) {
                                                                    menu.confirmChoice = 0;
                                                                }
                                                            }
                                                        } else if ((key & 0x200) == 512) {
                                                            menu.quickRace = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        menu.ready = true;
                                                        menu.loadStep = 12;
                                                        menu.game.stateTime = 0;
                                                        menu.game.releaseImage(212);
                                                        menu.game.musicPending = false;
                                                        menu.game.playSound(262);
                                                        if (menu.game.isDemoMode()) {
                                                            menu.game.raceSetup.flagged = false;
                                                            menu.game.raceSetup.primary = Math.abs(menu.game.nextRandom()) % 30;
                                                            int tier = Math.abs(menu.game.nextRandom()) % 4;
                                                            int track = Math.abs(menu.game.nextRandom()) % 4;
                                                            menu.game.raceSetup.setRace(tier, track);
                                                            menu.game.raceSetup.quickRace = true;
                                                            menu.game.renderFrame();
                                                            menu.game.setMode(8192);
                                                        }
                                                    }
                                                }
                                            } else if ((modeFlags & 0x4000) != 0) {
                                                Vehicle splash = this.game.splash;
                                                Vehicle selector = splash.game.optionSelector;
                                                // Splash steps below 9 take input. During the first
                                                // second of a step, step 2 ignores keys and steps 7
                                                // and 8 accept only 0x100 or 0x200000.
                                                if (splash.step < 9) {
                                                    if (splash.counter < 1000) {
                                                        if (splash.step == 2) {
                                                            continue;
                                                        }
                                                        if (splash.step == 7 || splash.step == 8) {
                                                            if ((key & 0x100) != 256 && (key & 0x200000) != 2097152) {
                                                                continue;
                                                            }
                                                            // Setting counter above 3000 makes the splash update
                                                            // advance to the next step on its next tick.
                                                            splash.counter = 3001;
                                                            continue;
                                                        }
                                                    }
                                                    // Other steps accept input only after 400 ms, so a
                                                    // leftover press cannot skip them.
                                                    if (splash.counter >= 400) {
                                                        if (splash.step == 3) {
                                                            if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                    && (key & 0x200000) != 2097152) {
                                                                if ((key & 4) != 4 && (key & 0x100000) != 1048576
                                                                        || splash.state <= 0) {
                                                                    if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                            && splash.state < 4) {
                                                                        splash.state++;
                                                                    }
                                                                } else {
                                                                    splash.state--;
                                                                }
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144
                                                                        || splash.state <= 0) {
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && splash.state < 4) {
                                                                        splash.state++;
                                                                    }
                                                                } else {
                                                                    splash.state--;
                                                                }
                                                            } else {
                                                                selector.select(splash.state);
                                                                selector.apply();
                                                                splash.counter = 0;
                                                                splash.category = 0;
                                                                splash.step++;
                                                                // Step 4 is shown only on a first run, so it is
                                                                // skipped otherwise.
                                                                if (splash.step == 4 && !splash.game.firstRun) {
                                                                    splash.step++;
                                                                }
                                                            }
                                                        } else {
                                                            if (splash.step != 4) {
                                                                if (splash.step == 5) {
                                                                    if ((key & 0x80) == 128) {
                                                                        // Choosing sound with a volume of 0 sets it to 2, so
                                                                        // "on" is audible.
                                                                        if (splash.game.volume <= 0) {
                                                                            splash.game.volume = 2;
                                                                        }
                                                                        splash.game.setVolume(splash.game.volume);
                                                                        splash.counter = 3001;
                                                                    } else if ((key & 0x40) == 64) {
                                                                        splash.game.volume = 0;
                                                                        splash.game.setVolume(splash.game.volume);
                                                                        splash.counter = 3001;
                                                                    }
                                                                    // The settings are saved after every key at step 5,
                                                                    // even one that changed nothing.
                                                                    splash.game.saveSettings();
                                                                    continue;
                                                                }
                                                            } else {
                                                                if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                        && (key & 0x200000) != 2097152) {
                                                                    continue;
                                                                }
                                                                splash.game.saveSettings();
                                                            }
                                                            splash.counter = 3001;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (!inputBlocked) {
                                            // Race-mode input: state 1 is driving, 2 is loading or
                                            // the start screen, 3 is the pause menu, 4 to 6 are
                                            // result screens and 7 is playback.
                                            int state = this.gameState;
                                            if (state != 1) {
                                                if (state != 2) {
                                                    if (state == 3) {
                                                        // Pause menu keys are ignored for the first 400 ms
                                                        // of the state.
                                                        if (stateTime >= 400) {
                                                            if (this.game.menu.dialogMode != 1) {
                                                                if ((key & 0x40) != 64 && (key & 0x200) != 512) {
                                                                    if (this.game.menu.dialogMode != 6 && this.game.menu.dialogMode != 7) {
                                                                        if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                                && (key & 0x200000) != 2097152 && (key & 0x200) != 512) {
                                                                            if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                                if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                                    // Down moves to the next enabled item, wrapping
                                                                                    // within 6 items on page 0 or 3 on page 1. At least
                                                                                    // one item must be enabled, or the loop never ends.
                                                                                    do {
                                                                                        if (menuPage != 0) {
                                                                                            if (menuPage == 1 && ++menuIndex >= 3) {
                                                                                                menuIndex = 0;
                                                                                            }
                                                                                        } else if (++menuIndex >= 6) {
                                                                                            menuIndex = 0;
                                                                                        }
                                                                                    } while (!isMenuItemEnabled());
                                                                                }
                                                                            } else {
                                                                                do {
                                                                                    if (menuPage != 0) {
                                                                                        if (menuPage == 1 && --menuIndex < 0) {
                                                                                            menuIndex = 2;
                                                                                        }
                                                                                    } else if (--menuIndex < 0) {
                                                                                        menuIndex = 5;
                                                                                    }
                                                                                } while (!isMenuItemEnabled());
                                                                            }
                                                                        } else if (menuPage == 0) {
                                                                            // Items 2 and 3 on page 0 are adjusted with left and
                                                                            // right below, so select does nothing on them.
                                                                            if (menuIndex != 2 && menuIndex != 3) {
                                                                                menuAction = 2;
                                                                            }
                                                                        } else if (menuPage == 1) {
                                                                            menuAction = 2;
                                                                        }
                                                                    } else {
                                                                        // In the dialog modes 6 and 7, a two-choice
                                                                        // confirmation, up and down cycle menuIndex between
                                                                        // 0 and 1.
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            menuAction = 2;
                                                                        }
                                                                        if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                            if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                                if (menuIndex < 1) {
                                                                                    menuIndex++;
                                                                                } else {
                                                                                    menuIndex = 0;
                                                                                }
                                                                            }
                                                                        } else if (menuIndex > 0) {
                                                                            menuIndex--;
                                                                        } else {
                                                                            menuIndex = 1;
                                                                        }
                                                                    }
                                                                } else {
                                                                    menuAction = 1;
                                                                }
                                                            } else {
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                    // The list scrolls down only while rows remain below
                                                                    // the visible area. For example, with 10 visible
                                                                    // rows and 12 rows in total, step stops at 2.
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && this.game.menu.step + this.game.menu.listHeight / this.game.menu.rowHeight
                                                                            < this.game.menu.rowCount) {
                                                                        this.game.menu.step++;
                                                                    }
                                                                } else if (this.game.menu.step > 0) {
                                                                    this.game.menu.step--;
                                                                    if (this.game.menu.step < 0) {
                                                                        this.game.menu.step = 0;
                                                                    }
                                                                }
                                                                if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                    this.game.menu.closeDialog();
                                                                }
                                                            }
                                                            if (menuPage == 0) {
                                                                if (menuIndex == 2) {
                                                                    // Volume changes are ignored while the preview sound
                                                                    // is still playing. The volume stays within 0 to 5.
                                                                    if (!this.game.isSoundPlaying(259)) {
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304) && volume < 5) {
                                                                                volume++;
                                                                                soundEnabled = true;
                                                                                setVolume(volume);
                                                                                applyVolume(false);
                                                                                saveSettings();
                                                                                playSound(259);
                                                                            }
                                                                        } else if (volume > 0) {
                                                                            volume--;
                                                                            setVolume(volume);
                                                                            applyVolume(false);
                                                                            saveSettings();
                                                                            // At volume 0, no preview sound is played.
                                                                            if (volume != 0) {
                                                                                playSound(259);
                                                                            }
                                                                        }
                                                                    }
                                                                } else if (menuIndex == 3 && ((key & 4) == 4
                                                                        || (key & 0x100000) == 1048576 || (key & 8) == 8
                                                                        || (key & 0x400000) == 4194304)) {
                                                                    GameCanvas3 target = this.game;
                                                                    boolean toggled;
                                                                    if (this.game.musicOn) {
                                                                        toggled = false;
                                                                    } else {
                                                                        toggled = true;
                                                                    }
                                                                    target.musicOn = toggled;
                                                                    saveSettings();
                                                                }
                                                            }
                                                        }
                                                    } else if (state != 7) {
                                                        if ((state == 4 || state == 5 || state == 6) && stateTime >= 400) {
                                                            if ((key & 0x200) != 512) {
                                                                if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152) {
                                                                    renderFrame();
                                                                    continuePending = true;
                                                                }
                                                            } else {
                                                                renderFrame();
                                                                exitGame();
                                                            }
                                                        }
                                                    } else if (stateTime >= 400) {
                                                        if ((key & 0x80) != 128 && (key & 0x200) != 512) {
                                                            if ((key & 0x40) == 64 || (key & 0x100) == 256
                                                                    || (key & 0x200000) == 2097152) {
                                                                // Moving the cursor to the last frame ends the
                                                                // playback on the next advance.
                                                                frameCursor = (short) (frameLimit - 1);
                                                                this.game.advanceFrame(0);
                                                            }
                                                        } else {
                                                            try {
                                                                renderFrame();
                                                                exitGame();
                                                            } catch (Exception ex) {}
                                                        }
                                                    }
                                                } else if (this.game.stateTime < 400 && (key & 0x200) != 512) {
                                                    this.game.heldKey = 0;
                                                } else if ((key & 0x200) != 512) {
                                                    // At step 15, select advances loading. At step 16,
                                                    // select confirms the start.
                                                    if (raceLoadStep != 15) {
                                                        if (((key & 0x80) == 128 || (key & 0x100) == 256
                                                                || (key & 0x200000) == 2097152) && raceLoadStep == 16) {
                                                            startConfirmed = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        raceLoadStep++;
                                                        this.game.stateTime = 0;
                                                    }
                                                } else {
                                                    backPressed = true;
                                                }
                                            } else if (stateTime >= 400) {
                                                // While driving, keys build up in heldKeys until
                                                // they are released. Keys 0x80 and 0x200 leave the
                                                // race instead.
                                                this.keyRepeatTime = 0;
                                                if ((key & 0x80) != 128 && (key & 0x200) != 512) {
                                                    heldKeys |= key;
                                                } else {
                                                    renderFrame();
                                                    exitGame();
                                                }
                                            }
                                        }
                                    }
                                }
                                // pressedKeys is cleared only after every bit has been handled, so
                                // several keys pressed in one tick are all seen.
                                int key = 1;
                                pressedKeys = 0;
                                for (; key != 67108864; key <<= 1) {
                                    // Releases are ignored until the first full update has run,
                                    // when releaseReady is set, so a key lifted during startup
                                    // does nothing.
                                    if ((key & releasedKeys) != 0 && inputActive && releaseReady) {
                                        if ((modeFlags & 0x2000) == 0) {
                                            if ((modeFlags & 0x1000) != 0) {
                                                Vehicle menu = this.game.menu;
                                                menu.game.heldKey = 0;
                                                menu.game.keyRepeatTime = 0;
                                            }
                                        } else if (!inputBlocked && this.gameState == 1) {
                                            heldKeys &= ~key;
                                            this.heldKey = 0;
                                            this.keyRepeatTime = 0;
                                        }
                                    }
                                }
                                releasedKeys = 0;
                                if (stateTimerOn) {
                                    // stateTime counts ms in the current state and drives the 250
                                    // and 400 ms input guards.
                                    stateTime += delta;
                                }
                                update: {
                                    try {
                                        if ((modeFlags & 0x2000) != 0) {
                                            if (!inputBlocked) {
                                                int state = this.gameState;
                                                if (state != 1) {
                                                    if (state == 2) {
                                                        // The collector runs every frame while a race loads,
                                                        // to free memory between the large per-step
                                                        // allocations.
                                                        System.gc();
                                                        if (exitDelay <= 0) {
                                                            if (raceLoadStep >= 0) {
                                                                if (raceLoadStep < 16) {
                                                                    if (raceLoadStep > 13 && raceLoadStep < 14 && this.game.idleTicks >= 10) {
                                                                        raceLoadStep += 40;
                                                                        if (raceLoadStep >= 14) {
                                                                            raceLoadStep = 14;
                                                                        }
                                                                    }
                                                                    // race data is loaded one step per frame
                                                                    switch (raceLoadStep) {
                                                                        case 1:
                                                                            this.game.menu.database.loadTrackData();
                                                                            if (this.game.raceSetup.difficulty > 0) {
                                                                                loadImage(72, false);
                                                                                loadImage(68, false);
                                                                                loadImage(64, false);
                                                                                loadImage(60, false);
                                                                                loadImage(56, false);
                                                                                loadImage(52, false);
                                                                            }
                                                                            loadImage(28, false);
                                                                            loadImage(24, false);
                                                                            loadImage(20, false);
                                                                            loadImage(86, false);
                                                                            loadImage(82, false);
                                                                            loadImage(78, false);
                                                                            loadImage(98, false);
                                                                            loadImage(92, false);
                                                                            loadImage(34, false);
                                                                            loadImage(42, false);
                                                                            loadImage(46, false);
                                                                            loadImage(38, false);
                                                                            break;
                                                                        case 2:
                                                                            {
                                                                                System.gc();
                                                                                int assetId = this.game.raceSetup.amount;
                                                                                int handle = this.game.openAsset(assetId);
                                                                                zoneCount = this.game.readByte(handle);
                                                                                // A zone count of 0 leaves every zone array null, so
                                                                                // users must check for null.
                                                                                if (zoneCount != 0) {
                                                                                    zoneX = new short[zoneCount];
                                                                                    int zone = 0;
                                                                                    this.zoneY = new short[zoneCount];
                                                                                    zoneWidth = new short[zoneCount];
                                                                                    zoneHeight = new short[zoneCount];
                                                                                    zoneWidthInv = new int[zoneCount];
                                                                                    zoneHeightInv = new int[zoneCount];
                                                                                    for (; zone < zoneCount; zone++) {
                                                                                        zoneX[zone] = (short) this.game.readByte(handle);
                                                                                        this.zoneY[zone] = (short) this.game.readByte(handle);
                                                                                        zoneWidth[zone] = this.game.readShort(handle);
                                                                                        zoneHeight[zone] = this.game.readShort(handle);
                                                                                        // These are fixed-point reciprocals: 2^24 divided by
                                                                                        // the width and 2^16 divided by the height. A width
                                                                                        // of 256 gives 65536, and a height of 256 gives 256.
                                                                                        // A zero width or height throws ArithmeticException.
                                                                                        zoneWidthInv[zone] = 16777216 / zoneWidth[zone];
                                                                                        zoneHeightInv[zone] = 65536 / zoneHeight[zone];
                                                                                    }
                                                                                } else {
                                                                                    zoneX = null;
                                                                                    this.zoneY = null;
                                                                                    zoneWidth = null;
                                                                                    zoneHeight = null;
                                                                                    zoneHeightInv = null;
                                                                                    zoneWidthInv = null;
                                                                                }
                                                                                meshFileCount = this.game.readByte(handle);
                                                                                String[] meshFiles = new String[meshFileCount];
                                                                                for (int file = 0; file < meshFileCount; file++) {
                                                                                    // Each mesh name is a length byte followed by that
                                                                                    // many characters, with ".m3g" appended.
                                                                                    char nameLength = this.game.readByte(handle);
                                                                                    int ch = 0;
                                                                                    meshFiles[file] = new String();
                                                                                    for (; ch < nameLength; ch++) {
                                                                                        meshFiles[file] = new StringBuffer().append(meshFiles[file])
                                                                                                .append(this.game.readByte(handle)).toString();
                                                                                    }
                                                                                    meshFiles[file] = new StringBuffer().append(meshFiles[file])
                                                                                            .append(".m3g").toString();
                                                                                }
                                                                                short textureCount = this.game.readShort(handle);
                                                                                String[] textureFiles = new String[textureCount];
                                                                                boolean[] textureAlpha = new boolean[textureCount];
                                                                                short[] textureAnimIds = new short[textureCount];
                                                                                for (int tex = 0; tex < textureCount; tex++) {
                                                                                    textureAnimIds[tex] = (short) this.game.readByte(handle);
                                                                                    char header = this.game.readByte(handle);
                                                                                    textureAlpha[tex] = false;
                                                                                    // The top bit of the header marks a texture with
                                                                                    // alpha. The low 7 bits are the name length, so at
                                                                                    // most 127 characters.
                                                                                    if ((header & 0x80) != 0) {
                                                                                        textureAlpha[tex] = true;
                                                                                    }
                                                                                    textureFiles[tex] = new String();
                                                                                    char nameLength = (char) (header & 0x7f);
                                                                                    for (int ch = 0; ch < nameLength; ch++) {
                                                                                        textureFiles[tex] = new StringBuffer().append(textureFiles[tex])
                                                                                                .append(this.game.readByte(handle)).toString();
                                                                                    }
                                                                                    textureFiles[tex] = new StringBuffer().append(textureFiles[tex])
                                                                                            .append(".png").toString();
                                                                                    // Backslashes become slashes so the name works as a
                                                                                    // resource path.
                                                                                    textureFiles[tex] = textureFiles[tex].replace('\\', '/');
                                                                                }
                                                                                short refCount = this.game.readShort(handle);
                                                                                int[] refFile = new int[refCount];
                                                                                int[] refMesh = new int[refCount];
                                                                                int[] refTexture = new int[refCount];
                                                                                for (int ref = 0; ref < refCount; ref++) {
                                                                                    refFile[ref] = this.game.readByte(handle);
                                                                                    refMesh[ref] = this.game.readShort(handle);
                                                                                    refTexture[ref] = this.game.readShort(handle);
                                                                                }
                                                                                segmentCount = this.game.readShort(handle);
                                                                                this.segmentTypes = new short[segmentCount];
                                                                                this.segmentIndices = new short[segmentCount];
                                                                                int segment = 0;
                                                                                // Each segment holds four ints, with segment n
                                                                                // starting at index 4n.
                                                                                this.segmentData = new int[segmentCount << 2];
                                                                                for (; segment < segmentCount; segment++) {
                                                                                    short packed = this.game.readShort(handle);
                                                                                    // The top 5 bits of the packed value are the segment
                                                                                    // type and the low 11 bits are its index. For
                                                                                    // example, 0x1805 gives type 3 and index 5.
                                                                                    this.segmentTypes[segment] = (short) ((packed & 0xf800) >> 11);
                                                                                    this.segmentIndices[segment] = (short) (packed & 0x7ff);
                                                                                    int word0 = this.game.readByte(handle) | (this.game.readByte(handle) << 8
                                                                                            | (this.game.readByte(handle) << 16
                                                                                            | this.game.readByte(handle) << 24));
                                                                                    int[] data = this.segmentData;
                                                                                    int base = segment << 2;
                                                                                    data[base] = word0;
                                                                                    int at = base;
                                                                                    int word1 = this.game.readByte(handle) | (this.game.readByte(handle) << 8
                                                                                            | (this.game.readByte(handle) << 16
                                                                                            | this.game.readByte(handle) << 24));
                                                                                    this.segmentData[at + 1] = word1;
                                                                                    int word2 = this.game.readByte(handle) | (this.game.readByte(handle) << 8
                                                                                            | (this.game.readByte(handle) << 16
                                                                                            | this.game.readByte(handle) << 24));
                                                                                    this.segmentData[at + 2] = word2;
                                                                                    int word3 = this.game.readByte(handle) | (this.game.readByte(handle) << 8
                                                                                            | (this.game.readByte(handle) << 16
                                                                                            | this.game.readByte(handle) << 24));
                                                                                    this.segmentData[at + 3] = word3;
                                                                                }
                                                                                pairData = null;
                                                                                pairCount = this.game.readShort(handle);
                                                                                boolean valid;
                                                                                if (pairCount < 0) {
                                                                                    valid = false;
                                                                                } else {
                                                                                    valid = true;
                                                                                }
                                                                                // A negative pair count fails this assertion.
                                                                                assertTrue(valid, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2649, this.game);
                                                                                if (pairCount > 0) {
                                                                                    int pair = 0;
                                                                                    pairData = new int[pairCount << 1];
                                                                                    for (; pair < pairCount; pair++) {
                                                                                        // The first value of each pair is read as unsigned 0
                                                                                        // to 65535, and the second stays signed.
                                                                                        pairData[pair << 1] = this.game.readShort(handle) & 0xffff;
                                                                                        pairData[(pair << 1) + 1] = this.game.readShort(handle);
                                                                                    }
                                                                                }
                                                                                int file = 0;
                                                                                this.game.closeAsset(assetId);
                                                                                // Each mesh file fills one row of meshes, indexed by
                                                                                // file number.
                                                                                this.game.renderer.meshes = new Mesh[meshFileCount][];
                                                                                for (; file < meshFileCount; file++) {
                                                                                    this.game.renderer.loadMesh(meshFiles[file], file);
                                                                                    meshFiles[file] = null;
                                                                                }
                                                                                int texture = 0;
                                                                                animatedCount = 0;
                                                                                while (texture < textureCount) {
                                                                                    Appearance appearance = new Appearance();
                                                                                    appearance.setPolygonMode(this.game.renderer.polygonMode);
                                                                                    Image image = Image.createImage(new StringBuffer()
                                                                                            .append("/").append(textureFiles[texture]).toString());
                                                                                    Image2D image2d;
                                                                                    if (textureAlpha[texture]) {
                                                                                        // Image2D format 100 is RGBA, used for alpha
                                                                                        // textures with alpha blending, and 99 is RGB.
                                                                                        image2d = new Image2D(100, image);
                                                                                        appearance.setCompositingMode(this.game.renderer.alphaBlend);
                                                                                    } else {
                                                                                        image2d = new Image2D(99, image);
                                                                                    }
                                                                                    int ref = 0;
                                                                                    Texture2D texture2d = new Texture2D(image2d);
                                                                                    // The settings are base-level filtering with nearest
                                                                                    // sampling, repeat wrapping on both axes, and
                                                                                    // replace blending.
                                                                                    texture2d.setFiltering(208, 210);
                                                                                    texture2d.setWrapping(241, 241);
                                                                                    texture2d.setBlending(228);
                                                                                    appearance.setTexture(0, texture2d);
                                                                                    for (; ref < refCount; ref++) {
                                                                                        // One Appearance instance is shared by every mesh
                                                                                        // that references this texture.
                                                                                        if (refTexture[ref] == texture) {
                                                                                            this.game.renderer.meshes[refFile[ref]][refMesh[ref]]
                                                                                                    .setAppearance(0, appearance);
                                                                                            // 255 marks a texture as not animated. The count is
                                                                                            // per mesh reference, not per texture.
                                                                                            if (textureAnimIds[texture] != 255) {
                                                                                                animatedCount++;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    texture++;
                                                                                    System.gc();
                                                                                }
                                                                                for (int group = 0; group < this.game.renderer.meshes.length; group++) {
                                                                                    for (int mesh = 0; mesh < this.game.renderer.meshes[group].length; mesh++) {
                                                                                        // Meshes that no texture reference reached are set
                                                                                        // to null, so later users must skip null entries.
                                                                                        if (this.game.renderer.meshes[group][mesh].getAppearance(0)
                                                                                                == null) {
                                                                                            this.game.renderer.meshes[group][mesh] = null;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                animatedTextureIds = new short[animatedCount];
                                                                                animatedBuffers = new VertexBuffer[animatedCount];
                                                                                int slot = 0;
                                                                                // This walks textures and references in the same
                                                                                // order as the counting pass above, so slot ends
                                                                                // exactly at animatedCount.
                                                                                for (int tex = 0; tex < textureCount; tex++) {
                                                                                    for (int ref = 0; ref < refCount; ref++) {
                                                                                        if (refTexture[ref] == tex && textureAnimIds[tex] != 255) {
                                                                                            animatedTextureIds[slot] = textureAnimIds[tex];
                                                                                            animatedBuffers[slot] = this.game.renderer.meshes[refFile[ref]][refMesh[ref]]
                                                                                                    .getVertexBuffer();
                                                                                            slot++;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                System.gc();
                                                                                System.gc();
                                                                                break;
                                                                            }
                                                                        case 3:
                                                                            {
                                                                                loadImage(this.game.raceSetup.spacing, false);
                                                                                int assetId = this.game.raceSetup.scroll;
                                                                                int handle = this.game.openAsset(assetId);
                                                                                nodeCount = this.game.readShort(handle);
                                                                                boolean valid;
                                                                                // A track must have at least one node, and every
                                                                                // node at least one link.
                                                                                if (nodeCount <= 0) {
                                                                                    valid = false;
                                                                                } else {
                                                                                    valid = true;
                                                                                }
                                                                                int node = 0;
                                                                                assertTrue(valid, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2013, this.game);
                                                                                nodeLinks = new int[nodeCount][];
                                                                                nodeIds = new int[nodeCount << 1];
                                                                                for (; node < nodeCount; node++) {
                                                                                    nodeIds[node << 1] = this.game.readByte(handle);
                                                                                    nodeIds[(node << 1) + 1] = this.game.readByte(handle);
                                                                                    short linkCount = this.game.readShort(handle);
                                                                                    boolean hasLinks;
                                                                                    if (linkCount > 0) {
                                                                                        hasLinks = true;
                                                                                    } else {
                                                                                        hasLinks = false;
                                                                                    }
                                                                                    assertTrue(hasLinks, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                            2045, this.game);
                                                                                    int link = 0;
                                                                                    nodeLinks[node] = new int[linkCount];
                                                                                    for (; link < linkCount; link++) {
                                                                                        // Each link is two unsigned 16-bit values packed
                                                                                        // into the high and low halves of one int.
                                                                                        int packed = (this.game.readShort(handle) & 0xffff) << 16
                                                                                                | this.game.readShort(handle) & 0xffff;
                                                                                        nodeLinks[node][link] = packed;
                                                                                    }
                                                                                }
                                                                                this.game.closeAsset(assetId);
                                                                                System.gc();
                                                                                break;
                                                                            }
                                                                        case 4:
                                                                            // The opponent count comes from the track's step. A
                                                                            // track whose single slot is car 31 gets no AI
                                                                            // opponents.
                                                                            raceSetup.counter = this.game.menu.database.tracks[raceSetup.tierIndex][raceSetup.nodeIndex].step;
                                                                            if (raceSetup.counter == 1
                                                                                    && this.game.menu.database.tracks[raceSetup.tierIndex][raceSetup.nodeIndex].slots[0]
                                                                                    == 31) {
                                                                                raceSetup.counter = 0;
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                // Opponents get ids -1 to -3. Only the first loads
                                                                                // model 31, and the other two share that model
                                                                                // object.
                                                                                opponents[idx] = new Vehicle(this, false);
                                                                                opponents[idx].setId(-(idx + 1));
                                                                                opponents[idx].setPath(trackPath, pathPointCount, pathLength);
                                                                                opponents[idx].waiting = true;
                                                                                opponents[idx].bonusFlag = true;
                                                                                opponents[idx].counter = 112;
                                                                                if (idx != 0) {
                                                                                    opponents[idx].model = null;
                                                                                    opponents[idx].model = opponents[0].model;
                                                                                } else {
                                                                                    opponents[0].model.loadModel(31);
                                                                                }
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                trafficCars[idx] = new Vehicle(this, false);
                                                                                // Traffic cars get ids -10 to -12.
                                                                                trafficCars[idx].setId(-(idx + 10));
                                                                                trafficCars[idx].waiting = true;
                                                                                trafficCars[idx].armed = true;
                                                                                if (raceSetup.auxValue != -1) {
                                                                                    Math.abs(random.nextInt());
                                                                                    trafficCars[idx].model.loadModel(-1);
                                                                                }
                                                                            }
                                                                            ratio = 1.0F;
                                                                            count = 4000;
                                                                            groupCount = 1;
                                                                            groupIndex = 50;
                                                                            itemCount = 5;
                                                                            animFrame = 20;
                                                                            break;
                                                                        case 5:
                                                                            camYaw = 0;
                                                                            resetCamera();
                                                                            break;
                                                                        case 6:
                                                                            {
                                                                                int trackAsset = raceSetup.coordX;
                                                                                int handle = this.game.openAsset(trackAsset);
                                                                                // As with the other assets, the byte length sits in
                                                                                // the upper half of the next table entry. The asset
                                                                                // is read as shorts.
                                                                                short length = (short) (this.game.assetTable[trackAsset + 1] >> 16);
                                                                                short[] words = new short[length >> 1];
                                                                                for (int idx = 0; idx < length >> 1; idx++) {
                                                                                    words[idx] = this.game.readShort(handle);
                                                                                }
                                                                                Vehicle track = this.trackData;
                                                                                track.state = -1;
                                                                                // Pairs of shorts form 32-bit values, with the first
                                                                                // word high.
                                                                                track.step = words[0] << 16;
                                                                                track.step |= words[1] & 0xffff;
                                                                                track.auxValue = words[2] << 16;
                                                                                track.auxValue |= words[3] & 0xffff;
                                                                                track.originX = words[4] << 16;
                                                                                track.originX |= words[5] & 0xffff;
                                                                                // The header takes words 0 to 7, and the link
                                                                                // records start at word 8 after the increment below.
                                                                                int pos = 0 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
                                                                                // words[6] minus 8 is a shift that clears low bits
                                                                                // of the three values. For example, 10 clears the
                                                                                // lowest 2 bits. A value below 8 leaves them
                                                                                // unchanged.
                                                                                track.counter = words[6] - 8;
                                                                                if (track.counter >= 0) {
                                                                                    track.step >>= track.counter;
                                                                                    track.step <<= track.counter;
                                                                                    track.auxValue >>= track.counter;
                                                                                    track.auxValue <<= track.counter;
                                                                                    track.originX >>= track.counter;
                                                                                    track.originX <<= track.counter;
                                                                                }
                                                                                int linkIdx = 0;
                                                                                track.index = words[7];
                                                                                track.links = new Vehicle[track.index];
                                                                                pos++;
                                                                                // Each link takes three words: start, end and type.
                                                                                for (; linkIdx < track.index; linkIdx++) {
                                                                                    track.links[linkIdx] = new Vehicle(track, false, false);
                                                                                    track.links[linkIdx].startIndex = words[pos];
                                                                                    pos++;
                                                                                    track.links[linkIdx].endIndex = words[pos];
                                                                                    Vehicle link = track.links[linkIdx];
                                                                                    int next = pos + 1;
                                                                                    pos = next + 1;
                                                                                    link.linkType = words[next];
                                                                                }
                                                                                track.refIndex = words[pos];
                                                                                track.children = new Vehicle[track.refIndex];
                                                                                int cursor = pos + 1;
                                                                                // Each child takes seven words: a type and then two
                                                                                // points of three coordinates each.
                                                                                for (int child = 0; child < track.refIndex; child++) {
                                                                                    int after = cursor + 1;
                                                                                    track.children[child] = new Vehicle(track, false);
                                                                                    track.children[child].linkType = words[cursor];
                                                                                    track.children[child].pointA[0] = words[after];
                                                                                    cursor = after + 1;
                                                                                    track.children[child].pointA[1] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointA[2] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointB[0] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointB[1] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointB[2] = words[cursor];
                                                                                    cursor++;
                                                                                }
                                                                                this.trackData.state = raceSetup.baseValue;
                                                                                this.game.closeAsset(trackAsset);
                                                                                int pathAsset = raceSetup.refIndex;
                                                                                int extraAsset = raceSetup.auxValue;
                                                                                int pathHandle = this.game.openAsset(pathAsset);
                                                                                pathPointCount = this.game.readShort(pathHandle);
                                                                                int reader = pathHandle;
                                                                                // Each path point takes 5 shorts.
                                                                                trackPath = new short[pathPointCount * 5];
                                                                                readPath(trackPath, pathPointCount, reader);
                                                                                pathLength = averageDistance(trackPath, pathPointCount);
                                                                                computeDepths(trackPath, pathPointCount);
                                                                                innerPathCount = this.game.readShort(reader);
                                                                                innerPath = new short[innerPathCount * 5];
                                                                                readPath(innerPath, innerPathCount, reader);
                                                                                computeDepths(innerPath, innerPathCount);
                                                                                this.game.closeAsset(pathAsset);
                                                                                if (extraAsset != -1) {
                                                                                    int extraHandle = this.game.openAsset(extraAsset);
                                                                                    extraPathCount = this.game.readShort(extraHandle);
                                                                                    int extraReader = extraHandle;
                                                                                    extraPath = new short[extraPathCount * 5];
                                                                                    readPath(extraPath, extraPathCount, extraReader);
                                                                                    extraPathLength = averageDistance(extraPath, extraPathCount);
                                                                                    computeDepths(extraPath, extraPathCount);
                                                                                    this.game.closeAsset(extraAsset);
                                                                                }
                                                                                // The start position is the midpoint of the first
                                                                                // outer and inner path points, scaled by 16. For
                                                                                // example, 100 and 120 give (1600 + 1920) >> 1 =
                                                                                // 1760.
                                                                                startX = (trackPath[0] << 4) + (innerPath[0] << 4) >> 1;
                                                                                startY = (trackPath[1] << 4) + (innerPath[1] << 4) >> 1;
                                                                                trackCursor = 0;
                                                                                if (this.game.raceSetup.weight != -1) {
                                                                                    int light = 0;
                                                                                    int lightHandle = this.game.openAsset(this.game.raceSetup.weight);
                                                                                    lightCount = this.game.readShort(lightHandle);
                                                                                    this.lightData = new int[lightCount << 2];
                                                                                    for (; light < lightCount; light++) {
                                                                                        int[] lights = this.lightData;
                                                                                        int base = light << 2;
                                                                                        lights[base] = this.game.readShort(lightHandle);
                                                                                        // Light and marker coordinates are scaled by 16 with
                                                                                        // the second coordinate negated. The first value is
                                                                                        // kept raw.
                                                                                        this.lightData[base + 1] = this.game.readShort(lightHandle) << 4;
                                                                                        this.lightData[base + 2] = -this.game.readShort(lightHandle) << 4;
                                                                                        this.lightData[base + 3] = this.game.readShort(lightHandle) << 4;
                                                                                    }
                                                                                    this.game.closeAsset(this.game.raceSetup.weight);
                                                                                } else {
                                                                                    lightCount = 0;
                                                                                    this.lightData = null;
                                                                                }
                                                                                if (this.game.raceSetup.targetD != -1) {
                                                                                    int marker = 0;
                                                                                    int markerHandle = this.game.openAsset(this.game.raceSetup.targetD);
                                                                                    markerCount = this.game.readShort(markerHandle);
                                                                                    this.markerData = new int[markerCount << 2];
                                                                                    for (; marker < markerCount; marker++) {
                                                                                        int[] markers = this.markerData;
                                                                                        int base = marker << 2;
                                                                                        markers[base] = this.game.readShort(markerHandle);
                                                                                        this.markerData[base + 1] = this.game.readShort(markerHandle) << 4;
                                                                                        this.markerData[base + 2] = -this.game.readShort(markerHandle) << 4;
                                                                                        this.markerData[base + 3] = this.game.readShort(markerHandle) << 4;
                                                                                    }
                                                                                    this.game.closeAsset(this.game.raceSetup.targetD);
                                                                                    // This break skips the reset below, which applies
                                                                                    // only when there is no marker asset.
                                                                                    break;
                                                                                }
                                                                                markerCount = 0;
                                                                                this.markerData = null;
                                                                                break;
                                                                            }
                                                                        case 7:
                                                                            for (int idx = 0; idx < 4; idx++) {
                                                                                // Racer objects are reused across restarts and
                                                                                // created only the first time.
                                                                                if (racers[idx] == null) {
                                                                                    racers[idx] = new Vehicle(this, false);
                                                                                }
                                                                                racers[idx].setId(idx);
                                                                                racers[idx].setPath(trackPath, pathPointCount, pathLength);
                                                                                racers[idx].resetPosition();
                                                                                racers[idx].waiting = true;
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                opponents[idx].setPath(trackPath, pathPointCount, pathLength);
                                                                                opponents[idx].waiting = true;
                                                                                opponents[idx].bonusFlag = true;
                                                                                opponents[idx].counter = 112;
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                trafficCars[idx].waiting = true;
                                                                                trafficCars[idx].armed = true;
                                                                                if (raceSetup.auxValue != -1) {
                                                                                    Math.abs(random.nextInt());
                                                                                    trafficCars[idx].model.loadModel(-1);
                                                                                }
                                                                            }
                                                                            break;
                                                                        case 8:
                                                                            for (int idx = 0; idx < 4; idx++) {
                                                                                racers[idx].waiting = true;
                                                                            }
                                                                            // Racer 0 is the player car, using the chosen car
                                                                            // model. The others are set up in steps 9 to 11.
                                                                            racers[0].autoDrive = true;
                                                                            racers[0].waiting = false;
                                                                            racers[0].counter = 128;
                                                                            racers[0].model.loadModel(raceSetup.primary);
                                                                            break;
                                                                        case 9:
                                                                        case 10:
                                                                        case 11:
                                                                            {
                                                                                // Steps 9, 10 and 11 set up racers 1 to 3 from track
                                                                                // slots 0 to 2, but only as many as
                                                                                // raceSetup.counter allows. The rest stay waiting.
                                                                                int racer = raceLoadStep - 9 + 1;
                                                                                if (racer < raceSetup.counter + 1) {
                                                                                    racers[racer].autoDrive = false;
                                                                                    racers[racer].waiting = false;
                                                                                    racers[racer].model.loadModel(this.game.menu.database.tracks[raceSetup.tierIndex][raceSetup.nodeIndex].slots[racer
                                                                                            - 1]);
                                                                                }
                                                                                break;
                                                                            }
                                                                        case 12:
                                                                            {
                                                                                int tier = raceSetup.tierIndex;
                                                                                int node = raceSetup.nodeIndex;
                                                                                for (int idx = 0; idx < 4; idx++) {
                                                                                    racers[idx].model.setDetail(1);
                                                                                    if (racers[idx].model.body != null) {
                                                                                        racers[idx].scroll = racers[idx].model.database.catalog[racers[idx].model.body.refIndex].value;
                                                                                        racers[idx].weight = racers[idx].model.database.catalog[racers[idx].model.body.refIndex].baseValue;
                                                                                        // A body with a scroll and weight of 0 gets drive
                                                                                        // mode 3.
                                                                                        if (racers[idx].scroll == 0 && racers[idx].weight == 0) {
                                                                                            racers[idx].driveMode = 3;
                                                                                        }
                                                                                        racers[idx].topSpeed = this.menu.database.tracks[tier][node].targetC;
                                                                                        racers[idx].acceleration = this.menu.database.tracks[tier][node].category;
                                                                                        racers[idx].handling = this.menu.database.tracks[tier][node].counter;
                                                                                        racers[idx].braking = this.menu.database.tracks[tier][node].state;
                                                                                    }
                                                                                }
                                                                                int idx = 0;
                                                                                racers[0].model.setDetail(3);
                                                                                for (; idx < 4; idx++) {
                                                                                    racers[idx].coordX = startX;
                                                                                    racers[idx].coordY = startY;
                                                                                    racers[idx].step = 0;
                                                                                    racers[idx].resetPosition();
                                                                                }
                                                                                // The grid direction is derived from the heading
                                                                                // shifted down 8 bits plus 16384, with sine and
                                                                                // cosine in 14-bit fixed point.
                                                                                int angle = (racers[0].heading >> 8) + 16384;
                                                                                int dirX = -sine(angle);
                                                                                int dirY = -cosine(angle);
                                                                                int forward = 1;
                                                                                // grid the cars one behind the other along the start heading
                                                                                for (int racer = 0; racer < 4; racer++) {
                                                                                    int distance;
                                                                                    // The distance alternates sign: racers 0 to 3 get 0,
                                                                                    // -600, 1200 and -1800 along the direction from the
                                                                                    // start point.
                                                                                    if (forward != 0) {
                                                                                        distance = racer * 600;
                                                                                    } else {
                                                                                        distance = -racer * 600;
                                                                                    }
                                                                                    racers[racer].coordX = startX + (dirX * distance >> 14);
                                                                                    racers[racer].coordY = startY + (dirY * distance >> 14);
                                                                                    if (forward == 0) {
                                                                                        forward = 1;
                                                                                    } else {
                                                                                        forward = 0;
                                                                                    }
                                                                                    racers[racer].resetPosition();
                                                                                    racers[racer].placeOnNode(racers[racer].nodeIndex);
                                                                                }
                                                                                startHeading = racers[0].heading;
                                                                                cameraHeading = startHeading;
                                                                                currentScene.reset();
                                                                                break;
                                                                            }
                                                                        case 13:
                                                                            {
                                                                                cameraDistance = 6;
                                                                                baseOffsetX = -270;
                                                                                baseOffsetY = 320;
                                                                                baseOffsetZ = -80;
                                                                                baseAngle = 12;
                                                                                if (raceSetup.difficulty < 0) {
                                                                                    if (raceSetup.tierIndex >= 1) {
                                                                                        if (raceSetup.tierIndex < 0) {
                                                                                            raceSetup.difficulty = 2;
                                                                                        } else {
                                                                                            raceSetup.difficulty = 3;
                                                                                        }
                                                                                    } else {
                                                                                        raceSetup.difficulty = 1;
                                                                                    }
                                                                                }
                                                                                // Both lists hold 10 vehicles: racers at 0 to 3,
                                                                                // opponents at 4 to 6 and traffic at 7 to 9.
                                                                                allVehicles = new Vehicle[10];
                                                                                int idx = 0;
                                                                                sortedVehicles = new Vehicle[10];
                                                                                for (; idx < 4; idx++) {
                                                                                    allVehicles[idx] = racers[idx];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    allVehicles[n + 4] = opponents[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    allVehicles[n + 4 + 3] = trafficCars[n];
                                                                                }
                                                                                for (int n = 0; n < 4; n++) {
                                                                                    sortedVehicles[n] = racers[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    sortedVehicles[n + 4] = opponents[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    sortedVehicles[n + 4 + 3] = trafficCars[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    trafficCars[n].waiting = true;
                                                                                }
                                                                                updateTarget(100);
                                                                                updateCamera(100);
                                                                                break;
                                                                            }
                                                                        case 14:
                                                                            if (raceSetup.difficulty <= 0) {
                                                                                placeCamera(0, 1);
                                                                            } else {
                                                                                placeCamera(3, 1);
                                                                            }
                                                                            applyFrameTransform(0);
                                                                            this.boostTimer = 0;
                                                                            shakeTimer = 0;
                                                                            this.game.stateTime = 0;
                                                                            break;
                                                                        case 15:
                                                                            // Step 15 undoes the increment below, so loading
                                                                            // holds here until a select key moves it to 16.
                                                                            raceLoadStep--;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    raceLoadStep++;
                                                                    // A confirm pressed before step 16 is discarded.
                                                                    startConfirmed = false;
                                                                } else if (startConfirmed) {
                                                                    resumeMusic();
                                                                    this.game.releaseImage(148);
                                                                    setState(7);
                                                                }
                                                                System.gc();
                                                            }
                                                        } else if (++exitDelay > 2 && inputReady) {
                                                            if (!raceSetup.quickRace) {
                                                                this.game.menu.restoreSelection = true;
                                                                this.game.menu.counter = this.game.menu.paintIndex;
                                                                this.game.menu.pendingCar = this.game.menu.carIndex;
                                                            }
                                                            renderFrame();
                                                            this.game.releaseImage(148);
                                                            setMode(4097);
                                                        }
                                                    } else if (state == 3) {
                                                        // Actions set by the pause-menu keys run here, once
                                                        // inputReady allows it. Both branches clear the
                                                        // action and inputReady afterwards.
                                                        if (menuAction != 0 && inputReady) {
                                                            if (menuAction == 1) {
                                                                if (this.game.menu.dialogMode != 6 && this.game.menu.dialogMode != 7) {
                                                                    if (menuPage != 1) {
                                                                        if (menuPage == 0) {
                                                                            menuIndex = 0;
                                                                            menuAction = 2;
                                                                        }
                                                                    } else {
                                                                        menuPage = 0;
                                                                        menuIndex = 4;
                                                                        menuAction = 0;
                                                                    }
                                                                } else {
                                                                    this.game.menu.dialogMode = 0;
                                                                }
                                                            }
                                                            if (menuAction == 2) {
                                                                if (menuPage == 0) {
                                                                    if (this.game.menu.dialogMode != 6) {
                                                                        if (this.game.menu.dialogMode != 7) {
                                                                            if (menuIndex == 0) {
                                                                                // Resuming restores the state before the pause.
                                                                                // stateTime is set to 400 so input is accepted
                                                                                // immediately.
                                                                                this.gameState = previousState;
                                                                                stateTime = 400;
                                                                                setVolume(volume);
                                                                                applyVolume(false);
                                                                                resumeMusic();
                                                                                if (racers[0].amount > 2 && racers[0].finishPlace > 0) {}
                                                                            } else if (menuIndex != 1) {
                                                                                if (menuIndex != 4) {
                                                                                    if (menuIndex == 5) {
                                                                                        this.menu.dialogMode = 6;
                                                                                        menuIndex = 1;
                                                                                    }
                                                                                } else {
                                                                                    menuPage = 1;
                                                                                    menuIndex = 0;
                                                                                }
                                                                            } else if (previousState != 2) {
                                                                                this.menu.dialogMode = 7;
                                                                            }
                                                                        } else if (menuIndex == 0) {
                                                                            // The confirmed restart reruns loading from step 5,
                                                                            // which keeps the loaded assets and resets
                                                                            // positions.
                                                                            this.gameState = 2;
                                                                            resetState();
                                                                            setState(2);
                                                                            raceLoadStep = 5;
                                                                        } else {
                                                                            menuIndex = 1;
                                                                            this.menu.dialogMode = 0;
                                                                        }
                                                                    } else if (menuIndex == 0) {
                                                                        racers[0].laps = 0;
                                                                        this.boostTimer = 0;
                                                                        renderFrame();
                                                                        this.menu.category = -1;
                                                                        setMode(4097);
                                                                    } else {
                                                                        menuIndex = 5;
                                                                        this.menu.dialogMode = 0;
                                                                    }
                                                                } else if (menuPage == 1) {
                                                                    if (menuIndex != 0) {
                                                                        if (menuIndex == 1) {
                                                                            renderFrame();
                                                                            this.menu.openLink(Vehicle.linkFor(1), false);
                                                                        } else if (menuIndex == 2) {
                                                                            menuPage = 0;
                                                                            menuIndex = 4;
                                                                        }
                                                                    } else {
                                                                        renderFrame();
                                                                        this.menu.openLink(Vehicle.linkFor(0), false);
                                                                    }
                                                                }
                                                                menuAction = 0;
                                                                inputReady = false;
                                                            } else {
                                                                menuAction = 0;
                                                                inputReady = false;
                                                            }
                                                        }
                                                    } else if (state != 4 && state != 5 && state != 6) {
                                                        if (state == 7) {
                                                            advanceFrame(delta);
                                                        }
                                                    } else if (continuePending) {
                                                        stateTime = 0;
                                                        releaseImage(148);
                                                        debugFlags &= ~2;
                                                        renderFrame();
                                                        setMode(4097);
                                                        continuePending = false;
                                                    }
                                                } else {
                                                    updateRace(delta);
                                                }
                                            }
                                        } else if ((modeFlags & 0x1000) != 0) {
                                            Vehicle menu = this.game.menu;
                                            menu.value += delta;
                                            // The menu loads one step per frame for steps 0 to 10.
                                            // Step 2 has no work and only gives an extra frame.
                                            if (menu.loadStep >= -1 && menu.loadStep <= 10) {
                                                menu.loadStep++;
                                                if (menu.loadStep > 9 && menu.loadStep < 10 && menu.game.idleTicks >= 10) {
                                                    menu.loadStep += 20;
                                                    if (menu.loadStep >= 10) {
                                                        menu.loadStep = 10;
                                                    }
                                                }
                                                // menu data is loaded one step per frame
                                                switch (menu.loadStep) {
                                                    case 0:
                                                        {
                                                            menu.game.renderFrame();
                                                            menu.game.stateTime = 0;
                                                            menu.game.heldKey = 0;
                                                            menu.flagged = false;
                                                            menu.dialogMode = 0;
                                                            menu.game.raceSetup.targetA = -1;
                                                            menu.game.raceSetup.primary = -1;
                                                            menu.game.raceSetup.flagged = false;
                                                            menu.lineHeight = menu.game.fontMedium.getHeight();
                                                            menu.rowHeight = menu.lineHeight;
                                                            // The list height is rounded down to whole rows. For
                                                            // example, a screen height of 320 and a row height
                                                            // of 15 give 302 / 15 = 20 rows, which is 300.
                                                            menu.listHeight = (menu.game.screenHeight - 4 - 14) / menu.rowHeight * menu.rowHeight;
                                                            menu.margin = 3;
                                                            menu.cursor = 0;
                                                            menu.state = 706;
                                                            menu.camY = -500;
                                                            menu.camZ = 800;
                                                            menu.camPitch = 0;
                                                            menu.primary = 220;
                                                            menu.targetA = 706;
                                                            menu.targetB = -500;
                                                            menu.targetC = 800;
                                                            menu.targetD = 0;
                                                            menu.index = 220;
                                                            menu.phase = 0;
                                                            menu.padding = 15;
                                                            menu.width = menu.game.screenWidth - (menu.padding << 1);
                                                            menu.halfHeight = menu.game.screenHeight / 2;
                                                            menu.spacing = 18;
                                                            menu.baseValue = 50;
                                                            menu.originX = menu.game.screenWidth / 2 - menu.width / 2;
                                                            menu.pageSize = menu.halfHeight / 16;
                                                            menu.carIndex = menu.game.progress.index;
                                                            if (menu.game.progress.armed) {
                                                                menu.unlockNotice = false;
                                                            }
                                                            if (menu.game.progress.isUnlocked(0)) {
                                                                Vehicle progress = menu.game.progress;
                                                                int owned = 0;
                                                                // Cars 0 to 29 are the regular cars. Owning all 30
                                                                // unlocks car 30, and progress.armed unlocks car 31.
                                                                for (int car = 0; car <= 29; car++) {
                                                                    if (progress.isUnlocked(car)) {
                                                                        owned++;
                                                                    }
                                                                }
                                                                int allOwned;
                                                                if (owned != 30) {
                                                                    allOwned = 0;
                                                                } else {
                                                                    allOwned = 1;
                                                                }
                                                                if (allOwned != 0 && !menu.game.progress.waiting) {
                                                                    menu.game.progress.unlockCar(30);
                                                                    menu.game.progress.waiting = true;
                                                                    menu.game.progress.save();
                                                                    menu.autoDrive = true;
                                                                } else if (!menu.game.progress.isUnlocked(30) && menu.game.progress.waiting) {
                                                                    menu.game.progress.unlockCar(30);
                                                                    menu.game.progress.save();
                                                                    menu.bonusFlag = true;
                                                                } else if (!menu.game.progress.isUnlocked(31) && menu.game.progress.armed) {
                                                                    menu.game.progress.unlockCar(31);
                                                                    menu.game.progress.save();
                                                                    menu.secretNotice = true;
                                                                } else {
                                                                    // Car 0 is known to be unlocked in this branch, so
                                                                    // the search always ends.
                                                                    while (!menu.game.progress.isUnlocked(menu.carIndex)) {
                                                                        if (++menu.carIndex >= 32) {
                                                                            menu.carIndex = 0;
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // With no car unlocked, car 0 is granted and a
                                                                // notice is queued.
                                                                menu.game.progress.unlockCar(0);
                                                                menu.carIndex = 0;
                                                                menu.game.progress.save();
                                                                menu.firstCarNotice = true;
                                                            }
                                                            menu.paintIndex = 0;
                                                            menu.pendingCar = -1;
                                                            menu.game.shakeTimer = 0;
                                                            menu.game.boostTimer = 0;
                                                            short[] zoneY = menu.game.zoneY;
                                                            menu.armed = true;
                                                            menu.waiting = false;
                                                            break;
                                                        }
                                                    case 1:
                                                        menu.game.loadImage(142, false);
                                                        menu.game.loadImage(148, false);
                                                        menu.game.loadImage(200, false);
                                                        menu.game.loadImage(196, false);
                                                        menu.game.loadImage(192, false);
                                                        menu.game.loadImage(188, false);
                                                        menu.game.loadImage(184, false);
                                                        menu.game.loadImage(180, false);
                                                        menu.game.loadImage(136, false);
                                                        menu.game.loadImage(132, false);
                                                        menu.game.loadImage(128, false);
                                                        menu.game.loadImage(124, false);
                                                        menu.game.loadImage(120, false);
                                                        menu.game.loadImage(116, false);
                                                        menu.game.loadImage(112, false);
                                                        menu.game.loadImage(108, false);
                                                        menu.game.loadImage(104, false);
                                                        break;
                                                    case 3:
                                                        {
                                                            int idx = 0;
                                                            menu.previews = new Vehicle[4];
                                                            for (; idx < 4; idx++) {
                                                                if (menu.previews[idx] == null) {
                                                                    menu.previews[idx] = new Vehicle(menu.game, menu.game.renderer, null);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        menu.previews[1].loadModel(0);
                                                        break;
                                                    case 5:
                                                        menu.previews[2].loadModel(22);
                                                        break;
                                                    case 6:
                                                        menu.previews[3].loadModel(12);
                                                        break;
                                                    case 7:
                                                        menu.menuScene = Vehicle.loadScene("ff5_3d_menu.m3g");
                                                        break;
                                                    case 8:
                                                        {
                                                            menu.database.loadReflection();
                                                            menu.reflection = Vehicle.loadScene("reflection_plane.m3g")[0];
                                                            Appearance appearance = new Appearance();
                                                            appearance.setPolygonMode(menu.game.renderer.reflectionPolygonMode);
                                                            appearance.setCompositingMode(menu.game.renderer.reflectionBlend);
                                                            appearance.setTexture(0, menu.database.reflectionTexture);
                                                            menu.reflection.setAppearance(0, appearance);
                                                            break;
                                                        }
                                                    case 9:
                                                        {
                                                            if (!menu.musicStarted) {
                                                                menu.game.prepareSound(262);
                                                                menu.musicStarted = true;
                                                            }
                                                            int playMusic = 1;
                                                            menu.database.setMenuMode(true);
                                                            if (!menu.game.raceSetup.quickRace) {
                                                                if (!menu.unlockNotice) {
                                                                    if (menu.category != -1 && menu.game.raceSetup.ready) {
                                                                        switch (menu.category) {
                                                                            case 0:
                                                                                menu.openPage(menu.tierPage0);
                                                                                break;
                                                                            case 1:
                                                                                menu.openPage(menu.tierPage1);
                                                                                break;
                                                                            case 2:
                                                                                menu.openPage(menu.tierPage2);
                                                                                break;
                                                                            case 3:
                                                                                menu.openPage(menu.tierPage3);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        menu.currentPage.index = menu.game.raceSetup.nodeIndex;
                                                                        menu.tierListPage.index = menu.game.raceSetup.tierIndex;
                                                                    } else if (menu.category == -1 && !menu.game.raceSetup.quickRace) {
                                                                        playMusic = 0;
                                                                        menu.openPage(menu.mainPage);
                                                                    } else {
                                                                        menu.openPage(menu.mainPage);
                                                                    }
                                                                } else {
                                                                    menu.openPage(menu.mainPage);
                                                                }
                                                            } else {
                                                                menu.openPage(menu.mainPage);
                                                            }
                                                            if (playMusic != 0) {
                                                                menu.game.musicPending = false;
                                                                menu.game.playSound(262);
                                                            }
                                                            // After returning from a race, the previous car is
                                                            // restored. If that car is locked, the next unlocked
                                                            // one is used.
                                                            if (menu.restoreSelection) {
                                                                menu.carIndex = menu.pendingCar;
                                                                while (!menu.game.progress.isUnlocked(menu.carIndex)) {
                                                                    if (++menu.carIndex >= 32) {
                                                                        menu.carIndex = 0;
                                                                    }
                                                                }
                                                                menu.game.raceSetup.primary = menu.carIndex;
                                                                if (menu.layouts[menu.category][menu.subCategory].category != 3) {
                                                                    menu.showModel(menu.database.tracks[menu.category][menu.subCategory].slots[menu.counter]);
                                                                    menu.openPage(menu.paintPage);
                                                                } else {
                                                                    menu.showModel(menu.carIndex);
                                                                    menu.openPage(menu.carPage);
                                                                }
                                                                menu.restoreSelection = false;
                                                            }
                                                            menu.game.heldKey = 0;
                                                            menu.game.keyRepeatTime = 0;
                                                            menu.waiting = false;
                                                            if (menu.unlocked) {
                                                                menu.unlocked = false;
                                                                if (menu.loadStep >= 12) {
                                                                    if (!menu.flagged) {
                                                                        menu.flagged = true;
                                                                        menu.showNotice(49);
                                                                    }
                                                                    break;
                                                                }
                                                                menu.unlocked = true;
                                                            }
                                                            break;
                                                        }
                                                    case 10:
                                                        menu.game.stateTime = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                menu.game.renderFrame();
                                                // Once loading reaches 11, a confirm already given
                                                // moves straight to interactive mode.
                                                if (menu.loadStep == 11 && menu.ready) {
                                                    menu.loadStep = 12;
                                                    menu.game.releaseImage(212);
                                                    menu.game.stateTime = 0;
                                                }
                                            } else if (menu.loadStep == 12) {
                                                // Only one pending notice is shown per frame, in
                                                // this priority order, and each one clears its own
                                                // flag.
                                                if (menu.dialogMode == 0) {
                                                    if (!menu.game.cheatUnlocked) {
                                                        if (!menu.unlockNotice) {
                                                            if (!menu.firstCarNotice) {
                                                                if (!menu.bonusFlag) {
                                                                    if (!menu.secretNotice) {
                                                                        if (menu.autoDrive) {
                                                                            menu.showNotice(126);
                                                                            menu.game.progress.save();
                                                                            menu.autoDrive = false;
                                                                        }
                                                                    } else {
                                                                        menu.showNotice(195);
                                                                        menu.game.progress.save();
                                                                        menu.secretNotice = false;
                                                                    }
                                                                } else {
                                                                    menu.showNotice(195);
                                                                    menu.game.progress.save();
                                                                    menu.bonusFlag = false;
                                                                }
                                                            } else {
                                                                menu.showNotice(127);
                                                                menu.game.progress.save();
                                                                menu.firstCarNotice = false;
                                                            }
                                                        } else {
                                                            menu.showNotice(149);
                                                            menu.game.progress.unlockCar(31);
                                                            menu.game.progress.armed = true;
                                                            menu.game.progress.save();
                                                            menu.unlockNotice = false;
                                                        }
                                                    } else {
                                                        menu.showNotice(72);
                                                        menu.game.cheatUnlocked = false;
                                                    }
                                                }
                                                if (menu.currentPage != null && menu.currentPage.state == 5) {
                                                    menu.rotation += delta >> 1;
                                                    // A preview model is loaded only after its delay has
                                                    // passed, so scrolling through cars quickly does not
                                                    // load each one.
                                                    if (menu.armed && menu.waiting && menu.nextUpdate < menu.value) {
                                                        menu.previews[0].loadModel(menu.pendingCar);
                                                        menu.armed = false;
                                                        menu.waiting = false;
                                                        System.gc();
                                                    }
                                                }
                                                menu.targetD = 32;
                                                menu.index = 172;
                                                float blend = 0.005F;
                                                // move the menu camera towards the view of the current page
                                                if (menu.currentPage.state == 1) {
                                                    if (menu.phase == 0) {
                                                        menu.targetA = -200;
                                                        menu.targetB = -500;
                                                        menu.targetC = 1000;
                                                        if (menu.state <= menu.targetA) {
                                                            menu.phase = 1;
                                                        }
                                                    }
                                                    if (menu.phase == 1) {
                                                        menu.targetA = 700;
                                                        menu.targetB = -500;
                                                        menu.targetC = 900;
                                                        if (menu.state >= menu.targetA) {
                                                            menu.phase = 0;
                                                        }
                                                    }
                                                    blend = delta / 9000.0F;
                                                } else if (menu.currentPage.state != 2) {
                                                    if (menu.currentPage.state != 3) {
                                                        if (menu.currentPage.state == 4) {
                                                            menu.targetA = 1000;
                                                            menu.targetB = -332;
                                                            blend = delta / 600.0F;
                                                            menu.targetC = 800;
                                                        }
                                                    } else {
                                                        menu.targetA = -700;
                                                        menu.targetB = -332;
                                                        menu.targetC = 800;
                                                        blend = delta / 600.0F;
                                                    }
                                                } else {
                                                    menu.targetA = 100;
                                                    menu.targetB = -332;
                                                    menu.targetC = 800;
                                                    blend = delta / 600.0F;
                                                }
                                                menu.state += approach(menu.state, menu.targetA, blend);
                                                menu.camY += approach(menu.camY, menu.targetB, blend);
                                                menu.camZ += approach(menu.camZ, menu.targetC, blend);
                                                menu.camPitch += approach(menu.camPitch, menu.targetD, blend);
                                                menu.primary += approach(menu.primary, menu.index, blend);
                                            } else {
                                                // At loadStep 11 the menu continues by itself after
                                                // 10 seconds.
                                                if (menu.loadStep == 11 && menu.game.stateTime > 10000 && !menu.game.isDemoMode()) {
                                                    menu.ready = true;
                                                    menu.loadStep = 12;
                                                    menu.game.stateTime = 0;
                                                    menu.game.releaseImage(212);
                                                    menu.game.musicPending = false;
                                                    menu.game.playSound(262);
                                                    if (menu.game.isDemoMode()) {
                                                        menu.game.raceSetup.flagged = false;
                                                        menu.game.raceSetup.primary = Math.abs(menu.game.nextRandom()) % 30;
                                                        int tier = Math.abs(menu.game.nextRandom()) % 4;
                                                        int track = Math.abs(menu.game.nextRandom()) % 4;
                                                        menu.game.raceSetup.setRace(tier, track);
                                                        menu.game.raceSetup.quickRace = true;
                                                        menu.game.renderFrame();
                                                        menu.game.setMode(8192);
                                                    }
                                                    break update;
                                                }
                                                // While the menu is still loading or waiting, the
                                                // preview timer keeps being pushed 1 s ahead.
                                                menu.nextUpdate = menu.value + 1000;
                                            }
                                            if (menu.dialogMode < 3) {
                                                menu.game.keyRepeatTime += delta;
                                                // repeat the held key while it stays down
                                                if (menu.dialogMode != 1) {
                                                    // Held keys start repeating after 400 ms.
                                                    // keyRepeatTime is not reset here, so the repeat
                                                    // then fires every frame.
                                                    if (menu.game.keyRepeatTime > 400) {
                                                        if (menu.currentPage != menu.mainPage) {
                                                            if ((menu.game.heldKey & 1) != 1 && (menu.game.heldKey & 0x40000) != 262144) {
                                                                if ((menu.game.heldKey & 2) != 2 && (menu.game.heldKey & 0x1000000) != 16777216) {
                                                                    if ((menu.game.heldKey & 4) != 4
                                                                            && (menu.game.heldKey & 0x100000) != 1048576) {
                                                                        if ((menu.game.heldKey & 8) == 8
                                                                                || (menu.game.heldKey & 0x400000) == 4194304) {
                                                                            menu.moveRight();
                                                                        }
                                                                    } else {
                                                                        menu.moveLeft();
                                                                    }
                                                                } else {
                                                                    menu.moveDown();
                                                                }
                                                            } else {
                                                                menu.moveUp();
                                                            }
                                                        } else if ((menu.game.heldKey & 4) != 4 && (menu.game.heldKey & 0x100000) != 1048576) {
                                                            if ((menu.game.heldKey & 8) == 8 || (menu.game.heldKey & 0x400000) == 4194304) {
                                                                menu.moveDown();
                                                            }
                                                        } else {
                                                            menu.moveUp();
                                                        }
                                                    }
                                                } else if (menu.game.keyRepeatTime > 100) {
                                                    menu.game.keyRepeatTime = 0;
                                                    if ((menu.game.heldKey & 1) != 1 && (menu.game.heldKey & 0x40000) != 262144) {
                                                        if (((menu.game.heldKey & 2) == 2 || (menu.game.heldKey & 0x1000000) == 16777216)
                                                                && menu.step + (menu.listHeight + 15) / menu.rowHeight < menu.rowCount) {
                                                            menu.step++;
                                                        }
                                                    } else if (menu.step > 0) {
                                                        menu.step--;
                                                        if (menu.step < 0) {
                                                            menu.step = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if ((modeFlags & 0x4000) != 0) {
                                            Vehicle splash = this.game.splash;
                                            int elapsed;
                                            if (delta <= 10000) {
                                                elapsed = delta;
                                            } else {
                                                elapsed = 100;
                                            }
                                            Vehicle selector = splash.game.optionSelector;
                                            if (splash.step != 0) {
                                                // Steps 3, 4, 5 and -99 do not time out. Their
                                                // counter is pinned at 1000 while category tracks
                                                // time for the countdown.
                                                if (splash.counter <= 3000) {
                                                    if (splash.step != 5 && splash.step != -99 && splash.step != 4 && splash.step != 3) {
                                                        splash.counter += elapsed;
                                                    } else {
                                                        splash.counter = 1000;
                                                        splash.category += elapsed;
                                                    }
                                                }
                                                if (splash.step == 1) {
                                                    splash.game.progress.load();
                                                    splash.game.catalogEnabled = false;
                                                    splash.game.catalogUrl = null;
                                                    if (bundlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                                                        splash.game.catalogEnabled = true;
                                                        splash.game.catalogUrl = bundlet.getAppProperty("UNITYGAMECATALOGURL");
                                                    }
                                                    splash.counter = 3001;
                                                }
                                                // These are the whole seconds left of a 10 s
                                                // countdown, rounded up. A category of 0 gives 11,
                                                // and 10500 gives 0. Only a negative value ends step
                                                // 5.
                                                int secondsLeft = (10000 - splash.category) / 1000 + 1;
                                                if (splash.step == 5 && secondsLeft < 0) {
                                                    splash.counter = 3001;
                                                }
                                                // On advancing, step 6 is always skipped, step 3 is
                                                // skipped once an option has been set, and step 4 is
                                                // skipped unless this is a first run.
                                                if (splash.counter > 3000) {
                                                    if (splash.step != -99) {
                                                        splash.step++;
                                                    }
                                                    splash.counter = 0;
                                                    splash.category = 0;
                                                    if (splash.step == 3 && selector.isSet()) {
                                                        splash.step++;
                                                    }
                                                    if (splash.step == 4 && !splash.game.firstRun) {
                                                        splash.step++;
                                                    }
                                                    if (splash.step == 6) {
                                                        splash.step++;
                                                    }
                                                    splash.counter = 0;
                                                    splash.category = 0;
                                                }
                                                // The splash ends at step 9 and hands over to the
                                                // menu.
                                                if (splash.step >= 9) {
                                                    splash.game.setMode(4096);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // This is set after the first processed tick so key releases start
                                // being handled.
                                releaseReady = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    exitRequested = true;
                } catch (Error err) {
                    err.printStackTrace();
                    exitRequested = true;
                }
                frameTicks++;
                if (exitRequested) {
                    if (!isPaused) {
                        hideNotify();
                        unload();
                        bundlet.notifyDestroyed();
                    }
                    stopped = true;
                }
                // After the engine update, the loop sleeps the rest of a 16 ms frame plus a fixed
                // 10 ms, to leave time for other threads.
                updateEngine();
                try {
                    if (frameDuration < 16) {
                        Thread.sleep(16 - frameDuration);
                    }
                } catch (Exception ex) {}
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {}
            } else if (hidePending) {
                hidePending = false;
                startSession(false);
            }
            if (resumePending) {
                resumePending = false;
                hidden = false;
                // The tick clock is reset on resume, so the time spent hidden is not counted as
                // one huge delta.
                this.lastTickTime = System.currentTimeMillis();
                startSession(true);
            }
        }
    }

    /**
     * The unchecked cast lets any Throwable, including checked exceptions, be thrown without
     * declaring it. The return type allows the call to be written as "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
