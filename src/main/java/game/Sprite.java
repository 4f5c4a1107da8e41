package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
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
    /** The fonts that can be had: entries from loadFont, slot 3 the heights each serves. */
    public static java.util.Vector fonts;
    /** A pack: its table of shorts and the images named with it. */
    private short[] shorts;
    public Image[] images;

    /** An empty menu table (the canvas's first), or a pack reader with nothing open yet. */
    public Sprite() {
        this(false);
    }

    /** A menu table. */
    public Sprite(boolean unused) {
        data = new Object[8];
        data[0] = new int[8];
    }

    /** The font of fonts that serves this height, else the default font. */
    public Sprite(int height, boolean bold) {
        systemFont = Font.getDefaultFont();
        for (int i = 0; fonts != null && i < fonts.size(); i++) {
            Object[] entry = (Object[]) fonts.elementAt(i);
            int[] heights = (int[]) entry[3];
            for (int j = 0; heights != null && j < heights.length; j++) {
                if (heights[j] == height) {
                    systemFont = (Font) entry[1];
                }
            }
        }
        if (bold) {
            systemFont = Font.getFont(systemFont.getFace(), systemFont.getStyle() | Font.STYLE_BOLD, systemFont.getSize());
        }
    }

    /**
     * A font entry: [0] its name, [1] the font, [2] unused, [3] the heights it serves. A name of
     * the form "/FACE_STYLE_SIZE" (e.g. "/PROPORTIONAL_PLAIN_LARGE") is a system font.
     */
    public static Object[] loadFont(String name) {
        String[] words = {"SYSTEM", "MONOSPACE", "PROPORTIONAL", "PLAIN", "BOLD", "ITALIC", "SMALL", "MEDIUM", "LARGE"};
        int[] values = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        int[] font = {Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM};
        for (int i = 0; i < words.length; i++) {
            if (name.indexOf(words[i]) >= 0) {
                font[i / 3] = values[i];
            }
        }
        return new Object[] {name, Font.getFont(font[0], font[1], font[2]), null, null};
    }

    /**
     * Opens a pack: a big-endian short count, then the shorts (3 header shorts: frames, parts,
     * rectangles; frame records of 7 shorts, parts of 4, rectangles of 5), and the images named
     * in the comma-separated list.
     */
    public static Sprite open(String name, String imageNames, short[] into) throws IOException {
        Sprite pack = new Sprite();
        DataInputStream in = openStream(name);
        try {
            short[] shorts = into;
            int count = in.readShort();
            if (shorts == null || shorts.length < count) {
                shorts = new short[count];
            }
            for (int i = 0; i < count; i++) {
                shorts[i] = in.readShort();
            }
            pack.shorts = shorts;
        } finally {
            in.close();
        }
        java.util.Vector images = new java.util.Vector();
        for (int start = 0; start <= imageNames.length();) {
            int end = imageNames.indexOf(',', start);
            if (end < 0) {
                end = imageNames.length();
            }
            images.addElement(readImage(imageNames.substring(start, end)));
            start = end + 1;
        }
        pack.images = new Image[images.size()];
        images.copyInto(pack.images);
        return pack;
    }

    public short[] readShorts() {
        return shorts;
    }

    /** Where the rectangles start: after the header, the frame records and the parts. */
    public static int indexOffset(short[] data) {
        return 3 + data[0] * 7 + data[1] * 4;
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

    public int getPrimaryAction() {
        return state()[PRIMARY];
    }

    public int getSecondaryAction() {
        return state()[SECONDARY];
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

    /** The target id of the selected entry, -1 while none is selected. */
    public int getChoice() {
        return getSelected() < 0 ? -1 : ((int[]) data[2])[getSelected()];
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

    /** The resource's bytes, or null when it is missing. */
    public static byte[] loadResource(String name) {
        try {
            return readResource(name);
        } catch (IOException e) {
            return null;
        }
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

    // The network helpers. A request is an HTTP POST to the descriptor's OPERATORCOMMUNITYURL:
    // writeUTF(its name), then its arguments; the reply is int status (above 0: done), int n,
    // then n x writeUTF. Any failure to reach the server counts as status -1.

    public static HttpConnection openConnection() throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(GameView.midlet().getAppProperty("OPERATORCOMMUNITYURL"));
        c.setRequestMethod(HttpConnection.POST);
        return c;
    }

    /** The request's body; version is the request format's, of which there is one. */
    public static DataOutputStream openOutput(HttpConnection c, int version) throws IOException {
        return c.openDataOutputStream();
    }

    /** The reply; opening it sends the request. */
    public static DataInputStream openInput(HttpConnection c) throws IOException {
        return c.openDataInputStream();
    }

    /** Sends a request (String arguments as UTF, null as "", Integer ones as int); returns the whole reply. */
    private static DataInputStream post(String request, Object[] args) throws IOException {
        HttpConnection c = openConnection();
        DataOutputStream out = null;
        InputStream in = null;
        try {
            out = openOutput(c, 1);
            out.writeUTF(request);
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Integer) {
                    out.writeInt(((Integer) args[i]).intValue());
                } else {
                    out.writeUTF(args[i] == null ? "" : (String) args[i]);
                }
            }
            in = openInput(c);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /** The request's status; the reply's first string, if any, goes to reply. */
    private static int call(String request, Object[] args, StringBuffer reply) {
        try {
            DataInputStream in = post(request, args);
            int status = in.readInt();
            if (in.readInt() > 0 && reply != null) {
                reply.append(in.readUTF());
            }
            return status;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The ranking from place first on, count places for name ("": the caller's): int n, n x UTF; null when it cannot be had. */
    public static DataInputStream download(int first, int count, String name) {
        try {
            DataInputStream in = post("M7Ranking", new Object[] {new Integer(first), new Integer(count), name});
            return in.readInt() > 0 ? in : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The caller's value of key (e.g. "nickname") as the server holds it. */
    public static int queryText(String key, StringBuffer reply) {
        return call("M7Query", new Object[] {key}, reply);
    }

    public static int sendScore(int score, String token) {
        return call("M7SubmitScore", new Object[] {new Integer(score), token}, null);
    }

    /** Registers the caller's name (with argument, a second text where the operator asks one). */
    public static int submitText(String name, String argument, StringBuffer reply) {
        return call("M7Register", new Object[] {name, argument}, reply);
    }

    public static int sendRequest(int id, String field, String extra, StringBuffer reply) {
        return call("M7Request", new Object[] {new Integer(id), field, extra}, reply);
    }
}
