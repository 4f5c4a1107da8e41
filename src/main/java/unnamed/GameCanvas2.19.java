/*
 * A game canvas that keeps menu and screen state, builds menu pages for a screen id, and sizes
 * scrollable lists for them. It also holds static helpers for board projection, random ranges,
 * table lookups, resource reads and big-endian int packing. setScreen is the centre:
 * currentSequenceValue picks how the page is built, either through a builder or through
 * addTitleEntry/addMenuEntry calls closed by finishMenu. The new page's type, found in
 * getProperties()[1], then decides how the view height is worked out and pushed into a slot of
 * animFrames through pushSegment. The soft-key labels are published last. Screen history sits in
 * history and historyCount and is fed to changeScreen by pushState and replaceState.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {
    /**
     * Volatile so that a write made on one thread, such as the Runnable loop, is seen by the
     * others without locking.
     */
    volatile boolean running;
    volatile int pendingState;
    public static final short[] shortTable;
    public int width;
    public int height;
    private static boolean paused;
    private static boolean gameOver3;
    private static short[] carStats;
    private static int baseValue;
    private static int progressColumn;
    private static int lastMode2;
    private static short[][] progressTable;
    private static int flagBits;
    private static int flagTimer;
    private static boolean blinkOn2;
    public static Random random;
    public static short[] codeTable;
    public static GameCanvas2 instance;
    public static int[] valueMap;
    public static int defaultScale = 20480;
    public static int[] offsetTable;
    public static int bestTime3;
    public static int raceCounter;
    public static int[] scratchValues;
    public static MenuModel[] models;
    static int boardSize;
    static int boardOffset;
    /**
     * Indexed by the top 16 bits of a string key in getString, so each bank holds the strings of
     * one key range.
     */
    protected char[][][] textBanks;
    protected int[] bounds;
    protected int[] counts;
    protected int[][] positions;
    protected short[] baseNotes;
    protected int[][] regions;
    protected int offsetY;
    protected int offsetX;
    protected boolean active;
    protected int selectedIndex;
    protected boolean needsRedraw;
    protected int scrollOffset;
    protected char[] charBuffer;
    protected int activeIndex;
    protected int cursor;
    protected int clickCount;
    private MenuModel dialog;
    private int[] tileWidths;
    private int viewHeight;
    private Vector commandQueue;
    private int mode2;
    private int lastAction;
    private long elapsedA;
    private long elapsedB;
    private Vector menuItems;
    private MenuModel titleFont;
    private char[] okLabel;
    private char[] labelBack;
    private char[] labelMenu;
    private char[][] messageLines2;
    private int[] history;
    /**
     * Index of the top entry in history rather than a count, so pushState raises it before writing
     * and replaceState writes at it.
     */
    private int historyCount;
    private MenuModel defaultMenu;
    private int maxDigits;
    private int messageTimer;
    public char[] messageText;
    public char[] footerText;
    /**
     * Used by getString as the low-16-bit key of the first string in each bank, which is
     * subtracted to get the index inside textBanks[bank].
     */
    public int[] colors;
    public boolean soundOn;
    public int currentSound;
    public char[] textScratch;
    public MenuModel currentPage;
    public int[] bestTimes;
    public int menuState;
    /**
     * Eight shorts per list slot, with the slot chosen by activeSprite (0 to 4), so at least 40
     * entries are needed. pushSegment writes visible rows at +1, the rows left over at +2, row
     * height at +3 and row count at +4, and zeroes +0 and +5 to +7.
     */
    public short[] animFrames;
    public int activeSprite;
    public int pauseTimer;
    public boolean gameOver;
    public MenuModel bannerSprite;
    public short[] cachedShorts;
    public int bestLapTime;
    int checkpointIndex;
    int[][] segmentData;
    MenuModel infoFont;
    String labelOne;
    String labelTwo;
    int bonus3;
    int highlightRow;
    int gameMode;
    int pendingMenu;

    /**
     * Stores the font and then rebuilds the screen whose id sits in lastAction, so the page is
     * laid out again with the new font.
     */
    public final void setInfoFont(MenuModel c1) {
        int tempScreen = this.lastAction;
        this.infoFont = c1;
        setScreen(tempScreen);
    }

    /**
     * Synchronized so the page is built and laid out as a single step: the page is chosen by
     * sequence mode, then sized by page type, then published.
     */
    public final synchronized void setScreen(int screen) {
        int oldScreen = this.menuState;
        this.menuState = screen;
        // Every entry to a screen restarts both elapsed counters and bonus3.
        this.elapsedA = 0;
        this.elapsedB = 0;
        this.bonus3 = -21555;
        // Screens 19 and 20 drop cachedShorts, so the next use has to load them again.
        if (screen == 19 || screen == 20) {
            this.cachedShorts = null;
        }
        MenuModel newMenu = null;
        int currentMode = currentSequenceValue();
        // The old page's type is read before currentPage is replaced, because the layout step uses
        // it to pop the old list slot.
        int oldRow = currentPage != null ? currentPage.getProperties()[1] : 0;
        if (currentMode == 1 || currentMode == 2 || currentMode == 3 || currentMode == 11) {
            newMenu = buildScreen(screen);
        } else if (currentMode == 4 || currentMode == 6) {
            newMenu = currentPage;
            switch (screen) {
                case 9:
                case 10:
                    newMenu = buildMenu(screen, 28);
                    break;
                case 25:
                    // The entries depend on state: one entry shows only when gameMode is not 2,
                    // another only when it is 2, and the debug entry only when gameOver is set.
                    // The sound entry gets its on or off label as the $0 argument.
                    addTitleEntry(25, 1, getString(44), -2, -1, okLabel, null, defaultMenu);
                    addMenuEntry(25, 4, getString(131422), null, -1, defaultMenu);
                    if (gameMode != 2) {
                        addMenuEntry(25, 5, getString(131425), null, 27, defaultMenu);
                    }
                    if (gameMode == 2) {
                        addMenuEntry(25, 11, getString(157), null, -1, defaultMenu);
                    }
                    if (gameOver) {
                        addMenuEntry(25, 12, "DEBUG TIMES".toCharArray(), null, 29, defaultMenu);
                    }
                    addMenuEntry(25, 6, getString(51), new char[][]{!this.soundOn ? getString(50) : getString(49)}, -1, defaultMenu);
                    addMenuEntry(25, 8, getString(31), null, 28, defaultMenu);
                    addMenuEntry(25, 9, getString(18), null, 26, defaultMenu);
                    newMenu = finishMenu();
                    break;
                case 26:
                    addTitleEntry(26, 16, null, -1, 25, labelBack, labelMenu, defaultMenu);
                    addMenuEntry(26, 0, getString(43), null, -1, titleFont);
                    newMenu = finishMenu();
                    break;
                case 27:
                    addTitleEntry(26, 16, null, -1, 25, labelBack, labelMenu, defaultMenu);
                    addMenuEntry(26, 0, getString(131424), null, -1, titleFont);
                    newMenu = finishMenu();
                    break;
                case 28:
                    newMenu = buildMenu(screen, 25);
                    break;
                case 29:
                    addTitleEntry(29, 14, "TRACK TIMES".toCharArray(), 25, 25, labelBack, labelMenu, defaultMenu);
                    // One one-element argument array and charBuffer are reused for every row, so
                    // each row is built by a separate addMenuEntry call before the next formatTime
                    // overwrites them.
                    char[][] extra = new char[1][];
                    extra[0] = formatTime(bestLapTime, charBuffer, false);
                    addMenuEntry(29, 0, "BEST LAP: $0".toCharArray(), extra, -1, titleFont);
                    // Rows 1 to 3 show bestTimes[1] to bestTimes[3]. Index 0 is not listed here.
                    for (int i = 1; i < 4; i++) {
                        extra[0] = formatTime(bestTimes[i], charBuffer, false);
                        addMenuEntry(29, i, new StringBuffer().append("Checkpoint ").append(i).append(" :$0").toString().toCharArray(), extra, -1, titleFont);
                    }
                    extra[0] = formatTime(bestTime3, charBuffer, false);
                    addMenuEntry(29, 5, "FIRST LAP: $0".toCharArray(), extra, -1, titleFont);
                    newMenu = finishMenu();
                    break;
            }
        } else if (currentMode == 9) {
            addTitleEntry(2, 2, getString(44), -3, -3, null, null, defaultMenu);
            addMenuEntry(2, 0, getString(13), null, -1, titleFont);
            newMenu = finishMenu();
        } else if (currentMode == 5 || currentMode == 10) {
            newMenu = buildInfoScreen(screen);
        }
        // Second stage: the new page's type decides how much height the list gets and how it is
        // registered with pushSegment.
        switch (newMenu.getProperties()[1]) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14: {
                // List pages lose the title banner lines and one line for the soft keys. For
                // example, height 320, line height 16 and two title lines give 320 - 32 - 16 =
                // 272.
                int bannerHeight = newMenu.getTitleLines() != null ? defaultMenu.getLineHeight() * newMenu.getTitleLines().length : 0;
                int height = (this.height - bannerHeight) - defaultMenu.getLineHeight();
                if (newMenu.getProperties()[1] == 8) {
                    height -= this.titleFont.getLineHeight() + 3;
                }
                if (newMenu.getProperties()[1] == 14) {
                    computeLayout(null, null, this.bounds, false, false);
                    height = this.bounds[3];
                }
                this.viewHeight = height;
                // Leaving a page whose type passes isPlayKey pops its slot first, so activeSprite
                // stays balanced with the push below.
                if (isPlayKey(oldRow)) {
                    decrementCursor();
                }
                if (isPlayKey(newMenu.getProperties()[1])) {
                    // Rows are line height plus 3 px. When they do not all fit, two line heights
                    // are kept back. For example, 272 / 19 = 14 rows against 20 items, so 240 is
                    // passed.
                    if (this.viewHeight / (defaultMenu.getLineHeight() + 3) < newMenu.getItemCount()) {
                        pushSegment(this.viewHeight - (2 * defaultMenu.getLineHeight()), newMenu.getItemCount(), defaultMenu.getLineHeight() + 3, 0, false);
                        break;
                    } else {
                        pushSegment(this.viewHeight, newMenu.getItemCount(), defaultMenu.getLineHeight() + 3, 0, false);
                        break;
                    }
                }
                break;
            }
            case 2:
            case 9:
            case 15:
            case 16:
                // Table pages take their height from counts[3] after computeLayout, and they
                // measure overflow by the first table column using titleFont rows.
                computeLayout(null, null, this.counts, false, false);
                this.viewHeight = this.counts[3];
                if (isPlayKey(oldRow)) {
                    decrementCursor();
                }
                if (newMenu.getTable()[0].length * (this.titleFont.getLineHeight() + 3) > this.viewHeight) {
                    pushSegment(this.viewHeight - (2 * defaultMenu.getLineHeight()), newMenu.getItemCount(), this.titleFont.getLineHeight() + 3, 0, false);
                    break;
                } else {
                    pushSegment(this.viewHeight, newMenu.getItemCount(), this.titleFont.getLineHeight() + 3, 0, false);
                    break;
                }
            case 13: {
                // The view is the screen height less a scaled top margin, the height of banner
                // frame 26 and two lines. Each row is the height of frame 31 plus 1 px.
                int top = scaleWidth(5);
                this.bannerSprite.getFrameBounds(26, this.bounds);
                int used = top + this.bounds[3];
                int available = this.height - used - 2 * defaultMenu.getLineHeight();
                int lineCount = newMenu.getTable().length;
                this.bannerSprite.getFrameBounds(31, this.bounds);
                int rowHeight = this.bounds[3] + 1;
                this.viewHeight = available;
                pushSegment(this.viewHeight, lineCount, rowHeight, 0, false);
                // Scrolls so the highlighted row sits about half a page down. For example,
                // getRecordY 10 and highlightRow 8 give 7 - 5 = 2. A value of 5 or less clamps to
                // 0.
                int temp = this.highlightRow - 1;
                if (temp > getRecordY() / 2) {
                    temp -= getRecordY() / 2;
                } else {
                    temp = 0;
                }
                setRecordX(temp);
                this.pauseTimer = 1000;
                break;
            }
            default:
                break;
        }
        // Published only after the layout, so the soft-key texts always belong to the page now
        // shown.
        this.currentPage = newMenu;
        this.messageText = this.currentPage.getLeftSoftKey();
        this.footerText = this.currentPage.getRightSoftKey();
    }

    /**
     * Returns a value in [min, max), and max must be greater than min or the modulo divides by
     * zero. The generator is seeded with 0 on first use, so every run gets the same sequence. The
     * 24-bit mask keeps the modulo operand non-negative. For example, min 3 and max 7 give r % 4 +
     * 3, which is 3 to 6.
     */
    public static int randomRange(int min, int max) {
        if (random == null) {
            random = new Random(0);
        }
        return (random.nextInt() & 0xffffff) % (max - min) + min;
    }

    protected final int currentTileWidth() {
        return this.tileWidths[currentRingByte()];
    }

    protected final int getLineHeight() {
        return this.defaultMenu.getLineHeight();
    }

    /**
     * A zero scale returns the board centre and so avoids dividing by zero. Otherwise the offset
     * from boardOffset is scaled, halved and moved to the centre. For example, boardSize 240,
     * boardOffset 0, value 100 and scale 200 give (24000 / 200 >> 1) + 120 = 180.
     */
    public static final int projectX(int value, int scale) {
        if (scale == 0) {
            return boardSize / 2;
        }
        return ((((value - boardOffset) * boardSize) / scale) >> 1) + (boardSize >> 1);
    }

    /**
     * The first fixedMul argument runs linearly from -28672 at value 0 to +28672 at value
     * boardSize. For example, with boardSize 240 and value 120 it is 6881280 / 240 - 28672 = 0.
     */
    public static final int projectY(int value, int scale) {
        return boardOffset + MenuModel.fixedMul(-28672 + ((value * 14) << 12) / boardSize, scale / 7);
    }

    // Maps the current progress onto a row of the progress table.
    private final int currentProgressValue() {
        int rowCount = progressTable.length;
        short lastValue = progressTable[progressTable.length - 1][progressColumn];
        // checkpointIndex is rounded down to a multiple of the row count, and that range is cut
        // into equal bands. For example, 4 rows and checkpointIndex 10 give limit 8 and a band of
        // 2, so baseNotes[0] = 5 picks row 2. From the limit onward, and always when
        // checkpointIndex is below the row count, the last row is used.
        int limit = checkpointIndex - checkpointIndex % rowCount;
        if (baseNotes[0] < limit) {
            return progressTable[baseNotes[0] / (limit / rowCount)][progressColumn];
        }
        return lastValue;
    }

    /**
     * Keeps the longest queued text length in maxDigits while lines are added.
     */
    public final void addLine(String text) {
        this.commandQueue.addElement(text);
        this.maxDigits = Math.max(text.length(), this.maxDigits);
    }

    protected final void setHeader(int page, String label, String label2) {
        // Only stored here, for later use by whatever reads pendingMenu and the two labels.
        this.pendingMenu = page;
        this.labelOne = label;
        this.labelTwo = label2;
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18, boolean z19, boolean z20, boolean z21) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        // Cached once after delegation, and sizeChanged does nothing, so later code sees the
        // canvas size as it was at construction.
        width = getWidth();
        height = getHeight();
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
            boolean z26, boolean z27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    protected GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    private final void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
    }

    private final void drawOverlay(Graphics g) {
        // Draws through the static instance, not this, with the soft-key texts set by setScreen.
        instance.drawSoftKeys(g, this.messageText, this.footerText);
    }

    public final void addTextEntry(int page, int row, char[] text, char[][] argCallbacks, int colorIndex, MenuModel source, boolean tinted) {
        // Formatted against the type of the dialog page, not the page being built.
        char[][] formatted = formatText(text, argCallbacks, this.dialog.getProperties()[1], page, source, tinted);
        if (this.menuItems == null) {
            this.menuItems = new Vector(2);
        }
        // Items are stored in pairs: the formatted lines and then {row, colorIndex}. Readers step
        // through the Vector by two.
        this.menuItems.addElement(formatted);
        this.menuItems.addElement(new int[]{row, colorIndex});
    }

    public final void pushSegment(int availHeight, int lineCount, int lineHeight, int firstVisible, boolean align) {
        // Each call moves to the next slot, capped at 4, so pushes past the fifth slot overwrite
        // slot 4.
        this.activeSprite = Math.min(this.activeSprite + 1, 4);
        int base = this.activeSprite << 3;
        if (lineHeight != 0) {
            // Visible rows are at least 1, and the cast truncates to short. The leftover count is
            // negative when everything fits. For example, 272 / 19 = 14 visible with 20 items
            // leaves 6.
            short visible = (short) (availHeight / lineHeight);
            if (visible <= 0) {
                visible = 1;
            }
            this.animFrames[base + 1] = visible;
            this.animFrames[base + 2] = (short) (lineCount - visible);
        } else {
            // A zero row height clears both counts instead of dividing by zero.
            this.animFrames[base + 2] = 0;
            this.animFrames[base + 1] = 0;
        }
        this.animFrames[base + 3] = (short) lineHeight;
        this.animFrames[base + 4] = (short) lineCount;
        this.animFrames[base] = 0;
        this.animFrames[base + 5] = 0;
        this.animFrames[base + 7] = 0;
        this.animFrames[base + 6] = 0;
    }

    protected final char[] concat(char[] first, char[] second) {
        char[] output = new char[(first.length + second.length)];
        System.arraycopy(first, 0, output, 0, first.length);
        System.arraycopy(second, 0, output, first.length, second.length);
        return output;
    }

    public final char[] getString(int key) {
        // The unsigned shift takes the bank from the top 16 bits. The index inside the bank is the
        // low 16 bits less colors[bank]. For example, key 0x00010005 with colors[1] = 3 returns
        // textBanks[1][2]. Negative keys and indices outside the bank return null.
        int bank = key >>> 16;
        char[][] bankStrings = this.textBanks[bank];
        if (key >= 0) {
            int localIndex = (key & 0xffff) - this.colors[bank];
            if (localIndex >= 0 && localIndex < bankStrings.length) {
                return bankStrings[localIndex];
            }
        }
        return null;
    }

    protected final int[] getFirstPosition() {
        return this.positions[0];
    }

    protected final int[] getPosition(int progress) {
        return this.positions[progress];
    }

    public final void replaceState(int newMode) {
        // The old top is passed to changeScreen along with the new mode, so the move can be
        // handled from both ends.
        int temp = this.history[this.historyCount];
        this.history[this.historyCount] = newMode;
        changeScreen(temp, newMode);
    }

    public final void pushState(int newMode) {
        int temp = this.history[this.historyCount];
        // Raised before the write, so the old top stays below for a later return. history must
        // have room for the new index.
        this.historyCount++;
        this.history[this.historyCount] = newMode;
        changeScreen(temp, newMode);
    }

    private void setMessage(char[] text, int durationTicks, char[][] args, int color) {
        // Wraps to the canvas width less 18 px with defaultMenu's font. The timer counts down how
        // long the lines stay shown.
        this.messageLines2 = wrapText(this.defaultMenu, text, this.width - 18, args);
        this.messageTimer = durationTicks;
    }

    public final void hideNotify() {
        requestRun();
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void showNotify() {
        finishThread();
    }

    private void beginRace(int mode, int param) {
        // The mode stays in lastAction, and setInfoFont later rebuilds that screen id. Screen 37
        // is then entered.
        this.lastAction = mode;
        this.mode2 = param;
        setScreen(37);
    }

    public final void runTask(int task, int delay) {
        // run() is called directly, so the task runs on the caller's thread and is not started as
        // a new Thread.
        new AudioStarter(this, task, delay).run();
    }

    private void beginPractice(int mode, int param) {
        this.lastAction = mode;
        this.mode2 = param;
        setScreen(37);
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    /**
     * Stats are stored flat with seven per car. For example, car 2, stat 3 reads index 17.
     */
    public static int getCarStat(int carIndex, int statIndex) {
        return carStats[(carIndex * 7) + statIndex];
    }

    public static int getTrackStat(int type, int param) {
        // Six values per type in shortTable. For example, type 1, param 2 reads index 8.
        return 1 * shortTable[(type * 6) + param];
    }

    private static void resetRaceCounters() {
        flagBits = 0;
        flagTimer = 0;
        blinkOn2 = true;
    }

    private static void resetFlags() {
        gameOver3 = false;
        paused = false;
    }

    private static void pushCounter(int value) {
        // Keeps only one earlier value: the previous baseValue moves to lastMode2.
        lastMode2 = baseValue;
        baseValue = value;
    }

    public static final int[] newZeroRect(int x, int y, int w, int h) {
        return new int[]{0, 0, 0, 0};
    }

    // Reads one value: 0 unsigned byte, 1 unsigned short, 2 signed byte, 3 signed short.
    public static final short readValue(DataInputStream dataInputStream, int format) {
        try {
            switch (format) {
                case 0:
                    return (short) dataInputStream.readUnsignedByte();
                case 1:
                    return (short) dataInputStream.readUnsignedShort();
                case 2:
                    return (short) dataInputStream.readByte();
                case 3:
                    return dataInputStream.readShort();
                default:
                    return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final DataInputStream openResource(String name) {
        // Resolves through the String class, so a name without a leading slash is looked up
        // relative to the java.lang package.
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }

    public static final void setSpanRect(int[] bounds2, int y, int x1, int x2, int h) {
        // The result is {y, x1, y + x2, x1}: a horizontal span whose start and end share row x1.
        bounds2[0] = y;
        bounds2[1] = x1;
        bounds2[2] = y + x2;
        bounds2[3] = x1;
    }

    public static final void setBox(int[] bounds2, int left, int top, int right, int bottom) {
        bounds2[0] = left;
        bounds2[1] = top;
        bounds2[2] = right;
        bounds2[3] = bottom;
    }

    public static int blendColor(int c0, int c1, int startTime, int endTime, int currentTime) {
        // Each 8-bit channel is interpolated on its own and put back together as 0xRRGGBB. Any
        // alpha byte in the inputs is dropped.
        return (interpolate((c0 >> 16) & 255, (c1 >> 16) & 255, startTime, endTime, 4096) << 16) | (interpolate((c0 >> 8) & 255, (c1 >> 8) & 255, startTime, endTime, 4096) << 8) | interpolate(c0 & 255, c1 & 255, startTime, endTime, 4096);
    }

    public static int readInt(byte[] buffer, int pos) {
        // Big-endian. The & 255 masks stop sign extension of negative bytes. For example, bytes 01
        // 02 03 04 give 0x01020304.
        return ((buffer[pos] & 255) << 24) | ((buffer[pos + 1] & 255) << 16) | ((buffer[pos + 2] & 255) << 8) | (buffer[pos + 3] & 255);
    }

    public static void writeInt(int val, byte[] buffer, int pos) {
        // Inverse of readInt: writes the high byte first at pos through pos + 3.
        buffer[pos] = (byte) (val >> 24);
        buffer[pos + 1] = (byte) (val >> 16);
        buffer[pos + 2] = (byte) (val >> 8);
        buffer[pos + 3] = (byte) val;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave without being declared. The method
        // never returns normally, and callers write throw sneakyThrow(t) so the compiler sees the
        // path end.
        throw (T) thrown;
    }
}
