package brarifen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import unnamed.CarSet;
import unnamed.RaceCanvas;
import unnamed.SoundManager;
import unnamed.TextRenderer;

public class BrariFen extends MIDlet implements Runnable
{
    // globals
    public Display display;
    public RaceCanvas canvas;
    public TextRenderer textRenderer;
    public SoundManager soundPlayer;
    public Thread gameThread = null;
    public boolean running = false;

    public int slotCount = 6;
    /**
     * Field initializers run top to bottom, so these arrays take slotCount's value at
     * construction; changing slotCount later does not resize them.
     */
    public int levelHeights[] = new int[slotCount], levelWidths[] = new int[slotCount], layerCounts[] = new int[slotCount];
    /**
     * Indexed [level][layer][column][row].
     */
    public byte mapData[][][][] = new byte[slotCount][][][];

    /**
     * tileShift must stay log2 of tileSize (32 = 1 << 5), because pixel-to-tile conversion shifts
     * instead of dividing.
     */
    public int tileSize = 32, halfTileSize = 16, tileShift = 5;
    public int rowStart[] = new int[slotCount];
    // target area bounds, in tiles
    public int rowEnd[] = new int[slotCount], colStart[] = new int[slotCount], colEnd[] = new int[slotCount];
    public int letterRows[] = new int[5], letterCols[] = new int[5];

    /**
     * One row per level, matching slotCount. The values are layer-0 tile ids.
     */
    public int hazardTileIds[][] = {new int[0], new int[0], {5, 6, 7, 14, 15}, new int[0], {2, 3, 4, 5, 8, 15, 18, 19, 20, 21, 23, 27}, new int[0]};
    public int collisionMargin = 10;
    public int blockedTiles[][] = {{1, 4, 5, 8}, {1, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17}, {1, 10, 16}, {5, 7, 8}, {1, 9, 11, 12, 13, 14, 16, 17, 24, 26, 28, 29, 30}, {3, 9, 10, 13, 14, 17, 19, 20}};
    /** current level, starting at 1 */
    public int currentLevel, currentSlot = -1;
    public boolean effectActive;

    public int effectX, effectY, effectFramesLeft;

    public int crashMultiplierMax = 8192, crashDivisor = 128, crashMultiplierHalf = 64, crashMultiplierQuarter = 32, hitDirY, hitDirX;

    public long frameDelay = 300, lastRedrawTime;

    public int carSpriteBase = 80;
    /** number of car models */
    public int carModelCount = 8;
    public int carHalfLength;
    public int carHalfWidth;
    public int carQuarterLength;
    public int tileSheetSlot = 32;
    /**
     * Indexed by countdownStep in drawStartLight, which must be 0..4. Each entry is a frame 0..2 for
     * one of the three start lights.
     */
    public int[][] stepPatterns = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {2, 2, 2}};
    public int countdownStepCount = 5;
    public boolean inCountdown;
    public int countdownStepMs = 1200;
    public int countdownStep;
    public long lastStamp;
    public int trailCount;
    public int hitCount;
    /** whether a timed message is on screen */
    public boolean promptVisible;
    /** time the current message was shown */
    public long timerStart;
    /** how long a message stays on screen, in ms */
    public long timerDuration = 3000L;
    public long timerStep = 100L;
    public long lastTickTime;
    /**
     * Instance initializers run in textual order, so carSlots must stay above the arrays sized
     * from it. Moved below them, they would be created with length 0.
     */
    public int carSlots = 6;
    public int[] carPosX = new int[carSlots];
    public int[] carPosY = new int[carSlots];
    public int[] carFacingFrames = new int[carSlots];
    public boolean[] carMovingUp = new boolean[carSlots];
    /** each NPC car's model */
    public int[] carTypes = new int[carSlots];
    public int moveX;
    public int moveY;
    public int playerDx;
    public int playerDy;
    public int accelX;
    public int accelY;
    public int heading;
    public int turnRate;
    public int baseThrust;
    public int sideSlipLevel;
    public int thrust;
    public int fullThrust;
    public int baseDistance;
    public int baseGrip;
    public int hazardGrip;
    public int halfDistance;
    public int traction;
    public int shiftBits;
    public int frameRate;
    public int carScreenX;
    public int carScreenY;
    public int fullSpeedSq;
    public int carCondition;
    public boolean bonusActive;
    public long bonusTime;
    public boolean descentPhase;
    public int descentStep;
    public long blinkStartTime;
    public boolean blinkOn;
    public int dragCoefficient = 12;
    public int minForceSpeedSq = 100;
    public int speedGauge;
    public int arrowDir;
    public int arrowX;
    public int arrowY;
    public boolean[] collected = new boolean[5];
    public int firstVisibleRow;
    public int lastVisibleRow;
    public int firstVisibleCol;
    public int lastVisibleCol;
    public boolean wrapMap = true;
    public long activatedAt;
    public long activeDuration = 150L;
    public int[] shakeOffsetsX = {0, 5, 10};
    public int[] shakeOffsetsY = {0, -5, -10};
    public int keyItemFrame;
    public int animFrame;
    public int particleCount = 10;
    public int[] particleX = new int[particleCount];
    //position of starting point on segment A
    public int[] particleY = new int[particleCount];
    public int[] particleX2 = new int[particleCount];
    //position of ending point on segment B
    public int[] particleY2 = new int[particleCount];
    /**
     * Dividing by particleCount spreads the fade over the ring: 10 entries give 2841.
     */
    public int particleFadeRed = 28416 / particleCount;
    public int particleFadeGreen = 28416 / particleCount;
    public int particleFadeBlue = 28416 / particleCount;
    public int trailIndex;
    public boolean particlesActive;
    public int effectHalfW;
    public int effectHalfH;
    public int smokeHalfWidth;
    public int smokeHalfHeight;
    /**
     * tire smoke puffs
     */
    public int smokeCount = 3;
    public int[] smokeX = new int[smokeCount];
    public int[] smokeY = new int[smokeCount];
    public int[] smokeFrame = new int[smokeCount];
    public int[] skidOffsets = {1, 2, 1, 0, -1};
    public int smokeIndex;
    public boolean skidActive;
    public long skidIntervalMs = 200L;
    //ms between updates
    public long lastSkidTime;
    public int borderStyle = 0;
    public int gaugeSprite = 4;
    public int gaugeWidth;
    public int menuBottomY;
    public int carStartX;
    public int carEndX;
    /**
     * One entry per car model (model in loadRaceAssets), which also picks the row of pieceCols and
     * pieceRows, so all four tables must stay the same length.
     */
    public int[] carSpriteOffsetX = {118, 121, 106, 120};
    public int[] carSpriteOffsetY = {35, 36, 36, 36};
    public int[][][] pieceOffsets = {{{4, 7}, {1, 10}, {18, 0}, {19, 10}, {40, 0}, {57, 10}, {78, 8}, {98, 12}},
            {{2, 1}, {0, 13}, {28, 0}, {14, 12}, {52, 0}, {52, 12}, {86, 10}, {106, 13}},
            {{4, 1}, {1, 13}, {20, 0}, {7, 13}, {42, 0}, {42, 13}, {76, 11}, {96, 15}},
            {{4, 0}, {0, 13}, {32, 0}, {18, 13}, {56, 0}, {53, 13}, {87, 11}, {107, 14}}};
    public int[][] pieceCols = {{2, 2, 2, 2, 2, 2, 2, 2}, {2, 2, 2, 2, 2, 2, 2, 2}, {1, 3, 2, 2, 2, 1, 2, 2},
            {1, 2, 2, 2, 2, 1, 2, 2}};
    public int[][] pieceRows = {{1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1}};
    public int[] pieceImageIds = {70, 71, 72, 73, 74, 75, 76, 77};
    public int[] debrisImageIds = {78, 78, 79, 79, 79, 79};
    public int needleAngle;
    public CarSet carSet = null;
    public boolean gameOver;
    public boolean tipLinesReady;
    // round statistics
    public int topSpeed;
    public int percentage;
    public int roundScore;
    public int totalScore;
    public int[] carTopSpeeds = {190, 180, 165, 140, 175, 210, 180, 175};
    public int[] carHandling = {5, 8, 5, 2, 9, 10, 2, 9};
    /** set when the player quits the race or championship */
    public boolean aborted = false;
    /** attempts left in the current round */
    public int attemptsLeft;
    public int secondsLeft;
    public int loadingPercent;
    public int menuPageCount = 6;
    /**
     * Each count equals the length of the matching row in menuItemTexts.
     */
    public int[] menuItemCounts = {5, 3, 3, 2, 2, 3};
    /**
     * Each row must have menuItemCounts entries. Entry 0 must be a label, because playMenu selects it
     * first. The -1 positions must match the cases handled in drawMenuItemValue.
     */
    public int[][] menuItemTexts = {{0, 1, 12, 2, 3}, {5, 6, 20}, {14, 15, -1}, {16, -1}, {21, -1}, {1, 2, 24}};
    /** y position of each item, per menu */
    public int[][] menuItemY = new int[menuPageCount][];
    /** x position of each item, per menu (slides in from the sides) */
    public int[][] menuItemX = new int[menuPageCount][];
    public int[] decorX;
    /** the menu currently shown */
    public int currentMenu;
    public int[] menuSelection = new int[menuPageCount];
    // strings
    public String[] texts = null;
    /** index where the car name strings start (two per car) */
    public int carTextStart = 32;
    public int carCount = 8;
    public int carTextCount = 2 * carCount;
    /** index where the level description strings start */
    public int trackNamesIndex = carTextStart + carTextCount;
    /**
     * Text indices follow on from one another: 32 + 16 = 48 for cars, then 48 + 5 = 53 for hints,
     * 69 for crash results, 72 for credits, 82 for messages, 89 for scores and 94 for the tutorial
     * texts.
     */
    public int hintTextBase = trackNamesIndex + slotCount - 1;
    public int hintTextCount = 16;
    public int crashTextBase = hintTextBase + hintTextCount;
    public int crashTextCount = 3;
    /** index where the message strings start */
    public int messageLabelBase = crashTextBase + crashTextCount;
    public int creditsTextCount = 10;
    public int carSelectTipsIndex = messageLabelBase + creditsTextCount;
    public int carSelectTipsCount = 7;
    /**
     * Each index is the previous block's start plus its count, so the blocks sit back to back in
     * texts; fields initialise in declaration order, so carSelectTipsCount must stay above this
     * line or it reads 0.
     */
    public int trackTipsIndex = carSelectTipsIndex + carSelectTipsCount;
    public int scoreTextCount = 5;
    public int tutorialTextBase = trackTipsIndex + scoreTextCount;
    public int tutorialTextCount = 9;
    public boolean[] hintShown = new boolean[hintTextCount];
    /** vertical gap between menu items */
    public int itemGap = 12;
    /** height of a menu item box */
    public int menuItemHeight;
    public byte[] paletteData = new byte[768];
    public byte[] paletteTarget = new byte[768];
    /** sound played while entering a name */
    public int menuMusicId = 1;
    public int soundEngine = 2;
    /** index of the laugh sound */
    public int soundLaugh = 3;
    /**
     * These also serve as sound slot numbers 1 to 6, shared with soundLaugh 3; each loaded
     * sound needs its own slot.
     */
    public int soundCarPass = 4;
    public int soundHighCrash = 5;
    public int soundLowCrash = 6;
    public int birilliWidth;
    public int birilliHalfHeight;
    public int iconSize;
    public int keyItemFrameWidth;
    public int keyItemHeight;
    public int integraFrameWidth;
    public int integraHalfHeight;
    public int integraFrame;
    public int ominiFrameWidth;
    public int ominiHeight;
    public int avatarHalfWidth;
    public int gridStepX = 25;
    public int gridStepY = 25;
    // dot grid pulse
    public int pulseMax = 5;
    /** diameter of the background dots, in pixels */
    public int dotSize = 1;
    public long pulseInterval = 1200L;
    public long pulseCooldown = 300L;
    public int avatarHalfHeight;
    // menu item colors
    public int blinkState;
    // selection arrows
    public int arrowStepCount = 6;
    /** sprite frame for each animation step */
    public int[] arrowFrames = {0, 1, 2, 3, 2, 1};
    public int arrowWidth;
    public int arrowHalfHeight;
    public int arrowStep;
    // gradient
    public int gradientRed;
    public int gradientGreen;
    public int gradientBlue;
    public int rdelta;
    public int gdelta;
    public int bdelta;
    // intro dots
    public int introDotX;
    public int introDotY;
    /** bounces left before the intro goes on */
    public int bounceCount;
    public int introDotDirection;
    /** distance between the two dots */
    public int introDotGap;
    public int introDotSize;
    // high scores
    public int inputLength;
    /** max allowed player name length */
    public int maxInputLength = 6;
    /** point in the name array where a new name should be inserted */
    public int highScoreIndex;
    /** number of high scores kept */
    public int highScoreCount = 10;
    /** high scores player names */
    public String[] highScoreNames = new String[highScoreCount];
    /** high scores points */
    public int[] highScores = new int[highScoreCount];
    /** rms settings (and high score) store name */
    public String recordStoreName = "trash";
    public int recordSize = 2048;
    public int recordId;
    /** read position in a loaded record */
    public int readOffset = 0;
    public boolean layoutSettled;
    public long blinkInterval = 200L;
    public long lastBlinkTime;
    public boolean showMarkers;
    public int carViewHalfWidth;
    public int carViewHalfHeight;
    public int carViewLeft;
    public int carViewTop;
    public int carFrameCount = 16;
    public int carFrame = 0;
    public long carFrameInterval = 200L;
    public long lastCarFrameTime;
    public int markerCount = 3;
    // marker positions per car, marker and preview frame as {x, y}; -1 means none
    public short[][][][] markerPoints = new short[carCount][markerCount][16][2];
    /** the player's car, 0..7 */
    public int selectedCar;
    public int carNameX;
    public int carNameY;
    public int carInfoY;
    public int boxHalfWidth;
    public int boxHalfHeight;
    public int carIconX;
    public int carIconY;
    public int carViewClipLeft;
    public int carViewClipTop;
    public int carViewClipRight;
    public int carViewClipBottom;
    public int trackPreviewX;
    public boolean trackPreviewScrollRight;
    public boolean trackPreviewVisible;
    public int trackViewClipLeft;
    public int trackViewClipTop;
    public int trackViewClipRight;
    public int trackViewClipBottom;
    public int tipClipLeft;
    public int tipClipRight;
    public int tipClipTop;
    public int tipClipBottom;
    public int tipFace;
    public int tipTextIndex;
    public String[] tipLines = new String[10];
    public int tipLineCount;
    /** level played outside a championship */
    public int selectedTrack;
    /**
     * One preview per track, slotCount - 1 in all; previewOriginX and previewOriginY need as many
     * entries.
     */
    public Image[] trackPreviews = new Image[slotCount - 1];
    public int previewRows = 3;
    public int previewColumns = 6;
    /**
     * Tile coordinates of each preview's top-left corner, multiplied by tileSize when rendering.
     */
    public int[] previewOriginY = {0, 10, 40, 6, 4};
    public int[] previewOriginX = {24, 1, 2, 20, 19};
    public int frameSlideX;
    public int cornerSize;
    public boolean carPreviewVisible;
    /** whether the current race belongs to a championship */
    public boolean championshipMode;
    // dot grid pulse: phase flags and timers
    public boolean pulseRising;
    public boolean pulseFalling;
    public long pulseStartTime;
    public long cooldownStart;
    // scrolling text screen
    public String[] textLines = null;
    public boolean textScreenActive = false;
    public int scrollY;
    public int scrollTop;
    public int scrollSpeedBase = 2;
    public int scrollSpeedMax = 5;
    public int scrollSpeed = scrollSpeedBase;
    public int firstLine = 0;
    public int greenBase;
    public int greenStep;
    public int autoPilotFlag = 1;
    public int pendingState = -1;
    public int stateSplash = 0;
    // main states
    public int stateMenu = 1;
    public int stateGame = 2;
    public int stateLoading = 3;
    public int stateCarSelect = 4;
    public int stateRace = 5;
    public int trackSelectScreen = 6;
    public int stateText = 7;
    public int stateIntro = 8;
    public int stateIntroPage = 9;
    public int stateLevelIntro = 10;
    public int stateResults = 11;
    public int stateNameEntry = 12;
    public int stateHighScores = 13;
    public int stateTutorial = 14;
    public int currentState;
    /** volume set when sound is turned on */
    public int defaultVolume = 60;
    /**
     * This is the largest text that loadTextFile will take. The buffer is shared with readLines.
     */
    public int bufferSize = 6000;
    public byte buffer[] = new byte[bufferSize];

    public BrariFen()
    {
        // The canvas is created first because TextRenderer takes it, and SoundManager in turn
        // takes the TextRenderer.
        canvas = new RaceCanvas(this);
        textRenderer = new TextRenderer(canvas);
        soundPlayer = new SoundManager(textRenderer);

        display = Display.getDisplay(this);

        // The game loop starts during construction, before the platform calls startApp.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run()
    {
        runGame();
    }

    /**
     * Fills the width, height, layer count and tile grid of currentLevel's entry. Returns -1 when
     * the resource is missing, -2 when reading fails, otherwise the layer count.
     */
    public int loadMap(String fileName, int loadSlot)
    {
        DataInputStream stream;
        int fileSize = 0, pos=0;
        byte levelData[];
        Class baseCls = this.getClass();

        if ((fileSize = canvas.getResourceSize(fileName)) == -1)
        {
            System.out.println("Map File Not Found!");
            return -1;
        }

        stream = new DataInputStream(baseCls.getResourceAsStream(fileName));

        try
        {
            levelWidths[currentLevel] = stream.readShort();
            levelHeights[currentLevel] = stream.readShort();
            // The layer count comes from the resource size: 4 header bytes (two big-endian
            // shorts), then one width*height block per layer. For example, a 20x30 map of 1204
            // bytes gives (1204 - 4) / 600 = 2 layers.
            layerCounts[currentLevel] = (fileSize - 4) / (levelWidths[currentLevel] * levelHeights[currentLevel]);
            System.out.println("Loading map "  + fileName + " (" + layerCounts[currentLevel] + "," +
                               levelWidths[currentLevel] + "," + levelHeights[currentLevel] + ")");
            levelData = new byte[layerCounts[currentLevel] * levelWidths[currentLevel] * levelHeights[currentLevel]];

            stream.readFully(levelData);
            stream.close();
        }
        catch (Exception e)
        {
            try
            {
                stream.close();
            }
            catch (Exception x){}

            System.out.println("Unable to load map " + fileName);
            return -2;
        }

        // Dropping the old grid before allocating the new one means both are not referenced during
        // the allocation.
        mapData[currentLevel] = null;
        mapData[currentLevel] = new byte[layerCounts[currentLevel]][levelWidths[currentLevel]][levelHeights[currentLevel]];
        pos = 0;

        for (int i = 0; i < layerCounts[currentLevel]; i++)
        {
            for (int y = 0; y < levelHeights[currentLevel]; y++)
            {
                for (int x = 0; x < levelWidths[currentLevel]; x++)
                {
                    // The file stores each layer row by row with x varying fastest, but the array
                    // is indexed [layer][x][y], so the copy swaps the order.
                    mapData[currentLevel][i][x][y] = levelData[pos];
                    pos++;
                }
            }
        }

        System.gc();
        return layerCounts[currentLevel];
    }

    /**
     * Builds the one-layer level-0 map six columns wide: columns 0 and 5 get tiles 1 and 4, the
     * middle columns alternate 2 and 3, and the first and last rows get 5. height must be at least
     * 1.
     */
    public final void createStartMap(int height)
    {
        levelHeights[0] = height;
        levelWidths[0] = 6;
        layerCounts[0] = 1;

        mapData[0] = new byte[layerCounts[0]][levelWidths[0]][levelHeights[0]];

        for (int i=1; i<levelHeights[0]-1; i++)
        {
            mapData[0][0][0][i] = 1;
            mapData[0][0][1][i] = 2;
            mapData[0][0][2][i] = 3;
            mapData[0][0][3][i] = 2;
            mapData[0][0][4][i] = 3;
            mapData[0][0][5][i] = 4;
        }

        for (int j=0; j<levelWidths[0]; j++)
        {
            mapData[0][0][j][0] = 5;
            mapData[0][0][j][levelHeights[0]-1] = 5;
        }

        // Rows and columns 1..4 are written straight in, because this map has no layer 1 for
        // findTargetBounds to scan.
        rowStart[0] = rowEnd[0] = 0;
        colStart[0] = 1;
        colEnd[0] = 4;
    }

    // gives every layer-1 tile valued 1..4 a random variant, never the one equal to selectedCar
    public final void randomizeTiles()
    {
        for(int y = 0, max = carModelCount, otherCar = 0; y < levelHeights[currentLevel]; y++)
            for(int x = 0; x < levelWidths[currentLevel]; x++)
                if(mapData[currentLevel][1][x][y] >= 1 && mapData[currentLevel][1][x][y] <= 4)
                {
                    while( (otherCar = canvas.randomInt((y + x) * 1000, max) ) == selectedCar ){}
                    // Adds (1 + otherCar) * 10 to the tile. For example, tile 3 with otherCar 2 becomes 33.
                    // The result is at least 11, so a second pass leaves it alone, and
                    // isBlockingTile treats it as blocking.
                    mapData[currentLevel][1][x][y] += (1 + otherCar) * 10;
                }
    }

    // picks five tiles marked 8 on layer 1, stores their cells and clears all the markers
    public final void pickTargets()
    {
        // The start map has only layer 0, so layer 1 cannot be read on level 0.
        if(currentLevel == 0)
            return;
        for(int i = 0, x, tmpX, tmpY; i < 5; i++)
        {
            boolean found = false;
            // Starts at a random row, then a random column seeded by that row, and scans forward
            // row by row, wrapping from the last row to the first.
            tmpX = canvas.randomInt(i * 1000, levelHeights[currentLevel]);
            x = canvas.randomInt(tmpX * 1000, levelWidths[currentLevel]);
            tmpY = tmpX;
            tmpX = x;
            while(!found)
                if(mapData[currentLevel][1][tmpX][tmpY] == 8)
                {
                    found = true;
                    // Each marker that is found is cleared at once, so the next pick cannot land
                    // on the same tile.
                    mapData[currentLevel][1][tmpX][tmpY] = 0;
                } else
                {
                    tmpX++;
                    if(tmpX == levelWidths[currentLevel])
                    {
                        tmpX = 0;
                        tmpY = (tmpY + 1) % levelHeights[currentLevel];
                    }
                }
            // The row is stored in letterRows and the column in letterCols.
            letterRows[i] = tmpY;
            letterCols[i] = tmpX;
        }
        // Markers that were not picked are removed as well.
        for(int y = 0; y < levelHeights[currentLevel]; y++)
            for(int x = 0; x < levelWidths[currentLevel]; x++)
                if(mapData[currentLevel][1][x][y] == 8)
                    mapData[currentLevel][1][x][y] = 0;
    }

    // finds the rows and columns bounding the target area (layer-1 tiles valued 9)
    public final void findTargetBounds()
    {
        rowStart[currentLevel] = -1;
        rowEnd[currentLevel] = -1;
        colStart[currentLevel] = -1;
        colEnd[currentLevel] = -1;
        for(int y = 0; y < levelHeights[currentLevel]; y++)
        {
            for(int x = 0; x < levelWidths[currentLevel]; x++)
                if(mapData[currentLevel][1][x][y] == 9)
                {
                    if(rowStart[currentLevel] == -1)
                        rowStart[currentLevel] = y;
                    if(colStart[currentLevel] == -1)
                        colStart[currentLevel] = x;
                } else
                if(y == rowStart[currentLevel] && colEnd[currentLevel] == -1)
                    colEnd[currentLevel] = x - 1;
                else
                if(rowEnd[currentLevel] == -1 && rowStart[currentLevel] > -1 && x >= colStart[currentLevel] && x <= colEnd[currentLevel])
                    rowEnd[currentLevel] = y - 1;

        }
        System.out.println("target: " + rowStart[currentLevel] + " " + colStart[currentLevel] + " " + rowEnd[currentLevel] + " " + colEnd[currentLevel]);
    }

    public final boolean isTileAt(int x, int y, int layer, int tile)
    {
        // tileShift 5 divides by tileSize 32. The arithmetic shift keeps negative pixels negative,
        // for example -1 >> 5 = -1, so the checks below reject them.
        int ty = y >> tileShift, tx = x >> tileShift;
        if(ty < 0)
            return false;
        if(ty >= levelHeights[currentLevel])
            return false;
        if(tx < 0)
            return false;
        if(tx >= levelWidths[currentLevel])
            return false;
        return mapData[currentLevel][layer][tx][ty] == tile;
    }

    public final boolean isNearExit(int x, int y)
    {
        if(bonusActive)
            return false;
        return (currentLevel == 1 && isTileAt(x, y, 0, 2)) || (currentLevel == 2 && isTileAt(x, y, 0, 13));
    }

    public final boolean isOnHazard(int x, int y)
    {
        if(bonusActive)
            return false;
        // There is no bounds check here, so the point must lie inside the map. Levels with an
        // empty hazard list never match.
        int cy = y >> tileShift, cx = x >> tileShift;
        for(int i = 0; i < hazardTileIds[currentLevel].length; i++)
            if(mapData[currentLevel][0][cx][cy] == hazardTileIds[currentLevel][i])
                return true;

        return false;
    }

    /**
     * x is the tile row and y the tile column, both in tiles, because the grid is indexed
     * [column][row]. There is no bounds check, so the cell must lie inside the map.
     */
    public final boolean isBlockingTile(int col, int row)
    {
        for(int i = 0; i < blockedTiles[currentLevel].length; i++)
            if(mapData[currentLevel][0][row][col] == blockedTiles[currentLevel][i])
                return true;

        // Layer 1 is read only when the map has one, since the start map has a single layer. Tiles
        // above 10 there are the variants randomizeTiles creates. Coin cells are never blocking.
        if(layerCounts[currentLevel] > 1)
        {
            if(isCoinCell(col, row))
                return false;
            if(mapData[currentLevel][1][row][col] > 10)
                return true;
        }
        return false;
    }

    public final boolean isSpecialTile(int x, int y)
    {
        int cy = y >> tileShift, cx = x >> tileShift;
        // Only level 5 has these tiles. Like isOnHazard, it reads without a bounds check.
        if(currentLevel != 5)
            return false;
        if(mapData[currentLevel][0][cx][cy] != 5 && mapData[currentLevel][0][cx][cy] != 6 && mapData[currentLevel][0][cx][cy] != 21 && mapData[currentLevel][0][cx][cy] != 22)
            return false;
        return true;
    }

    /**
     * Only cars in the same tile column and within one row of the point count. With no car
     * tracked, the first such car becomes currentSlot and the method returns.
     */
    public final void trackCarCollision(int cx, int cy)
    {
        int otherCar = -1;
        int my = cy >> tileShift, mx = cx >> tileShift;
        for(int i = 0, ty; i < carSlots; i++)
        {
            ty = carPosY[i] >> tileShift;
            if((carPosX[i] >> tileShift) != mx || ty < my - 1 || ty > my + 1)
                continue;
            if(ty == my)
                System.out.println("cars on the same tile!!!");
            if(currentSlot == -1)
            {
                currentSlot = i;
                if(!effectActive)
                {
                    int oy = (ty - my) * tileSize;
                    effectX = cx - canvas.scrollX;
                    effectY = cy + shiftSigned(oy, 1) - canvas.scrollY;
                    effectFramesLeft = 3;
                    effectActive = true;
                }
                return;
            }
            if(currentSlot != i)
                otherCar = i;
        }

        // When a car was already tracked, the slot ends up as the last other nearby car, or -1
        // when there is none.
        if(currentSlot > -1)
            currentSlot = otherCar;
    }

    /**
     * The first argument is a row and the second a column, checked against the bounds from
     * findTargetBounds.
     */
    public final boolean isInTarget(int row, int col)
    {
        if(row < rowStart[currentLevel])
            return false;
        if(row > rowEnd[currentLevel])
            return false;
        if(col < colStart[currentLevel])
            return false;
        return col <= colEnd[currentLevel];
    }

    /**
     * On levels 3 and 4, returns -1 to stop scrolling past the top edge when delta is negative, or
     * past the bottom edge when delta is positive. Otherwise it returns 1.
     */
    public final int clampScrollY(int delta, int cx)
    {
        if(currentLevel == 3 || currentLevel == 4)
        {
            if(canvas.scrollY < tileSize)
            {
                if(cx >> tileShift > levelWidths[currentLevel] >> 1)
                {
                    initNpcs();
                }
                triggerHint(false, false, -1, false, false, true);
                if(delta < 0)
                    return -1;
            }
            // True when the rows left below the scroll position are shorter than the canvas,
            // meaning the bottom edge is in view.
            if((levelHeights[currentLevel] - 1) * tileSize - canvas.scrollY < canvas.height)
            {
                if(cx >> tileShift < levelWidths[currentLevel] >> 1)
                {
                    initNpcs();
                }
                triggerHint(false, false, -1, false, false, true);
                if(delta > 0)
                    return -1;
            }
        }
        return 1;
    }

    /**
     * Looks for a blocking tile in the 3x3 tiles around a pixel point, clamped to the map, whose
     * centre lies closer than collisionMargin + halfTileSize (10 + 16 = 26 pixels).
     */
    public final boolean findBlockingTile(int x, int y, boolean avoidTarget)
    {
        int my = y >> tileShift, mx = x >> tileShift;
        int cellDx = 1, cellDy = 1;
        int hitRow = -1, hitCol = -1;
        int reach = collisionMargin + halfTileSize;
        for(int y0 = Math.max(0, my - 1); y0 <= Math.min(levelHeights[currentLevel] - 1, my + 1) && hitRow == -1; y0++)
        {
            for(int x0 = Math.max(0, mx - 1); x0 <= Math.min(levelWidths[currentLevel] - 1, mx + 1) && hitCol == -1; x0++)
            {
                // isBlockingTile and isInTarget take the row first and the column second, so y0 is
                // passed before x0.
                if(!isBlockingTile(y0, x0))
                    continue;
                // The offset is measured to the tile centre. For tile (2,3) and point (70,100):
                // 2*32+16-70 = 10 and 3*32+16-100 = 12, so 244 < 26*26 and the tile is hit.
                cellDx = x0 * tileSize + halfTileSize - x;
                cellDy = y0 * tileSize + halfTileSize - y;
                boolean hitTarget = isInTarget(y0, x0);
                boolean skip = avoidTarget && hitTarget;
                // The hint fires for any target tile that blocks, even one that is then rejected
                // as out of reach.
                if(!avoidTarget && hitTarget)
                    triggerHint(false, true, -1, false, false, false);
                if(cellDx * cellDx + cellDy * cellDy >= reach * reach || skip)
                    continue;
                hitCol = x0;
                hitRow = y0;
            }
        }

        if(hitRow != -1 || hitCol != -1)
        {
            int dist = isqrt(cellDx * cellDx + cellDy * cellDy);
            // The direction is stored as a vector scaled by 128, with components in the range
            // -128..128.
            hitDirX = (cellDx << 7) / dist;
            hitDirY = (cellDy << 7) / dist;
            if(!effectActive)
            {
                effectX = x + shiftSigned(cellDx, 1) - canvas.scrollX;
                effectY = y + shiftSigned(cellDy, 1) - canvas.scrollY;
                effectFramesLeft = 3;
                effectActive = true;
            }
            return true;
        } else
        {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // drawEffect(Graphics) — plays a one-shot effect centred on
    // (effectX, effectY), one frame per call until effectFramesLeft runs out.
    // ------------------------------------------------------------------
    public final void drawEffect(Graphics g) {
        if (!effectActive) return;
        int x = effectX - effectHalfW;
        int y = effectY - effectHalfH;
        // Frames follow effectFramesLeft down: 3 gives frame 0, 2 gives 2, 1 gives 1. Each frame sits 2
        // * effectHalfW further into sprite 39.
        int frame = effectFramesLeft % 3;
        textRenderer.graphics = g;
        g.setClip(x, y, 2 * effectHalfW, 2 * effectHalfH);
        textRenderer.drawSprite(39, x - 2 * frame * effectHalfW, y, Graphics.TOP | Graphics.LEFT);
        // The effect stops only when effectFramesLeft reaches exactly zero, so it must be at least 1
        // when effectActive is set.
        if (--effectFramesLeft == 0) effectActive = false;
    }

    // ------------------------------------------------------------------
    // isqrt(long) — approximate integer square root by Newton iteration;
    // returns 0 for negative input and 1 for input below 3.
    // ------------------------------------------------------------------
    public final int isqrt(long n) {
        if (n < 0) return 0;
        if (n < 3) return 1;
        long x = n - 1L;
        long y = 0L;
        while (x != y) {
            y = x;
            // Iterates on n - 1 rather than n. For n = 10, x runs 9, 5, 3, 3 and stops at 3.
            x = ((n - 1L) / x + x + 1L) >> 1;
        }
        return (int) x;
    }

    // ------------------------------------------------------------------
    // Four corner collision checks: each rotates one corner of the car
    // around (px, py) and tests the tile under it.
    // ------------------------------------------------------------------
    public final boolean checkFrontLeft(int px, int py, int angle) {
        int w  = carHalfWidth;
        int l  = carHalfLength - 4;
        // Rotates the corner offset (l, w) by the table entries and drops 7 bits; l is pulled in 4
        // pixels from the half length. angle indexes both tables directly, so it must already be
        // wrapped into 0..359.
        int ox = px - shiftSigned(l * canvas.cosTable[angle] - w * canvas.sinTable[angle], 7);
        int oy = py - shiftSigned(w * canvas.cosTable[angle] + l * canvas.sinTable[angle], 7);
        // isBlockingTile takes the row first, then the column.
        return isBlockingTile(oy >> tileShift, ox >> tileShift);
    }

    public final boolean checkFrontRight(int px, int py, int angle) {
        int w  = carHalfWidth;
        int l  = carHalfLength - 4;
        int ox = px + shiftSigned(l * canvas.cosTable[angle] + w * canvas.sinTable[angle], 7);
        int oy = py - shiftSigned(w * canvas.cosTable[angle] - l * canvas.sinTable[angle], 7);
        return isBlockingTile(oy >> tileShift, ox >> tileShift);
    }

    public final boolean checkRearLeft(int px, int py, int angle) {
        int w  = carHalfWidth;
        int l  = carHalfLength - 4;
        int ox = px - shiftSigned(l * canvas.cosTable[angle] + w * canvas.sinTable[angle], 7);
        int oy = py + shiftSigned(w * canvas.cosTable[angle] - l * canvas.sinTable[angle], 7);
        return isBlockingTile(oy >> tileShift, ox >> tileShift);
    }

    public final boolean checkRearRight(int px, int py, int angle) {
        int w  = carHalfWidth;
        int l  = carHalfLength - 4;
        int ox = px + shiftSigned(l * canvas.cosTable[angle] - w * canvas.sinTable[angle], 7);
        int oy = py + shiftSigned(w * canvas.cosTable[angle] + l * canvas.sinTable[angle], 7);
        return isBlockingTile(oy >> tileShift, ox >> tileShift);
    }

    // ------------------------------------------------------------------
    // getCrashMultiplier() — combines the four corner checks (frontLeft,
    // frontRight, rearLeft, rearRight) into a crash multiplier; which corner
    // combinations count depends on selectedCar (0..7).
    // ------------------------------------------------------------------
    public final int getCrashMultiplier(int px, int py, int heading) {
        boolean frontLeft  = checkFrontLeft (px, py, heading);
        boolean frontRight = checkFrontRight(px, py, heading);
        boolean rearLeft   = checkRearLeft  (px, py, heading);
        boolean rearRight  = checkRearRight (px, py, heading);

        // The first matching test wins. Results are crashDivisor (128), crashMultiplierMax (8192)
        // or crashMultiplierHalf (64), else crashMultiplierQuarter (32), which also covers any
        // selectedCar outside 0..7.
        if (selectedCar == 0) {
            // With both front corners blocked this returns 128 even when rearRight is blocked too.
            if (frontLeft && frontRight) return crashDivisor;
            if (frontRight && rearRight) return crashMultiplierMax;
            if (frontLeft  || frontRight) return crashMultiplierHalf;
            if (rearRight) return crashDivisor;
        } else if (selectedCar == 1) {
            if (frontLeft ^ frontRight) return crashDivisor;
            if (frontLeft && frontRight) return crashMultiplierHalf;
        } else if (selectedCar == 2) {
            if (frontLeft  && !rearLeft) return crashDivisor;
            if (rearRight  && !rearLeft) return crashMultiplierMax;
            if (frontLeft) return crashMultiplierHalf;
            if (rearRight) return crashDivisor;
        } else if (selectedCar == 3) {
            if (frontLeft  && !rearLeft) return crashDivisor;
            if (frontRight && !frontLeft) return crashDivisor;
            if (frontLeft || frontRight) return crashMultiplierHalf;
        } else if (selectedCar == 4) {
            if (rearRight && !rearLeft) return crashMultiplierMax;
            if (rearRight) return crashDivisor;
        } else if (selectedCar == 5) {
            if (frontRight && rearRight) return crashMultiplierMax;
            if (frontRight) return crashMultiplierHalf;
            if (rearRight)  return crashDivisor;
        } else if (selectedCar == 6) {
            if (frontLeft && !rearLeft) return crashDivisor;
            if (frontLeft) return crashMultiplierHalf;
        } else if (selectedCar == 7) {
            if (frontLeft && rearLeft) return crashMultiplierMax;
            if (frontLeft) return crashMultiplierHalf;
            if (rearLeft)  return crashDivisor;
        }
        return crashMultiplierQuarter;
    }

    // ------------------------------------------------------------------
    // isInLevelTarget(px, py) — level 0 never counts; other levels delegate to
    // isInTargetArea().
    // ------------------------------------------------------------------
    public final boolean isInLevelTarget(int px, int py)
    {
        if (currentLevel == 0) return false;
        return isInTargetArea(px, py);
    }

    // ------------------------------------------------------------------
    // isInTargetArea(int px, int py) — checks the point against the
    // current level's tile column and row range.
    // ------------------------------------------------------------------
    public final boolean isInTargetArea(int px, int py)
    {
        int col = px >> tileShift;
        if (col < colStart[currentLevel]) return false;
        if (col > colEnd[currentLevel]) return false;

        // Rows rowStart..rowEnd are accepted, inclusive, measured at py - carHalfWidth. With
        // rowStart 3, rowEnd 5 and tileSize 32 that means 96 <= py - carHalfWidth < 192.
        if (py - carHalfWidth < rowStart[currentLevel] * tileSize) return false;
        if (py - carHalfWidth < (rowEnd[currentLevel] + 1) * tileSize) return true;
        return false;
    }

    // ------------------------------------------------------------------
    // isAtCrashWall(px, py) — only level 0 counts; it delegates to
    // isInTargetArea().
    // ------------------------------------------------------------------
    public final boolean isAtCrashWall(int px, int py)
    {
        if (currentLevel > 0) return false;
        return isInTargetArea(px, py);
    }

    // ------------------------------------------------------------------
    // drawZoneOverlay(Graphics) — at most once per frameDelay, draws
    // sprite 31 over every tile of the current level's zone.
    // ------------------------------------------------------------------
    public final void drawZoneOverlay(Graphics g) {
        long now;
        // lastRedrawTime moves only after a full pass, so a throttled call leaves it unchanged.
        if ((now = System.currentTimeMillis()) - lastRedrawTime < frameDelay) return;
        int halfW = textRenderer.getSpriteWidth(31) >> 4;
        // Both halves come from the sprite width. The clip is about width / 8 wide and x never
        // shifts, so only the leftmost slice of sprite 31 shows.
        int halfH = textRenderer.getSpriteWidth(31) >> 1;
        for (int row = rowStart[currentLevel]; row <= rowEnd[currentLevel]; row++) {
            for (int col = colStart[currentLevel]; col <= colEnd[currentLevel]; col++) {
                int x = col * tileSize + halfTileSize - halfW - canvas.scrollX;
                // Rows are drawn three tiles below their map row. Both axes subtract the scroll
                // offsets canvas.scrollX and canvas.scrollY.
                int y = (row + 3) * tileSize - halfH - canvas.scrollY;
                g.setClip(x, y, 2 * halfW, 2 * halfH);
                textRenderer.graphics = canvas.bufferGraphics;
                textRenderer.drawSprite(31, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        lastRedrawTime = now;
    }

    public final int computeTraction(int grip, int velX, int velY, int spin) {
        // The addition binds before >> 23, so both squared speeds are scaled together: velocity
        // (3000, 4000) costs 25,000,000 >> 23 = 2 grip. The floor of 1 keeps the result positive.
        return Math.max(grip - (velX * velX + velY * velY >> 23) - 20 * Math.abs(spin), 1);
    }

    public final int computeSpinTraction(int grip, int velX, int velY, int spin) {
        // Same floor of 1, but only spin counts, at 30 per unit instead of 20.
        return Math.max(grip - 30 * Math.abs(spin), 1);
    }

    public final void releaseCarSprites() {
        // Must clear the same slots, carSpriteBase..carSpriteBase + carModelCount - 1 (80..87), that
        // loadCarSprites fills.
        for (int i = 0; i < carModelCount; i++) {
            textRenderer.spriteGfx[carSpriteBase + i] = null;
        }
        System.gc();
    }

    // ------------------------------------------------------------------
    // loadCarSprites() — loads every car sprite with its own palette and
    // derives the car's half sizes from the first one.
    // ------------------------------------------------------------------
    public final void loadCarSprites() {
        textRenderer.loadPalette("/macchina_0.png", paletteData);
        for (int i = 0; i < carModelCount; i++) {
            // Each car reads its own palette into paletteTarget. The sprite itself is loaded with
            // paletteData, filled once from macchina_0.png.
            textRenderer.loadPalette(palettePath(i), paletteTarget);
            copyPaletteEntry(3, 11);
            copyPaletteEntry(2, 15);
            textRenderer.loadSprite(carSpriteBase + i, "/macchina_" + carModel(i) + ".png", paletteData, 1);
            advanceLoading(7);
            System.out.println("here 7 =  " + i);
        }
        System.out.println("here 8 ");
        // Sizes come from slot carSpriteBase (the first car) only. A 640-pixel-wide sprite gives
        // carHalfLength 20 and carQuarterLength 10.
        carHalfLength = textRenderer.getSpriteWidth(carSpriteBase) >> 5;
        System.out.println("here 8.1 ");
        carQuarterLength = carHalfLength >> 1;
        System.out.println("here 8.2 ");
        carHalfWidth = textRenderer.getSpriteHeight(carSpriteBase) >> 1;
        System.out.println("here 8.3");
    }

    // ------------------------------------------------------------------
    // drawLoadingScreen(Graphics) — loading caption plus one bar segment
    // per ten percent of loadingPercent.
    // ------------------------------------------------------------------
    public final void drawLoadingScreen(Graphics g) {
        int captionY = canvas.height / 3;
        int barY = 2 * captionY;
        int half = Math.min(textRenderer.getSpriteWidth(34), (canvas.width - 30) / 10) >> 1;
        textRenderer.graphics = g;
        g.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.drawString(texts[11], canvas.centerX, captionY, Graphics.HCENTER | Graphics.VCENTER);
        // loadingPercent is read as a percentage: 45 draws 4 segments and 100 draws 10. Values above
        // 100 draw more than ten.
        for (int i = 0; i < 10 * loadingPercent / 100; i++) {
            // Segment i is centred at centerX + (2i - 9) * half, so ten segments sit symmetrically
            // about the centre. half is capped so that ten fit in width - 30.
            textRenderer.drawSprite(34, canvas.centerX - half * (2 * (4 - i) + 1), barY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void releaseMapData() {
        // Must run while currentLevel is still the loaded level, or another level's entry is
        // cleared.
        mapData[currentLevel] = null;
        textRenderer.spriteGfx[tileSheetSlot] = null;
        System.gc();
    }

    // ------------------------------------------------------------------
    // loadCurrentMap() — dispatches to loadMap() for the current level and
    // loads the tile-sheet PNG for that level.
    // ------------------------------------------------------------------
    public final void loadCurrentMap() {
        // Level 0 loads no map or tile sheet, but the three steps below still run.
        if (currentLevel == 1) {
            loadMap("/garage.map", 2);
        } else if (currentLevel == 2) {
            loadMap("/country.map", 2);
        } else if (currentLevel == 3) {
            loadMap("/highway.map", 2);
        } else if (currentLevel == 4) {
            loadMap("/town.map", 2);
        } else if (currentLevel == 5) {
            loadMap("/harbour.map", 2);
        }

        findTargetBounds();
        pickTargets();
        randomizeTiles();

        advanceLoading(3);

        if (currentLevel == 1) {
            // Every tile sheet uses slot tileSheetSlot (32), which releaseMapData clears.
            textRenderer.loadSprite(tileSheetSlot, "/garage.png");
        } else if (currentLevel == 2) {
            textRenderer.loadSprite(tileSheetSlot, "/country.png");
        } else if (currentLevel == 3) {
            textRenderer.loadSprite(tileSheetSlot, "/highway.png");
        } else if (currentLevel == 4) {
            textRenderer.loadSprite(tileSheetSlot, "/town.png");
        } else if (currentLevel == 5) {
            textRenderer.loadSprite(tileSheetSlot, "/porto.png");
        }

        advanceLoading(3);
    }

    // ------------------------------------------------------------------
    // getStartX() / getStartY() / getStartAngle() — per-level start
    // position and heading.
    // ------------------------------------------------------------------
    public final int getStartX() {
        // Pixel start positions. Levels 1 and 3 read levelWidths[1] and levelHeights[3], so those
        // must be set first. Level 2 starts at (128, 160) facing 180.
        if (currentLevel == 1) return tileSize * (levelWidths[currentLevel] - 2);
        if (currentLevel == 2) return tileSize * 4;
        if (currentLevel == 3) return tileSize * 8;
        if (currentLevel == 4) return tileSize * 12;
        if (currentLevel == 5) return tileSize * 24;
        return 0;
    }

    public final int getStartY() {
        if (currentLevel == 1) return tileSize * 10;
        if (currentLevel == 2) return tileSize * 5;
        if (currentLevel == 3) return tileSize * (levelHeights[3] - 5);
        if (currentLevel == 4) return tileSize * 7;
        if (currentLevel == 5) return tileSize * 25;
        return 0;
    }

    public final int getStartAngle() {
        // Degrees in 0..359, the range heading is kept in.
        if (currentLevel == 1) return 270;
        if (currentLevel == 2) return 180;
        if (currentLevel == 3) return 0;
        if (currentLevel == 4) return 90;
        if (currentLevel == 5) return 0;
        return 0;
    }

    // ------------------------------------------------------------------
    // drawStartLights() — draws the three start lights and the four
    // corner brackets around them.
    // ------------------------------------------------------------------
    public final void drawStartLights(Graphics g) {
        int w = textRenderer.getSpriteWidth (37) >> 1;
        int h = textRenderer.getSpriteHeight(37) >> 1;
        int x = canvas.centerX - w;
        int y = canvas.centerY - 2 * h - 2 * carHalfLength;

        drawStartLight(g, 0, y);
        drawStartLight(g, 1, y);
        drawStartLight(g, 2, y);

        int clipW = Math.min(w, cornerSize);
        int clipH = Math.min(h, cornerSize);
        int fullW = 2 * w;
        int fullH = 2 * h;

        textRenderer.graphics = g;
        // Brackets sit 3 pixels left and above and 4 pixels right and below the 2w x 2h box. Clips
        // of cornerSize crop each bracket toward its own corner.
        g.setClip(x - 3, y - 3, clipW, clipH);
        textRenderer.drawFrame(24, 0, x - 3, y - 3, 1044);
        g.setClip(x + fullW + 4 - clipW, y - 3, clipW, clipH);
        textRenderer.drawFrame(24, 1, x + fullW + 4, y - 3, 1048);
        g.setClip(x - 3, y + fullH + 4 - clipH, clipW, clipH);
        textRenderer.drawFrame(24, 2, x - 3, y + fullH + 4, 1060);
        g.setClip(x + fullW + 4 - clipW, y + fullH + 4 - clipH, clipW, clipH);
        textRenderer.drawFrame(24, 3, x + fullW + 4, y + fullH + 4, 1064);
    }

    // ------------------------------------------------------------------
    // drawStartLight() — draws start light i, picking its frame from
    // stepPatterns[countdownStep].
    // ------------------------------------------------------------------
    public final void drawStartLight(Graphics g, int i, int y)
    {
        int frame  = stepPatterns[countdownStep][i];
        // Sprite 37 is read as three frames, each 2w wide. With w 10 and centerX 120, lights 0..2
        // start at x 90, 110 and 130.
        int w      = textRenderer.getSpriteWidth (37) / 6;
        int h      = textRenderer.getSpriteHeight(37) >> 1;
        int x      = canvas.centerX + (i - 1) * 2 * w - w;
        g.setClip(x, y, 2 * w, 2 * h);
        textRenderer.graphics = g;
        textRenderer.drawSprite(37, x - 2 * frame * w, y, Graphics.TOP | Graphics.LEFT);
    }

    // ------------------------------------------------------------------
    // setCameraTarget(int, int) — scrolls the view so that (px, py) is
    // centred, then updates the view bounds.
    // ------------------------------------------------------------------
    public final void setCameraTarget(int px, int py) {
        // The car's reference point plus its half sizes lands at the screen centre.
        canvas.scrollX = px + carHalfLength - canvas.centerX;
        canvas.scrollY = py + carHalfWidth  - canvas.centerY;
        updateViewBounds();
    }

    // ------------------------------------------------------------------
    // updateBlink() — 0.5s blink toggle.
    // ------------------------------------------------------------------
    public final void updateBlink(long t) {
        if (t - lastStamp > 500L) {
            // Flips between 0 and 1 only if blinkState starts as one of them.
            blinkState = 1 - blinkState;
            lastStamp  = t;
        }
    }

    // ------------------------------------------------------------------
    // resetHints() — clears all hint flags and counters.
    // ------------------------------------------------------------------
    public final void resetHints() {
        // hintShown must have room for id 13 and for 11 + textRenderer.randomInt(2).
        for (int i = 0; i < hintTextCount; i++) hintShown[i] = false;
        trailCount   = 0;
        hitCount  = 0;
        resetTip();
    }

    // ------------------------------------------------------------------
    // triggerHint() — picks the highest-priority hint that applies; while
    // promptVisible, only hints 4/6/8/9 may replace the current popup.
    // ------------------------------------------------------------------
    public final void triggerHint(boolean badlyDamaged, boolean targetBlocked, int letterEvent, boolean spinEnded, boolean repaired,
                              boolean atScrollEdge) {
        int id    = -1;
        int group = tipFace;
        boolean ok = false;

        // Tests run in priority order. Ids 7, 11 and 12 are not guarded by their flags and can
        // fire repeatedly. hitCount counts hits from handleCollision and handleWallHit.
        if      (trailCount == 3 && !hintShown[0])       { id = 0;  group = 1; ok = true; }
        else if (trailCount == 10 && !hintShown[1])      { id = 1;  group = 1; ok = true; }
        else if (hitCount == 3 && !hintShown[2])      { id = 2;  group = 0; ok = true; }
        else if (hitCount == 15 && !hintShown[3])       { id = 3;  group = 2; ok = true; }
        else if (badlyDamaged && !hintShown[4])             { id = 4;  group = 0; ok = true; }
        else if (targetBlocked && !hintShown[5])             { id = 5;  group = 1; ok = true; }
        else if (secondsLeft == 0 && !hintShown[6]) { id = 6;  group = 0; ok = true; }
        else if (letterEvent == 0)                        { id = 7;  group = 1; ok = true; }
        else if (letterEvent == 1 && !hintShown[8])        { id = 8;  group = 1; ok = true; }
        else if (spinEnded && !hintShown[9])             { id = 9;  group = 0; ok = true; }
        else if (repaired && !hintShown[10])           { id = 10; group = 1; ok = true; }
        else if (bonusActive && !hintShown[13])    { id = 13; group = 1; ok = true; }
        else if (atScrollEdge)                              { id = 11 + textRenderer.randomInt(2); group = 1; ok = true; }

        // While a popup is pending, only ids 4, 6, 8 and 9 replace it. Otherwise the popup is
        // cleared once timerDuration (3000 ms) has passed since timerStart.
        boolean canPreempt = !promptVisible
                || id == 4 || id == 6 || id == 8 || id == 9;
        if (ok && canPreempt) {
            if (promptVisible) resetTip();
            hintShown[id] = true;
            showMessage(group, hintTextBase, id);
        } else if (promptVisible && System.currentTimeMillis() - timerStart > timerDuration) {
            resetTip();
        }
    }

    // ------------------------------------------------------------------
    // updateAnimation() — frame timer; wraps at 5.
    // ------------------------------------------------------------------
    public final void updateAnimation(long t) {
        if (t - lastTickTime > timerStep) {
            animFrame++;
            if (animFrame == 5) animFrame = 0;
            lastTickTime = t;
        }
    }

    // ------------------------------------------------------------------
    // initNpc(i) — initializes car slot i for the current level.
    // ------------------------------------------------------------------
    public final void initNpc(int i) {
        carMovingUp[i] = textRenderer.randomInt(2) == 1;
        // Re-rolls until the car model differs from selectedCar, which needs carModelCount of at
        // least 2.
        do {
            carTypes[i] = (textRenderer.randomInt(carModelCount) + i) % carModelCount;
        } while (carTypes[i] == selectedCar);

        // Cars with carMovingUp set start on the bottom row facing up (frame 0); the others start on
        // the top row facing down (frame 8). carPosX is set only on levels 3 and 4 and keeps its old
        // value elsewhere.
        if (carMovingUp[i]) {
            if (currentLevel == 3) carPosX[i] = 9 * tileSize + halfTileSize;
            else if (currentLevel == 4) carPosX[i] = (levelWidths[4] - 9) * tileSize + halfTileSize;
            carPosY[i] = (levelHeights[currentLevel] - 1) * tileSize + halfTileSize;
            carFacingFrames[i] = 0;
        } else {
            if (currentLevel == 3) carPosX[i] = 2 * tileSize + halfTileSize;
            else if (currentLevel == 4) carPosX[i] = 6 * tileSize + halfTileSize;
            carPosY[i] = halfTileSize;
            carFacingFrames[i] = 8;
        }
    }

    // ------------------------------------------------------------------
    // initNpcs() — initializes all car slots.
    // ------------------------------------------------------------------
    public final void initNpcs() {
        currentSlot = -1;
        for (int i = 0; i < carSlots; i++) {
            initNpc(i);
        }
    }

    // ------------------------------------------------------------------
    // moveNpcs() — per-frame NPC movement; once off-screen, respawns via initNpc().
    // ------------------------------------------------------------------
    public final void moveNpcs() {
        int off = halfTileSize;
        // Every car moves halfTileSize (16) pixels per call. While currentSlot is set, all of
        // them reverse direction.
        if (currentSlot > -1) off = -off;
        for (int i = 0; i < carSlots; i++) {
            if (carMovingUp[i]) {
                carPosY[i] -= off;
                // A car respawns once it is a full screen above the view top, or two screens below
                // it.
                if (carPosY[i] < canvas.scrollY - canvas.height) {
                    initNpc(i);
                }
            } else {
                carPosY[i] += off;
                if (carPosY[i] > canvas.scrollY + 2 * canvas.height) {
                    initNpc(i);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // updateHeading(bool) — damps the turn rate, applies it to the heading
    // and, when turning is false, snaps the heading to its sector centre.
    // ------------------------------------------------------------------
    public final void updateHeading(boolean turning) {
        // Subtracting half the turn rate plus its sign pulls turnRate to zero. If shiftSigned halves,
        // 10 decays as 4, 1, 0.
        turnRate -= shiftSigned(turnRate, 1) + canvas.sign(turnRate);
        // heading indexes the sine and cosine tables, so it is wrapped back into 0..359 before
        // use.
        heading -= turnRate;
        while (heading < 0)    heading += 360;
        while (heading >= 360) heading -= 360;
        if (!turning) heading = sectorCenterAngle(heading);
    }

    // ------------------------------------------------------------------
    // updatePhysics() — per-frame integration of force, velocity and
    // displacement.
    // ------------------------------------------------------------------
    public final void updatePhysics(boolean thrusting, boolean braking, int carX) {
        int throttle = thrust;
        int rawMoveX = 0;
        int rawMoveY = 0;

        if (!thrusting) throttle = 0;

        // Heading 0 pushes toward negative y.
        int forceX = throttle  * canvas.sinTable[heading];
        int forceY = -throttle * canvas.cosTable[heading];

        if (throttle > sideSlipLevel && !braking) {
            int sideForce = computeSideForce(heading, turnRate, playerDx, playerDy);
            int liftForce = computeLiftForce(heading, turnRate, playerDx, playerDy);
            forceX += sideForce;
            forceY += liftForce;
            // forceX - sideForce is the thrust alone. Each component keeps the sign of the summed
            // force but takes the smaller size of thrust alone and summed force, so side and lift
            // forces can bend the thrust but never enlarge it.
            int capX = Math.min(Math.abs(forceX - sideForce), Math.abs(forceX));
            int capY = Math.min(Math.abs(forceY - liftForce), Math.abs(forceY));
            forceX = capX * canvas.sign(forceX);
            forceY = capY * canvas.sign(forceY);
        }

        // Drag subtracts traction times velocity scaled down by 7 bits. The result is then
        // multiplied by 128 and divided by 2^shiftBits, so shiftBits 7 leaves it unchanged and
        // shiftBits 8 halves it.
        accelX = (forceX - shiftSigned(traction * playerDx, 7)) << 7 >> shiftBits;
        accelY = (forceY - shiftSigned(traction * playerDy, 7)) << 7 >> shiftBits;

        // Velocity grows by acceleration times frameRate over 1024. Displacement below uses the
        // same scale and then drops 6 more bits.
        playerDx += accelX * frameRate >> 10;
        playerDy += accelY * frameRate >> 10;

        // rawMoveX briefly holds clampScrollY's result, which multiplies the vertical velocity; it
        // is overwritten on the next step.
        rawMoveX = clampScrollY(playerDy, carX);
        playerDy *= rawMoveX;

        rawMoveX = playerDx * frameRate >> 10;
        rawMoveY = playerDy  * frameRate >> 10;

        moveX = shiftSigned(rawMoveX, 6);
        moveY = shiftSigned(rawMoveY, 6);

        // Displacement per call is held within one tile (tileSize pixels) in either direction, so
        // one step never exceeds the tile size the corner checks test.
        if (moveX > 0) moveX = Math.min(moveX, tileSize);
        else              moveX = Math.max(moveX, -tileSize);
        if (moveY > 0) moveY = Math.min(moveY, tileSize);
        else              moveY = Math.max(moveY, -tileSize);
    }

    // ------------------------------------------------------------------
    // applySpin() — adds spin, recomputes traction and cuts thrust.
    // ------------------------------------------------------------------
    public final void applySpin() {
        // Spin grows by 15 away from zero, and zero becomes +15. In computeTraction each 15 of
        // spin costs 300 grip.
        if (turnRate == 0) {
            turnRate += 15;
        } else {
            turnRate += canvas.sign(turnRate) * 15;
        }
        traction = computeTraction(baseGrip, playerDx, playerDy, turnRate);
        sideSlipLevel = 0;
        baseThrust = 0;
        thrust = 0;
    }

    // ------------------------------------------------------------------
    // Collision with the NPC car in currentSlot.
    // ------------------------------------------------------------------
    public final void handleCollision(int px, int py, boolean spinning) {
        carScreenX += computeHitJitter(px, 10);
        carScreenY += computeHitJitter(py, 10);
        hitCount++;

        // currentSlot must be a valid slot here. playerDx is forced to a fixed 30000 whose sign
        // follows that car's carMovingUp flag.
        if (carMovingUp[currentSlot]) playerDx = -30000;
        else                             playerDx = 30000;

        // Cars with carMovingUp set move toward negative y in moveNpcs, the others toward positive
        // y. Vertical velocity pointing against the car's travel reverses; velocity pointing with
        // it, or zero, is doubled.
        if ((carMovingUp[currentSlot] && playerDy > 0)
         || (!carMovingUp[currentSlot] && playerDy < 0)) {
            playerDy = -playerDy;
        } else {
            playerDy *= 2;
        }

        if (!spinning) updateSideSlip();
    }

    // ------------------------------------------------------------------
    // updateSideSlip() — lowers carCondition based on divergence between
    // heading and speed vector.
    // ------------------------------------------------------------------
    public final void updateSideSlip() {
        // Loss grows with the size of playerDx * hitDirX - playerDy * hitDirY and is clamped to
        // 2..10 points per hit. fullSpeedSq must be nonzero.
        int loss = 20
                 * Math.abs(shiftSigned(playerDx * hitDirX - playerDy * hitDirY, 7))
                 / fullSpeedSq;
        loss = Math.min(loss, 10);
        loss = Math.max(loss, 2);
        carCondition = Math.max(0, carCondition - loss);
        // The round trip truncates twice: carCondition 57 with fullThrust 30 gives baseThrust 17
        // and sideSlipLevel 1700 / 30 = 56. For positive fullThrust, sideSlipLevel never exceeds
        // carCondition.
        baseThrust = carCondition * fullThrust / 100;
        sideSlipLevel = baseThrust * 100 / fullThrust;
    }

    // ------------------------------------------------------------------
    // handleWallHit() — bounces the car off a wall, reversing the velocity
    // component chosen by computeRatio().
    // ------------------------------------------------------------------
    public final void handleWallHit(int px, int py, boolean spinning) {
        carScreenX += computeHitJitter(px, 10);
        carScreenY += computeHitJitter(py, 10);
        hitCount++;

        int ratio = computeRatio();

        // Division binds before the shift: frameRate 20 gives (1000 / 20) << 7 = 6400, the least
        // speed a bounce leaves. frameRate must be between 1 and 1000, or this divides by zero or
        // yields 0.
        int mag = 1000 / frameRate << 7;

        // Below 128 the vertical component (playerDy) reverses, otherwise the horizontal one
        // (playerDx). The two tests are exclusive, so exactly one axis bounces.
        if (Math.abs(ratio) < 128) {
            if (Math.abs(playerDy) < mag) {
                playerDy = -mag * canvas.sign(playerDy);
            } else {
                playerDy = -playerDy;
            }
        }
        if (Math.abs(ratio) >= 128) {
            if (Math.abs(playerDx) < mag) {
                playerDx = -mag * canvas.sign(playerDx);
            } else {
                playerDx = -playerDx;
            }
        }

        if (!spinning) updateSideSlip();
    }

    /**
     * The menu may change currentState, so it is saved and restored for the caller. Declining also
     * stops the sound on channel menuMusicId.
     */
    public final boolean runPauseMenu() {
        promptVisible = false;
        int savedState = currentState;
        canvas.clearBuffer();
        boolean chosen = playMenu(5);
        currentState = savedState;
        if (!chosen) {
            soundPlayer.stop(menuMusicId);
        }
        resetTip();
        return chosen;
    }

    public final void waitForStart() {
        stopMenuSounds();
        releaseMenuSounds();
        canvas.repaintBuffer();
        boolean pressed = false;
        // This polls every 100 ms until '*' (KEY_STAR) is down. An interrupt does not end
        // the wait.
        while (!pressed) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            pressed = canvas.isKeyDown(Canvas.KEY_STAR);
        }
        // Clearing keys here keeps the start press from reaching the menu.
        canvas.clearKeys();
        loadMenuAssets();
        canvas.finished = false;
        canvas.repaintBuffer();
    }

    public final void playTutorial() {
        int savedLevel = currentLevel;
        clearMarkedTiles();
        currentState = stateTutorial;
        canvas.clearKeys();
        boolean done = false;
        canvas.resetFrameTimer();

        // Multiplying before halving keeps half tiles: columns 2 and 7 give 32 × 9 / 2 = 144,
        // which is 4.5 tiles.
        int posX = tileSize * (colStart[currentLevel] + colEnd[currentLevel]) / 2;
        int posY = tileSize * (rowEnd[currentLevel] + 7);
        heading = 0;
        carScreenX = canvas.centerX;
        carScreenY = canvas.centerY;
        setCameraTarget(posX, posY);

        boolean triggered = false; // crash animation triggered
        carCondition = 100;
        inCountdown = false;
        secondsLeft = 180;
        int phase = -1; // level animation state
        promptVisible = false;
        boolean advancePhase = true;
        boolean[] centered = { false, false, false, false, false };
        int checkpointIndex = -1;
        long checkpointTime = 0L;
        makeValuesPositive();

        int offsetX = 0; // horizontal offset during animation
        int offsetY = 0; // vertical offset during animation
        boolean returned = false;
        while (!done) {
            canvas.finishIfDone();
            if (!soundPlayer.isPlaying(soundEngine)) {
                soundPlayer.play(soundEngine, soundPlayer.volume, -1);
            }
            if (isRightSoftKeyHeld()) {
                clearRightSoftKey();
                done = true;
            }

            if (currentLevel == 3) {
                moveNpcs();
            }

            // letterRows holds the checkpoint row and letterCols the column. Within ±2 px the axis
            // counts as centred, which stops the 2 px minimum step from overshooting forever. For
            // example, posX 200 toward column 3 (96) moves 32 px this frame.
            if (checkpointIndex < 5 && checkpointIndex >= 0) {
                if (!centered[checkpointIndex]) {
                    // move the view towards the checkpoint, at most one tile and at least 2 pixels per frame
                    int cx = posX - letterCols[checkpointIndex] * tileSize;
                    int cy = posY - letterRows[checkpointIndex] * tileSize;
                    int ax = Math.min(tileSize, Math.abs(cx));
                    int ay = Math.min(tileSize, Math.abs(cy));
                    ax = Math.max(ax, 2);
                    ay = Math.max(ay, 2);
                    boolean centeredX = false;
                    boolean centeredY = false;

                    if (posX - letterCols[checkpointIndex] * tileSize > 2) {
                        posX -= ax;
                    } else if (posX - letterCols[checkpointIndex] * tileSize < -2) {
                        posX += ax;
                    } else {
                        centeredX = true;
                    }

                    if (posY - letterRows[checkpointIndex] * tileSize > 2) {
                        posY -= ay;
                    } else if (posY - letterRows[checkpointIndex] * tileSize < -2) {
                        posY += ay;
                    } else {
                        centeredY = true;
                    }

                    setCameraTarget(posX, posY);
                    if (centeredX && centeredY) {
                        centered[checkpointIndex] = true;
                        checkpointTime = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - checkpointTime > 1000L) {
                    letterRows[checkpointIndex] = -1;
                    letterCols[checkpointIndex] = -1;
                    collected[checkpointIndex] = true;
                    // The pre-increment applies before both comparisons, so phase advances after
                    // the second and the fifth checkpoint.
                    if (++checkpointIndex == 2 || checkpointIndex == 5) {
                        advancePhase = true;
                    }

                    // After the last checkpoint the view returns to the level start and the
                    // triggered state begins.
                    if (checkpointIndex == 5) {
                        canvas.flashScreen(0, 0, 0, 0, true);
                        triggered = true;
                        posX = tileSize * (colStart[currentLevel] + colEnd[currentLevel]) / 2;
                        posY = tileSize * (rowEnd[currentLevel] + 7);
                        heading = 0;
                        setCameraTarget(posX, posY);
                        advancePhase = true;
                    }
                }
            } else if (phase == 3 && !returned && System.currentTimeMillis() - timerStart > timerDuration) {
                posY -= offsetY;
                setCameraTarget(posX, posY);
                offsetY = Math.min(offsetY + 1, 8);
            } else if (phase == 4) {
                posY -= offsetY;
                setCameraTarget(posX, posY);
                offsetY = Math.min(offsetY + 1, 8);
                offsetX = 2;
            } else if (phase == 5) {
                posY -= offsetY;
                posX -= offsetX;
                // The +360 keeps the modulo non-negative, since Java % keeps the dividend's sign.
                // Turning 10° per frame clamps at 180; for example, 190 becomes 180, and 180 stays
                // 180.
                heading = Math.max((heading - 10 + 360) % 360, 180);
                offsetX = Math.max(offsetX - 1, 0);
                // offsetY falls from up to 8 down to -6, so the vertical motion reverses from
                // upward to downward.
                offsetY = Math.max(offsetY - 1, -6);
                setCameraTarget(posX, posY);
            } else if (phase == 6) {
                posY -= offsetY;
                posX -= offsetX;
                // This turns 10° per frame up to 270. For example, 180 becomes 190, and 265
                // becomes 270.
                heading = Math.min((heading + 10) % 360, 270);
                offsetX = Math.min(offsetX + 1, 6);
                offsetY = Math.min(offsetY + 1, 0);
                setCameraTarget(posX, posY);
            } else if (phase == 7) {
                posX -= 2;
                heading = Math.max((heading - 10 + 360) % 360, 210);
            }

            if (triggered) {
                if (isInLevelTarget(posX + carHalfLength, posY + carHalfWidth)) {
                    posX = 3 * tileSize - carHalfLength;
                    posY = (levelHeights[0] - 3) * tileSize;
                    currentLevel = 0;
                    setCameraTarget(posX, posY);
                } else if (isAtCrashWall(posX + carHalfLength, posY + carHalfWidth + moveY)) {
                    gameOver = false;
                    // Coming back from the race restores the saved level and resumes at phase 4,
                    // 11 columns from the right edge and 2 rows below the middle.
                    runRace(70, 70, 0);
                    triggered = false;
                    makeValuesPositive();
                    currentState = stateTutorial;
                    returned = true;
                    currentLevel = savedLevel;
                    posX = (levelWidths[currentLevel] - 11) * tileSize;
                    posY = (levelHeights[currentLevel] / 2 + 2) * tileSize;
                    setCameraTarget(posX, posY);
                    offsetY = 0;
                    phase = 4;
                    resetTip();
                    showMessage(1, tutorialTextBase, 4);
                }
            }

            // phase starts at -1 with advancePhase true, so the first frame enters phase 0. It
            // never passes tutorialTextCount - 1 (8).
            if (advancePhase) {
                if (phase < tutorialTextCount - 1) {
                    phase++;
                }

                if (phase == 1) {
                    checkpointIndex = 0;
                } else if (phase == 6) {
                    offsetX = 0;
                    offsetY = -2;
                }
                resetTip();
                showMessage(1, tutorialTextBase, phase);
                advancePhase = false;
            } else if (promptVisible && System.currentTimeMillis() - timerStart > timerDuration) {
                promptVisible = false;
                if (phase == 0 || phase > 3) {
                    advancePhase = true;
                }

                if (phase == tutorialTextCount - 1) {
                    done = true;
                }
            }

            if (!done && canvas.onTime) {
                renderScene(posX, posY, false, triggered, phase == 0 || phase > 2);
                canvas.repaintBuffer();
            }
            canvas.throttle(50);
        }

        soundPlayer.stop(soundEngine);
        canvas.clearBuffer();
        makeValuesPositive();
        promptVisible = false;
    }

    /**
     * The bonus ends 30 s after it was taken. The check does nothing once the bonus is already
     * off.
     */
    public final void expireBonus(long currentTime) {
        if (!bonusActive) {
            return;
        }
        if (currentTime - bonusTime > 30000L) {
            bonusActive = false;
        }
    }

    public final void playAttempt() {
        clearMarkedTiles();
        currentState = stateGame;
        canvas.clearKeys();

        boolean exit = false;

        canvas.resetFrameTimer();
        int carX = getStartX();
        int carY = getStartY();
        heading = getStartAngle();

        turnRate = 5;
        setCameraTarget(carX, carY);
        moveX = 0;
        moveY = 0;
        playerDx = 0;
        playerDy = 0;
        accelX = 0;
        accelY = 0;
        baseThrust = 750;
        sideSlipLevel = 100;
        thrust = baseThrust;
        fullThrust = baseThrust;
        baseDistance = 200;
        baseGrip = 500;
        hazardGrip = 800;
        traction = baseDistance;
        shiftBits = 6;
        frameRate = 20;

        for (int i = 0; i < particleCount; i++) {
            particleX[i] = -10;
            particleY[i] = -10;
            particleX2[i] = -10;
            particleY2[i] = -10;
        }

        boolean spinning = false;
        boolean spinActive = false;
        long spinDuration = 300L;
        long spinStart = 0L;
        boolean braking = false;
        long brakeDuration = 500L;
        long brakeStart = 0L;
        descentPhase = false;
        descentStep = 0;
        long descentStart = 0L;
        boolean crashed = false;
        carCondition = 100;

        halfDistance = baseDistance >> 1;
        fullSpeedSq = 128 * thrust * 128 * thrust / (halfDistance * halfDistance);

        long lastTick = System.currentTimeMillis();
        secondsLeft = 180; // seconds left before the car stops
        speedGauge = 0;
        boolean hitCar = false;
        boolean turning = false;
        boolean accelerating = false;
        inCountdown = true;
        countdownStep = 0;
        long countdownStart = System.currentTimeMillis();
        trailIndex = -1;
        smokeIndex = -1;
        int savedLevel = currentLevel;
        effectActive = false;
        resetHints();
        boolean lettersCollected = false;
        makeValuesPositive();
        unmarkCells();

        // Only levels 3 and 4 have NPC cars. The same check guards moveNpcs each frame.
        if (currentLevel == 3 || currentLevel == 4) {
            initNpcs();
        }

        if (attemptsLeft == 3) {
            resetTip();
            showMessage(1, messageLabelBase, 5);
        }
        bonusActive = false;
        while (!exit) {
            canvas.finishIfDone();
            if (!soundPlayer.isPlaying(soundEngine)) {
                soundPlayer.play(soundEngine, soundPlayer.volume, -1);
            }
            long currentTime = System.currentTimeMillis();

            int prevX = carX;
            int prevY = carY;
            if (isRightSoftKeyHeld()) {
                clearRightSoftKey();
                aborted = runPauseMenu();
                exit = aborted;
            }

            if (!inCountdown) {
                // steering
                if (!canvas.isKeyDown(Canvas.KEY_NUM1) && !canvas.isKeyDown(Canvas.KEY_NUM4) && !canvas.gameActionDown[Canvas.LEFT]) {
                    if (!canvas.isKeyDown(Canvas.KEY_NUM3) && !canvas.isKeyDown(Canvas.KEY_NUM6) && !canvas.gameActionDown[Canvas.RIGHT]) {
                        turning = false;
                    } else if (!spinning) {
                        turnRate -= computeTurnStep(playerDx, playerDy);
                        turning = true;
                    }
                } else if (!spinning) {
                    turnRate += computeTurnStep(playerDx, playerDy);
                    turning = true;
                }

                // throttle and handbrake
                if (!canvas.isKeyDown(Canvas.KEY_NUM1) && !canvas.isKeyDown(Canvas.KEY_NUM3) && !canvas.isKeyDown(Canvas.KEY_NUM2)
                        && !canvas.gameActionDown[Canvas.UP]) {
                    if (!canvas.isKeyDown(Canvas.KEY_NUM8) && !canvas.gameActionDown[Canvas.DOWN]) {
                        accelerating = false;
                    } else {
                        // The key is released as soon as it is read, so holding '8' starts only
                        // one spin.
                        canvas.releaseKey(Canvas.KEY_NUM8);
                        canvas.gameActionDown[Canvas.DOWN] = false;
                        if (!spinning) {
                            // spinning is never cleared inside this loop. One handbrake press
                            // therefore blocks steering changes for the rest of the run and arms
                            // the "stopped after spin" exit.
                            spinning = true;
                            spinActive = true;
                            spinStart = System.currentTimeMillis();
                        }
                    }
                } else {
                    accelerating = true;
                }
            } else if (currentTime - countdownStart > countdownStepMs) {
                countdownStep++;
                if (countdownStep == countdownStepCount) {
                    inCountdown = false;
                }
                countdownStart = currentTime;
            }

            // With autoPilotFlag at 1 (the default), throttle is always on once the countdown is
            // over, whatever keys are held.
            accelerating |= !inCountdown && autoPilotFlag == 1;

            // Once per second after the countdown the timer counts down. At zero, the speed inputs
            // are cut to 0, so the car can only coast.
            if (!inCountdown && currentTime - lastTick > 1000L) {
                if (secondsLeft > 0) {
                    secondsLeft--;
                    lastTick = currentTime;
                } else {
                    sideSlipLevel = 0;
                    baseThrust = 0;
                    thrust = 0;
                }
            }
            updateAnimation(currentTime);
            updateBlink(currentTime);
            expireBonus(currentTime);

            updateHeading(turning);
            // Only one car state runs per frame, in this priority: spin, then exit braking, then
            // descent, then normal driving.
            if (spinActive) {
                applySpin();
                if (System.currentTimeMillis() - spinStart > spinDuration) {
                    spinActive = false;
                    triggerHint(false, false, -1, true, false, false);
                }
            } else if (braking) {
                traction = computeTraction(baseDistance, playerDx, playerDy, turnRate);
                thrust = computeSpinTraction(sideSlipLevel, playerDx, playerDy, turnRate);
                if (turnRate == 0) {
                    turnRate += 20;
                } else {
                    // This pushes the steering value 20 further from zero each frame for
                    // brakeDuration (500 ms). For example, -30 becomes -50. Zero is treated as
                    // positive.
                    turnRate += canvas.sign(turnRate) * 20;
                }
                braking = System.currentTimeMillis() - brakeStart < brakeDuration;
            } else if (descentPhase) {
                thrust = 0;
                int tileX = carX >> tileShift;
                int tileY = carY >> tileShift;

                // A car on the outer column or row of the map has its speed on that axis zeroed,
                // so it cannot drift off the map during descent.
                if (tileX == levelWidths[currentLevel] - 1 || tileX == 0) {
                    playerDx = 0;
                }

                if (tileY == levelHeights[currentLevel] - 1 || tileY == 0) {
                    playerDy = 0;
                }

                // descentStart is not refreshed. After the first 500 ms, descentStep grows by one
                // every frame until it reaches the larger car half-size. The loop then ends once
                // no bonus message is pending.
                if (currentTime - descentStart > 500L) {
                    playerDx = 0;
                    playerDy = 0;
                    if (descentStep < Math.max(carHalfLength, carHalfWidth)) {
                        descentStep++;
                    } else if (!promptVisible) {
                        exit = true;
                    }
                }
            } else {
                if (isOnHazard(carX + carHalfLength, carY + carHalfWidth)) {
                    traction = computeTraction(hazardGrip, playerDx, playerDy, turnRate);
                } else {
                    traction = computeTraction(baseGrip, playerDx, playerDy, turnRate);
                }
                thrust = computeSpinTraction(baseThrust, playerDx, playerDy, turnRate);
                if (isNearExit(carX + carHalfLength, carY + carHalfWidth)) {
                    braking = true;
                    brakeStart = System.currentTimeMillis();
                } else if (isSpecialTile(carX + carHalfLength, carY + carHalfWidth)) {
                    descentPhase = true;
                    descentStart = currentTime;
                    resetTip();
                    showMessage(0, messageLabelBase, 4);
                }
            }

            updatePhysics(accelerating, braking, carX);

            boolean userMoving = true;
            carScreenX = canvas.centerX;
            carScreenY = canvas.centerY;

            // A car hit stays latched until it is handled below, and is cleared after
            // handleWallHit.
            if (!hitCar) {
                hitCar = findBlockingTile(carX + moveX + carHalfLength, carY + moveY + carHalfWidth, lettersCollected);
            }

            if (currentLevel == 3 || currentLevel == 4) {
                // On levels 3 and 4 this overrides both key input and autopilot. There is no
                // throttle while the car is in a collision slot or during the countdown.
                accelerating = currentSlot == -1 && !inCountdown;
                int prevCarCollision = currentSlot;
                trackCarCollision(carX + moveX + carHalfLength, carY + moveY + carHalfWidth);
                // A collision is handled only on the frame currentSlot changes, so staying in
                // contact with the same car does not repeat it.
                if (currentSlot > -1 && currentSlot != prevCarCollision) {
                    handleCollision(carX, carY, spinActive);
                    userMoving = false;
                }
            }

            if (hitCar) {
                handleWallHit(carX, carY, spinning);
                hitCar = false;
                userMoving = false;
            }

            // The car position and canvas.scrollX/canvas.scrollY advance by the same delta, so they
            // stay in step. Frames with a collision skip both.
            if (userMoving) {
                carX += moveX;
                canvas.scrollX += moveX;
                carY += moveY;
                canvas.scrollY += moveY;
                updateViewBounds();
            }
            activateCell(carX + carHalfLength, carY + carHalfWidth);
            lettersCollected |= tryCollect(carX + carHalfLength, carY + carHalfWidth);

            int collectedItem;
            // Item 7 restores grip, speed and damage to their starting values. Item 6 starts the
            // bonus, which expireBonus clears 30 s after it was taken.
            if ((collectedItem = takeItem(carX + carHalfLength, carY + carHalfWidth)) == 7) {
                baseThrust = fullThrust;
                sideSlipLevel = 100;
                carCondition = 100;
                triggerHint(false, false, -1, false, true, false);
            } else if (collectedItem == 6) {
                bonusActive = true;
                bonusTime = currentTime;
                triggerHint(false, false, -1, false, false, false);
            }

            // Both speed components are divided by 128 toward zero before use. The same 7-bit
            // shift is applied wherever these values leave their scaled form.
            updateSpeedGauge(shiftSigned(playerDx, 7), shiftSigned(playerDy, 7), fullSpeedSq, heading);
            triggerHint(carCondition < 60, false, -1, false, false, false);

            if (!promptVisible) {
                // The run ends in three cases: carCondition below 60 unless a spin was started; the
                // timer reaching zero; or, after a spin has finished, a frame in which the car did
                // not move at all. None of these apply while promptVisible is set.
                exit |= carCondition < 60 && !spinning || secondsLeft == 0
                        || spinning && !spinActive && prevX == carX && prevY == carY;
            }

            // Once all letters are collected, a car in the level's target is moved to level 0, three
            // rows above the bottom. Otherwise, reaching the crash wall counts as a crash and ends
            // the loop.
            if (lettersCollected) {
                if (isInLevelTarget(carX + carHalfLength, carY + carHalfWidth)) {
                    carX = 3 * tileSize - carHalfLength;
                    carY = (levelHeights[0] - 3) * tileSize;
                    currentLevel = 0;
                    setCameraTarget(carX, carY);
                } else {
                    crashed = isAtCrashWall(carX + carHalfLength, carY + carHalfWidth + moveY);
                    exit |= crashed;
                }
            }

            if (currentLevel == 3 || currentLevel == 4) {
                moveNpcs();
            }

            if (!exit && canvas.onTime) {
                renderScene(carX, carY, accelerating, lettersCollected, true);
                canvas.repaintBuffer();
            }

            canvas.throttle(50);
        }

        stopRaceSound();
        resetTip();
        inCountdown = false;

        if (crashed) {
            canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
            canvas.flashScreen(0, 232, 112, 0, true);

            int crashMultiplier = getCrashMultiplier(carX + carHalfLength + moveX, carY + carHalfWidth + moveY, heading);
            thrust = fullThrust;
            playerDx = shiftSigned(playerDx, 7);
            playerDy = shiftSigned(playerDy, 7);
            // Addition binds tighter than >>, so this is (200 + 500) >> 1 = 350 with the values
            // set at the start of the attempt, not 200 + 250.
            traction = baseDistance + baseGrip >> 1;

            // With frameRate 20 this gives |1000 / 20 - 1| = 49 and the sign of the current speed.
            // The same 49 is used for driftY.
            int driftX = Math.abs(1000 / frameRate - 1) * canvas.sign(accelX);
            int crashCos = (thrust * canvas.cosTable[heading] - shiftSigned(driftX << shiftBits, 7)) / traction;
            int driftY = Math.abs(1000 / frameRate - 1) * canvas.sign(accelY);
            int crashSin = (-thrust * canvas.sinTable[heading] - shiftSigned(driftY << shiftBits, 7)) / traction;

            int crashSqr = playerDx * playerDx + playerDy * playerDy;
            int maxCrashSqr = crashCos * crashCos + crashSin * crashSin;
            // This is the ratio of squared magnitudes as a percentage, clamped to 0..100 on the
            // next line. runRace is then given at least 30 for it.
            int effCrashSpeedFactor = 100 * crashSqr / maxCrashSqr;
            int crashspeedFactor = Math.max(0, Math.min(effCrashSpeedFactor, 100));
            int strengthMultiplier = crashMultiplier * 100 * crashSqr / (maxCrashSqr * crashDivisor);
            strengthMultiplier = Math.max(0, Math.min(strengthMultiplier, 100));
            System.out.println(new StringBuffer().append("Effective speed: ").append(crashSqr).append(" Max speed: ")
                    .append(maxCrashSqr).toString());
            System.out.println(new StringBuffer().append("Crash Multiplier: ").append(crashMultiplier).toString());
            System.out.println(new StringBuffer().append("crash sin_cos: ").append(hitDirX).append(" ")
                    .append(hitDirY).toString());
            System.out.println(new StringBuffer().append("Speed efficiency: ").append(crashspeedFactor).append("% ")
                    .toString());
            System.out.println(new StringBuffer().append("Crash efficiency: ").append(strengthMultiplier)
                    .append("% ").toString());
            gameOver = true;
            runRace(Math.max(crashspeedFactor, 30), strengthMultiplier, angleToSector(heading));
        } else {
            canvas.onTime = true;
            canvas.clearBuffer();
            canvas.repaintBuffer();
        }
        // The transport above can switch to level 0, so the level is restored on the way out.
        currentLevel = savedLevel;
    }

    /**
     * This blinks only on level 5, toggling once more than a second has passed since the last
     * toggle.
     */
    public final void updateBlink() {
        if (currentLevel != 5) {
            return;
        }
        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - blinkStartTime > 1000L) {
            blinkStartTime = currentTime;
            blinkOn = !blinkOn;
        }
    }

    public final void renderScene(int carX, int carY, 
            boolean accelerating, boolean flag, boolean showCar) {
        canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
        int tileSheet = 40;
        // Level 0 uses tile sheet sprite 40, and every other level uses tileSheetSlot.
        if (currentLevel > 0) {
            tileSheet = tileSheetSlot;
        }

        updateBlink();
        drawMap(canvas.bufferGraphics, tileSheet, true, flag);
        drawTrail(carX + carHalfLength, carY + carHalfWidth, heading, turnRate);

        if (flag && !isOffScreen()) {
            drawZoneOverlay(canvas.bufferGraphics);
        }

        if (showCar) {
            drawSprite(canvas.bufferGraphics, selectedCar, carScreenX, carScreenY, angleToSector(heading), descentStep);
            if (bonusActive) {
                drawSpinner(canvas.bufferGraphics, carX + carHalfLength, carY + carHalfWidth);
            }
        }

        drawSkids(canvas.bufferGraphics, carX + carHalfLength, carY + carHalfWidth, heading, accelerating);

        drawEffect(canvas.bufferGraphics);

        // grows as carCondition falls, capped at 80
        int intensity = Math.min(2 * (100 - carCondition), 80);
        drawOverlays(canvas.bufferGraphics, carX + carHalfLength, carY + carHalfWidth, intensity, flag);
    }

    // shifts the magnitude right, keeping the sign
    public final int shiftSigned(int value, int shift) {
        if (value > 0) {
            return value >> shift;
        } else if (value < 0) {
            return -(-value >> shift);
        } else
            return 0;
    }

    public final int computeSideForce(int dir, int turn, int vx, int vy) {
        int vx7 = shiftSigned(vx, 7);
        int vy7 = shiftSigned(vy, 7);
        // Below this threshold the force is zero. With minForceSpeedSq 100 that means scaled speed under
        // 10: vx = 1280, vy = 0 gives 10² = 100 and already produces a force.
        if (vx7 * vx7 + vy7 * vy7 < minForceSpeedSq) {
            return 0;
        } else {
            // The force grows with the turn rate squared and takes its sign, so it acts against
            // the turn. computeLiftForce is the same with cosine instead of sine.
            return -dragCoefficient * (turn * turn) * canvas.sinTable[dir] * canvas.sign(turn);
        }
    }

    public final int computeLiftForce(int dir, int turn, int vx, int vy) {
        int vx7 = shiftSigned(vx, 7);
        int vy7 = shiftSigned(vy, 7);
        if (vx7 * vx7 + vy7 * vy7 < minForceSpeedSq) {
            return 0;
        } else {
            return -dragCoefficient * (turn * turn) * canvas.cosTable[dir] * canvas.sign(turn);
        }
    }

    /**
     * Returns 0 for short offsets (squared length up to 100); otherwise a
     * value in 4..12 derived from the offset scaled down by 7 bits.
     */
    public final int computeTurnStep(int i, int j) {
        int k = i * i + j * j;
        int l = shiftSigned(i, 7);
        int i1 = shiftSigned(j, 7);
        int j1 = l * l + i1 * i1;
        // The cap keeps 8 * j1 bounded, so the result is clamped to 4..12 only through the min and
        // max below.
        j1 = Math.min(j1, 36000);
        int step = 0;
        if(k > 100)
            step = Math.max(Math.min(12, shiftSigned(8 * j1, 12)), 4);
        return step;
    }

    /**
     * Asks the canvas for a value keyed by the tile of i, with a limit
     * derived from j. Returns 0 when that limit is not positive.
     */
    public final int computeHitJitter(int i, int j)
    {
        // Subtraction binds tighter than >>, so this is (100 - j) >> 5. For example, j = 36 gives
        // 2, and any j above 68 gives 0.
        int k = 100 - j >> 5;
        int l = i >> tileShift;
        if(k > 0)
            return canvas.randomInt(l * 1000, k);
        else
            return 0;
    }

    /**
     * Moves speedGauge two steps towards a target (capped at 100) computed from
     * the vector (i, j) and the sine/cosine table entry l, scaled by k.
     */
    public final void updateSpeedGauge(int i, int j, int k, int l) {
        // k must be non-zero, because the next line divides by it.
        int i1 = shiftSigned(i * canvas.sinTable[l] - j * canvas.cosTable[l], 7);
        int j1 = Math.min(100, i1 * i1 * 100 / k);
        if(speedGauge < j1)
            speedGauge += 2;
        else
        if(speedGauge > j1)
            speedGauge -= 2;
    }

    /**
     * Overlay dispatcher: draws the HUD, the off-screen direction arrow
     * when requested, and the gauge panel unless the play screen is active.
     */
    public final void drawOverlays(Graphics g, int i, int j, int k, boolean flag) {
        drawHud(g);
        if(flag && isOffScreen())
            drawArrow(g, i, j);
        if(currentState != stateTutorial)
            drawDashboard(g, k);
    }

    /**
     * Draws the edge-of-screen arrow that points to the centre of the current
     * level's target area. One of eight directions is chosen by comparing the
     * normalised direction vector against the sine and cosine tables.
     */
    public final void drawArrow(Graphics g, int i, int j) {
        int k = rowEnd[currentLevel] + rowStart[currentLevel] >> 1;
        int l = colEnd[currentLevel] + colStart[currentLevel] >> 1;
        int i1 = l * tileSize + halfTileSize - i;
        // Negated so that a positive value points up the screen, where y grows downwards.
        int j1 = -(k * tileSize + halfTileSize - j);
        int k1 = isqrt(i1 * i1 + j1 * j1);
        // Scales the vector to length 128 so it can be compared with the table entries. The table
        // indices 23, 68, …, 338 split the circle into eight 45-degree sectors centred on 0, 45,
        // …, 315.
        j1 = (j1 << 7) / k1;
        i1 = (i1 << 7) / k1;
        // Sprite 31 holds eight frames side by side, so each frame is 2 * l1 wide, or 1/8 of the
        // sprite. l1 is half a frame width.
        int l1 = textRenderer.getSpriteWidth(31) >> 4;
        int i2 = textRenderer.getSpriteHeight(31) >> 1;
        // 0 degrees is right (2), 45 is up-right (1), 90 is up (0), and so on round to 315,
        // down-right (3). If no branch matches, arrowDir, arrowX and arrowY keep their previous
        // values.
        if(j1 >= canvas.sinTable[338] && j1 < canvas.sinTable[23] && i1 > canvas.cosTable[23])
        {
            arrowDir = 2;
            arrowX = canvas.width - 2 * l1;
            arrowY = canvas.centerY - i2;
        }

        else
        if(j1 >= canvas.sinTable[23] && j1 < canvas.sinTable[68] && i1 <= canvas.cosTable[23] && i1 > canvas.cosTable[68])
        {
            arrowDir = 1;
            arrowX = canvas.width - 2 * l1;
            arrowY = 0;
        }

        else
        if(j1 >= canvas.sinTable[68] && i1 <= canvas.cosTable[68] && i1 > canvas.cosTable[113])
        {
            arrowDir = 0;
            arrowX = canvas.centerX - l1;
            arrowY = textRenderer.getSpriteHeight(47);
        }

        else
        if(j1 <= canvas.sinTable[113] && j1 > canvas.sinTable[158] && i1 <= canvas.cosTable[113] && i1 > canvas.cosTable[158])
        {
            arrowDir = 7;
            arrowX = 0;
            arrowY = 0;
        }

        else
        if(j1 <= canvas.sinTable[158] && j1 > canvas.sinTable[203] && i1 < canvas.cosTable[158])
        {
            arrowDir = 6;
            arrowX = 0;
            arrowY = canvas.centerY - i2;
        }

        else
        if(j1 <= canvas.sinTable[203] && j1 > canvas.sinTable[248] && i1 >= canvas.cosTable[203] && i1 < canvas.cosTable[248])
        {
            arrowDir = 5;
            arrowX = 0;
            arrowY = canvas.height - 2 * i2;
        }

        else
        if(j1 <= canvas.sinTable[248] && i1 > canvas.cosTable[248] && i1 < canvas.cosTable[293])
        {
            arrowDir = 4;
            arrowX = canvas.centerX - l1;
            arrowY = canvas.height - 2 * i2 - 20;
        }

        else
        if(j1 >= canvas.sinTable[293] && j1 < canvas.sinTable[338] && i1 >= canvas.cosTable[293] && i1 < canvas.cosTable[338])
        {
            arrowDir = 3;
            arrowX = canvas.width - 2 * l1;
            arrowY = canvas.height - 2 * i2;
        }
        // Clipping to one frame and shifting the sprite left by arrowDir frames makes only the
        // chosen arrow visible.
        g.setClip(arrowX, arrowY, 2 * l1, 2 * i2);
        textRenderer.graphics = g;
        textRenderer.drawSprite(31, arrowX - 2 * arrowDir * l1, arrowY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left-pads the string to the given width by prepending "0" characters.
     */
    public final String padLeft(String s, int i) {
        String s1 = s;
        // The bound uses the original length, so the loop adds exactly the missing count. Longer
        // strings are returned unchanged. For example, padLeft("7", 3) gives "007".
        for(int j = 0; j < i - s.length(); j++)
            s1 = new StringBuffer().append("0").append(s1).toString();

        return s1;
    }

    /**
     * Right-pads the string to the given width by appending a space character
     * per missing position.
     */
    public final String padRight(String s, int i)
    {
        String s1 = s;
        for(int j = 0; j < i - s.length(); j++)
            s1 = new StringBuffer().append(s1).append(" ").toString();

        return s1;
    }

    /**
     * Resets the "collected" flags and turns the negated positions of
     * collected items back to positive values.
     */
    public final void makeValuesPositive() {
        for(int i = 0; i < 5; i++)
        {
            collected[i] = false;
            if(letterRows[i] < 0)
                letterRows[i] = -letterRows[i];
            if(letterCols[i] < 0)
                letterCols[i] = -letterCols[i];
        }

    }

    /**
     * Restores tiles flipped to their "taken" (negative) state back to their
     * pickup value.
     */
    public final void unmarkCells() {
        for(int i = 0; i < levelHeights[currentLevel]; i++)
        {
            for(int j = 0; j < levelWidths[currentLevel]; j++)
                if(mapData[currentLevel][1][j][i] == -7)
                    mapData[currentLevel][1][j][i] = 7;
                else
                if(mapData[currentLevel][1][j][i] == -6)
                    mapData[currentLevel][1][j][i] = 6;

        }

    }

    /**
     * Draws the fixed HUD panel: the banner at the center top and the small
     * icons of each of the 5 collectible items. Items that have not
     * yet been picked up remain hidden.
     */
    public final void drawHud(Graphics g) {
        g.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.graphics = g;
        textRenderer.drawSprite(47, canvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        for(int i = 0; i < 5; i++)
            if(collected[i])
            {
                // Icons start 8 px inside the banner's left edge and are spaced one icon width
                // plus 2 px apart.
                int j = (canvas.centerX - (textRenderer.getSpriteWidth(47) >> 1)) + 8 + i * ((2 * iconSize + 2));
                int k = 0;
                g.setClip(j, k, 2 * iconSize, 2 * iconSize);
                textRenderer.drawSprite(42 + i, j, k, Graphics.TOP | Graphics.LEFT);
            }

    }

    /**
     * If the tile under the given position holds a pickup (7 or 6), marks it
     * as taken and returns its type. Returns -1 if nothing was picked.
     */
    public final int takeItem(int i, int j) {
        if(currentLevel == 0)
            return -1;
        int k = i >> tileShift;
        int l = j >> tileShift;
        // Layer 1 is indexed [column][row]. The position must lie inside the map, or the lookup
        // goes out of bounds.
        if(mapData[currentLevel][1][k][l] == 7)
        {
            // The negative value marks the pickup as taken. unmarkCells turns it back into 7 or 6.
            mapData[currentLevel][1][k][l] = -7;
            return 7;
        }

        if(mapData[currentLevel][1][k][l] == 6)
        {
            mapData[currentLevel][1][k][l] = -6;
            return 6;
        } else
        {
            return -1;
        }
    }

    /**
     * Collects any level item lying in the tile under the given position and
     * triggers the matching hint. Returns true once all items are collected.
     */
    public final boolean tryCollect(int i, int j) {
        boolean flag = false;
        int k = i >> tileShift;
        int l = j >> tileShift;
        for(int i1 = 0; i1 < 5; i1++)
            if(letterRows[i1] == l && letterCols[i1] == k)
            {
                collected[i1] = true;
                letterRows[i1] = -letterRows[i1];
                letterCols[i1] = -letterCols[i1];
                flag = true;
            }

        boolean flag1 = allCollected();
        // When both apply, the all-collected hint takes precedence over the single-pickup hint.
        if(flag1)
            triggerHint(false, false, 1, false, false, false);
        else
        if(flag)
            triggerHint(false, false, 0, false, false, false);
        return flag1;
    }

    /**
     * Read-only check: true when all collectibles for the current level have
     * been gathered by the player.
     */
    public final boolean allCollected() {
        for(int i = 0; i < 5; i++)
            if(!collected[i])
                return false;

        return true;
    }

    /**
     * Draws the gauge panel: the background, the needle driven by speedGauge, the
     * three-digit counter, a row of icons and the dial sprite scaled by i.
     */
    public final void drawDashboard(Graphics g, int i) {
        g.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.graphics = g;
        textRenderer.drawSprite(36, canvas.centerX, canvas.height, Graphics.BOTTOM | Graphics.HCENTER);
        int pivotX = canvas.centerX - 40;
        int pivotY = canvas.height - 18;
        // speedGauge 0..100 maps to table index 0..270. For example, 50 gives 135.
        int j = Math.min(359, Math.max(0, (speedGauge * 270) / 100));
        int k = pivotX - shiftSigned(12 * canvas.sinTable[j], 7);
        int l = pivotY + shiftSigned(12 * canvas.cosTable[j], 7);
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(0xff0000);
        g.drawLine(pivotX, pivotY, k, l);
        String s = padLeft((new StringBuffer()).append("").append(secondsLeft).toString(), 3);
        textRenderer.drawString(s, 163, 205, Graphics.BOTTOM | Graphics.RIGHT);
        int i1 = canvas.centerX - textRenderer.getSpriteWidth(34);
        int j1 = canvas.height;
        textRenderer.graphics = g;
        for(int k1 = 0; k1 < attemptsLeft; k1++)
            textRenderer.drawSprite(34, i1 + k1 * textRenderer.getSpriteWidth(34), j1, Graphics.BOTTOM | Graphics.LEFT);

        // Half the side of the clip square around the dial. With a sprite 40 wide and i = 50, l1
        // is 10 and a 20x20 square is shown. i = 100 shows the whole sprite.
        int l1 = (i * textRenderer.getSpriteWidth(35)) / 200;
        g.setClip(canvas.centerX - 40 - l1, canvas.height - 18 - l1, 2 * l1, 2 * l1);
        textRenderer.graphics = g;
        textRenderer.drawSprite(35, canvas.centerX - 40, canvas.height - 18, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws frame l of car sprite i centred on (j, k), clipped inwards by i1.
     * On the drive and tutorial screens a shadow sprite is drawn first, offset
     * by two pixels.
     */
    public final void drawSprite(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = j - carHalfLength;
        int k1 = k - carHalfWidth;
        textRenderer.graphics = g;
        int l1 = 0;
        // The shadow, sprite carSpriteBase + carModelCount, is drawn first so the car covers it. Its clip
        // is offset 2 px left and 2 px down.
        if(currentState == stateGame || currentState == stateTutorial)
        {
            g.setClip(j1 - 2 + i1, k1 + 2 + i1, 2 * carHalfLength - 2 * i1, 2 * carHalfWidth - 2 * i1);
            textRenderer.drawSprite(carSpriteBase + carModelCount, j1 - 2 * l * carHalfLength - 2, k1 + 2, Graphics.TOP | Graphics.LEFT);
        }
        // i1 insets the clip on every side. Frame l is selected by shifting the sprite left by l
        // frame widths.
        g.setClip(j1 + i1, k1 + i1, 2 * carHalfLength - 2 * i1, 2 * carHalfWidth - 2 * i1);
        textRenderer.drawSprite(carSpriteBase + i, j1 - 2 * l * carHalfLength, k1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns hitDirX / hitDirY in 7-bit fixed point, or 16384 when hitDirY
     * is zero.
     */
    public final int computeRatio()
    {
        // Stands in for an unbounded ratio so a zero hitDirY never reaches the division. For
        // example, hitDirX 64 and hitDirY 128 give 64.
        int i = 16384;
        if(hitDirY != 0)
            i = (hitDirX << 7) / hitDirY;
        return i;
    }

    /**
     * Checks if the target area of the current level is outside of the visible
     * viewport: returns true if the arrow overlay should be shown.
     */
    public final boolean isOffScreen() {
        // canvas.scrollY is the vertical scroll in pixels and canvas.scrollX the horizontal one.
        if(rowStart[currentLevel] * tileSize > canvas.scrollY + canvas.height)
            return true;
        if((rowEnd[currentLevel] + 1) * tileSize < canvas.scrollY)
            return true;
        if(colStart[currentLevel] * tileSize > canvas.scrollX + canvas.width)
            return true;
        return  (colEnd[currentLevel] + 1) * tileSize < canvas.scrollX;
    }

    /**
     * Updates the cached bounds (in tiles) of the visible window:
     * firstVisibleRow/lastVisibleRow = first/last visible row, firstVisibleCol/lastVisibleCol = first/last
     * visible column. They are clamped to the map when wrapping is off.
     */
    public final void updateViewBounds()
    {
        firstVisibleRow = canvas.scrollY >> tileShift;
        // Bounds are inclusive, and partly visible tiles count. For example, phase 40 and height
        // 208 give rows 1..7.
        lastVisibleRow = canvas.scrollY + canvas.height >> tileShift;
        firstVisibleCol = canvas.scrollX >> tileShift;
        lastVisibleCol = canvas.scrollX + canvas.width >> tileShift;
        // When wrapMap is set, the bounds are left unclamped and may be negative or past the map.
        // drawMap folds them back with wrapRow and wrapCol.
        if(!wrapMap)
        {
            firstVisibleRow = Math.max(firstVisibleRow, 0);
            lastVisibleRow = Math.min(lastVisibleRow, levelHeights[currentLevel] - 1);
            firstVisibleCol = Math.max(firstVisibleCol, 0);
            lastVisibleCol = Math.min(lastVisibleCol, levelWidths[currentLevel] - 1);
        }
    }

    /**
     * Wraps a row index into the map range (used by the scrolling window).
     */
    public final int wrapRow(int i) {
        // Corrects by only one map length, so i must lie in [-levelHeights, 2 * levelHeights).
        if(i < 0)
            return i + levelHeights[currentLevel];
        if(i >= levelHeights[currentLevel])
            return i - levelHeights[currentLevel];
        else
            return i;
    }

    /**
     * Wraps a column index into the map range (used by the scrolling window).
     */
    public final int wrapCol(int i) {
        if(i < 0)
            return i + levelWidths[currentLevel];
        if(i >= levelWidths[currentLevel])
            return i - levelWidths[currentLevel];
        else
            return i;
    }

    /**
     * Swaps tile code 5 with 21 and 6 with 22; other codes are returned
     * unchanged.
     */
    public final int flipCode(int i) {
        if(i == 5)
            return 21;
        if(i == 21)
            return 5;
        if(i == 6)
            return 22;
        return i != 22 ? i : 6;
    }

    /**
     * Renders the tiles of the map's first layer that fall in the visible
     * window, using sprite i as the tile sheet. When flag is set, the object
     * drawn on each unwrapped cell (cars, pickups, items) follows its tile.
     */
    public final void drawMap(Graphics g, int i, boolean flag, boolean flag1)
    {
        // j is the number of tiles per row of the tile sheet.
        int j = textRenderer.getSpriteWidth(i) >> tileShift;
        textRenderer.getSpriteHeight(i);
        // With clamped bounds the loop draws nothing past the map edge, so clearBuffer runs first.
        if(!wrapMap)
            canvas.clearBuffer();
        for(int l1 = firstVisibleRow; l1 <= lastVisibleRow; l1++)
        {
            for(int i2 = firstVisibleCol; i2 <= lastVisibleCol; i2++)
            {
                int l3 = wrapRow(l1);
                int j4 = wrapCol(i2);
                int j2 = mapData[currentLevel][0][j4][l3];
                if(blinkOn)
                    j2 = flipCode(j2);

                if(j2 > 0)
                {
                    // Codes are 1-based. With 8 tiles per sheet row, code 11 becomes index 10,
                    // which is sheet row 1 (j3), column 2 (l2).
                    j2--;
                    int j3 = j2 / j;
                    int l2 = j2 - j3 * j;
                    textRenderer.graphics = g;
                    g.setClip((i2 * tileSize) - canvas.scrollX, (l1 * tileSize) - canvas.scrollY, tileSize, tileSize);
                    // On row rowEnd, from one column before colStart to one after colEnd,
                    // sprite 40 replaces the sheet tile.
                    if(l1 == rowEnd[currentLevel] && i2 >= colStart[currentLevel] - 1 && i2 <= colEnd[currentLevel] + 1 && currentLevel != 0)
                    {
                        if(flag1)
                        {
                            // The sprite is placed so its left edge sits at column colStart - 1
                            // and its top one tile higher. The tile clip therefore shows the part
                            // belonging to this cell in the sprite's second tile row.
                            textRenderer.drawSprite(40, (i2 * tileSize) - ((i2 - colStart[currentLevel]) + 1) * tileSize - canvas.scrollX, (l1 * tileSize) - tileSize - canvas.scrollY, Graphics.TOP | Graphics.LEFT);
                            int i5 = (i2 * tileSize + halfTileSize - ominiFrameWidth) - canvas.scrollX;
                            int j5 = ((l1 + 1) * tileSize - ominiHeight) - canvas.scrollY;
                            // Replaces the tile clip with a strip at the bottom of the tile.
                            // colStart shows frame blinkState, and colEnd shows frame blinkState +
                            // 2.
                            g.setClip(i5, j5, 2 * ominiFrameWidth, ominiHeight);
                            if(l1 == rowEnd[currentLevel] && i2 == colStart[currentLevel])
                                textRenderer.drawSprite(41, i5 - 2 * blinkState * ominiFrameWidth, j5, Graphics.TOP | Graphics.LEFT);
                            else
                            if(l1 == rowEnd[currentLevel] && i2 == colEnd[currentLevel])
                                textRenderer.drawSprite(41, i5 - 2 * (blinkState + 2) * ominiFrameWidth, j5, Graphics.TOP | Graphics.LEFT);
                        } else
                        {
                            textRenderer.drawSprite(40, (i2 * tileSize) - canvas.scrollX, (l1 * tileSize) - tileSize - canvas.scrollY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else
                    {
                        textRenderer.drawSprite(i, (i2 * tileSize) - (l2 * tileSize) - canvas.scrollX, (l1 * tileSize) - (j3 * tileSize) - canvas.scrollY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Objects are drawn only where the cell was not wrapped, so a wrapped copy of
                    // the map never repeats them.
                    if(flag && l3 == l1 && j4 == i2)
                    {
                        // The first matching drawer wins, so a cell shows at most one object. Coin
                        // codes 15 and 25 are also at least 10, so drawCoinCell must stay ahead
                        // of drawParkedCar or an activated coin would be drawn as a car.
                        if(!drawEnemyAt(g, l1, i2) && !drawCoinCell(g, l1, i2) && !drawPickup(g, l1, i2) && !drawParkedCar(g, l1, i2))
                            drawLetter(g, l1, i2);
                    }
                }
            }

        }

    }

    /**
     * Checks whether this map cell holds object code 5, 15 or 25.
     */
    public final boolean isCoinCell(int i, int j)
    {
        if(mapData[currentLevel][1][j][i] == 5 || mapData[currentLevel][1][j][i] == 15 || mapData[currentLevel][1][j][i] == 25)
            return true;
        else
            return false;
    }

    /**
     * Activates the cell under the given position: code 5 becomes 15 and the
     * activation time is recorded.
     */
    public final void activateCell(int i, int j) {
        int k = i >> tileShift;
        int l = j >> tileShift;
        // Coins exist only on levels whose layerCounts value is above 1. Only an idle coin (5) can be
        // activated.
        if(layerCounts[currentLevel] > 1 && mapData[currentLevel][1][k][l] == 5)
        {
            mapData[currentLevel][1][k][l] = 15;
            activatedAt = System.currentTimeMillis();
        }
    }

    /**
     * Draws a coin cell, advancing an activated one to its next state once
     * activeDuration has passed, and offsetting it per state.
     * Returns true if a coin was drawn, false otherwise.
     */
    public final boolean drawCoinCell(Graphics g, int i, int j)
    {
        if(layerCounts[currentLevel] > 1 && isCoinCell(i, j))
        {
            if(mapData[currentLevel][1][j][i] == 15)
            {
                long l = System.currentTimeMillis();
                // activatedAt is shared by all cells, so one timer paces every activated coin.
                if(l - activatedAt > activeDuration)
                {
                    // 15 becomes 25 and then stays, because only 15 is advanced.
                    mapData[currentLevel][1][j][i] += 10;
                    activatedAt = l;
                }
            }
            int i1 = 0;
            int j1 = 0;
            int k1 = 0;
            // The tens digit gives the coin state: 5 gives 0, 15 gives 1 and 25 gives 2. Only 15
            // advances, so the state never goes past 2, the last index of shakeOffsetsX and
            // shakeOffsetsY.
            if((k1 = mapData[currentLevel][1][j][i] / 10) > 0)
            {
                // The offset direction alternates with column and row parity. For example, state 2
                // in an even column and odd row shifts x by +10 and y by +10.
                if(j % 2 == 0)
                    i1 = 1;
                else
                    i1 = -1;
                if(i % 2 == 0)
                    j1 = 1;
                else
                    j1 = -1;
            }
            int l = j * tileSize + halfTileSize - birilliWidth - canvas.scrollX + i1 * shakeOffsetsX[k1];
            int i2 = i * tileSize + halfTileSize - birilliHalfHeight - canvas.scrollY + j1 * shakeOffsetsY[k1];
            g.setClip(l, i2, 2 * birilliWidth, 2 * birilliHalfHeight);
            textRenderer.graphics = g;
            textRenderer.drawSprite(49, l - 2 * k1 * birilliWidth, i2, Graphics.TOP | Graphics.LEFT);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws the car occupying the given cell on levels 3 and 4. Returns true
     * if one was found (and was drawn).
     */
    public final boolean drawEnemyAt(Graphics g, int i, int j)
    {
        if(currentLevel == 3 || currentLevel == 4)
        {
            for(int k = 0; k < carSlots; k++)
            {
                int j1 = carPosY[k] >> tileShift;
                int k1 = carPosX[k] >> tileShift;
                // Only the first car whose centre lies in this cell is drawn. carFacingFrames[k] is
                // passed as the frame index.
                if(i == j1 && j == k1)
                {
                    drawSprite(g, carTypes[k],  carPosX[k] - canvas.scrollX,  carPosY[k] - canvas.scrollY,  carFacingFrames[k], 0);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Draws a car for object codes of 10 and above: the tens digit selects the
     * sprite and the units digit the frame. Returns true if present and drawn.
     */
    public final boolean drawParkedCar(Graphics g, int i, int j)
    {
        if(layerCounts[currentLevel] > 1 && mapData[currentLevel][1][j][i] >= 10)
        {
            int k = j * tileSize + halfTileSize - canvas.scrollX;
            int l = i * tileSize + halfTileSize - canvas.scrollY;
            int i1 = mapData[currentLevel][1][j][i] / 10;
            int j1 = mapData[currentLevel][1][j][i] - i1 * 10;
            i1--;
            // Units digits 1..4 select frames 12, 0, 4 and 8. For example, code 23 draws sprite 1
            // at frame 4. Other units digits draw nothing but still return true.
            if(j1 == 1)
                drawSprite(g, i1, k, l, 12, 0);
            else
            if(j1 == 2)
                drawSprite(g, i1, k, l, 0, 0);
            else
            if(j1 == 3)
                drawSprite(g, i1, k, l, 4, 0);
            else
            if(j1 == 4)
                drawSprite(g, i1, k, l, 8, 0);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws the animated pickups of the map (codes 6 and 7), advancing their
     * five-frame animations. Returns true if one was drawn.
     */
    public final boolean drawPickup(Graphics g, int i, int j)
    {
        if(currentLevel == 0)
            return false;
        if(mapData[currentLevel][1][j][i] == 6)
        {
            // integraFrame is shared with drawSpinner and advances once per drawn cell, not once per
            // frame.
            integraFrame++;
            if(integraFrame == 5)
                integraFrame = 0;
            drawItemAt(g, i, j, 50, integraFrameWidth, integraHalfHeight, integraFrame);
            return true;
        }
        if(mapData[currentLevel][1][j][i] == 7)
        {
            keyItemFrame++;
            if(keyItemFrame == 5)
                keyItemFrame = 0;
            drawItemAt(g, i, j, 48, keyItemFrameWidth, keyItemHeight, keyItemFrame);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws a single frame of an animated item at the center of the given cell.
     * The sprite is centered on the tile by applying half-widths and a
     * frame shift on the x-axis.
     */
    public final void drawItemAt(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        // i is the row and j the column. l and i1 are the sprite's half width and half height.
        int k1 = j * tileSize + halfTileSize - l - canvas.scrollX;
        int l1 = i * tileSize + halfTileSize - i1 - canvas.scrollY;
        textRenderer.graphics = g;
        g.setClip(k1, l1, 2 * l, 2 * i1);
        textRenderer.drawSprite(k, k1 - 2 * j1 * l, l1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances the five-frame animation of sprite 50 and draws it centred on
     * the given map position.
     */
    public final void drawSpinner(Graphics g, int i, int j) {
        integraFrame++;
        if(integraFrame == 5)
            integraFrame = 0;
        // Unlike drawItemAt, i and j here are map pixels, not tiles.
        int k = i - integraFrameWidth - canvas.scrollX;
        int l = j - integraHalfHeight - canvas.scrollY;
        textRenderer.graphics = g;
        g.setClip(k, l, 2 * integraFrameWidth, 2 * integraHalfHeight);
        textRenderer.drawSprite(50, k - 2 * integraFrame * integraFrameWidth, l, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws any of the five level items whose position is the given cell.
     */
    public final void drawLetter(Graphics g, int i, int j) {
        if(currentLevel == 0)
            return;
        for(int k = 0; k < 5; k++)
            if(letterRows[k] == i && letterCols[k] == j)
            {
                textRenderer.graphics = g;
                int l = j * tileSize + halfTileSize - iconSize - canvas.scrollX;
                int i1 = i * tileSize + halfTileSize - iconSize - canvas.scrollY;
                g.setClip(l, i1, 2 * iconSize, 2 * iconSize);
                // All items share animFrame as their frame index.
                textRenderer.drawSprite(42 + k, l - 2 * iconSize * animFrame, i1, Graphics.TOP | Graphics.LEFT);
            }

    }

	public final void drawTrail(int x, int y, int dir, int turn) {
		boolean prevVisible =particlesActive;  //needed to detect turn ON
		particlesActive =  Math.abs(turn) > 9;  //hidden while the turn rate is small
		if ((!prevVisible) && (particlesActive) ) {//is appearing now:
			// -1 makes the first sample after turn-on land in index 0; trailCount counts each
			// turn-on.
			trailIndex =-1; 
			trailCount++ ;
		}
		if (particlesActive ) {
			trailIndex++;
			if (trailIndex == particleCount) trailIndex=0;
		
			// Each sample stores two points offset from (x, y) by carQuarterLength and
			// carHalfWidth, rotated by dir's cos and sin; the two lines below join
			// successive samples of each.
			particleX[trailIndex]=x-shiftSigned(carQuarterLength*canvas.cosTable[dir]+carHalfWidth*canvas.sinTable[dir],7);
			particleY[trailIndex]=y+shiftSigned(carHalfWidth*canvas.cosTable[dir]-carQuarterLength*canvas.sinTable[dir],7);
			
			particleX2[trailIndex]=x+shiftSigned(carQuarterLength*canvas.cosTable[dir]-carHalfWidth*canvas.sinTable[dir],7);
			particleY2[trailIndex]=y+shiftSigned(carHalfWidth*canvas.cosTable[dir]+carQuarterLength*canvas.sinTable[dir],7);
		}
		// A full-screen clip is set first because sprite draws can leave it narrowed, such as the
		// one-cell clip in drawSkids.
		canvas.bufferGraphics.setClip(0,0,canvas.width,canvas.height);
	
		int colorRed;
		int colorGreen;
		int colorBlue;
		
		// Segment i joins sample i to i+1, so only samples 0..trailIndex are connected; after the
		// index wraps to 0, samples past it are not drawn.
		for (int i=0;i<trailIndex;i++){
		
		// Brightness falls from 111 by (i*2841)>>8, about 11 per segment: i = 8 gives 111 - 88 =
		// 23.
		colorRed = 111-((i*particleFadeRed)>>8);
		colorGreen = 111-((i*particleFadeGreen)>>8);
		colorBlue = 111-((i*particleFadeBlue)>>8);
		canvas.bufferGraphics.setColor(colorRed,colorGreen, colorBlue);
		
		// scrollX and scrollY are subtracted at draw time, so stored samples stay in the same
		// coordinates while those offsets change.
		canvas.bufferGraphics.drawLine(particleX[i]-canvas.scrollX,particleY[i]-canvas.scrollY, particleX[i+1]-canvas.scrollX,particleY[i+1]-canvas.scrollY);
		canvas.bufferGraphics.drawLine(particleX2[i]-canvas.scrollX,particleY2[i]-canvas.scrollY, particleX2[i+1]-canvas.scrollX,particleY2[i+1]-canvas.scrollY);
	
	
			}

			
		}
    public final boolean hasActiveSkid() {
    	for (int i=0;i<smokeCount;i++)
    		if ( smokeFrame[i]<4) return true;
    	return false;
    }	
	public final void drawSkids(Graphics graphics, int x, int y, int dir, boolean accelerating) {
		boolean prevVisible=skidActive;  //needed to detect turn ON
		// Puffs keep drawing while any entry is still animating, even after accelerating goes false.
		skidActive = accelerating || hasActiveSkid();
		if ((!prevVisible) && (skidActive)) {//is appearing now:
			// Starting at -1 puts the first puff in slot 0; the draw loop below covers only slots
			// up to smokeIndex.
			smokeIndex =-1; 
		}
		int  lane=carHalfWidth+5;
		long newTime= System.currentTimeMillis();
		// A new puff is placed at most once per skidIntervalMs; between ticks the existing puffs
		// are only redrawn.
		if (  (skidActive  ) && (newTime-lastSkidTime > skidIntervalMs)) {
			lastSkidTime = newTime;
			
			smokeIndex++;
			if (smokeIndex==smokeCount)  smokeIndex=0;  //round robin
			  int xa= x- shiftSigned(carQuarterLength*canvas.cosTable[dir]+ lane*canvas.sinTable[dir],7);
		      int ya= y+ shiftSigned(lane*canvas.cosTable[dir]-carQuarterLength*canvas.sinTable[dir],7);
			  int xb= x+ shiftSigned(carQuarterLength*canvas.cosTable[dir]-lane*canvas.sinTable[dir],7);
			  int yb= y+ shiftSigned(lane*canvas.cosTable[dir]+carQuarterLength*canvas.sinTable[dir],7);
			  // The midpoint cancels the carQuarterLength terms, leaving a point lane pixels to
			  // the side of (x, y), rotated by dir; lane is carHalfWidth plus 5, so puffs
			  // sit just past the car's side.
			  smokeX[smokeIndex] = (xa+xb)>>1;
			  smokeY[smokeIndex] = (ya+yb)>>1;
			  
			  if(accelerating) {
				  smokeFrame[smokeIndex]=0; //start to draw
			  } else {							
				  smokeFrame[smokeIndex]=4; //start of a pause
		      }
			  // The other entries age one step per tick and stop at 4, the hidden value, so
			  // hasActiveSkid turns false once every puff has run out.
			  for (int t=1;t<smokeCount;t++) {
				  int idx=(smokeIndex+t)%smokeCount;
				  if (smokeFrame[idx]<4) smokeFrame[idx]+=1;
			  }
		}
	if (!skidActive) return  ;
	textRenderer.graphics=graphics;
	for (int i=0;i<=smokeIndex;i++) {
		int xx=smokeX[i]-smokeHalfWidth-canvas.scrollX;
		int yy=smokeY[i]-smokeHalfHeight-canvas.scrollY;
		// smokeFrame[i] 0..4 picks 1, 2, 1, 0, -1 here, so a puff shows cell 1, then 2, 1, 0, and at
		// -1 the strip moves right of the clip and nothing shows. smokeFrame[i] must never exceed 4 or this
		// index overflows.
		int disp= skidOffsets[smokeFrame[i]] ;

		
		// The clip is one cell (2*smokeHalfWidth) wide and the strip is shifted left by 2*disp*smokeHalfWidth,
		// so only cell disp is visible; a 96 px strip gives smokeHalfWidth 16 and 32 px cells.
		graphics.setClip(xx,yy,2*smokeHalfWidth,2*smokeHalfHeight);
		textRenderer.drawSprite(38,xx-2*disp*smokeHalfWidth,yy,Graphics.TOP | Graphics.LEFT);
		
	}
}
	// 16 sectors
	public final int angleToSector(int deg ) {
		
		
		// Sectors are 22.5 degrees wide, centred on multiples of 22.5 and rounded to whole
		// degrees: 100 gives 4 (79..101). Sector 0 takes 349..359, 0..11 and any value outside
		// 0..359, negatives included.
		if ( (deg >=12) &&   (deg <35)  ) return 1;
		if ( (deg >=35) &&   (deg <57)  ) return 2;
		if ( (deg >=57) &&   (deg <79)  ) return 3;
		if ( (deg >=79) &&   (deg <102)  ) return 4;
		if ( (deg >=102) &&   (deg <125)  ) return 5;
		if ( (deg >=125   ) &&   (deg <147)  ) return 6;
		if ( (deg >=147   ) &&   (deg <169)  ) return 7;
		if ( (deg >=169   ) &&   (deg < 192)  ) return 8;
		if ( (deg >=192   ) &&   (deg < 215)  ) return 9;
		if ( (deg >=215   ) &&   (deg < 237)  ) return 10;
		if ( (deg >=237   ) &&   (deg < 259)  ) return 11;
		if ( (deg >=259   ) &&   (deg < 282)  ) return 12;
		if ( (deg >=282   ) &&   (deg < 305)  ) return 13;
		if ( (deg >=305   ) &&   (deg < 327)  ) return 14;
		if ( (deg >=327   ) &&   (deg < 349)  ) return 15;
	    
		return 0;
		
	}

/**
 * Snaps degrees to their sector's centre, using the same
 * bounds as angleToSector: 100 returns 90, 350 returns 0.
 */
public final int sectorCenterAngle(int deg ) {
	
	if (deg>=12 && deg<35 ) return 22;
	if ( (deg >=35) &&   (deg <57)  ) return 45;
	if ( (deg >=57) &&   (deg <79)  ) return 67;
	if ( (deg >=79) &&   (deg <102)  ) return 90;
	if ( (deg >=102) &&   (deg <125)  ) return 112;
	if ( (deg >=125   ) &&   (deg <147)  ) return 135;
	if ( (deg >=147   ) &&   (deg <169)  ) return 157;
	if ( (deg >=169   ) &&   (deg < 192)  ) return 180;
	if ( (deg >=192   ) &&   (deg < 215)  ) return 202;
	if ( (deg >=215   ) &&   (deg < 237)  ) return 225;
	if ( (deg >=237   ) &&   (deg < 259)  ) return 247;
	if ( (deg >=259   ) &&   (deg < 282)  ) return 270;
	if ( (deg >=282   ) &&   (deg < 305)  ) return 292;
	if ( (deg >=305   ) &&   (deg < 327)  ) return 315;
	if ( (deg >=327   ) &&   (deg < 349)  ) return 337;
    
	return 0;
	
}

    public final void loadRaceAssets() {
        //load force meter
        textRenderer.loadSprite(60, "/force_meter.png");
        advanceLoading(3);
        textRenderer.loadSprite(61, "/gallery.png");
        advanceLoading(3);
        textRenderer.loadFrames(61, "/gallery.stb", gaugeSprite);
        advanceLoading(3);

        int model = carModel(selectedCar);
        // Reads frame gaugeSprite + 2 of the table loaded just above, so it must follow
        // loadFrames.
        this.gaugeWidth = textRenderer.frameWidth[gaugeSprite + 2];
        // The car runs from carStartX to carEndX, which sits one gauge width inside the right
        // edge.
        carEndX = canvas.width - 1 - this.gaugeWidth;
        this.carStartX = carEndX - carSpriteOffsetX[model];
        int x1 = this.carStartX;
        int y1 = menuBottomY - carSpriteOffsetY[model];

        // Fills paletteTarget, which CarSet receives below.
        textRenderer.loadPalette(palettePath(selectedCar), paletteTarget);
        advanceLoading(3);

		carSet = new CarSet(this, textRenderer,
				x1,
				y1,
				model,
				canvas.centerX,
				147, 
				pieceOffsets[model],
				pieceImageIds,
				debrisImageIds,
				menuBottomY,
				pieceCols[model],
				pieceRows[model],
           paletteTarget);

    }

	/**
	 * Needs loadRaceAssets first; carSet is null before that and after this call.
	 */
	public final void unloadRaceAssets() {
		carSet.releaseImages();
		carSet=null;
		textRenderer.spriteGfx[60] = null;
        textRenderer.spriteGfx[61] = null;
        System.gc();
    }


    public final void clearMarkedTiles() {

        // The layer-1 access below needs layerCounts of at least 2. Layer 1 is indexed [column][row];
        // tiles 15 and 25 become 5.
        if (this.layerCounts[currentLevel] < 2) return;
        for (int i = 0; i < this.levelHeights [currentLevel]; i++) {
            for (int j = 0; j < levelWidths [currentLevel]; j++) {
                int k = this.mapData [currentLevel][1][j][i];
                if (k == 15 || k == 25) {
                    mapData[currentLevel][1][j][i] = 5;
                }
            }
        }
    }

    public final void stopRaceSound() {
        soundPlayer.stop(soundEngine);
    }

    public final void releaseMenuSounds() {
        soundPlayer.release(menuMusicId);
        soundPlayer.release(soundEngine);
    }

    public final void stopMenuSounds() {
        soundPlayer.stop(menuMusicId);
        soundPlayer.stop(soundEngine);
    }

    /**
     * suspendState and resumeState keep the progress view up: five steps of 15 reach 75 before
     * resumeState sets 100.
     */
    public final void loadLaughAssets() {
        int s = suspendState();
        textRenderer.loadSprite(55, "/giornale.png");
        advanceLoading(15);
        textRenderer.loadSprite(56, "/font_03.png");
        advanceLoading(15);
        textRenderer.loadSprite(57, "/fotocar.png");
        advanceLoading(15);
        textRenderer.loadSprite(58, "/pagina.png");
        advanceLoading(15);
        textRenderer.loadSprite(59, "/dummybig.png");
        advanceLoading(15);
        this.soundPlayer.load(soundLaugh, "/laugh", 1);
        resumeState(s);
    }

    public final void unloadLaughAssets() {
        for (int i = 55; i <= 59; i++)
            textRenderer.spriteGfx[i] = null;
        this.soundPlayer.release(soundLaugh);
        System.gc();
    }


    public final void unloadHudImages() {
        textRenderer.spriteGfx[31] = null;
        // Slot carSpriteBase + carModelCount (88) must match the one loadHudImages uses for ombra.png.
        textRenderer.spriteGfx[carSpriteBase + carModelCount] = null;

        for (int i = 35; i <= 49; i++)
            textRenderer.spriteGfx[i] = null;
        System.gc();
    }
    public final void loadHudImages() {
        textRenderer.loadSprite(31, "/frecce.png");
        textRenderer.loadSprite(carSpriteBase + carModelCount, "/ombra.png");
        advanceLoading(5);
        textRenderer.loadSprite(35, "/broken.png");
        textRenderer.loadSprite(36, "/cruscotto.png");
        advanceLoading(5);
        textRenderer.loadSprite(37, "/semaforo.png");
        textRenderer.loadSprite(38, "/fumo.png");
        //6 frames:

        smokeHalfWidth = (textRenderer.getSpriteWidth(38)) / 6;
        // smokeHalfWidth and smokeHalfHeight are half a smoke cell: drawSkids centres puffs with them and
        // clips to 2*smokeHalfWidth by 2*smokeHalfHeight.
        smokeHalfHeight = (textRenderer.getSpriteHeight(38)) >> 1;

        textRenderer.loadSprite(39, "/stelline.png");
        //6 frames:
        effectHalfW = (textRenderer.getSpriteWidth(39)) / 6;
        effectHalfH = (textRenderer.getSpriteHeight(39)) >> 1;
        advanceLoading(5);

        textRenderer.loadSprite(40, "/tunnel.png");
        textRenderer.loadSprite(41, "/omini.png");
        //8 frames:

        this.ominiFrameWidth = (textRenderer.getSpriteWidth(41)) >> 3;
        this.ominiHeight = (textRenderer.getSpriteHeight(41));

        advanceLoading(5);

        textRenderer.loadSprite(42, "/c.png");
        textRenderer.loadSprite(43, "/r.png");
        advanceLoading(5);

        textRenderer.loadSprite(44, "/a.png");
        textRenderer.loadSprite(45, "/s.png");
        textRenderer.loadSprite(46, "/h.png");
        advanceLoading(5);
        this.iconSize = (textRenderer.getSpriteHeight(42)) >> 1;

        textRenderer.loadSprite(47, "/updash.png");
        textRenderer.loadSprite(48, "/key.png");
        //10 frames:
        this.keyItemFrameWidth = (textRenderer.getSpriteWidth(48)) / 10;
        this.keyItemHeight = (textRenderer.getSpriteHeight(48));
        advanceLoading(3);

        textRenderer.loadSprite(49, "/birilli.png");
        //6 frames:
        this.birilliWidth = (textRenderer.getSpriteWidth(49)) / 6;
        this.birilliHalfHeight = (textRenderer.getSpriteHeight(49)) >> 1;
        advanceLoading(3);
        textRenderer.loadSprite(50, "/integra.png");
        //10 frames:
        this.integraFrameWidth = (textRenderer.getSpriteWidth(50)) / 10;
        this.integraHalfHeight = (textRenderer.getSpriteHeight(50)) >> 1;
        advanceLoading(3);
    }

    public final void drawDotGrid(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.setColor(0xffffff);
        // The first dot sits half a step in: step 25 gives 12, 37, 62 and so on; dotSize 1 draws
        // 1-pixel dots with no offset.
        for (int x = gridStepX >> 1; x < canvas.width; x += gridStepX) {
            for (int y = gridStepY >> 1; y < canvas.height; y += gridStepY) {
                graphics.fillArc(x - (dotSize >> 1), y - (dotSize >> 1), dotSize, dotSize, 0, 360);
            }
        }
    }

    /**
     * Only points = (crashStrength + carHandling[selectedCar]) * 100 ranks results, and ties keep
     * the earlier one. With selectedCar 0, carSpeed 50 and crashStrength 30, it stores topSpeed 95,
     * percentage 30 and roundScore 3500.
     */
    public final void updateBestScore(int carSpeed, int crashStrength) {
        int speedKmh = carSpeed * carTopSpeeds[selectedCar] / 100;
        int points = crashStrength * 100 + carHandling[selectedCar] * 100;
        if (points > roundScore) {
            topSpeed = speedKmh;
            percentage = crashStrength;
            roundScore = points;
        }
    }
    public final void loadCarSounds() {
        this.soundPlayer.load(soundCarPass, "/carpass", 1);
        this.soundPlayer.load(soundHighCrash, "/hicrash", 1);
        this.soundPlayer.load(soundLowCrash, "/lowcrash", 1);
    }

    public final void unloadCarSounds() {
        this.soundPlayer.release(soundCarPass);
        this.soundPlayer.release(soundHighCrash);
        this.soundPlayer.release(soundLowCrash);
    }

    public final void runRace(int carSpeed, int crashStrength, int impactSector) {
        updateBestScore(carSpeed, crashStrength);
        int crashSound = -1;
        boolean withSounds = false;
        // Only a race entered from stateGame plays sounds: lowcrash below intensity 50,
        // otherwise hicrash.
        if (currentState == stateGame) {
            if (crashStrength < 50) {
                crashSound = soundLowCrash;
            } else {
                crashSound = soundHighCrash;
            }
            withSounds = true;
        }
        currentState = stateRace;

        // carSpeed 100 moves the origin 20 px per frame; crashStrength 60 gives spreadStep 3 and
        // tipFace 1.
        int camVel = 20 * carSpeed / 100;
        int spreadStep = 5 * crashStrength / 100;
        this.tipFace = 0;
        this.tipTextIndex = crashTextBase;
        if (crashStrength > 80) {
            this.tipFace = 2;
            this.tipTextIndex = crashTextBase + 2;
        } else if (crashStrength > 40) {
            this.tipFace = 1;
            this.tipTextIndex = crashTextBase + 1;
        }

        canvas.clearKeys();
        boolean finished = false;
        canvas.resetFrameTimer();
        carSet.resetPieces();
		
	carSet.addDebris(0, 3, 2, -1, crashStrength, 0, 0, 75, 50, 1, 0, false); 
        carSet.addDebris(1, 6, 1, -1, crashStrength, 0, 0, 45, 50, 1, 0, false);
        carSet.addDebris(2, 4, 20, -5, crashStrength, 0, 0, 20, 50, 3, -1, true);
        carSet.addDebris(3, 4, 10, -5, crashStrength, 0, 0, 20, 50, 3, -1, true);   
	carSet.addDebris(4, 2, 15, -5, crashStrength, 1, 0, 20, 50, 3, -1, true);
        carSet.addDebris(5, 0, 25, -8, crashStrength, 1, 0, 20, 50, 3, -1, true);
		
		
		carSet.moveOrigin(0,carSet.originY);

        this.needleAngle = 0;
        drawSpeedBar(this.menuBottomY);

        resetTip();
        long countdownStart = 0;
        if (withSounds) {
            this.soundPlayer.play(soundCarPass, this.soundPlayer.volume, 1);
        }
        // Exits on the left soft key once gameOver, otherwise 3 s after the needle reaches its
        // target.
        for (; (!finished); ) {
            canvas.finishIfDone();

            if (gameOver) {
                if (isLeftSoftKeyHeld()) {
                    clearLeftSoftKey();
                    finished = true;
                }
            } else {
                if (promptVisible) {
                    if (System.currentTimeMillis() - countdownStart > 3000L) {
                        finished = true;
                    }
                }
            }
            if (carSet.originX < carStartX) {
                carSet.moveOrigin(carSet.originX + camVel, carSet.originY);
            } else {
                carSet.update(crashStrength, spreadStep, carEndX);
            }
            // The target is crashStrength percent of 180 degrees; intensity 60 targets 108 and
            // steps 12 per frame, never less than 5.
            if (this.needleAngle < crashStrength * 180 / 100) {
                this.needleAngle += Math.max(crashStrength / 5, 5);
            } else {
                // countdownStart is taken only on the first frame the target is reached; for a
                // winner the carpass sound is swapped for the crash sound there.
                if (!promptVisible) {
                    countdownStart = System.currentTimeMillis();
                    if (withSounds) {
                        if (this.soundPlayer.isPlaying(soundCarPass)) {
                            this.soundPlayer.stop(soundCarPass);
                        }
                        this.soundPlayer.play(crashSound, this.soundPlayer.volume, 1);
                    }
                }
                promptVisible = true;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        resetTip();
        if (withSounds) {
            if (soundPlayer.isPlaying(crashSound)) {
                soundPlayer.stop(crashSound);
            }
        }
        canvas.clearBuffer();
    }

    /**
     * The needle pivots at top centre: angle 0 points left, 90 straight down, 180 right; its
     * length is half the meter width minus 2.
     */
    public final void drawNeedle(Graphics graphics) {
        textRenderer.graphics = graphics;
        textRenderer.drawSprite(60, canvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        int needleLength = (textRenderer.getSpriteWidth(60) >> 1) - 2;
        int pivotY = 0;
        graphics.setColor(0);
        int tipX = canvas.centerX - shiftSigned(needleLength * canvas.cosTable[this.needleAngle], 7);
        int tipY = pivotY + shiftSigned(needleLength * canvas.sinTable[this.needleAngle], 7);
        graphics.drawLine(canvas.centerX, pivotY, tipX, tipY);
    }

    /**
     * lastSegment + 1 tiles cover the remainder: width 176 with 40 px frames draws 5 tiles up to x
     * 200. Frame 2 caps the right edge.
     */
    public final void drawSpeedBar(int sy) {
        canvas.clearBuffer();
        short frameWidth = textRenderer.frameWidth[gaugeSprite];
        int lastSegment = canvas.width / frameWidth;
        textRenderer.graphics = canvas.bufferGraphics;
        for (int segment = 0; segment <= lastSegment; segment++) {
            textRenderer.drawFrame(61, 0, segment * frameWidth, sy, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawFrame(61, 1, segment * frameWidth, sy, Graphics.BOTTOM | Graphics.LEFT);
        }
        textRenderer.drawFrame(61, 2, canvas.width, sy, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void showMicroLogo() {
        currentState = stateSplash;
        textRenderer.loadSprite(0, "/micrologo.png");
        canvas.clearBuffer();
        textRenderer.graphics = canvas.bufferGraphics;
        textRenderer.drawSprite(0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        canvas.repaintBuffer();
        // The image is freed right after drawing because the buffer keeps the pixels.
        textRenderer.spriteGfx[0] = null;
        System.gc();
        canvas.sleep(2000);
        canvas.flashScreen(0, 0, 0, 0, true);
    }


    public final void showSplash() {
        this.currentState = stateSplash;
        textRenderer.loadSprite(0, "/splash.png");
        canvas.clearBuffer();
        textRenderer.graphics = canvas.bufferGraphics;
        textRenderer.drawSprite(0, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        canvas.repaintBuffer();
        long splashStart = System.currentTimeMillis();
        textRenderer.spriteGfx[0] = null;
        System.gc();
        textRenderer.loadSprite(34, "/dummy.png");
        texts = readLines(loadTextFile("/menuTexts.txt", -1L, -1L, true));
        // The 3 s run from when the splash was drawn, so loading dummy.png and the menu texts
        // counts toward them.
        for (; System.currentTimeMillis() - splashStart < 3000L; ) {
            canvas.throttle(50);
        }
        canvas.flashScreen(0, 0, 0, 0, true);
    }

    public final void advanceLoading(int advance) {
        // Progress is capped at 100.
        this.loadingPercent = Math.min(100, this.loadingPercent + advance);
        canvas.repaintBuffer();
    }

    /**
     * The caller must pass the returned state to resumeState; until then currentState is
     * stateLoading and progress restarts at 0.
     */
    public final int suspendState() {
        int savedState = this.currentState;
        this.currentState = stateLoading;
        this.loadingPercent = 0;
        canvas.repaintBuffer();

        return savedState;
    }

    public final void resumeState(int state) {
        this.loadingPercent = 100;
        canvas.repaintBuffer();
        this.currentState = state;
    }

    /**
     * Both palettes hold 256 RGB triplets (768 bytes); entry source of paletteTarget goes to entry
     * dest of paletteData, and both indices must be 0..255.
     */
    public final void copyPaletteEntry(int dest, int source) {
        this.paletteData[3 * dest] = this.paletteTarget[3 * source];
        this.paletteData[3 * dest + 1] = this.paletteTarget[3 * source + 1];
        this.paletteData[3 * dest + 2] = this.paletteTarget[3 * source + 2];
    }

    public final void loadMenuAssets() {
        soundPlayer.load(menuMusicId, "/menu", 0);
        soundPlayer.load(soundEngine, "/race", 1);
    }
    public final void stopMenuMusic() {
        soundPlayer.stop(menuMusicId);
    }


    /**
     * Frees the slots loadMenuImages fills.
     */
    public final void unloadMenuImages() {
        releaseCarSprites();
        textRenderer.spriteGfx[24] = null;

        textRenderer.spriteGfx[22] = null;

        textRenderer.spriteGfx[4] = null;
        textRenderer.spriteGfx[3] = null;

        textRenderer.spriteGfx[2] = null;
        textRenderer.spriteGfx[1] = null;
        System.gc();
    }

    public final void loadMenuImages() {
        int savedState = suspendState();

        textRenderer.loadSprite(22, "/freccia_menu.png");
        advanceLoading(35);
        textRenderer.loadSprite(1, "/moneta.png");
        //4 frames:
        this.arrowWidth = (textRenderer.getSpriteWidth(1)) >> 2;
        this.arrowHalfHeight = (textRenderer.getSpriteHeight(1)) >> 1;
        this.arrowStep = 0;
        textRenderer.loadSprite(2, "/plack.png");
        advanceLoading(10);
        textRenderer.loadSprite(3, "/faccine.png");
        //6 frames:
        avatarHalfWidth = (textRenderer.getSpriteWidth(3)) / 6;
        avatarHalfHeight = (textRenderer.getSpriteHeight(3)) >> 1;
        textRenderer.loadSprite(4, "/horn.png");
        advanceLoading(10);
        loadCarSprites();
        advanceLoading(10);
        textRenderer.loadSprite(24, "/wf_border.png");

        this.cornerSize = (textRenderer.getSpriteWidth(24)) >> 1;
        textRenderer.loadFrames(24, "/wf_border.stb", borderStyle);

        resumeState(savedState);
    }

    public final void initLayout() {
        gradientRed = 152;
        gradientGreen = 152;
        gradientBlue = 151;
        menuItemHeight = 21;
        // All three steps come out as -5 per item: 1024 * (61 - 152) / 21 is -4437, and the
        // arithmetic shift rounds it down to -5 rather than toward zero.
        rdelta = 1024 * (61 - gradientRed) / menuItemHeight >> 10;
        gdelta = 1024 * (61 - gradientGreen) / menuItemHeight >> 10;
        bdelta = 1024 * (60 - gradientBlue) / menuItemHeight >> 10;
        for (int menu = 0; menu < menuPageCount; menu++) {
            menuItemX[menu] = new int[menuItemCounts[menu]];
            menuItemY[menu] = new int[menuItemCounts[menu]];
            // stack the items vertically, centered on screen
            int columnHeight = menuItemCounts[menu] * menuItemHeight + (menuItemCounts[menu] - 1) * itemGap;
            // The shift binds looser than the minus, so this is (height - columnHeight) / 2. Five
            // items take 5 * 21 + 4 * 12 = 153 pixels.
            int top = canvas.height - columnHeight >> 1;
            for (int item = 0; item < menuItemCounts[menu]; item++) {
                menuItemY[menu][item] = top + item * (menuItemHeight + itemGap);
            }
        }
    }

    /** draws the animated arrows on both sides of a label */
    public final void drawLabelArrows(Graphics graphics, String text, int y) {
        // arrowFrames runs 0,1,2,3,2,1, so the arrows animate back and forth, one step per call.
        arrowStep = (arrowStep + 1) % arrowStepCount;
        int frame = arrowFrames[arrowStep];
        int top = y + textRenderer.nFontHeight - arrowHalfHeight + 5;
        int leftX = canvas.centerX - (textRenderer.stringWidth(text) >> 1) - 6 - arrowWidth;
        // Sprite 1 is a horizontal strip of frames. The clip is one frame wide and the sprite is
        // drawn shifted left by frame * arrowWidth, so only the chosen frame shows.
        graphics.setClip(leftX, top, arrowWidth, 2 * arrowHalfHeight);
        textRenderer.graphics = graphics;
        textRenderer.drawSprite(1, leftX - frame * arrowWidth, top, Graphics.TOP | Graphics.LEFT);
        int rightX = canvas.centerX + (textRenderer.stringWidth(text) >> 1) + 6;
        graphics.setClip(rightX, top, arrowWidth, 2 * arrowHalfHeight);
        textRenderer.drawSprite(1, rightX - frame * arrowWidth, top, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip so later drawing is not cut to the arrow box.
        graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /** puts the items of a menu off screen, alternating left and right */
    public final void layoutMenuItems(int menu) {
        int direction = 1;
        for (int i = 0; i < menuItemCounts[menu]; i++) {
            // Items alternate one screen width right and left of center, so they start off screen
            // on both sides.
            menuItemX[menu][i] = canvas.centerX + direction * canvas.width;
            direction = -direction;
        }
    }

    public final void showMenu(int currentMenu) {
        this.currentMenu = currentMenu;
        layoutMenuItems(currentMenu);
        layoutMenu(currentMenu);
        currentState = stateMenu;
    }

    public final void handleLeftKey(int item) {
        // volume down
        if (currentMenu == 4 && item == 0) {
            // Lowers only while above 10, so this key never reaches 0. Muting is done through menu
            // 2, item 1.
            if (soundPlayer.volume > 10) {
                soundPlayer.volume -= 10;
            }
            return;
        }

        // sound off
        if (currentMenu == 2 && item == 1) {
            if (soundPlayer.volume > 0) {
                soundPlayer.volume = 0;
            }
            soundPlayer.stop(soundPlayer.current);
            return;
        }

        if (currentMenu == 3 && item == 0 && autoPilotFlag == 1) {
            autoPilotFlag = 0;
        }
    }

    public final void showMessage(int messageType, int labelBase, int labelOffset) {
        this.tipFace = messageType;
        tipTextIndex = labelBase + labelOffset;
        timerStart = System.currentTimeMillis();
        promptVisible = true;
    }

    public final void handleRightKey(int item) {
        // volume up
        if (currentMenu == 4 && item == 0) {
            // Adds only while below 100. From the default of 60 in steps of 10 it stops at 100.
            if (soundPlayer.volume < 100) {
                soundPlayer.volume += 10;
            }
            return;
        }

        // sound on
        if (currentMenu == 2 && item == 1) {
            // Turning sound on restores defaultVolume only when muted; otherwise the current
            // volume is kept.
            if (soundPlayer.volume == 0) {
                soundPlayer.volume = defaultVolume;
                resetTip();
                showMessage(1, messageLabelBase, 0);
                return;
            }
        } else if (currentMenu == 3 && item == 0 && autoPilotFlag == 0) {
            autoPilotFlag = 1;
        }
    }

    public final void drawIntroDots(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.setColor(0);
        graphics.fillArc(introDotX, introDotY, introDotSize, introDotSize, 0, 360);
        graphics.fillArc(introDotX + 1, introDotY, introDotSize, introDotSize, 0, 360);
        graphics.fillArc(introDotX + 1, introDotY + 1, introDotSize, introDotSize, 0, 360);
        graphics.fillArc(introDotX + introDotGap, introDotY, introDotSize, introDotSize, 0, 360);
        graphics.fillArc(introDotX + introDotGap + 1, introDotY, introDotSize, introDotSize, 0, 360);
        graphics.fillArc(introDotX + introDotGap + 1, introDotY + 1, introDotSize, introDotSize, 0, 360);
    }

    /** moves the intro dots; true once all bounces are done */
    public final boolean moveIntroDots() {
        // Moving left goes 1 pixel per call down to 84, and moving right jumps 10 pixels and
        // clamps at 98. Only reaching the right end counts a bounce. Starting at 98 heading left
        // with 4 bounces, this returns true on call 4 * (14 + 2) = 64.
        if (introDotDirection == -1) {
            introDotX--;
            if (introDotX <= 84) {
                introDotX = 84;
                introDotDirection = 1;
            }
        } else {
            introDotX += 10;
            if (introDotX >= 98) {
                introDotX = 98;
                introDotDirection = -1;
                bounceCount--;
            }
        }
        if (bounceCount == 0) {
            return true;
        }
        return false;
    }

    public final void showLevelIntro() {
        // Blocks for 3 seconds with no key handling, repainting the level title.
        long start = System.currentTimeMillis();
        currentState = stateLevelIntro;
        while (System.currentTimeMillis() - start < 3000L) {
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        currentState = stateGame;
    }

    public final void drawHighScores(Graphics graphics) {
        dotSize = 1;
        drawDotGrid(graphics);
        drawMenuItemBox(graphics, texts[12], canvas.centerX, 3, true);
        drawLabelArrows(graphics, texts[12], 3);
        int top = 15 + menuItemHeight;
        // The ten rows share the height between the title box and the bottom text line.
        int rowHeight = (canvas.height - textRenderer.fontHeights[0] - top) / highScoreCount;
        textRenderer.graphics = graphics;
        for (int i = 0; i < highScoreCount; i++) {
            String rank = Integer.toString(i + 1);
            int y = top + i * rowHeight;
            textRenderer.drawString(rank, 2, y, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawString(highScoreNames[i], canvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
            textRenderer.drawString(Integer.toString(highScores[i]), canvas.width - 3, y, Graphics.TOP | Graphics.RIGHT);
        }
        drawSoftKeyLabels(graphics);
    }

    /** shows the high scores until the right soft key is pressed */
    public final void showHighScores() {
        currentState = stateHighScores;
        boolean done = false;
        promptVisible = false;
        while (!done) {
            canvas.finishIfDone();
            if (isRightSoftKeyHeld()) {
                canvas.clearKeys();
                done = true;
            }
            if (System.currentTimeMillis() - timerStart > timerDuration) {
                promptVisible = false;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
    }

    /** shows the round results until a key is pressed */
    public final void showResults() {
        // Added before the screen is shown, so the championship total already includes this round.
        totalScore += roundScore;
        int previousState = currentState;
        currentState = stateResults;
        boolean done = false;
        int type = 0;
        // A round score above 5000 shows message type 1 instead of 0.
        if (roundScore > 5000) {
            type = 1;
        }
        resetTip();
        showMessage(type, messageLabelBase, 6);
        canvas.clearBuffer();
        while (!done) {
            canvas.finishIfDone();
            if (canvas.gameActionDown[Canvas.FIRE] || isLeftSoftKeyHeld()) {
                canvas.clearKeys();
                done = true;
            }
            if (System.currentTimeMillis() - timerStart > timerDuration) {
                promptVisible = false;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        // Restores the caller's state so the race loop carries on from where it was.
        currentState = previousState;
        resetTip();
    }

    public final void drawLevelTitle(Graphics graphics) {
        dotSize = 1;
        drawDotGrid(graphics);
        int y = canvas.centerY - 40;
        String title = texts[25] + " " + currentLevel;
        drawMenuItemBox(graphics, title, canvas.centerX, y, true);
        drawLabelArrows(graphics, title, y);
        textRenderer.drawString(texts[trackNamesIndex + (currentLevel - 1)], canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawStats(Graphics graphics) {
        dotSize = 1;
        drawDotGrid(graphics);

        // the total score is only shown in a championship
        int boxes = 3;
        if (championshipMode) {
            boxes = 4;
        }
        // Each block is a box, a 6-pixel gap and a text line, with 6 pixels between blocks. With
        // three boxes the column is 3 * (21 + line height) + 30 pixels tall.
        int totalHeight = boxes * (menuItemHeight + textRenderer.fontHeights[1]) + (boxes * 6 + (boxes - 1) * 6);
        int top = canvas.height - totalHeight >> 1;
        int step = menuItemHeight + 6 + textRenderer.fontHeights[1] + 6;

        int y = top;
        drawMenuItemBox(graphics, texts[26], canvas.centerX, y, false);
        textRenderer.drawString(topSpeed + " Km/h", canvas.centerX, y + menuItemHeight + 6, Graphics.TOP | Graphics.HCENTER);

        y += step;
        drawMenuItemBox(graphics, texts[27], canvas.centerX, y, false);
        textRenderer.drawString(percentage + " %", canvas.centerX, y + menuItemHeight + 6, Graphics.TOP | Graphics.HCENTER);

        y += step;
        drawMenuItemBox(graphics, texts[28], canvas.centerX, y, false);
        textRenderer.drawString("" + roundScore, canvas.centerX, y + menuItemHeight + 6, Graphics.TOP | Graphics.HCENTER);

        if (championshipMode) {
            y += step;
            drawMenuItemBox(graphics, texts[29], canvas.centerX, y, false);
            textRenderer.drawString("" + totalScore, canvas.centerX, y + menuItemHeight + 6, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeyLabels(graphics);
    }

    /** championship car intro: bouncing dots, then the car's name and the laugh sound */
    public final void runChampionshipIntro() {
        currentState = stateIntro;
        canvas.resetFrameTimer();
        boolean finished = false;
        canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.graphics = canvas.bufferGraphics;
        textRenderer.drawSprite(59, canvas.centerX, canvas.height - 54, Graphics.BOTTOM | Graphics.HCENTER);
        textRenderer.drawSprite(55, canvas.centerX, canvas.height, Graphics.BOTTOM | Graphics.HCENTER);
        introDotGap = 25;
        introDotX = 98;
        introDotY = canvas.height - 54 - textRenderer.getSpriteHeight(59) + 114;
        introDotDirection = -1;
        bounceCount = 4;
        introDotSize = 3;
        boolean bounced = false;
        long bounceEnd = 0L;
        long pageStart = 0L;
        while (!finished) {
            if (!bounced) {
                // The assignment keeps bounced true after the last bounce, so moveIntroDots is not
                // called again.
                if (bounced = moveIntroDots()) {
                    introDotX = 90;
                    introDotSize = 3;
                    bounceEnd = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - bounceEnd > 2000L && currentState != stateIntroPage) {
                textRenderer.graphics = canvas.bufferGraphics;
                textRenderer.drawSprite(58, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
                int bottom = canvas.height - 5;
                // Sprite 57 holds four icons side by side. The clip shows one of them, selected by
                // shifting the sprite left by frame * iconWidth.
                int iconWidth = textRenderer.getSpriteWidth(57) >> 2;
                int iconX = canvas.width - 1 - iconWidth;
                int iconHeight = textRenderer.getSpriteHeight(57);
                int frame = carModel(selectedCar);
                canvas.bufferGraphics.setClip(iconX, bottom - iconHeight, iconWidth, iconHeight);
                textRenderer.drawSprite(57, iconX - frame * iconWidth, bottom, Graphics.BOTTOM | Graphics.LEFT);
                int font = textRenderer.nFont;
                textRenderer.setFont(3);
                canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
                // Each car has two name lines, at carTextStart + 2 * selectedCar and the index
                // after it.
                textRenderer.drawString(texts[carTextStart + 2 * selectedCar], canvas.centerX, 60, Graphics.TOP | Graphics.HCENTER);
                textRenderer.drawString(texts[carTextStart + 2 * selectedCar + 1], canvas.centerX, 60 + 2 * textRenderer.fontHeights[3], Graphics.TOP | Graphics.HCENTER);
                textRenderer.setFont(font);
                currentState = stateIntroPage;
                pageStart = System.currentTimeMillis();
                soundPlayer.play(soundLaugh, soundPlayer.volume, 1);
            } else if (currentState == stateIntroPage && System.currentTimeMillis() - pageStart > 3000L && !soundPlayer.isPlaying(soundLaugh)) {
                finished = true;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        soundPlayer.stop(soundLaugh);
        canvas.clearBuffer();
    }

    /** handles a selected menu item; true when the application should exit */
    public final boolean handleMenuAction(int item) {
        boolean exit = false;
        promptVisible = false;
        if (currentMenu == 0) {
            if (item == 0) {
                playMenu(1);
                // Every submenu returns here, and showMenu slides the items in afresh.
                showMenu(0);
            } else if (item == 1) {
                playMenu(2);
                showMenu(0);
            } else if (item == 2) {
                showHighScores();
                showMenu(0);
            } else if (item == 3) {
                showTextScreen(1);
                showMenu(0);
            } else if (item == 4) {
                showTextScreen(0);
                showMenu(0);
            }
        } else if (currentMenu == 1) {
            if (item == 0) {
                stopMenuMusic();
                championshipMode = false;
                runCarSelect();
                showMenu(1);
            } else if (item == 1) {
                // championship: every track in turn until the player quits
                stopMenuMusic();
                aborted = false;
                totalScore = 0;
                selectedCar = 0;
                // Plays every track in turn; aborted, set during a race, ends the championship
                // early. Each track gets its own intro before its races.
                while (selectedCar < carModelCount && !aborted) {
                    loadLaughAssets();
                    runChampionshipIntro();
                    unloadLaughAssets();
                    championshipMode = true;
                    runCarSelect();
                    playRound();
                    selectedCar++;
                }
                showMenu(1);
            } else if (item == 2) {
                stopMenuMusic();
                startTutorial();
                showMenu(1);
            }
        } else if (currentMenu == 2) {
            if (item == 0) {
                playMenu(3);
                showMenu(2);
            } else if (item == 1 && soundPlayer.ready && soundPlayer.volume > 0) {
                playMenu(4);
                showMenu(2);
            }
        } else if (currentMenu == 5) {
            if (item == 0) {
                playMenu(2);
                showMenu(5);
            } else if (item == 1) {
                showTextScreen(1);
                showMenu(5);
            } else if (item == 2) {
                // The exit message is shown in full before this method returns true.
                showTransition(0, messageLabelBase, 9);
                exit = true;
            }
        }
        return exit;
    }

    /** shows a message and waits until it times out */
    public final void showTransition(int messageType, int labelBase, int labelOffset) {
        resetTip();
        showMessage(messageType, labelBase, labelOffset);
        promptVisible = true;
        // Blocks for timerDuration, 3000 ms by default, redrawing the message.
        while (System.currentTimeMillis() - timerStart < timerDuration) {
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        promptVisible = false;
    }

    public final void startTutorial() {
        selectedCar = 0;
        resetTip();
        createStartMap(10);
        currentLevel = 1;
        suspendState();
        loadCurrentMap();
        loadHudImages();
        loadRaceAssets();
        resumeState(pendingState);
        playTutorial();
        unloadHudImages();
        unloadRaceAssets();
    }

    public final void resetRoundStats() {
        topSpeed = 0;
        percentage = 0;
        roundScore = 0;
    }

    public final void playRound() {
        suspendState();
        createStartMap(10);
        if (championshipMode) {
            setLevel(1, false);
        } else {
            setLevel(selectedTrack, false);
        }
        loadHudImages();
        loadRaceAssets();
        loadCarSounds();
        resumeState(pendingState);
        aborted = false;
        // Three attempts per level. Each race uses one, and quitting ends the loop at once.
        attemptsLeft = 3;
        resetRoundStats();
        if (championshipMode) {
            showLevelIntro();
        }
        while (!aborted && attemptsLeft > 0) {
            playAttempt();
            attemptsLeft--;
            if (attemptsLeft == 0 || aborted) {
                showResults();
                // High scores are offered only in a championship, either when the player quits or
                // after the last attempt of the last level on the last track. The total score is
                // what gets ranked.
                boolean quit = championshipMode && aborted;
                boolean lastRace = championshipMode && attemptsLeft == 0 && currentLevel == slotCount - 1 && selectedCar == carModelCount - 1;
                if (quit || lastRace) {
                    highScoreIndex = findRankSlot(totalScore);
                    if (highScoreIndex < highScoreCount) {
                        enterHighScore();
                    }
                }
            }
            // in a championship, go on with the next level
            if (attemptsLeft == 0 && !aborted && championshipMode && currentLevel < slotCount - 1) {
                attemptsLeft = 3;
                resetRoundStats();
                suspendState();
                setLevel(currentLevel + 1, true);
                resumeState(pendingState);
                showLevelIntro();
            }
        }
        unloadHudImages();
        unloadRaceAssets();
        unloadCarSounds();
        canvas.clearBuffer();
    }

    /** rank a score would get; highScoreCount if it doesn't make the list */
    public final int findRankSlot(int score) {
        // Walks from the bottom entry upward and keeps the last index whose score is lower, which
        // relies on the list being sorted highest first. With scores 900, 500, 300, 0 a score of
        // 400 gets rank 2. A tie lands below the equal entry.
        int rank = highScoreCount;
        for (int i = highScoreCount - 1; i >= 0; i--) {
            if (highScores[i] < score) {
                rank = i;
            }
        }
        return rank;
    }

    public final void drawNameEntry(Graphics graphics) {
        int font = textRenderer.nFont;
        textRenderer.setFont(0);
        dotSize = 2;
        String name;
        // The underscore marks the cursor only while there is room for another character. padRight
        // keeps the box width fixed.
        if ((name = canvas.inputText).length() < maxInputLength) {
            name = name + "_";
        }
        String text = padRight(name, maxInputLength);
        int y = canvas.centerY - menuItemHeight;
        drawMenuItemBox(graphics, text, canvas.centerX, y, true);
        drawLabelArrows(graphics, text, y);
        drawSoftKeyLabels(graphics);
        textRenderer.setFont(font);
    }

    public final void enterHighScore() {
        int previousState = currentState;
        currentState = stateNameEntry;
        canvas.numericMode = 0;
        canvas.inputText = "";
        inputLength = 0;
        boolean done = false;
        resetTip();
        showMessage(1, messageLabelBase, 7);
        while (!done) {
            canvas.finishIfDone();
            // Restarts the name-entry sound whenever it is not playing, so it keeps going for the
            // whole entry.
            if (!soundPlayer.isPlaying(menuMusicId)) {
                soundPlayer.play(menuMusicId, soundPlayer.volume, -1);
            }
            Thread.yield();
            if (promptVisible && System.currentTimeMillis() - timerStart > timerDuration) {
                resetTip();
            }
            // -4500 means no key; the soft keys (-6, -7) are always accepted
            int key;
            // Once inputLength goes past maxInputLength, other keys are ignored and only the soft
            // keys can end the entry.
            if ((key = canvas.pollKeys()) != -4500 && (inputLength <= maxInputLength || key == -6 || key == -7)) {
                done = canvas.handleKeyInput(key);
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        // The new entry is inserted before saving so it goes into the stored record.
        insertHighScore(highScoreIndex, canvas.inputText, totalScore);
        saveHighScores();
        showHighScores();
        currentState = stateNameEntry;
        currentState = previousState;
    }

    public final void insertHighScore(int rank, String playerName, int score) {
        // move lower scores down one slot
        for (int i = highScoreCount - 2; i >= rank; i--) {
            highScoreNames[i + 1] = highScoreNames[i];
            highScores[i + 1] = highScores[i];
        }
        // Pads to maxInputLength so names stay a fixed width. Longer names are kept whole here and cut
        // only when writeName stores them.
        while (playerName.length() < maxInputLength) {
            playerName = playerName + " ";
        }
        highScoreNames[rank] = playerName;
        highScores[rank] = score;
    }

    public final void clearHighScores() {
        for (int i = 0; i < highScoreCount; i++) {
            highScoreNames[i] = "";
            for (int c = 0; c < maxInputLength; c++) {
                highScoreNames[i] = highScoreNames[i] + " ";
            }
            highScores[i] = 0;
        }
    }

    public final void loadOrClearScores() {
        if (!hasSavedRecords()) {
            clearHighScores();
            return;
        }
        loadHighScores();
    }

    /** reads a little-endian int at the read offset and advances it */
    public final int readInt(byte[] data) {
        // Assembles the four bytes at readOffset low byte first, the reverse of writeInt. A
        // negative byte gets 256 added so each one counts as 0..255. For example, bytes 0x10,
        // 0x27, 0, 0 give 10000.
        int value;
        if (data[readOffset + 3] < 0) {
            value = data[readOffset + 3] + 256;
        } else {
            value = data[readOffset + 3];
        }
        value <<= 8;
        if (data[readOffset + 2] < 0) {
            value += data[readOffset + 2] + 256;
        } else {
            value += data[readOffset + 2];
        }
        value <<= 8;
        if (data[readOffset + 1] < 0) {
            value += data[readOffset + 1] + 256;
        } else {
            value += data[readOffset + 1];
        }
        value <<= 8;
        if (data[readOffset] < 0) {
            value += data[readOffset] + 256;
        } else {
            value += data[readOffset];
        }
        readOffset += 4;
        return value;
    }

    /** writes a little-endian int; returns the next offset */
    public final int writeInt(int value, byte[] data, int offset) {
        // Low byte first, matching readInt. Each cast keeps only the low eight bits of its shift,
        // so negative values round-trip too.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
        return offset + 4;
    }

    /** writes a name padded with spaces to maxInputLength; returns the next offset */
    public final int writeName(String playerName, byte[] data, int offset) {
        // getBytes uses the platform default encoding. Bytes past maxInputLength are dropped and short
        // names are padded with spaces (32).
        byte[] bytes = playerName.getBytes();
        for (int i = 0; i < maxInputLength; i++) {
            if (i < bytes.length) {
                data[offset + i] = bytes[i];
            } else {
                data[offset + i] = 32;
            }
        }
        return offset + maxInputLength;
    }

    public final String readName(byte[] data) {
        byte[] nameBytes = new byte[maxInputLength];
        for (int i = 0; i < maxInputLength; i++) {
            nameBytes[i] = data[readOffset + i];
        }
        readOffset += maxInputLength;
        // Decodes with the default encoding, matching writeName. Padding spaces stay part of the
        // name.
        return new String(nameBytes);
    }

    /**
     * Check if the high scores list is saved or not.
     */
    public final boolean hasSavedRecords() {
        RecordStore store = null;
        int count = 0;
        try {
            // If the store does not exist, opening it with false throws, count stays 0 and this
            // reports false without creating the store.
            count = (store = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords();
        } catch (Exception e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        if (count > 0) {
            return true;
        }
        return false;
    }

    public final void saveHighScores() {
        RecordStore store = null;
        // Record layout is ten entries of a six-byte name and a four-byte score (100 bytes), then
        // autoPilotFlag and the volume. That uses 108 bytes of the recordSize buffer; the rest
        // stays zero. loadHighScores must read the fields in this same order.
        byte[] data = new byte[recordSize];
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {}
        int offset = 0;
        for (int i = 0; i < highScoreCount; i++) {
            int next = writeName(highScoreNames[i], data, offset);
            offset = writeInt(highScores[i], data, next);
        }
        int next = writeInt(autoPilotFlag, data, offset);
        writeInt(soundPlayer.volume, data, next);
        try {
            // Only the first save adds a record; later saves overwrite the one with the highest
            // ID, which is the record loadHighScores reads back.
            recordId = store.getNumRecords() > 0 ? store.getNextRecordID() - 1 : store.addRecord(data, 0, recordSize);
            store.setRecord(recordId, data, 0, recordSize);
        } catch (Exception e) {}
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reload the high scores and settings from the last record.
     */
    public final void loadHighScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception e) {}
        try {
            // Takes the newest record as the one with ID getNextRecordID() - 1. Any exception
            // here, including a null store after a failed open, skips the remaining reads and
            // leaves the current values.
            recordId = store.getNextRecordID() - 1;
            byte[] record = store.getRecord(recordId);
            readOffset = 0;
            for (int i = 0; i < highScoreCount; i++) {
                highScoreNames[i] = readName(record);
                highScores[i] = readInt(record);
            }
            autoPilotFlag = readInt(record);
            soundPlayer.volume = readInt(record);
        } catch (Exception e) {}
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Only levels 1 to slotCount - 1 are accepted, so level 0 can never be set here.
     * Out-of-range values are ignored without calling releaseMapData. releaseMapData runs before
     * the field changes, so it acts on the level being left.
     */
    public final void setLevel(int level, boolean leaveCurrent) {
        if (level > 0 && level < slotCount) {
            if (leaveCurrent) {
                releaseMapData();
            }
            this.currentLevel = level;
            loadCurrentMap();
        }
    }

    public final void layoutMenu(int menu) {
        layoutSettled = false;
        // Offsets for entries whose text is -1 stay 0.
        decorX = null;
        decorX = new int[menuItemCounts[menu]];
        for (int item = 0; item < menuItemCounts[menu]; item++) {
            if (menuItemTexts[menu][item] > -1) {
                String text = texts[menuItemTexts[menu][item]];
                int halfWidth = textRenderer.stringWidth(text) >> 1;
                boolean selected = menuSelection[menu] == item;
                // even entries start off the right edge, odd ones off the left edge
                if (item % 2 == 0) {
                    // Example: width 176, centerX 88, halfWidth 20, margin 2 gives 176 + 88 - 20 -
                    // 4 = 240.
                    decorX[item] = canvas.width + canvas.centerX - halfWidth - 2 * this.carHalfLength;
                    // The selected entry starts 5 + blinkState pixels nearer the centre
                    // than the others.
                    if (selected) {
                        decorX[item] -= 5 + blinkState;
                    }
                } else {
                    decorX[item] = -canvas.centerX + halfWidth + 2 * this.carHalfLength;
                    if (selected) {
                        decorX[item] += 5 + blinkState;
                    }
                }
            }
        }
    }

    /**
     * Maps cars 0 to 7 to a group from 0 to 3. Any other value gives 0.
     */
    public final int carModel(int car) {
        if (car == 0) {
            return 0;
        }
        if (car == 1) {
            return 1;
        }
        if (car == 2) {
            return 3;
        }
        if (car == 3) {
            return 2;
        }
        if (car == 4) {
            return 1;
        }
        if (car == 5) {
            return 0;
        }
        if (car == 6) {
            return 2;
        }
        if (car == 7) {
            return 3;
        }
        return 0;
    }

    /**
     * An unknown car gives an empty path.
     */
    public final String palettePath(int car) {
        if (car == 0) {
            return "/palette16_0.act";
        }
        if (car == 1) {
            return "/palette16_60.act";
        }
        if (car == 2) {
            return "/palette16_120.act";
        }
        if (car == 3) {
            return "/palette16_180.act";
        }
        if (car == 4) {
            return "/palette16_270.act";
        }
        if (car == 5) {
            return "/palette16_300.act";
        }
        if (car == 6) {
            return "/palette16_30.act";
        }
        if (car == 7) {
            return "/palette16_210.act";
        }
        return "";
    }

    public final void drawCarSelect(Graphics g) {
        // The box is sized from the widest of all car names and descriptions, so it keeps the same
        // size when the selection changes. texts must hold at least carTextStart + carTextCount
        // entries, which is 48 with the defaults.
        int maxWidth = textRenderer.stringWidth(texts[carTextStart]);
        for (int i = carTextStart + 1; i < carTextStart + carTextCount; i++) {
            int width;
            if ((width = textRenderer.stringWidth(texts[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        int boxWidth = maxWidth + (2 * this.carHalfLength + 10);
        boxHalfWidth = boxWidth >> 1;
        int textBlockHeight = textRenderer.nFontHeight * 2 + 3;
        // The height fits either two text blocks or two menu items, whichever is taller.
        int boxHeight = Math.max(2 * textBlockHeight + 8, 2 * carHalfWidth + 6);
        boxHalfHeight = boxHeight >> 1;
        int boxX = canvas.centerX - boxHalfWidth;
        // The sum is halved before the half height is subtracted, because + binds tighter than >>.
        // The box is centred between the preview's bottom edge and a text block's height above the
        // canvas bottom.
        int boxY = (canvas.height - textBlockHeight + carViewTop + 2 * carViewHalfHeight >> 1) - boxHalfHeight;
        g.setClip(0, 0, canvas.width, canvas.height);
        // vertical gradient from the base colour towards (61, 61, 60), drawn bottom-up
        // The colours and steps are kept in 1/1024 units, so steps under one unit still add up.
        int redStep = 1024 * (61 - this.gradientRed) / boxHeight;
        int greenStep = 1024 * (61 - this.gradientGreen) / boxHeight;
        int blueStep = 1024 * (60 - this.gradientBlue) / boxHeight;
        int red = this.gradientRed << 10;
        int green = this.gradientGreen << 10;
        int blue = this.gradientBlue << 10;
        // The loop is inclusive at both ends, so it draws boxHeight + 1 rows.
        for (int y = boxY + boxHeight; y >= boxY; y--) {
            g.setColor(red >> 10, green >> 10, blue >> 10);
            g.drawLine(boxX, y, boxX + boxWidth, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
        int cornerWidth = Math.min(boxHalfWidth, cornerSize);
        int cornerHeight = Math.min(textBlockHeight, cornerSize);
        textRenderer.graphics = g;
        // Each corner is clipped to at most half the box width and one text block high, so corner
        // sprites cannot overlap each other on a small box.
        g.setClip(boxX - 3, boxY - 3, cornerWidth, cornerHeight);
        textRenderer.drawFrame(24, 0, boxX - 3, boxY - 3, 1044);
        g.setClip(boxX + boxWidth + 4 - cornerWidth, boxY - 3, cornerWidth, cornerHeight);
        textRenderer.drawFrame(24, 1, boxX + boxWidth + 4, boxY - 3, 1048);
        g.setClip(boxX - 3, boxY + boxHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
        textRenderer.drawFrame(24, 2, boxX - 3, boxY + boxHeight + 4, 1060);
        g.setClip(boxX + boxWidth + 4 - cornerWidth, boxY + boxHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
        textRenderer.drawFrame(24, 3, boxX + boxWidth + 4, boxY + boxHeight + 4, 1064);
        // Reset the clip so the corner clips do not cut the text and icon drawn next.
        g.setClip(0, 0, canvas.width, canvas.height);
        carIconX = boxX + this.carHalfLength + 1;
        carIconY = boxY + boxHalfHeight;
        // The sum is halved as a whole: the midpoint between just right of the icon and the box's
        // right edge.
        carNameX = carIconX + this.carHalfLength + boxX + boxWidth >> 1;
        carNameY = boxY + boxHalfHeight - 3;
        carInfoY = boxY + boxHalfHeight + 2;
        // The title and the arrows are drawn only while the selection is not locked.
        if (!championshipMode) {
            drawMenuItemBox(g, texts[9], canvas.centerX, 5, true);
            drawLabelArrows(g, texts[9], 5);
        }
        drawSprite(g, selectedCar, carIconX, carIconY, 0, 0);
        // drawSprite may leave its own clip, so it is reset before the name is drawn.
        g.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.drawString(texts[carTextStart + 2 * selectedCar], carNameX, carNameY, Graphics.HCENTER | Graphics.BASELINE);
        textRenderer.drawString(texts[carTextStart + 2 * selectedCar + 1], carNameX, carInfoY, Graphics.TOP | Graphics.HCENTER);
        if (!championshipMode) {
            int leftArrowX = canvas.centerX - boxHalfWidth - 4;
            int rightArrowX = canvas.centerX + boxHalfWidth + 4;
            textRenderer.graphics = g;
            // There is no wrap-around: the left arrow is hidden on the first car and the right
            // arrow on the last.
            if (selectedCar > 0) {
                textRenderer.drawSprite(22, leftArrowX, carInfoY - 2, Graphics.RIGHT | Graphics.VCENTER);
            }
            if (selectedCar < carCount - 1) {
                textRenderer.drawSprite(22, rightArrowX, carInfoY - 2, 262);
            }
        }
        if (carPreviewVisible) {
            // the preview sheet holds 16 frames in a 4 x 4 grid
            int frameRow = carFrame >> 2;
            int frameColumn = carFrame - frameRow * 4;
            // The clip is the intersection of one preview cell with the preview clip box.
            int clipLeft = Math.max(carViewLeft, carViewClipLeft);
            int clipTop = Math.max(carViewTop, carViewClipTop);
            int clipRight = Math.min(carViewLeft + 2 * carViewHalfWidth, carViewClipRight);
            int clipBottom = Math.min(carViewTop + 2 * carViewHalfHeight, carViewClipBottom);
            textRenderer.graphics = g;
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // The whole sheet is shifted so the chosen cell lands at carViewLeft, carViewTop. The clip
            // above keeps only that cell.
            textRenderer.drawSprite(25, carViewLeft - frameColumn * 2 * carViewHalfWidth, carViewTop - frameRow * 2 * carViewHalfHeight, Graphics.TOP | Graphics.LEFT);
            // The overlay image follows the base sheet at the same offset. Its index is 26 plus a
            // group from 0 to 3, so images 26 to 29.
            textRenderer.drawSprite(26 + carOverlayIndex(selectedCar), carViewLeft - frameColumn * 2 * carViewHalfWidth, carViewTop - frameRow * 2 * carViewHalfHeight, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawRect(carViewClipLeft, carViewClipTop, carViewClipRight - carViewClipLeft - 1, carViewClipBottom - carViewClipTop - 1);
            if (showMarkers) {
                g.setClip(carViewClipLeft, carViewClipTop, carViewClipRight - carViewClipLeft, carViewClipBottom - carViewClipTop);
                g.setColor(16711680);
                for (int marker = 0; marker < markerCount; marker++) {
                    short markerX = markerPoints[selectedCar][marker][carFrame][0];
                    short markerY = markerPoints[selectedCar][marker][carFrame][1];
                    // A point is drawn only when both coordinates are set. Each point is a 4 x 4
                    // red dot centred on it, offset from the preview origin.
                    if (markerX != -1 && markerY != -1) {
                        g.fillArc(carViewLeft + markerX - 2, carViewTop + markerY - 2, 4, 4, 0, 360);
                    }
                }
            }
        }
        drawBorders(g, carViewTop - 3);
        drawSoftKeyLabels(g);
    }

    public final void drawBorders(Graphics g, int top) {
        g.setClip(0, 0, canvas.width, canvas.height);
        // Only the top corners restore the previous textRenderer.graphics. After the bottom
        // corners, textRenderer.graphics is left as g.
        Graphics previousGraphics = textRenderer.graphics;
        textRenderer.graphics = g;
        textRenderer.drawFrame(24, 0, frameSlideX, top, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawFrame(24, 1, canvas.width - frameSlideX - cornerSize, top, Graphics.TOP | Graphics.LEFT);
        textRenderer.graphics = previousGraphics;
        // Columns 0 and width - 1 are clipped out, so lines drawn from x = 0 or to x = width - 1
        // lose their outermost pixel.
        g.setClip(1, 0, canvas.width - 2, canvas.height);
        int topLineY = top + (cornerSize >> 1);
        g.setColor(7434351);
        g.drawLine(0, topLineY, frameSlideX - 1, topLineY);
        g.drawLine(frameSlideX - 2, topLineY + 1, frameSlideX - 2, topLineY + 2);
        g.drawLine(canvas.width - frameSlideX, topLineY, canvas.width - 1, topLineY);
        g.drawLine(canvas.width - frameSlideX + 1, topLineY + 1, canvas.width - frameSlideX + 1, topLineY + 2);
        g.setColor(16777215);
        g.drawLine(0, topLineY + 1, frameSlideX - 3, topLineY + 1);
        g.drawLine(0, topLineY + 2, frameSlideX - 3, topLineY + 2);
        g.drawLine(canvas.width - frameSlideX + 2, topLineY + 1, canvas.width - 1, topLineY + 1);
        g.drawLine(canvas.width - frameSlideX + 2, topLineY + 2, canvas.width - 1, topLineY + 2);
        g.setColor(0);
        g.drawLine(0, topLineY + 3, frameSlideX - 1, topLineY + 3);
        g.drawLine(frameSlideX - 1, topLineY + 1, frameSlideX - 1, topLineY + 2);
        g.drawLine(canvas.width - frameSlideX, topLineY + 3, canvas.width - 1, topLineY + 3);
        g.drawLine(canvas.width - frameSlideX, topLineY + 1, canvas.width - frameSlideX, topLineY + 2);
        // This mirrors the caller's top of carViewTop - 3, giving a 3-pixel margin below the
        // preview. The lines below mirror the top ones upwards.
        int bottom = carViewTop + 2 * carViewHalfHeight + 3;
        textRenderer.graphics = g;
        textRenderer.drawFrame(24, 2, frameSlideX, bottom, Graphics.BOTTOM | Graphics.LEFT);
        textRenderer.drawFrame(24, 3, canvas.width - frameSlideX, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(1, 0, canvas.width - 2, canvas.height);
        int bottomLineY = bottom - (cornerSize >> 1);
        g.setColor(7434351);
        g.drawLine(0, bottomLineY, frameSlideX - 1, bottomLineY);
        g.drawLine(frameSlideX - 2, bottomLineY - 1, frameSlideX - 2, bottomLineY - 2);
        g.drawLine(canvas.width - frameSlideX, bottomLineY, canvas.width - 1, bottomLineY);
        g.drawLine(canvas.width - frameSlideX + 1, bottomLineY - 1, canvas.width - frameSlideX + 1, bottomLineY - 2);
        g.setColor(16777215);
        g.drawLine(0, bottomLineY - 1, frameSlideX - 3, bottomLineY - 1);
        g.drawLine(0, bottomLineY - 2, frameSlideX - 3, bottomLineY - 2);
        g.drawLine(canvas.width - frameSlideX + 2, bottomLineY - 1, canvas.width - 1, bottomLineY - 1);
        g.drawLine(canvas.width - frameSlideX + 2, bottomLineY - 2, canvas.width - 1, bottomLineY - 2);
        g.setColor(0);
        g.drawLine(0, bottomLineY - 3, frameSlideX - 1, bottomLineY - 3);
        g.drawLine(frameSlideX - 1, bottomLineY - 1, frameSlideX - 1, bottomLineY - 2);
        g.drawLine(canvas.width - frameSlideX, bottomLineY - 3, canvas.width - 1, bottomLineY - 3);
        g.drawLine(canvas.width - frameSlideX, bottomLineY - 1, canvas.width - frameSlideX, bottomLineY - 2);
    }

    /**
     * Returns the same group as carModel for cars 0 to 7, with cars 3 and 6 falling through
     * to 2. For any other value it returns 2, where carModel returns 0. Keep the two tables
     * in step when adding cars.
     */
    public final int carOverlayIndex(int car) {
        if (car == 0) {
            return 0;
        }
        if (car == 1) {
            return 1;
        }
        if (car == 2) {
            return 3;
        }
        if (car == 4) {
            return 1;
        }
        if (car == 5) {
            return 0;
        }
        if (car == 7) {
            return 3;
        }
        return 2;
    }

    /**
     * Every point is first reset to -1 so that frames set below are the only ones that draw a
     * marker. Marker index 2 is never set, so it is always skipped. Cars 5 and 6 only get marker
     * 0.
     */
    public final void initMarkerPoints() {
        for (int car = 0; car < carCount; car++) {
            for (int marker = 0; marker < markerCount; marker++) {
                for (int frame = 0; frame < 16; frame++) {
                    short[] point = markerPoints[car][marker][frame];
                    markerPoints[car][marker][frame][1] = -1;
                    point[0] = -1;
                }
            }
        }
        markerPoints[2][0][0][0] = 17;
        markerPoints[2][0][0][1] = 37;
        markerPoints[2][0][1][0] = 25;
        markerPoints[2][0][1][1] = 31;
        markerPoints[2][0][2][0] = 35;
        markerPoints[2][0][2][1] = 23;
        markerPoints[2][0][11][0] = 60;
        markerPoints[2][0][11][1] = 75;
        markerPoints[2][0][12][0] = 42;
        markerPoints[2][0][12][1] = 78;
        markerPoints[2][0][13][0] = 25;
        markerPoints[2][0][13][1] = 74;
        markerPoints[2][0][14][0] = 13;
        markerPoints[2][0][14][1] = 66;
        markerPoints[2][0][15][0] = 9;
        markerPoints[2][0][15][1] = 55;
        markerPoints[2][1][0][0] = 87;
        markerPoints[2][1][0][1] = 61;
        markerPoints[2][1][1][0] = 78;
        markerPoints[2][1][1][1] = 71;
        markerPoints[2][1][2][0] = 62;
        markerPoints[2][1][2][1] = 76;
        markerPoints[2][1][3][0] = 42;
        markerPoints[2][1][3][1] = 77;
        markerPoints[2][1][4][0] = 26;
        markerPoints[2][1][4][1] = 73;
        markerPoints[2][1][5][0] = 13;
        markerPoints[2][1][5][1] = 63;
        markerPoints[2][1][6][0] = 8;
        markerPoints[2][1][6][1] = 56;
        markerPoints[7][0][3][0] = 63;
        markerPoints[7][0][3][1] = 48;
        markerPoints[7][0][4][0] = 61;
        markerPoints[7][0][4][1] = 52;
        markerPoints[7][0][5][0] = 58;
        markerPoints[7][0][5][1] = 55;
        markerPoints[7][0][6][0] = 54;
        markerPoints[7][0][6][1] = 57;
        markerPoints[7][0][7][0] = 50;
        markerPoints[7][0][7][1] = 57;
        markerPoints[7][0][8][0] = 45;
        markerPoints[7][0][8][1] = 57;
        markerPoints[7][0][9][0] = 39;
        markerPoints[7][0][9][1] = 55;
        markerPoints[7][0][10][0] = 36;
        markerPoints[7][0][10][1] = 54;
        markerPoints[1][0][0][0] = 62;
        markerPoints[1][0][0][1] = 75;
        markerPoints[1][0][1][0] = 44;
        markerPoints[1][0][1][1] = 77;
        markerPoints[1][0][2][0] = 29;
        markerPoints[1][0][2][1] = 74;
        markerPoints[1][0][11][0] = 70;
        markerPoints[1][0][11][1] = 35;
        markerPoints[1][0][12][0] = 84;
        markerPoints[1][0][12][1] = 43;
        markerPoints[1][0][13][0] = 88;
        markerPoints[1][0][13][1] = 49;
        markerPoints[1][0][14][0] = 88;
        markerPoints[1][0][14][1] = 59;
        markerPoints[1][0][15][0] = 82;
        markerPoints[1][0][15][1] = 67;
        markerPoints[1][1][2][0] = 66;
        markerPoints[1][1][2][1] = 75;
        markerPoints[1][1][3][0] = 46;
        markerPoints[1][1][3][1] = 76;
        markerPoints[1][1][4][0] = 32;
        markerPoints[1][1][4][1] = 73;
        markerPoints[1][1][5][0] = 20;
        markerPoints[1][1][5][1] = 65;
        markerPoints[1][1][6][0] = 13;
        markerPoints[1][1][6][1] = 57;
        markerPoints[1][1][7][0] = 14;
        markerPoints[1][1][7][1] = 48;
        markerPoints[1][1][8][0] = 17;
        markerPoints[1][1][8][1] = 40;
        markerPoints[1][1][9][0] = 26;
        markerPoints[1][1][9][1] = 34;
        markerPoints[4][0][0][0] = 14;
        markerPoints[4][0][0][1] = 39;
        markerPoints[4][0][1][0] = 24;
        markerPoints[4][0][1][1] = 33;
        markerPoints[4][0][10][0] = 67;
        markerPoints[4][0][10][1] = 77;
        markerPoints[4][0][11][0] = 47;
        markerPoints[4][0][11][1] = 80;
        markerPoints[4][0][12][0] = 33;
        markerPoints[4][0][12][1] = 76;
        markerPoints[4][0][13][0] = 20;
        markerPoints[4][0][13][1] = 68;
        markerPoints[4][0][14][0] = 14;
        markerPoints[4][0][14][1] = 58;
        markerPoints[4][0][15][0] = 15;
        markerPoints[4][0][15][1] = 48;
        markerPoints[0][0][0][0] = 81;
        markerPoints[0][0][0][1] = 68;
        markerPoints[0][0][1][0] = 66;
        markerPoints[0][0][1][1] = 76;
        markerPoints[0][0][2][0] = 48;
        markerPoints[0][0][2][1] = 79;
        markerPoints[0][0][3][0] = 28;
        markerPoints[0][0][3][1] = 75;
        markerPoints[0][0][4][0] = 15;
        markerPoints[0][0][4][1] = 67;
        markerPoints[0][0][5][0] = 9;
        markerPoints[0][0][5][1] = 57;
        markerPoints[0][0][6][0] = 8;
        markerPoints[0][0][6][1] = 45;
        markerPoints[0][0][14][0] = 89;
        markerPoints[0][0][14][1] = 46;
        markerPoints[0][0][15][0] = 87;
        markerPoints[0][0][15][1] = 58;
        markerPoints[0][1][0][0] = 36;
        markerPoints[0][1][0][1] = 52;
        markerPoints[0][1][1][0] = 32;
        markerPoints[0][1][1][1] = 46;
        markerPoints[0][1][2][0] = 34;
        markerPoints[0][1][2][1] = 40;
        markerPoints[0][1][10][0] = 63;
        markerPoints[0][1][10][1] = 50;
        markerPoints[0][1][11][0] = 61;
        markerPoints[0][1][11][1] = 54;
        markerPoints[0][1][12][0] = 56;
        markerPoints[0][1][12][1] = 56;
        markerPoints[0][1][13][0] = 52;
        markerPoints[0][1][13][1] = 57;
        markerPoints[0][1][14][0] = 44;
        markerPoints[0][1][14][1] = 56;
        markerPoints[0][1][15][0] = 40;
        markerPoints[0][1][15][1] = 54;
        markerPoints[5][0][0][0] = 36;
        markerPoints[5][0][0][1] = 52;
        markerPoints[5][0][1][0] = 32;
        markerPoints[5][0][1][1] = 46;
        markerPoints[5][0][2][0] = 34;
        markerPoints[5][0][2][1] = 40;
        markerPoints[5][0][10][0] = 63;
        markerPoints[5][0][10][1] = 50;
        markerPoints[5][0][11][0] = 61;
        markerPoints[5][0][11][1] = 54;
        markerPoints[5][0][12][0] = 56;
        markerPoints[5][0][12][1] = 56;
        markerPoints[5][0][13][0] = 52;
        markerPoints[5][0][13][1] = 57;
        markerPoints[5][0][14][0] = 44;
        markerPoints[5][0][14][1] = 56;
        markerPoints[5][0][15][0] = 40;
        markerPoints[5][0][15][1] = 54;
        markerPoints[3][0][0][0] = 60;
        markerPoints[3][0][0][1] = 70;
        markerPoints[3][0][1][0] = 47;
        markerPoints[3][0][1][1] = 71;
        markerPoints[3][0][2][0] = 35;
        markerPoints[3][0][2][1] = 71;
        markerPoints[3][0][10][0] = 66;
        markerPoints[3][0][10][1] = 32;
        markerPoints[3][0][11][0] = 73;
        markerPoints[3][0][11][1] = 38;
        markerPoints[3][0][12][0] = 77;
        markerPoints[3][0][12][1] = 43;
        markerPoints[3][0][13][0] = 79;
        markerPoints[3][0][13][1] = 50;
        markerPoints[3][0][14][0] = 77;
        markerPoints[3][0][14][1] = 57;
        markerPoints[3][0][15][0] = 71;
        markerPoints[3][0][15][1] = 65;
        markerPoints[3][1][0][0] = 80;
        markerPoints[3][1][0][1] = 60;
        markerPoints[3][1][1][0] = 72;
        markerPoints[3][1][1][1] = 68;
        markerPoints[3][1][2][0] = 60;
        markerPoints[3][1][2][1] = 73;
        markerPoints[3][1][3][0] = 46;
        markerPoints[3][1][3][1] = 72;
        markerPoints[3][1][4][0] = 29;
        markerPoints[3][1][4][1] = 68;
        markerPoints[3][1][5][0] = 20;
        markerPoints[3][1][5][1] = 60;
        markerPoints[3][1][6][0] = 18;
        markerPoints[3][1][6][1] = 53;
        markerPoints[3][1][15][0] = 83;
        markerPoints[3][1][15][1] = 53;
        markerPoints[6][0][0][0] = 80;
        markerPoints[6][0][0][1] = 60;
        markerPoints[6][0][1][0] = 72;
        markerPoints[6][0][1][1] = 68;
        markerPoints[6][0][2][0] = 60;
        markerPoints[6][0][2][1] = 73;
        markerPoints[6][0][3][0] = 46;
        markerPoints[6][0][3][1] = 72;
        markerPoints[6][0][4][0] = 29;
        markerPoints[6][0][4][1] = 68;
        markerPoints[6][0][5][0] = 20;
        markerPoints[6][0][5][1] = 60;
        markerPoints[6][0][6][0] = 18;
        markerPoints[6][0][6][1] = 53;
        markerPoints[6][0][15][0] = 83;
        markerPoints[6][0][15][1] = 53;
    }

	public final void loadCarSelectImages() {
		advanceLoading(10);
		textRenderer.loadSprite(25, "/wf_screen.png");
		advanceLoading(5);
		if (!championshipMode) {
			textRenderer.loadSprite(26, "/car_0_wf.png");
			advanceLoading(5);
			textRenderer.loadSprite(27, "/car_1_wf.png");
			advanceLoading(5);
			textRenderer.loadSprite(28, "/car_2_wf.png");
			advanceLoading(5);
			textRenderer.loadSprite(29, "/car_3_wf.png");
			// Sizes come from car_1 for all four models: one eighth of its width, so a 256-pixel
			// wide image gives 32.
			carViewHalfWidth = textRenderer.getSpriteWidth(27) >> 3;
			carViewHalfHeight = textRenderer.getSpriteHeight(27) >> 3;
		} else {
			int model = carOverlayIndex(selectedCar);
			// Slot 26 + model is the same slot the other branch uses for this model.
			textRenderer.loadSprite(26 + model, new StringBuffer().append("/car_").append(model).append("_wf.png").toString());
			advanceLoading(5);
			carViewHalfWidth = textRenderer.getSpriteWidth(26 + model) >> 3;
			carViewHalfHeight = textRenderer.getSpriteHeight(26 + model) >> 3;
		}
		carViewLeft = canvas.centerX - carViewHalfWidth;
		carViewTop = menuItemHeight + 15;
		advanceLoading(5);
	}

	public final void reloadCarSelect() {
		suspendState();
		loadCarSelectImages();
		resumeState(stateCarSelect);
	}

	public final void releaseCarSelectImages() {
		for (int index = 25; index <= 29; index++) {
			textRenderer.spriteGfx[index] = null;
		}
		System.gc();
	}

	public final void resetCarViewClip() {
		carViewClipLeft = carViewClipRight = carViewLeft + carViewHalfWidth;
		carViewClipTop = carViewClipBottom = carViewTop + carViewHalfHeight;
	}

	public final void resetTrackViewClip() {
		trackViewClipLeft = trackViewClipRight = canvas.centerX;
		// The open window runs from centerY - 2 * tileSize to centerY + tileSize; with 32-pixel
		// tiles that is centerY - 64 to centerY + 32, whose middle is centerY - 16.
		trackViewClipTop = trackViewClipBottom = canvas.centerY - halfTileSize;
	}

	// Shrinks the car view towards its own centre; true once fully closed.
	public final boolean closeCarView() {
		boolean done = true;
		if (carViewClipLeft < canvas.centerX) {
			carViewClipLeft += 8;
			done = false;
		} else {
			carViewClipLeft = canvas.centerX;
		}
		if (carViewClipTop < carViewTop + carViewHalfHeight) {
			carViewClipTop += 8;
			done = false;
		} else {
			carViewClipTop = carViewTop + carViewHalfHeight;
		}
		if (carViewClipRight > canvas.centerX) {
			carViewClipRight -= 8;
			done = false;
		} else {
			carViewClipRight = canvas.centerX;
		}
		if (carViewClipBottom > carViewTop + carViewHalfHeight) {
			carViewClipBottom -= 8;
			done = false;
		} else {
			carViewClipBottom = carViewTop + carViewHalfHeight;
		}
		return done;
	}

	// Grows the car view to its full size; true once fully open.
	public final boolean openCarView() {
		boolean done = true;
		// Each edge moves 8 pixels per call and may pass its target by up to 7; the next call
		// snaps it back, so true comes only on a call that starts with every edge at or past its
		// target.
		if (carViewClipLeft > carViewLeft) {
			carViewClipLeft -= 8;
			done = false;
		} else {
			carViewClipLeft = carViewLeft;
		}
		if (carViewClipTop > carViewTop) {
			carViewClipTop -= 8;
			done = false;
		} else {
			carViewClipTop = carViewTop;
		}
		if (carViewClipRight < carViewLeft + 2 * carViewHalfWidth) {
			carViewClipRight += 8;
			done = false;
		} else {
			carViewClipRight = carViewLeft + 2 * carViewHalfWidth;
		}
		if (carViewClipBottom < carViewTop + 2 * carViewHalfHeight) {
			carViewClipBottom += 8;
			done = false;
		} else {
			carViewClipBottom = carViewTop + 2 * carViewHalfHeight;
		}
		return done;
	}

	// Shrinks the track preview towards the screen centre; true once fully closed.
	public final boolean closeTrackView() {
		boolean done = true;
		if (trackViewClipLeft < canvas.centerX) {
			trackViewClipLeft += 8;
			done = false;
		} else {
			trackViewClipLeft = canvas.centerX;
		}
		if (trackViewClipTop < canvas.centerY - halfTileSize) {
			trackViewClipTop += 6;
			done = false;
		} else {
			trackViewClipTop = canvas.centerY - halfTileSize;
		}
		if (trackViewClipRight > canvas.centerX) {
			trackViewClipRight -= 8;
			done = false;
		} else {
			trackViewClipRight = canvas.centerX;
		}
		if (trackViewClipBottom > canvas.centerY - halfTileSize) {
			trackViewClipBottom -= 6;
			done = false;
		} else {
			trackViewClipBottom = canvas.centerY - halfTileSize;
		}
		return done;
	}

	// Grows the track preview to its full size; true once fully open.
	public final boolean openTrackView() {
		boolean done = true;
		// The open window is four tiles wide and three high, matching previewRows; horizontal
		// edges move 8 pixels and vertical edges 6 per call.
		if (trackViewClipLeft > canvas.centerX - 2 * tileSize) {
			trackViewClipLeft -= 8;
			done = false;
		} else {
			trackViewClipLeft = canvas.centerX - 2 * tileSize;
		}
		if (trackViewClipTop > canvas.centerY - 2 * tileSize) {
			trackViewClipTop -= 6;
			done = false;
		} else {
			trackViewClipTop = canvas.centerY - 2 * tileSize;
		}
		if (trackViewClipRight < canvas.centerX + 2 * tileSize) {
			trackViewClipRight += 8;
			done = false;
		} else {
			trackViewClipRight = canvas.centerX + 2 * tileSize;
		}
		if (trackViewClipBottom < canvas.centerY + tileSize) {
			trackViewClipBottom += 6;
			done = false;
		} else {
			trackViewClipBottom = canvas.centerY + tileSize;
		}
		return done;
	}

	public final void drawTrackSelect(Graphics g) {
		int panelWidth = textRenderer.stringWidth(texts[trackNamesIndex]);
		for (int index = trackNamesIndex + 1; index < trackNamesIndex + slotCount - 1; index++) {
			int width;
			if ((width = textRenderer.stringWidth(texts[index])) > panelWidth) {
				panelWidth = width;
			}
		}
		// Six pixels of padding beyond the widest of the slotCount - 1 track names.
		panelWidth += 6;
		int halfWidth = panelWidth >> 1;
		int textHeight;
		int panelHeight;
		int halfHeight = (panelHeight = (textHeight = textRenderer.nFontHeight * 2 + 3) + 8) >> 1;
		int left = canvas.centerX - halfWidth;
		// Shift binds looser than addition, so this is the midpoint between the preview window's
		// bottom edge (centerY + tileSize) and canvas.height - textHeight, minus half the panel
		// height.
		int top = (canvas.height - textHeight + canvas.centerY + tileSize >> 1) - halfHeight;
		g.setClip(0, 0, canvas.width, canvas.height);
		// Vertical gradient from the panel colour towards (61, 61, 60)
		int redStep = 1024 * (61 - this.gradientRed) / panelHeight >> 10;
		int greenStep = 1024 * (61 - this.gradientGreen) / panelHeight >> 10;
		int blueStep = 1024 * (60 - this.gradientBlue) / panelHeight >> 10;
		int red = this.gradientRed;
		int green = this.gradientGreen;
		int blue = this.gradientBlue;
		// Drawn from the bottom row upward, so the panel colour sits at the bottom edge;
		// panelHeight + 1 rows in all.
		for (int y = top + panelHeight; y >= top; y--) {
			g.setColor(red, green, blue);
			g.drawLine(left, y, left + panelWidth, y);
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
		// Corners are capped at half the panel so opposite corner pieces never overlap.
		int cornerWidth = Math.min(halfWidth, cornerSize);
		int cornerHeight = Math.min(halfHeight, cornerSize);
		textRenderer.graphics = g;
		g.setClip(left - 3, top - 3, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 0, left - 3, top - 3, 1044);
		g.setClip(left + panelWidth + 4 - cornerWidth, top - 3, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 1, left + panelWidth + 4, top - 3, 1048);
		g.setClip(left - 3, top + panelHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 2, left - 3, top + panelHeight + 4, 1060);
		g.setClip(left + panelWidth + 4 - cornerWidth, top + panelHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 3, left + panelWidth + 4, top + panelHeight + 4, 1064);
		g.setClip(0, 0, canvas.width, canvas.height);
		// selectedTrack runs from 1 to slotCount - 1, so names and previews are read at
		// selectedTrack - 1.
		textRenderer.drawString(texts[trackNamesIndex + selectedTrack - 1], canvas.centerX, top + halfHeight, Graphics.HCENTER | Graphics.VCENTER);
		int leftArrowX = canvas.centerX - halfWidth - 3;
		int rightArrowX = canvas.centerX + halfWidth + 5;
		textRenderer.graphics = g;
		if (selectedTrack > 1) {
			textRenderer.drawSprite(22, leftArrowX, top + halfHeight, Graphics.RIGHT | Graphics.VCENTER);
		}
		if (selectedTrack < slotCount - 1) {
			textRenderer.drawSprite(22, rightArrowX, top + halfHeight, 262);
		}
		drawMenuItemBox(g, texts[13], canvas.centerX, 5, true);
		drawLabelArrows(g, texts[13], 5);
		if (trackPreviewVisible) {
			// Intersecting with the full window hides the overshoot left by the 8- and 6-pixel
			// steps of openTrackView and closeTrackView.
			int clipLeft = Math.max(canvas.centerX - 2 * tileSize, trackViewClipLeft);
			int clipTop = Math.max(canvas.centerY - 2 * tileSize, trackViewClipTop);
			g.setClip(clipLeft, clipTop, Math.min(canvas.centerX + 2 * tileSize, trackViewClipRight) - clipLeft, Math.min(canvas.centerY + tileSize, trackViewClipBottom) - clipTop);
			g.drawImage(trackPreviews[selectedTrack - 1], trackPreviewX, canvas.centerY - 2 * tileSize, Graphics.TOP | Graphics.LEFT);
		}
		// Like every other screen's tip, it shows only while it runs, so it goes when it expires.
		if (promptVisible) {
			drawTip(g, canvas.centerY - 2 * tileSize - 3);
		}
		drawSoftKeyLabels(g);
	}

	public final void resetTip() {
		tipClipLeft = tipClipRight = avatarHalfWidth;
		tipClipTop = tipClipBottom = avatarHalfHeight;
		tipLinesReady = false;
		promptVisible = false;
	}

	// Grows the tip avatar frame; true once fully open.
	public final boolean openTip() {
		boolean done = true;
		if (tipClipLeft > 1) {
			tipClipLeft -= 5;
			done = false;
		} else {
			tipClipLeft = 1;
		}
		if (tipClipTop > 1) {
			tipClipTop -= 5;
			done = false;
		} else {
			tipClipTop = 1;
		}
		if (tipClipRight < 2 * avatarHalfWidth - 1) {
			tipClipRight += 5;
			done = false;
		} else {
			tipClipRight = 2 * avatarHalfWidth - 1;
		}
		if (tipClipBottom < 2 * avatarHalfHeight - 1) {
			tipClipBottom += 5;
			done = false;
		} else {
			tipClipBottom = 2 * avatarHalfHeight - 1;
		}
		return done;
	}

	// Splits the current tip text into lines that fit the given width.
	public final void wrapTipText(int width) {
		String text = texts[tipTextIndex];
		int pos = 0;
		tipLineCount = 0;
		for (boolean done = false; !done; done |= text.length() <= 0) {
			// Advance to the first prefix at least width - 6 wide; pos then indexes the first
			// character past the fit.
			for (; pos < text.length() && textRenderer.stringWidth(text.substring(0, pos)) < width - 6; pos++) {
			}
			if (pos < text.length()) {
				int overflow = pos;
				// Back up to the last space at or before that character so words stay whole; the
				// space itself goes to neither line.
				for (; pos > 0 && text.charAt(pos) != ' '; pos--) {
				}
				if (pos == 0) {
					// No space before the overflow: break at the next space instead
					for (pos = overflow; pos < text.length() && text.charAt(pos) != ' '; pos++) {
					}
					// No space remains, so the rest becomes this one line and wrapping stops.
					if (pos == text.length()) {
						done = true;
					}
				}
				// Only ten lines fit in tipLines, so a text must not wrap past ten.
				tipLines[tipLineCount++] = text.substring(0, pos);
				if (pos + 1 < text.length()) {
					text = text.substring(pos + 1, text.length());
				} else {
					text = "";
				}
				pos = 0;
			} else {
				// An empty text also ends here, giving one empty line.
				tipLines[tipLineCount++] = text;
				done = true;
			}
		}
		tipLinesReady = true;
	}

	public final void drawTip(Graphics g, int y) {
		int frameWidth = avatarHalfWidth * 2;
		int frameHeight = avatarHalfHeight * 2;
		textRenderer.graphics = g;
		g.setClip(1 + tipClipLeft, y + tipClipTop, tipClipRight - tipClipLeft, tipClipBottom - tipClipTop);
		// Shifting x left by tipFace * frameWidth shows face number tipFace through the
		// avatar-sized clip.
		textRenderer.drawSprite(3, 1 - tipFace * frameWidth, y, Graphics.TOP | Graphics.LEFT);
		int cornerWidth = Math.min(avatarHalfWidth, cornerSize);
		int cornerHeight = Math.min(avatarHalfHeight, cornerSize);
		g.setClip(-2, y - 3, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 0, -2, y - 3, 1044);
		g.setClip(1 + frameWidth + 4 - cornerWidth, y - 3, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 1, 1 + frameWidth + 4, y - 3, 1048);
		g.setClip(-2, y + frameHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 2, -2, y + frameHeight + 4, 1060);
		g.setClip(1 + frameWidth + 4 - cornerWidth, y + frameHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
		textRenderer.drawFrame(24, 3, 1 + frameWidth + 4, y + frameHeight + 4, 1064);
		// openTip advances one step per draw, so the text box appears only once the frame is fully
		// open.
		if (openTip()) {
			g.setClip(0, 0, canvas.width, canvas.height);
			g.setColor(16777215);
			int lineHeight = textRenderer.nFontHeight + 3;
			int boxLeft = 1 + frameWidth + 5;
			// The one-line text width plus 4, capped so the box stops 20 pixels before the right
			// screen edge.
			int boxWidth = Math.min(canvas.width - 20 - boxLeft, 4 + textRenderer.stringWidth(texts[tipTextIndex]));
			if (!tipLinesReady) {
				// Wrapping runs once per tip; resetTip clears tipLinesReady so the next tip is
				// wrapped again.
				wrapTipText(boxWidth);
			}
			textRenderer.drawSprite(4, boxLeft + 1, y + lineHeight, Graphics.TOP | Graphics.LEFT);
			// The box grows upward from y, two lineHeights per line, and always ends at y +
			// lineHeight; with two lines it spans y - 3 * lineHeight to y + lineHeight and the
			// lines centre at y - 2 * lineHeight and y.
			g.fillRect(boxLeft, y - (2 * tipLineCount - 1) * lineHeight, boxWidth, 2 * tipLineCount * lineHeight);
			int previousFont = textRenderer.nFont;
			textRenderer.setFont(1);
			// Black text on the white box; a system font draws in the current colour.
			g.setColor(0);
			for (int line = 0; line < tipLineCount; line++) {
				textRenderer.drawString(tipLines[line], boxLeft + (boxWidth >> 1), y - (2 * (tipLineCount - line) - 2) * lineHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
			textRenderer.setFont(previousFont);
		}
	}

	// Pans the track preview back and forth across its width.
	public final void scrollTrackPreview(int columns) {
		// With 6 columns of 32 pixels, x runs between centerX - 128 and centerX - 64, so the
		// 192-pixel image's edges meet the 128-pixel window's edges at each end; at 4 pixels a
		// call one sweep takes 16 calls.
		if (trackPreviewScrollRight) {
			trackPreviewX += 4;
			if (trackPreviewX > canvas.centerX - 2 * tileSize) {
				trackPreviewX = canvas.centerX - 2 * tileSize;
				trackPreviewScrollRight = false;
				return;
			}
		} else {
			trackPreviewX -= 4;
			if (trackPreviewX < canvas.centerX - (columns - 2) * tileSize) {
				trackPreviewX = canvas.centerX - (columns - 2) * tileSize;
				trackPreviewScrollRight = true;
			}
		}
	}

	public final void centerTrackPreview(int columns) {
		// For 6 columns this puts x at centerX - 96, midway in the scroll range.
		trackPreviewX = canvas.centerX - (columns >> 1) * tileSize;
	}

	// Renders a small image of every track for the track selection screen.
	public final void renderTrackPreviews() {
		suspendState();
		// Each level is loaded, drawn into its own image and unloaded before the next, so only one
		// is held at a time; currentLevel is 1-based.
		for (int track = 0; track < slotCount - 1; track++) {
			currentLevel = track + 1;
			loadCurrentMap();
			trackPreviews[track] = Image.createImage(previewColumns * tileSize, previewRows * tileSize);
			Graphics graphics = trackPreviews[track].getGraphics();
			canvas.scrollX = previewOriginX[track] * tileSize;
			canvas.scrollY = previewOriginY[track] * tileSize;
			updateViewBounds();
			drawMap(graphics, tileSheetSlot, false, false);
			releaseMapData();
			// With five tracks each one adds 20 to the progress.
			advanceLoading(100 / (slotCount - 1));
		}
		resumeState(trackSelectScreen);
	}

	public final void releaseTrackPreviews() {
		for (int track = 0; track < slotCount - 1; track++) {
			trackPreviews[track] = null;
		}
		System.gc();
	}

	// Runs the track selection screen; true if a track was chosen.
	public final boolean runTrackSelect() {
		boolean confirmed = false;
		canvas.resetFrameTimer();
		boolean finished = false;
		this.selectedTrack = 1;
		resetTrackViewClip();
		boolean viewOpen = false;
		boolean closing = false;
		boolean slidingOut = false;
		boolean slidIn = false;
		int hiddenX = -cornerSize - 15;
		frameSlideX = hiddenX;
		startDotPulse();
		boolean blinking = false;
		// Seven passes toggle on the even counts 6, 4, 2 and 0, four toggles, so the preview ends
		// visible.
		int blinkCount = 7;
		trackPreviewVisible = true;
		centerTrackPreview(previewColumns);
		boolean tipStarted = false;
		while (!finished) {
			canvas.finishIfDone();
			if (!soundPlayer.isPlaying(menuMusicId)) {
				soundPlayer.play(menuMusicId, soundPlayer.volume, -1);
			}
			if (!slidIn) {
				frameSlideX += 15;
				if (frameSlideX > canvas.centerX - 2 * tileSize - 3) {
					frameSlideX = canvas.centerX - 2 * tileSize - 3;
					slidIn = true;
				}
			}
			if (slidIn && !viewOpen) {
				viewOpen = openTrackView();
			}
			updateDotPulse(System.currentTimeMillis());
			if (viewOpen && !blinking) {
				scrollTrackPreview(previewColumns);
			}
			int previousTrack = this.selectedTrack;
			if (viewOpen) {
				// Clearing the flag makes one press move the selection by exactly one.
				if (canvas.gameActionDown[Canvas.RIGHT]) {
					canvas.gameActionDown[Canvas.RIGHT] = false;
					if (this.selectedTrack < slotCount - 1) {
						this.selectedTrack++;
						centerTrackPreview(previewColumns);
					}
				} else if (canvas.gameActionDown[Canvas.LEFT]) {
					canvas.gameActionDown[Canvas.LEFT] = false;
					if (this.selectedTrack > 1) {
						this.selectedTrack--;
						centerTrackPreview(previewColumns);
					}
				} else if (!canvas.gameActionDown[Canvas.FIRE] && !isLeftSoftKeyHeld() || !viewOpen) {
					if (isRightSoftKeyHeld()) {
						canvas.clearKeys();
						closing = true;
					} else if (blinking) {
						blinkCount--;
						if (blinkCount % 2 == 0) {
							trackPreviewVisible = !trackPreviewVisible;
						}
						if (blinkCount == 0) {
							blinking = false;
							closing = true;
						}
					}
				} else {
					// Confirm: the preview blinks first, then the window closes and slides out
					// before playRound.
					canvas.clearKeys();
					promptVisible = false;
					confirmed = true;
					blinking = true;
				}
			}
			if (closing) {
				// The slide-out starts on the same pass that closeTrackView reports closed.
				closing = !(slidingOut = closeTrackView());
			} else if (slidingOut) {
				frameSlideX -= 15;
				if (frameSlideX < hiddenX) {
					slidingOut = false;
					if (confirmed) {
						stopMenuMusic();
						canvas.sleep(1000);
						playRound();
					}
					finished = true;
				}
			}
			// A tip shows on the first pass with the window open and again whenever the track
			// changes.
			if (previousTrack != this.selectedTrack || viewOpen && !tipStarted) {
				tipStarted = true;
				resetTip();
				showMessage(1, trackTipsIndex, this.selectedTrack - 1);
			}
			if (promptVisible && System.currentTimeMillis() - timerStart > timerDuration) {
				resetTip();
			}
			// The last pass draws nothing, so no frame of this screen follows leaving it.
			if (!finished) {
				canvas.repaintBuffer();
			}
			canvas.throttle(100);
		}
		promptVisible = false;
		// Previews are freed whether the screen was confirmed or left.
		releaseTrackPreviews();
		return confirmed;
	}

	// Runs the car selection screen, followed by the track selection.
	public final void runCarSelect() {
		boolean confirmed = false;
		suspendState();
		// HUD images are dropped before these load, so both sets are never held at once.
		unloadHudImages();
		loadCarSelectImages();
		resumeState(stateCarSelect);
		if (!championshipMode) {
			this.selectedCar = 0;
		}
		canvas.resetFrameTimer();
		boolean finished = false;
		resetCarViewClip();
		boolean viewOpen = false;
		boolean closing = false;
		boolean slidingOut = false;
		boolean slidIn = false;
		int hiddenX = -cornerSize - 15;
		frameSlideX = hiddenX;
		startDotPulse();
		boolean blinking = false;
		int blinkCount = 7;
		carPreviewVisible = true;
		resetTip();
		while (!finished) {
			canvas.finishIfDone();
			if (!soundPlayer.isPlaying(menuMusicId)) {
				soundPlayer.play(menuMusicId, soundPlayer.volume, -1);
			}
			if (!slidIn) {
				frameSlideX += 15;
				if (frameSlideX > carViewLeft - 3) {
					frameSlideX = carViewLeft - 3;
					slidIn = true;
				}
			}
			// The opening tip, entry 0, shows once, on the pass the view finishes opening.
			if (slidIn && !viewOpen && (viewOpen = openCarView())) {
				showMessage(1, carSelectTipsIndex, 0);
			}
			int previousCar = this.selectedCar;
			long now;
			if ((now = System.currentTimeMillis()) - lastCarFrameTime > carFrameInterval) {
				// 16 frames at 200 ms give a full cycle every 3.2 seconds.
				carFrame = (carFrame + 1) % carFrameCount;
				lastCarFrameTime = now;
			}
			if (now - lastBlinkTime > blinkInterval) {
				showMarkers = !showMarkers;
				lastBlinkTime = now;
			}
			if (canvas.gameActionDown[Canvas.LEFT] && viewOpen) {
				canvas.gameActionDown[Canvas.LEFT] = false;
				if (this.selectedCar > 0 && !championshipMode) {
					this.selectedCar--;
					// Restarting the blink timer delays the next toggle by a full interval after a
					// change.
					lastBlinkTime = now;
				}
			} else if (canvas.gameActionDown[Canvas.RIGHT] && viewOpen) {
				canvas.gameActionDown[Canvas.RIGHT] = false;
				if (this.selectedCar < carCount - 1 && !championshipMode) {
					this.selectedCar++;
					lastBlinkTime = now;
				}
			} else if (!canvas.gameActionDown[Canvas.FIRE] && !isLeftSoftKeyHeld() || !viewOpen) {
				if (isRightSoftKeyHeld() && viewOpen) {
					canvas.clearKeys();
					if (!championshipMode) {
						closing = true;
						promptVisible = false;
					}
				} else if (blinking) {
					blinkCount--;
					if (blinkCount % 2 == 0) {
						carPreviewVisible = !carPreviewVisible;
					}
					if (blinkCount == 0) {
						blinking = false;
						closing = true;
					}
				}
			} else {
				canvas.clearKeys();
				// With a fixed car the confirm still blinks and closes but reports nothing
				// confirmed, so the slide-out ends the screen instead of opening the track
				// selection.
				confirmed = !championshipMode;
				blinking = true;
				resetTip();
				if (!championshipMode) {
					// Entry carSelectTipsCount - 1 is the confirm tip.
					showMessage(1, carSelectTipsIndex, carSelectTipsCount - 1);
				} else {
					showMessage(1, messageLabelBase, 3);
				}
			}
			if (this.selectedCar != previousCar) {
				// Occasionally show a random tip when the car changes
				int tip = textRenderer.randomInt(carSelectTipsCount - 2);
				if (tip == textRenderer.randomInt(carSelectTipsCount - 2)) {
					resetTip();
					showMessage(1, carSelectTipsIndex + 1, tip);
				}
			}
			if (closing) {
				closing = !(slidingOut = closeCarView());
			} else if (slidingOut) {
				frameSlideX -= 15;
				if (frameSlideX < hiddenX) {
					slidingOut = false;
					if (confirmed) {
						promptVisible = false;
						releaseCarSelectImages();
						stopMenuMusic();
						renderTrackPreviews();
						if (runTrackSelect()) {
							finished = true;
						} else {
							// Back from the track selection: restart this screen
							reloadCarSelect();
							// The same state as before the loop; selectedCar is kept.
							resetCarViewClip();
							resetTip();
							viewOpen = false;
							closing = false;
							slidingOut = false;
							slidIn = false;
							frameSlideX = hiddenX;
							blinking = false;
							blinkCount = 7;
							carPreviewVisible = true;
							confirmed = false;
						}
					} else {
						finished = true;
					}
				}
			}
			updateDotPulse(now);
			if (promptVisible && System.currentTimeMillis() - timerStart > this.timerDuration) {
				resetTip();
			}
			if (!finished) {
				canvas.repaintBuffer();
			}
			canvas.throttle(100);
		}
		// With a fixed car the confirmed branch never ran, so the music stops here.
		if (championshipMode) {
			stopMenuMusic();
			promptVisible = false;
		}
		releaseCarSelectImages();
	}

  public final void updateDotPulse(long now)
  {
    if ( !this.pulseRising && !this.pulseFalling && now - this.pulseStartTime > this.pulseInterval )
    {
      this.cooldownStart = now;
      this.pulseStartTime = now;
      this.pulseRising = true;
    }
    // dotSize changes by one per call, not per millisecond, so going from 1 to pulseMax (5) takes
    // four calls.
    if( this.pulseRising )
    {
      ++this.dotSize;
      if( this.dotSize >= this.pulseMax )
      {
        this.pulseRising = false;
        this.pulseFalling = true;
        // Returning here leaves the first decrement to the next call.
        return;
      }
    }
    else
    if( this.pulseFalling )
    {
      --this.dotSize;

      // cooldownStart is moved pulseInterval into the future, so the next restart from the falling
      // state cannot come sooner than pulseInterval + pulseCooldown ms.
      if( ( now - this.cooldownStart ) > this.pulseCooldown )
      {
        this.cooldownStart = now + this.pulseInterval;
        this.pulseFalling = false;
        this.pulseRising = true;
      }
      // Reaching 1 ends the fall and drops back to idle, clamped so dotSize never goes below 1.
      if( this.dotSize <= 1 )
      {
        this.dotSize = 1;
        this.pulseFalling = false;
      }
    }
  }

  public final void drawScrollingText(Graphics g)
  {
    int midY = this.canvas.centerY;
    for( int i = this.firstLine; i < this.textLines.length; i++ )
    {
      // Line i sits i line heights below scrollY. Lines above scrollTop or too close to the bottom
      // soft-key row are culled.
      int y = this.scrollY + ( i * this.textRenderer.fontHeights[ this.textRenderer.nFont ] );

      if( ( y >= this.scrollTop )
       && ( y < this.canvas.height - this.textRenderer.fontHeights[ this.textRenderer.nFont ] - 5 ) )
      {
        this.textRenderer.graphics = g;
        // The green shade grows with screen position and is clamped to 0..255, because setColor
        // rejects components outside that range.
        g.setColor( 0, Math.max( 0, Math.min( this.greenBase + ( ( y + midY ) * this.greenStep ), 255 ) ), 0 );
        this.textRenderer.drawString( this.textLines[i], this.canvas.centerX, y, Graphics.TOP | Graphics.HCENTER );
      }

      // The screen ends on its own once the last line has scrolled above scrollTop.
      if( i == ( this.textLines.length - 1 ) && y < this.scrollTop )
      {
        this.textScreenActive = false;
      }
    }

    // Soft-key labels are drawn in font 0, then font 2 is restored because the text screen runs
    // with it.
    this.textRenderer.setFont( 0 );
    drawSoftKeyLabels( g );
    this.textRenderer.setFont( 2 );
  }

  public final void showTextScreen(int screenid)
  {
    int maxy = this.canvas.height - 1 - this.textRenderer.fontHeights[ 2 ];
    // Integer division: the step is 0 whenever 255 - greenBase is smaller than maxy, which leaves
    // a single shade.
    this.greenStep = ( 255 - this.greenBase ) / maxy;

    suspendState();
    advanceLoading( 10 );

    boolean up = false;
    boolean down = false;
    this.firstLine = 0;

    if( screenid == 0 )// credits
    {
      // loadTextFile returns a line count; readLines uses it as the number of lines to split out
      // of the buffer.
      int lineCount = loadTextFile( "/credits.txt", -1L, -1L, false );
      advanceLoading( 60 );
      this.textLines = readLines( lineCount );

      // credits.txt must yield at least six lines. If the property is absent, StringBuffer.append
      // adds the text null.
      this.textLines[5] = new StringBuffer().append( this.textLines[5] ).append( this.getAppProperty( "MIDlet-Version" ) ).toString();
    }
    else
    if( screenid == 1 )// help
    {
      int lineCount = loadTextFile( "/help.txt", -1L, -1L, false );
      advanceLoading( 60 );
      this.textLines = readLines( lineCount );
    }

    resumeState( this.stateText );

    int oldfont = this.textRenderer.nFont;
    this.textRenderer.setFont( 2 );

    // The first line starts just above the bottom, so the text scrolls in from below. firstLine is
    // 0 here, so the offset term adds nothing.
    this.scrollY = this.canvas.height - 1 - this.textRenderer.fontHeights[ 0 ] - this.firstLine * 20;
    // This is one line height above the top, so a line leaves the screen completely before it is
    // culled.
    this.scrollTop = -this.textRenderer.fontHeights[ this.textRenderer.nFont ];

    this.textScreenActive = true;
    this.dotSize = 1;

    while ( this.textScreenActive )
    {
      this.canvas.finishIfDone();

      if( !this.soundPlayer.isPlaying( this.menuMusicId ) )
      {
        this.soundPlayer.play( this.menuMusicId, this.soundPlayer.volume, -1 );
      }

      Thread.yield();
      this.scrollY -= this.scrollSpeed;

      // Key 5, fire or the right soft key closes the screen. Up and down only change the speed
      // while held.
      if (      !this.canvas.isKeyDown( Canvas.KEY_NUM5 ) // key 5
             && !this.canvas.gameActionDown[ Canvas.FIRE ] // fire
             && !isRightSoftKeyHeld() )
      {
        if ( this.canvas.gameActionDown[ Canvas.UP ] ) // up
        {
          up = true;
        }
        else
        if ( this.canvas.gameActionDown[ Canvas.DOWN ] ) // down
        {
          down = true;
        }
        else
        {
          this.canvas.clearKeys();
          up = false;
          down = false;
          this.scrollSpeed = this.scrollSpeedBase;
        }
      }
      else
      {
        this.canvas.clearKeys();
        this.textScreenActive = false;
      }

      // Speed stays within plus or minus scrollSpeedMax; a negative speed scrolls the text back
      // down.
      if( down )
      {
        if( this.scrollSpeed < this.scrollSpeedMax )
          this.scrollSpeed++;
      }
      else
      if( up && this.scrollSpeed > -this.scrollSpeedMax )
      {
        this.scrollSpeed--;
      }

      this.canvas.repaintBuffer();
      this.canvas.throttle( 100 );
    }

    // The lines are dropped so the next screen starts with the memory free.
    this.textLines = null;
    System.gc();

    this.textRenderer.setFont( oldfont );
  }

  /**
   * Starts with a rise. Because cooldownStart lies pulseInterval ahead, the falling state can restart
   * the rise no earlier than pulseInterval + pulseCooldown ms after this call (1500 ms with the defaults).
   */
  public final void startDotPulse()
  {
    this.pulseRising = true;
    this.pulseFalling = false;
    this.pulseStartTime = System.currentTimeMillis();
    this.cooldownStart = this.pulseStartTime + this.pulseInterval;
  }

  public final boolean playMenu(int menu)
  {
    boolean selectItem = false;

    this.currentState = this.stateMenu;
    this.currentMenu = menu;

    layoutMenu( menu );
    layoutMenuItems( menu );

    this.canvas.resetFrameTimer();

    boolean done = false;
    // Selection always restarts at item 0, which in every menu has a label.
    this.menuSelection[this.currentMenu] = 0;
    startDotPulse();

    while ( !done )
    {
      this.canvas.finishIfDone();

      if( !this.soundPlayer.isPlaying( this.menuMusicId ) )
      {
        this.soundPlayer.play( this.menuMusicId, this.soundPlayer.volume, -1 );
      }

      // Only the decorations clear this flag, so item boxes may still be sliding when the layout
      // counts as settled.
      this.layoutSettled = true;

      for ( int i = 0; i < this.menuItemCounts[menu]; ++i)
      {
        if( this.menuItemTexts[menu][i] > -1 )
        {
          // slide the menu items towards the center
          if ( this.menuItemX[menu][i] < this.canvas.centerX )
          {
            // Items move 15 pixels per frame and are clamped so they stop exactly on centerX,
            // which drawMenu compares against.
            this.menuItemX[menu][i] = Math.min( this.menuItemX[menu][i] + 15, this.canvas.centerX );
          }
          else
          if ( this.menuItemX[menu][i] > this.canvas.centerX )
          {
            this.menuItemX[menu][i] = Math.max( this.menuItemX[menu][i] - 15, this.canvas.centerX );
          }

          // slide the decorations out, left on even and right on odd items
          if ( ( i % 2 ) == 0 )
          {
            if ( this.decorX[i] > -this.canvas.centerX )
            {
              this.decorX[i] -= 15;
              this.layoutSettled = false;
            }
          }
          else
          if ( this.decorX[i] < this.canvas.width + this.canvas.centerX )
          {
            this.decorX[i] += 15;
            this.layoutSettled = false;
          }
        }
      }

      int previousSelection = this.menuSelection[this.currentMenu];

      if ( this.canvas.gameActionDown[ Canvas.DOWN ] ) // down
      {
        // The flag is cleared here so that one press moves one step.
        this.canvas.gameActionDown[ Canvas.DOWN ] = false;
        // A -1 entry is stepped over. When it is the last item the selection stays put, so the
        // selected index never points at a -1 label.
        if ( this.menuSelection[this.currentMenu] < this.menuItemCounts[menu] - 1 )
        {
          if( this.menuItemTexts[menu][this.menuSelection[this.currentMenu] + 1] != -1 )
          {
            this.menuSelection[this.currentMenu]++;
          }
          else
          if ( this.menuSelection[this.currentMenu] < this.menuItemCounts[menu] - 2 )
          {
            this.menuSelection[this.currentMenu] += 2;
          }
        }
      }
      else if ( this.canvas.gameActionDown[ Canvas.UP ] ) // up
      {
        this.canvas.gameActionDown[ Canvas.UP ] = false;
        if ( this.menuSelection[this.currentMenu] > 0 )
        {
          if( this.menuItemTexts[menu][this.menuSelection[this.currentMenu] - 1] != -1 )
          {
            this.menuSelection[this.currentMenu]--;
          }
          else
          if ( this.menuSelection[this.currentMenu] > 1 )
          {
            this.menuSelection[this.currentMenu] -= 2;
          }
        }
      }
      else if ( this.canvas.gameActionDown[ Canvas.LEFT ] ) // left
      {
        this.canvas.gameActionDown[ Canvas.LEFT ] = false;
        handleLeftKey( this.menuSelection[this.currentMenu] );
      }
      else if ( this.canvas.gameActionDown[ Canvas.RIGHT ] ) // right
      {
        this.canvas.gameActionDown[ Canvas.RIGHT ] = false;
        handleRightKey( this.menuSelection[this.currentMenu] );
      }
      else if ( !this.canvas.gameActionDown[ Canvas.FIRE ] && !isLeftSoftKeyHeld() )
      {
        if ( isRightSoftKeyHeld() )
        {
          this.promptVisible = false;
          this.canvas.clearKeys();
          done = true;
        }
      }
      else
      {
        this.canvas.clearKeys();
        selectItem = handleMenuAction( this.menuSelection[this.currentMenu] );
        done |= selectItem;
      }

      // Any change of selection restarts the hint for the new item.
      if( previousSelection != this.menuSelection[this.currentMenu] )
      {
        showItemHint();
      }

      updateDotPulse( System.currentTimeMillis() );

      // A running hint expires after timerDuration ms.
      if( this.promptVisible && System.currentTimeMillis() - this.timerStart > this.timerDuration )
      {
        resetTip();
      }

      if ( !done )
        this.canvas.repaintBuffer();

      this.canvas.throttle( 100 );
    }

    return selectItem;
  }

  // starts the hint belonging to the newly selected item
  public final void showItemHint()
  {
    // Each hinted item shows text messageLabelBase + labelOffset (offsets 1, 2, 4, 8) with face
    // messageType. Items without a hint only stop the running timer.
    this.promptVisible = false;

    boolean hasHint = false;
    int messageType = 0;
    int labelOffset = 0;

    if ( this.currentMenu == 1 )
    {
      if ( this.menuSelection[1] == 0 )
      {
        hasHint = true;
        messageType = 1;
        labelOffset = 1;
      }
      else
      if ( this.menuSelection[1] == 1 )
      {
        hasHint = true;
        messageType = 2;
        labelOffset = 2;
      }
      else
      if ( this.menuSelection[1] == 2 )
      {
        hasHint = true;
        messageType = 0;
        labelOffset = 4;
      }
    }
    else if ( this.currentMenu == 5 && this.menuSelection[5] == 2 )
    {
      hasHint = true;
      messageType = 0;
      labelOffset = 8;
    }

    if ( hasHint )
    {
      resetTip();
      showMessage( messageType, this.messageLabelBase, labelOffset );
    }
  }

  public final boolean isLeftSoftKeyHeld()
  {
    return this.canvas.isKeyDown( -6 );
  }

  public final boolean isRightSoftKeyHeld()
  {
    return this.canvas.isKeyDown( -7 );
  }

  public final void clearLeftSoftKey()
  {
    this.canvas.releaseKey( -6 );
  }

  public final void clearRightSoftKey()
  {
    this.canvas.releaseKey( -7 );
  }

  public final void drawMenu( Graphics g )
  {
    for ( int i = 0; i < this.menuItemCounts[this.currentMenu]; ++i)
    {
      if( this.menuItemTexts[this.currentMenu][i] > -1 )
      {
        drawMenuItemBox( g, this.texts[this.menuItemTexts[this.currentMenu][i]],
                    this.menuItemX[this.currentMenu][i], this.menuItemY[this.currentMenu][i],
                    (i == this.menuSelection[this.currentMenu]) );

        int decory = this.menuItemY[this.currentMenu][i] + this.textRenderer.nFontHeight + 4;
        int frame;
        if ( ( i % 2 ) == 0 )
        {
          frame = 12;
        }
        else
        {
          frame = 4;
        }

        // decorX is indexed by item, so it needs one slot per item of the largest menu.
        drawSprite( g, i % this.carModelCount, this.decorX[i], decory, frame, 0 );
      }
      else
      {
        drawMenuItemValue( g, this.currentMenu, i );
      }
    }

    // centered current selection
    if ( this.menuItemX[this.currentMenu][this.menuSelection[this.currentMenu]] == this.canvas.centerX )
    {
      drawLabelArrows( g, this.texts[ this.menuItemTexts[this.currentMenu][ this.menuSelection[this.currentMenu] ]], this.menuItemY[this.currentMenu][this.menuSelection[this.currentMenu]] );
    }

    drawSoftKeyLabels( g );
  }

  public final void drawMenuItemValue( Graphics g, int menuid, int item )
  {
    if (!this.layoutSettled)
    {
      return;
    }

    String valueText = null;
    boolean showleft = false;
    boolean showright = false;
    int leftx = this.canvas.centerX;
    int rightx = this.canvas.centerX;

    // The arrow points the way the value can change: left when sound is on, right when it is off.
    if ((menuid == 2) && (item == 2))// sound on/off
    {
      int fsound = 0;
      if ( this.soundPlayer.volume > 0 )
      {
        fsound = 1;
      }

      valueText = this.texts[22 + fsound];

      showleft = fsound == 1;
      showright = fsound == 0;
    }
    else if ((menuid == 4) && (item == 1))// volume bar
    {
      this.textRenderer.graphics = g;
      g.setClip( 0, 0, this.canvas.width, this.canvas.height );

      // The step keeps ten bars on screen beside the arrows. For example, width 208 with a
      // 10-pixel arrow gives (208 - 60) / 10 = 14, capped at the bar sprite width.
      int step = Math.min( this.textRenderer.getSpriteWidth( 34 ), ( this.canvas.width - 6 * this.textRenderer.getSpriteWidth( 22 ) ) / 10 );
      int xpos = this.canvas.centerX - 5 * step;

      // There is one bar per 10 volume, so volume 60 draws 6 bars. They start 5 steps left of
      // centre, so a full set of ten is centred.
      int bars = this.soundPlayer.volume / 10;

      for ( int i = 0; i < bars; ++i )
      {
        this.textRenderer.drawSprite( 34, xpos + ( i * step ), this.menuItemY[menuid][item], Graphics.TOP | Graphics.LEFT );
      }

      // The left arrow disappears at one bar and the right arrow at ten.
      showleft = bars > 1;
      showright = bars < 10;

      leftx = xpos - 4;
      rightx = xpos + 10 * step + 4;
    }
    else if ((menuid == 3) && (item == 1))// on/off option
    {
      // autoPilotFlag must be 0 or 1; it picks label 17 or 18.
      valueText = this.texts[17 + this.autoPilotFlag];
      showleft = this.autoPilotFlag == 1;
      showright = this.autoPilotFlag == 0;
    }

    if (valueText != null)
    {
      // The item above leaves its car sprite's clip, which would hide the text.
      g.setClip( 0, 0, this.canvas.width, this.canvas.height );
      this.textRenderer.drawString( valueText, this.canvas.centerX, this.menuItemY[menuid][item], Graphics.TOP | Graphics.HCENTER );
      // The arrows sit 4 pixels outside the drawn text.
      int halfWidth = this.textRenderer.stringWidth( valueText ) >> 1;

      leftx = this.canvas.centerX - halfWidth - 4;
      rightx = this.canvas.centerX + halfWidth + 4;
    }

    this.textRenderer.graphics = g;
    g.setClip( 0, 0, this.canvas.width, this.canvas.height );

    if ( showleft )
    {
      this.textRenderer.drawSprite( 22, leftx, this.menuItemY[menuid][item], Graphics.TOP | Graphics.RIGHT );
    }

    if ( showright )
    {
      this.textRenderer.drawSprite( 22, rightx, this.menuItemY[menuid][item], 276 );
    }
  }

  public final void drawSoftKeyLabels( Graphics g )
  {
    boolean ok;

    // White, as the labels sit on dark screens and a system font draws in the current colour
    // and clip; a car sprite drawn just before may have left its clip.
    g.setColor( 16777215 );
    g.setClip( 0, 0, this.canvas.width, this.canvas.height );

    // left softkey
    ok = true;

    if( this.currentState == this.stateMenu )
    {
      if ( ( this.currentMenu == 3 && this.menuSelection[3] == 0 )
         || ( this.currentMenu == 2 && this.menuSelection[2] == 1
           && ( !this.soundPlayer.ready || this.soundPlayer.volume == 0 ) )
         || this.currentMenu == 4 )
        ok = false;
    }
    else if( this.currentState == this.stateText )
    {
      ok = false;
    }
    else if( this.currentState == this.stateRace && !this.gameOver )
    {
      ok = false;
    }
    else if( this.currentState == this.stateHighScores )
    {
      ok = false;
    }
    else if( this.currentState == this.stateTutorial )
    {
      ok = false;
    }

    if( ok )
    {
      this.textRenderer.drawString( this.texts[ 7 ], 2, this.canvas.height - 3, Graphics.LEFT | Graphics.BASELINE );
    }

    // right softkey
    ok = true;

    if( this.currentState == this.stateRace && this.gameOver )
    {
      ok = false;
    }
    else if( this.currentState == this.stateResults )
    {
      ok = false;
    }
    else if( this.currentState == this.stateCarSelect && this.championshipMode )
    {
      ok = false;
    }

    if( ok )
    {
      int labelIndex = 8;

      // main menu shows its own right label
      if ( ( this.currentState == this.stateMenu ) && ( this.currentMenu == 0 ) )
      {
        labelIndex = 4;
      }
      this.textRenderer.drawString( this.texts[ labelIndex ],
            this.canvas.width - 1, this.canvas.height - 3,
            Graphics.RIGHT | Graphics.BASELINE );
    }
  }

  public final void drawMenuItemBox( Graphics g, String itemname, int itemx, int itemy, boolean selecteditem )
  {
    g.setClip( 0, 0, this.canvas.width, this.canvas.height );

    // The half width is half the text plus 3 pixels; a selected box grows by 3 more plus the blink
    // amount.
    int hw = ( this.textRenderer.stringWidth( itemname ) >> 1 ) + 3;

    if (selecteditem)
      hw += 3 + this.blinkState;

    int red = this.gradientRed;
    int green = this.gradientGreen;
    int blue = this.gradientBlue;

    // fill menu
    for ( int i = 0; i < this.menuItemHeight; ++i)
    {
      // Row colour starts at gradientRed, gradientGreen and gradientBlue and moves by the deltas each row without
      // clamping. The start plus delta times menuItemHeight must stay within 0..255, or setColor
      // throws.
      g.setColor( red, green, blue );

      g.drawLine( itemx - hw, itemy + i, itemx + hw, itemy + i );

      red += this.rdelta;
      green += this.gdelta;
      blue += this.bdelta;
    }

    // black rectangle
    g.setColor( 0 );

    g.drawLine( itemx - hw, itemy, itemx + hw, itemy );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight, itemx + hw, itemy + this.menuItemHeight );

    // Frame lines stop 10 to 13 pixels from the centre, leaving a gap in the middle of the top and
    // bottom edges.
    g.drawLine( itemx - hw, itemy + 2, itemx - 10 - 3, itemy + 2 );
    g.drawLine( itemx + hw, itemy + 2, itemx + 10 + 3, itemy + 2 );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight - 2, itemx - 10 - 3, itemy + this.menuItemHeight - 2 );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight - 2, itemx + 10 + 3, itemy + this.menuItemHeight - 2 );

    g.setColor( 10000535 );

    g.drawLine( itemx - hw, itemy + 1, itemx - 10 - 3, itemy + 1 );
    g.drawLine( itemx + hw, itemy + 1, itemx + 10 + 3, itemy + 1 );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight - 1, itemx - 10 - 3, itemy + this.menuItemHeight - 1 );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight - 1, itemx + 10 + 3, itemy + this.menuItemHeight - 1 );

    // white highlight
    g.setColor( 16777215 );

    g.drawLine( itemx - hw, itemy, itemx - 10 - 1, itemy );
    g.drawLine( itemx + hw, itemy, itemx + 10 + 1, itemy );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight, itemx - 10 - 1, itemy + this.menuItemHeight );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight, itemx + 10 + 1, itemy + this.menuItemHeight );

    // black shadow
    g.setColor( 0 );

    g.drawLine( itemx - hw, itemy - 1, itemx - 10, itemy - 1 );
    g.drawLine( itemx + hw, itemy - 1, itemx + 10, itemy - 1 );
    g.drawLine( itemx - hw, itemy + this.menuItemHeight + 1, itemx - 10, itemy + this.menuItemHeight + 1 );
    g.drawLine( itemx + hw, itemy + this.menuItemHeight + 1, itemx + 10, itemy + this.menuItemHeight + 1 );

    int half = this.menuItemHeight >> 1;

    this.textRenderer.graphics = g;

    this.textRenderer.drawSprite( 2, itemx - hw, itemy + half + 1, Graphics.RIGHT | Graphics.VCENTER );
    this.textRenderer.drawSprite( 2, itemx + hw, itemy + half + 1, 262 );

    g.setClip( 0, 0, this.canvas.width, this.canvas.height );
    // A system font draws in the current colour: the label is white, and so is the text drawn
    // after a box (values, scores, names) on the dark screens.
    g.setColor( 16777215 );
    this.textRenderer.drawString( itemname, itemx, itemy + ( this.menuItemHeight >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
  }

  /**
   * Runs the whole session: start-up screens, the main menu loop, then sound, image and score
   * shutdown before the MIDlet is destroyed.
   */
  public final void runGame()
  {
    this.canvas.createBuffer( 208, 300 );
    // Fonts are set on the off-screen buffer until the first paint hands over the screen's.
    this.textRenderer.graphics = this.canvas.bufferGraphics;

    this.canvas.initTables();
    this.canvas.resetFrameTimer();

    this.menuBottomY = this.canvas.height - 50;

    this.textRenderer.loadFontList();
    this.textRenderer.setFont( 0 );

    showMicroLogo();
    showSplash();

    initLayout();
    initMarkerPoints();
    loadMenuAssets();

    // Volume is set before the first menu, which starts its music at this volume.
    this.soundPlayer.volume = this.defaultVolume;

    loadMenuImages();
    loadOrClearScores();

    // The return value is ignored; once the main menu exits, the shutdown sequence below runs.
    playMenu( 0 );

    stopMenuMusic();
    unloadMenuImages();
    releaseMenuSounds();
    saveHighScores();

    showMicroLogo();

    this.destroyApp( false );
  }

  public final void pauseApp() {
     this.canvas.markFinished();
     this.notifyPaused();
  }

  public void startApp() {

     // Any failure to show the canvas is swallowed, and running is set regardless.
     try { this.display.setCurrent( this.canvas ); } catch (Exception e) {}

     this.running = true;
  }

  public void destroyApp(boolean unconditional) {
     this.notifyDestroyed();
  }

  //------------------------------------------------------------------------------------
  public final String[] readLines(int linesnum)
  {
    // linesnum is the count returned by loadTextFile. Zero or less yields null rather than an
    // empty array.
    if ( linesnum <= 0)
      return null;

    String str[] = new String[linesnum];

    int strpos = 0;

    for (int si = 0; si < linesnum; si++)
    {
      str[si] = "";

      // Each line runs up to the next CR or LF in the shared buffer, so the buffer must still hold
      // the text of the latest loadTextFile call.
      while ( (this.buffer[strpos] != 13) && (this.buffer[strpos] != 10) )
      {
        str[si] = new StringBuffer()
          .append(str[si])
          .append( mapCharacter( (char) this.buffer[strpos++]) )
          .toString();
      }

      // The LF after a CR is skipped too, so a CR LF pair counts as one line end.
      if ( (this.buffer[strpos] == 13) && (this.buffer[strpos + 1] == 10) )
        strpos += 2; // CR LF
      else
        strpos += 1;
    }

    return str;
  }

  // true when the text between the two buffer positions is too wide for the screen
  public final boolean isLineTooWide(int arIbeginx, int arIendx, boolean leaveLong)
  {
    if (leaveLong)
    {
      return false;
    }

    String fstr = new String( this.buffer, arIbeginx, arIendx - arIbeginx );

    // The allowed width is the screen width less 60 pixels.
    if ( this.textRenderer.stringWidth(fstr) > this.canvas.width - 60 )
    {
      return true;
    }
    return false;
  }

  public final char mapCharacter(char mapchar)
  {
    char newchar = 0;

    // Bytes arrive sign-extended through the char cast, so the test uses the byte value. Positive
    // bytes pass through, the listed negative bytes map to the chars given, and any other byte
    // gives its Latin-1 char.
    if ( (byte) mapchar > 0 )
      newchar = mapchar;
    else
    if ( (byte) mapchar == -2 )
      newchar =  0xde;
    else
    if ( (byte) mapchar == -3 )
      newchar =  0xfd;
    else
    if ( (byte) mapchar == -4 )
      newchar =  0xfc;
    else
    if ( (byte) mapchar == -5 )
      newchar =  0xfb;
    else
    if ( (byte) mapchar == -6 )
      newchar =  0xfa;
    else
    if ( (byte) mapchar == -7 )
      newchar =  0xf9;
    else
    if ( (byte) mapchar == -10 )
      newchar =  0xf6;
    else
    if ( (byte) mapchar == -11 )
      newchar =  0xf5;
    else
    if ( (byte) mapchar == -12 )
      newchar =  0xf4;
    else
    if ( (byte) mapchar == -13 )
      newchar =  0xf3;
    else
    if ( (byte) mapchar == -14 )
      newchar =  0xf2;
    else
    if ( (byte) mapchar == -15 )
      newchar =  0xf1;
    else
    if ( (byte) mapchar == -16 )
      newchar =  0xf0;
    else
    if ( (byte) mapchar == -17 )
      newchar =  0xef;
    else
    if ( (byte) mapchar == -18 )
      newchar =  0xee;
    else
    if ( (byte) mapchar == -19 )
      newchar =  0xed;
    else
    if ( (byte) mapchar == -20 )
      newchar =  0xec;
    else
    if ( (byte) mapchar == -21 )
      newchar =  0xeb;
    else
    if ( (byte) mapchar == -22 )
      newchar =  0xea;
    else
    if ( (byte) mapchar == -23 )
      newchar =  0xe9;
    else
    if ( (byte) mapchar == -24 )
      newchar =  0xe8;
    else
    if ( (byte) mapchar == -25 )
      newchar =  0xe7;
    else
    if ( (byte) mapchar == -26 )
      newchar =  0xe6;
    else
    if ( (byte) mapchar == -27 )
      newchar =  0xe5;
    else
    if ( (byte) mapchar == -28 )
      newchar =  0xe4;
    else
    if ( (byte) mapchar == -29 )
      newchar =  0xe3;
    else
    if ( (byte) mapchar == -30 )
      newchar =  0xe2;
    else
    if ( (byte) mapchar == -31 )
      newchar =  0xe1;
    else
    if ( (byte) mapchar == -32 )
      newchar =  0xe0;
    else
    if ( (byte) mapchar == -33 )
      newchar =  0xdf;
    else
      newchar = (char) (mapchar & 0xff);

    return newchar;
  }

  public final int loadTextFile(String filename, long seekbyte, long endByte, boolean leaveLong)
  {
    int lineStart = 0;

    // The buffer is refilled with LF bytes before every load, so readLines always meets a line end
    // after the loaded text instead of stale bytes from an earlier file.
    for( int txc = 0; txc < this.bufferSize; txc++ )
    {
      this.buffer[txc] = 10;
    }

    // A requested range larger than the buffer loads nothing and reports 0 lines. With the default
    // -1, -1 the range is 0 and passes.
    if ( endByte - seekbyte > this.bufferSize )
      return 0;

    int lineCount = 0;

    InputStream is = this.getClass().getResourceAsStream( filename );

    int endx = 0;

    try
    {
      if ( seekbyte != -1L )
      {
        is.skip(seekbyte);
      }
      byte c = (byte) is.read();

      boolean stopReading = (c == -1);
      // With both seekbyte and endByte given, at most endByte - seekbyte bytes are stored; seekbyte
      // 100 and endByte 400 stop after 300 bytes. With -1 the whole stream is read. A true stopReading
      // ends the loop.
      if ((seekbyte != -1L) && (endByte != -1L))
        stopReading |= 0L >= endByte - seekbyte;

      while( !stopReading )
      {
        this.buffer[endx++] = c;

        if(c == 10)
        {
          lineStart = endx;

          lineCount++;
        }
        else
        {
          // Measures from the current line start up to, but not including, the byte just stored. A
          // true result means the line is too wide and must wrap. Passing leaveLong as true
          // turns wrapping off.
          if (isLineTooWide(lineStart, endx - 1, leaveLong))
          {
            // wrap at the last space before the current position
            int x = endx;

            while ( (this.buffer[x - 1] != 32) && (x - 1) > 0 )
              x--;

            lineStart = x;

            // The space becomes a CR, which readLines treats as a line end; the wrapped line then
            // starts just after it.
            this.buffer[x - 1] = 13;

            lineCount++;
          }
        }

        c = (byte) is.read();

        stopReading = (c == -1);
        if ((seekbyte != -1L) && (endByte != -1L))
          stopReading |= endx >= endByte - seekbyte;
      }
      is.close();
    }
    catch (IOException ex)
    {
    }

    // Returns the number of line ends seen, counting both LFs and inserted wraps, not a byte
    // count. An empty file gives 0, and a read error ends the load with the count so far.
    return lineCount;
  }
}
