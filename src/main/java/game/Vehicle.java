package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The helper objects of GameCanvas3 in one class. Each role is told apart by the shape of its
 * constructor:
 * (byte[], int) reads M3G data, a little-endian cursor over a byte array;
 * (canvas) is a bitmap font; (canvas, 5 x boolean) holds the language, the texts and the soft
 * keys; (canvas, 6 x boolean) the player's progress; (canvas, 8 x boolean) the audio channels;
 * (canvas, 9 x boolean) the splash steps, whose counters the canvas drives.
 * The other roles (menu pages, track database, race setup, cars and AI, ground probe, renderer,
 * HUD) are not written yet: they only have the members the canvas uses, and these do nothing.
 */
public final class Vehicle implements PlayerListener {

    /** Name of the strings file, one text a line. */
    private static final String TEXTS_FILE = "texts.txt";

    public int acceleration;
    public boolean active;
    public int aheadDist;
    public CompositingMode alphaBlend;
    public int amount;
    public Vehicle animator;
    public boolean armed;
    public boolean audioDisabled;
    public boolean autoDrive;
    public int auxValue;
    public Object background;
    public Object bannerData;
    public Object[] banners;
    public int baseValue;
    public int behavior;
    public int[][] bestScores;
    public int[][] bestTimes;
    public Vehicle body;
    public Vehicle bones;
    public int bonus;
    public boolean bonusFlag;
    public int boostLevel;
    public Object borderData;
    public Object[] borders;
    public int braking;
    public Object buttonData;
    public Object[] buttons;
    public int camPitch;
    public int camY;
    public int camZ;
    public GameCanvas3 canvas;
    public int carIndex;
    public Vehicle carPage;
    public Vehicle[] catalog;
    public int category;
    public Vehicle[] channels;
    public int chaserCount;
    public Vehicle[] children;
    public int collisionCount;
    public int column;
    public int confirmChoice;
    public int coordX;
    public int coordY;
    public int counter;
    public boolean crashed;
    public int cup;
    public int currentIndex;
    public Vehicle currentPage;
    public int currentScale;
    public int cursor;
    public Object cursorData;
    public Object[] cursors;
    public Vehicle data;
    public Vehicle database;
    public int dialogMode;
    public int difficulty;
    public Vehicle display;
    public boolean done;
    public int driveMode;
    public int effectDuration;
    public int effectTime;
    public int effectType;
    public int elapsed;
    public int enabled;
    public short endIndex;
    public int finishCount;
    public int finishPlace;
    public int finishState;
    public int finishTime;
    public boolean finished;
    public boolean firstCarNotice;
    public boolean flagged;
    public Object fontData;
    public Object[] fonts;
    public Object frameData;
    public Object[] frames;
    public GameCanvas3 game;
    public Vehicle garagePage;
    public Object glyphData;
    public Object[] glyphs;
    public int goal;
    public int[][] grid;
    public int gripTimer;
    public int groupId;
    public int halfHeight;
    public int handling;
    public boolean hasRival;
    public int heading;
    public boolean hidden;
    public Object iconData;
    public Object[] icons;
    public int imageCount;
    public Object imageData;
    public Object[] images;
    public boolean inactive;
    public int index;
    public boolean isPlayer;
    public Vehicle[] items;
    public boolean keyState;
    public Object labelData;
    public Object[] labels;
    public int lane;
    public int lapLength;
    public int laps;
    public Vehicle[][] layouts;
    public Vehicle[][] levels;
    public int lifetime;
    public int limit;
    public int lineCount;
    public int lineHeight;
    public short linkType;
    public int linkedId;
    public Vehicle linkedVehicle;
    public Vehicle[] links;
    public int listHeight;
    public int loadStep;
    public boolean loading;
    public Object logoData;
    public Object[] logos;
    public Vehicle mainPage;
    public int margin;
    public int maxScale;
    public int maxSounds;
    public int menuLevel;
    public Object3D[] menuScene;
    public int mesh;
    public Mesh[][] meshes;
    public Vehicle model;
    public int modelId;
    public Vehicle modelRef;
    public int motion;
    public boolean musicStarted;
    public Vehicle nextPage;
    public int nextUpdate;
    public int nodeCount;
    public int nodeIndex;
    public Object[] nodes;
    public int offRoad;
    public int offset;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public int originX;
    public Vehicle overlay;
    public int padding;
    public int pageSize;
    public int paintIndex;
    public Vehicle paintPage;
    public Object palette;
    public Vehicle[] parts;
    public int penaltyTimer;
    public int pendingCar;
    public int phase;
    public boolean pinned;
    public int pitch;
    public int placeIndex;
    public Player player;
    public boolean playing;
    public short[] pointA;
    public short[] pointB;
    public PolygonMode polygonMode;
    public int posX;
    public int posY;
    public int posZ;
    public int[][] positions;
    public Object preview;
    public Vehicle[] previews;
    public int previousDialog;
    public int primary;
    public int progress;
    public int propCount;
    public int propTotal;
    public Object[] props;
    public int px;
    public int py;
    public int pz;
    public int queryX;
    public int queryY;
    public boolean quickRace;
    public int race;
    public int raceMode;
    public int raceOrder;
    public boolean raceOver;
    public int rank;
    public boolean ready;
    public int refIndex;
    public Mesh reflection;
    public CompositingMode reflectionBlend;
    public PolygonMode reflectionPolygonMode;
    public Texture2D reflectionTexture;
    public Vehicle renderer;
    public boolean restoreSelection;
    public int resultCode;
    public boolean retired;
    public boolean reversed;
    public int rivalIndex;
    public int roadIndex;
    public int roll;
    public int rotation;
    public int routeIndex;
    public int row;
    public int rowCount;
    public int rowHeight;
    public int[] savedData;
    public int score;
    public int screenId;
    public int scroll;
    public boolean secretNotice;
    public int segmentCount;
    public int segmentIndex;
    public int segmentTotal;
    public int selection;
    public Vehicle settings;
    public boolean showNext;
    public int skidTimer;
    public int skill;
    public boolean skipOptions;
    public int slideTime;
    public boolean sliding;
    public int[] slots;
    public int smokeTimer;
    public int sortKey;
    public int spacing;
    public int sparkTimer;
    public int speed;
    public Object spriteData;
    public Object[] sprites;
    public int startCount;
    public int startDelay;
    public short startIndex;
    public int[] startPose;
    public int state;
    public int steerValue;
    public int step;
    public int stuntCount;
    public int subCategory;
    public int surface;
    public int surfaceZ;
    public Object target;
    public int targetA;
    public int targetB;
    public int targetC;
    public int targetD;
    public int textBase;
    public String[] texts;
    public Object texture;
    public int throttle;
    public int tierIndex;
    public Vehicle tierListPage;
    public Vehicle tierPage0;
    public Vehicle tierPage1;
    public Vehicle tierPage2;
    public Vehicle tierPage3;
    public int timer;
    public int topSpeed;
    public int totalRacers;
    public int[] trackData;
    public int trackIndex;
    public int trackLength;
    public Vehicle[][] tracks;
    public Transform transform;
    public boolean unlockNotice;
    public boolean unlocked;
    public int value;
    public int velX;
    public int velY;
    public int velZ;
    public int viewHeight;
    public boolean visible;
    public int volume;
    public boolean waiting;
    public int wallHits;
    public int[] waypoints;
    public int weight;
    public Vehicle[] wheels;
    public int width;
    public int worldX;
    public int worldZ;
    public int yawRate;

    // M3G reader
    private byte[] bytes;

    // font
    private int sheet;
    private int[] glyphX;
    private int[] glyphWidths;
    private int color;

    // soft keys: text ids of the left and right key, -1 for none
    private int[] softKeys;

    public Vehicle() {
    }

    public Vehicle(byte[] bytes, int offset) {
        this.bytes = bytes;
        this.offset = offset;
    }

    public Vehicle(GameCanvas3 canvas) {
        this.canvas = canvas;
        this.game = canvas;
    }

    public Vehicle(GameCanvas3 canvas, Vehicle renderer) {
        this(canvas);
        this.renderer = renderer;
    }

    public Vehicle(GameCanvas3 canvas, Vehicle renderer, Object model) {
        this(canvas, renderer);
        this.target = model;
    }

    public Vehicle(GameCanvas3 canvas, boolean a) {
        this(canvas);
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b) {
        this(canvas);
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c) {
        this(canvas);
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c, boolean d) {
        this(canvas);
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c, boolean d, boolean e) {
        this(canvas);
        texts = new String[204];
        softKeys = new int[] {-1, -1};
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
        this(canvas);
        slots = new int[32];
        grid = new int[4][4];
        bestTimes = new int[4][4];
        bestScores = new int[4][4];
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g) {
        this(canvas);
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
            boolean h) {
        this(canvas);
        channels = new Vehicle[3];
        settings = this;
        maxSounds = 3;
    }

    public Vehicle(GameCanvas3 canvas, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g,
            boolean h, boolean i) {
        this(canvas);
    }

    public Vehicle(Vehicle parent, boolean a) {
        this(parent.game);
    }

    public Vehicle(Vehicle parent, boolean a, boolean b) {
        this(parent.game);
    }

    public Vehicle(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
    }

    // ---- M3G reader: the file format is little-endian ----

    public int readUnsignedByte() {
        return bytes[offset++] & 0xff;
    }

    public int readByte() {
        return bytes[offset++];
    }

    public boolean readBoolean() {
        return readUnsignedByte() != 0;
    }

    public int readUnsignedShort() {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    public int readInt() {
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    /** Three bytes R, G, B as 0xRRGGBB. */
    public int readColorRgb() {
        return readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    /** Four bytes R, G, B, A as 0xAARRGGBB. */
    public int readColorRgba() {
        int rgb = readColorRgb();
        return readUnsignedByte() << 24 | rgb;
    }

    public float[] readFloatTriple() {
        float[] v = new float[3];
        for (int i = 0; i < 3; i++) {
            v[i] = Float.intBitsToFloat(readInt());
        }
        return v;
    }

    /** Sixteen floats, row by row. */
    public Transform readTransform() {
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) {
            m[i] = Float.intBitsToFloat(readInt());
        }
        Transform t = new Transform();
        t.set(m);
        return t;
    }

    public void readFully(byte[] dst, int start, int length) {
        System.arraycopy(bytes, offset, dst, start, length);
        offset += length;
    }

    /** A UTF-8 string ended by a zero byte. */
    public String readString() {
        int start = offset;
        while (bytes[offset] != 0) {
            offset++;
        }
        String s;
        try {
            s = new String(bytes, start, offset - start, "UTF-8");
        } catch (Exception e) {
            s = new String(bytes, start, offset - start);
        }
        offset++;
        return s;
    }

    // ---- font: glyphs side by side in one sprite, their widths in a data asset ----

    public void initFont() {
        sheet = -1;
        glyphX = null;
        glyphWidths = null;
        color = 0xffffff;
    }

    /**
     * Loads the glyph sheet (a sprite) and the glyph widths (a data asset: one byte a glyph, from
     * glyph 32 up, glyphs as numbered by the canvas's character map).
     */
    public void setGlyphs(int sprite, int widths) {
        sheet = sprite;
        canvas.loadImage(sprite, false);
        int count = (short) (canvas.assetTable[widths + 1] >> 16);
        int slot = canvas.getAssetValue(widths);
        glyphX = new int[32 + count];
        glyphWidths = new int[32 + count];
        int x = 0;
        for (int i = 32; i < 32 + count; i++) {
            glyphX[i] = x;
            glyphWidths[i] = canvas.readChar(slot);
            x += glyphWidths[i];
        }
        canvas.handleKey(widths);
    }

    /** Kept for the tinted sheets; the glyphs are drawn as they are in the sheet. */
    public void setColor(int color) {
        this.color = color;
    }

    public int getHeight() {
        return canvas.getFrameHeight(sheet);
    }

    /** Texts come already mapped to glyph numbers by the canvas. */
    private int glyph(char c) {
        return c < glyphWidths.length ? c : 32;
    }

    public int stringWidth(String s, int start, int length) {
        int w = 0;
        for (int i = start; i < start + length; i++) {
            w += glyphWidths[glyph(s.charAt(i))];
        }
        return w;
    }

    public int measureText(String s, int start, int length) {
        return stringWidth(s, start, length);
    }

    /** Anchor bits: 1 centres on x, 2 ends at x, 4 centres on y, 8 ends at y. */
    public void drawString(String s, int start, int length, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= stringWidth(s, start, length) >> 1;
        } else if ((anchor & 2) != 0) {
            x -= stringWidth(s, start, length);
        }
        if ((anchor & 4) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & 8) != 0) {
            y -= getHeight();
        }
        int image = (short) (canvas.assetTable[(short) (canvas.assetTable[sheet + 2] >> 16)] >> 16);
        int sheetX = x - (short) (canvas.assetTable[sheet + 2] & 0xffff);
        int sheetY = y - (short) (canvas.assetTable[sheet + 3] >> 16);
        for (int i = start; i < start + length; i++) {
            int g = glyph(s.charAt(i));
            canvas.drawClippedImage(image, sheetX - glyphX[g], sheetY, x, y, glyphWidths[g], getHeight(), false);
            x += glyphWidths[g];
        }
    }

    public void drawText(String s, int start, int length, int x, int y, int anchor) {
        drawString(s, start, length, x, y, anchor);
    }

    /**
     * Breaks the text into lines no wider than width (at spaces and at '\n') and draws them from
     * y down, each placed at x with the anchor. firstLine lines are skipped, and at most maxLines
     * are drawn (-1: all). Returns the number of lines of the whole text.
     */
    public int drawWrapped(String s, int start, int length, int width, int x, int y, int anchor, int firstLine,
            int maxLines, int unused) {
        int lines = 0;
        int end = start + length;
        while (start < end) {
            int lineEnd = start;
            int breakAt = -1;
            while (lineEnd < end && s.charAt(lineEnd) != '\n') {
                if (s.charAt(lineEnd) == ' ') {
                    breakAt = lineEnd;
                }
                if (stringWidth(s, start, lineEnd + 1 - start) > width && breakAt > start) {
                    lineEnd = breakAt;
                    break;
                }
                lineEnd++;
            }
            if (lines >= firstLine && (maxLines < 0 || lines - firstLine < maxLines)) {
                drawString(s, start, lineEnd - start, x, y, anchor);
                y += getHeight();
            }
            lines++;
            start = lineEnd + 1;
        }
        return lines;
    }

    public void drawTextEx(String s, int start, int length, int width, int x, int y, int anchor, int firstLine,
            int maxLines, int unused) {
        drawWrapped(s, start, length, width, x, y, anchor, firstLine, maxLines, unused);
    }

    // ---- language, texts and soft keys ----

    /** Chooses the language (0 English, 1 French, 2 Italian, 3 German, 4 Spanish). */
    public void select(int language) {
        canvas.selection = language;
    }

    /** Loads the texts. One strings file serves every language. */
    public void apply() {
        canvas.loadStrings(texts, TEXTS_FILE, 65536);
    }

    public boolean isSet() {
        return canvas.selection >= 0;
    }

    public void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Shows text id on the left (0) or right (1) soft key. */
    public void setSoftKey(int id, int side) {
        softKeys[side] = id;
    }

    /** Draws the soft key labels in the bottom corners. */
    public void refresh() {
        Vehicle font = canvas.statsFont;
        if (softKeys[0] >= 0 && texts[softKeys[0]] != null) {
            font.drawString(texts[softKeys[0]], 0, texts[softKeys[0]].length(), 2, canvas.screenHeight - 1, 8);
        }
        if (softKeys[1] >= 0 && texts[softKeys[1]] != null) {
            font.drawString(texts[softKeys[1]], 0, texts[softKeys[1]].length(), canvas.screenWidth - 2,
                    canvas.screenHeight - 1, 2 | 8);
        }
    }

    // ---- audio: three channels, each a Vehicle holding a player, the sound id and a state
    // (0 free, 1 loaded, 2 playing). Sound n is the resource /n.mid. ----

    public Player findPlayer(int id) {
        for (int i = 0; i < 3; i++) {
            if (channels[i] != null && channels[i].value == id) {
                return channels[i].player;
            }
        }
        return null;
    }

    /** Loads sound id into a free channel (or channel 0); null when it can't be had. */
    public Player loadPlayer(int id) {
        if (audioDisabled) {
            return null;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
            if (in == null) {
                return null;
            }
            int free = 0;
            for (int i = 2; i >= 0; i--) {
                if (channels[i] == null) {
                    free = i;
                }
            }
            if (channels[free] != null) {
                channels[free].player.close();
            }
            Player p = Manager.createPlayer(in, "audio/midi");
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            Vehicle channel = new Vehicle();
            channel.player = p;
            channel.value = id;
            channel.state = 1;
            channels[free] = channel;
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    public void stopPlayer(Player p) {
        try {
            p.stop();
        } catch (Exception e) {
        }
        update();
    }

    public void stopAll() {
        for (int i = 0; i < 3; i++) {
            if (channels[i] != null) {
                stopPlayer(channels[i].player);
            }
        }
    }

    /** Called every frame: playing is true while any channel plays. */
    public void update() {
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            if (channels[i] != null && channels[i].state == 2) {
                any = true;
            }
        }
        playing = any;
    }

    /** The canvas sends these before a sound is played again, on pause and on a new screen. */
    public void sendEvent(int id, int value) {
        stopSound(id);
    }

    public void handleEvent(int id) {
        stopSound(id);
    }

    public void handleCommand(int id) {
        stopSound(id);
    }

    private void stopSound(int id) {
        Player p = findPlayer(id);
        if (p != null) {
            stopPlayer(p);
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        for (int i = 0; i < 3; i++) {
            if (channels[i] != null && channels[i].player == p) {
                channels[i].state = PlayerListener.STARTED.equals(event) ? 2 : 1;
            }
        }
        update();
    }

    // ---- progress: unlocked cars (slots), tracks (grid[tier][track]), best times and scores,
    // kept in record 2 of the settings store ----

    private static final String STORE = "FastFurious53Dconfig";

    public void load() {
        slots[0] = 1;
        grid[0][0] = 1;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            byte[] b = rs.getNumRecords() >= 2 ? rs.getRecord(2) : null;
            rs.closeRecordStore();
            if (b == null) {
                return;
            }
            int p = 0;
            for (int i = 0; i < 32; i++) {
                slots[i] = GameCanvas3.readInt(b, p);
                p += 4;
            }
            for (int i = 0; i < 16; i++) {
                grid[i >> 2][i & 3] = GameCanvas3.readInt(b, p);
                bestTimes[i >> 2][i & 3] = GameCanvas3.readInt(b, p + 4);
                bestScores[i >> 2][i & 3] = GameCanvas3.readInt(b, p + 8);
                p += 12;
            }
        } catch (Exception e) {
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < 32; i++) {
                dos.writeInt(slots[i]);
            }
            for (int i = 0; i < 16; i++) {
                dos.writeInt(grid[i >> 2][i & 3]);
                dos.writeInt(bestTimes[i >> 2][i & 3]);
                dos.writeInt(bestScores[i >> 2][i & 3]);
            }
            byte[] b = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            while (rs.getNumRecords() < 2) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(2, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void saveRecords() {
        save();
    }

    public boolean isUnlocked(int car) {
        return slots[car] == 1;
    }

    public void unlockCar(int car) {
        slots[car] = 1;
        save();
    }

    // ---- roles not written yet ----

    public void applyControls() {
    }

    public void applyImpulse(int a, int b, int c, int d, int e, int f) {
    }

    public void back() {
    }

    public void beginFrame() {
    }

    public void beginLoading() {
    }

    public void closeDialog() {
    }

    public void collide(Vehicle a, int b, int c) {
    }

    public void collideRoad() {
    }

    public void collideWalls() {
    }

    public void confirm() {
    }

    public void destroy() {
    }

    public void drawLapInfo() {
    }

    public void drawLines(int a, int b, int c) {
    }

    public void drawScoreTier(int a, int b, int c) {
    }

    public void finishLoading() {
    }

    public void initFromData(short[] a, int b, int c) {
    }

    public void initialize() {
    }

    public void integrate(int a, int b) {
    }

    public boolean isLocked(int a, int b) {
        return false;
    }

    public static int linkFor(int a) {
        return 0;
    }

    public void loadMesh(String a, int b) {
    }

    public void loadModel(int a) {
    }

    public void loadReflection() {
    }

    public void loadTrackData() {
    }

    public void moveDown() {
    }

    public void moveLeft() {
    }

    public void moveRight() {
    }

    public void moveUp() {
    }

    public void openLink(int a, boolean b) {
    }

    public void openPage(Vehicle a) {
    }

    public void openPage(int a) {
    }

    public void openText(int a, boolean b) {
    }

    public void paintScreen() {
    }

    public void placeOnNode(int a) {
    }

    public void playSound(int a, int b) {
    }

    public void prepareFrame() {
    }

    public void queryGround(int a, int b, Vehicle c) {
    }

    public void refreshView() {
    }

    public void release() {
    }

    public void releaseAll() {
    }

    public void render() {
    }

    public void render(int a, Transform b) {
    }

    public void reset() {
    }

    public void resetPosition() {
    }

    public void resetQuery() {
    }

    public void sampleAt(int a, int b, Vehicle c) {
    }

    public void setDetail(int a) {
    }

    public void setEnabled(boolean a) {
    }

    public void setFov(float a) {
    }

    public void setId(int a) {
    }

    public void setMenuMode(boolean a) {
    }

    public void setPath(short[] a, int b, int c) {
    }

    public void setRace(int a, int b) {
    }

    public void setSegment(int a) {
    }

    public void setVisible(boolean a) {
    }

    public void setup() {
    }

    public void showModel(int a) {
    }

    public void showNotice(int a) {
    }

    public void stepPhysics(int a) {
    }

    public void update(int a, int b) {
    }

    public void updateAi(int a, int b) {
    }

    public void updateCar() {
    }

    public void updateModel() {
    }

    public void updatePhysics(int a, int b) {
    }
}
