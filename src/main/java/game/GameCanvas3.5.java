package game;

import com.ixtatec.fastfurious53d.FastFurious53D;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable {
    public static Bundlet bundlet;
    public static Graphics graphics;

    public short counter;
    public int countdown;
    public int count;
    public int lastMode;
    public Vehicle scene;
    public Vehicle ghostCar;
    public int screenWidth;
    public int screenHeight;
    public Vehicle[] audioHandlers;
    private int songCache;
    public boolean musicOn;
    private int alphaMode;
    private int inputMode;
    private boolean rendering;
    private long elapsedTime;
    public int gameState;
    public int inputFlags;
    public boolean busy;
    public int difficulty;
    public boolean soundOn;
    public int adTimer;
    public int columnIndex;
    public String message;
    public String description;
    public boolean complete;
    public short[] tableA;
    public short[] tableB;
    public short[] tableC;
    public int selection;
    public byte colorIndex;
    public Transform transform;
    public boolean cameraActive;
    public int speed;
    public int cameraX;
    public int cameraY;
    public int heading;
    public int audioState;
    public boolean clamped;
    public int shakeTimer;
    public int[] assetTable;
    public byte[][] assetData;
    public int cacheIndex;
    public int cameraDelay;
    public int nearestNode;
    public int[][] lookupTable;
    private Image[] images;
    private Image[] altImages;
    private int[] counters;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int dataOffset;
    private int[] indices;
    private int frameCount;
    private Vehicle activeNode;
    private long[] crcTable;
    private int crcReady;
    private Random random;
    private Vehicle activeRacer;
    private boolean loading;
    private GameCanvas3 game;
    private int nodeCount;
    private int[] nodePositions;
    private int camYaw;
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
                if ((this.inputFlags & 8192) == 0) {
                    updateEngine();
                    this.clamped = true;
                    sendEngineEvent(262, 0);
                    forwardEvent(262);
                    return;
                }
                if (this.gameState != 8) {
                    exitGame();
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
                if ((this.inputFlags & 4096) == 0) {
                    this.game.playLooping(262);
                } else {
                    this.game.playOnce(262);
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean canInteract() {
        // Interaction is blocked only while inputMode is 2 and alphaMode is in 1..5. In any other
        // combination it is allowed.
        if (this.inputMode != 2 || !(this.alphaMode == 1 || this.alphaMode == 5 || this.alphaMode == 2 || this.alphaMode == 3 || this.alphaMode == 4)) {
            return true;
        }
        return false;
    }

    /**
     * Only level 0 and level 4 have files. Any other level asserts and returns null.
     */
    private String getLevelFileName(int levelNum) {
        switch (levelNum) {
            case 0:
                return "Intro_Race.nrf";
            case 4:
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
        if ((this.inputFlags & 6144) != 6144) {
            clearResources();
        }
        System.gc();
        this.inputFlags = mode;
        handleFlags();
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
}
