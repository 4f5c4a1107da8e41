/*
 * Sets public static tables once when the class loads; the seed comes from RankingData.computeSeed
 * and is the only final field.
 */
package game;

public final class GameConfig extends RankingData {
    public static final int cipherSeed;
    public static int[] shiftTable;
    public static int[] maskTable;
    public static int[] keyA;
    public static int[] keyB;

    static {
        cipherSeed = RankingData.computeSeed(1459000, 3);
        shiftTable = new int[]{25, 16, 9, 4, 2, 0, 1, 1, 0, -1, -2, 1, 5, 12, 20, 27};
        maskTable = new int[]{9, 7, 7, 9, 11, 12, 16, 17, 16, 15, 12, 10, 8, 7, 7, 9};
        keyA = new int[]{-95, 1, -47, -28, -27, -23};
        keyB = new int[]{5, 8, -14, -17, -58, -53};
    }
}
