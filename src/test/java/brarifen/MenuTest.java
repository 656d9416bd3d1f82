package brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the menus answer the keys as a user meets them. */
public class MenuTest
{
    @Test
    public void keysMoveOpenChangeAndGoBack()
    {
        BrariFen game = GameHarness.start();
        // A QWERTY letter sends a code the key arrays do not hold; it is passed over.
        GameHarness.press(game, 'x');
        // The selection moves to 1, so the unknown key left the menu working.
        GameHarness.press(game, GameHarness.DOWN);
        assertEquals(1, game.menuSelection[0]);

        // FIRE opens Options; its last row (-1) holds the sound value and is never selected.
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMenu(game, 2);
        GameHarness.press(game, GameHarness.DOWN);
        GameHarness.press(game, GameHarness.DOWN);
        assertEquals(1, game.menuSelection[2]);
        GameHarness.press(game, GameHarness.LEFT);
        assertEquals(0, game.soundPlayer.volume);
        GameHarness.press(game, GameHarness.RIGHT);
        // RIGHT on a muted sound gives back defaultVolume.
        assertEquals(game.defaultVolume, game.soundPlayer.volume);
        GameHarness.press(game, GameHarness.UP);
        assertEquals(0, game.menuSelection[2]);

        // The right soft key goes back; the left soft key opens Play, where a move starts a hint.
        GameHarness.press(game, GameHarness.RIGHT_SOFT);
        GameHarness.waitForMenu(game, 0);
        // UP puts the selection back on the first entry.
        GameHarness.press(game, GameHarness.UP);
        GameHarness.press(game, GameHarness.LEFT_SOFT);
        GameHarness.waitForMenu(game, 1);
        GameHarness.press(game, GameHarness.DOWN);
        assertTrue(game.promptVisible);
        // The hint shown is the message label at offset 2.
        assertEquals(game.messageLabelBase + 2, game.tipTextIndex);
    }
}
