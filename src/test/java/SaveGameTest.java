/*
 * Round-trips the saved fields through GameUtils: setFields gives each field a value, saveGame
 * stores them, and assertFields checks them after loadGame. loadGame(false) restores progress but
 * leaves the bests at 0 and vibration as it was. loadGame(true), run in GameFlow state 1, also
 * restores the bests and vibration. A save made in practice mode is not kept, and deleteSaveData
 * clears both the store and the fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved game in MicroEmulator's record store: GameUtils.saveGame, loadGame, deleteSaveData. */
public class SaveGameTest {

    @BeforeClass
    public static void boot() throws InterruptedException {
        Emulator.title();
    }

    /**
     * Each field gets base plus its own offset from 0 to 11, so a value read into the wrong field
     * fails; with base 10, score is 18 and bestStage is 21.
     */
    private static void setFields(int base, boolean vibration) {
        LevelScene.levelCounter = base;
        LevelScene.levelIndex = base + 1;
        LevelScene.stateFlag = 2;
        LevelScene.player.bonusCount = base + 2;
        LevelScene.player.aimLineLevel = base + 3;
        LevelScene.player.powerLevel = base + 4;
        LevelScene.player.magnetLevel = base + 5;
        LevelScene.player.brakeLevel = base + 6;
        LevelScene.player.chargeMaxLevel = base + 7;
        LevelScene.score = base + 8;
        LevelScene.bestScore = base + 9;
        LevelScene.bestLevel = base + 10;
        LevelScene.bestStage = base + 11;
        GameUtils.vibrationEnabled = vibration;
    }

    /**
     * With bests false the three best fields must read 0, which the caller sets before loading.
     */
    private static void assertFields(int base, boolean bests) {
        assertEquals(base, LevelScene.levelCounter);
        assertEquals(base + 1, LevelScene.levelIndex);
        assertEquals(2, LevelScene.stateFlag);
        assertEquals(base + 2, LevelScene.player.bonusCount);
        assertEquals(base + 3, LevelScene.player.aimLineLevel);
        assertEquals(base + 4, LevelScene.player.powerLevel);
        assertEquals(base + 5, LevelScene.player.magnetLevel);
        assertEquals(base + 6, LevelScene.player.brakeLevel);
        assertEquals(base + 7, LevelScene.player.chargeMaxLevel);
        assertEquals(base + 8, LevelScene.score);
        assertEquals(bests ? base + 9 : 0, LevelScene.bestScore);
        assertEquals(bests ? base + 10 : 0, LevelScene.bestLevel);
        assertEquals(bests ? base + 11 : 0, LevelScene.bestStage);
    }

    @Test
    public void savedFieldsComeBackVibrationOnlyInStateOneBestsOnlyWithGameOver() {
        LevelScene.practiceMode = false;
        setFields(10, false);
        GameUtils.saveGame();
        assertTrue(GameUtils.hasSaveData());

        setFields(0, true);
        LevelScene.bestScore = LevelScene.bestLevel = LevelScene.bestStage = 0;
        GameUtils.loadGame(false);
        assertFields(10, false);
        assertTrue("vibration is read only while loading at start", GameUtils.vibrationEnabled);

        // Restored afterwards so that forcing state 1 for this load does not carry into later
        // tests.
        byte state = GameFlow.currentState;
        GameFlow.currentState = 1;
        GameUtils.loadGame(true);
        GameFlow.currentState = state;
        assertFields(10, true);
        assertFalse(GameUtils.vibrationEnabled);
    }

    @Test
    public void practiceNeitherSavesNorKeepsTheStage() {
        LevelScene.practiceMode = false;
        setFields(20, true);
        GameUtils.saveGame();
        LevelScene.practiceMode = true;
        LevelScene.score = 5;
        GameUtils.saveGame();
        GameUtils.loadGame(false);
        // 28 is base 20 plus 8 from the first save, so the practice save of score 5 was dropped.
        assertEquals(28, LevelScene.score);
        assertEquals(0, LevelScene.stateFlag);
        LevelScene.practiceMode = false;
    }

    @Test
    public void deleteClearsTheStoreAndTheFields() {
        LevelScene.practiceMode = false;
        setFields(30, true);
        GameUtils.saveGame();
        GameUtils.deleteSaveData();
        assertFalse(GameUtils.hasSaveData());
        assertEquals(0, LevelScene.levelIndex);
        assertEquals(0, LevelScene.player.chargeMaxLevel);
        assertEquals(0, LevelScene.bestScore);
        LevelScene.score = 7;
        GameUtils.loadGame(true);
        assertEquals(7, LevelScene.score);
    }
}
