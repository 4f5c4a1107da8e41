package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class under three names (Sprite, PackFile, MenuModel): a menu table built by GameView,
 * a font, and the readers of resources, packs and the network.
 * Table slots: 0 int[] state, 1 char[][][] entry lines, 2 int[] entry targets, 3 int[] next
 * scenes, 4 and 5 the primary and secondary action data, 6 char[][] title lines, 7 spare.
 */
public class Sprite {
    private static final int STYLE = 0, PRIMARY = 1, SECONDARY = 2, SELECTED = 3, SCROLL = 4, DELAY = 5, TIMEOUT = 6, TOP = 7;

    public Object[] data;
    private Font systemFont;

    /** A menu table. */
    public Sprite(boolean unused) {
        data = new Object[8];
        data[0] = new int[8];
    }

    /** A font of the given height; the bitmap font images are not in the tree, so a system font draws. */
    public Sprite(int height, boolean bold) {
        int size = height >= 20 ? Font.SIZE_LARGE : height >= 14 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        systemFont = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
    }

    private int[] state() {
        return (int[]) data[0];
    }

    public int getStyle() {
        return state()[STYLE];
    }

    public void setStyle(int style) {
        state()[STYLE] = style;
    }

    public void setPrimaryAction(Object target, int action) {
        data[4] = target;
        state()[PRIMARY] = action;
    }

    public void setSecondaryAction(Object target, int action) {
        data[5] = target;
        state()[SECONDARY] = action;
    }

    public int getSelected() {
        return state()[SELECTED];
    }

    public void setSelected(int index) {
        state()[SELECTED] = index;
    }

    public void setScroll(int scroll) {
        state()[SCROLL] = scroll;
    }

    /** Puts the selection and scroll back inside the entries after a change. */
    public void update() {
        int count = getItemCount();
        int[] s = state();
        if (s[SELECTED] >= count) {
            s[SELECTED] = count - 1;
        }
        if (s[SCROLL] >= count) {
            s[SCROLL] = count - 1;
        }
        s[TOP] = Math.max(s[SCROLL], 0);
    }

    /** The target id of the selected entry. */
    public int getChoice() {
        return ((int[]) data[2])[getSelected()];
    }

    /** How long the screen waits before it reacts, in ms. */
    public void setDelay(int ms) {
        state()[DELAY] = ms;
    }

    /** How long the screen stays before it moves on by itself, in ms. */
    public void setTimeout(int ms) {
        state()[TIMEOUT] = ms;
    }

    public int getItemCount() {
        return data[1] == null ? 0 : ((char[][][]) data[1]).length;
    }

    public char[][][] getRows() {
        return (char[][][]) data[1];
    }

    public char[][] getTitles() {
        return (char[][]) data[6];
    }

    public int getHeight() {
        return systemFont.getHeight();
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return systemFont.charsWidth(chars, offset, length);
    }

    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        g.setFont(systemFont);
        g.drawChars(chars, offset, length, x, y, anchor);
    }

    public int charsWidth(char[] chars, int length) {
        return charsWidth(chars, 0, length);
    }

    public void drawChars(Graphics g, char[] chars, int length, int x, int y, int anchor) {
        drawChars(g, chars, 0, length, x, y, anchor);
    }

    public static InputStream openResource(String name) throws IOException {
        InputStream in = "".getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return in;
    }

    public static DataInputStream openStream(String name) throws IOException {
        return new DataInputStream(openResource(name));
    }

    public static byte[] readResource(String name) throws IOException {
        InputStream in = openResource(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The image, or null when it is missing. */
    public static Image readImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    // The network helpers: no server address is in the tree, so every call fails as offline.

    public static HttpConnection openConnection() throws IOException {
        throw new IOException("offline");
    }

    public static DataOutputStream openOutput(HttpConnection c, int version) throws IOException {
        throw new IOException("offline");
    }

    public static DataInputStream openInput(HttpConnection c) throws IOException {
        throw new IOException("offline");
    }

    /** A downloaded item, or null when it cannot be had. */
    public static DataInputStream download(int id, int version, String name) {
        return null;
    }

    /** Each call below returns a negative result: no connection. */
    public static int queryText(String key, StringBuffer reply) {
        return -1;
    }

    public static int sendScore(int score, String token) {
        return -1;
    }

    public static int submitText(String name, String argument, StringBuffer reply) {
        return -1;
    }

    public static int sendRequest(int id, String field, String extra, StringBuffer reply) {
        return -1;
    }
}
