import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The MIDlet started headless boots to the title through loading, splash and the sound question;
 * the title music stopped while the game is hidden plays again when it shows.
 */
public class BootTest {

    @Test
    public void bootsThroughLoadingSplashAndSoundQuestionToTheTitleWhoseMusicResumes() throws InterruptedException {
        Emulator.start();
        List<Integer> states = new ArrayList<>();
        states.add(1);
        for (int i = 0; i < 300 && GameFlow.currentState != 5; i++) {
            if (Emulator.showing(18)) {
                Emulator.press(Emulator.FIRE);
            } else {
                Emulator.tick(1);
            }
            if (GameFlow.currentState > 1 && GameFlow.currentState != states.get(states.size() - 1)) states.add((int) GameFlow.currentState);
        }
        assertArrayEquals(new Object[] { 1, 3, 4, 127, 4, 5 }, states.toArray());
        assertEquals(4, GameFlow.previousState);
        assertEquals("the title's right soft key is Exit", 183, Menu.softLabel);

        assertEquals(0, GameUtils.currentTrack);
        Emulator.canvas.hideNotify();
        assertEquals(Player.REALIZED, GameUtils.currentPlayer.getState());
        Emulator.canvas.showNotify();
        assertEquals(Player.STARTED, GameUtils.currentPlayer.getState());
    }
}
