/*
 * Runs a race game on a MIDP GameCanvas: it paints wrapped, scrollable messages above a tiled
 * frame strip, reads string banks and track point data from resources, builds rider and opponent
 * sprites, ages and spawns particles, and switches the player's state. loadOpponents must see
 * stage 6 first, which allocates the sprite arrays. It then handles stages 7 to 17, one model slot
 * per call, and finally stage 18. Stage 18 creates mainSprite and gridValues, and updateParticles
 * reads both. loadTrack fills cachedShorts, stageTable and stageLengths, which describe the track
 * as point triples grouped into stages.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas.
public final class GameCanvas2 extends GameCanvas implements Runnable
{
    volatile boolean running;
    volatile int pendingState;
    public static final short[] shortTable;
    public int width;
    public int height;
    protected static int currentMode;
    protected static short[] thresholds;
    private static short[] curveTable;
    private static int[] colorIndices;
    private static short[][] bonusTable;
    public static Random random;
    public static short[] shortBuffer;
    public static GameCanvas2 instance;
    public static int[] scores;
    /**
     * Starting life of each new particle, and the scale argument passed to projectY and toScreenX
     * in updateParticles.
     */
    public static int bufferSize = 20480;
    public static int[] indexMap2;
    public static BitmapFont[] sprites;
    static int globalState;
    static boolean globalFlag;
    static int globalCounter;
    protected char[][][] textBanks;
    protected int[] frameBounds;
    protected int[] sideBounds;
    protected boolean dirty;
    protected int[][] positions;
    protected short[] baseNotes;
    protected BitmapFont activeView;
    protected int[][] gridValues;
    protected boolean stateFlag;
    protected int alternateTextId;
    protected int textId;
    protected boolean scrollReady;
    protected int stateValue;
    protected char[] charBuffer;
    protected int charCount;
    protected boolean showHint;
    protected int counter;
    protected int cursor;
    protected int postTimer;
    private BitmapFont mainSprite;
    private int direction;
    private int cursorY2;
    private int baseSpeed;
    private int unlockMask;
    private int aheadIndex;
    private int cursorY3;
    private int frameIndex;
    private int boostFlag;
    private int frameBase;
    private int baseSpeed2;
    private int[] stageLengths;
    private int[] palette;
    /**
     * Flat particle store, five ints per particle: x, y, remaining life, a value drawn from a
     * speed-dependent range, and a palette index. Live particles are packed at the front.
     */
    private int[] particles;
    private int idleTimer;
    private int behindIndex;
    private int[] actionOrder;
    private BitmapFont[] panels;
    private BitmapFont[] carSprites2;
    private String[] spriteNames;
    private String spriteList;
    /**
     * Cumulative point index at which each stage starts; entry 0 is 0 and the last entry is the
     * total point count.
     */
    private short[] stageTable;
    private short[] arrowPoints;
    private BitmapFont textFont;
    private char[] upArrow;
    private char[] downArrow;
    private int accel2;
    /**
     * Number of live particles packed at the front of particles.
     */
    private int particleCount;
    private BitmapFont hintFont;
    private int boostTimer;
    private int lastChoice;
    private int crashSprite;
    /**
     * Length of the leading run of expired particles removed during the last updateParticles call.
     */
    private int removedCount;
    public int[] colors;
    public int[] carSpeeds;
    public BitmapFont frameSprite;
    /**
     * Track points stored as triples: two signed bytes and a short. The final triple repeats the
     * first so the loop closes.
     */
    public short[] cachedShorts;
    public int markerWidth;
    public int markerHeight;
    char[][] wrapBuffer;
    int carCount;
    int[] bestTimes2;
    int difficulty;
    int autoMode;
    int hintY;
    int bestScore3;

    // Paints a wrapped message, scrolling it with arrows when it does not fit, above a framed strip.
    protected final void paintMessage(Graphics graphics, boolean alternate)
    {
        // frameBounds and sideBounds are filled with a frame's size; index 2 is used as its width
        // and index 3 as its height below.
        BitmapFont frameSprite = this.frameSprite;
        // Colour 0 fills the whole canvas before anything is drawn, so nothing from the previous
        // frame remains.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        frameSprite.getFrameSize(0, this.frameBounds);
        frameSprite.getFrameSize(1, this.sideBounds);
        char[] text;
        if (!alternate)
        {
            text = this.getString(this.textId);
        }
        else
        {
            text = this.getString(this.alternateTextId);
        }
        char[][] lines = this.wrapText(text, this.wrapBuffer, 0, 0, this.textFont, false);
        // Three pixels of spacing are added under each line; a 12-pixel font gives a 15-pixel
        // step.
        int lineHeight = this.textFont.getHeight() + 3;
        // Centres the text block on the upper quarter of the screen: height 320 with 4 lines of 15
        // gives 80 - 30 = 50.
        int top = this.height / 4 - lines.length * lineHeight / 2;
        int arrowWidth = this.measureArrow(this.hintFont);
        int lineGap = this.getLineHeight();
        // Space left for text after removing the scaled 20-pixel gap, the frame and side piece
        // heights, and one spare line height.
        int available = this.height - this.scaleWidth(20) - this.frameBounds[3] - this.sideBounds[3] - lineHeight;
        int textHeight = lines.length * lineHeight;
        if (!this.scrollReady)
        {
            // Scroll state is set up only while scrollReady is false, with two line heights held
            // back for the arrows. A new message therefore gets a fresh scroll setup only after
            // scrollReady is cleared.
            this.initScroll(available - 2 * this.getLineHeight(), lines.length, lineHeight, 0, false);
            this.scrollReady = true;
        }
        int bottom;
        // Scrolling is used only when the wrapped text is taller than the available space;
        // otherwise the text is drawn once from top.
        if (textHeight > available)
        {
            // Rectangle as x, y, width, height, covering the full width and the available height.
            int[] area = new int[4];
            area[0] = 0;
            area[1] = 0;
            area[2] = this.width;
            area[3] = available;
            // The down arrow sits one line height above the bottom of the text area.
            int downArrowY = area[1] + area[3] - lineGap;
            // Lines that fit once two line heights are reserved for arrows: available 200,
            // getLineHeight 16 and lineHeight 15 give (200 - 32) / 15 = 11.
            int visibleLines = (available - 2 * this.getLineHeight()) / lineHeight;
            // Measure first (no graphics), then draw vertically centred.
            int drawnHeight = this.drawLines(null, this.textFont, lines, area[0], 0, area[2], this.getRecordX(),
                                             visibleLines, true, false);
            // The measured height from the graphics-less pass centres the visible lines vertically
            // inside the area.
            int textY = area[1] + (area[3] - drawnHeight) / 2;
            this.drawLines(graphics, this.textFont, lines, area[0], textY, area[2], this.getRecordX(), visibleLines,
                           true, false);
            // Centres the arrow glyphs horizontally in the text area.
            int arrowX = this.rectCenterX(area) - arrowWidth / 2;
            // The up arrow is drawn at the top edge whenever isClear() returns false.
            if (!this.isClear())
            {
                this.hintFont.drawChars(graphics, this.upArrow, arrowX, 0, 20);
            }
            if (!this.hasNoFault() && textHeight > available)
            {
                this.hintFont.drawChars(graphics, this.downArrow, arrowX, downArrowY, 20);
            }
            // Using the area bottom, not the text bottom, keeps the frame strip in the same place
            // however far the text has scrolled.
            bottom = area[1] + area[3];
        }
        else
        {
            // drawLines' return value becomes the bottom edge used to place the frame strip under
            // short messages.
            bottom = this.drawLines(graphics, this.textFont, lines, 0, top, this.width, 0, lines.length, true, false);
        }
        // Frame piece 0 is centred horizontally and placed under the text, after the scaled gap
        // and the side piece height.
        int frameX = (this.width - this.frameBounds[2]) / 2;
        int frameY = bottom + this.scaleWidth(20) + this.sideBounds[3];
        // Side piece 1 sits directly left of frame piece 0, one side height higher than it.
        int sideX = frameX - this.sideBounds[2];
        int sideY = bottom + this.scaleWidth(20);
        frameSprite.drawFrame(graphics, 0, -1, frameX, frameY);
        frameSprite.drawFrame(graphics, 1, -1, sideX, sideY);
        // frameBounds now holds frame 2's size, so the rest of this method uses frame 2's width.
        // The next call refetches frame 0's size.
        frameSprite.getFrameSize(2, this.frameBounds);
        // Tiles frame 2 rightward from the right edge of the side piece, one frame-2 width at a
        // time, until it passes the screen width.
        for (int x = sideX + this.sideBounds[2]; x < this.width; x += this.frameBounds[2])
        {
            frameSprite.drawFrame(graphics, 2, -1, x, sideY);
        }
        // Tiles frame 2 leftward in steps of the side piece width, starting one side width left of
        // the side piece and stopping once x reaches 0.
        for (int x = sideX - this.sideBounds[2]; x > 0; x -= this.sideBounds[2])
        {
            frameSprite.drawFrame(graphics, 2, -1, x, sideY);
        }
        if (this.showHint)
        {
            // The hint is string 13, wrapped with the hint font and with no reusable buffer.
            char[][] hintLines = this.wrapText(this.getString(13), null, 0, 0, this.hintFont, false);
            int hintHeight = hintLines.length * (3 + this.hintFont.getHeight());
            // hintY is clamped and stored back so the whole hint fits above the bottom edge. For
            // example, 2 lines of (3 + 10) pixels on a 320-pixel screen cap hintY at 294.
            this.hintY = Math.min(this.hintY, this.height - hintHeight);
            this.drawLines(graphics, this.hintFont, hintLines, 0, this.hintY, this.width, 0, this.getRecordY(), true,
                           true);
        }
    }

    // Reads one bank of strings; on a read error the strings read so far are returned.
    public final char[][] loadStrings(String path, int bank)
    {
        // Stays null when the resource cannot be opened, or when bank is not below the header's
        // bank count: colors[bank + 1] then throws and the catch swallows it.
        char[][] strings = null;
        DataInputStream stream;

        try
        {
            stream = openResource(path);
        }
        catch (Exception e)
        {
            return strings;
        }

        try
        {
            // Header is one unsigned byte of bank count, then one short per bank giving its string
            // count. colors becomes the running totals, so counts 3 and 5 give {0, 3, 8}, and bank
            // 1 covers strings 3 to 7.
            int bankCount = stream.readUnsignedByte();
            int offset = 0;
            this.colors = new int[bankCount + 1];

            for (int i = 0; i < bankCount; ++i)
            {
                offset += stream.readShort();
                this.colors[i + 1] = offset;
            }

            int first = this.colors[bank];
            int last = this.colors[bank + 1];
            strings = new char[last - first][];
            int index = 0;

            // UTF entries have variable length, so every string before the bank is read and thrown
            // away to reach it.
            for (int i = 0; i < last; ++i)
            {
                String line = stream.readUTF();

                if (line == null)
                {
                    break;
                }

                // Only strings at or after the bank's first index are kept, packed from index 0 of
                // the result.
                if (i >= first)
                {
                    strings[index] = line.toCharArray();
                    index++;
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                // Closing happens in finally so the stream is released on both success and
                // failure.
                stream.close();
            }
            catch (Exception e)
            {
            }
        }

        return strings;
    }

    public final void loadTrack(int track)
    {
        DataInputStream stream = null;

        try
        {
            String path = track != 0 ? null : "?20?";
            stream = openStream(path);
            // Header: marker width and height, then four shorts kept as arrowPoints.
            this.markerWidth = stream.readShort();
            this.markerHeight = stream.readShort();
            this.arrowPoints = new short[4];
            this.arrowPoints[0] = stream.readShort();
            this.arrowPoints[1] = stream.readShort();
            this.arrowPoints[2] = stream.readShort();
            this.arrowPoints[3] = stream.readShort();
            // Three shorts per point, with one extra point for the closing copy; a stored count of
            // 10 gives 33 shorts.
            int pointCount = 3 * (stream.readShort() + 1);
            byte stageCount = stream.readByte();
            // Both stage tables get one entry more than the stage count; stageTable needs the
            // extra entry for its leading 0.
            this.stageTable = new short[stageCount + 1];
            this.cachedShorts = new short[pointCount];
            this.stageLengths = new int[stageCount + 1];

            int point;
            // Reads every point except the last slot, which is filled afterwards with a copy of
            // point 0.
            for (point = 0; point < this.cachedShorts.length / 3 - 1; ++point)
            {
                this.cachedShorts[point * 3] = stream.readByte();
                this.cachedShorts[point * 3 + 1] = stream.readByte();
                this.cachedShorts[point * 3 + 2] = stream.readShort();
            }

            // The last point closes the loop back to the first one.
            this.cachedShorts[point * 3] = this.cachedShorts[0];
            this.cachedShorts[point * 3 + 1] = this.cachedShorts[1];
            this.cachedShorts[point * 3 + 2] = this.cachedShorts[2];
            this.stageTable[0] = 0;

            for (int stage = 1; stage < this.stageTable.length; ++stage)
            {
                // Each stage byte is the number of points in that stage, so stageTable is
                // cumulative: bytes 4 and 6 give {0, 4, 10}.
                this.stageTable[stage] = (short)(stream.readByte() + this.stageTable[stage - 1]);

                for (int i = this.stageTable[stage - 1]; i < this.stageTable[stage]; ++i)
                {
                    // A stage's length is the sum of the short in each of its points; four points
                    // of 50 give 200.
                    this.stageLengths[stage - 1] += this.cachedShorts[i * 3 + 2];
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    protected final void loadOpponents(int stage)
    {
        // The player's car model index, taken from getCarStat with the current difficulty.
        int playerModel = getCarStat(this.difficulty, 1);

        if (stage == 6)
        {
            // Stage 6 only allocates the sprite arrays and clears the player sprite list, so it
            // must come before stages 7 to 18.
            this.carSprites2 = new BitmapFont[this.carCount];
            this.panels = new BitmapFont[10];
            this.spriteNames = new String[10];
            this.spriteList = "";
        }
        else if (stage >= 7 && stage <= 17)
        {
            // Sets one bit per model used by any car. Car 0 uses the difficulty and the others use
            // indexMap2; models 2, 5, 2 give bit mask 36.
            int usedMask = 0;

            int model;
            for (int car = 0; car < this.carCount; ++car)
            {
                if (car == 0)
                {
                    model = getCarStat(this.difficulty, 1);
                }
                else
                {
                    model = getCarStat(indexMap2[car], 1);
                }

                usedMask |= 1 << model;
            }

            // Each stage from 7 to 16 handles one model slot. Stage 17 gives slot 10, which fails
            // the next test and loads nothing.
            int slot = stage - 7;

            if (slot < 10)
            {
                String opponentImages = "";
                String riderImages = "";

                // Models no car uses are skipped, so their panels stay null.
                if ((usedMask & 1 << slot) != 0)
                {
                    // Every slot from 0 to 9 uses the same rider images; only the opponent image
                    // chosen here differs.
                    if (slot < 9)
                    {
                        if (slot < 8)
                        {
                            if (slot < 7)
                            {
                                if (slot < 6)
                                {
                                    if (slot < 5)
                                    {
                                        if (slot < 4)
                                        {
                                            if (slot < 3)
                                            {
                                                if (slot < 2)
                                                {
                                                    if (slot < 1)
                                                    {
                                                        if (slot >= 0)
                                                        {
                                                            riderImages = "/rider00.png,/bike00.png";
                                                            opponentImages = "/opponent01.png";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        riderImages = "/rider00.png,/bike00.png";
                                                        opponentImages = "/opponent04.png";
                                                    }
                                                }
                                                else
                                                {
                                                    riderImages = "/rider00.png,/bike00.png";
                                                    opponentImages = "/opponent03.png";
                                                }
                                            }
                                            else
                                            {
                                                riderImages = "/rider00.png,/bike00.png";
                                                opponentImages = "/opponent00.png";
                                            }
                                        }
                                        else
                                        {
                                            opponentImages = "/opponent07.png";
                                            riderImages = "/rider00.png,/bike00.png";
                                        }
                                    }
                                    else
                                    {
                                        opponentImages = "/opponent02.png";
                                        riderImages = "/rider00.png,/bike00.png";
                                    }
                                }
                                else
                                {
                                    riderImages = "/rider00.png,/bike00.png";
                                    opponentImages = "/opponent06.png";
                                }
                            }
                            else
                            {
                                opponentImages = "/opponent05.png";
                                riderImages = "/rider00.png,/bike00.png";
                            }
                        }
                        else
                        {
                            opponentImages = "/opponent08.png";
                            riderImages = "/rider00.png,/bike00.png";
                        }
                    }
                    else
                    {
                        riderImages = "/rider00.png,/bike00.png";
                        opponentImages = "/opponent09.png";
                    }

                    // Both image lists are comma-separated and passed as one name string to
                    // BitmapFont; the rider set also gets the wheel and shadow images.
                    String riderSet = riderImages + "," + "/motowheel.png,/motoshadow.png";
                    opponentImages = opponentImages + "," + "/opponentwheels.png";
                    // The player's rider image list is kept in spriteList so stage 18 can build
                    // mainSprite from it.
                    if (slot == getCarStat(this.difficulty, 1))
                    {
                        this.spriteList = riderSet;
                    }

                    // A slot already loaded ends the call at once, so calling the same stage twice
                    // does not reload it.
                    if (this.panels[slot] == null)
                    {
                        this.spriteNames[slot] = slot == playerModel ? riderSet : opponentImages;

                        // Share an already loaded sprite that uses the same images.
                        for (int other = 0; other < slot; ++other)
                        {
                            if (this.spriteNames[other] != null
                                    && this.spriteNames[other].compareTo(this.spriteNames[slot]) == 0)
                            {
                                this.panels[slot] = this.panels[other];
                                return;
                            }
                        }
                    }
                    else
                    {
                        return;
                    }

                    // The player's slot loads from the rider archive and every other slot from the
                    // opponent archive.
                    this.panels[slot] =
                        new BitmapFont(playerModel == slot ? "/rider.uspac" : "/opponent.uspac",
                                       this.spriteNames[slot], 8192, 4096, 4096, 10);
                }
            }
        }
        else if (stage == 18)
        {
            // Source slot is 0, or 1 when the player uses model 0. Its first image is copied into
            // every later loaded non-player panel.
            int sourceIndex = playerModel != 0 ? 0 : 1;

            for (int i = sourceIndex + 1; i < this.panels.length; ++i)
            {
                if (this.panels[i] != null && this.panels[sourceIndex] != null && i != playerModel)
                {
                    this.panels[i].images[0] = this.panels[sourceIndex].images[0];
                }
            }

            int model;
            for (int car = 0; car < this.carCount; ++car)
            {
                if (car == 0)
                {
                    model = getCarStat(this.difficulty, 1);
                }
                else
                {
                    model = getCarStat(indexMap2[car], 1);
                }

                // Each car gets its own BitmapFont built on its model's shared panel, which is why
                // panels for all used models must already exist.
                this.carSprites2[car] = new BitmapFont(null, this.panels[model], 0, true);
            }

            BitmapFont viewSource = BitmapFont.load("?90?", "?91?");
            this.activeView = new BitmapFont(viewSource, null, 0, true);
            BitmapFont riderSource = BitmapFont.load("/rider.uspac", this.spriteList);
            this.mainSprite = new BitmapFont(riderSource, null, 0, true);
            // Starting values that the unlocked bonuses adjust below.
            this.baseSpeed = 40960;
            this.accel2 = -61440;
            int[] bonuses = new int[3];
            this.baseSpeed2 = 245760;
            this.unlockMask = 0;

            // bestScore3 is capped at thresholds[9], so the loop cannot unlock more than the tenth
            // threshold allows.
            if (this.bestScore3 > thresholds[9])
            {
                this.bestScore3 = thresholds[9];
            }

            // Bit i of unlockMask is set when bestScore3 reaches thresholds[i].
            for (int i = 0; i < thresholds.length; ++i)
            {
                if (this.bestScore3 >= thresholds[i])
                {
                    this.unlockMask |= 1 << i;
                }
            }

            // Each stat adds up its percentage from every unlocked bonus row. With rows 0 and 1
            // unlocked and stat-2 values 5 and 10, bonuses[2] is 15 and baseSpeed2 grows by 15 *
            // 61440 / 100 = 9216.
            for (int stat = 0; stat < 3; ++stat)
            {
                for (int bonus = 0; bonus < 10; ++bonus)
                {
                    if ((this.unlockMask & 1 << bonus) != 0)
                    {
                        bonuses[stat] += bonusTable[bonus][stat];
                    }
                }
            }

            this.baseSpeed2 += bonuses[2] * 61440 / 100;
            int curveBonus = 0 / 100;
            this.baseSpeed += bonuses[0] * 20480 / 100;
            this.accel2 += bonuses[1] * -61440 / 100;
            int accelBonus = bonuses[1];

            for (int i = 1; i < curveTable.length; ++i)
            {
                curveTable[i] -= curveBonus * 62 / 100;
            }

            // cursorY2 starts at the final baseSpeed2 value.
            this.cursorY2 = this.baseSpeed2;
            this.gridValues = new int[135][];
            // Builds 135 point lists from the main sprite data; updateParticles takes a row from
            // these as x, y pairs.
            BitmapFont.buildGrid(this.mainSprite.getData(), this.gridValues, 135, 116);
            // The name strings are no longer needed once every sprite has been built.
            this.spriteNames = null;
            this.spriteList = null;
        }
    }

    protected final void updateParticles(int timeDelta)
    {
        int maxSpeed;

        // maxSpeed is 0 while postTimer runs and 204800 otherwise; it is passed to interpolateLong
        // when a new particle is spawned.
        if (this.postTimer > 0)
        {
            maxSpeed = 0;
        }
        else
        {
            maxSpeed = 204800;
        }

        int currentSpeed = this.carSpeeds[0];
        this.removedCount = 0;
        boolean keepRemoving = false;

        int particleBase;
        // Age the particles; expired ones at the front of the list are dropped.
        for (int particleIndex = 0; particleIndex < this.particleCount; ++particleIndex)
        {
            particleBase = particleIndex * 5;
            this.particles[particleBase + 2] -= timeDelta;

            if (this.particles[particleBase + 2] < 512)
            {
                if (!keepRemoving)
                {
                    this.removedCount = particleIndex + 1;
                }
            }
            else
            {
                keepRemoving = true;
            }
        }

        this.particleCount -= this.removedCount;

        if (this.particleCount > 0)
        {
            // Shifts the survivors to the front so the store stays packed from index 0.
            System.arraycopy(this.particles, this.removedCount * 5, this.particles, 0,
                             this.particleCount * 5);
        }

        // Entry 2 of the main sprite's frame info chooses the gridValues row, so particles come
        // from points of the current frame.
        int sampleIndex = this.mainSprite.getFrameInfo()[2];
        int collisionX = -projectY(0, bufferSize) + this.getFirstRow()[0];
        int collisionY = -toScreenX(0, bufferSize);

        // Up to two particles spawn per call, but only above speed 204800 or while postTimer runs.
        if (this.carSpeeds[0] > 204800 || this.postTimer > 0)
        {
            for (int spawnCount = 0; spawnCount < 2; ++spawnCount)
            {
                particleBase = this.particleCount * 5;

                // Spawning stops quietly when the store is full.
                if (particleBase >= this.particles.length)
                {
                    break;
                }

                // Rows with no points spawn nothing.
                if (this.gridValues[sampleIndex].length > 0)
                {
                    // Rows hold x, y pairs, so a random pair index is doubled to reach its x.
                    int sampleRow = randomRange(0, this.gridValues[sampleIndex].length / 2);
                    int offsetX = this.gridValues[sampleIndex][sampleRow << 1];
                    int offsetY = this.gridValues[sampleIndex][(sampleRow << 1) + 1];
                    this.particles[particleBase] = projectY(offsetX, bufferSize) + collisionX;
                    this.particles[particleBase + 1] = toScreenX(offsetY, bufferSize) + collisionY;
                    // New particles start at bufferSize life (20480) and are dropped once aging
                    // takes them under 512.
                    this.particles[particleBase + 2] = bufferSize;
                    this.particles[particleBase + 4] = randomRange(0, this.palette.length);
                    int inverseSpeed = this.interpolateLong(8192, 16384, maxSpeed, currentSpeed, 273066);
                    // The fourth value is drawn between three quarters of inverseSpeed and
                    // inverseSpeed; 16000 gives the range 12000 to 16000.
                    int randomMin = inverseSpeed * 3 / 4;
                    this.particles[particleBase + 3] = randomRange(randomMin, inverseSpeed);
                    ++this.particleCount;
                }
            }
        }
    }

    protected final void setState(int mode)
    {
        // Records the requested mode. Mode 2 calls this again, so 3 or 4 is the value left there.
        this.actionOrder[0] = mode;

        switch (mode)
        {
            case 0:
            {
                int[] startPositions = colorIndices;
                // The start position is the pair in colorIndices at twice baseNotes[0]; a value of
                // 3 reads entries 6 and 7.
                this.positions[0][0] = startPositions[this.baseNotes[0] << 1];
                this.positions[0][1] = startPositions[(this.baseNotes[0] << 1) + 1];
                this.resetGameState();
                this.autoMode = 0;
                this.cursor = 0;
                this.direction = 4;
                this.mainSprite.setAnimation(0, 1, 0, true);
                // -1 marks each of these indices as unset.
                this.behindIndex = -1;
                this.lastChoice = -1;
                this.aheadIndex = -1;
                this.cursorY3 = -1;
                currentMode = 100;
                this.idleTimer = 0;
                this.boostTimer = 0;
                this.dirty = false;
                this.postTimer = 0;
                this.boostFlag = 0;
                // Starting animation indices that mode 5 toggles between.
                this.frameBase = 27;
                this.crashSprite = 29;
                break;
            }

            case 1:
                this.bestTimes2[0] = 0;
                this.frameIndex = this.computeRows(0);
                this.mainSprite.setAnimation(0, 1, 0, true);
                break;

            case 2:
                this.autoMode = 1;
                this.mainSprite.setAnimation(1, 0, 0, true);

                // Mode 2 goes straight on to mode 4 or mode 3. Both fall to the default case, so
                // only actionOrder[0] changes for them.
                if (this.hasDelta())
                {
                    this.setState(4);
                }
                else
                {
                    this.setSpeed(0);
                    this.setState(3);
                }

                break;

            case 5:
            {
                // Alternate between the two crash animations on either side.
                if (this.positions[0][0] > 0)
                {
                    // Toggles between animations 29 and 30: 29 gives (0 + 1) % 2 + 29 = 30, and 30
                    // gives back 29.
                    this.crashSprite = (this.crashSprite - 29 + 1) % 2 + 29;
                    this.mainSprite.setAnimation(this.crashSprite, 0, 0, true);
                }
                else
                {
                    // The same toggle between animations 27 and 28, used when the x position is
                    // not positive.
                    this.frameBase = (this.frameBase - 27 + 1) % 2 + 27;
                    this.mainSprite.setAnimation(this.frameBase, 0, 0, true);
                }

                this.cursor = 0;
                break;
            }

            case 6:
            {
                this.setSteer(0);
                this.bestTimes2[0] = 0;
                this.frameIndex = this.computeRows(0);

                // autoMode 2 plays animation 23 and advances it once; any other mode plays
                // animation 2.
                if (this.autoMode == 2)
                {
                    this.mainSprite.setAnimation(23, 0, 0, true);
                    this.mainSprite.advance();
                }
                else
                {
                    this.mainSprite.setAnimation(2, 0, 0, true);
                }

                this.addBonus(1);
                break;
            }

            default:
                break;
        }
    }
}
