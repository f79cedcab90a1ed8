/*
 * Boots the game and forwards the MIDlet lifecycle to the canvas. The first startApp reads the
 * name and version attributes, makes a new GameCanvas current and starts its loop thread. A later
 * startApp, after a pause, only calls showNotify again. pauseApp hides the canvas, and destroyApp
 * stops its loop and releases audio.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the GameCanvas and runs its frame loop; every player reports to it.
 */
public class Atlantis extends MIDlet implements PlayerListener {

    public static Atlantis sInstance = null;
    public static String sAppName = "";
    public static String sAppVersion = "";

    private GameCanvas canvas = null;

    public Atlantis() {
        sInstance = this;
    }

    protected void startApp() {
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        sAppName = property("MIDlet-Name");
        sAppVersion = property("MIDlet-Version");
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    private String property(String key) {
        String value = getAppProperty(key);
        // A missing attribute becomes an empty string, so sAppName and sAppVersion are never null.
        return value == null ? "" : value;
    }

    protected void pauseApp() {
        if (canvas != null) canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.stop();
        GameUtils.releaseAudio();
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
