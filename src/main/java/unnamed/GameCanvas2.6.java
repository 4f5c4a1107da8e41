/*
 * Draws the canvas's dialog screens and race objects. A dialog is a framed window with a title
 * box, a list of options, an optional item list, a three-button row and an optional rotating
 * needle. The layout methods take a Graphics that may be null: with null they only measure and
 * fill the rectangle array, and with a Graphics they also draw. drawDialog runs layoutDialog with
 * null to find an option count that fits, then runs it once more to draw. Every sprite size is
 * read through the shared bounds array that getFrameBounds fills, so each value must be copied out
 * before the next getFrameBounds call overwrites it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {
   volatile boolean running;
   volatile int pendingState;
   public static final short[] shortTable;
   public int width;
   public int height;
   /**
    * Indexed by object type; drawObjects skips every render-list entry whose type is flagged true
    * here.
    */
   private static boolean[] resourceUseNative;
   public static GameCanvas2 instance;
   public static int[] opponentClass;
   public static int[] opponentCarType;
   public static int nOfOpponents;
   /**
    * Indexed by object type; drawObjects draws types 21 to 104 through the entry here when it is
    * not null.
    */
   public static MenuModel[] resources;
   /**
    * Scratch rectangle that getFrameBounds fills; index 2 is read as width and index 3 as height.
    */
   protected int[] bounds;
   /**
    * Second scratch rectangle, used for the first car's bounds while bounds still holds the marker
    * frame.
    */
   protected int[] auxBounds;
   protected boolean active;
   /**
    * Per-car positions; drawObjects compares index 1 of a car with index 1 of car 0.
    */
   protected int[][] objectPositions;
   protected MenuModel overlaySprite;
   protected int scrollX;
   protected int scrollY;
   protected int scrollLimit;
   protected boolean showMarker;
   protected int overlayState;
   private MenuModel playerCar;
   private int objectCount;
   private int targetIndex;
   private int effectFrame;
   private int rivalIndex;
   private int[] raceState;
   private MenuModel[] cars;
   /**
    * Packed render list of ten ints per object: x, y, depth and type, then four arguments for
    * resource objects. objectCount gives the number of entries in use.
    */
   private int[] renderList;
   private MenuModel titleFont;
   private MenuModel optionFont;
   private MenuModel textFont;
   private short markerMode;
   private boolean markerVisible;
   /**
    * Advanced by 26 on each spinner draw and passed to MenuModel.rotate, cos and sin.
    */
   private int needleAngle;
   private int rightArrowState;
   private MenuModel menuFont;
   private MenuModel labelFont;
   public char[] centerSoftKey;
   public char[] leftSoftKey;
   public char[] rightSoftKey;
   public boolean spinnerEnabled;
   public int frameCounter;
   public MenuModel markerSprite;
   /**
    * Offset added to button frames 0 and 26, and passed to getCarStat for the right button's
    * frame.
    */
   int buttonFrame;
   /**
    * The value -21555 hides the title arrows; a positive value selects left frame 8, anything else
    * frame 6.
    */
   int leftArrowState;
   MenuModel windowSprite;
   MenuModel buttonSprite;
   MenuModel digitSprite;
   MenuModel[] objectSprites;

   /**
    * Ignores all thirteen arguments and delegates to the fifteen-argument constructor with every
    * flag false.
    */
   public GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
         boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
      this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
   }

   /**
    * Draws a number with the digit sprite; non-digit characters use the frame of '0'.
    * Returns the covered rectangle as x, y, width, height.
    */
   private int[] drawDigits(Graphics graphics, char[] digits, int x, int y) {
      int length = digits.length;
      int[] rect = new int[4];
      MenuModel digitSprite = this.digitSprite;
      int index = 0;
      int offset = 0;
      while (index < length) {
         char ch = digits[index];
         int frame;
         if (ch >= '0' && ch <= '9') {
            // Digit frames are indexed from 0, so '7' gives 55 - 48 = 7.
            frame = 0 + (ch - 48);
         } else {
            frame = 0;
         }
         if (graphics != null) {
            digitSprite.drawFrame(graphics, frame, -1, x + offset, y);
         }
         index++;
         // Bounds are read after the draw, and the next glyph starts the frame width plus 2 pixels
         // further right.
         digitSprite.getFrameBounds(frame, this.bounds);
         offset += this.bounds[2] + 2;
      }
      // Height comes from the last glyph's frame and the trailing 2-pixel gap is dropped. For "12"
      // with widths 8 and 6, the offsets are 0 and 10, the final offset is 18, and the width is
      // 16. With an empty array the loop never runs: the width is -2 and the height is whatever
      // bounds already held.
      rect[3] = this.bounds[3];
      rect[2] = offset - 2;
      rect[0] = x;
      rect[1] = y;
      return rect;
   }

   /**
    * Measures the button row first: frame 0 for the left button, frame 18 for the right, and the
    * largest of frames 26 to 36 for the middle. The row height max is the tallest of these. That
    * height is reserved as layoutDialog's footer band, whose top layoutDialog returns. Block 0 of
    * the dialog is passed as the title, and options start at block 1.
    */
   private final int drawDialog(Graphics graphics, MenuModel dialog, int itemsHeight, int[] rect, int selectedIndex,
         int lineCount, boolean withSpinner, int style) {
      int buttonHeight = 0;
      int buttonWidth = 0;
      int frame = 26;
      MenuModel buttonSprite = this.buttonSprite;
      buttonSprite.getFrameBounds(0, this.bounds);
      int leftHeight = this.bounds[3];
      int leftWidth = this.bounds[2];
      buttonSprite.getFrameBounds(18, this.bounds);
      int rightHeight = this.bounds[3];
      int rightWidth = this.bounds[2];
      while (frame < 37) {
         buttonSprite.getFrameBounds(frame, this.bounds);
         frame++;
         buttonHeight = Math.max(buttonHeight, this.bounds[3]);
         buttonWidth = Math.max(buttonWidth, this.bounds[2]);
      }
      int max = Math.max(Math.max(rightHeight, leftHeight), buttonHeight);
      // Every block after the title starts out as an option. When graphics is null the probe loop
      // is skipped and this count is used as is.
      int optionCount = lineCount - 1;
      if (graphics != null) {
         // fewer options until the dialog fits; when down to one, the button row is dropped and it starts over
         for (; optionCount >= 1; optionCount--) {
            if (optionCount == 1) {
               max = 0;
               optionCount = lineCount - 1;
            }
            if (this.layoutDialog(null, dialog, max, 1, optionCount, 0, 0, 0, itemsHeight, dialog.getBlocks()[0], true,
                  rect, withSpinner) >= 0) {
               break;
            }
         }
      }
      // The final call draws with the option count and footer height chosen by the probes; a
      // result of -1 means nothing fit.
      int top = this.layoutDialog(graphics, dialog, max, 1, optionCount, 0, 0, 0, itemsHeight, dialog.getBlocks()[0],
            true, rect, withSpinner);
      if (top >= 0 && graphics != null && max > 0) {
         // Leftover row width is split into quarters for the gaps. For a 200-pixel rect with
         // button widths 30, 40 and 30, each margin is 25. Each button is centred vertically on
         // the row by subtracting half its own height from the row's middle.
         int margin = (rect[2] - (leftWidth + buttonWidth + rightWidth)) / 4;
         buttonSprite.drawFrame(graphics, 0 + this.buttonFrame, -1, rect[0] + margin, top + max / 2 - leftHeight / 2);
         buttonSprite.getFrameBounds(26 + this.buttonFrame, this.bounds);
         buttonSprite.drawFrame(graphics, 26 + this.buttonFrame, -1, rect[0] + rect[2] / 2 - this.bounds[2] / 2,
               top + max / 2 - buttonHeight / 2);
         buttonSprite.drawFrame(graphics, 18 + getCarStat(this.buttonFrame, 5), -1,
               rect[0] + rect[2] - rightWidth - margin, top + max / 2 - rightHeight / 2);
      }
      return top;
   }

   /**
    * Lays out (and draws, when graphics is not null) the dialog content.
    * Returns the y below the title, or -1 when the content does not fit.
    */
   private int layoutDialog(Graphics graphics, MenuModel dialog, int footerHeight, int firstOption, int optionCount,
         int firstItem, int itemCount, int optionsHeight, int itemsHeight, char[][] title, boolean withSpinner,
         int[] rect, boolean markSelection) {
      MenuModel windowSprite = this.windowSprite;
      // drawWindow draws the frame when graphics is set, and in both cases fills rect[0..3] with
      // the window rectangle used below.
      int[] window = this.drawWindow(graphics, dialog, rect, false, withSpinner);
      // The heights of window frames 15 and 16 form the edges above and below the title; the same
      // two frames give the separator heights.
      int topEdge = windowSprite.getFrameBounds(15, this.bounds)[3];
      int bottomEdge = windowSprite.getFrameBounds(16, this.bounds)[3];
      int titleHeight = 2 + this.titleFont.lineHeight();
      int separatorTop = windowSprite.getFrameBounds(15, this.bounds)[3];
      int separatorBottom = windowSprite.getFrameBounds(16, this.bounds)[3];
      int choicesHeight;
      if (optionCount > 0) {
         // Options are measured here with null graphics; they are drawn later only if this
         // measured height is used.
         choicesHeight = drawChoices(null, 0, 0, window[2], dialog.getBlocks(), firstOption, firstOption + optionCount,
               this.optionFont, this.titleFont, markSelection);
      } else {
         choicesHeight = 0;
      }
      // A positive height from the caller replaces the measured one, and the content is then left
      // for the caller to draw.
      int optionsSize = optionsHeight > 0 ? optionsHeight : choicesHeight;
      int itemsContent;
      if (itemCount != 0) {
         // The first item uses menuFont's line height and the rest optionFont's, plus both edge
         // heights and 3 pixels per item. Three items with heights 12 and 10 give 12 + 20 + 9 plus
         // the edges.
         itemsContent = this.menuFont.lineHeight() + (itemCount - 1) * this.optionFont.lineHeight() + separatorTop
               + separatorBottom + itemCount * 3;
      } else {
         itemsContent = 0;
      }
      int itemsSize = itemsHeight <= 0 ? itemsContent : itemsHeight;
      // When items follow the options, the gap after the options gets double weight.
      int optionsGapUnit = itemCount == 0 ? 10 : 20;
      // Four gaps of weight 10 each: above the title, below the title, after the footer and after
      // the separator.
      int fixedWeight = scaleWidth(10) + scaleWidth(10) + scaleWidth(10) + scaleWidth(10);
      int optionsWeight = optionsSize == 0 ? 0 : scaleWidth(optionsGapUnit);
      int weightSum = fixedWeight + optionsWeight;
      int itemsWeight = itemsSize != 0 ? scaleWidth(10) : 0;
      int fixedHeight = titleHeight + topEdge + bottomEdge + footerHeight + 2 + separatorTop + separatorBottom;
      int totalWeight = weightSum + itemsWeight;
      int separator = (itemCount == 0 && optionCount == 0) ? 0 : 1;
      // Spare is the window height left after all fixed parts. If it is negative the method
      // returns -1, which drawDialog reads as not fitting.
      int spare = window[3] - (fixedHeight + separator + optionsSize + itemsSize);
      if (spare >= 0) {
         // the spare height is shared out between the gaps by weight
         int titleY = window[1] + spare * scaleWidth(10) / totalWeight + topEdge;
         // contentY is the top of the footer band. Suppose scaleWidth(10) is 10, there are options
         // and no items, and spare is 60: totalWeight is 50 and each gap is 60*10/50 = 12. Pixels
         // lost to integer division stay unused at the bottom.
         int contentY = titleY + titleHeight + bottomEdge + spare * scaleWidth(10) / totalWeight + 1;
         int separatorY = contentY + footerHeight + 1 + spare * scaleWidth(10) / totalWeight;
         int optionsY = separatorY + 1 + spare * scaleWidth(10) / totalWeight;
         // Callers read the option and item tops from rect[8] and rect[9] and the title box from
         // rect[4..7], so rect needs at least ten elements.
         rect[8] = optionsY;
         int optionsEnd = optionsY + optionsSize;
         int optionsGap = optionsSize != 0 ? spare * scaleWidth(optionsGapUnit) / totalWeight : 0;
         int itemsY = optionsEnd + optionsGap;
         rect[9] = itemsY;
         int textX = window[0] + scaleHeightAlt(4);
         // The drawn title box is 11 pixels wider than the width stored in rect[6], and the title
         // text is inset by scaleHeightAlt(4) on each side.
         int titleWidth = window[2] - scaleHeightAlt(20) + 11;
         int textWidth = titleWidth - 2 * scaleHeightAlt(4);
         rect[4] = window[0];
         rect[5] = titleY;
         rect[6] = window[2] - scaleHeightAlt(20);
         rect[7] = titleHeight;
         if (graphics != null) {
            this.drawBox(graphics, window[0], titleY, titleWidth, titleHeight, windowSprite, 37);
            this.drawTextLines(graphics, this.titleFont, title, textX, titleY + 1, textWidth, 0, dialog.getLines().length,
                  true, false);
            if (optionsHeight <= 0 && optionCount > 0) {
               drawChoices(graphics, window[0], optionsY, window[2], dialog.getBlocks(), firstOption,
                     firstOption + optionCount, this.optionFont, this.titleFont, markSelection);
            }
            // A one-pixel separator line is drawn below the footer band only when there is list
            // content.
            if (itemCount != 0 || optionCount != 0) {
               graphics.setColor(4539717);
               graphics.fillRect(window[0], separatorY, window[2], 1);
            }
            if (itemsHeight <= 0 && itemCount > 0) {
               // Slots 0 and 1 pass the edge heights and slot 5 the minimum width. After
               // drawMenuItems, slots 2 and 3 are read as the box's top and bottom, and slot 4 as
               // width added to the minimum.
               int[] itemLayout = new int[6];
               itemLayout[0] = separatorTop;
               itemLayout[1] = separatorBottom;
               itemLayout[5] = scaleHeightAlt(30);
               this.drawMenuItems(graphics, window[0], itemsY, window[2], itemsSize, dialog, firstItem,
                     firstItem + itemCount, itemLayout, this.menuFont, this.textFont, false);
               int minWidth = scaleHeightAlt(30);
               int boxWidth = window[2] - scaleHeightAlt(20);
               if (boxWidth < minWidth + itemLayout[4]) {
                  boxWidth = minWidth + itemLayout[4];
               }
               this.drawBox(graphics, window[0], itemLayout[2], boxWidth, itemLayout[3] - itemLayout[2], windowSprite, 9);
            }
         }
         if (graphics != null && this.leftArrowState != -21555) {
            // the arrows beside the title move by one pixel every other frame
            int shift = this.frameCounter % 2 >= 1 ? 0 : 1;
            // The arrows are drawn only on the drawing pass; each arrow's state sign picks its
            // frame.
            int leftFrame = this.leftArrowState > 0 ? 8 : 6;
            windowSprite.drawFrame(graphics, leftFrame, -1, window[0] + shift, titleY + titleHeight / 2);
            int rightFrame = this.rightArrowState <= 0 ? 5 : 7;
            windowSprite.drawFrame(graphics, rightFrame, -1, window[0] + titleWidth - shift, titleY + titleHeight / 2);
         }
         // Returns the footer band's top, where drawDialog places its button row.
         return contentY;
      }
      return -1;
   }

   /**
    * Draws the dialog window with its title box and the soft keys and stores the window rectangle in rect.
    */
   private int[] drawWindow(Graphics graphics, MenuModel dialog, int[] rect, boolean withLogo, boolean withSpinner) {
      // Without a window sprite the window is the full screen width minus scaleHeightAlt(8) on
      // each side, and the height minus measureMaxHeight.
      if (this.windowSprite != null) {
         MenuModel windowSprite = this.windowSprite;
         int logoHeight;
         int logoWidth;
         if (withLogo) {
            windowSprite.getFrameBounds(34, this.bounds);
            // The logo's bottom edge (frame y plus height) pushes everything below it down.
            logoHeight = this.bounds[1] + this.bounds[3];
            logoWidth = this.bounds[2];
         } else {
            logoWidth = 0;
            logoHeight = 0;
         }
         windowSprite.getFrameBounds(23, this.bounds);
         int headerHeight = this.bounds[3];
         windowSprite.getFrameBounds(29, this.bounds);
         windowSprite.getFrameBounds(31, this.bounds);
         int footerHeight = this.bounds[3];
         windowSprite.getFrameBounds(0, this.bounds);
         int cornerHeight = this.bounds[3];
         windowSprite.getFrameBounds(0, this.bounds);
         int bottomHeight = Math.max(cornerHeight, this.bounds[3]);
         int padding = scaleWidth(8);
         int titleY = logoHeight + padding + headerHeight;
         int lineCount;
         if (dialog != null) {
            if (dialog.getLines() != null) {
               lineCount = dialog.getLines().length;
            } else {
               lineCount = 1;
            }
         } else {
            lineCount = 1;
         }
         int titleBoxWidth = 0;
         // Each line takes the font height plus 3 pixels between lines, plus 2 overall; two
         // 10-pixel lines give 2 + 20 + 3 = 25.
         int titleBoxHeight = 2 + this.textFont.lineHeight() * lineCount + 3 * (lineCount - 1);
         if (dialog != null && dialog.getLines() != null) {
            int widest = 0;
            char[][] lines = dialog.getLines();
            for (int i = 0; i < lines.length; i++) {
               widest = Math.max(widest, this.textFont.textWidth(lines[i]));
            }
            titleBoxWidth = widest + 2 * scaleHeightAlt(3);
         }
         // The window starts below the title box. Its height is what remains above the bottom
         // padding, footer and corner frame.
         int windowY = titleY + titleBoxHeight + footerHeight;
         int windowHeight = this.height - windowY - (padding + footerHeight + bottomHeight);
         // The window has a fixed scaled width and is centred horizontally.
         int windowWidth = scaleHeightAlt(210);
         int windowX = (this.width - windowWidth) / 2;
         int titleX = windowX + scaleHeightAlt(15);
         // The title box is indented by scaleHeightAlt(15) but is centred on the screen if it
         // would pass the window's right edge.
         if (titleX + titleBoxWidth > windowX + windowWidth) {
            titleX = (this.width - titleBoxWidth) / 2;
         }
         if (graphics != null) {
            if (withSpinner && this.spinnerEnabled) {
               // The needle's dial frame is anchored at the bottom-right screen corner, and the
               // pivot is taken from the right and bottom edges of frame 36, whose height is the
               // needle length.
               windowSprite.drawFrame(graphics, 35, -1, this.width, this.height);
               int screenWidth = this.width;
               int screenHeight = this.height;
               windowSprite.getFrameBounds(36, this.bounds);
               int needleLength = this.bounds[3];
               int pivotX = screenWidth + rightEdge(this.bounds);
               int pivotY = screenHeight + (this.bounds[1] + this.bounds[3]);
               // rotating needle, drawn as two triangles or as a single line when too thin
               this.needleAngle += 26;
               // The needle is a quadrilateral, wide at the pivot and narrower at the tip. It is
               // built from four points rotated by the same angle.
               int halfWidth = scaleHeight(3);
               int tipWidth = scaleHeight(2);
               if (halfWidth >= 1) {
                  int[] baseLeft = MenuModel.point(0, halfWidth, 0);
                  int[] baseRight = MenuModel.point(0, -halfWidth, 0);
                  int[] tipLeft = MenuModel.point(needleLength, tipWidth, 0);
                  int[] tipRight = MenuModel.point(needleLength, -tipWidth, 0);
                  MenuModel.rotate(baseLeft, this.needleAngle, baseLeft);
                  MenuModel.rotate(baseRight, this.needleAngle, baseRight);
                  MenuModel.rotate(tipLeft, this.needleAngle, tipLeft);
                  MenuModel.rotate(tipRight, this.needleAngle, tipRight);
                  graphics.setColor(4128768);
                  // The two triangles share the baseRight to tipLeft diagonal, so together they
                  // cover the whole quadrilateral.
                  this.fillTriangle(graphics, pivotX + baseLeft[0], pivotY + baseLeft[1], pivotX + baseRight[0],
                        pivotY + baseRight[1], pivotX + tipLeft[0], pivotY + tipLeft[1]);
                  this.fillTriangle(graphics, pivotX + tipRight[0], pivotY + tipRight[1], pivotX + baseRight[0],
                        pivotY + baseRight[1], pivotX + tipLeft[0], pivotY + tipLeft[1]);
               } else {
                  // The product is shifted right by 12, so cos and sin are read as fixed-point
                  // values with 12 fractional bits.
                  int endX = pivotX + (needleLength * MenuModel.cos(this.needleAngle) >> 12);
                  int endY = pivotY + (needleLength * MenuModel.sin(this.needleAngle) >> 12);
                  graphics.setColor(4128768);
                  graphics.drawLine(pivotX, pivotY, endX, endY);
               }
            }
            if (withLogo) {
               windowSprite.drawFrame(graphics, 34, -1, this.width / 2 - logoWidth / 2, 0);
            }
            windowSprite.drawFrame(graphics, 3, -1, windowX + windowWidth, windowY);
            windowSprite.drawFrame(graphics, 4, -1, windowX, windowY + windowHeight);
            this.drawBox(graphics, windowX, windowY, windowWidth, windowHeight, windowSprite, 25);
            if (dialog != null && dialog.getLines() != null) {
               this.drawBox(graphics, titleX, titleY, titleBoxWidth, titleBoxHeight, windowSprite, 17);
               this.drawTextLines(graphics, this.textFont, dialog.getLines(), titleX, titleY + 1, titleBoxWidth, 0,
                     dialog.getLines().length, true, false);
            }
            // Soft keys are drawn through the static instance rather than this, on top of the
            // window.
            instance.drawSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
         }
         // Every path stores a window rectangle in rect, even when graphics is null, so measuring
         // passes get the same geometry as drawing.
         this.setRect(rect, windowX, windowY, windowWidth, windowHeight);
      } else {
         int margin = scaleHeightAlt(8);
         this.setRect(rect, margin, 0, this.width - (margin << 1), this.height - this.measureMaxHeight());
         if (graphics != null) {
            instance.drawSoftKeys(graphics, this.leftSoftKey, this.rightSoftKey);
            return rect;
         }
      }
      return rect;
   }

   /**
    * Draws the entries of the render list (ten ints each) whose depth lies in [minDepth, maxDepth), last entry first.
    */
   private final void drawObjects(Graphics graphics, int minDepth, int maxDepth) {
      // These offsets turn list coordinates into screen coordinates for every entry.
      int offsetX = this.getCameraY();
      int offsetY = this.getViewY();
      // Entries are visited from the last to the first, so earlier entries are painted over later
      // ones. Entries with a negative type are skipped.
      for (int entry = 10 * (this.objectCount - 1); entry >= 0; entry -= 10) {
         int type = this.renderList[entry + 3];
         if (type >= 0 && !resourceUseNative[type]) {
            int depth = this.renderList[entry + 2];
            if (depth >= minDepth && depth < maxDepth) {
               int x = this.renderList[entry] + offsetX;
               int y = this.renderList[entry + 1] + offsetY;
               switch (type) {
                  case 1:
                     // Type 1 is the player car: its overlay is drawn when overlayState is
                     // nonzero, then the effect frame, unless raceState[0] is 5 or car state 9 is
                     // 24.
                     this.playerCar.paint(graphics, x, y, 0);
                     if (this.overlayState != 0) {
                        this.overlaySprite.paint(graphics, x, y, 0);
                     }
                     if (this.raceState[0] != 5 && this.playerCar.getState()[9] != 24) {
                        MenuModel playerCar = this.playerCar;
                        int effectFrame = this.effectFrame;
                        if (playerCar.getAnimation() != null) {
                           playerCar.getAnimation().drawAnimated(graphics, effectFrame, -1, x, y, 0);
                        } else {
                           playerCar.getSprite().drawFrame(graphics, effectFrame, -1, x, y);
                        }
                     }
                     if (this.showMarker && this.markerVisible) {
                        MenuModel markerSprite = this.markerSprite;
                        int gap = scaleWidth(5);
                        markerSprite.getFrameBounds(1, this.bounds);
                        // The marker sits above the first car's transformed height plus the
                        // marker's own height, plus a scaled gap; it is drawn only when markerMode
                        // is 1.
                        this.cars[0].getTransformedBounds(0, this.auxBounds, 0);
                        int markerX = x - this.bounds[2] / 2;
                        int show = this.markerMode != 1 ? 0 : 1;
                        if (show != 0) {
                           markerSprite.drawFrame(graphics, 1, -1, markerX,
                                 y - (this.auxBounds[3] + this.bounds[3]) - gap);
                        }
                     }
                     break;
                  case 2: {
                     // name of the rival with an arrow pointing at it, kept on screen at the edges
                     int screenX = x - this.getCameraY();
                     int arrowWidth = scaleHeight(8);
                     int arrowHeight = scaleHeight(8);
                     int textGap = scaleHeight(4);
                     graphics.setColor(16777215);
                     int rivalIndex = this.rivalIndex;
                     int car = opponentCarType[rivalIndex];
                     if (screenX >= 0) {
                        // Past the right edge, the name is right-aligned to the screen and a
                        // right-pointing arrow is drawn at its left end.
                        if (screenX > this.width) {
                           char[] name = this.getString(getCarStat(car, 6));
                           int textX = this.width - this.labelFont.textWidth(name);
                           this.labelFont.drawText(graphics, name, textX, y - arrowHeight - textGap, 6);
                           this.fillTriangle(graphics, textX, y - arrowHeight, textX, y + arrowHeight,
                                 textX + arrowWidth, y);
                           break;
                        }
                        // On screen, the name sits above a downward arrow that points at the
                        // rival's x.
                        this.labelFont.drawText(graphics, this.getString(getCarStat(car, 6)), screenX - arrowWidth,
                              y - arrowHeight, 6);
                        this.fillTriangle(graphics, screenX - arrowWidth, y, screenX + arrowWidth, y, screenX,
                              y + arrowHeight);
                        break;
                     }
                     // Left of the screen, the name starts at x 0 with an arrow pointing left.
                     this.labelFont.drawText(graphics, this.getString(getCarStat(car, 6)), 0,
                           y - arrowHeight - textGap, 6);
                     this.fillTriangle(graphics, 0 + arrowWidth, y - arrowHeight, 0 + arrowWidth, y + arrowHeight, 0, y);
                     break;
                  }
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                  case 20: {
                     // Types 3 to 20 map to cars 0 to 17.
                     int carIndex = type - 3;
                     this.cars[carIndex].paint(graphics, x, y, depth);
                     // the targeted car gets its name shown while it is close enough to the first one
                     if (carIndex == this.targetIndex
                           && this.objectPositions[carIndex][1] - this.objectPositions[0][1] < 163840) {
                        // bounds is replaced by the returned array, so later reads of this.bounds
                        // use that array.
                        this.bounds = this.cars[carIndex].getTransformedBounds(this.cars[carIndex].getState()[2],
                              this.bounds, depth);
                        int labelX = x - this.bounds[2] / 2;
                        int labelY = y - 2 - this.bounds[3];
                        MenuModel labelFont = this.labelFont;
                        int targetIndex = this.targetIndex;
                        labelFont.drawText(graphics, this.getString(getCarStat(opponentCarType[targetIndex], 6)), labelX,
                              labelY, 6);
                     }
                     break;
                  }
                  default:
                     // Other types draw through resources when they lie between 21 and 104. Each
                     // gets a strength computed from its depth.
                     if (type >= 21 && type < 105 && resources[type] != null) {
                        int strength = computeStrength(depth);
                        // Types with a typeIndex pass list slots 5 to 7 through and are skipped
                        // when slot 5 holds -21555. The rest pass -21555, 0 and 0 instead.
                        if (MenuModel.typeIndex(type) >= 0) {
                           if (this.renderList[entry + 5] != -21555) {
                              resources[type].drawObject(graphics, x, y, depth, this.objectSprites,
                                    this.renderList[entry + 4], this.renderList[entry + 5], this.renderList[entry + 6],
                                    this.renderList[entry + 7], strength);
                           }
                           break;
                        }
                        resources[type].drawObject(graphics, x, y, depth, this.objectSprites, this.renderList[entry + 4],
                              -21555, 0, 0, strength);
                        if (type == Integer.MAX_VALUE) {
                           resources[type].drawObject(graphics, x, y, depth, this.objectSprites,
                                 this.renderList[entry + 4], -21555, 0, 0, strength);
                        }
                     }
                     break;
               }
            }
         }
      }
   }
}
