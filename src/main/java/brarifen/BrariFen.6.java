package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.CarSet;
import unnamed.RaceCanvas;
import unnamed.SoundManager;
import unnamed.TextRenderer;

/**
 * MIDlet entry point: menus, race flow, high scores and their storage.
 */
public class BrariFen extends MIDlet implements Runnable {

    // -----------------------------------------------------------------
    // state
    // -----------------------------------------------------------------

    /** the display */
    public Display display;

    /** the canvas */
    public RaceCanvas canvas;

    public TextRenderer textRenderer;

    /** the sound player */
    public SoundManager soundPlayer;

    public Thread thread = null;

    /** number of levels */
    public int slotCount = 6;

    public int[] colStart = new int[slotCount];

    public int[] colEnd = new int[slotCount];

    public int[] slotOffsets = new int[slotCount];

    public int[] gaugeX = new int[5];

    public int[] bonusValues = new int[5];

    /** current level, starting at 1 */
    public int currentLevel;

    public int selectedSlot = -1;

    public int frameCounter;

    public int fixedScale = 8192;

    public int scaleRange = 128;

    public int tileSize = 32;

    public int carOffset;

    public int panelWidth = 80;

    /** number of tracks in a championship */
    public int trackCount = 8;

    public int carHalfLength;

    public int carHalfWidth;

    public int carQuarterLength;

    public int frameStep = 5;

    public int raceLength = 1200;

    /** whether a timed message is on screen */
    public boolean messageShown;

    /** time the current message was shown */
    public long messageStart;

    /** how long a message stays on screen, in ms */
    public long messageDuration = 3000L;

    public long frameDelay = 100L;

    /** lane markers */
    public int[] carLane = new int[carSlots];

    public int crashCount;

    public int fuelLevel;

    public int accelX;

    public int accelY;

    public int heading;

    public int damageScale;

    public int baseDistance;

    public int baseGrip;

    public int farthestDistance;

    public int lateralOffset;

    public int roadCurve;

    public int roadSlope;

    public int scrollOffset;

    public int scrollSpeed;

    public int spawnTimer;

    public int spawnDistance;

    public int hitTimer;

    public int hitCount;

    public boolean roundActive;

    public int selectorIndex;

    public int raceTimer;

    public int[] speedSteps = {0, 5, 10};

    public CarSet carSet = null;

    // -----------------------------------------------------------------
    // round statistics
    // -----------------------------------------------------------------

    public int topSpeed;

    public int percentage;

    public int roundScore;

    public int totalScore;

    /** set when the player quits the race or championship */
    public boolean aborted = false;

    /** attempts left in the current round */
    public int attemptsLeft;

    // -----------------------------------------------------------------
    // menus
    // -----------------------------------------------------------------

    /** number of menus */
    public int menuCount = 6;

    /** item count per menu */
    public int[] menuItemCounts = {5, 3, 3, 2, 2, 3};

    /** y position of each item, per menu */
    public int[][] itemY = new int[menuCount][];

    /** x position of each item, per menu (slides in from the sides) */
    public int[][] itemX = new int[menuCount][];

    /** the menu currently shown */
    public int currentMenu;

    // -----------------------------------------------------------------
    // strings
    // -----------------------------------------------------------------

    public String[] labels = null;

    /** index where the track name strings start (two per track) */
    public int trackLabelStart = 32;

    /** index where the level description strings start */
    public int levelLabelStart = trackLabelStart + trackLabelCount;

    /** index where the message strings start */
    public int messageLabelBase = labelBase + labelOffset;

    /** vertical gap between menu items */
    public int itemGap = 12;

    /** height of a menu item box */
    public int itemSize;

    /** sound played while entering a name */
    public int nameEntrySound = 1;

    /** index of the countdown sound */
    public int countdownSound = 3;

    public int bonusCount;

    /** background grid style */
    public int gridStyle = 1;

    // -----------------------------------------------------------------
    // selection arrows
    // -----------------------------------------------------------------

    public int arrowFrameCount = 6;

    /** sprite frame for each animation step */
    public int[] arrowFrames = {0, 1, 2, 3, 2, 1};

    public int arrowWidth;

    public int arrowHeight;

    public int arrowFrame;

    // -----------------------------------------------------------------
    // gradient
    // -----------------------------------------------------------------

    public int skyRed;

    public int skyGreen;

    public int skyBlue;

    public int redStep;

    public int greenStep;

    public int blueStep;

    // -----------------------------------------------------------------
    // intro dots
    // -----------------------------------------------------------------

    public int crashX;

    public int crashY;

    /** bounces left before the intro goes on */
    public int bounceCount;

    public int crashDirection;

    /** distance between the two dots */
    public int crashOffset;

    public int crashSize;

    // -----------------------------------------------------------------
    // high scores
    // -----------------------------------------------------------------

    public int nameCharCount;

    /** max allowed player name length */
    public int nameLength = 6;

    /** point in the name array where a new name should be inserted */
    public int insertRank;

    /** number of high scores kept */
    public int highScoreCount = 10;

    /** high scores player names */
    public String[] highScoreNames = new String[highScoreCount];

    /** high scores points */
    public int[] highScoreValues = new int[highScoreCount];

    /** rms settings (and high score) store name */
    public String recordStoreName = "trash";

    public int recordSize = 2048;

    public int recordId;

    /** read position in a loaded record */
    public int readOffset = 0;

    /** index of the current championship track */
    public int trackIndex;

    public int messageType;

    public int messageLabelIndex;

    /** level played outside a championship */
    public int selectedLevel;

    /** whether the current race belongs to a championship */
    public boolean championshipMode;

    public int optionEnabled = 1;

    public int defaultStyle = -1;

    // -----------------------------------------------------------------
    // main states
    // -----------------------------------------------------------------

    public int stateMenu = 1;

    public int stateGame = 2;

    public int stateIntro = 8;

    public int stateCountdown = 9;

    public int stateLevelIntro = 10;

    public int stateResults = 11;

    public int stateNameEntry = 12;

    public int stateHighScores = 13;

    public int currentState;

    /** volume set when sound is turned on */
    public int defaultVolume = 60;

    /** generic byte buffer */
    public byte[] buffer = new byte[bufferSize];

    public final void initLayout() {
        skyRed = 152;
        skyGreen = 152;
        skyBlue = 151;
        itemSize = 21;
        // All three steps come out as -5 per item: 1024 * (61 - 152) / 21 is -4437, and the
        // arithmetic shift rounds it down to -5 rather than toward zero.
        redStep = 1024 * (61 - skyRed) / itemSize >> 10;
        greenStep = 1024 * (61 - skyGreen) / itemSize >> 10;
        blueStep = 1024 * (60 - skyBlue) / itemSize >> 10;
        for (int menu = 0; menu < menuCount; menu++) {
            itemX[menu] = new int[menuItemCounts[menu]];
            itemY[menu] = new int[menuItemCounts[menu]];
            // stack the items vertically, centered on screen
            int columnHeight = menuItemCounts[menu] * itemSize + (menuItemCounts[menu] - 1) * itemGap;
            // The shift binds looser than the minus, so this is (height - columnHeight) / 2. Five
            // items take 5 * 21 + 4 * 12 = 153 pixels.
            int top = canvas.height - columnHeight >> 1;
            for (int item = 0; item < menuItemCounts[menu]; item++) {
                itemY[menu][item] = top + item * (itemSize + itemGap);
            }
        }
    }

    /** draws the animated arrows on both sides of a label */
    public final void drawLabelArrows(Graphics graphics, String text, int y) {
        // arrowFrames runs 0,1,2,3,2,1, so the arrows animate back and forth, one step per call.
        arrowFrame = (arrowFrame + 1) % arrowFrameCount;
        int frame = arrowFrames[arrowFrame];
        int top = y + textRenderer.fontHeight - arrowHeight + 5;
        int leftX = canvas.centerX - (textRenderer.getStringWidth(text) >> 1) - 6 - arrowWidth;
        // Sprite 1 is a horizontal strip of frames. The clip is one frame wide and the sprite is
        // drawn shifted left by frame * arrowWidth, so only the chosen frame shows.
        graphics.setClip(leftX, top, arrowWidth, 2 * arrowHeight);
        textRenderer.graphics = graphics;
        textRenderer.drawSprite(1, leftX - frame * arrowWidth, top, 20);
        int rightX = canvas.centerX + (textRenderer.getStringWidth(text) >> 1) + 6;
        graphics.setClip(rightX, top, arrowWidth, 2 * arrowHeight);
        textRenderer.drawSprite(1, rightX - frame * arrowWidth, top, 20);
        // Restores the full-screen clip so later drawing is not cut to the arrow box.
        graphics.setClip(0, 0, canvas.width, canvas.height);
    }

    /** puts the items of a menu off screen, alternating left and right */
    public final void layoutMenuItems(int menu) {
        int direction = 1;
        for (int i = 0; i < menuItemCounts[menu]; i++) {
            // Items alternate one screen width right and left of center, so they start off screen
            // on both sides.
            itemX[menu][i] = canvas.centerX + direction * canvas.width;
            direction = -direction;
        }
    }

    public final void showMenu(int currentMenu) {
        this.currentMenu = currentMenu;
        layoutMenuItems(currentMenu);
        prepareMenu(currentMenu);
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

        if (currentMenu == 3 && item == 0 && optionEnabled == 1) {
            optionEnabled = 0;
        }
    }

    public final void showMessage(int messageType, int labelBase, int labelOffset) {
        this.messageType = messageType;
        messageLabelIndex = labelBase + labelOffset;
        messageStart = System.currentTimeMillis();
        messageShown = true;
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
                clearMessage();
                showMessage(1, messageLabelBase, 0);
                return;
            }
        } else if (currentMenu == 3 && item == 0 && optionEnabled == 0) {
            optionEnabled = 1;
        }
    }

    public final void drawCrashDots(Graphics graphics) {
        graphics.setClip(0, 0, canvas.width, canvas.height);
        graphics.setColor(0);
        graphics.fillArc(crashX, crashY, crashSize, crashSize, 0, 360);
        graphics.fillArc(crashX + 1, crashY, crashSize, crashSize, 0, 360);
        graphics.fillArc(crashX + 1, crashY + 1, crashSize, crashSize, 0, 360);
        graphics.fillArc(crashX + crashOffset, crashY, crashSize, crashSize, 0, 360);
        graphics.fillArc(crashX + crashOffset + 1, crashY, crashSize, crashSize, 0, 360);
        graphics.fillArc(crashX + crashOffset + 1, crashY + 1, crashSize, crashSize, 0, 360);
    }

    /** moves the intro dots; true once all bounces are done */
    public final boolean doCrashCar() {
        // Moving left goes 1 pixel per call down to 84, and moving right jumps 10 pixels and
        // clamps at 98. Only reaching the right end counts a bounce. Starting at 98 heading left
        // with 4 bounces, this returns true on call 4 * (14 + 2) = 64.
        if (crashDirection == -1) {
            crashX--;
            if (crashX <= 84) {
                crashX = 84;
                crashDirection = 1;
            }
        } else {
            crashX += 10;
            if (crashX >= 98) {
                crashX = 98;
                crashDirection = -1;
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
        gridStyle = 1;
        drawDotGrid(graphics);
        drawMenuItemBox(graphics, labels[12], canvas.centerX, 3, true);
        drawLabelArrows(graphics, labels[12], 3);
        int top = 15 + itemSize;
        // The ten rows share the height between the title box and the bottom text line.
        int rowHeight = (canvas.height - textRenderer.lineHeights[0] - top) / highScoreCount;
        textRenderer.graphics = graphics;
        for (int i = 0; i < highScoreCount; i++) {
            String rank = Integer.toString(i + 1);
            int y = top + i * rowHeight;
            textRenderer.drawString(rank, 2, y, 20);
            textRenderer.drawString(highScoreNames[i], canvas.centerX, y, 17);
            textRenderer.drawString(Integer.toString(highScoreValues[i]), canvas.width - 3, y, 24);
        }
        drawSoftKeyLabels(graphics);
    }

    /** shows the high scores until the right soft key is pressed */
    public final void showHighScores() {
        currentState = stateHighScores;
        boolean done = false;
        messageShown = false;
        while (!done) {
            canvas.finishIfDone();
            if (isRightSoftKeyHeld()) {
                canvas.clearKeys();
                done = true;
            }
            if (System.currentTimeMillis() - messageStart > messageDuration) {
                messageShown = false;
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
        clearMessage();
        showMessage(type, messageLabelBase, 6);
        canvas.clearBuffer();
        while (!done) {
            canvas.finishIfDone();
            if (canvas.gameActionDown[8] || isLeftSoftKeyHeld()) {
                canvas.clearKeys();
                done = true;
            }
            if (System.currentTimeMillis() - messageStart > messageDuration) {
                messageShown = false;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        // Restores the caller's state so the race loop carries on from where it was.
        currentState = previousState;
        clearMessage();
    }

    public final void drawLevelTitle(Graphics graphics) {
        gridStyle = 1;
        drawDotGrid(graphics);
        int y = canvas.centerY - 40;
        String title = labels[25] + " " + currentLevel;
        drawMenuItemBox(graphics, title, canvas.centerX, y, true);
        drawLabelArrows(graphics, title, y);
        textRenderer.drawString(labels[levelLabelStart + (currentLevel - 1)], canvas.centerX, canvas.centerY, 17);
    }

    public final void drawStats(Graphics graphics) {
        gridStyle = 1;
        drawDotGrid(graphics);

        // the total score is only shown in a championship
        int boxes = 3;
        if (championshipMode) {
            boxes = 4;
        }
        // Each block is a box, a 6-pixel gap and a text line, with 6 pixels between blocks. With
        // three boxes the column is 3 * (21 + line height) + 30 pixels tall.
        int totalHeight = boxes * (itemSize + textRenderer.lineHeights[1]) + (boxes * 6 + (boxes - 1) * 6);
        int top = canvas.height - totalHeight >> 1;
        int step = itemSize + 6 + textRenderer.lineHeights[1] + 6;

        int y = top;
        drawMenuItemBox(graphics, labels[26], canvas.centerX, y, false);
        textRenderer.drawString(topSpeed + " Km/h", canvas.centerX, y + itemSize + 6, 17);

        y += step;
        drawMenuItemBox(graphics, labels[27], canvas.centerX, y, false);
        textRenderer.drawString(percentage + " %", canvas.centerX, y + itemSize + 6, 17);

        y += step;
        drawMenuItemBox(graphics, labels[28], canvas.centerX, y, false);
        textRenderer.drawString("" + roundScore, canvas.centerX, y + itemSize + 6, 17);

        if (championshipMode) {
            y += step;
            drawMenuItemBox(graphics, labels[29], canvas.centerX, y, false);
            textRenderer.drawString("" + totalScore, canvas.centerX, y + itemSize + 6, 17);
        }
        drawSoftKeyLabels(graphics);
    }

    /** track intro: bouncing dots, then the track name and the countdown sound */
    public final void runCountdown() {
        currentState = stateIntro;
        canvas.resetFrameTimer();
        boolean finished = false;
        canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.graphics = canvas.bufferGraphics;
        textRenderer.drawSprite(59, canvas.centerX, canvas.height - 54, 33);
        textRenderer.drawSprite(55, canvas.centerX, canvas.height, 33);
        crashOffset = 25;
        crashX = 98;
        crashY = canvas.height - 54 - textRenderer.getSpriteHeight(59) + 114;
        crashDirection = -1;
        bounceCount = 4;
        crashSize = 3;
        boolean bounced = false;
        long bounceEnd = 0L;
        long countdownStart = 0L;
        while (!finished) {
            if (!bounced) {
                // The assignment keeps bounced true after the last bounce, so doCrashCar is not
                // called again.
                if (bounced = doCrashCar()) {
                    crashX = 90;
                    crashSize = 3;
                    bounceEnd = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - bounceEnd > 2000L && currentState != stateCountdown) {
                textRenderer.graphics = canvas.bufferGraphics;
                textRenderer.drawSprite(58, canvas.centerX, canvas.centerY, 3);
                int bottom = canvas.height - 5;
                // Sprite 57 holds four icons side by side. The clip shows one of them, selected by
                // shifting the sprite left by frame * iconWidth.
                int iconWidth = textRenderer.getSpriteWidth(57) >> 2;
                int iconX = canvas.width - 1 - iconWidth;
                int iconHeight = textRenderer.getSpriteHeight(57);
                int frame = trackIconFrame(trackIndex);
                canvas.bufferGraphics.setClip(iconX, bottom - iconHeight, iconWidth, iconHeight);
                textRenderer.drawSprite(57, iconX - frame * iconWidth, bottom, 36);
                int font = textRenderer.currentFont;
                textRenderer.selectFont(3);
                canvas.bufferGraphics.setClip(0, 0, canvas.width, canvas.height);
                // Each track has two name lines, at trackLabelStart + 2 * trackIndex and the index
                // after it.
                textRenderer.drawString(labels[trackLabelStart + 2 * trackIndex], canvas.centerX, 60, 17);
                textRenderer.drawString(labels[trackLabelStart + 2 * trackIndex + 1], canvas.centerX, 60 + 2 * textRenderer.lineHeights[3], 17);
                textRenderer.selectFont(font);
                currentState = stateCountdown;
                countdownStart = System.currentTimeMillis();
                soundPlayer.play(countdownSound, soundPlayer.volume, 1);
            } else if (currentState == stateCountdown && System.currentTimeMillis() - countdownStart > 3000L && !soundPlayer.isPlaying(countdownSound)) {
                finished = true;
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        soundPlayer.stop(countdownSound);
        canvas.clearBuffer();
    }

    /** handles a selected menu item; true when the application should exit */
    public final boolean handleMenuAction(int item) {
        boolean exit = false;
        messageShown = false;
        if (currentMenu == 0) {
            if (item == 0) {
                openMenu(1);
                // Every submenu returns here, and showMenu slides the items in afresh.
                showMenu(0);
            } else if (item == 1) {
                openMenu(2);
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
                playMenuSound();
                championshipMode = false;
                prepareRace();
                showMenu(1);
            } else if (item == 1) {
                // championship: every track in turn until the player quits
                playMenuSound();
                aborted = false;
                totalScore = 0;
                trackIndex = 0;
                // Plays every track in turn; aborted, set during a race, ends the championship
                // early. Each track gets its own intro before its races.
                while (trackIndex < trackCount && !aborted) {
                    loadIntroAssets();
                    runCountdown();
                    unloadIntroAssets();
                    championshipMode = true;
                    prepareRace();
                    playRound();
                    trackIndex++;
                }
                showMenu(1);
            } else if (item == 2) {
                playMenuSound();
                startGame();
                showMenu(1);
            }
        } else if (currentMenu == 2) {
            if (item == 0) {
                openMenu(3);
                showMenu(2);
            } else if (item == 1 && soundPlayer.ready && soundPlayer.volume > 0) {
                openMenu(4);
                showMenu(2);
            }
        } else if (currentMenu == 5) {
            if (item == 0) {
                openMenu(2);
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
        clearMessage();
        showMessage(messageType, labelBase, labelOffset);
        messageShown = true;
        // Blocks for messageDuration, 3000 ms by default, redrawing the message.
        while (System.currentTimeMillis() - messageStart < messageDuration) {
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        messageShown = false;
    }

    public final void startGame() {
        trackIndex = 0;
        clearMessage();
        createStartMap(10);
        currentLevel = 1;
        suspendState();
        loadCurrentMap();
        loadHudImages();
        loadRaceAssets();
        resumeState(defaultStyle);
        playLevel();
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
            setStage(1, false);
        } else {
            setStage(selectedLevel, false);
        }
        loadHudImages();
        loadRaceAssets();
        loadCarSounds();
        resumeState(defaultStyle);
        aborted = false;
        // Three attempts per level. Each race uses one, and quitting ends the loop at once.
        attemptsLeft = 3;
        resetRoundStats();
        if (championshipMode) {
            showLevelIntro();
        }
        while (!aborted && attemptsLeft > 0) {
            playRace();
            attemptsLeft--;
            if (attemptsLeft == 0 || aborted) {
                showResults();
                // High scores are offered only in a championship, either when the player quits or
                // after the last attempt of the last level on the last track. The total score is
                // what gets ranked.
                boolean quit = championshipMode && aborted;
                boolean lastRace = championshipMode && attemptsLeft == 0 && currentLevel == slotCount - 1 && trackIndex == trackCount - 1;
                if (quit || lastRace) {
                    insertRank = findRankSlot(totalScore);
                    if (insertRank < highScoreCount) {
                        enterHighScore();
                    }
                }
            }
            // in a championship, go on with the next level
            if (attemptsLeft == 0 && !aborted && championshipMode && currentLevel < slotCount - 1) {
                attemptsLeft = 3;
                resetRoundStats();
                suspendState();
                setStage(currentLevel + 1, true);
                resumeState(defaultStyle);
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
            if (highScoreValues[i] < score) {
                rank = i;
            }
        }
        return rank;
    }

    public final void drawNameEntry(Graphics graphics) {
        int font = textRenderer.currentFont;
        textRenderer.selectFont(0);
        gridStyle = 2;
        String name;
        // The underscore marks the cursor only while there is room for another character. padRight
        // keeps the box width fixed.
        if ((name = canvas.inputText).length() < nameLength) {
            name = name + "_";
        }
        String text = padRight(name, nameLength);
        int y = canvas.centerY - itemSize;
        drawMenuItemBox(graphics, text, canvas.centerX, y, true);
        drawLabelArrows(graphics, text, y);
        drawSoftKeyLabels(graphics);
        textRenderer.selectFont(font);
    }

    public final void enterHighScore() {
        int previousState = currentState;
        currentState = stateNameEntry;
        canvas.numericMode = 0;
        canvas.inputText = "";
        nameCharCount = 0;
        boolean done = false;
        clearMessage();
        showMessage(1, messageLabelBase, 7);
        while (!done) {
            canvas.finishIfDone();
            // Restarts the name-entry sound whenever it is not playing, so it keeps going for the
            // whole entry.
            if (!soundPlayer.isPlaying(nameEntrySound)) {
                soundPlayer.play(nameEntrySound, soundPlayer.volume, -1);
            }
            Thread.yield();
            if (messageShown && System.currentTimeMillis() - messageStart > messageDuration) {
                clearMessage();
            }
            // -4500 means no key; the soft keys (-6, -7) are always accepted
            int key;
            // Once nameCharCount goes past nameLength, other keys are ignored and only the soft
            // keys can end the entry.
            if ((key = canvas.pollKeys()) != -4500 && (nameCharCount <= nameLength || key == -6 || key == -7)) {
                done = canvas.handleKeyInput(key);
            }
            canvas.repaintBuffer();
            canvas.throttle(100);
        }
        // The new entry is inserted before saving so it goes into the stored record.
        insertHighScore(insertRank, canvas.inputText, totalScore);
        saveHighScores();
        showHighScores();
        currentState = stateNameEntry;
        currentState = previousState;
    }

    public final void insertHighScore(int rank, String playerName, int score) {
        // move lower scores down one slot
        for (int i = highScoreCount - 2; i >= rank; i--) {
            highScoreNames[i + 1] = highScoreNames[i];
            highScoreValues[i + 1] = highScoreValues[i];
        }
        // Pads to nameLength so names stay a fixed width. Longer names are kept whole here and cut
        // only when writeName stores them.
        while (playerName.length() < nameLength) {
            playerName = playerName + " ";
        }
        highScoreNames[rank] = playerName;
        highScoreValues[rank] = score;
    }

    public final void clearHighScores() {
        for (int i = 0; i < highScoreCount; i++) {
            highScoreNames[i] = "";
            for (int c = 0; c < nameLength; c++) {
                highScoreNames[i] = highScoreNames[i] + " ";
            }
            highScoreValues[i] = 0;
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

    /** writes a name padded with spaces to nameLength; returns the next offset */
    public final int writeName(String playerName, byte[] data, int offset) {
        // getBytes uses the platform default encoding. Bytes past nameLength are dropped and short
        // names are padded with spaces (32).
        byte[] bytes = playerName.getBytes();
        for (int i = 0; i < nameLength; i++) {
            if (i < bytes.length) {
                data[offset + i] = bytes[i];
            } else {
                data[offset + i] = 32;
            }
        }
        return offset + nameLength;
    }

    public final String readName(byte[] data) {
        byte[] nameBytes = new byte[nameLength];
        for (int i = 0; i < nameLength; i++) {
            nameBytes[i] = data[readOffset + i];
        }
        readOffset += nameLength;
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
        if (count > 0) {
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
        // optionEnabled and the volume. That uses 108 bytes of the recordSize buffer; the rest
        // stays zero. loadHighScores must read the fields in this same order.
        byte[] data = new byte[recordSize];
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {}
        int offset = 0;
        for (int i = 0; i < highScoreCount; i++) {
            int next = writeName(highScoreNames[i], data, offset);
            offset = writeInt(highScoreValues[i], data, next);
        }
        int next = writeInt(optionEnabled, data, offset);
        writeInt(soundPlayer.volume, data, next);
        try {
            // Each save adds a new record, and setRecord then writes the same bytes into it.
            // loadHighScores reads the record with the highest ID, so the newest save is the one
            // read back.
            recordId = store.addRecord(data, 0, recordSize);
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
                highScoreValues[i] = readInt(record);
            }
            optionEnabled = readInt(record);
            soundPlayer.volume = readInt(record);
        } catch (Exception e) {}
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }
}
