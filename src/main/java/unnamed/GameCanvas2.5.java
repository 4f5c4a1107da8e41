/*
 * Draws menu pieces on a MIDP GameCanvas: tiled frames built from sprite-sheet frames, label rows
 * with a number or clock cell, scrollable multi-line text blocks, tables and label/value lists. It
 * also wraps text into rows and expands track events. Several methods share the bounds scratch
 * array, which MenuModel.getFrameRect overwrites on every call, and drawClock uses charBuffer to
 * measure single characters, so one drawing call must finish before the next starts. The layout
 * methods run once with a null Graphics to measure and again with a real Graphics to paint.
 * layoutText picks a wrap width from computeBodyRect through counts and then calls wrapText.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {

    volatile boolean running;
    volatile int pendingState;
    public static final short[] shortTable;

    // --- Bounds --------------------------------------------------
    public int width;
    /**
     * Screen size; drawFrame clips its edge strips to it and drawTextBlock resets the clip to it
     * before drawing the arrows.
     */
    public int height;

    // --- Sprite pointer table ------------------------------------
    public static MenuModel[] sprites;

    // --- Shared drawing scratch ----------------------------------
    protected int[] bounds;
    /**
     * Receives the body rectangle from computeBodyRect; layoutText reads index 2 as the usable
     * width.
     */
    protected int[] counts;
    protected boolean dirty;
    /**
     * Scratch characters: drawClock writes one character at index 0 to measure it, then hands the
     * buffer to formatTime.
     */
    protected char[] charBuffer;

    /**
     * Width of each tile, indexed by tile number, in the same 13-bit fixed-point units as the
     * event positions in expandEvents.
     */
    private int[] tileWidths;
    /**
     * Signed curve value per tile; expandEvents compares its sign with a direction-based threshold
     * to decide whether to emit an entry on that tile.
     */
    private int[] curveRadius;
    private MenuModel backgroundSprite;
    private MenuModel bodyFont;
    /**
     * Glyphs drawn with the key font at the top and bottom of an overflowing text block.
     */
    private char[] upArrow;
    private char[] downArrow;
    /**
     * Its line height reserves one row above and one below the text when a block scrolls.
     */
    private MenuModel arrowFont;
    /**
     * Font for a label row's caption and for the value drawn at the centre of frame 36.
     */
    private MenuModel fontTiny;

    /**
     * Frames base..base+3 are the corners, base+4/base+5 the left and right edges and
     * base+6/base+7 the top and bottom edges; the tile steps come from the width of frame base+6
     * and the height of frame base+4, and both must be positive or the loops never end.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, MenuModel sheet, int base) {
        int[] c = this.bounds;
        sheet.getFrameRect(base + 6, c);
        int capW = c[2];
        sheet.getFrameRect(base + 4, c);
        int capH = c[3];
        // The caller's clip is saved here and restored before the corners, so the edge clips never
        // leak out.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Top and bottom edges: clip to the frame's x-range, walk cap widths.
        g.setClip(x, 0, w, this.height);
        for (int sx = x; sx < x + w; sx += capW) {
            sheet.paintFrame(g, base + 6, -1, sx, y);
            sheet.paintFrame(g, base + 7, -1, sx, y + h);
        }
        // Left and right edges: clip to the frame's y-range.
        g.setClip(0, y, this.width, h);
        for (int sy = y; sy < y + h; sy += capH) {
            sheet.paintFrame(g, base + 4, -1, x, sy);
            sheet.paintFrame(g, base + 5, -1, x + w, sy);
        }
        // Corners are painted after the clip is restored because they sit at x+w and y+h, outside
        // the edge clips.
        g.setClip(cx, cy, cw, ch);
        // Corners draw last so they win over any edge overlap if w/h
        // are not multiples of the cap dims.
        sheet.paintFrame(g, base,     -1, x,     y);
        sheet.paintFrame(g, base + 1, -1, x + w, y);
        sheet.paintFrame(g, base + 2, -1, x,     y + h);
        sheet.paintFrame(g, base + 3, -1, x + w, y + h);
    }

    /** One label row: background frame, caption, label text and a
     *  number cell, or a time cell when twelve is set. */
    private void drawLabelRow(Graphics g, int sx, int y, String text, char[] value, int counter, boolean twelve, boolean parity) {
        MenuModel ui = this.backgroundSprite;
        // Frame 36 gives the centre point where the value characters are drawn.
        ui.getFrameRect(36, this.bounds);
        int midX = sx + centerX(this.bounds);
        int midY = y  + centerY(this.bounds);
        // --- value cell geometry ---------------------------
        ui.getFrameRect(39, this.bounds);
        int valX = sx + this.bounds[0] + this.bounds[2];
        int valY = y  + centerY(this.bounds);
        ui.getFrameRect(32, this.bounds);
        int leftX = sx + centerX(this.bounds);
        int leftY = y  + centerY(this.bounds);
        // The parity flag picks frame 33 or frame 29 as the row background.
        if (parity) {
            ui.paintFrame(g, 33, -1, sx, y);
        } else {
            ui.paintFrame(g, 29, -1, sx, y);
        }
        // Frame 34 is painted under the text and frame 37 over it, so the order of these calls
        // sets the layering.
        ui.paintFrame(g, 34, -1, sx, y);
        // Anchor 3 is HCENTER|VCENTER, so both strings are centred on the points taken from the
        // frame rectangles.
        this.fontTiny.drawChars(g, value, midX, midY, 3);
        this.fontTiny.drawString(g, text,  leftX, leftY, 3);
        ui.paintFrame(g, 37, -1, sx, y);
        // With twelve set, the counter is drawn as a clock with a leading zero instead of a plain
        // number cell.
        if (twelve) {
            drawClock(g, counter, valX, valY, 10, true, this.bodyFont);
        } else {
            drawCell(g, counter, valX, valY, 10, this.bodyFont);
        }
    }

    /** Draws the text lines of heading inside the given box. When they do
     *  not fit, a start line is chosen that keeps the selected line in view
     *  and scroll arrows are drawn at the top and bottom of the box. */
    private void drawTextBlock(Graphics g, int x, int y, int w, int h, MenuModel heading, int firstLine, int endLine, int[] stagger, MenuModel key, MenuModel value, boolean option) {
        // A negative endLine means every line of heading.
        if (endLine < 0) {
            endLine = heading.getLines().length;
        }
        int arrowSize = key.getLineHeight();
        // The first pass only measures: ctrl[0] is the bottom y and ctrl[1] the first line that no
        // longer fits in height h.
        int[] ctrl = measureTextBlock(null, x, y, w, h, firstLine, endLine, heading, stagger, key, value, 0);
        int usedH = ctrl[0] - y;
        boolean showDown = false;
        boolean showUp = false;
        int total = endLine - firstLine;
        int fitting = ctrl[1] - firstLine;
        // When scrolling, the text gets the box minus one arrow-font line at the top and one at
        // the bottom.
        int innerH = h - 2 * this.arrowFont.getLineHeight();
        int top;
        if (total > fitting) {
            int lastEnd = endLine;
            int innerY = y + this.arrowFont.getLineHeight();
            // Each candidate start line is measured in the inner area, and the window slides down
            // until the selected line's midpoint lies in the upper half or the end of the text is
            // reached; e.g. with innerH=100 a selected line spanning 120..150 has midpoint 135,
            // which is past 50, so the next start is tried.
            for (int start = firstLine; start < endLine; start++) {
                ctrl = measureTextBlock(null, x, innerY, w, innerH, start, total, heading, stagger, key, value, 0);
                int selMid = (ctrl[2] + ctrl[3]) / 2 - innerY;
                // Only windows that actually contain the selected line move firstLine and lastEnd;
                // windows without it leave the previous choice.
                if (ctrl[5] != 0) {
                    lastEnd = ctrl[1];
                    if (selMid < innerH / 2) {
                        firstLine = start;
                        break;
                    }
                    if (ctrl[4] != 0) {
                        firstLine = start;
                        break;
                    }
                    firstLine = start;
                }
            }
            // The final window's content is centred vertically in the inner area, using the bottom
            // from the last measurement.
            top = innerY + (innerH - (ctrl[0] - innerY)) / 2;
            showDown = true;
            endLine = lastEnd;
            showUp = true;
        } else if (heading.getLayout()[1] != 3) {
            if (heading.getLayout()[1] != 4) {
                top = y + (h - usedH) / 2;
            } else {
                top = y;
            }
        } else {
            top = y;
        }
        // The second pass draws with the full box height as the limit, from the start line chosen
        // above.
        measureTextBlock(g, x, top, w, h, firstLine, endLine, heading, stagger, key, value, 0);
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        if (showUp) {
            // A black square behind each arrow is centred on the canvas width; anchor 17 is
            // HCENTER|TOP for the arrow glyph.
            g.fillRect((this.width - arrowSize) / 2, y, arrowSize, arrowSize);
            key.drawChars(g, this.upArrow, (x + w) / 2, y, 17);
        }
        if (showDown) {
            int ax = (this.width - arrowSize) / 2;
            int ay = y + h - arrowSize;
            g.fillRect(ax, ay, arrowSize, arrowSize);
            key.drawChars(g, this.downArrow, (x + w) / 2, ay, 17);
        }
    }

    /** Lays out the lines firstLine..prosePs-1 of heading, drawing them when g
     *  is non-null; lines whose bit is set in skipMask are left out.
     *  The selected line uses key, the others value.
     *  stagger, if given: [0] top padding and [1] bottom padding of the
     *  selected line, [2..3] receive its bounds, [4] its widest row,
     *  [5] its indent.
     *  Returns {bottom y, next line, selected top, selected bottom,
     *  end of text reached, selected line laid out}. */
    private int[] measureTextBlock(Graphics g, int px, int py, int width, int viewHeight, int firstLine, int prosePs, MenuModel heading, int[] stagger, MenuModel key, MenuModel value, int skipMask) {
        // ctrl starts zeroed, with the bottom at py, so when nothing fits the caller sees no lines
        // used and height zero.
        int[] ctrl = new int[6];
        ctrl[0] = py;
        char[][][] doc = heading.getLines();
        int y = py;
        int i = firstLine;
        for (; i < prosePs; i++) {
            char[][] line = doc[i];
            // Lines whose bit is set in skipMask take no space and leave ctrl unchanged.
            if ((skipMask & 1 << i) != 0) {
                continue;
            }
            // Without stagger, rows are centred (HCENTER|TOP) on px+width/2; with stagger they are
            // left-aligned (LEFT|TOP).
            int align;
            if (stagger == null) {
                align = 17;
            } else {
                align = 20;
            }
            boolean selected;
            if (heading.getLayout()[1] == 3) {
                selected = i == 1;
            } else if (heading.getLayout()[1] == 4) {
                selected = i == 3;
            } else {
                selected = heading.getLayout()[2] == i;
            }
            // Each line starts one pixel below the running y; the selected line also gets
            // stagger's top padding.
            int rowTop = y + 1;
            if (selected) {
                if (stagger != null) {
                    rowTop += stagger[0];
                }
                ctrl[2] = rowTop;
            }
            for (int j = 0; j < line.length; ++j) {
                int indent;
                if (stagger != null) {
                    indent = stagger[5];
                } else {
                    indent = scaleHeightAlt(30);
                }
                int childX;
                if (stagger != null) {
                    if (selected) {
                        childX = px + indent;
                    } else {
                        childX = px;
                    }
                } else {
                    childX = px + width / 2;
                }
                if (selected) {
                    if (g != null) {
                        key.drawChars(g, line[j], childX, rowTop, align);
                    }
                    if (stagger != null) {
                        // Widest row of the selected line.
                        int innerW = key.charsWidth(line[j]);
                        stagger[4] = Math.max(stagger[4], innerW);
                    }
                    // Each row advances by the line height of the font it was drawn with, so
                    // selected and plain lines can differ in height.
                    rowTop += key.getLineHeight();
                } else {
                    if (g != null) {
                        value.drawChars(g, line[j], childX, rowTop, align);
                    }
                    rowTop += value.getLineHeight();
                }
            }
            if (selected) {
                ctrl[3] = rowTop;
                if (stagger != null) {
                    // stagger[2] leaves out the one-pixel offset that ctrl[2] includes, and the
                    // bottom padding is added after the bounds are recorded.
                    stagger[2] = y + stagger[0];
                    stagger[3] = rowTop;
                    rowTop += stagger[1];
                }
            }
            // A line is counted only when its bottom stays inside py+viewHeight; a negative
            // viewHeight turns the limit off.
            if (viewHeight >= 0 && rowTop > py + viewHeight) {
                break;
            }
            ctrl[0] = rowTop;
            ctrl[1] = i + 1;
            // A 2-pixel gap separates lines but is not added after the last requested one.
            if (i + 1 != prosePs) {
                rowTop += 2;
            }
            y = rowTop;
            if (selected) {
                ctrl[5] = 1;
            }
        }
        // End of text is flagged only when the loop ran through every line of the document without
        // breaking.
        if (i == doc.length) {
            ctrl[4] = 1;
        }
        return ctrl;
    }

    /** Table of cols columns with horizontal rules; row line is highlighted.
     *  reg holds the column edges in percent of w. Draws only when g is
     *  non-null and returns the y below the table. */
    private static int drawTable(Graphics g, String[] cells, int cols, int reserved, int line, int baseX, int y, int w, MenuModel[] pt, int[] mark, short[] reg) {
        // Every row uses the tallest font's line height; pt is indexed by column, so it needs at
        // least cols fonts.
        int cellH = 0;
        for (int ci = 0; ci < pt.length; ++ci) {
            cellH = Math.max(pt[ci].getLineHeight(), cellH);
        }
        // The top rule is light when row 0 is highlighted and dark otherwise, matching the rule
        // under each row.
        if (g != null) {
            if (0 == line) {
                g.setColor(0xBEBFA8);
            } else {
                g.setColor(0x2F2F2F);
            }
            g.drawLine(baseX, y, baseX + w, y);
        }
        y++;
        // Rows continue while a full row's first cell exists, so cells.length should be a multiple
        // of cols.
        for (int r = 0; r * cols < cells.length; ++r) {
            if (g != null) {
                if (r == line) {
                    g.setColor(0x2F2F2F);
                    g.fillRect(baseX, y, w, cellH);
                }
                for (int i = 0; i < cols; ++i) {
                    // reg needs cols+1 edges; e.g. reg {0,60,100} with w=200 gives column 0 from 0
                    // to 120 and column 1 from 120 to 200.
                    int da = reg[i] * w / 100;
                    int db = reg[i + 1] * w / 100;
                    int sx;
                    // Column anchor: RIGHT uses the right edge, HCENTER the middle.
                    if ((mark[i] & Graphics.RIGHT) != 0) {
                        sx = db;
                    } else if ((mark[i] & Graphics.HCENTER) != 0) {
                        sx = (da + db) / 2;
                    } else {
                        sx = da;
                    }
                    pt[i].drawString(g, cells[r * cols + i], sx + baseX, y, mark[i]);
                }
            }
            y += cellH;
            if (g != null) {
                // The rule under row r is light when it borders the highlighted row, either as its
                // bottom (r==line) or its top (r+1==line).
                if (r != line && (r + 1) != line) {
                    g.setColor(0x2F2F2F);
                } else {
                    g.setColor(0xBEBFA8);
                }
                g.drawLine(baseX, y, baseX + w, y);
            }
            y++;
        }
        // The height used is one pixel for the top rule plus cellH+1 per row; e.g. three rows with
        // cellH 10 return y+34.
        return y;
    }

    /** Label/value lines. In each paragraph the row holding the first ':'
     *  is split there: the label goes left, the rest right-aligned; rows
     *  after it are right-aligned, rows before it (or all rows without a
     *  ':') left-aligned. Draws only when g is non-null and returns the
     *  y below the text. */
    private static int drawKeyValueLines(Graphics g, int px, int y, int width, char[][][] doc, int firstLine, int prosePs, MenuModel heading, MenuModel key, boolean selected) {
        // In selected mode a 1-pixel dark rule is drawn at the top and after every paragraph, each
        // taking one pixel.
        if (selected) {
            if (g != null) {
                g.setColor(0x2F2F2F);
                g.fillRect(px, y, width, 1);
            }
            y++;
        }
        for (int i = firstLine; i < prosePs; ++i) {
            int sepAt;
            int row;
            char[][] line = doc[i];
            int sepRow = -1;
            sepAt = -1;
            // The search stops at the first row holding ':'; when no row has one, sepAt ends as -1
            // and every row goes left-aligned.
            for (int r = 0; r < line.length; ++r) {
                String text = new String(line[r]);
                sepAt = text.indexOf(":");
                if (sepAt >= 0) {
                    sepRow = r;
                    break;
                }
            }
            y++;
            for (row = 0; row < line.length; ++row) {
                if (sepAt < 0 || sepRow > row) {
                    if (g != null) {
                        heading.drawChars(g, line[row], px, y, 20);
                    }
                    y += heading.getLineHeight();
                    continue;
                }
                if (sepRow < row) {
                    if (g != null) {
                        key.drawChars(g, line[row], px + width, y, 24);
                    }
                    y += heading.getLineHeight();
                    continue;
                }
                if (sepRow == row) {
                    if (g != null) {
                        // The label is drawn without the colon and the value starts just after it;
                        // e.g. "HP:120" gives sepAt 2, "HP" left at px and "120" right-aligned at
                        // px+width (anchor 24 is RIGHT|TOP).
                        heading.drawSubChars(g, line[row], 0, sepAt, px, y, 20);
                        key.drawSubChars(g, line[row],
                              sepAt + ":".length(),
                              line[row].length - (sepAt + ":".length()),
                              px + width, y, 24);
                    }
                    // The split row advances by the taller of the two fonts, while the
                    // right-aligned rows after it advance by heading's line height.
                    y += Math.max(heading.getLineHeight(), key.getLineHeight());
                }
            }
            y += 2;
            if (selected) {
                if (g != null) {
                    g.setColor(0x2F2F2F);
                    g.fillRect(px, y, width, 1);
                }
                y++;
            }
        }
        return y;
    }

    /** Wraps a text into rows no wider than lineW. If arena is non-empty,
     *  each "$" followed later by a digit n is first replaced by arena[n].
     *  '\u0082' and '\u200b' mark optional break points, '\u00ad' a break
     *  point that gets a '-'; none of them is kept in the output. */
    public static char[][] wrapText(MenuModel heading, char[] line, int lineW, char[][] arena) {
        // Substitution runs only when arena has entries; a null or empty arena leaves the input as
        // it is.
        if (arena != null) {
            if (arena.length > 0) {
                int copyFrom = 0;
                int len = line.length;
                StringBuffer sb = new StringBuffer();
                boolean dollar = false;
                for (int i = 0; i < len; ++i) {
                    char c = line[i];
                    if (c == '$') {
                        dollar = true;
                    } else if (!dollar
                               || c < '0' || c > '9'
                               || (c - '0') >= arena.length) {
                    } else {
                        // The text up to the character before the digit is copied, then the arena
                        // entry; e.g. "a $1 b" with arena[1]="X" copies "a " at i=3, appends "X",
                        // sets copyFrom to 4 and gives "a X b".
                        int gapLen = i - 1 - copyFrom;
                        int sVal = c - '0';
                        if (line.length != 0) {
                            sb.append(line, copyFrom, gapLen);
                        }
                        char[] sc = arena[sVal];
                        if (sc.length != 0) {
                            sb.append(sc, 0, sc.length);
                        }
                        copyFrom = i + 1;
                        dollar = false;
                    }
                }
                int gapLen = len - copyFrom;
                if (line.length != 0) {
                    sb.append(line, copyFrom, gapLen);
                }
                line = new char[sb.length()];
                if (sb.length() != 0) {
                    sb.getChars(0, sb.length(), line, 0);
                }
            }
        }
        int n = line.length;
        Vector result = new Vector(10);
        // An empty input gives exactly one empty row.
        if (line.length == 0) {
            result.addElement(line);
        } else {
            int i = 0;
            int fallbackEnd = 0;
            StringBuffer cur = new StringBuffer();
            int lineStart = 0;
            int lastGapI = 0;
            for (i = 0; i < n; ++i) {
                boolean emit_paragraph;
                char c = line[i];
                emit_paragraph = false;
                // cur holds the current row's visible characters; newlines and the three break
                // marks are never appended.
                if (c != '\n'
                    && c != '\u0082'
                    && c != '\u200b'
                    && c != '\u00ad') {
                    cur.append(c);
                }
                // The row is checked at every space, at a newline and at the last character.
                if (c == ' ' || i == n - 1 || c == '\n') {
                    int word_len = cur.length();
                    // A trailing space is not counted when the row's width is measured.
                    if (c == ' ') {
                        --word_len;
                    }
                    char[] word = new char[word_len];
                    if (word_len != 0) {
                        cur.getChars(0, word_len, word, 0);
                    }
                    if (heading.subCharsWidth(word, 0, word_len) > lineW) {
                        // With no earlier space in this row, the scan goes back from i over the
                        // row's characters looking for a break mark; carried counts the visible
                        // characters passed, which are dropped from cur if the break is taken.
                        if (lastGapI == 0) {
                            boolean hyphenated = false;
                            int carried = 0;
                            for (int j = 0; j < i - lineStart - lastGapI; ++j) {
                                if (line[i - j] == '\u0082'
                                    || line[i - j] == '\u200b'
                                    || line[i - j] == '\u00ad') {
                                    // At an optional break the row is cut when the prefix fits; i
                                    // moves back to the mark, so reading goes on just after it.
                                    if (line[i - j] != '\u00ad') {
                                        if (heading.subCharsWidth(word, 0, cur.length() - carried)
                                            <= lineW) {
                                            hyphenated = true;
                                            i -= j;
                                            cur.delete(cur.length() - carried, cur.length());
                                            break;
                                        }
                                    } else {
                                        // At a soft hyphen the prefix must fit with room for a
                                        // '-', which is then added to the row.
                                        char[] pchar = new char[] { '-' };
                                        if (lineW
                                            - heading.subCharsWidth(pchar, 0, pchar.length)
                                            >= heading.subCharsWidth(word, 0, cur.length() - carried)) {
                                            hyphenated = true;
                                            cur.delete(cur.length() - carried, cur.length());
                                            i -= j;
                                            cur.append('-');
                                            break;
                                        }
                                    }
                                } else {
                                    ++carried;
                                }
                            }
                            // When no mark gives a fitting break, the row is cut at the first
                            // length whose prefix is wider than lineW, and i is rewound so the cut
                            // characters are read again into the next row.
                            if (!hyphenated) {
                                for (int j = lastGapI; j < cur.length() - fallbackEnd - 1; ++j) {
                                    if (heading.subCharsWidth(word, 0, j) > lineW) {
                                        cur.delete(j - 1, i - lineStart + 1);
                                        i = lineStart + (j - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // With an earlier space in the row, reading goes back to that space
                            // and the row is cut at fallbackEnd, the row length before the space.
                            i = lastGapI;
                            cur.delete(fallbackEnd, cur.length());
                        }
                        emit_paragraph = true;
                    } else if (i != n - 1 && c != '\n') {
                        fallbackEnd = cur.length() - 1;
                        lastGapI = i;
                    } else {
                        emit_paragraph = true;
                    }
                }
                // Emitting a row resets the fallback state and lineStart, so the next row measures
                // from the following character.
                if (emit_paragraph) {
                    int paragraphLength = cur.length();
                    char[] paragraph = new char[paragraphLength];
                    if (paragraphLength != 0) {
                        cur.getChars(0, paragraphLength, paragraph, 0);
                    }
                    fallbackEnd = 0;
                    cur = new StringBuffer();
                    result.addElement(paragraph);
                    lineStart = i + 1;
                    lastGapI = 0;
                }
            }
        }
        char[][] text = new char[result.size()][];
        for (int i = 0; i < result.size(); ++i) {
            text[i] = (char[]) result.elementAt(i);
        }
        return text;
    }

    // Entries in idx are 7 ints each. Between an entry and the next later
    // entry of its paired track moving the same way, extra entries are
    // appended along the tiles; with countOnly set they are only counted.
    // Returns the new entry count.
    private final int expandEvents(int[] idx, int tr, boolean countOnly) {
        int total = tr;
        for (int t1 = 0; t1 < tr - 1; ++t1) {
            int b1 = t1 * 7;
            int ch1 = idx[b1];
            // An event has a paired channel (track+21) only when its track is positive and the
            // event is not already on that paired channel.
            int track = MenuModel.getTrack(ch1);
            int pairCh = -1;
            if (track <= 0 || (track + 21) == ch1) {
            } else {
                pairCh = track + 21;
            }
            if (pairCh < 0) {
                continue;
            }
            // Positions are 13-bit fixed point (shifted left by 13, divided by 8192 on output),
            // and step is the pair sprite's advance per entry.
            int step = sprites[pairCh].getStep(false);
            int nt = idx[b1 + 3];
            int ns   = idx[b1 + 2];
            int dir1 = idx[b1 + 1];
            // Find the nearest later same-track event in the same direction.
            int lastPs = 0;
            int lastPx = -1;
            // The target is the first later event on the paired channel whose direction has the
            // same sign (the product is positive).
            for (int j = t1 + 1; j < tr; ++j) {
                int b2 = j * 7;
                if (idx[b2] == pairCh && idx[b2 + 1] * dir1 > 0) {
                    lastPx = idx[b2 + 3];
                    lastPs = idx[b2 + 2] << 13;
                    break;
                }
            }
            if (lastPx < 0) {
                continue;
            }
            int zFloor = -1;
            // The walk goes forward from the source position; when w passes the tile width it
            // moves to the next tile and keeps the remainder.
            int zOff = tileWidths[nt];
            for (int w = ns << 13; ; w += step) {
                if (nt == lastPx && w >= lastPs) {
                    break;
                }
                if (w > zOff) {
                    ++nt;
                    w -= zOff;
                    zOff = tileWidths[nt];
                }
                int c = curveRadius[nt];
                // The threshold follows the direction; e.g. dir1=1 gives 32768/30 = 1092.
                int kTr = (dir1 << 15) / 30;
                // A curved tile is skipped when subtracting the threshold zeroes or flips its
                // sign; with kTr 1092, c=500 is skipped, while c=2000, c=-500 and c=0 each emit an
                // entry.
                if (c != 0 && !(c < 0 && c - kTr < 0)
                           && !(c > 0 && c - kTr > 0)) {
                    continue;
                }
                ++total;
                // With countOnly set, nothing is written to idx and only the count comes back.
                if (!countOnly) {
                    int bi = total * 7;
                    idx[bi + 2] = w / 8192;
                    idx[bi + 1] = dir1;
                    idx[bi + 3] = nt;
                    idx[bi    ] = pairCh;
                    // Slot 4 links each new entry to the one made before it for the same source
                    // event, and the first link is -1.
                    idx[bi + 4] = zFloor;
                    zFloor = total;
                }
            }
        }
        return total;
    }

    private void drawClock(Graphics g, int secs, int sx, int y,
                           int anchor, boolean leadingZero, MenuModel grid) {
        // The widest digit sets a fixed cell width, so the clock does not shift as its digits
        // change.
        int wd = 0;
        for (char d = '0'; d <= '9'; ++d) {
            charBuffer[0] = d;
            int w = grid.subCharsWidth(charBuffer, 0, 1);
            if (w > wd) {
                wd = w;
            }
        }
        // Without a leading zero the first digit is skipped.
        int startIdx = (leadingZero ? 0 : 1);
        charBuffer[0] = ':';
        int cw = grid.subCharsWidth(charBuffer, 0, 1);
        charBuffer[0] = '.';
        int dw = grid.subCharsWidth(charBuffer, 0, 1);
        char[] mm = formatTime(secs, charBuffer, leadingZero);
        int digitCount = 6 - startIdx;
        // Width is the digit cells plus the ':' and '.' widths plus one pixel per digit and one
        // more; e.g. six digits of width 5 with separators of width 2 give 30+2+2+6+1 = 41.
        int neededW  = digitCount * wd + dw + cw + digitCount + 1;
        // For a centred anchor the start moves left by half the width, and for a right anchor by
        // the full width; each character is then drawn with anchor 6 (LEFT|VCENTER).
        if ((anchor & Graphics.HCENTER) != 0) {
            sx -= neededW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            sx -= neededW;
        }
        // Characters 2 and 5 are the ':' and '.' separators.
        for (int i = startIdx; i < 8; ++i) {
            // Each character gets its own cell, and the separators advance by their own width
            // instead of the digit width.
            grid.drawSubChars(g, mm, i, 1, sx, y, 6);
            if (i == 2) {
                sx += cw + 1;
            } else if (i == 5) {
                sx += dw + 1;
            } else {
                sx += wd + 1;
            }
        }
    }

    /** Splits or wraps a text for display: type selects the width used,
     *  type 13 splits at commas into five parts, and some modes wrap to
     *  the body area or not at all. */
    public final char[][] layoutText(char[] text, char[][] args, int type, int mode, MenuModel font, boolean indented) {
        int indent;
        // The indent is subtracted from the wrap width only in the cases that use it, making room
        // for an indented first column.
        if (indented) {
            indent = scaleHeightAlt(30);
        } else {
            indent = 0;
        }
        // Modes 4, 17, 19 and 20 wrap to the body rectangle, with mode 4 passed on to
        // computeBodyRect; modes 22 and 23 never wrap, so only newlines break rows.
        if (mode != 4 && mode != 17 && mode != 20 && mode != 19) {
            if (mode != 22 && mode != 23) {
                switch (type) {
                    case 1:
                        {
                            // computeBodyRect fills counts, and index 2 is the width the text
                            // wraps to.
                            computeBodyRect(null, null, counts, false, false);
                            return wrapText(font, text, counts[2] - indent - 1, args);
                        }
                    case 2:
                    case 9:
                    case 15:
                    case 17:
                        {
                            computeBodyRect(null, null, counts, false, false);
                            return wrapText(font, text, counts[2], args);
                        }
                    case 13:
                        {
                            // Always five parts: each ends at the next comma and the last one
                            // found takes the rest of the text.
                            char[][] parts = new char[5][];
                            String s = new String(text);
                            int from = 0;
                            for (int i = 0; i < 5; i++) {
                                int indexOf = s.indexOf(44, from);
                                if (indexOf >= 0) {
                                    parts[i] = s.substring(from, indexOf).toCharArray();
                                } else {
                                    parts[i] = s.substring(from).toCharArray();
                                }
                                from = indexOf + 1;
                            }
                            return parts;
                        }
                    case 14:
                        {
                            computeBodyRect(null, null, counts, false, false);
                            // Type 14 leaves a scaled margin of 6 on each side of the body width.
                            return wrapText(font, text, counts[2] - 2 * scaleHeightAlt(6), args);
                        }
                    default:
                        // Any other type wraps to the canvas width minus two line heights of the
                        // font.
                        return wrapText(font, text, this.width - (font.getLineHeight() << 1), args);
                }
            }
            return wrapText(font, text, Integer.MAX_VALUE, args);
        }
        int[] rect = counts;
        boolean modeFour;
        if (mode != 4) {
            modeFour = false;
        } else {
            modeFour = true;
        }
        computeBodyRect(null, null, rect, modeFour, false);
        return wrapText(font, text, counts[2] - indent - 1, args);
    }
}
