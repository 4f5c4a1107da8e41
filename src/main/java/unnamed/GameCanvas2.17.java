/*
 * Routes menu selections and soft-key commands to screen changes, game starts and online community
 * requests, and builds the dialog pages for race results, standings and online notices.
 * updateState and handleResult both branch first on currentSequenceValue (3, 4, 9 or 10) and then
 * on the page id held in menuState or passed as the action. buildMenu fills a page with setDialog,
 * then numbered showMessage rows, then buildResult, and copies the result's message and footer
 * text into fields. Shared fields such as advancedMode, finished, catalogCode and communityEnabled
 * decide which screen comes next.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable {

	// ---- static constants / lookup tables ---------------------------
	public static final short[] shortTable;
	public static GameCanvas2 instance;
	public static int[] scores;
	static int bonus5;
	static int boardOffset;
	static int boardSize;
	static boolean soundOn2;
	public static short[] codeTable;
	protected static int currentMode;
	protected static boolean paused2;
	protected static short[] thresholds;
	public static int[] coefficients;
	public static MenuModel[] sprites;
	public static int[] indexMap2;
	public static int count;
	public static int mode3;
	public static Random random;
	public static int cameraY3;

	// ---- shared state -----------------------------------------------
	public int[] rowCounts;
	public Object lock;
	public char[] customUrl;
	public MenuModel currentPage;
	public int menuState;
	public boolean autoPlay;
	public int bestLapTime;
	public char[] messageText;
	public char[] footerText;
	public char[] inputText;
	public char[] catalogText;
	public String[] fileNames;
	String catalogCode;
	boolean communityEnabled;
	MenuModel communityPanel;
	char[] nameBuffer;
	boolean advancedMode;
	int currentIndex;
	int difficultyLevel;
	int bonusCount;
	int difficulty;
	int highlightRow;
	int trackIndex;
	int gameMode;
	int lastMode;
	int bestScore3;
	public boolean fullscreen;
	protected boolean stateFlag;

	// ---- instance state ----------------------------------------------
	protected int[][] positions;
	protected short[] baseNotes;
	protected short[] itemCounts;
	protected boolean active;
	protected boolean dirty2;
	protected boolean finished;
	protected int colorIndex;
	protected char[] charBuffer;
	protected int cameraY;
	protected int offsetY;
	private int bonus4;
	public int width;
	public int height;
	volatile boolean running;
	volatile int threadState;
	private int pageIndex;
	private int mode2;
	private int penalty;
	private short[] costs;
	private MenuModel titleFont;
	private char[] labelOk;
	private char[] backLabel;
	private char[] labelBack;
	private char[] labelMenu;
	private char[] labelSkip;
	private char[] helpLabel;
	private MenuModel defaultMenu;

	// ---- MENU-STATE IMPLEMENTATION ----------------------------------------------

	// Reacts to the entry chosen on the current menu page.
	private void updateState() {
		// The handler does nothing when isUnlocked(5) holds and cursor component 1 is 3 or 4.
		// Otherwise items[3] is read as an int array indexed by cursor component 2: -1 means the
		// page id decides, -4 means do nothing, and any other value is passed straight to
		// setScreen.
		if (!isUnlocked(5) || (this.currentPage.getCursor()[1] != 3 && this.currentPage.getCursor()[1] != 4)) {
			int target = ((int[])this.currentPage.items[3])[this.currentPage.getCursor()[2]];
			if (target == -1) {
				MenuModel page = this.currentPage;
				int state = this.menuState;
				// Sequence 3 is handled by the large switch in the else branch, 4 by the switch
				// below, 9 only pops the stack, and 10 by the first switch. Any other value falls
				// through and does nothing.
				int sequence = currentSequenceValue();
				if (sequence != 3) {
					if (sequence != 4) {
						if (sequence != 9) {
							if (sequence == 10) {
								// In sequence 10, states 30 to 36 return directly, so only other
								// states reach the online check after this switch.
								switch (state) {
									default:
										break;
									case 30:
										// This branch needs all of: online, community disabled,
										// and canExtend. Then catalog codes SPR or NXT open a race
										// page keyed by bonusCount, and other codes show screen
										// 54. Failing any of the three goes straight to
										// advanceRound.
										if (isOnline() && !this.communityEnabled && this.canExtend()) {
											if (this.catalogCode != null && (this.catalogCode.equals("SPR") || this.catalogCode.equals("NXT"))) {
												this.beginRace(56, 55);
												this.openPage(this.bonusCount, null, "", true);
											} else {
												this.setScreen(54);
											}
										} else {
											this.advanceRound();
										}
										return;
									case 31:
										this.setScreen(32);
										return;
									case 32:
										this.setScreen(34);
										return;
									case 33:
										this.setScreen(30);
										return;
									case 34:
										// clearPathState runs before the branch, so every exit
										// from state 34 clears it.
										this.clearPathState();
										if (isOnline() && !this.communityEnabled && this.canExtend()) {
											if (this.catalogCode.equals("SPR") || this.catalogCode.equals("NXT")) {
												this.beginRace(56, 31);
												this.openPage(this.bonusCount, null, "", true);
											} else {
												this.setScreen(54);
											}
										} else if (!this.finished) {
											instance.enterState(3);
											this.setScreen(18);
										} else {
											this.setScreen(35);
										}
										return;
									case 35:
										this.enterState(3);
										this.setScreen(4);
										return;
									case 36:
										return;
								}
								// Only states outside 30 to 36 get here.
								if (isOnline()) {
									switch (state) {
										default: {
											break;
										}
										case 55:
										case 56: {
											// If a fault is pending, snapSprite runs and the page
											// stays. Otherwise advancedMode picks between screen
											// 35 or the main menu (depending on finished), and
											// advanceRound runs when advancedMode is false.
											if (!this.hasNoFault()) {
												this.snapSprite();
												break;
											}
											if (this.advancedMode) {
												if (this.finished) {
													this.setScreen(35);
													break;
												}
												this.openMainMenu();
												break;
											}
											this.advanceRound();
											break;
										}
									}
								}
							}
							return;
						}
						instance.popStack();
						return;
					}
					// The selected index is read once, before the state switch.
					int selected = page.getSelectedIndex();
					switch (state) {
						default: {
							break;
						}
						case 25: {
							// Selection 4 pops the stack and removes the selection, and 5 shows
							// screen 27. Selection 11 runs the update, history and bonus sequence
							// that handleResult also runs for gameMode 2. Selection 6 and any
							// other value do nothing.
							if (selected != 4) {
								if (selected == 5) {
									this.setScreen(27);
									break;
								}
								if (selected == 11) {
									this.updateLevel();
									this.updateGameState();
									this.recordHistory();
									this.addBonus(2);
									this.canAct(1);
									break;
								}
								if (selected != 6) break;
								break;
							}
							instance.popStack();
							this.removeSelection();
							break;
						}
						case 9:
						case 10:
						case 11: {
							// For states 9 to 11 with a fault pending, snapSprite is tried once.
							// messageText is cleared only if that attempt removed the fault.
							if (this.hasNoFault()) break;
							this.snapSprite();
							if (!this.hasNoFault()) break;
							this.messageText = null;
							break;
						}
					}
				} else {
					int selected = page.getSelectedIndex();
					// The label lets the nested online switch leave this outer switch with break
					// l1, which skips the snapSprite fallback. A plain break from the nested
					// switch reaches snapSprite instead.
					l1: switch (state) {
						default: {
							if (isOnline()) {
								switch (state) {
									default: {
										break l1;
									}
									case 38: {
										this.communityEnabled = false;
										this.setScreen(3);
										return;
									}
									case 39: {
										// Selection 0 sets autoPlay and moves on to input screen
										// 40. Any other selection enables community mode and
										// returns to screen 3.
										if (selected == 0) {
											this.autoPlay = true;
											this.setScreen(40);
											return;
										}
										this.setScreen(3);
										this.communityEnabled = true;
										return;
									}
									case 40: {
										// Empty input is ignored. For catalog codes other than
										// CNG, SPR and NXT, login is submitted with the input
										// alone. Those three codes first collect a second field on
										// screen 41.
										if (this.inputText.length > 0) {
											if (!this.catalogCode.equals("CNG") && !this.catalogCode.equals("SPR") && !this.catalogCode.equals("NXT")) {
												this.beginPractice(40, 40);
												this.communityPanel.submitLogin(new String(this.inputText), null, this);
												return;
											}
											this.setScreen(41);
											return;
										}
										break l1;
									}
									case 41: {
										if (this.catalogText.length > 0) {
											this.beginPractice(41, 41);
											this.communityPanel.submitLogin(new String(this.inputText), new String(this.catalogText), this);
											return;
										}
										break l1;
									}
									case 42:
									case 43: {
										this.setScreen(3);
										return;
									}
									case 44: {
										if (this.hasNoFault()) {
											this.setScreen(3);
											return;
										}
										break;
									}
									case 45: {
										// The rating sent is 10 - selected, so selection 0 sends
										// 10 and selection 3 sends 7. The selection itself is kept
										// in pageIndex.
										this.pageIndex = selected;
										this.beginPractice(45, 47);
										this.communityPanel.submitRating(10 - selected, null, this);
										return;
									}
									case 46:
									case 47:
									case 48:
									case 51:
									case 52:
									case 53: {
										this.setScreen(50);
										return;
									}
									case 49: {
										if (this.hasNoFault()) {
											this.setScreen(50);
											return;
										}
										break;
									}
									case 50: {
										// Selection 2 shows screen 45 and 0 requests a list.
										// Selection 4 requests an update for SPR, CNG or NXT.
										// Selection 3 opens a URL for SPR or NXT, built by joining
										// two application properties.
										if (selected != 2) {
											if (selected == 0) {
												this.beginPractice(49, 48);
												this.communityPanel.requestList("", 0, 5, this);
												return;
											}
											if (this.catalogCode.equals("SPR") || this.catalogCode.equals("CNG") || this.catalogCode.equals("NXT")) {
												if (selected == 4) {
													this.beginPractice(4, 50);
													this.communityPanel.requestUpdate(this);
													return;
												}
											}
											if (this.catalogCode.equals("SPR") || this.catalogCode.equals("NXT")) {
												if (selected == 3) {
													StringBuffer buffer = new StringBuffer();
													buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
													buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Main"));
													this.openUrl(buffer.toString());
													return;
												}
											}
											break l1;
										}
										this.setScreen(45);
										return;
									}
									case 55:
									case 56: {
										if (this.hasNoFault()) {
											instance.enterState(3);
											return;
										}
										break;
									}
								}
								this.snapSprite();
							}
							break;
						}
						case 0: {
							// The chosen language is saved before state 8 is entered.
							this.setLanguage(selected);
							this.saveOptions(-1);
							instance.enterState(8);
							break;
						}
						case 1: {
							this.handleAction(page, state, this.labelBack);
							break;
						}
						case 3: {
							// If a game cannot start, the menu is prepared and screen 4 shown.
							// Otherwise a plain game starts with gameMode 1, advancedMode false
							// and mode3 1.
							if (!this.canStartGame()) {
								this.prepareMenu();
								this.setScreen(4);
								break;
							}
							this.gameMode = 1;
							this.advancedMode = false;
							this.mode3 = 1;
							instance.enterState(6);
							break;
						}
						case 4: {
							// trackIndex is reset first, so every selection starts from 0 unless
							// selection 0 restores the saved difficulty below.
							this.trackIndex = 0;
							// Selection 0 resumes from difficultyLevel and difficulty. Selection 1
							// starts a non-advanced game on screen 17 or 19, depending on
							// fullscreen. Selection 2 resets state and starts an advanced game.
							// Selection 5 saves, opens the catalog URL and stays on screen 4.
							if (selected != 0) {
								if (selected != 2) {
									if (selected != 1) {
										if (selected == 5) {
											this.saveOptions(-1);
											this.canAct(-1);
											this.openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
											this.setScreen(4);
										}
										break;
									}
									this.advancedMode = false;
									if (this.fullscreen) {
										this.setScreen(17);
										break;
									}
									this.setScreen(19);
									break;
								}
								this.resetState();
								this.advancedMode = true;
								// The fixed default name is replaced by the display text only when
								// online with community disabled.
								char[] name = "RIDER".toCharArray();
								if (this.isOnline() && !this.communityEnabled) {
									name = this.getDisplayText(false);
								}
								this.nameBuffer = name;
								this.canAct(1);
								this.setScreen(17);
								break;
							}
							this.advancedMode = true;
							this.currentIndex = this.difficultyLevel;
							this.trackIndex = this.difficulty;
							if (!this.finished) {
								this.setScreen(18);
								break;
							}
							instance.enterState(10);
							this.setScreen(35);
							break;
						}
						case 5: {
							if (selected == 0) {
								this.setScreen(13);
							}
							break;
						}
						case 9:
						case 10:
						case 11: {
							if (this.hasNoFault()) break;
							this.snapSprite();
							if (!this.hasNoFault()) break;
							this.messageText = null;
							break;
						}
						case 13: {
							this.setLanguage(selected);
							instance.enterState(7);
							this.saveOptions(-1);
							break;
						}
						case 16: {
							if (this.isOnline()) {
								// Non-empty display text goes to screen 38. Missing or empty text
								// first requests the profile from the community panel.
								if (this.getDisplayText(false) != null && this.getDisplayText(false).length != 0) {
									this.setScreen(38);
								} else {
									this.beginPractice(38, 43);
									this.communityPanel.requestProfile(this);
								}
							} else {
								this.prepareMenu();
								this.setScreen(3);
							}
							break;
						}
						case 17: {
							if (this.advancedMode) {
								this.setScreen(18);
								break;
							}
							this.trackIndex = 0;
							this.setScreen(19);
							break;
						}
						case 18: {
							this.trackIndex = this.difficulty;
							this.setScreen(20);
							break;
						}
						case 19: {
							// first ends up as 4, so selection 4 sets mode3 to 1 and selection 5
							// sets it to 2. Any other selection keeps the previous mode3.
							int first = 4;
							first = Math.min(first, 256);
							int second = first + 1;
							this.gameMode = 1;
							if (first == page.getSelectedIndex()) {
								this.mode3 = 1;
							} else if (page.getSelectedIndex() == second) {
								this.mode3 = 2;
							}
							// The track index is chosen by randomRange(0, 18) before the game
							// state is entered.
							this.currentIndex = GameCanvas2.randomRange(0, 18);
							instance.enterState(6);
							break;
						}
						case 20: {
							// first is 6. Selection 6 gives gameMode 1 with mode3 2, and selection
							// 7 gives gameMode 2 with mode3 -1. In non-advanced mode the page is
							// ignored entirely.
							int first = 6;
							first = Math.min(first, 256);
							int second = first + 1;
							if (!this.advancedMode) break;
							if (page.getSelectedIndex() == first) {
								this.gameMode = 1;
								this.mode3 = 2;
							} else if (page.getSelectedIndex() == second) {
								this.gameMode = 2;
								this.mode3 = -1;
							}
							instance.enterState(6);
						}
					}
				}
			} else if (target != -4) {
				this.setScreen(target);
			}
		}
	}

	// Handles a soft-key command issued on the page with the given id.
	public final void handleResult(MenuModel page, int action, Object source) {
		// Sequence 3 goes to handleAction. Sequence 10 is handled by the first switch, where every
		// case returns. Sequence 4 uses the second switch, and all other sequences return at once.
		int sequence = currentSequenceValue();
		if (sequence != 3) {
			if (sequence != 4) {
				if (sequence != 10) {
					return;
				}
				switch (action) {
					default: {
						return;
					}
					case 33: {
						// Sources are compared by reference with the label arrays held in fields,
						// so only those exact arrays match.
						if (source == this.labelSkip) {
							this.currentIndex = GameCanvas2.randomRange(0, 18);
							this.advanceRound();
						} else {
							if (source != this.labelBack) return;
							this.setScreen(30);
						}
						return;
					}
					case 37: {
						if (!isOnline() || source != this.helpLabel) return;
						// The worker is stopped before leaving the timer page for the screen saved
						// in mode2.
						this.stopWorker();
						this.setScreen(this.mode2);
						return;
					}
					case 54: {
						if (!isOnline()) return;
						if (source == this.labelBack) {
							this.beginRace(54, 55);
							this.openPage(this.bonusCount, null, "", true);
						} else if (!this.advancedMode) {
							this.advanceRound();
						} else {
							instance.enterState(3);
							this.setScreen(18);
						}
						return;
					}
					case 30: {
						if (source != this.labelOk) return;
						this.advanceRound();
						return;
					}
					case 34: {
						// clearPathState runs for every source, including ones that then return
						// without action.
						this.clearPathState();
						if (source != this.labelOk) {
							if (source != this.labelSkip) return;
							instance.enterState(2);
							return;
						}
						if (isOnline() && !this.communityEnabled) {
							this.beginRace(56, 57);
							this.openPage(this.bonusCount, null, "", true);
							return;
						}
						if (!this.finished) {
							this.openMainMenu();
							return;
						}
						this.setScreen(35);
						return;
					}
				}
			}
			switch (action) {
				default: {
					return;
				}
				case 25: {
					// Only the back label pops. Any other source returns without a screen change.
					if (source != this.backLabel) return;
					instance.popStack();
					return;
				}
				case 27: {
					// The back label sets state 2 and pops. Any other source leaves the switch and
					// shows screen 25.
					if (source != this.labelBack) {
						if (action != 27) {
							this.clearMenu();
							this.decrementCursor();
							instance.popStack();
							instance.enterState(2);
							this.setScreen(20);
							return;
						}
						break;
					}
					this.setState2(2);
					instance.popStack();
					return;
				}
				case 26: {
					// Other sources also fall through to screen 25.
					if (source != this.labelBack) break;
					this.clearMenu();
					this.decrementCursor();
					instance.popStack();
					instance.enterState(2);
					// gameMode 2 runs the same update sequence as selection 11 in updateState.
					// gameMode is then forced back to 1 either way.
					if (this.gameMode == 2) {
						this.updateLevel();
						this.updateGameState();
						this.recordHistory();
						this.addBonus(2);
						this.canAct(1);
					}
					this.gameMode = 1;
					return;
				}
			}
			this.setScreen(25);
			return;
		}
		this.handleAction(page, action, source);
	}

	// ---- MENU DIALOGS BUILD METHOD --------------------------------------------------------

	protected final MenuModel buildMenu(int id) {
		MenuModel result = null;
		int i;

		// Pages without their own case are built only while online. Offline they leave result
		// null.
		switch (id) {
			default:
				if (!isOnline()) {
					break;
				}
				switch (id) {
					default:
						break;
					case 37:
						result = this.buildTimerPanel();
						break;
					case 56:
						// Every page is built the same way: setDialog with its page id, numbered
						// showMessage rows, then buildResult.
						this.setDialog(56, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
						// When customUrl is set, its text replaces the default string.
						if (this.customUrl == null) {
							this.showMessage(56, 0, this.getString(65770), null, -1, this.titleFont);
						} else {
							this.showMessage(56, 0, this.customUrl, null, -1, this.titleFont);
						}
						result = this.buildResult();
						break;
					case 57: {
						// In non-advanced mode, the stage advances and page 33 is built
						// recursively and shown. In advanced mode with SPR or NXT, a race page
						// opens and result stays null.
						if (!this.advancedMode) {
							this.advanceStage();
							result = this.buildMenu(33);
							this.setScreen(33);
							break;
						}
						if (!this.catalogCode.equals("SPR") && !this.catalogCode.equals("NXT")) {
							result = this.buildMenu(54);
							this.setScreen(54);
							break;
						}
						this.beginRace(56, 31);
						this.openPage(this.bonusCount, null, "", true);
						break;
					}
					case 54:
						this.setDialog(54, 16, null, -1, -1, this.labelBack, this.labelMenu, this.defaultMenu);
						if (this.catalogCode.equals("CNG")) {
							this.showMessage(54, 0, this.getString(65860), null, -1, this.titleFont);
						} else {
							this.showMessage(54, 0, this.getString(65861), null, -1, this.titleFont);
						}
						result = this.buildResult();
						break;
					case 55:
						this.setDialog(55, 15, null, -2, -3, this.labelOk, null, this.defaultMenu);
						this.showMessage(55, 0, this.getString(65769), null, -1, this.titleFont);
						result = this.buildResult();
				}
				break;
			case 36:
				break;
			case 30:
			case 34: {
				this.setDialog(id, 14, this.getString(156), -2, -1, this.labelBack, null, this.defaultMenu);
				// For baseNotes[0] of 3 or more, text built from baseNotes[0] + 1 is passed to
				// concat (for example, 3 gives "4"). Values 0 to 2 skip it.
				switch (this.baseNotes[0]) {
					default: {
						this.concat(new StringBuffer().append("").append(this.baseNotes[0] + 1).toString().toCharArray(), this.getString(139));
					}
					case 0:
					case 1:
					case 2:
				}
				// Lap-time rows 0 to 2 are added only when dirty2 is set. Row numbers are fixed,
				// so the later rows keep their indices either way.
				if (this.dirty2) {
					char[] lapTime = formatTime(this.bestLapTime, this.charBuffer, false);
					this.showMessage(id, 0, this.getString(151), null, -1, this.titleFont);
					this.showMessage(id, 1, lapTime, null, -1, this.titleFont);
					this.showMessage(id, 2, " ".toCharArray(), null, -1, this.titleFont);
				}
				this.showMessage(id, 3, this.getString(152), null, -1, this.titleFont);
				char[][] values = new char[2][];
				StringBuffer buffer = new StringBuffer();
				// Only a positive bonus gets a "+", so 5 shows "+5", -3 shows "-3" and 0 shows
				// "0".
				String sign = this.bonus4 > 0 ? "+" : "";
				values[0] = buffer.append(sign).append(Integer.toString(this.bonus4)).toString().toCharArray();
				values[1] = Integer.toString(this.bonusCount).toCharArray();
				this.showMessage(id, 4, this.getString(153), values, -1, this.titleFont);
				int oldRank = GameCanvas2.rankForValue(this.lastMode);
				int newRank = GameCanvas2.rankForValue(this.bestScore3);
				// When bestScore3 is above thresholds[9] and lastMode is at least that value,
				// string 224 is shown. Otherwise a rank rise shows string 154 plus the rank name
				// at 149 - newRank (newRank 2 gives 147), and no rise shows string 155.
				if (this.bestScore3 > GameCanvas2.thresholds[9] && this.lastMode >= GameCanvas2.thresholds[9]) {
					this.showMessage(id, 5, " ".toCharArray(), null, -1, this.titleFont);
					this.showMessage(id, 6, this.getString(224), null, -1, this.titleFont);
				} else if (newRank > oldRank) {
					char[] rankName = this.getString(149 - newRank);
					this.showMessage(id, 5, " ".toCharArray(), null, -1, this.titleFont);
					this.showMessage(id, 6, this.getString(154), null, -1, this.titleFont);
					this.showMessage(id, 7, rankName, null, -1, this.titleFont);
				} else {
					this.showMessage(id, 5, " ".toCharArray(), null, -1, this.titleFont);
					this.showMessage(id, 6, this.getString(155), null, -1, this.titleFont);
				}
				// A positive penalty adds rows 8 to 10, with text id 195 + penalty (penalty 1
				// gives 196).
				if (this.penalty > 0) {
					this.showMessage(id, 8, " ".toCharArray(), null, -1, this.titleFont);
					this.showMessage(id, 9, this.getString(150), null, -1, this.titleFont);
					this.showMessage(id, 10, this.getString(195 + this.penalty), null, -1, this.titleFont);
				}
				result = this.buildResult();
				break;
			}
			case 31:
				this.setDialog(id, 13, this.getString(65877), -2, -1, this.labelOk, null, this.defaultMenu);
				for (i = 0; i < 18; ++i) {
					// Each of the 18 rows takes its slot from findIndex, falling back to rankOf
					// when that returns -1. The row equal to baseNotes[0] shows currentIndex
					// instead of a mapped track.
					int slot = this.findIndex(i, false);
					if (slot == -1) {
						slot = this.rankOf(i);
					}
					int track = i != this.baseNotes[0] ? GameCanvas2.indexMap2[slot] : this.currentIndex;
					this.showMessage(id, i, this.buildRow(i + 1, this.getBodyText(track), getCarStat(track, 3), this.getHeaderText(track), this.costs[i]), null, -1, this.titleFont);
				}
				// highlightRow is one-based, so position 0 highlights row 1.
				this.highlightRow = this.baseNotes[0] + 1;
				result = this.buildResult();
				break;
			case 32:
				this.setDialog(id, 13, this.getString(159), -2, -1, this.labelOk, null, this.defaultMenu);
				// Rows follow sortedOrder(true). Unlike pages 31 and 33, the last column is
				// itemCounts indexed by track, not costs indexed by row.
				int[] order = this.sortedOrder(true);
				for (i = 0; i < 18; ++i) {
					int track = order[i];
					this.showMessage(id, i, this.buildRow(i + 1, this.getBodyText(track), getCarStat(track, 3), this.getHeaderText(track), this.itemCounts[track]), null, -1, this.titleFont);
				}
				this.highlightRow = this.getLevelIndex() + 1;
				result = this.buildResult();
				break;
			case 33:
				this.setDialog(id, 13, this.getString(131426), -2, -1, this.labelOk, null, this.defaultMenu);
				for (i = 0; i < 18; ++i) {
					// Unlike page 31, there is no rankOf fallback when findIndex returns -1.
					int slot = this.findIndex(i, false);
					int track = i != this.baseNotes[0] ? GameCanvas2.indexMap2[slot] : this.currentIndex;
					this.showMessage(id, i, this.buildRow(i + 1, this.getBodyText(track), getCarStat(track, 3), this.getHeaderText(track), this.costs[i]), null, -1, this.titleFont);
				}
				this.highlightRow = this.baseNotes[0] + 1;
				result = this.buildResult();
				break;
			case 35: {
				char[][] values = new char[2][];
				this.setDialog(35, 17, this.getString(65820), 4, -2, null, this.backLabel, this.defaultMenu);
				this.showMessage(35, 0, this.getTitleText(this.difficultyLevel), null, -1, this.titleFont);
				// Both placeholders start as 18 for rows 1 and 2. Only values[0] is then replaced
				// by the one-based level index for row 3.
				values[0] = Integer.toString(18).toCharArray();
				values[1] = Integer.toString(18).toCharArray();
				this.showMessage(35, 1, this.getString(65873), values, -1, this.titleFont);
				this.showMessage(35, 2, this.getString(65875), values, -1, this.titleFont);
				values[0] = Integer.toString(this.getLevelIndex() + 1).toCharArray();
				this.showMessage(35, 3, this.getString(65876), values, -1, this.titleFont);
				result = this.buildResult();
				// The first row is preselected and flagged with 1.
				result.setSelection(0);
				result.setItemFlag(0, 1);
			}
		}
		// Page 9 leaves the cached message and footer text unchanged. Every other id overwrites
		// them from the built result.
		if (id != 9) {
			this.messageText = result.getMessageText();
			this.footerText = result.getFooterText();
		}
		return result;
	}

}
