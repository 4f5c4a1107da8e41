/*
 * Turns the player's progress along a looping track of segments into a per-frame road picture and
 * a sorted list of sprites to draw. updateTrack moves the camera forward by step and steps
 * currentSegment as segments run out. It eases the camera height and the various wobble values. It
 * casts one view ray per screen row through up to five segments ahead and stores depth, screen
 * X/Y, stripe and texture data for each row. It then rebuilds drawList with the player, other
 * cars, a target marker and roadside objects, and orders it back to front. The fixed-point values
 * throughout treat 4096 as one, as in the unit axes built with Fix.newVector(4096, 0, 0).
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {
    /**
     * Volatile, so a write made on one thread is seen by another thread without locking.
     */
    volatile boolean running;
    volatile int pendingState;
    public static final short[] lookupTable;
    public int currentFrame;
    protected static int stage;
    protected static boolean boostEnabled;
    /**
     * State of the camera-height machine in updateTrack: 0 waits, 1 raises, 2 lowers back, 3
     * lowers, 4 raises back.
     */
    private static int mode;
    private static int previousMode;
    /**
     * Player speed from the previous update; comparing it with the current speed picks a rise
     * (mode 1) or a drop (mode 3).
     */
    private static int lastSpeed;
    public static Random random;
    public static short[] codeTable;
    /**
     * Starts at 20480. The mode machine keeps it between 18023 and 22937 and always returns it to
     * exactly 20480 at the end of a swing.
     */
    public static int cameraHeight = 20480;
    public static int[] palette;
    public static Fix[] sprites;
    /**
     * Grows by step on every update. Event scheduling compares it with nextEventDistance.
     */
    public static int distance;
    static int viewY;
    static int rowCount;
    static int viewX;
    protected int[][] positions;
    protected short[] slots;
    protected int[][] grid;
    protected int level;
    protected int score;
    protected char[] textBuffer;
    protected int updateCount;
    protected boolean visible;
    protected int carX;
    protected int step;
    private int pitchBend;
    private int brakeDecay;
    private boolean braking;
    private int steer;
    private int[] segmentLengths;
    private int[] pitchCurves;
    /**
     * Set at the end of updateTrack from the camera pitch, and read at the start of the next
     * call's row fill, so it lags one frame.
     */
    private int drawLimit;
    private int maxEventSpacing;
    private int visibleRows;
    private int playerState;
    /**
     * Distance at which the next event fires. Scheduled from distance plus a random spacing
     * between minEventSpacing and maxEventSpacing.
     */
    private int nextEventDistance;
    private int drawCount;
    private int maxRow;
    private int[] turnCurves;
    private int farthestDepth;
    /**
     * Per-row arrays indexed by row = rowCount - rowsLeft. Row 0 is the first ray cast, the one
     * aimed lowest and so nearest.
     */
    private short[] rowDistance;
    private int[] rowDepth;
    private boolean steering;
    private int animationPhase;
    private int projectionCache;
    private int arcOffset;
    private byte[] rowSegment;
    private short[] rowX;
    private short[] rowStripe;
    private int sway;
    private short[] rowY;
    private byte[] rowTexture;
    private Fix[] roadTextures;
    private int[] linkOffsets;
    /**
     * Index into targetStates and positions; a negative value means no target marker is added.
     */
    private int targetIndex;
    private int[] targetStates;
    private byte[] rowLanePhase;
    private int[] objectDistance;
    private byte[] objectType;
    private int[] objectOffset;
    private short[] objectLink;
    private int pitchBase;
    /**
     * drawList slot of each roadside object added this update. Entries are reset to -1 at the
     * start of the next update through the link stored at entry offset 9.
     */
    private short[] linkSlots;
    private short[] segmentFirstObject;
    private short[] segmentLastObject;
    private short[][] segmentObjects;
    /**
     * Flat array of 10-int entries, filled by addEventEntry and capped at 45 entries per update.
     * Offset 2 is read as a depth, 3 as the type, 8 as the sort key and 9 as a link.
     */
    private int[] drawList;
    private int boostThreshold;
    private int steerLimit;
    private int sqrtGuess;
    private int depthCache;
    private int skyScroll;
    private int minEventSpacing;
    private int drawSkip;
    public char[] nameChars;
    public int[] carSpeeds;
    public int carWidth;
    public int rowLimit;
    int carCount;
    int eventMode;
    int currentSegment;
    int segmentPosition;
    int selectionMode;
    int nextSegmentType;
    byte[] track;
    int eventTimer;
    int cameraPitch;
    int shakeOffset;

    /**
     * Advances the camera along the track, projects the visible road rows and
     * collects and depth-sorts the cars and roadside objects to draw.
     */
    protected final void updateTrack(int tick) {
        // With selectionMode 1, slot 0 is moved to the slot found by findSlot, unless none was
        // found (-1) or it already holds it.
        updateSlot(step, -1);
        if (selectionMode == 1) {
            int slot = findSlot(0, false);
            if (slot != -1 && slot != slots[0]) {
                updateSlot(0, slot);
            }
        }
        // The camera moves by step in track units. Any overflow past the segment's end is carried
        // into the following segments by the loop below.
        this.segmentPosition += step;
        int segmentLength = segmentLength();
        // On a pitched segment the camera pitch is pitchBase plus an amount that grows linearly
        // with segmentPosition. It is clamped at the segment length, so overshoot this frame does
        // not push the pitch past the segment's end value.
        if (pitchCurves[currentSegmentId()] != 0) {
            int pitchCurve = pitchCurves[currentSegmentId()];
            int pitchScale = Fix.mul(Math.abs(pitchCurve), 25735);
            int pitchDelta;
            if (this.segmentPosition >= segmentLength) {
                pitchDelta = Fix.mulDiv(segmentLength, 25735, pitchScale);
            } else {
                pitchDelta = Fix.mulDiv(this.segmentPosition, 25735, pitchScale);
            }
            // A positive pitch curve tilts the pitch downward, a negative one upward.
            if (pitchCurve > 0) {
                pitchDelta = -pitchDelta;
            }
            this.cameraPitch = pitchBase + pitchDelta;
        }
        // More than one segment can be crossed in one call when step exceeds a short segment.
        // Before leaving a pitched segment its final pitch is saved in pitchBase, so the next
        // pitched segment continues from it. currentSegment wraps to 0 after the last track entry.
        for (; this.segmentPosition >= segmentLength; segmentLength = segmentLength()) {
            this.segmentPosition -= segmentLength;
            if (pitchCurves[currentSegmentId()] != 0) {
                pitchBase = this.cameraPitch;
            }
            for (int k = 0; k < 1; k++) {
                this.currentSegment++;
                if (this.currentSegment == track.length) {
                    this.currentSegment = 0;
                }
            }
        }
        animationPhase += 62;

        // Schedule the next event a random distance ahead
        int travelled = distance;
        // Events are rescheduled only in eventMode 1 and only once distance passes
        // nextEventDistance. Example: distance 100000, minEventSpacing 20000, maxEventSpacing
        // 50000 gives 120000 plus randomRange(0, 30000). A range of zero or less adds nothing.
        if (travelled > nextEventDistance && eventMode == 1) {
            eventTimer = 0;
            int spacingRange = maxEventSpacing - minEventSpacing;
            int base = travelled + minEventSpacing;
            int extra;
            if (spacingRange <= 0) {
                extra = 0;
            } else {
                extra = randomRange(0, spacingRange);
            }
            nextEventDistance = base + extra;
        }

        // Camera height follows the speed changes
        int playerSpeed = carSpeeds[0];
        // Camera-height machine. In mode 0 with boost enabled and speed at or above
        // boostThreshold, a rise or drop starts. Modes 1 and 4 grow the height by 2% per update,
        // and modes 2 and 3 shrink it by 1% or 2%, until a bound is hit. Example for mode 1: 20480
        // becomes 20889, then 21306, and so on until it passes 22937, where it is clamped and mode
        // 2 begins.
        switch (mode) {
            case 0:
                if (playerSpeed >= boostThreshold && boostEnabled) {
                    if (boostEnabled) {
                        mode = 1;
                    }
                    // A drop (mode 3) is chosen only if the speed fell and the last mode was not
                    // 4. A rise is blocked after mode 2 by the same rule.
                    if (playerSpeed > lastSpeed && previousMode != 2) {
                        mode = 1;
                    }
                    if (playerSpeed < lastSpeed && previousMode != 4) {
                        mode = 3;
                    }
                }
                break;
            case 1:
                if ((cameraHeight = 102 * cameraHeight / 100) > 22937) {
                    cameraHeight = 22937;
                    changeMode(2);
                }
                break;
            case 2:
                // Mode 2 divides by 101, so the way back down is slower than the 2% rise. It stops
                // at exactly 20480.
                if ((cameraHeight = 100 * cameraHeight / 101) < 20480) {
                    cameraHeight = 20480;
                    changeMode(0);
                }
                break;
            case 3:
                if ((cameraHeight = 100 * cameraHeight / 102) < 18023) {
                    cameraHeight = 18023;
                    changeMode(4);
                }
                break;
            case 4:
                if ((cameraHeight = 102 * cameraHeight / 100) > 20480) {
                    cameraHeight = 20480;
                    changeMode(0);
                }
                break;
            default:
                break;
        }
        lastSpeed = playerSpeed;
        distance += step;
        viewX = viewOffset()[0];

        // Damp the oscillations
        if (-1024 < pitchBend && pitchBend < 1024) {
            pitchBend = 0;
        } else {
            pitchBend = Fix.mul(pitchBend, -4096);
        }
        if (-1024 < shakeOffset && shakeOffset < 1024) {
            shakeOffset = 0;
        } else {
            shakeOffset = Fix.mul(shakeOffset, -2867);
        }
        // While braking, brakeDecay shrinks by 3686/4096, about 0.9, per update. It is zeroed once
        // its whole part (value >> 12) is 0.
        if (braking) {
            if (brakeDecay >> 12 != 0) {
                brakeDecay = Fix.mul(brakeDecay, 3686);
            } else {
                brakeDecay = 0;
            }
        }
        // While steering, steer grows by 5120/4096 (1.25) per update, but only while it is still
        // on the near side of steerLimit for its sign. Otherwise it decays by about 0.9 until its
        // whole part is zero. sway decays the same way.
        if (steering) {
            if (steer <= steerLimit && steer > 0 || steer >= steerLimit && steer < 0) {
                steer = Fix.mul(steer, 5120);
            }
        } else if (steer >> 12 != 0) {
            steer = Fix.mul(steer, 3686);
        } else {
            steer = 0;
        }
        if (sway >> 12 != 0) {
            sway = Fix.mul(sway, 3686);
        } else {
            sway = 0;
        }
        // nextSegmentType is not refreshed on the last track entry; it keeps the value from an
        // earlier update there.
        int nextIndex = this.currentSegment + 1;
        if (nextIndex < track.length) {
            nextSegmentType = segmentType(track[nextIndex]);
        }

        // Project the road rows, segment by segment
        int horizonReached = 0;
        sqrtGuess = -1;
        Fix.lastResult = -1;
        projectionCache = -1;
        depthCache = -1;
        farthestDepth = 0;
        maxRow = 0;
        int[] axisX = Fix.newVector(4096, 0, 0);
        int[] axisY = Fix.newVector(0, 4096, 0);
        int[] axisZ = Fix.newVector(0, 0, 4096);
        int[] origin = Fix.obtainVector();
        int depth = 16384;
        int noHit = 0;
        origin[0] = 0;
        origin[1] = 0;
        origin[2] = 16384;
        int segment = this.currentSegment;
        // lastRows always holds rowsLeft from before the previous row was consumed. The horizon
        // case below steps back to it.
        int rowsLeft = rowCount;
        int lastRows = rowsLeft;
        int travelledBefore = 0;
        int position = this.segmentPosition;
        byte segmentId = track[segment];
        byte lengthId = track[segment];
        int remaining = segmentLengths[lengthId] - this.segmentPosition;
        int stop = 0;
        int turnTotal = 0;
        int segmentsDone = 0;
        while (stop == 0 && depth < 286720 && segmentsDone < 5 && rowsLeft > 0) {
            int turnRadius = Math.abs(turnCurves[segmentId]);
            int turnCircumference = Fix.mul(25735, turnRadius);
            int turnRadiusSquared = Fix.mul(turnRadius, turnRadius);
            int pitchRadius = Math.abs(pitchCurves[segmentId]);
            int pitchCircumference = Fix.mul(25735, pitchRadius);
            int[] segmentEnd = Fix.newVector(0, 0, 0);
            int[] segmentLimit = Fix.newVector(0, 0, 0);
            // Fills segmentEnd with where this segment ends, and segmentLimit with a point whose y
            // and z bound the rows that can fall on it. Only the part still ahead of the camera
            // (remaining) is used.
            computeTrajectory(segmentId, origin, axisX, axisY, axisZ, segmentEnd, remaining, turnCircumference,
                    turnRadiusSquared, pitchCircumference, (long) pitchRadius * pitchRadius >> 12, segmentLimit);
            // Clears the sqrt seed and the Fix/projection/depth caches for the new segment; -1 is
            // the no-value marker passed to Fix.sqrt.
            sqrtGuess = -1;
            Fix.lastResult = -1;
            projectionCache = -1;
            depthCache = -1;
            int firstRow = 1;
            // One iteration per screen row. Each row's view ray runs from (0, viewY, 0) to a point
            // 16384 ahead whose y goes from viewY - 16384 (rowsLeft == rowCount) up to nearly
            // viewY + 16384. Example: rowCount 160 with rowsLeft 80 gives a far y of exactly
            // viewY, a level ray.
            while (stop == 0 && rowsLeft > 0) {
                int row = rowCount - rowsLeft;
                if (pitchCurves[segmentId] != 0) {
                    // Intersect the view ray of this row with the pitch circle
                    int[] center = Fix.obtainVector();
                    int pitchCurve = pitchCurves[segmentId];
                    int[] offset = Fix.scale(axisY, pitchCurve, Fix.obtainVector());
                    int[] circleCenter = Fix.add(origin, offset, center);
                    int[] nearPoint = Fix.newVector(0, viewY, 0);
                    int[] farPoint = Fix.newVector(0, viewY + 16384 - (rowsLeft << 15) / rowCount, 16384);
                    int[] near = Fix.subtract(nearPoint, circleCenter, nearPoint);
                    int[] far = Fix.subtract(farPoint, circleCenter, farPoint);
                    int dz = far[2] - near[2];
                    int dy = far[1] - near[1];
                    int lengthSquared = Fix.mul(dz, dz) + (dy * dy >> 12);
                    int cross = Fix.mul(near[2], far[1]) - Fix.mul(far[2], near[1]);
                    // The discriminant is r²·L² - cross². A negative value means the ray misses
                    // the circle and gives depth -1. Zero means a single touching point at
                    // cross·dy/L² past the centre.
                    long discriminant = (((long) pitchCurve * pitchCurve >> 12) * lengthSquared >> 12)
                            - ((long) cross * cross >> 12);
                    int hitDepth;
                    if (discriminant >= 0L) {
                        if (discriminant != 0L) {
                            int sign = 4096;
                            if (dy < 0) {
                                sign = -4096;
                            }
                            int crossDy = Fix.mul(cross, dy);
                            int signDz = Fix.mul(sign, dz);
                            int root = Fix.sqrt(discriminant, sqrtGuess);
                            sqrtGuess = root;
                            // Of the two intersections, the one on the road surface is picked from
                            // the sign of dz (after the dy sign factor) and the sign of the curve.
                            // An upward and a downward curve pick opposite roots for the same ray.
                            if (signDz > 0) {
                                if (pitchCurve <= 0) {
                                    hitDepth = circleCenter[2] + Fix.div(crossDy - Fix.mul(signDz, root), lengthSquared);
                                } else {
                                    hitDepth = circleCenter[2] + Fix.div(crossDy + Fix.mul(signDz, root), lengthSquared);
                                }
                            } else if (pitchCurve > 0) {
                                hitDepth = circleCenter[2] + Fix.div(crossDy - Fix.mul(signDz, root), lengthSquared);
                            } else {
                                hitDepth = circleCenter[2] + Fix.div(crossDy + Fix.mul(signDz, root), lengthSquared);
                            }
                        } else {
                            hitDepth = Fix.mulDiv(cross, dy, lengthSquared) + circleCenter[2];
                        }
                    } else {
                        hitDepth = -1;
                    }
                    Fix.release(circleCenter);
                    Fix.release(offset);
                    Fix.release(near);
                    Fix.release(far);
                    // The new hit is taken if it is at least as far as the last row's depth, or at
                    // least |pitchCurve|/2048 nearer. Otherwise the previous depth is kept.
                    // Example: pitchCurve 409600 gives a tolerance of 200.
                    int tolerance = Math.abs(pitchCurve) / 2048;
                    if (hitDepth >= depth || depth - hitDepth >= tolerance) {
                        depth = hitDepth;
                    }
                } else if (origin[1] != segmentLimit[1]) {
                    // Intersect the view ray with the sloped straight segment
                    long rayDy = viewY + 16384 - (rowsLeft << 15) / rowCount - viewY;
                    int rayStart = Fix.mul(-16384, viewY);
                    int dy = segmentLimit[1] - origin[1];
                    int dz = origin[2] - segmentLimit[2];
                    long denominator = (rayDy * dz >> 12) - ((long) dy * -16384 >> 12);
                    int lineOffset = Fix.mul(dy, origin[2]) + Fix.mul(dz, origin[1]);
                    if (denominator != 0L) {
                        depth = (int) ((((long) dz * rayStart >> 12) - ((long) -16384 * lineOffset >> 12) << 24)
                                / denominator >> 12);
                    } else {
                        depth = -1;
                    }
                } else {
                    // A segment that neither pitches nor changes height uses flatRowDepth for the
                    // row.
                    depth = flatRowDepth(rowsLeft, 0);
                }
                if (depth == -1) {
                    noHit = 1;
                }
                // A segment origin nearer than 16384 lies behind the first ray's reach, so this
                // segment's rows are left to the next segment.
                if (origin[2] < 16384) {
                    break;
                }
                // On the first row of a segment depth may not be nearer than the segment's start,
                // which keeps rows from stepping back across the seam.
                if (firstRow != 0 && depth < origin[2]) {
                    depth = origin[2];
                }
                firstRow = 0;
                // A negative depth (-1 from a miss) ends all projection for this update, not just
                // this segment.
                if (depth < 0) {
                    stop = 1;
                    break;
                }
                // The first row past 286720 is written at 286719. rowsLeft is stepped back to
                // lastRows, so the decrement at the end of the row cancels out. The next pass over
                // the same row normally hits the break below, leaving that row outside
                // visibleRows.
                if (depth >= 286720 && horizonReached == 0) {
                    rowsLeft = lastRows;
                    horizonReached = 1;
                    depth = 286719;
                }
                int rowsBefore = rowsLeft;
                if (depth >= 286720) {
                    break;
                }
                // A depth nearer than the segment start, or at or past segmentLimit's z, belongs
                // to another segment. The inner loop ends and the row is retried on the next
                // segment.
                if (depth < origin[2]) {
                    break;
                }
                if (depth >= segmentLimit[2]) {
                    break;
                }

                // Distance along the segment at this depth
                int along;
                // On a curve the distance along the road comes from the arc angle of the depth
                // ratio, measured from arcOffset and scaled by the radius. Ratios below 60 fall
                // back to the plain depth difference, and ratios above 4096 (past a full radius)
                // give the -21555 marker.
                if (turnCurves[segmentId] != 0) {
                    int radius = Math.abs(turnCurves[segmentId]);
                    int ratio = Fix.div(depth - (origin[2] + Fix.mul(axisX[2], turnCurves[segmentId])), radius);
                    if (ratio >= 60) {
                        if (ratio <= 4096) {
                            along = (Fix.arcAngle(ratio, true) - arcOffset) * radius >> 12;
                        } else {
                            along = -21555;
                        }
                    } else {
                        along = depth - origin[2];
                    }
                } else {
                    // On a straight, along scales remaining by the fraction of the segment's depth
                    // this row reaches. Example: depthInto 8192 of segmentDepth 32768 with
                    // remaining 40000 gives 10000.
                    along = 0;
                    int depthInto = depth - origin[2];
                    int segmentDepth = segmentEnd[2] - origin[2];
                    if (segmentDepth != 0) {
                        along = Fix.mulDiv(depthInto, remaining, segmentDepth);
                    }
                }
                // The -21555 marker is stored in rowX and ends projection.
                if (along == -21555) {
                    this.rowX[row] = -21555;
                    stop = 1;
                    break;
                }
                byte[] lanePhases = this.rowLanePhase;
                int trackPosition = position + along;
                // Java's % keeps the sign, so a negative position lands in phase 0. Normally the
                // 16384-long stripe cycle is cut into four 4096 bands. Example: trackPosition
                // 21000 gives stripe 4616 and phase 1. When palette[3] equals 16711935 it is cut
                // into three bands instead.
                int stripe = trackPosition % 16384;
                int phase;
                if (palette[3] != 16711935) {
                    if (stripe >= 4096) {
                        if (stripe >= 8192) {
                            if (stripe >= 12288) {
                                phase = 3;
                            } else {
                                phase = 2;
                            }
                        } else {
                            phase = 1;
                        }
                    } else {
                        phase = 0;
                    }
                } else if (stripe >= 5461) {
                    if (stripe < 10922) {
                        phase = 1;
                    } else {
                        phase = 2;
                    }
                } else {
                    phase = 0;
                }
                lanePhases[row] = (byte) phase;
                rowDepth[row] = depth;
                // Addition binds before the shift, so this is the total distance from the camera
                // segment's start, down-scaled by 4096.
                rowDistance[row] = (short) (travelledBefore + trackPosition >> 12);
                rowSegment[row] = segmentId;
                short[] rowXs = this.rowX;
                int screenX;
                // On a curve the forward and sideways parts along the curved axes are computed
                // separately. computeDelta's sentinel -1412584499 means no point, and the row gets
                // the -21555 marker as its screen X.
                if (turnCurves[segmentId] != 0) {
                    int forward = computeScaled(segmentId, along, turnCircumference, pitchCircumference, true);
                    int sideways = computeDelta(segmentId, forward, turnRadiusSquared);
                    if (sideways != -1412584499) {
                        int[] point = Fix.obtainVector();
                        Fix.scale(axisZ, forward, point);
                        int[] sidePart = Fix.obtainVector();
                        Fix.scale(axisX, sideways, sidePart);
                        Fix.add(point, sidePart, point);
                        Fix.add(point, origin, point);
                        screenX = projectX(point[0], point[2]);
                        Fix.release(point);
                        Fix.release(sidePart);
                    } else {
                        screenX = -21555;
                    }
                } else {
                    int[] point = Fix.obtainVector();
                    Fix.scale(axisZ, along, point);
                    Fix.add(point, origin, point);
                    screenX = projectX(point[0], depth);
                    Fix.release(point);
                }
                rowXs[row] = (short) screenX;
                // farthestDepth only counts depths seen before any row missed.
                if (noHit == 0) {
                    farthestDepth = Math.max(farthestDepth, depth);
                }
                maxRow = Math.max(maxRow, row);
                // The added 32768 and second % map negative positions into 0..32767, then scale to
                // a texture row. Example: position 40960 gives 8192, which is a quarter of the
                // image height, so 16 for a 64-pixel texture.
                rowTexture[row] = (byte) ((trackPosition % 32768 + 32768) % 32768
                        * roadTextures[0].image.getHeight() / 32768);
                // Gives 0..3 over a 40960-long cycle. Example: position 25000 gives 100000 / 40960
                // = 2.
                rowStripe[row] = (short) (((trackPosition % 40960 + 40960) % 40960 << 2) / 40960);
                short[] rowYs = this.rowY;
                int screenY = rowCount - projectY(viewY - 16384, depth);
                // Rows projected above the top of the screen are clamped to 0.
                if (screenY < 0) {
                    screenY = 0;
                }
                rowsLeft = rowsBefore - 1;
                lastRows = rowsBefore;
                rowYs[row] = (short) screenY;
            }
            // Once the summed turn of the segments walked reaches ±9650 no further segment is
            // projected. The next segment is then measured from its start (position 0, full
            // length), beginning at the end point of this one.
            turnTotal += segmentTurn(segmentId, axisX, axisY, axisZ, remaining);
            Fix.copy(segmentEnd, origin);
            travelledBefore += segmentLengths[segmentId];
            segment++;
            if (segment == track.length) {
                segment = 0;
            }
            segmentsDone++;
            segmentId = track[segment];
            remaining = segmentLengths[segmentId];
            Fix.release(segmentLimit);
            Fix.release(segmentEnd);
            position = 0;
            if (turnTotal >= 9650 || turnTotal <= -9650) {
                break;
            }
        }
        // When no ray missed, farthestDepth is set to the far limit whatever depths were seen.
        if (noHit == 0) {
            farthestDepth = 286720;
        }
        this.visibleRows = rowCount - rowsLeft;
        // The rows past the last projected one, up to rowLimit minus the smaller of drawLimit and
        // the horizon-based value, copy the last row's depth. This leaves no stale depths in that
        // range.
        int limit = Math.min(drawLimit, horizonRow() + rowCount - this.visibleRows);
        for (int row = this.visibleRows; row <= rowLimit - limit && row < rowDepth.length; row++) {
            rowDepth[row] = rowDepth[this.visibleRows - 1];
        }
        Fix.release(origin);
        Fix.release(axisX);
        Fix.release(axisY);
        Fix.release(axisZ);
        sqrtGuess = -1;
        Fix.lastResult = -1;
        projectionCache = -1;
        depthCache = -1;

        // Unlink the entries of the previous frame
        for (int entry = (drawCount - 1) * 10; entry >= 0; entry -= 10) {
            int link = drawList[entry + 9];
            if (link > 0) {
                this.linkSlots[link - 1] = -1;
            }
        }
        int index = 0;
        int distanceBefore = 0;
        drawCount = 0;
        drawSkip = 0;
        // distanceBefore sums segmentLengths entries 0 to currentSegment-1, and trackLength sums
        // one entry per track element. Car positions are taken modulo trackLength below.
        for (; index < this.currentSegment; index++) {
            distanceBefore += segmentLengths[index];
        }
        int trackLength = 0;
        for (int k = 0; k < track.length; k++) {
            trackLength += segmentLengths[k];
        }

        // Collect the cars and roadside objects of the next segments
        int[] spriteAxisX = Fix.newVector(4096, 0, 0);
        int[] spriteAxisY = Fix.newVector(0, 4096, 0);
        int[] spriteAxisZ = Fix.newVector(0, 0, 4096);
        int[] spriteOrigin = Fix.obtainVector();
        spriteOrigin[0] = 0;
        spriteOrigin[1] = 0;
        spriteOrigin[2] = 16384;
        int[] spriteLimit = Fix.newVector(0, 0, 0);
        int[] spriteEnd = Fix.newVector(0, 0, 0);
        int[] screenPoint = Fix.newVector(0, 0, 0);
        int[] basePoint = Fix.newVector(0, 0, 0);
        int startOffset = this.segmentPosition;
        int pass = 0;
        int turnSum = 0;
        int relative = -this.segmentPosition;
        while (pass < 5) {
            int trackIndex = (this.currentSegment + pass) % track.length;
            byte id = track[trackIndex];
            byte idForLength = track[trackIndex];
            int segmentRemaining = segmentLengths[idForLength] - startOffset;
            int radius = Math.abs(turnCurves[id]);
            int circumference = Fix.mul(25735, radius);
            int radiusSquared = Fix.mul(radius, radius);
            int pitchRadius = Math.abs(pitchCurves[id]);
            computeTrajectory(id, spriteOrigin, spriteAxisX, spriteAxisY, spriteAxisZ, spriteEnd, segmentRemaining,
                    circumference, radiusSquared, Fix.mul(25735, pitchRadius),
                    (long) pitchRadius * pitchRadius >> 12, spriteLimit);
            sqrtGuess = -1;
            Fix.lastResult = -1;
            projectionCache = -1;
            depthCache = -1;
            if (turnSum < 9650 && turnSum > -9650) {
                // The player is added once, on the first pass, at mid screen with type 1.
                if (pass == 0) {
                    int height = cameraHeight - 16384;
                    addEventEntry(-1, rowCount >> 1, projectY(carX, cameraHeight), height, height, 1, 0, false,
                            -21555, 0, 0);
                }
                int length = segmentLengths[id];
                // Car positions are shifted back by 16384 and wrapped into the track. Cars in this
                // segment get id -car-1 and type 3+car. The loop stops once the draw list holds 45
                // entries.
                for (int car = 1; car < carCount; car++) {
                    int segmentStart = distanceBefore % trackLength;
                    int carPosition = (carData(car)[1] - 16384) % trackLength;
                    if (carPosition >= segmentStart && carPosition < segmentStart + length) {
                        int lane = carData(car)[0];
                        int intoSegment = carPosition - segmentStart;
                        int fromCamera = relative + intoSegment;
                        if (fromCamera >= 0 && fromCamera <= 286720) {
                            if (drawCount >= 45) {
                                break;
                            }
                            computeSpriteOffset(screenPoint, null, id, intoSegment, lane, spriteOrigin, spriteAxisX,
                                    spriteAxisY, spriteAxisZ);
                            addEventEntry(-car - 1, screenPoint[0], screenPoint[1], screenPoint[2], screenPoint[2],
                                    3 + car, lane, false, -21555, 0, 0);
                        }
                    }
                }
                // -32769 lies below the short range and means no marker. A marker (id -20, type 2)
                // is added only on the first pass, for a target in state 3 while playerState is 0,
                // at the player's track position and the target's lane.
                int targetLane;
                if (carCount > 1 && targetIndex >= 0) {
                    if (targetStates[targetIndex] == 3 && playerState == 0) {
                        targetLane = positions[targetIndex][0];
                    } else {
                        targetLane = -32769;
                    }
                } else {
                    targetLane = -32769;
                }
                if (targetLane >= -32768 && pass == 0) {
                    int segmentStart = distanceBefore % trackLength;
                    computeSpriteOffset(screenPoint, null, id, (carData(0)[1] - 16384) % trackLength - segmentStart,
                            targetLane, spriteOrigin, spriteAxisX, spriteAxisY, spriteAxisZ);
                    addEventEntry(-20, screenPoint[0], projectY(carX, cameraHeight), screenPoint[2], screenPoint[2],
                            2, 0, false, -21555, 0, 0);
                }
                // Objects of a segment occupy indices segmentFirstObject to segmentLastObject. A
                // negative first index means the segment has none.
                int objectIndex = segmentFirstObject[id];
                short lastObject = segmentLastObject[id];
                for (; objectIndex <= lastObject && objectIndex >= 0; objectIndex++) {
                    byte type = objectType[objectIndex];
                    int lateral = objectOffset[objectIndex];
                    int along = objectDistance[objectIndex];
                    int fromCamera = relative + along;
                    if (fromCamera >= 0 && fromCamera <= 286720) {
                        if (drawCount >= 45 || drawCount >= 45) {
                            break;
                        }
                        if (type >= 0 && !Fix.isSkipped(type)) {
                            computeSpriteOffset(screenPoint, basePoint, id, along, lateral, spriteOrigin, spriteAxisX,
                                    spriteAxisY, spriteAxisZ);
                            int sx = screenPoint[0];
                            int sy = screenPoint[1];
                            int sz = screenPoint[2];
                            // Only objects at least 8192 deep get an entry. linkOffsets[0] =
                            // -21555 means no link offsets unless one of the branches below fills
                            // them.
                            if (sz >= 8192) {
                                this.linkOffsets[0] = -21555;
                                int scaleDepth;
                                // A linked object whose partner already has a slot takes that
                                // entry's depth as its scale depth, and its offsets are measured
                                // from the partner's screen position. Otherwise the scale depth is
                                // the base point pushed nearer by the sprite's depth extent, no
                                // nearer than 2048, and its offsets come from projecting the base
                                // point.
                                if (objectLink[objectIndex] >= 0) {
                                    short slot = this.linkSlots[objectLink[objectIndex]];
                                    if (slot >= 0) {
                                        scaleDepth = drawList[slot * 10 + 2];
                                        int[] offsets = this.linkOffsets;
                                        offsets[0] = -21555;
                                        byte linkedType = objectType[objectIndex];
                                        if (Fix.linkedIndex(linkedType) >= 0) {
                                            if (slot == -1) {
                                                int spriteHeight = sprites[linkedType].extent(true);
                                                int spriteDepth = sprites[linkedType].extent(false);
                                                int anchorX = this.rowX[0] - (rowCount >> 1)
                                                        + projectX(viewX + objectOffset[objectIndex], 16384);
                                                int baseY = projectY(16384 - viewY, 16384);
                                                int topY = projectY(spriteHeight + 16384 - viewY, 16384);
                                                int topYAtDepth = projectY(spriteHeight + 16384 - viewY, sz);
                                                int dx = interpolate(sx, anchorX, sz, sz - spriteDepth, 16384) - sx;
                                                int dyBase = interpolate(sy, baseY, sz, sz - spriteDepth, 16384) - sy;
                                                int dyTop = interpolate(topYAtDepth, topY, sz, sz - spriteDepth, 16384)
                                                        - sy;
                                                offsets[0] = dx;
                                                offsets[1] = dyBase;
                                                offsets[2] = dyTop;
                                            } else {
                                                int entry = slot * 10;
                                                int spriteHeight = sprites[linkedType].extent(true);
                                                int entryDepth = drawList[entry + 2];
                                                int spriteSpan = projectY(spriteHeight, entryDepth)
                                                        - projectY(0, entryDepth);
                                                offsets[0] = drawList[entry] - sx;
                                                offsets[1] = drawList[entry + 1] - sy;
                                                offsets[2] = drawList[entry + 1] - sy + spriteSpan;
                                            }
                                        }
                                    } else {
                                        scaleDepth = basePoint[2] - sprites[type].extent(false);
                                        if (scaleDepth < 2048) {
                                            scaleDepth = 2048;
                                        }
                                        this.linkOffsets[0] = projectX(basePoint[0], scaleDepth) - sx;
                                        this.linkOffsets[1] = projectY(basePoint[1], scaleDepth) - sy;
                                        int spriteHeight = sprites[type].extent(true);
                                        this.linkOffsets[2] = projectY(basePoint[1] + spriteHeight, scaleDepth) - sy;
                                    }
                                } else {
                                    scaleDepth = sz;
                                }
                                short[] slots = this.linkSlots;
                                int entryId = objectIndex + 1;
                                boolean leg;
                                // Types 90 and 91 are passed with the leg flag set, and the sort
                                // below leaves their relative order untouched.
                                if (type != 90 && type != 91) {
                                    leg = false;
                                } else {
                                    leg = true;
                                }
                                // The returned slot is stored by object index, so later objects
                                // linked to this one can find its entry.
                                slots[objectIndex] = (short) addEventEntry(entryId, sx, sy, sz, scaleDepth, type,
                                        lateral, leg, this.linkOffsets[0], this.linkOffsets[1], this.linkOffsets[2]);
                                maxRow = Math.max(maxRow, rowCount - sy);
                            }
                        }
                    }
                }
            }
            // Segments after the first are walked from their start. Like the row pass, the sprite
            // pass ends early once the summed turn reaches ±9650.
            startOffset = 0;
            turnSum += segmentTurn(id, spriteAxisX, spriteAxisY, spriteAxisZ, segmentRemaining);
            Fix.copy(spriteEnd, spriteOrigin);
            distanceBefore += segmentLengths[id];
            pass++;
            relative += segmentLengths[id];
        }
        Fix.release(basePoint);
        Fix.release(screenPoint);
        Fix.release(spriteEnd);
        Fix.release(spriteLimit);
        Fix.release(spriteOrigin);
        Fix.release(spriteAxisX);
        Fix.release(spriteAxisY);
        Fix.release(spriteAxisZ);

        // Sort the draw entries back to front; types 90 and 91 keep their order
        int sortCount = drawCount - drawSkip;
        int[] swap = new int[10];
        int[] boundsA = new int[4];
        int[] boundsB = new int[4];
        for (int first = 0; first < sortCount - 1; first++) {
            for (int second = first + 1; second < sortCount; second++) {
                int secondEntry = second * 10;
                int firstEntry = first * 10;
                int firstType = drawList[firstEntry + 3];
                int secondType = drawList[secondEntry + 3];
                if (firstType != 90 && secondType != 90 && firstType != 91 && secondType != 91) {
                    if (firstType >= 21) {
                        sprites[firstType].bounds(boundsA, drawList[firstEntry + 2], drawList[firstEntry + 4]);
                        if (Fix.linkedIndex(firstType) >= 0) {
                            boundsA[1] = drawList[firstEntry + 8];
                        }
                    } else {
                        int width = this.carWidth;
                        setSpanRect(boundsA, drawList[firstEntry + 4] - width / 2, drawList[firstEntry + 2], width, 0);
                    }
                    if (secondType >= 21) {
                        sprites[secondType].bounds(boundsB, drawList[secondEntry + 2], drawList[secondEntry + 4]);
                        if (Fix.linkedIndex(secondType) >= 0) {
                            boundsB[1] = drawList[secondEntry + 8];
                        }
                    } else {
                        int width = this.carWidth;
                        setSpanRect(boundsB, drawList[secondEntry + 4] - width / 2, drawList[secondEntry + 2], width,
                                0);
                    }
                    int lineX = viewX;
                    int swapNeeded;
                    // When the two footprints overlap in depth, segmentsCross tests them against a
                    // line from (viewX, 0) to each corner of the other rectangle. A crossing in
                    // the first pair of tests forces a swap, and one in the second pair forbids
                    // it. With no crossing, or no depth overlap, the entry with the larger
                    // offset-8 key goes second.
                    if (boundsA[3] > boundsB[1] && boundsA[1] < boundsB[3]) {
                        boolean crossA = segmentsCross(lineX, 0, boundsA[0], boundsA[1], boundsA[2], boundsA[3],
                                boundsB[0], boundsB[1]);
                        boolean crossB = segmentsCross(lineX, 0, boundsA[0], boundsA[1], boundsA[2], boundsA[3],
                                boundsB[2], boundsB[3]);
                        boolean crossC = segmentsCross(lineX, 0, boundsB[0], boundsB[1], boundsB[2], boundsB[3],
                                boundsA[0], boundsA[1]);
                        boolean crossD = segmentsCross(lineX, 0, boundsB[0], boundsB[1], boundsB[2], boundsB[3],
                                boundsA[2], boundsA[3]);
                        if (!crossA && !crossB) {
                            if (!crossC && !crossD) {
                                if (drawList[firstEntry + 8] > drawList[secondEntry + 8]) {
                                    swapNeeded = 1;
                                } else {
                                    swapNeeded = 0;
                                }
                            } else {
                                swapNeeded = 0;
                            }
                        } else {
                            swapNeeded = 1;
                        }
                    } else if (drawList[firstEntry + 8] <= drawList[secondEntry + 8]) {
                        swapNeeded = 0;
                    } else {
                        swapNeeded = 1;
                    }
                    if (swapNeeded != 0) {
                        System.arraycopy(drawList, firstEntry, swap, 0, 10);
                        System.arraycopy(drawList, secondEntry, drawList, firstEntry, 10);
                        System.arraycopy(swap, 0, drawList, secondEntry, 10);
                    }
                }
            }
        }

        // Sky limit from the camera pitch
        int pitch = this.cameraPitch;
        int pitchSquared = Fix.mul(pitch, pitch);
        int skyHeight = 70 * Fix.mul(Fix.mul(Fix.mul(832, pitchSquared) + 1300, pitchSquared) + 4096, pitch);
        drawLimit = horizonRow() + projectY(skyHeight, 286720);
        // On a curved segment the sky scrolls by half of -20 times scaledOffset(step), so it
        // drifts against the turn.
        if (turnCurves[currentSegmentId()] != 0) {
            int scroll = scaledOffset(step) * -20;
            if (scroll != 0) {
                skyScroll += scroll / 2;
            }
        }

        // Shift the objects of the current curved segment sideways
        byte currentId = track[this.currentSegment];
        if (turnCurves[currentId] != 0) {
            int current = this.currentSegment;
            int halfShift = Fix.div(segmentLengths[current] / 2 * 7 * -40, turnCurves[currentId]);
            int positionShift = Fix.div(this.segmentPosition * 7 * -40, turnCurves[currentId]);
            for (int k = 0; k < segmentObjects[currentId].length; k++) {
                short object = segmentObjects[currentId][k];
                objectOffset[object] = (rowCount / 2 << 12) + positionShift - halfShift;
            }
        }
    }
}
