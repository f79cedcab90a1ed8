import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A won level's Continue moves on: bonus stage, upgrade shop, map, next level. */
public class WinTest {

    @Test
    public void wonLevelMovesOnThroughBonusStageShopAndMap() throws InterruptedException {
        Emulator.title();
        Emulator.playLevel(2);
        // The level calls this once its targets are cleared and its chain is gone.
        LevelScene.changeState(2);
        Emulator.waitFor(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertEquals("the bonus stage of level 2", 1, LevelScene.levelMode);
        Emulator.press(Emulator.FIRE);
        // The bonus stage calls this once its enemies are gone.
        Emulator.tickUntil(() -> LevelScene.currentState == 3, 5);
        LevelScene.changeState(0);
        Emulator.waitFor(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(12);
        assertEquals(2, LevelScene.levelMode);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameFlow.currentState == 8, 30);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertEquals(3, LevelScene.levelIndex);
        assertEquals(3, LevelScene.levelIndexCurrent);
    }
}
