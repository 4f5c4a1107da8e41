package game;

/**
 * Holds menu state and turns a screen id into a MenuModel made of one header plus its items.
 */
public final class RandomSource extends GameBase implements Runnable, Selectable {
    /**
     * Maps rows 0 to 9 of screen 48 onto slots of answered, so answered needs at least 18 entries.
     */
    private static int[] flagIndices = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    public boolean dismissable;
    public int inputValue;
    private int buttonWidth;
    private char[] cancelLabel;
    private int labelCount;
    private char[][] labels;
    private char[][] labels2;

    private MenuModel font;
    private int focusIndex2;
    private int introDelay;
    private Object leftCommand;
    private int lastValue;
    private Object cancelButton;
    private char[][] footerLines;
    private Object handler;
    private boolean catalogEnabled;
    private Object backButton;
    private boolean contentEnabled;
    private Object menuButton;
    private Object altAction;
    private Object backAction;

    private Object alternateRight;

    private Object dataRes;
    private Object helpRes;
    private Object creditRes;
    private char[] title;
    public int cursorX;
    public int cursorY;

    public int activeIndex;
    public MenuItem[] entries;
    public int mode;
    public boolean disabledB;
    public int stage;
    public boolean[] answered;
    public boolean confirmed;

    /** Builds the menu model for the given screen id; screens 22 and up need a session. */
    public final MenuModel buildMenu(int screen) {
        // Resets the shared model first. The bare result is what early returns, screen 7 and
        // unmatched screen ids hand back.
        prepareMenu();
        MenuModel result = model;

        int i = 0;
        int textId;
        switch (screen) {
            case 0: {
                // Without languages the list would be empty, so the bare model is returned instead
                // of a header with no items.
                if (!hasLanguages()) {
                    return result;
                }
                addHeader(0, -2, "Language".toCharArray(), -2, -3, handler, cancelButton);
                i = 0;
                while (i < languageCount()) {
                    addItem(0, i, languageName(i), null, -1);
                    ++i;
                }
                return buildModel();
            }
            case 45: {
                addHeader(45, -3, null, -2, -1, this.backButton, this.menuButton);
                addItem(45, 0, this.textFor(78, this.labels, 1), null, -1);
                return this.buildModel();
            }
            case 47: {
                addHeader(47, -2, this.textFor(93, this.labels, 1), -2, 5, this.handler, this.cancelButton);
                for (i = 94; i <= 98; ++i) {
                    this.addItem(47, 0, this.textFor(i, this.labels, 1), null, -1);
                }
                return this.buildModel();
            }
            case 48: {
                Object credits = this.creditRes;
                addHeader(48, -8, this.textFor(80, this.labels, 1), -1, 5, credits, this.cancelButton);
                int labelId = 80;
                // Labels run 81 to 90, one per row, because labelId is bumped before use. Item ids
                // keep the row number, so they skip 6.
                for (int row = 0; row <= 9; ++row) {
                    ++labelId;
                    // row 6 is left out, but its label id is still consumed
                    if (row != 6) {
                        char[] label = this.textFor(labelId, this.labels, 1);
                        // The state text is 29 when the row's flag is set and 30 when it is not.
                        i = !this.answered[flagIndices[row]] ? 30 : 29;
                        char[] state = this.textFor(i, this.labels2, 0);
                        this.addItemLines(48, row, new char[][]{label, state}, null, -1);
                    }
                }
                return this.buildModel();
            }
            case 49: {
                prepareMenu();
                char[] heading = this.textFor(42, this.labels2, 0);
                addHeader(49, -8, heading, -2, -1, this.leftCommand, this.backAction);
                // Label ids 44 to 48 pair with pageData[0] to pageData[4], so pageData needs five
                // entries. Level 20 drops the first row. Example: level 20 while exiting shows 45
                // to 47 with pageData[1] to pageData[3].
                i = level == 20 ? 45 : 44;
                int current = this.entries[0].current;
                int total = this.entries[0].total;
                // The fifth row (48) appears only when not exiting and current is past 0 but not
                // equal to total.
                int last = !wantsExit && current > 0 && current != total ? 48 : 47;
                for (; i <= last; ++i) {
                    this.addItemLines(49, 0, new char[][]{this.textFor(i, this.labels2, 0), pageData[i - 44]}, null, -1);
                }
                return this.buildModel();
            }
            case 1: {
                this.addHeader(1, -3, null, -2, -1, this.backButton, this.menuButton);
                char[][] args = new char[][]{Integer.toString(this.introDelay).toCharArray()};
                // Wide screens use label 66, others 65. The delay count goes in as its single
                // argument.
                i = !this.wideScreen ? 65 : 66;
                this.addItem(1, 0, this.textFor(i, this.labels, 1), args, -1);
                MenuModel menu = this.buildModel();
                menu.setDelay(1000);
                return menu;
            }
            case 3: {
                this.addHeader(3, -10, null, -3, -3, this.leftCommand, this.cancelButton);
                // An unconfirmed state still adds one item, with empty text, so row 0 always
                // exists.
                char[] text = this.confirmed ? this.textFor(62, this.labels, 1) : "".toCharArray();
                this.addItem(3, 0, text, null, -1);
                MenuModel menu = this.buildModel();
                menu.setDelay(600);
                menu.setTimeout(10000);
                return menu;
            }
            case 4: {
                this.addHeader(4, -11, null, -3, -3, null, this.cancelButton);
                char[] text = this.confirmed ? this.textFor(62, this.labels, 1) : "".toCharArray();
                this.addItem(4, 0, text, null, 3);
                MenuModel menu = this.buildModel();
                menu.setDelay(600);
                // Same delay as screen 3 but a shorter timeout, 2000 against 10000.
                menu.setTimeout(2000);
                return menu;
            }
            case 5: {
                addHeader(5, -2, this.textFor(72, this.labels, 1), -2, 16, this.handler, this.altAction);
                this.addItem(5, 1, this.textFor(63, this.labels, 1), null, 47);
                // The platform row is offered only with a session that is not offline.
                if (this.hasSession() && !this.isOffline()) {
                    String platform = this.platformCode();
                    // SPR and NXT share label 105, CNG gets -1 and every other platform 123.
                    // Screen 35 makes the same choice for its header.
                    i = platform.equals("SPR") ? 105 : (platform.equals("NXT") ? 105 : (this.platformCode().equals("CNG") ? -1 : 123));
                    this.addItem(5, 35, this.textFor(i, this.labels, 1), null, 35);
                }
                this.hasFeature();
                this.addItem(5, 5, this.textFor(64, this.labels, 1), null, 6);
                if (this.catalogEnabled) {
                    this.addItem(5, 6, this.textFor(92, this.labels, 1), null, 8);
                }
                // Without a session this row shows 70 when content is enabled and 112 when it is
                // not.
                if (!this.hasSession()) {
                    i = !this.contentEnabled ? 112 : 70;
                    this.addItem(5, 9, this.textFor(i, this.labels, 1), null, 9);
                }
                this.addItem(5, 8, this.textFor(25, this.labels2, 0), null, 11);
                this.addItem(5, 10, this.textFor(20, this.labels2, 0), null, 16);
                return this.buildModel();
            }
            case 6: {
                this.addHeader(6, -2, this.textFor(64, this.labels, 1), -2, 5, this.handler, this.cancelButton);
                textId = !this.wideScreen ? 28 : 27;
                char[] text = this.textFor(textId, this.labels2, 0);
                this.addItem(6, 1, text, null, -1);
                // Each toggle shows the label for its current state: 37 with sound on, 38 with it
                // off. 39 and 40 work the same way for hardMode.
                textId = !GameBase.soundEnabled ? 38 : 37;
                text = this.textFor(textId, this.labels2, 0);
                this.addItem(6, 4, text, null, -1);
                textId = !GameBase.hardMode ? 40 : 39;
                text = this.textFor(textId, this.labels2, 0);
                this.addItem(6, 5, text, null, -1);
                if (this.hasFeature()) {
                    this.addItem(6, 0, this.textFor(71, this.labels, 1), null, -1);
                }
                return this.buildModel();
            }
            case 7:
                return result;

            case 8: {
                this.addHeader(8, -3, null, -1, 5, this.backButton, this.menuButton);
                this.addItem(8, 0, this.textFor(67, this.labels, 1), null, -1);
                return this.buildModel();
            }
            case 11: {
                return buildPage(screen, 5);
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                return buildPage(screen, 11);

            }
            case 16: {
                addHeader(16, -3, null, -1, 5, this.backButton, this.menuButton);
                this.addItem(16, 0, this.textFor(74, this.labels, 1), null, -1);
                return this.buildModel();
            }
            case 17: {
                if (!hasLanguages()) {
                    return result;
                }
                addHeader(17, -2, this.textFor(71, this.labels, 1), -2, 6, this.handler, this.cancelButton);
                i = 0;
                while (i < languageCount()) {
                    addItem(17, i, languageName(i), null, -1);
                    ++i;
                }
                return buildModel();
            }
            case 9: {
                return buildEntries(9, this.leftCommand, -1, this.cancelButton, 5);

            }
            case 10: {
                return buildEntries(10, this.leftCommand, -2, null, -3);

            }
            case 18: {
                addHeader(18, -3, null, -1, 5, this.backButton, this.menuButton);
                addItem(18, 0, this.textFor(69, this.labels, 1), null, -1);
                return buildModel();
            }
            case 19: {
                char[] shown;
                char[] typed = this.typedText;
                // When a slot is free, one char past the typed text shows the cursor. It is '_'
                // (95) with caps lock on and a space (32) otherwise. The typed array itself is
                // left as it is.
                if (hasSpaceSlot()) {
                    shown = new char[typed.length + 1];
                    System.arraycopy(typed, 0, shown, 0, typed.length);
                    i = typed.length;
                    int cursor = this.capsLock ? 95 : 32;
                    shown[i] = (char) cursor;
                } else {
                    shown = typed;
                }
                // With nothing typed, the left command is removed and the right one becomes
                // cancel, so an empty entry can only be cancelled.
                int style = this.typedText.length != 0 ? -1 : -3;
                Object left = this.typedText.length == 0 ? null : this.handler;
                Object right = this.typedText.length == 0 ? this.cancelButton : this.alternateRight;
                this.addHeader(19, -5, null, style, -1, left, right);
                addItem(19, 0, textFor(68, this.labels, 1), null, -1);
                addItem(19, 1, shown, null, -1);
                return buildModel();
            }
            case 20: {
                addHeader(20, -3, null, -2, -3, this.leftCommand, this.cancelButton);
                addItem(20, 0, this.textFor(73, this.labels, 1), null, -1);
                return this.buildModel();
            }

        }
        // Screens from 22 on exist only with a session. Without one, and for any case below that
        // breaks out, the prepared model is returned unchanged.
        if (hasSession()) {
            switch (screen) {
                case 22: {
                    // While focusIndex2 is -1, the right command is withheld and the style changes
                    // to -3.
                    int style = this.focusIndex2 == -1 ? -3 : -1;
                    Object right = this.focusIndex2 == -1 ? null : this.helpRes;
                    this.addHeader(22, -3, null, -3, style, null, right);
                    this.addItem(22, 0, this.textFor(58, this.labels2, 0), null, -1);
                    MenuModel menu = this.buildModel();
                    menu.setTimeout(60000);
                    return menu;
                }
                case 25: {
                    String platform = this.platformCode();
                    // Platforms other than CNG, SPR and NXT get the single-field form with
                    // selection 0. Those three also show the name field at rows 3 and 4.
                    if (!platform.equals("CNG") && !platform.equals("SPR") && !platform.equals("NXT")) {
                        char[] typed = this.typedText;
                        char[] shown = typed;
                        if (hasSpaceSlot()) {
                            shown = new char[typed.length + 1];
                            System.arraycopy(typed, 0, shown, 0, typed.length);
                            i = typed.length;
                            int cursor = this.capsLock ? 95 : 32;
                            shown[i] = (char) cursor;
                        }
                        char[] heading = this.textFor(101, this.labels, 1);
                        Object left = this.typedText.length != 0 ? this.leftCommand : null;
                        Object right = this.typedText.length != 0 ? this.alternateRight : this.cancelButton;
                        this.addHeader(25, -5, heading, -1, -1, left, right);
                        this.addItem(25, 1, this.textFor(102, this.labels, 1), null, -1);
                        this.addItem(25, 2, shown, null, -1);
                        MenuModel menu = this.buildModel();
                        menu.setSelected(0);
                        return menu;
                    } else {
                        char[] typed = this.typedText;
                        char[] shown = typed;
                        if (hasSpaceSlot()) {
                            shown = new char[typed.length + 1];
                            System.arraycopy(typed, 0, shown, 0, typed.length);
                            i = typed.length;
                            int cursor = !this.capsLock ? 32 : 95;
                            shown[i] = (char) cursor;
                        }
                        char[] name = this.typedName;
                        char[] heading = this.textFor(101, this.labels, 1);
                        Object left = this.typedText.length == 0 ? null : this.leftCommand;
                        Object right = this.typedText.length != 0 ? this.alternateRight : this.cancelButton;
                        this.addHeader(25, -5, heading, -1, -1, left, right);
                        this.addItem(25, 1, this.textFor(102, this.labels, 1), null, -1);
                        if (shown.length == 0) {
                            this.addItem(25, 2, new char[0], null, -1);

                        } else {
                            this.addItem(25, 2, shown, null, -1);
                        }
                        this.addItem(25, 3, this.textFor(103, this.labels, 1), null, -1);
                        if (name.length == 0) {
                            this.addItem(25, 4, new char[0], null, -1);
                        } else {
                            this.addItem(25, 4, name, null, -1);
                        }
                        return this.buildModel();
                    }
                }
                case 32: {
                    this.addHeader(32, -3, null, -2, -3, this.dataRes, this.cancelButton);
                    this.addItem(32, 0, this.textFor(118, this.labels, 1), null, -1);
                    return this.buildModel();
                }
                case 30: {
                    // IPC shows only rows 5 to 9 (labels 127 to 131). SPR and NXT show rows 0 to 9
                    // with labels 132 to 141. Other platforms show ten rows, all with label id -1.
                    if (!this.platformCode().equals("IPC")) {
                        String platform = this.platformCode();
                        if (!platform.equals("SPR") && !platform.equals("NXT")) {
                            this.addHeader(30, -2, this.textFor(116, this.labels, 1), -2, 35, this.handler, this.cancelButton);
                            this.addItem(30, 0, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 1, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 2, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 3, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 4, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 5, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 6, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 7, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 8, this.textFor(-1, this.labels, 1), null, -1);
                            this.addItem(30, 9, this.textFor(-1, this.labels, 1), null, -1);
                        } else {
                            this.addHeader(30, -2, this.textFor(116, this.labels, 1), -2, 35, this.handler, this.cancelButton);
                            this.addItem(30, 0, this.textFor(132, this.labels, 1), null, -1);
                            this.addItem(30, 1, this.textFor(133, this.labels, 1), null, -1);
                            this.addItem(30, 2, this.textFor(134, this.labels, 1), null, -1);
                            this.addItem(30, 3, this.textFor(135, this.labels, 1), null, -1);
                            this.addItem(30, 4, this.textFor(136, this.labels, 1), null, -1);
                            this.addItem(30, 5, this.textFor(137, this.labels, 1), null, -1);
                            this.addItem(30, 6, this.textFor(138, this.labels, 1), null, -1);
                            this.addItem(30, 7, this.textFor(139, this.labels, 1), null, -1);
                            this.addItem(30, 8, this.textFor(140, this.labels, 1), null, -1);
                            this.addItem(30, 9, this.textFor(141, this.labels, 1), null, -1);
                        }
                    } else {
                        this.addHeader(30, -2, this.textFor(116, this.labels, 1), -2, 35, this.handler, this.cancelButton);
                        this.addItem(30, 5, this.textFor(127, this.labels, 1), null, -1);
                        this.addItem(30, 6, this.textFor(128, this.labels, 1), null, -1);
                        this.addItem(30, 7, this.textFor(129, this.labels, 1), null, -1);
                        this.addItem(30, 8, this.textFor(130, this.labels, 1), null, -1);
                        this.addItem(30, 9, this.textFor(131, this.labels, 1), null, -1);
                    }
                    result = this.buildModel();
                    // CNG starts with selection 5, which lands on the first of the rows that IPC
                    // also shows.
                    if (this.platformCode().equals("CNG")) {
                        result.setSelected(5);
                    }
                    // Leaves the switch so that the built model is returned through result.
                    break;
                }
                case 24: {
                    this.addHeader(24, -2, this.textFor(120, this.labels, 1), -1, -3, this.leftCommand, this.cancelButton);
                    String platform = this.platformCode();
                    if (platform.equals("SPR") || platform.equals("NXT")) {
                        this.addItem(24, 0, this.textFor(100, this.labels, 1), null, -1);
                    } else if (this.platformCode().equals("CNG")) {
                        this.addItem(24, 0, this.textFor(-1, this.labels, 1), null, -1);
                    } else {
                        this.addItem(24, 0, this.textFor(124, this.labels, 1), null, -1);
                    }
                    this.addItem(24, 1, this.textFor(122, this.labels, 1), null, -1);
                    return this.buildModel();
                }
                case 23: {
                    this.addHeader(23, -3, this.textFor(121, this.labels, 1), -1, -3, this.handler, null);
                    this.addItem(23, 0, this.helpText(), null, -1);
                    return this.buildModel();
                }

                case 42: {
                    this.addHeader(42, -3, null, -1, -1, this.backButton, this.menuButton);
                    // CNG reads label 144 from labels2, others 59.
                    i = !this.platformCode().equals("CNG") ? 59 : 144;
                    this.addItem(42, 0, this.textFor(i, this.labels2, 0), null, -1);
                    return this.buildModel();
                }
                case 43: {
                    this.addHeader(43, -3, null, -2, -3, this.leftCommand, null);
                    this.addItem(43, 0, this.textFor(56, this.labels2, 0), null, -1);
                    return this.buildModel();
                }
                case 44: {
                    this.addHeader(44, -3, null, -2, -3, this.leftCommand, null);
                    if (this.currentText() != null) {
                        this.addItem(44, 0, this.currentText(), null, -1);
                    } else {
                        this.addItem(44, 0, this.textFor(57, this.labels2, 0), null, -1);
                    }
                    return this.buildModel();
                }
                case 26: {
                    String platform = this.platformCode();
                    // Only CNG, SPR and NXT have this name screen. Elsewhere the prepared model is
                    // returned.
                    if (!platform.equals("CNG") && !platform.equals("SPR") && !platform.equals("NXT")) {
                        break;
                    }
                    char[] name = this.typedName;
                    // shownName is one char longer than typedName, and its last char is the '_'
                    // (95) cursor.
                    char[] shownName = new char[name.length + 1];
                    System.arraycopy(name, 0, shownName, 0, name.length);
                    shownName[shownName.length - 1] = 95;
                    char[] typed = this.typedText;
                    char[] heading = this.textFor(101, this.labels, 1);
                    // On this screen the commands follow the typed name rather than the typed
                    // text.
                    Object left = this.typedName.length == 0 ? null : this.handler;
                    Object right = this.typedName.length != 0 ? this.alternateRight : this.cancelButton;
                    this.addHeader(26, -6, heading, -1, -1, left, right);
                    this.addItem(26, 1, this.textFor(102, this.labels, 1), null, -1);
                    if (typed.length == 0) {
                        this.addItem(26, 2, new char[0], null, -1);
                    } else {
                        this.addItem(26, 2, typed, null, -1);
                    }
                    this.addItem(26, 3, this.textFor(103, this.labels, 1), null, -1);
                    if (shownName.length == 0) {
                        this.addItem(26, 4, new char[0], null, -1);
                    } else {
                        this.addItem(26, 4, shownName, null, -1);
                    }
                    MenuModel menu = this.buildModel();
                    menu.setSelected(3);
                    return menu;
                }
                case 27: {
                    String platform;
                    char[] text;
                    int target = 25;
                    text = this.currentText();
                    // An offset in (-40, 0] replaces the current text with the platform message
                    // and clears the target to -1. Outside that range the current text is shown
                    // with target 25. Example: -10 shows the message, while -40 and 5 show the
                    // current text.
                    if (this.scrollOffset() <= 0 && this.scrollOffset() > -40) {
                        platform = this.platformCode();
                        target = -1;
                        if (platform.equals("SPR") || platform.equals("NXT")) {
                            text = this.textFor(104, this.labels, 1);
                        } else if (this.platformCode().equals("CNG")) {
                            text = this.textFor(-1, this.labels, 1);
                        } else {
                            text = this.textFor(125, this.labels, 1);
                        }
                    }
                    this.addHeader(27, -3, null, -2, -3, this.leftCommand, null);
                    this.addItem(27, 0, text, null, target);
                    return this.buildModel();
                }
                case 28: {
                    this.addHeader(28, -3, null, -2, -3, this.leftCommand, null);
                    String platform = this.platformCode();
                    // Platforms other than SPR, NXT, CNG and IPC get the header with no item.
                    if (platform.equals("SPR") || platform.equals("NXT")) {
                        this.addItem(28, 0, this.textFor(-1, this.labels, 1), null, -1);
                    } else if (this.platformCode().equals("CNG")) {
                        this.addItem(28, 0, this.textFor(-1, this.labels, 1), null, -1);
                    } else if (this.platformCode().equals("IPC")) {
                        this.addItem(28, 0, this.textFor(126, this.labels, 1), null, -1);
                    }
                    return this.buildModel();
                }
                case 29: {
                    this.addHeader(29, -3, null, -2, -3, this.leftCommand, this.cancelButton);
                    this.addItem(29, 0, this.currentText(), null, -1);
                    return this.buildModel();
                }
                case 31: {
                    // Turns lastValue into a label id: SPR and NXT add 132, IPC adds 122, others
                    // subtract 1. Example: lastValue 7 gives 139 on SPR, 129 on IPC and 6
                    // elsewhere. 139 and 129 are the labels screen 30 shows at row 7.
                    textId = this.lastValue;
                    char[][] args = new char[1][];
                    if (this.platformCode().equals("SPR") || this.platformCode().equals("NXT")) {
                        textId += 132;
                    } else if (this.platformCode().equals("IPC")) {
                        textId += 122;
                    } else {
                        --textId;
                    }
                    args[0] = this.textFor(textId, this.labels, 1);
                    this.addHeader(31, -3, null, -2, 30, this.dataRes, this.cancelButton);
                    this.addItem(31, 0, this.textFor(117, this.labels, 1), args, -1);
                    return this.buildModel();
                }
                case 33: {
                    this.addHeader(33, -3, null, -2, -3, this.leftCommand, this.cancelButton);
                    this.addItem(33, 0, this.textFor(113, this.labels, 1), null, -1);
                    return this.buildModel();
                }
                case 34: {
                    this.addHeader(34, -9, this.textFor(112, this.labels, 1), -1, 35, this.creditRes, this.cancelButton);
                    // Score rows take ids from 1, and the single fallback item uses id 0.
                    if (this.owner().scoreCount != 0) {
                        int count = this.owner().scoreCount;
                        i = 0;
                        while (i < count) {
                            this.addItemLines(34, i + 1, formatScoreRow(i + 1, this.owner().scoreNames[i].toCharArray(), this.owner().scores[i]), null, -1);
                            ++i;
                        }
                    } else {
                        this.addItem(34, 0, this.textFor(119, this.labels, 1), null, -1);
                    }
                    // A rank of 0 counts as no rank and picks label 143 with no arguments.
                    // Otherwise label 142 gets the rank as its one argument. Both are wrapped to
                    // width 240.
                    if (this.owner().playerRank != 0) {
                        char[][] args = {new StringBuffer().append("").append(this.owner().playerRank).toString().toCharArray()};
                        // footerLines is set here as a side effect, and only by this screen. Other
                        // screens leave the last value in place.
                        this.footerLines = GameCanvasBase.wrapLines(this.font, this.textFor(142, this.labels, 1), 240, args);
                    } else {
                        this.footerLines = GameCanvasBase.wrapLines(this.font, this.textFor(143, this.labels, 1), 240, null);
                    }
                    return this.buildModel();
                }
                case 35: {
                    String platform = this.platformCode();
                    textId = !platform.equals("SPR") ? (!platform.equals("NXT") ? (!this.platformCode().equals("CNG") ? 123 : -1) : 105) : 105;
                    this.addHeader(35, -2, this.textFor(textId, this.labels, 1), -2, 5, this.handler, this.cancelButton);
                    this.addItem(35, 0, this.textFor(106, this.labels, 1), null, -1);
                    this.addItem(35, 1, this.textFor(110, this.labels, 1), null, -1);
                    platform = this.platformCode();
                    // Row 3 shows 108 on SPR and NXT and 107 on CNG. Only SPR gets row 2, and it
                    // is added after row 3.
                    if (platform.equals("SPR") || platform.equals("NXT")) {
                        this.addItem(35, 3, this.textFor(108, this.labels, 1), null, -1);
                        if (this.platformCode().equals("SPR")) {
                            this.addItem(35, 2, this.textFor(111, this.labels, 1), null, -1);
                        }
                    } else if (this.platformCode().equals("CNG")) {
                        this.addItem(35, 3, this.textFor(107, this.labels, 1), null, -1);
                    }
                    return this.buildModel();
                }
                case 36: {
                    String platform = this.platformCode();
                    // Limited to SPR, NXT and CNG. Other platforms break out to the prepared
                    // model, as screens 37 and 38 do too.
                    if (!platform.equals("SPR") && !platform.equals("NXT") && !platform.equals("CNG")) break;
                    this.addHeader(36, -3, null, -3, 35, null, this.cancelButton);
                    this.addItem(37, 0, this.textFor(109, this.labels, 1), null, -1);
                    return this.buildModel();
                }
                case 37: {
                    String platform = this.platformCode();
                    if (!platform.equals("SPR") && !platform.equals("NXT") && !platform.equals("CNG")) break;
                    this.addHeader(37, -3, this.textFor(108, this.labels, 1), -3, 35, null, this.cancelButton);
                    StringBuffer buffer = new StringBuffer();
                    buffer.insert(0, this.textFor(114, this.labels, 1));
                    buffer.append("\n\n");
                    int index = 0;
                    // Items are joined with one space before the first and a bare comma before
                    // each later one. Example: items "a" and "b" give " a,b" after the heading and
                    // the blank line.
                    while (index < GameCanvasBase.itemList.size()) {
                        String item = (String) GameCanvasBase.itemList.elementAt(index);
                        if (index == 0) {
                            buffer.append(' ');
                        } else {
                            buffer.append(',');
                        }
                        buffer.append(item);
                        ++index;
                    }
                    char[] text = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), text, 0);
                    this.addItem(37, 0, text, null, -1);
                    return this.buildModel();
                }
                case 38: {
                    String platform = this.platformCode();
                    if (!platform.equals("SPR") && !platform.equals("NXT") && !platform.equals("CNG")) break;
                    this.addHeader(38, -3, null, -3, 35, null, this.cancelButton);
                    this.addItem(38, 0, this.textFor(115, this.labels, 1), null, -1);
                    return this.buildModel();
                }
            }
        }
        // Reached on unmatched ids, on session screens without a session, and after breaks. Only
        // screen 30 has replaced the prepared model by this point.
        return result;
    }
}
