package game;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

import unity.Bundlet;

/**
 * Canvas that runs the race game; setState switches between screens and loads or resets the data
 * each one needs.
 */
public final class GameCanvas3
extends Canvas
implements Runnable {
    private boolean[] keyDown;
    public Transform transform;
    public GameObject scene;
    private GameCanvas3 game;
    public static Bundlet bundlet;
    public static Graphics graphics;
    private Random random;
    public int gameState;
    public int screenWidth;
    public float ratio;
    private long startTime;
    private boolean busy;
    private boolean attackPending;
    private boolean actionPending;
    public int clock;
    private short countdown2;
    public int countdown3;
    private int frameCounter;
    public int delay;
    private int frameSpeed;
    private boolean finished;
    public int count;
    private int cameraAngle;
    private int variant;
    private int blendMode;
    private int alphaMode;
    public int delay2;
    public int shakeTimer;
    public int boostTimer;
    private int elapsed;
    public int checkpointIndex;
    public int lastMode;
    private short frameLimit;
    private short shortParamC;
    private short[] shortBuffer;
    private short[] animCounts;
    private short[][][] animFrames;
    private short entityCount;
    private short objectCount;
    private short[] objectIds;
    private short[][] entityParams;
    private short[][][][] entityFrames;
    private Image[] images;
    private static boolean busy2;
    public int idleTime;
    public int adTimer;
    public int columnIndex;
    public String message;
    public GameObject leader;
    public GameObject leftCar;
    public int inputFlags;
    public boolean musicOn;
    public boolean soundOn;
    public int bestScore;
    public GameObject[] racers;
    public GameObject[] audioHandlers;
    private int animFrame2;
    public short[] shortBuffer2;
    private int heading2;
    public short[] animFlags;
    public short[] aiLanes;
    public short[] shortTable;
    public GameObject activeButton;

    /**
     * Sets busy for the whole switch, so anything that checks it can tell a transition is under
     * way; it is cleared only at the end. Every branch swallows its own exceptions, so a failure
     * partway leaves the later resets undone but still reaches the finished check and clears busy.
     */
    public final void setState(int state) {
        this.busy = true;
        int prevState = this.gameState;
        // Stored through a byte cast, so a state outside -128..127 would wrap; prevState keeps the
        // old value for the state 3 branch.
        this.gameState = (byte)state;
        // State 3 is entered without repainting or collecting, so switching into it again costs
        // nothing visible.
        if (state != 3) {
            this.renderFrame();
            System.gc();
        }
        if (state == 1) {
            try {
                this.delay = 0;
                this.frameSpeed = 0;
                this.clearPending();
                this.boostTimer = 0;
                this.shakeTimer = 0;
                this.clock = 0;
                // The clock starts at 4000 when the leader has a start delay, and the result code
                // below subtracts 4000 from it, so the first four seconds count as lead-in.
                if (this.leader.startDelay > 0) {
                    this.game.clock = 4000;
                }
                // Slot 0 is the player; the loop assumes racers holds at least four entries, or it
                // throws and the update below is skipped.
                this.racers[0].isPlayer = true;
                int i = 0;
                while (i < 4) {
                    this.racers[i].crashed = false;
                    ++i;
                }
                // One 16-unit world step after the resets, so the first drawn frame already
                // reflects the cleared state.
                this.updateWorld(16);
            }
            catch (Exception exception) {
            }
        } else if (state == 2) {
            try {
                this.renderFrame();
                this.animFrame2 = -2;
                this.delay = 0;
                this.finished = false;
                this.heading2 = 0;
                this.actionPending = false;
                // Math.abs of Integer.MIN_VALUE stays negative, so this can yield -2..2 in that
                // rare case, not only 0..2.
                this.variant = Math.abs(this.random.nextInt()) % 3;
                this.game.loadImage(148, false);
            }
            catch (Exception exception) {
            }
        } else if (state == 3) {
            try {
                this.delay = 0;
                this.idleTime = 0;
                this.actionPending = false;
                this.frameCounter = 0;
                this.startPlayback(262);
                this.forwardEvent(262);
                try {
                    this.routeCommand(259);
                }
                catch (Exception exception) {
                }
                this.updateEngine();
                this.sendEngineEvent(262, 0);
                this.forwardEvent(262);
                // Blend, alpha and scene timer reset only on entering 3 from another state; a
                // repeat call to state 3 keeps them running.
                if (prevState != 3) {
                    this.blendMode = 0;
                    this.alphaMode = 0;
                    this.game.scene.timer = 0;
                }
            }
            catch (Exception exception) {
            }
        } else if (state == 4 || state == 5 || this.gameState == 6) {
            try {
                this.attackPending = false;
                this.game.leader.done = true;
                this.idleTime = 0;
                this.delay = 0;
                this.startPlayback(262);
                this.forwardEvent(262);
                try {
                    this.routeCommand(259);
                }
                catch (Exception exception) {
                }
                this.updateEngine();
                this.loadImage(148, false);
                this.racers[0].throttle = 0;
                this.racers[0].speed = 0;
                // Race time is clock minus the 4000 lead-in, e.g. a clock of 94000 gives 90000 ms,
                // shown as 1:30.
                this.formatTime(this.clock - 4000);
                int column = this.leader.column;
                int row = this.leader.row;
                if (this.gameState == 5 || this.gameState == 6) {
                    // Ranks are zero-based, so rank 0 stores 1 as bestScore.
                    this.bestScore = this.game.leader.rank + 1;
                }
                // bonus adds about a tenth of its value (6553 / 65536)
                this.racers[0].score += this.racers[0].bonus * 6553 >> 16;
                // Records are compared and saved only when the player has finished at least once.
                if (this.racers[0].finishCount > 0) {
                    boolean isBest = true;
                    // Times are compared field by field: whole minutes, then seconds, then
                    // hundredths. A stored time of 0 or less counts as no record, so any finish
                    // replaces it.
                    int currentTime = this.game.clock - 4000;
                    int bestTime = this.game.leftCar.bestTimes[column][row];
                    if (bestTime > 0) {
                        int bestMinutes = bestTime / 60000;
                        int currentMinutes = currentTime / 60000;
                        if (currentMinutes < bestMinutes) {
                            isBest = true;
                        } else if (currentMinutes > bestMinutes) {
                            isBest = false;
                        } else {
                            int bestSeconds = bestTime / 1000 % 60;
                            int currentSeconds = currentTime / 1000 % 60;
                            if (currentSeconds < bestSeconds) {
                                isBest = true;
                            } else if (currentSeconds > bestSeconds) {
                                isBest = false;
                            } else {
                                int bestFrames = bestTime / 10 % 100;
                                int currentFrames = currentTime / 10 % 100;
                                // A stored hundredths field of 0 always loses the tie, so an equal
                                // time ending in .00 is overwritten.
                                if (currentFrames < bestFrames || bestFrames == 0) {
                                    isBest = true;
                                } else {
                                    isBest = false;
                                }
                            }
                        }
                    }
                    if (isBest) {
                        this.game.leftCar.bestTimes[column][row] = currentTime;
                    }
                    if (this.game.leftCar.bestScores[column][row] < (int)this.racers[0].score) {
                        this.game.leftCar.bestScores[column][row] = (int)this.racers[0].score;
                    }
                    // Saved even when neither record improved.
                    this.game.leftCar.saveRecords();
                }
                if (this.gameState == 6) {
                    this.idleTime = 0;
                }
            }
            catch (Exception exception) {
            }
        } else if (state == 7) {
            try {
                this.countdown2 = 0;
                this.game.lastMode = 0;
                this.game.racers[0].speed = 0;
                this.game.boostTimer = 0;
                this.game.shakeTimer = 0;
                short[] lanes = this.game.aiLanes;
                int i = 0;
                while (i < 10) {
                    // Keeps each handler's active flag in keyDown, then forces all ten on; both
                    // arrays must hold at least ten entries.
                    this.game.keyDown[i] = this.audioHandlers[i].active;
                    this.audioHandlers[i].active = true;
                    ++i;
                }
                int n;
                // Reads the level file named for cameraAngle. n ends as -1 on a missing name or
                // read error, otherwise as the number of shorts consumed.
                load: {
                    String name = this.game.game.getLevelFileName(this.game.game.cameraAngle);
                    if (name == null) {
                        n = -1;
                        break load;
                    }
                    short[] buffer2;
                    try {
                        DataInputStream dataInput = new DataInputStream(this.game.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.game.game.getLevelFileName(this.game.game.cameraAngle)).toString()));
                        // available() is taken as the whole file length, halved because the file
                        // is read as 16-bit values.
                        int length = dataInput.available() >> 1;
                        buffer2 = new short[length];
                        int n2 = 0;
                        while (n2 < length) {
                            int n3 = n2;
                            // Each value is little-endian: low byte first, then high byte shifted
                            // 8. A byte pair 0x34, 0x12 gives 0x1234.
                            buffer2[n3] = (short)(buffer2[n3] | (short)dataInput.readUnsignedByte());
                            int n4 = n2;
                            buffer2[n4] = (short)(buffer2[n4] | (short)dataInput.readUnsignedByte() << 8);
                            ++n2;
                        }
                        dataInput.close();
                    }
                    catch (Exception exception) {
                        n = -1;
                        break load;
                    }
                    // The old tables are dropped and collected before the new ones are built, so
                    // both sets never sit in memory at once. This happens only after the whole
                    // file was read, so a failed read keeps the previous level.
                    this.game.shortBuffer = null;
                    this.game.animCounts = null;
                    this.game.animFrames = null;
                    this.game.objectIds = null;
                    this.game.entityParams = null;
                    this.game.entityFrames = null;
                    System.gc();
                    // Layout: [0] unused here, [1] frameLimit, [2] length of shortBuffer, then
                    // that many values. Next come three groups of animations, each a count
                    // followed by count×4 values. After them come entityCount, objectCount, the
                    // objectIds, then for each entity four blocks of a count plus count×4 values.
                    this.game.frameLimit = buffer2[1];
                    this.game.animCounts = new short[3];
                    this.game.shortParamC = buffer2[2];
                    int i3 = 3;
                    this.game.shortBuffer = new short[this.game.shortParamC];
                    int i4 = 0;
                    while (i4 < this.game.shortParamC) {
                        this.game.shortBuffer[i4] = buffer2[i3];
                        ++i4;
                        ++i3;
                    }
                    this.game.animFrames = new short[3][][];
                    this.game.animCounts[0] = buffer2[i3];
                    // Counts are used as array sizes, so a negative count in the file throws and
                    // ends the state 7 branch without running the steps after the load.
                    this.game.animFrames[0] = new short[this.game.animCounts[0]][4];
                    ++i3;
                    int i5 = 0;
                    while (i5 < this.game.animCounts[0]) {
                        int n6 = 0;
                        while (n6 < 4) {
                            this.game.animFrames[0][i5][n6] = buffer2[i3];
                            ++n6;
                            ++i3;
                        }
                        ++i5;
                    }
                    this.game.animCounts[1] = buffer2[i3];
                    this.game.animFrames[1] = new short[this.game.animCounts[1]][4];
                    int i6 = i3 + 1;
                    int i7 = 0;
                    while (i7 < this.game.animCounts[1]) {
                        int n7 = 0;
                        while (n7 < 4) {
                            this.game.animFrames[1][i7][n7] = buffer2[i6];
                            ++n7;
                            ++i6;
                        }
                        ++i7;
                    }
                    // The count index is read before the increment, so i8 starts just past the
                    // third animation count.
                    int i8 = i6 + 1;
                    this.game.animCounts[2] = buffer2[i6];
                    this.game.animFrames[2] = new short[this.game.animCounts[2]][4];
                    int i9 = 0;
                    while (i9 < this.game.animCounts[2]) {
                        int n8 = 0;
                        while (n8 < 4) {
                            this.game.animFrames[2][i9][n8] = buffer2[i8];
                            ++n8;
                            ++i8;
                        }
                        ++i9;
                    }
                    this.game.entityCount = buffer2[i8];
                    int i10 = i8 + 1;
                    this.game.objectCount = buffer2[i10];
                    ++i10;
                    this.game.entityParams = new short[this.game.entityCount][4];
                    this.game.objectIds = new short[this.game.objectCount];
                    int i11 = 0;
                    while (i11 < this.game.objectCount) {
                        this.game.objectIds[i11] = buffer2[i10];
                        ++i11;
                        ++i10;
                    }
                    this.game.entityFrames = new short[this.game.entityCount][4][][];
                    int i12 = 0;
                    while (i12 < this.game.entityCount) {
                        this.game.entityParams[i12][0] = buffer2[i10];
                        // The count for each block is stored in entityParams[i][k] alongside its
                        // frame table.
                        this.game.entityFrames[i12][0] = new short[this.game.entityParams[i12][0]][4];
                        ++i10;
                        int i13 = 0;
                        while (i13 < this.game.entityParams[i12][0]) {
                            int n9 = 0;
                            while (n9 < 4) {
                                this.game.entityFrames[i12][0][i13][n9] = buffer2[i10];
                                ++n9;
                                ++i10;
                            }
                            ++i13;
                        }
                        this.game.entityParams[i12][1] = buffer2[i10];
                        this.game.entityFrames[i12][1] = new short[this.game.entityParams[i12][1]][4];
                        ++i10;
                        int i14 = 0;
                        while (i14 < this.game.entityParams[i12][1]) {
                            int n10 = 0;
                            while (n10 < 4) {
                                this.game.entityFrames[i12][1][i14][n10] = buffer2[i10];
                                ++n10;
                                ++i10;
                            }
                            ++i14;
                        }
                        this.game.entityParams[i12][2] = buffer2[i10];
                        this.game.entityFrames[i12][2] = new short[this.game.entityParams[i12][2]][4];
                        ++i10;
                        int i15 = 0;
                        while (i15 < this.game.entityParams[i12][2]) {
                            int n11 = 0;
                            while (n11 < 4) {
                                this.game.entityFrames[i12][2][i15][n11] = buffer2[i10];
                                ++n11;
                                ++i10;
                            }
                            ++i15;
                        }
                        this.game.entityParams[i12][3] = buffer2[i10];
                        this.game.entityFrames[i12][3] = new short[this.game.entityParams[i12][3]][4];
                        ++i10;
                        int i16 = 0;
                        while (i16 < this.game.entityParams[i12][3]) {
                            int n12 = 0;
                            while (n12 < 4) {
                                this.game.entityFrames[i12][3][i16][n12] = buffer2[i10];
                                ++n12;
                                ++i10;
                            }
                            ++i16;
                        }
                        ++i12;
                    }
                    n = i10;
                    System.gc();
                }
                // A load that fails or finds no file name triggers syncAudio; a successful load
                // does not.
                if (n == -1) {
                    this.game.syncAudio();
                }
                this.idleTime = 0;
                this.scene.overlay.setVisible(true);
            }
            catch (Exception exception) {
            }
        } else if (state == 8) {
            try {
                // State 8 immediately re-runs setState(1), nested inside this call. The inner call
                // clears busy before this outer call finishes.
                this.setState(1);
            }
            catch (Exception exception) {
            }
        }
        // A pending finish ends the game after any transition except one to state 3.
        if (state != 3 && this.finished) {
            try {
                this.finished = false;
                this.exitGame();
            }
            catch (Exception exception) {
            }
        }
        this.busy = false;
    }

}
