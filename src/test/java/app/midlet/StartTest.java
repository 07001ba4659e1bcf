package app.midlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the splash, then the menu with its music. Alone in its JVM, because only a fresh MIDlet
 * shows the splash.
 */
public class StartTest
{
    @Test
    public void aKeyEndsTheSplashBeforeFiveSecondsAndTheMenuStartsItsMusic()
    {
        GameCanvas game = Host.canvas();
        assertTrue(game.showSplash);
        assertFalse(game.music.started);
        long start = System.currentTimeMillis();
        Host.press(53);
        Host.waitFor("the menu", () -> game.showMainMenu);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(game.showSplash);
        Host.waitFor("the menu music", () -> game.music.started);
    }
}
