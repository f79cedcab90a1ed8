/*
 * Keeps a fixed pool of 128 short-lived visual effects in parallel static arrays, one slot per
 * effect, with -1 in effectTypes marking a free slot. spawnByType expands a requested type into
 * one or more slots, some of them compound bursts, through spawnEffect, which takes a slot from
 * allocSlot and fills every array. updateEffects runs once per frame: it counts delays up, expires
 * or culls slots, turns delayed types 53 and 54 into bursts, and adds acceleration to velocity and
 * velocity to position. renderEffects then draws the live slots of one layer, setting renderSlot
 * so the drawing helpers can vary their shapes per slot. Positions and velocities are stored
 * scaled by 256 and shifted right by 8 to get pixels.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EffectSystem {
    /**
     * Type code per slot, switched on in spawnByType, updateEffects and renderEffects; removeSlot
     * writes -1 to free a slot.
     */
    public static byte[]  effectTypes = new byte[128];
    /**
     * Picks which renderEffects call draws the slot. Layer 0 slots are exempt from off-screen
     * culling and are never chosen for eviction by allocSlot.
     */
    public static byte[]  layers      = new byte[128];
    /**
     * Lifetime in frames; updateEffects frees the slot once its age reaches this.
     */
    public static short[] durations   = new short[128];
    /**
     * Frames since spawn. A negative age is a delay: updateEffects only counts it up toward zero
     * without moving the slot, and renderEffects skips it.
     */
    public static short[] ages        = new short[128];
    /**
     * Position scaled by 256; shifting right by 8 gives pixels.
     */
    public static int[]   posX        = new int[128];
    public static int[]   posY        = new int[128];
    /**
     * Per-frame velocity in the same scaled units, added to the position each update.
     */
    public static int[]   velX        = new int[128];
    public static int[]   velY        = new int[128];
    /**
     * Per-frame change added to velocity before the position moves.
     */
    public static int[]   accelX      = new int[128];
    public static int[]   accelY      = new int[128];
    /**
     * Per-type payload rather than always colours: blend endpoints for types 12, 21 and 33, a
     * colour for 27, angle and colour for 18, inner-disc offsets for 24, and values handed to the
     * GameUtils text routines for types 38 to 41.
     */
    public static int[]   colorFrom   = new int[128];
    public static int[]   colorTo     = new int[128];
    /**
     * Incremented once per updateEffects call. Type 70 spawns only on even counts, and
     * drawSpinningRing uses it to jitter chord spacing.
     */
    public static int      frameCount  = 0;

    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * The left shift followed by an unsigned right shift clears the sign bit, so the result lies
     * in 0 to max-1. A max of 0 makes the modulo throw.
     */
    private static int nextRandom(int max) {
        return (random.nextInt() << 1 >>> 1) % max;
    }

    /**
     * Returns min to max-1; for example, (15, 18) yields 15, 16 or 17.
     */
    private static int nextRandomRange(int min, int max) {
        return min + nextRandom(max - min);
    }

    /**
     * Returns -limit to limit-1; limit 1024 gives -1024 to 1023.
     */
    private static int nextRandomSigned(int limit) {
        return nextRandom(2 * limit) - limit;
    }

    /**
     * The arrays start zero-filled, so until this runs every slot reads as a live type-0 effect
     * rather than a free one.
     */
    public static final void clearAll() {
        for (int i = 0; i < 128; i++) {
            removeSlot(i);
        }
    }

    /**
     * Index of the slot being drawn, set by renderEffects before each draw so the helpers can
     * derive per-slot variation from it.
     */
    public static int  renderSlot = 0;

    /**
     * Only the type is reset; the other arrays keep stale values until spawnEffect overwrites
     * them.
     */
    private static void removeSlot(int slot) {
        effectTypes[slot] = -1;
    }

    /**
     * Returns the first free slot. When none is free, evicts the oldest live slot on a nonzero
     * layer, and falls back to slot 127 when every slot is on layer 0. Only a strictly greater age
     * replaces the candidate, so ties keep the lowest index. Example: all slots full, slot 5 on
     * layer 1 at age 12 and slot 9 on layer 1 at age 30, the rest on layer 0, gives slot 9.
     */
    private static int allocSlot() {
        int oldestAlive = -1;
        for (int i = 0; i < 128; i++) {
            if (effectTypes[i] < 0) {
                return i;
            }
            if (layers[i] != 0) {
                if (oldestAlive == -1) {
                    oldestAlive = i;
                } else if (ages[i] > ages[oldestAlive]) {
                    oldestAlive = i;
                }
            }
        }
        int slot = (oldestAlive != -1) ? oldestAlive : 127;
        removeSlot(slot);
        return slot;
    }

    private static int spawnEffectDefault(int type, int layer, int duration, int x, int y, int vx, int vy,
            int ax, int ay) {
        return spawnEffect(type, layer, duration, x, y, vx, vy, ax, ay, 0, 0);
    }

    /**
     * Type and layer are narrowed to byte and duration to short. Returns the slot so callers can
     * shift its starting age.
     */
    private static int spawnEffect(int type, int layer, int duration, int x, int y, int vx, int vy, int ax,
            int ay, int from, int to) {
        int s = allocSlot();
        effectTypes[s] = (byte) type;
        layers[s] = (byte) layer;
        durations[s] = (short) duration;
        ages[s] = 0;
        posX[s] = x;
        posY[s] = y;
        velX[s] = vx;
        velY[s] = vy;
        accelX[s] = ax;
        accelY[s] = ay;
        colorFrom[s] = from;
        colorTo[s] = to;
        return s;
    }

    public static final int spawnEffectAt(int type, int layer, int x, int y) {
        return spawnByType(type, layer, x, y, 0, 0, 0);
    }

    public static final int spawnEffectWithParam(int type, int layer, int x, int y, int param) {
        return spawnByType(type, layer, x, y, 0, 0, param);
    }

    /**
     * dx and dy are read only by type 48, and param's meaning depends on the type. Returns the
     * last slot written, or 0 when a branch spawns nothing, such as type 70 on odd frames or type
     * 60 with param 0.
     */
    public static final int spawnByType(int type, int layer, int x, int y, int dx, int dy, int param) {
        int cx = 0;
        int cy = 0;
        int slot = 0;
        switch (type) {
            case 46: {
                // param selects one of pickColor's colour pairs. Shade 1 is the blend start and
                // shade 0 its end.
                int from = pickColor(param, 1);
                int to = pickColor(param, 0);
                int count1 = 3;
                for (int i = 0; i < count1; i++) {
                    // Offsets reach about ±4 pixels (1024/256) and are reused as velocity, so the
                    // particles fly outward from x,y.
                    cx = nextRandomSigned(1024);
                    cy = nextRandomSigned(1024);
                    int life = nextRandomRange(15, 18);
                    slot = spawnEffect(33, layer, life, x + cx, y + cy, cx, cy, 0, 0, from, to);
                    // Starting ten frames in leaves a visible life of 5 to 7 frames for durations
                    // 15 to 17.
                    ages[slot] = (short) (ages[slot] + 10);
                }
                int count2 = 2;
                for (int j = 0; j < count2; j++) {
                    cx = nextRandomSigned(1792);
                    // Negating keeps each spark at or above the centre line, moving upward, while
                    // ay 128 pulls it back down over time.
                    cy = -nextRandom(1792);
                    int life = nextRandomRange(4, 8);
                    spawnEffect(27, layer, life, x + cx, y + cy, cx, cy, 0, 128, from, 0);
                }
                // The returned slot is this 4-frame type 21 marker at the centre.
                slot = spawnEffect(21, layer, 4, x, y, 0, 0, 0, 0, from, 16777215);
                return slot;
            }
            case 47: {
                int count = 1;
                for (int i = 0; i < count; i++) {
                    cx = nextRandomSigned(2048);
                    cy = nextRandomSigned(2048);
                    slot = spawnEffectDefault(14, layer, 5, x + cx, y + cy, 0, 0, 0, 0);
                }
                return slot;
            }
            case 48: {
                // Lays crosses along the segment from x,y to x+dx,y+dy. length >> 8 is in pixels,
                // and one cross is placed per 6 pixels, so a 60-pixel span gives 10. Spans under 6
                // pixels spawn nothing and return 0.
                int length = GameUtils.approxHypot(dx, dy);
                int count = (length >> 8) / 6;
                for (int i = 0; i < count; i++) {
                    // The offset steps around a circle in 50-degree increments, and half of it
                    // becomes the cross's outward drift.
                    cx = 4 * GameUtils.cosDeg(i * 50);
                    cy = 4 * GameUtils.sinDeg(i * 50);
                    slot = spawnEffectDefault(14, layer, 5, x + i * dx / count + cx, y + i * dy / count + cy,
                            cx / 2, cy / 2, 0, 0);
                }
                // Half as many glow particles, spread over the same segment by count2. When count
                // is 1, count2 is 0 and this loop is skipped.
                int count2 = count / 2;
                for (int i = 0; i < count2; i++) {
                    cx = nextRandomSigned(512);
                    cy = nextRandomSigned(512);
                    slot = spawnEffect(33, layer, 10, x + i * dx / count2 + cx, y + i * dy / count2 + cy,
                            cx / 2, cy / 2, 0, 0, 16777011, 16777088);
                    // Starting at age 6 leaves 4 of the 10 frames.
                    ages[slot] = (short) (ages[slot] + 6);
                }
                return slot;
            }
            case 49: {
                // Keeps x at least 7680 scaled units (30 pixels) from both world edges. If
                // worldWidth is under 15360, the second clamp wins and can push x below 7680.
                if (x - 7680 < 0) {
                    x = 7680;
                }
                if (x + 7680 > GameCanvas.worldWidth) {
                    x = GameCanvas.worldWidth - 7680;
                }
                // The text rises one pixel per frame from 17 pixels (4352/256) above the point,
                // and colorFrom carries param for drawing.
                slot = spawnEffect(38, layer, 15, x, y - 4352, 0, -256, 0, 0, param, 0);
                return slot;
            }
            case 50: {
                if (x - 7680 < 0) {
                    x = 7680;
                }
                if (x + 7680 > GameCanvas.worldWidth) {
                    x = GameCanvas.worldWidth - 7680;
                }
                // Same as type 49, but starting 34 pixels (8704/256) above the point.
                slot = spawnEffect(39, layer, 15, x, y - 8704, 0, -256, 0, 0, param, 0);
                return slot;
            }
            case 51: {
                // Seven type-24 discs, each paired with a rising particle, then a ring of twelve
                // particles fanning out.
                int count = 7;
                for (int i = 0; i < count; i++) {
                    cx = nextRandomSigned(5120);
                    cy = nextRandomSigned(5120);
                    // The disc's two payload fields receive the offset in pixels (cx >> 8), which
                    // renderEffects divides by age+4 to place the inner discs.
                    spawnEffect(24, layer, 4, x + (cx >> 1), y + (cy >> 1), 0, -512, 0, 0, cx >> 8, cy >> 8);
                    int vx = nextRandomSigned(1280) / 2;
                    int vy = nextRandomSigned(1280) / 2;
                    // Life is 8 to 18 frames in steps of 2.
                    int life = nextRandomRange(4, 10) * 2;
                    slot = spawnEffect(33, layer, life, x + (cx >> 1), y + (cy >> 1), vx / 4, vy / 2, 0,
                            -16, 8947848, 6710886);
                    // A negative age holds later particles back by up to three frames (i/2 for i =
                    // 0..6).
                    ages[slot] = (short) (ages[slot] - i / 2);
                }
                for (int i = 0; i < 12; i++) {
                    // Twelve 30-degree steps around the circle. Each particle starts at twice its
                    // offset, and the opposing acceleration removes a sixteenth of its starting
                    // velocity each frame.
                    int cx2 = 8 * GameUtils.cosDeg(360 * i / 12);
                    int cy2 = 8 * GameUtils.sinDeg(360 * i / 12);
                    slot = spawnEffect(33, layer, 20, x + 2 * cx2, y + 2 * cy2, cx2, cy2, -cx2 / 16,
                            -cy2 / 16, 15574348, 3355443);
                    // Starting at age 10 leaves 10 of the 20 frames.
                    ages[slot] = (short) (ages[slot] + 10);
                }
                return slot;
            }
            case 52: {
                // Same structure as type 51 with half the offset spread, a life of 6 to 13 frames
                // (the *3/2 truncates), and a ring of ten particles.
                int count = 7;
                for (int i = 0; i < count; i++) {
                    cx = nextRandomSigned(2560);
                    cy = nextRandomSigned(2560);
                    spawnEffect(24, layer, 4, x + (cx >> 1), y + (cy >> 1), 0, -512, 0, 0, cx >> 8, cy >> 8);
                    int vx = nextRandomSigned(1280) / 2;
                    int vy = nextRandomSigned(1280) / 2;
                    int life = nextRandomRange(4, 10) * 3 / 2;
                    slot = spawnEffect(33, layer, life, x + (cx >> 1), y + (cy >> 1), vx / 4, vy / 2, 0,
                            -16, 8947848, 6710886);
                    ages[slot] = (short) (ages[slot] - i / 2);
                }
                for (int i = 0; i < 10; i++) {
                    int cx2 = 6 * GameUtils.cosDeg(360 * i / 10);
                    int cy2 = 6 * GameUtils.sinDeg(360 * i / 10);
                    slot = spawnEffect(33, layer, 16, x + 2 * cx2, y + 2 * cy2, cx2, cy2, -cx2 / 16,
                            -cy2 / 16, 15574348, 3355443);
                    // Starting at age 8 leaves 8 of the 16 frames.
                    ages[slot] = (short) (ages[slot] + 8);
                }
                return slot;
            }
            // Delayed bursts. param becomes a negative age, and when updateEffects finds the slot
            // at age 0 it replaces it with burst 51 (for 53) or 52 (for 54). With param 0, the
            // burst fires on the next update.
            case 54:
            case 53: {
                slot = spawnEffectDefault(type, layer, 10, x, y, 0, 0, 0, 0);
                ages[slot] = (short) (ages[slot] - param);
                return slot;
            }
            case 57: {
                if (x - 7680 < 0) {
                    x = 7680;
                }
                if (x + 7680 > GameCanvas.worldWidth) {
                    x = GameCanvas.worldWidth - 7680;
                }
                // Type 40 text holds the fixed value 152 in colorFrom and param in colorTo;
                // renderEffects appends the first as a string and the second as a number.
                slot = spawnEffect(40, layer, 15, x, y - 4352, 0, -256, 0, 0, 152, param);
                return slot;
            }
            case 58: {
                if (x - 7680 < 0) {
                    x = 7680;
                }
                if (x + 7680 > GameCanvas.worldWidth) {
                    x = GameCanvas.worldWidth - 7680;
                }
                // Type 41 appends param as a number, then colorTo (151) as a string.
                slot = spawnEffect(41, layer, 15, x, y - 4352, 0, -256, 0, 0, param, 151);
                return slot;
            }
            case 59: {
                if (x - 7680 < 0) {
                    x = 7680;
                }
                if (x + 7680 > GameCanvas.worldWidth) {
                    x = GameCanvas.worldWidth - 7680;
                }
                // colorTo is 149 when param exceeds 1 and 150 otherwise.
                slot = spawnEffect(41, layer, 15, x, y - 4352, 0, -256, 0, 0, param, (param > 1) ? 149 : 150);
                return slot;
            }
            case 60: {
                // param sets the particle count, so 0 or less spawns none. Each particle gets up
                // to ±2 pixels per frame of random velocity and falls under ay 128.
                int count = param;
                for (int i = 0; i < count; i++) {
                    slot = spawnEffect(12, layer, 6, x, y, nextRandomSigned(512), nextRandomSigned(512), 0, 128,
                            RaceView.lineColors[0], RaceView.lineColors[2]);
                }
                return slot;
            }
            case 61: {
                // A reduced form of type 46: one particle and one spark with no centre marker,
                // returning the spark's slot.
                int from = pickColor(param, 1);
                int to = pickColor(param, 0);
                int count1 = 1;
                for (int i = 0; i < count1; i++) {
                    cx = nextRandomSigned(1024);
                    cy = nextRandomSigned(1024);
                    int life = nextRandomRange(15, 18);
                    slot = spawnEffect(33, layer, life, x + cx, y + cy, cx, cy, 0, 0, from, to);
                    ages[slot] = (short) (ages[slot] + 10);
                }
                int count2 = 1;
                for (int j = 0; j < count2; j++) {
                    cx = nextRandomSigned(1792);
                    cy = -nextRandom(1792);
                    int life = nextRandomRange(4, 8);
                    slot = spawnEffect(27, layer, life, x + cx, y + cy, cx, cy, 0, 128, from, 0);
                }
                return slot;
            }
            case 70: {
                // Spawns only on even frame counts, so calling it every frame emits at half rate.
                // It always uses layer 1, whatever layer is passed.
                if (frameCount % 2 == 0) {
                    int life = nextRandomRange(10, 16);
                    // Drifts up to half a pixel per frame sideways while ay -64 accelerates it
                    // upward.
                    slot = spawnEffect(33, 1, life, x, y, nextRandomSigned(256) / 2, 0, 0, -64, 16777215, 12303291);
                }
                return slot;
            }
            default: {
                // Any other type gets one static 10-frame slot; renderEffects draws nothing for
                // types it does not list.
                return spawnEffectDefault(type, layer, 10, x, y, 0, 0, 0, 0);
            }
        }
    }

    /**
     * For each live slot, in order: a delayed slot ticks toward zero, an expired slot is freed, a
     * slot within the screen plus margins (or on layer 0) advances, and any other slot is culled.
     * Acceleration is added before velocity moves the slot, so vy 0 with ay 128 moves half a pixel
     * in the first frame.
     */
    public static final void updateEffects() {
        for (int i = 0; i < 128; i++) {
            if (effectTypes[i] != -1) {
                if (ages[i] < 0) {
                    ages[i]++;
                } else if (ages[i] >= durations[i]) {
                    removeSlot(i);
                } else if (posX[i] >> 8 >= -GameCanvas.marginX && posX[i] >> 8 <= GameCanvas.screenWidth + GameCanvas.marginX
                        && posY[i] >> 8 >= -GameCanvas.marginY && posY[i] >> 8 <= GameCanvas.screenHeight + GameCanvas.marginY
                        || layers[i] == 0) {
                    switch (effectTypes[i]) {
                        case 54: {
                            if (ages[i] == 0) {
                                // Burst slots allocated at indices above i are stepped later in
                                // this same pass.
                                spawnEffectAt(52, layers[i], posX[i], posY[i]);
                                removeSlot(i);
                            }
                            break;
                        }
                        case 53: {
                            if (ages[i] == 0) {
                                spawnEffectAt(51, layers[i], posX[i], posY[i]);
                                removeSlot(i);
                            }
                            break;
                        }
                    }
                    velX[i] += accelX[i];
                    velY[i] += accelY[i];
                    posX[i] += velX[i];
                    posY[i] += velY[i];
                    ages[i]++;
                } else {
                    removeSlot(i);
                }
            }
        }
        // Counts calls, whether or not any slot is live.
        frameCount++;
    }

    /**
     * Draws only live, undelayed slots on the given layer, after resetting the clip to the full
     * screen. Velocity is converted to pixels for the type 12 trail.
     */
    public static final void renderEffects(Graphics g, int layer) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < 128; i++) {
            if (effectTypes[i] != -1 && layers[i] == layer && ages[i] >= 0) {
                int x = posX[i] >> 8;
                int y = posY[i] >> 8;
                int vx = velX[i] >> 8;
                int vy = velY[i] >> 8;
                renderSlot = i;
                switch (effectTypes[i]) {
                    case 34: {
                        // Type 34 gains segments as it ages, while type 33 below keeps a fixed
                        // count of half its duration.
                        int segments = ages[i] / 2;
                        int color = blendColor(colorFrom[i], colorTo[i], ages[i], durations[i]);
                        drawJaggedLines(g, x, y, ages[i], durations[i], segments, color);
                        break;
                    }
                    case 33: {
                        int segments = durations[i] / 2;
                        int color = blendColor(colorFrom[i], colorTo[i], ages[i], durations[i]);
                        drawJaggedLines(g, x, y, ages[i], durations[i], segments, color);
                        break;
                    }
                    case 12: {
                        int color2 = blendColor(colorFrom[i], colorTo[i], ages[i], durations[i]);
                        drawLineEffect(g, x, y, vx, vy, ages[i], color2);
                        break;
                    }
                    case 14: {
                        // Size rises with age, then falls after half the duration: duration 5
                        // gives sizes 0, 1, 3, 2, 1 for ages 0 to 4.
                        int size = ages[i];
                        if (ages[i] >= durations[i] / 2) {
                            size -= durations[i];
                        }
                        if (size < 0) {
                            size *= -1;
                        }
                        drawCross(g, x, y, size, 16119184);
                        break;
                    }
                    case 27: {
                        // The subtraction binds before the shift, so thickness drops by one every
                        // two frames toward 4; for example, duration 8 at age 2 gives 3 + 4 = 7.
                        int thickness = (durations[i] - ages[i] >> 1) + 4;
                        drawHatch(g, x, y, thickness, colorFrom[i], 16777215);
                        break;
                    }
                    case 38: {
                        GameUtils.drawStringAt(g, colorFrom[i], x, y, 1);
                        break;
                    }
                    case 39: {
                        // The shared GameUtils buffer is reset before each append sequence so text
                        // from the previous slot does not carry over.
                        GameUtils.resetOutBuffer();
                        GameUtils.appendInt(colorFrom[i]);
                        GameUtils.drawText(g, x, y, 1);
                        break;
                    }
                    case 41: {
                        GameUtils.resetOutBuffer();
                        GameUtils.appendInt(colorFrom[i]);
                        GameUtils.appendString(colorTo[i]);
                        GameUtils.drawText(g, x, y, 1);
                        break;
                    }
                    case 40: {
                        GameUtils.resetOutBuffer();
                        GameUtils.appendString(colorFrom[i]);
                        GameUtils.appendInt(colorTo[i]);
                        GameUtils.drawText(g, x, y, 1);
                        break;
                    }
                    case 18: {
                        // Radii grow to 4 pixels per duration frame on one axis and half that on
                        // the other. colorTo is passed as the rotation angle and colorFrom as the
                        // colour.
                        int baseScale = durations[i] * 4;
                        int spread = baseScale / 2;
                        drawSpinningRing(g, x, y, ages[i], durations[i], baseScale, spread, colorTo[i],
                                colorFrom[i]);
                        break;
                    }
                    case 24: {
                        // The outer disc shrinks 2 pixels per frame and ends at 4. Dividing the
                        // stored offsets by age+4 pulls the inner discs back toward centre over
                        // time.
                        int size = 2 * (durations[i] - ages[i]) + 4;
                        drawLayeredOrb(g, x, y, colorFrom[i] / (ages[i] + 4), colorTo[i] / (ages[i] + 4),
                                size, 14902322, 15574348, 16445379);
                        break;
                    }
                    case 21: {
                        // Arms shorten by 4 pixels per frame toward zero. Both colours are fixed
                        // thirds of the blend and do not change with age.
                        int lineLen = (durations[i] - ages[i]) * 4;
                        int lineWidth = lineLen / 2;
                        int c1 = blendColor(colorFrom[i], colorTo[i], 1, 3);
                        int c2 = blendColor(colorFrom[i], colorTo[i], 2, 3);
                        drawPlusMarker(g, x, y, lineLen, lineWidth, c1, c2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws a trail back along the velocity, shortened by age+1; vx 6 at age 2 gives a 2-pixel
     * trail.
     */
    private static void drawLineEffect(Graphics g, int x, int y, int vx, int vy, int age, int color) {
        g.setColor(color);
        g.drawLine(x, y, x - vx / (age + 1), y - vy / (age + 1));
    }

    /**
     * Even slots draw a plus with arms of length size. Odd slots draw an X one pixel smaller, or a
     * 2x2 block when size is 1.
     */
    private static void drawCross(Graphics g, int x, int y, int size, int color) {
        g.setColor(color);
        if (renderSlot % 2 == 0) {
            g.drawLine(x, y - size, x, y + size);
            g.drawLine(x - size, y, x + size, y);
        } else if (size == 1) {
            g.fillRect(x, y, 2, 2);
        } else {
            if (size > 0) {
                size--;
            }
            g.drawLine(x - size, y - size, x + size, y + size);
            g.drawLine(x - size, y + size, x + size, y - size);
        }
    }

    /**
     * Radii ease out as scale*(d² - (d-a)²)/d²; scale 40, d 10, a 5 gives 40*75/100 = 30. Ten
     * chords are drawn, each spanning step1 degrees, which shrinks from 36 toward 0 as age nears
     * duration, and all are rotated by angle. Each chord advances 72 degrees plus a 0-15 jitter
     * driven by frameCount.
     */
    private static void drawSpinningRing(Graphics g, int x, int y, int age, int duration, int scaleA, int scaleB,
            int angle, int color) {
        g.setColor(color);
        int rx = scaleA * duration * duration - scaleA * (duration - age) * (duration - age);
        rx /= duration * duration;
        int ry = scaleB * duration * duration - scaleB * (duration - age) * (duration - age);
        ry /= duration * duration;
        // The start angle derives from the slot and position; % keeps the sign, so it is negative
        // when x+y is negative.
        int t = renderSlot * (x + y) % 360;
        int step1 = 36 * (duration - age) / duration;
        int cosA = GameUtils.cosDeg(angle);
        int sinA = GameUtils.sinDeg(angle);
        for (int i = 0; i < 10; i++) {
            int x1 = rx * GameUtils.sinDeg(t - step1 / 2);
            int y1 = ry * GameUtils.cosDeg(t - step1 / 2);
            int x2 = rx * GameUtils.sinDeg(t + step1 / 2);
            int y2 = ry * GameUtils.cosDeg(t + step1 / 2);
            int rx1 = x1 * cosA - y1 * sinA >> 8 >> 8;
            int ry1 = x1 * sinA + y1 * cosA >> 8 >> 8;
            int rx2 = x2 * cosA - y2 * sinA >> 8 >> 8;
            int ry2 = x2 * sinA + y2 * cosA >> 8 >> 8;
            g.drawLine(x + rx1, y + ry1, x + rx2, y + ry2);
            t += 72 + (renderSlot + t + frameCount) % 16;
        }
    }

    /**
     * color1 draws two parallel lines one pixel either side of each axis at half extent, only when
     * len exceeds 3. color2 then draws the centre lines at full extent on top.
     */
    private static void drawPlusMarker(Graphics g, int x, int y, int len, int width, int color1, int color2) {
        if (len > 3) {
            g.setColor(color1);
            g.drawLine(x - 1, y - (len >> 1), x - 1, y + (len >> 1));
            g.drawLine(x + 1, y - (len >> 1), x + 1, y + (len >> 1));
            g.drawLine(x - (width >> 1), y - 1, x + (width >> 1), y - 1);
            g.drawLine(x - (width >> 1), y + 1, x + (width >> 1), y + 1);
        }
        g.setColor(color2);
        g.drawLine(x, y - len, x, y + len);
        g.drawLine(x - width, y, x + width, y);
    }

    /**
     * Draws three filled discs, each 7/8 the radius of the previous (size 16 gives 16, 14, 13) and
     * shifted again per step. The vertical shift uses shiftY-1, so a zero shift still moves each
     * disc one pixel down.
     */
    private static void drawLayeredOrb(Graphics g, int x, int y, int shiftX, int shiftY, int size, int c1,
            int c2, int c3) {
        g.setColor(c1);
        g.fillArc(x - size, y - size, size * 2, size * 2, 0, 360);
        int s2 = size - size / 8;
        int x2 = x - shiftX;
        int y2 = y - (shiftY - 1);
        g.setColor(c2);
        g.fillArc(x2 - s2, y2 - s2, s2 * 2, s2 * 2, 0, 360);
        int s3 = s2 - s2 / 8;
        int x3 = x2 - shiftX;
        int y3 = y2 - (shiftY - 1);
        g.setColor(c3);
        g.fillArc(x3 - s3, y3 - s3, s3 * 2, s3 * 2, 0, 360);
    }

    /**
     * Shapes are deterministic per slot and position. For non-negative products, skew runs from
     * -size to size-1 and the line count from 1 to size. colorB is chosen when
     * startX*startY*renderSlot is a multiple of 5. Lines stack vertically when skewX is even and
     * horizontally when it is odd.
     */
    private static void drawHatch(Graphics g, int x, int y, int size, int colorA, int colorB) {
        int skewX = x * renderSlot % (2 * size);
        skewX -= size;
        int skewY = y * renderSlot % (2 * size);
        skewY -= size;
        int startX = x - (skewX >> 1);
        int startY = y - (skewY >> 1);
        int spacing = startX * startY * renderSlot % size + 1;
        if (startX * startY * renderSlot % 5 == 0) {
            g.setColor(colorB);
        } else {
            g.setColor(colorA);
        }
        for (int i = 0; i < spacing; i++) {
            if (skewX % 2 == 0) {
                g.drawLine(startX, startY + i, startX + skewX, startY + i + skewY);
            } else {
                g.drawLine(startX + i, startY, startX + i + skewX, startY + skewY);
            }
        }
    }

    /**
     * Draws mirrored vertical strokes at x-i and x+i. Each stroke starts a parabolic i*i/segments
     * below y-segments, and its length tapers with i and with remaining life. A vertical wobble
     * grows with age, is damped by 4 on every third stroke, and each left stroke's wobble feeds
     * the phase of the right one. For segments 8, age 4 and duration 8, stroke 2 has step 0 and
     * length 8.
     */
    private static void drawJaggedLines(Graphics g, int x, int y, int age, int duration, int segments, int color) {
        g.setColor(color);
        int prevDx = 1;
        int amplitude = segments * age / duration;
        int startY2 = y - segments;

        for (int i = 0; i < segments; i++) {
            int step = i * i / segments;
            int scaled = (segments - step) * 2; // taper
            int lineLen = scaled * (duration - age) / duration;

            int dxLeft = amplitude * GameUtils.sinDeg(prevDx * renderSlot + i * 20 + renderSlot * 30) >> 8;
            if (i % 3 == 1) {
                dxLeft /= 4;
            }

            g.drawLine(x - i, startY2 + step - dxLeft, x - i, startY2 + step - dxLeft + lineLen);

            prevDx = -amplitude * GameUtils.cosDeg(dxLeft * renderSlot + i * 30 + renderSlot * 20) >> 8;
            if (i % 3 == 2) {
                prevDx /= 4;
            }
            g.drawLine(x + i, startY2 + step - prevDx, x + i, startY2 + step - prevDx + lineLen);
        }
    }

    /**
     * Indexes 0 to 5 give distinct two-shade pairs. Any other index returns the same value for
     * both shades, so blendColor returns it unchanged.
     */
    private static int pickColor(int colorIndex, int shade) {
        switch (colorIndex) {
            case 0:
                return (shade == 0) ? 15688994 : 16752640;
            case 1:
                return (shade == 0) ? 13438472 : 16728617;
            case 2:
                return (shade == 0) ? 486549 : 116450;
            case 3:
                return (shade == 0) ? 9286401 : 13888512;
            case 4:
                return (shade == 0) ? 15386732 : 16775350;
            case 5:
                return (shade == 0) ? 11337959 : 14634969;
            default:
                return 16777215;
        }
    }

    /**
     * False as soon as any slot holds one of the text types 38 to 41, which types 49, 50, 57, 58
     * and 59 spawn.
     */
    public static final boolean noBeamsActive() {
        for (int i = 0; i < 128; i++) {
            if (effectTypes[i] == 38 || effectTypes[i] == 39 || effectTypes[i] == 40
                    || effectTypes[i] == 41) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal colours or a total of 1 or less return c1 unchanged, which also avoids dividing by
     * zero below.
     */
    private static int blendColor(int c1, int c2, int step, int total) {
        if (c1 == c2 || total <= 1) {
            return c1;
        }
        int r1 = c1 >> 16 & 255;
        int g1 = c1 >> 8 & 255;
        int b1 = c1 >> 0 & 255;
        int r2 = c2 >> 16 & 255;
        int g2 = c2 >> 8 & 255;
        int b2 = c2 >> 0 & 255;
        return mixColor(r1, g1, b1, r2, g2, b2, step, total);
    }

    /**
     * Each channel difference is divided by total before multiplying by step, so truncation shows:
     * 0 to 255 over 4 at step 2 gives 63*2 = 126. Channels stay within 0 to 255 when step lies
     * between 0 and total, so adding the shifted parts matches OR.
     */
    private static int mixColor(int r1, int g1, int b1, int r2, int g2, int b2, int step, int total) {
        int r = r1 + (r2 - r1) / total * step;
        int g = g1 + (g2 - g1) / total * step;
        int b = b1 + (b2 - b1) / total * step;
        return (r << 16) + (g << 8) + (b << 0);
    }
}
