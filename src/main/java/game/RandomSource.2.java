package game;

public final class RandomSource extends BaseScreen implements Runnable, Selectable {

    public int stage;

    private char[][] labels;

    private char[][] labels2;

    private char[] title;

    private char[][] footerLines;

    private int hintIndex;

    private int focusIndex2;

    private int headerHeight;

    private int availableWidth;

    private MenuModel font;

    /**
     * Builds the menu for the current state and sets availableWidth, the scroll slot and
     * headerHeight from it.
     */
    public final MenuModel layout(int key) {
        MenuModel menu = null;
        int state = getCurrentState();
        int previousType = ((GameCanvasBase) this).currentMenu.getType();
        if (state != 1 && state != 3 && state != 4 && state != 5 && state != 6 && state != 15 && state != 16) {
            if (state == 7) {
                menu = ((GameCanvasBase) this).buildStateMenu(key);
            } else if (state == 14) {
                ((GameCanvasBase) this).addMenuRow(2, -3, ((GameCanvasBase) this).createTextBlock(7, this.labels2, 0), -3, -3, null, null);
                ((GameCanvasBase) this).addMenuEntry(2, 0, ((GameCanvasBase) this).createTextBlock(62, this.labels, 1), null, -1);
                menu = ((GameCanvasBase) this).takeMenu();
            }
        } else {
            menu = this.buildMenu(key);
        }
        switch (menu.getType()) {
            case -9:
            case -8: {
                int headerSize = 0;
                if (menu.getHeaderLines() != null) {
                    headerSize = this.font.getLineHeight() * menu.getHeaderLines().length + 3 * menu.getHeaderLines().length;
                }
                int footerSize = 0;
                if (menu.getType() == -9) {
                    footerSize = this.footerLines.length * (this.font.getLineHeight() + 3);
                }
                // Vertical space left below the 320 that getHeight returns. With lineHeight 12,
                // two header lines (30) and three footer lines (45): 320-30-12-45 = 233.
                this.availableWidth = 320 - headerSize - this.font.getLineHeight() - footerSize;
                break;
            }
            case -7:
            case -6:
            case -5:
            case -2: {
                int headerSize = 0;
                if (menu.getHeaderLines() != null) {
                    headerSize = this.font.getLineHeight() * menu.getHeaderLines().length + 3 * menu.getHeaderLines().length;
                }
                this.availableWidth = 320 - headerSize - this.font.getLineHeight();
                break;
            }
            case -4:
            case -3: {
                int headerSize = 0;
                if (menu.getHeaderLines() != null) {
                    // Subtracts the gap after the last header line, so two lines of height 12 take
                    // 27, not 30.
                    headerSize = this.font.getLineHeight() * menu.getHeaderLines().length + 3 * menu.getHeaderLines().length - 3;
                }
                this.availableWidth = 320 - this.font.getLineHeight() - headerSize;
                break;
            }
            default:
                break;
        }

        // Scroll state is reset unless the previous menu type was -1, -2, -5 or -6.
        if (previousType != -1 && previousType != -2 && previousType != -5 && previousType != -6) {
            ((GameCanvasBase) this).resetScroll();
        }

        if (menu.getType() != -1 && menu.getType() != -2 && menu.getType() != -5 && menu.getType() != -6) {
            int margin = this.font.getLineHeight() << 1;
            int usable = this.availableWidth - margin;
            int itemCount = menu.getItemCount();
            int rowHeight = this.font.getLineHeight() + 3;
            ((GameCanvasBase) this).scrollDepth = Math.min(((GameCanvasBase) this).scrollDepth + 1, 4);
            // each scroll slot holds 8 shorts
            int slot = ((GameCanvasBase) this).scrollDepth << 3;
            if (rowHeight != 0) {
                // Keys 49, 48, 34 and 9 get one more visible row. With usable 209 and rowHeight
                // 15, that is 13 rows instead of 12.
                int adjust = key != 49 && key != 48 && key != 34 && key != 9 ? 1 : 0;
                // Slot+2 stores itemCount minus visibleRows, which is negative when every item
                // fits.
                short visibleRows = (short) (usable / rowHeight - adjust);
                ((GameCanvasBase) this).scrollStack[slot + 1] = visibleRows;
                ((GameCanvasBase) this).scrollStack[slot + 2] = (short) (itemCount - visibleRows);
            } else {
                ((GameCanvasBase) this).scrollStack[slot + 2] = 0;
                ((GameCanvasBase) this).scrollStack[slot + 1] = 0;
            }

            ((GameCanvasBase) this).scrollStack[slot + 3] = (short) rowHeight;
            ((GameCanvasBase) this).scrollStack[slot + 4] = (short) itemCount;
            ((GameCanvasBase) this).scrollStack[slot] = 0;
            ((GameCanvasBase) this).scrollStack[slot + 5] = 0;
            ((GameCanvasBase) this).scrollStack[slot + 7] = 0;
            ((GameCanvasBase) this).scrollStack[slot + 6] = 0;
        }

        int maxWidth = 0;
        int type = menu.getType();
        // Types -7 to -9 measure a whole row, with 6 px between cells (40 and 30 give 76). Other
        // types use the widest single cell.
        if (type > -7 || type < -9) {
            for (int row = 0; row < menu.getRows().length; ++row) {
                for (int col = 0; col < menu.getRows()[row].length; ++col) {
                    maxWidth = Math.max(maxWidth, this.font.getTextWidth(menu.getRows()[row][col], menu.getRows()[row][col].length));
                }
            }
        } else {
            for (int row = 0; row < menu.getRows().length; ++row) {
                int count = menu.getRows()[row].length;
                int rowWidth = 0;

                for (int col = 0; col < count; ++col) {
                    rowWidth += this.font.getTextWidth(menu.getRows()[row][col], menu.getRows()[row][col].length);
                    if (col != count - 1) {
                        rowWidth += 6;
                    }
                }

                maxWidth = Math.max(maxWidth, rowWidth);
            }
        }

        // headerHeight holds the widest measured text.
        this.headerHeight = maxWidth;
        // Key 5 pushes state 5 unless that is already the state.
        if (key == 5 && state != 5) {
            this.setStackTop(5);
        }

        return menu;
    }

    public final void setOffset(int hintIndex, int focusIndex2) {
        this.hintIndex = hintIndex;
        this.focusIndex2 = focusIndex2;
        ((GameCanvasBase) this).notifyEvent(22);
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * For 3, "Foo" and 50 this returns "3 Foo" and "50".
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

    public int getHeight() {
        return 320;
    }

}
