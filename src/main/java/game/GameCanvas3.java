package game;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable {

    // Marks loaded objects that must not be returned to the caller
    private static final Object lock = new Object();

    // M3G file identifier
    private static byte[] fileSignature = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    private static byte[] codeTable = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23,
            23, 23, 9, -1, 25, 23, 23};

    private static boolean debugEnabled = true;
    private static boolean appStarted = false;
    private static boolean isPaused = false;

    public static Bundlet bundlet;
    public static Graphics graphics;

    private Image[] resourceImages;
    private int resourceOffset;
    private byte[] resourceData;
    private int fileLength;
    private int[] resourceLengths;
    private Image[] images;
    private long startTime;
    private boolean initialized;
    private int frameCount;
    private int animFrame;
    private boolean complete;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int[] checkpointTimes;
    private int[] bufferIds;
    private boolean[] keyDown;
    private boolean finished;
    private boolean failed;
    private int heading;
    private int keyReleasedMask;
    private Vehicle activeRacer;
    private int inputMode;
    private int lapCount;
    private int loadProgress;
    private int segmentCount;
    private int frameLimit;
    private int counter;
    private int frameCounter;
    private int camMode;
    private int bufferCount;
    private int countdown3;
    private int finishOrder;
    private boolean resumePending;
    private boolean hidden;
    private boolean rendering;
    private boolean hasError;
    private int keyCode;
    private int gateCount;
    private int keyRepeatMask;
    private boolean suspended;
    private int errorMessageIndex;
    private Thread gameThread;
    private int attackPending;
    private int[] boneWeights;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private int vehicleCount;
    private int actionPending;
    private boolean running;
    private long lastFrameTime;
    private long currentTime;
    private long elapsedTime;
    private Vehicle activeNode;
    private Vehicle currentScene;
    private GameCanvas3 canvas;
    private int[] audioData;
    private int nodeIndex;
    private int[] boneIndices;
    private int[] texts;
    private int[] keyCodes;
    private int[] lapTimes;
    private int elapsed;
    private int opponentCount;
    private int stageIndex;
    private int colorIndex;
    private int signalCount;
    private boolean soundPlaying;
    private boolean menuVisible;
    private int selectedItem;
    private int itemCount;
    private int groupCount;
    private Vehicle leader;
    private long[] crcTable;
    private int groupIndex;
    private Random random;
    private short trackWidth;
    private short trackLength;
    private short trackHeight;
    private short[] aiLanes;
    private int keyCount;
    private int dataOffset;
    private int assetLength;
    private int laneCount;
    private short[] aiSpeeds;
    private Vehicle trackNode;
    private int viewMode;
    private int cameraAngle;
    private float cameraZoom;
    private int cameraHeight;
    private boolean cameraLocked;
    private Vehicle[] racers;
    private int racerCount;
    private int playerIndex;
    private int[] racerPositions;
    private int currentLap;
    private int totalLaps;
    private int raceTime;
    private int[] bestTimes;
    private int bestLap;
    private int[] splitTimes;
    private int[] scores;
    private short[] aiNodes;
    private short[][][] trackSegments;
    private short segmentWidth;
    private short segmentHeight;
    private short[] aiTargets;
    private short[][] pathPoints;
    private short[][][][] collisionGrid;
    private int[] nodePositionsX;
    private int[] nodePositionsY;
    private int[] nodePositionsZ;
    private int[] nodeAngles;
    private int[] nodeFlags;
    private int[] nodeSpeeds;
    private Transform baseTransform;
    private float[] matrixValues;
    private int[] drawOrder;
    private int[][] spritePositions;
    private boolean trackLoaded;
    private boolean carsLoaded;

    public byte gameMode;
    public int screenWidth;
    public float ratio;
    public Vehicle scene;
    public short[] checkpoints;
    public int screenHeight;
    public short auxShort;
    public int speed;
    public int checkpointIndex;
    public int lastMode;
    public int count;
    public Transform cameraTransform;
    public boolean firstRun;
    public int baseHeight;
    public int errorCode;
    public int cameraDistance;
    public int baseOffsetX;
    public short[] shortBuffer;
    public short[] shortTable;
    public Vehicle scene2;
    public int baseOffsetY;
    public int baseOffsetZ;
    public int baseAngle;
    public int[] gearRatios;
    public byte[][] levelData;
    public int countdown;
    public int stageCount;
    public boolean clamped;
    public boolean firstStage;
    public int maxSpeed;
    public boolean busy;
    public boolean loading;
    public boolean soundOn;
    public String errorMessage;
    public int cameraOffset;
    public boolean victory;
    public int heightOffset;
    public int distributionMode;
    public int bufferOffset;
    public boolean showHud;
    public boolean showMap;
    public Vehicle playerCar;
    public Vehicle opponentCar1;
    public Vehicle opponentCar2;
    public Vehicle opponentCar3;
    public Vehicle opponentCar4;
    public Vehicle opponentCar5;
    public Vehicle cameraVehicle;
    public Vehicle cameraTarget;
    public short[] checkpointList;
    public VertexBuffer[] vertexBuffers;
    public int vertexCount;
    public int[] indexBuffer;
    public int barrierCount;
    public int aiCounter;
    public String statusText;
    public int difficulty;
    public int groundLevel;
    public int columnIndex;
    public int targetNode;
    public int idleTime;
    public float speedScale;
    public String playerName;
    public int gameState;
    public Vehicle aiCar;
    public Vehicle leftCar;
    public int screenFlags;
    public Vehicle[] aiRacers;
    public Vehicle[] wheels;
    public Vehicle[] shadows;
    public Vehicle[] markers;
    public int skillLevel;
    public int fpsValue;
    public int countdown2;
    public int bonusPoints;
    public int score;
    public int highScore;
    public int[][] trackTable;
    public int trackIndex;
    public short[] auxShorts;
    public short[] laneOffsets;
    public int[] accelRates;
    public short[] curveTable;
    public short[] heightTable;
    public short[] slopeTable;
    public short[] widthTable;
    public int[] brakeRates;
    public int[] indices;
    public short frameStep;

    /**
     * Loads every M3G object from the named resource and returns the top-level ones. Any failure,
     * including a bad signature or a short section, is passed through rethrow, so the caller never
     * gets a partial array.
     */
    public static Object3D[] load(String resourceName) {
        try {
            byte[] data = readResource(resourceName);
            Vehicle reader = new Vehicle(data, 0);
            for (int i = 0; i < fileSignature.length; ++i) {
                // The signature is compared one unsigned byte at a time. Masking with 0xff makes
                // the negative Java bytes match the unsigned values returned by readUnsignedByte.
                // The message reports the index of the first mismatching byte.
                if ((fileSignature[i] & 0xff) != reader.readUnsignedByte()) {
                    throw new IOException(new StringBuffer().append(i).append(" is not an M3G file").toString());
                }
            }

            // userObjects and codes are parallel: the entry at index i in codes belongs to the
            // object at index i in userObjects. Both must grow together for the lock check below
            // to line up.
            Vector userObjects       = new Vector();
            Vector codes            = new Vector();

            // Slot 0 is filled with a null placeholder before any section is read, so the first
            // real object lands at index 1. The result filter skips null, so this slot is never
            // returned.
            appendToVectors(null, userObjects, codes);
            // Header section, which must hold exactly one object
            Object[] headerObjects = readSection(reader, userObjects, codes);
            // The header section must yield exactly one object. Zero objects also fails here, even
            // though the message only mentions more than one.
            if (headerObjects.length != 1)
                throw new IOException("Header Section contains more than 1 object!");
            // The cast assumes the header's single object is a Status. Any other type throws
            // ClassCastException, which is passed on through rethrow.
            Status header = (Status) headerObjects[0];
            // The header's valid flag decides whether one extra section is read right after the
            // header, before the remaining sections up to the end offset.
            if (header.valid)
                readSection(reader, userObjects, codes);
            // The end offset comes from the header's code field and is measured from the start of
            // the data. The signature and header bytes already consumed count toward it.
            int end0 = 0 + header.code;
            // Sections are read until the reader reaches the end offset. A section that runs past
            // it stops the loop with offset greater than end0, which the next check rejects.
            while (reader.offset < end0)
                readSection(reader, userObjects, codes);
            // If the offset is not exactly at the end, the file is treated as corrupt instead of
            // returning objects from a truncated or overlong section.
            if (reader.offset != end0)
                throw new IOException("Read error in load, offset!=endOfFile");

            Vector oo = new Vector();
            Object o;
            Object3D[] result;
            // Strings, Status records and entries whose code is the lock marker are kept out of
            // the result. Only the remaining objects are returned, in file order.
            for (int i = 0; i < userObjects.size(); ++i)
                if ((o = userObjects.elementAt(i)) != null
                 && !(o instanceof String)
                 && !(o instanceof Status)
                 && codes.elementAt(i) != lock) {
                    oo.addElement(o);
                }
            // The result array is sized after filtering, so an empty file body gives a zero-length
            // array, not null.
            result = new Object3D[oo.size()];
            oo.copyInto(result);
            return result;
        }
        catch (Throwable thrown)
        {
            // Every Throwable goes through rethrow, so checked IOExceptions from the parser leave
            // this method without a throws clause.
            throw rethrow(thrown);
        }
    }
}
