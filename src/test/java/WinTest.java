import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A bomb's blast hits the target tiles in its reach, of any colour; a won level's Continue moves
 * on: bonus stage, upgrade shop, map, next level.
 */
public class WinTest {

    @Test(timeout = 30000)
    public void wonLevelMovesOnThroughBonusStageShopAndMap() throws InterruptedException {
        Emulator.title();
        Emulator.enterLevel(29);
        assertEquals(0, LevelScene.batchCount);
        // A blast that cannot hit a tile would find it again forever, hence the timeout.
        GameObject first = LevelScene.tiles[LevelScene.targetTiles[0]];
        Actor.spawnWithAngle(35, LevelScene.spriteCount, 8192, (first.offsetX << 8) + 2304, (first.offsetY << 8) + 2304, 2, 0);
        Actor.updateAll();
        assertEquals("cleared by the blast", 4, first.state);
        // Each target tile is hit by a ball of its own colour until it is cleared, as sweepRows
        // does, before the first balls roll in; the level's own end check then wins it.
        Actor ball = LevelScene.player.leftSprite;
        for (int i = 0; i < LevelScene.tileCount; i++) {
            GameObject tile = LevelScene.tiles[i];
            for (int hit = 0; hit < 2 && tile.frameIndex >= 200; hit++) {
                ball.frameIndex = tile.frameIndex - 200;
                Actor.attack(ball.originX, i);
                tile.visited = false;
            }
        }
        Emulator.waitFor(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertEquals("the bonus stage of level 29", 1, LevelScene.levelMode);
        assertEquals("its row 6 runs at 135 of 300", 256 * 135 / 300, LevelScene.speedScale);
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
        assertEquals(30, LevelScene.levelIndex);
        assertEquals(30, LevelScene.levelIndexCurrent);
    }
}
