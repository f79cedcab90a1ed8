/*
 * Saves at level 4, then picks New game with DOWN and FIRE. Once state 7 shows, it checks title
 * text 322, scroll text 332, that no save remains and that levelIndex is -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Main menu, New game: the save is dropped and the first chapter's text shows. */
public class NewGameTest {

    @Test
    public void newGameReachesTheChapterText() throws InterruptedException {
        Emulator.title();
        LevelScene.levelIndex = 4;
        GameUtils.saveGame();
        Emulator.mainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameFlow.currentState == 7, 10);
        assertEquals(322, GameFlow.titleTextId);
        assertEquals(332, GameFlow.scrollTextId);
        assertFalse(GameUtils.hasSaveData());
        assertEquals("a new game starts before level 0", -1, LevelScene.levelIndex);
    }
}
