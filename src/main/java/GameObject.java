/*
 * Manages pooled scene objects kept in LevelScene.tiles, where the first LevelScene.tileCount
 * entries are active and entries past them are spare objects waiting to be filled. spawn fills the
 * spare at a given slot, picks a sprite set, palette and start frame from its frameIndex, and
 * grows the active count; reset takes an object out again by shifting later entries down and
 * parking it just past the active range. Each tick, update advances the sprites listed in
 * LevelScene.targetTiles, runs the countdown toggle of kinds 200 and up and the sine sway of kind
 * 187, then moves LevelScene.tickTotal on, while render paints one object. Objects link through
 * parent and child into chains that sumWeightToRoot, updateOffsets, findRootLabel and totalWeight
 * walk, adding per-kind values from getWeight, and screenPosition turns a kind and a distance into
 * one coordinate along a straight or circular path.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Uses the inherited fields sprite, frameIndex, offsetX, offsetY, originX and originY; instances
 * are refilled by spawn rather than created per spawn.
 */
public final class GameObject extends SpriteAnchor {
    /**
     * Upward link followed by sumWeightToRoot and totalWeight; both walks stop at null or at an
     * object whose frameIndex is -1.
     */
    public GameObject parent;
    /**
     * Downward link followed by findRootLabel, with the same stop rule of null or frameIndex -1.
     */
    public GameObject child;
    /**
     * spawn stores this through a byte cast, so arguments outside -128..127 wrap.
     */
    public byte animFrame;
    /**
     * For kinds 200 and up, a countdown in update ticks; for kind 187, the x offset its sway is
     * centered on.
     */
    public int timer;
    /**
     * update skips the countdown toggle of kinds 200 and up while this is 4.
     */
    public byte state;
    /**
     * Per-kind value from getWeight, set at spawn and summed along parent chains by
     * sumWeightToRoot.
     */
    public int weight;
    /**
     * Sum written by updateOffsets: the weights met walking from LevelScene.sourceTile up toward
     * this object.
     */
    public int offset;
    /**
     * Cleared over the active range by clearVisited; neither spawn nor reset touches it.
     */
    public boolean visited;

    /**
     * Zeroes the same fields Java would default anyway; a new instance stays inert until spawn
     * fills it.
     */
    public GameObject() {
        this.parent = null;
        this.child = null;
        this.animFrame = 0;
        this.timer = 0;
        this.state = 0;
        this.weight = 0;
        this.offset = 0;
        this.visited = false;
    }

    /**
     * Fills the spare object at tiles[slot] and counts it as active. Links, state and frame values
     * are stored as given, timer through a byte cast, and the sprite is chosen by frameIndex band.
     * Since tileCount grows by one whatever slot is, the active range stays contiguous only when
     * slot equals the current tileCount. Example: kind 203 with timer 4 gets sprite set 17 started
     * at frame 3, a timer of 60, and comboCounts[3] raised by one.
     */
    public static final void spawn(int kind, int slot, int flags, int state, int offsetX, int offsetY, GameObject parent, GameObject child, int animFrame, int timer) {
        // The object filled is the pooled one at tiles[slot].
        GameObject obj = LevelScene.tiles[slot];
        // The band tests below read obj.frameIndex after this call, whereas the weight takes kind
        // straight from the argument.
        obj.setBounds(kind, slot, flags, offsetX, offsetY);
        obj.state = (byte) state;
        obj.parent = parent;
        obj.child = child;
        obj.animFrame = (byte) animFrame;
        // The byte cast runs before any scaling, so a timer of 200 is stored as -56, and update
        // never counts down a value that is not above zero.
        obj.timer = (byte) timer;
        // The weight is keyed by the kind.
        obj.weight = getWeight(kind);
        // offset starts at zero; only updateOffsets fills it with a chain sum.
        obj.offset = 0;

        // palette selection by background id
        int palette = LevelScene.backgroundId - 21;
        // Id 22 gives palette 1 and id 24 gives palette 3. Id 25 is forced to 2, and
        // ids of 26 or more are capped at 4 by the next test. Only the upper end is limited, so
        // ids under 21 give a negative palette.
        if (LevelScene.backgroundId == 25)
            palette = 2;
        // With the cap the palette is at most 4, so the second sprite set below receives at most
        // 9.
        if (palette >= 5)
            palette = 4;

        // Kinds 0 to 40 and 80 to 120 share sprite set 0, the upper band reusing the lower frames:
        // kind 101 and kind 21 both start frame 21. Kinds below zero also land here.
        if (obj.frameIndex < 41 || (obj.frameIndex >= 80 && obj.frameIndex < 121)) {
            obj.sprite = Sprite.spawnWithPalette(0, palette);
            obj.sprite.start(obj.frameIndex >= 80 ? obj.frameIndex - 80 : obj.frameIndex);
        } else {
            if ((obj.frameIndex >= 41 && obj.frameIndex < 80) || (obj.frameIndex >= 121 && obj.frameIndex < 160)) {
                // Kinds 41 to 79 and 121 to 159 use sprite set 1 with the palette shifted up by 5,
                // so palette 2 becomes 7; kind 125 starts frame 125 - 80 - 41 = 4, as does kind
                // 45.
                obj.sprite = Sprite.spawnWithPalette(1, palette + 5);
                obj.sprite.start(obj.frameIndex >= 80 ? obj.frameIndex - 80 - 41 : obj.frameIndex - 41);
            } else if (obj.frameIndex < 200) {
                // types 160-199
                obj.sprite = Sprite.spawn(19);
                // Frames count from kind 160, so kind 187 starts frame 27.
                obj.sprite.start(obj.frameIndex - 160);
                // Kind 187 keeps its spawn x in timer, which update uses as the center of its sine
                // sway.
                if (obj.frameIndex == 187) {
                    obj.timer = obj.offsetX;
                }
            } else {
                // types 200 and above
                obj.sprite = Sprite.spawn(17);
                // Frames count from kind 200, so kind 205 starts frame 5.
                obj.sprite.start(obj.frameIndex - 200);
                // timer counts update ticks from here on: a timer argument of 6 gives 90 ticks
                // before update first swaps the animation.
                obj.timer *= 15;
                // One count per spawned object of each kind 200 and up, indexed by kind minus 200;
                // reset leaves this count as it is.
                LevelScene.comboCounts[obj.frameIndex - 200]++;
            }
        }
        GameCanvas.yieldThread();
        // Raised last, once the object is fully filled, so the new entry is counted only when
        // ready.
        LevelScene.tileCount++;
    }

    /**
     * Takes this object out of the active range while keeping the relative order of the others.
     * state, weight, offset and visited keep their old values; spawn overwrites all of them but
     * visited. Example: with A, B, C active and count 3, resetting B leaves A, C, B and count 2,
     * so B sits at tiles[2], the slot a spawn at tiles[tileCount] would fill next.
     */
    public final void reset() {
        super.reset();
        this.parent = null;
        this.child = null;
        this.animFrame = 0;
        this.timer = 0;
        // Remove from the active range by shifting later entries down and parking this object at the end
        int myIndex = indexOf(this);
        // Each later entry moves down one place, closing the gap left by this object.
        for (int i = myIndex; i < LevelScene.tileCount - 1; i++) {
            LevelScene.tiles[i] = LevelScene.tiles[i + 1];
        }
        LevelScene.tileCount--;
        // The removed object goes to the first spare slot, where it stays reachable for reuse.
        LevelScene.tiles[LevelScene.tileCount] = this;
    }

    /**
     * Gives other threads a chance to run; static, so it needs no instance.
     */
    public static final void yieldThread() {
        Thread.yield();
    }

    /**
     * Advances the source tile and every object whose tiles index is in the first targetTileCount
     * entries of targetTiles. LevelScene.tickTotal then moves on once, so every object in one call sees the
     * same phase.
     */
    public static final void update() {
        // The source tile advances on every call, apart from the targetTiles list and without a
        // null check, so it must have a sprite.
        LevelScene.sourceTile.sprite.advance();
        // Targets run in list order; a tiles index listed twice advances twice in one call.
        for (int i = 0; i < LevelScene.targetTileCount; i++) {
            // Each entry of targetTiles is an index into tiles, and only the first targetTileCount
            // entries are read.
            GameObject obj = LevelScene.tiles[LevelScene.targetTiles[i]];

            // Objects without a sprite skip animation but still reach the kind checks below.
            if (obj.sprite != null) {
                obj.sprite.advance();
            }
            // Kinds 200 and up run a two-phase cycle unless their state is 4.
            if (obj.frameIndex >= 200 && obj.state != 4) {
                // A timer of zero or below never ticks, so such an object never switches phase.
                if (obj.timer > 0) {
                    obj.timer--;
                    if (obj.timer == 0) {
                        // Phases alternate on originY: leaving phase 1 restarts frame 19 for 30
                        // ticks and sets originY to 0; leaving phase 0 restarts frame 18 for 90
                        // ticks and sets originY to 1. Both tests read the old originY, so the
                        // flip must stay last or the pairs would swap.
                        obj.timer = obj.originY == 1 ? 30 : 90;
                        int frame = obj.originY == 1 ? 19 : 18;
                        obj.sprite.start(frame);
                        obj.originY = obj.originY == 1 ? 0 : 1;
                    }
                }
                // When the sprite was last started at frame 18 and bit value 8 of its flags is
                // set, it returns to the kind's base frame, kind minus 200, without touching the
                // timer.
                int startFrame = obj.sprite.startFrame;
                if (startFrame == 18 && (obj.sprite.flags & 8) != 0) {
                    obj.sprite.start(obj.frameIndex - 200);
                }
            } else if (obj.frameIndex == 187) {
                // Kind 187 sways around the x kept in timer, the phase moving 6 degrees a tick and
                // so repeating every 60 ticks, with a swing that scales with chargeStep. Example:
                // timer 100, chargeStep 2 and a sinDeg result of 256 give (25600 + 3072) >> 8 =
                // 112.
                int x = (obj.timer << 8) + LevelScene.chargeStep * 6 * GameUtils.sinDeg(LevelScene.tickTotal * 6);
                obj.offsetX = x >> 8;
            }
        }
        LevelScene.tickTotal++;
    }

    /**
     * Draws at the object's offsetX and offsetY; an object with no sprite draws nothing.
     */
    public final void render(Graphics g) {
        if (this.sprite == null) {
            return;
        }
        this.sprite.paint(this.offsetX, this.offsetY, g);
    }

    /**
     * Returns one coordinate, x when axis is 0 and y for any other axis, of a point value units
     * along the path of kind frameIndex. Straight kinds use value linearly; arc kinds turn value
     * into an angle in degrees, 180 at value 0, with a divisor scaled by the arc radius, so the
     * same value turns a smaller angle on a larger arc. For radius 640, value 1005 turns exactly
     * 90 degrees. Unknown kinds fall to one fixed far-off point.
     */
    public static final int screenPosition(int frameIndex, int value, int axis) {
        // Straight paths scale value by 443/256 or 362/256 before halving. Example: case 23 with
        // value 256 gives x = 640 - 221 = 419 and y = 384 + 128 = 512. Cases 26, 39, 106 and 119
        // return the same number for both axes.
        switch (frameIndex) {
            case 21:
                return axis == 0 ? 384 : value;
            case 22:
            case 38:
                return axis == 0 ? value : 384;
            case 23:
                return axis == 0 ? 640 - ((443 * value) >> 8) / 2 : 384 + value / 2;
            case 24:
                return axis == 0 ? 128 + ((443 * value) >> 8) / 2 : 384 + value / 2;
            case 25:
                // Example: value 256 gives (362 * 256) >> 8 = 362, halved to 181, so x = 512 - 181
                // = 331 and y = 256 + 181 = 437.
                return axis == 0 ? 512 - ((362 * value) >> 8) / 2 : 256 + ((362 * value) >> 8) / 2;
            case 26:
                return 256 + ((362 * value) >> 8) / 2;
            case 27:
                return axis == 0 ? 640 - (value / 2) : 128 + ((443 * value) >> 8) / 2;
            case 28:
                return axis == 0 ? 384 + (value / 2) : 128 + ((443 * value) >> 8) / 2;
            case 37:
                return axis == 0 ? 384 : value;
            case 39:
                return 256 + ((362 * value) >> 8) / 2;
            case 40:
                return axis == 0 ? 768 - ((362 * value) >> 8) / 2 : 256 + ((362 * value) >> 8) / 2;
            case 101:
                return axis == 0 ? 384 : 256 - value;
            case 102:
                return axis == 0 ? 256 - value : 384;
            case 103:
                return axis == 0 ? 128 + ((443 * value) >> 8) / 2 : 640 - (value / 2);
            case 104:
                return axis == 0 ? 640 - ((443 * value) >> 8) / 2 : 640 - (value / 2);
            case 105:
                return axis == 0 ? 256 + ((362 * value) >> 8) / 2 : 512 - ((362 * value) >> 8) / 2;
            case 106:
                return 512 - ((362 * value) >> 8) / 2;
            case 107:
                return axis == 0 ? 384 + (value / 2) : 640 - ((443 * value) >> 8) / 2;
            case 108:
                return axis == 0 ? 640 - (value / 2) : 640 - ((443 * value) >> 8) / 2;
            case 117:
                return axis == 0 ? 384 : 1024 - value;
            case 118:
                return axis == 0 ? 1024 - value : 384;
            case 119:
                return 768 - ((362 * value) >> 8) / 2;
            case 120:
                return axis == 0 ? 256 + ((362 * value) >> 8) / 2 : 768 - ((362 * value) >> 8) / 2;
            default:
                break;
        }
        // Integer division truncates toward zero: value 837 turns (837 * 92160) / 1029120 = 74
        // degrees, value 781 turns 69, and a negative value turns back below 180.
        int angle = (value * 360 << 8) / (1608 * 640);
        angle += 180;
        // Radius-640 arcs centered on corners at 0 or 1024; kinds 81 to 84 share the centers of 1
        // to 4 but turn the other way.
        switch (frameIndex) {
            case 1:
                // At value 0 the angle is 180, so case 1 reads cosDeg(270) and sinDeg(270) around
                // the center 1024, 1024; at value 1005 it reads 360 degrees.
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(90 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 + angle)) >> 8);
            case 2:
                return axis == 0 ? ((640 * GameUtils.cosDeg(90 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 3:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 + angle)) >> 8) : ((640 * GameUtils.sinDeg(180 + angle)) >> 8);
            case 4:
                return axis == 0 ? ((640 * GameUtils.cosDeg(0 - angle)) >> 8) : ((640 * GameUtils.sinDeg(0 - angle)) >> 8);
            case 81:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(180 - angle)) >> 8);
            case 82:
                return axis == 0 ? ((640 * GameUtils.cosDeg(0 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(0 + angle)) >> 8);
            case 83:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(270 - angle)) >> 8) : ((640 * GameUtils.sinDeg(270 - angle)) >> 8);
            case 84:
                return axis == 0 ? ((640 * GameUtils.cosDeg(270 + angle)) >> 8) : ((640 * GameUtils.sinDeg(270 + angle)) >> 8);
            default:
                break;
        }
        switch (frameIndex) {
            case 5:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(105 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(105 + angle)) >> 8);
            case 6:
                return axis == 0 ? ((640 * GameUtils.cosDeg(75 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(75 - angle)) >> 8);
            case 7:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(90 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 + angle)) >> 8);
            case 8:
                return axis == 0 ? ((640 * GameUtils.cosDeg(90 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 9:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 + angle)) >> 8) : ((640 * GameUtils.sinDeg(180 + angle)) >> 8);
            case 10:
                return axis == 0 ? ((640 * GameUtils.cosDeg(0 - angle)) >> 8) : ((640 * GameUtils.sinDeg(0 - angle)) >> 8);
            case 11:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(195 + angle)) >> 8) : ((640 * GameUtils.sinDeg(195 + angle)) >> 8);
            case 12:
                return axis == 0 ? ((640 * GameUtils.cosDeg(345 - angle)) >> 8) : ((640 * GameUtils.sinDeg(345 - angle)) >> 8);
            case 85:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(180 - angle)) >> 8);
            case 86:
                return axis == 0 ? ((640 * GameUtils.cosDeg(0 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(0 + angle)) >> 8);
            case 87:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(165 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(165 - angle)) >> 8);
            case 88:
                return axis == 0 ? ((640 * GameUtils.cosDeg(15 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(15 + angle)) >> 8);
            case 89:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(255 - angle)) >> 8) : ((640 * GameUtils.sinDeg(255 - angle)) >> 8);
            case 90:
                return axis == 0 ? ((640 * GameUtils.cosDeg(285 + angle)) >> 8) : ((640 * GameUtils.sinDeg(285 + angle)) >> 8);
            case 91:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(270 - angle)) >> 8) : ((640 * GameUtils.sinDeg(270 - angle)) >> 8);
            case 92:
                return axis == 0 ? ((640 * GameUtils.cosDeg(270 + angle)) >> 8) : ((640 * GameUtils.sinDeg(270 + angle)) >> 8);
            default:
                break;
        }
        switch (frameIndex) {
            case 13:
                // Cases 13 to 20 and 93 to 100 mix radius 640 and 512 on the two axes while
                // keeping the radius-640 angle computed above.
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(110 + angle)) >> 8) : 768 + ((512 * GameUtils.sinDeg(110 + angle)) >> 8);
            case 14:
                return axis == 0 ? ((640 * GameUtils.cosDeg(70 - angle)) >> 8) : 768 + ((512 * GameUtils.sinDeg(70 - angle)) >> 8);
            case 15:
                return axis == 0 ? 768 + ((512 * GameUtils.cosDeg(90 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 + angle)) >> 8);
            case 16:
                return axis == 0 ? ((512 * GameUtils.cosDeg(90 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 17:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 + angle)) >> 8) : ((512 * GameUtils.sinDeg(180 + angle)) >> 8);
            case 18:
                return axis == 0 ? ((640 * GameUtils.cosDeg(0 - angle)) >> 8) : ((512 * GameUtils.sinDeg(0 - angle)) >> 8);
            case 19:
                return axis == 0 ? 768 + ((512 * GameUtils.cosDeg(200 + angle)) >> 8) : ((640 * GameUtils.sinDeg(200 + angle)) >> 8);
            case 20:
                return axis == 0 ? ((512 * GameUtils.cosDeg(340 - angle)) >> 8) : ((640 * GameUtils.sinDeg(340 - angle)) >> 8);
            case 93:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 - angle)) >> 8) : 768 + ((512 * GameUtils.sinDeg(180 - angle)) >> 8);
            case 94:
                return axis == 0 ? ((640 * GameUtils.cosDeg(0 + angle)) >> 8) : 768 + ((512 * GameUtils.sinDeg(0 + angle)) >> 8);
            case 95:
                return axis == 0 ? 768 + ((512 * GameUtils.cosDeg(160 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(160 - angle)) >> 8);
            case 96:
                return axis == 0 ? ((512 * GameUtils.cosDeg(20 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(20 + angle)) >> 8);
            case 97:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(250 - angle)) >> 8) : ((512 * GameUtils.sinDeg(250 - angle)) >> 8);
            case 98:
                return axis == 0 ? ((640 * GameUtils.cosDeg(290 + angle)) >> 8) : ((512 * GameUtils.sinDeg(290 + angle)) >> 8);
            case 99:
                return axis == 0 ? 768 + ((512 * GameUtils.cosDeg(270 - angle)) >> 8) : ((640 * GameUtils.sinDeg(270 - angle)) >> 8);
            case 100:
                return axis == 0 ? ((512 * GameUtils.cosDeg(270 + angle)) >> 8) : ((640 * GameUtils.sinDeg(270 + angle)) >> 8);
            default:
                break;
        }
        switch (frameIndex) {
            case 29:
                // Some centers in this group sit at -256, beyond the 0 edge, and others at 256.
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(170 + angle)) >> 8) : 256 + ((640 * GameUtils.sinDeg(170 + angle)) >> 8);
            case 30:
                return axis == 0 ? -256 + ((640 * GameUtils.cosDeg(10 - angle)) >> 8) : 256 + ((640 * GameUtils.sinDeg(10 - angle)) >> 8);
            case 31:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 + angle)) >> 8) : ((640 * GameUtils.sinDeg(180 + angle)) >> 8);
            case 32:
                return axis == 0 ? -256 + ((640 * GameUtils.cosDeg(0 - angle)) >> 8) : ((640 * GameUtils.sinDeg(0 - angle)) >> 8);
            case 33:
                return axis == 0 ? ((640 * GameUtils.cosDeg(90 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 34:
                return axis == 0 ? 256 + ((640 * GameUtils.cosDeg(90 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(90 + angle)) >> 8);
            case 35:
                return axis == 0 ? ((640 * GameUtils.cosDeg(280 - angle)) >> 8) : -256 + ((640 * GameUtils.sinDeg(280 - angle)) >> 8);
            case 36:
                return axis == 0 ? 256 + ((640 * GameUtils.cosDeg(260 + angle)) >> 8) : -256 + ((640 * GameUtils.sinDeg(260 + angle)) >> 8);
            case 109:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(180 - angle)) >> 8) : 256 + ((640 * GameUtils.sinDeg(180 - angle)) >> 8);
            case 110:
                return axis == 0 ? -256 + ((640 * GameUtils.cosDeg(0 + angle)) >> 8) : 256 + ((640 * GameUtils.sinDeg(0 + angle)) >> 8);
            case 111:
                return axis == 0 ? 1024 + ((640 * GameUtils.cosDeg(190 - angle)) >> 8) : ((640 * GameUtils.sinDeg(190 - angle)) >> 8);
            case 112:
                return axis == 0 ? -256 + ((640 * GameUtils.cosDeg(350 + angle)) >> 8) : ((640 * GameUtils.sinDeg(350 + angle)) >> 8);
            case 113:
                return axis == 0 ? ((640 * GameUtils.cosDeg(80 + angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(80 + angle)) >> 8);
            case 114:
                return axis == 0 ? 256 + ((640 * GameUtils.cosDeg(100 - angle)) >> 8) : 1024 + ((640 * GameUtils.sinDeg(100 - angle)) >> 8);
            case 115:
                return axis == 0 ? ((640 * GameUtils.cosDeg(270 + angle)) >> 8) : -256 + ((640 * GameUtils.sinDeg(270 + angle)) >> 8);
            case 116:
                return axis == 0 ? 256 + ((640 * GameUtils.cosDeg(270 - angle)) >> 8) : -256 + ((640 * GameUtils.sinDeg(270 - angle)) >> 8);
            default:
                break;
        }
        // Radius 2176 turns less per unit: value 1708, the weight of these kinds, turns (1708 *
        // 92160) / 3499008 = 44 degrees.
        angle = (value * 360 << 8) / (1608 * 2176);
        angle += 180;
        switch (frameIndex) {
            case 41:
                return axis == 0 ? 2560 + ((2176 * GameUtils.cosDeg(180 + angle)) >> 8) : ((2176 * GameUtils.sinDeg(180 + angle)) >> 8);
            case 42:
                return axis == 0 ? -1280 + ((2176 * GameUtils.cosDeg(0 - angle)) >> 8) : ((2176 * GameUtils.sinDeg(0 - angle)) >> 8);
            case 43:
                return axis == 0 ? 2560 + ((2176 * GameUtils.cosDeg(135 + angle)) >> 8) : 1792 + ((2176 * GameUtils.sinDeg(135 + angle)) >> 8);
            case 44:
                return axis == 0 ? -1280 + ((2176 * GameUtils.cosDeg(45 - angle)) >> 8) : 1792 + ((2176 * GameUtils.sinDeg(45 - angle)) >> 8);
            case 45:
                return axis == 0 ? ((2176 * GameUtils.cosDeg(90 - angle)) >> 8) : 2560 + ((2176 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 46:
                return axis == 0 ? ((2176 * GameUtils.cosDeg(315 - angle)) >> 8) : -1280 + ((2176 * GameUtils.sinDeg(315 - angle)) >> 8);
            case 47:
                return axis == 0 ? 1792 + ((2176 * GameUtils.cosDeg(90 + angle)) >> 8) : 2560 + ((2176 * GameUtils.sinDeg(90 + angle)) >> 8);
            case 48:
                return axis == 0 ? 1792 + ((2176 * GameUtils.cosDeg(225 + angle)) >> 8) : -1280 + ((2176 * GameUtils.sinDeg(225 + angle)) >> 8);
            default:
                break;
        }
        switch (frameIndex) {
            case 121:
                return axis == 0 ? 2560 + ((2176 * GameUtils.cosDeg(225 - angle)) >> 8) : ((2176 * GameUtils.sinDeg(225 - angle)) >> 8);
            case 122:
                return axis == 0 ? -1280 + ((2176 * GameUtils.cosDeg(315 + angle)) >> 8) : ((2176 * GameUtils.sinDeg(315 + angle)) >> 8);
            case 123:
                return axis == 0 ? 2560 + ((2176 * GameUtils.cosDeg(180 - angle)) >> 8) : 1792 + ((2176 * GameUtils.sinDeg(180 - angle)) >> 8);
            case 124:
                return axis == 0 ? -1280 + ((2176 * GameUtils.cosDeg(0 + angle)) >> 8) : 1792 + ((2176 * GameUtils.sinDeg(0 + angle)) >> 8);
            case 125:
                return axis == 0 ? ((2176 * GameUtils.cosDeg(45 + angle)) >> 8) : 2560 + ((2176 * GameUtils.sinDeg(45 + angle)) >> 8);
            case 126:
                return axis == 0 ? ((2176 * GameUtils.cosDeg(270 + angle)) >> 8) : -1280 + ((2176 * GameUtils.sinDeg(270 + angle)) >> 8);
            case 127:
                return axis == 0 ? 1792 + ((2176 * GameUtils.cosDeg(135 - angle)) >> 8) : 2560 + ((2176 * GameUtils.sinDeg(135 - angle)) >> 8);
            case 128:
                return axis == 0 ? 1792 + ((2176 * GameUtils.cosDeg(270 - angle)) >> 8) : -1280 + ((2176 * GameUtils.sinDeg(270 - angle)) >> 8);
            default:
                break;
        }
        // Radius 3200: value 1395 turns 24 degrees and value 1116 turns 19, the two weights
        // getWeight gives kinds on this radius.
        angle = (value * 360 << 8) / (1608 * 3200);
        angle += 180;
        switch (frameIndex) {
            case 49:
                return axis == 0 ? 3584 + ((3200 * GameUtils.cosDeg(155 + angle)) >> 8) : 1536 + ((3200 * GameUtils.sinDeg(155 + angle)) >> 8);
            case 52:
                return axis == 0 ? 1536 + ((3200 * GameUtils.cosDeg(90 + angle)) >> 8) : 3584 + ((3200 * GameUtils.sinDeg(90 + angle)) >> 8);
            case 53:
                return axis == 0 ? ((3200 * GameUtils.cosDeg(90 - angle)) >> 8) : 3584 + ((3200 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 56:
                return axis == 0 ? -2560 + ((3200 * GameUtils.cosDeg(25 - angle)) >> 8) : 1536 + ((3200 * GameUtils.sinDeg(25 - angle)) >> 8);
            case 57:
                return axis == 0 ? -2560 + ((3200 * GameUtils.cosDeg(0 - angle)) >> 8) : ((3200 * GameUtils.sinDeg(0 - angle)) >> 8);
            case 64:
                return axis == 0 ? 3584 + ((3200 * GameUtils.cosDeg(180 + angle)) >> 8) : ((3200 * GameUtils.sinDeg(180 + angle)) >> 8);
            case 129:
                return axis == 0 ? 3584 + ((3200 * GameUtils.cosDeg(180 - angle)) >> 8) : 1536 + ((3200 * GameUtils.sinDeg(180 - angle)) >> 8);
            case 132:
                return axis == 0 ? 1536 + ((3200 * GameUtils.cosDeg(115 - angle)) >> 8) : 3584 + ((3200 * GameUtils.sinDeg(115 - angle)) >> 8);
            case 133:
                return axis == 0 ? ((3200 * GameUtils.cosDeg(65 + angle)) >> 8) : 3584 + ((3200 * GameUtils.sinDeg(65 + angle)) >> 8);
            case 136:
                return axis == 0 ? -2560 + ((3200 * GameUtils.cosDeg(0 + angle)) >> 8) : 1536 + ((3200 * GameUtils.sinDeg(0 + angle)) >> 8);
            case 137:
                return axis == 0 ? -2560 + ((3200 * GameUtils.cosDeg(335 + angle)) >> 8) : ((3200 * GameUtils.sinDeg(335 + angle)) >> 8);
            case 140:
                return axis == 0 ? ((3200 * GameUtils.cosDeg(270 + angle)) >> 8) : -2560 + ((3200 * GameUtils.sinDeg(270 + angle)) >> 8);
            case 141:
                return axis == 0 ? 1536 + ((3200 * GameUtils.cosDeg(270 - angle)) >> 8) : -2560 + ((3200 * GameUtils.sinDeg(270 - angle)) >> 8);
            case 144:
                return axis == 0 ? 3584 + ((3200 * GameUtils.cosDeg(205 - angle)) >> 8) : ((3200 * GameUtils.sinDeg(205 - angle)) >> 8);
            default:
                break;
        }
        switch (frameIndex) {
            case 50:
                return axis == 0 ? 3328 + ((3200 * GameUtils.cosDeg(135 + angle)) >> 8) : 2560 + ((3200 * GameUtils.sinDeg(135 + angle)) >> 8);
            case 51:
                return axis == 0 ? 2560 + ((3200 * GameUtils.cosDeg(115 + angle)) >> 8) : 3328 + ((3200 * GameUtils.sinDeg(115 + angle)) >> 8);
            case 54:
                return axis == 0 ? -1280 + ((3200 * GameUtils.cosDeg(65 - angle)) >> 8) : 3328 + ((3200 * GameUtils.sinDeg(65 - angle)) >> 8);
            case 55:
                return axis == 0 ? -2048 + ((3200 * GameUtils.cosDeg(45 - angle)) >> 8) : 2560 + ((3200 * GameUtils.sinDeg(45 - angle)) >> 8);
            case 58:
                return axis == 0 ? -2048 + ((3200 * GameUtils.cosDeg(335 - angle)) >> 8) : -1280 + ((3200 * GameUtils.sinDeg(335 - angle)) >> 8);
            case 59:
                return axis == 0 ? -1280 + ((3200 * GameUtils.cosDeg(315 - angle)) >> 8) : -2048 + ((3200 * GameUtils.sinDeg(315 - angle)) >> 8);
            case 60:
                return axis == 0 ? ((3200 * GameUtils.cosDeg(295 - angle)) >> 8) : -2560 + ((3200 * GameUtils.sinDeg(295 - angle)) >> 8);
            case 61:
                return axis == 0 ? 1536 + ((3200 * GameUtils.cosDeg(245 + angle)) >> 8) : -2560 + ((3200 * GameUtils.sinDeg(245 + angle)) >> 8);
            case 62:
                return axis == 0 ? 2560 + ((3200 * GameUtils.cosDeg(225 + angle)) >> 8) : -2048 + ((3200 * GameUtils.sinDeg(225 + angle)) >> 8);
            case 63:
                return axis == 0 ? 3328 + ((3200 * GameUtils.cosDeg(205 + angle)) >> 8) : -1280 + ((3200 * GameUtils.sinDeg(205 + angle)) >> 8);
            case 130:
                return axis == 0 ? 3328 + ((3200 * GameUtils.cosDeg(155 - angle)) >> 8) : 2560 + ((3200 * GameUtils.sinDeg(155 - angle)) >> 8);
            case 131:
                return axis == 0 ? 2560 + ((3200 * GameUtils.cosDeg(135 - angle)) >> 8) : 3328 + ((3200 * GameUtils.sinDeg(135 - angle)) >> 8);
            case 134:
                return axis == 0 ? -1280 + ((3200 * GameUtils.cosDeg(65 + angle)) >> 8) : 3328 + ((3200 * GameUtils.sinDeg(65 + angle)) >> 8);
            case 135:
                return axis == 0 ? -2048 + ((3200 * GameUtils.cosDeg(45 + angle)) >> 8) : 2560 + ((3200 * GameUtils.sinDeg(45 + angle)) >> 8);
            case 138:
                return axis == 0 ? -2048 + ((3200 * GameUtils.cosDeg(335 + angle)) >> 8) : -1280 + ((3200 * GameUtils.sinDeg(335 + angle)) >> 8);
            case 139:
                return axis == 0 ? -1280 + ((3200 * GameUtils.cosDeg(315 + angle)) >> 8) : -2048 + ((3200 * GameUtils.sinDeg(315 + angle)) >> 8);
            case 142:
                return axis == 0 ? 2560 + ((3200 * GameUtils.cosDeg(245 - angle)) >> 8) : -2048 + ((3200 * GameUtils.sinDeg(245 - angle)) >> 8);
            case 143:
                return axis == 0 ? 3328 + ((3200 * GameUtils.cosDeg(225 - angle)) >> 8) : -1280 + ((3200 * GameUtils.sinDeg(225 - angle)) >> 8);
            default:
                break;
        }
        // Kinds 168 to 170 are straight and need no angle: case 169 with value 256 gives x = -241
        // and y = 88, and case 170 gives y = 256 - 88 = 168.
        switch (frameIndex) {
            case 168:
                return axis == 0 ? value : 0;
            case 169:
                return axis == 0 ? (value * -241) >> 8 : (value * 88) >> 8;
            case 170:
                return axis == 0 ? (value * -241) >> 8 : 256 + ((value * -88) >> 8);
            default:
                break;
        }
        // Radius 2995: value 1045, the weight of kinds 171 to 174, turns 19 degrees.
        angle = (value * 360 << 8) / (1608 * 2995);
        angle += 180;
        switch (frameIndex) {
            case 171:
                return axis == 0 ? ((2995 * GameUtils.cosDeg(90 - angle)) >> 8) : 2995 + ((2995 * GameUtils.sinDeg(90 - angle)) >> 8);
            case 172:
                return axis == 0 ? 1024 + ((2995 * GameUtils.cosDeg(250 + angle)) >> 8) : -2995 + 256 + ((2995 * GameUtils.sinDeg(250 + angle)) >> 8);
            case 173:
                return axis == 0 ? ((2995 * GameUtils.cosDeg(270 + angle)) >> 8) : -2995 + 256 + ((2995 * GameUtils.sinDeg(270 + angle)) >> 8);
            case 174:
                return axis == 0 ? 1024 + ((2995 * GameUtils.cosDeg(110 - angle)) >> 8) : 2995 + ((2995 * GameUtils.sinDeg(110 - angle)) >> 8);
        }

        // default
        if (axis == 0) {
            // Kinds with no path get -163840 for x and -204800 otherwise, far outside every path
            // above.
            return -640 << 8;
        } else {
            return -800 << 8;
        }
    }

    /**
     * Per-kind value stored as weight at spawn and summed by totalWeight. For arc kinds it equals
     * the value that turns screenPosition's angle by 90, 74 or 69 degrees on radius 640, 44 on
     * 2176, 24 or 19 on 3200 and 19 on 2995.
     */
    private static int getWeight(int frameIndex) {
        switch (frameIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 81:
            case 82:
            case 83:
            case 84:
                return 1005;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                return 837;

            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
                return 781;

            case 21:
            case 22:
            case 101:
            case 102:
                return 256;

            case 23:
            case 24:
            case 27:
            case 28:
            case 103:
            case 104:
            case 107:
            case 108:
                return 572;

            case 25:
            case 26:
            case 105:
            case 106:
                return 362;

            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
                return 111;

            case 37:
            case 38:
            case 117:
            case 118:
                return 1024;

            case 39:
            case 40:
            case 119:
            case 120:
                return 724;

            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
                return 1708;

            case 49:
            case 52:
            case 53:
            case 56:
            case 57:
            case 60:
            case 61:
            case 64:
            case 129:
            case 132:
            case 133:
            case 136:
            case 137:
            case 140:
            case 141:
            case 144:
                return 1395;

            case 50:
            case 51:
            case 54:
            case 55:
            case 58:
            case 59:
            case 62:
            case 63:
            case 130:
            case 131:
            case 134:
            case 135:
            case 138:
            case 139:
            case 142:
            case 143:
                return 1116;

            case 168:
                return 768;

            case 169:
            case 170:
                return 810;

            case 171:
            case 172:
            case 173:
            case 174:
                return 1045;

            case 183:
            case 184:
            case 185:
            case 186:
                // chargeRate is read when this runs, so the weight stored at spawn keeps the rate
                // of that moment while totalWeight sees the current one: a rate of 3 gives (3 <<
                // 8) / 2 = 384.
                return (LevelScene.chargeRate << 8) / 2;

            // Unlisted kinds, among them 160 to 167, 182, 187 and every kind 200 and up, weigh 0.
            default:
                return 0;
        }
    }

    /**
     * With parentFrame 0 it returns the kind paired with frameIndex, mostly a mirror pair such as
     * 1 and 2, 45 and 47, or 49 and 56; kinds such as 21, 37 and 187 pair with themselves. With
     * any other parentFrame it returns a negative number from -1 to -8 tied to the kind, for
     * example -4 for kind 1 and -7 for kind 45.
     */
    public static final int getOppositeIndex(int frameIndex, int parentFrame) {
        switch (frameIndex) {
            case 1: return parentFrame == 0 ? 2 : -4;
            case 2: return parentFrame == 0 ? 1 : -4;
            case 3: return parentFrame == 0 ? 4 : -4;
            case 4: return parentFrame == 0 ? 3 : -4;

            case 5: return parentFrame == 0 ? 6 : -4;
            case 6: return parentFrame == 0 ? 5 : -4;
            case 7: return parentFrame == 0 ? 8 : -4;
            case 8: return parentFrame == 0 ? 7 : -4;
            case 9: return parentFrame == 0 ? 10 : -4;
            case 10: return parentFrame == 0 ? 9 : -4;
            case 11: return parentFrame == 0 ? 12 : -4;
            case 12: return parentFrame == 0 ? 11 : -4;

            case 13: return parentFrame == 0 ? 14 : -4;
            case 14: return parentFrame == 0 ? 13 : -4;
            case 15: return parentFrame == 0 ? 16 : -3;
            case 16: return parentFrame == 0 ? 15 : -3;
            case 17: return parentFrame == 0 ? 18 : -4;
            case 18: return parentFrame == 0 ? 17 : -4;
            case 19: return parentFrame == 0 ? 20 : -3;
            case 20: return parentFrame == 0 ? 19 : -3;

            // Straight kind 22 pairs across bands with 102, and 38 further down with 118, rather
            // than with a neighbour.
            case 21: return parentFrame == 0 ? 21 : -3;
            case 22: return parentFrame == 0 ? 102 : -1;
            case 23: return parentFrame == 0 ? 24 : -3;
            case 24: return parentFrame == 0 ? 23 : -3;
            case 25: return parentFrame == 0 ? 26 : -3;
            case 26: return parentFrame == 0 ? 25 : -3;

            case 27: return parentFrame == 0 ? 28 : -4;
            case 28: return parentFrame == 0 ? 27 : -4;
            case 29: return parentFrame == 0 ? 30 : -3;
            case 30: return parentFrame == 0 ? 29 : -3;
            case 31: return parentFrame == 0 ? 32 : -3;
            case 32: return parentFrame == 0 ? 31 : -3;

            case 33: return parentFrame == 0 ? 34 : -1;
            case 34: return parentFrame == 0 ? 33 : -1;
            case 35: return parentFrame == 0 ? 36 : -1;
            case 36: return parentFrame == 0 ? 35 : -1;

            case 37: return parentFrame == 0 ? 37 : -3;
            case 38: return parentFrame == 0 ? 118 : -4;

            case 39: return parentFrame == 0 ? 40 : -4;
            case 40: return parentFrame == 0 ? 39 : -4;

            case 41: return parentFrame == 0 ? 42 : -5;
            case 42: return parentFrame == 0 ? 41 : -5;
            case 43: return parentFrame == 0 ? 44 : -5;
            case 44: return parentFrame == 0 ? 43 : -5;

            case 45: return parentFrame == 0 ? 47 : -7;
            case 46: return parentFrame == 0 ? 48 : -7;
            case 47: return parentFrame == 0 ? 45 : -7;
            case 48: return parentFrame == 0 ? 46 : -7;

            case 49: return parentFrame == 0 ? 56 : -4;
            case 50: return parentFrame == 0 ? 55 : -5;
            case 51: return parentFrame == 0 ? 54 : -5;
            case 52: return parentFrame == 0 ? 53 : -6;
            case 53: return parentFrame == 0 ? 52 : -6;
            case 54: return parentFrame == 0 ? 51 : -5;
            case 55: return parentFrame == 0 ? 50 : -5;
            case 56: return parentFrame == 0 ? 49 : -4;

            case 57: return parentFrame == 0 ? 64 : -4;
            case 58: return parentFrame == 0 ? 63 : -5;
            case 59: return parentFrame == 0 ? 62 : -5;
            case 60: return parentFrame == 0 ? 61 : -6;
            case 61: return parentFrame == 0 ? 60 : -6;
            case 62: return parentFrame == 0 ? 59 : -5;
            case 63: return parentFrame == 0 ? 58 : -5;
            case 64: return parentFrame == 0 ? 57 : -4;

            case 81: return parentFrame == 0 ? 82 : -4;
            case 82: return parentFrame == 0 ? 81 : -4;
            case 83: return parentFrame == 0 ? 84 : -4;
            case 84: return parentFrame == 0 ? 83 : -4;

            case 85: return parentFrame == 0 ? 86 : -4;
            case 86: return parentFrame == 0 ? 85 : -4;
            case 87: return parentFrame == 0 ? 88 : -4;
            case 88: return parentFrame == 0 ? 87 : -4;
            case 89: return parentFrame == 0 ? 90 : -4;
            case 90: return parentFrame == 0 ? 89 : -4;
            case 91: return parentFrame == 0 ? 92 : -4;
            case 92: return parentFrame == 0 ? 91 : -4;

            case 93: return parentFrame == 0 ? 94 : -4;
            case 94: return parentFrame == 0 ? 93 : -4;
            case 95: return parentFrame == 0 ? 96 : -3;
            case 96: return parentFrame == 0 ? 95 : -3;
            case 97: return parentFrame == 0 ? 98 : -4;
            case 98: return parentFrame == 0 ? 97 : -4;
            case 99: return parentFrame == 0 ? 100 : -3;
            case 100: return parentFrame == 0 ? 99 : -3;

            case 101: return parentFrame == 0 ? 101 : -3;
            case 102: return parentFrame == 0 ? 22 : -1;
            case 103: return parentFrame == 0 ? 104 : -3;
            case 104: return parentFrame == 0 ? 103 : -3;
            case 105: return parentFrame == 0 ? 106 : -3;
            case 106: return parentFrame == 0 ? 105 : -3;

            case 107: return parentFrame == 0 ? 108 : -4;
            case 108: return parentFrame == 0 ? 107 : -4;
            case 109: return parentFrame == 0 ? 110 : -3;
            case 110: return parentFrame == 0 ? 109 : -3;
            case 111: return parentFrame == 0 ? 112 : -3;
            case 112: return parentFrame == 0 ? 111 : -3;

            case 113: return parentFrame == 0 ? 114 : -1;
            case 114: return parentFrame == 0 ? 113 : -1;
            case 115: return parentFrame == 0 ? 116 : -1;
            case 116: return parentFrame == 0 ? 115 : -1;

            case 117: return parentFrame == 0 ? 117 : -3;
            case 118: return parentFrame == 0 ? 38 : -4;
            case 119: return parentFrame == 0 ? 120 : -4;
            case 120: return parentFrame == 0 ? 119 : -4;

            case 121: return parentFrame == 0 ? 122 : -5;
            case 122: return parentFrame == 0 ? 121 : -5;
            case 123: return parentFrame == 0 ? 124 : -5;
            case 124: return parentFrame == 0 ? 123 : -5;

            case 125: return parentFrame == 0 ? 127 : -7;
            case 126: return parentFrame == 0 ? 128 : -7;
            case 127: return parentFrame == 0 ? 125 : -7;
            case 128: return parentFrame == 0 ? 126 : -7;

            case 129: return parentFrame == 0 ? 136 : -4;
            case 130: return parentFrame == 0 ? 135 : -5;
            case 131: return parentFrame == 0 ? 134 : -5;
            case 132: return parentFrame == 0 ? 133 : -6;
            case 133: return parentFrame == 0 ? 132 : -6;
            case 134: return parentFrame == 0 ? 131 : -5;
            case 135: return parentFrame == 0 ? 130 : -5;
            case 136: return parentFrame == 0 ? 129 : -4;

            case 137: return parentFrame == 0 ? 144 : -4;
            case 138: return parentFrame == 0 ? 143 : -5;
            case 139: return parentFrame == 0 ? 142 : -5;
            case 140: return parentFrame == 0 ? 141 : -6;
            case 141: return parentFrame == 0 ? 140 : -6;
            case 142: return parentFrame == 0 ? 139 : -5;
            case 143: return parentFrame == 0 ? 138 : -5;
            case 144: return parentFrame == 0 ? 137 : -4;

            case 160: return parentFrame == 0 ? 162 : -6;
            case 161: return parentFrame == 0 ? 161 : -5;
            case 162: return parentFrame == 0 ? 160 : -6;
            case 163: return parentFrame == 0 ? 163 : -5;
            case 164: return parentFrame == 0 ? 166 : -6;
            case 165: return parentFrame == 0 ? 165 : -7;
            case 166: return parentFrame == 0 ? 164 : -6;
            case 167: return parentFrame == 0 ? 167 : -7;

            case 175: return parentFrame == 0 ? 175 : -7;
            case 176: return parentFrame == 0 ? 176 : -3;
            case 181: return parentFrame == 0 ? 181 : -8;

            case 182: return parentFrame == 0 ? 182 : -6;
            case 183: return parentFrame == 0 ? 185 : -6;
            case 184: return parentFrame == 0 ? 184 : -5;
            case 185: return parentFrame == 0 ? 183 : -6;
            case 186: return parentFrame == 0 ? 186 : -5;

            case 187: return parentFrame == 0 ? 187 : -3;
            case 188: return parentFrame == 0 ? 188 : -4;
            case 193: return parentFrame == 0 ? 193 : -3;

            default:
                // Kinds 200 to 205 pair with themselves and give -3 otherwise; any other unlisted
                // kind pairs with itself and gives 0, so a 0 result can mean an unlisted kind.
                if (frameIndex >= 200 && frameIndex < 206) {
                    return parentFrame == 0 ? frameIndex : -3;
                }
                return parentFrame == 0 ? frameIndex : 0;
        }

    }

    /**
     * Walks from LevelScene.sourceTile up its parent links, adding each weight, and stops on
     * reaching the object at tiles[index], a null link or frameIndex -1. The target's own weight
     * is left out, and if the target is not an ancestor of the source the whole chain is summed.
     * Example: source weight 1005, its parent 256, whose parent is the target, gives 1261; a
     * target that is the source itself gives 0.
     */
    private static int sumWeightToRoot(int index) {
        GameObject obj = LevelScene.tiles[index];
        GameObject player = LevelScene.sourceTile;
        int total = 0;
        // The target check compares references, so another object of the same kind does not stop
        // the walk.
        while (obj != player && player != null && player.frameIndex != -1) {
            total += player.weight;
            player = player.parent;
        }

        return total;
    }

    /**
     * Recomputes offset for every active object with one parent walk each, so cost grows with
     * count times chain depth, and offsets go stale when links or weights change until this runs
     * again.
     */
    public static final void updateOffsets() {
        for (int i = 0; i < LevelScene.tileCount; i++) {
            GameObject obj = LevelScene.tiles[i];
            obj.offset = sumWeightToRoot(i);
        }
    }

    /**
     * Compares references over the active entries only, so a parked spare returns -1.
     */
    private static int indexOf(GameObject obj) {
        for (int i = 0; i < LevelScene.tileCount; i++) {
            if (LevelScene.tiles[i] == obj) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entries past tileCount keep their flags.
     */
    public static final void clearVisited() {
        for (int i = 0; i < LevelScene.tileCount; i++) {
            LevelScene.tiles[i].visited = false;
        }
    }

    /**
     * Finds the first active object of kind 168 to 174 in tiles order, follows its child links to
     * the last one, and returns that object's originX, or -1 when no such kind is active.
     */
    public static final int findRootLabel() {
        GameObject obj;
        int i;
        for (i = 0; i < LevelScene.tileCount; i++) {
            obj = LevelScene.tiles[i];
            if (obj.frameIndex >= 168 && obj.frameIndex < 175)
                break;
        }

        // i reaches tileCount only when the loop ends without a break, meaning no match.
        if (i >= LevelScene.tileCount) {
            return -1;
        }
        obj = LevelScene.tiles[i];

        // follow child links to the last one
        GameObject current = obj;
        // A child whose frameIndex is -1 ends the walk as if null, leaving current on its parent.
        while (current.child != null && current.child.frameIndex != -1) {
            current = current.child;
        }

        return current.originX;
    }

    public static final int totalWeight() {
        // Uses findRootLabel's result as a tiles index, climbs parent links to the topmost object,
        // then sums getWeight over the start and every object up to and including that top.
        // Weights are recomputed from kinds, not read from the weight field, so charge kinds
        // reflect the current chargeRate. Example: kind 168 at 768 under kind 1 at 1005 under kind
        // 21 at 256 gives 2029.
        GameObject start = LevelScene.tiles[findRootLabel()];
        GameObject current = start;
        // A parent whose frameIndex is -1 ends the climb, so it is not counted below.
        while (current.parent != null && current.parent.frameIndex != -1) {
            current = current.parent;
        }
        GameObject rootObj = current;

        // The start's own weight counts first.
        int total = getWeight(start.frameIndex);
        GameObject walker = start;
        // Retraces the same links, adding each parent's weight after stepping onto it, so the top
        // object is counted once.
        while (walker != rootObj) {
            walker = walker.parent;
            total += getWeight(walker.frameIndex);
        }
        return total;
    }

    /**
     * Returns the first active object of kinds 160 to 163 in tiles order, or null when none is
     * active.
     */
    public static final GameObject findSpecialA() {
        for (int i = 0; i < LevelScene.tileCount; i++) {
            int frame = LevelScene.tiles[i].frameIndex;
            if (frame == 160 || frame == 163 || frame == 162 || frame == 161) {
                return LevelScene.tiles[i];
            }
        }
        return null;
    }

    /**
     * Same search for kinds 164 to 167.
     */
    public static final GameObject findSpecialB() {
        for (int i = 0; i < LevelScene.tileCount; i++) {
            int frame = LevelScene.tiles[i].frameIndex;
            if (frame == 164 || frame == 167 || frame == 166 || frame == 165) {
                return LevelScene.tiles[i];
            }
        }
        return null;
    }
}
