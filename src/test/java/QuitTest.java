/*
 * From the title, SOFT_RIGHT asks to quit. DOWN then FIRE leaves the MIDlet current in state 5.
 * FIRE on the first item ends it, so after 500 ms MIDletBridge no longer returns
 * Atlantis.sInstance.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's Exit soft key asks, and Yes ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMidlet() throws InterruptedException {
        Emulator.title();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(15);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(() -> GameFlow.currentState == 5, 5);
        assertSame(Atlantis.sInstance, MIDletBridge.getCurrentMIDlet());

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(15);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertNotSame(Atlantis.sInstance, MIDletBridge.getCurrentMIDlet());
    }
}
