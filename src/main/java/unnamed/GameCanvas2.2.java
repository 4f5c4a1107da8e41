package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {

    volatile boolean running;

    // ----- Static tables and constants -----
    public static final short[] hintText;
    public static final short[] shortTable;

    protected static int currentMode;
    private static boolean paused;
    private static short[] curveTable;
    private static boolean gameOver3;

    private static short[] introText;
    private static int[] spriteIds;
    private static int level;

    private static int mode;

    private static int baseValue;

    private static int lastMode2;

    private static short[][] speedCurve;

    private static boolean[] hiddenFlags;

    private static int[] slipLimits;

    private static int blinkPhase;

    private static int cursor2;

    public static short[] codeTable;

    public static int count;

    static int bonus5;
    static boolean soundOn2;

    static {
        // Initialize constants
        cursor2 = 0;
        mode = 0;
        lastMode2 = 0;

        introText = readShortArray(212,
                "");
        hintText = readShortArray(339,
                "");
        shortTable = readShortArray(84,
                "");
        codeTable = readShortArray(193,
                "");
        soundOn2 = true;
        spriteIds = new int[]{};
        slipLimits = new int[]{12288, 32768, 45056, 102400, 139264};
        curveTable = readShortArray(12,
                "");
        currentMode = 100;
        paused = false;
        gameOver3 = false;
        level = 0;
        baseValue = 0;
        bonus5 = 0;
        speedCurve = new short[][]{
                readShortArray(51,
                        ""),
                readShortArray(45,
                        ""),
                readShortArray(33,
                        ""),
                readShortArray(39,
                        ""),
                readShortArray(57,
                        "")
        };
        hiddenFlags = new boolean[105];
        count = 17;
        blinkPhase = -1;
        String[] blanks = {
                "",
                "",
                "",
                "",
                ""
        };
    }

}
