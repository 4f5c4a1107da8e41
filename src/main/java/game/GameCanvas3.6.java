package game;

import com.ixtatec.fastfurious53d.FastFurious53D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Transform;

import unity.Bundlet;

/**
 * Canvas that also runs as the game loop. Angles are 24-bit: 16777216 is a full turn, 8388608
 * half, 4194304 a quarter. Positions are fixed point with 8 fractional bits, so 0.00390625 (1/256)
 * turns them into floats.
 */
public final class GameCanvas3 extends Canvas
implements Runnable {
    private static boolean debugEnabled;
    private static boolean appStarted;
    private static boolean isPaused;
    public static Bundlet bundlet;
    public static Graphics graphics;
    private int assetLength;
    private int dataOffset;
    private int frameCount;
    private int heading;
    private int selectedItem;
    private int[] keyCodes;
    private int[] cameraRot;
    private Vehicle activeRacer;
    private int lapCount;
    private int cameraOffset;
    private int heightOffset;
    private int bufferOffset;
    private int finishOrder;
    private int baseHeight;
    private int camPitch;
    private int camYaw;
    private int camMode;
    private int countdown;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private GameCanvas3 game;
    private int[] texts;
    private int cameraDistance;
    private Random random;
    private short frameLimit;
    private short countdown2;
    private int camY;
    private int camAngle;
    private float blendWeight;
    private int finishIndex;
    private int parentCount;
    private int[] boneIndices;
    private short[] animCounts;
    private short[][][] animFrames;
    private short entityCount;
    private short[][] entityParams;
    private short[][][][] entityFrames;
    private int[] faceNormals;
    private int[] faceColors;
    private int[] faceUvs;
    private Transform baseTransform;
    private float[] floatMatrix;
    public byte colorIndex;
    public float bankAngle;
    public Vehicle scene;
    public short[] shortBuffer2;
    public int gameState;
    public short counter;
    public int clock;
    public int count;
    public Transform transform;
    public boolean cameraActive;
    public int heading2;
    public int lastMode;
    public int shakeTimer;
    public short[] shortTable;
    public Vehicle ghostCar;
    public int cameraX;
    public int cameraY;
    public int speed;
    public int[] checkpointTimes2;
    public byte[][] assetData;
    public int screenWidth;
    public int screenHeight;
    public boolean busy;
    public boolean complete;
    public int difficulty;
    public boolean musicOn;
    public boolean catalogEnabled;
    public String catalogUrl;
    public int checkpointIndex;
    public int inputFlags;
    public Vehicle carS;
    public Vehicle aiCar;
    public Vehicle carY;
    public int[] bufferIds;
    public int adTimer;
    public int columnIndex;
    public String message;
    public int laneCount;
    public Vehicle leader;
    public Vehicle[] racers;
    public Vehicle[] allVehicles;
    public short[] checkpoints;
    public int[] checkpointTimes;
    public short[] aiSpeeds;
    public short[] aiTargets;

    /**
     * Prints every report first. Before startup it only prints; after that it shows one TextBox
     * and sets isPaused, so later reports never replace the first box.
     */
    private static void report(String tag, String text, GameCanvas3 game) {
        String message;
        System.out.println("**** REPORT:" + tag + " = " + text);
        if (!appStarted) {
            System.out.println(tag.concat(text));
            return;
        }
        if (!isPaused) {
            if (debugEnabled) {
                long totalMemory = Runtime.getRuntime().totalMemory();
                long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
                text = text + "\nTotal Memory: " + totalMemory;
                text = text + "\nUsed Memory: " + usedMemory;
                message = text;
            } else {
                // Without debug, the box shows a localized text (slot 80) when it is loaded, or
                // "ERROR!" when it is not.
                tag = "";
                message = game != null && game.aiCar != null && game.aiCar.texts != null && game.aiCar.texts[80] != null ? game.aiCar.texts[80] : "ERROR!";
            }
            TextBox textBox = new TextBox(tag, message, 1000, 131072);
            Display display = Bundlet.getDisplay(bundlet);
            FastFurious53D.currentDisplayable = textBox;
            display.setCurrent(textBox);
            isPaused = true;
        }
    }

    /**
     * True only when the app property is exactly "Y". A missing property counts as off.
     */
    public final boolean isUnityDemoMode() {
        if (bundlet.getAppProperty("UNITYDEMOMODE") != null && bundlet.getAppProperty("UNITYDEMOMODE").equals("Y")) {
            return true;
        }
        return false;
    }

    public final void drawCentered2(int x, int y) {
        // Shifts x left by half the sprite width so that x marks the sprite's horizontal centre.
        this.drawSprite(188, x - (getFrameWidth(188) >> 1), y);
    }

    /**
     * The message lasts 1500 clock units. force is not read here.
     */
    private void setMessage(String message, boolean force) {
        this.adTimer = this.clock + 1500;
        this.columnIndex = -1;
        this.message = message;
    }

    /**
     * Reads the canvas size again instead of using the arguments.
     */
    public final void sizeChanged(int width, int height) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    /**
     * Stores only the clip area for fillRect. index is ignored.
     */
    public final void setViewport(int index, int clipY, int clipWidth, int clipHeight) {
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        // The clip is reset on every call because other drawing may have changed the shared
        // Graphics clip. It always starts at x 0.
        graphics.setClip(0, this.clipY, this.clipWidth, this.clipHeight);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Returns the direction of (dx, dy) in 24-bit units, using a rational arctangent approximation
     * on the ratio of the smaller to the larger component. The ratio stays within ±65536, which
     * the asserts check.
     */
    public final int angleOf(int dx, int dy) {
        int angle;
        if ((float) dy != 0.0f) {
            if (Math.abs(dx) <= Math.abs(dy)) {
                int ratio = divFixed14(dx, dy);
                assertTrue(ratio <= 65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1931, this.game);
                assertTrue(ratio >= -65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1932, this.game);
                // The ratio form works only while |ratio| <= 1. A negative dy moves the result to
                // the opposite half turn.
                angle = divFixed22(ratio, 25750 + mulFixed14(7209, mulFixed14(ratio, ratio)));
                if (dy < 0) {
                    if (dx >= 0) {
                        angle += 8388608;
                    } else {
                        angle -= 8388608;
                    }
                }
            } else {
                int ratio = divFixed14(dy, dx);
                assertTrue(ratio <= 65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1944, this.game);
                assertTrue(ratio >= -65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1945, this.game);
                // Here |dx| > |dy|, so the ratio is inverted and the result taken from a quarter
                // turn.
                angle = 4194304 - divFixed22(ratio, 25750 + mulFixed14(7209, mulFixed14(ratio, ratio)));
                if (dx < 0) {
                    if (dy >= 0) {
                        angle -= 8388608;
                    } else {
                        angle -= 8388608;
                    }
                }
            }
        } else {
            // When dy is 0 the direction is exactly plus or minus a quarter turn, or 0 when dx is
            // also 0.
            if ((float) dx > 0.0f) {
                return 4194304;
            }
            if ((float) dx != 0.0f) {
                return -4194304;
            }
            return 0;
        }
        return angle;
    }

    public final String mapChars(String s) {
        int len;
        char[] chars = s.toCharArray();
        // Maps each char in place. The length of the result never changes.
        for (int i = 0; i < (len = s.length()); i++) {
            chars[i] = (char)mapChar(chars[i]);
        }
        String s2 = new String(chars);
        return s2;
    }

    /**
     * Places the chase camera each frame and eases heading2 toward the car heading. Does nothing
     * unless cameraActive.
     */
    private void updateTarget(int steer) {
        if (this.cameraActive) {
            int dx;
            int dy;
            int dist;
            // Each fixed camera uses 4 ints in boneIndices: slots 1 and 2 are x and z, slot 3 is
            // height. Deltas are shifted by 4 before squaring so the sum stays within int range.
            if (this.boneIndices != null) {
                int minIndex = -1;
                int minDist = 999999999;
                for (int m = 0; m < this.parentCount; ++m) {
                    dx = this.boneIndices[(m << 2) + 1] - this.racers[0].worldX >> 4;
                    dy = this.boneIndices[(m << 2) + 2] - this.racers[0].worldZ >> 4;
                    dist = dx * dx + dy * dy;
                    if (dist >= minDist) continue;
                    minDist = dist;
                    minIndex = m;
                }
                // Inside the radius, switches to the nearest fixed camera (mode 2), which looks at
                // the car. finishIndex saves the previous mode only once, so repeated frames don't
                // overwrite it with 2.
                if (minDist < 400000) {
                    this.cameraX = this.boneIndices[(minIndex << 2) + 1];
                    this.cameraY = this.boneIndices[(minIndex << 2) + 2];
                    this.camY = this.boneIndices[(minIndex << 2) + 3];
                    dx = this.cameraX - this.racers[0].worldX >> 4;
                    dy = this.cameraY - this.racers[0].worldZ >> 4;
                    this.camAngle = this.game.angleOf(dx, dy) & 0xFFFFFF;
                    this.heading2 = this.camAngle;
                    // A nonzero bankAngle marks trackside camera mode. It also widens the FOV by
                    // -60 in positionCamera.
                    this.bankAngle = -60.0f;
                    if (this.finishIndex == -1) {
                        this.finishIndex = this.camMode;
                    }
                    this.camMode = 2;
                    this.updateCamera();
                    return;
                }
                // Leaving the radius restores the saved mode and clears the marker.
                if (this.bankAngle != 0.0f) {
                    this.camMode = this.finishIndex;
                    this.finishIndex = -1;
                    this.updateCamera();
                }
                this.bankAngle = 0.0f;
            }
            this.cameraX = this.racers[0].worldX;
            this.cameraY = this.racers[0].worldZ;
            this.camY = this.racers[0].px;
            this.camAngle = this.racers[0].heading;
            if (this.gameState == 5) {
                // In state 5 the camera looks a quarter turn off heading2.
                this.camAngle = this.heading2 + 1048576;
            }
            Vehicle[] pieces = this.racers[0].parts;
            // velocity-based heading, switched off
            if (0 != 0 && this.game.lastMode != 2) {
                this.camAngle = this.racers[0].velX == 0 && this.racers[0].velZ == 0 ? this.racers[0].heading : this.angleOf(-this.racers[0].velX, -this.racers[0].velZ) & 0xFFFFFF;
            }
            // In state 4 the camera is placed at the first vehicle's start pose, turned half
            // round, with its height taken from the ground under that point.
            if (this.gameState == 4) {
                Vehicle probe = new Vehicle(false, false, false, false, false, false);
                this.ghostCar.queryGround(this.allVehicles[0].startPose[0] << 12, -this.allVehicles[0].startPose[1] << 12, probe);
                this.cameraX = this.allVehicles[0].startPose[0] << 4;
                this.cameraY = this.allVehicles[0].startPose[1] << 4;
                this.camY = probe.pz >> 8;
                this.camAngle = (this.allVehicles[0].startPose[2] << 8) + 4194304;
                this.heading2 = (this.allVehicles[0].startPose[2] << 8) + 4194304;
                this.racers[0].effectTime = 0;
                this.shakeTimer = 0;
                this.camMode = 10;
                this.updateCamera();
                return;
            }
            this.camAngle &= 0xFFFFFF;
            // Wraps the difference into -half..+half turn so easing takes the short way round.
            if (this.heading2 - this.camAngle > 8388608) {
                this.heading2 -= 16777216;
            } else if (this.heading2 - this.camAngle < -8388608) {
                this.heading2 += 16777216;
            }
            // Within 25000 units (about 0.5 degree) the heading snaps, so it doesn't creep
            // forever.
            if (Math.abs(this.heading2 - this.camAngle) < 25000) {
                this.heading2 = this.camAngle;
            } else {
                this.heading2 -= this.camAngle;
                if (this.clock > 5000) {
                    pieces = this.racers[0].parts;
                    // speed-limited turning, switched off
                    if (0 != 0) {
                        int maxDiff = 10000;
                        int turnRate = (this.racers[0].velX * this.racers[0].velX + this.racers[0].velZ * this.racers[0].velZ >> 16) * 80;
                        maxDiff = !this.racers[0].sliding ? (this.racers[0].gripTimer > 0 ? (this.racers[0].gripTimer < 1024 ? 1250 + (8750 * (1024 - this.racers[0].gripTimer) >> 10) : 1250) : maxDiff) : 1250;
                        turnRate = turnRate > maxDiff ? maxDiff : turnRate;
                        if (this.heading2 > 0) {
                            this.heading2 -= steer * turnRate;
                            if (this.heading2 < 0) {
                                this.heading2 = 0;
                            }
                        } else if (this.heading2 < 0) {
                            this.heading2 += steer * turnRate;
                            if (this.heading2 > 0) {
                                this.heading2 = 0;
                            }
                        }
                    } else {
                        // Scales the remaining difference by a factor from the steer step, so
                        // heading2 approaches camAngle exponentially. Both shifts by 4 keep the
                        // product within int range.
                        this.heading2 = (this.heading2 >> 4) * (this.lerpSine8(-steer * 12) >> 4) >> 8;
                    }
                } else {
                    this.heading2 = (this.heading2 >> 4) * (this.lerpSine8(-steer * 12) >> 4) >> 8;
                }
                this.heading2 += this.camAngle;
            }
            // Keeps heading2 in 0..16777215.
            this.heading2 &= 0xFFFFFF;
        }
    }

    /**
     * Builds the camera transform from heading, offsets and terrain under two side probes.
     */
    private void positionCamera(int timeStep) {
        this.blendWeight = (float)90 + (float)this.cameraDistance + this.bankAngle;
        if (this.racers[0].effectType == 1) {
            this.blendWeight = this.racers[0].effectTime > this.racers[0].effectDuration >> 2 ? (this.blendWeight += 0.01f * (float)(this.racers[0].effectDuration - this.racers[0].effectTime)) : (this.blendWeight += 0.025f * (float)this.racers[0].effectTime);
        }
        // FOV is clamped to 20..120 degrees. For example, a base of 90 plus a trackside -60 gives
        // 30.
        this.blendWeight = this.blendWeight < 120.0f ? (this.blendWeight > 20.0f ? this.blendWeight : 20.0f) : 120.0f;
        if (this.cameraActive) {
            this.game.carY.setFov(this.blendWeight);
        }
        int n = this.camPitch;
        int n2 = this.camYaw;
        if (this.lastMode != 2 && this.lastMode != 10) {
            // Pulls the camera back with speed. Boost shortens the distance and tilts the pitch,
            // with boost capped at 1200. The final offset is kept within -200..500.
            this.cameraOffset = this.racers[0].speed >> 6;
            if (this.racers[0].boostLevel > 0) {
                this.racers[0].boostLevel = this.racers[0].boostLevel > 1200 ? 1200 : this.racers[0].boostLevel;
                this.cameraOffset -= this.racers[0].boostLevel >> 5;
                n += this.racers[0].boostLevel << 7;
            }
            this.cameraOffset = this.cameraOffset < -200 ? -200 : (this.cameraOffset > 500 ? 500 : this.cameraOffset);
            if (this.racers[0].effectType == 1) {
                this.cameraOffset += (this.racers[0].effectTime - (this.racers[0].effectDuration >> 1)) / 50;
            }
            this.cameraOffset += this.bufferOffset;
        } else {
            this.cameraOffset = this.bufferOffset;
        }
        int offsetX = this.sineInterp(this.heading2 >> 8) * this.cameraOffset >> 14;
        int offsetZ = this.lookupOffset(this.heading2 >> 8) * this.cameraOffset >> 14;
        if (this.shakeTimer > 0) {
            // Shake adds random jitter of about ±16383 units, roughly ±0.35 degree, to pitch and
            // yaw.
            n += (this.random.nextInt() & 0x7FFF) - 16383;
            n2 += (this.random.nextInt() & 0x7FFF) - 16383;
        }
        if (this.bankAngle != 0.0f) {
            this.speed = this.cameraX;
            this.laneCount = this.cameraY;
        } else {
            // speed and laneCount hold a point twice the offset behind the target. A trackside
            // camera uses the target itself.
            this.speed = this.cameraX - (offsetX << 1);
            this.laneCount = this.cameraY - (offsetZ << 1);
        }
        this.transform.setIdentity();
        this.transform.postTranslate(((float)(this.cameraX + offsetX)) * 0.00390625f, ((float)(this.camY + this.baseHeight + this.heightOffset)) * 0.00390625f, ((float)(this.cameraY + offsetZ)) * 0.00390625f);
        if (this.lastMode == 2) {
            // 2.1457672E-5 is 360/16777216, turning 24-bit angles into degrees. The z rotation is
            // always 0.
            this.transform.postRotate((float)this.camAngle * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            this.transform.postRotate((float)n * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            this.transform.postRotate((float)0 * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            this.transform.postRotate((float)n2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        } else if (this.lastMode == 10) {
            this.transform.postRotate((float)(this.camAngle + 0x800000) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            this.transform.postRotate((float)n * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            this.transform.postRotate((float)0 * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            this.transform.postRotate((float)n2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        } else {
            this.transform.postRotate((float)this.heading2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            this.transform.postRotate((float)n * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            this.transform.postRotate((float)0 * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            this.transform.postRotate((float)n2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            // Probe distance grows as the FOV narrows. For example, 90 degrees gives 256*5.5 =
            // 1408.
            int distFactor = (int)(256.0f * (6.5f - this.blendWeight / 90.0f));
            this.activeRacer.px = this.racers[0].wheels[2].px;
            this.activeRacer.py = this.racers[0].wheels[2].py;
            this.activeRacer.pz = this.racers[0].wheels[2].pz;
            this.activeRacer.surface = this.racers[0].wheels[2].surface;
            int sinH = this.sineInterp(this.heading2 >> 8);
            int cosH = this.lookupOffset(this.heading2 >> 8);
            int offsetXCam = sinH * distFactor >> 14;
            int offsetZCam = cosH * distFactor >> 14;
            int sideWays = -300;
            int offsetXSide = -cosH * sideWays >> 14;
            int offsetZSide = sinH * sideWays >> 14;
            int camX = this.cameraX + offsetXCam + offsetXSide;
            int camZ = this.cameraY + offsetZCam + offsetZSide;
            // Ground is sampled left and right of the camera path, 300 units to each side. When
            // there is no surface (-1), a point at camera height is used.
            this.ghostCar.queryGround(camX << 8, -camZ << 8, this.activeRacer);
            if (this.activeRacer.surface == -1) {
                this.activeRacer.px = camX << 8;
                this.activeRacer.py = -camZ << 8;
                this.activeRacer.pz = this.camY << 8;
            }
            offsetXSide = sinH;
            offsetZSide = cosH;
            int distA = ((this.activeRacer.px >> 8) - this.cameraX) * offsetXSide + ((-this.activeRacer.py >> 8) - this.cameraY) * offsetZSide >> 14;
            int dHeightA = this.activeRacer.pz;
            this.activeRacer.px = this.racers[0].wheels[3].px;
            this.activeRacer.py = this.racers[0].wheels[3].py;
            this.activeRacer.pz = this.racers[0].wheels[3].pz;
            this.activeRacer.surface = this.racers[0].wheels[3].surface;
            int offsetXSide2 = this.cameraX + (sinH * distFactor >> 14);
            int offsetZSide2 = this.cameraY + (cosH * distFactor >> 14);
            int offsetXSide3 = offsetXSide2 - (-cosH * sideWays >> 14);
            int offsetZSide3 = offsetZSide2 - (sinH * sideWays >> 14);
            this.ghostCar.queryGround(offsetXSide3 << 8, -offsetZSide3 << 8, this.activeRacer);
            if (this.activeRacer.surface == -1) {
                this.activeRacer.px = offsetXSide3 << 8;
                this.activeRacer.py = -offsetZSide3 << 8;
                this.activeRacer.pz = this.camY << 8;
            }
            int distB = ((this.activeRacer.px >> 8) - this.cameraX) * offsetXSide + ((-this.activeRacer.py >> 8) - this.cameraY) * offsetZSide >> 14;
            int dHeightB = this.activeRacer.pz;
            // The nearer probe sets the step, and the probe average sets the height. (A+B)>>9 is
            // the mean of two 8-bit fixed values, converted to whole units.
            int heightStepX256 = distA > distB ? distB : distA;
            int heightDiff = dHeightB + dHeightA >> 9;
            int angleAdjust = 0;
            // The camera tilts only when the ground ahead rises above it.
            if (heightDiff > this.camY) {
                angleAdjust = this.angleOf(heightDiff - this.camY, heightStepX256) >> 8;
            }
            // Two-stage smoothing of the tilt. countdown decays by a factor from the timestep, and
            // lapCount keeps 200/256 (about 78%) of the old gap each frame.
            this.countdown -= angleAdjust;
            this.countdown = this.countdown * this.lerpSine8(-timeStep << 3) >> 16;
            this.countdown += angleAdjust;
            int angleSet = 0 + (this.countdown << 8);
            this.lapCount -= angleSet;
            angleAdjust = angleSet;
            this.lapCount = this.lapCount * 200 >> 8;
            this.lapCount += angleAdjust;
            this.transform.postRotate(-((float)this.lapCount * 2.1457672E-5f), 1.0f, 0.0f, 0.0f);
            this.transform.postTranslate(0.0f, 2.0f, (float)heightStepX256 * 0.00390625f * 256.0f * 0.00390625f);
            this.heightOffset = this.finishOrder;
        }
    }

    /**
     * Plays the cutscene track. At the last frame, it either moves to state 4 or runs 10 physics
     * substeps with velocity zeroed, which settles the cars in place.
     */
    private void advanceFrame(int step) {
        this.countdown2 = (short)(this.countdown2 + step);
        if (this.countdown2 >= this.frameLimit) {
            // Holds on the last frame, so the index never passes frameLimit - 1.
            this.countdown2 = (short)(this.frameLimit - 1);
            if (this.game.leader.finished) {
                if (this.gameState != 4) {
                    this.setState(4);
                }
            } else {
                int k;
                for (int j = 0; j < 10; ++j) {
                    for (k = 0; k < 4; ++k) {
                        this.racers[k].updatePhysics(step, 1310);
                    }
                    // Velocities are cleared after each physics pass so the cars settle without
                    // drifting.
                    for (k = 0; k < 4; ++k) {
                        this.racers[k].velX = 0;
                        this.racers[k].velZ = 0;
                        this.racers[k].velY = 0;
                    }
                    for (k = 1; k < 4; ++k) {
                        this.racers[0].collide(this.racers[k], step, 1310);
                    }
                    for (k = 0; k < 4; ++k) {
                        this.racers[k].integrate(step, 1310);
                    }
                }
                this.game.syncAudio();
                return;
            }
        }
        int frameOffset = this.countdown2 << 16;
        interpolateRgbSmooth(this.faceNormals, frameOffset, this.animFrames[0], this.animCounts[0]);
        interpolateRgb(this.faceColors, frameOffset, this.animFrames[1], this.animCounts[1]);
        interpolateRgb(this.faceUvs, frameOffset, this.animFrames[2], this.animCounts[2]);
        // Converts the track value in faceUvs[2] into a distance for the FOV. A value of 0 would
        // throw.
        int heightStep256 = (1 << 14 + 7) / this.faceUvs[2];
        int h = this.game.screenHeight >> 1;
        // Doubles the half-angle to get the full FOV, then converts 24-bit units to degrees.
        int angle = this.game.angleOf(h, heightStep256) << 1;
        this.game.blendWeight = angle * 360.0F / 1.6777216E07F;
        this.game.carY.setFov(this.game.blendWeight);
        this.game.cameraX = this.game.keyCodes[0];
        this.game.cameraY = this.game.keyCodes[1];
        this.game.camY = this.game.keyCodes[2];
        this.game.lapCount = this.game.cameraRot[0] + (this.faceColors[0] << 8);
        this.game.heading2 = this.game.cameraRot[2] - (this.faceColors[1] << 8);
        this.baseTransform.setIdentity();
        this.baseTransform.postRotate((float)this.game.cameraRot[2] * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        this.baseTransform.postRotate((float)this.game.cameraRot[0] * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
        this.baseTransform.postTranslate(-((float)this.faceNormals[0]) * 0.00390625f, -((float)this.faceNormals[1]) * 0.00390625f, (float)this.faceNormals[2] * 0.00390625f);
        this.baseTransform.get(this.floatMatrix);
        // Transform.get is row-major, so slots 3, 7 and 11 hold the x, y and z translation. They
        // are added in 8-bit fixed point.
        this.game.cameraX = (int)((float)this.game.cameraX + this.floatMatrix[3] * (float)(1 << 8));
        this.game.cameraY = (int)((float)this.game.cameraY + this.floatMatrix[11] * (float)(1 << 8));
        this.game.camY = (int)((float)this.game.camY + this.floatMatrix[7] * (float)(1 << 8));
        this.game.transform.setIdentity();
        this.game.transform.postTranslate((float)this.game.cameraX * 0.00390625f, (float)this.game.camY * 0.00390625f, (float)this.game.cameraY * 0.00390625f);
        this.game.transform.postRotate((float)this.game.heading2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        this.game.transform.postRotate(-((float)this.game.lapCount * 2.1457672E-5f), 1.0f, 0.0f, 0.0f);
        for (int i = 0; i < this.entityCount; ++i) {
            // Skips entities whose track gives no sample for this frame.
            if (!interpolateRgbSmooth(this.faceNormals, frameOffset, this.entityFrames[i][0], this.entityParams[i][0]) || !interpolateRgb(this.faceColors, frameOffset, this.entityFrames[i][1], this.entityParams[i][1])) continue;
            int oldX = this.game.allVehicles[i].worldX;
            int oldY = this.game.allVehicles[i].worldZ;
            // Vehicles ranked after the leader's rank are hidden in the cutscene.
            if (i > this.leader.rank) {
                this.game.allVehicles[i].hidden = true;
            } else {
                this.game.allVehicles[i].hidden = false;
            }
            this.game.allVehicles[i].worldX = this.game.keyCodes[0];
            this.game.allVehicles[i].worldZ = this.game.keyCodes[1];
            this.game.allVehicles[i].px = this.game.keyCodes[2];
            this.game.allVehicles[i].pitch = this.game.cameraRot[0] + (this.faceColors[0] << 8);
            this.game.allVehicles[i].roll = this.game.cameraRot[1] + (this.faceColors[2] << 8);
            this.game.allVehicles[i].heading = this.game.cameraRot[2] - (this.faceColors[1] << 8);
            this.baseTransform.setIdentity();
            this.baseTransform.postRotate((float)this.game.cameraRot[2] * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            // Lifts entity position by 50 units compared with the camera track.
            this.baseTransform.postTranslate(-((float)this.faceNormals[0]) * 0.00390625f, -((float)(this.faceNormals[1] - 50)) * 0.00390625f, (float)this.faceNormals[2] * 0.00390625f);
            this.baseTransform.get(this.floatMatrix);
            this.game.allVehicles[i].worldX = (int)((float)this.game.allVehicles[i].worldX + this.floatMatrix[3] * (float)(1 << 8));
            this.game.allVehicles[i].worldZ = (int)((float)this.game.allVehicles[i].worldZ + this.floatMatrix[11] * (float)(1 << 8));
            this.game.allVehicles[i].px = (int)((float)this.game.allVehicles[i].px + this.floatMatrix[7] * (float)(1 << 8));
            this.game.allVehicles[i].motion = 0;
            // Advances the wheel animation only when the vehicle actually moved.
            if (oldX != this.game.allVehicles[i].worldX || oldY != this.game.allVehicles[i].worldZ) {
                this.game.allVehicles[i].animator.elapsed += 300;
            }
            this.game.allVehicles[i].updateModel();
        }
        this.game.updateVisibility();
    }

}
