/*
 * Declares thirteen callbacks, each reporting one game or network event through int codes,
 * positions, text or RankingData records to the class that implements it.
 */
package game;

import java.util.Vector;

public interface GameListener {
    void onProgress(int ignored);

    void onError(int errorCode);

    void onScore(int count);

    void onLevel(int level);

    void onMove(int count, int level);

    void onDrop(int slotX, int slotY);

    void onMessage(int slotX, int slotY, String payload);

    void onNotice(int slotX, int slotY, String label);

    void onText(int scene, String firstValue);

    void onItem(int page, RankingData record, String label2, int label3);

    void onList(int listCount, Vector page);

    void onPair(int total, String pairValue, String pairKey);

    void onValue(int id, String text, int value);
}
