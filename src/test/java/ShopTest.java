/*
 * With 3 coins and stateFlag 2, beginTransition opens the shop. FIRE on the first item buys power
 * levels 1 and 2 and is then refused. After two DOWNs, 1 coin buys a magnet level, and three UPs
 * and FIRE lead on to the map, state 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The upgrade shop between levels: a purchase takes its coins, one beyond them is refused. */
public class ShopTest {

    @Test
    public void buyingRaisesTheUpgradeAndCostsItsCoins() throws InterruptedException {
        Emulator.title();
        LevelScene.stateFlag = 2;
        LevelScene.player.bonusCount = 3;
        GameFlow.beginTransition();
        Emulator.waitFor(12);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, LevelScene.player.powerLevel);
        assertEquals(2, LevelScene.player.bonusCount);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, LevelScene.player.powerLevel);
        assertEquals(0, LevelScene.player.bonusCount);
        Emulator.press(Emulator.FIRE);
        // The coins go from 3 to 2 to 0, which is less than the 3 that the third level costs.
        assertEquals("refused: the third level costs 3 coins", 2, LevelScene.player.powerLevel);
        assertEquals(0, LevelScene.player.bonusCount);

        LevelScene.player.bonusCount = 1;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, LevelScene.player.magnetLevel);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameFlow.currentState == 8, 30);
    }
}
