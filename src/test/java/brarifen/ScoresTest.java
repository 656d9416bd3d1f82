package brarifen;

import static brarifen.GameHarness.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9, 10 and 18: name entry, the high-score table and keeping it. One game serves the three
 * tests, in name order: the first needs the store still empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest
{
    /**
     * One game serves all three tests, so the table built in b is what c saves.
     */
    private static BrariFen game;

    @BeforeClass
    public static void startGame()
    {
        game = start();
    }

    @Test
    public void a_emptyStoreGivesABlankTable()
    {
        press(game, DOWN);
        press(game, DOWN);
        press(game, FIRE);
        waitForState(game, game.stateHighScores, 5000);
        for (int i = 0; i < game.highScoreCount; i++)
        {
            assertEquals("      ", game.highScoreNames[i]);
            assertEquals(0, game.highScores[i]);
        }
        press(game, RIGHT_SOFT);
        waitForMenu(game, 0);
    }

    @Test
    public void b_nameTypedWithTheKeysLandsAtItsRank()
    {
        // Names are padded to six characters, as the blank entries are.
        game.highScoreNames[0] = "ann   ";
        game.highScores[0] = 9000;
        game.highScoreNames[1] = "bob   ";
        game.highScores[1] = 5000;
        game.highScoreNames[2] = "cy    ";
        game.highScores[2] = 3000;
        // Back on the main menu the selection is still on "High scores".
        press(game, UP);
        press(game, UP);
        press(game, FIRE);
        waitForMenu(game, 1);
        press(game, DOWN);
        // DOWN and FIRE take the second Play entry, which passes an intro before the car choice.
        press(game, FIRE);
        waitForState(game, game.stateCarSelect, 30000);
        pause(1000);
        press(game, FIRE);
        waitForState(game, game.stateGame, 10000);
        // Set up as a crash on this attempt would have scored it.
        game.roundScore = 4200;
        press(game, RIGHT_SOFT);
        waitForMenu(game, 5);
        press(game, DOWN);
        press(game, DOWN);
        press(game, FIRE);
        waitForState(game, game.stateResults, 10000);
        press(game, FIRE);
        waitForState(game, game.stateNameEntry, 5000);
        // m, a, then p by mistake, deleted, then x (9 twice).
        press(game, '6');
        pause(600);
        press(game, '2');
        pause(600);
        press(game, '7');
        press(game, RIGHT_SOFT);
        press(game, '9');
        press(game, '9');
        press(game, LEFT_SOFT);
        waitForState(game, game.stateHighScores, 5000);
        assertEquals("max   ", game.highScoreNames[2]);
        assertEquals(4200, game.highScores[2]);
        assertEquals("bob   ", game.highScoreNames[1]);
        assertEquals("cy    ", game.highScoreNames[3]);
        assertEquals(3000, game.highScores[3]);
        press(game, RIGHT_SOFT);
        waitForMenu(game, 1);
        press(game, RIGHT_SOFT);
        waitForMenu(game, 0);
    }

    @Test
    public void c_tableSavedIsTheTableLoadedAtTheNextStart() throws Exception
    {
        game.highScoreNames[0] = "zoe   ";
        game.highScores[0] = 12345;
        game.autoPilotFlag = 0;
        game.soundPlayer.volume = 30;
        game.saveHighScores();
        // Memory is cleared and the flag and volume changed, so only what was saved can bring the
        // old values back.
        game.clearHighScores();
        game.autoPilotFlag = 1;
        game.soundPlayer.volume = 60;
        game.loadOrClearScores();
        assertEquals("zoe   ", game.highScoreNames[0]);
        assertEquals(12345, game.highScores[0]);
        assertEquals("max   ", game.highScoreNames[2]);
        assertEquals(4200, game.highScores[2]);
        assertEquals(0, game.autoPilotFlag);
        assertEquals(30, game.soundPlayer.volume);
        // The name entry saved once before this save: both went into the one record.
        RecordStore store = RecordStore.openRecordStore(game.recordStoreName, false);
        // The save replaced the record written at name entry rather than adding one.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
