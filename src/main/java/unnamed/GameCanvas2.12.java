/*
 * Holds the main game screen, which keeps the shared race state (gameMode, trackIndex,
 * baseNotes[0] as the finishing result, bonusTimer stamps) that the other methods read and update.
 * handleEvent turns race events into timing stamps and flags. When a race ends, updateGameState
 * scores it, updates streaks and per-track records, and requests the next screen. changeScreen
 * maps a transition to work queued through enqueue, and releaseResources drops per-race data. Key
 * codes are folded into cacheFlags under inputLock, while sound and row state are guarded by lock,
 * and persistence goes through single-record stores and indexed pak files.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas: race scoring, screen transitions, key input, the draw list
// and record storage.
public final class GameCanvas2 extends GameCanvas implements Runnable {

	volatile boolean running;
	volatile int pendingState;
	public static final short[] codeTable;
	public int width;
	public int height;
	protected static int currentMode;
	private static int[] cachedOffsets;
	public static Random random;
	public static short[] keyOffsets;
	public static GameCanvas2 instance;
	public static int bufferSize = 20480;
	public static int[] indexMap2;
	public static int count;
	public static int[] coefficients;
	public static int[] bestRaceTimes;
	public static int currentLevel;

	protected char[][][] textBanks;
	protected int[][] positions;
	protected short[] baseNotes;
	protected short[] itemCounts;
	protected boolean finished;
	protected MenuModel activeView;
	protected int[][] gridValues;
	protected boolean dirty2;
	protected boolean active;
	protected boolean ready;

	protected int activeIndex;
	protected int cursor;
	private MenuModel mainSprite;
	private short[] highScores;
	private int[] cellDistances;
	private int[] riderRaceTimes;
	private int[] tileWidths;
	private int[] deltas;
	private int[] maxSpeeds;
	private int bonus4;

	private int entryCount;
	private int[] curveRadius;
	private int[] bandColors;
	private MenuModel[] carSprites;
	private short[] carDamage;

	private int[] carPositions;
	private int[] lanePositions;
	private int lastSpawn;
	private int collisionTimer;
	private int elapsedBase;
	private int elapsedDelta;
	private int penalty;
	private int[] sectorIds;
	private MenuModel headerFont;
	private byte[] dataBlock;
	private short[] eventParam;
	private short[] colTable;
	private short[] eventDecay;
	private byte[] byteTable;
	private MenuModel[] menuItems2;
	private int[] actionOrder;
	private int[] eventOffset;
	private int[] carTraction;
	private byte[] eventKind;
	private int[] eventPos;
	private MenuModel[] panels;
	private MenuModel[] carSprites2;
	private short[] heights;
	private short[] linkedEvent;
	private short[] firstSegment;
	private short[] endIndex;
	private byte[] tileKeys;
	private byte[] states;
	/**
	 * Flat table of up to 45 entries, each 10 ints wide, so it needs at least 450 slots. Entries
	 * added without the append flag sit in front, and entries added with it form a tail block of
	 * firstEvent entries.
	 */
	private int[] drawList;
	private short[] arrowPoints;
	private int bestTime2;
	private int frameCount;
	private boolean blinkStarted;
	private int selectedRow;
	/**
	 * Number of entries in the tail block of drawList; addEventEntry relies on it when it inserts
	 * ahead of that block.
	 */
	private int firstEvent;
	private int nextEvent;
	public char[] messageText;
	public char[] footerText;
	public String[] fileNames;
	public int[] rowCounts;
	/**
	 * Guards player, currentSound and rowCounts, so stopping sound and clearing a row never
	 * interleave with other holders of the lock.
	 */
	public Object lock;
	public boolean soundOn;

	public int currentSound;
	public int[] carSpeeds;
	public int bonusCoins;
	public int bestScore;
	public int maxStreak;
	public int[] bonusTimes;
	public int[] riderBonusA;
	public int[] failures;
	public int coinsOwned;
	public boolean gameOver;
	public short[] cachedShorts;
	public int lastSlot;
	public int baseTime;
	public int winCount;
	public int totalFailures;
	public int bestLapTime;
	Player player;
	int carCount;
	int[][] bestPositions;
	int[] bestTimes2;
	int state;
	boolean advancedMode;
	int racesDone;
	int bonusCount;
	int bestScore2;
	int playerId;
	Object inputLock;
	/**
	 * One flag byte per key slot (0 to 22) as filled by setKeyState; it is read and written only
	 * while inputLock is held.
	 */
	byte[] cacheFlags;
	MenuModel boardView;
	MenuModel measurer;
	MenuModel garageSprite;
	Image image;
	int trackIndex;
	int gameMode;
	int bonusTimer;
	int[] fuelTable;
	int[] ammo;
	byte[] rawData;
	MenuModel[] backdropSprites;
	/**
	 * Running order of ids on the grid, needing at least 18 entries; placePlayerOnGrid moves
	 * playerId within it, and handleEvent reads entry 0.
	 */
	int[] gridSeeds;
	int languageIndex;
	int bestScore3;

	// Reads entry (n >>> 16) of the pak file numbered (n & 0xFFFF).
	private static byte[] loadPakResource(final int n) {
		byte[] array = null;
		// High half selects the entry and low half selects the file; for example 0x00030002 reads
		// entry 3 of /2.pak.
		final int n2 = n >>> 16;
		final int n3 = n & 0xFFFF;
		try {
			final DataInputStream openResource = openResource("/" + n3 + ".pak");
			int n4 = 0;
			int n5 = -1;
			try {
				// The file is a run of records, each an int length followed by that many bytes. n4
				// counts the bytes of the current record still unread, and n5 is the record index.
				while (true) {
					// With nothing left to skip, the next length is read, so a zero-length record
					// is passed over at once.
					if (n4 <= 0) {
						++n5;
						n4 = openResource.readInt();
						if (n2 == n5) {
							array = new byte[n4];
							openResource.readFully(array);
							break;
						}
					} else {
						// skip may consume fewer bytes than asked, so the loop keeps skipping
						// until the record body is used up.
						n4 -= openResource.skip(n4);
					}
				}
			} finally {
				openResource.close();
			}
		} catch (Exception ex) {}
		return array;
	}

	private static boolean saveRecord(final byte[] array, final String str) {
		RecordStore recordStore = null;
		try {
			try {
				// The store is dropped first so that a fresh single record is written; a failed
				// delete is ignored, and the existing record 1 is then overwritten instead.
				RecordStore.deleteRecordStore("MotoGP" + str);
			} catch (Exception ex) {}
			recordStore = RecordStore.openRecordStore("MotoGP" + str, true);
			try {
				if (recordStore.getNumRecords() != 0) {
					recordStore.setRecord(1, array, 0, array.length);
				} else {
					recordStore.addRecord(array, 0, array.length);
				}
			} finally {
				recordStore.closeRecordStore();
			}
			// True only when the write and the close both succeed; any exception, including a null
			// array, gives false.
			return true;
		} catch (Exception ex2) {
			return false;
		}
	}

	public static byte[] readRecord(final String str) {
		RecordStore recordStore = null;
		byte[] record = null;
		try {
			// Opens without creating the store, so a store that was never saved yields null rather
			// than an empty record.
			recordStore = RecordStore.openRecordStore("MotoGP" + str, false);
			try {
				record = recordStore.getRecord(1);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {}
		return record;
	}

	public final void stopPlayer(final int n) {
		synchronized (this.lock) {
			// Stops playback only for a non-negative id that matches the sound currently playing,
			// so a stale stop request leaves a newer sound running.
			if (n >= 0 & n == this.currentSound) {
				try {
					this.player.stop();
				} catch (Exception ex) {}
			}
		}
	}

	public final void removeSelection() {
		// Acts only in state 9 with sound on and a row selected; -1 in selectedRow means no
		// selection.
		if (this.state == 9 && this.soundOn && this.selectedRow != -1) {
			this.flushPending();
			final int selectedRow = this.selectedRow;
			synchronized (this.lock) {
				if (selectedRow >= 0) {
					// -1 marks the row as cleared for whoever reads rowCounts under the same lock.
					this.rowCounts[selectedRow] = -1;
				}
			}
			this.runTask(this.selectedRow, 1);
		}
	}

	protected final void updateGameState() {
		this.flushPending();
		this.penalty = 0;
		// Levels are taken before any counter changes; they are compared with the values after the
		// update to detect a level change.
		int e3 = this.levelFor(2, this.coinsOwned);
		int e4 = this.levelFor(1, this.totalFailures);
		final int e5 = this.levelFor(0, this.winCount);
		if (this.advancedMode && this.gameMode == 1) {
			this.sortedOrder(true);
			this.finished = true;
			// In advanced mode 1 the season runs for 17 counted races, and the call made after
			// racesDone reaches 17 is the one that finishes it.
			if (this.racesDone < 17) {
				this.finished = false;
				++this.racesDone;
			}
			if (this.finished) {
				// On finishing, the 18 item counts are snapshot into a new array, and addBonus(3)
				// scores the first count against the rest.
				this.highScores = new short[18];
				this.addBonus(3);
				if (this.getLevelIndex() == 0) {
					++this.coinsOwned;
				}
				System.arraycopy(this.itemCounts, 0, this.highScores, 0, 18);
			}
		}
		if (this.gameMode == 1 && this.baseNotes[0] == 0) {
			++this.riderBonusA[this.trackIndex];
			++this.winCount;
		}
		if (this.gameMode == 2 && this.countLaps() == 0) {
			++this.failures[this.trackIndex];
			++this.totalFailures;
		}
		if (this.gameMode == 2) {
			this.lastSlot = this.trackIndex;
		}
		// A stored record of 0 means no record yet, so the first lap time is always taken, and
		// after that only a smaller one replaces it.
		if (this.gameMode == 1 && (this.ammo[this.trackIndex] > this.bestLapTime || this.ammo[this.trackIndex] == 0)) {
			this.ammo[this.trackIndex] = this.bestLapTime;
		}
		if (this.gameMode == 2 && (this.fuelTable[this.trackIndex] > this.bestLapTime || this.fuelTable[this.trackIndex] == 0)) {
			this.fuelTable[this.trackIndex] = this.bestLapTime;
		}
		if (this.gameMode == 1) {
			int n7 = 0;
			final int bestScore;
			// Percentage applied to the points at the end, chosen by result: 0 gives 100, 1 gives
			// 60, 2 gives 30, 3 gives 20, 4 gives 40, 5 gives 60, 6 gives 80, and anything else
			// gives 100.
			switch (this.baseNotes[0]) {
				default: {
					bestScore = 100;
					break;
				}
				case 0: {
					bestScore = 100;
					break;
				}
				case 1: {
					bestScore = 60;
					break;
				}
				case 2: {
					bestScore = 30;
					break;
				}
				case 3: {
					bestScore = 20;
					break;
				}
				case 4: {
					bestScore = 40;
					break;
				}
				case 5: {
					bestScore = 60;
					break;
				}
				case 6: {
					bestScore = 80;
					break;
				}
			}
			// n7 is the thousand-band that bonusCount has reached, capped at 3000; it stays 0
			// below 1000.
			if (this.bonusCount >= 1000) {
				if (this.bonusCount >= 2000) {
					if (this.bonusCount >= 3000) {
						n7 = 3000;
					} else {
						n7 = 2000;
					}
				} else {
					n7 = 1000;
				}
			}
			int n8;
			// For results 0 to 2, points drop inside a band. For example, bonusCount 1500 gives 20
			// + (500 * -5 / 1000) = 18, and 2400 gives 15 - 2 = 13.
			if (this.baseNotes[0] <= 2) {
				switch (n7) {
					case 1000: {
						n8 = 20 + (this.bonusCount - n7) * -5 / 1000;
						break;
					}
					case 2000: {
						n8 = 15 + (this.bonusCount - n7) * -5 / 1000;
						break;
					}
					case 3000: {
						n8 = 10;
						break;
					}
					default: {
						n8 = 20;
						break;
					}
				}
			} else {
				// For worse results, the 1000 and 2000 bands give a loss. For example, bonusCount
				// 2400 gives -(10 + 2) = -12.
				switch (n7) {
					case 1000: {
						n8 = -(5 + (this.bonusCount - n7) * 5 / 1000);
						break;
					}
					case 2000: {
						n8 = -(10 + (this.bonusCount - n7) * 5 / 1000);
						break;
					}
					case 3000: {
						n8 = 15;
						break;
					}
					default: {
						n8 = 5;
						break;
					}
				}
			}
			if (this.dirty2) {
				n8 = Math.max(10, n8);
			}
			if (this.baseNotes[0] == 0) {
				// bonusCoins counts consecutive wins and maxStreak keeps the longest. From the
				// third straight win on, the points are doubled.
				if (++this.bonusCoins > this.maxStreak) {
					this.maxStreak = this.bonusCoins;
				}
				if (this.bonusCoins >= 3) {
					n8 <<= 1;
				}
			} else {
				this.bonusCoins = 0;
			}
			if (this.baseNotes[0] <= 2) {
				// bestScore counts consecutive results above 2; a top-3 result after three or more
				// of those adds 10 and resets the run.
				if (this.bestScore >= 3) {
					n8 += 10;
				}
				this.bestScore = 0;
			} else {
				++this.bestScore;
			}
			if (this.finished) {
				// Multiplies the points by ten, since n8 + 9 * n8; for example, 20 becomes 200.
				n8 += 18 * n8 / 2;
			}
			// For example, result 1 with bonusCount 500 and no streak gives n8 = 20 and bonus4 =
			// 20 * 60 / 100 = 12.
			this.bonus4 = n8 * bestScore / 100;
			if (this.bestScore2 < this.bonusCount + this.bonus4) {
				this.bestScore2 = this.bonusCount + this.bonus4;
			}
			this.bonusCount += this.bonus4;
		}
		// penalty ends as the highest new level among the three counters whose level changed, or 0
		// when none changed.
		final int e8 = this.levelFor(0, this.winCount);
		if (e5 != e8) {
			this.penalty = e8;
		}
		final int e6 = this.levelFor(2, this.coinsOwned);
		if (e3 != e6) {
			if (this.penalty < e6) {
				this.penalty = e6;
			}
		}
		final int e7 = this.levelFor(1, this.totalFailures);
		if (e4 != e7) {
			if (this.penalty < e7) {
				this.penalty = e7;
			}
		}
		this.canAct(1);
		if (this.gameMode == 1) {
			GameCanvas2.instance.requestScreen(11);
		} else if (this.gameMode == 2) {
			GameCanvas2.instance.requestScreen(2);
		}
	}

	protected final void handleEvent(final int n, final int n2, final int n3) {
		// n3 == 0 selects the first branch of each event. For event 6 the other branch also uses
		// n3 as an index into indexMap2.
		final boolean b = n3 == 0;
		switch (n) {
			case 0: {
				if (b) {
					this.setState2(10);
					break;
				}
				break;
			}
			case 6: {
				// Event 6 is ignored unless state is 9. lanePositions holds bonusTimer stamps per
				// index, and 0 means no stamp.
				if (this.state == 9) {
					if (b) {
						this.lastSpawn = n2;
						if (!this.gameOver) {
							if (this.gameMode == 1 && this.baseNotes[0] == 0) {
								this.lanePositions[this.lastSpawn] = 0;
								this.bonusTimes[this.lastSpawn] = this.bonusTimer - this.baseTime;
								break;
							}
							this.collisionTimer = 5000;
							this.setFlag(2);
							this.setFlag(8);
							if (this.gameMode == 2) {
								// The elapsed time is the current bonusTimer minus the stored
								// stamp; for example, 12000 - 9000 gives 3000.
								this.elapsedDelta = this.bonusTimer - this.lanePositions[this.lastSpawn];
								this.elapsedBase = this.lanePositions[this.lastSpawn];
								this.nextEvent = this.gridSeeds[0];
								break;
							}
							if (this.gameMode == 1) {
								if (this.lanePositions[this.lastSpawn] != 0) {
									this.elapsedDelta = this.bonusTimer - this.lanePositions[this.lastSpawn];
									this.lanePositions[this.lastSpawn] = 0;
									// Index 0 does not subtract baseTime, so its base is measured
									// from zero.
									this.elapsedBase = this.bonusTimer - ((this.lastSpawn == 0) ? 0 : this.baseTime) - this.elapsedDelta;
								} else {
									// With no stamp to measure from, the timer is set to -1 rather
									// than 5000.
									this.collisionTimer = -1;
									this.lanePositions[this.lastSpawn] = 0;
								}
								this.bonusTimes[this.lastSpawn] = this.bonusTimer - this.baseTime;
								break;
							}
							break;
						} else {
							this.lastSpawn = n2;
							this.collisionTimer = 5000;
							this.setFlag(2);
							this.setFlag(8);
							this.elapsedDelta = this.bonusTimer - this.baseTime;
							this.lanePositions[this.lastSpawn] = this.bonusTimer - this.baseTime;
						}
						break;
					} else if (this.gameMode == 1) {
						this.lanePositions[n2] = this.bonusTimer;
						this.nextEvent = GameCanvas2.indexMap2[n3];
						break;
					}
					break;
				}
				break;
			}
			case 7: {
				if (!b) {
					// Only the first time for a rider is kept, because 0 means not yet recorded.
					if (this.riderRaceTimes[n2] == 0) {
						this.riderRaceTimes[n2] = this.bonusTimer;
					}
					this.bestTime2 = 5000;
					break;
				}
				break;
			}
		}
	}

	private void changeScreen(final int n, final int n2) {
		// The case is picked by n2 and then refined by n. Most branches either set a screen
		// directly or queue ids through enqueue in the order written.
		switch (n2) {
			case 3: {
				if (n == 2 || n == 10) {
					this.setScreen(4);
					this.runTask(0, 1);
				} else if (n == 1) {
					if (this.languageIndex == -1) {
						this.setScreen(0);
					} else {
						this.setScreen(1);
					}
				} else if (n == 7) {
					this.setScreen(5);
				} else if (n == 8) {
					this.setScreen(1);
				} else if (n == 9) {
					this.setScreen(this.frameCount);
				}
				break;
			}
			case 4: {
				if (n == 5 || n == 6) {
					if (n == 5) {
						this.flushPending();
					}
					this.setScreen(25);
				}
				break;
			}
			case 5:
			case 6:
			case 10: {
				if (n2 == 6) {
					this.image = null;
					this.blinkStarted = false;
					// Unless n is 4, the menus and both MenuModel caches are cleared before the
					// fixed list of ids is queued again.
					if (n != 4) {
						this.clearMenu();
						this.decrementCursor();
						if (n == 3) {
							this.clearMenu();
							this.boardView = null;
							this.measurer = null;
							this.garageSprite = null;
						}
						MenuModel.clearCache();
						MenuModel.clearPool();
						this.enqueue(27);
						this.enqueue(26);
						this.enqueue(19);
						this.enqueue(21);
						this.enqueue(20);
						this.enqueue(22);
						this.enqueue(6);
						this.enqueue(7);
						this.enqueue(8);
						this.enqueue(9);
						this.enqueue(10);
						this.enqueue(11);
						this.enqueue(12);
						this.enqueue(13);
						this.enqueue(14);
						this.enqueue(15);
						this.enqueue(16);
						this.enqueue(17);
						this.enqueue(18);
						this.enqueue(23);
						this.enqueue(25);
						this.enqueue(24);
						this.enqueue(5);
					}
					// Runs for every n on screen 6, so sound id 0 stops and the texts are dropped
					// even when n is 4.
					this.stopPlayer(0);
					this.messageText = null;
					this.footerText = null;
				} else if (n2 == 5) {
					if (n == 6) {
						if (this.advancedMode && this.gameMode == 1) {
							this.setState2(1);
						} else {
							this.setState2(2);
						}
					}
					else if (n == 4) {
						this.stopPlayer(0);
					}
				} else if (n2 == 10) {
					// Outside advanced mode, the next screen comes from advanceStage.
					if (this.advancedMode) {
						if (n == 3 && this.finished) {
							this.setScreen(35);
						} else {
							this.setScreen(31);
						}
					}
					else {
						this.setScreen(this.advanceStage());
					}
				}
				break;
			}
			case 2:
			case 11: {
				if (n == 4 || n == 5 || n == 6) {
					this.releaseResources();
					this.clearMenu();
				}
				this.messageText = null;
				this.footerText = null;
				this.enqueue(4);
				if (n2 == 11) {
					this.enqueue(36);
					break;
				}
				break;
			}
			case 7:
			case 8: {
				this.enqueue(0);
				this.enqueue(4);
				break;
			}
			case 1: {
				this.enqueue(29);
				this.enqueue(33);
				this.enqueue(1);
				this.enqueue(2);
				this.enqueue(34);
				this.enqueue(31);
				this.enqueue(0);
				this.enqueue(31);
				this.enqueue(30);
				this.enqueue(32);
				this.enqueue(3);
				this.enqueue(4);
				this.enqueue(35);
				this.enqueue(28);
				break;
			}
			case 9: {
				this.setScreen(2);
				break;
			}
		}
	}

	// Maps a key code to its slot in cacheFlags; state 1 sets it, other states are or-ed into a held key.
	private void setKeyState(final int n, final int n2) {
		// Digits 0 to 9 map to slots 0 to 9, 42 maps to 10, 35 maps to 11, and the negative codes
		// map to slots 14 to 22. Any other code gives -1 and is ignored; for example, a slot
		// holding 1 becomes 3 after n2 = 2.
		final int n3 = (n >= 48 && n <= 57) ? (n - 48) : ((n == 42) ? 10 : ((n == 35) ? 11 : ((n == -1) ? 15 : ((n == -2) ? 16 : ((n == -3) ? 17 : ((n == -4) ? 18 : ((n == -5) ? 14 : ((n == -6) ? 21 : ((n == -7) ? 22 : ((n == -8) ? 19 : ((n == -11) ? 20 : -1)))))))))));
		synchronized (this.inputLock) {
			if (n3 != -1) {
				if (n2 == 1) {
					this.cacheFlags[n3] = (byte) n2;
				} else if (this.cacheFlags[n3] != 0) {
					final byte[] cacheFlags = this.cacheFlags;
					final int n4 = n3;
					cacheFlags[n4] |= (byte) n2;
				}
			}
		}
	}

	protected final void releaseResources() {
		this.rawData = null;
		this.tileWidths = null;
		this.curveRadius = null;
		this.deltas = null;
		this.drawList = null;
		this.firstSegment = null;
		this.endIndex = null;
		this.sectorIds = null;
		this.carSprites = null;
		this.eventOffset = null;
		this.eventKind = null;
		this.eventPos = null;
		this.heights = null;
		this.linkedEvent = null;
		this.tileKeys = null;
		this.cellDistances = null;
		this.states = null;
		this.backdropSprites = null;
		this.eventParam = null;
		this.colTable = null;
		this.byteTable = null;
		this.menuItems2 = null;
		this.cachedShorts = null;
		this.arrowPoints = null;
		this.eventDecay = null;
		this.dataBlock = null;
		this.carDamage = null;
		this.carPositions = null;
		this.bandColors = null;
		// carSprites2, positions and bestPositions must have at least carCount entries, panels at
		// least 10 and gridValues at least 135.
		for (int i = 0; i < this.carCount; ++i) {
			this.carSprites2[i] = null;
			this.positions[i] = null;
			this.bestPositions[i] = null;
		}
		for (int j = 0; j < 10; ++j) {
			this.panels[j] = null;
		}
		this.carSpeeds = null;
		this.actionOrder = null;
		this.bestTimes2 = null;
		this.carTraction = null;
		this.maxSpeeds = null;
		// The offsets are static, so clearing them affects every user of the class and not just
		// this instance.
		GameCanvas2.cachedOffsets = null;
		this.activeView = null;
		this.mainSprite = null;
		for (int k = 0; k < 135; ++k) {
			this.gridValues[k] = null;
		}
		this.headerFont = null;
	}

	// Takes the player out of the grid and puts them back at a slot chosen by level, or at random outside advanced mode.
	protected final void placePlayerOnGrid() {
		this.prepareGrid(this.trackIndex, (int[]) null);
		int i;
		// i stops at the player's index, or at 17 when the id is absent; shifting left then leaves
		// the last entry duplicated until the insert below.
		for (i = 0; i < 17 && this.gridSeeds[i] != this.playerId; ++i) {}
		for (; i < 17; ++i) {
			this.gridSeeds[i] = this.gridSeeds[i + 1];
		}
		int slot;
		if (GameCanvas2.currentLevel != 0) {
			// The slot is the first index whose bestRaceTimes entry exceeds currentLevel. For
			// example, with times 5, 10, 20 and level 12 the slot is 2; level 0 always places the
			// player last.
			for (slot = 0; slot < 17 && GameCanvas2.bestRaceTimes[slot] <= GameCanvas2.currentLevel; ++slot) {}
		} else {
			slot = 17;
		}
		if (slot >= 18) {
			slot = 17;
		}
		if (!this.advancedMode) {
			slot = randomRange(0, 18);
		}
		// Shifting right from the end opens the chosen slot. count records it, and addBonus(2)
		// scores it.
		for (int j = 17; j > slot; --j) {
			this.gridSeeds[j] = this.gridSeeds[j - 1];
		}
		this.gridSeeds[slot] = this.playerId;
		GameCanvas2.count = slot;
	}

	protected final void addBonus(final int n) {
		switch (n) {
			case 1: {
				// Only results 0, 1 and 2 earn 65, 55 and 50; any other result adds nothing.
				switch (this.baseNotes[0]) {
					case 0: {
						this.bestScore3 += 65;
						break;
					}
					case 1: {
						this.bestScore3 += 55;
						break;
					}
					case 2: {
						this.bestScore3 += 50;
						break;
					}
				}
				break;
			}
			case 2: {
				switch (GameCanvas2.count) {
					case 0: {
						this.bestScore3 += 70;
						break;
					}
					case 1: {
						this.bestScore3 += 60;
						break;
					}
					case 2: {
						this.bestScore3 += 50;
						break;
					}
				}
				break;
			}
			case 3: {
				final short[] counts = this.itemCounts;
				final int n2 = counts[0];
				int n3 = 0;
				// Counts the later entries that are strictly greater than the first. For example,
				// counts 40, 50, 30 give 1 and so 250, while three or more give nothing.
				for (int i = 1; i < counts.length; ++i) {
					if (n2 < counts[i]) {
						++n3;
					}
				}
				switch (n3) {
					case 0: {
						this.bestScore3 += 300;
						break;
					}
					case 1: {
						this.bestScore3 += 250;
						break;
					}
					case 2: {
						this.bestScore3 += 200;
						break;
					}
				}
				break;
			}
			default: {
			}
		}
	}

	// Each draw list entry takes 10 ints; returns the entry index, or -1 when the list is full.
	private int addEventEntry(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b, final int n8, final int n9, final int n10) {
		// An entry is refused when 45 entries already exist or when n6 is -1.
		if (this.entryCount < 45 && n6 != -1) {
			final int n11 = (b ? (this.entryCount * 10) : ((this.entryCount - this.firstEvent) * 10));
			// A front entry is inserted just before the tail block, so the whole tail moves up by
			// one entry. For example, with entryCount 5 and firstEvent 2, the new entry lands at 3
			// and the old entries 3 and 4 move to 4 and 5.
			if (!b && this.firstEvent > 0) {
				System.arraycopy(this.drawList, n11, this.drawList, n11 + 10, this.firstEvent * 10);
			}
			this.drawList[n11 + 0] = n2;
			this.drawList[n11 + 1] = n3;
			this.drawList[n11 + 2] = n4;
			this.drawList[n11 + 8] = n5;
			this.drawList[n11 + 3] = n6;
			this.drawList[n11 + 4] = n7;
			this.drawList[n11 + 9] = n;
			this.drawList[n11 + 5] = 0;
			if (n8 != 0) {
				// Slots 5 to 7 are filled only for a nonzero n8. A slot 2 that is not positive
				// gets the fixed marker in all three, and otherwise n8 to n10 are stored.
				if (this.drawList[n11 + 2] <= 0) {
					this.drawList[n11 + 5] = -21555;
					this.drawList[n11 + 6] = -21555;
					this.drawList[n11 + 7] = -21555;
				} else {
					this.drawList[n11 + 5] = n8;
					this.drawList[n11 + 6] = n9;
					this.drawList[n11 + 7] = n10;
				}
			}
			++this.entryCount;
			if (b) {
				++this.firstEvent;
			}
			return n11 / 10;
		}
		return -1;
	}
}
