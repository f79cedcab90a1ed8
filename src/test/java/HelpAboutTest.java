import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

/** Main menu, Help and About: each opens its page and Back returns; About carries the JAD's name and version. */
public class HelpAboutTest {

    @Test
    public void helpAndAboutOpenTheirPagesAndAboutNamesTheMidlet() throws Exception {
        Emulator.title();
        Emulator.mainMenu();
        // Up wraps from the first item to the last, Title; About and Help stand before it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(31);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(0);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(32);

        Properties jad = new Properties();
        jad.load(Files.newBufferedReader(Paths.get("target/Atlantis.jad")));
        String name = jad.getProperty("MIDlet-Name"), version = jad.getProperty("MIDlet-Version");
        // The game's own glyph encoding, as loadTextData writes both into text 343.
        Method glyph = GameUtils.class.getDeclaredMethod("charToByte", char.class);
        glyph.setAccessible(true);
        // The name is centred in the first 32 columns, the version fills the last 6; blanks are -115.
        int nameStart = 16 - name.length() / 2;
        for (int i = 0; i < 32; i++) {
            boolean inName = i >= nameStart && i < nameStart + name.length();
            assertEquals(inName ? glyph.invoke(null, name.charAt(i - nameStart)) : (byte) -115,
                    GameUtils.textData[GameUtils.textOffsets[343] + i]);
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(i < version.length() ? glyph.invoke(null, version.charAt(i)) : (byte) -115,
                    GameUtils.textData[GameUtils.textOffsets[344] - 6 + i]);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(0);
    }
}
