package brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the game passes the logos and reaches the main menu with its labels loaded. */
public class StartTest
{
    @Test
    public void reachesTheMainMenuWithItsLabels()
    {
        BrariFen game = GameHarness.start();
        assertEquals(game.stateMenu, game.currentState);
        assertEquals(0, game.currentMenu);
        assertEquals(105, game.texts.length);
        // menuItemTexts maps each main-menu item to its index in texts.
        for (int i = 0; i < game.menuItemCounts[0]; i++)
        {
            assertNotNull(game.texts[game.menuItemTexts[0][i]]);
        }
        // The font list gave the four slots the game draws with.
        for (int slot = 0; slot < 4; slot++)
        {
            assertTrue(game.textRenderer.fontHeights[slot] > 0);
        }
    }
}
