package brarifen;

import static brarifen.GameHarness.DOWN;
import static brarifen.GameHarness.FIRE;
import static brarifen.GameHarness.LEFT;
import static brarifen.GameHarness.RIGHT;
import static brarifen.GameHarness.RIGHT_SOFT;
import static brarifen.GameHarness.STAR;
import static brarifen.GameHarness.UP;
import static brarifen.GameHarness.pause;
import static brarifen.GameHarness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 11-17: pause and resume, help and credits, options, the in-run menu, the tutorial and exit,
 * each through the keys of one running game. The methods run in name order; each starts and ends
 * on the main menu, and the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsAndPauseTest
{
    /**
     * One game serves every test, so each must leave it on the main menu.
     */
    static BrariFen game;

    @BeforeClass
    public static void start()
    {
        // The headless host keeps its record stores in memory, so the store starts empty.
        game = GameHarness.start();
    }

    /** Selects item of the main menu (selection moves only one step a press) and fires it. */
    static void openMainItem(int item)
    {
        GameHarness.waitForMenu(game, 0);
        // item must be a valid entry: these loops have no time limit.
        while (game.menuSelection[0] > item)
        {
            press(game, UP);
        }
        while (game.menuSelection[0] < item)
        {
            press(game, DOWN);
        }
        press(game, FIRE);
    }

    /** Holds the key until the text screen has closed, however slow the loop runs. */
    static void holdUntilMainMenu(int key)
    {
        game.canvas.keyPressed(key);
        GameHarness.waitForMenu(game, 0);
        game.canvas.keyReleased(key);
    }

    /** Presses the key until the game is in the state (the key is ignored while a view opens). */
    static void pressUntilState(int key, int state)
    {
        long end = System.currentTimeMillis() + 20000;
        while (game.currentState != state)
        {
            assertTrue("state " + state + " (now " + game.currentState + ")", System.currentTimeMillis() < end);
            // Each press takes 350 ms, so about 57 tries fit in the 20 s.
            press(game, key);
        }
    }

    @Test
    public void a_pauseBlocksTheGameUntilStar() throws Exception
    {
        // DOWN puts the selection on 1 before the pause.
        press(game, DOWN);
        MIDletAccess platform = MIDletBridge.getMIDletAccess(game);
        platform.pauseApp();
        // The menu loop parks in waitForStart, which releases the sounds.
        GameHarness.waitFor("the pause", 5000, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return game.soundPlayer.sounds[game.menuMusicId] == null;
            }
        });
        // Keys pressed during the pause must not reach the menu: the selection stays 1.
        press(game, DOWN);
        // startApp alone does not resume: the canvas stays finished until STAR.
        platform.startApp();
        pause(300);
        assertTrue(game.canvas.finished);
        assertEquals(1, game.menuSelection[0]);

        press(game, STAR);
        GameHarness.waitFor("the resume", 5000, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return !game.canvas.finished;
            }
        });
        assertNotNull(game.soundPlayer.sounds[game.menuMusicId]);
        press(game, DOWN);
        assertEquals(2, game.menuSelection[0]);
    }

    @Test
    public void b_helpAndCreditsScrollAndCloseWithTheirKeys()
    {
        openMainItem(3);
        GameHarness.waitForState(game, game.stateText, 10000);
        game.canvas.keyPressed(DOWN);
        pause(800);
        assertEquals(game.scrollSpeedMax, game.scrollSpeed);
        game.canvas.keyReleased(DOWN);
        pause(300);
        game.canvas.keyPressed(UP);
        pause(1200);
        assertEquals(-game.scrollSpeedMax, game.scrollSpeed);
        game.canvas.keyReleased(UP);
        // The first text screen closes with '5', the second with the right soft key.
        holdUntilMainMenu('5');

        openMainItem(4);
        GameHarness.waitForState(game, game.stateText, 10000);
        String version = game.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        assertTrue(game.textLines[5], game.textLines[5].endsWith(version));
        holdUntilMainMenu(RIGHT_SOFT);
    }

    @Test
    public void c_optionsSwitchSoundVolumeAndAutoThrottle()
    {
        openMainItem(1);
        GameHarness.waitForMenu(game, 2);
        press(game, DOWN);
        press(game, LEFT);
        assertEquals(0, game.soundPlayer.volume);
        // Muted, the volume page stays shut.
        press(game, FIRE);
        assertEquals(2, game.currentMenu);
        press(game, RIGHT);
        assertEquals(game.defaultVolume, game.soundPlayer.volume);

        // With sound on, FIRE opens the volume page, menu 4.
        press(game, FIRE);
        GameHarness.waitForMenu(game, 4);
        press(game, LEFT);
        press(game, RIGHT);
        press(game, RIGHT);
        // One LEFT and two RIGHTs end one step above the default; the last test finds that value
        // in the saved record.
        assertEquals(game.defaultVolume + 10, game.soundPlayer.volume);
        press(game, RIGHT_SOFT);

        GameHarness.waitForMenu(game, 2);
        press(game, UP);
        press(game, FIRE);
        GameHarness.waitForMenu(game, 3);
        press(game, LEFT);
        // LEFT on the auto-throttle page gives 0, the flag the last test expects saved.
        assertEquals(0, game.autoPilotFlag);
        press(game, RIGHT_SOFT);
        GameHarness.waitForMenu(game, 2);
        // Two backs lead to the main menu, where the next test starts.
        press(game, RIGHT_SOFT);
    }

    @Test
    public void d_quitInTheInRunMenuEndsTheRound()
    {
        openMainItem(0);
        GameHarness.waitForMenu(game, 1);
        // Car and level are taken with FIRE once each screen has opened.
        pressUntilState(FIRE, game.stateGame);

        press(game, RIGHT_SOFT);
        // The right soft key opened the in-run menu; two DOWNs reach Quit.
        GameHarness.waitForMenu(game, 5);
        press(game, DOWN);
        press(game, DOWN);
        press(game, FIRE);
        // Quit ends the round after its first attempt, on the results.
        GameHarness.waitForState(game, game.stateResults, 10000);
        assertTrue(game.aborted);
        // Quitting used the first of the three attempts.
        assertEquals(2, game.attemptsLeft);
        press(game, FIRE);
        GameHarness.waitForMenu(game, 1);
        press(game, RIGHT_SOFT);
    }

    @Test
    public void e_tutorialMovesOnAsEachHintRunsOut()
    {
        openMainItem(0);
        GameHarness.waitForMenu(game, 1);
        press(game, DOWN);
        press(game, DOWN);
        press(game, FIRE);
        GameHarness.waitForState(game, game.stateTutorial, 10000);
        // The first caption runs out, then the camera visits the first two letters.
        GameHarness.waitFor("the third caption", 15000, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return game.tipTextIndex == game.tutorialTextBase + 2;
            }
        });
        assertTrue(game.collected[0] && game.collected[1]);
        press(game, RIGHT_SOFT);
        GameHarness.waitForMenu(game, 1);
        press(game, RIGHT_SOFT);
    }

    @Test
    public void z_exitReleasesEverythingSavesTheSettingsAndEndsTheMidlet() throws Exception
    {
        GameHarness.waitForMenu(game, 0);
        press(game, RIGHT_SOFT);
        game.gameThread.join(10000);
        assertFalse(game.gameThread.isAlive());
        assertTrue(MIDletBridge.getCurrentMIDlet() != game);
        assertNull(game.soundPlayer.sounds[game.menuMusicId]);
        assertNull(game.textRenderer.spriteGfx[1]);

        // With false no store is made, so this throws if the exit saved nothing.
        RecordStore store = RecordStore.openRecordStore(game.recordStoreName, false);
        // The last record added, provided it was not deleted.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // After ten names and scores: the auto-throttle flag, then the volume (little-endian).
        assertEquals(0, record[100]);
        // Only the low byte is compared, which matches while the volume stays below 128.
        assertEquals(game.defaultVolume + 10, record[104]);
    }
}
