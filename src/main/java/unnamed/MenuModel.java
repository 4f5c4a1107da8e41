/*
 * The one helper type of the bike game (the pieces also call it BitmapFont, Fix and Asset). It
 * plays five roles, each through its own constructor or static members:
 * - sprite sheet: frames cut from PNG images, described by a ".uspac" file (see load);
 * - bitmap font: glyphs cut from a PNG, described by a ".font" file, bound to numeric ids;
 * - menu page: the state, text blocks and soft keys of one menu or dialog;
 * - fixed-point maths (4096 = 1.0, angles in radians times 4096) and a pool of 3-vectors;
 * - community client: login, rating, leaderboards, profile, update and scores over HTTP (see
 *   the client section).
 * File formats (big-endian, as DataInputStream reads them):
 * .uspac: short frame count; per frame byte image, short x, y, w, h, dx, dy; short code count;
 *         codes: [0] animation count, then per animation its first frame and frame count.
 * .font:  short line height; short glyph count; per glyph char, short x, y, w, h.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuModel {

    // ---- fixed-point maths and the vector pool -------------------------------------------

    /** Square roots of 0, 1, 2, ... in 16.16 fixed point; the canvas fills it in step 0. */
    public static long[] sqrtTable;
    /** Pool of 3-vectors handed out by obtainVector and newVector; slotIndex is the top. */
    public static int[][] slots;
    public static int slotIndex;
    /** Shared scratch buffer of the road renderer, sized by bufferSize. */
    public static int[] buffer;
    public static int bufferSize;
    /** Result of the last projection helper call; -1 clears it. */
    public static int lastResult;

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static int fixedMul(int a, int b) {
        return mul(a, b);
    }

    public static int multiply(int a, int b) {
        return mul(a, b);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static int fixedDiv(int a, int b) {
        return div(a, b);
    }

    public static int divide(int a, int b) {
        return div(a, b);
    }

    public static int mulDiv(int a, int b, int c) {
        return (int) ((long) a * b / c);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle / 4096.0) * 4096);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 4096.0) * 4096);
    }

    /** The angle whose sine (asSine) or cosine is the ratio, by bisection on sin. */
    public static int arcAngle(int ratio, boolean asSine) {
        int lo = -6434, hi = 6434;
        if (ratio > 4096) ratio = 4096;
        if (ratio < -4096) ratio = -4096;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (sin(mid) < ratio) lo = mid + 1; else hi = mid;
        }
        return asSine ? lo : 6434 - lo;
    }

    /** Integer square root of a value; the hint is a first guess. */
    public static int sqrt(long value, int hint) {
        if (value <= 0) return 0;
        long x = hint > 0 ? hint : value;
        for (int i = 0; i < 64; i++) {
            long next = (x + value / x) >> 1;
            if (next >= x) break;
            x = next;
        }
        while (x * x > value) x--;
        while ((x + 1) * (x + 1) <= value) x++;
        return (int) x;
    }

    /** Square root of a 4096 fixed-point value, in the same scale. */
    public static int sqrt(int value, int hint) {
        return sqrt((long) value << 12, hint);
    }

    /** The value scaled by a 4096 fixed-point factor (the callers' share of a speed or a move). */
    public static int clamp(int value, int factor) {
        return mul(value, factor);
    }

    /** Share of a sideways push that a traction value lets through. */
    public static int lateralFactor(int traction) {
        return 4096 - Math.min(traction, 4096);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int[] vector(int x, int y) {
        return new int[] {x, y};
    }

    public static int[] point(int x, int y, int z) {
        return newVector(x, y, z);
    }

    public static int[] obtainVector() {
        if (slots != null && slotIndex >= 0) {
            int[] v = slots[slotIndex];
            slots[slotIndex--] = null;
            v[0] = v[1] = v[2] = 0;
            return v;
        }
        return new int[3];
    }

    public static int[] newVector(int x, int y, int z) {
        int[] v = obtainVector();
        v[0] = x;
        v[1] = y;
        v[2] = z;
        return v;
    }

    public static int[] cloneVector(int[] v) {
        return newVector(v[0], v[1], v[2]);
    }

    public static void release(int[] v) {
        if (slots != null && v != null && v.length == 3 && slotIndex < slots.length - 1) {
            slots[++slotIndex] = v;
        }
    }

    public static void releaseVector(int[] v) {
        release(v);
    }

    public static void clearPool() {
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) slots[i] = new int[3];
            slotIndex = slots.length - 1;
        }
    }

    public static void clearCache() {
        lastResult = -1;
    }

    /** Copies src into dst. */
    public static void copyVector(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    /** Copies src into dst and returns dst (the source comes first, as in copyVector). */
    public static int[] copy(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        return dst;
    }

    public static int[] add(int[] a, int[] b, int[] out) {
        for (int i = 0; i < out.length; i++) out[i] = a[i] + b[i];
        return out;
    }

    public static int[] addVectors(int[] a, int[] b, int[] out) {
        return add(a, b, out);
    }

    public static int[] subtract(int[] a, int[] b, int[] out) {
        for (int i = 0; i < out.length; i++) out[i] = a[i] - b[i];
        return out;
    }

    public static int[] scale(int[] v, int s, int[] out) {
        for (int i = 0; i < out.length; i++) out[i] = mul(v[i], s);
        return out;
    }

    public static int[] scaleVector(int[] v, int s, int[] out) {
        return scale(v, s, out);
    }

    /** Rotates about the z axis (the x-y plane). */
    public static int[] rotate(int[] v, int angle, int[] out) {
        int c = cos(angle), s = sin(angle);
        int x = mul(v[0], c) - mul(v[1], s);
        int y = mul(v[0], s) + mul(v[1], c);
        out[0] = x;
        out[1] = y;
        if (out.length > 2 && v.length > 2) out[2] = v[2];
        return out;
    }

    /** Rotates about the y axis (the x-z plane). */
    public static int[] rotateYaw(int[] v, int angle, int[] out) {
        int c = cos(angle), s = sin(angle);
        int x = mul(v[0], c) + mul(v[2], s);
        int z = mul(v[2], c) - mul(v[0], s);
        out[0] = x;
        out[1] = v[1];
        out[2] = z;
        return out;
    }

    /** Rotates about the x axis (the y-z plane). */
    public static int[] rotatePitch(int[] v, int angle, int[] out) {
        int c = cos(angle), s = sin(angle);
        int y = mul(v[1], c) - mul(v[2], s);
        int z = mul(v[1], s) + mul(v[2], c);
        out[0] = v[0];
        out[1] = y;
        out[2] = z;
        return out;
    }

    // ---- roadside object types (no type here has a paired, linked or typed sprite) ----------

    public static int getTrack(int type) {
        return 0;
    }

    public static int typeIndex(int type) {
        return -1;
    }

    public static int linkedIndex(int type) {
        return -1;
    }

    /** An object type from 21 on is left out of the frame while no sheet is loaded for it. */
    public static boolean isSkipped(byte type) {
        return type >= 21 && (type >= GameCanvas2.sprites.length || GameCanvas2.sprites[type] == null);
    }

    public static boolean isPickup(int type) {
        return false;
    }

    /** Sizes of the four backdrop layers, as 4096 fixed-point scales. */
    public static int[] computeSizes(GameCanvas2 canvas) {
        return new int[] {4096, 4096, 4096, 4096};
    }

    // ---- sprite sheet -------------------------------------------------------------------

    private static Hashtable sheets = new Hashtable();

    public Image image;
    public Image[] images;
    /** Per frame: image, x, y, w, h, dx, dy. */
    private short[][] frames;
    private short[] codes;
    private int scale = 4096;
    /** Animation state: [0] speed, [2] start frame, [3] loop, [9] animation, [10] ticks, [11] frame. */
    private int[] state;
    private boolean[] flags;

    /** Loads a sheet (cached by name until releaseCache); pngs is a comma-separated list. */
    public static MenuModel load(String uspac, String pngs) {
        String key = uspac + "|" + pngs;
        MenuModel m = (MenuModel) sheets.get(key);
        if (m == null) {
            m = new MenuModel(uspac, pngs, 4096, 4096, 4096, 0);
            sheets.put(key, m);
        }
        return m;
    }

    public static void releaseCache() {
        sheets.clear();
    }

    public static void releaseImages() {
        System.gc();
    }

    public MenuModel(String uspac, String pngs, int scale, int sizeX, int sizeY, int unused) {
        DataInputStream in = GameCanvas2.openStream(uspac);
        try {
            try {
                int n = in.readShort();
                frames = new short[n][7];
                for (int i = 0; i < n; i++) {
                    frames[i][0] = in.readByte();
                    for (int k = 1; k < 7; k++) frames[i][k] = in.readShort();
                }
                codes = new short[in.readShort()];
                for (int i = 0; i < codes.length; i++) codes[i] = in.readShort();
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(uspac + ": " + e);
        }
        int count = 1;
        for (int i = 0; i < pngs.length(); i++) if (pngs.charAt(i) == ',') count++;
        images = new Image[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = pngs.indexOf(',', start);
            if (end < 0) end = pngs.length();
            images[i] = GameCanvas2.loadImage(pngs.substring(start, end));
            start = end + 1;
        }
        image = images[0];
        this.scale = scale;
        initState();
    }

    /**
     * A one-frame texture from an 8-bit palette PNG: the canvas scales its pixels (4096 = 1.0)
     * and tints its palette towards color by strength before it is decoded.
     */
    public MenuModel(byte[] png, int stretchX, int stretchY, int color, int strength, boolean unused) {
        byte[] scaled = GameCanvas2.scaleImage(png, stretchX, stretchY);
        if (scaled == null) {
            scaled = png;
        }
        GameCanvas2.tintImage(scaled, color, strength);
        initSingle(Image.createImage(scaled, 0, scaled.length));
    }

    public MenuModel(int[] argb, int w, int h, boolean alpha) {
        initSingle(Image.createRGBImage(argb, w, h, alpha));
    }

    /** An animated instance over the frames and images of source (or else of panel). */
    public MenuModel(MenuModel source, MenuModel panel, int unused, boolean unused2) {
        MenuModel s = source != null ? source : panel;
        frames = s.frames;
        codes = s.codes;
        images = s.images;
        image = s.image;
        scale = s.scale;
        initState();
    }

    private void initSingle(Image img) {
        image = img;
        images = new Image[] {img};
        frames = new short[][] {{0, 0, 0, (short) img.getWidth(), (short) img.getHeight(), 0, 0}};
        codes = new short[] {1, 0, 1};
        initState();
    }

    private void initState() {
        state = new int[12];
        flags = new boolean[4];
    }

    private short[] frame(int index) {
        if (frames == null || frames.length == 0) return new short[7];
        if (index < 0 || index >= frames.length) index = 0;
        return frames[index];
    }

    /** Fills out with the frame's offset and size: dx, dy, w, h. */
    public int[] getFrameRect(int index, int[] out) {
        short[] f = frame(index);
        out[0] = f[5];
        out[1] = f[6];
        out[2] = f[3];
        out[3] = f[4];
        return out;
    }

    public int[] getFrameBounds(int index, int[] out) {
        return getFrameRect(index, out);
    }

    public int[] getFrameBounds(int index, int[] out, int unused) {
        return getFrameRect(index, out);
    }

    public int[] getFrameSize(int index, int[] out) {
        return getFrameRect(index, out);
    }

    public int[] getBounds(int index, int[] out) {
        return getFrameRect(index, out);
    }

    public int[] getTransformedBounds(int index, int[] out, int unused) {
        return getFrameRect(index, out);
    }

    /** Draws a frame with its offset at x, y; anim is -1 for a plain frame. */
    public void drawFrame(Graphics g, int index, int anim, int x, int y) {
        short[] f = frame(index);
        Image img = images != null && f[0] < images.length ? images[f[0]] : image;
        drawClipped(g, img, f[1], f[2], f[3], f[4], x + f[5], y + f[6]);
    }

    public void paintFrame(Graphics g, int index, int anim, int x, int y) {
        drawFrame(g, index, anim, x, y);
    }

    public void drawSprite(Graphics g, int index, int anim, int x, int y) {
        drawFrame(g, index, anim, x, y);
    }

    public void drawAnimated(Graphics g, int index, int anim, int x, int y, int unused) {
        drawFrame(g, index, anim, x, y);
    }

    /** Draws one w x h region of image number imageIndex, from row row, at x, y. */
    public void drawImageRegion(Graphics g, int imageIndex, int row, int w, int h, int column, int x, int y) {
        Image img = images != null && imageIndex < images.length ? images[imageIndex] : image;
        drawClipped(g, img, column, row, w, h, x, y);
    }

    /** Draws frame 0 standing on x, y (centred); depth is the 4096 fixed-point distance. */
    public void drawObject(Graphics g, int x, int y, int depth, MenuModel[] models, int a, int b, int c, int d, int strength) {
        short[] f = frame(0);
        drawFrame(g, 0, -1, x - (f[3] >> 1) - f[5], y - f[4] - f[6]);
    }

    public void drawSprite(Graphics g, int x, int y, int depth, MenuModel[] models, int a, int b, int c, int d, int strength) {
        drawObject(g, x, y, depth, models, a, b, c, d, strength);
    }

    private static void drawClipped(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        if (img == null || sx < 0 || sy < 0) return;
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Height (true) or depth of frame 0 in world units. */
    public int extent(boolean height) {
        short[] f = frame(0);
        return (height ? f[4] : f[3]) * scale >> 4;
    }

    /** World rectangle of the object at depth z and lateral position x: x, z, width, depth. */
    public int[] bounds(int[] out, int z, int x) {
        int w = extent(false);
        out[0] = x - (w >> 1);
        out[1] = z;
        out[2] = w;
        out[3] = w;
        return out;
    }

    public int getStep(boolean unused) {
        return extent(false);
    }

    public MenuModel getAnimation() {
        return null;
    }

    public MenuModel getSprite() {
        return this;
    }

    public short[] getCodes() {
        return codes;
    }

    public static int tableBase(short[] codes) {
        return 1;
    }

    public Object getData() {
        return frames;
    }

    /** For each of count frames, its four corners as x, y pairs (n is the frame-count limit). */
    public static void buildGrid(Object data, int[][] out, int count, int n) {
        short[][] f = (short[][]) data;
        for (int i = 0; i < count && i < out.length; i++) {
            short[] r = f.length == 0 ? new short[7] : f[Math.min(i, Math.min(n, f.length) - 1)];
            out[i] = new int[] {r[5], r[6], r[5] + r[3], r[6], r[5], r[6] + r[4], r[5] + r[3], r[6] + r[4]};
        }
    }

    /**
     * Starts animation anim from frame start, one frame per update; loop 1 repeats it, loop 0
     * plays it once and then raises flag 2. With keep, the animation already playing goes on.
     */
    public void setAnimation(int anim, int loop, int start, boolean keep) {
        if (anim < 0 || anim >= codes[0]) anim = 0;
        state[3] = loop;
        if (keep && state[9] == anim && state[0] != 0 && !flags[2]) {
            return;
        }
        state[9] = anim;
        state[0] = 1;
        state[2] = start;
        state[11] = start;
        flags[2] = false;
    }

    public void setAnim(int anim, int speed, int start, boolean loop) {
        setAnimation(anim, speed, start, loop);
    }

    public void update() {
        for (int i = 0; i < state[0]; i++) advance();
    }

    public void advance() {
        int count = codes.length > 2 ? codes[tableBase(codes) + (state[9] << 1) + 1] : 1;
        if (state[11] + 1 < count) {
            state[11]++;
        } else if (state[3] != 0) {
            state[11] = 0;
        } else {
            flags[2] = true;
        }
    }

    /** A page's state (see items), or else the animation state. */
    public int[] getState() {
        return items != null ? (int[]) items[0] : state;
    }

    public boolean[] getFlags() {
        return flags;
    }

    private int currentFrame() {
        return codes.length > 2 ? codes[tableBase(codes) + (state[9] << 1)] + state[11] : 0;
    }

    /** Offset and index of the current frame: dx, dy, frame. */
    public int[] getFrameInfo() {
        short[] f = frame(currentFrame());
        return new int[] {f[5], f[6], currentFrame()};
    }

    public void paint(Graphics g, int x, int y, int depth) {
        drawFrame(g, currentFrame(), -1, x, y);
    }

    // ---- bitmap font --------------------------------------------------------------------

    private static Hashtable fonts = new Hashtable();

    private int fontId = -1;
    private short[] glyphs;
    private int glyphHeight;

    /** A handle on the font bound to id; its glyphs may be loaded later by loadFont. */
    public MenuModel(int id, boolean unused) {
        fontId = id;
    }

    public static void loadFont(int[] ids, String fontFile, String png) {
        MenuModel font = new MenuModel(-1, false);
        DataInputStream in = GameCanvas2.openStream(fontFile);
        try {
            try {
                font.glyphHeight = in.readShort();
                font.glyphs = new short[in.readShort() * 5];
                for (int i = 0; i < font.glyphs.length; i += 5) {
                    font.glyphs[i] = (short) in.readChar();
                    for (int k = 1; k < 5; k++) font.glyphs[i + k] = in.readShort();
                }
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(fontFile + ": " + e);
        }
        font.image = GameCanvas2.loadImage(png);
        for (int i = 0; i < ids.length; i++) fonts.put(new Integer(ids[i]), font);
    }

    private MenuModel glyphSource() {
        MenuModel f = (MenuModel) fonts.get(new Integer(fontId));
        return f != null ? f : this;
    }

    private int glyph(char c) {
        short[] gl = glyphSource().glyphs;
        if (gl != null) {
            for (int i = 0; i < gl.length; i += 5) if (gl[i] == c) return i;
        }
        return -1;
    }

    public int getLineHeight() {
        MenuModel f = glyphSource();
        return f.glyphs != null ? f.glyphHeight : 10;
    }

    public int lineHeight() {
        return getLineHeight();
    }

    public int getHeight() {
        return getLineHeight();
    }

    private int charWidth(char c) {
        int i = glyph(c);
        return i < 0 ? getLineHeight() >> 1 : glyphSource().glyphs[i + 3];
    }

    public int subCharsWidth(char[] text, int offset, int length) {
        int w = 0;
        for (int i = offset; i < offset + length; i++) w += charWidth(text[i]);
        return w;
    }

    public int substringWidth(char[] text, int offset, int length) {
        return subCharsWidth(text, offset, length);
    }

    public int charsWidth(char[] text) {
        return text == null ? 0 : subCharsWidth(text, 0, text.length);
    }

    public int stringWidth(char[] text) {
        return charsWidth(text);
    }

    public int textWidth(char[] text) {
        return charsWidth(text);
    }

    public int getTextWidth(char[] text) {
        return charsWidth(text);
    }

    /** Draws length chars from offset; anchor is a MIDP Graphics anchor (default TOP|LEFT). */
    public void drawSubChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        if (text == null) return;
        int w = subCharsWidth(text, offset, length);
        if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= getLineHeight() >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= getLineHeight();
        MenuModel f = glyphSource();
        for (int i = offset; i < offset + length; i++) {
            int gi = glyph(text[i]);
            if (gi >= 0) {
                drawClipped(g, f.image, f.glyphs[gi + 1], f.glyphs[gi + 2], f.glyphs[gi + 3], f.glyphs[gi + 4], x, y);
            }
            x += charWidth(text[i]);
        }
    }

    public void drawSubstring(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        drawSubChars(g, text, offset, length, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
        if (text != null) drawSubChars(g, text, 0, text.length, x, y, anchor);
    }

    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        drawChars(g, text, x, y, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) drawChars(g, text.toCharArray(), x, y, anchor);
    }

    // ---- menu page ----------------------------------------------------------------------

    /**
     * [0] the page state (int[]: [0] id, [1] layout, [2] selection, [3] focus, [5] duration and
     * [6] timeout in ms (-1: none), [7] scroll, [8] and [9] targets of the soft keys, [10] first
     * selectable item, [11] end of the selectable items (0: all)), [1] item texts (char[][][]),
     * [2] item ids, [3] item targets, [4] and [5] soft-key labels, [6] extra data.
     */
    public Object[] items;
    /** [6] the wrapped title, [7] extra lines. */
    public char[][][] textBlocks;
    public int entryCount;
    public String[] names;
    public int[] scores;
    public int playerRank;
    public int total;

    public MenuModel(boolean a, boolean b, boolean c) {
        items = new Object[8];
        items[0] = new int[12];
        ((int[]) items[0])[2] = -1;
        ((int[]) items[0])[5] = -1;
        ((int[]) items[0])[6] = -1;
        items[1] = new char[0][][];
        items[2] = new int[0];
        items[3] = new int[0];
        textBlocks = new char[8][][];
    }


    public int[] getInfo() {
        return (int[]) items[0];
    }

    public int[] getCursor() {
        return (int[]) items[0];
    }

    public int[] getProperties() {
        return (int[]) items[0];
    }

    public int[] getPosition() {
        return (int[]) items[0];
    }

    public int[] getLayout() {
        return (int[]) items[0];
    }

    public int[] stateValues() {
        return (int[]) items[0];
    }

    /** The wrapped lines of each item. */
    public char[][][] getTextBlocks() {
        return (char[][][]) items[1];
    }

    public char[][][] getLines() {
        return (char[][][]) items[1];
    }

    public char[][][] getItems() {
        return (char[][][]) items[1];
    }

    public char[][][] getTable() {
        return (char[][][]) items[1];
    }

    public char[][][] getBlocks() {
        return (char[][][]) items[1];
    }

    public char[][] getTitleLines() {
        return textBlocks[6];
    }

    public int getItemCount() {
        return ((int[]) items[2]).length;
    }

    public int itemCount() {
        return getItemCount();
    }

    public int getRowCount() {
        return getItemCount();
    }

    public int getRowKind(int row) {
        return ((int[]) items[3])[row];
    }

    /** The id of the selected item (what the menus' handlers compare), or -1. */
    public int getSelectedIndex() {
        return getSelectedItem();
    }

    /** The id of the selected item, or -1. */
    public int getSelectedItem() {
        int s = ((int[]) items[0])[2];
        int[] ids = (int[]) items[2];
        return s >= 0 && s < ids.length ? ids[s] : -1;
    }

    public int getSelected() {
        return getSelectedItem();
    }

    /** Selects item index; past the last item, index is an item's id (page 45's rows are ids 5 to 9). */
    public void setSelection(int index) {
        int[] ids = (int[]) items[2];
        for (int i = 0; index >= ids.length && i < ids.length; i++) {
            if (ids[i] == index) index = i;
        }
        ((int[]) items[0])[2] = index;
    }

    /** Selects item index; -1 selects the page's first selectable item (state[10]). */
    public void selectIndex(int index) {
        setSelection(index < 0 ? ((int[]) items[0])[10] : index);
    }

    public void setFocus(int index) {
        ((int[]) items[0])[3] = index;
    }

    /** Scrolls to line; -1 scrolls to the top. */
    public void scrollTo(int line) {
        ((int[]) items[0])[7] = Math.max(line, 0);
    }

    /** The first line to show so that item index stays in view (all items fit: 0). */
    public int scrollFor(int index) {
        return 0;
    }

    public void reset() {
        ((int[]) items[0])[7] = 0;
    }

    /** Starts the page's display timers afresh. */
    public void refresh() {
        ((int[]) items[0])[5] = -1;
        ((int[]) items[0])[6] = -1;
    }

    public void setChars(char[] text, int code) {
        items[4] = text;
        ((int[]) items[0])[8] = code;
    }

    public void setData(Object data, int code) {
        items[5] = data;
        ((int[]) items[0])[9] = code;
    }

    public void setFirstButton(char[] label, int target) {
        setChars(label, target);
    }

    public void setSecondButton(char[] label, int target) {
        setData(label, target);
    }

    public char[] getLeftSoftKey() {
        return (char[]) items[4];
    }

    public char[] getMessageText() {
        return getLeftSoftKey();
    }

    public char[] getRightSoftKey() {
        return (char[]) items[5];
    }

    public char[] getFooterText() {
        return getRightSoftKey();
    }

    /** The target of the soft key that shows label, or -1. */
    public int targetFor(Object label) {
        if (label != null && label == items[4]) return ((int[]) items[0])[8];
        if (label != null && label == items[5]) return ((int[]) items[0])[9];
        return -1;
    }

    public void setItemFlag(int item, int flag) {
        ((int[]) items[3])[item] = flag;
    }

    /** Only items first to last - 1 can be selected. */
    public void setRange(int first, int last) {
        ((int[]) items[0])[10] = first;
        ((int[]) items[0])[11] = last;
    }

    public void setDuration(int ms) {
        ((int[]) items[0])[5] = ms;
    }

    public void setTimeout(int ms) {
        ((int[]) items[0])[6] = ms;
    }

    // ---- community client ---------------------------------------------------------------
    // Each request is a POST to the descriptor's OPERATORCOMMUNITYURL, sent on a thread of its
    // own while the canvas shows its wait page (37). Body: writeUTF request name, player name,
    // language code and text, then writeInt two numbers. Reply: int status (above 0: done), int n,
    // n x UTF. The answer goes back to the canvas; a failed request ends the wait page's timer, so
    // the canvas shows its own error page for the job.

    /** Set when the canvas stops waiting for this client (stopWorker); a late answer is dropped. */
    public boolean cancelled;

    /** Language code sent with community requests. */
    public static String locale;

    public static void loadLocale(GameMidlet midlet, String code) {
        locale = code;
    }

    /** The handset's language, when no game language is chosen. */
    public static void loadLocale(GameMidlet midlet) {
        locale = System.getProperty("microedition.locale");
    }

    public MenuModel(boolean unused) {
    }

    /** Asks for the player's community name: known, it is welcomed; else it is to register. */
    public void connect(GameCanvas2 canvas) {
        post("MotoGPProfile", null, null, 0, 0, canvas);
    }

    public void requestProfile(GameCanvas2 canvas) {
        connect(canvas);
    }

    /** Registers the name (with a password where the operator asks one) or logs in with it. */
    public void sendLogin(String name, String password, GameCanvas2 canvas) {
        post("MotoGPLogin", name, password, 0, 0, canvas);
    }

    public void submitLogin(String name, String password, GameCanvas2 canvas) {
        sendLogin(name, password, canvas);
    }

    public void sendRating(int rating, String comment, GameCanvas2 canvas) {
        post("MotoGPRate", null, comment, rating, 0, canvas);
    }

    public void submitRating(int rating, String comment, GameCanvas2 canvas) {
        sendRating(rating, comment, canvas);
    }

    /** Asks for count leaderboard rows from row first. */
    public void requestList(String filter, int first, int count, GameCanvas2 canvas) {
        post("MotoGPList", null, filter, first, count, canvas);
    }

    /** Asks for the player's name as the community now holds it. */
    public void requestUpdate(GameCanvas2 canvas) {
        post("MotoGPUpdate", null, null, 0, 0, canvas);
    }

    /** Submits a result (score) with its text. */
    public void show(int score, String text, String text2, GameCanvas2 canvas) {
        post("MotoGPScore", null, text, score, 0, canvas);
    }

    private void post(final String request, final String name, final String text, final int a, final int b, final GameCanvas2 canvas) {
        new Thread() {
            public void run() {
                int status = -1;
                String[] reply = null;
                HttpConnection c = null;
                DataOutputStream out = null;
                DataInputStream in = null;
                try {
                    c = (HttpConnection) Connector.open(GameMidlet.instance.getAppProperty("OPERATORCOMMUNITYURL"));
                    c.setRequestMethod(HttpConnection.POST);
                    out = c.openDataOutputStream();
                    out.writeUTF(request);
                    out.writeUTF(name != null ? name : new String(canvas.getDisplayText(false)));
                    out.writeUTF(locale != null ? locale : "");
                    out.writeUTF(text != null ? text : "");
                    out.writeInt(a);
                    out.writeInt(b);
                    out.close();
                    in = c.openDataInputStream();
                    status = in.readInt();
                    reply = new String[in.readInt()];
                    for (int i = 0; i < reply.length; i++) {
                        reply[i] = in.readUTF();
                    }
                } catch (Exception e) {
                    status = -1;
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        if (in != null) in.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        if (c != null) c.close();
                    } catch (Exception ignored) {
                    }
                }
                if (!cancelled) answer(request, status, reply, canvas);
            }
        }.start();
    }

    private void answer(String request, int status, String[] reply, GameCanvas2 canvas) {
        if (request.equals("MotoGPProfile") || request.equals("MotoGPLogin")) {
            // 1: a new name is registered (reply: the message); 2: a known name (reply: the name).
            if (status == 1 && request.equals("MotoGPLogin")) {
                canvas.startTextEntry(reply[0]);
            } else if (status > 0) {
                canvas.setTypedText(reply[0]);
            } else {
                canvas.handleCodeResult(status);
            }
        } else if (status <= 0) {
            canvas.currentPage.setDuration(0);
        } else if (request.equals("MotoGPRate")) {
            canvas.setScreen(46);
        } else if (request.equals("MotoGPList")) {
            // Reply: the player's rank (0: none), the number of players, then name and score pairs.
            playerRank = Integer.parseInt(reply[0]);
            total = Integer.parseInt(reply[1]);
            entryCount = (reply.length - 2) / 2;
            names = new String[entryCount];
            scores = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                names[i] = reply[2 + 2 * i];
                scores[i] = Integer.parseInt(reply[3 + 2 * i]);
            }
            canvas.setInfoFont(this);
        } else if (request.equals("MotoGPUpdate")) {
            canvas.setText(reply[0]);
            canvas.setInfoFont(this);
        } else {
            canvas.showTextPrompt(reply.length > 0 ? reply[0] : null);
        }
    }
}
