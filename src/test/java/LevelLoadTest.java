/*
 * Starts level 0 from the title through GameFlow.beginTransition and waits for input mode 3. It
 * then checks that loading reached step 6, that the source, exit and rail frames fall in their
 * ranges, and that there are target tiles. Next it closes the first hint with FIRE and waits for a
 * batch of balls. Finally it checks that the ball with frame 12 moves and that RIGHT moves the
 * ship right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameFlow loads level 0 and LevelScene starts play: source, exit, rail, targets and rolling balls. */
public class LevelLoadTest {

    @Test
    public void levelZeroLoadsAndItsBallsRoll() throws InterruptedException {
        Emulator.title();
        LevelScene.levelIndex = 0;
        GameFlow.beginTransition();
        Emulator.tickUntil(() -> GameCanvas.getInputMode() == 3, 50);
        assertEquals(6, LevelScene.loadStep);
        assertEquals(6, GameFlow.currentState);
        assertTrue(LevelScene.sourceTile.frameIndex >= 160 && LevelScene.sourceTile.frameIndex <= 163);
        assertTrue(LevelScene.exitSprite.frameIndex >= 164 && LevelScene.exitSprite.frameIndex <= 167);
        assertTrue(LevelScene.player.segment.frameIndex >= 168 && LevelScene.player.segment.frameIndex <= 174);
        assertTrue("target tiles", LevelScene.targetTileCount > 0);

        // Level 0 teaches: its first hint opens over play and closes with OK.
        Emulator.waitFor(9);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> LevelScene.batchCount > 0, 50);
        int front = 0;
        while (LevelScene.sprites[front].frameIndex != 12) front++;
        Actor head = LevelScene.sprites[front];
        int x = head.offsetX, y = head.offsetY;
        Emulator.tick(5);
        assertEquals(3, LevelScene.currentState);
        // Packs a position as x * 100000 + y so that a move on either axis changes it; (10, 20)
        // gives 1000020.
        assertNotEquals("the chain rolls along the track", x * 100000L + y, head.offsetX * 100000L + head.offsetY);
        int shipX = LevelScene.player.offsetX;
        Emulator.canvas.keyPressed(Emulator.RIGHT);
        Emulator.tick(5);
        assertTrue("the ship rides its rail", LevelScene.player.offsetX > shipX);
    }
}
