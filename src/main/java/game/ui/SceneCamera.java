/*
 * Holds the scene's actor slots, camera and per-frame sprite work, all as static state shared
 * through GameScreen. allocateSlots cuts spawnData into fixed-size records, one per slot, and
 * creates persistent actors up front. Other slots are filled from a pool of the same size by
 * acquireActor when the view nears their spawn point, and updateSprites releases them once the
 * view moves away. updateScene places the player after a scene load and snaps the camera onto it.
 * Each frame, updateFrame moves actors, runs their updates and applies the camera, which either
 * steps toward a panTo target or follows the focus actor within the scroll limits; drawFrame
 * renders the map, the sorted sprites with shadows and floating effects, and the interface, and
 * advances animation cells.
 */
package game.ui;

import app.core.BitmapFont;
import app.core.Effects;
import app.core.TextPager;
import app.core.TileMap;

public final class SceneCamera {
	/**
	 * Scratch arrays sized slotCount by allocateSlots and refilled by sortAndDrawSprites on every
	 * draw. They hold each drawable actor's layer, fixed-point y and slot index; -1 in slotOrder
	 * marks an entry with nothing to draw.
	 */
	static int[] slotDepth;
	static int[] slotY;
	static int[] slotOrder;
	/**
	 * Pan target in world pixels and the per-axis step limit. panTo sets them and moveCamera reads
	 * them.
	 */
	private static int targetX;
	private static int targetY;
	private static int maxStep;
	/**
	 * Set to true by setScrollLimits and resetScrollLimits whenever they change the limits.
	 */
	static boolean cameraDirty = false;

	/**
	 * Builds every per-slot array from spawnData, one slot per record of recordSize ints, and
	 * reads each record's flags, kind, subtype and spawn point.
	 */
	static int allocateSlots(int maxId) {
		// Integer division drops a trailing partial record. For example, maxId 250 with recordSize
		// 12 gives 20 slots, and the last 10 ints are ignored.
		GameScreen.slotCount = maxId / GameScreen.recordSize;
		GameScreen.slotStart = new int[GameScreen.slotCount];
		slotY = new int[GameScreen.slotCount];
		slotDepth = new int[GameScreen.slotCount];
		slotOrder = new int[GameScreen.slotCount];
		GameScreen.slotBounds = new int[GameScreen.slotCount][];
		GameScreen.actors = new Actor[GameScreen.slotCount];
		GameScreen.actorPool = new Actor[GameScreen.slotCount];
		GameScreen.poolSlot = new short[GameScreen.slotCount];
		GameScreen.poolUsed = new boolean[GameScreen.slotCount];

		int i;
		// Pool entries start unbound (poolSlot -1) and free. The pool has one actor per slot, so
		// the pool can never hold fewer actors than there are slots.
		for (i = 0; i < GameScreen.actorPool.length; i++) {
			GameScreen.actorPool[i] = new Actor();
			GameScreen.poolSlot[i] = -1;
			GameScreen.poolUsed[i] = false;
		}

		i = 0;
		for (int j = 0; j < GameScreen.slotCount; j++) {

			// i advances by recordSize at the end of each pass, so slot j's record always starts
			// at j * recordSize.
			GameScreen.slotStart[j] = i;

			// Flag 0x10 marks a persistent actor, 0x40 the player's own actor
			if ((GameScreen.spawnData[i + 2] & 0x10) != 0) {
				if ((GameScreen.spawnData[i + 2] & 0x40) != 0) {
					GameScreen.actors[j] = new StageScene();
					// If several records carry both flags, the last one wins. Camera focus starts
					// on the player's slot.
					GameScreen.playerSlot = GameScreen.focusSlot = j;
				} else {
					GameScreen.actors[j] = new Actor();
				}

				// Setting hidden is what keeps a persistent actor alive: clearTransientSprites,
				// resetSlots and updateSprites all leave hidden actors in place.
				GameScreen.actors[j].hidden = true;
			}

			// Kind sits at offset 0 and subtype at offset 9. enemyCount is only incremented here
			// and never reset, so calling this method again adds to the existing count.
			if (isBlockingType(GameScreen.spawnData[i])) {
				boolean isEnemy = (GameScreen.spawnData[i + 9] == 3
						|| GameScreen.spawnData[i + 9] == 11
						|| GameScreen.spawnData[i + 9] == 30
						|| GameScreen.spawnData[i + 9] == 31
						|| GameScreen.spawnData[i + 9] == 32
						|| GameScreen.spawnData[i + 9] == 24
						|| GameScreen.spawnData[i + 9] == 4);
				if (isEnemy) {
					GameLogic.enemyCount++;
				}
			}

			// Offsets 7 and 8 hold the slot's spawn point, which isInView tests against the view
			// even while the slot holds no actor.
			GameScreen.slotBounds[j] = new int[2];
			GameScreen.slotBounds[j][0] = GameScreen.spawnData[GameScreen.recordSize * j + 7];
			GameScreen.slotBounds[j][1] = GameScreen.spawnData[GameScreen.recordSize * j + 8];
			i += GameScreen.recordSize;
		}
		// Always returns 0.
		return 0;
	}

	/**
	 * Drops every non-hidden actor and frees its pool entry, so pooled slots are refilled from
	 * their spawn records later.
	 */
	static void clearTransientSprites() {
		for (int i = 0; i < GameScreen.slotCount; i++) {
			if (GameScreen.actors[i] != null && !GameScreen.actors[i].equals(GameScreen.actors)
					&& !GameScreen.actors[i].hidden) {
				GameScreen.actors[i] = null;
				// Frees only the first pool entry bound to this slot. That entry's actor is not
				// reset here, but acquireActor resets an entry before reusing it.
				for (int m = 0; m < GameScreen.slotCount; m++) {
					if (GameScreen.poolUsed[m] && GameScreen.poolSlot[m] == i) {
						GameScreen.poolUsed[m] = false;
						break;
					}
				}
			}

		}

		// flags[3] gates both drawing in sortAndDrawSprites and movement in updateSprites, so
		// clearing it stops the player from being drawn or moved until it is set again.
		if (GameScreen.player != null)
			GameScreen.player.flags[3] = false;
	}

	/**
	 * Sets the horizontal scroll range in world pixels, where right is the world x the view's
	 * right edge may reach. minY and maxY are left unchanged.
	 */
	static void setScrollLimits(int left, int right) {
		// Passing -1 for both sides pins the camera at its current x.
		if (left == -1 && right == -1) {
			GameScreen.minX = GameScreen.cameraX;
			GameScreen.maxX = GameScreen.cameraX;
		} else {
			GameScreen.minX = left;
			if (GameScreen.minX < 0) {
				GameScreen.minX = 0;
			}

			// For example, right 2000 on a map 1500 pixels wide gives min(1360, 860), so maxX
			// becomes 860.
			GameScreen.maxX = right - 640;
			if (GameScreen.maxX > TileMap.getPixelWidth() - 640) {
				GameScreen.maxX = TileMap.getPixelWidth() - 640;
			}
		}
		cameraDirty = true;
	}

	/**
	 * Starts a camera pan that centres on (x, y). forceRefocus makes applyCamera call moveCamera
	 * instead of following an actor until refocus or resetPanState clears it.
	 */
	static void panTo(int x, int y, int step, boolean deferred) {
		GameScreen.forceRefocus = true;
		GameScreen.viewMoved = true;
		targetX = x;
		targetY = y;
		maxStep = step;
		if (!deferred) {
			// Without deferral, the camera jumps straight to the target now. With deferral, it
			// moves at most step pixels per axis on each later applyCamera call.
			moveCamera(true);
		}
	}

	/**
	 * Moves the camera toward the panTo target, either in one jump (snap) or by a step no larger
	 * than maxStep. It then applies shake and the scroll limits and records whether the view
	 * moved.
	 */
	private static void moveCamera(boolean snap) {
		// 320 and 192 are half of the 640 by 384 view used as the clip elsewhere, so the target
		// ends up at the centre of the view.
		int tx = targetX - 320;
		int ty = targetY - 192;
		int dx = tx - GameScreen.cameraX;
		int dy = ty - GameScreen.cameraY;

		// Records the position before the move, so the comparison at the end of the method detects
		// only the movement made by this call.
		refreshDirtyFlag();
		if (snap) {
			TileMap.needsFullRedraw = true;
			GameScreen.cameraX = GameScreen.cameraX + dx;
			GameScreen.cameraY = GameScreen.cameraY + dy;
		} else {
			// Example: with dx 50 and maxStep 8, the camera moves 8 pixels; with dx -3, it moves
			// all 3.
			dx = clampMagnitude(dx, maxStep);
			dy = clampMagnitude(dy, maxStep);
			GameScreen.cameraX = GameScreen.cameraX + dx;
			GameScreen.cameraY = GameScreen.cameraY + dy;
			// shakeCountX jolts the vertical axis and shakeCountY the horizontal one. An odd count
			// adds shakeAmount and an even count subtracts it, so with a count of 3 and an amount
			// of 4 the offsets go +4, -4, +4 over three frames. Shake applies only when not
			// snapping.
			if (GameScreen.shakeCountX > 0) {
				GameScreen.cameraY += GameScreen.shakeCountX % 2 == 1 ? GameScreen.shakeAmount : -GameScreen.shakeAmount;
				GameScreen.shakeCountX--;
			}

			if (GameScreen.shakeCountY > 0) {
				GameScreen.cameraX += GameScreen.shakeCountY % 2 == 1 ? GameScreen.shakeAmount : -GameScreen.shakeAmount;
				GameScreen.shakeCountY--;
			}
		}

		// The limits are applied after shake so the view never leaves them. The max checks run
		// after the min checks, so if a pair of limits crosses, the max wins.
		if (GameScreen.cameraX < GameScreen.minX) {
			GameScreen.cameraX = GameScreen.minX;
		}
		if (GameScreen.cameraX > GameScreen.maxX) {
			GameScreen.cameraX = GameScreen.maxX;
		}
		if (GameScreen.cameraY < GameScreen.minY) {
			GameScreen.cameraY = GameScreen.minY;
		}
		if (GameScreen.cameraY > GameScreen.maxY) {
			GameScreen.cameraY = GameScreen.maxY;
		}

		// refocus and hasFocusChanged read viewMoved to tell when the camera has come to rest.
		if (GameScreen.lastCameraX == GameScreen.cameraX && GameScreen.lastCameraY == GameScreen.cameraY) {
			GameScreen.viewMoved = false;
		} else {
			GameScreen.lastCameraX = GameScreen.cameraX;
			GameScreen.lastCameraY = GameScreen.cameraY;
			GameScreen.viewMoved = true;
		}
	}

	/**
	 * Centres the view on the actor's pixel position. For an anchored actor, x is offset by walkSpeed.
	 * y uses savedTop in scene 701 and otherwise settles at the fixed value 64.
	 */
	static void followSprite(boolean snap, Actor actor) {
		// Actor positions are 24.8 fixed point
		int tx = (actor.x >> 8) - 320;
		// Without anchoring, the target simply centres the actor's pixel position in the 640 by
		// 384 view.
		int ty = (actor.y >> 8) - 192;
		int dx;
		int dy;
		if (actor.anchored) {
			dx = actor.walkSpeed - GameScreen.cameraX + tx;
			if (GameScreen.sceneId == 701) {
				dy = actor.savedTop - GameScreen.cameraY + ty;
			} else {
				dy = 32 * 1 - GameScreen.cameraY + 32;
			}
		} else {
			dx = tx - GameScreen.cameraX;
			dy = ty - GameScreen.cameraY;
		}

		refreshDirtyFlag();
		if (snap) {
			TileMap.needsFullRedraw = true;
			GameScreen.cameraX = GameScreen.cameraX + dx;
			GameScreen.cameraY = GameScreen.cameraY + dy;
		} else {
			// The actor's whole-pixel velocity lets computeStep keep pace with a moving actor
			// rather than trail behind it.
			int velX = actor.vx >> 8;
			int velY = actor.vy >> 8;
			dx = computeStep(dx, velX);
			dy = computeStep(dy, velY);
			GameScreen.cameraX = GameScreen.cameraX + dx;
			GameScreen.cameraY = GameScreen.cameraY + dy;
			if (GameScreen.shakeCountX > 0) {
				GameScreen.cameraY += GameScreen.shakeCountX % 2 == 1 ? GameScreen.shakeAmount : -GameScreen.shakeAmount;
				GameScreen.shakeCountX--;
			}
			if (GameScreen.shakeCountY > 0) {
				GameScreen.cameraX += GameScreen.shakeCountY % 2 == 1 ? GameScreen.shakeAmount : -GameScreen.shakeAmount;
				GameScreen.shakeCountY--;
			}
		}
		if (GameScreen.cameraX < GameScreen.minX) {
			GameScreen.cameraX = GameScreen.minX;
		}
		if (GameScreen.cameraX > GameScreen.maxX) {
			GameScreen.cameraX = GameScreen.maxX;
		}
		if (GameScreen.cameraY < GameScreen.minY) {
			GameScreen.cameraY = GameScreen.minY;
		}
		if (GameScreen.cameraY > GameScreen.maxY) {
			GameScreen.cameraY = GameScreen.maxY;
		}

		if (GameScreen.lastCameraX == GameScreen.cameraX && GameScreen.lastCameraY == GameScreen.cameraY) {
			GameScreen.viewMoved = false;
		} else {
			GameScreen.lastCameraX = GameScreen.cameraX;
			GameScreen.lastCameraY = GameScreen.cameraY;
			GameScreen.viewMoved = true;
		}

		// Any follow call made while transitionState is 2 completes the switch to scene 101 in
		// game mode 2, so the switch waits for the next camera update.
		if (GameScreen.transitionState == 2) {
			GameScreen.sceneId = 101;
			GameScreen.sceneStep = 0;
			GameScreen.transitionState = 0;
			GameScreen.gameMode = 2;
		}
	}

	/**
	 * Tests a slot's spawn point, not its actor, with a one-screen margin on each side. For a
	 * spawn x of 2000, viewX must lie between 720 and 2640; for y, viewY must lie between the
	 * spawn y minus 768 and the spawn y plus 384.
	 */
	private static boolean isInView(int viewX, int viewY, int slot) {
		return (viewX <= GameScreen.slotBounds[slot][0] + 640)
				&& (viewY <= GameScreen.slotBounds[slot][1] + 384)
				&& (viewX + 640 >= GameScreen.slotBounds[slot][0] - 640)
				&& (viewY + 384 >= GameScreen.slotBounds[slot][1] - 384);
	}

	/**
	 * Hidden actors, actors without showHp and those fixed on screen always count as visible.
	 * Others must overlap two screens of margin on each side, cameraX - 1280 through cameraX +
	 * 1920. Drawing uses a narrower half-screen margin.
	 */
	static boolean isVisible(Actor actor) {
		return (actor.hidden) || (!actor.showHp) || (!actor.scrollsWithMap)
				|| (((actor.x >> 8) + actor.bounds[0] <= GameScreen.cameraX + 640 * 3)
				&& ((actor.x >> 8) + actor.bounds[2] >= GameScreen.cameraX - 640 * 2)
				&& ((actor.y >> 8) + actor.bounds[1] <= GameScreen.cameraY + 384 * 3)
				&& ((actor.y >> 8) + actor.bounds[3] >= GameScreen.cameraY - 384 * 2));

	}

	/**
	 * Returns the camera's step toward a target distance away. A distance within the actor's speed
	 * is covered in one step; otherwise the step grows with distance in powers of two from 1 to
	 * 32, plus the actor's velocity when it points the same way.
	 */
	private static int computeStep(int distance, int velocity) {
		if (Math.abs(distance) > Math.abs(velocity)) {

			// The division is positive only when both values share a sign, so a velocity pointing
			// away from the target is ignored.
			if ((velocity != 0) && (distance / velocity > 0)) {
				distance -= velocity;
			}
			if (distance > 0) {
				if (distance < 16) {
					distance = 1;
				} else if (distance < 32) {
					distance = 2;
				} else if (distance < 64) {
					distance = 4;
				} else if (distance < 128) {
					distance = 8;
				} else if (distance < 256) {
					distance = 16;
				} else {
					distance = 32;
				}
				// Example: distance 100 with velocity 4 becomes 96 after the subtraction, which
				// gives a band of 8 and a step of 12. Distance -40 with velocity 0 gives a step of
				// -4.
				if (velocity > 0) {
					distance += velocity;
				}
			} else {
				if (distance > -16) {
					distance = -1;
				} else if (distance > -32) {
					distance = -2;
				} else if (distance > -64) {
					distance = -4;
				} else if (distance > -128) {
					distance = -8;
				} else if (distance > -256) {
					distance = -16;
				} else {
					distance = -32;
				}
				if (velocity < 0) {
					distance += velocity;
				}
			}
		}
		return distance;
	}

	/**
	 * Drops every non-hidden actor and unbinds the whole pool, while hidden persistent actors keep
	 * their objects.
	 */
	static void resetSlots() {
		if (GameScreen.actors != null) {

			for (int i = 0; i < GameScreen.slotCount; i++) {
				if (GameScreen.actors[i] != null && !GameScreen.actors[i].hidden) {
					GameScreen.actors[i] = null;
				}
			}
		}

		// All pool entries become free, including any still referenced from actors[], since this
		// loop does not look at what each entry holds.
		for (int i = 0; i < GameScreen.slotCount; i++) {
			GameScreen.poolSlot[i] = -1;
			GameScreen.poolUsed[i] = false;
		}
	}

	/**
	 * Kind codes for which allocateSlots checks the subtype to count enemies. The same codes recur
	 * in the shadow test in sortAndDrawSprites.
	 */
	static boolean isBlockingType(int kind) {
		return (kind == 3) || (kind == 4) || (kind == 8) || (kind == 10) || (kind == 11)
				|| (kind == 15) || (kind == 18);
	}

	/**
	 * Limits distance to the magnitude of limit and keeps distance's sign; the sign of limit is
	 * ignored. For example, 50 with a limit of -8 gives 8, and any nonzero distance with a limit
	 * of 0 gives 0, which freezes a deferred pan.
	 */
	private static int clampMagnitude(int distance, int limit) {

		if (Math.abs(distance) > Math.abs(limit)) {
			distance = distance > 0 ? Math.abs(limit) : -Math.abs(limit);
		}
		return distance;
	}

	/**
	 * Sets up a freshly loaded scene. It reloads the actors that exist, positions the player from
	 * a pending position or from a matching door, snaps the camera onto the player, then fills
	 * every slot near the view from the pool.
	 */
	static void updateScene() {

		GameScreen.player.reset();

		int playerX = 0;
		int playerY = 0;
		int playerFacing = 0;
		for (int i = 0; i < GameScreen.slotCount; i++) {
			if (GameScreen.actors[i] != null) {

				// Each existing actor, including every persistent one, is reloaded from its own
				// spawn record.
				GameScreen.actors[i].loadFrom(GameScreen.spawnData, GameScreen.slotStart[i], i);

				int offsetX = 0;
				int offsetY = 0;
				if ((GameScreen.queuedItem > 0) && (!GameScreen.suppressItems) && (GameScreen.actors[i].isDoor) &&
						(GameScreen.queuedItem == GameScreen.actors[i].itemId)) {
					// args[1] selects the side of the door's rect to enter from: 0 is just above
					// its top, 1 just below its bottom, 2 just left of its left edge, and 3 just
					// right of its right edge. The offset is in pixels and is shifted to fixed
					// point below.
					switch (GameScreen.actors[i].args[1]) {
						case 0:
							offsetY = -1 + GameScreen.actors[i].computeRect(false)[1];
							break;
						case 1:
							offsetY = 1 + GameScreen.actors[i].computeRect(false)[3];
							break;
						case 2:
							offsetX = -1 + GameScreen.actors[i].computeRect(false)[0];
							break;
						case 3:
							offsetX = 1 + GameScreen.actors[i].computeRect(false)[2];

					}
					// If several doors match queuedItem, the last one in slot order wins.
					playerX = GameScreen.actors[i].x + (offsetX << 8);
					playerY = GameScreen.actors[i].y + (offsetY << 8);
					playerFacing = GameScreen.actors[i].args[1];
				}
			}
		}

		// A pending position from GameLogic takes priority over a door and is consumed here. A
		// pending position of exactly (0, 0) counts as none.
		if ((GameLogic.pendingX != 0) || (GameLogic.pendingY != 0)) {
			GameScreen.actors[GameScreen.playerSlot].x = GameLogic.pendingX;
			GameScreen.actors[GameScreen.playerSlot].y = GameLogic.pendingY;
			GameScreen.actors[GameScreen.playerSlot].subType = (GameLogic.pendingSpeed);
			GameScreen.actors[GameScreen.playerSlot].setType(GameLogic.pendingDir,
					GameLogic.pendingAlt);
			GameLogic.pendingX = (GameLogic.pendingY = 0);
		} else if ((playerX != 0) && (playerY != 0)) {
			Actor playerActor = GameScreen.actors[GameScreen.playerSlot];
			switch (playerFacing) {
				case 0:
					playerActor.computeRect(false);
					break;
				case 1:
					playerActor.computeRect(false);
					break;
				case 2:
					// Entering leftward, the player's right extent is subtracted so its right edge
					// lands at the door offset. Entering rightward, its left extent is subtracted
					// so its left edge lands there.
					playerX -= playerActor.computeRect(false)[2] << 8;
					break;
				case 3:
					playerX -= playerActor.computeRect(false)[0] << 8;
					break;
			}

			GameScreen.actors[GameScreen.playerSlot].x = playerX;
			GameScreen.actors[GameScreen.playerSlot].y = 102144;
			GameScreen.actors[GameScreen.playerSlot].subType = GameLogic.pendingSpeed;

			// Type 41 receives the facing through setFacingAndState. Other types get setType and
			// then a horizontal facing for sides 2 and 3 only.
			if (GameScreen.actors[GameScreen.playerSlot].type == 41) {
				playerActor.setFacingAndState(playerFacing);
			} else {
				playerActor.setType(GameLogic.pendingDir, 0);
				switch (playerFacing) {
					case 2:
						playerActor.setFacing(true);
						break;
					case 3:
						playerActor.setFacing(false);
				}
			}
		}

		// In scene 701 the map scene is loaded before the camera snaps onto the player.
		if (GameScreen.sceneId == 701) {
			GameLogic.loadMapScene(GameLogic.getMapScene(GameScreen.sceneId));
		}
		// The camera snaps before the fill loop so that isInView tests against the final view.
		followSprite(true, GameScreen.actors[GameScreen.playerSlot]);

		for (int i = 0; i < GameScreen.slotCount; i++) {
			if ((isInView(GameScreen.cameraX, GameScreen.cameraY, i)) &&
					(GameScreen.actors[i] == null)) {
				GameScreen.actors[i] = acquireActor(i);
			}
		}
	}

	/**
	 * Switching to a new slot returns false. It returns true only on a call where the slot was
	 * already focused and the last camera update did not move the view. It also clears
	 * forceRefocus, so applyCamera goes back to following an actor.
	 */
	static boolean refocus(int slot) {
		boolean arrived = false;

		GameScreen.forceRefocus = false;
		if (GameScreen.focusSlot != slot) {
			GameScreen.focusSlot = slot;
		} else if (!GameScreen.viewMoved) {
			arrived = true;
		}
		return arrived;
	}

	// Takes a free actor from the pool and binds it to the given slot
	private static Actor acquireActor(int slot) {
		// Takes the lowest-index free pool entry, binds it to the slot, resets it, then loads the
		// slot's spawn record into it, so no state carries over from the entry's previous slot.
		// The actor is stored in actors[slot] here as well as returned.
		Actor pooled = null;

		for (int i = 0; i < GameScreen.slotCount; i++) {
			if (!GameScreen.poolUsed[i]) {
				GameScreen.poolSlot[i] = (short) slot;
				GameScreen.poolUsed[i] = true;
				GameScreen.actorPool[i].reset();
				pooled = GameScreen.actorPool[i];
				break;
			}
		}

		GameScreen.actors[slot] = pooled;
		pooled.loadFrom(GameScreen.spawnData, GameScreen.slotStart[slot], slot);

		return pooled;
	}

	/**
	 * Renders a frame in a fixed order: the map, then sprites, foreground, popups, HUD, dialogs
	 * and menus, with prompts and cursor last so they lie on top of everything.
	 */
	static void drawFrame() {

		if (!GameScreen.game.isDrawSuspended()) {
			TileMap.drawMap(GameScreen.cameraX, GameScreen.cameraY, GameScreen.graphics);
			sortAndDrawSprites();
			GameScreen.game.drawForeground();
			TaskManager.drawPopups();
			GameScreen.game.drawHud();
			GameScreen.game.drawDialogs();
			GameScreen.game.drawMenus();
			// Game logic runs inside the draw pass, so nothing in this method runs, logic
			// included, while drawing is suspended.
			GameLogic.updateLogic();
			GameLogic.tickLogic();
			GameScreen.game.drawPrompts();
			GameScreen.game.drawCursor();
		}
	}

	/**
	 * Collects the drawable actors, orders them by layer and by y within layer 100, then draws
	 * each actor with its shadow, floating effects and optional debug boxes, and advances its
	 * animation.
	 */
	static void sortAndDrawSprites() {
		int j;
		for (int i = GameScreen.slotCount - 1; i >= 0; i--) {
			if ((GameScreen.actors[i] != null) && (GameScreen.actors[i].flags[3]) &&
					(isVisible(GameScreen.actors[i]))) {
				slotDepth[i] = GameScreen.actors[i].layer;
				slotY[i] = GameScreen.actors[i].y;
				slotOrder[i] = i;
			} else {
				slotOrder[i] = -1;
			}
		}

		// Sort by layer
		for (int i = GameScreen.slotCount - 1; i > 0; i--) {
			if (slotOrder[i] < 0) {
				continue;
			}
			// Compares entry i with each valid entry below it and swaps whenever i has the higher
			// layer, so i ends up holding the lowest layer among 0..i. Entries marked -1 never
			// move. Since drawing runs from the top index down, lower layers are drawn first.
			for (j = i - 1; j >= 0; j--) {
				if ((slotOrder[j] >= 0) && (slotDepth[i] > slotDepth[j])) {
					int swap = slotDepth[i];
					slotDepth[i] = slotDepth[j];
					slotDepth[j] = swap;

					swap = slotY[i];
					slotY[i] = slotY[j];
					slotY[j] = swap;

					swap = slotOrder[i];
					slotOrder[i] = slotOrder[j];
					slotOrder[j] = swap;
				}
			}

		}

		// Within layer 100, sort by vertical position
		for (int i = GameScreen.slotCount - 1; i > 0; i--) {
			if ((slotOrder[i] < 0) || (slotDepth[i] != 100)) {
				continue;
			}
			// Applies the same exchange to y among layer-100 entries, which the layer sort has
			// already grouped together. Actors higher on screen are drawn first, and those further
			// down overlap them.
			for (j = i - 1; j >= 0; j--) {
				if ((slotOrder[j] >= 0) && (slotDepth[j] == 100) && (slotY[i] > slotY[j])) {
					int swap = slotY[i];
					slotY[i] = slotY[j];
					slotY[j] = swap;

					swap = slotOrder[i];
					slotOrder[i] = slotOrder[j];
					slotOrder[j] = swap;
				}
			}

		}

		// Walks from the top index down, which is back-to-front after both sorts.
		for (int i = GameScreen.slotCount - 1; i >= 0; i--) {
			if (slotOrder[i] < 0) {
				continue;
			}
			Actor actor = GameScreen.actors[slotOrder[i]];
			// Passive actors are skipped while TileMap.disabled is set or the game hides them.
			if ((!TileMap.disabled || !actor.isPassiveType) && (actor != null) && (actor.flags[3])) {

				int viewX = GameScreen.cameraX;
				int viewY = GameScreen.cameraY;
				if ((!actor.isPassiveType) || (!GameScreen.game.hidesPassiveActors())) {

					// Uses a half-screen margin. For cameraX 1000, an actor's left edge must be at
					// most 1960 and its right edge at least 680.
					boolean onScreen = (actor.hidden) || (!actor.showHp) || (!actor.scrollsWithMap) || (((actor.x >> 8) + actor.bounds[0] <= GameScreen.cameraX + 640 * 3 / 2)
							&& ((actor.x >> 8) + actor.bounds[2] >= GameScreen.cameraX - 640 / 2)
							&& ((actor.y >> 8) + actor.bounds[1] <= GameScreen.cameraY + 384 * 3 / 2)
							&& ((actor.y >> 8) + actor.bounds[3] >= GameScreen.cameraY - 384 / 2));

					if (onScreen) {
						int posX = actor.x >> 8;
						int posY = actor.y >> 8;
						int rectWidth = actor.computeRect(true)[2] - actor.computeRect(true)[0];
						int rectHeight = actor.computeRect(true)[3] - actor.computeRect(true)[1];

						// Actor types that cast a ground shadow
						if ((actor.type == 0) || (actor.type == 35) || (actor.type == 36)
								|| (actor.type == 37) || (actor.type == 38)
								|| ((actor.type == 3) && (actor.state != 31))
								|| ((actor.type == 4) && (actor.state != 33))
								|| ((actor.type == 4) && (actor.state == 30))
								|| (actor.type == 8)
								|| ((actor.type == 10) && (actor.state != 28))
								|| ((actor.type == 11) && (actor.state != 33))
								|| ((actor.type == 15) && (actor.state != 33))
								|| ((actor.type == 15) && (actor.state == 30))
								|| (actor.type == 18)
								|| ((actor.type == 18) && (actor.state == 14))
								|| (actor.type == 24)) {
							// The shadow is centred on the actor's position and drawn only when a
							// box of the actor's rect size around it overlaps the 640 by 384 view.
							int shadowX = posX - viewX - GameScreen.shadowImage.a.getWidth() / 2;
							int shadowY = posY - viewY - GameScreen.shadowImage.a.getHeight() / 2;
							if (shadowX - rectWidth / 2 < 640
									&& shadowX + rectWidth / 2 > 0
									&& shadowY - rectHeight / 2 < 384
									&& shadowY + rectHeight / 2 > 0) {

								int shadowWidth = GameScreen.shadowImage.a.getWidth();
								int shadowHeight = GameScreen.shadowImage.a.getHeight();

								Effects.resetClip(GameScreen.graphics);
								// The scale stretches the shadow image to the actor's rect. For
								// example, a rect 60 wide over a 30-pixel image gives 2.0.
								GameScreen.graphics.drawScaled(GameScreen.shadowImage, shadowX, shadowY, (float) (rectWidth * 1.0D / shadowWidth), (float) (rectHeight * 1.0D / shadowHeight));
							}

						}

						int screenX;
						int bottomY;
						int screenY;
						// Actors without showHp, and those fixed on screen (scrollsWithMap false), are
						// drawn at their raw position, without subtracting the camera.
						if (actor.showHp && actor.scrollsWithMap) {
							screenX = (actor.x >> 8) - viewX;
							screenY = (actor.y >> 8) - viewY;
							bottomY = (actor.getBottom() >> 8) - viewY;
						} else {
							screenX = actor.x >> 8;
							screenY = actor.y >> 8;
							bottomY = actor.getBottom() >> 8;
						}

						// The sprite is anchored at the actor's bottom rather than at its y
						// position.
						actor.typeData.drawFrame(screenX, bottomY, actor.flags[0], actor.flags[1],
								actor.lastSpriteIdx);
						if (actor.fx != null) {
							EffectPool effects = actor.fx;
							// Each effect slot row holds x and y in world pixels, then frame,
							// value, kind and an active flag at index 5. Rows with any value other
							// than 1 at index 5 are skipped.
							if ((effects.nextSlot != 0) && (effects.currentActor != null)) {
								for (int k = 0; k < effects.slots.length; k++) {
									if (effects.slots[k][5] != 1) {
										continue;
									}
									int kind = effects.slots[k][4];
									int frame = effects.slots[k][2];
									int value = effects.slots[k][3];

									// The horizontal offset depends on the owning actor's
									// flags[0], shifting the effect 10 or 20 pixels.
									int drawX = effects.slots[k][0] + (effects.currentActor.flags[0] ? 10 : 20) - GameScreen.cameraX;
									int drawY = effects.slots[k][1] - GameScreen.cameraY;

									// For kinds 0, 1 and 8, when the player's actor is type 35 the
									// effect is drawn with alternate images and offsets.
									switch (kind) {
										case 0:
											if (GameScreen.actors[GameScreen.playerSlot].type != 35) {
												effects.drawSpark(frame, value, drawX, drawY);
											} else
												effects.drawBurst(frame, value, drawX, drawY + 20);
											break;
										case 8:
											if (GameScreen.actors[GameScreen.playerSlot].type != 35)
												Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[27], value, drawX + 0, drawY - effects.riseOffsets[frame], 43, 34, 2, -1, 32);
											else {
												Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[87], value, drawX + 0, drawY - effects.riseOffsets[frame], 43, 34, 2, -1, 32);
											}
											break;
										case 9:
											Effects.drawImage(GameScreen.graphics, UiManager.uiImages[24], drawX, drawY - effects.thresholds[frame]);
											break;
										case 10:
											Effects.drawImage(GameScreen.graphics, UiManager.uiImages[22], drawX, drawY - effects.thresholds[frame]);
											break;
										case 1:
											if (GameScreen.actors[GameScreen.playerSlot].type != 35) {
												effects.drawSpark(frame, value, drawX, drawY + 30);
												int rise = effects.riseOffsets[frame];
												if (frame < 3)
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[29], value, drawX + rise, drawY - rise, 56, 47, 3, -1);
												else if (frame < 5) {
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise, drawY - rise, 43, 37, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise, drawY - rise, 43, 37, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise, drawY - rise, 43, 37, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise + 20, drawY - rise - 27, 43, 37, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise + 20, drawY - rise - 27, 43, 37, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise + 20, drawY - rise - 27, 43, 37, 3, -1);
												} else if (frame < 6) {
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise, drawY - rise, 43, 37, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise + 25, drawY - rise - 25, 43, 37, 3, -1);
												} else {
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[30], value, drawX + rise + 25, drawY - rise - 25, 43, 37, 3, -1);
												}
											} else {
												effects.drawBurst(frame, value, drawX, drawY + 20);
												int rise = effects.riseOffsets[frame];
												drawY += 20;
												if (frame < 3) {
													Effects.drawImageAtOffset(GameScreen.graphics, UiManager.uiImages[84], drawX + rise - 50, drawY - effects.riseOffsets[frame] - 230, 157, 245, frame * 157, 0);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[85], value, drawX + rise, drawY - rise, 77, 47, 3, -1);
												} else if (frame < 5) {
													Effects.drawImageAtOffset(GameScreen.graphics, UiManager.uiImages[84], drawX + rise - 50, drawY - effects.riseOffsets[frame] - 230, 157, 245, frame * 157, 0);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise, drawY - rise, 56, 36, 3, 28);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise, drawY - rise, 56, 36, 3, 28);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise, drawY - rise, 56, 36, 3, -1);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise + 20, drawY - rise - 27, 56, 36, 3, 28);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise + 20, drawY - rise - 27, 56, 36, 3, 28);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise + 20, drawY - rise - 27, 56, 36, 3, 28);
												} else if (frame < 6) {
													Effects.drawImageAtOffset(GameScreen.graphics, UiManager.uiImages[84], drawX + rise - 50, drawY - effects.riseOffsets[frame] - 230, 157, 245, frame * 157, 0);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise, drawY - rise, 56, 36, 3, 28);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise + 25, drawY - rise - 25, 56, 36, 3, 28);
												} else {
													Effects.drawImageAtOffset(GameScreen.graphics, UiManager.uiImages[84], drawX + rise - 50, drawY - effects.riseOffsets[frame] - 230, 157, 245, frame * 157, 0);
													Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[86], value, drawX + rise + 25, drawY - rise - 25, 56, 36, 3, 28);
												}
											}
											break;
										case 2:
											Effects.drawNumber(GameScreen.graphics, GameScreen.menuIcons[3], value, drawX, drawY - 15 - effects.spawnDelays[frame], 13, 15, 2, -1);
											break;
										case 3:
											Effects.drawNumber(GameScreen.graphics, GameScreen.menuIcons[4], value, drawX, drawY - 15 - effects.spawnDelays[frame], 13, 15, 2, -1);
											break;
										case 4:
											// Owned items get centred text whose colour depends on
											// whether getStock or getRareStock is positive, and
											// plain text otherwise. Items not owned use plain text
											// in another colour.
											if (GameLogic.isOwned(value)) {
												if (GameLogic.getStock(value) > 0)
													TextPager.drawCentered(GameScreen.graphics, SpriteTable.texts[134] + GameLogic.getItemLabel(value), (effects.currentActor.x >> 8) + (effects.currentActor.boundsRef(false)[0] + effects.currentActor.boundsRef(false)[2]) / 2 - GameScreen.cameraX, (effects.currentActor.y >> 8) + effects.currentActor.bounds[1] - GameScreen.cameraY - effects.thresholds[frame], 16670045, 16777215, 0);
												else if (GameLogic.getRareStock(value) > 0)
													TextPager.drawCentered(GameScreen.graphics, SpriteTable.texts[134] + GameLogic.getItemLabel(value), (effects.currentActor.x >> 8) + (effects.currentActor.boundsRef(false)[0] + effects.currentActor.boundsRef(false)[2]) / 2 - GameScreen.cameraX, (effects.currentActor.y >> 8) + effects.currentActor.bounds[1] - GameScreen.cameraY - effects.thresholds[frame], 6133503, 16777215, 0);
												else
													Effects.drawText(GameScreen.graphics, SpriteTable.texts[134] + GameLogic.getItemLabel(value), 15597476, (effects.currentActor.x >> 8) + (effects.currentActor.boundsRef(false)[0] + effects.currentActor.boundsRef(false)[2]) / 2 - GameScreen.cameraX, (effects.currentActor.y >> 8) + effects.currentActor.bounds[1] - GameScreen.cameraY - effects.thresholds[frame], 33);
											} else {
												Effects.drawText(GameScreen.graphics, SpriteTable.texts[134] + GameLogic.getItemLabel(value), 16776960, (effects.currentActor.x >> 8) + (effects.currentActor.boundsRef(false)[0] + effects.currentActor.boundsRef(false)[2]) / 2 - GameScreen.cameraX, (effects.currentActor.y >> 8) + effects.currentActor.bounds[1] - GameScreen.cameraY - effects.thresholds[frame], 33);
											}
											break;
										case 6:
											// The value is shown with a fixed text suffix, centred
											// above the owning actor and rising by
											// thresholds[frame].
											TextPager.drawCentered(GameScreen.graphics, SpriteTable.texts[134] + value + "金币", (effects.currentActor.x >> 8) + (effects.currentActor.boundsRef(false)[0] + effects.currentActor.boundsRef(false)[2]) / 2 - GameScreen.cameraX, (effects.currentActor.y >> 8) + effects.currentActor.bounds[1] - GameScreen.cameraY - effects.thresholds[frame], 15258666, 0, 0);
											break;
										case 7:
											if (GameLogic.isEquipped(value)) {
												String str = GameLogic.getDescription(value, 0, false);
												Effects.drawText(GameScreen.graphics, str, 10485922, drawX, drawY - effects.thresholds[frame], 33);
											} else if (GameLogic.isOwned(value)) {
												// Centres the 16-pixel icon and label together. For
												// example, a label 100 pixels wide gives a halfWidth
												// of 58, which puts the icon at drawX - 58 and the
												// text at drawX - 42.
												int halfWidth = (BitmapFont.stringWidth(SpriteTable.texts[92] + GameLogic.getItemLabel(value)) + 16 >> 1);
												if (GameLogic.getStock(value) > 0) {
													Effects.drawImageAtOffset(GameScreen.graphics, GameScreen.actorImages[65], drawX - halfWidth, drawY - effects.thresholds[frame] - 16, 16, 16, 112, 0);
													TextPager.drawCentered(GameScreen.graphics, SpriteTable.texts[92] + GameLogic.getItemLabel(value), drawX - halfWidth + 16, drawY - effects.thresholds[frame], 16717334, 16777215, 0);
												} else if (GameLogic.getRareStock(value) > 0) {
													Effects.drawImageAtOffset(GameScreen.graphics, GameScreen.actorImages[65], drawX - halfWidth, drawY - effects.thresholds[frame] - 16, 16, 16, 80, 0);
													TextPager.drawCentered(GameScreen.graphics, SpriteTable.texts[92] + GameLogic.getItemLabel(value), drawX - halfWidth + 16, drawY - effects.thresholds[frame], 6133503, 16777215, 0);
												}
											}
									}

									// A drawn slot advances one frame per draw. On reaching 7 it
									// is cleared and the scan moves on to later slots; otherwise
									// the scan stops at this slot.
									effects.slots[k][2] += 1;
									if (effects.slots[k][2] < 7) {
										break;
									}
									if (effects.slots[k][2] >= 7) {
										effects.slots[k][2] = 0;
										effects.slots[k][5] = 0;
									}
								}
							}
						}

						// Debug drawing shows the actor's id below its bottom, then three boxes
						// from boundsRef(true), getCollisionRect and computeRect, each with its
						// own colour.
						if (GameScreen.debugOverlay) {
							Effects.clipTo(GameScreen.graphics, screenX, bottomY + 6, 100, 100);

							GameScreen.graphics.setColor(16711680);
							GameScreen.graphics.drawString("myID:" + actor.id, screenX, bottomY + 6);

							int[] rect = actor.boundsRef(true);

							// The label's narrow clip is replaced by the full view before each box
							// is drawn.
							GameScreen.graphics.setClip(0, 0, 640, 384);
							GameScreen.graphics.setColor(65280);
							GameScreen.graphics.drawRect(screenX + rect[0], bottomY + 6 + rect[1],
									-rect[0] + rect[2], -rect[1] + rect[3]);

							rect = actor.getCollisionRect();
							GameScreen.graphics.setClip(0, 0, 640, 384);
							GameScreen.graphics.setColor(16711680);
							GameScreen.graphics.drawRect(screenX + rect[0], bottomY + 6 + rect[1],
									-rect[0] + rect[2], -rect[1] + rect[3]);

							rect = actor.computeRect(true);
							GameScreen.graphics.setClip(0, 0, 640, 384);
							GameScreen.graphics.setColor(255);
							GameScreen.graphics.drawRect(screenX + rect[0], screenY + 6 + rect[1],
									-rect[0] + rect[2], -rect[1] + rect[3]);
						}

					}

				}

				// Advance the animation frame
				if ((GameScreen.gameMode == 7) && (!GameScreen.game.dialogOpen) && (!GameScreen.game.menuOpen) && (!GameScreen.inputLocked) &&
						(!GameScreen.worldFrozen)) {
					// paused is cleared on each tick in game mode 7 and set again while a cell is
					// held. Outside these conditions it keeps its last value, which updateSprites
					// reads to skip the jump update.
					actor.paused = false;
					// Animation stops while the actor at the referenced slot is above ground
					// (height < 0), except for the listed types. It also needs a current sprite
					// and a non-negative frameTick.
					if (((!GameScreen.game.isSlotOccupied(actor.slot)) || (GameScreen.actors[actor.slot].height >= 0) || (actor.type == 17) || (actor.type == 28) || (actor.type == 32) || (actor.type == 33)) && (actor.lastSpriteIdx != -1) && (actor.frameTick >= 0)) {
						actor.frameTick += 1;
						// attackType counts down once per animation tick.
						if (actor.attackType > 0) {
							actor.attackType -= 1;
						}

						// A cell lasts getCellImage ticks, less frame param 1 when not
						// attacking. Example: duration 5 and param 2 advance after 3 ticks. Past
						// the last cell it wraps to 0, or holds the last cell when pendingFlag is
						// set, and animDone is set either way.
						int attackTicks = actor.typeData.getCellImage(actor.state, actor.subFrame);
						if (!actor.attacking) {
							attackTicks -= actor.typeData.getCellNibble(actor.state, actor.subFrame, 1);
						}
						boolean holding = actor.frameTick < attackTicks;
						if (holding) {
							actor.paused = true;
						} else {
							actor.subFrame += 1;
							if (actor.subFrame >= actor.typeData.cellCounts[actor.state]) {
								if (actor.pendingFlag) {
									actor.subFrame -= 1;
								} else {
									actor.subFrame = 0;
								}
								actor.animDone = true;
							}
							// The sprite index is refreshed whenever the cell changes or wraps.
							actor.lastSpriteIdx = actor.typeData.getCellTile(actor.state, actor.subFrame);
							actor.frameTick = 0;
							// Clearing attacking means the next cell's duration is shortened by
							// frame param 1.
							actor.attacking = false;
							actor.attackType = 0;
						}
					}

				}
			}

		}
	}

	/**
	 * Runs one update step. Movement and collision happen first, then each active actor's own
	 * update, then the camera, which follows the moved positions.
	 */
	static void updateFrame() {

		updateSprites();

		for (int i = GameScreen.slotCount - 1; i >= 0; i--) {
			Actor actor = GameScreen.actors[i];
			if (actor != null && actor.flags[2]) {
				actor.update();
			}
		}

		applyCamera();

		GameScreen.game.finishUpdate();
	}

	/**
	 * Streams slots in and out with the view, then moves each active, visible, non-passive actor
	 * with gravity, per-cell steps and tile collision.
	 */
	static void updateSprites() {
		for (int i = GameScreen.slotCount - 1; i >= 0; i--) {

			Actor actor = GameScreen.actors[i];
			if (isInView(GameScreen.cameraX, GameScreen.cameraY, i)) {
				if (actor == null)
					actor = acquireActor(i);
			} else if (actor == null || actor.hidden || actor.flags[2] || actor.equals(GameScreen.player)) {
				// stays loaded while out of view
			} else {
				// Any other loaded actor out of view is dropped, and the first pool entry bound to
				// its slot is freed and reset.
				GameScreen.actors[i] = null;
				for (int m = 0; m < GameScreen.slotCount; m++) {
					if (GameScreen.poolSlot[m] == i) {
						GameScreen.poolUsed[m] = false;
						GameScreen.actorPool[m].reset();
						break;
					}
				}

				continue;
			}

			// Only actors with flags[2] set are moved, and any of these conditions halts movement
			// for the frame.
			if ((actor != null) && (actor.flags[2])) {
				if (GameScreen.worldFrozen) {
					continue;
				}
				if ((actor.type == -1) || (!actor.flags[3]) || (actor.lastSpriteIdx == -1) || actor.suspended || GameScreen.game.cutsceneActive || GameScreen.game.dialogOpen) {
					continue;
				}
				if (!isVisible(actor)) {
					continue;
				}
				if (!actor.isPassiveType) {
					// An actor does not move while the actor in the slot it refers to is above
					// ground.
					if ((GameScreen.game.isSlotOccupied(actor.slot)) && (GameScreen.actors[actor.slot].height < 0)) {
						continue;
					}
					// Height is fixed point and never positive: jumpSpeed moves it, dz changes
					// jumpSpeed, and 0 is ground level. A paused actor keeps its height.
					if (!actor.paused) {
						actor.height += actor.jumpSpeed << 8;
						actor.jumpSpeed += actor.dz;
						if (actor.height > 0) {
							actor.height = 0;
						}
					}

					// The cell's nibble 2 gives a pixel step, mirrored when flags[0] is set and
					// reversed when nibble 3 equals 2.
					int stepX = actor.flags[0] ? -actor.typeData.getCellNibble(actor.state, actor.subFrame, 2) : actor.typeData.getCellNibble(actor.state, actor.subFrame, 2);
					stepX <<= 8;
					boolean reversed = actor.typeData.getCellNibble(actor.state, actor.subFrame, 3) == 2;
					if (reversed) {
						stepX = -stepX;
					}
					if ((actor.vx != 0) || (actor.vy != 0) || (actor.dx != 0) || (actor.dy != 0) || (stepX != 0)) {
						// Split the movement into steps no larger than one tile
						int steps = Math.max(Math.abs((actor.vx + stepX) / TileMap.getTileWidth()) >> 8, Math.abs(actor.vy / TileMap.getTileHeight()) >> 8) + 1;
						stepX = (actor.vx + stepX) / steps;
						int stepY = actor.vy / steps;
						// An actor in an attack with attackType still positive does not move, and
						// its velocity does not accumulate.
						if ((!actor.attacking) || (actor.attackType <= 0)) {
							// -1 means no block has been recorded on that side. The probes after
							// the loop cover only sides still at -1.
							actor.blockLeft = -1;
							actor.blockRight = -1;
							actor.blockTop = -1;
							actor.blockBottom = -1;

							for (int s = 0; s < steps; s++) {
								actor.x += stepX;
								actor.y += stepY;

								// Landing on a platform stops vertical motion for the remaining
								// steps.
								boolean landed = actor.snapToPlatform(false);
								if (landed)
									stepY = 0;

								int blocked = 1;
								if (stepX != 0) {
									if (stepX > 0) {
										blocked = actor.moveHorizontally(1, false) ? 1 : 0;
									} else
										blocked = actor.moveHorizontally(-1, false) ? 1 : 0;
								}
								if (blocked != 0)
									stepX = 0;
								blocked = actor.isBlockingAt(stepX) ? 1 : 0;
								if (blocked != 0)
									stepX = 0;
								if (stepY != 0) {
									if (stepY > 0)
										blocked = actor.moveVertically(1, false) ? 1 : 0;
									else
										blocked = actor.moveVertically(-1, false) ? 1 : 0;
								}
								if (blocked != 0)
									stepY = 0;
								blocked = 0;
								// Keeps the leading edge inside the vertical world range: the
								// bottom at maxY + 384 and the top at minY. For example, with maxY
								// 416, an actor moving down whose bottom reaches 800 is placed so
								// its bottom sits exactly at 800.
								if (actor.clampEnabled) {

									int top = actor.y >> 8;
									int edge = top + (stepY < 0 ? actor.boundsRef(false)[1] : actor.boundsRef(false)[3]);
									if ((edge >= GameScreen.maxY + 384) && (stepY > 0)) {
										actor.y = (GameScreen.maxY + 384 - actor.boundsRef(false)[3] << 8);
										blocked = 1;
									} else if ((edge <= GameScreen.minY) && (stepY < 0)) {
										actor.y = (GameScreen.minY - actor.boundsRef(false)[1] << 8);
										blocked = 1;
									}
								}

								if (blocked != 0) {
									stepY = 0;
								}
							}
							// Final probes with true run after all steps, on each side no step
							// recorded as blocked.
							actor.snapToPlatform(true);
							if (actor.blockLeft == -1)
								actor.moveHorizontally(-1, true);
							if (actor.blockRight == -1)
								actor.moveHorizontally(1, true);
							if (actor.blockTop == -1)
								actor.moveVertically(-1, true);
							if (actor.blockBottom == -1) {
								actor.moveVertically(1, true);
							}
							// Acceleration is added after moving, so a change to dx or dy takes
							// effect on the next frame.
							actor.vx += actor.dx;
							actor.vy += actor.dy;
						}
					}
				} else {
					// Passive actors are never moved here.
					continue;
				}
			}
		}
	}

	/**
	 * Steps a panTo pan while forceRefocus is set, and otherwise follows the actor in focusSlot
	 * without snapping.
	 */
	static void applyCamera() {
		if (GameScreen.forceRefocus) {
			moveCamera(false);
		} else {

			// The focus slot must hold an actor, because followSprite reads its position directly.
			followSprite(false, GameScreen.actors[GameScreen.focusSlot]);
		}
	}

	/**
	 * Opens the scroll range to the whole map. When the map is narrower or shorter than the view,
	 * the max limit becomes negative, and because the camera applies max after min, it moves to
	 * that negative value.
	 */
	static void resetScrollLimits() {

		GameScreen.minX = 0;
		GameScreen.maxX = (TileMap.getPixelWidth() - 640);
		GameScreen.minY = 0;
		GameScreen.maxY = (TileMap.getPixelHeight() - 384);

		cameraDirty = true;
	}

	/**
	 * Moves focus back to the player's slot and returns false in that case. It returns true only
	 * when focus was already there and the last camera update did not move the view. Unlike
	 * refocus, it leaves forceRefocus unchanged.
	 */
	static boolean hasFocusChanged() {
		if (GameScreen.focusSlot != GameScreen.playerSlot) {
			GameScreen.focusSlot = GameScreen.playerSlot;
		} else if (!GameScreen.viewMoved) {
			return true;
		}
		return false;
	}

	/**
	 * Ends any pan, so applyCamera follows the focus actor again. Setting viewMoved makes refocus
	 * and hasFocusChanged return false until a camera update finds the view at rest.
	 */
	static void resetPanState() {
		GameScreen.forceRefocus = false;
		GameScreen.viewMoved = true;
	}

	/**
	 * Compares the camera with the last recorded position, stores the new one when it differs, and
	 * sets viewMoved to match.
	 */
	private static void refreshDirtyFlag() {
		if (GameScreen.lastCameraX == GameScreen.cameraX && GameScreen.lastCameraY == GameScreen.cameraY) {
			GameScreen.viewMoved = false;
		} else {
			GameScreen.lastCameraX = GameScreen.cameraX;
			GameScreen.lastCameraY = GameScreen.cameraY;
			GameScreen.viewMoved = true;
		}
	}
}
