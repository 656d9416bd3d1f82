package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.TextRenderer;
import unnamed.RaceCanvas;

public class BrariFen extends MIDlet implements Runnable {

    public RaceCanvas canvas;
    public TextRenderer textRenderer;
    public int[] levelHeights = new int[slotCount];
    public int[] levelWidths = new int[slotCount];
    public int[] counts = new int[slotCount];
    /**
     * Indexed [level][layer][column][row]. Layer 0 holds 1-based tile codes, where 0 means nothing
     * is drawn. Layer 1 holds object codes.
     */
    public byte[][][][] mapData = new byte[slotCount][][][];
    /**
     * Must stay equal to 1 << tileShift, because pixel-to-tile conversion shifts and tile-to-pixel
     * conversion multiplies.
     */
    public int tileSize = 32;
    /**
     * Half of tileSize, so tile * tileSize + carHeightOffset is the pixel centre of a tile.
     */
    public int carHeightOffset = 16;
    public int tileShift = 5;
    public int[] maxRows = new int[slotCount];
    public int[] levelStartY = new int[slotCount];
    public int[] colStart = new int[slotCount];
    public int[] colEnd = new int[slotCount];
    public int[] gaugeX = new int[5];
    public int[] bonusValues = new int[5];
    public int[][] hazardTileIds = { new int[0], new int[0], {5, 6, 7, 14, 15},
            new int[0], {2, 3, 4, 5, 8, 15, 18, 19, 20, 21, 23, 27},
            new int[0] };
    public int countdownLimit = 10;
    public int currentLevel;
    public boolean carTracking;
    public int cursorIndex;
    public int carSin;
    public int carCos;
    public Display display;
    public long frameDelay = 300L;
    public long lastRedrawTime;
    public int panelWidth = 80;
    public int bumpLimit = 8;
    public int carHalfLength;
    public int carHalfWidth;
    public int[][] directionTable = {{0,0,0},{1,0,0},{1,1,0},{1,1,1},{2,2,2}};
    public boolean inIntro;
    public long lastStamp;
    public boolean bonusPending;
    public long timerStart;
    /**
     * Instance initializers run in textual order, so carSlots must stay above the arrays sized
     * from it. Moved below them, they would be created with length 0.
     */
    public int carSlots = 6;
    public int[] carPosX = new int[carSlots];
    public int[] carPosY = new int[carSlots];
    public int[] carSpeed = new int[carSlots];
    public boolean[] carCrashed = new boolean[carSlots];
    public int[] carLane = new int[carSlots];
    public boolean blinkOn2;
    public int angle;
    public int arrowDir;
    public int arrowX;
    public int arrowY;
    public boolean[] collected = new boolean[5];
    public int fadeAlpha;
    public int coinCount;
    public int fadeLimit;
    public int fadeDir;
    public boolean musicOn = true;
    public long activatedAt;
    public long activeDuration = 150L;
    public int[] checkpointDelays = {0, 5, 10};
    public int[] dySteps = {0, -5, -10};
    public int gemFrame;
    public int animFrame;
    public int helpPage;
    public int helpPages;
    public boolean flags[] = new boolean[hintCount];
    public byte paletteTarget[] = new byte[768];
    public int birilliWidth;
    public int birilliHalfHeight;
    public int iconSize;
    public int bombW;
    public int bombH;
    public int integraFrameWidth;
    public int integraHalfHeight;
    public int bufferPos;
    public int hitW;
    public int hitH;
    public int blinkState;
    public int landerScreenId = 2;
    public int playScreenId = 14;
    public int currentState;

    /**
     * Returns 0 for short offsets (squared length up to 100); otherwise a
     * value in 4..12 derived from the offset scaled down by 7 bits.
     */
    public final int computeZoom(int i, int j) {
        int k = i * i + j * j;
        int l = shiftSigned(i, 7);
        int i1 = shiftSigned(j, 7);
        int j1 = l * l + i1 * i1;
        // The cap keeps 8 * j1 bounded, so the result is clamped to 4..12 only through the min and
        // max below.
        j1 = Math.min(j1, 36000);
        int zoom = 0;
        if(k > 100)
            zoom = Math.max(Math.min(12, shiftSigned(8 * j1, 12)), 4);
        return zoom;
    }

    /**
     * Asks the canvas for a value keyed by the tile of i, with a limit
     * derived from j. Returns 0 when that limit is not positive.
     */
    public final int computeBlockScore(int i, int j)
    {
        // Subtraction binds tighter than >>, so this is (100 - j) >> 5. For example, j = 36 gives
        // 2, and any j above 68 gives 0.
        int k = 100 - j >> 5;
        int l = i >> tileShift;
        if(k > 0)
            return canvas.randomInt((long) (l * 1000), k);
        else
            return 0;
    }

    /**
     * Moves angle two steps towards a target (capped at 100) computed from
     * the vector (i, j) and the sine/cosine table entry l, scaled by k.
     */
    public final void steerAngle(int i, int j, int k, int l) {
        // k must be non-zero, because the next line divides by it.
        int i1 = shiftSigned(i * canvas.sinTable[l] - j * canvas.cosTable[l], 7);
        int j1 = Math.min(100, i1 * i1 * 100 / k);
        if(angle < j1)
            angle += 2;
        else
        if(angle > j1)
            angle -= 2;
    }

    /**
     * Overlay dispatcher: draws the HUD, the off-screen direction arrow
     * when requested, and the gauge panel unless the play screen is active.
     */
    public final void drawWorld(Graphics g, int i, int j, int k, boolean flag) {
        drawHud(g);
        if(flag && isOffScreen())
            drawArrow(g, i, j);
        if(currentState != playScreenId)
            drawTimer(g, k);
    }

    /**
     * Draws the edge-of-screen arrow that points to the centre of the current
     * level's target area. One of eight directions is chosen by comparing the
     * normalised direction vector against the sine and cosine tables.
     */
    public final void drawArrow(Graphics g, int i, int j) {
        int k = levelStartY[currentLevel] + maxRows[currentLevel] >> 1;
        int l = colEnd[currentLevel] + colStart[currentLevel] >> 1;
        int i1 = l * tileSize + carHeightOffset - i;
        // Negated so that a positive value points up the screen, where y grows downwards.
        int j1 = -(k * tileSize + carHeightOffset - j);
        int k1 = isqrt((long) (i1 * i1 + j1 * j1));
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
        // chosen arrow visible. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.setClip(arrowX, arrowY, 2 * l1, 2 * i2);
        textRenderer.graphics = g;
        textRenderer.drawSprite(31, arrowX - 2 * arrowDir * l1, arrowY, 20);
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
            if(gaugeX[i] < 0)
                gaugeX[i] = -gaugeX[i];
            if(bonusValues[i] < 0)
                bonusValues[i] = -bonusValues[i];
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
        textRenderer.drawSprite(47, canvas.centerX, 0, 17);
        for(int i = 0; i < 5; i++)
            if(collected[i])
            {
                // Icons start 8 px inside the banner's left edge and are spaced one icon width
                // plus 2 px apart.
                int j = (canvas.centerX - (textRenderer.getSpriteWidth(47) >> 1)) + 8 + i * ((2 * iconSize + 2));
                int k = 0;
                g.setClip(j, k, 2 * iconSize, 2 * iconSize);
                textRenderer.drawSprite(42 + i, j, k, 20);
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
            if(gaugeX[i1] == l && bonusValues[i1] == k)
            {
                collected[i1] = true;
                gaugeX[i1] = -gaugeX[i1];
                bonusValues[i1] = -bonusValues[i1];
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
     * Draws the gauge panel: the background, the needle driven by angle, the
     * three-digit counter, a row of icons and the dial sprite scaled by i.
     */
    public final void drawTimer(Graphics g, int i) {
        g.setClip(0, 0, canvas.width, canvas.height);
        textRenderer.graphics = g;
        textRenderer.drawSprite(36, canvas.centerX, canvas.height, 33);
        int pivotX = canvas.centerX - 40;
        int pivotY = canvas.height - 18;
        // angle 0..100 maps to table index 0..270. For example, 50 gives 135.
        int j = Math.min(359, Math.max(0, (angle * 270) / 100));
        int k = pivotX - shiftSigned(12 * canvas.sinTable[j], 7);
        int l = pivotY + shiftSigned(12 * canvas.cosTable[j], 7);
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(0xff0000);
        g.drawLine(pivotX, pivotY, k, l);
        String s = padLeft((new StringBuffer()).append("").append(helpPages).toString(), 3);
        textRenderer.drawString(s, 163, 205, 40);
        int i1 = canvas.centerX - textRenderer.getSpriteWidth(34);
        int j1 = canvas.height;
        textRenderer.graphics = g;
        for(int k1 = 0; k1 < helpPage; k1++)
            textRenderer.drawSprite(34, i1 + k1 * textRenderer.getSpriteWidth(34), j1, 36);

        // Half the side of the clip square around the dial. With a sprite 40 wide and i = 50, l1
        // is 10 and a 20x20 square is shown. i = 100 shows the whole sprite.
        int l1 = (i * textRenderer.getSpriteWidth(35)) / 200;
        g.setClip(canvas.centerX - 40 - l1, canvas.height - 18 - l1, 2 * l1, 2 * l1);
        textRenderer.graphics = g;
        textRenderer.drawSprite(35, canvas.centerX - 40, canvas.height - 18, 3);
    }

    /**
     * Draws frame l of car sprite i centred on (j, k), clipped inwards by i1.
     * On the lander and play screens a shadow sprite is drawn first, offset
     * by two pixels.
     */
    public final void drawSprite(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = j - carHalfLength;
        int k1 = k - carHalfWidth;
        textRenderer.graphics = g;
        int l1 = 0;
        // The shadow, sprite panelWidth + bumpLimit, is drawn first so the car covers it. Its clip
        // is offset 2 px left and 2 px down.
        if(currentState == landerScreenId || currentState == playScreenId)
        {
            g.setClip(j1 - 2 + i1, k1 + 2 + i1, 2 * carHalfLength - 2 * i1, 2 * carHalfWidth - 2 * i1);
            textRenderer.drawSprite(panelWidth + bumpLimit, j1 - 2 * l * carHalfLength - 2, k1 + 2, 20);
        }
        // i1 insets the clip on every side. Frame l is selected by shifting the sprite left by l
        // frame widths.
        g.setClip(j1 + i1, k1 + i1, 2 * carHalfLength - 2 * i1, 2 * carHalfWidth - 2 * i1);
        textRenderer.drawSprite(panelWidth + i, j1 - 2 * l * carHalfLength, k1, 20);
    }

    /**
     * Returns carCos / carSin in 7-bit fixed point, or 16384 when carSin
     * is zero.
     */
    public final int computeRatio()
    {
        // Stands in for an unbounded ratio so a zero carSin never reaches the division. For
        // example, carCos 64 and carSin 128 give 64.
        int i = 16384;
        if(carSin != 0)
            i = (carCos << 7) / carSin;
        return i;
    }

    /**
     * Checks if the target area of the current level is outside of the visible
     * viewport: returns true if the arrow overlay should be shown.
     */
    public final boolean isOffScreen() {
        // canvas.phase is the vertical scroll in pixels and canvas.frame the horizontal one.
        if(maxRows[currentLevel] * tileSize > canvas.phase + canvas.height)
            return true;
        if((levelStartY[currentLevel] + 1) * tileSize < canvas.phase)
            return true;
        if(colStart[currentLevel] * tileSize > canvas.frame + canvas.width)
            return true;
        return  (colEnd[currentLevel] + 1) * tileSize < canvas.frame;
    }

    /**
     * Updates the cached bounds (in tiles) of the visible window:
     * fadeAlpha/coinCount = first/last visible row, fadeLimit/fadeDir = first/last
     * visible column. They are clamped to the map when wrapping is off.
     */
    public final void updateViewBounds()
    {
        fadeAlpha = canvas.phase >> tileShift;
        // Bounds are inclusive, and partly visible tiles count. For example, phase 40 and height
        // 208 give rows 1..7.
        coinCount = canvas.phase + canvas.height >> tileShift;
        fadeLimit = canvas.frame >> tileShift;
        fadeDir = canvas.frame + canvas.width >> tileShift;
        // When musicOn is set, the bounds are left unclamped and may be negative or past the map.
        // drawMap folds them back with wrapX and wrapY.
        if(!musicOn)
        {
            fadeAlpha = Math.max(fadeAlpha, 0);
            coinCount = Math.min(coinCount, levelHeights[currentLevel] - 1);
            fadeLimit = Math.max(fadeLimit, 0);
            fadeDir = Math.min(fadeDir, levelWidths[currentLevel] - 1);
        }
    }

    /**
     * Wraps a row index into the map range (used by the scrolling window).
     */
    public final int wrapX(int i) {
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
    public final int wrapY(int i) {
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
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;

        // With clamped bounds the loop draws nothing past the map edge, so clearBuffer runs first.
        if(!musicOn)
            canvas.clearBuffer();
        for(int l1 = fadeAlpha; l1 <= coinCount; l1++)
        {
            for(int i2 = fadeLimit; i2 <= fadeDir; i2++)
            {
                int l3 = wrapX(l1);
                int j4 = wrapY(i2);
                int j2 = mapData[currentLevel][0][j4][l3];
                if(blinkOn2)
                    j2 = flipCode(j2);

                if(j2 > 0)
                {
                    // Codes are 1-based. With 8 tiles per sheet row, code 11 becomes index 10,
                    // which is sheet row 1 (j3), column 2 (l2).
                    j2--;
                    int j3 = j2 / j;
                    int l2 = j2 - j3 * j;
                    textRenderer.graphics = g;
                    g.setClip((i2 * tileSize) - canvas.frame, (l1 * tileSize) - canvas.phase, tileSize, tileSize);
                    // On row levelStartY, from one column before colStart to one after colEnd,
                    // sprite 40 replaces the sheet tile.
                    if(l1 == levelStartY[currentLevel] && i2 >= colStart[currentLevel] - 1 && i2 <= colEnd[currentLevel] + 1 && currentLevel != 0)
                    {
                        if(flag1)
                        {
                            // The sprite is placed so its left edge sits at column colStart - 1
                            // and its top one tile higher. The tile clip therefore shows the part
                            // belonging to this cell in the sprite's second tile row.
                            textRenderer.drawSprite(40, (i2 * tileSize) - ((i2 - colStart[currentLevel]) + 1) * tileSize - canvas.frame, (l1 * tileSize) - tileSize - canvas.phase, 20);
                            int i5 = (i2 * tileSize + carHeightOffset - hitW) - canvas.frame;
                            int j5 = ((l1 + 1) * tileSize - hitH) - canvas.phase;
                            // Replaces the tile clip with a strip at the bottom of the tile.
                            // colStart shows frame blinkState, and colEnd shows frame blinkState +
                            // 2.
                            g.setClip(i5, j5, 2 * hitW, hitH);
                            if(l1 == levelStartY[currentLevel] && i2 == colStart[currentLevel])
                                textRenderer.drawSprite(41, i5 - 2 * blinkState * hitW, j5, 20);
                            else
                            if(l1 == levelStartY[currentLevel] && i2 == colEnd[currentLevel])
                                textRenderer.drawSprite(41, i5 - 2 * (blinkState + 2) * hitW, j5, 20);
                        } else
                        {
                            textRenderer.drawSprite(40, (i2 * tileSize) - canvas.frame, (l1 * tileSize) - tileSize - canvas.phase, 20);
                        }
                    } else
                    {
                        textRenderer.drawSprite(i, (i2 * tileSize) - (l2 * tileSize) - canvas.frame, (l1 * tileSize) - (j3 * tileSize) - canvas.phase, 20);
                    }
                    // Objects are drawn only where the cell was not wrapped, so a wrapped copy of
                    // the map never repeats them.
                    if(flag && l3 == l1 && j4 == i2)
                    {
                        // The first matching drawer wins, so a cell shows at most one object. Coin
                        // codes 15 and 25 are also at least 10, so drawActiveCell must stay ahead
                        // of drawBonus or an activated coin would be drawn as a car.
                        if(!drawEnemyAt(g, l1, i2) && !drawActiveCell(g, l1, i2) && !drawMarker(g, l1, i2) && !drawBonus(g, l1, i2))
                            drawCollected(g, l1, i2);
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
        // Coins exist only on levels whose counts value is above 1. Only an idle coin (5) can be
        // activated.
        if(counts[currentLevel] > 1 && mapData[currentLevel][1][k][l] == 5)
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
    public final boolean drawActiveCell(Graphics g, int i, int j)
    {
        if(counts[currentLevel] > 1 && isCoinCell(i, j))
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
            // advances, so the state never goes past 2, the last index of checkpointDelays and
            // dySteps.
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
            int l = j * tileSize + carHeightOffset - birilliWidth - canvas.frame + i1 * checkpointDelays[k1];
            int i2 = i * tileSize + carHeightOffset - birilliHalfHeight - canvas.phase + j1 * dySteps[k1];
            g.setClip(l, i2, 2 * birilliWidth, 2 * birilliHalfHeight);
            textRenderer.graphics = g;
            textRenderer.drawSprite(49, l - 2 * k1 * birilliWidth, i2, 20);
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
                // Only the first car whose centre lies in this cell is drawn. carSpeed is passed
                // as the frame index.
                if(i == j1 && j == k1)
                {
                    drawSprite(g, carLane[k],  carPosX[k] - canvas.frame,  carPosY[k] - canvas.phase,  carSpeed[k], 0);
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
    public final boolean drawBonus(Graphics g, int i, int j)
    {
        if(counts[currentLevel] > 1 && mapData[currentLevel][1][j][i] >= 10)
        {
            int k = j * tileSize + carHeightOffset - canvas.frame;
            int l = i * tileSize + carHeightOffset - canvas.phase;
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
    public final boolean drawMarker(Graphics g, int i, int j)
    {
        if(currentLevel == 0)
            return false;
        if(mapData[currentLevel][1][j][i] == 6)
        {
            // bufferPos is shared with drawSpinner and advances once per drawn cell, not once per
            // frame.
            bufferPos++;
            if(bufferPos == 5)
                bufferPos = 0;
            drawItemAt(g, i, j, 50, integraFrameWidth, integraHalfHeight, bufferPos);
            return true;
        }
        if(mapData[currentLevel][1][j][i] == 7)
        {
            gemFrame++;
            if(gemFrame == 5)
                gemFrame = 0;
            drawItemAt(g, i, j, 48, bombW, bombH, gemFrame);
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
        int k1 = j * tileSize + carHeightOffset - l - canvas.frame;
        int l1 = i * tileSize + carHeightOffset - i1 - canvas.phase;
        textRenderer.graphics = g;
        g.setClip(k1, l1, 2 * l, 2 * i1);
        textRenderer.drawSprite(k, k1 - 2 * j1 * l, l1, 20);
    }

    /**
     * Advances the five-frame animation of sprite 50 and draws it centred on
     * the given map position.
     */
    public final void drawSpinner(Graphics g, int i, int j) {
        bufferPos++;
        if(bufferPos == 5)
            bufferPos = 0;
        // Unlike drawItemAt, i and j here are map pixels, not tiles.
        int k = i - integraFrameWidth - canvas.frame;
        int l = j - integraHalfHeight - canvas.phase;
        textRenderer.graphics = g;
        g.setClip(k, l, 2 * integraFrameWidth, 2 * integraHalfHeight);
        textRenderer.drawSprite(50, k - 2 * bufferPos * integraFrameWidth, l, 20);
    }

    /**
     * Draws any of the five level items whose position is the given cell.
     */
    public final void drawCollected(Graphics g, int i, int j) {
        if(currentLevel == 0)
            return;
        for(int k = 0; k < 5; k++)
            if(gaugeX[k] == i && bonusValues[k] == j)
            {
                textRenderer.graphics = g;
                int l = j * tileSize + carHeightOffset - iconSize - canvas.frame;
                int i1 = i * tileSize + carHeightOffset - iconSize - canvas.phase;
                g.setClip(l, i1, 2 * iconSize, 2 * iconSize);
                // All items share animFrame as their frame index.
                textRenderer.drawSprite(42 + k, l - 2 * iconSize * animFrame, i1, 20);
            }

    }
}
