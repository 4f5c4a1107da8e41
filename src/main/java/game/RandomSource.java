/*
 * Runs a tower-building game and its menus on a fixed 240x320 canvas. A stack of state ids in
 * scrollPos, whose top sits at index bannerY, picks what sleepFrame updates and what paintScene
 * draws. Every change of that top goes through transition, which queues numbered loading steps;
 * sleepFrame runs them for up to 100 ms per call before it ticks the current state. Menus are
 * Sprite tables built by buildMenu and createTable, and their choices come back through loadPage,
 * routeCommand and softKey. In play, changeState sets the stage, onEvent turns keys into moves,
 * and tickPhase, updatePiece and refreshDisplay keep the piece, the cursor and the projected cells
 * in step.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unity.Bundlet;

/**
 * Implements GameListener so that eventQueue can report request replies to the callbacks at the
 * end of the class; each callback opens the screen for that outcome.
 */
public final class RandomSource extends GameBase implements Runnable, GameListener {
    /**
     * Screen object that paints popups, paged menus, loading screens and the game view, choosing among
     * them by the current state in drawState.
     */
    // popup layout type for each normalised popup id
    private final byte[] phaseTable = { 0, 1, 1, 0, 1, 1, 2, 0, 1, 2, 0, 2, 0, 0, 2, 0, 0 };

    /**
     * Maps each of the ten rows of screen 48 to an index in answered. A row shows text 29 when its
     * flag is set and text 30 when it is not.
     */
    private static int[] flagIndices = { 3, 6, 8, 11, 12, 13, 14, 15, 16, 17 };

    /**
     * Created in loading step 1 with the clock as seed. randomInt reads it, so randomInt must only
     * run after that step.
     */
    private static Random random;
    /**
     * Set by the fire key in stage 8 (onEvent). sleepFrame then wobbles the depths of the rows
     * around the landing through layoutRows until limit reaches zero.
     */
    public boolean bonusPending;
    /**
     * True after trySaveState's saveStateA call failed; the next call that succeeds clears it.
     */
    public boolean needsSave;
    /**
     * Set in loading step 2 when the catalogue URL application property exists; it adds main-menu
     * row 6, which leads to screen 8.
     */
    public boolean catalogEnabled;
    public int selectedRow;
    public int page;
    /**
     * Set in loading step 2 when the Content-Folder property exists; it picks the label of
     * main-menu row 9 (text 70 when set, 112 when not).
     */
    public boolean contentEnabled;
    private int labelWidth;
    /**
     * The same array as historyValues (see loadResources), so rotatePiece reads the amounts that
     * pushHistory stored.
     */
    private int[] altTimes;
    /**
     * Cursor mode, either 2 or 5. resetCursor chooses it from the active side's heading, and the
     * left and right actions of onEvent stage 3 switch it.
     */
    public int mode;
    /**
     * Counts the moves made during the current push. tickPhase sends an airborne piece into the
     * collapse (stage 7) once this reaches frameDelay.
     */
    private int idleTicks;
    /**
     * Holds the first visible popup line for showPopup and handleKey2. Stages 7, 14, 15 and 20 of
     * play also use it as a frame counter, so a popup and those stages share the value.
     */
    private int counter;
    /**
     * Total score read back from the game record. writeState stores it when the player's total is
     * zero or negative, and loadResources copies it to the player unless checked is set.
     */
    public int difficulty;
    /**
     * Number of popup lines that fit in the frame, recomputed from the frame height at the end of
     * showPopup.
     */
    private int labelCount;
    /**
     * Font used to measure popups. prepareLevel points it at largeFont, so showPopup relies on
     * prepareLevel having run.
     */
    private Sprite bigFont;
    /**
     * Inner margin of the popup: rowCount / 23, which is 9 pixels for the 224 that prepareLevel
     * sets.
     */
    private int padding;
    public int chosenIndex;
    /**
     * Width of the confirm label in bigFont. The body text is narrowed by this amount to leave a
     * column for the scroll labels.
     */
    private int buttonWidth;
    private int hoverX;
    /**
     * Popup text wrapped to textWidth; drawPopup shows labelCount of these lines starting at
     * counter.
     */
    private char[][] bodyLines;
    /**
     * Wobble steps left for the bonus drop in sleepFrame. At zero the rows are laid flat again and
     * bonusPending clears.
     */
    private int limit;
    /**
     * In showPopup this is the x of the popup text; in play it is the lead offset of the pushed
     * piece (onEvent stage 6, updateSprites, tickPhase). Both uses share the field.
     */
    private int animFrame;
    /**
     * Lowest row touched by a landing. anchorX is the row that was hit and boardCol the highest
     * row; prepareLanding keeps all three inside 0..activeReel.size-1.
     */
    private int leftLimit;
    /**
     * Texts 35 and 36 of textA, drawn at the top and bottom of a popup when earlier or later lines
     * exist.
     */
    private char[] confirmLabel;
    private char[] cancelLabel;
    /**
     * Popup width in pixels (224 from prepareLevel). menuOffsetX and padding are derived from it.
     */
    public int rowCount;
    /**
     * Y of the upper scroll label, equal to the frame's top; bottomY is the y of the lowest line
     * slot inside the frame.
     */
    private int topY;
    private int bottomY;
    /**
     * Height of RankingData.iconStrip, read in prepareLevel and used with cellWidth to frame the
     * award picture.
     */
    private int imageHeight;
    /**
     * Counts how many layout 2 popups showPopup has opened.
     */
    private int popupCount;
    /**
     * True when every popup line fits. The text then takes the full width, because no scroll-label
     * column is needed.
     */
    private boolean compact;
    /**
     * Height of the scrollable page below the titles, set by createTable. paintScene clips rows to
     * it and showPopup caps layout 0 at it.
     */
    private int headerHeight;
    /**
     * The state stack of ten slots, with bannerY as its top. setStackTop, pushValue and popValue
     * change it, and each of them calls transition.
     */
    private int[] scrollPos;
    private int currentState;
    private char[][] scoreNames;
    /**
     * Scene that state 14 reopens when it hands back to state 5 (transition from 14).
     * releaseResources stores it before it pushes state 14.
     */
    private int returnState;
    private int skipCount;
    private int itemTotal;
    private boolean hardcore;
    public boolean busy;
    private int phase;
    /**
     * Ring buffer of loading step ids. queueHead is the next step to run, queueSize the number
     * still waiting, and queueTotal the number added since the buffer last emptied.
     */
    private int[] queue;
    private int hitStreak;
    private Image backgroundImage;
    private int phaseTimer;
    private Image awardsBackground;
    private char[][] labels2;
    private int bannerY;
    private int dropSteps;
    private Image backgroundImage2;
    private int queueTotal;
    private Object leftCommand;
    /**
     * Collision box for tickPhase in 16.16 fixed point: [0] and [1] bound one axis and [2] and [3]
     * the other. computeLimits fills it.
     */
    private int[] limits;
    private int bgColor;
    private Object cancelButton;
    private int[] valueTable;
    /**
     * Wrapped rank line drawn under the style -9 ranking of screen 34.
     */
    private char[][] footerLines;
    /**
     * Milliseconds summed from sleepFrame's delta in state 1, so the splash stays at least 2000
     * ms; resetTimer sets it.
     */
    private int idleTime;
    private boolean locked;
    private int titleId;
    /**
     * When true, the next nudgeBlocks or shiftPieces commit skips evaluateMove once, then the flag
     * clears.
     */
    private boolean jumped;
    /**
     * In play: -1 before the first push key, 1 when the side cannot move, 2 after key 16 and 3
     * after key 15 (onEvent stage 6). computeSideOrder receives it. Loading step 2 also writes 10
     * here.
     */
    private int answerCount;
    private Object menuButton;
    private int bannerId;
    private Object helpRes;
    /**
     * Screen that sent the pending request, set by setOffset. onSoftKey re-sends the request by
     * this value, and several GameListener replies pick the next screen from it.
     */
    public int hintIndex;
    private Object dataRes;
    private Object soundRes;
    /**
     * Set by the popup-sequence debug command. handleKey2 then steps through popups with key 11
     * instead of closing the popup on fire.
     */
    public boolean dirty;
    private Object optionRes;
    private int moveX;
    private int menuOffsetX;
    private int popupType;
    /**
     * A 3x4 grid of world positions in 16.16. Rows 0 and 1 hold the three cell positions of each
     * side; row 2 holds the moving piece, reached through getSpriteA to getSpriteC plus the hub in
     * column 1.
     */
    private RankingData[][] spriteGrid;
    private int focusIndex;
    /**
     * Used as the popup frame's top y, with popupWidth as its height.
     */
    private int popupX;
    private int queueSize;
    /**
     * Gap kept below a layout 1 or 2 popup: 32, or the header sprite's height minus 1 when that is
     * larger (prepareLevel).
     */
    private int margin;
    /**
     * Number of wrapped popup lines; incrementScroll stops counter at totalCount - labelCount.
     */
    private int totalCount;
    /**
     * Width of one cell of the award strip, a seventh of iconStrip's width (prepareLevel).
     */
    private int cellWidth;
    private int moveY;
    public int aimMode;
    /**
     * Half-width of the depth bounce in the landing wobble, taken from cellsE[cursorX];
     * frameCounter turns around once it would leave 2 - fallSpeed .. 2 + fallSpeed.
     */
    private int fallSpeed;
    private int queueHead;
    private int textWidth;
    /**
     * Height of the popup frame, border included.
     */
    private int popupWidth;
    private Object tipRes;
    /**
     * Rating index used to pick the text of screen 31; onMove copies it from lastRating.
     */
    private int lastValue;
    private Object creditRes;
    private int fadeStep;
    /**
     * Drawn as the upper scroll mark of a menu page; title (below) is the lower mark.
     */
    private char[] hintText;
    /**
     * A value of MIN_COMBO or more ends the push in tickPhase, just as a hit does.
     */
    private int comboCount;
    private char[] title;
    /**
     * Swing size at which oscillate turns back. Zero means it is recomputed: half of
     * RankingData.dragRange when the side cannot move, otherwise 10.
     */
    private int dragThreshold;
    private char[] gameNameText;
    private int frameStep;
    private int anchorX;
    /**
     * Offset of the selected part, read when a push starts in changeState stage 6.
     */
    private int baseCol;
    private Image popupImage;
    /**
     * Number of key-1 presses left on the menu states before onMenuKey moves on; screen 1 shows it
     * as its argument.
     */
    private int introDelay;
    private int[] pressTimes;
    private char[] cursorLabel;
    private int[] stepTable;
    private char[] captionText;
    private int[] offsetTable;
    private char[] statusText;
    private int[] colorTable;
    /**
     * Snapshot bytes written by trySaveState through writeState; restoreSavedState reads them back
     * when play leaves level 20.
     */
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
    /**
     * Current depth index of the bonus wobble; changeState stage 3 resets it to 0.
     */
    private int frameCounter;
    /**
     * Frames until the next wobble step, reloaded from cellsC[tempo].
     */
    private int dropTimer;
    public int lives;
    private int stepY;
    /**
     * 0 or 1 from the parity of the current row (updateScroll2); it indexes board2's per-side
     * arrays and the rows of spriteGrid.
     */
    public int activeSide;
    public int distance;
    public int bounceDir;
    /**
     * Per-frame x offset of the hub piece, set by updatePiece; stage 15 also uses it for the held
     * block's move step.
     */
    public int stepX;
    /**
     * Push phase: 1 after setPhase(1) when the side can move, 0 when it cannot, and -1 between
     * pushes. getPhaseIndex and onEvent stage 6 read it.
     */
    public int cheats;
    /**
     * Saved and read back with the game; prepareLevel zeroes it on level 0.
     */
    public int checksum;
    /**
     * One MoveChooser per side. Index 0 is the player, and index 1 is marked automated by
     * prepareLevel.
     */
    public MoveChooser[] entries;
    /**
     * Read by updateHitStreak, where the value 2 swaps which side types give a streak.
     */
    public int facing;
    public boolean active;
    public boolean paused;
    /**
     * Moves allowed before an airborne piece collapses the tower. resolvePiece draws it at random;
     * changeState resets it to 4.
     */
    public int frameDelay;
    /**
     * Both currentPiece and leadPiece are the tower reel (loadResources), so updateHitStreak reads
     * the reel's side types and entry weight.
     */
    public RankingData currentPiece;
    /**
     * Projected positions matching spriteGrid entry by entry, filled by board2.project.
     * refreshDisplay copies rows 0 and 1 to the reel's parts.
     */
    public RankingData[][] cellGrid;
    public RankingData leadPiece;
    public RankingData nextPiece;
    public RankingData heldPiece;
    public int menuX;
    /**
     * Set by setMode. updateHitStreak, computeSideOrder and updateScroll2 read it, while
     * updatePiece works from the stage instead.
     */
    public int gameMode;
    public boolean exitPending;
    public boolean hasSave;
    public int menuY;
    public int cursorX;
    public int cursorY;
    public boolean[] unlocked;
    /**
     * Part within the current row, 0 to 2, that the cursor is on.
     */
    public int cellIndex;
    /**
     * True while a popup is up. showPopup sets it, handleKey2 clears it, and paintScene draws the
     * popup over play only then.
     */
    public boolean finished;
    /**
     * When true, screens 3 and 4 show text 62; otherwise their single entry is empty.
     */
    public boolean confirmed;
    public int keyState;
    public int lastLevel;
    public int availableWidth;
    public int lastTrigger;
    public char[] playerName;
    public int balance;
    public int lastPlayed;

    /**
     * Like resetMenu, this only swaps between screens 25 and 26 through cycleMenuState, and only
     * for the operator communities that method checks.
     */
    public final void reloadMenu() {
        cycleMenuState();
    }

    public final void resetMenu() {
        cycleMenuState();
    }

    /**
     * bannerY is the index of the stack top in scrollPos, not a screen coordinate.
     */
    public final int getBannerY() {
        return this.bannerY;
    }

    /**
     * The command getters return char[] labels loaded from textA in loading step 10; routeCommand
     * compares commands by identity, so callers must hand back these same objects.
     */
    public final Object getLeftCommand() {
        return this.leftCommand;
    }

    public final Object getCancelButton() {
        return this.cancelButton;
    }

    /**
     * dismissButton is text 22 of textA.
     */
    public final Object getBackButton() {
        return this.dismissButton;
    }

    /**
     * selectCommand is text 23 of textA.
     */
    public final Object getHandler() {
        return this.selectCommand;
    }

    public final Object getMenuButton() {
        return this.menuButton;
    }

    /**
     * labels2 holds the pages read by loading step 4 (readPages(1)).
     */
    public final char[][] getTexts() {
        return this.labels2;
    }

    /**
     * Local top-ten names, index for index with highScores.
     */
    public final char[][] getNameList() {
        return this.scoreNames;
    }

    public final Sprite getFont() {
        return this.font;
    }

    /**
     * Sets hitStreak from the push step (+1 or -1) in units of 15. The sign depends on the active
     * side's type, on facing and on whether the side is flipped, and the result is then scaled by
     * the lead entry's weight.
     */
    private void updateHitStreak(int step) {
        // A blocked first answer on a side that can move gives no streak in game mode 6; in other
        // modes the calculation goes on.
        if (this.answerCount == 1 && canMove()) {
            if (this.gameMode == 6) {
                this.hitStreak = 0;
                return;
            }
        }
        int side = this.activeSide;
        int sideType = currentPiece.sideTypes[side];
        int flipCount = this.facing;
        boolean flipped = currentPiece.isFlipped(side);
        // Side type 3 yields a streak only when facing is not 2, and the other types only when it
        // is 2; the two branches use opposite signs, and a flipped side reverses the sign again.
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

        // Weight 1 adds half and weight 2 takes off 45 percent. For example, step 1 on side type
        // 3, unflipped, with facing 0 gives 15; weight 1 makes that 22 and weight 2 makes it 15 -
        // 6 = 9.
        int weight = leadPiece.getEntry().weight;

        if (weight == 1) {
            this.hitStreak += (this.hitStreak >> 1);
        } else if (weight == 2) {
            this.hitStreak -= (this.hitStreak * 45) / 100;
        }
    }

    /**
     * Lays out a popup for an id from 0 to 34. The id is folded into one of 14 layout slots for
     * phaseTable, the body text is wrapped, and the frame's height and position are computed;
     * drawPopup later paints from these fields.
     */
    public final void showPopup(int id) {
        // cursorPos keeps the id before it is folded; drawPopup uses it to pick the award picture,
        // and sleepFrame uses it to mark the popup as seen.
        this.cursorPos = id;
        this.finished = true;

        // Each new popup starts scrolled to its first line.
        this.counter = 0;

        this.compact = false;

        this.labelCount = 0;

        // The body text id comes from the id before folding, so two ids that share a layout still
        // show different texts; id 20 reads text 166.
        int code = id + 146;

        // An out-of-range id returns here without any layout, although cursorPos and finished were
        // already written above.
        if (id < 0 || id > 34) {
            System.out.println("WRONG POPUP ID");
            return;
        }

        // Ids 1 to 13 and 33 to 34 use layout slot 1, and ids 14 to 25 use slots 2 to 13 (next
        // step). For example, id 20 maps to slot 8, which is layout 1.
        if ((id >= 1 && id <= 13) || id > 32) {
            id = 1;
        }

        if (id > 12 && id < 26) {
            id -= 12;
        }

        // Ids 26 to 32 share slot 11, which is layout 2; id 0 keeps slot 0, which is layout 0.
        if (id >= 26 && id <= 32) {
            id = 11;
        }

        this.popupType = this.phaseTable[id];

        // Only the first character of these labels is drawn for layouts 0 and 1, while layout 2
        // draws them whole.
        this.confirmLabel = getText(0x23, this.textA, 0);
        this.cancelLabel = getText(0x24, this.textA, 0);

        // With rowCount 224, padding 9 and a 12-pixel label, textWidth below comes to 224 - 18 -
        // 12 = 194, and the text starts at 8 + 18 + 12 = 38.
        this.buttonWidth = this.bigFont.charsWidth(this.confirmLabel, this.confirmLabel.length);

        this.textWidth = this.rowCount - (this.padding << 1) - this.buttonWidth;

        this.animFrame = this.menuOffsetX + (this.padding << 1) + this.buttonWidth;

        // The body is wrapped with bigFont, and the line count that results sets the frame height.
        this.bodyLines = GameView.splitLines(this.bigFont, this.getText(code, this.getPages(), 2), this.textWidth, null);

        this.totalCount = this.bodyLines.length;

        // Layouts 1 and 2 sit above the bottom margin and show at most three lines; layout 0 is
        // centred and grows.
        switch (this.popupType) {
            default:
                break;

            case 1:
            case 2:
                // Only layout 2 (award popups) is counted.
                if (this.popupType == 2) {
                    this.popupCount++;
                }

                // At most three lines show at once in layouts 1 and 2; longer texts scroll with
                // handleKey2.
                this.labelCount = this.totalCount > 3 ? 3 : this.totalCount;

                this.labelCount = this.totalCount >= this.labelCount ? this.labelCount : this.totalCount;

                // When all lines fit, the scroll-label column is not needed, so the text starts at
                // the inner padding and uses the full inner width.
                if (this.totalCount <= 3) {
                    this.compact = true;

                    this.textWidth = this.rowCount - (this.padding << 1);
                    this.animFrame = this.menuOffsetX + this.padding;
                }

                // Frame height is the lines times the font height plus a pixel of border on each
                // side; for example, 3 lines of 16 pixels give 50.
                this.popupWidth = (this.labelCount * this.bigFont.getHeight()) + 1 + 1;

                // This bottom-anchors the frame: with height 50 and margin 32, its top is 320 - 50
                // - 32 = 238.
                this.popupX = 320 - this.popupWidth - this.margin;
                break;

            case 0:
                // Layout 0 grows to fit every wrapped line, capped at the page height that
                // createTable sets (headerHeight), and is then
                // centred vertically. Five 16-pixel lines give 82 after the border, so popupX is
                // (320-82)>>1 = 119.
                this.popupWidth = this.totalCount * this.bigFont.getHeight();

                if (this.popupWidth >= this.headerHeight) {
                    this.popupWidth = this.headerHeight;
                } else {
                    this.compact = true;

                    this.textWidth = this.rowCount - (this.padding << 1);
                    this.animFrame = this.menuOffsetX + this.padding;
                }

                this.popupWidth += 2;

                this.popupX = (320 - this.popupWidth) >> 1;
                break;
        }

        // Recomputed from the final height so that layout 0, capped at headerHeight, shows only
        // whole lines; for example, a 130-pixel frame with 16-pixel lines shows 8.
        this.labelCount = this.popupWidth / this.bigFont.getHeight();

        // The upper scroll label shares the frame's top edge.
        this.topY = this.popupX;

        // The lower scroll label sits in the last full line slot of the frame.
        this.bottomY = (this.popupX + this.popupWidth) - this.bigFont.getHeight();
    }

    /**
     * Paints the popup that showPopup laid out, using its frame, scroll labels and a window of
     * body lines; layout 2 also draws an award picture above the frame when the sheet is loaded.
     */
    public final void drawPopup(Graphics g) {
        switch (this.popupType) {
            default:
                break;

            case 0:
            case 1:
                // The frame is drawn with its bottom arrow; layout 2's picture frame below hides
                // it.
                this.drawFrame(g, this.menuOffsetX, this.popupX, this.rowCount, this.popupWidth, false);
                g.setColor(0xffffff);

                // The confirm label shows when lines exist above the window (counter > 0), and the
                // cancel label when lines remain below.
                if (this.hasPrevious()) {
                    this.bigFont.drawChars(g, this.confirmLabel, 1, this.menuOffsetX + this.padding, this.topY, 20);
                }

                if (this.hasMoreItems()) {
                    this.bigFont.drawChars(g, this.cancelLabel, 1, this.menuOffsetX + this.padding, this.bottomY, 20);
                }

                // Draws labelCount body lines from counter at the text x that showPopup chose,
                // with no extra spacing and not centred unless compact.
                this.drawPages(g, this.font, this.bodyLines, this.animFrame, this.popupX, this.textWidth, this.counter, this.labelCount, this.compact, 0);
                break;

            case 2:
                this.drawFrame(g, this.menuOffsetX, this.popupX, this.rowCount, this.popupWidth, false);
                g.setColor(0xffffff);

                if (this.hasPrevious()) {
                    this.bigFont.drawChars(g, this.confirmLabel, this.confirmLabel.length, this.menuOffsetX + this.padding, this.topY, 20);
                }

                if (this.hasMoreItems()) {
                    this.bigFont.drawChars(g, this.cancelLabel, this.cancelLabel.length, this.menuOffsetX + this.padding, this.bottomY, 20);
                }

                g.setColor(0xffffff);

                this.drawPages(g, this.font, this.bodyLines, this.animFrame, this.popupX, this.textWidth, this.counter, this.labelCount, this.compact, 0);

                // The picture comes from RankingData.sheet; no sheet means a text-only popup.
                if (RankingData.sheet != null) {
                    // Half the icon's height sets the gap above the popup; without an icon it
                    // defaults to 4.
                    int half = 4;
                    if (RankingData.icon != null) {
                        half = RankingData.icon.image.getHeight() >> 1;
                    }

                    // For a 20-pixel icon, half is 10, so the picture's base is popupX - 22 - 6 =
                    // popupX - 28.
                    int top = (this.popupX - ((half + 1) << 1)) - 6;

                    // The padding scales with the picture; for example, a 35x28 cell gets 8 pixels
                    // left and right and 3 above and below.
                    int padX = (this.cellWidth / 5) + 1;
                    int padY = (this.imageHeight / 14) + 1;

                    // The picture frame is centred horizontally and sits just above the gap, with
                    // no arrow.
                    this.drawFrame(g, ((240 - this.cellWidth) >> 1) - padX, top - this.imageHeight - (padY << 1), this.cellWidth + (padX << 1), this.imageHeight + (padY << 1), true);

                    // frameMap, indexed by the popup's original id, picks which cellWidth-wide
                    // slice of the sheet to show.
                    RankingData.sheet.drawRegion(g, RankingData.frameMap[this.cursorPos] * this.cellWidth, 0, (240 - this.cellWidth) >> 1, top - this.imageHeight - padY, this.cellWidth,
                                                 this.imageHeight);
                }
                break;
        }
    }

    /**
     * Paints the current state: menu states draw the current table by its style, state 8 draws the
     * game and any popup, and loading states draw a splash or a fill with a progress bar. Anything
     * thrown while drawing is swallowed at the end.
     */
    public final void paintScene(Graphics g) {
        try {
            char[] text = null;
            // The state is read once, so a transition during painting takes effect on the next
            // frame.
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
                    Sprite menu = self.currentTable;
                    int x = self.sceneId;

                    // On these paged scenes the left soft label is creditRes while more pages
                    // remain and is dropped on the last page.
                    if (x == 12 || x == 13 || x == 14 || x == 15 || x == 9 || x == 48 || x == 34) {
                        if (!self.isTweenAtEnd()) {
                            self.sceneDataA = self.creditRes;
                        } else {
                            self.sceneDataA = null;
                        }
                    }

                    // Clip is reset because an earlier frame may have left the page clip set.
                    g.setClip(0, 0, 240, 320);

                    // Styles -9 to -5 and -2 are lists, -4 and -3 are paged text, -11 is a white
                    // text screen, and -10 is a black screen with an image.
                    switch (menu.getStyle()) {
                        default:
                            return;

                        case -9:
                        case -8:
                        case -7:
                        case -6:
                        case -5:
                        case -2: {

                            self.drawItemBackground(g, menu, x);

                            int top = 0;

                            // Titles stack from the top with 3 pixels between lines, and top ends
                            // below the last one.
                            if (menu.getTitles() != null) {
                                g.setColor(0xffffff);
                                for (int i = 0; i < menu.getTitles().length; i++) {
                                    self.font.drawChars(g, menu.getTitles()[i], menu.getTitles()[i].length, 120, top, 17);

                                    top += self.font.getHeight() + 3;
                                }
                            }

                            if (menu.getRows() != null) {
                                boolean canScrollUp = false;
                                boolean canScrollDown = false;
                                // The usable list height is the page less two font heights,
                                // matching createTable's usable value; for example, headerHeight
                                // 285 with 16-pixel text gives 253 and 13 rows of 19.
                                int currentRow = self.headerHeight;
                                int menuState = menu.getStyle();
                                currentRow -= (self.font.getHeight() << 1);
                                int rowY = top + self.font.getHeight();

                                int pageRows = currentRow / (self.font.getHeight() + 3);

                                int remainingItems = menu.getItemCount();

                                boolean keepGap = (menuState > -7) || (menuState < -9);
                                keepGap = (keepGap) && (menuState != -5) && (menuState != -6);

                                // Rows are clipped to whole row slots starting 3 pixels above the
                                // first row.
                                g.clipRect(0, rowY - 3, 240, pageRows * (self.font.getHeight() + 3));

                                // Styles -8 and -9 scroll by the tween slot: entry 0 is the rows
                                // scrolled and entry 3 the row height, both set in createTable.
                                if (menuState == -8 || menuState == -9) {
                                    int scrollBase = self.tweenLevel << 3;

                                    rowY -= self.tweenData[scrollBase] * self.tweenData[scrollBase + 3];
                                    if (!self.isTweenAtStart()) {
                                        canScrollUp = true;
                                    }
                                    if (!self.isTweenAtEnd()) {
                                        canScrollDown = true;
                                    }
                                } else if (remainingItems > pageRows) {
                                    int topOffset = ((int[]) menu.data[0])[7];

                                    canScrollUp = true;
                                    canScrollDown = true;

                                    // Scrolling starts once topOffset rows pass half the page. The
                                    // list then shifts up by the rows beyond half a page plus half
                                    // the selected row's extra lines, never past its end; for
                                    // example, with 20 items, 13 rows of 19 and topOffset 10, the
                                    // shift is 76, under the cap of 133.
                                    if ((self.font.getHeight() + 3) * topOffset > currentRow >> 1) {
                                        int halfRows = pageRows >> 1;
                                        int prevSpace = ((menu.getRows()[menu.getSelected()].length - 1) * (self.font.getHeight() + 3)) >> 1;
                                        int currentSpace = (self.font.getHeight() + 3) * (topOffset - halfRows);
                                        int totalHeight = (remainingItems - pageRows) * (self.font.getHeight() + 3);
                                        if (currentSpace + prevSpace >= totalHeight) {
                                            rowY -= totalHeight;
                                        } else {
                                            rowY -= currentSpace + prevSpace;
                                        }
                                    }
                                }

                                // The block is centred; in the column styles -7 to -9, 10 pixels
                                // per extra column are also taken off. labelWidth 150 with two
                                // columns gives (240 - 150 - 10) >> 1 = 40.
                                int textX = 0;
                                if (menuState <= -7 && menuState >= -9) {
                                    textX = (menu.getRows()[0].length - 1) * 10;
                                }

                                textX = 240 - self.labelWidth - textX;
                                textX >>= 1;

                                // Style -7 with the tower image loaded moves the text left by half
                                // the image width.
                                if (self.needsIcon(menuState)) {
                                    textX -= self.backgroundImage.getWidth() >> 1;
                                }

                                // The text never starts closer than 6 pixels to the left edge.
                                if (textX < 6) {
                                    textX = 6;
                                }

                                for (int row = 0; row < menu.getRows().length; row++) {
                                    // Only style -2 highlights the selected row, and styles -8 and
                                    // -9 never do.
                                    boolean highlighted = menu.getSelected() == row && menuState == -2;

                                    if (menuState == -8 || menuState == -9) {
                                        highlighted = false;
                                    }

                                    int maxWidth = 0;

                                    for (int col = 0; col < menu.getRows()[row].length; col++) {
                                        maxWidth = Math.max(maxWidth, self.font.charsWidth(menu.getRows()[row][col], menu.getRows()[row][col].length));
                                    }

                                    if (highlighted) {
                                        // Scene 48 draws no highlight bar.
                                        if (self.sceneId != 48) {
                                            // The bar covers all lines of the row and reaches 9
                                            // pixels beyond the widest line on each side.
                                            int highlightHeight = self.font.getHeight() * menu.getRows()[row].length;

                                            g.setColor(1197449);

                                            g.fillRect(textX - 9, rowY, maxWidth + 18, highlightHeight);
                                        }
                                    }

                                    g.setColor(0xffffff);

                                    int minGap = self.labelWidth;
                                    int lineCount = menu.getRows()[row].length;

                                    int anchor = 20;
                                    // Column styles draw a row's columns side by side: the first
                                    // is left-anchored at textX, and the next is right-anchored
                                    // (anchor TOP|RIGHT) at 240 - textX, mirroring the left
                                    // margin.
                                    boolean inlineRow = (menu.getStyle() <= -7) && (menu.getStyle() >= -9);
                                    boolean multiLine = lineCount > 2;

                                    int lineX = textX;
                                    int lineY = rowY;

                                    for (int i = 0; i < lineCount; i++) {
                                        char[] line = menu.getRows()[row][i];

                                        if (inlineRow) {
                                            if (!multiLine) {
                                                self.font.drawChars(g, line, line.length, lineX, lineY, anchor);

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
                                            self.font.drawChars(g, line, line.length, textX, lineY, anchor);

                                            lineY += self.font.getHeight();
                                        }
                                    }

                                    // A stacked row advances by its line count times the row
                                    // height, and a column row by one row height.
                                    if (!inlineRow) {
                                        rowY += lineCount * (self.font.getHeight() + 3);
                                    } else {
                                        rowY += self.font.getHeight() + 3;
                                    }
                                }

                                // Scroll marks are drawn outside the list clip.
                                g.setClip(0, 0, 240, 320);

                                g.setColor(0);

                                // The up mark sits just above the list and the down mark in the
                                // last font line of the page.
                                if (canScrollUp) {
                                    self.font.drawChars(g, self.hintText, self.hintText.length, 120, top - 3, 17);
                                }

                                if (canScrollDown) {
                                    int subTop = top + self.headerHeight;
                                    subTop -= self.font.getHeight();

                                    self.font.drawChars(g, self.title, self.title.length, 120, subTop, 17);
                                }
                            }

                            // Style -9 (the ranking) adds its footer lines below the page area.
                            if (menu.getStyle() == -9) {
                                g.setColor(0xffffff);

                                int subTop = top + self.headerHeight;

                                for (int footerIdx = 0; footerIdx < self.footerLines.length; footerIdx++) {
                                    self.font.drawChars(g, self.footerLines[footerIdx], self.footerLines[footerIdx].length, 120, subTop, 273);

                                    subTop += self.font.getHeight() + 3;
                                }
                            }
                            break;
                        }

                        // Paged text is laid out from getTweenCurrent and getTweenStep, with the
                        // slot that createTable pushed.
                        case -4:
                        case -3: {
                            self.drawItemBackground(g, menu, x);

                            int top = 0;

                            if (menu.getTitles() != null) {
                                // Here top is the titles' height without the last 3-pixel gap, and
                                // it places the up mark.
                                top = menu.getTitles().length * (self.font.getHeight() + 3);

                                top -= 3;

                                g.setColor(0xffffff);

                                for (int i = 0; i < menu.getTitles().length; i++) {
                                    self.font.drawChars(g, menu.getTitles()[i], menu.getTitles()[i].length, 120, 0, 17);
                                }
                            }

                            int blockHeight;

                            // The block is as tall as the visible lines; 4 lines of 16 pixels with
                            // step 10 give 4 * 19 - 3 = 73.
                            if (menu.getRows()[0].length <= self.getTweenStep()) {
                                blockHeight = menu.getRows()[0].length * (self.font.getHeight() + 3) - 3;
                            } else {
                                blockHeight = self.getTweenStep() * (self.font.getHeight() + 3) - 3;
                            }

                            // This centres the block in the page, then moves it down one font
                            // height; for example, page 304 and block 73 give 115 + 16 = 131.
                            int boardY = self.headerHeight - blockHeight;
                            boardY >>= 1;
                            boardY += self.font.getHeight();

                            self.drawPages(g, self.font, menu.getRows()[0], 0, boardY, 240, self.getTweenCurrent(), self.getTweenStep(), true, 3);

                            // The down mark sits in the last font line of the page.
                            int bottomArrowY = self.headerHeight;
                            bottomArrowY -= self.font.getHeight();
                            bottomArrowY += top;

                            if (!self.isTweenAtStart()) {
                                self.font.drawChars(g, self.hintText, self.hintText.length, 120, top, 0x11);
                            }

                            if (!self.isTweenAtEnd()) {
                                self.font.drawChars(g, self.title, self.title.length, 120, bottomArrowY, 0x11);
                            }

                            self.drawMenu(g, (char[]) self.sceneDataA, (char[]) self.sceneDataB);
                            return;
                        }

                        // Style -11 is white, and its text is bottom-aligned and shown only when
                        // confirmed.
                        case -11:
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);

                            if (self.confirmed) {
                                // Two lines of 16 pixels place the text at 320 - 35 = 285.
                                int boardY = self.font.getHeight() * menu.getRows()[0].length;

                                boardY += 3;

                                boardY = 320 - boardY;

                                self.drawPages(g, self.font, menu.getRows()[0], 0, boardY, 240, self.getTweenCurrent(), self.getTweenStep(), true, 3);
                            }

                            self.drawMenu(g, (char[]) self.sceneDataA, (char[]) self.sceneDataB);
                            return;

                        // Style -10 draws the popup image centred on black, or the framed
                        // background when no image is set.
                        case -10: {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);

                            if (self.popupImage != null) {
                                g.drawImage(self.popupImage, 120 - (self.popupImage.getWidth() >> 1), 160 - (self.popupImage.getHeight() >> 1), 20);
                            } else {
                                drawBackground(g);
                            }

                            int boardY = self.font.getHeight() * menu.getRows()[0].length;

                            boardY += 3;

                            boardY = 320 - boardY;

                            g.setColor(0xffffff);

                            self.drawPages(g, self.font, menu.getRows()[0], 0, boardY, 240, self.getTweenCurrent(), self.getTweenStep(), true, 3);
                            break;
                        }
                    }

                    self.drawMenu(g, (char[]) self.sceneDataA, (char[]) self.sceneDataB);
                    return;
                }

                // Play draws the game first, so a popup appears on top.
                case 8:
                    drawScreen(g);
                    if (this.finished) {
                        drawPopup(g);
                    }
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
                    // State 1 shows the splash centred on white, and state 2 draws nothing under
                    // the bar.
                    if (state == 2 || state == 1) {
                        if (state == 1) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 240, 320);

                            if (this.backgroundImage2 != null) {
                                g.drawImage(this.backgroundImage2, 120 - (this.backgroundImage2.getWidth() >> 1), 160 - (this.backgroundImage2.getHeight() >> 1), 20);
                            }
                        }
                    } else {
                        // All other loading states fill the screen with one colour.
                        g.setColor(6466536);
                        g.fillRect(0, 0, 240, 320);
                    }

                    // The value -65536 means nothing was queued, so neither bar nor caption is
                    // drawn.
                    int tween = getProgress();
                    if (tween != -65536) {
                        // The caption is text 1 for loading play (9 to 11) and for state 17 with
                        // exitPending, text 3 otherwise in 17, and text 2 for the rest; state 1
                        // has none.
                        if (state != 1) {
                            switch (state) {
                                default:
                                    text = getText(2, this.textA, 0);
                                    break;

                                case 17:
                                    if (this.exitPending) {
                                        text = getText(1, this.textA, 0);
                                        break;
                                    }

                                    text = getText(3, this.textA, 0);
                                    break;

                                case 9:
                                case 10:
                                case 11:
                                    text = getText(1, this.textA, 0);
                                    break;
                            }

                            g.setColor(0xFFFFFF);
                            this.font.drawChars(g, text, text.length, 120 - (this.font.charsWidth(text, text.length) >> 1), 272 - this.font.getHeight(), 20);
                        }

                        // The outline is 168 by 12 at (36, 273), and the fill starts 2 pixels
                        // inside it.
                        g.setColor(0);
                        g.drawRect(36, 273, 168, 12);

                        g.setColor(11206665);
                        g.fillRect(38, 275, RankingData.scale(10813440, tween) >> 16, 9);
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            // drawing errors are ignored
        }
    }








    private int focusIndex2;




    /**
     * Builds the menu for the current state and sets headerHeight (the page height), the scroll slot and
     * labelWidth from it.
     */
    public final Sprite createTable(int key) {
        Sprite menu = null;
        // Builds the current state's table and then derives the page height, the scroll slot and
        // labelWidth from it; paintScene relies on all three.
        int state = getCurrentState();
        int previousType = this.currentTable.getStyle();
        // States 1, 3 to 6, 15 and 16 build from buildMenu, state 7 builds the pause menu and
        // state 14 a one-entry scene; in other states menu stays null.
        if (state != 1 && state != 3 && state != 4 && state != 5 && state != 6 && state != 15 && state != 16) {
            if (state == 7) {
                menu = buildStateMenu(key);
            } else if (state == 14) {
                this.initScene(2, -3, this.getText(7, this.textA, 0), -3, -3, null, null);
                this.addEntry(2, 0, this.getText(62, this.labels2, 1), null, -1);
                menu = this.buildTable();
            }
        } else {
            menu = this.buildMenu(key);
        }
        // Page height is the screen less the titles (each one font line plus 3), one font line for
        // soft keys, and for style -9 the footer; one 16-pixel title gives 320 - 19 - 16 = 285.
        switch (menu.getStyle()) {
            case -9:
            case -8: {
                int headerSize = 0;
                if (menu.getTitles() != null) {
                    headerSize = this.font.getHeight() * menu.getTitles().length + 3 * menu.getTitles().length;
                }
                int footerSize = 0;
                if (menu.getStyle() == -9) {
                    footerSize = this.footerLines.length * (this.font.getHeight() + 3);
                }
                this.headerHeight = 320 - headerSize - this.font.getHeight() - footerSize;
                break;
            }
            case -7:
            case -6:
            case -5:
            case -2: {
                int headerSize = 0;
                if (menu.getTitles() != null) {
                    headerSize = this.font.getHeight() * menu.getTitles().length + 3 * menu.getTitles().length;
                }
                this.headerHeight = 320 - headerSize - this.font.getHeight();
                break;
            }
            case -4:
            case -3: {
                int headerSize = 0;
                if (menu.getTitles() != null) {
                    headerSize = this.font.getHeight() * menu.getTitles().length + 3 * menu.getTitles().length - 3;
                }
                // The paged styles count the titles without the last gap, so one title gives 320 -
                // 16 - 16 = 288.
                this.headerHeight = 320 - this.font.getHeight() - headerSize;
                break;
            }
            default:
                break;
        }

        // A previous table that was not a plain list had pushed a scroll slot, so that slot is
        // popped before a new one is pushed.
        if (previousType != -1 && previousType != -2 && previousType != -5 && previousType != -6) {
            this.popTween();
        }

        // Non-list styles push a scroll slot of 8 shorts in tweenData: [0] position, [1] visible
        // rows, [2] rows beyond a page, [3] row height, [4] item count, and [5] to [7] zero.
        if (menu.getStyle() != -1 && menu.getStyle() != -2 && menu.getStyle() != -5 && menu.getStyle() != -6) {
            int margin = this.font.getHeight() << 1;
            int usable = this.headerHeight - margin;
            int itemCount = menu.getItemCount();
            int rowHeight = this.font.getHeight() + 3;
            // tweenLevel starts at -1 (loading step 1), so the first slot is 0; it stops at 4, the
            // last of the 40 shorts.
            this.tweenLevel = Math.min(this.tweenLevel + 1, 4);
            // each scroll slot holds 8 shorts
            int slot = this.tweenLevel << 3;
            if (rowHeight != 0) {
                // Screens 49, 48, 34 and 9 show one row more than others. Usable 253 with rows of
                // 19 gives 13 there and 12 elsewhere, and 30 items then leave 17 or 18 rows to
                // scroll.
                int adjust = key != 49 && key != 48 && key != 34 && key != 9 ? 1 : 0;
                short visibleRows = (short) (usable / rowHeight - adjust);
                this.tweenData[slot + 1] = visibleRows;
                this.tweenData[slot + 2] = (short) (itemCount - visibleRows);
            } else {
                this.tweenData[slot + 2] = 0;
                this.tweenData[slot + 1] = 0;
            }

            this.tweenData[slot + 3] = (short) rowHeight;
            this.tweenData[slot + 4] = (short) itemCount;
            this.tweenData[slot] = 0;
            this.tweenData[slot + 5] = 0;
            this.tweenData[slot + 7] = 0;
            this.tweenData[slot + 6] = 0;
        }

        // labelWidth becomes the widest single label for stacked styles, and the widest row for
        // column styles.
        int maxWidth = 0;
        int type = menu.getStyle();
        if (type > -7 || type < -9) {
            for (int row = 0; row < menu.getRows().length; ++row) {
                for (int col = 0; col < menu.getRows()[row].length; ++col) {
                    maxWidth = Math.max(maxWidth, this.font.charsWidth(menu.getRows()[row][col], menu.getRows()[row][col].length));
                }
            }
        } else {
            for (int row = 0; row < menu.getRows().length; ++row) {
                int count = menu.getRows()[row].length;
                int rowWidth = 0;

                for (int col = 0; col < count; ++col) {
                    rowWidth += this.font.charsWidth(menu.getRows()[row][col], menu.getRows()[row][col].length);
                    if (col != count - 1) {
                        // Columns are joined with 6 pixels between them; for example, widths 60
                        // and 40 give 106.
                        rowWidth += 6;
                    }
                }

                maxWidth = Math.max(maxWidth, rowWidth);
            }
        }

        // labelWidth holds the widest measured text.
        this.labelWidth = maxWidth;
        // Screen 5 opened from another state makes state 5 the stack top, which runs transition.
        if (key == 5 && state != 5) {
            this.setStackTop(5);
        }

        return menu;
    }

    /**
     * Records which screen sent the request (hintIndex) and which screen the wait screen's help
     * command returns to (focusIndex2), then opens wait screen 22.
     */
    public final void setOffset(int hintIndex, int focusIndex2) {
        this.hintIndex = hintIndex;
        this.focusIndex2 = focusIndex2;
        this.loadScene(22);
    }

    /**
     * Touch input is ignored.
     */
    public final void pointerPressed(int x, int y) {
    }

    /**
     * Builds a two-column ranking row; (3, "Pre 3", 75900) gives "3 Pre 3" and "75900".
     */
    private static char[][] formatLabel(int number, char[] text, int value) {
        char[][] lines = new char[2][];
        StringBuffer buffer = new StringBuffer();
        buffer.append(number);
        buffer.append(" ");
        buffer.append(text);
        lines[0] = buffer.toString().toCharArray();
        lines[1] = String.valueOf(value).toCharArray();
        return lines;
    }

    /**
     * The layout code assumes this fixed 240x320 size throughout.
     */
    public int getHeight() {
        return 320;
    }


    /**
     * Holds menu state and turns a screen id into a Sprite made of one header plus its items.
     */
    public boolean dismissable;
    public int inputValue;

    private Object altAction;
    private Object backAction;

    private Object alternateRight;


    public int activeIndex;
    public boolean disabledB;
    public boolean[] answered;

    /** Builds the menu model for the given screen id; screens 22 and up need a session. */
    public final Sprite buildMenu(int screen) {
        prepareMenu();
        Sprite result = model;

        int i = 0;
        int textId;
        switch (screen) {
            case 0: {
                // Without languages the language screen is skipped and the bare model is returned.
                if (!hasLanguages()) {
                    return result;
                }
                initScene(0, -2, "Language".toCharArray(), -2, -3, selectCommand, cancelButton);
                i = 0;
                while (i < languageCount()) {
                    addEntry(0, i, languageName(i), null, -1);
                    ++i;
                }
                return buildTable();
            }
            case 45: {
                // Screen 45 is one paged text with dismiss and menu commands.
                initScene(45, -3, null, -2, -1, this.dismissButton, this.menuButton);
                addEntry(45, 0, this.getText(78, this.labels2, 1), null, -1);
                return this.buildTable();
            }
            case 47: {
                initScene(47, -2, this.getText(93, this.labels2, 1), -2, 5, this.selectCommand, this.cancelButton);
                for (i = 94; i <= 98; ++i) {
                    this.addEntry(47, 0, this.getText(i, this.labels2, 1), null, -1);
                }
                return this.buildTable();
            }
            case 48: {
                Object credits = this.creditRes;
                initScene(48, -8, this.getText(80, this.labels2, 1), -1, 5, credits, this.cancelButton);
                int labelId = 80;
                // Ten rows use label ids 81 to 90, each paired with text 29 (flag set) or text 30
                // for the flag that flagIndices maps to the row.
                for (int row = 0; row <= 9; ++row) {
                    ++labelId;
                    // row 6 is left out, but its label id is still consumed
                    if (row != 6) {
                        char[] label = this.getText(labelId, this.labels2, 1);
                        i = !this.answered[flagIndices[row]] ? 30 : 29;
                        char[] state = this.getText(i, this.textA, 0);
                        this.addEntry(48, row, new char[][]{label, state}, null, -1);
                    }
                }
                return this.buildTable();
            }
            case 49: {
                prepareMenu();
                char[] heading = this.getText(42, this.textA, 0);
                initScene(49, -8, heading, -2, -1, this.leftCommand, this.backAction);
                // Label ids 44 to 48 pair with infoLines[0] to infoLines[4] (finishLevel fills them), so it needs five
                // entries. Level 20 drops the first row. Example: level 20 while exiting shows 45
                // to 47 with infoLines[1] to infoLines[3].
                i = level == 20 ? 45 : 44;
                int current = this.entries[0].current;
                int total = this.entries[0].total;
                // The extra row 48 appears only when not exiting and when entry 0's current lies
                // strictly between 0 and total; current 3 of 10 shows labels 44 to 48.
                int last = !wantsExit && current > 0 && current != total ? 48 : 47;
                for (; i <= last; ++i) {
                    this.addEntry(49, 0, new char[][]{this.getText(i, this.textA, 0), infoLines[i - 44]}, null, -1);
                }
                return this.buildTable();
            }
            case 1: {
                this.initScene(1, -3, null, -2, -1, this.dismissButton, this.menuButton);
                char[][] args = new char[][]{Integer.toString(this.introDelay).toCharArray()};
                // Label 66 with sound on, 65 with it off. The delay count goes in as its single
                // argument.
                i = !this.soundEnabled ? 65 : 66;
                this.addEntry(1, 0, this.getText(i, this.labels2, 1), args, -1);
                Sprite menu = this.buildTable();
                // Screen 1 uses a 1000 delay, and getFrameDelay also slows frames to 1000 on this
                // scene.
                menu.setDelay(1000);
                return menu;
            }
            case 3: {
                this.initScene(3, -10, null, -3, -3, this.leftCommand, this.cancelButton);
                // Screens 3 and 4 show text 62 only when confirmed; screen 4's entry targets
                // screen 3.
                char[] text = this.confirmed ? this.getText(62, this.labels2, 1) : "".toCharArray();
                this.addEntry(3, 0, text, null, -1);
                Sprite menu = this.buildTable();
                menu.setDelay(600);
                menu.setTimeout(10000);
                return menu;
            }
            case 4: {
                this.initScene(4, -11, null, -3, -3, null, this.cancelButton);
                char[] text = this.confirmed ? this.getText(62, this.labels2, 1) : "".toCharArray();
                this.addEntry(4, 0, text, null, 3);
                Sprite menu = this.buildTable();
                menu.setDelay(600);
                menu.setTimeout(2000);
                return menu;
            }
            case 5: {
                initScene(5, -2, this.getText(72, this.labels2, 1), -2, 16, this.selectCommand, this.altAction);
                this.addEntry(5, 1, this.getText(63, this.labels2, 1), null, 47);
                // The online row appears only with a session outside demo mode; its label is 105
                // for SPR and NXT, -1 for CNG and 123 for others, and it leads to screen 35.
                if (this.hasSession() && !this.isOffline()) {
                    String platform = this.getOperatorCommunity();
                    i = platform.equals("SPR") ? 105 : (platform.equals("NXT") ? 105 : (this.getOperatorCommunity().equals("CNG") ? -1 : 123));
                    this.addEntry(5, 35, this.getText(i, this.labels2, 1), null, 35);
                }
                // A game in progress goes on (choice 0); a new game (choice 4) asks first (screen 18).
                if (this.isGameInProgress()) {
                    this.addEntry(5, 0, this.getText(75, this.labels2, 1), null, -1);
                }
                // The new-game row (choice 4) goes through the confirm screen 18 only while a game
                // is in progress.
                this.addEntry(5, 4, this.getText(76, this.labels2, 1), null, this.isGameInProgress() ? 18 : -1);
                this.hasLanguages();
                this.addEntry(5, 5, this.getText(64, this.labels2, 1), null, 6);
                if (this.catalogEnabled) {
                    this.addEntry(5, 6, this.getText(92, this.labels2, 1), null, 8);
                }
                // Without a session, row 9 leads to screen 9 and is labelled 70 or 112 depending
                // on contentEnabled.
                if (!this.hasSession()) {
                    i = !this.contentEnabled ? 112 : 70;
                    this.addEntry(5, 9, this.getText(i, this.labels2, 1), null, 9);
                }
                this.addEntry(5, 7, this.getText(80, this.labels2, 1), null, 48);
                this.addEntry(5, 8, this.getText(25, this.textA, 0), null, 11);
                this.addEntry(5, 10, this.getText(20, this.textA, 0), null, 16);
                return this.buildTable();
            }
            case 6: {
                this.initScene(6, -2, this.getText(64, this.labels2, 1), -2, 5, this.selectCommand, this.cancelButton);
                // Each option shows its current state as one of a pair of texts; the choice
                // numbers 1, 4 and 5 are the ones loadPage case 6 toggles.
                textId = !this.soundEnabled ? 28 : 27;
                char[] text = this.getText(textId, this.textA, 0);
                this.addEntry(6, 1, text, null, -1);
                textId = !GameBase.vibrationOn ? 38 : 37;
                text = this.getText(textId, this.textA, 0);
                this.addEntry(6, 4, text, null, -1);
                textId = !GameBase.animationsOn ? 40 : 39;
                text = this.getText(textId, this.textA, 0);
                this.addEntry(6, 5, text, null, -1);
                // The language row (choice 0) appears only when languages exist and opens screen
                // 17 from loadPage.
                if (this.hasLanguages()) {
                    this.addEntry(6, 0, this.getText(71, this.labels2, 1), null, -1);
                }
                return this.buildTable();
            }
            case 7:
                return result;

            case 8: {
                this.initScene(8, -3, null, -1, 5, this.dismissButton, this.menuButton);
                this.addEntry(8, 0, this.getText(67, this.labels2, 1), null, -1);
                return this.buildTable();
            }
            case 11: {
                // Screen 11 is the help menu; it starts with selection 5.
                return createTable(screen, 5);
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                return createTable(screen, 11);

            }
            case 16: {
                initScene(16, -3, null, -1, 5, this.dismissButton, this.menuButton);
                this.addEntry(16, 0, this.getText(74, this.labels2, 1), null, -1);
                return this.buildTable();
            }
            case 17: {
                if (!hasLanguages()) {
                    return result;
                }
                initScene(17, -2, this.getText(71, this.labels2, 1), -2, 6, this.selectCommand, this.cancelButton);
                i = 0;
                while (i < languageCount()) {
                    addEntry(17, i, languageName(i), null, -1);
                    ++i;
                }
                return buildTable();
            }
            case 9: {
                // Screens 9 and 10 both list the local top ten; 10 has no right command.
                return createScoreMenu(9, this.leftCommand, -1, this.cancelButton, 5);

            }
            case 10: {
                return createScoreMenu(10, this.leftCommand, -2, null, -3);

            }
            case 18: {
                initScene(18, -3, null, -1, 5, this.dismissButton, this.menuButton);
                addEntry(18, 0, this.getText(69, this.labels2, 1), null, -1);
                return buildTable();
            }
            case 19: {
                char[] shown;
                char[] typed = this.inputText;
                // While the name is still open for input, a cursor character is appended: '_' with
                // caps lock, a space without.
                if (!isInputComplete()) {
                    shown = new char[typed.length + 1];
                    System.arraycopy(typed, 0, shown, 0, typed.length);
                    i = typed.length;
                    int cursor = this.capsLock ? 95 : 32;
                    shown[i] = (char) cursor;
                } else {
                    shown = typed;
                }
                // An empty name gets no left command and offers cancel; once text exists, left
                // selects and right (alternateRight) deletes the last character.
                int style = this.inputText.length != 0 ? -1 : -3;
                Object left = this.inputText.length == 0 ? null : this.selectCommand;
                Object right = this.inputText.length == 0 ? this.cancelButton : this.alternateRight;
                this.initScene(19, -5, null, style, -1, left, right);
                addEntry(19, 0, getText(68, this.labels2, 1), null, -1);
                addEntry(19, 1, shown, null, -1);
                return buildTable();
            }
            case 20: {
                initScene(20, -3, null, -2, -3, this.leftCommand, this.cancelButton);
                addEntry(20, 0, this.getText(73, this.labels2, 1), null, -1);
                return this.buildTable();
            }

        }
        // Screens 22 and up exist only when getOperatorCommunity is non-null.
        if (hasSession()) {
            switch (screen) {
                case 22: {
                    // The wait screen offers helpRes only when setOffset gave a return screen,
                    // that is when focusIndex2 is not -1.
                    int style = this.focusIndex2 == -1 ? -3 : -1;
                    Object right = this.focusIndex2 == -1 ? null : this.helpRes;
                    this.initScene(22, -3, null, -3, style, null, right);
                    this.addEntry(22, 0, this.getText(58, this.textA, 0), null, -1);
                    Sprite menu = this.buildTable();
                    menu.setTimeout(60000);
                    return menu;
                }
                case 25: {
                    String platform = this.getOperatorCommunity();
                    // Most communities enter a single name; CNG, SPR and NXT enter the name here
                    // and a second field on screen 26.
                    if (!platform.equals("CNG") && !platform.equals("SPR") && !platform.equals("NXT")) {
                        char[] typed = this.inputText;
                        char[] shown = typed;
                        if (!isInputComplete()) {
                            shown = new char[typed.length + 1];
                            System.arraycopy(typed, 0, shown, 0, typed.length);
                            i = typed.length;
                            int cursor = this.capsLock ? 95 : 32;
                            shown[i] = (char) cursor;
                        }
                        char[] heading = this.getText(101, this.labels2, 1);
                        Object left = this.inputText.length != 0 ? this.leftCommand : null;
                        Object right = this.inputText.length != 0 ? this.alternateRight : this.cancelButton;
                        this.initScene(25, -5, heading, -1, -1, left, right);
                        this.addEntry(25, 1, this.getText(102, this.labels2, 1), null, -1);
                        this.addEntry(25, 2, shown, null, -1);
                        Sprite menu = this.buildTable();
                        menu.setSelected(0);
                        return menu;
                    } else {
                        char[] typed = this.inputText;
                        char[] shown = typed;
                        if (!isInputComplete()) {
                            shown = new char[typed.length + 1];
                            System.arraycopy(typed, 0, shown, 0, typed.length);
                            i = typed.length;
                            int cursor = !this.capsLock ? 32 : 95;
                            shown[i] = (char) cursor;
                        }
                        // The second field (compositionText) is shown read-only below the name.
                        char[] name = this.compositionText;
                        char[] heading = this.getText(101, this.labels2, 1);
                        Object left = this.inputText.length == 0 ? null : this.leftCommand;
                        Object right = this.inputText.length != 0 ? this.alternateRight : this.cancelButton;
                        this.initScene(25, -5, heading, -1, -1, left, right);
                        this.addEntry(25, 1, this.getText(102, this.labels2, 1), null, -1);
                        if (shown.length == 0) {
                            this.addEntry(25, 2, new char[0], null, -1);

                        } else {
                            this.addEntry(25, 2, shown, null, -1);
                        }
                        this.addEntry(25, 3, this.getText(103, this.labels2, 1), null, -1);
                        if (name.length == 0) {
                            this.addEntry(25, 4, new char[0], null, -1);
                        } else {
                            this.addEntry(25, 4, name, null, -1);
                        }
                        return this.buildTable();
                    }
                }
                case 32: {
                    // Screen 32 is a plain notice with the data command on the left.
                    this.initScene(32, -3, null, -2, -3, this.dataRes, this.cancelButton);
                    this.addEntry(32, 0, this.getText(118, this.labels2, 1), null, -1);
                    return this.buildTable();
                }
                case 30: {
                    // The rating screen offers choices 0 to 9; loadPage sends 10 - choice as the
                    // rating, so choice 0 sends 10.
                    if (!this.getOperatorCommunity().equals("IPC")) {
                        String platform = this.getOperatorCommunity();
                        if (!platform.equals("SPR") && !platform.equals("NXT")) {
                            this.initScene(30, -2, this.getText(116, this.labels2, 1), -2, 35, this.selectCommand, this.cancelButton);
                            this.addEntry(30, 0, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 1, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 2, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 3, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 4, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 5, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 6, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 7, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 8, this.getText(-1, this.labels2, 1), null, -1);
                            this.addEntry(30, 9, this.getText(-1, this.labels2, 1), null, -1);
                        } else {
                            this.initScene(30, -2, this.getText(116, this.labels2, 1), -2, 35, this.selectCommand, this.cancelButton);
                            this.addEntry(30, 0, this.getText(132, this.labels2, 1), null, -1);
                            this.addEntry(30, 1, this.getText(133, this.labels2, 1), null, -1);
                            this.addEntry(30, 2, this.getText(134, this.labels2, 1), null, -1);
                            this.addEntry(30, 3, this.getText(135, this.labels2, 1), null, -1);
                            this.addEntry(30, 4, this.getText(136, this.labels2, 1), null, -1);
                            this.addEntry(30, 5, this.getText(137, this.labels2, 1), null, -1);
                            this.addEntry(30, 6, this.getText(138, this.labels2, 1), null, -1);
                            this.addEntry(30, 7, this.getText(139, this.labels2, 1), null, -1);
                            this.addEntry(30, 8, this.getText(140, this.labels2, 1), null, -1);
                            this.addEntry(30, 9, this.getText(141, this.labels2, 1), null, -1);
                        }
                    } else {
                        // IPC lists only choices 5 to 9.
                        this.initScene(30, -2, this.getText(116, this.labels2, 1), -2, 35, this.selectCommand, this.cancelButton);
                        this.addEntry(30, 5, this.getText(127, this.labels2, 1), null, -1);
                        this.addEntry(30, 6, this.getText(128, this.labels2, 1), null, -1);
                        this.addEntry(30, 7, this.getText(129, this.labels2, 1), null, -1);
                        this.addEntry(30, 8, this.getText(130, this.labels2, 1), null, -1);
                        this.addEntry(30, 9, this.getText(131, this.labels2, 1), null, -1);
                    }
                    result = this.buildTable();
                    // CNG starts with choice 5 selected.
                    if (this.getOperatorCommunity().equals("CNG")) {
                        result.setSelected(5);
                    }
                    break;
                }
                case 24: {
                    // The first row (choice 0) leads to name entry 25 and the second goes back;
                    // its label depends on the community.
                    this.initScene(24, -2, this.getText(120, this.labels2, 1), -1, -3, this.leftCommand, this.cancelButton);
                    String platform = this.getOperatorCommunity();
                    if (platform.equals("SPR") || platform.equals("NXT")) {
                        this.addEntry(24, 0, this.getText(100, this.labels2, 1), null, -1);
                    } else if (this.getOperatorCommunity().equals("CNG")) {
                        this.addEntry(24, 0, this.getText(-1, this.labels2, 1), null, -1);
                    } else {
                        this.addEntry(24, 0, this.getText(124, this.labels2, 1), null, -1);
                    }
                    this.addEntry(24, 1, this.getText(122, this.labels2, 1), null, -1);
                    return this.buildTable();
                }
                case 23: {
                    // The welcome shows the server's message when one is held, otherwise the
                    // stored title text.
                    this.initScene(23, -3, this.getText(121, this.labels2, 1), -1, -3, this.selectCommand, null);
                    this.addEntry(23, 0, this.message != null ? this.message : this.getTitleText(false), null, -1);
                    return this.buildTable();
                }

                case 42: {
                    this.initScene(42, -3, null, -1, -1, this.dismissButton, this.menuButton);
                    // CNG reads label 144 from textA, others 59.
                    i = !this.getOperatorCommunity().equals("CNG") ? 59 : 144;
                    this.addEntry(42, 0, this.getText(i, this.textA, 0), null, -1);
                    return this.buildTable();
                }
                case 43: {
                    this.initScene(43, -3, null, -2, -3, this.leftCommand, null);
                    this.addEntry(43, 0, this.getText(56, this.textA, 0), null, -1);
                    return this.buildTable();
                }
                case 44: {
                    this.initScene(44, -3, null, -2, -3, this.leftCommand, null);
                    // The error screen shows the server's message or text 57.
                    if (this.message != null) {
                        this.addEntry(44, 0, this.message, null, -1);
                    } else {
                        this.addEntry(44, 0, this.getText(57, this.textA, 0), null, -1);
                    }
                    return this.buildTable();
                }
                case 26: {
                    String platform = this.getOperatorCommunity();
                    if (!platform.equals("CNG") && !platform.equals("SPR") && !platform.equals("NXT")) {
                        break;
                    }
                    char[] name = this.compositionText;
                    // shownName is one char longer than compositionText, and its last char is the '_'
                    // (95) cursor.
                    char[] shownName = new char[name.length + 1];
                    System.arraycopy(name, 0, shownName, 0, name.length);
                    shownName[shownName.length - 1] = 95;
                    char[] typed = this.inputText;
                    char[] heading = this.getText(101, this.labels2, 1);
                    Object left = this.compositionText.length == 0 ? null : this.selectCommand;
                    Object right = this.compositionText.length != 0 ? this.alternateRight : this.cancelButton;
                    this.initScene(26, -6, heading, -1, -1, left, right);
                    this.addEntry(26, 1, this.getText(102, this.labels2, 1), null, -1);
                    if (typed.length == 0) {
                        this.addEntry(26, 2, new char[0], null, -1);
                    } else {
                        this.addEntry(26, 2, typed, null, -1);
                    }
                    this.addEntry(26, 3, this.getText(103, this.labels2, 1), null, -1);
                    if (shownName.length == 0) {
                        this.addEntry(26, 4, new char[0], null, -1);
                    } else {
                        this.addEntry(26, 4, shownName, null, -1);
                    }
                    Sprite menu = this.buildTable();
                    menu.setSelected(3);
                    return menu;
                }
                case 27: {
                    String platform;
                    char[] text;
                    int target = 25;
                    text = this.message;
                    // A messageType from -39 to 0 replaces the server text with a fixed community
                    // text and no target; any other type keeps the server text and targets name
                    // entry 25.
                    if (this.messageType <= 0 && this.messageType > -40) {
                        platform = this.getOperatorCommunity();
                        target = -1;
                        if (platform.equals("SPR") || platform.equals("NXT")) {
                            text = this.getText(104, this.labels2, 1);
                        } else if (this.getOperatorCommunity().equals("CNG")) {
                            text = this.getText(-1, this.labels2, 1);
                        } else {
                            text = this.getText(125, this.labels2, 1);
                        }
                    }
                    this.initScene(27, -3, null, -2, -3, this.leftCommand, null);
                    this.addEntry(27, 0, text, null, target);
                    return this.buildTable();
                }
                case 28: {
                    this.initScene(28, -3, null, -2, -3, this.leftCommand, null);
                    String platform = this.getOperatorCommunity();
                    if (platform.equals("SPR") || platform.equals("NXT")) {
                        this.addEntry(28, 0, this.getText(-1, this.labels2, 1), null, -1);
                    } else if (this.getOperatorCommunity().equals("CNG")) {
                        this.addEntry(28, 0, this.getText(-1, this.labels2, 1), null, -1);
                    } else if (this.getOperatorCommunity().equals("IPC")) {
                        this.addEntry(28, 0, this.getText(126, this.labels2, 1), null, -1);
                    }
                    return this.buildTable();
                }
                case 29: {
                    this.initScene(29, -3, null, -2, -3, this.leftCommand, this.cancelButton);
                    this.addEntry(29, 0, this.message, null, -1);
                    return this.buildTable();
                }
                case 31: {
                    // lastValue selects the confirmation text by community: SPR and NXT add 132,
                    // IPC adds 122, others subtract 1; rating index 2 on SPR gives text 134.
                    textId = this.lastValue;
                    char[][] args = new char[1][];
                    if (this.getOperatorCommunity().equals("SPR") || this.getOperatorCommunity().equals("NXT")) {
                        textId += 132;
                    } else if (this.getOperatorCommunity().equals("IPC")) {
                        textId += 122;
                    } else {
                        --textId;
                    }
                    args[0] = this.getText(textId, this.labels2, 1);
                    // Screen 31 offers the data command on the left and cancel on the right.
                    this.initScene(31, -3, null, -2, 30, this.dataRes, this.cancelButton);
                    this.addEntry(31, 0, this.getText(117, this.labels2, 1), args, -1);
                    return this.buildTable();
                }
                case 33: {
                    this.initScene(33, -3, null, -2, -3, this.leftCommand, this.cancelButton);
                    this.addEntry(33, 0, this.getText(113, this.labels2, 1), null, -1);
                    return this.buildTable();
                }
                case 34: {
                    this.initScene(34, -9, this.getText(112, this.labels2, 1), -1, 35, this.creditRes, this.cancelButton);
                    // Ranking rows are numbered from 1, and an empty ranking shows text 119
                    // instead.
                    if (this.ranking.scoreCount != 0) {
                        int count = this.ranking.scoreCount;
                        i = 0;
                        while (i < count) {
                            this.addEntry(34, i + 1, formatLabel(i + 1, this.ranking.scoreNames[i].toCharArray(), this.ranking.scores[i]), null, -1);
                            ++i;
                        }
                    } else {
                        this.addEntry(34, 0, this.getText(119, this.labels2, 1), null, -1);
                    }
                    // The footer shows the player's rank through text 142, or text 143 when the
                    // rank is 0.
                    if (this.ranking.playerRank != 0) {
                        char[][] args = {new StringBuffer().append("").append(this.ranking.playerRank).toString().toCharArray()};
                        this.footerLines = GameView.splitLines(this.font, this.getText(142, this.labels2, 1), 240, args);
                    } else {
                        this.footerLines = GameView.splitLines(this.font, this.getText(143, this.labels2, 1), 240, null);
                    }
                    return this.buildTable();
                }
                case 35: {
                    String platform = this.getOperatorCommunity();
                    // The community menu's title follows the same community rule as main-menu row
                    // 35.
                    textId = !platform.equals("SPR") ? (!platform.equals("NXT") ? (!this.getOperatorCommunity().equals("CNG") ? 123 : -1) : 105) : 105;
                    this.initScene(35, -2, this.getText(textId, this.labels2, 1), -2, 5, this.selectCommand, this.cancelButton);
                    this.addEntry(35, 0, this.getText(106, this.labels2, 1), null, -1);
                    this.addEntry(35, 1, this.getText(110, this.labels2, 1), null, -1);
                    platform = this.getOperatorCommunity();
                    // SPR and NXT add choice 3 (text 108), SPR also choice 2, and CNG adds choice
                    // 3 with text 107.
                    if (platform.equals("SPR") || platform.equals("NXT")) {
                        this.addEntry(35, 3, this.getText(108, this.labels2, 1), null, -1);
                        if (this.getOperatorCommunity().equals("SPR")) {
                            this.addEntry(35, 2, this.getText(111, this.labels2, 1), null, -1);
                        }
                    } else if (this.getOperatorCommunity().equals("CNG")) {
                        this.addEntry(35, 3, this.getText(107, this.labels2, 1), null, -1);
                    }
                    return this.buildTable();
                }
                case 36: {
                    String platform = this.getOperatorCommunity();
                    if (!platform.equals("SPR") && !platform.equals("NXT") && !platform.equals("CNG")) break;
                    this.initScene(36, -3, null, -3, 35, null, this.cancelButton);
                    this.addEntry(37, 0, this.getText(109, this.labels2, 1), null, -1);
                    return this.buildTable();
                }
                case 37: {
                    String platform = this.getOperatorCommunity();
                    if (!platform.equals("SPR") && !platform.equals("NXT") && !platform.equals("CNG")) break;
                    this.initScene(37, -3, this.getText(108, this.labels2, 1), -3, 35, null, this.cancelButton);
                    StringBuffer buffer = new StringBuffer();
                    // Builds text 114, a blank line, then the items: a space before the first and
                    // commas between, so items A and B give " A,B".
                    buffer.insert(0, this.getText(114, this.labels2, 1));
                    buffer.append("\n\n");
                    int index = 0;
                    while (index < GameView.itemList.size()) {
                        String item = (String) GameView.itemList.elementAt(index);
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
                    this.addEntry(37, 0, text, null, -1);
                    return this.buildTable();
                }
                case 38: {
                    String platform = this.getOperatorCommunity();
                    if (!platform.equals("SPR") && !platform.equals("NXT") && !platform.equals("CNG")) break;
                    this.initScene(38, -3, null, -3, 35, null, this.cancelButton);
                    this.addEntry(38, 0, this.getText(115, this.labels2, 1), null, -1);
                    return this.buildTable();
                }
            }
        }
        // Session screens that do not apply to the community break out of the switch and return
        // the bare model.
        return result;
    }


	/**
	 * When set, loadResources keeps the player's total instead of copying difficulty, and clears
	 * the flag afterwards.
	 */
	public boolean checked;
	public boolean suspended;
	public int itemCount;
	/**
	 * Parallel to scoreNames and kept in descending order by finishLevel.
	 */
	private int[] highScores;
	/**
	 * 17 when turnDelay is positive, else 18, chosen by setTurnPhase when a turn is needed.
	 */
	private int turnAction;
	private int lastScore;
	private int tickCount;
	private int scrollOffset;
	private int scrollTarget;
	/**
	 * Place (1 to 10) of the last finished score, or -1 when it did not enter the table.
	 */
	private int newRank;
	private int animTimer;
	private int blinkTimer;
	private int progressBase;
	private boolean queueDone;
	/**
	 * drawItemBackground shows checkedIcon when the selected choice's flag is set, and
	 * uncheckedIcon on item 48 otherwise.
	 */
	private Image checkedIcon;
	private Image uncheckedIcon;
	private Sprite items;
	private int[] lastTimes;
	private Object headerRight;
	private Object headerLeft;
	private boolean altTitle;
	/**
	 * The value 1 adds 20 to updatePiece's z steps and skips the speed overrides of stages 6 and
	 * 14.
	 */
	private int speedBoost;
	private int stepZ;
	private Object pendingText;
	/**
	 * Steps between the active side's heading and board2.directions[2], never more than 8
	 * (setTurnPhase).
	 */
	private int turnAmount;
	private int turnDelay;
	private char[] inputBuffer;
	/**
	 * Name stored with the game and entered in the high scores; finishLevel writes "DEFAULT" when
	 * it is empty.
	 */
	private char[] pendingName;
	/**
	 * Base for the reel's vertical scroll in updateScroll2; loadResources sets it to 320.
	 */
	private int counter2;
	/**
	 * Landing tables of 28 entries each, filled from the level pack by loadCells and indexed by
	 * cursorX.
	 */
	private int[] cellsA;
	private char[] bodyText;
	private int[] cellsB;
	private char[] footerText;
	private int[] cellsC;
	private char[] titleText;
	private int[] cellsD;
	private int[] cellsE;
	/**
	 * Endpoints of the segment that tickPhase tests against limits: pairA holds x values, pairB y
	 * values.
	 */
	private int[] pairA;
	private int[] pairB;
	/**
	 * Compared with 2 and 5 in canMove, pickColumn and updatePiece; with 2 the piece moves along z
	 * unless the side's direction is 3, where the axes swap.
	 */
	public int controlMode;
	public boolean inputLocked;
	public boolean redrawAll;
	public int lastLevel2;
	/**
	 * The board (also carrier) holding per-side directions and projection; loadResources creates
	 * it once.
	 */
	public RankingData board2;
	/**
	 * The tower: slots are rows with three parts each, count is the height, and held is the block
	 * carried to the top.
	 */
	public RankingData activeReel;
	/**
	 * Drives the falling background objects, and the row drop in stage 18.
	 */
	public RankingData leftPad;
	/**
	 * While locked, it routes keys through its expected-key logic in sleepFrame.
	 */
	public RankingData hud;
	public boolean forceAdvance;
	public boolean airborne;
	public int subMode;
	public int turnPhase;
	public boolean animating;
	public int speedLevel;
	public int timer;
	public char[] label;
	public int cursorRow;
	/**
	 * Current tower row, written with cursorRow by updateScroll2; changeState stage 5 also sets it
	 * to 2 or 5.
	 */
	public int columnCount;

	/**
	 * Resets everything for the level in super.level: popup geometry, grids, board, reel and both
	 * entries. The final calls need the grids and board2 in place, because changeState(3),
	 * refreshCursor and updatePiece read them.
	 */
	public final void prepareLevel() {
		frameCount = 0;
		finished = false;
		airborne = false;
		active = false;
		// The popup is 224 wide, so menuOffsetX is 8 and padding is 9.
		rowCount = 224;
		menuOffsetX = (240 - rowCount) >> 1;
		padding = rowCount / 23;
		lives = 213;
		margin = 32;
		this.bigFont = largeFont;
		// The award strip holds seven cells side by side.
		if (RankingData.iconStrip != null) {
			cellWidth = (RankingData.iconStrip.image.getWidth() / 7);
			imageHeight = RankingData.iconStrip.image.getHeight();
		}
		// margin grows to the header sprite's height minus 1 when that is larger than 32.
		if (RankingData.headerSprite != null) {
			margin = margin < RankingData.headerSprite.image.getHeight() - 1 ? RankingData.headerSprite.image
					.getHeight() - 1
					: margin;
		}

		labelCount = -1;
		this.itemCount = 0;
		this.dirty = false;
		this.chosenIndex = -1;
		// The hud shows only on level 0.
		hud.setVisible(false);
		if (super.level == 0) {
			hud.setVisible(true);
		}
		// The level counter text, for example "3/18".
		label = new StringBuffer().append(super.level).append("/")
				.append(18).toString().toCharArray();
		leftPad.setTheme(GameBase.levelThemes[super.level]);
		updateScroll2(0);
		board2.setGeometry(1875, 2368, 1507328, 737280,
				475136, 16);

		// Rows 0 and 1 of spriteGrid get three x positions, each row lower than the last; column 3
		// and row 2 start at the origin.
		int rowY = -859490;
		if (this.spriteGrid == null) {
			this.spriteGrid = new RankingData[3][4];

			for (int row = 0; row < 3; ++row) {
				for (int col = 0; col < 4; ++col) {
					this.spriteGrid[row][col] = new RankingData(0, 0, 0);
				}
			}
		}

		for (int row = 0; row < 2; ++row) {
			this.spriteGrid[row][0].setPosition(-1459000, rowY, 0);
			this.spriteGrid[row][1].setPosition(0, rowY, 0);
			this.spriteGrid[row][2].setPosition(1459000, rowY, 0);
			this.spriteGrid[row][3].setPosition(0, 0, 0);

			rowY -= 859490;
		}

		for (int col = 0; col < 4; ++col) {
			this.spriteGrid[2][col].setPosition(0, 0, 0);
		}

		// cellGrid is created on first use and zeroed on later levels.
		if (this.cellGrid == null) {
			this.cellGrid = new RankingData[3][4];

			for (int row = 0; row < 3; ++row) {
				for (int col = 0; col < 4; ++col) {
					this.cellGrid[row][col] = new RankingData(false,
							false, false, false, false, false);
				}
			}
		} else {
			for (int row = 0; row < 3; ++row) {
				for (int col = 0; col < 4; ++col) {
					this.cellGrid[row][col].setPosition(0, 0, 0);
				}
			}
		}

		board2.setMode(1);
		board2.setSpeed(3);
		board2.setBounds(1, 8);
		board2.reset();
		activeReel.clear();
		activeReel.loadLevel(super.level);

		// Entry 0 is the player and entry 1 is automated, and both get 3 tries.
		for (int index = 0; index < 2; ++index) {
			MoveChooser entry = this.entries[index];
			boolean automated = false;

			if (index == 1) {
				automated = true;
			}

			entry.roundScore = 0;
			entry.automated = automated;
			entry.tries = 3;
			entry.maxTries = 3;
			entry.ready = false;
			entry.streak = 0;
			entry.moveTotal = 0;
			entry.bonus = 0;
			if (automated) {
				entry.setAutomated(true);
			}
		}

		// Level 0 clears all popup flags, the bonus counter and the checksum.
		if (super.level == 0) {
			selectMenuForState(false);
			RankingData.bonusCounter = 0;
			this.checksum = 0;
		}

		setTurnPhase(0);
		this.activeReel.posX = 0;
		this.activeIndex = 0;
		refreshDisplay();
		this.entries[0].showingScore = false;
		this.entries[1].showingScore = false;
		// State 3 is entered after turn phase 0 and before resetCursor; refreshDisplay runs again
		// after the cursor moves.
		changeState(3);
		this.resetCursor(false);
		refreshDisplay();
		this.setTurnPhase(0);
		refreshCursor();
		this.updatePiece();
		super.screen.begin();
	}

	/**
	 * Creates the long-lived game objects once, guarded by board2 being null. State 9's
	 * releaseResources clears board2, so the next load rebuilds them all.
	 */
	public final void loadResources() {
		inputLocked = false;
		redrawAll = false;
		if (this.board2 == null) {
			this.leftPad = new RankingData(this);
			this.hud = new RankingData(this, false);
			this.activeReel = new RankingData(false, false);
			RankingData reel = this.activeReel;
			reel.count = 0;
			// The reel has 55 row slots and 54 loose parts.
			reel.slots = new RankingData[55];
			reel.cells = new RankingData[54];
			// The empty cell and the two tiles are shared statics used by every row.
			RankingData empty = new RankingData(false, false,
					false, false);
			RankingData.emptyCell = empty;
			empty.posY = 0;
			empty.index = 0;
			empty.count = 0;
			RankingData.upperTile = new RankingData(false, false,
					false, false);
			RankingData.lowerTile = new RankingData(false, false,
					false, false);
			RankingData.upperTile.init();
			RankingData.lowerTile.init();
			RankingData.upperTile.loadTheme(GameBase.levelThemes[super.level], true, false);
			RankingData.lowerTile.loadTheme(GameBase.levelThemes[super.level], false, true);
			for (int i = 0; i < 54; ++i) {
				reel.cells[i] = new RankingData(false, false,
						false, false);
				reel.cells[i].init();
			}

			// Each row slot holds three parts and three flags.
			for (int i = 0; i < 55; ++i) {
				reel.slots[i] = new RankingData(false, false,
						false);
				RankingData slot = reel.slots[i];
				slot.index = i;
				slot.cells = new RankingData[3];
				slot.posZ = 0;
				slot.flags = new boolean[3];
			}

			reel.owner = this;
			// baseY is 320 * 7 / 8 = 280.
			RankingData.baseY = 320 * 7 / 8;
			reel.flags = new boolean[3];

			for (int i = 0; i < 3; ++i) {
				reel.flags[i] = false;
			}

			reel.values = new int[3];
			// Each board array holds one value per side plus a third entry, the one read as
			// directions[2].
			this.board2 = new RankingData();
			RankingData layout = this.board2;
			layout.directions = new int[3];
			layout.offsets = new int[3];
			layout.speeds = new int[3];
			layout.steps = new int[3];
			layout.values = new int[3];
			layout.limits = new int[3];
			layout.timers = new int[3];
			layout.targets = new int[3];
			layout.owner = this;
			// The camera is the carrier that tickPhase and the cursor read; its headings are its directions.
			this.carrier = layout;
			layout.headings = layout.directions;
			this.cursor = new RankingData(0, 0, 0);
			// The piece under the cursor is the tower's: its side types and its entry's weight.
			this.currentPiece = this.leadPiece = reel;

			// The screen object shares board2 as its linked board.
			super.screen = new RankingData(false);
			RankingData game = super.screen;
			game.owner = this;
			game.linkedBoard = this.board2;
			game.values = new int[3];
			game.locked = false;

			MoveChooser.game = this;
			// Four slots, of which the first two get a MoveChooser.
			this.entries = new MoveChooser[4];

			for (int i = 0; i < 2; ++i) {
				this.entries[i] = new MoveChooser();
				MoveChooser entry = this.entries[i];
				entry.weight = new int[7];
				entry.skill = 0;
				// Entries play with skill 1 when animations are on.
				if (GameBase.animationsOn) {
					entry.skill = 1;
				}

				entry.candidates = new int[2][54];
			}

			// A saved total carries into the new player unless checked is set.
			if (this.difficulty > 0 && !this.checked) {
				this.entries[0].totalScore = this.difficulty;
			}

			this.checked = false;
			this.activeIndex = 0;
			// The history arrays are the same objects as lastTimes and altTimes.
			this.historyKeys = this.lastTimes = new int[10];
			this.historyValues = this.altTimes = new int[10];
			this.active = false;
			this.cursorX = 0;
			this.cursorY = this.cursorX;
			// columnCount is 320, below 669, so counter2 becomes 320 and lastPlayed 0.
			this.columnCount = 320;
			if (this.columnCount > 669) {
				this.counter2 = this.columnCount - 40;
				this.lastPlayed = this.counter2 - 669;
				this.columnCount = 669;
			} else {
				this.counter2 = this.columnCount;
				this.lastPlayed = 0;
			}

			this.finished = false;
			this.cellsA = new int[28];
			this.cellsB = new int[28];
			this.cellsC = new int[28];
			this.cellsD = new int[28];
			this.cellsE = new int[28];
			this.pairA = new int[2];
			this.pairB = new int[2];
			this.limits = new int[4];
		}

	}

	/**
	 * Moves the cursor to a tower row: it stores the row, picks the side from its parity and
	 * recomputes the reel's scroll; the background pad scrolls one line in the same direction.
	 */
	private void updateScroll2(int cursorRow) {
		this.columnCount = this.cursorRow = cursorRow;
		// Even rows belong to side 0 and odd rows to side 1.
		int line = (cursorRow & 1) == 0 ? 0 : 1;
		this.activeSide = line;
		RankingData caret = this.activeReel;
		int previousScroll = caret.scrollY;
		int currentRow = caret.owner.cursorRow;
		int rowOffset = 0;
		// Towers over 10 rows scroll: near the top (row > count - 3) or in mode 8 they show the
		// last rows, otherwise they keep the row 7 rows from the view's base.
		if (caret.count > 10) {
			if (GameBase.animationsOn && caret.owner.gameMode == 15
					&& caret.owner.turnPhase == 3)
				rowOffset = -7;
			else if (caret.count - currentRow + 4 < 7
					|| caret.owner.gameMode == 8)
				rowOffset = caret.count - 14 + 4;
			else {
				// Example: row 12 of a 20-row tower gives offset 5, so scrollY is 320 * 13 / 14 +
				// 65 = 297 + 65 = 362.
				rowOffset = currentRow - 7;
				if (rowOffset < 0)
					rowOffset = 0;
			}
		}

		caret.scrollY = caret.owner.counter2 * 13 / 14 + rowOffset * 13;
		// At row 0 and at row count - 2 the pad snaps to fixed positions rather than stepping.
		if (caret.scrollY < previousScroll) {
			caret.owner.leftPad.scrollY -= caret.owner.leftPad.lineHeight;
			if (currentRow == 0)
				caret.owner.leftPad.scrollY = RankingData.scrollOrigin;
		} else if (caret.scrollY > previousScroll) {
			caret.owner.leftPad.scrollY += caret.owner.leftPad.lineHeight;
			if (currentRow == caret.owner.activeReel.count - 2)
				caret.owner.leftPad.scrollY = RankingData.scrollOrigin
						+ (caret.owner.activeReel.count - 9) * caret.owner.leftPad.lineHeight;
		}

	}

	/**
	 * Puts the reel's cursor sprite over the chosen part, lifted 16 pixels for each row between
	 * the reel's posY row and currentRow + 1.
	 */
	private final void placeCursor() {
		int row = activeReel.posY;
		int x = cellGrid[row][activeReel.index].posX >> 16;
		// The lift is computed in 16.16; currentRow 4 and posY 1 lift it 64 pixels.
		int y = cellGrid[row][activeReel.index].posY + (-16 * (activeReel.currentRow + 1 - row) << 16) >> 16;
		activeReel.cursorSprite.moveTo(x, y);
	}

	/**
	 * Sets the hub piece's per-frame offset (stepX or stepZ) from the stage, the active side's
	 * direction, controlMode and whether the side is reversed, then moves the hub and the cursor.
	 */
	private void updatePiece() {
		// The local gameMode is the stage, not the gameMode field.
		int gameMode = this.stage;
		int side = this.activeSide;
		int direction = this.board2.directions[side];
		int controlMode = this.controlMode;
		boolean reversed = this.board2.isReversed(side);
		speedLevel = 1;
		int boost = 0;
		// Base speed level is 1, or 0 with controlMode 2; stages 6 and 14 override it unless
		// boosted.
		if (controlMode == 2) {
			speedLevel = 0;
		}
		if (speedBoost == 1) {
			boost = 20;
		}
		// Automatic stages take speedLevel from the auto tables by board position and return with
		// no motion and no repositioning.
		if (gameMode == 6 && subMode == 1 || gameMode == 15 && turnPhase == 5) {
			speedLevel = RankingData.autoSteps[this.board2.posX];
			if (this.controlMode == 2) {
				speedLevel = RankingData.autoStepsAlt[this.board2.posX];
			}
			stepX = 0;
			this.stepZ = 0;
			return;
		}
		// Stage 8 only chooses speed 13 or 14 by the row's direction and keeps the previous step
		// values.
		if (gameMode != 8) {
			// Direction 3 swaps which axis each control mode moves and flips the sign used for
			// reversed sides.
			if (direction != 3) {
				if (controlMode == 2) {
					if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
						speedLevel = 2;
					}
					if (gameMode != 11) {
						this.stepZ = (RankingData.stepTable[1][speedLevel] + boost) * (reversed ? 1 : -1);
					} else {
						this.stepZ = oscillate(this.stepZ, !reversed, 1, speedLevel);
					}
					stepX = 0;
				} else {
					if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
						speedLevel = 5;
					}
					if (gameMode != 11) {
						stepX = RankingData.stepTable[0][speedLevel] * (reversed ? 1 : -1);
					} else {
						stepX = oscillate(stepX, reversed, 0, speedLevel);
					}
					this.stepZ = 0;
				}
			} else if (controlMode == 2) {
				if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
					speedLevel = 4;
				}
				if (gameMode != 11) {
					stepX = RankingData.stepTable[0][speedLevel] * (!reversed ? 1 : -1);
				} else {
					stepX = oscillate(stepX, reversed, 0, speedLevel);
				}
				this.stepZ = 0;
			} else {
				if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
					speedLevel = 3;
				}
				if (gameMode != 11) {
					this.stepZ = (RankingData.stepTable[1][speedLevel] + boost) * (reversed ? -1 : 1);
				} else {
					this.stepZ = oscillate(this.stepZ, reversed, 1, speedLevel);
				}
				stepX = 0;
			}
		} else {
			int row = activeReel.posY;
			if (this.board2.directions[row] != 3) {
				speedLevel = 13;
			} else {
				speedLevel = 14;
			}
		}
		// The hub is placed at the active cell plus the steps shifted into 16.16.
		spriteGrid[2][1].setPosition(getActiveCell().posX + (stepX << 16), getActiveCell().posY,
				getActiveCell().posZ + (this.stepZ << 16));
		placeCursor();
	}

	/**
	 * Ends the level: it records the round in infoLines for screen 49, and when the level counts
	 * it enters the score in the top ten and advances the level. State 17 is always set at the
	 * end.
	 */
	public final void finishLevel() {
		MoveChooser player = entries[0];
		// The round score is added to the total only when isFinished is true, that is when the
		// side to move is automated.
		int total = player.totalScore + player.roundScore;
		if (isFinished()) {
			player.totalScore = total;
		}
		// infoLines 0 to 4 hold the level, the row text, the frames played, the round score and
		// the total.
		super.infoLines[0] = Integer.toString(super.level).toCharArray();
		super.infoLines[1] = formatRowInfo(true);
		super.infoLines[2] = Integer.toString(frameCount).toCharArray();
		super.infoLines[3] = Integer.toString(player.roundScore).toCharArray();
		super.infoLines[4] = Integer.toString(player.totalScore).toCharArray();
		// The level advances when it was won or forced and is 18 or below, and always on level 0;
		// only levels above 0 enter the score.
		if ((isFinished() || forceAdvance) && super.level <= 18 || super.level == 0) {
			if (super.level > 0) {
				char[] name = this.pendingName;
				int score = entries[0].totalScore;
				// Example: table 100, 80, 60 and score 90 with lastLevel2 at -1 shift 80 and 60
				// down, giving 100, 90, 80 and rank 2.
				if (name == null || name.length == 0) {
					name = "DEFAULT".toCharArray();
				}
				int rank = -1;
				int length = highScores.length;
				int i = 0;
				// insert the score in descending order; an earlier entry at
				// lastLevel2 is pushed out instead of the last one
				while (i < length) {
					if (score <= highScores[i]) {
						i++;
						continue;
					}
					if (lastLevel2 != -1) {
						for (int j = lastLevel2; j > i; j--) {
							System.arraycopy(scoreNames, j - 1, scoreNames, j, 1);
							System.arraycopy(highScores, j - 1, highScores, j, 1);
						}
					} else {
						int count = length - i - 1;
						System.arraycopy(scoreNames, i, scoreNames, i + 1, count);
						System.arraycopy(highScores, i, highScores, i + 1, count);
					}
					lastLevel2 = i;
					scoreNames[i] = name;
					highScores[i] = score;
					rank = i + 1;
					break;
				}
				newRank = rank;
				lastScore = score;
				// A ranked score is saved at once outside demo mode.
				if (newRank != -1 && !this.isDemoMode()) {
					this.saveStateA(-1);
				}
			}
			super.level++;
		}
		setStackTop(17);
	}

	/**
	 * Writes the game record in a fixed order that readState reads back: version, name, total,
	 * lastLevel2, table size and pairs, title, totalScore, level, answered flags, bonusCounter and
	 * checksum.
	 */
	public final void writeState(DataOutputStream out) {
		try {
			// The version is written first so that readState can reject records from other
			// versions.
			out.writeUTF(midlet().getAppProperty("MIDlet-Version"));
			char[] name = this.pendingName;
			if (name == null) {
				name = RankingData.defaultName;
			}
			out.writeUTF(new String(name));
			int total;
			if (entries != null) {
				if (entries[0] != null) {
					total = entries[0].totalScore;
				} else {
					total = 0;
				}
			} else {
				total = 0;
			}
			// A total of zero or less is replaced by difficulty, so a saved total survives a new
			// game that has not scored yet.
			if (total <= 0) {
				total = difficulty;
			}
			out.writeInt(total);
			out.writeInt(this.lastLevel2);
			// The table size is written before the pairs; readState sizes both arrays from it.
			int count = this.highScores != null ? this.highScores.length : 0;
			out.writeInt(count);
			for (int i = 0; i < count; ++i) {
				out.writeUTF(this.scoreNames[i] != null ? new String(this.scoreNames[i]) : "");
				out.writeInt(this.highScores[i]);
			}
			out.writeUTF(new String(this.getTitleText(false)));
			out.writeInt(this.totalScore);
			out.writeInt(super.level);
			// One boolean per flag; readState reads answered.length of them, so the array length
			// must match on both sides.
			int length = this.answered.length;
			for (int i = 0; i < length; ++i) {
				out.writeBoolean(this.answered[i]);
			}
			out.writeInt(RankingData.bonusCounter);
			out.writeInt(this.checksum);
		} catch (Throwable thrown) {
			// rethrow passes IOException on unchecked.
			throw rethrow(thrown);
		}
	}

	/**
	 * Appends a loading step for sleepFrame. An empty queue is recreated at 10 slots with the
	 * counters reset, so getProgress measures only the steps added since then.
	 */
	public final void enqueue(int value) {
		queueDone = false;
		if (queueSize == 0) {
			queue = new int[10];
			queueHead = 0;
			queueTotal = 0;
		}
		int length = queue.length;
		// full ring buffer: grow it and unroll it to start at index 0
		if (queueSize == length) {
			int[] grown = new int[length + 10];
			int tail = length - queueHead;
			System.arraycopy(queue, queueHead, grown, 0, tail);
			System.arraycopy(queue, 0, grown, tail, queueHead);
			queue = grown;
			queueHead = 0;
			length += 10;
		}
		// The tail slot wraps; head 7 and size 2 in 10 slots write slot 9.
		int slot = (queueHead + queueSize) % length;
		queue[slot] = value;
		queueSize++;
		queueTotal++;
	}

	/**
	 * Builds the help menu and its three dialogs. Screen 11 adds the about row, screen 41 does
	 * not, and unknown ids give null.
	 */
	public final Sprite createTable(int menuId, int selection) {
		switch (menuId) {
		case 11:
		// The rows' choices 0 to 3 lead to screens 12 to 15.
		case 41: {
			this.initScene(menuId, -2, this.getText(25, textA, 0), -2, selection,
					selectCommand, cancelButton);
			this.addEntry(menuId, 0, this.getText(9, textA, 0), null, 12);
			this.addEntry(menuId, 1, this.getText(8, textA, 0), null, 13);
			this.addEntry(menuId, 2, this.getText(10, textA, 0), null, 14);
			if (menuId == 11) {
				this.addEntry(menuId, 3, this.getText(13, textA, 0), null, 15);
			}
			return this.buildTable();
		}
		case 12:
		case 14: {
			int textId;
			int dialogId;
			// Screens 12 and 14 differ only in title and text.
			if (menuId != 12) {
				textId = 10;
				dialogId = 11;
			} else {
				textId = 9;
				dialogId = 12;
			}
			return createDialog(menuId, textId, textA, dialogId, null, selection);
		}
		case 13: {
			char[][] lines = new char[2][];
			// Screen 13 shows pendingText above text 52; the second line slot stays null and is
			// skipped.
			lines[0] = (char[]) pendingText;
			return createDialog(menuId, 8, textA, 52, lines, selection);
		}
		case 15: {
			// The about dialog lists the name, version and vendor read in loading step 1.
			char[][] lines = {gameNameText, versionText, hintLabel};
			return createDialog(15, 13, textA, 14, lines, selection);
		}
		default:
			return null;
		}
	}

	/**
	 * Lists the local top ten as two-column rows, titled 112 or 70 depending on altTitle.
	 */
	private Sprite createScoreMenu(int menuId, Object left, int defaultIndex, Object right, int selection) {
		int titleId;
		if (!altTitle) {
			titleId = 112;
		} else {
			titleId = 70;
		}
		int i = 0;
		this.initScene(menuId, -8, this.getText(titleId, labels2, 1), defaultIndex,
				selection, left, right);
		int count = getScoreCount();
		for (; i < count; i++) {
			this.addEntry(menuId, i + 1, formatLabel(i + 1, scoreNames[i], highScores[i]), null, -1);
		}
		return this.buildTable();
	}

	private final void drawItemBackground(Graphics g, Sprite menu, int itemId) {
		// The shared backdrop, or the framed background when there is none.
		if (this.backdrop != null) {
			g.drawImage(GameView.backdrop, 0, 0, 0);
		} else {
			drawBackground(g);
		}
		if (!isChecked(menu.getChoice())) {
			// The unchecked icon is drawn only for item 48, and only when checkedIcon is dataLoaded.
			boolean showUnchecked = itemId == 48 && this.checkedIcon != null;
			if (showUnchecked) {
				Image icon = this.uncheckedIcon;
				g.drawImage(icon, 240 - icon.getWidth(), 160, 6);
			}
			return;
		}
		// The icon's right edge meets the screen's right edge, centred at y 160 (anchor
		// LEFT|VCENTER).
		Image icon = this.checkedIcon;
		g.drawImage(icon, 240 - icon.getWidth(), 160, 6);
	}

	/**
	 * finishLevel places this text in infoLines[1].
	 */
	public final char[] formatRowInfo(boolean withCount) {
		// A full last slot (count 3) shows the tower's height. Otherwise it shows the height - 1 with
		// an optional fill count; for example, height 5 and count 2 give "4 <text> 2/3".
		int count = activeReel.slots[activeReel.count - 1].count;
		String text;
		if (count != 3) {
			StringBuffer buffer = new StringBuffer().append(activeReel.count - 1);
			String suffix;
			if (withCount) {
				suffix = new StringBuffer().append(" ")
						.append(String.valueOf(this.getText(49, textA, 0)))
						.append(' ').append(count).append("/").append(3).toString();
			} else {
				suffix = "";
			}
			text = buffer.append(suffix).toString();
		} else {
			text = new StringBuffer().append("").append(activeReel.count).toString();
		}
		return text.toCharArray();
	}

	/**
	 * Reads the five 28-byte landing tables from the level's pack resource, numbered by theme plus
	 * 1, at offsets 396 to 508. Each byte is sign-extended into an int.
	 */
	public final void loadCells() {
		byte[] data = Sprite.loadResource(new StringBuffer().append("/pack")
				.append(GameBase.levelThemes[super.level] + 1).toString());
		// prepareLanding indexes these with cursorX, which resolvePiece caps at 27.
		for (int i = 0; i < 28; i++) {
			cellsA[i] = data[i + 396];
			cellsB[i] = data[i + 424];
			cellsC[i] = data[i + 452];
			cellsD[i] = data[i + 480];
			cellsE[i] = data[i + 508];
		}
	}

	/**
	 * Counts names up to the first null or ten; finishLevel's shifting keeps used names at the
	 * front.
	 */
	public final int getScoreCount() {
		int count;
		for (count = 0; count < 10 && scoreNames[count] != null; count++) {
		}
		return count;
	}

	/**
	 * The argument is ignored: every flag is cleared.
	 */
	public final void selectMenuForState(boolean reset) {
		for (int i = 0; i < answered.length; i++) {
			answered[i] = false;
		}
	}

	// progress as a 16.16 fixed-point fraction, -1.0 when nothing was queued
	private int getProgress() {
		// Example: 10 queued and 4 left gives 6/10, which is 39321; with a base b that is not done
		// the value is b + (1 - b) * ratio.
		if (queueTotal != 0) {
			int ratio = RankingData.fixedDiv(queueTotal - queueSize << 16, queueTotal << 16);
			if (progressBase != 0) {
				if (!queueDone) {
					return progressBase + RankingData.fixedMul(65536 - progressBase, ratio);
				}
				return progressBase;
			}
			return ratio;
		}
		return -65536;
	}

	/**
	 * A side cannot move when its heading is 3 under controlMode 5, or 11 under controlMode 2; the
	 * side comes from the parity of cursorRow.
	 */
	public final boolean canMove() {
		int side = (cursorRow & 1) != 0 ? 1 : 0;
		int direction = board2.directions[side];
		if (direction == 3 && controlMode == 5 || direction == 11 && controlMode == 2) {
			return false;
		}
		return true;
	}

	/**
	 * Picks the part to start on in a row. A blocked side prefers the middle, otherwise the first
	 * active part from the side's near end, falling back to part 2.
	 */
	private int pickColumn(int row) {
		int side;
		if ((row & 1) == 0) {
			side = 0;
		} else {
			side = 1;
		}
		// Blocked side: the middle part when it is not active, else part 0 when not reversed and
		// not controlMode 2, else part 2.
		if (board2.directions[side] == 3 && controlMode == 5 || board2.directions[side] == 11 && controlMode == 2) {
			if (!activeReel.slots[row].cells[1].isActive()) {
				return 1;
			}
			if (!board2.isReversed(side) && controlMode != 2) {
				return 0;
			}
		} else {
			// Unreversed sides start at part 0 unless it is active; reversed sides take part 2
			// unless it is active.
			if (!board2.isReversed(side)) {
				if (!activeReel.slots[row].cells[0].isActive()) {
					return 0;
				}
				return 1;
			}
			if (activeReel.slots[row].cells[2].isActive()) {
				return 1;
			}
		}
		return 2;
	}

	/**
	 * Moves the reel's part index one step in the key's direction and wraps within 0 to 2; the
	 * sense is flipped by reversal and by heading 3. It recurses until it lands on an active part,
	 * so it needs at least one active part in the row.
	 */
	private final void stepColumn(int key) {
		int direction = board2.directions[activeReel.posY];
		boolean reversed = board2.isReversed(activeReel.posY);
		int column = activeReel.index;
		int next;
		if (reversed) {
			if (direction == 3) {
				if (key != 15 && key != 18) {
					next = column + 1;
				} else {
					next = column - 1;
				}
			} else if (key != 15 && key != 17) {
				next = column + 1;
			} else {
				next = column - 1;
			}
		} else if (direction == 3) {
			if (key != 15 && key != 18) {
				next = column - 1;
			} else {
				next = column + 1;
			}
		} else if (key != 15 && key != 17) {
			next = column - 1;
		} else {
			next = column + 1;
		}
		// wrap around the three columns
		if (next < 0) {
			next = 2;
		} else if (next > 2) {
			next = 0;
		}
		RankingData row = activeReel.slots[activeReel.currentRow];
		activeReel.index = next;
		if (!row.cells[next].isActive()) {
			stepColumn(key);
		}
	}

	/**
	 * Turn phase 0 measures how far the active side's heading is from directions[2] and picks the
	 * turn action.
	 */
	private void setTurnPhase(int turnPhase) {
		this.turnPhase = turnPhase;
		if (turnPhase == 0) {
			int target = board2.directions[2];
			int current = board2.directions[this.activeSide];
			turnAmount = 0;
			// Example: target 2 and current 13 differ by 11, so the shorter turn is 5 steps.
			if (target != current) {
				turnAmount = Math.abs(target - current);
				turnAction = 18;
				if (turnDelay > 0) {
					turnAction = 17;
				}
				// directions go around in 16 steps; take the shorter way
				if (turnAmount > 8) {
					turnAmount = 16 - turnAmount;
				}
			}
		}
	}

	/**
	 * Shows an event's popup once per game, except on level 20. Events 24 and 25 show every time,
	 * and only event 32 marks itself here; the others are marked when the player closes them in
	 * sleepFrame.
	 */
	public final void triggerEvent(int eventId) {
		if (super.level != 20) {
			// Event ids start at 15, so event 20 checks flag 5.
			int index = eventId - 14 - 1;
			if (eventId == 24 || eventId == 25 || !answered[index]) {
				if (eventId == 32) {
					answered[index] = true;
				}
				showPopup(eventId);
			}
		}
	}

    private final byte[] stageKinds = {0, 1, 1, 0, 1, 1, 2, 0, 1, 2, 0, 2, 0, 0, 2, 0, 0};
    private static int[] stageIds = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    public boolean ready;
    public boolean suppressSave;
    private int holdTicks;
    private int rowStart;
    private int rowEnd;
    private int speed;
    private int accumulatedDelta;
    private boolean firstRun;
    private boolean dirty2;
    // stack of states; the top entry is the current state
    private int[] historyKeys;
    private int[] historyValues;
    private int selectedItem;
    private int historyTop;
    public int cursorY2;
    private boolean awaitingConfirm;
    public int roundCount;
    public int popupIndex;

    /**
     * Returns 3 in demo mode. Otherwise it returns 2 exactly when an odd number of these hold:
     * direction is 1 or 3, game mode is 5, the side is not human; else 1. A human in mode 0 with
     * direction 1 gets 2.
     */
    private int computeSideOrder(int direction)
    {
        boolean human = board2.isHuman(activeSide);
        if(!isDemoMode()) {
            if(human) {
                if(direction==1 || direction==3) {
                    if(gameMode!=5) {
                        return 2;
                    }
                    return 1;
                }
                if(gameMode!=5) {
                    return 1;
                }
            } else {
                if(direction==1 || direction==3) {
                    if(gameMode==5) {
                        return 2;
                    }
                    return 1;
                }
                if(gameMode==5) {
                    return 1;
                }
            }
            return 2;
        }
        return 3;
    }

    /**
     * Phase 1 reads the second table of the reel's scoring calls, and every other phase reads the
     * first.
     */
    private int getPhaseIndex()
    {
        if(cheats==1) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Phase 1 also sends the board cursor to the active side's home cell.
     */
    private void setPhase(int i) {
        cheats = i;
        if(i==1) {
            board2.setCursor(board2.homeCells[activeSide]);
        }
    }
    
    private boolean isBackKey(int i)
    {
        // Key code -2 counts as back only while backgroundImage is dataLoaded.
        return i==-2 && backgroundImage!=null;
    }
    
    /**
     * Lines up the three moving-piece sprites with the active side's cell height and pushes them
     * along z by animFrame.
     */
    private void updateSprites(int i)
    {
        int i1 = spriteGrid[activeSide][cellIndex].posY;
        getSpriteA().setPosition(getSpriteA().posX, i1, getSpriteA().posZ + (animFrame << 16));
        getSpriteB().setPosition(getSpriteB().posX, i1, getSpriteB().posZ + (animFrame << 16));
        getSpriteC().setPosition(getSpriteC().posX, i1, getSpriteC().posZ + (animFrame << 16));
    }

    /**
     * Projects the pivot through board2 into cellGrid[2][0] and moves the given sprite to that
     * screen point, lifted 32 pixels for every two rows; row 5 lifts it 64.
     */
    private void positionSprite(RankingData r, int i, int j)
    {
        board2.project(2, getSpriteA(), cellGrid[2][0]);
        r.moveTo(RankingData.toScreen(cellGrid[2][0].posX) >> 16, RankingData.toScreen(cellGrid[2][0].posY + ((columnCount >> 1) * (-32 << 16))) >> 16);
    }
    
    /**
     * Re-submits the pending scene to the request queue, unless no scene is pending (-1).
     */
    private void notifyListener() {
        if(pendingScene!=-1) {
            eventQueue.requestSubmit(pendingScene, "", this);
        }
    }

    /**
     * Scrolls the popup up one line, never above the first.
     */
    private void decrementScroll()
    {
        if(counter>0) {
            counter--;
        }
    }
    private void incrementScroll()
    {
        // counter is the first visible item, with labelCount items fitting at once, so it stays
        // within 0..totalCount-labelCount. For example, 12 items with 5 visible allow at most 7.
        // If everything fits, it never advances.
        if(counter<totalCount-labelCount) {
            counter++;
        }
    }

    /**
     * Returns the key of the last pushed move, or -1 when the history is empty.
     */
    private int popHistory()
    {
        if(historyTop>=0) {
            return historyKeys[historyTop--];
        }
        return -1;
    }

    /**
     * Stores a move key and amount for rotatePiece to undo; once historyTop reaches 9, new pushes
     * are dropped.
     */
    private void pushHistory(int key, int value)
    {
        // at most ten entries are kept
        if(historyTop<9) {
            historyTop++;
            historyKeys[historyTop] = key;
            historyValues[historyTop] = value;
        }
    }
    
    /**
     * Maps the game keys to keypad digits (14 to 5, 15 to 2, 16 to 8, 17 to 4, 18 to 6), the
     * reverse of the mapping sleepFrame applies for the hud.
     */
    public final int getAlias(int i)
    {
        int j = getCurrentState();
        // No alias applies in play (state 8), nor in state 5 on the text-entry scenes 19, 25 and
        // 26, where the digits type letters.
        if(j==5 && sceneId!=19 && sceneId!=26 && sceneId!=25 || j!=5 && j!=8) {
            switch(i)
            {
            default:
                break;

            case 14:
                return 5;

            case 15:
                return 2;

            case 16:
                return 8;

            case 17:
                return 4;

            case 18:
                return 6;
            }
        }
        return -1;
    }
    
    /**
     * True when the popup is scrolled past its first line.
     */
    private boolean hasPrevious()
    {
        if(counter>0) {
            return true;
        }
        return false;
    }
    /**
     * True while lines remain below the popup window.
     */
    private boolean hasMoreItems()
    {
        if(counter + labelCount>=totalCount) {
            return false;
        }
        return true;
    }    
        
    /**
     * Replaces the top state without growing the stack; transition then runs for the old and new
     * states.
     */
    public final void setStackTop(int i)
    {
        int j = scrollPos[bannerY];
        scrollPos[bannerY] = i;
        transition(j, i);
    }

    /**
     * Fills the screen with an outer colour and a second colour inset 15 pixels (210 by 290), then
     * restores the caller's colour.
     */
    private static void drawBackground(Graphics g)
    {
        int i = g.getColor();
        g.setColor(0xc5893d);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x62abe8);
        g.fillRect(15, 15, 210, 290);
        g.setColor(i);
    }

    // draws the soft key labels along the bottom edge
    public final void drawMenu(Graphics graphics, char[] leftLabel, char[] rightLabel)
    {
        // Labels sit in the bottom font line: left at x 1, right ending 1 pixel from the edge.
        int y = 320 - font.getHeight();
        graphics.setColor(16777215);
        if(leftLabel!=null) {
            font.drawChars(graphics, leftLabel, leftLabel.length, 1, y, 20);
        }
        if(rightLabel!=null) {
            font.drawChars(graphics, rightLabel, rightLabel.length, 240 - font.charsWidth(rightLabel, rightLabel.length) - 1, y, 20);
        }
    }

    public final char[][] formatText(char[] text, char[][] lines, int sceneId, int width, boolean title)
    {
        // Scene 44 always wraps at 235 pixels, whatever width is passed.
        if(sceneId==44) {
            width = 235;
        }
        return GameView.splitLines(font, text, width, lines);
    }

    /**
     * Writes the settings record in the order that loading step 9 and readAuxState read: version,
     * sound, vibration, animations, language.
     */
    public final void writeAuxState(DataOutputStream stream)
    {
        try {
            stream.writeUTF(midlet().getAppProperty("MIDlet-Version"));
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(GameBase.vibrationOn);
            stream.writeBoolean(GameBase.animationsOn);
            stream.writeInt(language);
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public int getWidth()
    {
        return 240;
    }

    /**
     * Stage 4 then turns board2 two units every third frame until distance 8 is used up, and then
     * returns to stage 3 (sleepFrame).
     */
    private void selectItem(int selectedItem)
    {
        this.selectedItem = selectedItem;
        // the turn's way round, read by stage 4
        direction = selectedItem;
        changeState(4);
    }

    /**
     * The constructors chain down to the empty four-argument one, which runs the field
     * initialisers. The two-argument one sets the defaults, the three-argument one sets
     * dismissable, and this one creates the state stack last.
     */
    public RandomSource()
    {
        this(false);
        scrollPos = new int[10];
        bannerY = 0;
        needsSave = false;
    }

    public RandomSource(boolean first)
    {
        this(false, false, false);
    }

    public RandomSource(boolean first, boolean second, boolean third)
    {
        this(false, false);
        dismissable = true;
    }

    /**
     * lastLevel2 starts at -1, so the first ranked score shifts the whole table.
     */
    public RandomSource(boolean first, boolean second)
    {
        this(false, false, false, false);
        difficulty = 0;
        lastLevel2 = -1;
        firstRun = true;
        exitPending = false;
        speed = 1;
        roundCount = 0;
        cursorY2 = 0;
        bonusPending = false;
        ready = false;
        awaitingConfirm = false;
    }

    public RandomSource(boolean first, boolean second, boolean third, boolean fourth) {}

    /**
     * Returns 0 to bound - 1, or 0 when bound is 0. For example, randomInt(13) with nextInt -27
     * gives -27 % 13 = -1, and the sign is dropped to give 1.
     */
    public static int randomInt(int bound)
    {
        int value = 0;
        if(bound!=0) {
            value = random.nextInt() % bound;
        }
        if(value<0) {
            return -value;
        }
        return value;
    }

    /**
     * Saves settings and game together unless suppressSave is set.
     */
    public final void autoSave()
    {
        if(!suppressSave) {
            saveStateB(-1);
            trySaveState(-1);
        }
    }

    /**
     * Pushes a state; transition runs from the old top to the new one.
     */
    public void pushValue(int i)
    {
        int j = scrollPos[bannerY];
        scrollPos[++bannerY] = i;
        transition(j, i);
    }

    public final int getCurrentState()
    {
        return scrollPos[bannerY];
    }

    /**
     * Pops a state and returns the one now on top, after transition has run.
     */
    public final int popValue()
    {
        int i = scrollPos[bannerY];
        int j = scrollPos[--bannerY];
        transition(i, j);
        return scrollPos[bannerY];
    }

    /**
     * Menu states hand the command to routeCommand, and the pause state to handleAction.
     */
    public final void onLoadPage(Sprite menu, int i, Object obj)
    {
        int j = getCurrentState();
        if(j==5 || j==6 || j==15 || j==16) {
            routeCommand(menu, i, obj);
        } else if(j==7) {
            handleAction(menu, i);
        }
    }

    /**
     * True when the side to move is automated; many play paths treat that side differently.
     */
    public final boolean isFinished()
    {
        return entries[activeIndex].automated;
    }
    
    /**
     * Scene 1 runs at 1000 ms per frame, everything else at 50.
     */
    public final int getFrameDelay()
    {
        if(sceneId==1) {
            return 1000;
        }
        return 50;
    }

    /**
     * Shows the popup tied to the current level, if it has one; triggerEvent skips popups already
     * seen.
     */
    private void selectMenuForState()
    {
        switch(super.level)
        {
        default:
            break;

        case 13:
            triggerEvent(22);
            break;

        case 1:
            triggerEvent(15);
            break;

        case 10:
            triggerEvent(34);
            break;

        case 8:
            triggerEvent(20);
            break;

        case 5:
            triggerEvent(17);
            break;

        case 3:
            triggerEvent(16);
            break;

        case 7:
            triggerEvent(19);
            break;

        case 2:
            triggerEvent(33);
            break;
        }
    }

    /**
     * Always opens wait screen 22 (returning to 49), but sends the total only for levels 1 to 19
     * when a session exists.
     */
    public final void submitScore()
    {
        setOffset(42, 49);
        if(super.level<=0 || super.level>19 || !hasSession()) {
            return;
        } else {
            eventQueue.requestScore(entries[0].totalScore, this);
            return;
        }        
    }

    /**
     * Swaps between the two name-entry screens 25 and 26, and only for CNG, SPR and NXT.
     */
    private final void cycleMenuState()
    {
        String s = getOperatorCommunity();
        if(s.equals("CNG") || s.equals("SPR") || s.equals("NXT")) {
            if(sceneId==25) {
                loadScene(26);
            } else if(sceneId==26) {
                loadScene(25);
            }
        }
    }
    
    /**
     * Releases what the current state holds and, for state 2 or the first menu scenes, pushes
     * state 14 while remembering the scene.
     */
    public final void releaseResources()
    {
        int i = getCurrentState();
        switch(i)
        {
        // Play folds the unfinished queue into accumulatedDelta, empties the queue and stops the
        // sound.
        case 8:
            if(queueSize>0) {
                // Closes a fraction of the remaining gap to 1.0 (65536), in proportion to how much
                // of queueTotal was used. For example, with accumulatedDelta 0, queueTotal 10 and
                // queueSize 4, the gap 65536 is scaled by 6/10, adding 39321. The sum never
                // passes 65536 while queueSize is between 0 and queueTotal.
                accumulatedDelta += RankingData.div(RankingData.mul(65536 - accumulatedDelta, queueTotal - queueSize << 16), queueTotal << 16);
                dirty2 = true;
                queueSize = 0;
            }
            pauseGame();
            break;

        // States 9 and 11 queue step 6 and then fall into the state 10 code.
        case 9:
        case 11:
            enqueue(6);

        case 10:
            // State 9 also drops board2, so loadResources builds the board again.
            if(i==9) {
                board2 = null;
            }
            // States 9 and 11 free every shared model before reloading.
            if(i==9 || i==11) {
                if(RankingData.sceneRoot!=null) {
                    RankingData.sceneRoot = null;
                }
                if(RankingData.skyModel!=null) {
                    RankingData.skyModel.release();
                    RankingData.skyModel = null;
                }
                if(RankingData.floorModel!=null) {
                    RankingData.floorModel.release();
                    RankingData.floorModel = null;
                }
                if(RankingData.wallModel!=null) {
                    RankingData.wallModel.release();
                    RankingData.wallModel = null;
                }
                if(RankingData.tableModel!=null) {
                    RankingData.tableModel.release();
                    RankingData.tableModel = null;
                }
                if(RankingData.boardModel!=null) {
                    RankingData.boardModel.release();
                    RankingData.boardModel = null;
                }
                if(RankingData.frameModel!=null) {
                    RankingData.frameModel.release();
                    RankingData.frameModel = null;
                }
                if(RankingData.cursorModel!=null) {
                    RankingData.cursorModel.release();
                    RankingData.cursorModel = null;
                }
                if(RankingData.shadowModel!=null) {
                    RankingData.shadowModel.release();
                    RankingData.shadowModel = null;
                }
                if(RankingData.markerModel!=null) {
                    RankingData.markerModel.release();
                    RankingData.markerModel = null;
                }
                if(RankingData.arrowModel!=null) {
                    RankingData.arrowModel.release();
                    RankingData.arrowModel = null;
                }
                if(RankingData.highlightModel!=null) {
                    RankingData.highlightModel.release();
                    RankingData.highlightModel = null;
                }
                if(RankingData.pieceModel!=null) {
                    RankingData.pieceModel.release();
                    RankingData.pieceModel = null;
                }
                if(RankingData.glowModel!=null) {
                    RankingData.glowModel.release();
                    RankingData.glowModel = null;
                }
                if(RankingData.lightModel!=null) {
                    RankingData.lightModel.release();
                    RankingData.lightModel = null;
                }
                if(RankingData.panelModel!=null) {
                    RankingData.panelModel.release();
                    RankingData.panelModel = null;
                }
                if(RankingData.iconModel!=null) {
                    RankingData.iconModel.release();
                    RankingData.iconModel = null;
                }
                if(RankingData.effectModel!=null) {
                    RankingData.effectModel.release();
                    RankingData.effectModel = null;
                }
                if(RankingData.pieceModels!=null) {
                    for(int j = 0; j < 4; j++) {
                        if(RankingData.pieceModels[j]!=null) {
                            RankingData.pieceModels[j].release();
                            RankingData.pieceModels[j] = null;
                        }
                    }

                    RankingData.pieceModels = null;
                }
                if(RankingData.backdropModel!=null) {
                    RankingData.backdropModel.release();
                    RankingData.backdropModel = null;
                }
            }
            break;

        default:
            break;
        }
        // State 2, or state 5 on scenes 1, 3 and 4, remembers the scene and pushes 14; leaving 14
        // for 5 reopens returnState (transition).
        if(i==2 || i==5 && (sceneId==4 || sceneId==3 || sceneId==1)) {
            returnState = sceneId;
            pushValue(14);
        }
    }

    /**
     * Saves the game record and keeps an in-memory snapshot of it. On level 20 nothing is saved
     * and true is returned.
     */
    public final boolean trySaveState(int i)
    {
        if(super.level!=20)
        {
            // needsSave records whether this save failed.
            boolean flag = saveStateA(-1);
            needsSave = false;
            if(!flag) {
                needsSave = true;
            }
            // The snapshot is written with writeState; a failure there leaves savedState as it
            // was.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try
            {
                try
                {
                    writeState(out);
                    out.flush();
                    savedState = bytes.toByteArray();
                }
                finally
                {
                    out.close();
                }
            }
            catch(Exception e) { }
            return flag;
        }
        return true;
    }
    
    /**
     * Builds a paged-text screen (style -4) with a title and one text, both from the same table.
     */
    private Sprite buildMenu(int i, int j, char ac[][], int k, char ac1[][], int l)
    {
        initScene(i, -4, getText(j, ac, 0), -1, l, creditRes, cancelButton);
        addEntry(i, 0, getText(k, ac, 0), ac1, -1);
        return buildTable();
    }
    
    // outcode of a point against a rectangle: 1 left, 2 right, 4 below, 8 above
    private static final int classifyPoint(int px, int py, int left, int right, int top, int bottom) {
        int mask = 0;
        if(px < left) {
            mask |= 0x01;
        } else if(px > right) {
            mask |= 0x02;
        }
        if(py > bottom) {
            mask |= 0x04;
        } else if(py < top) {
            mask |= 0x08;
        }
        return mask;
    }
    
    /**
     * Rebuilds the current scene from scratch.
     */
    public final void resetState()
    {
        loadScene(sceneId);
    }

    /**
     * Selects the active side on the board and moves the pivot to that side's cell.
     */
    private void refreshCursor() {
        int sides = activeSide;
        board2.selectSide(sides);
        RankingData p = spriteGrid[sides][cellIndex];
        int x = p.posX;
        int z = p.posZ;
        int y = p.posY;
        getSpriteA().setPosition(x, y, z);
    }

    private void restoreSavedState() {
        if(savedState!=null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(savedState);
            DataInputStream in = new DataInputStream(bytes);
            // a broken snapshot is ignored
            try {
                try {
                    readState(in);
                } finally {
                    in.close();
                }
            } catch(Exception exception) {}
        }        
    }
       
    
    /**
     * Row 2 holds the moving piece: 0 is the pivot, 2 and 3 its two ends, and 1 the hub
     * (spriteGrid[2][1]).
     */
    private RankingData getSpriteA() {
        return spriteGrid[2][0];
    }
    private RankingData getSpriteB() {
        return spriteGrid[2][2];
    }
    private RankingData getSpriteC() {
        return spriteGrid[2][3];
    }
   
    /**
     * Reads a record written by writeState in the same order. A record from another version is
     * left unread after its version string.
     */
    public final void readState(DataInputStream in)
    {
        try {
            String version = midlet().getAppProperty("MIDlet-Version");
            String savedVersion = in.readUTF();
            if(version.equals(savedVersion)) {
                pendingName = in.readUTF().toCharArray();
                // The saved total becomes difficulty and is copied into the player when entries
                // exist.
                difficulty = in.readInt();
                if(entries!=null) {
                    MoveChooser player;
                    if((player = entries[0])!=null) {
                        player.difficulty = difficulty;
                    }
                }
                lastLevel2 = in.readInt();
                // The table arrays are resized to the saved count.
                int i = in.readInt();
                scoreNames = new char[i][];
                highScores = new int[i];
                for(int j = 0; j < i; j++) {
                    scoreNames[j] = in.readUTF().toCharArray();
                    highScores[j] = in.readInt();
                }

                text = in.readUTF().toCharArray();
                totalScore = in.readInt();
                super.level = in.readInt();
                // The flag array keeps its length, and one boolean is read per flag.
                int k = answered.length;
                for(int l = 0; l < k; l++) {
                    answered[l] = in.readBoolean();
                }

                RankingData.bonusCounter = in.readInt();
                checksum = in.readInt();
            }
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * On the menu states, keys 3 and 4 open the exit confirm. Key 1 counts introDelay down and
     * opens the confirm until the count passes 0, then goes on; with introDelay 2 the third press
     * goes on.
     */
    public final void onMenuKey(int i)
    {
        int j = getCurrentState();
        if(j==5 || j==6) {
            if(i==4 || i==3) {
                openConfirmMenu(i);
                return;
            }
            if(i==1) {
                introDelay--;
                if(introDelay<=-1) {
                    // After a successful save: no session goes to state 2, no pending scores
                    // requests a nickname, otherwise the welcome screen 23 opens. A failed save
                    // opens screen 20.
                    if(saveStateB(-1)) {
                        if(!hasSession()) {
                            setStackTop(2);
                            return;
                        }
                        if(getPendingScores() == null || getPendingScores().length ==0) {
                            setOffset(23, 28);
                            eventQueue.requestNickname(this);
                            return;
                        }
                        setActiveFlag(false);
                        loadScene(23);
                        return;
                    }
                    loadScene(20);
                    return;
                } else {
                    openConfirmMenu(i);
                }
            }
        }
    }

    public final void onSoftKey(int i)
    {
        int j = getCurrentState();
        if(j==5 || j==6) {
            switch(i)
            {
            // Key 4 goes to state 2.
            case 4:
                setStackTop(2);
                break;

            // Key 3 returns to the main menu with its music when no game is in progress, otherwise
            // it loads play (state 9).
            case 3:
                if(!isGameInProgress())
                {
                    if(soundEnabled)
                    {
                        stopSound(0);
                        loadSound("/JFFW/menu.mid", "audio/midi", 0);
                        playSound(0, 0);
                    }
                    loadScene(5);
                } else {
                    setStackTop(9);
                }
                break;

            default:
                if(hasSession()) {
                    switch(i)
                    {
                    // Key 22 restarts the queue and re-sends the request that hintIndex names: 0
                    // login, 3 recommendations, 4 ranking, 30 rating, 42 score upload, 25 and 26
                    // the name.
                    case 22:
                        restartEventQueue();
                        if(hintIndex == 0) {
                            requestLogin(-1);
                        } else if(hintIndex == 3) {
                            requestScores(-1);
                        } else if(hintIndex == 4) {
                            requestRanking(-1, -1);
                        } else if(hintIndex == 30) {
                            requestProfile(-1);
                        } else if(hintIndex == 42) {
                            requestUpload(-1);
                        } else if(hintIndex == 26 || hintIndex == 25) {
                            requestChallenge(-1, null, -1);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Acts on the debug command strings registered in loading steps 1 and 5. Most act only in play
     * (state 8).
     */
    public final void handleCommand(String cheat) {
        int state = getCurrentState();
        // Starts a popup sequence from id 18; with dirty set, key 11 steps through the rest.
        if(state==8 && cheat.equals("#3939")) {
            itemCount = 18;
            answered[itemCount] = true;
            showPopup(itemCount++);
            dirty = true;
        }
        if(state==8 && cheat.equals("#9719")) {
            ready = true;
        }
        // Clears the title text and saves, in any state.
        if(cheat.equals("#3000")) {
            text = null;
            trySaveState(-1);
        }
        // Adds 5000 to the player's total.
        if(state==8 && cheat.equals("#7172")) {
            entries[0].totalScore += 5000;
        }
        // Ends the level as if exiting.
        if(cheat.equals("#3738") && getCurrentState()==8) {
            exitPending = true;
            finishLevel();
        }
        // Goes straight to the collapse stage.
        if(state==8 && cheat.equals("#2879")) {
            changeState(7);
        }
        if(state==8 && cheat.equals("#6364")) {
            busy = true;
        } 
        if(state==8 && cheat.equals("#4686")) {
            disabledB = true;
        }
        if(state==8 && cheat.equals("#4687")) {
            disabledB = false;
        }
        // Matched by suffix: it clears the session flag and the local top ten.
        if(cheat.endsWith("#4289")) {
            setActiveFlag(false);
            resetRecords();
        }
    }
    
    /**
     * Runs the side effects of moving from state from to state to, mostly scene loads and loading
     * steps queued for sleepFrame; states with no case need nothing.
     */
    private void transition(int from, int to)
    {
        switch(to)
        {
        default:
            break;

        // Pausing from play or from the loading and results states opens the pause scene 39.
        case 7:
            if(from==8 || from==9 || from==11 || from==10 || from==15 || from==16) {
                // From 16, the entry below is rewritten to 15, so popping the pause returns to the
                // results.
                if(from==16) {
                    scrollPos[bannerY - 1] = 15;
                }
                if(from==8) {
                    pauseGame();
                }
                // resumeFlag is cleared when pausing from the results, unless on level 20.
                GameView.resumeFlag = true;
                if((from==15 || from==16) && super.level!=20) {
                    GameView.resumeFlag = false;
                }
                loadScene(39);
            }
            break;

        case 5:
            // From the title (2), the splash image is dropped and scene 3 opens.
            if(from==2) {
                    backgroundImage2 = null;
                    loadScene(3);
            } else if(from==6) {
                loadScene(5);
            } else if(from!=3) {
                // After the first load (1): the language screen when languages exist and none is
                // chosen, else scene 1; setSelection(0) is called first in the cases the condition
                // lists.
                if(from==1) {                    
                    if((GameView.hasLanguages() && language==-1 && !hasAccount()) || !GameView.hasLanguages()) {
                        setSelection(0);
                    }
                    if(GameView.hasLanguages() && language==-1) {
                        loadScene(0);
                    } else {
                        loadScene(1);
                    }
                } else if(from==12) {
                    loadScene(6);
                } else if(from==13) {
                    loadScene(1);
                } else if(from==14) {
                    loadScene(returnState);
                }
            } else {
                // From 3, the main menu opens and its music plays.
                loadScene(5);
                if(soundEnabled) {
                    playSound(0, 0);
                }
            }
            break;

        // The results go to score submission: CNG, SPR and NXT send at once, others ask on screen
        // 42, and no session shows the ranking screen 10.
        case 6:
            if(hasSession()) {
                if(getOperatorCommunity().equals("SPR") || getOperatorCommunity().equals("NXT") || getOperatorCommunity().equals("CNG")) {
                    setOffset(42, 5);
                    eventQueue.requestScore(entries[0].totalScore, this);
                } else {
                    loadScene(42);
                }
            } else {
                loadScene(10);
            }
            break;
        // The first load queues its steps in order: repaint, fonts, properties and images, flags,
        // settings, game record, texts, commands, assets, labels. Step 10 reads textA, so it must
        // follow step 0.
        case 1:
            if(GameView.offscreen==null) {
                GameView.offscreen = Image.createImage(240, 320);
            }
            enqueue(7);
            enqueue(11);
            enqueue(1);
            enqueue(2);
            enqueue(9);
            enqueue(8);
            enqueue(0);
            enqueue(10);
            enqueue(3);
            enqueue(4);
            
            break;
        case 2:
            menuItems = null;
            menuLabels = null;
            break;

        case 17:
            // the level's end keeps the next level (read back when it loads)
            trySaveState(-1);
            // Step 13 then runs handleKey(13).
            enqueue(13);
            break;

        // State 14 shows the title scene 2.
        case 14:
            loadScene(2);
            break;

        // Entering the menus: leaving level 20 restores the previous level and its snapshot.
        case 3:
        case 4:
            wantsExit = false;
            if(from==15 && super.level==20) {
                super.level = lastLevel;
                restoreSavedState();
            }
            // From play or its loading states, the snapshot and board position are cleared.
            if(from==7 || from==8 || from==9 || from==11 || from==10) {
                if(super.level==20) {
                    super.level = lastLevel;
                    restoreSavedState();
                }
                clearSavedBoard();
                resetBoard();
            }
            menuItems = null;
            menuLabels = null;
            // The labels are reloaded, and the menu music is loaded but not started.
            enqueue(4);
            if(soundEnabled) {
                stopSound(0);
                loadSound("/JFFW/menu.mid", "audio/midi", 0);
            }
            break;

        // The results scene 49 opens with the sound stopped.
        case 15:
            pauseGame();
            loadScene(49);
            break;

        // SPR sends the score directly; others ask on screen 42.
        case 16:
            pauseGame();
            if(!getOperatorCommunity().equals("SPR")) {
                loadScene(42);
            } else {
                submitScore();
            }
            break;

        // A language change reloads textA, the commands and labels2, in that order.
        case 12:
        case 13:
            enqueue(0);
            enqueue(10);
            enqueue(4);
            break;

        // Loading play: arriving from the pause keeps the caches; otherwise the images are
        // released and, for a game in progress, the saved record is reloaded.
        case 9:
        case 10:
        case 11:
            if(from!=7)
            {
                clearCache();
                releaseImages();
                // From the main menu the label pages are dropped too.
                if(from==5) {
                    labels2 = null;
                    clearCache();
                }
                if(super.level>0 && !wantsExit) {
                    enqueue(8);
                }
                resetTimer(0);
            }
            // Each play-loading state queues its own final step: 9 step 5, 10 step 12, 11 step 6.
            if(to==9) {
                enqueue(5);
            }
            if(to==10) {
                enqueue(12);
            }
            if(to==11) {
                enqueue(6);
            }
            menuItems = null;
            menuLabels = null;
            break;

        // Entering play: from loading it starts a game, from pause it resumes, from the results it
        // moves to the next level.
        case 8:
            if(from!=9 && from!=11 && from!=10) {
                // Resuming from the pause restarts the level's music when there is one, unless the
                // stage is 19 or 7.
                if(from==7) {
                    resetTimer(0);
                    super.screen.clear();
                    if(sceneId==39 && soundEnabled &&  RankingData.musicNames[levelThemes[super.level]]!= "")
                    {
                        int level = stage;
                        stopSound(0);
                        if(level!=19 && level!=7)
                        {
                            String s = "";
                            if( RankingData.musicNames[levelThemes[super.level]]!= "") {
                                s = new StringBuffer().append( RankingData.musicDirs[levelThemes[super.level]]).append( RankingData.musicFiles[levelThemes[super.level]]).toString();
                            }
                            loadSound(s,  RankingData.musicTypes[levelThemes[super.level]], 0);
                            setLoopCount(0, -1);
                            playSound(0, 0);
                        }
                    }
                    // reset runs unless a nested transition left the pause state on top.
                    if(getCurrentState()!=7) {
                        reset();
                    }
                } else if(from==15 || from==16) {
                    if(super.level<=18) {
                        if(levelThemes[super.level]==levelThemes[21]) {
                            setStackTop(10);
                        } else {
                            setStackTop(11);
                        }
                    } else {
                        if(super.level==20) {
                            super.level = lastLevel;
                            restoreSavedState();
                        } else {
                            super.level = 0;
                        }
                        setStackTop(3);
                    }
                }
            } else {
                // A first start without a name uses the default name.
                if(pendingName == null) {
                    pendingName =  RankingData.defaultName;
                }
                start();
            }
            break;
        }        
    }    


    /**
     * Every selectCommand here casts this to GameView, so an instance must really be a GameView; on any
     * other GameBase subclass these calls throw ClassCastException.
     */
    public boolean restartRequested;
    /**
     * Set just before destroyMidlet when the player confirms exit.
     */
    public boolean exiting;
    public int selectedValue;
    public boolean enabled;
    private int selectedIndex;
    private int lineCount;
    private int resumeIndex;
    private int bonusCount;
    /**
     * skip
     */
    private Sprite activeMenu;
    private int menuOffset;
    private int moveStep;
    private int columnOffset;
    private int rowOffset;
    private boolean highlighted;
    private boolean autoPlay;
    private int lastRating;
    private Object backCommand;
    public int cursorX2;
    private int currentColumn;
    public int score;
    public int selectedEntry;
    public int bonusLevel;
    public int rowIndex;
    public boolean[] flags;
    public int turnCount;
    public boolean frozen;
    public int columnIndex;

    /**
     * Handles the selection made on the given menu screen.
     */
    public final void loadPage(Sprite menu, int screen) {
        int state = getCurrentState();
        if (state == 5 || state == 6 || state == 16 || state == 15) {
            int choice = menu.getChoice();
            switch (screen) {
                // A language choice saves the settings and reloads the texts through state 13.
                case 0:
                    if (GameView.hasLanguages()) {
                        this.setSelection(choice);
                        this.saveStateB(-1);
                        setStackTop(13);
                        return;
                    }
                    return;
                case 1:
                    routeCommand(menu, screen, this.dismissButton);
                    return;
                // Screen 3 shows screen 45 when hasAnswer is true, else starts the menu music and
                // opens the main menu.
                case 3:
                    if (this.hasAnswer()) {
                        this.loadScene(45);
                        return;
                    }
                    if (this.soundEnabled) {
                        this.stopSound(0);
                        this.loadSound("/JFFW/menu.mid", "audio/midi", 0);
                        this.playSound(0, 0);
                    }
                    this.loadScene(5);
                    return;
                // Main menu: choice 0 continues and choice 4 starts a new game; other choices are
                // handled by their entries' target screens.
                case 5:
                    if (choice != 0) {
                        if (choice == 4) {
                            if (this.hasOperatorCommunity() && !this.isDemoMode()) {
                                pendingName = this.getTitleText(false);
                                this.loadScene(45);
                                return;
                            }
                            this.loadScene(19);
                            return;
                        }
                        return;
                    }
                    // When the game object exists, the level reloads in state 10 or 11 by theme;
                    // otherwise a full load runs through state 9.
                    if (super.screen != null) {
                        if (GameBase.levelThemes[super.level] == GameBase.levelThemes[21]) {
                            this.redraw = true;
                            setStackTop(10);
                            return;
                        }
                        this.redraw = true;
                        setStackTop(11);
                        return;
                    }
                    setStackTop(9);
                    return;
                case 6:
                    {
                        int changed = 0;
                        if (GameView.hasLanguages() && choice == 0) {
                            this.loadScene(17);
                        } else if (choice == 1) {
                            boolean toggled;
                            if (!this.soundEnabled) {
                                toggled = true;
                            } else {
                                toggled = false;
                            }
                            this.setSoundEnabled(toggled);
                            if (this.soundEnabled) {
                                this.stopSound(0);
                                this.loadSound("/JFFW/menu.mid", "audio/midi", 0);
                                this.playSound(0, 0);
                            }
                            changed = 1;
                        } else if (choice == 4) {
                            boolean toggled;
                            if (!GameBase.vibrationOn) {
                                toggled = true;
                            } else {
                                toggled = false;
                            }
                            GameBase.vibrationOn = toggled;
                            if (toggled) {
                                GameView.setVolume(100);
                            }
                            changed = 1;
                        } else if (choice == 5) {
                            boolean toggled;
                            if (GameBase.animationsOn) {
                                toggled = false;
                            } else {
                                toggled = true;
                            }
                            GameBase.animationsOn = toggled;
                            changed = 1;
                        }
                        if (changed != 0) {
                            // rebuild the options screen but keep the highlighted row
                            this.saveStateB(-1);
                            // The mark is taken before loadScene(6) and restored after it. Restoring it
                            // any earlier would have nothing of the rebuild to undo.
                            int mark = menu.getSelected();
                            this.loadScene(6);
                            this.currentTable.setSelected(mark);
                            return;
                        }
                        return;
                    }
                // The paged screen returns to the menu from its last page and otherwise turns a
                // page.
                case 10:
                    if (this.isTweenAtEnd()) {
                        resumeIndex = -1;
                        this.loadScene(5);
                        return;
                    }
                    break;
                // A language from the options reloads the texts through state 12, which returns to
                // options.
                case 17:
                    if (GameView.hasLanguages()) {
                        this.setSelection(choice);
                        setStackTop(12);
                        this.saveStateB(-1);
                        return;
                    }
                    return;
                // After a failed save, play continues online when a title exists, asks for a
                // nickname when it does not, or goes to state 2 offline.
                case 20:
                    if (this.hasOperatorCommunity()) {
                        if (this.getTitleText(false) != null && this.getTitleText(false).length != 0) {
                            this.setPaused(false);
                            this.loadScene(23);
                            return;
                        }
                        setOffset(23, 28);
                        this.eventQueue.requestNickname(this);
                        return;
                    }
                    setStackTop(2);
                    return;
                // Screen 45 starts a new game at level 0 with a full load.
                case 45:
                    if (entries != null) {
                        entries[0].scroll = 0;
                        lastPlayed = 0;
                    }
                    super.level = 0;
                    setStackTop(9);
                    return;
                case 47:
                    super.wantsExit = true;
                    selectedValue = menu.getChoice();
                    lastLevel = super.level;
                    // lastLevel is saved before level is forced to 20. The theme check below
                    // therefore compares levelThemes[20] with levelThemes[21], not the previous level.
                    super.level = 20;
                    if (super.screen != null) {
                        if (GameBase.levelThemes[super.level] == GameBase.levelThemes[21]) {
                            this.redraw = true;
                            setStackTop(10);
                            return;
                        }
                        this.redraw = true;
                        setStackTop(11);
                        return;
                    }
                    setStackTop(9);
                    return;
                // From the results, state 8 moves to the next level.
                case 49:
                    setStackTop(8);
                    return;
                default:
                    if (this.hasOperatorCommunity()) {
                        switch (screen) {
                            case 23:
                                // The welcome is read: the title screen takes no message for a pending game.
                                this.message = null;
                                setStackTop(2);
                                return;
                            // Registration question: choice 0 enters a name, and the other returns
                            // to the title while pausing.
                            case 24:
                                if (choice == 0) {
                                    this.loadScene(25);
                                    return;
                                }
                                setStackTop(2);
                                this.setPaused(true);
                                return;
                            // The name is sent directly, except for CNG, SPR and NXT, which first
                            // enter the second field on screen 26.
                            case 25:
                                if (this.inputText.length > 0) {
                                    if (!this.getOperatorCommunity().equals("CNG") && !this.getOperatorCommunity().equals("SPR")
                                            && !this.getOperatorCommunity().equals("NXT")) {
                                        setOffset(25, 25);
                                        this.eventQueue.requestText(new String(this.inputText), null, this);
                                        return;
                                    }
                                    this.loadScene(26);
                                    return;
                                }
                                return;
                            case 26:
                                if (this.compositionText.length > 0) {
                                    setOffset(26, 26);
                                    this.eventQueue.requestText(new String(this.inputText), new String(this.compositionText), this);
                                    return;
                                }
                                return;
                            case 27:
                            case 28:
                            case 29:
                                setStackTop(2);
                                return;
                            // The rating is sent as 10 - choice, and the choice is kept for screen
                            // 31.
                            case 30:
                                notifyListener();
                                lastRating = choice;
                                setOffset(30, 30);
                                this.eventQueue.requestScore(10 - choice, this);
                                return;
                            case 31:
                            case 32:
                            case 33:
                            case 36:
                            case 37:
                            case 38:
                                this.loadScene(35);
                                return;
                            // Community menu: choice 1 rates, choice 0 fetches the ranking, choice
                            // 3 asks for recommendations (CNG, SPR, NXT), and choice 2 on SPR or
                            // NXT opens the lobby URL built from two properties.
                            case 35:
                                if (choice == 1) {
                                    this.loadScene(30);
                                    return;
                                }
                                if (choice != 0) {
                                    if (!this.getOperatorCommunity().equals("SPR") && !this.getOperatorCommunity().equals("CNG")
                                            && !this.getOperatorCommunity().equals("NXT") || choice != 3) {
                                        if (!this.getOperatorCommunity().equals("SPR") && !this.getOperatorCommunity().equals("NXT") || choice != 2) {
                                            return;
                                        }
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(midlet().getAppProperty("PCS-Game-Lobby-URI"));
                                        buffer.append(midlet().getAppProperty("PCS-Game-Main"));
                                        GameView.openUrl(buffer.toString());
                                        return;
                                    }
                                    notifyListener();
                                    setOffset(3, 35);
                                    this.eventQueue.requestRecommended(this);
                                    return;
                                }
                                notifyListener();
                                setOffset(34, 35);
                                this.eventQueue.requestPlain("", this);
                                return;
                            // The wait-result screens turn pages and go to the results (state 15)
                            // after the last page.
                            case 43:
                            case 44:
                                if (this.isTweenAtEnd()) {
                                    setStackTop(15);
                                    return;
                                }
                                this.stepTween();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
            }
            // Screens that break out of the switch turn a page.
            this.stepTween();
            return;
        }
        if (state == 7) {
            handleAction(menu, screen);
            return;
        }
        if (state == 14) {
            popValue();
            return;
        }
    }

    /**
     * Handles a soft-key command issued on the given menu screen.
     */
    public final void routeCommand(Sprite menu, int screen, Object command) {
        switch (screen) {
            case 1:
                // dismissButton turns sound on and menuButton turns it off. Any other command
                // leaves it unchanged but still continues below.
                if (command != this.dismissButton) {
                    if (command == this.menuButton) {
                        this.setSoundEnabled(false);
                    }
                } else {
                    this.setSoundEnabled(true);
                }
                // Short-circuit: saveStateB runs only when saveStateA succeeds. If either fails,
                // the flow falls back to screen 20.
                if (this.saveStateA(-1) && this.saveStateB(-1)) {
                    // Same routing as screen 20 in loadPage: no saved data goes to state 2,
                    // a stored name opens screen 23, and no name requests a recommendation.
                    if (!this.hasOperatorCommunity()) {
                        setStackTop(2);
                        return;
                    }
                    if (this.getTitleText(false) != null && this.getTitleText(false).length != 0) {
                        this.setPaused(false);
                        this.loadScene(23);
                        return;
                    }
                    setOffset(23, 28);
                    this.eventQueue.requestNickname(this);
                    return;
                }
                this.loadScene(20);
                return;
            // Screen 7 returns to options.
            case 7:
                this.loadScene(6);
                return;
            // The catalogue command saves both records, opens the catalogue URL and returns to the
            // main menu.
            case 8:
                if (command == this.dismissButton) {
                    this.saveStateB(-1);
                    this.saveStateA(-1);
                    GameView.openUrl(midlet().getAppProperty("UNITYGAMECATALOGURL"));
                    this.loadScene(5);
                    return;
                }
                break;
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 48:
                // Paged screens turn a page on a command, and do nothing on the last page.
                if (!this.isTweenAtEnd()) {
                    this.stepTween();
                    return;
                }
                break;
            // Exit confirm: both records are saved before the application ends.
            case 16:
                if (command == this.dismissButton) {
                    this.saveStateB(-1);
                    this.saveStateA(-1);
                    exiting = true;
                    destroyMidlet();
                    return;
                }
                break;
            // New-game confirm: level, pivot and bonus are reset, the flags cleared and the game
            // saved; then the name screen opens (45 online, 19 offline); the back command returns
            // to the menu.
            case 18:
                if (command == this.dismissButton) {
                    restartRequested = true;
                    super.level = 0;
                    RankingData.pivotVal = 0;
                    bonusLevel = 0;
                    clearShown(false);
                    this.saveStateA(-1);
                    if (this.hasOperatorCommunity() && !this.isDemoMode()) {
                        pendingName = this.getTitleText(false);
                        this.loadScene(45);
                        return;
                    }
                    this.loadScene(19);
                    return;
                }
                if (command == this.backCommand) {
                    this.loadScene(5);
                    return;
                }
                break;
            // Name entry: select takes a non-empty name, alternateRight deletes a character, and
            // cancel returns.
            case 19:
                if (command != this.selectCommand) {
                    if (command == this.alternateRight) {
                        this.removeLastInputChar();
                        return;
                    }
                    if (command == this.cancelButton) {
                        this.loadScene(5);
                        return;
                    }
                    break;
                }
                if (this.inputText.length > 0) {
                    pendingName = this.inputText;
                    this.loadScene(45);
                    return;
                }
                break;
            // Screen 45 restarts at level 0. A command other than dismissButton then sets level 1
            // and clears the flags after the new state was chosen.
            case 45:
                if (entries != null) {
                    entries[0].scroll = 0;
                    lastPlayed = 0;
                }
                super.level = 0;
                RankingData.pivotVal = 0;
                bonusLevel = 0;
                if (super.screen != null) {
                    if (GameBase.levelThemes[super.level] == GameBase.levelThemes[21]) {
                        this.redraw = true;
                        setStackTop(10);
                    } else {
                        this.redraw = true;
                        setStackTop(11);
                    }
                } else {
                    setStackTop(9);
                }
                if (command != this.dismissButton) {
                    selectedEntry = -1;
                    super.level = 1;
                    clearShown(false);
                    return;
                }
                break;
            // Results: backAction opens the pause dialog and leftCommand moves to the next level.
            case 49:
                if (command != this.backAction) {
                    if (command == this.leftCommand) {
                        setStackTop(8);
                        return;
                    }
                    break;
                }
                this.openDialog();
                return;
            default:
                if (this.hasOperatorCommunity()) {
                    switch (screen) {
                        // The help command abandons the request and opens the screen the wait was
                        // started from.
                        case 22:
                            if (command == this.helpRes) {
                                this.pendingScene = -1;
                                this.loadScene(focusIndex2);
                                return;
                            }
                            break;
                        case 23:
                            if (command == this.selectCommand) {
                                this.message = null;
                                setStackTop(2);
                                return;
                            }
                            break;
                        // Registration question via the soft key: the same branches as loadPage
                        // screen 24.
                        case 24:
                            if (command == this.leftCommand) {
                                if (menu.getChoice() != 0) {
                                    this.setPaused(true);
                                    setStackTop(2);
                                    return;
                                }
                                this.loadScene(25);
                                return;
                            }
                            break;
                        // The same name-entry rules as loadPage, plus delete and cancel back to
                        // screen 24.
                        case 25:
                            {
                                if (command == this.leftCommand) {
                                    if (!this.getOperatorCommunity().equals("CNG") && !this.getOperatorCommunity().equals("SPR")
                                            && !this.getOperatorCommunity().equals("NXT")) {
                                        setOffset(25, 25);
                                        this.eventQueue.requestText(new String(this.inputText), null, this);
                                        return;
                                    }
                                    this.loadScene(26);
                                    return;
                                }
                                if (command != this.alternateRight) {
                                    if (command == this.cancelButton) {
                                        this.loadScene(24);
                                        return;
                                    }
                                    break;
                                }
                                this.removeLastInputChar();
                                return;
                            }
                        // The second field sends both fields; delete trims it, and cancel returns
                        // to the name.
                        case 26:
                            if (command == this.selectCommand) {
                                setOffset(26, 26);
                                this.eventQueue.requestText(new String(this.inputText), new String(this.compositionText), this);
                                return;
                            }
                            if (command == this.alternateRight) {
                                this.removeLastCompositionChar();
                                return;
                            }
                            if (command == this.cancelButton) {
                                this.loadScene(25);
                                return;
                            }
                            break;
                        case 30:
                            // Every command other than selectCommand leaves the rating screen for screen
                            // 35.
                            if (command == this.selectCommand) {
                                int rating = 10 - menu.getChoice();
                                notifyListener();
                                setOffset(30, 30);
                                this.eventQueue.requestScore(rating, this);
                                return;
                            }
                            this.loadScene(35);
                            return;
                        case 34:
                            if (!this.isTweenAtEnd()) {
                                this.stepTween();
                                return;
                            }
                            break;
                        case 42:
                            // Any command other than dismissButton sets state 15 and then leaves
                            // the switch.
                            if (command == this.dismissButton) {
                                submitScore();
                                return;
                            }
                            setStackTop(15);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Sets the current stage and prepares the state that belongs to it.
     */
    public final void changeState(int stage) {
        int previousStage = this.stage;
        this.stage = stage;
        switch (this.stage) {
            // Stage 3 is choosing a part: the cursor and piece are placed and the push counters
            // are cleared.
            case 3:
                autoPlay = true;
                frameCounter = 0;
                moveStep = 1;
                if (getCurrentState() != 7) {
                    this.clearCache();
                }
                refreshCursor();
                updatePiece();
                answerCount = -1;
                airborne = false;
                frameDelay = 4;
                idleTicks = 0;
                return;
            // Stages 4 and 5 turn the board eight units, two at a time (sleepFrame).
            case 4:
                distance = 8;
                fadeStep = 2;
                return;
            case 5:
                distance = 8;
                fadeStep = 2;
                hitStreak = 0;
                animFrame = 0;
                answerCount = -1;
                // alternate the column count between 2 and 5
                if (columnCount != 2) {
                    columnCount = 2;
                    break;
                }
                columnCount = 5;
                return;
            // Stage 6 starts a push, or resumes one after stages 5 and 14.
            case 6:
                {
                    cursorX2 = 0;
                    selectedIndex = -1;
                    RankingData board = this.screen;
                    RankingData board1 = this.screen;
                    int column = this.currentColumn;
                    // The board faces the target of the current column.
                    board.setTarget(board1.targets[column]);
                    if (previousStage != 5 && previousStage != 14) {
                        // This is read before hasCell is checked, so columnCount and cellIndex
                        // must index a valid part even when there is no cell.
                        baseCol = this.activeReel.slots[columnCount].cells[cellIndex].offset;
                        if (this.activeReel.hasCell(columnCount, cellIndex)) {
                            answerCount = -1;
                            cheats = -1;
                            hitStreak = 0;
                            animFrame = 0;
                            cursorY2 = -1;
                            int column1 = this.currentColumn;
                            // The sprite grid is indexed by currentColumn, while the reel uses
                            // columnCount.
                            getSpriteA().moveTo(spriteGrid[column1][cellIndex].baseX, 0, 0);
                            int baseX = spriteGrid[column1][cellIndex].baseX;
                            int slot = spriteGrid[column1][cellIndex].slot;
                            int shift;
                            if (this.screen.isMirrored(column1)) {
                                shift = -655360;
                            } else {
                                shift = 655360;
                            }
                            RankingData spriteB = getSpriteB();
                            int x = baseX + shift;
                            spriteB.moveTo(x, slot, -1638400);
                            getSpriteC().moveTo(x, slot, 1638400);
                            // A side that cannot move starts in phase 0 with answerCount 1,
                            // otherwise in phase 1.
                            if (!canMove()) {
                                setPhase(0);
                                answerCount = 1;
                            } else {
                                setPhase(1);
                            }
                            airborne = false;
                            idleTicks = 0;
                            frameDelay = 4;
                            // The first score value comes from the reel, then resolvePiece sets
                            // airborne and frameDelay from it.
                            cursorX = this.activeReel.computeCell(getPhaseIndex(), columnCount, cellIndex, computeSideOrder(1));
                            resolvePiece();
                            setTurnPhase(0);
                            return;
                        }
                        // This re-enters changeState, which overwrites this.stage with 3. cursorX and
                        // cursorY are set to 26 afterwards, so they win over anything stage 3 left
                        // in them.
                        changeState(3);
                        cursorX = 26;
                        cursorY = cursorX;
                        prepareLanding();
                        return;
                    }
                    // Returning from a turn (stage 5) marks the push as answered with 3.
                    if (previousStage == 5) {
                        answerCount = 3;
                    }
                    updatePiece();
                    return;
                }
            // Stage 7 is the collapse: vibration, sound, and each row's parts thrown apart.
            case 7:
                {
                    if (GameBase.vibrationOn) {
                        GameView.setVolume(1000);
                    }
                    if (this.soundEnabled) {
                        if (RankingData.names[GameBase.levelThemes[super.level]] != "") {
                            this.stopSound(0);
                        }
                        this.loadSound("/collapse.wav", "audio/x-wav", 0);
                        this.playSound(0, 0);
                    }
                    resetCursor(false);
                    this.leftPad.velocity = RankingData.defaultPos;
                    RankingData reel = this.activeReel;
                    // scatter the parts of every column with random directions and speeds
                    for (int i = 0; i < reel.count; i++) {
                        int direction;
                        if (randomInt(2) != 0) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                        int spread;
                        if (randomInt(2) != 0) {
                            spread = 2 << 16;
                        } else {
                            spread = 1 << 16;
                        }
                        // Part 0 flies one way and part 2 the other, with random speeds.
                        int speed = RankingData.range(spread, 2 << 16);
                        reel.slots[i].cells[0].posX = (speed + 15000) * direction;
                        reel.slots[i].cells[2].posX = (15000 + RankingData.range(256, speed)) * -direction;
                        // The fall speed of each row uses RankingData.wrap of the row index and
                        // the tower height.
                        int fall = RankingData.wrap(i + 2, reel.count);
                        for (int j = 0; j < 3; j++) {
                            reel.slots[i].cells[j].pivot = 30000;
                            reel.slots[i].cells[j].velocity = -RankingData.range(256, fall);
                        }
                    }
                    active = false;
                    phase = 0;
                    return;
                }
            // Stage 8 hovers the taken block over the tower; the automated side's entry takes mode
            // 4.
            case 8:
                {
                    entries[activeIndex].setMode(4);
                    // cursorX is a random value from 0 to 12.
                    cursorX = randomInt(13);
                    cursorY = cursorX;
                    resetCursor(true);
                    RankingData board = this.screen;
                    RankingData board1 = this.screen;
                    int slot = this.activeReel.slot;
                    board.setTarget(board1.targets[slot]);
                    // Without animations, the view jumps straight to the top of the tower.
                    if (!GameBase.animationsOn) {
                        updateScroll2(this.activeReel.count + 4);
                    }
                    refreshDisplay();
                    placeCursor();
                    updatePiece();
                    updateHitBox();
                    return;
                }
            // Stage 11 swings the piece; zero makes oscillate recompute its threshold.
            case 11:
                dragThreshold = 0;
                return;
            // Stage 12 tests whether the tower stays aligned with the block placed; this sets
            // cursorX to 27 and airborne when it does not, or a random value when it does.
            case 12:
                {
                    cursorX = 27;
                    RankingData reel = this.activeReel;
                    int column = this.activeReel.pivot;
                    int anchor = this.activeReel.anchor;
                    reel.flags[anchor] = true;
                    reel.slots[column].attach(anchor, RankingData.defaultMode);
                    int row = anchor;
                    // The anchor part is attached, the rows shifted for the test, then detached
                    // again.
                    reel.shiftUp(column);
                    reel.shiftDown(column);
                    boolean aligned = reel.isAligned();
                    reel.slots[column].detach(row);
                    if (!aligned) {
                        if (!isFinished()) {
                            airborne = true;
                        }
                    } else {
                        cursorX = randomInt(13);
                    }
                    cursorY = cursorX;
                    prepareLanding();
                    autoPlay = false;
                    return;
                }
            // Stage 13 after 8 lowers the block (autoPlay).
            case 13:
                if (previousStage == 8) {
                    autoPlay = true;
                    return;
                }
                break;
            // Stage 14 animates the push; phase 2 is set.
            case 14:
                phase = 2;
                return;
            // Stage 18 with animations shifts every row up by 320 so that sleepFrame can drop them
            // back to their origins.
            case 18:
                if (GameBase.animationsOn) {
                    frozen = false;
                    RankingData pad = this.leftPad;
                    RankingData reel = pad.owner.activeReel;
                    Object command = pad.owner.dismissButton;
                    pad.anchor = 320;
                    int count = reel.count;
                    int i = 0;
                    pad.origins = new int[count];
                    // remember each column's middle offset, then shift all its parts by the anchor
                    for (; i < count; i++) {
                        int j = 0;
                        RankingData middle = reel.slots[i].cells[1];
                        pad.origins[i] = middle.offset;
                        for (; j < 3; j++) {
                            reel.slots[i].cells[j].offset -= pad.anchor;
                        }
                    }
                    pad.targets = new int[count];
                    pad.step = 0;
                    pad.slot = 1;
                    pad.count = 5;
                    return;
                }
                break;
            case 19:
                // The level is over: the fire key (onEvent) ends it.
                return;
            default:
                break;
        }
    }



    private int startIndex;
    private int lastCount;
    private Sprite smallFont;
    private int direction1;
    private int slideOffset;
    private int stepD;
    private int hintTimer;
    private boolean movingDown;
    private int slideRange;
    private int anchorY;
    private char[][] textA;
    private int cellStep;
    private Image playImage;
    private Object dismissButton;
    private int cursorMode;
    private Object menuCommand;
    private Object selectCommand;
    private int aiTick;
    private int direction;
    private int delay;
    private int boardCol;
    private int skipTurns;
    private char[] versionText;
    private char[] hintLabel;
    private boolean resumePending;
    private boolean continueDrop;
    private int slideWindow;
    private int slideBase;
    private int dropDistance;
    private int gridRow;
    public int tempo;
    public int baseTempo;
    public int reelTarget;
    public boolean inited;
    public boolean keepTurn;
    public boolean exitFlag;
    public int count;
    public int animPhase;
    public boolean resetGrid;

    /**
     * Runs one frame: up to 100 ms of queued loading steps, then the current state's update. Play
     * states read keys, drive the automated side and advance the stage; any exception ends the
     * frame quietly.
     */
    public final void sleepFrame(int delta) {
        try {
            // queueSize counts the queued steps still to run; with none left, queueTotal is
            // cleared
            if (this.queueSize <= 0) {
                this.queueTotal = 0;
            } else {
                // Steps run in order from queueHead, at least one per call.
                long currentTimeMillis = System.currentTimeMillis();
                // works through the queued loading steps for at most 100 ms per call
                while (true) {
                    // queue is a ring of step ids read at queueHead
                    int step = queue[queueHead];
                    switch (step) {
                        case 0:
                            // Step 0 reads textA, the first text pages.
                            textA = readPages(0);
                            break;
                        // Step 1 reads the application properties, seeds random, loads images,
                        // creates the scroll storage and input state, and installs the default top
                        // ten.
                        case 1: {
                            Bundlet midlet = midlet();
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
                            random = new Random(System.currentTimeMillis());
                            backgroundImage2 = Sprite.readImage("/JFFW/splash.png");
                            RankingData.strip = new RankingData("/bgstrip.png");
                            this.backgroundImage = Sprite.readImage("/tower.png");
                            awardsBackground = Sprite.readImage("/awardsbgimage.png");
                            // The empty table and 40 shorts of scroll storage let createTable push
                            // up to five slots of 8.
                            currentTable = new Sprite();
                            tweenLevel = -1;
                            tweenData = new short[40];
                            setSoundEnabled(false);
                            addCommand("#3000");
                            selectTab(-1);
                            setPage(-1);
                            setSelection(-1);
                            // Text entry starts empty, with no page and no language.
                            inputText = new char[0];
                            compositionText = new char[0];
                            pageCount = -1;
                            digitWait = 10;
                            minLength = 15;
                            digits = "0123456789".toCharArray();
                            // keyMap is indexed by key code: 0 to 9 are the digit keys with their
                            // letters, 10 has none and 11 types '_'.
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
                            minLength = 8;
                            // The new arrays hold no names, so the default table is always
                            // installed here; step 8, queued later, replaces it with the saved
                            // table when a record exists.
                            scoreNames = new char[10][];
                            highScores = new int[10];
                            // default high score table
                            if (getScoreCount() == 0) {
                                // the ten scores pair by index with the scoreNames below and are
                                // listed in descending order
                                highScores = new int[] {
                                        93500, 85000, 75900, 68100, 50450, 49650, 42800, 30250, 21400, 18600};
                                scoreNames = new char[][] {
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
                        // Step 2 reads the optional properties, and step 4 the label pages.
                        case 2:
                        case 4: {
                            if (step == 2) {
                                catalogEnabled = (midlet().getAppProperty("UNITYGAMECATALOGURL") != null);
                                contentEnabled = (midlet().getAppProperty("Content-Folder") != null);
                                answerCount = 10;
                                break;
                            }
                            labels2 = readPages(1);
                            break;
                        }
                        // Step 3 loads the assets and prepares a single player for the menu music.
                        case 3: {
                            loadAssets();
                            players = new Player[1];
                            playingIndex = -1;
                            playerLock = new Object();
                            loadSound("/JFFW/menu.mid", "audio/midi", 0);
                            break;
                        }
                        // Step 5 registers the remaining debug commands (one only in full mode)
                        // before handleKey(5).
                        case 5: {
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
                        // Step 7 repaints.
                        case 7: {
                            refresh();
                            break;
                        }
                        // Step 8 reads the game record "a" with readState.
                        case 8: {
                            byte[] data = GameView.loadRecord("a");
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
                            // dataLoaded is set even with no record or a failed read, so start-up
                            // carries on with defaults; the resume flag is applied only after the
                            // state is read
                            dataLoaded = true;
                            if (resumePending) {
                                applyResumeFlag();
                            }
                            break;
                        }
                        // Step 9 reads the settings record "b" in the order writeAuxState wrote
                        // it.
                        case 9: {
                            byte[] data = GameView.loadRecord("b");
                            if (data != null) {
                                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                                try {
                                    try {
                                        GameView canvas = this;
                                        // settings are only taken over from the same version
                                        if (midlet().getAppProperty("MIDlet-Version").equals(in.readUTF())) {
                                            canvas.setSoundEnabled(in.readBoolean());
                                            GameBase.vibrationOn = in.readBoolean();
                                            GameBase.animationsOn = in.readBoolean();
                                            canvas.setSelection(in.readInt());
                                        }
                                    } finally {
                                        in.close();
                                    }
                                } catch (Exception e) {
                                    // a damaged record leaves the defaults in place
                                }
                            }
                            dataLoaded = true;
                            break;
                        }
                        // Step 10 takes the command labels from textA, so textA must be loaded
                        // first.
                        case 10: {
                            leftCommand = getText(18, textA, 0);
                            cancelButton = getText(19, textA, 0);
                            dismissButton = getText(22, textA, 0);
                            this.backCommand = getText(16, textA, 0);
                            menuCommand = getText(17, textA, 0);
                            dataRes = getText(20, textA, 0);
                            selectCommand = getText(23, textA, 0);
                            backAction = getText(21, textA, 0);
                            alternateRight = getText(24, textA, 0);
                            menuButton = getText(26, textA, 0);
                            helpRes = getText(0, textA, 0);
                            creditRes = getText(35, textA, 0);
                            this.altAction = getText(36, textA, 0);
                            break;
                        }
                        // Step 11 registers the large font with height entry 72 and makes both
                        // fonts from it.
                        case 11: {
                            resetFonts();
                            int[] heights = new int[1];
                            heights[0] = 72;
                            if (Sprite.fonts == null) {
                                Sprite.fonts = new Vector<>();
                            }
                            Object[] fontEntry = Sprite.loadFont("/PROPORTIONAL_PLAIN_LARGE");
                            fontEntry[3] = heights;
                            Sprite.fonts.addElement(fontEntry);
                            largeFont = new Sprite(72, false);
                            font = new Sprite(72, false);
                            break;
                        }
                        case 13: {
                            handleKey(step);
                            break;
                        }
                        default:
                            break;
                    }

                    // An emptied queue is dropped, so the next enqueue starts fresh counters.
                    queueHead = (queueHead + 1) % queue.length;
                    if (--this.queueSize <= 0) {
                        this.queueSize = 0;
                        queue = null;
                        break;
                    }
                    // The 100 ms budget is checked after each step, so one long step can exceed
                    // it.
                    if (System.currentTimeMillis() - currentTimeMillis >= 100) {
                        break;
                    }
                }
            }

            // resetAll counts frames in tickCount.
            resetAll();
            switch (getCurrentState()) {
                case 0:
                    answered = new boolean[20];
                    super.infoLines = new char[5][];
                    // playImage is dataLoaded once and kept across visits to state 0
                    if (playImage == null) {
                        playImage = Sprite.readImage("/JFFW/iplay.png");
                    }
                    // each transition state waits for getProgress to return -65536 before moving
                    // on
                    if (getProgress() == -65536) {
                        setStackTop(1);
                        return;
                    }
                    break;
                // The splash stays until loading is done and 2000 ms have passed.
                case 1:
                    idleTime += delta;
                    if (getProgress() == -65536 && idleTime > 2000) {
                        setStackTop(5);
                        return;
                    }
                    break;
                // The title leaves on keys 14, 21 or 22, or once idleTime exceeds 2000, after
                // loading is done.
                case 2:
                    resetGrid = true;
                    if (getProgress() == -65536
                            && (isKeyAvailable(14) || isKeyAvailable(22) || idleTime > 2000 || isKeyAvailable(21))) {
                        setStackTop(5);
                        return;
                    }
                    break;
                // States 3, 4 and 12 move on as soon as their steps are done.
                case 3:
                case 12:
                    if (getProgress() == -65536) {
                        setStackTop(5);
                        return;
                    }
                    break;
                case 4:
                    if (getProgress() == -65536) {
                        setStackTop(6);
                        return;
                    }
                    break;
                // Menu states: fire on scene 4 returns to the title.
                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                case 16:
                    if (sceneId == 4 && isKeyAvailable(14)) {
                        setStackTop(2);
                        return;
                    }
                    // the splash image is no longer needed
                    if (backgroundImage2 != null && sceneId == 5) {
                        backgroundImage2 = null;
                        System.gc();
                    }
                    // tickMenu handles navigation and soft keys.
                    tickMenu(delta);
                    return;
                // Play: the wobble, background objects or stage 18 drop, input (hud, automated
                // side, player or popup), tickPhase, then the stage's own update.
                case 8: {
                    // the level's time counts the frames in which it is played
                    frameCount++;
                    // The wobble steps every cellsC[tempo] frames, bouncing the depth index and
                    // spreading it over the rows on both sides of anchorX.
                    if (bonusPending) {
                        dropTimer--;
                        if (dropTimer <= 0) {
                            int newStep = frameCounter + direction1;
                            if (newStep < 2 - fallSpeed || newStep > 2 + fallSpeed) {
                                direction1 = -direction1;
                            }
                            frameCounter += direction1;
                            layoutRows(anchorX, boardCol, frameCounter, direction1, cellsD[tempo]);
                            layoutRows(leftLimit, anchorX, frameCounter, direction1, cellsD[tempo]);
                            dropTimer = cellsC[tempo];
                            limit--;
                            // When the wobble ends, all affected rows return to depth index 2.
                            if (limit <= 0) {
                                layoutRows(anchorX, boardCol, 2, 0, 0);
                                layoutRows(leftLimit, anchorX, 2, 0, 0);
                                bonusPending = false;
                            }
                        }
                    }

                    RankingData leftPad = this.leftPad;
                    if (leftPad.owner.stage != 18) {
                        leftPad.step--;
                        // A new object spawns when its timer runs out, with animations on and free
                        // slots left.
                        if (leftPad.step <= 0 && GameBase.animationsOn) {
                            if (leftPad.spawnCount < RankingData.slotCounts[leftPad.kind]) {
                                int slot = 0;
                                leftPad.spawnCount++;
                                // first free slot
                                for (; slot < RankingData.slotCounts[leftPad.kind] && leftPad.flags[slot]; slot++) {}
                                leftPad.flags[slot] = true;
                                // slot rows: 0 holds the sway centre and 1 the current x, both
                                // from randomInt over rangeStart - speedX shifted by speedX; 2
                                // is the y, starting at rangeEnd; 3 the sway step; 4 the amount
                                // added to y; 5 the sway countdown, at least 2; 6 the path index;
                                // 7 its frame countdown
                                leftPad.slotData[0][slot] = randomInt(leftPad.rangeStart - leftPad.speedX) + leftPad.speedX;
                                leftPad.slotData[1][slot] = leftPad.slotData[0][slot];
                                leftPad.slotData[2][slot] = leftPad.rangeEnd;
                                leftPad.slotData[4][slot] = randomInt(RankingData.maxSteps[leftPad.kind]
                                        - RankingData.minSteps[leftPad.kind]) + RankingData.minSteps[leftPad.kind];
                                int[] sideRow = leftPad.slotData[3];
                                int side;
                                if (randomInt(2) != 0) {
                                    side = 1;
                                } else {
                                    side = -1;
                                }
                                sideRow[slot] = side;
                                int[] speedRow = leftPad.slotData[3];
                                int speed;
                                if (randomInt(2) != 0) {
                                    speed = RankingData.speedBase[leftPad.kind];
                                } else {
                                    speed = -1;
                                }
                                speedRow[slot] = speed;
                                leftPad.slotData[5][slot] = randomInt(RankingData.jitter[leftPad.kind] - 2) + 2;
                                if (leftPad.slotData[3][slot] > 0) {
                                    leftPad.slotData[6][slot] = RankingData.pathLength[leftPad.kind] - 1;
                                }
                            }
                            // The next spawn comes after a random delay between delayMin and
                            // delayMax for the pad's kind.
                            leftPad.step = randomInt(RankingData.delayMax[leftPad.kind]
                                    - RankingData.delayMin[leftPad.kind]) + RankingData.delayMin[leftPad.kind];
                        }
                        // Objects move only when posY counts down to 0, which resets it to 0 each
                        // time, so they move on every frame after the first.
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
                                            for (int row = 0; row < 8; row++) {
                                                leftPad.slotData[row][slot] = 0;
                                            }
                                            continue;
                                        }
                                    }
                                    // The sway steps after its countdown and reverses at range
                                    // from its centre; kind 2 uses 240.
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
                                        if (next >= centre + range || next <= centre - range) {
                                            leftPad.slotData[3][slot] = -leftPad.slotData[3][slot];
                                        }
                                        leftPad.slotData[1][slot] += leftPad.slotData[3][slot];
                                        leftPad.slotData[5][slot] = randomInt(RankingData.jitter[leftPad.kind] - 2) + 2;
                                        // Kinds that reverse also step their path frame, kept
                                        // inside the path length.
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
                        // Stage 18 drops the rows: every 2 frames one more row joins, and each
                        // joined row falls faster until it reaches its target.
                        RankingData reel = leftPad.owner.activeReel;
                        leftPad.count--;
                        if (leftPad.count <= 0 && leftPad.base < reel.count) {
                            leftPad.base++;
                            leftPad.count = 2;
                            leftPad.count = 2;
                        }
                        for (int row = leftPad.mark; row < leftPad.base; row++) {
                            RankingData part = reel.slots[row].cells[1];
                            leftPad.values[row]++;
                            int shift = leftPad.values[row];
                            int nextY = part.posY + leftPad.values[row];
                            // A row that has arrived stops; when all have, play returns to stage 3
                            // and the other side moves, with the hud locked again on level 0.
                            if (part.posY == leftPad.targets[row]) {
                                shift = 0;
                                leftPad.mark++;
                                if (leftPad.mark == leftPad.base) {
                                    leftPad.owner.changeState(3);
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
                            for (int k = 0; k < 3; k++) {
                                reel.slots[row].cells[k].posY += shift;
                            }
                        }
                    }

                    // Key 10 skips all other input this frame and goes straight to onEvent.
                    if (!isKeyAvailable(10)) {
                        isKeyAvailable(9);
                        // A locked hud takes over input: digit keys become game keys, and its
                        // motion decides whether they act.
                        if (this.hud.isLocked && this.stage != 18) {
                            if (!isKeyAvailable(22)) {
                                int key = 0;
                                while (key <= 22) {
                                    if (!isKeyAvailable(key)) {
                                        key++;
                                        continue;
                                    }
                                    RankingData hud = this.hud;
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
                                    // Motion 30 passes keys to the popup, triggering the hud when
                                    // no popup is up; motion 32 acts only on the key the hud
                                    // expects and triggers unless that changed or it is 15 or 16.
                                    switch (hud.motion) {
                                        case 30:
                                            hud.owner.handleKey2(key);
                                            if (!hud.owner.finished) {
                                                hud.trigger();
                                            }
                                            break;
                                        case 32:
                                            if (hud.mark == key) {
                                                int mark = hud.mark;
                                                hud.owner.onEvent(key);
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
                                onEvent(22);
                            }
                            // The hud's kind cycles through 0 to 7 every frame; motion 31 triggers
                            // after a second.
                            RankingData hud = this.hud;
                            hud.kind = (hud.kind + 1) % 8;
                            if (hud.motion == 31 && System.currentTimeMillis() - hud.startTick > 1000) {
                                hud.trigger();
                            }
                            if (hud.pendingFlag) {
                                hud.nextStep();
                            }
                        } else if (!this.finished) {
                            // the fallen tower (19) waits for the player's fire on either side's turn
                            if (isFinished() && this.stage != 19) {
                                if (isKeyAvailable(22)) {
                                    onEvent(22);
                                }
                                boolean aiMode;
                                // The automated side acts only while the stage is waiting for
                                // input: 3, 6, 8, 12 or 16.
                                if (this.stage != 3 && this.stage != 6 && this.stage != 8 && this.stage != 16
                                        && this.stage != 12) {
                                    aiMode = false;
                                } else {
                                    aiMode = true;
                                }
                                if (aiMode) {
                                    MoveChooser chooser = entries[activeIndex];
                                    RandomSource game = MoveChooser.game;
                                    // thinkTimer spaces the automated side's keys by thinkTime
                                    // frames.
                                    switch (chooser.mode) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            chooser.thinkTimer--;
                                            if (chooser.thinkTimer <= 0) {
                                                int key = -1;
                                                choice: {
                                                    if (chooser.mode == 0) {
                                                        RandomSource game1 = MoveChooser.game;
                                                        key = chooser.findDirection();
                                                        // when enabled is false every key findDirection hands out
                                                        // is applied at once, until it returns -1
                                                        if (!chooser.enabled) {
                                                            for (; key != -1; key = chooser.findDirection()) {
                                                                game1.onEvent(key);
                                                            }
                                                        }
                                                        // With no direction left, the automated side fires
                                                        // (mode 5) when it is on its target part and its
                                                        // move type matches the side order; otherwise it
                                                        // chooses a key 17 or 18 once per placement.
                                                        if (key == -1) {
                                                            if (game1.cellIndex - chooser.row == 0) {
                                                                int row = chooser.moveType;
                                                                int lane;
                                                                if (chooser.pushSide == 0) {
                                                                    lane = 1;
                                                                } else {
                                                                    lane = 7;
                                                                }
                                                                if (row == game1.computeSideOrder(lane)) {
                                                                    chooser.setMode(5);
                                                                    break choice;
                                                                }
                                                            }
                                                            if (!chooser.wasPlaced) {
                                                                chooser.wasPlaced = true;
                                                                boolean canMove = MoveChooser.game.canMove();
                                                                int cell = MoveChooser.game.cellIndex;
                                                                RandomSource game2 = MoveChooser.game;
                                                                int lane;
                                                                if (chooser.pushSide != 0) {
                                                                    lane = 7;
                                                                } else {
                                                                    lane = 1;
                                                                }
                                                                int target = game2.computeSideOrder(lane);
                                                                RankingData line = MoveChooser.game.activeReel.slots[chooser.col];
                                                                boolean sameLane;
                                                                if (chooser.moveType != target) {
                                                                    sameLane = false;
                                                                } else {
                                                                    sameLane = true;
                                                                }
                                                                // The key depends on whether the side can move, the
                                                                // move type, the target from computeSideOrder and
                                                                // whether the neighbouring parts are done.
                                                                if (canMove) {
                                                                    if (chooser.moveType != 3) {
                                                                        if (cell != 0 && (cell != 1 || !line.cells[0].isDone())) {
                                                                            if (cell == 2 || cell == 1 && line.cells[2].isDone()) {
                                                                                chooser.pendingMove = 17;
                                                                                if (chooser.moveType == 1) {
                                                                                    chooser.pendingMove = 18;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            chooser.pendingMove = 18;
                                                                            if (chooser.moveType == 1) {
                                                                                chooser.pendingMove = 17;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        chooser.pendingMove = 17;
                                                                    }
                                                                } else if (chooser.moveType == 3) {
                                                                    if (target != 1) {
                                                                        if (target == 2) {
                                                                            chooser.pendingMove = 18;
                                                                            if (chooser.row == 0 || chooser.row == 1 && line.cells[0].isDone()) {
                                                                                chooser.pendingMove = 17;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        chooser.pendingMove = 17;
                                                                        if (chooser.row == 0 || chooser.row == 1 && line.cells[0].isDone()) {
                                                                            chooser.pendingMove = 18;
                                                                        }
                                                                    }
                                                                } else if (sameLane) {
                                                                    if (target != 1) {
                                                                        if (target == 2) {
                                                                            chooser.pendingMove = 17;
                                                                            if (cell < chooser.row) {
                                                                                chooser.pendingMove = 18;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        chooser.pendingMove = 18;
                                                                        if (cell < chooser.row) {
                                                                            chooser.pendingMove = 17;
                                                                        }
                                                                    }
                                                                } else if (target == 1) {
                                                                    chooser.pendingMove = 17;
                                                                    if (cell == 0 || cell == 1 && cell >= chooser.row) {
                                                                        chooser.pendingMove = 18;
                                                                    }
                                                                } else if (target == 2) {
                                                                    chooser.pendingMove = 18;
                                                                    if (cell == 0 || cell == 1 && cell >= chooser.row) {
                                                                        chooser.pendingMove = 17;
                                                                    }
                                                                }
                                                            }
                                                            key = chooser.pendingMove;
                                                        }
                                                    } else if (chooser.mode == 2 || chooser.mode == 3) {
                                                        chooser.moveCount++;
                                                        if (chooser.pushSide > 0) {
                                                            key = RankingData.randomCells[randomInt(RankingData.randomCells.length)];
                                                        } else if (chooser.cautious) {
                                                            key = 16;
                                                        } else {
                                                            key = 15;
                                                        }
                                                        if (chooser.mode == 2) {
                                                            chooser.setMode(1);
                                                        }
                                                    }
                                                }
                                                if (key != -1) {
                                                    game.onEvent(key);
                                                }
                                                chooser.thinkTimer = chooser.thinkTime;
                                            }
                                            break;
                                        // Mode 4 fires each frame; mode 5 sends key 21 and moves
                                        // to mode 6.
                                        case 4:
                                            game.onEvent(14);
                                            break;
                                        case 5:
                                            game.onEvent(21);
                                            chooser.setMode(6);
                                            break;
                                        // Mode 6 fires, then pushes again unless the entry gave
                                        // up.
                                        case 6:
                                            game.onEvent(14);
                                            if (!chooser.gaveUp) {
                                                chooser.setMode(2);
                                                break;
                                            }
                                            chooser.setMode(3);
                                            break;
                                        case 7: {
                                            chooser.turn++;
                                            game.onEvent(14);
                                            chooser.chooseMove(false);
                                            break;
                                        }
                                        // Mode 8 picks a move type with a roll from 0 to 99,
                                        // trying pushSide's own type first.
                                        case 8: {
                                            int roll = randomInt(100);
                                            chooser.moveCount = -1;
                                            if (chooser.pushSide == 0) {
                                                if (chooser.tryMove(1, roll)) {
                                                    chooser.moveType = 1;
                                                    break;
                                                }
                                                if (chooser.tryMove(2, roll)) {
                                                    chooser.moveType = 2;
                                                    break;
                                                }
                                                if (chooser.row != 1) {
                                                    chooser.pushSide = 1;
                                                    if (chooser.tryMove(3, roll)) {
                                                        chooser.moveType = 3;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                if (chooser.tryMove(3, roll)) {
                                                    chooser.moveType = 3;
                                                    break;
                                                }
                                                chooser.pushSide = 0;
                                                if (chooser.tryMove(1, roll)) {
                                                    chooser.moveType = 1;
                                                    break;
                                                }
                                                if (chooser.tryMove(2, roll)) {
                                                    chooser.moveType = 2;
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
                                // aiTick cycles through 0 to 3.
                                aiTick = (aiTick + 1) % 4;
                            } else if (!isKeyAvailable(2) && !isKeyAvailable(15)) {
                                if (!isKeyAvailable(8) && !isKeyAvailable(16)) {
                                    if (!isKeyAvailable(4) && !isKeyAvailable(17)) {
                                        if (!isKeyAvailable(6) && !isKeyAvailable(18)) {
                                            if (!isKeyAvailable(5) && !isKeyAvailable(14)) {
                                                for (int key = 0; key <= 22; key++) {
                                                    if (isKeyAvailable(key)) {
                                                        onEvent(key);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                onEvent(14);
                                            }
                                        } else {
                                            onEvent(18);
                                        }
                                    } else {
                                        onEvent(17);
                                    }
                                } else {
                                    onEvent(16);
                                }
                            } else {
                                onEvent(15);
                            }
                        } else if (!isKeyAvailable(22)) {
                            int key = 0;
                            while (key <= 22) {
                                if (!isKeyAvailable(key)) {
                                    key++;
                                    continue;
                                }
                                handleKey2(key);
                                if (key != 5 && key != 14) {
                                    break;
                                }
                                int pos = this.cursorPos;
                                if (super.level != 20) {
                                    int answer = pos - 14 - 1;
                                    // Closing a popup marks its flag (id - 15) unless the hud is
                                    // locked; in stage 19 the close also sends fire.
                                    if (!this.hud.isLocked && answer >= 0 && answer < answered.length) {
                                        answered[answer] = true;
                                    }
                                }
                                if (this.stage == 19) {
                                    onEvent(14);
                                }
                                break;
                            }
                        } else {
                            onEvent(22);
                        }
                    } else {
                        onEvent(10);
                    }

                    // the push under way moves on each frame
                    tickPhase();
                    int mode = this.stage;
                    switch (mode) {
                        // Stages 4 and 5 act on every third frame: two units per step until
                        // distance is 0.
                        case 4:
                        case 5:
                            // At the end, stage 5 goes on to the push (stage 6) as a cautious
                            // entry and stage 4 returns to stage 3.
                            if (delay <= 0) {
                                if (distance == 0) {
                                    if (mode == 5) {
                                        entries[activeIndex].cautious = true;
                                        changeState(6);
                                        if (this.hud.isLocked) {
                                            this.hud.pendingFlag = true;
                                        }
                                    } else {
                                        changeState(3);
                                    }
                                    RankingData board = this.board2;
                                    if (!board.isSet(0) && board.values[0] == 3) {
                                        for (int k = 0; k < 3; k++) {
                                            board.screenLeft[k] = board.screenRight[k];
                                        }
                                    }
                                    this.hud.resetFlags();
                                } else {
                                    distance -= 2;
                                    this.board2.moveBy(direction << 1);
                                    refreshDisplay();
                                    setTurnPhase(0);
                                }
                                delay = 2;
                                return;
                            }
                            delay--;
                            return;
                        // counter counts frames since any part last moved; the collapse ends on
                        // the 34th still frame.
                        case 7: {
                            int row = 0;
                            boolean settled = true;
                            counter++;
                            for (; row < this.activeReel.count; row++) {
                                RankingData line = this.activeReel.slots[row];
                                for (int k = 0; k < 3; k++) {
                                    if (!line.cells[k].isDone() && line.cells[k].posY < RankingData.maxOffset) {
                                        line.cells[k].posX += line.cells[k].speedX >> 16;
                                        line.cells[k].posY += line.cells[k].motion >> 16;
                                        line.cells[k].motion += line.cells[k].step;
                                        counter = 0;
                                        settled = false;
                                    }
                                }
                            }
                            if (settled && counter > 33) {
                                changeState(19);
                                return;
                            }
                            break;
                        }
                        // Stage 9 places the held block on top. For a human side the row is first
                        // tested with a placeholder part: if the row would not be full, the block
                        // simply replaces the placeholder.
                        case 9: {
                            int nextTurn = 7;
                            RankingData reel = this.activeReel;
                            boolean done = isFinished();
                            // Placing on a full top row starts a new one.
                            if (reel.step == reel.count) {
                                reel.count++;
                            }
                            int row = reel.step;
                            int column = reel.column;
                            boolean full;
                            placed: {
                                if (reel.held != null) {
                                    if (!done) {
                                        if (reel.flags[column]) {
                                            reel.slots[row].setPart(column, RankingData.fullPart);
                                        } else {
                                            reel.slots[row].setPart(column, RankingData.emptyPart);
                                        }
                                        reel.applyStep(row);
                                        reel.applyLimit(row);
                                        if (!reel.isFull()) {
                                            reel.slots[row].clearPart(column);
                                            reel.slots[row].setPart(column, reel.held);
                                            reel.held = null;
                                            full = false;
                                            break placed;
                                        }
                                        reel.slots[row].clearPart(column);
                                    }
                                    reel.slots[row].setPart(column, reel.held);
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
                            // At heights 15, 20 and 25 (not on level 0) awards 26 to 28 unlock:
                            // 171 + 3 - 2 - 146 = 26.
                            if (reel.slots[reel.step].kind == 3 && reel.owner.level != 0
                                    && (reel.count == 15 || reel.count == 20 || reel.count == 25)) {
                                reel.owner.unlockAward(171 + reel.count / 5 - 2 - 146);
                            }
                            // A full row or an automated side ends the turn: the other side moves
                            // unless locked, keepTurn or skipTurns prevent it.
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
                                // tempo grows by half each turn, so 4 becomes 6.
                                tempo += tempo >> 1;
                                baseTempo = tempo;
                                nextTurn = 3;
                                updatePiece();
                            }
                            changeState(nextTurn);
                            this.hud.resetFlags();
                            return;
                        }
                        // Stage 11 swings the piece every frame.
                        case 11:
                            entries[activeIndex].tick(true);
                            updatePiece();
                            return;
                        // Stage 13 moves the held block 2 pixels a frame, up when autoPlay is off
                        // and down when it is on.
                        case 13: {
                            RankingData held = this.activeReel.held;
                            int y = held.posY;
                            int dir;
                            if (!this.autoPlay) {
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
                            // For base row 2 and step 5, top is 64 pixels and bottom 48 pixels
                            // above the base.
                            int top = cellGrid[row][this.activeReel.column].base
                                    + (-16 * (this.activeReel.step + 1 - row) << 16) >> 16;
                            int bottom = cellGrid[row][this.activeReel.column].base
                                    + (-16 * (this.activeReel.step - row) << 16) >> 16;
                            // above top the block is clamped there: raised (autoPlay off) it hands
                            // over to turn 8, lowered it goes on down from there; moving past
                            // bottom - 1 clamps there and either keeps dropping through turn 9
                            // when continueDrop was set, clearing the flag first, or stops with
                            // turn 12
                            if (nextY >= top) {
                                if (nextY > bottom - 1) {
                                    nextY = bottom - 1;
                                    if (continueDrop) {
                                        continueDrop = false;
                                        changeState(9);
                                        entries[activeIndex].score(cursorX, this.cellIndex, true);
                                    } else {
                                        changeState(12);
                                        this.hud.resetFlags();
                                    }
                                }
                            } else {
                                nextY = top;
                                if (!autoPlay) {
                                    changeState(8);
                                }
                            }
                            held.posY = nextY;
                            return;
                        }
                        // Stage 14 counts down; at 0 the slide offset mirrors (3 of 10 becomes 7),
                        // and below 0 the push resumes.
                        case 14:
                            counter--;
                            if (counter >= 0) {
                                if (counter == 0 && slideOffset != slideRange) {
                                    slideOffset += slideRange - 2 * slideOffset;
                                }
                                setTurnPhase(0);
                                return;
                            }
                            slideOffset = 0;
                            changeState(6);
                            return;
                        // Stage 15 carries the pushed block to the top through phases 0, 1, 2, 5
                        // and 6.
                        case 15:
                            switch (animPhase) {
                                // Phase 0 advances cursorX until distance runs out, then prepares
                                // the slide for side 1.
                                case 0:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        if (distance <= 0) {
                                            if (activeSide == 1 && getSpriteA().speedX != 0) {
                                                counter = 4;
                                                dropDistance = RankingData.ease(0 - getSpriteA().speedX, counter << 16);
                                            }
                                            animPhase = 1;
                                        } else {
                                            cursorX += 1;
                                            distance--;
                                        }
                                        phaseTimer = 1;
                                        return;
                                    }
                                    break;
                                // Phase 1 slides the three sprites for side 1, otherwise sets the
                                // cursor and moves the block until it leaves 60 to 180.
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
                                                getSpriteB().place(getSpriteB().anchor, y, -1638400);
                                                getSpriteC().place(getSpriteC().anchor, y, 1638400);
                                            }
                                            refreshDisplay();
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
                                            cursorX += 1;
                                            shiftSprite(this.activeReel.held, -32, 0);
                                        }
                                        if (this.activeReel.held.posX > 180 || this.activeReel.held.posX < 60) {
                                            slideWindow = this.activeReel.held.posY - slideBase;
                                            animPhase = 2;
                                            return;
                                        }
                                    }
                                    break;
                                // Phase 2 scrolls up one row a frame; past the top it works out
                                // the shorter turn: target 14 against 3 differs by 11, so it turns
                                // -1 for 5.
                                case 2:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        updateScroll2(columnCount + 1);
                                        if (columnCount >= this.activeReel.count + 4) {
                                            phaseTimer = 1;
                                            int target = this.board2.values[2];
                                            int row = this.activeReel.base;
                                            int diff = target - this.board2.values[row];
                                            direction = 1;
                                            distance = Math.abs(diff);
                                            // turn the short way round
                                            if (diff < 0 && diff < -8 || diff > 0 && diff > 8) {
                                                direction = -1;
                                                distance = 16 - Math.abs(diff);
                                            }
                                            animPhase = 5;
                                            return;
                                        }
                                        refreshDisplay();
                                        phaseTimer = 1;
                                        return;
                                    }
                                    break;
                                // Phase 5 turns the board two units a frame, then prepares four
                                // steps to the top cell.
                                case 5:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        if (distance <= 0) {
                                            phaseTimer = 1;
                                            int row = this.activeReel.base;
                                            int x = cellGrid[row][this.activeReel.column].anchor >> 16;
                                            int y = cellGrid[row][this.activeReel.column].base
                                                    + (-16 * (this.activeReel.step + 1 - row) << 16) >> 16;
                                            stepX = (x - this.activeReel.held.posX) / 4;
                                            stepY = (y - this.activeReel.held.posY) / 4;
                                            counter = 4;
                                            animPhase = 6;
                                            return;
                                        }
                                        phaseTimer = 1;
                                        this.board2.setChoice((this.board2.anchor - 2 * direction + this.board2.base)
                                                % this.board2.base);
                                        distance -= 2;
                                        refreshDisplay();
                                        return;
                                    }
                                    break;
                                // Phase 6 moves the block in four steps and hovers it (stage 8);
                                // 100 points unlock award 31.
                                case 6:
                                    phaseTimer--;
                                    if (phaseTimer <= 0) {
                                        counter--;
                                        phaseTimer = 1;
                                        this.activeReel.held.moveTo(this.activeReel.held.posX + stepX,
                                                this.activeReel.held.posY + stepY);
                                        if (counter <= 0) {
                                            changeState(8);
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
                        // Stages 16 and 17 tick the entry, with true and false.
                        case 16:
                            entries[activeIndex].tick(true);
                            return;
                        case 17:
                            entries[activeIndex].tick(false);
                            return;
                        // Stage 20 slides the part out; once the slide ends, the part is placed at
                        // the top cell's screen position.
                        case 20: {
                            counter--;
                            if (counter >= 0 && slideOffset != 0) {
                                shiftSprite(this.activeReel.slots[columnCount].cells[this.cellIndex], -32, 0);
                                setButton();
                                setMode(1);
                                return;
                            }
                            slideOffset = 0;
                            int x = RankingData.floor(cellGrid[2][0].anchor) >> 16;
                            // every two rows raise y by 32. Example: row 5 gives (5 >> 1) *
                            // -32 = -64
                            int y = RankingData.floor(cellGrid[2][0].base + ((columnCount >> 1) * -32 << 16)) >> 16;
                            this.activeReel.setPosition(columnCount, this.cellIndex, x, y);
                            // Without animations the reel resets at once; with them, stage 15
                            // carries the block.
                            if (!GameBase.animationsOn) {
                                this.activeReel.reset(reelTarget);
                                this.hud.resetFlags();
                                if (RankingData.points >= 100) {
                                    unlockAward(31);
                                }
                            } else {
                                counter++;
                                animPhase = 0;
                                changeState(15);
                            }
                            // The entry is scored for the part taken.
                            entries[activeIndex].score(columnCount, this.cellIndex, false);
                            return;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // When the level has loaded, play starts, the level's popup shows, and a theme
                // hint popup appears when enabled.
                case 9:
                case 10:
                case 11:
                    if (getProgress() == -65536) {
                        setStackTop(8);
                        // the level's hint
                        selectMenuForState();
                        if (dialogFlag && RankingData.infos[GameBase.levelThemes[super.level]] != "") {
                            showPopup(0);
                            String title;
                            if (RankingData.infos[GameBase.levelThemes[super.level]] != "") {
                                title = new StringBuffer().append(RankingData.titleStarts[GameBase.levelThemes[super.level]])
                                        .append(RankingData.titleEnds[GameBase.levelThemes[super.level]]).toString();
                            } else {
                                title = "";
                            }
                            titleText = title.toCharArray();
                            bodyText = RankingData.bodies[GameBase.levelThemes[super.level]].toCharArray();
                            setItemValue(0, -1);
                            setOffset(0, 0);
                        }
                    }
                    break;
                // State 13 returns to the menus when the language reload is done.
                case 13:
                    if (getProgress() == -65536) {
                        setStackTop(5);
                        return;
                    }
                    break;
                case 17:
                    if (getProgress() == -65536) {
                        // state 17 goes to the score question (16) where a score can be sent,
                        // else to 15, unless exitFlag is set; the flag is then cleared,
                        // levels above 18 go to state 3, and otherwise play resumes in state 10
                        // when the level shares level 21's theme, else in 11
                        if (!exitFlag) {
                            setStackTop(hasOperatorCommunity() && super.level > 0 && super.level <= 19 ? 16 : 15);
                            return;
                        }
                        exitFlag = false;
                        if (super.level > 18) {
                            setStackTop(3);
                            return;
                        }
                        paused = false;
                        if (GameBase.levelThemes[super.level] == GameBase.levelThemes[21]) {
                            setStackTop(10);
                            return;
                        }
                        setStackTop(11);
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

    private int bonusAward;
    private boolean rising;
    /**
     * Sum of the key 17 and 18 shifts, kept within plus or minus RankingData.ranges[4] by
     * startAction.
     */
    private int nudgeOffset;
    /**
     * Set when startAction pulls an automated side back from cursorX 27 to 26.
     */
    private boolean moveCapped;
    /**
     * The board seen as the camera; its headings are board2's directions.
     */
    public RankingData carrier;
    public RankingData cursor;
    public int pageCount;
    public boolean falling;
    /**
     * Popup event waiting to show in stage 19; fire shows it before finishLevel runs.
     */
    public int pendingKey = -1;
    public int progress;

    // 30.0 in 16.16 fixed point
    private static final int LAND_LIMIT = 1966080;
    /**
     * Counts of this size or more end a push in tickPhase.
     */
    private static final int MIN_COMBO = 8;

    /**
     * During a push (stages 5, 6 and 14) tests the moved piece against the collision box, ends the
     * push on a hit, and otherwise keeps the sprites and hit box in place.
     */
    private void tickPhase() {
        if (stage == 14 || stage == 6 || stage == 5) {
            // The carrier faces the active side before the sprites are read.
            carrier.setSide(activeSide);
            updateSprites(1);
            int r0c0H = getSpriteA().x;
            int r0c2VFlip = getSpriteA().z;
            int r1c2H = getSpriteB().x;
            int r1c2VFlip = getSpriteB().z;
            int r2c2H = getSpriteC().x;
            int r2c2VFlip = getSpriteC().z;
            int xCheck = 0;
            // Outside phase 1, a segment 30.0 long through the pivot is tested; odd rows run it
            // along one axis and even rows along the other.
            if (cheats != 1) {
                boolean isZeroCol = (columnCount & 1) == 0;
                computeLimits(isZeroCol, true);
                if ((columnCount & 1) != 0) {
                    pairA[0] = -r0c2VFlip - LAND_LIMIT;
                    pairA[1] = -r0c2VFlip + LAND_LIMIT;
                    pairB[1] = r0c0H;
                    pairB[0] = r0c0H;
                }
                if ((columnCount & 1) == 0) {
                    pairB[0] = r0c2VFlip - LAND_LIMIT;
                    pairB[1] = r0c2VFlip + LAND_LIMIT;
                    pairA[0] = pairA[1] = -r0c0H;
                }
                // A segment that reaches inside the box counts as a hit.
                if (!segmentsClear(limits[0], limits[1], limits[2], limits[3], pairA, pairB)) {
                    xCheck = 1;
                } else {
                    xCheck = 0;
                }
            }
            int yRotated = 0;
            // Phase 1 tests the segment between the two ends instead.
            if (cheats == 1) {
                boolean evenColumn = (columnCount & 1) == 0;
                computeLimits(evenColumn, false);
                if (!evenColumn) {
                    pairA[0] = -r1c2VFlip;
                    pairA[1] = -r2c2VFlip;
                    pairB[0] = r1c2H;
                    pairB[1] = r2c2H;
                }
                if (evenColumn) {
                    pairB[0] = r1c2VFlip;
                    pairB[1] = r2c2VFlip;
                    pairA[0] = -r1c2H;
                    pairA[1] = -r2c2H;
                }
                if (!segmentsClear(limits[0], limits[1], limits[2], limits[3], pairA, pairB)) {
                    yRotated = 1;
                } else {
                    yRotated = 0;
                }
            }
            // A hit, or a combo count of at least MIN_COMBO, ends this phase. Because && binds
            // tighter than ||, the reel is placed (state 7) if the player is airborne and not
            // finished, or airborne, finished and blocked, or if the tower falls without the block. Otherwise
            // the phase becomes 4 and the state 20.
            if (xCheck != 0 || yRotated != 0 || comboCount >= MIN_COMBO) {
                if (airborne && !isFinished() || airborne && isFinished() && entries[activeIndex].blocked || !activeReel.isComplete(columnCount, cellIndex)) {
                    int tx = RankingData.toScreen(cellGrid[2][0].x) >> 16;
                    int ty = RankingData.toScreen(cellGrid[2][0].y + ((columnCount >> 1) * -32 << 16)) >> 16;
                    activeReel.placeAt(columnCount, cellIndex, tx, ty);
                    changeState(7);
                    return;
                }
                phase = 4;
                changeState(20);
                return;
            }
            // An airborne piece collapses the tower once its moves reach frameDelay.
            if (airborne && idleTicks >= frameDelay) {
                changeState(7);
            }
            if (stage == 6 || stage == 14) {
                if (answerCount != 1) {
                    int lead = animFrame << 16;
                    // A push that keeps its sign on a side that cannot move marks answerCount 1.
                    if ((r0c2VFlip <= 0 && lead <= 0 || r0c2VFlip >= 0 && lead >= 0) && answerCount == 3 && !canMove()) {
                        answerCount = 1;
                    }
                } else {
                    // With answerCount 1, a pivot pushed 7.0 or more out starts a turn (stage 5):
                    // direction -1, or 1 in mode 5.
                    int lead = 7 << 16;
                    if (r0c2VFlip >= lead || r0c2VFlip <= -lead) {
                        direction = -1;
                        if (mode == 5) {
                            direction = 1;
                        }
                        changeState(5);
                    }
                }
            }
            // The part follows the pivot's projected position.
            positionSprite(activeReel.slots[columnCount].cells[cellIndex], -32, 0);
            updatePiece();
            updateHitBox();
        }
    }

    /**
     * Turns an event key into the current stage's action; key 22 always goes to handleBack.
     */
    public final void onEvent(int i) {
        if (i == 22) {
            handleBack();
            return;
        }
        switch (stage) {
            // Stage 3 chooses a part: 14 starts a push, 15 and 16 change rows, 17 and 18 move
            // across the row, 21 swings.
            case 3: {
                int action = 0;
                switch (i) {
                    case 14:
                        // Parts of kind 3 cannot be pushed.
                        if (activeReel.getCurrentCell().kind != 3) {
                            changeState(6);
                        }
                        break;
                    case 15:
                        action = 3;
                        break;
                    case 16:
                        action = 4;
                        break;
                    case 17:
                        action = 1;
                        break;
                    case 18:
                        action = 2;
                        break;
                    // Key 21 scores the part on table 2 and caps the result at 27, which makes a
                    // human side airborne; a locked hud forces 13.
                    case 21:
                        if (activeReel.getCurrentCell().kind != 3) {
                            cursorX = activeReel.computeScore(2, columnCount, cellIndex, computeSideOrder(1));
                            if (cursorX > 27) {
                                cursorX = 27;
                                if (!isFinished()) {
                                    airborne = true;
                                }
                            }
                            cursorY = cursorX;
                            changeState(11);
                            if (hud.locked) {
                                cursorX = 13;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The step sign follows the side: reversed with heading 3, or unreversed with
                // heading 11, moves the other way.
                if (action != 0) {
                    int column = columnCount;
                    int cell = cellIndex;
                    int newMode = mode;
                    int side = (column & 1) != 0 ? 1 : 0;
                    int heading = carrier.headings[side];
                    boolean reversed = carrier.isReversed(side);
                    int oldScroll = activeReel.scrollRow;
                    int step = 1;
                    if (reversed && heading == 3 || !reversed && heading == 11) {
                        step = -1;
                    }
                    switch (action) {
                        case 1:
                            // A cell for which isOccupied is true is jumped over; when a move is
                            // blocked, the first press switches to mode 2 and the next turns the
                            // tower with selectItem(1).
                            if (cell - step < 3 && cell - step >= 0) {
                                if (activeReel.slots[column].cells[cell - step].isOccupied()) {
                                    int jump = cell - (step << 1);
                                    if (jump < 3 && jump >= 0) {
                                        if (!activeReel.slots[column].cells[jump].isOccupied()) {
                                            if (newMode != 2 && heading != 3) {
                                                newMode = 2;
                                                break;
                                            }
                                            cell = jump;
                                            break;
                                        }
                                        if (newMode == 2) {
                                            selectItem(1);
                                            break;
                                        }
                                        newMode = 2;
                                        break;
                                    }
                                    if (newMode != 2) {
                                        newMode = 2;
                                        break;
                                    }
                                    selectItem(1);
                                    break;
                                }
                                if (newMode != 2 && heading != 3) {
                                    newMode = 2;
                                    break;
                                }
                                cell -= step;
                                break;
                            }
                            if (newMode == 2) {
                                selectItem(1);
                                break;
                            }
                            newMode = 2;
                            break;
                        case 2:
                            // This is the mirror of action 1, using mode 5, heading 11 and
                            // selectItem(-1).
                            if (cell + step < 3 && cell + step >= 0) {
                                if (activeReel.slots[column].cells[cell + step].isOccupied()) {
                                    int jump = cell + (step << 1);
                                    if (jump < 3 && jump >= 0) {
                                        if (!activeReel.slots[column].cells[jump].isOccupied()) {
                                            if (newMode != 5 && heading != 11) {
                                                newMode = 5;
                                                break;
                                            }
                                            cell = jump;
                                            break;
                                        }
                                        if (newMode == 5) {
                                            selectItem(-1);
                                            break;
                                        }
                                        newMode = 5;
                                        break;
                                    }
                                    if (newMode == 5) {
                                        selectItem(-1);
                                        break;
                                    }
                                    newMode = 5;
                                    break;
                                }
                                if (newMode != 5 && heading != 11) {
                                    newMode = 5;
                                    break;
                                }
                                cell += step;
                                break;
                            }
                            if (newMode == 5) {
                                selectItem(-1);
                                break;
                            }
                            newMode = 5;
                            break;
                        case 3:
                            // Columns cycle through 0..rowCount-2, so row rowCount-1 is never
                            // selected here; from the hover row above the tower (stage 8) it wraps to 0 too.
                            if (column >= activeReel.rowCount - 2) {
                                column = 0;
                            } else {
                                column++;
                            }
                            cell = pickColumn(column);
                            break;
                        case 4:
                            if (column == 0) {
                                column = activeReel.rowCount - 2;
                            } else {
                                column--;
                            }
                            cell = pickColumn(column);
                            break;
                        default:
                            break;
                    }
                    // The new mode, part and row are stored, the display refreshes when the reel
                    // scrolled, and the cursor follows.
                    mode = newMode;
                    cellIndex = cell;
                    updateScroll2(column);
                    if (oldScroll != activeReel.scrollRow) {
                        refreshDisplay();
                    }
                    refreshCursor();
                    updatePiece();
                    return;
                }
                return;
            }
            // Stage 6 pushes: fire ends the push, and phase 0 and phase 1 handle keys differently.
            case 6:
                if (i != 14) {
                    int i2 = 0;
                    switch (cheats) {
                        case 0:
                            switch (i) {
                                case 15:
                                    i2 = 1;
                                    // Key 15 pushes: answerCount 1 when blocked, else 3, and the
                                    // last history entry is dropped.
                                    if (answerCount == -1 && !canMove()) {
                                        answerCount = 1;
                                    } else if (answerCount != 1) {
                                        answerCount = 3;
                                    }
                                    popHistory();
                                    idleTicks++;
                                    break;
                                case 16:
                                    // Key 16 pulls unless the side is blocked.
                                    if (answerCount != 1) {
                                        answerCount = 2;
                                        idleTicks++;
                                        i2 = -1;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            // The streak sets the lead offset, then the score is recomputed and
                            // the push animates in stage 14; a streak that rounds to 0 at half is
                            // used whole.
                            updateHitStreak(i2);
                            animFrame = hitStreak / 2;
                            cursorX = activeReel.computeScore(getPhaseIndex(), columnCount, cellIndex, computeSideOrder(answerCount));
                            resolvePiece();
                            prepareLanding();
                            changeState(14);
                            if (animFrame == 0 && hitStreak != 0) {
                                animFrame = hitStreak;
                                phase = 1;
                                return;
                            }
                            if (hitStreak == 0) {
                                phase = 0;
                                return;
                            }
                            return;
                        // Phase 1 passes keys to startAction and tells it whether the key changed.
                        case 1:
                            if (i != 14) {
                                boolean z = focusIndex != i;
                                focusIndex = i;
                                startAction(1, z);
                                return;
                            }
                            changeState(3);
                            refreshDisplay();
                            return;
                        default:
                            return;
                    }
                }
                changeState(3);
                refreshDisplay();
                updatePiece();
                return;
            // Stage 8 hovers: fire drops with the wobble, arrows move the cursor, and 21 drops
            // without the wobble.
            case 8:
                switch (i) {
                    case 14:
                        bonusPending = true;
                        placeCursor();
                        changeState(13);
                        return;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        stepCursor(i);
                        placeCursor();
                        hud.refresh();
                        return;
                    case 21:
                        placeCursor();
                        changeState(13);
                        return;
                    default:
                        return;
                }
            // Stage 12: fire places (stage 9) and scores a human side; up or down lifts again
            // (stage 13).
            case 12:
                if (i == 14) {
                    changeState(9);
                    if (!isFinished()) {
                        entries[0].score(columnCount, cellIndex, true);
                        return;
                    }
                    return;
                }
                if (i != 16 && i != 15) {
                    return;
                }
                changeState(13);
                return;
            // Stage 16 hides the score; fire resumes the push and other keys return to stage 3 and
            // are applied there.
            case 16:
                entries[activeIndex].showingScore = false;
                if (i == 14) {
                    changeState(6);
                    return;
                }
                changeState(3);
                onEvent(i);
                return;
            // Stage 19: fire shows a pending popup or else ends the level.
            case 19:
                if (i == 14) {
                    if (pendingKey <= -1) {
                        finishLevel();
                        return;
                    }
                    triggerEvent(pendingKey);
                    pendingKey = -1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // Clips each segment (points taken in pairs from xs/ys) against the box and
    // reports whether a segment reaches inside it.
    private static final boolean segmentsClear(int x0, int x1, int y0, int y1, int[] xs, int[] ys) {
        // Cohen-Sutherland style: returns true as soon as one endpoint lies inside, false when
        // both lie outside the same edge, otherwise clips the outside endpoints to the box edges
        // and tests again.
        int length = xs.length;
        // Points are read from indexes start and start + 1; arrays of length 2 give one segment.
        for (int start = 0; start < length; start += 3) {
            int xa = xs[start];
            int ya = ys[start];
            int end = start + 1;
            int xb = xs[end];
            int yb = ys[end];
            // y1 is passed as top and y0 as bottom, matching limits[3] below limits[2].
            int codeA = classifyPoint(xa, ya, x0, x1, y1, y0);
            int codeB = classifyPoint(xb, yb, x0, x1, y1, y0);
            if (codeA == 0 && codeB == 0 || codeA == 0 && codeB != 0 || codeA != 0 && codeB == 0) {
                return true;
            }
            if ((codeA & codeB) != 0) {
                return false;
            }
            if (xa != xb) {
                if (ya != yb) {
                    // The slope is taken in 16.16 and used to move an endpoint onto the edge it
                    // crosses.
                    int slope = RankingData.fixedDiv(yb - ya, xb - xa);
                    if (codeA != 0) {
                        if ((codeA & 1) != 1) {
                            if ((codeA & 2) != 2) {
                                if ((codeA & 4) != 4) {
                                    ya = y1;
                                    xa = RankingData.fixedDiv(y1 - yb, slope) + xb;
                                } else {
                                    ya = y0;
                                    xa = RankingData.fixedDiv(y0 - yb, slope) + xb;
                                }
                            } else {
                                ya = RankingData.fixedMul(slope, x1 - xb) + yb;
                                xa = x1;
                            }
                        } else {
                            xa = x0;
                            ya = RankingData.fixedMul(slope, x0 - xb) + yb;
                        }
                    }
                    if (codeB != 0) {
                        if ((codeB & 1) != 1) {
                            if ((codeB & 2) != 2) {
                                if ((codeB & 4) == 4) {
                                    yb = y0;
                                    xb = RankingData.fixedDiv(y0 - ya, slope) + xa;
                                } else {
                                    xb = RankingData.fixedDiv(y1 - ya, slope) + xa;
                                    yb = y1;
                                }
                            } else {
                                xb = x1;
                                yb = RankingData.fixedMul(slope, x1 - xa) + ya;
                            }
                        } else {
                            xb = x0;
                            yb = RankingData.fixedMul(slope, x0 - xa) + ya;
                        }
                    }
                } else {
                    if (codeA != 0) {
                        if ((codeA & 1) != 1) {
                            xa = x1;
                        } else {
                            xa = x0;
                        }
                    }
                    if (codeB != 0) {
                        if ((codeB & 1) != 1) {
                            xb = x1;
                        } else {
                            xb = x0;
                        }
                    }
                }
            } else {
                if (codeA != 0) {
                    if ((codeA & 8) != 8) {
                        ya = y0;
                    } else {
                        ya = y1;
                    }
                }
                if (codeB != 0) {
                    if ((codeB & 8) != 8) {
                        yb = y0;
                    } else {
                        yb = y1;
                    }
                }
            }
            // After clipping, an endpoint inside means the segment reaches the box.
            int clippedA = classifyPoint(xa, ya, x0, x1, y1, y0);
            int clippedB = classifyPoint(xb, yb, x0, x1, y1, y0);
            if (clippedA == 0 && clippedB == 0 || clippedA == 0 && clippedB != 0 || clippedA != 0 && clippedB == 0) {
                return true;
            }
            if ((clippedA & clippedB) != 0) {
                return false;
            }
        }
        return false;
    }

    /**
     * Draws up to maxLines lines from index first and returns the y below the last line drawn;
     * centred lines use x + ((width - w) >> 1), so a 100-pixel line in 240 starts at x + 70.
     */
    public final int drawPages(Graphics graphics, Sprite font, char[][] lines, int x, int y, int width, int first, int maxLines, boolean centered, int spacing) {
        int length = lines.length;
        for (int drawn = 0; first < length && drawn < maxLines; drawn++) {
            int lineX;
            if (centered) {
                lineX = x + (width - font.charsWidth(lines[first], lines[first].length) >> 1);
            } else {
                lineX = x;
            }
            font.drawChars(graphics, lines[first], lines[first].length, lineX, y, 20);
            first++;
            y += font.getHeight() + spacing;
        }
        return y;
    }

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean hideArrow) {
        graphics.setColor(0);
        // A 1-pixel black border goes around a filled rectangle.
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(7104353);
        graphics.fillRect(x, y, width, height);
        RankingData edge = RankingData.frameEdge;
        RankingData side = RankingData.frameSide;
        RankingData corner = RankingData.frameCorner;
        // Edge, side and corner images tile around the frame only when all three are loaded.
        if (edge != null && side != null && corner != null) {
            int right = x + width + 1;
            int edgeHeight = edge.image.getHeight() >> 1;
            int sideWidth = side.image.getWidth() >> 1;
            int edgeImageWidth = edge.image.getWidth();
            RankingData.drawTiled(graphics, edge, 0, 0, x - 1, y - edgeHeight - 1, width + 2, edgeHeight, edgeImageWidth, edgeHeight, 0);
            int bottom = y + height + 1;
            RankingData.drawTiled(graphics, edge, 0, edgeHeight, x - 1, bottom, width + 2, edgeHeight, edgeImageWidth, edgeHeight, 0);
            RankingData.drawTiled(graphics, side, 0, 0, x - sideWidth - 1, y - 1, sideWidth, height + 2, edgeImageWidth >> 1, edgeHeight << 1, 0);
            RankingData.drawTiled(graphics, side, sideWidth, 0, right, y - 1, sideWidth, height + 2, edgeImageWidth >> 1, edgeHeight << 1, 0);
            int cornerWidth = corner.image.getWidth() >> 1;
            int cornerHeight = corner.image.getHeight() >> 1;
            int cornerTop = y - cornerHeight - 1;
            int cornerLeft = x - cornerWidth - 1;
            corner.drawRegion(graphics, 0, 0, cornerLeft, cornerTop, cornerWidth, cornerHeight);
            corner.drawRegion(graphics, cornerWidth, 0, right, cornerTop, cornerWidth, cornerHeight);
            corner.drawRegion(graphics, 0, cornerHeight, cornerLeft, bottom, cornerWidth, cornerHeight);
            corner.drawRegion(graphics, cornerWidth, cornerHeight, right, bottom, cornerWidth, cornerHeight);
        }
        // The scroll arrow sits at the frame's bottom centre.
        if (!hideArrow && RankingData.scrollArrow != null) {
            RankingData.scrollArrow.draw(graphics, 120, y + height - 1, 17);
        }
    }

    // Sets the depth of rows from..to, bouncing through the depth table.
    private void layoutRows(int from, int to, int depthIndex, int step, int spread) {
        // Example, spread 1 from index 2 with step 1: depths 2, 3, 2, 1, 2 for five rows.
        for (; from <= to; from++) {
            activeReel.slots[from].z = RankingData.laneDepths[depthIndex];
            int next = depthIndex + step;
            if (next < 2 - spread || next > spread + 2) {
                step = -step;
            }
            depthIndex += step;
        }
        // At cursorX 24 or more, the cursor takes the current row's depth.
        cursor.x = 0;
        if (cursorX >= 24) {
            cursor.x = activeReel.slots[columnCount].z;
        }
    }

    /**
     * Sets the collision box in 16.16: 30.0 either way along one axis, 10.0 along the other unless
     * neighbouring rows' openings allow 30.0; inset shrinks every bound by 1.0.
     */
    private void computeLimits(boolean alongZ, boolean inset) {
        boolean[] before = new boolean[3];
        before[0] = true;
        before[1] = true;
        before[2] = true;
        boolean[] after = new boolean[3];
        after[0] = false;
        after[1] = false;
        after[2] = false;
        int margin;
        if (!inset) {
            margin = 0;
        } else {
            margin = 65536;
        }
        // Rows outside the tower count as open below and closed above.
        if (columnCount > 0) {
            before = activeReel.slots[columnCount - 1].openings;
        }
        if (columnCount < activeReel.rowCount - 1) {
            after = activeReel.slots[columnCount + 1].openings;
        }
        // With inset, an open row above is enough to widen that end.
        if (!alongZ) {
            limits[2] = 1966080 - margin;
            limits[3] = margin - 1966080;
            if (before[0] && after[0] || after[0] && inset) {
                limits[0] = limits[3];
            } else {
                limits[0] = margin - 655360;
            }
            if (before[2] && after[2] || after[2] && inset) {
                limits[1] = limits[2];
            } else {
                limits[1] = 655360 - margin;
            }
        }
        if (alongZ) {
            limits[0] = margin - 1966080;
            limits[1] = 1966080 - margin;
            if (before[0] && after[0] || after[0] && inset) {
                limits[3] = limits[0];
            } else {
                limits[3] = margin - 655360;
            }
            if (before[2] && after[2] || after[2] && inset) {
                limits[2] = limits[1];
                return;
            }
            limits[2] = 655360 - margin;
        }
    }

    /**
     * Puts the cursor on row 6, or on the top row when toEnd is set, at part 1 (part 0 when part 1
     * is occupied in the previous row), and picks the mode from the heading.
     */
    private void resetCursor(boolean toEnd) {
        cellIndex = 1;
        boolean occupied = activeReel.slots[columnCount].cells[cellIndex].isOccupied();
        if (occupied) {
            cellIndex = 0;
        }
        int column;
        if (toEnd) {
            column = activeReel.rowCount - 2;
        } else {
            column = 6;
        }
        cellIndex = 1;
        if (occupied) {
            cellIndex = 0;
        }
        updateScroll2(column);
        if (carrier.headings[activeSide] != 3) {
            mode = 2;
            return;
        }
        mode = 5;
    }

    /**
     * Sets the hit marker's screen point: from the projected hub lifted 32 pixels per two rows for
     * aim modes 0 and 1, else from the focus cell or the current part.
     */
    private void updateHitBox() {
        int column = columnCount;
        carrier.applyTransform(2, spriteGrid[2][1], cellGrid[2][1]);
        if (aimMode != 0 && aimMode != 1) {
            if (activeReel.focusCell == null) {
                cursorX2 = activeReel.slots[column].cells[cellIndex].screenX;
                cursorY2 = activeReel.slots[column].cells[cellIndex].screenY;
                return;
            }
            cursorX2 = activeReel.focusCell.screenX;
            cursorY2 = activeReel.focusCell.screenY;
            return;
        }
        cursorX2 = cellGrid[2][1].x >> 16;
        cursorY2 = cellGrid[2][1].y >> 16;
        cursorY2 += (column >> 1) * -32;
    }

    /**
     * Swings the piece for stage 11: each call moves the offset by 5. Moving out, it stops at
     * limitTable's bound and moves on to stage 7 (a human side that is airborne) or 16. Coming
     * back within the threshold, it lands and charges up to 10 points.
     */
    private final int oscillate(int value, boolean mirrored, int row, int col) {
        int sign;
        if (!mirrored) {
            sign = 1;
        } else {
            sign = -1;
        }
        int offset = value * sign;
        int abs = Math.abs(offset);
        if (dragThreshold == 0) {
            if (!canMove()) {
                dragThreshold = RankingData.dragRange >> 1;
            } else {
                dragThreshold = 10;
            }
        }
        if (rising && abs > dragThreshold) {
            offset += 5;
        } else {
            if (rising) {
                prepareLanding();
                MoveChooser entry = entries[activeIndex];
                // Example: an amount of 25 loses 10 to become 15, and an amount of 6 loses 6 to
                // become 0; the loss shows as a label at the hub for 12 frames.
                if (entry.amount > 0) {
                    entry.lastPoints = -10;
                    if (entry.amount <= -entry.lastPoints) {
                        entry.lastPoints = -entry.amount;
                    }
                    entry.amount += entry.lastPoints;
                    RankingData node = MoveChooser.game.cellGrid[2][1];
                    entry.labelX = node.x >> 16;
                    entry.labelY = (node.y >> 16) + (MoveChooser.game.columnCount >> 1) * -32;
                    entry.labelTimer = 12;
                    entry.labelStep = 3;
                    entry.showingScore = true;
                }
                rising = false;
            }
            offset -= 5;
            if (Math.abs(offset) >= Math.abs(RankingData.limitTable[row][col])) {
                rising = true;
                dragThreshold = 0;
                if (airborne && !isFinished()) {
                    changeState(7);
                } else {
                    changeState(16);
                }
                hud.refresh();
            }
        }
        int backSign;
        if (!mirrored) {
            backSign = 1;
        } else {
            backSign = -1;
        }
        return offset * backSign;
    }

    /**
     * Applies a phase 1 key to the piece: 15 undoes the last move, 16 pushes forward 5, and 17 and
     * 18 turn it one unit within the nudge range. Each of them ends with prepareLanding except
     * where a range check returns.
     */
    private void startAction(int amount, boolean changed) {
        moveCapped = false;
        RankingData trail = getSpriteB();
        RankingData other = getSpriteC();
        RankingData pivot = getSpriteA();
        RankingData hub = spriteGrid[2][1];
        RankingData lead;
        // Which end leads depends on whether the active side is reversed.
        if (!carrier.isReversed(activeSide)) {
            lead = trail;
            trail = other;
        } else {
            lead = other;
        }
        switch (focusIndex) {
            case 15:
                idleTicks++;
                rotatePiece(lead, trail, pivot, hub);
                break;
            case 16:
                idleTicks++;
                pushHistory(focusIndex, 5 * Math.abs(1));
                nudgeBlocks(pivot, hub, 5 * Math.abs(1), 1, changed);
                // An automated side reaching 27 while not blocked is pulled back to 26 and the
                // move undone; a locked hud forces 17.
                if (changed && isFinished() && cursorX >= 27 && !entries[activeIndex].blocked) {
                    moveCapped = true;
                    cursorX = 26;
                    airborne = false;
                    rotatePiece(lead, trail, pivot, hub);
                }
                if (changed && hud.locked) {
                    cursorX = 17;
                }
                break;
            case 17: {
                idleTicks++;
                int range = RankingData.ranges[4];
                // With range 10 at -10, the next key gives an amount of 0 and only prepares the
                // landing, so the offset stays within the range.
                if (nudgeOffset - 1 < -range) {
                    amount = range + nudgeOffset;
                    if (amount >= 0) {
                        prepareLanding();
                        return;
                    }
                }
                pushHistory(focusIndex, -amount);
                nudgeOffset -= amount;
                shiftPieces(trail, lead, pivot, hub, -amount);
                if (isFinished() && cursorX >= 27 && !entries[activeIndex].blocked) {
                    moveCapped = true;
                    cursorX = 26;
                    airborne = false;
                    rotatePiece(lead, trail, pivot, hub);
                }
                if (hud.locked) {
                    cursorX = 26;
                }
                break;
            }
            case 18: {
                int range = RankingData.ranges[4];
                idleTicks++;
                if (nudgeOffset + 1 > range) {
                    amount = range - nudgeOffset;
                    if (amount <= 0) {
                        prepareLanding();
                        return;
                    }
                }
                pushHistory(focusIndex, amount);
                nudgeOffset += amount;
                shiftPieces(lead, trail, pivot, hub, amount);
                if (isFinished() && cursorX >= 27 && !entries[activeIndex].blocked) {
                    moveCapped = true;
                    cursorX = 26;
                    airborne = false;
                    rotatePiece(lead, trail, pivot, hub);
                }
                if (hud.locked) {
                    cursorX = 26;
                }
                break;
            }
            default:
                return;
        }
        prepareLanding();
    }

	/**
	 * These mirror the keys that startAction stores in the history: 16, 17 and 18 undo their own
	 * moves.
	 */
	private static final int STATE_ROTATE = 2;
	private static final int STATE_JUMP_START = 6;
	private static final int STATE_HOLD = 15;
	private static final int STATE_HOLD_INNER = 16;
	private static final int STATE_HOLD_OUTER = 17;
	private static final int STATE_DEATH = 18;

	private static final int JUMP_PLAY = 27;
	private static final int TOO_DEATH_TIME = 36;

	private static int[] specialIndices = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
	public int currentValue;
	/**
	 * Added to the marker's y in refreshDisplay.
	 */
	private int lastDelta;
	public int pendingAction;
	public char[] messageText;

	/**
	 * Undoes the last history move with the amount from altTimes at cursorY2 + 1, or -1 when
	 * cursorY2 is below -1; 16 nudges back, 17 and 18 shift the other way, and 2 moves back along
	 * x.
	 */
	private void rotatePiece(RankingData pA, RankingData temp, RankingData pB, RankingData pC) {
		int d;
		int state = popHistory();
		if (cursorY2 >= -1) {
			d = altTimes[cursorY2 + 1];
		} else {
			d = -1;
		}
		switch (state) {
		case STATE_HOLD_INNER:
			nudgeBlocks(pB, pC, d, -1, true);
			break;
		case STATE_HOLD_OUTER:
			cursorX2 -= d;
			shiftPieces(temp, pA, pB, pC, -d);
			break;
		case STATE_DEATH:
			cursorX2 -= d;
			shiftPieces(pA, temp, pB, pC, -d);
			break;
		case STATE_ROTATE:
			for (int i = 0; i < 4; i++) {
				spriteGrid[2][i].x -= d;
				board2.project(2, spriteGrid[2][i], cellGrid[2][i]);
			}
			refreshDisplay();
			break;
		}
	}

	/**
	 * Moves all four row 2 sprites a distance of rotation along the anchor-pivot line, times
	 * speed, then reprojects them. A commit re-scores the move unless jumped is set.
	 */
	private void nudgeBlocks(RankingData anchor, RankingData pivot, int rotation, int speed, boolean commit) {
		int startBd = anchor.z;
		int startAr = anchor.x;
		// Sides not active on the board step the other way along the line.
		int nLeft = board2.isSideActive(activeSide) ? 0 : 1;
		int offsBd;
		int offsAr;
		int bdDiff = anchor.x - pivot.x;
		int arDiff = anchor.z - pivot.z;
		// x step = sqrt(r squared / (slope squared + 1)) and z step = slope times that, so the
		// step's length is r; rotation 5 on a flat line gives 5.0 along x.
		if (bdDiff != 0) {
			// Step of length "rotation" along the anchor-pivot line, in 16.16 fixed point
			int tr = RankingData.divFixed(arDiff, bdDiff);
			offsBd = RankingData.sqrtFixed(RankingData.divFixed(rotation * rotation << 16, RankingData.mulFixed(tr, tr) + 65536));
			if (nLeft == 1) offsBd = -offsBd;
			offsAr = RankingData.mulFixed(tr, offsBd);
		} else {
			offsAr = 65536 * rotation;
			offsBd = 0;
		}
		int deltaRot = speed * offsBd;
		int deltaMove = speed * offsAr;
		for (int i = 0; i < 4; i++) {
			spriteGrid[2][i].x += deltaRot;
			spriteGrid[2][i].z += deltaMove;
			board2.project(2, spriteGrid[2][i], cellGrid[2][i]);
		}
		if (commit) {
			int deltaX = anchor.z - startBd;
			int deltaY = anchor.x - startAr;
			if (!jumped) {
				cursorX = activeReel.evaluateMove(columnCount, cellIndex, deltaX, deltaY);
			}
			jumped = false;
			resolvePiece();
		}
		setTurnPhase(0);
	}

	/**
	 * Rotates three pieces about src by move, reprojects them into cellGrid row 2, and steps the
	 * board's rotation. Stage 6 re-scores when the pieces' spacing changed.
	 */
	private void shiftPieces(RankingData src, RankingData dstA, RankingData dstB, RankingData dstC, int move) {
		int startBD = dstB.z;
		int startAR = dstB.x;
		int homeBd = dstC.x;
		int homeAr = dstC.z;
		int startC = dstB.x;
		int startD = dstB.z;
		board2.rotateAround(src, dstA, move);
		board2.rotateAround(src, dstB, move);
		board2.rotateAround(src, dstC, move);
		board2.project(2, src, cellGrid[2][2]);
		board2.project(2, dstA, cellGrid[2][3]);
		board2.project(2, dstB, cellGrid[2][0]);
		board2.project(2, dstC, cellGrid[2][1]);

		// Adding board2.y keeps the index non-negative: 0 with move -1 in 16 gives 15.
		board2.setRotation((board2.x + move + board2.y) % board2.y);
		updatePiece();
		int dx = dstB.z - startBD, dy = dstB.x - startAR;
		if (stage == STATE_JUMP_START && ((homeBd - startC - (dstC.x - dstB.x) != 0) || (homeAr - startD - (dstC.z - dstB.z) != 0))) {
			if (!jumped) {
				cursorX = activeReel.evaluateMove(columnCount, cellIndex, dx, dy);
			}
			resolvePiece();
			jumped = false;
		}
		setTurnPhase(0);
	}

	/**
	 * Sets the rows a landing affects from the cursorX tables and keeps their span inside the
	 * tower. It does nothing at cursorX 0 or in stage 15.
	 */
	private void prepareLanding() {
		if (cursorX == 0 || stage == STATE_HOLD) {
			return;
		}
		active = true;
		dropSteps = 0;
		anchorX = columnCount;
		boardCol = anchorX + cellsA[cursorX];
		leftLimit = anchorX - cellsB[cursorX];
		// Example: size 10, anchor 8, cellsA 3 and cellsB 2 give rows 6 to 11; moved down this
		// becomes 4 to 9, the same six rows.
		if (boardCol < activeReel.size) {
			if (leftLimit < 0) {
				boardCol -= leftLimit;
				if (boardCol >= activeReel.size) {
					boardCol = activeReel.size - 1;
				}
				leftLimit = 0;
			}
		} else {
			leftLimit -= boardCol - activeReel.size + 1;
			if (leftLimit < 0) {
				leftLimit = 0;
			}
			boardCol = activeReel.size - 1;
		}
		fallSpeed = cellsE[cursorX];
		// Strong hits vibrate for the human side only.
		if (cursorX >= JUMP_PLAY) {
			if (GameBase.vibrationOn) {
				if (!isFinished()) {
					GameView.playEffect(500);
				}
			}
		}
	}

	/**
	 * From cursorX it decides whether the piece is airborne, and if so how many moves remain
	 * before collapse; cursorX is then capped at 27.
	 */
	private void resolvePiece() {
		if (!airborne) {
			idleTicks = 0;
		}
		airborne = cursorX >= JUMP_PLAY;
		cursorY = cursorX;
		if (airborne) {
			// Values of 36 and above leave 1 move for a human and 2 for an automated side; lower
			// values give 4 - (cursorX - 27) / 3.
			if (cursorX >= TOO_DEATH_TIME) {
				if (!isFinished())
					frameDelay = 1;
				else
					frameDelay = 2;
			} else {
				frameDelay = 4 - (cursorX - JUMP_PLAY) / 3;
			}
			// The count is drawn at random from 1 to that value, and an automated side always gets
			// at least 2; cursorX 30 gives 1 to 3.
			frameDelay = randomInt(frameDelay) + 1;
			if (isFinished() && frameDelay <= 1) {
				frameDelay = 2;
			}
			cursorX = JUMP_PLAY;
		}
	}

	/**
	 * Keys for an open popup: up and down scroll. Fire closes it, unless dirty is set, in which
	 * case key 11 shows the next valid popup up to id 32.
	 */
	public final void handleKey2(int key) {
		if (dirty) {
			switch (key) {
			case 2:
			case 15:
				if (hasPrevious()) {
					decrementScroll();
					return;
				}
				break;
			case 8:
			case 16:
				if (hasMoreItems()) incrementScroll();
				break;
			case 11:
				if (itemCount > 32) {
					finished = false;
					dirty = false;
					return;
				}
				// skip entries that are not set
				while (itemCount <= 32 && RankingData.itemIds[itemCount] == -1) ++itemCount;
				showPopup(itemCount++);
				return;
			}
		} else {
			switch (key) {
			case 2:
			case 15:
				if (hasPrevious()) {
					decrementScroll();
					return;
				}
				break;
			case 5:
			case 14:
				finished = false;
				return;
			case 8:
			case 16:
				if (hasMoreItems()) {
					incrementScroll();
					return;
				}
				break;
			}
		}
	}

	/**
	 * Projects rows 0 and 1 of the grids and moves the reel's parts to match; higher rows copy row
	 * 0 or 1 by parity, lifted 32 pixels for each pair.
	 */
	private void refreshDisplay() {
		for (int frame = 0; frame < 2; frame++) {
			for (int co = 0; co < 3; co++) {
				board2.project(frame, spriteGrid[frame][co], cellGrid[frame][co]);
				activeReel.slots[frame].cells[co].setPosition(cellGrid[frame][co].x >> 16, cellGrid[frame][co].y >> 16);
			}
		}
		int count = activeReel.size;
		// Row 2 copies row 0 at -32, row 3 row 1 at -32, and row 4 row 0 at -64.
		for (int frame = 1 + 1, xx = 1; frame < count; frame++) {
			int co = (frame & 1) != 0 ? 1 : 0;
			for (int frameX = 0; frameX < 3; frameX++) {
				activeReel.slots[frame].cells[frameX].setPosition(RankingData.roundFixed(cellGrid[co][frameX].x) >> 16, RankingData.roundFixed(cellGrid[co][frameX].y + (xx * -32 << 16)) >> 16);
			}
			if (co == 1) {
				xx++;
			}
		}
		// The marker follows the hub's x and the active cell's height.
		if (activeReel.marker != null) {
			int mv = lastDelta + (RankingData.roundFixed(cellGrid[activeSide][cellIndex].y + (-32 * (columnCount >> 1) << 16)) >> 16);
			int lt = RankingData.roundFixed(cellGrid[2][0].x) >> 16;
			activeReel.marker.setPosition(lt, mv);
		}
	}

	/**
	 * The unchecked cast lets a checked exception leave without a throws clause; the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    // ---- Members that the pieces call and that none of them holds, written from their callers.
    private Sprite model;
    private Object menuItems;
    private Object menuLabels;
    private int digitWait;
    private Sprite largeFont;
    private char[] digits;
    /** Letters of each keypad key, for name entry. */
    private char[][] keyMap;
    /** Frames since the last key typed. */
    private int tapFrames;
    private boolean dialogFlag;
    /** The last ranking downloaded (screen 34). */
    private RankingData ranking;

    /**
     * A session means a non-null operator community.
     */
    private boolean hasSession() {
        return getOperatorCommunity() != null;
    }

    private boolean isOffline() {
        return isDemoMode();
    }

    /**
     * An account means a non-empty stored title text.
     */
    private boolean hasAccount() {
        return getTitleText(false).length != 0;
    }

    private boolean isFullMode() {
        return !isDemoMode();
    }

    /**
     * A game is in progress past level 0 while not exiting.
     */
    private boolean isGameInProgress() {
        return super.level > 0 && !wantsExit;
    }

    private RankingData getActiveCell() {
        return spriteGrid[activeSide][cellIndex];
    }

    private String[] getPendingScores() {
        return ranking == null ? null : ranking.scoreNames;
    }

    /** The bare model that buildMenu hands back for screens without entries. */
    private void prepareMenu() {
        model = new Sprite(false);
        model.setStyle(-1);
    }

    /** A question: its lines, then the dialog text; OK and cancel. */
    private Sprite createDialog(int menuId, int titleId, char[][] table, int textId, char[][] lines, int selection) {
        initScene(menuId, -2, getText(titleId, table, 0), -2, selection, selectCommand, cancelButton);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    addEntry(menuId, i + 1, lines[i], null, -1);
                }
            }
        }
        addEntry(menuId, 0, getText(textId, table, 0), null, -1);
        return buildTable();
    }

    /** The pause menu (state 7, screen 39): resume and quit. */
    private Sprite buildStateMenu(int screen) {
        initScene(39, -2, getText(17, textA, 0), -2, -3, selectCommand, null);
        addEntry(39, 0, getText(16, textA, 0), null, -1);
        addEntry(39, 1, getText(36, textA, 0), null, -1);
        return buildTable();
    }

    /** A choice in the pause menu: both go back to the paused state, and quit goes on to the menus. */
    private void handleAction(Sprite menu, int screen) {
        int choice = menu.getChoice();
        popValue();
        if (choice == 1) {
            setStackTop(3);
        }
    }

    /**
     * The key is ignored; the exit confirm opens.
     */
    private void openConfirmMenu(int key) {
        loadScene(16);
    }

    private void setActiveFlag(boolean active) {
        this.active = active;
    }

    private void resetTimer(int time) {
        idleTime = time;
    }

    /** Marks every hint as not yet shown (or shown). */
    private void clearShown(boolean shown) {
        for (int i = 0; i < answered.length; i++) {
            answered[i] = shown;
        }
    }

    private void setMode(int mode) {
        gameMode = mode;
    }

    /** An award: marked as won, and its popup shows. */
    private void unlockAward(int id) {
        // Award ids start at 15 in answered.
        answered[id - 15] = true;
        showPopup(id);
    }

    /**
     * Ids below 15, or beyond the flags, are never checked.
     */
    private boolean isChecked(int id) {
        return id >= 15 && id - 15 < answered.length && answered[id - 15];
    }

    private void pauseGame() {
        stopCurrentSound();
    }

    private void requestLogin(int id) {
        eventQueue.requestNickname(this);
    }

    private void requestScores(int id) {
        eventQueue.requestRecommended(this);
    }

    private void requestRanking(int id, int page) {
        eventQueue.requestFetch(id, "", this);
    }

    private void requestProfile(int id) {
        eventQueue.requestScore(10 - lastRating, this);
    }

    private void requestUpload(int id) {
        eventQueue.requestScore(entries[0].totalScore, this);
    }

    /**
     * Screen 26 sends both fields, others only the first.
     */
    private void requestChallenge(int id, String name, int value) {
        eventQueue.requestText(new String(inputText), hintIndex == 26 ? new String(compositionText) : null, this);
    }

    /** The local top ten starts empty again. */
    private void resetRecords() {
        scoreNames = new char[10][];
        highScores = new int[10];
    }

    private void clearSavedBoard() {
        savedState = null;
    }

    private void resetBoard() {
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * Releases the level's environment images.
     */
    private void releaseImages() {
        RankingData.blocksEnv = null;
        RankingData.themeImage = null;
        RankingData.gradEnv = null;
        RankingData.bgObjectsEnv = null;
        RankingData.tableEnv = null;
        RankingData.shadowEnv = null;
    }

    private void setLoopCount(int index, int count) {
        if (players[index] != null) {
            players[index].setLoopCount(count);
        }
    }

    private void selectTab(int entry) {
        selectedEntry = entry;
    }

    private void setPage(int index) {
        resumeIndex = index;
    }

    private void applyResumeFlag() {
        GameView.resumeFlag = true;
    }

    private void resetFonts() {
        Sprite.fonts = null;
    }

    private void resetAll() {
        tickCount++;
    }

    /** Menu keys: up and down move the selection, fire follows the entry, the soft keys their actions. */
    private void tickMenu(int delta) {
        // Up and down wrap around; with 5 items, up from 0 gives 4.
        Sprite menu = currentTable;
        if (menu == null) {
            return;
        }
        int count = menu.getItemCount();
        if (count > 0) {
            if (menu.getSelected() < 0) {
                menu.setSelected(0);
            }
            if (isKeyPressed(15)) {
                menu.setSelected((menu.getSelected() + count - 1) % count);
            } else if (isKeyPressed(16)) {
                menu.setSelected((menu.getSelected() + 1) % count);
            } else if (isKeyPressed(14)) {
                advanceScene();
                return;
            }
        }
        // Only styles -5 and -6 take typed letters.
        if (menu.getStyle() == -5 || menu.getStyle() == -6) {
            typeKeys(menu.getStyle() == -6);
        }
        // Key 21 runs the primary action with the left command, and key 22 the secondary with the
        // right.
        if (isKeyPressed(21)) {
            softKey(menu, menu.getPrimaryAction(), sceneDataA);
        } else if (isKeyPressed(22)) {
            softKey(menu, menu.getSecondaryAction(), sceneDataB);
        }
    }

    /**
     * Keypad entry (scene style -5 types inputText, -6 compositionText): a key gives the first
     * char of its keyMap row; pressed again within digitWait frames it steps to the next one in
     * place of the last typed char. '*' switches capitals.
     */
    private void typeKeys(boolean second) {
        tapFrames++;
        if (isKeyPressed(10)) {
            capsLock = !capsLock;
            onTextChanged();
        }
        for (int key = 0; key < keyMap.length; key++) {
            if (keyMap[key] == null || !isKeyPressed(key)) {
                continue;
            }
            char[] text = second ? compositionText : inputText;
            // Example: key 2 pressed twice within digitWait frames types 'a' and then replaces it
            // with 'b'.
            boolean again = key == selection && tapFrames <= digitWait && text.length > 0;
            // The first field stops taking new characters once isInputComplete reports true.
            if (!again && !second && isInputComplete()) {
                return;
            }
            selectionOffset = again ? (selectionOffset + 1) % keyMap[key].length : 0;
            int at = again ? text.length - 1 : text.length;
            char[] typed = new char[at + 1];
            System.arraycopy(text, 0, typed, 0, at);
            typed[at] = capsLock ? Character.toUpperCase(keyMap[key][selectionOffset]) : keyMap[key][selectionOffset];
            if (second) {
                compositionText = typed;
            } else {
                inputText = typed;
            }
            selection = key;
            tapFrames = 0;
            onTextChanged();
            return;
        }
    }

    /** A soft key's action: -1 hands its command to the screen, -2 takes the entry, a scene id opens that scene. */
    private void softKey(Sprite menu, int action, Object command) {
        if (command == null) {
            return;
        }
        if (action == -1) {
            onLoadPage(menu, sceneId, command);
        } else if (action == -2) {
            if (menu.getItemCount() > 0) {
                advanceScene();
            }
        } else if (action >= 0) {
            loadScene(action);
        }
    }

    private void setHonor(boolean honor) {
        entries[activeIndex].wasPlaced = honor;
    }

    private void setCursor(int index) {
        cellIndex = index;
    }

    private void setButton() {
        slideOffset = 0;
    }

    private void setItemValue(int index, int value) {
        if (currentTable != null) {
            currentTable.setSelected(value);
        }
    }

    /** The right soft key in play opens the pause menu. */
    private void handleBack() {
        openDialog();
    }

    /** Left and right move the cursor along the row. */
    private void stepCursor(int key) {
        // Unlike stepColumn, this neither wraps nor skips parts.
        int index = activeReel.index + (key == 17 ? -1 : 1);
        if (index >= 0 && index < 3) {
            activeReel.index = activeReel.column = index;
        }
    }

    private void shiftSprite(RankingData sprite, int dx, int dy) {
        sprite.posX += dx;
        sprite.posY += dy;
    }

    private boolean needsIcon(int style) {
        return backgroundImage != null && style == -7;
    }

    /** The other side moves next. */
    private void finishRound() {
        activeIndex = 1 - activeIndex;
    }

    // GameView's hooks.
    public int getItemSpacing() {
        return 3;
    }

    public int getItemOffset() {
        return 0;
    }

    public void onTick(int direction) {
    }

    public Image getImage() {
        return backgroundImage;
    }

    public void applyPendingInput() {
    }

    public void clearSelection() {
        if (currentTable != null) {
            currentTable.setSelected(-1);
        }
    }

    public void onLoadComplete() {
    }

    /** The typed text changed: the entry screen is built again to show it. */
    public void onTextChanged() {
        loadScene(sceneId);
    }

    public void onAfterLoad() {
        loadScene(45);
    }

    public void onDestroy() {
        stopCurrentSound();
        eventQueue.stop();
    }

    /**
     * Saves into the given slot and reports the result.
     */
    public boolean canMoveTo(int slot) {
        return saveStateA(slot);
    }

    public boolean isKeyAvailable(int key) {
        return isKeyPressed(key);
    }

    /** The settings record, as step 9 of the start reads it. */
    public void readAuxState(DataInputStream in) {
        try {
            // Settings are applied only from the same version.
            if (midlet().getAppProperty("MIDlet-Version").equals(in.readUTF())) {
                setSoundEnabled(in.readBoolean());
                GameBase.vibrationOn = in.readBoolean();
                GameBase.animationsOn = in.readBoolean();
                setSelection(in.readInt());
            }
        } catch (Exception e) {
        }
    }

    public void refresh() {
        repaint();
    }

    // GameListener: the request queue's replies, while screen 22 waits; hintIndex is the screen
    // that sent the request.
    public void onProgress(int id) {
        loadScene(33);
    }

    public void onError(int id) {
        loadScene(36);
    }

    public void onScore(int id) {
        // A score reply shows screen 44 after an upload, otherwise 33.
        loadScene(hintIndex == 42 ? 44 : 33);
    }

    public void onLevel(int id) {
        loadScene(44);
    }

    /** A score or a rating is sent. */
    public void onMove(int id, int value) {
        // Screen 31 reads lastValue when it follows a rating.
        lastValue = lastRating;
        loadScene(hintIndex == 30 ? 31 : hintIndex == 42 ? 43 : 32);
    }

    /** The server holds no nickname for the player (0): the registration question; else the error. */
    public void onDrop(int id, int result) {
        // Result 0 asks whether to register, and any other result shows the error with its type.
        if (result == 0) {
            loadScene(24);
        } else {
            messageType = result;
            loadScene(27);
        }
    }

    public void onMessage(int id, int result, String text) {
        message = text.toCharArray();
        loadScene(45);
    }

    public void onNotice(int id, int result, String text) {
        message = text.toCharArray();
        loadScene(45);
    }

    public void onText(int id, String nickname) {
        // The nickname becomes the title text and is saved before the welcome screen.
        text = nickname.toCharArray();
        saveStateA(-1);
        loadScene(23);
    }

    public void onItem(int id, RankingData record, String name, int index) {
        ranking = record;
        loadScene(34);
    }

    public void onList(int id, Vector items) {
        // An empty list shows screen 38, otherwise the list on 37.
        GameView.itemList = items;
        loadScene(items.isEmpty() ? 38 : 37);
    }

    /** The name is registered; the server's reply is the welcome. */
    public void onPair(int id, String name, String reply) {
        text = name.toCharArray();
        message = reply.toCharArray();
        saveStateA(-1);
        loadScene(23);
    }

    /** The registration failed: the server's text and code (screen 27 tells them apart). */
    public void onValue(int id, String text, int value) {
        // Screen 27 uses messageType to choose between the server text and a fixed one.
        message = text.toCharArray();
        messageType = value;
        loadScene(27);
    }
}
