package brarifen;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.CarSet;
import unnamed.RaceCanvas;
import unnamed.SoundManager;
import unnamed.TextRenderer;

public class BrariFen extends MIDlet implements Runnable
{
    public Display display;
    public RaceCanvas canvas;
    public TextRenderer textRenderer;
    public SoundManager soundPlayer;
    public Thread gameThread = null;
    public boolean paused = false;

    public int slotCount = 6;
    public int levelHeights[] = new int[slotCount], levelWidths[] = new int[slotCount], counts[] = new int[slotCount];
    /**
     * Indexed [level][layer][column][row].
     */
    public byte mapData[][][][] = new byte[slotCount][][][];

    /**
     * tileShift must stay log2 of tileSize (32 = 1 << 5), because pixel-to-tile conversion shifts
     * instead of dividing.
     */
    public int tileSize = 32, carHeightOffset = 16, tileShift = 5;
    public int maxRows[] = new int[slotCount];
    public int levelStartY[] = new int[slotCount], colStart[] = new int[slotCount], colEnd[] = new int[slotCount];
    public int gaugeX[] = new int[5], bonusValues[] = new int[5];

    /**
     * One row per level, matching slotCount. The values are layer-0 tile ids.
     */
    public int hazardTileIds[][] = {new int[0], new int[0], {5, 6, 7, 14, 15}, new int[0], {2, 3, 4, 5, 8, 15, 18, 19, 20, 21, 23, 27}, new int[0]};
    public int countdownLimit = 10;
    public int blockedTiles[][] = {{1, 4, 5, 8}, {1, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17}, {1, 10, 16}, {5, 7, 8}, {1, 9, 11, 12, 13, 14, 16, 17, 24, 26, 28, 29, 30}, {3, 9, 10, 13, 14, 17, 19, 20}};
    public int currentLevel, currentSlot = -1;
    public boolean carTracking;

    public int effectX, effectY, cursorIndex;

    public int bufferSize2 = 8192, crashDivisor = 128, gridStep = 64, cellSize2 = 32, carSin, carCos;

    public long frameDelay = 300, lastRedrawTime;

    public int speedLimit = 80;
    public int bumpLimit = 8;
    public int speed;
    public int acceleration;
    public int steering;
    public int carWidth = 32;
    public int[][] damageLevels = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {2, 2, 2}};
    public int damageStageCount = 5;
    public boolean crashed;
    public int fuel = 1200;
    public int distanceTravelled;
    public long crashTime;
    public int score;
    public int lives;
    public boolean timerRunning;
    public long timerStart;
    public long timerDuration = 3000L;
    public long timerStep = 100L;
    public long lastTickTime;
    public int carSlots = 6;
    public int[] carPosX = new int[carSlots];
    public int[] carPosY = new int[carSlots];
    public int[] carSpeeds = new int[carSlots];
    public boolean[] carActive = new boolean[carSlots];
    public int[] carTypes = new int[carSlots];
    public int playerX;
    public int playerY;
    public int playerDx;
    public int playerDy;
    public int playerAngle;
    public int playerTile;
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public int hudX;
    public int hudY;
    public int hudWidth;
    public int hudHeight;
    public int menuIndex;
    public int menuCount;
    public int menuTop;
    public int menuStep;
    public int stateTimer;
    public int gameState;
    public int nextState;
    public int previousState;
    public int keyState;
    public boolean bonusReady;
    public long bonusTime;
    public boolean bonusShown;
    public int bonusCount;
    public long bonusEndTime;
    public boolean bonusActive;
    public int coinValue = 12;
    public int coinBonus = 100;
    public int coinX;
    public int coinY;
    public int coinFrame;
    public int coinsCollected;
    public boolean[] coinTaken = new boolean[5];
    public int skidX;
    public int skidY;
    public int skidFrame;
    public int skidCount;
    public boolean blinkOn = true;
    public long blinkTime;
    public long blinkDelay = 150L;
    public int[] shakeOffsetsRight = {0, 5, 10};
    public int[] shakeOffsetsLeft = {0, -5, -10};
    public int shakeIndex;
    public int shakeCount;
    public int particleCount = 10;
    public int[] particleX = new int[particleCount];
    public int[] particleY = new int[particleCount];
    public int[] particleVx = new int[particleCount];
    public int[] particleVy = new int[particleCount];
    public int particleSpreadX = 28416 / particleCount;
    public int particleSpreadY = 28416 / particleCount;
    public int particleLife = 28416 / particleCount;
    public int particleTimer;
    public boolean particlesActive;
    public int explosionX;
    public int explosionY;
    public int explosionFrame;
    public int explosionType;
    public int smokeCount = 3;
    public int[] smokeX = new int[smokeCount];
    public int[] smokeY = new int[smokeCount];
    public int[] smokeFrame = new int[smokeCount];
    public int[] wobbleOffsets = {1, 2, 1, 0, -1};
    public int wobbleIndex;
    public boolean flashOn;
    public long flashDelay = 200L;
    public long flashTime;
    public int logoFrame = 0;
    public int logoFrameCount = 4;
    public int logoX;
    public int logoY;
    public int titleX;
    public int titleY;
    public int[] titleWidths = {118, 121, 106, 120};
    public int[] titleHeights = {35, 36, 36, 36};
    public int[][][] titlePartOffsets = {{{4, 7}, {1, 10}, {18, 0}, {19, 10}, {40, 0}, {57, 10}, {78, 8}, {98, 12}},
            {{2, 1}, {0, 13}, {28, 0}, {14, 12}, {52, 0}, {52, 12}, {86, 10}, {106, 13}},
            {{4, 1}, {1, 13}, {20, 0}, {7, 13}, {42, 0}, {42, 13}, {76, 11}, {96, 15}},
            {{4, 0}, {0, 13}, {32, 0}, {18, 13}, {56, 0}, {53, 13}, {87, 11}, {107, 14}}};
    public int[][] titlePartFrames = {{2, 2, 2, 2, 2, 2, 2, 2}, {2, 2, 2, 2, 2, 2, 2, 2}, {1, 3, 2, 2, 2, 1, 2, 2},
            {1, 2, 2, 2, 2, 1, 2, 2}};
    public int[][] titlePartSpeeds = {{1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1}};
    public int[] carImageIds = {70, 71, 72, 73, 74, 75, 76, 77};
    public int[] wheelImageIds = {78, 78, 79, 79, 79, 79};
    public int selectedCar;
    public CarSet carSet = null;
    public boolean carLoaded;
    public boolean carSelected;
    public int carInfoX;
    public int carInfoY;
    public int carInfoWidth;
    public int carInfoHeight;
    public int[] carTopSpeeds = {190, 180, 165, 140, 175, 210, 180, 175};
    public int[] carHandling = {5, 8, 5, 2, 9, 10, 2, 9};
    public boolean demoMode = false;
    public int demoStep;
    public int demoTimer;
    public int demoKey;
    public int menuPageCount = 6;
    /**
     * Each count equals the length of the matching row in menuItemTexts.
     */
    public int[] menuItemCounts = {5, 3, 3, 2, 2, 3};
    public int[][] menuItemTexts = {{0, 1, 12, 2, 3}, {5, 6, 20}, {14, 15, -1}, {16, -1}, {21, -1}, {1, 2, 24}};
    public int[][] menuItemX = new int[menuPageCount][];
    public int[][] menuItemY = new int[menuPageCount][];
    public int[] menuItems;
    public int menuPage;
    public int[] menuSelection = new int[menuPageCount];
    public String[] menuStrings = null;
    public int textBase = 32;
    public int trackCount = 8;
    public int trackTextCount = 2 * trackCount;
    public int carTextBase = textBase + trackTextCount;
    /**
     * Text indices follow on from one another: 32 + 16 = 48 for cars, then 48 + 5 = 53 for help,
     * 69 for options, 72 for credits, 82 for messages, 89 for scores and 94 for the end texts.
     */
    public int helpTextBase = carTextBase + slotCount - 1;
    public int helpTextCount = 16;
    public int optionTextBase = helpTextBase + helpTextCount;
    public int optionTextCount = 3;
    public int creditsTextBase = optionTextBase + optionTextCount;
    public int creditsTextCount = 10;
    public int messageTextBase = creditsTextBase + creditsTextCount;
    public int messageTextCount = 7;
    public int scoreTextBase = messageTextBase + messageTextCount;
    public int scoreTextCount = 5;
    public int endTextBase = scoreTextBase + scoreTextCount;
    public int endTextCount = 9;
    public boolean[] helpShown = new boolean[helpTextCount];
    public int fontHeight = 12;
    public int textWidth;
    public byte[] paletteData = new byte[768];
    public byte[] paletteBackup = new byte[768];
    public int soundTitle = 1;
    public int soundEngine = 2;
    public int soundCrash = 3;
    public int soundCoin = 4;
    public int soundWin = 5;
    public int soundLose = 6;
    public int lapCount;
    public int lapTime;
    public int bestLap;
    public int raceTime;
    public int raceStart;
    public int racePosition;
    public int checkpoint;
    public int checkpointCount;
    public int finishX;
    public int finishY;
    public int finishTimer;
    public int boostWidth = 25;
    public int boostHeight = 25;
    public int boostSteps = 5;
    public int boostLevel = 1;
    public long boostDuration = 1200L;
    public long boostCooldown = 300L;
    public int boostX;
    public int boostY;
    public int arrowFrameCount = 6;
    public int[] arrowFrames = {0, 1, 2, 3, 2, 1};
    public int arrowFrame;
    public int arrowX;
    public int arrowY;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int roadLeft;
    public int roadRight;
    public int roadTop;
    public int roadBottom;
    public int laneWidth;
    public int laneCount;
    public int trafficCount;
    public int trafficTimer;
    public int trafficDelay;
    public int trafficMax = 6;
    public int highScoreIndex;
    public int highScoreCount = 10;
    public String[] highScoreNames = new String[highScoreCount];
    public int[] highScores = new int[highScoreCount];
    public String recordStoreName = "trash";
    public int recordSize = 2048;
    public int recordId;
    public int nameCursor = 0;
    public boolean nameEntry;
    public long keyRepeatDelay = 200L;
    public long lastKeyTime;
    public boolean keyHeld;
    public int keyCode;
    public int lastKeyCode;
    public int keyPressCount;
    public int charIndex;
    public int maxNameLength = 16;
    public int scrollOffset = 0;
    public long scrollDelay = 200L;
    public long lastScrollTime;
    public int trackLayerCount = 3;
    public short[][][][] trackPaths = new short[trackCount][trackLayerCount][16][2];
    public int animIndex;
    public int pathIndex;
    public int pathStep;
    public int pathX;
    public int pathY;
    public int targetX;
    public int targetY;
    public int opponentX;
    public int opponentY;
    public int opponentSpeed;
    public int opponentLap;
    public int opponentPosition;
    public int finishOrder;
    public boolean opponentFinished;
    public boolean playerFinished;
    public int resultX;
    public int resultY;
    public int resultLine;
    public int resultCount;
    public int resultTimer;
    public int prizeMoney;
    public int totalMoney;
    public int raceNumber;
    public int raceCount;
    public int unlockedCars;
    public String[] resultLines = new String[10];
    public int resultScroll;
    public int resultTop;
    public Image[] levelImages = new Image[slotCount - 1];
    public int iconCount = 3;
    public int iconSize = 6;
    public int[] iconOffsets = {0, 10, 40, 6, 4};
    public int[] iconIds = {24, 1, 2, 20, 19};
    public int iconX;
    public int iconY;
    public boolean soundOn;
    public boolean vibraOn;
    public boolean musicPlaying;
    public boolean soundLoaded;
    public long pauseTime;
    public long resumeTime;
    public String[] helpLines = null;
    public boolean helpLoaded = false;
    public int helpPage;
    public int helpPageCount;
    public int minDifficulty = 2;
    public int maxDifficulty = 5;
    public int difficulty = minDifficulty;
    public int menuScroll = 0;
    public int menuX;
    public int menuY;
    public int stateStep = 1;
    public int pendingState = -1;
    public int stateNone = 0;
    public int stateSplash = 1;
    public int stateTitle = 2;
    public int stateMainMenu = 3;
    public int stateCarSelect = 4;
    public int stateTrackSelect = 5;
    public int stateLoading = 6;
    public int stateRace = 7;
    public int statePaused = 8;
    public int stateRaceOver = 9;
    public int stateResults = 10;
    public int stateHighScores = 11;
    public int stateNameEntry = 12;
    public int stateHelp = 13;
    public int stateExit = 14;
    public int currentState;
    public int frameLimit = 60;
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
        gameLoop();
    }

    /**
     * Fills the width, height, layer count and tile grid of currentLevel's entry. Returns -1 when
     * the resource is missing, -2 when reading fails, otherwise the layer count.
     */
    public int LoadMap(String fileName, int loadSlot)
    {
        DataInputStream stream;
        int temp = 0, pos=0;
        byte levelData[];
        Class baseCls = this.getClass();

        if ((temp = canvas.getResourceSize(fileName)) == -1)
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
            counts[currentLevel] = (temp - 4) / (levelWidths[currentLevel] * levelHeights[currentLevel]);
            System.out.println("Loading map "  + fileName + " (" + counts[currentLevel] + "," +
                               levelWidths[currentLevel] + "," + levelHeights[currentLevel] + ")");
            levelData = new byte[counts[currentLevel] * levelWidths[currentLevel] * levelHeights[currentLevel]];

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
        mapData[currentLevel] = new byte[counts[currentLevel]][levelWidths[currentLevel]][levelHeights[currentLevel]];
        pos = 0;

        for (int i = 0; i < counts[currentLevel]; i++)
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
        return counts[currentLevel];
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
        counts[0] = 1;

        mapData[0] = new byte[counts[0]][levelWidths[0]][levelHeights[0]];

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
        maxRows[0] = levelStartY[0] = 0;
        colStart[0] = 1;
        colEnd[0] = 4;
    }

    // gives every layer-1 tile valued 1..4 a random variant, never the one equal to animIndex
    public final void randomizeTiles()
    {
        for(int y = 0, max = bumpLimit, neo = 0; y < levelHeights[currentLevel]; y++)
            for(int x = 0; x < levelWidths[currentLevel]; x++)
                if(mapData[currentLevel][1][x][y] >= 1 && mapData[currentLevel][1][x][y] <= 4)
                {
                    while( (neo = canvas.randomInt(((y + x) * 1000), max) ) == animIndex ){}
                    // Adds (1 + neo) * 10 to the tile. For example, tile 3 with neo 2 becomes 33.
                    // The result is at least 11, so a second pass leaves it alone, and
                    // isBlockingTile treats it as blocking.
                    mapData[currentLevel][1][x][y] += (byte)( (1 + neo)*10 );
                }
    }

    // picks five tiles marked 8 on layer 1, stores their cells and clears all the markers
    public final void pickTargets()
    {
        // The start map has only layer 0, so layer 1 cannot be read on level 0.
        if(currentLevel == 0)
            return;
        for(int i = 0, x, y, tmpX, tmpY; i < 5; i++)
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
            // The row is stored in gaugeX and the column in bonusValues.
            gaugeX[i] = tmpY;
            bonusValues[i] = tmpX;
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
        maxRows[currentLevel] = -1;
        levelStartY[currentLevel] = -1;
        colStart[currentLevel] = -1;
        colEnd[currentLevel] = -1;
        for(int y = 0; y < levelHeights[currentLevel]; y++)
        {
            for(int x = 0; x < levelWidths[currentLevel]; x++)
                if(mapData[currentLevel][1][x][y] == 9)
                {
                    if(maxRows[currentLevel] == -1)
                        maxRows[currentLevel] = y;
                    if(colStart[currentLevel] == -1)
                        colStart[currentLevel] = x;
                } else
                if(y == maxRows[currentLevel] && colEnd[currentLevel] == -1)
                    colEnd[currentLevel] = x - 1;
                else
                if(levelStartY[currentLevel] == -1 && maxRows[currentLevel] > -1 && x >= colStart[currentLevel] && x <= colEnd[currentLevel])
                    levelStartY[currentLevel] = y - 1;

        }
        System.out.println("target: " + maxRows + " " + colStart + " " + levelStartY + " " + colEnd);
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
        if(bonusReady)
            return false;
        boolean near = false;
        return near = (currentLevel == 1 && isTileAt(x, y, 0, 2)) || (currentLevel == 2 && isTileAt(x, y, 0, 13));
    }

    public final boolean isOnHazard(int x, int y)
    {
        if(bonusReady)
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
    public final boolean isBlockingTile(int x, int y)
    {
        for(int i = 0; i < blockedTiles[currentLevel].length; i++)
            if(mapData[currentLevel][0][y][x] == blockedTiles[currentLevel][i])
                return true;

        // Layer 1 is read only when the map has one, since the start map has a single layer. Tiles
        // above 10 there are the variants randomizeTiles creates. Coin cells are never blocking.
        if(counts[currentLevel] > 1)
        {
            if(isCoinCell(x, y))
                return false;
            if(mapData[currentLevel][1][y][x] > 10)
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
        int tmpCar = -1;
        int my = cy >> tileShift, mx = cx >> tileShift;
        for(int i = 0, tx, ty; i < carSlots; i++)
        {
            ty = carPosY[i] >> tileShift;
            if((tx = carPosX[i] >> tileShift) != mx || ty < my - 1 || ty > my + 1)
                continue;
            if(ty == my)
                System.out.println("cars on the same tile!!!");
            if(currentSlot == -1)
            {
                currentSlot = i;
                if(!carTracking)
                {
                    int oy = (ty - my) * tileSize;
                    effectX = cx - canvas.frame;
                    effectY = cy + shiftSigned(oy, 1) - canvas.phase;
                    cursorIndex = 3;
                    carTracking = true;
                }
                return;
            }
            if(currentSlot != i)
                tmpCar = i;
        }

        // When a car was already tracked, the slot ends up as the last other nearby car, or -1
        // when there is none.
        if(currentSlot > -1)
            currentSlot = tmpCar;
    }

    /**
     * The first argument is a row and the second a column, checked against the bounds from
     * findTargetBounds.
     */
    public final boolean isInTarget(int x, int y)
    {
        if(x < maxRows[currentLevel])
            return false;
        if(x > levelStartY[currentLevel])
            return false;
        if(y < colStart[currentLevel])
            return false;
        return y <= colEnd[currentLevel];
    }

    /**
     * On levels 3 and 4, returns -1 to stop scrolling past the top edge when delta is negative, or
     * past the bottom edge when delta is positive. Otherwise it returns 1.
     */
    public final int clampScrollX(int delta, int cx)
    {
        if(currentLevel == 3 || currentLevel == 4)
        {
            if(canvas.phase < tileSize)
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
            if((levelHeights[currentLevel] - 1) * tileSize - canvas.phase < canvas.height)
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
     * centre lies closer than countdownLimit + carHeightOffset (10 + 16 = 26 pixels).
     */
    public final boolean findNearestCar(int x, int y, boolean avoidTarget)
    {
        int my = y >> tileShift, mx = x >> tileShift;
        int cellDx = 1, cellDy = 1;
        int bx = -1, by = -1;
        int reach = countdownLimit + carHeightOffset;
        for(int y0 = Math.max(0, my - 1); y0 <= Math.min(levelHeights[currentLevel] - 1, my + 1) && bx == -1; y0++)
        {
            for(int x0 = Math.max(0, mx - 1); x0 <= Math.min(levelWidths[currentLevel] - 1, mx + 1) && by == -1; x0++)
            {
                // isBlockingTile and isInTarget take the row first and the column second, so y0 is
                // passed before x0.
                if(!isBlockingTile(y0, x0))
                    continue;
                // The offset is measured to the tile centre. For tile (2,3) and point (70,100):
                // 2*32+16-70 = 10 and 3*32+16-100 = 12, so 244 < 26*26 and the tile is hit.
                cellDx = x0 * tileSize + carHeightOffset - x;
                cellDy = y0 * tileSize + carHeightOffset - y;
                boolean hitTarget = isInTarget(y0, x0);
                boolean skip = avoidTarget && hitTarget;
                // The hint fires for any target tile that blocks, even one that is then rejected
                // as out of reach.
                if(!avoidTarget && hitTarget)
                    triggerHint(false, true, -1, false, false, false);
                if(cellDx * cellDx + cellDy * cellDy >= reach * reach || skip)
                    continue;
                by = x0;
                bx = y0;
            }
        }

        if(bx != -1 || by != -1)
        {
            int dist = isqrt(cellDx * cellDx + cellDy * cellDy);
            // The direction is stored as a vector scaled by 128, with components in the range
            // -128..128.
            carCos = (cellDx << 7) / dist;
            carSin = (cellDy << 7) / dist;
            if(!carTracking)
            {
                effectX = x + shiftSigned(cellDx, 1) - canvas.frame;
                effectY = y + shiftSigned(cellDy, 1) - canvas.phase;
                cursorIndex = 3;
                carTracking = true;
            }
            return true;
        } else
        {
            return false;
        }
    }
}
