/*
 * Both tests end on the title, GameFlow state 5, through the same Main menu choice, DOWN then
 * FIRE. The first goes from level 2 through the shop to the map in state 8 and opens its menu. The
 * second saves level 110 and continues through the shop to chapter text 341 in state 7. It then
 * reaches state 9 before opening its menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's menu, and the ending after the last level: each offers Main menu back to the title. */
public class MapMenuAndEndingTest {

    @BeforeClass
    public static void boot() throws InterruptedException {
        Emulator.title();
    }

    /** From the shop, Continue: its last item. */
    private static void leaveTheShop() {
        Emulator.waitFor(12);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
    }

    private static void mainMenuBackToTheTitle() {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameFlow.currentState == 5, 30);
    }

    @Test
    public void mapMenuReturnsToTheTitle() {
        LevelScene.levelIndex = 2;
        LevelScene.stateFlag = 2;
        GameFlow.beginTransition();
        leaveTheShop();
        Emulator.tickUntil(() -> GameFlow.currentState == 8, 30);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(22);
        mainMenuBackToTheTitle();
    }

    @Test
    public void savedLastLevelContinuesThroughShopAndChapterToTheEnding() {
        // Cleared so that saveGame writes; SaveGameTest shows a save made in practice mode is not
        // kept.
        LevelScene.practiceMode = false;
        LevelScene.levelIndex = 110;
        LevelScene.stateFlag = 2;
        GameUtils.saveGame();
        Emulator.mainMenu();
        Emulator.press(Emulator.FIRE);
        leaveTheShop();
        Emulator.tickUntil(() -> GameFlow.currentState == 7, 30);
        assertEquals("the last chapter's text", 341, GameFlow.scrollTextId);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameFlow.currentState == 9, 30);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(9);
        mainMenuBackToTheTitle();
    }
}
