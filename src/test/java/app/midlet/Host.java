package app.midlet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per JVM as the host allows, and
 * drives the canvas through the host's own key path, so keys reach the game as a handset's do.
 */
final class Host
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static GameCanvas canvas = null;

    private Host()
    {
    }

    /**
     * The canvas the host shows; the first call starts the MIDlet, so the splash may still be up.
     */
    static synchronized GameCanvas canvas()
    {
        if (canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "app.midlet.GameMidlet"});
            waitFor("the canvas on show", () -> MIDletBridge.getMIDletAccess() != null && display().getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) display().getCurrent();
        }
        return canvas;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Key events are queued by the host; each of these returns once the canvas has handled it.
     */
    static void press(int key)
    {
        display().keyPressed(key);
        settle();
    }

    static void release(int key)
    {
        display().keyReleased(key);
        settle();
    }

    /**
     * Holds a key down until the condition holds, then lets it go, as a player does.
     */
    static void hold(int key, String what, BooleanSupplier condition)
    {
        press(key);
        waitFor(what, condition);
        release(key);
    }

    static void tap(int key)
    {
        press(key);
        release(key);
    }

    private static void settle()
    {
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
        try
        {
            assertTrue("the host handled the key", handled.await(5, TimeUnit.SECONDS));
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        waitFor(what, 5000, condition);
    }

    /**
     * The condition is read under the canvas lock, which each game tick holds, so it never sees a
     * tick half done.
     */
    static void waitFor(String what, long millis, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + millis;
        while (!met(condition))
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean met(BooleanSupplier condition)
    {
        if (canvas == null)
            return condition.getAsBoolean();
        synchronized (canvas)
        {
            return condition.getAsBoolean();
        }
    }

    /**
     * Waits for n turns of the game loop.
     */
    static void ticks(int n)
    {
        int start = canvas().frameCounter;
        waitFor(n + " ticks", () -> canvas.frameCounter - start >= n);
    }

    /**
     * The main menu: a key ends the splash of a fresh MIDlet; otherwise the screen flags are set to
     * the menu, wherever an earlier test left the game.
     */
    static GameCanvas menu()
    {
        GameCanvas game = canvas();
        if (game.showSplash)
        {
            press(FIRE);
            waitFor("the menu", () -> game.showMainMenu);
        }
        synchronized (game)
        {
            game.inGame = false;
            game.showMap = false;
            game.showInventory = false;
            game.showItemDetails = false;
            game.showSpellShop = false;
            game.shopMode = false;
            game.showStats = false;
            game.showHelp = false;
            game.showEnding = false;
            game.showDefeat = false;
            game.showAbout = false;
            game.showMainMenu = true;
        }
        return game;
    }

    /**
     * Chooses New game in the menu and waits until the hero stands on the upper floor.
     */
    static GameCanvas newGame()
    {
        GameCanvas game = menu();
        game.menuIndex = 0;
        press(FIRE);
        waitFor("the new game", () -> game.inGame);
        return game;
    }

    /**
     * A new game whose hero has walked down the upper floor's passage into the level 1 maze, where
     * he stands at (10, 6).
     */
    static GameCanvas maze()
    {
        GameCanvas game = newGame();
        synchronized (game)
        {
            setTile(game, 20, 23, 1, 3);
            game.playerX = 81;
            game.playerY = 91;
        }
        hold(UP, "the maze", () -> game.floor == 0);
        return game;
    }

    static int tile(GameCanvas game, int x, int y, int floor)
    {
        return game.tileFlags[x >> 2][y][floor] >>> (x & 3) * 2 & 3;
    }

    static void setTile(GameCanvas game, int x, int y, int floor, int code)
    {
        int shift = (x & 3) * 2;
        game.tileFlags[x >> 2][y][floor] = (byte)(game.tileFlags[x >> 2][y][floor] & ~(3 << shift) | code << shift);
    }

    /**
     * An item word as the game packs it: present bit, type, tier and fine position.
     */
    static int item(int type, int tier, int x, int y)
    {
        return 0x10000 | type << 19 | tier << 24 | y << 8 | x;
    }

    /**
     * Leaves one living monster of the level's first kind at (x, y) on floor 0. Pulled levers on
     * its other sides keep it from stepping aside, so it stays where a hit or a projectile lands.
     */
    static void pin(GameCanvas game, int x, int y, int hitPoints)
    {
        game.monsterCount = 1;
        game.monsters[0][0] = hitPoints << 24 | 0x100000 | y << 8 | x;
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int i = 0; i < sides.length; i++)
        {
            int sx = x + sides[i][0];
            int sy = y + sides[i][1];
            game.mapItems[i][0] = sx == game.playerX && sy == game.playerY ? 0 : item(17, 0, sx, sy);
        }
    }

    static int hitPoints(GameCanvas game)
    {
        return game.monsters[0][0] >>> 24;
    }
}
