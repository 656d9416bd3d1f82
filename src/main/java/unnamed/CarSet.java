package unnamed;

import javax.microedition.lcdui.Graphics;

import brarifen.BrariFen;

public final class CarSet {
    /**
     * pieceCount and debrisCount size every array below, so changing them here resizes all of them.
     */
    public int pieceCount = 8;
    public int debrisCount = 6;
    public CellGrid pieces[] = new CellGrid[pieceCount];
    public FallingSprite debris[] = new FallingSprite[debrisCount];
    public TextRenderer images;
    public int originX;
    public int originY;
    public int baseY;
    public int pieceOffsets[][] = new int[pieceCount][2];
    public int pieceImageIds[] = new int[pieceCount];
    public int debrisImageIds[] = new int[debrisCount];
    public int debrisLimits[][] = new int[debrisCount][2];
    public int debrisGravity = 5;
    public int debrisBounce = 25;

    /**
     * Drops the sprite references so the images can be collected, then asks for a collection.
     */
    public final void releaseImages() {
	for (int i = 0; i < pieceCount; i++)
	    images.spriteGfx[pieceImageIds[i]] = null;

	for (int i = 0; i < debrisCount; i++)
	    images.spriteGfx[debrisImageIds[i]] = null;

	System.gc();
    }

    public CarSet(BrariFen game, TextRenderer images, int startX, int startY, int variant, int targetX, int targetY, int pieceOffsets[][], int pieceImageIds[], int debrisImageIds[],
	    int baseY, int pieceCols[], int pieceRows[], byte workBuffer[]) {
	this.images = images;
	originX = startX;
	originY = startY;
	this.baseY = baseY;
	for (int idx = 0; idx < pieceCount; idx++) {
	    for (int j = 0; j < 2; j++)
		this.pieceOffsets[idx][j] = pieceOffsets[idx][j];

	    this.pieceImageIds[idx] = pieceImageIds[idx];
	    images.loadSprite(pieceImageIds[idx], new StringBuffer().append("/car_").append(variant).append("_d_").append(idx).append(".png").toString(), workBuffer, 1);
	    // A missing variant image falls back to variant 1.
	    if (images.spriteGfx[pieceImageIds[idx]] == null) {
		images.loadSprite(pieceImageIds[idx], new StringBuffer().append("/car_1_d_").append(idx).append(".png").toString(), workBuffer, 1);
	    }

	    game.advanceLoading(3);
	    // Pieces 2 and 3 cut with their columns in reverse order.
	    boolean flip = idx == 2 || idx == 3;
	    pieces[idx] = new CellGrid(images, pieceImageIds[idx], startX + pieceOffsets[idx][0], startY + pieceOffsets[idx][1], targetX, targetY, flip, false);
	    pieces[idx].setCols(pieceCols[idx]);
	    pieces[idx].setRows(pieceRows[idx]);
	}

	for (int idx = 0; idx < debrisCount; idx++) {
	    this.debrisImageIds[idx] = debrisImageIds[idx];
	    // Already loaded debris images are kept, so debris ids shared between sets are loaded once.
	    if (images.spriteGfx[debrisImageIds[idx]] == null) {
		images.loadSprite(debrisImageIds[idx], new StringBuffer().append("/car_").append(variant).append("_u_").append(idx).append(".png").toString());
		if (images.spriteGfx[debrisImageIds[idx]] == null) {
		    images.loadSprite(debrisImageIds[idx], new StringBuffer().append("/car_1_u_").append(idx).append(".png").toString());
		}
	    }
	}
    }

    public final void resetPieces() {
	for (int i = 0; i < pieceCount; i++) {
	    pieces[i].originX = originX + pieceOffsets[i][0];
	    pieces[i].originY = originY + pieceOffsets[i][1];
	    pieces[i].colShift = 0;
	    pieces[i].rowShift = 0;
	}
    }

    public final void moveOrigin(int newX, int newY) {
	int dx = newX - originX;
	int dy = newY - originY;
	originX = newX;
	originY = newY;
	for (int i = 0; i < pieceCount; i++) {
	    pieces[i].originX += dx;
	    pieces[i].originY += dy;
	}

	for (int i = 0; i < debrisCount; i++) {
	    debris[i].x += dx;
	    debris[i].y += dy;
	}
    }

    public final void addDebris(int index, int pieceIndex, int offX, int offY, int percent, int pathX, int pathY, int limitX, int limitY, int frameCount, int frameIndex, boolean still) {
	int startX = pieces[pieceIndex].columnX(pathX) + offX;
	int startY = pieces[pieceIndex].rowY(pathY) + offY;
	// The first two debris sprites start resting on the ground line.
	if (index < 2)
	    startY = baseY - images.getSpriteHeight(debrisImageIds[index]);
	// direction is the horizontal speed per step, 0 to 10 for percent 0 to 100; e.g. 45 gives 4.
	int direction = 10 * percent / 100;
	if (still)
	    direction = 0;
	debris[index] = new FallingSprite(images, debrisImageIds[index], startX, startY, debrisGravity, debrisBounce, direction, frameCount, baseY, pieces[pieceIndex], pathX, pathY, frameIndex);
	debrisLimits[index][0] = limitX;
	debrisLimits[index][1] = limitY;
    }

    public final void update(int percent, int delta, int step) {
	for (int i = 0; i < pieceCount; i++)
	    pieces[i].shiftColumn(percent, delta);

	layoutPieces(step);
	// Each debris sprite follows its piece until that piece's spread reaches limitX percent, then
	// falls on its own; addDebris must have filled every slot first.
	for (int i = 0; i < debrisCount; i++)
	    if (debris[i].path.getProgress() < debrisLimits[i][0])
		debris[i].applyPath();
	    else
		debris[i].step(1);

    }

    public final void layoutPieces(int offset) {
	// Chains from piece 7 inward so each piece starts just right of the one it depends on; the
	// order matters because each reads a piece already placed.
	pieces[7].updateOriginX(offset);
	pieces[6].updateOriginX(pieces[7].columnX(0) + 1);
	pieces[5].updateOriginX(pieces[6].columnX(0) + 1);
	pieces[4].updateOriginX(pieces[6].columnX(0) + 1);
	pieces[2].updateOriginX(pieces[4].columnX(0) + 1);
	pieces[3].updateOriginX(pieces[5].columnX(0) + 1);
	pieces[0].updateOriginX(pieces[2].columnX(0) + 1);
	pieces[1].updateOriginX(pieces[3].columnX(0) + 1);
    }

    public final void draw(Graphics graphics) {
	// Drawn back to front so lower-index pieces overlap higher ones.
	for (int i = pieceCount - 1; i >= 0; i--)
	    pieces[i].draw(graphics);

	for (int i = 0; i < debrisCount; i++)
	    debris[i].draw(graphics);

    }

}
