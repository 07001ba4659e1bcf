/*
 * Checks the main menu before any game: cursor movement, the music toggle, Load with no save, and
 * the Help and About screens, each test starting from Host.menu.
 */
package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 2, 17, 18 and 20, and Load with no save (job 16), on the menu of a MIDlet that has not yet
 * started a game.
 */
public class MenuTest
{
    @Test
    public void upAndDownWrapAndSkipContinueAndSaveBeforeAGame()
    {
        GameCanvas game = Host.menu();
        // Entries run from 0 (New game) to 6 (Exit); with no game yet, Down and key 8 skip
        // Continue (1) and Save (3), Up and key 2 skip them going back, and both ends wrap.
        game.menuIndex = 0;
        Host.press(Host.DOWN);
        assertEquals(2, game.menuIndex);
        Host.press(56);
        assertEquals(4, game.menuIndex);
        Host.press(Host.UP);
        assertEquals(2, game.menuIndex);
        Host.press(50);
        assertEquals(0, game.menuIndex);
        Host.press(Host.UP);
        assertEquals(6, game.menuIndex);
        Host.press(Host.DOWN);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void zeroTurnsTheMusicOffAndOn()
    {
        GameCanvas game = Host.menu();
        game.music.startMusic();
        // Key 0 clears both enabled and started, and a second press sets both again.
        Host.press(48);
        assertFalse(game.music.enabled);
        assertFalse(game.music.started);
        Host.press(48);
        assertTrue(game.music.enabled);
        assertTrue(game.music.started);
    }

    @Test
    public void loadWithNoSaveStaysOnTheMenu()
    {
        GameCanvas game = Host.menu();
        // Entry 2, Load, finds no save and leaves the menu up, with no loading screen.
        game.menuIndex = 2;
        Host.press(Host.FIRE);
        assertTrue(game.showMainMenu);
        assertFalse(game.inGame);
        assertFalse(game.showLoading);
        assertFalse(game.gameStarted);
    }

    @Test
    public void helpScrollsAndTheRightSoftKeyReturns()
    {
        GameCanvas game = Host.menu();
        game.menuIndex = 4;
        Host.press(Host.FIRE);
        assertTrue(game.showHelp);
        assertTrue(game.textBuffer.toString().startsWith("*ЦЕЛЬ*"));
        // pageCount grows as paint lays out lines, so each wait gives the next scroll a line to
        // move to; key 8 and Up then move textScroll by one line each.
        Host.waitFor("the help laid out", () -> game.pageCount > 0);
        Host.press(Host.DOWN);
        Host.waitFor("the next line laid out", () -> game.pageCount > 1);
        Host.press(56);
        assertEquals(2, game.textScroll);
        Host.press(Host.UP);
        assertEquals(1, game.textScroll);
        Host.press(Host.RIGHT_SOFT);
        assertFalse(game.showHelp);
        assertTrue(game.showMainMenu);
    }

    @Test
    public void aboutShowsItsTextAndTheRightSoftKeyReturns()
    {
        GameCanvas game = Host.menu();
        game.menuIndex = 5;
        Host.press(Host.FIRE);
        assertTrue(game.showAbout);
        assertTrue(game.textBuffer.toString().indexOf("Автор") > 0);
        Host.press(Host.RIGHT_SOFT);
        assertFalse(game.showAbout);
        assertTrue(game.showMainMenu);
    }
}
