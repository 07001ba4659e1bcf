package app.midlet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 19, alone in its JVM, because the MIDlet is gone afterwards.
 */
public class ExitTest
{
    @Test
    public void theLastMenuEntryEndsTheMidlet()
    {
        GameCanvas game = Host.menu();
        game.menuIndex = 6;
        Host.display().keyPressed(Host.FIRE);
        Host.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertTrue(game.showMainMenu);
    }
}
