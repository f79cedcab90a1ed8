/*
 * Checks that Continue on the main menu loads the saved level, not the one in memory, as a normal
 * game rather than practice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Main menu, Continue: the saved level loads. */
public class ContinueTest {

    @Test
    public void continueLoadsTheSavedLevel() throws InterruptedException {
        Emulator.title();
        LevelScene.levelIndex = 3;
        GameUtils.saveGame();
        // With save data present the cursor starts on Continue, so one FIRE picks it.
        LevelScene.levelIndex = 0;
        Emulator.mainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(7);
        assertEquals(3, LevelScene.levelIndex);
        assertEquals(3, LevelScene.levelIndexCurrent);
        assertFalse(LevelScene.practiceMode);
    }
}
