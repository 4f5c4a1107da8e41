package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import unity.Bundlet;

public final class GameCanvas3 extends Canvas implements Runnable {
    private static boolean debugEnabled;
    private static boolean isPaused;
    public static Bundlet bundlet;
    public static Graphics graphics;
    private byte[] assetBuffer;
    private Image[] images2;
    private int animFrame2;
    private int heading;
    private boolean actionPending;
    private int frameCounter;
    private int menuLayout;
    private int checkpointIndex;
    private boolean inputActive;
    private boolean failed;
    private boolean hasError;
    private long lastFrameTime;
    private long currentTime;
    private long elapsedTime;
    private Vehicle currentScene;
    private Vehicle ghostActor;
    private GameCanvas3 game;
    private int[] texts;
    private boolean busy2;
    private int variant;
    private int alphaMode;
    private int blendMode;
    private short countdown2;
    private boolean altText;
    private boolean rendering;
    public byte colorIndex;
    public Vehicle scene;
    public int gameState;
    public short counter;
    public int clock;
    public int countdown3;
    public Transform transform;
    public int heading2;
    public int inputMode;
    public int elapsed;
    public int lastMode;
    public int shakeTimer;
    public int screenWidth;
    public int screenHeight;
    public boolean busy;
    public int difficulty;
    public boolean soundOn;
    public boolean musicOn;
    public int boostTimer;
    public int debugFlags;
    public int inputFlags;
    public int idleTime;
    public Vehicle statsFont;
    public Vehicle carS;
    public Vehicle cameraVehicle;
    public Vehicle carV;
    public Vehicle activeButton;
    public Vehicle aiCar;
    public VertexBuffer[] vertexBuffers;
    public int columnIndex;
    public int bestScore;
    public String description;
    public int laneCount;
    public Vehicle leader;
    public int aiCounter;
    public Vehicle[] racers;
    public int fpsValue;
    public int segmentCount;
    public short[] animFlags;
    public short[] aiSpeeds;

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
        else if (busy == false && inputActive && failed == true)
        {
            try
            {
                // inputFlags picks the screen family: 0x2000 game states, 0x1000 the scene screen,
                // 0x4000 the ghost actor's startup sequence. 0x2000 is tested first and wins if
                // several are set.
                if ((inputFlags & 8192) != 0)
                {
                    if (!busy2)
                    {
                    switch (gameState)
                    {
                    case 1:
                        paintScene();
                        break;
                    case 6: 
                    case 5: 
                    case 4: 
                    {
                        Vehicle obj = game.aiCar;
                        int i = 0;
                        
                        // aiCounter selects one of four result captions: 1 gives text 75, 2 gives
                        // 76, 3 gives 77, anything else gives 78.
                        if (aiCounter == 1)
                        { 
                            i = 75;
                        }
                        else if (aiCounter == 2)
                        {
                            i = 76;
                        }
                        else if (aiCounter == 3)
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
                        drawSprite(148, screenWidth - getFrameWidth(148), 0);

                        int width1 = screenWidth >> 1;                          
                        int height1 = getFrameHeight(148) >> 1;
                        carV.drawWrapped(obj.texts[190], 0, obj.texts[190].length(), screenWidth, screenWidth - 2, height1, 6, 0, -1, -1);
                        int heightNew =  getFrameHeight(148) + 5;
                        if (leader.goal <= 0)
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
                                
                                // The "next" prompt is offered only when aiCounter is 1 and the
                                // level has no goal or the first racer's score met it; otherwise
                                // text 125 is shown.
                                if (aiCounter == 1 && (scene.data.levels[city][ctry].goal == 0 || 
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
                                    // The placement text is indexed by leader.placeIndex from base
                                    // 151, so placeIndex must stay inside the range of placement
                                    // strings.
                                    game.description = new StringBuffer().append(game.description).append(obj.texts[151 + leader.placeIndex]).toString();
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
                            game.paintScene();
                            game.aiCar.clearSoftKeys();
                            game.aiCar.setSoftKey(7, 0);
                            game.aiCar.setSoftKey(106, 1);
                        }
                        break;
                    case 3: 
                    {
                        Vehicle obj1 = game.aiCar;
                        fillRect(0, 0, screenWidth, screenHeight, 0);
                        if (game.scene.screenId == 1)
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
                            int i = game.scene.screenId;
                            if (i != 6)
                            {
                                if (i != 7)
                                {
                                    if (blendMode != 0)
                                    {
                                        carV.drawString(obj1.texts[9], 0, obj1.texts[9].length(), screenWidth >> 1, 12, 1);
                                    }
                                    else
                                    {
                                        carV.drawString(obj1.texts[50], 0, obj1.texts[50].length(), screenWidth >> 1, 12, 1);
                                    }

                                    int row = alphaMode;
                                    // With menuLayout 2 any non-zero selection maps to the second
                                    // row, so the highlight only ever takes row 0 or 1.
                                    if (menuLayout == 2)
                                    {
                                        if (alphaMode != 0)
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

                                    if (blendMode == 0)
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
                                        if (alphaMode == 2 && (!game.hasFlag(259)) && 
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

                                        if ((alphaMode == 3) && 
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
                                        if (alphaMode != 2 && alphaMode != 3) {
                                            obj1.setSoftKey(0, 0);
                                        }
                                        
                                    }
                                    else if (blendMode == 1)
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
                                    // pixels per alphaMode step.
                                    i3 -= 20;
                                    i3 -= 20;

                                    drawSprite(154, 0, i3 + 20 * alphaMode);                                                         
                                    
                                    cameraVehicle.drawString(obj1.texts[1], 0, obj1.texts[1].length(), 
                                        screenWidth >> 1, i3 + 2, 1);     
                                    cameraVehicle.drawString(obj1.texts[2], 0, obj1.texts[2].length(), 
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
                                
                                drawSprite(154, 0, i3 + 20 * alphaMode);                                 

                                cameraVehicle.drawString(obj1.texts[1], 0, obj1.texts[1].length(), 
                                    screenWidth >> 1, i3 + 2, 1);
                                cameraVehicle.drawString(obj1.texts[2], 0, obj1.texts[2].length(), 
                                    screenWidth >> 1, i3 + 20 + 2, 1);
                                
                            }
                            
                            // actionPending follows frameCounter, and the busy sprite is drawn
                            // over the menu while it is non-zero.
                            if (frameCounter != 0)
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
                        
                        // animFrame2 16 and above shows the race intro text; 15 shows text 74
                        // instead of the bar; below that the bar grows.
                        if (animFrame2 >= 16) 
                        {                         
                            obj2.clearSoftKeys();
                            obj2.setSoftKey(0, 0);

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

                            int height2 = game.getFrameHeight(148) - game.carV.getHeight() - game.activeButton.getHeight() >> 1;

                            game.carV.drawString(obj2.texts[129], 0, obj2.texts[129].length(), game.screenWidth - 2, 
                                    height2, 2);
                            // Level names are stored four per cup, so the index is 82 + 4*cup +
                            // race and race must stay below 4.
                            game.activeButton.drawString(obj2.texts[82 + 4 * leader.cup + leader.race], 0,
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

                            if (animFrame2 != 15) 
                            {
                                carS.drawString(obj2.texts[47], 0, obj2.texts[47].length(), screenWidth >> 1, textY, 1);
                                fillRect(i9 - 1, i8 - 1, i7 + 2, i6 + 2, 16416779);
                                fillRect(i9, i8, i7, i6, 0);
                                int frame = animFrame2;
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
                            renderFrame();
                            
                            actionPending = true;
                        }
                        // A negative animFrame2 is counted up toward 0 by each paint.
                        if (animFrame2 < 0) {
							animFrame2++;
						}
                        break;
                    }
                    default:
                        break;
                    }
                    }
                }
                else if ((inputFlags & 0x1000) != 0)
                {
                    GameCanvas3.this.game.scene.paintScreen();
                }
                else if ((inputFlags & 0x4000) != 0)
                {
                    Vehicle obj = game.ghostActor;
                    Vehicle obj1 = obj.canvas.aiCar;
                    // The startup sequence draws only while the ghost timer is between 1 and 2999.
                    if ((obj.timer < 3000) && (obj.timer > 0))
                    {                       
                        obj.canvas.setViewport(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight);
                        obj.canvas.fillRect(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight, 0xFFFFFF);
                        
                        switch (obj.currentIndex)
                        {
                        case -99:
                        case 6: 
                            // Steps -99 and 6 set the timer past the drawing window and advance
                            // the step, so the next paint draws nothing for this screen.
                            obj.timer = 3001;
                            obj.currentIndex++;
                            break;
                        case 0: 
                        case 1: 
                            obj.canvas.drawSprite(254, obj.canvas.screenWidth - obj.canvas.getFrameWidth(254) >> 1,
                                obj.canvas.screenHeight - obj.canvas.getFrameHeight(254) >> 1);
                            // Step 0 advances to 1 after its first paint, so the splash sprite
                            // stays up during step 1.
                            if (obj.currentIndex == 0)
                            {
                                obj.currentIndex++;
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
                            obj.canvas.fillRect(4, 13 + obj.selection * 34, obj.canvas.screenWidth - 4, 34, 8429708);                           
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
                            break;
                        case 5: 
                        {
                            obj.canvas.fillRect(0, 0, obj.canvas.screenWidth, obj.canvas.screenHeight, 0);
                            // Whole seconds left of a 10-second wait, rounded up. Example:
                            // elapsedMs 2500 gives 7500/1000 + 1 = 8.
                            int seconds = (10000 - obj.elapsedMs) / 1000 + 1;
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

}
