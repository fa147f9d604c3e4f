/*
 * Keeps up to 15 effects in a ring of int[6] slots: [0] x, [1] y, [2] zeroed on add, [3] kind, [4]
 * effect type and [5] in-use flag. Each add method writes at nextSlot and wraps it to 0 past the
 * end. If that slot is still in use, the new effect is dropped and nextSlot stays put. drawSpark
 * and drawBurst lay out the same shapes by type, each from its own pair of uiImages entries.
 */
package game.ui;

import app.core.Effects;
import app.core.MathUtil;

public final class EffectPool {
    int[][] slots;
    int nextSlot;
    Actor currentActor;
    /**
     * Read by type only for types 0 to 2.
     */
    int[] riseOffsets = new int[]{0, 0, 0, 25, 25, 50, 50};
    int[] fallOffsets = new int[]{0, 0, 0, 245, 25, 50, 50};
    int[] spawnDelays = new int[]{0, 0, 21, 21, 23, 20, 20, 20};
    int[] thresholds = new int[]{0, 7, 15, 22, 30, 37, 45, 45};
    int selected;
    int frame;
    int timer;

    public EffectPool() {
        this.nextSlot = 0;
        this.selected = -1;
        this.frame = 0;
        this.timer = 0;
        this.selected = -1;
        this.slots = new int[15][6];
    }

    /**
     * Marks every slot as not in use and rewinds nextSlot; old positions stay until they are
     * overwritten.
     */
    final void reset() {
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i][5] = 0;
            this.nextSlot = 0;
        }
    }

    final void addStar(Actor actor, int kind) {
        this.currentActor = actor;
        if (this.nextSlot >= this.slots.length) {
            this.nextSlot = 0;
        }
        // Actor x and y are shifted right by 8 to get whole units. HX is midway between bounds
        // entries 0 and 2, so x of 2560 with bounds 10 and 30 gives 10 + 20 = 30.
        int HX = (actor.x >> 8) + (actor.boundsRef(false)[0] + actor.boundsRef(false)[2]) / 2;
        // HY sits 20 above y plus bounds[1].
        int HY = (actor.y >> 8) + actor.bounds[1] - 20;
        // A slot still in use blocks the add and nextSlot does not advance, so later adds keep
        // hitting that slot until it is freed.
        if (this.slots[this.nextSlot][5] == 0) {
            this.slots[this.nextSlot][0] = HX;
            this.slots[this.nextSlot][1] = HY;
            this.slots[this.nextSlot][2] = 0;
            this.slots[this.nextSlot][3] = kind;
            // Stars always get effect type 4.
            this.slots[this.nextSlot][4] = 4;
            this.slots[this.nextSlot][5] = 1;
            this.nextSlot++;
        }
    }

    final void addCoin(Actor actor, int kind, boolean isRight) {
        int jitter;
        int effectType = 0;
        this.currentActor = actor;
        if (this.nextSlot >= this.slots.length) {
            this.nextSlot = 0;
        }
        int HX = actor.x >> 8;
        int HY = ((actor.y >> 8) + actor.bounds[1]) + (actor.height >> 8) - 30;
        if (this.slots[this.nextSlot][5] == 0) {
            jitter = MathUtil.randomRemainder(5);
            // Each jitter step moves x by 10 and lifts y by 10 per unit of its magnitude, so
            // jitter -2 gives x - 20 and y - 20.
            HX += jitter * 10;
            HY -= Math.abs(jitter) * 10;
            this.slots[this.nextSlot][0] = HX;
            this.slots[this.nextSlot][1] = HY;
            this.slots[this.nextSlot][2] = 0;
            this.slots[this.nextSlot][3] = kind;
            int[] entry = this.slots[this.nextSlot];
            // Bosses get type 1 when isRight and 8 otherwise; other actors get 1 or 0.
            if (actor.isBoss) {
                effectType = isRight ? 1 : 8;
            } else if (isRight) {
                effectType = 1;
            }
            entry[4] = effectType;
            this.slots[this.nextSlot][5] = 1;
            this.nextSlot++;
        }
    }

    /**
     * Types below 3 draw one uiImages[27] frame lifted by riseOffsets. Types 3 and 4 draw three
     * uiImages[28] frames at the point and three more 20 right and 27 up. Type 5 draws one at the
     * point plus one 25 right and 25 up; type 6 or more draws only the offset one.
     */
    final void drawSpark(int type, int group, int x, int y) {
        int offset;
        if (type < 3) {
            offset = this.riseOffsets[type];
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[27], group, x + 0, y - offset, 43, 34, 3, -1, 32);
        } else if (type < 5) {
            offset = 20;
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, x + 0, y + 0, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, x + 0, y + 0, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, x + 0, y + 0, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, (x + 0) + offset, (y + 0) - 27, 28, 23, 3, -1, offset);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, (x + 0) + offset, (y + 0) - 27, 28, 23, 3, -1, offset);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, (x + 0) + offset, (y + 0) - 27, 28, 23, 3, -1, offset);
        } else {
            if (type < 6) {
                Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, x + 0, y + 0, 28, 23, 3, -1, 28);
            }
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[28], group, (x + 0) + 25, (y + 0) - 25, 28, 23, 3, -1, 20);
        }
    }

    /**
     * Uses the same anchor as addStar with effect type 5, but leaves currentActor unchanged.
     */
    final void addSmoke(Actor actor, int kind) {
        if (this.nextSlot >= this.slots.length) {
            this.nextSlot = 0;
        }
        int HX = (actor.x >> 8) + ((actor.boundsRef(false)[0] + actor.boundsRef(false)[2]) / 2);
        int HY = (actor.y >> 8) + actor.bounds[1] - 20;
        if (this.slots[this.nextSlot][5] == 0) {
            this.slots[this.nextSlot][0] = HX;
            this.slots[this.nextSlot][1] = HY;
            this.slots[this.nextSlot][2] = 0;
            this.slots[this.nextSlot][3] = kind;
            this.slots[this.nextSlot][4] = 5;
            this.slots[this.nextSlot][5] = 1;
            this.nextSlot++;
        }
    }

    /**
     * Same layout as drawSpark, using uiImages 87 and 88 instead of 27 and 28.
     */
    final void drawBurst(int type, int group, int x, int y) {
        if (type < 3) {
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[87], group, x + 0, y - this.riseOffsets[type], 43, 34, 3, -1, 32);
        } else if (type < 5) {
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, x + 0, y + 0, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, x + 0, y + 0, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, x + 0, y + 0, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, (x + 0) + 20, (y + 0) - 27, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, (x + 0) + 20, (y + 0) - 27, 28, 23, 3, -1, 20);
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, (x + 0) + 20, (y + 0) - 27, 28, 23, 3, -1, 20);
        } else {
            if (type < 6) {
                Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, x + 0, y + 0, 28, 23, 3, -1, 28);
            }
            Effects.drawNumber(GameScreen.graphics, UiManager.uiImages[88], group, (x + 0) + 25, (y + 0) - 25, 28, 23, 3, -1, 20);
        }
    }

    /**
     * Placed 65 left of the actor and 50 above y plus bounds[1]. The caller's kind goes into entry
     * [4] and [3] is set to 0.
     */
    final void addPopup(Actor actor, int kind) {
        this.currentActor = actor;
        if (this.nextSlot >= this.slots.length) {
            this.nextSlot = 0;
        }
        int HX = (actor.x >> 8) - 65;
        int HY = (actor.y >> 8) + actor.bounds[1] - 50;
        if (this.slots[this.nextSlot][5] == 0) {
            this.slots[this.nextSlot][0] = HX;
            this.slots[this.nextSlot][1] = HY;
            this.slots[this.nextSlot][2] = 0;
            this.slots[this.nextSlot][3] = 0;
            this.slots[this.nextSlot][4] = kind;
            this.slots[this.nextSlot][5] = 1;
            this.nextSlot++;
        }
    }
}
