import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, Practice: a level up to the furthest reached is chosen and played without saving. */
public class PracticeTest {

    @Test
    public void practicePlaysTheChosenLevel() throws InterruptedException {
        Emulator.title();
        LevelScene.levelIndex = 3;
        Emulator.mainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The choice starts at the furthest level and stops there.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertTrue(LevelScene.practiceMode);
        assertEquals(2, LevelScene.levelCounter);
        assertEquals(2, LevelScene.levelIndexCurrent);
        assertEquals(3, LevelScene.levelIndex);
    }
}
