import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lost level offers Retry or Main menu, and Retry reloads it. */
public class LoseTest {

    @Test
    public void lostLevelRetryReloadsIt() throws InterruptedException {
        Emulator.title();
        Emulator.playLevel(1);
        int held = Sprite.activeCount - LevelScene.spriteCount - LevelScene.tileCount;
        // Actor calls this when a ball reaches the exit.
        LevelScene.changeState(1);
        Emulator.waitFor(19);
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
