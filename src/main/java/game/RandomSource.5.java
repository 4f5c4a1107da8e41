package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RandomSource extends GameBase implements Runnable, GameListener
{
    private final byte[] stageKinds = {0, 1, 1, 0, 1, 1, 2, 0, 1, 2, 0, 2, 0, 0, 2, 0, 0};
    private static int[] stageIds = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    private static Random random;
    public boolean bonusPending;
    public boolean ready;
    public boolean suppressSave;
    public int lastPlayed;
    public int itemCount;
    public boolean dirty;
    private int holdTicks;
    private int[] highScores;
    private int rowStart;
    private int rowEnd;
    private int counter;
    private int dropTimer;
    private int comboCount;
    private int animFrame;
    private int speed;
    private char[][] nameList;
    private int pendingDelta;
    private int baseDelta;
    private int accumulatedDelta;
    private boolean firstRun;
    private boolean dirty2;
    private char[][] labels;
    // stack of states; the top entry is the current state
    private int[] scrollPos;
    private Image backgroundImage;
    private int bannerY;
    private int hintIndex;
    private PackFile font;
    private Image backgroundImage2;
    private int introDelay;
    private int[] historyKeys;
    private Object cancelButton;
    private int[] historyValues;
    private RankingData[][] spriteGrid;
    private int selectedItem;
    private int totalCount;
    private int historyTop;
    private Object creditRes;
    private char[] title;
    private char[] pendingName;
    private int returnState;
    private int cursorY2;
    private byte[] savedState;
    private boolean needsSave;
    private boolean awaitingConfirm;
    private int activeSide;
    public int activeIndex;
    public int cellIndex;
    public MoveChooser[] entries;
    public int gameMode;
    public boolean busy;
    public boolean disabledB;
    public int lastLevel2;
    public RankingData board2;
    public RankingData[][] cellGrid;
    public int checksum;
    public int stage;
    public boolean exitPending;
    public int cheats;
    public int difficulty;
    public int roundCount;
    public boolean[] answered;
    public int chosenIndex;
    public boolean confirmed;
    public boolean dismissable;
    public int mode;
    public int popupIndex;
    public int inputValue;
    public char[] message;
    public int columnCount;
    public int rowCount;

    /**
     * Returns 3 in demo mode. Otherwise it returns 1 or 2: each of three conditions (human side,
     * direction 1 or 3, gameMode 5) flips the answer. The result is 2 when an even number of them
     * hold, and 1 when an odd number hold.
     */
    private int computeSideOrder(int direction)
    {
        boolean human = board2.isHuman(activeSide);
        if(!isDemoMode()) {
            if(human) {
                if(direction==1 || direction==3) {
                    if(gameMode!=5) {
                        return 2;
                    }
                    return 1;
                }
                if(gameMode!=5) {
                    return 1;
                }
            } else {
                if(direction==1 || direction==3) {
                    if(gameMode==5) {
                        return 2;
                    }
                    return 1;
                }
                if(gameMode==5) {
                    return 1;
                }
            }
            return 2;
        }
        return 3;
    }

    private int getPhaseIndex()
    {
        if(cheats==1) {
            return 1;
        }
        return 0;
    }
    
    private void setPhase(int i) {
        cheats = i;
        // Phase 1 also moves the board cursor to the active side's home cell.
        if(i==1) {
            board2.setCursor(board2.homeCells[activeSide]);
        }
    }
    
    private boolean isBackKey(int i)
    {
        // Key code -2 counts as back only while backgroundImage is loaded.
        return i==-2 && backgroundImage!=null;
    }
    
    private void updateSprites(int i)
    {
        int i1 = spriteGrid[activeSide][cellIndex].posY;
        // Each sprite shares the active cell's Y and is raised by animFrame whole units in 16.16
        // fixed point (animFrame * 65536).
        getSpriteA().setPosition(getSpriteA().posX, i1, getSpriteA().posZ + (animFrame << 16));
        getSpriteB().setPosition(getSpriteB().posX, i1, getSpriteB().posZ + (animFrame << 16));
        getSpriteC().setPosition(getSpriteC().posX, i1, getSpriteC().posZ + (animFrame << 16));
    }

    private void positionSprite(RankingData r, int i, int j)
    {
        board2.project(2, getSpriteA(), cellGrid[2][0]);
        // The marker is lifted half the column count times 32 units: with columnCount 5 that is 2
        // * -32, or -4194304 in 16.16.
        r.moveTo(RankingData.toScreen(cellGrid[2][0].posX) >> 16, RankingData.toScreen(cellGrid[2][0].posY + ((columnCount >> 1) * (-32 << 16))) >> 16);
    }
    
    private void notifyListener() {
        if(getPendingId()!=-1) {
            getClient().submit(getPendingId(), "", getSession());
        }
    }

    private void decrementScroll()
    {
        if(counter>0) {
            counter--;
        }
    }
    private void incrementScroll()
    {
        // counter is the first visible item, with comboCount items fitting at once, so it stays
        // within 0..totalCount-comboCount. For example, 12 items with 5 visible allow at most 7.
        // If everything fits, it never advances.
        if(counter<totalCount-comboCount) {
            counter++;
        }
    }

    private int popHistory()
    {
        // historyTop is -1 when empty. An empty pop returns -1, and the stored value is discarded.
        if(historyTop>=0) {
            return historyKeys[historyTop--];
        }
        return -1;
    }

    private void pushHistory(int key, int value)
    {
        // at most ten entries are kept
        if(historyTop<9) {
            historyTop++;
            historyKeys[historyTop] = key;
            historyValues[historyTop] = value;
        }
    }
    
    public final int keyToAction(int i)
    {
        int j = getCurrentState();
        // Grouped as (state 5 and not screens 19, 25, 26) or (any state except 5 and 8). So state
        // 8 never maps keys. Keys 14 to 18 map to 5, 2, 8, 4 and 6, and anything else gives -1.
        if(j==5 && screenId!=19 && screenId!=26 && screenId!=25 || j!=5 && j!=8) {
            switch(i)
            {
            default:
                break;

            case 14: // '\016'
                return 5;

            case 15: // '\017'
                return 2;

            case 16: // '\020'
                return 8;

            case 17: // '\021'
                return 4;

            case 18: // '\022'
                return 6;
            }
        }
        return -1;
    }
    
    private boolean hasPrevious()
    {
        if(counter>0) {
            return true;
        }
        return false;
    }
    private boolean hasMoreItems()
    {
        if(counter + comboCount>=totalCount) {
            return false;
        }
        return true;
    }    
        
    /**
     * Replaces the top entry without changing depth. transition() gets the old top as its source.
     * Called from inside transition(), this runs a second, nested transition.
     */
    public final void setStackTop(int i)
    {
        int j = scrollPos[bannerY];
        scrollPos[bannerY] = i;
        transition(j, i);
    }

    private static void drawBackground(Graphics g)
    {
        int i = g.getColor();
        g.setColor(0xc5893d);
        // Fills the 240x320 screen, then leaves a 15-pixel border around the inner panel.
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x62abe8);
        g.fillRect(15, 15, 210, 290);
        g.setColor(i);
    }

    // draws the soft key labels along the bottom edge
    public final void drawSoftKeys(Graphics graphics, char[] leftLabel, char[] rightLabel)
    {
        int y = 320 - font.getHeight();
        graphics.setColor(16777215);
        if(leftLabel!=null) {
            // Anchor 20 is TOP|LEFT. The right label is measured so that it ends one pixel from
            // the right edge.
            font.drawChars(graphics, leftLabel, leftLabel.length, 1, y, 20);
        }
        if(rightLabel!=null) {
            font.drawChars(graphics, rightLabel, rightLabel.length, 240 - font.charsWidth(rightLabel, rightLabel.length) - 1, y, 20);
        }
    }

    public final char[][] wrapLines(char[] text, char[][] lines, int type, int width)
    {
        // Type 44 always wraps at 235 pixels, whatever width is passed.
        if(type==44) {
            width = 235;
        }
        return GameCanvas2.splitText(font, text, width, lines);
    }

    public final void saveSettings(DataOutputStream stream)
    {
        try {
            stream.writeUTF(DemoMidlet2.instance.getAppProperty("MIDlet-Version"));
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(GameBase.vibrate);
            stream.writeBoolean(GameBase.backlight);
            stream.writeInt(getProfileId());
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public int getWidth()
    {
        return 240;
    }

    private void selectItem(int selectedItem)
    {
        this.selectedItem = selectedItem;
        onStateChange(4);
    }

    /**
     * Only this constructor allocates the state stack. The other constructors ignore their
     * arguments and leave scrollPos null, so every stack method needs an instance built through
     * this one.
     */
    public RandomSource()
    {
        this(false);
        scrollPos = new int[10];
        bannerY = 0;
        needsSave = false;
    }

    public RandomSource(boolean first)
    {
        this(false, false, false);
    }

    public RandomSource(boolean first, boolean second, boolean third)
    {
        this(false, false);
        dismissable = true;
    }

    public RandomSource(boolean first, boolean second)
    {
        this(false, false, false, false);
        difficulty = 0;
        lastLevel2 = -1;
        firstRun = true;
        exitPending = false;
        speed = 1;
        roundCount = 0;
        cursorY2 = 0;
        bonusPending = false;
        ready = false;
        awaitingConfirm = false;
    }

    public RandomSource(boolean first, boolean second, boolean third, boolean fourth) {}

    /**
     * Returns a value in 0..|bound|-1, and 0 when bound is 0. The remainder takes the sign of
     * nextInt(), so a negative result is flipped: nextInt() = -7 with bound 5 gives -2, returned
     * as 2. Its magnitude is always below |bound|, so flipping cannot overflow. The static random
     * must be assigned before the first call.
     */
    public static int randomInt(int bound)
    {
        int value = 0;
        if(bound!=0) {
            value = random.nextInt() % bound;
        }
        if(value<0) {
            return -value;
        }
        return value;
    }

    public final void autoSave()
    {
        // When suppressed, neither the exit preparation nor the save runs.
        if(!suppressSave) {
            prepareExit(-1);
            trySaveState(-1);
        }
    }

    /**
     * The new state is already on top when transition() runs, so getCurrentState() inside it sees
     * the new state. The stack holds ten entries, so bannerY must stay at 9 or below.
     */
    public void pushValue(int i)
    {
        int j = scrollPos[bannerY];
        scrollPos[++bannerY] = i;
        transition(j, i);
    }

    public final int getCurrentState()
    {
        return scrollPos[bannerY];
    }

    /**
     * Must not be called with only one entry on the stack. The return value is read after
     * transition(), so if the transition replaces the new top, the replacement is what gets
     * returned.
     */
    public final int popValue()
    {
        int i = scrollPos[bannerY];
        int j = scrollPos[--bannerY];
        transition(i, j);
        return scrollPos[bannerY];
    }

    public final void dispatchCommand(PackFile menu, int i, Object obj)
    {
        int j = getCurrentState();
        // Commands in any state other than 5, 6, 7, 15 or 16 are dropped.
        if(j==5 || j==6 || j==15 || j==16) {
            runCommand(menu, i, obj);
        } else if(j==7) {
            handleCommand(i, obj);
        }
    }

    public final boolean isFinished()
    {
        return entries[activeIndex].finished;
    }
    
    public final int getFrameDelay()
    {
        if(screenId==1) {
            return 1000;
        }
        return 50;
    }

    private void selectMenuForState()
    {
        switch(super.level)
        {
        default:
            break;

        case 13: // '\r'
            onKey(22);
            break;

        case 1: // '\001'
            onKey(15);
            break;

        case 10: // '\n'
            onKey(34);
            break;

        case 8: // '\b'
            onKey(20);
            break;

        case 5: // '\005'
            onKey(17);
            break;

        case 3: // '\003'
            onKey(16);
            break;

        case 7: // '\007'
            onKey(19);
            break;

        case 2: // '\002'
            onKey(33);
            break;
        }
    }

    public final void startGame()
    {
        // The offset is always set, but a session starts only for levels 1 to 19 while connected.
        setOffset(42, 49);
        if(super.level<=0 || super.level>19 || !isConnected()) {
            return;
        } else {
            startSession(entries[0].difficulty);
            return;
        }        
    }

    private final void cycleMenuState()
    {
        String s = getModeCode();
        // Screens 25 and 26 swap only under these three mode codes; other screens and modes are
        // left alone.
        if(s.equals("CNG") || s.equals("SPR") || s.equals("NXT")) {
            if(screenId==25) {
                showScreen(26);
            } else if(screenId==26) {
                showScreen(25);
            }
        }
    }
    
    public final void releaseResources()
    {
        int i = getCurrentState();
        switch(i)
        {
        case 8: // '\b'
            if(pendingDelta>0) {
                // Closes a fraction of the remaining gap to 1.0 (65536), in proportion to how much
                // of baseDelta was used. For example, with accumulatedDelta 0, baseDelta 10 and
                // pendingDelta 4, the gap 65536 is scaled by 6/10, adding 39321. The sum never
                // passes 65536 while pendingDelta is between 0 and baseDelta.
                accumulatedDelta += RankingData.div(RankingData.mul(65536 - accumulatedDelta, baseDelta - pendingDelta << 16), baseDelta << 16);
                dirty2 = true;
                pendingDelta = 0;
            }
            pauseLevel();
            break;

        case 9: // '\t'
        case 11: // '\013'
            // No break here: states 9 and 11 also run the state 10 block below. Inside it, the i
            // checks limit the model release to 9 and 11.
            enqueueKey(6);

        case 10: // '\n'
            if(i==9) {
                board2 = null;
            }
            if(i==9 || i==11) {
                // Each shared model is released once and its static nulled, so a later call skips
                // it.
                if(RankingData.sceneRoot!=null) {
                    RankingData.sceneRoot = null;
                }
                if(RankingData.skyModel!=null) {
                    RankingData.skyModel.release();
                    RankingData.skyModel = null;
                }
                if(RankingData.floorModel!=null) {
                    RankingData.floorModel.release();
                    RankingData.floorModel = null;
                }
                if(RankingData.wallModel!=null) {
                    RankingData.wallModel.release();
                    RankingData.wallModel = null;
                }
                if(RankingData.tableModel!=null) {
                    RankingData.tableModel.release();
                    RankingData.tableModel = null;
                }
                if(RankingData.boardModel!=null) {
                    RankingData.boardModel.release();
                    RankingData.boardModel = null;
                }
                if(RankingData.frameModel!=null) {
                    RankingData.frameModel.release();
                    RankingData.frameModel = null;
                }
                if(RankingData.cursorModel!=null) {
                    RankingData.cursorModel.release();
                    RankingData.cursorModel = null;
                }
                if(RankingData.shadowModel!=null) {
                    RankingData.shadowModel.release();
                    RankingData.shadowModel = null;
                }
                if(RankingData.markerModel!=null) {
                    RankingData.markerModel.release();
                    RankingData.markerModel = null;
                }
                if(RankingData.arrowModel!=null) {
                    RankingData.arrowModel.release();
                    RankingData.arrowModel = null;
                }
                if(RankingData.highlightModel!=null) {
                    RankingData.highlightModel.release();
                    RankingData.highlightModel = null;
                }
                if(RankingData.pieceModel!=null) {
                    RankingData.pieceModel.release();
                    RankingData.pieceModel = null;
                }
                if(RankingData.glowModel!=null) {
                    RankingData.glowModel.release();
                    RankingData.glowModel = null;
                }
                if(RankingData.lightModel!=null) {
                    RankingData.lightModel.release();
                    RankingData.lightModel = null;
                }
                if(RankingData.panelModel!=null) {
                    RankingData.panelModel.release();
                    RankingData.panelModel = null;
                }
                if(RankingData.iconModel!=null) {
                    RankingData.iconModel.release();
                    RankingData.iconModel = null;
                }
                if(RankingData.effectModel!=null) {
                    RankingData.effectModel.release();
                    RankingData.effectModel = null;
                }
                if(RankingData.pieceModels!=null) {
                    for(int j = 0; j < 4; j++) {
                        if(RankingData.pieceModels[j]!=null) {
                            RankingData.pieceModels[j].release();
                            RankingData.pieceModels[j] = null;
                        }
                    }

                    RankingData.pieceModels = null;
                }
                if(RankingData.backdropModel!=null) {
                    RankingData.backdropModel.release();
                    RankingData.backdropModel = null;
                }
            }
            break;

        default:
            break;
        }
        // Reads as state 2, or state 5 on screens 1, 3 or 4. The screen is remembered so that a
        // later move from 14 back to 5 shows it again.
        if(i==2 || i==5 && (screenId==4 || screenId==3 || screenId==1)) {
            returnState = screenId;
            pushValue(14);
        }
    }

    public final boolean trySaveState(int i)
    {
        // Level 20 is never written to storage or snapshotted, and reports success.
        if(super.level!=20)
        {
            boolean flag = storeRecords(-1);
            // needsSave records whether storeRecords failed. The in-memory snapshot is still
            // refreshed, and the return value reflects only storeRecords.
            needsSave = false;
            if(!flag) {
                needsSave = true;
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try
            {
                try
                {
                    saveState2(dataoutputstream);
                    dataoutputstream.flush();
                    savedState = bytearrayoutputstream.toByteArray();
                }
                finally
                {
                    dataoutputstream.close();
                }
            }
            catch(Exception e) { }
            return flag;
        }
        return true;
    }
    
    private PackFile buildMenu(int i, int j, char ac[][], int k, char ac1[][], int l)
    {
        addMenuItem(i, -4, textAt(j, ac, 0), -1, l, ((Object) (creditRes)), cancelButton);
        addMenuText(i, 0, textAt(k, ac, 0), ac1, -1);
        return finishMenu();
    }
    
    // outcode of a point against a rectangle: 1 left, 2 right, 4 below, 8 above
    private static final int classifyPoint(int px, int py, int left, int right, int top, int bottom) {
        // A point on an edge counts as inside. Y grows downward here, so "below" means py >
        // bottom.
        int mask = 0;
        if(px < left) {
            mask |= 0x01;
        } else if(px > right) {
            mask |= 0x02;
        }
        if(py > bottom) {
            mask |= 0x04;
        } else if(py < top) {
            mask |= 0x08;
        }
        return mask;
    }
    
    public final void resetState()
    {
        showScreen(screenId);
    }

    private void refreshCursor() {
        int sides = activeSide;
        board2.selectSide(sides);
        // The side is selected on the board before the sprite is placed on that side's cell.
        RankingData p = spriteGrid[sides][cellIndex];
        int x = p.posX;
        int z = p.posZ;
        int y = p.posY;
        getSpriteA().setPosition(x, y, z);
    }

    private void restoreSavedState() {
        if(savedState!=null) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(savedState);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // a broken snapshot is ignored
            try {
                try {
                    loadState(datainputstream);
                } finally {
                    datainputstream.close();
                }
            } catch(Exception exception) {}
        }        
    }
       
    
    private RankingData getSpriteA() {
        return spriteGrid[2][0];
    }
    private RankingData getSpriteB() {
        return spriteGrid[2][2];
    }
    private RankingData getSpriteC() {
        return spriteGrid[2][3];
    }
   
    public final void loadState(DataInputStream datainputstream)
    {
        try {
            // Fields are read in the exact order the writer produced them. When the stored version
            // string differs from this build's, nothing after it is read and every field keeps its
            // value.
            String s = DemoMidlet2.instance.getAppProperty("MIDlet-Version");
            String s1 = datainputstream.readUTF();
            if(s.equals(s1)) {
                pendingName = datainputstream.readUTF().toCharArray();
                difficulty = datainputstream.readInt();
                if(entries!=null) {
                    MoveChooser q;
                    if((q = entries[0])!=null) {
                        q.difficulty = difficulty;
                    }
                }
                lastLevel2 = datainputstream.readInt();
                // A negative count makes the array allocation throw, which is rethrown unchecked
                // like any read failure.
                int i = datainputstream.readInt();
                nameList = new char[i][];
                highScores = new int[i];
                for(int j = 0; j < i; j++) {
                    nameList[j] = datainputstream.readUTF().toCharArray();
                    highScores[j] = datainputstream.readInt();
                }

                setUserName(datainputstream.readUTF().toCharArray());
                setTotalScore(datainputstream.readInt());
                super.level = datainputstream.readInt();
                // The number of flags read comes from the current answered array, not from the
                // stream, so the writer must have used the same length.
                int k = answered.length;
                for(int l = 0; l < k; l++) {
                    answered[l] = datainputstream.readBoolean();
                }

                RankingData.detailLevel = datainputstream.readInt();
                checksum = datainputstream.readInt();
            }
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void onMenuKey(int i)
    {
        int j = getCurrentState();
        if(j==5 || j==6) {
            if(i==4 || i==3) {
                openConfirmMenu(i);
                return;
            }
            if(i==1) {
                // Each press counts introDelay down. Until it reaches -1, the press only opens the
                // confirm menu; with introDelay at 0, the first press goes straight on.
                introDelay--;
                if(introDelay<=-1) {
                    // Once the exit is allowed: offline replaces the top with state 2, no pending
                    // scores starts a connection, and otherwise screen 23 is shown. If the exit is
                    // refused, screen 20 is shown.
                    if(prepareExit(-1)) {
                        if(!isConnected()) {
                            setStackTop(2);
                            return;
                        }
                        if(getPendingScores() == null || getPendingScores().length ==0) {
                            setOffset(23, 28);
                            getClient().connect(getSession());
                            return;
                        }
                        setActive(false);
                        showScreen(23);
                        return;
                    }
                    showScreen(20);
                    return;
                } else {
                    openConfirmMenu(i);
                }
            }
        }
    }

    public final void onSoftKey(int i)
    {
        int j = getCurrentState();
        if(j==5 || j==6) {
            switch(i)
            {
            case 4: // '\004'
                setStackTop(2);
                break;

            case 3: // '\003'
                // The menu music is reloaded before returning to screen 5. A running game goes to
                // state 9 instead.
                if(!isGameInProgress())
                {
                    if(soundEnabled)
                    {
                        stopPlayer(0);
                        loadSound("/JFFW/menu.mid", "audio/midi", 0);
                        playSound(0, 0);
                    }
                    showScreen(5);
                } else {
                    setStackTop(9);
                }
                break;

            default:
                if(isConnected()) {
                    switch(i)
                    {
                    // Retries the request matching hintIndex. Other hint values only cancel the
                    // current request, and nothing happens when offline.
                    case 22: // '\026'
                        cancelRequest();
                        if(hintIndex == 0) {
                            requestLogin(-1);
                        } else if(hintIndex == 3) {
                            requestScores(-1);
                        } else if(hintIndex == 4) {
                            requestRanking(-1, -1);
                        } else if(hintIndex == 30) {
                            requestProfile(-1);
                        } else if(hintIndex == 42) {
                            requestUpload(-1);
                        } else if(hintIndex == 26 || hintIndex == 25) {
                            requestChallenge(-1, null, -1);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void handleCheat(String cheat) {
        // Most codes act only in state 8; #3000 and #4289 act in any state. #4289 matches any
        // input that ends with it.
        int state = getCurrentState();
        if(state==8 && cheat.equals("#3939")) {
            // Requires answered to have at least 19 entries. itemCount is left at 19 after the
            // popup.
            itemCount = 18;
            answered[itemCount] = true;
            showPopup(itemCount++);
            dirty = true;
        }
        if(state==8 && cheat.equals("#9719")) {
            ready = true;
        }
        if(cheat.equals("#3000")) {
            setUserName(null);
            trySaveState(-1);
        }
        if(state==8 && cheat.equals("#7172")) {
            entries[0].score += 5000;
        }
        if(cheat.equals("#3738") && getCurrentState()==8) {
            exitPending = true;
            advanceLevel();
        }
        if(state==8 && cheat.equals("#2879")) {
            onStateChange(7);
        }
        if(state==8 && cheat.equals("#6364")) {
            busy = true;
        } 
        if(state==8 && cheat.equals("#4686")) {
            disabledB = true;
        }
        if(state==8 && cheat.equals("#4687")) {
            disabledB = false;
        }
        if(cheat.endsWith("#4289")) {
            setActive(false);
            resetRecords();
        }
    }
    
    private void transition(int from, int to)
    {
        switch(to)
        {
        default:
            break;

        case 7: // '\007'
            // Only these source states open screen 39. Coming from 16, the entry beneath is
            // rewritten to 15, so popping this state lands on 15 rather than 16.
            if(from==8 || from==9 || from==11 || from==10 || from==15 || from==16) {
                if(from==16) {
                    scrollPos[bannerY - 1] = 15;
                }
                if(from==8) {
                    pauseGame();
                }
                GameCanvas2.resumeFlag = true;
                // For 15 and 16 the flag stays set only on level 20.
                if((from==15 || from==16) && super.level!=20) {
                    GameCanvas2.resumeFlag = false;
                }
                showScreen(39);
            }
            break;

        case 5: // '\005'
            if(from==2) {
                    backgroundImage2 = null;
                    showScreen(3);
            } else if(from==6) {
                showScreen(5);
            } else if(from!=3) {
                if(from==1) {                    
                    if((GameCanvas2.isNetworkEnabled() && getProfileId()==-1 && !hasAccount()) || !GameCanvas2.isNetworkEnabled()) {
                        resetLogin(0);
                    }
                    if(GameCanvas2.isNetworkEnabled() && getProfileId()==-1) {
                        showScreen(0);
                    } else {
                        showScreen(1);
                    }
                } else if(from==12) {
                    showScreen(6);
                } else if(from==13) {
                    showScreen(1);
                } else if(from==14) {
                    showScreen(returnState);
                }
            } else {
                showScreen(5);
                if(soundEnabled) {
                    playSound(0, 0);
                }
            }
            break;

        case 6: // '\006'
            if(isConnected()) {
                if(getModeCode().equals("SPR") || getModeCode().equals("NXT") || getModeCode().equals("CNG")) {
                    setOffset(42, 5);
                    startSession(dropTimer);
                } else {
                    showScreen(42);
                }
            } else {
                showScreen(10);
            }
            break;
        case 1: // '\001'
            if(GameCanvas2.offscreen==null) {
                GameCanvas2.offscreen = Image.createImage(240, 320);
            }
            enqueueKey(7);
            enqueueKey(11);
            enqueueKey(1);
            enqueueKey(2);
            enqueueKey(9);
            enqueueKey(8);
            enqueueKey(0);
            enqueueKey(10);
            enqueueKey(3);
            enqueueKey(4);
            
            break;
        case 2: // '\002'
            menuItems = null;
            menuLabels = null;
            break;

        case 17: // '\021'
            enqueueKey(13);
            break;

        case 14: // '\016'
            showScreen(2);
            break;

        case 3: // '\003'
        case 4: // '\004'
            wantsExit = false;
            // Level 20 is never snapshotted by trySaveState, so leaving it restores lastLevel and
            // the snapshot taken before entering it.
            if(from==15 && super.level==20) {
                super.level = lastLevel;
                restoreSavedState();
            }
            if(from==7 || from==8 || from==9 || from==11 || from==10) {
                if(super.level==20) {
                    super.level = lastLevel;
                    restoreSavedState();
                }
                clearSavedBoard();
                resetBoard();
            }
            menuItems = null;
            menuLabels = null;
            enqueueKey(4);
            if(soundEnabled) {
                stopPlayer(0);
                loadSound("/JFFW/menu.mid", "audio/midi", 0);
            }
            break;

        case 15: // '\017'
            pauseGame();
            showScreen(49);
            break;

        case 16: // '\020'
            pauseGame();
            if(!getModeCode().equals("SPR")) {
                showScreen(42);
            } else {
                startGame();
            }
            break;

        case 12: // '\f'
        case 13: // '\r'
            enqueueKey(0);
            enqueueKey(10);
            enqueueKey(4);
            break;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
            // Arriving from 7 keeps the cache, images and timer. The key for the target state is
            // queued in either case.
            if(from!=7)
            {
                clearCache();
                releaseImages();
                if(from==5) {
                    labels = null;
                    clearCache();
                }
                if(super.level>0 && !wantsExit) {
                    enqueueKey(8);
                }
                resetTimer(0);
            }
            if(to==9) {
                enqueueKey(5);
            }
            if(to==10) {
                enqueueKey(12);
            }
            if(to==11) {
                enqueueKey(6);
            }
            menuItems = null;
            menuLabels = null;
            break;

        case 8: // '\b'
            if(from!=9 && from!=11 && from!=10) {
                if(from==7) {
                    resetTimer(0);
                    super.board.clear();
                    if(screenId==39 && soundEnabled &&  RankingData.musicNames[envThemes[super.level]]!= "")
                    {
                        int level = stage;
                        stopPlayer(0);
                        if(level!=19 && level!=7)
                        {
                            String s = "";
                            if( RankingData.musicNames[envThemes[super.level]]!= "") {
                                s = new StringBuffer().append( RankingData.musicDirs[envThemes[super.level]]).append( RankingData.musicFiles[envThemes[super.level]]).toString();
                            }
                            loadSound(s,  RankingData.musicTypes[envThemes[super.level]], 0);
                            setLoopCount(0, -1);
                            playSound(0, 0);
                        }
                    }
                    if(getCurrentState()!=7) {
                        reset();
                    }
                } else if(from==15 || from==16) {
                    // Levels up to 18 go on to state 10 or 11, chosen by whether the level's theme
                    // matches entry 21. Above that, level 20 is restored, any other level resets
                    // to 0, and the stack moves to 3. Each setStackTop here triggers a nested
                    // transition from 8.
                    if(super.level<=18) {
                        if(envThemes[super.level]==envThemes[21]) {
                            setStackTop(10);
                        } else {
                            setStackTop(11);
                        }
                    } else {
                        if(super.level==20) {
                            super.level = lastLevel;
                            restoreSavedState();
                        } else {
                            super.level = 0;
                        }
                        setStackTop(3);
                    }
                }
            } else {
                // Entered from 9, 10 or 11; a missing name is filled in before starting.
                if(pendingName == null) {
                    pendingName =  RankingData.defaultName;
                }
                start();
            }
            break;
        }        
    }    

}
