package brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each of the five levels loads through the round's own set-up with its letters, target and start. */
public class LevelTest
{
    @Test
    public void everyLevelHasFiveLettersATargetAndAStart()
    {
        BrariFen game = GameHarness.start();
        for (int level = 1; level <= 5; level++)
        {
            // The call playRound makes for the chosen level: LoadMap, findTargetBounds, pickTargets.
            game.setLevel(level, false);
            assertEquals(level, game.currentLevel);
            int w = game.levelWidths[level], h = game.levelHeights[level];
            // Cells are [x][y]; letterRows, letterCols and isInTarget take the row first.
            byte[][] items = game.mapData[level][1];
            for (int i = 0; i < 5; i++)
            {
                assertTrue(game.letterRows[i] >= 0 && game.letterRows[i] < h && game.letterCols[i] >= 0 && game.letterCols[i] < w);
                for (int j = 0; j < i; j++)
                {
                    assertFalse(game.letterRows[i] == game.letterRows[j] && game.letterCols[i] == game.letterCols[j]);
                }
            }
            for (int x = 0; x < w; x++)
            {
                for (int y = 0; y < h; y++)
                {
                    // Picking leaves no 8 behind, and a cell holds 9 exactly when it lies in the
                    // target.
                    assertNotEquals("letter marker left at " + x + "," + y, 8, items[x][y]);
                    boolean inTarget = game.isInTarget(y, x);
                    assertEquals("target cell " + x + "," + y + " of level " + level, inTarget, items[x][y] == 9);
                }
            }
            // Corner plus the half sizes gives the car's centre; the shift turns pixels into
            // tiles.
            int startX = game.getStartX() + game.carHalfLength, startY = game.getStartY() + game.carHalfWidth;
            int col = startX >> game.tileShift, row = startY >> game.tileShift;
            assertTrue(col > 0 && col < w - 1 && row > 0 && row < h - 1);
            assertFalse(game.isBlockingTile(row, col));
            if (level == 3 || level == 4)
            {
                // clampScrollY keeps canvas.scrollY in [tileSize, (h - 1) * tileSize - canvas.height],
                // and the camera holds the car's centre at canvas.scrollY + centerY.
                int top = game.tileSize + game.canvas.centerY;
                int bottom = (h - 1) * game.tileSize - game.canvas.height + game.canvas.centerY;
                // Load the map again to see every marker, before pickTargets clears the unpicked.
                game.loadMap(level == 3 ? "/highway.map" : "/town.map", 2);
                byte[][] all = game.mapData[level][1];
                for (int x = 0; x < w; x++)
                {
                    for (int y = 0; y < h; y++)
                    {
                        if (all[x][y] == 8 || all[x][y] == 9)
                        {
                            // A row is reachable when its pixel span overlaps [top, bottom]: with
                            // tileSize 16 and top 100, row 5 (80 to 96) fails and row 6 (96 to
                            // 112) passes.
                            assertTrue("level " + level + " row " + y + " is out of reach", (y + 1) * game.tileSize > top && y * game.tileSize <= bottom);
                        }
                    }
                }
            }
        }
    }
}
