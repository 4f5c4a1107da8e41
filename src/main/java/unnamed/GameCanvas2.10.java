/*
 * Runs a racing game's canvas, with setState as the state machine that sets up each race, runs the
 * start countdown, records the finish and adds the results to the championship points. Static
 * fields such as rating, difficulty, bestTimes and the grid values outlive a single race, and each
 * new setup reads them. Races need setState(2) before the countdown states 3 to 9, and state 10
 * before state 11. Input comes in through keyPressed, setSteering and setThrottle, which only
 * store flags and values. Smaller helpers load localized text, format times and tiers, and keep a
 * growable ring buffer of event codes.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The canvas is also the runnable loop target, and the last instance built through the no-argument
 * constructor is published in the static instance field.
 */
public final class GameCanvas2 extends GameCanvas implements Runnable {
    volatile boolean running;
    public static final short[] LOOKUP_TABLE;
    public int displayMode;
    protected static int frameTime;
    protected static short[] scoreTable;
    protected static boolean initialized;
    /**
     * Ranges from 0 to 4 after any setup in state 2, so it always indexes skillBonus safely on the
     * next setup.
     */
    private static int difficulty;
    private static short[][] speedTable;
    private static int maxDistance;
    private static int gridSpacing;
    private static int lastStartY;
    public static Random random;
    public static short[] trackData;
    public static GameCanvas2 instance;
    public static int[] carData;
    /**
     * Gap kept behind the player's car. It sets the initial camera position and the depth used to
     * project the car's width.
     */
    public static int cameraDistance = 20480;
    public static int[] racerIds;
    public static int collectedCount;
    public static int startPosition;
    public static int rivalIndex;
    public static int[] bestTimes;
    public static int raceTime;
    public static int viewY;
    static int viewDistance;
    /**
     * Persists between races and is clamped to 0 through 499, and the race setup derives
     * difficulty from it as rating / 100.
     */
    static int rating;
    static int viewWidth;
    protected char[][][] texts;
    protected int[] bounds;
    protected int[] clipBounds;
    protected boolean loaded;
    protected int[][] racers;
    protected short[] places;
    protected short[] points;
    protected boolean lastRace;
    protected Asset font;
    protected int[][] grid;
    protected boolean inputLocked;
    protected int menuSelection;
    protected int resultSelection;
    protected boolean confirmed;
    protected int selection;
    protected char[] timeBuffer;
    protected boolean dirty;
    protected int frameCounter;
    private Asset carSprite;
    private int throttle;
    private boolean coasting;
    private int turnRate;
    private StringBuffer cheatBuffer;
    /**
     * Searched with indexOf against the typed key string, so a cheat's position in this Vector
     * becomes the value of activeCheat.
     */
    private Vector cheatCodes;
    private int maxDelay;
    private int lastPlace;
    private int delay;
    private int bonusRemaining;
    private boolean steeringActive;
    private int timeCount;
    private int aiSkill;
    private int eventIndex;
    private int messageScroll;
    private int[] racerTimes;
    private int checkpoint;
    private int lastCheckpoint;
    private int collectedTimer;
    private int checkpointTime;
    private short[] pointsForPlace;
    private int[] particleColors;
    private int[] particles;
    private int previousTurn;
    private int[] hudValues;
    private int scrollOffset;
    private int countdown;
    private int countdownTime;
    private int countdownDuration;
    private int bestLapTime;
    private short lapFlash;
    private int lastLap;
    private char[] defaultStatusText;
    private int lapTimer;
    private boolean lapShown;
    private int particleCount;
    /**
     * Ring buffer read from queueHead for queueSize entries. It is replaced by a fresh array
     * whenever it is empty on enqueue.
     */
    private int[] eventQueue;
    private char[][] messageLines;
    private int queueHead;
    private int queueSize;
    private int queueTotal;
    private int flagState;
    private int[] recentKeys;
    private int recentKeyIndex;
    private int placeTimer;
    private int steering;
    /**
     * Starts at -1 so that the first race picks track 6. After that each race setup advances it
     * through the cycle.
     */
    private int musicTrack;
    private int activeCheat;
    private int cheatMaxLength;
    private int messageAlpha;
    private int bonusChance;
    private int cameraSpeed;
    private int minDelay;
    private int timeLimit;
    private int maxSpeed;
    private int bonusAmount;
    private int messageTimer;
    public char[] statusText;
    public char[] subStatusText;
    public int[] textOffsets;
    public Object soundLock;
    public boolean musicEnabled;
    public int currentTrack;
    public int[] splitTimes;
    public boolean finished;
    public int targetRacer;
    public int carWidthTarget;
    public int carWidth;
    public boolean timeTrial;
    public int highlightIndex;
    public int boostTimer;
    public int targetTime;
    Player player;
    char[] languageCodes;
    int racerCount;
    /**
     * Newest result first. Each entry holds a finishing place from 0 to 2, or 3 for any lower
     * place, which is exactly the set of buckets the rating score counts.
     */
    short[] recentPositions;
    int state;
    boolean adaptiveDifficulty;
    int raceNumber;
    int playerId;
    int cameraX;
    int cameraY;
    int trackIndex;
    int raceMode;
    int startTick;
    int skidTimer;
    int[][] trackTimes;
    int selectedItem;
    int bonus;
    int languageIndex;
    int tick;

    /**
     * The previous state is kept because state 9 only starts the race when it follows state 8.
     * Cases return or break without further work, and any state without a case only changes
     * this.state.
     */
    protected final void setState(int newState) {
        int previousState = this.state;
        this.state = newState;
        int current = this.state;
        switch (current) {
            case 1:
                menuSelection = initMenu(-1);
                confirmed = false;
                return;
            case 2:
                {
                    if (raceMode != 1) {
                        places[0] = 0;
                    } else {
                        // In raceMode 1 the player lines up at the stored startPosition, and in
                        // every other mode at place 0. A time trial then overrides this to a solo
                        // run with no rival.
                        places[0] = (short) startPosition;
                    }
                    if (timeTrial) {
                        places[0] = 0;
                        racerCount = 1;
                        rivalIndex = -1;
                    }
                    carSprite.getFrameBounds(0, bounds, 0);
                    int spriteWidth = bounds[2];
                    int distance = cameraDistance;
                    int centerX = viewWidth >> 1;
                    int left = project(centerX, distance);
                    // The car's on-screen width is 90% of its sprite width projected at the camera
                    // distance. For example, if the left edge projects to 100 and the right to
                    // 150, carWidth is 9 * 50 / 10 = 45.
                    carWidth = 9 * (project(centerX + spriteWidth, distance) - left) / 10;
                    carWidthTarget = carWidth;
                    resetView();
                    short[] skillBonus = {0, 2, 4, 5, 6};
                    maxSpeed = 20000;
                    maxDistance = 3686400;
                    // This reads difficulty before it is recomputed further down this case, so the
                    // AI skill for this race (90 to 96) comes from the difficulty left by the
                    // previous race.
                    aiSkill = 90 + skillBonus[difficulty];
                    for (int racer = 1; racer < racerCount; racer++) {
                        setRacerState(0, racer);
                    }
                    if (racerCount > 1) {
                        lastStartY = racers[racerCount - 2][1];
                        // The racerCount > 1 guard avoids dividing by zero in a solo race. With 4
                        // racers the spacing is 307200 / 3 = 102400.
                        gridSpacing = 307200 / (racerCount - 1);
                    }
                    setPlayerState(0);
                    checkpoint = 0;
                    checkpointTime = 0;
                    lastCheckpoint = -1;
                    // Mode 2 seeds the time table from bestTimes[0] and the current track's row of
                    // trackTimes. Mode 1 clears it, and any other mode leaves the previous values
                    // in place.
                    if (raceMode != 1) {
                        if (raceMode == 2) {
                            racerTimes[0] = bestTimes[0];
                            for (int index = 1; index < timeCount; index++) {
                                racerTimes[index] = trackTimes[trackIndex][index];
                            }
                        }
                    } else {
                        for (int index = 0; index < timeCount; index++) {
                            racerTimes[index] = 0;
                        }
                    }
                    if (timeTrial) {
                        for (int index = 0; index < 4; index++) {
                            splitTimes[index] = 0;
                        }
                        for (int index = 0; index < timeCount; index++) {
                            racerTimes[index] = 0;
                        }
                        collectedCount = 0;
                        collectedTimer = 0;
                    }
                    // Rebuilt at every race start, so any changes made to it during a race never
                    // carry over to the next one.
                    speedTable = new short[][]{{0, 0, 0, 0, 0, 0}, {2000, 3500, 0, 0, 0, 0}, {3000, 4000, 2500, 2000, 0, 0},
                            {4000, 4500, 3000, 2500, 2000, 1500}, {5000, 5000, 3500, 3000, 2500, 2000},
                            {6000, 5500, 4000, 3500, 3000, 2500}};
                    eventIndex = 0;
                    // A random draw below bonusChance grants the full bonusAmount for this race.
                    // Otherwise both the bonus and its remaining count start at zero.
                    if (randomInt(0, 100) < bonusChance) {
                        bonusRemaining = bonus = bonusAmount;
                    } else {
                        bonus = 0;
                        bonusRemaining = 0;
                    }
                    int delayRange = maxDelay - this.minDelay;
                    int minimum = this.minDelay;
                    int extraDelay;
                    // If maxDelay is not above minDelay, no random draw is made and the delay is
                    // exactly minDelay.
                    if (delayRange <= 0) {
                        extraDelay = 0;
                    } else {
                        extraDelay = randomInt(0, delayRange);
                    }
                    delay = minimum + extraDelay;
                    cameraX = 0;
                    // Places the camera cameraDistance behind the player's starting y, and viewY
                    // starts out equal to it.
                    cameraY = -cameraDistance + racers[0][1];
                    viewY = cameraY;
                    cameraSpeed = 0 << 12;
                    scrollOffset = 0;
                    selectedItem = -1;
                    resetParticles();
                    if (raceMode != 2) {
                        int index = 0;
                        loadHistory();
                        int length = recentPositions.length;
                        int lowCount = 0;
                        int firstCount = 0;
                        int thirdCount = 0;
                        int secondCount = 0;
                        // Counts each bucket in the history. Value 0 goes to firstCount, 1 to
                        // secondCount, 2 to thirdCount, and anything else to lowCount.
                        for (; index < recentPositions.length; index++) {
                            if (recentPositions[index] != 0) {
                                if (recentPositions[index] != 1) {
                                    if (recentPositions[index] != 2) {
                                        lowCount++;
                                    } else {
                                        thirdCount++;
                                    }
                                } else {
                                    secondCount++;
                                }
                            } else {
                                firstCount++;
                            }
                        }
                        // Weighted average of recent finishing places adjusts the rating
                        int score = (firstCount * 400 + secondCount * 200 + thirdCount * 100 + lowCount * -200) / length;
                        int change;
                        // Maps the score to a rating change: 205 or more gives +70, 155 to 204
                        // gives +30, 115 to 154 gives +25, 80 to 114 gives -40, and below 80 gives
                        // -70. For example, history {0,0,1,3,2} scores (800+200+100-200)/5 = 180,
                        // which gives +30.
                        if (score < 205) {
                            if (score < 155) {
                                if (score < 115) {
                                    if (score >= 80) {
                                        change = -40;
                                    } else {
                                        change = -70;
                                    }
                                } else {
                                    change = 25;
                                }
                            } else {
                                change = 30;
                            }
                        } else {
                            change = 70;
                        }
                        if ((rating += change) < 0) {
                            rating = 0;
                        }
                        // Clamped so that difficulty = rating / 100 stays between 0 and 4. For
                        // example, 470 + 70 = 540 becomes 499, which gives difficulty 4.
                        if (rating >= 500) {
                            rating = 499;
                        }
                        difficulty = rating / 100;
                        if (adaptiveDifficulty) {
                            int pointGap;
                            // The player's points are compared with the first other entry of
                            // getRanking(true). That is index 1 when getPlayerRank() is 0, and
                            // index 0 otherwise.
                            if (getPlayerRank() == 0) {
                                pointGap = getPlayerPoints() - points[getRanking(true)[1]];
                            } else {
                                pointGap = getPlayerPoints() - points[getRanking(true)[0]];
                            }
                            int adjust;
                            // Gap bands: below -40 gives -3, -40 to -31 gives -2, -30 to -21 gives
                            // -1, -20 to 9 gives 0, 10 to 14 gives +1, 15 to 19 gives +2, and 20
                            // or more gives +3. For example, a gap of 12 raises difficulty by 1,
                            // and the result is clamped back into 0 to 4.
                            if (pointGap >= -40) {
                                if (pointGap >= -30) {
                                    if (pointGap >= -20) {
                                        if (pointGap >= 10) {
                                            if (pointGap >= 15) {
                                                if (pointGap < 20) {
                                                    adjust = 2;
                                                } else {
                                                    adjust = 3;
                                                }
                                            } else {
                                                adjust = 1;
                                            }
                                        } else {
                                            adjust = 0;
                                        }
                                    } else {
                                        adjust = -1;
                                    }
                                } else {
                                    adjust = -2;
                                }
                            } else {
                                adjust = -3;
                            }
                            if ((difficulty += adjust) >= 0) {
                                if (difficulty > 4) {
                                    difficulty = 4;
                                }
                            } else {
                                difficulty = 0;
                            }
                        }
                    }
                    targetRacer = -1;
                    releaseResources();
                    // Cycle through the race music tracks 5 -> 6 -> 7 -> 5
                    if (this.musicTrack != -1) {
                        if (this.musicTrack != 5) {
                            if (this.musicTrack != 6) {
                                if (this.musicTrack == 7) {
                                    this.musicTrack = 5;
                                }
                            } else {
                                this.musicTrack = 7;
                            }
                        } else {
                            this.musicTrack = 6;
                        }
                    } else {
                        this.musicTrack = 6;
                    }
                    viewDistance = 40960;
                    playSound(62);
                    messageTimer = 0;
                    messageLines = null;
                    messageScroll = 0;
                    messageAlpha = 0;
                    lastPlace = -2;
                    placeTimer = 0;
                    lastLap = -2;
                    lapTimer = 0;
                    lapFlash = 0;
                    lapShown = false;
                    skidTimer = 0;
                    boostTimer = 0;
                    timeLimit = 600000;
                    finished = false;
                    // Sentinel meaning that no lap time has been recorded yet in this race.
                    bestLapTime = Integer.MIN_VALUE;
                    if (raceMode == 2) {
                        targetTime = raceTime;
                    } else {
                        targetTime = 0;
                    }
                    statusText = defaultStatusText;
                    subStatusText = null;
                    // Countdown values are set only after all setup work, so the first countdown
                    // state finds countdownTime at 900.
                    countdown = -1;
                    countdownTime = 900;
                    countdownDuration = 1000;
                    return;
                }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // States 3 to 8 give countdown values from -2 to 3. State 5 gives 0 and is the
                // only one that skips the sample. Each step pushes countdownTime a further 900
                // later.
                if ((countdown = current - 5) != 0) {
                    playSample(4, current);
                }
                countdownTime += 900;
                return;
            case 9:
                if (previousState == 8) {
                    int racer = 1;
                    countdown = 0;
                    countdownTime += 1400;
                    playSample(3, current);
                    inputLocked = false;
                    startTick = tick;
                    setPlayerState(2);
                    for (; racer < racerCount; racer++) {
                        // Rivals up to 286720 ahead of the player get state 2. Rivals more than
                        // 20480 but less than 81920 behind get state 3, and all others get state
                        // 1. For example, with the player at 100000, a rival at 300000 gets 2, one
                        // at 50000 gets 3, and one at 90000 gets 1.
                        if (racers[racer][1] - racers[0][1] < 286720 && racers[racer][1] > racers[0][1]) {
                            setRacerState(2, racer);
                        } else if (racers[0][1] - racers[racer][1] < 81920 && racers[racer][1] < racers[0][1] - 20480) {
                            setRacerState(3, racer);
                        } else {
                            setRacerState(1, racer);
                        }
                    }
                    countdownDuration = 1000;
                }
                break;
            case 10:
                {
                    if (raceMode == 2) {
                        targetTime = bestTimes[0] - 1000;
                    }
                    saveResult();
                    // Shifts the history one slot toward the end, dropping the oldest result, and
                    // then stores this race's place clamped to 3 at the front.
                    for (int index = recentPositions.length - 1; index >= 1; index--) {
                        recentPositions[index] = recentPositions[index - 1];
                    }
                    if (places[0] <= 3) {
                        recentPositions[0] = places[0];
                    } else {
                        recentPositions[0] = 3;
                    }
                    if (this.musicTrack != -1 && musicEnabled) {
                        int track = this.musicTrack;
                        // Stops the player only when the race's own track is the one now playing,
                        // and does so under soundLock. Any exception from stop is ignored.
                        synchronized (soundLock) {
                            int valid;
                            if (track < 0) {
                                valid = 0;
                            } else {
                                valid = 1;
                            }
                            if (valid != 0 && track == currentTrack) {
                                try {
                                    player.stop();
                                } catch (Exception e) {}
                            }
                        }
                    }
                    // A top-three finish plays sample 2 with a winning message (text 134). Any
                    // other place plays sample 1 with text 135. The second line names the place,
                    // and the message lasts 7000.
                    if (places[0] < 3) {
                        playSample(2, 1);
                    } else {
                        playSample(1, 1);
                    }
                    int flag;
                    if (!hasFlag(16416)) {
                        flag = 0;
                    } else {
                        flag = 1;
                    }
                    flagState = flag;
                    messageLines = new char[2][];
                    if (places[0] <= 2) {
                        messageLines[0] = getText(134);
                    } else {
                        messageLines[0] = getText(135);
                    }
                    messageLines[1] = getPlaceText(places[0]);
                    messageTimer = 7000;
                    return;
                }
            case 11:
                {
                    int place = 0;
                    resetStandings();
                    // Awards points for all 18 places. An empty place falls back to
                    // getDefaultRacer, and the player's place is credited to playerId instead of a
                    // racerIds entry.
                    for (; place < 18; place++) {
                        int racer = getRacerAtPlace(place, false);
                        if (racer == -1) {
                            racer = getDefaultRacer(place);
                        }
                        int id;
                        if (place != places[0]) {
                            id = racerIds[racer];
                        } else {
                            id = playerId;
                        }
                        short[] totals = points;
                        totals[id] = (short) (totals[id] + pointsForPlace[place]);
                    }
                    boolean isLast;
                    // A raceNumber of 17 or more marks this as the last race, which the result
                    // menu reads through lastRace.
                    if (raceNumber < 17) {
                        isLast = false;
                    } else {
                        isLast = true;
                    }
                    lastRace = isLast;
                    resultSelection = initResultMenu(-1);
                    confirmed = false;
                    return;
                }
            case 12:
                {
                    saveResult();
                    // Shows text 158, the track as "n/18", and the signed difference between
                    // raceTime and bestTimes[0] for 7000, then moves to phase 2.
                    showMessage(new StringBuffer().append(new String(getText(158))).append("\n").append(getTrackNumber() + 1).append("/").append(18)
                            .append("\n").append(new String(formatTime(raceTime - bestTimes[0], timeBuffer, true))).toString().toCharArray(), 7000, null,
                            0);
                    setPhase(2);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * languageCodes packs two characters per language, so index i reads the characters at 2i and
     * 2i+1. An index of -1, or no codes at all, loads the default locale instead.
     */
    public final void setLanguage(int languageIndex) {
        this.languageIndex = languageIndex;
        if (languageIndex != -1 && languageCodes != null) {
            Asset.loadLocale(App.instance, new String(languageCodes, languageIndex << 1, 2));
            return;
        }
        Asset.loadLocale(App.instance);
    }

    /**
     * An index of -1 falls back to the first language's file, unlike setLanguage. The texts array
     * is sized once from textOffsets on the first call, with one slot per section.
     */
    public final void loadTexts(int section) {
        char[][] lines;
        if (languageCodes != null) {
            int language;
            if (this.languageIndex != -1) {
                language = this.languageIndex;
            } else {
                language = 0;
            }
            lines = loadTextFile(new StringBuffer().append("/text_").append(new String(languageCodes, language << 1, 2)).append(".utf8").toString(),
                    section);
        } else {
            lines = loadTextFile("/text_.utf8", section);
        }
        if (texts == null) {
            int count;
            if (textOffsets != null) {
                count = textOffsets.length - 1;
            } else {
                count = 0;
            }
            texts = new char[count][][];
        }
        texts[section] = lines;
    }

    /**
     * A nonzero value sets a full-rate turn of ±16384 and saves the old rate in previousTurn. Zero
     * only clears steeringActive and leaves turnRate as it was.
     */
    public final void setSteering(int steering) {
        this.steering = steering;
        boolean active;
        if (steering != 0) {
            active = true;
        } else {
            active = false;
        }
        steeringActive = active;
        if (steeringActive) {
            previousTurn = turnRate;
            int rate;
            if (steering > 0) {
                rate = 16384;
            } else {
                rate = -16384;
            }
            turnRate = rate;
        }
    }

    /**
     * Zero marks the car as coasting but keeps the last nonzero throttle value.
     */
    public final void setThrottle(int throttle) {
        boolean idle;
        if (throttle != 0) {
            idle = false;
        } else {
            idle = true;
        }
        coasting = idle;
        if (!coasting) {
            this.throttle = throttle;
        }
    }

    /**
     * queueTotal counts the events added since the queue was last empty, because recreating the
     * buffer resets it.
     */
    public final void enqueueEvent(int event) {
        if (queueSize == 0) {
            eventQueue = new int[10];
            queueHead = 0;
            queueTotal = 0;
        }
        int length = eventQueue.length;
        // Grow the ring buffer, unwrapping it so the head starts at index 0
        if (queueSize == length) {
            // For example, with length 10, head 7 and size 10, the entries at 7..9 move to 0..2
            // and those at 0..6 move to 3..9, so the next slot is 10 in the new buffer of 20.
            int[] grown = new int[length + 10];
            int tailLength = length - queueHead;
            length += 10;
            System.arraycopy(eventQueue, queueHead, grown, 0, tailLength);
            System.arraycopy(eventQueue, 0, grown, tailLength, queueHead);
            eventQueue = grown;
            queueHead = 0;
        }
        int slot = (queueHead + queueSize) % length;
        eventQueue[slot] = event;
        queueSize++;
        queueTotal++;
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a new cheat code entry
        if (keyCode == 35) {
            cheatBuffer = new StringBuffer();
        }
        if (cheatBuffer != null) {
            // Because && binds tighter than ||, a digit key counts only while the buffer is
            // shorter than cheatMaxLength. '*' and '#' are appended at any length, and any other
            // key ends the entry.
            if (cheatBuffer.length() < cheatMaxLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                cheatBuffer.append((char) keyCode);
                int indexOf = cheatCodes.indexOf(cheatBuffer.toString());
                if (indexOf != -1) {
                    cheatBuffer = null;
                    activeCheat = indexOf;
                }
            } else {
                cheatBuffer = null;
            }
        }
        System.currentTimeMillis();
        // Every key still reaches handleKey, whether or not it was used for cheat entry.
        handleKey(keyCode, 1);
    }

    protected final char[] getPlaceText(int place) {
        switch (place) {
            case 0:
                return getText(136);
            case 1:
                return getText(137);
            case 2:
                return getText(138);
            default:
                // The first three places have their own texts. A later place inserts its 1-based
                // number into text 139, so place 5 inserts "6".
                return formatText(new StringBuffer().append("").append(place + 1).toString().toCharArray(), getText(139));
        }
    }

    /**
     * Joins the five fields with commas and no escaping. A comma inside either char array would
     * therefore add an extra field.
     */
    protected final char[] buildRecord(int first, char[] second, int third, char[] fourth, int fifth) {
        return new StringBuffer().append("").append(first).append(',').append(new String(second)).append(',').append(third)
                .append(',').append(new String(fourth)).append(',').append(fifth).toString().toCharArray();
    }

    // Reads a length-prefixed list of shorts packed as chars
    public static short[] readShorts(int offset, String data) {
        int index = 0;
        char count = data.charAt(offset);
        short[] values = new short[count];
        offset++;
        while (true) {
            int position = offset;
            if (index >= count) {
                return values;
            }
            offset = position + 1;
            values[index] = (short) data.charAt(position);
            index++;
        }
    }

    // Writes a millisecond time as "sm:ss.hh" into the 8-char buffer
    public static char[] formatTime(int time, char[] buffer, boolean signed) {
        // Negative times are made positive and marked '-'. Positive times get '+' when signed is
        // true and a space when it is false.
        int sign = 43;
        int prefix;
        if (time >= 0) {
            if (!signed) {
                prefix = 32;
            } else {
                prefix = 43;
            }
        } else {
            time = -time;
            prefix = 45;
            sign = 45;
        }
        buffer[0] = (char) prefix;
        // The value is truncated to hundredths, and only one minute digit is written. For example,
        // 83456 gives seconds 83, and unsigned output is " 1:23.45".
        int centis = time / 10;
        int tenths = centis / 10;
        int totalSeconds = tenths / 10;
        buffer[7] = (char) (48 + centis % 10);
        buffer[6] = (char) (48 + tenths % 10);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        buffer[5] = '.';
        buffer[3] = (char) (48 + seconds / 10);
        buffer[4] = (char) (48 + seconds % 10);
        // Signed times under a minute drop the colon and minute digit and move the sign next to
        // the seconds. A leading zero in the seconds becomes a space, so -4560 gives " -  4.56".
        if (signed && minutes == 0) {
            if (buffer[3] == '0') {
                buffer[3] = ' ';
            }
            buffer[2] = ' ';
            buffer[1] = (char) sign;
            buffer[0] = ' ';
            return buffer;
        }
        buffer[2] = ':';
        buffer[1] = (char) (48 + minutes % 10);
        return buffer;
    }

    /**
     * Returns 1 plus the highest threshold index that the value reaches, or 0 below the first
     * threshold. For example, category 0 with value 30 passes 25 and returns 4, and category 2
     * with value 3 returns 3.
     */
    protected final int getTier(int category, int value) {
        short[][] thresholds = new short[3][];
        thresholds[0] = new short[]{1, 5, 10, 25, 50};
        int tier = 4;
        thresholds[1] = new short[]{1, 5, 10, 25, 50};
        thresholds[2] = new short[]{1, 2, 3, 4, 5};
        for (; tier >= 0; tier--) {
            if (value >= thresholds[category][tier]) {
                return tier + 1;
            }
        }
        return 0;
    }

    /**
     * Clears all particles by replacing the 40-int store, and resets the three-colour palette.
     */
    private void resetParticles() {
        particleCount = 0;
        particles = new int[40];
        particleColors = new int[]{13691644, 10994159, 13165049};
    }

    /**
     * After the chain of constructors, this adds the key history, sets musicTrack to -1 so the
     * first race picks track 6, and registers the canvas as the shared instance.
     */
    public GameCanvas2() {
        this(false);
        recentKeys = new int[10];
        recentKeyIndex = 0;
        musicTrack = -1;
        instance = this;
    }

    protected GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15) {
        // This is the constructor where the chain reaches GameCanvas. Passing false keeps key
        // events flowing to keyPressed, and the canvas then switches to full screen.
        super(false);
        setFullScreenMode(true);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5) {
        this(false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Graphics.getColor returns RGB only, so the alpha byte is forced to opaque before the
        // colour is passed to Nokia's DirectGraphics, which takes ARGB.
        DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, 0xff000000 | graphics.getColor());
    }

    /**
     * Delegates with a fixed value of 10 in the size slot and false for the alignment flag.
     */
    private void drawLabel(Graphics graphics, int x, int y, int width, int height, Asset asset) {
        drawLabelAligned(graphics, x, y, width, 10, false, asset);
    }

    public final void showDialog(int x, int y, char[] title, char[][] lines, int timeout, Asset asset) {
        // The same as openDialog, with its final flag always set to true.
        openDialog(x, y, title, lines, timeout, asset, true);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18, boolean z19) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
            boolean z26, boolean z27, boolean z28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        // These two four-int buffers receive frame and clip rectangles. For example, the race
        // setup reads the sprite width from bounds[2].
        bounds = new int[4];
        clipBounds = new int[4];
    }

    public GameCanvas2(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
            boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
            boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
            boolean z26, boolean z27, boolean z28, boolean z29, boolean z30) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        // highlightIndex starts at -1 so that no entry is highlighted until one is chosen.
        hudValues = new int[3];
        highlightIndex = -1;
    }
}
