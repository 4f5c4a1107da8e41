package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * The tower game's data object, its roles told apart by constructor shape, with the shared
 * statics and the 16.16 fixed-point maths. A ranking download (RequestQueue2) is one of them.
 */
public class RankingData {
    /** The bytes of a downloaded ranking. */
    public byte[] bytes;

    public RankingData() {
    }

    /** A ranking download. */
    public RankingData(boolean a, boolean b, boolean c, boolean d, boolean e) {
    }

    /** Reads a downloaded ranking to its end; returns its length, or -1 when the read fails. */
    public int read(DataInputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                out.write(b);
            }
            bytes = out.toByteArray();
            return bytes.length;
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
}
