package brarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3-7: single play, one round on the car and level chosen with the keys, through to the results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayTest
{
    private static BrariFen game;
    /**
     * Kept between tests, which run in name order, so b's score is there for c.
     */
    private static int firstScore;

    @BeforeClass
    public static void start()
    {
        game = GameHarness.start();
    }

    /** Jobs 3 and 4: Play, single, the third car, the third level; the round runs on both. */
    @Test
    public void a_theCarAndLevelChosenWithTheKeysAreTheOnesTheRoundUses()
    {
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMenu(game, 1);
        GameHarness.press(game, GameHarness.FIRE);
        // Keys are ignored while a choice screen opens, so the presses wait for its first tip.
        waitForOpenScreen(game.stateCarSelect);
        // Cars count from 0, so two RIGHTs give the third car; tracks count from 1 and give 3.
        GameHarness.press(game, GameHarness.RIGHT);
        GameHarness.press(game, GameHarness.RIGHT);
        assertEquals(2, game.selectedCar);
        GameHarness.press(game, GameHarness.FIRE);
        waitForOpenScreen(game.trackSelectScreen);
        GameHarness.press(game, GameHarness.RIGHT);
        GameHarness.press(game, GameHarness.RIGHT);
        assertEquals(3, game.selectedTrack);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForState(game, game.stateGame, 20000);
        assertEquals(3, game.currentLevel);
        assertEquals(2, game.selectedCar);
        assertEquals(3, game.attemptsLeft);
    }

    /** Jobs 5 and 6: an attempt that reaches the target ends in the crash replay and its score. */
    @Test
    public void b_anAttemptEndsInACrashScore()
    {
        crash();
        firstScore = game.roundScore;
        // The score is (percentage + the car's handling) * 100; with 40 and 5 that is 4500.
        assertEquals((game.percentage + game.carHandling[2]) * 100, game.roundScore);
        assertTrue(game.topSpeed > 0);
        // The left soft key leaves the replay and begins the next attempt.
        GameHarness.press(game, GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, game.stateGame, 10000);
        assertEquals(2, game.attemptsLeft);
    }

    /** Job 7: after the third attempt the results show the best of the round, then the menu. */
    @Test
    public void c_threeAttemptsEndInTheResultsWithTheRoundsFigures()
    {
        crash();
        GameHarness.press(game, GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, game.stateGame, 10000);
        crash();
        GameHarness.press(game, GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, game.stateResults, 10000);
        assertEquals(0, game.attemptsLeft);
        // The round keeps its best attempt, and the results add it to the total.
        assertTrue(game.roundScore >= firstScore);
        assertEquals((game.percentage + game.carHandling[2]) * 100, game.roundScore);
        // Only one round has been played, so the total equals its score.
        assertEquals(game.roundScore, game.totalScore);
        GameHarness.press(game, GameHarness.FIRE);
        GameHarness.waitForMenu(game, 1);
    }

    /** Waits for a choice screen whose view has opened: it shows its first tip then. */
    private static void waitForOpenScreen(final int state)
    {
        GameHarness.waitFor("open screen " + state, 20000, () -> game.currentState == state && game.promptVisible);
    }

    /**
     * Drives one attempt to its crash. Steering to five random letters and the target by keys is
     * impractical in a test, so once the countdown is over the test marks the letters collected and
     * widens the level's target rectangle to the whole map; from there the game's own code takes
     * the car to the crash lane, where it drives into the wall (on the highway the car starts
     * facing up the lane and always has throttle, whatever the saved auto-throttle option).
     */
    private static void crash()
    {
        GameHarness.waitFor("the start lights to end", 15000, () -> game.currentState == game.stateGame && !game.inCountdown);
        int level = game.currentLevel;
        // Bounds are inclusive, so the last row and column are height - 1 and width - 1.
        game.rowStart[level] = game.colStart[level] = 0;
        game.rowEnd[level] = game.levelHeights[level] - 1;
        game.colEnd[level] = game.levelWidths[level] - 1;
        for (int i = 0; i < 5; i++)
        {
            game.collected[i] = true;
        }
        // stateRace with a tip shown marks the crash replay.
        GameHarness.waitFor("the crash replay", 20000, () -> game.currentState == game.stateRace && game.promptVisible);
    }
}
