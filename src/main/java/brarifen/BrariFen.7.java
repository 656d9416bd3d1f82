package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.RaceCanvas;
import unnamed.TextRenderer;

public class BrariFen extends MIDlet implements Runnable {
    public Display display;
    public RaceCanvas canvas;
    public TextRenderer renderer;
    public int screenCount = 6;
    /**
     * These arrays are sized once from screenCount when the object is created. Changing
     * screenCount later does not resize them.
     */
    public int[] screenParams = new int[screenCount];
    public int[] screenOffsets = new int[screenCount];
    public int[] screenTimes = new int[screenCount];
    public int[] slots = new int[5];
    public int currentScreen;
    public int pendingScreen = -1;
    public int screenTicks;
    public int tick;
    public int areaWidth = 64;
    public int areaHeight = 80;
    public int margin;
    public int itemHeight;
    public int mode;
    // number of entries in each menu
    public int[] menuItemCounts = {5, 3, 3, 2, 2, 3};
    // text indices of each menu's entries, -1 for an empty entry
    public int[][] menuItemTexts = {{0, 1, 12, 2, 3}, {5, 6, 20}, {14, 15, -1}, {16, -1}, {21, -1}, {1, 2, 24}};
    public int[] menuItemOffsets;
    public int[] menuSelection = new int[menuCount];
    public String[] texts = null;
    // index of the first car text; every car has a name line and a description line
    public int carTextStart = 32;
    public int carCount = 8;
    public int carTextCount = 2 * carCount;
    public byte[] paletteBuffer = new byte[768];
    public int menuHighlightOffset;
    public int gradientRed;
    public int gradientGreen;
    public int gradientBlue;
    public boolean menuSettled;
    public boolean showMarkers;
    public int previewHalfWidth;
    public int previewHalfHeight;
    public int previewX;
    public int previewY;
    public int previewFrame = 0;
    public int markerCount = 3;
    // marker positions per car, marker and preview frame as {x, y}; -1 means none
    public short[][][][] markerPoints = new short[carCount][markerCount][16][2];
    public int selectedCar;
    public int carNameX;
    public int carNameY;
    public int carInfoY;
    public int boxHalfWidth;
    public int boxHalfHeight;
    public int carIconX;
    public int carIconY;
    public int previewClipLeft;
    public int previewClipTop;
    public int previewClipRight;
    public int previewClipBottom;
    public int cornerInset;
    public int cornerSize;
    public boolean showPreview;
    public boolean selectionLocked;

    /**
     * Only screens 1 to screenCount - 1 are accepted, so screen 0 can never be set here.
     * Out-of-range values are ignored without calling leaveScreen. leaveScreen runs before the
     * field changes, so it acts on the screen being left.
     */
    public final void setScreen(int currentScreen, boolean leaveCurrent) {
        if (currentScreen > 0 && currentScreen < screenCount) {
            if (leaveCurrent) {
                leaveScreen();
            }
            this.currentScreen = currentScreen;
            enterScreen();
        }
    }

    public final void layoutMenu(int menu) {
        menuSettled = false;
        // Offsets for entries whose text is -1 stay 0.
        menuItemOffsets = null;
        menuItemOffsets = new int[menuItemCounts[menu]];
        for (int item = 0; item < menuItemCounts[menu]; item++) {
            if (menuItemTexts[menu][item] > -1) {
                String text = texts[menuItemTexts[menu][item]];
                int halfWidth = renderer.stringWidth(text) >> 1;
                boolean selected = menuSelection[menu] == item;
                // even entries start off the right edge, odd ones off the left edge
                if (item % 2 == 0) {
                    // Example: width 176, centerX 88, halfWidth 20, margin 2 gives 176 + 88 - 20 -
                    // 4 = 240.
                    menuItemOffsets[item] = canvas.width + canvas.centerX - halfWidth - 2 * this.margin;
                    // The selected entry starts 5 + menuHighlightOffset pixels nearer the centre
                    // than the others.
                    if (selected) {
                        menuItemOffsets[item] -= 5 + menuHighlightOffset;
                    }
                } else {
                    menuItemOffsets[item] = -canvas.centerX + halfWidth + 2 * this.margin;
                    if (selected) {
                        menuItemOffsets[item] += 5 + menuHighlightOffset;
                    }
                }
            }
        }
    }

    /**
     * Maps cars 0 to 7 to a group from 0 to 3. Any other value gives 0.
     */
    public final int carPaletteGroup(int car) {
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
        int maxWidth = renderer.stringWidth(texts[carTextStart]);
        for (int i = carTextStart + 1; i < carTextStart + carTextCount; i++) {
            int width;
            if ((width = renderer.stringWidth(texts[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        int boxWidth = maxWidth + (2 * this.margin + 10);
        boxHalfWidth = boxWidth >> 1;
        int textBlockHeight = renderer.fontHeight * 2 + 3;
        // The height fits either two text blocks or two menu items, whichever is taller.
        int boxHeight = Math.max(2 * textBlockHeight + 8, 2 * itemHeight + 6);
        boxHalfHeight = boxHeight >> 1;
        int boxX = canvas.centerX - boxHalfWidth;
        // The sum is halved before the half height is subtracted, because + binds tighter than >>.
        // The box is centred between the preview's bottom edge and a text block's height above the
        // canvas bottom.
        int boxY = (canvas.height - textBlockHeight + previewY + 2 * previewHalfHeight >> 1) - boxHalfHeight;
        g.setClip(0, 0, canvas.width, canvas.height);
        // vertical gradient from the base colour towards (61, 61, 60), drawn bottom-up
        int redStep = 1024 * (61 - this.gradientRed) / boxHeight >> 10;
        int greenStep = 1024 * (61 - this.gradientGreen) / boxHeight >> 10;
        int blueStep = 1024 * (60 - this.gradientBlue) / boxHeight >> 10;
        int red = this.gradientRed;
        int green = this.gradientGreen;
        int blue = this.gradientBlue;
        // The loop is inclusive at both ends, so it draws boxHeight + 1 rows.
        for (int y = boxY + boxHeight; y >= boxY; y--) {
            g.setColor(red, green, blue);
            g.drawLine(boxX, y, boxX + boxWidth, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
        int cornerWidth = Math.min(boxHalfWidth, cornerSize);
        int cornerHeight = Math.min(textBlockHeight, cornerSize);
        renderer.graphics = g;
        // Each corner is clipped to at most half the box width and one text block high, so corner
        // sprites cannot overlap each other on a small box.
        g.setClip(boxX - 3, boxY - 3, cornerWidth, cornerHeight);
        renderer.drawFrame(24, 0, boxX - 3, boxY - 3, 1044);
        g.setClip(boxX + boxWidth + 4 - cornerWidth, boxY - 3, cornerWidth, cornerHeight);
        renderer.drawFrame(24, 1, boxX + boxWidth + 4, boxY - 3, 1048);
        g.setClip(boxX - 3, boxY + boxHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
        renderer.drawFrame(24, 2, boxX - 3, boxY + boxHeight + 4, 1060);
        g.setClip(boxX + boxWidth + 4 - cornerWidth, boxY + boxHeight + 4 - cornerHeight, cornerWidth, cornerHeight);
        renderer.drawFrame(24, 3, boxX + boxWidth + 4, boxY + boxHeight + 4, 1064);
        // Reset the clip so the corner clips do not cut the text and icon drawn next.
        g.setClip(0, 0, canvas.width, canvas.height);
        carIconX = boxX + this.margin + 1;
        carIconY = boxY + boxHalfHeight;
        // The sum is halved as a whole: the midpoint between just right of the icon and the box's
        // right edge.
        carNameX = carIconX + this.margin + boxX + boxWidth >> 1;
        carNameY = boxY + boxHalfHeight - 3;
        carInfoY = boxY + boxHalfHeight + 2;
        // The title and the arrows are drawn only while the selection is not locked.
        if (!selectionLocked) {
            drawText(g, texts[9], canvas.centerX, 5, true);
            drawHeader(g, texts[9], 5);
        }
        drawCar(g, selectedCar, carIconX, carIconY, 0, 0);
        // drawCar may leave its own clip, so it is reset before the name is drawn.
        g.setClip(0, 0, canvas.width, canvas.height);
        renderer.drawString(texts[carTextStart + 2 * selectedCar], carNameX, carNameY, 65);
        renderer.drawString(texts[carTextStart + 2 * selectedCar + 1], carNameX, carInfoY, 17);
        if (!selectionLocked) {
            int leftArrowX = canvas.centerX - boxHalfWidth - 4;
            int rightArrowX = canvas.centerX + boxHalfWidth + 4;
            renderer.graphics = g;
            // There is no wrap-around: the left arrow is hidden on the first car and the right
            // arrow on the last.
            if (selectedCar > 0) {
                renderer.drawImage(22, leftArrowX, carInfoY - 2, 10);
            }
            if (selectedCar < carCount - 1) {
                renderer.drawImage(22, rightArrowX, carInfoY - 2, 262);
            }
        }
        if (showPreview) {
            // the preview sheet holds 16 frames in a 4 x 4 grid
            int frameRow = previewFrame >> 2;
            int frameColumn = previewFrame - frameRow * 4;
            // The clip is the intersection of one preview cell with the preview clip box.
            int clipLeft = Math.max(previewX, previewClipLeft);
            int clipTop = Math.max(previewY, previewClipTop);
            int clipRight = Math.min(previewX + 2 * previewHalfWidth, previewClipRight);
            int clipBottom = Math.min(previewY + 2 * previewHalfHeight, previewClipBottom);
            renderer.graphics = g;
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // The whole sheet is shifted so the chosen cell lands at previewX, previewY. The clip
            // above keeps only that cell.
            renderer.drawImage(25, previewX - frameColumn * 2 * previewHalfWidth, previewY - frameRow * 2 * previewHalfHeight, 20);
            // The overlay image follows the base sheet at the same offset. Its index is 26 plus a
            // group from 0 to 3, so images 26 to 29.
            renderer.drawImage(26 + carOverlayIndex(selectedCar), previewX - frameColumn * 2 * previewHalfWidth, previewY - frameRow * 2 * previewHalfHeight, 20);
            g.setColor(16777215);
            g.drawRect(previewClipLeft, previewClipTop, previewClipRight - previewClipLeft - 1, previewClipBottom - previewClipTop - 1);
            if (showMarkers) {
                g.setClip(previewClipLeft, previewClipTop, previewClipRight - previewClipLeft, previewClipBottom - previewClipTop);
                g.setColor(16711680);
                for (int marker = 0; marker < markerCount; marker++) {
                    short markerX = markerPoints[selectedCar][marker][previewFrame][0];
                    short markerY = markerPoints[selectedCar][marker][previewFrame][1];
                    // A point is drawn only when both coordinates are set. Each point is a 4 x 4
                    // red dot centred on it, offset from the preview origin.
                    if (markerX != -1 && markerY != -1) {
                        g.fillArc(previewX + markerX - 2, previewY + markerY - 2, 4, 4, 0, 360);
                    }
                }
            }
        }
        drawBorders(g, previewY - 3);
        drawFooter(g);
    }

    public final void drawBorders(Graphics g, int top) {
        g.setClip(0, 0, canvas.width, canvas.height);
        // Only the top corners restore the previous renderer graphics. After the bottom corners,
        // renderer.graphics is left as g.
        Graphics previousGraphics = renderer.graphics;
        renderer.graphics = g;
        renderer.drawFrame(24, 0, cornerInset, top, 20);
        renderer.drawFrame(24, 1, canvas.width - cornerInset - cornerSize, top, 20);
        renderer.graphics = previousGraphics;
        // Columns 0 and width - 1 are clipped out, so lines drawn from x = 0 or to x = width - 1
        // lose their outermost pixel.
        g.setClip(1, 0, canvas.width - 2, canvas.height);
        int topLineY = top + (cornerSize >> 1);
        g.setColor(7434351);
        g.drawLine(0, topLineY, cornerInset - 1, topLineY);
        g.drawLine(cornerInset - 2, topLineY + 1, cornerInset - 2, topLineY + 2);
        g.drawLine(canvas.width - cornerInset, topLineY, canvas.width - 1, topLineY);
        g.drawLine(canvas.width - cornerInset + 1, topLineY + 1, canvas.width - cornerInset + 1, topLineY + 2);
        g.setColor(16777215);
        g.drawLine(0, topLineY + 1, cornerInset - 3, topLineY + 1);
        g.drawLine(0, topLineY + 2, cornerInset - 3, topLineY + 2);
        g.drawLine(canvas.width - cornerInset + 2, topLineY + 1, canvas.width - 1, topLineY + 1);
        g.drawLine(canvas.width - cornerInset + 2, topLineY + 2, canvas.width - 1, topLineY + 2);
        g.setColor(0);
        g.drawLine(0, topLineY + 3, cornerInset - 1, topLineY + 3);
        g.drawLine(cornerInset - 1, topLineY + 1, cornerInset - 1, topLineY + 2);
        g.drawLine(canvas.width - cornerInset, topLineY + 3, canvas.width - 1, topLineY + 3);
        g.drawLine(canvas.width - cornerInset, topLineY + 1, canvas.width - cornerInset, topLineY + 2);
        // This mirrors the caller's top of previewY - 3, giving a 3-pixel margin below the
        // preview. The lines below mirror the top ones upwards.
        int bottom = previewY + 2 * previewHalfHeight + 3;
        renderer.graphics = g;
        renderer.drawFrame(24, 2, cornerInset, bottom, 36);
        renderer.drawFrame(24, 3, canvas.width - cornerInset, bottom, 40);
        g.setClip(1, 0, canvas.width - 2, canvas.height);
        int bottomLineY = bottom - (cornerSize >> 1);
        g.setColor(7434351);
        g.drawLine(0, bottomLineY, cornerInset - 1, bottomLineY);
        g.drawLine(cornerInset - 2, bottomLineY - 1, cornerInset - 2, bottomLineY - 2);
        g.drawLine(canvas.width - cornerInset, bottomLineY, canvas.width - 1, bottomLineY);
        g.drawLine(canvas.width - cornerInset + 1, bottomLineY - 1, canvas.width - cornerInset + 1, bottomLineY - 2);
        g.setColor(16777215);
        g.drawLine(0, bottomLineY - 1, cornerInset - 3, bottomLineY - 1);
        g.drawLine(0, bottomLineY - 2, cornerInset - 3, bottomLineY - 2);
        g.drawLine(canvas.width - cornerInset + 2, bottomLineY - 1, canvas.width - 1, bottomLineY - 1);
        g.drawLine(canvas.width - cornerInset + 2, bottomLineY - 2, canvas.width - 1, bottomLineY - 2);
        g.setColor(0);
        g.drawLine(0, bottomLineY - 3, cornerInset - 1, bottomLineY - 3);
        g.drawLine(cornerInset - 1, bottomLineY - 1, cornerInset - 1, bottomLineY - 2);
        g.drawLine(canvas.width - cornerInset, bottomLineY - 3, canvas.width - 1, bottomLineY - 3);
        g.drawLine(canvas.width - cornerInset, bottomLineY - 1, canvas.width - cornerInset, bottomLineY - 2);
    }

    /**
     * Returns the same group as carPaletteGroup for cars 0 to 7, with cars 3 and 6 falling through
     * to 2. For any other value it returns 2, where carPaletteGroup returns 0. Keep the two tables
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
}
