import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: a toggled setting is in effect at once, and vibration is saved for the next start. */
public class OptionsTest {

    @Test
    public void toggledOptionsTakeEffectAndVibrationSurvivesARestart() throws InterruptedException {
        Emulator.title();
        assertFalse(GameUtils.sfxEnabled);
        Emulator.mainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameUtils.sfxEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse(GameUtils.vibrationEnabled);

        // The '#' key toggles vibration back from anywhere it is handled; the title is one.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.tickUntil(() -> GameFlow.currentState == 5, 5);
        Emulator.press(Emulator.POUND);
        Emulator.waitFor(14);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameUtils.vibrationEnabled);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameUtils.vibrationEnabled);
        Emulator.press(Emulator.SOFT_RIGHT);

        // Starting again runs the loading state, which reads the saved setting.
        GameUtils.vibrationEnabled = true;
        GameFlow.pendingState = 1;
        Emulator.waitFor(18);
        assertFalse(GameUtils.vibrationEnabled);
    }
}
