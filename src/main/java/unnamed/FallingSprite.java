/*
 * Moves one frame of a horizontal sprite strip either locked to a CellGrid cell or along repeating
 * parabolic hops that rest on groundY. captureOffsets records the distance from the followed cell
 * so applyPath can keep it while the cell moves; step instead moves the sprite on its own and
 * bounce restarts each hop on landing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FallingSprite {
    public int gravity;
    public int bounceVelocity;
    public int bounceFactor;
    public int bounceDivisor = 100;
    public int direction;
    public int x;
    public int y;
    public int startX;
    public int frameWidth;
    public int frameHeight;
    public int groundY;
    public int imageId;
    public int frameCount;
    public int frameIndex;
    public TextRenderer bank = null;
    public CellGrid path = null;
    public int pathIndexX;
    public int pathIndexY;
    public int offsetX;
    public int offsetY;

    public FallingSprite(TextRenderer bank, int imageId, int startX, int y, int gravity, int bounceFactor, int direction, int frameCount, int groundY, CellGrid path, int pathIndexX, int pathIndexY,
	    int frameIndex) {
	this.bank = bank;
	this.imageId = imageId;
	this.startX = startX;
	x = startX;
	this.y = y;
	this.gravity = gravity;
	this.frameCount = frameCount;
	this.bounceFactor = bounceFactor;
	this.direction = direction;
	this.groundY = groundY;
	this.path = path;
	this.pathIndexX = pathIndexX;
	this.pathIndexY = pathIndexY;
	frameWidth = bank.getSpriteWidth(imageId) / frameCount;
	frameHeight = bank.getSpriteHeight(imageId);
	this.frameIndex = frameIndex;
	// Direction 0 leaves bounceVelocity at zero, and step then moves the sprite nowhere.
	if (direction > 0)
	    bounceVelocity = -2 * gravity * bounceFactor;
	else if (direction < 0)
	    bounceVelocity = 2 * gravity * bounceFactor;
	captureOffsets();
    }

    public final void captureOffsets() {
	offsetX = x - path.columnX(pathIndexX);
	offsetY = y - path.rowY(pathIndexY);
    }

    public final void applyPath() {
	x = path.columnX(pathIndexX) + offsetX;
	y = path.rowY(pathIndexY) + offsetY;
    }

    public final void step(int steps) {
	x += steps * direction;
	// Example: gravity 5, bounceFactor 25 and direction 2 give bounceVelocity -250; the first step
	// adds (20 - 250) * 2 / 100 = -4, so the sprite rises, turning to fall once x is 25 past
	// startX.
	y += steps * ((2 * gravity * (x - startX) + bounceVelocity) * direction) / bounceDivisor;
	if (frameCount > 1)
	    frameIndex++;

	if (y + frameHeight >= groundY)
	    bounce(steps);

    }

    public final void bounce(int steps) {
	y = groundY - frameHeight;
	// Restarting the arc from the landing x with the full bounceVelocity repeats a hop of the same
	// height.
	startX = x;
	if (steps * direction > 0)
	    bounceVelocity = -2 * gravity * bounceFactor;
	else if (steps * direction < 0)
	    bounceVelocity = 2 * gravity * bounceFactor;
    }

    public final void draw(Graphics graphics) {
	bank.graphics = graphics;
	graphics.setClip(x, y, frameWidth, frameHeight);
	bank.drawSprite(imageId, x - frameIndex * frameWidth, y, Graphics.TOP | Graphics.LEFT);
    }

}
