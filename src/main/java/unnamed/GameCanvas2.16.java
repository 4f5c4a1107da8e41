/*
 * Drives the game's menu screens on a canvas. chooseMessage picks a hint message. It stores that
 * message's arguments in helpLines and returns the message id. updateState runs once per tick with
 * the elapsed time. It takes letter or digit entry, moves the selection in the current page's int
 * state array and fires soft-key commands through targetFor. It also runs two periodic timers
 * whose periods come from that state array. onCommand reacts to a command label from a page by
 * switching screens, saving options or starting online requests. All three share currentPage,
 * menuState, messageText and the text buffers.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvas2 extends GameCanvas implements Runnable{

    volatile boolean running;
    volatile int pendingState;
	public static final short[] shortTable;
    public int width;
    protected static int height;
    public static Random random;
    public static short[] codeTable;
	public static GameCanvas2 instance;
    public static int[] indexMap;
    public static int[] offsetTable;
	public static int currentLevel;
    public static int gameMode;
    public static int[] sizeTable;
	public static MenuModel[] sprites;
	public static int count;
    static int currentMode;
    static boolean initialized;
	static int boardOffset;
	static int boardSize;
	protected int[] counts;
	protected short[] baseNotes;
	protected boolean finished;
	protected MenuModel activeMenu;
    protected int[][] gridValues;
    protected boolean active;
	protected int messageId;
	protected boolean dirty;
    protected int offsetX;
	protected int savedLevel;
    /**
     * Letter groups for multi-tap entry, indexed by lastCount and then cursorPos2. lowerCase is
     * read with the same indices, so both tables need the same shape.
     */
    private char[][] upperCase;
    private char[][] lowerCase;
	private int returnScreen;
	private int lastAction;
	private int countdown;
	/**
	 * Time gathered for the first page timer (state[5]); elapsedB does the same for the second
	 * (state[6]).
	 */
	private long elapsedA;
	private boolean charStarted;
	private long elapsedB;
	/**
	 * Used only as the maximum length of catalogText during digit entry.
	 */
	private int fontSize;
    /**
     * Time since the last key press during letter entry; once it passes 1000 the pending letter is
     * committed.
     */
    private int repeatTimer;
	/**
	 * Letter group whose letter is still being cycled, or -1 when the next press starts a new
	 * character.
	 */
	private int lastCount;
    /**
     * Relative weights of the ten hint variants; usedItems marks which of them take part in the
     * random pick.
     */
    private short[] itemWidths;
    private boolean[] usedItems;
    private char[] labelOk;
    private char[] labelBack;
    private char[] labelNext;
    private char[] labelYes;
    private char[] labelNo;
    private char[] labelDelete;
    private char[] labelCancel;
	/**
	 * Position within the pending letter group; it wraps around the group's length.
	 */
	private int cursorPos2;
    public int bonus;
    public char[] inputText;
    public char[] catalogText;
    public boolean autoPlay;
    /**
     * Command label for one soft key, compared by reference in targetFor and onCommand; null
     * disables that key. footerText serves the other soft key.
     */
    public char[] messageText;
    public char[] footerText;
    public int[] values;
    public Object lock;
	public MenuModel currentPage;
	public int menuState;
	public int pauseTimer;
	public int maxLen;
	char[] nameBuffer;
	/**
	 * Arguments for the message last chosen by chooseMessage, sized by countPlaceholders for that
	 * message id.
	 */
	char[][] helpLines;
    String catalogCode;
    boolean communityEnabled;
    MenuModel communityPanel;
    char[] digits;
    boolean advancedMode;
    int currentIndex;
    int difficultyLevel;
    int randomTrack;
	private boolean hasHelp;
    int trackIndex;
    int mode3;
	
	/**
	 * Fills helpLines with the arguments of a hint message.
	 * @param mode message variant, or -1 to pick one at random
	 * @return id of the message text
	 */
	protected final int chooseMessage(int mode){
		// The fixed cases are tested in priority order, and each can also be forced by passing 10
		// to 13. The game state decides only when mode is not forced. The first message's count is
		// 17 minus trackIndex, so trackIndex 5 gives "12". It has three arguments, so
		// countPlaceholders(172) must be at least 3.
		if(isStartPhase() || mode == 10) {
			int remaining = 17 - this.trackIndex;
			this.helpLines = new char[countPlaceholders(172)][];
			this.helpLines[0] = getString(codeTable[this.trackIndex] + 68);
			this.helpLines[1] = getTitleText(indexAt(0));
			this.helpLines[2] = ("" + remaining).toCharArray();
			this.messageId = 172;
			return 172;
		}
		
		if(this.finished || mode == 11) {
			this.helpLines = new char[countPlaceholders(173)][];
			this.helpLines[0] = getTitleText(indexAt(0));
			this.messageId = 173;
			return 173;
		}
		
		// Here the tutorial is off and getLevelIndex() is zero while savedLevel is not; the next
		// check covers the reverse.
		if(!tutorial() && getLevelIndex() == 0 && savedLevel != 0 || mode == 12) {
			this.helpLines = new char[countPlaceholders(174)][];
			this.helpLines[0] = getString(codeTable[this.trackIndex] + 68);
			this.helpLines[1] = getTitleText(this.currentIndex);
			this.messageId = 174;
			return 174;
		}
		
		if(!tutorial() && getLevelIndex() != 0 && savedLevel == 0 || mode == 13) {
			this.helpLines = new char[countPlaceholders(175)][];
			this.helpLines[0] = getTitleText(this.currentIndex);
			this.helpLines[1] = getTitleText(indexAt(0));
			this.messageId = 175;
			return 175;
		}
		
		switch(mode){
		case -1: {
			// A new random pick runs on every call with -1, so the chosen variant can change
			// between calls.
			itemWidths = new short[] {9, 3, 3, 9, 3, 3, 18, 17, 18, 17};
			
			usedItems= new boolean[itemWidths.length];
			
			for(int i = 0; i < usedItems.length; i++) {
				usedItems[i] = false;
			}
			
			int max = 0;
			
			mode = 0;
			
			// The two baseNotes branches are exclusive and together cover every value. Variants 1
			// and 2, or 4 and 5, are therefore always enabled and max is at least 6, so
			// randomRange never gets an empty range.
			if(baseNotes[0] <= 2) {
				if(tutorial()) {
					usedItems[0] = true;
					max += itemWidths[0];
				}
				usedItems[1] = true;
				max += itemWidths[1];
				usedItems[2] = true;
				max += itemWidths[2];
			}
			
			if(baseNotes[0] > 2) {
				if(tutorial()) {
					usedItems[3] = true;
					max += itemWidths[3];
				}
				usedItems[4] = true;
				max += itemWidths[4];
				usedItems[5] = true;
				max += itemWidths[5];
			}
			
			// Variants 6 to 9 depend on how the level index compares with savedLevel. When the two
			// are equal, none of them take part.
			if(!tutorial() && getLevelIndex() < 
					savedLevel) {
				usedItems[6] = true;
				max += itemWidths[6];
				usedItems[7] = true;
				max += itemWidths[7];
			}
			
			if(!tutorial()  && getLevelIndex() > savedLevel) {
				usedItems[8] = true;
				max += itemWidths[8];
				usedItems[9] = true;
				max += itemWidths[9];
			}
			
			mode = 0;
			// The weights are laid end to end and mid lands in one span. Example: variants 0, 1
			// and 2 enabled with weights 9, 3 and 3 give max 15. For mid 10, variant 0 covers 0 to
			// 9 and misses, so max becomes 9. Variant 1 covers 9 to 12 and is chosen. Span ends
			// are inclusive, so a mid on a boundary goes to the earlier variant.
			int mid = randomRange(0, max);
			max = 0;
			
			// weighted pick among the enabled variants
			for(mode = 0; mode < itemWidths.length; mode++) {
				if(usedItems[mode]) {
					int width = itemWidths[mode];
					
					if(max <= mid && max + width >= mid) {
						break;
					}
					
					max += width;
				}
			}
			
			// If no span matched, the loop ran to the end, and variant 0 is used.
			if(mode == itemWidths.length) {
				mode = 0;
			}
		}
		}
        // Variants 0 to 9 map to message ids 185 to 194. Any other mode that gets this far takes
        // the default branch, which sizes helpLines again for 192.
        this.helpLines = new char[countPlaceholders(185 + mode)][];

        switch(mode) {
            case 0:
            	this.helpLines[0] = getTitleText(this.currentIndex);
            	return 185;
            case 1:
            	int level = baseNotes[0];
            	this.helpLines[0] = this.getTitleText(this.currentIndex);
            	this.helpLines[1] = getLabel(level);
            	this.helpLines[2] = getString(this.codeTable[this.trackIndex] + 68);
            	this.helpLines[3] = this.getTitleText(this.currentIndex);
            	return 186;
            case 2:
                this.helpLines[0] = getTitleText(this.currentIndex);
                return 187;
            case 3:
                this.helpLines[0] = this.getTitleText(this.currentIndex);
                return 188;
            case 4:
                this.helpLines[0] = this.getTitleText(this.currentIndex);
                return 189;
            case 5:
                this.helpLines[0] = getTitleText(this.currentIndex);
                return 190;
            case 6:
                level = this.getLevelIndex();
                this.helpLines[0] = this.getTitleText(this.currentIndex);
                this.helpLines[1] = getString(this.codeTable[this.trackIndex] + 68);
                this.helpLines[2] = getLabel(level);
                return 191;
            case 7:
                level = this.getLevelIndex();
                this.helpLines[0] = this.getTitleText(this.currentIndex);
                this.helpLines[1] = getLabel(level);
                return 192;
            case 8:
                level = this.getLevelIndex();
                this.helpLines[0] = this.getTitleText(this.currentIndex);
                this.helpLines[1] = getLabel(level);
                return 193;
            case 9:
                level = this.getLevelIndex();
                this.helpLines[0] = this.getTitleText(this.currentIndex);
                this.helpLines[1] = getLabel(level);
                return 194;
            default:
	            level = getLevelIndex();
	            this.helpLines = new char[countPlaceholders(192)][];
	            this.helpLines[0] = getTitleText(this.currentIndex);
	            this.helpLines[1] = getLabel(level);
	            
	            return 192;
        }
    }
    
    /**
     * Handles input for the current menu page and runs its timers.
     * @param elapsed time passed since the last call
     */
    public final void updateState(int elapsed){
    	// The sprite update is skipped only on pages of type 1; the type is kept in state[1] of
    	// the page.
    	if(this.currentPage.getState()[1] != 1) {
			updateSprite();
		}
    	
			// Type 3 pages take multi-tap letters into inputText, and type 4 pages append digits
			// to catalogText. On these pages the navigation branches below never run.
			if(this.currentPage.getState()[1] == 3 || this.currentPage.getState()[1] == 4) {
				if(this.currentPage.getState()[1] == 3) {
					if(isUnlocked(17)) {
						backspaceInput();
					} else {
						// Group i is tied to unlock index i-1. Pressing the same group again moves
						// cursorPos2 and overwrites the last character in place. For example, a
						// four-letter group at position 3 wraps to 0. Overwriting is possible
						// because lastCount equals i only after appendChar has added that
						// character.
						for(int i = 3; i < this.upperCase.length; i++) {
							if(isUnlocked(0 + i - 1)) {
								if(this.lastCount == i) {
									this.cursorPos2 = (this.cursorPos2 + 1) % this.upperCase[this.lastCount].length;
									// autoPlay acts as the case switch here: true takes upperCase
									// and false takes lowerCase. Index 10 flips it below.
									this.inputText[this.inputText.length - 1] = !this.autoPlay ? this.lowerCase[this.lastCount][this.cursorPos2] : this.upperCase[this.lastCount][this.cursorPos2];
									refreshMenu();
								} else if(this.inputText.length < this.maxLen) {
									this.lastCount = i; this.cursorPos2 = 0; this.charStarted = true;
									appendChar(!this.autoPlay ? this.lowerCase[this.lastCount][this.cursorPos2] : this.upperCase[this.lastCount][this.cursorPos2]);
									refreshMenu();
								}
								
								this.repeatTimer = 0;
							}
						}
						
						// Groups 0 to 2 add just their first letter and set lastCount back to -1
						// at once, so they never cycle. lastCount is -1 before the checks unless a
						// cycling group is pending, and in that case the test below blocks the
						// append.
						if(this.inputText.length < this.maxLen) {
							if(isUnlocked(0)) {
								this.lastCount = 1;
							} else if(isUnlocked(1)) {
								this.lastCount = 2;
							} else if(isUnlocked(11)) {
								this.lastCount = 0;
							}
							
							if(this.lastCount < 3 && this.lastCount != -1) {
								this.charStarted = true;
								this.repeatTimer = 0;
								this.cursorPos2 = 0;
								appendChar(this.upperCase[this.lastCount][0]);
								refreshMenu();
								this.lastCount = -1;
							}
						}
						
						if(isUnlocked(10)) {
							this.autoPlay = !this.autoPlay ? true : false;
						}
						
						// Every handled press resets repeatTimer to 0 first. The timeout therefore
						// counts only idle time, and when it passes, the next press starts a fresh
						// character.
						this.repeatTimer += elapsed;
						
						if(this.repeatTimer > 1000) {
							this.repeatTimer = 0; this.lastCount = -1; this.cursorPos2 = 0; this.charStarted = false; 
							refreshMenu();
						}
					}
				} else {
					if(isUnlocked(17)) {
						backspaceEntry();
					} else {
						for(int i = 0; i < this.digits.length; i++) {
							if(isUnlocked(0 + i)) {
								char l = this.digits[i];

								// A Java array cannot grow, so each accepted digit is copied into
								// an array one longer. When catalogText already holds fontSize
								// digits, the key is ignored but the menu is still refreshed.
								if(this.catalogText.length < this.fontSize) {
									char[] d = this.catalogText;
									char[] letterBuffer = new char[d.length + 1];
									
									System.arraycopy(d, 0, letterBuffer, 0, d.length);
									
									letterBuffer[this.catalogText.length] = l;
									this.catalogText = letterBuffer;
								}
								
								refreshMenu();
							}
						}
					}
				}
			} else if(hasAnyUnlocked(0x00010100)) {
				// move to the next item
				if(this.currentPage.getState()[1] != 3 && this.currentPage.getState()[1] != 4) {
					MenuModel page = this.currentPage;
					char[][][] items = page.getItems();
					int[] state = page.getState();
					int selected = state[2];
					// Type 10 pages only switch state[2] between 1 and 4. Type 2 pages move only
					// the scroll offset state[7], capped at the item count, or at state[11] when
					// that is positive. Other pages move the selection and scroll it into view.
					if(state[1] != 10) {
						if(state[1] != 2) {
							int next = state[10];
							int length = state[11] <= 0 ? items.length : state[11];
							// At the last item the selection wraps to state[10], the page's first
							// selectable index. With length 5 and selected 4, state[2] becomes
							// state[10].
							if(selected + 1 <= length - 1) {
								next = selected + 1;
							}
							state[2] = next;
							state[7] = page.scrollFor(state[2]);
						} else {
							int itemCount = page.itemCount();
							if(state[11] > 0) {
								itemCount = state[11];
							}
							state[7] = Math.min(itemCount - 1, selected + 1);
						}
					} else if(state[2] != 1) {
						if(state[2] == 4) {
							state[2] = 1;
						}
					} else {
						state[2] = 4;
					}
				}
				MenuModel page = this.currentPage;
				int screen = this.menuState;
				// On screen 40, when catalogCode is one of the three codes that need a second
				// entry, moving down jumps to screen 41; moving up on 41 returns to 40.
				if(screen == 40 && (this.catalogCode.equals("CNG") || this.catalogCode.equals("SPR") || this.catalogCode.equals("NXT"))) {
					setScreen(41);
				}
				if((page.getState()[1] == 9 || screen == 11) && isAtEnd()) {
					this.messageText = null;
				}
				// The soft-key label follows the selection. On screens 19 and 20, item 0 loses its
				// command once trackIndex is past the limit. The limit is difficultyLevel in
				// advanced mode and 18 otherwise.
				if((screen == 20 || screen == 19) && this.advancedMode) {
					if(page.getSelected() == 0 && this.trackIndex > this.difficultyLevel) {
						this.messageText = null;
					}
				} else if(screen == 20 || screen == 19) {
					if(page.getSelected() == 0 && this.trackIndex > 18) {
						this.messageText = null;
					}
				} else if(screen == 5) {
					if(page.getSelected() != 1 && page.getSelected() != 4) {
						this.messageText = this.labelNext;
					} else {
						this.messageText = null;
					}
				} else if(screen == 25) {
					if(page.getSelected() != 6 && page.getSelected() != 7) {
						this.messageText = this.labelNext;
					} else {
						this.messageText = null;
					}
				}
			} else if(hasAnyUnlocked(0x00008004)) {
				// move to the previous item
				if(this.currentPage.getState()[1] != 3 && this.currentPage.getState()[1] != 4) {
					MenuModel page = this.currentPage;
					char[][][] items = page.getItems();
					// This branch reads the state array straight from data[0], while the downward
					// branch uses getState().
					int[] state = (int[]) page.data[0];
					int selected = state[2];
					int first = state[10];
					if(state[1] != 10) {
						if(state[1] != 2) {
							int length = state[11] <= 0 ? items.length : state[11];
							// Going up from the first selectable item wraps to the last one,
							// length - 1.
							state[2] = selected - 1 < first ? length - 1 : selected - 1;
							state[7] = page.scrollFor(state[2]);
						} else {
							state[7] = Math.max(first, selected - 1);
						}
					} else if(state[2] != 4) {
						if(state[2] == 1) {
							state[2] = 4;
						}
					} else {
						state[2] = 1;
					}
				}
				MenuModel page = this.currentPage;
				int screen = this.menuState;
				if(screen == 41 && (this.catalogCode.equals("CNG") || this.catalogCode.equals("SPR") || this.catalogCode.equals("NXT"))) {
					setScreen(40);
				}
				if((page.getState()[1] == 9 || screen == 11) && !isAtEnd()) {
					this.messageText = this.labelOk;
				}
				if((screen == 20 || screen == 19) && this.advancedMode) {
					if(page.getSelected() == 0 && this.trackIndex > this.difficultyLevel) {
						this.messageText = null;
					}
				} else if(screen == 20 || screen == 19) {
					if(page.getSelected() == 0 && this.trackIndex > 18) {
						this.messageText = null;
					}
				} else if(screen == 5) {
					if(page.getSelected() != 1 && page.getSelected() != 4) {
						this.messageText = this.labelNext;
					} else {
						this.messageText = null;
					}
				} else if(screen == 25) {
					if(page.getSelected() != 6 && page.getSelected() != 7) {
						this.messageText = this.labelNext;
					} else {
						this.messageText = null;
					}
				}
			}
						
		// The masks are checked in order and only the first match acts. targetFor returns -2 to go
		// back, -1 to pass the command to handleResult, or a screen id to switch to. A soft key
		// whose label is null does nothing.
		if(!hasAnyUnlocked(0x00004020)) {
			if(!hasAnyUnlocked(0x00200000)) {
				if(hasAnyUnlocked(0x00400000)) {
					
					if(this.footerText != null) {
						int s = this.currentPage.targetFor((Object) this.footerText);
						if(s != -2) {
							if(s != -1) {
								setScreen(s);
							} else {
								handleResult(this.currentPage, this.menuState, this.footerText);
							}
						} else {
							goBack();
						}
					}
				}
			} else {
				if(this.messageText != null) {
					int s = this.currentPage.targetFor((Object) this.messageText);
					if(s != -2) {
						if(s == -1) {
							handleResult(this.currentPage, this.menuState, this.messageText);
						} else {
							setScreen(s);
						}
					} else {
						goBack();
					}
				}
			}
		} else {
			goBack();
		}
		
		// pauseTimer counts down by elapsed and never goes below 0.
		this.pauseTimer -= elapsed;
		
		if(this.pauseTimer <= 0) {
			this.pauseTimer = 0;
		}
		
		elapsedA += elapsed;
		elapsedB += elapsed;
        
		// A period of -1 turns the timer off. While it is off, elapsedA keeps growing, because it
		// is reset only after the timer fires.
		int t1 = ((int[])this.currentPage.data[0])[5];
		if(t1 != -1) {
			if(elapsedA >= t1) {
				final int state = this.menuState;
	            switch (currentSequenceValue()) {
				case 3: {
					switch(state) {
					case 3:
						// If isReady fails, the session is reset and screen 4 is shown. Otherwise
						// the mode flags are set and state 6 is requested through the shared
						// instance.
						if(!isReady()) {
	        				resetSession();
	        				setScreen(4);
	        			} else {
	        				mode3 = 1;
	        				advancedMode = false;
	        				gameMode = 1;
	        				instance.requestState(6);
	        			}
						break;
					default:
						if(isOnlineEnabled()) {
							switch(state) {
							case 37:
								// The pending online request is stopped first, and then lastAction
								// decides the screen to go to.
								stopWorker();
								
								switch(lastAction) {
								case 0:	case 49:
									setScreen(48);
									break;
								case 4:
									setScreen(53);
									break;
								case 38:
									onKeyAction(-1);
									break;
								case 40:
								case 41:
									setScreen(43);
									communityEnabled = true;
									break;
								case 45:
									setScreen(47);
									break;
								}
								break;
							}
						}
						break;
					}
					
					break;
				}
				case 10: {
					
	            	if(isOnlineEnabled()) {
		            	switch(state) {
		            	case 37:
		            		stopWorker();
		            		
		            		switch(lastAction) {
			            	case 54: case 56:
			            		setScreen(55);
			            		break;
			            	}
			            	
		            		break;
		            	}
	            	}
					
					break;
				}
	            }
	            
	            // The reset happens after any handler, including those that did nothing, so the
	            // timer fires again one full period later.
	            elapsedA = 0;
	        }
        }
        
        int t2 = ((int[])this.currentPage.data[0])[6];
        if(t2 != -1) {
            if(elapsedB >= t2) {
            	elapsedB = 0;
            	final int state = this.menuState;
            	switch (currentSequenceValue()) {
            		case 3: {
            			switch(state) {
            			case 1:
            				// Screen 1 is rebuilt once per period while countdown stays above 0.
            				// When it reaches 0, the same save-and-route step as onCommand screen
            				// 1 runs.
            				countdown--;
            				
            				if(countdown > 0) {
        						buildScreen(state);
        						return;
        					}
							if(!saveOptions(-1)) {
								setScreen(16);
			        			return;
			        		}
							
							if(isOnlineEnabled()) {
								// A non-empty display name goes straight to screen 38. Otherwise a
								// connection starts, with 38 and 43 passed to beginPractice.
								if(getDisplayText(false) != null && getDisplayText(false).length != 0) {
									setScreen(38);
								} else {
									beginPractice(38, 43);
									 communityPanel.connect(this);
								}
		        	        } else {
		        	        	setScreen(3);
		        	        }
            				break;
            			case 3:
            				// hasHelp flips every period and the screen is rebuilt, so anything
            				// drawn from it alternates.
            				hasHelp = !hasHelp ? true : false;
                			buildScreen(state);
                			
                			return;
                		}
            			
            			break;
            		}
            	}
            }
        }
    }
    
    /**
     * Reacts to a command chosen on a menu page.
     * @param menu page the command came from
     * @param screen id of the current screen
     * @param command label of the chosen command
     */
    public final void onCommand(MenuModel menu, int screen, Object command) {
    	// Commands are compared with ==, so a command must be the same label array stored in the
    	// fields, not just equal text.
    	switch(screen) {
    	case 0:
    	case 10:
    		if(command == labelBack) {
    			setScreen(8);
    			return;
    		}
    		break;
    	case 1:
    		// Any other command still leads to the save and routing below. If saveOptions fails,
    		// screen 16 is shown.
    		if(command == labelYes) {
    			applyChoice(true);
    		} else if(command == labelNo) {
    			applyChoice(false);
    		}
    		if(saveOptions(-1)) {
    			if(!isOnlineEnabled()) {
    				setScreen(3);
    				return;
    			}
    			if(getDisplayText(false) != null && getDisplayText(false).length != 0) {
    				setScreen(38);
    				return;
    			}
    			beginPractice(38, 43);
    			communityPanel.connect(this);
    			return;
    		}
    		setScreen(16);
    		return;
    	case 6:
    		break;
    	case 7:
    		if(command == labelYes) {
    			saveOptions(-1);
    			selectMode(-1);
    			setScreen(4);
    			// The catalog link comes from the application property, read through
    			// GameMidlet.instance.
    			openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
    			return;
    		}
    		break;
    	case 12:
    		if(command == labelYes) {
    			saveOptions(-1);
    			// Options are reloaded after saving only when the community option is off, and
    			// then the game quits.
    			if(!communityEnabled) {
    				loadOptions(-1);
    			}
    			quit(false);
    			return;
    		}
    		break;
    	case 14:
    		if(command == labelYes) {
    			resetGame();
    			if(isOnlineEnabled() && !communityEnabled) {
    				// Online without the community option, the display name is used; otherwise the
    				// fixed name "RIDER" is used. Both paths end on screen 17 in advanced mode.
    				nameBuffer = getDisplayText(false);
    				setScreen(17);
    			} else {
    				nameBuffer = "RIDER".toCharArray();
    			}
    			selectMode(1);
    			advancedMode = true;
    			setScreen(17);
    			return;
    		}
    		if(command == labelNo) {
    			setScreen(4);
    			return;
    		}
    		break;
    	case 15:
    		if(command == labelOk) {
    			// An empty name is not accepted. OK then does nothing and the player stays on this
    			// screen.
    			if(inputText.length > 0) {
    				nameBuffer = inputText;
    				setScreen(17);
    				return;
    			}
    			break;
    		}
    		if(command == labelDelete) {
    			backspaceInput();
    			return;
    		}
    		if(command == labelBack) {
    			nameBuffer = new char[0];
    			setScreen(4);
    		}
    		break;
    	case 17:
    		if(command != labelNext && command == labelBack) {
    			instance.nameBuffer = new char[0];
    			instance.selectMode(1);
    			setScreen(4);
    			return;
    		}
    		break;
    	case 19:
    		if(command == labelBack) {
    			setScreen(4);
    			return;
    		}
    		if(command == labelOk) {
    			// OK does not leave the screen; it only draws a new randomTrack with
    			// randomRange(0, 18).
    			randomTrack = randomRange(0, 18);
    			return;
    		}
    		break;
    	case 20:
    		if(command == labelBack) {
    			setScreen(18);
    			return;
    		}
    		break;
    	default:
    		if(isOnlineEnabled()) {
    			switch(screen) {
    			case 37:
    				if(command == labelCancel) {
    					stopWorker();
    					setScreen(returnScreen);
    					return;
    				}
    				break;
    			case 38:
    				// On screen 38 every command turns the community option off and goes to screen
    				// 3.
    				communityEnabled = false;
    				setScreen(3);
    				return;
    			case 39:
    				if(command == labelNext) {
    					// Choosing item 0 leads to name entry on screen 40. Any other item turns
    					// the community option on and goes to screen 3.
    					if(menu.getSelected() == 0) {
    						setScreen(40);
    						return;
    					}
    					communityEnabled = true;
    					setScreen(3);
    					return;
    				}
    				break;
    			case 40:
    				if(command == labelNext) {
    					// Except for the three catalog codes that need a second entry on screen
    					// 41, the login is sent with the name alone. beginPractice(40, 40) is
    					// passed screen 40 for both of its arguments.
    					if(!catalogCode.equals("CNG") && !catalogCode.equals("SPR") && !catalogCode.equals("NXT")) {
    						beginPractice(40, 40);
    						communityPanel.sendLogin(new String(inputText), null, this);
    						return;
    					}
    					setScreen(41);
    					return;
    				}
    				if(command == labelDelete) {
    					backspaceInput();
    					return;
    				}
    				if(command == labelBack) {
    					setScreen(39);
    					return;
    				}
    				break;
    			case 41:
    				if(command == labelNext) {
    					beginPractice(41, 41);
    					communityPanel.sendLogin(new String(inputText), new String(catalogText), this);
    					return;
    				}
    				if(command == labelDelete) {
    					backspaceEntry();
    					return;
    				}
    				if(command == labelBack) {
    					setScreen(40);
    					return;
    				}
    				break;
    			case 45: {
    				if(command != labelNext) {
    					setScreen(50);
    					return;
    				}
    				// The rating counts down from 10 as the selection moves down, so selected item
    				// 3 sends 7. Any command other than labelNext skips the rating and goes to
    				// screen 50.
    				int rating = 10 - menu.getSelected();
    				beginPractice(45, 47);
    				communityPanel.sendRating(rating, null, this);
    				return;
    			}
    			default:
    				break;
    			}
    		}
    		break;
    	}
    }
}
