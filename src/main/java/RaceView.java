/*
 * Moves a launcher along a chain of track segments and manages the two balls it carries and fires.
 * start places it on a segment, spawns two shared marker actors and both balls, and resets motion.
 * Each frame, handleInput turns key bits into a steering force or a shot. update integrates
 * position and velocity, walks to the child or parent segment when position leaves the current
 * one, and places the ship and both balls in 8-bit fixed point; paint then draws them. fireBall
 * empties leftSprite, and advanceSprites later refills it from rightSprite, taking a new queued
 * frame from chooseLane.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceView extends SpriteAnchor {

	/**
	 * Cycled by drawAimLine using the frame counter plus a one-pixel offset, so the line's colours
	 * shift every frame.
	 */
	public static final int[] lineColors = { 0xffffdd, 0xccccaa, 0x999977, 0xccccaa };

	public static final byte[] sampleOffsets = { 2, 10, 50, 35 };
	/**
	 * Shared by every instance and spawned anew on each start; they are the end points of the aim
	 * line's two legs.
	 */
	public static final Actor[] markers = new Actor[2];
	/**
	 * The ball fireBall shoots; frame -1 means empty until advanceSprites refills it from
	 * rightSprite.
	 */
	public Actor leftSprite = null;
	/**
	 * The queued ball; chooseLane avoids repeating its frame where it can.
	 */
	public Actor rightSprite = null;
	/**
	 * Added to position in each update before steerForce is added to it, and clamped to plus or
	 * minus 768.
	 */
	public int velocity = 0;
	public int steerForce = 0;
	/**
	 * Distance into the current segment, kept between 0 and segment.weight by update.
	 */
	public int position = 0;
	public int heading = 90;
	public int bonusCount = 0;
	public int aimLineLevel = 0;
	public int powerLevel = 0;
	public int magnetLevel = 0;
	public int brakeLevel = 0;
	public int chargeMaxLevel = 0;
	public GameObject segment = null;

	public final void start(GameObject startSeg, int startHeading) {
		segment = startSeg;
		setBounds(0, 0, 2, segment.offsetX, segment.offsetY);
		offsetX = segment.offsetX;
		offsetY = segment.offsetY;
		// Each spawned actor is read back from the last filled slot of LevelScene.sprites, so
		// nothing may spawn between the call and that read.
		for (int i = 0; i < 2; i++) {
			Actor.spawn(-1, LevelScene.spriteCount, 2048, 0, 0, 2);
			markers[i] = LevelScene.sprites[LevelScene.spriteCount - 1];
		}
		switch (LevelScene.stateFlag) {
		case 0: {
			Actor.spawn(chooseLane(), LevelScene.spriteCount, 256, 0, 0, 2);
			rightSprite = LevelScene.sprites[LevelScene.spriteCount - 1];
			Actor.spawn(chooseLane(), LevelScene.spriteCount, 256, 0, 0, 2);
			leftSprite = LevelScene.sprites[LevelScene.spriteCount - 1];
		}
			break;
		// In this mode every ball is frame 17, matching advanceSprites.
		case 1: {
			Actor.spawn(17, LevelScene.spriteCount, 256, 0, 0, 2);
			leftSprite = LevelScene.sprites[LevelScene.spriteCount - 1];
			Actor.spawn(17, LevelScene.spriteCount, 256, 0, 0, 2);
			rightSprite = LevelScene.sprites[LevelScene.spriteCount - 1];
		}
			break;
		}
		velocity = 0;
		steerForce = 0;
		position = GameObject.totalWeight() / 2;
		heading = startHeading;
		// The ship sprite of the previous level goes back to the pool before the new one is taken.
		Sprite.release(sprite);
		sprite = Sprite.spawn(18);
	}

	/**
	 * Picks the next queued frame from six counters, avoiding LevelScene.player.rightSprite's
	 * frame where possible. In bonus mode, availability comes from comboSlots and each pick spends
	 * a slot; otherwise it is a weighted pick over comboCounts.
	 */
	public static int chooseLane() {
		int weightSum = 0;
		int activeColors = 0;
		int distinctColor = 0;
		int fallback = 0;
		int enhancedLaneIdx;
		int chosenLaneIdx;
		if (LevelScene.bonusActive) {
			// fallback ends as the highest available index that differs from the queued frame, and
			// distinctColor as the highest available index.
			for (enhancedLaneIdx = 0; enhancedLaneIdx < 6; enhancedLaneIdx++) {
				weightSum += LevelScene.comboCounts[enhancedLaneIdx];
				if (LevelScene.comboSlots[enhancedLaneIdx] > 0) {
					activeColors++;
					distinctColor = enhancedLaneIdx;
					if (enhancedLaneIdx != LevelScene.player.rightSprite.frameIndex) {
						fallback = enhancedLaneIdx;
					}
				}
			}
		} else {
			for (chosenLaneIdx = 0; chosenLaneIdx < 6; chosenLaneIdx++) {
				weightSum += LevelScene.comboCounts[chosenLaneIdx];
				if (LevelScene.comboCounts[chosenLaneIdx] > 0) {
					activeColors++;
					distinctColor = chosenLaneIdx;
					if (chosenLaneIdx != LevelScene.player.rightSprite.frameIndex) {
						fallback = chosenLaneIdx;
					}
				}
			}
		}
		if (activeColors == 0) {
			return LevelScene.player.rightSprite.frameIndex;
		}
		if (activeColors == 1) {
			return distinctColor;
		}
		// With two available, fallback is the one not already queued: for example, with 1 and 4
		// available and 4 queued, it returns 1. If neither is queued, it returns the higher.
		if (activeColors == 2) {
			if (LevelScene.bonusActive) {
				LevelScene.comboSlots[fallback]--;
				LevelScene.comboSlots[6] = 2;
			}
			return fallback;
		}
		if (weightSum == 0) {
			return GameUtils.randomBelow(3);
		}
		int sweep = GameUtils.randomBelow(weightSum);
		if (LevelScene.bonusActive) {
			// At least three indexes have slots here, so at least two differ from the queued frame
			// and the rejection loop can end.
			chosenLaneIdx = GameUtils.randomBelow(6);
			while (LevelScene.player.rightSprite.frameIndex == chosenLaneIdx || LevelScene.comboSlots[chosenLaneIdx] == 0) {
				chosenLaneIdx = GameUtils.randomBelow(6);
			}
			LevelScene.comboSlots[chosenLaneIdx]--;
			LevelScene.comboSlots[6]--;
			return chosenLaneIdx;
		} else {
			// weighted pick over the lane counts
			for (chosenLaneIdx = 0; chosenLaneIdx < 6; chosenLaneIdx++) {
				// Example: counts {3,0,2,5,0,0}, weightSum 10, sweep 4. Index 0 leaves 1, index 1
				// leaves 1, and index 2 has 1 < 2, so it is chosen; a hit on the queued frame
				// returns fallback instead.
				if (sweep < LevelScene.comboCounts[chosenLaneIdx]) {
					if (chosenLaneIdx == LevelScene.player.rightSprite.frameIndex) {
						return fallback;
					}
					return chosenLaneIdx;
				}
				sweep -= LevelScene.comboCounts[chosenLaneIdx];
			}
		}
		return 0;
	}

	public final static void yieldThread() {
		Thread.yield();
	}

	public final void update() {
		if (sprite != null) {
			sprite.advance();
		}
		// Position moves by the old velocity, so this frame's steering force shows one update
		// later.
		position += velocity;
		velocity += steerForce;
		velocity = GameUtils.clamp(velocity, -64 * 12, 64 * 12);

		// move along the segment chain when the position leaves the current segment
		if (position < 0) {
			do {
				if (segment.child == null || segment.child.frameIndex == -1) {
					velocity = 0;
					position = 0;
					break;
				}
				segment = segment.child;
				position += segment.weight;
			} while (position < 0);
		}
		// Past the end, the walk subtracts the current weight and moves to the parent. A null
		// parent or one with frame -1 pins position at the segment's weight.
		if (position > segment.weight) {
			do {
				if (segment.parent == null || segment.parent.frameIndex == -1) {
					velocity = 0;
					position = segment.weight;
					break;
				}
				position -= segment.weight;
				segment = segment.parent;
			} while (position >= segment.weight);
		}
		// Segment origin in pixels times 256, plus the screenPosition sample times 6; Y also gets
		// 32 * 48 = 1536, which is six pixels.
		offsetX = segment.offsetX * 256 + GameObject.screenPosition(segment.frameIndex, position, 0) * 6;
		offsetY = segment.offsetY * 256 + GameObject.screenPosition(segment.frameIndex, position, 1) * 6 + 32 * 48;
		heading = computeAngle();
		int jdir;
		// The player's heading is snapped to 65, 90 or 115, so the balls sit on one of three fixed
		// axes.
		if ((jdir = LevelScene.player.heading) > 100) {
			jdir = 115;
		} else if (jdir < 80) {
			jdir = 65;
		} else {
			jdir = 90;
		}
		// The two balls sit on opposite sides of the ship, nine cos/sin units away along that
		// axis.
		leftSprite.offsetX = offsetX - 9 * GameUtils.cosDeg(jdir);
		leftSprite.offsetY = offsetY - 9 * GameUtils.sinDeg(jdir);
		rightSprite.offsetX = offsetX - 9 * GameUtils.cosDeg(jdir + 180);
		rightSprite.offsetY = offsetY - 9 * GameUtils.sinDeg(jdir + 180);
		Actor.spawnPair();
	}

	/**
	 * The balls are drawn between the ship's back layer (face 1) and its front layer (face 0).
	 * Both layers are centred on the pixel position offset >> 8.
	 */
	public final void paint(Graphics g) {
		if (sprite == null) {
			return;
		}
		drawAimLine(g);
		sprite.start(spriteFrame(1));
		sprite.paint((offsetX >> 8) - (sprite.getWidth2() >> 1), (offsetY >> 8) - (sprite.getHeight() >> 1), g);
		leftSprite.paint(g);
		rightSprite.paint(g);
		sprite.start(spriteFrame(0));
		sprite.paint((offsetX >> 8) - (sprite.getWidth2() >> 1), (offsetY >> 8) - (sprite.getHeight() >> 1), g);
	}

	/**
	 * Frames 0-1 are used for headings 80 to 100, 2-3 below 80 and 4-5 above 100; face 0 is the
	 * front layer.
	 */
	private int spriteFrame(int face) {
		if (heading >= 80 && heading <= 100) {
			return 0 + face;
		}
		if (heading < 80) {
			return 2 + face;
		}
		return 4 + face;
	}

	private int computeAngle() {
		// position * 360 is shifted left by 8 before the division. For example, position 1100
		// gives 101376000 / 4815960 = 21, so segment 172 returns 91.
		final int arc = (position * 360 << 8) / (1608 * 2995);
		// Segments 169 and 170 are fixed slants, while 171 to 174 ramp by arc away from or back
		// toward 90; any other frame is straight.
		switch (segment.frameIndex) {
		case 169:
			return 70;
		case 170:
			return 110;
		case 171:
			return 90 - arc;
		case 172:
			return 70 + arc;
		case 173:
			return 90 + arc;
		case 174:
			return 110 - arc;
		}
		return 90;
	}

	public final void handleInput() {
		// Swap (bit 8) and fire (bits 1 or 2) wait for unblocked input, but steering does not.
		// Holding bits 16 and 4 together coasts.
		short keyState = GameCanvas.keyState;
		if ((keyState & 8) > 0 && !GameCanvas.inputBlocked) {
			swapSprites();
		}
		if (((keyState & 2) > 0 || (keyState & 1) > 0) && !GameCanvas.inputBlocked) {
			fireBall();
		}
		if ((keyState & 16) > 0 && (keyState & 4) == 0) {
			steerLeft();
		} else if ((keyState & 4) > 0 && (keyState & 16) == 0) {
			steerRight();
		} else {
			coast();
		}
	}

	/**
	 * A reversal first quarters the opposite velocity instead of flipping it. Otherwise speed
	 * rises to at least 128, and the force keeps adding 128 per update up to the clamp.
	 */
	private void steerRight() {
		if (velocity < 0) {
			velocity = velocity / 4;
		} else if (velocity < 64 * 2) {
			velocity = 64 * 2;
		}
		steerForce = 64 * 2;
	}

	private void steerLeft() {
		if (velocity > 0) {
			velocity = velocity / 4;
		} else if (velocity > -64 * 2) {
			velocity = -64 * 2;
		}
		steerForce = -64 * 2;
	}

	/**
	 * Quarters velocity on each call: 768, 192, 48, 12, 3, 0.
	 */
	private void coast() {
		steerForce = 0;
		velocity = velocity / 4;
	}

	/**
	 * Swaps frame and originY together and restarts both animations so the drawn frames match the
	 * data.
	 */
	private void swapSprites() {
		if (LevelScene.spawnDelay > 0) {
			return;
		}
		int frame = leftSprite.frameIndex;
		leftSprite.frameIndex = rightSprite.frameIndex;
		rightSprite.frameIndex = frame;
		int par = leftSprite.originY;
		leftSprite.originY = rightSprite.originY;
		rightSprite.originY = par;
		leftSprite.sprite.start(leftSprite.frameIndex);
		rightSprite.sprite.start(rightSprite.frameIndex);
	}

	/**
	 * Acts on LevelScene.player. An empty ball or a pending spawnDelay fires nothing.
	 */
	private static void fireBall() {
		if (LevelScene.spawnDelay > 0) {
			return;
		}
		if (LevelScene.player.leftSprite.frameIndex == -1) {
			return;
		}
		if (LevelScene.player.leftSprite.frameIndex == 17) {
			GameUtils.playTrack(14);
		}
		// Speed starts at 1280 plus 448 per powerLevel. shakeTimer replaces it with 3072, and
		// frame 17 overrides both with 12800 or 3584, depending on stateFlag.
		int spd = 20 * 64 + 7 * 64 * LevelScene.player.powerLevel;
		if (LevelScene.shakeTimer > 0) {
			spd = 48 * 64;
		}
		if (LevelScene.player.leftSprite.frameIndex == 17) {
			spd = LevelScene.stateFlag == 0 ? 200 * 64 : 56 * 64;
		}
		// Flag 512 gives four shots: at heading, at plus and minus 15, and at 30 to one side
		// chosen by the launcher's offsetX. Clearing the flag limits the spread to one shot.
		if (LevelScene.player.leftSprite.hasFlag(512)) {
			// spread shot
			Actor.spawnCore(LevelScene.player.leftSprite.frameIndex, LevelScene.spriteCount, 1024,
					LevelScene.player.offsetX, LevelScene.player.offsetY, 2, spd, 0, LevelScene.player.heading, true);
			Actor.spawnCore(LevelScene.player.leftSprite.frameIndex, LevelScene.spriteCount, 1024,
					LevelScene.player.offsetX, LevelScene.player.offsetY, 2, spd, 0, LevelScene.player.heading + 15,
					true);
			Actor.spawnCore(LevelScene.player.leftSprite.frameIndex, LevelScene.spriteCount, 1024,
					LevelScene.player.offsetX, LevelScene.player.offsetY, 2, spd, 0, LevelScene.player.heading - 15,
					true);
			Actor.spawnCore(LevelScene.player.leftSprite.frameIndex, LevelScene.spriteCount, 1024,
					LevelScene.player.offsetX, LevelScene.player.offsetY, 2, spd, 0,
					LevelScene.player.heading + (LevelScene.player.offsetX < GameCanvas.canvasWidth / 2 ? -30 : 30), true);
			LevelScene.player.leftSprite.clearFlag(512);
		} else {
			Actor.spawnCore(LevelScene.player.leftSprite.frameIndex, LevelScene.spriteCount, 1024,
					LevelScene.player.offsetX, LevelScene.player.offsetY, 2, spd, 0, LevelScene.player.heading, true);
		}
		// Emptying the ball lets advanceSprites refill it.
		LevelScene.player.leftSprite.frameIndex = -1;
		LevelScene.comboTotal++;
	}

	/**
	 * Refills leftSprite only when it is not frame 15 to 17, spawnDelay is over and currentState
	 * is 3.
	 */
	public static final void advanceSprites() {
		if (LevelScene.player.leftSprite.frameIndex < 15 || LevelScene.player.leftSprite.frameIndex >= 18) {
			if (LevelScene.spawnDelay > 0) {
				return;
			}
			if (LevelScene.currentState != 3) {
				return;
			}
			LevelScene.player.leftSprite.frameIndex = LevelScene.player.rightSprite.frameIndex;
			LevelScene.player.leftSprite.originY = LevelScene.player.rightSprite.originY;
			LevelScene.player.rightSprite.frameIndex = LevelScene.stateFlag == 1 ? 17 : chooseLane();
			LevelScene.player.rightSprite.originY = 256;
			LevelScene.player.leftSprite.sprite.start(LevelScene.player.leftSprite.frameIndex);
			LevelScene.player.rightSprite.sprite.start(LevelScene.player.rightSprite.frameIndex);
		}
	}

	public final void applyBonus(int parameter) {
		int destX = offsetX;
		// Effects appear 32 * 240 = 7680 units, which is 30 pixels, above the launcher.
		int destY = offsetY - 32 * 240;
		// Codes 21 to 32 change ball frames, timers or speed and play track 16 with effect 49.
		// Codes 33 and 34 add 1 or 5 to bonusCount and 1000 or 5000 to score.
		switch (parameter) {
		case 21:
			LevelScene.rowHighlight = 0;
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 147);
			break;
		case 22:
			leftSprite.frameIndex = 15;
			leftSprite.sprite.start(leftSprite.frameIndex);
			leftSprite.setFlag(512);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 139);
			break;
		case 23:
			LevelScene.shakeTimer += 75;
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 143);
			break;
		case 24:
			LevelScene.setSpeedOverride(0);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 146);
			break;
		case 25:
			LevelScene.flashTimer += 75;
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 142);
			Actor.spawnPair();
			break;

		case 26:
			LevelScene.setSpeedOverride(-68);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 144);
			break;

		case 27:
			leftSprite.frameIndex = 16;
			leftSprite.sprite.start(leftSprite.frameIndex);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 140);
			break;

		case 28:
			LevelScene.setSpeedOverride(12);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 145);
			break;

		case 29:
			leftSprite.frameIndex = 15;
			leftSprite.sprite.start(leftSprite.frameIndex);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 138);
			break;
		case 30:
			leftSprite.frameIndex = 16;
			leftSprite.sprite.start(leftSprite.frameIndex);
			leftSprite.setFlag(512);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 141);
			break;
		case 31:
			leftSprite.frameIndex = 17;
			leftSprite.sprite.start(leftSprite.frameIndex);
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 137);
			break;
		case 32:
			LevelScene.columnHighlight = 0;
			GameUtils.playTrack(16);
			EffectSystem.spawnEffectWithParam(49, 0, destX, destY, 148);
			break;

		case 33:
			GameUtils.playTrack(12);
			bonusCount += 1;
			LevelScene.score += 1000;
			EffectSystem.spawnEffectWithParam(59, 0, destX, destY, 1);
			EffectSystem.spawnEffectWithParam(50, 0, destX, destY, 1000);
			break;

		case 34:
			GameUtils.playTrack(12);
			bonusCount += 5;
			LevelScene.score += 5000;
			EffectSystem.spawnEffectWithParam(59, 0, destX, destY, 5);
			EffectSystem.spawnEffectWithParam(50, 0, destX, destY, 5000);
			break;
		}

		// Counted for every parameter, including values outside 21 to 34.
		LevelScene.statB++;
		LevelScene.statC++;
	}

	private void drawAimLine(Graphics g) {
		// A nonzero aimLineLevel or a running flashTimer shows the line; stateFlag 1 hides it
		// regardless.
		if (aimLineLevel == 0 && LevelScene.flashTimer <= 0) {
			return;
		}
		if (LevelScene.stateFlag == 1) {
			return;
		}
		GameCanvas.beginFrame(g);
		for (int i = 0; i < 2; i++) {
			// Leg 0 runs from the launcher to markers[0], and leg 1 from markers[0] to markers[1].
			int ox = i == 0 ? offsetX >> 8 : markers[i - 1].offsetX >> 8;
			int oy = i == 0 ? offsetY >> 8 : markers[i - 1].offsetY >> 8;
			int tx = markers[i].offsetX >> 8;
			int ty = markers[i].offsetY >> 8;
			// Each leg is drawn at x - 1 and at x, giving a two-pixel line with two alternating
			// colours.
			for (int off = 0; off < 2; off++) {
				g.setColor(lineColors[(GameCanvas.frameCounter + off) % lineColors.length]);
				g.drawLine(ox + off - 1, oy, tx + off - 1, ty);
			}
		}
	}
}
