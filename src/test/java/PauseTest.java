/*
 * In level 1, SOFT_RIGHT opens the pause menu and FIRE takes its first item, leaving play state 3
 * with soft label 175. Opening it again and taking the second item reloads level 1 with no batch
 * rolled in.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu in play: Resume returns to play, Restart level reloads it. */
public class PauseTest {

    @Test
    public void pauseThenResumeReturnsToPlayAndRestartReloads() throws InterruptedException {
        Emulator.title();
        Emulator.playLevel(1);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(3);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertEquals(3, LevelScene.currentState);
        assertEquals(175, Menu.softLabel);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameCanvas.getInputMode() == 2 && GameFlow.currentState == 6, 5);
        Emulator.waitFor(7);
        assertEquals(1, LevelScene.levelIndexCurrent);
        assertEquals("the chain of the restarted level is not rolled in yet", 0, LevelScene.batchCount);
    }
}
