package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tower game's data object, its roles told apart by constructor shape, with the shared
 * statics and the 16.16 fixed-point maths. A ranking download (RequestQueue2) is one of them.
 */
public class RankingData {
    // Shared images, sprite-sheet geometry, per-theme tables and tuning tables.
    public static RankingData aiHandsImage;
    public static int[][] anchorOffsets;
    public static int[][] anchorOffsetsAlt;
    public static RankingData arrowModel;
    public static RankingData arrowsImage;
    public static int[] autoSteps = {2, 2, 2};
    public static int[] autoStepsAlt = {2, 2, 2};
    public static RankingData awardsImage;
    public static RankingData backdropModel;
    public static int baseY;
    public static RankingData bgObjectsEnv;
    public static int[] blockAltH;
    public static int[] blockAltOffsetX;
    public static int[] blockAltOffsetY;
    public static int[] blockAltW;
    public static int[] blockAltX;
    public static int[] blockAltY;
    public static int[] blockH;
    public static int[] blockW;
    public static int[] blockX;
    public static int[] blockY;
    public static RankingData blocksEnv;
    public static RankingData boardModel;
    public static String[] bodies = {"", "", ""};
    public static int bonusCounter;
    public static RankingData closeImage;
    public static RankingData cornersFrame;
    public static RankingData cursorModel;
    public static int defaultMode;
    public static char[] defaultName = "Player".toCharArray();
    public static int defaultPos;
    public static int[] delayMax = {30, 30, 30};
    public static int[] delayMin = {10, 10, 10};
    public static int dragRange = 20;
    public static RankingData effectModel;
    public static RankingData emptyCell;
    public static int emptyPart;
    public static RankingData floorModel;
    public static RankingData frameCorner;
    public static int[] frameDelay = {3, 3, 3};
    public static RankingData frameEdge;
    public static int[] frameMap = new int[35];
    public static RankingData frameModel;
    public static RankingData frameSide;
    public static int fullPart;
    public static RankingData glowModel;
    public static RankingData gradEnv;
    public static RankingData handsImage;
    public static RankingData headerSprite;
    public static RankingData highlightModel;
    public static RankingData icon;
    public static RankingData iconModel;
    public static RankingData iconStrip;
    public static String[] infos = {"", "", ""};
    public static int[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
    public static int[] jitter = {6, 6, 6};
    public static int[] laneDepths = {-65536, -32768, 0, 32768, 65536};
    public static RankingData lightModel;
    public static int[][] limitTable = {{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30}, {30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30}};
    public static RankingData lnumImage;
    public static RankingData lowerTile;
    public static RankingData markerModel;
    public static int maxOffset = 400;
    public static int[] maxSteps = {4, 4, 4};
    public static int[] minSteps = {1, 1, 1};
    public static String[] musicDirs = {"/", "/", "/"};
    public static String[] musicFiles = {"music1.mid", "music2.mid", "music3.mid"};
    public static String[] musicNames = {"Music 1", "Music 2", "Music 3"};
    public static String[] musicTypes = {"audio/midi", "audio/midi", "audio/midi"};
    public static String[] names = {"Music 1", "Music 2", "Music 3"};
    public static RankingData navigatorImage;
    public static int[] offsetAX;
    public static int[] offsetAY;
    public static int[] offsetBX;
    public static int[] offsetBY;
    public static RankingData panelModel;
    public static int[] pathLength = {4, 4, 4};
    public static RankingData pauseImage;
    public static RankingData pieceModel;
    public static RankingData[] pieceModels;
    public static int pivotVal;
    public static int points;
    public static int[] powerupH;
    public static RankingData[] powerupImages;
    public static int[] powerupW;
    public static int[] powerupX;
    public static int[] powerupY;
    public static RankingData prodImage;
    public static int[] randomCells = {15, 16, 17, 18};
    public static int[] ranges = {10, 10, 10, 10, 10};
    public static int[] rectAH;
    public static int[] rectAW;
    public static int[] rectAX;
    public static int[] rectAY;
    public static int[] rectBH;
    public static int[] rectBW;
    public static int[] rectBX;
    public static int[] rectBY;
    public static boolean[] reversing = {false, false, false};
    public static RankingData sceneRoot;
    public static RankingData scrollArrow;
    public static int scrollOrigin;
    public static RankingData shadowEnv;
    public static RankingData shadowModel;
    public static RankingData sheet;
    public static RankingData sidesFrame;
    public static RankingData skyModel;
    public static int[] slotCounts = {6, 6, 6};
    public static int[] slotH;
    public static int[] slotOffsetX;
    public static int[] slotOffsetY;
    public static int[] slotW;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] speedBase = {1, 1, 1};
    public static int[][] stepTable = {{2, 3, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2}, {2, 3, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2}};
    public static RankingData strip;
    public static int[] swayRange = {20, 20, 20};
    public static RankingData tableEnv;
    public static RankingData tableModel;
    public static RankingData themeImage;
    public static String[] themePaths = {"/theme1.png", "/theme2.png", "/theme3.png"};
    public static String[] titleEnds = {"", "", ""};
    public static String[] titleStarts = {"", "", ""};
    public static RankingData updownFrame;
    public static RankingData upperTile;
    public static RankingData wallModel;

    // The roles' state.
    public int anchor;
    public int base;
    public int baseX;
    public int posX;
    public int posY;
    public int posZ;
    public int slot;
    public int speedX;
    public int x;
    public int y;
    public int z;
    public RankingData[] cells;
    public int column;
    public int count;
    public int currentRow;
    public RankingData cursorSprite;
    public int[] directions;
    public boolean envReady;
    public boolean[] flags;
    public RankingData focusCell;
    public int[] headings;
    public RankingData held;
    public int[] homeCells;
    public Image image;
    public int index;
    public boolean isLocked;
    public int kind;
    public int[] limits;
    public RankingData linkedBoard;
    public boolean locked;
    public int mark;
    public RankingData marker;
    public int motion;
    public int offset;
    public int[] offsets;
    public int[] origins;
    public RandomSource owner;
    public boolean pendingFlag;
    public int pivot;
    public int rangeEnd;
    public int rangeStart;
    public int rowCount;
    public RankingData scoreLabel;
    public int[] screenLeft;
    public int[] screenRight;
    public int scrollRow;
    public int scrollY;
    public int[] sideTypes;
    public int size;
    public int[][] slotData;
    public RankingData[] slots;
    public int spawnCount;
    public int[] speeds;
    public int startTick;
    public int step;
    public int[] steps;
    public int[] targets;
    public int[] timers;
    public int[] values;
    public int velocity;
    public int screenX;
    public int screenY;
    public boolean[] openings;
    public int lineHeight;
    public int weight;
    /** A downloaded ranking: the player's rank, its rows' names and scores. */
    public int playerRank;
    public int scoreCount;
    public String[] scoreNames;
    public int[] scores;

    /** The camera and board. */
    public RankingData() {
        homeCells = new int[3];
    }

    /** An image; isFailed tells whether it could be read. */
    public RankingData(String path) {
        image = Sprite.readImage(path);
    }

    /** A point in 16.16 units. */
    public RankingData(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The renderer that paints the scene. */
    public RankingData(boolean unused) {
        targets = new int[55];
    }

    /** The tower. */
    public RankingData(boolean a, boolean b) {
        cursorSprite = new RankingData();
        sideTypes = new int[3];
        scoreLabel = new RankingData();
    }

    /** A level of the tower. */
    public RankingData(boolean a, boolean b, boolean c) {
        openings = new boolean[3];
    }

    /** A block. */
    public RankingData(boolean a, boolean b, boolean c, boolean d) {
    }

    /** A node projected on the screen. */
    public RankingData(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
    }

    /** The background effects of a game. */
    public RankingData(RandomSource owner) {
        this.owner = owner;
        flags = new boolean[6];
        slotData = new int[8][6];
        values = new int[55];
        rangeStart = 240;
        rangeEnd = -20;
    }

    /** The tutorial HUD of a game. */
    public RankingData(RandomSource owner, boolean unused) {
        this.owner = owner;
    }

    /** A ranking download. */
    public RankingData(boolean a, boolean b, boolean c, boolean d, boolean e) {
    }

    /** Reads a downloaded ranking (a reply's string count, then its strings); returns the place count, or -1. */
    public int read(DataInputStream in) {
        try {
            // The reply's strings: the player's rank (0: none), then a name and a score a place.
            int count = (in.readInt() - 1) / 2;
            playerRank = Integer.parseInt(in.readUTF());
            scoreNames = new String[count];
            scores = new int[count];
            for (int i = 0; i < count; i++) {
                scoreNames[i] = in.readUTF();
                scores[i] = Integer.parseInt(in.readUTF());
            }
            return scoreCount = count;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int sqrtFixed(int a) {
        if (a <= 0) {
            return 0;
        }
        long n = (long) a << 16;
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }

    /** Rounds a 16.16 value to the nearest whole number, still in 16.16. */
    public static int roundFixed(int a) {
        return a + 32768 & 0xFFFF0000;
    }

    /** value to the power n, in 16.16. */
    public static int computeSeed(int value, int n) {
        int result = 65536;
        for (int i = 0; i < n; i++) {
            result = mulFixed(result, value);
        }
        return result;
    }

    // The image role.
    public boolean isFailed() {
        return image == null;
    }

    public int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** Draws the w x h region at (sx, sy) of the image at (dx, dy). */
    public void drawRegion(Graphics g, int sx, int sy, int dx, int dy, int w, int h) {
        if (image != null && w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Fills (dx, dy, w, h) with copies of the tileW x tileH region at (sx, sy). */
    public static void drawTiled(Graphics g, RankingData tile, int sx, int sy, int dx, int dy, int w, int h, int tileW, int tileH, int anchor) {
        if (tile == null || tileW <= 0 || tileH <= 0) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        for (int y = dy; y < dy + h; y += tileH) {
            for (int x = dx; x < dx + w; x += tileW) {
                tile.drawRegion(g, sx, sy, x, y, tileW, tileH);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public void release() {
        image = null;
    }

    /** Takes image number index of a pack as the navigator strip (0) or the sheet (1). */
    public static void loadSprites(Sprite pack, int index, int frame) {
        RankingData sprite = new RankingData();
        sprite.image = pack.images[index];
        if (index == 0) {
            iconStrip = sprite;
        } else {
            sheet = sprite;
        }
    }

    // Points, nodes and blocks.
    public void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Takes the tower's block at row and cell out as the held block, at (x, y). */
    public void setPosition(int row, int cell, int x, int y) {
        held = slots[row].cells[cell] != null ? slots[row].cells[cell] : new RankingData(false, false, false, false);
        held.setPosition(x, y);
        // Its place in the row is left empty: the row holds one less.
        slots[row].cells[cell] = emptyCell;
        slots[row].count--;
    }

    public void moveTo(int x, int y) {
        setPosition(x, y);
    }

    public void moveTo(int x, int y, int z) {
        setPosition(x, y, z);
    }

    public void place(int x, int y, int z) {
        setPosition(x, y, z);
    }

    /** Puts the tower's block at row and cell at (x, y), where the push left it as the tower falls. */
    public void placeAt(int row, int cell, int x, int y) {
        slots[row].cells[cell].setPosition(x, y);
    }

    public void init() {
        setPosition(0, 0, 0);
        count = 0;
        kind = 0;
    }

    public boolean isActive() {
        return kind != 0;
    }

    /** Whether the cell's block is gone: the cursor passes over such a cell. */
    public boolean isOccupied() {
        return kind == 0;
    }

    public boolean isDone() {
        return step <= 0;
    }

    public boolean isFlipped(int side) {
        return sideTypes != null && sideTypes[side] < 0;
    }

    public RankingData getEntry() {
        return this;
    }

    /** Lays a block into the row at index: the row holds one more. */
    public void setPart(int index, RankingData part) {
        cells[index] = part;
        count++;
    }

    public void setPart(int index, int kind) {
        cells[index].kind = kind;
    }

    public void clearPart(int index) {
        cells[index].kind = 0;
    }

    public void attach(int row, int mode) {
        anchor = row;
        kind = mode;
    }

    public void detach(int row) {
        kind = 0;
    }

    public void loadTheme(int theme, boolean upper, boolean lower) {
        index = theme;
        image = upper ? (blocksEnv == null ? null : blocksEnv.image) : (tableEnv == null ? null : tableEnv.image);
    }

    public void setTheme(int theme) {
        kind = theme;
    }

    // The camera and board.
    /** Projects point p seen from side into node n: x across, y up with depth. */
    public void project(int side, RankingData p, RankingData n) {
        n.x = p.x;
        n.y = p.y - (p.z >> 1);
        n.z = p.z;
        n.posX = n.x;
        n.posY = n.y;
        n.screenX = n.x >> 16;
        n.screenY = n.y >> 16;
    }

    public void applyTransform(int side, RankingData p, RankingData n) {
        project(side, p, n);
    }

    /** Turns p about centre by angle steps of a quarter turn. */
    public void rotateAround(RankingData centre, RankingData p, int angle) {
        for (int i = 0; i < (angle & 3); i++) {
            int dx = p.x - centre.x;
            p.x = centre.x - (p.z - centre.z);
            p.z = centre.z + dx;
        }
    }

    /** Headings run 0-15 round the tower; the view rests end-on at 3 (front) or 11 (back), where
     *  the play keys walk the row in opposite ways, so neither of them reverses it. */
    public boolean isReversed(int side) {
        return directions != null && directions[side] > 11;
    }

    /** Whether the side's row is seen from the front half: the push ends (computeSideOrder) swap with the view. */
    public boolean isHuman(int side) {
        return directions[side] < 8;
    }

    public boolean isMirrored(int column) {
        return (column & 1) != 0;
    }

    public boolean isSet(int index) {
        return values != null && values[index] != 0;
    }

    public boolean isSideActive(int side) {
        return anchor == side;
    }

    public void selectSide(int side) {
        anchor = side;
    }

    public void setSide(int side) {
        anchor = side;
    }

    public void setChoice(int choice) {
        anchor = choice;
    }

    public void setCursor(int cell) {
        base = cell;
    }

    public void setRotation(int angle) {
        x = angle;
    }

    /** Turns the view by steps of the 16 headings round the tower. */
    public void moveBy(int steps) {
        for (int side = 0; side < 2; side++) {
            directions[side] = (directions[side] + steps) & 15;
        }
    }

    public void setTarget(int target) {
        pivot = target;
    }

    public void setMode(int mode) {
        kind = mode;
    }

    public void setSpeed(int speed) {
        step = speed;
    }

    public void setBounds(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public void setGeometry(int a, int b, int c, int d, int e, int f) {
        x = a;
        y = b;
        z = c;
        offset = d;
        pivot = e;
        size = f;
    }

    public void reset() {
        anchor = 0;
        base = 0;
        // The view starts end-on from the front.
        directions[0] = directions[1] = 3;
    }

    public void reset(int target) {
        base = target;
    }

    public void clear() {
        count = 0;
        envReady = false;
    }

    public void begin() {
        envReady = true;
    }

    /** Paints the level's background images that could be read. */
    public void drawContent(Graphics g) {
        RankingData[] layers = {gradEnv, bgObjectsEnv, themeImage, tableEnv, shadowEnv};
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // The tower.
    /** Stacks the tower: 18 levels of three blocks each, from the tower's cells. */
    public void loadLevel(int level) {
        kind = level;
        for (int row = 0; row < 18; row++) {
            slots[row].count = 3;
            for (int cell = 0; cell < 3; cell++) {
                slots[row].cells[cell] = cells[row * 3 + cell];
                slots[row].cells[cell].kind = 1;
            }
        }
        // The rows above are empty: their cells are the shared empty cell.
        for (int row = 18; row < slots.length; row++) {
            slots[row].count = 0;
            for (int cell = 0; cell < 3; cell++) {
                slots[row].cells[cell] = emptyCell;
            }
        }
        count = size = rowCount = 18;
        // The next block laid goes into the first empty row.
        step = 18;
    }

    public RankingData getCurrentCell() {
        return cells[index];
    }

    public boolean hasCell(int row, int cell) {
        return slots != null && slots[row] != null && slots[row].cells != null && slots[row].cells[cell] != null && slots[row].cells[cell].isActive();
    }

    /** Whether the block at row and cell can be taken: its row stands without it, or, with fallback, any block. */
    public boolean isOpen(int row, int cell, boolean fallback) {
        return hasCell(row, cell) && (fallback || (cell == 1 ? hasCell(row, 0) && hasCell(row, 2) : hasCell(row, 1)));
    }

    /** Whether the tower stands: every row under the top holds its middle block or both outer ones. */
    public boolean isFull() {
        for (int row = 0; row < count - 1; row++) {
            if (!hasCell(row, 1) && !(hasCell(row, 0) && hasCell(row, 2))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the tower stands once the block at row and cell is out: the rows under the top stand,
     *  and so does the block's own row without it (or it is the top row). */
    public boolean isComplete(int row, int cell) {
        return isFull() && (row >= count - 1 || isOpen(row, cell, false));
    }

    public boolean isAligned() {
        return anchor == base;
    }

    public void shiftUp(int row) {
        step = Math.min(step + 1, slots.length - 1);
    }

    public void shiftDown(int row) {
        step = Math.max(step - 1, 0);
    }

    /** The next block goes into row, or into the row above once row holds three. */
    public void applyStep(int row) {
        step = hasCell(row, 0) && hasCell(row, 1) && hasCell(row, 2) ? row + 1 : row;
    }

    public void applyLimit(int row) {
        count = Math.max(count, row + 1);
    }

    public void settle(int row) {
        currentRow = row;
        // The next block's place: the first empty cell of the row it goes into.
        for (int cell = 2; cell >= 0; cell--) {
            if (!hasCell(step, cell)) {
                index = column = cell;
            }
        }
    }

    /** The height the tower reaches with a push on side into row and cell. */
    public int computeCell(int side, int row, int cell, int order) {
        return count + order;
    }

    public int computeScore(int side, int row, int cell, int order) {
        return count + order;
    }

    public int evaluateMove(int row, int cell, int dx, int dy) {
        return count + (Math.abs(dx) + Math.abs(dy) >> 16);
    }

    public int testPush(int side, int row, int cell, int position) {
        return count + position;
    }

    // The HUD.
    /** The tutorial's steps, two ints a step: the motion and its value. Motion 30 shows the popup
     *  given (ids 1-13 share the bottom layout, and nothing else shows them) and waits until it is
     *  closed; motion 32 waits for the key given (15 and 16 push or pull the block until it is held
     *  above the tower). */
    public static int[] tutorialSteps = {30, 1, 30, 2, 32, 14, 30, 3, 32, 16, 30, 4, 32, 18, 30, 5, 32, 14, 30, 6, 32, 14, 30, 7};

    /** Shown on level 0: the tutorial starts at its first step. */
    public void setVisible(boolean visible) {
        isLocked = visible;
        step = -1;
        pendingFlag = visible;
    }

    /** The step is done (pendingFlag): the next one starts; after the last one the level ends. */
    public void nextStep() {
        pendingFlag = false;
        step++;
        if (step * 2 >= tutorialSteps.length) {
            owner.finishLevel();
            return;
        }
        motion = tutorialSteps[step * 2];
        mark = tutorialSteps[step * 2 + 1];
        if (motion == 30) {
            owner.showPopup(mark);
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** A move of the game is over: a step that waits for a push or pull is done. */
    public void resetFlags() {
        if (motion == 32 && (mark == 15 || mark == 16)) {
            trigger();
        }
    }

    public void trigger() {
        pendingFlag = true;
        startTick = 0;
    }

    public void refresh() {
        startTick++;
    }

    // 16.16 maths: toScreen and floor drop the fraction, ease and range scale, wrap keeps a value in a range.
    public static int toScreen(int a) {
        return a & 0xFFFF0000;
    }

    public static int floor(int a) {
        return a & 0xFFFF0000;
    }

    public static int fixedMul(int a, int b) {
        return mulFixed(a, b);
    }

    public static int fixedDiv(int a, int b) {
        return divFixed(a, b);
    }

    public static int mul(int a, int b) {
        return mulFixed(a, b);
    }

    public static int div(int a, int b) {
        return divFixed(a, b);
    }

    public static int scale(int a, int b) {
        return mulFixed(a, b);
    }

    public static int ease(int a, int b) {
        return mulFixed(a, b);
    }

    public static int range(int a, int b) {
        return mulFixed(a, b);
    }

    public static int wrap(int a, int n) {
        return n == 0 ? 0 : (a % n + n) % n;
    }
}
