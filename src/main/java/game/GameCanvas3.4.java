package game;

import com.ixtatec.fastfurious53d.FastFurious53D;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable
{
	private static final Object	lock;
	public static Bundlet	bundlet;
	public static Graphics graphics;
	private int					assetLength;
	private byte[]				assetBuffer;
	private long				startTime;
	private int					frameCount;
	private int					cameraOffset;
	private int					heightOffset;
	private int					bufferOffset;
	private int					finishOrder;
	private int					baseHeight;
	private int					camPitch;
	private int					camYaw;
	private int					camMode;
	private boolean				loading;
	private Thread				gameThread;
	private int					errorCode;
	private int					keyReleasedMask;
	private GameCanvas3			game;
	private int[]				texts;
	private int					baseOffsetX;
	private int					baseOffsetY;
	private int					baseOffsetZ;
	private int					baseAngle;
	private Vehicle				activeNode;
	private Vehicle				animationTrack;
	private boolean				started;
	public byte					gameState;
	public int					colorIndex;
	public Vehicle				scene;
	public short[]				shortBuffer2;
	public int					clock;
	public short				counter;
	public int					countdown3;
	public int					count;
	public int					delay;
	public int					difficulty2;
	public boolean				cameraActive;
	public int					heading2;
	public int					lastMode;
	public int					boostTimer;
	public Vehicle				ghostCar;
	public int[]				packedData;
	public byte[][]				assetData;
	public boolean				complete;
	public boolean				secondaryFlag;
	public int					auxValue;
	public String				description;
	public short[]				aiLanes;
	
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
			data[index * 5 + 3] = animationTrack.segmentIndex;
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
		FastFurious53D.canvas = this;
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
			keyReleasedMask |= keyCodeToMask;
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
			errorCode |= keyCodeToMask;
		}
	}
}
