package game;
import com.ixtatec.fastfurious53d.FastFurious53D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unity.Bundlet;

/**
 * Loader and holder of game state; parseObject below builds M3G scene objects from a binary stream
 * read through a Vehicle.
 */
/**
 * Canvas that also runs as the game loop. Angles are 24-bit: 16777216 is a full turn, 8388608
 * half, 4194304 a quarter. Positions are fixed point with 8 fractional bits, so 0.00390625 (1/256)
 * turns them into floats.
 */
/**
 * Canvas that runs the race game; setState switches between screens and loads or resets the data
 * each one needs.
 */
/**
 * The game canvas and its main loop in one class. run() performs the one-time setup, then ticks
 * input, update and rendering until stopped. modeFlags chooses the active screen: 0x4000 is the
 * splash sequence, 0x1000 the menu and 0x2000 the race. setMode(4096), setMode(8192) and
 * setMode(4097) switch between them.
 */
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
    public int animFrame;
    public boolean complete;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public int[] checkpointTimes;
    public int[] bufferIds;
    private boolean[] keyDown;
    public boolean finished;
    private boolean failed;
    public int heading;
    private int keyReleasedMask;
    private Vehicle activeRacer;
    public int inputMode;
    private int lapCount;
    private int loadProgress;
    public int segmentCount;
    private int frameLimit;
    public int counter;
    private int frameCounter;
    private int camMode;
    public int bufferCount;
    public int countdown3;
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
    private int[] boneWeights;
    public boolean soundEnabled;
    private boolean vibrationEnabled;
    private int vehicleCount;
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
    public int elapsed;
    private int opponentCount;
    private int stageIndex;
    public int colorIndex;
    private int signalCount;
    private boolean soundPlaying;
    private boolean menuVisible;
    private int selectedItem;
    public int itemCount;
    public int groupCount;
    public Vehicle leader;
    private long[] crcTable;
    public int groupIndex;
    private Random random;
    private short trackWidth;
    private short trackLength;
    private short trackHeight;
    public short[] aiLanes;
    private int keyCount;
    private int dataOffset;
    private int assetLength;
    public int laneCount;
    public short[] aiSpeeds;
    private Vehicle trackNode;
    private int viewMode;
    private int cameraAngle;
    private float cameraZoom;
    private int cameraHeight;
    private boolean cameraLocked;
    public Vehicle[] racers;
    private int racerCount;
    private int playerIndex;
    private int[] racerPositions;
    private int currentLap;
    private int totalLaps;
    public int raceTime;
    private int[] bestTimes;
    private int bestLap;
    private int[] splitTimes;
    private int[] scores;
    public short[] aiNodes;
    private short[][][] trackSegments;
    private short segmentWidth;
    private short segmentHeight;
    public short[] aiTargets;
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
            byte[] data = loadResource(resourceName);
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


	// Base section read before each type's own fields; -1 ends the chain.
;

    public int difficulty2;
    public int heading2;
    public int boostTimer;
    public int[] checkpointTimes2;

    /**
     * Parses one object. With parent 0 it reads a whole top-level record and registers the result.
     * With -1 it only consumes fields, and with 1 it applies base-type fields to an already built
     * object. Any failure is passed through rethrow.
     */
    private static Object parseObject(Vehicle vehicle, Vector problems, Vector factories, int parent, int type, Object object) {
      try {

        int prevAi = 0;
        // A top-level record starts with its type byte, followed by an int this method reads but
        // never uses.
        if (parent == 0) {
            type = vehicle.readUnsignedByte();
            vehicle.readInt();

            // Remember where the base-type fields start, so they can be read a second time once
            // the object exists.
            prevAi = vehicle.offset;

            // First pass over the base chain with parent -1: it only moves the stream past the
            // shared fields, because the object they describe has not been built yet.
            if (type != 255) {
                GameCanvas3.parseObject(vehicle, problems, factories, -1, codeTable[type], null);
            }
        } else {
          // -1 marks the end of the base chain, so the object is returned unchanged.
          if (type == -1) {
               return object;
          } else {
              // Recurse before reading this type's own fields, so the fields of the most basic
              // type in the chain are read first. This matches the order they were skipped in the
              // first pass.
              GameCanvas3.parseObject(vehicle, problems, factories, parent, codeTable[type], object);
          }
        }

        // One bit per type whose fields are read but whose object is not built
        int skipMask = 0;

        // -1 means read the fields without building or changing anything. Any type set in skipMask
        // is treated the same way.
        int nextParent = (skipMask & 1 << type) == 0 ? parent : -1;

        switch (type)
        {

          /* External Reference */
          case 255: {

            // Resource paths are made absolute on the classpath by adding a leading slash.
            String path = new StringBuffer().append("/").append(vehicle.readString()).toString();

            if (path.endsWith(".png"))
            {
                byte[] data = loadResource(path);

                if (data == null)
                   throw new IOException(new StringBuffer().append("External reference: ").append(path)
                          .append(" could not be found").toString());
                boolean hasAlpha = false;

                // In a PNG, byte 25 is the IHDR colour type: the 8-byte signature, the 4-byte
                // length and the 4-byte type come first, and colour type is the tenth byte of the
                // IHDR data. Types 4 and 6 carry an alpha channel.
                int colorType = data[25] & 0xFF;

                if (colorType == 4 || colorType == 6) {
                      hasAlpha = true;
                } else {
                      // Other colour types may still be transparent through a tRNS chunk. Chunks
                      // are walked from just after the signature.
                      int offset = 8;
                      while (readSecondInt(data, offset) != 1951551059/*tRNS*/) {
                              int chunkLength = readInt(data, offset);

                              // tRNS must come before IDAT, so finding IDAT first means the image
                              // has no transparency.
                              if (readSecondInt(data, offset) == 1229278788/*IDAT*/) {
                                      offset = -1;
                                      break;
                              }

                              // Skip a whole chunk: the 4-byte length, the 4-byte type, the data
                              // and the 4-byte CRC. A chunk with 13 data bytes moves the offset
                              // forward by 25.
                              offset = offset + 4 + 4 + chunkLength + 4;
                      }

                      if (offset != -1)
                              hasAlpha = true;

                }

                Image image = Image.createImage(data, 0, data.length);
                // 99 is Image2D.RGB and 100 is Image2D.RGBA, so images with any alpha keep it.
                object = new Image2D(!hasAlpha ? 99
                              : 100, image);

            } else {

                  if (path.endsWith(".m3g"))
                  {
                      // Only the first root object of the referenced file is used.
                      object = GameCanvas3.load(path)[0];
                  } else {

                      throw new IOException(new StringBuffer().append(path)
                              .append(" must have the extension .m3g or .png")
                              .toString());

                  }
            }

            break;
          }

          case 0: {
            int propertyType = vehicle.readUnsignedByte();
            int valueType = vehicle.readUnsignedByte();
            boolean valueBoolean = vehicle.readBoolean();
            int propertyInt = vehicle.readInt();
            int valueInt = vehicle.readInt();

            // Type 0 is not an M3G class. It builds a Status from the fields read just above.
            object = new Status(propertyType, valueType, valueBoolean, propertyInt, valueInt, vehicle.readString());
            break;
          }

          /* AnimationController */
          case 1: {

              float speed = Float.intBitsToFloat(vehicle.readInt());
              float shaker = Float.intBitsToFloat(vehicle.readInt());
              int weatherEffect = vehicle.readInt();
              int completed = vehicle.readInt();
              float countdown = Float.intBitsToFloat(vehicle.readInt());
              int inverted = vehicle.readInt();

              // Every field is read whether or not the object is built, so that the stream stays
              // aligned on the next field.
              if (nextParent != -1) {
                    AnimationController controller = new AnimationController();
                    controller.setSpeed(speed, inverted);
                    controller.setWeight(shaker);
                    controller.setActiveInterval(weatherEffect, completed);
                    object = controller;
                    // The position is set after the speed, using the same world time.
                    controller.setPosition(countdown, inverted);
              }

              break;
          }

          /* AnimationTrack */
          case 2: {
              int keys = vehicle.readInt();
              int alarm = vehicle.readInt();
              int inertia = vehicle.readInt();

              if (nextParent != -1)
              {
                  // Referenced objects are looked up by the ids read from the stream, so they must
                  // already have been loaded earlier in the stream.
                  AnimationTrack track = new AnimationTrack((KeyframeSequence)takeElement(problems, factories, keys), inertia);
                  object = track;
                  track.setController((AnimationController)takeElement(problems, factories, alarm));
              }

              break;
          }

          /* Appearance */
          case 3: {

              int performer = vehicle.readUnsignedByte();
              int friction = vehicle.readInt();
              int transmit = vehicle.readInt();
              int mass = vehicle.readInt();
              int density = vehicle.readInt();
              int output = vehicle.readInt();

              // The texture count comes from the stream. A count of zero leaves every texture unit
              // at its default.
              int[] textureIds = new int[output];

              for (int i = 0; i < textureIds.length; ++i)
              {
                  textureIds[i] = vehicle.readInt();
              }

              if (nextParent != -1)
              {
                    Appearance appearance = new Appearance();
                    object = appearance;
                    appearance.setLayer(performer);
                    appearance.setCompositingMode((CompositingMode)takeElement(problems, factories, friction));
                    appearance.setFog((Fog)takeElement(problems, factories, transmit));
                    appearance.setPolygonMode((PolygonMode)takeElement(problems, factories, mass));
                    appearance.setMaterial((Material)takeElement(problems, factories, density));

                    for (int i = 0; i < output; ++i)
                    {
                        appearance.setTexture(i, (Texture2D)takeElement(problems, factories, textureIds[i]));
                    }
              }

              break;
          }

          /* Background */
          case 4: {
              int buffer = vehicle.readColorRgba();
              int obj = vehicle.readInt();
              int centered = vehicle.readUnsignedByte();
              int allow = vehicle.readUnsignedByte();
              int include = vehicle.readInt();
              int copy = vehicle.readInt();
              int page = vehicle.readInt();
              int property = vehicle.readInt();
              boolean Color = vehicle.readBoolean();
              boolean black = vehicle.readBoolean();
              if (nextParent != -1) {
                  Background background = new Background();
                  background.setColor(buffer);
                  background.setImage((Image2D)takeElement(problems, factories, obj));
                  background.setImageMode(centered, allow);
                  background.setCrop(include, copy, page, property);
                  background.setDepthClearEnable(Color);
                  object = background;
                  background.setColorClearEnable(black);
              }
              break;
          }

          /* Camera */
          case 5: {
              int type2 = vehicle.readUnsignedByte();
              float fieldOfView = 0.0F;
              float aspectRatio = 0.0F;
              float near = 0.0F;
              float far = 0.0F;
              Transform transform = null;

              // 48 is Camera.GENERIC: that mode stores a full projection Transform instead of four
              // floats.
              if (type2 != 48)
              {
                 fieldOfView = Float.intBitsToFloat(vehicle.readInt());
                 aspectRatio = Float.intBitsToFloat(vehicle.readInt());
                 near = Float.intBitsToFloat(vehicle.readInt());
                 far = Float.intBitsToFloat(vehicle.readInt());
              }
              else
              {
                 transform = vehicle.readTransform();
              }

              if (nextParent != -1) {
                  Camera camera = new Camera();
                  object = camera;

                  if (type2 != 48)
                  {
                     // 49 is Camera.PARALLEL. Any other value except 48 is passed to
                     // setPerspective.
                     if (type2 == 49)
                     {
                       camera.setParallel(fieldOfView, aspectRatio, near, far);
                     }
                     else
                     {
                       camera.setPerspective(fieldOfView, aspectRatio, near, far);
                     }

                  }
                  else
                  {
                     camera.setGeneric(transform);
                  }
              }
              break;
          }

          /* CompositingMode */
          case 6: {
              boolean trigger = vehicle.readBoolean();
              boolean varies = vehicle.readBoolean();
              boolean left = vehicle.readBoolean();
              boolean right = vehicle.readBoolean();
              int refreshRate = vehicle.readUnsignedByte();
              int displayWidth = vehicle.readUnsignedByte();
              float displayHeight = Float.intBitsToFloat(vehicle.readInt());
              float variable = Float.intBitsToFloat(vehicle.readInt());
              if (nextParent != -1) {
                  CompositingMode mode = new CompositingMode();
                  mode.setDepthTestEnable(trigger);
                  mode.setDepthWriteEnable(varies);
                  mode.setColorWriteEnable(left);
                  mode.setAlphaWriteEnable(right);
                  mode.setBlending(refreshRate);
                  // The threshold is stored as a byte. For example, 128 becomes about 0.502.
                  mode.setAlphaThreshold((float)displayWidth / 255.0F);
                  object = mode;
                  mode.setDepthOffset(displayHeight, variable);
              }
              break;
          }

          /* Fog */
          case 7: {
              int param = vehicle.readColorRgb();
              int min = vehicle.readUnsignedByte();
              float density2 = 0.0F;
              float linear2 = 0.0F;
              float base = 0.0F;

              // 80 is Fog.EXPONENTIAL, which stores only a density. Every other mode stores the
              // linear near and far distances.
              if (min != 80)
              {
                 linear2 = Float.intBitsToFloat(vehicle.readInt());
                 base = Float.intBitsToFloat(vehicle.readInt());
              }
              else
              {
                 density2 = Float.intBitsToFloat(vehicle.readInt());
              }

              if (nextParent != -1) {

                  Fog fog = new Fog();
                  fog.setColor(param);
                  fog.setMode(min);
                  object = fog;

                  if (min == 80)
                  {
                     fog.setDensity(density2);
                  }
                  else
                  {
                     fog.setLinear(linear2, base);
                  }
              }
              break;
          }

          /* PolygonMode */
          case 8: {
              int blur = vehicle.readUnsignedByte();
              int pan = vehicle.readUnsignedByte();
              int zoom = vehicle.readUnsignedByte();
              boolean center = vehicle.readBoolean();
              boolean scale = vehicle.readBoolean();
              boolean translate = vehicle.readBoolean();
              if (nextParent != -1) {
                      PolygonMode mode = new PolygonMode();
                      object = mode;
                      mode.setCulling(blur);
                      mode.setShading(pan);
                      mode.setWinding(zoom);
                      mode.setTwoSidedLightingEnable(center);
                      mode.setLocalCameraLightingEnable(scale);
                      mode.setPerspectiveCorrectionEnable(translate);
              }
              break;
          }

          /* Group */
          case 9: {

              int childCount = vehicle.readInt();
              int[] childIds = new int[childCount];
              for (int i = 0; i < childCount; ++i)
              {
                  childIds[i] = vehicle.readInt();
              }

              if (nextParent != -1) {
                  Group group;

                  // With parent 1 the object was already built as a subclass of Group, such as a
                  // World. The child list is added to it instead of creating a new Group.
                  if (nextParent == 1)
                  {
                      group = (Group)object;
                  }
                  else
                  {
                      group = new Group();
                  }

                  object = group;

                  for (int i = 0; i < childCount; ++i)
                  {
                      group.addChild((Node)takeElement(problems, factories, childIds[i]));
                  }
              }
              break;
          }

          /* Image2D */
          case 10: {
              int format = vehicle.readUnsignedByte();
              boolean object_flag = vehicle.readBoolean();
              int width = vehicle.readInt();
              int height = vehicle.readInt();
              byte[] palette = null;
              byte[] pixels = null;

              // When the flag is set the image is mutable and has no pixel data in the stream.
              if (!object_flag)
              {
                  int size = vehicle.readInt();
                  palette = new byte[size];
                  vehicle.readFully(palette, 0, size);
                  size = vehicle.readInt();
                  pixels = new byte[size];
                  vehicle.readFully(pixels, 0, size);
              }

              if (nextParent != -1)
              {
                 if (object_flag)
                 {
                    object = new Image2D(format, width, height);
                 }
                 else
                 {
                     // An empty palette means the pixels are stored directly, without a palette.
                     if (palette.length == 0)
                     {
                        object = new Image2D(format, width, height, pixels);
                     }
                     else
                     {
                        object = new Image2D(format, width, height, pixels, palette);
                     }
                 }
              }
              break;
          }

          /* TriangleStripArray */
          case 11: {
              int encoding = vehicle.readUnsignedByte();
              int[] indices = null;
              int firstIndex = 0;
              // The high bit selects explicit indices. The low bits give their width: 129 for
              // bytes, 128 for ints and anything else for shorts.
              if ((encoding & 128) != 0)
              {
                 int count = vehicle.readInt();
                 indices = new int[count];
                 int i;
                 switch (encoding)
                 {
                     case 129:
                         for (i = 0; i < indices.length; i++)
                         {
                             indices[i] = vehicle.readUnsignedByte();
                         }
                         break;
                     case 128:
                         for (i = 0; i < indices.length; i++)
                         {
                             indices[i] = vehicle.readInt();
                         }
                         break;
                     default:
                         for (i = 0; i < indices.length; i++)
                         {
                             indices[i] = vehicle.readUnsignedShort();
                         }
                 }

              }
              else if (encoding == 0)
              {
                  firstIndex = vehicle.readInt();
              }
              else if (encoding == 1)
              {
                  firstIndex = vehicle.readUnsignedByte();
              }
              else
              {
                  firstIndex = vehicle.readUnsignedShort();
              }

              int stripCount = vehicle.readInt();
              int[] strip = new int[stripCount];

              for (int i = 0; i < strip.length; ++i)
              {
                  strip[i] = vehicle.readInt();
              }

              if (nextParent != -1)
              {

                 if (indices == null)
                 {
                     object = new TriangleStripArray(firstIndex, strip);
                 }
                 else
                 {
                     object = new TriangleStripArray(indices, strip);
                 }

              }

              break;
          }

          /* Light */
          case 12: {
              float x = Float.intBitsToFloat(vehicle.readInt());
              float y = Float.intBitsToFloat(vehicle.readInt());
              float z = Float.intBitsToFloat(vehicle.readInt());
              int avg = vehicle.readColorRgb();
              int matrix = vehicle.readUnsignedByte();
              float alpha = Float.intBitsToFloat(vehicle.readInt());
              float factor = Float.intBitsToFloat(vehicle.readInt());
              float scaling = Float.intBitsToFloat(vehicle.readInt());
              if (nextParent != -1) {
                  Light light = new Light();
                  light.setAttenuation(x, y, z);
                  light.setColor(avg);
                  light.setMode(matrix);
                  light.setIntensity(alpha);
                  light.setSpotAngle(factor);
                  object = light;
                  light.setSpotExponent(scaling);
              }
              break;
          }

          /* Material */
          case 13: {
              int val0 = vehicle.readColorRgb();
              int val1 = vehicle.readColorRgba();
              int val2 = vehicle.readColorRgb();
              int val3 = vehicle.readColorRgb();
              float shininess = Float.intBitsToFloat(vehicle.readInt());
              boolean val5 = vehicle.readBoolean();
              if (nextParent != -1) {
                  Material material = new Material();
                  object = material;

                  // 1024, 2048, 4096 and 8192 are Material.AMBIENT, DIFFUSE, EMISSIVE and
                  // SPECULAR. Only the diffuse colour carries alpha.
                  material.setColor(1024, val0);
                  material.setColor(2048, val1);
                  material.setColor(4096, val2);
                  material.setColor(8192, val3);
                  material.setShininess(shininess);
                  material.setVertexColorTrackingEnable(val5);
              }
              break;
          }

          /* Mesh */
          /* MorphingMesh */
          /* SkinnedMesh */

          case 14:
          case 15:
          case 16: {

              /* Shared Code */

              int val6 = vehicle.readInt();
              int submeshCount = vehicle.readInt();
              int[] indexBuffers = new int[submeshCount];
              int[] appearances = new int[submeshCount];

              for (int i = 0; i < submeshCount; ++i)
              {
                  indexBuffers[i] = vehicle.readInt();
                  appearances[i] = vehicle.readInt();
              }

              IndexBuffer[] indexBufferArray = null;
              Appearance[] appearanceArray = null;
              VertexBuffer vertexBuffer = null;

              // Index buffers, appearances and the vertex buffer are looked up by id, in the same
              // order as they were read.
              if (type != -1)
              {
                  indexBufferArray = new IndexBuffer[submeshCount];
                  appearanceArray = new Appearance[submeshCount];

                  for (int i = 0; i < submeshCount; ++i)
                  {
                      indexBufferArray[i] = (IndexBuffer)takeElement(problems, factories, indexBuffers[i]);
                      appearanceArray[i] = (Appearance)takeElement(problems, factories, appearances[i]);
                  }

                  vertexBuffer = (VertexBuffer)takeElement(problems, factories, val6);
              }

              /* End Shared Code */

              switch (type)
              {
                 case 14: /* Mesh */

                    if (nextParent != -1)
                       object = new Mesh(vertexBuffer, indexBufferArray, appearanceArray);

                    break;

                 case 15: { /* Morphing Mesh */

                    int targetCount = vehicle.readInt();
                    int[] targetIds = new int[targetCount];
                    float[] weights = new float[targetCount];

                    for (int i = 0; i < targetCount; ++i)
                    {
                        targetIds[i] = vehicle.readInt();
                        // Each morph target id is stored together with its weight.
                        weights[i] = Float.intBitsToFloat(vehicle.readInt());
                    }

                    if (nextParent != -1)
                    {
                        VertexBuffer[] targets = new VertexBuffer[targetCount];

                        for (int i = 0; i < targetCount; ++i)
                        {
                            targets[i] = (VertexBuffer)takeElement(problems, factories, targetIds[i]);
                        }

                        MorphingMesh morphingMesh = new MorphingMesh(vertexBuffer, targets, indexBufferArray, appearanceArray);
                        object = morphingMesh;
                        morphingMesh.setWeights(weights);
                    }
                    break;
                 }

                 case 16: { /* Skinned Mesh */

                    int skeletonId = vehicle.readInt();
                    int transformCount = vehicle.readInt();
                    int[] boneIds = new int[transformCount];
                    int[] firstVertices = new int[transformCount];
                    int[] vertexCounts = new int[transformCount];
                    int[] boneWeights = new int[transformCount];

                    for (int i = 0; i < transformCount; ++i)
                    {
                        boneIds[i] = vehicle.readInt();
                        firstVertices[i] = vehicle.readInt();
                        vertexCounts[i] = vehicle.readInt();
                        boneWeights[i] = vehicle.readInt();
                    }

                    if (nextParent != -1)
                    {
                        SkinnedMesh skinnedMesh = new SkinnedMesh(vertexBuffer, indexBufferArray, appearanceArray, (Group)takeElement(problems, factories, skeletonId));
                        object = skinnedMesh;

                        for (int i = 0; i < transformCount; ++i)
                        {
                            // The stream stores each bone as id, first vertex, vertex count and
                            // weight, but addTransform takes the weight before the vertex range.
                            skinnedMesh.addTransform((Node)takeElement(problems, factories, boneIds[i]), boneWeights[i], firstVertices[i], vertexCounts[i]);
                        }
                    }
                    break;
                 }

              }   //End Switch

              break;
          }

          /* Texture2D */
          case 17: {
              int imageId = vehicle.readInt();
              int blendColor = vehicle.readColorRgb();
              int blending = vehicle.readUnsignedByte();
              int wrapping = vehicle.readUnsignedByte();
              int wrappingS = vehicle.readUnsignedByte();
              int levelFilter = vehicle.readUnsignedByte();
              int imageFilter = vehicle.readUnsignedByte();
              if (nextParent != -1) {
                   Image2D image = (Image2D)takeElement(problems, factories, imageId);
                   Texture2D texture = new Texture2D(image);
                   object = texture;
                   texture.setBlendColor(blendColor);
                   texture.setBlending(blending);
                   texture.setWrapping(wrapping, wrappingS);
                   texture.setFiltering(levelFilter, imageFilter);
              }
              break;
          }

          /* Sprite3D */
          case 18: {
              int imageId = vehicle.readInt();
              int appearanceId = vehicle.readInt();
              boolean scaled = vehicle.readBoolean();
              int cropX = vehicle.readInt();
              int cropY = vehicle.readInt();
              int cropWidth = vehicle.readInt();
              int cropHeight = vehicle.readInt();

              if (nextParent != -1)
              {
                  Sprite3D sprite = new Sprite3D(scaled, (Image2D)takeElement(problems, factories, imageId), (Appearance)takeElement(problems, factories, appearanceId));
                  object = sprite;
                  sprite.setCrop(cropX, cropY, cropWidth, cropHeight);
              }
              break;
          }

          /* KeyframeSequence */
          case 19: {
              int interpolation = vehicle.readUnsignedByte();
              int repeatMode = vehicle.readUnsignedByte();
              int encoding = vehicle.readUnsignedByte();
              int duration = vehicle.readInt();
              int validFirst = vehicle.readInt();
              int validLast = vehicle.readInt();
              int componentCount = vehicle.readInt();
              int keyframeCount = vehicle.readInt();
              int[] times = new int[keyframeCount];
              float[][] values = new float[keyframeCount][componentCount];
              float[] bias;
              float[] scale;

              switch (encoding)
              {
                 case 0: /* floats */

                    for (int k = 0; k < keyframeCount; ++k)
                    {
                        times[k] = vehicle.readInt();

                        for (int c = 0; c < componentCount; ++c)
                        {
                            values[k][c] = Float.intBitsToFloat(vehicle.readInt());
                        }
                    }

                    break;

                 case 1: /* bytes */

                    bias = new float[componentCount];

                    for (int c = 0; c < componentCount; ++c)
                    {
                        bias[c] = Float.intBitsToFloat(vehicle.readInt());
                    }

                    scale = new float[componentCount];

                    for (int c = 0; c < componentCount; ++c)
                    {
                        scale[c] = Float.intBitsToFloat(vehicle.readInt());
                    }

                    for (int k = 0; k < keyframeCount; ++k)
                    {
                        times[k] = vehicle.readInt();

                        for (int c = 0; c < componentCount; ++c)
                        {
                            // Each byte is scaled to 0..1 and then mapped by the per-component
                            // scale and bias. For example, 255 with scale 2 and bias -1 gives 1.0.
                            values[k][c] = ((float)vehicle.readUnsignedByte() / 255.0F) * scale[c] + bias[c];
                        }
                    }
                    break;

                 case 2: /* shorts */
                    bias = new float[componentCount];

                    for (int c = 0; c < componentCount; ++c)
                    {
                        bias[c] = Float.intBitsToFloat(vehicle.readInt());
                    }

                    scale = new float[componentCount];

                    for (int c = 0; c < componentCount; ++c)
                    {
                        scale[c] = Float.intBitsToFloat(vehicle.readInt());
                    }

                    for (int k = 0; k < keyframeCount; ++k)
                    {
                        times[k] = vehicle.readInt();

                        for (int c = 0; c < componentCount; ++c)
                        {
                            // The same mapping over 16 bits: 65535 gives scale + bias, and 0 gives
                            // bias alone.
                            values[k][c] = ((float)vehicle.readUnsignedShort() / 65535.0F) * scale[c] + bias[c];
                        }
                    }

                    break;
              }

              if (nextParent != -1)
              {
                  KeyframeSequence sequence = new KeyframeSequence(keyframeCount, componentCount, interpolation);
                  sequence.setRepeatMode(repeatMode);
                  sequence.setDuration(duration);
                  sequence.setValidRange(validFirst, validLast);
                  object = sequence;

                  for (int k = 0; k < keyframeCount; ++k)
                  {
                      sequence.setKeyframe(k, times[k], values[k]);
                  }

              }

              break;
          }

          /* VertexArray */
          case 20: {
              int componentSize = vehicle.readUnsignedByte();
              int componentCount = vehicle.readUnsignedByte();
              short[] shortValues = null;
              byte[] byteValues = null;
              int encoding = vehicle.readUnsignedByte();
              // The vertex count is an unsigned short, so at most 65535 vertices are read.
              int vertexCount = vehicle.readUnsignedShort();

              if (componentSize != 1)
              {
                 shortValues = new short[vertexCount * componentCount];
              }
              else
              {
                 byteValues = new byte[vertexCount * componentCount];
              }

              if (componentSize != 1)
              {
                 for (int i = 0; i < shortValues.length; ++i)
                 {
                    shortValues[i] = (short)vehicle.readUnsignedShort();
                 }
              }
              else
              {
                 vehicle.readFully(byteValues, 0, byteValues.length);
              }

              if (nextParent != -1)
              {
                 VertexArray array = new VertexArray(vertexCount, componentCount, componentSize);
                 object = array;

                 // Encoding 1 stores each vertex as the difference to the previous one
                 if (componentSize != 1)
                 {
                    if (encoding == 1)
                    {
                        short[] sum = new short[componentCount];

                        // The running sum per component rebuilds the absolute values in place. For
                        // example, the deltas 10, 5, -3 become 10, 15, 12. Sums wrap around at the
                        // width of short or byte.
                        for (int v = 0; v < shortValues.length; v += componentCount)
                        {
                            for (int c = 0; c < sum.length; ++c)
                            {
                                sum[c] += shortValues[v + c];

                                shortValues[v + c] = sum[c];
                            }
                        }
                    }

                    array.set(0, vertexCount, shortValues);
                 }
                 else
                 {
                    if (encoding == 1)
                    {
                        byte[] sum = new byte[componentCount];

                        for (int v = 0; v < byteValues.length; v += componentCount)
                        {
                            for (int c = 0; c < sum.length; ++c)
                            {
                                sum[c] += byteValues[v + c];
                                byteValues[v + c] = sum[c];
                            }
                        }
                    }

                    array.set(0, vertexCount, byteValues);
                 }
              }
              break;
          }

          /* VertexBuffer */
          case 21: {

              int defaultColor = vehicle.readColorRgba();
              int positionsId = vehicle.readInt();
              float[] positionBias = new float[3];
              positionBias[0] = Float.intBitsToFloat(vehicle.readInt());
              positionBias[1] = Float.intBitsToFloat(vehicle.readInt());
              positionBias[2] = Float.intBitsToFloat(vehicle.readInt());
              float positionScale = Float.intBitsToFloat(vehicle.readInt());
              int normalsId = vehicle.readInt();
              int colorsId = vehicle.readInt();
              int texCoordCount = vehicle.readInt();
              int[] texCoordIds = new int[texCoordCount];
              float[][] texCoordBias = new float[texCoordCount][3];
              float[] texCoordScale = new float[texCoordCount];

              for (int i = 0; i < texCoordCount; ++i)
              {
                  texCoordIds[i] = vehicle.readInt();
                  texCoordBias[i][0] = Float.intBitsToFloat(vehicle.readInt());
                  texCoordBias[i][1] = Float.intBitsToFloat(vehicle.readInt());
                  texCoordBias[i][2] = Float.intBitsToFloat(vehicle.readInt());
                  texCoordScale[i] = Float.intBitsToFloat(vehicle.readInt());
              }

              if (nextParent != -1)
              {
                  VertexBuffer buffer = new VertexBuffer();
                  buffer.setDefaultColor(defaultColor);

                  // Positions use a single scale and a three-part bias. Each texture coordinate
                  // set has its own scale and bias.
                  buffer.setPositions((VertexArray)takeElement(problems, factories, positionsId), positionScale, positionBias);
                  buffer.setNormals((VertexArray)takeElement(problems, factories, normalsId));

                  object = buffer;
                  buffer.setColors((VertexArray)takeElement(problems, factories, colorsId));

                  for (int i = 0; i < texCoordCount; ++i)
                  {
                      buffer.setTexCoords(i, (VertexArray)takeElement(problems, factories, texCoordIds[i]), texCoordScale[i], texCoordBias[i]);
                  }
              }
              break;
          }

          /* World */
          case 22: {
              int cameraId = vehicle.readInt();
              int backgroundId = vehicle.readInt();

              if (nextParent != -1)
              {
                  World world = new World();
                  object = world;
                  world.setActiveCamera((Camera)takeElement(problems, factories, cameraId));
                  world.setBackground((Background)takeElement(problems, factories, backgroundId));
              }
              break;
          }

          /* Object3D */
          case 23: {
              int userId = vehicle.readInt();
              int trackCount = vehicle.readInt();
              int[] trackIds = new int[trackCount];

              for (int i = 0; i < trackCount; ++i)
              {
                  trackIds[i] = vehicle.readInt();
              }

              byte[][] userData = null;
              int userParamCount = vehicle.readInt();
              int[] userParamIds = null;

              if (userParamCount > 0)
              {
                  userParamIds = new int[userParamCount];
                  userData = new byte[userParamCount][];

                  for (int i = 0; i < userParamCount; ++i)
                  {
                      userParamIds[i] = vehicle.readInt();

                      int size = vehicle.readInt();
                      userData[i] = new byte[size];
                      vehicle.readFully(userData[i], 0, size);
                  }
              }

              if (nextParent != -1)
              {
                  // With parent 1 the object exists and is cast to its base type. Base-type fields
                  // are only applied on this second pass.
                  Object3D target = (Object3D)object;
                  target.setUserID(userId);

                  for (int i = 0; i < trackCount; ++i)
                  {
                      target.addAnimationTrack((AnimationTrack)takeElement(problems, factories, trackIds[i]));
                  }

                  if (userParamCount > 0)
                  {
                      // User parameters are keyed by their id. A later duplicate id replaces an
                      // earlier one.
                      Hashtable table = new Hashtable();

                      for (int i = 0; i < userParamCount; ++i)
                      {
                          table.put(new Integer(userParamIds[i]), userData[i]);
                      }

                      target.setUserObject(table);
                  }
                  else
                  {
                      target.setUserObject(null);
                  }

              }
              break;
          }

          /* Node */
          case 24: {
              int yReference = 0;

              boolean renderingEnabled = vehicle.readBoolean();
              boolean pickingEnabled = vehicle.readBoolean();
              int alphaFactor = vehicle.readUnsignedByte();
              int scope = vehicle.readInt();
              int yTarget = 0;
              int zReference = 0;
              int zTarget = 0;
              boolean hasAlignment = vehicle.readBoolean();

              if (hasAlignment)
              {
                  // The stream stores the z alignment before the y alignment, which matches the
                  // argument order of setAlignment.
                  zTarget = vehicle.readUnsignedByte();
                  yTarget = vehicle.readUnsignedByte();
                  zReference = vehicle.readInt();
                  yReference = vehicle.readInt();
              }

              if (nextParent != -1)
              {
                  Node node = (Node)object;
                  node.setRenderingEnable(renderingEnabled);
                  node.setPickingEnable(pickingEnabled);
                  // The alpha factor is stored as a byte and mapped to 0..1.
                  node.setAlphaFactor((float)alphaFactor / 255.0F);
                  node.setScope(scope);

                  if (hasAlignment)
                  {
                      node.setAlignment((Node)takeElement(problems, factories, zReference), zTarget, (Node)takeElement(problems, factories, yReference), yTarget);
                  }

              }
              break;
          }

          /* Transformable */
          case 25: {
              float[] translation = null;
              float angle = 0.0F;
              boolean hasComponents = vehicle.readBoolean();
              float[] axis = null;
              float[] scale = null;

              if (hasComponents)
              {
                  translation = vehicle.readFloatTriple();
                  scale = vehicle.readFloatTriple();
                  angle = Float.intBitsToFloat(vehicle.readInt());
                  axis = vehicle.readFloatTriple();
              }

              Transform transform = null;
              boolean hasTransform = vehicle.readBoolean();

              if (hasTransform)
              {
                  transform = vehicle.readTransform();
              }

              if (nextParent != -1)
              {
                  Transformable transformable = (Transformable)object;

                  // The translation, scale and orientation components and a general transform can
                  // each be present on their own. Both are applied when the stream has both.
                  if (hasComponents)
                  {
                      transformable.setTranslation(translation[0], translation[1], translation[2]);
                      transformable.setScale(scale[0], scale[1], scale[2]);
                      transformable.setOrientation(angle, axis[0], axis[1], axis[2]);
                  }

                  if (hasTransform)
                  {
                      transformable.setTransform(transform);
                  }

              }
              break;
          }

          // Type 26 has no fields of its own and builds nothing.
          case 26:
              break;

          default:
              throw new IOException(new StringBuffer().append("Unrecognised type ").append(type).toString());

        }

        if (parent == 0)
        {

            // Second pass: the stream is rewound to the base-type fields and they are applied to
            // the object that was just built. The position is then restored to the end of the
            // record.
            if (nextParent == 0 && type != 255)
            {
                int savePos = vehicle.offset;
                vehicle.offset = prevAi;

                GameCanvas3.parseObject(vehicle, problems, factories, 1, codeTable[type], object);

                vehicle.offset = savePos;
            }

            // Only top-level records are registered, so later records can refer to them by id.
            GameCanvas3.appendToVectors(object, problems, factories);
        }

        return object;
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }


    private boolean resourcesLoaded;
    private boolean pauseRequested;
    private int loadedResourceId;
    private int previousState;
    private Vehicle spareVehicle;
    public int raceTimer;
    private int stateCounter;
    private int raceStep;
    private boolean culling;
    private boolean modeLoaded;
    private boolean modeLoading;
    private Vehicle hudVehicle;
    private Vehicle overlay;
    private GameCanvas3 game;
    private int[] inputBuffer;
    private int inputIndex;
    private int[] screenBuffer;
    private int[] depthBuffer;
    private int[] colorBuffer;
    private int[] maskBuffer;
    private boolean raceStarted;
    private int loadStep;
    private int crcTableReady;
    private short[] vertexData;
    private int segmentStart;
    private int segmentEnd;
    private int segmentCursor;
    private int segmentOffset;
    private short[] trailShadow;
    private Vehicle workVehicle;
    private int cameraMode;
    private int selectedOption;
    private boolean beatRival;
    private Vehicle[] trackProps;
    private int bonusCount;
    private int gridRows;
    private int[] gridIndex;
    private int markerCount;
    private int pointCount;
    private int[] points;
    private int[] scoreThresholds;
    private short[][][] pathSegments;
    private short[] roadPoints;
    private short[][] roadStrips;
    private short[][][][] roadGrid;
    private int[] stripOffsets;
    private int[] stripLengths;
    private int[] stripColors;
    private int[] stripFlags;
    private int[] stripTextures;
    private int[] stripNormals;
    private Transform roadTransform;
    public byte subState;
    public float blendFactor;
    public Vehicle menuScreen;
    public short[] textIndex;
    public int state;
    public int scrollX;
    public int scrollY;
    public int pauseTimer;
    public boolean firstFrame;
    public int bestScore;
    public short[] trailLeft;
    public short[] trailRight;
    public Vehicle trackModel;
    public int distance;
    public int lapTime;
    public int[] keyMap;
    public int timerBase;
    public int timerLimit;
    public boolean fadeActive;
    public int fadeStep;
    public boolean overlayVisible;
    public int loadFlags;
    public int menuIndex;
    public boolean menuActive;
    public Vehicle gaugeModel;
    public Vehicle needleModel;
    public Vehicle dialModel;
    public Vehicle panelModel;
    public Vehicle iconModel;
    public Vehicle labelModel;
    public Vehicle carModel;
    public Vehicle resourceLoader;
    public short[] meshIndices;
    public int[] bufferSizes;
    public int pickupCount;
    public int pickupIndex;
    public int cursorX;
    public int cursorY;
    public Vehicle lastRace;
    public Vehicle raceSetup;
    public int playerRank;
    public Vehicle[] chasers;
    public Vehicle[] trackSections;
    public Vehicle[] tracks;
    public int sectionCount;
    public int trackCount;
    public int lapIndex;
    public int timeLimit;
    public int[][] grid;
    public short[] roadLeftX;
    public short[] roadLeftZ;
    public int[] roadHeights;
    public short[] roadRightX;
    public short[] roadRightZ;
    public short[] roadAngles;
    public short[] roadWidths;
    public int[] roadColors;
    public int[] roadFlags;

    // Reads a whole resource into memory in 1 KB chunks; returns null on failure.
    public static byte[] loadResource(String s) {
        byte[] bs = null;
        InputStream stream;
        try {
            // If the stream cannot be opened, the method returns null before any reading starts.
            InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            stream = new DataInputStream(resourceAsStream);
        } catch (Exception e2) {
            return bs;
        }
        byte[] bs1;
        try {
            int read = 0;
            int filled = 0;
            Vector chunks = new Vector();
            byte[] chunk = new byte[1024];
            do {
                filled += read;
                // A full 1 KB chunk is moved to the list and a fresh one is started, so every
                // chunk in the list holds exactly 1024 bytes. The loop stops once read returns 0
                // or less; InputStream gives -1 at end of stream.
                if (filled == 1024) {
                    chunks.addElement(chunk);
                    chunk = new byte[1024];
                    filled = 0;
                }
                read = stream.read(chunk, filled, 1024 - filled);
            } while (read > 0);
            int size = chunks.size();
            // The total size is chunks × 1024 plus the partial tail. For 2500 bytes that is two
            // full chunks and 452 bytes left over, so 2048 + 452 = 2500.
            bs1 = new byte[(size << 10) + filled];
            for (int i2 = 0; i2 < size; i2++) {
                System.arraycopy((byte[]) chunks.elementAt(i2), 0, bs1, i2 << 10, 1024);
            }
            if (filled > 0) {
                System.arraycopy(chunk, 0, bs1, size << 10, filled);
            }
        } catch (Throwable e2) {
            // On any read or copy failure the stream is closed and the method returns null, so
            // callers only ever see a complete array or null.
            try {
                stream.close();
                throw e2;
            } catch (Exception e3) {
                return bs;
            }
        }
        try {
            bs = bs1;
            stream.close();
            return bs1;
        } catch (Exception e2) {
        }
        return bs;
    }

    // Computes a CRC-32 over length bytes from offset and writes it big-endian right after them.
    private boolean appendCrc(byte[] bs, int length, int offset) {
        // The register starts as all ones and is inverted again at the end, giving the standard
        // CRC-32 pre- and post-conditioning.
        long crc = 4294967295L;
        // The lookup table is built lazily on the first call only; crcTableReady marks that it is
        // filled.
        if (crcTableReady == 0) {
            for (int i2 = 0; i2 < 256; i2++) {
                long entry = i2;
                for (int i3 = 0; i3 < 8; i3++) {
                    if ((entry & 1L) != 0L) {
                        // 0xEDB88320 is the bit-reflected CRC-32 polynomial, so the bits are
                        // processed LSB first and the register shifts right.
                        entry = 0xedb88320L ^ entry >> 1;
                    } else {
                        entry >>= 1;
                    }
                }
                crcTable[i2] = entry;
            }
            crcTableReady = 1;
        }
        for (int i2 = 0; i2 < length; i2++) {
            // The byte is sign-extended to long, but the & 0xff keeps only the low 8 bits, so
            // negative bytes index the table correctly.
            int index = (int) (crc ^ bs[i2 + offset]) & 0xff;
            crc = crcTable[index] ^ crc >> 8;
        }
        long result = crc ^ 0xffffffffL;
        // The checksum is stored most significant byte first.
        bs[offset + length] = (byte) (int) (result >> 24 & 255);
        bs[offset + length + 1] = (byte) (int) (result >> 16 & 255);
        bs[offset + length + 2] = (byte) (int) (result >> 8 & 255);
        bs[offset + length + 3] = (byte) (int) (result & 255);
        return true;
    }

    public final int lookupOffset(int i) {
        return sineInterp(i + 16384);
    }

    public final void routeCommand(int cmd) {
        activeNode.handleCommand(cmd);
    }

    public final void handleKey(int key) {
        releaseAsset(key);
    }

    public GameCanvas3() {
        this(false);
    }

    /**
     * This is synchronized with hideNotify. It only marks a resume as pending; the work is done
     * elsewhere.
     */
    public final synchronized void showNotify() {
        resumePending = true;
    }

    public final void renderFrameIfVisible() {
        // rendering is true only while refreshDisplay runs.
        rendering = true;
        refreshDisplay();
        rendering = false;
    }

    public final synchronized void hideNotify() {
        // The engine is updated before the canvas is marked hidden.
        updateEngine();
        hidden = true;
        culling = true;
    }

    // Average distance between consecutive points (stride 5), using an octagonal length approximation.
    private int averageSpacing(short[] ss, int count) {
        int total = 0;
        for (int i2 = 0; i2 < count; i2++) {
            if (i2 + 1 < count) {
                int next = (i2 + 1) * 5;
                int dx = ss[i2 * 5] - ss[next];
                int dy = ss[i2 * 5 + 1] - ss[next + 1];
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                int minor;
                if (dx >= dy) {
                    minor = dy;
                    dy = dx;
                } else {
                    minor = dx;
                }
                int length = dy * 1007 + minor * 441;
                // The correction applies only when the two axes are within a factor of 16 of each
                // other, where the plain weighted sum overshoots.
                if (dy < minor << 4) {
                    length -= dy * 40;
                }
                // Each gap is rounded to the nearest unit on its own, so rounding error adds up
                // across gaps.
                total += length + 512 >> 10;
            }
        }
        // The sum covers count - 1 gaps but is divided by count. A count of 1 returns 0, and a
        // count of 0 throws ArithmeticException.
        return total / count;
    }

    public void pointerDragged(int i, int i1) {}

    public void pointerReleased(int i, int i1) {}

    public void pointerPressed(int i, int i1) {}

    /**
     * A negative rank means the race was lost: chasers switch to behavior 4 and state 5 follows. A
     * rank of 0 only updates the rival's rank relative to the player, without showing results. A
     * positive rank is stored as the final result and results are shown.
     */
    private void finishRace(int rank) {
        if (rank >= 0) {
            if (rank == 0) {
                if (raceSetup.hasRival) {
                    racers[0].rank = playerRank;
                    int rival = raceSetup.rivalIndex;
                    // A rival with a negative finishState is always placed just ahead of the
                    // player. One still at 0 is placed ahead only if it has made more progress.
                    if (racers[rival].finishState < 0) {
                        racers[rival].rank = playerRank - 1;
                        return;
                    }
                    if (racers[rival].finishState == 0 && racers[0].progress < racers[rival].progress) {
                        racers[rival].rank = playerRank - 1;
                    }
                }
                return;
            }
            racers[0].rank = rank;
            racers[0].propCount = game.raceSetup.propTotal;
            showResults();
            return;
        }
        for (int i = 0; i < game.raceSetup.chaserCount; i++) {
            chasers[i].behavior = 4;
        }
        racers[0].resultCode = 89601;
        setState(5);
    }

    // Loads the resources for the mode selected in modeFlags (0x2000 race, 0x1000 menu, 0x4000 overlay).
    private void loadMode() {
        try {
            if ((modeFlags & 0x2000) != 0) {
                game.resourceLoader.beginLoading();
                raceLoadStep = 0;
                if (racers != null) {
                    // This assumes all four racer slots and all three prop slots are non-null when
                    // the arrays exist.
                    for (int i = 0; i < 4; i++) {
                        racers[i].release();
                    }
                    racers = null;
                }
                if (chasers != null) {
                    for (int i = 1; i < 3; i++) {
                        chasers[i].target = null;
                    }
                    chasers = null;
                }
                if (trackProps != null) {
                    for (int i = 0; i < 3; i++) {
                        trackProps[i].release();
                    }
                    trackProps = null;
                }
                racers = new Vehicle[4];
                opponents = chasers = new Vehicle[3];
                trafficCars = trackProps = aiRacers = new Vehicle[3];
                for (int i = 0; i < 4; i++) {
                    racers[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    chasers[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    trackProps[i] = null;
                }
                raceStarted = false;
                resetRace();
                // state is assigned directly before setState(2) as well.
                state = 2;
                setState(2);
            } else if ((modeFlags & 0x1000) == 0) {
                if ((modeFlags & 0x4000) != 0) {
                    routeCommand(262);
                    clearScene();
                    Vehicle overlay = game.splash;
                    if (overlay.step != -99) {
                        overlay.step = 0;
                    }
                    overlay.counter = 1;
                    overlay.enabled = 1;
                    overlay.canvas.loadImage(236, false);
                    overlay.canvas.loadImage(218, false);
                    overlay.canvas.loadImage(224, false);
                    overlay.canvas.loadImage(230, false);
                }
            } else {
                game.resourceLoader.beginLoading();
                Vehicle menu = game.menuScreen;
                menu.active = false;
                menu.canvas.subState = 0;
                menu.canvas.routeCommand(262);
                menu.canvas.loadImage(212, false);
                menu.loading = true;
                menu.canvas.menuActive = false;
                menu.canvas.renderFrameIfVisible();
                menu.canvas.menuIndex = 0;
                menu.loadStep = -1;
            }
            // These flags are set only when the chosen branch finishes without an exception.
            modeLoaded = true;
            modeLoading = false;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private void unloadMode() {
        // Both flags are cleared before any freeing, so a failure partway through still leaves the
        // mode marked as not loaded.
        modeLoaded = false;
        modeLoading = false;
        try {
            if ((modeFlags & 0x2000) != 0) {
                loadedResourceId = -1;
                // This reads raceSetup, so it must run while raceSetup is still set.
                // releaseResources calls it before nulling that field.
                releaseImage(raceSetup.modelId);
                if (game.raceSetup.chaserCount > 0) {
                    releaseImage(72);
                    releaseImage(68);
                    releaseImage(64);
                    releaseImage(60);
                    releaseImage(56);
                    releaseImage(52);
                }
                releaseImage(28);
                releaseImage(24);
                releaseImage(20);
                releaseImage(86);
                releaseImage(82);
                releaseImage(78);
                releaseImage(98);
                releaseImage(92);
                releaseImage(148);
                releaseImage(34);
                releaseImage(42);
                releaseImage(46);
                releaseImage(38);
                clearScene();
                clearCaches();
                if (grid != null) {
                    for (int i = 0; i < gridRows; i++) {
                        grid[i] = null;
                    }
                    grid = null;
                    grid = null;
                }
                if (gridIndex != null) {
                    gridIndex = null;
                    gridIndex = null;
                }
                if (roadLeftX != null) {
                    roadLeftX = null;
                    roadLeftX = null;
                }
                if (roadLeftZ != null) {
                    roadLeftZ = null;
                    roadLeftZ = null;
                }
                if (roadHeights != null) {
                    roadHeights = null;
                    roadHeights = null;
                }
                if (roadRightX != null) {
                    roadRightX = null;
                    roadRightX = null;
                }
                if (roadRightZ != null) {
                    roadRightZ = null;
                    roadRightZ = null;
                }
                if (roadAngles != null) {
                    roadAngles = null;
                    roadAngles = null;
                }
                if (roadFlags != null) {
                    roadFlags = null;
                    roadFlags = null;
                }
                if (roadWidths != null) {
                    roadWidths = null;
                    roadWidths = null;
                }
                if (roadColors != null) {
                    roadColors = null;
                    roadColors = null;
                }
                if (meshIndices != null) {
                    meshIndices = null;
                    meshIndices = null;
                }
                if (vertexBuffers != null) {
                    vertexBuffers = null;
                    vertexBuffers = null;
                }
                if (bufferSizes != null) {
                    bufferSizes = null;
                    bufferSizes = null;
                }
                markerCount = 0;
                if (markers != null) {
                    markers = null;
                    markers = null;
                }
                pointCount = 0;
                if (points != null) {
                    points = null;
                    points = null;
                }
                // Racers are released before their slots are cleared, so each release still sees
                // its object.
                for (int i = 0; i < 4; i++) {
                    if (racers != null && racers[i] != null) {
                        racers[i].release();
                    }
                }
                if (racers != null) {
                    for (int i = 0; i < 4; i++) {
                        racers[i] = null;
                    }
                    racers = null;
                    racers = null;
                }
                if (chasers != null) {
                    if (chasers[0] != null) {
                        chasers[0].target = null;
                    }
                    for (int i = 0; i < 3; i++) {
                        // Chaser targets are cut before any chaser is released.
                        if (chasers != null && chasers[i] != null) {
                            chasers[i].target = null;
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        if (chasers != null && chasers[i] != null) {
                            chasers[i].release();
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        chasers[i] = null;
                    }
                    chasers = null;
                    chasers = null;
                }
                for (int i = 0; i < 3; i++) {
                    if (trackProps != null && trackProps[i] != null) {
                        trackProps[i].release();
                    }
                }
                if (trackProps != null) {
                    for (int i = 0; i < 3; i++) {
                        trackProps[i] = null;
                    }
                    trackProps = null;
                    trackProps = null;
                }
                if (trailLeft != null) {
                    trailLeft = null;
                }
                if (trailRight != null) {
                    trailRight = null;
                }
                if (trailShadow != null) {
                    trailShadow = null;
                }
                if (raceSetup.linkedId != -1) {
                    releaseImage(raceSetup.linkedId);
                }
                segmentCount = 0;
                segmentStart = 0;
                segmentEnd = 0;
                segmentCursor = 0;
                segmentOffset = 0;
                // This requires trackModel to be non-null here; it is null afterward until
                // resetRace creates a new one.
                Vehicle track = this.trackModel;
                if (track.nodes != null) {
                    for (int i = 0; i < track.nodeCount; i++) {
                        track.nodes[i] = null;
                    }
                }
                track.nodes = null;
                track.nodeCount = 0;
                if (track.props != null) {
                    for (int i = 0; i < track.propCount; i++) {
                        track.props[i] = null;
                    }
                }
                track.props = null;
                track.propCount = 0;
                this.trackModel = null;
                workVehicle = null;
                spareVehicle = null;
                if (scoreThresholds != null) {
                    scoreThresholds = null;
                    scoreThresholds = null;
                }
                game.resourceLoader.finishLoading();
            } else {
                // The menu and overlay branches return on their own. The menu branch also closes
                // the player and forces a collection before finishing the loader.
                if ((modeFlags & 0x1000) != 0) {
                    Vehicle menu = game.menuScreen;
                    menu.background = null;
                    if (menu.loadStep < 12) {
                        menu.canvas.releaseImage(212);
                    }
                    menu.canvas.releaseImage(142);
                    menu.canvas.releaseImage(148);
                    menu.canvas.releaseImage(200);
                    menu.canvas.releaseImage(196);
                    menu.canvas.releaseImage(192);
                    menu.canvas.releaseImage(188);
                    menu.canvas.releaseImage(184);
                    menu.canvas.releaseImage(180);
                    menu.canvas.releaseImage(136);
                    menu.canvas.releaseImage(132);
                    menu.canvas.releaseImage(128);
                    menu.canvas.releaseImage(124);
                    menu.canvas.releaseImage(120);
                    menu.canvas.releaseImage(116);
                    menu.canvas.releaseImage(112);
                    menu.canvas.releaseImage(108);
                    menu.canvas.releaseImage(104);
                    menu.loading = false;
                    menu.canvas.clearScene();
                    menu.canvas.menuReady = true;
                    menu.palette = null;
                    menu.preview = null;
                    if (menu.player != null) {
                        menu.player.close();
                    }
                    for (int i = 0; i < 4; i++) {
                        menu.previews[i] = null;
                        menu.previews[i] = null;
                    }
                    System.gc();
                    game.resourceLoader.finishLoading();
                    return;
                }
                if ((modeFlags & 0x4000) != 0) {
                    Vehicle overlay = game.splash;
                    overlay.canvas.overlayVisible = false;
                    overlay.canvas.releaseImage(236);
                    overlay.canvas.releaseImage(218);
                    overlay.canvas.releaseImage(224);
                    overlay.canvas.releaseImage(230);
                    return;
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * This does nothing unless resourcesLoaded is set, so repeated calls are harmless. unloadMode
     * and unloadCommon run first because they still use fields that are nulled below.
     */
    public final synchronized void releaseResources() {
        if (resourcesLoaded) {
            unloadMode();
            unloadCommon();
            releaseImage(254);
            releaseImage(250);
            releaseImage(246);
            releaseImage(242);
            releaseImage(154);
            releaseImage(160);
            releaseImage(174);
            releaseImage(170);
            releaseImage(166);
            gaugeModel.destroy();
            needleModel.destroy();
            dialModel.destroy();
            gaugeModel = null;
            needleModel = null;
            dialModel = null;
            panelModel = null;
            iconModel = null;
            labelModel = null;
            // carModel is reached through game here, before the field is cleared further down.
            game.carModel.texture = null;
            System.gc();
            game.sceneCache = null;
            game.spriteCache = null;
            vertexData = null;
            pathPoints = null;
            pathSegments = null;
            roadPoints = null;
            roadStrips = null;
            roadGrid = null;
            stripOffsets = null;
            stripLengths = null;
            stripColors = null;
            stripFlags = null;
            stripTextures = null;
            stripNormals = null;
            roadTransform = null;
            matrixValues = null;
            System.gc();
            screenBuffer = null;
            depthBuffer = null;
            colorBuffer = null;
            maskBuffer = null;
            lastRace = null;
            raceSetup = null;
            hudVehicle = null;
            carModel = null;
            overlay = null;
            cameraTransform = null;
            // The menu screen is read through game before this.menuScreen is nulled at the end.
            Vehicle menu = game.menuScreen;
            menu.canvas.clearScene();
            for (int i = 0; i < menu.imageCount; i++) {
                menu.images[i] = null;
            }
            menu.imageData = null;
            for (int i = 0; i < 5; i++) {
                menu.icons[i] = null;
            }
            menu.iconData = null;
            for (int i = 0; i < 1; i++) {
                menu.logos[0] = null;
            }
            menu.logoData = null;
            for (int i = 0; i < 1; i++) {
                menu.banners[0] = null;
            }
            menu.bannerData = null;
            for (int i = 0; i < 1; i++) {
                menu.frames[0] = null;
            }
            menu.frameData = null;
            for (int i = 0; i < 1; i++) {
                menu.borders[0] = null;
            }
            menu.borderData = null;
            for (int i = 0; i < 4; i++) {
                menu.fonts[i] = null;
            }
            menu.fontData = null;
            for (int i = 0; i < 4; i++) {
                menu.glyphs[i] = null;
            }
            menu.glyphData = null;
            for (int i = 0; i < 4; i++) {
                menu.sprites[i] = null;
            }
            menu.spriteData = null;
            for (int i = 0; i < 1; i++) {
                menu.cursors[0] = null;
            }
            menu.cursorData = null;
            for (int i = 0; i < 5; i++) {
                menu.buttons[i] = null;
            }
            menu.buttonData = null;
            for (int i = 0; i < 5; i++) {
                menu.labels[i] = null;
            }
            menu.labelData = null;
            menu.player = null;
            menu.player = null;
            // The loader is released last among the menu resources; its field is nulled only after
            // this call.
            game.resourceLoader.releaseAll();
            keyMap = null;
            resourcesLoaded = false;
            this.menuScreen = null;
            resourceLoader = null;
            textIndex = null;
            inputBuffer = null;
        }
        System.currentTimeMillis();
    }

    private void startFade() {
        fadeActive = true;
        fadeStep = 1;
    }

    /**
     * While in state 2 the pause is only flagged and handed to the engine. Otherwise the current
     * state is saved for resuming, unless it is already 3, so that resuming never returns to the
     * pause state itself.
     */
    private void requestPause() {
        pauseTimer = 0;
        if (gameState != 2) {
            if (gameState != 3) {
                previousState = gameState;
            }
            setState(3);
            return;
        }
        pauseRequested = true;
        updateEngine();
    }

    private void showResults() {
        game.raceSetup.raceOver = true;
        playerRank = racers[0].rank;
        // The rival counts as beaten unless it has a positive rank and the player's rank number is
        // higher.
        if (raceSetup.hasRival) {
            beatRival = true;
            if (racers[raceSetup.rivalIndex].rank > 0 && playerRank > racers[raceSetup.rivalIndex].rank) {
                beatRival = false;
            }
        }
        if (raceSetup.chaserCount > 0) {
            placeCamera(7, 4);
        } else {
            placeCamera(4, 4);
        }
        // This selects the second-to-last point of the path of the first vehicle, whose points
        // applyFrameTransform reads.
        applyFrameTransform(game.allVehicles[0].segmentTotal - 1 - 1);
        setState(7);
    }

    /**
     * This reads raceSetup.raceOver, so raceSetup must be non-null before a race is reset.
     */
    private void resetRace() {
        distance = 0;
        lapTime = 0;
        cameraMode = 0;
        blendFactor = 0.0F;
        selectedOption = -1;
        score = 0;
        raceTimer = 0;
        trailLeft = null;
        trailRight = null;
        trailShadow = null;
        segmentCount = 0;
        segmentStart = 0;
        segmentEnd = 0;
        segmentCursor = 0;
        segmentOffset = 0;
        playerRank = 1;
        beatRival = true;
        raceStep = 0;
        timeLimit = 20;
        ghostCar = trackModel = trackData = new Vehicle();
        animationTrack = workVehicle = new Vehicle(false, false, false, false, false, false);
        activeRacer = spareVehicle = new Vehicle(false, false, false, false, false, false);
        trackSections = null;
        tracks = null;
        sectionCount = 0;
        trackCount = 0;
        pauseTimer = 0;
        scrollX = 0;
        scrollY = 0;
        bonusCount = 0;
        lapIndex = 0;
        inputIndex = 0;
        pickupCount = 0;
        // -1 means no pickup is selected yet.
        pickupIndex = -1;
        // After a reset, resuming returns to state 1.
        previousState = 1;
        firstFrame = true;
        elapsed = 0;
        statusText = null;
        raceSetup.raceOver = false;
        // Score thresholds in ascending order. Index 0 is the floor at 0.
        scoreThresholds = new int[6];
        scoreThresholds[0] = 0;
        scoreThresholds[1] = 2500;
        scoreThresholds[2] = 5000;
        scoreThresholds[3] = 8000;
        scoreThresholds[4] = 10000;
        scoreThresholds[5] = 14000;
    }

	private byte[]				assetBuffer;
	private int					camPitch;
	private int					camYaw;
	private Vehicle				animationTrack;
	private boolean				started;
	public short[]				shortBuffer2;
	public int					clock;
	public int					delay;
	public boolean				cameraActive;
	public Vehicle				ghostCar;
	public int[]				packedData;
	public byte[][]				assetData;
	public boolean				secondaryFlag;
	public int					auxValue;
	public String				description;
	
	public final void updateCamera()
	{
		if (!cameraActive)
		{
			return;
		}
		int mode = camMode;
		if (boostTimer > 0)
		{
			mode = 3;
		}
		switch (mode)
		{
			case 0:
				bufferOffset = -200 + baseOffsetX;
				finishOrder = 0 + baseOffsetY;
				baseHeight = -350 + baseOffsetZ;
				camPitch = (int)((((-15 + baseAngle) << 24)) / 360F);
				camYaw = 0;
				break;
			case 1:
				bufferOffset = -50 + baseOffsetX;
				finishOrder = 0 + baseOffsetY;
				baseHeight = 20 + baseOffsetZ;
				camPitch = (int)((((-8 + baseAngle) << 24)) / 360F);
				camYaw = 0;
				break;
			case 2:
				bufferOffset = 0 + baseOffsetX;
				finishOrder = 0 + baseOffsetY;
				baseHeight = 300 + baseOffsetZ;
				camPitch = (int)((((0 + baseAngle) << 24)) / 360F);
				camYaw = 0;
				break;
			case 3:
				bufferOffset = 0 + baseOffsetX;
				finishOrder = 50 + baseOffsetY;
				baseHeight = 0 + baseOffsetZ;
				camPitch = (int)((((0 + baseAngle) << 24)) / 360F);
				camYaw = (int)(((-45 << 24)) / 360F);
				break;
			case 4:
				bufferOffset = 0 + baseOffsetX;
				finishOrder = -50 - baseOffsetY;
				baseHeight = 0 + baseOffsetZ;
				camPitch = (int)((((0 + baseAngle) << 24)) / 360F);
				camYaw = -(int)(((-45 << 24)) / 360F);
				break;
			case 10:
				bufferOffset = -15000;
				finishOrder = 0;
				baseHeight = 400;
				camPitch = 0;
				camYaw = 1631118;
				break;
			case 11:
				bufferOffset = 0;
				baseHeight = -350;
				camPitch = 0;
				camYaw = 1165084;
				finishOrder = -25;
				break;
			default:
				break;
		}
		cameraOffset = bufferOffset;
		heightOffset = finishOrder;
		lastMode = mode;
	}
	
	private void placeCamera(int cameraAngle, int selectedItem)
	{
		game.cameraAngle = cameraAngle;
		game.selectedItem = selectedItem;
		Vehicle probe = new Vehicle(false, false, false, false, false, false);
		game.ghostCar.sampleAt(game.cameraX << 8, -game.cameraY << 8, probe);
		int z = probe.surfaceZ >> 8;
		game.keyCodes[0] = game.cameraX;
		game.keyCodes[1] = game.cameraY;
		game.keyCodes[2] = z;
		game.cameraRot[0] = game.lapCount;
		game.cameraRot[1] = 0;
		game.cameraRot[2] = game.allVehicles[0].heading - 8388608;
	}
	
	private void applyFrameTransform(int frame)
	{
		int base = frame * 5;
		game.bufferOffset = 0;
		game.finishOrder = 0;
		game.baseHeight = 0;
		game.camPitch = 0;
		short[] aset = game.aiLanes;
		game.camYaw = 0;
		Vehicle probe = new Vehicle(false, false, false, false, false, false);
		game.ghostCar.sampleAt(game.allVehicles[0].waypoints[base] << 12, -game.allVehicles[0].waypoints[base + 1] << 12, probe);
		game.keyCodes[0] = game.allVehicles[0].waypoints[base] << 4;
		game.keyCodes[1] = game.allVehicles[0].waypoints[base + 1] << 4;
		game.keyCodes[2] = probe.surfaceZ >> 8;
		game.cameraRot[0] = 0;
		game.cameraRot[1] = 0;
		if (game.selectedItem == 4)
		{
			game.cameraRot[2] = (game.allVehicles[0].waypoints[base + 2] << 8) + 4194304;
		}
		    else
		{
			game.cameraRot[2] = (game.allVehicles[0].waypoints[base + 2] << 8) + 4194304 + 8388608;
		}
	}
	
	private int mulFixed14(int x, int y)
	{
		long product = (long) x * y;
		assertTrue(product >= -2147483648L, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1884, game);
		assertTrue(product <= 2147483647L, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1885, game);
		return x * y >> 14;
	}
	
	private int divFixed14(int x, int y)
	{
		long shifted = (long) x << 14;
		long quotient = shifted / y;
		assertTrue(quotient >= -2147483648L, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1891, game);
		assertTrue(quotient <= 2147483647L, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1892, game);
		return (int) quotient;
	}
	
	private int divFixed22(int x, int y)
	{
		long shifted = (long) x << 22;
		long quotient = shifted / y;
		assertTrue(quotient >= -2147483648L, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1898, game);
		assertTrue(quotient <= 2147483647L, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1899, game);
		return (int) quotient;
	}
	
	public final int lerpSine12(int value)
	{
		value = -value;
		assertTrue(value >= 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 277, game);
		assertTrue(1 + (value >> 12) < 256, "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 278, game);
		return texts[value >> 12] + ((texts[1 + (value >> 12)] - texts[value >> 12]) * (value - (value & 0xFFFFF000))
				>> 12);
	}
	
	public final int lerpSine8(int value)
	{
		value = -value;
		assertTrue(value >= 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 289, game);
		assertTrue(1 + (value >> 8) < 256, "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 290, game);
		return texts[value >> 8] + ((texts[1 + (value >> 8)] - texts[value >> 8]) * (value - (value & 0xFFFFFF00)) >> 8);
	}
	
	private void computeDepths(short[] data, int count)
	{
		int lastX = -1;
		animationTrack.resetQuery();
		int lastY = -1;
		for (int index = 0; index < count; index++)
		{
			if (lastX != animationTrack.queryX || lastY != animationTrack.queryY)
			{
				animationTrack.resetQuery();
			}
			lastX = data[index * 5] << 12;
			lastY = -data[index * 5 + 1] << 12;
			ghostCar.sampleAt(lastX, lastY, animationTrack);
			data[index * 5 + 3] = (short) animationTrack.segmentIndex;
		}
	}
	
	private static void assertAtWithError(int level, String file, int line, String error, GameCanvas3 canvas)
	{
		report("Assert", file + " Line=" + line + " Error: " + error, canvas);
	}
	
	// Index of the last section whose start is at or before position; sections with a negative start are skipped.
	private static int findSegment(short[][] sections, int count, int position)
	{
		if (count != 0)
		{
			if (sections != null)
			{
				if (sections[0] != null)
				{
					int probe = 0;
					int found = 0;
					while (probe < count - 1)
					{
						if (position >= sections[probe][0])
						{
							for (probe = found + 1; sections[probe][0] < 0; ++probe)
							{
							}
							if (position >= sections[probe][0])
							{
								found = probe;
							}
						}
						else
						{
							break;
						}
					}
					return found;
				}
			}
			return -1;
		}
		else
		{
			return -1;
		}
	}
	
	private void updateEngine()
	{
		
		if (activeNode != null)
		{
			activeNode.update();
		}
	}
	
	private synchronized void sendEngineEvent(final int code, final int value)
	{
		if (activeNode != null)
		{
			activeNode.sendEvent(262, 0);
		}
	}
	
	public final synchronized void forwardEvent(final int event)
	{
		if (activeNode != null)
		{
			activeNode.handleEvent(event);
		}
	}
	
	// Two 16-bit values are packed per int; odd positions read the low half.
	public final int getPackedShort(final int base, final int index)
	{
		return (((index + 1) & 0x1) != 0x0) ? (packedData[base + (index + 1 >> 1)] & 0xFFFF) : ((packedData[base + (index + 1 >> 1)] >> 16) & 0xFFFF);
	}
	
	private void readVertexData(short[] data, int count, int assetIndex)
	{
		for (int index = 0; index < count; ++index)
		{
			data[index * 5] = game.readShort(assetIndex);
			data[1 + index * 5] = (short) (-game.readShort(assetIndex));
			data[2 + index * 5] = game.readShort(assetIndex);
			data[3 + index * 5] = -1;
			data[4 + index * 5] = 0;
		}
	}
	
	public static void assertAt(final int level, final String file, final int line, final GameCanvas3 canvas) {
		report("Assert", file + " Line=" + line, canvas);
	}
	
	public static void assertTrue(final boolean condition, final String file, final int line, final GameCanvas3 canvas) {
		if (!condition) {
			report("Assert", file + " Line=" + line, canvas);
		}
	}

	private static void appendToVectors(final Object object, final Vector objectList, final Vector refList) {
		objectList.addElement(object);
		refList.setSize(objectList.size());
	}

	private static Object takeElement(final Vector objectList, final Vector refList, final int index) {
		refList.setElementAt(GameCanvas3.lock, index);
		return objectList.elementAt(index);
	}

	private static Object[] readSection(final Vehicle vehicle, final Vector objectList, final Vector refList) throws IOException {
		final Vector<Object> sectionObjects = new Vector<Object>();
		if (vehicle.readByte() == 0) {
			vehicle.readInt();
			final int sectionDataEnd = vehicle.readInt() + vehicle.offset;
			while (vehicle.offset < sectionDataEnd) {
				sectionObjects.addElement(parseObject(vehicle, objectList, refList, 0, -1, null));
			}
			if (vehicle.offset == sectionDataEnd) {
				vehicle.readInt();
				final Object[] result = new Object[sectionObjects.size()];
				sectionObjects.copyInto(result);
				return result;
			}
			throw new IOException("Read error in readSection, offset!=sectionDataEnd");
		}
		else {
			throw new IOException("Loader currently only supports uncompressed M3G files.");
		}
	}
	
	// Writes a time given in milliseconds as mm:ss.cc, or a placeholder when it is not positive.
	public final void formatTime(int millis)
	{
		if (millis > 0)
		{
			int hundredths = millis / 10 % 100;
			int seconds = millis / 1000 % 60;
			int minutes = millis / 60000;
			if (minutes < 10)
			{
				game.description = "0";
				game.description = game.description + minutes;
			}
			else
			{
				game.description = "" + minutes;
			}
			game.description = game.description + ":";
			if (seconds < 10)
			{
				game.description = game.description + 0;
			}
			game.description = game.description + seconds;
			game.description = game.description + ".";
			if (hundredths < 10)
			{
				game.description = game.description + 0;
			}
			game.description = game.description + hundredths;
			return;
		}
		game.description = "";
		game.description = game.description + "--:--.--";
	}
	
	public final char readChar(final int assetIndex)
	{
		final byte b = assetData[assetIndex][frameCount];
		++frameCount;
		if (b < 0)
		{
			return (char) (b + 256);
		}
		return (char) b;
	}
	
	public final short readShort(final int assetIndex)
	{
		final int low = assetData[assetIndex][frameCount] & 0xFF;
		final int high = assetData[assetIndex][frameCount + 1] & 0xFF;
		frameCount += 2;
		return (short) (low & 0xFF | (high & 0xFF) << 8);
	}
	
	// Maps a character code to the index of its glyph in the game font.
	private int mapCharset(int code) {
		if (code < 0) {
			code += 256;
		}
		if (code >= 32 && code <= 122) {
			return code;
		}
		final int[] array = { 161, 163, 169, 191, 171, 187, 176, 192, 193, 194, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 214, 217, 218, 219, 220, 223, 224, 225, 226, 228, 231, 232, 233, 234, 235, 236, 237, 238, 239, 241, 242, 243, 32, 46, 170, 246, 249, 250, 251, 252, 8364, 8220, 8222, 39, 244 };
		for (int i = 0; i < array.length; ++i) {
			if (array[i] < 0) {
				array[i] += 256;
			}
			if (code == array[i]) {
				return i + 123;
			}
		}
		switch (code) {
		case 160: {
			return 169;
		}
		case 28: {
			return 178;
		}
		case 30: {
			return 179;
		}
		case 186: {
			return this.mapCharset(176);
		}
		case 246: {
			return 172;
		}
		case 228: {
			return 155;
		}
		case 241: {
			return 166;
		}
		case 233: {
			return 159;
		}
		case 231: {
			return 157;
		}
		case 235: {
			return 161;
		}
		case 255: {
			return 1;
		}
		case 172: {
			return this.mapCharset(8364);
		}
		case 150:
		case 8211: {
			return this.mapCharset(45);
		}
		case 95:
		case 133: {
			return this.mapCharset(95);
		}
		case 145:
		case 146: {
			return this.mapCharset(39);
		}
		case 147:
		case 148:
		case 8220:
		case 8221: {
			return this.mapCharset(34);
		}
		case 65279: {
			return this.mapCharset(32);
		}
		default: {
			return this.mapCharset(63);
		}
		}
	}

	public static int times117(final int value) {
		return value * 117;
	}

	// Translates a device key code into its bit in the key masks.
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case 48: {
			return 65536;
		}
		case 49: {
			return 131072;
		}
		case 50: {
			return 262144;
		}
		case 51: {
			return 524288;
		}
		case 52: {
			return 1048576;
		}
		case 53: {
			return 2097152;
		}
		case 54: {
			return 4194304;
		}
		case 55: {
			return 8388608;
		}
		case 56: {
			return 16777216;
		}
		case 57: {
			return 33554432;
		}
		case -8: {
			return 1024;
		}
		case -1: {
			return 1;
		}
		case -2: {
			return 2;
		}
		case -3: {
			return 4;
		}
		case -4: {
			return 8;
		}
		case 42: {
			return 32;
		}
		case -6: {
			return 128;
		}
		case 35: {
			return 16;
		}
		case -5: {
			return 256;
		}
		case -7: {
			return 64;
		}
		default: {
			return 0;
		}
		}
	}
	
	public final int sineLookup(final int angle)
	{
		return shortBuffer2[angle & 0xFF];
	}
	
	public final int cosLookup(final int angle)
	{
		return shortBuffer2[angle + 64 & 0xFF];
	}
	
	public final int sineInterp(final int angle)
	{
		return shortBuffer2[angle >> 8 & 0xFF] + ((shortBuffer2[1 + (angle >> 8) & 0xFF] - shortBuffer2[(angle >> 8) & 0xFF]) * (angle - (angle & 0xFFFFFF00)) >> 8);
	}

	// Interpolates across three 16-bit wrapping angles, taking the short way round at each step.
	private static int lerpWrap3(int start, int mid, int end, final int weightEnd, final int weightMid) {
		if (start >= mid) {
			if (start > mid) {
				while (start - mid > 32768) {
					mid += 65536;
				}
			}
		}
		else {
			while (mid - start > 32768) {
				mid -= 65536;
			}
		}
		if (mid >= end) {
			if (mid > end) {
				while (mid - end > 32768) {
					end += 65536;
				}
			}
		}
		else {
			while (end - mid > 32768) {
				end -= 65536;
			}
		}
		return start + ((mid - start) * weightMid >> 16) + ((end - mid) * weightEnd >> 16);
	}

	// Interpolates between two 16-bit wrapping angles, taking the short way round.
	private static int lerpWrap(final int from, int to, final int t) {
		if (from >= to) {
			if (from > to) {
				while (from - to > 32768) {
					to += 65536;
				}
			}
		}
		else {
			while (to - from > 32768) {
				to -= 65536;
			}
		}
		return from + ((to - from) * t >> 16);
	}

	public final void start() {
		this.startTime = System.currentTimeMillis();
		System.currentTimeMillis();
		if (this.gameThread != null) {
			return;
		}
		this.started = false;
		this.loading = true;
		this.setFullScreenMode(true);
		Display display = Bundlet.getDisplay(GameCanvas3.bundlet);
		FastFurious53D.currentDisplayable = this;
		display.setCurrent(this);
		(this.gameThread = new Thread(this)).start();
	}

	private boolean findPlteChunk(final int unused, final int[] result) {
		for (int i = 0; i < this.assetLength; ++i) {
			if (this.assetBuffer[i] == 80 && this.assetBuffer[i + 1] == 76 && this.assetBuffer[i + 2] == 84 && this.assetBuffer[i + 3] == 69) {
				result[0] = i;
				result[1] = ((this.assetBuffer[i - 4] & 0xFF) << 24) + ((this.assetBuffer[i - 3] & 0xFF) << 16) + ((this.assetBuffer[i - 2] & 0xFF) << 8) + (this.assetBuffer[i - 1] & 0xFF) + 4;
				return true;
			}
		}
		return false;
	}
	
	public final synchronized void keyReleased(final int keyCode)
	{
		final int keyCodeToMask = keyCodeToMask(keyCode);
		if (keyCodeToMask != 0)
		{
			releasedKeys |= keyCodeToMask;
		}
	}
	
	public final synchronized void keyPressed(final int keyCode)
	{
		int keyCodeToMask = 0;
		if ((keyCode & 0xFFFF0) != 0x90000)
		{
			keyCodeToMask = keyCodeToMask(keyCode);
		}
		if (keyCodeToMask != 0)
		{
			pressedKeys |= keyCodeToMask;
		}
	}

    public Vehicle[] audioHandlers;
    private int songCache;
    public boolean musicOn;
    public int inputFlags;
    public int adTimer;
    public String message;
    public short[] tableA;
    public short[] tableB;
    public short[] tableC;
    public int selection;
    public Transform transform;
    public int cameraX;
    public int cameraY;
    public int audioState;
    public int shakeTimer;
    public int[] assetTable;
    public int cacheIndex;
    public int cameraDelay;
    public int nearestNode;
    public int[][] lookupTable;
    private Image[] altImages;
    private int[] counters;
    private int crcReady;
    private int nodeCount;
    private int[] nodePositions;
    private int[] comboKeys;
    private int[][] comboTable;

    public GameCanvas3(boolean fullscreen) {
        this(false, false);
    }

    public GameCanvas3(boolean fullscreen, boolean unused) {}

    public GameCanvas3(FastFurious53D midlet) {
        this();
        this.images = new Image[24];
        this.assetData = new byte[13][];
        this.dataOffset = -1;
        this.altImages = new Image[24];
        this.counters = new int[5];
        this.description = "";
        this.activeNode = null;
        this.crcTable = new long[256];
        this.crcReady = 0;
        this.random = new Random(System.currentTimeMillis());
        int[] spFrontOffsets = {3, 7, 8, 5};
        int[] spFrontWidths = {-1, 3, 3, -1};
        int[] spFrontHeights = {500, 3200, 20000, 90000};
        int[][] spEngines = {{150, 125, 100, 75}, {1000, 750, 500, 250}, {3000, 2750, 2400, 2000}, {5000, 4200, 3700, 3000}};
        int[] spBodies = {50, 35, 25, 15};
        int[][] spRpms = {{300000, 350000, 420000, 550000}, {570000, 600000, 750000, 800000}, {1000000, 1200000, 1500000, 1800000}, {2200000, 3300000, 6000000, 8000000}};
        this.comboKeys = new int[]{16};
        this.comboBuffer = new int[5];
        this.comboTable = new int[][]{{4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1}, {33554432, 1048576, 4194304, 131072, -1}, {524288, 524288, 16777216, 1048576, -1}, {1048576, 262144, 8388608, 16777216, -1}, {262144, 4194304, 8388608, 8388608, -1}, {524288, 8388608, 524288, 33554432, -1}, {16777216, 1048576, 4194304, 524288, -1}, {4194304, 262144, 8388608, 8388608, -1}, {16777216, 4194304, 16777216, 8388608, -1}, {262144, 65536, 65536, 2097152, -1}, {8388608, 8388608, 524288, 16777216, -1}, {33554432, 1048576, 4194304, 262144, -1}, {33554432, 1048576, 4194304, 524288, -1}, {33554432, 1048576, 4194304, 1048576, -1}, {33554432, 1048576, 4194304, 8388608, -1}, {33554432, 1048576, 4194304, 16777216, -1}, {2097152, 16777216, 4194304, 8388608, -1}, {524288, 8388608, 8388608, 16777216, -1}, {524288, 524288, 262144, 1048576, -1}, {262144, 65536, 65536, 4194304, -1}, {1048576, 262144, 8388608, 262144, -1}, {8388608, 262144, 262144, 4194304, -1}, {262144, 8388608, 8388608, 1048576, -1}, {8388608, 4194304, 8388608, 524288, -1}, {524288, 8388608, 524288, 16777216, -1}, {16777216, 8388608, 2097152, 4194304, -1}};
        this.rendering = false;
        bundlet = midlet;
        assertTrue(this.isDoubleBuffered(), "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\thegamej2me.hpp", 196, this.game);
        this.loading = false;
        this.game = this;
    }

    /** Reads a big-endian int from the given offset. */
    public static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xff before shifting so that sign extension of negative bytes
        // cannot corrupt the higher bits. For example, bytes 00 00 01 FF give 511.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * Reads the int that starts four bytes after offset, which is the second int of a pair.
     */
    public static int readSecondInt(byte[] data, int offset) {
        return readInt(data, offset + 4);
    }

    /** Scaled step from one value toward another, at least one unit unless the values are equal. */
    public static int scaledStep(int from, int to, float factor) {
        // Differences within ±0.001 count as equal and give no step.
        float diff = to - from;
        if (diff < 0.001F && diff > -0.001F) {
            return 0;
        }
        float step = diff * factor;
        // A scaled step whose magnitude is at most 1 is forced to ±1 by the sign of the
        // difference, so the value always moves at least one unit toward the target. Larger steps
        // are truncated toward zero, so diff 10 with factor 0.25 gives 2.
        if (!(step > 1.0F) && !(step < -1.0F)) {
            if (diff < 0.0F) {
                return -1;
            }
            return 1;
        }
        return (int) step;
    }

    /**
     * Returns end when c does not occur in [start, end). The caller must keep end at or below
     * s.length().
     */
    public static int findChar(String s, int start, int end, char c) {
        for (; start < end && s.charAt(start) != c; start++) {}
        return start;
    }

    private void setSelection(int offset, int[] indices) {
        this.dataOffset = offset;
        this.indices = indices;
    }

    private void updateVisibility() {
        boolean z = this.activeRacer.routeIndex != -1;
        int minDist = 9999999;
        assertTrue(z, "c:\\mobiledevelopment\\ff53d\\src\\game_state_play_share.hpp", 1188, this.game);
        // Positions are shifted down 15 bits and offset by 8 so they match the grid units of
        // nodePositions. Z uses the negated cameraY.
        int playerX = (this.cameraX >> 15) + 8;
        int playerZ = (-this.cameraY >> 15) + 8;
        // Finds the nearest node by squared distance. An exact hit (distance 0) ends the search at
        // once. If nodeCount is 0, nearestNode keeps its previous value.
        for (int i = 0; i < this.nodeCount; i++) {
            int dx = playerX - this.nodePositions[i << 1];
            int dy = playerZ - this.nodePositions[(i << 1) + 1];
            int dist = (dx * dx) + (dy * dy);
            if (dist == 0) {
                this.nearestNode = i;
                break;
            } else if (dist < minDist) {
                this.nearestNode = i;
                minDist = dist;
            }
        }
        int heading = this.heading + this.camYaw >> 16;
        // Sets one bit per 16-unit heading sector for the heading itself and the headings 11 and
        // 22 units to either side, masked to 0..15, so up to five of the sixteen sectors are
        // marked. For example, heading 40 marks sectors 2, 1, 3, 1 and 3, which gives the mask
        // 0b1110.
        this.cacheIndex = (1 << ((heading >> 4) & 15)) | (1 << (((heading - 11) >> 4) & 15)) | (1 << (((heading + 11) >> 4) & 15)) | (1 << (((heading - 22) >> 4) & 15)) | (1 << (((heading + 22) >> 4) & 15));
        GameCanvas3 canvas = this.game;
        // Below 142 elapsed units cameraDelay grows up to the length of the nearest node's lookup
        // row. Above 142 it shrinks, but never below 12. At exactly 142 it is left unchanged.
        if (canvas.elapsedTime < 142) {
            if (canvas.cameraDelay < canvas.lookupTable[canvas.game.nearestNode].length) {
                canvas.cameraDelay++;
                return;
            }
        } else if (canvas.elapsedTime > 142 && canvas.cameraDelay > 12) {
            canvas.cameraDelay--;
        }
    }

    private void startSession(boolean isResume) {
        this.colorIndex = (byte) 0;
        this.counter = (short) 0;
        // A resume, or a call made while busy, only resets colorIndex and counter. Any exception
        // thrown during start-up is swallowed.
        if (!isResume && !this.busy) {
            try {
                this.colorIndex = (byte) 0;
                this.counter = (short) 0;
                // When flag bit 8192 is clear, the engine is started and event 262 is sent. When
                // it is set, the game exits unless gameState is 8.
                if ((this.modeFlags & 8192) == 0) {
                    updateEngine();
                    this.clamped = true;
                    sendEngineEvent(262, 0);
                    forwardEvent(262);
                    return;
                }
                if (this.gameState != 8) {
                    requestPause();
                }
            } catch (Exception e) {
            }
        }
    }

    private void syncAudio() {
        for (int i = 0; i < 10; i++) {
            this.audioHandlers[i].keyState = this.game.keyDown[i];
        }
        if (this.gameState != 3) {
            this.game.setState(this.game.selectedItem);
        }
        this.scene.display.setEnabled(false);
    }

    private void resumeMusic() {
        try {
            forwardEvent(259);
            if (this.difficulty > 0) {
                routeCommand(262);
                // Flag bit 4096 chooses between playing once and looping. Nothing plays unless
                // difficulty is positive.
                if ((this.modeFlags & 4096) == 0) {
                    this.game.playLooping(262);
                } else {
                    this.game.playOnce(262);
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean canInteract() {
        // Interaction is blocked only while inputMode is 2 and menuIndex is in 1..5. In any other
        // combination it is allowed.
        if (this.inputMode != 2 || !(this.menuIndex == 1 || this.menuIndex == 5 || this.menuIndex == 2 || this.menuIndex == 3 || this.menuIndex == 4)) {
            return true;
        }
        return false;
    }

    /**
     * Only level 0 and level 4 have files. Any other level asserts and returns null.
     */
    private String getLevelFileName(int levelNum) {
        // 3 and 7 are the intro and outro of a race with chasers (placeCamera(3, 1), (7, 4)):
        // they play the same cut-scenes.
        switch (levelNum) {
            case 0:
            case 3:
                return "Intro_Race.nrf";
            case 4:
            case 7:
                return "Outro_Race.nrf";
            default:
                assertAt(0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 3090, this.game);
                return null;
        }
    }

    private void resetFocus() {
        this.selection = -1;
        this.soundOn = false;
    }

    public final void loadAssetSet(int handle) {
        setSelection(0, null);
        int i = 0;
        // The entry after the handle points at a list header whose high 16 bits hold the number of
        // assets in the list.
        short assets = (short) (this.game.assetTable[handle + 1] & 0xffff);
        short assetCount = (short) (this.game.assetTable[assets] >> 16);
        while (i < assetCount) {
            int index = getPackedShort(assets, i);
            // Packs the high half and low half of the entry and the high half of the next entry
            // into one selector value. The low half is shifted by only 8 bits, so its upper byte
            // overlaps the first field.
            int packed = (short) (this.game.assetTable[index] >> 16) << 16 | (short) (this.game.assetTable[index] & 0xffff) << 8 | (short) (this.game.assetTable[index + 1] >> 16);
            // The selection has to be set before each loadImage call, because it is read while the
            // image loads. It is cleared to -1 once every asset is loaded.
            setSelection(0, new int[]{packed});
            i++;
            loadImage((short) (this.game.assetTable[index + 1] & 0xffff), false);
        }
        setSelection(-1, null);
    }

    public final void releaseAssets(int handle) {
        int i = 0;
        short assets = (short) (this.game.assetTable[handle + 1] & 0xffff);
        short assetCount = (short) (this.game.assetTable[assets] >> 16);
        while (i < assetCount) {
            // The +1 points at the second word of each entry, whose low half is the image handle
            // to release.
            int index = getPackedShort(assets, i) + 1;
            releaseImage((short) (this.game.assetTable[index] & 0xffff));
            i++;
            setSelection(-1, null);
        }
    }

    public final void releaseAsset(int handle) {
        short offset = (short) (this.game.assetTable[handle + 1] & 0xffff);
        // The low 16 bits hold the reference count, and the high 16 bits hold the assetData slot.
        // When the count drops to zero, the data array is dropped and a collection is requested.
        int value = (short) (this.game.assetTable[offset] & 0xffff);
        boolean z = value != 0;
        value--;
        assertTrue(z, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1351, this.game);
        if (value == 0) {
            short dataId = (short) (this.game.assetTable[offset] >> 16);
            z = this.assetData[dataId] != null;
            assertTrue(z, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1356, this.game);
            this.assetData[dataId] = null;
            System.gc();
        }
        // the low 16 bits of an entry hold its reference count
        this.game.assetTable[offset] = this.game.assetTable[offset] & ~0xffff | value;
    }

    public final void loadDataAsset(int handle) {
        try {
            short offset = (short) (this.game.assetTable[handle + 1] & 0xffff);
            short value = (short) (this.game.assetTable[offset] & 0xffff);
            boolean z = value >= 0;
            int value2 = value + 1;
            assertTrue(z, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1315, this.game);
            // The archive file is read only on the first reference. It is a stream of one length
            // int followed by that many bytes, loaded from "/<id>.dat". Later calls only raise the
            // count.
            if (0 == value) {
                short archiveId = (short) (this.game.assetTable[offset] >> 16);
                z = this.assetData[archiveId] == null;
                assertTrue(z, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1320, this.game);
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + Integer.toString(archiveId) + ".dat"));
                this.assetData[archiveId] = new byte[dis.readInt()];
                dis.readFully(this.assetData[archiveId]);
                dis.close();
            }
            this.game.assetTable[offset] = this.game.assetTable[offset] & ~0xffff | value2;
        } catch (Throwable th) {
            // Any I/O or assertion failure is rethrown unchecked. Because the count is written
            // back only after a successful read, a failed load leaves the count unchanged.
            throw rethrow(th);
        }
    }

    public final int getAssetValue(int handle) {
        try {
            // This adds a reference to the data asset every time it is called, so each call needs
            // a matching releaseAsset. It returns -1 if loading fails.
            loadDataAsset(handle);
            short offset = (short) (this.game.assetTable[handle + 1] & 0xffff);
            short value = (short) (this.game.assetTable[offset] >> 16);
            this.frameCount = this.game.assetTable[handle];
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public final void stopAllChannels() {
        Vehicle audioNode = this.activeNode;
        if (!audioNode.audioDisabled) {
            audioNode.playing = false;
            // Each of the three channels is stopped, deallocated and closed before it is cleared.
            // A failure on one channel is ignored and the loop moves on to the rest.
            for (int i = 0; i < 3; i++) {
                if (audioNode.channels[i] != null) {
                    try {
                        audioNode.channels[i].player.stop();
                        audioNode.channels[i].player.removePlayerListener(audioNode);
                        audioNode.channels[i].player.deallocate();
                        audioNode.channels[i].player.close();
                        audioNode.channels[i].player = null;
                        audioNode.channels[i].state = 0;
                        audioNode.channels[i] = null;
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    public final synchronized void playLooping(int handle) {
        Vehicle audioNode = this.activeNode;
        if (!audioNode.audioDisabled) {
            // Always plays sound 262 whatever handle is passed in. All other channels are stopped
            // first so that only one sound plays at a time.
            Player audioPlayer = audioNode.findPlayer(262);
            if (audioPlayer == null) {
                audioPlayer = audioNode.loadPlayer(262);
                if (audioPlayer == null) {
                    return;
                }
            }
            try {
                for (int i2 = 0; i2 < 3; i2++) {
                    if (audioNode.channels[i2] != null) {
                        audioNode.stopPlayer(audioNode.channels[i2].player);
                    }
                }
                // A loop count of -1 repeats the sound without end, and 1 plays it a single time.
                audioPlayer.setLoopCount(-1);
                audioPlayer.start();
                audioNode.playing = true;
            } catch (Throwable th) {
            }
        }
    }

    public final synchronized void playOnce(int handle) {
        // A difficulty of 0 mutes one-shot sounds. difficulty is the value that setVolume stores.
        if (this.game.difficulty != 0) {
            Vehicle audioNode = this.activeNode;
            if (!audioNode.audioDisabled) {
                int maxSounds = audioNode.settings.maxSounds;
                Player audioPlayer = audioNode.findPlayer(handle);
                if (audioPlayer == null) {
                    audioPlayer = audioNode.loadPlayer(handle);
                    if (audioPlayer == null) {
                        return;
                    }
                }
                try {
                    for (int i2 = 0; i2 < 3; i2++) {
                        if (audioNode.channels[i2] != null) {
                            audioNode.stopPlayer(audioNode.channels[i2].player);
                        }
                    }
                    audioPlayer.setLoopCount(1);
                    audioPlayer.start();
                    audioNode.playing = true;
                } catch (Throwable th) {
                }
            }
        }
    }

    public final void drawClippedImage(int imageIndex, int dx, int dy, int x, int y, int width, int height, boolean unused) {
        // Clips the destination rectangle to x in [0, clipWidth) and y in [clipY,
        // clipY+clipHeight). Nothing is drawn if the result is empty or the image slot is null.
        if (x < 0) {
            width -= 0 - x;
            x = 0;
        }
        if (x + width > 0 + this.clipWidth) {
            width = (0 + this.clipWidth) - x;
        }
        if (y < this.clipY) {
            height -= this.clipY - y;
            y = this.clipY;
        }
        if (y + height > this.clipY + this.clipHeight) {
            height = (this.clipY + this.clipHeight) - y;
        }
        if (width > 0 && height > 0) {
            graphics.setClip(x, y, width, height);
            if (this.images[imageIndex] != null) {
                // The anchor value 20 is TOP|LEFT, so (dx, dy) is the top-left corner of the whole
                // image and the clip picks out the frame.
                graphics.drawImage(this.images[imageIndex], dx, dy, 20);
            }
        }
    }

    public final int getFrameWidth(int handle) {
        return (short) (this.game.assetTable[handle + 1] >> 16);
    }

    public final int getFrameHeight(int handle) {
        return (short) (this.game.assetTable[handle + 1] & 0xffff);
    }

    public final void drawSprite(int handle, int x, int y) {
        // Word 0 of a sprite record holds its x and y offsets, and word 1 holds the frame width
        // and height. Word 2 low and word 3 high hold the source position inside the sheet, which
        // is subtracted so that the frame lands at the offset point.
        int array_base = x + ((short) (this.game.assetTable[handle] >> 16));
        int array_height = y + ((short) (this.game.assetTable[handle] & 0xffff));
        int array_width = getFrameWidth(handle);
        int array_desc = getFrameHeight(handle);
        int draw_x = array_base - ((short) (this.game.assetTable[handle + 2] & 0xffff));
        int draw_y = array_height - ((short) (this.game.assetTable[handle + 3] >> 16));
        short image_idx = (short) (this.game.assetTable[handle + 2] >> 16);
        drawClippedImage((short) (this.game.assetTable[image_idx] >> 16), draw_x, draw_y, array_base, array_height, array_width, array_desc, false);
    }

    public final void drawCentered(int x, int y) {
        // Sprite 200 is centred horizontally on x. Its top edge is at y.
        drawSprite(200, x - (getFrameWidth(200) >> 1), y);
    }

    public final void releaseImage(int handle) {
        boolean equal;
        short ref_ptr_setup = (short) (this.game.assetTable[handle + 2] >> 16);
        // The reference count can never go below 0. The image slot is cleared only on the
        // transition from 1 to 0.
        int ref_count_ptr = (short) (this.game.assetTable[ref_ptr_setup] & 0xffff) - 1;
        short ref_id = (short) (this.game.assetTable[ref_ptr_setup] >> 16);
        if (ref_count_ptr == 0) {
            equal = this.images[ref_id] != null;
            assertTrue(equal, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1184, this.game);
            this.images[ref_id] = null;
        }
        if (ref_count_ptr < 0) {
            ref_count_ptr = 0;
        }
        this.game.assetTable[ref_ptr_setup] = this.game.assetTable[ref_ptr_setup] & ~0xffff | ref_count_ptr;
    }

    public final void loadImage(int handle, boolean isSetup) {
        short ref_base_ptr = (short) (this.game.assetTable[handle + 2] >> 16);
        short count_ref_ptr = (short) (this.game.assetTable[ref_base_ptr] & 0xffff);
        short ref_id = (short) (this.game.assetTable[ref_base_ptr] >> 16);
        short img_id = (short) (this.game.assetTable[ref_base_ptr + 1] & 0xffff);
        boolean equal = count_ref_ptr >= 0;
        assertTrue(equal, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1030, this.game);
        int newCount = count_ref_ptr + 1;
        // The PNG file is decoded only for the first reference. After that only the count rises.
        if (0 == count_ref_ptr) {
            loadPng("/" + Integer.toString(img_id) + ".png", ref_id, false);
            if (0 != 0) {
                loadPng("/f/" + Integer.toString(img_id) + ".png", ref_id, true);
            }
        }
        this.game.assetTable[ref_base_ptr] = this.game.assetTable[ref_base_ptr] & ~0xffff | newCount;
    }

    public final void drawArrow(int x, int y) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 174, 64);
        graphics.drawLine(12, y, 12, y);
        graphics.drawLine(11, y + 1, 12, y + 1);
        graphics.drawLine(10, y + 2, 12, y + 2);
        graphics.drawLine(11, y + 3, 12, y + 3);
        graphics.drawLine(12, y + 4, 12, y + 4);
    }

    public final void drawMarker(int x, int y) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(255, 174, 64);
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x, y + 1, x + 1, y + 1);
        graphics.drawLine(x, y + 2, x + 2, y + 2);
        graphics.drawLine(x, y + 3, x + 1, y + 3);
        graphics.drawLine(x, y + 4, x, y + 4);
    }

    public final synchronized boolean isChannelPlaying(int id) {
        return this.activeNode.playing;
    }

    public final void clearPending() {
        this.adTimer = 0;
        this.columnIndex = -1;
        this.message = null;
    }

    public final void stopSound(int id) {
        Vehicle audioNode = this.activeNode;
        if (262 == -1) {
            audioNode.stopAll();
            return;
        }
        Player audioPlayer = audioNode.findPlayer(262);
        try {
            if (audioPlayer != null) {
                audioNode.stopPlayer(audioPlayer);
            }
        } catch (Throwable th) {
        }
    }

    public final void setMode(int mode) {
        // Resources are kept only when both flag bits 2048 and 4096 are set. In every other case
        // they are cleared before the new mode is handled.
        if ((this.modeFlags & 6144) != 6144) {
            unloadMode();
        }
        System.gc();
        this.modeFlags = mode;
        loadMode();
    }

    public final void setVolume(int volume) {
        this.difficulty = volume;
        if (volume <= 0) {
            this.complete = false;
        } else {
            this.complete = true;
        }
    }

    public final int nextRandom() {
        return this.random.nextInt();
    }

    public final void refreshDisplay() {
        repaint();
        serviceRepaints();
    }

    public final void saveSettings() {
        int[] iArr = new int[28];
        iArr[0] = 51;
        int i = this.complete ? 1 : 0;
        iArr[1] = i;
        iArr[2] = this.difficulty;
        iArr[3] = this.selection;
        i = this.soundOn ? 1 : 0;
        iArr[4] = i;
        i = this.musicOn ? 1 : 0;
        iArr[5] = i;
        assertTrue(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 179, this.game);
        // Only the first six values are saved, each as 4 big-endian bytes, giving 24 bytes in all.
        // Record 1 is created on the first save and overwritten after that. Storage errors are
        // ignored.
        byte[] bArr = new byte[24];
        for (int i2 = 0; i2 < 6; i2++) {
            int val = iArr[i2];
            int start = i2 << 2;
            bArr[start] = (byte) (val >> 24);
            bArr[start + 1] = (byte) (val >> 16);
            bArr[start + 2] = (byte) (val >> 8);
            bArr[start + 3] = (byte) val;
        }
        try {
            String recordStoreName = new StringBuffer().append("FastFurious53D").append("config").toString();
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bArr, 0, bArr.length);
            } else {
                rs.setRecord(1, bArr, 0, bArr.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void applyVolume(boolean isMaxVolume) {
        Vehicle audioNode = this.activeNode;
        // Maps a settings volume of 0..5 to a VolumeControl level of 0..100, so 3 gives 60.
        int newVolume = audioNode.settings.volume * 100 / 5;
        for (int i = 0; i < 3; i++) {
            if (audioNode.channels[i] != null) {
                ((VolumeControl) ((Controllable) audioNode.channels[i].player).getControl("VolumeControl")).setLevel(newVolume);
            }
        }
    }

    private int[] cameraRot;
    private int camY;
    private int camAngle;
    private float blendWeight;
    private int finishIndex;
    private int parentCount;
    private short[] animCounts;
    private short[][][] animFrames;
    private short entityCount;
    private short[][] entityParams;
    private short[][][][] entityFrames;
    private int[] faceNormals;
    private int[] faceColors;
    private int[] faceUvs;
    private float[] floatMatrix;
    public float bankAngle;
    public boolean catalogEnabled;
    public String catalogUrl;
    public Vehicle carS;
    public Vehicle carY;
    public Vehicle[] allVehicles;

    /**
     * Prints every report first. Before startup it only prints; after that it shows one TextBox
     * and sets isPaused, so later reports never replace the first box.
     */
    private static void report(String tag, String text, GameCanvas3 game) {
        String message;
        System.out.println("**** REPORT:" + tag + " = " + text);
        if (!appStarted) {
            System.out.println(tag.concat(text));
            return;
        }
        if (!isPaused) {
            if (debugEnabled) {
                long totalMemory = Runtime.getRuntime().totalMemory();
                long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
                text = text + "\nTotal Memory: " + totalMemory;
                text = text + "\nUsed Memory: " + usedMemory;
                message = text;
            } else {
                // Without debug, the box shows a localized text (slot 80) when it is loaded, or
                // "ERROR!" when it is not.
                tag = "";
                message = game != null && game.aiCar != null && game.aiCar.texts != null && game.aiCar.texts[80] != null ? game.aiCar.texts[80] : "ERROR!";
            }
            TextBox textBox = new TextBox(tag, message, 1000, 131072);
            Display display = Bundlet.getDisplay(bundlet);
            FastFurious53D.currentDisplayable = textBox;
            display.setCurrent(textBox);
            isPaused = true;
        }
    }

    /**
     * True only when the app property is exactly "Y". A missing property counts as off.
     */
    public final boolean isUnityDemoMode() {
        if (bundlet.getAppProperty("UNITYDEMOMODE") != null && bundlet.getAppProperty("UNITYDEMOMODE").equals("Y")) {
            return true;
        }
        return false;
    }

    public final void drawCentered2(int x, int y) {
        // Shifts x left by half the sprite width so that x marks the sprite's horizontal centre.
        this.drawSprite(188, x - (getFrameWidth(188) >> 1), y);
    }

    /**
     * The message lasts 1500 clock units. force is not read here.
     */
    private void setMessage(String message, boolean force) {
        this.adTimer = this.clock + 1500;
        this.columnIndex = -1;
        this.message = message;
    }

    /**
     * Reads the canvas size again instead of using the arguments.
     */
    public final void sizeChanged(int width, int height) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    /**
     * Stores only the clip area for fillRect. index is ignored.
     */
    public final void setViewport(int index, int clipY, int clipWidth, int clipHeight) {
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        // The clip is reset on every call because other drawing may have changed the shared
        // Graphics clip. It always starts at x 0.
        graphics.setClip(0, this.clipY, this.clipWidth, this.clipHeight);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Returns the direction of (dx, dy) in 24-bit units, using a rational arctangent approximation
     * on the ratio of the smaller to the larger component. The ratio stays within ±65536, which
     * the asserts check.
     */
    public final int angleOf(int dx, int dy) {
        int angle;
        if ((float) dy != 0.0f) {
            if (Math.abs(dx) <= Math.abs(dy)) {
                int ratio = divFixed14(dx, dy);
                assertTrue(ratio <= 65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1931, this.game);
                assertTrue(ratio >= -65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1932, this.game);
                // The ratio form works only while |ratio| <= 1. A negative dy moves the result to
                // the opposite half turn.
                angle = divFixed22(ratio, 25750 + mulFixed14(7209, mulFixed14(ratio, ratio)));
                if (dy < 0) {
                    if (dx >= 0) {
                        angle += 8388608;
                    } else {
                        angle -= 8388608;
                    }
                }
            } else {
                int ratio = divFixed14(dy, dx);
                assertTrue(ratio <= 65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1944, this.game);
                assertTrue(ratio >= -65536, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1945, this.game);
                // Here |dx| > |dy|, so the ratio is inverted and the result taken from a quarter
                // turn.
                angle = 4194304 - divFixed22(ratio, 25750 + mulFixed14(7209, mulFixed14(ratio, ratio)));
                if (dx < 0) {
                    if (dy >= 0) {
                        angle -= 8388608;
                    } else {
                        angle -= 8388608;
                    }
                }
            }
        } else {
            // When dy is 0 the direction is exactly plus or minus a quarter turn, or 0 when dx is
            // also 0.
            if ((float) dx > 0.0f) {
                return 4194304;
            }
            if ((float) dx != 0.0f) {
                return -4194304;
            }
            return 0;
        }
        return angle;
    }

    public final String mapChars(String s) {
        int len;
        char[] chars = s.toCharArray();
        // Maps each char in place. The length of the result never changes.
        for (int i = 0; i < (len = s.length()); i++) {
            chars[i] = (char)mapCharset(chars[i]);
        }
        String s2 = new String(chars);
        return s2;
    }

    /**
     * Places the chase camera each frame and eases heading2 toward the car heading. Does nothing
     * unless cameraActive.
     */
    private void updateTarget(int steer) {
        if (this.cameraActive) {
            int dx;
            int dy;
            int dist;
            // Each fixed camera uses 4 ints in boneIndices: slots 1 and 2 are x and z, slot 3 is
            // height. Deltas are shifted by 4 before squaring so the sum stays within int range.
            if (this.boneIndices != null) {
                int minIndex = -1;
                int minDist = 999999999;
                for (int m = 0; m < this.parentCount; ++m) {
                    dx = this.boneIndices[(m << 2) + 1] - this.racers[0].worldX >> 4;
                    dy = this.boneIndices[(m << 2) + 2] - this.racers[0].worldZ >> 4;
                    dist = dx * dx + dy * dy;
                    if (dist >= minDist) continue;
                    minDist = dist;
                    minIndex = m;
                }
                // Inside the radius, switches to the nearest fixed camera (mode 2), which looks at
                // the car. finishIndex saves the previous mode only once, so repeated frames don't
                // overwrite it with 2.
                if (minDist < 400000) {
                    this.cameraX = this.boneIndices[(minIndex << 2) + 1];
                    this.cameraY = this.boneIndices[(minIndex << 2) + 2];
                    this.camY = this.boneIndices[(minIndex << 2) + 3];
                    dx = this.cameraX - this.racers[0].worldX >> 4;
                    dy = this.cameraY - this.racers[0].worldZ >> 4;
                    this.camAngle = this.game.angleOf(dx, dy) & 0xFFFFFF;
                    this.heading2 = this.camAngle;
                    // A nonzero bankAngle marks trackside camera mode. It also widens the FOV by
                    // -60 in positionCamera.
                    this.bankAngle = -60.0f;
                    if (this.finishIndex == -1) {
                        this.finishIndex = this.camMode;
                    }
                    this.camMode = 2;
                    this.updateCamera();
                    return;
                }
                // Leaving the radius restores the saved mode and clears the marker.
                if (this.bankAngle != 0.0f) {
                    this.camMode = this.finishIndex;
                    this.finishIndex = -1;
                    this.updateCamera();
                }
                this.bankAngle = 0.0f;
            }
            this.cameraX = this.racers[0].worldX;
            this.cameraY = this.racers[0].worldZ;
            this.camY = this.racers[0].px;
            this.camAngle = this.racers[0].heading;
            if (this.gameState == 5) {
                // In state 5 the camera looks a quarter turn off heading2.
                this.camAngle = this.heading2 + 1048576;
            }
            Vehicle[] pieces = this.racers[0].parts;
            // velocity-based heading, switched off
            if (0 != 0 && this.game.lastMode != 2) {
                this.camAngle = this.racers[0].velX == 0 && this.racers[0].velZ == 0 ? this.racers[0].heading : this.angleOf(-this.racers[0].velX, -this.racers[0].velZ) & 0xFFFFFF;
            }
            // In state 4 the camera is placed at the first vehicle's start pose, turned half
            // round, with its height taken from the ground under that point.
            if (this.gameState == 4) {
                Vehicle probe = new Vehicle(false, false, false, false, false, false);
                this.ghostCar.queryGround(this.allVehicles[0].startPose[0] << 12, -this.allVehicles[0].startPose[1] << 12, probe);
                this.cameraX = this.allVehicles[0].startPose[0] << 4;
                this.cameraY = this.allVehicles[0].startPose[1] << 4;
                this.camY = probe.pz >> 8;
                this.camAngle = (this.allVehicles[0].startPose[2] << 8) + 4194304;
                this.heading2 = (this.allVehicles[0].startPose[2] << 8) + 4194304;
                this.racers[0].effectTime = 0;
                this.shakeTimer = 0;
                this.camMode = 10;
                this.updateCamera();
                return;
            }
            this.camAngle &= 0xFFFFFF;
            // Wraps the difference into -half..+half turn so easing takes the short way round.
            if (this.heading2 - this.camAngle > 8388608) {
                this.heading2 -= 16777216;
            } else if (this.heading2 - this.camAngle < -8388608) {
                this.heading2 += 16777216;
            }
            // Within 25000 units (about 0.5 degree) the heading snaps, so it doesn't creep
            // forever.
            if (Math.abs(this.heading2 - this.camAngle) < 25000) {
                this.heading2 = this.camAngle;
            } else {
                this.heading2 -= this.camAngle;
                if (this.clock > 5000) {
                    pieces = this.racers[0].parts;
                    // speed-limited turning, switched off
                    if (0 != 0) {
                        int maxDiff = 10000;
                        int turnRate = (this.racers[0].velX * this.racers[0].velX + this.racers[0].velZ * this.racers[0].velZ >> 16) * 80;
                        maxDiff = !this.racers[0].sliding ? (this.racers[0].gripTimer > 0 ? (this.racers[0].gripTimer < 1024 ? 1250 + (8750 * (1024 - this.racers[0].gripTimer) >> 10) : 1250) : maxDiff) : 1250;
                        turnRate = turnRate > maxDiff ? maxDiff : turnRate;
                        if (this.heading2 > 0) {
                            this.heading2 -= steer * turnRate;
                            if (this.heading2 < 0) {
                                this.heading2 = 0;
                            }
                        } else if (this.heading2 < 0) {
                            this.heading2 += steer * turnRate;
                            if (this.heading2 > 0) {
                                this.heading2 = 0;
                            }
                        }
                    } else {
                        // Scales the remaining difference by a factor from the steer step, so
                        // heading2 approaches camAngle exponentially. Both shifts by 4 keep the
                        // product within int range.
                        this.heading2 = (this.heading2 >> 4) * (this.lerpSine8(-steer * 12) >> 4) >> 8;
                    }
                } else {
                    this.heading2 = (this.heading2 >> 4) * (this.lerpSine8(-steer * 12) >> 4) >> 8;
                }
                this.heading2 += this.camAngle;
            }
            // Keeps heading2 in 0..16777215.
            this.heading2 &= 0xFFFFFF;
        }
    }

    /**
     * Builds the camera transform from heading, offsets and terrain under two side probes.
     */
    private void positionCamera(int timeStep) {
        this.blendWeight = (float)90 + (float)this.cameraDistance + this.bankAngle;
        if (this.racers[0].effectType == 1) {
            this.blendWeight = this.racers[0].effectTime > this.racers[0].effectDuration >> 2 ? (this.blendWeight += 0.01f * (float)(this.racers[0].effectDuration - this.racers[0].effectTime)) : (this.blendWeight += 0.025f * (float)this.racers[0].effectTime);
        }
        // FOV is clamped to 20..120 degrees. For example, a base of 90 plus a trackside -60 gives
        // 30.
        this.blendWeight = this.blendWeight < 120.0f ? (this.blendWeight > 20.0f ? this.blendWeight : 20.0f) : 120.0f;
        if (this.cameraActive) {
            this.game.carY.setFov(this.blendWeight);
        }
        int n = this.camPitch;
        int n2 = this.camYaw;
        if (this.lastMode != 2 && this.lastMode != 10) {
            // Pulls the camera back with speed. Boost shortens the distance and tilts the pitch,
            // with boost capped at 1200. The final offset is kept within -200..500.
            this.cameraOffset = this.racers[0].speed >> 6;
            if (this.racers[0].boostLevel > 0) {
                this.racers[0].boostLevel = this.racers[0].boostLevel > 1200 ? 1200 : this.racers[0].boostLevel;
                this.cameraOffset -= this.racers[0].boostLevel >> 5;
                n += this.racers[0].boostLevel << 7;
            }
            this.cameraOffset = this.cameraOffset < -200 ? -200 : (this.cameraOffset > 500 ? 500 : this.cameraOffset);
            if (this.racers[0].effectType == 1) {
                this.cameraOffset += (this.racers[0].effectTime - (this.racers[0].effectDuration >> 1)) / 50;
            }
            this.cameraOffset += this.bufferOffset;
        } else {
            this.cameraOffset = this.bufferOffset;
        }
        int offsetX = this.sineInterp(this.heading2 >> 8) * this.cameraOffset >> 14;
        int offsetZ = this.lookupOffset(this.heading2 >> 8) * this.cameraOffset >> 14;
        if (this.shakeTimer > 0) {
            // Shake adds random jitter of about ±16383 units, roughly ±0.35 degree, to pitch and
            // yaw.
            n += (this.random.nextInt() & 0x7FFF) - 16383;
            n2 += (this.random.nextInt() & 0x7FFF) - 16383;
        }
        if (this.bankAngle != 0.0f) {
            this.speed = this.cameraX;
            this.laneCount = this.cameraY;
        } else {
            // speed and laneCount hold a point twice the offset behind the target. A trackside
            // camera uses the target itself.
            this.speed = this.cameraX - (offsetX << 1);
            this.laneCount = this.cameraY - (offsetZ << 1);
        }
        this.transform.setIdentity();
        this.transform.postTranslate(((float)(this.cameraX + offsetX)) * 0.00390625f, ((float)(this.camY + this.baseHeight + this.heightOffset)) * 0.00390625f, ((float)(this.cameraY + offsetZ)) * 0.00390625f);
        if (this.lastMode == 2) {
            // 2.1457672E-5 is 360/16777216, turning 24-bit angles into degrees. The z rotation is
            // always 0.
            this.transform.postRotate((float)this.camAngle * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            this.transform.postRotate((float)n * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            this.transform.postRotate((float)0 * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            this.transform.postRotate((float)n2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        } else if (this.lastMode == 10) {
            this.transform.postRotate((float)(this.camAngle + 0x800000) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            this.transform.postRotate((float)n * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            this.transform.postRotate((float)0 * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            this.transform.postRotate((float)n2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        } else {
            this.transform.postRotate((float)this.heading2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            this.transform.postRotate((float)n * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
            this.transform.postRotate((float)0 * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
            this.transform.postRotate((float)n2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            // Probe distance grows as the FOV narrows. For example, 90 degrees gives 256*5.5 =
            // 1408.
            int distFactor = (int)(256.0f * (6.5f - this.blendWeight / 90.0f));
            this.activeRacer.px = this.racers[0].wheels[2].px;
            this.activeRacer.py = this.racers[0].wheels[2].py;
            this.activeRacer.pz = this.racers[0].wheels[2].pz;
            this.activeRacer.surface = this.racers[0].wheels[2].surface;
            int sinH = this.sineInterp(this.heading2 >> 8);
            int cosH = this.lookupOffset(this.heading2 >> 8);
            int offsetXCam = sinH * distFactor >> 14;
            int offsetZCam = cosH * distFactor >> 14;
            int sideWays = -300;
            int offsetXSide = -cosH * sideWays >> 14;
            int offsetZSide = sinH * sideWays >> 14;
            int camX = this.cameraX + offsetXCam + offsetXSide;
            int camZ = this.cameraY + offsetZCam + offsetZSide;
            // Ground is sampled left and right of the camera path, 300 units to each side. When
            // there is no surface (-1), a point at camera height is used.
            this.ghostCar.queryGround(camX << 8, -camZ << 8, this.activeRacer);
            if (this.activeRacer.surface == -1) {
                this.activeRacer.px = camX << 8;
                this.activeRacer.py = -camZ << 8;
                this.activeRacer.pz = this.camY << 8;
            }
            offsetXSide = sinH;
            offsetZSide = cosH;
            int distA = ((this.activeRacer.px >> 8) - this.cameraX) * offsetXSide + ((-this.activeRacer.py >> 8) - this.cameraY) * offsetZSide >> 14;
            int dHeightA = this.activeRacer.pz;
            this.activeRacer.px = this.racers[0].wheels[3].px;
            this.activeRacer.py = this.racers[0].wheels[3].py;
            this.activeRacer.pz = this.racers[0].wheels[3].pz;
            this.activeRacer.surface = this.racers[0].wheels[3].surface;
            int offsetXSide2 = this.cameraX + (sinH * distFactor >> 14);
            int offsetZSide2 = this.cameraY + (cosH * distFactor >> 14);
            int offsetXSide3 = offsetXSide2 - (-cosH * sideWays >> 14);
            int offsetZSide3 = offsetZSide2 - (sinH * sideWays >> 14);
            this.ghostCar.queryGround(offsetXSide3 << 8, -offsetZSide3 << 8, this.activeRacer);
            if (this.activeRacer.surface == -1) {
                this.activeRacer.px = offsetXSide3 << 8;
                this.activeRacer.py = -offsetZSide3 << 8;
                this.activeRacer.pz = this.camY << 8;
            }
            int distB = ((this.activeRacer.px >> 8) - this.cameraX) * offsetXSide + ((-this.activeRacer.py >> 8) - this.cameraY) * offsetZSide >> 14;
            int dHeightB = this.activeRacer.pz;
            // The nearer probe sets the step, and the probe average sets the height. (A+B)>>9 is
            // the mean of two 8-bit fixed values, converted to whole units.
            int heightStepX256 = distA > distB ? distB : distA;
            int heightDiff = dHeightB + dHeightA >> 9;
            int angleAdjust = 0;
            // The camera tilts only when the ground ahead rises above it.
            if (heightDiff > this.camY) {
                angleAdjust = this.angleOf(heightDiff - this.camY, heightStepX256) >> 8;
            }
            // Two-stage smoothing of the tilt. countdown decays by a factor from the timestep, and
            // lapCount keeps 200/256 (about 78%) of the old gap each frame.
            this.countdown -= angleAdjust;
            this.countdown = this.countdown * this.lerpSine8(-timeStep << 3) >> 16;
            this.countdown += angleAdjust;
            int angleSet = 0 + (this.countdown << 8);
            this.lapCount -= angleSet;
            angleAdjust = angleSet;
            this.lapCount = this.lapCount * 200 >> 8;
            this.lapCount += angleAdjust;
            this.transform.postRotate(-((float)this.lapCount * 2.1457672E-5f), 1.0f, 0.0f, 0.0f);
            this.transform.postTranslate(0.0f, 2.0f, (float)heightStepX256 * 0.00390625f * 256.0f * 0.00390625f);
            this.heightOffset = this.finishOrder;
        }
    }

    /**
     * Plays the cutscene track. At the last frame, it either moves to state 4 or runs 10 physics
     * substeps with velocity zeroed, which settles the cars in place.
     */
    private void advanceFrame(int step) {
        this.countdown2 = (short)(this.countdown2 + step);
        if (this.countdown2 >= this.frameLimit) {
            // Holds on the last frame, so the index never passes frameLimit - 1.
            this.countdown2 = (short)(this.frameLimit - 1);
            if (this.game.leader.finished) {
                if (this.gameState != 4) {
                    this.setState(4);
                }
            } else {
                int k;
                for (int j = 0; j < 10; ++j) {
                    for (k = 0; k < 4; ++k) {
                        this.racers[k].updatePhysics(step, 1310);
                    }
                    // Velocities are cleared after each physics pass so the cars settle without
                    // drifting.
                    for (k = 0; k < 4; ++k) {
                        this.racers[k].velX = 0;
                        this.racers[k].velZ = 0;
                        this.racers[k].velY = 0;
                    }
                    for (k = 1; k < 4; ++k) {
                        this.racers[0].collide(this.racers[k], step, 1310);
                    }
                    for (k = 0; k < 4; ++k) {
                        this.racers[k].integrate(step, 1310);
                    }
                }
                this.game.syncAudio();
                return;
            }
        }
        int frameOffset = this.countdown2 << 16;
        interpolateRgbSmooth(this.faceNormals, frameOffset, this.animFrames[0], this.animCounts[0]);
        interpolateRgb(this.faceColors, frameOffset, this.animFrames[1], this.animCounts[1]);
        interpolateRgb(this.faceUvs, frameOffset, this.animFrames[2], this.animCounts[2]);
        // Converts the track value in faceUvs[2] into a distance for the FOV. A value of 0 would
        // throw.
        int heightStep256 = (1 << 14 + 7) / this.faceUvs[2];
        int h = this.game.screenHeight >> 1;
        // Doubles the half-angle to get the full FOV, then converts 24-bit units to degrees.
        int angle = this.game.angleOf(h, heightStep256) << 1;
        this.game.blendWeight = angle * 360.0F / 1.6777216E07F;
        this.game.carY.setFov(this.game.blendWeight);
        this.game.cameraX = this.game.keyCodes[0];
        this.game.cameraY = this.game.keyCodes[1];
        this.game.camY = this.game.keyCodes[2];
        this.game.lapCount = this.game.cameraRot[0] + (this.faceColors[0] << 8);
        this.game.heading2 = this.game.cameraRot[2] - (this.faceColors[1] << 8);
        this.baseTransform.setIdentity();
        this.baseTransform.postRotate((float)this.game.cameraRot[2] * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        this.baseTransform.postRotate((float)this.game.cameraRot[0] * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
        this.baseTransform.postTranslate(-((float)this.faceNormals[0]) * 0.00390625f, -((float)this.faceNormals[1]) * 0.00390625f, (float)this.faceNormals[2] * 0.00390625f);
        this.baseTransform.get(this.floatMatrix);
        // Transform.get is row-major, so slots 3, 7 and 11 hold the x, y and z translation. They
        // are added in 8-bit fixed point.
        this.game.cameraX = (int)((float)this.game.cameraX + this.floatMatrix[3] * (float)(1 << 8));
        this.game.cameraY = (int)((float)this.game.cameraY + this.floatMatrix[11] * (float)(1 << 8));
        this.game.camY = (int)((float)this.game.camY + this.floatMatrix[7] * (float)(1 << 8));
        this.game.transform.setIdentity();
        this.game.transform.postTranslate((float)this.game.cameraX * 0.00390625f, (float)this.game.camY * 0.00390625f, (float)this.game.cameraY * 0.00390625f);
        this.game.transform.postRotate((float)this.game.heading2 * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
        this.game.transform.postRotate(-((float)this.game.lapCount * 2.1457672E-5f), 1.0f, 0.0f, 0.0f);
        for (int i = 0; i < this.entityCount; ++i) {
            // Skips entities whose track gives no sample for this frame.
            if (!interpolateRgbSmooth(this.faceNormals, frameOffset, this.entityFrames[i][0], this.entityParams[i][0]) || !interpolateRgb(this.faceColors, frameOffset, this.entityFrames[i][1], this.entityParams[i][1])) continue;
            int oldX = this.game.allVehicles[i].worldX;
            int oldY = this.game.allVehicles[i].worldZ;
            // Vehicles ranked after the leader's rank are hidden in the cutscene.
            if (i > this.leader.rank) {
                this.game.allVehicles[i].hidden = true;
            } else {
                this.game.allVehicles[i].hidden = false;
            }
            this.game.allVehicles[i].worldX = this.game.keyCodes[0];
            this.game.allVehicles[i].worldZ = this.game.keyCodes[1];
            this.game.allVehicles[i].px = this.game.keyCodes[2];
            this.game.allVehicles[i].pitch = this.game.cameraRot[0] + (this.faceColors[0] << 8);
            this.game.allVehicles[i].roll = this.game.cameraRot[1] + (this.faceColors[2] << 8);
            this.game.allVehicles[i].heading = this.game.cameraRot[2] - (this.faceColors[1] << 8);
            this.baseTransform.setIdentity();
            this.baseTransform.postRotate((float)this.game.cameraRot[2] * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
            // Lifts entity position by 50 units compared with the camera track.
            this.baseTransform.postTranslate(-((float)this.faceNormals[0]) * 0.00390625f, -((float)(this.faceNormals[1] - 50)) * 0.00390625f, (float)this.faceNormals[2] * 0.00390625f);
            this.baseTransform.get(this.floatMatrix);
            this.game.allVehicles[i].worldX = (int)((float)this.game.allVehicles[i].worldX + this.floatMatrix[3] * (float)(1 << 8));
            this.game.allVehicles[i].worldZ = (int)((float)this.game.allVehicles[i].worldZ + this.floatMatrix[11] * (float)(1 << 8));
            this.game.allVehicles[i].px = (int)((float)this.game.allVehicles[i].px + this.floatMatrix[7] * (float)(1 << 8));
            this.game.allVehicles[i].motion = 0;
            // Advances the wheel animation only when the vehicle actually moved.
            if (oldX != this.game.allVehicles[i].worldX || oldY != this.game.allVehicles[i].worldZ) {
                this.game.allVehicles[i].animator.elapsed += 300;
            }
            this.game.allVehicles[i].updateModel();
        }
        this.game.updateVisibility();
    }



   private Image[] images2;
   
   private int[] edgeA;
   private int[] edgeB;
   private int[] edgeC;

   private boolean interpolateRgb(int[] out, int key, short[][] keys, int count)
    {
      boolean done = false;
      
      if (count > 0)
         {
         if (key < 0)
            {
            key = -key;
            }
         
         // Segment search uses only the integer part of the key; the low 16 bits are the fraction
         // within the segment. A negative key is mirrored first, so -0x18000 samples the same
         // point as 0x18000.
         int idx = findSegment(keys, count, key >> 16);
         // On the last key there is no following key, so the segment has zero width and the
         // equal-key branch returns that key's colour.
         int idx2 = (idx != count - 1) ? idx + 1 : idx;
         boolean fast = false;
         int fastBase = -1;
         int k = -1;
         if (keys[idx2][0] < 0)
            {
            // A negative key marks a control point; the segment ends at the next key
            fastBase = idx2;
            k = -keys[idx2][0];
            idx2 = fastBase + 1;
            assertTrue(keys[idx2][0] >= 0, "c:\\mobiledevelopment\\ff53d\\src\\game_state_cutscene_share_java.hpp", 432, this.game);
            fast = true;
            }
         int j;
         int i;
         // Two keys at the same position would divide by zero below, so equal positions return the
         // end key's colour directly.
         if ((i = keys[idx][0]) != (j = keys[idx2][0]))
            {
            int half = 32768;
            
            if (fast)
               {
               int weight;
               
               if ((key >> 16) >= k)
                  {
                  // Past the control point the weight starts at 0x2000, so the two halves of the
                  // segment share one weight range split at the control key.
                  weight = 0x2000 + ((key - (k << 16)) / (j - k << 3));
                  }
               else
               {
                  weight = (key - (i << 16)) / (k - i << 3);
               }
               
               // Both weights are doubled twice, so lerpWrap3 receives them in a wider fixed-point
               // range than the raw weight.
               int nA = half - (lookupOffset(weight) << 1) << 1;
               int mB = (sineInterp(weight) << 1) << 1;
 
               out[0] = lerpWrap3(keys[idx][1], keys[fastBase][1], keys[idx2][1], nA, mB);
               out[1] = lerpWrap3(keys[idx][2], keys[fastBase][2], keys[idx2][2], nA, mB);
               out[2] = lerpWrap3(keys[idx][3], keys[fastBase][3], keys[idx2][3], nA, mB);
               done = true;
               }
            else
               {
               int j2;
               // Fraction of the segment in 16.16 form; for key 0x28000 between keys 2 and 4 this
               // gives 0x8000 / 2 = 0x4000.
               j2 = (key - (i << 16)) / (j - i);
               out[0] = lerpWrap(keys[idx][1], keys[idx2][1], j2);
               out[1] = lerpWrap(keys[idx][2], keys[idx2][2], j2);
               out[2] = lerpWrap(keys[idx][3], keys[idx2][3], j2);
               done = true;
               }
            }
         else
            {
            out[0] = keys[idx2][1];
            out[1] = keys[idx2][2];
            out[2] = keys[idx2][3];
            done = true;
            }
         }
      
      return done;
      }

   private boolean interpolateRgbSmooth(int[] out, int key, short[][] keys, int count)
      {
      boolean done = false;

      if (count > 0)
         {
         if (key < 0)
            {
            key = -key;
            }

         int idx = findSegment(keys, count, key >> 16);
         int idx2 = (idx != count - 1) ? idx + 1 : idx;
         boolean fast = false;
         int fastBase = -1;
         int j = -1;
         if (keys[idx2][0] < 0)
            {
            // Negative keys mark up to two control points before the segment end
            int end;
            j = idx2 + 1;
            
            // With one control point the next key is already the end, and j is reused as both
            // control points so edgeB and edgeC still line up.
            if (keys[j][0] >= 0)
               {
               end = j;
               j = idx2;
               }
            else
               {
               end = j + 1;
               }
           
            // The segment end after the control points must be a real, non-negative key.
            assertTrue(keys[end][0] >= 0, "c:\\mobiledevelopment\\ff53d\\src\\game_state_cutscene_share_java.hpp", 367, this.game);
            fast = true;
            fastBase = idx2;
            idx2 = end;
            }
         int i;
         if ((i = keys[idx][0]) != keys[idx2][0])
         {
            if (fast)
            {
               for (int d = 0; d < 3; ++d){
                  // Colour deltas between successive control points; the final colour is the start
                  // colour plus weighted deltas.
                  this.edgeA[d] = keys[fastBase][d+1]-keys[idx][d+1];
                  this.edgeB[d] = keys[idx2][d+1]-keys[j][d+1];
                  this.edgeC[d] = keys[j][d+1]-keys[fastBase][d+1];
               }
               
               // Key and segment start are halved before dividing to keep the numerator in range;
               // t2 is a 1.15 fraction, so halfway is 0x4000.
               int t2 = ((key >> 1) - (i << 15)) / (keys[idx2][0] - i);
               int sT2 = sineInterp((t2 >> 1)) << 1;
               int oT2 = 32768 - (lookupOffset(t2 >> 1) << 1);
               int nt2 = (32768 - (lookupOffset(t2) << 1)) >> 1;
               
               out[0] = keys[idx][1] + ((sT2 * edgeA[0]) >> 15) + ((oT2 * edgeB[0]) >> 15) + ((nt2 * edgeC[0]) >> 15);
               out[1] = keys[idx][2] + ((sT2 * edgeA[1]) >> 15) + ((oT2 * edgeB[1]) >> 15) + ((nt2 * edgeC[1]) >> 15);
               out[2] = keys[idx][3] + ((sT2 * edgeA[2]) >> 15) + ((oT2 * edgeB[2]) >> 15) + ((nt2 * edgeC[2]) >> 15);
               done = true;
            }
            else
            {
               int t1 = ((key >> 1) - (i << 15)) / (keys[idx2][0] - i);

               // Plain linear blend in 1.15 fixed point; t1 = 0x4000 lands halfway between the two
               // key colours.
               out[0] = keys[idx][1] + ((t1 * (keys[idx2][1] - keys[idx][1])) >> 15);
               out[1] = keys[idx][2] + ((t1 * (keys[idx2][2] - keys[idx][2])) >> 15);
               out[2] = keys[idx][3] + ((t1 * (keys[idx2][3] - keys[idx][3])) >> 15);
               done = true;
            }
            }
            else
            {
            out[0] = keys[idx2][1];
            out[1] = keys[idx2][2];
            out[2] = keys[idx2][3];
            done = true;
            }
         }

      return done;
      }

    private void remapPalette(byte[] dst, int offset, int chunkSize, int xPalFile, int xPalSize, int xPalID)
    {
      System.out.println("start: "+offset);
      System.out.println("size: "+chunkSize);
      System.out.println("xPalFile: "+xPalFile);
      System.out.println("palSize: "+ xPalSize);
      System.out.println("palID: "+xPalID);
      System.out.println("png palette size: "+(chunkSize / 3));     
      try{
    	 loadDataAsset(xPalFile);
      
		// The low 16 bits of the entry after the palette file's offset index the entry whose high
		// 16 bits pick the asset buffer; the high 16 bits give the palette data size.
		short assetDataCountIndex = (short) (this.game.assetTable[xPalFile + 1] & 0x0000FFFF);
	    short assetDataIndex = (short) (this.game.assetTable[assetDataCountIndex] >> 16);
	    int palOffset = this.game.assetTable[xPalFile];
	    short xPalDataSize = (short) (this.game.assetTable[xPalFile + 1] >> 16);
	        
	    byte[] buf = assetData[assetDataIndex];
	        
	    // The palette data must be a whole number of palettes of xPalSize RGB entries.
	    assertTrue(xPalDataSize % (xPalSize * 3) == 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndshare\\asset_share.hpp", 844, this.game);

	    int end = offset + chunkSize;
	    // Swap palette n starts after the base palette plus n earlier swap palettes; with 16
	    // colours and ID 1 that is 96 bytes in.
	    int toCompIndex = xPalSize * 3 * (xPalID + 1);
	    	        
	    // Replace each colour by the swap palette's entry for its closest base palette colour
	    for (; offset < end; offset += 3) {
	       int closestIndex = -1;
	       // Larger than any squared RGB distance, which is at most 3 * 255 * 255 = 195075.
	       int smallestDist = 0xFFFFFF;
	            
	       int r = dst[offset] & 0x00FF;
	       int g = dst[offset+1] & 0x00FF;
	       int b = dst[offset+2] & 0x00FF;
	            
	       for (int i = 0; i < xPalSize; ++i) {
	          int toCompAt = palOffset + (i*3);
	          int rd   = r - (buf[toCompAt  ] & 0x00FF);
	          int gd   = g - (buf[toCompAt+1] & 0x00FF);
	          int bd   = b - (buf[toCompAt+2] & 0x00FF);
	          int dist = rd*rd + gd*gd + bd*bd;
	                
	          if (closestIndex == -1 || dist < smallestDist) {
	             closestIndex = i;
	             smallestDist = dist;
	          }
	                
	          // An exact match cannot be beaten, so the search stops early.
	          if (smallestDist == 0) break;
	       }
            
	       int swapColourIndex = palOffset + toCompIndex + (closestIndex * 3);
	       dst[offset] = buf[swapColourIndex  ];
	       dst[offset+1] = buf[swapColourIndex+1];
	       dst[offset+2] = buf[swapColourIndex+2];
	    }
	    releaseAsset(xPalFile);
      }catch(Exception e){
    	  
      }
    }
    
    public final int loadStrings(String[] dst, String filename, int bufSize)
      {
      try
         {
      DataInputStream dis = null;
      int numStrings = 0;
      boolean isEof = false;
      int charCount = 0;
      
      // Clears all 204 slots, so dst must hold at least 204 entries.
      for (charCount = 0; charCount < 204; ++charCount)
         {
         dst[charCount] = null;
         }

      try
         {
      // Load the file contents into a local byte array then construct memory
      // stream around that byte array
         dis = new DataInputStream(this.getClass().getResourceAsStream("/" + filename));
         
      int available = dis.available();
      byte[] byBuf = new byte[available];
      byte[] newByBuf;
      newByBuf = new byte[available + 2];

      dis.readFully(byBuf);

      // Since DataInputStream uses 2 bytes for the length (when using UTF
      // reads), prefix the buffer with the two-byte length of the buffer.
      int i;
      // readUTF expects a two-byte big-endian length before the data, so files of 65536 bytes or
      // more get a wrapped length.
      newByBuf[0] = (byte) (available >> 8);
      newByBuf[1] = (byte) available;

      for (i = 0; i < available; ++i)
         {
         newByBuf[i + 2] = byBuf[i];
         }

      ByteArrayInputStream bis = new ByteArrayInputStream(newByBuf);

      dis.close();
      dis = null;
      dis = new DataInputStream(bis);

      String strLang;

      try
         {
         // Read the entire file as one string
         strLang = dis.readUTF();
         }
      catch (Exception ex)
         {
         strLang = "";
         }

      boolean storeString = true;
      int charPos = 0;

      // Iterate through the characters and put into string array
      while (!isEof)
         {
         // Every string starts as an empty string instead of null, so the appends below never hit
         // null.
         if (dst[numStrings] == null)
            {
            dst[numStrings] = "";
            }

         if (storeString)
            {
            char curChar = strLang.charAt(charPos++);

            // Carriage returns are dropped, so both CRLF and LF line endings split strings the
            // same way.
            if (curChar != '\n' && curChar != '\r')
               {
               char newChar = (char) mapCharset(curChar);

               // A backslash followed by n in the text becomes a real line break.
               if (dst[numStrings].endsWith("\\") && newChar == 'n')
                  {
                  newChar = '\n';
                  dst[numStrings] = dst[numStrings].substring(0,
                     dst[numStrings].length() - 1);
                  }

               dst[numStrings] += newChar;
               }
            else if (curChar == '\n')
               {
               // A line break starts the next string
               ++numStrings;

               if (numStrings < 204)
                  {
                  dst[numStrings] = "";
                  }
               }

            // When the text runs out, the remaining slots are filled with a language name chosen
            // by difficulty2 until all 204 slots are used.
            if (charPos >= strLang.length())
               {
               storeString = false;
               }
            }
         else
            {
            switch (difficulty2)
               {
            case 0:
               dst[numStrings++] = "English!";
               break;
               
            case 1:
               dst[numStrings++] = "French!";
               break;
               
            case 2:
               dst[numStrings++] = "Italian!";
               break;
               
            case 3:
               dst[numStrings++] = "German!";
               break;
               
            case 4:
               dst[numStrings++] = "Spanish!";
               break;
               
            default:
               dst[numStrings++] = "Random!";
               break;
               }
            }

         if (numStrings >= 204)
            {
            isEof = true;
            }
         }
      }
   catch (Exception e)
      {
      if (dis != null)
         {
         dis.close();
         }

      return numStrings;
      }
   catch (Throwable t)
      {
      if (dis != null)
         {
         dis.close();
         }

      throw t;
      }

   dis.close();
   return numStrings;
         }
      catch (Throwable thrown)
         {
         // Passes checked and unchecked failures through unchanged.
         throw rethrow(thrown);
         }
   }

   public final Image loadImage(String resourcePath, int xPalFile, int xPalSize, int xPalID)
      {
      Image pngImage = null;
      int byteCount = 0;
      String path = resourcePath;

      if (!path.startsWith("/"))
         {
         path = "/" + path;
         }

      // assetLength counts the bytes read here; it is reset to zero before counting.
      this.assetLength = byteCount;

      if (this.assetBuffer != null)
         {
         System.gc();
         this.assetBuffer = null;
         }

      try
         {
         byteCount = 0;
         DataInputStream dis = new DataInputStream(this.getClass()
            .getResourceAsStream(path));

         int dataByte = 0;

         while ( (dataByte = dis.read()) != -1)
            {
            if (this.assetLength < 4)
               {
               // The first four bytes are collected as a big-endian word to test for the PNG
               // signature.
               byteCount = (byteCount << 8) + dataByte;

               // Without the PNG signature the header holds the data length
               if (this.assetLength == 3 && byteCount != 0x89504E47)
                  {
                  // For a non-PNG file, the first four bytes are taken as the buffer length, and
                  // the whole file is read into a buffer of that size.
                  this.assetLength = byteCount;
                  break;
                  }
               }

            ++this.assetLength;
            }

         dis.close();
         dis = new DataInputStream(this.getClass().getResourceAsStream(path));
         this.assetBuffer = new byte[this.assetLength];
         dis.readFully(this.assetBuffer);
         dis.close();
         }
      catch (Exception e)
         {
         }

      // Hack for bad png files: restore the PNG signature
      this.assetBuffer[0] = -119;
      this.assetBuffer[1] = 80;
      this.assetBuffer[2] = 78;
      this.assetBuffer[3] = 71;

      int[] props = new int[2];
      // The numeric argument is the ASCII text PLTE; the chunk's data offset and size are returned
      // in props.
      findPlteChunk(0x504c5445, props);
      
      System.out.println("Robin 1 ********************** "+resourcePath);
      // Skips the four-byte chunk type; the length is trimmed to match.
      this.remapPalette(this.assetBuffer, props[0] + 4, props[1] - 4, xPalFile, xPalSize, xPalID);
      System.out.println("Robin 1 - end");
      
      // The palette bytes changed, so the chunk CRC is rewritten before decoding, or the PNG
      // decoder may reject the image.
      this.appendCrc(this.assetBuffer, props[1], props[0]);

      try
         {
         pngImage = Image.createImage(this.assetBuffer, 0, this.assetLength);
         }
      catch (Exception e)
         {
         pngImage = null;
         }

      this.assetBuffer = null;
      return pngImage;
      }

    private int loadPng(String resourcePath, int resourceId, boolean isSecondary)
      {
      /* Load the file contents into a byte array. */
      int byteCount = 0;
      String path = resourcePath;

      if (!path.startsWith("/"))
         {
         path = "/" + path;
         }

      // A dataOffset of -1 skips palette editing and decodes the resource directly.
      if (this.dataOffset != -1)
         {
         this.assetLength = byteCount;

         if (this.assetBuffer != null)
            {
            System.gc();
            this.assetBuffer = null;
            }

         try
            {
            byteCount = 0;
            DataInputStream dis = new DataInputStream(this.getClass()
               .getResourceAsStream(path));

            int dataByte = 0;

            while ( (dataByte = dis.read()) != -1)
               {
               /* Read through the file. For the first 4 bytes, check for the
                  PNG header. */
               if (this.assetLength < 4)
                  {
                  byteCount = (byteCount << 8) + dataByte;

                  if (this.assetLength == 3 && byteCount != 0x89504E47)
                        {
                        // We have a non-PNG file here; its header holds the data length.
                        this.assetLength = byteCount;
                        break;
                        }
                  }

               ++this.assetLength;
               }

            dis.close();
            dis = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.assetBuffer = new byte[this.assetLength];
            dis.readFully(this.assetBuffer);
            dis.close();
            }
         catch (Exception e)
            {
            assertAt(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 830, this.game);
            this.assetBuffer = null;
            return -1;
            }
         catch(Error err)
            {
            assertAt(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 837, this.game);
            this.assetBuffer = null;
            return -1;
            }

         // Hack for bad png files: restore the PNG signature
         this.assetBuffer[0] = -119;
         this.assetBuffer[1] = 80;
         this.assetBuffer[2] = 78;
         this.assetBuffer[3] = 71;

         int[] props = new int[2];

         this.findPlteChunk(0x504c5445, props);

         byte[] buf = this.assetBuffer;
         int start = props[0] + 4;
         int length = props[1] - 4;

         int index;

         boolean bwMask;

         switch (this.dataOffset)
            {
         case 0:

            // Tint the grey palette entries with the colour in indices[0]
            for (index = start; index < start + length; index += 3)
               {
               int red = buf[index] & 0xFF;
               int grn = buf[index + 1] & 0xFF;
               int blu = buf[index + 2] & 0xFF;

               // The values are already masked to 0..255, so these adjustments never take effect.
               if (red < 0)
                  {
                  red += 255;
                  }

               if (grn < 0)
                  {
                  grn += 255;
                  }

               if (blu < 0)
                  {
                  blu += 255;
                  }

               bwMask = false;

               if (red == grn && red == blu)
                     {
                     bwMask = true;
                     }

               if (bwMask)
                     {
                     int indexShadow = this.indices[0];

                     // Grey level times the tint channel divided by 256; grey 128 with tint
                     // channel 0xFF gives 127.
                     byte newRed = (byte) (red * (indexShadow >> 16 & 0xFF) >> 8);
                     byte newGrn = (byte) (red * (indexShadow >> 8 & 0xFF) >> 8);
                     byte newBlu = (byte) (red * (indexShadow & 0xFF) >> 8);

                     buf[index] = newRed;
                     buf[index + 1] = newGrn;
                     buf[index + 2] = newBlu;
                     }
               }

            break;

         case 1:
            System.out.println("Robin - 2");
            // indices[0..2] give the palette file, palette size and swap palette ID.
            this.remapPalette(buf, start, length, this.indices[0], this.indices[1], this.indices[2]);
            System.out.println("Robin - 2 - end");
            break;
            }

         this.appendCrc(this.assetBuffer, props[1], props[0]);

         if (isSecondary)
            {
            try
               {
               // A decode failure leaves the slot unchanged, and the method still returns 0.
               this.images2[resourceId] = Image.createImage(this.assetBuffer, 0, this.assetLength);
               }
            catch (Exception e)
               {
               }
            }
         else
            {
            try
               {
               this.images[resourceId] = Image.createImage(this.assetBuffer, 0, this.assetLength);
               }
            catch (Exception e)
               {
               }
            }

         this.assetBuffer = null;
         }
      else
         {
         try
            {
            if (isSecondary)
               {
               this.images2[resourceId] = Image.createImage(path);
               }
            else
               {
               this.images[resourceId] = Image.createImage(path);
        	   }
            }
         catch (Exception e)
                {
                    assertAtWithError(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 764, resourcePath.concat(e.toString()), game);
                }
         catch(Error err)
            {
            assertAtWithError(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 771, resourcePath.concat(err.toString()), game);
            }
         }
      return 0;
      }
	
    private int animFrame2;
    private boolean actionPending;
    private int menuLayout;
    private boolean inputActive;
    private Vehicle ghostActor;
    private boolean busy2;
    private int variant;
    private boolean altText;
    public int debugFlags;
    public Vehicle statsFont;
    public Vehicle carV;
    public Vehicle activeButton;
    public short[] animFlags;

    public final synchronized void paint(Graphics g)
    {
        // Skip the whole frame while busy. The static graphics field is left untouched in that
        // case.
        if (busy) return;

        graphics = g;
        // While rendering is set, only the centred sprite 254 is drawn and every other state is
        // skipped.
        if (rendering)
        {
           drawSprite(254, screenWidth - getFrameWidth(254) >> 1,
                screenHeight - getFrameHeight(254) >> 1);
        }
        else if (busy == false && modeLoaded && initialized == true)
        {
            try
            {
                // modeFlags picks the screen family: 0x2000 game states, 0x1000 the scene screen,
                // 0x4000 the ghost actor's startup sequence. 0x2000 is tested first and wins if
                // several are set.
                if ((modeFlags & 8192) != 0)
                {
                    if (!busy2)
                    {
                    switch (gameState)
                    {
                    case 1:
                        drawRace();
                        break;
                    case 6: 
                    case 5: 
                    case 4: 
                    {
                        Vehicle obj = game.aiCar;
                        int i = 0;
                        
                        // bestScore (the place) selects one of four result captions: 1 gives text 75, 2 gives
                        // 76, 3 gives 77, anything else gives 78.
                        if (bestScore == 1)
                        { 
                            i = 75;
                        }
                        else if (bestScore == 2)
                        {
                            i = 76;
                        }
                        else if (bestScore == 3)
                        {
                            i = 77;
                        }
                        else
                        {
                            i = 78;
                        }
                        
                        fillRect(0, 0, screenWidth, screenHeight, 0);
                        obj.clearSoftKeys();
                        obj.setSoftKey(0, 0);
                        obj.refresh();
                        drawSprite(148, screenWidth - getFrameWidth(148), 0);

                        int width1 = screenWidth >> 1;                          
                        int height1 = getFrameHeight(148) >> 1;
                        carV.drawWrapped(obj.texts[190], 0, obj.texts[190].length(), screenWidth, screenWidth - 2, height1, 6, 0, -1, -1);
                        int heightNew =  getFrameHeight(148) + 5;
                        if (gameState == 4)
                        {
                            int city = leader.cup;
                            int ctry = leader.race;
                            int capW = game.statsFont.stringWidth(obj.texts[118], 0, obj.texts[118].length());
                            if (capW <= 0)
                            {
                                capW = 0;
                            }
                            int labW = game.statsFont.stringWidth(obj.texts[i], 0, obj.texts[i].length());
                            if (labW <= 0)
                            {
                                labW = 0;
                            }
                            int scoreW = game.statsFont.stringWidth(obj.texts[119], 0, obj.texts[119].length());
                            // scoreW ends up as the widest label of all rows shown, and labW as
                            // the widest value, so both columns fit their longest entry.
                            if (scoreW <= capW)
                            {
                                scoreW = capW;
                            }
                            
                            // formatTime writes into game.description, so the width measured on
                            // the next line is the formatted race time. It is called again before
                            // drawing because description is overwritten in between by the score
                            // and goal strings.
                            formatTime(clock - 4000);
                            
                            int timeW = game.statsFont.stringWidth(game.description, 0, game.description.length());
                            if (timeW > labW)
                            {
                                labW = timeW;
                            }
                            
                            // The score and goal rows only exist for levels with a non-zero goal,
                            // so both the width pass and the draw pass must test the same
                            // condition or the columns will not line up with the rows drawn.
                            if (scene.data.levels[city][ctry].goal != 0)
                            {

                                int stateW = game.statsFont.stringWidth(obj.texts[120], 0, obj.texts[120].length());
                                if (stateW <= scoreW)
                                {
                                    stateW = scoreW;
                                }
                                
                                // description is a shared scratch string reused for each measured
                                // or drawn number, so each use resets it before appending.
                                game.description = "";
                                game.description = new StringBuffer().append(game.description).append(racers[0].score).toString();

                                int distW = game.statsFont.stringWidth(game.description, 0, game.description.length());
                                if (distW > labW)
                                {
                                    labW = distW;
                                }
                                
                                scoreW = game.statsFont.stringWidth(obj.texts[121], 0, obj.texts[121].length());
                                if (scoreW <= stateW)
                                {
                                    scoreW = stateW;
                                }
                                
                                game.description = "";
                                game.description = new StringBuffer().append(game.description).append(scene.data.levels[city][ctry].goal).toString();

                                int pointsW = game.statsFont.stringWidth(game.description, 0, game.description.length());
                                if (pointsW > labW)
                                {
                                    labW = pointsW;
                                }
                            }
                            
                            int valueW;
                            if (leader.skipOptions == false)
                            {
                                int pauseW = game.statsFont.stringWidth(obj.texts[124], 0, obj.texts[124].length());
                                if (pauseW > scoreW)
                                {
                                    scoreW = pauseW;
                                }
                                if (altText)
                                {
                                    valueW = game.statsFont.stringWidth(obj.texts[122], 0, obj.texts[122].length());
                                    if (valueW <= labW)
                                    {
                                        valueW = labW;
                                    }
                                }
                                else
                                {
                                    valueW = game.statsFont.stringWidth(obj.texts[123], 0, obj.texts[123].length());
                                    if (valueW <= labW)
                                    {
                                        valueW = labW;
                                    }
                                }
                            }
                            else
                            {
                                valueW = labW;
                            }
                            
                            // two columns centred on screen: labels right-aligned, values left-aligned
                            int columnWidth = (scoreW + valueW + 4);
                            // Centres the two-column block: (width - total) >> 1 is evaluated as
                            // (screenWidth - columnWidth) >> 1 because subtraction binds tighter
                            // than shift. Example: screenWidth 240, scoreW 60, valueW 80 gives
                            // columnWidth 144 and margin 48.
                            int margin = screenWidth - columnWidth >> 1;
                            // Labels are drawn with anchor 2 and values with anchor 0, so leftX is
                            // the right edge of the label column and rightX is the left edge of
                            // the value column. The +4 in columnWidth is the gap between them.
                            int leftX = margin + scoreW;
                            int rightX = screenWidth - margin - valueW;
                            int leftY = heightNew + 16;
                            int rightY = leftY + 16;
                            int i2 = leftY;
                            
                            statsFont.drawString(obj.texts[118], 0, obj.texts[118].length(), leftX, heightNew, 2);
                            statsFont.drawString(obj.texts[i], 0, obj.texts[i].length(), rightX, heightNew, 0);
                            statsFont.drawString(obj.texts[119], 0, obj.texts[119].length(), leftX, i2, 2);

                            formatTime(clock - 4000);
                            
                            statsFont.drawString(game.description, 0, game.description.length(), rightX, i2, 0);
                            
                            if (scene.data.levels[city][ctry].goal != 0)
                            {
                                
                                statsFont.drawString(obj.texts[120], 0, obj.texts[120].length(), leftX, rightY, 2);
                                game.description = "";
                                game.description = new StringBuffer().append(game.description).append(racers[0].score).toString();
                                statsFont.drawString(game.description, 0, game.description.length(), rightX, rightY, 0);
                                int nextY = rightY + 16;
                                rightY = nextY + 16;

                                statsFont.drawString(obj.texts[121], 0, obj.texts[121].length(), leftX, nextY, 2);
                                
                                game.description = "";
                                game.description = new StringBuffer().append(game.description).append(scene.data.levels[city][ctry].goal).toString();
                                
                                statsFont.drawString(game.description, 0, game.description.length(), rightX, nextY, 0);

                            }
                            
                            if (leader.skipOptions == false)
                            {
                                statsFont.drawString(obj.texts[124], 0, obj.texts[124].length(), leftX, rightY, 2);
                                if (altText == false)
                                {
                                    statsFont.drawString(obj.texts[123], 0, obj.texts[123].length(), rightX, rightY, 0);
                                }
                                else
                                {
                                    statsFont.drawString(obj.texts[122], 0, obj.texts[122].length(), rightX, rightY, 0);
                                }
                                
                                int textY = rightY + 16 + 5;
                                
                                // The "next" prompt is offered only when bestScore is 1 and the
                                // level has no goal or the first racer's score met it; otherwise
                                // text 125 is shown.
                                if (bestScore == 1 && (scene.data.levels[city][ctry].goal == 0 || 
                                racers[0].score >= scene.data.levels[city][ctry].goal))
                                {
                                    if (scene.showNext)
                                    {
                                        textY = carS.drawWrapped(obj.texts[148], 0, obj.texts[148].length(), screenWidth, width1, 
                                            textY,
                                            1, 0, -1, -1);
                                    }
                                }
                                else
                                {
                                    textY = carS.drawWrapped(obj.texts[125], 0, obj.texts[125].length(), screenWidth, width1,
                                        textY,
                                        1, 0, -1, -1);
                                }

                                textY += 5;
                                
                                if (altText == false)
                                {
                                    game.description = "";
                                    // The placement text is indexed by bestScore from base
                                    // 151, so bestScore must stay inside the range of placement
                                    // strings.
                                    game.description = new StringBuffer().append(game.description).append(obj.texts[151 + bestScore]).toString();
                                    game.description = new StringBuffer().append(game.description).append(" ").toString();
                                    game.description = new StringBuffer().append(game.description).append(obj.texts[189]).toString();

                                    carS.drawWrapped(description, 0, description.length(), screenWidth, width1,
                                        textY,
                                        1, 0, -1, -1);
                                }
                            }
                            
                        }
                        else
                        {
                            if (gameState == 5)
                            {
                                heightNew = carS.drawWrapped(obj.texts[67], 0, obj.texts[67].length(), screenWidth, width1,
                                    heightNew,
                                    1, 0, -1, -1);
                                
                                heightNew += 5;
                                
                                if (leader.skipOptions == false)
                                {
                                    carS.drawWrapped(obj.texts[115], 0, obj.texts[115].length(), screenWidth, width1,
                                        heightNew,
                                        1, 0, -1, -1);
                                }
                            }
                            else
                            {
                                heightNew = carS.drawWrapped(obj.texts[116], 0, obj.texts[116].length(), screenWidth, width1,
                                    heightNew,
                                    1, 0, -1, -1);
                                
                                heightNew += 5;
                                
                                if (leader.skipOptions == false && scene.showNext)
                                {
                                    carS.drawWrapped(obj.texts[148], 0, obj.texts[148].length(), screenWidth, width1, heightNew,
                                        1, 0, -1, -1);
                                }
                            }
                            
                        }
                        break;
                    }
                    case 7: 
                        // The pause overlay is drawn only while countdown2 is positive. The scene
                        // is rendered before the overlay so the overlay paints on top.
                        if (countdown2 > 0)
                        {                           
                            currentScene.render();
                            game.drawRace();
                            game.aiCar.clearSoftKeys();
                            game.aiCar.setSoftKey(7, 0);
                            game.aiCar.setSoftKey(106, 1);
                        }
                        break;
                    case 3: 
                    {
                        Vehicle obj1 = game.aiCar;
                        fillRect(0, 0, screenWidth, screenHeight, 0);
                        if (game.scene.dialogMode == 1)
                        {
                            setViewport(0, 4, screenWidth, game.scene.viewHeight);
                            // Line ids for this screen start at 1024 plus textBase. One extra line
                            // is drawn so a partly visible last line is still shown.
                            int i2 = 1024 + game.scene.textBase;
                            game.scene.drawLines(i2, game.scene.currentIndex, 
                                game.scene.viewHeight / game.scene.lineHeight + 1);
                            
                            setViewport(0, 0, screenWidth, screenHeight);
                            
                            // scroll bar when the text is taller than the view
                            if (game.scene.lineCount * game.scene.lineHeight > game.scene.viewHeight)
                            {
                                fillRect(screenWidth - 4, 4, 3, game.scene.viewHeight, 16711680); 
                                // Thumb position is proportional to the first visible line.
                                // Example: viewHeight 200, lineCount 40, currentIndex 10 gives
                                // (193*10)/40 + 4 = 52.
                                int thumbY = (game.scene.viewHeight - 7) * game.scene.currentIndex / game.scene.lineCount + 4;
                                // Thumb length is the visible fraction of the track; the clamp
                                // keeps it inside the track when integer rounding lets it exceed
                                // viewHeight - 7.
                                int thumbHeight = (game.scene.viewHeight - 7) * 
                                    (game.scene.viewHeight / game.scene.lineHeight) / game.scene.lineCount;

                                if (thumbHeight > game.scene.viewHeight - 7)
                                {
                                    thumbHeight = game.scene.viewHeight - 7;
                                }
                                
                                fillRect(screenWidth - 3, thumbY + 3, 1, thumbHeight, 16777215);
                            }
                            
                            obj1.clearSoftKeys();
                            obj1.setSoftKey(2, 1);
                        }
                        else
                        {
                            setViewport(0, 0, screenWidth, screenHeight);                           
                            int i = game.scene.dialogMode;
                            if (i != 6)
                            {
                                if (i != 7)
                                {
                                    if (menuPage != 0)
                                    {
                                        carV.drawString(obj1.texts[9], 0, obj1.texts[9].length(), screenWidth >> 1, 12, 1);
                                    }
                                    else
                                    {
                                        carV.drawString(obj1.texts[50], 0, obj1.texts[50].length(), screenWidth >> 1, 12, 1);
                                    }

                                    int row = menuIndex;
                                    // With menuLayout 2 any non-zero selection maps to the second
                                    // row, so the highlight only ever takes row 0 or 1.
                                    if (menuLayout == 2)
                                    {
                                        if (menuIndex != 0)
                                        {
                                            row = 1;
                                        }
                                        else
                                        {
                                            row = 0;
                                        }
                                    }
                                    
                                    drawSprite(154, 0, 40 + row * 20);
                                    
                                    obj1.clearSoftKeys();
                                    obj1.setSoftKey(2, 1);

                                    if (menuPage == 0)
                                    {                                        
                                        cameraVehicle.drawString(obj1.texts[51], 0, obj1.texts[51].length(), 
                                            screenWidth >> 1, 42, 1);
                                        cameraVehicle.drawString(obj1.texts[54], 0, obj1.texts[54].length(), 
                                            screenWidth >> 1, 62, 1);
                                        
                                        game.description = "";
                                        game.description = new StringBuffer().append(game.description).append(obj1.texts[73]).toString();
                                        game.description = new StringBuffer().append(game.description).append(" ").toString();
                                        game.description = new StringBuffer().append(game.description).append(difficulty).toString();
                                        
                                        cameraVehicle.drawString(description, 0, description.length(), screenWidth >> 1, 82, 1);
                                        
                                        // blinking arrows beside the selected option
                                        if (menuIndex == 2 && (!game.isChannelPlaying(259)) && 
                                                (idleTime >> 9 & 0x1) == 1)
                                        {
                                            if (difficulty > 0)
                                            {
                                                drawArrow(10, 88);
                                            }
                                            if (difficulty < 5)
                                            {
                                                drawMarker(screenWidth - 10 - 4, 88);
                                            }
                                        }
                                        
                                        game.description = "";
                                        game.description = new StringBuffer().append(game.description).append(obj1.texts[69]).toString();
                                        game.description = new StringBuffer().append(game.description).append(" ").toString();
                                        if (game.musicOn) {
                                            game.description = new StringBuffer().append(game.description).append(obj1.texts[71]).toString();
                                        } else {
                                            game.description = new StringBuffer().append(game.description).append(obj1.texts[70]).toString();
                                        }
                                        
                                        cameraVehicle.drawString(description, 0, description.length(), screenWidth >> 1, 102, 1);

                                        if ((menuIndex == 3) && 
                                            (idleTime >> 9 & 0x1) == 1)
                                        {                                           
                                            drawArrow(10, 108);
                                            drawMarker(screenWidth - 10 - 4, 108);
                                        }
                                        
                                        cameraVehicle.drawString(obj1.texts[9], 0, obj1.texts[9].length(), 
                                            screenWidth >> 1, 122, 1);
                                        cameraVehicle.drawString(obj1.texts[52], 0, obj1.texts[52].length(), 
                                            screenWidth >> 1, 142, 1);
                                        
                                        // The first soft key is withheld while an adjustable row
                                        // (2 or 3) is selected.
                                        if (menuIndex != 2 && menuIndex != 3) {
                                            obj1.setSoftKey(0, 0);
                                        }
                                        
                                    }
                                    else if (menuPage == 1)
                                    {                                       
                                        cameraVehicle.drawString(obj1.texts[36], 0, obj1.texts[36].length(), 
                                            screenWidth >> 1, 42, 1);                                         
                                        cameraVehicle.drawString(obj1.texts[38], 0, obj1.texts[38].length(), 
                                            screenWidth >> 1, 62, 1);
                                        cameraVehicle.drawString(obj1.texts[23], 0, obj1.texts[23].length(), 
                                            screenWidth >> 1, 82, 1);
                                        
                                        obj1.setSoftKey(0, 0);
                                    }
                                }
                                else
                                {
                                    carS.drawWrapped(obj1.texts[55], 0, obj1.texts[55].length(), 
                                        screenWidth - 24, screenWidth >> 1, 20, 
                                        1, 0, -1, -1);
                                    
                                    obj1.clearSoftKeys();
                                    obj1.setSoftKey(2, 1);                                                      
                                    obj1.setSoftKey(0, 0);

                                    int i2 = getFrameHeight(188);
                                    int i3 = screenHeight - 15 - i2;

                                    // Two 20-pixel rows are reserved above the bottom sprite's
                                    // height plus a 15-pixel margin; the highlight then moves 20
                                    // pixels per menuIndex step.
                                    i3 -= 20;
                                    i3 -= 20;

                                    drawSprite(154, 0, i3 + 20 * menuIndex);                                                         
                                    
                                    cameraVehicle.drawString(obj1.texts[0], 0, obj1.texts[0].length(), 
                                        screenWidth >> 1, i3 + 2, 1);     
                                    cameraVehicle.drawString(obj1.texts[1], 0, obj1.texts[1].length(), 
                                        screenWidth >> 1, i3 + 20 + 2, 1);
                                    
                                }
                            }
                            else
                            {
                                carS.drawWrapped(obj1.texts[56], 0, obj1.texts[56].length(), 
                                    screenWidth - 24, screenWidth >> 1, 20, 
                                    1, 0, -1, -1);
                                
                                obj1.clearSoftKeys();
                                obj1.setSoftKey(2, 1);                                
                                obj1.setSoftKey(0, 0);

                                int i2 = getFrameHeight(188);
                                int i3 = screenHeight - 15 - i2;

                                i3 -= 20;
                                i3 -= 20;
                                
                                drawSprite(154, 0, i3 + 20 * menuIndex);                                 

                                cameraVehicle.drawString(obj1.texts[0], 0, obj1.texts[0].length(), 
                                    screenWidth >> 1, i3 + 2, 1);
                                cameraVehicle.drawString(obj1.texts[1], 0, obj1.texts[1].length(), 
                                    screenWidth >> 1, i3 + 20 + 2, 1);
                                
                            }
                            
                            // actionPending follows the chosen action, and the busy sprite is
                            // drawn over the menu while there is one.
                            if (menuAction != 0)
                            {
                                drawSprite(254, screenWidth - getFrameWidth(254) >> 1,
                                    screenHeight - getFrameHeight(254) >> 1);
                                actionPending = true;
                            }
                            else 
                            {
                                actionPending = false;
                            }
                        }
                        obj1.refresh();
                        break;
                    }
                    case 2:
                    {
                        Vehicle obj2 = game.aiCar;                    
                        setViewport(0, 0, screenWidth, screenHeight);
                        fillRect(0, 0, screenWidth, screenHeight, 0);

                        // loading bar geometry
                        int i6 = (int)(screenHeight * 0.04F);
                        int i7 = (int)(screenWidth * 0.8F);
                        int i8 = (int)(screenHeight - screenHeight * 0.1F);
                        int i9 = (int)(screenWidth * 0.1F);
                        int i2 = (int)(screenHeight * 0.02F);
                        int i10 = i8 + (i6 - i2 >> 1);

                        float fillScale = screenWidth * 0.78F;
                        int i11 = (int) fillScale;
                        int i12 = (int) fillScale;

                        // i11 and i12 are the same 78% width, so the fill is centred with a 1%
                        // inset on each side of the 80% bar.
                        int i13 = i9 + (i7 - i11 >> 1);
                        
                        // raceLoadStep 16 and above shows the race intro text; 15 shows text 74
                        // instead of the bar; below that the bar grows.
                        if (raceLoadStep >= 16) 
                        {                         
                            obj2.clearSoftKeys();
                            obj2.setSoftKey(0, 0);
                            obj2.refresh();

                            int textId;
                            if (leader.goal <= 0) 
                            {
                                textId = 130;
                            }
                            else
                            {
                                textId = 133;
                            }

                            drawSprite(148, screenWidth - getFrameWidth(148), 0);

                            int height2 = game.getFrameHeight(148) - game.carV.getHeight() - game.titleFont.getHeight() >> 1;

                            game.carV.drawString(obj2.texts[129], 0, obj2.texts[129].length(), game.screenWidth - 2, 
                                    height2, 2);
                            // Level names are stored four per cup, so the index is 82 + 4*cup +
                            // race and race must stay below 4.
                            game.titleFont.drawString(obj2.texts[82 + 4 * leader.cup + leader.race], 0,
                                    obj2.texts[82 + 4 * leader.cup + leader.race].length(), game.screenWidth - 2,
                                    height2 + game.carV.getHeight(), 2);
                            
                            int i15 = getFrameHeight(148) + 5;

                            int textBottom = carS.drawWrapped(obj2.texts[textId], 0, obj2.texts[textId].length(), screenWidth, 
                                    screenWidth >> 1, i15, 
                                    1, 0, -1, -1);

                            int cup = leader.cup;
                            int race = leader.race;
                            if (scene.data.levels[cup][race].goal != 0) 
                            {                                
                                game.description = "";
                                game.description = new StringBuffer().append(game.description).append(obj2.texts[147]).toString();
                                game.description = new StringBuffer().append(game.description).append(scene.data.levels[cup][race].goal).toString();

                                carS.drawWrapped(description, 0, description.length(), screenWidth, screenWidth >> 1, textBottom + 16, 1, 0, -1, -1);
                            }
                        } 
                        else 
                        {
                            int textY = i8 - 16;

                            if (raceLoadStep != 15) 
                            {
                                carS.drawString(obj2.texts[47], 0, obj2.texts[47].length(), screenWidth >> 1, textY, 1);
                                fillRect(i9 - 1, i8 - 1, i7 + 2, i6 + 2, 16416779);
                                fillRect(i9, i8, i7, i6, 0);
                                int frame = raceLoadStep;
                                if (frame < 14) 
                                {
                                	if (frame > 0 && frame <= 13) 
                                	{
                                		// Fill grows linearly over frames 1 to 13. Example: i12
                                		// 192 at frame 6 gives 6*192/13 = 88 pixels. Frames 13 and
                                		// above draw the full width.
                                		fillRect(i13, i10, frame * i12 / 13, i2, 16416779);
                                	} 
                                	else if (frame > 0) 
                                	{
                                		// Because i11 equals i12 this branch always yields the
                                		// full width; it is only reached for frames above 13
                                		// within frame < 14, which integer frames never satisfy.
                                		int fillWidth = i12 + frame * (i11 - i12) / 14;
                                		if (fillWidth > i11)
                                		{
                                			fillWidth = i11;
                                		}
                                		fillRect(i13, i10, fillWidth, i2, 16416779);
                                	} 
                                } 
                                else 
                                {
                                	fillRect(i13, i10, i11, i2, 16416779);
                                }
                            }
                            else
                            {
                                carS.drawWrapped(obj2.texts[74], 0, obj2.texts[74].length(), screenWidth, screenWidth >> 1, textY, 1, 0, -1, -1);
                            }
                            
                            int offset = 0;
                            if (leader.goal > 0)
                            {
                                offset = 3;
                            }
                            
                            // Tips come in groups of three from text 135; levels with a goal use
                            // the second group. variant picks one of the three, so it must be 0 to
                            // 2.
                            int tipId = 135 + offset * 3 + variant;
                            int tipY = getFrameHeight(148) + 5;
                            
                            carS.drawWrapped(obj2.texts[tipId], 0, obj2.texts[tipId].length(), screenWidth, screenWidth >> 1, tipY, 1, 0, -1, -1);                            
                            
                        }
                        
                        if (heading > 0)
                        {
                            renderFrameIfVisible();
                            
                            actionPending = true;
                        }
                        // A negative raceLoadStep is counted up toward 0 by each paint.
                        if (raceLoadStep < 0) {
							raceLoadStep++;
						}
                        break;
                    }
                    default:
                        break;
                    }
                    }
                }
                else if ((modeFlags & 0x1000) != 0)
                {
                    GameCanvas3.this.game.scene.paintScreen();
                }
                else if ((modeFlags & 0x4000) != 0)
                {
                    Vehicle obj = game.splash;
                    Vehicle obj1 = obj.canvas.aiCar;
                    // The startup sequence draws only while the ghost timer is between 1 and 2999.
                    if ((obj.counter < 3000) && (obj.counter > 0))
                    {                       
                        obj.canvas.setViewport(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight);
                        obj.canvas.fillRect(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight, 0xFFFFFF);
                        
                        switch (obj.step)
                        {
                        case -99:
                        case 6: 
                            // Steps -99 and 6 set the timer past the drawing window and advance
                            // the step, so the next paint draws nothing for this screen.
                            obj.counter = 3001;
                            obj.step++;
                            break;
                        case 0: 
                        case 1: 
                            obj.canvas.drawSprite(254, obj.canvas.screenWidth - obj.canvas.getFrameWidth(254) >> 1,
                                obj.canvas.screenHeight - obj.canvas.getFrameHeight(254) >> 1);
                            // Step 0 advances to 1 after its first paint, so the splash sprite
                            // stays up during step 1.
                            if (obj.step == 0)
                            {
                                obj.step++;
                            }
                            break;
                        case 2: 
                            obj.canvas.drawSprite(218, obj.canvas.screenWidth - obj.canvas.getFrameWidth(218) >> 1,
                                obj.canvas.screenHeight - obj.canvas.getFrameHeight(218) >> 1);
                            break;
                        case 3: 
                        {
                            // language selection
                            obj.canvas.fillRect(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight, 0);
                            int i14 = obj.canvas.screenWidth >> 1;
                            
                            // Each language row is 34 pixels high from y 13; selection picks the
                            // highlighted row, so it must be 0 to 4 for the five entries.
                            obj.canvas.fillRect(4, 13 + obj.state * 34, obj.canvas.screenWidth - 4, 34, 8429708);                           
                            obj.canvas.carS.drawString("English", 0, "English".length(), i14, 17, 1);
                            // Accented names go through mapChars before drawing and measuring so
                            // the length matches the mapped string.
                            obj.canvas.carS.drawString(obj.canvas.mapChars("Fran\u00e7ais"), 0, obj.canvas.mapChars("Fran\u00e7ais").length(), i14, 51, 1);
                            obj.canvas.carS.drawString("Italiano", 0, "Italiano".length(), i14, 85, 1);
                            obj.canvas.carS.drawString("Deutsch", 0, "Deutsch".length(), i14, 119, 1);
                            obj.canvas.carS.drawString(obj.canvas.mapChars("Espa\u00f1ol"), 0, obj.canvas.mapChars("Espa\u00f1ol").length(), i14, 153, 1);
                            
                            obj.canvas.drawSprite(236, 0, obj.canvas.screenHeight - obj.canvas.getFrameHeight(236));
                            
                            break;
                        }
                        case 4: 
                            // Sound is turned off and saved only once, the first time this screen
                            // is painted with sound on.
                            if (obj.canvas.soundOn)
                            {
                                obj.canvas.soundOn = false;
                                obj.canvas.saveSettings();
                            }
                            
                            obj.canvas.fillRect(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight, 0);
                            obj.canvas.carS.drawWrapped(obj1.texts[81], 0, obj1.texts[81].length(), obj.canvas.screenWidth - 16,
                                obj.canvas.screenWidth / 2, obj.canvas.screenHeight / 3, 1, 0, -1, -1);
                            
                            obj1.clearSoftKeys();
                            obj1.setSoftKey(0, 0);
                            obj1.refresh();
                            break;
                        case 5: 
                        {
                            obj.canvas.fillRect(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight, 0);
                            // Whole seconds left of a 10-second wait, rounded up. Example:
                            // elapsedMs 2500 gives 7500/1000 + 1 = 8.
                            int seconds = (10000 - obj.category) / 1000 + 1;
                            boolean bool2 = obj.canvas.difficulty > 0;
                            
                            obj.canvas.description = "";
                            // Texts 191 and 193 are used at difficulty 0, and 192 and 194 above
                            // it. The singular form is used only when one second is left.
                            if (!bool2)
                            {
                                if (seconds != 1) {
                                	obj.canvas.description = new StringBuffer().append(obj.canvas.description).append(obj1.texts[193]).toString();
                                }
                                else {
                                	obj.canvas.description = new StringBuffer().append(obj.canvas.description).append(obj1.texts[191]).toString();
                                }
                            }
                            else
                            {
                                if (seconds != 1) {
                                	obj.canvas.description = new StringBuffer().append(obj.canvas.description).append(obj1.texts[194]).toString();
                                }
                                else {
                                	obj.canvas.description = new StringBuffer().append(obj.canvas.description).append(obj1.texts[192]).toString();
                                }
                            }
                            
                            // '$' in the text stands for the seconds left
                            switch (seconds)
                            {
                            case 0: 
                                obj.canvas.description = obj.canvas.description.replace('$', '0');
                                break;
                            case 1: 
                                obj.canvas.description = obj.canvas.description.replace('$', '1');
                                break;
                            case 2: 
                                obj.canvas.description = obj.canvas.description.replace('$', '2');
                                break;
                            case 3: 
                                obj.canvas.description = obj.canvas.description.replace('$', '3');
                                break;
                            case 4: 
                                obj.canvas.description = obj.canvas.description.replace('$', '4');
                                break;
                            case 5: 
                                obj.canvas.description = obj.canvas.description.replace('$', '5');
                                break;
                            case 6: 
                                obj.canvas.description = obj.canvas.description.replace('$', '6');
                                break;
                            case 7: 
                                obj.canvas.description = obj.canvas.description.replace('$', '7');
                                break;
                            case 8: 
                                obj.canvas.description = obj.canvas.description.replace('$', '8');
                                break;
                            case 9: 
                                obj.canvas.description = obj.canvas.description.replace('$', '9');
                                break;
                            // Ten needs two characters, so the '$' is spliced out instead of
                            // replaced with a single char. Outside 0 to 10 the marker is left as
                            // it is.
                            case 10: 
                                int i23 = obj.canvas.description.indexOf('$');
                                if (i23 != -1) {
                                	obj.canvas.description = new StringBuffer().append(obj.canvas.description.substring(0, i23)).append("10").append(obj.canvas.description.substring(i23 + 1)).toString();
                                }
                                break;
                            default:
                                break;
                            }
                            
                            obj.canvas.carS.drawWrapped(obj.canvas.description, 0, obj.canvas.description.length(), obj.canvas.screenWidth - 16,
                                obj.canvas.screenWidth / 2, obj.canvas.screenHeight / 3, 1, 0, -1, -1);
                            obj1.clearSoftKeys();
                            obj1.setSoftKey(0, 0);
                            obj1.setSoftKey(1, 1);
                            obj1.refresh();
                            break;
                        }
                        case 7: 
                            obj.canvas.drawSprite(230, obj.canvas.screenWidth - obj.canvas.getFrameWidth(230) >> 1, 
                                obj.canvas.screenHeight - obj.canvas.getFrameHeight(230) >> 1);
                            obj.canvas.carS.drawWrapped(obj1.texts[74], 0, obj1.texts[74].length(), obj.canvas.screenWidth - 16,
                                obj.canvas.screenWidth >> 1, obj.canvas.screenHeight - (obj.canvas.screenHeight >> 2), 1, 0, -1, -1);
                            break;
                        case 8: 
                            obj.canvas.drawSprite(224, obj.canvas.screenWidth - obj.canvas.getFrameWidth(224) >> 1, 
                                obj.canvas.screenHeight - obj.canvas.getFrameHeight(224) >> 1);
                            obj.canvas.carS.drawWrapped(obj1.texts[74], 0, obj1.texts[74].length(), obj.canvas.screenWidth - 16,
                                obj.canvas.screenWidth >> 1, obj.canvas.screenHeight - (obj.canvas.screenHeight >> 2), 1, 0, -1, -1);
                            break;
                        default:
                            break;
                        }                       
                    }  
                }
                
                // frames per second overlay
                if (hasError) 
                {
                    currentTime = System.currentTimeMillis();
                    elapsedTime = currentTime - lastFrameTime;
                    // A zero or negative gap is treated as 1 ms so the division cannot fail; two
                    // paints in the same millisecond then show 1000.
                    if (elapsedTime <= 0L) { elapsedTime = 1L; }

                    int fps = (int)(1000L / elapsedTime);

                    game.description = new StringBuffer().append("").append(fps).toString();
                    
                    carS.drawString(description, 0, description.length(), screenWidth >> 1,
                            screenHeight, 0x8 | 0x1);
                    // The reference time is taken after drawing, so the figure also covers the
                    // overlay's own drawing time.
                    lastFrameTime = System.currentTimeMillis();
                }
                
                if ((debugFlags & 0x80) != 0) {
                    game.description = new StringBuffer().append("").append(fpsValue).toString();                    
                    carS.drawString(description, 0, description.length(), (screenWidth >> 1) + (screenWidth >> 2),
                        screenHeight, 0x8 | 0x1);
                }                              	
                
                // memory usage overlay
                if ((debugFlags & 0x20) != 0) 
                {
                	if ((debugFlags & 0x40) != 0) 
                	{
                		// With flag 0x40 a collection is requested every frame before measuring,
                		// and "G" is added to the label to show it.
                		System.gc();
                	}

                	// The clip is reset to the full screen so the overlay is not cut off by a
                	// viewport set earlier in this paint.
                	graphics.setClip(0, 0, screenWidth, screenHeight);
                	graphics.setColor(0);
                	graphics.fillRect(0, 0, screenWidth, 50);
                	graphics.setColor(255, 255, 255);
                	long total = Runtime.getRuntime().totalMemory();
                	long libre = Runtime.getRuntime().freeMemory();
                	// Anchor 0x18 is TOP | RIGHT, so the text is right-aligned 10 pixels from the
                	// right edge.
                	graphics.drawString(new StringBuffer().append("TotalMem: ").append(String.valueOf(total)).toString(), screenWidth - 10,
                		10, 0x18);
                	String mensaje = "";
                	if (debugEnabled) 
                	{
                		mensaje = new StringBuffer().append(mensaje).append("D").toString();
                	}
                	if ((debugFlags & 0x40) != 0) 
                	{
                		mensaje = new StringBuffer().append(mensaje).append("G").toString();
                	}
                	mensaje = new StringBuffer().append(mensaje).append(" UsedMem: ").toString();

                	// Used memory is total minus free at this moment.
                	graphics.drawString(new StringBuffer().append(mensaje).append(String.valueOf(total - libre)).toString(), screenWidth - 10,
                		30, 0x18);
    			}
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // graphics is only valid during this paint call, so it is cleared to keep other code from
        // drawing with a stale context.
        graphics = null;
    }


	// M3G file identifier

	private Image[] sprites;
	private int count2;
	private boolean aiRefitReq;
	private int checkpointId;
	private int aiCount;
	private boolean attackPending;
	private int aiIndex;
	// Current camera mode, cycles through 0..2

	private int playerSkin;
	private Vehicle hud;
	// Number of drawn race frames
	private int frameSpeed;
	private int sampleIndex;
	private short[] keyFrameData;
	// Time since the last opponent was respawned
	private int childCount;
	public short counter2;
	// Race clock in milliseconds

	public boolean ready;
	public Vehicle carT;
	// Clock time until which the current message is shown

	// Player's current race position

	public Vehicle[] opponents;
	public int checkpointCount;
	public int[] aiOffsets;
	public short[] nodeData;
	public int[] lapData;

	// Draws the 3D race scene and the HUD on top of it
	private void drawRace()
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		setViewport(0, 29, screenWidth, screenHeight - 29 - 14);

		game.carY.resetPosition();

		graphics.setClip(0, 29, screenWidth, screenHeight - 29 - 14);

		game.carY.prepareFrame();

		game.carY.applyControls();

		game.carY.collideRoad();

		game.carY.collideWalls();
		if (leader.visible)
		{
			int trackIndex = leader.trackIndex;
			if (!racers[trackIndex].retired)
			{
				Vehicle linked = racers[trackIndex].linkedVehicle;
				int x = racers[trackIndex].posX;
				int y = racers[trackIndex].posY;
				int z = racers[trackIndex].posZ;

				// Fixed point (1/256) positions converted to float
				linked.transform.setIdentity();
				// Positions are fixed point with 8 fraction bits, so multiplying by 1/256 gives
				// world units; bone 13 of the linked model offsets the attached part from the
				// racer's origin.
				float f = (x + linked.bones.positions[13][0]) * 0.00390625F;
				// The extra 152 raises the attached part by 152/256, about 0.59 units, above the
				// bone position.
				float f1 = ((y + linked.bones.positions[13][1]) + 152) * 0.00390625F;
				float f2 = (z + linked.bones.positions[13][2]) * 0.00390625F;
				linked.transform.postTranslate(f, f1, f2);
				float f3 = 1.5F;
				linked.transform.postScale(f3, f3, f3);
				linked.game.carY.renderer.render(linked.modelRef.mesh, linked.transform);
			}
		}

		// Draw order depends on the player's driving direction
		if (racers[0].reversed)
		{
			// Walks the sorted draw list front to back when reversed and back to front otherwise,
			// so the order follows the driving direction; entries marked done are skipped.
			for (int n = 0; n < 10; n++)
			{
				if (audioHandlers[n].done)
					continue;

				audioHandlers[n].updateCar();
			}

		}
		else
		{
			for (int n = 9; n > -1; n--)
			{
				if (audioHandlers[n].done)
					continue;

				audioHandlers[n].updateCar();
			}
		}

		// The player's car is drawn after all ten list entries so it stays on top of them.
		racers[0].updateCar();

		game.carY.refreshView();

		Vehicle hud = this.hud;
		hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);

		hud.beginFrame();

		// The first 4000 ms of the clock are the start countdown; the race time shown is the clock
		// minus 4000, so a clock of 5250 shows 1.25 s.
		if (hud.game.clock > 4000)
		{
			int width = hud.game.screenWidth;

			int raceTime = hud.game.clock - 4000;
			hud.game.formatTime(raceTime);

			// The time is right-aligned by the width of the widest pattern "00:00.00", not the
			// actual string, so the digits do not shift as they change.
			int timeX = width - hud.game.carS.measureText("00:00.00", 0, "00:00.00".length());
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), timeX, 0, 0);
			hud.game.description = "";

			// Speedometer in the selected unit
			if (!hud.game.musicOn)
			{
				// Speed is scaled by 900/65536 for one unit and 559/65536 for the other; 559/900
				// is about 0.621, the km to mile ratio. A speed of 65536 shows 900 or 559.
				hud.game.description = hud.game.description + Math.abs(hud.game.racers[0].speed * 900 >> 16);
				hud.game.description = hud.game.description + hud.game.aiCar.texts[70];
			}
			else
			{
				hud.game.description = hud.game.description + Math.abs(hud.game.racers[0].speed * 559 >> 16);
				hud.game.description = hud.game.description + hud.game.aiCar.texts[71];
			}
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 4, 27, 10);

			hud.drawLapInfo();

			// The progress bar sits above the 14 pixel bottom strip with a 4 pixel gap.
			int barY = hud.game.screenHeight - hud.game.getFrameHeight(86) - 14 - 4;
			if (hud.game.racers[0].raceMode == 1)
			{
				// The bar is revealed by narrowing the viewport to the filled fraction and drawing
				// the full sprite; at half progress over a 100 pixel frame, 50 pixels show. The
				// viewport is restored right after, so later drawing is not cut off.
				int barWidth = (int) ((float) hud.game.racers[0].progress / hud.game.racers[0].lapLength * hud.game.getFrameWidth(86));

				hud.game.drawSprite(86, 4, barY);

				hud.game.setViewport(0, 0, barWidth, hud.game.screenHeight);
				hud.game.drawSprite(82, 4, barY);

				hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
			}
			else if (hud.game.racers[0].raceMode == 2)
			{
				int barWidth = (int) ((float) hud.game.racers[0].progress / hud.game.racers[0].trackLength * hud.game.getFrameWidth(86));

				hud.game.drawSprite(86, 4, barY);

				hud.game.setViewport(0, 0, barWidth, hud.game.screenHeight);
				hud.game.drawSprite(82, 4, barY);

				hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
			}
			else if (hud.game.racers[0].raceMode == 0)
				// Blinking bar
				if ((hud.game.clock >> 6 & 1) == 0)
					hud.game.drawSprite(82, 4, barY);
				else
					hud.game.drawSprite(78, 4, barY);

			// With no opponents the position over the field size is drawn; otherwise the boost
			// tiers are shown instead.
			if (hud.game.leader.counter <= 0)
			{
				hud.game.description = "";
				hud.game.description = hud.game.description + hud.game.bestScore;
				hud.game.carT.drawText(hud.game.description, 0, hud.game.description.length(), 19, -3, 0);

				int totalX = hud.game.carT.measureText(hud.game.description, 0, hud.game.description.length()) + 19;
				hud.game.description = "";
				hud.game.description = hud.game.description + "/";

				hud.game.description = hud.game.description + (hud.game.leader.totalRacers + 1);
				hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), totalX, 0, 0);
			}
			else
			{
				int boost = hud.game.racers[0].boostLevel;
				// Boost thresholds split the level into tiers; above the top one the display
				// alternates each 1024 ms as bit 10 of the clock flips.
				if (boost > 74665)
				{
					if ((hud.game.clock >> 10 & 1) != 0)
						hud.drawScoreTier(68, 60, 52);
					else
						hud.drawScoreTier(72, 64, 56);
				}
				else if (boost > 44799)
					hud.drawScoreTier(68, 60, 56);
				else if (boost > 14933)
					hud.drawScoreTier(68, 64, 56);
				else
					hud.drawScoreTier(72, 64, 56);
			}
		}

		if (hud.game.racers[0].stuntCount > 0 && !hud.game.racers[0].crashed && hud.game.racers[0].speed > 0)
		{
			hud.game.carS.drawTextEx(hud.game.aiCar.texts[68], 0, hud.game.aiCar.texts[68].length(), hud.game.screenWidth - 20, hud.game.screenWidth >> 1, hud.game.screenHeight >> 1, 1, 0, -1, -1);
		}

		hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
		if (hud.game.clock >= 4000)
		{
			// A message is shown while adTimer is ahead of the clock. With neither text nor sprite
			// to show, adTimer is set just behind the clock so the message ends on this frame.
			if (hud.game.adTimer > hud.game.clock && hud.game.gameState == 1)
			{
				if (hud.game.message != null)
				{
					hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);

					hud.game.carS.drawTextEx(hud.game.message, 0, hud.game.message.length(), hud.game.screenWidth - 16, hud.game.screenWidth >> 1, (hud.game.screenHeight >> 2) + 10, 1, 0, -1, -1);
				}
				else if (hud.game.columnIndex != -1)
				{
					hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);
					hud.game.drawSprite(hud.game.columnIndex, (hud.game.screenWidth >> 1) - 68, (hud.game.screenHeight >> 1) - 20);
				}
				else
					hud.game.adTimer = hud.game.clock - 1;
			}
			else if (hud.game.adTimer > 0)
				hud.game.clearPending();
		}
		else
		{
			// Start countdown lights
			int lightsX = hud.game.screenWidth - hud.game.getFrameWidth(34) >> 1;
			hud.game.drawSprite(34, lightsX, 0);
			if (hud.game.clock > 3000)
				hud.game.drawSprite(42, lightsX, 39);
			else if (hud.game.clock > 2000)
				hud.game.drawSprite(46, lightsX, 23);
			else if (hud.game.clock > 1000)
				hud.game.drawSprite(38, lightsX, 7);
		}

		// Debug output of the player's position
		if ((hud.game.debugFlags & 2) != 0)
		{
			// Debug values are shifted by 8 to show whole world units instead of the 1/256 fixed
			// point.
			hud.game.description = "" + (hud.game.racers[0].posX >> 8);
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 68, hud.game.screenHeight - 68, 0);
			hud.game.description = "" + (hud.game.racers[0].posZ >> 8);

			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 68, hud.game.screenHeight - 58, 0);
			hud.game.description = "" + (hud.game.racers[0].posY >> 8);
			hud.game.carS.drawText(hud.game.description, 0, hud.game.description.length(), hud.game.screenWidth - 68, hud.game.screenHeight - 48, 0);
		}

		hud.game.setViewport(0, 0, hud.game.screenWidth, hud.game.screenHeight);

		// The bottom strip is only filled while racing and when sprite 160 is shorter than the 14
		// pixel strip.
		if (hud.game.gameState == 1 && 14 > hud.game.getFrameHeight(160))
		{
			hud.game.fillRect(0, hud.game.screenHeight - 14, hud.game.screenWidth - hud.game.getFrameWidth(98), 14, 0);
		}

		hud.game.aiCar.clearSoftKeys();
		hud.game.aiCar.setSoftKey(7, 0);
		hud.game.aiCar.refresh();

		if (hud.game.gameState == 1)
			hud.game.aiCar.playSound(7, 0);

		frameSpeed++;
	}

	// Advances the race simulation by i milliseconds
	private void updateRace(int i)
	{
		if (shakeTimer > 0)
		{
			shakeTimer -= i;
			if (shakeTimer < 0)
				shakeTimer = 0;
		}
		if (boostTimer > 0)
		{
			// Slow motion: the rest of the step runs at a third of the time
			i /= 3;
			boostTimer -= i;
			if (boostTimer < 0)
			{
				boostTimer = 0;
			}
			updateCamera();
		}
		if (gameState == 1 && (debugFlags & 8) == 0)
		{
			clock += i;
			// Integer division reaches 0 once the clock passes 4000 ms, so countdown3 only grows
			// after the start.
			if ((5000 - clock) / 1000 <= 0)
				countdown3 += i;
		}
		// Camera switch request
		if ((delay & 0x10000) == 65536)
		{
			camMode++;
			if (camMode >= 3)
				camMode = 0;
			updateCamera();
			delay &= 0xfffeffff;
		}

		// A zero step is skipped whole, which also keeps 65536 / i from dividing by zero.
		if (i != 0)
		{
			// The reciprocal of the step in 16.16 fixed point is passed on; with i = 16 it is
			// 4096.
			int reversalDenom = 65536 / i;
			// Insertion sort of the draw list by sort key
			for (int n = 1; n < 10; n++)
			{
				int key = audioHandlers[n].sortKey;
				Vehicle current = audioHandlers[n];
				int k = n;
				while (audioHandlers[k - 1].sortKey > key)
				{
					audioHandlers[k] = audioHandlers[k - 1];
					k--;
					if (k <= 0)
						break;
				}
				audioHandlers[k] = current;
			}

			for (int n = 0; n < 10; n++)
				allVehicles[n].stepPhysics(i);

			// Before the start all list entries are held still, with speed, velocity and effect
			// timers set to zero.
			if (clock >= 4000)
				for (int n = 0; n < 10; n++)
					allVehicles[n].updateAi(i, reversalDenom);
			else
				for (int n = 0; n < 10; n++)
				{
					audioHandlers[n].speed = 0;
					audioHandlers[n].velX = 0;
					audioHandlers[n].velZ = 0;
					audioHandlers[n].smokeTimer = 0;
					audioHandlers[n].skidTimer = 0;
					audioHandlers[n].offRoad = 0;
					audioHandlers[n].sparkTimer = 0;
				}

			// Collisions between nearby vehicles
			for (int n = 0; n < 10; n++)
			{
				// Only pairs closer than 1500 on both axes are tested, and vehicles with a
				// lifetime above 2000 take no part; each pair is handled once, as k starts at n +
				// 1.
				if (audioHandlers[n].retired || audioHandlers[n].lifetime > 2000)
					continue;
				for (int k = n + 1; k < 10; k++)
				{
					if (audioHandlers[k].retired || audioHandlers[k].lifetime > 2000)
						continue;
					if (Math.abs(audioHandlers[n].posX - audioHandlers[k].posX) < 1500 && Math.abs(audioHandlers[n].posZ - audioHandlers[k].posZ) < 1500)
						audioHandlers[n].collide(audioHandlers[k], i, reversalDenom);
				}

			}

			if (!game.leader.inactive)
			{
				if (clock >= 6000)
				{
					// childCount runs from the 6000 ms mark; at most one retired opponent returns
					// each second, and the counter is only reset on a respawn.
					childCount += i;
					// Respawn one retired opponent behind the player
					if (game.leader.counter > 0 && childCount > 1000)
					{
						for (int n = 0; n < game.leader.counter; n++)
						{
							if (!opponents[n].retired)
								continue;
							opponents[n].retired = false;
							opponents[n].lane = racers[0].lane;
							opponents[n].boostLevel = 0;
							// Respawned opponents start two segments behind the player, clamped at
							// segment 0. Track data holds 5 shorts per segment: x, z and heading
							// come first.
							int segment = racers[0].segmentIndex - 2;
							opponents[n].phase = 0;
							if (segment < 0)
								segment = 0;
							// The launch speed is the player's speed plus 3000, but at least a
							// quarter of maxScale.
							int startSpeed = racers[0].speed + 3000;
							if (startSpeed < opponents[n].maxScale >> 2)
								startSpeed = opponents[n].maxScale >> 2;
							// The heading is a 24-bit angle; adding 4194304, a quarter of 2^24,
							// turns it 90 degrees before the wrap.
							opponents[n].heading = (opponents[n].trackData[segment * 5 + 2] << 8) + 4194304 & 0xffffff;
							opponents[n].pinned = false;
							opponents[n].reversed = false;
							opponents[n].posZ = opponents[n].trackData[segment * 5 + 1] << 4;
							opponents[n].posX = opponents[n].trackData[segment * 5] << 4;
							opponents[n].segmentIndex = segment;
							opponents[n].setSegment(segment);
							opponents[n].lifetime = 2000;
							opponents[n].slideTime = 0;
							opponents[n].velX = -sineInterp(opponents[n].heading >> 8) * startSpeed >> 14;
							opponents[n].velZ = -lookupOffset(opponents[n].heading >> 8) * startSpeed >> 14;
							opponents[n].speed = 0;
							opponents[n].crashed = false;
							opponents[n].counter = 0;
							opponents[n].currentScale = opponents[n].maxScale;
							opponents[n].wallHits = 0;
							opponents[n].steerValue = 0;
							opponents[n].boostLevel = 0;
							childCount = 0;
							break;
						}

					}
					for (int n = 0; n < game.leader.counter; n++)
						if (!opponents[n].retired && (opponents[n].lifetime > 14000 || opponents[n].startCount > 4) && opponents[n].slideTime > 1000)
							opponents[n].retired = true;

				}
				if (game.leader.roadIndex != -1)
					for (int n = 0; n < 3; n++)
					{
						Vehicle traffic = aiRacers[n];
						// Place traffic on a random segment ahead of the camera
						if (racers[0].counter > 2000 && (traffic.lifetime > 2000 || traffic.retired))
						{
							traffic.retired = true;
							traffic.counter = 0;
							traffic.velX = 0;
							traffic.velZ = 0;
							traffic.initFromData(keyFrameData, sampleIndex, barrierCount);
							traffic.pinned = false;
							traffic.reversed = false;
							// The shift by 16 before abs keeps the value nonnegative even for
							// Integer.MIN_VALUE from nextInt.
							int segment = Math.abs(random.nextInt() >> 16) % traffic.segmentCount;
							int base = segment * 5;
							int dx = racers[0].posX - (traffic.trackData[base] << 4);
							int dz = racers[0].posZ - (traffic.trackData[base + 1] << 4);
							int dist = Math.abs(dx) + Math.abs(dz);
							// A spawn point must be between 20000 and 51000 away in Manhattan
							// distance and ahead of the camera, where the dot product with the
							// camera direction is positive.
							if (dist > 20000 && dist < 51000)
							{
								int dirX = -sineInterp(heading2 >> 8);
								int dirZ = -lookupOffset(heading2 >> 8);
								int spawnX = traffic.trackData[base] << 4;
								int spawnZ = traffic.trackData[base + 1] << 4;
								if ((spawnX - cameraX) * dirX + (spawnZ - cameraY) * dirZ > 0)
								{
									int k;
									for (k = 0; k < 10; k++)
									{
										Vehicle other = audioHandlers[k];
										if (!other.retired && other.groupId != traffic.groupId)
										{
											int ox = other.posX - spawnX;
											int oz = other.posZ - spawnZ;
											// Another vehicle of a different group within 1000
											// units (squared distance 1000000) blocks the spawn.
											if (ox * ox + oz * oz < 1000000)
												break;
										}
									}

									// No other vehicle too close to the spawn point
									if (k == 10)
									{
										traffic.retired = false;
										traffic.phase = 0;
										traffic.lane = 0;
										int scale = traffic.maxScale;
										if (traffic.reversed)
											traffic.heading = (-traffic.trackData[base + 2] << 8) - 4194304 & 0xffffff;
										else
											traffic.heading = (traffic.trackData[base + 2] << 8) + 4194304 & 0xffffff;
										traffic.posX = spawnX;
										traffic.posZ = spawnZ;
										traffic.lane = racers[0].lane;
										traffic.segmentIndex = segment;
										traffic.setSegment(segment);
										traffic.lifetime = 0;
										traffic.slideTime = 0;
										traffic.velX = -sineInterp(traffic.heading >> 8) * scale >> 14;
										traffic.velZ = -lookupOffset(traffic.heading >> 8) * scale >> 14;
										traffic.yawRate = 0;
										traffic.speed = 0;
										traffic.crashed = false;
										traffic.counter = 0;
										traffic.currentScale = traffic.maxScale;
										traffic.stepPhysics(i);
										traffic.boostLevel = 0;
										traffic.collisionCount = 0;
										traffic.wallHits = 0;
										// The spawned car's own track data is kept in savedData
										// before the shared table is loaded over it.
										traffic.savedData = traffic.trackData;
										traffic.initFromData(shortTable, lapIndex, gateCount);
									}
								}
							}
						}
						else if (traffic.lifetime <= 2000)
						{
							// Remove traffic left behind the camera
							int dx = racers[0].posX - traffic.posX;
							int dz = racers[0].posZ - traffic.posZ;
							// Traffic more than 2000 away and behind the camera is retired, with
							// lifetime set past 2000 so the next pass may respawn it.
							if (Math.abs(dx) + Math.abs(dz) > 2000 && dx * -sineInterp(heading2 >> 8) + dz * -lookupOffset(heading2 >> 8) > 0)
							{
								traffic.lifetime = 2001;
								traffic.retired = true;
								traffic.counter = 0;
								traffic.velX = 0;
								traffic.velZ = 0;
							}
						}
						else
						{
							traffic.retired = true;
							traffic.counter = 0;
							traffic.velX = 0;
							traffic.velZ = 0;
						}
					}

			}

			for (int n = 0; n < 10; n++)
			{
				allVehicles[n].update(i, reversalDenom);
			}

		}

		if (gameState == 1)
		{
			// Player stuck next to a slow opponent
			int free = 1;
			// While the player and a nearby opponent are both below 6000, penaltyTimer grows. Once
			// free, a timer between 1000 and 4000 keeps running; otherwise it resets, showing the
			// release text if it had passed 1000.
			if (Math.abs(racers[0].speed) < 6000)
			{
				for (int n = 0; n < game.leader.counter; n++)
				{
					if (!opponents[n].retired && opponents[n].aheadDist < 2500 && Math.abs(opponents[n].speed) < 6000)
					{
						free = 0;
						racers[0].penaltyTimer += i;
						break;
					}
				}

			}
			if (racers[0].penaltyTimer > 0)
			{
				if (free != 0)
					if (racers[0].penaltyTimer > 1000 && racers[0].penaltyTimer < 4000)
					{
						racers[0].penaltyTimer += i;
					}
					else
					{
						if (racers[0].penaltyTimer > 1000)
						{
							game.setMessage(game.aiCar.texts[186], false);
						}
						racers[0].penaltyTimer = 0;
					}
				if (racers[0].penaltyTimer > 1000)
				{
					// Shows the seconds left before 5000 ms, counting up to 5; past 5000 all
					// opponents go to phase 4 and state 5 begins.
					game.setMessage(game.aiCar.texts[187] + " " + ((5000 - racers[0].penaltyTimer) / 1000 + 1), false);
					if (racers[0].penaltyTimer > 5000)
					{
						for (int n = 0; n < game.leader.counter; n++)
							opponents[n].phase = 4;

						setState(5);
					}
				}
			}
		}
		else if (gameState == 4 || gameState == 5)
		{
			// In end states, velocities lose 5% per step, however long the step.
			racers[0].velX = (int) (racers[0].velX * 0.95F);

			racers[0].velZ = (int) (racers[0].velZ * 0.95F);

			if (gameState == 5)
			{
				int wheel = game.random.nextInt() & 1;
				Vehicle car = racers[0];
				// Masking with 0x4000 gives 0 or 16384, so jitter is exactly -8192 or +8192.
				int jitterX = (car.game.random.nextInt() & 0x4000) - 8192;
				int jitterY = (car.game.random.nextInt() & 0x4000) - 8192;
				car.applyImpulse(0, 250, 2000, car.posX + (car.wheels[wheel].offsetX + jitterX >> 8) >> 1, car.posZ - (car.wheels[wheel].offsetY + jitterY >> 8) >> 1, (car.wheels[wheel].offsetZ >> 8) + 15);
			}
			for (int n = 0; n < game.leader.counter; n++)
			{
				opponents[n].velX = (int) (opponents[n].velX * 0.95F);
				opponents[n].velZ = (int) (opponents[n].velZ * 0.95F);
			}

		}

		updateTarget(i);
		positionCamera(i);

		updateVisibility();
		if (gameState == 1)
		{
			// Player's race position
			int position = 1;
			// Racers that finished before the player (negative finishState) always count as ahead of the
			// player; the others count only when ahead in raceOrder.
			for (int n = 1; n < game.leader.totalRacers + 1; n++)
				if (racers[n].finishState >= 0)
				{
					if (racers[n].finishState == 0 && racers[0].raceOrder < racers[n].raceOrder)
						position++;
				}
				else
					position++;

			bestScore = position;
			if (racers[0].finishTime > 0)
				showResults();

		}
	}

	static
	{
		fileSignature = new byte[]
		{(byte) 0xab, (byte) 'J', (byte) 'S', (byte) 'R', (byte) '1', (byte) '8', (byte) '4', (byte) 0xbb, (byte) '\r', (byte) '\n', (byte) 0x1a, (byte) '\n'};
	}

    public int delay2;
    private short shortParamC;
    private short objectCount;
    private short[] objectIds;

    /**
     * Sets busy for the whole switch, so anything that checks it can tell a transition is under
     * way; it is cleared only at the end. Every branch swallows its own exceptions, so a failure
     * partway leaves the later resets undone but still reaches the finished check and clears busy.
     */
    public final void setState(int state) {
        this.busy = true;
        int prevState = this.gameState;
        // Stored through a byte cast, so a state outside -128..127 would wrap; prevState keeps the
        // old value for the state 3 branch.
        this.gameState = (byte)state;
        // State 3 is entered without repainting or collecting, so switching into it again costs
        // nothing visible.
        if (state != 3) {
            this.renderFrameIfVisible();
            System.gc();
        }
        if (state == 1) {
            try {
                this.delay = 0;
                this.frameSpeed = 0;
                this.clearPending();
                this.boostTimer = 0;
                this.shakeTimer = 0;
                this.clock = 0;
                // The clock starts at 4000 when the leader has a start delay, and the result code
                // below subtracts 4000 from it, so the first four seconds count as lead-in.
                if (this.leader.startDelay > 0) {
                    this.game.clock = 4000;
                }
                // Slot 0 is the player; the loop assumes racers holds at least four entries, or it
                // throws and the update below is skipped.
                this.racers[0].isPlayer = true;
                int i = 0;
                while (i < 4) {
                    this.racers[i].crashed = false;
                    ++i;
                }
                // One 16-unit world step after the resets, so the first drawn frame already
                // reflects the cleared state.
                this.updateRace(16);
            }
            catch (Exception exception) {
            }
        } else if (state == 2) {
            try {
                this.renderFrameIfVisible();
                this.raceLoadStep = -2;
                this.delay = 0;
                this.finished = false;
                this.heading2 = 0;
                this.actionPending = false;
                // Math.abs of Integer.MIN_VALUE stays negative, so this can yield -2..2 in that
                // rare case, not only 0..2.
                this.variant = Math.abs(this.random.nextInt()) % 3;
                this.game.loadImage(148, false);
            }
            catch (Exception exception) {
            }
        } else if (state == 3) {
            try {
                this.delay = 0;
                this.idleTime = 0;
                this.actionPending = false;
                this.frameCounter = 0;
                this.startPlayback(262);
                this.forwardEvent(262);
                try {
                    this.routeCommand(259);
                }
                catch (Exception exception) {
                }
                this.updateEngine();
                this.sendEngineEvent(262, 0);
                this.forwardEvent(262);
                // The pause page, its index and the scene timer reset only on entering 3 from another state; a
                // repeat call to state 3 keeps them running.
                if (prevState != 3) {
                    this.menuPage = 0;
                    this.menuIndex = 0;
                    this.game.scene.timer = 0;
                }
            }
            catch (Exception exception) {
            }
        } else if (state == 4 || state == 5 || this.gameState == 6) {
            try {
                this.attackPending = false;
                this.game.leader.done = true;
                this.idleTime = 0;
                this.delay = 0;
                this.startPlayback(262);
                this.forwardEvent(262);
                try {
                    this.routeCommand(259);
                }
                catch (Exception exception) {
                }
                this.updateEngine();
                this.loadImage(148, false);
                this.racers[0].throttle = 0;
                this.racers[0].speed = 0;
                // Race time is clock minus the 4000 lead-in, e.g. a clock of 94000 gives 90000 ms,
                // shown as 1:30.
                this.formatTime(this.clock - 4000);
                int column = this.leader.column;
                int row = this.leader.row;
                if (this.gameState == 5 || this.gameState == 6) {
                    // A busted racer is placed behind all the other racers.
                    this.bestScore = this.game.leader.totalRacers + 1;
                }
                // bonus adds about a tenth of its value (6553 / 65536)
                this.racers[0].score += this.racers[0].bonus * 6553 >> 16;
                // the track's goal score reached (a track without one always is)
                this.altText = this.scene.data.levels[column][row].goal == 0 || this.racers[0].score >= this.scene.data.levels[column][row].goal;
                // Records are compared and saved only when the player has finished at least once.
                if (this.racers[0].finishCount > 0) {
                    boolean isBest = true;
                    // Times are compared field by field: whole minutes, then seconds, then
                    // hundredths. A stored time of 0 or less counts as no record, so any finish
                    // replaces it.
                    int currentTime = this.game.clock - 4000;
                    int bestTime = this.game.leftCar.bestTimes[column][row];
                    if (bestTime > 0) {
                        int bestMinutes = bestTime / 60000;
                        int currentMinutes = currentTime / 60000;
                        if (currentMinutes < bestMinutes) {
                            isBest = true;
                        } else if (currentMinutes > bestMinutes) {
                            isBest = false;
                        } else {
                            int bestSeconds = bestTime / 1000 % 60;
                            int currentSeconds = currentTime / 1000 % 60;
                            if (currentSeconds < bestSeconds) {
                                isBest = true;
                            } else if (currentSeconds > bestSeconds) {
                                isBest = false;
                            } else {
                                int bestFrames = bestTime / 10 % 100;
                                int currentFrames = currentTime / 10 % 100;
                                // A stored hundredths field of 0 always loses the tie, so an equal
                                // time ending in .00 is overwritten.
                                if (currentFrames < bestFrames || bestFrames == 0) {
                                    isBest = true;
                                } else {
                                    isBest = false;
                                }
                            }
                        }
                    }
                    if (isBest) {
                        this.game.leftCar.bestTimes[column][row] = currentTime;
                    }
                    if (this.game.leftCar.bestScores[column][row] < (int)this.racers[0].score) {
                        this.game.leftCar.bestScores[column][row] = (int)this.racers[0].score;
                    }
                    // Saved even when neither record improved.
                    this.game.leftCar.saveRecords();
                }
                if (this.gameState == 6) {
                    this.idleTime = 0;
                }
            }
            catch (Exception exception) {
            }
        } else if (state == 7) {
            try {
                this.countdown2 = 0;
                this.game.lastMode = 0;
                this.game.racers[0].speed = 0;
                this.game.boostTimer = 0;
                this.game.shakeTimer = 0;
                short[] lanes = this.game.aiLanes;
                int i = 0;
                while (i < 10) {
                    // Keeps each handler's active flag in keyDown, then forces all ten on; both
                    // arrays must hold at least ten entries.
                    this.game.keyDown[i] = this.audioHandlers[i].active;
                    this.audioHandlers[i].active = true;
                    ++i;
                }
                int n;
                // Reads the level file named for cameraAngle. n ends as -1 on a missing name or
                // read error, otherwise as the number of shorts consumed.
                load: {
                    String name = this.game.game.getLevelFileName(this.game.game.cameraAngle);
                    if (name == null) {
                        n = -1;
                        break load;
                    }
                    short[] buffer2;
                    try {
                        DataInputStream dataInput = new DataInputStream(this.game.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.game.game.getLevelFileName(this.game.game.cameraAngle)).toString()));
                        // available() is taken as the whole file length, halved because the file
                        // is read as 16-bit values.
                        int length = dataInput.available() >> 1;
                        buffer2 = new short[length];
                        int n2 = 0;
                        while (n2 < length) {
                            int n3 = n2;
                            // Each value is little-endian: low byte first, then high byte shifted
                            // 8. A byte pair 0x34, 0x12 gives 0x1234.
                            buffer2[n3] = (short)(buffer2[n3] | (short)dataInput.readUnsignedByte());
                            int n4 = n2;
                            buffer2[n4] = (short)(buffer2[n4] | (short)dataInput.readUnsignedByte() << 8);
                            ++n2;
                        }
                        dataInput.close();
                    }
                    catch (Exception exception) {
                        n = -1;
                        break load;
                    }
                    // The old tables are dropped and collected before the new ones are built, so
                    // both sets never sit in memory at once. This happens only after the whole
                    // file was read, so a failed read keeps the previous level.
                    this.game.shortBuffer = null;
                    this.game.animCounts = null;
                    this.game.animFrames = null;
                    this.game.objectIds = null;
                    this.game.entityParams = null;
                    this.game.entityFrames = null;
                    System.gc();
                    // Layout: [0] unused here, [1] frameLimit, [2] length of shortBuffer, then
                    // that many values. Next come three groups of animations, each a count
                    // followed by count×4 values. After them come entityCount, objectCount, the
                    // objectIds, then for each entity four blocks of a count plus count×4 values.
                    this.game.frameLimit = buffer2[1];
                    this.game.animCounts = new short[3];
                    this.game.shortParamC = buffer2[2];
                    int i3 = 3;
                    this.game.shortBuffer = new short[this.game.shortParamC];
                    int i4 = 0;
                    while (i4 < this.game.shortParamC) {
                        this.game.shortBuffer[i4] = buffer2[i3];
                        ++i4;
                        ++i3;
                    }
                    this.game.animFrames = new short[3][][];
                    this.game.animCounts[0] = buffer2[i3];
                    // Counts are used as array sizes, so a negative count in the file throws and
                    // ends the state 7 branch without running the steps after the load.
                    this.game.animFrames[0] = new short[this.game.animCounts[0]][4];
                    ++i3;
                    int i5 = 0;
                    while (i5 < this.game.animCounts[0]) {
                        int n6 = 0;
                        while (n6 < 4) {
                            this.game.animFrames[0][i5][n6] = buffer2[i3];
                            ++n6;
                            ++i3;
                        }
                        ++i5;
                    }
                    this.game.animCounts[1] = buffer2[i3];
                    this.game.animFrames[1] = new short[this.game.animCounts[1]][4];
                    int i6 = i3 + 1;
                    int i7 = 0;
                    while (i7 < this.game.animCounts[1]) {
                        int n7 = 0;
                        while (n7 < 4) {
                            this.game.animFrames[1][i7][n7] = buffer2[i6];
                            ++n7;
                            ++i6;
                        }
                        ++i7;
                    }
                    // The count index is read before the increment, so i8 starts just past the
                    // third animation count.
                    int i8 = i6 + 1;
                    this.game.animCounts[2] = buffer2[i6];
                    this.game.animFrames[2] = new short[this.game.animCounts[2]][4];
                    int i9 = 0;
                    while (i9 < this.game.animCounts[2]) {
                        int n8 = 0;
                        while (n8 < 4) {
                            this.game.animFrames[2][i9][n8] = buffer2[i8];
                            ++n8;
                            ++i8;
                        }
                        ++i9;
                    }
                    this.game.entityCount = buffer2[i8];
                    int i10 = i8 + 1;
                    this.game.objectCount = buffer2[i10];
                    ++i10;
                    this.game.entityParams = new short[this.game.entityCount][4];
                    this.game.objectIds = new short[this.game.objectCount];
                    int i11 = 0;
                    while (i11 < this.game.objectCount) {
                        this.game.objectIds[i11] = buffer2[i10];
                        ++i11;
                        ++i10;
                    }
                    this.game.entityFrames = new short[this.game.entityCount][4][][];
                    int i12 = 0;
                    while (i12 < this.game.entityCount) {
                        this.game.entityParams[i12][0] = buffer2[i10];
                        // The count for each block is stored in entityParams[i][k] alongside its
                        // frame table.
                        this.game.entityFrames[i12][0] = new short[this.game.entityParams[i12][0]][4];
                        ++i10;
                        int i13 = 0;
                        while (i13 < this.game.entityParams[i12][0]) {
                            int n9 = 0;
                            while (n9 < 4) {
                                this.game.entityFrames[i12][0][i13][n9] = buffer2[i10];
                                ++n9;
                                ++i10;
                            }
                            ++i13;
                        }
                        this.game.entityParams[i12][1] = buffer2[i10];
                        this.game.entityFrames[i12][1] = new short[this.game.entityParams[i12][1]][4];
                        ++i10;
                        int i14 = 0;
                        while (i14 < this.game.entityParams[i12][1]) {
                            int n10 = 0;
                            while (n10 < 4) {
                                this.game.entityFrames[i12][1][i14][n10] = buffer2[i10];
                                ++n10;
                                ++i10;
                            }
                            ++i14;
                        }
                        this.game.entityParams[i12][2] = buffer2[i10];
                        this.game.entityFrames[i12][2] = new short[this.game.entityParams[i12][2]][4];
                        ++i10;
                        int i15 = 0;
                        while (i15 < this.game.entityParams[i12][2]) {
                            int n11 = 0;
                            while (n11 < 4) {
                                this.game.entityFrames[i12][2][i15][n11] = buffer2[i10];
                                ++n11;
                                ++i10;
                            }
                            ++i15;
                        }
                        this.game.entityParams[i12][3] = buffer2[i10];
                        this.game.entityFrames[i12][3] = new short[this.game.entityParams[i12][3]][4];
                        ++i10;
                        int i16 = 0;
                        while (i16 < this.game.entityParams[i12][3]) {
                            int n12 = 0;
                            while (n12 < 4) {
                                this.game.entityFrames[i12][3][i16][n12] = buffer2[i10];
                                ++n12;
                                ++i10;
                            }
                            ++i16;
                        }
                        ++i12;
                    }
                    n = i10;
                    System.gc();
                }
                // A load that fails or finds no file name triggers syncAudio; a successful load
                // does not.
                if (n == -1) {
                    this.game.syncAudio();
                }
                this.idleTime = 0;
                this.scene.overlay.setVisible(true);
            }
            catch (Exception exception) {
            }
        } else if (state == 8) {
            try {
                // State 8 immediately re-runs setState(1), nested inside this call. The inner call
                // clears busy before this outer call finishes.
                this.setState(1);
            }
            catch (Exception exception) {
            }
        }
        // A pending finish ends the game after any transition except one to state 3.
        if (state != 3 && this.finished) {
            try {
                this.finished = false;
                this.requestPause();
            }
            catch (Exception exception) {
            }
        }
        this.busy = false;
    }

;;
    private long lastTickTime;
    private int raceLoadStep;
    private boolean backPressed;
    private int exitDelay;
    private boolean continuePending;
    private boolean inputReady;
    private int menuAction;
    private int auxIndex;
    private int pathPointCount;
    private boolean stopped;
    private boolean hidePending;
    private int clipX;
    private int frameTicks;
    private int comboLength;
    private int[] comboBuffer;
    private boolean releaseReady;
    private int pressedKeys;
    private int releasedKeys;
    private boolean debugToggle;
    private long frameDuration;
    private Vehicle splash;
    private int[] turnRates;
    private boolean inputBlocked;
    private boolean startConfirmed;
    private int menuPage;
    private short frameCursor;
    private int innerPathCount;
    private int extraPathCount;
    private int pathLength;
    private int extraPathLength;
    private short[] extraPath;
    private int trackCursor;
    private int startHeading;
    private Vehicle[] trafficCars;
    private int[] nodeIds;
    private int meshFileCount;
    private int zoneCount;
    private int lightCount;
    private int[] lightData;
    private int[] markerData;
    private int[] tempVecA;
    private int[] tempVecB;
    private int[] tempVecC;
    private int[] tempVecD;
    private int[] tempVecE;
    private int[] tempVecF;
    private Transform tempTransform;
    private int[] comboStart;
    public byte heldKey;
    public int optionValue;
    public Vehicle menu;
    public short keyRepeatTime;
    public int lapTimer;
    public int heldKeys;
    public int cameraHeading;
    public short[] trackPath;
    public short[] innerPath;
    public Vehicle trackData;
    public int startX;
    public int startY;
    public boolean exitRequested;
    public int volume;
    public int idleTicks;
    public boolean cheatUnlocked;
    public int modeFlags;
    public int stateTime;
    public boolean stateTimerOn;
    public boolean musicPending;
    public Vehicle fontLarge;
    public Vehicle fontMedium;
    public Vehicle fontSmall;
    public Vehicle titleFont;
    public Vehicle hintFont;
    public Vehicle menuFont;
    public Vehicle optionSelector;
    public Vehicle renderer;
    public short[] animatedTextureIds;
    public VertexBuffer[] animatedBuffers;
    public int pairCount;
    public int[] pairData;
    public Vehicle progress;
    public Vehicle[] sortedVehicles;
    public int cacheCount;
    public int[][] nodeLinks;
    public short[] segmentTypes;
    public short[] segmentIndices;
    public int[] segmentData;
    public short[] zoneX;
    public short[] zoneY;
    public short[] zoneWidth;
    public short[] zoneHeight;
    public int[] zoneHeightInv;
    public int[] zoneWidthInv;
    public short animatedCount;

    /**
     * The first call loads every global resource. If anything throws during that setup,
     * exitRequested is raised and started is set, so setup is not retried and the loop shuts the
     * app down. Later calls skip straight to the loop.
     */
    public final void run() {
        if (!started) {
            loading = true;
            initialized = false;
            exitRequested = false;
            comboLength = 0;
            debugFlags = 0;
            firstRun = false;
            musicOn = true;
            try {
                if (!initialized) {
                    resourceLoader = renderer = carY = new Vehicle(this, false, false, false);
                    this.menu = scene = menuScreen = new Vehicle(this, false, false);
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    this.clipX = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                    activeNode = new Vehicle(this, false, false, false, false, false, false, false, false);
                    // data.bin starts with an int byte count, followed by that many bytes of
                    // big-endian ints. Each int is one entry of the asset table. A count that is
                    // not a multiple of 4 leaves its last 1 to 3 bytes unused.
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
                    int size = stream.readInt();
                    int entryCount = size >> 2;
                    this.assetTable = new int[size >> 2];
                    byte[] bytes = new byte[size];
                    int entry = 0;
                    stream.readFully(bytes);
                    for (; entry < entryCount; entry++) {
                        int offset = entry << 2;
                        // This is a big-endian assembly. The first byte needs no mask because
                        // shifting it by 24 pushes its sign bits out of the word.
                        this.assetTable[entry] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16
                                | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                    }
                    stream.close();
                    int shortHandle = this.game.getAssetValue(294);
                    // The byte length of asset 294 is kept in the upper 16 bits of entry 295. For
                    // example, 0x00400000 gives 64 bytes, which is 32 shorts. The cast to short
                    // means a length above 32767 turns negative and the loop reads nothing.
                    short shortBytes = (short) (this.game.assetTable[295] >> 16);
                    this.shortBuffer2 = new short[shortBytes >> 1];
                    for (int idx = 0; idx < shortBytes >> 1; idx++) {
                        // Java evaluates operands left to right, so the first byte read becomes
                        // the low byte. Asset data is little-endian, unlike data.bin and the
                        // settings record.
                        short value = (short) (this.game.readChar(shortHandle) | this.game.readChar(shortHandle) << 8);
                        this.shortBuffer2[idx] = value;
                    }
                    this.game.handleKey(294);
                    int textHandle = this.game.getAssetValue(284);
                    int textIdx = 0;
                    // This uses the same length lookup as above. Entry 285 holds the size of asset
                    // 284, and each text entry is 4 bytes.
                    short textBytes = (short) (this.game.assetTable[285] >> 16);
                    texts = new int[textBytes >> 2];
                    for (; textIdx < textBytes >> 2; textIdx++) {
                        // These are four bytes in little-endian order: the first read is bits 0 to
                        // 7 and the last is bits 24 to 31.
                        int value = this.game.readChar(textHandle) | (this.game.readChar(textHandle) << 8
                                | (this.game.readChar(textHandle) << 16 | this.game.readChar(textHandle) << 24));
                        texts[textIdx] = value;
                    }
                    this.game.handleKey(284);
                    this.game.firstRun = false;
                    resetFocus();
                    requestPause();
                    // The settings record holds 28 ints of 4 bytes each, 112 bytes in total. The
                    // decode loop below expects exactly this size.
                    byte[] record = new byte[112];
                    int[] settings = new int[28];
                    readConfig: {
                        int slot;
                        try {
                            boolean create = false;
                            String suffix = "config";
                            Object placeholder = null;
                            Object spare = null;
                            // With create set to false, a missing store raises
                            // RecordStoreNotFoundException instead of creating an empty one. That
                            // lets a first launch take the defaults path.
                            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("FastFurious53D")
                                    .append(suffix).toString(), create);
                            store.getRecord(1, record, 0);
                            store.closeRecordStore();
                            slot = 0;
                        } catch (RecordStoreNotFoundException ex) {
                            this.game.firstRun = true;
                            this.game.volume = 0;
                            this.game.setVolume(this.game.volume);
                            saveSettings();
                            break readConfig;
                        } catch (Exception ex) {
                            this.game.firstRun = true;
                            this.game.volume = 0;
                            this.game.setVolume(this.game.volume);
                            resetFocus();
                            requestPause();
                            saveSettings();
                            break readConfig;
                        }
                        for (; slot < 28; slot++) {
                            int offset = slot << 2;
                            // The settings record is big-endian, unlike the little-endian asset
                            // data.
                            settings[slot] = record[offset] << 24 | (record[offset + 1] & 0xff) << 16
                                    | (record[offset + 2] & 0xff) << 8 | record[offset + 3] & 0xff;
                        }
                        // Slot 0 must hold 51 for the record to be accepted. Any other value
                        // causes the defaults to be saved over the record.
                        if (settings[0] == 51) {
                            boolean flag;
                            if (settings[1] == 0) {
                                flag = false;
                            } else {
                                flag = true;
                            }
                            soundEnabled = flag;
                            // The stored sound flag is read and then overridden, so sound always
                            // starts enabled.
                            soundEnabled = true;
                            volume = settings[2];
                            this.selection = settings[3];
                            boolean flag1;
                            if (settings[4] == 0) {
                                flag1 = false;
                            } else {
                                flag1 = true;
                            }
                            firstRun = flag1;
                            // The saved first-run flag is kept in firstRun. game.firstRun is
                            // cleared separately here.
                            this.game.firstRun = false;
                            boolean flag2;
                            if (settings[5] == 0) {
                                flag2 = false;
                            } else {
                                flag2 = true;
                            }
                            musicOn = flag2;
                            assertTrue(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 305,
                                    this.game);
                        } else {
                            saveSettings();
                        }
                    }
                    // This applies whichever volume came out of the branches above: the saved
                    // value, or 0 on the defaults path.
                    setVolume(volume);
                    inputActive = false;
                    pressedKeys = 0;
                    releasedKeys = 0;
                    musicPending = false;
                    catalogEnabled = false;
                    catalogUrl = null;
                    if (bundlet.getAppProperty("UNITYDEMOMODE") != null) {
                        bundlet.getAppProperty("UNITYDEMOMODE").equals("Y");
                    }
                    // The catalog link is enabled only when the app property exists. The splash
                    // step 1 repeats this lookup.
                    if (bundlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                        catalogEnabled = true;
                        catalogUrl = new String(bundlet.getAppProperty("UNITYGAMECATALOGURL"));
                    }
                    loadImage(254, false);
                    loadImage(250, false);
                    loadImage(246, false);
                    loadImage(242, false);
                    loadImage(154, false);
                    loadImage(160, false);
                    loadImage(174, false);
                    loadImage(170, false);
                    loadImage(166, false);
                    fontLarge = new Vehicle(this);
                    fontMedium = new Vehicle(this);
                    fontSmall = new Vehicle(this);
                    fontLarge.initFont();
                    fontMedium.initFont();
                    fontSmall.initFont();
                    fontLarge.setGlyphs(318, 281);
                    fontMedium.setGlyphs(313, 278);
                    fontSmall.setGlyphs(308, 275);
                    // 16777215 is 0xFFFFFF, which is white in RGB, for all three fonts.
                    fontLarge.setColor(16777215);
                    fontMedium.setColor(16777215);
                    fontSmall.setColor(16777215);
                    // The title, hint and menu slots are aliases of the medium and small fonts,
                    // not separate objects.
                    titleFont = carS = fontMedium;
                    hintFont = statsFont = fontSmall;
                    menuFont = cameraVehicle = fontMedium;
                    carV = carT = fontLarge;
                    this.game.renderer.setup();
                    Vehicle menu = this.game.menu;
                    menu.loadStep = -1;
                    menu.restoreSelection = false;
                    menu.musicStarted = false;
                    menu.flagged = false;
                    menu.dialogMode = 0;
                    menu.category = -1;
                    menu.subCategory = -1;
                    menu.unlockNotice = false;
                    menu.autoDrive = false;
                    menu.firstCarNotice = false;
                    menu.bonusFlag = false;
                    menu.secretNotice = false;
                    menu.ready = false;
                    Vehicle owner = menu;
                    // The menu's database is created before initialize() runs, so initialize can
                    // use it.
                    owner.database = owner.data = new Vehicle(owner.game, owner.game.renderer);
                    owner.initialize();
                    this.game = this;
                    this.splash = new Vehicle(this, false, false, false, false, false, false, false, false, false);
                    currentScene = hud = new Vehicle(this, false, false, false, false, false, false, false);
                    aiCar = optionSelector = new Vehicle(this, false, false, false, false, false);
                    this.progress = leftCar = new Vehicle(this, false, false, false, false, false, false);
                    raceSetup = leader = new Vehicle(this, false, false, false, false);
                    transform = new Transform();
                    inputBlocked = false;
                    racers = null;
                    opponents = null;
                    trafficCars = null;
                    this.trackData = null;
                    animationTrack = null;
                    activeRacer = null;
                    // Only three key codes and rotation components are kept, plus ten key-down
                    // flags.
                    this.game.keyCodes = new int[3];
                    this.game.cameraRot = new int[3];
                    this.game.keyDown = new boolean[10];
                    frameCursor = 0;
                    tempVecA = new int[3];
                    tempVecB = new int[3];
                    tempVecC = new int[3];
                    tempVecD = new int[3];
                    tempVecE = new int[3];
                    tempVecF = new int[3];
                    tempTransform = new Transform();
                    matrixValues = new float[16];
                    accelRates = new int[5];
                    brakeRates = new int[5];
                    turnRates = new int[5];
                    // All five entries share the same accel, brake and turn values. Only
                    // gearRatios differ per index.
                    for (int idx = 0; idx < 5; idx++) {
                        accelRates[idx] = 7000;
                        brakeRates[idx] = 4200;
                        turnRates[idx] = 500;
                    }
                    gearRatios = new int[5];
                    gearRatios[0] = 1000;
                    gearRatios[1] = 4200;
                    gearRatios[2] = 4800;
                    gearRatios[3] = 5200;
                    gearRatios[4] = 5200;
                    cameraDistance = 10;
                    baseOffsetX = -270;
                    baseOffsetY = 100;
                    baseOffsetZ = -130;
                    baseAngle = -2;
                    // 16384 is 0x4000, so the app starts in the splash sequence.
                    setMode(16384);
                    stateTime = 0;
                    stateTimerOn = true;
                    initDefaults();
                    startTime = System.currentTimeMillis();
                    lastFrameTime = 0L;
                    // frameDuration starts at 1 rather than 0, so the first frame sleeps 15 ms
                    // plus the fixed 10 ms.
                    frameDuration = 1L;
                    debugToggle = false;
                    initialized = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                exitRequested = true;
                started = true;
                return;
            }
            loading = false;
            frameTicks = 0;
            this.lastTickTime = System.currentTimeMillis();
            started = true;
        }
        if (!appStarted) {
            appStarted = true;
        }
        // The loop runs until stopped. While hidden it only processes the hide and resume requests
        // at the bottom.
        while (!stopped) {
            if (!hidden) {
                // The exit path skips hideNotify, unload and notifyDestroyed while isPaused is
                // set. stopped is still raised, so the loop ends either way.
                if (exitRequested) {
                    if (!isPaused) {
                        hideNotify();
                        unload();
                        bundlet.notifyDestroyed();
                    }
                    stopped = true;
                }
                try {
                    long now = System.currentTimeMillis();
                    // This is the time since the last tick in ms. It is capped at 100, so a stall
                    // such as a 250 ms gap advances the game by only 100 ms. A zero delta skips
                    // the update entirely.
                    int delta = (int) (now - this.lastTickTime);
                    int steps = 1;
                    this.lastTickTime = now;
                    if (delta > 100) {
                        delta = 100;
                    }
                    if (delta == 0) {
                        steps = 0;
                    }
                    if (!loading && !exitRequested) {
                        for (int step = 0; step < steps; step++) {
                            idleTicks++;
                            if (modeLoaded) {
                                // each bit of the key mask is one key
                                for (int key = 1; key != 67108864; key <<= 1) {
                                    if ((key & pressedKeys) != 0 && modeLoaded) {
                                        idleTicks = 0;
                                        // Combo entry works like this. While comboLength is 0,
                                        // only comboStart[0] starts a sequence. After that, every
                                        // key is stored in comboBuffer[comboLength-1], so
                                        // comboBuffer[0] holds the second key typed.
                                        if (comboLength >= 1) {
                                            int last = comboLength - 1;
                                            comboBuffer[last] = key;
                                            comboLength++;
                                            int row = 0;
                                            int matched;
                                            int found;
                                            // look for a cheat sequence that the keys typed so far complete
                                            while (true) {
                                                matched = 0;
                                                // There are 27 candidate rows. If none matches,
                                                // found is -1 and matched ends at 0.
                                                if (row >= 27) {
                                                    found = -1;
                                                    break;
                                                }
                                                matched = 1;
                                                for (int col = 0; col <= last; col++) {
                                                    if (comboTable[row][col] != comboBuffer[col]) {
                                                        matched = 0;
                                                        break;
                                                    }
                                                }
                                                if (matched != 0 && comboTable[row][last + 1] == -1) {
                                                    found = row;
                                                    break;
                                                }
                                                row++;
                                            }
                                            // matched is non-zero only when a row was found, so
                                            // found is a valid row index here. Each row maps to
                                            // one effect below.
                                            if (matched != 0) {
                                                if (found != 18) {
                                                    if (found != 6) {
                                                        if (found != 17) {
                                                            if (found != 10) {
                                                                if (found != 26) {
                                                                    if (found != 4) {
                                                                        if (found != 7) {
                                                                            if (found != 8) {
                                                                                if (found != 19) {
                                                                                    if (found != 20) {
                                                                                        if (found != 21) {
                                                                                            if (found != 22) {
                                                                                                // Rows 2, 3, 9, 12, 13, 14 and 25 act only during a
                                                                                                // race in gameState 1. Rows 0, 1, 11, 15, 16, 23 and
                                                                                                // 24 act only in the menu.
                                                                                                if ((modeFlags & 0x2000) != 0) {
                                                                                                if (this.gameState == 1) {
                                                                                                if (found != 2) {
                                                                                                if (found != 12) {
                                                                                                if (found != 13) {
                                                                                                if (found != 14) {
                                                                                                if (found != 3) {
                                                                                                if (found != 9) {
                                                                                                if (found == 25) {
                                                                                                Vehicle[] children = racers[0].children;
                                                                                                if (0 != 0) {
                                                                                                int tier = raceSetup.tierIndex;
                                                                                                int node = raceSetup.nodeIndex;
                                                                                                racers[0].skill = this.menu.database.tracks[tier][node].difficulty;
                                                                                                }
                                                                                                }
                                                                                                } else if (racers[0].autoDrive) {
                                                                                                // This wraps the heading into the 24-bit window
                                                                                                // starting at 0x800000 without changing it modulo
                                                                                                // 2^24. For example, 0x1900000 becomes 0x900000.
                                                                                                racers[0].heading -= 8388608;
                                                                                                racers[0].heading &= 0xffffff;
                                                                                                racers[0].heading += 8388608;
                                                                                                racers[0].autoDrive = false;
                                                                                                // Bit 2 of debugFlags is also cleared at line 1892
                                                                                                // when returning from a result screen.
                                                                                                debugFlags |= 2;
                                                                                                } else {
                                                                                                racers[0].autoDrive = true;
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(-1);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(0);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(3);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(2);
                                                                                                }
                                                                                                } else {
                                                                                                applyCarCheat(1);
                                                                                                }
                                                                                                }
                                                                                                } else if ((modeFlags & 0x1000) != 0) {
                                                                                                Vehicle menu = this.game.menu;
                                                                                                if (found != 11) {
                                                                                                if (found != 15) {
                                                                                                if (found != 16) {
                                                                                                if (found != 24) {
                                                                                                if (found == 0) {
                                                                                                menu.game.progress.unlocked = true;
                                                                                                int x = 0;
                                                                                                menu.game.progress.armed = true;
                                                                                                // Every cell of the 4x4 progress grid is set to 1.
                                                                                                for (; x < 4; x++) {
                                                                                                for (int y = 0; y < 4; y++) {
                                                                                                menu.game.progress.grid[x][y] = 1;
                                                                                                }
                                                                                                }
                                                                                                menu.unlockNotice = true;
                                                                                                } else if (found == 1) {
                                                                                                // All 32 cars, indices 0 to 31, are unlocked,
                                                                                                // including the two special ones.
                                                                                                for (int car = 0; car < 32; car++) {
                                                                                                menu.game.progress.unlockCar(car);
                                                                                                }
                                                                                                menu.game.progress.waiting = true;
                                                                                                menu.autoDrive = true;
                                                                                                } else if (found == 23) {
                                                                                                menu.showNotice(80);
                                                                                                }
                                                                                                } else {
                                                                                                menu.game.cheatUnlocked = true;
                                                                                                }
                                                                                                }
                                                                                                } else if (!menu.game.progress.unlocked) {
                                                                                                menu.game.progress.unlocked = true;
                                                                                                }
                                                                                                } else {
                                                                                                menu.game.progress.save();
                                                                                                menu.game.renderFrameIfVisible();
                                                                                                menu.game.setMode(16384);
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            debugFlags ^= 0x40;
                                                                                        }
                                                                                    } else {
                                                                                        debugFlags ^= 0x20;
                                                                                    }
                                                                                } else {
                                                                                    boolean toggled;
                                                                                    if (!debugEnabled) {
                                                                                        toggled = true;
                                                                                    } else {
                                                                                        toggled = false;
                                                                                    }
                                                                                    debugEnabled = toggled;
                                                                                }
                                                                            } else {
                                                                                debugFlags ^= 2;
                                                                            }
                                                                        } else {
                                                                            debugFlags ^= 8;
                                                                        }
                                                                    } else {
                                                                        debugFlags ^= 1;
                                                                    }
                                                                } else {
                                                                    debugFlags ^= 0x80;
                                                                }
                                                            } else {
                                                                boolean toggled;
                                                                if (debugToggle) {
                                                                    toggled = false;
                                                                } else {
                                                                    toggled = true;
                                                                }
                                                                debugToggle = toggled;
                                                            }
                                                        } else {
                                                            debugFlags ^= 0x10;
                                                        }
                                                    } else {
                                                        debugFlags ^= 4;
                                                    }
                                                } else {
                                                    firstRun = true;
                                                    saveSettings();
                                                }
                                                // Any completed sequence resets the combo. The
                                                // continue skips the normal menu and race handling
                                                // for that key.
                                                comboLength = 0;
                                                continue;
                                            }
                                            // If five keys are buffered (last is 4) and no row is
                                            // complete, the combo restarts. This limits a sequence
                                            // to six keys including the start key.
                                            if (last >= 4) {
                                                comboLength = 0;
                                            }
                                        } else if (key == comboKeys[comboLength]) {
                                            comboLength++;
                                        } else {
                                            comboLength = 0;
                                        }
                                        if ((modeFlags & 0x2000) == 0) {
                                            if ((modeFlags & 0x1000) != 0) {
                                                Vehicle menu = this.game.menu;
                                                // For the first 250 ms of a menu state, every key
                                                // except 0x200 is swallowed. This stops a key held
                                                // over from the previous screen from acting.
                                                if (menu.game.stateTime < 250 && (key & 0x200) != 512) {
                                                    menu.game.heldKey = 0;
                                                } else {
                                                    // The first key press after music was deferred
                                                    // starts the menu music with the current volume.
                                                    if (menu.game.musicPending) {
                                                        menu.game.setVolume(menu.game.volume);
                                                        menu.game.applyVolume(false);
                                                        if ((menu.game.modeFlags & 0x1000) != 0) {
                                                            menu.game.playOnce(262);
                                                        } else {
                                                            menu.game.stopSound(262);
                                                        }
                                                        menu.game.musicPending = false;
                                                    }
                                                    // At loadStep 11 the menu waits for a confirm key.
                                                    // From 12 onward it handles normal navigation. Lower
                                                    // steps are still loading.
                                                    if (menu.loadStep != 11) {
                                                        if (menu.loadStep >= 12) {
                                                            if (menu.currentPage == menu.carPage || menu.currentPage == menu.paintPage
                                                                    || menu.currentPage == menu.garagePage) {
                                                                if (menu.currentPage != menu.carPage
                                                                        && menu.currentPage != menu.garagePage) {
                                                                    if (menu.currentPage == menu.paintPage) {
                                                                        // Left is key bit 4 or 0x100000, and right is bit 8
                                                                        // or 0x400000. The paint index wraps within the
                                                                        // track's step count.
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                                    && ++menu.paintIndex >= menu.database.tracks[menu.category][menu.subCategory].step) {
                                                                                menu.paintIndex = 0;
                                                                            }
                                                                        } else if (--menu.paintIndex < 0) {
                                                                            menu.paintIndex = menu.database.tracks[menu.category][menu.subCategory].step - 1;
                                                                        }
                                                                        menu.showModel(menu.database.tracks[menu.category][menu.subCategory].slots[menu.paintIndex]);
                                                                    }
                                                                } else {
                                                                    if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                        if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                            Vehicle progress = menu.game.progress;
                                                                            int car = menu.carIndex;
                                                                            // The search moves to the next car whose progress
                                                                            // slot equals 1, wrapping at 32. At least one slot
                                                                            // must be 1, or this loop never ends.
                                                                            do {
                                                                                if (++car >= 32) {
                                                                                    car = 0;
                                                                                }
                                                                            } while (progress.slots[car] != 1);
                                                                            menu.carIndex = car;
                                                                        }
                                                                    } else {
                                                                        Vehicle progress = menu.game.progress;
                                                                        int car = menu.carIndex;
                                                                        // This is the same search in the other direction,
                                                                        // wrapping from 0 back to 31.
                                                                        do {
                                                                            if (--car < 0) {
                                                                                car = 31;
                                                                            }
                                                                        } while (progress.slots[car] != 1);
                                                                        menu.carIndex = car;
                                                                    }
                                                                    menu.showModel(menu.carIndex);
                                                                }
                                                            }
                                                            // dialogMode 4 shows a scrolling text, 5 a yes/no
                                                            // confirmation, and 1 a list with a different key
                                                            // set. Everything else is plain page navigation.
                                                            if (menu.dialogMode != 4) {
                                                                if (menu.dialogMode != 5) {
                                                                    if (menu.dialogMode != 1) {
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                                menu.moveRight();
                                                                                // heldKey records the direction so the repeat logic
                                                                                // can keep moving while the key stays down.
                                                                                // keyRepeatTime restarts the 400 ms delay.
                                                                                menu.game.heldKey = 8;
                                                                                menu.game.keyRepeatTime = 0;
                                                                            }
                                                                        } else {
                                                                            menu.moveLeft();
                                                                            menu.game.heldKey = 4;
                                                                            menu.game.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 1) == 1 || (key & 0x40000) == 262144) {
                                                                            menu.moveUp();
                                                                            menu.game.heldKey = 1;
                                                                            menu.game.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                            menu.moveDown();
                                                                            menu.game.heldKey = 2;
                                                                            menu.game.keyRepeatTime = 0;
                                                                        }
                                                                        // Keys 0x80, 0x100 and 0x200000 act as select.
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            int proceed = 1;
                                                                            Vehicle item = menu.currentPage.items[menu.currentPage.index];
                                                                            int action = item.value;
                                                                            // Resetting stateTime applies the 250 ms input guard
                                                                            // again on the next page.
                                                                            menu.game.stateTime = 0;
                                                                            if (action == 1) {
                                                                                menu.game.renderFrameIfVisible();
                                                                                menu.openText(46, true);
                                                                            } else if (action == 2) {
                                                                                menu.back();
                                                                            }
                                                                            if (action == 13) {
                                                                                menu.openText(34, false);
                                                                            }
                                                                            if (action == 12) {
                                                                                menu.openText(128, false);
                                                                            }
                                                                            if (action == 10) {
                                                                                menu.game.renderFrameIfVisible();
                                                                                menu.openLink(Vehicle.linkFor(item.auxValue), false);
                                                                            }
                                                                            if (action == 131072) {
                                                                                menu.openText(185, true);
                                                                            }
                                                                            Vehicle[] children = menu.game.raceSetup.children;
                                                                            if (action != 9) {
                                                                                if (action != 6) {
                                                                                    if (action != 15) {
                                                                                        if (action == 17) {
                                                                                            menu.game.raceSetup.primary = menu.carIndex;
                                                                                            menu.game.progress.index = menu.carIndex;
                                                                                            if (menu.layouts[menu.category][menu.subCategory].category == 3) {
                                                                                                menu.game.raceSetup.targetA = -1;
                                                                                                menu.game.raceSetup.flagged = false;
                                                                                                menu.game.raceSetup.setRace(menu.category, menu.subCategory);
                                                                                                menu.game.renderFrameIfVisible();
                                                                                                menu.game.setMode(8192);
                                                                                            } else {
                                                                                                menu.showModel(menu.database.tracks[menu.category][menu.subCategory].slots[menu.paintIndex]);
                                                                                            }
                                                                                        } else if (action != 18) {
                                                                                            if (action != 20) {
                                                                                                if (action == 5 && !menu.game.progress.flagged) {
                                                                                                    menu.showNotice(150);
                                                                                                    menu.game.progress.flagged = true;
                                                                                                    menu.game.progress.save();
                                                                                                }
                                                                                            } else {
                                                                                                menu.showModel(menu.carIndex);
                                                                                            }
                                                                                        } else {
                                                                                            menu.game.raceSetup.targetA = menu.paintIndex + 1;
                                                                                            menu.game.raceSetup.flagged = true;
                                                                                            menu.game.raceSetup.setRace(menu.category, menu.subCategory);
                                                                                            menu.game.renderFrameIfVisible();
                                                                                            menu.game.setMode(8192);
                                                                                        }
                                                                                    } else if (!menu.game.progress.isLocked(menu.category, menu.currentPage.index)) {
                                                                                        menu.showModel(menu.carIndex);
                                                                                        menu.paintIndex = 0;
                                                                                    } else {
                                                                                        // A locked entry clears proceed, so the linked page
                                                                                        // is not opened.
                                                                                        proceed = 0;
                                                                                    }
                                                                                } else if (!menu.game.progress.isLocked(menu.currentPage.index, 0)) {
                                                                                    menu.category = menu.currentPage.index;
                                                                                    if (menu.subCategory == -1) {
                                                                                        menu.subCategory = 0;
                                                                                    }
                                                                                } else {
                                                                                    proceed = 0;
                                                                                }
                                                                            } else {
                                                                                // For a quick race, a random car and a random tier
                                                                                // and track (one of 30 cars, 4 tiers, 4 tracks) are
                                                                                // chosen and the race mode starts at once.
                                                                                menu.game.raceSetup.flagged = false;
                                                                                menu.game.raceSetup.primary = Math.abs(menu.game.nextRandom()) % 30;
                                                                                int tier = Math.abs(menu.game.nextRandom()) % 4;
                                                                                int track = Math.abs(menu.game.nextRandom()) % 4;
                                                                                menu.game.raceSetup.setRace(tier, track);
                                                                                menu.game.raceSetup.quickRace = true;
                                                                                menu.game.renderFrameIfVisible();
                                                                                menu.game.setMode(8192);
                                                                            }
                                                                            // The next page remembers the page it was opened
                                                                            // from, so back() can return to it.
                                                                            if (item.nextPage != null && proceed != 0) {
                                                                                item.nextPage.currentPage = menu.currentPage;
                                                                                menu.openPage(item.nextPage);
                                                                            }
                                                                        }
                                                                        // Key bits 0x40 and 0x200 mean back.
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.back();
                                                                        }
                                                                    } else {
                                                                        if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                            if ((key & 2) != 2 && (key & 0x1000000) != 16777216) {
                                                                                menu.game.heldKey = 0;
                                                                                menu.game.keyRepeatTime = 0;
                                                                            } else {
                                                                                menu.game.heldKey = 2;
                                                                            }
                                                                        } else {
                                                                            menu.game.heldKey = 1;
                                                                        }
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.closeDialog();
                                                                            menu.game.modeFlags = 4096;
                                                                        }
                                                                    }
                                                                } else {
                                                                    if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                            || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                        // Select or back on a text moves the scroll forward
                                                                        // by one page, limited to limit - pageSize - 1,
                                                                        // before the dialog closes.
                                                                        for (int line = 0; line < menu.pageSize; line++) {
                                                                            if (menu.scroll < menu.limit - menu.pageSize - 1) {
                                                                                menu.scroll++;
                                                                            }
                                                                        }
                                                                        // dialogMode is restored and then overwritten with
                                                                        // 0, so the text dialog always closes to the plain
                                                                        // page.
                                                                        menu.dialogMode = menu.previousDialog;
                                                                        menu.dialogMode = 0;
                                                                        if (menu.flagged) {
                                                                            menu.flagged = false;
                                                                        }
                                                                    }
                                                                    if (((key & 1) == 1 || (key & 0x40000) == 262144) && menu.scroll > 0) {
                                                                        menu.scroll--;
                                                                    }
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && menu.scroll + menu.amount < menu.limit - 1
                                                                            && menu.scroll < menu.limit - 1) {
                                                                        menu.scroll++;
                                                                    }
                                                                }
                                                            } else {
                                                                if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                    menu.game.stateTime = 0;
                                                                    menu.dialogMode = menu.previousDialog;
                                                                    // Only select keys with confirmChoice 0 run
                                                                    // confirm(). Back, or select on choice 1, just
                                                                    // closes the dialog.
                                                                    if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                            && (key & 0x200000) != 2097152) {
                                                                        menu.dialogMode = 0;
                                                                    } else if (menu.confirmChoice == 0) {
                                                                        menu.dialogMode = 0;
                                                                        menu.confirm();
                                                                    } else {
                                                                        menu.dialogMode = 0;
                                                                    }
                                                                }
                                                                // Up and down toggle confirmChoice between 0 and 1,
                                                                // wrapping in both directions.
                                                                if (((key & 1) == 1 || (key & 0x40000) == 262144) && --menu.confirmChoice < 0) {
                                                                    menu.confirmChoice = 1;
                                                                }
                                                                if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && ++menu.confirmChoice > 1) {
                                                                    menu.confirmChoice = 0;
                                                                }
                                                            }
                                                        } else if ((key & 0x200) == 512) {
                                                            menu.quickRace = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        menu.ready = true;
                                                        menu.loadStep = 12;
                                                        menu.game.stateTime = 0;
                                                        menu.game.releaseImage(212);
                                                        menu.game.musicPending = false;
                                                        menu.game.playOnce(262);
                                                        if (menu.game.isUnityDemoMode()) {
                                                            menu.game.raceSetup.flagged = false;
                                                            menu.game.raceSetup.primary = Math.abs(menu.game.nextRandom()) % 30;
                                                            int tier = Math.abs(menu.game.nextRandom()) % 4;
                                                            int track = Math.abs(menu.game.nextRandom()) % 4;
                                                            menu.game.raceSetup.setRace(tier, track);
                                                            menu.game.raceSetup.quickRace = true;
                                                            menu.game.renderFrameIfVisible();
                                                            menu.game.setMode(8192);
                                                        }
                                                    }
                                                }
                                            } else if ((modeFlags & 0x4000) != 0) {
                                                Vehicle splash = this.game.splash;
                                                Vehicle selector = splash.game.optionSelector;
                                                // Splash steps below 9 take input. During the first
                                                // second of a step, step 2 ignores keys and steps 7
                                                // and 8 accept only 0x100 or 0x200000.
                                                if (splash.step < 9) {
                                                    if (splash.counter < 1000) {
                                                        if (splash.step == 2) {
                                                            continue;
                                                        }
                                                        if (splash.step == 7 || splash.step == 8) {
                                                            if ((key & 0x100) != 256 && (key & 0x200000) != 2097152) {
                                                                continue;
                                                            }
                                                            // Setting counter above 3000 makes the splash update
                                                            // advance to the next step on its next tick.
                                                            splash.counter = 3001;
                                                            continue;
                                                        }
                                                    }
                                                    // Other steps accept input only after 400 ms, so a
                                                    // leftover press cannot skip them.
                                                    if (splash.counter >= 400) {
                                                        if (splash.step == 3) {
                                                            if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                    && (key & 0x200000) != 2097152) {
                                                                if ((key & 4) != 4 && (key & 0x100000) != 1048576
                                                                        || splash.state <= 0) {
                                                                    if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                            && splash.state < 4) {
                                                                        splash.state++;
                                                                    }
                                                                } else {
                                                                    splash.state--;
                                                                }
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144
                                                                        || splash.state <= 0) {
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && splash.state < 4) {
                                                                        splash.state++;
                                                                    }
                                                                } else {
                                                                    splash.state--;
                                                                }
                                                            } else {
                                                                selector.select(splash.state);
                                                                selector.apply();
                                                                splash.counter = 0;
                                                                splash.category = 0;
                                                                splash.step++;
                                                                // Step 4 is shown only on a first run, so it is
                                                                // skipped otherwise.
                                                                if (splash.step == 4 && !splash.game.firstRun) {
                                                                    splash.step++;
                                                                }
                                                            }
                                                        } else {
                                                            if (splash.step != 4) {
                                                                if (splash.step == 5) {
                                                                    if ((key & 0x80) == 128) {
                                                                        // Choosing sound with a volume of 0 sets it to 2, so
                                                                        // "on" is audible.
                                                                        if (splash.game.volume <= 0) {
                                                                            splash.game.volume = 2;
                                                                        }
                                                                        splash.game.setVolume(splash.game.volume);
                                                                        splash.counter = 3001;
                                                                    } else if ((key & 0x40) == 64) {
                                                                        splash.game.volume = 0;
                                                                        splash.game.setVolume(splash.game.volume);
                                                                        splash.counter = 3001;
                                                                    }
                                                                    // The settings are saved after every key at step 5,
                                                                    // even one that changed nothing.
                                                                    splash.game.saveSettings();
                                                                    continue;
                                                                }
                                                            } else {
                                                                if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                        && (key & 0x200000) != 2097152) {
                                                                    continue;
                                                                }
                                                                splash.game.saveSettings();
                                                            }
                                                            splash.counter = 3001;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (!inputBlocked) {
                                            // Race-mode input: state 1 is driving, 2 is loading or
                                            // the start screen, 3 is the pause menu, 4 to 6 are
                                            // result screens and 7 is playback.
                                            int state = this.gameState;
                                            if (state != 1) {
                                                if (state != 2) {
                                                    if (state == 3) {
                                                        // Pause menu keys are ignored for the first 400 ms
                                                        // of the state.
                                                        if (stateTime >= 400) {
                                                            if (this.game.menu.dialogMode != 1) {
                                                                if ((key & 0x40) != 64 && (key & 0x200) != 512) {
                                                                    if (this.game.menu.dialogMode != 6 && this.game.menu.dialogMode != 7) {
                                                                        if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                                && (key & 0x200000) != 2097152 && (key & 0x200) != 512) {
                                                                            if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                                if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                                    // Down moves to the next enabled item, wrapping
                                                                                    // within 6 items on page 0 or 3 on page 1. At least
                                                                                    // one item must be enabled, or the loop never ends.
                                                                                    do {
                                                                                        if (menuPage != 0) {
                                                                                            if (menuPage == 1 && ++menuIndex >= 3) {
                                                                                                menuIndex = 0;
                                                                                            }
                                                                                        } else if (++menuIndex >= 6) {
                                                                                            menuIndex = 0;
                                                                                        }
                                                                                    } while (!isMenuItemEnabled());
                                                                                }
                                                                            } else {
                                                                                do {
                                                                                    if (menuPage != 0) {
                                                                                        if (menuPage == 1 && --menuIndex < 0) {
                                                                                            menuIndex = 2;
                                                                                        }
                                                                                    } else if (--menuIndex < 0) {
                                                                                        menuIndex = 5;
                                                                                    }
                                                                                } while (!isMenuItemEnabled());
                                                                            }
                                                                        } else if (menuPage == 0) {
                                                                            // Items 2 and 3 on page 0 are adjusted with left and
                                                                            // right below, so select does nothing on them.
                                                                            if (menuIndex != 2 && menuIndex != 3) {
                                                                                menuAction = 2;
                                                                            }
                                                                        } else if (menuPage == 1) {
                                                                            menuAction = 2;
                                                                        }
                                                                    } else {
                                                                        // In the dialog modes 6 and 7, a two-choice
                                                                        // confirmation, up and down cycle menuIndex between
                                                                        // 0 and 1.
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            menuAction = 2;
                                                                        }
                                                                        if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                            if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                                if (menuIndex < 1) {
                                                                                    menuIndex++;
                                                                                } else {
                                                                                    menuIndex = 0;
                                                                                }
                                                                            }
                                                                        } else if (menuIndex > 0) {
                                                                            menuIndex--;
                                                                        } else {
                                                                            menuIndex = 1;
                                                                        }
                                                                    }
                                                                } else {
                                                                    menuAction = 1;
                                                                }
                                                            } else {
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                    // The list scrolls down only while rows remain below
                                                                    // the visible area. For example, with 10 visible
                                                                    // rows and 12 rows in total, step stops at 2.
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && this.game.menu.step + this.game.menu.listHeight / this.game.menu.rowHeight
                                                                            < this.game.menu.rowCount) {
                                                                        this.game.menu.step++;
                                                                    }
                                                                } else if (this.game.menu.step > 0) {
                                                                    this.game.menu.step--;
                                                                    if (this.game.menu.step < 0) {
                                                                        this.game.menu.step = 0;
                                                                    }
                                                                }
                                                                if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                    this.game.menu.closeDialog();
                                                                }
                                                            }
                                                            if (menuPage == 0) {
                                                                if (menuIndex == 2) {
                                                                    // Volume changes are ignored while the preview sound
                                                                    // is still playing. The volume stays within 0 to 5.
                                                                    if (!this.game.isChannelPlaying(259)) {
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304) && volume < 5) {
                                                                                volume++;
                                                                                soundEnabled = true;
                                                                                setVolume(volume);
                                                                                applyVolume(false);
                                                                                saveSettings();
                                                                                playOnce(259);
                                                                            }
                                                                        } else if (volume > 0) {
                                                                            volume--;
                                                                            setVolume(volume);
                                                                            applyVolume(false);
                                                                            saveSettings();
                                                                            // At volume 0, no preview sound is played.
                                                                            if (volume != 0) {
                                                                                playOnce(259);
                                                                            }
                                                                        }
                                                                    }
                                                                } else if (menuIndex == 3 && ((key & 4) == 4
                                                                        || (key & 0x100000) == 1048576 || (key & 8) == 8
                                                                        || (key & 0x400000) == 4194304)) {
                                                                    GameCanvas3 target = this.game;
                                                                    boolean toggled;
                                                                    if (this.game.musicOn) {
                                                                        toggled = false;
                                                                    } else {
                                                                        toggled = true;
                                                                    }
                                                                    target.musicOn = toggled;
                                                                    saveSettings();
                                                                }
                                                            }
                                                        }
                                                    } else if (state != 7) {
                                                        if ((state == 4 || state == 5 || state == 6) && stateTime >= 400) {
                                                            if ((key & 0x200) != 512) {
                                                                if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152) {
                                                                    renderFrameIfVisible();
                                                                    continuePending = true;
                                                                }
                                                            } else {
                                                                renderFrameIfVisible();
                                                                requestPause();
                                                            }
                                                        }
                                                    } else if (stateTime >= 400) {
                                                        if ((key & 0x80) != 128 && (key & 0x200) != 512) {
                                                            if ((key & 0x40) == 64 || (key & 0x100) == 256
                                                                    || (key & 0x200000) == 2097152) {
                                                                // Moving the cursor to the last frame ends the
                                                                // playback on the next advance.
                                                                countdown2 = (short) (frameLimit - 1);
                                                                this.game.advanceFrame(0);
                                                            }
                                                        } else {
                                                            try {
                                                                renderFrameIfVisible();
                                                                requestPause();
                                                            } catch (Exception ex) {}
                                                        }
                                                    }
                                                } else if (this.game.stateTime < 400 && (key & 0x200) != 512) {
                                                    this.game.heldKey = 0;
                                                } else if ((key & 0x200) != 512) {
                                                    // At step 15, select advances loading. At step 16,
                                                    // select confirms the start.
                                                    if (raceLoadStep != 15) {
                                                        if (((key & 0x80) == 128 || (key & 0x100) == 256
                                                                || (key & 0x200000) == 2097152) && raceLoadStep == 16) {
                                                            startConfirmed = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        raceLoadStep++;
                                                        this.game.stateTime = 0;
                                                    }
                                                } else {
                                                    backPressed = true;
                                                }
                                            } else if (stateTime >= 400) {
                                                // While driving, keys build up in heldKeys until
                                                // they are released. Keys 0x80 and 0x200 leave the
                                                // race instead.
                                                this.keyRepeatTime = 0;
                                                if ((key & 0x80) != 128 && (key & 0x200) != 512) {
                                                    heldKeys |= key;
                                                } else {
                                                    renderFrameIfVisible();
                                                    requestPause();
                                                }
                                            }
                                        }
                                    }
                                }
                                // pressedKeys is cleared only after every bit has been handled, so
                                // several keys pressed in one tick are all seen.
                                int key = 1;
                                pressedKeys = 0;
                                for (; key != 67108864; key <<= 1) {
                                    // Releases are ignored until the first full update has run,
                                    // when releaseReady is set, so a key lifted during startup
                                    // does nothing.
                                    if ((key & releasedKeys) != 0 && modeLoaded && releaseReady) {
                                        if ((modeFlags & 0x2000) == 0) {
                                            if ((modeFlags & 0x1000) != 0) {
                                                Vehicle menu = this.game.menu;
                                                menu.game.heldKey = 0;
                                                menu.game.keyRepeatTime = 0;
                                            }
                                        } else if (!inputBlocked && this.gameState == 1) {
                                            heldKeys &= ~key;
                                            this.heldKey = 0;
                                            this.keyRepeatTime = 0;
                                        }
                                    }
                                }
                                releasedKeys = 0;
                                if (stateTimerOn) {
                                    // stateTime counts ms in the current state and drives the 250
                                    // and 400 ms input guards.
                                    stateTime += delta;
                                }
                                update: {
                                    try {
                                        if ((modeFlags & 0x2000) != 0) {
                                            if (!inputBlocked) {
                                                int state = this.gameState;
                                                if (state != 1) {
                                                    if (state == 2) {
                                                        // The collector runs every frame while a race loads,
                                                        // to free memory between the large per-step
                                                        // allocations.
                                                        System.gc();
                                                        if (exitDelay <= 0) {
                                                            if (raceLoadStep >= 0) {
                                                                if (raceLoadStep < 16) {
                                                                    if (raceLoadStep > 13 && raceLoadStep < 14 && this.game.idleTicks >= 10) {
                                                                        raceLoadStep += 40;
                                                                        if (raceLoadStep >= 14) {
                                                                            raceLoadStep = 14;
                                                                        }
                                                                    }
                                                                    // race data is loaded one step per frame
                                                                    switch (raceLoadStep) {
                                                                        case 1:
                                                                            this.game.menu.database.loadTrackData();
                                                                            if (this.game.raceSetup.difficulty > 0) {
                                                                                loadImage(72, false);
                                                                                loadImage(68, false);
                                                                                loadImage(64, false);
                                                                                loadImage(60, false);
                                                                                loadImage(56, false);
                                                                                loadImage(52, false);
                                                                            }
                                                                            loadImage(28, false);
                                                                            loadImage(24, false);
                                                                            loadImage(20, false);
                                                                            loadImage(86, false);
                                                                            loadImage(82, false);
                                                                            loadImage(78, false);
                                                                            loadImage(98, false);
                                                                            loadImage(92, false);
                                                                            loadImage(34, false);
                                                                            loadImage(42, false);
                                                                            loadImage(46, false);
                                                                            loadImage(38, false);
                                                                            break;
                                                                        case 2:
                                                                            {
                                                                                System.gc();
                                                                                int assetId = this.game.raceSetup.amount;
                                                                                int handle = this.game.getAssetValue(assetId);
                                                                                zoneCount = this.game.readChar(handle);
                                                                                // A zone count of 0 leaves every zone array null, so
                                                                                // users must check for null.
                                                                                if (zoneCount != 0) {
                                                                                    zoneX = new short[zoneCount];
                                                                                    int zone = 0;
                                                                                    this.zoneY = new short[zoneCount];
                                                                                    zoneWidth = new short[zoneCount];
                                                                                    zoneHeight = new short[zoneCount];
                                                                                    zoneWidthInv = new int[zoneCount];
                                                                                    zoneHeightInv = new int[zoneCount];
                                                                                    for (; zone < zoneCount; zone++) {
                                                                                        zoneX[zone] = (short) this.game.readChar(handle);
                                                                                        this.zoneY[zone] = (short) this.game.readChar(handle);
                                                                                        zoneWidth[zone] = this.game.readShort(handle);
                                                                                        zoneHeight[zone] = this.game.readShort(handle);
                                                                                        // These are fixed-point reciprocals: 2^24 divided by
                                                                                        // the width and 2^16 divided by the height. A width
                                                                                        // of 256 gives 65536, and a height of 256 gives 256.
                                                                                        // A zero width or height throws ArithmeticException.
                                                                                        zoneWidthInv[zone] = 16777216 / zoneWidth[zone];
                                                                                        zoneHeightInv[zone] = 65536 / zoneHeight[zone];
                                                                                    }
                                                                                } else {
                                                                                    zoneX = null;
                                                                                    this.zoneY = null;
                                                                                    zoneWidth = null;
                                                                                    zoneHeight = null;
                                                                                    zoneHeightInv = null;
                                                                                    zoneWidthInv = null;
                                                                                }
                                                                                meshFileCount = this.game.readChar(handle);
                                                                                String[] meshFiles = new String[meshFileCount];
                                                                                for (int file = 0; file < meshFileCount; file++) {
                                                                                    // Each mesh name is a length byte followed by that
                                                                                    // many characters, with ".m3g" appended.
                                                                                    char nameLength = this.game.readChar(handle);
                                                                                    int ch = 0;
                                                                                    meshFiles[file] = new String();
                                                                                    for (; ch < nameLength; ch++) {
                                                                                        meshFiles[file] = new StringBuffer().append(meshFiles[file])
                                                                                                .append(this.game.readChar(handle)).toString();
                                                                                    }
                                                                                    meshFiles[file] = new StringBuffer().append(meshFiles[file])
                                                                                            .append(".m3g").toString();
                                                                                }
                                                                                short textureCount = this.game.readShort(handle);
                                                                                String[] textureFiles = new String[textureCount];
                                                                                boolean[] textureAlpha = new boolean[textureCount];
                                                                                short[] textureAnimIds = new short[textureCount];
                                                                                for (int tex = 0; tex < textureCount; tex++) {
                                                                                    textureAnimIds[tex] = (short) this.game.readChar(handle);
                                                                                    char header = this.game.readChar(handle);
                                                                                    textureAlpha[tex] = false;
                                                                                    // The top bit of the header marks a texture with
                                                                                    // alpha. The low 7 bits are the name length, so at
                                                                                    // most 127 characters.
                                                                                    if ((header & 0x80) != 0) {
                                                                                        textureAlpha[tex] = true;
                                                                                    }
                                                                                    textureFiles[tex] = new String();
                                                                                    char nameLength = (char) (header & 0x7f);
                                                                                    for (int ch = 0; ch < nameLength; ch++) {
                                                                                        textureFiles[tex] = new StringBuffer().append(textureFiles[tex])
                                                                                                .append(this.game.readChar(handle)).toString();
                                                                                    }
                                                                                    textureFiles[tex] = new StringBuffer().append(textureFiles[tex])
                                                                                            .append(".png").toString();
                                                                                    // Backslashes become slashes so the name works as a
                                                                                    // resource path.
                                                                                    textureFiles[tex] = textureFiles[tex].replace('\\', '/');
                                                                                }
                                                                                short refCount = this.game.readShort(handle);
                                                                                int[] refFile = new int[refCount];
                                                                                int[] refMesh = new int[refCount];
                                                                                int[] refTexture = new int[refCount];
                                                                                for (int ref = 0; ref < refCount; ref++) {
                                                                                    refFile[ref] = this.game.readChar(handle);
                                                                                    refMesh[ref] = this.game.readShort(handle);
                                                                                    refTexture[ref] = this.game.readShort(handle);
                                                                                }
                                                                                segmentCount = this.game.readShort(handle);
                                                                                this.segmentTypes = new short[segmentCount];
                                                                                this.segmentIndices = new short[segmentCount];
                                                                                int segment = 0;
                                                                                // Each segment holds four ints, with segment n
                                                                                // starting at index 4n.
                                                                                this.segmentData = new int[segmentCount << 2];
                                                                                for (; segment < segmentCount; segment++) {
                                                                                    short packed = this.game.readShort(handle);
                                                                                    // The top 5 bits of the packed value are the segment
                                                                                    // type and the low 11 bits are its index. For
                                                                                    // example, 0x1805 gives type 3 and index 5.
                                                                                    this.segmentTypes[segment] = (short) ((packed & 0xf800) >> 11);
                                                                                    this.segmentIndices[segment] = (short) (packed & 0x7ff);
                                                                                    int word0 = this.game.readChar(handle) | (this.game.readChar(handle) << 8
                                                                                            | (this.game.readChar(handle) << 16
                                                                                            | this.game.readChar(handle) << 24));
                                                                                    int[] data = this.segmentData;
                                                                                    int base = segment << 2;
                                                                                    data[base] = word0;
                                                                                    int at = base;
                                                                                    int word1 = this.game.readChar(handle) | (this.game.readChar(handle) << 8
                                                                                            | (this.game.readChar(handle) << 16
                                                                                            | this.game.readChar(handle) << 24));
                                                                                    this.segmentData[at + 1] = word1;
                                                                                    int word2 = this.game.readChar(handle) | (this.game.readChar(handle) << 8
                                                                                            | (this.game.readChar(handle) << 16
                                                                                            | this.game.readChar(handle) << 24));
                                                                                    this.segmentData[at + 2] = word2;
                                                                                    int word3 = this.game.readChar(handle) | (this.game.readChar(handle) << 8
                                                                                            | (this.game.readChar(handle) << 16
                                                                                            | this.game.readChar(handle) << 24));
                                                                                    this.segmentData[at + 3] = word3;
                                                                                }
                                                                                pairData = null;
                                                                                pairCount = this.game.readShort(handle);
                                                                                boolean valid;
                                                                                if (pairCount < 0) {
                                                                                    valid = false;
                                                                                } else {
                                                                                    valid = true;
                                                                                }
                                                                                // A negative pair count fails this assertion.
                                                                                assertTrue(valid, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2649, this.game);
                                                                                if (pairCount > 0) {
                                                                                    int pair = 0;
                                                                                    pairData = new int[pairCount << 1];
                                                                                    for (; pair < pairCount; pair++) {
                                                                                        // The first value of each pair is read as unsigned 0
                                                                                        // to 65535, and the second stays signed.
                                                                                        pairData[pair << 1] = this.game.readShort(handle) & 0xffff;
                                                                                        pairData[(pair << 1) + 1] = this.game.readShort(handle);
                                                                                    }
                                                                                }
                                                                                int file = 0;
                                                                                this.game.handleKey(assetId);
                                                                                // Each mesh file fills one row of meshes, indexed by
                                                                                // file number.
                                                                                this.game.renderer.meshes = new Mesh[meshFileCount][];
                                                                                for (; file < meshFileCount; file++) {
                                                                                    this.game.renderer.loadMesh(meshFiles[file], file);
                                                                                    meshFiles[file] = null;
                                                                                }
                                                                                int texture = 0;
                                                                                animatedCount = 0;
                                                                                while (texture < textureCount) {
                                                                                    Appearance appearance = new Appearance();
                                                                                    appearance.setPolygonMode(this.game.renderer.polygonMode);
                                                                                    Image image = Image.createImage(new StringBuffer()
                                                                                            .append("/").append(textureFiles[texture]).toString());
                                                                                    Image2D image2d;
                                                                                    if (textureAlpha[texture]) {
                                                                                        // Image2D format 100 is RGBA, used for alpha
                                                                                        // textures with alpha blending, and 99 is RGB.
                                                                                        image2d = new Image2D(100, image);
                                                                                        appearance.setCompositingMode(this.game.renderer.alphaBlend);
                                                                                    } else {
                                                                                        image2d = new Image2D(99, image);
                                                                                    }
                                                                                    int ref = 0;
                                                                                    Texture2D texture2d = new Texture2D(image2d);
                                                                                    // The settings are base-level filtering with nearest
                                                                                    // sampling, repeat wrapping on both axes, and
                                                                                    // replace blending.
                                                                                    texture2d.setFiltering(208, 210);
                                                                                    texture2d.setWrapping(241, 241);
                                                                                    texture2d.setBlending(228);
                                                                                    appearance.setTexture(0, texture2d);
                                                                                    for (; ref < refCount; ref++) {
                                                                                        // One Appearance instance is shared by every mesh
                                                                                        // that references this texture.
                                                                                        if (refTexture[ref] == texture) {
                                                                                            this.game.renderer.meshes[refFile[ref]][refMesh[ref]]
                                                                                                    .setAppearance(0, appearance);
                                                                                            // 255 marks a texture as not animated. The count is
                                                                                            // per mesh reference, not per texture.
                                                                                            if (textureAnimIds[texture] != 255) {
                                                                                                animatedCount++;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    texture++;
                                                                                    System.gc();
                                                                                }
                                                                                for (int group = 0; group < this.game.renderer.meshes.length; group++) {
                                                                                    for (int mesh = 0; mesh < this.game.renderer.meshes[group].length; mesh++) {
                                                                                        // Meshes that no texture reference reached are set
                                                                                        // to null, so later users must skip null entries.
                                                                                        if (this.game.renderer.meshes[group][mesh].getAppearance(0)
                                                                                                == null) {
                                                                                            this.game.renderer.meshes[group][mesh] = null;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                animatedTextureIds = new short[animatedCount];
                                                                                animatedBuffers = new VertexBuffer[animatedCount];
                                                                                int slot = 0;
                                                                                // This walks textures and references in the same
                                                                                // order as the counting pass above, so slot ends
                                                                                // exactly at animatedCount.
                                                                                for (int tex = 0; tex < textureCount; tex++) {
                                                                                    for (int ref = 0; ref < refCount; ref++) {
                                                                                        if (refTexture[ref] == tex && textureAnimIds[tex] != 255) {
                                                                                            animatedTextureIds[slot] = textureAnimIds[tex];
                                                                                            animatedBuffers[slot] = this.game.renderer.meshes[refFile[ref]][refMesh[ref]]
                                                                                                    .getVertexBuffer();
                                                                                            slot++;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                System.gc();
                                                                                System.gc();
                                                                                break;
                                                                            }
                                                                        case 3:
                                                                            {
                                                                                loadImage(this.game.raceSetup.spacing, false);
                                                                                int assetId = this.game.raceSetup.scroll;
                                                                                int handle = this.game.getAssetValue(assetId);
                                                                                nodeCount = this.game.readShort(handle);
                                                                                boolean valid;
                                                                                // A track must have at least one node, and every
                                                                                // node at least one link.
                                                                                if (nodeCount <= 0) {
                                                                                    valid = false;
                                                                                } else {
                                                                                    valid = true;
                                                                                }
                                                                                int node = 0;
                                                                                assertTrue(valid, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2013, this.game);
                                                                                nodeLinks = lookupTable = new int[nodeCount][];
                                                                                nodeIds = nodePositions = new int[nodeCount << 1];
                                                                                for (; node < nodeCount; node++) {
                                                                                    nodeIds[node << 1] = this.game.readChar(handle);
                                                                                    nodeIds[(node << 1) + 1] = this.game.readChar(handle);
                                                                                    short linkCount = this.game.readShort(handle);
                                                                                    boolean hasLinks;
                                                                                    if (linkCount > 0) {
                                                                                        hasLinks = true;
                                                                                    } else {
                                                                                        hasLinks = false;
                                                                                    }
                                                                                    assertTrue(hasLinks, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                            2045, this.game);
                                                                                    int link = 0;
                                                                                    nodeLinks[node] = new int[linkCount];
                                                                                    for (; link < linkCount; link++) {
                                                                                        // Each link is two unsigned 16-bit values packed
                                                                                        // into the high and low halves of one int.
                                                                                        int packed = (this.game.readShort(handle) & 0xffff) << 16
                                                                                                | this.game.readShort(handle) & 0xffff;
                                                                                        nodeLinks[node][link] = packed;
                                                                                    }
                                                                                }
                                                                                this.game.handleKey(assetId);
                                                                                System.gc();
                                                                                break;
                                                                            }
                                                                        case 4:
                                                                            // The opponent count comes from the track's step. A
                                                                            // track whose single slot is car 31 gets no AI
                                                                            // opponents.
                                                                            raceSetup.counter = this.game.menu.database.tracks[raceSetup.tierIndex][raceSetup.nodeIndex].step;
                                                                            if (raceSetup.counter == 1
                                                                                    && this.game.menu.database.tracks[raceSetup.tierIndex][raceSetup.nodeIndex].slots[0]
                                                                                    == 31) {
                                                                                raceSetup.counter = 0;
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                // Opponents get ids -1 to -3. Only the first loads
                                                                                // model 31, and the other two share that model
                                                                                // object.
                                                                                opponents[idx] = new Vehicle(this, false);
                                                                                opponents[idx].setId(-(idx + 1));
                                                                                opponents[idx].setPath(trackPath, pathPointCount, pathLength);
                                                                                opponents[idx].waiting = true;
                                                                                opponents[idx].bonusFlag = true;
                                                                                opponents[idx].counter = 112;
                                                                                if (idx != 0) {
                                                                                    opponents[idx].model = null;
                                                                                    opponents[idx].model = opponents[0].model;
                                                                                } else {
                                                                                    opponents[0].model.loadModel(31);
                                                                                }
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                trafficCars[idx] = new Vehicle(this, false);
                                                                                // Traffic cars get ids -10 to -12.
                                                                                trafficCars[idx].setId(-(idx + 10));
                                                                                trafficCars[idx].waiting = true;
                                                                                trafficCars[idx].armed = true;
                                                                                if (raceSetup.auxValue != -1) {
                                                                                    Math.abs(random.nextInt());
                                                                                    trafficCars[idx].model.loadModel(-1);
                                                                                }
                                                                            }
                                                                            ratio = 1.0F;
                                                                            count = 4000;
                                                                            groupCount = 1;
                                                                            groupIndex = 50;
                                                                            itemCount = 5;
                                                                            animFrame = 20;
                                                                            break;
                                                                        case 5:
                                                                            camYaw = 0;
                                                                            resetCamera();
                                                                            break;
                                                                        case 6:
                                                                            {
                                                                                int trackAsset = raceSetup.coordX;
                                                                                int handle = this.game.getAssetValue(trackAsset);
                                                                                // As with the other assets, the byte length sits in
                                                                                // the upper half of the next table entry. The asset
                                                                                // is read as shorts.
                                                                                short length = (short) (this.game.assetTable[trackAsset + 1] >> 16);
                                                                                short[] words = new short[length >> 1];
                                                                                for (int idx = 0; idx < length >> 1; idx++) {
                                                                                    words[idx] = this.game.readShort(handle);
                                                                                }
                                                                                Vehicle track = this.trackData;
                                                                                track.state = -1;
                                                                                // Pairs of shorts form 32-bit values, with the first
                                                                                // word high.
                                                                                track.step = words[0] << 16;
                                                                                track.step |= words[1] & 0xffff;
                                                                                track.auxValue = words[2] << 16;
                                                                                track.auxValue |= words[3] & 0xffff;
                                                                                track.originX = words[4] << 16;
                                                                                track.originX |= words[5] & 0xffff;
                                                                                // The header takes words 0 to 7, and the link
                                                                                // records start at word 8 after the increment below.
                                                                                int pos = 0 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
                                                                                // words[6] minus 8 is a shift that clears low bits
                                                                                // of the three values. For example, 10 clears the
                                                                                // lowest 2 bits. A value below 8 leaves them
                                                                                // unchanged.
                                                                                track.counter = words[6] - 8;
                                                                                if (track.counter >= 0) {
                                                                                    track.step >>= track.counter;
                                                                                    track.step <<= track.counter;
                                                                                    track.auxValue >>= track.counter;
                                                                                    track.auxValue <<= track.counter;
                                                                                    track.originX >>= track.counter;
                                                                                    track.originX <<= track.counter;
                                                                                }
                                                                                int linkIdx = 0;
                                                                                track.index = words[7];
                                                                                track.links = new Vehicle[track.index];
                                                                                pos++;
                                                                                // Each link takes three words: start, end and type.
                                                                                for (; linkIdx < track.index; linkIdx++) {
                                                                                    track.links[linkIdx] = new Vehicle(track, false, false);
                                                                                    track.links[linkIdx].startIndex = words[pos];
                                                                                    pos++;
                                                                                    track.links[linkIdx].endIndex = words[pos];
                                                                                    Vehicle link = track.links[linkIdx];
                                                                                    int next = pos + 1;
                                                                                    pos = next + 1;
                                                                                    link.linkType = words[next];
                                                                                }
                                                                                track.refIndex = words[pos];
                                                                                track.children = new Vehicle[track.refIndex];
                                                                                int cursor = pos + 1;
                                                                                // Each child takes seven words: a type and then two
                                                                                // points of three coordinates each.
                                                                                for (int child = 0; child < track.refIndex; child++) {
                                                                                    int after = cursor + 1;
                                                                                    track.children[child] = new Vehicle(track, false);
                                                                                    track.children[child].linkType = words[cursor];
                                                                                    track.children[child].pointA[0] = words[after];
                                                                                    cursor = after + 1;
                                                                                    track.children[child].pointA[1] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointA[2] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointB[0] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointB[1] = words[cursor];
                                                                                    cursor++;
                                                                                    track.children[child].pointB[2] = words[cursor];
                                                                                    cursor++;
                                                                                }
                                                                                this.trackData.state = raceSetup.baseValue;
                                                                                this.game.handleKey(trackAsset);
                                                                                int pathAsset = raceSetup.refIndex;
                                                                                int extraAsset = raceSetup.auxValue;
                                                                                int pathHandle = this.game.getAssetValue(pathAsset);
                                                                                pathPointCount = this.game.readShort(pathHandle);
                                                                                int reader = pathHandle;
                                                                                // Each path point takes 5 shorts.
                                                                                trackPath = new short[pathPointCount * 5];
                                                                                readVertexData(trackPath, pathPointCount, reader);
                                                                                pathLength = averageSpacing(trackPath, pathPointCount);
                                                                                computeDepths(trackPath, pathPointCount);
                                                                                innerPathCount = this.game.readShort(reader);
                                                                                innerPath = new short[innerPathCount * 5];
                                                                                readVertexData(innerPath, innerPathCount, reader);
                                                                                computeDepths(innerPath, innerPathCount);
                                                                                this.game.handleKey(pathAsset);
                                                                                if (extraAsset != -1) {
                                                                                    int extraHandle = this.game.getAssetValue(extraAsset);
                                                                                    extraPathCount = this.game.readShort(extraHandle);
                                                                                    int extraReader = extraHandle;
                                                                                    extraPath = new short[extraPathCount * 5];
                                                                                    readVertexData(extraPath, extraPathCount, extraReader);
                                                                                    extraPathLength = averageSpacing(extraPath, extraPathCount);
                                                                                    computeDepths(extraPath, extraPathCount);
                                                                                    keyFrameData = extraPath;
                                                                                    sampleIndex = extraPathCount;
                                                                                    barrierCount = extraPathLength;
                                                                                    this.game.handleKey(extraAsset);
                                                                                }
                                                                                // The start position is the midpoint of the first
                                                                                // outer and inner path points, scaled by 16. For
                                                                                // example, 100 and 120 give (1600 + 1920) >> 1 =
                                                                                // 1760.
                                                                                startX = (trackPath[0] << 4) + (innerPath[0] << 4) >> 1;
                                                                                startY = (trackPath[1] << 4) + (innerPath[1] << 4) >> 1;
                                                                                trackCursor = 0;
                                                                                if (this.game.raceSetup.weight != -1) {
                                                                                    int light = 0;
                                                                                    int lightHandle = this.game.getAssetValue(this.game.raceSetup.weight);
                                                                                    lightCount = this.game.readShort(lightHandle);
                                                                                    this.lightData = new int[lightCount << 2];
                                                                                    for (; light < lightCount; light++) {
                                                                                        int[] lights = this.lightData;
                                                                                        int base = light << 2;
                                                                                        lights[base] = this.game.readShort(lightHandle);
                                                                                        // Light and marker coordinates are scaled by 16 with
                                                                                        // the second coordinate negated. The first value is
                                                                                        // kept raw.
                                                                                        this.lightData[base + 1] = this.game.readShort(lightHandle) << 4;
                                                                                        this.lightData[base + 2] = -this.game.readShort(lightHandle) << 4;
                                                                                        this.lightData[base + 3] = this.game.readShort(lightHandle) << 4;
                                                                                    }
                                                                                    this.game.handleKey(this.game.raceSetup.weight);
                                                                                } else {
                                                                                    lightCount = 0;
                                                                                    this.lightData = null;
                                                                                }
                                                                                if (this.game.raceSetup.targetD != -1) {
                                                                                    int marker = 0;
                                                                                    int markerHandle = this.game.getAssetValue(this.game.raceSetup.targetD);
                                                                                    markerCount = this.game.readShort(markerHandle);
                                                                                    this.markerData = new int[markerCount << 2];
                                                                                    for (; marker < markerCount; marker++) {
                                                                                        int[] markers = this.markerData;
                                                                                        int base = marker << 2;
                                                                                        markers[base] = this.game.readShort(markerHandle);
                                                                                        this.markerData[base + 1] = this.game.readShort(markerHandle) << 4;
                                                                                        this.markerData[base + 2] = -this.game.readShort(markerHandle) << 4;
                                                                                        this.markerData[base + 3] = this.game.readShort(markerHandle) << 4;
                                                                                    }
                                                                                    this.game.handleKey(this.game.raceSetup.targetD);
                                                                                    // This break skips the reset below, which applies
                                                                                    // only when there is no marker asset.
                                                                                    break;
                                                                                }
                                                                                markerCount = 0;
                                                                                this.markerData = null;
                                                                                break;
                                                                            }
                                                                        case 7:
                                                                            for (int idx = 0; idx < 4; idx++) {
                                                                                // Racer objects are reused across restarts and
                                                                                // created only the first time.
                                                                                if (racers[idx] == null) {
                                                                                    racers[idx] = new Vehicle(this, false);
                                                                                }
                                                                                racers[idx].setId(idx);
                                                                                racers[idx].setPath(trackPath, pathPointCount, pathLength);
                                                                                racers[idx].resetPosition();
                                                                                racers[idx].waiting = true;
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                opponents[idx].setPath(trackPath, pathPointCount, pathLength);
                                                                                opponents[idx].waiting = true;
                                                                                opponents[idx].bonusFlag = true;
                                                                                opponents[idx].counter = 112;
                                                                            }
                                                                            for (int idx = 0; idx < 3; idx++) {
                                                                                trafficCars[idx].waiting = true;
                                                                                trafficCars[idx].armed = true;
                                                                                if (raceSetup.auxValue != -1) {
                                                                                    Math.abs(random.nextInt());
                                                                                    trafficCars[idx].model.loadModel(-1);
                                                                                }
                                                                            }
                                                                            break;
                                                                        case 8:
                                                                            for (int idx = 0; idx < 4; idx++) {
                                                                                racers[idx].waiting = true;
                                                                            }
                                                                            // Racer 0 is the player car, using the chosen car
                                                                            // model. The others are set up in steps 9 to 11.
                                                                            racers[0].autoDrive = true;
                                                                            racers[0].waiting = false;
                                                                            racers[0].counter = 128;
                                                                            racers[0].model.loadModel(raceSetup.primary);
                                                                            break;
                                                                        case 9:
                                                                        case 10:
                                                                        case 11:
                                                                            {
                                                                                // Steps 9, 10 and 11 set up racers 1 to 3 from track
                                                                                // slots 0 to 2, but only as many as
                                                                                // raceSetup.counter allows. The rest stay waiting.
                                                                                int racer = raceLoadStep - 9 + 1;
                                                                                if (racer < raceSetup.counter + 1) {
                                                                                    racers[racer].autoDrive = false;
                                                                                    racers[racer].waiting = false;
                                                                                    racers[racer].model.loadModel(this.game.menu.database.tracks[raceSetup.tierIndex][raceSetup.nodeIndex].slots[racer
                                                                                            - 1]);
                                                                                }
                                                                                break;
                                                                            }
                                                                        case 12:
                                                                            {
                                                                                int tier = raceSetup.tierIndex;
                                                                                int node = raceSetup.nodeIndex;
                                                                                for (int idx = 0; idx < 4; idx++) {
                                                                                    racers[idx].model.setDetail(1);
                                                                                    if (racers[idx].model.body != null) {
                                                                                        racers[idx].scroll = racers[idx].model.database.catalog[racers[idx].model.body.refIndex].value;
                                                                                        racers[idx].weight = racers[idx].model.database.catalog[racers[idx].model.body.refIndex].baseValue;
                                                                                        // A body with a scroll and weight of 0 gets drive
                                                                                        // mode 3.
                                                                                        if (racers[idx].scroll == 0 && racers[idx].weight == 0) {
                                                                                            racers[idx].driveMode = 3;
                                                                                        }
                                                                                        racers[idx].topSpeed = this.menu.database.tracks[tier][node].targetC;
                                                                                        racers[idx].acceleration = this.menu.database.tracks[tier][node].category;
                                                                                        racers[idx].handling = this.menu.database.tracks[tier][node].counter;
                                                                                        racers[idx].braking = this.menu.database.tracks[tier][node].state;
                                                                                    }
                                                                                }
                                                                                int idx = 0;
                                                                                racers[0].model.setDetail(3);
                                                                                for (; idx < 4; idx++) {
                                                                                    racers[idx].coordX = startX;
                                                                                    racers[idx].coordY = startY;
                                                                                    racers[idx].step = 0;
                                                                                    racers[idx].resetPosition();
                                                                                }
                                                                                // The grid direction is derived from the heading
                                                                                // shifted down 8 bits plus 16384, with sine and
                                                                                // cosine in 14-bit fixed point.
                                                                                int angle = (racers[0].heading >> 8) + 16384;
                                                                                int dirX = -sineInterp(angle);
                                                                                int dirY = -lookupOffset(angle);
                                                                                int forward = 1;
                                                                                // grid the cars one behind the other along the start heading
                                                                                for (int racer = 0; racer < 4; racer++) {
                                                                                    int distance;
                                                                                    // The distance alternates sign: racers 0 to 3 get 0,
                                                                                    // -600, 1200 and -1800 along the direction from the
                                                                                    // start point.
                                                                                    if (forward != 0) {
                                                                                        distance = racer * 600;
                                                                                    } else {
                                                                                        distance = -racer * 600;
                                                                                    }
                                                                                    racers[racer].coordX = startX + (dirX * distance >> 14);
                                                                                    racers[racer].coordY = startY + (dirY * distance >> 14);
                                                                                    if (forward == 0) {
                                                                                        forward = 1;
                                                                                    } else {
                                                                                        forward = 0;
                                                                                    }
                                                                                    racers[racer].resetPosition();
                                                                                    racers[racer].placeOnNode(racers[racer].nodeIndex);
                                                                                }
                                                                                startHeading = racers[0].heading;
                                                                                cameraHeading = startHeading;
                                                                                currentScene.reset();
                                                                                break;
                                                                            }
                                                                        case 13:
                                                                            {
                                                                                cameraDistance = 6;
                                                                                baseOffsetX = -270;
                                                                                baseOffsetY = 320;
                                                                                baseOffsetZ = -80;
                                                                                baseAngle = 12;
                                                                                if (raceSetup.difficulty < 0) {
                                                                                    if (raceSetup.tierIndex >= 1) {
                                                                                        if (raceSetup.tierIndex < 0) {
                                                                                            raceSetup.difficulty = 2;
                                                                                        } else {
                                                                                            raceSetup.difficulty = 3;
                                                                                        }
                                                                                    } else {
                                                                                        raceSetup.difficulty = 1;
                                                                                    }
                                                                                }
                                                                                // Both lists hold 10 vehicles: racers at 0 to 3,
                                                                                // opponents at 4 to 6 and traffic at 7 to 9.
                                                                                allVehicles = new Vehicle[10];
                                                                                int idx = 0;
                                                                                sortedVehicles = audioHandlers = new Vehicle[10];
                                                                                for (; idx < 4; idx++) {
                                                                                    allVehicles[idx] = racers[idx];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    allVehicles[n + 4] = opponents[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    allVehicles[n + 4 + 3] = trafficCars[n];
                                                                                }
                                                                                for (int n = 0; n < 4; n++) {
                                                                                    sortedVehicles[n] = racers[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    sortedVehicles[n + 4] = opponents[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    sortedVehicles[n + 4 + 3] = trafficCars[n];
                                                                                }
                                                                                for (int n = 0; n < 3; n++) {
                                                                                    trafficCars[n].waiting = true;
                                                                                }
                                                                                updateTarget(100);
                                                                                updateCamera();
                                                                                break;
                                                                            }
                                                                        case 14:
                                                                            if (raceSetup.difficulty <= 0) {
                                                                                placeCamera(0, 1);
                                                                            } else {
                                                                                placeCamera(3, 1);
                                                                            }
                                                                            applyFrameTransform(0);
                                                                            this.boostTimer = 0;
                                                                            shakeTimer = 0;
                                                                            this.game.stateTime = 0;
                                                                            break;
                                                                        case 15:
                                                                            // Step 15 undoes the increment below, so loading
                                                                            // holds here until a select key moves it to 16.
                                                                            raceLoadStep--;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    raceLoadStep++;
                                                                    // A confirm pressed before step 16 is discarded.
                                                                    startConfirmed = false;
                                                                } else if (startConfirmed) {
                                                                    resumeMusic();
                                                                    this.game.releaseImage(148);
                                                                    setState(7);
                                                                }
                                                                System.gc();
                                                            }
                                                        } else if (++exitDelay > 2 && actionPending) {
                                                            if (!raceSetup.quickRace) {
                                                                this.game.menu.restoreSelection = true;
                                                                this.game.menu.counter = this.game.menu.paintIndex;
                                                                this.game.menu.pendingCar = this.game.menu.carIndex;
                                                            }
                                                            renderFrameIfVisible();
                                                            this.game.releaseImage(148);
                                                            setMode(4097);
                                                        }
                                                    } else if (state == 3) {
                                                        // Actions set by the pause-menu keys run here, once
                                                        // actionPending (set by the paint that shows the choice) allows it. Both branches clear the
                                                        // action and actionPending afterwards.
                                                        if (menuAction != 0 && actionPending) {
                                                            if (menuAction == 1) {
                                                                if (this.game.menu.dialogMode != 6 && this.game.menu.dialogMode != 7) {
                                                                    if (menuPage != 1) {
                                                                        if (menuPage == 0) {
                                                                            menuIndex = 0;
                                                                            menuAction = 2;
                                                                        }
                                                                    } else {
                                                                        menuPage = 0;
                                                                        menuIndex = 4;
                                                                        menuAction = 0;
                                                                    }
                                                                } else {
                                                                    this.game.menu.dialogMode = 0;
                                                                }
                                                            }
                                                            if (menuAction == 2) {
                                                                if (menuPage == 0) {
                                                                    if (this.game.menu.dialogMode != 6) {
                                                                        if (this.game.menu.dialogMode != 7) {
                                                                            if (menuIndex == 0) {
                                                                                // Resuming restores the state before the pause.
                                                                                // stateTime is set to 400 so input is accepted
                                                                                // immediately.
                                                                                this.gameState = previousState;
                                                                                stateTime = 400;
                                                                                setVolume(volume);
                                                                                applyVolume(false);
                                                                                resumeMusic();
                                                                                if (racers[0].amount > 2 && racers[0].finishPlace > 0) {}
                                                                            } else if (menuIndex != 1) {
                                                                                if (menuIndex != 4) {
                                                                                    if (menuIndex == 5) {
                                                                                        this.menu.dialogMode = 6;
                                                                                        menuIndex = 1;
                                                                                    }
                                                                                } else {
                                                                                    menuPage = 1;
                                                                                    menuIndex = 0;
                                                                                }
                                                                            } else if (previousState != 2) {
                                                                                this.menu.dialogMode = 7;
                                                                            }
                                                                        } else if (menuIndex == 0) {
                                                                            // The confirmed restart reruns loading from step 5,
                                                                            // which keeps the loaded assets and resets
                                                                            // positions.
                                                                            this.gameState = 2;
                                                                            this.menu.dialogMode = 0;
                                                                            resetRace();
                                                                            setState(2);
                                                                            raceLoadStep = 5;
                                                                        } else {
                                                                            menuIndex = 1;
                                                                            this.menu.dialogMode = 0;
                                                                        }
                                                                    } else if (menuIndex == 0) {
                                                                        racers[0].laps = 0;
                                                                        this.boostTimer = 0;
                                                                        renderFrameIfVisible();
                                                                        this.menu.category = -1;
                                                                        setMode(4097);
                                                                    } else {
                                                                        menuIndex = 5;
                                                                        this.menu.dialogMode = 0;
                                                                    }
                                                                } else if (menuPage == 1) {
                                                                    if (menuIndex != 0) {
                                                                        if (menuIndex == 1) {
                                                                            renderFrameIfVisible();
                                                                            this.menu.openLink(Vehicle.linkFor(1), false);
                                                                        } else if (menuIndex == 2) {
                                                                            menuPage = 0;
                                                                            menuIndex = 4;
                                                                        }
                                                                    } else {
                                                                        renderFrameIfVisible();
                                                                        this.menu.openLink(Vehicle.linkFor(0), false);
                                                                    }
                                                                }
                                                                menuAction = 0;
                                                                actionPending = false;
                                                            } else {
                                                                menuAction = 0;
                                                                actionPending = false;
                                                            }
                                                        }
                                                    } else if (state != 4 && state != 5 && state != 6) {
                                                        if (state == 7) {
                                                            advanceFrame(delta);
                                                        }
                                                    } else if (continuePending) {
                                                        stateTime = 0;
                                                        releaseImage(148);
                                                        debugFlags &= ~2;
                                                        renderFrameIfVisible();
                                                        setMode(4097);
                                                        continuePending = false;
                                                    }
                                                } else {
                                                    updateRace(delta);
                                                }
                                            }
                                        } else if ((modeFlags & 0x1000) != 0) {
                                            Vehicle menu = this.game.menu;
                                            menu.value += delta;
                                            // The menu loads one step per frame for steps 0 to 10.
                                            // Step 2 has no work and only gives an extra frame.
                                            if (menu.loadStep >= -1 && menu.loadStep <= 10) {
                                                menu.loadStep++;
                                                if (menu.loadStep > 9 && menu.loadStep < 10 && menu.game.idleTicks >= 10) {
                                                    menu.loadStep += 20;
                                                    if (menu.loadStep >= 10) {
                                                        menu.loadStep = 10;
                                                    }
                                                }
                                                // menu data is loaded one step per frame
                                                switch (menu.loadStep) {
                                                    case 0:
                                                        {
                                                            menu.game.renderFrameIfVisible();
                                                            menu.game.stateTime = 0;
                                                            menu.game.heldKey = 0;
                                                            menu.flagged = false;
                                                            menu.dialogMode = 0;
                                                            menu.game.raceSetup.targetA = -1;
                                                            menu.game.raceSetup.primary = -1;
                                                            menu.game.raceSetup.flagged = false;
                                                            menu.lineHeight = menu.game.fontMedium.getHeight();
                                                            menu.rowHeight = menu.lineHeight;
                                                            // The list height is rounded down to whole rows. For
                                                            // example, a screen height of 320 and a row height
                                                            // of 15 give 302 / 15 = 20 rows, which is 300.
                                                            menu.listHeight = (menu.game.screenHeight - 4 - 14) / menu.rowHeight * menu.rowHeight;
                                                            menu.margin = 3;
                                                            menu.cursor = 0;
                                                            menu.state = 706;
                                                            menu.camY = -500;
                                                            menu.camZ = 800;
                                                            menu.camPitch = 0;
                                                            menu.primary = 220;
                                                            menu.targetA = 706;
                                                            menu.targetB = -500;
                                                            menu.targetC = 800;
                                                            menu.targetD = 0;
                                                            menu.index = 220;
                                                            menu.phase = 0;
                                                            menu.padding = 15;
                                                            menu.width = menu.game.screenWidth - (menu.padding << 1);
                                                            menu.halfHeight = menu.game.screenHeight / 2;
                                                            menu.spacing = 18;
                                                            menu.baseValue = 50;
                                                            menu.originX = menu.game.screenWidth / 2 - menu.width / 2;
                                                            menu.pageSize = menu.halfHeight / 16;
                                                            menu.carIndex = menu.game.progress.index;
                                                            if (menu.game.progress.armed) {
                                                                menu.unlockNotice = false;
                                                            }
                                                            if (menu.game.progress.isUnlocked(0)) {
                                                                Vehicle progress = menu.game.progress;
                                                                int owned = 0;
                                                                // Cars 0 to 29 are the regular cars. Owning all 30
                                                                // unlocks car 30, and progress.armed unlocks car 31.
                                                                for (int car = 0; car <= 29; car++) {
                                                                    if (progress.isUnlocked(car)) {
                                                                        owned++;
                                                                    }
                                                                }
                                                                int allOwned;
                                                                if (owned != 30) {
                                                                    allOwned = 0;
                                                                } else {
                                                                    allOwned = 1;
                                                                }
                                                                if (allOwned != 0 && !menu.game.progress.waiting) {
                                                                    menu.game.progress.unlockCar(30);
                                                                    menu.game.progress.waiting = true;
                                                                    menu.game.progress.save();
                                                                    menu.autoDrive = true;
                                                                } else if (!menu.game.progress.isUnlocked(30) && menu.game.progress.waiting) {
                                                                    menu.game.progress.unlockCar(30);
                                                                    menu.game.progress.save();
                                                                    menu.bonusFlag = true;
                                                                } else if (!menu.game.progress.isUnlocked(31) && menu.game.progress.armed) {
                                                                    menu.game.progress.unlockCar(31);
                                                                    menu.game.progress.save();
                                                                    menu.secretNotice = true;
                                                                } else {
                                                                    // Car 0 is known to be unlocked in this branch, so
                                                                    // the search always ends.
                                                                    while (!menu.game.progress.isUnlocked(menu.carIndex)) {
                                                                        if (++menu.carIndex >= 32) {
                                                                            menu.carIndex = 0;
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // With no car unlocked, car 0 is granted and a
                                                                // notice is queued.
                                                                menu.game.progress.unlockCar(0);
                                                                menu.carIndex = 0;
                                                                menu.game.progress.save();
                                                                menu.firstCarNotice = true;
                                                            }
                                                            menu.paintIndex = 0;
                                                            menu.pendingCar = -1;
                                                            menu.game.shakeTimer = 0;
                                                            menu.game.boostTimer = 0;
                                                            short[] zoneY = menu.game.zoneY;
                                                            menu.armed = true;
                                                            menu.waiting = false;
                                                            break;
                                                        }
                                                    case 1:
                                                        menu.game.loadImage(142, false);
                                                        menu.game.loadImage(148, false);
                                                        menu.game.loadImage(200, false);
                                                        menu.game.loadImage(196, false);
                                                        menu.game.loadImage(192, false);
                                                        menu.game.loadImage(188, false);
                                                        menu.game.loadImage(184, false);
                                                        menu.game.loadImage(180, false);
                                                        menu.game.loadImage(136, false);
                                                        menu.game.loadImage(132, false);
                                                        menu.game.loadImage(128, false);
                                                        menu.game.loadImage(124, false);
                                                        menu.game.loadImage(120, false);
                                                        menu.game.loadImage(116, false);
                                                        menu.game.loadImage(112, false);
                                                        menu.game.loadImage(108, false);
                                                        menu.game.loadImage(104, false);
                                                        break;
                                                    case 3:
                                                        {
                                                            int idx = 0;
                                                            menu.previews = new Vehicle[4];
                                                            for (; idx < 4; idx++) {
                                                                if (menu.previews[idx] == null) {
                                                                    menu.previews[idx] = new Vehicle(menu.game, menu.game.renderer, null);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        menu.previews[1].loadModel(0);
                                                        break;
                                                    case 5:
                                                        menu.previews[2].loadModel(22);
                                                        break;
                                                    case 6:
                                                        menu.previews[3].loadModel(12);
                                                        break;
                                                    case 7:
                                                        menu.menuScene = GameCanvas3.load("/ff5_3d_menu.m3g");
                                                        break;
                                                    case 8:
                                                        {
                                                            menu.database.loadReflection();
                                                            menu.reflection = (Mesh) GameCanvas3.load("/reflection_plane.m3g")[0];
                                                            Appearance appearance = new Appearance();
                                                            appearance.setPolygonMode(menu.game.renderer.reflectionPolygonMode);
                                                            appearance.setCompositingMode(menu.game.renderer.reflectionBlend);
                                                            appearance.setTexture(0, menu.database.reflectionTexture);
                                                            menu.reflection.setAppearance(0, appearance);
                                                            break;
                                                        }
                                                    case 9:
                                                        {
                                                            if (!menu.musicStarted) {
                                                                menu.game.playLooping(262);
                                                                menu.musicStarted = true;
                                                            }
                                                            int playMusic = 1;
                                                            menu.database.setMenuMode(true);
                                                            if (!menu.game.raceSetup.quickRace) {
                                                                if (!menu.unlockNotice) {
                                                                    if (menu.category != -1 && menu.game.raceSetup.ready) {
                                                                        switch (menu.category) {
                                                                            case 0:
                                                                                menu.openPage(menu.tierPage0);
                                                                                break;
                                                                            case 1:
                                                                                menu.openPage(menu.tierPage1);
                                                                                break;
                                                                            case 2:
                                                                                menu.openPage(menu.tierPage2);
                                                                                break;
                                                                            case 3:
                                                                                menu.openPage(menu.tierPage3);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        menu.currentPage.index = menu.game.raceSetup.nodeIndex;
                                                                        menu.tierListPage.index = menu.game.raceSetup.tierIndex;
                                                                    } else if (menu.category == -1 && !menu.game.raceSetup.quickRace) {
                                                                        playMusic = 0;
                                                                        menu.openPage(menu.mainPage);
                                                                    } else {
                                                                        menu.openPage(menu.mainPage);
                                                                    }
                                                                } else {
                                                                    menu.openPage(menu.mainPage);
                                                                }
                                                            } else {
                                                                menu.openPage(menu.mainPage);
                                                            }
                                                            if (playMusic != 0) {
                                                                menu.game.musicPending = false;
                                                                menu.game.playOnce(262);
                                                            }
                                                            // After returning from a race, the previous car is
                                                            // restored. If that car is locked, the next unlocked
                                                            // one is used.
                                                            if (menu.restoreSelection) {
                                                                menu.carIndex = menu.pendingCar;
                                                                while (!menu.game.progress.isUnlocked(menu.carIndex)) {
                                                                    if (++menu.carIndex >= 32) {
                                                                        menu.carIndex = 0;
                                                                    }
                                                                }
                                                                menu.game.raceSetup.primary = menu.carIndex;
                                                                if (menu.layouts[menu.category][menu.subCategory].category != 3) {
                                                                    menu.showModel(menu.database.tracks[menu.category][menu.subCategory].slots[menu.counter]);
                                                                    menu.openPage(menu.paintPage);
                                                                } else {
                                                                    menu.showModel(menu.carIndex);
                                                                    menu.openPage(menu.carPage);
                                                                }
                                                                menu.restoreSelection = false;
                                                            }
                                                            menu.game.heldKey = 0;
                                                            menu.game.keyRepeatTime = 0;
                                                            menu.waiting = false;
                                                            if (menu.unlocked) {
                                                                menu.unlocked = false;
                                                                if (menu.game.raceLoadStep >= 12) {
                                                                    if (!menu.flagged) {
                                                                        menu.flagged = true;
                                                                        menu.showNotice(49);
                                                                    }
                                                                    break;
                                                                }
                                                                menu.unlocked = true;
                                                            }
                                                            break;
                                                        }
                                                    case 10:
                                                        menu.game.stateTime = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                menu.game.renderFrameIfVisible();
                                                // Once loading reaches 11, a confirm already given
                                                // moves straight to interactive mode.
                                                if (menu.loadStep == 11 && menu.ready) {
                                                    menu.loadStep = 12;
                                                    menu.game.releaseImage(212);
                                                    menu.game.stateTime = 0;
                                                }
                                            } else if (menu.loadStep == 12) {
                                                // Only one pending notice is shown per frame, in
                                                // this priority order, and each one clears its own
                                                // flag.
                                                if (menu.dialogMode == 0) {
                                                    if (!menu.game.cheatUnlocked) {
                                                        if (!menu.unlockNotice) {
                                                            if (!menu.firstCarNotice) {
                                                                if (!menu.bonusFlag) {
                                                                    if (!menu.secretNotice) {
                                                                        if (menu.autoDrive) {
                                                                            menu.showNotice(126);
                                                                            menu.game.progress.save();
                                                                            menu.autoDrive = false;
                                                                        }
                                                                    } else {
                                                                        menu.showNotice(195);
                                                                        menu.game.progress.save();
                                                                        menu.secretNotice = false;
                                                                    }
                                                                } else {
                                                                    menu.showNotice(195);
                                                                    menu.game.progress.save();
                                                                    menu.bonusFlag = false;
                                                                }
                                                            } else {
                                                                menu.showNotice(127);
                                                                menu.game.progress.save();
                                                                menu.firstCarNotice = false;
                                                            }
                                                        } else {
                                                            menu.showNotice(149);
                                                            menu.game.progress.unlockCar(31);
                                                            menu.game.progress.armed = true;
                                                            menu.game.progress.save();
                                                            menu.unlockNotice = false;
                                                        }
                                                    } else {
                                                        menu.showNotice(72);
                                                        menu.game.cheatUnlocked = false;
                                                    }
                                                }
                                                if (menu.currentPage != null && menu.currentPage.state == 5) {
                                                    menu.rotation += delta >> 1;
                                                    // A preview model is loaded only after its delay has
                                                    // passed, so scrolling through cars quickly does not
                                                    // load each one.
                                                    if (menu.armed && menu.waiting && menu.nextUpdate < menu.value) {
                                                        menu.previews[0].loadModel(menu.pendingCar);
                                                        menu.armed = false;
                                                        menu.waiting = false;
                                                        System.gc();
                                                    }
                                                }
                                                menu.targetD = 32;
                                                menu.index = 172;
                                                float blend = 0.005F;
                                                // move the menu camera towards the view of the current page
                                                if (menu.currentPage.state == 1) {
                                                    if (menu.phase == 0) {
                                                        menu.targetA = -200;
                                                        menu.targetB = -500;
                                                        menu.targetC = 1000;
                                                        if (menu.state <= menu.targetA) {
                                                            menu.phase = 1;
                                                        }
                                                    }
                                                    if (menu.phase == 1) {
                                                        menu.targetA = 700;
                                                        menu.targetB = -500;
                                                        menu.targetC = 900;
                                                        if (menu.state >= menu.targetA) {
                                                            menu.phase = 0;
                                                        }
                                                    }
                                                    blend = delta / 9000.0F;
                                                } else if (menu.currentPage.state != 2) {
                                                    if (menu.currentPage.state != 3) {
                                                        if (menu.currentPage.state == 4) {
                                                            menu.targetA = 1000;
                                                            menu.targetB = -332;
                                                            blend = delta / 600.0F;
                                                            menu.targetC = 800;
                                                        }
                                                    } else {
                                                        menu.targetA = -700;
                                                        menu.targetB = -332;
                                                        menu.targetC = 800;
                                                        blend = delta / 600.0F;
                                                    }
                                                } else {
                                                    menu.targetA = 100;
                                                    menu.targetB = -332;
                                                    menu.targetC = 800;
                                                    blend = delta / 600.0F;
                                                }
                                                menu.state += scaledStep(menu.state, menu.targetA, blend);
                                                menu.camY += scaledStep(menu.camY, menu.targetB, blend);
                                                menu.camZ += scaledStep(menu.camZ, menu.targetC, blend);
                                                menu.camPitch += scaledStep(menu.camPitch, menu.targetD, blend);
                                                menu.primary += scaledStep(menu.primary, menu.index, blend);
                                            } else {
                                                // At loadStep 11 the menu continues by itself after
                                                // 10 seconds.
                                                if (menu.loadStep == 11 && menu.game.stateTime > 10000 && !menu.game.isUnityDemoMode()) {
                                                    menu.ready = true;
                                                    menu.loadStep = 12;
                                                    menu.game.stateTime = 0;
                                                    menu.game.releaseImage(212);
                                                    menu.game.musicPending = false;
                                                    menu.game.playOnce(262);
                                                    if (menu.game.isUnityDemoMode()) {
                                                        menu.game.raceSetup.flagged = false;
                                                        menu.game.raceSetup.primary = Math.abs(menu.game.nextRandom()) % 30;
                                                        int tier = Math.abs(menu.game.nextRandom()) % 4;
                                                        int track = Math.abs(menu.game.nextRandom()) % 4;
                                                        menu.game.raceSetup.setRace(tier, track);
                                                        menu.game.raceSetup.quickRace = true;
                                                        menu.game.renderFrameIfVisible();
                                                        menu.game.setMode(8192);
                                                    }
                                                    break update;
                                                }
                                                // While the menu is still loading or waiting, the
                                                // preview timer keeps being pushed 1 s ahead.
                                                menu.nextUpdate = menu.value + 1000;
                                            }
                                            if (menu.dialogMode < 3) {
                                                menu.game.keyRepeatTime += delta;
                                                // repeat the held key while it stays down
                                                if (menu.dialogMode != 1) {
                                                    // Held keys start repeating after 400 ms.
                                                    // keyRepeatTime is not reset here, so the repeat
                                                    // then fires every frame.
                                                    if (menu.game.keyRepeatTime > 400) {
                                                        if (menu.currentPage != menu.mainPage) {
                                                            if ((menu.game.heldKey & 1) != 1 && (menu.game.heldKey & 0x40000) != 262144) {
                                                                if ((menu.game.heldKey & 2) != 2 && (menu.game.heldKey & 0x1000000) != 16777216) {
                                                                    if ((menu.game.heldKey & 4) != 4
                                                                            && (menu.game.heldKey & 0x100000) != 1048576) {
                                                                        if ((menu.game.heldKey & 8) == 8
                                                                                || (menu.game.heldKey & 0x400000) == 4194304) {
                                                                            menu.moveRight();
                                                                        }
                                                                    } else {
                                                                        menu.moveLeft();
                                                                    }
                                                                } else {
                                                                    menu.moveDown();
                                                                }
                                                            } else {
                                                                menu.moveUp();
                                                            }
                                                        } else if ((menu.game.heldKey & 4) != 4 && (menu.game.heldKey & 0x100000) != 1048576) {
                                                            if ((menu.game.heldKey & 8) == 8 || (menu.game.heldKey & 0x400000) == 4194304) {
                                                                menu.moveDown();
                                                            }
                                                        } else {
                                                            menu.moveUp();
                                                        }
                                                    }
                                                } else if (menu.game.keyRepeatTime > 100) {
                                                    menu.game.keyRepeatTime = 0;
                                                    if ((menu.game.heldKey & 1) != 1 && (menu.game.heldKey & 0x40000) != 262144) {
                                                        if (((menu.game.heldKey & 2) == 2 || (menu.game.heldKey & 0x1000000) == 16777216)
                                                                && menu.step + (menu.listHeight + 15) / menu.rowHeight < menu.rowCount) {
                                                            menu.step++;
                                                        }
                                                    } else if (menu.step > 0) {
                                                        menu.step--;
                                                        if (menu.step < 0) {
                                                            menu.step = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if ((modeFlags & 0x4000) != 0) {
                                            Vehicle splash = this.game.splash;
                                            int elapsed;
                                            if (delta <= 10000) {
                                                elapsed = delta;
                                            } else {
                                                elapsed = 100;
                                            }
                                            Vehicle selector = splash.game.optionSelector;
                                            if (splash.step != 0) {
                                                // Steps 3, 4, 5 and -99 do not time out. Their
                                                // counter is pinned at 1000 while category tracks
                                                // time for the countdown.
                                                if (splash.counter <= 3000) {
                                                    if (splash.step != 5 && splash.step != -99 && splash.step != 4 && splash.step != 3) {
                                                        splash.counter += elapsed;
                                                    } else {
                                                        splash.counter = 1000;
                                                        splash.category += elapsed;
                                                    }
                                                }
                                                if (splash.step == 1) {
                                                    splash.game.progress.load();
                                                    splash.game.catalogEnabled = false;
                                                    splash.game.catalogUrl = null;
                                                    if (bundlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                                                        splash.game.catalogEnabled = true;
                                                        splash.game.catalogUrl = bundlet.getAppProperty("UNITYGAMECATALOGURL");
                                                    }
                                                    splash.counter = 3001;
                                                }
                                                // These are the whole seconds left of a 10 s
                                                // countdown, rounded up. A category of 0 gives 11,
                                                // and 10500 gives 0. Only a negative value ends step
                                                // 5.
                                                int secondsLeft = (10000 - splash.category) / 1000 + 1;
                                                if (splash.step == 5 && secondsLeft < 0) {
                                                    splash.counter = 3001;
                                                }
                                                // On advancing, step 6 is always skipped, step 3 is
                                                // skipped once an option has been set, and step 4 is
                                                // skipped unless this is a first run.
                                                if (splash.counter > 3000) {
                                                    if (splash.step != -99) {
                                                        splash.step++;
                                                    }
                                                    splash.counter = 0;
                                                    splash.category = 0;
                                                    if (splash.step == 3 && selector.isSet()) {
                                                        splash.step++;
                                                    }
                                                    if (splash.step == 4 && !splash.game.firstRun) {
                                                        splash.step++;
                                                    }
                                                    if (splash.step == 6) {
                                                        splash.step++;
                                                    }
                                                    splash.counter = 0;
                                                    splash.category = 0;
                                                }
                                                // The splash ends at step 9 and hands over to the
                                                // menu.
                                                if (splash.step >= 9) {
                                                    splash.game.setMode(4096);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // This is set after the first processed tick so key releases start
                                // being handled.
                                releaseReady = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    exitRequested = true;
                } catch (Error err) {
                    err.printStackTrace();
                    exitRequested = true;
                }
                frameTicks++;
                if (exitRequested) {
                    if (!isPaused) {
                        hideNotify();
                        unload();
                        bundlet.notifyDestroyed();
                    }
                    stopped = true;
                }
                // After the engine update, the loop sleeps the rest of a 16 ms frame plus a fixed
                // 10 ms, to leave time for other threads.
                refreshDisplay();
                updateEngine();
                try {
                    if (frameDuration < 16) {
                        Thread.sleep(16 - frameDuration);
                    }
                } catch (Exception ex) {}
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {}
            } else if (hidePending) {
                hidePending = false;
                startSession(false);
            }
            if (resumePending) {
                resumePending = false;
                hidden = false;
                // The tick clock is reset on resume, so the time spent hidden is not counted as
                // one huge delta.
                this.lastTickTime = System.currentTimeMillis();
                startSession(true);
            }
        }
    }

    /**
     * The unchecked cast lets any Throwable, including checked exceptions, be thrown without
     * declaring it. The return type allows the call to be written as "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    public boolean menuReady;
    public Object sceneCache;
    public Object spriteCache;

    /** Ends the loop and frees what the game holds; called on exit and from destroyApp. */
    public final void unload() {
        stopped = true;
        stopAllChannels();
        releaseResources();
    }

    // The members below are called but were not found in the code. Those that no job needs do
    // nothing yet (the scene and cache releases, the defaults, the car cheat, the playback).
    private void clearScene() {
    }

    private void clearCaches() {
    }

    private void unloadCommon() {
    }

    private void initDefaults() {
    }

    /** A race (or its restart) starts with the chase camera, not the one last switched to. */
    private void resetCamera() {
        camMode = 0;
        finishIndex = -1;
        bankAngle = 0.0f;
    }

    private void applyCarCheat(int car) {
    }

    private void startPlayback(int id) {
    }

    // The pause menu has no disabled items yet.
    private boolean isMenuItemEnabled() {
        return true;
    }
}
