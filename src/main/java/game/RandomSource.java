package game;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen object that paints popups, paged menus, loading screens and the game view, choosing among
 * them by the current state in drawState.
 */
public final class RandomSource extends BaseScreen implements Runnable, Selectable {
    // popup layout type for each normalised popup id
    private final byte[] phaseTable = { 0, 1, 1, 0, 1, 1, 2, 0, 1, 2, 0, 2, 0, 0, 2, 0, 0 };

    private static int[] flagIndices = { 3, 6, 8, 11, 12, 13, 14, 15, 16, 17 };

    private static Random random;
    public boolean bonusPending;
    public boolean needsSave;
    public boolean catalogEnabled;
    public int selectedRow;
    public int page;
    public boolean contentEnabled;
    private int labelWidth;
    private int[] altTimes;
    private int mode;
    private int idleTicks;
    private int counter;
    private int difficulty;
    private int labelCount;
    private MenuModel bigFont;
    private int padding;
    private int chosenIndex;
    private int buttonWidth;
    private int hoverX;
    private char[][] bodyLines;
    private int limit;
    private int animFrame;
    private int leftLimit;
    private char[] confirmLabel;
    private char[] cancelLabel;
    private int rowCount;
    private int topY;
    private int bottomY;
    private int imageHeight;
    private int popupCount;
    private boolean compact;
    private int headerHeight;
    private int[] scrollPos;
    private int currentState;
    private char[][] nameList;
    private int returnState;
    private int skipCount;
    private int itemTotal;
    private boolean hardcore;
    private boolean busy;
    private int phase;
    private char[][] labels;
    private int[] keyQueue;
    private int hitStreak;
    private Image backgroundImage;
    private int phaseTimer;
    private Image awardsBackground;
    private char[][] labels2;
    private int bannerY;
    private MenuModel font;
    private int dropSteps;
    private Image backgroundImage2;
    private int baseDelta;
    private Object leftCommand;
    private int[] limits;
    private int bgColor;
    private Object cancelButton;
    private int[] valueTable;
    private char[][] footerLines;
    private Object handler;
    private int idleTime;
    private boolean locked;
    private Object backButton;
    private int titleId;
    private boolean jumped;
    private int answerCount;
    private Object menuButton;
    private int bannerId;
    private Object helpRes;
    private int hintIndex;
    private Object dataRes;
    private Object soundRes;
    private boolean dirty;
    private Object optionRes;
    private int moveX;
    private int menuOffsetX;
    private int popupType;
    private RankingData[][] spriteGrid;
    private int focusIndex;
    private int popupX;
    private int pendingDelta;
    private int margin;
    private int totalCount;
    private int cellWidth;
    private int moveY;
    private int aimMode;
    private int fallSpeed;
    private int queueHead;
    private int textWidth;
    private int popupWidth;
    private Object tipRes;
    private int lastValue;
    private Object creditRes;
    private int fadeStep;
    private char[] hintText;
    private int comboCount;
    private char[] title;
    private int dragThreshold;
    private char[] gameNameText;
    private int frameStep;
    private int anchorX;
    private int stage;
    private int baseCol;
    private Image popupImage;
    private int introDelay;
    private int[] pressTimes;
    private char[] cursorLabel;
    private int[] stepTable;
    private char[] captionText;
    private int[] offsetTable;
    private char[] statusText;
    private int[] colorTable;
    private byte[] savedState;
    private int[] scoreTable;
    private boolean disabled;
    private int[] rowOffsets;
    private int[] columnOffsets;
    private int[] frameTimes;
    private boolean autoAdvance;
    private boolean blinkOn;
    private int pressCount;
    private int stepTotal;
    private int frameCounter;
    private int dropTimer;
    private int lives;
    private int stepY;
    private int activeSide;
    public int distance;
    public int bounceDir;
    public int stepX;
    public int cheats;
    public int checksum;
    public MenuItem[] entries;
    public int facing;
    public boolean active;
    public boolean paused;
    public int frameDelay;
    public RankingData currentPiece;
    public RankingData[][] cellGrid;
    public RankingData leadPiece;
    public RankingData nextPiece;
    public RankingData heldPiece;
    public int menuX;
    public int gameMode;
    public boolean exitPending;
    public boolean hasSave;
    public int menuY;
    public int cursorX;
    public int cursorY;
    public boolean[] unlocked;
    public int cellIndex;
    public boolean finished;
    public boolean confirmed;
    public int keyState;
    public int lastLevel;
    public int availableWidth;
    public int cursorPos;
    public int lastTrigger;
    public char[] playerName;
    public int balance;
    public int lastPlayed;

    public final void reloadMenu() {
        cycleMenuState();
    }

    public final void resetMenu() {
        cycleMenuState();
    }

    public final int getBannerY() {
        return this.bannerY;
    }

    public final Object getLeftCommand() {
        return this.leftCommand;
    }

    public final Object getCancelButton() {
        return this.cancelButton;
    }

    public final Object getBackButton() {
        return this.backButton;
    }

    public final Object getHandler() {
        return this.handler;
    }

    public final Object getMenuButton() {
        return this.menuButton;
    }

    public final char[][] getTexts() {
        return this.labels2;
    }

    public final char[][] getNameList() {
        return this.nameList;
    }

    public final MenuModel getFont() {
        return this.font;
    }

    /**
     * Sets the sideways drift for the current piece from step, using 15 units per step. The sign
     * depends on whether the active side is flipped, and the rule is inverted for side type 3.
     */
    private void updateHitStreak(int step) {
        // In mode 6, a single answer that can move on gets no drift at all.
        if (this.answerCount == 1 && canMoveOn()) {
            if (this.gameMode == 6) {
                this.hitStreak = 0;
                return;
            }
        }
        int side = this.activeSide;
        int sideType = currentPiece.sideTypes[side];
        int flipCount = this.facing;
        boolean flipped = currentPiece.isFlipped(side);
        if (sideType == 3) {
            if (flipCount != 2) {
                this.hitStreak = (step * 15) * (!flipped ? 1 : -1);
            } else {
                this.hitStreak = 0;
            }
        } else {
            if (flipCount != 2) {
                this.hitStreak = 0;
            } else {
                this.hitStreak = (step * 15) * (!flipped ? -1 : 1);
            }
        }

        // Weight 1 adds half the drift and weight 2 removes 45 percent. The shift rounds toward
        // negative values, so -15 becomes -23 while 15 becomes 22. The division truncates toward
        // zero, so 30 and -30 become 17 and -17.
        int weight = leadPiece.getEntry().weight;

        if (weight == 1) {
            this.hitStreak += (this.hitStreak >> 1);
        } else if (weight == 2) {
            this.hitStreak -= (this.hitStreak * 45) / 100;
        }
    }

    public final void showPopup(int id) {
        // cursorPos keeps the raw id; drawPopup uses it to pick the sprite frame, so the picture
        // also follows the unnormalised id.
        this.cursorPos = id;
        this.finished = true;

        this.counter = 0;

        this.compact = false;

        this.labelCount = 0;

        // The text key is taken from the raw id before validation and normalisation, so every id
        // from 0 to 34 has its own body text (id 20 reads key 166) even when several ids share a
        // layout.
        int code = id + 146;

        // Out-of-range ids are rejected only after cursorPos, finished, counter, compact and
        // labelCount have been reset, so a bad id still leaves those fields changed.
        if (id < 0 || id > 34) {
            System.out.println("WRONG POPUP ID");
            return;
        }

        // These three steps map the raw id onto an index into phaseTable. Ids 1 to 13 and 33 to 34
        // become 1, ids 14 to 25 become 2 to 13, and ids 26 to 32 become 11, so only indices 0 to
        // 13 are read. For example, id 20 becomes 8, which selects layout 1.
        if ((id >= 1 && id <= 13) || id > 32) {
            id = 1;
        }

        if (id > 12 && id < 26) {
            id -= 12;
        }

        if (id >= 26 && id <= 32) {
            id = 11;
        }

        this.popupType = this.phaseTable[id];

        this.confirmLabel = getText(0x23, this.labels2, 0);
        this.cancelLabel = getText(0x24, this.labels2, 0);

        this.buttonWidth = this.bigFont.measureString(this.confirmLabel, this.confirmLabel.length);

        // The body text is narrowed by the confirm label's width plus padding on both sides,
        // leaving a column for the scroll labels. animFrame is the x where the text starts, just
        // right of that column.
        this.textWidth = this.rowCount - (this.padding << 1) - this.buttonWidth;

        this.animFrame = this.menuOffsetX + (this.padding << 1) + this.buttonWidth;

        // Lines are wrapped once, at this narrower width. The compact branches below widen
        // textWidth and move animFrame left, but they do not wrap the text again.
        this.bodyLines = GameCanvasBase.wrapLines(this.bigFont, this.getText(code, this.getSavedBoard(), 2), this.textWidth, null);

        this.totalCount = this.bodyLines.length;

        switch (this.popupType) {
            default:
                break;

            case 1:
            case 2:
                if (this.popupType == 2) {
                    this.popupCount++;
                }

                // Layouts 1 and 2 show at most three lines. With three lines or fewer there is
                // nothing to scroll, so the text takes the full row width.
                this.labelCount = this.totalCount > 3 ? 3 : this.totalCount;

                this.labelCount = this.totalCount >= this.labelCount ? this.labelCount : this.totalCount;

                if (this.totalCount <= 3) {
                    this.compact = true;

                    this.textWidth = this.rowCount - (this.padding << 1);
                    this.animFrame = this.menuOffsetX + this.padding;
                }

                // The popup height is a whole number of line heights plus two pixels for the
                // border. It is anchored margin pixels above the bottom of the 320-pixel-high
                // screen. With a 16-pixel font and three lines, the height is 50 and popupX is 270
                // minus margin.
                this.popupWidth = (this.labelCount * this.bigFont.getLineHeight()) + 1 + 1;

                this.popupX = 320 - this.popupWidth - this.margin;
                break;

            case 0:
                // Layout 0 grows to fit every wrapped line, capped at availableWidth, and is then
                // centred vertically. Five 16-pixel lines give 82 after the border, so popupX is
                // (320-82)>>1 = 119.
                this.popupWidth = this.totalCount * this.bigFont.getLineHeight();

                // The popup is compact only when the whole text fits within the cap.
                if (this.popupWidth >= this.availableWidth) {
                    this.popupWidth = this.availableWidth;
                } else {
                    this.compact = true;

                    this.textWidth = this.rowCount - (this.padding << 1);
                    this.animFrame = this.menuOffsetX + this.padding;
                }

                this.popupWidth += 2;

                this.popupX = (320 - this.popupWidth) >> 1;
                break;
        }

        // The visible line count is recomputed from the final height. The two border pixels are
        // lost to integer division, so 50/16 gives 3.
        this.labelCount = this.popupWidth / this.bigFont.getLineHeight();

        // The up label sits on the popup's first line and the down label on its last line.
        this.topY = this.popupX;

        this.bottomY = (this.popupX + this.popupWidth) - this.bigFont.getLineHeight();
    }

    public final void drawPopup(Graphics g) {
        switch (this.popupType) {
            default:
                break;

            case 0:
            case 1:
                this.drawFrame(g, this.menuOffsetX, this.popupX, this.rowCount, this.popupWidth, false);
                g.setColor(0xffffff);

                if (this.hasPrevious()) {
                    this.bigFont.drawString(g, this.confirmLabel, 1, this.menuOffsetX + this.padding, this.topY, 20);
                }

                if (this.hasMoreItems()) {
                    this.bigFont.drawString(g, this.cancelLabel, 1, this.menuOffsetX + this.padding, this.bottomY, 20);
                }

                this.drawBoard(g, this.font, this.bodyLines, this.animFrame, this.popupX, this.textWidth, this.counter, this.labelCount, this.compact, 0);
                break;

            case 2:
                this.drawFrame(g, this.menuOffsetX, this.popupX, this.rowCount, this.popupWidth, false);
                g.setColor(0xffffff);

                if (this.hasPrevious()) {
                    this.bigFont.drawString(g, this.confirmLabel, this.confirmLabel.length, this.menuOffsetX + this.padding, this.topY, 20);
                }

                if (this.hasMoreItems()) {
                    this.bigFont.drawString(g, this.cancelLabel, this.cancelLabel.length, this.menuOffsetX + this.padding, this.bottomY, 20);
                }

                g.setColor(0xffffff);

                this.drawBoard(g, this.font, this.bodyLines, this.animFrame, this.popupX, this.textWidth, this.counter, this.labelCount, this.compact, 0);

                if (RankingData.sheet != null) {
                    int half = 4;
                    if (RankingData.icon != null) {
                        half = RankingData.icon.image.getHeight() >> 1;
                    }

                    // The picture frame is placed above the popup. Its gap is the icon's height
                    // plus two pixels (or 10 pixels when there is no icon) plus 6 more pixels.
                    int top = (this.popupX - ((half + 1) << 1)) - 6;

                    // The frame padding is a fifth of the cell width and a fourteenth of the image
                    // height, each plus one. A 40-by-28 cell gets 9 and 3.
                    int padX = (this.cellWidth / 5) + 1;
                    int padY = (this.imageHeight / 14) + 1;

                    this.drawFrame(g, ((240 - this.cellWidth) >> 1) - padX, top - this.imageHeight - (padY << 1), this.cellWidth + (padX << 1), this.imageHeight + (padY << 1), true);

                    // frameMap picks which cell of the horizontal sprite strip to draw. The cell
                    // is centred across the 240-pixel screen width.
                    RankingData.sheet.drawSprite(g, RankingData.frameMap[this.cursorPos] * this.cellWidth, 0, (240 - this.cellWidth) >> 1, top - this.imageHeight - padY, this.cellWidth,
                                                 this.imageHeight);
                }
                break;
        }
    }

    public final void drawState(Graphics g) {
        // Any exception during painting, including a ClassCastException from the char[] casts
        // below, ends the frame with whatever has been drawn so far.
        try {
            char[] text = null;
            int state = getCurrentState();

            switch (state) {
                default:
                    return;

                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                case 16: {
                    RandomSource self = this;
                    MenuModel menu = self.menu;
                    int x = self.menuId;

                    // For these menu ids, creditRes is shown as the pending text until the last
                    // page is reached. It is later cast to char[], so it has to be a char array or
                    // null.
                    if (x == 12 || x == 13 || x == 14 || x == 15 || x == 9 || x == 48 || x == 34) {
                        if (!self.isLastPage()) {
                            self.pendingText = self.creditRes;
                        } else {
                            self.pendingText = null;
                        }
                    }

                    // Resets any clip left over from the previous frame before the page is
                    // painted.
                    g.setClip(0, 0, 240, 320);

                    switch (menu.getState()) {
                        default:
                            return;

                        case -9:
                        case -8:
                        case -7:
                        case -6:
                        case -5:
                        case -2: {

                            self.paintPage(g, menu, x);

                            int top = 0;

                            if (menu.getTitles() != null) {
                                g.setColor(0xffffff);
                                for (int i = 0; i < menu.getTitles().length; i++) {
                                    self.font.drawString(g, menu.getTitles()[i], menu.getTitles()[i].length, 120, top, 17);

                                    top += self.font.getLineHeight() + 3;
                                }
                            }

                            if (menu.getRows() != null) {
                                boolean canScrollUp = false;
                                boolean canScrollDown = false;
                                int currentRow = self.headerHeight;
                                int menuState = menu.getState();
                                // Two line heights are reserved for the scroll arrows. With a
                                // header height of 260 and a 16-pixel font, 228 pixels remain,
                                // giving 228/19 = 12 rows per page.
                                currentRow -= (self.font.getLineHeight() << 1);
                                int rowY = top + self.font.getLineHeight();

                                int pageRows = currentRow / (self.font.getLineHeight() + 3);

                                int remainingItems = menu.getCount();

                                // In this case keepGap is true only for state -2.
                                boolean keepGap = (menuState > -7) || (menuState < -9);
                                keepGap = (keepGap) && (menuState != -5) && (menuState != -6);

                                // Rows are clipped to the page area, starting 3 pixels above the
                                // first row, so scrolled rows cannot overdraw the titles or
                                // arrows.
                                g.clipRect(0, rowY - 3, 240, pageRows * (self.font.getLineHeight() + 3));

                                // States -8 and -9 scroll by table: each entry uses eight ints,
                                // and the offset is the product of the entry's slots 0 and 3.
                                if (menuState == -8 || menuState == -9) {
                                    int scrollBase = self.scrollIndex << 3;

                                    rowY -= self.scrollTable[scrollBase] * self.scrollTable[scrollBase + 3];
                                    if (!self.isTopPage()) {
                                        canScrollUp = true;
                                    }
                                    if (!self.isLastPage()) {
                                        canScrollDown = true;
                                    }
                                } else if (remainingItems > pageRows) {
                                    int topOffset = ((int[]) menu.cells[0])[7];

                                    canScrollUp = true;
                                    canScrollDown = true;

                                    if ((self.font.getLineHeight() + 3) * topOffset > currentRow >> 1) {
                                        int halfRows = pageRows >> 1;
                                        // Half of the selected row's extra line height is added,
                                        // so a multi-line selection stays centred.
                                        int prevSpace = ((menu.getRows()[menu.getSelected()].length - 1) * (self.font.getLineHeight() + 3)) >> 1;
                                        int currentSpace = (self.font.getLineHeight() + 3) * (topOffset - halfRows);
                                        int totalHeight = (remainingItems - pageRows) * (self.font.getLineHeight() + 3);
                                        if (currentSpace + prevSpace >= totalHeight) {
                                            rowY -= totalHeight;
                                        } else {
                                            rowY -= currentSpace + prevSpace;
                                        }
                                    }
                                }

                                int textX = 0;
                                if (menuState <= -7 && menuState >= -9) {
                                    textX = (menu.getRows()[0].length - 1) * 10;
                                }

                                // The content is centred as a block of labelWidth plus 10 pixels
                                // for each extra column. It is moved left by half the icon width
                                // when an icon is drawn, and never starts closer than 6 pixels to
                                // the left edge.
                                textX = 240 - self.labelWidth - textX;
                                textX >>= 1;

                                if (self.needsIcon(menuState)) {
                                    textX -= self.backgroundImage.getWidth() >> 1;
                                }

                                if (textX < 6) {
                                    textX = 6;
                                }

                                for (int row = 0; row < menu.getRows().length; row++) {
                                    // Only state -2 highlights the selected row. Menu 48 never
                                    // draws the bar, and the bar extends 9 pixels past the widest
                                    // string on each side.
                                    boolean highlighted = menu.getSelected() == row && menuState == -2;

                                    if (menuState == -8 || menuState == -9) {
                                        highlighted = false;
                                    }

                                    int maxWidth = 0;

                                    for (int col = 0; col < menu.getRows()[row].length; col++) {
                                        maxWidth = Math.max(maxWidth, self.font.measureString(menu.getRows()[row][col], menu.getRows()[row][col].length));
                                    }

                                    if (highlighted) {
                                        if (self.menuId != 48) {
                                            int highlightHeight = self.font.getLineHeight() * menu.getRows()[row].length;

                                            g.setColor(1197449);

                                            g.fillRect(textX - 9, rowY, maxWidth + 18, highlightHeight);
                                        }
                                    }

                                    g.setColor(0xffffff);

                                    int minGap = self.labelWidth;
                                    int lineCount = menu.getRows()[row].length;

                                    int anchor = 20;
                                    boolean inlineRow = (menu.getState() <= -7) && (menu.getState() >= -9);
                                    boolean multiLine = lineCount > 2;

                                    int lineX = textX;
                                    int lineY = rowY;

                                    for (int i = 0; i < lineCount; i++) {
                                        char[] line = menu.getRows()[row][i];

                                        // In states -7 to -9, a row with one or two strings is
                                        // drawn on a single line. The first string is
                                        // left-anchored at textX and the rest are right-anchored
                                        // at the mirrored margin, 240 minus textX.
                                        if (inlineRow) {
                                            if (!multiLine) {
                                                self.font.drawString(g, line, line.length, lineX, lineY, anchor);

                                                lineX = 240 - textX;
                                                anchor = 24;

                                                if (keepGap) {
                                                    if ((lineX - textX) < minGap) {
                                                        lineX = textX + minGap;
                                                    }
                                                } else {
                                                    lineX = 240 - textX;
                                                }
                                            }
                                        } else {
                                            self.font.drawString(g, line, line.length, textX, lineY, anchor);

                                            lineY += self.font.getLineHeight();
                                        }
                                    }

                                    // A stacked row advances by one spaced line per string, while
                                    // an inline row advances by one spaced line.
                                    if (!inlineRow) {
                                        rowY += lineCount * (self.font.getLineHeight() + 3);
                                    } else {
                                        rowY += self.font.getLineHeight() + 3;
                                    }
                                }

                                // The clip is cleared so the arrows outside the page area are
                                // visible.
                                g.setClip(0, 0, 240, 320);

                                g.setColor(0);

                                if (canScrollUp) {
                                    self.font.drawString(g, self.hintText, self.hintText.length, 120, top - 3, 17);
                                }

                                if (canScrollDown) {
                                    int subTop = top + self.headerHeight;
                                    subTop -= self.font.getLineHeight();

                                    self.font.drawString(g, self.title, self.title.length, 120, subTop, 17);
                                }
                            }

                            if (menu.getState() == -9) {
                                g.setColor(0xffffff);

                                int subTop = top + self.headerHeight;

                                for (int footerIdx = 0; footerIdx < self.footerLines.length; footerIdx++) {
                                    self.font.drawString(g, self.footerLines[footerIdx], self.footerLines[footerIdx].length, 120, subTop, 273);

                                    subTop += self.font.getLineHeight() + 3;
                                }
                            }
                            break;
                        }

                        case -4:
                        case -3: {
                            self.paintPage(g, menu, x);

                            int top = 0;

                            if (menu.getTitles() != null) {
                                // The title height is computed without the trailing 3-pixel gap.
                                top = menu.getTitles().length * (self.font.getLineHeight() + 3);

                                top -= 3;

                                g.setColor(0xffffff);

                                for (int i = 0; i < menu.getTitles().length; i++) {
                                    self.font.drawString(g, menu.getTitles()[i], menu.getTitles()[i].length, 120, 0, 17);
                                }
                            }

                            int blockHeight;

                            // The board is centred vertically on whichever is smaller: the number
                            // of lines or one page. Five 19-pixel lines in a 260-pixel header give
                            // (260-92)>>1 plus 16 = 100.
                            if (menu.getRows()[0].length <= self.getPageRows()) {
                                blockHeight = menu.getRows()[0].length * (self.font.getLineHeight() + 3) - 3;
                            } else {
                                blockHeight = self.getPageRows() * (self.font.getLineHeight() + 3) - 3;
                            }

                            int boardY = self.headerHeight - blockHeight;
                            boardY >>= 1;
                            boardY += self.font.getLineHeight();

                            self.drawBoard(g, self.font, menu.getRows()[0], 0, boardY, 240, self.getPageWidth(), self.getPageRows(), true, 3);

                            int bottomArrowY = self.headerHeight;
                            bottomArrowY -= self.font.getLineHeight();
                            bottomArrowY += top;

                            if (!self.isTopPage()) {
                                self.font.drawString(g, self.hintText, self.hintText.length, 120, top, 0x11);
                            }

                            if (!self.isLastPage()) {
                                self.font.drawString(g, self.title, self.title.length, 120, bottomArrowY, 0x11);
                            }

                            self.drawText(g, (char[]) self.pendingText, (char[]) self.pendingTitle);
                            // This returns directly, so drawText runs once for this state.
                            return;
                        }

                        case -11:
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);

                            if (self.confirmed) {
                                int boardY = self.font.getLineHeight() * menu.getRows()[0].length;

                                boardY += 3;

                                // The board is bottom-aligned: four 16-pixel lines give 320 - 67 =
                                // 253.
                                boardY = 320 - boardY;

                                self.drawBoard(g, self.font, menu.getRows()[0], 0, boardY, 240, self.getPageWidth(), self.getPageRows(), true, 3);
                            }

                            self.drawText(g, (char[]) self.pendingText, (char[]) self.pendingTitle);
                            return;

                        case -10: {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);

                            if (self.popupImage != null) {
                                g.drawImage(self.popupImage, 120 - (self.popupImage.getWidth() >> 1), 160 - (self.popupImage.getHeight() >> 1), 20);
                            } else {
                                drawBackground(g);
                            }

                            int boardY = self.font.getLineHeight() * menu.getRows()[0].length;

                            boardY += 3;

                            boardY = 320 - boardY;

                            g.setColor(0xffffff);

                            self.drawBoard(g, self.font, menu.getRows()[0], 0, boardY, 240, self.getPageWidth(), self.getPageRows(), true, 3);
                            break;
                        }
                    }

                    self.drawText(g, (char[]) self.pendingText, (char[]) self.pendingTitle);
                    return;
                }

                case 8:
                    drawGame(g);
                    return;

                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 17: {
                    // State 2 paints no background and keeps the previous frame. State 1 uses
                    // white with a centred image, and the other loading states use a solid colour.
                    if (state == 2 || state == 1) {
                        if (state == 1) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);

                            if (this.backgroundImage2 != null) {
                                g.drawImage(this.backgroundImage2, 120 - (this.backgroundImage2.getWidth() >> 1), 160 - (this.backgroundImage2.getHeight() >> 1), 20);
                            }
                        }
                    } else {
                        g.setColor(6466536);
                        g.fillRect(0, 0, 240, 320);
                    }

                    int tween = computeTween();
                    // -65536 marks the case with no progress to show, so neither the caption nor
                    // the bar is drawn. State 1 shows the bar without a caption.
                    if (tween != -65536) {
                        if (state != 1) {
                            switch (state) {
                                default:
                                    text = getText(2, this.labels2, 0);
                                    break;

                                case 17:
                                    if (this.exitPending) {
                                        text = getText(1, this.labels2, 0);
                                        break;
                                    }

                                    text = getText(3, this.labels2, 0);
                                    break;

                                case 9:
                                case 10:
                                case 11:
                                    text = getText(1, this.labels2, 0);
                                    break;
                            }

                            g.setColor(0xFFFFFF);
                            this.font.drawString(g, text, text.length, 120 - (this.font.measureString(text, text.length) >> 1), 272 - this.font.getLineHeight(), 20);
                        }

                        g.setColor(0);
                        g.drawRect(36, 273, 168, 12);

                        g.setColor(11206665);
                        // 10813440 is 165 << 16, and >> 16 turns the scaled value back into
                        // pixels. The fill starts 2 pixels inside the 168-pixel outline.
                        g.fillRect(38, 275, RankingData.scale(10813440, tween) >> 16, 9);
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            // drawing errors are ignored
        }
    }
}
