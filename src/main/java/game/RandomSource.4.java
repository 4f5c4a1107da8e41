package game;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RandomSource extends GameBase implements Runnable, GameListener {

	public boolean checked;
	public boolean suspended;
	public int itemCount;
	public boolean dirty;
	private int[] highScores;
	private int turnAction;
	private int lastScore;
	private int tickCount;
	private PackFile bigFont;
	private int padding;
	private int scrollOffset;
	private int scrollTarget;
	private int newRank;
	private int animFrame;
	private int rowCount;
	private int animTimer;
	private int imageHeight;
	private int labelCount;
	private int blinkTimer;
	private int[] queue;
	private int queueHead;
	private char[][] scoreNames;
	private int queueSize;
	private int queueTotal;
	private int progressBase;
	private boolean queueDone;
	private char[][] menuTexts;
	private Image checkedIcon;
	private Image uncheckedIcon;
	private char[][] texts;
	private PackFile items;
	private int[] lastTimes;
	private Object headerRight;
	private int[] altTimes;
	private Object headerLeft;
	private boolean altTitle;
	private int speedBoost;
	private int stepX;
	private int stepZ;
	private Object pendingText;
	private boolean active;
	private int menuOffsetX;
	private RankingData[][] spriteGrid;
	private int margin;
	private int cellWidth;
	private int turnAmount;
	private int turnDelay;
	private char[] inputBuffer;
	private char[] pendingName;
	private int counter2;
	private int[] cellsA;
	private char[] bodyText;
	private int[] cellsB;
	private char[] footerText;
	private int[] cellsC;
	private char[] titleText;
	private int[] cellsD;
	private int[] cellsE;
	private int[] pairA;
	private int[] pairB;
	private int[] limits;
	private int activeSide;
	public int cursorX;
	public int cursorY;
	public int activeIndex;
	public MoveChooser[] entries;
	public int controlMode;
	public boolean inputLocked;
	public boolean redrawAll;
	public int lastLevel2;
	public RankingData board2;
	public RankingData[][] cellGrid;
	public RankingData activeReel;
	public RankingData leftPad;
	public RankingData hud;
	public int checksum;
	public int gameMode;
	public boolean forceAdvance;
	public boolean airborne;
	public int subMode;
	public int difficulty;
	public int lastPlayed;
	public boolean[] answered;
	public int turnPhase;
	public boolean finished;
	public boolean animating;
	public int speedLevel;
	public int timer;
	public int lives;
	public int hintIndex;
	public int chosenIndex;
	public char[] label;
	public int cursorRow;
	public int columnCount;

	public final void onUpdate() {
		activeReel.moveCount = 0;
		finished = false;
		airborne = false;
		active = false;
		rowCount = 224;
		// (240 - 224) >> 1 = 8 and 224 / 23 = 9.
		menuOffsetX = (240 - rowCount) >> 1;
		padding = rowCount / 23;
		lives = 213;
		margin = 32;
		this.bigFont = items;
		if (RankingData.iconStrip != null) {
			cellWidth = (RankingData.iconStrip.image.getWidth() / 7);
			imageHeight = RankingData.iconStrip.image.getHeight();
		}
		if (RankingData.headerSprite != null) {
			// margin becomes the larger of 32 and the header sprite height minus 1.
			margin = margin < RankingData.headerSprite.image.getHeight() - 1 ? RankingData.headerSprite.image
					.getHeight() - 1
					: margin;
		}

		labelCount = -1;
		this.itemCount = 0;
		this.dirty = false;
		this.chosenIndex = -1;
		hud.setVisible(false);
		if (super.level == 0) {
			hud.setVisible(true);
		}
		// For example, level 3 gives "3/18".
		label = new StringBuffer().append(super.level).append("/")
				.append(18).toString().toCharArray();
		leftPad.setTheme(GameBase.envThemes[super.level]);
		updateScroll2(0);
		board2.setGeometry(1875, 2368, 1507328, 737280,
				475136, 16);

		int rowY = -859490;
		// The grids are allocated on the first call only. Later calls just reposition the existing
		// cells.
		if (this.spriteGrid == null) {
			this.spriteGrid = new RankingData[3][4];

			for (int row = 0; row < 3; ++row) {
				for (int col = 0; col < 4; ++col) {
					this.spriteGrid[row][col] = new RankingData(0, 0, 0);
				}
			}
		}

		// Rows 0 and 1 are spaced 859490 apart in y, while column 3 and all of row 2 sit at the
		// origin.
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

		for (int index = 0; index < 2; ++index) {
			MoveChooser entry = this.entries[index];
			boolean automated = false;

			// Entry 1 is always the automated side and entry 0 the player.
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

		// Level 0 clears the answered flags, the bonus counter and the checksum.
		if (super.level == 0) {
			selectMenuForState(false);
			RankingData.bonusCounter = 0;
			this.checksum = 0;
		}

		prepareTurn();
		this.activeReel.posX = 0;
		this.activeIndex = 0;
		refreshDisplay();
		this.entries[0].active = false;
		this.entries[1].active = false;
		onStateChange(3);
		this.resetCursor(false);
		refreshDisplay();
		this.resolveMove();
		refreshCursor();
		this.updatePiece();
		super.board.begin();
	}

	public final void onLoaded() {
		inputLocked = false;
		redrawAll = false;
		// The whole setup runs only once, while board2 is still null. Later calls only clear the
		// two input flags.
		if (this.board2 == null) {
			this.leftPad = new RankingData(this);
			this.hud = new RankingData(this, false);
			this.activeReel = new RankingData(false, false);
			RankingData reel = this.activeReel;
			reel.count = 0;
			reel.slots = new RankingData[55];
			reel.cells = new RankingData[54];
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
			RankingData.upperTile.loadTheme(GameBase.envThemes[super.level], true, false);
			RankingData.lowerTile.loadTheme(GameBase.envThemes[super.level], false, true);
			for (int i = 0; i < 54; ++i) {
				reel.cells[i] = new RankingData(false, false,
						false, false);
				reel.cells[i].init();
			}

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
			// 320 * 7 / 8 = 280.
			RankingData.baseY = 320 * 7 / 8;
			reel.flags = new boolean[3];

			for (int i = 0; i < 3; ++i) {
				reel.flags[i] = false;
			}

			reel.values = new int[3];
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

			super.board = new RankingData(false);
			RankingData game = super.board;
			game.owner = this;
			game.linkedBoard = this.board2;
			game.values = new int[3];
			game.locked = false;

			MoveChooser.owner = this;
			this.entries = new MoveChooser[4];

			// Only entries 0 and 1 are created. Slots 2 and 3 of the four-entry array stay null.
			for (int i = 0; i < 2; ++i) {
				this.entries[i] = new MoveChooser();
				MoveChooser entry = this.entries[i];
				entry.stats = new int[7];
				entry.skill = 0;
				if (GameBase.hardMode) {
					entry.skill = 1;
				}

				entry.history = new int[2][54];
			}

			if (this.difficulty > 0 && !this.checked) {
				this.entries[0].totalScore = this.difficulty;
			}

			this.checked = false;
			this.activeIndex = 0;
			this.lastTimes = new int[10];
			this.altTimes = new int[10];
			this.active = false;
			this.cursorX = 0;
			this.cursorY = this.cursorX;
			this.columnCount = 320;
			// With columnCount = 320 the else branch runs, giving counter2 = 320 and lastPlayed =
			// 0.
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

	private void updateScroll2(int cursorRow) {
		this.cursorRow = cursorRow;
		// Even rows use side 0 and odd rows side 1, as in canMove and pickColumn.
		int line = (cursorRow & 1) == 0 ? 0 : 1;
		this.activeSide = line;
		RankingData caret = this.activeReel;
		int previousScroll = caret.scrollY;
		int currentRow = caret.owner.cursorRow;
		int rowOffset = 0;
		// Short lists of 10 lines or fewer never get a row offset.
		if (caret.lineCount > 10) {
			if (GameBase.hardMode && caret.owner.gameMode == 15
					&& caret.owner.turnPhase == 3)
				rowOffset = -7;
			else if (caret.lineCount - currentRow + 4 < 7
					|| caret.owner.gameMode == 8)
				rowOffset = caret.lineCount - 14 + 4;
			else {
				rowOffset = currentRow - 7;
				if (rowOffset < 0)
					rowOffset = 0;
			}
		}

		// With counter2 = 320 and rowOffset = 0 this is 320 * 13 / 14 = 297.
		caret.scrollY = caret.owner.counter2 * 13 / 14 + rowOffset * 13;
		// leftPad moves one line for each scroll change. It snaps back to scrollOrigin on row 0
		// and to its lowest position on the second-to-last line.
		if (caret.scrollY < previousScroll) {
			caret.owner.leftPad.scrollY -= caret.owner.leftPad.lineHeight;
			if (currentRow == 0)
				caret.owner.leftPad.scrollY = RankingData.scrollOrigin;
		} else if (caret.scrollY > previousScroll) {
			caret.owner.leftPad.scrollY += caret.owner.leftPad.lineHeight;
			if (currentRow == caret.owner.activeReel.lineCount - 2)
				caret.owner.leftPad.scrollY = RankingData.scrollOrigin
						+ (caret.owner.activeReel.lineCount - 9) * caret.owner.leftPad.lineHeight;
		}

	}

	private final void placeCursor() {
		int row = activeReel.posY;
		int x = cellGrid[row][activeReel.index].posX >> 16;
		// Positions are 16.16 fixed point. The cursor y sits 16 pixels above the cell for each row
		// between row and currentRow + 1.
		int y = cellGrid[row][activeReel.index].posY + (-16 * (activeReel.currentRow + 1 - row) << 16) >> 16;
		activeReel.cursorSprite.moveTo(x, y);
	}

	private void updatePiece() {
		int gameMode = this.gameMode;
		int side = this.activeSide;
		int direction = this.board2.directions[side];
		int controlMode = this.controlMode;
		boolean reversed = this.board2.isReversed(side);
		speedLevel = 1;
		int boost = 0;
		if (controlMode == 2) {
			speedLevel = 0;
		}
		if (speedBoost == 1) {
			boost = 20;
		}
		// These modes take their step from the auto tables and return early. The sprite at [2][1]
		// and the target are then left unmoved.
		if (gameMode == 6 && subMode == 1 || gameMode == 15 && turnPhase == 5) {
			speedLevel = RankingData.autoSteps[this.board2.posX];
			if (this.controlMode == 2) {
				speedLevel = RankingData.autoStepsAlt[this.board2.posX];
			}
			stepX = 0;
			this.stepZ = 0;
			return;
		}
		// In mode 8 stepX and stepZ keep their previous values. Otherwise exactly one axis gets a
		// step and the other is zeroed.
		if (gameMode != 8) {
			if (direction != 3) {
				if (controlMode == 2) {
					if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
						speedLevel = 2;
					}
					if (gameMode != 11) {
						this.stepZ = (RankingData.stepTable[1][speedLevel] + boost) * (reversed ? 1 : -1);
					} else {
						this.stepZ = adjustStep(this.stepZ, !reversed, 1, speedLevel);
					}
					stepX = 0;
				} else {
					if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
						speedLevel = 5;
					}
					if (gameMode != 11) {
						stepX = RankingData.stepTable[0][speedLevel] * (reversed ? 1 : -1);
					} else {
						stepX = adjustStep(stepX, reversed, 0, speedLevel);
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
					stepX = adjustStep(stepX, reversed, 0, speedLevel);
				}
				this.stepZ = 0;
			} else {
				if ((gameMode == 6 || gameMode == 14) && speedBoost != 1) {
					speedLevel = 3;
				}
				if (gameMode != 11) {
					this.stepZ = (RankingData.stepTable[1][speedLevel] + boost) * (reversed ? -1 : 1);
				} else {
					this.stepZ = adjustStep(this.stepZ, reversed, 1, speedLevel);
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
		// stepX and stepZ are whole units and are shifted into the 16.16 cell position.
		spriteGrid[2][1].setPosition(getActiveCell().posX + (stepX << 16), getActiveCell().posY,
				getActiveCell().posZ + (this.stepZ << 16));
		updateTarget();
	}

	public final void finishLevel() {
		MoveChooser player = entries[0];
		int total = player.totalScore + player.roundScore;
		// total is taken before the update, so roundScore is added into totalScore only for a
		// finished level.
		if (isFinished()) {
			player.totalScore = total;
		}
		super.infoLines[0] = Integer.toString(super.level).toCharArray();
		super.infoLines[1] = formatRowInfo(true);
		super.infoLines[2] = Integer.toString(activeReel.moveCount).toCharArray();
		super.infoLines[3] = Integer.toString(player.roundScore).toCharArray();
		super.infoLines[4] = Integer.toString(player.totalScore).toCharArray();
		// && binds tighter than ||, so level 0 always enters here. Other levels enter only when
		// finished or forced, and only up to 18.
		if ((isFinished() || forceAdvance) && super.level <= 18 || super.level == 0) {
			if (super.level > 0) {
				char[] name = this.pendingName;
				int score = entries[0].totalScore;
				if (name == null || name.length == 0) {
					name = "DEFAULT".toCharArray();
				}
				int rank = -1;
				int length = highScores.length;
				int i = 0;
				// insert the score in descending order; an earlier entry at
				// lastLevel2 is pushed out instead of the last one
				while (i < length) {
					// Ties do not displace an existing entry, so an equal score lands after it.
					// rank stays -1 when no entry is beaten.
					if (score <= highScores[i]) {
						i++;
						continue;
					}
					if (lastLevel2 != -1) {
						// Shifts only the entries from i up to lastLevel2 - 1. The slot at
						// lastLevel2 is overwritten, and the last entry is kept.
						for (int j = lastLevel2; j > i; j--) {
							System.arraycopy(scoreNames, j - 1, scoreNames, j, 1);
							System.arraycopy(highScores, j - 1, highScores, j, 1);
						}
					} else {
						int count = length - i - 1;
						System.arraycopy(scoreNames, i, scoreNames, i + 1, count);
						System.arraycopy(highScores, i, highScores, i + 1, count);
					}
					// Remembers where this score went, so the next insert pushes this entry out
					// instead of the lowest one.
					lastLevel2 = i;
					scoreNames[i] = name;
					highScores[i] = score;
					rank = i + 1;
					break;
				}
				newRank = rank;
				lastScore = score;
				if (newRank != -1 && !((GameCanvas2) this).hasRecord()) {
					((GameCanvas2) this).commitScore(-1);
				}
			}
			super.level++;
		}
		((GameCanvas2) this).setScreen(17);
	}

	/**
	 * The write order here is the saved format, and the reader has to follow it. The answered
	 * flags carry no count, so the reader must already know answered.length.
	 */
	public final void saveState(DataOutputStream out) {
		try {
			out.writeUTF(DemoMidlet2.instance.getAppProperty("MIDlet-Version"));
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
			// With no positive score yet, difficulty is saved in its place.
			if (total <= 0) {
				total = difficulty;
			}
			out.writeInt(total);
			out.writeInt(this.lastLevel2);
			int count = this.highScores != null ? this.highScores.length : 0;
			out.writeInt(count);
			for (int i = 0; i < count; ++i) {
				out.writeUTF(new String(this.getOptions()[i]));
				out.writeInt(this.highScores[i]);
			}
			out.writeUTF(new String(((GameCanvas2) this).getSelectedName()));
			out.writeInt(((GameCanvas2) this).getSelectedIndex());
			out.writeInt(super.level);
			int length = this.answered.length;
			for (int i = 0; i < length; ++i) {
				out.writeBoolean(this.answered[i]);
			}
			out.writeInt(RankingData.bonusCounter);
			out.writeInt(this.checksum);
		} catch (Throwable thrown) {
			// Any I/O or runtime failure is passed out through rethrow instead of being swallowed.
			throw rethrow(thrown);
		}
	}

	public final void enqueue(int value) {
		queueDone = false;
		// An empty queue gets a fresh 10-slot array and resets head and total, so progress
		// restarts from zero after a drain.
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
		int slot = (queueHead + queueSize) % length;
		queue[slot] = value;
		queueSize++;
		queueTotal++;
	}

	public final PackFile createMenu(int menuId, int selection) {
		switch (menuId) {
		case 11:
		case 41: {
			((GameCanvas2) this).addHeader(menuId, -2, ((GameCanvas2) this).getText(25, texts, 0), -2, selection,
					headerLeft, headerRight);
			((GameCanvas2) this).addItem(menuId, 0, ((GameCanvas2) this).getText(9, texts, 0), null, 12);
			((GameCanvas2) this).addItem(menuId, 1, ((GameCanvas2) this).getText(8, texts, 0), null, 13);
			((GameCanvas2) this).addItem(menuId, 2, ((GameCanvas2) this).getText(10, texts, 0), null, 14);
			if (menuId == 11) {
				((GameCanvas2) this).addItem(menuId, 3, ((GameCanvas2) this).getText(13, texts, 0), null, 15);
			}
			return ((GameCanvas2) this).buildMenu();
		}
		case 12:
		case 14: {
			int textId;
			int dialogId;
			if (menuId != 12) {
				textId = 10;
				dialogId = 11;
			} else {
				textId = 9;
				dialogId = 12;
			}
			return createDialog(menuId, textId, texts, dialogId, null, selection);
		}
		case 13: {
			char[][] lines = new char[2][];
			// lines[1] is left null.
			lines[0] = (char[]) pendingText;
			return createDialog(menuId, 8, texts, 52, lines, selection);
		}
		case 15: {
			char[][] lines = {titleText, bodyText, footerText};
			return createDialog(15, 13, texts, 14, lines, selection);
		}
		// Unknown menu ids give null.
		default:
			return null;
		}
	}

	private PackFile createScoreMenu(int menuId, Object left, int defaultIndex, Object right, int selection) {
		int titleId;
		if (!altTitle) {
			titleId = 112;
		} else {
			titleId = 70;
		}
		int i = 0;
		((GameCanvas2) this).addHeader(menuId, -8, ((GameCanvas2) this).getText(titleId, menuTexts, 1), defaultIndex,
				selection, left, right);
		int count = getScoreCount();
		for (; i < count; i++) {
			((GameCanvas2) this).addItem(menuId, i + 1, formatLabel(i + 1, scoreNames[i], highScores[i]), null, -1);
		}
		return ((GameCanvas2) this).buildMenu();
	}

	private final void drawItemBackground(Graphics g, PackFile menu, int itemId) {
		if (((GameCanvas2) this).getBackdrop() != null) {
			g.drawImage(GameCanvas2.backdrop, 0, 0, 0);
		} else {
			drawDefaultBackground(g);
		}
		if (!isChecked(menu.getId())) {
			// The unchecked icon is drawn only for item 48, and only when checkedIcon is loaded.
			boolean showUnchecked = itemId == 48 && this.checkedIcon != null;
			if (showUnchecked) {
				Image icon = this.uncheckedIcon;
				// Anchor 6 is LEFT | VCENTER, so the icon's right edge meets x = 240, centred on y
				// = 160.
				g.drawImage(icon, 240 - icon.getWidth(), 160, 6);
			}
			return;
		}
		Image icon = this.checkedIcon;
		g.drawImage(icon, 240 - icon.getWidth(), 160, 6);
	}

	public final char[] formatRowInfo(boolean withCount) {
		// A full last slot (count 3) shows lineCount. Otherwise it shows lineCount - 1 with an
		// optional fill count; for example, lineCount 5 and count 2 give "4 <text> 2/3".
		int count = activeReel.slots[activeReel.lineCount - 1].count;
		String text;
		if (count != 3) {
			StringBuffer buffer = new StringBuffer().append(activeReel.lineCount - 1);
			String suffix;
			if (withCount) {
				suffix = new StringBuffer().append(" ")
						.append(String.valueOf(((GameCanvas2) this).getText(49, texts, 0)))
						.append(' ').append(count).append("/").append(3).toString();
			} else {
				suffix = "";
			}
			text = buffer.append(suffix).toString();
		} else {
			text = new StringBuffer().append("").append(activeReel.lineCount).toString();
		}
		return text.toCharArray();
	}

	public final void loadCells() {
		// The resource must be at least 536 bytes long, since five 28-byte runs are read from
		// offset 396. Bytes are signed, so values range from -128 to 127.
		byte[] data = PackFile.loadResource(new StringBuffer().append("/pack")
				.append(GameBase.envThemes[super.level] + 1).toString());
		for (int i = 0; i < 28; i++) {
			cellsA[i] = data[i + 396];
			cellsB[i] = data[i + 424];
			cellsC[i] = data[i + 452];
			cellsD[i] = data[i + 480];
			cellsE[i] = data[i + 508];
		}
	}

	public final int getScoreCount() {
		int count;
		// Counts names up to the first null, capped at 10.
		for (count = 0; count < 10 && scoreNames[count] != null; count++) {
		}
		return count;
	}

	public final void selectMenuForState(boolean reset) {
		for (int i = 0; i < answered.length; i++) {
			answered[i] = false;
		}
	}

	// progress as a 16.16 fixed-point fraction, -1.0 when nothing was queued
	private int getProgress() {
		if (queueTotal != 0) {
			// Share of queued values already taken: (queueTotal - queueSize) / queueTotal. With
			// total 4 and size 1 that is 0.75, or 49152.
			int ratio = RankingData.fixedDiv(queueTotal - queueSize << 16, queueTotal << 16);
			if (progressBase != 0) {
				if (!queueDone) {
					// Scales the remaining range above progressBase. With base 32768 (0.5) and
					// ratio 0.75 this gives 32768 + 32768 * 0.75 = 57344.
					return progressBase + RankingData.fixedMul(65536 - progressBase, ratio);
				}
				return progressBase;
			}
			return ratio;
		}
		return -65536;
	}

	public final boolean canMove() {
		int side = (cursorRow & 1) != 0 ? 1 : 0;
		int direction = board2.directions[side];
		if (direction == 3 && controlMode == 5 || direction == 11 && controlMode == 2) {
			return false;
		}
		return true;
	}

	private int pickColumn(int row) {
		int side;
		if ((row & 1) == 0) {
			side = 0;
		} else {
			side = 1;
		}
		if (board2.directions[side] == 3 && controlMode == 5 || board2.directions[side] == 11 && controlMode == 2) {
			if (!activeReel.slots[row].cells[1].isActive()) {
				return 1;
			}
			if (!board2.isReversed(side) && controlMode != 2) {
				return 0;
			}
		} else {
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
	 * Precondition: at least one cell in the current row is active, or this recursion never ends.
	 * Columns wrap 0..2, so it checks each column in turn until it finds an active one.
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

	private void setTurnPhase(int turnPhase) {
		this.turnPhase = turnPhase;
		if (turnPhase == 0) {
			// Slot 2 holds the target direction and the active side holds the current one. When
			// they are equal, turnAmount stays 0 and turnAction is not touched.
			int target = board2.directions[2];
			int current = board2.directions[this.activeSide];
			turnAmount = 0;
			if (target != current) {
				turnAmount = Math.abs(target - current);
				turnAction = 18;
				if (turnDelay > 0) {
					turnAction = 17;
				}
				// directions go around in 16 steps; take the shorter way
				if (turnAmount > 8) {
					// Example: target 14 and current 2 differ by 12, so the turn goes 4 steps the
					// other way.
					turnAmount = 16 - turnAmount;
				}
			}
		}
	}

	public final void triggerEvent(int eventId) {
		if (super.level != 20) {
			// Event ids map to answered[eventId - 15], so they must stay inside that array. Events
			// 24 and 25 are shown every time, and only event 32 is marked as answered.
			int index = eventId - 14 - 1;
			if (eventId == 24 || eventId == 25 || !answered[index]) {
				if (eventId == 32) {
					answered[index] = true;
				}
				showEvent(eventId);
			}
		}
	}
}
