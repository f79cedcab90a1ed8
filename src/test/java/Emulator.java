import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, stops the canvas's own frame loop
 * and drives its ticks from the test, so every step is deterministic.
 */
final class Emulator {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = '*', POUND = '#';

    static GameCanvas canvas;

    private Emulator() {
    }

    /** Starts the MIDlet once per JVM; after it the loop is stopped and GameFlow is in state 0. */
    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "target/Atlantis.jad",
                    "--appclassloader", "system", "Atlantis" });
            for (int i = 0; i < 100 && canvas == null; i++) {
                Thread.sleep(50);
                canvas = (GameCanvas) Display.getDisplay(Atlantis.sInstance).getCurrent();
            }
            canvas.stop();
            Thread.sleep(300);
        }
        return canvas;
    }

    /** Starts the MIDlet, answers the sound question with No and ticks until the title shows. */
    static GameCanvas title() throws InterruptedException {
        start();
        waitFor(18);
        press(DOWN);
        press(FIRE);
        tickUntil(() -> GameFlow.currentState == 5 && GameFlow.pendingState == 0, 10);
        return canvas;
    }

    /** From the title, any fresh key opens the main menu. */
    static void mainMenu() {
        press(FIRE);
        waitFor(0);
    }

    /** From the title, loads the given level as the saved game would; returns in play before its balls roll in. */
    static void enterLevel(int level) {
        LevelScene.levelIndex = level;
        GameFlow.beginTransition();
        waitFor(7);
        canvas.keyPressed(FIRE);
        tickUntil(() -> LevelScene.currentState == 3, 5);
        canvas.keyReleased(FIRE);
    }

    /** Enters the given level and ticks into play until its first balls roll in. */
    static void playLevel(int level) {
        enterLevel(level);
        tickUntil(() -> LevelScene.currentState == 3 && LevelScene.batchCount > 0, 100);
    }

    /** True while the given owner's menu shows the given screen on top. */
    static boolean showing(int screenId) {
        return Menu.current >= 0 && Menu.screenIds[Menu.current] == screenId
                && (GameCanvas.getInputMode() == 3 ? LevelScene.currentState : GameFlow.currentState) == 127;
    }

    /** Ticks until the menu shows the screen. */
    static void waitFor(int screenId) {
        tickUntil(() -> showing(screenId), 300);
    }

    static void tick(int count) {
        for (int i = 0; i < count; i++) canvas.tick();
    }

    /** Ticks until the condition holds; fails after max ticks. */
    static void tickUntil(BooleanSupplier condition, int max) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) return;
            canvas.tick();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in " + max + " ticks");
    }

    /** A key pressed for one tick and released in the next. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.tick();
        canvas.keyReleased(keyCode);
        canvas.tick();
    }
}
