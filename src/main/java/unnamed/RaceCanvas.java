/*
 * Runs the full-screen canvas: game code draws into an offscreen buffer that paint copies centered
 * on screen before adding overlays chosen by the game's current state. Key events are kept as held
 * flags that pollKeys reports once and clears, and handleKeyInput turns numeric keys into
 * multi-tap text. throttle paces frames against a carried time debt, flashScreen plays stripe
 * effects through it, and initTables builds degree-indexed cosine and sine tables. createBuffer
 * must run before any drawing, since it makes the buffer and the centering offsets.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import brarifen.BrariFen;

public final class RaceCanvas extends FullCanvas {
    public BrariFen game = null;
    public int scrollX;
    public int scrollY;
    // Fixed-point (scaled by 128) cosine and sine, one entry per degree
    public int cosTable[] = new int[360 + 1];
    public int sinTable[] = new int[360 + 1];
    public int numericMode = 0;
    public long lastKeyTime = -1;
    public long multiTapTimeout = 500;
    public int keyIndex = 0;
    public int lastKeyIndex = -1;
    public int charIndex = 0;
    // Multi-tap letters for each numeric key
    public String keyChars[][] = { { "1" }, { "a", "b", "c", "2" }, { "d", "e", "f", "3" }, { "g", "h", "i", "4" }, { "j", "k", "l", "5" }, { "m", "n", "o", "6" },
	    { "p", "q", "r", "s", "7" }, { "t", "u", "v", "8" }, { "w", "x", "y", "z", "9" }, { "0" } };
    public String keyDigits[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
    /**
     * Positions match the rows of keyChars and keyDigits; the extra -6 entry is never used as an
     * index because handleKeyInput returns before the lookup for it.
     */
    public int keyCodes[] = { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
	    Canvas.KEY_NUM9, Canvas.KEY_NUM0, -6 };
    public String inputText = "";
    public boolean onTime;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public int offsetX;
    public int offsetY;
    public Image buffer;
    public Graphics bufferGraphics;
    public boolean finished = false;
    /**
     * Held flags indexed by key code, with negative codes stored by their absolute value in
     * keyDownNeg.
     */
    public boolean keyDown[] = new boolean[100];
    public boolean keyDownNeg[] = new boolean[100];
    public boolean gameActionDown[] = new boolean[100];
    public boolean keyEvent = false;
    public long frameDebt;
    public long frameStart;

    public RaceCanvas(BrariFen game) {
	this.game = game;
	scrollX = 0;
	scrollY = 0;
    }

    public final void flashScreen(int mode, int red, int green, int blue, boolean fill) {
	// onTime is set before every throttle here so each stripe pass always waits out its slot, even
	// after a slow frame.
	onTime = true;
	resetFrameTimer();
	if (mode == 0) {
	    bufferGraphics.setColor(red, green, blue);
	    // Mode 0 draws horizontal bands every 4 pixels in two passes, offset 0 and then 2, showing
	    // each pass for an eighth of a second.
	    for (int step = 0; step <= 3; step += 2) {
		onTime = true;
		for (int pos = step; pos <= height; pos += 4)
		    bufferGraphics.drawRect(0, pos, width, 2);

		repaintBuffer();
		throttle(1000 / 8);
	    }

	    onTime = true;
	    if (fill)
		bufferGraphics.fillRect(0, 0, width, height);
	    repaintBuffer();
	    throttle(1000 / 8);
	}
	if (mode == 1) {
	    bufferGraphics.setColor(red, green, blue);
	    // Mode 1 draws a 1-pixel grid in four passes shifted by one pixel each, so after the
	    // fourth every row and column has been drawn.
	    for (int step = 0; step <= 3; step++) {
		onTime = true;
		for (int pos = step; pos <= height; pos += 4)
		    bufferGraphics.drawRect(0, pos, width, 1);
		for (int pos = step; pos <= width; pos += 4)
		    bufferGraphics.drawRect(pos, 0, 1, height);
		repaintBuffer();
		throttle(1000 / 8);
	    }
	    onTime = true;
	    if (fill)
		bufferGraphics.fillRect(0, 0, width, height);
	    repaintBuffer();
	    throttle(1000 / 8);
	}
	resetFrameTimer();
    }

    public final void initTables() {
	// Seeds 17 angles about 22.5 degrees apart, rounded to whole degrees; the gaps are filled by
	// straight-line interpolation, and index 360 repeats index 0 so the last span needs no wrap.
	cosTable[0] = 128;
	cosTable[22] = 117;
	cosTable[45] = 89;
	cosTable[68] = 47;
	cosTable[90] = 0;
	cosTable[112] = -47;
	cosTable[135] = -89;
	cosTable[158] = -117;
	cosTable[180] = -128;
	cosTable[202] = -117;
	cosTable[225] = -89;
	cosTable[248] = -47;
	cosTable[270] = 0;
	cosTable[292] = 47;
	cosTable[315] = 89;
	cosTable[338] = 117;
	cosTable[360] = 128;
	sinTable[0] = 0;
	sinTable[22] = 47;
	sinTable[45] = 89;
	sinTable[68] = 117;
	sinTable[90] = 128;
	sinTable[112] = 117;
	sinTable[135] = 89;
	sinTable[158] = 47;
	sinTable[180] = 0;
	sinTable[202] = -47;
	sinTable[225] = -89;
	sinTable[248] = -117;
	sinTable[270] = -128;
	sinTable[292] = -117;
	sinTable[315] = -89;
	sinTable[338] = -47;
	sinTable[360] = 0;
	interpolateTables(0, 22);
	interpolateTables(22, 45);
	interpolateTables(45, 68);
	interpolateTables(68, 90);
	interpolateTables(90, 112);
	interpolateTables(112, 135);
	interpolateTables(135, 158);
	interpolateTables(158, 180);
	interpolateTables(180, 202);
	interpolateTables(202, 225);
	interpolateTables(225, 248);
	interpolateTables(248, 270);
	interpolateTables(270, 292);
	interpolateTables(292, 315);
	interpolateTables(315, 338);
	interpolateTables(338, 360);
    }

    public final int getResourceSize(String name) {
	// Counts bytes by reading the resource to its end in 4 KB chunks; any exception in the reading
	// loop returns -1.
	DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
	int size = 0;
	byte[] chunk = new byte[4096];
	try {
	    int count;
	    while ((count = stream.read(chunk)) > 0)
		size += count;
	    stream.close();
	    stream = null;
	    return size;
	} catch (Exception e) {
	    try {
		stream.close();
	    } catch (Exception exc) {
	    }
	    return -1;
	}
    }

    public final void interpolateTables(int from, int to) {
	int cos1 = cosTable[from];
	int cos2 = cosTable[to];
	int sin1 = sinTable[from];
	int sin2 = sinTable[to];
	int span = to - from;
	for (int k = from + 1; k < to; k++) {
	    // Example: cosine from 0 to 22 at k = 11 gives 128 + (-11 * 11) / 22 = 128 - 5 = 123, as
	    // integer division truncates toward zero.
	    cosTable[k] = cos1 + (cos2 - cos1) * (k - from) / span;
	    sinTable[k] = sin1 + (sin2 - sin1) * (k - from) / span;
	}

    }

    public final boolean handleKeyInput(int key) {
	// Key -7 deletes the last character and clears lastKeyTime, so the next press starts a new
	// letter instead of changing the one before.
	if (key == -7) {
	    int length;
	    if ((length = inputText.length()) > 0) {
		inputText = inputText.substring(0, length - 1);
		game.inputLength--;
	    }
	    lastKeyTime = -1;
	} else {
	    // -6 returns true to tell the caller input is finished; every other path returns false.
	    if (key == -6)
		return true;

	    int index = 0;
	    boolean found = false;
	    for (; index < keyCodes.length && !found; index++)
		if (keyCodes[index] == key)
		    found = true;

	    if (!found) {
		System.out.println("tasto sconosciuto");
		return false;
	    }
	    // The loop's increment runs once more after the match, so the index is stepped back to the
	    // matching key.
	    index--;
	    keyIndex = index;
	    // numericMode other than 0 appends the key's digit directly, without the multi-tap timer
	    // or counting in game.inputLength.
	    if (numericMode == 0) {
		boolean resetCounter = false;
		if (System.currentTimeMillis() - lastKeyTime > multiTapTimeout)
		    lastKeyTime = -1;
		// Pressing the same key again within multiTapTimeout cycles its letters in place: key 2
		// pressed twice gives a then b, replacing the last character; a fourth press gives 2 and a
		// fifth wraps to a.
		if (lastKeyTime != -1 && keyIndex == lastKeyIndex) {
		    int length = keyChars[keyIndex].length;
		    charIndex = (charIndex + 1) % length;
		} else {
		    charIndex = 0;
		    resetCounter = true;
		}
		if (resetCounter) {
		    // A new letter is refused once game.inputLength reaches game.maxInputLength;
		    // lastKeyTime and lastKeyIndex are then left unchanged.
		    if (game.inputLength == game.maxInputLength)
			return false;
		    else {
			inputText = inputText + keyChars[keyIndex][charIndex];
			game.inputLength++;
		    }
		} else {
		    int length = inputText.length();
		    inputText = inputText.substring(0, length - 1) + keyChars[keyIndex][charIndex];
		}
		lastKeyTime = System.currentTimeMillis();
	    } else
		inputText = inputText + keyDigits[keyIndex];
	}
	lastKeyIndex = keyIndex;
	return false;
    }

    public final int pollKeys() {
	// Later checks overwrite earlier ones, so when several keys are held the last in this list
	// wins; -4500 means none was held.
	int key = -4500;
	if (isKeyDown(Canvas.KEY_NUM0))
	    key = Canvas.KEY_NUM0;
	if (isKeyDown(Canvas.KEY_NUM1))
	    key = Canvas.KEY_NUM1;
	if (isKeyDown(Canvas.KEY_NUM2))
	    key = Canvas.KEY_NUM2;
	if (isKeyDown(Canvas.KEY_NUM3))
	    key = Canvas.KEY_NUM3;
	if (isKeyDown(Canvas.KEY_NUM4))
	    key = Canvas.KEY_NUM4;
	if (isKeyDown(Canvas.KEY_NUM5))
	    key = Canvas.KEY_NUM5;
	if (isKeyDown(Canvas.KEY_NUM6))
	    key = Canvas.KEY_NUM6;
	if (isKeyDown(Canvas.KEY_NUM7))
	    key = Canvas.KEY_NUM7;
	if (isKeyDown(Canvas.KEY_NUM8))
	    key = Canvas.KEY_NUM8;
	if (isKeyDown(Canvas.KEY_NUM9))
	    key = Canvas.KEY_NUM9;
	if (isKeyDown(-6))
	    key = -6;
	if (isKeyDown(-7))
	    key = -7;
	if (isKeyDown(Canvas.KEY_STAR))
	    key = Canvas.KEY_STAR;
	if (isKeyDown(Canvas.KEY_POUND))
	    key = Canvas.KEY_POUND;
	// Clearing every flag means a key still held is reported again only after a new keyPressed
	// event.
	clearKeys();
	return key;
    }

    public final void drawTitle(Graphics graphics) {
	graphics.setColor(0xffffff);
	graphics.setClip(0, 0, width, height);
	graphics.fillRect(0, 0, width, height);
	graphics.setColor(0x000000);
	// Shows the two texts stored just after the tutorial texts, the second one font height plus 4
	// pixels lower.
	graphics.drawString(game.texts[game.tutorialTextBase + game.tutorialTextCount], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
	graphics.drawString(game.texts[game.tutorialTextBase + game.tutorialTextCount + 1], centerX, centerY + game.textRenderer.fontHeights[game.textRenderer.nFont] + 4, Graphics.TOP | Graphics.HCENTER);
    }

    public final void markFinished() {
	finished = true;
    }

    public final void finishIfDone() {
	if (finished)
	    game.waitForStart();
    }

    public final void paint(Graphics graphics) {
	game.textRenderer.graphics = graphics;
	// Each paint gets its Graphics with the default font, so the renderer's font is set on it again.
	game.textRenderer.setFont(game.textRenderer.nFont);
	// Translating first lets everything below draw in buffer coordinates while the buffer sits
	// centered on the screen.
	graphics.translate(offsetX, offsetY);
	graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	// Once finished, the title overlay replaces all state drawing and the tip.
	if (finished) {
	    drawTitle(graphics);
	    return;
	}
	int y = centerY - game.itemGap;
	if (game.currentState == game.stateLevelIntro) {

	    game.drawDotGrid(graphics);
	    game.drawLevelTitle(graphics);

	} else if (game.currentState == game.stateCarSelect) {

	    game.drawDotGrid(graphics);
	    game.drawCarSelect(graphics);

	} else if (game.currentState == game.stateMenu) {

	    game.drawDotGrid(graphics);
	    game.drawMenu(graphics);
	    // The tip is placed above the menu item two positions after the selection, wrapping past
	    // the end of the menu.
	    int itemIndex = (game.menuSelection[game.currentMenu] + 2) % game.menuItemCounts[game.currentMenu];
	    y = game.menuItemY[game.currentMenu][itemIndex] - game.itemGap;

	} else if (game.currentState == game.stateText) {

	    game.drawDotGrid(graphics);
	    game.drawScrollingText(graphics);
	    y = game.scrollY + game.scrollTop - game.itemGap;

	} else if (game.currentState == game.trackSelectScreen) {

	    game.drawDotGrid(graphics);
	    game.drawTrackSelect(graphics);
	    y = game.scrollY + game.scrollTop - game.itemGap;

	} else if (game.currentState == game.stateGame) {

	    if (game.inCountdown)
		game.drawStartLights(graphics);
	    y = centerY - 3 * game.itemGap;

	} else if (game.currentState == game.stateTutorial) {

	    y = centerY - 3 * game.itemGap;
	    game.drawSoftKeyLabels(graphics);

	} else if (game.currentState == game.stateRace) {

	    game.drawNeedle(graphics);
	    game.carSet.draw(graphics);

	    if (game.promptVisible)
		game.drawSoftKeyLabels(graphics);

	    y = centerY - 3 * game.itemGap;

	} else if (game.currentState == game.stateIntro) {

	    game.drawIntroDots(graphics);

	} else if (game.currentState == game.stateHighScores) {

	    game.drawHighScores(graphics);
	} else if (game.currentState == game.stateNameEntry) {

	    game.drawNameEntry(graphics);
	} else if (game.currentState == game.stateResults) {

	    game.drawDotGrid(graphics);
	    game.drawStats(graphics);
	} else if (game.currentState == game.stateLoading) {

	    game.drawDotGrid(graphics);
	    game.drawLoadingScreen(graphics);
	}
	// The level choice draws its own tip box.
	if (game.promptVisible && game.currentState != game.trackSelectScreen)
	    game.drawTip(graphics, y);

    }

    public final void createBuffer(int width, int height) {
	// Requested sizes are clamped to the canvas size.
	if (width > super.getWidth())
	    this.width = super.getWidth();
	else
	    this.width = width;
	if (height > super.getHeight())
	    this.height = super.getHeight();
	else
	    this.height = height;
	buffer = null;
	buffer = Image.createImage(this.width, this.height);
	bufferGraphics = buffer.getGraphics();
	centerX = this.width >> 1;
	centerY = this.height >> 1;
	// Subtraction binds tighter than the shift, so this is half the unused width; a 176-pixel
	// canvas with a 128-pixel buffer gives 24.
	offsetX = super.getWidth() - this.width >> 1;
	offsetY = super.getHeight() - this.height >> 1;
    }

    public final void showNotify() {
	return;
    }

    public final void hideNotify() {
	// Hiding marks the canvas finished, so the next paint shows the title overlay and finishIfDone
	// hands control back to game.waitForStart.
	markFinished();
	game.notifyPaused();
    }

    public final void keyPressed(int key) {
	// keyEvent lets waitForKey end its wait early.
	keyEvent = true;

	// The state arrays hold 100 entries, so codes above 99 or below -99 are not kept.
	gameActionDown[getGameAction(key)] = true;

	if (key > 99 || key < -99)
	    return;
	if (key >= 0)
	    keyDown[key] = true;
	else
	    keyDownNeg[-key] = true;
    }

    public final void keyReleased(int key) {
	gameActionDown[getGameAction(key)] = false;

	if (key > 99 || key < -99)
	    return;
	if (key >= 0)
	    keyDown[key] = false;
	else
	    keyDownNeg[-key] = false;
    }

    public final void sleep(int ms) {
	waitForKey(ms, false);
    }

    public final void waitForKey(int ms, boolean flag) {
	boolean done = false;

	keyEvent = false;

	long start = System.currentTimeMillis();
	// Busy-waits up to ms milliseconds, returning as soon as a key press is seen after the wait
	// began; done is read from keyEvent after each pass.
	for (; System.currentTimeMillis() - start <= ms; done = keyEvent)
	    if (done)
		return;

    }

    public final void clearBuffer() {
	// The clip is reset first so the fill covers the whole buffer whatever clip earlier drawing
	// left.
	bufferGraphics.setClip(0, 0, width, height);
	bufferGraphics.setColor(0);
	bufferGraphics.fillRect(0, 0, width, height);
    }

    public final boolean isKeyDown(int key) {
	// Codes outside -99 to 99 index past the arrays, so callers pass only codes keyPressed can
	// store.
	if (key >= 0)
	    return keyDown[key];
	else
	    return keyDownNeg[-key];
    }

    public final void releaseKey(int key) {
	if (key >= 0)
	    keyDown[key] = false;
	else
	    keyDownNeg[-key] = false;
    }

    public final void clearKeys() {
	for (int i = 0; i < keyDown.length; i++)
	    keyDown[i] = false;

	for (int i = 0; i < keyDownNeg.length; i++)
	    keyDownNeg[i] = false;

	for (int i = 0; i < gameActionDown.length; i++)
	    gameActionDown[i] = false;

    }

    public final int sign(int value) {
	if (value > 0)
	    return 1;
	if (value < 0)
	    return -1;
	else
	    return 0;
    }

    public final int randomInt(long seed, int bound) {
	// A new Random seeded from the clock and seed is made on each call, so calls with the same
	// seed in the same millisecond return the same value.
	Random r = new Random(System.currentTimeMillis() + seed);
	return Math.abs(r.nextInt()) % bound;
    }

    public final void resetFrameTimer() {
	frameStart = System.currentTimeMillis();
	frameDebt = 0;
	onTime = true;
    }

    public final void throttle(int ms) {
	long sysReadTime = System.currentTimeMillis();
	long cycleDuration = sysReadTime - frameStart;
	// frameDebt gains the slot length minus the time the frame took since frameStart.
	frameDebt += ms - cycleDuration;
	if (frameDebt > 0) {
	    // Only an on-time frame busy-waits the debt away; the first frame after falling behind
	    // skips the wait and sets onTime again. Example: ms 125 and a 100 ms frame leave 25 ms to
	    // wait.
	    if (onTime) {
		long idle = 0;

		while (frameDebt - idle > 0)
		    idle = System.currentTimeMillis() - sysReadTime;

		frameDebt -= idle;
	    }
	    onTime = true;
	} else {
	    onTime = false;
	    // Falling more than eight slots behind drops the debt rather than trying to catch up.
	    if (frameDebt < -ms * 8) {
		onTime = true;
		frameDebt = 0;
	    }
	}
	frameStart = System.currentTimeMillis();
    }

    public final void repaintBuffer() {
	repaint(offsetX, offsetY, width, height);
	// serviceRepaints blocks until paint has run, so the buffer is on screen before the caller
	// goes on.
	serviceRepaints();
    }
}
