/*
 * A J2ME game canvas that keeps race, menu and unlock state in parallel per-racer arrays indexed
 * by racer number, with racer 0 placed on the grid through playerGridRow instead of a key lookup.
 * Dialogs are assembled by calling setDialog, then one showMessage per line, then buildResult,
 * which returns the finished MenuModel. Race code places racers on the grid, steers and clamps
 * their lateral position and angle, and ranks them through the order returned by getSortedIndices.
 * A worker thread is coordinated through threadState, which startThread, requestRun and
 * finishThread change while holding the instance lock. Unlock checks read byte flags in which bit
 * 1 marks an entry as set and bit 4 excludes it.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {

	/**
	 * Volatile so writes are visible to other threads, including the worker started in
	 * startThread.
	 */
	volatile boolean threadEnabled;
	/**
	 * Holds 0 to 3: requestRun moves it to 1 unless it is 2, finishThread turns 1 into 3, keeps 3,
	 * and otherwise resets it to 0 and wakes waiters.
	 */
	volatile int threadState;
	public static final short[] shortTable;
	public int screenWidth;
	public int screenHeight;
	protected static int sharedState;
	/**
	 * getState reads entries 0 to 9 as the lower bounds of ten brackets.
	 */
	protected static short[] rankThresholds;
	protected static boolean sharedFlag;
	/**
	 * Holds x,y pairs per grid row; row r uses entries 2r and 2r+1.
	 */
	private static int[] startPositions;
	private static int[] startOffsets;
	private static int speedBonus;
	private static int startSpread;
	public static Random random;
	public static short[] shortData;
	public static GameCanvas2 instance;
	public static int[] intData;
	public static int defaultScale = 20480;
	/**
	 * Matched against rankingKeys in getGridRow to find a non-player racer's grid row.
	 */
	public static int[] racerKeys;
	public static int playerGridRow;
	public static int auxPosition;
	public static int[] auxTable;
	public static MenuModel[] sharedModels;
	public static int[] bestScores;
	public static int recordTime;
	public static int recordIndex;
	static int viewX;
	static int viewY;
	static boolean viewFlag;
	static int worldHeight;
	static int worldWidth;
	protected char[][][] textPages;
	protected int[] boundsBuffer;
	protected int[][] racerPositions;
	protected short[] racerRows;
	protected short[] racerPoints;
	protected boolean championshipMode;
	protected boolean pauseFlag;
	protected int selectedIndex;
	protected int stateValue;
	protected boolean optionFlag;
	protected boolean displayFlag;
	protected int layoutX;
	protected int layoutY;
	protected int layoutWidth;
	protected int layoutHeight;
	private Thread worker;
	private short[] championshipPoints;
	private int[] resultTimes;
	private int[] drift;
	private int dialogMode;
	private int[] racerAccelerations;
	private boolean inputDone;
	private int baseAcceleration;
	private int baseTopSpeed;
	private int[] steering;
	private int speedLevel;
	private int currentFrame;
	private int pendingAction;
	private short[] defaultCupPoints;
	private int[] racerStates;
	private int[] racerTopSpeeds;
	private MenuModel[] racerSprites;
	private int lastFrameBase;
	private MenuModel messageFont;
	private char[] okLabel;
	private char[] backLabel;
	private char[] selectLabel;
	private char[] continueLabel;
	private char[] skipLabel;
	private int returnMenuState;
	/**
	 * popStack reads the top two entries and drops one, so transStackTop must be at least 1 when
	 * it is called.
	 */
	private int[] transStack;
	private int transStackTop;
	private MenuModel titleFont;
	public int menuIndex;
	public char[] inputText;
	public char[] inputBuffer;
	public boolean inputActive;
	public char[] rightSoftkeyLabel;
	public char[] leftSoftkeyLabel;
	public int[] keyCodes;
	public Object soundLock;
	public int currentSound;
	public int[] racerBoosts;
	public int menuState;
	public int maxSteer;
	public short[] animFrames;
	public int activeSprite;
	public byte[] flags;
	public short[] cachedShorts;
	public int maxInputLength;
	public int bestLapTime;
	char[] nameBuffer;
	long pauseStart;
	String catalogCode;
	String errorMessage;
	boolean codeEntered;
	MenuModel waitHandle;
	int racerCount;
	int[] racerAngles;
	short[] cupPoints;
	int currentSequence;
	int playerRacer;
	int raceTimer;
	int limitCount;
	int usedCount;
	int lapCount;
	byte[] sessionFlags;
	MenuModel iconSet;
	int currentSegment;
	int roundIndex;
	int recordMode;
	int lastTime;
	int[] sortBuffer;
	int[] sortKeys;
	byte[] indexMap;
	int selectedItem;
	int[] rankingKeys;

	// Draws the point list as a two pixel thick line strip.
	public final void drawPolyline(Graphics graphics, int x, int y, int color) {
		// cachedShorts is read in triplets with x at i and y at i+1; the third value is skipped.
		// The loop stops once fewer than three values follow i, so the last triplet is only an end
		// point and fewer than two triplets draw nothing.
		int i = 0;
		graphics.setColor(color);
		for (; i < this.cachedShorts.length - 3; i += 3) {
			int x1 = this.cachedShorts[i] + x;
			int y1 = this.cachedShorts[i + 1] + y;
			int x2 = this.cachedShorts[i + 3] + x;
			int y2 = this.cachedShorts[(i + 1) + 3] + y;
			// Mostly horizontal segments get a second line one pixel lower, mostly vertical ones a
			// second line one pixel to the right, so the extra line never lies on top of the
			// first.
			if (Math.abs(x2 - x1) >= Math.abs(y2 - y1)) {
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
			} else {
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
			}
		}
	}

	/**
	 * Draws lines from startLine until the array ends or maxLines are drawn, and returns the y
	 * just below the last drawn line. With a null graphics it only advances y, which lets callers
	 * measure height. At least one line is drawn when startLine is in range, even if maxLines is
	 * zero; when startLine is out of range, y is returned unchanged.
	 */
	protected final int drawCenteredLines(Graphics graphics, MenuModel font, char lines[][],
			int x, int y, int width, int startLine, int maxLines, boolean flag, boolean fillBackground) {
		int lineCount = lines.length;
		int drawnLines = 0;
		while (startLine < lines.length) {
			// Centring: width 100 and text width 40 give x + 30; a line wider than width gets a
			// negative offset.
			int lineX = x + (width - font.stringWidth(lines[startLine]) >> 1);
			if (graphics != null) {
				graphics.setColor(0);
				if (lines[startLine].length > 0 && fillBackground) {

					// The backdrop covers two rows when another line will follow, so the 3 pixel
					// gap below this line is also filled.
					int rows = 1;
					if (startLine < lineCount - 1 && drawnLines < maxLines - 1)
						rows = 2;

					graphics.fillRect(0, y, screenWidth, font.getHeight() * rows);
				}

				font.drawChars(graphics, lines[startLine], lineX, y, 20);
			}
			drawnLines++;
			y = y + font.getHeight();
			startLine++;
			if (startLine >= lineCount || drawnLines >= maxLines)
				break;
			// The gap is added only between lines, so the returned y has no trailing gap.
			y += 3;
		}

		return y;
	}

	/**
	 * Codes 8 and 28 build a titled three-choice menu, and 28 leaves out the third choice; 9 and
	 * 10 build single-message dialogs; any other code returns null.
	 */
	protected final MenuModel buildDialog(int k, int l) {
		switch (k) {
		case 8:
		case 28:
			setDialog(k, 1, getString(31), -2, l, selectLabel,
					backLabel, titleFont);
			showMessage(k, 0, getString(46), null, 9, messageFont);

			showMessage(k, 1, getString(45), null, 10, messageFont);

            if(k!=28)
            showMessage(k, 9, getString(33), null, 11, messageFont);

			return buildResult();

		case 9: // '\t'
			return buildSimpleDialog(k, 9, l, 47, null, getString(46));

		case 10: // '\n'
			return buildSimpleDialog(k, 9, l, 64, new char[][] {
					getString(65), continueLabel }, getString(45));
		}
		return null;
	}

	private MenuModel buildSimpleDialog(int k, int l, int i1, int strIndex, char children1[][], char[] s) {

		// Only dialogs 9, 10 and 11 get a back softkey; others show just the ok label.
		char[] backText = null;

		if (k == 9 || k == 10 || k == 11)
			backText = backLabel;

		setDialog(k, 9, s, -2, i1, okLabel, backText,
				titleFont);

		showMessage(k, 0, getString(strIndex), children1, -1, messageFont);

		return buildResult();
	}

	protected final MenuModel buildTimerPanel() {
		int l;
		// Mode 0 gives -3 with no softkey, so the panel cannot be skipped; any other mode gives -1
		// and a skip label.
		if (dialogMode != 0) {
			l = -1;
		} else {
			l = -3;
		}
		char[] softkeyText;
		if (dialogMode == 0) {
			softkeyText = null;
		} else {
			softkeyText = skipLabel;
		}
		setDialog(37, 15, null, -3, l, null, softkeyText,
				titleFont);
		showMessage(37, 0, getString(65801), null, -1, messageFont);

		MenuModel font = buildResult();
		font.setDuration(0xea60);
		return font;
	}

    protected final void leaveGame() {
		// Every sequence from 0 to 12 reloads menu assets and returns to screen 4; any other
		// sequence leaves the game state untouched.
		switch (currentSequence) {
		case 9:
		case 0:
		case 12:
		case 1:
		case 10:
		case 11:
		case 2:
		case 8:
		case 7:
		case 4:
		case 3:
		case 6:
		case 5:
			loadMenuAssets(false);
			instance.setScreen(4);
			break;
		}
	}

    public final void handleBack() {
		int l = getCurrentSequence();

		// Sequence 6 ignores back entirely.
		if (l == 6) {
            return;
        }

		if (l == 5) {
			leaveGame();
			return;
		}

		// In sequences 1 and 3 with menu state 0, 1 or 3, back opens screen 9 only when text pages
		// exist, after recording the current menu state in returnMenuState.
		if ((l == 3) || (l == 1)) {
			switch (menuState) {
			case 3:
			case 1:
			case 0:
				if (textPages != null) {
					returnMenuState = menuState;
					setScreen(9);
				}
				break;
			default:
				break;
			}
		}
	}

	private void nextRound() {
		instance.triggerEvent(3);
		int next = roundIndex + 1;

		// Rounds run 0 to 17 and wrap, so finishing round 17 starts round 0.
		if (next == 18)
			next = 0;

		roundIndex = next;
		setMenuState(19);
	}

	public final void handleCodeResult(int i) {
		// -40 moves to state 39; any other result moves to 43 and sets codeEntered, which canAct
		// then checks.
		if ((i == -40)) {
			setMenuState(39);
		} else {
			setMenuState(43);

			codeEntered = true;
		}
	}

	public final boolean canAct(int i) {
		// An entered code counts only while a catalog code exists and no error message is set;
		// otherwise the answer comes from saveGame.
		if (hasCatalogCode() && codeEntered) {
			return true;
		}

		return saveGame(i);
	}

	// Bit 0x8000000 selects the session flags instead of the saved flags.
	public final boolean isUnlocked(int i) {
		// Example: 0x8000005 looks up index 5 in sessionFlags, while 5 looks up flags[5].
		boolean flag = (i & 0x8000000) != 0;
		i = i & 0xf7ffffff;

		byte byte0[] = flag ? sessionFlags : flags;

		// A session lookup first retries the same index against the saved flags, since the masked
		// index has the bit cleared; a saved unlock returns true without touching sessionFlags.
		if (flag && isUnlocked(i)) {
			return true;
		}

		// Unlocked means bit 1 set and bit 4 clear; a session entry that qualifies is also marked
		// with bit 2.
		boolean flag1 = ((byte0[i] & 1) != 0) && ((byte0[i] & 4) == 0);

		if (flag && flag1) {
			sessionFlags[i] |= 2;
		}

		return flag1;
	}

	public final boolean hasAnyFlag(int l) {
		int i = 0;
		while (l != 0) {

			// Bit n of the mask selects flags[n]; an entry counts if bit 1 or bit 4 is set, unless
			// its value is exactly 7. Mask 0b101 checks indices 0 and 2. The unsigned shift makes
			// negative masks end after 32 steps.
			if ((l & 1) == 1 && flags[i] != 7
					&& ((flags[i] & 4) != 0 || (flags[i] & 1) != 0)) {
				return true;
			}
			l >>>= 1;
			i++;
		}
		return false;
	}

	public final boolean hasAnyUnlocked(int l) {
		int k = 0;
		while (l != 0) {

			// Indices stay below 32, so they never carry bit 0x8000000 and always check the saved
			// flags.
			if ((l & 1) == 1 && isUnlocked(k)) {
				return true;
			}

			l >>>= 1;
			k++;
		}
		return false;
	}

	public final int findIndex(int value, boolean flag) {
		// A value equal to the player's row is nudged one row, down when flag is true and up
		// otherwise, so the search finds the neighbouring racer; only racers from 1 upward are
		// searched.
		if (value == racerRows[0])
			if (flag)
				value--;
			else
				value++;

		for (int i = 1; i < racerCount; i++) {
			if (racerRows[i] == value)
				return i;
		}

		return -1;
	}

	public final int getGridRow(int i) {
		// A non-player's row is the position of its key in rankingKeys, or 18 when the key is
		// absent.
		if (i != 0) {
			int j;
			for (j = 0; j < 18; j++) {
				if (racerKeys[i] == rankingKeys[j])
					break;
			}

			return j;
		} else {
			return playerGridRow;
		}
	}

	public final int getLevelIndex() {
		// Position 0 is first in the sorted order; 0 is also returned if the player is missing.
		int i[] = getSortedIndices(true);

		for (int k = 0; k < i.length; k++) {
			if (i[k] == playerRacer) {
				return k;
			}
		}

		return 0;
	}

	public final int rankAt(int position) {
		// The loop returns the racer index itself when it lies in 0 to 17, and 0 otherwise.
		int index = getSortedIndices(true)[position];

		for (int k = 0; k < 18; k++) {
			if (index == k) {
				return k;
			}
		}

		return 0;
	}

	private int getTracePower(int k) {
		// Positive steering below 192512 gives 6, below 221184 gives 4, and 0 beyond; negative
		// steering mirrors this with 7, 5 and 1. Zero steering gives -1.
		if (steering[k] != 0) {
			int l = steering[k];
			int driftValue = drift[k];
			if (l > 0) {
				if (l < 192512) {
					return 6;
				}
				if (l < 221184) {
					return 4;
				}
				if (l < 409600) {
					return 0;
				} else {
					return 0;
				}
			}
			if (l < 0) {
				if (l > -192512) {
					return 7;
				}
				if (l > -221184) {
					return 5;
				}
				if (l > -409600) {
					return 1;
				} else {
					return 1;
				}
			}
			if (driftValue <= 2048 && driftValue >= -2048) {
				return -1;
			}
		}
		return -1;
	}

	private int getTracePowerReverse(int k) {
		// Zero steering gives 6. Negative values above -221184 and positive values below 221184
		// give 3; larger magnitudes give 4.
		if (steering[k] != 0) {
			int l = steering[k];
			if (l <= 0) {
				if (l >= 0) {
					return 6;
				}
				if (l > -192512 || l > -221184) {
					return 3;
				}
			} else {
				if (l < 192512 || l < 221184) {
					return 3;
				}
				if (l >= 409600) {
					return 4;
				}
			}
			return 4;
		}
		return 6;
	}

	private int steeringFrame(int i) {
		// The base frame is 34 near centre, 38 at or above 107, and 58 at or below -107, after
		// which the magnitude is used. Each further 214 adds 4, capped at 20: 600 gives 38 + 4*2 =
		// 46.
		int k = 34;
		if (i < 107) {
			if (i <= -107) {
				k = 58;
				i = -i;
			}
		} else {
			k = 38;
		}
		if (i >= 107) {
			int step = (i - 107) / 214;
			if (step > 5) {
				step = 5;
			}
			k += step << 2;
		}
		// The offset is the distance from the previous base, plus one while boosting; a value of 4
		// or more falls back to 0, 1 or 2 by speedLevel.
		int offset = currentFrame - lastFrameBase;
		if (racerBoosts[0] > 0) {
			offset++;
		}
		if (offset >= 4) {
			if (speedLevel >= 2) {
				if (speedLevel < 4) {
					offset = 1;
				} else {
					offset = 2;
				}
			} else {
				offset = 0;
			}
		}
		lastFrameBase = k;
		return offset + k;
	}

	private static int getHulfSpeedValue(int i) {
		// Returns 2 near centre, 8 plus up to 4 for positive values and 3 plus up to 4 for
		// negative ones, one step per 214 past 107: -500 gives 3 + 1 = 4.
		int k = 2;
		if (i < 107) {
			if (i <= -107) {
				k = 3;
				i = -i;
			}
		} else {
			k = 8;
		}
		if (i >= 965) {
			i = 965;
		}
		if (i >= 107) {
			int step = (i - 107) / 214;
			if (step > 4) {
				step = 4;
			}
			return k + step;
		}
		return k;
	}

	public static int getState(int i) {
		// Brackets are tested in order and the first containing i wins; at or above entry 9 gives
		// 9, and anything else gives -1.
		for (int k = 0; k < 9; k++) {
			if (i >= rankThresholds[k] && i < rankThresholds[k + 1]) {
				return k;
			}
		}

		if (i >= rankThresholds[9]) {
			return 9;
		}

		return -1;
	}

	public final void markAllFlags() {
		// Only non-zero entries among the first 23 gain bit 2; zero entries stay zero.
		for (int i = 0; i < 23; i++) {
			if (sessionFlags[i] == 0) {
				continue;
			}

			sessionFlags[i] = (byte) (sessionFlags[i] | 2);
		}
	}

	protected final void repeatFaceTrack() {
		// Copies the defaults only when no cup points exist yet, so later calls keep earlier
		// changes.
		if (cupPoints == null) {
			cupPoints = new short[defaultCupPoints.length];

			for (int i = 0; i < defaultCupPoints.length; i++) {
				cupPoints[i] = defaultCupPoints[i];
			}

		}
	}

	protected final void resetState() {
		championshipMode = false;

		lapCount = 0;
		playerRacer = 0;

		nameBuffer = new char[] {};

		for (int k = 0; k < 18; k++) {
			racerPoints[k] = 0;
		}

		raceTimer = 0;
		// The sort buffers are allocated once, with 18 entries, and reused on later resets.
		if (sortBuffer == null) {
			sortBuffer = new int[18];
			sortKeys = new int[18];
		}
	}

	private int isAvailable() {
		// Returns the first slot whose best score exceeds bestLapTime, so with scores 50, 60 and a
		// lap of 55 it returns 1; with no lap time or no larger score it returns 17.
		int k = 17;

		if (bestLapTime != 0) {
			for (int i = 0; i < bestScores.length; i++) {
				if (bestLapTime < bestScores[i]) {
					k = i;
					break;
				}
			}

		}

		return k >= 18 ? 17 : k;
	}

	public final int updateLevel() {
		// Mode 2 copies the 17 best scores and puts bestLapTime in the last slot. Mode 1 puts
		// lastTime there and clears recordTime. The result is always 0.
		if (recordMode == 2) {
			recordTime = bestLapTime;
			for (int i = 0; i < 17; i++) {
				resultTimes[i] = bestScores[i];
			}

			resultTimes[17] = recordTime;

			return 0;
		}

		if (recordMode == 1) {
			resultTimes[17] = lastTime;
			recordTime = 0;
		}

		return 0;
	}

	public final int measureMaxHeight() {
		if (iconSet == null) {
			return titleFont.getHeight();
		}

		MenuModel icons = iconSet;
		// Entry 3 of each frame's bounds is compared, and the shared boundsBuffer is reused for
		// all three frames.
		return Math.max(Math.max(icons.getFrameBounds(0, boundsBuffer)[3], icons.getFrameBounds(1, boundsBuffer)[3]),
				icons.getFrameBounds(2, boundsBuffer)[3]);
	}

	protected final void stopWorker() {
		MenuModel g = waitHandle;

		// cancelled is set before the notify, so it is already true when a thread waiting on g
		// resumes; a new handle replaces g for later waits.
		g.cancelled = true;

		synchronized (g) {
			g.notify();
		}

		waitHandle = new MenuModel(false);
	}

	public final void flushPending() {
		if (soundLock != null) {
			synchronized (soundLock) {
				// -1 means no sound is playing, so nothing is stopped.
				if (currentSound != -1) {
					stopPlayer(currentSound);
				}
			}
		}
	}

	public final synchronized void requestRun() {
		// -1 is the constructor's marker for no pause, so only the first call records a start
		// time.
		if (pauseStart == -1) {
			pauseStart = System.currentTimeMillis();
		}

		if (soundLock != null) {
			flushPending();
		}

		// State 2 is never overwritten here.
		if (threadEnabled && threadState != 2) {
			threadState = 1;
		}
	}

	public final synchronized void startThread() {
		// A worker is created only once, and only while threads are enabled; every later call goes
		// to finishThread instead.
		if (worker == null && threadEnabled) {
			threadState = 0;

			worker = new Thread(this);
			worker.start();

			return;
		}

		finishThread();
	}

	private synchronized void finishThread() {
		switch (threadState) {
		case 1: // '\001'
			threadState = 3;
			break;

		case 3: // '\003'
			break;

		default:
			threadState = 0;
			notifyAll();
			break;
		}
	}

	public final int currentScore() {
		if (!championshipMode) {
			return racerPoints[playerRacer];
		}

		return championshipPoints[playerRacer];
	}

	public final int popStack() {
		if ((getCurrentSequence() != 5) && (getCurrentSequence() != 4)) {
			rightSoftkeyLabel = null;
		} else {
			rightSoftkeyLabel = continueLabel;
		}
		leftSoftkeyLabel = null;

		// Arguments are evaluated left to right: with top 3 this calls changeScreen(stack[3],
		// stack[2]), leaves top at 2 and returns stack[2].
		changeScreen(transStack[transStackTop], transStack[--transStackTop]);

		flushPending();

		return transStack[transStackTop];
	}

	protected final void resetRank(int state, int racer) {
		racerStates[racer] = state;
		int lastRacer = racerCount - 1;
		switch (state) {
		// State 0 puts the racer on its grid slot. Rows 0 to 5 get full top speed, 6 to 8 get 90%,
		// 9 to 12 get 80% and 13 onward get 75%; acceleration is (95 + speedBonus)% of the base
		// value.
		case 0: {
			int[] positions = startPositions;
			int speedPercent = 95 + speedBonus;
			int row = getGridRow(racer);
			racerRows[racer] = (short) row;
			racerPositions[racer][0] = positions[row << 1];
			racerPositions[racer][1] = positions[(row << 1) + 1];
			racerAngles[racer] = 0;
			racerBoosts[racer] = 0;
			if (racerRows[racer] >= 6) {
				if (racerRows[racer] >= 9) {
					if (racerRows[racer] < 13) {
						racerTopSpeeds[racer] = 80 * baseTopSpeed / 100;
					} else {
						racerTopSpeeds[racer] = 75 * baseTopSpeed / 100;
					}
				} else {
					racerTopSpeeds[racer] = 90 * baseTopSpeed / 100;
				}
			} else {
				racerTopSpeeds[racer] = baseTopSpeed;
			}
			racerAccelerations[racer] = speedPercent * baseAcceleration / 100;
			// Example: a spread of 1000 over 11 racers gives spacing 100, so row 0 starts 1000
			// plus a random part of one spacing ahead; higher rows start closer.
			int spacing = startSpread / lastRacer;
			int offset = spacing * (lastRacer - row + 1) + randomRange(0, spacing);
			startOffsets[racer] = offset;
			racerSprites[racer].setAnimation(0, 1, 0, true);
			break;
		}
		// States 1 and 3 only reset the angle, and state 1 also switches the animation; other
		// states are just stored.
		case 1:
			racerAngles[racer] = 0;
			racerSprites[racer].setAnimation(2, 1, 0, true);
			return;
		case 3:
			racerAngles[racer] = 0;
			return;
		default:
			break;
		}
	}

	private final int steerRacer(int racer, int speed, boolean left, int delta) {
		int direction;
		if (left) {
			direction = -1;
		} else {
			direction = 1;
		}
		// The lane is computed from the position shifted by delta, before this step's shift is
		// applied.
		int lane = computeLane(racerPositions[racer][0] + direction * delta);
		// Multiplication comes before division, so the turn is 152 either way, since integer
		// division truncates toward zero.
		racerAngles[racer] += direction * 152334 / 1000;
		int shift = MenuModel.multiply(speed, MenuModel.sin(racerAngles[racer]));
		// A shift beyond plus or minus maxSteer is cut to half of maxSteer, not to maxSteer
		// itself.
		if (shift >= -maxSteer) {
			if (shift > maxSteer) {
				shift = maxSteer / 2;
			}
		} else {
			shift = -maxSteer / 2;
		}
		racerPositions[racer][0] += shift;
		return lane;
	}

	private final void clampRacer(int racer, int unused, boolean clampAngle) {
		// The angle is limited to plus or minus 428 only on request, while the lateral position is
		// always kept within plus or minus 28672.
		if (clampAngle) {
			if (racerAngles[racer] > 428) {
				racerAngles[racer] = 428;
			}
			if (racerAngles[racer] < -428) {
				racerAngles[racer] = -428;
			}
		}
		if (racerPositions[racer][0] > 28672) {
			racerPositions[racer][0] = 28672;
		}
		if (racerPositions[racer][0] < -28672) {
			racerPositions[racer][0] = -28672;
		}
	}

	public GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
		// The arguments are ignored, and this delegates with all values false.
		this(false, false, false, false, false, false, false, false);
	}

	public GameCanvas2(boolean flag1, boolean flag2) {
		this(false, false, false);
		selectedIndex = -1;
	}

	protected GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
		this(false, false, false, false, false, false, false, false, false, false, false, false);
		// -1 marks that no pause start has been recorded; requestRun relies on it.
		pauseStart = -1;
		threadState = 0;
	}

	public GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
	}

	public GameCanvas2(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false);
		pendingAction = -1;
	}

	public static final int rescale(int value, int mode) {
		// Maps value 0 to 28672 and worldHeight to -28672, so 100 of 200 gives 0 and the result is
		// viewX. The factor 14 << 12 is 57344, so a difference above about 37449 overflows.
		return MenuModel.multiply(((worldHeight - value) * 14 << 12) / worldHeight - 28672, mode / 7) + viewX;
	}

	protected static final int isPost(int screenX, int mode) {
		// Uses the same mapping as rescale; a mapped value of 0, reached at mid height, returns -1
		// instead of dividing.
		int i = (worldHeight - screenX << 12) * 14 / worldHeight - 28672;

		if (i != 0) {
			return MenuModel.divide(7 * (0 - viewX), i);
		}
		return -1;
	}

    public static final int getURI(int mode, int color) {
		// Returns half the world height minus half of worldHeight*(mode-viewX)/color, and 0 when
		// color is 0.
		if (color != 0) {
			return (worldHeight >> 1)
					- (worldHeight * (mode - viewX) / color >> 1);
		} else {
			return 0;
		}
	}

	public static final int ratioOf(int a, int b) {
		if (b != 0) {
			return MenuModel.divide(a, b);
		}
		return 0;
	}

	protected final boolean isDoubleMode() {
		return getDirectionIndex() == 2;
	}

	protected final boolean hasDelta() {
		return steering[indexMap[currentSegment]] != 0;
	}

	private boolean isAutoCount() {
		// Example: at round 16 two rounds remain, so a lead of at least 50 points over second
		// place is needed.
		return getLevelIndex() == 0
				&& !championshipMode
				&& (18 - roundIndex)
						* 25 <= racerPoints[rankAt(0)] - racerPoints[rankAt(1)];
	}

	private boolean isLocked() {
		return !isFirstRound() && getLevelIndex() == 0;
	}

	public final boolean hasCatalogCode() {
		return catalogCode != null && !hasErrorMessage();
	}

	public final boolean hasErrorMessage() {
		return errorMessage != null;
	}

	private boolean isFirstRound() {
		return roundIndex == 0;
	}

	public final boolean hasNoFault() {
		if (activeSprite != -1) {
			// animFrames holds eight shorts per sprite; the check fails while the sum of the first
			// two is below the fifth.
			int k = activeSprite << 3;
			if (animFrames[k] + animFrames[k + 1] < animFrames[k + 4]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isClear() {
		return activeSprite == -1 || animFrames[activeSprite << 3] == 0;
	}

	private boolean isEnabled() {
		// False only when usedCount exceeds limitCount and nothing is selected.
		return !(usedCount > limitCount && selectedItem == -1);
	}

	public final boolean isInputLimit() {
		return inputDone || inputText.length >= maxInputLength;
	}

    private void appendChar(char c) {
		// A character at the limit is dropped silently; otherwise a one-longer array replaces
		// inputText.
		if (inputText.length < maxInputLength) {
			char ac[] = new char[inputText.length + 1];
			System.arraycopy(inputText, 0, ac, 0, inputText.length);
			ac[inputText.length] = c;
			inputText = ac;
		}
	}

	protected final void clampAngle(int racer, int margin) {
		// Keeps the angle within plus or minus (1072 - margin), so a margin of 72 allows plus or
		// minus 1000.
		if (racerAngles[racer] > 1072 - margin) {
			racerAngles[racer] = 1072 - margin;
		}

		if (racerAngles[racer] < -1072 + margin) {
			racerAngles[racer] = -1072 + margin;
		}
	}

}
