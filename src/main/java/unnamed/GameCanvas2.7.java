/*
 * Draws every screen of the game into an off-screen image and then copies that image to the
 * display in one step. paint picks the layout from getScreenState() and, for the race screen, from
 * raceState. The branches cover loading screens with a progress bar and rotating tips, menu and
 * text pages whose layout comes from the current page's info, and the race view: sky, fogged
 * ground, textured road rows, roadside objects, weather, particle trails, HUD and mini map. All
 * drawing into the back buffer happens while paintLock is held. The per-row road arrays, camera
 * fields and timers must already be filled before a race frame is painted, because paint only
 * reads them (apart from a few HUD and weather fields it updates).
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Keeps scratch rectangles, per-row road projection tables, HUD timers and menu cursors for paint
 * to read. Static fields such as the camera position, gauge level and blink state are shared at
 * class level, and the race HUD draws its soft keys through the static instance.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable {
    /**
     * volatile so that a write from one thread is seen by the others without extra locking.
     */
    volatile boolean running;
    volatile int pendingAction;
    public static final short[] shortTable;
    /**
     * Monitor held for the whole draw into the back buffer. Code that changes screen state under
     * the same monitor cannot interleave with a half-drawn frame. The final copy to the display
     * happens after the monitor is released.
     */
    private Object paintLock;
    public int width;
    public int height;
    /**
     * Level that sets the width of the HUD gauge clip. Zero hides the fill entirely. Any other
     * value is rounded to sixteenths of the gauge frame width.
     */
    protected static int gaugeLevel;
    protected static short[] sharedShorts;
    protected static boolean sharedFlag;
    /**
     * Bit mask over HUD elements. Bit 1 hides the record-time panel and bit 2 hides the rival
     * panel, but only while hudBlinkOn is false. Bit 8 draws an extra highlighted player dot on
     * the mini map while the blink is off.
     */
    private static int hudHideMask;
    /**
     * Blink phase tested together with hudHideMask. When true, elements whose hide bit is set are
     * drawn anyway, so toggling this field makes them flash.
     */
    private static boolean hudBlinkOn;
    /**
     * Index of the loading tip, kept in 0..9. It is static, so each new loading screen advances to
     * the next tip, and the text id used is 162 plus this value.
     */
    private static int tipIndex;
    public static Random random;
    /**
     * Per-track kind values indexed by trackIndex. They select the track map to load, the
     * track-name text (68 plus the kind) and, for kind 0, extra HUD frames.
     */
    public static short[] trackKinds;
    public static GameCanvas2 instance;
    public static int[] sharedInts;
    public static int sharedCount;
    public static int lapCount;
    /**
     * Palette indexed by rowEdgeColors for the road edge stripes. Entry 16 is the fog colour that
     * every ground band, ground row and weather particle is blended toward.
     */
    public static int[] colors;
    /**
     * Models indexed by objectModels; each roadside object is drawn through its model's
     * drawSprite.
     */
    public static BitmapFont[] models;
    public static int[] timeLimits;
    static int cameraY;
    static int cameraZ;
    /**
     * Number of screen rows that have a projected depth. Rows at or beyond this count take full
     * fog. The road base line is the horizon plus this value minus one.
     */
    static int roadHeight;
    static int cameraX;
    protected char[][][] textTable;
    /**
     * Shared scratch rectangle filled by getFrameRect. Index 0 and 1 hold the frame offset, 2 the
     * width and 3 the height. Any local that aliases it is overwritten by the next getFrameRect
     * call.
     */
    protected int[] frameRect;
    /**
     * Second scratch rectangle. It holds the panel area that drawPanel returns, and it is also
     * reused to hold a second frame's rect when two must be read at once.
     */
    protected int[] panelRect;
    protected boolean fullRedraw;
    /**
     * Progress per racer. Element [i][1] is the distance run, taken modulo trackLength for the
     * mini map. Row 0 belongs to the player.
     */
    protected int[][] racerProgress;
    protected short[] lapCounters;
    /**
     * Championship points indexed by racer id, as returned in the standings array.
     */
    protected short[] points;
    protected boolean menuOpen;
    protected int selection;
    protected int subSelection;
    protected boolean confirmed;
    /**
     * Cursor position within the current menu.
     */
    protected int menuCursor;
    protected boolean scrollInitialized;
    protected int frameCount;
    protected boolean showLoadingHint;
    protected int carSpeed;
    protected int tick;
    protected int flashTime;
    private char[][] debugLines;
    private int[] dialogRect;
    /**
     * Length of each track segment, indexed by segment id (not by race order). Summed in
     * segmentOrder to find which segment a distance falls in.
     */
    private int[] segmentLengths;
    /**
     * Pixel height available for scrolling lists and text pages. Text taller than this switches a
     * page to the scrolling layout with arrows.
     */
    private int listHeight;
    /**
     * Pixel row where the sky ends. The three 15-pixel colour bands are stacked upward from 15
     * pixels above it.
     */
    private int skyHeight;
    /**
     * Number of projected road rows this frame. The road, ground-band and object loops run over
     * rows 0 to drawnRows-1.
     */
    private int drawnRows;
    /**
     * Off-screen image every frame is composed in. It is created on the first paint and then
     * reused.
     */
    private Image backBuffer;
    private Graphics screenGraphics;
    private int bannerSegment;
    private int hudY;
    /**
     * Highest projected row that gets a fogged ground line; roadside objects of the current
     * segment are also placed on this row.
     */
    private int farRow;
    /**
     * Weather currently shown. 0 means none, 1 draws falling streaks and 4 draws coloured flakes.
     * It moves toward targetWeather through weatherFade.
     */
    private int weather;
    /**
     * Edge-stripe masks indexed by rowEdgeTypes. Bit 1 draws a stripe on the left edge of the road
     * row and bit 2 on the right edge.
     */
    private byte[] edgeMasks;
    /**
     * Lap distance in the same units as racerProgress; racer positions are reduced modulo this
     * value.
     */
    private int trackLength;
    private int[] skyColors;
    private BitmapFont[] roadTextures;
    /**
     * Index that splits the object list in two. Objects from this index onward are drawn before
     * the ground and road; objects below it are drawn after, on top of the road.
     */
    private int objectSplit;
    /**
     * Segment value per projected row. Shifted right by 2 it gives the curve index that groups
     * rows into ground bands.
     */
    private short[] rowSegments;
    /**
     * Depth per projected row. fogFactor turns it into the blend weight toward the fog colour.
     */
    private int[] rowDepths;
    private int weatherTime;
    /**
     * Per-segment scale, shifted left by 5 to turn a segment fraction into a distance along the
     * segment's polyline on the mini map.
     */
    private int[] segmentScales;
    /**
     * Remaining fade amount, counting down from 5000 during a weather change. A negative value
     * means no fade is running.
     */
    private int weatherFade;
    private int rivalDisplay;
    private int rivalTime;
    private int playerTime;
    private BitmapFont bannerSprite;
    private int[] trailColors;
    private BitmapFont hudSprite;
    /**
     * Particle records, five ints each: x, y, depth, length and colour index. Only the first
     * particleCount records are drawn.
     */
    private int[] particles;
    private byte[] rowEdgeTypes;
    /**
     * Horizontal road offset per row, relative to getCenterX(). Rows holding the value -21555 are
     * skipped by the road and ground passes.
     */
    private short[] rowOffsets;
    private short[] rowTexRows;
    private short[] rowTexIndices;
    private byte[] rowGroundRows;
    private BitmapFont[] groundTextures;
    private byte[] rowEdgeColors;
    private byte[] objectModels;
    private int[] objectX;
    /**
     * Roadside object ids per segment id; each id indexes objectX and objectModels.
     */
    private short[][] segmentObjects;
    /**
     * First mini-map point index for each segment id. Multiplied by 3 it addresses the (x, y,
     * length) triples in mapPoints.
     */
    private short[] segmentMapPoints;
    /**
     * Start and end of the direction arrow on the mini map, as x0, y0, x1, y1 relative to the map
     * origin.
     */
    private short[] mapArrow;
    /**
     * Pickup currently shown; -1 means none. A value of 0 or more adds frame 9 plus this value on
     * the pickup panel.
     */
    private int pickupIndex;
    private BitmapFont hudFont;
    private BitmapFont textFont;
    /**
     * Slide position of the pickup panel in thousandths, 0 to 1000. A negative value together with
     * pickupIndex -1 hides the panel.
     */
    private int pickupSlide;
    private BitmapFont highlightFont;
    private int bannerDuration;
    private BitmapFont titleFont;
    private Image splashImage;
    private char[] upArrow;
    private char[] downArrow;
    /**
     * Set once a loading screen has advanced tipIndex, so the tip stays the same on every repaint
     * of that screen.
     */
    private boolean tipChosen;
    private int particleCount;
    /**
     * Lines of the centred race popup. One line is drawn in the small font, two or three lines mix
     * the body and small fonts. Null means no popup.
     */
    private char[][] popupLines;
    private BitmapFont loadingBar;
    private int bannerTime;
    private BitmapFont smallFont;
    private int bannerCount;
    private BitmapFont digitFont;
    private boolean bannerVisible;
    private BitmapFont boldFont;
    private int bannerFrame;
    /**
     * Time left in milliseconds for the timed mode. At one minute or more it is shown as
     * rounded-up minutes, below that as a clock.
     */
    private int timeLeft;
    private int rivalIndex;
    public char[] inputText;
    public char[] leftSoftKey;
    public char[] rightSoftKey;
    public byte[][] resources;
    public int[] settings;
    public BitmapFont currentPage;
    public int[] carState;
    public int playerMapX;
    public int playerMapY;
    public boolean timeWarning;
    public int currentLap;
    public int pageId;
    /**
     * Scroll records, eight shorts per slot, starting at scrollSlot times 8. The product of
     * entries 0 and 3 of a slot is the pixel scroll used by the results table.
     */
    public short[] scrollState;
    public int scrollSlot;
    public int animFrame;
    public BitmapFont debugFont;
    public int[] lapRecords;
    public int[] raceRecords;
    /**
     * Horizontal scroll of the leaderboard title, in thousandths of the title's width.
     */
    public int titleScroll;
    public boolean playerAhead;
    public BitmapFont controlsSprite;
    public boolean metricUnits;
    public BitmapFont tableSprite;
    /**
     * Mini-map polyline as (x, y, length) triples. It is loaded lazily for the current track when
     * the track dialog first needs it.
     */
    public short[] mapPoints;
    public int mapWidth;
    public int mapHeight;
    /**
     * Bottom screen row. Projected row r is drawn at screenBottom minus r.
     */
    public int screenBottom;
    public int elapsedTime;
    /**
     * Best lap time. Zero means none yet, so the record panel falls back to the target time.
     */
    public int bestLap;
    char[][] loadingText;
    int racerCount;
    int raceState;
    boolean championship;
    int defaultTotal;
    int playerCar;
    BitmapFont resultsPage;
    BitmapFont menuSprite;
    BitmapFont upgradeSprite;
    Image pageImage;
    /**
     * One-based index of the leaderboard row to highlight; zero highlights nothing.
     */
    int highlightedRow;
    boolean showCaption;
    char[][] footerLines;
    int currentSegment;
    int trackIndex;
    int upgradeCursor;
    int gameMode;
    int raceTime;
    int[] targetTimes;
    /**
     * Vertical position of the loading hint text. It starts at the progress bar fill and is pushed
     * up so the wrapped hint fits on screen.
     */
    int hintY;
    /**
     * Segment ids in race order. Index currentSegment gives the segment being driven, and the
     * mini-map walk follows this order.
     */
    byte[] segmentOrder;
    BitmapFont[] modelParts;
    int targetWeather;
    int selectedUpgrade;

    /**
     * Composes one frame in the back buffer and copies it to the display. Every branch draws
     * through the buffer's own Graphics. The Graphics passed in is used only for the final
     * drawImage, which comes after the lock is released.
     */
    public final void paint(Graphics screenGraphics) {
        // The buffer is sized from the canvas size at the first paint only; later size changes
        // keep the first size.
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }
        // Kept in a field so the final copy goes to the Graphics of the current paint call.
        this.screenGraphics = screenGraphics;
        Graphics graphics = backBuffer.getGraphics();
        // Everything that reads the shared screen, page and race state runs under paintLock.
        synchronized (paintLock) {
            int state = getScreenState();
            switch (state) {
                // Loading and transition states share one layout: a background, a progress bar
                // near the bottom and, for state 6, extra instructions and a tip.
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 11:
                    {
                        if (state == 1) {
                            // Only the splash state fills with white and centres splashImage
                            // (anchor 3 is HCENTER|VCENTER); the other loading states clear to
                            // black.
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, this.width, height);
                            graphics.drawImage(splashImage, this.width / 2, height / 2, 3);
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.width, height);
                        }
                        // Margin is 4% of the height minus one, but never below 5. For a height of
                        // 320: 1280/100 = 12, minus 1 gives 11. For a height of 100 it would be 3,
                        // so the floor of 5 applies.
                        int margin = (height << 2) / 100 - 1;
                        if (margin < 5) {
                            margin = 5;
                        }
                        // The bar sits at 89% of the height minus the margin. For a height of 320
                        // with margin 11: 284 - 11 = 273.
                        int barY = height * 89 / 100 - margin;
                        // Frame 0's rect supplies the bar width used to centre the bar
                        // horizontally.
                        loadingBar.getFrameRect(0, frameRect);
                        // The fill starts two pixels inside the bar's frame, both across and down.
                        int fillY = barY + 1 + 1;
                        int barX = (this.width - frameRect[2]) / 2;
                        // The fill spans 70% of the screen width minus four pixels. For a width of
                        // 240: 168 - 4 = 164.
                        int fillWidth = this.width * 70 / 100 - 1 - 1 - 2;
                        hintY = fillY;
                        // Progress is fixed point with 4096 meaning complete.
                        int progress = getLoadProgress();
                        int fillX = barX + 1 + 1;
                        // -4096 means there is no loading progress to show
                        if (progress != -4096) {
                            int backFrame;
                            // The splash screen uses frames 2 and 3 for the bar back and fill; the
                            // other loading states use frames 0 and 1.
                            if (state == 1) {
                                backFrame = 2;
                            } else {
                                backFrame = 0;
                            }
                            int fillFrame;
                            if (state == 1) {
                                fillFrame = 3;
                            } else {
                                fillFrame = 1;
                            }
                            loadingBar.getFrameRect(fillFrame, frameRect);
                            loadingBar.drawFrame(graphics, backFrame, -1, barX, barY);
                            // The fill frame is drawn in full but clipped to the loaded share.
                            // With fillWidth 164 and progress 2048, the clip is 164 * 2048 >> 12 =
                            // 82 pixels wide.
                            graphics.setClip(fillX, fillY, fillWidth * progress >> 12, frameRect[3]);
                            loadingBar.drawFrame(graphics, fillFrame, -1, barX, barY);
                            // The clip is restored at once so the label and later drawing are not
                            // cut to the bar.
                            graphics.setClip(0, 0, this.width, height);
                            if (state != 1) {
                                int textId;
                                // State 6 labels the bar with text 41; the other non-splash
                                // loading states use text 42. The label is drawn just above the
                                // bar.
                                if (state != 6) {
                                    textId = 42;
                                } else {
                                    textId = 41;
                                }
                                char[] label = getText(textId);
                                graphics.setColor(0);
                                this.smallFont.drawChars(graphics, label, this.width / 2, barY - 1, 33);
                            }
                        } else if (showLoadingHint) {
                            // Without a progress value the screen can instead show wrapped hint
                            // text 13. It is placed at hintY, raised where needed so every line
                            // ends above the screen bottom.
                            char[][] lines = wrapText(getText(13), null, 0, 0, this.smallFont, false);
                            // Each hint line takes the small font's height plus 3 pixels of
                            // spacing.
                            int linesHeight = lines.length * (3 + this.smallFont.lineHeight());
                            hintY = Math.min(hintY, height - linesHeight);
                            drawTextLines(graphics, this.smallFont, lines, 0, hintY, this.width, 0, getVisibleLines(), true,
                                    true);
                        }
                        if (state == 6) {
                            char[][] lines;
                            // In championship with gameMode 2, state 6 shows wrapped text 160.
                            // Otherwise it shows loadingText plus a key legend: four control
                            // frames with labels and a centred image.
                            if (championship && gameMode == 2) {
                                lines = wrapText(getText(160), null, 0, 0, this.textFont, false);
                                // The block is centred on one third of the height, with three
                                // extra line heights counted to leave room around it.
                                int textY = height / 3 - (lines.length + 3) * this.textFont.lineHeight() / 2;
                                drawTextLines(graphics, this.textFont, lines, 0, textY, this.width, 0, lines.length, true,
                                        false);
                            } else {
                                lines = wrapText("".toCharArray(), loadingText, 0, 0, this.textFont, false);
                                int textY = height / 3 - (lines.length + 3) * this.textFont.lineHeight() / 2;
                                drawTextLines(graphics, this.textFont, lines, 0, textY, this.width, 0, lines.length, true,
                                        false);
                                BitmapFont controls = this.controlsSprite;
                                controls.getFrameRect(9, frameRect);
                                controls.getFrameRect(5, panelRect);
                                BitmapFont sprite = controls;
                                int gapX = scaleX(3);
                                int gapY = scaleY(3);
                                int labelWidth = this.smallFont.charsWidth(getText(213));
                                int labelHeight = this.smallFont.lineHeight();
                                // The shift binds looser than the additions, so the whole sum is
                                // doubled: two icon-plus-label pairs side by side. For example,
                                // panel 20 + label 50 + gap 3 gives 146.
                                int rowWidth = panelRect[2] + labelWidth + gapX << 1;
                                // Dividing the leftover width by 3 makes the left margin, the gap
                                // between the pairs and the right margin equal.
                                int leftX = (this.width - rowWidth) / 3;
                                int rightX = leftX + panelRect[2] + labelWidth + leftX + gapX;
                                // The top row of the legend is placed at a tenth of the screen
                                // width, not the height.
                                int topY = this.width / 10;
                                sprite.drawFrame(graphics, 5, -1, leftX, topY);
                                this.smallFont.drawChars(graphics, getText(215), leftX + panelRect[2] + gapX, topY, 20);
                                sprite.drawFrame(graphics, 7, -1, rightX, topY);
                                this.smallFont.drawChars(graphics, getText(216), rightX + panelRect[2] + gapX, topY, 20);
                                int bottomY = topY + labelHeight + gapY;
                                sprite.drawFrame(graphics, 6, -1, leftX, bottomY);
                                this.smallFont.drawChars(graphics, getText(214), leftX + panelRect[2] + gapX, bottomY, 20);
                                sprite.drawFrame(graphics, 8, -1, rightX, bottomY);
                                this.smallFont.drawChars(graphics, getText(213), rightX + panelRect[2] + gapX, bottomY, 20);
                                // Frame 9 is centred horizontally and centred vertically in the
                                // space above half the bar position.
                                sprite.drawFrame(graphics, 9, -1, this.width / 2 - frameRect[2] / 2,
                                        barY / 2 - frameRect[3] / 2);
                            }
                            char[] emptyText = "".toCharArray();
                            // lines here is whichever block the branch above wrapped, so its
                            // length shifts this block's position.
                            int emptyY = height / 2 + (height - barY) + 40
                                    - (lines.length + 3) * this.textFont.lineHeight() / 2;
                            char[][] emptyLines = wrapText(emptyText, null, 0, 0, this.textFont, false);
                            drawTextLines(graphics, this.textFont, emptyLines, 0, emptyY, this.width, 0, emptyLines.length,
                                    true, false);
                            // Advances the tip once per loading screen; tipChosen keeps repaints
                            // on the same tip until it is cleared.
                            if (!tipChosen) {
                                tipIndex = (tipIndex + 1) % 10;
                                tipChosen = true;
                            }
                            char[][] tipLines = wrapText(getText(162 + tipIndex), null, 0, 0, this.textFont, false);
                            // The tip block ends just above the progress bar; its height includes
                            // three spare line heights plus 3 pixels.
                            int tipY = barY - ((tipLines.length + 3) * this.textFont.lineHeight() + 3);
                            drawTextLines(graphics, this.textFont, tipLines, 0, tipY, this.width, 0, tipLines.length, true,
                                    false);
                        }
                        break;
                    }
                // Page screens. The layout number comes from element 1 of the page info. The page
                // id picks variants within a layout.
                case 3:
                case 4:
                case 9:
                case 10:
                    {
                        BitmapFont page = this.currentPage;
                        int pageId = this.pageId;
                        int layout = page.getInfo()[1];
                        int activePageId = this.pageId;
                        // The background is drawn first so every layout below paints on top of it.
                        drawBackground(graphics);
                        switch (layout) {
                            case 1:
                                // Page 4 uses the simple page renderer even under layout 1. Other
                                // pages draw a panel, a menu and a highlight bar over the selected
                                // entry.
                                if (activePageId != 4) {
                                    if (activePageId != 4) {
                                        BitmapFont menu = this.menuSprite;
                                        panelRect = drawPanel(graphics, page, panelRect, false, true);
                                        int topHeight = menu.getFrameRect(15, frameRect)[3];
                                        int bottomHeight = menu.getFrameRect(16, frameRect)[3];
                                        // Layout block for drawMenu. Entries 0 and 1 carry the
                                        // heights of menu frames 15 and 16, and entry 5 a minimum
                                        // width. After the call, entries 2 to 4 are read back as
                                        // the highlight's top, bottom and an extra width.
                                        int[] menuLayout = new int[6];
                                        menuLayout[0] = topHeight;
                                        menuLayout[1] = bottomHeight;
                                        menuLayout[5] = scaleX(30);
                                        drawMenu(graphics, panelRect[0], panelRect[1], panelRect[2], panelRect[3], page, 0,
                                                -1, menuLayout, this.smallFont, titleFont, false);
                                        int minWidth = scaleX(30);
                                        int barWidth = panelRect[2] - scaleX(20);
                                        // The highlight bar spans the panel minus 20 scaled
                                        // pixels, but never less than the minimum width plus the
                                        // width drawMenu reported plus one.
                                        if (barWidth < minWidth + menuLayout[4] + 1) {
                                            barWidth = minWidth + menuLayout[4] + 1;
                                        }
                                        drawHighlight(graphics, panelRect[0], menuLayout[2], barWidth,
                                                menuLayout[3] - menuLayout[2], menu, 9);
                                        break;
                                    }
                                    drawSimplePage(graphics, page);
                                    break;
                                }
                                drawSimplePage(graphics, page);
                                break;
                            case 2:
                            case 9:
                            case 15:
                            case 16:
                                {
                                    // Text layouts show the first text block inside the panel.
                                    // They scroll with arrows when the text is taller than
                                    // listHeight; otherwise the block is centred.
                                    int lineStep = this.textFont.lineHeight() + 3;
                                    drawBackground(graphics);
                                    int[] area = drawPanel(graphics, page, panelRect, false, true);
                                    int textHeight = page.getTextBlocks()[0].length * lineStep;
                                    int arrowSize = arrowWidth(this.smallFont);
                                    int arrowHeight = this.smallFont.lineHeight();
                                    if (textHeight > this.listHeight) {
                                        int upY = area[1];
                                        int downY = area[1] + area[3] - arrowHeight;
                                        // A first pass with null Graphics only measures the height
                                        // used by the visible lines. That height centres the
                                        // second, real pass inside the panel area.
                                        int usedHeight = drawTextLines(null, this.textFont, page.getTextBlocks()[0],
                                                area[0], 0, area[2], getScrollOffset(), getVisibleLines(), true, false);
                                        int textY = upY + (area[3] - usedHeight) / 2;
                                        drawTextLines(graphics, this.textFont, page.getTextBlocks()[0], area[0], textY,
                                                area[2], getScrollOffset(), getVisibleLines(), true, false);
                                        int arrowX = centerX(area) - arrowSize / 2;
                                        // The arrows show only in the directions that can still
                                        // scroll.
                                        if (!isAtTop()) {
                                            this.smallFont.drawChars(graphics, upArrow, arrowX, upY, 20);
                                        }
                                        if (!isAtBottom() && textHeight > this.listHeight) {
                                            this.smallFont.drawChars(graphics, downArrow, arrowX, downY, 20);
                                        } else if (page.getInfo()[1] == 9) {
                                            leftSoftKey = null;
                                        }
                                    } else {
                                        // Short text is centred vertically in the panel. Layouts 2
                                        // and 9 then lose the left soft key, since there is
                                        // nothing to scroll.
                                        int textY = area[1] + area[3] / 2 - textHeight / 2;
                                        drawTextLines(graphics, this.textFont, page.getTextBlocks()[0], area[0], textY,
                                                area[2], 0, page.getTextBlocks()[0].length, true, false);
                                        if (page.getInfo()[1] == 9 || page.getInfo()[1] == 2) {
                                            leftSoftKey = null;
                                        }
                                    }
                                    drawMenuFooter(graphics);
                                    break;
                                }
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 10:
                            case 12:
                            case 14:
                                {
                                    // List and table layouts. Layouts 7, 8 and 14 go through the
                                    // row loop inside the try block; the rest use drawMenu. All of
                                    // them finish with the footer and soft-key handling after the
                                    // block.
                                    panelRect = drawPanel(graphics, page, panelRect, false, true);
                                    int left = panelRect[0];
                                    if (page.getTextBlocks() != null) {
                                        int top = panelRect[1] + 3;
                                        if (page.getInfo()[1] != 7 && page.getInfo()[1] != 8 && page.getInfo()[1] != 14) {
                                            drawMenu(graphics, left, top, this.width - left, this.listHeight, page, 0, -1,
                                                    null, this.smallFont, this.textFont, false);
                                        } else {
                                            // Exceptions raised while the table is built or drawn
                                            // are caught and discarded, so the footer and soft-key
                                            // code after the block still runs.
                                            try {
                                                int showDown = 0;
                                                int right = this.width - left;
                                                int listHeight = this.listHeight;
                                                BitmapFont small = this.smallFont;
                                                BitmapFont body = this.textFont;
                                                int rowHeight = small.lineHeight();
                                                // Two small-font line heights are kept back for the
                                                // up and down arrows.
                                                int innerHeight = listHeight - 2 * this.smallFont.lineHeight();
                                                int rowStep = rowHeight + 3;
                                                int visibleRows = listHeight / rowStep;
                                                int showUp = 0;
                                                int rowCount = page.getRowCount();
                                                int bottomY;
                                                int rowY;
                                                // With more rows than fit, the row area is clipped
                                                // to whole rows. For innerHeight 100 and rowStep 14,
                                                // the clip is 7 * 14 - 3 = 95 pixels, centred in the
                                                // remaining 5 pixels below the top arrow line.
                                                if (rowCount > visibleRows) {
                                                    int clipHeight = innerHeight / rowStep * rowStep - 3;
                                                    int clipTop = top + this.smallFont.lineHeight()
                                                            + (innerHeight - clipHeight) / 2;
                                                    graphics.clipRect(0, clipTop - 1, this.width, clipHeight);
                                                    bottomY = clipTop - 1 + clipHeight;
                                                    // Each scroll slot spans eight shorts. The product
                                                    // of its first and fourth entries is the pixel
                                                    // offset that moves the rows up under the clip.
                                                    int slot = scrollSlot << 3;
                                                    rowY = clipTop - scrollState[slot] * scrollState[slot + 3];
                                                    if (!isAtTop()) {
                                                        showUp = 1;
                                                    }
                                                    if (!isAtBottom()) {
                                                        showDown = 1;
                                                    }
                                                } else {
                                                    // When everything fits, only layout 14 clips, and
                                                    // the rows start at the panel top.
                                                    int clipHeight = rowCount * rowStep - 3;
                                                    if (page.getInfo()[1] == 14) {
                                                        graphics.clipRect(0, top - 1, this.width, clipHeight);
                                                    }
                                                    bottomY = top - 1 + clipHeight;
                                                    rowY = top;
                                                }
                                                int extraRows = 0;
                                                char[][][] blocks = page.getTextBlocks();
                                                // Result layouts with more than five entries get two
                                                // extra table rows: an ellipsis row and a row for
                                                // the player.
                                                if ((page.getInfo()[1] == 7 || page.getInfo()[1] == 8)
                                                        && resultsPage.entryCount > 5) {
                                                    extraRows = 2;
                                                }
                                                // Three string cells per row: rank, name and value.
                                                String[] cells = new String[(blocks.length + extraRows) * 3];
                                                rows: for (int row = 0; row < blocks.length; row++) {
                                                    graphics.setColor(16777215);
                                                    int rowX;
                                                    if (page.getInfo()[1] == 14) {
                                                        rowX = left + scaleX(6);
                                                    } else {
                                                        rowX = left;
                                                    }
                                                    for (int line = 0; line < page.getTextBlocks()[row].length; line++) {
                                                        if (page.getInfo()[1] == 14) {
                                                            // On layout 14, certain row kinds are drawn centred
                                                            // in the highlight font: kinds 1, 4, 7 and 10 on
                                                            // pages 30 and 34, and kinds 1, 4 and 7 on page 24.
                                                            // Every other row is drawn in the body font,
                                                            // indented by half a line height.
                                                            if ((page.getInfo()[0] != 34 && page.getInfo()[0] != 30
                                                                    || page.getRowKind(row) != 1
                                                                    && page.getRowKind(row) != 4
                                                                    && page.getRowKind(row) != 7
                                                                    && page.getRowKind(row) != 10)
                                                                    && (page.getInfo()[0] != 24
                                                                    || page.getRowKind(row) != 1
                                                                    && page.getRowKind(row) != 4
                                                                    && page.getRowKind(row) != 7)) {
                                                                body.drawChars(graphics, page.getTextBlocks()[row][line],
                                                                        rowX + body.lineHeight() / 2, rowY + 1, 20);
                                                            } else {
                                                                highlightFont.drawChars(graphics,
                                                                        page.getTextBlocks()[row][line],
                                                                        (this.width - small.charsWidth(
                                                                                page.getTextBlocks()[row][line])) / 2,
                                                                        rowY + 1, 20);
                                                            }
                                                        } else {
                                                            // split the entry into three table cells at the separators
                                                            char[] entry = page.getTextBlocks()[row][line];
                                                            // The loop keeps the last position of each
                                                            // separator. For a length-10 entry with
                                                            // firstSeparator at 2 and secondSeparator at 7, the
                                                            // cells are characters 0-1, 3-6 and 8-9. A missing
                                                            // separator leaves -1, the String constructor then
                                                            // throws, and the catch ends the table drawing.
                                                            char secondSeparator = getText(65771)[0];
                                                            char firstSeparator = getText(65772)[0];
                                                            int secondPos = -1;
                                                            int pos = 0;
                                                            int firstPos = -1;
                                                            while (pos < entry.length) {
                                                                int nextSecond;
                                                                if (entry[pos] != secondSeparator) {
                                                                    nextSecond = secondPos;
                                                                } else {
                                                                    nextSecond = pos;
                                                                }
                                                                secondPos = nextSecond;
                                                                int nextFirst;
                                                                if (entry[pos] != firstSeparator) {
                                                                    nextFirst = firstPos;
                                                                } else {
                                                                    nextFirst = pos;
                                                                }
                                                                pos++;
                                                                firstPos = nextFirst;
                                                            }
                                                            cells[row * 3] = new String(entry, 0, firstPos);
                                                            cells[row * 3 + 1] = new String(entry, firstPos + 1,
                                                                    secondPos - firstPos - 1);
                                                            cells[row * 3 + 2] = new String(entry, secondPos + 1,
                                                                    entry.length - secondPos - 1);
                                                        }
                                                        // rowY grows by one line per text line. Once the
                                                        // next line would pass bottomY, the labeled break
                                                        // leaves both loops, so rows below the clip are
                                                        // never built.
                                                        rowY += rowHeight;
                                                        if (rowY + rowHeight > bottomY) {
                                                            break rows;
                                                        }
                                                    }
                                                    // 3 pixels separate consecutive rows, matching the
                                                    // +3 in rowStep.
                                                    rowY += 3;
                                                }
                                                if (page.getInfo()[1] != 14) {
                                                    // The highlighted row is the last result entry. With
                                                    // the two extra rows it becomes the appended player
                                                    // row.
                                                    int highlight = resultsPage.entryCount - 1;
                                                    if (extraRows == 2) {
                                                        highlight = cells.length / 3 - 1;
                                                    }
                                                    int tableX = left + scaleX(5);
                                                    int tableY = top + scaleY(10);
                                                    BitmapFont[] fonts = new BitmapFont[3];
                                                    fonts[0] = this.textFont;
                                                    fonts[1] = highlightFont;
                                                    fonts[2] = this.textFont;
                                                    int[] anchors = new int[3];
                                                    anchors[0] = 8;
                                                    anchors[1] = 4;
                                                    anchors[2] = 8;
                                                    // Column stops from 0 to 100 handed to drawTable,
                                                    // one more than the number of columns.
                                                    short[] columns = new short[4];
                                                    columns[0] = 0;
                                                    columns[1] = 10;
                                                    columns[2] = 60;
                                                    columns[3] = 100;
                                                    // Index of the first cell of the final table row;
                                                    // the ellipsis row starts three cells earlier.
                                                    int lastRow = cells.length - 3;
                                                    int tableWidth = right - tableX;
                                                    if (extraRows == 2) {
                                                        cells[lastRow - 3] = new String("");
                                                        cells[lastRow - 3 + 1] = new String("...");
                                                        cells[lastRow - 3 + 2] = new String("");
                                                        // The appended player row shows entryCount as the
                                                        // rank, the player's name with a leading space, and
                                                        // the page total. When the total is not positive,
                                                        // defaultTotal is shown instead.
                                                        cells[lastRow] = new String(new StringBuffer().append("")
                                                                .append(resultsPage.entryCount).toString());
                                                        String name = new String(getPlayerName(true));
                                                        int valueCell = lastRow + 2;
                                                        cells[lastRow + 1] = new String(new StringBuffer().append(" ")
                                                                .append(name).toString());
                                                        StringBuffer buffer = new StringBuffer().append("");
                                                        int value;
                                                        if (resultsPage.total > 0) {
                                                            value = resultsPage.total;
                                                        } else {
                                                            value = defaultTotal;
                                                        }
                                                        String valueText;
                                                        cells[valueCell] = valueText = new String(buffer.append(value)
                                                                .toString());
                                                    }
                                                    drawTable(graphics, cells, 3, 0, highlight, tableX, tableY, tableWidth,
                                                            fonts, anchors, columns);
                                                }
                                                // The clip and colour are reset before the arrows so
                                                // they are not cut by the row clip.
                                                graphics.setClip(0, 0, this.width, height);
                                                graphics.setColor(0);
                                                // Each arrow is drawn on a black square one line
                                                // high, centred horizontally: the up arrow at the
                                                // list top, the down arrow at the list bottom.
                                                if (showUp != 0) {
                                                    graphics.fillRect((this.width - rowHeight) / 2, top, rowHeight - 1,
                                                            rowHeight - 1);
                                                    small.drawChars(graphics, upArrow, (left + right) / 2, top, 17);
                                                }
                                                if (showDown != 0) {
                                                    int arrowX = (this.width - rowHeight) / 2;
                                                    int arrowY = top + listHeight - rowHeight;
                                                    graphics.fillRect(arrowX, arrowY, rowHeight - 1, rowHeight - 1);
                                                    small.drawChars(graphics, downArrow, (left + right) / 2, arrowY, 17);
                                                }
                                            } catch (Exception ex) {}
                                        }
                                    }
                                    // Layout 8 adds a footer line placed above the title lines and
                                    // the small bottom line, with the footer block's full height
                                    // counted.
                                    int bodyHeight = this.textFont.lineHeight();
                                    int smallHeight = this.smallFont.lineHeight();
                                    if (page.getInfo()[1] == 8) {
                                        int titleHeight;
                                        if (page.getTitleLines() != null) {
                                            titleHeight = smallHeight * page.getTitleLines().length;
                                        } else {
                                            titleHeight = smallHeight;
                                        }
                                        // The footer block height counts 3 pixels between lines
                                        // but not after the last one.
                                        int footerHeight = footerLines.length * (bodyHeight + 3) - 3;
                                        int footerY = height - smallHeight - titleHeight - 3 - footerHeight;
                                        this.textFont.drawChars(graphics, footerLines[0], left + bodyHeight / 2, footerY,
                                                20);
                                    }
                                    // Layout 7 drops the left soft key once the list is scrolled
                                    // to the bottom.
                                    if (page.getInfo()[1] == 7 && isAtBottom()) {
                                        leftSoftKey = null;
                                    }
                                    drawMenuFooter(graphics);
                                    break;
                                }
                            case 5:
                                // Picture layout: pageImage centred on white, or the plain
                                // background when there is none. An optional caption from the
                                // first text block sits at the bottom.
                                if (pageImage != null) {
                                    graphics.setColor(16777215);
                                    graphics.fillRect(0, 0, this.width, height);
                                    graphics.drawImage(pageImage, this.width / 2, height / 2, 3);
                                } else {
                                    drawBackground(graphics);
                                }
                                if (showCaption) {
                                    int captionY = height
                                            - (3 + this.smallFont.lineHeight() * page.getTextBlocks()[0].length);
                                    drawTextLines(graphics, this.smallFont, page.getTextBlocks()[0], 0, captionY,
                                            this.width, 0, page.getTextBlocks()[0].length, true, true);
                                }
                                break;
                            case 11:
                                {
                                    // Layout 11 branches on page id. Page 23 draws the upgrade
                                    // board, page 22 a code box, pages 19 and 20 the track dialog
                                    // with records and mini map, and page 17 a list dialog. Any
                                    // other page id draws nothing beyond the background.
                                    if (activePageId != 17) {
                                        if (activePageId != 19 && activePageId != 20) {
                                            if (activePageId != 22) {
                                                if (activePageId == 23) {
                                                    BitmapFont upgrade = this.upgradeSprite;
                                                    upgrade.getFrameRect(23, frameRect);
                                                    int boardWidth = frameRect[2];
                                                    int boardHeight = frameRect[3];
                                                    upgrade.getFrameRect(9, frameRect);
                                                    int stripHeight = frameRect[3];
                                                    upgrade.getFrameRect(12, frameRect);
                                                    // Header and footer reserves for the upgrade dialog:
                                                    // a small line plus padding above, and frames 19 and
                                                    // 20 with a line and 20 scaled pixels below.
                                                    int headerHeight = scaleY(0) + this.smallFont.lineHeight() + 4;
                                                    int footerHeight = this.smallFont.lineHeight()
                                                            + upgrade.getFrameRect(19, frameRect)[3]
                                                            + upgrade.getFrameRect(20, frameRect)[3] + 2 * scaleY(10);
                                                    int contentHeight = boardHeight + stripHeight;
                                                    int boardY;
                                                    // A measuring call with null Graphics returns a
                                                    // negative value when the reserves do not fit. In
                                                    // that case the dialog is drawn without them;
                                                    // otherwise with them. The returned value is the
                                                    // board's top.
                                                    if (drawDialog(null, page, contentHeight, 0, 0, 0, 0, footerHeight,
                                                            headerHeight, page.getTextBlocks()[0], false, dialogRect,
                                                            false) < 0) {
                                                        boardY = drawDialog(graphics, page, contentHeight, 0, 0, 0, 0, 0,
                                                                0, page.getTextBlocks()[0], false, dialogRect, false);
                                                    } else {
                                                        boardY = drawDialog(graphics, page, contentHeight, 0, 0, 0, 0,
                                                                footerHeight, headerHeight, page.getTextBlocks()[0], false,
                                                                dialogRect, false);
                                                    }
                                                    int selectedX = -1;
                                                    int selectedY = -1;
                                                    int boardX = dialogRect[0] + dialogRect[2] / 2 - boardWidth / 2;
                                                    upgrade.drawFrame(graphics, 23, -1, boardX, boardY);
                                                    int level = getUpgradeLevel(selectedUpgrade);
                                                    int selectedWidth = -1;
                                                    // Ten slots are drawn over their frame positions 24
                                                    // to 33. Slots up to and including the current level
                                                    // use the filled frame. With level 3, slots 0 to 3
                                                    // are filled and 4 to 9 are empty.
                                                    for (int slot = 0; slot < 10; slot++) {
                                                        upgrade.getFrameRect(24 + slot, frameRect);
                                                        int slotX = frameRect[0] + boardX;
                                                        int slotY = frameRect[1] + boardY;
                                                        upgrade.drawFrame(graphics, 16, -1, slotX, slotY);
                                                        int slotFrame;
                                                        if (slot <= level) {
                                                            slotFrame = 18;
                                                        } else {
                                                            slotFrame = 17;
                                                        }
                                                        upgrade.drawFrame(graphics, slotFrame, -1, slotX, slotY);
                                                        // The cursor slot's position and width are
                                                        // remembered for the connector line drawn after the
                                                        // loop.
                                                        if (slot == upgradeCursor) {
                                                            selectedX = slotX;
                                                            selectedWidth = frameRect[2];
                                                            selectedY = slotY;
                                                        }
                                                    }
                                                    // A three-segment connector runs from the bottom
                                                    // centre of the dialog's second rectangle (entries 4
                                                    // to 7) down to the board top, across to the
                                                    // selected slot's centre, then down into the slot,
                                                    // with a dot at each corner.
                                                    if (selectedX != -1) {
                                                        int lineX = dialogRect[4] + dialogRect[6] / 2;
                                                        int lineY = dialogRect[5] + dialogRect[7];
                                                        graphics.setColor(7226880);
                                                        graphics.drawLine(lineX, lineY, lineX, boardY);
                                                        graphics.drawLine(lineX, boardY, selectedX + selectedWidth / 2,
                                                                boardY);
                                                        graphics.drawLine(selectedX + selectedWidth / 2, boardY,
                                                                selectedX + selectedWidth / 2, selectedY);
                                                        graphics.setColor(16777080);
                                                        graphics.fillRect(lineX, lineY, 1, 1);
                                                        graphics.fillRect(lineX, boardY, 1, 1);
                                                        graphics.fillRect(selectedX + selectedWidth / 2, boardY, 1, 1);
                                                        graphics.fillRect(selectedX + selectedWidth / 2, selectedY, 1, 1);
                                                    }
                                                    // A strip of frame 9 tiles runs under the board,
                                                    // with end frames 7 and 8. The clip keeps the last
                                                    // tile from overhanging the board's right edge.
                                                    int stripY = boardY + boardHeight;
                                                    int tileWidth = upgrade.getFrameRect(9, frameRect)[2];
                                                    upgrade.drawFrame(graphics, 7, -1, boardX, stripY);
                                                    upgrade.drawFrame(graphics, 8, -1, boardX + boardWidth, stripY);
                                                    int tileX = 0;
                                                    graphics.setClip(boardX, 0, boardWidth, height);
                                                    for (; tileX < boardWidth; tileX += tileWidth) {
                                                        upgrade.drawFrame(graphics, 9, -1, boardX + tileX, stripY);
                                                    }
                                                    graphics.setClip(0, 0, this.width, height);
                                                    char[] description = page.getTextBlocks()[1][0];
                                                    int textWidth = dialogRect[2] - 2 * scaleX(5);
                                                    // The description from text block 1 is wrapped to
                                                    // the dialog width minus 18 scaled pixels of
                                                    // padding.
                                                    char[][] descLines = splitLines(this.smallFont, description,
                                                            textWidth - 2 * scaleX(4), null);
                                                    int lineStep = this.smallFont.lineHeight() + 3;
                                                    int textTop = stripY + stripHeight;
                                                    int textAreaHeight = dialogRect[1] + dialogRect[3] - textTop;
                                                    int[] textArea = new int[4];
                                                    textArea[0] = 0;
                                                    textArea[1] = textTop;
                                                    textArea[2] = this.width;
                                                    textArea[3] = textAreaHeight;
                                                    int halfArrow = arrowWidth(this.smallFont) / 2;
                                                    int arrowHeight = this.smallFont.lineHeight();
                                                    int arrowX = centerX(textArea) - halfArrow;
                                                    int upY = textArea[1];
                                                    int downY = textArea[1] + textArea[3] - arrowHeight;
                                                    int descHeight = descLines.length * lineStep;
                                                    // Scroll geometry is set from the first frame of
                                                    // this page only. scrollInitialized stays true until
                                                    // something clears it.
                                                    if (!scrollInitialized) {
                                                        initScroll(textAreaHeight - 2 * this.smallFont.lineHeight(),
                                                                descLines.length, lineStep, 0, false);
                                                        scrollInitialized = true;
                                                    }
                                                    // A description taller than its area scrolls, using
                                                    // the same measure-then-draw pattern as the text
                                                    // pages. Otherwise it is drawn whole from the top of
                                                    // the area.
                                                    if (descHeight > textAreaHeight) {
                                                        int visible = (textAreaHeight - 2 * this.smallFont.lineHeight())
                                                                / lineStep;
                                                        int usedHeight = drawTextLines(null, this.textFont, descLines,
                                                                textArea[0], 0, textArea[2], getScrollOffset(), visible,
                                                                true, false);
                                                        int textY = textArea[1] + (textArea[3] - usedHeight) / 2;
                                                        drawTextLines(graphics, this.textFont, descLines, textArea[0],
                                                                textY, textArea[2], getScrollOffset(), visible, true,
                                                                false);
                                                        if (!isAtTop()) {
                                                            this.smallFont.drawChars(graphics, upArrow, arrowX, upY, 20);
                                                        }
                                                        if (!isAtBottom() && descHeight > textAreaHeight) {
                                                            this.smallFont.drawChars(graphics, downArrow, arrowX, downY,
                                                                    20);
                                                        }
                                                    } else {
                                                        drawTextLines(graphics, this.textFont, descLines, 0, textTop,
                                                                this.width, 0, descLines.length, true, false);
                                                    }
                                                }
                                                break;
                                            }
                                            // Code page: a rounded box around the code text, a
                                            // titled divider pair, and a hint box at the bottom
                                            // whose height fits the longest of three hints.
                                            int[] area = new int[4];
                                            drawPanel(graphics, page, area, false, false);
                                            int padY = scaleX(10);
                                            int padX = scaleY(10);
                                            int gap = scaleY(4);
                                            char[] code = page.getTextBlocks()[1][0];
                                            // A null-Graphics pass measures the code. Elements 2
                                            // and 3 of the result are its width and height.
                                            int[] codeSize = drawCode(null, code, 0, 0);
                                            int codeBlock = padY + gap + codeSize[3] + gap + padY;
                                            int spacing = scaleY(10);
                                            int topHeight = codeBlock + spacing + titleFont.lineHeight() + spacing + 1 + 1;
                                            int boxWidth = area[2] - 2 * scaleX(5);
                                            // The hint box is sized for the most wrapped lines
                                            // among texts 204 to 206, so it keeps one height
                                            // whichever hint the page shows.
                                            int[] hintIds = new int[3];
                                            int maxLines = 0;
                                            hintIds[0] = 204;
                                            hintIds[1] = 205;
                                            int hint = 0;
                                            hintIds[2] = 206;
                                            for (; hint < hintIds.length; hint++) {
                                                char[] candidate = getText(hintIds[hint]);
                                                maxLines = Math.max(maxLines, splitLines(this.smallFont, candidate,
                                                        boxWidth - 2 * scaleX(4), null).length);
                                            }
                                            // The dialog reserves the code box, the caption and
                                            // the hint box. Its return value plus the gap is where
                                            // the code box starts.
                                            int codeY = drawDialog(graphics, page, 0, 0, 0, 0, 0, topHeight,
                                                    maxLines * this.smallFont.lineHeight() + (scaleX(4) << 1),
                                                    page.getTextBlocks()[0], false, dialogRect, false) + gap;
                                            int codeBoxWidth = codeSize[2] + (padX << 1);
                                            int codeBoxHeight = codeSize[3] + (padY << 1);
                                            int codeBoxX = (this.width - codeBoxWidth) / 2;
                                            graphics.setColor(4539717);
                                            graphics.drawRoundRect(codeBoxX, codeY, codeBoxWidth, codeBoxHeight,
                                                    scaleX(10), scaleX(10));
                                            drawCode(graphics, code, codeBoxX + padX, codeY + padY);
                                            int lineGap = scaleY(2);
                                            // Two divider lines (frame 49) sit below the code box
                                            // with the caption between them; each is one pixel
                                            // from the caption plus lineGap.
                                            int topLineY = codeY + codeBoxHeight + spacing;
                                            int captionY = topLineY + 1 + lineGap;
                                            int bottomLineY = captionY + titleFont.lineHeight() + lineGap;
                                            this.menuSprite.getFrameRect(49, frameRect);
                                            int lineWidth = frameRect[2];
                                            this.menuSprite.drawFrame(graphics, 49, -1, (this.width - lineWidth) / 2,
                                                    topLineY);
                                            this.menuSprite.drawFrame(graphics, 49, -1, (this.width - lineWidth) / 2,
                                                    bottomLineY);
                                            titleFont.drawChars(graphics, page.getTextBlocks()[2][0], this.width / 2,
                                                    captionY, 17);
                                            // The hint box is anchored 5 scaled pixels above the
                                            // bottom of the area, with its corners drawn from
                                            // frames 50 to 53.
                                            int boxBottom = area[1] + area[3] - scaleY(5);
                                            char[] hintText = page.getTextBlocks()[3][0];
                                            int[] boxRect = new int[4];
                                            int boxPad = scaleX(4);
                                            int boxX = (this.width - boxWidth) / 2;
                                            int linesHeight = maxLines * this.textFont.lineHeight();
                                            int boxHeight = linesHeight + (boxPad << 1);
                                            int boxY = boxBottom - boxHeight;
                                            char[][] hintLines = splitLines(this.smallFont, hintText,
                                                    boxWidth - 2 * scaleX(4), null);
                                            this.menuSprite.drawFrame(graphics, 50, -1, boxX, boxY);
                                            this.menuSprite.drawFrame(graphics, 52, -1, boxX, boxY + boxHeight);
                                            this.menuSprite.drawFrame(graphics, 51, -1, boxX + boxWidth, boxY);
                                            this.menuSprite.drawFrame(graphics, 53, -1, boxX + boxWidth, boxY + boxHeight);
                                            drawTextLines(graphics, this.textFont, hintLines, boxX + boxPad,
                                                    boxBottom - boxPad - linesHeight, boxWidth - (boxPad << 1), 0,
                                                    maxLines, true, false);
                                            boxRect[0] = boxX;
                                            boxRect[1] = boxY;
                                            boxRect[2] = boxWidth;
                                            boxRect[3] = boxHeight;
                                            break;
                                        }
                                        // The track map is loaded on first use for this track's
                                        // kind; trackIndex is taken modulo 18.
                                        if (mapPoints == null) {
                                            loadTrackMap(trackKinds[trackIndex % 18]);
                                        }
                                        int columns;
                                        // Championship uses up to 5 columns and 6 rows of options,
                                        // otherwise 3 columns and 4 rows.
                                        if (!championship) {
                                            columns = 3;
                                        } else {
                                            columns = 5;
                                        }
                                        int maxColumns = Math.min(columns, 255);
                                        int rows;
                                        if (championship) {
                                            rows = 6;
                                        } else {
                                            rows = 4;
                                        }
                                        int maxRows = Math.min(rows, 256);
                                        // The map box is 100 by 44 pixels of map plus padding on
                                        // both sides and one extra pixel.
                                        int mapPad = scale(4);
                                        int mapBoxWidth = 100 + (mapPad << 1) + 1;
                                        int corner = scale(10);
                                        int labelGap = scaleY(3);
                                        BitmapFont font = this.textFont;
                                        BitmapFont menu = this.menuSprite;
                                        menu.getFrameRect(46, frameRect);
                                        int rightIconWidth = frameRect[2];
                                        int rightHeight = frameRect[3] + labelGap + font.lineHeight();
                                        menu.getFrameRect(45, frameRect);
                                        int fitColumns = maxColumns;
                                        int mapBoxHeight = 44 + (mapPad << 1) + 1;
                                        int leftIconWidth = frameRect[2];
                                        int leftHeight = frameRect[3] + labelGap + font.lineHeight();
                                        // The extra area under the options must hold the map box
                                        // and both record icons with their labels, so it takes the
                                        // tallest of the three.
                                        int extraHeight = Math.max(Math.max(mapBoxHeight, leftHeight), rightHeight);
                                        // find the most columns that fit; retry without the map row if needed
                                        for (; fitColumns >= 1; fitColumns--) {
                                            // When only one column remains and the extra area is
                                            // still reserved, the area is dropped and the search
                                            // restarts from the maximum. With a maximum of 3, the
                                            // tries are 3 and 2 with the map, then 3, 2 and 1
                                            // without it. If nothing fits, fitColumns ends at 0.
                                            if (fitColumns == 1 && extraHeight > 0) {
                                                extraHeight = 0;
                                                fitColumns = maxColumns;
                                            }
                                            if (drawDialog(null, page, extraHeight, 1, fitColumns, maxRows, 2, 0, 0,
                                                    page.getTextBlocks()[0], true, dialogRect, false) >= 0) {
                                                break;
                                            }
                                        }
                                        int contentY = drawDialog(graphics, page, extraHeight, 1, fitColumns, maxRows, 2,
                                                0, 0, page.getTextBlocks()[0], true, dialogRect, false);
                                        if (extraHeight > 0) {
                                            // The space left after two icons and the map box is
                                            // split into quarters to space them. Dialog 200, icons
                                            // 30 each and map 109 give (200 - 169) / 4 = 7.
                                            int spacingX = (dialogRect[2] - (leftIconWidth + rightIconWidth + mapBoxWidth))
                                                    / 4;
                                            if (spacingX >= 0) {
                                                menu.drawFrame(graphics, 45, -1, dialogRect[0] + spacingX,
                                                        contentY + (extraHeight - leftHeight) / 2);
                                                menu.drawFrame(graphics, 46, -1,
                                                        dialogRect[0] + dialogRect[2] - rightIconWidth - spacingX,
                                                        contentY + (extraHeight - rightHeight) / 2);
                                                // Lap and race records for this track are drawn
                                                // under their icons (anchor 33 is HCENTER|BOTTOM).
                                                font.drawString(graphics, new StringBuffer().append("")
                                                        .append(lapRecords[trackIndex]).toString(),
                                                        dialogRect[0] + spacingX + leftIconWidth / 2,
                                                        contentY + (extraHeight + leftHeight) / 2, 33);
                                                font.drawString(graphics, new StringBuffer().append("")
                                                        .append(raceRecords[trackIndex]).toString(),
                                                        dialogRect[0] + dialogRect[2] - rightIconWidth / 2 - spacingX,
                                                        contentY + (extraHeight + rightHeight) / 2, 33);
                                            }
                                            int mapBoxX = dialogRect[0] + spacingX + leftIconWidth + spacingX;
                                            graphics.setColor(4539717);
                                            graphics.drawRoundRect(mapBoxX, contentY, mapBoxWidth, mapBoxHeight, corner,
                                                    corner);
                                            // The map is drawn twice, first one pixel down-right
                                            // in a darker colour, then in place, so it gets a drop
                                            // shadow.
                                            int mapX = mapBoxX + (mapBoxWidth - mapWidth) / 2;
                                            int mapY = contentY + (mapPad + (extraHeight - mapBoxHeight) / 2);
                                            drawTrackMap(graphics, mapX + 1, mapY + 1, 4539717);
                                            drawTrackMap(graphics, mapX, mapY, 16777215);
                                        }
                                        break;
                                    }
                                    // Page 17 shows a list dialog of at most six rows.
                                    int shownRows = Math.min(page.getTextBlocks().length, 6);
                                    drawListDialog(graphics, page, 0, dialogRect, 1, shownRows, false, 1);
                                    break;
                                }
                            // Leaderboard table: a header frame with a clipped, scrolling title
                            // and the track name, then rows of five centred cells with arrows and
                            // the menu footer.
                            case 13:
                                {
                                    int listHeight = this.listHeight;
                                    BitmapFont small = this.smallFont;
                                    int marginTop = scaleY(5);
                                    this.tableSprite.getFrameRect(26, frameRect);
                                    int tableX = (this.width - frameRect[2]) / 2;
                                    int tableY = marginTop + frameRect[3];
                                    this.tableSprite.getFrameRect(29, frameRect);
                                    this.tableSprite.getFrameRect(30, panelRect);
                                    graphics.setColor(16777215);
                                    graphics.fillRect(tableX + frameRect[0], tableY + frameRect[1], frameRect[2],
                                            frameRect[3]);
                                    graphics.fillRect(tableX + panelRect[0], tableY + panelRect[1], panelRect[2],
                                            panelRect[3]);
                                    this.tableSprite.drawFrame(graphics, 26, -1, tableX, tableY);
                                    this.tableSprite.getFrameRect(27, frameRect);
                                    int titleX = tableX + frameRect[0] + frameRect[2] / 2;
                                    int titleY = tableY + frameRect[1] + frameRect[3] / 2;
                                    int titleWidth = frameRect[2];
                                    BitmapFont nameFont = this.smallFont;
                                    // A title at least as wide as its box switches to boldFont.
                                    if (nameFont.charsWidth(page.getTitleLines()[0]) >= titleWidth) {
                                        nameFont = boldFont;
                                    }
                                    int textWidth = nameFont.charsWidth(page.getTitleLines()[0]);
                                    // The title is shifted left by titleScroll thousandths of its
                                    // width. Width 200 with titleScroll 250 moves it 50 pixels.
                                    // The clip hides whatever leaves the box.
                                    int textX = titleX - textWidth / 2 - textWidth * titleScroll / 1000;
                                    graphics.setClip(tableX + frameRect[0], tableY + frameRect[1], titleWidth,
                                            frameRect[3]);
                                    nameFont.drawChars(graphics, page.getTitleLines()[0], textX, titleY, 6);
                                    graphics.setClip(0, 0, this.width, height);
                                    char[] trackName = getText(68 + trackKinds[trackIndex]);
                                    this.tableSprite.getFrameRect(28, frameRect);
                                    int nameX = tableX + frameRect[0] + frameRect[2] / 2;
                                    int nameY = tableY + frameRect[1] + frameRect[3] / 2;
                                    this.smallFont.drawChars(graphics, trackName, nameX, nameY, 3);
                                    this.tableSprite.getFrameRect(31, frameRect);
                                    // Each row is one table-row frame high plus one pixel.
                                    int rowStep = frameRect[3] + 1;
                                    // The bottom is kept clear for the taller of the arrow and a
                                    // small text line.
                                    int footer = Math.max(getArrowHeight(), this.smallFont.lineHeight());
                                    int available = height - tableY - footer;
                                    int rowCount = page.getTextBlocks().length;
                                    int visibleRows = available / rowStep;
                                    int row = getScrollOffset();
                                    int end = row + visibleRows;
                                    int totalRows = page.getTextBlocks().length;
                                    // The visible block of rows is centred in the space left below
                                    // the header.
                                    int rowY = tableY + (available - visibleRows * rowStep) / 2;
                                    int last;
                                    // The window is clamped so that reaching the end shows a full
                                    // last page. With 12 rows, 5 visible and offset 9, the end of
                                    // 14 is clamped: rows 7 to 11 are shown. With fewer rows than
                                    // fit, all rows are shown from 0.
                                    if (end < totalRows) {
                                        last = end;
                                    } else {
                                        last = totalRows;
                                    }
                                    int first;
                                    if (last >= rowCount) {
                                        row = rowCount - visibleRows;
                                        if (row < 0) {
                                            first = 0;
                                            last = rowCount;
                                            row = 0;
                                        } else {
                                            last = rowCount;
                                            first = row;
                                        }
                                    } else {
                                        first = row;
                                    }
                                    int stop;
                                    while (true) {
                                        stop = last;
                                        if (row >= stop) {
                                            break;
                                        }
                                        int selected;
                                        // highlightedRow is one-based, so it is compared with row
                                        // plus one; the selected row uses frame 25 instead of 31.
                                        if (row == highlightedRow - 1) {
                                            selected = 1;
                                        } else {
                                            selected = 0;
                                        }
                                        char[][] cells = page.getTextBlocks()[row];
                                        BitmapFont table = this.tableSprite;
                                        int rowFrame;
                                        if (selected != 0) {
                                            rowFrame = 25;
                                        } else {
                                            rowFrame = 31;
                                        }
                                        table.drawFrame(graphics, rowFrame, -1, tableX, rowY);
                                        BitmapFont cellFont = this.smallFont;
                                        this.tableSprite.getFrameRect(32, frameRect);
                                        // Cells 0 to 4 are centred in the rects of frames 32 to
                                        // 36, relative to the table origin and the row's top.
                                        cellFont.drawChars(graphics, cells[0], tableX + centerX(frameRect),
                                                rowY + centerY(frameRect), 3);
                                        this.tableSprite.getFrameRect(33, frameRect);
                                        cellFont.drawChars(graphics, cells[1], tableX + centerX(frameRect),
                                                rowY + centerY(frameRect), 3);
                                        this.tableSprite.getFrameRect(34, frameRect);
                                        cellFont.drawChars(graphics, cells[2], tableX + centerX(frameRect),
                                                rowY + centerY(frameRect), 3);
                                        this.tableSprite.getFrameRect(35, frameRect);
                                        cellFont.drawChars(graphics, cells[3], tableX + centerX(frameRect),
                                                rowY + centerY(frameRect), 3);
                                        this.tableSprite.getFrameRect(36, frameRect);
                                        cellFont.drawChars(graphics, cells[4], tableX + centerX(frameRect),
                                                rowY + centerY(frameRect), 3);
                                        rowY += rowStep;
                                        last = stop;
                                        row++;
                                    }
                                    int arrowX = this.width / 2;
                                    int arrowY = rowY + 2;
                                    // When the window reaches the last row, the clamped first row
                                    // is written back so the scroll offset cannot go past the end.
                                    // Otherwise a down arrow is drawn. The up arrow uses a right
                                    // anchor at the same point, so the two arrows sit either side
                                    // of the centre.
                                    if (stop == rowCount) {
                                        setScrollOffset(first);
                                    } else {
                                        this.smallFont.drawChars(graphics, downArrow, arrowX, arrowY, 20);
                                    }
                                    if (!isAtTop()) {
                                        this.smallFont.drawChars(graphics, upArrow, arrowX, arrowY, 24);
                                    }
                                    drawMenuFooter(graphics);
                                    break;
                                }
                            // Standings page: a label and a six-column table of rank, name, an
                            // attribute, a spacer, car and points. The table shrinks from 10 rows
                            // until it fits the dialog, with the player kept visible.
                            case 17:
                                {
                                    int[] anchors = new int[6];
                                    anchors[0] = 8;
                                    anchors[1] = 4;
                                    anchors[2] = 8;
                                    anchors[3] = 4;
                                    anchors[4] = 4;
                                    anchors[5] = 8;
                                    BitmapFont[] fonts = new BitmapFont[6];
                                    fonts[0] = this.textFont;
                                    fonts[1] = highlightFont;
                                    fonts[2] = this.textFont;
                                    int shownRows = 10;
                                    fonts[3] = this.textFont;
                                    fonts[4] = highlightFont;
                                    fonts[5] = this.textFont;
                                    short[] columns = new short[7];
                                    columns[0] = 0;
                                    columns[1] = 8;
                                    columns[2] = 40;
                                    columns[3] = 50;
                                    columns[4] = 52;
                                    columns[5] = 80;
                                    columns[6] = 100;
                                    // A measuring pass that fills dialogRect, whose x and width
                                    // the table measurement needs.
                                    drawListDialog(null, page, 0, dialogRect, 1, 3, true, 1);
                                    BitmapFont menu = this.menuSprite;
                                    int topHeight = menu.getFrameRect(15, frameRect)[3];
                                    int playerRow = 0;
                                    int bottomHeight = menu.getFrameRect(16, frameRect)[3];
                                    // The label sits below the top frame; the table sits below the
                                    // bottom frame, the title line and the label.
                                    int labelOffset = topHeight + scaleY(4);
                                    int tableOffset = bottomHeight + scaleY(4) + (titleFont.lineHeight() + labelOffset);
                                    int[] standings = getStandings(true);
                                    int playerRank = getPlayerRank();
                                    int tableHeight = 0;
                                    String[] cells = null;
                                    // shrink the table until it fits; the player's row replaces the last one
                                    for (; shownRows >= 4; shownRows--) {
                                        cells = new String[shownRows * 6];
                                        for (int row = 0; row < shownRows; row++) {
                                            int base = row * 6;
                                            // When the player ranks past the last visible row, the
                                            // second-to-last row is blank and the last shows the
                                            // player. With 10 rows and playerRank 14, rows 0 to 7
                                            // show ranks 1 to 8, row 8 is empty and row 9 shows
                                            // "15.".
                                            if (row == shownRows - 2 && playerRank > shownRows - 1) {
                                                cells[base] = "";
                                                cells[base + 1] = "";
                                                cells[base + 2] = "";
                                                cells[base + 3] = "";
                                                cells[base + 4] = "";
                                                cells[base + 5] = "";
                                            } else {
                                                int rank;
                                                if (row == shownRows - 1 && playerRank > shownRows - 1) {
                                                    rank = playerRank;
                                                } else {
                                                    rank = row;
                                                }
                                                if (rank == playerRank) {
                                                    playerRow = row;
                                                }
                                                // Ranks are zero-based in standings and shown from 1
                                                // with a trailing period.
                                                cells[base] = new StringBuffer().append("").append(rank + 1).append(".")
                                                        .toString();
                                                cells[base + 1] = new String(getRacerName(standings[rank]));
                                                cells[base + 2] = new StringBuffer().append("")
                                                        .append(attribute(standings[rank], 3)).toString();
                                                cells[base + 3] = "";
                                                cells[base + 4] = new String(getCarName(standings[rank]));
                                                cells[base + 5] = new StringBuffer().append("")
                                                        .append(points[standings[rank]]).toString();
                                            }
                                        }
                                        // The table height is measured with null Graphics, then
                                        // the dialog is tested with that height added. The loop
                                        // stops at the first row count that fits.
                                        tableHeight = drawTable(null, cells, 6, 0, playerRow, dialogRect[0], 0,
                                                dialogRect[2], fonts, anchors, columns);
                                        if (drawListDialog(null, page, tableHeight + tableOffset, dialogRect, 1, 3, true,
                                                1) >= 0) {
                                            break;
                                        }
                                    }
                                    // If no count down to 4 fits, the loop leaves shownRows at 3
                                    // and the page falls back to a plain list dialog of 4 rows
                                    // with no table.
                                    if (shownRows >= 4) {
                                        drawListDialog(graphics, page, tableHeight + tableOffset, dialogRect, 1, 3, true,
                                                1);
                                        char[] label;
                                        // The label text depends on whether the page id in the
                                        // info is 35.
                                        if (page.getInfo()[0] != 35) {
                                            label = getText(65877);
                                        } else {
                                            label = getText(65878);
                                        }
                                        int labelPad = scaleX(5);
                                        int labelWidth = this.smallFont.charsWidth(label) + (labelPad << 1);
                                        // Entry 9 of dialogRect is the content top that the label
                                        // and table offsets are added to.
                                        drawHighlight(graphics, dialogRect[0], dialogRect[9] + labelOffset, labelWidth,
                                                this.smallFont.lineHeight(), menu, 37);
                                        this.smallFont.drawChars(graphics, label, dialogRect[0] + labelPad,
                                                dialogRect[9] + labelOffset, 20);
                                        drawTable(graphics, cells, 6, 0, playerRow, dialogRect[0],
                                                dialogRect[9] + tableOffset, dialogRect[2], fonts, anchors, columns);
                                        break;
                                    }
                                    drawListDialog(graphics, page, 0, dialogRect, 1, 4, true, 1);
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    }
                case 5:
                    // States 1 and 11 draw through drawRaceScreen with different flags. The other
                    // listed states draw the full race view here.
                    switch (raceState) {
                        case 1:
                            drawRaceScreen(graphics, true);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                            {
                                int screenWidth = this.width;
                                // Three 15-pixel bands are stacked above skyHeight - 15, and sky
                                // colour 0 fills the rest up to the top. For skyHeight 100, the
                                // bands start at 85, 70 and 55, and colour 0 covers 0 to 54.
                                int bandY = skyHeight - 15;
                                graphics.setColor(skyColors[3]);
                                graphics.fillRect(0, bandY, screenWidth, skyHeight);
                                graphics.setColor(skyColors[2]);
                                int midBandY = bandY - 15;
                                graphics.fillRect(0, midBandY, screenWidth, 15);
                                int highBandY = midBandY - 15;
                                graphics.setColor(skyColors[1]);
                                graphics.fillRect(0, highBandY, screenWidth, 15);
                                graphics.setColor(skyColors[0]);
                                graphics.fillRect(0, 0, screenWidth, highBandY);
                                // Rows that the road projection covers are left out of the plain
                                // ground fill: at most skyHeight of them.
                                int skipRows = Math.min(skyHeight, getHorizonY() + roadHeight - this.drawnRows);
                                int groundColor = roadColor(true, this.drawnRows - 1, 0);
                                // Plain ground fill, one pixel line per row counted up from
                                // screenBottom. Rows with a depth are fogged by it; rows at or
                                // past roadHeight take weight 4096, the full-scale fixed-point
                                // weight passed to blendColor.
                                for (int row = this.drawnRows; row <= screenBottom - skipRows; row++) {
                                    int fog;
                                    if (row < roadHeight) {
                                        fog = fogFactor(rowDepths[row]);
                                    } else {
                                        fog = 4096;
                                    }
                                    graphics.setColor(blendColor(groundColor, colors[16], 0, fog, 4096));
                                    graphics.fillRect(0, screenBottom - row, this.width, 1);
                                }
                                // A second fill fogs the rows from drawnRows up to farRow.
                                for (int row = this.drawnRows; row <= farRow; row++) {
                                    int fog = fogFactor(rowDepths[row]);
                                    graphics.setColor(blendColor(groundColor, colors[16], 0, fog, 4096));
                                    graphics.fillRect(0, screenBottom - row, this.width, 1);
                                }
                                // Roadside objects of the current segment are drawn on the far
                                // row, at their x positions with the 12 fraction bits dropped.
                                byte segmentId = segmentOrder[currentSegment];
                                for (int obj = 0; obj < segmentObjects[segmentId].length; obj++) {
                                    short objectId = segmentObjects[segmentId][obj];
                                    int objX = objectX[objectId] >> 12;
                                    int objY = screenBottom - farRow;
                                    byte model = objectModels[objectId];
                                    models[model].drawSprite(graphics, objX, objY, 16384, modelParts, 0, -21555, 0, 0, 0);
                                }
                                int bandEnd = 0;
                                // Objects from objectSplit onward are drawn now so the ground and
                                // road painted next cover them.
                                drawObjects(graphics, objectSplit, Integer.MAX_VALUE);
                                int bandIndex = rowSegments[0] >> 2;
                                int currentCurve = bandIndex;
                                int prevEdge = 0;
                                int lastBand;
                                // fill the ground left and right of the road, one band per curve segment
                                do {
                                    // Each band runs from the previous band's end row to the first
                                    // row whose curve index differs. The last band is cut at
                                    // drawnRows - 1 and ends the loop.
                                    int bandStart = bandEnd;
                                    if (bandStart >= this.drawnRows) {
                                        break;
                                    }
                                    for (bandEnd = bandStart + 1; bandEnd < this.drawnRows; bandEnd++) {
                                        if (currentCurve != rowSegments[bandEnd] >> 2) {
                                            currentCurve = rowSegments[bandEnd] >> 2;
                                            break;
                                        }
                                    }
                                    lastBand = 0;
                                    if (bandEnd > this.drawnRows - 1) {
                                        lastBand = 1;
                                        bandEnd = this.drawnRows - 1;
                                    }
                                    int startX = getCenterX() + rowOffsets[bandStart];
                                    int endX = getCenterX() + rowOffsets[bandEnd];
                                    int edgeX;
                                    // When the band's end maps to the marker value, the band is
                                    // filled from the previous edge out to the nearer screen side
                                    // instead.
                                    if (endX == -21555) {
                                        if (this.width - prevEdge < prevEdge) {
                                            startX = this.width;
                                            endX = prevEdge;
                                            edgeX = this.width;
                                        } else {
                                            edgeX = 0;
                                            endX = prevEdge;
                                            startX = 0;
                                        }
                                    } else {
                                        edgeX = endX;
                                    }
                                    bandIndex++;
                                    int fog = fogFactor(rowDepths[bandEnd]);
                                    int leftColor = roadColor(true, bandEnd, bandIndex);
                                    // The left fill runs from x = 0 to the further of the two edge
                                    // positions, and the right fill from the nearer one to the
                                    // screen edge. The two can overlap where the road edge slants
                                    // across the band.
                                    int splitRight = Math.max(startX, edgeX);
                                    graphics.setColor(blendColor(leftColor, colors[16], 0, fog, 4096));
                                    // Both sides take their colour from roadColor for the band's
                                    // index, fogged by the depth at the band's far row.
                                    graphics.fillRect(0, screenBottom - bandEnd, splitRight, bandEnd - bandStart);
                                    int rightColor = roadColor(false, bandEnd, bandIndex);
                                    int splitLeft = Math.min(startX, edgeX);
                                    graphics.setColor(blendColor(rightColor, colors[16], 0, fog, 4096));
                                    graphics.fillRect(splitLeft, screenBottom - bandEnd, this.width - splitLeft,
                                            bandEnd - bandStart);
                                    prevEdge = endX;
                                } while (lastBand == 0);
                                // Road rows are drawn one texture line each, row r at baseY - r.
                                // Only row 0 repeats down to screenBottom, to close any gap under
                                // the nearest row.
                                int baseY = getHorizonY() + roadHeight - 1;
                                for (int r = 0; r < this.drawnRows; r++) {
                                    if (rowOffsets[r] != -21555) {
                                        int roadX = getCenterX() + rowOffsets[r];
                                        short texRow = rowTexRows[r];
                                        int texIndex = rowTexIndices[r];
                                        int y = baseY - r;
                                        // Texture indices past the end of roadTextures use the
                                        // last texture.
                                        if (texIndex > roadTextures.length - 1) {
                                            texIndex = roadTextures.length - 1;
                                        }
                                        BitmapFont texture = roadTextures[texIndex];
                                        int texWidth = texture.image.getWidth();
                                        do {
                                            texture.drawImageRegion(graphics, 0, texRow, texWidth, 1, 0,
                                                    roadX - (texWidth >> 1), y);
                                            // Edge stripes are a fifteenth of the texture width. A
                                            // 150-pixel texture gets 10-pixel stripes at the edges
                                            // the row's mask selects.
                                            int stripeWidth = texWidth / 15;
                                            byte edges = edgeMasks[rowEdgeTypes[r]];
                                            graphics.setColor(colors[rowEdgeColors[r]]);
                                            if ((edges & 1) != 0) {
                                                graphics.fillRect(roadX - (texWidth >> 1), y, stripeWidth, 1);
                                            }
                                            if ((edges & 2) != 0) {
                                                graphics.fillRect(roadX + (texWidth >> 1) - stripeWidth, y, stripeWidth,
                                                        1);
                                            }
                                            if (r != 0) {
                                                break;
                                            }
                                            y++;
                                        } while (y < screenBottom);
                                    }
                                }
                                int groundBaseY = getHorizonY() + roadHeight - 1;
                                for (int r = 0; r < this.drawnRows; r++) {
                                    if (rowOffsets[r] != -21555) {
                                        int y = groundBaseY - r;
                                        int roadX = getCenterX() + rowOffsets[r];
                                        short texIndex = rowTexIndices[r];
                                        roadTextures[texIndex].image.getWidth();
                                        do {
                                            // Ground texture i/2 belongs to road texture i. Eight
                                            // tiles around the road centre are drawn, skipping any
                                            // tile wholly off screen.
                                            BitmapFont ground = groundTextures[texIndex / 2];
                                            int tileWidth = ground.image.getWidth();
                                            for (int tile = -4; tile < 4; tile++) {
                                                // A tile is drawn when its right edge is at or past
                                                // 0 and its left edge is at or before the screen
                                                // width. With tile width 64 and roadX 100, tile -3
                                                // spans -92 to -28 and is skipped.
                                                if (roadX + (tile + 1) * tileWidth >= 0
                                                        && roadX + tile * tileWidth <= this.width) {
                                                    ground.drawImageRegion(graphics, 0, rowGroundRows[r], tileWidth, 1, 0,
                                                            roadX + tile * tileWidth, y);
                                                }
                                            }
                                            if (r != 0) {
                                                break;
                                            }
                                            y++;
                                        } while (y < screenBottom);
                                    }
                                }
                                // The near objects, below objectSplit, are drawn last so they sit
                                // over the road.
                                drawObjects(graphics, 0, objectSplit);
                                // Switching between two kinds of weather happens at once. Starting
                                // weather from none, or clearing it to none, starts a fade from
                                // 5000 unless a fade is already running.
                                if (this.weather != targetWeather) {
                                    if (targetWeather != 0) {
                                        if (this.weather == 0) {
                                            if (weatherFade < 0) {
                                                weatherFade = 5000;
                                            }
                                        } else {
                                            this.weather = targetWeather;
                                        }
                                    } else if (weatherFade < 0) {
                                        weatherFade = 5000;
                                    }
                                }
                                // While fading in from none, the target weather is drawn even
                                // though weather is still 0.
                                int weather;
                                if (this.weather != 0) {
                                    weather = this.weather;
                                } else {
                                    weather = targetWeather;
                                }
                                if (weather != 0) {
                                    int dropCount;
                                    // Each frame removes 62 from the fade, and the drop count
                                    // follows the fade linearly out of 120. Fading out at 2500
                                    // gives 60 drops. Fading in, the count is inverted: at 4938 it
                                    // gives 120 - 118 = 2 drops.
                                    if (weatherFade >= 0) {
                                        weatherFade -= 62;
                                        if (weatherFade < 0) {
                                            this.weather = targetWeather;
                                        }
                                        dropCount = weatherFade * 120 / 5000;
                                        if (this.weather == 0) {
                                            dropCount = 120 - dropCount;
                                        }
                                    } else {
                                        dropCount = 120;
                                    }
                                    // fixed seed so the drops keep their positions from frame to frame
                                    Random dropRandom = new Random(1L);
                                    int depthUnits;
                                    // Flakes use a depth range of 3 units and streaks 6, in 12-bit
                                    // fixed point.
                                    if (weather == 4) {
                                        depthUnits = 3;
                                    } else {
                                        depthUnits = 6;
                                    }
                                    int depthRange = depthUnits << 12;
                                    int spread = depthRange << 1;
                                    // Drops spread across twice the depth range around the camera
                                    // and start 16384 above the camera height.
                                    int minX = cameraX - spread / 2;
                                    int minY = cameraY - 16384;
                                    int cycles;
                                    // Streaks cycle once per second and flakes three times. With 3
                                    // cycles, cycleLength is 10922, and a weatherTime of 1500
                                    // gives a fall offset of 10922 * 1500 / 1000 = 16383.
                                    if (weather == 1) {
                                        cycles = 1;
                                    } else {
                                        cycles = 3;
                                    }
                                    int cycleLength = 32768 / cycles;
                                    int fallOffset = cycleLength * (weatherTime % (cycles * 1000)) / 1000;
                                    int fallStep = 62 * cycleLength;
                                    int seedX = cameraX + 49152;
                                    // Shifting depth by the camera's second coordinate makes drops
                                    // move toward the viewer as the car advances.
                                    int depthShift = getCameraPosition()[1] / 4;
                                    // The streak length follows the fall step. With 1 cycle it is
                                    // 62 * 32768 / 2000 = 1015.
                                    int streakLength = fallStep / 2000;
                                    int speedShift = carSpeed / 20;
                                    // The projection here is relative to the horizon, so the
                                    // origin moves there and is moved back after the weather is
                                    // drawn.
                                    graphics.translate(0, getHorizonY());
                                    switch (weather) {
                                        case 1:
                                            {
                                                graphics.setColor(10995407);
                                                int drop = 0;
                                                while (drop < dropCount) {
                                                    // Masking the sign bit keeps the modulo result
                                                    // non-negative, so every coordinate stays inside its
                                                    // range.
                                                    int randX = (dropRandom.nextInt() & 0x7fffffff) % spread + seedX;
                                                    int randY = (dropRandom.nextInt() & 0x7fffffff) % 32768 + fallOffset;
                                                    // Depth lands in 4096 to 4096 + range - 1, wrapped
                                                    // by the camera shift and counted from the far end.
                                                    int depth = 4096 + depthRange - 1
                                                            - ((dropRandom.nextInt() & 0x7fffffff) % depthRange
                                                            + depthShift) % depthRange;
                                                    int worldX = minX + spread - 1 - randX % spread;
                                                    int screenX = projectX(worldX, depth);
                                                    int worldY = minY + 32768 - 1 - randY % 32768;
                                                    int screenY = projectY(worldY, depth);
                                                    drop++;
                                                    // The tail is projected deeper by a speed term, so
                                                    // streaks lengthen as the car speeds up.
                                                    int farDepth = depth + speedShift;
                                                    graphics.drawLine(projectX(worldX, farDepth),
                                                            projectY(worldY + streakLength, farDepth), screenX, screenY);
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                // Flakes pick one of five colour pairs and blend
                                                // within the pair according to their height.
                                                int[] brightColors = new int[5];
                                                brightColors[0] = 16711680;
                                                brightColors[1] = 16742655;
                                                brightColors[2] = 14221311;
                                                brightColors[3] = 16743936;
                                                brightColors[4] = 10635287;
                                                int[] darkColors = new int[5];
                                                darkColors[0] = 6881280;
                                                darkColors[1] = 14197;
                                                darkColors[2] = 7571202;
                                                darkColors[3] = 10635287;
                                                darkColors[4] = 10635287;
                                                for (int drop = 0; drop < dropCount; drop++) {
                                                    int randX = (dropRandom.nextInt() & 0x7fffffff) % spread + seedX;
                                                    int randY = (dropRandom.nextInt() & 0x7fffffff) % 32768 + fallOffset;
                                                    int depth = 4096 + depthRange - 1
                                                            - ((dropRandom.nextInt() & 0x7fffffff) % depthRange
                                                            + depthShift) % depthRange;
                                                    int screenX = projectX(minX + spread - 1 - randX % spread, depth);
                                                    int worldY = minY + 32768 - 1 - randY % 32768;
                                                    int screenY = projectY(worldY, depth);
                                                    int colorIndex = (dropRandom.nextInt() & 0x7fffffff)
                                                            % brightColors.length;
                                                    int bright = brightColors[colorIndex];
                                                    int dark = darkColors[colorIndex];
                                                    // Only flakes projected above the ground line at
                                                    // triple depth are drawn, and they are fogged by
                                                    // that triple depth.
                                                    if (screenY <= projectY(16384 - cameraY, depth * 3)) {
                                                        int fog = fogFactor(depth * 3);
                                                        // The height phase over 8192 drives the blend
                                                        // between the pair's colours: the first half uses
                                                        // one branch and the second half the other.
                                                        int phase = worldY % 8192;
                                                        int color;
                                                        if (phase < 4096) {
                                                            color = blendColor(bright, dark, 0, phase, 4096);
                                                        } else {
                                                            color = blendColor(bright, dark, 8192, phase, 4096);
                                                        }
                                                        graphics.setColor(blendColor(color, colors[16], 0, fog, 4096));
                                                        // Flake size falls with depth. At depth 4096 a flake
                                                        // is 6 by 5 pixels. At the far end, (4095 * 6) >> 12
                                                        // = 5 and (4095 * 5) >> 12 = 4, giving 1 by 1.
                                                        int flakeWidth = 6 - ((depth - 4096) / depthUnits * 6 >> 12);
                                                        int flakeSize = 5 - ((depth - 4096) / depthUnits * 5 >> 12);
                                                        // The frame counter adds the flake's index, so
                                                        // flakes pulse out of step over an 8-frame cycle.
                                                        // The two lerp calls mirror each other around frames
                                                        // 3 and 4.
                                                        int frame = (drop + ((GameCanvas2) owner.screen).animFrame) % 8;
                                                        int flakeHeight;
                                                        if (frame < 4) {
                                                            flakeHeight = lerp(1, flakeSize, 0, frame, 3);
                                                        } else {
                                                            flakeHeight = lerp(1, flakeSize, 7, frame, 4);
                                                        }
                                                        graphics.fillRect(screenX, screenY - flakeHeight / 2, flakeWidth,
                                                                flakeHeight);
                                                    }
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    graphics.translate(0, -getHorizonY());
                                    // A running fade is decreased again here, so it loses 124 per
                                    // frame overall. When it reaches zero the target weather
                                    // becomes current.
                                    if (weatherFade > 0 && (weatherFade -= 62) <= 0) {
                                        this.weather = targetWeather;
                                    }
                                }
                                // Outside a flash the trail alpha scales up with speed. During a
                                // flash alphaBase is 0 and the inner alpha is raised by 48.
                                int alphaBase;
                                if (flashTime <= 0) {
                                    alphaBase = 204800;
                                } else {
                                    alphaBase = 0;
                                }
                                int trailSpeed = carState[0];
                                int originX = getCenterX();
                                int originY = getHorizonY();
                                // particles: x, y, depth, length, color index
                                for (int trail = 0; trail < particleCount; trail++) {
                                    int base = trail * 5;
                                    int depth = particles[base + 2];
                                    int tailDepth = depth - particles[base + 3];
                                    // Particles nearer than depth 512 are skipped. A tail that
                                    // would pass behind the camera is clamped to 512.
                                    if (particles[base + 2] >= 512) {
                                        if (tailDepth < 0) {
                                            tailDepth = 512;
                                        }
                                        int tailX = projectX(particles[base], tailDepth) + originX;
                                        int tailY = projectY(particles[base + 1], tailDepth) + originY;
                                        int headX = projectX(particles[base], depth) + originX;
                                        int headY = projectY(particles[base + 1], depth) + originY;
                                        int rgb = trailColors[particles[base + 4]];
                                        int alphaShift;
                                        if (flashTime <= 0) {
                                            alphaShift = 0;
                                        } else {
                                            alphaShift = 48;
                                        }
                                        // Alpha comes from the tail depth and the car speed, is
                                        // moved into the top byte and combined with the particle's
                                        // RGB. DirectUtils gives the Nokia Graphics that accepts
                                        // an ARGB colour for the line.
                                        int argb = lerp(0, lerp(0 + alphaShift, 128 + alphaShift, 32768, tailDepth, 512),
                                                alphaBase, trailSpeed, 273066) << 24 | rgb;
                                        DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
                                        graphics.drawLine(tailX, tailY, headX, headY);
                                    }
                                }
                                // HUD positions come from hudSprite frame rects: player panel,
                                // record box, lap box and speed digit slots, all relative to hudY
                                // or the panel origin.
                                hudSprite.getFrameRect(41, frameRect);
                                int panelX = (this.width - frameRect[2]) / 2;
                                int panelY = scaleY(5) + frameRect[3] + scaleY(2);
                                int rivalPanelY = scaleY(5);
                                hudSprite.getFrameRect(45, frameRect);
                                int recordX = panelX + centerX(frameRect);
                                int recordY = panelY + centerY(frameRect);
                                int lapBoxY = recordY + frameRect[3] + scaleY(10);
                                hudSprite.getFrameRect(49, frameRect);
                                int lapBoxX = scaleX(0);
                                hudSprite.getFrameRect(51, frameRect);
                                int lapTextX = lapBoxX + centerX(frameRect);
                                int lapTextY = lapBoxY + centerY(frameRect);
                                hudSprite.getFrameRect(55, frameRect);
                                // timeRect and the rect names that follow alias frameRect, so each
                                // value is copied into an int before the next getFrameRect
                                // overwrites the array.
                                int[] timeRect = frameRect;
                                int timeTextX = lapBoxX + (timeRect[0] + timeRect[2]);
                                int timeTextY = lapBoxY + centerY(frameRect);
                                hudSprite.getFrameRect(8, frameRect);
                                int[] hundredsRect = frameRect;
                                int hundredsX = hundredsRect[0] + hundredsRect[2];
                                int hundredsY = frameRect[1] + hudY;
                                hudSprite.getFrameRect(9, frameRect);
                                int[] tensRect = frameRect;
                                int tensX = tensRect[0] + tensRect[2];
                                int tensY = frameRect[1] + hudY;
                                hudSprite.getFrameRect(10, frameRect);
                                int[] onesRect = frameRect;
                                int onesX = onesRect[0] + onesRect[2];
                                int onesY = frameRect[1] + hudY;
                                // In gameMode 2 the rival panel is turned off once the player is
                                // in first place.
                                if (gameMode == 2 && getPosition() == 0) {
                                    rivalDisplay = 0;
                                }
                                String positionText;
                                // gameMode 1 shows lapCounters[0] plus one; other modes show the
                                // race position plus one.
                                if (gameMode == 1) {
                                    positionText = new StringBuffer().append("").append(lapCounters[0] + 1).toString();
                                } else {
                                    positionText = new StringBuffer().append("").append(getPosition() + 1).toString();
                                }
                                char[] carName;
                                int shownTime;
                                // With a rival showing, the rival panel takes the top slot
                                // labelled "1" and flashes through hide bit 2. The player panel
                                // sits below, its flags depending on playerAhead.
                                if (rivalDisplay > 0) {
                                    if ((hudHideMask & 2) == 0 || hudBlinkOn) {
                                        drawPlayerPanel(graphics, panelX, rivalPanelY, "1",
                                                getText(attribute(rivalIndex, 6)), rivalTime, false, true);
                                    }
                                    if (!playerAhead) {
                                        drawPlayerPanel(graphics, panelX, panelY, positionText,
                                                getText(attribute(playerCar, 6)), this.playerTime, true, false);
                                    } else {
                                        carName = getText(attribute(playerCar, 6));
                                        shownTime = this.playerTime;
                                        drawPlayerPanel(graphics, panelX, panelY, positionText, carName, shownTime, false,
                                                false);
                                    }
                                } else {
                                    carName = getText(attribute(playerCar, 6));
                                    // In gameMode 1 the panel shows elapsed time, or the time
                                    // remaining once raceState is 9. Other modes show raceTime.
                                    if (gameMode == 1) {
                                        if (raceState != 9) {
                                            shownTime = elapsedTime;
                                        } else {
                                            shownTime = raceTime - elapsedTime;
                                        }
                                    } else {
                                        shownTime = raceTime;
                                    }
                                    drawPlayerPanel(graphics, panelX, panelY, positionText, carName, shownTime, false,
                                            false);
                                }
                                // Outside gameMode 2, the record box shows the smaller non-zero
                                // time of target and best lap. Target 0 and best 65000 give a
                                // minimum of 0, so the maximum, 65000, is used. gameMode 2 shows
                                // the time limit, or the best lap when it is positive and shorter.
                                if ((hudHideMask & 1) == 0 || hudBlinkOn) {
                                    int recordTime;
                                    if (gameMode != 2) {
                                        if (targetTimes[trackIndex] > 0 || bestLap > 0) {
                                            hudSprite.drawFrame(graphics, 42, -1, panelX, panelY);
                                            recordTime = Math.min(targetTimes[trackIndex], bestLap);
                                            if (recordTime == 0) {
                                                recordTime = Math.max(targetTimes[trackIndex], bestLap);
                                            }
                                            drawTime(graphics, recordTime, recordX, recordY, 3, false, boldFont);
                                        }
                                    } else {
                                        recordTime = timeLimits[0];
                                        if (bestLap > 0 && bestLap < recordTime) {
                                            recordTime = bestLap;
                                        }
                                        hudSprite.drawFrame(graphics, 42, -1, panelX, panelY);
                                        drawTime(graphics, recordTime, recordX, recordY, 3, false, boldFont);
                                    }
                                }
                                // The lap and time boxes appear from raceState 9 onward, only
                                // while no pickup is showing.
                                if (raceState >= 9 && this.pickupIndex == -1) {
                                    int lastLap = 0;
                                    if (gameMode == 1) {
                                        Math.max(currentLap, 0);
                                        // The lap is clamped to 0..lapCount, and the shown lap is
                                        // one higher unless that passes lapCount. With 3 laps,
                                        // currentLap 1 shows "2/3" and currentLap 3 shows "3/3".
                                        // lap + 1 equal to lapCount marks the final lap with frame
                                        // 52.
                                        int lap = Math.min(currentLap, lapCount);
                                        if (lap < 0) {
                                            lap = 0;
                                        }
                                        hudSprite.drawFrame(graphics, 49, -1, lapBoxX, lapBoxY);
                                        if (gameMode == 1) {
                                            BitmapFont hud = this.hudFont;
                                            StringBuffer buffer = new StringBuffer().append("");
                                            int shownLap;
                                            if (lap + 1 <= lapCount) {
                                                shownLap = lap + 1;
                                            } else {
                                                shownLap = lap;
                                            }
                                            hud.drawString(graphics, buffer.append(shownLap).append("/").append(lapCount)
                                                    .toString(), lapTextX, lapTextY, 3);
                                        }
                                        if (lap + 1 != lapCount) {
                                            lastLap = 0;
                                        } else {
                                            lastLap = 1;
                                        }
                                    }
                                    if (gameMode == 1 && lastLap != 0) {
                                        hudSprite.drawFrame(graphics, 52, -1, lapBoxX, lapBoxY);
                                    }
                                    if (gameMode == 2) {
                                        hudSprite.drawFrame(graphics, 53, -1, lapBoxX, lapBoxY);
                                        // Remaining time of a minute or more is shown in whole
                                        // minutes, rounded up: 60000 gives 1 and 61000 gives 2.
                                        // Below that a clock is drawn.
                                        if (timeLeft >= 60000) {
                                            char[] minutes = new StringBuffer()
                                                    .append(Integer.toString((timeLeft - 1) / 60000 + 1)).append(" ")
                                                    .append(new String(getText(217))).toString().toCharArray();
                                            this.hudFont.drawChars(graphics, minutes, timeTextX, timeTextY, 10);
                                        } else {
                                            drawClock(graphics, timeLeft, timeTextX, timeTextY, 10, this.hudFont);
                                        }
                                        if (timeWarning) {
                                            hudSprite.drawFrame(graphics, 56, -1, lapBoxX, lapBoxY);
                                        }
                                    }
                                }
                                hudSprite.drawFrame(graphics, 0, -1, 0, hudY);
                                if (trackKinds[trackIndex] == 0) {
                                    hudSprite.drawFrame(graphics, 13, -1, 0, hudY);
                                }
                                if (metricUnits) {
                                    hudSprite.drawFrame(graphics, 1, -1, 0, hudY);
                                } else {
                                    hudSprite.drawFrame(graphics, 2, -1, 0, hudY);
                                }
                                // Speed is carState[0] / 910, floored at 0, and converted when not
                                // metric by * 1000 / 1609. For 91000 that is 100, or 62.
                                int shownSpeed = Math.max(carState[0] / 910, 0);
                                if (!metricUnits) {
                                    shownSpeed = shownSpeed * 1000 / 1609;
                                }
                                // Digits go into separate slots. The tens and hundreds are drawn
                                // only when the speed reaches them, so no leading zeros appear.
                                digitFont.drawString(graphics, new StringBuffer().append("").append(shownSpeed % 10)
                                        .toString(), onesX, onesY, 8);
                                if (shownSpeed >= 10) {
                                    digitFont.drawString(graphics, new StringBuffer().append("")
                                            .append(shownSpeed / 10 % 10).toString(), tensX, tensY, 8);
                                }
                                if (shownSpeed >= 100) {
                                    digitFont.drawString(graphics, new StringBuffer().append("")
                                            .append(shownSpeed / 100 % 10).toString(), hundredsX, hundredsY, 8);
                                }
                                hudSprite.getFrameRect(7, frameRect);
                                // The map is centred in HUD frame 7 and drawn with a one-pixel
                                // shadow, as in the track dialog.
                                int mapX = 0 + centerX(frameRect) - (mapWidth + 1) / 2;
                                int mapY = hudY + centerY(frameRect) - (mapHeight + 1) / 2;
                                drawTrackMap(graphics, mapX + 1, mapY + 1, 0);
                                drawTrackMap(graphics, mapX, mapY, 9481446);
                                int arrowStartX = mapArrow[0] + mapX;
                                int arrowStartY = mapArrow[1] + mapY;
                                int arrowEndX = mapArrow[2] + mapX;
                                int arrowEndY = mapArrow[3] + mapY;
                                graphics.setColor(255);
                                // The direction arrow is thickened by a second line offset across
                                // its main direction: down for mostly horizontal arrows, right for
                                // mostly vertical ones.
                                if (Math.abs(arrowEndX - arrowStartX) >= Math.abs(arrowEndY - arrowStartY)) {
                                    graphics.drawLine(arrowStartX, arrowStartY, arrowEndX, arrowEndY);
                                    graphics.drawLine(arrowStartX, arrowStartY + 1, arrowEndX, arrowEndY + 1);
                                } else {
                                    graphics.drawLine(arrowStartX, arrowStartY, arrowEndX, arrowEndY);
                                    graphics.drawLine(arrowStartX + 1, arrowStartY, arrowEndX + 1, arrowEndY);
                                }
                                // place every racer on the mini map; the player is drawn last
                                for (int racer = 1; racer <= racerCount; racer++) {
                                    int segmentStart = 0;
                                    int progress;
                                    // The last pass uses row 0, the player's progress, so the
                                    // player's dot is drawn after, and over, the other racers.
                                    if (racer == racerCount) {
                                        progress = racerProgress[0][1];
                                    } else {
                                        progress = racerProgress[racer][1];
                                    }
                                    // The position is walked through segmentOrder, summing segment
                                    // lengths until the segment containing the lap distance is
                                    // found.
                                    int lapPosition = progress % trackLength;
                                    int order = 0;
                                    while (order < segmentOrder.length) {
                                        int segmentEnd = segmentStart + segmentLengths[segmentOrder[order]];
                                        if (lapPosition >= segmentEnd) {
                                            order++;
                                            segmentStart = segmentEnd;
                                            continue;
                                        }
                                        int fromPoint = segmentMapPoints[segmentOrder[order]] * 3;
                                        short toIndex;
                                        if (order < segmentOrder.length - 1) {
                                            // The segment's end point is the next entry of
                                            // segmentMapPoints, or for the last segment in order
                                            // the first segment's point, closing the lap.
                                            toIndex = segmentMapPoints[segmentOrder[order] + 1];
                                        } else {
                                            toIndex = segmentMapPoints[segmentOrder[0]];
                                        }
                                        // fraction is the 12-bit share of the segment covered. 250
                                        // into a 1000-long segment gives 1024.
                                        int fraction = BitmapFont.mulDiv(lapPosition - segmentStart, 4096,
                                                segmentEnd - segmentStart);
                                        int toPoint = toIndex * 3;
                                        // Segments spanning several map points convert the
                                        // fraction into a distance. The loop adds each point's
                                        // length until the distance falls in a leg, then
                                        // re-derives the fraction inside that single leg.
                                        if (fromPoint + 3 != toPoint && fromPoint != toPoint) {
                                            int distance = fraction * (segmentScales[segmentOrder[order]] << 5) >> 12;
                                            int point = fromPoint;
                                            int travelled = 0;
                                            while (true) {
                                                int previous = travelled;
                                                if (point >= toPoint) {
                                                    break;
                                                }
                                                travelled = previous + (mapPoints[point + 2] << 5);
                                                if (distance < travelled) {
                                                    fraction = BitmapFont.mulDiv(distance - previous, 4096,
                                                            travelled - previous);
                                                    fromPoint = point;
                                                    toPoint = point + 3;
                                                    break;
                                                }
                                                point += 3;
                                            }
                                        }
                                        // The dot is interpolated linearly between the two points
                                        // by the 12-bit fraction and offset to the map origin.
                                        int dotX = ((mapPoints[toPoint] - mapPoints[fromPoint]) * fraction >> 12)
                                                + mapPoints[fromPoint] + mapX;
                                        int dotY = ((mapPoints[toPoint + 1] - mapPoints[fromPoint + 1]) * fraction >> 12)
                                                + mapPoints[fromPoint + 1] + mapY;
                                        boolean isPlayer;
                                        if (racer != racerCount) {
                                            isPlayer = false;
                                        } else {
                                            isPlayer = true;
                                        }
                                        drawMapDot(graphics, dotX, dotY, isPlayer, false);
                                        if (racer == racerCount) {
                                            // The player's dot position is kept for the blinking
                                            // extra dot and for use outside this method.
                                            playerMapX = dotX;
                                            playerMapY = dotY;
                                        }
                                        break;
                                    }
                                }
                                if ((hudHideMask & 8) != 0 && !hudBlinkOn) {
                                    drawMapDot(graphics, playerMapX, playerMapY, true, true);
                                }
                                // Track kind 0 uses car gauge frames from 19, other kinds from 24,
                                // each offset by the player car's attribute 2.
                                int gaugeBase;
                                if (trackKinds[trackIndex] == 0) {
                                    gaugeBase = 19;
                                } else {
                                    gaugeBase = 24;
                                }
                                if (gaugeBase >= 0) {
                                    int carFrame = attribute(playerCar, 2);
                                    hudSprite.getFrameRect(carFrame + 14, frameRect);
                                    hudSprite.drawFrame(graphics, gaugeBase + carFrame, -1, frameRect[0],
                                            frameRect[1] + hudY);
                                }
                                hudSprite.getFrameRect(11, frameRect);
                                // The gauge fill is clipped to sixteenths of its frame. A 79-wide
                                // frame gives steps of 80 / 16 = 5. Level 50 gives (800 / 100 + 1)
                                // * 5 = 45 pixels.
                                int gaugeWidth = (frameRect[2] + 1) / 16 * ((gaugeLevel << 4) / 100 + 1);
                                if (gaugeLevel == 0) {
                                    gaugeWidth = 0;
                                }
                                graphics.setClip(frameRect[0], frameRect[1] + hudY, gaugeWidth, frameRect[3]);
                                hudSprite.drawFrame(graphics, 12, -1, frameRect[0], frameRect[1] + hudY);
                                graphics.setClip(0, 0, this.width, height);
                                // The popup box is sized to the first line's width plus 5 pixels
                                // each side and centred 70 pixels above the middle of the screen.
                                if (this.popupLines != null) {
                                    char[][] popupLines = this.popupLines;
                                    int textWidth = this.textFont.charsWidth(popupLines[0]);
                                    int textHeight = popupLines.length * this.smallFont.lineHeight();
                                    int textX = (this.width - textWidth) / 2;
                                    int boxX = textX - 5;
                                    int boxHeight = textHeight + 10;
                                    int textY = (height - textHeight) / 2 - 70;
                                    int boxY = textY - 5;
                                    int boxWidth = textWidth + 10;
                                    graphics.setColor(0);
                                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                                    if (0 != 0) {
                                        boxX -= 2;
                                        boxY -= 2;
                                        boxWidth += 4;
                                        boxHeight += 4;
                                        graphics.setColor(0);
                                        graphics.fillRect(boxX, boxY, boxWidth, 2);
                                        graphics.fillRect(boxX, boxY, 2, boxHeight);
                                        graphics.fillRect(boxX, boxY + boxHeight - 2, boxWidth, 2);
                                        graphics.fillRect(boxX + boxWidth - 2, boxY, 2, boxHeight);
                                        graphics.setColor(0);
                                    } else {
                                        graphics.setColor(16777215);
                                    }
                                    graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
                                    if (popupLines.length >= 2) {
                                        this.textFont.drawChars(graphics, popupLines[0], textX + textWidth / 2,
                                                textY + textHeight / popupLines.length, 33);
                                        this.smallFont.drawChars(graphics, popupLines[1], textX + textWidth / 2,
                                                textY + (textHeight << 1) / popupLines.length, 33);
                                    } else {
                                        this.smallFont.drawChars(graphics, popupLines[0], textX + textWidth / 2,
                                                textY + textHeight / popupLines.length, 33);
                                    }
                                    if (popupLines.length == 3) {
                                        this.textFont.drawChars(graphics, popupLines[2], textX + textWidth / 2,
                                                textY + textHeight, 33);
                                    }
                                }
                                this.bannerSprite.getFrameRect(0, frameRect);
                                int bannerWidth = frameRect[2];
                                int bannerX = (this.width - bannerWidth) / 2;
                                int bannerY = height / 4;
                                this.bannerSprite.getFrameRect(9, frameRect);
                                int pickupHeight = frameRect[3];
                                // In raceState 9, while the banner's segment is current and its
                                // time is running, the banner slides from its rest x toward the
                                // right edge on odd frames or off the left on even frames. Halfway
                                // through a 1000-unit run from 40 toward 240, it is at 140.
                                if (raceState == 9 && bannerCount > 0) {
                                    int offscreenX = -bannerX;
                                    int slideX;
                                    if (bannerSegment == currentSegment && bannerTime < bannerDuration) {
                                        int targetX;
                                        if (bannerFrame % 2 != 0) {
                                            targetX = this.width;
                                        } else {
                                            targetX = -bannerWidth;
                                        }
                                        slideX = bannerX + (BitmapFont.fixedDiv((targetX - bannerX) * bannerTime,
                                                bannerDuration) >> 12);
                                    } else if (bannerTime >= 0) {
                                        if (bannerSegment != currentSegment) {
                                            slideX = bannerX;
                                        } else {
                                            slideX = offscreenX;
                                        }
                                    } else {
                                        slideX = bannerX;
                                    }
                                    if (bannerVisible) {
                                        this.bannerSprite.drawFrame(graphics, bannerFrame, -1, slideX, bannerY);
                                    }
                                    // Frame 8 is always drawn at the rest position, whatever the
                                    // slide.
                                    this.bannerSprite.drawFrame(graphics, 8, -1, bannerX, bannerY);
                                }
                                if (this.pickupIndex != -1 || pickupSlide >= 0) {
                                    int pickupY = (height - pickupHeight) / 2;
                                    // Outside state 9 the pickup panel slides from x = 5 off the
                                    // left as pickupSlide goes from 0 to 1000. In state 9 it
                                    // slides the other way, from hidden to 5. The pickup's own
                                    // frame, 9 plus its index, is added only outside state 9.
                                    if (raceState != 9) {
                                        int pickupX = 5 - (5 - -this.bannerSprite.getFrameRect(9, frameRect)[2])
                                                * pickupSlide / 1000;
                                        this.bannerSprite.drawFrame(graphics, 9, -1, pickupX, pickupY);
                                        BitmapFont banner = this.bannerSprite;
                                        int pickup;
                                        if (this.pickupIndex >= 0) {
                                            pickup = this.pickupIndex;
                                        } else {
                                            pickup = 0;
                                        }
                                        banner.drawFrame(graphics, 9 + pickup, -1, pickupX, pickupY);
                                    } else {
                                        int hiddenX = -this.bannerSprite.getFrameRect(9, frameRect)[2];
                                        int pickupX = hiddenX - (hiddenX - 5) * pickupSlide / 1000;
                                        this.bannerSprite.drawFrame(graphics, 9, -1, pickupX, pickupY);
                                    }
                                }
                                // Soft keys are drawn last, over the whole HUD, through the static
                                // instance.
                                instance.drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
                                break;
                            }
                        case 11:
                            drawRaceScreen(graphics, false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Up to three debug lines are drawn at the top, each over a filled strip as wide as
            // its text.
            if (debugLines[0] != null || debugLines[2] != null && debugFont != null) {
                graphics.setClip(0, 0, this.width, height);
                int lineY = 0;
                int lineHeight = debugFont.lineHeight() + 1;
                for (int line = 0; line < 3; line++) {
                    char[] text = debugLines[line];
                    if (text != null) {
                        int textWidth = debugFont.substringWidth(text, 0, text.length);
                        graphics.setColor(16711935);
                        graphics.fillRect(0, lineY, textWidth, lineHeight);
                        graphics.setColor(0);
                        debugFont.drawSubstring(graphics, text, 0, text.length, 0, lineY, 20);
                    }
                    lineY += lineHeight;
                }
            }
        }
        // The finished frame is copied to the display in one drawImage, after the lock is
        // released.
        this.screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }
}
