/*
 * Runs one game session on a grid maze seen in isometric view: each level it builds a seeded
 * random map, places a Player, Chaser enemies, a door, four hole actors and a timed power-up, then
 * advances and draws them once per frame. The constructor calls init, which loads every image and
 * sets loading. The next update then paints a loading message and calls resetGame, which calls
 * startLevel, which calls buildMap. After that, update steps gameState through 1 (ready), 2
 * (playing), 3 (a 500 ms pause after the level ends) and 5 (bonus box, waiting for a key), and 5
 * leads back to startLevel; state 4 shows game over and leads to score entry. Static fields such
 * as seed, difficulty, isoOffset, showMinimap and instance are shared with the other classes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlayScreen extends Scene
{
    /**
     * Index into difficultyOffsets, which has three entries, so 0..2; its offset is added to
     * levelCount to scale map size and enemy count.
     */
    public static int difficulty;
    /**
     * Value counted up in state 5, 500 per paint, until it reaches bonus; it is what the bonus box
     * shows.
     */
    private int bonusShown;
    /**
     * Milliseconds left on the clock when the level ended, added to Player.score; forced to 0 on
     * bonus levels.
     */
    public int bonus;
    /**
     * Fixed per-level seeds used while seed is -1, picked by levelCount modulo their count.
     */
    public static long[] seeds;
    /**
     * Background colour for each pattern index 0..4.
     */
    public static final int[] levelColors;

    /**
     * Set by the constructor to the most recently built screen; resetGame goes through it.
     */
    public static PlayScreen instance;

    /**
     * At most one power-up is held here; spawnPowerUp removes the previous one before it creates
     * another.
     */
    public Effect powerUp;
    /**
     * -1 selects the fixed seeds table and is the only mode that allows name entry after game
     * over; any other value is advanced each level to chain the layouts.
     */
    public static long seed;
    /**
     * Also set at level start, so the first power-up appears 13 s after a level begins.
     */
    public long lastSpawnTime;
    /**
     * Reset when play leaves the ready state; the time bonus, the clock and the bonus-level
     * countdown are measured from it.
     */
    public long levelStartTime;
    /**
     * Time state 3 was entered; the bonus uses it and not the later time state 5 starts.
     */
    public long phaseStartTime;
    /**
     * Score insertion in state 4 waits until 1000 ms after this time.
     */
    public long dialogTime;

    /**
     * Middle cell of the map: player start, power-up spot, and where the first corridors are
     * carved from.
     */
    public int centerRow;
    public int centerCol;

    /**
     * Used here only to derive mapPixelWidth.
     */
    public int mapStepX;
    public int spriteSpacing;

    /**
     * Pixel size of one map cell before the isometric shear in isoX.
     */
    public int cellWidth;
    public int cellHeight;
    public int mapCols;
    public int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Half the map's pixel height (mapRows * cellHeight / 2). isoX adds it after shifting x left
     * by y/2, so for y up to the map height the sheared x never falls below the unsheared x.
     */
    public static int isoOffset;

    /**
     * Translation added to every world coordinate when drawing; centerCamera recomputes it each
     * update.
     */
    public int camX;
    public int camY;
    public int levelCount;

    // Pattern is a number between 0 and 4 (inclusive)
    // Determines the tile set used
    public int currentPattern;
    public int lastPattern;

    // Level width and height are between 8 and 30 (inclusive)
    // and scale with levelCount
    public int levelWidth;
    public int levelHeight;

    /**
     * World position of the door: the centre column, one cell above row 0.
     */
    public int doorX;
    public int doorY;
    /**
     * Counts each cell visited by drawMap, whether drawn or culled.
     */
    public int drawCount;
    /**
     * Number of tile-2 cells created by buildMap; the level ends when player.pickupsCollected
     * equals it.
     */
    public int floorCount;
    /**
     * Level clock in milliseconds, floorCount * 1000 clamped to 15000..99000.
     */
    public int timeLimit;

    public int gameState;

    /**
     * A triangle wave with a period of 16 that runs from -1 down to -4, back up through 0 to 4,
     * and back to 0.
     */
    public static final int bobTable[] =
    {
        -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1, 0
    };

    /**
     * 21 frames: 17 cut from jerry.png, then the last 4 from swing.png.
     */
    public Sprite jerryFrames[];
    public Sprite tomFrames[];
    public Sprite pickupFrames[];
    public Sprite digitFrames[];
    public Sprite weaponFrames[];
    public Sprite doorFrames[];
    public Sprite trapFrames[];
    public Sprite hitFrames[];

    public Sprite anvilFrames[];
    public Sprite oneUpFrames[];

    public Sprite holeFrames[];
    public Sprite cornerIcon;
    public Sprite timeIcon;
    public Sprite bonusIcon;
    public Sprite shadowIcon;
    public Sprite bottomPanel;
    public Sprite topPanel;
    public Sprite jerryLifeIcon;
    public Sprite cheeseIcon;
    public Sprite levelIcon;
    public Sprite readyImage;
    public Sprite gameOverImage;
    public Sprite levelCompleteImage;
    public Sprite livesLeftIcon;
    public Sprite clockIcon;
    public Sprite leftPanel;
    public Sprite rightPanel;


    /**
     * Six frames: indexes 0..2 for the normal tiles and 3..5 for the alternate set chosen by
     * tileSet in drawMap.
     */
    public Sprite tileFrames[];
    /**
     * Four hole actors that paint draws itself, 0 and 2 before the shared sprites and 1 and 3
     * after them.
     */
    public Actor holes[];

    /**
     * Indexed map[x][y], so the first index is the column; values are tile codes 0..3.
     */
    public byte map[][];

    /**
     * Added to levelCount, so a higher difficulty starts with bigger maps and more enemies.
     */
    public static int difficultyOffsets[];

    public Player player;
    public Vector enemies;

    /**
     * Indexed by tile code: 0, 2 and 3 are open and 1 is closed.
     */
    public boolean tileOpen[] =
    {
        true, false, true, true
    };

    /**
     * When true, the next paint also redraws the panels and update asks for a whole-screen
     * repaint; paint clears it.
     */
    public boolean needsFullRedraw;
    public boolean exitRequested;
    public boolean hintShown;
    public boolean spare;
    public boolean bonusLevel;
    /**
     * True while the game-over score has not yet been inserted; it blocks the key that returns to
     * the menu.
     */
    public boolean waitingResult;
    /**
     * While true, paint draws nothing, so a half-built level is never shown.
     */
    public boolean notStarted;

    public static boolean showMinimap;
    /**
     * Set by requestLoad; the next update paints the loading text and then builds the game.
     */
    public boolean loading;

    public PlayScreen()
    {
        super();

        // instance is set before init because level setup started from init reads it.
        state=2;

        // Puts the shared back command on the main menu.
        Scene.game.mainMenu.addCommand(HighscoreCanvas.backCmd);

        instance=this;
        this.init();
    }

    private void init()
    {
        mapStepX = 28;
        spriteSpacing = 24;

        cellWidth = 20;
        cellHeight = 16;

        mapCols = 0;
        mapRows = 0;

        mapPixelWidth = 0;
        mapPixelHeight = 0;

        camX = 0;
        camY = 0;
        levelCount = 0;

        // -1 and -2 differ from each other and from every real pattern index 0..4.
        currentPattern = -1;
        lastPattern = -2;

        // Level width and height are between 8 and 30 (inclusive)
        // and scale with levelCount
        levelWidth = 20;
        levelHeight = 20;

        drawCount = 0;
        floorCount = 0;
        timeLimit = 0;

        needsFullRedraw=true;
        notStarted=true;

        this.loadImages();
        // Level creation is put off to the first update so the loading message can be painted
        // first.
        requestLoad();
    }

    public void loadImages()
    {

        try
        {
            levelIcon=new Sprite("level.png");
            clockIcon=new Sprite("clock.png");
            readyImage=new Sprite("ready.png");
            cornerIcon=new Sprite("corner.png");
            bonusIcon=new Sprite("bonus.png");

            Sprite imgDoor=new Sprite("door.png");
            levelCompleteImage=new Sprite("level-complete.png");

            // The side panels exist only at width 176; drawMap, drawMinimap and paint read
            // leftPanel only under the same width test.
            if(HighscoreCanvas.screenWidth==176)
            {
                leftPanel=new Sprite("leftpanel.png");
                rightPanel=new Sprite("rightpanel.png");
            }

            livesLeftIcon=new Sprite("lives-left.png");
            oneUpFrames=new Sprite[1];
            oneUpFrames[0]=new Sprite("1up.png");
            doorFrames=new Sprite[2];

            for(int i=0; i<doorFrames.length; i++)
            {
                // Two 20x43 frames lie side by side in door.png, at x 0 and 20.
                doorFrames[i]=new Sprite(imgDoor, i*20, 0, 20, 43);
            }

            anvilFrames=new Sprite[1];
            anvilFrames[0]=new Sprite("anvil.png");
            Sprite imgHit=new Sprite("hit.png");
            hitFrames=new Sprite[3];

            for(int i=0; i<hitFrames.length; i++)
            {
                hitFrames[i]=new Sprite(imgHit, i*20, 0, 20, 20);
            }

            Sprite imgEffects=new Sprite("pickupfx.png");
            gameOverImage=new Sprite("gameover.png");
            pickupFrames=new Sprite[3];

            for(int i=0; i<pickupFrames.length; i++)
            {
                pickupFrames[i]=new Sprite(imgEffects, i*16, 0, 16, 16);
            }

            weaponFrames=new Sprite[8];

            Sprite imgWeapons=new Sprite("weapons.png");

            for(int i=0; i<weaponFrames.length; i++)
            {
                weaponFrames[i]=new Sprite(imgWeapons, i*16, 0, 16, 16);
            }

            imgWeapons=null;
            Sprite imgDigits=new Sprite("numbers.png");
            digitFrames=new Sprite[11];

            for(int i=0; i<digitFrames.length; i++)
            {
                digitFrames[i]=new Sprite(imgDigits, i*6, 0, 6, 9);
            }

            imgDigits=null;

            Sprite imgJerry=new Sprite("jerry.png");
            jerryFrames=new Sprite[21];

            for(int i=0; i<jerryFrames.length-4; i++)
            {
                // Frames 0..16 are 21 px wide at a 21 px stride: frame 3 starts at x 63.
                jerryFrames[i]=new Sprite(imgJerry, i*21, 0, 21, 25);
            }

            imgJerry=null;

            Sprite imgAttack=new Sprite("swing.png");

            for(int i=jerryFrames.length-4; i<jerryFrames.length; i++)
            {
                // Frames 17..20 use a 48 px stride from x 0: frame 17 starts at 0 and frame 20 at
                // 144.
                jerryFrames[i]=new Sprite(imgAttack, (i-(jerryFrames.length-4))*48, 0, 48, 33);
            }

            imgAttack=null;
            jerryLifeIcon=new Sprite("jerrylife.png");
            cheeseIcon=new Sprite("cheese.png");

            Sprite imgTom=new Sprite("tom.png");

            tomFrames=new Sprite[12];

            for(int i=0; i<tomFrames.length; i++)
            {
                tomFrames[i]=new Sprite(imgTom, i*24, 0, 24, 39);
            }

            holeFrames=new Sprite[2];
            holeFrames[0]=new Sprite("mousehole.png");
            holeFrames[1]=new Sprite("mousehole2.png");
            // Holes 0 and 2 start on frame 1 and holes 1 and 3 on frame 0.
            holes=new Actor[4];
            holes[0]=new Actor(this, holeFrames, 9);
            holes[0].frameIndex=1;
            holes[1]=new Actor(this, holeFrames, 11);
            holes[2]=new Actor(this, holeFrames, 9);
            holes[2].frameIndex=1;
            holes[3]=new Actor(this, holeFrames, 11);
            flushPending();
            // After flushPending the holes are taken out of HighscoreCanvas.sprites, so paint
            // draws them in its own order.
            HighscoreCanvas.sprites.removeElement(holes[3]);
            HighscoreCanvas.sprites.removeElement(holes[2]);
            HighscoreCanvas.sprites.removeElement(holes[1]);
            HighscoreCanvas.sprites.removeElement(holes[0]);

            shadowIcon=new Sprite("shadow.png");
            bottomPanel=new Sprite("panel.png");
            timeIcon=new Sprite("time.png");
            topPanel=new Sprite("panel.top.png");

            trapFrames=new Sprite[1];
            trapFrames[0]=new Sprite("mt.png");

        }
        catch(Exception ex)
        {
            // A failed load stops this method, and every image after the failing one stays null.
            ex.printStackTrace();
        }
    }

    /**
     * Movement codes 6, 1, 2 and 5 map to the score slots 0 (up), 1 (down), 2 (right) and 3
     * (left) of the opposite way; every other code maps to 0.
     */
    public static int reverseSlot(int direction)
    {
        switch(direction)
        {
            case 6:
                return 0;

            case 2:
                return 2;

            case 1:
                return 1;

            case 5:
                return 3;
        }

        return 0;
    }


    public boolean isOpen(int x, int y)
    {
        // Off-map cells count as closed, so carving and neighbour counts treat the border as
        // solid.
        if(x<0 || x>=mapCols || y<0 || y>=mapRows)
        {
            return false;
        }

        // true for tiles 0, 2 and 3, false for 1 and for anything off the map; a tile value
        // outside 0..3 would overrun tileOpen.
        return tileOpen[map[x][y]];
    }

    public int tileOrZero(int x, int y)
    {
        // Off-map cells read as tile 0.
        if(x<0 || x>=mapCols || y<0 || y>=mapRows)
        {
            return 0;
        }

        return map[x][y];
    }

    public int tileOrMinusOne(int x, int y)
    {
        // -1 can never be a tile code here, so it marks an off-map read.
        if(x<0 || x>=mapCols || y<0 || y>=mapRows)
        {
            return -1;
        }

        return map[x][y];
    }

    public void setTile(int x, int y, int tile)
    {
        // Writes outside the map are dropped, so callers may step one cell past an edge.
        if(x<0 || x>=mapCols || y<0 || y>=mapRows)
        {
            return;
        }
        else
        {
            map[x][y] = (byte)tile;
            return;
        }
    }

    public static int isoX(int x, int y)
    {
        // Example: on a 14-row map isoOffset is 14 * 8 = 112, so x 0 with y 32 maps to 0 - 16 +
        // 112 = 96.
        return x-(y>>1)+isoOffset;
    }

    public void spawnPowerUp(int col, int row)
    {
        SoundPlayer.play(7, false);
        // Math.abs of a remainder by 6 gives 0..5.
        int roll = Math.abs(Actor.random.nextInt()%6);

        // About 7 in 100 rolls (93..99) give 6. Effect receives roll+1 as its kind, i.e. 1..7.
        if((Math.abs(Actor.random.nextInt())%100)>92)
        {
            roll=6;
        }

        if(powerUp!=null)
        {
            powerUp.remove();
        }

        // Unsheared world position: the cell centre moved 8 right and 3 up. For col 7 and row 7
        // that is x 140 + 10 + 8 = 158 and y 112 + 8 - 3 = 117.
        powerUp=new Effect(this, weaponFrames, 30, (col*cellWidth)+(cellWidth>>1)+8,(row*cellHeight)+(cellHeight>>1)-3, roll+1);
    }
    
    public void centerCamera(Actor actor)
    {
        // screenX is the actor's iso x. The actor's centre goes to mid-screen, and its
        // y to the middle of the band between the panels.
        camX=-(actor.screenX+(actor.frameWidth>>1)-(HighscoreCanvas.screenWidth>>1));
        // Example: with panels 20 px high on a 208 px screen the band middle is 20 + 84 = 104, so
        // camY = -(posY - 104).
        camY=-(actor.posY-(topPanel.height+((HighscoreCanvas.screenHeight-(topPanel.height+bottomPanel.height))>>1)));
    }

    public void update()
    {
        if(loading)
        {
            // Repaint and serviceRepaints are forced here, so the loading text is on screen before
            // the long resetGame call.
            Scene.game.repaint();
            Scene.game.serviceRepaints();

            loading=false;
            resetGame();
            return;
        }

        // On game over any key returns to the menu, but only once the score has been inserted.
        if((gameState==4) & (Scene.game.keyState!=0) && !waitingResult)
        {
            Scene.game.keyState=0;
            Scene.game.display.setCurrent(Scene.game.mainMenu);
            exitRequested=true;
        }
        
        if(gameState==4 && waitingResult && (HighscoreCanvas.frameTime-dialogTime)>=1000L)
        {
            // The flag is cleared before insertion, so a throwing insertScore is not retried each
            // frame.
            waitingResult=false;
            try
            {
                int rank=Scene.game.insertScore(Player.score, difficulty, "", false);
                // Name entry is offered only for a ranked score in fixed-seed mode.
                if(rank!=-1 && seed==-1)
                {
                    Scene.game.showNameEntry(rank);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // The level ends when every pickup is collected or, on a bonus level, when 45 s have
        // passed since levelStartTime.
        if(gameState==2 && (player.pickupsCollected==floorCount || (bonusLevel && ((45000L-(HighscoreCanvas.frameTime-levelStartTime))<0L))))
        {
            SoundPlayer.stop(8);
            SoundPlayer.play(5, false);
            phaseStartTime=HighscoreCanvas.frameTime;
            gameState=3;
        }

        flushPending();

        if(exitRequested)
        {
            HighscoreCanvas.frameTime-=50L;
        }
        
        // Because of the else-if chain, a key that starts the next level from state 5 is not also
        // read as exit or minimap toggle.
        if(gameState==5 && Scene.game.keyState!=0)
        {
            gameState=6;
            startLevel();

        }
        else if((Scene.game.keyState&0x40)!=0)
        {
            Scene.game.keyState=0;
            Scene.game.display.setCurrent(Scene.game.mainMenu);
            exitRequested=true;
        }
        else if((Scene.game.keyState&0x1000)!=0)
        {
            Scene.game.keyState=0;
            showMinimap=!showMinimap;
        }

        if(gameState==3 && (HighscoreCanvas.frameTime-phaseStartTime)>=500L)
        {
            gameState=5;
            // Example: timeLimit 40000 and a finish 25000 ms after the start give a bonus of
            // 15000; a finish after the limit gives 0.
            bonus=Math.max(0, (int)((long)timeLimit-(phaseStartTime-levelStartTime)));

            if(bonusLevel)
            {
                bonus=0;
            }

            Player.score+=bonus;
            bonusShown=0;
            Scene.game.keyState=0;
        }

        // The ready screen ignores input for the first second, then any of key bits 2, 4, 8 or
        // 0x10 starts play and restarts the level clock.
        if(gameState==1 && (HighscoreCanvas.frameTime-levelStartTime)>1000L && ((Scene.game.keyState&8)!=0 || (Scene.game.keyState&0x10)!=0 || (Scene.game.keyState&4)!=0 || (Scene.game.keyState&2)!=0))
        {
            levelStartTime=HighscoreCanvas.frameTime;
            gameState=2;
        }

        if(!exitRequested)
        {
            for(int i=0; i<objects.size(); i++)
            {
                Actor actor=(Actor)objects.elementAt(i);
                // Each actor is ticked with the input it reports itself.
                actor.tick(actor.getInput());
            }

            // This test passes only when a frame lands exactly on a whole second of frameTime.
            if(gameState==2 && HighscoreCanvas.frameTime%1000L==0L)
            {
                needsFullRedraw=true;
            }

            // While playing, a power-up is spawned at the map centre every 13 s and removed after
            // 10 s.
            if(gameState==2 && (HighscoreCanvas.frameTime-lastSpawnTime)>=13000L)
            {
                if(powerUp!=null)
                {
                    powerUp.remove();
                    powerUp=null;
                }
                spawnPowerUp(centerCol, centerRow);
                lastSpawnTime=HighscoreCanvas.frameTime;
            }

            // A power-up lasts 10 s of the 13 s cycle, then it is removed.
            if((HighscoreCanvas.frameTime-lastSpawnTime)>=10000L && powerUp!=null)
            {
                powerUp.remove();
                powerUp=null;
            }
        }
        
        centerCamera(player);

        if(needsFullRedraw)
        {
            Scene.game.repaint();
        }
        else
        {
            // Without a full redraw only the play band between the two panels is repainted.
            Scene.game.repaint(0, topPanel.height, HighscoreCanvas.screenWidth, HighscoreCanvas.screenHeight-(bottomPanel.height+topPanel.height));
        }

        Scene.game.serviceRepaints();

    }

    
    public int randomRange(Random random, int min, int max)
    {
        // Result lies in min..max-1: (1, 5) gives 1, 2, 3 or 4. It needs max > min.
        return (Math.abs(random.nextInt())%(max-min))+min;
    }

    public void requestLoad()
    {
        loading=true;
    }

    public void resetGame()
    {
        // levelCount 0 makes the following startLevel produce level 1.
        instance.notStarted=true;
        currentPattern=-1;
        levelCount=0;
        Player.lives=3;
        Player.score=0;
        Player.heldPowerUp=-1;
        Player.nextExtraLifeScore=100000;
        startLevel();
    }

    public void startLevel()
    {
        this.reset();
        
        if(seed!=-1)
        {        
            // A new Random is seeded from seed, and seed is then advanced by its first number, so
            // each level gets a different layout.
            HighscoreCanvas.random=new Random(seed);        
            seed=(seed+HighscoreCanvas.random.nextInt());

            if(seed==-1)
            {
                // -1 means fixed-seed mode, so a chained seed that lands on -1 is replaced.
                seed=1231313;
            }
        }
        else
        {
            // The fixed seeds repeat every 35 levels.
            HighscoreCanvas.random=new Random(seeds[levelCount%seeds.length]);
        }
        
        levelCount++;
        // Example: level 1 at difficulty 0 gives 2, clamped up to 8; level 7 gives 14; level 5 at
        // difficulty 1 gives 30, the cap.
        levelWidth=Math.min(30,Math.max(8, (levelCount+difficultyOffsets[difficulty])*2));
        levelHeight=levelWidth;

        levelStartTime=HighscoreCanvas.frameTime;
        gameState=1;

        if(powerUp!=null)
        {
            powerUp=null;
        }

        exitRequested=false;
        needsFullRedraw=true;
        tileFrames=null;
        tileFrames=new Sprite[6];
        // Patterns cycle 0..4, so levels 5, 10, 15 and so on are bonus levels with a 14x14 grid.
        currentPattern=(levelCount-1)%5;

        bonusLevel=false;

        if(currentPattern==4)
        {
            bonusLevel=true;
        }

        if(bonusLevel)
        {
            levelHeight=14;
            levelWidth=14;
        }

        int frame=0;

        // Tile set is determined by the current pattern
        if(currentPattern!=lastPattern)
        {
            try
            {
                for(int i=0; i<tileFrames.length; i++)
                {
                    // Once i passes 2 the second argument stays 7 for frames 3..5.
                    if(i>2) 
                    {
                        frame=7;
                    }

                    // i % 3 picks one of three images per pattern, so frames i and i+3 come from
                    // the same file.
                    tileFrames[i]=new Sprite("tile."+currentPattern+"."+(i % 3)+".png", frame);
                }
            }

            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

        // Carving draws its numbers from HighscoreCanvas.random, seeded above, so the layout
        // follows the level seed.
        buildMap(levelWidth, levelHeight, System.currentTimeMillis());
        player=new Player(this, jerryFrames, 10);
        player.nextDir=0;
        player.lastScore=Player.score;

        player.moveDir=0;

        // buildMap already set these; they are set again from the final map size.
        centerCol=mapCols>>1;
        centerRow=mapRows>>1;

        doorX=centerCol*cellWidth;
        doorY=-cellHeight;
        lastSpawnTime=HighscoreCanvas.frameTime;
        player.placeAt(centerCol, centerRow);
        player.tick(0);

        enemies=new Vector();

        if((levelCount+difficultyOffsets[difficulty])>1 && !bonusLevel)
        {
            // Example: level 9 at difficulty 0 gives 9 / 4 = 2 chasers; level 2 gives 0, raised to
            // 1; the count never exceeds 10.
            int count=Math.max(1, Math.min(10, (levelCount+difficultyOffsets[difficulty])/4));

            for(int i=0; i<count; i++)
            {
                int col=mapCols>>1;
                // Chasers start stacked in the centre column above the map, at rows -3, -4 and so
                // on, before the door.
                int row=-(i+3);

                Chaser chaser=new Chaser(this, tomFrames, 10, col*cellWidth, row*cellHeight, 0);
                enemies.addElement(chaser);
                chaser.state = 2;
            }

        }

        // Example: 40 floor cells give 40000 ms; 10 give the 15000 minimum; 150 give the 99000
        // cap.
        timeLimit=Math.max(15000, Math.min(99000, floorCount*1000));

        int holeOffsetY=17;

        // The left pair sits one cell before column 0 and the right pair just after the last
        // column, both at mid-height of the map.
        int leftX=-cellWidth;
        int rightX=levelWidth*cellWidth;

        holes[1].posY=((levelHeight*cellHeight)>>1)+(-holeFrames[0].height)+holeOffsetY;
        holes[1].posX=isoX(leftX, holes[1].posY);

        holes[0].posY=holes[1].posY+5;
        // Holes 0 and 2 sit 8 px right of and 5 px below their partners 1 and 3.
        holes[0].posX=holes[1].posX+8;

        holes[3].posY=((levelHeight*cellHeight)>>1)+(-holeFrames[0].height)+holeOffsetY;
        holes[3].posX=isoX(rightX, holes[3].posY);


        holes[2].posY=holes[3].posY+5;
        holes[2].posX=holes[3].posX+8;
        // Cleared last, once everything paint reads has been set.
        notStarted=false;
        SoundPlayer.play(8, true);
    }

    public void buildMap(int width, int height, long mapSeed)
    {

        map=null;
        // Each level gets a fresh array; width becomes the column count.
        map=new byte[width][height];

        mapCols=map.length;
        mapRows=map[0].length;

        mapPixelWidth=mapCols*mapStepX;
        // The extra half cell of height is included in mapPixelHeight.
        mapPixelHeight=(mapRows*cellHeight)+(cellHeight>>1);
        isoOffset=(mapRows*(cellHeight>>1));

        for(int x=0; x<mapCols; x++)
        {
            for(int y=0; y<mapRows; y++)
            {
                // Every cell starts closed; carving opens the rest.
                map[x][y]=1;
            }
        }

        centerCol=mapCols>>1;
        centerRow=mapRows>>1;

        reset();
        floorCount=0;
        needsFullRedraw=true;
        setTile(centerCol, centerRow, 0);

        // The whole middle row is opened with tile 0, which adds nothing to floorCount.
        for(int x=0; x<mapCols; x++)
        {
            map[x][mapRows>>1]=0;
        }

        if(!bonusLevel)
        {
            // On normal levels the centre column is opened from the top edge down to the centre,
            // joining the door to the middle row.
            for(int y=0; y<(mapRows>>1); y++)
            {
                map[mapCols>>1][y]=0;
            }

            // Each corridor takes half the cell count plus 10 steps. The first four start at the
            // centre heading up, down, left and right; the fifth starts at the right end of the
            // middle row.
            carveCorridor(HighscoreCanvas.random, 2, centerCol, centerRow, ((mapCols*mapRows)/2)+10, 1, 5);
            carveCorridor(HighscoreCanvas.random, 1, centerCol, centerRow, ((mapCols*mapRows)/2)+10, 1, 2);
            carveCorridor(HighscoreCanvas.random, 3, centerCol, centerRow, ((mapCols*mapRows)/2)+10, 3, 6);
            carveCorridor(HighscoreCanvas.random, 0, centerCol, centerRow, ((mapCols*mapRows)/2)+10, 3, 6);
            carveCorridor(HighscoreCanvas.random, 0, mapCols-1, mapRows>>1, ((mapCols*mapRows)/2)+10, 3, 6);
        }
        else
        {
            for(int x=0; x<mapCols; x++)
            {
                for(int y=0; y<mapRows; y++)
                {
                    // Cells with an even row or an even column become floor, so the odd-odd cells
                    // stay as they were. On 14x14 that is 196 - 49 = 147 floor cells, and it
                    // overwrites the odd cells of the middle row that were set to 0.
                    if(y%2==0 || x%2==0)
                    {
                        map[x][y]=2;
                        floorCount++;
                    }
                }
            }
        }
    }

    /**
     * Random walk from (x,y): each step scores the four neighbours and moves to the best. It walks
     * at least steps moves, then keeps walking until the cell it ends on has two or more open
     * neighbours.
     */
    public void carveCorridor(Random random, int dir, int x, int y, int steps, int minRun, int maxRun)
    {
        int runLength=0;
        int runTarget=randomRange(random, minRun, maxRun);
        int stepCount=0;
        int lastDir=0;
        int tile=0;
        boolean done=false;
        do
        {
            // after a run of the chosen length, pick a new preferred direction
            if(runLength==runTarget)
            {
                runLength=0;
                runTarget=randomRange(random, minRun, maxRun);
                // The new preferred direction must differ from the last direction moved;
                // directions are 0 up, 1 down, 2 right and 3 left.
                while(dir==lastDir)
                {
                    dir=Math.abs(random.nextInt())%4;
                }
            }
            int scores[]=new int[4];
            scores[0]=scoreCell(x, y-1);
            scores[1]=scoreCell(x, y+1);
            scores[2]=scoreCell(x+1, y);
            scores[3]=scoreCell(x-1, y);
            // The preferred direction gets +50, and only a strictly higher score replaces it, so
            // ties go to the preferred side. A closed preferred cell scores 150 against 100 for
            // another closed cell, but a 2x2 penalty drops it to -50.
            scores[dir]+=50;
            int best=dir;
            int bestScore=scores[best];
            for(int i=0; i<scores.length; i++)
            {
                if(scores[i]>bestScore)
                {
                    best=i;
                    bestScore=scores[i];
                }
            }

            int dx=0;
            int dy=0;
            switch(best)
            {
                case 0:
                    dy=-1;
                    break;

                case 1:
                    dy=1;
                    break;

                case 2:
                    dx=1;
                    break;

                case 3:
                    dx=-1;
                    break;
            }
            if(lastDir!=best)
            {
                // The tile to lay is drawn again, 0 or 2 with equal odds, only when the direction
                // changes, so each straight run uses one tile code.
                tile=Math.abs(random.nextInt())%2==0?0:2;
            }
            runLength++;
            lastDir=best;
            x+=dx;
            y+=dy;
            int savedTile=tile;
            // The top cell of the centre column is always written as tile 0, and the saved tile is
            // restored for the next step.
            if(x==mapCols>>1 && y==0)
            {
                tile=0;
            }
            // Only cells where isOpen is false (tile 1) are written, so floorCount counts each
            // new tile 2 once; off-map steps are dropped by setTile.
            if(!isOpen(x, y))
            {
                if(tile==2)
                {
                    floorCount++;
                }
                setTile(x, y, tile);
            }
            tile=savedTile;
            // The pre-increment makes the walk end its required part after exactly steps moves.
            if(++stepCount==steps)
            {
                done=true;
            }
        }
        while(!done || openNeighbors(x, y)<=1);

    }

    /**
     * Counts open cells among the four neighbours, 0..4, with off-map cells counted as closed.
     */
    public int openNeighbors(int x, int y)
    {
        int count=0;
        if(isOpen(x-1, y))
        {
            count++;
        }
        if(isOpen(x+1, y))
        {
            count++;
        }
        if(isOpen(x, y+1))
        {
            count++;
        }
        if(isOpen(x, y-1))
        {
            count++;
        }
        return count;
    }

    /**
     * Scores a candidate cell: -1000 if off the map, +100 if still closed, and -200 for each of
     * the two dx passes that finds an all-open 2x2 square once the cell is opened, so the lowest
     * is -1400.
     */
    private int scoreCell(int x, int y)
    {
        int score=0;
        if(x<0 || x>=mapCols || y<0 || y>=mapRows)
        {
            score-=1000;
        }
        if(tileOrMinusOne(x, y)==1)
        {
            score+=100;
        }
        int previous=tileOrMinusOne(x, y);
        // The cell is opened for the check and then restored; for an off-map cell both writes are
        // dropped by setTile.
        setTile(x, y, 0);
        // penalise cells that would open up a 2x2 block
        for(int dx=-1; dx<1; dx++)
        {
            for(int dy=-1; dy<1; dy++)
            {
                if(isOpen(x+dx+1, y+dy+1) && isOpen(x+dx, y+dy+1) && isOpen(x+dx+1, y+dy) && isOpen(x+dx, y+dy))
                {
                    score-=200;
                    break;
                }
            }

        }

        setTile(x, y, previous);
        return score;
    }

    /**
     * Draws the cells around the player row by row, shearing each with the same formula as isoX.
     * Cells outside the play area are skipped, and the tile frame is chosen by map code plus
     * tileSet.
     */
    public void drawMap(Graphics graphics)
    {
        int panelsHeight=0;
        int sideWidth=0;
        sideWidth=HighscoreCanvas.screenWidth==176?leftPanel.width*2:0;
        int startCol=player.tileX-((HighscoreCanvas.screenWidth-sideWidth)>>1)/cellWidth-2;
        panelsHeight = topPanel.height + bottomPanel.height;
        // At a screen height of 65 the panels are left out when centring rows on the player.
        int startRow=player.tileY-((HighscoreCanvas.screenHeight-((HighscoreCanvas.screenHeight==65?0:panelsHeight)))>>1)/cellHeight-1;

        if(HighscoreCanvas.screenHeight==65)
        {
            startRow -= 1;
        }

        int endCol=startCol+((HighscoreCanvas.screenWidth-sideWidth)/cellWidth)+3;
        int endRow=startRow+((HighscoreCanvas.screenHeight-panelsHeight)/cellHeight)+3;

        if(HighscoreCanvas.screenWidth==176)
        {
            startCol-=1;
        }

        // When the player's column is off the map, the column range is widened to 4 more on the
        // left and 2 more on the right.
        if(player.tileX<0 || player.tileX>=mapCols)
        {
            startCol-=4;
            endCol+=2;
        }

        int rowX=startCol*cellWidth;

        int screenX=0;
        int rowY=startRow*cellHeight;
        int screenY=0;

        int yShift=0;
        int xShift=0;
        int tileSet=0;

        if(gameState!=2 || (hintShown && tileFrames.length>3))
        {
            // Frames 3..5 are used outside play, or while hintShown is set and the alternate set
            // exists.
            tileSet+=3;
        }

        for(int row=startRow; row<endRow; row++)
        {
            // widen the drawn range on the first rows to cover the isometric edges
            if(row==startRow)
            {
                rowX-=cellWidth;
                startCol--;
                endCol--;
            }
            if(row==startRow+1)
            {
                endCol++;
            }
            if(row==startRow+6 || row==startRow+2)
            {
                rowX+=cellWidth;
                startCol++;
                endCol++;
            }
            if(row==startRow+4)
            {
                endCol++;
            }
            if(row==startRow+6)
            {
                endCol--;
            }
            int x=rowX;
            for(int col=startCol; col<endCol; col++)
            {
                drawCount++;
                screenX=(x-(rowY>>1))+isoOffset;
                screenY=rowY;

                // Rows above -1 are never drawn; row -1 is kept for the door cell.
                if(row<-1)
                {
                    break;
                }

                byte num;

                if(col < 0 || col >= mapCols || row < 0 || row >= mapRows)
                {
                    // Off the map, the cell above the centre column (except on bonus levels) and
                    // the whole middle row extended past both edges draw as tile 0; everything
                    // else draws as tile 1.
                    if((row == -1 && col == mapCols >> 1 && !bonusLevel) || row == mapRows >> 1)
                    {
                        num = 0;
                    }
                    else
                    {
                        num = 1;
                    }
                }
                else
                {
                    num = map[col][row];
                }

                // A tile is drawn only if any part of it can fall inside the play area: side
                // panels, the top panel (except at height 65) and half the bottom panel are left
                // out.
                if(screenX+camX+xShift>-tileFrames[num+tileSet].width+(sideWidth>>1) &&
                                screenX+camX+xShift<=HighscoreCanvas.screenWidth-(sideWidth>>1) &&
                                screenY+camY+yShift>(-tileFrames[num+tileSet].height)+
                                (HighscoreCanvas.screenHeight==65?0:topPanel.height) &&
                                screenY+camY+yShift<=HighscoreCanvas.screenHeight-(bottomPanel.height>>1))
                {
                    tileFrames[num+tileSet].draw(graphics, screenX+camX+xShift, screenY+camY+yShift, 0);
                }
                x+=cellWidth;
            }

            rowY+=cellHeight;
        }
    }

    /**
     * 20x20 box at the top-left of the play area, one pixel per cell. The player dot is fixed at
     * its centre, and a chaser is shown only when it is fewer than 10 cells away on both axes.
     */
    public void drawMinimap(Graphics graphics)
    {
        int MINIMAP_WIDTH = 20;
        int MINIMAP_HEIGHT = 20;

        short yOffset=topPanel.height;
        short xOffset=HighscoreCanvas.screenWidth==176?leftPanel.width:0;

        int oxMM=xOffset+(MINIMAP_WIDTH>>1);
        int oyMM=yOffset+(MINIMAP_HEIGHT>>1);

        graphics.setColor(0x3300);
        // The outline is drawn on the same origin, so it extends one pixel past the filled box on
        // the right and bottom.
        graphics.fillRect(xOffset, yOffset, MINIMAP_WIDTH, MINIMAP_HEIGHT);
        graphics.setColor(0x8800);
        graphics.drawRect(xOffset, yOffset, MINIMAP_WIDTH, MINIMAP_HEIGHT);

        //draw player location
        graphics.fillRect(oxMM, oyMM, 2, 2);

        for(int i=0; i<enemies.size(); i++)
        {
            Chaser tom=(Chaser)enemies.elementAt(i);
            int ex=tom.cellX-player.tileX;
            int ey=tom.cellY-player.tileY;

            if(Math.abs(ex)<(MINIMAP_WIDTH>>1) && Math.abs(ey)<(MINIMAP_HEIGHT>>1))
            {
                graphics.setColor(0xAA0000);
                graphics.fillRect(oxMM+ex, oyMM+ey, 2, 2);
            }
        }
    }

    public void paint(Graphics graphics)
    {
        if(loading)
        {
            graphics.setColor(0x960014);
            graphics.fillRect(0, 0, HighscoreCanvas.screenWidth, HighscoreCanvas.screenHeight);
            graphics.setColor(0xffffff);
            // String 16 of StringTable is drawn centred on the loading screen.
            graphics.drawString(StringTable.getString(16), HighscoreCanvas.screenWidth>>1, (HighscoreCanvas.screenHeight>>1)-5,
                                Graphics.TOP|Graphics.HCENTER);
            return;
        }

        if(notStarted)
        {
            return;
        }

        short xOff=HighscoreCanvas.screenWidth==176?leftPanel.width:0;
        short yOff=topPanel.height;
        short yOff2=bottomPanel.height;

        // The clip keeps map drawing out of the panels; the full-redraw branch widens it again.
        graphics.setClip(xOff, yOff, HighscoreCanvas.screenWidth-(xOff<<1), HighscoreCanvas.screenHeight-(yOff2+yOff));

        int bgColor=levelColors[currentPattern];

        if(gameState!=2 || hintShown)
        {
            bgColor=0xa2a2a2;
        }

        graphics.setColor(bgColor);

        // The background is filled only while the player's column is on the map.
        if(player.tileX>=0 && player.tileX<mapCols)
        {
            graphics.fillRect(0, yOff, HighscoreCanvas.screenWidth, HighscoreCanvas.screenHeight-(yOff2+yOff));
        }

        drawMap(graphics);

        int doorFrame=0;

        // The door shows frame 1 while any chaser is in state 2, the state chasers are given when
        // created.
        for(int m=0; m<enemies.size(); m++)
        {
            if(((Chaser)enemies.elementAt(m)).state==2)
            {
                doorFrame=1;
                break;
            }
        }

        if(!bonusLevel)
        {
            doorFrames[doorFrame].draw(graphics, camX+isoX(doorX, doorY)+(doorFrames[0].width>>1)-3, camY+doorY-doorFrames[0].height+8, 0);
        }

        holes[0].draw(graphics, camX, camY);
        holes[2].draw(graphics, camX, camY);

        // Holes 1 and 3 are drawn after the shared sprites, so actors pass behind them.
        Scene.game.paintSprites(graphics, camX, camY);
        
        holes[1].draw(graphics, camX, camY);
        holes[3].draw(graphics, camX, camY);

        if(bonusLevel && gameState==2)
        {
            // Seconds left of the 45 s bonus round, by integer division of the remaining
            // milliseconds.
            HighscoreCanvas.drawText(graphics, digitFrames, ""+((45000L-(HighscoreCanvas.frameTime-levelStartTime))/1000L),
                            HighscoreCanvas.screenWidth>>1, (HighscoreCanvas.screenHeight>>1)-25, Graphics.HCENTER|Graphics.VCENTER);
        }

        switch(gameState)
        {
            case 1:
                readyImage.draw(graphics, (HighscoreCanvas.screenWidth>>1)-(readyImage.width>>1),
                                (HighscoreCanvas.screenHeight>>1)-(readyImage.height>>1), 0);
                break;

            case 2:

                // deathState 1 shows the remaining lives in place of the minimap.
                if(player.deathState==1)
                {
                    int textX=(HighscoreCanvas.screenWidth>>1)-(livesLeftIcon.width>>1)-10;
                    livesLeftIcon.draw(graphics, textX,
                                       (HighscoreCanvas.screenHeight>>1)-(livesLeftIcon.height>>1), 0);

                    HighscoreCanvas.drawText(graphics, digitFrames, ""+Player.lives, textX+livesLeftIcon.width+3,
                                    HighscoreCanvas.screenHeight>>1, Graphics.VCENTER|Graphics.LEFT);
                }
                else if(showMinimap)
                {
                    drawMinimap(graphics);
                }

                break;

            case 4:
                gameOverImage.draw(graphics, (HighscoreCanvas.screenWidth>>1)-(gameOverImage.width>>1),
                                   (HighscoreCanvas.screenHeight>>1)-(gameOverImage.height>>1), 0);
                break;

            case 5:
                Sprite.setColor(graphics, 0x80960014);

                int mainAreaWidth=HighscoreCanvas.screenWidth-(HighscoreCanvas.screenWidth==176?leftPanel.width*2:0);
                int boxHeight=0;
                int boxY=0;
                int boxX=0;
                boxHeight=30;
                // The box is 2 px narrower than the play area at width 96 and 10 px narrower
                // otherwise.
                mainAreaWidth=mainAreaWidth-(HighscoreCanvas.screenWidth==96?2:10);
                boxY=(HighscoreCanvas.screenHeight>>1)-(boxHeight>>1);
                boxX=(HighscoreCanvas.screenWidth>>1)-(mainAreaWidth>>1);
                graphics.fillRect(boxX, boxY, mainAreaWidth, boxHeight);
                graphics.setColor(0x0);

                graphics.drawRect(boxX, boxY, mainAreaWidth, boxHeight);
                // The count rises 500 per paint and then stops at bonus: a bonus of 1800 shows
                // 500, 1000, 1500 and then 1800.
                bonusShown=Math.min(bonus, bonusShown+500);
                levelCompleteImage.draw(graphics,
                                        boxX+(mainAreaWidth>>1)-(levelCompleteImage.width>>1), boxY+3,0);

                timeIcon.draw(graphics, (HighscoreCanvas.screenWidth>>1)+20-bonusIcon.width-timeIcon.width-7,
                              boxY+boxHeight-2-bonusIcon.height,0);

                bonusIcon.draw(graphics, (HighscoreCanvas.screenWidth>>1)+16-bonusIcon.width,
                               boxY+boxHeight-2-bonusIcon.height,0);

                HighscoreCanvas.drawText(graphics, digitFrames, ""+bonusShown,
                                (HighscoreCanvas.screenWidth>>1)+20, boxY+boxHeight-2, Graphics.BOTTOM|Graphics.LEFT);

                break;

            default:
                break;
        }

        // The panels and HUD are drawn only on a full redraw; on other frames the clip keeps them
        // untouched.
        if(needsFullRedraw)
        {
            needsFullRedraw=false;
            graphics.setClip(0, 0, HighscoreCanvas.screenWidth, HighscoreCanvas.screenHeight);

            if(HighscoreCanvas.screenWidth==176)
            {
                leftPanel.draw(graphics, 0, topPanel.height, 0);
                rightPanel.draw(graphics, (HighscoreCanvas.screenWidth-rightPanel.width), topPanel.height, 0);
            }

            topPanel.draw(graphics, 0, 0, 0);

            if(HighscoreCanvas.screenWidth==176)
            {
                HighscoreCanvas.drawText(graphics, digitFrames, ""+Player.score, 80, 28, Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                HighscoreCanvas.drawText(graphics, digitFrames, ""+Player.score, ((HighscoreCanvas.screenWidth-2)-cornerIcon.width), 2, Graphics.TOP|Graphics.RIGHT);
            }

            int levelX=2;
            int levelY=2;

            if(HighscoreCanvas.screenWidth==176)
            {
                levelX=80;
                levelY=12;
            }

            if(bonusLevel)
            {
                bonusIcon.draw(graphics, levelX, levelY, 0);
            }
            else
            {
                levelIcon.draw(graphics, levelX, levelY, 0);
                HighscoreCanvas.drawText(graphics, digitFrames, ""+levelCount,
                                (levelX+levelIcon.width+2), levelY, Graphics.TOP|Graphics.LEFT);
            }

            bottomPanel.draw(graphics, 0, HighscoreCanvas.screenHeight-bottomPanel.height, 0);

            int weaponX=HighscoreCanvas.screenWidth-weaponFrames[0].width;
            int weaponY=0;

            if(HighscoreCanvas.screenWidth!=176)
            {
                cornerIcon.draw(graphics, HighscoreCanvas.screenWidth-cornerIcon.width, 0, 0);
            }
            else
            {
                weaponX=140;
                weaponY=19;
            }

            if(Player.heldPowerUp!=-1)
            {
                // The held power-up is shown by the first entry of its Effect.animFrames row.
                weaponFrames[Effect.animFrames[Player.heldPowerUp][0]].draw(graphics, weaponX, weaponY, 0);
            }

            int cheeseX=2+(HighscoreCanvas.screenWidth==176?leftPanel.width:0);
            int barY=HighscoreCanvas.screenHeight-(bottomPanel.height>>1);
            int barIconY=barY;
            cheeseIcon.draw(graphics, cheeseX,barIconY-(cheeseIcon.height>>1), 0);
            // Shown as collected/total, for example 12/40.
            HighscoreCanvas.drawText(graphics, digitFrames, ""+player.pickupsCollected+"/"+floorCount,
                            (cheeseX+cheeseIcon.width+2), barY, Graphics.VCENTER|Graphics.LEFT);

            int livesX=(HighscoreCanvas.screenWidth-jerryLifeIcon.width-10)-
                            (HighscoreCanvas.screenWidth==176?leftPanel.width:0);

            jerryLifeIcon.draw(graphics, livesX, barIconY-(jerryLifeIcon.height>>1), 0);
            HighscoreCanvas.drawText(graphics, digitFrames, ""+Player.lives, livesX+jerryLifeIcon.width+2, barY,
                            Graphics.VCENTER|Graphics.LEFT);


            if(!bonusLevel)
            {
                // Whole seconds left on the level clock, floored at 0.
                HighscoreCanvas.drawText(graphics, digitFrames, ""+(Math.max(0L, (long)timeLimit-(HighscoreCanvas.frameTime-levelStartTime))/1000L),
                                (HighscoreCanvas.screenWidth>>1)+clockIcon.width+4, barY, Graphics.VCENTER|Graphics.LEFT);

                clockIcon.draw(graphics, HighscoreCanvas.screenWidth>>1, barY-(clockIcon.height>>1), 0);
            }
        }
    }

    static
    {
        // Thirty-five fixed seeds, 1 to 35, one per level in order.
        seeds=new long[] {1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L,
                                     16L, 17L, 18L, 19L, 20L, 21L, 22L, 23L, 24L, 25L, 26L, 27L, 28L, 29L, 30L, 31L, 32L, 33L, 34L, 35L};

        // Fixed-seed mode is the default.
        seed=-1;

        levelColors=new int[] {0xf0c567, 0x38b7a4, 0x38b7a4, 0xf0c567, 0x8dcff4};

        difficultyOffsets=new int[] {0, 10, 20};

        // The minimap starts switched on.
        showMinimap=true;
    }
}
