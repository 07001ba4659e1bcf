/*
 * Drives fights, spells, lever exits, defeat and saves in the level 1 maze, each test starting
 * from Host.maze and writing the canvas's packed fields directly. Setup that several fields must
 * agree on runs inside synchronized (game), the lock each tick holds, so no tick sees it half
 * written. A monster word keeps hit points in its top byte, the living bit 0x100000, and y and x
 * in its low two bytes, the layout Host.pin and Host.hitPoints use. Host.press returns only once
 * the canvas has handled the key, so the assertions after it read settled state.
 */
package app.midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Jobs 7, 8, 9, 13, 14 and 16, and the rules of fights, spells and saves, in the maze below the
 * upper floor, where the hero starts at (10, 6).
 */
public class MazeTest
{
    @Test
    public void pushingIntoAMonsterOrFireHitsItAndAKillGivesExperience()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            // Agility this high makes every blow a critical hit of three times 3.
            game.agility = 100;
            // Straight above the hero at (10, 6): one critical blow of 9 takes 12 hit points to 3,
            // and the next one kills.
            Host.pin(game, 10, 7, 12);
        }
        Host.press(Host.UP);
        Host.waitFor("a hit", () -> Host.hitPoints(game) == 3);
        Host.waitFor("the kill", () -> (game.monsters[0][0] & 0x100000) == 0);
        Host.release(Host.UP);
        assertEquals(10, game.experience);
        synchronized (game)
        {
            // Puts the hero back at (10, 6), wherever the held Up key took him after the kill, so
            // the new monster is again right in front of him.
            game.playerY = 6;
            Host.pin(game, 10, 7, 12);
        }
        // Fire with no arrow held strikes the way the hero last moved, again for 9.
        Host.hold(Host.FIRE, "a hit by fire", () -> Host.hitPoints(game) == 3);
    }

    @Test
    public void fireStrikesAfterAQuickTapTowardAMonster()
    {
        GameCanvas game = Host.maze();
        // The tap runs while the test holds the lock, so no tick can fall between its press and
        // its release.
        synchronized (game)
        {
            game.agility = 100;
            Host.pin(game, 10, 7, 12);
            // Pressed and released between two ticks, as a quick tap is on a handset.
            Host.tap(Host.UP);
        }
        // One fire blow taking 12 to 3 shows that the tap's direction was kept, though no tick saw
        // the key down.
        Host.hold(Host.FIRE, "a hit by fire", () -> Host.hitPoints(game) == 3);
    }

    @Test
    public void aMonsterWalksUpAndStrikesBack()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            // From level 10 every strike lands.
            game.level = 10;
            // No pin here: the monster at (10, 9) has open cells around it, four rows from the
            // hero, so it is free to walk toward him.
            game.playerY = 5;
            game.monsterCount = 1;
            game.monsters[0][0] = 10 << 24 | 0x100000 | 9 << 8 | 10;
        }
        int health = game.health;
        // A strike counts whether it took health or only poisoned.
        Host.waitFor("a strike", () -> game.health < health || game.poisonTimer > 0);
        // Its y byte, bits 8 to 15, must have dropped below 9, so it walked toward the hero at y
        // 5.
        assertTrue((game.monsters[0][0] >> 8 & 0xff) < 9);
    }

    @Test
    public void aMonsterCannotStepOntoAnItem()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            game.playerY = 5;
            // None of the four cells around (10, 9) is the hero's, so each gets a lever and every
            // step the monster could take lands on an item.
            Host.pin(game, 10, 9, 10);
        }
        for (int i = 0; i < 10; i++)
        {
            Host.ticks(1);
            assertEquals(9 << 8 | 10, game.monsters[0][0] & 0xffff);
        }
    }

    @Test
    public void aMonsterOfTheSecondKindShootsAtTheHero()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            game.playerY = 5;
            // Seven rows away and boxed in by levers, so only a shot can reach the hero; 0x800000
            // makes it the level's second kind.
            Host.pin(game, 10, 12, 10);
            game.monsters[0][0] |= 0x800000;
        }
        int health = game.health;
        // A positive field 5 in battler slots 1 to 3 is taken as a monster's shot in flight.
        Host.waitFor("a shot", 20000, () -> game.battlers[1][5] > 0 || game.battlers[2][5] > 0 || game.battlers[3][5] > 0);
        Host.waitFor("the shot landing", () -> game.health < health);
        // The second kind on level 1 is type 1, whose shots deal 2 or 3.
        assertTrue(health - game.health >= 2);
    }

    @Test
    public void experiencePastTheThresholdGainsALevelAndTheStatsScreenSpendsPoints()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            game.agility = 100;
            // 495 plus the 10 for this one-hit-point kill makes 505, past the threshold for level
            // 2.
            game.experience = 495;
            Host.pin(game, 10, 7, 1);
        }
        Host.hold(Host.UP, "the level-up", () -> game.playerLevel == 2);
        assertEquals(505, game.experience);
        assertEquals(4, game.statPoints);
        assertEquals(1, game.spellPoints);
        Host.press(Host.LEFT_SOFT);
        assertTrue(game.showStats);
        // Keys 1 and 4 (MIDP codes 49 and 52) each spend one point, on strength and on intellect;
        // strength 2 lifts damageMax to 5 and intellect 2 lifts maxMana to 20.
        Host.press(49);
        Host.press(52);
        assertEquals(2, game.strength);
        assertEquals(2, game.intellect);
        assertEquals(2, game.statPoints);
        assertEquals(5, game.damageMax);
        assertEquals(20, game.maxMana);
        // Waits for a paint to lay out more than 148 px of content, so Down has a line to scroll:
        // one press moves scrollOffset by -lineHeight, and Up undoes it.
        Host.waitFor("the stats laid out", () -> game.contentHeight > 148);
        Host.press(Host.DOWN);
        assertEquals(-game.lineHeight, game.scrollOffset);
        Host.press(Host.UP);
        assertEquals(0, game.scrollOffset);
        Host.press(Host.LEFT_SOFT);
        assertTrue(game.inGame);
    }

    @Test
    public void theSpellScreenChoosesAndStrengthensAndCastSpellsHurtMonsters()
    {
        GameCanvas game = Host.maze();
        // Key 7 opens the spell screen; the cursor and a spell point are set directly, so earlier
        // choices don't matter.
        Host.press(55);
        assertTrue(game.showSpellShop);
        game.spellCursor = 0;
        game.spellPoints = 1;
        // Left soft spends the point and raises spell 0 from 1 to 2; Fire then makes it the chosen
        // spell, kept in battlers[0][0], and goes back to the game.
        Host.press(Host.LEFT_SOFT);
        assertEquals(2, game.spellTable[0][0]);
        assertEquals(0, game.spellPoints);
        Host.press(Host.FIRE);
        assertTrue(game.inGame);
        assertEquals(0, game.battlers[0][0]);
        synchronized (game)
        {
            game.playerY = 5;
            game.facing = 1;
            game.mana = 10;
            // The monster at (10, 8) has 30 hit points, enough to outlive one stone, so the wait
            // can see the hit.
            Host.pin(game, 10, 8, 30);
        }
        // Key 1 casts the chosen spell: spell 0 costs 1 mana here (10 to 9), and its projectile in
        // battlers[0] ends with field 5 below zero.
        Host.press(49);
        assertEquals(9, game.mana);
        Host.waitFor("the stone hitting", () -> Host.hitPoints(game) < 30);
        Host.waitFor("the stone gone", () -> game.battlers[0][5] < 0);
        // The earthquake (5) needs level 7 and 30 mana and hits every monster in sight.
        game.playerLevel = 7;
        // Down then Right take the cursor from spell 0 to spell 5, which Fire can choose now that
        // the hero is level 7.
        Host.press(55);
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals(5, game.battlers[0][0]);
        int hitPoints = Host.hitPoints(game);
        // From 100 mana the earthquake's cost of 30 leaves 70.
        game.mana = 100;
        Host.press(49);
        assertEquals(70, game.mana);
        Host.waitFor("the earthquake hurting", () -> Host.hitPoints(game) < hitPoints);
    }

    @Test
    public void aLockedSpellCannotBeChosenNorCastWithoutMana()
    {
        GameCanvas game = Host.maze();
        Host.press(55);
        game.spellCursor = 0;
        game.spellPoints = 1;
        // Sparks (1) needs level 2.
        Host.press(Host.RIGHT);
        Host.press(Host.LEFT_SOFT);
        Host.press(Host.FIRE);
        assertTrue(game.showSpellShop);
        assertEquals(1, game.spellTable[0][1]);
        assertEquals(1, game.spellPoints);
        assertEquals(0, game.battlers[0][0]);
        // Right soft leaves the screen; a cast with 0 mana launches nothing, and the hero's
        // projectile field stays -1.
        Host.press(Host.RIGHT_SOFT);
        game.mana = 0;
        Host.press(49);
        assertEquals(-1, game.battlers[0][5]);
    }

    @Test
    public void threeLeversOpenTheExitAndOnLevel15TheyRevealTheBookThatEndsTheGame()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            // Level 14, no monsters and two levers already pulled: the lever straight above the
            // hero is the third, and pulling it sets exit tile (38, 39) on floor 0 to 3, the open
            // code.
            game.monsterCount = 0;
            game.level = 14;
            game.leverCount = 2;
            game.mapItems[0][0] = Host.item(16, 0, 10, 7);
        }
        Host.hold(Host.UP, "the exit open", () -> Host.tile(game, 38, 39, 0) == 3);
        synchronized (game)
        {
            // Walking up from (154, 155) enters the exit and loads level 15, which puts the hero
            // back at (10, 6) and clears the lever count.
            game.playerX = 154;
            game.playerY = 155;
        }
        Host.hold(Host.UP, "level 15", () -> game.level == 15 && !game.showLoading);
        assertEquals(10, game.playerX);
        assertEquals(6, game.playerY);
        assertEquals(0, game.leverCount);
        synchronized (game)
        {
            // On level 15 the same three levers place the book in item slot 64, and the exit tile
            // stays at 1.
            game.monsterCount = 0;
            game.leverCount = 2;
            game.mapItems[0][0] = Host.item(16, 0, 10, 7);
        }
        Host.hold(Host.UP, "the book", () -> game.mapItems[64][0] != 0);
        assertEquals(1, Host.tile(game, 38, 39, 0));
        synchronized (game)
        {
            // Walking up from (154, 157) reaches the book, which ends the game; Right soft on the
            // ending goes to the menu with gameStarted cleared.
            game.playerX = 154;
            game.playerY = 157;
        }
        Host.hold(Host.UP, "the ending", () -> game.showEnding);
        assertFalse(game.inGame);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.showMainMenu);
        assertFalse(game.gameStarted);
    }

    @Test
    public void healthBelowZeroShowsTheDefeatAndItsRightSoftKeyGoesToTheMenu()
    {
        GameCanvas game = Host.maze();
        synchronized (game)
        {
            // With no monsters and 0 health, only the poison can push health below zero, and that
            // must bring up the defeat screen.
            game.monsterCount = 0;
            game.health = 0;
            game.poisonTimer = 100;
        }
        Host.waitFor("the defeat", () -> game.showDefeat);
        assertFalse(game.inGame);
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.showMainMenu);
        assertFalse(game.showDefeat);
        assertFalse(game.gameStarted);
    }

    @Test
    public void saveWritesTheStoreAndLoadGivesBackTheSameGame() throws Exception
    {
        GameCanvas game = Host.maze();
        // # (key code 35) opens the menu mid-game; the values set next differ from a fresh game's,
        // so a restore can be seen.
        Host.press(35);
        game.gold = 1234;
        game.playerX = 11;
        game.inventory[5][0] = Host.item(13, 7, 0, 0) | 1;
        game.level = 3;
        // Snapshots of the tiles, the backpack and the monsters' hit points, to compare after
        // Load.
        byte[][][] tiles = copy(game.tileFlags);
        int[] backpack = column(game.inventory, 0);
        int[] hitPoints = column(game.monsters, 24);
        // Entry 3 is Save: it goes back to the game and leaves exactly one record in the store
        // named data.
        game.menuIndex = 3;
        Host.press(Host.FIRE);
        assertTrue(game.inGame);
        RecordStore store = RecordStore.openRecordStore("data", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Host.press(35);
        // Each saved value is now changed, a tile cleared and the floor switched, and then entry
        // 2, Load, must bring each of them back.
        game.gold = 1;
        game.playerX = 10;
        game.inventory[5][0] = 0;
        Host.setTile(game, 2, 2, 0, 0);
        game.floor = 1;
        game.level = 1;
        game.menuIndex = 2;
        Host.press(Host.FIRE);
        assertTrue(game.inGame);
        assertEquals(1234, game.gold);
        assertEquals(11, game.playerX);
        assertEquals(6, game.playerY);
        assertEquals(0, game.floor);
        assertEquals(3, game.level);
        // Kills are worth what level 3's two kinds give, though the maze was made on level 1.
        assertEquals(40, game.monsterXpReward);
        assertEquals(70, game.bossXpReward);
        assertArrayEquals(backpack, column(game.inventory, 0));
        assertArrayEquals(hitPoints, column(game.monsters, 24));
        for (int i = 0; i < tiles.length; i++)
            for (int j = 0; j < tiles[i].length; j++)
                assertArrayEquals(tiles[i][j], game.tileFlags[i][j]);
        // The ring of tier 7 adds 10 to the damage once the stats are rebuilt.
        assertEquals(11, game.damageMin);
    }

    @Test
    public void aSaveThatFindsTheDeviceFullKeepsTheOldSave()
    {
        GameCanvas game = Host.maze();
        // Swaps the host's record store manager for one whose free space can be cut to nothing.
        FullingStore store = new FullingStore();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        Host.press(35);
        game.gold = 1234;
        game.menuIndex = 3;
        // The first save, with 1234 gold, has room; the second, with 1 gold, finds the device
        // full.
        Host.press(Host.FIRE);
        Host.press(35);
        store.full = true;
        game.gold = 1;
        game.menuIndex = 3;
        Host.press(Host.FIRE);
        store.full = false;
        Host.press(35);
        game.menuIndex = 2;
        // Load must give back 1234, so the failed save left the earlier record whole.
        Host.press(Host.FIRE);
        assertTrue(game.inGame);
        assertEquals(1234, game.gold);
    }

    /**
     * The host's store in memory, with no room left while full is set, as on a full handset.
     */
    private static final class FullingStore extends MemoryRecordStoreManager
    {
        volatile boolean full = false;

        @Override
        public int getSizeAvailable(RecordStoreImpl recordStoreImpl)
        {
            return this.full ? 0 : super.getSizeAvailable(recordStoreImpl);
        }
    }

    private static byte[][][] copy(byte[][][] tiles)
    {
        // Each innermost row is cloned, so later writes to tileFlags, such as the cleared tile,
        // leave the snapshot as it was.
        byte[][][] copy = new byte[tiles.length][tiles[0].length][];
        for (int i = 0; i < tiles.length; i++)
            for (int j = 0; j < tiles[i].length; j++)
                copy[i][j] = tiles[i][j].clone();
        return copy;
    }

    /**
     * Floor 0's words of a table, shifted right by shift.
     */
    private static int[] column(int[][] table, int shift)
    {
        int[] column = new int[table.length];
        for (int i = 0; i < table.length; i++)
            column[i] = table[i][0] >>> shift;
        return column;
    }
}
