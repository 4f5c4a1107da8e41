/*
 * Runs a race-style game canvas whose track is a cyclic list of segments: indexMap gives each
 * segment's tile, and tileWidths, curveRadius and deltas give that tile's length, horizontal curve
 * and vertical slope. scrollTiles walks the segments a car has covered since its stored base
 * position and passes each track event it crosses to handleEvent. applyDrift, computeTrajectory
 * and computeSpriteOffset turn segment geometry into world and screen positions in 12-bit fixed
 * point, using pooled MenuModel vectors that are released before each method returns. Other
 * methods step menu animations from key state, seed level layouts, write save records "a" and "b",
 * and draw dialogs, soft keys and menus through MenuModel.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {
    volatile boolean running;
    volatile int loopState;
    public static final short[] shortTable;
    public static final short[] hintText;
    public int width;
    public int height;
    protected static int currentMode;
    protected static short[] globalTable;
    private static int blinkPhase;
    public static Random random;
    public static short[] codeTable;
    public static int count;
    public static int[] coefficients;
    public static int[] bestScores;
    public static int currentLevel;
    static int baseOffset;
    static int bonus5;
    static int boardSize;
    protected int[] bounds;
    protected int[] counts;
    protected boolean needsRepaint;
    protected short[] baseNotes;
    protected short[] itemCounts;
    protected boolean finished;
    protected int[][] gridValues;
    protected char[] charBuffer;
    protected int activeIndex;
    protected boolean extraSetting;
    protected int gridHeight;
    private MenuModel dialog;
    private int cellDistances[];
    private int tileWidths[];
    private int deltas[];
    private int curveRadius[];
    private byte flagTable[];
    /**
     * Track positions are reduced modulo this length, so a lap wraps back to zero.
     */
    private int cycleLength;
    private short carDamage[];
    private int gainOffset;
    private byte dataBlock[];
    private byte tileKeys[];
    private byte states[];
    private MenuModel fontInterface;
    private char labelOk[];
    private char backLabel[];
    private char okLabel[];
    private char labelBack[];
    private char labelMenu[];
    private char footerText2[];
    private char altLabel[];
    private int leftLabelWidth;
    private int leftLabelHeight;
    private int rightLabelWidth;
    private int rightLabelHeight;
    private MenuModel defaultMenu;
    private int lastOffset;
    private int scale;
    public boolean soundOn;
    public boolean canSaveState;
    public boolean canSaveOptions;
    public int bonusCoins;
    public int bestScore;
    public int maxStreak;
    /**
     * Each animation owns eight shorts: 0 current frame, 1 page step, 2 frame limit, 4 end, 5
     * previous frame, 6 alternate-key flag, 7 page-step flag.
     */
    public short animFrames[];
    public int activeSprite;
    public int riderBonusA[];
    public int failures[];
    public int coinsOwned;
    public boolean fastMode;
    public int lastSlot;
    public int bestTime;
    public int bestLevel;
    char nameBuffer[];
    int carCount;
    int[][] bestPositions;
    short[] cupPoints;
    int currentIndex;
    int difficultyLevel;
    int bonusCount;
    int bestScore2;
    String labelOne;
    String labelTwo;
    MenuModel boardView;
    int currentSegment;
    int lastTick;
    int[] fuelTable;
    int[] ammo;
    int[][] carStats;
    byte[] indexMap;
    int pendingMenu;
    /**
     * Eighteen entries, where -1 marks a slot not yet assigned by setLevelData.
     */
    int[] gridSeeds;
    int languageIndex;
    int bestScore3;

    public final void scrollTiles(int mode, int car) {
        // A car index of -1 is treated as car 0.
        if (car == -1) {
            car = 0;
        }
        int eventCount = this.states.length;
        int segmentCount = this.indexMap.length;
        int currentPos = this.getRow(car)[1] % this.cycleLength;
        int basePos = this.bestPositions[car][1] % this.cycleLength;
        // Moves a wrapped current position past the base position, so the covered span is
        // positive; with cycleLength 1000, base 950 and current 20, currentPos becomes 1020.
        if (currentPos < basePos) {
            currentPos += this.cycleLength;
        }
        int dist = 0;
        int startIdx = 0;
        int travelled = this.getRow(car)[1] - this.bestPositions[car][1];
        // Finds the first segment whose running total of widths passes basePos, then removes that
        // width so dist is the segment's start; with widths 300 and 400 and basePos 500, startIdx
        // is 1, dist is 300 and localDist becomes 200.
        for (int i = 0; i < segmentCount; ++i) {
            if ((dist += this.tileWidths[this.indexMap[i]]) > basePos) {
                startIdx = i;
                dist -= this.tileWidths[this.indexMap[i]];
                break;
            }
        }
        int tileIdx = this.indexMap[startIdx];
        int tileW = this.tileWidths[tileIdx];
        int localDist = basePos - dist;
        // These two checks apply only to cars other than 0 whose base lies in the last segment,
        // and only once base plus distance travelled reaches that segment's width.
        if (car != 0 && this.baseNotes[car] == 0 && startIdx == segmentCount - 1 && basePos + travelled >= tileW) {
            this.handleEvent(6, 0, car);
        }
        if (car != 0 && this.baseNotes[0] == this.carCount - 1 && startIdx == segmentCount - 1 && basePos + travelled >= tileW) {
            this.handleEvent(7, car, car);
        }
        // Brings localDist back inside a tile by stepping forward through segments, wrapping to
        // the first segment when needed.
        while (localDist >= tileW) {
            localDist -= tileW;
            tileIdx = this.indexMap[startIdx = (startIdx + 1) % segmentCount];
            tileW = this.tileWidths[tileIdx];
        }
        // i is the distance still to cover, measured from the start of the current segment. Unlike
        // the loop above, this one stops at the last segment instead of wrapping.
        int i = currentPos - dist;
        while (startIdx < segmentCount && i > 0) {
            int seg = Math.min(tileW, i);
            for (int j = 0; j < eventCount; ++j) {
                if (this.tileKeys[j] != tileIdx) continue;
                int pos = this.cellDistances[j];
                // An event fires when its offset in the tile lies between localDist and seg, with
                // both ends included.
                if (pos < localDist || pos > seg) continue;
                this.handleEvent(this.states[j], j + 1, car);
            }
            // Later segments are entered at their start, so their lower bound is zero.
            localDist = 0;
            i -= tileW;
            if (++startIdx == segmentCount) break;
            tileIdx = this.indexMap[startIdx];
            tileW = this.tileWidths[tileIdx];
        }
    }

    /**
     * Steps the frame of the active animation from the pressed keys.
     */
    public final void updateSprite() {
        if (this.activeSprite != -1) {
            int animBase = this.activeSprite << 3;  // Each animation has 8 slots

            // Slot 6 chooses which pair of key masks is tested; each mask is passed whole to
            // hasAnyUnlocked.
            boolean alternateKeys = (this.animFrames[animBase + 6] == 1);

            short currentFrame = this.animFrames[animBase];
            short frameLimit = this.animFrames[animBase + 2];
            short prevFrame = this.animFrames[animBase + 5];
            short animEnd = this.animFrames[animBase + 4];
            short animStep = this.animFrames[animBase + 1];
            boolean pageStep = (this.animFrames[animBase + 7] == 1);

            // Increase keys take priority over decrease keys, which take priority over the page
            // step. The frame is clamped to frameLimit going up and to 0 going down.
            int increaseKeys = alternateKeys ? 262208 : 65792;
            if (!this.hasAnyUnlocked(increaseKeys)) {
                int decreaseKeys = alternateKeys ? 131088 : 32772;
                if (!this.hasAnyUnlocked(decreaseKeys)) {
                    if (pageStep && this.hasAnyUnlocked(16416)) {
                        // A page step moves by animStep but never past animEnd - 1; with current
                        // 3, step 4 and end 10 the frame becomes 7.
                        if (currentFrame < animEnd - animStep) {
                            prevFrame = currentFrame;
                            currentFrame = (short) Math.min(currentFrame + animStep, animEnd - 1);
                        } else {
                            prevFrame = currentFrame;
                        }
                    }
                } else {
                    prevFrame = currentFrame;
                    currentFrame = (short) Math.max(currentFrame - 1, 0);
                }
            } else if (currentFrame < frameLimit) {
                prevFrame = currentFrame;
                currentFrame = (short) Math.min(currentFrame + 1, frameLimit);
            } else {
                prevFrame = currentFrame;
            }

            // Slot 5 receives the frame from before this step. It equals the new frame when a key
            // was held at a limit, and keeps its old value when no key was held.
            this.animFrames[animBase + 5] = prevFrame;
            this.animFrames[animBase] = currentFrame;
        }
    }

    /**
     * Advances the active animation by one step, stopping a step before its end.
     */
    public final void snapSprite() {
        // Unlike updateSprite there is no -1 check, so this must only be called while an animation
        // is active.
        int animBase = this.activeSprite << 3;

        short currentFrame = this.animFrames[animBase];
        short animEnd = this.animFrames[animBase + 4];
        short animStep = this.animFrames[animBase + 1];

        short targetFrame;
        if (currentFrame < animEnd - animStep) {
            // The cap is animEnd - animStep, not animEnd - 1; with current 3, step 4 and end 10
            // the frame becomes 6.
            targetFrame = (short) Math.min(currentFrame + animStep, animEnd - animStep);
        } else {
            targetFrame = currentFrame;
        }

        this.animFrames[animBase + 5] = currentFrame;
        this.animFrames[animBase] = targetFrame;
    }

    private int computeGain(boolean flag, int i, int j) {
        // Indexes past the board are clamped to the last entry.
        int k = Math.min(i, boardSize - 1);
        // The weight comes from the entry's damage, shifted into 12-bit fixed point, minus
        // lastTick. It is capped at 2048, and 4096 is passed with it to blendColor.
        int l = MenuModel.mulDiv((this.carDamage[k] << 12) - this.lastTick, 2048, 0x46000);
        if (l > 2048) {
            l = 2048;
        }
        // The segment's flag byte picks a four-colour group starting at coefficient 4, 8 or 12;
        // when both tested bits are set, the later test wins.
        byte byte0 = this.flagTable[this.dataBlock[k]];
        int i1 = 4;
        if (!flag) {
            if ((byte0 & 0x20) != 0) {
                i1 = 8;
            }
            // The byte is sign-extended, so this mask is non-zero exactly when bit 7 of the flag
            // byte is set.
            if ((byte0 & 0xffffff80) != 0) {
                i1 = 12;
            }
        } else {
            if ((byte0 & 0x10) != 0) {
                i1 = 8;
            }
            if ((byte0 & 0x40) != 0) {
                i1 = 12;
            }
        }
        // j % 4 picks a colour within the group, which is blended with coefficients[16].
        return blendColor(coefficients[i1 + j % 4], coefficients[16], 0, l, 4096);
    }

    private int getDirectionIndex() {
        // i is scale * 8, the outer half-width, and j is two fifteenths of it; with scale 15, i is
        // 120 and the inner threshold i - j is 104.
        int i = this.scale * 32768 >> 12;
        int j = (i << 1) / 15;
        int k = 0;
        byte byte0 = this.flagTable[this.currentRingByte()];
        // Between the inner and outer thresholds the result is 4 only when flag bit 1 is set (left
        // side) or flag bit 2 is set (right side).
        if (this.getFirstRow()[0] < (-(i - j))) {
            if ((byte0 & 1) != 0) {
                k = 4;
            }
        } else if (this.getFirstRow()[0] > i - j && (byte0 & 2) != 0) {
            k = 4;
        }
        // Past the outer threshold the result is 1, 2 or 3, chosen by that side's flag bits;
        // within it the result is k, either 0 or 4.
        if (this.getFirstRow()[0] < -i) {
            if ((byte0 & 4) != 0) {
                return 1;
            }
            if ((byte0 & 0x40) != 0) {
                return 2;
            }
            if ((byte0 & 0x10) == 0) {
                return 1;
            }

        } else if (this.getFirstRow()[0] > i) {
            if ((byte0 & 8) != 0) {
                return 1;
            }
            // Same sign-extension test as in computeGain, so this checks bit 7 of the flag byte.
            if ((byte0 & 0xffffff80) != 0) {
                return 2;
            }
            if ((byte0 & 0x20) == 0) {
                return 1;
            }

        } else {
            return k;
        }
        return 3;
    }

    // 25735 is 2*pi in 12-bit fixed point
    private int applyDrift(int i, int buf1[], int buf2[], int buf3[], int j) {
        // The returned yaw grows with distance j and shrinks as the curve radius grows, and it
        // takes the sign of the radius.
        int k = 0;

        if (this.curveRadius[i] != 0) {
            int l = this.curveRadius[i];
            k = MenuModel.mulDiv(j, 25735, MenuModel.fixedMul(Math.abs(l), 25735));
            if (l < 0) {
                k = -k;
            }
            // Only the segment at the current ring position records its yaw in lastOffset.
            if (i == this.currentRingByte()) {
                this.lastOffset = k;
            }
            // cp is a pooled copy of buf3 used as scratch while buf3 and buf1 are turned by the
            // same yaw; it is released once both are done.
            int cp[] = MenuModel.cloneVector(buf3);
            MenuModel.rotateYaw(cp, k, buf3);
            MenuModel.copyVector(buf1, cp);
            MenuModel.rotateYaw(cp, k, buf1);
            MenuModel.releaseVector(cp);
        }

        if (this.deltas[i] != 0) {
            int i1 = this.deltas[i];
            int j1 = MenuModel.mulDiv(j, 25735, MenuModel.fixedMul(Math.abs(i1), 25735));
            // Pitch takes the opposite sign to the slope, and unlike the yaw it is not returned.
            if (i1 > 0) {
                j1 = -j1;
            }
            int cp[] = MenuModel.cloneVector(buf3);
            MenuModel.rotatePitch(cp, j1, buf3);
            MenuModel.copyVector(buf2, cp);
            MenuModel.rotatePitch(cp, j1, buf2);
            MenuModel.releaseVector(cp);
        }
        return k;
    }

    private void computeTrajectory(int i, int buf1[], int buf2[], int buf3[], int buf4[], int buf5[], int k, int l, int i1, int j1, long l1, int buf6[]) {
        // The end point in buf5 is buf1 plus buf4, buf2 and buf3, each scaled by its own factor.
        int k1 = computeScaled(i, k, l, j1, false);
        int scaledBuf[] = MenuModel.newVector(0, 0, 0);
        MenuModel.scaleVector(buf4, k1, scaledBuf);
        int cp1[] = scaledBuf;
        int l2 = computeDelta(i, k1, i1);
        int deltaBuf[] = MenuModel.newVector(0, 0, 0);
        MenuModel.scaleVector(buf2, l2, deltaBuf);
        int i3 = smoothDelta(i, k1, l1);
        int cp3[] = MenuModel.newVector(0, 0, 0);
        MenuModel.scaleVector(buf3, i3, cp3);
        int cp2[] = cp3;
        MenuModel.addVectors(cp1, deltaBuf, buf5);
        MenuModel.addVectors(buf5, cp2, buf5);
        MenuModel.addVectors(buf1, buf5, buf5);
        // cp1 and cp2 alias the scaled vectors, so these three calls release every pooled vector
        // taken above.
        MenuModel.releaseVector(cp1);
        MenuModel.releaseVector(deltaBuf);
        MenuModel.releaseVector(cp2);
        if (this.curveRadius[i] != 0) {
            // The curve centre lies along buf2 at the signed radius from buf1; gainOffset records
            // the angle of buf1 around that centre.
            int centerZ = buf1[2] + MenuModel.fixedMul(buf2[2], this.curveRadius[i]);
            int centerX = buf1[0] + MenuModel.fixedMul(buf2[0], this.curveRadius[i]);
            int radius = Math.abs(this.curveRadius[i]);
            this.gainOffset = MenuModel.toAngle(MenuModel.fixedDiv(buf1[2] - centerZ, radius), false);

            // When the step from buf1 to buf5 crosses the centre's x, buf6 is placed on the circle
            // at a distance of radius from the centre in z, and its height is interpolated using
            // the angle left to a quarter turn.
            if ((buf1[0] >= centerX && centerX >= buf5[0] || buf1[0] <= centerX && centerX <= buf5[0]) && (buf1[2] >= centerZ || centerZ <= buf5[2])) {
                int remainingAngle = Math.abs(6433 - this.gainOffset);
                int tileAngle = MenuModel.fixedDiv(this.tileWidths[i], radius);
                buf6[2] = centerZ + Math.abs(this.curveRadius[i]);
                buf6[0] = centerX;
                buf6[1] = interpolateLong(buf1[1], buf5[1], 0, remainingAngle, tileAngle);
            } else {
                MenuModel.copyVector(buf5, buf6);
            }
        } else {
            MenuModel.copyVector(buf5, buf6);
        }
    }

    private void computeSpriteOffset(int buf1[], int buf2[], int i, int j, int k, int buf3[], int buf4[], int buf5[], int buf6[]) {
        if (i == this.indexMap[this.currentSegment]) {
            // On the current segment, distances are measured from lastTick rather than from the
            // segment start.
            j -= this.lastTick;
        }
        // The slope squared, in 12-bit fixed point, feeds smoothDelta for the height term.
        long l = this.deltas[i] * (long) this.deltas[i] >> 12;
        if (this.curveRadius[i] != 0) {
            int i1 = this.curveRadius[i];
            // j1 is the arc angle. k1 and k2 are the forward offsets on the centre line and on the
            // line shifted sideways by k, and l2 is the sideways offset from the same arc.
            int j1 = MenuModel.fixedDiv(j, Math.abs(i1));
            int k1 = Math.abs(i1 * MenuModel.sin(j1) >> 12);
            int j2 = i1 - k;
            int k2 = Math.abs(j2 * MenuModel.sin(j1) >> 12);
            int l2 = i1 - MenuModel.fixedMul(j2, MenuModel.cos(j1));

            // 6433 is pi/2 in 12-bit fixed point
            if (j1 > 6433) {
                k1 = Math.abs(i1 * MenuModel.sin(6433) >> 12);
                k2 = Math.abs(MenuModel.fixedMul(j2, MenuModel.sin(6433)));
                l2 = i1 - MenuModel.fixedMul(j2, MenuModel.cos(6433)) + (j2 * (j1 - 6433) >> 12);
            }

            int cp1[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf6, k2, cp1);
            int cp4[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf4, l2, cp4);
            int l3 = smoothDelta(i, k1, l);
            int cp5[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf5, l3, cp5);
            MenuModel.addVectors(cp1, cp5, cp1);
            MenuModel.releaseVector(cp5);
            MenuModel.addVectors(cp1, cp4, cp1);
            MenuModel.addVectors(cp1, buf3, cp1);

            if (buf2 != null) {
                buf2[0] = cp1[0];
                // World height is lifted by 16384 - baseOffset, and the same lift is used for
                // projection.
                buf2[1] = cp1[1] + 16384 - baseOffset;
                buf2[2] = cp1[2];
            }
            buf1[2] = cp1[2];
            buf1[0] = projectX(cp1[0], cp1[2]);
            // buf1 holds the projected screen coordinates plus the depth; buf2 is optional and
            // gets the world position.
            buf1[1] = fromScreenX(cp1[1] + 16384 - baseOffset, cp1[2]);

            MenuModel.releaseVector(cp4);
            MenuModel.releaseVector(cp1);
        } else {
            int cp1[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf6, j, cp1);

            int i1 = smoothDelta(i, j, l);
            int cp2[] = MenuModel.obtainVector();
            MenuModel.scaleVector(buf5, i1, cp2);
            MenuModel.addVectors(cp1, cp2, cp1);
            MenuModel.releaseVector(cp2);
            MenuModel.addVectors(cp1, buf3, cp1);

            // On a straight segment, the offset k is applied at right angles to buf6 in the x-z
            // plane: buf6[2]*k goes to x and -buf6[0]*k goes to z.
            int j1 = buf6[2] * k >> 12;
            int k1 = (-buf6[0] * k) >> 12;
            cp1[2] += k1;

            if (buf2 != null) {
                buf2[0] = cp1[0] + j1;
                buf2[1] = cp1[1] + 16384 - baseOffset;
                buf2[2] = cp1[2];
            }

            buf1[0] = projectX(cp1[0] + j1, cp1[2]);
            buf1[1] = fromScreenX(cp1[1] + 16384 - baseOffset, cp1[2]);
            buf1[2] = cp1[2];

            MenuModel.releaseVector(cp1);
        }
    }

    public final void setLevelData(int level, int buf[]) {
        // The seeds are rebuilt when level is -1, when a buffer is supplied, or when there is no
        // buffer and lastSlot is -1. Otherwise the existing seeds and currentLevel are kept.
        if(level == -1 || buf == null && this.lastSlot == -1 || buf != null) {
            this.gridSeeds = new int[18];
            for(int i = 0; i < 18; i++)
                this.gridSeeds[i] = -1;

            if(buf == null) {
                // The level's triple from shortTable fills the first three slots; the remaining 15
                // values are placed into free slots chosen by randomRange, retrying until an empty
                // slot comes up.
                int l = (codeTable[level] * 3);  // 3 entries per level
                this.gridSeeds[0] = shortTable[l];
                this.gridSeeds[1] = shortTable[l + 1];
                this.gridSeeds[2] = shortTable[l + 2];
                int ai[] = new int[18];
                for(int i1 = 0; i1 < 18; i1++)
                    ai[i1] = i1;

                ai[this.gridSeeds[0]] = -1;
                ai[this.gridSeeds[1]] = -1;
                ai[this.gridSeeds[2]] = -1;
                for(int j1 = 0; j1 < 18; j1++)
                    if(ai[j1] != -1) {
                        int k1;
                        do
                            k1 = randomRange(2, 18);
                        while(this.gridSeeds[k1] != -1);
                        this.gridSeeds[k1] = j1;
                        ai[j1] = -1;
                    }
            } else {
                // A supplied buffer must hold at least 18 seeds.
                for(int j = 0; j < 18; j++)
                    this.gridSeeds[j] = buf[j];
            }
            currentLevel = 0;
        }
        // Targets start at 115% of the level's ammo value and rise by 2000 per step; ammo 1000
        // gives 1150, 3150 and 5150. For a negative level the array stays all zeros.
        bestScores = new int[18];
        if(level >= 0) {
            bestScores[0] = (this.ammo[level] * 115) / 100;
            for(int l1 = 1; l1 < 18; l1++)
                bestScores[l1] = bestScores[l1 - 1] + 2000;

        }
    }

    public final boolean saveGame(int slot) {
        // The slot is only range-checked; every save goes to record "a".
        if(slot > 4 || !this.canSaveState)
            return false;
        boolean flag = false;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // The write order here is the record format, so reading it back depends on the same
            // order and widths. A null label makes writeUTF throw, and the save then returns
            // false.
            dataOutputStream.writeUTF(new String(this.nameBuffer));
            dataOutputStream.writeUTF(new String(this.getDisplayText(false)));
            dataOutputStream.writeInt(this.pendingMenu);
            dataOutputStream.writeUTF(this.labelOne);
            dataOutputStream.writeUTF(this.labelTwo);
            dataOutputStream.writeInt(this.currentIndex);
            dataOutputStream.writeInt(this.difficultyLevel);
            short[] ai = this.itemCounts;
            for(int i = 0; i < 18; i++)
                dataOutputStream.writeShort(ai[i]);

            dataOutputStream.writeInt(this.bonusCount);
            dataOutputStream.writeInt(this.bestScore2);
            dataOutputStream.writeInt(this.bestScore);
            dataOutputStream.writeInt(this.bonusCoins);
            dataOutputStream.writeInt(this.maxStreak);
            dataOutputStream.writeInt(this.bestScore3);
            dataOutputStream.writeInt(this.bestTime);
            dataOutputStream.writeInt(this.bestLevel);
            dataOutputStream.writeInt(this.coinsOwned);
            // The literal 18 is written ahead of the eighteen fuel and ammo pairs.
            dataOutputStream.writeInt(18);
            dataOutputStream.writeInt(blinkPhase);
            for(int j = 0; j < 18; j++) {
                dataOutputStream.writeInt(this.fuelTable[j]);
                dataOutputStream.writeInt(this.ammo[j]);
            }
            dataOutputStream.writeInt(bonus5);
            for(int k = 0; k < cupPoints.length; k++)
                dataOutputStream.writeShort(cupPoints[k]);

            dataOutputStream.writeInt(this.lastSlot);
            for(int l = 0; l < 18; l++)
                dataOutputStream.writeInt(this.gridSeeds != null ? this.gridSeeds[l] : 0);

            for(int i1 = 0; i1 < 18; i1++) {
                // writeShort keeps only the low 16 bits of these int values.
                dataOutputStream.writeShort(this.riderBonusA[i1]);
                dataOutputStream.writeShort(this.failures[i1]);
            }
            dataOutputStream.writeBoolean(this.finished);
            for(int j1 = 0; j1 < 18; j1++) {
                for(int k1 = 0; k1 < 4; k1++)
                    dataOutputStream.writeInt(this.carStats[j1][k1]);

            }
            dataOutputStream.writeInt(currentLevel);
            dataOutputStream.flush();
            byte[] abyte0 = byteArrayOutputStream.toByteArray();
            flag = saveRecord(abyte0, "a");
        } catch(Exception exception) {
            try {
                dataOutputStream.close();
            } catch(Exception ignored) {
            }
            return false;
        }
        try {
            dataOutputStream.close();
        } catch(Exception ignored) {
        }
        return flag;
    }

    public final boolean saveOptions(int slot) {
        // The slot argument is not used; options always go to record "b" as four values in a fixed
        // order.
        if(!this.canSaveOptions)
            return false;
        boolean flag = false;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeInt(this.languageIndex);
            dataOutputStream.writeBoolean(this.fastMode);
            dataOutputStream.writeBoolean(this.extraSetting);
            dataOutputStream.flush();
            byte[] abyte0 = byteArrayOutputStream.toByteArray();
            flag = saveRecord(abyte0, "b");
        } catch(Exception exception) {
            try {
                dataOutputStream.close();
            } catch(Exception ignored) {
            }
            return false;
        }
        try {
            dataOutputStream.close();
        } catch(Exception ignored) {
        }
        return flag;
    }

    public final void setDialog(int x, int y, char[] text, int button1, int button2, char btn1Text[], char btn2Text[], MenuModel subModel) {
        // Each call replaces the previous dialog with a new MenuModel.
        this.dialog = new MenuModel(false, false, false);
        this.dialog.getPosition()[0] = x;
        this.dialog.getPosition()[1] = y;
        char[][] wrappedText = null;
        if(text != null) {
            // Text is wrapped to nine tenths of the canvas width; a width of 240 gives 216.
            int margin = this.width / 10;
            wrappedText = this.wrapText(subModel, text, this.width - margin, null);
        }
        this.dialog.textBlocks[6] = wrappedText;
        // -3 means no button, which is stored as null text with code -2.
        if(button1 != -3)
            this.dialog.setFirstButton(btn1Text, button1);
        else
            this.dialog.setFirstButton((char[]) null, -2);
        if(button2 != -3)
            this.dialog.setSecondButton(btn2Text, button2);
        else
            this.dialog.setSecondButton(null, -2);
        this.dialog.selectIndex(-1);
        this.dialog.scrollTo(-1);
        this.dialog.refresh();
        // Slot 6 holds the wrapped body text; slot 7 is cleared only after refresh.
        this.dialog.textBlocks[7] = null;
    }

    public final void drawSoftKeys(Graphics graphics, char[] leftText, char[] rightText) {
        int h = this.defaultMenu.getLineHeight();
        int y = this.height - h;
        graphics.setColor(0);
        if(leftText != null) {
            // The area cleared uses the size remembered from the previous label, so the old label
            // is wiped before the new one is drawn. footerText2 skips this clearing.
            if(leftText != this.footerText2)
                graphics.fillRect(0, this.height - this.leftLabelHeight, this.leftLabelWidth, this.leftLabelHeight);
            int softKeyIndex = -1;
            // Labels are matched by array identity, not by content, so a copy with the same
            // characters is drawn as plain text.
            if(leftText == this.labelOk || leftText == this.labelBack || leftText == this.okLabel)
                softKeyIndex = 0;
            if(leftText == this.backLabel)
                softKeyIndex = 2;
            if(leftText == this.labelMenu)
                softKeyIndex = 1;
            if(leftText == this.altLabel)
                softKeyIndex = 47;
            if(softKeyIndex >= 0 && this.boardView != null) {
                MenuModel keyStrip = this.boardView;
                keyStrip.getFrameBounds(softKeyIndex, this.bounds);
                this.leftLabelWidth = this.bounds[2];
                this.leftLabelHeight = this.bounds[3];
                keyStrip.drawSprite(graphics, softKeyIndex, -1, 0, this.height);
            } else {
                this.leftLabelWidth = this.defaultMenu.getTextWidth(leftText);
                this.leftLabelHeight = h;
                // Anchor 17 is Graphics.HCENTER | TOP, which centres the text half a line height
                // in from the edge.
                this.defaultMenu.drawText(graphics, leftText, h / 2, y, 17);
            }
        }
        if(rightText != null) {
            if(rightText != this.footerText2)
                graphics.fillRect(this.width - this.rightLabelWidth, this.height - this.rightLabelHeight, this.rightLabelWidth, this.rightLabelHeight);
            int softKeyIndex2 = -1;
            if(rightText == this.labelOk || rightText == this.labelBack || rightText == this.okLabel)
                softKeyIndex2 = 0;
            if(rightText == this.backLabel)
                softKeyIndex2 = 2;
            if(rightText == this.labelMenu)
                softKeyIndex2 = 1;
            if(rightText == this.altLabel)
                softKeyIndex2 = 47;
            if(softKeyIndex2 >= 0 && this.boardView != null) {
                MenuModel keyStrip2 = this.boardView;
                keyStrip2.getFrameBounds(softKeyIndex2, this.bounds);
                this.rightLabelWidth = this.bounds[2];
                this.rightLabelHeight = this.bounds[3];
                // The right key's sprite is drawn at x = width, while the left key's is drawn at x
                // = 0.
                keyStrip2.drawSprite(graphics, softKeyIndex2, -1, this.width, this.height);
            } else {
                this.rightLabelWidth = this.defaultMenu.getTextWidth(rightText);
                this.rightLabelHeight = h;
                this.defaultMenu.drawText(graphics, rightText, this.width - h / 2, y, 17);
            }
        }
    }

    private final void drawMenu(Graphics graphics, MenuModel menu) {
        MenuModel boardView = this.boardView;
        this.counts = layoutTextBlock(graphics, menu, this.counts, true, true);
        // getFrameBounds fills the shared this.bounds, so each height is read before the next call
        // overwrites it.
        int[] topLabelBounds = boardView.getFrameBounds(15, this.bounds);
        int topLabelJumpedHeight = topLabelBounds[3];
        int[] bottomLabelBounds = boardView.getFrameBounds(16, this.bounds);
        int bottomLabelJumpedHeight = bottomLabelBounds[3];
        int[] bounds = new int[6];
        int softkeysHeight = this.scaleHeightAlt(30);
        bounds[0] = topLabelJumpedHeight;
        bounds[1] = bottomLabelJumpedHeight;
        bounds[5] = softkeysHeight;
        // Slots 0, 1 and 5 carry the frame and soft-key heights in. Slots 2 to 4 are not set here
        // but are read after this call.
        drawScrollableText(graphics, this.counts[0], this.counts[1], this.counts[2], this.counts[3], menu, 0, -1, bounds, this.defaultMenu, this.fontInterface, false);
        int softKey2DividerY = this.counts[2] - this.scaleHeightAlt(20);
        // The divider is kept at least one pixel below the soft-key height plus bounds[4].
        if(softKey2DividerY < (softkeysHeight + bounds[4]) + 1)
            softKey2DividerY = softkeysHeight + bounds[4] + 1;
        this.drawFrame(graphics, this.counts[0], bounds[2], softKey2DividerY, bounds[3] - bounds[2], boardView, 9);
    }

}
