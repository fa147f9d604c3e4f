/*
 * Runs per-frame state machines for scene actors, picked by their type in updateEvent. Types 0, 35
 * and 36 set GameState.selectedChoice and then run updatePlayerStates. That method handles attack
 * combos, skills and spawned effects, and it hands every state it does not list to
 * updateCommonState. Type 2 runs a lighter version of the same machine, and type 41 maps taps and
 * held directions to states 4–7, returning to 0–3 on release. The combo chain 24→25→26→27→28 moves
 * only through advanceCombo, which reads input latched in pendingTransition. The static
 * bossPending and the Game, GameState and TouchControls statics are shared with other code, and
 * loadFrom must fill the fields from level data before any update.
 */
package game.ui;

import app.core.TileMap;

public final class StageScene extends Actor {

    /**
     * Both are set on each update of types 0, 35, 36 and 2, and phaseWaiting is true only on the
     * type 2 path.
     */
    boolean phaseStarted;
    boolean phaseWaiting;

    /**
     * Latches a TouchControls.reloadPending seen on any frame of a combo step. It is cleared when
     * the step ends or when a new attack starts in handleInput.
     */
    boolean pendingTransition = false;

    long timerA = 0L;
    long timerB = 0L;
    static boolean bossPending;

    /**
     * Refreshed on every player update: A, B and C are false while the screen tint is active, and
     * D to H are set to true. canUseItemA and canUseItemB gate the two skills in tryStartSkill.
     */
    boolean canSelectA;
    boolean canUseItemA;
    boolean canUseItemB;
    boolean canUseItemC;

    boolean canUseItemD;
    boolean canUseItemE;
    boolean canUseItemF;
    boolean canUseItemG;
    boolean canUseItemH;

    // stalled latches the type 41 pause.
    boolean stalled;
    /**
     * Cleared by returnToIdle.
     */
    boolean stepDone;

    /**
     * Returns false only while the current animation is still running. Once it ends, the combo
     * moves to nextState only if both pendingTransition and pendingFlag are set; otherwise the
     * actor goes back to idle.
     */
    private boolean advanceCombo(int nextState) {
        boolean result = true;
        // Checked on every frame of the step, so a press at any point during the animation is kept
        // until the animation ends.
        if (TouchControls.reloadPending) {
            pendingTransition = true;
        }

        if (animDone) {
            if (pendingTransition && pendingFlag) {
                // The hit counts as critical only when the count is strictly above its limit.
                Game.screen.addHit(GameState.countOf(itemId) > GameState.countLimit(itemId));
                // The choice is applied before the state changes. It uses selectedChoice, which
                // updateEvent set from the actor type.
                GameState.applyChoice(GameState.selectedChoice);
                setFacingAndState(nextState);
            } else {
                returnToIdle();
            }
            // Both latches are cleared on either branch, so the next step needs a fresh press.
            pendingTransition = false;
            pendingFlag = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shared handling for states not listed by the type-specific switches. It returns false when
     * the game is paused or the state is unknown, and true otherwise.
     */
    private boolean updateCommonState() {
        boolean result = true;

        // Returning before the decrement keeps GameState.waitTimer frozen while paused.
        if (Game.paused)
            return false;

        if (GameState.waitTimer > 0) {
            GameState.waitTimer--;
        }

        switch (state) {
        case 7:
            // The counter decides what follows the animation: with items left the actor returns to
            // idle, and with none it requests exit and enters the 21→22 sequence.
            int queueCount = GameState.itemCount(itemId);

            if (animDone) {
                if (queueCount > 0) {
                    returnToIdle();
                }
                else if (state != 21) {
                    Game.exitRequested = true;
                    setFacingAndState(21);
                }
            }
            break;

        case 4:
        case 5: // 受阻或触及可视区域上下边界时切换
            // Positions carry 8 fractional bits, so y >> 8 is the whole-unit position. Because &&
            // binds tighter than ||, each edge test pairs with its own direction. Example: with
            // cameraLeft 0, y >> 8 = 300 and bounds[3] = 83, the sum 383 reaches 384 - 1 while vy
            // > 0, so the actor turns.
            if ((isStuckVertical(vy < 0)
                    || (y >> 8) + bounds[3] >= (Game.cameraLeft + 384 - 1) && vy > 0
                    || (y >> 8) + bounds[1] <= (Game.cameraLeft + 1) && vy < 0)
                    && state != 1) {
                setFacing(flags[0]);
                setType(type, 1);
            }
            break;

        case 17:
            // Hitting the world edge or a horizontal block ends state 17 in 10, which waits for
            // floor contact and then leads to 14.
            if (atWorldEdge() || isStuckHorizontal(vx < 0)) {
                setFacingAndState(10);
                DialogScreen.startQuake(6, 8);
            }
            break;

        case 12:
            // Landing from 12 passes through 13 and then 14; both landings from 17 and 12 start
            // the same quake.
            if (hasFloorContact()) {
                setFacingAndState(13);
                DialogScreen.startQuake(6, 8);
            }
            break;

        case 13:
            if (hasFloorContact()) {
                setFacingAndState(14);
            }
            break;

        case 10:
            if (hasFloorContact()) {
                setFacingAndState(14);
            }
            break;

        case 14:
            if (animDone) {
                // With items left, state 15 plays and then returns to idle. With none, bossPending
                // is set so the first finish of 22 takes the stop-and-request-music branch.
                if (GameState.itemCount(itemId) > 0) {
                    setFacingAndState(15);
                }
                else {
                    bossPending = true;
                    Game.exitRequested = true;
                    setFacingAndState(21);
                    Game.screen.playSound(4);
                }
            }
            break;

        case 15:
            if (animDone) {
                returnToIdle();
            }
            break;

        case 20:
            // The delay is reset on every frame of state 20, and input is still read until the
            // animation ends.
            handleDelay(0);
            if (animDone) {
                returnToIdle();
            }
            else {
                handleInput();
            }
            break;

        case 21:
            if (animDone) {
                setFacingAndState(22);
            }
            break;

        case 22:
            if (animDone) {
                // bossPending alternates on each finish of 22: true stops the track and requests
                // music, false sets it again and then either resumes at 15 or restarts. It is
                // static, so all instances share it, and loadFrom sets it back to true.
                if (bossPending) {
                    DialogScreen.stopSound(0);
                    Game.musicRequested = true;
                    bossPending = false;

                } else {
                    bossPending = true;
                    if (GameState.itemCount(itemId) > 0) {
                        setFacingAndState(15);
                        Game.screen.playSound(2);
                    } else {
                        Game.restart();
                    }
                }
            }
            break;

        case 9:
            if (animDone) {
                setFacingAndState(8);
            }
            break;

        case 8:
            if (animDone) {
                setFacingAndState(10);
            }
            break;

        case 11:
            if (animDone) {
                setFacingAndState(10);
            }
            break;

        case 16:
            if (animDone) {
                setFacingAndState(14);
            }
            break;

        // Movement states 1 to 3 change nothing here and still count as handled; they end only
        // through other code.
        case 3:
        case 2:
        case 1:
            break;

        case 0:
            handleInput();
            break;

        default:
            // Unknown states report false and leave the actor unchanged.
            result = false;
            break;
        }

        return result;
    }

    /**
     * Order matters: the state is set to idle first, then the scene is ended, stepDone is cleared
     * and the delay is reset.
     */
    private void returnToIdle() {
        setFacingAndState(0);
        GameState.endScene();
        stepDone = false;
        handleDelay(0);
    }

    // 根据按键切换移动状态，攻击键进入连击
    private void handleInput() {
        // This runs on every idle frame before the slots are read. Only the first pressed slot, in
        // index order, picks a state.
        moveVertically(1, true);
        if (TouchControls.slotPressed[0]) {
            setFacingAndState(2);
        } else if (TouchControls.slotPressed[1]) {
            setFacingAndState(3);
        } else if (TouchControls.slotPressed[2]) {
            // Facing is set on the current player in Game.players, not on this actor. Slots 6 and
            // 7 set facing in the opposite order to slots 4 and 5.
            Game.players[Game.playerIndex].setFacing(true);
            setFacingAndState(1);
        } else if (TouchControls.slotPressed[3]) {
            Game.players[Game.playerIndex].setFacing(false);
            setFacingAndState(1);
        } else if (TouchControls.slotPressed[4]) {
            Game.players[Game.playerIndex].setFacing(true);
            setFacingAndState(4);
        } else if (TouchControls.slotPressed[5]) {
            Game.players[Game.playerIndex].setFacing(false);
            setFacingAndState(4);
        } else if (TouchControls.slotPressed[6]) {
            Game.players[Game.playerIndex].setFacing(false);
            setFacingAndState(5);
        } else if (TouchControls.slotPressed[7]) {
            Game.players[Game.playerIndex].setFacing(true);
            setFacingAndState(5);
        }
        // The attack check runs last, so it overrides any movement state chosen above. Clearing
        // pendingTransition keeps a stale press from skipping step 24.
        if (Game.isAttackPressed(false)) {
            setFacingAndState(24);
            pendingTransition = false;
        }
    }

    /**
     * Returns true only when a skill starts. The first skill wins if both buttons are pressed, and
     * the second one records x, y and height in GameState before it enters 32.
     */
    private boolean tryStartSkill() {
        boolean result = true;
        if (canUseItemA && Game.isSkill1Pressed()) {
            setFacingAndState(35);
        } else if (canUseItemB && Game.isSkill2Pressed()) {
            GameState.savedPosX = x;
            GameState.savedPosY = y;
            GameState.savedHeight = height;
            setFacingAndState(32);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shared by actor types 0, 35 and 36. States listed here own their transitions, and all others
     * fall through to updateCommonState.
     */
    private void updatePlayerStates() {

        phaseStarted = true;
        phaseWaiting = false;

        canSelectA = !Game.screen.isTintActive();
        canUseItemA = !Game.screen.isTintActive();
        canUseItemB = !Game.screen.isTintActive();
        canUseItemC = !Game.screen.isTintActive();
        canUseItemD = true;

        // Auto-use fires only when GameState.autoUse is on and the inventory count for entry 10 is
        // exactly 1; type 2 makes the same check.
        if (GameState.autoUse && GameState.getCount(GameState.inventory, 10) == 1) {
            GameState.useItem(itemId);
        }

        final int[] OPT1_STATES = { 15, 16, 17, 21 };

        // The reset request is consumed once: keys are cleared, the flag is dropped and the input
        // timers are zeroed.
        if (Game.resetInput) {
            Game.clearKeys(0);
            Game.resetInput = false;
            Game.setInputTimers(0);
        }

    switch (state) {
    case 29:
        if (animDone) {
            // The child spawns 280 units to the facing side: negative when flags[0] is set, the
            // same side loadFrom gives a negative walkSpeed.
            spawnChild(1, 0, flags[0], flags[0] ? -280 : 280, 0, layer);
            setFacingAndState(30);
        }
        break;

    case 30:
        if (animDone) {
            setFacingAndState(31);
        }
        break;

    case 31:
        if (animDone) {
            // Ending the 29→30→31 chain stops the background music and clears pendingFlags[0]
            // before the actor returns to idle.
            GameState.stopBgm();
            Game.pendingFlags[0] = false;
            returnToIdle();
        }
        break;

    case 32:
        GameView.syncCamera();
        updateGlow();
        // While the animation sits at frame 9 nothing else happens. At the end of frame 3 the
        // sound plays, and the break skips the end-of-animation check for that frame.
        if (!isAtFrame(9)) {

            if (isAtFrameEnd(3)) {
                Game.screen.playSound(8);
                break;
            }

            if (animDone) {
                // The map is re-enabled and the effect switched off before the child spawns. The
                // child sits 260 units to the facing side, one layer above this actor.
                TileMap.disabled = false;
                Game.effectActive = false;
                spawnChild(2, 0, flags[0], flags[0] ? -(260) : 260, 0, layer + 1);
                setFacingAndState(33);
            }
        }
        break;

    case 33:
        if (animDone) {
            setFacingAndState(34);
        }
        break;

    case 34:
        if (animDone) {
            // The 32→33→34 chain clears pendingFlags[2] before it returns to idle.
            Game.pendingFlags[2] = false;
            returnToIdle();
        }
        break;

    case 24:
        // Each of steps 24, 25 and 26 plays its own sound at the end of one frame: 17 at frame 2,
        // 16 at frame 2 and 15 at frame 3.
        if (isAtFrameEnd(2)) {
            Game.screen.playSound(17);
        }

        // The sound check runs before advanceCombo, so it uses the frame of the step being left.
        advanceCombo(25);
        break;

    case 25:
        if (isAtFrameEnd(2)) {
            Game.screen.playSound(16);
        }

        advanceCombo(26);
        break;

    case 26:
        if (isAtFrameEnd(3)) {
            Game.screen.playSound(15);
        }

        advanceCombo(27);
        break;

    case 27:
        // Unlike steps 24 to 26, here advanceCombo runs before the sound checks. Sound 21 plays at
        // the end of frames 3, 5, 7 and 9.
        advanceCombo(28);
        if (isAtFrameEnd(9)) {
            Game.screen.playSound(21);
        }
        else if (isAtFrameEnd(7)) {
            Game.screen.playSound(21);
        }
        else if (isAtFrameEnd(5)) {
            Game.screen.playSound(21);
        }
        else if (isAtFrameEnd(3)) {
            Game.screen.playSound(21);
        }
        break;

    case 28:
        // The final step can chain straight into a skill. When no skill starts, sound 8 plays at
        // the end of frame 6 and the actor returns to idle once the animation ends.
        if (tryStartSkill()) {

        } else {
            if (isAtFrameEnd(6)) {
                Game.screen.playSound(8);
            }

            if (animDone) {
                returnToIdle();
            }
        }
        break;

    case 35:
        if (animDone) {
            // dz is half of jumpSpeed: -20 >> 1 gives -10.
            jumpSpeed = -20;
            dz = -(20 >> 1);
            setFacingAndState(36);
        }
        break;

    case 36:
        // The rise stops at 200 units in 8-bit fixed point: 200 << 8 = 51200, so it stops once
        // height reaches -51200 or below.
        if (height <= -(200 << 8)) {
            jumpSpeed = 0;
            dz = 0;
            setFacingAndState(37);
        }
        break;

    case 37:
        if (animDone) {
            // Height is reset to 0 before the child spawns at this actor's own position.
            height = 0;
            spawnChild(26, 0, flags[0], 0, 0, layer);
            setFacingAndState(38);
        }
        break;

    case 38:
        // While at frame 6 the sound plays, and the break skips the animation check for that
        // frame.
        if (isAtFrame(6)) {
            Game.screen.playSound(8);
            break;
        }

        if (animDone) {
            setFacingAndState(39);
        }
        break;

    case 39:
        if (animDone) {
            // Music is stopped and pendingFlags[1] cleared. If a track flag was queued it plays
            // and the state stays at 39, so a later update repeats this check with that flag
            // cleared. The actor returns to idle only when neither flag is set.
            GameState.stopBgm();
            Game.pendingFlags[1] = false;
            if (Game.queuedFlags[1]) {
                GameState.playBgmA();
                Game.queuedFlags[1] = false;

            } else if (Game.queuedFlags[0]) {
                GameState.playBgmB();
                Game.queuedFlags[0] = false;
            } else {
                returnToIdle();
            }
        }
        break;

    case 40:
        updateGlow();
        GameView.syncCamera();
        if (animDone) {
            TileMap.disabled = false;
            Game.effectActive = false;
            // The spawned child is kept in Game.pendingActor. The 41→42 chain then clears
            // pendingFlags[3] before idle.
            Game.pendingActor = spawnChild(28, 0, flags[0], 0, 0, layer);
            setFacingAndState(41);
        }
        break;

    case 41:
        if (animDone) {
            setFacingAndState(42);
        }
        break;

    case 42:
        if (animDone) {
            Game.pendingFlags[3] = false;
            returnToIdle();
        }
        break;


    default:
        // Idle, movement, landing, death and the 21/22 sequence all go through the shared handler.
        updateCommonState();
        break;
    }

    }


    /**
     * Right is tested last, so it wins when both directions are held.
     */
    private void faceHeldDirection() {
        if (Game.isLeftHeld()) {
            setFacing(true);
        }

        if (Game.isRightHeld()) {
            setFacing(false);
        }
    }

    // 光效先放大、停留，再缩回
    private void updateGlow() {

        // Runs in three phases kept in counter. Starting from the reset value 10, phase 0 adds 2
        // per call until glowA reaches 14 (12, then 14, so 2 calls). Phase 1 waits until counter2
        // reaches 7. Phase 2 subtracts 1 per call until glowA is at or below 10 (4 calls from 14),
        // then restores 10, zeroes both counters and switches the effect off.
        if (Game.effectActive) {

            switch (counter) {
                case 0:
                    Game.glowA += 2;
                    Game.glowB += 2;
                    if (Game.glowA >= 14) {
                        counter = 1;
                    }
                    break;

                case 1:
                    counter2 +=  1;
                    if (counter2 >= 7) {
                        counter = 2;
                    }
                    break;

                case 2:
                    Game.glowA -= 1;
                    Game.glowB -= 1;
                    if (Game.glowA <= 10) {
                        counter2 = 0;
                        Game.glowA = 10;
                        Game.glowB = 10;
                        Game.effectActive = false;
                        counter = 0;
                    }
                    break;
            }
        }
    }


    /**
     * Reads 11 shorts in this order: type, state, flag bits, itemId, subType, args[0], args[1], x,
     * y, behavior, layer. Bits 1, 2, 4 and 8 map to flags[0..3], 0x20 to solid and 0x40 to
     * isBoss. Bit 0x10 is not read.
     */
    @Override
    final void loadFrom(short[] fieldData, int fieldIdx, int idx) {
        // Each load creates and resets a new effect pool, so nothing carries over from an earlier
        // use of this actor.
        fx = new EffectPool();
        fx.reset();
        id = idx;
        type = fieldData[fieldIdx++];
        typeData = Game.spriteSheets[type];
        state = fieldData[fieldIdx++];
        int flagBits = fieldData[fieldIdx++];
        flags[0] = (flagBits & 1) != 0;
        flags[1] = (flagBits & 2) != 0;
        flags[2] = (flagBits & 4) != 0;
        flags[3] = (flagBits & 8) != 0;
        solid = (flagBits & 0x20) != 0;
        isBoss = (flagBits & 0x40) != 0;
        // The walk speed sign follows flags[0], the same side the spawn offsets use.
        walkSpeed = flags[0] ? (-moveSpeed) : moveSpeed;
        itemId = fieldData[fieldIdx++];
        subType = fieldData[fieldIdx++];
        args[0] = fieldData[fieldIdx++];
        args[1] = fieldData[fieldIdx++];
        // Positions get 8 fractional bits: a stored 100 becomes 25600.
        x = fieldData[fieldIdx++] << 8;
        y = fieldData[fieldIdx++] << 8;
        height = 0;
        behavior = fieldData[fieldIdx++];
        layer = fieldData[fieldIdx++];
        setFacingAndState(state);
        // This is read after setFacingAndState(state), so savedTop takes bounds[1] as that call
        // leaves it.
        savedTop = bounds[1];

        scriptIndex = -1;
        clampEnabled = true;
        // Resetting the shared flag on load means the next finish of state 22 takes the
        // stop-and-request-music branch.
        bossPending = true;
    }


    /**
     * Dispatches on the actor type. Types 0, 35, 36, 2 and 41 have handlers, and every other type
     * does nothing.
     */
    @Override
    final void updateEvent() {
        switch (type) {
         case 0:
             // Types 0, 36 and 35 map to choices 0, 1 and 2. advanceCombo later passes that choice
             // to GameState.applyChoice.
             if (GameState.selectedChoice != 0) {
                 GameState.selectedChoice = 0;
             }
             updatePlayerStates();
             break;

         case 36:
             if (GameState.selectedChoice != 1) {
                 GameState.selectedChoice = 1;
             }
             updatePlayerStates();
             break;

         case 35:
             if (GameState.selectedChoice != 2) {
                 GameState.selectedChoice = 2;
             }
             updatePlayerStates();
             break;

         case 2:
             // A paused type 2 actor skips the whole update, including the permission refresh
             // below.
             if (isPaused()) {
                 break;
             }

             phaseStarted = true;
             phaseWaiting = true;

             canSelectA = !Game.screen.isTintActive();
             canUseItemA = !Game.screen.isTintActive();
             canUseItemB = !Game.screen.isTintActive();
             canUseItemC = !Game.screen.isTintActive();
             canUseItemD = true;

             canUseItemE = true;
             canUseItemF = true;
             canUseItemG = true;
             canUseItemH = true;

             if (GameState.autoUse && GameState.getCount(GameState.inventory, 10) == 1) {
                 GameState.useItem(itemId);
             }

             switch (state) {
             // The type 2 combo only steps through advanceCombo, with none of the sounds or skill
             // chaining of updatePlayerStates.
             case 24:
                 advanceCombo(25);
                 break;

             case 25:
                 advanceCombo(26);
                 break;

             case 26:
                 advanceCombo(27);
                 break;

             case 27:
                 advanceCombo(28);
                 break;

             // Chain 29→30→31 here spawns nothing and leaves the music and pendingFlags alone.
             case 29:
                 if (animDone) {
                     setFacingAndState(30);
                 }
                 break;

             case 30:
                 if (animDone) {
                     setFacingAndState(31);
                 }
                 break;

             case 31:
                 if (animDone) {
                     returnToIdle();
                 }
                 break;

             case 32:
                 // During states 32 to 34 the actor keeps turning toward the held direction each
                 // frame.
                 faceHeldDirection();
                 if (animDone) {
                     setFacingAndState(33);
                 }
                 break;

             case 33:
                 faceHeldDirection();
                 if (animDone) {
                     setFacingAndState(34);
                 }
                 break;

             case 34:
                 faceHeldDirection();
                 if (animDone) {
                     returnToIdle();
                 }
                 break;

             case 37:
                 if (animDone) {
                     setFacingAndState(38);
                 }
                 break;

             case 38:
                 // Here 38 waits for floor contact, not for an animation frame.
                 if (hasFloorContact()) {
                     setFacingAndState(39);
                 }
                 break;

             case 39:
                 if (animDone) {
                     returnToIdle();
                 }
                 break;

             case 56:
                 if (animDone) {
                     // The actor returns to idle first. Then the item under the screen's slot
                     // cursor is looked up in the inventory and its name is shown as a message.
                     returnToIdle();
                     int classId = GameState.indexOf(GameState.inventory, Game.screen.slotTypes[Game.screen.slotIds[Game.screen.slotCursor]]);
                     Game.screen.addMessage(GameState.getItemName(GameState.inventory, classId));
                 }
                 break;

             default:
                 updateCommonState();
                 break;
             }
             break;

         case 41:
             if (Game.paused) {
                 // On the first paused frame the state drops to its idle form (4→0, 5→1, 6→2, 7→3;
                 // 0–3 unchanged). The latch keeps this from repeating until the game is unpaused.
                 if (!stalled) {
                     setFacingAndState(state % 4);
                     stalled = true;
                 }

             } else {
                 stalled = false;
                 switch (state) {
                 case 0:
                 case 1:
                 case 2:
                 case 3:
                     // The order sets priority: a left tap beats a right tap, and both beat held
                     // directions.
                     if (Game.isTapLeft(false)) {
                         setFacingAndState(4);
                     } else if (Game.isTapRight(false)) {
                         setFacingAndState(5);
                     } else if (Game.isLeftHeld()) {
                         setFacingAndState(6);
                     } else if (Game.isRightHeld()) {
                         setFacingAndState(7);
                     }
                     break;

                 case 4:
                 case 5:
                 case 6:
                 case 7:
                     // 按键松开后回到对应的空闲状态
                     if (state == 4 && !Game.isTapLeft(false) || state == 5 && !Game.isTapRight(false) || state == 6 && !Game.isLeftHeld() || state == 7 && !Game.isRightHeld()) {
                         // Subtracting 4 returns each active state to its own idle form, for
                         // example 6 to 2.
                         setFacingAndState(state - 4);
                     }
                     break;
                 }
             }
             break;

         default:
             break;
        }
    }
}
