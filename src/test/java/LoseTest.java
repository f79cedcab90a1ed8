import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level lost by its own exit check offers Retry or Main menu, and Retry reloads it. */
public class LoseTest {

    @Test
    public void lostLevelRetryReloadsIt() throws InterruptedException {
        Emulator.title();
        Emulator.playLevel(1);
        int held = Sprite.activeCount - LevelScene.spriteCount - LevelScene.tileCount;
        // No shots: the chain rolls on until a ball passes the exit, and Actor loses the level.
        Emulator.tickUntil(() -> Emulator.showing(19), 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.tick(3);
        assertTrue("no way back from a lost level", Emulator.showing(19));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertEquals(1, LevelScene.levelIndexCurrent);
        assertEquals(0, LevelScene.batchCount);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> LevelScene.currentState == 3, 5);
        assertEquals("a reload takes back the sprites it gave out", held,
                Sprite.activeCount - LevelScene.spriteCount - LevelScene.tileCount);
    }
}
