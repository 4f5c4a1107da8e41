package game;

import javax.microedition.lcdui.Graphics;

public final class RandomSource extends GameBase implements Runnable, GameListener {
    public boolean confirmed;
    public int inputValue;
    private int headerHeight;
    private int[] highScores;
    private int focusIndex;
    private int phase;
    private int padding;
    private int queueHead;
    private int counter;
    private PackFile bigFont;
    private int bonusAward;
    private int dropTimer;
    private int labelCount;
    private int animFrame;
    private int buttonWidth;
    private int bounceDir;
    private boolean rising;
    private int dragThreshold;
    private int hitStreak;
    private int idleTicks;
    private int frameDelay;
    private int answerCount;
    private RankingData[][] spriteGrid;
    private int direction;
    private int nudgeOffset;
    private int comboCount;
    private char[] title;
    private int[] pairA;
    private int[] pairB;
    private int[] limits;
    private boolean moveCapped;
    private boolean bonusPending;
    private int activeSide;
    public int cursorY2;
    public int cursorX;
    public int cursorY;
    public int activeIndex;
    public int cellIndex;
    public MoveChooser[] entries;
    public int mode;
    public RankingData carrier;
    public RankingData[][] cellGrid;
    public RankingData activeReel;
    public RankingData cursor;
    public RankingData hud;
    public int stage;
    public boolean airborne;
    public int cheats;
    public int pageCount;
    public boolean finished;
    public boolean falling;
    public int aimMode;
    public int cursorX2;
    public int pendingKey;
    public int columnCount;
    public int progress;

    // 30.0 in 16.16 fixed point
    private static final int LAND_LIMIT = 1966080;
    /**
     * Combo count at which tickPhase ends the phase even without a hit.
     */
    private static final int MIN_COMBO = 8;

    private void tickPhase() {
        if (stage == 14 || stage == 6 || stage == 5) {
            carrier.setSide(activeSide);
            updateSprites(1);
            int r0c0H = getSpriteA().x;
            int r0c2VFlip = getSpriteA().z;
            int r1c2H = getSpriteB().x;
            int r1c2VFlip = getSpriteB().z;
            int r2c2H = getSpriteC().x;
            int r2c2VFlip = getSpriteC().z;
            int xCheck = 0;
            if (cheats != 1) {
                // Odd columns test a segment along the first axis and even columns test one along
                // the second. The two ifs below use opposite parity, so exactly one fills
                // pairA/pairB.
                boolean isZeroCol = (columnCount & 1) == 0;
                computeLimits(isZeroCol, true);
                if ((columnCount & 1) != 0) {
                    // The segment is 60.0 long, centred on the sprite, e.g. r0c2VFlip = 2.0 gives
                    // -32.0 .. 28.0.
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
                // A false result (no segment reaching into the box) counts as a hit.
                if (!segmentsClear(limits[0], limits[1], limits[2], limits[3], pairA, pairB)) {
                    xCheck = 1;
                } else {
                    xCheck = 0;
                }
            }
            int yRotated = 0;
            // With cheats == 1, the segment joins sprites B and C instead, and the box is not
            // inset.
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
            // finished, or airborne, finished and blocked, or if the reel is incomplete. Otherwise
            // the phase becomes 4 and the state 20.
            if (xCheck != 0 || yRotated != 0 || comboCount >= MIN_COMBO) {
                if (airborne && !isFinished() || airborne && isFinished() && entries[activeIndex].blocked || !activeReel.isComplete()) {
                    int tx = RankingData.toScreen(cellGrid[2][0].x) >> 16;
                    // Every two columns raise the target by 32 pixels, e.g. columnCount 5 gives
                    // -64, shifted into 16.16 before toScreen.
                    int ty = RankingData.toScreen(cellGrid[2][0].y + ((columnCount >> 1) * -32 << 16)) >> 16;
                    activeReel.placeAt(columnCount, cellIndex, tx, ty);
                    onStateChange(7);
                    return;
                }
                phase = 4;
                onStateChange(20);
                return;
            }
            if (airborne && idleTicks >= frameDelay) {
                onStateChange(7);
            }
            if (stage == 6 || stage == 14) {
                if (answerCount != 1) {
                    int lead = animFrame << 16;
                    // This applies when r0c2VFlip and animFrame have the same sign (zero matches
                    // either sign).
                    if ((r0c2VFlip <= 0 && lead <= 0 || r0c2VFlip >= 0 && lead >= 0) && answerCount == 3 && !canMoveOn()) {
                        answerCount = 1;
                    }
                } else {
                    // Once the offset passes 7.0 in either direction, state 5 starts. Direction is
                    // -1, except in mode 5.
                    int lead = 7 << 16;
                    if (r0c2VFlip >= lead || r0c2VFlip <= -lead) {
                        direction = -1;
                        if (mode == 5) {
                            direction = 1;
                        }
                        onStateChange(5);
                    }
                }
            }
            positionSprite(activeReel.rows[columnCount].cells[cellIndex], -32, 0);
            updatePiece();
            updateHitBox();
        }
    }

    public final void onEvent(int i) {
        // Event 22 is handled the same way in every stage.
        if (i == 22) {
            handleBack();
            return;
        }
        switch (stage) {
            case 3: {
                int action = 0;
                switch (i) {
                    case 14:
                        if (activeReel.getCurrentCell().kind != 3) {
                            onStateChange(6);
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
                    case 21:
                        if (activeReel.getCurrentCell().kind != 3) {
                            // The score is capped at 27, and going over it makes the player
                            // airborne unless finished. cursorY keeps the capped value even when
                            // the hud lock later forces cursorX to 13.
                            cursorX = activeReel.computeScore(2, columnCount, cellIndex, resolveMenuState(1));
                            if (cursorX > 27) {
                                cursorX = 27;
                                if (!isFinished()) {
                                    airborne = true;
                                }
                            }
                            cursorY = cursorX;
                            onStateChange(11);
                            if (hud.locked) {
                                cursorX = 13;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (action != 0) {
                    int column = columnCount;
                    int cell = cellIndex;
                    int newMode = mode;
                    int side = (column & 1) != 0 ? 1 : 0;
                    int heading = carrier.headings[side];
                    boolean reversed = carrier.isReversed(side);
                    int oldScroll = activeReel.scrollRow;
                    int step = 1;
                    // A step of -1 reverses which way actions 1 and 2 walk through the three
                    // cells.
                    if (reversed && heading == 3 || !reversed && heading == 11) {
                        step = -1;
                    }
                    switch (action) {
                        case 1:
                            // Within cells 0..2, an occupied neighbour is jumped over if the cell
                            // beyond it is free. The first press that needs a new facing only
                            // turns (mode 2), unless the heading is 3. Moving past the end with
                            // the facing already set queues a command instead.
                            if (cell - step < 3 && cell - step >= 0) {
                                if (activeReel.rows[column].cells[cell - step].isOccupied()) {
                                    int jump = cell - (step << 1);
                                    if (jump < 3 && jump >= 0) {
                                        if (!activeReel.rows[column].cells[jump].isOccupied()) {
                                            if (newMode != 2 && heading != 3) {
                                                newMode = 2;
                                                break;
                                            }
                                            cell = jump;
                                            break;
                                        }
                                        if (newMode == 2) {
                                            queueCommand(1);
                                            break;
                                        }
                                        newMode = 2;
                                        break;
                                    }
                                    if (newMode != 2) {
                                        newMode = 2;
                                        break;
                                    }
                                    queueCommand(1);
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
                                queueCommand(1);
                                break;
                            }
                            newMode = 2;
                            break;
                        case 2:
                            // This is the mirror of action 1, using mode 5, heading 11 and
                            // queueCommand(-1).
                            if (cell + step < 3 && cell + step >= 0) {
                                if (activeReel.rows[column].cells[cell + step].isOccupied()) {
                                    int jump = cell + (step << 1);
                                    if (jump < 3 && jump >= 0) {
                                        if (!activeReel.rows[column].cells[jump].isOccupied()) {
                                            if (newMode != 5 && heading != 11) {
                                                newMode = 5;
                                                break;
                                            }
                                            cell = jump;
                                            break;
                                        }
                                        if (newMode == 5) {
                                            queueCommand(-1);
                                            break;
                                        }
                                        newMode = 5;
                                        break;
                                    }
                                    if (newMode == 5) {
                                        queueCommand(-1);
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
                                queueCommand(-1);
                                break;
                            }
                            newMode = 5;
                            break;
                        case 3:
                            // Columns cycle through 0..rowCount-2, so row rowCount-1 is never
                            // selected here.
                            if (column == activeReel.rowCount - 2) {
                                column = 0;
                            } else {
                                column++;
                            }
                            cell = probeMove(column);
                            break;
                        case 4:
                            if (column == 0) {
                                column = activeReel.rowCount - 2;
                            } else {
                                column--;
                            }
                            cell = probeMove(column);
                            break;
                        default:
                            break;
                    }
                    mode = newMode;
                    cellIndex = cell;
                    updateScroll2(column);
                    // Only a change of the visible scroll row needs a full redraw.
                    if (oldScroll != activeReel.scrollRow) {
                        refreshDisplay();
                    }
                    refreshCursor();
                    updatePiece();
                    return;
                }
                return;
            }
            case 6:
                if (i != 14) {
                    int i2 = 0;
                    switch (cheats) {
                        case 0:
                            switch (i) {
                                case 15:
                                    i2 = 1;
                                    if (answerCount == -1 && !canMoveOn()) {
                                        answerCount = 1;
                                    } else if (answerCount != 1) {
                                        answerCount = 3;
                                    }
                                    popState();
                                    idleTicks++;
                                    break;
                                case 16:
                                    // Once answerCount is 1, key 16 leaves i2 at 0, and the scroll
                                    // and score are still refreshed.
                                    if (answerCount != 1) {
                                        answerCount = 2;
                                        idleTicks++;
                                        i2 = -1;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            updateScroll(i2);
                            // Integer halving, e.g. hitStreak 1 gives animFrame 0, which is then
                            // reset to 1 with phase 1. With hitStreak 0, phase becomes 0.
                            // Otherwise phase is left as it was.
                            animFrame = hitStreak / 2;
                            cursorX = activeReel.computeScore(getPhaseIndex(), columnCount, cellIndex, resolveMenuState(answerCount));
                            resolvePiece();
                            prepareLanding();
                            onStateChange(14);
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
                        case 1:
                            if (i != 14) {
                                boolean z = focusIndex != i;
                                focusIndex = i;
                                startAction(1, z);
                                return;
                            }
                            onStateChange(3);
                            refreshDisplay();
                            return;
                        default:
                            return;
                    }
                }
                onStateChange(3);
                refreshDisplay();
                updatePiece();
                return;
            case 8:
                switch (i) {
                    case 14:
                        bonusPending = true;
                        updateCursorPosition();
                        onStateChange(13);
                        return;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        stepCursor(i);
                        updateCursorPosition();
                        hud.refresh();
                        return;
                    case 21:
                        updateCursorPosition();
                        onStateChange(13);
                        return;
                    default:
                        return;
                }
            case 12:
                if (i == 14) {
                    onStateChange(9);
                    if (!isFinished()) {
                        entries[0].awardScore(columnCount, cellIndex, true);
                        return;
                    }
                    return;
                }
                if (i != 16 && i != 15) {
                    return;
                }
                onStateChange(13);
                return;
            case 16:
                // Any event clears the entry's effect. Events other than 14 are then handled again
                // after switching to state 3.
                entries[activeIndex].active = false;
                if (i == 14) {
                    onStateChange(6);
                    return;
                }
                onStateChange(3);
                onEvent(i);
                return;
            case 19:
                if (i == 14) {
                    // A pendingKey of -1 or less means no key is stored. A stored key is replayed
                    // once and then cleared.
                    if (pendingKey <= -1) {
                        advanceLevel();
                        return;
                    }
                    onKey(pendingKey);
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
        int length = xs.length;
        // Each segment reads xs[start] and xs[start + 1]. With the two-element pair arrays filled
        // in tickPhase, only the segment at index 0 is tested.
        for (int start = 0; start < length; start += 3) {
            int xa = xs[start];
            int ya = ys[start];
            int end = start + 1;
            int xb = xs[end];
            int yb = ys[end];
            int codeA = outCode(xa, ya, x0, x1, y1, y0);
            int codeB = outCode(xb, yb, x0, x1, y1, y0);
            // This is true whenever at least one endpoint has code 0, so it is the same as codeA
            // == 0 || codeB == 0.
            if (codeA == 0 && codeB == 0 || codeA == 0 && codeB != 0 || codeA != 0 && codeB == 0) {
                return true;
            }
            if ((codeA & codeB) != 0) {
                return false;
            }
            // Vertical and horizontal segments are clipped without a slope. For a vertical segment
            // xb - xa would be 0 in fixedDiv, and for a horizontal one the slope would be 0 and is
            // later used as a divisor.
            if (xa != xb) {
                if (ya != yb) {
                    // The slope is dy/dx in 16.16. Clipping to x0 or x1 uses y = slope * dx + y,
                    // and clipping to y0 or y1 uses x = dy / slope + x.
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
                    // The B endpoint is clipped from the already clipped A endpoint, not from the
                    // original one.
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
            // Each endpoint is clipped only once. If the result is still neither accepted nor
            // rejected, the loop moves on, and running out of segments returns false.
            int clippedA = outCode(xa, ya, x0, x1, y1, y0);
            int clippedB = outCode(xb, yb, x0, x1, y1, y0);
            if (clippedA == 0 && clippedB == 0 || clippedA == 0 && clippedB != 0 || clippedA != 0 && clippedB == 0) {
                return true;
            }
            if ((clippedA & clippedB) != 0) {
                return false;
            }
        }
        return false;
    }

    public final int drawLines(Graphics graphics, PackFile font, char[][] lines, int x, int y, int width, int first, int maxLines, boolean centered, int spacing) {
        int length = lines.length;
        for (int drawn = 0; first < length && drawn < maxLines; drawn++) {
            int lineX;
            if (centered) {
                // Centres the line inside width, e.g. width 100 and text 40 gives x + 30.
                lineX = x + (width - font.stringWidth(lines[first], lines[first].length) >> 1);
            } else {
                lineX = x;
            }
            // Anchor 20 is TOP | LEFT.
            font.drawChars(graphics, lines[first], lines[first].length, lineX, y, 20);
            first++;
            y += font.getHeight() + spacing;
        }
        // Returns the y just below the last line drawn. Drawing stops at the end of lines or after
        // maxLines lines.
        return y;
    }

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean hideArrow) {
        graphics.setColor(0);
        // Filling one pixel larger first leaves a one-pixel black border around the fill.
        graphics.fillRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(7104353);
        graphics.fillRect(x, y, width, height);
        RankingData edge = RankingData.frameEdge;
        RankingData side = RankingData.frameSide;
        RankingData corner = RankingData.frameCorner;
        // The decoration is drawn only when all three images are present. The edge image gives the
        // top edge from its upper half and the bottom edge from its lower half. The side image
        // gives the left and right halves, and the corner image gives one quadrant per corner.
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
        if (!hideArrow && RankingData.scrollArrow != null) {
            // Anchor 17 is TOP | HCENTER, so the arrow is centred on x 120 at the frame's bottom.
            RankingData.scrollArrow.draw(graphics, 120, y + height - 1, 17);
        }
    }

    // Sets the depth of rows from..to, bouncing through the depth table.
    private void layoutRows(int from, int to, int depthIndex, int step, int spread) {
        for (; from <= to; from++) {
            activeReel.rows[from].z = RankingData.laneDepths[depthIndex];
            int next = depthIndex + step;
            // depthIndex stays within 2 - spread .. 2 + spread. With spread 1 and start 2, step 1,
            // the rows get indices 2, 3, 2, 1, 2, 3.
            if (next < 2 - spread || next > spread + 2) {
                step = -step;
            }
            depthIndex += step;
        }
        cursor.x = 0;
        // The cursor takes the selected row's depth only when cursorX is at least 24.
        if (cursorX >= 24) {
            cursor.x = activeReel.rows[columnCount].z;
        }
    }

    /**
     * Fills limits[0..3] as a box in 16.16: x range limits[0]..limits[1] and y range
     * limits[3]..limits[2], as passed to segmentsClear. The long axis spans 30.0 and the short
     * axis 10.0, widened to the full 30.0 on a side whose neighbour rows are open. With inset the
     * box shrinks by 1.0, e.g. 30.0 becomes 29.0 (1900544).
     */
    private void computeLimits(boolean alongZ, boolean inset) {
        // The first column has no previous row, so it counts as open on every side. The last
        // column has no next row, so it counts as closed.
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
        if (columnCount > 0) {
            // These arrays are the rows' own openings and are only read here.
            before = activeReel.rows[columnCount - 1].openings;
        }
        if (columnCount < activeReel.rowCount - 1) {
            after = activeReel.rows[columnCount + 1].openings;
        }
        if (!alongZ) {
            limits[2] = 1966080 - margin;
            limits[3] = margin - 1966080;
            // A side opens fully when both neighbours are open there, or, when inset, when only
            // the next row is.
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

    private void resetCursor(boolean toEnd) {
        cellIndex = 1;
        // Occupancy is read from the current column before updateScroll2 moves to the target
        // column.
        boolean occupied = activeReel.rows[columnCount].cells[cellIndex].isOccupied();
        if (occupied) {
            cellIndex = 0;
        }
        int column;
        if (toEnd) {
            // toEnd jumps to the last selectable column, rowCount - 2. Otherwise the cursor jumps
            // to column 6.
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

    private void updateHitBox() {
        int column = columnCount;
        carrier.applyTransform(2, spriteGrid[2][1], cellGrid[2][1]);
        // Aim modes 0 and 1 use the grid node in pixels, with the same -32 per two columns lift as
        // tickPhase. Other modes use focusCell when set, and the current cell otherwise.
        if (aimMode != 0 && aimMode != 1) {
            if (activeReel.focusCell == null) {
                cursorX2 = activeReel.rows[column].cells[cellIndex].screenX;
                cursorY2 = activeReel.rows[column].cells[cellIndex].screenY;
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

    private final int oscillate(int value, boolean mirrored, int row, int col) {
        int sign;
        if (!mirrored) {
            sign = 1;
        } else {
            sign = -1;
        }
        // Working on a sign-flipped value lets one path handle both directions. The sign is
        // restored on return.
        int offset = value * sign;
        int abs = Math.abs(offset);
        // A dragThreshold of 0 means the threshold is not yet computed. It is reset to 0 after
        // each landing.
        if (dragThreshold == 0) {
            if (!canMoveOn()) {
                dragThreshold = Settings.dragRange >> 1;
            } else {
                dragThreshold = 10;
            }
        }
        // While rising and past the threshold, the offset grows by 5 per call. Otherwise it
        // shrinks by 5.
        if (rising && abs > dragThreshold) {
            offset += 5;
        } else {
            if (rising) {
                prepareLanding();
                MoveChooser entry = entries[activeIndex];
                if (entry.amount > 0) {
                    entry.change = -10;
                    // Drains at most 10 per landing and never below 0, e.g. amount 7 gives change
                    // -7 and amount 0.
                    if (entry.amount <= -entry.change) {
                        entry.change = -entry.amount;
                    }
                    entry.amount += entry.change;
                    RankingData node = MoveChooser.game.cellGrid[2][1];
                    entry.x = node.x >> 16;
                    entry.y = (node.y >> 16) + (MoveChooser.game.columnCount >> 1) * -32;
                    entry.effectType = 12;
                    entry.effectTicks = 3;
                    entry.active = true;
                }
                rising = false;
            }
            offset -= 5;
            // Reaching the table limit for this cell ends the swing. The player is placed (state
            // 7) if airborne and not finished, otherwise state 16 starts.
            if (Math.abs(offset) >= Math.abs(RankingData.limitTable[row][col])) {
                rising = true;
                dragThreshold = 0;
                if (airborne && !isFinished()) {
                    onStateChange(7);
                } else {
                    onStateChange(16);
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

    private void startAction(int amount, boolean changed) {
        moveCapped = false;
        RankingData trail = getSpriteB();
        RankingData other = getSpriteC();
        RankingData pivot = getSpriteA();
        RankingData hub = spriteGrid[2][1];
        RankingData lead;
        // The lead and trail nodes swap when the carrier side is not reversed.
        if (!carrier.isReversed(activeSide)) {
            lead = trail;
            trail = other;
        } else {
            lead = other;
        }
        switch (focusIndex) {
            case 15:
                idleTicks++;
                alignNodes(lead, trail, pivot, hub);
                break;
            case 16:
                idleTicks++;
                pushState(focusIndex, 5 * Math.abs(1));
                shiftNodes(pivot, hub, 5 * Math.abs(1), 1, changed);
                // A finished player at the 27 cap who is not blocked is pulled back to 26 and
                // grounded, and the nodes are realigned.
                if (changed && isFinished() && cursorX >= 27 && !entries[activeIndex].blocked) {
                    moveCapped = true;
                    cursorX = 26;
                    airborne = false;
                    alignNodes(lead, trail, pivot, hub);
                }
                if (changed && hud.locked) {
                    cursorX = 17;
                }
                break;
            case 17: {
                idleTicks++;
                int range = RankingData.ranges[4];
                // The nudge is kept within ±ranges[4]. At -range, e.g. -10 with range 10, amount
                // becomes 0 and the step is cancelled. Case 18 mirrors this at +range.
                if (nudgeOffset - 1 < -range) {
                    amount = range + nudgeOffset;
                    if (amount >= 0) {
                        prepareLanding();
                        return;
                    }
                }
                pushState(focusIndex, -amount);
                nudgeOffset -= amount;
                rotateNodes(trail, lead, pivot, hub, -amount);
                if (isFinished() && cursorX >= 27 && !entries[activeIndex].blocked) {
                    moveCapped = true;
                    cursorX = 26;
                    airborne = false;
                    alignNodes(lead, trail, pivot, hub);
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
                pushState(focusIndex, amount);
                nudgeOffset += amount;
                rotateNodes(lead, trail, pivot, hub, amount);
                if (isFinished() && cursorX >= 27 && !entries[activeIndex].blocked) {
                    moveCapped = true;
                    cursorX = 26;
                    airborne = false;
                    alignNodes(lead, trail, pivot, hub);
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
}
