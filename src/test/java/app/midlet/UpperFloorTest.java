/*
 * Plays fresh games on the upper floor, where Host.newGame leaves the hero at (80, 80) on floor 1:
 * walking, levers and the passage, items, the map, the backpack and the merchant. Positions are in
 * fine units, four to a tile cell, and a larger y is up, as the Up and key 8 tests show. A
 * backpack slot is inventory[i][0], whose word carries the type in bits 19 to 22 and a worn flag
 * in bit 0; in the shop, inventory[i][1] holds the merchant's stock.
 */
package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 3, 4, 5, 6, 10, 11, 12 and 15, and the rules of the backpack and the shop, in new games on
 * the upper floor.
 */
public class UpperFloorTest
{
    @Test
    public void aNewGameStartsOnTheUpperFloorWithGoldAndAStartingBackpack()
    {
        GameCanvas game = Host.newGame();
        assertTrue(game.gameStarted);
        assertEquals(1, game.level);
        assertEquals(1, game.floor);
        assertEquals(80, game.playerX);
        assertEquals(80, game.playerY);
        assertEquals(100, game.gold);
        assertEquals(0, game.inventory[0][0] >>> 19 & 0xf);
        assertEquals(1, game.inventory[1][0] >>> 19 & 0xf);
        assertEquals(9, game.inventory[2][0] >>> 19 & 0xf);
        assertEquals(0, game.inventory[3][0]);
        assertEquals(74, game.monsterCount);
        // The tile just below the exit holds code 1, which three levers turn into 3.
        assertEquals(1, Host.tile(game, game.exitX, game.exitY - 1, 0));
        assertEquals(25, game.health);
    }

    @Test
    public void arrowsWalkUntilReleasedAndWallsStop()
    {
        GameCanvas game = Host.newGame();
        // Holding Right walks until x reaches 82; after the release, three more ticks must leave x
        // where it stopped.
        Host.hold(Host.RIGHT, "two steps right", () -> game.playerX >= 82);
        int x = game.playerX;
        Host.ticks(3);
        assertEquals(x, game.playerX);
        assertEquals(80, game.playerY);
        // Cell 29 is the room's obstacle border.
        game.playerX = 115;
        // x 115 is in cell 28 (115 >> 2), next to the border, and holding key 6, the keypad's
        // right, for three ticks moves the hero no further.
        Host.press(54);
        Host.ticks(3);
        Host.release(54);
        assertEquals(115, game.playerX);
        Host.hold(56, "a step down", () -> game.playerY < 80);
    }

    @Test
    public void aQuickTapMovesExactlyOneStep()
    {
        GameCanvas game = Host.newGame();
        // Waits for one tick, so the loop is running before the tap; the tap moves y from 80 to 81
        // and no further.
        Host.ticks(1);
        Host.tap(Host.UP);
        Host.ticks(3);
        assertEquals(81, game.playerY);
    }

    @Test
    public void threeLeversOpenThePassageDownAndTheMazePassageLeadsBackUp()
    {
        GameCanvas game = Host.newGame();
        assertEquals(1, Host.tile(game, 20, 23, 1));
        // The levers stand at (90, 90), (90, 94) and (90, 98).
        for (int y = 90; y <= 98; y += 4)
        {
            game.playerX = 89;
            game.playerY = y;
            int lever = y;
            // From x 89, one step left of each lever at x 90, Right pulls it without moving the
            // hero; the levers at 90, 94 and 98 bring the count to (y - 86) / 4, that is 1, 2 and
            // 3.
            Host.hold(Host.RIGHT, "the lever pulled", () -> game.upperLeverCount == (lever - 86) / 4);
            assertEquals(89, game.playerX);
        }
        assertEquals(3, Host.tile(game, 20, 23, 1));
        // (81, 91) lies in cell (20, 22), just below the passage tile, so walking up enters it and
        // lands at (10, 6) in the maze.
        game.playerX = 81;
        game.playerY = 91;
        Host.hold(Host.UP, "the maze", () -> game.floor == 0);
        assertEquals(10, game.playerX);
        assertEquals(6, game.playerY);
        int passageX = -1;
        int passageY = -1;
        // Scans the maze's inner cells for code 3, the passage back up, and keeps the last match.
        for (int x = 2; x < 39; x++)
            for (int y = 2; y < 39; y++)
                if (Host.tile(game, x, y, 0) == 3)
                {
                    passageX = x;
                    passageY = y;
                }
        synchronized (game)
        {
            // x * 4 - 1 is the last fine column of the cell to its left and y * 4 + 2 lies within
            // the cell's rows, so one step right enters the passage.
            game.playerX = passageX * 4 - 1;
            game.playerY = passageY * 4 + 2;
        }
        Host.hold(Host.RIGHT, "the upper floor", () -> game.floor == 1);
        assertEquals(81, game.playerX);
        assertEquals(91, game.playerY);
    }

    @Test
    public void bumpingAnItemPacksItAndGoldGoesToThePurse()
    {
        GameCanvas game = Host.newGame();
        int sword = Host.item(7, 2, 80, 79);
        game.mapItems[10][1] = sword;
        // The sword lies one step below the hero in floor 1's item slot 10; walking into it packs
        // it into the first free slot, 3, without its position bits and clears it from the floor.
        Host.hold(Host.DOWN, "the sword packed", () -> game.inventory[3][0] != 0);
        assertEquals(sword & ~0xffff, game.inventory[3][0]);
        assertEquals(0, game.inventory[4][0]);
        assertEquals(0, game.mapItems[10][1]);
        // The upper floor's gold lies at (82, 86).
        game.playerX = 81;
        game.playerY = 86;
        Host.hold(Host.RIGHT, "the gold taken", () -> game.gold > 100);
        assertEquals(0, game.mapItems[3][1]);
    }

    @Test
    public void zeroShowsTheMapAndZeroOrASoftKeyReturns()
    {
        GameCanvas game = Host.newGame();
        // Key 0 toggles the map over the game, and Left soft also closes it.
        Host.press(48);
        assertTrue(game.showMap);
        assertFalse(game.inGame);
        Host.press(48);
        assertTrue(game.inGame);
        Host.press(48);
        Host.press(Host.LEFT_SOFT);
        assertFalse(game.showMap);
        assertTrue(game.inGame);
    }

    @Test
    public void hashGoesToTheMenuAndContinueResumes()
    {
        GameCanvas game = Host.newGame();
        game.playerX = 84;
        // With a game running, # opens the menu on Continue (1), and Fire resumes with the
        // position kept.
        Host.press(35);
        assertTrue(game.showMainMenu);
        assertFalse(game.inGame);
        assertEquals(1, game.menuIndex);
        Host.waitFor("the menu music", () -> game.music.started);
        Host.press(Host.FIRE);
        assertTrue(game.inGame);
        assertFalse(game.showMainMenu);
        assertEquals(84, game.playerX);
    }

    @Test
    public void theBackpackUsesEquipsDropsAndShowsDetails()
    {
        GameCanvas game = Host.newGame();
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.showInventory);
        game.cursorX = 0;
        game.cursorY = 0;
        // Left from column 0 wraps to 6, and Right wraps back.
        Host.press(Host.LEFT);
        assertEquals(6, game.cursorX);
        Host.press(Host.RIGHT);
        assertEquals(0, game.cursorX);
        // The potion of slot 0 heals.
        game.health = 1;
        Host.press(Host.FIRE);
        assertEquals(25, game.health);
        assertEquals(0, game.inventory[0][0]);
        // The emptied slot is no potion.
        game.health = 1;
        Host.press(Host.FIRE);
        assertEquals(1, game.health);
        // The mace of slot 2 is worn; its damage counts once the backpack closes.
        game.cursorX = 2;
        Host.press(Host.FIRE);
        assertEquals(1, game.inventory[2][0] & 1);
        // Left soft shows the details of the item under the cursor, and Right soft goes back to
        // the backpack.
        Host.press(Host.LEFT_SOFT);
        assertTrue(game.showItemDetails);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.showInventory);
        // 7 drops the ink of slot 1 at (79, 79).
        game.cursorX = 1;
        int ink = game.inventory[1][0];
        Host.press(55);
        assertEquals(0, game.inventory[1][0]);
        assertEquals(ink | 79 << 8 | 79, game.mapItems[4][1]);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.inGame);
        assertEquals(1, game.damageMin);
        assertEquals(7, game.damageMax);
    }

    @Test
    public void aThirdRingCannotBePutOn()
    {
        GameCanvas game = Host.newGame();
        for (int i = 0; i < 3; i++)
            game.inventory[4 + i][0] = Host.item(13, 4, 0, 0);
        Host.press(Host.RIGHT_SOFT);
        game.cursorY = 0;
        for (int x = 3; x <= 5; x++)
        {
            game.cursorX = x;
            Host.press(Host.FIRE);
        }
        assertEquals(1, game.inventory[3][0] & 1);
        assertEquals(1, game.inventory[4][0] & 1);
        assertEquals(0, game.inventory[5][0] & 1);
        Host.press(Host.RIGHT_SOFT);
        // Only two rings count: base defense 1 plus 2 for each.
        assertEquals(1 + 2 + 2, game.defense);
    }

    @Test
    public void theMerchantSellsForGoldAndBuysBackAtAQuarter()
    {
        GameCanvas game = enterShop();
        game.gold = 100000;
        int stock = game.inventory[0][1];
        assertTrue(stock != 0);
        // Fire buys the stock: the shop slot empties, the item lands in backpack slot 3 without
        // its position bits, and its price comes off the gold.
        Host.press(Host.FIRE);
        assertEquals(0, game.inventory[0][1]);
        assertEquals(stock & ~0xffff, game.inventory[3][0]);
        int paid = 100000 - game.gold;
        assertTrue(paid > 0);
        // Fire on the emptied shop slot buys nothing and charges nothing.
        Host.press(Host.FIRE);
        assertEquals(100000 - paid, game.gold);
        assertEquals(0, game.inventory[4][0]);
        // Key 1 switches the shop from buying to selling.
        Host.press(49);
        assertFalse(game.buyMode);
        game.cursorX = 3;
        int gold = game.gold;
        // Selling the item back pays a quarter of its price, rounded down by integer division.
        Host.press(Host.FIRE);
        assertEquals(0, game.inventory[3][0]);
        assertEquals(gold + paid / 4, game.gold);
        // The emptied backpack slot brings no gold.
        Host.press(Host.FIRE);
        assertEquals(gold + paid / 4, game.gold);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.inGame);
        assertFalse(game.shopMode);
    }

    @Test
    public void tooLittleGoldBuysNothing()
    {
        GameCanvas game = enterShop();
        game.gold = 0;
        int stock = game.inventory[0][1];
        // With 0 gold, Fire leaves the stock, the empty slot 3 and the purse as they were.
        Host.press(Host.FIRE);
        assertEquals(stock, game.inventory[0][1]);
        assertEquals(0, game.inventory[3][0]);
        assertEquals(0, game.gold);
        Host.press(Host.RIGHT_SOFT);
    }

    /**
     * Walks into the merchant at (86, 78), which opens the shop in buy mode, and puts the cursor
     * on its first item.
     */
    private static GameCanvas enterShop()
    {
        GameCanvas game = Host.newGame();
        game.playerX = 85;
        game.playerY = 78;
        Host.hold(Host.RIGHT, "the shop", () -> game.shopMode);
        assertTrue(game.showInventory);
        assertTrue(game.buyMode);
        game.cursorX = 0;
        game.cursorY = 0;
        return game;
    }
}
