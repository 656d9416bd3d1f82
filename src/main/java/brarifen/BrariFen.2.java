package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.TextRenderer;
import unnamed.RaceCanvas;
import unnamed.SoundManager;

public class BrariFen extends MIDlet implements Runnable {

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
    public int[] levelHeights  = new int[slotCount];
    public int[] levelWidths   = new int[slotCount];
    public int[] counts        = new int[slotCount];
    public byte[][][][] mapData = new byte[slotCount][][][];

    public int tileSize        = 32;
    public int carHeightOffset = 16;
    /**
     * Must stay log2(tileSize), since 32 = 1 << 5 and every pixel-to-tile conversion shifts
     * instead of dividing.
     */
    public int tileShift       = 5;

    public int[] maxRows    = new int[slotCount];
    public int[] levelStartY = new int[slotCount];
    public int[] colStart   = new int[slotCount];
    public int[] colEnd     = new int[slotCount];

    public int[] gaugeX     = new int[5];
    public int[] bonusValues = new int[5];

    /**
     * One row per level, matching slotCount.
     */
    public int[][] blockedTiles = {
        { 1,  4,  5,  8 },
        { 1,  5,  6,  7,  8,  9, 10, 14, 15, 16, 17 },
        { 1, 10, 16 },
        { 5,  7,  8 },
        { 1,  9, 11, 12, 13, 14, 16, 17, 24, 26, 28, 29, 30 },
        { 3,  9, 10, 13, 14, 17, 19, 20 }
    };

    public int currentLevel;
    public int currentSlot = -1;
    public boolean carTracking;
    public int effectX;
    public int effectY;
    public int cursorIndex;
    public int bufferSize2 = 8192;
    public int crashDivisor = 128;
    public int gridStep     = 64;
    public int cellSize2    = 32;

    public int carSin;
    public int carCos;
    public long frameDelay = 300L;
    public long lastRedrawTime;
    public int panelWidth = 80;
    public int bumpLimit  = 8;
    public int carHalfLength;
    public int carHalfWidth;
    public int carQuarterLength;
    public int carWidth2 = 32;

    /**
     * Indexed by elapsedTime in drawGear, which must be 0..4. Each entry is a frame 0..2 for one
     * of the three gears.
     */
    public int[][] directionTable = {
        { 0, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 2, 2, 2 }
    };

    public int elapsedTime;
    public long lastStamp;
    public int carCount;
    public int cameraShift;
    public boolean bonusPending;
    public long timerStart;
    public long bonusTimeout = 3000L;

    public long frameDelay2 = 100L;
    public long lastFrameTime;
    public int carSlots = 6;
    public int[] carPosX   = new int[carSlots];
    public int[] carPosY   = new int[carSlots];
    public int[] carSpeed  = new int[carSlots];
    public boolean[] carCrashed = new boolean[carSlots];
    public int[] carLane   = new int[carSlots];

    public int displayX;
    public int displayY;

    public int crashCount;
    public int fuelLevel;
    public int accelX;
    public int accelY;
    public int heading;
    public int fuel;

    public int baseThrust;
    public int sideSlipLevel;
    public int menuIndex;
    public int damageScale;
    public int baseGrip;
    public int dangerRadius;

    public int shiftBits;
    public int cameraX;
    public int cameraY;

    public int frameRate;
    public int gravityScale;
    public int damage;

    public boolean bonusReady;

    public int arrowX;
    public int animFrame;

    public int effectHalfW;
    public int effectHalfH;

    public int[][] optionGrid = {
        { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 },
        { 1, 1, 1, 1, 1, 1, 1, 1 }
    };

    public int helpPages;
    public int helpScroll;
    public String[] labels = null;

    public int menuLast = firstLabelIndex + slotCount - 1;
    public int hintCount = 16;
    public boolean[] flags = new boolean[hintCount];

    public byte[] imageBuffer   = new byte[768];
    public byte[] paletteTarget = new byte[768];

    public int blinkState;
    public int animIndex;
    public int animGroup;
    public int arrowSize;

    // ------------------------------------------------------------------
    // drawEffect(Graphics) — plays a one-shot effect centred on
    // (effectX, effectY), one frame per call until cursorIndex runs out.
    // ------------------------------------------------------------------
    public final void drawEffect(Graphics g) {
        if (!carTracking) return;
        int x = effectX - effectHalfW;
        int y = effectY - effectHalfH;
        // Frames follow cursorIndex down: 3 gives frame 0, 2 gives 2, 1 gives 1. Each frame sits 2
        // * effectHalfW further into sprite 39.
        int frame = cursorIndex % 3;
        textRenderer.graphics = g;
        g.setClip(x, y, 2 * effectHalfW, 2 * effectHalfH);
        textRenderer.drawSprite(39, x - 2 * frame * effectHalfW, y, 20);
        // The effect stops only when cursorIndex reaches exactly zero, so it must be at least 1
        // when carTracking is set.
        if (--cursorIndex == 0) carTracking = false;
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
    // getGripLevel() — combines the four corner checks (frontLeft,
    // frontRight, rearLeft, rearRight) into one level; which corner
    // combinations count depends on animIndex (0..7).
    // ------------------------------------------------------------------
    public final int getGripLevel(int px, int py, int heading) {
        boolean frontLeft  = checkFrontLeft (px, py, heading);
        boolean frontRight = checkFrontRight(px, py, heading);
        boolean rearLeft   = checkRearLeft  (px, py, heading);
        boolean rearRight  = checkRearRight (px, py, heading);

        // The first matching test wins. Results are crashDivisor (128), bufferSize2 (8192) or
        // gridStep (64), else cellSize2 (32), which also covers any animIndex outside 0..7.
        if (animIndex == 0) {
            // With both front corners blocked this returns 128 even when rearRight is blocked too.
            if (frontLeft && frontRight) return crashDivisor;
            if (frontRight && rearRight) return bufferSize2;
            if (frontLeft  || frontRight) return gridStep;
            if (rearRight) return crashDivisor;
        } else if (animIndex == 1) {
            if (frontLeft ^ frontRight) return crashDivisor;
            if (frontLeft && frontRight) return gridStep;
        } else if (animIndex == 2) {
            if (frontLeft  && !rearLeft) return crashDivisor;
            if (rearRight  && !rearLeft) return bufferSize2;
            if (frontLeft) return gridStep;
            if (rearRight) return crashDivisor;
        } else if (animIndex == 3) {
            if (frontLeft  && !rearLeft) return crashDivisor;
            if (frontRight && !frontLeft) return crashDivisor;
            if (frontLeft || frontRight) return gridStep;
        } else if (animIndex == 4) {
            if (rearRight && !rearLeft) return bufferSize2;
            if (rearRight) return crashDivisor;
        } else if (animIndex == 5) {
            if (frontRight && rearRight) return bufferSize2;
            if (frontRight) return gridStep;
            if (rearRight)  return crashDivisor;
        } else if (animIndex == 6) {
            if (frontLeft && !rearLeft) return crashDivisor;
            if (frontLeft) return gridStep;
        } else if (animIndex == 7) {
            if (frontLeft && rearLeft) return bufferSize2;
            if (frontLeft) return gridStep;
            if (rearLeft)  return crashDivisor;
        }
        return cellSize2;
    }

    // ------------------------------------------------------------------
    // isOnRoad(px, py) — level 0 never counts; other levels delegate to
    // isOnRoadSegment().
    // ------------------------------------------------------------------
    public final boolean isOnRoad(int px, int py)
    {
        if (currentLevel == 0) return false;
        return isOnRoadSegment(px, py);
    }

    // ------------------------------------------------------------------
    // isOnRoadSegment(int px, int py) — checks the point against the
    // current level's tile column and row range.
    // ------------------------------------------------------------------
    public final boolean isOnRoadSegment(int px, int py)
    {
        int col = px >> tileShift;
        if (col < colStart[currentLevel]) return false;
        if (col > colEnd[currentLevel]) return false;

        // Rows maxRows..levelStartY are accepted, inclusive, measured at py - carHalfWidth. With
        // maxRows 3, levelStartY 5 and tileSize 32 that means 96 <= py - carHalfWidth < 192.
        if (py - carHalfWidth < maxRows[currentLevel] * tileSize) return false;
        if (py - carHalfWidth < (levelStartY[currentLevel] + 1) * tileSize) return true;
        return false;
    }

    // ------------------------------------------------------------------
    // isOnPitArea(px, py) — only level 0 counts; it delegates to
    // isOnRoadSegment().
    // ------------------------------------------------------------------
    public final boolean isOnPitArea(int px, int py)
    {
        if (currentLevel > 0) return false;
        return isOnRoadSegment(px, py);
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
        // shifts, so only the leftmost slice of sprite 31 shows. Anchor 20 is TOP | LEFT.
        int halfH = textRenderer.getSpriteWidth(31) >> 1;
        for (int row = maxRows[currentLevel]; row <= levelStartY[currentLevel]; row++) {
            for (int col = colStart[currentLevel]; col <= colEnd[currentLevel]; col++) {
                int x = col * tileSize + carHeightOffset - halfW - canvas.frame;
                // Rows are drawn three tiles below their map row. Both axes subtract the scroll
                // offsets canvas.frame and canvas.phase.
                int y = (row + 3) * tileSize - halfH - canvas.phase;
                g.setClip(x, y, 2 * halfW, 2 * halfH);
                textRenderer.graphics = canvas.bufferGraphics;
                textRenderer.drawSprite(31, x, y, 20);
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
        // Must clear the same slots, panelWidth..panelWidth + bumpLimit - 1 (80..87), that
        // loadCarSprites fills.
        for (int i = 0; i < bumpLimit; i++) {
            textRenderer.spriteImages[panelWidth + i] = null;
        }
        System.gc();
    }

    // ------------------------------------------------------------------
    // loadCarSprites() — loads every car sprite with its own palette and
    // derives the car's half sizes from the first one.
    // ------------------------------------------------------------------
    public final void loadCarSprites() {
        textRenderer.readPalette("/macchina_0.png", imageBuffer);
        for (int i = 0; i < bumpLimit; i++) {
            // Each car reads its own palette into paletteTarget. The sprite itself is loaded with
            // imageBuffer, filled once from macchina_0.png.
            textRenderer.readPalette(getPalettePath(i), paletteTarget);
            copyPaletteEntry(3, 11);
            copyPaletteEntry(2, 15);
            textRenderer.loadSpriteWithPalette(panelWidth + i, "/macchina_" + getBaseOrientation(i) + ".png", imageBuffer, 1);
            advanceLoading(7);
            System.out.println("here 7 =  " + i);
        }
        System.out.println("here 8 ");
        // Sizes come from slot panelWidth (the first car) only. A 640-pixel-wide sprite gives
        // carHalfLength 20 and carQuarterLength 10.
        carHalfLength = textRenderer.getSpriteWidth(panelWidth) >> 5;
        System.out.println("here 8.1 ");
        carQuarterLength = carHalfLength >> 1;
        System.out.println("here 8.2 ");
        carHalfWidth = textRenderer.getSpriteHeight(panelWidth) >> 1;
        System.out.println("here 8.3");
    }

    // ------------------------------------------------------------------
    // drawLoadingScreen(Graphics) — loading caption plus one bar segment
    // per ten percent of helpScroll.
    // ------------------------------------------------------------------
    public final void drawLoadingScreen(Graphics g) {
        int captionY = canvas.height / 3;
        int barY = 2 * captionY;
        int half = Math.min(textRenderer.getSpriteWidth(34), (canvas.width - 30) / 10) >> 1;
        textRenderer.graphics = g;
        g.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.drawString(labels[11], canvas.centerX, captionY, 3);
        // helpScroll is read as a percentage: 45 draws 4 segments and 100 draws 10. Values above
        // 100 draw more than ten.
        for (int i = 0; i < 10 * helpScroll / 100; i++) {
            // Segment i is centred at centerX + (2i - 9) * half, so ten segments sit symmetrically
            // about the centre. half is capped so that ten fit in width - 30.
            textRenderer.drawSprite(34, canvas.centerX - half * (2 * (4 - i) + 1), barY, 3);
        }
    }

    public final void releaseMapData() {
        // Must run while currentLevel is still the loaded level, or another level's entry is
        // cleared.
        mapData[currentLevel] = null;
        textRenderer.spriteImages[carWidth2] = null;
        System.gc();
    }

    // ------------------------------------------------------------------
    // loadCurrentMap() — dispatches to LoadMap() for the current level and
    // loads the tile-sheet PNG for that level.
    // ------------------------------------------------------------------
    public final void loadCurrentMap() {
        // Level 0 loads no map or tile sheet, but the three steps below still run.
        if (currentLevel == 1) {
            LoadMap("/garage.map", 2);
        } else if (currentLevel == 2) {
            LoadMap("/country.map", 2);
        } else if (currentLevel == 3) {
            LoadMap("/highway.map", 2);
        } else if (currentLevel == 4) {
            LoadMap("/town.map", 2);
        } else if (currentLevel == 5) {
            LoadMap("/harbour.map", 2);
        }

        findTargetBounds();
        pickTargets();
        randomizeTiles();

        advanceLoading(3);

        if (currentLevel == 1) {
            // Every tile sheet uses slot carWidth2 (32), which releaseMapData clears.
            textRenderer.loadSpriteFile(carWidth2, "/garage.png");
        } else if (currentLevel == 2) {
            textRenderer.loadSpriteFile(carWidth2, "/country.png");
        } else if (currentLevel == 3) {
            textRenderer.loadSpriteFile(carWidth2, "/highway.png");
        } else if (currentLevel == 4) {
            textRenderer.loadSpriteFile(carWidth2, "/town.png");
        } else if (currentLevel == 5) {
            textRenderer.loadSpriteFile(carWidth2, "/porto.png");
        }

        advanceLoading(3);
    }

    // ------------------------------------------------------------------
    // getMapLength() / getMapWidth() / getMapAngle() — per-level start
    // position and heading.
    // ------------------------------------------------------------------
    public final int getMapLength() {
        // Pixel start positions. Levels 1 and 3 read levelWidths[1] and levelHeights[3], so those
        // must be set first. Level 2 starts at (128, 160) facing 180.
        if (currentLevel == 1) return tileSize * (levelWidths[currentLevel] - 2);
        if (currentLevel == 2) return tileSize * 4;
        if (currentLevel == 3) return tileSize * 8;
        if (currentLevel == 4) return tileSize * 12;
        if (currentLevel == 5) return tileSize * 24;
        return 0;
    }

    public final int getMapWidth() {
        if (currentLevel == 1) return tileSize * 10;
        if (currentLevel == 2) return tileSize * 5;
        if (currentLevel == 3) return tileSize * (levelHeights[3] - 5);
        if (currentLevel == 4) return tileSize * 7;
        if (currentLevel == 5) return tileSize * 25;
        return 0;
    }

    public final int getMapAngle() {
        // Degrees in 0..359, the range heading is kept in.
        if (currentLevel == 1) return 270;
        if (currentLevel == 2) return 180;
        if (currentLevel == 3) return 0;
        if (currentLevel == 4) return 90;
        if (currentLevel == 5) return 0;
        return 0;
    }

    // ------------------------------------------------------------------
    // drawCornerMarkers() — draws the three gear indicators and the four
    // corner brackets around them.
    // ------------------------------------------------------------------
    public final void drawCornerMarkers(Graphics g) {
        int w = textRenderer.getSpriteWidth (37) >> 1;
        int h = textRenderer.getSpriteHeight(37) >> 1;
        int x = canvas.centerX - w;
        int y = canvas.centerY - 2 * h - 2 * carHalfLength;

        drawGear(g, 0, y);
        drawGear(g, 1, y);
        drawGear(g, 2, y);

        int clipW = Math.min(w, arrowSize);
        int clipH = Math.min(h, arrowSize);
        int fullW = 2 * w;
        int fullH = 2 * h;

        textRenderer.graphics = g;
        // Brackets sit 3 pixels left and above and 4 pixels right and below the 2w x 2h box. Clips
        // of arrowSize crop each bracket toward its own corner.
        g.setClip(x - 3, y - 3, clipW, clipH);
        textRenderer.drawSpriteFrame(24, 0, x - 3, y - 3, 1044);
        g.setClip(x + fullW + 4 - clipW, y - 3, clipW, clipH);
        textRenderer.drawSpriteFrame(24, 1, x + fullW + 4, y - 3, 1048);
        g.setClip(x - 3, y + fullH + 4 - clipH, clipW, clipH);
        textRenderer.drawSpriteFrame(24, 2, x - 3, y + fullH + 4, 1060);
        g.setClip(x + fullW + 4 - clipW, y + fullH + 4 - clipH, clipW, clipH);
        textRenderer.drawSpriteFrame(24, 3, x + fullW + 4, y + fullH + 4, 1064);
    }

    // ------------------------------------------------------------------
    // drawGear() — draws gear indicator i, picking its frame from
    // directionTable[elapsedTime].
    // ------------------------------------------------------------------
    public final void drawGear(Graphics g, int i, int y)
    {
        int frame  = directionTable[elapsedTime][i];
        // Sprite 37 is read as three frames, each 2w wide. With w 10 and centerX 120, gears 0..2
        // start at x 90, 110 and 130.
        int w      = textRenderer.getSpriteWidth (37) / 6;
        int h      = textRenderer.getSpriteHeight(37) >> 1;
        int x      = canvas.centerX + (i - 1) * 2 * w - w;
        g.setClip(x, y, 2 * w, 2 * h);
        textRenderer.graphics = g;
        textRenderer.drawSprite(37, x - 2 * frame * w, y, 20);
    }

    // ------------------------------------------------------------------
    // setCameraTarget(int, int) — scrolls the view so that (px, py) is
    // centred, then updates the view bounds.
    // ------------------------------------------------------------------
    public final void setCameraTarget(int px, int py) {
        // The car's reference point plus its half sizes lands at the screen centre.
        canvas.frame = px + carHalfLength - canvas.centerX;
        canvas.phase = py + carHalfWidth  - canvas.centerY;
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
        // flags must have room for id 13 and for 11 + nextRandom(2).
        for (int i = 0; i < hintCount; i++) flags[i] = false;
        carCount   = 0;
        cameraShift  = 0;
        resetSelector();
    }

    // ------------------------------------------------------------------
    // triggerHint() — picks the highest-priority hint that applies; while
    // bonusPending, only hints 4/6/8/9 may replace the current popup.
    // ------------------------------------------------------------------
    public final void triggerHint(boolean b4, boolean b5, int b8, boolean b9, boolean b10,
                              boolean b1112) {
        int id    = -1;
        int group = animGroup;
        boolean ok = false;

        // Tests run in priority order. Ids 7, 11 and 12 are not guarded by their flags and can
        // fire repeatedly. cameraShift counts hits from handleCollision and handleSpinOut.
        if      (carCount == 3 && !flags[0])       { id = 0;  group = 1; ok = true; }
        else if (carCount == 10 && !flags[1])      { id = 1;  group = 1; ok = true; }
        else if (cameraShift == 3 && !flags[2])      { id = 2;  group = 0; ok = true; }
        else if (cameraShift == 15 && !flags[3])       { id = 3;  group = 2; ok = true; }
        else if (b4 && !flags[4])             { id = 4;  group = 0; ok = true; }
        else if (b5 && !flags[5])             { id = 5;  group = 1; ok = true; }
        else if (helpPages == 0 && !flags[6]) { id = 6;  group = 0; ok = true; }
        else if (b8 == 0)                        { id = 7;  group = 1; ok = true; }
        else if (b8 == 1 && !flags[8])        { id = 8;  group = 1; ok = true; }
        else if (b9 && !flags[9])             { id = 9;  group = 0; ok = true; }
        else if (b10 && !flags[10])           { id = 10; group = 1; ok = true; }
        else if (bonusReady && !flags[13])    { id = 13; group = 1; ok = true; }
        else if (b1112)                              { id = 11 + textRenderer.nextRandom(2); group = 1; ok = true; }

        // While a popup is pending, only ids 4, 6, 8 and 9 replace it. Otherwise the popup is
        // cleared once bonusTimeout (3000 ms) has passed since timerStart.
        boolean canPreempt = !bonusPending
                || id == 4 || id == 6 || id == 8 || id == 9;
        if (ok && canPreempt) {
            if (bonusPending) resetSelector();
            flags[id] = true;
            startTimer(group, menuLast, id);
        } else if (bonusPending && System.currentTimeMillis() - timerStart > bonusTimeout) {
            resetSelector();
        }
    }

    // ------------------------------------------------------------------
    // updateAnimation() — frame timer; wraps at 5.
    // ------------------------------------------------------------------
    public final void updateAnimation(long t) {
        if (t - lastFrameTime > frameDelay2) {
            animFrame++;
            if (animFrame == 5) animFrame = 0;
            lastFrameTime = t;
        }
    }

    // ------------------------------------------------------------------
    // initNpc(i) — initializes car slot i for the current level.
    // ------------------------------------------------------------------
    public final void initNpc(int i) {
        carCrashed[i] = textRenderer.nextRandom(2) == 1;
        // Re-rolls until the lane differs from animIndex, which needs bumpLimit of at least 2.
        do {
            carLane[i] = (textRenderer.nextRandom(bumpLimit) + i) % bumpLimit;
        } while (carLane[i] == animIndex);

        // Cars with carCrashed set start on the bottom row at speed 0; the others start on the top
        // row at speed 8. carPosX is set only on levels 3 and 4 and keeps its old value elsewhere.
        if (carCrashed[i]) {
            if (currentLevel == 3) carPosX[i] = 9 * tileSize + carHeightOffset;
            else if (currentLevel == 4) carPosX[i] = (levelWidths[4] - 9) * tileSize + carHeightOffset;
            carPosY[i] = (levelHeights[currentLevel] - 1) * tileSize + carHeightOffset;
            carSpeed[i] = 0;
        } else {
            if (currentLevel == 3) carPosX[i] = 2 * tileSize + carHeightOffset;
            else if (currentLevel == 4) carPosX[i] = 6 * tileSize + carHeightOffset;
            carPosY[i] = carHeightOffset;
            carSpeed[i] = 8;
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
        int off = carHeightOffset;
        // Every car moves carHeightOffset (16) pixels per call. While currentSlot is set, all of
        // them reverse direction.
        if (currentSlot > -1) off = -off;
        for (int i = 0; i < carSlots; i++) {
            if (carCrashed[i]) {
                carPosY[i] -= off;
                // A car respawns once it is a full screen above the view top, or two screens below
                // it.
                if (carPosY[i] < canvas.phase - canvas.height) {
                    initNpc(i);
                }
            } else {
                carPosY[i] += off;
                if (carPosY[i] > canvas.phase + 2 * canvas.height) {
                    initNpc(i);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // updateHeading(bool) — damps the turn rate, applies it to the heading
    // and, when useBridge is false, snaps the heading to its sector centre.
    // ------------------------------------------------------------------
    public final void updateHeading(boolean useBridge) {
        // Subtracting half the turn rate plus its sign pulls fuel to zero. If shiftSigned halves,
        // 10 decays as 4, 1, 0.
        fuel -= shiftSigned(fuel, 1) + canvas.sign(fuel);
        // heading indexes the sine and cosine tables, so it is wrapped back into 0..359 before
        // use.
        heading -= fuel;
        while (heading < 0)    heading += 360;
        while (heading >= 360) heading -= 360;
        if (!useBridge) heading = sectorCenterAngle(heading);
    }

    // ------------------------------------------------------------------
    // updatePhysics() — per-frame integration of force, velocity and
    // displacement.
    // ------------------------------------------------------------------
    public final void updatePhysics(boolean thrusting, boolean pushedByPlayer, int clamp) {
        int throttle = menuIndex;
        int thrustX = 0;
        int thrustY = 0;

        if (!thrusting) throttle = 0;

        // Heading 0 pushes toward negative y.
        int forceX = throttle  * canvas.sinTable[heading];
        int forceY = -throttle * canvas.cosTable[heading];

        if (throttle > sideSlipLevel && !pushedByPlayer) {
            int sideB2 = computeSideForce(heading, fuel, crashCount, fuelLevel);
            int liftB2 = computeLiftForce(heading, fuel, crashCount, fuelLevel);
            forceX += sideB2;
            forceY += liftB2;
            // forceX - sideB2 is the thrust alone. Each component keeps the sign of the summed
            // force but takes the smaller size of thrust alone and summed force, so side and lift
            // forces can bend the thrust but never enlarge it.
            int capX = Math.min(Math.abs(forceX - sideB2), Math.abs(forceX));
            int capY = Math.min(Math.abs(forceY - liftB2), Math.abs(forceY));
            forceX = capX * canvas.sign(forceX);
            forceY = capY * canvas.sign(forceY);
        }

        // Drag subtracts dangerRadius times velocity scaled down by 7 bits. The result is then
        // multiplied by 128 and divided by 2^shiftBits, so shiftBits 7 leaves it unchanged and
        // shiftBits 8 halves it.
        accelX = (forceX - shiftSigned(dangerRadius * crashCount, 7)) << 7 >> shiftBits;
        accelY = (forceY - shiftSigned(dangerRadius * fuelLevel, 7)) << 7 >> shiftBits;

        // Velocity grows by acceleration times frameRate over 1024. Displacement below uses the
        // same scale and then drops 6 more bits.
        crashCount += accelX * frameRate >> 10;
        fuelLevel += accelY * frameRate >> 10;

        // thrustX briefly holds clampScrollX's result, which multiplies the vertical velocity; it
        // is overwritten on the next step.
        thrustX = clampScrollX(fuelLevel, clamp);
        fuelLevel *= thrustX;

        thrustX = crashCount * frameRate >> 10;
        thrustY = fuelLevel  * frameRate >> 10;

        displayX = shiftSigned(thrustX, 6);
        displayY = shiftSigned(thrustY, 6);

        // Displacement per call is held within one tile (tileSize pixels) in either direction, so
        // one step never exceeds the tile size the corner checks test.
        if (displayX > 0) displayX = Math.min(displayX, tileSize);
        else              displayX = Math.max(displayX, -tileSize);
        if (displayY > 0) displayY = Math.min(displayY, tileSize);
        else              displayY = Math.max(displayY, -tileSize);
    }

    // ------------------------------------------------------------------
    // resetCarState() — adds spin, recomputes traction and cuts thrust.
    // ------------------------------------------------------------------
    public final void resetCarState() {
        int level2 = 0;
        // Spin grows by 15 away from zero, and zero becomes +15. In computeTraction each 15 of
        // spin costs 300 grip.
        if (fuel == 0) {
            fuel += 15;
        } else {
            fuel += canvas.sign(fuel) * 15;
        }
        dangerRadius = computeTraction(baseGrip, crashCount, fuelLevel, fuel);
        sideSlipLevel = 0;
        baseThrust = 0;
        menuIndex = 0;
    }

    // ------------------------------------------------------------------
    // Collision with the NPC car in currentSlot.
    // ------------------------------------------------------------------
    public final void handleCollision(int px, int py, boolean hideCar) {
        cameraX += computeBlockScore(px, 10);
        cameraY += computeBlockScore(py, 10);
        cameraShift++;

        // currentSlot must be a valid slot here. crashCount is forced to a fixed 30000 whose sign
        // follows that car's carCrashed flag.
        if (carCrashed[currentSlot]) crashCount = -30000;
        else                             crashCount = 30000;

        // Cars with carCrashed set move toward negative y in moveNpcs, the others toward positive
        // y. Vertical velocity pointing against the car's travel reverses; velocity pointing with
        // it, or zero, is doubled.
        if ((carCrashed[currentSlot] && fuelLevel > 0)
         || (!carCrashed[currentSlot] && fuelLevel < 0)) {
            fuelLevel = -fuelLevel;
        } else {
            fuelLevel *= 2;
        }

        if (!hideCar) updateSideSlip();
    }

    // ------------------------------------------------------------------
    // updateSideSlip() — degrades damage based on divergence between
    // heading and speed vector.
    // ------------------------------------------------------------------
    public final void updateSideSlip() {
        // Loss grows with the size of crashCount * carCos - fuelLevel * carSin and is clamped to
        // 2..10 points per hit. gravityScale must be nonzero.
        int loss = 20
                 * Math.abs(shiftSigned(crashCount * carCos - fuelLevel * carSin, 7))
                 / gravityScale;
        loss = Math.min(loss, 10);
        loss = Math.max(loss, 2);
        damage = Math.max(0, damage - loss);
        // The round trip truncates twice: damage 57 with damageScale 30 gives baseThrust 17 and
        // sideSlipLevel 1700 / 30 = 56. For positive damageScale, sideSlipLevel never exceeds
        // damage.
        baseThrust = damage * damageScale / 100;
        sideSlipLevel = baseThrust * 100 / damageScale;
    }

    // ------------------------------------------------------------------
    // handleSpinOut() — bounces the car off a wall, reversing the velocity
    // component chosen by computeRatio().
    // ------------------------------------------------------------------
    public final void handleSpinOut(int px, int py, boolean hideCar) {
        cameraX += computeBlockScore(px, 10);
        cameraY += computeBlockScore(py, 10);
        cameraShift++;

        int ratio = computeRatio();

        // Division binds before the shift: frameRate 20 gives (1000 / 20) << 7 = 6400, the least
        // speed a bounce leaves. frameRate must be between 1 and 1000, or this divides by zero or
        // yields 0.
        int mag = 1000 / frameRate << 7;

        // Below 128 the vertical component (fuelLevel) reverses, otherwise the horizontal one
        // (crashCount). The two tests are exclusive, so exactly one axis bounces.
        if (Math.abs(ratio) < 128) {
            if (Math.abs(fuelLevel) < mag) {
                fuelLevel = -mag * canvas.sign(fuelLevel);
            } else {
                fuelLevel = -fuelLevel;
            }
        }
        if (Math.abs(ratio) >= 128) {
            if (Math.abs(crashCount) < mag) {
                crashCount = -mag * canvas.sign(crashCount);
            } else {
                crashCount = -crashCount;
            }
        }

        if (!hideCar) updateSideSlip();
    }

}
