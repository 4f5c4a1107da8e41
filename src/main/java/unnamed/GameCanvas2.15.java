/*
 * A MIDP GameCanvas that also runs as a Runnable and holds both the race state and the menu
 * screens; many fields are static, so every instance shares them, and `instance` is used for
 * shared menu calls. Text editing, prompts and page changes write into the char-array fields and
 * then call refreshMenu or setScreen to rebuild the current screen. Resources are named either
 * plainly or as "?N...?..." references, which parseResourceRef turns into a packed index for
 * loadPakResource. Race maths works in fixed point shifted by 12 bits (4096 is one unit) through
 * MenuModel helpers, with per-segment curve and slope data reached through the indexMap ring. Only
 * the 20-flag constructor sets up queues, locks and input buffers, and it sets running last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** Игровой холст: состояние гонки и экраны меню. */
public final class GameCanvas2 extends GameCanvas implements Runnable {

    /**
     * Volatile so that a change made on one thread, such as shutdown clearing it, is seen by the
     * other threads that read it.
     */
    volatile boolean running;
    volatile int threadState;
    public static final short[] shortTable;
    private Object lock2;
    public int width;
    public int height;
    protected static int sharedMode;
    protected static short[] sharedShorts;
    protected static boolean paused2;
    private static int[] spriteIds;
    private static int flagBits;
    private static int flagTimer;
    private static boolean blinkOn2;
    public static Random random;
    public static short[] codeTable;
    public static GameCanvas2 instance;
    public static int[] sharedInts;
    public static int bufferSize = 20480;
    public static int[] extraInts;
    public static int count;
    public static int[] coefficients;
    public static int cameraY3;
    static int baseOffset;
    static boolean sharedFlag;
    static int boardSize;
    static int boardOffset;
    protected char[][][] textTable;
    protected int[] itemValues;
    protected int[] itemOffsets;
    protected boolean itemsReady;
    protected int[][] positions;
    protected short[] itemTotals;
    protected short[] itemCounts;
    protected boolean layoutDirty;
    protected MenuModel spritePack;
    protected int[][] itemRects;
    protected boolean visible;
    protected int offsetX;
    protected int offsetY;
    protected boolean frozen;
    protected int selection;
    protected boolean redraw;
    protected int scrollX;
    protected int scrollY;
    protected int gridHeight;
    /**
     * Fixed-point values such as pitchBend, pitchVelocity, accel, offsetY2 and shakeOffset are
     * shifted right by 12 when turned into pixels in getViewY and getCameraY.
     */
    protected int cameraY;
    protected int scrollMax;
    protected int scrollStep;
    private char[][] textLines;
    private short[] weights;
    private boolean firstFrame;
    private boolean[] enabled;
    private String menuLabel;
    private boolean crashed;
    private int pitchBend;
    private int pitchVelocity;
    private int accel;
    private int[] deltas;
    private Vector eventQueue;
    private Vector menuItems;
    private int[] curveRadius;
    private int distance2;
    private int frameIndex;
    private int airTime;
    private int lastCount;
    private int baseSpeed2;
    private boolean dirty4;
    private int curvePhase;
    private int gap;
    private int offsetY2;
    private int frames;
    private int lastValue;
    private int viewY;
    private char[] buffer;
    private long lastTime;
    private int thirdLength;
    private int commandsPending;
    private int duration;
    private int[] history;
    private int historyCount;
    private int cursorPos2;
    private int selectedSlot;
    private int centerY;
    private int lastPhase;
    private int slotOffset;
    public int menuValue;
    public char[] inputText;
    public char[] catalogText;
    public boolean menuFlag;
    public char[] footerText;
    public char[] hintText;
    public int[] menuValues;
    public byte[][] files;
    public String[] fileNames;
    public int[] menuIds;
    public boolean soundOn;
    public char[] customUrl;
    public MenuModel currentPage;
    public int[] carSpeeds;
    public int menuState;
    public short[] animFrames;
    public int activeSprite;
    public byte[] flags;
    public boolean menuExtras;
    public int horizonY;
    public int lastSlot;
    public int bestLapTime;
    char[][] helpLines;
    char[] playerName;
    boolean communityEnabled;
    MenuModel communityPanel;
    int[][] bestTimes2;
    int[] lapTimes;
    int currentIndex;
    String labelOne;
    String labelTwo;
    int pendingId;
    Object inputLock;
    byte[] cacheFlags;
    MenuModel boardView;
    int currentSegment;
    int lastTick;
    int trackIndex;
    byte[] indexMap;
    int pendingMenu;
    int[] gridSeeds;
    int cameraTick;
    int shakeOffset;

    /**
     * Ignores all eight flags and delegates with seven false arguments; every overload with
     * ignored flags ends in the same all-false chain.
     */
    public GameCanvas2(boolean option1, boolean option2, boolean option3, boolean option4, boolean option5,
            boolean option6, boolean option7, boolean option8) {
        this(false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean option1, boolean option2, boolean option3) {
        this(false, false, false, false);
    }

    /**
     * Rebuilds whatever screen menuState names, so edits to the text buffers become visible.
     */
    public final void refreshMenu() { setScreen(menuState); }
    /**
     * Prepares menu 3 on the shared instance, not on this one, before showing screen 18.
     */
    private void openMainMenu() { instance.prepareMenu(3); setScreen(18); }

    /**
     * Maps a speed to a class from 1 to 6 by comparing it in order with the ascending thresholds
     * in spriteIds[0..5]; speeds at or above spriteIds[4] all give 6.
     */
    private static int speedClass(int speed) {
        if (speed < spriteIds[0]) return 1;
        if (speed < spriteIds[1]) return 2;
        if (speed < spriteIds[2]) return 3;
        if (speed < spriteIds[3]) return 4;
        if (speed < spriteIds[4]) return 5;
        if (speed < spriteIds[5]) return 6;
        return 6;
    }

    /**
     * lastSlot of -1 marks that no slot is chosen.
     */
    private void clearPathState() {
        gridSeeds = null;
        lastSlot = -1;
        bestLapTime = 0;
    }

    /**
     * Centres the board horizontally, e.g. width 240 and boardSize 200 give centerY (240-200)>>1 =
     * 20, and places viewY boardSize above the horizon; thirdLength takes integer division, so a
     * baseSpeed2 of 10 gives 3.
     */
    protected final void resetRaceState(){boardOffset=0;baseOffset=16384;cameraY3=-bufferSize;cameraTick=0;centerY=(width-boardSize)>>1;viewY=horizonY-boardSize;pitchVelocity=0;accel=0;thirdLength=baseSpeed2/3;}

    /**
     * Clamps at 0, so calling it on the first sprite leaves it there.
     */
    public final void decrementCursor() { activeSprite = Math.max(activeSprite - 1, 0); }

    /**
     * Clears lap, speed and distance counters only at index 0 of their arrays; frameIndex and
     * lastValue both start at 34, so the first comparison between them sees no change.
     */
    private void resetGameState() {
        gridHeight = 0;
        cameraY = 0;
        lapTimes[0] = 0;
        carSpeeds[0] = 0;
        distance2 = 0;
        frameIndex = 34;
        lastValue = 34;
        airTime = 0;
        firstFrame = true;
        crashed = false;
        frames = 0;
        paused2 = false;
        // Passing 0 always clears pitchBend, whatever its current size.
        setSteer(0);
        dirty4 = false;
    }

    /**
     * Drops the item list and resets the current page's chars, data, selection and focus to empty
     * or -1 before reset, so the next screen starts with nothing selected.
     */
    public final void clearMenu() {
        menuItems = null;
        menuState = 0;
        currentPage.stateValues()[1] = 0;
        currentPage.items[6] = null;
        currentPage.setChars((char[]) null, -3);
        currentPage.setData(null, -3);
        currentPage.setSelection(-1); currentPage.setFocus(-1); currentPage.reset();
    }

    /**
     * Stamps the time before any sound task starts; the task runs only when the current history
     * entry is 3 and sound is on.
     */
    public final void markFrameTime() {
        lastTime = System.currentTimeMillis();
        if (currentSequenceValue() == 3 && soundOn) runTask(0, 1);
    }

    /**
     * Gives the done share of duration in fixed point: duration 10 with 4 commands pending gives
     * (6<<12)/10 = 2457, about 0.6 of 4096; a zero duration returns -4096 instead of dividing by
     * zero.
     */
    private int getProgress() {
        return duration != 0
                ? (((duration - commandsPending) << 12) / duration)
                : -0x1000;
    }

    /**
     * Key codes 0, 1, 3, 4 and 12 are excluded; every other code, negative ones included, counts.
     */
    private static boolean isPlayKey(int keyCode) {
        return keyCode != 0 && keyCode != 1 && keyCode != 12 && keyCode != 3 && keyCode != 4;
    }

    // пересечение по знакам векторных произведений
    private static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long cross1 = (long) (dy - cy) * (ax - cx) - (long) (dx - cx) * (0 - cy);
        long cross2 = (long) (dy - by) * (cx - bx) - (long) (dx - bx) * (cy - by);
        // XOR of two longs is positive only when their sign bits match and their values differ, so
        // equal products, including two zeros, report no crossing.
        return (((long) dy * (bx - ax) - (long) (dx - ax) * by) ^ cross2) > 0
            && (cross2 ^ cross1) > 0;
    }

    public final boolean backspaceEntry() {
        // Arrays cannot shrink, so the last char is dropped by copying into a new array one
        // shorter; an empty buffer returns false and the screen is not refreshed.
        if (catalogText.length != 0) {
            char[] newText = new char[catalogText.length - 1];
            System.arraycopy(catalogText, 0, newText, 0, catalogText.length - 1);
            catalogText = newText;
            refreshMenu();
            return true;
        }
        return false;
    }

    public final boolean backspaceInput() {
        if (inputText.length != 0) {
            char[] newText = new char[inputText.length - 1];
            System.arraycopy(inputText, 0, newText, 0, inputText.length - 1);
            inputText = newText;
            refreshMenu();
            // Also resets the cursor and sets lastCount to -1, which differs from any real count,
            // so the input state is rebuilt.
            cursorPos2 = 0;
            lastCount = -1;
            return true;
        }
        return false;
    }

    public final boolean storeFile(byte[] data, String name, int index) {
        // Rejects null data and negative indexes with false; an index past the end of files throws
        // instead of returning false.
        if (index >= 0 && data != null) {
            files[index] = data;
            fileNames[index] = name;
            return true;
        }
        return false;
    }

    public static void drawMarker(Graphics graphics, int x, int y, boolean square, boolean big) {
        // The square marker is a 6x6 white block with a 4x4 centre, white when big and red
        // otherwise; the other marker is a white plus sign drawn from a 4x2 and a 2x4 bar with a
        // 2x2 blue centre.
        if (square) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x - 1, y - 1, 6, 6);
            graphics.setColor(big ? 0xFFFFFF : 0xC50A00);
            graphics.fillRect(x, y, 4, 4);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x - 1, y, 4, 2);
            graphics.fillRect(x, y - 1, 2, 4);
            graphics.setColor(0x58C5);
            graphics.fillRect(x, y, 2, 2);
        }
    }

    public final void openPage(int pageId, String title, String promptText, boolean print) {
        // With no pending menu the header is set at once. Otherwise the page id and prompt are
        // stored in pendingId and menuLabel and the pending menu is shown first; showTextPrompt
        // applies them later.
        if (pendingMenu == -1) {
            setHeader(pageId, null, promptText);
            communityPanel.show(pageId, promptText, null, this);
        } else {
            this.pendingId = pageId;
            this.menuLabel = promptText;
            communityPanel.show(pendingMenu, labelTwo, labelOne, this);
        }
    }

    public final void showTextPrompt(String prompt) {
        // When nothing is pending, the header is cleared, the prompt chars, or null, go into
        // customUrl and screen 56 opens. When a page was stored by openPage, its header is
        // applied, pendingId goes back to -1 and the pending menu is shown again.
        if (pendingId == -1) {
            setHeader(-1, "", "");
            customUrl = null;
            if (prompt != null) customUrl = prompt.toCharArray(); else customUrl = null;
            setScreen(56);
        } else {
            setHeader(pendingId, null, menuLabel);
            pendingId = -1;
            communityPanel.show(pendingMenu, labelTwo, labelOne, this);
        }
    }

    public final void setText(String name) {
        if (name == null || !new String(getDisplayText(false)).equals(name)) {
            playerName = name.toCharArray();
            canAct(-1);
        }
    }

    /**
     * playerName now refers to the inputText array itself, so later edits that replace inputText
     * do not change it. A null title throws before the screen changes.
     */
    public final void startTextEntry(String title) {
        playerName = inputText;
        saveOptions(-1);
        canAct(-1);
        customUrl = title.toCharArray();
        setScreen(44);
        communityEnabled = false;
    }

    /**
     * Saves and refreshes before switching to screen 38, so the stored options already hold the
     * new name.
     */
    public final void setTypedText(String name) {
        playerName = name.toCharArray();
        saveOptions(-1);
        canAct(-1);
        setScreen(38);
    }

    public final void shutdown(boolean p2) {
        // Clearing running comes before finishThread so that the loop can see the flag and stop;
        // both saves happen only after the thread is finished.
        running = false;
        finishThread();
        saveGame(-1);
        saveOptions(-1);
    }

    public final void setSound(boolean value) {
        this.soundOn = value;
        // Turning sound off also flushes anything pending, so no queued sound plays later.
        if (!value)
            flushPending();
    }

    public final void setSteer(int value) {
        if (value != 0) {
            // A nonzero value is taken only while the current pitchBend lies strictly between
            // -1024 and 1024; once it is outside that band, new nonzero values are ignored until a
            // 0 clears it.
            if (-1024 < pitchBend && pitchBend < 1024) {
                pitchBend = value;
                return;
            }
        } else {
            pitchBend = 0;
        }
    }

    private void applyTurn(int turn) {
        int direction = turn > 0 ? 1 : -1;
        // Aims at +32768 or -32768 depending on the sign of turn, so a zero turn counts as left;
        // the distance from positions[0][0] to that target is what gets scaled into the speed.
        int offset = (direction << 15) - positions[0][0];
        setSpeed(MenuModel.mulDiv(scaleHeightAlt(0x40000), offset, 65536));
    }

    protected final void loadMenuAssets(boolean flag) {
        // Loads only once unless flag forces a reload; with flag set the extra splash, clock, logo
        // and highlight images are added to the asset list.
        if (boardView == null || flag) {
            menuExtras = flag;
            String assets = flag ? "/menuparts.png,/menuclock.png,/menusplash.png,/motogplogo.png,/highlite.png" : "/menuparts.png";
            boardView = MenuModel.load("/menu.uspac", assets);
        }
    }

    public final char[] getDisplayText(boolean shortened) {
        // A null name is replaced by an empty array, so callers always get a non-null result.
        if (playerName == null) playerName = new char[0];
        char[] result = playerName;
        // Names over 12 chars become their first 9 chars plus "...", 12 in all; otherwise the
        // playerName array itself is returned, not a copy.
        if (shortened && playerName.length > 12) {
            result = new char[12];
            System.arraycopy(playerName, 0, result, 0, 12);
            char[] ellipsis = "...".toCharArray();
            System.arraycopy(ellipsis, 0, result, 12 - "...".length(), "...".length());
        }
        return result;
    }

    /**
     * Если имя — ссылка на пакет вида "?N...?...", данные читаются из пакета,
     * иначе ресурс открывается по имени.
     */
    public static final DataInputStream openStream(String resourceName) {
        int resourceIndex = parseResourceRef(resourceName);
        if (resourceIndex != -1) {
            byte[] data = loadPakResource(resourceIndex);
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return openResource(resourceName);
    }

    public static Image loadImage(String resourceName) {
        int resourceIndex = parseResourceRef(resourceName);
        // Pak data is decoded straight away, with no catch on that path; only a failed load by
        // plain name returns null.
        if (resourceIndex != -1) {
            byte[] data = loadPakResource(resourceIndex);
            return Image.createImage(data, 0, data.length);
        }
        try {
            return Image.createImage(resourceName);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readBytes(String resourceName) {
        int resourceIndex = parseResourceRef(resourceName);
        return resourceIndex == -1 ? readResource(resourceName) : loadPakResource(resourceIndex);
    }

    public final void openUrl(String url) {
        try {
            // shutdown runs only if platformRequest returned without throwing; any exception is
            // swallowed and the game keeps running.
            GameMidlet.instance.platformRequest(url);
            shutdown(false);
        } catch (Exception ignored) { }
    }

    /**
     * Разбор имени ресурса в формате {@code ?N...?...}.
     * Возвращает -1, если имя не начинается с '?'.
     */
    private static int parseResourceRef(String name) {
        // Example: "?312?5" gives type 3, parses "12" between the second char and the last '?',
        // adds the 5 after it to make 17, and returns 3 | (17 << 16). An empty name throws, and an
        // empty number between the marks makes parseInt throw.
        if (name.charAt(0) != '?') return -1;
        int type = name.charAt(1) - '0';
        int lastQuestion = name.lastIndexOf('?');
        int idx = Integer.parseInt(name.substring(2, lastQuestion));
        if (lastQuestion + 1 < name.length()) {
            idx += Integer.parseInt(name.substring(lastQuestion + 1));
        }
        return type | (idx << 16);
    }

    public final int countPlaceholders(int key) {
        char[] chars = getString(key);
        int count = 0;
        // Stops one char early so that a trailing '$' is never counted; "$1 and $2" gives 2, and
        // this count sizes helpLines in chooseMenuLine.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '$' && '0' <= chars[i + 1] && chars[i + 1] <= '9') {
                count++;
            }
        }
        return count;
    }

    protected final int scaledOffset(int i) {
        int s = 0;
        int offset = currentRow();
        int d = offset - lastTick;
        int index = currentSegment;
        // When the current row is less than bufferSize past lastTick, the next segment in the ring
        // is used, wrapping to 0 at the end of indexMap.
        if (d < bufferSize && ++index == indexMap.length) index = 0;
        byte mapValue = indexMap[index];
        // A zero radius keeps s at 0, so straight segments give 0.
        if (curveRadius[mapValue] != 0) s = MenuModel.fixedDiv(i, curveRadius[mapValue]);
        return s * 7;
    }

    private int curveSpeedDelta(int index, int speed, int limit) {
        if (curveRadius[index] != 0) {
            int absRadius = Math.abs(curveRadius[index]);
            // The squared speed is taken from limit, and a negative remainder returns the fixed
            // sentinel at once without touching curvePhase.
            int remaining = limit - MenuModel.fixedMul(speed, speed);
            if (remaining >= 0) {
                // The previous root goes in as the second argument and the new root replaces it,
                // so consecutive calls depend on each other through curvePhase.
                int root = MenuModel.sqrt(remaining, curvePhase);
                int value = absRadius - root;
                curvePhase = root;
                // The result takes the sign of the segment's radius.
                if (curveRadius[index] >= 0) {
                    return value;
                }
                return -value;
            }
            // подкоренное выражение отрицательно
            return -1412584499;
        }
        return 0;
    }

    private int curveValue(int index, int value, int curveScale, int slopeScale, boolean extended) {
        if (curveRadius[index] != 0) {
            int absRadius = Math.abs(curveRadius[index]);
            // Below an angle of 60 the value passes through unchanged. Up to 6433 it becomes the
            // radius times sin(angle); above that it is either capped at the radius or, when
            // extended, the radius times 4096 plus the sine of the excess.
            int angle = MenuModel.mulDiv(value, 25735, curveScale);
            if (angle > 6433) {
                if (extended) {
                    value = MenuModel.fixedMul(absRadius, 4096 + MenuModel.sin(angle - 6433));
                } else {
                    value = absRadius;
                }
            } else if (angle >= 60) {
                value = MenuModel.fixedMul(absRadius, MenuModel.sin(angle));
            }
        }
        // The slope stage takes the value produced by the curve stage and, for angles of at least
        // 60, replaces it.
        if (deltas[index] != 0) {
            int absDelta = Math.abs(deltas[index]);
            int angle = MenuModel.mulDiv(value, 25735, slopeScale);
            if (angle >= 60) {
                return MenuModel.fixedMul(absDelta, MenuModel.sin(angle));
            }
        }
        return value;
    }

    private int smoothDelta(int index, int base, long time) {
        if (deltas[index] != 0) {
            int absDelta = Math.abs(deltas[index]);
            // Like curveSpeedDelta, but it threads lastPhase instead of curvePhase and has no
            // check for a negative remainder.
            int challenge = MenuModel.sqrt(time - MenuModel.fixedMul(base, base), lastPhase);
            int value = absDelta - challenge;
            lastPhase = challenge;
            return deltas[index] < 0 ? -value : value;
        }
        return 0;
    }

    public static int findChunkOffset(byte[] data, int offset, int tagValue) {
        // Each chunk has an int length at offset and a tag int at offset+4, followed by the
        // payload and 4 trailing bytes; a chunk at 8 with length 13 moves the search to 8+8+13+4 =
        // 33. The search returns -1 once the offset passes the end.
        while (readInt(data, offset + 4) != tagValue) {
            offset += 8 + readInt(data, offset) + 4;
            if (offset >= data.length) {
                offset = -1;
            }
            if (offset == -1) {
                break;
            }
        }
        return offset;
    }

    private static int clampAngle(int angle) {
        // Limits the angle to ±28672.
        if (angle > 28672) return 28672;
        if (angle < -28672) return -28672;
        return angle;
    }

    private static int computeStrength(int speed) {
        // v is capped at 4096, then scaled by the top byte of coefficients[16] over 255: v 4096
        // with a byte of 128 gives 4096*128/255 = 2056.
        int v = MenuModel.mulDiv(speed, 4096, 286720);
        if (v > 4096) v = 4096;
        return interpolate(0, v, 0, coefficients[16] >> 24 & 0xFF, 255);
    }

    public static final int interpolate(int from, int to, int start, int value, int end) {
        // Integer division truncates toward zero, and start == end returns from so there is no
        // division by zero; the product must fit in an int.
        return end != start ? from + (to - from) * (value - start) / (end - start) : from;
    }

    public static final int interpolateLong(int from, int to, int start, int value, int end) {
        // Works the product in long, so spans such as 100000 by 100000 do not overflow before the
        // division.
        return end != start
                ? from + (int) (((long) (to - from) * (long) (value - start)) / (long) (end - start))
                : from;
    }

    private static void updateFlashTimer(int index) {
        // Each call with time left subtracts the argument and toggles the blink; once the timer
        // runs out the flags clear and blink stays on.
        if (flagTimer > 0) {
            flagTimer -= index;
            blinkOn2 = !blinkOn2;
        } else {
            flagBits = 0;
            blinkOn2 = true;
        }
    }

    public static void setFlag(int id) {
        // Flags add up by OR, and any new flag restarts the shared timer at 1000.
        flagBits |= id;
        flagTimer = 1000;
    }

    public final int scaleWidth(int value) {
        // Scales against a 320 reference using height, rounded to nearest: value 10 at height 640
        // gives (6400+160)/320 = 20. scaleHeight and scaleHeightAlt do the same against 240 using
        // width.
        return (value * height + 160) / 320;
    }

    public final int scaleHeight(int value) {
        return (value * width + 120) / 240;
    }

    public final int scaleHeightAlt(int value) {
        return (value * width + 120) / 240;
    }

    protected final int parseBuffer(MenuModel menuModel) {
        return menuModel.charsWidth(buffer);
    }

    private int advanceStage() {
        canAct(1);
        return 33;
    }

    /**
     * Reads the history entry at index historyCount itself, not at historyCount-1.
     */
    private int currentSequenceValue(){return history[historyCount];}
    protected final int currentRingByte(){return indexMap[currentSegment];}

    /**
     * animFrames holds 8 shorts per sprite, with X at slot 0 and Y at slot 1: sprite 2 uses
     * indexes 16 and 17.
     */
    public final int getRecordX() { int i = activeSprite << 3; return animFrames[i]; }
    public final int getViewY() { return viewY + (pitchBend >> 12); }
    /**
     * All offsets are summed in fixed point and shifted once, so sub-pixel parts can carry over
     * before the 12-bit shift.
     */
    public final int getCameraY() { return centerY - ((pitchVelocity + accel + offsetY2) >> 12) + (shakeOffset >> 12); }
    public final int getRecordY() { return animFrames[(activeSprite << 3) + 1]; }
    /**
     * The value is cut to a short, so anything outside -32768..32767 wraps.
     */
    public final void setRecordX(int v) { animFrames[activeSprite << 3] = (short) v; }

    // ============ вспомогательные методы ============

    public final char[] getHeaderText(int id) { return getString(getCarStat(id, 5) + 86); }
    public final char[] getBodyText(int id)   { return getString(getCarStat(id, 6)); }
    public final char[] getTitleText(int id)  { return getString(getCarStat(id, 0)); }

    /**
     * loc holds x, y, width and height; the half size is rounded down by the shift.
     */
    public static final int rectCenterY(int[] loc) { return loc[1] + (loc[3] >> 1); }
    public static final int rectCenterX(int[] loc) { return loc[0] + (loc[2] >> 1); }

    public GameCanvas2(boolean option1, boolean option2, boolean option3, boolean option4, boolean option5,
            boolean option6, boolean option7, boolean option8, boolean option9, boolean option10,
            boolean option11, boolean option12, boolean option13, boolean option14, boolean option15,
            boolean option16, boolean option17, boolean option18, boolean option19, boolean option20,
            boolean option21, boolean option22, boolean option23, boolean option24, boolean option25,
            boolean option26, boolean option27, boolean option28, boolean option29) {
        this(false, false, false, false, false);
    }

    public GameCanvas2(boolean option1) {
        this(false, false);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, 2);
    }

    public final void startTask() {
        runTask(0, 1);
    }

    /**
     * Both flag arrays have 23 entries, and a fresh inputLock replaces any earlier one.
     */
    public final void initInputBuffers(){cacheFlags=new byte[23];flags=new byte[23];inputLock = new Object();}

    public GameCanvas2(boolean option1, boolean option2, boolean option3, boolean option4, boolean option5,
            boolean option6, boolean option7, boolean option8, boolean option9, boolean option10,
            boolean option11, boolean option12, boolean option13, boolean option14, boolean option15,
            boolean option16, boolean option17, boolean option18, boolean option19, boolean option20) {
        // Delegates first; the setup below then makes the queue, lock, text lines and input
        // buffers and registers two codes. running is set last, after everything else.
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        selectedSlot = -1;
        slotOffset = 0;
        eventQueue = new Vector<>();
        lock2 = new Object();
        textLines = new char[3][];
        initInputBuffers();
        registerCode("#7377");
        registerCode("#2006");
        running = true;
    }

    protected final int chooseMenuLine(int lineId) {
        // при -1 строка выбирается случайно с учётом весов доступных вариантов
        pick: {
            // Only -1 triggers a random pick; any other id skips straight to filling the text
            // arguments.
            if (lineId == -1) {
                weights = new short[]{25, 5, 5, 10, 4, 3, 3, 10, 25};
                enabled = new boolean[weights.length];
                for (int i = 0; i < enabled.length; i++) enabled[i] = false;
                int total = 0;
                // Options become eligible in turn: 8 when count is 0, 0 in the first round,
                // otherwise 1 and 2 when the current rider is under 25 behind the leader, 3 or 4
                // by the lock state (with 6 or 5 by canUndo), and 7 on levels 0 and 1 with a lead
                // of 1 to 14.
                if (count == 0) { enabled[8] = true; total += weights[8]; }
                if (!isFirstRound()) {
                    boolean closeBehind = !isFirstRound() && getLevelIndex() != 0
                            && itemCounts[rankAt(0)] - itemCounts[currentIndex] < 25;
                    if (closeBehind) {
                        enabled[1] = true;  total += weights[1];
                        enabled[2] = true;  total += weights[2];
                    }
                    if (!isLocked()) { enabled[3] = true; total += weights[3]; }
                    if (isLocked()) {
                        enabled[4] = true;
                        total += weights[4];
                        if (canUndo()) { enabled[6] = true; total += weights[6]; }
                        else { enabled[5] = true; total += weights[5]; }
                    }
                    boolean suggestPit;
                    if (!isFirstRound()) {
                        int level = getLevelIndex();
                        // The leader's margin over second place is kept in gap as well as used
                        // here.
                        gap = itemCounts[rankAt(0)] - itemCounts[rankAt(1)];
                        suggestPit = (level == 0 || level == 1) && gap < 15 && gap > 0;
                    } else {
                        suggestPit = false;
                    }
                    if (suggestPit) { enabled[7] = true; total += weights[7]; }
                } else {
                    enabled[0] = true; total += weights[0];
                }
                lineId = 0;
                // Ranges are inclusive at both ends, so a draw on a boundary picks the earlier
                // option. Example: count 0 in the first round gives total 50; x 30 is past option
                // 0's 0..25 range, so sum becomes 25 and option 8 (25..50) is taken. If nothing
                // matches, the choice falls back to 0.
                int x = randomRange(0, total);
                int sum = 0;
                for (; lineId < weights.length; lineId++) {
                    if (enabled[lineId]) {
                        short weight = weights[lineId];
                        if (sum <= x && sum + weight >= x) break pick;
                        sum += weight;
                    }
                }
                lineId = 0;
            }
        }
        // stringStack and helpLines are the same array, sized by the placeholders in string
        // 176+lineId, so each case must fill no more slots than that string has.
        char[][] stringStack = new char[countPlaceholders(176 + lineId)][];
        helpLines = stringStack;
        switch (lineId) {
            case 0: stringStack[0] = getTitleText(currentIndex); return 176;
            case 1: stringStack[0] = getTitleText(currentIndex); return 177;
            case 2: stringStack[0] = getString(68 + codeTable[trackIndex]); helpLines[1] = getTitleText(currentIndex); return 178;
            case 3: stringStack[0] = getString(68 + codeTable[trackIndex]); return 179;
            case 4: {
                stringStack[0] = getString(68 + codeTable[trackIndex]);
                helpLines[1] = getTitleText(currentIndex);
                helpLines[2] = new StringBuffer().append("").append(itemCounts[rankAt(0)]).toString().toCharArray();
                helpLines[3] = getTitleText(rankAt(1));
                helpLines[4] = new StringBuffer().append("").append(itemCounts[rankAt(1)]).toString().toCharArray();
                return 180;
            }
            case 5: stringStack[0] = getString(68 + codeTable[trackIndex]); helpLines[1] = getTitleText(currentIndex); return 181;
            case 6: stringStack[0] = getString(68 + codeTable[trackIndex]); return 182;
            case 7: {
                // The lead is written as decimal text and becomes the first argument, followed by
                // the two leading names.
                int diff = itemCounts[rankAt(0)] - itemCounts[rankAt(1)];
                helpLines[0] = new StringBuffer().append("").append(diff).toString().toCharArray();
                helpLines[1] = getTitleText(rankAt(0));
                helpLines[2] = getTitleText(rankAt(1));
                return 183;
            }
            case 8: stringStack[0] = getTitleText(currentIndex); helpLines[1] = getString(68 + codeTable[trackIndex]); return 184;
            // Reached only for an id outside 0..8 passed in directly; it falls back to string 176
            // with the current name.
            default: {
                helpLines = new char[countPlaceholders(176)][];
                helpLines[0] = getTitleText(currentIndex);
                return 176;
            }
        }
    }
}
