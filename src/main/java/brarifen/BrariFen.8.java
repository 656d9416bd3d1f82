package brarifen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.TextRenderer;
import unnamed.RaceCanvas;
import unnamed.SoundManager;

public class BrariFen extends MIDlet implements Runnable {

	// --- MIDlet state ---
	public Display display;
	public RaceCanvas canvas;
	public TextRenderer textRenderer;
	public SoundManager soundPlayer;
	public Thread gameThread = null;

	// --- Level configuration ---
	public int carSlots = 6;
	/**
	 * These arrays are sized from carSlots at construction; changing carSlots later does not
	 * resize them.
	 */
	public int[] levelWidths = new int[carSlots];
	public int[] counts = new int[carSlots];
	public int tileSize = 32;
	/**
	 * halfTileSize and tileShift must match tileSize: 32 is 1 << 5, and half of it is 16.
	 */
	public int halfTileSize = 16;
	public int tileShift = 5;
	public int[] colStart = new int[carSlots];
	public int[] colEnd = new int[carSlots];
	public int[] bonusValues = new int[5];
	public int currentLevel;
	public int currentSlot = -1;
	public int effectY;
	public int fixedScale = 8192;
	public int farDistance = 128;
	public int midDistance = 64;
	public int nearDistance = 32;
	public int cameraDistance = 80;
	public int cameraHeight;
	public int drawDistance = 32;

	// --- Tip timing ---
	public boolean tipShown;
	public long tipStartTime;
	/**
	 * Milliseconds a tip stays up before it is reset.
	 */
	public long tipDuration = 3000L;
	public long lastFrameTime;

	// --- Cars in the race ---
	public int[] carPosX = new int[maxCars];
	public int[] carPosY = new int[maxCars];
	public int[] carSpeed = new int[maxCars];
	public int[] carLane = new int[maxCars];
	public int heading;
	public int dangerRadius;
	public int damage;
	public boolean effectActive;
	public long effectStartTime;
	public int effectFrame;
	public int dragCoefficient = 12;
	public int angle = 100;
	public int speed;
	public int xPos;
	public int yPos;
	public int heightOffset;
	public int fadeAlpha;
	public int fadeTarget;
	public int fadeStep;
	public int[] bonusSteps = {0, 5, 10};

	// --- Menu texts ---
	public boolean tipLinesReady;
	public String[] texts = null;
	public int carCount = 8;
	public int trackNamesIndex = optionTextsIndex + optionTextsCount;
	public int carHintsIndex = helpTextsIndex + helpTextsCount;
	public int carSelectTipsIndex = carHintsIndex + carHintsCount;
	public int carSelectTipsCount = 7;
	/**
	 * Each index is the previous block's start plus its count, so the blocks sit back to back in
	 * texts; fields initialise in declaration order, so carSelectTipsCount must stay above this
	 * line or it reads 0.
	 */
	public int trackTipsIndex = carSelectTipsIndex + carSelectTipsCount;
	public int headerHeight;
	public int menuMusicId = 1;
	public int avatarHalfWidth;
	public int avatarHalfHeight;
	public int panelRed;
	public int panelGreen;
	public int panelBlue;

	// --- Car selection screen ---
	public long blinkInterval = 200L;
	public long lastBlinkTime;
	public boolean blinkOn;
	public int carViewHalfWidth;
	public int carViewHalfHeight;
	public int carViewLeft;
	public int carViewTop;
	public int carFrameCount = 16;
	public int carFrame = 0;
	public long carFrameInterval = 200L;
	public long lastCarFrameTime;
	public int selectedCar;
	public int carViewClipLeft;
	public int carViewClipTop;
	public int carViewClipRight;
	public int carViewClipBottom;

	// --- Track selection screen ---
	public int trackPreviewX;
	public boolean trackPreviewScrollRight;
	public boolean trackPreviewVisible;
	public int trackViewClipLeft;
	public int trackViewClipTop;
	public int trackViewClipRight;
	public int trackViewClipBottom;

	// --- Tip box ---
	public int tipClipLeft;
	public int tipClipRight;
	public int tipClipTop;
	public int tipClipBottom;
	public int tipFace;
	public int tipTextIndex;
	public String[] tipLines = new String[10];
	public int tipLineCount;
	public int selectedTrack;
	/**
	 * One preview per track, carSlots - 1 in all; previewOriginX and previewOriginY need as many
	 * entries.
	 */
	public Image[] trackPreviews = new Image[carSlots - 1];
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
	public boolean carChoiceFixed;
	public int carSelectScreen = 4;
	public int trackSelectScreen = 6;

	public final void loadCarSelectImages() {
		advanceLoading(10);
		textRenderer.loadImage(25, "/wf_screen.png");
		advanceLoading(5);
		if (!carChoiceFixed) {
			textRenderer.loadImage(26, "/car_0_wf.png");
			advanceLoading(5);
			textRenderer.loadImage(27, "/car_1_wf.png");
			advanceLoading(5);
			textRenderer.loadImage(28, "/car_2_wf.png");
			advanceLoading(5);
			textRenderer.loadImage(29, "/car_3_wf.png");
			// Sizes come from car_1 for all four models: one eighth of its width, so a 256-pixel
			// wide image gives 32.
			carViewHalfWidth = textRenderer.imageWidth(27) >> 3;
			carViewHalfHeight = textRenderer.imageHeight(27) >> 3;
		} else {
			int model = wireframeIndex(selectedCar);
			// Slot 26 + model is the same slot the other branch uses for this model.
			textRenderer.loadImage(26 + model, new StringBuffer().append("/car_").append(model).append("_wf.png").toString());
			advanceLoading(5);
			carViewHalfWidth = textRenderer.imageWidth(26 + model) >> 3;
			carViewHalfHeight = textRenderer.imageHeight(26 + model) >> 3;
		}
		carViewLeft = canvas.centerX - carViewHalfWidth;
		carViewTop = headerHeight + 15;
		advanceLoading(5);
	}

	public final void reloadCarSelect() {
		beginLoading();
		loadCarSelectImages();
		endLoading(carSelectScreen);
	}

	public final void releaseCarSelectImages() {
		for (int index = 25; index <= 29; index++) {
			textRenderer.images[index] = null;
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

	// Shrinks the car view towards the screen centre; true once fully closed.
	public final boolean closeCarView() {
		boolean done = true;
		if (carViewClipLeft < canvas.centerX) {
			carViewClipLeft += 8;
			done = false;
		} else {
			carViewClipLeft = canvas.centerX;
		}
		if (carViewClipTop < canvas.centerY) {
			carViewClipTop += 8;
			done = false;
		} else {
			carViewClipTop = canvas.centerY;
		}
		if (carViewClipRight > canvas.centerX) {
			carViewClipRight -= 8;
			done = false;
		} else {
			carViewClipRight = canvas.centerX;
		}
		if (carViewClipBottom > canvas.centerY) {
			carViewClipBottom -= 8;
			done = false;
		} else {
			carViewClipBottom = canvas.centerY;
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
		for (int index = trackNamesIndex + 1; index < trackNamesIndex + carSlots - 1; index++) {
			int width;
			if ((width = textRenderer.stringWidth(texts[index])) > panelWidth) {
				panelWidth = width;
			}
		}
		// Six pixels of padding beyond the widest of the carSlots - 1 track names.
		panelWidth += 6;
		int halfWidth = panelWidth >> 1;
		int textHeight;
		int panelHeight;
		int halfHeight = (panelHeight = (textHeight = textRenderer.fontHeight * 2 + 3) + 8) >> 1;
		int left = canvas.centerX - halfWidth;
		// Shift binds looser than addition, so this is the midpoint between the preview window's
		// bottom edge (centerY + tileSize) and screenHeight - textHeight, minus half the panel
		// height.
		int top = (canvas.screenHeight - textHeight + canvas.centerY + tileSize >> 1) - halfHeight;
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		// Vertical gradient from the panel colour towards (61, 61, 60)
		int redStep = 1024 * (61 - this.panelRed) / panelHeight >> 10;
		int greenStep = 1024 * (61 - this.panelGreen) / panelHeight >> 10;
		int blueStep = 1024 * (60 - this.panelBlue) / panelHeight >> 10;
		int red = this.panelRed;
		int green = this.panelGreen;
		int blue = this.panelBlue;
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
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		// selectedTrack runs from 1 to carSlots - 1, so names and previews are read at
		// selectedTrack - 1.
		textRenderer.drawString(texts[trackNamesIndex + selectedTrack - 1], canvas.centerX, top + halfHeight, 3);
		int leftArrowX = canvas.centerX - halfWidth - 3;
		int rightArrowX = canvas.centerX + halfWidth + 5;
		textRenderer.graphics = g;
		if (selectedTrack > 1) {
			textRenderer.drawImage(22, leftArrowX, top + halfHeight, 10);
		}
		if (selectedTrack < carSlots - 1) {
			textRenderer.drawImage(22, rightArrowX, top + halfHeight, 262);
		}
		drawText(g, texts[13], canvas.centerX, 5, true);
		drawHeader(g, texts[13], 5);
		if (trackPreviewVisible) {
			// Intersecting with the full window hides the overshoot left by the 8- and 6-pixel
			// steps of openTrackView and closeTrackView.
			int clipLeft = Math.max(canvas.centerX - 2 * tileSize, trackViewClipLeft);
			int clipTop = Math.max(canvas.centerY - 2 * tileSize, trackViewClipTop);
			g.setClip(clipLeft, clipTop, Math.min(canvas.centerX + 2 * tileSize, trackViewClipRight) - clipLeft, Math.min(canvas.centerY + tileSize, trackViewClipBottom) - clipTop);
			g.drawImage(trackPreviews[selectedTrack - 1], trackPreviewX, canvas.centerY - 2 * tileSize, 20);
		}
		drawTipPanel(g, canvas.centerY - 2 * tileSize - 3);
		drawSoftKeys(g);
	}

	public final void resetTip() {
		tipClipLeft = tipClipRight = avatarHalfWidth;
		tipClipTop = tipClipBottom = avatarHalfHeight;
		tipLinesReady = false;
		tipShown = false;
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
		textRenderer.drawImage(3, 1 - tipFace * frameWidth, y, 20);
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
			g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
			g.setColor(16777215);
			int lineHeight = textRenderer.fontHeight + 3;
			int boxLeft = 1 + frameWidth + 5;
			// The one-line text width plus 4, capped so the box stops 20 pixels before the right
			// screen edge.
			int boxWidth = Math.min(canvas.screenWidth - 20 - boxLeft, 4 + textRenderer.stringWidth(texts[tipTextIndex]));
			if (!tipLinesReady) {
				// Wrapping runs once per tip; resetTip clears tipLinesReady so the next tip is
				// wrapped again.
				wrapTipText(boxWidth);
			}
			textRenderer.drawImage(4, boxLeft + 1, y + lineHeight, 20);
			// The box grows upward from y, two lineHeights per line, and always ends at y +
			// lineHeight; with two lines it spans y - 3 * lineHeight to y + lineHeight and the
			// lines centre at y - 2 * lineHeight and y.
			g.fillRect(boxLeft, y - (2 * tipLineCount - 1) * lineHeight, boxWidth, 2 * tipLineCount * lineHeight);
			int previousFont = textRenderer.font;
			textRenderer.setFont(1);
			for (int line = 0; line < tipLineCount; line++) {
				textRenderer.drawString(tipLines[line], boxLeft + (boxWidth >> 1), y - (2 * (tipLineCount - line) - 2) * lineHeight, 3);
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
		beginLoading();
		// Each level is loaded, drawn into its own image and unloaded before the next, so only one
		// is held at a time; currentLevel is 1-based.
		for (int track = 0; track < carSlots - 1; track++) {
			currentLevel = track + 1;
			loadLevel();
			trackPreviews[track] = Image.createImage(previewColumns * tileSize, previewRows * tileSize);
			Graphics graphics = trackPreviews[track].getGraphics();
			canvas.cameraX = previewOriginX[track] * tileSize;
			canvas.cameraY = previewOriginY[track] * tileSize;
			updateView();
			renderScene(graphics, drawDistance, false, false);
			unloadLevel();
			// With five tracks each one adds 20 to the progress.
			advanceLoading(100 / (carSlots - 1));
		}
		endLoading(trackSelectScreen);
	}

	public final void releaseTrackPreviews() {
		for (int track = 0; track < carSlots - 1; track++) {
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
		resetMenuAnimation();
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
			updateAnimations(System.currentTimeMillis());
			if (viewOpen && !blinking) {
				scrollTrackPreview(previewColumns);
			}
			int previousTrack = this.selectedTrack;
			if (viewOpen) {
				// Clearing the flag makes one press move the selection by exactly one.
				if (canvas.gameActionDown[5]) {
					canvas.gameActionDown[5] = false;
					if (this.selectedTrack < carSlots - 1) {
						this.selectedTrack++;
						centerTrackPreview(previewColumns);
					}
				} else if (canvas.gameActionDown[2]) {
					canvas.gameActionDown[2] = false;
					if (this.selectedTrack > 1) {
						this.selectedTrack--;
						centerTrackPreview(previewColumns);
					}
				} else if (!canvas.gameActionDown[8] && !isLeftSoftKeyHeld() || !viewOpen) {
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
					// before startGame.
					canvas.clearKeys();
					tipShown = false;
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
						stopMusic();
						canvas.sleep(1000);
						startGame();
					}
					finished = true;
				}
			}
			// A tip shows on the first pass with the window open and again whenever the track
			// changes.
			if (previousTrack != this.selectedTrack || viewOpen && !tipStarted) {
				tipStarted = true;
				resetTip();
				showTip(1, trackTipsIndex, this.selectedTrack - 1);
			}
			if (tipShown && System.currentTimeMillis() - tipStartTime > tipDuration) {
				resetTip();
			}
			// The last pass draws nothing, so no frame of this screen follows leaving it.
			if (!finished) {
				canvas.redrawFrame();
			}
			canvas.throttle(100);
		}
		tipShown = false;
		// Previews are freed whether the screen was confirmed or left.
		releaseTrackPreviews();
		return confirmed;
	}

	// Runs the car selection screen, followed by the track selection.
	public final void runCarSelect() {
		boolean confirmed = false;
		beginLoading();
		// Menu images are dropped before these load, so both sets are never held at once.
		releaseMenuImages();
		loadCarSelectImages();
		endLoading(carSelectScreen);
		if (!carChoiceFixed) {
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
		resetMenuAnimation();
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
				showTip(1, carSelectTipsIndex, 0);
			}
			int previousCar = this.selectedCar;
			long now;
			if ((now = System.currentTimeMillis()) - lastCarFrameTime > carFrameInterval) {
				// 16 frames at 200 ms give a full cycle every 3.2 seconds.
				carFrame = (carFrame + 1) % carFrameCount;
				lastCarFrameTime = now;
			}
			if (now - lastBlinkTime > blinkInterval) {
				blinkOn = !blinkOn;
				lastBlinkTime = now;
			}
			if (canvas.gameActionDown[2] && viewOpen) {
				canvas.gameActionDown[2] = false;
				if (this.selectedCar > 0 && !carChoiceFixed) {
					this.selectedCar--;
					// Restarting the blink timer delays the next toggle by a full interval after a
					// change.
					lastBlinkTime = now;
				}
			} else if (canvas.gameActionDown[5] && viewOpen) {
				canvas.gameActionDown[5] = false;
				if (this.selectedCar < carCount - 1 && !carChoiceFixed) {
					this.selectedCar++;
					lastBlinkTime = now;
				}
			} else if (!canvas.gameActionDown[8] && !isLeftSoftKeyHeld() || !viewOpen) {
				if (isRightSoftKeyHeld() && viewOpen) {
					canvas.clearKeys();
					if (!carChoiceFixed) {
						closing = true;
						tipShown = false;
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
				confirmed = !carChoiceFixed;
				blinking = true;
				resetTip();
				if (!carChoiceFixed) {
					// Entry carSelectTipsCount - 1 is the confirm tip.
					showTip(1, carSelectTipsIndex, carSelectTipsCount - 1);
				} else {
					showTip(1, carHintsIndex, 3);
				}
			}
			if (this.selectedCar != previousCar) {
				// Occasionally show a random tip when the car changes
				int tip = textRenderer.nextRandom(carSelectTipsCount - 2);
				if (tip == textRenderer.nextRandom(carSelectTipsCount - 2)) {
					resetTip();
					showTip(1, carSelectTipsIndex + 1, tip);
				}
			}
			if (closing) {
				closing = !(slidingOut = closeCarView());
			} else if (slidingOut) {
				frameSlideX -= 15;
				if (frameSlideX < hiddenX) {
					slidingOut = false;
					if (confirmed) {
						tipShown = false;
						releaseCarSelectImages();
						stopMusic();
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
			updateAnimations(now);
			if (tipShown && System.currentTimeMillis() - tipStartTime > this.tipDuration) {
				resetTip();
			}
			if (!finished) {
				canvas.redrawFrame();
			}
			canvas.throttle(100);
		}
		// With a fixed car the confirmed branch never ran, so the music stops here.
		if (carChoiceFixed) {
			stopMusic();
			tipShown = false;
		}
		releaseCarSelectImages();
	}
}
