/**
 * Holds a frame index, an origin and an offset with an attached Sprite. setBounds writes all five
 * numbers, and reset zeroes them and passes the sprite to Sprite.release. originY doubles as a bit
 * set through setFlag, clearFlag and hasFlag, so flag bits share the value with the y coordinate.
 */
public abstract class SpriteAnchor {

    public int frameIndex = -1;
    public int originX = 0;
    public int originY = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public Sprite sprite = null;

    public final void setBounds(int frame, int x, int y, int ox, int oy) {
        frameIndex = frame;
        originX = x;
        originY = y;
        offsetX = ox;
        offsetY = oy;
    }

    public void reset() {
        frameIndex = -1;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        Sprite.release(sprite);
    }

    public static void yieldThread() {
        Thread.yield();
    }

    public final void setFlag(int mask) {
        originY |= mask;
    }

    public final void clearFlag(int mask) {
        originY &= ~mask;
    }

    public final boolean hasFlag(int mask) {
        return (originY & mask) != 0;
    }
}
