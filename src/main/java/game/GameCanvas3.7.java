package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable
   {
   public static Bundlet bundlet;
   
   public static Graphics graphics;

   private Image[] images;

   private int assetLength;

   private byte[] assetBuffer;

   private int dataOffset;
   
   private int[] indices;

   private Image[] images2;

   private int auxValue;

   private GameCanvas3 game;
   
   private int[] edgeA;
   private int[] edgeB;
   private int[] edgeC;

   public byte colorIndex;

   public int difficulty2;
   
   public int count;
   
   public int heading2;

   public int boostTimer;
   
   public int speed;

   public int[] checkpointTimes2;
   
   public byte[][] assetData;
   
   public int difficulty;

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
		short assetDataCountIndex = (short) (this.game.checkpointTimes2[xPalFile + 1] & 0x0000FFFF);
	    short assetDataIndex = (short) (this.game.checkpointTimes2[assetDataCountIndex] >> 16);
	    int palOffset = this.game.checkpointTimes2[xPalFile];
	    short xPalDataSize = (short) (this.game.checkpointTimes2[xPalFile + 1] >> 16);
	        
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
      this.writeCrc32(this.assetBuffer, props[1], props[0]);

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

         this.writeCrc32(this.assetBuffer, props[1], props[0]);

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
	}
