package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {
    volatile boolean running;
    volatile int pendingState;
    public static final short[] shortTable;
    public int width;
    public int height;
    protected static short[] thresholds;
    protected static boolean paused2;
    public static short[] codeTable;
    public static GameCanvas2 instance;
    public static int[] scores;
    public static int bufferSize = 20480;
    public static int count;
    static int bonus5;
    static boolean soundOn2;
    protected int[] bounds;
    protected short[] baseNotes;
    protected boolean finished;
    protected int offsetX;
    protected int colorIndex;
    protected boolean redraw;
    protected char[] charBuffer;
    private int pageIndex;
    private int countdown;
    private BitmapFont titleFont;
    private BitmapFont accentFont;
    private BitmapFont fontInterface;
    private char[] labelOk;
    private char[] backLabel;
    private char[] okLabel;
    private char[] labelBack;
    private char[] labelMenu;
    private char[] menuLabelC;
    private char[] altLabel;
    private BitmapFont defaultMenu;
    public char[] inputText;
    public char[] catalogText;
    public boolean soundOn;
    public char[] customUrl;
    public int maxStreak;
    public int coinsOwned;
    public boolean fastMode;
    public int timer;
    public int bestTime;
    public int bestLevel;
    char[] nameBuffer;
    String catalogCode;
    boolean communityEnabled;
    boolean advancedMode;
    int currentIndex;
    int difficultyLevel;
    int bonusCount;
    int bestScore2;
    int difficulty;
    BitmapFont infoFont;
    Image image;
    boolean hasHelp;
    char[][] labels;
    int menuSelA;
    int trackIndex;
    int colorIndex2;
    int[] fuelTable;
    int[] ammo;
    int bestScore3;

    // Builds the menu or dialog for the given screen id; returns null for screens without one.
    protected final BitmapFont buildScreen(final int screen) {
        switch (screen) {
            default: {
                if (isOnline()) {
                    break;
                }
                return null;
            }
            case 0: {
                this.setDialog(0, 1, null, -2, -3, this.okLabel, this.backLabel, this.defaultMenu);
                this.showMessage(0, 0, this.getString(36), null, -1, this.defaultMenu);
                this.showMessage(0, 1, this.getString(37), null, -1, this.defaultMenu);
                this.showMessage(0, 2, this.getString(38), null, -1, this.defaultMenu);
                this.showMessage(0, 3, this.getString(39), null, -1, this.defaultMenu);
                this.showMessage(0, 4, this.getString(40), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 1: {
                this.setDialog(1, 16, null, -2, -1, this.labelBack, this.labelMenu, this.defaultMenu);
                int n;
                if (!this.soundOn) {
                    if (this.countdown > 1) {
                        n = 14;
                    }
                    else {
                        n = 65764;
                    }
                }
                else if (this.countdown > 1) {
                    n = 15;
                }
                else {
                    n = 65765;
                }
                final char[][] array = new char[][] { Integer.toString(this.countdown).toCharArray() };
                this.showMessage(1, 0, this.getString(n), array, -1, this.titleFont);
                final BitmapFont buildResult = this.buildResult();
                buildResult.setDuration(1000);
                return buildResult;
            }
            case 3: {
                this.setDialog(3, 5, null, -3, -3, this.labelOk, this.backLabel, this.defaultMenu);
                if (this.hasHelp) {
                    this.showMessage(3, 0, this.getString(13), null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(3, 0, new char[0], null, -1, this.defaultMenu);
                }
                final BitmapFont buildResult2 = this.buildResult();
                buildResult2.setDuration(600);
                buildResult2.setTimeout(10000);
                return buildResult2;
            }
            case 4: {
                boolean b3 = false;
                this.image = null;
                this.setDialog(4, 1, this.getString(18), -2, 12, this.okLabel, this.menuLabelC, this.fontInterface);
                if (this.nameBuffer.length != 0) {
                    b3 = true;
                }
                if (b3) {
                    this.showMessage(4, 0, this.getString(67), null, -1, this.fontInterface);
                }
                this.showMessage(4, 1, this.getString(65814), null, -1, this.fontInterface);
                if (this.isOnline() && !this.communityEnabled) {
                    if (!this.catalogCode.equals("") && !this.catalogCode.equals("")) {
                        if (this.catalogCode.equals("")) {
                            this.showMessage(4, 50, this.getString(65791), null, 50, this.fontInterface);
                        }
                        else {
                            this.showMessage(4, 50, this.getString(65796), null, 50, this.fontInterface);
                        }
                    }
                    else {
                        this.showMessage(4, 50, this.getString(65777), null, 50, this.fontInterface);
                    }
                }
                this.showMessage(4, 6, this.getString(211), null, 21, this.fontInterface);
                this.showMessage(4, 4, this.getString(34), null, 5, this.fontInterface);
                String appProperty;
                if (GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") == null) {
                    appProperty = null;
                }
                else {
                    appProperty = "UNITYGAMECATALOGURL";
                }
                if (appProperty != null) {
                    this.showMessage(4, 5, this.getString(35), null, -1, this.fontInterface);
                }
                this.showMessage(4, 8, this.getString(31), null, 8, this.fontInterface);
                this.showMessage(4, 10, this.getString(32), null, 12, this.fontInterface);
                final BitmapFont buildResult3 = this.buildResult();
                this.difficulty = this.currentIndex;
                return buildResult3;
            }
            case 5: {
                this.setDialog(5, 1, this.getString(34), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                this.showMessage(5, 0, this.getString(21), null, -1, this.defaultMenu);
                this.showMessage(5, 1, this.getString(51), new char[][] { this.soundOn ? this.getString(49) : this.getString(50) }, -1, this.defaultMenu);
                char[][] array2;
                if (this.fastMode) {
                    array2 = new char[][] { this.getString(65880) };
                }
                else {
                    array2 = new char[][] { this.getString(65881) };
                }
                this.showMessage(5, 4, this.getString(65879), array2, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 6:
            case 58: {
                return null;
            }
            case 7: {
                this.setDialog(7, 16, null, -1, 4, this.labelBack, this.labelMenu, this.defaultMenu);
                this.showMessage(7, 0, this.getString(16), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 8: {
                return this.buildMenu(screen, 4);
            }
            case 9:
            case 10: {
                return this.buildMenu(screen, 8);
            }
            case 11: {
                final char[][] array3 = new char[3][];
                final String appProperty2 = GameMidlet.instance.getAppProperty("MIDlet-Name");
                String s;
                if (appProperty2 != null) {
                    s = appProperty2;
                }
                else {
                    s = "??";
                }
                array3[0] = s.toCharArray();
                final String appProperty3 = GameMidlet.instance.getAppProperty("MIDlet-Version");
                String s2;
                if (appProperty3 != null) {
                    s2 = appProperty3;
                }
                else {
                    s2 = "?.?.?";
                }
                array3[1] = s2.toCharArray();
                final String appProperty4 = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
                String s3;
                if (appProperty4 != null) {
                    s3 = appProperty4;
                }
                else {
                    s3 = "??";
                }
                array3[2] = s3.toCharArray();
                return this.buildEntry(11, 9, 8, 65773, array3, this.getString(33));
            }
            case 12: {
                this.setDialog(12, 16, null, -1, 4, this.labelBack, this.labelMenu, this.defaultMenu);
                this.showMessage(12, 0, this.getString(20), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 13: {
                this.setDialog(13, 1, this.getString(21), -2, 5, this.okLabel, this.backLabel, this.defaultMenu);
                this.showMessage(13, 0, this.getString(36), null, -1, this.defaultMenu);
                this.showMessage(13, 1, this.getString(37), null, -1, this.defaultMenu);
                this.showMessage(13, 2, this.getString(38), null, -1, this.defaultMenu);
                this.showMessage(13, 3, this.getString(39), null, -1, this.defaultMenu);
                this.showMessage(13, 4, this.getString(40), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 14: {
                boolean isOnline = false;
                if (this.isOnline()) {
                    isOnline = true;
                }
                this.setDialog(14, 16, null, -1, 4, this.labelBack, this.labelMenu, this.defaultMenu);
                if (isOnline) {
                    this.showMessage(14, 0, this.getString(65815), null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(14, 0, this.getString(65815), null, -1, this.defaultMenu);
                }
                return this.buildResult();
            }
            case 15: {
                char[] inputText = this.inputText;
                if (!this.isFull()) {
                    inputText = concat(inputText, new char[] {});
                }
                final boolean empty = this.inputText.length == 0;
                int backKey;
                if (empty) {
                    backKey = -3;
                }
                else {
                    backKey = -1;
                }
                char[] labelOk;
                if (empty) {
                    labelOk = null;
                }
                else {
                    labelOk = this.labelOk;
                }
                char[] altLabel;
                if (empty) {
                    altLabel = this.backLabel;
                }
                else {
                    altLabel = this.altLabel;
                }
                this.setDialog(15, 3, null, backKey, -1, labelOk, altLabel, this.defaultMenu);
                this.showMessage(15, 0, this.getString(17), null, -1, this.defaultMenu);
                this.showMessage(15, 1, inputText, null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 16: {
                this.setDialog(16, 2, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(16, 0, this.getString(19), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 17: {
                this.setDialog(17, 11, this.getString(65817), -2, -1, this.okLabel, this.backLabel, this.defaultMenu);
                this.showMessage(17, 0, this.getString(97 + this.difficulty), null, -1, this.defaultMenu);
                final char[][] array4 = new char[1][];
                final int difficulty = this.difficulty;
                array4[0] = this.getString(65821 + this.getCarStat(difficulty, 1));
                this.showOptionMessage(17, 1, this.getString(65862), array4, -1, this.accentFont, false);
                array4[0] = this.getString(65831 + this.getCarStat(difficulty, 2));
                this.showOptionMessage(17, 2, this.getString(65863), array4, -1, this.accentFont, false);
                array4[0] = Integer.toString(this.getCarStat(difficulty, 3)).toCharArray();
                this.showOptionMessage(17, 3, this.getString(65864), array4, -1, this.accentFont, false);
                array4[0] = Integer.toString(this.getCarStat(difficulty, 4)).toCharArray();
                this.showOptionMessage(17, 4, this.getString(65865), array4, -1, this.accentFont, false);
                array4[0] = this.getHeaderText(difficulty);
                this.showOptionMessage(17, 5, this.getString(65866), array4, -1, this.accentFont, false);
                final BitmapFont buildResult5 = this.buildResult();
                buildResult5.setSelection(0);
                buildResult5.setRange(0, 1);
                return buildResult5;
            }
            case 18: {
                final char[][] array9 = new char[2][];
                this.setDialog(18, 17, this.getString(65820), -2, 4, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(18, 0, this.getTitleText(this.currentIndex), null, -1, this.titleFont);
                array9[0] = Integer.toString(this.difficultyLevel).toCharArray();
                array9[1] = Integer.toString(18).toCharArray();
                this.showMessage(18, 1, this.getString(65873), array9, -1, this.titleFont);
                array9[0] = this.getString(68 + GameCanvas2.codeTable[this.difficultyLevel]);
                this.showMessage(18, 2, this.getString(65874), array9, -1, this.titleFont);
                array9[0] = Integer.toString(this.getLevelIndex() + 1).toCharArray();
                this.showMessage(18, 3, this.getString(65876), array9, -1, this.titleFont);
                final BitmapFont buildResult6 = this.buildResult();
                buildResult6.setSelection(0);
                buildResult6.setRange(0, 1);
                return buildResult6;
            }
            case 19:
            case 20: {
                if (screen == 20) {
                    this.trackIndex = this.difficultyLevel;
                }
                char[] title;
                if (this.advancedMode) {
                    title = this.getString(65819);
                }
                else {
                    title = this.getString(65818);
                }
                this.setDialog(screen, 11, title, -2, -1, this.okLabel, this.backLabel, this.defaultMenu);
                final short n6 = GameCanvas2.codeTable[this.trackIndex];
                this.showMessage(screen, 0, this.getString(68 + n6), null, -1, this.defaultMenu);
                int n7 = 0;
                final char[][] array10 = new char[2][];
                if (this.advancedMode) {
                    this.recordHistory();
                    array10[0] = Integer.toString(GameCanvas2.count + 1).toCharArray();
                    array10[1] = Integer.toString(18).toCharArray();
                    n7 = 0 + 1;
                    this.showOptionMessage(screen, 1, this.getString(65872), array10, -1, this.titleFont, false);
                }
                array10[0] = formatTime(this.ammo[this.trackIndex], this.charBuffer, false);
                this.showOptionMessage(screen, n7 + 1, this.getString(65870), array10, -1, this.titleFont, false);
                ++n7;
                if (this.advancedMode) {
                    int fuel = 0;
                    if (this.fuelTable[this.trackIndex] == 0) {
                        fuel = this.ammo[this.trackIndex] * 115 / 100;
                    }
                    else {
                        fuel = this.fuelTable[this.trackIndex];
                    }
                    array10[0] = formatTime(fuel, this.charBuffer, false);
                    this.showOptionMessage(screen, n7 + 1, this.getString(65871), array10, -1, this.titleFont, false);
                    ++n7;
                }
                array10[0] = Integer.toString(this.getTrackStat(n6, 0)).toCharArray();
                this.showOptionMessage(screen, n7 + 1, this.getString(65868), array10, -1, this.titleFont, false);
                array10[0] = Integer.toString(this.getTrackStat(n6, 1)).toCharArray();
                this.showOptionMessage(screen, n7 + 1 + 1, this.getString(65869), array10, -1, this.titleFont, false);
                if (screen == 19) {
                    this.showMessage(screen, n7 + 1 + 1 + 1, this.getString(95), null, -1, this.fontInterface);
                    this.showMessage(screen, n7 + 1 + 1 + 1 + 1, this.getString(94), null, -1, this.fontInterface);
                }
                else {
                    this.showMessage(screen, n7 + 1 + 1 + 1, this.getString(94), null, -1, this.fontInterface);
                    this.showMessage(screen, n7 + 1 + 1 + 1 + 1, this.getString(96), null, -1, this.fontInterface);
                }
                final BitmapFont buildResult7 = this.buildResult();
                buildResult7.setSelection(n7 + 1 + 1 + 1);
                buildResult7.setRange(n7 + 1 + 1 + 1, n7 + 1 + 1 + 1 + 1 + 1);
                return buildResult7;
            }
            case 21: {
                this.setDialog(screen, 1, this.getString(211), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                this.showMessage(screen, 0, this.getString(207), null, 22, this.titleFont);
                this.showMessage(screen, 1, this.getString(208), null, 23, this.titleFont);
                this.showMessage(screen, 2, this.getString(65882), null, 24, this.fontInterface);
                this.menuSelA = 0;
                return this.buildResult();
            }
            case 22: {
                this.setDialog(screen, 11, this.getString(207), -1, 21, null, this.backLabel, this.defaultMenu);
                final int menuSelA = this.menuSelA;
                int colorIndex;
                if (menuSelA != 0) {
                    if (menuSelA != 1) {
                        colorIndex = this.coinsOwned;
                    }
                    else {
                        colorIndex = this.bestLevel;
                    }
                }
                else {
                    colorIndex = this.bestTime;
                }
                if (this.colorIndex >= 0) {
                    colorIndex = this.colorIndex;
                }
                final char[][] array11 = { Integer.toString(colorIndex).toCharArray() };
                final int n8 = 195 + getTier(menuSelA, colorIndex);
                this.showMessage(screen, 0, this.getString(201 + menuSelA), null, -1, this.defaultMenu);
                this.showMessage(screen, 1, array11[0], null, -1, this.defaultMenu);
                this.showMessage(screen, 2, this.getString(n8), null, -1, this.defaultMenu);
                this.showMessage(screen, 3, this.getString(204 + menuSelA), array11, -1, this.titleFont);
                final BitmapFont buildResult8 = this.buildResult();
                if (this.colorIndex >= 0) {
                    buildResult8.setRange(0, 100);
                    buildResult8.setSelection(this.colorIndex);
                    return buildResult8;
                }
                return buildResult8;
            }
            case 23: {
                this.redraw = false;
                this.setDialog(23, 11, this.getString(208), -2, 21, null, this.backLabel, this.defaultMenu);
                boolean redraw = false;
                if (this.rankForValue(this.bestScore3) < this.colorIndex2) {
                    redraw = true;
                }
                this.showMessage(screen, 0, this.getString(149 - (10 - (GameCanvas2.thresholds.length - this.colorIndex2))), null, -1, this.defaultMenu);
                final char[][] array12 = new char[1][];
                array12[0] = this.getString(149 - (10 - (GameCanvas2.thresholds.length - this.colorIndex2)));
                if (!redraw) {
                    this.showMessage(screen, 1, this.getString(209), array12, -1, this.defaultMenu);
                    return this.buildResult();
                }
                this.showMessage(screen, 1, this.getString(210), array12, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 24: {
                this.setDialog(24, 14, this.getString(65882), -1, 21, null, this.backLabel, this.defaultMenu);
                final char[][] array13 = new char[1][];
                this.showMessage(screen, 0, this.getString(65883), null, -1, this.titleFont);
                array13[0] = Integer.toString(this.bestScore2).toCharArray();
                this.showMessage(screen, 1, "$0".toCharArray(), array13, -1, this.titleFont);
                this.showMessage(screen, 2, "".toCharArray(), null, -1, this.titleFont);
                this.showMessage(screen, 3, this.getString(65884), null, -1, this.titleFont);
                array13[0] = Integer.toString(this.bonusCount).toCharArray();
                this.showMessage(screen, 4, "$0".toCharArray(), array13, -1, this.titleFont);
                this.showMessage(screen, 5, "".toCharArray(), null, -1, this.titleFont);
                this.showMessage(screen, 6, this.getString(65885), null, -1, this.titleFont);
                array13[0] = Integer.toString(this.maxStreak).toCharArray();
                this.showMessage(screen, 7, "$0".toCharArray(), array13, -1, this.titleFont);
                return this.buildResult();
            }
        }
        switch (screen) {
            default: {
                return null;
            }
            case 37: {
                return this.recordHistoryMenu();
            }
            case 38: {
                this.setDialog(38, 1, this.getString(65809), -1, -3, this.okLabel, this.backLabel, this.defaultMenu);
                this.showMessage(38, 0, this.getDisplayText(true), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 39: {
                this.setDialog(39, 1, this.getString(65808), -1, -3, this.okLabel, this.backLabel, this.defaultMenu);
                if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                    this.showMessage(39, 0, this.getString(65779), null, -1, this.defaultMenu);
                }
                else if (this.catalogCode.equals("")) {
                    this.showMessage(39, 0, this.getString(65795), null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(39, 0, this.getString(65797), null, -1, this.defaultMenu);
                }
                this.showMessage(39, 1, this.getString(65810), null, -1, this.defaultMenu);
                return this.buildResult();
            }
            case 40: {
                if (!this.catalogCode.equals("") && !this.catalogCode.equals("") && !this.catalogCode.equals("")) {
                    char[] shownText = this.inputText;
                    if (!this.isFull()) {
                        shownText = concat(shownText, new char[] {});
                    }
                    final boolean empty2 = this.inputText.length == 0;
                    char[] labelOk2;
                    if (empty2) {
                        labelOk2 = null;
                    }
                    else {
                        labelOk2 = this.labelOk;
                    }
                    char[] altLabel2;
                    if (empty2) {
                        altLabel2 = this.backLabel;
                    }
                    else {
                        altLabel2 = this.altLabel;
                    }
                    this.setDialog(40, 3, this.getString(65802), -1, -1, labelOk2, altLabel2, this.defaultMenu);
                    this.showMessage(40, 1, this.getString(65803), null, -1, this.defaultMenu);
                    this.showMessage(40, 2, shownText, null, -1, this.defaultMenu);
                    final BitmapFont buildResult9 = this.buildResult();
                    buildResult9.setSelection(0);
                    return buildResult9;
                }
                char[] inputText3 = this.inputText;
                if (!this.isFull()) {
                    inputText3 = concat(inputText3, new char[] {});
                }
                final char[] catalogText3 = this.catalogText;
                final boolean empty3 = this.inputText.length == 0;
                char[] okLabel3;
                if (empty3) {
                    okLabel3 = null;
                }
                else {
                    okLabel3 = this.okLabel;
                }
                char[] altLabel4;
                if (empty3) {
                    altLabel4 = this.backLabel;
                }
                else {
                    altLabel4 = this.altLabel;
                }
                this.setDialog(40, 3, this.getString(65802), -1, -1, okLabel3, altLabel4, this.defaultMenu);
                this.showMessage(40, 1, this.getString(65803), null, -1, this.defaultMenu);
                if (inputText3.length == 0) {
                    this.showMessage(40, 2, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(40, 2, inputText3, null, -1, this.defaultMenu);
                }
                this.showMessage(40, 3, this.getString(65804), null, -1, this.defaultMenu);
                if (catalogText3.length == 0) {
                    this.showMessage(40, 4, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(40, 4, catalogText3, null, -1, this.defaultMenu);
                }
                return this.buildResult();
            }
            case 41: {
                if (!this.catalogCode.equals("") && !this.catalogCode.equals("") && !this.catalogCode.equals("")) {
                    return null;
                }
                final char[] concat = concat(this.catalogText, new char[] {});
                final char[] inputText2 = this.inputText;
                final boolean selectable = this.catalogText.length != 0;
                char[] labelOk3;
                if (selectable) {
                    labelOk3 = this.okLabel;
                }
                else {
                    labelOk3 = null;
                }
                char[] altLabel3;
                if (selectable) {
                    altLabel3 = this.altLabel;
                }
                else {
                    altLabel3 = this.backLabel;
                }
                this.setDialog(41, 4, this.getString(65802), -1, -1, labelOk3, altLabel3, this.defaultMenu);
                this.showMessage(41, 1, this.getString(65803), null, -1, this.defaultMenu);
                if (inputText2.length == 0) {
                    this.showMessage(41, 2, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(41, 2, inputText2, null, -1, this.defaultMenu);
                }
                this.showMessage(41, 3, this.getString(65804), null, -1, this.defaultMenu);
                if (concat.length == 0) {
                    this.showMessage(41, 4, new char[0], null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(41, 4, concat, null, -1, this.defaultMenu);
                }
                final BitmapFont buildResult10 = this.buildResult();
                buildResult10.setSelection(3);
                return buildResult10;
            }
            case 42: {
                char[] customUrl = this.customUrl;
                int n9 = 40;
                if (this.timer <= 0 && this.timer > -40) {
                    n9 = -1;
                    if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                        customUrl = this.getString(65775);
                    }
                    else if (this.catalogCode.equals("")) {
                        customUrl = this.getString(65794);
                    }
                    else {
                        customUrl = this.getString(65798);
                    }
                }
                this.setDialog(42, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                this.showMessage(42, 0, customUrl, null, n9, this.titleFont);
                return this.buildResult();
            }
            case 43: {
                boolean b4 = false;
                this.setDialog(43, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                    this.showMessage(43, 0, this.getString(65774), null, -1, this.titleFont);
                    b4 = true;
                }
                else if (this.catalogCode.equals("")) {
                    this.showMessage(43, 0, this.getString(65792), null, -1, this.titleFont);
                    b4 = true;
                }
                else if (this.catalogCode.equals("")) {
                    this.showMessage(43, 0, this.getString(65799), null, -1, this.titleFont);
                    b4 = true;
                }
                if (!b4) {
                    throw new IllegalArgumentException("Invalid name community");
                }
                return this.buildResult();
            }
            case 44: {
                this.setDialog(44, 15, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(44, 0, this.customUrl, null, -1, this.titleFont);
                return this.buildResult();
            }
            case 45: {
                if (this.catalogCode.equals("")) {
                    this.setDialog(45, 1, this.getString(65800), -2, 50, this.okLabel, this.backLabel, this.defaultMenu);
                    this.showMessage(45, 5, this.getString(65851), null, -1, this.defaultMenu);
                    this.showMessage(45, 6, this.getString(65852), null, -1, this.defaultMenu);
                    this.showMessage(45, 7, this.getString(65853), null, -1, this.defaultMenu);
                    this.showMessage(45, 8, this.getString(65854), null, -1, this.defaultMenu);
                    this.showMessage(45, 9, this.getString(65855), null, -1, this.defaultMenu);
                }
                else if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                    this.setDialog(45, 1, this.getString(65800), -2, 50, this.okLabel, this.backLabel, this.defaultMenu);
                    this.showMessage(45, 0, this.getString(65781), null, -1, this.defaultMenu);
                    this.showMessage(45, 1, this.getString(65782), null, -1, this.defaultMenu);
                    this.showMessage(45, 2, this.getString(65783), null, -1, this.defaultMenu);
                    this.showMessage(45, 3, this.getString(65784), null, -1, this.defaultMenu);
                    this.showMessage(45, 4, this.getString(65785), null, -1, this.defaultMenu);
                    this.showMessage(45, 5, this.getString(65786), null, -1, this.defaultMenu);
                    this.showMessage(45, 6, this.getString(65787), null, -1, this.defaultMenu);
                    this.showMessage(45, 7, this.getString(65788), null, -1, this.defaultMenu);
                    this.showMessage(45, 8, this.getString(65789), null, -1, this.defaultMenu);
                    this.showMessage(45, 9, this.getString(65790), null, -1, this.defaultMenu);
                }
                else {
                    this.setDialog(45, 1, this.getString(65800), -2, 50, this.okLabel, this.backLabel, this.defaultMenu);
                    this.showMessage(45, 0, this.getString(65840), null, -1, this.defaultMenu);
                    this.showMessage(45, 1, this.getString(65841), null, -1, this.defaultMenu);
                    this.showMessage(45, 2, this.getString(65842), null, -1, this.defaultMenu);
                    this.showMessage(45, 3, this.getString(65843), null, -1, this.defaultMenu);
                    this.showMessage(45, 4, this.getString(65844), null, -1, this.defaultMenu);
                    this.showMessage(45, 5, this.getString(65845), null, -1, this.defaultMenu);
                    this.showMessage(45, 6, this.getString(65846), null, -1, this.defaultMenu);
                    this.showMessage(45, 7, this.getString(65847), null, -1, this.defaultMenu);
                    this.showMessage(45, 8, this.getString(65848), null, -1, this.defaultMenu);
                    this.showMessage(45, 9, this.getString(65849), null, -1, this.defaultMenu);
                }
                final BitmapFont buildResult11 = this.buildResult();
                if (this.catalogCode.equals("")) {
                    buildResult11.setSelection(5);
                }
                return buildResult11;
            }
            case 46: {
                final int pageIndex = this.pageIndex;
                if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                    final char[][] array14 = new char[1][];
                    switch (pageIndex) {
                        case 0: {
                            array14[0] = this.getString(65781);
                            break;
                        }
                        case 1: {
                            array14[0] = this.getString(65782);
                            break;
                        }
                        case 2: {
                            array14[0] = this.getString(65783);
                            break;
                        }
                        case 3: {
                            array14[0] = this.getString(65784);
                            break;
                        }
                        case 4: {
                            array14[0] = this.getString(65785);
                            break;
                        }
                        case 5: {
                            array14[0] = this.getString(65786);
                            break;
                        }
                        case 6: {
                            array14[0] = this.getString(65787);
                            break;
                        }
                        case 7: {
                            array14[0] = this.getString(65788);
                            break;
                        }
                        case 8: {
                            array14[0] = this.getString(65789);
                            break;
                        }
                        case 9: {
                            array14[0] = this.getString(65790);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.setDialog(46, 15, null, -2, 45, this.labelOk, null, this.defaultMenu);
                    this.showMessage(46, 0, this.getString(65780), array14, -1, this.titleFont);
                    return this.buildResult();
                }
                else {
                    if (!this.catalogCode.equals("")) {
                        this.setDialog(46, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                        this.showMessage(46, 0, this.getString(65793), null, -1, this.titleFont);
                        return this.buildResult();
                    }
                    final char[][] array15 = new char[1][];
                    switch (pageIndex) {
                        case 5: {
                            array15[0] = this.getString(65851);
                            break;
                        }
                        case 6: {
                            array15[0] = this.getString(65852);
                            break;
                        }
                        case 7: {
                            array15[0] = this.getString(65853);
                            break;
                        }
                        case 8: {
                            array15[0] = this.getString(65854);
                            break;
                        }
                        case 9: {
                            array15[0] = this.getString(65855);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.setDialog(46, 15, null, -2, 45, this.labelOk, null, this.defaultMenu);
                    this.showMessage(46, 0, this.getString(65850), array15, -1, this.titleFont);
                    return this.buildResult();
                }
            }
            case 47: {
                this.setDialog(47, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
                this.showMessage(47, 0, this.getString(65807), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 48: {
                this.setDialog(48, 15, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(48, 0, this.getString(65806), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 49: {
                this.catalogCode.equals("");
                this.setDialog(49, 8, this.getString(65816), -2, 50, this.labelOk, null, this.defaultMenu);
                if (this.infoFont.entryCount != 0) {
                    for (int entryCount = this.infoFont.entryCount, i = 0; i < entryCount; ++i) {
                        char[] char1 = this.infoFont.names[i].toCharArray();
                        final int n10 = this.infoFont.scores[i];
                        final StringBuffer sb = new StringBuffer();
                        sb.append(i + 1);
                        sb.append(this.getString(65772));
                        sb.append(" ");
                        final int n11 = i + 1;
                        // Long names are cut to 16 characters plus a suffix.
                        if (char1.length > 16) {
                            final StringBuffer sb2 = new StringBuffer();
                            sb2.append(char1, 0, 16);
                            sb2.append(this.getString(48));
                            char1 = sb2.toString().toCharArray();
                        }
                        sb.append(char1);
                        sb.append(" ");
                        sb.append(this.getString(65771));
                        sb.append(" ");
                        if (false) {
                            sb.append(formatTime(n10, this.charBuffer, false));
                        }
                        else {
                            sb.append(n10);
                        }
                        this.showMessage(49, n11, sb.toString().toCharArray(), null, -1, this.titleFont);
                    }
                }
                else {
                    this.showMessage(49, 0, this.getString(65839), null, -1, this.titleFont);
                }
                if (this.infoFont.playerRank != 0) {
                    this.labels = wrapText(this.titleFont, this.getString(65811), this.width, new char[][] { new StringBuffer().append("").append(this.infoFont.playerRank).toString().toCharArray() });
                }
                else {
                    this.labels = wrapText(this.titleFont, this.getString(65812), this.width, null);
                }
                return this.buildResult();
            }
            case 50: {
                if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                    this.setDialog(50, 1, this.getString(65777), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                }
                else if (this.catalogCode.equals("")) {
                    this.setDialog(50, 1, this.getString(65791), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                }
                else {
                    this.setDialog(50, 1, this.getString(65796), -2, 4, this.okLabel, this.backLabel, this.defaultMenu);
                }
                if (!this.catalogCode.equals("") && (this.catalogCode.equals("") || this.catalogCode.equals(""))) {
                    this.showMessage(50, 0, this.getString(65805), null, -1, this.defaultMenu);
                    this.showMessage(50, 2, this.getString(65800), null, -1, this.defaultMenu);
                }
                else {
                    this.showMessage(50, 0, this.getString(65805), null, -1, this.defaultMenu);
                    this.showMessage(50, 2, this.getString(65800), null, -1, this.defaultMenu);
                }
                if (this.catalogCode.equals("") || this.catalogCode.equals("")) {
                    this.showMessage(50, 4, this.getString(65766), null, -1, this.defaultMenu);
                    if (this.catalogCode.equals("")) {
                        this.showMessage(50, 3, this.getString(65778), null, -1, this.defaultMenu);
                    }
                }
                else if (this.catalogCode.equals("")) {
                    this.showMessage(50, 4, this.getString(65837), null, -1, this.defaultMenu);
                }
                return this.buildResult();
            }
            case 51: {
                if (!this.catalogCode.equals("") && !this.catalogCode.equals("") && !this.catalogCode.equals("")) {
                    return null;
                }
                this.setDialog(51, 15, null, -2, -3, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(51, 0, this.getString(65767), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 52: {
                if (!this.catalogCode.equals("") && !this.catalogCode.equals("") && !this.catalogCode.equals("")) {
                    return null;
                }
                this.setDialog(52, 15, null, -3, 50, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(52, 0, this.getString(65838), null, -1, this.titleFont);
                return this.buildResult();
            }
            case 53: {
                if (!this.catalogCode.equals("") && !this.catalogCode.equals("") && !this.catalogCode.equals("")) {
                    return null;
                }
                this.setDialog(53, 15, null, -3, 50, this.labelOk, this.backLabel, this.defaultMenu);
                this.showMessage(53, 0, this.getString(65768), null, -1, this.titleFont);
                return this.buildResult();
            }
        }
    }

}
