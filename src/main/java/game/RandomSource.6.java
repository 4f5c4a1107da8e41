package game;

/**
 * Every handler here casts this to GameRoot, so an instance must really be a GameRoot; on any
 * other BaseScreen subclass these calls throw ClassCastException.
 */
public final class RandomSource extends BaseScreen implements Runnable, Selectable {
    public boolean restartRequested;
    public boolean exiting;
    public int selectedValue;
    public boolean enabled;
    private int tickCount;
    private int[] scoreTable;
    private int selectedIndex;
    private int phase;
    private int lineCount;
    private int resumeIndex;
    private int bonusCount;
    private MenuModel activeMenu;
    private int menuOffset;
    private int moveStep;
    private int rowCount;
    private int animFrame;
    private char[] playerName;
    private int columnOffset;
    private int rowOffset;
    private boolean highlighted;
    private boolean autoPlay;
    private int dragThreshold;
    private int hitStreak;
    private int focusIndex2;
    private Object leftCommand;
    private int lastRating;
    private Object cancelButton;
    private Object handler;
    private int idleTicks;
    private Object rightCommand;
    private int frameDelay;
    private int answerCount;
    private Object backCommand;
    private Object backAction;
    private Object alternateRight;
    private boolean active;
    private RankingData[][] spriteGrid;
    private int distance;
    private int fadeStep;
    private int cursorX2;
    private int cursorY2;
    private Object helpRes;
    private char[] pendingName;
    private int frameCounter;
    private int baseCol;
    private int currentColumn;
    public int score;
    public int cursorX;
    public int cursorY;
    public int activeIndex;
    public int cellIndex;
    public MenuItem[] entries;
    public int columnCount;
    public boolean dirty;
    public int selectedEntry;
    public RankingData board;
    public RankingData[][] cellGrid;
    public RankingData activeReel;
    public RankingData leftPad;
    public int bonusLevel;
    public int stage;
    public boolean airborne;
    public int cheats;
    public int lastPlayed;
    public int rowIndex;
    public boolean[] flags;
    public int turnCount;
    public boolean frozen;
    public boolean busy;
    public int aimMode;
    public int columnIndex;

    /**
     * Handles the selection made on the given menu screen.
     */
    public final void dispatchAction(MenuModel menu, int screen) {
        int state = getCurrentState();
        // Menu choices are acted on only in states 5, 6, 15 and 16. State 7 forwards to
        // handleAction, state 14 pops a value, and any other state ignores the call.
        if (state == 5 || state == 6 || state == 16 || state == 15) {
            int choice = menu.getChoice();
            switch (screen) {
                case 0:
                    if (GameRoot.canConfirm()) {
                        ((GameRoot) this).setSelection(choice);
                        ((GameRoot) this).setMenuIndex(-1);
                        ((GameRoot) this).setNextState(13);
                        return;
                    }
                    return;
                case 1:
                    routeCommand(menu, screen, this.rightCommand);
                    return;
                case 3:
                    if (((GameRoot) this).hasPendingInput()) {
                        ((GameRoot) this).goTo(45);
                        return;
                    }
                    if (((GameRoot) this).soundOn) {
                        ((GameRoot) this).stopSound(0);
                        ((GameRoot) this).playMedia("/JFFW/menu.mid", "audio/midi", 0);
                        ((GameRoot) this).startPlayer(0, 0);
                    }
                    ((GameRoot) this).goTo(5);
                    return;
                case 5:
                    // Only choice 0 (start) and choice 4 react. Choice 4 needs saved data and an
                    // unlocked state to resume by name; otherwise it opens screen 19.
                    if (choice != 0) {
                        if (choice == 4) {
                            if (((GameRoot) this).hasSaveData() && !((GameRoot) this).isLocked()) {
                                pendingName = ((GameRoot) this).takeName();
                                ((GameRoot) this).goTo(45);
                                return;
                            }
                            ((GameRoot) this).goTo(19);
                            return;
                        }
                        return;
                    }
                    if (board != null) {
                        // Levels sharing the theme of level 21 go to state 10, all others to state
                        // 11. Without a board there is nothing to theme-check, so it goes to state
                        // 9.
                        if (BaseScreen.envThemes[super.level] == BaseScreen.envThemes[21]) {
                            ((GameRoot) this).redraw = true;
                            ((GameRoot) this).setNextState(10);
                            return;
                        }
                        ((GameRoot) this).redraw = true;
                        ((GameRoot) this).setNextState(11);
                        return;
                    }
                    ((GameRoot) this).setNextState(9);
                    return;
                case 6:
                    {
                        int changed = 0;
                        if (GameRoot.canConfirm() && choice == 0) {
                            ((GameRoot) this).goTo(17);
                        } else if (choice == 1) {
                            boolean toggled;
                            // Turning music on restarts the menu tune at once. Turning it off only
                            // updates the flag.
                            if (!((GameRoot) this).soundOn) {
                                toggled = true;
                            } else {
                                toggled = false;
                            }
                            ((GameRoot) this).setSoundOn(toggled);
                            if (((GameRoot) this).soundOn) {
                                ((GameRoot) this).stopSound(0);
                                ((GameRoot) this).playMedia("/JFFW/menu.mid", "audio/midi", 0);
                                ((GameRoot) this).startPlayer(0, 0);
                            }
                            changed = 1;
                        } else if (choice == 4) {
                            boolean toggled;
                            if (!BaseScreen.soundEnabled) {
                                toggled = true;
                            } else {
                                toggled = false;
                            }
                            BaseScreen.soundEnabled = toggled;
                            // Volume is set only when this flag is turned on. Turning it off
                            // leaves the volume as it was.
                            if (toggled) {
                                GameRoot.setVolume(100);
                            }
                            changed = 1;
                        } else if (choice == 5) {
                            boolean toggled;
                            if (BaseScreen.hardMode) {
                                toggled = false;
                            } else {
                                toggled = true;
                            }
                            BaseScreen.hardMode = toggled;
                            changed = 1;
                        }
                        if (changed != 0) {
                            // rebuild the options screen but keep the highlighted row
                            ((GameRoot) this).setMenuIndex(-1);
                            // The mark is taken before goTo(6) and restored after it. Restoring it
                            // any earlier would have nothing of the rebuild to undo.
                            int mark = ((GameRoot) this).history.saveMark();
                            ((GameRoot) this).goTo(6);
                            ((GameRoot) this).history.restoreMark(mark);
                            return;
                        }
                        return;
                    }
                case 10:
                    if (((GameRoot) this).hasAnswer()) {
                        resumeIndex = -1;
                        ((GameRoot) this).goTo(5);
                        return;
                    }
                    // Screen 10 without an answer is the only case that leaves the switch; it
                    // falls through to showMessage. The nested default returns without it.
                    break;
                case 17:
                    if (GameRoot.canConfirm()) {
                        ((GameRoot) this).setSelection(choice);
                        ((GameRoot) this).setNextState(12);
                        ((GameRoot) this).setMenuIndex(-1);
                        return;
                    }
                    return;
                case 20:
                    if (((GameRoot) this).hasSaveData()) {
                        // takeName is called twice; a null or zero-length name both count as no
                        // name. Then a recommendation is requested instead of showing screen 23.
                        if (((GameRoot) this).takeName() != null && ((GameRoot) this).takeName().length != 0) {
                            ((GameRoot) this).setPaused(false);
                            ((GameRoot) this).goTo(23);
                            return;
                        }
                        setOffset(23, 28);
                        ((GameRoot) this).getQueue().recommend(((GameRoot) this).getSessionId());
                        return;
                    }
                    ((GameRoot) this).setNextState(2);
                    return;
                case 45:
                    if (entries != null) {
                        entries[0].scroll = 0;
                        lastPlayed = 0;
                    }
                    super.level = 0;
                    ((GameRoot) this).setNextState(9);
                    return;
                case 47:
                    super.wantsExit = true;
                    selectedValue = menu.getValue();
                    super.lastLevel = super.level;
                    // lastLevel is saved before level is forced to 20. The theme check below
                    // therefore compares envThemes[20] with envThemes[21], not the previous level.
                    super.level = 20;
                    if (board != null) {
                        if (BaseScreen.envThemes[super.level] == BaseScreen.envThemes[21]) {
                            ((GameRoot) this).redraw = true;
                            ((GameRoot) this).setNextState(10);
                            return;
                        }
                        ((GameRoot) this).redraw = true;
                        ((GameRoot) this).setNextState(11);
                        return;
                    }
                    ((GameRoot) this).setNextState(9);
                    return;
                case 49:
                    ((GameRoot) this).setNextState(8);
                    return;
                default:
                    if (((GameRoot) this).hasSaveData()) {
                        switch (screen) {
                            case 23:
                                ((GameRoot) this).setNextState(2);
                                return;
                            case 24:
                                if (choice == 0) {
                                    ((GameRoot) this).goTo(25);
                                    return;
                                }
                                ((GameRoot) this).setNextState(2);
                                ((GameRoot) this).setPaused(true);
                                return;
                            case 25:
                                if (((GameRoot) this).inputText.length > 0) {
                                    // The codes CNG, SPR and NXT need a second text on screen 26
                                    // before sending. Other codes send the first text alone with
                                    // null as the second. An empty first text does nothing.
                                    if (!((GameRoot) this).getCode().equals("CNG") && !((GameRoot) this).getCode().equals("SPR")
                                            && !((GameRoot) this).getCode().equals("NXT")) {
                                        ((GameRoot) this).getQueue().queueSend(new String(((GameRoot) this).inputText), null, ((GameRoot) this).getSessionId());
                                        setOffset(25, 25);
                                        return;
                                    }
                                    ((GameRoot) this).goTo(26);
                                    return;
                                }
                                return;
                            case 26:
                                // The send waits until the second text is non-empty.
                                if (((GameRoot) this).inputText2.length > 0) {
                                    ((GameRoot) this).getQueue().queueSend(new String(((GameRoot) this).inputText), new String(((GameRoot) this).inputText2), ((GameRoot) this).getSessionId());
                                    setOffset(26, 26);
                                    return;
                                }
                                return;
                            case 27:
                            case 28:
                            case 29:
                                ((GameRoot) this).setNextState(2);
                                return;
                            case 30:
                                notifyListener();
                                lastRating = choice;
                                ((GameRoot) this).getQueue().submitScore(10 - choice, ((GameRoot) this).getSessionId());
                                setOffset(30, 30);
                                return;
                            case 31:
                            case 32:
                            case 33:
                            case 36:
                            case 37:
                            case 38:
                                ((GameRoot) this).goTo(35);
                                return;
                            case 35:
                                if (choice == 1) {
                                    ((GameRoot) this).goTo(30);
                                    return;
                                }
                                // Choice 0 fetches with an empty query and choice 1 opens the
                                // rating screen.
                                if (choice != 0) {
                                    // Submitting needs one of the codes SPR, CNG or NXT and choice
                                    // 3. Otherwise the lobby check below decides.
                                    if (!((GameRoot) this).getCode().equals("SPR") && !((GameRoot) this).getCode().equals("CNG")
                                            && !((GameRoot) this).getCode().equals("NXT") || choice != 3) {
                                        // Opening the lobby needs code SPR or NXT (CNG is
                                        // excluded) and choice 2. Any other choice or code left at
                                        // this point does nothing.
                                        if (!((GameRoot) this).getCode().equals("SPR") && !((GameRoot) this).getCode().equals("NXT") || choice != 2) {
                                            return;
                                        }
                                        StringBuffer buffer = new StringBuffer();
                                        // getAppProperty returns null for a missing property, and
                                        // StringBuffer.append then adds the text "null". The
                                        // address is lobby URI followed directly by the main
                                        // entry, with no separator.
                                        buffer.append(DemoMidlet2.instance.getAppProperty("PCS-Game-Lobby-URI"));
                                        buffer.append(DemoMidlet2.instance.getAppProperty("PCS-Game-Main"));
                                        GameRoot.openUrl(buffer.toString());
                                        return;
                                    }
                                    notifyListener();
                                    ((GameRoot) this).getQueue().submit(((GameRoot) this).getSessionId());
                                    setOffset(3, 35);
                                    return;
                                }
                                notifyListener();
                                ((GameRoot) this).getQueue().queueFetch("", ((GameRoot) this).getSessionId());
                                setOffset(34, 35);
                                return;
                            case 43:
                            case 44:
                                if (((GameRoot) this).hasAnswer()) {
                                    ((GameRoot) this).setNextState(15);
                                    return;
                                }
                                ((GameRoot) this).showMessage();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
            }
            ((GameRoot) this).showMessage();
            return;
        }
        if (state == 7) {
            ((GameRoot) this).handleAction(menu, screen);
            return;
        }
        if (state == 14) {
            popValue();
            return;
        }
    }

    /**
     * Handles a soft-key command issued on the given menu screen.
     */
    public final void routeCommand(MenuModel menu, int screen, Object command) {
        switch (screen) {
            case 1:
                // rightCommand turns sound on and backCommand turns it off. Any other command
                // leaves it unchanged but still continues below.
                if (command != this.rightCommand) {
                    if (command == this.backCommand) {
                        ((GameRoot) this).setSoundOn(false);
                    }
                } else {
                    ((GameRoot) this).setSoundOn(true);
                }
                // Short-circuit: setMenuIndex runs only when claimInput succeeds. If either fails,
                // the flow falls back to screen 20.
                if (((GameRoot) this).claimInput(-1) && ((GameRoot) this).setMenuIndex(-1)) {
                    // Same routing as screen 20 in dispatchAction: no saved data goes to state 2,
                    // a stored name opens screen 23, and no name requests a recommendation.
                    if (!((GameRoot) this).hasSaveData()) {
                        ((GameRoot) this).setNextState(2);
                        return;
                    }
                    if (((GameRoot) this).takeName() != null && ((GameRoot) this).takeName().length != 0) {
                        ((GameRoot) this).setPaused(false);
                        ((GameRoot) this).goTo(23);
                        return;
                    }
                    setOffset(23, 28);
                    ((GameRoot) this).getQueue().recommend(((GameRoot) this).getSessionId());
                    return;
                }
                ((GameRoot) this).goTo(20);
                return;
            case 7:
                ((GameRoot) this).goTo(6);
                return;
            case 8:
                // Input and the menu index are released before the URL is opened, then the flow
                // returns to screen 5. Other commands do nothing.
                if (command == this.rightCommand) {
                    ((GameRoot) this).setMenuIndex(-1);
                    ((GameRoot) this).claimInput(-1);
                    GameRoot.openUrl(DemoMidlet2.instance.getAppProperty("UNITYGAMECATALOGURL"));
                    ((GameRoot) this).goTo(5);
                    return;
                }
                break;
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 48:
                // With an answer present these screens do nothing on a command.
                if (!((GameRoot) this).hasAnswer()) {
                    ((GameRoot) this).showMessage();
                    return;
                }
                break;
            case 16:
                if (command == this.rightCommand) {
                    ((GameRoot) this).setMenuIndex(-1);
                    ((GameRoot) this).claimInput(-1);
                    // exiting is set before destroyApp, so anything reading it during shutdown
                    // already sees true.
                    exiting = true;
                    DemoMidlet2.instance.destroyApp(true);
                    return;
                }
                break;
            case 18:
                // Restart clears level, the shared pivotVal and bonusLevel before choosing between
                // resume-by-name (screen 45) and name entry (screen 19).
                if (command == this.rightCommand) {
                    restartRequested = true;
                    super.level = 0;
                    RankingData.pivotVal = 0;
                    bonusLevel = 0;
                    clearShown(false);
                    ((GameRoot) this).claimInput(-1);
                    if (((GameRoot) this).hasSaveData() && !((GameRoot) this).isLocked()) {
                        pendingName = ((GameRoot) this).takeName();
                        ((GameRoot) this).goTo(45);
                        return;
                    }
                    ((GameRoot) this).goTo(19);
                    return;
                }
                if (command == this.backCommand) {
                    ((GameRoot) this).goTo(5);
                    return;
                }
                break;
            case 19:
                if (command != this.handler) {
                    if (command == this.alternateRight) {
                        ((GameRoot) this).openAlternate();
                        return;
                    }
                    if (command == this.cancelButton) {
                        ((GameRoot) this).goTo(5);
                        return;
                    }
                    break;
                }
                if (((GameRoot) this).inputText.length > 0) {
                    // pendingName shares the inputText array rather than copying it, so later
                    // changes to its contents show through.
                    pendingName = ((GameRoot) this).inputText;
                    ((GameRoot) this).goTo(45);
                    return;
                }
                break;
            case 45:
                if (entries != null) {
                    entries[0].scroll = 0;
                    lastPlayed = 0;
                }
                super.level = 0;
                RankingData.pivotVal = 0;
                bonusLevel = 0;
                if (board != null) {
                    if (BaseScreen.envThemes[super.level] == BaseScreen.envThemes[21]) {
                        ((GameRoot) this).redraw = true;
                        ((GameRoot) this).setNextState(10);
                    } else {
                        ((GameRoot) this).redraw = true;
                        ((GameRoot) this).setNextState(11);
                    }
                } else {
                    ((GameRoot) this).setNextState(9);
                }
                // The next state was already chosen above using level 0. Setting level to 1 here
                // does not change that choice, only what the next screen sees.
                if (command != this.rightCommand) {
                    selectedEntry = -1;
                    super.level = 1;
                    clearShown(false);
                    return;
                }
                break;
            case 49:
                if (command != this.backAction) {
                    if (command == this.leftCommand) {
                        ((GameRoot) this).setNextState(8);
                        return;
                    }
                    break;
                }
                ((BaseScreen) this).openDialog();
                return;
            default:
                if (((GameRoot) this).hasSaveData()) {
                    switch (screen) {
                        case 22:
                            // The pending item is cleared before returning to the screen stored in
                            // focusIndex2.
                            if (command == this.helpRes) {
                                ((GameRoot) this).clearPending();
                                ((GameRoot) this).goTo(focusIndex2);
                                return;
                            }
                            break;
                        case 23:
                            if (command == this.handler) {
                                ((GameRoot) this).setNextState(2);
                                return;
                            }
                            break;
                        case 24:
                            if (command == this.leftCommand) {
                                // Choice 0 continues to text entry. Any other choice pauses and
                                // leaves to state 2.
                                if (menu.getChoice() != 0) {
                                    ((GameRoot) this).setPaused(true);
                                    ((GameRoot) this).setNextState(2);
                                    return;
                                }
                                ((GameRoot) this).goTo(25);
                                return;
                            }
                            break;
                        case 25:
                            {
                                if (command == this.leftCommand) {
                                    // Unlike the menu selection path, this sends without checking
                                    // that inputText is non-empty.
                                    if (!((GameRoot) this).getCode().equals("CNG") && !((GameRoot) this).getCode().equals("SPR")
                                            && !((GameRoot) this).getCode().equals("NXT")) {
                                        ((GameRoot) this).getQueue().queueSend(new String(((GameRoot) this).inputText), null, ((GameRoot) this).getSessionId());
                                        setOffset(25, 25);
                                        return;
                                    }
                                    ((GameRoot) this).goTo(26);
                                    return;
                                }
                                if (command != this.alternateRight) {
                                    if (command == this.cancelButton) {
                                        ((GameRoot) this).goTo(24);
                                        return;
                                    }
                                    break;
                                }
                                ((GameRoot) this).openAlternate();
                                return;
                            }
                        case 26:
                            if (command == this.handler) {
                                ((GameRoot) this).getQueue().queueSend(new String(((GameRoot) this).inputText), new String(((GameRoot) this).inputText2), ((GameRoot) this).getSessionId());
                                setOffset(26, 26);
                                return;
                            }
                            if (command == this.alternateRight) {
                                ((GameRoot) this).openAlternate2();
                                return;
                            }
                            if (command == this.cancelButton) {
                                ((GameRoot) this).goTo(25);
                                return;
                            }
                            break;
                        case 30:
                            // Every command other than handler leaves the rating screen for screen
                            // 35.
                            if (command == this.handler) {
                                // The same inversion as the options screen, so row 2 submits 8.
                                int rating = 10 - menu.getChoice();
                                notifyListener();
                                ((GameRoot) this).getQueue().submitScore(rating, ((GameRoot) this).getSessionId());
                                setOffset(30, 30);
                                return;
                            }
                            ((GameRoot) this).goTo(35);
                            return;
                        case 34:
                            if (!((GameRoot) this).hasAnswer()) {
                                ((GameRoot) this).showMessage();
                                return;
                            }
                            break;
                        case 42:
                            // Any command other than rightCommand sets state 15 and then leaves
                            // the switch.
                            if (command == this.rightCommand) {
                                startGame();
                                return;
                            }
                            ((GameRoot) this).setNextState(15);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Sets the current stage and prepares the state that belongs to it.
     */
    public final void setStage(int stage) {
        // previousStage is captured before overwriting, because stages 6 and 13 branch on where
        // they came from.
        int previousStage = this.stage;
        this.stage = stage;
        switch (this.stage) {
            case 3:
                autoPlay = true;
                frameCounter = 0;
                moveStep = 1;
                // The cache is kept when entering stage 3 from state 7.
                if (getCurrentState() != 7) {
                    ((BaseScreen) this).clearCache();
                }
                refreshCursor();
                updatePiece();
                answerCount = -1;
                airborne = false;
                frameDelay = 4;
                idleTicks = 0;
                return;
            case 4:
                distance = 8;
                fadeStep = 2;
                return;
            case 5:
                distance = 8;
                fadeStep = 2;
                hitStreak = 0;
                animFrame = 0;
                answerCount = -1;
                // alternate the column count between 2 and 5
                if (columnCount != 2) {
                    columnCount = 2;
                    // Leaving the switch here has the same effect as returning.
                    break;
                }
                columnCount = 5;
                return;
            case 6:
                {
                    cursorX2 = 0;
                    selectedIndex = -1;
                    RankingData board = this.board;
                    RankingData board1 = this.board;
                    int column = this.currentColumn;
                    board.setTarget(board1.targets[column]);
                    // Coming from stage 5 or 14 skips the cell setup and only refreshes the piece.
                    // From stage 5 it also sets answerCount to 3.
                    if (previousStage != 5 && previousStage != 14) {
                        // This is read before hasCell is checked, so columnIndex and cellIndex
                        // must index a valid part even when there is no cell.
                        baseCol = this.activeReel.columns[columnIndex].parts[cellIndex].offset;
                        if (this.activeReel.hasCell(columnIndex, cellIndex)) {
                            answerCount = -1;
                            cheats = -1;
                            hitStreak = 0;
                            animFrame = 0;
                            cursorY2 = -1;
                            int column1 = this.currentColumn;
                            // The sprite grid is indexed by currentColumn, while the reel uses
                            // columnIndex.
                            getSpriteA().moveTo(spriteGrid[column1][cellIndex].baseX, 0, 0);
                            int baseX = spriteGrid[column1][cellIndex].baseX;
                            int slot = spriteGrid[column1][cellIndex].slot;
                            int shift;
                            // The offset is plus or minus 10 << 16 = 655360, mirrored per column.
                            // B and C then sit 25 << 16 = 1638400 below and above at that same x.
                            if (this.board.isMirrored(column1)) {
                                shift = -655360;
                            } else {
                                shift = 655360;
                            }
                            RankingData spriteB = getSpriteB();
                            int x = baseX + shift;
                            spriteB.moveTo(x, slot, -1638400);
                            getSpriteC().moveTo(x, slot, 1638400);
                            // When the piece cannot move on, phase 0 starts with answerCount 1
                            // instead of phase 1.
                            if (!canMoveOn()) {
                                setPhase(0);
                                answerCount = 1;
                            } else {
                                setPhase(1);
                            }
                            airborne = false;
                            idleTicks = 0;
                            frameDelay = 4;
                            cursorX = this.activeReel.computeCell(getPhaseIndex(), columnIndex, cellIndex, resolveMenuState(1));
                            resolvePiece();
                            resolveMove();
                            return;
                        }
                        // This re-enters setStage, which overwrites this.stage with 3. cursorX and
                        // cursorY are set to 26 afterwards, so they win over anything stage 3 left
                        // in them.
                        setStage(3);
                        cursorX = 26;
                        cursorY = cursorX;
                        prepareLanding();
                        return;
                    }
                    if (previousStage == 5) {
                        answerCount = 3;
                    }
                    updatePiece();
                    return;
                }
            case 7:
                {
                    // Entering this stage raises volume to 1000, ten times the 100 set by the
                    // options toggle.
                    if (BaseScreen.soundEnabled) {
                        GameRoot.setVolume(1000);
                    }
                    if (((GameRoot) this).soundOn) {
                        // Only the menu channel is stopped before the collapse sound plays.
                        if (RankingData.names[BaseScreen.envThemes[super.level]] != "") {
                            ((GameRoot) this).stopSound(0);
                        }
                        ((GameRoot) this).playMedia("/collapse.wav", "audio/x-wav", 0);
                        ((GameRoot) this).startPlayer(0, 0);
                    }
                    resetCursor(false);
                    this.leftPad.velocity = RankingData.defaultPos;
                    RankingData reel = this.activeReel;
                    // scatter the parts of every column with random directions and speeds
                    for (int i = 0; i < reel.count; i++) {
                        // Each column gets a random direction of +1 or -1, and a lower bound of 1
                        // << 16 (65536) or 2 << 16 (131072) for its speed.
                        int direction;
                        if (randomBelow(2) != 0) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                        int spread;
                        if (randomBelow(2) != 0) {
                            spread = 2 << 16;
                        } else {
                            spread = 1 << 16;
                        }
                        int speed = RankingData.range(spread, 2 << 16);
                        // Parts 0 and 2 fly apart in opposite directions. With speed 65536 and
                        // direction 1, part 0 gets posX 80536. Part 1 keeps its posX.
                        reel.columns[i].parts[0].posX = (speed + 15000) * direction;
                        reel.columns[i].parts[2].posX = (15000 + RankingData.range(256, speed)) * -direction;
                        int fall = RankingData.wrap(i + 2, reel.count);
                        // Each column must have at least three parts. All three get pivot 30000
                        // and an upward (negative) velocity bounded by fall.
                        for (int j = 0; j < 3; j++) {
                            reel.columns[i].parts[j].pivot = 30000;
                            reel.columns[i].parts[j].velocity = -RankingData.range(256, fall);
                        }
                    }
                    active = false;
                    phase = 0;
                    return;
                }
            case 8:
                {
                    entries[activeIndex].setState(4);
                    cursorX = randomBelow(13);
                    cursorY = cursorX;
                    resetCursor(true);
                    RankingData board = this.board;
                    RankingData board1 = this.board;
                    int slot = this.activeReel.slot;
                    board.setTarget(board1.targets[slot]);
                    // Scrolling ahead by count + 4 happens only outside hard mode.
                    if (!BaseScreen.hardMode) {
                        updateScroll2(this.activeReel.count + 4);
                    }
                    refreshDisplay();
                    updateCursorPosition();
                    updatePiece();
                    updateHitBox();
                    return;
                }
            case 11:
                dragThreshold = 0;
                return;
            case 12:
                {
                    cursorX = 27;
                    RankingData reel = this.activeReel;
                    int column = this.activeReel.pivot;
                    int anchor = this.activeReel.anchor;
                    // The anchor row is locked for good, but the attach is temporary. isAligned is
                    // evaluated while it is attached, and detach below undoes it.
                    reel.locked[anchor] = true;
                    reel.columns[column].attach(anchor, RankingData.defaultMode);
                    int row = anchor;
                    reel.shiftUp(column);
                    reel.shiftDown(column);
                    boolean aligned = reel.isAligned();
                    reel.columns[column].detach(row);
                    // An alignment picks a fresh random cursor value. A miss marks the piece
                    // airborne unless the game is finished.
                    if (!aligned) {
                        if (!isFinished()) {
                            airborne = true;
                        }
                    } else {
                        cursorX = randomBelow(13);
                    }
                    // cursorY always mirrors cursorX on leaving this stage, whichever branch set
                    // it.
                    cursorY = cursorX;
                    prepareLanding();
                    autoPlay = false;
                    return;
                }
            case 13:
                // autoPlay is turned back on only when coming from stage 8.
                if (previousStage == 8) {
                    autoPlay = true;
                    return;
                }
                break;
            case 14:
                phase = 2;
                return;
            case 18:
                // This setup runs only in hard mode; otherwise the stage changes nothing.
                if (BaseScreen.hardMode) {
                    frozen = false;
                    RankingData pad = this.leftPad;
                    RankingData reel = pad.owner.activeReel;
                    Object command = pad.owner.rightCommand;
                    pad.anchor = 320;
                    int count = reel.count;
                    int i = 0;
                    pad.origins = new int[count];
                    // remember each column's middle offset, then shift all its parts by the anchor
                    for (; i < count; i++) {
                        // origins keeps each middle part's offset before the shift. An offset of
                        // 500 is stored as 500 while all three parts become 180 after subtracting
                        // the anchor 320.
                        int j = 0;
                        RankingData middle = reel.columns[i].parts[1];
                        pad.origins[i] = middle.offset;
                        for (; j < 3; j++) {
                            reel.columns[i].parts[j].offset -= pad.anchor;
                        }
                    }
                    // targets starts as a fresh zero-filled array with one entry per column.
                    pad.targets = new int[count];
                    pad.step = 0;
                    pad.slot = 1;
                    pad.count = 5;
                    return;
                }
                break;
            case 19:
                ((GameRoot) this).setNextState(3);
                return;
            default:
                break;
        }
    }
}
