/*
 * Runs every moving object of a level from the shared LevelScene.sprites array: spawning, a
 * per-tick update, collision searches and removal. Chained balls (bit 1 of originY) ride a linked
 * list of GameObject chunks by a fixed-point position, and bits 2 and 4 mark the high and low ends
 * of each group. updateAll first rebuilds group heads and sort keys, then dispatches each actor on
 * its flag bits. It then re-derives screen positions, sort keys and types. Shots (bit 1024) test
 * their next step against tiles and chained actors through findNearestTarget and findNearestEnemy,
 * then call attack or advance. reset removes an actor by shifting the array down, and updateAll
 * adjusts its loop index to match.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance's originX is its index in LevelScene.sprites; reset and the spawn paths keep that
 * index in step with the array.
 */
public final class Actor extends SpriteAnchor {

	public byte type = 0; // enum
	/** 分组 */
	public byte groupHead = 0; // index

	public short angle = 0; // direction of travel, in degrees
	/**
	 * Path segment a chained actor rides. With null, updateSortKeys gives the actor
	 * Integer.MAX_VALUE and updatePositions parks it off-screen.
	 */
	public GameObject chunk = null;
	public int speed = 0; // fixed point
	public int targetSpeed = 0; // fixed point
	/**
	 * After updatePositions this lies in 0..chunk.weight; shiftChunks and speed steps may push it
	 * outside until then.
	 */
	public int position = 0; // fixed point
	/**
	 * Output of findNearestTarget and findNearestEnemy: the point on the next step where the best
	 * hit lies. Each search overwrites it, so callers copy it right after the call.
	 */
	public int hitX = 0;
	public int hitY = 0;

	public byte ballFrame = 0; // ball animation frame
	/**
	 * Distance along the whole track, chunk.offset + position, refreshed by updateSortKeys; higher
	 * array indexes sit further along.
	 */
	public int sortKey = 0;

	/**
	 * Appends with speed, position and heading 0. slot is used only as the groupHead when the
	 * flags set bit 2.
	 */
	public static final void spawn(int kind, int slot, int flags, int offX, int offY, int team) {
		spawnCore(kind, slot, flags, offX, offY, team, 0, 0, 0, true);
	}

	/**
	 * The last argument is a speed, used as both start and target speed. The heading comes out as
	 * -1 through spawnFull.
	 */
	public static final void spawnWithAngle(int kind, int slot, int flags, int offX, int offY, int team, int speed) {
		spawnFull(kind, slot, flags, offX, offY, team, speed, 0, true);
	}

	public static final void spawnFull(int kind, int slot, int flags, int offX, int offY, int team, int speed, int position, boolean append) {
		spawnCore(kind, slot, flags, offX, offY, team, speed, position, -1, append);
	}

	public static final void spawnCore(int kind, int slot, int flags, int offX, int offY, int team, int speed, int position, int headingDeg, boolean append) {
		// With append the actor takes the first free slot and spriteCount grows; without it the
		// given slot is overwritten and the count is unchanged.
		Actor actor = LevelScene.sprites[append ? LevelScene.spriteCount : slot];
		actor.setBounds(kind, slot, flags, offX, offY);
		// Per-colour count of chained actors (frameIndex 0..6); reset decrements the same entry,
		// so the count matches the live actors of that colour.
		if (actor.hasFlag(1) && actor.frameIndex <= 6) {
			LevelScene.comboCounts[actor.frameIndex]++;
		}
		if (actor.hasFlag(4096)) {
			LevelScene.statA++;
		}
		// spawnDelay counts live bit-1024 shots; reset decrements it and acts when it reaches 0.
		if (actor.hasFlag(1024)) {
			LevelScene.spawnDelay++;
		}
		actor.type = (byte) team;
		// The speed argument becomes the start speed and target speed; the heading comes
		// from headingDeg. spawn sets heading 0, spawnFull sets -1.
		actor.speed = speed;
		actor.targetSpeed = speed;
		actor.position = position;
		actor.angle = (short) headingDeg;
		actor.ballFrame = 0;
		actor.groupHead = (byte) (actor.hasFlag(2) ? slot : -1);
		// Chained kinds 0..5 use sprite 2 + kind (kind 3 gives sprite 5). Everything else uses
		// sprite 12 started at frame frameIndex - 35 when kind >= 35, otherwise sprite 17 at frame
		// frameIndex.
		if (kind >= 0 && kind < 6 && (flags & 1) != 0) {
			actor.sprite = Sprite.spawn(2 + kind);
		} else {
			actor.sprite = kind >= 35 ? Sprite.spawn(12) : Sprite.spawn(17);
			actor.sprite.start(kind >= 35 ? actor.frameIndex - 35 : actor.frameIndex);
		}
		// Incremented last, so the slot chosen above was the old count.
		if (append) {
			LevelScene.spriteCount++;
		}
	}

	/**
	 * Spawns a wrapping mover (flag 16384, team 2) at the level's speedScale, with a heading of 22
	 * plus a multiple of 45. In state 3 the position snaps to ±2048 by canvas half, so it starts
	 * at one of four points just off the corners.
	 */
	public static final void spawnRandom(int obj) {
		int angle = 22 + 45 * GameUtils.randomBelow(8);
		int offX = GameUtils.randomBelow(GameCanvas.canvasWidth);
		int offY = GameUtils.randomBelow(GameCanvas.canvasHeight);
		if (LevelScene.currentState == 3) {
			offX = offX < GameCanvas.canvasWidth / 2 ? -2048 : 2048;
			offY = offY < GameCanvas.canvasHeight / 2 ? -2048 : 2048;
		}
		spawnCore(obj, LevelScene.spriteCount, 16384, offX, offY, 2, LevelScene.speedScale, 0, angle, true);
		// Kind 35 is not counted as an enemy.
		if (obj != 35) {
			LevelScene.enemyCount++;
		}
	}

	public static final void updateGroups() {
		int head = 0;
		// Walking downward, head holds the nearest flag-2 index at or above i. Example: heads at 7
		// and 3 give actors 7..4 groupHead 7 and 3..0 groupHead 3; chained actors above the
		// highest head get 0.
		for (int i = LevelScene.spriteCount - 1; i >= 0; i--) {
			Actor actor = LevelScene.sprites[i];
			if ((actor.originY & 1) != 0) {
				if ((actor.originY & 2) != 0) {
					head = i;
				}
				actor.groupHead = (byte) head;
			}
		}
	}

	/**
	 * Must run after positions change: FOLLOW ramps, distanceTo, updateTypes and ballFrame all
	 * read sortKey.
	 */
	private static void updateSortKeys() {
		for (int i = 0; i < LevelScene.spriteCount; i++) {
			Actor actor = LevelScene.sprites[i];
			actor.sortKey = actor.chunk == null || actor.chunk.frameIndex == -1 ? Integer.MAX_VALUE : actor.chunk.offset + actor.position;
		}
	}

	/**
	 * Removes this actor by shifting every later actor down one slot and renumbering its originX.
	 * It then parks this object just past the live range, where the next append reuses it.
	 */
	public final void reset() {
		int orig = originX;
		boolean callReassign = false;
		// clearCount is the index updateAll is processing. A removal at or below it bumps
		// pickCount, so the loop steps back and does not skip the actor shifted into the current
		// slot. Example: while at index 5, removing actor 3 or 5 moves old actor 6 into slot 5;
		// index becomes 4, then the loop's ++ gives 5.
		if (originX <= LevelScene.clearCount) {
			LevelScene.pickCount++;
			LevelScene.clearCount--;
		}
		if (hasFlag(1024)) {
			LevelScene.spawnDelay--;
			// When the last flying shot is gone, RaceView.advanceSprites runs and every tile's
			// visited mark is cleared.
			if (LevelScene.spawnDelay <= 0) {
				RaceView.advanceSprites();
				GameObject.clearVisited();
			}
		}
		if (hasFlag(1) && frameIndex <= 6) {
			LevelScene.comboCounts[frameIndex]--;
			callReassign = true;
		}
		// Queues menu state 187 when a kind-34 actor is removed, on the first level only, while
		// statC <= 2, stateFlag is 0 and the state is not 4.
		if (frameIndex == 34 && LevelScene.currentState != 4 && LevelScene.firstLevelFlag && LevelScene.statC <= 2 && LevelScene.stateFlag == 0) {
			LevelScene.queueStateWithMenu(187);
		}
		super.reset();
		speed = 0;
		targetSpeed = 0;
		position = 0;
		chunk = null;
		int i = orig;
		for (; i < LevelScene.spriteCount - 1; i++) {
			LevelScene.sprites[i] = LevelScene.sprites[i + 1];
			LevelScene.sprites[i].originX = i;
		}
		LevelScene.spriteCount--;
		// spriteCount already points at the freed last slot, so the parked object lands there.
		LevelScene.sprites[LevelScene.spriteCount] = this;
		// Runs after the comboCounts entry was lowered and the array compacted, because it reads
		// those counts.
		if (callReassign) {
			reassignTargets();
		}
	}

	/**
	 * Only in state 3. Each of the player's two held balls whose colour (0..5) has no chained
	 * actor left gets effect 46 and a new colour from RaceView.chooseLane.
	 */
	private static void reassignTargets() {
		if (LevelScene.currentState != 3) {
			return;
		}
		if (LevelScene.player.leftSprite.frameIndex >= 0 && LevelScene.player.leftSprite.frameIndex < 6 && LevelScene.comboCounts[LevelScene.player.leftSprite.frameIndex] <= 0) {
			EffectSystem.spawnEffectWithParam(46, 1, LevelScene.player.leftSprite.offsetX, LevelScene.player.leftSprite.offsetY, LevelScene.player.leftSprite.frameIndex);
			LevelScene.player.leftSprite.frameIndex = RaceView.chooseLane();
			LevelScene.player.leftSprite.sprite.start(LevelScene.player.leftSprite.frameIndex);
		}
		if (LevelScene.player.rightSprite.frameIndex >= 0 && LevelScene.player.rightSprite.frameIndex < 6 && LevelScene.comboCounts[LevelScene.player.rightSprite.frameIndex] <= 0) {
			EffectSystem.spawnEffectWithParam(46, 1, LevelScene.player.rightSprite.offsetX, LevelScene.player.rightSprite.offsetY, LevelScene.player.rightSprite.frameIndex);
			LevelScene.player.rightSprite.frameIndex = RaceView.chooseLane();
			LevelScene.player.rightSprite.sprite.start(LevelScene.player.rightSprite.frameIndex);
		}
	}

	public static final void yieldThread() {
		Thread.yield();
	}

	public static final void updateAll() {
		// reset increments pickCount; it starts at 0 so only removals in this pass are counted.
		LevelScene.pickCount = 0;
		updateGroups();
		updateSortKeys();
		for (int index = 0; index < LevelScene.spriteCount; index++) {
			// Tells reset which index is current, for the step-back rule.
			LevelScene.clearCount = index;
			Actor actor = LevelScene.sprites[index];
			if (actor.sprite != null) {
				actor.sprite.advance();
			}
			byte group = actor.groupHead;
			// Reads slot originX + 1 even for the last live actor, so sprites needs an entry past
			// spriteCount; reset's parked objects fill that slot.
			byte frontGroup = LevelScene.sprites[actor.originX + 1].groupHead;
			Actor front = LevelScene.sprites[actor.originX + 1];
			Actor anchorprev = actor.originX > 0 ? LevelScene.sprites[actor.originX - 1] : null;
			// Bits are handled in order 1, 2, 4, … 16384, so FOLLOW speeds are settled before the
			// group-contact logic in case 2 reads them.
			for (int flagBit = 1; flagBit <= 16384; flagBit <<= 1) {
				if ((actor.originY & flagBit) != 0) {
					switch (flagBit) {
					case 1: { // FOLLOW
						if (LevelScene.speedOverride == -1) {
							int targetSpeed = LevelScene.speedScale;
							// A whole group uses its head's sortKey, so all its members get the
							// same target speed.
							int sortKey = (actor.originY & 2) != 0 ? actor.sortKey : LevelScene.sprites[group].sortKey;
							if (sortKey + 3840 > LevelScene.exitSprite.offset) {
								// Linear brake over the last 3840 units before the exit:
								// speedScale / 2 at 3840 away, 8 at the exit. Example: speedScale
								// 200 and 1920 away gives 8 + 1920 * 92 / 3840 = 54.
								targetSpeed = 8 + (LevelScene.exitSprite.offset - sortKey) * (LevelScene.speedScale / 2 - 8) / 3840;
							}
							actor.targetSpeed = targetSpeed;
						} else {
							actor.targetSpeed = LevelScene.speedOverride;
						}

						if (actor.frameIndex == 12 && actor.originX > 0) {
							// A kind-12 actor with bit 64 switches from bits 64 and 8 to bit 16
							// (target 0). The actor below it gets bit 2 in place of bit 4, so it
							// ends its own group.
							if ((actor.originY & 64) != 0) {
								actor.clearFlag(64);
								actor.clearFlag(8);
								actor.setFlag(16);
								anchorprev.clearFlag(4);
								anchorprev.setFlag(2);
							}
						}

						if ((actor.originY & 16) != 0) {
							actor.targetSpeed = 0;
						}

						// Bits 8, 32 and 64 change both speeds every tick: +136, +68 and -68.
						if ((actor.originY & 8) != 0) {
							actor.speed += 136;
							actor.targetSpeed += 136;
						}
						if ((actor.originY & 32) != 0) {
							actor.speed += 68;
							actor.targetSpeed += 68;
						}
						if ((actor.originY & 64) != 0) {
							actor.speed -= 68;
							actor.targetSpeed -= 68;
						}

						// ±682 is the spacing between chained balls (see shiftChunks), so no actor
						// moves more than one spacing per tick.
						if (actor.speed < -682) {
							actor.speed = -682;
						}
						if (actor.speed > 682) {
							actor.speed = 682;
						}

						if (actor.targetSpeed < -682) {
							actor.targetSpeed = -682;
						}
						if (actor.targetSpeed > 682) {
							actor.targetSpeed = 682;
						}

						// These overrides come after the clamp, so their targets are not limited
						// to ±682; brakeLevel 5 gives -30.
						if (LevelScene.player.brakeLevel > 0 && actor.frameIndex == 12) {
							if (actor.originX == 0 || anchorprev.hasFlag(2)) {
								if (LevelScene.currentState != 4) {
									actor.targetSpeed = LevelScene.player.brakeLevel * -6;
								}
							}
						}

						if (actor.frameIndex == 14) {
							actor.targetSpeed = -256;
							// Every 7 ticks a kind-14 actor drops a falling item (kind 34, flag
							// 4096) with speed -1706. Gravity of 170 per tick turns it down after
							// 11 ticks: -1706 + 10 * 170 = -6. No item drops while its chunk is
							// frame 183..186 or has animFrame 3.
							if (LevelScene.elapsedTicks % 7 == 1 && actor.chunk.frameIndex != 183 && actor.chunk.frameIndex != 184 && actor.chunk.frameIndex != 185 && actor.chunk.frameIndex != 186 && actor.chunk.animFrame != 3) {
								Actor.spawnWithAngle(34, LevelScene.spriteCount, 4096, actor.offsetX, actor.offsetY, 2, -1706);
							}
						}
						// Eases toward the target by 34 per tick without overshoot: 100 toward 50
						// gives 66, then 32, which snaps to 50.
						if (actor.speed > actor.targetSpeed) {
							actor.speed -= 34;
							if (actor.speed <= actor.targetSpeed) {
								actor.speed = actor.targetSpeed;
							}
						} else if (actor.speed < actor.targetSpeed) {
							actor.speed += 34;
							if (actor.speed >= actor.targetSpeed) {
								actor.speed = actor.targetSpeed;
							}
						}
						actor.position += actor.speed;
						// ballFrame = sortKey * 3 / 256 mod 24, with negatives wrapped up.
						// Example: sortKey 2560 gives 30, which is frame 6; -5 becomes 19.
						int i = actor.sortKey * 3 >> 8;
						if (i >= 24) {
							i %= 24;
						}
						for (; i < 0; i += 24)
							;
						actor.ballFrame = (byte) i;
						break;
					}
					case 8: { // pushed back onto the previous group
						// At index 0 there is nothing to rejoin, so the range from this actor to
						// its group head switches from pushing (8) to stopped (16).
						if (anchorprev == null) {
							clearFlagRange(8, actor.originX, group);
							setFlagRange(16, actor.originX, group);
						} else if ((anchorprev.originY & 8) == 0 && -actor.distanceTo(actor.originX - 1) >= 512) {
							clearFlagRange(8, actor.originX, group);
							byte prevGroup = anchorprev.groupHead;
							// Gives the range from this group's bit-4 actor up to the previous
							// group's head the previous actor's speeds. shiftChunks then respaces
							// it 682 apart.
							anchorprev.copyRange(actor.findFlaggedIndex(), prevGroup);
							shiftChunks(actor.findFlaggedIndex(), prevGroup);
						}
						break;
					}

					case 2:
						// Kind 12 whose lower neighbour is within 3840 of the exit: on first
						// entry, sets bonusActive and exitReady (queuing menu 189 once, on the
						// first level only). It then counts the colours of the up to five actors
						// just below into comboSlots and sets comboSlots[6] to 5.
						if (actor.frameIndex == 12 && actor.originX > 0) {
							if (anchorprev.sortKey + 3840 > LevelScene.exitSprite.offset) {
								if (!LevelScene.bonusActive) {
									LevelScene.bonusActive = true;
									if (LevelScene.firstLevelFlag && !LevelScene.exitReady) {
										LevelScene.queueStateWithMenu(189);
									}
									LevelScene.exitReady = true;
									for (int i = actor.originX - 1; i > actor.originX - 6 && i >= 0; i--) {
										if (LevelScene.sprites[i].frameIndex <= 6) {
											LevelScene.comboSlots[LevelScene.sprites[i].frameIndex]++;
										}
									}
									LevelScene.comboSlots[6] = 5;
								}
								// A recount happens whenever comboSlots[6] has fallen below 3;
								// leaving the zone clears slots 0..5.
								if (LevelScene.comboSlots[6] < 3) {
									for (int i = 0; i < 6; i++) {
										LevelScene.comboSlots[i] = 0;
									}
									for (int i = actor.originX - 1; i > actor.originX - 6 && i >= 0; i--) {
										if (LevelScene.sprites[i].frameIndex <= 6) {
											LevelScene.comboSlots[LevelScene.sprites[i].frameIndex]++;
										}
									}
									LevelScene.comboSlots[6] = 5;
								}
							} else {
								if (LevelScene.bonusActive) {
									LevelScene.bonusActive = false;
									for (int i = 0; i < 6; i++) {
										LevelScene.comboSlots[i] = 0;
									}
								}
							}
						}
						// When the actor above is chained and the same colour, kind 16, or this
						// actor is kind 13, that group goes from bit 16 (target 0) to bit 64
						// (losing 68 per tick). Otherwise bit 64 on this actor switches it back,
						// unless the front is kind 13.
						if ((front.originY & 1) != 0 && (front.frameIndex == actor.frameIndex || front.frameIndex == 16 || actor.frameIndex == 13)) {
							clearFlagRange(16, actor.originX + 1, frontGroup);
							setFlagRange(64, actor.originX + 1, frontGroup);
						} else {
							if ((actor.originY & 64) != 0 && front.frameIndex != 13) {
								clearFlagRange(64, actor.originX + 1, frontGroup);
								setFlagRange(16, actor.originX + 1, frontGroup);
							}
						}

						// Contact happens when the next actor is under one spacing (682) ahead;
						// the stop (16) and push (8) bits of this group spread to the front group.
						if (actor.distanceTo(actor.originX + 1) < 682) {
							if ((front.originY & 16) != 0) {
								clearFlagRange(16, actor.originX + 1, frontGroup);
							}

							if ((actor.originY & 16) != 0) {
								setFlagRange(16, actor.originX + 1, frontGroup);
							}

							if ((actor.originY & 8) != 0) {
								setFlagRange(8, actor.originX + 1, frontGroup);
							}

							// A kind-13 front stops its group and is removed. The actor shifted
							// into its slot gets bit 4 if chained, so it starts a group. The break
							// ends only this bit's case; later bits of the same actor are still
							// checked.
							if (front.frameIndex == 13) {
								setFlagRange(16, front.originX, frontGroup);
								front.reset();
								front = LevelScene.sprites[actor.originX + 1];
								if (front.hasFlag(1)) {
									front.setFlag(4);
								}
								break;
							}

							// A kind-14 front removes both itself and this actor. front goes first
							// because it has the higher index, so this actor's slot is unchanged.
							if (front.frameIndex == 14) {
								EffectSystem.spawnEffectWithParam(46, 1, actor.offsetX, actor.offsetY, actor.frameIndex);
								front.reset();
								front = LevelScene.sprites[actor.originX + 1];
								actor.reset();
								break;
							}

							// Merge: this actor stops being a group end, and groups are rebuilt.
							// It becomes the new low end (bit 4) when it is kind 13, at index 0,
							// or just above another group's head.
							actor.clearFlag(2);
							actor.clearFlag(4);
							Actor.updateGroups();
							group = actor.groupHead;
							if (actor.frameIndex == 13 || actor.originX == 0 || anchorprev.hasFlag(2)) {
								actor.setFlag(4);
							}

							// The front loses bit 4 so it no longer starts a group of its own; bit
							// 2 is already clear here.
							if (!front.hasFlag(2) && front.hasFlag(1)) {
								front.clearFlag(2);
								front.clearFlag(4);
								Actor.updateGroups();
							}

							clearFlagRange(32, actor.findFlaggedIndex(), group);
							clearFlagRange(64, actor.findFlaggedIndex(), group);
							// Unless pushing, the front takes 3/4 of the summed speeds and passes
							// it to the whole merged group. Example: front 400 and this 200 give
							// 450.
							if ((actor.originY & 8) == 0) {
								front.speed = (front.speed + actor.speed) * 3 / 4;
								front.copyRange(actor.findFlaggedIndex(), group);
							}

							shiftChunks(actor.findFlaggedIndex(), group);

							int startIndex = groupStart(actor.originX);
							int endIndex = groupEnd(actor.originX);
							int size;
							// Clears a same-colour run of at least 3 that contains this actor
							// below its top. Example: start 4, end 6 gives size 3.
							if (startIndex <= actor.originX && endIndex > actor.originX && (size = endIndex + 1 - startIndex) >= 3) {
								LevelScene.resolveRun(startIndex, endIndex);
							}
						}
						break;

					case 1024: { // flying shot
						// hitX and hitY are copied after each search because the next search
						// overwrites them.
						int leftTarget = Actor.findNearestTarget(actor.originX);
						int leftTargetX = actor.hitX;
						int leftTargetY = actor.hitY;
						int rightTarget = Actor.findNearestEnemy(actor.originX);
						int rightTargetX = actor.hitX;
						int rightTargetY = actor.hitY;

						// Kind 17 passes through every tile on its path until one with originY 0,
						// where it stops and becomes a blast (8192). Enemies are then skipped.
						// Otherwise every enemy on the path is hit, and the shot keeps flying.
						if (actor.frameIndex == 17) {
							while (leftTarget != -1) {
								Actor.attack(actor.originX, leftTarget);
								if (LevelScene.tiles[leftTarget].originY != 0) {
									leftTarget = Actor.findNearestTarget(actor.originX);
								} else {
									actor.offsetX = actor.hitX;
									actor.offsetY = actor.hitY;
									actor.setFlag(8192);
									rightTarget = -1;
									break;
								}
							}
							GameObject.clearVisited();
							while (rightTarget != -1) {
								Actor.advance(actor.originX, rightTarget);
								rightTarget = Actor.findNearestEnemy(actor.originX);
							}
							actor.move();
							break;
						}

						int distanceTarget = Integer.MAX_VALUE;
						int distanceEnemy = Integer.MAX_VALUE;
						if (leftTarget != -1) {
							distanceTarget = GameUtils.approxHypot(LevelScene.player.offsetX - leftTargetX, LevelScene.player.offsetY - leftTargetY);
						}
						if (rightTarget != -1) {
							distanceEnemy = GameUtils.approxHypot(LevelScene.player.offsetX - rightTargetX, LevelScene.player.offsetY - rightTargetY);
						}
						// Keeps only the hit nearer to the player, and a tie goes to the enemy.
						// With no hit at all both distances are Integer.MAX_VALUE, both targets
						// end as -1, and the shot just moves.
						if (distanceTarget < distanceEnemy) {
							rightTarget = -1;
						} else {
							leftTarget = -1;
						}

						if (rightTarget != -1) {
							Actor.advance(actor.originX, rightTarget);
							actor.reset();
							break;
						}

						if (leftTarget != -1) {
							Actor.attack(actor.originX, leftTarget);
							// attack marks tiles visited; clearing the mark lets this tile be hit
							// again by a later shot.
							LevelScene.tiles[leftTarget].visited = false;
							actor.reset();
							break;
						}

						actor.move();
						break;
					}

					case 4096: { // falling item
						int prevX = actor.offsetX;
						int prevY = actor.offsetY;
						actor.offsetY += actor.speed;
						actor.speed += 170;
						if (actor.frameIndex == 33 || actor.frameIndex == 34) {
							EffectSystem.spawnEffectAt(47, 2, actor.offsetX, actor.offsetY);
						}
						// No pickup while the item still rises.
						if (actor.speed < 0) {
							break;
						}
						if (LevelScene.player.magnetLevel > 0) {
							int repel = GameUtils.approxHypot(actor.offsetX - LevelScene.player.offsetX, actor.offsetY - LevelScene.player.offsetY);
							if (repel < (LevelScene.player.magnetLevel == 5 ? GameCanvas.canvasHeight * 2 / 3 : GameCanvas.canvasHeight / 2)) {
								// Pushes away from the player by magnetLevel * 512 units: magnetLevel 2
								// moves it 1024, 4 pixels.
								actor.offsetX -= LevelScene.player.magnetLevel * 512 * (actor.offsetX - LevelScene.player.offsetX) / repel;
								actor.offsetY -= LevelScene.player.magnetLevel * 512 * (actor.offsetY - LevelScene.player.offsetY) / repel;
							}
						}
						// Falling below the play area removes the item; in state 6 nothing is
						// collected.
						if (actor.offsetY > GameCanvas.playHeight << 8) {
							actor.reset();
							break;
						}
						if (LevelScene.currentState == 6) {
							break;
						}
						int currentX = actor.offsetX;
						int currentY = actor.offsetY;
						// Pickup box around the player: half of sampleOffsets[2] and [3] (shifted
						// to fixed point) plus 2046 on each side.
						int minX = LevelScene.player.offsetX - (RaceView.sampleOffsets[2] << 8) / 2 - 2046;
						int maxX = LevelScene.player.offsetX + (RaceView.sampleOffsets[2] << 8) / 2 + 2046;
						int minY = LevelScene.player.offsetY - (RaceView.sampleOffsets[3] << 8) / 2 - 2046;
						int maxY = LevelScene.player.offsetY + (RaceView.sampleOffsets[3] << 8) / 2 + 2046;
						// Skipped only when the old and new positions are both beyond the same
						// side of the box, so a fast item crossing it within one tick still
						// counts.
						if (prevX < minX && currentX < minX || prevX > maxX && currentX > maxX || prevY < minY && currentY < minY || prevY > maxY && currentY > maxY) {
							break;
						}
						LevelScene.player.applyBonus(actor.frameIndex);
						actor.reset();
						break;
					}

					case 8192: {
						// A kind-17 blast is removed without effect. Other blasts hit every enemy
						// in range first, then every tile in range, until the searches return -1.
						if (actor.frameIndex == 17) {
							actor.reset();
							break;
						}
						int leftTarget = Actor.findNearestTarget(actor.originX);
						int rightTarget = Actor.findNearestEnemy(actor.originX);
						while (rightTarget != -1) {
							Actor.advance(actor.originX, rightTarget);
							rightTarget = Actor.findNearestEnemy(actor.originX);
						}
						while (leftTarget != -1) {
							Actor.attack(actor.originX, leftTarget);
							leftTarget = Actor.findNearestTarget(actor.originX);
						}
						GameObject.clearVisited();
						if (actor.frameIndex == 35) {
							EffectSystem.spawnEffectAt(51, 1, actor.offsetX, actor.offsetY);
						} else {
							EffectSystem.spawnEffectAt(52, 1, actor.offsetX, actor.offsetY);
						}
						// Shakes the screen and removes the blast; effect 51 marks a kind-35
						// blast, 52 every other.
						LevelScene.addShake(5, 4);
						actor.reset();
						break;
					}

					case 16384:
						// findNearestEnemy skips actors with bit 128 for non-blast shots; here the
						// bit is cleared once no flying shot is left.
						if (LevelScene.spawnDelay == 0) {
							actor.clearFlag(128);
						}
						actor.move();
						break;
					}
				}
			}
			// Steps back by the number of removals at or below this index (see reset), so no actor
			// is skipped.
			if (LevelScene.pickCount > 0) {
				index -= LevelScene.pickCount;
				LevelScene.pickCount = 0;
			}
			if (index < 0) {
				index = 0;
			}
		}
		// The order matters: updateTypes reads the chunk set by updatePositions and the sortKey
		// refreshed just before it.
		updatePositions();
		updateSortKeys();
		updateTypes();
	}

	/**
	 * Lays the two aim markers along the player's heading: the first starts at the player and the
	 * second where the first ended.
	 */
	public static final void spawnPair() {
		// Aim power by aimLineLevel: 1 gives 2560, 2 gives 4454, 4 gives 8242, 5 is raised to
		// 12032. A running flash timer forces 12032 even at level 0; otherwise level 0 draws
		// nothing.
		int power = 2560 + (LevelScene.player.aimLineLevel - 1) * 1894;
		if (LevelScene.player.aimLineLevel == 5) {
			power = 12032;
		}
		if (LevelScene.player.aimLineLevel == 0 && LevelScene.flashTimer <= 0) {
			power = 0;
		}
		if (power == 0) {
			return;
		}
		if (LevelScene.flashTimer > 0) {
			power = 12032;
		}
		int shotAngle = LevelScene.player.heading;
		for (int shot = 0; shot < 2 && LevelScene.stateFlag != 1; shot++) {
			Actor shotSprite = RaceView.markers[shot];
			shotSprite.offsetX = shot == 0 ? LevelScene.player.offsetX : RaceView.markers[shot - 1].offsetX;
			shotSprite.offsetY = shot == 0 ? LevelScene.player.offsetY : RaceView.markers[shot - 1].offsetY;
			shotSprite.angle = (short) shotAngle;
			shotSprite.speed = power;
			int leftTarget = Actor.findNearestTarget(shotSprite.originX);
			int distTarget = Integer.MAX_VALUE;
			int leftTargetX = shotSprite.hitX;
			int leftTargetY = shotSprite.hitY;
			if (leftTarget != -1) {
				distTarget = GameUtils.approxHypot(LevelScene.player.offsetX - leftTargetX, LevelScene.player.offsetY - leftTargetY);
			}
			int rightTarget = Actor.findNearestEnemy(shotSprite.originX);
			int distEnemy = Integer.MAX_VALUE;
			int rightTargetX = shotSprite.hitX;
			int rightTargetY = shotSprite.hitY;
			if (rightTarget != -1) {
				distEnemy = GameUtils.approxHypot(LevelScene.player.offsetX - rightTargetX, LevelScene.player.offsetY - rightTargetY);
			}
			if (distTarget < distEnemy) {
				shotSprite.offsetX = leftTargetX;
				shotSprite.offsetY = leftTargetY;
				// An unvisited bumper tile (187 or 188) bounces the line. The tile is marked
				// visited, power drops by a sixth of the distance, and the heading reflects as 2 *
				// normal + 180 - old, mod 360. Example: normal 90 and old 30 give 330.
				if ((LevelScene.tiles[leftTarget].frameIndex == 188 || LevelScene.tiles[leftTarget].frameIndex == 187) && !LevelScene.tiles[leftTarget].visited) {
					LevelScene.tiles[leftTarget].visited = true;
					power -= distTarget / 6;
					int len = (LevelScene.tiles[leftTarget].frameIndex == 188 ? 512 : 384) * 6;
					int dstX = (LevelScene.tiles[leftTarget].offsetX << 8) + len;
					int dstY = (LevelScene.tiles[leftTarget].offsetY << 8) + len;
					int newAngle = GameUtils.atan2Deg(dstY - leftTargetY >> 8, -dstX + leftTargetX >> 8);
					shotAngle = (newAngle + (180 - shotAngle + newAngle)) % 360;
				} else {
					power = 0;
				}
			} else if (rightTarget != -1) {
				shotSprite.offsetX = rightTargetX;
				shotSprite.offsetY = rightTargetY;
				power = 0;
			} else {
				// With no hit the marker advances one full step; move applies the same
				// subtraction.
				shotSprite.offsetX -= shotSprite.offsetX() * 6;
				shotSprite.offsetY -= shotSprite.offsetY() * 6;
				power = 0;
			}
			EffectSystem.spawnEffectWithParam(60, 1, shotSprite.offsetX, shotSprite.offsetY, 2);
		}
		// Clears the visited marks set on bumpers above, so the real shot can bounce off them.
		GameObject.clearVisited();
	}

	/**
	 * A shot hitting a chained or wrapping actor. Kind 17 destroys it outright; kinds 15 and 35
	 * turn into a blast at the target, or, if already a blast, destroy it. Any other shot joins
	 * the chain via splitFrom.
	 */
	private static void advance(int shooter, int target) {
		Actor arrow = LevelScene.sprites[shooter];
		SpriteAnchor object = LevelScene.sprites[target];
		// Set to -1 when a run clears on this hit.
		LevelScene.chainCount = 0;
		if (arrow.frameIndex == 17) {
			if (object.hasFlag(16384)) {
				LevelScene.destroyAt(target);
			} else {
				LevelScene.resolveRun(target, target);
			}
			return;
		}
		if (arrow.frameIndex == 15 || arrow.frameIndex == 35) {
			// Compares the whole flag word, so a blast carrying any extra bit takes the other
			// branch.
			if (arrow.originY == 8192) {
				if (object.hasFlag(16384)) {
					LevelScene.destroyTarget(target, true);
				} else {
					LevelScene.resolveRunAt(target, target, true);
				}
			} else {
				Actor.spawnWithAngle(15, LevelScene.spriteCount, 8192, object.offsetX, object.offsetY, arrow.type, 0);
				GameUtils.playTrack(15);
				GameUtils.vibrate(500);
			}
			return;
		}
		arrow.offsetX = arrow.hitX;
		arrow.offsetY = arrow.hitY;
		int side = arrow.compareDirection(target);
		splitFrom(arrow, target, side);
		// With side 0 the new ball was inserted above the target, so target + 1 is the new ball.
		if (side == 0) {
			target++;
		}
		int startIndex = groupStart(target);
		int endIndex = groupEnd(target);
		int size;
		if ((size = endIndex + 1 - startIndex) >= 3) {
			LevelScene.chainCount = -1;
			LevelScene.resolveRun(startIndex, endIndex);
			return;
		}
		// A join with no match of three resets the streak counters and plays track 10.
		LevelScene.streak = 0;
		LevelScene.chainLength = 0;
		LevelScene.lastBonusTier = 0;
		GameUtils.playTrack(10);
		// Unless the new ball heads its group, everything above it up to the next group head is
		// pushed (bit 8): +34 speed, then the speeds are copied across that range.
		if (target + 1 <= LevelScene.spriteCount && !LevelScene.sprites[target].hasFlag(2)) {
			setFlagRange(8, target + 1, LevelScene.sprites[target + 1].groupHead);
			LevelScene.sprites[target + 1].speed += 34;
			LevelScene.sprites[target + 1].copyRange(target + 1, LevelScene.sprites[target + 1].groupHead);
		}
	}

	/**
	 * A shot hitting tile target. A first hit on a bumper bounces the shot. A matching or wild
	 * shot cracks the tile (state 3), and a second hit destroys it (state 4). Anything else is a
	 * miss that resets the streak.
	 */
	public static final void attack(int shooter, int target) {
		Actor arrow = LevelScene.sprites[shooter];
		GameObject node = LevelScene.tiles[target];
		boolean comboBroken = false;
		if (node.frameIndex == 187 || node.frameIndex == 188) {
			if (!node.visited) {
				node.visited = true;
				if (arrow.frameIndex == 17) {
					return;
				}
				// Bumper centre: tile offset plus half its size, 3072 for 188 and 2304 otherwise.
				// The bounce angle uses the same reflection as spawnPair.
				int len = (node.frameIndex == 188 ? 512 : 384) * 6;
				int dstX = (node.offsetX << 8) + len;
				int dstY = (node.offsetY << 8) + len;
				int newAngle = GameUtils.atan2Deg(dstY - arrow.hitY >> 8, -dstX + arrow.hitX >> 8);
				int bounceAngle = (newAngle + (180 - arrow.angle + newAngle)) % 360;
				// The bounced shot is appended as a new flag-1024 shot, moved one step at quarter
				// speed so it leaves the bumper, and then given full speed.
				Actor.spawnCore(arrow.frameIndex, LevelScene.spriteCount, 1024, arrow.hitX, arrow.hitY, arrow.type, arrow.speed, arrow.position, bounceAngle, true);
				LevelScene.sprites[LevelScene.spriteCount - 1].speed = arrow.speed / 4;
				LevelScene.sprites[LevelScene.spriteCount - 1].move();
				LevelScene.sprites[LevelScene.spriteCount - 1].speed = arrow.speed;
				GameUtils.playTrack(18);
				return;
			}
		}
		int px = (node.offsetX << 8) + 2304;
		int py = (node.offsetY << 8) + 2304;
		// Tile colour is frameIndex - 200; shots 15, 16 and 17 and blasts 35 match any colour.
		if (arrow.frameIndex == node.frameIndex - 200 || arrow.frameIndex == 17 || arrow.frameIndex == 15 || arrow.frameIndex == 16 || arrow.frameIndex == 35) {
			if (node.state != 4 && !node.visited) {
				// Tiles with originY 0 reject every shot except blasts 15 and 35.
				if (node.originY == 0 && arrow.frameIndex != 15 && arrow.frameIndex != 35) {
					GameUtils.playTrack(19);
					EffectSystem.spawnEffectWithParam(61, 1, px, py, arrow.frameIndex);
					return;
				}
				if (arrow.frameIndex != 15 && arrow.frameIndex != 35 && arrow.frameIndex != 17 && !arrow.hasFlag(256)) {
					LevelScene.streak++;
					if (LevelScene.streak > LevelScene.bestStreak) {
						LevelScene.bestStreak = LevelScene.streak;
					}
					if (LevelScene.streak >= 3) {
						EffectSystem.spawnEffectWithParam(58, 0, px, py, LevelScene.streak);
					}
					// Score is streak * 100 + 300, at least 500: streak 1 and 2 give 500, streak 3
					// gives 600. Piercing shots, blast kinds and bit-256 shots score nothing.
					int val = LevelScene.streak * 100 + 300;
					if (val < 500) {
						val = 500;
					}
					LevelScene.score += val;
					EffectSystem.spawnEffectWithParam(50, 0, px, py, val);
				}
				LevelScene.chainLength++;
				if (LevelScene.chainLength > LevelScene.maxCombo) {
					LevelScene.maxCombo = LevelScene.chainLength;
				}
				// A kind-15 shot that is not yet a blast only spawns its blast here. The blast
				// does the damage on its own tick.
				if (arrow.frameIndex == 15 && arrow.originY != 8192) {
					Actor.spawnWithAngle(15, LevelScene.spriteCount, 8192, px, py, arrow.type, 0);
					GameUtils.playTrack(15);
					GameUtils.vibrate(500);
					return;
				}
				if (node.state != 3) {
					node.state = 3;
					// The cracked frame (colour + 6) is painted into LevelScene.backGraphics, and
					// the tile is left visited so the same shot cannot hit it twice.
					node.sprite.start(node.frameIndex - 200 + 6);
					node.sprite.paint(node.offsetX, node.offsetY, LevelScene.backGraphics);
					if (node.originY == 0) {
						node.sprite.start(19);
					}
					node.visited = true;
					GameUtils.playTrack(11);
					EffectSystem.spawnEffectWithParam(46, 1, px, py, node.frameIndex - 200);
					return;
				}
				node.state = 4;
				node.sprite.start(20);
				node.sprite.paint(node.offsetX, node.offsetY, LevelScene.backGraphics);
				// Destruction lowers the colour count and may give the player's held balls new
				// colours.
				LevelScene.comboCounts[node.frameIndex - 200]--;
				reassignTargets();
				GameObject n = node;
				// Follows parent links until it returns to node. The combo is intact only if every
				// tile met on the way is destroyed, which gives track 15 and a vibration.
				if (node.parent != null) {
					do {
						n = n.parent;
						if (n.state != 4) {
							comboBroken = true;
						}
					} while (node != n && !comboBroken);
				}
				if (!comboBroken) {
					GameUtils.playTrack(15);
					GameUtils.vibrate(500);
				} else {
					GameUtils.playTrack(11);
				}
				EffectSystem.spawnEffectWithParam(46, 1, px, py, node.frameIndex - 200);
				return;
			}
		}
		LevelScene.streak = 0;
		LevelScene.chainLength = 0;
		LevelScene.lastBonusTier = 0;
		GameUtils.playTrack(19);
		EffectSystem.spawnEffectWithParam(61, 1, px, py, arrow.frameIndex);
	}

	/**
	 * Skips hidden actors (frameIndex -1) and those more than 8 pixels outside the canvas, then
	 * draws the sprite centred on the point.
	 */
	public final void paint(Graphics g) {
		if (sprite != null) {
			if (frameIndex == -1) {
				return;
			}
			if (offsetX >= -2048 && offsetX <= GameCanvas.canvasWidth + 2048 && offsetY >= -2048) {
				if (offsetY > GameCanvas.canvasHeight + 2048) {
					return;
				}
				// Chained colour balls show their rolling frame from ballFrame.
				if ((originY & 1) != 0 && frameIndex < 6) {
					sprite.start(ballFrame);
				}
				sprite.paint((offsetX >> 8) - (sprite.getWidth2() >> 1), (offsetY >> 8) - (sprite.getHeight() >> 1), g);
			}
		}
	}

	private void move() {
		// One step is six times the velocity components, and it is subtracted; findNearestTarget
		// and findNearestEnemy test the same segment before this move.
		int dx = offsetX() * 6;
		int dy = offsetY() * 6;
		if (frameIndex == 17) {
			EffectSystem.spawnByType(48, 1, offsetX, offsetY, dx, dy, 0);
		}
		offsetX -= dx;
		offsetY -= dy;
		// The border is 16 pixels, and shots add their step length so they are not lost before
		// they could hit something at the edge.
		int borderSize = 16 + (hasFlag(1024) ? GameUtils.approxHypot(dx, dy) >> 8 : 0);
		if (offsetY < -borderSize << 8 || offsetY > GameCanvas.playHeight + borderSize << 8 || offsetX < -borderSize << 8 || offsetX > GameCanvas.playWidth + borderSize << 8) {
			// Wrapping actors jump across by the play size plus both borders: with playWidth 240,
			// x under -16 pixels gains 272 pixels. Shots that leave are removed.
			if (hasFlag(16384)) {
				offsetX += offsetX < -borderSize << 8 ? GameCanvas.playWidth + 2 * borderSize << 8 : 0;
				offsetY += offsetY < -borderSize << 8 ? GameCanvas.playHeight + 2 * borderSize << 8 : 0;
				offsetX -= offsetX > GameCanvas.playWidth + borderSize << 8 ? GameCanvas.playWidth + 2 * borderSize << 8 : 0;
				offsetY -= offsetY > GameCanvas.playHeight + borderSize << 8 ? GameCanvas.playHeight + 2 * borderSize << 8 : 0;
			} else if (hasFlag(1024)) {
				reset();
			}
		}
	}

	/**
	 * Turns each chained actor's chunk and position into a screen point, first moving it to the
	 * chunk its position falls in.
	 */
	private static void updatePositions() {
		for (int index = 0; index < LevelScene.spriteCount; index++) {
			Actor actor = LevelScene.sprites[index];
			if ((actor.originY & 1) != 0) {
				if (actor.chunk == null) {
					actor.offsetX = 2 * GameCanvas.playWidth << 8;
					actor.offsetY = 2 * GameCanvas.playHeight << 8;
					// A chained actor without a chunk is parked at twice the play size, and the
					// return skips every later actor in this pass.
					return;
				}
				if (actor.position < 0) {
					// Negative positions move back through child chunks, adding each weight; a
					// missing or hidden child leaves the position negative.
					while (true) {
						if (actor.chunk.child == null || actor.chunk.child.frameIndex == -1) {
							break;
						}
						actor.chunk = actor.chunk.child;
						actor.position += actor.chunk.weight;
						if (actor.position >= 0) {
							break;
						}
					}
				} else if (actor.position > actor.chunk.weight) {
					while (true) {
						// Running past the last parent chunk: a head hands bit 2 to the actor
						// below. The actor is removed, groups are rebuilt, state 3 changes to
						// state 1, and the pass ends.
						if (actor.chunk.parent == null || actor.chunk.parent.frameIndex == -1) {
							if ((actor.originY & 2) != 0 && actor.originX - 1 >= 0) {
								LevelScene.sprites[actor.originX - 1].setFlag(2);
							}
							actor.reset();
							updateGroups();
							if (LevelScene.currentState == 3) {
								LevelScene.changeState(1);
							}
							return;
						}
						actor.position -= actor.chunk.weight;
						actor.chunk = actor.chunk.parent;
						if (actor.position < actor.chunk.weight) {
							break;
						}
					}
				}
				actor.offsetX = (actor.chunk.offsetX << 8) + GameObject.screenPosition(actor.chunk.frameIndex, actor.position, 0) * 6;
				actor.offsetY = (actor.chunk.offsetY << 8) + GameObject.screenPosition(actor.chunk.frameIndex, actor.position, 1) * 6;
				// Bit 128 marks actors on an animFrame-3 chunk; findNearestEnemy skips them for
				// non-blast shots.
				if (actor.chunk.animFrame == 3) {
					actor.originY |= 128;
				} else {
					actor.originY &= -129;
				}
			}
		}
	}

	/**
	 * Sets each chained actor's type from the animFrame of its chunk and the neighbouring ones.
	 * 341 is half a ball spacing, and animFrame 2 maps to type 3.
	 */
	private static void updateTypes() {
		for (int index = 0; index < LevelScene.spriteCount; index++) {
			Actor actor = LevelScene.sprites[index];
			if ((actor.originY & 1) != 0) {
				byte chunkAnimation = actor.chunk.animFrame == 3 ? (byte) 0 : actor.chunk.animFrame;
				byte chunkRegression = actor.chunk.parent == null || actor.chunk.parent.animFrame == 3 ? (byte) 0 : actor.chunk.parent.animFrame;
				byte chunkProgression = actor.chunk.child == null || actor.chunk.child.animFrame == 3 ? (byte) 0 : actor.chunk.child.animFrame;
				int sortKey = actor.sortKey;
				int nextChunkDistance = actor.chunk.parent == null ? Integer.MAX_VALUE : actor.chunk.parent.offset;
				int previousChunkDistance = actor.chunk.offset;
				byte nextChunkType = actor.chunk.parent == null ? (byte) 0 : actor.chunk.parent.animFrame;
				byte previousChunkType = actor.chunk.child == null ? (byte) 0 : actor.chunk.child.animFrame;
				byte currentChunkType = actor.type == 3 ? (byte) 0 : actor.type;
				// chunks shorter than one ball look one chunk further in both directions
				if (actor.chunk.weight < 341) {
					previousChunkDistance = actor.chunk.child == null ? 0 : actor.chunk.child.offset;
					if (actor.chunk.parent != null) {
						chunkRegression = actor.chunk.parent.parent == null || actor.chunk.parent.parent.animFrame == 3 ? (byte) 0 : actor.chunk.parent.parent.animFrame;
						nextChunkType = actor.chunk.parent.parent == null ? (byte) 0 : actor.chunk.parent.parent.animFrame;
						nextChunkDistance = actor.chunk.parent.parent == null ? Integer.MAX_VALUE : actor.chunk.parent.parent.offset;
					}
					if (actor.chunk.child != null) {
						chunkProgression = actor.chunk.child.child == null || actor.chunk.child.child.animFrame == 3 ? (byte) 0 : actor.chunk.child.child.animFrame;
						previousChunkType = actor.chunk.child.child == null ? (byte) 0 : actor.chunk.child.child.animFrame;
					}
				}
				if (nextChunkType == 2) {
					nextChunkType = 3;
				}
				if (previousChunkType == 2) {
					previousChunkType = 3;
				}
				// Well inside a chunk, the type is simply the chunk's own.
				if (sortKey - 341 > previousChunkDistance && sortKey + 341 < nextChunkDistance) {
					actor.type = actor.chunk.animFrame == 2 ? (byte) 3 : actor.chunk.animFrame;
				}

				// Moving forward, within half a spacing of the next chunk, the actor takes that
				// chunk's type when it ranks above the current one. Moving back, it does the same
				// with the previous chunk.
				if (actor.speed > 0) {
					if (sortKey + 341 >= nextChunkDistance && (chunkRegression > currentChunkType || chunkAnimation > currentChunkType)) {
						actor.type = nextChunkType;
					} else if (sortKey - 341 >= previousChunkDistance && currentChunkType > chunkAnimation && currentChunkType != chunkRegression) {
						actor.type = actor.chunk.animFrame;
					}
				} else if (sortKey - 341 <= previousChunkDistance && (chunkProgression > currentChunkType || chunkAnimation > currentChunkType)) {
					actor.type = previousChunkType;
				} else if (sortKey + 341 <= nextChunkDistance && currentChunkType > chunkAnimation && currentChunkType != chunkProgression) {
					actor.type = actor.chunk.animFrame;
				}
				// animFrame 1 on this chunk, or on a neighbour within half a spacing, forces type
				// 1 over all earlier choices.
				if (actor.chunk.parent != null && actor.chunk.parent.offset < actor.sortKey + 341 && actor.chunk.parent.animFrame == 1) {
					actor.type = 1;
				}
				if (actor.chunk.child != null && actor.sortKey - 341 < actor.chunk.offset && actor.chunk.child.animFrame == 1) {
					actor.type = 1;
				}
				if (actor.chunk.animFrame == 1) {
					actor.type = 1;
				}
			}
		}
	}

	/**
	 * Positive when the actor at index is further along. A non-chained actor gives
	 * Integer.MAX_VALUE.
	 */
	private int distanceTo(int index) {
		if (!LevelScene.sprites[index].hasFlag(1)) {
			return Integer.MAX_VALUE;
		}
		return LevelScene.sprites[index].sortKey - sortKey;
	}

	/**
	 * Walks down to the nearest actor with bit 4, the low end of this group, or stops at 0.
	 * Example: bit 4 at index 2 and this at 5 gives 2.
	 */
	private int findFlaggedIndex() {
		int l;
		for (l = originX; (LevelScene.sprites[l].originY & 4) == 0; l--) {
			if (l <= 0) {
				return l;
			}
		}
		return l;
	}

	/**
	 * Walks down from max over one colour, with kind 16 wild (the colour below a 16 is taken). It
	 * stops at a colour change, at bit 4, at index 0 or above a kind 13. Example: colours 2,2,2,4
	 * at indexes 2..5 with no bit 4 give groupStart(4) = 2. Starting on a 13 returns max + 1.
	 */
	public static final int groupStart(int max) {
		int i;
		for (i = max; LevelScene.sprites[i].frameIndex != 13; i--) {
			int group = LevelScene.sprites[i].frameIndex;
			if (group == 16 && LevelScene.sprites[i - 1].frameIndex < 6) {
				group = LevelScene.sprites[i - 1].frameIndex;
			}
			for (; LevelScene.sprites[i].frameIndex != 13; i--) {
				if (LevelScene.sprites[i].frameIndex == 16 && i > 0) {
					group = LevelScene.sprites[i - 1].frameIndex;
				}
				if (i <= 0 || LevelScene.sprites[i - 1].frameIndex != group && LevelScene.sprites[i - 1].frameIndex != 16 || (LevelScene.sprites[i].originY & 4) != 0) {
					return i;
				}
			}
			return i + 1;
		}
		return ++i;
	}

	/**
	 * The upward mirror of groupStart. It stops at a colour change, at bit 2, at the last actor or
	 * below a kind 12; starting on a 12 returns min - 1.
	 */
	public static final int groupEnd(int min) {
		int i;
		for (i = min; LevelScene.sprites[i].frameIndex != 12; i++) {
			int group = LevelScene.sprites[i].frameIndex;
			if (group == 16 && LevelScene.sprites[i + 1].frameIndex < 6) {
				group = LevelScene.sprites[i + 1].frameIndex;
			}
			for (; LevelScene.sprites[i].frameIndex != 12; i++) {
				if (LevelScene.sprites[i].frameIndex == 16 && i < LevelScene.spriteCount - 1) {
					group = LevelScene.sprites[i + 1].frameIndex;
				}
				if (i >= LevelScene.spriteCount - 1 || LevelScene.sprites[i + 1].frameIndex != group && LevelScene.sprites[i + 1].frameIndex != 16 || (LevelScene.sprites[i].originY & 2) != 0) {
					return i;
				}
			}
			return i - 1;
		}
		return --i;
	}

	/**
	 * Inclusive range, and only chained actors are touched; start above end does nothing.
	 */
	public static final void setFlagRange(int mask, int groupStart, int groupEnd) {
		for (int i = groupStart; i <= groupEnd; i++) {
			if ((LevelScene.sprites[i].originY & 1) != 0) {
				LevelScene.sprites[i].setFlag(mask);
			}
		}
	}

	private static void clearFlagRange(int mask, int groupStart, int groupEnd) {
		for (int i = groupStart; i <= groupEnd; i++) {
			if ((LevelScene.sprites[i].originY & 1) != 0) {
				LevelScene.sprites[i].clearFlag(mask);
			}
		}
	}

	/**
	 * Respaces 682 apart from the start outward, each actor taking its neighbour's chunk: upward
	 * when start <= end, downward otherwise. Example: start 4 at position 100 gives 5 at 782 and 6
	 * at 1464. updatePositions later moves positions past the chunk weight into the right chunk.
	 */
	public static final void shiftChunks(int groupStart, int groupEnd) {
		if (groupStart > groupEnd) {
			if (groupEnd < 0) {
				groupEnd = 0;
			}
			for (int i = groupStart - 1; i >= groupEnd; i--) {
				LevelScene.sprites[i].chunk = LevelScene.sprites[i + 1].chunk;
				LevelScene.sprites[i].position = LevelScene.sprites[i + 1].position - 682;
			}
			return;
		}
		for (int i = groupStart + 1; i <= groupEnd; i++) {
			LevelScene.sprites[i].chunk = LevelScene.sprites[i - 1].chunk;
			LevelScene.sprites[i].position = LevelScene.sprites[i - 1].position + 682;
		}
	}

	/**
	 * Copies this actor's speed and target speed to every chained actor in the inclusive range.
	 */
	public final void copyRange(int groupStart, int groupEnd) {
		for (int i = groupStart; i <= groupEnd; i++) {
			if ((LevelScene.sprites[i].originY & 1) != 0) {
				LevelScene.sprites[i].targetSpeed = targetSpeed;
				LevelScene.sprites[i].speed = speed;
			}
		}
	}

	/**
	 * Returns the tile originX of the nearest tile hit on the next step, or -1. Tiles destroyed
	 * (state 4) or visited are skipped, and blasts also skip bumpers. Blasts test distance to the
	 * tile centre against 12288 plus half the tile. Other shots test the step segment against a
	 * circle with lineCircleHit.
	 */
	private static int findNearestTarget(int index) {
		Actor anchor = LevelScene.sprites[index];
		int offX = anchor.offsetX;
		int offY = anchor.offsetY;
		int prevX = anchor.offsetX - anchor.offsetX() * 6;
		int prevY = anchor.offsetY - anchor.offsetY() * 6;
		int dist = 2046;
		boolean blast;
		if ((blast = (anchor.originY & 8192) != 0)) {
			dist = 12288;
		}
		int closest = Integer.MAX_VALUE;
		int bestIndex = -1;
		int hit = -1;
		GameObject targetObject = null;
		for (int i = 0; i < LevelScene.targetTileCount; i++) {
			targetObject = LevelScene.tiles[LevelScene.targetTiles[i]];
			if (targetObject.state == 4 || targetObject.visited) {
				continue;
			}
			if (blast && (targetObject.frameIndex == 188 || targetObject.frameIndex == 187)) {
				continue;
			}

			int half = (targetObject.frameIndex == 188 ? 512 : 384) * 6;
			int reach = dist + half;
			int centerX = (targetObject.offsetX << 8) + half;
			int centerY = (targetObject.offsetY << 8) + half;

			int min = offX < prevX ? offX : prevX;
			int max = min == offX ? prevX : offX;
			int minY = offY < prevY ? offY : prevY;
			int maxY = minY == offY ? prevY : offY;

			// A cheap box test on the step's bounds rules out distant tiles before the circle
			// test.
			if (max < centerX - reach || min > centerX + reach || maxY < centerY - reach || minY > centerY + reach) {
				continue;
			}

			if (blast) {
				if (GameUtils.approxHypot(offX - centerX, offY - centerY) > reach) {
					continue;
				}
			} else {
				if ((hit = GameUtils.lineCircleHit(offX >> 8, offY >> 8, prevX >> 8, prevY >> 8, centerX >> 8, centerY >> 8, reach >> 8)) == -1) {
					continue;
				}
			}

			int d = GameUtils.approxHypot(offX - centerX, offY - centerY);
			// a matching colour wins a near tie
			if (targetObject.frameIndex - 200 == anchor.frameIndex) {
				d -= 8;
			}
			if (d < closest) {
				closest = d;
				bestIndex = targetObject.originX;
				// hit is the point's fraction of the step in 256ths: 128 puts hitX half a step
				// along from the current position.
				anchor.hitX = anchor.offsetX - (hit * anchor.offsetX() * 6 >> 8);
				anchor.hitY = anchor.offsetY - (hit * anchor.offsetY() * 6 >> 8);
			}
		}
		return bestIndex;
	}

	/**
	 * Returns the sprites index of the nearest actor hit on the next step, or -1. Only chained and
	 * wrapping actors count. Falling items, kinds 12, 13 and 14, and bit-128 actors hit by
	 * non-blast shots are skipped. The radius is 4092, or 12288 for a kind-15 blast and 21504 for
	 * a kind-35 blast.
	 */
	private static int findNearestEnemy(int index) {
		Actor anchor = LevelScene.sprites[index];
		int offX = anchor.offsetX;
		int offY = anchor.offsetY;
		int prevX = anchor.offsetX - anchor.offsetX() * 6;
		int prevY = anchor.offsetY - anchor.offsetY() * 6;
		int dist = 4092;
		boolean blast;
		if ((blast = (anchor.originY & 8192) != 0) && anchor.frameIndex == 15) {
			dist = 12288;
		} else if (blast && anchor.frameIndex == 35) {
			dist = 21504;
		}
		int closest = Integer.MAX_VALUE;
		int bestIndex = -1;
		int hit = -1;
		Actor object = null;
		for (int i = 0; i < LevelScene.spriteCount; i++) {
			object = LevelScene.sprites[i];
			if ((object.originY & 4096) != 0) {
				continue;
			}
			if ((object.originY & 1) != 0 || (object.originY & 16384) != 0) {
				if ((object.originY & 128) != 0 && (anchor.originY & 8192) == 0) {
					continue;
				}
			} else {
				continue;
			}

			if (object.frameIndex == 13 || object.frameIndex == 12 || object.frameIndex == 14) {
				continue;
			}

			int min = offX < prevX ? offX : prevX;
			int max = min == offX ? prevX : offX;
			int minY = offY < prevY ? offY : prevY;
			int maxY = minY == offY ? prevY : offY;

			if (max < object.offsetX - dist || min > object.offsetX + dist || maxY < object.offsetY - dist || minY > object.offsetY + dist) {
				continue;
			}

			if (blast) {
				if (GameUtils.approxHypot(offX - object.offsetX, offY - object.offsetY) > dist) {
					continue;
				}
			} else {
				if ((hit = GameUtils.lineCircleHit(offX >> 8, offY >> 8, prevX >> 8, prevY >> 8, object.offsetX >> 8, object.offsetY >> 8, dist >> 8)) == -1) {
					continue;
				}
			}

			int d = GameUtils.approxHypot(offX - object.offsetX, offY - object.offsetY);
			if (d < closest) {
				closest = d;
				bestIndex = i;
				anchor.hitX = anchor.offsetX - (hit * anchor.offsetX() * 6 >> 8);
				anchor.hitY = anchor.offsetY - (hit * anchor.offsetY() * 6 >> 8);
			}
		}
		return bestIndex;
	}

	/**
	 * 0 when the point one spacing ahead of the target is at least as close to this shot as the
	 * point one spacing behind it; 1 otherwise.
	 */
	private int compareDirection(int index) {
		Actor object = LevelScene.sprites[index];
		int offX = (object.chunk.offsetX << 8) + GameObject.screenPosition(object.chunk.frameIndex, object.position + 682, 0) * 6;
		int offY = (object.chunk.offsetY << 8) + GameObject.screenPosition(object.chunk.frameIndex, object.position + 682, 1) * 6;
		int px = (object.chunk.offsetX << 8) + GameObject.screenPosition(object.chunk.frameIndex, object.position - 682, 0) * 6;
		int py = (object.chunk.offsetY << 8) + GameObject.screenPosition(object.chunk.frameIndex, object.position - 682, 1) * 6;
		if (GameUtils.approxHypot(offX - offsetX, offY - offsetY) <= GameUtils.approxHypot(px - offsetX, py - offsetY)) {
			return 0;
		}
		return 1;
	}

	public final void setChunk(GameObject newChunk) {
		chunk = newChunk;
		offsetX = chunk.offsetX;
		offsetY = chunk.offsetY;
	}

	/**
	 * Speed times the cosine of angle, shifted down 8 bits; move uses six of these per tick.
	 */
	private int offsetX() {
		return speed * GameUtils.cosDeg(angle) >> 8;
	}

	private int offsetY() {
		return speed * GameUtils.sinDeg(angle) >> 8;
	}

	/**
	 * Inserts a ball of the shot's kind next to the chained actor at anchorIndex: above it when
	 * direction is 0, below it when 1. State 6 blocks this.
	 */
	private static void splitFrom(Actor anchor, int anchorIndex, int direction) {
		if (LevelScene.currentState == 6) {
			return;
		}
		if (direction == 0) {
			anchorIndex++;
		}
		// Inserting above a head, or below a low end, hands that head or end bit to the new ball,
		// so group bounds keep containing it.
		boolean growFromPrev = LevelScene.sprites[anchorIndex - 1].hasFlag(2) && direction == 0;
		boolean growFromNext = LevelScene.sprites[anchorIndex].hasFlag(4) && direction == 1;
		if (growFromPrev) {
			LevelScene.sprites[anchorIndex - 1].clearFlag(2);
		} else if (growFromNext) {
			LevelScene.sprites[anchorIndex].clearFlag(4);
		}
		LevelScene.insertSprites(anchorIndex, 1);
		// Fills the slot opened by LevelScene.insertSprites in place, without appending.
		spawnCore(anchor.frameIndex, anchorIndex, 1, 0, 0, 0, 0, 0, 0, false);
		// The new ball copies flags, chunk, point and speeds from the neighbour it was placed
		// against; when placed above, it sits one spacing (682) further along.
		int source = direction == 1 ? anchorIndex + 1 : anchorIndex - 1;
		if (LevelScene.sprites[anchorIndex - 1].type != LevelScene.sprites[source].chunk.animFrame) {
			LevelScene.sprites[anchorIndex - 1].type = LevelScene.sprites[source].chunk.animFrame;
		}

		if (LevelScene.sprites[anchorIndex + 1].type != LevelScene.sprites[source].chunk.animFrame) {
			LevelScene.sprites[anchorIndex + 1].type = LevelScene.sprites[source].chunk.animFrame;
		}
		LevelScene.sprites[anchorIndex].originY = LevelScene.sprites[source].originY;
		LevelScene.sprites[anchorIndex].chunk = LevelScene.sprites[source].chunk;
		LevelScene.sprites[anchorIndex].offsetX = LevelScene.sprites[source].offsetX;
		LevelScene.sprites[anchorIndex].offsetY = LevelScene.sprites[source].offsetY;
		LevelScene.sprites[anchorIndex].speed = LevelScene.sprites[source].speed;
		LevelScene.sprites[anchorIndex].targetSpeed = LevelScene.sprites[source].targetSpeed;
		LevelScene.sprites[anchorIndex].position = LevelScene.sprites[source].position;
		LevelScene.sprites[anchorIndex].type = LevelScene.sprites[anchorIndex].chunk.animFrame;
		if (direction == 0) {
			LevelScene.sprites[anchorIndex].position += 682;
		}
		if (growFromPrev) {
			LevelScene.sprites[anchorIndex].setFlag(2);
		} else if (growFromNext) {
			LevelScene.sprites[anchorIndex].setFlag(4);
		} else {
			LevelScene.sprites[anchorIndex].clearFlag(2);
			LevelScene.sprites[anchorIndex].clearFlag(4);
		}
		// After regrouping and retyping, the actors above the new ball up to their group head are
		// respaced from slot anchorIndex + 1 and take its speeds.
		updateGroups();
		updateTypes();
		shiftChunks(anchorIndex + 1, LevelScene.sprites[anchorIndex + 1].groupHead);
		LevelScene.sprites[anchorIndex + 1].copyRange(anchorIndex + 1, LevelScene.sprites[anchorIndex + 1].groupHead);
	}

}
