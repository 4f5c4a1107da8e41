package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unity.Bundlet;

public final class RandomSource extends GameBase implements Runnable, GameListener {

    private final byte[] phaseTable = {0, 1, 1, 0, 1, 1, 2, 0, 1, 2, 0, 2, 0, 0, 2, 0, 0};

    private static Random random;
    public boolean dismissable;
    public int score;
    public int itemCount;
    private int[] highScores;
    private int startIndex;
    private int counter;
    private int lastCount;
    private int frameStep;
    private int introDelay;
    private PackFile smallFont;
    private int direction1;
    private int rowOffset;
    private int bgColor;
    private int slideOffset;
    private int bottomY;
    private int fallSpeed;
    private char[] hintText;
    private int stepD;
    private int pressCount;
    private int hintIndex;
    private int hintTimer;
    private int skipCount;
    private boolean compact;
    private int phase;
    private int[] keyQueue;
    private int queueHead;
    private char[][] labels;
    private int pendingDelta;
    private int baseDelta;
    private boolean movingDown;
    private boolean needsSave;
    private int availableWidth;
    private char[][] labels2;
    private int[] scrollPos;
    private int slideRange;
    private Image backgroundImage;
    private int anchorY;
    private Image awardsBackground;
    private char[][] textA;
    private int cellStep;
    private PackFile font;
    private Image bigFont;
    private int answerCount;
    private Object leftCommand;
    private Object cancelButton;
    private Object dismissButton;
    private boolean catalogEnabled;
    private Object backCommand;
    private boolean contentEnabled;
    private int cursorMode;
    private Object menuCommand;
    private Object dataRes;
    private Object selectCommand;
    private Object backAction;
    private boolean bonusPending;
    private Object alternateRight;
    private int dropTimer;
    private RankingData[][] spriteGrid;
    private int aiTick;
    private int direction;
    private int distance;
    private int delay;
    private Object menuButton;
    private int limit;
    private Object helpRes;
    private int anchorX;
    private char[] creditRes;
    private int boardCol;
    private char[] altAction;
    private int leftLimit;
    private int frameCounter;
    private int idleTime;
    private Image backgroundImage2;
    private int skipTurns;
    private char[] versionText;
    private char[] hintLabel;
    private int[] cellsC;
    private char[] gameNameText;
    private int[] cellsD;
    private boolean resumePending;
    private boolean continueDrop;
    private int phaseTimer;
    private int slideWindow;
    private int slideBase;
    private int stepY;
    private int stepX;
    private int dropDistance;
    private int gridRow;
    public int tempo;
    public int baseTempo;
    public int activeIndex;
    public int cellIndex;
    public MoveChooser[] entries;
    public int reelTarget;
    public boolean inited;
    public boolean keepTurn;
    public RankingData board2;
    public RankingData[][] cellGrid;
    public RankingData activeReel;
    public RankingData leftPad;
    public RankingData hud;
    public int lastPlayed;
    public int mode;
    public boolean exitFlag;
    public int activeSide;
    public int count;
    public int columnCount;
    public boolean[] answered;
    public int animPhase;
    public boolean finished;
    public boolean resetGrid;
    public int difficulty;
    public int cheats;
    public int cursorPos;
    public int cursorX;

    /**
     * per-frame update: first the queued start-up steps within a time budget, then the logic of
     * the current state
     */
    public final void tick(int delta) {
        try {
            // pendingDelta counts the queued steps still to run; with none left, baseDelta is
            // cleared
            if (this.pendingDelta <= 0) {
                this.baseDelta = 0;
            } else {
                // whenever steps are pending at least one runs per call, since the time check
                // follows the step; a single slow step can still take longer than 100 ms
                long currentTimeMillis = System.currentTimeMillis();
                // works through the queued loading steps for at most 100 ms per call
                while (true) {
                    // keyQueue is a ring of step ids read at queueHead
                    int step = keyQueue[queueHead];
                    switch (step) {
                        case 0:
                            textA = loadTextPage(0);
                            break;
                        case 1: {
                            // missing application properties fall back to fixed placeholder text
                            Bundlet midlet = DemoMidlet2.instance;
                            String version = midlet.getAppProperty("MIDlet-Version");
                            char[] cs;
                            if (version != null) {
                                cs = version.toCharArray();
                            } else {
                                cs = "?.?.?".toCharArray();
                            }
                            versionText = cs;
                            String vendor = midlet.getAppProperty("MIDlet-Vendor");
                            char[] cs1;
                            if (vendor != null) {
                                cs1 = vendor.toCharArray();
                            } else {
                                cs1 = "??".toCharArray();
                            }
                            hintLabel = cs1;
                            String name = midlet.getAppProperty("MIDlet-Name");
                            char[] cs2;
                            if (name != null) {
                                cs2 = name.toCharArray();
                            } else {
                                cs2 = "??".toCharArray();
                            }
                            gameNameText = cs2;
                            // the shared generator is reseeded from the clock whenever step 1 runs
                            random = new Random(System.currentTimeMillis());
                            backgroundImage2 = PackFile.readImage("/JFFW/splash.png");
                            setBackStrip(new RankingData("/bgstrip.png"));
                            this.backgroundImage = PackFile.readImage("/tower.png");
                            awardsBackground = PackFile.readImage("/awardsbgimage.png");
                            pack = new PackFile();
                            currentIndex = -1;
                            shortBuffer = new short[40];
                            setSoundOn(false);
                            addCommand("#3000");
                            selectTab(-1);
                            setPage(-1);
                            setLevel(-1);
                            inputText = new char[0];
                            inputText2 = new char[0];
                            pageCount = -1;
                            digitWait = 10;
                            cellSize = 15;
                            digits = "0123456789".toCharArray();
                            // keyMap is indexed by keypad key: 0 and 1 give only their digit, 2 to
                            // 9 their letters followed by the digit, 10 has no entry and 11 gives
                            // an underscore; code reading it has to allow the null
                            keyMap = new char[][] {
                                    "0".toCharArray(),
                                    "1".toCharArray(),
                                    "abc2".toCharArray(),
                                    "def3".toCharArray(),
                                    "ghi4".toCharArray(),
                                    "jkl5".toCharArray(),
                                    "mno6".toCharArray(),
                                    "pqrs7".toCharArray(),
                                    "tuv8".toCharArray(),
                                    "wxyz9".toCharArray(),
                                    null,
                                    "_".toCharArray()
                            };
                            cellSize = 8;
                            labels = new char[10][];
                            highScores = new int[10];
                            // default high score table
                            if (countLabels() == 0) {
                                // the ten scores pair by index with the labels below and are
                                // listed in descending order
                                highScores = new int[] {
                                        93500, 85000, 75900, 68100, 50450, 49650, 42800, 30250, 21400, 18600};
                                labels = new char[][] {
                                        "Pre 1".toCharArray(),
                                        "Pre 2".toCharArray(),
                                        "Pre 3".toCharArray(),
                                        "Pre 4".toCharArray(),
                                        "Pre 5".toCharArray(),
                                        "Pre 6".toCharArray(),
                                        "Pre 7".toCharArray(),
                                        "Pre 8".toCharArray(),
                                        "Pre 9".toCharArray(),
                                        "Pre 10".toCharArray()};
                            }
                            break;
                        }
                        case 2:
                        // steps 2 and 4 share this block: 2 reads properties and 4 loads text page
                        // 1
                        case 4: {
                            if (step == 2) {
                                // each flag is true only when its property is present
                                catalogEnabled = (DemoMidlet2.instance.getAppProperty("UNITYGAMECATALOGURL") != null);
                                contentEnabled = (DemoMidlet2.instance.getAppProperty("Content-Folder") != null);
                                answerCount = 10;
                                break;
                            }
                            labels2 = loadTextPage(1);
                            break;
                        }
                        case 3: {
                            loadAll();
                            players = new Player[1];
                            playerIndex = -1;
                            playerLock = new Object();
                            createPlayer("/JFFW/menu.mid", "audio/midi", 0);
                            break;
                        }
                        case 5: {
                            // the full-mode command is added ahead of the others
                            if (isFullMode()) {
                                addCommand("#4289");
                            }
                            addCommand("#7172");
                            addCommand("#2879");
                            addCommand("#3738");
                            addCommand("#6364");
                            addCommand("#3939");
                            addCommand("#4686");
                            addCommand("#4687");
                            addCommand("#9719");
                            handleKey(step);
                            break;
                        }
                        case 6:
                        case 12: {
                            handleKey(step);
                            break;
                        }
                        case 7: {
                            refreshPage();
                            break;
                        }
                        case 8: {
                            byte[] data = BaseCanvas.loadFile("a");
                            if (data != null) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                                try {
                                    try {
                                        readState(in);
                                    } finally {
                                        in.close();
                                    }
                                } catch (Exception e) {
                                    // a damaged record leaves the defaults in place
                                }
                            }
                            // loaded is set even with no record or a failed read, so start-up
                            // carries on with defaults; the resume flag is applied only after the
                            // state is read
                            loaded = true;
                            if (resumePending) {
                                applyResumeFlag();
                            }
                            break;
                        }
                        case 9: {
                            byte[] data = BaseCanvas.loadFile("b");
                            if (data != null) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                                try {
                                    try {
                                        BaseCanvas canvas = this;
                                        // settings are only taken over from the same version
                                        if (DemoMidlet2.instance.getAppProperty("MIDlet-Version").equals(in.readUTF())) {
                                            // fields are read as version, sound, vibration,
                                            // animations, level, and must stay in the order they
                                            // were written. An absent version property makes the
                                            // comparison throw, and the catch keeps the defaults
                                            canvas.setSoundOn(in.readBoolean());
                                            GameBase.vibrationOn = in.readBoolean();
                                            GameBase.animationsOn = in.readBoolean();
                                            canvas.setLevel(in.readInt());
                                        }
                                    } finally {
                                        in.close();
                                    }
                                } catch (Exception e) {
                                    // a damaged record leaves the defaults in place
                                }
                            }
                            loaded = true;
                            break;
                        }
                        case 10: {
                            // every menu entry is built from textA, so step 0 must run before step
                            // 10
                            leftCommand = buildMenu(18, textA, 0);
                            cancelButton = buildMenu(19, textA, 0);
                            dismissButton = buildMenu(22, textA, 0);
                            this.backCommand = buildMenu(16, textA, 0);
                            menuCommand = buildMenu(17, textA, 0);
                            dataRes = buildMenu(20, textA, 0);
                            selectCommand = buildMenu(23, textA, 0);
                            backAction = buildMenu(21, textA, 0);
                            alternateRight = buildMenu(24, textA, 0);
                            menuButton = buildMenu(26, textA, 0);
                            helpRes = buildMenu(0, textA, 0);
                            creditRes = buildMenu(35, textA, 0);
                            this.altAction = buildMenu(36, textA, 0);
                            break;
                        }
                        case 11: {
                            resetFonts();
                            int[] heights = new int[1];
                            heights[0] = 72;
                            // the shared font list is created on first use only
                            if (PackFile.fonts == null) {
                                PackFile.fonts = new Vector<>();
                            }
                            Object[] fontEntry = PackFile.loadFont("/PROPORTIONAL_PLAIN_LARGE");
                            // slot 3 of the font entry takes the list of heights; its single 72
                            // matches the size of both fonts made below
                            fontEntry[3] = heights;
                            PackFile.fonts.addElement(fontEntry);
                            largeFont = new PackFile(72, false);
                            font = new PackFile(72, false);
                            break;
                        }
                        case 13: {
                            handleKey(step);
                            break;
                        }
                        default:
                            break;
                    }

                    // the head wraps at the queue length; after the last pending step the queue is
                    // dropped, so later calls take the first branch
                    queueHead = (queueHead + 1) % keyQueue.length;
                    if (--this.pendingDelta <= 0) {
                        this.pendingDelta = 0;
                        keyQueue = null;
                        break;
                    }
                    if (System.currentTimeMillis() - currentTimeMillis >= 100) {
                        break;
                    }
                }
            }

            resetAll();
            switch (getState()) {
                case 0:
                    answered = new boolean[20];
                    super.selectLevel = new char[5][];
                    // bigFont is loaded once and kept across visits to state 0
                    if (bigFont == null) {
                        bigFont = PackFile.readImage("/JFFW/iplay.png");
                    }
                    // each transition state waits for computeTween to return -65536 before moving
                    // on
                    if (computeTween() == -65536) {
                        transition(1);
                        return;
                    }
                    break;
                case 1:
                    idleTime += delta;
                    // state 1 also needs more than 2000 ms of accumulated delta
                    if (computeTween() == -65536 && idleTime > 2000) {
                        transition(5);
                        return;
                    }
                    break;
                case 2:
                    resetGrid = true;
                    // once the tween is done, any of keys 14, 21 or 22, or more than 2000 ms idle,
                    // ends state 2
                    if (computeTween() == -65536
                            && (isKeyAvailable(14) || isKeyAvailable(22) || idleTime > 2000 || isKeyAvailable(21))) {
                        transition(5);
                        return;
                    }
                    break;
                case 3:
                case 12:
                    if (computeTween() == -65536) {
                        transition(5);
                        return;
                    }
                    break;
                case 4:
                    if (computeTween() == -65536) {
                        transition(6);
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                case 16:
                    // all menu states return after tickMenu, so nothing below runs for them; key
                    // 14 on page state 4 goes to state 2
                    if (pageState == 4 && isKeyAvailable(14)) {
                        transition(2);
                        return;
                    }
                    // the splash image is no longer needed
                    if (backgroundImage2 != null && pageState == 5) {
                        // clearing the field before gc lets the image memory be reclaimed
                        backgroundImage2 = null;
                        System.gc();
                    }
                    tickMenu(delta);
                    return;
                case 8: {
                    if (bonusPending) {
                        dropTimer--;
                        if (dropTimer <= 0) {
                            int newStep = frameCounter + direction1;
                            // the swing counter stays within 2 - fallSpeed to 2 + fallSpeed
                            // because direction1 flips before a step would leave it. Example:
                            // fallSpeed 2 keeps frameCounter between 0 and 4
                            if (newStep < 2 - fallSpeed || newStep > 2 + fallSpeed) {
                                direction1 = -direction1;
                            }
                            frameCounter += direction1;
                            swing(anchorX, boardCol, frameCounter, direction1, cellsD[tempo]);
                            swing(leftLimit, anchorX, frameCounter, direction1, cellsD[tempo]);
                            // the wait before the next swing is reloaded from cellsC[tempo], and
                            // the last swing argument comes from cellsD[tempo], so a higher tempo
                            // changes both
                            dropTimer = cellsC[tempo];
                            limit--;
                            if (limit <= 0) {
                                // after limit swings both are put back at 2 with no motion and the
                                // bonus ends
                                swing(anchorX, boardCol, 2, 0, 0);
                                swing(leftLimit, anchorX, 2, 0, 0);
                                bonusPending = false;
                            }
                        }
                    }

                    RankingData leftPad = this.leftPad;
                    if (leftPad.owner.mode != 18) {
                        leftPad.step--;
                        if (leftPad.step <= 0 && GameBase.animationsOn) {
                            // spawnCount equals the number of set flags, as it rises when a flag
                            // is set and falls when one is cleared, so while it is below the slot
                            // count the search below finds a free slot
                            if (leftPad.spawnCount < RankingData.slotCounts[leftPad.kind]) {
                                int slot = 0;
                                leftPad.spawnCount++;
                                // first free slot
                                for (; slot < RankingData.slotCounts[leftPad.kind] && leftPad.flags[slot]; slot++) {}
                                leftPad.flags[slot] = true;
                                // slot rows: 0 holds the sway centre and 1 the current x, both
                                // from randomBelow over rangeStart - speedX shifted by speedX; 2
                                // is the y, starting at rangeEnd; 3 the sway step; 4 the amount
                                // added to y; 5 the sway countdown, at least 2; 6 the path index;
                                // 7 its frame countdown
                                leftPad.slotData[0][slot] = randomBelow(leftPad.rangeStart - leftPad.speedX) + leftPad.speedX;
                                leftPad.slotData[1][slot] = leftPad.slotData[0][slot];
                                leftPad.slotData[2][slot] = leftPad.rangeEnd;
                                leftPad.slotData[4][slot] = randomBelow(RankingData.maxSteps[leftPad.kind]
                                        - RankingData.minSteps[leftPad.kind]) + RankingData.minSteps[leftPad.kind];
                                int[] sideRow = leftPad.slotData[3];
                                int side;
                                if (randomBelow(2) != 0) {
                                    side = 1;
                                } else {
                                    side = -1;
                                }
                                sideRow[slot] = side;
                                int[] speedRow = leftPad.slotData[3];
                                int speed;
                                if (randomBelow(2) != 0) {
                                    speed = RankingData.speedBase[leftPad.kind];
                                } else {
                                    speed = -1;
                                }
                                speedRow[slot] = speed;
                                leftPad.slotData[5][slot] = randomBelow(RankingData.jitter[leftPad.kind] - 2) + 2;
                                // a positive sway step starts the path index at its last entry
                                if (leftPad.slotData[3][slot] > 0) {
                                    leftPad.slotData[6][slot] = RankingData.pathLength[leftPad.kind] - 1;
                                }
                            }
                            leftPad.step = randomBelow(RankingData.delayMax[leftPad.kind]
                                    - RankingData.delayMin[leftPad.kind]) + RankingData.delayMin[leftPad.kind];
                        }
                        // posY is reset to 0 rather than reloaded, so after the first expiry every
                        // live slot advances on every call
                        leftPad.posY--;
                        if (leftPad.posY <= 0) {
                            for (int slot = 0; slot < RankingData.slotCounts[leftPad.kind]; slot++) {
                                if (leftPad.flags[slot]) {
                                    leftPad.slotData[2][slot] += leftPad.slotData[4][slot];
                                    if (RankingData.strip != null) {
                                        int y = leftPad.slotData[2][slot];
                                        Object backCommand = leftPad.owner.backCommand;
                                        // gone below the screen: free the slot
                                        if (y >= 320 + (RankingData.strip.image.getHeight() >> 1)) {
                                            leftPad.flags[slot] = false;
                                            leftPad.spawnCount--;
                                            // all eight rows are zeroed so a reused slot starts
                                            // clean, and continue skips the sway for this slot
                                            for (int row = 0; row < 8; row++) {
                                                leftPad.slotData[row][slot] = 0;
                                            }
                                            continue;
                                        }
                                    }
                                    leftPad.slotData[5][slot]--;
                                    if (leftPad.slotData[5][slot] <= 0) {
                                        int centre = leftPad.slotData[0][slot];
                                        int next = leftPad.slotData[1][slot] + leftPad.slotData[3][slot];
                                        int range;
                                        if (leftPad.kind == 2) {
                                            Object backCommand = leftPad.owner.backCommand;
                                            range = 240;
                                        } else {
                                            range = RankingData.swayRange[leftPad.kind];
                                        }
                                        // the sway step flips when the next x would reach centre
                                        // plus or minus range; kind 2 uses a fixed range of 240.
                                        // Example: centre 100, range 20, x 118 and step 2 give
                                        // next 120, so the step becomes -2 and x moves to 116
                                        if (next >= centre + range || next <= centre - range) {
                                            leftPad.slotData[3][slot] = -leftPad.slotData[3][slot];
                                        }
                                        leftPad.slotData[1][slot] += leftPad.slotData[3][slot];
                                        leftPad.slotData[5][slot] = randomBelow(RankingData.jitter[leftPad.kind] - 2) + 2;
                                        // for reversing kinds the path index moves against the
                                        // sway step each time its frame countdown runs out, and is
                                        // held within 0 to pathLength - 1
                                        if (RankingData.reversing[leftPad.kind]) {
                                            leftPad.slotData[7][slot]--;
                                            if (leftPad.slotData[7][slot] <= 0) {
                                                leftPad.slotData[6][slot] -= leftPad.slotData[3][slot];
                                                if (leftPad.slotData[6][slot] < 0) {
                                                    leftPad.slotData[6][slot] = 0;
                                                }
                                                if (leftPad.slotData[6][slot] >= RankingData.pathLength[leftPad.kind]) {
                                                    leftPad.slotData[6][slot] = RankingData.pathLength[leftPad.kind] - 1;
                                                }
                                                leftPad.slotData[7][slot] = RankingData.frameDelay[leftPad.kind];
                                            }
                                        }
                                    }
                                }
                            }
                            leftPad.posY = 0;
                        }
                    } else {
                        RankingData reel = leftPad.owner.activeReel;
                        leftPad.count--;
                        // one more row is released every two calls, never beyond reel.count; base
                        // is the number of released rows and mark the first one still falling
                        if (leftPad.count <= 0 && leftPad.base < reel.count) {
                            leftPad.base++;
                            leftPad.count = 2;
                            leftPad.count = 2;
                        }
                        for (int row = leftPad.mark; row < leftPad.base; row++) {
                            RankingData part = reel.rows[row].parts[1];
                            // values[row] is the row's speed and grows by one per call, so rows
                            // accelerate as they fall
                            leftPad.values[row]++;
                            int shift = leftPad.values[row];
                            int nextY = part.posY + leftPad.values[row];
                            // a row counts as landed only when posY equals its target exactly;
                            // mark then moves past it. Once mark catches up with base, every
                            // released row has landed, so the turn switches to 3 and the round is
                            // closed, with the hud locked again on level 0
                            if (part.posY == leftPad.targets[row]) {
                                shift = 0;
                                leftPad.mark++;
                                if (leftPad.mark == leftPad.base) {
                                    leftPad.owner.setTurn(3);
                                    leftPad.owner.hud.setLocked(false);
                                    leftPad.owner.finishRound();
                                    if (leftPad.owner.level == 0) {
                                        leftPad.owner.hud.setLocked(true);
                                    }
                                }
                            } else if (nextY > leftPad.targets[row]) {
                                if (part.posY != leftPad.targets[row] + 1) {
                                    shift = leftPad.targets[row] - part.posY + 1;
                                } else {
                                    shift = -1;
                                }
                            }
                            // all three parts of a row move by the same shift so the row stays
                            // together
                            for (int k = 0; k < 3; k++) {
                                reel.rows[row].parts[k].posY += shift;
                            }
                        }
                    }

                    if (!isKeyAvailable(10)) {
                        isKeyAvailable(9);
                        if (this.hud.isLocked && this.mode != 18) {
                            if (!isKeyAvailable(22)) {
                                int key = 0;
                                // key 22 is taken first; otherwise only the lowest available key
                                // up to 22 is handled per call
                                while (key <= 22) {
                                    if (!isKeyAvailable(key)) {
                                        key++;
                                        continue;
                                    }
                                    RankingData hud = this.hud;
                                    // digit keys 2, 8, 4, 6 and 5 are folded into codes 15, 16,
                                    // 17, 18 and 14, the same pairs the player branch below treats
                                    // alike
                                    if (key == 2) {
                                        key = 15;
                                    } else if (key == 8) {
                                        key = 16;
                                    } else if (key == 4) {
                                        key = 17;
                                    } else if (key == 6) {
                                        key = 18;
                                    } else if (key == 5) {
                                        key = 14;
                                    }
                                    switch (hud.motion) {
                                        case 30:
                                            hud.owner.applyBonusKey(key);
                                            if (!hud.owner.finished) {
                                                hud.trigger();
                                            }
                                            break;
                                        case 32:
                                            // in motion 32 only the key equal to hud.mark is
                                            // applied; the hud moves on only if applyKey left the
                                            // mark unchanged and it is neither 16 nor 15
                                            if (hud.mark == key) {
                                                int mark = hud.mark;
                                                hud.owner.applyKey(key);
                                                if (mark == hud.mark && hud.mark != 16 && hud.mark != 15) {
                                                    hud.trigger();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            } else {
                                applyKey(22);
                            }
                            RankingData hud = this.hud;
                            // kind cycles 0 to 7, one step per call; motion 31 moves on by itself
                            // once more than 1000 ms have passed since startTick
                            hud.kind = (hud.kind + 1) % 8;
                            if (hud.motion == 31 && System.currentTimeMillis() - hud.startTick > 1000) {
                                hud.trigger();
                            }
                        } else if (!this.finished) {
                            if (isFinished()) {
                                if (isKeyAvailable(22)) {
                                    applyKey(22);
                                }
                                boolean aiMode;
                                // in modes 3, 6, 8, 12 and 16 the side to move is played by
                                // entries[activeIndex]
                                if (this.mode != 3 && this.mode != 6 && this.mode != 8 && this.mode != 16
                                        && this.mode != 12) {
                                    aiMode = false;
                                } else {
                                    aiMode = true;
                                }
                                if (aiMode) {
                                    MoveChooser chooser = entries[activeIndex];
                                    RandomSource game = MoveChooser.game;
                                    switch (chooser.state) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            // the chooser acts only when interval runs out, then
                                            // waits startDelay calls again
                                            chooser.interval--;
                                            if (chooser.interval <= 0) {
                                                int key = -1;
                                                choice: {
                                                    if (chooser.state == 0) {
                                                        RandomSource game1 = MoveChooser.game;
                                                        key = chooser.getEdge();
                                                        // when myTurn is false every key getEdge hands out
                                                        // is applied at once, until it returns -1
                                                        if (!chooser.myTurn) {
                                                            for (; key != -1; key = chooser.getEdge()) {
                                                                game1.applyKey(key);
                                                            }
                                                        }
                                                        if (key == -1) {
                                                            // standing on its own column in the lane for its
                                                            // side, 1 for side 0 and 7 otherwise, switches the
                                                            // chooser to mode 5 instead of moving
                                                            if (game1.cellIndex - chooser.col == 0) {
                                                                int row = chooser.row;
                                                                int lane;
                                                                if (chooser.side == 0) {
                                                                    lane = 1;
                                                                } else {
                                                                    lane = 7;
                                                                }
                                                                if (row == game1.resolveMenuState(lane)) {
                                                                    chooser.setMode(5);
                                                                    break choice;
                                                                }
                                                            }
                                                            // the move is planned once: planned stays set, and
                                                            // the stored action, 17 or 18, is sent again each
                                                            // time the interval runs out. These are the codes
                                                            // keys 4 and 6 fold into; when no branch below
                                                            // matches, action keeps its previous value
                                                            if (!chooser.planned) {
                                                                chooser.planned = true;
                                                                boolean canMove = MoveChooser.game.canMoveOn();
                                                                int cell = MoveChooser.game.cellIndex;
                                                                RandomSource game2 = MoveChooser.game;
                                                                int lane;
                                                                if (chooser.side != 0) {
                                                                    lane = 7;
                                                                } else {
                                                                    lane = 1;
                                                                }
                                                                int target = game2.resolveMenuState(lane);
                                                                RankingData line = MoveChooser.game.activeReel.rows[chooser.reelIndex];
                                                                boolean sameLane;
                                                                if (chooser.row != target) {
                                                                    sameLane = false;
                                                                } else {
                                                                    sameLane = true;
                                                                }
                                                                if (canMove) {
                                                                    if (chooser.row != 3) {
                                                                        if (cell != 0 && (cell != 1 || !line.parts[0].isDone())) {
                                                                            if (cell == 2 || cell == 1 && line.parts[2].isDone()) {
                                                                                chooser.action = 17;
                                                                                if (chooser.row == 1) {
                                                                                    chooser.action = 18;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            chooser.action = 18;
                                                                            if (chooser.row == 1) {
                                                                                chooser.action = 17;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        chooser.action = 17;
                                                                    }
                                                                } else if (chooser.row == 3) {
                                                                    if (target != 1) {
                                                                        if (target == 2) {
                                                                            chooser.action = 18;
                                                                            if (chooser.col == 0 || chooser.col == 1 && line.parts[0].isDone()) {
                                                                                chooser.action = 17;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        chooser.action = 17;
                                                                        if (chooser.col == 0 || chooser.col == 1 && line.parts[0].isDone()) {
                                                                            chooser.action = 18;
                                                                        }
                                                                    }
                                                                } else if (sameLane) {
                                                                    if (target != 1) {
                                                                        if (target == 2) {
                                                                            chooser.action = 17;
                                                                            if (cell < chooser.col) {
                                                                                chooser.action = 18;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        chooser.action = 18;
                                                                        if (cell < chooser.col) {
                                                                            chooser.action = 17;
                                                                        }
                                                                    }
                                                                } else if (target == 1) {
                                                                    chooser.action = 17;
                                                                    if (cell == 0 || cell == 1 && cell >= chooser.col) {
                                                                        chooser.action = 18;
                                                                    }
                                                                } else if (target == 2) {
                                                                    chooser.action = 18;
                                                                    if (cell == 0 || cell == 1 && cell >= chooser.col) {
                                                                        chooser.action = 17;
                                                                    }
                                                                }
                                                            }
                                                            key = chooser.action;
                                                        }
                                                    } else if (chooser.state == 2 || chooser.state == 3) {
                                                        // states 2 and 3 count timer up and send a random
                                                        // entry of randomCells for side > 0, otherwise 16
                                                        // when canBreak is set and 15 when not; state 2 then
                                                        // moves to mode 1
                                                        chooser.timer++;
                                                        if (chooser.side > 0) {
                                                            key = RankingData.randomCells[randomBelow(RankingData.randomCells.length)];
                                                        } else if (chooser.canBreak) {
                                                            key = 16;
                                                        } else {
                                                            key = 15;
                                                        }
                                                        if (chooser.state == 2) {
                                                            chooser.setMode(1);
                                                        }
                                                    }
                                                }
                                                if (key != -1) {
                                                    game.applyKey(key);
                                                }
                                                chooser.interval = chooser.startDelay;
                                            }
                                            break;
                                        case 4:
                                            game.applyKey(14);
                                            break;
                                        case 5:
                                            game.applyKey(21);
                                            chooser.setMode(6);
                                            break;
                                        case 6:
                                            game.applyKey(14);
                                            if (!chooser.finished) {
                                                chooser.setMode(2);
                                                break;
                                            }
                                            chooser.setMode(3);
                                            break;
                                        case 7: {
                                            chooser.turns++;
                                            game.applyKey(14);
                                            chooser.chooseMove(false);
                                            break;
                                        }
                                        case 8: {
                                            // one roll serves every chance check, so all outcomes
                                            // depend on the same number. Side 0 tries rows 1 and
                                            // 2, then, unless col is 1, switches to side 1 and
                                            // tries row 3; side 1 tries row 3, then switches to
                                            // side 0 and tries 1 and 2. If none hits, a move is
                                            // chosen instead
                                            int roll = randomBelow(100);
                                            chooser.timer = -1;
                                            if (chooser.side == 0) {
                                                if (chooser.chance(1, roll)) {
                                                    chooser.row = 1;
                                                    break;
                                                }
                                                if (chooser.chance(2, roll)) {
                                                    chooser.row = 2;
                                                    break;
                                                }
                                                if (chooser.col != 1) {
                                                    chooser.side = 1;
                                                    if (chooser.chance(3, roll)) {
                                                        chooser.row = 3;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                if (chooser.chance(3, roll)) {
                                                    chooser.row = 3;
                                                    break;
                                                }
                                                chooser.side = 0;
                                                if (chooser.chance(1, roll)) {
                                                    chooser.row = 1;
                                                    break;
                                                }
                                                if (chooser.chance(2, roll)) {
                                                    chooser.row = 2;
                                                    break;
                                                }
                                            }
                                            chooser.chooseMove(false);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                aiTick = (aiTick + 1) % 4;
                            } else if (!isKeyAvailable(2) && !isKeyAvailable(15)) {
                                if (!isKeyAvailable(8) && !isKeyAvailable(16)) {
                                    if (!isKeyAvailable(4) && !isKeyAvailable(17)) {
                                        if (!isKeyAvailable(6) && !isKeyAvailable(18)) {
                                            if (!isKeyAvailable(5) && !isKeyAvailable(14)) {
                                                for (int key = 0; key <= 22; key++) {
                                                    if (isKeyAvailable(key)) {
                                                        applyKey(key);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                applyKey(14);
                                            }
                                        } else {
                                            applyKey(18);
                                        }
                                    } else {
                                        applyKey(17);
                                    }
                                } else {
                                    applyKey(16);
                                }
                            } else {
                                applyKey(15);
                            }
                        } else if (!isKeyAvailable(22)) {
                            int key = 0;
                            while (key <= 22) {
                                if (!isKeyAvailable(key)) {
                                    key++;
                                    continue;
                                }
                                applyBonusKey(key);
                                // any key other than 5 or 14 ends the scan right after
                                // applyBonusKey
                                if (key != 5 && key != 14) {
                                    break;
                                }
                                // confirming with 5 or 14 marks answer cursorPos - 15 while the
                                // hud is unlocked and the level is not 20. Example: cursorPos 15
                                // marks entry 0 and 34 marks entry 19; positions outside the 20
                                // entries are ignored
                                int pos = this.cursorPos;
                                if (super.level != 20) {
                                    int answer = pos - 14 - 1;
                                    if (!this.hud.isLocked && answer >= 0 && answer < answered.length) {
                                        answered[answer] = true;
                                    }
                                }
                                if (this.mode == 19) {
                                    applyKey(14);
                                }
                                break;
                            }
                        } else {
                            applyKey(22);
                        }
                    } else {
                        applyKey(10);
                    }

                    int mode = this.mode;
                    switch (mode) {
                        case 4:
                        case 5:
                            // modes 4 and 5 act on every third call: delay is set to 2 after each
                            // step and counts down to 0 first. Only an exact 0 ends the move, so
                            // distance is expected to be even when one of these modes begins, as
                            // it shrinks by 2 per step
                            if (delay <= 0) {
                                if (distance == 0) {
                                    if (mode == 5) {
                                        entries[activeIndex].canBreak = true;
                                        setTurn(6);
                                        if (this.hud.isLocked) {
                                            this.hud.pendingFlag = true;
                                        }
                                    } else {
                                        setTurn(3);
                                    }
                                    RankingData board = this.board2;
                                    // when slot 0 of board2 is unset and its first value is 3, the
                                    // three right screen entries are copied to the left
                                    if (!board.isSet(0) && board.values[0] == 3) {
                                        for (int k = 0; k < 3; k++) {
                                            board.screenLeft[k] = board.screenRight[k];
                                        }
                                    }
                                    this.hud.resetFlags();
                                } else {
                                    distance -= 2;
                                    // the board moves by twice direction per step, matching the 2
                                    // taken off distance
                                    this.board2.moveBy(direction << 1);
                                    refreshDisplay();
                                    resolveMove();
                                }
                                delay = 2;
                                return;
                            }
                            delay--;
                            return;
                        case 7: {
                            int row = 0;
                            boolean settled = true;
                            // parts move with 16.16 speeds: the whole part of speedX and motion is
                            // added each call and step is added to motion, so the fall
                            // accelerates. Example: motion 0x18000 moves 1 pixel before step
                            // raises it
                            counter++;
                            for (; row < this.activeReel.count; row++) {
                                RankingData line = this.activeReel.rows[row];
                                for (int k = 0; k < 3; k++) {
                                    if (!line.parts[k].isDone() && line.parts[k].posY < RankingData.maxOffset) {
                                        line.parts[k].posX += line.parts[k].speedX >> 16;
                                        line.parts[k].posY += line.parts[k].motion >> 16;
                                        line.parts[k].motion += line.parts[k].step;
                                        counter = 0;
                                        settled = false;
                                    }
                                }
                            }
                            // counter restarts whenever any part moves, so turn 19 comes only
                            // after 34 calls in a row with every part done or past maxOffset
                            if (settled && counter > 33) {
                                setTurn(19);
                                return;
                            }
                            break;
                        }
                        case 9: {
                            int nextTurn = 7;
                            RankingData reel = this.activeReel;
                            boolean done = isFinished();
                            // placing into the row just past the last one adds that row to the
                            // reel
                            if (reel.step == reel.count) {
                                reel.count++;
                            }
                            int row = reel.step;
                            int column = reel.column;
                            boolean full;
                            placed: {
                                // while play continues, fullPart or emptyPart, chosen by
                                // flags[column], goes into the column first and applyStep and
                                // applyLimit run on it. If that does not fill the reel, the held
                                // part replaces it and nextTurn stays 7; only a filling result or
                                // a finished game reaches the placement below
                                if (reel.held != null) {
                                    if (!done) {
                                        if (reel.flags[column]) {
                                            reel.rows[row].setPart(column, RankingData.fullPart);
                                        } else {
                                            reel.rows[row].setPart(column, RankingData.emptyPart);
                                        }
                                        reel.applyStep(row);
                                        reel.applyLimit(row);
                                        if (!reel.isFull()) {
                                            reel.rows[row].clearPart(column);
                                            reel.rows[row].setPart(column, reel.held);
                                            reel.held = null;
                                            full = false;
                                            break placed;
                                        }
                                        reel.rows[row].clearPart(column);
                                    }
                                    // the held part is placed for good, then cleared from the reel
                                    // along with every column flag, so the next piece starts with
                                    // none set
                                    reel.rows[row].setPart(column, reel.held);
                                    reel.applyStep(row);
                                    reel.applyLimit(row);
                                    reel.settle(row);
                                    reel.held = null;
                                    for (int k = 0; k < 3; k++) {
                                        reel.flags[k] = false;
                                    }
                                    reel.owner.refreshDisplay();
                                    full = reel.isFull();
                                } else {
                                    full = true;
                                }
                            }
                            // awards come at 15, 20 and 25 rows: 171 + count / 5 - 2 - 146 yields
                            // 26, 27 and 28. Level 0 and rows of any other kind never grant them
                            if (reel.rows[reel.step].kind == 3 && reel.owner.level != 0
                                    && (reel.count == 15 || reel.count == 20 || reel.count == 25)) {
                                reel.owner.unlockAward(171 + reel.count / 5 - 2 - 146);
                            }
                            // a full reel or a finished game ends the piece: the side to move
                            // changes unless the hud is locked or keepTurn is set, and a pending
                            // skip is spent instead of switching
                            if (full || isFinished()) {
                                setHonor(true);
                                refreshDisplay();
                                if (!this.hud.isLocked && !keepTurn) {
                                    if (skipTurns == 0) {
                                        activeIndex = (activeIndex + 1) % 2;
                                    } else {
                                        skipTurns--;
                                    }
                                }
                                if (isFinished()) {
                                    entries[activeIndex].chooseMove(true);
                                }
                                // tempo grows by half on each finished piece, with integer shifts.
                                // Example: 10 becomes 15, then 22, then 33. tempo also indexes
                                // cellsC and cellsD in the swing above, so its growth has to stay
                                // inside those arrays
                                tempo += tempo >> 1;
                                baseTempo = tempo;
                                nextTurn = 3;
                                updatePiece();
                            }
                            // without a finished piece the turn goes back to 7 and the parts move
                            // again
                            setTurn(nextTurn);
                            this.hud.resetFlags();
                            return;
                        }
                        case 11:
                            // modes 11, 16 and 17 hand the call to the chooser of the side to move
                            entries[activeIndex].setAction(true);
                            redrawBoard();
                            return;
                        case 13: {
                            RankingData held = this.activeReel.held;
                            int y = held.posY;
                            int dir;
                            if (!this.movingDown) {
                                dir = 1;
                            } else {
                                dir = 6;
                            }
                            int nextY;
                            if (dir == 1) {
                                nextY = y - 2;
                            } else {
                                nextY = y + 2;
                            }
                            int row = this.activeReel.base;
                            // the bounds are 16.16 values: base plus a whole number of 16-pixel
                            // rows shifted left by 16, then shifted back as a whole. Example: base
                            // 200 << 16 with step equal to row gives top 184 and bottom 200; each
                            // further step above row lowers both by 16
                            int top = cellGrid[row][this.activeReel.column].base
                                    + (-16 * (this.activeReel.step + 1 - row) << 16) >> 16;
                            int bottom = cellGrid[row][this.activeReel.column].base
                                    + (-16 * (this.activeReel.step - row) << 16) >> 16;
                            // moving above top clamps there and hands over to turn 8; moving past
                            // bottom - 1 clamps there and either keeps dropping through turn 9
                            // when continueDrop was set, clearing the flag first, or stops with
                            // turn 12
                            if (nextY >= top) {
                                if (nextY > bottom - 1) {
                                    nextY = bottom - 1;
                                    if (continueDrop) {
                                        continueDrop = false;
                                        setTurn(9);
                                        entries[activeIndex].chooseRow(cursorX, this.cellIndex, true);
                                    } else {
                                        setTurn(12);
                                        this.hud.resetFlags();
                                    }
                                }
                            } else {
                                nextY = top;
                                setTurn(8);
                            }
                            held.posY = nextY;
                            return;
                        }
                        case 14:
                            counter--;
                            if (counter >= 0) {
                                if (counter == 0 && slideOffset != slideRange) {
                                    // this sets slideOffset to slideRange - slideOffset, mirroring
                                    // it inside the range when the counter reaches 0. Example:
                                    // range 40 and offset 10 give 30; at an offset equal to the
                                    // range nothing changes
                                    slideOffset += slideRange - 2 * slideOffset;
                                }
                                resolveMove();
                                return;
                            }
                            slideOffset = 0;
                            setTurn(6);
                            return;
                        case 15:
                            switch (animPhase) {
                                case 0:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        if (distance <= 0) {
                                            if (activeSide == 1 && getSpriteA().speedX != 0) {
                                                counter = 4;
                                                // the remaining x offset of sprite A is spread over
                                                // 4 calls through RankingData.ease; B and C move by
                                                // the same amount
                                                dropDistance = RankingData.ease(0 - getSpriteA().speedX, counter << 16);
                                            }
                                            setGameState(1);
                                        } else {
                                            moveCursorAnim(1, false);
                                            distance--;
                                        }
                                        phaseTimer = 1;
                                        return;
                                    }
                                    break;
                                case 1:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        phaseTimer = 1;
                                        if (activeSide == 1 && getSpriteA().speedX != 0) {
                                            counter--;
                                            int y = spriteGrid[gridRow][this.cellIndex].base;
                                            getSpriteA().place(getSpriteA().anchor, y, getSpriteA().speedX + dropDistance);
                                            getSpriteB().place(getSpriteB().anchor, y, getSpriteB().speedX + dropDistance);
                                            getSpriteC().place(getSpriteC().anchor, y, getSpriteC().speedX + dropDistance);
                                            if (counter <= 0) {
                                                getSpriteA().place(getSpriteA().anchor, y, 0);
                                                // after the last step A rests at 0 and B and C at
                                                // -1638400 and 1638400, that is -25 << 16 and 25 <<
                                                // 16
                                                getSpriteB().place(getSpriteB().anchor, y, -1638400);
                                                getSpriteC().place(getSpriteC().anchor, y, 1638400);
                                            }
                                            redrawBoard();
                                            shiftSprite(this.activeReel.held, -32, 0);
                                            return;
                                        }
                                        if (activeSide != 1) {
                                            cursorMode = 2;
                                            setCursor(-1);
                                            slideOffset = slideRange / 2;
                                            setMode(1);
                                            shiftSprite(this.activeReel.held, -32, 0);
                                        } else {
                                            startIndex = 16;
                                            moveCursorAnim(1, false);
                                            shiftSprite(this.activeReel.held, -32, 0);
                                        }
                                        // once the held part's x leaves the 60 to 180 band, its y
                                        // offset from slideBase is kept and phase 2 starts
                                        if (this.activeReel.held.posX > 180 || this.activeReel.held.posX < 60) {
                                            slideWindow = this.activeReel.held.posY - slideBase;
                                            setGameState(2);
                                            return;
                                        }
                                    }
                                    break;
                                case 2:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        setLeftEdge(cursorX + 1);
                                        if (cursorX >= this.activeReel.count + 4) {
                                            phaseTimer = 1;
                                            int target = this.board2.values[2];
                                            int row = this.activeReel.base;
                                            int diff = target - this.board2.values[row];
                                            direction = 1;
                                            // distance is the gap on a ring of 16 positions; a gap
                                            // larger than 8 either way is replaced by 16 minus it.
                                            // Example: diff 11 or -11 gives distance 5
                                            distance = Math.abs(diff);
                                            // turn the short way round
                                            if (diff < 0 && diff < -8 || diff > 0 && diff > 8) {
                                                direction = -1;
                                                distance = 16 - Math.abs(diff);
                                            }
                                            setGameState(5);
                                            return;
                                        }
                                        refreshDisplay();
                                        phaseTimer = 1;
                                        return;
                                    }
                                    break;
                                case 5:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        if (distance <= 0) {
                                            phaseTimer = 1;
                                            int row = this.activeReel.base;
                                            int x = cellGrid[row][this.activeReel.column].anchor >> 16;
                                            int y = cellGrid[row][this.activeReel.column].base
                                                    + (-16 * (this.activeReel.step + 1 - row) << 16) >> 16;
                                            // the piece approaches its cell in 4 equal steps and
                                            // integer division drops the remainder. Example: a gap
                                            // of 50 gives stepX 12, so the four steps cover 48
                                            stepX = (x - this.activeReel.held.posX) / 4;
                                            stepY = (y - this.activeReel.held.posY) / 4;
                                            counter = 4;
                                            setGameState(6);
                                            return;
                                        }
                                        phaseTimer = 1;
                                        // adding base before the modulo keeps the index
                                        // non-negative, since Java's % keeps the sign of the left
                                        // operand. Example: base 16, anchor 1 and direction 1 give
                                        // (1 - 2 + 16) % 16 = 15
                                        this.board2.setChoice((this.board2.anchor - 2 * direction + this.board2.base)
                                                % this.board2.base);
                                        // distance falls by 2 per step and the turn ends on
                                        // distance <= 0, so an odd starting distance also ends
                                        distance -= 2;
                                        redrawBoard();
                                        return;
                                    }
                                    break;
                                case 6:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        counter--;
                                        phaseTimer = 1;
                                        this.activeReel.held.moveTo(this.activeReel.held.posX + stepX,
                                                this.activeReel.held.posY + stepY);
                                        if (counter <= 0) {
                                            setTurn(8);
                                            this.hud.resetFlags();
                                            if (RankingData.points >= 100) {
                                                unlockAward(31);
                                                return;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16:
                            entries[activeIndex].setAction(true);
                            return;
                        case 17:
                            entries[activeIndex].setAction(false);
                            return;
                        case 20: {
                            counter--;
                            if (counter >= 0 && slideOffset != 0) {
                                shiftSprite(this.activeReel.rows[cursorX].parts[this.cellIndex], -32, 0);
                                setButton();
                                setMode(1);
                                return;
                            }
                            slideOffset = 0;
                            int x = RankingData.floor(cellGrid[2][0].anchor) >> 16;
                            // every two rows raise y by 32. Example: cursorX 5 gives (5 >> 1) *
                            // -32 = -64
                            int y = RankingData.floor(cellGrid[2][0].base + ((cursorX >> 1) * -32 << 16)) >> 16;
                            this.activeReel.setPosition(cursorX, this.cellIndex, x, y);
                            // without animations the reel is reset at once and the award check
                            // runs here; otherwise mode 15 plays the move from phase 0
                            if (!GameBase.animationsOn) {
                                this.activeReel.reset(reelTarget);
                                this.hud.resetFlags();
                                if (RankingData.points >= 100) {
                                    unlockAward(31);
                                }
                            } else {
                                counter++;
                                setGameState(0);
                                setTurn(15);
                            }
                            entries[activeIndex].chooseRow(cursorX, this.cellIndex, false);
                            return;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 9:
                case 10:
                case 11:
                    // states 9 to 11 lead into state 8 and, when dialogFlag is set and the theme
                    // has info text, open dialog 0 with that theme's title and body
                    if (computeTween() == -65536) {
                        transition(8);
                        if (dialogFlag && RankingData.infos[GameBase.envThemes[super.level]] != "") {
                            openDialog(0);
                            String title;
                            if (RankingData.infos[GameBase.envThemes[super.level]] != "") {
                                title = new StringBuffer().append(RankingData.titleStarts[GameBase.envThemes[super.level]])
                                        .append(RankingData.titleEnds[GameBase.envThemes[super.level]]).toString();
                            } else {
                                title = "";
                            }
                            showMessage(title, RankingData.bodies[GameBase.envThemes[super.level]], 0);
                            setItemValue(0, -1);
                            setOffset(0, 0);
                        }
                    }
                    break;
                case 13:
                    if (computeTween() == -65536) {
                        transition(5);
                        return;
                    }
                    break;
                case 17:
                    if (computeTween() == -65536) {
                        // state 17 goes to 15 unless exitFlag is set; the flag is then cleared,
                        // levels above 18 go to state 3, and otherwise play resumes in state 10
                        // when the level shares level 21's theme, else in 11
                        if (!exitFlag) {
                            transition(15);
                            return;
                        }
                        exitFlag = false;
                        if (super.level > 18) {
                            transition(3);
                            return;
                        }
                        paused = false;
                        if (GameBase.envThemes[super.level] == GameBase.envThemes[21]) {
                            transition(10);
                            return;
                        }
                        transition(11);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            // any failure ends this frame's update
        }
    }
}
