package brarifen;

import static brarifen.GameHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the championship fixes the car, then moves from level to level and from car to car. */
public class ChampionshipTest
{
    @Test
    public void movesFromLevelToLevelAndFromCarToCar()
    {
        final BrariFen game = start();
        press(game, FIRE);
        waitForMenu(game, 1);
        // The second Play entry; it passes the intro before the car choice.
        press(game, DOWN);
        press(game, FIRE);
        waitForState(game, game.stateIntro, 5000);
        assertEquals(0, game.selectedCar);
        waitForState(game, game.stateCarSelect, 30000);
        // The car is the championship's: RIGHT does not change it.
        pause(1000);
        // The pause lets the view open: a key sent meanwhile is ignored, and this check would
        // prove nothing.
        press(game, RIGHT);
        assertEquals(0, game.selectedCar);
        press(game, FIRE);

        waitForState(game, game.stateLevelIntro, 10000);
        assertEquals(1, game.currentLevel);
        // Shortened: one attempt on this level instead of three.
        endOneAttempt(game);
        waitForState(game, game.stateResults, 10000);
        press(game, FIRE);

        waitForState(game, game.stateLevelIntro, 10000);
        assertEquals(2, game.currentLevel);
        // A new level starts with three attempts again, though the last level was cut to one.
        assertEquals(3, game.attemptsLeft);
        endOneAttempt(game);
        waitForState(game, game.stateResults, 10000);
        // Shortened: these results stand for those of the last level; the game's own code then
        // ends this car's round and takes the next car.
        game.currentLevel = game.slotCount - 1;
        press(game, FIRE);

        waitForState(game, game.stateIntro, 10000);
        assertEquals(1, game.selectedCar);
    }

    /** Leaves one attempt on the level, and ends it with the handbrake once the countdown is over. */
    private static void endOneAttempt(final BrariFen game)
    {
        waitForState(game, game.stateGame, 10000);
        game.attemptsLeft = 1;
        // Both waits are needed: stateGame comes before the countdown, so !inCountdown alone could
        // hold at once.
        waitFor("the start countdown", 5000, new Condition()
        {
            public boolean holds()
            {
                return game.inCountdown;
            }
        });
        waitFor("the end of the countdown", 10000, new Condition()
        {
            public boolean holds()
            {
                return !game.inCountdown;
            }
        });
        press(game, DOWN);
    }
}
