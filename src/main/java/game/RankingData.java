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
    public static int[] autoSteps;
    public static int[] autoStepsAlt;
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
    public static String[] bodies;
    public static int bonusCounter;
    public static RankingData closeImage;
    public static RankingData cornersFrame;
    public static RankingData cursorModel;
    public static int defaultMode;
    public static char[] defaultName;
    public static int defaultPos;
    public static int[] delayMax;
    public static int[] delayMin;
    public static int detailLevel;
    public static int dragRange;
    public static RankingData effectModel;
    public static RankingData emptyCell;
    public static int emptyPart;
    public static RankingData floorModel;
    public static RankingData frameCorner;
    public static int[] frameDelay;
    public static RankingData frameEdge;
    public static int[] frameMap;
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
    public static String[] infos;
    public static int[] itemIds;
    public static int[] jitter;
    public static int[] laneDepths;
    public static RankingData lightModel;
    public static int[][] limitTable;
    public static RankingData lnumImage;
    public static RankingData lowerTile;
    public static RankingData markerModel;
    public static int maxOffset;
    public static int[] maxSteps;
    public static int[] minSteps;
    public static String[] musicDirs;
    public static String[] musicFiles;
    public static String[] musicNames;
    public static String[] musicTypes;
    public static String[] names;
    public static RankingData navigatorImage;
    public static int[] offsetAX;
    public static int[] offsetAY;
    public static int[] offsetBX;
    public static int[] offsetBY;
    public static RankingData panelModel;
    public static int[] pathLength;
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
    public static int[] randomCells;
    public static int[] ranges;
    public static int[] rectAH;
    public static int[] rectAW;
    public static int[] rectAX;
    public static int[] rectAY;
    public static int[] rectBH;
    public static int[] rectBW;
    public static int[] rectBX;
    public static int[] rectBY;
    public static boolean[] reversing;
    public static RankingData sceneRoot;
    public static RankingData scrollArrow;
    public static int scrollOrigin;
    public static RankingData shadowEnv;
    public static RankingData shadowModel;
    public static RankingData sheet;
    public static RankingData sidesFrame;
    public static RankingData skyModel;
    public static int[] slotCounts;
    public static int[] slotH;
    public static int[] slotOffsetX;
    public static int[] slotOffsetY;
    public static int[] slotW;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] speedBase;
    public static int[][] stepTable;
    public static RankingData strip;
    public static int[] swayRange;
    public static RankingData tableEnv;
    public static RankingData tableModel;
    public static RankingData themeImage;
    public static String[] themePaths;
    public static String[] titleEnds;
    public static String[] titleStarts;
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
    public RankingData[] columns;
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
    public RankingData image;
    public int index;
    public boolean isLocked;
    public int kind;
    public int[] limits;
    public int lineCount;
    public RankingData linkedBoard;
    public boolean locked;
    public int mark;
    public RankingData marker;
    public int motion;
    public int moveCount;
    public int offset;
    public int[] offsets;
    public int[] origins;
    public RandomSource owner;
    public RankingData[] parts;
    public boolean pendingFlag;
    public int pivot;
    public int rangeEnd;
    public int rangeStart;
    public int rowCount;
    public RankingData[] rows;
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
    /** A downloaded ranking: its rows' names and scores. */
    public int scoreCount;
    public String[] scoreNames;
    public int[] scores;

    public RankingData() {
    }

    /** A ranking download. */
    public RankingData(boolean a, boolean b, boolean c, boolean d, boolean e) {
    }

    /** Reads a downloaded ranking (a count, then a name and a score a row); returns the count, or -1. */
    public int read(DataInputStream in) {
        try {
            int count = in.readInt();
            scoreNames = new String[count];
            scores = new int[count];
            for (int i = 0; i < count; i++) {
                scoreNames[i] = in.readUTF();
                scores[i] = in.readInt();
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
}
