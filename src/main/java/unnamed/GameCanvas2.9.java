/*
 * Advances every car except car 0 by one fixed 62 ms step in a racing canvas, keeping them placed
 * around car 0. Index 1 of each positions entry is distance along the track and index 0 is the
 * sideways offset. bestTimes2 holds each car's heading angle, which is fed to MenuModel.sin. The
 * 62/1000 factor turns per-second rates into per-step amounts. Static fields such as the pace
 * marker, the sideways latches and the offset table are shared by all instances. In autoMode 1,
 * actionOrder picks one of four behaviours per car; any other nonzero mode runs a simpler catch-up
 * loop.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {

    volatile boolean running;
    volatile int pendingState;

    public static final short[] shortTable;

    protected static boolean paused2;
    /**
     * Sideways latch for steering towards a smaller offset. It is set together with sideTarget in
     * updateRace and is static, so every instance shares it.
     */
    private static boolean paused;
    /**
     * Sideways latch for steering towards a larger offset, used like paused. In levels 2 and 3,
     * setting one latch clears the other.
     */
    private static boolean gameOver3;
    /**
     * Per-car distance added to the pace marker nextRankTimer to give each car in behaviour 1 its
     * target track position. The table is rebuilt whenever bonusValue runs out.
     */
    private static int[] cachedOffsets;
    private static int level;
    private static int baseValue;
    private static short[][] obstacleTables;
    private static short[][] shiftTable;
    /**
     * Holds the total spread last used to rebuild cachedOffsets.
     */
    private static int nextThreatTimer;
    /**
     * Pace speed for the current step, in track units per second, chosen at the top of updateRace.
     */
    private static int fleeTimer;
    /**
     * Pace marker: a running track position that grows by fleeTimer * 62 / 1000 every step.
     */
    private static int nextRankTimer;
    public static Random nextStateTimer;
    public static int[] bestScores;
    static int MAX_BEST_LEN;

    protected int[][] positions;
    protected short[] baseNotes;

    protected int[][] gridValues;

    protected int bufferLength;
    protected int activeIndex;
    protected boolean blinkOn;
    protected boolean dirty3;
    protected int gridHeight;
    protected int cameraY;
    protected int clickCount;

    private int[] tileWidths;
    private int[] maxSpeeds;
    private int direction;
    private int resetTimer;
    private int penaltyTimer;
    private int[] curveRadius;
    private int stuckCounter;
    private int aheadIndex;
    private int cursorY3;
    private int pacepercent;
    private int baseSpeed2;
    private boolean dirty4;
    private int sideTarget;
    private int behindIndex;
    /**
     * Behaviour per car in autoMode 1: 1 holds a slot near the pace marker, 2 follows the track
     * and may swerve, 3 chases from behind, 4 slows and drifts.
     */
    private int[] actionOrder;
    private int[] carTraction;
    private MenuModel[] carSprites2;
    private int boostTimer2;
    private int shiftTimer;
    private int overtakeTimer;
    private int lastChoice;
    /**
     * Countdown in milliseconds until cachedOffsets is rebuilt. It starts at 20000 and loses 62
     * per step.
     */
    private int bonusValue;
    public int bonus2;
    public char[] inputText;
    public boolean soundOn;
    public char[] customUrl;
    public int[] carSpeeds;

    public int initialDistance;

    public int distance;
    int carCount;

    int[][] bestPositions;
    int[] bestTimes2;

    int autoMode;
    int currentSegment;

    int lastTick;

    byte[] indexMap;

    /**
     * Advances the opponent cars by one 62 ms tick: speed, position, steering
     * and sprite animation.
     */
    protected final void updateRace() {
        // A carCount of 0 or 1 means there are no other cars, and autoMode 0 freezes them. In both
        // cases the method does nothing.
        if (carCount > 1 && autoMode != 0) {
            if (autoMode == 1) {
                for (int i = 1; i < carCount; i++) {
                    // Synchronises each other car's positions entry with its bestPositions entry
                    // before any car moves this step.
                    MenuModel.copy(positions[i], bestPositions[i]);
                }

                // Negative results from findIndex mean no car was found. Both the reference and
                // the comparison car must exist before the faster pace is considered.
                int rivalIdx = findIndex(0, false);
                int playerIdx = findIndex(carCount - 1, true);

                int speed;
                if (rivalIdx >= 0 && playerIdx >= 0) {
                    // The fuller pace applies only when the gap along the track reaches 3686400.
                    // Otherwise the fixed 122880 is used.
                    if (positions[rivalIdx][1] - positions[playerIdx][1] >= 3686400) {
                        speed = baseSpeed2;
                        int bonus = 4 + baseValue / 2;
                        if (baseNotes[0] != 0) {
                            int tableCount = obstacleTables.length;
                            // Rounds carCount down to a multiple of the table count so each table
                            // covers an equal band of baseNotes[0]. Example: carCount 8 and 3
                            // tables give usable 6. baseNotes[0] = 4 then picks table 4 / (6 / 3)
                            // = 2. Values of 6 and above fall through to the last table.
                            int usable = carCount - carCount % tableCount;
                            short factor = obstacleTables[obstacleTables.length - 1][3];
                            if (baseNotes[0] < usable) {
                                factor = obstacleTables[baseNotes[0] / (usable / tableCount)][3];
                            }
                            // The factor plus bonus are in tenths. With baseValue 2, bonus is 5,
                            // so a factor of 5 leaves the speed unchanged.
                            speed = speed * (factor + bonus) / 10;
                        }
                    } else {
                        speed = 122880;
                    }
                } else {
                    speed = 122880;
                }

                fleeTimer = speed;
                // Integer step of the pace marker. Example: 122880 * 62 / 1000 adds 7618 per step.
                nextRankTimer += fleeTimer * 62 / 1000;

                int lastIdx = carCount - 1;
                if (bonusValue <= 0) {
                    // spread the target offsets of the cars over the whole field again
                    bonusValue = 20000;
                    // carCount > 1 here, so lastIdx is at least 1 and the division is safe. Cars
                    // 1–3 are spaced by their index and later cars by baseNotes[i]. Each offset
                    // gets a random extra of up to two steps, drawn in whole 4096 units. At 62 ms
                    // a step, the 20000 countdown triggers this again about every 323 steps.
                    int totalGap = 3686400 + randomRange(0, 409600);
                    int step = totalGap / lastIdx;
                    nextThreatTimer = totalGap;
                    for (int i = 1; i < 4; i++) {
                        cachedOffsets[i] = (lastIdx - i) * step + (randomRange(0, step << 1 >> 12) << 12);
                    }
                    for (int i = 4; i < carCount; i++) {
                        int jitter = randomRange(0, step << 1 >> 12) << 12;
                        cachedOffsets[i] = (lastIdx - baseNotes[i]) * step + jitter;
                    }
                } else {
                    bonusValue -= 62;
                }

                if (baseNotes[0] > 0) {
                    // cursorY3 and lastChoice keep last step's ahead and behind cars so that a
                    // change can be detected just below.
                    cursorY3 = aheadIndex;
                    aheadIndex = findIndex(baseNotes[0] - 1, true);
                }
                if (baseNotes[0] < carCount - 1) {
                    lastChoice = behindIndex;
                    behindIndex = findIndex(baseNotes[0] + 1, true);
                } else {
                    // A baseNotes[0] of carCount - 1 has no rank behind it, so -1 marks that no
                    // car fills that role.
                    behindIndex = -1;
                }

                // A new car ahead resets the flags. A new car behind restarts the chaser's state
                // machine at state 4.
                if (cursorY3 != aheadIndex) {
                    resetFlags();
                }

                if (lastChoice != behindIndex) {
                    direction = 4;
                }

                // Reset every step, so only the first four behaviour 2 cars handled in this step
                // accelerate normally. Each later one is given the -8192 acceleration.
                stuckCounter = 0;

                for (int i = 1; i < carCount; i++) {
                    switch (actionOrder[i]) {
                        case 1: {
                            int delta = 0;

                            if (i != aheadIndex) {
                                int currentPos = positions[i][1];
                                int targetPos = nextRankTimer + cachedOffsets[i];

                                // A 40960 dead band around the target avoids jitter. Inside it the
                                // car simply runs at pace speed.
                                boolean inRange = targetPos - 40960 <= currentPos && currentPos <= targetPos + 40960;
                                if (inRange) {
                                    delta = 0;
                                    carSpeeds[i] = fleeTimer;
                                } else {
                                    if (positions[i][1] < nextRankTimer + cachedOffsets[i]) {
                                        // Acceleration falls by 585 per speedClass step from a
                                        // base of 4096. Example: class 3 gives 4096 - 1755 = 2341,
                                        // which is then scaled by the car's traction.
                                        int tempDelta = 4096 - 585 * speedClass(carSpeeds[i]);
                                        delta = MenuModel.fixedMul(carTraction[i], tempDelta);
                                    } else if (positions[i][1] > nextRankTimer + cachedOffsets[i]) {
                                        carSpeeds[i] = 80 * fleeTimer / 100;
                                        delta = 0;
                                    }
                                }
                            } else {
                                // The car directly ahead ignores its slot and runs at pacepercent
                                // percent of car 0's speed. Its delta stays 0.
                                carSpeeds[i] = pacepercent * carSpeeds[0] / 100;
                            }

                            carSpeeds[i] += delta * 62 / 1000;

                            if (carSpeeds[i] > maxSpeeds[i]) {
                                carSpeeds[i] = maxSpeeds[i];
                            }

                            positions[i][1] += carSpeeds[i] * 62 / 1000;

                            // resetRank(2) fires once the car is ahead of car 0 by less than
                            // 286720. resetRank(3) fires when it trails by more than 20480 but
                            // less than 81920.
                            if (positions[i][1] - positions[0][1] < 286720 && positions[i][1] > positions[0][1]) {
                                resetRank(2, i);
                            }

                            if (positions[0][1] - positions[i][1] < 81920 && positions[i][1] < positions[0][1] - 20480) {
                                resetRank(3, i);
                            }
                        } break;

                        case 2: {
                            final int MAX_HORZ_SPEED = 21845;
                            int pos = positions[i][1];
                            int steering = 0;
                            int[] automat = new int[5];

                            int row = currentRow();
                            int offset = pos - getFirstRow()[1];
                            // limit is where the current segment ends relative to the first row,
                            // measured from lastTick.
                            int limit = row - lastTick;
                            int segment = currentSegment;

                            // find the track segment under the car and the distance to its end
                            if (offset >= limit) {
                                int remaining;
                                byte tile;
                                // Walks forward one tile at a time, wrapping at the end of
                                // indexMap, until the leftover distance is used up. The negated
                                // leftover is then the distance from the car to the end of the
                                // segment it is on.
                                for (remaining = offset - limit; remaining > 0; remaining -= tileWidths[tile]) {
                                    segment++;
                                    if (segment == indexMap.length) {
                                        segment = 0;
                                    }
                                    tile = indexMap[segment];
                                }
                                automat[0] = -remaining;
                            } else {
                                automat[0] = limit - offset;
                            }

                            int nextSegment = segment + 1;
                            byte tile = indexMap[segment];
                            // classifyLeft and classifyRight are taken for both the current and
                            // the next tile. A result of -1 counts as "no value" in the tests
                            // below.
                            automat[1] = classifyLeft(tile);
                            automat[2] = classifyRight(tile);
                            if (nextSegment == indexMap.length) {
                                nextSegment = 0;
                            }
                            byte nextTile = indexMap[nextSegment];
                            automat[3] = classifyLeft(nextTile);
                            automat[4] = classifyRight(nextTile);

                            int rTL = automat[1];
                            int rTLC = automat[3];
                            int dL = automat[0];
                            int rTR = automat[2];

                            stuckCounter++;
                            int accel;
                            if (stuckCounter < 5) {
                                int xSpeed = 4096 - 585 * speedClass(carSpeeds[i]);
                                accel = MenuModel.fixedMul(carTraction[i], xSpeed);
                            } else {
                                // Cars beyond the fourth lose 8192 per second, which is 507 per
                                // step, instead of accelerating.
                                accel = -8192;
                            }
                            int delta = accel * 62 / 1000;
                            carSpeeds[i] += delta;

                            if (carSpeeds[i] > maxSpeeds[i]) {
                                carSpeeds[i] = maxSpeeds[i];
                            }

                            // Speed is capped at maxSpeeds first and then floored at 20480, so the
                            // floor wins if maxSpeeds is below it.
                            if (carSpeeds[i] < 20480) {
                                carSpeeds[i] = 20480;
                            }

                            // Holds when both the current and next tiles give a left class other
                            // than -1 and the segment end is within 286720.
                            if (rTL != -1 && rTL != -1 && rTLC != -1 && rTLC != -1
                                    && (rTLC == -1 || rTLC == -1 || dL <= 286720)) {
                                int lSpeed = maxSpeeds[i] / 6;
                                // Corner speed limit is one sixth of top speed times the right
                                // class. Example: maxSpeeds 245760 gives 40960, and rTR 3 gives
                                // 122880. With baseValue above 2, a further 16384 is added, for
                                // 139264.
                                int switchTerm = lSpeed * rTR;

                                if (baseValue > 2) {
                                    switchTerm += (lSpeed << 1) / 5;
                                }

                                if (carSpeeds[i] > switchTerm) {
                                    // Subtracting twice this step's delta cancels the acceleration
                                    // just applied and brakes by the same amount again.
                                    carSpeeds[i] -= delta << 1;
                                }

                                positions[i][1] += carSpeeds[i] * 62 / 1000;
                            } else {
                                int moveByCarSpeed = carSpeeds[i] * 62 / 1000;
                                positions[i][1] += moveByCarSpeed;

                                if (aheadIndex == i) {
                                    // Only the car directly ahead may swerve. findTrackValue picks
                                    // the pattern used in the switch on level.
                                    level = findTrackValue();
                                    if (level != 0) {
                                        boolean cond = getDirectionIndex() == 0;
                                        if (cond && carSpeeds[0] > 139264) {
                                            if (aheadIndex == cursorY3) {
                                                // overtakeTimer keeps counting only while the same
                                                // car stays ahead and clickCount is not positive.
                                                // Anything else restarts it.
                                                if (clickCount <= 0) {
                                                    overtakeTimer += 62;
                                                } else {
                                                    overtakeTimer = 0;
                                                }
                                            } else {
                                                overtakeTimer = 0;
                                            }

                                            // The timer must pass 810 ms, which takes 14 steps of
                                            // 62 ms. After that the car is held to pacepercent
                                            // percent of car 0's speed.
                                            if (overtakeTimer > 810 && carSpeeds[0] > 122880) {
                                                carSpeeds[i] = pacepercent * carSpeeds[0] / 100;
                                            }
                                        }
                                    }

                                    // When the car is within initialDistance of car 0 along the
                                    // track, flags are reset and level -1 reaches the default
                                    // case, so no swerve happens.
                                    if (positions[i][1] < positions[0][1] + initialDistance
                                            && positions[i][1] > positions[0][1] - initialDistance) {
                                        resetFlags();
                                        level = -1;
                                    }

                                    switch (level) {
                                        case 1: {
                                            // Level 1 latches one direction once the car is more
                                            // than distance to one side of car 0. stepValue picks
                                            // the sideways target. Each later step turns the
                                            // heading by 152 and slides the car along sin(heading)
                                            // until it passes sideTarget.
                                            if (gameOver3) {
                                                if (positions[i][0] < sideTarget) {
                                                    bestTimes2[i] += 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(bestTimes2[i]));
                                                    steering = 1;
                                                }
                                            } else if (!paused) {
                                                if (positions[i][0] < positions[0][0] - distance) {
                                                    sideTarget = stepValue(i, moveByCarSpeed, false, MAX_HORZ_SPEED);
                                                    gameOver3 = true;
                                                    steering = 1;
                                                } else if (positions[i][0] > positions[0][0] + distance) {
                                                    steering = 1;
                                                    sideTarget = stepValue(i, moveByCarSpeed, true, MAX_HORZ_SPEED);
                                                    paused = true;
                                                }
                                            } else {
                                                if (positions[i][0] > sideTarget) {
                                                    bestTimes2[i] -= 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(bestTimes2[i]));
                                                    steering = 1;
                                                }
                                            }
                                        } break;

                                        case 2:
                                        case 3: {
                                            int indexer;
                                            // Level 3 doubles the sideways limit passed to
                                            // stepValue compared with level 2.
                                            if (level != 2) {
                                                indexer = 2;
                                            } else {
                                                indexer = 1;
                                            }

                                            // While latched, the car keeps turning towards the
                                            // clamped target. Any single sideways move larger than
                                            // distance is cut to distance / 2.
                                            if (gameOver3 && clampAngle(Math.min(sideTarget - distance, positions[0][0])) > positions[i][0]) {
                                                bestTimes2[i] += 152;
                                                int xms = MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(bestTimes2[i]));
                                                if (xms > distance) {
                                                    xms = distance / 2;
                                                }
                                                steering = 1;
                                                positions[i][0] += xms;
                                            }

                                            if (paused && clampAngle(Math.max(sideTarget + distance, positions[0][0])) < positions[i][0]) {
                                                bestTimes2[i] -= 152;
                                                int xms = MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(bestTimes2[i]));
                                                if (xms < -distance) {
                                                    xms = -distance / 2;
                                                }
                                                positions[i][0] += xms;
                                                steering = 1;
                                            }

                                            // Here setting one latch clears the other, unlike
                                            // level 1, so the car can reverse its swerve.
                                            if (positions[i][0] < positions[0][0] - distance && !gameOver3) {
                                                sideTarget = stepValue(i, moveByCarSpeed, false, indexer * MAX_HORZ_SPEED);
                                                gameOver3 = true;
                                                paused = false;
                                                steering = 1;
                                            } else if (positions[i][0] > positions[0][0] + distance && !paused) {
                                                steering = 1;
                                                sideTarget = stepValue(i, moveByCarSpeed, true, indexer * MAX_HORZ_SPEED);
                                                paused = true;
                                                gameOver3 = false;
                                            }
                                        } break;

                                        case 4:
                                        case 5: {
                                            // After the car leaves the ±distance band around car
                                            // 0, it waits 560 ms before steering. That is ten 62
                                            // ms decrements, down to -60. Returning inside the
                                            // band clears dirty4.
                                            if (dirty4 && boostTimer2 > 0) {
                                                boostTimer2 -= 62;
                                            } else if (positions[i][0] < positions[0][0] - distance) {
                                                if (dirty4) {
                                                    steering = 1;
                                                    bestTimes2[i] += 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(bestTimes2[i]));
                                                } else {
                                                    dirty4 = true;
                                                    boostTimer2 = 560;
                                                }
                                            } else if (positions[i][0] > positions[0][0] + distance) {
                                                if (dirty4) {
                                                    bestTimes2[i] -= 152;
                                                    positions[i][0] += MenuModel.fixedMul(moveByCarSpeed, MenuModel.sin(bestTimes2[i]));
                                                    steering = 1;
                                                } else {
                                                    dirty4 = true;
                                                    boostTimer2 = 560;
                                                }
                                            } else {
                                                dirty4 = false;
                                            }
                                        } break;

                                        default:
                                            break;
                                    }
                                }

                                // At an offset of ±32768 or beyond, this step's steering flag is
                                // dropped so the heading straightens below, unless a curve is
                                // being followed.
                                if (positions[i][0] >= 32768 || positions[i][0] <= -32768) {
                                    steering = 0;
                                }

                                clampValues(i, 214, true);
                            }

                            final int ROTATION_STEP = 152;
                            if (rTL != -1 && rTL != -1) {
                                // follow the curve of the current segment
                                int delta1 = (rTL % 2 * -2 + 1) * 152334 / 1000;
                                bestTimes2[i] += delta1;
                                clampMomentum(i, 107);
                            } else if (steering == 0) {
                                // straighten the car out again
                                if (bestTimes2[i] > 0) {
                                    bestTimes2[i] -= ROTATION_STEP;
                                    if (bestTimes2[i] < 0) {
                                        bestTimes2[i] = 0;
                                    }
                                } else if (bestTimes2[i] < 0) {
                                    bestTimes2[i] += ROTATION_STEP;
                                    if (bestTimes2[i] > 0) {
                                        bestTimes2[i] = 0;
                                    }
                                }
                            }

                            // A car 286720 or more ahead of car 0 is handed to resetRank(1).
                            if (positions[i][1] - positions[0][1] >= 286720) {
                                resetRank(1, i);
                            }

                            if (positions[i][1] < positions[0][1] - 20480) {
                                // If the previous behind car drops back, the chaser's state
                                // becomes 5, which the state switch does not handle.
                                if (i == lastChoice) {
                                    direction = 5;
                                }
                                resetRank(3, i);
                            }

                            carSprites2[i].setAnimation(levelBand(bestTimes2[i]), 1, 0, true);
                        } break;

                        case 3: {
                            // In state 0 the car behind matches car 0's speed exactly, so it
                            // neither gains nor falls back while waiting.
                            if (i == behindIndex && direction == 0) {
                                carSpeeds[i] = carSpeeds[0];
                            }

                            int deltaY = carSpeeds[i] * 62 / 1000;
                            positions[i][1] += deltaY;

                            // State machine for the chaser, run only while it trails car 0 by more
                            // than 20480. State 4 picks a wait, 0 counts it down, and 1 closes in.
                            // 2 and 3 apply a penalty of twice resetTimer before returning to 0.
                            if (behindIndex == i && positions[i][1] < positions[0][1] - 20480) {
                                switch (direction) {
                                    case 0: {
                                        if (shiftTimer <= 0) {
                                            direction = 1;
                                        } else {
                                            shiftTimer -= 62;
                                        }
                                    } break;

                                    case 1: {
                                        if (scaledOffset(cameraY) != 0) {
                                            penaltyTimer = 2 * resetTimer;
                                            direction = 3;
                                        }

                                        // In state 1 the car is pinned 20480 behind car 0. Its
                                        // speed is car 0's plus 24576, up to its top speed.
                                        positions[i][1] = positions[0][1] - 20480;

                                        carSpeeds[i] = carSpeeds[0] + 24576;
                                        if (carSpeeds[i] > maxSpeeds[i]) {
                                            carSpeeds[i] = maxSpeeds[i];
                                        }
                                    } break;

                                    case 2: {
                                        penaltyTimer = 2 * resetTimer;
                                        direction = 3;
                                    } break;

                                    case 3: {
                                        if (penaltyTimer > 0) {
                                            penaltyTimer -= 62;
                                        } else {
                                            direction = 0;
                                        }
                                    } break;

                                    case 4: {
                                        int clashIndex = findTrackValue();
                                        int speedLevel;
                                        // Bands of car 0's speed as a percentage of baseSpeed2
                                        // select the row of shiftTable. Example: with baseSpeed2
                                        // 200000 and speed 110000, the bands are 80000, 100000 and
                                        // 120000, giving level 2.
                                        if (carSpeeds[0] < 40 * baseSpeed2 / 100) {
                                            speedLevel = 0;
                                        } else if (carSpeeds[0] < 50 * baseSpeed2 / 100) {
                                            speedLevel = 1;
                                        } else if (carSpeeds[0] < 60 * baseSpeed2 / 100) {
                                            speedLevel = 2;
                                        } else if (carSpeeds[0] < 75 * baseSpeed2 / 100) {
                                            speedLevel = 3;
                                        } else if (carSpeeds[0] < 85 * baseSpeed2 / 100) {
                                            speedLevel = 4;
                                        } else {
                                            speedLevel = 5;
                                        }

                                        shiftTimer = shiftTable[speedLevel][clashIndex];

                                        // A zero entry leaves the state at 4, so the lookup is
                                        // repeated next step.
                                        if (shiftTimer != 0) {
                                            resetTimer = shiftTimer;
                                            direction = 0;
                                        }
                                    } break;

                                    default:
                                        break;
                                }
                            }

                            if (positions[i][1] >= positions[0][1] - 20480) {
                                if (i == behindIndex) {
                                    if (direction != 1) {
                                        int angle;
                                        // The positive-speed check keeps the division defined. A
                                        // speed of 0 uses car 0's current offset instead.
                                        if (carSpeeds[0] > 0) {
                                            // Predicts where car 0 is heading, looking further
                                            // ahead the slower it goes. Example: baseSpeed2 200000
                                            // at speed 100000 gives lead 1 + 1 = 2. The chaser is
                                            // then placed 32768 to the opposite side of that
                                            // point.
                                            int lead = 1 + baseSpeed2 / (carSpeeds[0] << 1);
                                            angle = positions[0][0] + MenuModel.fixedMul(lead * cameraY, MenuModel.sin(bestTimes2[0]));
                                        } else {
                                            angle = positions[0][0];
                                        }

                                        if (angle > 0) {
                                            positions[i][0] = angle - 32768;
                                        } else {
                                            positions[i][0] = angle + 32768;
                                        }

                                        clampValues(i, 214, true);
                                    }
                                    direction = 4;
                                }

                                resetRank(2, i);
                            }

                            // A chaser more than 81920 behind is handed to resetRank(1). If it is
                            // the car behind, its state machine restarts at 4.
                            if (positions[0][1] - positions[i][1] > 81920) {
                                if (i == behindIndex) {
                                    direction = 4;
                                }
                                resetRank(1, i);
                            }
                        } break;

                        case 4: {
                            // Loses 7618 per step, which is the per-step value of 122880, down to
                            // a floor of 65536. The heading drifts the car sideways in proportion
                            // to its forward move.
                            carSpeeds[i] -= 7618;

                            if (carSpeeds[i] < 65536) {
                                carSpeeds[i] = 65536;
                            }

                            int deltaY = carSpeeds[i] * 62 / 1000;
                            positions[i][0] += MenuModel.fixedMul(MenuModel.sin(bestTimes2[i]), deltaY);

                            clampValues(i, 214, false);
                            positions[i][1] += deltaY;

                            if (positions[i][1] < positions[0][1] - 20480) {
                                resetRank(3, i);
                            }

                            carSprites2[i].setAnimation(levelBand(bestTimes2[i]), 1, 0, true);
                        } break;

                        default:
                            break;
                    }
                }

                // Sprites are advanced only after every car has moved, so all animations step once
                // per call.
                for (int i = 1; i < carCount; i++) {
                    carSprites2[i].update();
                }
            } else {
                for (int i = 1; i < carCount; i++) {
                    int accel;
                    // Simplified mode: cars at or behind car 0 slow by 6348 per step (102400 * 62
                    // / 1000). Cars ahead gain 2539. Speed stays between 65536 and maxSpeeds.
                    if (positions[i][1] <= positions[0][1]) {
                        accel = -102400;
                    } else {
                        accel = 40960;
                    }
                    carSpeeds[i] += accel * 62 / 1000;

                    if (carSpeeds[i] < 65536) {
                        carSpeeds[i] = 65536;
                    }

                    if (carSpeeds[i] > maxSpeeds[i]) {
                        carSpeeds[i] = maxSpeeds[i];
                    }

                    clampMomentum(i, 107);

                    positions[i][1] += carSpeeds[i] * 62 / 1000;

                    if (positions[i][1] >= positions[0][1]) {
                        // Only cars at or ahead of car 0 get an animation, chosen by the sign of
                        // the current ring's curveRadius. Negative gives 3, positive gives 8 and
                        // zero gives 2. Sprites of the other cars are not updated in this mode.
                        int curve = curveRadius[currentRingByte()];
                        int action;
                        if (curve < 0) {
                            action = 3;
                        } else if (curve > 0) {
                            action = 8;
                        } else {
                            action = 2;
                        }

                        carSprites2[i].setAnimation(action, 1, 0, true);
                        carSprites2[i].update();
                    }
                }
            }
        }
    }

}
