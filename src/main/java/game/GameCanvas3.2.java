package game;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

import unity.Bundlet;

/**
 * Loader and holder of game state; parseObject below builds M3G scene objects from a binary stream
 * read through a Vehicle.
 */
public final class GameCanvas3 extends Canvas implements Runnable {

	// Base section read before each type's own fields; -1 ends the chain.
	private static byte[] codeTable = new byte[] {
	-1, 23, 23, 23, 23, 24, 23, 23,
	23, 24, 23, 26, 24, 23, 24, 24,
	24, 25, 24, 23, 23, 23, 9, -1, 
	25, 23, 23
	};

    public int difficulty2;
    private int bufferOffset;
    public static Bundlet bundlet;
    public Vehicle scene;
    public int countdown3;
    public int heading2;
    public int boostTimer;
    public int[] checkpointTimes2;
    public short[] aiTargets;
    public static Graphics graphics;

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
            prevAi = vehicle.position;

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
                byte[] data = readResource(path);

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
                      while (readNextInt(data, offset) != 1951551059/*tRNS*/) {
                              int chunkLength = readInt(data, offset);

                              // tRNS must come before IDAT, so finding IDAT first means the image
                              // has no transparency.
                              if (readNextInt(data, offset) == 1229278788/*IDAT*/) {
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
                int savePos = vehicle.position;
                vehicle.position = prevAi;

                GameCanvas3.parseObject(vehicle, problems, factories, 1, codeTable[type], object);

                vehicle.position = savePos;
            }

            // Only top-level records are registered, so later records can refer to them by id.
            GameCanvas3.appendToVectors(object, problems, factories);
        }

        return object;
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

}
