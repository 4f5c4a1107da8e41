/*
 * Game-level layer over GameView that keeps the level and mode flags, fills RankingData's static
 * geometry tables from the blocks sprite pack and loads the shared and per-theme images.
 * loadAssets reads 55 frame records into fixed-size RankingData arrays, loads the navigator
 * sprites, then hands over to the subclass through loadResources before loading any shared images
 * that are still missing. handleKey, for keys 5, 6 and 12, rebuilds the per-theme images for the
 * level of the screen's owner, calls prepareLevel and ends with refresh. Subclasses supply the
 * state changes, drawing and resource hooks that these methods call.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class GameBase extends GameView {
	/*Theme index of each level*/public static int[] levelThemes = new int[]{0,0,0,0,0,0,0,1,1,1,1,1,1,2,2,2,2,2,2,0,0,-1};
	/**
	 * Read by startGame to pick state 18 over 3, copied into MoveChooser.enabled by chooseMove,
	 * and used by MoveChooser.score to pick result state 15 over 8.
	 */
	public static boolean simpleMode = true;
	public static boolean compactMode = false;
	/*Settings record "b": vibration and animations*/public static boolean vibrationOn;
	public static boolean animationsOn;
	
	/**
	 * status is only set by startGame; pages is filled by readPages(2) in handleKey and dropped by
	 * releasePages.
	 */
	private int status;	private char[][] pages;	public RankingData screen;	public boolean quitRequested = false;
	public int level;	public int stage;	public char[][] menuText;
	/*HUD lines: level, rows, time (frames), round and total score*/public char[][] infoLines;	public boolean wantsExit;


	/**
	 * Hooks the subclass implements; loadAssets calls loadResources, and handleKey calls
	 * prepareLevel and refresh.
	 */
	public abstract void changeState(int state);	public abstract void loadResources();	public abstract void prepareLevel();
	public abstract int drawPages(Graphics g, Sprite font, char text[][], int x, int y, int width, int height, int start, boolean wrap, int anchor);	public abstract void drawMenu(Graphics g, char[] title, char[] text);

	public abstract void pushValue(int state);	public abstract void refresh();	public abstract Sprite getFont();

    public final char[][] getPages(){
		return pages;
	}

    public final int getStatus(){
		return status;
	}

    public final void reset(){
		clearCache();
	}

    public final void releasePages(){
		pages = null;
	}


    public final void clearCache(){
		// Drops both cached tables held by GameView; reset does nothing but this.
		super.cachedTable = null;
		super.cacheAlt = null;
	}

    public final void drawScreen(Graphics graphics){
		screen.drawContent(graphics);
	}

    public final void openDialog(){
		// Routes through the subclass's pushValue with the fixed value 7.
		pushValue(7);
	}

    public final void startGame(){
		// status is set just before the switch, so the case 1 branch is the only one ever taken.
		status = 1;
		switch(status){
			case 1:
				if(simpleMode){
					changeState(18);
					return;
				}
				changeState(3);
			break;
		}
	}

    public final void loadAssets(){
		// An exception anywhere in the pack loading is printed and skipped, so arrays already
		// assigned stay and the image block below still runs.
		try{
			// Sizes follow the frame layout read below: 2 entries per rectangle and offset group,
			// 16 blocks and anchors, 15 powerups; the five slot arrays are allocated here but are
			// not written by the loop.
			RankingData.rectAX = new int[2];
			RankingData.rectAY = new int[2];
			RankingData.rectAW = new int[2];
			RankingData.rectAH = new int[2];
			RankingData.rectBX = new int[2];
			RankingData.rectBY = new int[2];
			RankingData.rectBW = new int[2];
			RankingData.rectBH = new int[2];
			RankingData.blockX = new int[16];
			RankingData.blockY = new int[16];
			RankingData.blockW = new int[16];
			RankingData.blockH = new int[16];
			RankingData.blockAltX = new int[16];
			RankingData.blockAltY = new int[16];
			RankingData.blockAltW = new int[16];
			RankingData.blockAltH = new int[16];
			RankingData.blockAltOffsetX = new int[16];
			RankingData.blockAltOffsetY = new int[16];
			RankingData.powerupX = new int[15];
			RankingData.powerupY = new int[15];
			RankingData.powerupW = new int[15];
			RankingData.powerupH = new int[15];
			RankingData.anchorOffsets = new int[2][16];
			RankingData.anchorOffsetsAlt = new int[2][16];
			RankingData.offsetAX = new int[2];
			RankingData.offsetAY = new int[2];
			RankingData.offsetBX = new int[2];
			RankingData.offsetBY = new int[2];
			RankingData.slotX = new int[5];
			RankingData.slotY = new int[5];
			RankingData.slotW = new int[5];
			RankingData.slotH = new int[5];
			RankingData.slotOffsetX = new int[5];
			RankingData.slotOffsetY = new int[5];
			Sprite blocksPack = Sprite.open("/blocks.uspac", "/blocks.png,/powerups.png,/hands.png", (short[]) null);
			/*Frames: 16 blocks, 15 powerups, 16 anchors, then 2 + 2 offset and 2 + 2 rectangle entries*/
			for(int frame = 0; frame < 16 + 15 + 20 + 4; ++frame){
				// Each frame record starts at 3 + frame * 7 shorts and its shorts 5 and 6 give the
				// first part index and the part count; for frame 2 the record is at 17, so the
				// parts start at data[22] and number data[23].
				short[] data = blocksPack.readShorts();
				int entry = 3 + frame * 7;
				short partStart = data[entry + 5];
				short partCount = data[entry + 6];
				// Rectangles are stored 5 shorts apiece from rectBase, with x, y, width and height
				// at positions 1 to 4.
				int rectBase = Sprite.indexOffset(data);
				for(int part = 0; part < partCount; ++part){
					// Parts are 4 shorts apiece: a rectangle index, then an x and y offset; with
					// partStart 100, part 1 sits at 104, and if data[104] is 3 and rectBase is 200
					// the rectangle is at 215.
					int partEntry = partStart + (part << 2);
					int rectEntry = rectBase + data[partEntry] * 5;
					short rectX = data[rectEntry + 1];
					short rectY = data[rectEntry + 2];
					short rectW = data[rectEntry + 3];
					short rectH = data[rectEntry + 4];
					short offsetX = data[partEntry + 1];
					short offsetY = data[partEntry + 2];
					// Block frames 0 to 15 keep part 0 as the main rectangle and part 1 as the
					// alternate rectangle with its offset; further parts are ignored.
					if(frame < 16){
						if(part == 0){
							RankingData.blockX[frame] = rectX;
							RankingData.blockY[frame] = rectY;
							RankingData.blockW[frame] = rectW;
							RankingData.blockH[frame] = rectH;
						}
						if(part == 1){
							RankingData.blockAltX[frame] = rectX;
							RankingData.blockAltY[frame] = rectY;
							RankingData.blockAltW[frame] = rectW;
							RankingData.blockAltH[frame] = rectH;
							RankingData.blockAltOffsetX[frame] = offsetX;
							RankingData.blockAltOffsetY[frame] = offsetY;
						}
					}else if(frame < 16 + 15){
						// Powerup frames 16 to 30 are written for every part, so the last part's
						// rectangle is the one kept.
						RankingData.powerupX[frame - 16] = rectX;
						RankingData.powerupY[frame - 16] = rectY;
						RankingData.powerupW[frame - 16] = rectW;
						RankingData.powerupH[frame - 16] = rectH;
					}else if(frame < 16 + 15 + 16){
						if(part == 1){
							// Anchor frames 31 to 46 store part 1's offset in anchorOffsets and
							// part 2's in anchorOffsetsAlt, with row 0 for x and row 1 for y.
							RankingData.anchorOffsets[0][frame - 16 - 15] = offsetX;
							RankingData.anchorOffsets[1][frame - 16 - 15] = offsetY;
						}
						if(part == 2){
							RankingData.anchorOffsetsAlt[0][frame - 16 - 15] = offsetX;
							RankingData.anchorOffsetsAlt[1][frame - 16 - 15] = offsetY;
						}
					}else if(frame < 16 + 15 + 16 + 2){
						if(part == 1){
							// Frames 47 and 48 fill offset A slots 0 and 1; frames 49 and 50
							// likewise fill offset B.
							RankingData.offsetAX[frame - 16 - 15 - 16] = offsetX;
							RankingData.offsetAY[frame - 16 - 15 - 16] = offsetY;
						}
					}else if(frame < 16 + 15 + 16 + 2 + 2){
						if(part == 1){
							RankingData.offsetBX[frame - 16 - 15 - 16 - 2] = offsetX;
							RankingData.offsetBY[frame - 16 - 15 - 16 - 2] = offsetY;
						}
					}else if(frame < 16 + 15 + 16 + 2 + 2 + 2){
						// Frames 51 and 52 go to rectangle A and frames 53 and 54 to rectangle B,
						// each keeping the last part's rectangle.
						RankingData.rectAX[frame - 16 - 15 - 16 - 4] = rectX;
						RankingData.rectAY[frame - 16 - 15 - 16 - 4] = rectY;
						RankingData.rectAW[frame - 16 - 15 - 16 - 4] = rectW;
						RankingData.rectAH[frame - 16 - 15 - 16 - 4] = rectH;
					}else{
						RankingData.rectBX[frame - 16 - 15 - 16 - 6] = rectX;
						RankingData.rectBY[frame - 16 - 15 - 16 - 6] = rectY;
						RankingData.rectBW[frame - 16 - 15 - 16 - 6] = rectW;
						RankingData.rectBH[frame - 16 - 15 - 16 - 6] = rectH;
					}
				}
			}
			Sprite navigatorPack = Sprite.open("/navigator.uspac", "/arrows.png,/navigator.png,/jenga_font.png", (short[]) null);
			// Sprite groups 0 and 1 of the navigator pack are loaded through RankingData.
			RankingData.loadSprites(navigatorPack, 0, 0);				
			RankingData.loadSprites(navigatorPack, 1, 0);
			System.gc();
			loadResources();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Each shared image is loaded only while its field is null, and a failed load is set back
		// to null, so a later call tries it again; nothing is loaded while screen is unset.
		if(screen != null){
			if ((RankingData.prodImage == null) && ((RankingData.prodImage = new RankingData("/prod.png")).isFailed())) {
				RankingData.prodImage = null;
			}
			if ((RankingData.arrowsImage == null) && ((RankingData.arrowsImage = new RankingData("/arrows.png")).isFailed())) {
				RankingData.arrowsImage = null;
			}
			if ((RankingData.pauseImage == null) && ((RankingData.pauseImage = new RankingData("/pause.png")).isFailed())) {
				RankingData.pauseImage = null;
			}
			if ((RankingData.navigatorImage == null) && ((RankingData.navigatorImage = new RankingData("/navigator.png")).isFailed())) {
				RankingData.navigatorImage = null;
			}
			if ((RankingData.handsImage == null) && ((RankingData.handsImage = new RankingData("/hands.png")).isFailed())) {
				RankingData.handsImage = null;
			}
			if ((RankingData.aiHandsImage == null) && ((RankingData.aiHandsImage = new RankingData("/aihands.png")).isFailed())) {
				RankingData.aiHandsImage = null;
			}
			if ((RankingData.updownFrame == null) && ((RankingData.updownFrame = new RankingData("/updownframe.png")).isFailed())) {
				RankingData.updownFrame = null;
			}
			if ((RankingData.sidesFrame == null) && ((RankingData.sidesFrame = new RankingData("/sidesframe.png")).isFailed())) {
				RankingData.sidesFrame = null;
			}
			if ((RankingData.cornersFrame == null) && ((RankingData.cornersFrame = new RankingData("/cornersframe.png")).isFailed())) {
				RankingData.cornersFrame = null;
			}
			if ((RankingData.closeImage == null) && ((RankingData.closeImage = new RankingData("/close.png")).isFailed())) {
				RankingData.closeImage = null;
			}
			if ((RankingData.awardsImage == null) && ((RankingData.awardsImage = new RankingData("/awards.png")).isFailed())) {
				RankingData.awardsImage = null;
			}
		}
	}

    /**
     * Key 5 reads the pages and reloads the level images; key 6 only reloads the images; key 12
     * prepares the level and skips to the page reload and refresh; key 13 clears the selection and returns true without
     * refreshing, like any other key.
     */
    public final boolean handleKey(int key){
		load:{
			switch(key){
				case 5:
					try{
						// Clearing reloadNeeded here stops the check after the switch from reading
						// the pages a second time.
						pages = super.readPages(2);
						super.reloadNeeded = false;
					}catch(Exception e){e.printStackTrace();}
				break;
				case 6:
				break;
				case 12:
					// The images of the same theme are kept; the level is still prepared.
					prepareLevel();
				break load;
				case 13:
					setSelection(-1);
					/*falls through*/
				default:
					return true;
			}
			// On the key 6 path the pages are read only when GameView has flagged a reload.
			if(super.reloadNeeded){
				pages = super.readPages(2);
				super.reloadNeeded = false;
			}
			RankingData view = screen;
				// The theme images are nulled and a collection requested before the new ones load,
				// so the old theme's images can be freed first; unlike the shared images these are
				// reloaded on every call.
				RankingData.blocksEnv = null;
				RankingData.themeImage = null;
				RankingData.gradEnv = null;
				RankingData.bgObjectsEnv = null;
				RankingData.tableEnv = null;
				RankingData.shadowEnv = null;
			System.gc();
			// The theme comes from the level of the screen's owner, not from this object's level
			// field.
			if((RankingData.blocksEnv = new RankingData("/blocksenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png")).isFailed()){
				RankingData.blocksEnv = null;
			}
			// The four powerup images load once; a failed entry is left null while the array
			// itself stays, so failed entries are not retried.
			if(RankingData.powerupImages == null){
				RankingData.powerupImages = new RankingData[4];
				for(int index = 0; index < 4; ++index){
					RankingData.powerupImages[index] = new RankingData("/powerups" + index + ".png");
					if(RankingData.powerupImages[index].isFailed()){
						RankingData.powerupImages[index] = null;
					}
				}
			}
			// envReady is set even when some theme images failed to load.
			view.envReady = true;
			if((RankingData.prodImage == null) && ((RankingData.prodImage = new RankingData("/prod.png")).isFailed())){
				RankingData.prodImage = null;
			}
			if((RankingData.arrowsImage == null) && ((RankingData.arrowsImage = new RankingData("/arrows.png")).isFailed())){
				RankingData.arrowsImage = null;
			}
			if((RankingData.pauseImage == null) && ((RankingData.pauseImage = new RankingData("/pause.png")).isFailed())){
				RankingData.pauseImage = null;
			}
			if((RankingData.navigatorImage == null) && ((RankingData.navigatorImage = new RankingData("/navigator.png")).isFailed())){
				RankingData.navigatorImage = null;
			}
			if((RankingData.handsImage == null) && ((RankingData.handsImage = new RankingData("/hands.png")).isFailed())){
				RankingData.handsImage = null;
			}
			if((RankingData.aiHandsImage == null) && ((RankingData.aiHandsImage = new RankingData("/aihands.png")).isFailed())){
				RankingData.aiHandsImage = null;
			}
			// The theme image's path comes from the themePaths table indexed by theme rather than
			// from a built name.
			if((RankingData.themePaths[levelThemes[((GameBase) view.owner).level]] != "") && ((RankingData.themeImage = new RankingData(RankingData.themePaths[levelThemes[((GameBase) view.owner).level]])).isFailed())){
				RankingData.themeImage = null;
			}
			if((RankingData.gradEnv = new RankingData("/gradenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png")).isFailed()){
				RankingData.gradEnv = null;
			}
			if(("/bgobjectsenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png" != "") && ((RankingData.bgObjectsEnv = new RankingData("/bgobjectsenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png")).isFailed())){
				RankingData.bgObjectsEnv = null;
			}
			if((RankingData.tableEnv = new RankingData("/tableenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png")).isFailed()){
				RankingData.tableEnv = null;
			}
			if(("/shadowenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png" != "") && ((RankingData.shadowEnv = new RankingData("/shadowenv" + (levelThemes[((GameBase) view.owner).level] + 1) + ".png")).isFailed())){
				RankingData.shadowEnv = null;
			}
			// The level-number image is reloaded on every call, whether or not it is already
			// present.
			if((RankingData.lnumImage = new RankingData("/lnum.png")).isFailed()){
				RankingData.lnumImage = null;
			}
			if((RankingData.updownFrame == null) && ((RankingData.updownFrame = new RankingData("/updownframe.png")).isFailed())){
				RankingData.updownFrame = null;
			}
			if((RankingData.sidesFrame == null) && ((RankingData.sidesFrame = new RankingData("/sidesframe.png")).isFailed())){
				RankingData.sidesFrame = null;
			}
			if((RankingData.cornersFrame == null) && ((RankingData.cornersFrame = new RankingData("/cornersframe.png")).isFailed())){
				RankingData.cornersFrame = null;
			}
			if((RankingData.closeImage == null) && ((RankingData.closeImage = new RankingData("/close.png")).isFailed())){
				RankingData.closeImage = null;
			}
			if((RankingData.awardsImage == null) && ((RankingData.awardsImage = new RankingData("/awards.png")).isFailed())){
				RankingData.awardsImage = null;
			}
			prepareLevel();
			// Slot 21 takes the theme of this object's level, while the loads above used the level
			// of the screen's owner.
			levelThemes[21] = levelThemes[level];
		}
		// Keys 5, 6 and 12 all arrive here; the pages are read once more if a reload is still
		// flagged before refresh runs.
		if(super.reloadNeeded){
			pages = super.readPages(2);
			super.reloadNeeded = false;
		}
		refresh();
		return true;
	}

}
