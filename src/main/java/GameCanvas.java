import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the frame loop. Each tick runs update, input and paint of GameFlow
 * (mode 2) or of LevelScene (mode 3) into an off-screen buffer, which paint() then shows, so a
 * frame that draws nothing keeps the previous picture. Keys arrive as bits in keyState.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Geometry in pixels, and the same sizes in 8-bit fixed point for actor positions.
    public static final int width = 240;
    public static final int height = 320;
    public static final int screenWidth = width;
    public static final int screenHeight = height;
    public static final int centerX = screenWidth / 2;
    public static final int centerY = screenHeight / 2;
    public static final int canvasWidth = width << 8;
    public static final int canvasHeight = height << 8;
    public static final int worldWidth = screenWidth << 8;
    public static final int playWidth = width;
    public static final int playHeight = height;
    public static final int marginX = 16;
    public static final int marginY = 16;
    public static final int textWidth = 160;

    /**
     * Bits: 1 fire, 2 up, 4 right, 8 down, 16 left, 32 any other key, 0x400 '*', 0x800 '#',
     * 0x1000 left soft key, 0x2000 right soft key. A bit stays from its press to its release; a
     * key that the game clears while held comes back only on a new press.
     */
    public static short keyState = 0;
    public static int keyLatched = 0;
    public static boolean inputBlocked = true;
    public static boolean keyHeld = false;
    public static boolean keyRepeat = false;
    public static int frameCount = 0;
    public static int frameCounter = 0;
    public static int pendingTrack = -1;

    private static int inputMode = 2;
    private static int released = 0;
    private static boolean repeated = false;

    private final Image buffer = Image.createImage(screenWidth, screenHeight);
    private final Graphics bufferGraphics = buffer.getGraphics();
    private volatile boolean running = true;
    private volatile boolean hidden = false;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public void run() {
        GameFlow.refreshState();
        while (running) {
            long started = System.currentTimeMillis();
            if (!hidden) tick();
            long wait = 66 - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(wait < 1 ? 1 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame. The machine is chosen once from the mode at the start of the tick, so the tick
     * in which GameFlow hands over to LevelScene still paints GameFlow's last loading frame.
     */
    final synchronized void tick() {
        int mode = inputMode;
        inputBlocked = keyLatched == 0;
        keyHeld = keyState != 0 && keyLatched == 0;
        keyRepeat = repeated;
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (mode == 3) {
            LevelScene.update();
            LevelScene.handleInputState();
            LevelScene.paint(bufferGraphics);
        } else {
            GameFlow.update();
            GameFlow.handleInput();
            GameFlow.paint(GameFlow.currentState, bufferGraphics);
        }
        // Once the MIDlet has ended (or the loop is stopped) nothing on screen is repainted.
        if (running) {
            repaint();
            serviceRepaints();
        }
        frameCount++;
        frameCounter++;
        keyState &= ~released;
        released = 0;
        keyLatched = 0;
        repeated = false;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -5: case KEY_NUM5: return 1;
            case -1: case KEY_NUM2: return 2;
            case -4: case KEY_NUM6: return 4;
            case -2: case KEY_NUM8: return 8;
            case -3: case KEY_NUM4: return 16;
            case KEY_STAR: return 0x400;
            case KEY_POUND: return 0x800;
            case -6: return 0x1000;
            case -7: return 0x2000;
        }
        try {
            switch (getGameAction(keyCode)) {
                case FIRE: return 1;
                case UP: return 2;
                case RIGHT: return 4;
                case DOWN: return 8;
                case LEFT: return 16;
            }
        } catch (Exception e) {
        }
        return 32;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keyState |= bit;
        keyLatched |= bit;
        released &= ~bit;
    }

    protected void keyReleased(int keyCode) {
        released |= keyBit(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        repeated = true;
    }

    protected void hideNotify() {
        hidden = true;
        if (GameUtils.isMusicTrack(GameUtils.currentTrack)) pendingTrack = GameUtils.currentTrack;
        GameUtils.stopAudio();
    }

    protected void showNotify() {
        setFullScreenMode(true);
        hidden = false;
        resumeMusic();
    }

    /** Restarts the music stopped by a pause or by hideNotify, when music is on. */
    public static final void resumeMusic() {
        if (pendingTrack >= 0 && GameUtils.musicEnabled) {
            GameUtils.playTrack(pendingTrack);
        }
        pendingTrack = -1;
    }

    public static final void setInputMode(int mode) {
        inputMode = mode;
    }

    public static final int getInputMode() {
        return inputMode;
    }

    /** Resets the clip to the screen after Sprite.paint left it on one part; keeps translation. */
    public static final void beginFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    public static final void freeMemory() {
        System.gc();
    }
}
