/*
 * Runs an isometric dungeon game on a 176x220 canvas. A thread started by the constructor ticks
 * about every 180 ms: under the canvas lock it moves the player, the monsters and the spell and
 * monster projectiles, then repaints. keyPressed and keyReleased switch the screen flags and set
 * the movement and attack state that the next tick reads. paint draws the screen whose flag it
 * finds first, and in the game view it also applies melee and spell hits, projectile hits on the
 * player, poison and regeneration. Floor 0 levels come from a seeded Random, entities and items
 * are packed int words, and one RecordStore record saves the state.
 */
package app.midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Game view flag. While it is set, run moves the player, monsters and projectiles each tick,
     * and paint and keyPressed test it before any other screen flag.
     */
    boolean inGame = false;
    /**
     * Screen flags. paint draws the first that is set, in the order inGame, showMap, showMainMenu,
     * showSpellShop, showInventory, showItemDetails, showStats, showHelp, showDefeat, showEnding,
     * showSplash, showAbout. keyPressed tests them in its own order. Handlers therefore clear the
     * old flag whenever they set a new one.
     */
    boolean showMap = false;
    boolean showMainMenu = false;
    /**
     * Drawn over whatever screen is showing. Handlers set it, force a synchronous repaint, do slow
     * work such as level generation, then clear it.
     */
    boolean showLoading = false;
    boolean showInventory = false;
    boolean showItemDetails = false;
    boolean showSpellShop = false;
    /**
     * In the inventory screen, shopMode turns the fire key into buying or selling. buyMode picks
     * the shop stock column for display and purchase, and getItemPrice returns full prices only
     * while it is set.
     */
    boolean shopMode = false;
    boolean buyMode = true;
    boolean showStats = false;
    boolean showHelp = false;
    boolean showEnding = false;
    boolean showDefeat = false;
    boolean showSplash = true;
    boolean showAbout = false;
    /**
     * Set for the whole of paint. run yields until it is clear, both before it ticks and before it
     * waits out the frame, so game state is not moved while a frame is being drawn.
     */
    volatile boolean painting = false;
    /**
     * A direction key press clears it and each movePlayer call sets it at its end. A release that
     * arrives before the next tick only sets releaseQueued, so even a short tap moves or swings
     * once.
     */
    boolean actionReady = false;
    /**
     * A release seen before movePlayer ran. When it is set, movePlayer clears movement and attack
     * state at the end of its next call.
     */
    boolean releaseQueued = false;
    /**
     * When set, movePlayer takes the step even when canMoveTo refuses it, apart from passages and
     * the upper floor's monster. It also stops # from leaving for the main menu and makes the
     * inventory ignore keys 2, 4, 6 and 8.
     */
    boolean noClip = false;
    /**
     * Tile map indexed [x >> 2][y][floor], with four 2-bit tile codes packed into each byte along
     * x. The 11 bytes cover x 0 to 43 and the 42 rows cover y 0 to 41. Floor 0 is the generated
     * level and floor 1 is the fixed upper floor. Code 0 is blocked, and on floor 0 it is drawn
     * with wallTile. Code 1 is walkable floor. Code 2 is an obstacle that is drawn in depth
     * order. Code 3 is a passage: the exit cell leads to the next level and any other passage
     * switches floor.
     */
    byte[][][] tileFlags = null;
    /**
     * Start cell of each generated level. When a level starts, returnX and returnY point at the
     * centre of this cell in fine units.
     */
    int startX = 0;
    int startY = 0;
    /**
     * Exit cell on floor 0, fixed at (38, 39) by generateMaze. The third lever turns it into a
     * passage, and stepping into it loads the next level.
     */
    int exitX = 0;
    int exitY = 0;
    /**
     * Drives maze layout, loot, monster behaviour, damage rolls and visual jitter. startLevel
     * reseeds it twice, so only the maze and its contents repeat for a given seed and level.
     */
    private Random random = null;
    /**
     * Game seed. startLevel seeds the maze with seed plus level, so a loaded game regenerates the
     * same layout for each level. newGame takes it from the clock and the save stores it.
     */
    long seed = 15;
    /**
     * Draws and measures the proportional text; lineHeight caches its line height.
     */
    TextRenderer textRenderer;
    /**
     * Main menu rows in menuIndex order. Entries 1 and 3 are skipped during navigation and ignored
     * on selection until a game has started.
     */
    String[] menuItems = new String[]
    {
        "Новая игра", "Продолжить", "Загрузить", "Сохранить", "Помощь", "О программе", "Выход"
    };
    boolean gameStarted = false;
    int menuIndex = 0;
    Font defaultFont = null;
    Font gameFont = null;
    /**
     * fontHeight comes from the default font. lineHeight, from textRenderer, spaces every text
     * screen and is the scroll step on the stats screen.
     */
    int fontHeight = 0;
    int lineHeight = 0;
    /**
     * Start of the current tick in milliseconds. run waits until 180 ms after it, or 5000 ms on
     * the splash. A key on the splash sets it to 0 so that wait ends at once.
     */
    long lastTick = 0;
    /**
     * Player position in fine units, four per tile. x >> 2 is the tile and x & 3 the quarter step
     * that scrolls the view smoothly. Monsters, items and projectiles use the same units.
     */
    int playerX = 0;
    int playerY = 0;
    /**
     * Dungeon level, 1 to 15. (level & 0xe) >> 1 picks the monster pair, so most levels share
     * their monsters with a neighbouring level. The same expression indexes unitStats and
     * loadTileImages' image choice.
     */
    int level = 0;
    /**
     * 0 is the generated dungeon and 1 the fixed upper floor. It picks the column of monsters and
     * mapItems and the third index of tileFlags.
     */
    int floor = 1;
    /**
     * Levers pulled on floor 0 this level; the third opens the exit. upperLeverCount counts the
     * upper floor's levers, and its third opens the passage at (20, 23).
     */
    byte leverCount = 0;
    byte upperLeverCount = 0;
    /**
     * Fine positions kept across floor changes. returnX and returnY are where the player reappears
     * on floor 0, and homeX and homeY where they reappear on floor 1.
     */
    int returnX = 0;
    int returnY = 0;
    int homeX = 0;
    int homeY = 0;
    /**
     * Holds the splash image until run swaps in the main sheet. The main sheet supplies item
     * icons, spell icons, projectiles, ground markers and HUD symbols.
     */
    Image spriteSheet = null;
    private Image floorTile = null;
    private Image wallTile = null;
    private Image heroAttackImage = null;
    private Image heroIdleImage = null;
    private Image enemySpriteA = null;
    private Image enemySpriteB = null;
    private Image obstacleImage = null;
    /**
     * First spriteRects row of the monster frames for kind A and kind B, taken from spriteOffsets
     * when images load. Dead monsters use the frame 12 rows further on.
     */
    private int spriteIndexA = 0;
    private int spriteIndexB = 0;
    private Thread thread = null;
    /**
     * Per-frame draw entries. Bits 0-9 and 10-19 hold a 10-bit signed screen x and y. Bits 20-23
     * hold the kind: 1 monster, 2 obstacle, 3 item, 4 projectile, 15 player. Bits 24 up hold the
     * index of the monster, item or projectile slot.
     */
    int[] drawList = null;
    /**
     * Counts ticks. Its low bits pace animation, regeneration every 16, 32, 64 or 128 ticks,
     * poison damage every 8, the wall drift and the level-up blink.
     */
    int frameCounter = 0;
    /**
     * Ticks of extra repainting while the game view is not shown; run counts it down and repaints
     * once per tick.
     */
    int messageTimer = 0;
    /**
     * expTable[n] is the total experience needed for player level n. checkLevelUp compares against
     * index playerLevel + 1, and the HUD bar spans the band from playerLevel to playerLevel + 1.
     */
    int[] expTable = new int[]
    {
        0, 0, 500, 1000, 2000, 4000, 8000, 15000, 30000, 60000, 120000, 240000, 5000000
    };
    int playerLevel;
    int experience;
    int gold;
    /**
     * The four attributes rise only through stat points. maxHealth, maxMana, defense and the
     * damage range are rebuilt from them and from the equipped items by recalcStats.
     */
    int strength;
    int endurance;
    int agility;
    int intellect;
    int health;
    int maxHealth;
    int mana;
    int maxMana;
    int damageMin;
    int damageMax;
    int reserved;
    int reservedExtra;
    int defense;
    int damageReduction;
    /**
     * Unspent points: four stat points and one spell point per player level. Stat points are spent
     * with keys 1-4 on the stats screen; spell points raise spell power in the spell screen.
     */
    byte statPoints;
    byte spellPoints;
    /**
     * Ticks of poison left; paint counts it down and drains health. Cures set it to -1, which ends
     * the poison because every use of it needs a positive value.
     */
    int poisonTimer;
    /**
     * Percent from equipped amulets. rollMonsterDamage resists a poisoning when a 0-99 roll falls
     * at or below it.
     */
    int poisonResist;
    boolean healthRegen;
    boolean manaRegen;
    /**
     * Set bonuses computed by recalcStats. setBonus adds 3 to all four attributes and spellBonus
     * adds 3 to spell power. poisonImmune turns off poisoning and freeCasting turns off mana
     * costs.
     */
    int setBonus = 0;
    int spellBonus = 0;
    boolean poisonImmune = false;
    boolean freeCasting = false;
    boolean levelUpFlash = false;
    /**
     * Four projectile slots of seven ints: type, fine x, fine y, step x, step y, life and owner
     * monster. Slot 0 is the player's spell, and its type is the selected spell; slots 1-3 are
     * monster shots. Life -1 marks a free slot, 0 a hit to draw once, and a positive value the
     * ticks left in flight.
     */
    int[][] battlers = null;
    /**
     * Spell grid cursor 0-7: bit 2 picks the row of four and bits 0-1 the column.
     */
    byte spellCursor = 0;
    /**
     * Rows by spell index: 0 is spell power, raised by spell points and saved with the game; 1 is
     * the player level needed; 2 and 3 are the base minimum and maximum damage; 4 is the mana
     * cost.
     */
    byte[][] spellTable = new byte[][]
    {
        {
            1, 1, 1, 1, 1, 1, 1, 1
        }
        ,
        {
            1, 2, 3, 4, 6, 7, 8, 9
        }
        ,
        {
            3, 4, 6, 8, 10, 3, 6, 8
        }
        ,
        {
            5, 6, 8, 10, 12, 4, 8, 10
        }
        ,
        {
            1, 2, 5, 8, 10, 30, 40, 60
        }
    };
    /**
     * Display names by spell index, parallel to the spellTable columns.
     */
    String[] spellNames = new String[]
    {
        "Камень", "Искры", "Кислота", "Шаровая молния", "Огненный шар", "Землетрясение", "Тьма", "Свет"
    };
    /**
     * Set by the cast key so the next frame shows the walking pose; paint clears it after drawing
     * the player.
     */
    boolean justCast = false;
    /**
     * Item words per floor. The low byte is fine x, the next byte fine y, bit 16 means present,
     * bits 19-23 hold the type and bits 24 up the tier. Types 16 and 17 are levers before and
     * after pulling, 18 is the book that ends the game, and 15 is picked up as money. A zero word
     * is an empty slot.
     */
    int[][] mapItems = null;
    /**
     * 35 slots shown as 5 rows of 7. Column 0 is the backpack and column 1 the shop stock. Words
     * use the mapItems layout with the position bits cleared, bit 0 marks an equipped item, and
     * only 4 type bits are read from them.
     */
    int[][] inventory = null;
    int cursorX = 0;
    int cursorY = 0;
    int scrollOffset = 0;
    int contentHeight = 0;
    /**
     * Monster words per floor. The low byte is fine x, the next byte fine y, bits 16-23 are flags
     * and bits 24-31 hit points. In the flags, bit 0 is the walk frame, bits 1-2 the facing, bit 3
     * the bite frame, bit 4 alive, bit 5 a visible health bar and bit 7 kind B.
     */
    int[][] monsters = null;
    int monsterCount = 0;
    /**
     * Rows by monster type: 0 is maximum hit points, 1 and 2 the damage range, 3 the experience
     * reward and 5 the poison duration in ticks. Lookups use type (level & 0xe) >> 1 for kind A
     * and the type after it for kind B.
     */
    int[][] unitStats = new int[][]
    {
        {
            10, 40, 70, 100, 130, 160, 190, 220, 250
        }
        ,
        {
            1, 2, 3, 4, 5, 6, 7, 8, 9
        }
        ,
        {
            2, 4, 6, 8, 10, 12, 14, 17, 20
        }
        ,
        {
            10, 40, 70, 100, 130, 160, 190, 220, 250
        }
        ,
        {
            0, 0, 1, 6, 26, 107, 351, 1407, 6911
        }
        ,
        {
            20, 0, 40, 0, 60, 0, 80, 110, 150
        }
    };
    /**
     * Experience for killing a kind A or kind B monster on the current level, from unitStats row
     * 3.
     */
    int monsterXpReward = 0;
    int bossXpReward = 0;
    /**
     * Monster types of kind A and kind B for the loaded level. They decide damage, poisoning and
     * which kinds can shoot.
     */
    int monsterTypeA = 0;
    int monsterTypeB = 0;
    /**
     * First spriteRects row of each monster type's frames; entry 9 is used on the upper floor.
     */
    int[] spriteOffsets = new int[]
    {
        33, 46, 59, 72, 85, 98, 111, 124, 137, 150
    };
    /**
     * Results of the last canMoveTo call: whether a live monster or a present item stood on the
     * target, and that item's index.
     */
    boolean monsterBlocked = false;
    boolean itemBlocked = false;
    int blockingItemIndex = 0;
    /**
     * Walking frame 0-3, advanced by paint on each frame that shows the walking player.
     */
    int attackFrame = 0;
    /**
     * Melee swing phase 0-2, advanced by movePlayer in attack mode. paint lands the hit on the
     * monster ahead while it is 2.
     */
    int attackStep = 0;
    /**
     * Facing 0 to 3 means -x, +y, +x and -y, as set by keys 4, 2, 6 and 8.
     */
    int facing = 0;
    /**
     * Step per tick for the held direction key, in fine units. keyReleased or movePlayer clear it.
     */
    int moveDx = 0;
    int moveDy = 0;
    /**
     * 0 for walking and 1 for attacking. It is only set to 1 on floor 0.
     */
    int actionMode = 0;
    Image menuBackground = null;
    Image arrowUpImage = null;
    Image arrowDownImage = null;
    Image digitsImage = null;
    Image spellIconsImage = null;
    /**
     * Cumulative x offsets into digitsImage for the glyphs drawText handles. A glyph's width is
     * the difference between its entry and the next.
     */
    byte[] charWidths = new byte[]
    {
        0, 4, 9, 14, 19, 23, 28, 31, 37, 46, 53, 61, 69, 76, 84, 92, 100, 108, 116, 119, 123
    };
    MusicPlayer music;
    /**
     * Vertical wall offset 0-3 that drifts every fourth frame, so the walls bob slightly.
     */
    int cameraShake = 0;
    /**
     * Set by key handlers through requestRepaint. run consumes it by repainting and then clearing
     * it.
     */
    volatile boolean repaintRequested = false;
    /**
     * Text for the help, about, ending and item detail screens. '~' marks a forced line break for
     * drawWrappedText.
     */
    StringBuffer textBuffer = new StringBuffer();
    int textPos = 0;
    /**
     * Clip saved by saveClip and put back by restoreClip around wrapped text.
     */
    int savedClipX;
    int savedClipY;
    int savedClipWidth;
    int savedClipHeight;
    /**
     * First visible line of wrapped text; scrollText keeps it between 0 and pageCount.
     */
    int textScroll;
    /**
     * Lines past the first screenful, as counted by the last drawWrappedText call.
     */
    int pageCount;
    /**
     * Row 0 is the health bonus by tier for type 4 amulets, and type 5 gives half of it as mana.
     * Row 1 is the poison resistance percent by tier for type 6.
     */
    byte[][] itemEffects = new byte[][]
    {
        {
            10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 0, 0, 0, 0, 0
        }
        ,
        {
            5, 10, 15, 20, 25, 30, 35, 40, 50, 60, 70, 80, 0, 0, 0, 0, 0
        }
    };
    /**
     * Row 0 holds cumulative weights for item types against a 0-127 roll. Row 1 holds tier weights
     * against a roll whose bound grows with the level. rollItemDrop walks both.
     */
    int[][] itemRarity = new int[][]
    {
        {
            24, 10, 10, 7, 4, 3, 2, 10, 10, 10, 6, 6, 6, 3, 1, 16
        }
        ,
        {
            280, 200, 150, 100, 70, 60, 50, 40, 20, 15, 10, 5, 0, 0
        }
    };
    /**
     * Opened anew by each read or write and closed at the end. The save lives in record 1 of the
     * store named by saveName.
     */
    private static RecordStore saveStore;
    static final String saveName = "data";
    /**
     * Sprite frames as source x, source y, width, height, anchor x and anchor y in their source
     * image. Drawing puts the anchor at the entry's screen point, so the frame's top-left lands at
     * that point minus (anchor minus source).
     */
    byte[][] spriteRects = new byte[][]
    {
        {
            0, 0, 0, 0, 0, 0
        }
        ,
        {
            23, 0, 14, 41, 32, 33
        }
        ,
        {
            0, 0, 23, 32, 8, 30
        }
        ,
        {
            37, 0, 13, 38, 40, 28
        }
        ,
        {
            73, 0, 24, 31, 86, 26
        }
        ,
        {
            85, 31, 13, 30, 93, 55
        }
        ,
        {
            69, 32, 17, 29, 75, 58
        }
        ,
        {
            99, 29, 14, 32, 103, 52
        }
        ,
        {
            97, 0, 18, 26, 106, 23
        }
        ,
        {
            21, 41, 24, 20, 39, 56
        }
        ,
        {
            0, 32, 21, 29, 9, 58
        }
        ,
        {
            50, 0, 23, 34, 54, 25
        }
        ,
        {
            45, 34, 24, 20, 56, 50
        }
        ,
        {
            0, 0, 14, 27, 6, 23
        }
        ,
        {
            14, 0, 14, 26, 20, 23
        }
        ,
        {
            28, 0, 17, 29, 36, 23
        }
        ,
        {
            45, 0, 9, 27, 48, 23
        }
        ,
        {
            54, 0, 14, 29, 60, 25
        }
        ,
        {
            68, 0, 13, 28, 73, 25
        }
        ,
        {
            81, 0, 17, 30, 88, 25
        }
        ,
        {
            98, 0, 9, 29, 101, 25
        }
        ,
        {
            9, 26, 16, 31, 16, 51
        }
        ,
        {
            0, 28, 9, 29, 3, 53
        }
        ,
        {
            40, 28, 13, 29, 46, 53
        }
        ,
        {
            25, 29, 15, 28, 32, 54
        }
        ,
        {
            66, 28, 16, 29, 72, 51
        }
        ,
        {
            82, 30, 9, 27, 86, 53
        }
        ,
        {
            53, 30, 13, 27, 58, 53
        }
        ,
        {
            91, 31, 15, 26, 97, 54
        }
        ,
        {
            107, 0, 8, 30, 110, 24
        }
        ,
        {
            115, 0, 14, 27, 121, 24
        }
        ,
        {
            120, 28, 9, 29, 123, 52
        }
        ,
        {
            106, 31, 14, 26, 112, 54
        }
        ,
        {
            0, 0, 6, 9, 2, 8
        }
        ,
        {
            6, 0, 7, 7, 9, 8
        }
        ,
        {
            13, 0, 6, 6, 15, 8
        }
        ,
        {
            19, 0, 7, 8, 22, 10
        }
        ,
        {
            26, 0, 6, 7, 28, 9
        }
        ,
        {
            32, 0, 7, 9, 34, 11
        }
        ,
        {
            39, 0, 6, 8, 40, 8
        }
        ,
        {
            45, 0, 8, 7, 47, 9
        }
        ,
        {
            53, 0, 8, 8, 57, 10
        }
        ,
        {
            61, 0, 9, 9, 66, 13
        }
        ,
        {
            70, 0, 9, 9, 72, 13
        }
        ,
        {
            79, 0, 9, 8, 81, 11
        }
        ,
        {
            88, 2, 9, 6, 92, 4
        }
        ,
        {
            0, 0, 23, 16, 12, 8
        }
        ,
        {
            25, 0, 19, 18, 33, 8
        }
        ,
        {
            0, 17, 22, 19, 8, 26
        }
        ,
        {
            22, 19, 23, 16, 31, 26
        }
        ,
        {
            0, 37, 22, 17, 11, 44
        }
        ,
        {
            23, 36, 21, 19, 34, 45
        }
        ,
        {
            0, 55, 20, 17, 9, 63
        }
        ,
        {
            21, 56, 22, 16, 30, 64
        }
        ,
        {
            44, 0, 18, 17, 54, 9
        }
        ,
        {
            45, 18, 21, 17, 52, 29
        }
        ,
        {
            47, 36, 16, 23, 53, 47
        }
        ,
        {
            44, 59, 22, 13, 55, 65
        }
        ,
        {
            1, 10, 6, 5, 3, 12
        }
        ,
        {
            0, 0, 17, 15, 7, 7
        }
        ,
        {
            19, 0, 18, 15, 26, 7
        }
        ,
        {
            0, 16, 17, 15, 7, 23
        }
        ,
        {
            18, 16, 16, 14, 25, 23
        }
        ,
        {
            0, 32, 17, 16, 7, 40
        }
        ,
        {
            18, 33, 18, 15, 26, 40
        }
        ,
        {
            0, 49, 17, 15, 8, 57
        }
        ,
        {
            19, 49, 17, 16, 26, 57
        }
        ,
        {
            38, 0, 18, 15, 46, 7
        }
        ,
        {
            39, 16, 17, 20, 46, 28
        }
        ,
        {
            38, 38, 18, 19, 46, 49
        }
        ,
        {
            37, 59, 18, 15, 45, 67
        }
        ,
        {
            0, 65, 11, 9, 5, 71
        }
        ,
        {
            0, 0, 22, 20, 10, 15
        }
        ,
        {
            22, 0, 22, 24, 31, 16
        }
        ,
        {
            44, 0, 26, 21, 50, 14
        }
        ,
        {
            70, 0, 27, 25, 77, 14
        }
        ,
        {
            0, 24, 25, 23, 14, 36
        }
        ,
        {
            26, 24, 26, 22, 42, 37
        }
        ,
        {
            52, 25, 23, 23, 65, 38
        }
        ,
        {
            75, 25, 23, 21, 88, 39
        }
        ,
        {
            0, 47, 25, 16, 13, 60
        }
        ,
        {
            26, 48, 26, 28, 38, 66
        }
        ,
        {
            53, 49, 25, 29, 65, 68
        }
        ,
        {
            1, 63, 25, 15, 10, 76
        }
        ,
        {
            79, 47, 10, 6, 83, 50
        }
        ,
        {
            0, 0, 14, 12, 8, 6
        }
        ,
        {
            15, 0, 15, 13, 23, 6
        }
        ,
        {
            0, 13, 14, 12, 8, 21
        }
        ,
        {
            16, 13, 14, 13, 23, 21
        }
        ,
        {
            0, 25, 14, 12, 4, 33
        }
        ,
        {
            14, 26, 14, 12, 18, 34
        }
        ,
        {
            0, 38, 14, 12, 4, 44
        }
        ,
        {
            15, 38, 14, 12, 19, 44
        }
        ,
        {
            31, 0, 11, 11, 36, 7
        }
        ,
        {
            30, 11, 12, 12, 36, 19
        }
        ,
        {
            30, 23, 11, 12, 34, 31
        }
        ,
        {
            30, 35, 12, 10, 34, 42
        }
        ,
        {
            31, 46, 8, 4, 34, 47
        }
        ,
        {
            0, 0, 9, 26, 3, 21
        }
        ,
        {
            9, 0, 26, 26, 25, 21
        }
        ,
        {
            35, 0, 16, 28, 41, 23
        }
        ,
        {
            51, 0, 11, 28, 56, 23
        }
        ,
        {
            0, 26, 10, 28, 4, 48
        }
        ,
        {
            10, 26, 23, 27, 18, 49
        }
        ,
        {
            33, 28, 16, 26, 41, 49
        }
        ,
        {
            49, 28, 16, 27, 54, 49
        }
        ,
        {
            65, 0, 12, 38, 72, 31
        }
        ,
        {
            0, 54, 26, 34, 9, 85
        }
        ,
        {
            65, 40, 12, 39, 69, 71
        }
        ,
        {
            26, 55, 27, 33, 40, 83
        }
        ,
        {
            53, 55, 12, 10, 58, 60
        }
        ,
        {
            0, 0, 21, 15, 11, 8
        }
        ,
        {
            21, 0, 21, 14, 31, 7
        }
        ,
        {
            0, 15, 23, 17, 8, 23
        }
        ,
        {
            23, 15, 19, 18, 30, 23
        }
        ,
        {
            0, 33, 19, 19, 9, 42
        }
        ,
        {
            19, 33, 23, 19, 32, 43
        }
        ,
        {
            0, 52, 22, 14, 10, 60
        }
        ,
        {
            22, 52, 20, 14, 30, 60
        }
        ,
        {
            0, 66, 11, 10, 5, 70
        }
        ,
        {
            23, 66, 10, 14, 28, 76
        }
        ,
        {
            33, 66, 9, 14, 36, 77
        }
        ,
        {
            12, 66, 10, 10, 14, 71
        }
        ,
        {
            4, 76, 11, 5, 8, 78
        }
        ,
        {
            0, 0, 13, 33, 5, 28
        }
        ,
        {
            13, 0, 13, 35, 19, 28
        }
        ,
        {
            26, 0, 15, 35, 33, 28
        }
        ,
        {
            41, 0, 12, 34, 46, 29
        }
        ,
        {
            0, 36, 13, 35, 6, 65
        }
        ,
        {
            13, 36, 14, 35, 18, 65
        }
        ,
        {
            27, 35, 14, 36, 32, 64
        }
        ,
        {
            41, 36, 12, 33, 46, 64
        }
        ,
        {
            53, 0, 12, 33, 58, 27
        }
        ,
        {
            65, 0, 27, 33, 79, 27
        }
        ,
        {
            53, 33, 15, 38, 60, 60
        }
        ,
        {
            68, 33, 26, 27, 78, 59
        }
        ,
        {
            71, 61, 12, 8, 76, 66
        }
        ,
        {
            0, 0, 21, 32, 11, 28
        }
        ,
        {
            22, 0, 32, 35, 44, 28
        }
        ,
        {
            55, 0, 28, 33, 62, 27
        }
        ,
        {
            85, 0, 14, 34, 90, 30
        }
        ,
        {
            0, 37, 25, 33, 13, 65
        }
        ,
        {
            25, 35, 29, 35, 32, 64
        }
        ,
        {
            55, 35, 28, 36, 72, 64
        }
        ,
        {
            83, 34, 17, 34, 89, 63
        }
        ,
        {
            0, 72, 13, 31, 5, 100
        }
        ,
        {
            15, 71, 22, 33, 30, 101
        }
        ,
        {
            85, 68, 14, 38, 91, 101
        }
        ,
        {
            39, 71, 24, 32, 45, 100
        }
        ,
        {
            66, 73, 13, 7, 71, 77
        }
        ,
        {
            0, 0, 12, 29, 5, 25
        }
        ,
        {
            12, 0, 18, 29, 21, 25
        }
    };

    /**
     * Loads the fixed images, sizes the state arrays and starts the tick thread. The thread starts
     * last, so run finds everything allocated. An exception is only printed; later fields stay
     * unset and the thread is not started.
     */
    public GameCanvas()
    {
        try
        {
            this.setFullScreenMode(true);
            this.lastTick = System.currentTimeMillis();
            this.spriteSheet = Image.createImage("/prm/splash.png");
            this.menuBackground = Image.createImage("/prm/menu1.png");
            this.arrowUpImage = Image.createImage("/prm/up.png");
            this.arrowDownImage = Image.createImage("/prm/down.png");
            this.digitsImage = Image.createImage("/prm/num.png");
            this.spellIconsImage = Image.createImage("/prm/mt.png");
            this.textRenderer = new TextRenderer();
            this.music = new MusicPlayer();
            this.random = new Random();
            this.tileFlags = new byte[11][42][2];
            this.drawList = new int[128];
            this.monsters = new int[77][2];
            this.mapItems = new int[65][2];
            this.inventory = new int[35][2];
            this.battlers = new int[4][7];
            this.menuIndex = 0;
            this.gameStarted = false;
            this.defaultFont = Font.getDefaultFont();
            this.gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            this.fontHeight = this.defaultFont.getHeight();
            this.lineHeight = this.textRenderer.getLineHeight();
            this.heroIdleImage = Image.createImage("/prm/hw.png");
            this.heroAttackImage = Image.createImage("/prm/hf.png");
            // clearBattlers keeps slot 0's type, so it is set to -1 first to start with no spell
            // selected.
            this.battlers[0][0] = -1;
            this.clearBattlers();
            // Leaves floorTile, obstacleImage and enemySpriteA loaded before any game starts.
            this.loadUpperFloorImages();
            System.gc();
            this.thread = new Thread(this);
            this.thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tick loop. The first pass shows the splash for up to five seconds, swaps in the main sprite
     * sheet, opens the menu and starts the music. After that, each pass waits for paint to finish
     * and updates the game under the canvas lock while the game view is active. It then repaints
     * and pads the pass to 180 ms from lastTick.
     */
    public void run()
    {
        while (true)
        {
            this.lastTick = System.currentTimeMillis();
            if (this.showSplash)
            {
                // Busy wait with yield. A key on the splash sets lastTick to 0, so this ends at
                // once.
                while (System.currentTimeMillis() - this.lastTick < 5000l)
                    Thread.yield();
                try
                {
                    // Dropping the splash before gc lets it be reclaimed before the larger sheet
                    // is decoded.
                    this.spriteSheet = null;
                    System.gc();
                    this.spriteSheet = Image.createImage("/prm/a.png");
                }
                catch (Exception e)
                {
                }
                this.showSplash = false;
                this.showMainMenu = true;
                this.repaint();
                this.serviceRepaints();
                this.music.startMusic();
                continue;
            }
            while (this.painting)
                Thread.yield();
            if (this.inGame)
            {
                // movePlayer runs first, so monsters react to the new position and projectiles
                // advance after both have moved.
                synchronized (this)
                {
                    this.movePlayer(this.moveDx, this.moveDy, this.actionMode);
                    this.updateMonsters();
                    this.updateBattlers();
                }
                // serviceRepaints blocks until paint has run, so the next tick sees the hits,
                // poison and regeneration that paint applies.
                this.repaint();
                this.serviceRepaints();
            }
            else if (this.messageTimer > 0)
            {
                // Outside the game view, a running messageTimer repaints once per tick until it
                // reaches 0.
                this.messageTimer--;
                this.repaint();
                this.serviceRepaints();
            }
            // Repaint asked for by a key handler. The flag is cleared only after the frame is
            // drawn.
            if (this.isRepaintRequested())
            {
                this.repaint();
                this.serviceRepaints();
                this.clearRepaintRequest();
            }
            this.frameCounter++;
            while (this.painting)
                Thread.yield();
            // Pads each pass to 180 ms from lastTick, about five and a half ticks a second. A slow
            // pass skips the wait.
            while (System.currentTimeMillis() - this.lastTick < 180l)
                Thread.yield();
        }
    }

    /**
     * Frees all four projectile slots: type -1, life -1, owner -1, and position and step 0. Slot
     * 0's type is kept because it is the selected spell.
     */
    void clearBattlers()
    {
        int type = this.battlers[0][0];
        for (int i = 0; i < 4; i++)
        {
            this.battlers[i][0] = -1;
            this.battlers[i][1] = 0;
            this.battlers[i][2] = 0;
            this.battlers[i][3] = 0;
            this.battlers[i][4] = 0;
            this.battlers[i][5] = -1;
            this.battlers[i][6] = -1;
        }
        this.battlers[0][0] = type;
    }

    // Sign-extends a 10-bit screen coordinate packed into a draw list entry.
    private int signExtend10(int value)
    {
        // Keeps the low 10 bits and copies bit 9 into the rest, so 0x3f6 becomes -10 and 0x00a
        // stays 10.
        int result = value & 0x3ff;
        if ((result & 0x200) != 0)
            result |= 0xfffffc00;
        return result;
    }

    /**
     * Draws the screen whose flag comes first. In the game view it draws the ground as an
     * isometric grid centred on the player. It then queues obstacles, projectiles, monsters, items
     * and the player in drawList, sorts them by screen y, draws them and adds the HUD. Along the
     * way it changes game state: melee and spell hits on monsters, projectile hits on the player,
     * poison, regeneration and the walking frame.
     */
    protected void paint(Graphics graphics)
    {
        // 1 on frames where attackStep is 2, so a melee hit lands only on that phase of the swing.
        int attackReady = 0;

        int baseX = 24;
        int baseY = 34;
        // Every fourth frame the wall offset drifts by -1, 0 or +1, the sign of a 0-127 roll minus
        // 64, and is clamped to 0-3.
        if ((this.frameCounter & 3) == 2)
        {
            this.cameraShake += this.sign(this.rollPercent() - 64);
            if (this.cameraShake > 3)
                this.cameraShake = 3;
            if (this.cameraShake < 0)
                this.cameraShake = 0;
        }
        // Tells run to hold its tick until this frame is finished.
        this.painting = true;
        graphics.setColor(0);
        graphics.setFont(this.gameFont);
        if (!this.inGame)
        {
            // Screens other than the game view are laid out for a fixed 176x220 area and start
            // from black.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
        }
        if (this.inGame)
        {
            int shakeX;
            int shakeY;
            // An area spell (type 5 and up) in flight shakes the whole view by 3 px on each axis.
            // The full screen is only cleared when there is no shake.
            if (this.battlers[0][5] > 0 && this.battlers[0][0] >= 5)
            {
                shakeX = 3 * ((this.random.nextInt() & 1) * 2 - 1);
                shakeY = 3 * ((this.random.nextInt() & 1) * 2 - 1);
            }
            else
            {
                shakeY = 0;
                shakeX = 0;
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
            int originX = baseX + shakeX;
            int originY = baseY + shakeY;
            graphics.setColor(0);
            // Spell 7 in flight turns the play area yellow.
            if (this.battlers[0][5] > 0 && this.battlers[0][0] == 7)
                graphics.setColor(16776960);
            graphics.fillRect(-shakeX + originX, -shakeY + originY, 178, 148);
            graphics.fillRect(0, 26, 176, 148);
            int drawCount = 0;
            // Walks 16 rows by 6 columns of the diamond grid around the player. Successive rows
            // alternately drop one cell in y and one in x, each column adds one to x and removes
            // one from y, and odd rows shift 24 px. With the player at fine (80, 80), row 0 col 0
            // is cell (21, 25) at screen (-56, -50), and row 1 col 0 is cell (21, 24) at (-32,
            // -35).
            for (int row = -1; row < 15; row++)
            {
                for (int col = -1; col < 5; col++)
                {
                    int cellX = (this.playerX >> 2) + 1 + col - row / 2;
                    int cellY = (this.playerY >> 2) - 1 + 6 - (row + 1) / 2 - col;
                    // Quarter steps scroll the grid: each fine step in x moves the tiles 6 px left
                    // and 4 px down, and each in y moves them 6 px right and 4 px down.
                    int screenX = ((row & 1) == 0 ? 0 : 24) + col * 48 - 48 - 8 - (this.playerX & 3) * 6 + (this.playerY & 3) * 6;
                    int screenY = row * 15 - 50 + (this.playerX & 3) * 4 + (this.playerY & 3) * 4;
                    // Cells 0-40 come from the map. Cells outside it are drawn as wall on floor 0
                    // and left black on floor 1.
                    if (cellX <= 40 && cellX >= 0 && cellY >= 0 && cellY <= 40)
                    {

                        int tile = this.getTile(cellX, cellY, this.floor);
                        // Ground is skipped for tiles well off screen and while spell 6 or 7 is in
                        // flight.
                        if (screenX > -96 && screenX < 176 && screenY > -120 && screenY < 148 && (this.battlers[0][5] <= 0 || this.battlers[0][0] < 6))
                        {
                            if (tile != 0)
                            {
                                // A passage draws the floor tile 2 px further left, plus a 26x8
                                // mark from the sprite sheet.
                                if (tile == 3)
                                {
                                    graphics.setClip(0, 26, 176, 148);
                                    graphics.drawImage(this.floorTile, screenX + originX - 2, screenY + originY, 0);
                                    graphics.setClip(screenX + originX + 9, screenY + originY + 12, 26, 8);
                                    graphics.drawImage(this.spriteSheet, screenX + originX + 9 - 24, screenY + originY + 12 - 80, 0);
                                    graphics.setClip(0, 0, 176, 220);
                                }
                                else
                                {
                                    graphics.setClip(0, 26, 176, 148);
                                    graphics.drawImage(this.floorTile, screenX + originX, screenY + originY + 2, 0);
                                    graphics.setClip(0, 0, 176, 220);
                                }
                            }
                            else if (this.floor != 1)
                            {
                                // Blocked cells on floor 0 draw a 48x30 slice of wallTile lowered
                                // by cameraShake. (30 * (frameCounter & 2)) >> 1 is 0 or 30, so
                                // the slice alternates between two frames every two ticks.
                                graphics.setClip(0, 26, 176, 148);
                                graphics.clipRect(screenX + originX, screenY + originY + 9 - this.cameraShake, 48, 30);
                                graphics.drawImage(this.wallTile, screenX + originX, screenY + originY + 9 - this.cameraShake - (30 * (this.frameCounter & 2) >> 1), 0);
                                graphics.setClip(-shakeX, -shakeY, 176, 148);
                            }
                        }
                        // Obstacles are not drawn with the ground. They are queued as kind 2 at
                        // the tile's centre (+24, +15), so sorting can place them in front of or
                        // behind sprites. Spell 7 hides them.
                        if (tile == 2 && (this.battlers[0][5] <= 0 || this.battlers[0][0] != 7))
                        {
                            this.drawList[drawCount++] = 0x200000 | (screenX + 24 & 0x3ff | (screenY + 15 & 0x3ff) << 10) & 0xfffff;
                        }
                    }
                    else if ((this.battlers[0][5] <= 0 || this.battlers[0][0] < 6) && this.floor != 1)
                    {
                        graphics.setClip(0, 26, 176, 148);
                        graphics.clipRect(screenX + originX, screenY + originY + 9 - this.cameraShake, 48, 30);
                        graphics.drawImage(this.wallTile, screenX + originX, screenY + originY + 9 - this.cameraShake - (30 * (this.frameCounter & 2) >> 1), 0);
                        graphics.setClip(-shakeX, -shakeY, 176, 148);
                    }
                }
            }
            int playerCellX = this.playerX >> 2;
            int playerCellY = this.playerY >> 2;
            // Projectiles are drawn only on floor 0, and only for slots in flight or just hit with
            // a type of 0-4; area spells have no sprite.
            if (this.floor == 0)
            {
                for (int battlerIndex = 0; battlerIndex < 4; battlerIndex++)
                {
                    if (this.battlers[battlerIndex][5] >= 0 && this.battlers[battlerIndex][0] >= 0 && this.battlers[battlerIndex][0] < 5)
                    {
                        int bx = this.battlers[battlerIndex][1] >> 2;
                        int by = this.battlers[battlerIndex][2] >> 2;
                        // This inverts the tile loop: the row equals the sum of the player's cell
                        // coordinates plus 6, minus the entity's.
                        int isoRow = playerCellX + playerCellY + 6 - by - bx;
                        // Same x formula as the tile loop, with the column solved from the cell.
                        // For an entity in the player's own cell with no quarter steps anywhere
                        // this gives (40, 40), and the entry adds (24, 27) to that.
                        int bScreenX = ((isoRow & 1) == 0 ? 0 : 24) + (playerCellY - 1 + 6 - (isoRow + 1 >> 1) - by) * 48 - 48 - 8 - (this.playerX & 3) * 6 + (this.playerY & 3) * 6;
                        int bScreenY = isoRow * 15 - 50 + ((this.playerX & 3) << 2) + ((this.playerY & 3) << 2);
                        if (bScreenX > -96 && bScreenX < 176 && bScreenY > -120 && bScreenY < 148)
                        {
                            int fx = this.battlers[battlerIndex][1] & 3;
                            int fy = this.battlers[battlerIndex][2] & 3;
                            // The entity's own quarter steps move it 6 px per unit of x minus y,
                            // and 4 px upward per unit of x plus y. The slot index goes in bits 24
                            // up.
                            this.drawList[drawCount++] = ((0x400000 | (bScreenX + 24 + (fx - fy) * 6 & 0x3ff | (bScreenY + 27 - (fx + fy << 2) & 0x3ff) << 10) & 0xfffff)) | (battlerIndex << 24);
                        }
                    }
                }
            }
            // Monsters more than 8 cells away on either axis are skipped before the screen maths.
            for (int mIndex = 0; mIndex < this.monsterCount; mIndex++)
            {
                int mPacked = this.monsters[mIndex][this.floor];
                int mx = (mPacked >> 2) & 0x3f;
                if (Math.abs(mx - playerCellX) <= 8)
                {
                    int my = (mPacked >> 10) & 0x3f;
                    if (Math.abs(my - playerCellY) <= 8)
                    {
                        int isoRow = playerCellX + playerCellY + 6 - my - mx;
                        int mScreenX = ((isoRow & 1) == 0 ? 0 : 24) + (playerCellY - 1 + 6 - (isoRow + 1 >> 1) - my) * 48 - 48 - 8 - (this.playerX & 3) * 6 + (this.playerY & 3) * 6;
                        int mScreenY = isoRow * 15 - 50 + ((this.playerX & 3) << 2) + ((this.playerY & 3) << 2);
                        if (mScreenX > -96 && mScreenX < 176 && mScreenY > -120 && mScreenY < 148)
                        {
                            int fx = mPacked & 3;
                            int fy = (mPacked >> 8) & 3;
                            this.drawList[drawCount++] = ((0x100000 | (mScreenX + 24 + (fx - fy) * 6 & 0x3ff | (mScreenY + 27 - (fx + fy << 2) & 0x3ff) << 10) & 0xfffff)) | (mIndex << 24);
                        }
                    }
                }
            }
            // Map items follow the same steps; a zero word is an empty slot and is skipped.
            for (int mapIndex = 0; mapIndex < this.mapItems.length; mapIndex++)
            {
                int itemPacked = this.mapItems[mapIndex][this.floor];
                if (itemPacked != 0)
                {
                    int ix = (itemPacked >> 2) & 0x3f;
                    if (Math.abs(ix - playerCellX) <= 8)
                    {
                        int iy = (itemPacked >> 10) & 0x3f;
                        if (Math.abs(iy - playerCellY) <= 8)
                        {
                            int isoRow = playerCellX + playerCellY + 6 - iy - ix;
                            int iScreenX = ((isoRow & 1) == 0 ? 0 : 24) + (playerCellY - 1 + 6 - (isoRow + 1 >> 1) - iy) * 48 - 48 - 8 - (this.playerX & 3) * 6 + (this.playerY & 3) * 6;
                            int iScreenY = isoRow * 15 - 50 + ((this.playerX & 3) << 2) + ((this.playerY & 3) << 2);
                            if (iScreenX > -96 && iScreenX < 176 && iScreenY > -120 && iScreenY < 148)
                            {
                                int fx = itemPacked & 3;
                                int fy = (itemPacked >> 8) & 3;
                                this.drawList[drawCount++] = ((0x300000 | (iScreenX + 24 + (fx - fy) * 6 & 0x3ff | (iScreenY + 27 - (fx + fy << 2) & 0x3ff) << 10) & 0xfffff)) | (mapIndex << 24);
                            }
                        }
                    }
                }
            }
            // Player entry at the screen centre.
            this.drawList[drawCount++] = 15798336;
            // Sort draw entries by screen y so nearer objects are drawn last.
            if (drawCount > 1)
            {
                // Insertion sort by signed screen y. After a swap the index steps back one, so the
                // moved entry keeps sinking. For y values 50, 30, 10 the swaps give 30, 50, 10,
                // then 30, 10, 50, then 10, 30, 50. Entries with equal y keep their order.
                int si = 0;
                do
                {
                    if (this.signExtend10(this.drawList[si] >> 10) > this.signExtend10(this.drawList[si + 1] >> 10))
                    {
                        int swap = this.drawList[si + 1];
                        this.drawList[si + 1] = this.drawList[si];
                        this.drawList[si] = swap;
                        si -= 2;
                        if (si < 0)
                            si = -1;
                    }
                    si++;
                }
                while (si + 1 < drawCount);
            }
            if (this.attackStep == 2)
                attackReady = 1;
            // First pass draws dead monsters, those with the alive bit clear, as corpses 12 frames
            // past the kind's first sprite. Every other sprite then covers them.
            for (int di = 0; di < drawCount; di++)
            {
                int entry = this.drawList[di];
                int px = this.signExtend10(entry);
                int py = this.signExtend10(entry >> 10);
                if ((entry & 0xf00000) == 0x100000)
                {
                    int monsterWord = this.monsters[entry >>> 24][this.floor];
                    if ((monsterWord & 0x100000) == 0)
                    {
                        int spriteIndex;
                        if ((monsterWord & 0x800000) == 0)
                            spriteIndex = this.spriteIndexA + 12;
                        else
                            spriteIndex = this.spriteIndexB + 12;
                        int sx = px - (this.spriteRects[spriteIndex][4] - this.spriteRects[spriteIndex][0]);
                        int sy = py - (this.spriteRects[spriteIndex][5] - this.spriteRects[spriteIndex][1]);
                        graphics.setClip(sx + originX, sy + originY, this.spriteRects[spriteIndex][2], this.spriteRects[spriteIndex][3]);
                        // Kind B has its own sheet only up to level 13. Above that, loadTileImages
                        // loads a single enemy sheet, and both kinds draw from enemySpriteA.
                        if ((monsterWord & 0x800000) != 0 && this.level <= 13)
                            graphics.drawImage(this.enemySpriteB, sx + originX - this.spriteRects[spriteIndex][0], sy + originY - this.spriteRects[spriteIndex][1], 0);
                        else
                            graphics.drawImage(this.enemySpriteA, sx + originX - this.spriteRects[spriteIndex][0], sy + originY - this.spriteRects[spriteIndex][1], 0);
                    }
                }
            }
            // Second pass draws everything else in sorted order and applies hits on the way.
            for (int di = 0; di < drawCount; di++)
            {
                int entry = this.drawList[di];
                int px = this.signExtend10(entry);
                int py = this.signExtend10(entry >> 10);
                if ((entry & 0xf00000) == 0xf00000)
                {
                    int spriteIndex = 0;
                    // Walking mode shows idle frame 29 + facing when still and not casting.
                    // Otherwise it shows one of four walking frames per facing, chosen by
                    // attackFrame.
                    if (this.actionMode == 0)
                    {
                        if (this.moveDx == 0 && this.moveDy == 0 && !this.justCast)
                            spriteIndex = 29 + this.facing;
                        else if (this.facing == 0)
                            spriteIndex = 13 + this.attackFrame;
                        else if (this.facing == 1)
                            spriteIndex = 21 + this.attackFrame;
                        else if (this.facing == 2)
                            spriteIndex = 17 + this.attackFrame;
                        else if (this.facing == 3)
                            spriteIndex = 25 + this.attackFrame;
                        this.drawGroundMarker(graphics, px + originX, py + originY);
                        int sx = px - (this.spriteRects[spriteIndex][4] - this.spriteRects[spriteIndex][0]);
                        int sy = py - (this.spriteRects[spriteIndex][5] - this.spriteRects[spriteIndex][1]);
                        graphics.setClip(sx + originX, sy + originY, this.spriteRects[spriteIndex][2], this.spriteRects[spriteIndex][3]);
                        graphics.drawImage(this.heroIdleImage, sx + originX - this.spriteRects[spriteIndex][0], sy + originY - this.spriteRects[spriteIndex][1], 0);
                        // Each frame that shows the walking player ends the cast pose and advances
                        // the walk frame modulo 4.
                        this.justCast = false;
                        this.attackFrame++;
                        this.attackFrame &= 3;
                    }
                    else if (this.floor == 0)
                    {
                        // Attack mode on floor 0 shows three swing frames chosen by attackStep,
                        // four per facing.
                        if (this.attackStep == 0)
                            spriteIndex = 5 + this.facing;
                        else if (this.attackStep == 1)
                            spriteIndex = 1 + this.facing;
                        else if (this.attackStep == 2)
                            spriteIndex = 9 + this.facing;
                        this.drawGroundMarker(graphics, px + originX, py + originY);
                        int sx = px - (this.spriteRects[spriteIndex][4] - this.spriteRects[spriteIndex][0]);
                        int sy = py - (this.spriteRects[spriteIndex][5] - this.spriteRects[spriteIndex][1]);
                        graphics.setClip(sx + originX, sy + originY, this.spriteRects[spriteIndex][2], this.spriteRects[spriteIndex][3]);
                        graphics.drawImage(this.heroAttackImage, sx + originX - this.spriteRects[spriteIndex][0], sy + originY - this.spriteRects[spriteIndex][1], 0);
                    }
                }
                else if ((entry & 0xf00000) == 0x100000)
                {
                    graphics.setColor(16776960);
                    int monsterWord = this.monsters[entry >>> 24][this.floor];
                    // Only live monsters are hit and drawn here; corpses were drawn in the first
                    // pass.
                    if ((monsterWord & 0x100000) != 0)
                    {
                        int hp = monsterWord >>> 24;
                        if (attackReady != 0)
                        {
                            // The hit point is one fine step from the player in the facing
                            // direction. Facing 0 gives x - 1, 1 gives y + 1, 2 gives x + 1 and 3
                            // gives y - 1; hitDy shifts x and hitDx shifts y. Only a monster at
                            // exactly that fine position is hit.
                            int hitDx = 0;
                            int hitDy = 0;
                            if (this.facing == 0)
                                hitDy = -1;
                            else if (this.facing == 1)
                                hitDx = 1;
                            else if (this.facing == 2)
                                hitDy = 1;
                            else if (this.facing == 3)
                                hitDx = -1;
                            if ((monsterWord & 0xffff) == (hitDy + this.playerX | hitDx + this.playerY << 8))
                            {
                                // Damage is rolled only on floor 0; on the upper floor the swing
                                // leaves the monster unhurt.
                                if (this.floor == 0)
                                    hp -= this.rollPlayerDamage();
                                // A kill gives the kind's experience and sets hit points to 0. It
                                // also clears bits 19-22, which removes the bite, alive and
                                // health-bar flags and bit 6, turning the monster into a corpse.
                                if (hp <= 0)
                                {
                                    if ((monsterWord & 0x800000) == 0)
                                        this.experience += this.monsterXpReward;
                                    else
                                        this.experience += this.bossXpReward;
                                    hp = 0;
                                    monsterWord &= ~0x780000;
                                    this.checkLevelUp();
                                }
                                // Hit points go back into the top byte. The largest, 250, fits,
                                // and the byte is read back unsigned with >>> 24.
                                monsterWord = monsterWord & 0xffffff | hp << 24;
                                this.monsters[entry >>> 24][this.floor] = monsterWord;
                            }
                        }
                        // A player spell in flight. A directed spell (type below 5) hits only a
                        // monster at its exact fine position, and its life drops to 1 so
                        // updateBattlers ends it on the next tick. An area spell hurts every live
                        // monster in the draw list on every frame it lasts.
                        if (this.battlers[0][5] > 0)
                        {
                            if (this.battlers[0][0] < 5 && (monsterWord & 0xffff) == (this.battlers[0][1] | this.battlers[0][2] << 8))
                            {
                                hp -= this.rollSpellDamage(this.battlers[0][0]);
                                this.battlers[0][5] = 1;
                            }
                            if (this.battlers[0][0] >= 5)
                                hp -= this.rollSpellDamage(this.battlers[0][0]);
                            if (hp <= 0)
                            {
                                if ((monsterWord & 0x800000) == 0)
                                    this.experience += this.monsterXpReward;
                                else
                                    this.experience += this.bossXpReward;
                                hp = 0;
                                monsterWord &= ~0x780000;
                                this.checkLevelUp();
                            }
                            monsterWord = monsterWord & 0xffffff | hp << 24;
                            this.monsters[entry >>> 24][this.floor] = monsterWord;
                        }
                        // Without the bite bit, bits 0-2 (walk frame and facing) choose one of 8
                        // walking frames. With it, the facing alone picks one of frames 8-11.
                        int mFlags = (monsterWord >> 16) & 0xff;
                        int spriteBase;
                        if ((mFlags & 0x80) == 0)
                            spriteBase = this.spriteIndexA;
                        else
                            spriteBase = this.spriteIndexB;
                        int spriteIndex;
                        if ((mFlags & 8) == 0)
                            spriteIndex = spriteBase + (mFlags & 7);
                        else
                            spriteIndex = spriteBase + ((mFlags >> 1 & 3) + 8);
                        // Health bar 10 px wide, scaled by hit points over the type's maximum, so
                        // 35 of 70 draws 5 px.
                        if ((mFlags & 0x20) != 0)
                        {
                            graphics.setClip(0, 0, 176, 220);
                            graphics.setColor(0);
                            graphics.fillRect(px + originX - 6, py + originY - 31, 12, 4);
                            graphics.setColor(16711680);
                            graphics.fillRect(px + originX - 5, py + originY - 30, 10 * hp / this.unitStats[0][((this.level & 0xe) >> 1) + ((mFlags & 0x80) >>> 7)], 2);
                        }
                        this.drawGroundMarker(graphics, px + originX, py + originY);
                        int sx = px - (this.spriteRects[spriteIndex][4] - this.spriteRects[spriteIndex][0]);
                        int sy = py - (this.spriteRects[spriteIndex][5] - this.spriteRects[spriteIndex][1]);
                        graphics.setClip(sx + originX, sy + originY, this.spriteRects[spriteIndex][2], this.spriteRects[spriteIndex][3]);
                        if ((mFlags & 0x80) != 0 && this.level <= 13)
                            graphics.drawImage(this.enemySpriteB, sx + originX - this.spriteRects[spriteIndex][0], sy + originY - this.spriteRects[spriteIndex][1], 0);
                        else
                            graphics.drawImage(this.enemySpriteA, sx + originX - this.spriteRects[spriteIndex][0], sy + originY - this.spriteRects[spriteIndex][1], 0);
                    }
                }
                else if ((entry & 0xf00000) == 0x200000)
                {
                    // Kind 2 is an obstacle tile, drawn bottom-centred.
                    graphics.setClip(0, 26, 176, 148);
                    graphics.drawImage(this.obstacleImage, px + originX, py + originY + 16, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else if ((entry & 0xf00000) == 0x400000)
                {
                    // A monster shot (slots 1-3) at the player's exact fine position hurts the
                    // player, with damage set by the owning monster's kind, and switches to the
                    // hit state.
                    int bIndex = entry >>> 24;
                    if (bIndex > 0 && this.battlers[bIndex][1] == this.playerX && this.battlers[bIndex][2] == this.playerY)
                    {
                        this.changeHealth(-this.rollProjectileDamage(this.monsters[this.battlers[bIndex][6]][0] & 0x800000));
                        this.battlers[bIndex][5] = 0;
                    }
                    // Life 0 draws a 16x16 burst once and frees the slot. While life is positive,
                    // an 8x8 frame alternates with its parity.
                    if (this.battlers[bIndex][5] == 0)
                    {
                        graphics.setClip(px + originX - 8, py + originY - 16, 16, 16);
                        graphics.drawImage(this.spriteSheet, px + originX - 8 - 8, py + originY - 16 - this.battlers[bIndex][0] * 16, 0);
                        this.battlers[bIndex][5] = -1;
                        this.battlers[bIndex][6] = -1;
                    }
                    else if (this.battlers[bIndex][5] > 0)
                    {
                        graphics.setClip(px + originX - 4, py + originY - 14, 8, 8);
                        graphics.drawImage(this.spriteSheet, px + originX - 4, py + originY - 14 - this.battlers[bIndex][0] * 16 - (this.battlers[bIndex][5] & 1) * 8, 0);
                    }
                }
                else if ((entry & 0xf00000) == 0x300000)
                {
                    // Map items read 5 type bits so levers (16 and 17) can be told apart. Levers
                    // are drawn 12 px above the point with no ground marker; other items float
                    // about 20 px up and bob 1 px with frame and position parity.
                    int itemType = this.mapItems[entry >>> 24][this.floor] >>> 19 & 0x1f;
                    int itemY;
                    if (itemType != 16 && itemType != 17)
                    {
                        itemY = -20 + (this.frameCounter + px + py & 1);
                        this.drawGroundMarker(graphics, px + originX, py + originY);
                    }
                    else
                    {
                        itemY = -12;
                    }
                    // Icons form a grid in the sheet that starts 24 px from its left edge. type &
                    // 3 gives the column and type >> 2 the row, 16 px each, so type 13 comes from
                    // (40, 48).
                    int itemSrcX = (itemType >> 2 & 7) << 4;
                    int itemSrcY = (itemType & 3) << 4;
                    graphics.setClip(px + originX - 8, py + originY + itemY, 16, 16);
                    graphics.drawImage(this.spriteSheet, px + originX - 8 - itemSrcY - 24, py + originY + itemY - itemSrcX, 0);
                }
                graphics.setClip(-shakeX, -shakeY, 176, 220);
            }
            // The level-up mark blinks every two ticks until the stats screen closes.
            if ((this.frameCounter & 2) == 0 && this.levelUpFlash)
            {
                graphics.setClip(3, 29, 12, 8);
                graphics.drawImage(this.spriteSheet, -47, -51, 0);
            }

            // Spell 6 covers the play area with a 16x12 pattern from the sheet.
            if (this.battlers[0][5] > 0 && this.battlers[0][0] == 6)
            {
                for (int fy = 0; fy < 148; fy += 12)
                {
                    for (int fx = 0; fx < 176; fx += 16)
                    {
                        graphics.setClip(fx, fy + 26, 16, 12);
                        graphics.drawImage(this.spriteSheet, fx - 48 - 24, fy - 68 + 26, 0);
                    }
                }
            }
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16620043);
            graphics.drawImage(this.arrowUpImage, 0, 0, 0);
            graphics.drawImage(this.arrowDownImage, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 220);
            // Poison (poisonTimer > 0) turns the health bar green and costs 1 + level / 8 every
            // eighth frame; at level 9, for example, that is 2.
            if (this.poisonTimer > 0)
                graphics.setColor(45568);
            else
                graphics.setColor(8388608);
            // Health bar background. The fill below is 83 px at full health, so 50 of 100 draws 41
            // px.
            graphics.fillRect(55, 180, 85, 5);
            if (this.poisonTimer > 0)
            {
                graphics.setColor(65280);
                if ((this.frameCounter & 7) == 0)
                    this.changeHealth(-(1 + (this.level >>> 3)));
                this.poisonTimer--;
            }
            else
            {
                // With no poison, health regenerates 1 every 64 ticks, or every 16 with
                // healthRegen. The non-short-circuit & and | only combine the two cases.
                if ((!this.healthRegen & (this.frameCounter & 0x3f) == 0) | this.healthRegen & (this.frameCounter & 0xf) == 0)
                    this.changeHealth(1);
                graphics.setColor(16711680);
            }
            graphics.fillRect(56, 181, 83 * this.health / this.maxHealth, 3);
            graphics.setColor(255);
            graphics.fillRect(55, 187, 85, 5);
            graphics.setColor(45746);
            // Mana regenerates 1 every 128 ticks, or every 32 with manaRegen, capped at maxMana.
            if ((!this.manaRegen & (this.frameCounter & 0x7f) == 0) | this.manaRegen & (this.frameCounter & 0x1f) == 0)
            {
                this.mana++;
                if (this.mana > this.maxMana)
                    this.mana = this.maxMana;
            }
            graphics.fillRect(56, 188, 83 * this.mana / this.maxMana, 3);
            graphics.setColor(5837646);
            graphics.fillRect(55, 194, 85, 5);
            graphics.setColor(10625934);
            // Experience bar shows progress within the level band. At level 3 with 1500 experience
            // it is 83 * 500 / 1000 = 41 px.
            graphics.fillRect(56, 195, 83 * (this.experience - this.expTable[this.playerLevel]) / (this.expTable[this.playerLevel + 1] - this.expTable[this.playerLevel]), 3);
            int hudX = 40;
            int hudY = 183;
            graphics.setClip(hudX, hudY, 8, 8);
            // Selected spell icon. Types 0-4 sit in a column at 16 px steps; types 5-7 sit in a
            // row 80 px down at 8 px steps.
            if (this.battlers[0][0] < 5)
                graphics.drawImage(this.spriteSheet, hudX, hudY - this.battlers[0][0] * 16, 0);
            else
                graphics.drawImage(this.spriteSheet, hudX - (this.battlers[0][0] - 5) * 8, hudY - 80, 0);
            graphics.setClip(47, 205, 12, 11);
            graphics.drawImage(this.digitsImage, 47, 194, 0);
            // HUD numbers use the bitmap glyphs of drawText, and each icon beside them is clipped
            // from digitsImage.
            this.drawText(graphics, 62, 205, (new StringBuffer()).append(this.defense).toString());
            graphics.setClip(85, 205, 16, 11);
            graphics.drawImage(this.digitsImage, 73, 194, 0);
            this.drawText(graphics, 104, 205, (new StringBuffer()).append(this.damageMin).append("-").append(this.damageMax).toString());
            graphics.setClip(3, 0, 10, 10);
            graphics.drawImage(this.spriteSheet, -72, -51, 0);
            this.drawText(graphics, 15, 0, (new StringBuffer()).append(this.gold).toString());
            graphics.setClip(3, 13, 10, 11);
            graphics.drawImage(this.digitsImage, -72, 2, 0);
            this.drawText(graphics, 15, 13, (new StringBuffer()).append(this.playerLevel).toString());
            graphics.setClip(88, 0, 10, 11);
            graphics.drawImage(this.digitsImage, 60, -11, 0);
            this.drawText(graphics, 104, 0, (new StringBuffer()).append(this.strength).toString());
            graphics.setClip(88, 13, 14, 11);
            graphics.drawImage(this.digitsImage, 50, 2, 0);
            this.drawText(graphics, 104, 13, (new StringBuffer()).append(this.endurance).toString());
            graphics.setClip(132, 0, 11, 11);
            graphics.drawImage(this.digitsImage, 80, -11, 0);
            this.drawText(graphics, 148, 0, (new StringBuffer()).append(this.agility).toString());
            graphics.setClip(132, 13, 11, 11);
            graphics.drawImage(this.digitsImage, 69, 2, 0);
            this.drawText(graphics, 148, 13, (new StringBuffer()).append(this.intellect).toString());
        }
        else if (this.showMap)
        {
            // Map view at 3 px per cell with y flipped, so cell y 0 is at the bottom (screen y
            // 158) and cell y 40 at the top.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(3037262);
            graphics.fillRect(0, 0, 176, 220);
            for (int mx = 0; mx <= 40; mx++)
            {
                for (int my = 0; my <= 40; my++)
                {
                    int tile = this.getTile(mx, my, this.floor);
                    if (tile == 0)
                        graphics.setColor(9200185);
                    else if (tile == 1)
                        graphics.setColor(16777215);
                    else if (tile == 3)
                        graphics.setColor(0);
                    else if (tile == 2)
                        graphics.setColor(65280);
                    graphics.fillRect(26 + mx * 3, 158 - my * 3, 3, 3);
                }
            }
            for (int mi = 0; mi < this.mapItems.length; mi++)
            {
                int itemPacked = this.mapItems[mi][this.floor];
                // Only present items are marked; levers and pulled levers have colours of their
                // own.
                if ((itemPacked & 0x10000) != 0)
                {
                    if ((itemPacked >>> 19 & 0x1f) == 16)
                        graphics.setColor(16762880);
                    else if ((itemPacked >>> 19 & 0x1f) == 17)
                        graphics.setColor(11701248);
                    else
                        graphics.setColor(255);
                    graphics.fillRect(26 + (itemPacked >> 2 & 0x3f) * 3, 158 - (itemPacked >> 10 & 0x3f) * 3, 3, 3);
                }
            }
            graphics.setColor(16711680);
            // Only live monsters are marked.
            for (int mi = 0; mi < this.monsterCount; mi++)
            {
                int monsterWord = this.monsters[mi][this.floor];
                if ((monsterWord & 0x100000) != 0)
                    graphics.fillRect(26 + (monsterWord >> 2 & 0x3f) * 3, 158 - (monsterWord >> 10 & 0x3f) * 3, 3, 3);
            }
            graphics.setColor(16711935);
            // The player marker is 5x5, one pixel larger on each side than a cell.
            graphics.fillRect(25 + (this.playerX >> 2) * 3, 157 - (this.playerY >> 2) * 3, 5, 5);
            if (this.floor == 0)
                this.textRenderer.drawString(graphics, (new StringBuffer()).append("Уровень:").append(this.level).toString(), 87, -1, Graphics.TOP | Graphics.HCENTER);
            else
                this.textRenderer.drawString(graphics, "Верхний уровень", 87, -1, Graphics.TOP | Graphics.HCENTER);
            // drawTiles lays decorative strips from digitsImage.
            this.drawTiles(graphics, 8, 169, this.lineHeight + 2, 85, 16, 38, 6);
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 8, 98, 11, 10, 6);
            graphics.setColor(15385161);
            this.textRenderer.drawString(graphics, "Назад", 173, 217, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showMainMenu)
        {
            // Main menu: header tiles, then the seven entries, with a marker and white text on
            // menuIndex.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(3037262);
            graphics.fillRect(0, 0, 176, 220);
            for (int tx = 0; tx <= 176; tx += 18)
            {
                graphics.setClip(tx, 3, 18, 33);
                graphics.drawImage(this.menuBackground, tx, 3, 0);
            }
            graphics.setClip(0, 0, 176, 220);
            for (int mi = 0; mi <= 6; mi++)
            {
                if (this.menuIndex == mi)
                {
                    graphics.setClip(36, 52 + mi * this.lineHeight, 10, 11);
                    graphics.drawImage(this.digitsImage, 8, 52 + mi * this.lineHeight - 11, 0);
                    graphics.setColor(16777215);
                }
                else
                {
                    graphics.setColor(15385161);
                }
                graphics.setClip(0, 0, 176, 220);
                this.textRenderer.drawString(graphics, this.menuItems[mi], 50, 48 + mi * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                this.drawTiles(graphics, 8, 169, 190, 85, 16, 38, 6);
            }
        }
        else if (this.showSpellShop)
        {
            // Spell screen. The 2x4 grid shows a spell's icon once the player reaches its level
            // requirement in spellTable row 1.
            int shopX = 10;
            int shopY = this.lineHeight + 15;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(1057164);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, shopY - 12, 85, 11, 13, 6);
            for (int sr = 0; sr <= 1; sr++)
            {
                for (int sc = 0; sc <= 3; sc++)
                {
                    graphics.drawImage(this.spellIconsImage, shopX + sc * 24, shopY + sr * 24, 0);
                    int iconX = shopX + sc * 24 + 2;
                    int iconY = shopY + sr * 24 + 2;
                    int spellIndex = sc + sr * 4;
                    graphics.setClip(iconX, iconY, 8, 8);
                    if (this.spellTable[1][spellIndex] <= this.playerLevel)
                    {
                        if (spellIndex < 5)
                            graphics.drawImage(this.spriteSheet, iconX, iconY - spellIndex * 16, 0);
                        else
                            graphics.drawImage(this.spriteSheet, iconX - (spellIndex - 5) * 8, iconY - 80, 0);
                    }
                    graphics.setClip(0, 0, 176, 220);
                }
            }
            graphics.setClip(shopX + 120, shopY + 14, 16, 16);
            graphics.drawImage(this.spriteSheet, shopX + 120 - 32 - 24, shopY + 14 - 48, 0);
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16711680);
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("=").append(this.spellPoints).toString(), shopX + 120 + 24, shopY + 20 - this.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
            // Cursor frame position from spellCursor: column cursor % 4, row cursor / 4.
            int selX = shopX + this.spellCursor % 4 * 24 - 1;
            int selY = shopY + this.spellCursor / 4 * 24 - 1;
            graphics.drawRect(selX, selY, 23, 23);
            graphics.drawRect(selX - 1, selY - 1, 25, 25);
            graphics.setColor(15385161);
            this.textRenderer.drawString(graphics, "Магия", 88, 1, Graphics.TOP | Graphics.HCENTER);
            int infoX = 8;
            int infoY = shopY + 52;
            if (this.spellTable[1][this.spellCursor] <= this.playerLevel)
            {
                this.textRenderer.drawString(graphics, this.spellNames[this.spellCursor], infoX, infoY, Graphics.TOP | Graphics.LEFT);
                int infoY2 = infoY + (this.lineHeight + 2);
                // Power and damage use the same sums as rollSpellDamage. With power 1, no bonus
                // and base damage 3 and 5, the line reads 3-7.
                this.textRenderer.drawString(graphics, (new StringBuffer()).append("Сила заклинания:").append(this.spellTable[0][this.spellCursor] + this.spellBonus).toString(), infoX, infoY2, Graphics.TOP | Graphics.LEFT);
                int infoY3 = infoY2 + this.lineHeight;
                this.textRenderer.drawString(graphics, (new StringBuffer()).append("Урон:").append(this.spellTable[2][this.spellCursor] + (this.spellTable[0][this.spellCursor] + this.spellBonus) - 1).append("-").append(this.spellTable[3][this.spellCursor] + 2 * (this.spellTable[0][this.spellCursor] + this.spellBonus)).append(this.spellCursor >= 5 ? " всем" : "").toString(), infoX, infoY3, Graphics.TOP | Graphics.LEFT);
                int infoY4 = infoY3 + this.lineHeight;
                this.textRenderer.drawString(graphics, (new StringBuffer()).append("Мана:").append(this.spellTable[4][this.spellCursor]).toString(), infoX, infoY4, Graphics.TOP | Graphics.LEFT);
                // The left soft key raises power while points remain and selects the spell
                // otherwise, matching keyPressed.
                if (this.spellPoints > 0)
                    this.textRenderer.drawString(graphics, "Усилить", 3, 217, Graphics.BOTTOM | Graphics.LEFT);
                else
                    this.textRenderer.drawString(graphics, "Выбрать", 3, 217, Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                this.textRenderer.drawString(graphics, "Пока нет...", infoX, infoY, Graphics.TOP | Graphics.LEFT);
            }
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 12, 98, 11, 10, 6);
            this.textRenderer.drawString(graphics, "Назад", 173, 217, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showInventory)
        {
            // Inventory. In shop buy mode the grid shows the stock column on a red ground;
            // otherwise it shows the backpack.
            int invX = 5;
            int invY = 10 + this.lineHeight;
            int invSel = 0;
            graphics.setClip(0, 0, 176, 220);
            if (this.shopMode && this.buyMode)
            {
                graphics.setColor(8388608);
                invSel = 1;
            }
            else
            {
                graphics.setColor(3037262);
            }
            graphics.fillRect(0, 0, 176, 220);
            for (int ry = 0; ry <= 4; ry++)
            {
                for (int rc = 0; rc <= 6; rc++)
                {
                    int slotWord = this.inventory[rc + ry * 7][invSel];
                    graphics.setColor(16777215);
                    // Equipped items (bit 0) get a different slot colour.
                    if ((slotWord & 1) != 0)
                        graphics.setColor(10691888);
                    graphics.fillRect(invX + rc * 24, invY + ry * 24, 22, 22);
                    graphics.setColor(6306067);
                    graphics.drawRect(invX + rc * 24, invY + ry * 24, 21, 21);
                    if (slotWord != 0)
                    {
                        // Inventory icons use 4 type bits and the same grid as map items.
                        int slotType = slotWord >>> 19 & 0xf;
                        int srcY = (slotType >> 2 & 3) << 4;
                        int srcX = (slotType & 3) << 4;
                        graphics.setClip(invX + 3 + rc * 24, invY + 3 + ry * 24, 16, 16);
                        graphics.drawImage(this.spriteSheet, invX + 3 + rc * 24 - srcX - 24, invY + 3 + ry * 24 - srcY, 0);
                        graphics.setClip(0, 0, 176, 220);
                    }
                }
            }
            int selCX = invX + this.cursorX * 24 - 1;
            int selCY = invY + this.cursorY * 24 - 1;
            graphics.setColor(16711680);
            graphics.drawRect(selCX, selCY, 23, 23);
            graphics.drawRect(selCX - 1, selCY - 1, 25, 25);
            graphics.setColor(16777215);
            invY += 117;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("В кошельке = ").append(this.gold).toString(), 3, invY, Graphics.TOP | Graphics.LEFT);
            // Short description from describeItem for the slot under the cursor.
            int selWord = this.inventory[this.cursorX + this.cursorY * 7][invSel];
            if (selWord != 0)
            {
                this.describeItem(selWord, false);
                graphics.setColor(16777215);
                this.textRenderer.drawString(graphics, this.textBuffer.toString(), 3, invY + this.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(15385161);
            if (this.shopMode)
            {
                if (this.buyMode)
                    this.textRenderer.drawString(graphics, "***КУПИТЬ***", 88, 3 + this.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                else
                    this.textRenderer.drawString(graphics, "***ПРОДАТЬ***", 88, 3 + this.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else
            {
                this.drawTiles(graphics, 8, 169, 8, 85, 16, 38, 6);
            }
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 8, 98, 11, 10, 6);
            this.textRenderer.drawString(graphics, "Детали", 3, 217, Graphics.BOTTOM | Graphics.LEFT);
            this.textRenderer.drawString(graphics, "Назад", 173, 217, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showItemDetails)
        {
            // Item details. The detailed text is split at its first '~', which the price line
            // guarantees. The title part is drawn centred and removed, and the rest is wrapped and
            // scrolled.
            int detailSel = 0;
            int detailRow = 0;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(3037262);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, 42, 85, 11, 14, 6);
            if (this.shopMode && this.buyMode)
                detailSel = 1;
            int detailWord = this.inventory[this.cursorX + this.cursorY * 7][detailSel];
            int detailType = detailWord >>> 19 & 0xf;
            int detailSrcY = (detailType >> 2 & 3) << 4;
            int detailSrcX = (detailType & 3) << 4;
            graphics.setClip(80, 5 + this.lineHeight, 16, 16);
            graphics.drawImage(this.spriteSheet, 80 - detailSrcX - 24, 5 + this.lineHeight - detailSrcY, 0);
            graphics.setClip(0, 0, 176, 220);
            this.describeItem(detailWord, true);
            int tildeIndex = this.textBuffer.toString().indexOf('~');
            graphics.setColor(15385161);
            this.textRenderer.drawString(graphics, this.textBuffer.toString().substring(0, tildeIndex), 88, 0, Graphics.TOP | Graphics.HCENTER);
            this.textBuffer.delete(0, tildeIndex + 1);
            this.drawWrappedText(graphics, 8, 55, 160, 160 - this.lineHeight, this.textScroll);
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 12, 85, 11, 6, 6);
            this.textRenderer.drawString(graphics, "Назад", 173, 217, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showStats)
        {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(3037262);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, 2, 107, 11, 13, 6);
            int statX = 2;
            int statLineX = 16;
            int statLabelX = 10;
            int statBaseY = 12;
            int statAreaH = 205 - this.lineHeight;
            int statHoverY = 0;
            graphics.setClip(0, statBaseY, 176, statAreaH);
            // Stat rows start at scrollOffset, which is 0 or negative. Each row's icon below uses
            // the same offset.
            int statY = statBaseY + this.scrollOffset - 3;
            graphics.setColor(15385161);
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Уровень:").append(this.playerLevel).toString(), statLineX, statY, 0);
            int statY2 = statY + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Опыт:").append(this.experience).append("(").append(this.expTable[this.playerLevel + 1]).append(")").toString(), statLineX, statY2, 0);
            int statY3 = statY2 + (this.lineHeight + 1);
            if (this.statPoints > 0)
                statHoverY = statY3;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Сила:").append(this.strength + this.setBonus).toString(), statLineX, statY3, 0);
            int statY4 = statY3 + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Выносливость:").append(this.endurance + this.setBonus).toString(), statLineX, statY4, 0);
            int statY5 = statY4 + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Ловкость:").append(this.agility + this.setBonus).toString(), statLineX, statY5, 0);
            int statY6 = statY5 + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Интеллект:").append(this.intellect + this.setBonus).toString(), statLineX, statY6, 0);
            int statY7 = statY6 + (this.lineHeight + 1);
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Жизнь:").append(this.health).append(" (").append(this.maxHealth).append(")").toString(), statLineX, statY7, 0);
            int statY8 = statY7 + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Мана:").append(this.mana).append(" (").append(this.maxMana).append(")").toString(), statLineX, statY8, 0);
            int statY9 = statY8 + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Удар:").append(this.damageMin).append("-").append(this.damageMax).toString(), statLineX, statY9, 0);
            int statY10 = statY9 + this.lineHeight;
            this.textRenderer.drawString(graphics, (new StringBuffer()).append("Защита:").append(this.defense).toString(), statLineX, statY10, 0);
            // Height of the rows, used by keyPressed and drawArrows to limit scrolling.
            this.contentHeight = statY10 - this.scrollOffset;
            int iconY1 = statBaseY + this.scrollOffset + 2;
            // clipToCell leaves the clip on the visible part of the icon cell and
            // reports whether any of it is visible, so the icons scroll with the text.
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY1, 10, 11))
                graphics.drawImage(this.digitsImage, -75, iconY1 - 11, 0);
            int iconY2 = iconY1 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY2, 11, 11))
            {
                graphics.setColor(5837646);
                graphics.fillRect(1, iconY2 + 1, 9, 9);
                graphics.setColor(10625934);
                graphics.fillRect(2, iconY2 + 2, 7, 7);
            }
            int iconY3 = iconY2 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY3, 10, 11))
                graphics.drawImage(this.digitsImage, -28, iconY3 - 11, 0);
            int iconY4 = iconY3 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY4, 14, 11))
                graphics.drawImage(this.digitsImage, -38, iconY4 - 11, 0);
            int iconY5 = iconY4 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY5, 11, 11))
                graphics.drawImage(this.digitsImage, -52, iconY5 - 11, 0);
            int iconY6 = iconY5 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY6, 12, 11))
                graphics.drawImage(this.digitsImage, -63, iconY6 - 11, 0);
            int iconY7 = iconY6 + (this.lineHeight + 1);
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY7, 11, 11))
            {
                graphics.setColor(8388608);
                graphics.fillRect(1, iconY7 + 1, 9, 9);
                graphics.setColor(16711680);
                graphics.fillRect(2, iconY7 + 2, 7, 7);
            }
            int iconY8 = iconY7 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY8, 11, 11))
            {
                graphics.setColor(255);
                graphics.fillRect(1, iconY8 + 1, 9, 9);
                graphics.setColor(45746);
                graphics.fillRect(2, iconY8 + 2, 7, 7);
            }
            int iconY9 = iconY8 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY9, 16, 11))
                graphics.drawImage(this.digitsImage, -12, iconY9 - 11, 0);
            int iconY10 = iconY9 + this.lineHeight;
            if (this.clipToCell(graphics, 0, statBaseY, 176, statAreaH, 0, iconY10, 12, 11))
                graphics.drawImage(this.digitsImage, 0, iconY10 - 11, 0);
            graphics.setClip(0, statBaseY, 176, 205 - this.lineHeight);
            if (this.statPoints > 0)
            {
                int pointsY = statBaseY + this.scrollOffset - 3;
                graphics.setColor(16711680);
                this.textRenderer.drawString(graphics, (new StringBuffer()).append("Оп.:").append(this.statPoints).toString(), 174, pointsY, Graphics.TOP | Graphics.RIGHT);
                // The four '+(n)' hints line up with the strength to intellect rows and name keys
                // 1-4.
                int plusY = statHoverY;
                for (int pi = 1; pi <= 4; pi++)
                {
                    this.textRenderer.drawString(graphics, (new StringBuffer()).append("+(").append(pi).append(")").toString(), 174, plusY, Graphics.TOP | Graphics.RIGHT);
                    plusY += this.lineHeight;
                }
            }
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 7, 85, 11, 8, 6);
            graphics.setColor(15385161);
            // Up arrow when scrolled down; down arrow while rows extend past the visible area.
            this.drawArrows(graphics, this.scrollOffset < 0, this.contentHeight + this.scrollOffset > 215 - this.lineHeight);
            this.textRenderer.drawString(graphics, "Назад", 173, 217, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showHelp)
        {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(3037262);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, 1, 85, 11, 8, 6);
            graphics.setColor(15385161);
            this.drawWrappedText(graphics, 2, 12, 172, 173, this.textScroll);
            this.textRenderer.drawString(graphics, "Назад", 172, 216, Graphics.BASELINE | Graphics.RIGHT);
        }
        else if (this.showDefeat)
        {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(10691888);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, 2, 85, 11, 13, 6);
            graphics.setColor(15385161);
            this.textRenderer.drawString(graphics, "Вы проиграли.", 88, 110, Graphics.BASELINE | Graphics.HCENTER);
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 12, 85, 11, 13, 6);
            this.textRenderer.drawString(graphics, "Меню", 173, 217, Graphics.BASELINE | Graphics.RIGHT);
        }
        else if (this.showEnding)
        {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(1057164);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, 2, 85, 11, 13, 6);
            // The ending text starts two lines above the centre but not above y 10. The icon above
            // it is drawn only when that leaves room.
            int endY = 110 - 2 * this.lineHeight;
            if (endY < 10)
                endY = 10;
            this.drawWrappedText(graphics, 8, endY, 160, 200, this.textScroll);
            if (endY > 30)
            {
                graphics.setClip(80, 10 + (endY - 10) / 2 - 8, 16, 16);
                graphics.drawImage(this.spriteSheet, 24, 10 + (endY - 10) / 2 - 8 - 64, 0);
            }
            this.drawTiles(graphics, 8, 169, 220 - this.lineHeight - 12, 85, 11, 13, 6);
            this.textRenderer.drawString(graphics, "Меню", 173, 217, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else if (this.showSplash)
        {
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.drawImage(this.spriteSheet, 0, 0, 0);
        }
        else if (this.showAbout)
        {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(3037262);
            graphics.fillRect(0, 0, 176, 220);
            this.drawTiles(graphics, 8, 169, this.lineHeight + 4, 85, 11, 8, 6);
            graphics.setColor(15385161);
            this.textRenderer.drawString(graphics, "О программе.", 88, 0, Graphics.TOP | Graphics.HCENTER);
            this.drawWrappedText(graphics, 2, 30, 172, 200, this.textScroll);
            this.textRenderer.drawString(graphics, "Назад", 172, 216, Graphics.BASELINE | Graphics.RIGHT);
        }
        // The loading box is drawn over whichever screen is showing.
        if (this.showLoading)
        {
            int loadX = 58;
            int loadY = 90;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(10691888);
            graphics.fillRect(loadX, loadY, 60, 23);
            graphics.setColor(16777215);
            graphics.drawRect(loadX + 1, loadY + 1, 57, 20);
            this.textRenderer.drawString(graphics, "Ждите...", loadX + 30, loadY + 1, Graphics.TOP | Graphics.HCENTER);
        }
        // run may tick again.
        this.painting = false;
    }

    /**
     * Draws a 16x4 shadow from the sprite sheet under a sprite's anchor point.
     */
    private void drawGroundMarker(Graphics graphics, int x, int y)
    {
        graphics.setClip(x - 8, y, 16, 4);
        graphics.drawImage(this.spriteSheet, x - 8 - 48 - 24, y - 64, 0);
    }

    /**
     * Asks run to repaint on its next pass. Key handlers use it because the tick repaints on its
     * own only in the game view.
     */
    private void requestRepaint()
    {
        this.repaintRequested = true;
    }

    private boolean isRepaintRequested()
    {
        return this.repaintRequested;
    }

    private void clearRepaintRequest()
    {
        this.repaintRequested = false;
    }

    /**
     * Sets the clip to the overlap of the area and the cell and reports whether anything is left
     * to draw. The clip stays set for the caller's draw.
     */
    private boolean clipToCell(Graphics graphics, int x, int y, int w, int h, int cx, int cy, int cw, int ch)
    {
        graphics.setClip(x, y, w, h);
        graphics.clipRect(cx, cy, cw, ch);
        if (graphics.getClipHeight() <= 0 || graphics.getClipWidth() <= 0)
            return false;
        return true;
    }

    /**
     * Draws 3-line triangles at the bottom centre: the up arrow at y 212-214 and the down arrow at
     * 216-218.
     */
    private void drawArrows(Graphics graphics, boolean up, boolean down)
    {
        int centerX = 88;
        if (up)
        {
            int arrowY = 212;
            graphics.drawLine(centerX, arrowY, centerX, arrowY);
            arrowY++;
            graphics.drawLine(centerX - 1, arrowY, centerX + 1, arrowY);
            arrowY++;
            graphics.drawLine(centerX - 2, arrowY, centerX + 2, arrowY);
        }
        if (down)
        {
            int arrowY = 216;
            graphics.drawLine(centerX - 2, arrowY, centerX + 2, arrowY);
            arrowY++;
            graphics.drawLine(centerX - 1, arrowY, centerX + 1, arrowY);
            arrowY++;
            graphics.drawLine(centerX, arrowY, centerX, arrowY);
        }
    }

    /**
     * Draws a string with bitmap glyphs from digitsImage. Each character code from 40 to 59 is
     * clipped to its cell from charWidths and advances the pen by its width; other characters are
     * skipped without moving the pen. The clip is reset to the full screen afterwards.
     */
    private void drawText(Graphics graphics, int x, int y, String text)
    {
        int penX = x;
        for (int ci = 0; ci < text.length(); ci++)
        {
            int code = text.charAt(ci);
            if (code >= 40 && code <= 59)
            {
                code -= 40;
                graphics.setClip(penX, y, this.charWidths[code + 1] - this.charWidths[code], 11);
                graphics.drawImage(this.digitsImage, penX - this.charWidths[code], y, 0);
                penX += this.charWidths[code + 1] - this.charWidths[code];
            }
        }
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Repeats a tileW x tileH cell of digitsImage, taken from (offX, offY), across x from startX
     * to endX at height y, narrowing the last copy to fit. From 8 to 169 with width 85, copies go
     * at 8 (85 wide) and at 93 (76 wide).
     */
    private void drawTiles(Graphics graphics, int startX, int endX, int y, int tileW, int tileH, int offX, int offY)
    {
        int segW = tileW;
        for (int tx = startX; tx < endX; tx += tileW)
        {
            if (tx + tileW > endX)
                segW = endX - tx;
            graphics.setClip(tx, y, segW, tileH);
            graphics.drawImage(this.digitsImage, tx - offX, y - offY, 0);
        }
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Moves the non-empty words of each column to its front, keeping their order, and zeros the
     * rest, so the grid shows no gaps. A cursor index then refers to whatever slid into that slot.
     */
    private void compactInventory()
    {
        for (int column = 0; column < this.inventory[0].length; column++)
        {
            int target = 0;
            for (int si = 0; si < this.inventory.length; si++)
            {
                if (this.inventory[si][column] != 0)
                {
                    this.inventory[target][column] = this.inventory[si][column];
                    target++;
                }
            }
            for (int si = target; si < this.inventory.length; si++)
                this.inventory[si][column] = 0;
        }
    }

    /**
     * Lays out textBuffer in the box from line scroll on. Characters are added until the rendered
     * width reaches w; the line then falls back to just after its last space, or ends before a
     * '~', which is consumed as a forced break. Lines above scroll are measured but not drawn, and
     * layout stops once a drawn line passes the bottom. pageCount and the arrows come from the
     * lines reached.
     */
    private void drawWrappedText(Graphics graphics, int x, int y, int w, int h, int scroll)
    {
        if (this.textBuffer.equals(""))
            return;
        if (scroll < 0)
            scroll = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int lineY = y;
        int lineNo = 0;
        char[] cs = new char[100];
        boolean more = true;
        this.saveClip(graphics);
        graphics.setClip(x, y, w, h);
        try
        {
            while (more)
            {
                int tw;
                int breakSpace = -1;
                int breakTilde = -1;
                // Measures after each added character. cs holds only the current line; a line over
                // 100 characters makes getChars throw, and the catch ends the layout.
                for (tw = 0; tw < w && more && breakTilde < 0; tw = this.textRenderer.stringWidth(String.valueOf(cs, 0, lineEnd - lineStart), lineEnd - lineStart))
                {
                    if (lineEnd < this.textBuffer.length())
                    {
                        if (' ' == this.textBuffer.charAt(lineEnd))
                        {
                            breakSpace = lineEnd;
                        }
                        if ('~' == this.textBuffer.charAt(lineEnd) && breakTilde < 0)
                        {
                            breakTilde = lineEnd;
                        }
                        lineEnd++;
                    }
                    else
                    {
                        more = false;
                        breakSpace = -1;
                        breakTilde = -1;
                    }
                    this.textBuffer.getChars(lineStart, lineEnd, cs, 0);
                }
                // The loop stopped on the character that made the line too wide, so that character
                // goes back to the next line.
                if (more)
                    lineEnd--;
                // Breaks after the last space, so the space ends this line.
                if (breakSpace > 0)
                    lineEnd = breakSpace + 1;
                // A '~' ends the line just before it and takes precedence over a space.
                if (breakTilde > 0)
                    lineEnd = breakTilde;
                if (lineNo >= scroll)
                {
                    this.textBuffer.getChars(lineStart, lineEnd, cs, 0);
                    this.textRenderer.drawString(graphics, String.valueOf(cs, 0, lineEnd - lineStart), x, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += this.textRenderer.getLineHeight();
                }
                // Skips the '~' so the next line starts after it.
                if (breakTilde > 0)
                    lineEnd++;
                lineStart = lineEnd;
                lineNo++;
                if (lineY > y + h)
                    more = false;
            }
        }
        catch (Exception e)
        {
        }
        // While text runs past the box, layout stops one line below it, so pageCount comes out as
        // scroll + 1 and lets scrollText go one further. Once the end of the text is reached,
        // lineNo is the total and pageCount the last useful scroll: 30 lines of 16 px in a 160 px
        // box settle at 20.
        this.pageCount = lineNo - h / this.textRenderer.getLineHeight();
        graphics.setClip(0, 0, 176, 220);
        // Up arrow when scrolled; down arrow while scroll has not reached pageCount.
        this.drawArrows(graphics, scroll != 0, this.pageCount > 0 && scroll != this.pageCount);
        this.restoreClip(graphics);
    }

    private void saveClip(Graphics graphics)
    {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();
    }

    private void restoreClip(Graphics graphics)
    {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * Drops the old buffer before allocating a new one, so only one is held at a time.
     */
    private void resetText()
    {
        this.textBuffer = null;
        System.gc();
        this.textBuffer = new StringBuffer();
        this.textPos = 0;
    }

    /**
     * Fills textBuffer with the help text, with '~' as line breaks, and shows it from the top.
     */
    private void openHelp()
    {
        this.textScroll = 0;
        this.resetText();
        this.textBuffer.append("*ЦЕЛЬ*~ Отыщите КНИГУ МЕРТВЫХ.~*УПРАВЛЕНИЕ*~ Для перемещения используйте джойстик или клавиши 2,4,6,8. Выбор - \"Огонь\" или 5. Левая софт-клавиша - информация о персонаже, правая  - рюкзак. Выход в меню - #. Просмотр карты - 0.~*РЮКЗАК*~ Для использования предмета или оружия - \"Огонь\" или 5. Выбросить - 7. Левая софт-клавиша - информация о предмете, правая - вернуться в игру.~*ТОРГОВЛЯ*~ Переключение режимов: Покупка/Продажа - 1. Купить/Продать предмет - \"Огонь\" или 5.~*МАГИЯ*~ Клавиша 1 - произнести заклинание, 7 - перейти на экран магии.~*БОЙ*~ Встаньте рядом с врагом и нажмите клавишу перемещения в его сторону.~*РЫЧАГИ*~ Чтобы включить портал на след. уровень, найдите и нажмите 3 рычага на уровне.~*ЭКРАН СТАТИСТИКИ*~ В случае получения нового уровня, клавиши:~1 - Повышение силы на 1 ед.~2 - Повышение выносливости на 1 ед.~3 - Повышение ловкости на 1 ед.~4 - Повышение интеллекта на 1 ед.");
        this.showHelp = true;
        this.requestRepaint();
    }

    /**
     * Down (-2 or 8) adds delta, up to pageCount; up (-1 or 2) subtracts it, down to 0. pageCount
     * is taken from the last frame drawn.
     */
    private void scrollText(int keyCode, int delta)
    {
        if (keyCode == -2 || keyCode == KEY_NUM8)
        {
            this.textScroll += delta;
            if (this.textScroll >= this.pageCount)
                this.textScroll = this.pageCount;
        }
        if (keyCode == -1 || keyCode == KEY_NUM2)
        {
            this.textScroll -= delta;
            if (this.textScroll < 0)
                this.textScroll = 0;
        }
    }

    /**
     * Ends movement on a direction release and ends the swing on a fire release. If movePlayer has
     * not run since the press, so actionReady is false, the stop is only queued and the move the
     * press set still happens once.
     */
    protected void keyReleased(int keyCode)
    {
        // Negative codes are the device keys that keyPressed pairs with 2, 8, 4 and 6; -5 pairs
        // with 5.
        if (keyCode == KEY_NUM2 || keyCode == -1 || keyCode == KEY_NUM8 || keyCode == -2 || keyCode == KEY_NUM4 || keyCode == -3 || keyCode == KEY_NUM6 || keyCode == -4)
            if (this.actionReady)
            {
                this.actionMode = 0;
                this.attackStep = 0;
                this.attackFrame = 0;
                this.moveDy = 0;
                this.moveDx = 0;
            }
            else
            {
                this.releaseQueued = true;
            }
        if (keyCode == KEY_NUM5 || keyCode == -5)
            if (this.actionReady)
            {
                this.attackStep = 0;
                this.actionMode = 0;
            }
            else
            {
                this.releaseQueued = true;
            }
    }

    /**
     * Dispatches on the first matching screen flag. Screens switch by clearing one flag and
     * setting another. In the game view, keys set movement, facing and actions that the next tick
     * carries out. Any screen other than the game view and the splash asks run for a repaint at
     * the end.
     */
    protected void keyPressed(int keyCode)
    {
        if (this.inGame)
        {
            // 0 opens the map. The game pauses because run only ticks while inGame is set.
            if (keyCode == KEY_NUM0)
            {
                this.inGame = false;
                this.showMap = true;
            }
            else if (keyCode == KEY_NUM2 || keyCode == -1)
            {
                // Direction keys: 2 steps +y, 8 -y, 4 -x and 6 +x, one fine unit per tick. A press
                // also drops a queued release and clears actionReady, so keyReleased can tell
                // whether a tick has run.
                this.moveDx = 0;
                this.moveDy = 1;
                this.facing = 1;
                this.releaseQueued = false;
                this.actionReady = false;
            }
            else if (keyCode == KEY_NUM8 || keyCode == -2)
            {
                this.moveDx = 0;
                this.moveDy = -1;
                this.facing = 3;
                this.releaseQueued = false;
                this.actionReady = false;
            }
            else if (keyCode == KEY_NUM4 || keyCode == -3)
            {
                this.moveDx = -1;
                this.moveDy = 0;
                this.facing = 0;
                this.releaseQueued = false;
                this.actionReady = false;
            }
            else if (keyCode == KEY_NUM6 || keyCode == -4)
            {
                this.moveDx = 1;
                this.moveDy = 0;
                this.facing = 2;
                this.releaseQueued = false;
                this.actionReady = false;
            }
            else if (keyCode == KEY_NUM5 || keyCode == -5)
            {
                // Fire stops walking and, on floor 0, enters attack mode; movePlayer then cycles
                // attackStep while the key is held.
                this.moveDx = 0;
                this.moveDy = 0;
                this.releaseQueued = false;
                if (this.floor == 0)
                    this.actionMode = 1;
            }
            else if (keyCode == KEY_NUM1 && this.battlers[0][5] < 0 && this.battlers[0][0] >= 0 && this.floor == 0)
            {
                // A cast needs a free slot 0, a selected spell, floor 0 and enough mana.
                if (this.mana - this.spellTable[4][this.battlers[0][0]] < 0)
                    return;
                this.battlers[0][4] = 0;
                this.battlers[0][3] = 0;
                // Directed spells (0-4) start one fine step ahead of the player, move one fine
                // step per tick in the facing direction and last 7 ticks. Area spells (5-7) stay
                // at the player with zero step for 10 ticks.
                if (this.battlers[0][0] < 5)
                {
                    if (this.facing == 0)
                        this.battlers[0][3] = -1;
                    else if (this.facing == 1)
                        this.battlers[0][4] = 1;
                    else if (this.facing == 2)
                        this.battlers[0][3] = 1;
                    else if (this.facing == 3)
                        this.battlers[0][4] = -1;
                    this.battlers[0][5] = 7;
                }
                else if (this.battlers[0][0] < 8)
                {
                    this.battlers[0][5] = 10;
                }
                // Five equipped pieces of the tier 11 set make casting free.
                if (!this.freeCasting)
                    this.mana -= this.spellTable[4][this.battlers[0][0]];
                this.battlers[0][1] = this.playerX + this.battlers[0][3];
                this.battlers[0][2] = this.playerY + this.battlers[0][4];
                // attackFrame 1 and justCast give the walking pose for the cast frame.
                this.attackFrame = 1;
                this.justCast = true;
            }
            else if (keyCode == -7)
            {
                // Compacting first leaves no gaps in the grid the player sees.
                this.inGame = false;
                this.compactInventory();
                this.showInventory = true;
            }
            else if (keyCode == -6)
            {
                // Stats open scrolled to the top.
                this.scrollOffset = 0;
                this.inGame = false;
                this.showStats = true;
            }
            else if (keyCode != KEY_STAR)
            {
                // # returns to the menu and restarts the music; * does nothing.
                if (keyCode == KEY_POUND && !this.noClip)
                {
                    this.inGame = false;
                    this.showMainMenu = true;
                    this.music.startMusic();
                }
                else if (keyCode == KEY_NUM7)
                {
                    this.inGame = false;
                    this.showSpellShop = true;
                }
            }
        }
        else if (this.showStats)
        {
            // In stats, -1 and -2 scroll and the soft keys close the screen and clear the level-up
            // mark. The point keys below are tested on every key, and recalcStats runs after any
            // key while points remain.
            if (keyCode != -7 && keyCode != -6)
            {
                if (keyCode == -1)
                {
                    // scrollOffset only goes from 0 downward, in steps of lineHeight.
                    this.scrollOffset += this.lineHeight;
                    if (this.scrollOffset > 0)
                        this.scrollOffset = 0;
                }
                else if (keyCode == -2 && this.contentHeight + this.scrollOffset > 148)
                {
                    // Scrolls down only while the rows still extend past 148 px.
                    this.scrollOffset -= this.lineHeight;
                }
            }
            else
            {
                this.levelUpFlash = false;
                this.showStats = false;
                this.inGame = true;
                System.gc();
            }
            // Keys 1-4 each spend one point on strength, endurance, agility or intellect.
            if (this.statPoints > 0)
            {
                if (keyCode == KEY_NUM1)
                {
                    this.strength++;
                    this.statPoints--;
                }
                else if (keyCode == KEY_NUM2)
                {
                    this.endurance++;
                    this.statPoints--;
                }
                else if (keyCode == KEY_NUM3)
                {
                    this.agility++;
                    this.statPoints--;
                }
                else if (keyCode == KEY_NUM4)
                {
                    this.intellect++;
                    this.statPoints--;
                }
                this.recalcStats();
            }
        }
        else if (this.showInventory)
        {
            if (keyCode == -7)
            {
                // Closing applies equipment changes through recalcStats and leaves both shop flags
                // false, which getItemPrice relies on outside the shop.
                this.recalcStats();
                this.showInventory = false;
                this.shopMode = false;
                this.buyMode = false;
                this.inGame = true;
            }
            else if (keyCode == -6)
            {
                // Details open only for a filled slot in the column shown.
                if (this.inventory[this.cursorX + this.cursorY * 7][this.shopMode && this.buyMode ? 1 : 0] != 0)
                {
                    this.showInventory = false;
                    this.showItemDetails = true;
                    this.textScroll = 0;
                }
            }
            else if (!this.noClip && keyCode == KEY_NUM4 || keyCode == -3)
            {
                // && binds tighter than ||, so -3 moves the cursor even while noClip is set.
                this.cursorX--;
                // The cursor wraps around the 7 x 5 grid.
                if (this.cursorX < 0)
                    this.cursorX = 6;
            }
            else if (!this.noClip && keyCode == KEY_NUM6 || keyCode == -4)
            {
                this.cursorX++;
                if (this.cursorX > 6)
                    this.cursorX = 0;
            }
            else if (!this.noClip && keyCode == KEY_NUM2 || keyCode == -1)
            {
                this.cursorY--;
                if (this.cursorY < 0)
                    this.cursorY = 4;
            }
            else if (!this.noClip && keyCode == KEY_NUM8 || keyCode == -2)
            {
                this.cursorY++;
                if (this.cursorY > 4)
                    this.cursorY = 0;
            }
            else if (keyCode == KEY_NUM5 || keyCode == -5)
            {
                // Fire in the shop buys from the stock column or sells from the backpack,
                // depending on buyMode.
                if (this.shopMode)
                {
                    if (this.buyMode)
                    {
                        // Buying copies the shop word into the first empty backpack slot without
                        // its position bits, which also leaves it unequipped. With no empty slot,
                        // or on an empty shop slot, nothing is bought or charged.
                        if (this.inventory[this.cursorX + this.cursorY * 7][1] != 0 && this.gold >= this.getItemPrice(this.inventory[this.cursorX + this.cursorY * 7][1]))
                            for (int si = 0; si < this.inventory.length; si++)
                            {
                                // The first empty backpack slot takes the item; the price is
                                // charged before the stock slot is cleared.
                                if (this.inventory[si][0] == 0)
                                {
                                    this.inventory[si][0] = this.inventory[this.cursorX + this.cursorY * 7][1] & ~0xffff;
                                    this.gold -= this.getItemPrice(this.inventory[this.cursorX + this.cursorY * 7][1]);
                                    this.inventory[this.cursorX + this.cursorY * 7][1] = 0;
                                    break;
                                }
                            }
                    }
                    else if (!this.buyMode)
                    {
                        // Empty slots and equipped items cannot be sold.
                        if (this.inventory[this.cursorX + this.cursorY * 7][0] != 0 && (this.inventory[this.cursorX + this.cursorY * 7][0] & 1) == 0)
                        {
                            // A sold item fetches getItemPrice, which is a quarter of the full
                            // price while buyMode is clear.
                            this.gold += this.getItemPrice(this.inventory[this.cursorX + this.cursorY * 7][0]);
                            this.inventory[this.cursorX + this.cursorY * 7][0] = 0;
                        }
                    }
                }
                else
                {
                    // Using a backpack item: what happens depends on its 4-bit type.
                    int slot = this.cursorX + this.cursorY * 7;
                    int group = this.itemGroup(this.inventory[slot][0]);
                    int itemType = this.inventory[slot][0] >>> 19 & 0xf;
                    // Equipment, types 4-12, toggles bit 0. Equipping clears bit 0 on every other
                    // item of the same itemGroup, so this path keeps one amulet (4-6), one weapon
                    // (7-9) and one item each of types 10, 11 and 12 equipped.
                    if (itemType >= 4 && itemType <= 12)
                    {
                        this.inventory[slot][0] ^= 1;
                        if ((this.inventory[slot][0] & 1) == 1)
                            for (int si = 0; si < this.inventory.length; si++)
                            {
                                int otherGroup = this.itemGroup(this.inventory[si][0]);
                                if (si != slot && otherGroup == group)
                                    this.inventory[si][0] &= ~1;
                            }
                    }
                    else if (itemType == 13)
                    {
                        // Rings (13) allow two equipped at once; equipping a third is refused.
                        if ((this.inventory[slot][0] & 1) == 1)
                        {
                            this.inventory[slot][0] &= ~1;
                        }
                        else
                        {
                            int equippedCount = 0;
                            for (int si = 0; si < this.inventory.length; si++)
                            {
                                if ((this.inventory[si][0] >>> 19 & 0xf) == itemType && (this.inventory[si][0] & 1) == 1)
                                    equippedCount++;
                            }
                            if (equippedCount < 2)
                                this.inventory[slot][0] |= 1;
                        }
                    }
                    else if (itemType == 14)
                    {
                        // A scroll (14) is used up for one spell point.
                        this.inventory[slot][0] = 0;
                        this.spellPoints++;
                    }
                    else if (itemType == 1)
                    {
                        // Type 1 restores 50 mana, capped at maxMana.
                        this.inventory[slot][0] = 0;
                        this.mana += 50;
                        if (this.mana > this.maxMana)
                            this.mana = this.maxMana;
                    }
                    else if (itemType == 0 && this.inventory[slot][0] != 0)
                    {
                        // Type 0 restores 100 health. An empty slot also reads as type 0, hence
                        // the extra check on the word.
                        this.inventory[slot][0] = 0;
                        this.health += 100;
                        if (this.health > this.maxHealth)
                            this.health = this.maxHealth;
                    }
                    else if (itemType == 2)
                    {
                        // Type 2 cures poison.
                        this.inventory[slot][0] = 0;
                        // A poisonTimer of -1 ends poison, because the green bar and poison
                        // damage need a positive timer.
                        this.poisonTimer = -1;
                    }
                    else if (itemType == 3)
                    {
                        // Type 3 restores health and mana fully and ends poison.
                        this.inventory[slot][0] = 0;
                        this.health = this.maxHealth;
                        this.mana = this.maxMana;
                        this.poisonTimer = -1;
                    }
                }
            }
            else if (keyCode == KEY_NUM1 && this.shopMode)
            {
                // Key 1 swaps between buying and selling; messageTimer keeps repainting for 8
                // ticks.
                this.buyMode = !this.buyMode;
                this.messageTimer = 8;
            }
            else if (keyCode == KEY_NUM7 && !this.shopMode)
            {
                // Key 7 drops the selected item on the fine position one step back in x and y, if
                // canMoveTo finds it free, into the first empty map slot of this floor. The word
                // keeps its type, tier and present bit and loses its equip bit.
                if (this.canMoveTo(this.playerX - 1, this.playerY - 1, -1) && this.inventory[this.cursorX + this.cursorY * 7][0] != 0)
                    for (int mi = 0; mi < this.mapItems.length; mi++)
                    {
                        if (this.mapItems[mi][this.floor] == 0)
                        {
                            this.mapItems[mi][this.floor] = this.inventory[this.cursorX + this.cursorY * 7][0] & ~0xffff | (this.playerY - 1 << 8 | this.playerX - 1);
                            this.inventory[this.cursorX + this.cursorY * 7][0] = 0;
                            break;
                        }
                    }
            }
        }
        else if (this.showMap)
        {
            // The map closes with 0 or either soft key.
            if (keyCode == KEY_NUM0 || keyCode == -6 || keyCode == -7)
            {
                this.showMap = false;
                this.inGame = true;
            }
        }
        else if (this.showHelp)
        {
            // Help: -7 returns to the menu and drops the text; other keys scroll.
            if (keyCode == -7)
            {
                this.showHelp = false;
                this.showMainMenu = true;
                this.resetText();
            }
            this.scrollText(keyCode, 1);
        }
        else if (!this.showDefeat && !this.showEnding)
        {
            if (this.showItemDetails)
            {
                if (keyCode == -7)
                {
                    this.showItemDetails = false;
                    this.showInventory = true;
                }
                this.scrollText(keyCode, 1);
            }
            else if (this.showSpellShop)
            {
                if (keyCode == -7)
                {
                    this.showSpellShop = false;
                    this.inGame = true;
                }
                else if (keyCode == KEY_NUM4 || keyCode == -3)
                {
                    // Left keeps the row bit and steps the column down modulo 4, so cursor 4 (row
                    // 1, column 0) becomes 7.
                    this.spellCursor = (byte)(this.spellCursor & 4 | (this.spellCursor & 3) - 1 & 3);
                }
                else if (keyCode == KEY_NUM6 || keyCode == -4)
                {
                    this.spellCursor = (byte)(this.spellCursor & 4 | (this.spellCursor & 3) + 1 & 3);
                }
                else if (keyCode == KEY_NUM2 || keyCode == -1 || keyCode == KEY_NUM8 || keyCode == -2)
                {
                    // Up or down flips the row.
                    this.spellCursor ^= 4;
                }
                else if (keyCode == -6 && this.spellPoints > 0)
                {
                    // A spell point raises the power of an available spell, and the new power is
                    // saved with the game.
                    if (this.spellTable[1][this.spellCursor] <= this.playerLevel)
                    {
                        this.spellPoints--;
                        this.spellTable[0][this.spellCursor]++;
                    }
                }
                else if ((keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6 && this.spellPoints <= 0) && this.spellTable[1][this.spellCursor] <= this.playerLevel)
                {
                    // 5, -5, or -6 with no points left selects an available spell for casting.
                    this.battlers[0][0] = this.spellCursor;
                    this.showSpellShop = false;
                    this.inGame = true;
                }
            }
            else if (this.showMainMenu)
            {
                // Select keys on the menu; menuIndex picks the action.
                if (keyCode == -5 || keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5)
                {
                    if (this.menuIndex == 0)
                    {
                        // New game. The loading box is painted synchronously before generation,
                        // and menuIndex moves to Continue for the next visit.
                        this.showLoading = true;
                        this.requestRepaint();
                        this.repaint();
                        this.serviceRepaints();
                        this.menuIndex = 1;
                        this.newGame();
                        this.gameStarted = true;
                        this.showLoading = false;
                        this.showMainMenu = false;
                        this.inGame = true;
                        this.music.stopMusic();
                    }
                    else if (this.menuIndex == 1 && this.gameStarted)
                    {
                        this.menuIndex = 1;
                        this.showMainMenu = false;
                        this.inGame = true;
                        this.music.stopMusic();
                    }
                    else if (this.menuIndex == 2)
                    {
                        // Load. continueGame reads the save over the current state, then images
                        // for the saved floor are loaded; with no save the menu stays.
                        this.showLoading = true;
                        this.requestRepaint();
                        this.repaint();
                        this.serviceRepaints();
                        if (this.continueGame())
                        {
                            this.menuIndex = 1;
                            this.gameStarted = true;
                            if (this.floor == 0)
                                this.loadTileImages(this.level);
                            else
                                this.loadUpperFloorImages();
                            this.showLoading = false;
                            this.showMainMenu = false;
                            this.inGame = true;
                            this.music.stopMusic();
                        }
                        else
                        {
                            this.showLoading = false;
                            this.requestRepaint();
                        }
                    }
                    else if (this.menuIndex == 3 && this.gameStarted)
                    {
                        // Save. A failed write is ignored and the game resumes either way.
                        this.showLoading = true;
                        this.requestRepaint();
                        this.repaint();
                        this.serviceRepaints();
                        try
                        {
                            this.writeSave();
                        }
                        catch (IOException ex)
                        {
                        }
                        this.menuIndex = 1;
                        this.showLoading = false;
                        this.showMainMenu = false;
                        this.inGame = true;
                        this.music.stopMusic();
                    }
                    else if (this.menuIndex == 4)
                    {
                        this.showMainMenu = false;
                        this.openHelp();
                        this.showHelp = true;
                    }
                    else if (this.menuIndex == 5)
                    {
                        // Fills the about text and shows it from the top.
                        this.showMainMenu = false;
                        this.textScroll = 0;
                        this.resetText();
                        this.textBuffer.append("\"Аменхотеп: Книга Мертвых\"~Игру купил player~Студия \"Example Games 2006г.\"~www.studio.example~Автор И.Петров");
                        this.showAbout = true;
                    }
                    else if (this.menuIndex == 6)
                    {
                        // Stops the music before the midlet quits.
                        this.music.stopMusic();
                        GameMidlet.quit();
                    }
                }
                // Up steps back, skips entries 1 and 3 until a game has started, and wraps from 0
                // to 6. From 2 without a game it lands on 0.
                if (keyCode == -1 || keyCode == KEY_NUM2)
                {
                    this.menuIndex--;
                    if ((this.menuIndex == 1 || this.menuIndex == 3) && !this.gameStarted)
                        this.menuIndex--;
                    if (this.menuIndex < 0)
                        this.menuIndex = 6;
                }
                // Down mirrors it: from 0 without a game it skips to 2, and past 6 it wraps to 0.
                if (keyCode == -2 || keyCode == KEY_NUM8)
                {
                    this.menuIndex++;
                    if ((this.menuIndex == 1 || this.menuIndex == 3) && !this.gameStarted)
                        this.menuIndex++;
                    if (this.menuIndex > 6)
                        this.menuIndex = 0;
                }
                // 0 on the menu toggles the music.
                if (keyCode == KEY_NUM0)
                    this.music.toggleMusic();
            }
            else if (this.showAbout)
            {
                if (keyCode == -7)
                {
                    this.showMainMenu = true;
                    this.showAbout = false;
                }
                this.scrollText(keyCode, 1);
            }
            else if (this.showSplash)
            {
                // Any key ends the splash wait in run.
                this.lastTick = 0;
            }
        }
        else
        {
            // Defeat and ending: -7 returns to the menu and clears gameStarted, which hides
            // Continue and Save.
            if (keyCode == -7)
            {
                this.gameStarted = false;
                this.showDefeat = false;
                this.showEnding = false;
                this.showMainMenu = true;
                this.resetText();
            }
            this.scrollText(keyCode, 1);
        }
        // The game view repaints every tick and the splash on its own schedule, so only the other
        // screens ask here.
        if (!this.inGame && !this.showSplash)
            this.requestRepaint();
    }

    /**
     * When experience reaches the next expTable entry, raises playerLevel by one, grants four stat
     * points and one spell point, and refills health and mana to the current maxima. One call
     * gains at most one level; extra experience counts at the next check.
     */
    private void checkLevelUp()
    {
        if (this.experience >= this.expTable[this.playerLevel + 1])
        {
            this.playerLevel++;
            this.statPoints += 4;
            this.spellPoints++;
            this.health = this.maxHealth;
            this.mana = this.maxMana;
            this.levelUpFlash = true;
        }
    }

    /**
     * Groups items for equip exclusion and set bonuses. A word without the present bit gives 0.
     * Consumables, rings, scrolls and type 15 give 1, amulets 2, weapons 3, and types 10, 11 and
     * 12 give 4, 5 and 6.
     */
    private int itemGroup(int word)
    {
        if ((word & 0x10000) == 0)
            return 0;
        int type = word >>> 19 & 0xf;
        if (type >= 0 && type <= 3)
            return 1;
        if (type >= 4 && type <= 6)
            return 2;
        if (type >= 7 && type <= 9)
            return 3;
        if (type == 10)
            return 4;
        if (type == 11)
            return 5;
        if (type == 12)
            return 6;
        if (type >= 13 && type <= 15)
            return 1;
        return 0;
    }

    /**
     * Rebuilds textBuffer as the item's name and value. The short form ends with the price in
     * brackets. The detailed form adds the tier name after the item's name and '~'-separated lines
     * for the effect, set bonus, price and gold.
     */
    private void describeItem(int word, boolean detailed)
    {
        int type = word >>> 19 & 15;
        int tier = word >>> 24 & 15;
        this.resetText();
        switch (type)
        {
            case 0:
                this.textBuffer.append("Кровь Осириса");
                if (detailed)
                    this.textBuffer.append("~Восстанавливает жизнь +100");
                break;
            case 1:
                this.textBuffer.append("Чернила Тота");
                if (detailed)
                    this.textBuffer.append("~Восстанавливает ману +50");
                break;
            case 2:
                this.textBuffer.append("Порошок Исиды");
                if (detailed)
                    this.textBuffer.append("~Лечит отравление");
                break;
            case 3:
                this.textBuffer.append("Слезы Ра");
                if (detailed)
                    this.textBuffer.append("~Полное лечение");
                break;
            case 4:
                this.textBuffer.append("Анкх");
                if (detailed)
                    this.textBuffer.append(this.getTypeName(tier)).append("~Увеличивает жизнь на");
                this.textBuffer.append(" +").append(this.itemEffects[0][tier]);
                if (detailed)
                    this.appendSetInfo(tier);
                break;
            case 5:
                this.textBuffer.append("Скарабей");
                if (detailed)
                    this.textBuffer.append(this.getTypeName(tier)).append("~Увеличивает ману на");
                this.textBuffer.append(" +").append(this.itemEffects[0][tier] / 2);
                if (detailed)
                    this.appendSetInfo(tier);
                break;
            case 6:
                this.textBuffer.append("Джед");
                if (detailed)
                    this.textBuffer.append(this.getTypeName(tier)).append("~Защита от яда на");
                this.textBuffer.append(" ").append(this.itemEffects[1][tier]).append("%");
                if (detailed)
                    this.appendSetInfo(tier);
                break;
            case 7:
            case 8:
            case 9:
                if (type == 7)
                    this.textBuffer.append("Меч");
                if (type == 8)
                    this.textBuffer.append("Топор");
                if (type == 9)
                    this.textBuffer.append("Булава");
                if (detailed)
                    this.textBuffer.append(this.getTypeName(tier)).append("~Удар");
                // Weapon ranges match recalcStats: a tier t sword does t+2 to 2t+2, an axe t+1 to
                // 2t+3 and a mace t to 2t+4.
                this.textBuffer.append(" ").append(tier + 2 + (7 - type)).append("-").append((tier + 1) * 2 + (type - 7));
                if (detailed)
                    this.appendSetInfo(tier);
                break;
            case 10:
            case 11:
            case 12:
                if (type == 10)
                    this.textBuffer.append("Оплечье");
                if (type == 11)
                    this.textBuffer.append("Браслеты");
                if (type == 12)
                    this.textBuffer.append("Пояс");
                if (detailed)
                    this.textBuffer.append(this.getTypeName(tier)).append("~Защита");
                // Defense is tier + 3 for type 10, + 2 for type 11 and + 1 for type 12, as
                // recalcStats adds it.
                this.textBuffer.append(" +").append(tier + 13 - type);
                if (detailed)
                    this.appendSetInfo(tier);
                break;
            case 13:
                this.textBuffer.append("Кольцо");

                // Ring tiers 1-7 add damage or defense, and 8-11 add a percentage or regeneration;
                // tier 0 shows no value.
                if (tier == 1 || tier == 2 || tier == 3 || tier == 5)
                {
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Удар");
                    this.textBuffer.append(" +").append(tier);
                }
                if (tier == 4)
                {
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Защита");
                    this.textBuffer.append(" +2");
                }
                if (tier == 6)
                {
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Защита");
                    this.textBuffer.append(" +6");
                }
                if (tier == 7)
                {
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Удар");
                    this.textBuffer.append(" +10");
                }
                if (tier == 8)
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Жизнь +20%");
                    else
                        this.textBuffer.append(" Жз+20%");
                if (tier == 9)
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Мана +20%");
                    else
                        this.textBuffer.append(" Мн+20%");
                if (tier == 10)
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Регенерация жизни");
                    else
                        this.textBuffer.append(" Рег. Жз");
                if (tier == 11)
                    if (detailed)
                        this.textBuffer.append(this.getTypeName(tier)).append("~Регенерация маны");
                    else
                        this.textBuffer.append(" Рег. Мн");
                break;
            case 14:
                this.textBuffer.append("Свиток");
                if (detailed)
                    this.textBuffer.append("~Усиление любого заклинания на 1");
                break;
        }
        // The price shown depends on buyMode, as getItemPrice does.
        if (detailed)
        {
            this.textBuffer.append("~Цена= ").append(this.getItemPrice(word));
            this.textBuffer.append("~В кошельке = ").append(this.gold);
        }
        else
            this.textBuffer.append(" (").append(this.getItemPrice(word)).append(")");
    }

    /**
     * Tiers 8 to 11 are set tiers. Five equipped pieces of one of them turn on its bonus in
     * recalcStats.
     */
    private void appendSetInfo(int tier)
    {
        if (tier >= 8 && tier <= 11)
        {
            this.textBuffer.append("~В наборе: ");
            if (tier == 8)
                this.textBuffer.append("Все характеристики +3");
            if (tier == 9)
                this.textBuffer.append("Все заклинания +3");
            if (tier == 10)
                this.textBuffer.append("Полная защита от яда");
            if (tier == 11)
                this.textBuffer.append("Бесконечная мана");
        }
    }

    /**
     * Price is base plus step times (1 + 2 + ... + tier), so a tier 3 item of type 7 costs 100 +
     * 60 * 6 = 460. Type 15 adds price / 4 and subtracts a roll below price / 2, landing between
     * about 3/4 and 5/4 of the price. Outside buy mode the result is a quarter, 115 here.
     */
    private int getItemPrice(int word)
    {
        int type = word >>> 19 & 0xf;
        int tier = word >>> 24 & 0xf;
        int[][] prices = new int[][]
        {
            {
                20, 40, 60, 80, 250, 350, 300, 100, 110, 120, 230, 200, 150, 500, 2100, 20, 0
            }
            ,
            {
                0, 0, 0, 0, 70, 78, 66, 60, 47, 53, 57, 62, 52, 85, 0, 10, 0
            }
        };
        int price = prices[0][type];
        for (int i = 1; i <= tier; i++)
            price += prices[1][type] * i;
        if (type == 15)
            price += price / 4 - this.randomInt(price / 2);
        if (this.buyMode)
            return price;
        else
            return price / 4;
    }

    /**
     * Tier name placed after an item's name; tiers above 11 get none.
     */
    private String getTypeName(int tier)
    {
        switch (tier)
        {
            case 0:
                return " Птаха";
            case 1:
                return " Гора";
            case 2:
                return " Бастет";
            case 3:
                return " Мина";
            case 4:
                return " Исиды";
            case 5:
                return " Осириса";
            case 6:
                return " Анубиса";
            case 7:
                return " Тота";
            case 8:
                return " Нут";
            case 9:
                return " Геба";
            case 10:
                return " Сета";
            case 11:
                return " Ра";
            default:
                return "";
        }
    }

    /**
     * Advances projectiles. Each slot with life 0 or more loses one life. While life is still
     * positive, the slot moves by its step and ends (life 0) when it leaves fine x or y 1 to 159.
     * A slot that lands on an obstacle tile steps back and ends there.
     */
    private void updateBattlers()
    {
        for (int i = 0; i < 4; i++)
        {
            if (this.battlers[i][5] >= 0)
            {
                this.battlers[i][5]--;
                if (this.battlers[i][5] > 0)
                {
                    this.battlers[i][1] += this.battlers[i][3];
                    if (this.battlers[i][1] < 1 || this.battlers[i][1] >= 160)
                        this.battlers[i][5] = 0;
                    this.battlers[i][2] += this.battlers[i][4];
                    if (this.battlers[i][2] < 1 || this.battlers[i][2] >= 160)
                        this.battlers[i][5] = 0;
                }
            }
            if (this.getTile(this.battlers[i][1] >> 2, this.battlers[i][2] >> 2, this.floor) == 2)
            {
                this.battlers[i][1] -= this.battlers[i][3];
                this.battlers[i][2] -= this.battlers[i][4];
                this.battlers[i][5] = 0;
            }
        }
    }

    int sign(int value)
    {
        if (value < 0)
            return -1;
        if (value > 0)
            return 1;
        return 0;
    }

    /**
     * Moves monsters. On floor 1 it only blinks the first monster's frame bit every eighth tick.
     * On floor 0 each live monster acts on a 90-in-128 roll. It may shoot when in line with the
     * player 6 to 8 fine steps away; otherwise, within 16 fine steps, it walks toward the player,
     * updates its flags, may bite when adjacent, and has its word written back with its hit points
     * kept.
     */
    private void updateMonsters()
    {
        if (this.floor == 1)
        {
            if ((this.frameCounter & 7) == 0)
                this.monsters[0][1] |= 0x10000;
            else
                this.monsters[0][1] &= ~0x10000;
        }
        else
        {
            for (int mi = 0; mi < this.monsterCount; mi++)
            {
                // rollPercent gives 0-127, so values of 38 and up are 90 of 128.
                if (this.rollPercent() >= 38)
                {
                    int mWord = this.monsters[mi][0];
                    if ((mWord & 0x100000) != 0)
                    {
                        int mKind = (mWord & 0x800000) == 0 ? 0 : 1;
                        int mType = mKind == 0 ? this.monsterTypeA : this.monsterTypeB;
                        int mFlags = (mWord >> 16) & 0xff;
                        int mX = mWord & 0xff;
                        int mY = (mWord >> 8) & 0xff;
                        // Bit 5 is cleared here and set again below only while the health bar
                        // should show.
                        int mState = mFlags & 0xdf;
                        int dx = mX - this.playerX;
                        int dy = mY - this.playerY;
                        int absDx = Math.abs(dx);
                        int absDy = Math.abs(dy);
                        byte moved = 0;
                        // Shooting needs the same row or column, 6 to 8 fine steps away, a
                        // 13-in-128 roll, and no shot of this monster in any slot.
                        if ((absDx < 9 && absDx > 5 && absDy == 0 || absDy < 9 && absDy > 5 && absDx == 0) && this.rollPercent() < 13)
                        {
                            int free = 1;
                            for (int bi2 = 1; bi2 < 4; bi2++)
                            {
                                if (this.battlers[bi2][5] > -1 && this.battlers[bi2][6] == mi)
                                    free = 0;
                            }
                            if (free != 0)
                                for (int bi2 = 1; bi2 < 4; bi2++)
                                {
                                    if (this.battlers[bi2][5] < 0)
                                    {
                                        this.battlers[bi2][0] = -1;
                                        // Only types 1, 3 and 5, and types 7 and 8 as kind B,
                                        // shoot; each gets its projectile type 0-4. A monster of
                                        // another type marks the free slot's type -1 and fires
                                        // nothing.
                                        if (mType == 1)
                                            this.battlers[bi2][0] = 0;
                                        else if (mType == 3)
                                            this.battlers[bi2][0] = 1;
                                        else if (mType == 5)
                                            this.battlers[bi2][0] = 2;
                                        else if (mType == 7 && mKind != 0)
                                            this.battlers[bi2][0] = 3;
                                        else if (mType == 8 && mKind != 0)
                                            this.battlers[bi2][0] = 4;
                                        if (this.battlers[bi2][0] >= 0)
                                        {
                                            this.battlers[bi2][1] = mX;
                                            this.battlers[bi2][2] = mY;
                                            // The shot heads toward the player one fine step per
                                            // tick for 10 ticks.
                                            this.battlers[bi2][3] = -this.sign(dx);
                                            this.battlers[bi2][4] = -this.sign(dy);
                                            this.battlers[bi2][5] = 10;
                                            this.battlers[bi2][6] = mi;
                                        }
                                        break;
                                    }
                                }
                        }
                        else if (absDx < 16 && absDy < 16)
                        {
                            // The first pass steps in x, then in y, toward the player where
                            // canMoveTo allows. If nothing moved, a 0-9 roll of 1 to 4 replaces
                            // the direction on one axis and a second pass tries again. The
                            // post-increment in the loop test allows at most two passes.
                            do
                            {
                                if (dx < 0)
                                {
                                    if (this.canMoveTo(mX + 1, mY, mi))
                                    {
                                        // Facing bits 1-2 hold 4 for +x, 0 for -x, 2 for +y and 6
                                        // for -y.
                                        mState = mState & 0xf9 | 4;
                                        mX++;
                                        moved++;
                                    }
                                }
                                else if (dx > 0)
                                {
                                    if (this.canMoveTo(mX - 1, mY, mi))
                                    {
                                        mState &= 0xf9;
                                        mX--;
                                        moved++;
                                    }
                                }
                                if (dy < 0)
                                {
                                    if (this.canMoveTo(mX, mY + 1, mi))
                                    {
                                        mState = mState & 0xf9 | 2;
                                        mY++;
                                        moved++;
                                    }
                                }
                                else if (dy > 0)
                                {
                                    if (this.canMoveTo(mX, mY - 1, mi))
                                    {
                                        mState = mState & 0xf9 | 6;
                                        mY--;
                                        moved++;
                                    }
                                }
                                if (moved == 0)
                                {
                                    int roll = this.randomInt(10);
                                    if (roll == 1)
                                        dx = 1;
                                    if (roll == 2)
                                        dx = -1;
                                    if (roll == 3)
                                        dy = 1;
                                    if (roll == 4)
                                        dy = -1;
                                    if (dx == 0 && dy == 0)
                                        moved++;
                                }
                            }
                            while (moved++ == 0);
                            // The walk frame toggles each time the monster acts.
                            mState ^= 1;
                            // The health bar shows within 5 fine steps of the player, within 3 of
                            // the player's spell in flight, or while an area spell is active.
                            if (absDx < 5 && absDy < 5 || Math.abs(mX - this.battlers[0][1]) < 3 && Math.abs(mY - this.battlers[0][2]) < 3 && this.battlers[0][5] >= 0 || this.battlers[0][5] >= 0 && this.battlers[0][0] >= 5)
                                mState |= 0x20;
                            // Adjacent along one axis, the bite bit toggles, so a bite comes every
                            // other action. On a bite the monster hurts the player and turns to
                            // face them.
                            if (absDx <= 1 && absDy == 0 || absDy <= 1 && absDx == 0)
                            {
                                mState ^= 8;
                                if ((mState & 8) != 0)
                                {
                                    this.changeHealth(-this.rollMonsterDamage(mState & 0x80));
                                    int relX = mX - this.playerX;
                                    int relY = mY - this.playerY;
                                    if (relX == -1 && relY == 0)
                                    {
                                        mState = mState & 0xf9 | 4;
                                    }
                                    else if (relX == 1 && relY == 0)
                                    {
                                        mState &= 0xf9;
                                    }
                                    else if (relY == -1 && relX == 0)
                                    {
                                        mState = mState & 0xf9 | 2;
                                    }
                                    else if (relY == 1 && relX == 0)
                                    {
                                        mState = mState & 0xf9 | 6;
                                    }
                                    else
                                    {
                                        mState &= 0xf7;
                                    }
                                }
                            }
                            else
                                mState &= 0xf7;
                            // Keeps the hit points byte and replaces the flags and position; only
                            // the floor 0 word changes.
                            this.monsters[mi][0] = mWord & ~0xffffff | mState << 16 | (mY & 0xff) << 8 | mX & 0xff;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests a fine position for walking. The tile must be code 1, and the position must not be the
     * player's, nor hold a live monster other than self, nor a present item. The blocked flags are
     * reset first and report which of the last two checks failed; self -1 stands for the player.
     */
    private boolean canMoveTo(int x, int y, int self)
    {
        this.itemBlocked = false;
        this.monsterBlocked = false;
        if (this.getTile(x >> 2, y >> 2, this.floor) != 1)
            return false;
        if (x == this.playerX && y == this.playerY)
            return false;
        int monsterKey = x | y << 8 | 0x100000;
        for (int mi = 0; mi < this.monsterCount; mi++)
        {
            if ((this.monsters[mi][this.floor] & 0x10ffff) == monsterKey && mi != self)
            {
                this.monsterBlocked = true;
                return false;
            }
        }
        int itemKey = x | y << 8 | 0x10000;
        for (int ii = 0; ii < this.mapItems.length; ii++)
        {
            if ((this.mapItems[ii][this.floor] & 0x1ffff) == itemKey)
            {
                this.itemBlocked = true;
                this.blockingItemIndex = ii;
                return false;
            }
        }
        return true;
    }

    /**
     * One tick of player action. It probes the target with canMoveTo and handles any item there
     * (lever, money, book or pickup). It then takes a passage, opens the shop at the upper floor's
     * monster, walks, or advances the swing. It ends by marking the tick as run for keyReleased
     * and applying any queued release.
     */
    private void movePlayer(int dx, int dy, int mode)
    {
        // hasItem holds canMoveTo's result, true when the step is free. With no key held, the
        // target is the player's own position, which canMoveTo refuses.
        boolean hasItem = this.canMoveTo(this.playerX + dx, this.playerY + dy, -1);
        if (this.itemBlocked)
        {
            int itemType = this.mapItems[this.blockingItemIndex][this.floor] >> 19 & 0x1f;
            // Lever: toggling bit 19 turns type 16 into 17, so each lever counts once.
            if (itemType == 16)
            {
                this.mapItems[this.blockingItemIndex][this.floor] ^= 0x80000;
                if (this.floor == 0)
                {
                    this.leverCount++;
                    // The third floor 0 lever opens the exit. On level 15 it instead leaves the
                    // exit walkable and puts the book (type 18) at the exit's centre in the last
                    // map slot.
                    if (this.leverCount >= 3)
                        if (this.level == 15)
                        {
                            this.setTile(this.exitX, this.exitY, 0, 1);
                            this.mapItems[this.mapItems.length - 1][0] = 0x910000 | (this.exitY << 10 | 0x200) | (this.exitX << 2 | 2);
                        }
                        else
                        {
                            this.setTile(this.exitX, this.exitY, 0, 3);
                        }
                }
                else
                {
                    this.upperLeverCount++;
                    if (this.upperLeverCount >= 3)
                        this.setTile(20, 23, 1, 3);
                }
            }
            else if (itemType == 17)
            {
            }
            else if (itemType == 15)
            {
                // Money: its getItemPrice value, which depends on buyMode, is added and the item
                // removed.
                int price = this.getItemPrice(this.mapItems[this.blockingItemIndex][this.floor]);
                this.gold += price;
                this.mapItems[this.blockingItemIndex][this.floor] = 0;
            }
            else if (itemType == 18)
            {
                this.textScroll = 0;
                this.resetText();
                // The book ends the game with the closing text.
                this.textBuffer.append("Силы зла побеждены! Книга Мертвых найдена! Открой ее и прочти, что это только начало...");
                this.inGame = false;
                this.showEnding = true;
                this.menuIndex = 0;
                this.requestRepaint();
            }
            else
                for (int si = 0; si < this.inventory.length; si++)
                {
                    // Pickup: the first empty backpack slot takes the item without its position
                    // bits, and the map slot is zeroed, so later empty slots receive that zero.
                    // With a full backpack the item stays on the map.
                    if (this.inventory[si][0] == 0)
                    {
                        this.inventory[si][0] = this.mapItems[this.blockingItemIndex][this.floor] & ~0xffff;
                        this.mapItems[this.blockingItemIndex][this.floor] = 0;
                    }
                }
        }
        // Stepping into a passage. The exit cell loads the next level, up to 15, and puts the
        // player at returnX and returnY as startLevel set them. Any other passage swaps floors,
        // storing the position on the floor left and restoring the one on the floor entered.
        if (this.getTile(this.playerX + dx >> 2, this.playerY + dy >> 2, this.floor) == 3)
        {
            if (this.playerX + dx >> 2 == this.exitX && this.playerY + dy >> 2 == this.exitY)
            {
                if (this.level + 1 < 16)
                {
                    this.moveDx = 0;
                    this.moveDy = 0;
                    // The loading box is painted synchronously before the slow work.
                    this.showLoading = true;
                    this.repaint();
                    this.serviceRepaints();
                    this.level++;
                    this.startLevel(this.level);
                    this.loadTileImages(this.level);
                    this.playerX = this.returnX;
                    this.playerY = this.returnY;
                    this.showLoading = false;
                }
            }
            else
            {
                this.showLoading = true;
                this.repaint();
                this.serviceRepaints();
                this.floor ^= 1;
                this.moveDx = 0;
                this.moveDy = 0;
                if (this.floor == 1)
                {
                    this.loadUpperFloorImages();
                    this.returnX = this.playerX;
                    this.returnY = this.playerY;
                    this.playerX = this.homeX;
                    this.playerY = this.homeY;
                }
                else
                {
                    this.loadTileImages(this.level);
                    this.homeX = this.playerX;
                    this.homeY = this.playerY;
                    this.playerX = this.returnX;
                    this.playerY = this.returnY;
                }
                this.showLoading = false;
            }
        }
        else if (this.monsterBlocked && this.floor == 1)
        {
            // Bumping the upper floor's monster opens the shop in buy mode. The stock is first
            // topped up to four words of 0x10000, which is a tier 0 item of type 0.
            this.inGame = false;
            int stockCount = 0;
            for (int si = 0; si < this.inventory.length; si++)
            {
                if ((this.inventory[si][1] & 0xff0000) == 0x10000)
                    stockCount++;
            }
            for (int si = 0; si < this.inventory.length && stockCount < 4; si++)
            {
                if (this.inventory[si][1] == 0)
                {
                    this.inventory[si][1] = 0x10000;
                    stockCount++;
                }
            }
            this.compactInventory();
            this.showInventory = true;
            this.shopMode = true;
            this.buyMode = true;
            this.messageTimer = 6;
        }
        else if (mode == 0 && !this.monsterBlocked || this.noClip)
        {
            // Walking. A refused step stops movement unless an item caused the refusal; a free
            // step, or any step under noClip, moves the player.
            if (!hasItem && !this.noClip)
            {
                if (!hasItem && !this.itemBlocked)
                {
                    this.actionMode = 0;
                    this.attackStep = 0;
                    this.attackFrame = 0;
                    this.moveDy = 0;
                    this.moveDx = 0;
                }
            }
            else
            {
                this.playerX += dx;
                this.playerY += dy;
            }
        }
        else
        {
            // Attack mode, or walking into a monster: on floor 0 the swing starts, and attackStep
            // cycles 0, 1, 2, with paint landing the hit on 2.
            if (this.floor == 0)
                this.actionMode = 1;
            this.attackStep++;
            if (this.attackStep > 2)
                this.attackStep = 0;
        }
        // Tells keyReleased that this tick ran, so a release from now on stops movement at once.
        this.actionReady = true;
        if (this.releaseQueued)
        {
            this.actionMode = 0;
            this.attackStep = 0;
            this.attackFrame = 0;
            this.moveDy = 0;
            this.moveDx = 0;
        }
    }

    /**
     * Adds amount and clamps to maxHealth. Only a result below 0 ends the game, setting health to
     * 0 and showing the defeat screen; a result of exactly 0 stays in play.
     */
    private void changeHealth(int amount)
    {
        this.health += amount;
        if (this.health < 0)
        {
            this.health = 0;
            this.inGame = false;
            this.showDefeat = true;
            this.menuIndex = 0;
            this.requestRepaint();
        }
        if (this.health > this.maxHealth)
            this.health = this.maxHealth;
    }

    /**
     * Seeding with seed + lvl makes generateMaze, with its items and monsters, the same for this
     * game and level; the clock reseed makes shop stock and later rolls differ. Shop stock fills
     * from slot 0 with drops rerolled until the type is below 15. The loop bound is rerolled each
     * pass, so at least 10 and at most 29 slots fill.
     */
    private void startLevel(int lvl)
    {
        this.random.setSeed(this.seed + lvl);
        this.generateMaze();
        this.leverCount = 0;
        this.random.setSeed(System.currentTimeMillis());
        for (int i = 0; i < 10 + this.randomInt(20); i++)
        {
            int drop;
            do
            {
                drop = this.rollItemDrop();
            }
            while ((drop & 0x1f) >= 15);
            this.inventory[i][1] = 0x10000 | drop << 19;
        }
        // Fine (10, 6) is the centre of start cell (2, 1).
        this.returnX = 10;
        this.returnY = 6;
        this.clearBattlers();
        System.gc();
    }

    /**
     * Swaps in the upper floor's floor tile, obstacle and monster sheet, and clears the text
     * buffer. References are dropped before gc; a failed load is ignored, and images not yet
     * loaded stay null.
     */
    private void loadUpperFloorImages()
    {
        this.resetText();
        this.floorTile = null;
        this.obstacleImage = null;
        this.enemySpriteA = null;
        System.gc();
        try
        {
            this.floorTile = Image.createImage("/prm/fl4.png");
            this.obstacleImage = Image.createImage("/prm/i01.png");
            this.enemySpriteA = Image.createImage("/prm/sl.png");
            this.spriteIndexA = this.spriteOffsets[9];
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Loads the floor 0 images for a level. Walls change every four levels, obstacles every two
     * and floors every level, each cycling through four files, so level 5 loads ufl2, i03 and fl2.
     * It also sets the monster types and sprite offsets for both kinds.
     */
    private void loadTileImages(int lvl)
    {
        this.resetText();
        this.wallTile = null;
        this.floorTile = null;
        this.obstacleImage = null;
        this.enemySpriteA = null;
        this.enemySpriteB = null;
        System.gc();
        try
        {
            this.wallTile = Image.createImage((new StringBuffer()).append("/prm/ufl").append(((lvl & 0xc) >> 2) + 1).append(".png").toString());
            this.obstacleImage = Image.createImage((new StringBuffer()).append("/prm/i0").append(((lvl & 6) >> 1) + 1).append(".png").toString());
            this.floorTile = Image.createImage((new StringBuffer()).append("/prm/fl").append((lvl & 3) + 1).append(".png").toString());
            System.gc();
            // This tests the level field; callers pass level as lvl. Levels 14 and 15 use one
            // monster sheet, type lvl - 7, for both kinds.
            if (this.level > 13)
            {
                int ei = lvl - 7;
                this.enemySpriteA = Image.createImage((new StringBuffer()).append("/prm/e0").append(ei + 1).append(".png").toString());
                this.spriteIndexA = this.spriteOffsets[ei];
                this.spriteIndexB = this.spriteOffsets[ei];
                this.monsterTypeA = ei;
                this.monsterTypeB = ei;
            }
            else
            {
                // Up to level 13, kind A is type (lvl & 0xe) >> 1 and kind B the next type, so
                // level 5 uses types 2 and 3.
                int ei = (lvl & 0xe) >> 1;
                this.enemySpriteA = Image.createImage((new StringBuffer()).append("/prm/e0").append(ei + 1).append(".png").toString());
                this.enemySpriteB = Image.createImage((new StringBuffer()).append("/prm/e0").append(ei + 2).append(".png").toString());
                this.spriteIndexA = this.spriteOffsets[ei];
                this.spriteIndexB = this.spriteOffsets[ei + 1];
                this.monsterTypeA = ei;
                this.monsterTypeB = ei + 1;
            }
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Builds the fixed upper floor. Cells 12 to 28 on both axes are walkable, ringed by obstacles
     * at 11 and 29, with obstacle posts on odd y along x 17 and 23; everything else is blocked.
     * Fixed words then place its items and its one monster and give the starting backpack three
     * items.
     */
    private void setupFirstFloor()
    {
        for (int i = 0; i <= 40; i++)
        {
            for (int j = 0; j <= 40; j++)
                if (i > 10 && i < 30 && j > 10 && j < 30)
                {
                    if (i != 11 && i != 29 && j != 11 && j != 29)
                    {
                        if ((i == 17 || i == 23) && (j & 1) == 1)
                            this.setTile(i, j, 1, 2);
                        else
                            this.setTile(i, j, 1, 1);
                    }
                    else
                    {
                        this.setTile(i, j, 1, 2);
                    }
                }
                else
                {
                    this.setTile(i, j, 1, 0);
                }
        }

        this.upperLeverCount = 0;
        this.mapItems[0][1] = 8477274;
        this.mapItems[1][1] = 8478298;
        this.mapItems[2][1] = 8479322;
        this.mapItems[3][1] = 7951954;
        this.monsters[0][1] = -15708586;
        this.inventory[0][0] = 65536;
        this.inventory[1][0] = 589824;
        this.inventory[2][0] = 4784128;
    }

    /**
     * Rebuilds derived stats in two passes over the equipped backpack items. The first counts set
     * pieces (tiers 8 to 11 in groups 2 to 6) per tier; since each of those groups allows one
     * equipped item, five pieces means one in every group. The second starts from the attributes
     * plus setBonus and adds each item. Current health and mana are then clamped to the new
     * maxima.
     */
    private void recalcStats()
    {
        byte[] bonusCounts = new byte[]
        {0, 0, 0, 0};
        this.setBonus = 0;
        this.spellBonus = 0;
        this.poisonImmune = false;
        this.freeCasting = false;
        for (int i = 0; i < this.inventory.length; i++)
        {
            int itemWord = this.inventory[i][0];
            if ((itemWord & 1) != 0)
            {
                int tierBonus = itemWord >>> 24;
                int group = this.itemGroup(itemWord);
                if (tierBonus >= 8 && tierBonus <= 11 && group >= 2 && group <= 6)
                {
                    // tier & 3 maps tiers 8, 9, 10 and 11 to counters 0-3.
                    bonusCounts[tierBonus & 3]++;
                }
            }
        }
        if (bonusCounts[0] >= 5)
        {
            this.setBonus = 3;
        }
        if (bonusCounts[1] >= 5)
        {
            this.spellBonus = 3;
        }
        if (bonusCounts[2] >= 5)
        {
            this.poisonImmune = true;
        }
        if (bonusCounts[3] >= 5)
        {
            this.freeCasting = true;
        }
        // Base values: 25 health per endurance, 10 mana per intellect, 1 defense per agility, and
        // damage from strength to 2 * strength + 1. Endurance 4 gives 100 health.
        this.maxHealth = (this.endurance + this.setBonus) * 25;
        this.maxMana = (this.intellect + this.setBonus) * 10;
        this.defense = (this.agility + this.setBonus) * 1;
        this.damageReduction = 0;
        this.poisonResist = 0;
        this.manaRegen = false;
        this.healthRegen = false;
        this.damageMin = 0 + this.strength + this.setBonus;
        this.damageMax = 1 + (this.strength + this.setBonus) * 2;
        for (int i = 0; i < this.inventory.length; i++)
        {
            int itemWord = this.inventory[i][0];
            if ((itemWord & 1) != 0)
            {
                int itemType = itemWord >>> 19 & 0xf;
                int tierBonus = itemWord >>> 24;
                int group = this.itemGroup(itemWord);
                if (group == 3)
                {
                    this.damageMin += tierBonus + 2 + (7 - itemType);
                    this.damageMax += (1 + tierBonus) * 2 + (itemType - 7);
                }
                else if (group == 4 || group == 5 || group == 6)
                {
                    this.defense += tierBonus + (7 - group);
                }
                else if (group == 2)
                {
                    if (itemType == 4)
                    {
                        this.maxHealth += this.itemEffects[0][tierBonus];
                    }
                    else if (itemType == 5)
                    {
                        this.maxMana += this.itemEffects[0][tierBonus] / 2;
                    }
                    else if (itemType == 6)
                    {
                        this.poisonResist += this.itemEffects[1][tierBonus];
                    }
                }
                else if (itemType == 13)
                {
                    if (tierBonus <= 3)
                    {
                        this.damageMin += tierBonus;
                        this.damageMax += tierBonus;
                    }
                    else if (tierBonus == 4)
                    {
                        this.defense += 2;
                    }
                    else if (tierBonus == 5)
                    {
                        this.damageMin += 5;
                        this.damageMax += 5;
                    }
                    else if (tierBonus == 6)
                    {
                        this.defense += 6;
                    }
                    else if (tierBonus == 7)
                    {
                        this.damageMin += 10;
                        this.damageMax += 10;
                    }
                    else if (tierBonus == 8)
                    {
                        // Rings of tier 8 and 9 scale by 120% only what has been added so far, so
                        // an amulet in a later slot is not scaled.
                        this.maxHealth = this.maxHealth * 120 / 100;
                    }
                    else if (tierBonus == 9)
                    {
                        this.maxMana = this.maxMana * 120 / 100;
                    }
                    else if (tierBonus == 10)
                    {
                        this.healthRegen = true;
                    }
                    else if (tierBonus == 11)
                    {
                        this.manaRegen = true;
                    }
                }
            }
        }
        if (this.health > this.maxHealth)
            this.health = this.maxHealth;
        if (this.mana > this.maxMana)
            this.mana = this.maxMana;
    }

    /**
     * Starts a new game. It clears map items and both inventory columns, generates level 1 (which
     * also stocks the shop) and builds the upper floor, where the player starts at fine (80, 80).
     * It then sets the starting attributes. recalcStats runs before health and mana are filled, so
     * they start at the maxima.
     */
    private void newGame()
    {
        System.gc();
        this.seed = System.currentTimeMillis();
        this.floor = 1;
        for (int i = 0; i < this.mapItems.length; i++)
        {
            this.mapItems[i][0] = 0;
            this.mapItems[i][1] = 0;
        }
        for (int i = 0; i < this.inventory.length; i++)
        {
            this.inventory[i][0] = 0;
            this.inventory[i][1] = 0;
        }

        this.level = 1;
        this.startLevel(this.level);
        this.setupFirstFloor();
        this.loadUpperFloorImages();
        // Selects spell 0.
        this.battlers[0][0] = 0;
        this.buyMode = false;
        this.poisonTimer = 0;
        this.statPoints = 0;
        this.spellPoints = 0;
        this.gold = 100;
        this.playerLevel = 1;
        this.strength = 1;
        this.endurance = 1;
        this.agility = 1;
        this.intellect = 1;
        this.experience = 0;
        this.onLevelChanged(this.level);
        this.playerX = 80;
        this.playerY = 80;
        this.recalcStats();
        this.levelUpFlash = false;
        this.health = this.maxHealth;
        this.mana = this.maxMana;
    }

    private void onLevelChanged(int lvl)
    {
    }

    /**
     * flags is the monster's kind B bit. Some types poison on a 23-in-128 roll unless
     * poisonImmune; poison lasts unitStats row 5 ticks unless a 0-99 roll falls at or below
     * poisonResist, and that bite does no direct damage. Otherwise the bite hits when a 0-127 roll
     * is below level * 13, certain from level 10, for the type's minimum plus a random part cut by
     * defense.
     */
    private int rollMonsterDamage(int flags)
    {
        int monsterType = flags == 0 ? this.monsterTypeA : this.monsterTypeB;
        if (!this.poisonImmune && this.rollPercent() < 23 && (monsterType == 0 || monsterType == 2 || monsterType == 4 || monsterType == 6 || monsterType >= 7 && flags == 0))
        {
            if (this.randomInt(100) > this.poisonResist)
                this.poisonTimer = this.unitStats[5][monsterType];
            return 0;
        }
        else
        {
            int damage = 0;
            if (this.rollPercent() < this.level * 13)
            {
                // With damage 3 to 6 and defense 1, the random part 0-2 minus 1 clamps to 0-1,
                // giving 3 or 4. Defense never cuts below the minimum.
                int roll = this.randomInt(this.unitStats[2][monsterType] - this.unitStats[1][monsterType]) - this.defense;
                if (roll < 0)
                    roll = 0;
                damage = this.unitStats[1][monsterType] + roll;
            }
            return damage;
        }
    }

    /**
     * A 0-99 roll at or below 1 + agility + setBonus is a critical for three times damageMax.
     * Otherwise a roll at or below 50 + 5 * (agility + setBonus) hits for damageMin up to
     * damageMax - 1, and anything else misses. Agility 1 gives a 3% critical and a 56% hit chance
     * on the rest.
     */
    private int rollPlayerDamage()
    {
        int damage = 0;
        if (this.randomInt(100) <= 1 + this.agility + this.setBonus)
            return this.damageMax * 3;
        if (this.randomInt(100) <= 50 + (this.agility + this.setBonus) * 5)
            damage = this.damageMin + this.randomInt(this.damageMax - this.damageMin);
        return damage;
    }

    /**
     * Damage from power plus spellBonus. The minimum is base min + power - 1 and the range runs up
     * to base max + 2 * power, with the top excluded by randomInt. A negative roll is clamped to
     * 0.
     */
    private int rollSpellDamage(int type)
    {
        int roll = this.randomInt(this.spellTable[3][type] + 2 * (this.spellTable[0][type] + this.spellBonus) - (this.spellTable[2][type] + (this.spellTable[0][type] + this.spellBonus) - 1));
        if (roll < 0)
            roll = 0;
        return this.spellTable[2][type] + (this.spellTable[0][type] + this.spellBonus) - 1 + roll;
    }

    /**
     * Shot damage uses the owner kind's unitStats range for this level, reduced by damageReduction
     * percent and kept at 0 or more.
     */
    private int rollProjectileDamage(int flags)
    {
        int unitType = (flags == 0 ? 0 : 1) + ((this.level & 0xe) >> 1);
        int raw = this.unitStats[1][unitType] + this.randomInt(this.unitStats[2][unitType] - this.unitStats[1][unitType]);
        int reduced = raw - raw * this.damageReduction / 100;
        if (reduced < 0)
            reduced = 0;
        return reduced;
    }

    /**
     * Returns type | tier << 5. The type is the first whose cumulative itemRarity[0] weight
     * reaches a 0-127 roll: a roll of 30 passes 24 and stops at 34, giving type 1. The tier works
     * the same against a roll below 500 + 50 * level, capped at 1000; at level 1 a roll up to 280
     * gives tier 0, up to 480 tier 1, else tier 2. Types 0, 1, 2 and 14 get tier 0.
     */
    private int rollItemDrop()
    {
        int typeRoll = this.rollPercent();
        int threshold = this.itemRarity[0][0];
        int type = 0;
        for (; type < 16 && typeRoll > threshold; threshold += this.itemRarity[0][type + 1], type++);
        int rarity = 500 + this.level * 50;
        if (rarity > 1000)
            rarity = 1000;
        int roll = this.randomInt(rarity);
        int tierThreshold = this.itemRarity[1][0];
        int tier = 0;
        for (; tier < 12 && roll > tierThreshold; tierThreshold += this.itemRarity[1][tier + 1], tier++);
        if (type == 0 || type == 1 || type == 2 || type == 14)
            tier = 0;
        return type | tier << 5;
    }

    // Four 2-bit tile codes are packed into each byte along x.
    private int getTile(int x, int y, int lvl)
    {
        // x & 3 picks the 2-bit field, so x = 6 reads bits 4-5 of byte 1.
        int byteValue = this.tileFlags[x >> 2][y][lvl];
        return byteValue >>> (x & 3) * 2 & 3;
    }

    private void setTile(int x, int y, int lvl, int value)
    {
        // Clears the cell's two bits and ORs in the new code, keeping the other cells in the byte.
        int packed = this.tileFlags[x >> 2][y][lvl] & (0xffffffff ^ (3 << (x & 3) * 2)) | (value & 3) << (x & 3) * 2;
        this.tileFlags[x >> 2][y][lvl] = (byte)packed;
    }

    /**
     * Generates floor 0. A random walk over a 19x19 grid of nodes at even coordinates carves a
     * maze, and some pillars are removed to open loops. Open cells with open surroundings become
     * obstacles, one of them the stair passage. Dead ends get items, with levers at indices 5, 10
     * and 15; remaining items and 74 monsters go on random open cells. Cells used for items and
     * monsters are marked 3 while placing, so none is used twice, and reset afterwards.
     */
    private void generateMaze()
    {
        int foundX = 0;
        int foundY = 0;
        for (int x = 0; x <= 40; x++)
        {
            for (int y = 0; y <= 40; y++)
            {
                this.setTile(x, y, 0, 0);
            }
        }
        // Node (mx, my) lies at cell (2 * mx, 2 * my).
        int mx = 1 + this.randomInt(19);
        int my = 1 + this.randomInt(19);
        // Counts nodes still closed. The start node is not opened, so the walk can later carve
        // into it and all 361 nodes end up open.
        long remaining = 361;
        while (remaining > 0)
        {
            int sdx = 0;
            int sdy = 0;
            if ((this.random.nextInt() & 1) == 1)
            {
                sdx = (this.random.nextInt() & 1) * 2 - 1;
            }
            else
            {
                sdy = (this.random.nextInt() & 1) * 2 - 1;
            }
            // A carve opens the cell between two nodes and the new node.
            if (this.canCarve(mx, my, sdx, sdy))
            {
                this.setTile(mx * 2 + sdx, my * 2 + sdy, 0, 1);
                mx += sdx;
                my += sdy;
                this.setTile(mx * 2, my * 2, 0, 1);
                remaining--;
            }
            // With no closed node two cells away, the walker hops to an open neighbouring node and
            // carries on from there.
            if (this.countWallNeighbors(mx, my, 2) == 0)
            {
                int cdx = 0;
                int cdy = 0;
                if ((this.random.nextInt() & 1) == 0)
                {
                    cdx = (this.random.nextInt() & 1) * 2 - 1;
                }
                else
                {
                    cdy = (this.random.nextInt() & 1) * 2 - 1;
                }
                if (this.canExtendPath(mx, my, cdx, cdy))
                {
                    mx += cdx;
                    my += cdy;
                }
            }
        }
        // Pillars at odd cells: when three of the four cells beside one are open and one is
        // closed, a 76-in-128 roll opens the pillar. It then carves straight toward the closed
        // side while both cells beside the path are open, stopping before the first cell that has
        // a blocked side.
        for (int ox = 3; ox < 38; ox += 2)
        {
            for (int oy = 3; oy < 38; oy += 2)
            {
                int wallCount = 0;
                int openDx = 0;
                int openDy = 0;
                if (this.getTile(ox, oy, 0) == 0)
                {
                    if (this.getTile(ox + 1, oy, 0) != 0)
                    {
                        wallCount++;
                    }
                    else
                    {
                        openDx = 1;
                        openDy = 0;
                    }
                    if (this.getTile(ox - 1, oy, 0) != 0)
                    {
                        wallCount++;
                    }
                    else
                    {
                        openDx = -1;
                        openDy = 0;
                    }
                    if (this.getTile(ox, oy + 1, 0) != 0)
                    {
                        wallCount++;
                    }
                    else
                    {
                        openDx = 0;
                        openDy = 1;
                    }
                    if (this.getTile(ox, oy - 1, 0) != 0)
                    {
                        wallCount++;
                    }
                    else
                    {
                        openDx = 0;
                        openDy = -1;
                    }
                    if (wallCount == 3 && this.rollPercent() > 51)
                    {
                        int cx = ox;
                        int cy = oy;
                        this.setTile(cx, cy, 0, 1);
                        int openNeighbors;
                        do
                        {
                            openNeighbors = 0;
                            cx += openDx;
                            cy += openDy;
                            if (openDx == 0)
                            {
                                if (this.getTile(cx + 1, cy, 0) == 0)
                                    openNeighbors++;
                                if (this.getTile(cx - 1, cy, 0) == 0)
                                    openNeighbors++;
                            }
                            else if (openDy == 0)
                            {
                                if (this.getTile(cx, cy + 1, 0) == 0)
                                    openNeighbors++;
                                if (this.getTile(cx, cy - 1, 0) == 0)
                                    openNeighbors++;
                            }
                            if (openNeighbors == 0)
                                this.setTile(cx, cy, 0, 1);
                        }
                        while (openNeighbors == 0);
                    }
                }
            }
        }
        // Each cell 2-38 whose whole 3x3 block is walkable becomes an obstacle on a 101-in-128
        // roll. An obstacle then fails the test for its neighbours, so no two obstacles touch.
        int obstacleCount = 0;
        for (int px = 2; px < 39; px++)
        {
            for (int py = 2; py < 39; py++)
            {
                int wallsAround = 0;
                for (int ddx = -1; ddx <= 1; ddx++)
                {
                    for (int ddy = -1; ddy <= 1; ddy++)
                    {
                        if (this.getTile(px + ddx, py + ddy, 0) != 1)
                            wallsAround++;
                    }
                }
                if (wallsAround == 0 && this.rollPercent() > 26)
                {
                    this.setTile(px, py, 0, 2);
                    obstacleCount++;
                }
            }
        }
        // The obstacle halfway through the x-major scan is blocked now and made a passage at the
        // end; any passage other than the exit leads to the upper floor. With no obstacles, no
        // passage is made.
        int halfObstacles = obstacleCount / 2;
        int obstaclesSeen = 0;
        int scanX = 2;
        scanRows:
        while (scanX < 39)
        {
            int scanY = 2;
            while (scanY < 39)
            {
                if (this.getTile(scanX, scanY, 0) == 2)
                {
                    obstaclesSeen++;
                    if (obstaclesSeen >= halfObstacles)
                    {
                        foundX = scanX;
                        foundY = scanY;
                        this.setTile(scanX, scanY, 0, 0);
                        break scanRows;
                    }
                }
                scanY++;
            }
            scanX++;
        }
        int itemCount = 0;
        int nodeX = 1;
        scanNodes:
        while (nodeX < 20)
        {
            int nodeY = 1;
            while (nodeY < 20)
            {
                int tx = nodeX << 1;
                int ty = nodeY << 1;
                // Dead-end nodes take items on a 115-in-128 roll, up to 50.
                if (this.isDeadEnd(nodeX, nodeY) && this.rollPercent() < 115)
                {
                    this.setTile(tx, ty, 0, 3);
                    // Item indices 5, 10 and 15 are levers (type 16) and the rest random drops;
                    // all sit at cell centres.
                    if (itemCount != 5 && itemCount != 10 && itemCount != 15)
                    {
                        this.mapItems[itemCount][0] = 0x10000 | this.rollItemDrop() << 19 | (ty << 10 | 0x200) | (tx << 2 | 2);
                    }
                    else
                    {
                        this.mapItems[itemCount][0] = 0x810000 | (ty << 10 | 0x200) | (tx << 2 | 2);
                    }
                    itemCount++;
                }
                if (itemCount >= 50)
                    break scanNodes;
                nodeY++;
            }
            nodeX++;
        }
        // Remaining items up to 50 go on random walkable cells 0-39.
        for (int fill = itemCount; fill < 50; fill++)
        {
            int fx, fy;
            do
            {
                fx = this.randomInt(40);
                fy = this.randomInt(40);
            }
            while (this.getTile(fx, fy, 0) != 1);
            this.setTile(fx, fy, 0, 3);
            if (itemCount != 5 && itemCount != 10 && itemCount != 15)
            {
                this.mapItems[itemCount][0] = 0x10000 | this.rollItemDrop() << 19 | (fy << 10 | 0x200) | (fx << 2 | 2);
            }
            else
            {
                this.mapItems[itemCount][0] = 0x810000 | (fy << 10 | 0x200) | (fx << 2 | 2);
            }
            itemCount++;
        }
        int monIndex = 0;
        // 74 monsters: indices 0-48 are kind A and 49-73 kind B. Each sits at a random walkable
        // cell with fine offset 0, with random walk frame and facing bits, the alive bit and the
        // type's full hit points.
        for (int mk = 1; mk < 75; mk++)
        {
            int mx2, my2;
            do
            {
                mx2 = this.randomInt(40);
                my2 = this.randomInt(40);
            }
            while (this.getTile(mx2, my2, 0) != 1);
            this.setTile(mx2, my2, 0, 3);
            if (mk < 50)
            {
                this.monsters[monIndex][0] = 0x100000 | (this.random.nextInt() & 7) << 16 | my2 << 10 | mx2 << 2 | this.unitStats[0][(this.level & 0xe) >> 1] << 24;
            }
            else
            {
                this.monsters[monIndex][0] = 0x900000 | (this.random.nextInt() & 7) << 16 | my2 << 10 | mx2 << 2 | this.unitStats[0][((this.level & 0xe) >> 1) + 1] << 24;
            }
            monIndex++;
        }
        for (int ex = 0; ex <= 40; ex++)
        {
            for (int ey = 0; ey <= 40; ey++)
            {
                if (this.getTile(ex, ey, 0) == 3)
                {
                    this.setTile(ex, ey, 0, 1);
                }
            }
        }
        this.monsterCount = monIndex;
        this.monsterXpReward = this.unitStats[3][(this.level & 0xe) >> 1];
        this.bossXpReward = this.unitStats[3][((this.level & 0xe) >> 1) + 1];
        // Start at cell (2, 1) with (2, 2) opened beside it, and exit at (38, 39) with (38, 38)
        // opened. The exit becomes a passage only after three levers, except on level 15.
        this.startX = 2;
        this.startY = 1;
        this.setTile(this.startX, this.startY, 0, this.level == 0 ? 3 : 1);
        this.setTile(this.startX, this.startY + 1, 0, 1);
        this.exitX = 38;
        this.exitY = 39;
        this.setTile(this.exitX, this.exitY, 0, 1);
        this.setTile(this.exitX, this.exitY - 1, 0, 1);
        if (foundX != 0 && foundY != 0)
        {
            this.setTile(foundX, foundY, 0, 3);
        }
        System.gc();
    }

    /**
     * True when the node one step away is within 1 to 19 on both axes and still closed.
     */
    private boolean canCarve(int x, int y, int dx, int dy)
    {
        boolean ok = true;
        if ((x + dx) * 2 < 1 || (x + dx) * 2 > 39)
            ok = false;
        if ((y + dy) * 2 < 1 || (y + dy) * 2 > 39)
            ok = false;
        if (this.getTile((x + dx) * 2, (y + dy) * 2, 0) != 0)
            ok = false;
        return ok;
    }

    /**
     * Counts blocked cells step cells away in the four directions, counting only those inside 2 to
     * 38; a node at coordinate 0 on either axis returns 0. Step 2 looks at neighbouring nodes and
     * step 1 at the cells between.
     */
    private int countWallNeighbors(int x, int y, int step)
    {
        int count = 0;
        if (x != 0 && y != 0)
        {
            int tx = x * 2;
            int ty = y * 2;
            if (this.getTile(tx - step, ty, 0) == 0 && tx - step > 1 && tx - step < 39)
                count++;
            if (this.getTile(tx + step, ty, 0) == 0 && tx + step > 1 && tx + step < 39)
                count++;
            if (this.getTile(tx, ty - step, 0) == 0 && ty - step > 1 && ty - step < 39)
                count++;
            if (this.getTile(tx, ty + step, 0) == 0 && ty + step > 1 && ty + step < 39)
                count++;
            return count;
        }
        return 0;
    }

    /**
     * True when the neighbouring node is in range and already open, so the walker can move there
     * without carving.
     */
    private boolean canExtendPath(int x, int y, int dx, int dy)
    {
        boolean ok = true;
        if ((x + dx) * 2 < 1 || (x + dx) * 2 > 39)
            ok = false;
        if ((y + dy) * 2 < 1 || (y + dy) * 2 > 39)
            ok = false;
        if (this.getTile((x + dx) * 2, (y + dy) * 2, 0) == 0)
            ok = false;
        return ok;
    }

    /**
     * An open node with exactly three blocked cells around it.
     */
    private boolean isDeadEnd(int x, int y)
    {
        boolean ok = true;
        if (this.getTile(x * 2, y * 2, 0) != 1 || x < 1 || x > 40 || y < 1 || y > 40)
            ok = false;
        if (this.countWallNeighbors(x, y, 1) != 3)
            ok = false;
        return ok;
    }

    /**
     * 7 random bits, 0 to 127; the percent-like thresholds in this code are out of 128.
     */
    private int rollPercent()
    {
        return this.random.nextInt() & 0x7f;
    }

    /**
     * Scales 20 random bits into 0 to bound - 1: bound 10 with bits 524288 gives 5. The product is
     * an int, exact for bounds up to 2048. A bound of 0 returns -1.
     */
    private int randomInt(int bound)
    {
        long r = (this.random.nextInt() & 0xfffff) * bound / 1048576;
        if (r < 0)
            r = 0;
        if (r > bound - 1)
            r = bound - 1;
        return (int)r;
    }

    /**
     * Loads the save over the current state, starting a new game first if none is running so the
     * state is set up. Returns false when the store holds no record. Derived stats and experience
     * rewards are rebuilt after loading.
     */
    private boolean continueGame()
    {
        if (!this.gameStarted)
            this.newGame();
        try
        {
            if (!this.readSave())
                return false;
        }
        catch (IOException ex)
        {
        }
        this.recalcStats();
        // The save does not hold the experience rewards; they follow from the loaded level, as
        // generateMaze sets them.
        this.monsterXpReward = this.unitStats[3][(this.level & 0xe) >> 1];
        this.bossXpReward = this.unitStats[3][((this.level & 0xe) >> 1) + 1];
        this.requestRepaint();
        return true;
    }

    /**
     * Reads record 1 field by field in exactly the order writeSave writes them, so any change to
     * one must be made to the other. Returns false, after closing the store, when it has no
     * record.
     */
    private boolean readSave() throws IOException
    {
        System.gc();
        byte[] bs = null;
        try
        {
            saveStore = RecordStore.openRecordStore(saveName, true);
            if (saveStore.getNumRecords() == 0)
            {
                saveStore.closeRecordStore();
                return false;
            }
            bs = saveStore.getRecord(1);
        }
        catch (RecordStoreException e)
        {
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(bs);
        DataInputStream in = new DataInputStream(stream);
        this.seed = in.readLong();
        this.playerX = in.readInt();
        this.playerY = in.readInt();
        this.level = in.readInt();
        // Both floors of the tile map, 11 x 42 bytes each.
        for (int i = 0; i < this.tileFlags.length; i++)
        {
            for (int j = 0; j < this.tileFlags[i].length; j++)
            {
                this.tileFlags[i][j][0] = in.readByte();
                this.tileFlags[i][j][1] = in.readByte();
            }
        }

        for (int i = 0; i < this.monsters.length; i++)
        {
            this.monsters[i][0] = in.readInt();
            this.monsters[i][1] = in.readInt();
        }
        for (int i = 0; i < this.mapItems.length; i++)
        {
            this.mapItems[i][0] = in.readInt();
            this.mapItems[i][1] = in.readInt();
        }
        for (int i = 0; i < this.inventory.length; i++)
        {
            this.inventory[i][0] = in.readInt();
            this.inventory[i][1] = in.readInt();
        }
        for (int i = 0; i < this.spellTable[0].length; i++)
            this.spellTable[0][i] = in.readByte();
        this.floor = in.readInt();
        this.leverCount = in.readByte();
        this.upperLeverCount = in.readByte();
        this.returnX = in.readInt();
        this.returnY = in.readInt();
        this.homeX = in.readInt();
        this.homeY = in.readInt();
        this.battlers[0][0] = in.readInt();
        this.monsterCount = in.readInt();
        this.statPoints = in.readByte();
        this.spellPoints = in.readByte();
        this.playerLevel = in.readInt();
        this.strength = in.readInt();
        this.endurance = in.readInt();
        this.agility = in.readInt();
        this.intellect = in.readInt();
        this.experience = in.readInt();
        this.gold = in.readInt();
        this.poisonTimer = in.readInt();
        this.health = in.readInt();
        this.mana = in.readInt();
        try
        {
            saveStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        stream.close();
        System.gc();
        return true;
    }

    /**
     * The one record is the first added to the "data" store and gets ID 1, which is the ID
     * readSave reads. A later save replaces that record in place, so a write that fails, on a
     * full device for example, leaves the old save. Derived stats are not stored; recalcStats
     * rebuilds them after loading.
     */
    private void writeSave() throws IOException
    {
        try
        {
            // Opening creates the store on first use.
            saveStore = RecordStore.openRecordStore(saveName, true);
        }
        catch (Exception e)
        {
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        // The field order here defines the save format that readSave mirrors.
        out.writeLong(this.seed);
        out.writeInt(this.playerX);
        out.writeInt(this.playerY);
        out.writeInt(this.level);
        for (int i = 0; i < this.tileFlags.length; i++)
        {
            for (int j = 0; j < this.tileFlags[i].length; j++)
            {
                out.writeByte(this.tileFlags[i][j][0]);
                out.writeByte(this.tileFlags[i][j][1]);
            }
        }

        for (int i = 0; i < this.monsters.length; i++)
        {
            out.writeInt(this.monsters[i][0]);
            out.writeInt(this.monsters[i][1]);
        }
        for (int i = 0; i < this.mapItems.length; i++)
        {
            out.writeInt(this.mapItems[i][0]);
            out.writeInt(this.mapItems[i][1]);
        }
        for (int i = 0; i < this.inventory.length; i++)
        {
            out.writeInt(this.inventory[i][0]);
            out.writeInt(this.inventory[i][1]);
        }
        for (int i = 0; i < this.spellTable[0].length; i++)
            out.writeByte(this.spellTable[0][i]);
        out.writeInt(this.floor);
        out.writeByte(this.leverCount);
        out.writeByte(this.upperLeverCount);
        out.writeInt(this.returnX);
        out.writeInt(this.returnY);
        out.writeInt(this.homeX);
        out.writeInt(this.homeY);
        out.writeInt(this.battlers[0][0]);
        out.writeInt(this.monsterCount);
        out.writeByte(this.statPoints);
        out.writeByte(this.spellPoints);
        out.writeInt(this.playerLevel);
        out.writeInt(this.strength);
        out.writeInt(this.endurance);
        out.writeInt(this.agility);
        out.writeInt(this.intellect);
        out.writeInt(this.experience);
        out.writeInt(this.gold);
        out.writeInt(this.poisonTimer);
        out.writeInt(this.health);
        out.writeInt(this.mana);
        out.flush();
        byte[] bs = stream.toByteArray();
        try
        {
            if (saveStore.getNumRecords() == 0)
                saveStore.addRecord(bs, 0, bs.length);
            else
                saveStore.setRecord(1, bs, 0, bs.length);
            saveStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        stream.close();
        System.gc();
    }

    /**
     * Plays a looping MIDI track on a thread of its own when the device lists audio/midi, and lets
     * the game start, stop and toggle it. started guards against starting a second player; enabled
     * is the player's on/off choice.
     */
    class MusicPlayer implements Runnable, PlayerListener
    {

        boolean enabled = true;
        boolean started = false;
        boolean midiSupported = false;
        Player player;

        /**
         * Checks once whether audio/midi is among the supported content types.
         */
        public MusicPlayer()
        {
            String[] supportedContentTypes = Manager.getSupportedContentTypes(null);

            for (int i = 0; i < supportedContentTypes.length; ++i)
            {
                if (supportedContentTypes[i].equals("audio/midi"))
                {
                    this.midiSupported = true;
                }
            }
        }

        /**
         * Holds the lock that stopMusic takes, and makes no player once stopMusic has cleared
         * started, so a stop that comes before this thread runs leaves no player playing.
         */
        public synchronized void run()
        {
            if (this.midiSupported && this.started)
            {
                try
                {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/prm/sp.mid"), "audio/midi");
                    this.player.addPlayerListener(this);
                    // A loop count of -1 plays the track until it is stopped.
                    this.player.setLoopCount(-1);
                    this.player.start();
                }
                catch (MediaException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Flips the on/off choice and starts or stops the music at once.
         */
        public void toggleMusic()
        {
            this.enabled = !this.enabled;

            if (this.enabled)
            {
                this.startMusic();
            }
            else
            {
                this.stopMusic();
            }
        }

        /**
         * Starts only when music is enabled and no start is pending or playing; a new thread runs
         * this instance's run.
         */
        public void startMusic()
        {
            if (!this.started && this.enabled)
            {
                this.started = true;
                (new Thread(GameCanvas.this.music)).start();
            }
        }

        /**
         * Clears started and releases the player; errors while stopping are ignored.
         */
        public synchronized void stopMusic()
        {
            this.started = false;

            if (this.player != null)
            {
                try
                {
                    this.player.stop();
                    this.player.deallocate();
                    this.player.close();
                    this.player = null;
                }
                catch (MediaException e)
                {
                }
                catch (Exception e)
                {
                }
            }
        }

        /**
         * A player that stops on its own is released through stopMusic, which clears started so a
         * later startMusic can play again.
         */
        public void playerUpdate(Player source, String event, Object eventData)
        {
            if (event == PlayerListener.STOPPED)
            {
                GameCanvas.this.music.stopMusic();
            }
        }
    }
}
