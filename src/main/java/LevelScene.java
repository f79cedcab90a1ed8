/*
 * Holds one playable level as static state and runs it. The state covers a pool of 256 board
 * tiles, a pool of 200 moving actors, lookup tables for levels, tile sets and enemy waves, and the
 * score and statistics. init must run first; it builds both pools and reads the header of the
 * "levels" resource. setLevel records a target, and successive tick calls load it one step per
 * call, through steps 0 to 5. Each frame, update advances the state machine in currentState,
 * nextState and previousState. The flow it follows comes from stateFlag, and paint draws that same
 * state. queueState and changeState route transitions, with state 127 meaning a Menu screen is
 * open on top of the state stored in previousState.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene {
    /**
     * Preallocated tile pool; only the first tileCount entries are live. Tile links and
     * targetTiles refer to tiles by index into this array.
     */
    public static final GameObject[] tiles = new GameObject[256];
    /**
     * Preallocated actor pool; the first spriteCount entries are live and their order matters.
     * insertSprites opens gaps in it, and removal goes through reset on individual entries.
     */
    public static final Actor[] sprites = new Actor[200];
    /**
     * Zeroed with comboSlots each time clearSprites runs at the start of a level load.
     */
    public static final int[] comboCounts = new int[6];
    public static final int[] comboSlots = new int[7];
    /**
     * Indices into tiles for the colored tiles (kind 200 and up) and for kinds 187 and 188,
     * gathered at load step 2; valid up to targetTileCount.
     */
    public static final int[] targetTiles = new int[256];
    /**
     * Red shades for the row sweep line and pale shades for the column sweep line; drawHighlights
     * picks entry (frameCount + i) % 4, so the two lines of a sweep differ by one shade and cycle
     * each frame.
     */
    public static final int[] flashColorsA = { 0xFF0000, 0xCC0000, 0x990000, 0xCC0000 };
    public static final int[] flashColorsB = { 0xFFFFDD, 0xCCCCAA, 0x999977, 0xCCCCAA };
    public static final int[] timeLimits = { 100, 300, 500, 700, 900, 0 };

    /**
     * One row per level, filled by initLevelTable: data index into levelSizes, tile set, mirror
     * flag, bonus stage (index into enemyTable, or -1), chapter (-1 when none). The chapter column
     * decides between changeState(3) and changeState(4) in update.
     */
    public static byte[][] levelTable = new byte[111][5];
    /**
     * One row per tile set: speed, charge, number of colored kinds (3 to 6), variant flag and
     * layer flag, all read at load step 1 in mode 0.
     */
    public static byte[][] tileTable = new byte[10][5];
    /**
     * One row per bonus stage: initial spawn count, count of kind-35 specials, and speed; the
     * speed column exceeds the byte range and must be read with & 255.
     */
    public static byte[][] enemyTable = new byte[16][3];

    /**
     * State ids used here are 0 and 3 to 7, plus 127 for an open menu. A nonzero nextState is
     * applied at the top of the next update call, which also records the old state in
     * previousState.
     */
    public static byte currentState = 0;
    public static byte previousState = 0;
    public static byte nextState = 0;
    /**
     * Flow selector read by update, paint and drawFooter: 0 for normal play, 1 after a level that
     * has a bonus stage, 2 while a level advance is pending; advanceLevel is the only code here
     * that changes it.
     */
    public static byte stateFlag = 0;

    /**
     * Progress index into levelTable, stepped by advanceLevel and wrapped modulo 111; levelCounter
     * plays the same role while practiceMode is set.
     */
    public static int levelIndex = 0;
    public static int levelCounter = 0;
    /**
     * Set at load step 1 when the level's bonus-stage column is not -1, and forced false for every
     * mode other than 0; advanceLevel checks it to enter flow 1.
     */
    public static boolean hasBonus = false;
    /**
     * Enables tutorial screens through queueStateWithMenu. Load step 0 sets it only for mode 0
     * level 0; step 1 also sets it for a mode 1 load of bonus stage 0.
     */
    public static boolean firstLevelFlag = false;
    public static boolean practiceMode = false;

    /**
     * -1 means no override. In state 3, 12 drains the charge once every 3 frames, -68 refills it
     * once every 3 frames, 0 freezes it, and any other value, -1 included, drains one per frame.
     */
    public static int speedOverride = 0;
    public static int speedOverrideTimer = 0;
    public static int shakeTimer = 0;
    public static int flashTimer = 0;
    public static int spawnOffset = 0;
    public static int elapsedTicks = 0;
    /**
     * -1 when idle; otherwise the top row of the two-row band swept this frame. Each sweep adds 2
     * and stops after passing 50, and drawHighlights uses the same value for its line.
     */
    public static int rowHighlight = -1;
    public static int columnHighlight = -1;
    public static boolean bonusActive = false;
    public static boolean exitReady = false;
    public static boolean hintShown = false;

    public static boolean finished = false;
    public static int spawnDelay = 0;
    public static int enemyCount = 0;
    /**
     * Colored kinds 0 to kinds-1 for the current tile set, used to randomize tiles at load and to
     * pick kinds in spawnBatch; only built for mode 0 loads.
     */
    public static int[] randomTileIds = null;

    public static int tileCount = 0;
    public static int targetTileCount = 0;
    public static int spriteCount = 0;
    public static int pickCount = 0;
    public static int clearCount = 0;

    /**
     * Created in init and restarted at load step 4 on the root tile. Its two preview actors are
     * separate objects, not members of the sprites pool.
     */
    public static RaceView player = null;
    /**
     * Found at load step 2 in mode 0; spawnBatch, the win check in state 3 and playIntro all
     * dereference it, so a mode 0 level needs this tile.
     */
    public static GameObject sourceTile = null;
    public static GameObject exitSprite = null;
    /**
     * Tile or bonus speed scaled to 8.8 fixed point over 300; for example tile set 0 has speed 36,
     * so 256 * 36 / 300 gives 30.
     */
    public static int speedScale = 0;
    /**
     * Frames left before the next batch in state 3; refilled to chargeMax plus 30 per
     * player.chargeMaxLevel each time a batch spawns. chargeMax is the tile set's charge times 15,
     * e.g. 42 * 15 = 630 for tile set 0.
     */
    public static int chargeLevel = 0;
    public static int chargeMax = 0;
    public static int chargeStep = 0;
    public static int chargeRate = 0;

    /**
     * Full-screen off-screen image. Load step 3 paints the background and all static tiles into it
     * once, and paint blits it as the first layer each frame so those tiles are not redrawn.
     */
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static int backgroundId = 0;
    /**
     * Passed as the frame number of the background sprite at load step 3.
     */
    public static int boardOffsetX = 0;
    /**
     * Centers a 240-pixel-wide board and places a 300-pixel-tall board a quarter of the spare
     * height down; on a 240 by 320 screen that gives an origin of 0, 5.
     */
    public static int boardOriginX = 0;
    public static int boardOriginY = 0;
    public static Sprite footerSheet = null;

    /**
     * shakeAmount counts the frames left to shake and shakeDecay bounds the random offset; paint
     * only applies the offsets while shakeAmount is positive.
     */
    public static int shakeAmount = 0;
    public static int shakeDecay = 0;
    public static int shakeOffsetX = 0;
    public static int shakeOffsetY = 0;

    /**
     * levelMode picks the data source at load step 1: 0 a level from "levels", 1 and 2 the "b"
     * resource, 3 a resource named "m" plus the index. loadStep is the next tick step, 0 to 5, and
     * reaches 6 when loading is done.
     */
    public static byte levelMode = 0;
    public static int levelIndexCurrent = 0;
    public static byte loadStep = 0;

    public static int score = 0;
    public static int bestScore = 0;
    public static int bestLevel = 0;
    public static int bestStage = 0;
    public static int playerMoves = 0;
    public static int comboTotal = 0;
    public static int idleFrames = 0;
    /**
     * tickCounter counts frames of state 3; idleFrames grows once every 15 of them.
     */
    public static int tickTotal = 0;
    public static int statA = 0;
    public static int statB = 0;
    public static int statC = 0;
    public static int batchCount = 0;
    public static int maxCombo = 0;
    public static int chainLength = 0;
    public static int splits = 0;
    public static int bonuses = 0;
    public static int streak = 0;
    public static int bestStreak = 0;
    public static int chainCount = 0;
    public static int lastBonusTier = 0;
    public static int tickCounter = 0;
    public static int watchedKind = -1;

    /**
     * levelDataOffset is the byte length of the whole header read by init, and levelSizes[i] is
     * added to it to skip to level data i, so each entry acts as an offset from the end of the
     * header.
     */
    public static int levelDataOffset = 0;
    public static int[] levelSizes = null;
    public static int levelTotal = 0;
    /**
     * Set when a menu returns to state 7 so the next paint call draws nothing and clears it.
     */
    public static boolean skipRender = false;

    /**
     * Must run once before any load. It sizes the back buffer to the screen and allocates every
     * pooled object. It fills the three tables and reads the line-based header of "levels",
     * accumulating levelDataOffset as it goes.
     */
    public static final void init() {
        backBuffer = Image.createImage(GameCanvas.width, GameCanvas.height);
        backGraphics = backBuffer.getGraphics();
        boardOriginX = (GameCanvas.width - 240) / 2;
        boardOriginY = (GameCanvas.height - 300) / 4;
        tileCount = 0;
        targetTileCount = 0;
        spriteCount = 0;
        // Pools are filled here only; later levels reuse these objects through reset rather than
        // allocating.
        for (int i = 0; i < 256; i++) tiles[i] = new GameObject();
        for (int i = 0; i < 200; i++) sprites[i] = new Actor();
        player = new RaceView();
        player.leftSprite = new Actor();
        player.rightSprite = new Actor();
        initTileTable();
        initLevelTable();
        initEnemyTable();
        footerSheet = Sprite.spawn(16);
        String str = "";
        // Header of "levels": level count, then one data offset per line
        DataInputStream dis = GameUtils.openDataStream("levels");
        // Characters are appended one by one until a newline; the newline itself is not stored but
        // is counted by the + 1 below.
        try {
            char c;
            while ((c = (char) dis.read()) != '\n') str = new StringBuffer().append(str).append(c).toString();
        } catch (Exception error) { }
        // The parse sits outside the try, so a header line that is not a number throws out of
        // init.
        levelTotal = Integer.parseInt(str);
        // For example a first line "111" adds 3 + 1 = 4 bytes to the offset.
        levelDataOffset += str.length() + 1;
        levelSizes = new int[levelTotal];
        for (int i = 0; i < levelTotal; i++) {
            str = "";
            try {
                char c;
                while ((c = (char) dis.read()) != '\n') str = new StringBuffer().append(str).append(c).toString();
            } catch (Exception error) { }
            // Every per-level line also adds its digits and newline to levelDataOffset, so after
            // the loop the offset points just past the header.
            levelSizes[i] = Integer.parseInt(str);
            levelDataOffset += str.length() + 1;
        }
        try { dis.close(); } catch (Exception error) { }
        GameCanvas.freeMemory();
    }

    /**
     * Levels 1 to 27 use data 1 to 27 unmirrored with tile sets 1 to 3; levels 28 to 54 replay
     * data 1 to 27 mirrored with sets 4 and 5. Levels 55 to 81 replay them unmirrored with sets 6
     * and 7, and 82 to 108 mirrored with sets 8 and 9. Level 109 reuses data 1, and only level 110
     * uses data 28.
     */
    private static void initLevelTable() {
        setLevelEntry(0, 0, 0, 0, -1, -1);
        setLevelEntry(1, 1, 0, 1, -1, -1);
        setLevelEntry(2, 2, 0, 1, 0, -1);
        setLevelEntry(3, 3, 0, 1, -1, -1);
        setLevelEntry(4, 4, 0, 1, -1, -1);
        setLevelEntry(5, 5, 0, 1, 1, 1);
        setLevelEntry(6, 6, 0, 1, -1, -1);
        setLevelEntry(7, 7, 0, 1, -1, -1);
        setLevelEntry(8, 8, 0, 1, -1, -1);
        setLevelEntry(9, 9, 0, 1, 2, -1);
        setLevelEntry(10, 10, 0, 2, -1, -1);
        setLevelEntry(11, 11, 0, 2, -1, -1);
        setLevelEntry(12, 12, 0, 2, -1, -1);
        setLevelEntry(13, 13, 0, 2, 3, 2);
        setLevelEntry(14, 14, 0, 2, -1, -1);
        setLevelEntry(15, 15, 0, 2, -1, -1);
        setLevelEntry(16, 16, 0, 2, -1, -1);
        setLevelEntry(17, 17, 0, 2, -1, -1);
        setLevelEntry(18, 18, 0, 2, 4, -1);
        setLevelEntry(19, 19, 0, 2, -1, -1);
        setLevelEntry(20, 20, 0, 3, -1, -1);
        setLevelEntry(21, 21, 0, 3, -1, -1);
        setLevelEntry(22, 22, 0, 3, -1, -1);
        setLevelEntry(23, 23, 0, 3, 5, 3);
        setLevelEntry(24, 24, 0, 3, -1, -1);
        setLevelEntry(25, 25, 0, 3, -1, -1);
        setLevelEntry(26, 26, 0, 3, -1, -1);
        setLevelEntry(27, 27, 0, 3, -1, -1);
        setLevelEntry(28, 1, 1, 4, -1, -1);
        setLevelEntry(29, 2, 1, 4, 6, -1);
        setLevelEntry(30, 3, 1, 4, -1, -1);
        setLevelEntry(31, 4, 1, 4, -1, -1);
        setLevelEntry(32, 5, 1, 4, -1, -1);
        setLevelEntry(33, 6, 1, 4, -1, -1);
        setLevelEntry(34, 7, 1, 4, -1, -1);
        setLevelEntry(35, 8, 1, 4, 7, 4);
        setLevelEntry(36, 9, 1, 4, -1, -1);
        setLevelEntry(37, 10, 1, 4, -1, -1);
        setLevelEntry(38, 11, 1, 4, -1, -1);
        setLevelEntry(39, 12, 1, 5, -1, -1);
        setLevelEntry(40, 13, 1, 5, -1, -1);
        setLevelEntry(41, 14, 1, 5, 8, -1);
        setLevelEntry(42, 15, 1, 5, -1, -1);
        setLevelEntry(43, 16, 1, 5, -1, -1);
        setLevelEntry(44, 17, 1, 5, -1, -1);
        setLevelEntry(45, 18, 1, 5, -1, -1);
        setLevelEntry(46, 19, 1, 5, -1, -1);
        setLevelEntry(47, 20, 1, 5, 9, 5);
        setLevelEntry(48, 21, 1, 5, -1, -1);
        setLevelEntry(49, 22, 1, 5, -1, -1);
        setLevelEntry(50, 23, 1, 5, -1, -1);
        setLevelEntry(51, 24, 1, 5, -1, -1);
        setLevelEntry(52, 25, 1, 5, -1, -1);
        setLevelEntry(53, 26, 1, 5, -1, -1);
        setLevelEntry(54, 27, 1, 5, 10, -1);
        setLevelEntry(55, 1, 0, 6, -1, -1);
        setLevelEntry(56, 2, 0, 6, -1, -1);
        setLevelEntry(57, 3, 0, 6, -1, -1);
        setLevelEntry(58, 4, 0, 6, -1, -1);
        setLevelEntry(59, 5, 0, 6, -1, -1);
        setLevelEntry(60, 6, 0, 6, -1, -1);
        setLevelEntry(61, 7, 0, 6, 11, 6);
        setLevelEntry(62, 8, 0, 6, -1, -1);
        setLevelEntry(63, 9, 0, 6, -1, -1);
        setLevelEntry(64, 10, 0, 6, -1, -1);
        setLevelEntry(65, 11, 0, 6, -1, -1);
        setLevelEntry(66, 12, 0, 6, -1, -1);
        setLevelEntry(67, 13, 0, 6, -1, -1);
        setLevelEntry(68, 14, 0, 6, 12, -1);
        setLevelEntry(69, 15, 0, 7, -1, -1);
        setLevelEntry(70, 16, 0, 7, -1, -1);
        setLevelEntry(71, 17, 0, 7, -1, -1);
        setLevelEntry(72, 18, 0, 7, -1, -1);
        setLevelEntry(73, 19, 0, 7, -1, -1);
        setLevelEntry(74, 20, 0, 7, -1, -1);
        setLevelEntry(75, 21, 0, 7, 13, 7);
        setLevelEntry(76, 22, 0, 7, -1, -1);
        setLevelEntry(77, 23, 0, 7, -1, -1);
        setLevelEntry(78, 24, 0, 7, -1, -1);
        setLevelEntry(79, 25, 0, 7, -1, -1);
        setLevelEntry(80, 26, 0, 7, -1, -1);
        setLevelEntry(81, 27, 0, 7, -1, -1);
        setLevelEntry(82, 1, 1, 8, -1, -1);
        setLevelEntry(83, 2, 1, 8, 14, -1);
        setLevelEntry(84, 3, 1, 8, -1, -1);
        setLevelEntry(85, 4, 1, 8, -1, -1);
        setLevelEntry(86, 5, 1, 8, -1, -1);
        setLevelEntry(87, 6, 1, 8, -1, -1);
        setLevelEntry(88, 7, 1, 8, -1, -1);
        setLevelEntry(89, 8, 1, 8, -1, -1);
        setLevelEntry(90, 9, 1, 8, -1, -1);
        setLevelEntry(91, 10, 1, 8, 15, 8);
        setLevelEntry(92, 11, 1, 8, -1, -1);
        setLevelEntry(93, 12, 1, 8, -1, -1);
        setLevelEntry(94, 13, 1, 8, -1, -1);
        setLevelEntry(95, 14, 1, 8, -1, -1);
        setLevelEntry(96, 15, 1, 8, -1, -1);
        setLevelEntry(97, 16, 1, 8, -1, -1);
        setLevelEntry(98, 17, 1, 8, -1, -1);
        setLevelEntry(99, 18, 1, 9, -1, -1);
        setLevelEntry(100, 19, 1, 9, -1, -1);
        setLevelEntry(101, 20, 1, 9, -1, -1);
        setLevelEntry(102, 21, 1, 9, -1, -1);
        setLevelEntry(103, 22, 1, 9, -1, -1);
        setLevelEntry(104, 23, 1, 9, -1, -1);
        setLevelEntry(105, 24, 1, 9, -1, -1);
        setLevelEntry(106, 25, 1, 9, -1, -1);
        setLevelEntry(107, 26, 1, 9, -1, -1);
        setLevelEntry(108, 27, 1, 9, -1, -1);
        setLevelEntry(109, 1, 0, 9, -1, -1);
        setLevelEntry(110, 28, 0, 9, -1, 9);
    }

    /**
     * Indexed by the bonus-stage column of levelTable, whose non-negative values run 0 to 15, one
     * row each.
     */
    private static void initEnemyTable() {
        setEnemyEntry(0, 4, 1, 90);
        setEnemyEntry(1, 4, 1, 90);
        setEnemyEntry(2, 4, 1, 105);
        setEnemyEntry(3, 5, 1, 105);
        setEnemyEntry(4, 5, 2, 120);
        setEnemyEntry(5, 6, 2, 120);
        setEnemyEntry(6, 6, 2, 135);
        setEnemyEntry(7, 7, 2, 135);
        setEnemyEntry(8, 7, 2, 150);
        setEnemyEntry(9, 8, 3, 150);
        setEnemyEntry(10, 9, 3, 150);
        setEnemyEntry(11, 9, 4, 150);
        setEnemyEntry(12, 9, 4, 165);
        setEnemyEntry(13, 10, 4, 165);
        setEnemyEntry(14, 10, 4, 165);
        setEnemyEntry(15, 10, 5, 165);
    }

    /**
     * Indexed by the tile-set column of levelTable, 0 to 9; later sets are faster, give a shorter
     * charge and use more colored kinds.
     */
    private static void initTileTable() {
        setTileEntry(0, 36, 42, 3, 0, 0);
        setTileEntry(1, 40, 40, 3, 0, 0);
        setTileEntry(2, 46, 37, 4, 0, 0);
        setTileEntry(3, 48, 37, 4, 0, 0);
        setTileEntry(4, 50, 35, 5, 0, 0);
        setTileEntry(5, 50, 35, 5, 1, 0);
        setTileEntry(6, 54, 30, 5, 1, 0);
        setTileEntry(7, 54, 30, 6, 1, 1);
        setTileEntry(8, 60, 27, 6, 1, 1);
        setTileEntry(9, 60, 25, 6, 1, 1);
    }

    // Column 1 holds the tile set, column 2 the mirror flag (stored swapped)
    private static void setLevelEntry(int index, int dataIndex, int mirrored, int tileSet, int bonusStage, int chapter) {
        // The cast keeps -1 as -1, which is what readers compare against for no bonus stage and no
        // chapter.
        levelTable[index][0] = (byte) dataIndex;
        levelTable[index][1] = (byte) tileSet;
        levelTable[index][2] = (byte) mirrored;
        levelTable[index][3] = (byte) bonusStage;
        levelTable[index][4] = (byte) chapter;
    }

    /**
     * Speeds above 127 wrap to negative bytes, e.g. 165 is stored as -91; load step 1 masks with
     * 255 to get 165 back, while destroyTarget reads only column 0.
     */
    private static void setEnemyEntry(int index, int spawnCount, int specialCount, int speed) {
        enemyTable[index][0] = (byte) spawnCount;
        enemyTable[index][1] = (byte) specialCount;
        enemyTable[index][2] = (byte) speed;
    }

    private static void setTileEntry(int index, int speed, int charge, int kinds, int variantFlag, int layerFlag) {
        tileTable[index][0] = (byte) speed;
        tileTable[index][1] = (byte) charge;
        tileTable[index][2] = (byte) kinds;
        tileTable[index][3] = (byte) variantFlag;
        tileTable[index][4] = (byte) layerFlag;
    }

    /**
     * Only records the target; tick performs the load starting at step 0. In practice it also
     * zeroes the score and bonus count.
     */
    public static final void setLevel(int mode, int index) {
        levelMode = (byte) mode;
        levelIndexCurrent = index;
        loadStep = 0;
        // player is dereferenced, so init must already have run.
        if (practiceMode) {
            score = 0;
            player.bonusCount = 0;
        }
    }

    // Loads the current level in several steps, one step per call
    public static final void tick() {
        // Step 0 empties both pools and resets every per-level timer and flag, so nothing from the
        // previous level survives into the load.
        if (loadStep == 0) {
            clearSprites();
            Sprite.releaseUnused();
            GameCanvas.freeMemory();
            resetShake();
            speedOverride = -1;
            speedOverrideTimer = 0;
            shakeTimer = 0;
            flashTimer = 0;
            elapsedTicks = 0;
            rowHighlight = -1;
            columnHighlight = -1;
            bonusActive = false;
            exitReady = false;
            hintShown = false;
            finished = false;
            firstLevelFlag = false;
            tickCounter = 0;
            // Only mode 0 level 0 turns on the tutorial here; every other load starts with it off.
            if (levelIndexCurrent == 0 && levelMode == 0) firstLevelFlag = true;
            loadStep++;
            return;
        }
        // Step 1 reads the level resource: one count byte, four header bytes, then count tile
        // records of six bytes each.
        if (loadStep == 1) {
            DataInputStream dis = null;
            int fill = 0;
            byte tileSet = 0;
            try {
                GameCanvas.freeMemory();
                if (levelMode == 0) {
                    dis = GameUtils.openDataStream("levels");
                    // Skips the header plus the offset of this level's data, e.g. level 28 uses
                    // data index 1 and so starts at levelDataOffset + levelSizes[1].
                    dis.skip(levelDataOffset + levelSizes[levelTable[levelIndexCurrent][0]]);
                } else if (levelMode == 1) {
                    dis = GameUtils.openDataStream("b");
                } else if (levelMode == 2) {
                    dis = GameUtils.openDataStream("b");
                } else if (levelMode == 3) {
                    dis = GameUtils.openDataStream(new StringBuffer().append("m").append(levelIndexCurrent).toString());
                }
                // A levelMode outside 0 to 3 leaves dis null; the resulting exception lands in the
                // empty catch and the load carries on with no tiles.
                GameCanvas.freeMemory();
                int count = dis.readUnsignedByte();
                hasBonus = levelTable[levelIndexCurrent][3] != -1;
                if (levelMode != 0) hasBonus = false;
                if (levelMode == 0) {
                    // Outside mode 0 tileSet stays 0, so layerMode and variant below come from
                    // tile set 0's row.
                    tileSet = levelTable[levelIndexCurrent][1];
                    byte kinds = tileTable[tileSet][2];
                    randomTileIds = new int[kinds];
                    // Fills ids 0 up to kinds - 1 in order, e.g. 4 kinds give 0, 1, 2, 3; the
                    // array has exactly kinds entries.
                    if (kinds >= 1) randomTileIds[fill++] = 0;
                    if (kinds >= 2) randomTileIds[fill++] = 1;
                    if (kinds >= 3) randomTileIds[fill++] = 2;
                    if (kinds >= 4) randomTileIds[fill++] = 3;
                    if (kinds >= 5) randomTileIds[fill++] = 4;
                    if (kinds >= 6) randomTileIds[fill] = 5;
                    speedScale = 256 * tileTable[tileSet][0] / 300;
                    chargeMax = tileTable[tileSet][1] * 15;
                    chargeStep = dis.readUnsignedByte();
                    chargeLevel = 0;
                    chargeRate = dis.readUnsignedByte();
                    spawnOffset = 0;
                } else if (levelMode == 1) {
                    // The bonus stage comes from levelIndexCurrent's row and selects the
                    // enemyTable row for speed and wave size.
                    byte bonus = levelTable[levelIndexCurrent][3];
                    if (bonus == 0) firstLevelFlag = true;
                    dis.readUnsignedByte();
                    dis.readUnsignedByte();
                    spawnOffset = 0;
                    // For example row 15 stores speed 165 as -91; & 255 restores 165, giving 256 *
                    // 165 / 300 = 140.
                    speedScale = 256 * (enemyTable[bonus][2] & 255) / 300;
                    enemyCount = 0;
                    byte spawns = enemyTable[bonus][0];
                    byte specials = enemyTable[bonus][1];
                    // The cap of 16 is above every spawn count in the table, whose largest is 10.
                    if (spawns > 16) spawns = 16;
                    // Initial wave kinds are 36 to 40, plus specials of kind 35; the same ranges
                    // appear in destroyTarget and threatsCleared.
                    for (int k = 0; k < spawns; k++) Actor.spawnRandom(36 + GameUtils.randomBelow(5));
                    for (int k = 0; k < specials; k++) Actor.spawnRandom(35);
                } else {
                    dis.readUnsignedByte();
                    dis.readUnsignedByte();
                }
                // backgroundId is passed to paintBackground as a sprite id. Modes 1 and 2 use the
                // fixed ids 26 and 28.
                backgroundId = dis.readUnsignedByte() + 21;
                if (levelMode == 1) backgroundId = 26;
                if (levelMode == 2) backgroundId = 28;
                dis.readUnsignedByte();
                // Layer flag 0 selects layer mode 3, otherwise 2; variant is just the tile set's
                // variant flag as 0 or 1.
                int layerMode = tileTable[tileSet][4] == 0 ? 3 : 2;
                int variant = tileTable[tileSet][3] == 0 ? 0 : 1;
                GameCanvas.freeMemory();
                // Records are read in file order and record j always becomes tiles[j], so link
                // bytes name tiles by record number.
                for (int j = 0; j < count; j++) {
                    int kind = dis.readUnsignedByte();
                    // Kinds 200 and up are colored tiles; in mode 0 each one is redrawn as 200
                    // plus a random entry of randomTileIds, e.g. 200 to 203 for a four-kind set,
                    // and its extra value is dropped.
                    if (kind >= 200 && levelMode == 0) kind = randomTileIds[GameUtils.randomBelow(randomTileIds.length)] + 200;
                    int col = dis.readUnsignedByte();
                    int row = dis.readUnsignedByte();
                    int extra = dis.readUnsignedByte();
                    if (kind >= 200) extra = 0;
                    int next = dis.readUnsignedByte();
                    // A link byte of 127 means no neighbour and becomes null.
                    int prev = dis.readUnsignedByte();
                    // Mirrored levels flip the column and swap the tile kind
                    if (levelTable[levelIndexCurrent][2] > 0 && levelMode == 0 && (kind < 168 || kind >= 175)) {
                        col = -col + 40 + GameObject.getOppositeIndex(kind, 1);
                        kind = GameObject.getOppositeIndex(kind, 0);
                    }
                    // Mode 3 data is shifted one cell right and down.
                    if (levelMode == 3) {
                        col++;
                        row++;
                    }
                    // Cells are 6 pixels, so col 10 lands at boardOriginX + 60. A link to a record
                    // not read yet still points at a valid pooled tile, which that later record
                    // fills.
                    GameObject.spawn(kind, j, 1, layerMode, col * 6 + boardOriginX, row * 6 + boardOriginY, prev == 127 ? null : tiles[prev], next == 127 ? null : tiles[next], extra, variant);
                }
                GameCanvas.freeMemory();
                dis.close();
            } catch (Exception error) {
            }
            // The step advances even when reading failed, so a broken resource yields a partial
            // level rather than a stalled load.
            loadStep++;
            return;
        }
        if (loadStep == 2) {
            if (levelMode == 0) {
                // The two special tiles become the batch source and the batch exit used by
                // spawnBatch and spawnBatchSplit.
                sourceTile = GameObject.findSpecialA();
                exitSprite = GameObject.findSpecialB();
            }
            GameObject.updateOffsets();
            GameObject li = null;
            // Collects the indices of tiles of kind 200 and up, 187 or 188 into targetTiles.
            // targetTileCount is its length and is zeroed by clearSprites.
            for (int j = 0; j < tileCount; j++) {
                if ((li = tiles[j]).frameIndex >= 200 || li.frameIndex == 188 || li.frameIndex == 187) {
                    targetTiles[targetTileCount] = j;
                    targetTileCount++;
                }
            }
            loadStep++;
            return;
        }
        // Step 3 bakes the background and every tile with animFrame 0 into the back buffer.
        // Colored tiles are then switched to frame 18, which makes drawSprites draw them live on
        // top.
        if (loadStep == 3) {
            paintBackground(backGraphics, backgroundId, boardOffsetX);
            if (levelMode == 0) {
                GameObject li = null;
                for (int j = 0; j < tileCount; j++) {
                    if ((li = tiles[j]).animFrame == 0) {
                        li.sprite.paint(li.offsetX, li.offsetY, backGraphics);
                        if (li.frameIndex >= 200) {
                            li.sprite.start(18);
                            if (li.timer != 0) li.timer = 90;
                        }
                    }
                }
            }
            loadStep++;
            return;
        }
        // Only modes 0 and 1 place the player; it starts on the tile returned by findRootLabel.
        if (loadStep == 4) {
            if (levelMode == 0 || levelMode == 1) {
                int r = GameObject.findRootLabel();
                player.start(tiles[r], 90);
                spawnDelay = 0;
            }
            loadStep++;
            return;
        }
        // Final step: statistics for the level are zeroed. loadStep becomes 6, and later tick
        // calls match no step and do nothing.
        if (loadStep == 5) {
            statA = 0; statB = 0; statC = 0; batchCount = 0; maxCombo = 0; chainLength = 0;
            splits = 0; bonuses = 0; streak = 0; bestStreak = 0; chainCount = 0; lastBonusTier = 0;
            Sprite.releaseUnused();
            GameCanvas.freeMemory();
            loadStep++;
        }
    }

    /**
     * The reset loops always hit index 0 and end only when the counts reach zero, so reset must
     * lower tileCount or spriteCount.
     */
    private static void clearSprites() {
        nextState = 0;
        previousState = 0;
        currentState = 0;
        while (tileCount > 0) tiles[0].reset();
        while (spriteCount > 0) sprites[0].reset();
        targetTileCount = 0;
        for (int i = 0; i < 6; i++) { comboCounts[i] = 0; comboSlots[i] = 0; }
    }

    public static final void update() {
        EffectSystem.updateEffects();
        // Practice forces flow 0, so the flow 1 and flow 2 logic never runs in practice.
        byte flow = !practiceMode ? stateFlag : 0;
        // A labeled do-while(false) lets break states leave both switches at once; every path ends
        // after one pass.
        states: do {
            // Transition part: runs once when a state is entered, with frameCount set back to 0 so
            // per-state frame checks start fresh.
            if (nextState != 0) {
                previousState = currentState;
                currentState = nextState;
                nextState = 0;
                GameCanvas.frameCount = 0;
                switch (flow) {
                    case 0:
                        switch (currentState) {
                            // Entering play starts music and then opens menu screen 7, or tutorial
                            // screen 184 on the first level; either way nextState becomes 127 and
                            // previousState records 3.
                            case 3:
                                if (GameUtils.musicEnabled) GameUtils.playTrack(1);
                                else GameUtils.releaseAudio();
                                if (firstLevelFlag) queueStateWithMenu(184);
                                else queueState(7);
                                break;
                            case 4:
                                if (firstLevelFlag) queueStateWithMenu(191);
                                // Entering state 4 splits the batch at the exit and resets the
                                // sweeps and overrides; see spawnBatchSplit.
                                spawnBatchSplit();
                                break;
                            case 5:
                                if (firstLevelFlag) queueStateWithMenu(192);
                                // Entering state 5 returns at once, so its per-frame handler first
                                // runs on the following update.
                                return;
                            case 6:
                                setSpeedOverride(512);
                                if (firstLevelFlag) queueStateWithMenu(190);
                                break;
                            // Entering state 7 turns on the overlay and opens menu screen 5,
                            // returning before any per-frame work.
                            case 7:
                                GameUtils.playTrack(2);
                                Menu.showOverlay = true;
                                queueState(5);
                                return;
                        }
                        break;
                    case 1:
                        switch (currentState) {
                            case 3:
                                if (Menu.showOverlay) Menu.showOverlay = false;
                                if (GameUtils.musicEnabled) GameUtils.playTrack(3);
                                else if (GameUtils.currentTrack != Integer.MAX_VALUE) GameUtils.releaseAudio();
                                queueState(7);
                                break;
                            case 7:
                                GameUtils.playTrack(2);
                                Menu.showOverlay = true;
                                queueState(5);
                                return;
                        }
                        break;
                    case 2:
                        switch (currentState) {
                            case 3:
                                if (!Menu.showOverlay) GameUtils.playTrack(2);
                                Menu.showOverlay = true;
                                queueState(12);
                                return;
                        }
                        break;
                }
            }
            // Per-frame part for the current state in the current flow.
            switch (flow) {
                case 0:
                    switch (currentState) {
                        // changeState from state 0 always asks for state 3, so state 0 lasts one
                        // frame.
                        case 0: retryState(); break;
                        case 3:
                            player.update();
                            if (bonusActive && GameCanvas.frameCount % 45 == 0) GameUtils.vibrate(200);
                            // A value from setSpeedOverride lasts 75 frames, then speedOverride falls back
                            // to -1 and the normal drain.
                            if (speedOverrideTimer > 0) { speedOverrideTimer--; if (speedOverrideTimer == 0) speedOverride = -1; }
                            if (shakeTimer > 0) shakeTimer--;
                            if (flashTimer > 0) flashTimer--;
                            if (rowHighlight != -1) sweepRows();
                            if (columnHighlight != -1) sweepColumns();
                            // The level is won once every colored tile reaches state 4. The source
                            // tile switches to the frame 34 later and is baked into the back
                            // buffer, and finished stops any further batches.
                            if (tilesClear() && !finished) {
                                sourceTile.sprite.start(sourceTile.sprite.startFrame + 34);
                                sourceTile.sprite.paint(sourceTile.offsetX, sourceTile.offsetY, backGraphics);
                                finished = true;
                                playIntro();
                                if (firstLevelFlag) queueStateWithMenu(188);
                            }
                            // With no active actors besides kind 12 the charge drops to 0, so the
                            // next batch comes on the next frame rather than after the countdown.
                            if (spritesClear()) chargeLevel = 0;
                            // For example chargeMax 630 with chargeMaxLevel 2 gives 630 + 60 = 690
                            // frames between batches at the normal drain.
                            int maxCharge = chargeMax + (player.chargeMaxLevel * 30);
                            if (firstLevelFlag && batchCount == 1 && GameCanvas.frameCount == 30 && !hintShown) { hintShown = true; queueStateWithMenu(185); }
                            if (!finished) {
                                // The frameCount guard keeps a batch from spawning on the first
                                // frames after a transition reset frameCount to 0.
                                if (chargeLevel <= 0 && GameCanvas.frameCount > 1) {
                                    spawnBatch();
                                    // When both preview actors show the same kind,
                                    // RaceView.advanceSprites is called before the charge refills.
                                    if (player.leftSprite.frameIndex == player.rightSprite.frameIndex) RaceView.advanceSprites();
                                    chargeLevel = maxCharge;
                                } else if (speedOverride != 0) {
                                    if (speedOverride == 12) { if (GameCanvas.frameCount % 3 == 0) chargeLevel--; }
                                    else if (speedOverride == -68) { if (GameCanvas.frameCount % 3 == 0) { if (chargeLevel < maxCharge) chargeLevel++; } }
                                    else chargeLevel--;
                                }
                            }
                            GameObject.update();
                            Actor.updateAll();
                            updateShake();
                            // changeState(2) from state 3 asks for state 4, so the end-of-level
                            // sequence starts only after the last active actor is gone.
                            if (finished && spritesClear()) changeState(2);
                            if (tickCounter++ % 15 == 1) idleFrames++;
                            break;
                        case 4:
                            spawnDelay = 2;
                            player.update();
                            GameObject.update();
                            Actor.updateAll();
                            updateShake();
                            // Once nothing falls and no beam remains, changeState(0) from state 4
                            // asks for state 5, which then asks for 7.
                            if (noFallingItems() && EffectSystem.noBeamsActive()) changeState(0);
                            elapsedTicks++;
                            break;
                        case 5: retryState(); break;
                        case 6:
                            Actor.updateAll();
                            // After the threats clear, retryState calls changeState(6), which
                            // reloads and saves the game and opens menu screen 19.
                            if (threatsCleared()) retryState();
                            break;
                        case 7:
                            // Outside practice, changeState(7) advances the level, saves and
                            // starts the transition.
                            if (!practiceMode) { retryState(); break; }
                            // Setting currentState before changeState chooses which branch handles
                            // the index. Here 127 routes index 4 through the menu case, which
                            // ends practice.
                            if (levelCounter != 110 && levelCounter + 1 > levelIndex) {
                                currentState = 127;
                                changeState(4);
                                break;
                            }
                            currentState = 3;
                            // A level with no chapter goes to GameFlow state 10 through
                            // changeState(3); others go to state 7 through changeState(4).
                            if (levelTable[levelCounter][4] == -1) { changeState(3); break; }
                            changeState(4);
                            break;
                        case 127: Menu.update(); break;
                        case 1: case 2: default: break;
                    }
                    break;
                // Flow 1 runs the enemy stage that follows a level with a bonus.
                case 1:
                    switch (currentState) {
                        case 0: retryState(); break;
                        case 3:
                            player.update();
                            Actor.updateAll();
                            updateShake();
                            // When no kind 36 to 50 remains, every actor flagged 16384 explodes;
                            // the stage ends only when threats are gone, beams are done and the
                            // shake has run out.
                            if (noEnemiesInRange()) pulseExplosions();
                            if (threatsCleared() && EffectSystem.noBeamsActive() && shakeAmount <= 0) { resetShake(); changeState(0); }
                            if (tickCounter++ % 15 == 1) idleFrames++;
                            break;
                        case 5: retryState(); break;
                        case 6: retryState(); break;
                        case 7: retryState(); break;
                        case 127: Menu.update(); break;
                        case 1: case 2: case 4: default: break;
                    }
                    break;
                // Flow 2 plays no level; state 3 only picks the chapter path for levelIndex, and
                // state 0 moves straight on.
                case 2:
                    switch (currentState) {
                        case 0: retryState(); break states;
                        case 3:
                            if (levelTable[levelIndex][4] == -1) changeState(3);
                            else changeState(4);
                            break states;
                        case 127: Menu.update(); break;
                    }
                    break;
            }
            return;
        } while (false);
    }

    /**
     * Draws nothing for states 0 and 6 only; every other listed state gets the full layer stack in
     * a fixed order.
     */
    public static final void paint(Graphics g) {
        if (skipRender) { skipRender = false; return; }
        switch (currentState) {
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 127:
                int shaken = 0, savedTx = 0, savedTy = 0;
                // While menu screens are stacked in phase 1, it returns without drawing unless the
                // current screen id is 5 or 10, leaving the previous frame on screen.
                if (currentState == 127 && Menu.openCount > 1 && Menu.phase == 1 && Menu.screenIds[Menu.current] != 5 && Menu.screenIds[Menu.current] != 10) return;
                if (GameCanvas.frameCount <= 1) return;
                // The shake translates only the board layers; the translation is undone before the
                // footer, so the score bar, effects of layer 0 and the menu stay still.
                if (shakeAmount > 0) {
                    g.translate(shakeOffsetX, shakeOffsetY);
                    shaken = 1; savedTx = shakeOffsetX; savedTy = shakeOffsetY;
                }
                GameCanvas.beginFrame(g);
                // Anchor 20 is the top-left anchor, so the back buffer covers the screen from 0,
                // 0.
                g.drawImage(backBuffer, 0, 0, 20);
                drawSprites(g);
                EffectSystem.renderEffects(g, 3);
                EffectSystem.renderEffects(g, 2);
                drawTopSprites(g);
                drawHighlights(g);
                // In flow 2 the player is hidden unless in practice.
                if (stateFlag != 2 || practiceMode) player.paint(g);
                EffectSystem.renderEffects(g, 1);
                if (shaken != 0) g.translate(-savedTx, -savedTy);
                drawFooter(g);
                EffectSystem.renderEffects(g, 0);
                if (currentState == 127) Menu.paint(g);
                Menu.paintSoftKeys(g);
                break;
            default: break;
        }
    }

    /**
     * Only states 3, 4 and 6 react to keys outside the menu, and none do in flow 2. Each key bit
     * opens a menu screen through queueState, so the change happens on the next update.
     */
    public static final void handleInputState() {
        switch (currentState) {
            case 3: case 4: case 6:
                if (stateFlag == 2) break;
                // In state 6 the player gets no input while the enemy wave is being cleared.
                if (currentState != 6) player.handleInput();
                if ((GameCanvas.keyState & 0x400) > 0) { Menu.setReturnState(4); queueState(13); }
                if ((GameCanvas.keyState & 0x800) > 0) { Menu.setReturnState(5); queueState(14); }
                if ((GameCanvas.keyState & 0x2000) > 0 && Menu.softLabel == 175) {
                    // The playing track is remembered in pendingTrack before the pause menu opens,
                    // so it can be picked up again later.
                    if (GameUtils.isMusicTrack(GameUtils.currentTrack)) GameCanvas.pendingTrack = GameUtils.currentTrack;
                    queueState(3);
                }
                if ((GameCanvas.keyState & 0x1000) > 0 && Menu.selectLabel == 178) { queueState(5); }
                break;
            case 127: Menu.handleInput(); break;
            default: break;
        }
    }

    /**
     * Re-sends the current state as the index; most cases of changeState ignore the index and move
     * to the fixed next state.
     */
    private static void retryState() { changeState(currentState); }

    /**
     * The next state depends mainly on currentState; index matters only from state 3 and from the
     * menu. GameFlow.pendingState hands control to the caller of this scene.
     */
    public static final void changeState(int index) {
        switch (currentState) {
            case 0: nextState = 3; break;
            case 3:
                switch (index) {
                    case 0: nextState = 5; break;
                    case 1: nextState = 6; break;
                    case 2: nextState = 4; break;
                    // Index 3 and index 4 leave the scene for GameFlow states 10 and 7.
                    case 3: GameCanvas.setInputMode(2); GameFlow.pendingState = 10; break;
                    case 4: GameCanvas.setInputMode(2); GameFlow.pendingState = 7; break;
                }
                break;
            case 4: nextState = 5; break;
            case 5: nextState = 7; break;
            case 6:
                GameUtils.loadGame(false);
                GameUtils.saveGame();
                queueState(19);
                break;
            case 7:
                advanceLevel();
                GameUtils.saveGame();
                GameFlow.beginTransition();
                break;
            // Closing a menu restores the state it was opened over. Going back to state 7 skips
            // one paint so the already-cleared frame is not drawn again.
            case 127:
                currentState = previousState;
                if (currentState == 7) skipRender = true;
                switch (index) {
                    case 0:
                        // Setting frameCount to 1 during the tutorial makes the frame > 1 checks
                        // pass on the next frame.
                        if (firstLevelFlag) GameCanvas.frameCount = 1;
                        if (currentState != 7 && stateFlag != 2) {
                            if (currentState == 5) { Menu.selectLabel = -1; Menu.softLabel = -1; }
                            else if (currentState == 3 || currentState == 4 || currentState == 6) { Menu.selectLabel = 178; Menu.softLabel = 175; }
                            GameCanvas.keyState = 0;
                            GameCanvas.keyLatched = 0;
                        }
                        break;
                    // Reloading the save would overwrite the current vibration setting, so it is
                    // kept across the reload and saved again.
                    case 3:
                        boolean vibration = GameUtils.vibrationEnabled;
                        GameUtils.loadGame(false);
                        GameUtils.vibrationEnabled = vibration;
                        GameUtils.saveGame();
                        GameFlow.beginTransition();
                        break;
                    case 4:
                        // In practice, index 4 only ends practice. Otherwise state 7 advances
                        // and saves, and other states reload the save before saving.
                        if (!practiceMode) {
                            if (currentState == 7) { advanceLevel(); GameUtils.saveGame(); }
                            else { GameUtils.loadGame(false); GameUtils.saveGame(); }
                        } else practiceMode = false;
                        GameCanvas.setInputMode(2);
                        GameFlow.pendingState = 5;
                        break;
                }
                break;
        }
        // Keys are cleared after every transition so the key that caused it does not act again on
        // the next frame.
        GameCanvas.keyState = 0;
    }

    /**
     * Outside practice, a level moves on over two calls. The first sets stateFlag 2; the second
     * clears it and steps levelIndex, wrapping 110 back to 0. A level with a bonus stage sets
     * stateFlag 1 instead and keeps levelIndex. In practice only levelCounter moves.
     */
    public static final void advanceLevel() {
        if (!practiceMode) {
            // A negative levelIndex is repaired to 0 in flow 0 with no advance.
            if (levelIndex < 0) { stateFlag = 0; levelIndex = 0; return; }
            // hasBonus is only true for mode 0 loads, so a level with a bonus first enters flow 1;
            // the next call happens after a load that cleared hasBonus, and sets flow 2.
            if (hasBonus) { stateFlag = 1; return; }
            // For example levelIndex 110 becomes (110 + 1) % 111 = 0.
            if (stateFlag == 2) { stateFlag = 0; levelIndex = (levelIndex + 1) % 111; return; }
            stateFlag = 2;
        } else levelCounter++;
    }

    /**
     * The offsets are random in -shakeDecay to shakeDecay - 1 pixels. shakeDecay loses a quarter
     * per frame, e.g. 8, 6, 5, 4, 3, and stays at 3 because 3 / 4 is 0, until shakeAmount runs
     * out.
     */
    private static void updateShake() {
        if (shakeAmount <= 0) return;
        shakeOffsetX = GameUtils.randomBelow(2 * shakeDecay) - shakeDecay;
        shakeOffsetY = GameUtils.randomBelow(2 * shakeDecay) - shakeDecay;
        shakeAmount--;
        shakeDecay -= shakeDecay / 4;
    }

    /**
     * Calls add up, so overlapping shakes last longer and swing wider.
     */
    public static final void addShake(int amount, int strength) { shakeAmount += amount; shakeDecay += strength; }

    private static void resetShake() { shakeAmount = 0; shakeDecay = 0; shakeOffsetX = 0; shakeOffsetY = 0; }

    /**
     * Finds the first kind-12 actor, or index 0 if none, and opens a slot right after it. A
     * kind-14 actor is placed at the exit tile in that slot, and the found actor trades flag 64
     * for flag 16.
     */
    private static void spawnBatchSplit() {
        int i = 0;
        for (int j = 0; j < spriteCount; j++) {
            if (sprites[j].frameIndex == 12) { i = j; break; }
        }
        insertSprites(i + 1, 1);
        Actor.spawnFull(14, i + 1, 3, exitSprite.offsetX, exitSprite.offsetY, 0, -256, 0, false);
        sprites[i + 1].setChunk(exitSprite);
        sprites[i].clearFlag(64);
        sprites[i].setFlag(16);
        rowHighlight = -1;
        columnHighlight = -1;
        speedOverride = -1;
        speedOverrideTimer = 0;
        shakeTimer = 0;
        flashTimer = 0;
        elapsedTicks = 0;
        spawnDelay = 2;
        // Every actor of kinds 21 to 32 is turned into kind 34 and restarted on frame 34.
        for (int j = 0; j < spriteCount; j++) {
            if (sprites[j].frameIndex >= 21 && sprites[j].frameIndex < 33) {
                sprites[j].frameIndex = 34;
                sprites[j].sprite.start(34);
            }
        }
        // When the found actor is already within 682 of the exit offset, the new exit actor is
        // removed at once with a burst effect.
        if (sprites[i].sortKey > exitSprite.offset - 682) {
            EffectSystem.spawnEffectWithParam(46, 1, sprites[i].offsetX, sprites[i].offsetY, sprites[i + 1].frameIndex);
            sprites[i + 1].reset();
        }
    }

    /**
     * Sweeps two rows per call from the top. The kind is fixed when the sweep starts at row 0,
     * from the player's left preview, and matching colored tiles and actors in the band are
     * destroyed.
     */
    private static void sweepRows() {
        if (rowHighlight == 0) watchedKind = player.leftSprite.frameIndex;
        for (int i = 0; i < tileCount; i++) {
            // Tile offsets are pixels while actor offsets are 8.8 fixed point, hence the extra
            // shift of 8 for actors.
            int row = tiles[i].offsetY / 6;
            if (row < rowHighlight || row >= rowHighlight + 2) continue;
            if (tiles[i].frameIndex - 200 == watchedKind && tiles[i].state != 4) {
                Actor.attack(player.leftSprite.originX, i);
                tiles[i].visited = false;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            int row = (sprites[i].offsetY / 6) >> 8;
            if (row < rowHighlight || row >= rowHighlight + 2) continue;
            // The run is resolved silently, so it scores nothing; i is stepped back to look again
            // at index i after the actor there is removed.
            if (sprites[i].hasFlag(1) && sprites[i].frameIndex == watchedKind) { resolveRunAt(i, i, true); GameUtils.playTrack(11); i--; }
        }
        // The band starts at 0, 2, up to 50, so a full sweep lasts 26 calls before rowHighlight
        // returns to -1.
        rowHighlight += 2;
        if (rowHighlight > 50) rowHighlight = -1;
    }

    /**
     * Uses the same two-row band over actor rows, but clears every active group of three or more
     * that an actor in the band belongs to, silently and regardless of kind.
     */
    private static void sweepColumns() {
        for (int i = 0; i < spriteCount; i++) {
            int row = (sprites[i].offsetY / 6) >> 8;
            if (row < columnHighlight || row >= columnHighlight + 2) continue;
            if (sprites[i].hasFlag(1)) {
                int start = Actor.groupStart(i), end = Actor.groupEnd(i);
                int length = end + 1 - start;
                if (length >= 3) resolveRunAt(start, end, true);
            }
        }
        columnHighlight += 2;
        if (columnHighlight > 50) columnHighlight = -1;
    }

    /**
     * Tiles one frame of the sprite across the whole screen and releases the sprite afterwards;
     * nothing is drawn if the sprite can't be spawned.
     */
    public static final void paintBackground(Graphics g, int spriteId, int frame) {
        Sprite sp = null;
        if ((sp = Sprite.spawn(spriteId)) == null) return;
        sp.start(frame);
        int sw = sp.getFrameWidth(), sh = sp.getFrameHeight();
        int y = 0;
        for (int x = 0; x < GameCanvas.width; x += sw) {
            for (y = 0; y < GameCanvas.height; y += sh) sp.paint(x, y, g);
        }
        Sprite.release(sp);
    }

    /**
     * Three passes draw layers 0, 1 and 2 in order. Tiles draw only when not baked into the back
     * buffer, or when colored tiles are animating on frame 18 or 19. Layer-3 tiles and type-3
     * actors go with layer 0, and type-2 actors are left to drawTopSprites.
     */
    private static void drawSprites(Graphics g) {
        GameObject li = null;
        Actor ld = null;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < tileCount; j++) {
                if ((li = tiles[j]).animFrame != 0 || li.frameIndex >= 200 && (li.sprite.startFrame == 18 || li.sprite.startFrame == 19)) {
                    if (li.animFrame == i || i == 0 && li.animFrame == 3) li.render(g);
                }
            }
            for (int j = 0; j < spriteCount; j++) {
                if ((ld = sprites[j]).type == i && i != 2 || i == 0 && ld.type == 3) ld.paint(g);
            }
        }
    }

    /**
     * Type-2 actors are drawn above effect layers 3 and 2 unless bit 0x100 of originY is set.
     */
    private static void drawTopSprites(Graphics g) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 2) {
                if ((sprites[i].originY & 0x100) != 0) continue;
                sprites[i].paint(g);
            }
        }
    }

    /**
     * Repeats frame 0 of the footer sheet along the bottom edge; the icon and combo bar sit at x
     * 130 and the score is drawn at x 50.
     */
    private static void drawFooter(Graphics g) {
        footerSheet.start(0);
        int sw = footerSheet.getFrameWidth(), sh = footerSheet.getFrameHeight();
        int y = GameCanvas.height - sh;
        for (int x = 0; x < GameCanvas.width; x += sw) footerSheet.paint(x, y, g);
        // Score and combo bar are hidden in flow 2 and after leaving state 7. The bar additionally
        // needs flow 0 or practice.
        if (stateFlag != 2 && previousState != 7) {
            if (stateFlag == 0 || practiceMode) {
                int cy = y + sh / 2;
                footerSheet.start(18);
                footerSheet.paint(130, cy - footerSheet.getFrameHeight() / 2 + 1, g);
                drawComboBar(g, 130 + footerSheet.getFrameWidth() + 4, cy - 2 + 1);
            }
            GameUtils.drawNumber(g, 50, GameCanvas.height - sh / 2 - 8, score, 10);
        }
    }

    /**
     * Draws a 36 by 4 bar in a two-tone frame and fills it in proportion to chargeLevel against
     * the current maximum.
     */
    private static void drawComboBar(Graphics g, int x, int y) {
        GameCanvas.beginFrame(g);
        g.setColor(7694925);
        g.fillRect(x - 1, y - 2, 38, 8);
        g.fillRect(x - 2, y - 1, 40, 6);
        g.setColor(3486508);
        g.fillRect(x - 1, y - 1, 38, 6);
        g.setColor(4735532);
        g.fillRect(x, y, 36, 4);
        g.setColor(5196081);
        g.drawLine(x, y, x + 36 - 1, y);
        int max = chargeMax + player.chargeMaxLevel * 30;
        // A zero maximum would divide by zero, so it is raised to 1.
        if (max == 0) max = 1;
        // Computed in 8.8 fixed point: chargeLevel 315 with max 630 gives 36 * 80640 / 630 = 4608,
        // and 4608 >> 8 = 18 pixels, half the bar.
        int w = 36 * (chargeLevel << 8) / max >> 8;
        g.setColor(10938839);
        g.fillRect(x, y, w, 4);
        g.setColor(3374448);
        g.drawLine(x, y + 1, x + w - 1, y + 1);
        g.setColor(4759185);
        g.drawLine(x, y + 2, x + w - 1, y + 2);
    }

    /**
     * Each active sweep draws two full-width horizontal lines at the band's top edge, at y - 1 and
     * y, in neighbouring shades of its color set.
     */
    private static void drawHighlights(Graphics g) {
        GameCanvas.beginFrame(g);
        for (int i = 0; i < 2; i++) {
            if (rowHighlight >= 0) {
                int y = boardOriginY + rowHighlight * 6;
                int color = flashColorsA[(GameCanvas.frameCount + i) % flashColorsA.length];
                g.setColor(color);
                g.drawLine(0, y + i - 1, GameCanvas.width, y + i - 1);
            }
            if (columnHighlight >= 0) {
                int y = boardOriginY + columnHighlight * 6;
                int color = flashColorsB[(GameCanvas.frameCount + i) % flashColorsB.length];
                g.setColor(color);
                g.drawLine(0, y + i - 1, GameCanvas.width, y + i - 1);
            }
        }
    }

    /**
     * Pushes a batch of 10 to 20 new actors in front of the existing chain. The last slot is the
     * head at the source tile, and the rest trail behind it at 682 units apart, so slot count - 2
     * starts at -682.
     */
    private static void spawnBatch() {
        int kind = 0;
        int lastTypeMarker = Integer.MAX_VALUE;
        int repeat = 0;
        int count = GameUtils.randomRange(10, 20);
        // The batch is skipped entirely when it would overflow the 200-actor pool; insertSprites
        // repeats this check.
        if (spriteCount - 1 + count >= 200) return;
        insertSprites(0, count);
        int total = count;
        for (int i = count; i > 0; i--) {
            int slot = i - 1;
            // Pick a new kind, different from the last one, every few sprites
            if (repeat <= 0) {
                do { kind = randomTileIds[GameUtils.randomBelow(randomTileIds.length)]; } while (kind == lastTypeMarker);
                lastTypeMarker = kind;
                repeat = GameUtils.randomBelow(3);
            } else repeat--;
            if (i == total) {
                // The head becomes kind 12 unless a kind-12 actor already exists, in which case it
                // takes the current kind.
                Actor.spawnCore(hasFlaggedTarget() ? kind : 12, slot, 3, sourceTile.offsetX, sourceTile.offsetY, 0, 682, 0, 0, false);
                sprites[slot].setChunk(sourceTile);
            } else {
                // Slot 0, the tail, is always kind 13 with flag 4.
                Actor.spawnCore(slot == 0 ? 13 : kind, slot, 1, 0, 0, 0, 682, 0, 0, false);
                if (slot == 0) sprites[slot].setFlag(4);
                sprites[slot].setChunk(sourceTile);
                sprites[slot].position = -(total - i) * 2 * 341;
            }
        }
        batchCount++;
        playerMoves++;
        sourceTile.sprite.start(sourceTile.frameIndex - 160);
        GameUtils.playTrack(13);
    }

    /**
     * Opens count empty slots starting at index by swapping objects up from the end. The spare
     * objects past spriteCount land in the gap, and each moved actor's originX grows by count. For
     * example, with spriteCount 5 and a single insert at 2, the spare at 5 ends up at index 2.
     */
    public static final void insertSprites(int index, int count) {
        if (spriteCount - 1 + count >= 200) return;
        Actor li = null;
        for (int i = spriteCount + count - 1; i >= index + count; i--) {
            li = sprites[i];
            sprites[i] = sprites[i - count];
            sprites[i - count] = li;
            sprites[i].originX += count;
        }
        spriteCount += count;
    }

    public static final void resolveRun(int start, int end) { resolveRunAt(start, end, false); }

    /**
     * Removes the run start to end. Unless silent, a run of 3 or more scores front 100 * (length -
     * 3), variance 300 or 100 + 100 * streak from the third streak on, and back 100 * chainCount *
     * length. For example length 4 with streak and chainCount 3 gives 100 + 400 + 1200 = 1700.
     */
    public static final void resolveRunAt(int start, int end, boolean silent) {
        int length = end - start + 1;
        int handled = 0, back = 0;
        int scoreDelta = 0, variance = 0;
        // The effect position is the middle actor's, read before any actor is removed.
        int ex = sprites[(start + end) / 2].offsetX;
        int ey = sprites[(start + end) / 2].offsetY;
        if (length >= 3) GameUtils.playTrack(11);
        if (length >= 3 && !silent) {
            streak++; chainCount++;
            if (streak > bestStreak) bestStreak = streak;
            if (streak < 3) variance = 300; else variance = 100 + 100 * streak;
            int front = 100 * (length - 3);
            back = 100 * (chainCount * length);
            scoreDelta = front + variance + back;
            if (chainCount >= 1) EffectSystem.spawnEffectWithParam(57, 0, ex, ey, chainCount);
            else if (streak >= 3) EffectSystem.spawnEffectWithParam(58, 0, ex, ey, streak);
        }
        // chainLength grows even for silent or short runs, so maxCombo counts every removed actor.
        chainLength += length;
        if (chainLength > maxCombo) maxCombo = chainLength;
        // Each pass resets whatever actor is now at start, relying on reset to close the gap. Flag
        // 2 moves to the actor before the run and flag 4 to the one after, so the ends of the
        // chain stay marked.
        for (int i = 0; i < length; i++) {
            if (!sprites[start + 1].hasFlag(1)) break;
            if (sprites[start].hasFlag(2)) {
                sprites[start - 1].clearFlag(4);
                sprites[start - 1].setFlag(2);
            } else if (sprites[start].hasFlag(4) && !sprites[start + 1].hasFlag(2)) sprites[start + 1].setFlag(4);
            EffectSystem.spawnEffectWithParam(46, 1, sprites[start].offsetX, sprites[start].offsetY, sprites[start].frameIndex);
            sprites[start].reset();
        }
        Actor.updateGroups();
        // When the run closes up against a kind-13 tail, that tail is blown up as well for back +
        // 100 extra points, and the method returns after scoring.
        if (sprites[start - 1].frameIndex == 13 && (sprites[start].frameIndex == 12 || sprites[start].frameIndex == 13)) {
            if (sprites[start].frameIndex == 12) sprites[start].setFlag(16);
            scoreDelta += back + 100;
            Actor.spawnWithAngle(34, spriteCount, 4096, sprites[start - 1].offsetX, sprites[start - 1].offsetY, 2, -1706);
            sprites[start - 1].reset();
            if (firstLevelFlag && batchCount == 1) queueStateWithMenu(186);
            handled = 1;
        }
        if (!silent && length >= 3) { score += scoreDelta; EffectSystem.spawnEffectWithParam(50, 0, ex, ey, scoreDelta); }
        if (handled != 0) return;
        // A bonus item drops for every 900 points scored by a single run
        if (scoreDelta / 900 > lastBonusTier && !silent && length >= 3) {
            lastBonusTier = scoreDelta / 900;
            int si = GameUtils.randomBelow(13);
            // Maps 0 to 12 one-to-one onto kinds 21 to 33.
            switch (si) {
                case 0: si = 24; break;
                case 1: si = 26; break;
                case 2: si = 28; break;
                case 3: si = 31; break;
                case 4: si = 29; break;
                case 5: si = 27; break;
                case 6: si = 22; break;
                case 7: si = 30; break;
                case 8: si = 25; break;
                case 9: si = 23; break;
                case 10: si = 21; break;
                case 11: si = 32; break;
                case 12: si = 33; break;
                default: break;
            }
            Actor.spawnWithAngle(si, spriteCount, 4096, sprites[start - 1].offsetX, sprites[start - 1].offsetY, 2, -1706);
            GameUtils.playTrack(17);
        }
        // If a live actor other than a tail follows the gap, the chain is split there: the actor
        // before the gap becomes an end, and the following chunk is flagged and shifted by the
        // Actor helpers.
        if (sprites[start].frameIndex == 13) return;
        if (!sprites[start].hasFlag(1)) return;
        sprites[start - 1].clearFlag(4);
        sprites[start - 1].setFlag(2);
        if (!sprites[start].hasFlag(2) && sprites[start].hasFlag(1)) { sprites[start].clearFlag(2); sprites[start].setFlag(4); }
        Actor.updateGroups();
        byte chunk = sprites[start].groupHead;
        Actor.setFlagRange(16, start, chunk);
        Actor.shiftChunks(start, chunk);
        sprites[start].copyRange(start, chunk);
    }

    public static final void destroyAt(int index) { destroyTarget(index, false); }

    /**
     * Kind 35 counts a bonus. Otherwise, unless silent, an enemy splits into two of kind + 5 at
     * ±45 degrees, and kinds 46 to 50 burst instead. For example kind 36 becomes two 41s, then
     * four 46s, so one starting enemy takes 7 hits.
     */
    public static final void destroyTarget(int index, boolean silent) {
        Actor actor = sprites[index];
        if (actor.frameIndex == 35) {
            Actor.spawnWithAngle(35, spriteCount, 8192, actor.offsetX, actor.offsetY, 2, 0);
            bonuses++;
            GameUtils.vibrate(500);
        } else if (!silent) {
            if (actor.frameIndex + 5 < 51) {
                Actor.spawnCore(actor.frameIndex + 5, spriteCount, 16512, actor.offsetX, actor.offsetY, 2, speedScale, 0, actor.angle - 45, true);
                Actor.spawnCore(actor.frameIndex + 5, spriteCount, 16512, actor.offsetX, actor.offsetY, 2, speedScale, 0, actor.angle + 45, true);
                splits++;
            } else if (actor.frameIndex >= 46) {
                Actor.spawnWithAngle(34, spriteCount, 4096, actor.offsetX, actor.offsetY, 2, -1706);
                splits++;
            }
        }
        EffectSystem.spawnEffectWithParam(46, 1, sprites[index].offsetX, sprites[index].offsetY, (sprites[index].frameIndex - 36) % 5);
        sprites[index].reset();
        // Threats are actors with bit 0x4000 set that are not kind 35; a new enemy spawns while
        // fewer than 16 remain and enemyCount is below the wave size for levelIndex's bonus stage.
        int threats = 0;
        byte limit = enemyTable[levelTable[levelIndex][3]][0];
        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].originY & 0x4000) != 0 && sprites[i].frameIndex != 35) threats++;
        }
        if (threats < 16 && enemyCount < limit) Actor.spawnRandom(36 + GameUtils.randomBelow(5));
    }

    /**
     * Every actor flagged 16384 explodes and is removed; a kind-35 one adds two more explosions
     * scattered up to 8 pixels sideways and 7 up or down.
     */
    private static void pulseExplosions() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].hasFlag(16384)) {
                Actor.spawnWithAngle(34, spriteCount, 4096, sprites[i].offsetX, sprites[i].offsetY, 2, -1706);
                if (sprites[i].frameIndex == 35) {
                    Actor.spawnWithAngle(34, spriteCount, 4096, sprites[i].offsetX + (8 - GameUtils.randomBelow(16) << 8), sprites[i].offsetY + (GameUtils.randomBelow(8) << 8), 2, -1706);
                    Actor.spawnWithAngle(34, spriteCount, 4096, sprites[i].offsetX + (8 - GameUtils.randomBelow(16) << 8), sprites[i].offsetY - (GameUtils.randomBelow(8) << 8), 2, -1706);
                }
                sprites[i].reset();
            }
        }
    }

    /**
     * Also true when there are no colored tiles at all.
     */
    private static boolean tilesClear() {
        GameObject li = null;
        for (int i = 0; i < tileCount; i++) {
            if ((li = tiles[i]).frameIndex >= 200 && li.state != 4) return false;
        }
        return true;
    }

    private static void playIntro() {
        // Converts the source tile's pixel position to 8.8 fixed point and adds 2304, 9 pixels, on
        // each axis.
        EffectSystem.spawnEffectWithParam(51, 1, (sourceTile.offsetX << 8) + 2304, (sourceTile.offsetY << 8) + 2304, 0);
    }

    /**
     * Kind-12 actors are ignored, so only the head marker may remain for the board to count as
     * clear.
     */
    private static boolean spritesClear() {
        Actor li = null;
        for (int i = 0; i < spriteCount; i++) {
            if ((li = sprites[i]).hasFlag(1) && li.frameIndex != 12) return false;
        }
        return true;
    }

    /**
     * Any actor with bit 1 or bit 0x1000 in originY, or of kind 36 to 50, keeps the wave active.
     */
    private static boolean threatsCleared() {
        Actor li = null;
        for (int i = 0; i < spriteCount; i++) {
            if (((li = sprites[i]).originY & 1) != 0) return false;
            if (li.frameIndex >= 36 && li.frameIndex < 51) return false;
            if ((li.originY & 0x1000) != 0) return false;
        }
        return true;
    }

    private static boolean noFallingItems() {
        for (int i = 0; i < spriteCount; i++) if ((sprites[i].originY & 0x1000) != 0) return false;
        return true;
    }

    private static boolean noEnemiesInRange() {
        for (int i = 0; i < spriteCount; i++) if (sprites[i].frameIndex >= 36 && sprites[i].frameIndex < 51) return false;
        return true;
    }

    private static boolean hasFlaggedTarget() {
        for (int i = 0; i < spriteCount; i++) if (sprites[i].frameIndex == 12) return true;
        return false;
    }

    /**
     * The speed holds for 75 frames of state 3.
     */
    public static final void setSpeedOverride(int speed) { speedOverride = speed; speedOverrideTimer = 75; }

    /**
     * nextState 127 takes effect on the next update, which also stores the current state in
     * previousState for changeState to return to; i is a Menu screen id.
     */
    public static final void queueState(int i) { nextState = 127; Menu.open(i); }

    /**
     * Opens screen 9 with i as its parameter; state 3 uses it for the first-level tutorial screens
     * 184 to 192.
     */
    public static final void queueStateWithMenu(int i) { nextState = 127; Menu.setMenuParam(i); Menu.open(9); }
}
