package unnamed;

import javax.microedition.lcdui.Graphics;

import brarifen.BrariFen;

public final class CarSet {
    /**
     * carCount and trafficCount size every array below, so changing them here resizes all of them.
     */
    public int carCount = 8;
    public int trafficCount = 6;
    public CellGrid cars[] = new CellGrid[carCount];
    public FallingSprite obstacles[] = new FallingSprite[trafficCount];
    public TextRenderer images;
    public int originX;
    public int originY;
    public int baseY;
    public int carOffsets[][] = new int[carCount][2];
    public int carImageIds[] = new int[carCount];
    public int obstacleImageIds[] = new int[trafficCount];
    public int obstacleLimits[][] = new int[trafficCount][2];
    public int obstacleWidth = 5;
    public int obstacleHeight = 25;

    /**
     * Drops the sprite references so the images can be collected, then asks for a collection.
     */
    public final void releaseImages() {
	for (int i = 0; i < carCount; i++)
	    images.spriteGfx[carImageIds[i]] = null;

	for (int i = 0; i < trafficCount; i++)
	    images.spriteGfx[obstacleImageIds[i]] = null;

	System.gc();
    }

    public CarSet(BrariFen game, TextRenderer images, int startX, int startY, int variant, int targetX, int targetY, int carOffsets[][], int carImageIds[], int obstacleImageIds[],
	    int baseY, int carCols[], int carRows[], byte workBuffer[]) {
	this.images = images;
	originX = startX;
	originY = startY;
	this.baseY = baseY;
	for (int idx = 0; idx < carCount; idx++) {
	    for (int j = 0; j < 2; j++)
		this.carOffsets[idx][j] = carOffsets[idx][j];

	    this.carImageIds[idx] = carImageIds[idx];
	    images.loadSprite(carImageIds[idx], new StringBuffer().append("/car_").append(variant).append("_d_").append(idx).append(".png").toString(), workBuffer, 1);
	    // A missing variant image falls back to variant 1.
	    if (images.spriteGfx[carImageIds[idx]] == null) {
		images.loadSprite(carImageIds[idx], new StringBuffer().append("/car_1_d_").append(idx).append(".png").toString(), workBuffer, 1);
	    }

	    game.advanceLoading(3);
	    // Cars 2 and 3 cut with their columns in reverse order.
	    boolean flip = idx == 2 || idx == 3;
	    boolean zero = false;
	    cars[idx] = new CellGrid(images, carImageIds[idx], startX + carOffsets[idx][0], startY + carOffsets[idx][1], targetX, targetY, flip, zero);
	    cars[idx].setCols(carCols[idx]);
	    cars[idx].setRows(carRows[idx]);
	}

	for (int idx = 0; idx < trafficCount; idx++) {
	    this.obstacleImageIds[idx] = obstacleImageIds[idx];
	    // Already loaded obstacle images are kept, so obstacle ids shared between sets are loaded
	    // once.
	    if (images.spriteGfx[obstacleImageIds[idx]] == null) {
		images.loadSprite(obstacleImageIds[idx], new StringBuffer().append("/car_").append(variant).append("_u_").append(idx).append(".png").toString());
		if (images.spriteGfx[obstacleImageIds[idx]] == null) {
		    images.loadSprite(obstacleImageIds[idx], new StringBuffer().append("/car_1_u_").append(idx).append(".png").toString());
		}
	    }
	}
    }

    public final void resetCars() {
	for (int i = 0; i < carCount; i++) {
	    cars[i].originX = originX + carOffsets[i][0];
	    cars[i].originY = originY + carOffsets[i][1];
	    cars[i].colShift = 0;
	    cars[i].rowShift = 0;
	}
    }

    public final void moveOrigin(int newX, int newY) {
	int dx = newX - originX;
	int dy = newY - originY;
	originX = newX;
	originY = newY;
	for (int i = 0; i < carCount; i++) {
	    cars[i].originX += dx;
	    cars[i].originY += dy;
	}

	for (int i = 0; i < trafficCount; i++) {
	    obstacles[i].x += dx;
	    obstacles[i].y += dy;
	}
    }

    public final void addObstacle(int index, int carIndex, int offX, int offY, int percent, int pathX, int pathY, int limitX, int limitY, int frameCount, int frameIndex, boolean still) {
	int startX = cars[carIndex].columnX(pathX) + offX;
	int startY = cars[carIndex].rowY(pathY) + offY;
	// The first two obstacles start resting on the ground line.
	if (index < 2)
	    startY = baseY - images.getSpriteHeight(obstacleImageIds[index]);
	// direction is the horizontal speed per step, 0 to 10 for percent 0 to 100; e.g. 45 gives 4.
	int direction = 10 * percent / 100;
	if (still)
	    direction = 0;
	obstacles[index] = new FallingSprite(images, obstacleImageIds[index], startX, startY, obstacleWidth, obstacleHeight, direction, frameCount, baseY, cars[carIndex], pathX, pathY, frameIndex);
	obstacleLimits[index][0] = limitX;
	obstacleLimits[index][1] = limitY;
    }

    public final void update(int percent, int delta, int step) {
	for (int i = 0; i < carCount; i++)
	    cars[i].shiftColumn(percent, delta);

	layoutCars(step);
	// Each obstacle follows its car until that car's spread reaches limitX percent, then falls on
	// its own; addObstacle must have filled every slot first.
	for (int i = 0; i < trafficCount; i++)
	    if (obstacles[i].path.getProgress() < obstacleLimits[i][0])
		obstacles[i].applyPath();
	    else
		obstacles[i].step(1);

    }

    public final void layoutCars(int offset) {
	// Chains from car 7 inward so each car starts just right of the one it depends on; the order
	// matters because each reads a car already placed.
	cars[7].updateOriginX(offset);
	cars[6].updateOriginX(cars[7].columnX(0) + 1);
	cars[5].updateOriginX(cars[6].columnX(0) + 1);
	cars[4].updateOriginX(cars[6].columnX(0) + 1);
	cars[2].updateOriginX(cars[4].columnX(0) + 1);
	cars[3].updateOriginX(cars[5].columnX(0) + 1);
	cars[0].updateOriginX(cars[2].columnX(0) + 1);
	cars[1].updateOriginX(cars[3].columnX(0) + 1);
    }

    public final void draw(Graphics graphics) {
	// Drawn back to front so lower-index cars overlap higher ones.
	for (int i = carCount - 1; i >= 0; i--)
	    cars[i].draw(graphics);

	for (int i = 0; i < trafficCount; i++)
	    obstacles[i].draw(graphics);

    }

}
