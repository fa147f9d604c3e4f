/*
 * Runs the scene 7 touch controls: a virtual joystick knob, directional hit regions, and a reload
 * or shop button at (562, 309). GameView sends each touch, already scaled to 640x384, to handleTap
 * on down, handleDrag on move and handleRelease on up, then to updateAim, which moves the knob
 * that drawHud paints. Taps and releases first pass a chain of GameScreen flags and the UiManager
 * buttons. They reach the scene controls only if nothing earlier consumed them. Drags set the
 * selected actor's state and facing, and releases return it to state 0 or 21.
 */
package game.ui;

import android.view.MotionEvent;
import app.core.Effects;

public final class TouchControls {
	/**
	 * Joystick center and radius in 640x384 space; the knob rests at the center and is clamped to
	 * this radius.
	 */
	public static int centerX = 69;
	public static int centerY = 320;
	public static int joyRadius = 70;
	public static float aimX = 69, aimY = 320;
	/**
	 * Subtracted from the aim point when drawing the knob, so the aim point sits aimOffset pixels
	 * in from the image's top-left corner.
	 */
	public static float aimOffset = 24;
	public static int dragDeltaX = 0;
	public static int dragDeltaY = 0;
	
	public static int[] itemIds = new int[] { -1, -2, -3, -4, -5, 
		11, 12, 13, 14, 15, 16, 17, 18 };
	public static int buttonWidth = 140;
	public static int buttonWidthMax = 140;
	public static int buttonHeight = 48;
	public static int menuWidth = 100;
	public static int spinRadius = 60;
	public static int gateSize = 100;
	public static boolean reloadPending = false;
	/**
	 * Latches for the four corner drag regions. Only one is set at a time, and while it is set a
	 * repeat drag into that region just updates facing. handleRelease leaves them set.
	 */
	public static boolean leftSideActive = false;
	public static boolean slotFourActive = false;
	public static boolean slotFiveActive = false;
	public static boolean slotSixActive = false;
	public static int originX = 20;
	public static int bottomMargin = 20;
	static boolean[] slotPressed = new boolean[8];

	public static void handleTap(int x, int y) {
		if (GameScreen.transitionTimer > 0) return;
		// An open message swallows the tap: a touch anywhere closes it with a sound chosen by
		// scene 5, map 701 or neither.
		if (GameScreen.messageOpen) {
			if (inRect(x, y, 0, 0, 640, 384)) {
				if (GameScreen.scene == 5)
					GameScreen.dialog.playSound(1);
				else if (GameScreen.mapId == 701)
					GameScreen.dialog.playSound(14);
				else GameScreen.dialog.playSound(2);
				GameScreen.messageOpen = false;
			}
			return;
		}
		if (GameScreen.dialog.messageVisible) {
			if (inRect(x, y, 0, 0, 640, 384))
				GameScreen.popupRequested = true;
			return;
		}
		if (!GameScreen.forceInteract && GameScreen.inDialog) return;
		if (GameScreen.exitPending) return;
		// On the key map, while it is locked and the focused actor has flags[3] set, touches are
		// ignored.
		if (GameScreen.mapId == GameLogic.getKEY_MAP_ID(GameScreen.mapId) && GameScreen.focusIndex != -1
				&& GameLogic.mapLocked && GameScreen.actors[GameScreen.focusIndex].flags[3]) return;
		boolean handled = false;
		// The first UI element that reports the touch as handled ends the tap; UI elements are
		// skipped during a dialog.
		if (UiManager.ready && !GameScreen.inDialog) {
			for (int i = 0; i < UiManager.elements.size(); i++) {
				UiButton e = (UiButton) UiManager.elements.elementAt(i);
				if (e.handleTouchRelease(x, y)) {
					handled = true;
					break;
				}
			}
		}
		if (handled) return;
		if (GameScreen.gateRewardPending) {
			// The reward screen closes only once skillAnimStep reaches 5 with skillAnimDone false.
			// Maps 102, 309 and 609 also set exitPending, which blocks later taps, before the next
			// map is entered.
			if (inRect(x, y, 0, 0, 640, 384) && !GameScreen.skillAnimDone && GameScreen.skillAnimStep >= 5) {
				GameScreen.gateRewardPending = false;
				UiManager.unloadUIFile("GateReward", true);
				GameScreen.menuBlocked = false;
				GameScreen.skillAnimDone = false;
				GameScreen.skillAnimStep = 0;
				if (GameScreen.mapId == 102 || GameScreen.mapId == 309
						|| GameScreen.mapId == 609) GameScreen.exitPending = true;
				GameLogic.enterMap(GameLogic.getNextMap(GameScreen.mapId));
			}
			return;
		}
		if (GameScreen.shopOpen || GameScreen.menuBlocked) return;
		switch (GameScreen.scene) {
			// Regions are measured from the joystick box: ox = 69 - 70 = -1 and bottom = 320 - 70
			// = 250, so slot 2 covers x in (-1, 57) and y in (303, 338). The first matching
			// rectangle wins.
			case 7:
				if (!GameLogic.isBusy() && GameLogic.getCount(GameScreen.selectedActor) > 0
						&& GameScreen.actors[GameScreen.selectedActor].state != 24) {
					int bw = buttonWidth;
					int bh = buttonHeight;
					int half = bw / 2;
					int hm = bh / 2;
					int ox = centerX - joyRadius;
					int bottom = centerY - joyRadius;
					if (inRect(x, y, ox, bottom + half - half / 4, half - hm / 2, half / 2)) {
						slotPressed[2] = true;
					} else if (inRect(x, y, ox + half + hm / 2, bottom + half - half / 4, bw + hm / 2, half / 2)) {
						slotPressed[3] = true;
					} else if (inRect(x, y, ox + half * 3 / 4, bottom - half, bw / 4, half * 2 - hm / 2)) {
						slotPressed[0] = true;
					} else if (inRect(x, y, ox + half * 3 / 4, bottom + half + half / 2, bw / 4, half + hm)) {
						slotPressed[1] = true;
					} else if (inRect(x, y, ox + half * 3 / 2, bottom - half, half * 3 / 4 + half, half / 2 + half)) {
						slotPressed[5] = true;
					} else if (inRect(x, y, ox + half + hm, bottom + half + half / 2, half * 3 / 4, half * 3 / 4)) {
						slotPressed[6] = true;
					} else if (inRect(x, y, ox, bottom, half * 3 / 4, half * 3 / 4)) {
						slotPressed[4] = true;
					} else if (inRect(x, y, ox, bottom + half + half / 4, half * 3 / 4, half * 3 / 4)) {
						slotPressed[7] = true;
					} else if (inRect(x, y, 562, 309, gateSize, gateSize)) {
						// If buying is possible, this opens a shop screen chosen by serverCode.
						// Otherwise it starts a reload, which stops handleRelease from changing
						// the actor's state, and moves the actor to state 24 only from states
						// below 7.
						if (GameLogic.canBuy()) {
							GameScreen.shopOpen = true;
							if (PurchaseManager.serverCode == 0) {
								UiManager.initUI("WeaponNaiJiu");
								GameScreen.pendingWeapon = true;
							} else {
								UiManager.initUI("BuyNaiJiu");
							}
						} else {
							if (GameLogic.selectedItem != -1)
								GameLogic.pendingSkip = true;
							reloadPending = true;
							if (GameScreen.actors[GameScreen.selectedActor].state < 7)
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(24);
						}
					}
				}
				break;
		}
	}

	public static void drawHud(android.api.graphics.Graphics g) {
		if (GameScreen.scene == 7 && !GameScreen.inDialog && !GameScreen.shopOpen) {
			if (GameScreen.inDialog && GameScreen.hasSideA) return;
			if (GameScreen.inDialog && GameScreen.hasSideB) return;
			if (GameScreen.messageOpen || GameScreen.hasOverlay) return;
			// The joystick base is drawn at the top-left of its circle's bounding box and the knob
			// around the aim point. The button uses image 48 while a reload is pending and 47
			// otherwise.
			Effects.drawImage(g, UiManager.uiImages[18], centerX - joyRadius, centerY - joyRadius);
			Effects.drawImage(g, UiManager.uiImages[17], (int) (aimX - aimOffset), (int) (aimY - aimOffset));
			Effects.drawImage(g, reloadPending ? UiManager.uiImages[48] : UiManager.uiImages[47], 562, 309);
		}
	}

	private static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
		return px > rx && py > ry && px < rx + rw && py < ry + rh;
	}

	public static boolean updateAim(MotionEvent e) {
		boolean result = true;
		// Only exact ACTION_DOWN, ACTION_MOVE and ACTION_UP values match, so a second finger's
		// pointer-down or pointer-up leaves the knob alone, and the position read is always the
		// first pointer's.
		if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
			int x = (int) e.getX() * 640 / GameView.a;
			int y = (int) e.getY() * 384 / GameView.b_4;
			// Beyond three radii (210) from the center the knob stays put and false is returned;
			// between one and three radii the knob is clamped and false is also returned.
			if (Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2)) < joyRadius * 3) {
				if (Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2)) < joyRadius) {
					aimX = x;
					aimY = y;
				} else {
					// outside the stick: clamp the knob onto the joystick circle
					float angle = (float) Math.acos((float) (x - centerX) / (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)));
					if (y < centerY) angle = -angle;
					aimX = centerX + (float) (joyRadius * Math.cos(angle));
					aimY = (float) (Math.sin(angle) * joyRadius) + centerY;
					result = false;
				}
			} else {
				result = false;
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			aimX = 69; aimY = 320;
		}
		return result;
	}

	public static void handleRelease(int x, int y) {
		if (GameScreen.transitionTimer > 0) return;
		GameScreen.popupRequested = false;
		// Slots and drag deltas are cleared before any early return, so even a blocked release
		// resets them.
		for (int i = 0; i < slotPressed.length; i++) slotPressed[i] = false;
		dragDeltaX = 0; dragDeltaY = 0;
		if (!GameScreen.forceInteract && GameScreen.inDialog) return;
		// Unlike a tap, a release is also dropped while forceInteract or exitPending is set.
		if (GameScreen.forceInteract || GameScreen.exitPending) return;
		if (GameScreen.mapId == GameLogic.getKEY_MAP_ID(GameScreen.mapId) && GameScreen.focusIndex != -1
				&& GameLogic.mapLocked && GameScreen.actors[GameScreen.focusIndex].flags[3]) return;
		if (UiManager.ready && !GameScreen.inDialog) {
			for (int i = 0; i < UiManager.elements.size(); i++) {
				UiButton e = (UiButton) UiManager.elements.elementAt(i);
				if (e.handleTouchPress(x, y)) break;
			}
		}
		// Scene controls are skipped while the audio player is active and the current purchase
		// item is 0.
		if (GameScreen.audioPlayer.active && PurchaseManager.currentItem == 0) return;
		switch (GameScreen.scene) {
			case 7:
				// States 32 and 35 are kept. Otherwise, an actor with no count left goes to state
				// 21 once, guarded by StageScene.bossPending, and one with count left goes from a
				// state of 1 to 5 to state 0. A reload set by the same gesture's tap skips this
				// and is cleared at the end.
				switch (GameScreen.actors[GameScreen.selectedActor].state) {
					case 32:
					case 35:
						break;
					default:
						if (GameScreen.actors[GameScreen.selectedActor].state != 0 && !reloadPending) {
							if (GameLogic.getCount(GameScreen.selectedActor) <= 0) {
								if (GameScreen.actors[GameScreen.selectedActor].state != 21 && !StageScene.bossPending) {
									GameScreen.actors[GameScreen.selectedActor].setFacingAndState(21);
									StageScene.bossPending = true;
								}
							} else {
								if (GameScreen.actors[GameScreen.selectedActor].state < 6)
									GameScreen.actors[GameScreen.selectedActor].setFacingAndState(0);
							}
						}
						break;
				}
				break;
		}
		if (reloadPending) reloadPending = false;
	}

	public static void handleDrag(int x, int y) {
		if (GameScreen.transitionTimer > 0) return;
		if (!GameScreen.forceInteract && GameScreen.inDialog) return;
		if (GameScreen.forceInteract) return;
		if (GameScreen.shopOpen || GameScreen.menuBlocked) return;
		if (GameScreen.mapId == GameLogic.getKEY_MAP_ID(GameScreen.mapId) && GameScreen.focusIndex != -1
				&& GameLogic.mapLocked && GameScreen.actors[GameScreen.focusIndex].flags[3]) return;
		int bw = buttonWidth, bh = buttonHeight;
		int half = bw / 2, bhHalf = bh / 2;
		// Drag regions use a different origin than tap regions: ox 20 and oy = 384 - 20 - 140 =
		// 224, so the left strip covers x in (20, 78) and y in (277, 312).
		int ox = originX, oy = 384 - bottomMargin - bw;
		switch (GameScreen.scene) {
			case 7:
				if (!GameLogic.isBusy() && GameLogic.getCount(GameScreen.selectedActor) > 0
						&& GameScreen.actors[GameScreen.selectedActor].state != 24) {
					// The first matching region wins. The left and right strips set state 1 with a
					// facing; if the actor is already in state 1, this is repeated only when
					// flags[0] is false (left) or true (right).
					if (inRect(x, y, ox, oy + half - half / 4, half - bhHalf / 2, half / 2)) {
						if (GameScreen.actors[GameScreen.selectedActor].state != 1) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(true);
							GameScreen.actors[GameScreen.selectedActor].setFacingAndState(1);
						} else if (!GameScreen.actors[GameScreen.selectedActor].flags[0]) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(true);
							GameScreen.actors[GameScreen.selectedActor].setFacingAndState(1);
						}
					} else if (inRect(x, y, ox + half + bhHalf / 2, oy + half - half / 4, bw + bhHalf / 2, half / 2)) {
						if (GameScreen.actors[GameScreen.selectedActor].state != 1) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(false);
							GameScreen.actors[GameScreen.selectedActor].setFacingAndState(1);
						} else if (GameScreen.actors[GameScreen.selectedActor].flags[0]) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(false);
							GameScreen.actors[GameScreen.selectedActor].setFacingAndState(1);
						}
					} else if (inRect(x, y, ox + half * 3 / 4, oy - half, bw / 4, half * 2 - bhHalf / 2)) {
						if (GameScreen.actors[GameScreen.selectedActor].state != 2)
							GameScreen.actors[GameScreen.selectedActor].setFacingAndState(2);
					} else if (inRect(x, y, ox + half * 3 / 4, oy + half + half / 2, bw / 4, half + bhHalf)) {
						if (GameScreen.actors[GameScreen.selectedActor].state != 3)
							GameScreen.actors[GameScreen.selectedActor].setFacingAndState(3);
					} else if (inRect(x, y, ox + half * 3 / 2, oy - half, half * 3 / 4 + half, half / 2 + half)) {
						if (slotFourActive) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(false);
						} else {
							if (GameScreen.actors[GameScreen.selectedActor].state != 4) {
								GameScreen.actors[GameScreen.selectedActor].setFacing(false);
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(4);
							}
							slotFourActive = true; slotSixActive = false;
							leftSideActive = false; slotFiveActive = false;
						}
					} else if (inRect(x, y, ox + half + bhHalf, oy + half + half / 2, half * 3 / 4, half * 3 / 4)) {
						if (slotSixActive) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(false);
						} else {
							if (GameScreen.actors[GameScreen.selectedActor].state != 5) {
								GameScreen.actors[GameScreen.selectedActor].setFacing(false);
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(5);
							}
							slotFourActive = false; slotSixActive = true;
							leftSideActive = false; slotFiveActive = false;
						}
					} else if (inRect(x, y, ox, oy, half * 3 / 4, half * 3 / 4)) {
						if (leftSideActive) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(true);
						} else {
							if (GameScreen.actors[GameScreen.selectedActor].state != 4) {
								GameScreen.actors[GameScreen.selectedActor].setFacing(true);
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(4);
							} else if (!GameScreen.actors[GameScreen.selectedActor].flags[0]) {
								GameScreen.actors[GameScreen.selectedActor].setFacing(true);
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(4);
							}
							slotFourActive = false; slotSixActive = false;
							leftSideActive = true; slotFiveActive = false;
						}
					} else if (inRect(x, y, ox, oy + half + half / 4, half * 3 / 4, half * 3 / 4)) {
						if (slotFiveActive) {
							GameScreen.actors[GameScreen.selectedActor].setFacing(true);
						} else {
							if (GameScreen.actors[GameScreen.selectedActor].state != 5) {
								GameScreen.actors[GameScreen.selectedActor].setFacing(true);
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(5);
							} else if (!GameScreen.actors[GameScreen.selectedActor].flags[0]) {
								GameScreen.actors[GameScreen.selectedActor].setFacing(true);
								GameScreen.actors[GameScreen.selectedActor].setFacingAndState(5);
							}
							slotFourActive = false; slotSixActive = false;
							leftSideActive = false; slotFiveActive = true;
						}
					}
				}
				break;
		}
	}
}
