import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A lost level offers Retry or Main menu, and Retry reloads it. */
public class LoseTest {

    @Test
    public void lostLevelRetryReloadsIt() throws InterruptedException {
        Emulator.title();
        Emulator.playLevel(1);
        // Actor calls this when a ball reaches the exit.
        LevelScene.changeState(1);
        Emulator.waitFor(19);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.tick(3);
        assertEquals("no way back from a lost level", true, Emulator.showing(19));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertEquals(1, LevelScene.levelIndexCurrent);
        assertEquals(0, LevelScene.batchCount);
    }
}
