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
 * (canvas, 4 x boolean) is the race setup; (canvas, boolean) a car (racer, chaser or traffic);
 * the menu with its pages and track database, the ground probe, the renderer's meshes and the
 * HUD's lap, place and lamps are written too. The members left empty at the end belong to the
 * renderer (the M3G stand-in draws nothing) and the cut-scenes, which no job reaches.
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

    /** A car: racer, chaser or traffic, with its model. */
    public Vehicle(GameCanvas3 canvas, boolean a) {
        this(canvas);
        model = new Vehicle(canvas, canvas.renderer);
        modelId = -1;
        waypoints = new int[0];
        wheels = new Vehicle[4];
        for (int i = 0; i < 4; i++) {
            wheels[i] = new Vehicle();
            // front left, front right, rear left, rear right, in 1/256 of a unit
            wheels[i].offsetX = (i & 1) == 0 ? -40 << 8 : 40 << 8;
            wheels[i].offsetY = i < 2 ? 70 << 8 : -70 << 8;
        }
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

    /** A box of the ground data: its type and two corners. */
    public Vehicle(Vehicle parent, boolean a) {
        this(parent.game);
        pointA = new short[3];
        pointB = new short[3];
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
            sheetX += glyphWidths[g];
        }
    }

    public void drawText(String s, int start, int length, int x, int y, int anchor) {
        drawString(s, start, length, x, y, anchor);
    }

    /**
     * Breaks the text into lines no wider than width (at spaces and at '\n') and draws them from
     * y down, each placed at x with the anchor. firstLine lines are skipped, and at most maxLines
     * are drawn (-1: all). Returns the y below the last line drawn; the number of lines of the
     * whole text is left in lineCount.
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
        lineCount = lines;
        return y;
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

    /** The language is known (saved from an earlier run): its texts are loaded then. */
    public boolean isSet() {
        if (canvas.selection >= 0 && texts[0] == null) {
            apply();
        }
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
        Player p = null;
        try {
            InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
            if (in == null) {
                return null;
            }
            int free = 0;
            for (int i = 2; i >= 0; i--) {
                if (channels[i] == null || channels[i].state != 2) {
                    free = i;
                }
            }
            if (channels[free] != null) {
                channels[free].player.close();
            }
            p = Manager.createPlayer(in, "audio/midi");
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
            if (p != null) {
                p.close();
            }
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

    /**
     * Saves the records after a race; a career race won (first place, the track's goal score
     * reached) opens the tier's next track, or after its last track the next tier.
     */
    public void saveRecords() {
        Vehicle setup = game.raceSetup;
        Vehicle track = game.menu.database.tracks[setup.tierIndex][setup.nodeIndex];
        if (!setup.quickRace && game.bestScore == 1 && (track.goal == 0 || game.racers[0].score >= track.goal)) {
            int tier = setup.tierIndex;
            int next = setup.nodeIndex + 1;
            if (next == 4 && tier < 3) {
                tier++;
                next = 0;
            }
            if (next < 4 && grid[tier][next] != 1) {
                grid[tier][next] = 1;
                game.menu.unlocked = true;
            }
        }
        save();
    }

    public boolean isUnlocked(int car) {
        return slots[car] == 1;
    }

    public void unlockCar(int car) {
        slots[car] = 1;
        save();
    }


    // ---- menu: pages of items. A page holds its items, the selected index, its title text
    // (textBase), its camera view (state: 1 main, 2 tiers, 3 tracks, 4 garage, 5 car and paint)
    // and, once opened from another page, that page (currentPage, set by the canvas). An item
    // holds its label text (textBase), its action (value), its link (auxValue) and the page it
    // opens (nextPage). Dialogs: 1 a text page, 4 the quit question, 5 a notice. ----

    /** Text ids of the menu's labels. */
    private static final int T_YES = 0, T_NO = 1, T_PRESS_START = 74, T_QUICK_RACE = 3, T_CAREER = 4,
            T_GARAGE = 5, T_HELP = 6, T_ABOUT = 8, T_CREDITS = 10, T_MORE_GAMES = 11, T_EXIT = 12,
            T_QUIT = 13, T_TIERS = 14, T_TIER = 15, T_TRACK = 19, T_CAR = 24, T_PAINT = 25, T_LOCKED = 26,
            T_SELECT = 27, T_BACK = 28, T_RECORD = 29;

    /** The text shown by a text page or a notice. */
    private int textId;

    private static Vehicle page(int title, int state, Vehicle[] items) {
        Vehicle p = new Vehicle();
        p.textBase = title;
        p.state = state;
        p.items = items;
        return p;
    }

    private static Vehicle item(int label, int action, Vehicle next) {
        Vehicle i = new Vehicle();
        i.textBase = label;
        i.value = action;
        i.nextPage = next;
        return i;
    }

    /** Builds the menu's pages and the track database. */
    public void initialize() {
        database.tracks = database.levels = new Vehicle[4][4];
        layouts = new Vehicle[4][4];
        for (int t = 0; t < 4; t++) {
            for (int k = 0; k < 4; k++) {
                database.tracks[t][k] = database.trackEntry(t, k);
                layouts[t][k] = new Vehicle();
                // the last race of a tier is driven in the player's own colours
                layouts[t][k].category = k == 3 ? 3 : 0;
            }
        }
        paintPage = page(T_PAINT, 5, new Vehicle[] {item(T_PAINT, 18, null)});
        carPage = page(T_CAR, 5, new Vehicle[] {item(T_CAR, 17, paintPage)});
        garagePage = page(T_GARAGE, 5, new Vehicle[] {item(T_GARAGE, 20, null)});
        Vehicle[] tierPages = new Vehicle[4];
        Vehicle[] tiers = new Vehicle[4];
        for (int t = 0; t < 4; t++) {
            Vehicle[] tracks = new Vehicle[4];
            for (int k = 0; k < 4; k++) {
                tracks[k] = item(T_TRACK + k, 15, carPage);
            }
            tierPages[t] = page(T_TIER + t, 3, tracks);
            tiers[t] = item(T_TIER + t, 6, tierPages[t]);
        }
        tierPage0 = tierPages[0];
        tierPage1 = tierPages[1];
        tierPage2 = tierPages[2];
        tierPage3 = tierPages[3];
        tierListPage = page(T_TIERS, 2, tiers);
        Vehicle more = item(T_MORE_GAMES, 10, null);
        more.auxValue = 0;
        mainPage = page(-1, 1, new Vehicle[] {item(T_QUICK_RACE, 9, null), item(T_CAREER, 5, tierListPage),
                item(T_GARAGE, 0, garagePage), item(T_HELP, 1, null), item(T_ABOUT, 13, null),
                item(T_CREDITS, 12, null), more, item(T_EXIT, 2, null)});
        currentPage = mainPage;
    }

    /** The item at index i of the current page can't be chosen: a locked tier or track. */
    private boolean itemLocked(int i) {
        Vehicle progress = game.progress;
        if (currentPage == tierListPage) {
            return progress.isLocked(i, 0);
        }
        if (currentPage.state == 3) {
            return progress.isLocked(category, i);
        }
        return currentPage.items[i].value == 10 && !game.catalogEnabled;
    }

    public void openPage(Vehicle page) {
        currentPage = page;
        if (page.state == 3) {
            subCategory = page.index;
        }
    }

    /** Leaves the current page for the one it was opened from; on the main page, asks to quit. */
    public void back() { 
        game.stateTime = 0;
        if (currentPage.currentPage != null && currentPage != mainPage) {
            openPage(currentPage.currentPage);
        } else {
            previousDialog = 0;
            confirmChoice = 1;
            dialogMode = 4;
        }
    }

    /** The quit question was answered yes: the game ends and the shell's menu comes back. */
    public void confirm() {
        game.exitRequested = true;
    }

    private void moveBy(int step) {
        Vehicle page = currentPage;
        int n = page.items.length;
        do {
            page.index = (page.index + step + n) % n;
        } while (page.items[page.index].value == 10 && !game.catalogEnabled);
        if (page.state == 3) {
            subCategory = page.index;
        }
    }

    public void moveUp() {
        moveBy(-1);
    }

    public void moveDown() {
        moveBy(1);
    }

    public void moveLeft() {
    }

    public void moveRight() {
    }

    /** Shows text id as a page of lines scrolled with up and down. */
    public void openText(int id, boolean fromMenu) {
        textId = id;
        step = 0;
        rowCount = 0;
        previousDialog = dialogMode;
        dialogMode = 1;
    }

    /** Shows text id in a box, closed with select or back. */
    public void showNotice(int id) {
        textId = id;
        scroll = 0;
        limit = 1;
        amount = 1;
        previousDialog = dialogMode;
        dialogMode = 5;
    }

    public void closeDialog() {
        dialogMode = 0;
        game.stateTime = 0;
    }

    /** The links: 0 the game catalog, 1 the page where the full game is bought. */
    public static int linkFor(int item) {
        return item;
    }

    public void openLink(int link, boolean exit) {
        String url = link == 0 ? game.catalogUrl : GameCanvas3.bundlet.getAppProperty("UN_FastFurious53D_URL");
        if (url == null) {
            return;
        }
        try {
            if (GameCanvas3.bundlet.platformRequest(url.trim()) || exit) {
                game.exitRequested = true;
            }
        } catch (Exception e) {
        }
    }

    /** Chooses the car (or paint) whose model the car pages turn; it loads after a short delay. */
    public void showModel(int model) {
        pendingCar = model;
        waiting = true;
        armed = true;
        nextUpdate = value + 300;
    }

    public void paintScreen() {
        GameCanvas3 g = game;
        Vehicle font = g.fontMedium;
        Vehicle texts = g.aiCar;
        int w = g.screenWidth;
        int h = g.screenHeight;
        g.setViewport(0, 0, w, h);
        g.fillRect(0, 0, w, h, 0x101830);
        texts.clearSoftKeys();
        if (loadStep < 11) {
            g.fillRect(w / 4, h / 2, (w / 2) * (loadStep + 1) / 12, 4, 0xffffff);
        } else if (loadStep == 11) {
            line(font, texts.texts[T_PRESS_START], w / 2, h / 2, 1 | 4);
        } else if (dialogMode == 1 || dialogMode == 5) {
            int top = dialogMode == 1 ? 4 : halfHeight / 2;
            int rows = (dialogMode == 1 ? listHeight : halfHeight) / rowHeight;
            String s = texts.texts[textId];
            if (s != null) {
                int first = dialogMode == 1 ? step : scroll;
                font.drawWrapped(s, 0, s.length(), width, w / 2, top, 1, first, rows, 0);
                int lines = font.lineCount;
                if (dialogMode == 1) {
                    rowCount = lines;
                } else {
                    limit = lines;
                    amount = rows;
                }
            }
            texts.setSoftKey(dialogMode == 1 ? T_BACK : T_SELECT, dialogMode == 1 ? 1 : 0);
        } else if (dialogMode == 4) {
            line(font, texts.texts[T_QUIT], w / 2, halfHeight - 2 * lineHeight, 1);
            for (int i = 0; i < 2; i++) {
                int y = halfHeight + i * lineHeight;
                if (confirmChoice == i) {
                    g.fillRect(originX, y, width, lineHeight, 0x804000);
                }
                line(font, texts.texts[i == 0 ? T_YES : T_NO], w / 2, y, 1);
            }
            texts.setSoftKey(T_SELECT, 0);
        } else {
            Vehicle page = currentPage;
            if (page.textBase >= 0) {
                line(font, texts.texts[page.textBase], w / 2, 4, 1);
            }
            if (page.state == 5) {
                int car = page == paintPage ? database.tracks[category][subCategory].slots[paintIndex] : carIndex;
                line(font, texts.texts[T_CAR] + " " + (car + 1), w / 2, halfHeight - lineHeight, 1);
            }
            int y = halfHeight + (page.state == 5 ? lineHeight : -page.items.length * lineHeight / 2);
            for (int i = 0; i < page.items.length; i++) {
                Vehicle it = page.items[i];
                if (it.value == 10 && !g.catalogEnabled) {
                    continue;
                }
                if (i == page.index) {
                    g.fillRect(originX, y, width, lineHeight, 0x804000);
                }
                String label = texts.texts[it.textBase];
                if (itemLocked(i)) {
                    label = label + " - " + texts.texts[T_LOCKED];
                }
                line(font, label, w / 2, y, 1);
                y += lineHeight;
            }
            if (page.state == 3 && !itemLocked(page.index)) {
                // the track's records: best time and best score
                Vehicle progress = g.progress;
                g.formatTime(progress.bestTimes[category][page.index]);
                line(font, texts.texts[T_RECORD] + " " + g.description + " " + progress.bestScores[category][page.index],
                        w / 2, y + lineHeight, 1);
            }
            texts.setSoftKey(T_SELECT, 0);
            if (page != mainPage) {
                texts.setSoftKey(T_BACK, 1);
            }
        }
        texts.refresh();
    }

    private static void line(Vehicle font, String s, int x, int y, int anchor) {
        if (s != null) {
            font.drawString(s, 0, s.length(), x, y, anchor);
        }
    }

    // ---- track database: tracks[tier][track], each with its difficulty and the cars (slots,
    // step of them) that race on it ----

    private Vehicle trackEntry(int tier, int track) {
        Vehicle t = new Vehicle();
        t.difficulty = tier;
        // the score to reach, 0 for none on a tier's first track
        t.goal = track == 0 ? 0 : 100 * (tier + track);
        t.step = 3;
        t.slots = new int[] {(tier * 7 + track) % 30, (tier * 7 + track + 10) % 30, (tier * 7 + track + 20) % 30};
        return t;
    }

    /** A tier's track (or, with track 0, the tier) that has not been opened yet. */
    public boolean isLocked(int tier, int track) {
        return grid[tier][track] != 1;
    }

    // ---- race setup: the tier and track of the next race; the canvas adds the car (primary),
    // the paint (targetA, flagged) and whether it is a quick race ----

    public void setRace(int tier, int track) {
        tierIndex = tier;
        nodeIndex = track;
        // the records of this race are kept under bestTimes[column][row]
        column = cup = tier;
        row = race = track;
        difficulty = game.menu.database.tracks[tier][track].difficulty;
        goal = game.menu.database.tracks[tier][track].goal;
        quickRace = false;
        raceOver = false;
        ready = true;
        // every track uses the placeholder track's data assets: zones and meshes, nodes, ground
        // data, path and the traffic's road; no lights or markers
        amount = TRACK_ZONES;
        spacing = 20;
        scroll = TRACK_NODES;
        coordX = TRACK_GROUND;
        refIndex = TRACK_PATH;
        auxValue = TRACK_TRAFFIC;
        roadIndex = auxValue;
        weight = -1;
        targetD = -1;
        baseValue = 0;
        totalRacers = game.menu.database.tracks[tier][track].step;
        // from the second tier on, the police chase the racers
        chaserCount = difficulty > 0 ? totalRacers : 0;
        inactive = chaserCount == 0;
    }

    private static final int TRACK_ZONES = 411, TRACK_NODES = 413, TRACK_GROUND = 415, TRACK_PATH = 417, TRACK_TRAFFIC = 420;

    // ---- cars: an id (0-3 racers, -1..-3 chasers, -10..-12 traffic), the path they follow
    // (waypoints = trackData: x, z, heading, depth, 0 a point) and their model. A car moves by
    // its velocity (velX, velZ), which follows its heading and speed; it heads along
    // (-sin, -cos) of heading, as the canvas launches cars. Chasers and traffic stay parked
    // (retired) until the canvas puts them on the road. ----

    /** Racers not in the race wait; chasers and traffic are parked until put on the road. */
    private boolean parked() {
        return index >= 0 ? waiting : retired;
    }

    public void setId(int id) {
        index = id;
        isPlayer = id == 0;
        retired = id < 0;
        // chasers are a little faster than the player's car, traffic is slow
        maxScale = currentScale = id <= -10 ? 7000 : 16000;
        groupId = id <= -10 ? 2 : id < 0 ? 1 : 0;
    }

    public void setPath(short[] path, int count, int length) {
        waypoints = trackData = new int[count * 5];
        for (int i = 0; i < count * 5; i++) {
            waypoints[i] = path[i];
        }
        segmentCount = count;
        segmentTotal = count;
        retired = index < 0;
        lapLength = length;
        // the progress bar shows the lap
        raceMode = 1;
    }

    /** Traffic takes the path of its road; without one (null) it keeps the path it has. */
    public void initFromData(short[] path, int count, int length) {
        if (path != null) {
            setPath(path, count, length);
        }
    }

    /** The car is on path point segment: it drives to the next one. */
    public void setSegment(int segment) {
        nodeIndex = (segment + 1) % segmentCount;
    }

    /** Back to the start of the path, standing. */
    public void resetPosition() {
        speed = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        throttle = 0;
        step = 0;
        nodeIndex = 0;
        laps = 0;
        finishTime = 0;
        finishState = 0;
        score = 0;
        lane = 0;
        crashed = false;
        finished = false;
    }

    /** Puts the car on node n of its path, facing the next one. */
    public void placeOnNode(int n) {
        if (segmentCount == 0) {
            return;
        }
        int at = n % segmentCount;
        nodeIndex = (at + 1) % segmentCount;
        heading = game.angleOf(waypoints[at * 5] - waypoints[nodeIndex * 5], waypoints[at * 5 + 1] - waypoints[nodeIndex * 5 + 1]) & 0xffffff;
        posX = worldX = coordX;
        posZ = worldZ = coordY;
    }

    /** Laps of a race. */
    private static final int LAPS = 2;

    private int scoreFraction;

    /**
     * Moves the car by its velocity and keeps its progress: nodeIndex is the path point it
     * drives to, segmentIndex the one it left, laps the laps done, raceOrder how far it got (for
     * the positions), finishTime the race clock when it finished, finishState whether before (-1)
     * or after (1) the player. Positions are in 1/16 of a path
     * unit; speed 65536 is 900 km/h and moves 8192 a second.
     */
    public void stepPhysics(int dt) {
        if (parked() || segmentCount == 0) {
            return;
        }
        posX += velX * dt / 8000;
        posZ += velZ * dt / 8000;
        coordX = worldX = posX;
        coordY = worldZ = posZ;
        heading = heading + yawRate * dt / 1000 & 0xffffff;
        int tx = waypoints[nodeIndex * 5] << 4;
        int ty = waypoints[nodeIndex * 5 + 1] << 4;
        if (Math.abs(tx - coordX) + Math.abs(ty - coordY) < 1600) {
            // the path point is reached: on to the next, a lap when back at the first
            segmentIndex = nodeIndex;
            nodeIndex = (nodeIndex + 1) % segmentCount;
            if (nodeIndex == 1 && step > 0 && index >= 0) {
                laps++;
                if (laps >= LAPS && finishTime == 0) {
                    finishTime = game.clock;
                    finishCount++;
                    // a racer finished before the player is placed ahead of it (-1), after it behind (1)
                    finishState = game.racers[0].finishTime > 0 ? 1 : -1;
                }
            }
            step++;
            // measured from here on against the next point
            tx = waypoints[nodeIndex * 5] << 4;
            ty = waypoints[nodeIndex * 5 + 1] << 4;
        }
        // the lap's share done, in path lengths: the points passed and the way to the next one
        int from = ((nodeIndex + segmentCount - 1) % segmentCount) * 5;
        int part = Math.abs(tx - (waypoints[from] << 4)) + Math.abs(ty - (waypoints[from + 1] << 4));
        int left = Math.abs(tx - coordX) + Math.abs(ty - coordY);
        progress = (step % segmentCount) * lapLength / segmentCount
                + (part > left ? (part - left) * (lapLength / segmentCount) / part : 0);
        // points for the distance driven: about 14 a second at top speed
        scoreFraction += speed * dt;
        score += scoreFraction >> 20;
        scoreFraction &= 0xfffff;
        raceOrder = step * 65536 - (Math.abs(tx - coordX) + Math.abs(ty - coordY));
    }

    /**
     * Drives the car once the race has started: it steers to its path point and speeds up to its
     * top speed. The player's car steers by itself too (left and right move it across the road),
     * and brakes with down. A chaser drives at the player once near, and keeps to the player's
     * speed when it has caught up (pinned); busted (phase 4) or after a lost race (behavior 4)
     * it stops. Traffic keeps to its road at its own speed.
     */
    public void updateAi(int dt, int invDt) {
        if (parked() || segmentCount == 0) {
            return;
        }
        int top = index <= -10 ? currentScale : 14000 - index * 500;
        int keys = 0;
        int tx = waypoints[nodeIndex * 5] << 4;
        int ty = waypoints[nodeIndex * 5 + 1] << 4;
        Vehicle player = game.racers[0];
        if (isPlayer) {
            top = 14563;
            keys = finishTime > 0 ? 0 : game.heldKeys;
            if ((keys & (4 | 0x100000)) != 0) {
                lane -= dt;
            }
            if ((keys & (8 | 0x400000)) != 0) {
                lane += dt;
            }
            lane = Math.max(-800, Math.min(800, lane));
            if (game.gameState == 5) {
                top = 0;
            }
        } else {
            // a car knocked aside steers back to its line
            lane = lane > 0 ? Math.max(0, lane - dt) : Math.min(0, lane + dt);
        }
        if (index < 0 && index > -10) {
            top = currentScale;
            pinned = aheadDist < 2500;
            if (phase == 4 || behavior == 4) {
                top = 0;
            } else if (pinned) {
                top = Math.abs(player.speed);
            }
            if (aheadDist < 6000) {
                tx = player.posX;
                ty = player.posZ;
            }
        }
        if ((keys & (2 | 0x1000000)) != 0 || finishTime > 0) {
            top = 0; // braking, or finished: down to a stop
        }
        if (speed > top) {
            speed = Math.max(top, speed - dt * 20);
        } else if (speed < top) {
            speed = Math.min(top, speed + dt * (index < 0 ? 20 : 6));
        }
        int want = game.angleOf(coordX - tx, coordY - ty) + lane * 2000;
        int turn = ((want - heading) << 8) >> 8; // the short way round, in 24 bits
        int most = dt * 6000;
        heading = (heading + Math.max(-most, Math.min(most, turn))) & 0xffffff;
        // the velocity follows the heading and speed within a fifth of a second
        int grip = Math.min(dt, 200);
        velX += ((-game.sineInterp(heading >> 8) * speed >> 14) - velX) * grip / 200;
        velZ += ((-game.lookupOffset(heading >> 8) * speed >> 14) - velZ) * grip / 200;
    }

    /**
     * Two cars closer than 150 (a car is 80 wide and 140 long) are pushed apart; the one driving
     * into the other hands it the difference of their velocities along the line between them and
     * loses speed. A car hit (not the player's) steers aside for a moment.
     */
    public void collide(Vehicle other, int dt, int invDt) {
        if (parked() || other.parked()) {
            return;
        }
        int dx = other.posX - posX;
        int dz = other.posZ - posZ;
        int d = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
        if (d >= 150) {
            return;
        }
        if (d == 0) {
            dx = d = 1;
        }
        int push = (150 - d) / 2 + 1;
        posX -= dx * push / d;
        posZ -= dz * push / d;
        other.posX += dx * push / d;
        other.posZ += dz * push / d;
        int closing = ((velX - other.velX) * dx + (velZ - other.velZ) * dz) / d;
        if (closing <= 0) {
            return;
        }
        velX -= closing * dx / d;
        velZ -= closing * dz / d;
        other.velX += closing * dx / d;
        other.velZ += closing * dz / d;
        speed = Math.max(0, speed - closing / 2);
        collisionCount++;
        other.collisionCount++;
        sparkTimer = other.sparkTimer = 300;
        int side = ((-game.sineInterp(other.heading >> 8)) * dz - (-game.lookupOffset(other.heading >> 8)) * dx) > 0 ? 600 : -600;
        if (!other.isPlayer) {
            other.lane = side;
        }
        if (!isPlayer) {
            lane = -side;
        }
    }

    /** A knock at a point (x, z at half scale): the car shakes about it for duration ms. */
    public void applyImpulse(int type, int force, int duration, int x, int z, int height) {
        effectType = type;
        effectDuration = effectTime = duration;
        yawRate = (x * 2 > posX ? force : -force) << 8;
    }

    /**
     * After a step: counts the time driven (counter), the time out of the player's reach
     * (lifetime: farther than 51000), a chaser's distance to the player (aheadDist), the time
     * sliding (slideTime: moving across its heading), and runs the effect timers down.
     */
    public void update(int dt, int invDt) {
        if (parked()) {
            return;
        }
        counter += dt;
        Vehicle player = game.racers[0];
        int dist = Math.abs(player.posX - posX) + Math.abs(player.posZ - posZ);
        aheadDist = dist;
        lifetime = dist > 51000 ? lifetime + dt : 0;
        int across = (velX * -game.lookupOffset(heading >> 8) - velZ * -game.sineInterp(heading >> 8)) >> 14;
        slideTime = Math.abs(across) > 2000 ? slideTime + dt : 0;
        effectTime = Math.max(0, effectTime - dt);
        sparkTimer = Math.max(0, sparkTimer - dt);
        yawRate = yawRate * 7 / 8;
    }

    // ---- HUD: the lap and the place under the speed, the chasers' lamps at the top left ----

    public void drawLapInfo() {
        GameCanvas3 g = game;
        Vehicle car = g.racers[0];
        String s = g.aiCar.texts[57] + Math.min(car.laps + 1, LAPS) + "/" + LAPS + "  " + g.bestScore + "/"
                + (g.leader.totalRacers + 1);
        g.carS.drawText(s, 0, s.length(), g.screenWidth - 4, 27 + g.carS.getHeight(), 2);
    }

    /** The three lamps (sprites), loaded for races with chasers. */
    public void drawScoreTier(int first, int second, int third) {
        if (game.raceSetup.chaserCount > 0) {
            game.drawSprite(first, 4, 4);
            game.drawSprite(second, 4 + game.getFrameWidth(first), 4);
            game.drawSprite(third, 4 + game.getFrameWidth(first) + game.getFrameWidth(second), 4);
        }
    }

    // ---- models: a car model keeps its id and detail level ----

    public void loadModel(int id) {
        modelId = id;
    }

    public void setDetail(int level) {
        mesh = level;
    }

    // ---- renderer: meshes[file] are the meshes of the track's mesh files ----

    public void loadMesh(String file, int index) {
        Object3D[] roots = GameCanvas3.load("/" + file);
        int n = 0;
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] instanceof Mesh) {
                n++;
            }
        }
        meshes[index] = new Mesh[n];
        n = 0;
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] instanceof Mesh) {
                meshes[index][n++] = (Mesh) roots[i];
            }
        }
    }

    // ---- ground probe: the track's ground data (children: boxes between two corners, the
    // box's type its segment) gives the height and segment under a point (x, z in 1/4096) ----

    public void resetQuery() {
        queryX = -1;
        queryY = -1;
    }

    public void sampleAt(int x, int z, Vehicle out) {
        out.queryX = x;
        out.queryY = z;
        out.surfaceZ = 0;
        out.segmentIndex = 0;
        if (children == null) {
            return;
        }
        int px = x >> 12;
        int pz = -z >> 12;
        for (int i = 0; i < children.length; i++) {
            Vehicle box = children[i];
            if (px >= Math.min(box.pointA[0], box.pointB[0]) && px <= Math.max(box.pointA[0], box.pointB[0])
                    && pz >= Math.min(box.pointA[2], box.pointB[2]) && pz <= Math.max(box.pointA[2], box.pointB[2])) {
                out.surfaceZ = box.pointA[1] << 8;
                out.segmentIndex = box.linkType;
                return;
            }
        }
    }

    public void queryGround(int x, int z, Vehicle out) {
        sampleAt(x, z, out);
    }

    // ---- renderer and cut-scenes: nothing to do with the stand-in renderer ----

    public void applyControls() {
    }

    public void beginFrame() {
    }

    public void beginLoading() {
    }

    public void collideRoad() {
    }

    public void collideWalls() {
    }

    public void destroy() {
    }

    public void drawLines(int a, int b, int c) {
    }

    public void finishLoading() {
    }

    public void integrate(int a, int b) {
    }

    public void loadReflection() {
    }

    public void loadTrackData() {
    }

    public void playSound(int a, int b) {
    }

    public void prepareFrame() {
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

    public void setEnabled(boolean a) {
    }

    public void setFov(float a) {
    }

    public void setMenuMode(boolean a) {
    }

    public void setVisible(boolean a) {
    }

    public void setup() {
    }

    public void updateCar() {
    }

    public void updateModel() {
    }

    public void updatePhysics(int a, int b) {
    }
}
