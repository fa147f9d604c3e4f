/*
 * An Actor driven by its owning UiButton. loadState fills type, state, flags and position from a
 * short record. update runs only while the owner is active, and for type 9 owners a positive
 * itemId first counts down. updateEvent then picks behaviour by owner type (9 or 10) and actor
 * type: it moves between states when an animation ends or when shared GameScreen, GameLogic and
 * PurchaseManager values change, and it plays sounds, raises GameScreen.advanceRequested or
 * removes the owner from UiManager.
 */
package game.ui;

public final class PlayerActor extends Actor {
    UiButton owner;
    int tickCounter;
    int subState;
    // A type 9 button does not draw its actor while this counts down.
    int pauseTicks;

    public PlayerActor(UiButton owner) {
        this.owner = owner;
    }

    /**
     * Returns the actor to an empty state: no typeData, state and scriptIndex at -1, active and
     * pass true. Only the first four entries of flags, bounds and boundsCache are cleared.
     */
    @Override
    final void reset() {
        this.typeData = null;
        this.fx = null;
        this.x = 0;
        this.y = 0;
        this.moveTargetX = 0;
        this.moveTargetY = 0;
        this.vx = 0;
        this.vy = 0;
        this.dx = 0;
        this.dy = 0;
        this.counter = 0;
        this.tickCounter = 0;
        for (int i = 0; i < 4; i++) {
            this.flags[i] = false;
            this.bounds[i] = 0;
            this.boundsCache[i] = 0;
        }
        this.lastSpriteIdx = 0;
        this.frameTick = 0;
        this.state = -1;
        this.subFrame = 0;
        this.type = 0;
        this.behavior = 0;
        this.pendingFlag = false;
        this.animDone = false;
        this.cooldown = 0;
        this.scriptIndex = -1;
        this.active = true;
        this.pass = true;
        this.showHp = false;
        this.moveSpeed = 0;
        this.counter = 0;
        this.counter2 = 0;
        this.subState = 0;
        this.comboStep = 0;
    }

    /**
     * record layout: [0] spawn type (negative leaves the actor unloaded), [1] state, [2] flag bits,
     * [3] itemId, [4] subType, [5] and [6] args, [7] and [8] position, [9] behavior, [10] layer.
     * Needs 11 entries when [0] is 0 or more.
     */
    final void loadState(short[] record, int slot) {
        // id always mirrors slot.
        this.slot = slot;
        this.id = this.slot;
        this.spawnType = record[0];
        // A negative spawn type stores only slot, id and spawnType; every other field keeps its
        // prior value.
        if (this.spawnType >= 0) {
            this.type = this.spawnType;
            // type must be a valid index into GameScreen.typeTable.
            this.typeData = GameScreen.typeTable[this.type];
            this.state = record[1];
            int status = record[2];
            // Status 9 (binary 1001) sets flags 0 and 3; flags[3] is what lets update call
            // updateEvent.
            this.flags[0] = (status & 1) != 0;
            this.flags[1] = (status & 2) != 0;
            this.flags[2] = (status & 4) != 0;
            this.flags[3] = (status & 8) != 0;
            this.itemId = record[3];
            this.subType = record[4];
            this.args[0] = record[5];
            this.args[1] = record[6];
            this.x = record[7];
            this.y = record[8];
            this.behavior = record[9];
            this.layer = record[10];
            this.scriptIndex = -1;
            setFacingAndState(this.state);
            // Behaviour 0 marks the actor removed right after loading.
            if (this.behavior == 0) {
                markRemoved(false);
            }
        }
    }

    @Override
    final void update() {
        if (this.owner.isActive()) {
            // On type 9 owners a positive itemId works as a delay: itemId 3 skips three updates,
            // and updateEvent can run on the fourth. Other owner types never count it down.
            if (this.owner.getType() == 9 && this.itemId > 0) {
                this.itemId--;
            } else if (this.type != -1 && this.flags[3] && this.lastSpriteIdx != -1) {
                updateEvent();
            }
        }
    }

    @Override
    final void updateEvent() {
        // Owner types and actor types not listed here do nothing.
        switch (this.owner.getType()) {
            case 9:
                switch (this.type) {
                    case 0:
                    case 35:
                    case 36:
                        switch (this.state) {
                            case 1:
                                // x tracks progress across uiImages[78]: width 200 at 50 percent
                                // gives 100 + 132 = 232.
                                this.x = (GameScreen.progressPercent * UiManager.uiImages[78].a.getWidth()) / 100;
                                this.x += 132;
                                return;
                            // State 43 plays once and then returns to 1.
                            case 43:
                                if (this.animDone) {
                                    setFacingAndState(1);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 9:
                        // Unless GameLogic is locked, the current state is published as
                        // GameScreen.lastState before the actor follows targetState.
                        if (!GameLogic.locked) {
                            GameScreen.lastState = this.state;
                        }
                        if (this.state != GameScreen.targetState) {
                            setFacingAndState(GameScreen.targetState);
                            return;
                        }
                        return;
                    case 12:
                        switch (this.state) {
                            // State 1 plays once and then falls back to 0.
                            case 1:
                                if (this.animDone) {
                                    setFacingAndState(0);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 20:
                        // Only in mode 17 does this actor follow the value UiManager holds under
                        // WeaponPoint.
                        if (GameScreen.currentMode == 17) {
                            if (this.state != UiManager.getIfValueByName("WeaponPoint")) {
                                setFacingAndState(UiManager.getIfValueByName("WeaponPoint"));
                                return;
                            }
                            return;
                        }
                        return;
                    case 21:
                        switch (this.state) {
                            case 6:
                                // Waits for phase 5 and a free slot, then switches to the state
                                // one below the slot index; slotIndex must be at least 1 for the
                                // array read.
                                if (GameScreen.phase == 5 && GameLogic.slotAvailable[GameLogic.slotIndex(GameScreen.selection) - 1]) {
                                    setFacingAndState(GameLogic.slotIndex(GameScreen.selection) - 1);
                                    return;
                                }
                                return;
                            default:
                                // Any other state removes the actor on every call. It plays sound
                                // 5 when pendingHint is set and then clears the flag, so the sound
                                // plays once per hint.
                                markRemoved(false);
                                if (GameScreen.pendingHint) {
                                    DialogScreen.playSound(5);
                                    GameScreen.pendingHint = false;
                                    return;
                                }
                                return;
                        }
                    case 25:
                        // State follows subStep halved, so subStep 7 gives state 3; the actor is
                        // marked removed on every call regardless.
                        if (this.state != GameScreen.subStep / 2) {
                            setFacingAndState(GameScreen.subStep / 2);
                        }
                        markRemoved(false);
                        return;
                    case 29:
                        if (this.animDone) {
                            setFacingAndState(0);
                            return;
                        }
                        return;
                    case 39:
                        if (this.animDone) {
                            // counter rises on each update while animDone holds; on the third such
                            // update (counter 3) it requests an advance and restarts from 0.
                            this.counter++;
                            if (this.counter > 2) {
                                GameScreen.advanceRequested = true;
                                this.counter = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case 51:
                        switch (this.state) {
                            case 0:
                                // hintShown makes sound 11 play only once.
                                if (this.animDone && !GameScreen.hintShown) {
                                    DialogScreen.playSound(11);
                                    GameScreen.hintShown = true;
                                    return;
                                }
                                return;
                            case 1:
                                if (this.animDone) {
                                    setFacingAndState(0);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 54:
                        switch (this.state) {
                            case 0:
                                // Sound 8 plays when isAtFrameEnd(4) holds, before the switch to
                                // state 1.
                                if (isAtFrameEnd(4)) {
                                    DialogScreen.playSound(8);
                                }
                                if (this.animDone) {
                                    setFacingAndState(1);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 56:
                        switch (this.state) {
                            case 0:
                                // State 0 goes to 1 when PurchaseManager.state is 3 or 4 or
                                // GameLogic is locked. These breaks leave only the inner switch,
                                // so the advance counting below runs in every state.
                                if (!(PurchaseManager.state == 3 || GameLogic.locked || PurchaseManager.state == 4)) {
                                    break;
                                }
                                setFacingAndState(1);
                                break;
                            case 1:
                                // State 1 returns to 0 once PurchaseManager.state is back to 0.
                                if (PurchaseManager.state == 0) {
                                    setFacingAndState(0);
                                    break;
                                }
                                break;
                        }
                        // Same counting as type 39, but the advance fires on the fourth update
                        // (counter above 3).
                        if (this.animDone) {
                            this.counter++;
                            if (this.counter > 3) {
                                GameScreen.advanceRequested = true;
                                this.counter = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case 79:
                        // After the sound, a finished animation removes the owner button itself
                        // from UiManager.
                        if (isAtFrameEnd(2)) {
                            DialogScreen.playSound(8);
                        }
                        if (this.animDone) {
                            UiManager.removeElement(this.owner);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 10:
                switch (this.type) {
                    case 13:
                        switch (this.state) {
                            case 0:
                                // State 0 turns to 1 when the audio player is active and one of
                                // these holds: the current item is unlocked, the purchase state is
                                // 3 or 4, or item 7 is current with itemCount(0) at 99 or more.
                                if (GameScreen.audioPlayer.active && (PurchaseManager.isUnlocked(PurchaseManager.currentItem) || PurchaseManager.state == 3 || PurchaseManager.state == 4 || (PurchaseManager.currentItem == 7 && GameLogic.itemCount(0) >= 99))) {
                                    setFacingAndState(1);
                                    return;
                                }
                                return;
                            case 1:
                                // State 1 returns to 0 only while the shop is open and
                                // PurchaseManager.state is 0.
                                if (GameScreen.shopOpen && PurchaseManager.state == 0) {
                                    setFacingAndState(0);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 37:
                        switch (this.state) {
                            case 5:
                                if (this.animDone) {
                                    // Clearing flags[3] makes update stop calling updateEvent, so
                                    // this actor's event logic ends once state 5 finishes.
                                    this.flags[3] = false;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 46:
                        // State 4 removes the owner button once its animation ends.
                        if (this.state == 4 && this.animDone) {
                            UiManager.removeElement(this.owner);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
