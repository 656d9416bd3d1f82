/*
 * Cuts one bank image into cols by rows cells and draws each cell through its own clip, moving
 * each cell by colShift (or rowShift) times its index distance from colPos (or rowPos). setCols
 * and setRows size the cells and derive colPos and rowPos from the target point, so imageWidth and
 * imageHeight must be read before either runs. shiftColumn grows colShift within a percent of the
 * image width, and columnX and rowY return the same shifted positions draw uses, so other objects
 * can follow a cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CellGrid {
    public int imageId;
    public int originX;
    public int originY;
    public int cols;
    public int rows;
    public int colPos;
    public int rowPos;
    public int colShift;
    public int rowShift;
    public int cellWidth;
    public int cellHeight;
    public int targetX;
    public int targetY;
    public int imageWidth;
    public int imageHeight;
    public TextRenderer bank = null;
    public int[] colIndex;
    public int[] rowIndex;
    public boolean flipCols = false;
    public boolean flipRows = false;

    public CellGrid(TextRenderer bank, int imageId, int originX, int originY, int targetX, int targetY, boolean flipCols, boolean flipRows) {
	this.bank = bank;
	this.imageId = imageId;
	this.originX = originX;
	this.originY = originY;
	this.targetX = targetX;
	this.targetY = targetY;
	this.flipCols = flipCols;
	this.flipRows = flipRows;
	imageWidth = bank.getSpriteWidth(imageId);
	imageHeight = bank.getSpriteHeight(imageId);
	setCols(1);
	setRows(1);
	colShift = 0;
	rowShift = 0;
    }

    /**
     * Moves the origin right, never left, just far enough that the right edge of the last column,
     * columnX(cols - 1) + cellWidth, reaches offset.
     */
    public final void updateOriginX(int offset) {
	int minOriginX = offset - (cols * cellWidth + (colPos - cols + 1) * colShift);
	originX = Math.max(originX, minOriginX);
    }

    public final void setTargetY(int y) {
	this.targetY = y;
	if (y > originY) {
	    // Example: originY 0, imageHeight 40, rows 4 and y 25 give 25 * 4 / 40 - 1 = 1, the row
	    // just above the one holding y.
	    rowPos = (y - originY) * rows / imageHeight - 1;
	    return;
	}
	if (y == originY) {
	    rowPos = -1;
	    return;
	}
	rowPos = -((originY - y) * rows / imageHeight + 1);
    }

    public final void setTargetX(int x) {
	this.targetX = x;
	if (x > originX) {
	    colPos = (x - originX) * cols / imageWidth - 1;
	    return;
	}
	if (x == originX) {
	    colPos = -1;
	    return;
	}
	colPos = -((originX - x) * cols / imageWidth + 1);
    }

    public final void draw(Graphics graphics) {

	for (int col = 0; col < cols; col++)
	    for (int row = 0; row < rows; row++) {
		int colIdx = colIndex[col];
		int rowIdx = rowIndex[row];
		int x = originX + colIdx * cellWidth + (colPos - colIdx) * colShift;
		int y = originY + rowIdx * cellHeight + (rowPos - rowIdx) * rowShift;
		bank.graphics = graphics;
		graphics.setClip(x, y, cellWidth, cellHeight);
		// The sprite is drawn at the cell's own offset back from x so that only the matching slice
		// shows through the clip.
		bank.drawSprite(imageId, x - colIdx * cellWidth, y - rowIdx * cellHeight, Graphics.TOP | Graphics.LEFT);
	    }
    }

    public final int columnX(int col) {
	return originX + col * cellWidth + (colPos - col) * colShift;
    }

    public final int rowY(int row) {
	return originY + row * cellHeight + (rowPos - row) * rowShift;
    }

    public final void shiftColumn(int percent, int delta) {
	// Grows colShift only while colShift * cols stays within percent of the image width; with
	// imageWidth 60, cols 3 and percent 50 it stops at 10.
	if ((colShift + delta) * cols <= percent * imageWidth / 100)
	    colShift += delta;
    }

    public final int getProgress() {
	return 100 * colShift / cellWidth;
    }

    public final void setCols(int c) {
	if (c > 0) {
	    this.cols = c;
	    cellWidth = imageWidth / c;
	    buildColumnIndex();
	    setTargetX(targetX);
	}
    }

    public final void setRows(int r) {
	if (r > 0) {
	    this.rows = r;
	    cellHeight = imageHeight / r;
	    buildRowIndex();
	    setTargetY(targetY);
	}
    }

    public final void buildColumnIndex() {
	colIndex = null;
	colIndex = new int[cols];
	// Flipping changes only the order cells are painted, since draw places each cell by its index
	// value, so it decides which overlapping cell ends on top.
	for (int i = 0; i < cols; i++)
	    if (!flipCols)
		colIndex[i] = i;
	    else
		colIndex[i] = cols - 1 - i;
    }

    public final void buildRowIndex() {
	rowIndex = null;
	rowIndex = new int[rows];
	for (int i = 0; i < rows; i++)
	    if (!flipRows)
		rowIndex[i] = i;
	    else
		rowIndex[i] = rows - 1 - i;
    }

}
