package game;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable {
    public static Bundlet bundlet;
    public static Graphics graphics;
    private boolean resourcesLoaded;
    private boolean pauseRequested;
    private int loadedResourceId;
    private int previousState;
    private Vehicle spareVehicle;
    private int raceTimer;
    private int stateCounter;
    private int raceStep;
    private int segmentCount;
    private boolean resumePending;
    private boolean hidden;
    private boolean culling;
    private boolean modeLoaded;
    private boolean modeLoading;
    private Vehicle hudVehicle;
    private Vehicle overlay;
    private GameCanvas3 game;
    private int[] inputBuffer;
    private int inputIndex;
    private int[] screenBuffer;
    private int[] depthBuffer;
    private int[] colorBuffer;
    private int[] maskBuffer;
    private boolean raceStarted;
    private int loadStep;
    private Vehicle activeNode;
    private long[] crcTable;
    private int crcTableReady;
    private short[] vertexData;
    private int segmentStart;
    private int segmentEnd;
    private int segmentCursor;
    private int segmentOffset;
    private short[] trailShadow;
    private Vehicle workVehicle;
    private int cameraMode;
    private int selectedOption;
    private boolean beatRival;
    private Vehicle[] trackProps;
    private int bonusCount;
    private int gridRows;
    private int[] gridIndex;
    private int markerCount;
    private int[] markers;
    private int pointCount;
    private int[] points;
    private int[] scoreThresholds;
    private short[] pathPoints;
    private short[][][] pathSegments;
    private short[] roadPoints;
    private short[][] roadStrips;
    private short[][][][] roadGrid;
    private int[] stripOffsets;
    private int[] stripLengths;
    private int[] stripColors;
    private int[] stripFlags;
    private int[] stripTextures;
    private int[] stripNormals;
    private Transform roadTransform;
    private float[] matrixValues;
    private boolean rendering;
    public byte subState;
    public float blendFactor;
    public Vehicle menuScreen;
    public short[] textIndex;
    public int state;
    public short selection;
    public int scrollX;
    public int scrollY;
    public int elapsed;
    public int pauseTimer;
    public Transform cameraTransform;
    public boolean firstFrame;
    public int score;
    public int bestScore;
    public short[] trailLeft;
    public short[] trailRight;
    public Vehicle trackModel;
    public int distance;
    public int lapTime;
    public int raceTime;
    public int[] keyMap;
    public int timerBase;
    public int timerLimit;
    public boolean soundEnabled;
    public boolean fadeActive;
    public int fadeStep;
    public boolean overlayVisible;
    public int countdown;
    public int loadFlags;
    public int menuIndex;
    public boolean menuActive;
    public Vehicle gaugeModel;
    public Vehicle needleModel;
    public Vehicle dialModel;
    public Vehicle panelModel;
    public Vehicle iconModel;
    public Vehicle labelModel;
    public Vehicle carModel;
    public Vehicle resourceLoader;
    public short[] meshIndices;
    public VertexBuffer[] vertexBuffers;
    public int[] bufferSizes;
    public int pickupCount;
    public int pickupIndex;
    public String statusText;
    public int cursorX;
    public int cursorY;
    public Vehicle lastRace;
    public Vehicle raceSetup;
    public int playerRank;
    public Vehicle[] racers;
    public Vehicle[] chasers;
    public Vehicle[] trackSections;
    public Vehicle[] tracks;
    public int sectionCount;
    public int trackCount;
    public int lapIndex;
    public int timeLimit;
    public int[][] grid;
    public short[] roadLeftX;
    public short[] roadLeftZ;
    public int[] roadHeights;
    public short[] roadRightX;
    public short[] roadRightZ;
    public short[] roadAngles;
    public short[] roadWidths;
    public int[] roadColors;
    public int[] roadFlags;

    // Reads a whole resource into memory in 1 KB chunks; returns null on failure.
    public static byte[] loadResource(String s) {
        byte[] bs = null;
        InputStream stream;
        try {
            // If the stream cannot be opened, the method returns null before any reading starts.
            InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            stream = new DataInputStream(resourceAsStream);
        } catch (Exception e2) {
            return bs;
        }
        byte[] bs1;
        try {
            int read = 0;
            int filled = 0;
            Vector chunks = new Vector();
            byte[] chunk = new byte[1024];
            do {
                filled += read;
                // A full 1 KB chunk is moved to the list and a fresh one is started, so every
                // chunk in the list holds exactly 1024 bytes. The loop stops once read returns 0
                // or less; InputStream gives -1 at end of stream.
                if (filled == 1024) {
                    chunks.addElement(chunk);
                    chunk = new byte[1024];
                    filled = 0;
                }
                read = stream.read(chunk, filled, 1024 - filled);
            } while (read > 0);
            int size = chunks.size();
            // The total size is chunks × 1024 plus the partial tail. For 2500 bytes that is two
            // full chunks and 452 bytes left over, so 2048 + 452 = 2500.
            bs1 = new byte[(size << 10) + filled];
            for (int i2 = 0; i2 < size; i2++) {
                System.arraycopy((byte[]) chunks.elementAt(i2), 0, bs1, i2 << 10, 1024);
            }
            if (filled > 0) {
                System.arraycopy(chunk, 0, bs1, size << 10, filled);
            }
        } catch (Throwable e2) {
            // On any read or copy failure the stream is closed and the method returns null, so
            // callers only ever see a complete array or null.
            try {
                stream.close();
                throw e2;
            } catch (Exception e3) {
                return bs;
            }
        }
        try {
            bs = bs1;
            stream.close();
            return bs1;
        } catch (Exception e2) {
        }
        return bs;
    }

    // Computes a CRC-32 over length bytes from offset and writes it big-endian right after them.
    private boolean appendCrc(byte[] bs, int length, int offset) {
        // The register starts as all ones and is inverted again at the end, giving the standard
        // CRC-32 pre- and post-conditioning.
        long crc = 4294967295L;
        // The lookup table is built lazily on the first call only; crcTableReady marks that it is
        // filled.
        if (crcTableReady == 0) {
            for (int i2 = 0; i2 < 256; i2++) {
                long entry = i2;
                for (int i3 = 0; i3 < 8; i3++) {
                    if ((entry & 1L) != 0L) {
                        // 0xEDB88320 is the bit-reflected CRC-32 polynomial, so the bits are
                        // processed LSB first and the register shifts right.
                        entry = 0xedb88320L ^ entry >> 1;
                    } else {
                        entry >>= 1;
                    }
                }
                crcTable[i2] = entry;
            }
            crcTableReady = 1;
        }
        for (int i2 = 0; i2 < length; i2++) {
            // The byte is sign-extended to long, but the & 0xff keeps only the low 8 bits, so
            // negative bytes index the table correctly.
            int index = (int) (crc ^ bs[i2 + offset]) & 0xff;
            crc = crcTable[index] ^ crc >> 8;
        }
        long result = crc ^ 0xffffffffL;
        // The checksum is stored most significant byte first.
        bs[offset + length] = (byte) (int) (result >> 24 & 255);
        bs[offset + length + 1] = (byte) (int) (result >> 16 & 255);
        bs[offset + length + 2] = (byte) (int) (result >> 8 & 255);
        bs[offset + length + 3] = (byte) (int) (result & 255);
        return true;
    }

    public final int lookupOffset(int i) {
        return sineInterp(i + 16384);
    }

    public final void routeCommand(int cmd) {
        activeNode.handleCommand(cmd);
    }

    public final void handleKey(int key) {
        releaseAsset(key);
    }

    public GameCanvas3() {
        this(false);
    }

    /**
     * This is synchronized with hideNotify. It only marks a resume as pending; the work is done
     * elsewhere.
     */
    public final synchronized void showNotify() {
        resumePending = true;
    }

    public final void renderFrameIfVisible() {
        // rendering is true only while refreshDisplay runs.
        rendering = true;
        refreshDisplay();
        rendering = false;
    }

    public final synchronized void hideNotify() {
        // The engine is updated before the canvas is marked hidden.
        updateEngine();
        hidden = true;
        culling = true;
    }

    // Average distance between consecutive points (stride 5), using an octagonal length approximation.
    private int averageSpacing(short[] ss, int count) {
        int total = 0;
        for (int i2 = 0; i2 < count; i2++) {
            if (i2 + 1 < count) {
                int next = (i2 + 1) * 5;
                int dx = ss[i2 * 5] - ss[next];
                int dy = ss[i2 * 5 + 1] - ss[next + 1];
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                int minor;
                if (dx >= dy) {
                    minor = dy;
                    dy = dx;
                } else {
                    minor = dx;
                }
                int length = dy * 1007 + minor * 441;
                // The correction applies only when the two axes are within a factor of 16 of each
                // other, where the plain weighted sum overshoots.
                if (dy < minor << 4) {
                    length -= dy * 40;
                }
                // Each gap is rounded to the nearest unit on its own, so rounding error adds up
                // across gaps.
                total += length + 512 >> 10;
            }
        }
        // The sum covers count - 1 gaps but is divided by count. A count of 1 returns 0, and a
        // count of 0 throws ArithmeticException.
        return total / count;
    }

    public void pointerDragged(int i, int i1) {}

    public void pointerReleased(int i, int i1) {}

    public void pointerPressed(int i, int i1) {}

    /**
     * A negative rank means the race was lost: chasers switch to behavior 4 and state 5 follows. A
     * rank of 0 only updates the rival's rank relative to the player, without showing results. A
     * positive rank is stored as the final result and results are shown.
     */
    private void finishRace(int rank) {
        if (rank >= 0) {
            if (rank == 0) {
                if (raceSetup.hasRival) {
                    racers[0].rank = playerRank;
                    int rival = raceSetup.rivalIndex;
                    // A rival with a negative finishState is always placed just ahead of the
                    // player. One still at 0 is placed ahead only if it has made more progress.
                    if (racers[rival].finishState < 0) {
                        racers[rival].rank = playerRank - 1;
                        return;
                    }
                    if (racers[rival].finishState == 0 && racers[0].progress < racers[rival].progress) {
                        racers[rival].rank = playerRank - 1;
                    }
                }
                return;
            }
            racers[0].rank = rank;
            racers[0].propCount = game.raceSetup.propTotal;
            showResults();
            return;
        }
        for (int i = 0; i < game.raceSetup.chaserCount; i++) {
            chasers[i].behavior = 4;
        }
        racers[0].resultCode = 89601;
        setState(5);
    }

    // Loads the resources for the mode selected in loadFlags (0x2000 race, 0x1000 menu, 0x4000 overlay).
    private void loadMode() {
        try {
            if ((loadFlags & 0x2000) != 0) {
                game.resourceLoader.beginLoading();
                loadStep = 0;
                if (racers != null) {
                    // This assumes all four racer slots and all three prop slots are non-null when
                    // the arrays exist.
                    for (int i = 0; i < 4; i++) {
                        racers[i].release();
                    }
                    racers = null;
                }
                if (chasers != null) {
                    for (int i = 1; i < 3; i++) {
                        chasers[i].target = null;
                    }
                    chasers = null;
                }
                if (trackProps != null) {
                    for (int i = 0; i < 3; i++) {
                        trackProps[i].release();
                    }
                    trackProps = null;
                }
                racers = new Vehicle[4];
                chasers = new Vehicle[3];
                trackProps = new Vehicle[3];
                for (int i = 0; i < 4; i++) {
                    racers[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    chasers[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    trackProps[i] = null;
                }
                raceStarted = false;
                resetRace();
                // state is assigned directly before setState(2) as well.
                state = 2;
                setState(2);
            } else if ((loadFlags & 0x1000) == 0) {
                if ((loadFlags & 0x4000) != 0) {
                    routeCommand(262);
                    clearScene();
                    Vehicle overlay = game.overlay;
                    if (overlay.linkedId != -99) {
                        overlay.linkedId = 0;
                    }
                    overlay.visible = 1;
                    overlay.enabled = 1;
                    overlay.canvas.loadModel(236, false);
                    overlay.canvas.loadModel(218, false);
                    overlay.canvas.loadModel(224, false);
                    overlay.canvas.loadModel(230, false);
                }
            } else {
                game.resourceLoader.beginLoading();
                Vehicle menu = game.menuScreen;
                menu.active = false;
                menu.canvas.subState = 0;
                menu.canvas.routeCommand(262);
                menu.canvas.loadModel(212, false);
                menu.loading = true;
                menu.canvas.menuActive = false;
                menu.canvas.renderFrameIfVisible();
                menu.canvas.menuIndex = 0;
                menu.menuLevel = -1;
            }
            // These flags are set only when the chosen branch finishes without an exception.
            modeLoaded = true;
            modeLoading = false;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private void unloadMode() {
        // Both flags are cleared before any freeing, so a failure partway through still leaves the
        // mode marked as not loaded.
        modeLoaded = false;
        modeLoading = false;
        try {
            if ((loadFlags & 0x2000) != 0) {
                loadedResourceId = -1;
                // This reads raceSetup, so it must run while raceSetup is still set.
                // releaseResources calls it before nulling that field.
                freeModel(raceSetup.modelId);
                if (game.raceSetup.chaserCount > 0) {
                    freeModel(72);
                    freeModel(68);
                    freeModel(64);
                    freeModel(60);
                    freeModel(56);
                    freeModel(52);
                }
                freeModel(28);
                freeModel(24);
                freeModel(20);
                freeModel(86);
                freeModel(82);
                freeModel(78);
                freeModel(98);
                freeModel(92);
                freeModel(148);
                freeModel(34);
                freeModel(42);
                freeModel(46);
                freeModel(38);
                clearScene();
                clearCaches();
                if (grid != null) {
                    for (int i = 0; i < gridRows; i++) {
                        grid[i] = null;
                    }
                    grid = null;
                    grid = null;
                }
                if (gridIndex != null) {
                    gridIndex = null;
                    gridIndex = null;
                }
                if (roadLeftX != null) {
                    roadLeftX = null;
                    roadLeftX = null;
                }
                if (roadLeftZ != null) {
                    roadLeftZ = null;
                    roadLeftZ = null;
                }
                if (roadHeights != null) {
                    roadHeights = null;
                    roadHeights = null;
                }
                if (roadRightX != null) {
                    roadRightX = null;
                    roadRightX = null;
                }
                if (roadRightZ != null) {
                    roadRightZ = null;
                    roadRightZ = null;
                }
                if (roadAngles != null) {
                    roadAngles = null;
                    roadAngles = null;
                }
                if (roadFlags != null) {
                    roadFlags = null;
                    roadFlags = null;
                }
                if (roadWidths != null) {
                    roadWidths = null;
                    roadWidths = null;
                }
                if (roadColors != null) {
                    roadColors = null;
                    roadColors = null;
                }
                if (meshIndices != null) {
                    meshIndices = null;
                    meshIndices = null;
                }
                if (vertexBuffers != null) {
                    vertexBuffers = null;
                    vertexBuffers = null;
                }
                if (bufferSizes != null) {
                    bufferSizes = null;
                    bufferSizes = null;
                }
                markerCount = 0;
                if (markers != null) {
                    markers = null;
                    markers = null;
                }
                pointCount = 0;
                if (points != null) {
                    points = null;
                    points = null;
                }
                // Racers are released before their slots are cleared, so each release still sees
                // its object.
                for (int i = 0; i < 4; i++) {
                    if (racers != null && racers[i] != null) {
                        racers[i].release();
                    }
                }
                if (racers != null) {
                    for (int i = 0; i < 4; i++) {
                        racers[i] = null;
                    }
                    racers = null;
                    racers = null;
                }
                if (chasers != null) {
                    if (chasers[0] != null) {
                        chasers[0].target = null;
                    }
                    for (int i = 0; i < 3; i++) {
                        // Chaser targets are cut before any chaser is released.
                        if (chasers != null && chasers[i] != null) {
                            chasers[i].target = null;
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (chasers != null && chasers[i] != null) {
                            chasers[i].release();
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        chasers[i] = null;
                    }
                    chasers = null;
                    chasers = null;
                }
                for (int i = 0; i < 3; i++) {
                    if (trackProps != null && trackProps[i] != null) {
                        trackProps[i].release();
                    }
                }
                if (trackProps != null) {
                    for (int i = 0; i < 3; i++) {
                        trackProps[i] = null;
                    }
                    trackProps = null;
                    trackProps = null;
                }
                if (trailLeft != null) {
                    trailLeft = null;
                }
                if (trailRight != null) {
                    trailRight = null;
                }
                if (trailShadow != null) {
                    trailShadow = null;
                }
                if (raceSetup.linkedId != -1) {
                    freeModel(raceSetup.linkedId);
                }
                segmentCount = 0;
                segmentStart = 0;
                segmentEnd = 0;
                segmentCursor = 0;
                segmentOffset = 0;
                // This requires trackModel to be non-null here; it is null afterward until
                // resetRace creates a new one.
                Vehicle track = this.trackModel;
                if (track.nodes != null) {
                    for (int i = 0; i < track.nodeCount; i++) {
                        track.nodes[i] = null;
                    }
                }
                track.nodes = null;
                track.nodeCount = 0;
                if (track.props != null) {
                    for (int i = 0; i < track.propCount; i++) {
                        track.props[i] = null;
                    }
                }
                track.props = null;
                track.propCount = 0;
                this.trackModel = null;
                workVehicle = null;
                spareVehicle = null;
                if (scoreThresholds != null) {
                    scoreThresholds = null;
                    scoreThresholds = null;
                }
                game.resourceLoader.finishLoading();
            } else {
                // The menu and overlay branches return on their own. The menu branch also closes
                // the player and forces a collection before finishing the loader.
                if ((loadFlags & 0x1000) != 0) {
                    Vehicle menu = game.menuScreen;
                    menu.background = null;
                    if (menu.menuLevel < 12) {
                        menu.canvas.freeModel(212);
                    }
                    menu.canvas.freeModel(142);
                    menu.canvas.freeModel(148);
                    menu.canvas.freeModel(200);
                    menu.canvas.freeModel(196);
                    menu.canvas.freeModel(192);
                    menu.canvas.freeModel(188);
                    menu.canvas.freeModel(184);
                    menu.canvas.freeModel(180);
                    menu.canvas.freeModel(136);
                    menu.canvas.freeModel(132);
                    menu.canvas.freeModel(128);
                    menu.canvas.freeModel(124);
                    menu.canvas.freeModel(120);
                    menu.canvas.freeModel(116);
                    menu.canvas.freeModel(112);
                    menu.canvas.freeModel(108);
                    menu.canvas.freeModel(104);
                    menu.loading = false;
                    menu.canvas.clearScene();
                    menu.canvas.menuReady = true;
                    menu.palette = null;
                    menu.preview = null;
                    if (menu.player != null) {
                        menu.player.close();
                    }
                    for (int i = 0; i < 4; i++) {
                        menu.slots[i] = null;
                        menu.slots[i] = null;
                    }
                    System.gc();
                    game.resourceLoader.finishLoading();
                    return;
                }
                if ((loadFlags & 0x4000) != 0) {
                    Vehicle overlay = game.overlay;
                    overlay.canvas.overlayVisible = false;
                    overlay.canvas.freeModel(236);
                    overlay.canvas.freeModel(218);
                    overlay.canvas.freeModel(224);
                    overlay.canvas.freeModel(230);
                    return;
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * This does nothing unless resourcesLoaded is set, so repeated calls are harmless. unloadMode
     * and unloadCommon run first because they still use fields that are nulled below.
     */
    public final synchronized void releaseResources() {
        if (resourcesLoaded) {
            unloadMode();
            unloadCommon();
            freeModel(254);
            freeModel(250);
            freeModel(246);
            freeModel(242);
            freeModel(154);
            freeModel(160);
            freeModel(174);
            freeModel(170);
            freeModel(166);
            gaugeModel.destroy();
            needleModel.destroy();
            dialModel.destroy();
            gaugeModel = null;
            needleModel = null;
            dialModel = null;
            panelModel = null;
            iconModel = null;
            labelModel = null;
            // carModel is reached through game here, before the field is cleared further down.
            game.carModel.texture = null;
            System.gc();
            game.sceneCache = null;
            game.spriteCache = null;
            vertexData = null;
            pathPoints = null;
            pathSegments = null;
            roadPoints = null;
            roadStrips = null;
            roadGrid = null;
            stripOffsets = null;
            stripLengths = null;
            stripColors = null;
            stripFlags = null;
            stripTextures = null;
            stripNormals = null;
            roadTransform = null;
            matrixValues = null;
            System.gc();
            screenBuffer = null;
            depthBuffer = null;
            colorBuffer = null;
            maskBuffer = null;
            lastRace = null;
            raceSetup = null;
            hudVehicle = null;
            carModel = null;
            overlay = null;
            cameraTransform = null;
            // The menu screen is read through game before this.menuScreen is nulled at the end.
            Vehicle menu = game.menuScreen;
            menu.canvas.clearScene();
            for (int i = 0; i < menu.imageCount; i++) {
                menu.images[i] = null;
            }
            menu.imageData = null;
            for (int i = 0; i < 5; i++) {
                menu.icons[i] = null;
            }
            menu.iconData = null;
            for (int i = 0; i < 1; i++) {
                menu.logos[0] = null;
            }
            menu.logoData = null;
            for (int i = 0; i < 1; i++) {
                menu.banners[0] = null;
            }
            menu.bannerData = null;
            for (int i = 0; i < 1; i++) {
                menu.frames[0] = null;
            }
            menu.frameData = null;
            for (int i = 0; i < 1; i++) {
                menu.borders[0] = null;
            }
            menu.borderData = null;
            for (int i = 0; i < 4; i++) {
                menu.fonts[i] = null;
            }
            menu.fontData = null;
            for (int i = 0; i < 4; i++) {
                menu.glyphs[i] = null;
            }
            menu.glyphData = null;
            for (int i = 0; i < 4; i++) {
                menu.sprites[i] = null;
            }
            menu.spriteData = null;
            for (int i = 0; i < 1; i++) {
                menu.cursors[0] = null;
            }
            menu.cursorData = null;
            for (int i = 0; i < 5; i++) {
                menu.buttons[i] = null;
            }
            menu.buttonData = null;
            for (int i = 0; i < 5; i++) {
                menu.labels[i] = null;
            }
            menu.labelData = null;
            menu.player = null;
            menu.player = null;
            // The loader is released last among the menu resources; its field is nulled only after
            // this call.
            game.resourceLoader.releaseAll();
            keyMap = null;
            resourcesLoaded = false;
            this.menuScreen = null;
            resourceLoader = null;
            textIndex = null;
            inputBuffer = null;
        }
        System.currentTimeMillis();
    }

    private void startFade() {
        fadeActive = true;
        fadeStep = 1;
    }

    /**
     * While in state 2 the pause is only flagged and handed to the engine. Otherwise the current
     * state is saved for resuming, unless it is already 3, so that resuming never returns to the
     * pause state itself.
     */
    private void requestPause() {
        pauseTimer = 0;
        if (state != 2) {
            if (state != 3) {
                previousState = state;
            }
            setState(3);
            return;
        }
        pauseRequested = true;
        updateEngine();
    }

    private void showResults() {
        game.raceSetup.raceOver = true;
        playerRank = racers[0].rank;
        // The rival counts as beaten unless it has a positive rank and the player's rank number is
        // higher.
        if (raceSetup.hasRival) {
            beatRival = true;
            if (racers[raceSetup.rivalIndex].rank > 0 && playerRank > racers[raceSetup.rivalIndex].rank) {
                beatRival = false;
            }
        }
        if (raceSetup.chaserCount > 0) {
            configureResults(7, 4);
        } else {
            configureResults(4, 4);
        }
        // This selects the second-to-last segment of the first track. tracks[0] must be set before
        // results are shown.
        selectSection(game.tracks[0].segmentTotal - 1 - 1);
        setState(7);
    }

    /**
     * This reads raceSetup.raceOver, so raceSetup must be non-null before a race is reset.
     */
    private void resetRace() {
        distance = 0;
        lapTime = 0;
        cameraMode = 0;
        blendFactor = 0.0F;
        selectedOption = -1;
        score = 0;
        raceTimer = 0;
        trailLeft = null;
        trailRight = null;
        trailShadow = null;
        segmentCount = 0;
        segmentStart = 0;
        segmentEnd = 0;
        segmentCursor = 0;
        segmentOffset = 0;
        playerRank = 1;
        beatRival = true;
        raceStep = 0;
        timeLimit = 20;
        trackModel = new Vehicle();
        workVehicle = new Vehicle(false, false, false, false, false, false);
        spareVehicle = new Vehicle(false, false, false, false, false, false);
        trackSections = null;
        tracks = null;
        sectionCount = 0;
        trackCount = 0;
        pauseTimer = 0;
        scrollX = 0;
        scrollY = 0;
        bonusCount = 0;
        lapIndex = 0;
        inputIndex = 0;
        pickupCount = 0;
        // -1 means no pickup is selected yet.
        pickupIndex = -1;
        // After a reset, resuming returns to state 1.
        previousState = 1;
        firstFrame = true;
        elapsed = 0;
        statusText = null;
        raceSetup.raceOver = false;
        // Score thresholds in ascending order. Index 0 is the floor at 0.
        scoreThresholds = new int[6];
        scoreThresholds[0] = 0;
        scoreThresholds[1] = 2500;
        scoreThresholds[2] = 5000;
        scoreThresholds[3] = 8000;
        scoreThresholds[4] = 10000;
        scoreThresholds[5] = 14000;
    }
}
