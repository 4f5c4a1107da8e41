package JFFW;

import java.util.Random;

public final class GameScreen extends GameBase implements Runnable, CommandHandler
{
	private static final int STATE_ROTATE = 2;
	private static final int STATE_JUMP_START = 6;
	private static final int STATE_HOLD = 15;
	private static final int STATE_HOLD_INNER = 16;
	private static final int STATE_HOLD_OUTER = 17;
	private static final int STATE_DEATH = 18;

	private static final int JUMP_PLAY = 27;
	private static final int TOO_DEATH_TIME = 36;

	private static int[] specialIndices = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
	private static Random random;
	public int currentValue;
	public int itemCount;
	public boolean dirty;
	private int tickCount;
	private MenuModel currentMenu;
	private int phase;
	private int phaseTimer;
	private int[] altTimes;
	private int idleTicks;
	private int frameDelay;
	private boolean active;
	private int dropSteps;
	private RankingData[][] spriteGrid;
	private int cursorX2;
	private int cursorY2;
	private int fallSpeed;
	private int anchorX;
	private int boardCol;
	private int leftLimit;
	private int[] cellsA;
	private int[] cellsB;
	private int[] cellsE;
	private boolean jumped;
	private int lastDelta;
	private int activeSide;
	public int cursorX;
	public int cursorY;
	public int cellIndex;
	public RankingData board2;
	public RankingData[][] cellGrid;
	public RankingData activeReel;
	public int stage;
	public boolean airborne;
	public boolean finished;
	public int pendingAction;
	public int selection;
	public char[] messageText;
	public int columnCount;

	private void rotatePiece(RankingData pA, RankingData temp, RankingData pB, RankingData pC) {
		int d;
		int state = popState();
		// cursorY2 of -1 reads altTimes[0]; anything lower uses -1 instead of indexing.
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

	private void nudgeBlocks(RankingData anchor, RankingData pivot, int rotation, int speed, boolean commit) {
		int startBd = anchor.z;
		int startAr = anchor.x;
		int nLeft = board2.isSideActive(activeSide) ? 0 : 1;
		int offsBd;
		int offsAr;
		int bdDiff = anchor.x - pivot.x;
		int arDiff = anchor.z - pivot.z;
		if (bdDiff != 0) {
			// Step of length "rotation" along the anchor-pivot line, in 16.16 fixed point
			int tr = RankingData.divFixed(arDiff, bdDiff);
			// With a slope of 1.0 and rotation 2, this gives about 1.414 on each axis, so the step
			// keeps length 2 whatever the slope.
			offsBd = RankingData.sqrtFixed(RankingData.divFixed(rotation * rotation << 16, RankingData.mulFixed(tr, tr) + 65536));
			// The step direction depends on whether the board reports activeSide as active.
			if (nLeft == 1) offsBd = -offsBd;
			offsAr = RankingData.mulFixed(tr, offsBd);
		} else {
			// With a vertical anchor-pivot line, the slope would divide by zero, so the whole step
			// goes on z.
			offsAr = 65536 * rotation;
			offsBd = 0;
		}
		// Speed scales and signs the step; rotatePiece passes -1 to move against the line.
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
			// A move right after a jump is not re-evaluated, and the flag is cleared so only that
			// one move is skipped.
			if (!jumped) {
				cursorX = activeReel.evaluateMove(columnCount, cellIndex, deltaX, deltaY);
			}
			jumped = false;
			resolvePiece();
		}
		resolveMove();
	}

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

		// Adding board2.y before the modulo keeps the result non-negative for negative moves down
		// to -board2.y.
		board2.setRotation((board2.x + move + board2.y) % board2.y);
		updatePiece();
		int dx = dstB.z - startBD, dy = dstB.x - startAR;
		// Only re-evaluates when the dstB-to-dstC offset changed during the rotation, and only in
		// the jump-start stage.
		if (stage == STATE_JUMP_START && ((homeBd - startC - (dstC.x - dstB.x) != 0) || (homeAr - startD - (dstC.z - dstB.z) != 0))) {
			if (!jumped) {
				cursorX = activeReel.evaluateMove(columnCount, cellIndex, dx, dy);
			}
			resolvePiece();
			jumped = false;
		}
		resolveMove();
	}

	private void prepareLanding() {
		if (cursorX == 0 || stage == STATE_HOLD) {
			return;
		}
		active = true;
		dropSteps = 0;
		anchorX = columnCount;
		boardCol = anchorX + cellsA[cursorX];
		leftLimit = anchorX - cellsB[cursorX];
		if (boardCol < activeReel.size) {
			if (leftLimit < 0) {
				boardCol -= leftLimit;
				if (boardCol >= activeReel.size) {
					boardCol = activeReel.size - 1;
				}
				leftLimit = 0;
			}
		} else {
			// The window is shifted, not cut: size 10, anchor 8, cellsA 3, cellsB 2 gives boardCol
			// 11, leftLimit 4, then boardCol 9.
			leftLimit -= boardCol - activeReel.size + 1;
			if (leftLimit < 0) {
				leftLimit = 0;
			}
			boardCol = activeReel.size - 1;
		}
		fallSpeed = cellsE[cursorX];
		if (cursorX >= JUMP_PLAY) {
			if (GameBase.soundEnabled) {
				if (!isFinished()) {
					GameCanvasBase.playEffect(500);
				}
			}
		}
	}

	private void resolvePiece() {
		if (!airborne) {
			// idleTicks resets only when the previous state was not airborne.
			idleTicks = 0;
		}
		airborne = cursorX >= JUMP_PLAY;
		cursorY = cursorX;
		if (airborne) {
			if (cursorX >= TOO_DEATH_TIME) {
				if (!isFinished())
					frameDelay = 1;
				else
					frameDelay = 2;
			} else {
				// Delay shrinks as cursorX rises: 27 gives 4, 30 gives 3, 33 gives 2.
				frameDelay = 4 - (cursorX - JUMP_PLAY) / 3;
			}
			frameDelay = randomBelow(frameDelay) + 1;
			if (isFinished() && frameDelay <= 1) {
				frameDelay = 2;
			}
			// cursorY keeps the raw value while cursorX is pinned to JUMP_PLAY.
			cursorX = JUMP_PLAY;
		}
	}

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

	private void refreshDisplay() {
		for (int frame = 0; frame < 2; frame++) {
			for (int co = 0; co < 3; co++) {
				board2.project(frame, spriteGrid[frame][co], cellGrid[frame][co]);
				activeReel.rows[frame].cells[co].setPosition(cellGrid[frame][co].x >> 16, cellGrid[frame][co].y >> 16);
			}
		}
		int count = activeReel.size;
		// Rows from 2 up reuse row 0 or 1 by parity, raised 32 pixels per pair: rows 2 and 3 by
		// 32, rows 4 and 5 by 64.
		for (int frame = 1 + 1, xx = 1; frame < count; frame++) {
			int co = (frame & 1) != 0 ? 1 : 0;
			for (int frameX = 0; frameX < 3; frameX++) {
				activeReel.rows[frame].cells[frameX].setPosition(RankingData.roundFixed(cellGrid[co][frameX].x) >> 16, RankingData.roundFixed(cellGrid[co][frameX].y + (xx * -32 << 16)) >> 16);
			}
			if (co == 1) {
				xx++;
			}
		}
		if (activeReel.marker != null) {
			// The marker sits above the cell by 32 pixels per half of columnCount.
			int mv = lastDelta + (RankingData.roundFixed(cellGrid[activeSide][cellIndex].y + (-32 * (columnCount >> 1) << 16)) >> 16);
			int lt = RankingData.roundFixed(cellGrid[2][0].x) >> 16;
			activeReel.marker.setPosition(lt, mv);
		}
	}

	/**
	 * The unchecked cast lets a checked throwable escape without a throws clause; the return type
	 * only lets callers write "throw rethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
