package unnamed;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {
    public static final short[] shortTable;

    volatile int state;

    volatile boolean running;

    public int width;

    public static short[] codeTable;

    // Lazily built CRC-32 lookup table
    public static int[] scores;

    public int[] bestTimes;

    int[][] bestPositions;

    protected short[] baseNotes;

    protected short[] itemCounts;

    private short[] costs;

    private short[] dragTable;

    public boolean fastMode;

    private int sideTarget;

    private int aheadIndex;

    private int cursorY3;

    private int boostFlag;

    private boolean dirty4;

    private int tickCount;

    private short[] defaults;

    private int behindIndex;

    private boolean confirmed;

    private boolean bonusActive;
    protected char[] charBuffer;
    private int lastChoice;
    public boolean fullscreen;
    private int remainingTime;
    private int hasBonus;
    private MenuModel dialog;
    private Vector menuItems;
    boolean advancedMode;
    public MenuModel currentPage;

    public GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.dragTable = readShortArray(6, "");
        this.tickCount = 0;
        this.boostFlag = 0;
        this.dirty4 = false;
        this.sideTarget = 0;
        this.aheadIndex = 0;
        this.cursorY3 = 0;
        this.behindIndex = -1;
        this.lastChoice = -1;
        this.defaults = readShortArray(0, "");
    }

    public GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.itemCounts = new short[18];
        this.bestTimes = new int[4];
        this.costs = readShortArray(63, "");
        this.fastMode = true;
        this.charBuffer = new char[8];
        this.remainingTime = 600000;
        this.hasBonus = 0;
        this.fullscreen = false;
        this.bonusActive = false;
        this.confirmed = false;
    }

    public final MenuModel buildResult() {
        int index;
        int[] entry;
        char[][] itemMap;
        if (this.menuItems != null) {
            MenuModel model = this.dialog;
            int count = this.menuItems.size() / 2;
            char[][][] maps = new char[count][0][0];
            model.slots[1] = maps;
            int[] ids = new int[count];
            model.slots[2] = ids;
            int[] flags = new int[count];
            for (int i = 0; i < count; i++) {
                flags[i] = -1;
            }
            index = 0;
            model.slots[3] = flags;
            for (; index < this.menuItems.size(); index += 2) {
                entry = (int[]) this.menuItems.elementAt(index + 1);
                MenuModel model1 = this.dialog;
                itemMap = (char[][]) this.menuItems.elementAt(index);
                int id = entry[0];
                char[][][] maps1 = (char[][][]) model1.slots[1];
                int slot = index / 2;
                maps1[slot] = itemMap;
                ((int[]) model1.slots[2])[slot] = id;
                MenuModel model2 = this.dialog;
                int value = entry[1];
                ((int[]) model2.slots[3])[index / 2] = value;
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
            if (!this.advancedMode) {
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
}
