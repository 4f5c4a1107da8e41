/*
 * Advances the player's car one fixed tick of 62 in a racing canvas. updatePlayer runs a state
 * machine keyed on actionOrder[0], and its driving states call updateDriving, which turns input
 * flags into speed, heading (bestTimes2[0]) and lateral drift and picks the sprite animation.
 * Speed in carSpeeds[0] becomes the per-tick travel cameraY, which is added to positions[0][1];
 * crossing the line at (bonus+2)*cycleLength records times and scores. Much tuning and state lives
 * in statics shared by all instances (curveTable, slipLimits, currentMode, lastSteer), and the
 * canvas held by AppHost supplies the clock bonus2.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class RaceCanvas extends GameCanvas implements Runnable
{
    volatile boolean running;
    volatile int loopState;
    public static final short[] lookupTable;
    public int screenWidth;
    public int screenHeight;
    /**
     * Shared boost meter: drained by 2 each tick the boost input is held, and refilled by 4 (6
     * while boostFlag is 1) once per 1000 of idleTimer while below 100, so it can reach 105.
     */
    protected static int currentMode;
    /**
     * Only entry 9 is read here: the score below which each checkpoint crossing adds 175 to
     * bestScore3.
     */
    protected static short[] scoreCaps;
    /**
     * True only on the first tick of a held boost, while clickCount is still 0.
     */
    protected static boolean paused2;
    /**
     * Indexed by speed bucket in state 4 to give the sideways push of a track curve.
     */
    private static short[] curveTable;
    /**
     * Last scaledOffset seen in state 4; a sign change against it triggers applyTurn.
     */
    private static int lastSteer;
    /**
     * Per heading bucket, the speed at or above which steering may widen the heading further.
     */
    private static int[] slipLimits;
    public static Random random;
    public static short[] dataTable;
    public static int[] intTable;
    public static int bestTime3;
    public static MenuModel[] models;
    /**
     * Entry 0 is the time to beat in gameMode 2.
     */
    public static int[] bestScores;
    static int globalCounter;
    /**
     * Together with a latched firstFrame it keeps the car accelerating without the accelerate
     * input.
     */
    static boolean soundOn2;
    static int sharedState;
    protected char[][][] textLines;
    protected boolean dirty;
    /**
     * Per car: index 0 is the lateral offset, held within ±49152 for the player, and index 1 is
     * distance along the track.
     */
    protected int[][] positions;
    protected MenuModel activeView;
    protected int[][] layout;
    protected boolean dirty2;
    protected int menuIndex;
    protected boolean active;
    /**
     * Set to 204 on the first moving tick with a direction index of 1 to 4, then passed through
     * MenuModel.clamp with -3276 on later ticks; zeroed when stopped or on any other index.
     */
    protected int surfaceShake;
    /**
     * Distance travelled this tick, carSpeeds[0]*62/1000; e.g. speed 65536 gives 4063.
     */
    protected int cameraY;
    /**
     * 0, 1 or 2 from the direction index; a change to 1 or 2 restarts activeView's animation and
     * any non-zero value keeps it updating.
     */
    protected int cursor;
    /**
     * How long the boost input has been held, in steps of 62; drives the boost ramp.
     */
    protected int clickCount;
    private MenuModel mainSprite;
    /**
     * Latched true once the player accelerates or boosts.
     */
    private boolean firstFrame;
    /**
     * Once set at the end of state 6, updateDriving treats the car as braking.
     */
    private boolean crashed;
    /**
     * Moved from 0 to 2 when the player comes within 4096 laterally of car behindIndex.
     */
    private int direction;
    private int baseSpeed;
    /**
     * Speed class from speedClass; each step cuts 585 from the acceleration factor.
     */
    private int distance2;
    /**
     * Spacing of the checkpoint lines along positions[][1].
     */
    private int cycleLength;
    /**
     * Deceleration subtracted above speed 122880, indexed by heading bucket.
     */
    private short[] dragTable;
    private int frameIndex;
    /**
     * While 1, boostTimer runs and the meter refills faster; cleared once boostTimer passes 4000.
     */
    private int boostFlag;
    /**
     * Accumulates while isDoubleMode holds; past 800 at a speed above 153600 it sends the player
     * to state 5.
     */
    private int airTime;
    private int frameBase;
    /**
     * Top speed when the direction index is 0, and numerator of the turn rate.
     */
    private int baseSpeed2;
    private int[] lanePositions;
    private int idleTimer;
    private int behindIndex;
    /**
     * Entry 0 selects the player's branch in updatePlayer.
     */
    private int[] actionOrder;
    private int[] targetSpeeds;
    private int lastLap;
    /**
     * Step of the current animation sequence: 0 idle, 1-2 boost, 4-5 brake.
     */
    private int frames;
    /**
     * Reset when steering pushes the heading further its own way and grown while there is no
     * steering; past 310 the heading recentres.
     */
    private int slideTimer;
    private int accel2;
    /**
     * Phase fed to MenuModel.sin for the curve push in state 4; copied from lastOffset each tick.
     */
    private int tickCount;
    private int lastOffset;
    /**
     * bonus2 clock value when the current ring byte was entered; the curve push ramps up from it.
     */
    private int startTime;
    private int boostTimer;
    private int crashSprite;
    public int bonus2;
    public int[] results;
    public int[] carSpeeds;
    public int[] bestTimes;
    public boolean gameOver2;
    /**
     * Count of checkpoint lines crossed; the next line sits at (bonus+2)*cycleLength.
     */
    public int bonus;
    /**
     * Clock value at the last checkpoint crossing, used for per-lap times in gameMode 1.
     */
    public int baseTime;
    public int bestLapTime;
    int carCount;
    int[][] bestPositions;
    /**
     * Entry 0 is the player's heading; ±107 counts as straight and each 214 beyond it is one
     * bucket.
     */
    int[] bestTimes2;
    /**
     * 0 skips updatePlayer entirely; only 1 enables the steering offset and direction effects; set
     * to 3 on game over.
     */
    int autoMode;
    int trackIndex;
    int gameMode;
    int bonusTimer;
    /**
     * Per-track time; a best time under it sets dirty2.
     */
    int[] ammo;
    /**
     * Per track, receives the four bestTimes values when a new best time is recorded.
     */
    int[][] carStats;
    int bestScore3;

    /**
     * Runs one tick for the player car; n is the current race time, used for checkpoint timing.
     * The state read at entry (n2) is kept for the speed-class update below, while setState may
     * change actionOrder[0] for later reads.
     */
    protected final void updatePlayer(int n) {
        if (this.autoMode != 0) {
            // Keeps the position from before this tick's movement.
            this.bestPositions[0][0] = this.positions[0][0];
            this.bestPositions[0][1] = this.positions[0][1];
            final int n2 = this.actionOrder[0];
            switch (n2)
            {
                case 5:
                {
                    // Leaves state 5 only when the sprite shows frameBase or crashSprite and its
                    // flag 2 is set; the car is then re-centred laterally and restarted in state
                    // 1.
                    if (this.mainSprite.getState()[9] == this.frameBase || this.mainSprite.getState()[9] == this.crashSprite) {
                        if (this.mainSprite.getFlags()[2]) {
                            this.positions[0][0] = 0;
                            this.ResetItemSetBools();
                            this.setState(1);
                        }
                    }
                    this.cameraY = MenuModel.clamp(this.cameraY, 3276);
                    this.mainSprite.update();
                    break;
                }
                case 3: {
                    this.updateDriving();
                    if (this.autoMode != 1) {
                        break;
                    }
                    // In autoMode 1 the scaled offset pushes the car sideways; a non-zero offset
                    // moves to state 4, while no offset at zero speed drops back to state 1.
                    int n3 = this.scaledOffset(this.cameraY);
                    final int[] array = this.positions[0];
                    final int n4 = 0;
                    array[n4] -= n3;
                    if (n3 == 0) {
                        if (this.carSpeeds[0] == 0) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                    else {
                        this.applyTurn(n3);
                        this.setState(4);
                        break;
                    }
                }
                case 1: {
                    int n5 = 0;
                    // Braking input uses accel2; otherwise accelerate input, or the latched
                    // soundOn2 path, gives baseSpeed less its MenuModel.clamp share for the speed
                    // class, and boost input gives the full baseSpeed.
                    if (!this.hasAnyFlag(65792)) {
                        if (this.hasAnyFlag(32772) || (RaceCanvas.soundOn2 && this.firstFrame)) {
                            this.firstFrame = true;
                            n5 = this.baseSpeed - MenuModel.clamp(this.baseSpeed, 585 * this.distance2);
                        }
                        else if (this.hasAnyFlag(16416)) {
                            this.firstFrame = true;
                            n5 = this.baseSpeed;
                        }
                    }
                    else {
                        n5 = this.accel2;
                    }
                    // One 62 tick adds n5*62/1000; e.g. n5 = 40000 adds 2480. Speed is floored at
                    // 0 and any motion moves to state 2.
                    this.carSpeeds[0] += n5 * 62 / 1000;
                    if (this.carSpeeds[0] < 0) {
                        this.carSpeeds[0] = 0;
                    }
                    this.cameraY = this.carSpeeds[0] * 62 / 1000;
                    if (this.carSpeeds[0] > 0) {
                        this.setState(2);
                    }
                    this.frameIndex = this.computeRows(this.bestTimes2[0]);
                    this.mainSprite.update();
                    break;
                }
                case 4: {
                    this.updateDriving();
                    int n6 = this.scaledOffset(this.cameraY);
                    // Entering a new ring byte restarts the curve-push ramp from the shared clock.
                    final int ring = this.currentRingByte();
                    if (ring != this.lastLap) {
                        this.lastLap = ring;
                        this.startTime = ((RaceCanvas)AppHost.canvas).bonus2;
                    }
                    this.tickCount = this.lastOffset;
                    // Buckets speed into curveTable entries of width 307200/length, rounding to
                    // the nearest bucket and capping at 307200. With a 10-entry table the width is
                    // 30720, so speed 100000 gives (100000-15360)/30720 = 2.
                    final int n7 = 307200 / RaceCanvas.curveTable.length;
                    final int n8 = n7 / 2;
                    int n9 = 307200;
                    if (this.carSpeeds[0] < 307200) {
                        n9 = this.carSpeeds[0];
                    }
                    int n10 = 0;
                    if (n9 >= n7) {
                        n10 = (n9 - n8) / n7;
                    }
                    final short n11 = RaceCanvas.curveTable[n10];
                    // With s the sign of tickCount (0 counts as positive), the push is s*(n11 +
                    // (s*n11*sin(tickCount) >> 12)).
                    final int n12 = (n11 + (n11 * ((this.tickCount >= 0) ? 1 : -1) * MenuModel.sin(this.tickCount) >> 12)) * ((this.tickCount >= 0) ? 1 : -1);
                    int n13 = ((RaceCanvas)AppHost.canvas).bonus2 - this.startTime;
                    if (n13 > 620) {
                        n13 = 620;
                    }
                    // curve push grows over the first 620 ticks of a track section
                    final int curveDrift = n12 * n13 / 620;
                    // The lateral move combines steering offset and curve drift, and only happens
                    // while moving.
                    if (this.carSpeeds[0] > 0) {
                        final int[] array2 = this.positions[0];
                        final int n14 = 0;
                        array2[n14] += 0 - n6 - curveDrift;
                    }
                    // applyTurn fires only when the offset flips sign; a change from or to 0 just
                    // updates lastSteer.
                    if (RaceCanvas.lastSteer != n6) {
                        if (RaceCanvas.lastSteer * n6 < 0) {
                            this.applyTurn(n6);
                        }
                        RaceCanvas.lastSteer = n6;
                    }
                    // A zero offset ends the turn: speed and phase are reset and the player
                    // returns to state 3.
                    if (n6 != 0) {
                        if (this.carSpeeds[0] == 0) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                    else {
                        this.setSpeed(0);
                        this.tickCount = 0;
                        this.setState(3);
                        break;
                    }
                }
                case 6: {
                    // Slows by 2539 per tick (40960*62/1000) but never below 65536.
                    final int[] carSpeeds = this.carSpeeds;
                    final int n15 = 0;
                    carSpeeds[n15] -= 2539;
                    if (this.carSpeeds[0] < 65536) {
                        this.carSpeeds[0] = 65536;
                    }
                    this.cameraY = this.carSpeeds[0] * 62 / 1000;
                    final MenuModel mainSprite = this.mainSprite;
                    final int[] state = mainSprite.getState();
                    final short[] codes = mainSprite.getCodes();
                    // True when state[11] equals one less than the codes entry at tableBase +
                    // 2*state[9] + 1.
                    final boolean b = codes[MenuModel.tableBase(codes) + (state[9] << 1) + 1] + 3 - 4 == state[11];
                    if (b) {
                        this.crashed = true;
                        this.mainSprite.setAnim(2, 1, 0, false);
                        // Same exits as state 4: with an offset, state 4 if speed remains, else
                        // state 1; with none, a reset to state 3.
                        if (this.scaledOffset(this.cameraY) != 0) {
                            if (this.carSpeeds[0] != 0) {
                                this.setState(4);
                            }
                            else {
                                this.setState(1);
                            }
                        }
                        else {
                            this.setSpeed(0);
                            this.tickCount = 0;
                            this.setState(3);
                        }
                    }
                    this.mainSprite.update();
                    break;
                }
            }
            // Direction effects apply only in autoMode 1 and outside state 5.
            if (this.actionOrder[0] != 5) {
                if (this.autoMode == 1) {
                    int i = 0;
                    // Indexes 1 and 2 select cursor 2 and 1 and restart the matching activeView
                    // animation only on a change; 3 and 4 clear the cursor; all four request shake
                    // 204.
                    switch (this.getDirectionIndex()) {
                        case 1: {
                            i = 204;
                            if (this.cursor != 2) {
                                this.cursor = 2;
                                this.activeView.setAnim(1, 1, 0, true);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            i = 204;
                            if (this.cursor != 1) {
                                this.cursor = 1;
                                this.activeView.setAnim(0, 1, 0, true);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            i = 204;
                            this.cursor = 0;
                            break;
                        }
                        case 4: {
                            i = 204;
                            this.cursor = 0;
                            break;
                        }
                        default: {
                            this.cursor = 0;
                            break;
                        }
                    }
                    if (this.carSpeeds[0] == 0) {
                        i = 0;
                    }
                    if (i != 0) {
                        // A shake inside ±136 is replaced by 204, so only the first tick sets 204
                        // and later ticks feed the held value through MenuModel.clamp with -3276.
                        if (this.surfaceShake > -136 && this.surfaceShake < 136) {
                            this.surfaceShake = i;
                        }
                        else {
                            this.surfaceShake = MenuModel.clamp(this.surfaceShake, -3276);
                        }
                    }
                    else {
                        this.surfaceShake = 0;
                    }
                    if (this.carSpeeds[0] == 0 && this.cursor != 0) {
                        this.cursor = 0;
                    }
                    if (this.cursor != 0) {
                        this.activeView.update();
                    }
                    // airTime counts only while isDoubleMode holds without a break; e.g. 13 ticks
                    // give 806, which passes 800.
                    if (this.isDoubleMode()) {
                        this.airTime += 62;
                        if (this.airTime > 800 && this.carSpeeds[0] > 153600) {
                            this.setState(5);
                            this.mainSprite.update();
                        }
                    }
                    else {
                        this.airTime = 0;
                    }
                }
            }
            // Keeps the player within ±49152 laterally after all moves.
            if (this.positions[0][0] > 49152) {
                this.positions[0][0] = 49152;
            }
            else if (this.positions[0][0] < -49152) {
                this.positions[0][0] = -49152;
            }
            // Skips the speed-class update when the state at entry was 0.
            if (n2 != 0) {
                this.distance2 = RaceCanvas.speedClass(this.carSpeeds[0]);
            }
            final int n16 = this.positions[0][1];
            final int[] array3 = this.positions[0];
            final int n17 = 1;
            array3[n17] += this.cameraY;
            // Fires once, on the tick the position crosses the line at (bonus+2)*cycleLength; e.g.
            // with cycleLength 1000 and bonus 0, moving from 1990 to 2010 crosses 2000.
            if (n16 <= (this.bonus + 2) * this.cycleLength && this.positions[0][1] > (this.bonus + 2) * this.cycleLength) {
                // While bonus is negative a crossing only advances the counter, with no timing.
                if (this.bonus >= 0) {
                    final int bestLapTime = this.bestLapTime;
                    // gameMode 1 times each lap from the previous crossing (n - baseTime); other
                    // modes keep the smallest total time n. The first recorded time also sets the
                    // shared bestTime3.
                    if (this.bestLapTime != 0) {
                        if (this.gameMode == 1) {
                            this.bestLapTime = Math.min(this.bestLapTime, n - this.baseTime);
                        }
                        else {
                            this.bestLapTime = Math.min(this.bestLapTime, n);
                        }
                    }
                    else {
                        RaceCanvas.bestTime3 = n;
                        this.bestLapTime = n;
                    }
                    this.baseTime = n;
                    // Improvement test: the best time fell, or was set for the first time.
                    if (bestLapTime > this.bestLapTime || (bestLapTime == 0 && this.bestLapTime != 0)) {
                        if (this.bestLapTime < this.ammo[this.trackIndex]) {
                            this.dirty2 = true;
                        }
                        if (this.gameMode != 2) {
                            if (this.dirty2) {
                                RaceCanvas.setFlag(1);
                            }
                            // Outside gameMode 2 the old bestTimes are stored for the track and
                            // replaced from lanePositions; in gameMode 2 only a time under
                            // bestScores[0] raises flag 1.
                            for (int j = 0; j < 4; ++j) {
                                this.carStats[this.trackIndex][j] = this.bestTimes[j];
                            }
                            for (int k = 0; k < 4; ++k) {
                                this.bestTimes[k] = this.lanePositions[k];
                            }
                        }
                        else if (this.bestLapTime < RaceCanvas.bestScores[0]) {
                            RaceCanvas.setFlag(1);
                        }
                        this.bestScore3 += 75;
                    }
                }
                ++this.bonus;
                // A crossing adds 175 only while the score is under scoreCaps[9], so the last
                // addition may pass that value.
                if (this.bestScore3 < RaceCanvas.scoreCaps[9]) {
                    this.bestScore3 += 175;
                }
                // On the first crossing every other car gets baseSpeed as its target.
                if (this.bonus == 1) {
                    for (int l = 1; l < this.carCount; ++l) {
                        this.targetSpeeds[l] = this.baseSpeed;
                    }
                }
                if (this.bonus > 0) {
                    this.handleEvent(6, 0, 0);
                }
                if (this.gameMode != 1) {
                    if (this.bonus > 0) {
                        RaceCanvas.setFlag(16);
                        // The message arguments are countLaps()+1 and the constant 18.
                        this.showMessage(this.getString(131427), 4000, new char[][] { Integer.toString(this.countLaps() + 1).toCharArray(), Integer.toString(18).toCharArray() }, 0);
                    }
                    this.bonusTimer = 0;
                    // On game over the game moves to state 12 and autoMode 3, which keeps
                    // updatePlayer running but turns off the autoMode 1 paths.
                    if (this.gameOver2) {
                        this.setState2(12);
                        this.autoMode = 3;
                    }
                }
            }
        }
    }
    
    /**
     * Per-tick physics for the driving states: picks a speed cap from the direction index, builds
     * an acceleration from brake, accelerate, boost and drag, applies it under the cap, updates
     * heading and lateral drift from steering, then chooses the sprite animation. n is the
     * steering input, n2 the animation mode (0 normal, 1 boost, 2 brake) and n3 the animation,
     * defaulting to 2.
     */
    private void updateDriving() {
        int maxSpeed = this.baseSpeed2;
        // Index 0, or any value outside 1 to 4, keeps baseSpeed2 as the cap.
        switch (this.getDirectionIndex()) {
            case 0: {
                maxSpeed = this.baseSpeed2;
                break;
            }
            case 1: {
                maxSpeed = 94208;
                break;
            }
            case 2: {
                maxSpeed = 65536;
                break;
            }
            case 3: {
                maxSpeed = 139264;
                break;
            }
            case 4: {
                maxSpeed = 245760;
                break;
            }
        }
        int n = 0;
        int n2 = 0;
        int n3 = 2;
        final boolean braking = this.hasAnyFlag(65792);
        int genAcceleration = 0;
        // Braking or crashed: in autoMode 1 accel2 applies and a straight heading starts the brake
        // animation; otherwise the car decelerates at 40960, and at or below 65536 it is set to
        // 65536.
        if (this.crashed || braking) {
            if (this.bestTimes2[0] >= -107 && this.bestTimes2[0] <= 107 && this.autoMode == 1) {
                n2 = 2;
            }
            if (this.autoMode == 1) {
                genAcceleration = this.accel2;
            }
            else if (this.carSpeeds[0] > 65536) {
                genAcceleration = -40960;
            }
            else {
                this.carSpeeds[0] = 65536;
                genAcceleration = 0;
            }
        }
        else if (this.hasAnyFlag(32772) || (RaceCanvas.soundOn2 && this.firstFrame)) {
            this.firstFrame = true;
            // Acceleration falls with speed class: the factor 4096 - 585*distance2 is passed to
            // MenuModel.clamp with baseSpeed.
            genAcceleration = MenuModel.clamp(this.baseSpeed, 4096 - 585 * this.distance2);
        }
        // Timers advance by 62 per call; the boost timer stops at 4000 and ends boostFlag.
        this.idleTimer += 62;
        if (this.boostFlag == 1) {
            this.boostTimer += 62;
            if (this.boostTimer > 4000) {
                this.boostTimer = 4000;
                this.boostFlag = 0;
            }
        }
        // Refills the shared meter once per 1000 of idleTimer while under 100; the last step can
        // take it to 105.
        if (this.idleTimer > 1000 && RaceCanvas.currentMode < 100) {
            RaceCanvas.currentMode += ((this.boostFlag == 1) ? 6 : 4);
            this.idleTimer = 0;
        }
        // Boost needs the input, a meter above 0, the sprite outside state 24 and a heading within
        // ±107. The meter drops 2 per tick and the extra acceleration ramps linearly to 49152 over
        // 1000 of hold; e.g. clickCount 496 adds 24379.
        if (this.hasAnyFlag(16416) && RaceCanvas.currentMode > 0 && this.mainSprite.getState()[9] != 24 && this.bestTimes2[0] >= -107 && this.bestTimes2[0] <= 107) {
            RaceCanvas.paused2 = (this.clickCount == 0);
            this.clickCount += 62;
            if (RaceCanvas.currentMode > 0) {
                RaceCanvas.currentMode -= 2;
            }
            genAcceleration += ((this.clickCount <= 1000) ? (49152 * this.clickCount / 1000) : 49152);
            n2 = 1;
            this.firstFrame = true;
        }
        else {
            RaceCanvas.paused2 = false;
            this.clickCount = 0;
        }
        // Above speed 122880, headings past ±107 lose dragTable[(|heading|-107)/214]; e.g. heading
        // 600 uses entry 2, while bucket 0 adds no drag.
        if (this.carSpeeds[0] > 122880) {
            final int n4 = (this.bestTimes2[0] > 0) ? this.bestTimes2[0] : (-this.bestTimes2[0]);
            if (n4 > 107) {
                final int n5 = (n4 - 107) / 214;
                if (n5 > 0) {
                    genAcceleration -= this.dragTable[n5];
                }
            }
        }
        int n6 = genAcceleration * 62 / 1000;
        // Reaching the cap swaps the step for a slowdown (accel2, or -40960 or -20480 for
        // directions 1 or 3, or -122880 in double mode, scaled to a tick), limited by the gap to
        // the cap. With -40960 (2539 per tick), 5000 over the cap drops 2539, 1000 over lands on
        // it, and below the cap the car rises exactly to it.
        if (this.carSpeeds[0] + n6 >= maxSpeed) {
            final int n7 = maxSpeed - this.carSpeeds[0];
            n6 = this.accel2;
            if (!this.isDoubleMode()) {
                final boolean b = this.getDirectionIndex() == 1;
                if (!b) {
                    final boolean b2 = this.getDirectionIndex() == 3;
                    if (b2) {
                        n6 = -20480;
                    }
                }
                else {
                    n6 = -40960;
                }
            }
            else {
                n6 = -122880;
            }
            n6 = n6 * 62 / 1000;
            n6 = (n7 < n6) ? n6 : n7;
        }
        final int[] carSpeeds = this.carSpeeds;
        final int n9 = 0;
        carSpeeds[n9] += n6;
        if (this.carSpeeds[0] < 0) {
            this.carSpeeds[0] = 0;
        }
        this.cameraY = this.carSpeeds[0] * 62 / 1000;
        if (this.carSpeeds[0] > 0) {
            final int n10 = (this.bestTimes2[0] < 0) ? (-this.bestTimes2[0]) : this.bestTimes2[0];
            // Java division truncates toward zero, so headings up to ±320 fall in bucket 0; e.g.
            // heading 0 gives -107/214 = 0.
            final int slipThreshold = (n10 - 107) / 214;
            // Left and right inputs cancel to 0 when both are held.
            n = (this.hasAnyFlag(131088) ? -1 : 0) + (this.hasAnyFlag(262208) ? 1 : 0);
            if (n != 0) {
                // Steering widens the heading only at or above the bucket's slipLimits speed, but
                // turning back against the heading is always accepted; each accepted tick moves it
                // 152 and drops a pending brake animation.
                if ((slipThreshold >= 0 && this.carSpeeds[0] >= RaceCanvas.slipLimits[slipThreshold]) || this.bestTimes2[0] * n < 0) {
                    if (n * this.bestTimes2[0] > 0) {
                        this.slideTimer = 0;
                    }
                    if (n < 0) {
                        this.bestTimes2[0] -= 152;
                    }
                    else {
                        this.bestTimes2[0] += 152;
                    }
                    this.clampMomentum(0, 107);
                    if (n2 == 2) {
                        this.frames = 0;
                        n2 = 0;
                    }
                }
            }
            else if (this.slideTimer > 310) {
                if (this.bestTimes2[0] > 0) {
                    this.bestTimes2[0] -= 152;
                    if (this.bestTimes2[0] < 0) {
                        this.bestTimes2[0] = 0;
                    }
                }
                else if (this.bestTimes2[0] < 0) {
                    this.bestTimes2[0] += 152;
                    if (this.bestTimes2[0] > 0) {
                        this.bestTimes2[0] = 0;
                    }
                }
                this.setRate(0);
            }
            else {
                this.slideTimer += 62;
            }
            // The turn rate grows as speed falls (speed is non-zero here); it scales this tick's
            // travel before MenuModel.clamp with the heading's sine.
            final int turnRate = 1 + this.baseSpeed2 / (this.carSpeeds[0] << 1);
            final int[] array = this.positions[0];
            final int n12 = 0;
            array[n12] += MenuModel.clamp(turnRate * this.cameraY, MenuModel.sin(this.bestTimes2[0]));
        }
        // Marks direction 2 once the player is within 4096 laterally of car behindIndex.
        if (this.direction == 0 && (this.positions[0][0] > this.positions[this.behindIndex][0] - 4096 && this.positions[0][0] < this.positions[this.behindIndex][0] + 4096)) {
            this.direction = 2;
        }
        switch (n2) {
            case 0: {
                switch (this.frames) {
                    case 0: {
                        // Normal mode: outside states 21, 24 and 1 the sprite shows the band
                        // animation from levelBand; an overtake animation 17 or 18 is only
                        // replaced by a band other than 2.
                        if (this.mainSprite.getState()[9] != 21 && this.mainSprite.getState()[9] != 24 && this.mainSprite.getState()[9] != 1) {
                            n3 = RaceCanvas.levelBand(this.bestTimes2[0]);
                            if (((this.mainSprite.getState()[9] == 17 || this.mainSprite.getState()[9] == 18) && n3 != 2) || (this.mainSprite.getState()[9] != 18 && this.mainSprite.getState()[9] != 17)) {
                                this.mainSprite.setAnim(n3, 1, 0, true);
                            }
                            // In band 2 outside state 4, any slower car k no more than 4096 behind
                            // starts overtake animation 17 or 18, chosen by which side of it the
                            // player is on.
                            if (this.actionOrder[0] != 4 && n3 == 2 && (this.mainSprite.getState()[9] != 18 && this.mainSprite.getState()[9] != 17)) {
                                for (int k = 1; k < this.carCount; ++k) {
                                    if (this.positions[0][1] >= this.positions[k][1] && this.positions[0][1] - 4096 <= this.positions[k][1] && this.carSpeeds[0] > this.carSpeeds[k]) {
                                        if (this.positions[0][0] >= this.positions[k][0]) {
                                            this.mainSprite.setAnim(17, 0, 0, true);
                                        }
                                        else {
                                            this.mainSprite.setAnim(18, 0, 0, true);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // After a boost sequence animation 21 plays, steering is reset and the
                    // sequence restarts; after a brake sequence (4, 5) animation 16 plays.
                    case 1:
                    case 2: {
                        this.mainSprite.setAnim(21, 0, 0, true);
                        this.setSteer(0);
                        this.frames = 0;
                        break;
                    }
                    case 4:
                    case 5: {
                        this.mainSprite.setAnim(16, 0, 0, true);
                        this.frames = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // The boost sequence advances one step per tick: 19, then 20, then steady steering of
            // 3686 above speed 94208, with the heading held at 0; dirty cancels it to animation
            // 24.
            case 1: {
                this.bestTimes2[0] = 0;
                switch (this.frames) {
                    case 0: {
                        this.mainSprite.setAnim(19, 0, 0, true);
                        this.frames = 1;
                        break;
                    }
                    case 1: {
                        this.mainSprite.setAnim(20, 1, 0, false);
                        this.frames = 2;
                        break;
                    }
                    case 2: {
                        if (this.carSpeeds[0] > 94208) {
                            this.setSteer(3686);
                            break;
                        }
                        break;
                    }
                }
                if (this.dirty) {
                    this.mainSprite.setAnim(24, 0, 0, true);
                    this.setSteer(0);
                    this.frames = 0;
                    break;
                }
                break;
            }
            // Brake sequence: animation 14, then 15, with the heading held at 0.
            case 2: {
                this.bestTimes2[0] = 0;
                switch (this.frames) {
                    case 0: {
                        this.mainSprite.setAnim(14, 0, 0, true);
                        this.frames = 4;
                        break;
                    }
                    case 4: {
                        this.mainSprite.setAnim(15, 1, 0, false);
                        this.frames = 5;
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.mainSprite.update();
        // Transition animations (21, 1, 24, 16, 17, 18) use the straight frame row; all but the
        // overtake ones also zero the heading. When the sprite raises flag 2, the band animation
        // n3 resumes, which is 2 when no band was computed this tick.
        boolean b3 = false;
        b3 |= (this.mainSprite.getState()[9] == 21);
        b3 |= (this.mainSprite.getState()[9] == 1);
        b3 |= (this.mainSprite.getState()[9] == 24);
        b3 |= (this.mainSprite.getState()[9] == 16);
        b3 |= (this.mainSprite.getState()[9] == 18 || this.mainSprite.getState()[9] == 17);
        if (b3) {
            if (this.mainSprite.getState()[9] != 18 && this.mainSprite.getState()[9] != 17) {
                this.bestTimes2[0] = 0;
            }
            this.frameIndex = this.computeRows(0);
            if (this.mainSprite.getFlags()[2]) {
                this.mainSprite.setAnim(n3, 1, 0, true);
            }
        }
        else {
            this.frameIndex = this.computeRows(this.bestTimes2[0]);
        }
        // In state 3 with steering, the rate is 16384 per 214 of heading plus one step in the
        // heading's direction; e.g. heading 300 gives 32768, and heading 0 counts as negative,
        // giving -16384.
        if (this.actionOrder[0] == 3 && n != 0) {
            this.setRate(16384 * (this.bestTimes2[0] / 214 + ((this.bestTimes2[0] > 0) ? 1 : -1)));
        }
        // Updates the sprite a second time to pick up the animation changes made after the first
        // update.
        this.mainSprite.update();
    }
}
