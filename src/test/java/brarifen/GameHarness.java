package brarifen;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives it through its canvas, as
 * the phone's keys would. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class GameHarness
{
    // Key codes as MicroEmulator's default device sends them.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    public interface Condition
    {
        boolean holds();
    }

    private GameHarness()
    {
    }

    /** Starts the game and waits for the main menu. */
    public static BrariFen start()
    {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "brarifen.jad", "brarifen.BrariFen"});
        // A one-slot array lets the anonymous Condition hand back the MIDlet it finds; a local it
        // captures must be final.
        final BrariFen[] game = new BrariFen[1];
        waitFor("the MIDlet", 20000, new Condition()
        {
            public boolean holds()
            {
                return (game[0] = (BrariFen) MIDletBridge.getCurrentMIDlet()) != null;
            }
        });
        waitForMenu(game[0], 0);
        return game[0];
    }

    public static void waitFor(String what, long millis, Condition condition)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            // The condition is checked before the deadline, so one that holds at once never times
            // out; polls run every 20 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void waitForState(final BrariFen game, final int state, long millis)
    {
        // The message is built once, so "now" shows the state when the wait began, not at the
        // timeout.
        waitFor("state " + state + " (now " + game.currentState + ")", millis, new Condition()
        {
            public boolean holds()
            {
                return game.currentState == state;
            }
        });
    }

    public static void waitForMenu(final BrariFen game, final int menu)
    {
        waitFor("menu " + menu, 30000, new Condition()
        {
            public boolean holds()
            {
                return game.currentState == game.stateMenu && game.currentMenu == menu;
            }
        });
        pause(300);
    }

    /** Holds the key until the game has seen it, then lets it go. */
    public static void press(BrariFen game, int key)
    {
        game.canvas.keyPressed(key);
        // Held 250 ms so the game loop reads the key before its release.
        pause(250);
        game.canvas.keyReleased(key);
        pause(100);
    }

    public static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
