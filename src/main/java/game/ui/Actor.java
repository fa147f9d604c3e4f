/*
 * Drives the objects held in Game.actors (the player, enemies, projectiles, effects, pickups,
 * doors and trigger zones) once per tick through update(), which applies frame-driven screen
 * effects and scripted waits and then hands off to updateEvent. updateEvent dispatches first on
 * type for short-lived effects and otherwise on behavior, which picks an AI state machine or a
 * trigger routine. The AI routines share updateBase and handleTargetLock for hit reactions and
 * encounters before running their own states. Every state change goes through setFacingAndState,
 * which reloads velocities and boxes from the SpriteSheet in typeData and reads the facing flags
 * at that moment. Slots with flags[3] clear are free: spawnChild and spawnPooled claim them
 * between Game.stage.actorStart and actorEnd, and damage flows through tryEngage and takeHit when
 * the player strikes and through attackPlayer when an actor strikes back.
 */
package game.ui;

import app.core.MathUtil;
import app.core.TileMap;
import com.wanfeng.kjysblzs.Demo;

public class Actor {
   /**
    * Depth value for the actor; spawn calls pass this.layer + 1 (or - 1) as the new actor's depth,
    * so children sit one step from their parent.
    */
   int layer;
   /**
    * Stats key passed to GameState for hp, attack, defense and drops. Trigger behaviors reuse it
    * as data: x reach in pixels for behaviors 5, 16, 19 and 21, y reach for 18, the dropped item
    * for chests, a saved door number for doors and an actor index for behavior 33.
    */
   int itemId;
   int hp;
   /**
    * Copy of hp taken by takeHit just before damage is subtracted, so it holds the value from
    * before the latest hit.
    */
   int shownHp;
   int maxHp;
   /**
    * Second data field from the level record; trigger behaviors read it as y reach (5, 16, 19,
    * 21), a drop count (8, 29), the gate entry for doors, the number of following actor slots for
    * 18 and a target state for 33.
    */
   int subType;
   boolean marked;
   /**
    * Turns on isBlockingAt; behavior 18 sets it on the actors it releases so they stay between
    * Game.limitLeft and Game.limitRight + 640.
    */
   boolean clampEnabled;
   /**
    * Terrain code of the last stop found on that side: 0 is a blocking tile, 11 a solid actor, and
    * snapToPlatform writes slope and ramp codes into blockBottom. A value is written only when a
    * move reports a block, so it can be left over from an earlier tick.
    */
   byte blockTop;
   byte blockBottom;
   byte blockLeft;
   byte blockRight;
   /**
    * Sprite index of the current cell, reloaded by setFacingAndState; -1 means the cell has no
    * image, which makes every box method return zeros and stops update() from running.
    */
   int lastSpriteIdx;
   /**
    * Tick within the current sub-frame; isAtFrame wants 0 and isAtFrameEnd wants the sub-frame's
    * last tick.
    */
   byte frameTick;
   /**
    * Index into the per-state tables of typeData; each AI routine below is a switch over it.
    */
   int state;
   /**
    * Cell index within the current state; isAtFrame and isAtFrameEnd count back from
    * typeData.cellCounts[state].
    */
   int subFrame;
   /**
    * Set by markRemoved(false) and cleared on every state change.
    */
   boolean holdFrame;
   /**
    * Cleared by each setFacingAndState; the AI waits for it before leaving most one-shot states.
    */
   boolean animDone;
   /**
    * Solid actors block movement: moveHorizontally and moveVertically stop against their terrain
    * boxes and record code 11.
    */
   boolean solid;
   /**
    * Row of Game.scriptCommands this actor is waiting on, or -1. update() writes 99 into column 7
    * of that row when the wait ends and clears this.
    */
   int scriptIndex;
   /**
    * moveSpeed signed by facing: negative while flags[0] is set, negated again by setFacing.
    */
   int walkSpeed;
   /**
    * SpriteSheet of the current type, fetched from Game.actorTypes when the type index changes.
    */
   SpriteSheet typeData;
   int moveSpeed;
   /**
    * Top of the body box (bounds[1]) captured by setFacingAndState.
    */
   int savedTop;
   /**
    * While positive this actor takes no hits: tryEngage stops before damage, and attackPlayer
    * skips a player whose cooldown is above 0. update() counts it down by one per visible tick.
    */
   int cooldown;
   /**
    * Nibble 1 of the cell that landed this actor's last hit.
    */
   byte attackType;
   /**
    * Set together with pendingFlag each time this actor lands a hit; reset() clears both.
    */
   boolean attacking;
   boolean pendingFlag;
   boolean wasSpecial;
   /**
    * With counterChance, lets tryEngage answer a hit with counter state 24 instead of taking
    * damage, but only on the ground (height >= 0).
    */
   boolean isRanged;
   /**
    * While positive, moveVertically and snapToPlatform do nothing; update() lowers it by one
    * before the behavior runs, and both hit paths zero it.
    */
   byte hoverTicks;
   /**
    * Tick counter for handleDelay; 0 means no delay is running.
    */
   long cycleTicks;
   /**
    * Scratch counter whose meaning depends on the routine: barrage ticks for updateAiRunner, the
    * sweep pass for updateAiBrute, a carry code 1 to 3 for carry triggers and icons, the coin
    * multiplier for type 37, and the next drop or digit for chests.
    */
   int counter;
   /**
    * Second scratch value: set to 1 when an AI returns to idle from state 20, used by doors as a
    * spawned-arrows flag and by chests as the number of coins made for the current digit.
    */
   int idleTarget;
   /**
    * Set to 5 by the clash in tryEngage.
    */
   int comboStep;
   /**
    * Percent chance, rolled in tryEngage, that a ranged actor counters instead of being hit.
    */
   int counterChance;
   boolean paused;
   /**
    * x at load time for behaviors with hp that start in state 2; behavior 13 turns back once x is
    * more than 178 pixels (45568) from it.
    */
   int patrolOrigin;
   /**
    * Popup pool created in loadFrom; damage numbers, stars and coin popups for this actor go
    * through it.
    */
   EffectPool fx;
   /**
    * Slot index given to loadFrom; also the key for Game.view lock and release and for
    * GameState.markOpened and markUsed.
    */
   int slot;
   /**
    * Equal to slot after loadFrom; compared with other.id to skip self in the collision scans.
    */
   int id;
   /**
    * Type index into Game.actorTypes; -1 marks a finished actor that update() skips.
    */
   int type;
   /**
    * Raw type read by loadFrom; a negative value leaves the slot without type data.
    */
   int spawnType;
   /**
    * Sub-phase for trigger behaviors: items then coins for chests, armed then waiting for 18,
    * inside then outside for the shop.
    */
   int eventMode;
   /**
    * Selects the routine in updateEvent's default branch and fixes what loadFrom derives: 1 makes
    * the actor inert, 4 special, 6 and 7 doors, 7 locked.
    */
   int behavior;
   /**
    * Read from bit 0x40 of the spawn record and copied to children by spawnChild; tryEngage also
    * accepts hits from live boss-flagged actors, and a boss-flagged attacker makes takeHit spawn a
    * type 17 effect.
    */
   boolean isBoss;
   /**
    * Inert actors never run updateEvent; loadFrom sets it for behavior 1.
    */
   boolean inert;
   /**
    * Selects the special stat tables in GameState and enables the clash in tryEngage; loadFrom
    * sets it for behavior 4.
    */
   boolean isSpecial;
   /**
    * Set for behaviors 6 and 7 and copied to children by spawnChild.
    */
   boolean isDoor;
   /**
    * A locked door never passes its gate in the door routine.
    */
   boolean isLockedDoor;
   // positions are fixed point with 8 fractional bits
   int x;
   int y;
   /**
    * Vertical offset above the ground in fixed point: 0 on the ground, negative in the air, so
    * getBottom rises while airborne. -23040 is 90 pixels up.
    */
   int height;
   /**
    * Per-tick velocity from the state table, already shifted to fixed point and mirrored by
    * flags[0] and flags[1].
    */
   int vx;
   int vy;
   /**
    * Added to height as jumpSpeed << 8 per tick by pickups, while dz is added to jumpSpeed;
    * launches set it negative to rise.
    */
   int jumpSpeed;
   /**
    * Second velocity pair from the state table (entries 2 and 3), mirrored like vx and vy; dz also
    * serves as the per-tick change of jumpSpeed.
    */
   int dx;
   int dy;
   int dz;
   /**
    * Frozen actors skip updateEvent in update().
    */
   boolean frozen = false;
   /**
    * Inactive actors don't move against terrain (the move and snap methods return false) and are
    * ignored by handleTargetLock; projectiles are spawned inactive.
    */
   boolean active = true;
   /**
    * Lets moveVertically land on terrain 1 and lets snapToPlatform follow slope 7 and ramps 4 and
    * 5.
    */
   boolean pass = true;
   /**
    * Cleared on the arrows that doors spawn.
    */
   boolean showHp = true;
   /**
    * Pixel targets for script commands 7 and 8; update() snaps x or y to them once passed.
    */
   int moveTargetX = 0;
   int moveTargetY = 0;
   /**
    * State that script command 50 waits for.
    */
   int waitState = 0;
   /**
    * Armed by pickAttackState when the attacker is in state 38; checkLaunch fires it and
    * updateBase's state 9 clears it.
    */
   boolean launchArmed = false;
   boolean triggered = false;
   final int fallLimit;
   public boolean highlighted;
   /**
    * Written by chooseIdleAction: timer reset to 0 and a period of randomOneToThree() * 5.
    */
   int idleTimer;
   int idlePeriod;
   boolean isIdleStill;
   int dieFirstPieceX;
   int dieFirstPieceY;
   /**
    * Half-widths of the window around the player, in fixed point, inside which handleTargetLock
    * starts an encounter and outside which it releases eventIndex.
    */
   int rangeX;
   int rangeY;
   /**
    * Encounter event held by this actor, or -1; released by die and by handleTargetLock when the
    * player moves out of range.
    */
   int eventIndex;
   /**
    * [0] facing left, [1] flips vertical velocities, [2] set on spawn and required with [3] for
    * pushTarget to act on the player, [3] slot in use: spawns skip slots with it set, and clearing
    * it frees the actor.
    */
   boolean[] flags;
   /**
    * Body box (left, top, right, bottom) in pixels relative to x and y, from the first four
    * frameParts entries of the sprite; refreshed by boundsRef(true).
    */
   int[] bounds;
   /**
    * Attack box, rebuilt from frameParts entries 4 to 7 on every getCollisionRect call.
    */
   int[] boundsCache;
   /**
    * Box for terrain and solid-actor collision, set per type by computeRect.
    */
   int[] terrainBox;
   /**
    * Two values from the level record: gate numbers, event ids, actor indices or money, depending
    * on the behavior.
    */
   int[] args;
   /**
    * Persistent actor: never unloaded by SceneCamera and always counted as visible.
    */
   boolean hidden;
   boolean isPassiveType;
   boolean anchored;
   boolean suspended;
   int counter2;
   // Offset of a helper icon from the actor it belongs to, fixed point.
   int deltaX;
   int deltaY;
   // Target HUD and dialog data read through Game.actorList.
   boolean segmented;
   int npcId;
   int[] frames;
   boolean scrollsWithMap = true;

   /**
    * Arrays are allocated first because reset(), called last, writes into flags, bounds,
    * boundsCache, terrainBox and args.
    */
   public Actor() {
      this.fallLimit = 2560;
      this.highlighted = false;
      this.idleTimer = 0;
      this.idlePeriod = 0;
      this.isIdleStill = false;
      this.dieFirstPieceX = 0;
      this.dieFirstPieceY = 0;
      // 128000 and 51200 are 500 and 200 pixels once shifted right by 8.
      this.rangeX = 128000;
      this.rangeY = 51200;
      this.eventIndex = -1;
      this.flags = new boolean[4];
      this.bounds = new int[4];
      this.boundsCache = new int[4];
      this.terrainBox = new int[4];
      this.args = new int[2];
      this.reset();
   }

   /**
    * Behavior 30. Each AI routine opens the same way: updateBase handles pause, hit and fall
    * states and returns true when it owned the tick, and handleTargetLock returns true when
    * chooseAction picked a state during an active encounter, so the switch runs only when both
    * return false. This one backs off inside 50 pixels, starts the combo 24, 25, 26 from 150
    * pixels when MathUtil.hasElapsed(2000) allows, and otherwise chases or idles.
    */
   private void updateAiMelee() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         // Runs before the switch so an armed launch overrides whatever state the AI is in.
         this.checkLaunch();
         switch (this.state) {
            case 0:
               // Acts only once the current animation is done and the player is inside the 640 by
               // 600 pixel window, in front or behind.
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     // Turns to face the player before any range test, since canAttackFrom
                     // requires facing.
                     this.setFacing(!this.flags[0]);
                  }
                  // Too close: state 6 retreats, and updateBase returns it to 0 when that
                  // animation ends.
                  if (this.inRangeX(50, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  // Player within 150 pixels ahead and 21 pixels vertically, not blocking and
                  // still alive.
                  if (this.canAttackFrom(150)) {
                     if (MathUtil.hasElapsed(2000)) {
                        this.setFacingAndState(24);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  // 40 percent of the time it approaches with faceOrMove, otherwise it wanders via
                  // chooseIdleAction.
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               // Movement states: blockLeft or blockRight at 11 means a solid actor stopped it
               // sideways, so it switches to state 3; a solid actor recorded above or below sends
               // it to state 1.
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     // While moving, the same range checks as state 0 run each tick, without
                     // waiting for animDone.
                     if (this.inRangeX(50, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(150)) {
                        if (MathUtil.hasElapsed(2000)) {
                           this.setFacingAndState(24);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     // Blocked horizontally in 1, 2 or 5, or a vertical probe finding a stop in 3
                     // or 4, picks a new idle action. The probes are evaluated before the state
                     // test whenever the first clause fails, so they can snap y in any moving
                     // state, and the second probe runs only when the first finds nothing.
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            // Recovery after the combo: once the animation ends, half the time it returns to idle
            // with idleTarget 1, otherwise it retreats.
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            // Combo: attackPlayer runs every tick but lands at most once per sub-frame because it
            // needs frameTick 0; each part chains to the next on animDone and the last returns to
            // 20.
            case 24:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            case 26:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Behavior 31. Same opening as updateAiMelee with a 75 pixel retreat; from 300 pixels it winds
    * up a shot at 65 percent per check and otherwise chases at 90 percent. States 27 to 29 wind
    * up, fire and recover, and state 30 is run by the projectile itself.
    */
   private void updateAiRanged() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         this.checkLaunch();
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(75, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(300)) {
                     if (MathUtil.chancePercent(65)) {
                        this.setFacingAndState(27);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (MathUtil.chancePercent(90)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(75, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(300)) {
                        if (MathUtil.chancePercent(65)) {
                           this.setFacingAndState(27);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               // Unlike the melee routine, recovery waits both for the animation and for
               // MathUtil.hasElapsed(1000) before choosing an idle action.
               if (this.animDone && MathUtil.hasElapsed(1000)) {
                  this.chooseIdleAction();
               }
               break;
            case 27:
               if (this.animDone) {
                  this.setFacingAndState(28);
               }
               break;
            case 28:
               if (this.animDone) {
                  // The projectile copies this actor's type, behavior and stats through
                  // spawnChild, so it runs this same routine and lands in case 30. Making it
                  // inactive stops terrain from blocking it and keeps handleTargetLock off it; a
                  // full pool returns -1 and the shot is lost.
                  int item = this.spawnChild(this.type, 30, this.flags[0], 0, 0, this.layer + 1);
                  if (item >= 0) {
                     Game.actors[item].active = false;
                  }
                  this.setFacingAndState(29);
               }
               break;
            case 29:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 30:
               // Projectile: hits the player whenever its attack box overlaps, and frees its slot
               // once it moves fully past the camera edge in its direction of travel.
               this.attackPlayer();
               if (this.isLeavingView()) {
                  this.flags[3] = false;
               }
               break;
            case 31:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            // Clearing flags[3] frees the slot for the next spawn.
            case 32:
               if (this.animDone) {
                  this.flags[3] = false;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Behavior 32, mixing both kits: melee combo from 180 pixels at 65 percent, a shot from 360
    * pixels at 35 percent, retreat inside 60 pixels and a 40 percent chase. Its projectile frees
    * itself on a hit or on leaving view.
    */
   private void updateAiFast() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         this.checkLaunch();
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(60, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(180)) {
                     if (MathUtil.chancePercent(65)) {
                        this.setFacingAndState(24);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (this.canAttackFrom(360)) {
                     if (MathUtil.chancePercent(35)) {
                        this.setFacingAndState(27);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 180);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(60, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(180)) {
                        if (MathUtil.chancePercent(65)) {
                           this.setFacingAndState(24);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.canAttackFrom(360)) {
                        if (MathUtil.chancePercent(35)) {
                           this.setFacingAndState(27);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 180);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 24:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            case 26:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 27:
               if (this.animDone) {
                  this.setFacingAndState(28);
               }
               break;
            case 28:
               if (this.animDone) {
                  int item = this.spawnChild(this.type, 30, this.flags[0], 0, 0, this.layer + 1);
                  if (item >= 0) {
                     Game.actors[item].active = false;
                  }
                  this.setFacingAndState(29);
               }
               break;
            case 29:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 30:
               // attackPlayer returns true only when damage was dealt, so the shot disappears
               // after one hit.
               if (this.attackPlayer()) {
                  this.flags[3] = false;
                  break;
               }
               if (this.isLeavingView()) {
                  this.flags[3] = false;
               }
               break;
            case 31:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 32:
               if (this.animDone) {
                  this.flags[3] = false;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Applies this actor's current frame as an attack on the player and returns true when a hit
    * landed. It runs on every tick of attack states; the frameTick check limits damage to the first
    * tick of a sub-frame.
    */
   private boolean attackPlayer() {
      boolean hit = false;
      Actor player = Game.actors[Game.playerIndex];
      // A player already at 0 hp is put into state 21 once; StageScene.bossPending keeps this from
      // repeating on later ticks or from other attackers.
      if (GameState.getHp(player.itemId) <= 0 && player.state != 21 && !StageScene.bossPending) {
         player.setFacingAndState(21);
         StageScene.bossPending = true;
      } else if (this.behavior == 29) {
         this.setFacingAndState(1);
      } else if (this.inRangeY(Game.attackRangeY / 2, Game.playerIndex) && player.cooldown <= 0 && !player.typeData.isBlocking(player.state)
            && player.overlapsTarget(this) && this.frameTick == 0) {
         this.attacking = true;
         this.pendingFlag = true;
         this.attackType = (byte) this.typeData.getCellNibble(this.state, this.subFrame, 1);
         this.triggerEffect();
         if (this.typeData.isExitCell(this.state, this.subFrame)) {
            Game.view.startFlash();
         }
         // The player's cooldown and hoverTicks are zeroed here. update flashes the player and counts
         // cooldown down only while it is positive.
         player.cooldown = 0;
         player.hoverTicks = 0;
         // Base damage comes from GameState and frame nibbles then adjust it: the player's nibble
         // 3 equal to 3 replaces it with 5 percent of max hp (max 400 gives 20), the attacker's
         // nibble 3 of 4 halves it and 5 multiplies it by 1.5 (30 becomes 45).
         int attack = GameState.getEnemyAttack(this);
         GameState.log("\u654c\u4eba\u653b\u51fb\u529b\uff1a" + attack);
         if (player.typeData.getCellNibble(player.state, player.subFrame, 3) == 3) {
            attack = GameState.getMaxHp(player.itemId) * 5 / 100;
         }
         if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 4) {
            attack /= 2;
         }
         if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 5) {
            attack = attack * 3 / 2;
         }
         GameState.log("\u4e3b\u89d2\u9632\u5fa1\u529b\uff1a" + GameState.getDefense(player.itemId));
         int damage;
         // Types 46 and 38, and type 22 in state 1, ignore defense and take a tenth of
         // GameState.getMaxHp(Game.playerIndex); the rest subtract defense.
         if (this.type != 46 && this.type != 38 && (this.type != 22 || this.state != 1)) {
            damage = attack - GameState.getDefense(player.itemId);
         } else {
            damage = GameState.getMaxHp(Game.playerIndex) / 10;
         }
         GameState.hitCount++;
         // At least 1 damage: attack 12 against defense 20 gives -8, raised to 1.
         if (damage <= 0) {
            damage = 1;
         }
         GameState.applyDamage(player.itemId, damage);
         player.fx.addCoin(player, damage, false);
         // A surviving player in a climbable state, under an active screen effect, or with skill 4
         // above level 1 takes the damage without a reaction; otherwise, including a killing hit,
         // the player is turned toward the attacker unless it is type 18 and put into state 7.
         if (GameState.getHp(player.itemId) > 0 && (player.typeData.isClimbable(player.state) || Game.view.isScreenEffectActive()
               || GameState.getSkillLevel(GameState.playerId, 4) > 1)) {
            hit = true;
         } else {
            if (this.type != 18 && !player.isFacing(this)) {
               player.setFacing(!player.flags[0]);
            }
            player.setFacingAndState(7);
            hit = true;
         }
      }
      return hit;
   }

   /**
    * Resolves the player's strike on this actor and returns true only when the hit reached the
    * behavior reaction. A special actor in a hazard state, facing the player head-on while the
    * player is also in a hazard state, clashes instead when their attack boxes overlap: both snap
    * together into state 34, AI is switched off and the method returns false.
    */
   private boolean tryEngage() {
      Actor player = Game.actors[Game.playerIndex];
      boolean clashed;
      if (this.isSpecial && this.typeData.isHazard(this.state) && player.typeData.isHazard(player.state) && this.isFacing(player)
            && player.flags[0] != this.flags[0]) {
         int[] theirs = player.getCollisionRect();
         int targetX = player.x;
         int targetY = player.y;
         boolean overlap;
         // An all-zero attack box on either side means no overlap.
         if (theirs[0] != 0 || theirs[1] != 0 || theirs[2] != 0 || theirs[3] != 0) {
            int[] mine = this.getCollisionRect();
            if (mine[0] != 0 || mine[1] != 0 || mine[2] != 0 || mine[3] != 0) {
               // Pixel offsets of the player from this actor; the shift applies after the
               // subtraction. The boxes overlap unless one lies wholly beyond the other: offX 10
               // with theirs [-20, -40, 20, 0] and mine [-15, -50, 15, 0] gives -10 <= 15 and 30
               // >= -15, so they overlap.
               int offX = targetX - this.x >> 8;
               int offY = targetY - this.y >> 8;
               if (theirs[0] + offX > mine[2] || theirs[1] + offY > mine[3]) {
                  overlap = false;
               } else if (offX + theirs[2] >= mine[0] && theirs[3] + offY >= mine[1]) {
                  overlap = true;
               } else {
                  overlap = false;
               }
            } else {
               overlap = false;
            }
         } else {
            overlap = false;
         }
         if (overlap) {
            player.x = this.x;
            player.y = this.y;
            player.setFacingAndState(34);
            this.setFacingAndState(34);
            this.comboStep = 5;
            Game.aiEnabled = false;
            clashed = true;
         } else {
            clashed = false;
         }
      } else {
         clashed = false;
      }
      boolean engaged;
      if (clashed) {
         engaged = false;
      } else if (this.typeData.isBlocking(this.state)) {
         engaged = false;
      } else if (!((this.x >> 8) + this.bounds[2] >= Game.cameraX && (this.x >> 8) + this.bounds[0] <= Game.cameraX + 640
            && (this.y >> 8) + this.bounds[3] >= Game.cameraY && (this.y >> 8) + this.bounds[1] <= Game.cameraY + 384)) {
         engaged = false;
      } else {
         // The player's attack box must cover this body on its first tick; failing that, any live
         // boss-flagged actor whose attack box covers this actor on its first tick counts instead.
         // If neither, the method returns false at once.
         if (!this.inRangeY(Game.attackRangeY, Game.playerIndex) || !this.overlapsTarget(player) || player.frameTick != 0) {
            boolean found = false;
            for (int i = Game.stage.actorStart; i < Game.stage.actorEnd; i++) {
               if (Game.actors[i].flags[3] && Game.actors[i].isBoss && this.overlapsTarget(Game.actors[i]) && Game.actors[i].frameTick == 0) {
                  found = true;
                  break;
               }
            }
            if (!found) {
               return false;
            }
         }
         // Dodge roll: the percent is this actor's dodge minus the player's accuracy, so 15 and 10
         // give a 5 percent miss.
         if (MathUtil.chancePercent(GameState.getDodge(this.itemId, this.isSpecial) - GameState.getAccuracy(player.itemId))) {
            engaged = false;
         } else {
            // From here the player's hit is registered (attacking, attack type, screen effects),
            // even if cooldown or a counter below keeps this actor from taking damage.
            GameState.lastHitActor = this.id;
            player.attacking = true;
            player.pendingFlag = true;
            player.attackType = (byte) player.typeData.getCellNibble(player.state, player.subFrame, 1);
            player.triggerEffect();
            if (player.typeData.isExitCell(player.state, player.subFrame)) {
               Game.view.startFlash();
            }
            // A positive cooldown blocks damage, but the hit above has already been registered.
            if (this.cooldown > 0) {
               engaged = false;
            } else if (this.isRanged && this.height >= 0 && MathUtil.chancePercent(this.counterChance)) {
               this.setFacingAndState(24);
               engaged = false;
            } else {
               // Damage gets through: cooldown becomes 3 while an effect actor is active, so the
               // next visible ticks ignore hits, and 0 otherwise so each new sub-frame of the
               // player can hit.
               if (Game.effectActor != -1) {
                  this.cooldown = 3;
               } else {
                  this.cooldown = 0;
               }
               this.hoverTicks = 0;
               // Reaction by behavior: combat behaviors take damage and pick a hit state in
               // pickAttackState; behavior 4 does so only for types 8, 11 and 18; 15 takes damage
               // without a popup and goes to state 4 once hp is gone outside climbable states; 20
               // and 29 only move to state 1.
               switch (this.behavior) {
                  case 3:
                  case 11:
                  case 24:
                  case 30:
                  case 31:
                  case 32:
                     this.pickAttackState(player);
                     break;
                  case 4:
                     switch (this.type) {
                        case 8:
                           this.pickAttackState(player);
                           break;
                        case 11:
                           this.pickAttackState(player);
                           break;
                        case 18:
                           this.pickAttackState(player);
                           break;
                        default:
                           break;
                     }
                     break;
                  case 15:
                     this.takeHit(player, false);
                     if (!this.typeData.isClimbable(this.state) && this.hp <= 0) {
                        this.setFacingAndState(4);
                     }
                     break;
                  case 20:
                     this.setFacingAndState(1);
                     break;
                  case 29:
                     this.setFacingAndState(1);
                     break;
                  default:
                     break;
               }
               switch (player.type) {
                  case 3: {
                     int playerState = player.state;
                     break;
                  }
                  default:
                     break;
               }
               // Reached for every behavior here, including ones that took no damage.
               engaged = true;
            }
         }
      }
      return engaged;
   }

   /**
    * Fires an armed launch: jumpSpeed -40 and dz 1 with state 8, which updateBase holds until
    * height reaches 90 pixels up. The state 8 test keeps it from restarting each tick, and
    * launchArmed stays set until state 9.
    */
   private void checkLaunch() {
      if (this.launchArmed && this.hp > 0 && this.state != 8) {
         this.jumpSpeed = -40;
         this.dz = 1;
         this.setFacingAndState(8);
      }
   }

   /**
    * Runs when the player leaves a carry trigger. The carry icon's counter holds the trigger's
    * code (1, 2 or 3), so only the trigger that spawned the current icon clears it; zeroing both
    * counters lets that trigger spawn a new icon and lets the type 44 icon finish.
    */
   private void clearCarry(Actor target, int expected) {
      if (target.counter == expected) {
         target.counter = 0;
         this.counter = 0;
         GameState.carryActor = -1;
         GameState.carryActive = false;
      }
   }

   /**
    * Applies the player's damage to this actor: attack from GameState, replaced by a combo
    * multiple when a combo mode is on, minus enemy defense with a floor of 1, times a crit
    * multiplier. It also quakes the screen, tracks the target in the view, grants energy to the
    * attacker and, on a crit, locks TileMap.
    */
   private void takeHit(Actor attacker, boolean showDamage) {
      int attack = GameState.getPlayerAttack(attacker.itemId);
      GameState.log("\u4e3b\u89d2\u653b\u51fb\u529b\uff1a" + attack);
      // Integer division of the crit roll: 250 gives multiplier 2 and a crit, anything from 100 to
      // 199 gives 1 and no crit.
      int multiplier = GameState.getCritRoll(Game.playerIndex) / 100;
      boolean crit;
      if (multiplier > 1) {
         crit = true;
      } else {
         crit = false;
      }
      GameState.log("\u4e3b\u89d2\u53cc\u500d\u653b\u51fb\u529b\uff1a" + crit);
      // The first active combo mode in the order 0, 2, 1, 3 replaces the attack: mode 0 scales by
      // (skill 1 level + 2) / 5, so level 1 gives 60 percent; mode 2 by (2 * (level - 1) + 13) /
      // 10, so level 2 gives 150 percent; modes 1 and 3 by (level + 5) / 5, 120 percent at level
      // 1.
      if (Game.comboMode[0]) {
         attack = GameState.getPlayerAttack(attacker.itemId) * (GameState.skillLevels[1] - 1 + 3) / 5;
      } else if (Game.comboMode[2]) {
         attack = GameState.getPlayerAttack(attacker.itemId) * ((GameState.skillLevels[3] - 1) * 2 + 13) / 10;
      } else if (Game.comboMode[1]) {
         attack = GameState.getPlayerAttack(attacker.itemId) * (GameState.skillLevels[0] - 1 + 6) / 5;
      } else if (Game.comboMode[3]) {
         attack = GameState.getPlayerAttack(attacker.itemId) * (GameState.skillLevels[2] - 1 + 6) / 5;
      }
      GameState.log("\u4e3b\u89d2\u52a8\u753b\u5e27\u5c5e\u6027\u4fee\u6b63\u540e\u653b\u51fb\u529b\uff1a" + attack);
      GameState.log("\u654c\u4eba\u9632\u5fa1\u529b\uff1a" + GameState.getEnemyDefense(this.itemId, this.isSpecial));
      int damage = attack - GameState.getEnemyDefense(this.itemId, this.isSpecial);
      if (damage <= 0) {
         damage = 1;
      }
      this.shownHp = this.hp;
      GameState.log("\u4e3b\u89d2\u654c\u4eba\u9632\u5fa1\u4fee\u6b63\u540e\u653b\u51fb\u529b\uff1a" + damage);
      // Damage 30 with multiplier 2 removes 60 hp; hp can go below 0.
      int total = damage * multiplier;
      this.hp -= total;
      GameState.log("\u654c\u4eba\u751f\u547d\u5269\u4f59\uff1a" + this.hp);
      // Hitting a blocking type makes it the tracked boss in Game.bossId.
      if (SceneCamera.isBlockingType(this.type)) {
         Game.bossId = this.id;
      }
      // The popup shows total plus randomBelow(10), so the number on screen can exceed the hp
      // lost.
      if (showDamage) {
         this.fx.addCoin(this, total + MathUtil.randomBelow(10), crit);
      }
      // Every hit quakes the screen and, unless the view already updated its target, makes the
      // view track this actor.
      DialogScreen.startQuake(1, 2);
      if (!Game.view.targetUpdated) {
         Game.view.trackTarget(this.id);
      }
      // Energy gained per hit: 2 once skill 5 is above level 1, else 1.
      int energy = GameState.getSkillLevel(GameState.playerId, 5) > 1 ? 2 : 1;
      GameState.addEnergy(attacker.itemId, energy);
      // A boss-flagged attacker spawns a type 17 effect at the horizontal centre of this body and
      // two thirds of its top offset; crits use state 4, other hits a random state from
      // randomBelow(6).
      if (attacker.isBoss) {
         if (crit) {
            boolean dir = attacker.flags[0];
            int left = this.boundsRef(false)[0];
            this.spawnPooled(17, 4, dir, (this.boundsRef(false)[2] + left) / 2, this.boundsRef(false)[1] * 2 / 3, this.layer + 1);
         } else {
            int variant = MathUtil.randomBelow(6);
            boolean dir = attacker.flags[0];
            int left = this.boundsRef(false)[0];
            this.spawnPooled(17, variant, dir, (this.boundsRef(false)[2] + left) / 2, this.boundsRef(false)[1] * 2 / 3, this.layer + 1);
         }
      }
      // Crits add a second quake and call TileMap.lock(); any non-crit hit calls TileMap.unlock().
      if (crit) {
         DialogScreen.startQuake(1, 5);
         TileMap.lock();
      } else {
         TileMap.unlock();
      }
   }

   /**
    * Tests rect, given relative to (px, py), against this actor's cached body box in whole pixels,
    * floored by the arithmetic shift. With this at 100 px and body [-20, -60, 20, 0], a rect [-15,
    * -40, 15, 0] at 130 px has left edge 15 <= 20 and right edge 45 >= -20, so it hits. An
    * all-zero rect never hits.
    */
   private boolean overlapsRect(int px, int py, int[] rect) {
      boolean hit = false;
      if (rect[0] != 0 || rect[1] != 0 || rect[2] != 0 || rect[3] != 0) {
         int[] mine = this.boundsRef(false);
         int offX = px - this.x >> 8;
         int offY = py - this.y >> 8;
         if (rect[0] + offX <= mine[2] && rect[1] + offY <= mine[3] && offX + rect[2] >= mine[0] && rect[3] + offY >= mine[1]) {
            hit = true;
         }
      }
      return hit;
   }

   /**
    * Collision test for the move methods: rect against this actor's terrain box with the pads
    * added to the overlap test, then a side test chosen by dir. dir 0 rejects a rect whose left
    * edge lies past this box's right edge minus padX, 1 one whose right edge is before the left
    * edge minus padX, 2 and 3 do the same on y, and any other dir never hits.
    */
   private boolean overlapsRectDir(int px, int py, int[] rect, int padX, int padY, int dir) {
      boolean allowed = true;
      boolean hit = false;
      if (rect[0] != 0 || rect[1] != 0 || rect[2] != 0 || rect[3] != 0) {
         int[] mine = this.computeRect(false);
         int offX = px - this.x >> 8;
         int offY = py - this.y >> 8;
         if (rect[0] + offX <= mine[2] + padX && rect[1] + offY <= mine[3] + padY && rect[2] + offX >= mine[0] + padX
               && rect[3] + offY >= mine[1] + padY) {
            switch (dir) {
               case 0:
                  if (offX + rect[0] > mine[2] - padX) {
                     allowed = false;
                  }
                  break;
               case 1:
                  if (offX + rect[2] < mine[0] - padX) {
                     allowed = false;
                  }
                  break;
               case 2:
                  if (rect[1] + offY > mine[3] - padY) {
                     allowed = false;
                  }
                  break;
               case 3:
                  if (rect[3] + offY < mine[1] - padY) {
                     allowed = false;
                  }
                  break;
               default:
                  allowed = false;
                  break;
            }
            hit = allowed;
         }
      }
      return hit;
   }

   /**
    * A target to the right counts as faced when flags[0] is clear; a target to the left or at the
    * same x counts when it is set.
    */
   private boolean isFacing(Actor target) {
      return this.x - target.x < 0 ? !this.flags[0] : this.flags[0];
   }

   /**
    * Claims the first free slot from Game.stage.actorStart up to actorEnd for a plain effect:
    * unlike spawnChild it copies no stats, behavior, boss or door flags, and behavior 0 has no
    * routine in updateEvent, so only the type logic runs. Offsets are in pixels. Returns the slot,
    * or -1 after logging when every slot is in use.
    */
   private int spawnPooled(int newType, int newState, boolean dir, int offX, int offY, int depth) {
      int idx = Game.stage.actorStart;
      while (idx < Game.stage.actorEnd) {
         if (Game.actors[idx].flags[3]) {
            idx++;
            continue;
         }
         // reset() runs before the fields are written, so the previous occupant's state is cleared
         // except for fields reset() leaves alone, such as eventIndex and the block codes.
         Game.actors[idx].reset();
         Game.actors[idx].flags[0] = dir;
         Game.actors[idx].flags[1] = false;
         Game.actors[idx].flags[2] = true;
         Game.actors[idx].flags[3] = true;
         Game.actors[idx].x = this.x + (offX << 8);
         Game.actors[idx].y = this.y + (offY << 8);
         Game.actors[idx].height = this.height;
         Game.actors[idx].itemId = 0;
         Game.actors[idx].subType = 0;
         Game.actors[idx].args[0] = 0;
         Game.actors[idx].args[1] = 0;
         Game.actors[idx].behavior = 0;
         Game.actors[idx].inert = false;
         Game.actors[idx].isSpecial = false;
         Game.actors[idx].isDoor = false;
         Game.actors[idx].isLockedDoor = false;
         Game.actors[idx].layer = depth;
         // setType runs last because setFacingAndState reads flags[0] and flags[1] to mirror
         // velocities and boxes.
         Game.actors[idx].setType(newType, newState);
         GameState.log("creat Actor ID=(" + idx + ") type=" + newType + " state=" + newState + "-----Began=" + Game.stage.actorStart);
         return idx;
      }
      GameState.log("out of creat ID=(" + idx + ")Actor! so All Actor useing.");
      idx = -1;
      return idx;
   }

   /**
    * Steers toward target: more than range pixels to one side walks toward it in state 1;
    * otherwise more than half Game.attackRangeY below uses state 3, above uses state 2, and
    * aligned goes idle in 0. With range 150 and the target 200 pixels right, it faces right and
    * walks. A state is restarted only when it differs, so animations aren't reset each tick.
    */
   private void faceOrMove(Actor target, int range) {
      if (this.x + (range << 8) <= target.x) {
         this.setFacing(false);
         if (this.state != 1) {
            this.setFacingAndState(1);
         }
      } else if (this.x - (range << 8) > target.x) {
         this.setFacing(true);
         if (this.state != 1) {
            this.setFacingAndState(1);
         }
      } else if (this.y + (Game.attackRangeY / 2 << 8) <= target.y) {
         if (this.state != 3) {
            this.setFacingAndState(3);
         }
      } else if (this.y + (-Game.attackRangeY / 2 << 8) > target.y) {
         if (this.state != 2) {
            this.setFacingAndState(2);
         }
      } else if (this.state != 0) {
         this.setFacingAndState(0);
      }
   }

   /**
    * Target's attack box against this body box.
    */
   private boolean overlapsTarget(Actor target) {
      int[] rect = target.getCollisionRect();
      return this.overlapsRect(target.x, target.y, rect);
   }

   /**
    * Range in pixels, compared in fixed point: 50 becomes 12800.
    */
   private boolean inRangeX(int range, int index) {
      return Math.abs(this.x - Game.actors[index].x) <= range << 8;
   }

   /**
    * Target's body box against this body box.
    */
   private boolean overlapsTargetBox(Actor target) {
      int[] rect = target.boundsRef(false);
      return this.overlapsRect(target.x, target.y, rect);
   }

   /**
    * Terrain box against terrain box, both from computeRect's cache; doors, carry triggers and the
    * door menu use it.
    */
   private boolean inHitBox(Actor target) {
      int[] rect = target.computeRect(false);
      int targetX = target.x;
      int targetY = target.y;
      if (rect[0] != 0 || rect[1] != 0 || rect[2] != 0 || rect[3] != 0) {
         int[] mine = this.computeRect(false);
         int offX = targetX - this.x >> 8;
         int offY = targetY - this.y >> 8;
         if (rect[0] + offX > mine[2] || rect[1] + offY > mine[3]) {
            return false;
         }
         if (offX + rect[2] >= mine[0] && rect[3] + offY >= mine[1]) {
            return true;
         }
      }
      return false;
   }

   /**
    * Target's terrain box against this body box; pickups use it to detect the player.
    */
   private boolean overlapsBody(Actor target) {
      int[] rect = target.computeRect(false);
      return this.overlapsRect(target.x, target.y, rect);
   }

   /**
    * Attack gate: within range pixels on x and 21 on y, facing the player, who is neither blocking
    * nor dead.
    */
   private boolean canAttackFrom(int range) {
      Actor player = Game.actors[Game.playerIndex];
      return this.inRangeX(range, Game.playerIndex) && this.inRangeY(21, Game.playerIndex) && this.isFacing(player)
            && !player.typeData.isBlocking(player.state) && GameState.getHp(player.itemId) > 0;
   }

   /**
    * Awareness window of 640 by 600 pixels, split by which way this actor faces.
    */
   private boolean inRangeAhead(Actor player) {
      return this.isFacing(player) && this.inRangeX(640, Game.playerIndex) && this.inRangeY(600, Game.playerIndex);
   }

   private boolean inRangeBehind(Actor player) {
      return !this.isFacing(player) && this.inRangeX(640, Game.playerIndex) && this.inRangeY(600, Game.playerIndex);
   }

   /**
    * Turns toward target and picks one of states 2, 3 or 6 at random. In states 2 to 6 it waits
    * until the animation ends, returning true without changing anything. It returns false only
    * when randomBelow(3) yields a value outside 0 to 2.
    */
   private boolean chooseAction(Actor target) {
      boolean result = true;
      decide:
      switch (this.state) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            if (!this.animDone) {
               break;
            }
         default:
            if (!this.isFacing(target)) {
               this.setFacing(!this.flags[0]);
               switch (MathUtil.randomBelow(3)) {
                  case 0:
                     this.setFacingAndState(2);
                     break decide;
                  case 1:
                     this.setFacingAndState(3);
                     break decide;
                  case 2:
                     this.setFacingAndState(6);
                     break decide;
                  default:
                     break;
               }
            } else {
               // Already facing, so setFacing with the same value does nothing.
               this.setFacing(this.flags[0]);
               switch (MathUtil.randomBelow(3)) {
                  case 0:
                     this.setFacingAndState(2);
                     break decide;
                  case 1:
                     this.setFacingAndState(3);
                     break decide;
                  case 2:
                     this.setFacingAndState(6);
                     break decide;
                  default:
                     break;
               }
            }
            result = false;
            break;
      }
      return result;
   }

   /**
    * Called from tryEngage with the player as attacker: applies the hit through takeHit, then
    * chooses the reaction. A killed actor gets one of 21, 22 or 23, which updateBase plays out
    * before calling die. The local chance is the counter-attack percent.
    */
   private void pickAttackState(Actor attacker) {
      int chance = 0;
      this.takeHit(attacker, true);
      if (this.hp <= 0) {
         int pick = MathUtil.randomBelow(3);
         this.setFacingAndState((new int[]{21, 22, 23})[pick]);
      } else {
         // Attacker and target facing the same way means the hit came from behind, so this actor
         // turns around.
         if (attacker.flags[0] == this.flags[0]) {
            this.setFacing(!this.flags[0]);
         }
         // Climbable states keep their animation; only the damage applies.
         if (!this.typeData.isClimbable(this.state)) {
            Game.view.release(this.slot);
            // Nibble 0 of the attacker's cell: 3 knocks back (17 in the air, 14 on the ground), 2
            // launches an airborne target into 8.
            int reaction = attacker.typeData.getCellNibble(attacker.state, attacker.subFrame, 0);
            if (reaction == 3) {
               if (this.height < 0) {
                  this.setFacingAndState(17);
               } else {
                  this.setFacingAndState(14);
               }
            } else if (this.height < 0 && (reaction == 2 || this.hp <= 0)) {
               this.setFacingAndState(8);
            } else {
               // Flag bit 4 of the current state forces the light reaction 1.
               if ((this.typeData.cellFlags[this.state] & 4) != 0) {
                  reaction = 1;
               }
               // Attacker state 27 always pushes into 18; attacker state 38 also arms the launch
               // in checkLaunch.
               if (attacker.state == 27) {
                  this.setFacingAndState(18);
               } else {
                  if (attacker.state == 38) {
                     this.launchArmed = true;
                  }
                  // Juggle chain: from 8, 10 and 11 reaction 2 leads to 12, and from 14 to 16;
                  // otherwise 8 goes to 9, and 10, 11 and 14 go to 11. State 9 restarts itself and
                  // 12 is left as it is.
                  switch (this.state) {
                     case 8:
                        if (reaction == 2) {
                           this.setFacingAndState(12);
                           break;
                        }
                        this.setFacingAndState(9);
                        break;
                     case 9:
                        this.setFacingAndState(9);
                        break;
                     case 10:
                        if (reaction == 2) {
                           this.setFacingAndState(12);
                           break;
                        }
                        this.setFacingAndState(11);
                        break;
                     case 11:
                        if (reaction == 2) {
                           this.setFacingAndState(12);
                           break;
                        }
                        this.setFacingAndState(11);
                        break;
                     case 12:
                        break;
                     case 14:
                        if (reaction == 2) {
                           this.setFacingAndState(16);
                           break;
                        }
                        this.setFacingAndState(11);
                        break;
                     default:
                        // Any other state: a living actor hit with a reaction other than 1
                        // flinches in 7 and may counter with 24. The percent is 5 for non-special
                        // actors and set per type and level for special ones (type 8 on level 209
                        // gets 10, 0 on unlisted levels); tutorials and behaviors 11 and 31 never
                        // counter.
                        if (reaction != 1 && this.hp > 0) {
                           this.setFacingAndState(7);
                           if (this.isSpecial) {
                              switch (this.type) {
                                 case 8:
                                    if (Game.levelId == 209) {
                                       chance = 10;
                                       break;
                                    }
                                    if (Game.levelId == 409) {
                                       chance = 15;
                                    }
                                    break;
                                 case 11:
                                    if (Game.levelId == 609) {
                                       chance = 20;
                                    }
                                    break;
                                 case 18:
                                    if (Game.levelId == 205) {
                                       chance = 10;
                                       break;
                                    }
                                    if (Game.levelId == 309) {
                                       chance = 15;
                                       break;
                                    }
                                    if (Game.levelId == 509) {
                                       chance = 20;
                                    }
                                    break;
                                 default:
                                    break;
                              }
                           } else {
                              chance = 5;
                           }
                           if (!GameState.isTutorialActive() && this.behavior != 11 && this.behavior != 31 && MathUtil.chancePercent(chance)
                                 && this.state != 24) {
                              this.setFacingAndState(24);
                           }
                           break;
                        }
                        // Reaction 1 or no hp left: even odds of state 8 or 7.
                        if (MathUtil.chancePercent(50)) {
                           this.setFacingAndState(8);
                           break;
                        }
                        this.setFacingAndState(7);
                        break;
                  }
               }
            }
         }
      }
   }

   /**
    * True once the body is fully past the right edge of the 640 pixel view while moving right, or
    * fully past the left edge while moving left.
    */
   private boolean isLeavingView() {
      return (this.x >> 8) + this.bounds[0] >= Game.cameraX + 640 && this.vx > 0 || (this.x >> 8) + this.bounds[2] <= Game.cameraX && this.vx < 0;
   }

   /**
    * Checks the side vx points to (right when vx is 0): the last stop code there, or a clamp at
    * the scroll limit, which can move x.
    */
   private boolean isBlockedAhead() {
      return this.isStuckHorizontal(this.vx < 0) || this.isBlockingAt(this.vx);
   }

   /**
    * Routine for type 11 under behavior 4, with no checkLaunch. Each option is gated by
    * hasElapsed(1000):
    */
   private void updateAiAgile() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  // Retreat inside 90 pixels; after that the ranges are tried nearest first (melee
                  // combo 180, teleport 32 at 220, barrage 27 at 400), and a closed gate ends the
                  // tick without falling through to a farther range.
                  if (this.inRangeX(90, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(180)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.setFacingAndState(24);
                     }
                     break;
                  }
                  if (this.canAttackFrom(220)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.setFacingAndState(32);
                     }
                     break;
                  }
                  if (this.canAttackFrom(400)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.setFacingAndState(27);
                     }
                     break;
                  }
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 180);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(90, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(180)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.setFacingAndState(24);
                        }
                        break;
                     }
                     if (this.canAttackFrom(220)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.setFacingAndState(32);
                        }
                        break;
                     }
                     if (this.canAttackFrom(400)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.setFacingAndState(27);
                        }
                        break;
                     }
                     // Here horizontal blocking counts in states 1 and 6 and the vertical probes
                     // in 2 to 5; the probes still run before the state test.
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 6)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true))
                           && (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 180);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 24:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            // The last combo part goes straight to chooseIdleAction instead of state 20.
            case 26:
               this.attackPlayer();
               if (this.animDone) {
                  this.chooseIdleAction();
               }
               break;
            case 27:
               if (this.animDone) {
                  this.setFacingAndState(28);
               }
               break;
            // Barrage: on the first tick of the last sub-frame a projectile appears 20 pixels left
            // of and 50 above the player, since the offset subtracts this actor's own position.
            // The caster stays in 28 until Game.shotCount reaches 0.
            case 28:
               if (this.isAtFrame(1)) {
                  this.spawnChild(this.type, 30, false, (player.x - this.x >> 8) - 20, (player.y - this.y >> 8) - 50, this.layer);
               }
               if (Game.shotCount == 0) {
                  this.setFacingAndState(29);
               }
               break;
            case 29:
               if (this.animDone) {
                  // Resets the shot budget to 3 for the next barrage.
                  Game.shotCount = 3;
                  this.chooseIdleAction();
               }
               break;
            // Projectile side: each one lowers Game.shotCount on the last tick of its
            // second-to-last sub-frame. While the count reads 2 the projectile spawns another 100
            // pixels left of and 50 below the player on each of its ticks, and while it reads 1
            // one 80 right and 20 below.
            case 30:
               this.attackPlayer();
               if (Game.shotCount > 0 && this.isAtFrameEnd(2)) {
                  Game.shotCount--;
               }
               if (Game.shotCount == 2) {
                  this.spawnChild(this.type, 30, false, (player.x - this.x >> 8) - 100, (player.y - this.y >> 8) + 50, this.layer);
               } else if (Game.shotCount == 1) {
                  this.spawnChild(this.type, 30, false, (player.x - this.x >> 8) + 80, (player.y - this.y >> 8) + 20, this.layer);
               }
               // Sound 25 on the first tick of the second-to-last sub-frame; that tick skips the
               // end check.
               if (this.isAtFrame(2)) {
                  DialogScreen.playSound(25);
                  break;
               }
               if (this.animDone) {
                  this.flags[3] = false;
               }
               break;
            // Arrival from the teleport: clears GameState.teleportX and teleportY and returns to
            // idle.
            case 31:
               if (this.animDone) {
                  GameState.teleportX = 0;
                  GameState.teleportY = 0;
                  this.setFacingAndState(0);
               }
               break;
            // Teleport: after the vanish animation it appears 175 pixels (44800) in front of the
            // player, on the side the player faces, turned toward the player.
            case 32:
               if (this.animDone) {
                  GameState.teleportX = player.x;
                  GameState.teleportY = player.y;
                  this.setFacing(!player.flags[0]);
                  this.x = (player.flags[0] ? -44800 : 44800) + GameState.teleportX;
                  this.setFacingAndState(31);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Type 18 under behavior 4, without checkLaunch. Melee from 150 pixels: 24 is a wind-up with no
    * damage, 25 hits and 26 recovers. From 400 it starts a barrage: 27 spawns a type 21 effect 40
    * pixels above itself and 28 fires three shots before 29 and 20.
    */
   private void updateAiRunner() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(75, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(150)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.setFacingAndState(24);
                     }
                     break;
                  }
                  if (this.canAttackFrom(400)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.setFacingAndState(27);
                     }
                     break;
                  }
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(75, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(150)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.setFacingAndState(24);
                        }
                        break;
                     }
                     if (this.canAttackFrom(400)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.setFacingAndState(27);
                        }
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 24:
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            case 26:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 27:
               if (this.animDone) {
                  this.spawnPooled(21, 0, this.flags[0], 0, -40, this.layer + 1);
                  this.setFacingAndState(28);
               }
               break;
            case 28:
               // Ticks 6, 12 and 18 each spawn an inactive shot at the player's position, 30
               // pixels right of it when facing left and 30 left when facing right.
               this.counter++;
               if (this.counter % 6 == 0) {
                  int item = this.spawnChild(this.type, 30, this.flags[0], (player.x - this.x >> 8) + (this.flags[0] ? 30 : -30), player.y - this.y >> 8,
                        this.layer + 1);
                  if (item >= 0) {
                     Game.actors[item].active = false;
                  }
               }
               // At 18 ticks frameTick is set to -1 and the barrage ends; before that the frame is
               // held.
               if (this.counter >= 18) {
                  this.markRemoved(true);
                  this.counter = 0;
                  this.setFacingAndState(29);
                  break;
               }
               this.markRemoved(false);
               break;
            case 29:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            // Projectile: clears its slot and type when its animation ends.
            case 30:
               this.attackPlayer();
               if (this.animDone) {
                  this.flags[3] = false;
                  this.type = -1;
               }
               break;
            case 31:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Type 8 under behavior 4, without checkLaunch. Melee as in updateAiRunner; from 400 pixels it
    * spawns a type 21 effect 22 pixels ahead and 40 above, then sweeps: state 28 plays twice,
    * attacking each tick and turning around between passes.
    */
   private void updateAiBrute() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(75, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(150)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.setFacingAndState(24);
                     }
                     break;
                  }
                  if (this.canAttackFrom(400)) {
                     if (MathUtil.hasElapsed(1000)) {
                        this.spawnPooled(21, 0, this.flags[0], this.flags[0] ? -22 : 22, -40, this.layer + 1);
                        this.setFacingAndState(27);
                     }
                     break;
                  }
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(75, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(150)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.setFacingAndState(24);
                        }
                        break;
                     }
                     if (this.canAttackFrom(400)) {
                        if (MathUtil.hasElapsed(1000)) {
                           this.spawnPooled(21, 0, this.flags[0], this.flags[0] ? -22 : 22, -40, this.layer + 1);
                           this.setFacingAndState(27);
                        }
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 6)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true))
                           && (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 24:
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            case 26:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 27:
               if (this.animDone) {
                  this.counter = 0;
                  this.setFacingAndState(28);
               }
               break;
            case 28:
               this.attackPlayer();
               if (this.animDone) {
                  // counter 0 marks the first pass: flip, restart 28 and mark the second pass;
                  // after the second, reset and recover in 29.
                  if (this.counter == 0) {
                     this.setFacing(!this.flags[0]);
                     this.counter = 1;
                     this.setFacingAndState(28);
                     break;
                  }
                  if (this.counter == 1) {
                     this.counter = 0;
                     this.setFacingAndState(29);
                  }
               }
               break;
            case 29:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Frees a one-shot effect on its last frame and releases Game.effectActor, which tryEngage
    * reads to set the hit cooldown.
    */
   private void finishEffect() {
      if (this.animDone) {
         this.type = -1;
         this.flags[3] = false;
         Game.effectActor = -1;
      }
   }

   /**
    * Within 640 by 384 pixels of the player; abs is taken before the shift, so the distance rounds
    * down.
    */
   private boolean nearPlayer() {
      return Math.abs(this.x - Game.actors[Game.playerIndex].x) >> 8 < 640 && Math.abs(this.y - Game.actors[Game.playerIndex].y) >> 8 < 384;
   }

   /**
    * Shoves the player out of this solid body when their vertical spans overlap, using the
    * player's getBottom so an airborne player sits higher. The player's facing edge is placed on
    * this body's edge, then moves pin it against tiles and snapToPlatform(true) keeps it on
    * slopes. Returns true when it moved the player.
    */
   private boolean pushTarget() {
      boolean pushed = false;
      Actor player = Game.actors[Game.playerIndex];
      if (player != null && player.flags[2] && player.flags[3] && player.typeData.isSolidBody(player.state)
            && this.y + (this.bounds[1] << 8) <= player.y + (player.bounds[3] << 8)
            && this.y + (this.bounds[3] << 8) >= player.getBottom() + (player.bounds[1] << 8)) {
         if (this.x > player.x) {
            // From the right: this at 300 px with bounds[0] -20 and the player's bounds[2] 15
            // gives a limit of 265 px, so a player at 270 px moves to 265.
            int limit = this.x + (this.bounds[0] - player.bounds[2] << 8);
            if (player.x > limit) {
               player.x = limit;
               player.moveHorizontally(-1, false);
               player.moveVertically(1, false);
               player.snapToPlatform(true);
               pushed = true;
            }
         } else {
            int limit = this.x + (this.bounds[2] - player.bounds[0] << 8);
            if (player.x < limit) {
               player.x = limit;
               player.moveHorizontally(1, false);
               player.moveVertically(1, false);
               player.snapToPlatform(true);
               pushed = true;
            }
         }
      }
      return pushed;
   }

   /**
    * Called when an actor lands a hit; a cell whose nibble 3 is 6 adds a quake.
    */
   private void triggerEffect() {
      if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 6) {
         DialogScreen.startQuake(3, 8);
      }
   }

   /**
    * Behavior 27 pickup: on body overlap with a living player, types 40 and 41 spawn their aura
    * (42 or 43) on the player one layer below and set a buff value with a popup. The pickup is
    * then removed whatever its type; the aura's updateEvent case follows the player and runs the
    * buff timers.
    */
   private void useItemOnPlayer() {
      if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
         Actor player = Game.actors[Game.playerIndex];
         if (this.overlapsTargetBox(player)) {
            DialogScreen.playSound(20);
            switch (this.type) {
               case 40: {
                  int created = player.spawnChild(42, 0, false, 0, 0, player.layer - 1);
                  if (created >= 0) {
                     Game.actors[created].x = player.x;
                     Game.actors[created].y = player.y;
                  }
                  GameState.buffValues[0] = 50;
                  player.fx.addPopup(player, 10);
                  break;
               }
               case 41: {
                  int created = player.spawnChild(43, 0, false, 0, 0, player.layer - 1);
                  if (created >= 0) {
                     Game.actors[created].x = player.x;
                     Game.actors[created].y = player.y;
                  }
                  GameState.buffValues[1] = 100;
                  player.fx.addPopup(player, 9);
                  break;
               }
               default:
                  break;
            }
            this.flags[3] = false;
         }
      }
   }

   /**
    * Shared per-tick step for the AI routines. It returns true (tick consumed) while the game is
    * paused, when tryEngage passed a hit through, or when the state is one of the shared reaction
    * states handled here; for other states it returns false so the caller's own switch runs.
    * Solid-body states push the player first.
    */
   private boolean updateBase() {
      boolean handled = true;
      if (!this.isPaused()) {
         if (this.typeData.isSolidBody(this.state)) {
            this.pushTarget();
         }
         if (!this.tryEngage()) {
            switch (this.state) {
               // Retreat: at the view edge or when stuck, chooseAction picks a new state, and the
               // facing is flipped when it reports true.
               case 6: {
                  Actor player = Game.actors[Game.playerIndex];
                  if (this.atWorldEdge() || this.isStuckHorizontal(this.vx < 0)) {
                     if (this.chooseAction(player)) {
                        this.setFacing(!this.flags[0]);
                     } else {
                        this.setFacing(this.flags[0]);
                     }
                  }
                  if (this.animDone) {
                     this.setFacingAndState(0);
                  }
                  break;
               }
               case 7:
                  if (this.animDone) {
                     this.setFacingAndState(0);
                  }
                  break;
               case 8:
                  // Launch peak: -23040 is 90 pixels up; height is clamped there and the hang
                  // state 9 begins.
                  if (this.height <= -23040) {
                     this.height = -23040;
                     this.setFacingAndState(9);
                  }
                  break;
               case 9:
                  // Clearing launchArmed here lets checkLaunch launch again only after this hang.
                  this.launchArmed = false;
                  if (this.animDone) {
                     // Hang over: a small upward kick (-10) with dz 1 and state 12.
                     this.jumpSpeed = -10;
                     this.dz = 1;
                     this.setFacingAndState(12);
                  }
                  break;
               case 10:
                  // Landing ends the fall in 13.
                  if (this.height >= 0) {
                     this.setFacingAndState(13);
                  }
                  break;
               case 11:
                  if (this.animDone) {
                     this.setFacingAndState(10);
                  }
                  break;
               case 12: {
                  Actor player = Game.actors[Game.playerIndex];
                  // Stays in 12 while the player is in 26 to 28, then drops with jumpSpeed 20 and
                  // dz 3 into fall state 10.
                  if (player.state != 26 && player.state != 27 && player.state != 28) {
                     this.jumpSpeed = 20;
                     this.dz = 3;
                     this.setFacingAndState(10);
                  }
                  break;
               }
               case 13:
                  // After landing: unless stuck against a stop in the direction of travel it gets
                  // up through 15 once the animation ends; when stuck it is put back on the ground
                  // in idle at once.
                  if (!this.isStuckHorizontal(this.vx < 0) && !this.isStuckVertical(this.vy < 0) || this.state == 0) {
                     if (this.animDone) {
                        this.setFacingAndState(15);
                     }
                     break;
                  }
                  this.height = 0;
                  this.setFacingAndState(0);
                  break;
               // Knocked down: survivors get up through 15, a killed actor picks a death state.
               case 14:
                  if (this.animDone) {
                     if (this.hp > 0) {
                        this.setFacingAndState(15);
                        break;
                     }
                     int pick = MathUtil.randomBelow(3);
                     this.setFacingAndState((new int[]{21, 22, 23})[pick]);
                  }
                  break;
               case 15:
                  if (this.animDone) {
                     this.setFacingAndState(0);
                  }
                  break;
               case 16:
                  if (this.animDone) {
                     this.setFacingAndState(14);
                  }
                  break;
               case 17: {
                  // Flying back from a knock-back: keeps going until the view edge or a stop, then
                  // bounces into fall state 10 with jumpSpeed 30, or dies if hp is gone, with a
                  // quake either way.
                  if (!this.atWorldEdge() && !this.isStuckHorizontal(this.vx < 0)) {
                     break;
                  }
                  this.jumpSpeed = 30;
                  if (this.hp > 0) {
                     this.setFacingAndState(10);
                  } else {
                     this.die();
                  }
                  DialogScreen.startQuake(6, 8);
                  break;
               }
               case 18:
                  // Pushed: ends early at the view edge or a stop, otherwise when the animation
                  // ends.
                  if (!this.atWorldEdge() && !this.isStuckHorizontal(this.vx < 0)) {
                     if (this.animDone) {
                        this.setFacingAndState(0);
                     }
                     break;
                  }
                  this.setFacingAndState(0);
                  break;
               case 21:
               case 22:
               case 23: {
                  // Death states play sound 16 each tick until the animation ends and die() frees
                  // the slot.
                  DialogScreen.playSound(16);
                  if (this.animDone) {
                     this.die();
                  }
                  break;
               }
               // Any other state belongs to the caller.
               default:
                  handled = false;
                  break;
            }
         }
      }
      return handled;
   }

   /**
    * Removes a defeated actor unless the game is over: releases its encounter, counts down
    * GameState.blockersLeft for blocking types (marking the area cleared at 0), frees the slot,
    * reports the death and starts a flash and a blink.
    */
   private void die() {
      if (!Game.gameOver) {
         if (this.eventIndex != -1) {
            Game.releaseEvent(this.eventIndex);
         }
         if (SceneCamera.isBlockingType(this.type)) {
            GameState.blockersLeft--;
            Game.bossId = -1;
            if (GameState.blockersLeft <= 0) {
               GameState.blockersLeft = 0;
               GameState.areaCleared = true;
            }
         }
         this.flags[3] = false;
         GameState.onEnemyDeath(this);
         Game.stage.newFlash(5, this.x, this.y + ((this.boundsRef(false)[0] + this.boundsRef(false)[2]) / 2 << 8), this.layer + 1);
         Game.view.startBlink();
      }
   }

   /**
    * Encounter handling for active actors outside states 31 and 33 (special actors in any state).
    * An actor holding an event releases it once the player leaves the rangeX by rangeY window. One
    * without an event, with the player inside, either starts an encounter or, if one is already
    * running, picks a state through chooseAction and returns true so the caller skips its own
    * switch.
    */
   private boolean handleTargetLock() {
      boolean locked = false;
      Actor player = Game.actors[Game.playerIndex];
      if (this.active && (this.state != 31 && this.state != 33 || this.isSpecial)) {
         if (this.eventIndex != -1) {
            if (Math.abs(this.x - player.x) >= this.rangeX || Math.abs(this.y - player.y) >= this.rangeY) {
               Game.releaseEvent(this.eventIndex);
            }
         } else if (Math.abs(this.x - player.x) < this.rangeX && Math.abs(this.y - player.y) < this.rangeY) {
            if (Game.isEncounterActive()) {
               if (this.chooseAction(player)) {
                  locked = true;
               }
            } else {
               Game.startEncounter(this.id);
            }
         }
      }
      return locked;
   }

   /**
    * One of seven moves with even odds: walk left or right (both state 1) or states 2, 3, 6, 4 or
    * 5; then idleTimer restarts and isIdleStill is set.
    */
   private void chooseIdleAction() {
      switch (MathUtil.randomBelow(7)) {
         case 0:
            this.setFacing(true);
            this.setFacingAndState(1);
            break;
         case 1:
            this.setFacing(false);
            this.setFacingAndState(1);
            break;
         case 2:
            this.setFacingAndState(2);
            break;
         case 3:
            this.setFacingAndState(3);
            break;
         case 4:
            this.setFacingAndState(6);
            break;
         case 5:
            this.setFacingAndState(4);
            break;
         case 6:
            this.setFacingAndState(5);
            break;
         default:
            break;
      }
      this.idleTimer = 0;
      this.idlePeriod = MathUtil.randomOneToThree() * 5;
      this.isIdleStill = true;
   }

   /**
    * Behavior 3: the melee routine with a 65 percent roll per check instead of a time gate,
    * retreat inside 50 pixels and a 40 percent chase; state 31 recovers to 20.
    */
   private void updateAiSimple() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         this.checkLaunch();
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(50, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(150)) {
                     if (MathUtil.chancePercent(65)) {
                        this.setFacingAndState(24);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(50, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(150)) {
                        if (MathUtil.chancePercent(65)) {
                           this.setFacingAndState(24);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 24:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            case 26:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 31:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Behavior 24: same ranges, odds and states as updateAiFast, with a projectile that frees
    * itself on a hit or off screen.
    */
   private void updateAiSpear() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         this.checkLaunch();
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(60, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(180)) {
                     if (MathUtil.chancePercent(65)) {
                        this.setFacingAndState(24);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (this.canAttackFrom(360)) {
                     if (MathUtil.chancePercent(35)) {
                        this.setFacingAndState(27);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (MathUtil.chancePercent(40)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 180);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(60, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(180)) {
                        if (MathUtil.chancePercent(65)) {
                           this.setFacingAndState(24);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.canAttackFrom(360)) {
                        if (MathUtil.chancePercent(35)) {
                           this.setFacingAndState(27);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 180);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 24:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(25);
               }
               break;
            case 25:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(26);
               }
               break;
            case 26:
               this.attackPlayer();
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 27:
               if (this.animDone) {
                  this.setFacingAndState(28);
               }
               break;
            case 28:
               if (this.animDone) {
                  int item = this.spawnChild(this.type, 30, this.flags[0], 0, 0, this.layer + 1);
                  if (item >= 0) {
                     Game.actors[item].active = false;
                  }
                  this.setFacingAndState(29);
               }
               break;
            case 29:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 30:
               if (this.attackPlayer()) {
                  this.flags[3] = false;
                  break;
               }
               if (this.isLeavingView()) {
                  this.flags[3] = false;
               }
               break;
            case 31:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 32:
               if (this.animDone) {
                  this.flags[3] = false;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Behavior 11: the ranged kit with a 50 pixel retreat and the melee recovery in 20 (even odds
    * of idle or retreat); its projectile keeps flying after a hit until it leaves view.
    */
   private void updateAiHeavy() {
      Actor player = Game.actors[Game.playerIndex];
      if (!this.updateBase() && !this.handleTargetLock()) {
         this.checkLaunch();
         switch (this.state) {
            case 0:
               if (Game.aiEnabled && this.animDone && (this.inRangeAhead(player) || this.inRangeBehind(player))) {
                  if (!this.isFacing(player)) {
                     this.setFacing(!this.flags[0]);
                  }
                  if (this.inRangeX(50, Game.playerIndex)) {
                     this.setFacingAndState(6);
                     break;
                  }
                  if (this.canAttackFrom(300)) {
                     if (MathUtil.chancePercent(65)) {
                        this.setFacingAndState(27);
                        break;
                     }
                     this.chooseIdleAction();
                     break;
                  }
                  if (MathUtil.chancePercent(90)) {
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  this.chooseIdleAction();
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               if (this.blockLeft != 11 && this.blockRight != 11) {
                  if (this.blockTop != 11 && this.blockBottom != 11) {
                     if (this.inRangeX(50, Game.playerIndex)) {
                        this.setFacingAndState(6);
                        break;
                     }
                     if (this.canAttackFrom(300)) {
                        if (MathUtil.chancePercent(65)) {
                           this.setFacingAndState(27);
                           break;
                        }
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.isBlockedAhead() && (this.state == 1 || this.state == 2 || this.state == 5)
                           || (this.moveVertically(-1, true) || this.moveVertically(1, true)) && (this.state == 3 || this.state == 4 || this.state == 6)) {
                        this.chooseIdleAction();
                        break;
                     }
                     if (this.animDone) {
                        this.faceOrMove(player, 150);
                     }
                     break;
                  }
                  if (this.blockRight == 11) {
                     this.setFacingAndState(3);
                     break;
                  }
                  this.setFacingAndState(1);
                  break;
               }
               this.setFacingAndState(3);
               break;
            case 20:
               if (this.animDone) {
                  if (MathUtil.randomBelow(2) == 0) {
                     this.setFacingAndState(0);
                     this.idleTarget = 1;
                     break;
                  }
                  this.setFacingAndState(6);
               }
               break;
            case 27:
               if (this.animDone) {
                  this.setFacingAndState(28);
               }
               break;
            case 28:
               if (this.animDone) {
                  int item = this.spawnChild(this.type, 30, this.flags[0], 0, 0, this.layer + 1);
                  if (item >= 0) {
                     Game.actors[item].active = false;
                  }
                  this.setFacingAndState(29);
               }
               break;
            case 29:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 30:
               this.attackPlayer();
               if (this.isLeavingView()) {
                  this.flags[3] = false;
               }
               break;
            case 31:
               if (this.animDone) {
                  this.setFacingAndState(20);
               }
               break;
            case 32:
               if (this.animDone) {
                  this.flags[3] = false;
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Like spawnPooled, but the new actor inherits this actor's stats key, data fields, behavior
    * and boss, special and door flags, so a projectile runs its parent's AI routine with its
    * stats. Callers must check for -1, returned when every slot from actorStart to actorEnd is
    * taken.
    */
   final int spawnChild(int newType, int newState, boolean dir, int offX, int offY, int depth) {
      int idx = Game.stage.actorStart;
      while (idx < Game.stage.actorEnd) {
         if (Game.actors[idx].flags[3]) {
            idx++;
            continue;
         }
         Game.actors[idx].reset();
         Game.actors[idx].isBoss = this.isBoss;
         Game.actors[idx].flags[0] = dir;
         Game.actors[idx].flags[1] = false;
         Game.actors[idx].flags[2] = true;
         Game.actors[idx].flags[3] = true;
         Game.actors[idx].x = this.x + (offX << 8);
         Game.actors[idx].y = this.y + (offY << 8);
         Game.actors[idx].height = this.height;
         Game.actors[idx].itemId = this.itemId;
         Game.actors[idx].subType = this.subType;
         Game.actors[idx].args[0] = this.args[0];
         Game.actors[idx].args[1] = this.args[1];
         Game.actors[idx].behavior = this.behavior;
         Game.actors[idx].inert = this.inert;
         Game.actors[idx].isSpecial = this.isSpecial;
         Game.actors[idx].isDoor = this.isDoor;
         Game.actors[idx].isLockedDoor = this.isLockedDoor;
         Game.actors[idx].layer = depth;
         Game.actors[idx].setType(newType, newState);
         GameState.log("creat Actor ID=(" + idx + ") type=" + newType + " state=" + newState + "-----Began=" + Game.stage.actorStart);
         return idx;
      }
      GameState.log("out of creat ID=(" + idx + ")Actor! so All Actor useing.");
      idx = -1;
      return idx;
   }

   /**
    * Returns a slot to spawn defaults: type 0, state -1 and all flags clear, which frees it.
    * Fields not listed keep their old values across reuse, among them typeData, fx, slot, id,
    * eventIndex, frozen, rangeX, rangeY and the four block codes.
    */
   void reset() {
      this.type = 0;
      this.state = -1;
      for (int i = 0; i < 4; i++) {
         this.flags[i] = false;
         this.bounds[i] = 0;
         this.boundsCache[i] = 0;
         this.terrainBox[i] = 0;
      }
      this.solid = false;
      this.isBoss = false;
      this.itemId = 0;
      this.subType = 0;
      this.args[0] = 0;
      this.args[1] = 0;
      this.x = 0;
      this.y = 0;
      this.height = 0;
      this.behavior = 0;
      this.layer = 0;
      this.hp = 0;
      this.maxHp = 0;
      this.eventMode = 0;
      this.moveTargetX = 0;
      this.moveTargetY = 0;
      this.waitState = 0;
      this.vx = 0;
      this.vy = 0;
      this.jumpSpeed = 0;
      this.dx = 0;
      this.dy = 0;
      this.dz = 0;
      this.counter = 0;
      this.idleTarget = 0;
      this.hoverTicks = 0;
      this.cooldown = 0;
      this.counterChance = 0;
      this.comboStep = 0;
      this.cycleTicks = 0L;
      this.scriptIndex = -1;
      this.paused = false;
      this.lastSpriteIdx = 0;
      this.frameTick = 0;
      this.attackType = 0;
      this.subFrame = 0;
      this.holdFrame = false;
      this.animDone = false;
      this.marked = false;
      this.attacking = false;
      this.pendingFlag = false;
      this.isRanged = false;
      this.wasSpecial = false;
      this.active = true;
      this.pass = true;
      this.showHp = true;
      this.inert = false;
      this.isSpecial = false;
      this.isDoor = false;
      this.isLockedDoor = false;
      this.clampEnabled = false;
      this.launchArmed = false;
      // moveSpeed goes back to 80, which loadFrom uses to derive walkSpeed.
      this.moveSpeed = 80;
   }

   /**
    * Changes type and restarts in newState; typeData is only reloaded when the type index changes.
    * Switching to type 35 swaps the attack effect UI from OtherAttackEffect to TuMoAttackEffect,
    * and switching to type 0 swaps it back.
    */
   final void setType(int newType, int newState) {
      if (this.type == newType) {
         this.setFacingAndState(newState);
      } else {
         this.type = newType;
         this.typeData = Game.actorTypes[this.type];
         this.setFacingAndState(newState);
         if (this.type == 35) {
            UiManager.unloadUIFile("OtherAttackEffect", false);
            UiManager.loadUI("TuMoAttackEffect", "GameMainUI", false);
         } else if (this.type == 0) {
            UiManager.unloadUIFile("TuMoAttackEffect", false);
            UiManager.loadUI("OtherAttackEffect", "GameMainUI", false);
         }
      }
   }

   /**
    * Builds an actor from the level's short array: eleven values from offset, namely type, state,
    * flag bits, itemId, subType, args[0], args[1], x and y in pixels, behavior and layer. Bits 1,
    * 2, 4 and 8 map to flags[0] to flags[3], 0x20 to solid and 0x40 to isBoss. A negative type
    * sets up only fx, slot and id.
    */
   void loadFrom(short[] data, int offset, int slot) {
      this.fx = new EffectPool();
      this.fx.reset();
      this.slot = slot;
      this.id = this.slot;
      int pos = offset + 1;
      this.spawnType = data[offset];
      if (this.spawnType >= 0) {
         this.type = this.spawnType;
         this.typeData = Game.actorTypes[this.type];
         this.state = data[pos++];
         short bits = data[pos++];
         // Flags are read before setFacingAndState below so velocities and boxes come out
         // mirrored.
         this.flags[0] = (bits & 1) != 0;
         this.flags[1] = (bits & 2) != 0;
         this.flags[2] = (bits & 4) != 0;
         this.flags[3] = (bits & 8) != 0;
         this.solid = (bits & 0x20) != 0;
         this.isBoss = (bits & 0x40) != 0;
         // Uses moveSpeed as left by reset(), which the constructor ran.
         this.walkSpeed = this.flags[0] ? -this.moveSpeed : this.moveSpeed;
         this.itemId = data[pos++];
         this.subType = data[pos++];
         this.args[0] = data[pos++];
         this.args[1] = data[pos++];
         this.x = data[pos++] << 8;
         this.y = data[pos++] << 8;
         this.height = 0;
         this.behavior = data[pos];
         this.layer = data[pos + 1];
         // Stats and drops are set up in GameState before hp is read from it.
         GameState.initStats(this);
         GameState.initDrops(this);
         this.inert = this.behavior == 1;
         // Behaviors in this list start with full enemy hp for their stats key in the block below,
         // using the special tables for behavior 4.
         boolean hasHp = this.behavior == 3 || this.behavior == 11 || this.behavior == 12 || this.behavior == 13 || this.behavior == 30
               || this.behavior == 31 || this.behavior == 32 || this.behavior == 14 || this.behavior == 15 || this.behavior == 20
               || this.behavior == 24 || this.behavior == 4;
         boolean special = this.behavior == 4;
         this.isSpecial = special;
         this.wasSpecial = special;
         this.isDoor = this.behavior == 6 || this.behavior == 7;
         this.isLockedDoor = this.behavior == 7;
         this.scriptIndex = -1;
         this.counter = 0;
         this.idleTarget = 0;
         this.eventMode = 0;
         this.setFacingAndState(this.state);
         if (hasHp) {
            this.hp = GameState.getEnemyHp(this.itemId, this.isSpecial);
            this.maxHp = this.hp;
            // Starting in state 2 records the patrol origin used by behavior 13.
            if (this.state == 2) {
               this.patrolOrigin = this.x;
            }
         }
         // Behavior 25 registers itself as Game.reactionActor, which keeps doors on boss levels
         // from opening while it isn't -1.
         if (this.behavior == 25) {
            Game.reactionActor = this.id;
         }
      }
   }

   /**
    * True on the first tick of the sub-frame back steps from the end: with 10 cells, back 1 is
    * cell 9 and back 3 is cell 7. frameTick must be 0, so it fires once per pass.
    */
   final boolean isAtFrame(int back) {
      return this.subFrame == this.typeData.cellCounts[this.state] - back && this.frameTick == 0;
   }

   /**
    * Tests or resolves a horizontal stop against tiles and solid actors and returns true when
    * blocked by a wall (code 0) or an actor (11). The leading edge comes from terrainBox, and
    * probe looks one pixel further out. Tile rows from the bottom edge up to just below the top
    * are scanned for code 0, which snaps x against it; then solid actors in Game.stage.tableStart
    * to mapEnd are checked.
    */
   final boolean moveHorizontally(int dir, boolean probe) {
      if (this.active) {
         int edge = this.x >> 8;
         if (dir < 0) {
            edge += this.terrainBox[0];
            if (probe) {
               edge--;
            }
         } else if (dir > 0) {
            edge += this.terrainBox[2];
            if (probe) {
               edge++;
            }
         }
         int tileX;
         // Java division truncates toward zero, so an edge of -5 would give column 0; it is forced
         // to -1 instead.
         if (edge < 0) {
            tileX = -1;
         } else {
            tileX = edge / TileMap.getTileWidth();
         }
         // top is one pixel under the box's top edge, so a tile row only touching the top doesn't
         // count.
         int top = ((this.y >> 8) + this.terrainBox[1] + 1) / TileMap.getTileHeight();
         int tileY = ((this.y >> 8) + this.terrainBox[3]) / TileMap.getTileHeight();
         byte terrain = 0;
         boolean blocked;
         while (true) {
            if (tileY < top) {
               blocked = probe;
               break;
            }
            terrain = TileMap.getTerrain(tileX, tileY);
            if (terrain != 0) {
               tileY--;
               continue;
            }
            // dir -1, or dir 0 while facing left, snaps the left edge to the start of the next
            // column. dir 1 snaps the right edge one pixel before the wall: with 16-pixel tiles,
            // tileX 5 and terrainBox[2] 25 give x = 80 - 1 - 25 = 54 pixels.
            if (dir != -1 && (dir != 0 || !this.flags[0])) {
               if (dir == 1) {
                  this.x = tileX * TileMap.getTileWidth() - 1 - this.terrainBox[2] << 8;
               }
            } else {
               tileX++;
               this.x = tileX * TileMap.getTileWidth() - this.terrainBox[0] << 8;
            }
            blocked = true;
            break;
         }
         // Solid actors are searched in the table range, not the spawn range, and the first
         // overlapping one wins. Moving left, this is placed one pixel right of its right edge
         // when this is to its right; moving right, one pixel left of its left edge when this is
         // to its left.
         int idx = Game.stage.tableStart;
         while (idx < Game.stage.mapEnd) {
            Actor other = Game.actors[idx];
            if (other == null || !other.flags[3] || other.id == this.id || !other.solid
                  || !this.overlapsRectDir(other.x, other.y, other.computeRect(false), probe ? 1 : 0, 0, dir == -1 ? 0 : 1)) {
               idx++;
               continue;
            }
            if (dir == -1) {
               if (this.x > other.x) {
                  this.x = other.x + (other.computeRect(false)[2] - this.terrainBox[0] + 1 << 8);
               }
            } else if (dir == 1 && this.x < other.x) {
               this.x = other.x + (other.computeRect(false)[0] - this.terrainBox[2] - 1 << 8);
            }
            terrain = 11;
            blocked = true;
            break;
         }
         // The code is saved only for a left or right move. With probe set, a scan that finds no
         // wall still counts as blocked here, so the last code read is recorded.
         if (blocked) {
            if (dir == -1) {
               this.blockLeft = terrain;
            } else if (dir == 1) {
               this.blockRight = terrain;
            }
         }
         // Blocked means code 0 or 11; other codes report free.
         return terrain == 0 || terrain == 11;
      }
      return false;
   }

   /**
    * Reads the recorded codes: true when the side named by left last reported a wall (0) or a
    * solid actor (11).
    */
   final boolean isStuckHorizontal(boolean left) {
      return this.blockLeft == 0 && left || this.blockRight == 0 && !left || this.blockLeft == 11 && left || this.blockRight == 11 && !left;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * The same sub-frame, but its last tick: with a duration of 4, frameTick 3.
    */
   final boolean isAtFrameEnd(int back) {
      return this.subFrame == this.typeData.cellCounts[this.state] - back && this.frameTick == this.typeData.getCellImage(this.state, this.subFrame) - 1;
   }

   /**
    * Vertical range in pixels, compared in fixed point.
    */
   final boolean inRangeY(int range, int index) {
      return Math.abs(this.y - Game.actors[index].y) <= range << 8;
   }

   /**
    * Vertical counterpart; it does nothing while hoverTicks is positive. Upward, only terrain 0 stops.
    * Downward, terrain 1 also stops when pass is set, so only passing actors can land on 1. A
    * probe still snaps y when it finds a stop, so callers that only test also reposition the
    * actor.
    */
   final boolean moveVertically(int dir, boolean probe) {
      boolean result;
      if (!this.active) {
         result = false;
      } else {
         if (this.hoverTicks <= 0) {
            // Columns under the left and right edges of the terrain box; every column between them
            // is scanned left to right.
            int left = ((this.x >> 8) + this.terrainBox[0]) / TileMap.getTileWidth();
            int right = ((this.x >> 8) + this.terrainBox[2]) / TileMap.getTileWidth();
            int edge = this.y >> 8;
            if (dir < 0) {
               edge += this.terrainBox[1];
               if (probe) {
                  edge--;
               }
            } else if (dir > 0) {
               edge += this.terrainBox[3];
               if (probe) {
                  edge++;
               }
            }
            int tileY = edge / TileMap.getTileHeight();
            // Edges from -1 to -15 pixels would truncate to row 0, so they use row -1.
            if (edge < 0 && edge > -16) {
               tileY = -1;
            }
            byte terrain = 0;
            boolean blocked;
            while (true) {
               if (left > right) {
                  blocked = probe;
                  break;
               }
               terrain = TileMap.getTerrain(left, tileY);
               if (dir < 0 && terrain != 0 || dir > 0 && (!this.pass ? terrain != 0 : terrain != 0 && terrain != 1)) {
                  left++;
                  continue;
               }
               // Up: y so the top edge starts the row below the stop. Down: the bottom edge sits
               // on the last pixel above it; with 16-pixel tiles, row 10 and terrainBox[3] 10 give
               // y = 160 - 1 - 10 = 149.
               if (dir == -1) {
                  tileY++;
                  this.y = tileY * TileMap.getTileHeight() - this.terrainBox[1] << 8;
               } else if (dir == 1) {
                  this.y = tileY * TileMap.getTileHeight() - 1 - this.terrainBox[3] << 8;
               }
               blocked = true;
               break;
            }
            // Solid actors in the table range; unlike the horizontal case the snap is applied
            // without checking which side this actor is on.
            int idx = Game.stage.tableStart;
            while (idx < Game.stage.mapEnd) {
               Actor other = Game.actors[idx];
               if (other == null || !other.flags[3] || other.id == this.id || !other.solid
                     || !this.overlapsRectDir(other.x, other.y, other.computeRect(false), 0, probe ? 1 : 0, dir == -1 ? 2 : 3)) {
                  idx++;
                  continue;
               }
               if (dir == -1) {
                  this.y = other.y + (other.computeRect(false)[3] - this.terrainBox[1] + 1 << 8);
               } else {
                  this.y = other.y + (other.computeRect(false)[1] - this.terrainBox[3] - 1 << 8);
               }
               terrain = 11;
               blocked = true;
               break;
            }
            if (blocked) {
               if (dir < 0) {
                  this.blockTop = terrain;
               } else if (dir > 0) {
                  this.blockBottom = terrain;
               }
            }
            // Reports blocked for codes 0 and 11, and downward also for 1.
            return dir < 0 ? terrain == 0 || terrain == 11 : terrain == 0 || terrain == 11 || terrain == 1;
         }
         result = false;
      }
      return result;
   }

   /**
    * Same as isStuckHorizontal for blockTop and blockBottom.
    */
   final boolean isStuckVertical(boolean up) {
      return this.blockTop == 0 && up || this.blockBottom == 0 && !up || this.blockTop == 11 && up || this.blockBottom == 11 && !up;
   }

   /**
    * y plus height in fixed point; height is negative while airborne.
    */
   public final int getBottom() {
      return this.y + this.height;
   }

   /**
    * Only with clampEnabled: keeps the body between Game.limitLeft and Game.limitRight + 640
    * pixels. An edge past the limit in direction dir snaps x so the edge sits on it (limitRight
    * 1000 with bounds[2] 20 puts x at 1620 pixels) and returns true.
    */
   final boolean isBlockingAt(int dir) {
      boolean clamped;
      if (!this.clampEnabled) {
         clamped = false;
      } else {
         int left = this.x >> 8;
         int edge = (dir < 0 ? this.boundsRef(false)[0] : this.boundsRef(false)[2]) + left;
         if (edge >= Game.limitRight + 640 && dir > 0) {
            this.x = Game.limitRight + 640 - this.boundsRef(false)[2] << 8;
            clamped = true;
         } else if (edge <= Game.limitLeft && dir < 0) {
            this.x = Game.limitLeft - this.boundsRef(false)[0] << 8;
            clamped = true;
         } else {
            clamped = false;
         }
      }
      return clamped;
   }

   /**
    * Keeps a walking actor on slopes and returns true when a slope or ramp set y. It is skipped
    * for inactive actors and while hoverTicks is positive. It is also skipped when nothing moves,
    * unless force is set or the current frame's nibble 2 is nonzero. Nothing happens while vy is
    * negative.
    */
   final boolean snapToPlatform(boolean force) {
      boolean snapped;
      if (!this.active) {
         snapped = false;
      } else if (!force && this.vx == 0 && this.vy == 0 && this.typeData.getCellNibble(this.state, this.subFrame, 2) == 0) {
         snapped = false;
      } else if (this.hoverTicks > 0) {
         snapped = false;
      } else {
         if (this.vy >= 0) {
            // Tile columns of the body box's right and left edges and the row of its bottom edge;
            // rightOffset is the pixel within the tile plus one, leftOffset the pixel itself.
            int rightTile = ((this.x >> 8) + this.bounds[2]) / TileMap.getTileWidth();
            int rightOffset = ((this.x >> 8) + this.bounds[2]) % TileMap.getTileWidth() + 1;
            int leftTile = ((this.x >> 8) + this.bounds[0]) / TileMap.getTileWidth();
            int leftOffset = ((this.x >> 8) + this.bounds[0]) % TileMap.getTileWidth();
            int bottomTile = ((this.y >> 8) + this.bounds[3]) / TileMap.getTileHeight();
            byte[] slopes;
            // Slope code 6 always applies; 7 only to actors with pass.
            if (this.pass) {
               slopes = new byte[]{6, 7};
            } else {
               slopes = new byte[]{6};
            }
            int row = bottomTile;
            boolean onSlope;
            // 45 degree slopes
            slopeRows:
            while (true) {
               // Only the bottom row runs: row-- ends the loop after it, and the row - 1 and row +
               // 1 tests reach the neighbours.
               if (row < bottomTile) {
                  onSlope = false;
                  break;
               }
               int k = 0;
               while (true) {
                  if (k >= slopes.length) {
                     row--;
                     continue slopeRows;
                  }
                  byte kind = slopes[k];
                  // On the right edge y follows the pixel offset one for one: with 16-pixel tiles,
                  // row 5 and rightOffset 4 give y = 96 - 1 - 4 = 91. Right-edge tests use tiles
                  // where TileMap.isSolid is false, left-edge tests tiles where it is true.
                  if (!TileMap.isSolid(rightTile, row) && TileMap.getTerrain(rightTile, row) == slopes[k]) {
                     this.y = (row + 1) * TileMap.getTileHeight() - 1 - rightOffset << 8;
                     this.blockBottom = kind;
                     onSlope = true;
                     break;
                  }
                  if (TileMap.isSolid(leftTile, row) && TileMap.getTerrain(leftTile, row) == slopes[k]) {
                     this.y = TileMap.getTileHeight() * row - 1 + leftOffset << 8;
                     this.blockBottom = kind;
                     onSlope = true;
                     break;
                  }
                  // Neighbour rows and the next column are tried only when not moving vertically
                  // or when moving sideways; the next-column cases put y at the bottom of the row
                  // when the tile below the edge is code 0 or 1.
                  if (this.vy == 0 || this.vx != 0) {
                     if (!TileMap.isSolid(rightTile, row - 1) && TileMap.getTerrain(rightTile, row - 1) == slopes[k]) {
                        this.y = TileMap.getTileHeight() * row - 1 - rightOffset << 8;
                        this.blockBottom = kind;
                        onSlope = true;
                        break;
                     }
                     if (!TileMap.isSolid(rightTile, row + 1) && TileMap.getTerrain(rightTile, row + 1) == slopes[k]) {
                        this.y = (row + 2) * TileMap.getTileHeight() - 1 - rightOffset << 8;
                        this.blockBottom = kind;
                        onSlope = true;
                        break;
                     }
                     if (!TileMap.isSolid(rightTile + 1, row) && TileMap.getTerrain(rightTile + 1, row) == slopes[k]
                           && (TileMap.getTerrain(rightTile, row + 1) == 0 || TileMap.getTerrain(rightTile, row + 1) == 1)) {
                        this.y = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.blockBottom = kind;
                        onSlope = true;
                        break;
                     }
                     if (TileMap.isSolid(leftTile, row - 1) && TileMap.getTerrain(leftTile, row - 1) == slopes[k]) {
                        this.y = (row - 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
                        this.blockBottom = kind;
                        onSlope = true;
                        break;
                     }
                     if (TileMap.isSolid(leftTile, row + 1) && TileMap.getTerrain(leftTile, row + 1) == slopes[k]) {
                        this.y = (row + 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
                        this.blockBottom = kind;
                        onSlope = true;
                        break;
                     }
                     if (TileMap.isSolid(leftTile - 1, row) && TileMap.getTerrain(leftTile - 1, row) == slopes[k]
                           && (TileMap.getTerrain(leftTile, row + 1) == 0 || TileMap.getTerrain(leftTile, row + 1) == 1)) {
                        this.y = (row + 1) * TileMap.getTileHeight() - 1 << 8;
                        this.blockBottom = kind;
                        onSlope = true;
                        break;
                     }
                  }
                  k++;
               }
               break;
            }
            // Ramps climb half a pixel per pixel: low offsets halve the pixel within the tile and
            // high ones add half a tile. Pixel 6 of a 16-pixel tile gives rightLow 4 and rightHigh
            // 12.
            int rightTile2 = ((this.x >> 8) + this.bounds[2]) / TileMap.getTileWidth();
            int rightLow = ((this.x >> 8) + this.bounds[2]) % TileMap.getTileWidth() / 2 + 1;
            int rightHigh = rightLow + TileMap.getTileHeight() / 2;
            int leftTile2 = ((this.x >> 8) + this.bounds[0]) / TileMap.getTileWidth();
            int leftLow = ((this.x >> 8) + this.bounds[0]) % TileMap.getTileWidth() / 2;
            int leftHigh = leftLow + TileMap.getTileHeight() / 2;
            int bottomTile2 = ((this.y >> 8) + this.bounds[3]) / TileMap.getTileHeight();
            byte[] ramps;
            // Ramps 2 and 3 always apply, 4 and 5 only with pass; codes 2 and 4 use the high left
            // and low right offsets, 3 and 5 the opposite.
            if (this.pass) {
               ramps = new byte[]{2, 3, 4, 5};
            } else {
               ramps = new byte[]{2, 3};
            }
            int[] leftOffsets = {leftHigh, leftLow, leftHigh, leftLow};
            int[] rightOffsets = {rightLow, rightHigh, rightLow, rightHigh};
            int row2 = bottomTile2;
            // half-height ramps
            rampRows:
            while (true) {
               boolean onRamp;
               // Same single-row scan as for slopes, but the neighbour tests need vy to be exactly
               // 0. A ramp found here overwrites a y set by a slope.
               if (row2 >= bottomTile2) {
                  int k = 0;
                  while (true) {
                     if (k >= ramps.length) {
                        row2--;
                        continue rampRows;
                     }
                     byte kind = ramps[k];
                     if (!TileMap.isSolid(rightTile2, row2) && TileMap.getTerrain(rightTile2, row2) == kind) {
                        this.y = (row2 + 1) * TileMap.getTileHeight() - 1 - rightOffsets[k] << 8;
                        this.blockBottom = kind;
                        onRamp = true;
                        break;
                     }
                     if (TileMap.isSolid(leftTile2, row2) && TileMap.getTerrain(leftTile2, row2) == kind) {
                        this.y = TileMap.getTileHeight() * row2 - 1 + leftOffsets[k] << 8;
                        this.blockBottom = kind;
                        onRamp = true;
                        break;
                     }
                     if (this.vy == 0) {
                        if (!TileMap.isSolid(rightTile2, row2 - 1) && TileMap.getTerrain(rightTile2, row2 - 1) == kind) {
                           this.y = TileMap.getTileHeight() * row2 - 1 - rightOffsets[k] << 8;
                           this.blockBottom = kind;
                           onRamp = true;
                           break;
                        }
                        if (!TileMap.isSolid(rightTile2, row2 + 1) && TileMap.getTerrain(rightTile2, row2 + 1) == kind) {
                           this.y = (row2 + 2) * TileMap.getTileHeight() - 1 - rightOffsets[k] << 8;
                           this.blockBottom = kind;
                           onRamp = true;
                           break;
                        }
                        if (!TileMap.isSolid(rightTile2 + 1, row2) && TileMap.getTerrain(rightTile2 + 1, row2) == kind
                              && (TileMap.getTerrain(rightTile2, row2 + 1) == 0 || TileMap.getTerrain(rightTile2, row2 + 1) == 1)) {
                           this.y = (row2 + 1) * TileMap.getTileHeight() - 1 << 8;
                           this.blockBottom = kind;
                           onRamp = true;
                           break;
                        }
                        if (TileMap.isSolid(leftTile2, row2 - 1) && TileMap.getTerrain(leftTile2, row2 - 1) == kind) {
                           this.y = (row2 - 1) * TileMap.getTileHeight() - 1 + leftOffsets[k] << 8;
                           this.blockBottom = kind;
                           onRamp = true;
                           break;
                        }
                        if (TileMap.isSolid(leftTile2, row2 + 1) && TileMap.getTerrain(leftTile2, row2 + 1) == kind) {
                           this.y = (row2 + 1) * TileMap.getTileHeight() - 1 + leftOffsets[k] << 8;
                           this.blockBottom = kind;
                           onRamp = true;
                           break;
                        }
                        if (TileMap.isSolid(leftTile2 - 1, row2) && TileMap.getTerrain(leftTile2 - 1, row2) == kind
                              && (TileMap.getTerrain(leftTile2, row2 + 1) == 0 || TileMap.getTerrain(leftTile2, row2 + 1) == 1)) {
                           this.y = (row2 + 1) * TileMap.getTileHeight() - 1 << 8;
                           this.blockBottom = kind;
                           onRamp = true;
                           break;
                        }
                     }
                     k++;
                  }
               } else {
                  onRamp = false;
               }
               // True if either scan set y.
               return onSlope || onRamp;
            }
         }
         snapped = false;
      }
      return snapped;
   }

   /**
    * Starts newState from its first cell, even when it equals the current state: clears animDone
    * and holdFrame and reloads the sprite, both boxes and the velocities. cellImages holds four
    * pixel values per state (vx, vy, dx, dy); 3 becomes vx 768, or -768 with flags[0] set, while
    * flags[1] mirrors the vertical pair. Any exception, such as an index past the tables, is
    * logged and swallowed, leaving state and earlier fields changed.
    */
   final void setFacingAndState(int newState) {
      try {
         this.animDone = false;
         this.state = newState;
         this.subFrame = 0;
         this.frameTick = 0;
         this.lastSpriteIdx = this.typeData.getCellTile(this.state, this.subFrame);
         this.holdFrame = false;
         this.boundsRef(true);
         this.computeRect(true);
         this.savedTop = this.bounds[1];
         this.vx = this.typeData.cellImages[this.state * 4 + 0] << 8;
         if (this.flags[0]) {
            this.vx = -this.vx;
         }
         this.vy = this.typeData.cellImages[this.state * 4 + 1] << 8;
         if (this.flags[1]) {
            this.vy = -this.vy;
         }
         this.dx = this.typeData.cellImages[this.state * 4 + 2] << 8;
         if (this.flags[0]) {
            this.dx = -this.dx;
         }
         this.dy = this.typeData.cellImages[this.state * 4 + 3] << 8;
         if (this.flags[1]) {
            this.dy = -this.dy;
         }
      } catch (Exception e) {
         GameState.log("-----------------------------------");
         GameState.log("\u8f6c\u72b6\u6001\u51fa\u9519");
         GameState.log("MyID:" + this.id);
         GameState.log("MyType:" + this.type);
         GameState.log("MyState:" + this.state);
         GameState.log("ToState:" + newState);
      }
   }

   /**
    * Changes facing only when it differs, mirroring vx, dx, walkSpeed and both boxes; vertical
    * values are untouched.
    */
   final void setFacing(boolean left) {
      if (this.flags[0] != left) {
         this.flags[0] = left;
         this.vx = -this.vx;
         this.dx = -this.dx;
         this.walkSpeed = -this.walkSpeed;
         this.boundsRef(true);
         this.computeRect(true);
      }
   }

   /**
    * Camera edge test: the body within one pixel of either side of the 640 pixel view while still
    * moving outward.
    */
   final boolean atWorldEdge() {
      return (this.x >> 8) + this.bounds[2] >= Game.cameraX + 640 - 1 && this.vx > 0 || (this.x >> 8) + this.bounds[0] <= Game.cameraX + 1 && this.vx < 0;
   }

   /**
    * Per-tick entry point. Skipped while Game.freezeAll is set, for finished, free or imageless
    * actors, and for actors SceneCamera doesn't count as visible unless they have behavior 25.
    */
   void update() {
      boolean scripted = false;
      if (!Game.freezeAll && this.type != -1 && this.flags[3] && this.lastSpriteIdx != -1) {
         if (SceneCamera.isVisible(this) || this.behavior == 25) {
            // A positive cooldown drops the screen effects this actor holds and counts down.
            if (this.cooldown > 0) {
               Game.view.release(this.slot);
               this.cooldown--;
            }
            // Nibble 3 of the current frame drives frame effects: 10 vibrates, 12 to 14 tint, 7 and 8
            // shake, 11 takes the lock that stops other actors and 15 releases them all.
            Game.view.startVibration(this.typeData.getCellNibble(this.state, this.subFrame, 3) == 10, this.slot);
            Game.view.startTint(this.typeData.getCellNibble(this.state, this.subFrame, 3), this.slot);
            if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 7) {
               DialogScreen.startQuake(2, 3);
            }
            if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 8) {
               DialogScreen.startQuake(3, 7);
            }
            if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 11) {
               Game.view.lock(this.slot);
            }
            if (this.typeData.getCellNibble(this.state, this.subFrame, 3) == 15) {
               Game.view.release(this.slot);
            }
            // Script waits: 6 ends at the chosen sub-frame's last tick in the chosen state, 7 and
            // 8 when x or y passes its target (then snapped and stopped), 17 and 38 remove the
            // actor at the end of the chosen state (38 can report early when column 5 is 1), and
            // 50 ends when waitState is reached, returning to state 0 while the actor has floor
            // contact. Each end writes 99 into column 7.
            if (this.scriptIndex >= 0) {
               switch (Game.scriptCommands[this.scriptIndex][0]) {
                  case 6:
                     // Column 5 counts cells before the end, so 0 means the last cell once 1 is
                     // added for isAtFrameEnd.
                     if (this.state == Game.scriptCommands[this.scriptIndex][2] && this.isAtFrameEnd(Game.scriptCommands[this.scriptIndex][5] + 1)) {
                        Game.scriptCommands[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                     }
                     break;
                  case 7:
                     if (this.x >= this.moveTargetX << 8 && this.vx > 0 || this.x <= this.moveTargetX << 8 && this.vx < 0) {
                        this.x = this.moveTargetX << 8;
                        this.vx = 0;
                        Game.scriptCommands[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                     }
                     break;
                  case 8:
                     if (this.y >= this.moveTargetY << 8 && this.vy > 0 || this.y <= this.moveTargetY << 8 && this.vy < 0) {
                        this.y = this.moveTargetY << 8;
                        this.vy = 0;
                        Game.scriptCommands[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                     }
                     break;
                  case 17:
                     if (this.state == Game.scriptCommands[this.scriptIndex][2] && this.animDone) {
                        this.flags[3] = false;
                        Game.scriptCommands[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                     }
                     break;
                  case 38:
                     if (this.state == Game.scriptCommands[this.scriptIndex][2]) {
                        if (Game.scriptCommands[this.scriptIndex][5] == 1) {
                           Game.scriptCommands[this.scriptIndex][7] = 99;
                        }
                        if (this.animDone) {
                           Game.scriptCommands[this.scriptIndex][7] = 99;
                           this.flags[3] = false;
                           this.scriptIndex = -1;
                        }
                     }
                     break;
                  case 50:
                     if (this.state == this.waitState) {
                        Game.scriptCommands[this.scriptIndex][7] = 99;
                        this.scriptIndex = -1;
                        break;
                     }
                     if (this.hasFloorContact()) {
                        this.setFacingAndState(0);
                     }
                     break;
                  default:
                     break;
               }
               scripted = true;
            }
            // Scripted actors skip their behavior, except bosses; frozen and inert actors never
            // run it. hoverTicks counts down before the behavior sees it.
            if ((!scripted || this.isBoss) && !this.frozen && !this.inert) {
               if (this.hoverTicks > 0) {
                  this.hoverTicks--;
               }
               this.updateEvent();
            }
         }
      }
   }

   /**
    * Returns true once per delay / 70 + 1 calls: for 300, 300 / 70 is 4, so the counter goes 1 to
    * 5 and the fifth call returns true and restarts. A delay of 0 or less resets it and returns
    * false.
    */
   final boolean handleDelay(int delay) {
      boolean due = false;
      if (delay <= 0) {
         this.cycleTicks = 0L;
      } else if (this.cycleTicks == 0L) {
         this.cycleTicks = 1L;
      } else {
         this.cycleTicks += 1L;
         if (this.cycleTicks > delay / 70L) {
            this.cycleTicks = 0L;
            due = true;
         }
      }
      return due;
   }

   /**
    * Returns the shared bounds array; only refresh recomputes it from the current sprite.
    * frameParts holds eight values per sprite, body box then attack box, and facing left mirrors
    * and swaps x: left -10 and right 25 become -25 and 10. Callers get the field itself, so a
    * later refresh changes what they hold.
    */
   final int[] boundsRef(boolean refresh) {
      if (refresh) {
         for (int i = 0; i < 4; i++) {
            this.bounds[i] = 0;
         }
         short[] parts = this.typeData.frameParts;
         if (this.lastSpriteIdx != -1 && parts != null) {
            this.bounds[1] = parts[this.lastSpriteIdx * 8 + 1];
            this.bounds[3] = parts[this.lastSpriteIdx * 8 + 3];
            if (this.flags[0]) {
               this.bounds[0] = -parts[this.lastSpriteIdx * 8 + 2];
               this.bounds[2] = -parts[this.lastSpriteIdx * 8 + 0];
            } else {
               this.bounds[0] = parts[this.lastSpriteIdx * 8 + 0];
               this.bounds[2] = parts[this.lastSpriteIdx * 8 + 2];
            }
         }
         return this.bounds;
      }
      return this.bounds;
   }

   /**
    * Per-tick logic: short-lived effect types are handled by type first and everything else falls
    * to the behavior switch. Several chest and arena branches use break behaviorSwitch to end the
    * whole tick after one spawn.
    */
   void updateEvent() {
      int i = 0;
      behaviorSwitch:
      switch (this.type) {
         // Type 1 plays sound 23 at four points and lives only while the player stays in state 30
         // and its own animation runs.
         case 1:
            if (this.isAtFrame(3)) {
               DialogScreen.playSound(23);
            } else if (this.isAtFrame(6)) {
               DialogScreen.playSound(23);
            } else if (this.isAtFrame(8)) {
               DialogScreen.playSound(23);
            } else if (this.isAtFrame(10)) {
               DialogScreen.playSound(23);
            }
            if (Game.actors[Game.playerIndex].state == 30 && !this.animDone) {
               break;
            }
            this.type = -1;
            this.flags[3] = false;
            break;
         case 2:
            // On the sound tick the end check is skipped.
            if (this.isAtFrame(13)) {
               DialogScreen.playSound(8);
               break;
            }
            if (this.animDone) {
               this.type = -1;
               this.flags[3] = false;
               Game.effectActor = -1;
            }
            break;
         case 5:
         case 17:
            this.finishEffect();
            break;
         // Follows the player until its animation ends; type 33 does the same.
         case 7:
            switch (this.state) {
               case 0:
                  this.x = Game.actors[Game.playerIndex].x;
                  this.y = Game.actors[Game.playerIndex].y;
                  if (this.animDone) {
                     this.type = -1;
                     this.flags[3] = false;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 12:
            switch (this.state) {
               case 0:
                  if (this.animDone) {
                     this.type = -1;
                     this.flags[3] = false;
                  }
                  break;
               case 1:
                  if (this.animDone) {
                     this.type = -1;
                     this.flags[3] = false;
                  }
                  break;
               // On the first tick of the third cell from the end it places the four orbit actors
               // on a flattened ring around the view centre: angles 45, 135, 225 and 315 from
               // orbitAngle[0] plus k * 90, horizontal radius 260 (twice 130), vertical 65 (half),
               // around y 320 pixels (81920). They are made inactive and get their ring index in
               // subType.
               case 2:
                  if (this.isAtFrame(3)) {
                     for (int k = 0; k < 4; k++) {
                        GameState.orbitRadius[k] = 130;
                        GameState.orbitAngle[k] = k * 90 + 45;
                        Game.actors[GameState.orbitActors[k]].x = (Game.cameraX + 320 << 8)
                              + (MathUtil.cosineScaled(GameState.orbitAngle[0] + k * 90, GameState.orbitRadius[k] * 2) << 8);
                        Game.actors[GameState.orbitActors[k]].y = 81920
                              + (MathUtil.sineScaled(GameState.orbitAngle[0] + 180 + k * 90, GameState.orbitRadius[k] / 2) << 8);
                        Game.actors[GameState.orbitActors[k]].subType = k;
                        Game.actors[GameState.orbitActors[k]].active = false;
                     }
                  }
                  // At the end it sets TileMap.disabled, hides the player and removes itself.
                  if (this.animDone) {
                     TileMap.disabled = true;
                     Game.actors[Game.playerIndex].flags[3] = false;
                     this.type = -1;
                     this.flags[3] = false;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 16:
            switch (this.state) {
               // Every state simply removes itself when its animation ends.
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
                  if (this.animDone) {
                     this.flags[3] = false;
                  }
                  break;
               default:
                  if (this.animDone) {
                     this.flags[3] = false;
                  }
                  break;
            }
            break;
         // Type 19 does nothing here, so the behavior copied from its door never runs.
         case 19:
            break;
         case 21:
            this.finishEffect();
            break;
         case 24: {
            // Item drop: picked up on the ground over the player's terrain box, granting item 104
            // in state 0 or 115 in state 1; other states are removed without an item. In the air
            // it arcs: jumpSpeed << 8 is added to height and dz to jumpSpeed, dz becomes 2 past 50
            // pixels up (-12800), and landing stops it.
            Actor player = Game.actors[Game.playerIndex];
            if (this.height >= 0 && this.overlapsBody(player)) {
               DialogScreen.playSound(24);
               if (this.state == 0) {
                  player.fx.addStar(player, 104);
                  GameState.addItem(104, 1);
               } else if (this.state == 1) {
                  player.fx.addStar(player, 115);
                  GameState.addItem(115, 1);
               }
               this.flags[3] = false;
               break;
            }
            switch (this.state) {
               case 0:
               case 1:
                  this.height += this.jumpSpeed << 8;
                  this.jumpSpeed += this.dz;
                  if (this.height <= -12800) {
                     this.dz = 2;
                  }
                  if (this.height >= 0) {
                     this.vx = 0;
                     this.jumpSpeed = 0;
                     this.dz = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 26:
            switch (this.state) {
               case 0:
                  // Lives while the player is in state 38 and its own animation runs.
                  if (Game.actors[Game.playerIndex].state == 38 && !this.animDone) {
                     break;
                  }
                  this.type = -1;
                  this.flags[3] = false;
                  break;
               default:
                  break;
            }
            break;
         case 28: {
            // Sound 21 on seven sub-frame starts; on other ticks the end check frees it and
            // Game.effectActor.
            if (!this.isAtFrame(3) && !this.isAtFrame(7) && !this.isAtFrame(11) && !this.isAtFrame(14) && !this.isAtFrame(20) && !this.isAtFrame(25)
                  && !this.isAtFrame(29)) {
               if (this.animDone) {
                  this.type = -1;
                  this.flags[3] = false;
                  Game.effectActor = -1;
               }
               break;
            }
            DialogScreen.playSound(21);
            break;
         }
         case 32:
            // Lives while TileMap.disabled is set and the player is in neither state 34 nor 0.
            if (Game.actors[Game.playerIndex].state != 34 && Game.actors[Game.playerIndex].state != 0 && TileMap.disabled) {
               break;
            }
            this.type = -1;
            this.flags[3] = false;
            break;
         case 33:
            switch (this.state) {
               case 0:
                  this.x = Game.actors[Game.playerIndex].x;
                  this.y = Game.actors[Game.playerIndex].y;
                  if (this.animDone) {
                     this.type = -1;
                     this.flags[3] = false;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 37: {
            // Coin worth counter times 10 to the power of state (state 2 with counter 3 gives
            // 300). On pickup it writes a popup row straight into the player's pool only if the
            // next row is unused (column 5 is 0), adds the money either way and plays out state 4
            // before removal.
            Actor player = Game.actors[Game.playerIndex];
            if (this.height >= 0 && this.state < 4 && this.overlapsBody(player)) {
               DialogScreen.playSound(24);
               int unit = MathUtil.power(10, this.state);
               if (unit > 0) {
                  EffectPool pool = player.fx;
                  int amount = this.counter * unit;
                  pool.currentActor = player;
                  if (pool.nextSlot >= pool.slots.length) {
                     pool.nextSlot = 0;
                  }
                  int popupX = (player.x >> 8) + (player.boundsRef(false)[0] + player.boundsRef(false)[2]) / 2;
                  int baseY = player.y >> 8;
                  int popupY = player.bounds[1] + baseY;
                  if (pool.slots[pool.nextSlot][5] == 0) {
                     pool.slots[pool.nextSlot][0] = popupX;
                     pool.slots[pool.nextSlot][1] = popupY;
                     pool.slots[pool.nextSlot][2] = 0;
                     pool.slots[pool.nextSlot][3] = amount;
                     pool.slots[pool.nextSlot][4] = 6;
                     pool.slots[pool.nextSlot][5] = 1;
                     pool.nextSlot++;
                  }
                  GameState.addMoney(this.counter * unit);
               }
               this.counter = 0;
               this.setFacingAndState(4);
               break;
            }
            // Flight as for item drops, with vx and vy also applied.
            switch (this.state) {
               case 0:
               case 1:
               case 2:
               case 3:
                  this.x += this.vx;
                  this.y += this.vy;
                  this.height += this.jumpSpeed << 8;
                  this.jumpSpeed += this.dz;
                  if (this.height <= -12800) {
                     this.dz = 2;
                  }
                  if (this.height >= 0) {
                     this.vy = 0;
                     this.vx = 0;
                     this.jumpSpeed = 0;
                     this.dz = 0;
                  }
                  break;
               case 4:
                  if (this.animDone) {
                     this.flags[3] = false;
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 39:
         case 45:
            switch (this.state) {
               case 0:
                  // Four sounds counted from the end; at the end it brings the player back in
                  // state 34 and releases Game.effectActor.
                  if (this.isAtFrameEnd(28)) {
                     DialogScreen.playSound(8);
                  } else if (this.isAtFrameEnd(23)) {
                     DialogScreen.playSound(8);
                  } else if (this.isAtFrameEnd(14)) {
                     DialogScreen.playSound(8);
                  } else if (this.isAtFrameEnd(5)) {
                     DialogScreen.playSound(8);
                  }
                  if (this.animDone) {
                     this.flags[3] = false;
                     Game.effectActor = -1;
                     Game.actors[Game.playerIndex].flags[3] = true;
                     Game.actors[Game.playerIndex].setFacingAndState(34);
                  }
                  break;
               default:
                  break;
            }
            break;
         case 42:
         case 43: {
            // Buff aura: follows the player while grounded; each positive entry in
            // GameState.buffTimes counts down when hasElapsed(1000) allows, and any entry at 0
            // removes the aura and clears the buffs.
            Actor player = Game.actors[Game.playerIndex];
            if (player.height >= 0) {
               this.x = player.x;
               this.y = player.y;
            }
            for (int k = 0; k < GameState.buffTimes.length; k++) {
               if (GameState.buffTimes[k] > 0) {
                  if (MathUtil.hasElapsed(1000)) {
                     GameState.buffTimes[k]--;
                  }
               } else {
                  this.flags[3] = false;
                  GameState.clearBuffs();
               }
            }
            break;
         }
         case 44:
            // Carry icon: stays while counter holds its trigger's code; clearCarry zeroes it so
            // the icon can finish.
            if (this.animDone && this.counter == 0) {
               this.type = -1;
               this.flags[3] = false;
               Game.effectActor = -1;
            }
            break;
         default:
            switch (this.behavior) {
               // Carry triggers, types 47, 49 and 50 with codes 1, 2 and 3: the first overlap of
               // terrain boxes spawns the type 44 icon above the trigger and stores it in
               // GameState.carryActor. Outside level 701 the menu opens while carryActive is set;
               // on 701 it opens once, right after the icon spawns. Leaving calls clearCarry, and
               // itemId 0 disables the trigger.
               case 2:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0 && this.itemId != 0) {
                     Actor player = Game.actors[Game.playerIndex];
                     switch (this.type) {
                        case 47:
                           if (this.inHitBox(player)) {
                              Game.hintVisible = false;
                              if (Game.levelId != 701) {
                                 if (this.counter == 0) {
                                    GameState.carryActor = this.spawnChild(44, 0, false, 0, -183, this.layer);
                                    if (GameState.carryActor >= 0) {
                                       Game.actors[GameState.carryActor].counter = 1;
                                    }
                                    this.counter = 1;
                                 }
                                 if (GameState.carryActive) {
                                    GameState.openCarryMenu(this.counter);
                                 }
                                 break;
                              }
                              if (this.counter == 0) {
                                 GameState.carryActor = this.spawnChild(44, 0, false, 0, -183, this.layer);
                                 if (GameState.carryActor >= 0) {
                                    Game.actors[GameState.carryActor].counter = 1;
                                 }
                                 this.counter = 1;
                                 GameState.openCarryMenu(this.counter);
                              }
                              break;
                           }
                           if (GameState.carryActor >= 0) {
                              this.clearCarry(Game.actors[GameState.carryActor], 1);
                           }
                           break;
                        case 49:
                           if (this.inHitBox(player)) {
                              if (Game.levelId != 701) {
                                 if (this.counter == 0) {
                                    GameState.carryActor = this.spawnChild(44, 0, false, 20, -183, this.layer);
                                    if (GameState.carryActor >= 0) {
                                       Game.actors[GameState.carryActor].counter = 2;
                                    }
                                    this.counter = 2;
                                 }
                                 if (GameState.carryActive) {
                                    GameState.openCarryMenu(this.counter);
                                 }
                                 break;
                              }
                              if (this.counter == 0) {
                                 GameState.carryActor = this.spawnChild(44, 0, false, 20, -183, this.layer);
                                 if (GameState.carryActor >= 0) {
                                    Game.actors[GameState.carryActor].counter = 2;
                                 }
                                 this.counter = 2;
                                 GameState.openCarryMenu(this.counter);
                              }
                              break;
                           }
                           if (GameState.carryActor >= 0) {
                              this.clearCarry(Game.actors[GameState.carryActor], 2);
                           }
                           break;
                        case 50:
                           if (this.inHitBox(player)) {
                              if (Game.levelId != 701) {
                                 if (this.counter == 0) {
                                    GameState.carryActor = this.spawnChild(44, 0, false, 0, -153, this.layer);
                                    if (GameState.carryActor >= 0) {
                                       Game.actors[GameState.carryActor].counter = 3;
                                    }
                                    this.counter = 3;
                                 }
                                 if (GameState.carryActive) {
                                    GameState.openCarryMenu(this.counter);
                                 }
                                 break;
                              }
                              if (this.counter == 0) {
                                 GameState.carryActor = this.spawnChild(44, 0, false, 0, -153, this.layer);
                                 if (GameState.carryActor >= 0) {
                                    Game.actors[GameState.carryActor].counter = 3;
                                 }
                                 this.counter = 3;
                                 GameState.openCarryMenu(this.counter);
                              }
                              break;
                           }
                           if (GameState.carryActor >= 0) {
                              this.clearCarry(Game.actors[GameState.carryActor], 3);
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 3:
                  this.updateAiSimple();
                  break;
               case 4:
                  switch (this.type) {
                     case 8:
                        this.updateAiBrute();
                        break;
                     case 11:
                        this.updateAiAgile();
                        break;
                     case 18:
                        this.updateAiRunner();
                        break;
                     default:
                        break;
                  }
                  break;
               // Reach gate: itemId and subType are the x and y reach in pixels; entering sets
               // level event args[1] when it isn't negative, passes gate args[0] and removes the
               // trigger.
               case 5:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     int reachX = this.itemId;
                     int reachY = this.subType;
                     if (this.inRangeX(reachX, Game.playerIndex) && this.inRangeY(reachY, Game.playerIndex)) {
                        this.flags[3] = false;
                        if (this.args[1] >= 0) {
                           GameState.setEvent(Game.levelId, this.args[1]);
                        }
                        ScriptRunner.passGate(this.args[0], 0);
                     }
                  }
                  break;
               // Doors (7 locked). State 0 opens into 1: on boss levels once no reaction actor or
               // UI is up and this level's fragment is collected, elsewhere once the area is
               // cleared.
               case 6:
               case 7:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0 && !Game.audioPlayer.active && !GameState.isTutorialActive()) {
                     Actor player = Game.actors[Game.playerIndex];
                     switch (this.state) {
                        case 0:
                           if (GameState.isBossLevel(Game.levelId) && Game.reactionActor == -1 && !Game.dialogOpen && !Game.menuOpen && !Game.gameOver) {
                              if (GameState.fragments[GameState.getFragmentIndex(Game.levelId) - 1]) {
                                 this.setFacingAndState(1);
                              }
                              break;
                           }
                           if (GameState.areaCleared && !GameState.isBossLevel(Game.levelId)) {
                              this.setFacingAndState(1);
                           }
                           break;
                        case 1:
                           // Once until the door passes its gate, spawns an inactive type 19 arrow
                           // at a fixed spot: x 640, y 90 pixels facing right when the door is
                           // right of the player, x 5 facing left when it is left of the player.
                           if (this.idleTarget == 0) {
                              if (this.x > player.x) {
                                 int created = this.spawnChild(19, 0, false, 0, 0, this.layer + 1);
                                 if (created >= 0) {
                                    Game.actors[created].x = 163840;
                                    Game.actors[created].y = 23040;
                                    Game.actors[created].active = false;
                                    Game.actors[created].showHp = false;
                                 }
                              }
                              if (this.x < player.x) {
                                 int created = this.spawnChild(19, 0, true, 0, 0, this.layer + 1);
                                 if (created >= 0) {
                                    Game.actors[created].x = 1280;
                                    Game.actors[created].y = 23040;
                                    Game.actors[created].active = false;
                                    Game.actors[created].showHp = false;
                                 }
                              }
                              this.idleTarget = 1;
                           }
                           // Player inside the door: level 102's first visit starts a purchase
                           // prompt once, a pending warp moves the player to 4920, 350 pixels, and
                           // otherwise an unlocked door saves the player's state and passes its
                           // gate. A door with args[0] and subType both 0 sends the player to the
                           // gate held in GameState's return fields.
                           if (this.inHitBox(player)) {
                              if (GameState.stageCleared) {
                                 GameState.levelsCleared[GameState.getLevelIndex(Game.levelId)] = true;
                              }
                              if (Game.levelId == 102 && !GameState.stageCleared && this.counter == 0) {
                                 Game.audioPlayer.startPurchase(1);
                                 Game.tutorialShown = true;
                                 Game.uiChanged = true;
                                 this.counter = 1;
                                 break;
                              }
                              if (Game.warpPending) {
                                 player.x = 1259520;
                                 player.y = 89600;
                                 this.counter = 0;
                                 Game.warpPending = false;
                                 break;
                              }
                              if (!this.isLockedDoor) {
                                 if (Game.levelId == GameState.savedLevel) {
                                    GameState.savedDoor = this.itemId;
                                 }
                                 GameState.savedState = player.state;
                                 GameState.savedType = player.type;
                                 GameState.savedActive = player.active;
                                 if (this.args[0] == 0 && this.subType == 0) {
                                    GameState.entryX = GameState.returnX;
                                    GameState.entryY = GameState.returnY;
                                    GameState.savedState = GameState.returnState;
                                    this.args[0] = GameState.returnMap;
                                 }
                                 this.counter = 0;
                                 this.idleTarget = 0;
                                 ScriptRunner.passGate(this.args[0], this.subType);
                              }
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Chest opened by the player's attack box reaching its body; at the end of state 1
               // it drops subType copies of itemId and args[1] copies of args[0], then is marked
               // opened.
               case 8:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     switch (this.state) {
                        case 0:
                           if (this.overlapsTarget(Game.actors[Game.playerIndex])) {
                              this.setFacingAndState(1);
                           }
                           break;
                        case 1:
                           if (this.animDone) {
                              this.setFacingAndState(2);
                              for (int k = 0; k < this.subType; k++) {
                                 int created = this.spawnChild(24, GameState.getItemFrame(this.itemId), this.flags[0], 0, 0, this.layer + 1);
                                 if (created >= 0) {
                                    Game.actors[created].args[1] = this.itemId;
                                 }
                              }
                              for (int k = 0; k < this.args[1]; k++) {
                                 int created = this.spawnChild(24, GameState.getItemFrame(this.args[0]), this.flags[0], 0, 0, this.layer + 1);
                                 if (created >= 0) {
                                    Game.actors[created].args[1] = this.args[0];
                                 }
                              }
                              GameState.markOpened(this.slot);
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Switch: the first tick the player's body box isn't over this one, it moves to
               // state 1 and sets actor args[0] to state args[1].
               case 10:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     switch (this.state) {
                        case 0:
                           if (!this.overlapsTargetBox(Game.actors[Game.playerIndex])) {
                              this.setFacingAndState(1);
                              Game.actors[this.args[0]].setFacingAndState(this.args[1]);
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 11:
                  this.updateAiHeavy();
                  break;
               // Hazard: can be hit while near the player, and in state 0 strikes the player every
               // tick.
               case 12:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     if (this.nearPlayer()) {
                        if (this.typeData.isSolidBody(this.state)) {
                           this.pushTarget();
                        }
                        if (this.tryEngage()) {
                           break;
                        }
                     }
                     switch (this.state) {
                        case 0:
                           this.attackPlayer();
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Moving hazard: states 0 and 1 reverse when a vertical stop is found, 2 and 3 when
               // more than 178 pixels (45568) from patrolOrigin or stopped by a wall; it strikes
               // the player throughout.
               case 13:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     if (this.nearPlayer() && this.typeData.isSolidBody(this.state)) {
                        this.pushTarget();
                     }
                     switch (this.state) {
                        case 0:
                           this.attackPlayer();
                           if (!this.isStuckVertical(this.vy < 0) && !this.moveVertically(-1, false)) {
                              break;
                           }
                           this.setFacingAndState(1);
                           break;
                        case 1:
                           this.attackPlayer();
                           if (!this.isStuckVertical(this.vy < 0) && !this.moveVertically(1, false)) {
                              break;
                           }
                           this.setFacingAndState(0);
                           break;
                        case 2:
                           this.attackPlayer();
                           if (this.patrolOrigin - this.x <= 45568 && !this.moveHorizontally(-1, false)) {
                              break;
                           }
                           this.setFacingAndState(3);
                           break;
                        case 3:
                           this.attackPlayer();
                           if (this.x - this.patrolOrigin <= 45568 && !this.moveHorizontally(1, false)) {
                              break;
                           }
                           this.setFacingAndState(2);
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Trap: the player's body over it starts 1, then 2 strikes until its animation
               // ends, and 3 removes it.
               case 14:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     if (this.nearPlayer()) {
                        if (this.typeData.isSolidBody(this.state)) {
                           this.pushTarget();
                        }
                        if (this.tryEngage()) {
                           break;
                        }
                     }
                     switch (this.state) {
                        case 0:
                           if (Game.actors[Game.playerIndex].overlapsTargetBox(this)) {
                              this.setFacingAndState(1);
                           }
                           break;
                        case 1:
                           if (this.animDone) {
                              this.setFacingAndState(2);
                           }
                           break;
                        case 2:
                           this.attackPlayer();
                           if (this.animDone) {
                              this.setFacingAndState(3);
                           }
                           break;
                        case 3:
                           if (this.animDone) {
                              this.flags[3] = false;
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Breakable: damage comes only through tryEngage, which moves it to 4 when
               // destroyed, and 4 removes it.
               case 15:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     if (this.nearPlayer()) {
                        if (this.typeData.isSolidBody(this.state)) {
                           this.pushTarget();
                        }
                        if (this.tryEngage()) {
                           break;
                        }
                     }
                     switch (this.state) {
                        case 1:
                           if (this.animDone) {
                              this.setFacingAndState(2);
                           }
                           break;
                        case 3:
                           if (this.animDone) {
                              this.setFacingAndState(0);
                           }
                           break;
                        case 4:
                           if (this.animDone) {
                              this.flags[3] = false;
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Zone jump without a pause check: sets a pending jump in the stage runner when
               // args[0] isn't negative, marks the slot used and removes itself.
               case 16:
                  if (GameState.getHp(GameState.playerId) > 0) {
                     int reachX = this.itemId;
                     int reachY = this.subType;
                     if (this.inRangeX(reachX, Game.playerIndex) && this.inRangeY(reachY, Game.playerIndex)) {
                        ScriptRunner current = Game.stage;
                        int target = this.args[0];
                        if (target >= 0) {
                           current.pendingJump = true;
                           current.pendingJumpTarget = target;
                        }
                        GameState.markUsed(this.slot);
                        this.flags[3] = false;
                     }
                  }
                  break;
               // Chest with timed drops: opened like behavior 8, then paced by handleDelay(300),
               // one spawn per fifth call. Mode 0 drops itemId, subType and args[0] in turn,
               // skipping negative ids; mode 1 turns args[1] into coins, one per cycle.
               case 17:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     switch (this.state) {
                        case 0:
                           if (this.overlapsTarget(Game.actors[Game.playerIndex])) {
                              this.setFacingAndState(1);
                           }
                           break;
                        case 1:
                           if (this.handleDelay(300)) {
                              switch (this.eventMode) {
                                 case 0: {
                                    int[] drops = {this.itemId, this.subType, this.args[0]};
                                    while (this.counter < drops.length) {
                                       if (drops[this.counter] >= 0) {
                                          int created = this.spawnChild(24, GameState.getItemFrame(drops[this.counter]), false, 0, 0, this.layer + 1);
                                          if (created >= 0) {
                                             Game.actors[created].args[1] = drops[this.counter];
                                             this.counter++;
                                             break;
                                          }
                                       }
                                       this.counter++;
                                    }
                                    if (this.counter >= drops.length) {
                                       this.eventMode = 1;
                                       this.counter = 0;
                                    }
                                    break;
                                 }
                                 case 1: {
                                    int money = this.args[1];
                                    // Coin split: thousands, hundreds, tens, then the last digit
                                    // halved, for coin states 3, 2, 1 and 0. 1250 gives one 1000
                                    // coin, two 100 coins and five 10 coins.
                                    int[] digits = {money / 1000, money % 1000 / 100, money % 100 / 10, money % 10 / 2};
                                    int[] coinStates = new int[4];
                                    coinStates[0] = 3;
                                    coinStates[1] = 2;
                                    coinStates[2] = 1;
                                    while (this.counter < digits.length) {
                                       if (digits[this.counter] > 0) {
                                          // idleTarget counts coins made for this digit; after
                                          // each spawn break behaviorSwitch ends the tick so the
                                          // next coin comes a cycle later.
                                          while (this.idleTarget < digits[this.counter]) {
                                             int created = this.spawnChild(37, coinStates[this.counter], false, 0, 0, this.layer + 1);
                                             if (created >= 0) {
                                                Game.actors[created].vx = MathUtil.randomRemainder(5) << 8;
                                                Game.actors[created].jumpSpeed = -2048;
                                                Game.actors[created].dz = 512;
                                                Game.actors[created].counter = 1;
                                                this.idleTarget++;
                                                break behaviorSwitch;
                                             }
                                             this.idleTarget++;
                                          }
                                          if (this.idleTarget >= digits[this.counter]) {
                                             this.idleTarget = 0;
                                          }
                                       }
                                       this.counter++;
                                    }
                                    if (this.counter >= digits.length) {
                                       this.eventMode = 0;
                                       this.counter = 0;
                                       this.idleTarget = 0;
                                       this.flags[3] = false;
                                       GameState.markOpened(this.slot);
                                    }
                                    break;
                                 }
                                 default:
                                    break;
                              }
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // Arena: the player within 16 pixels on x and itemId on y sets scroll limits from
               // args and enables the next subType slots with clamping. Mode 1 waits until each of
               // them is freed or out of hp, then resets the limits and removes itself.
               case 18:
                  switch (this.eventMode) {
                     case 0: {
                        int reachY = this.itemId;
                        if (this.inRangeX(16, Game.playerIndex) && this.inRangeY(reachY, Game.playerIndex)) {
                           SceneCamera.setScrollLimits(this.args[0], this.args[1]);
                           for (int k = this.id + 1; k <= this.id + this.subType; k++) {
                              if (Game.actors[k] != null) {
                                 Game.actors[k].flags[3] = true;
                                 Game.actors[k].clampEnabled = true;
                              }
                           }
                           this.eventMode = 1;
                        }
                        break;
                     }
                     case 1:
                        for (int k = this.id + 1; k <= this.id + this.subType; k++) {
                           if (Game.actors[k] != null && Game.actors[k].flags[3] && Game.actors[k].hp > 0) {
                              break behaviorSwitch;
                           }
                        }
                        SceneCamera.resetScrollLimits();
                        this.eventMode = 0;
                        this.flags[3] = false;
                        break;
                     default:
                        break;
                  }
                  break;
               // Event gate: within reach, sets event args[1] of level args[0] and removes itself.
               case 19:
                  if (GameState.getHp(GameState.playerId) > 0) {
                     int reachX = this.itemId;
                     int reachY = this.subType;
                     if (this.inRangeX(reachX, Game.playerIndex) && this.inRangeY(reachY, Game.playerIndex)) {
                        this.flags[3] = false;
                        GameState.setEvent(this.args[0], this.args[1]);
                     }
                  }
                  break;
               // Behavior 20: tryEngage moves it to 1, where it strikes and then dies with sound
               // 8; 2 dies at its end and 3 returns to 0.
               case 20: {
                  if (!Game.paused && this.nearPlayer()) {
                     switch (this.state) {
                        case 0:
                           if (!this.tryEngage()) {
                              boolean done = this.animDone;
                           }
                           break;
                        case 1:
                           this.attackPlayer();
                           if (this.animDone) {
                              DialogScreen.playSound(8);
                              this.die();
                           }
                           break;
                        case 2:
                           if (this.animDone) {
                              this.die();
                           }
                           break;
                        case 3:
                           if (this.animDone) {
                              this.setFacingAndState(0);
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               }
               // Reveal: within reach, enables the actors indexed by args[0] and args[1] and moves
               // them here; i is the counter declared at the top of the method.
               case 21:
                  if (GameState.getHp(GameState.playerId) > 0) {
                     int reachX = this.itemId;
                     int reachY = this.subType;
                     if (this.inRangeX(reachX, Game.playerIndex) && this.inRangeY(reachY, Game.playerIndex)) {
                        this.flags[3] = false;
                        for (; i < this.args.length; i++) {
                           if (Game.actors[this.args[i]] != null) {
                              Game.actors[this.args[i]].flags[3] = true;
                              Game.actors[this.args[i]].x = this.x;
                              Game.actors[this.args[i]].y = this.y;
                           }
                        }
                     }
                  }
                  break;
               // Shop: while the player's body box is over it the player keeps cooldown 2, so
               // attackPlayer can't hit them; on the ground the mark shows once and confirm opens
               // the store. Leaving hides the mark and moves to mode 1, which waits for the player
               // to return.
               case 22:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     Actor player = Game.actors[Game.playerIndex];
                     switch (this.eventMode) {
                        case 0:
                           if (!this.overlapsTargetBox(player)) {
                              this.fx.selected = 11;
                              this.eventMode = 1;
                              Game.view.showMark(-1, this.id);
                              this.counter = 0;
                              break;
                           }
                           player.cooldown = 2;
                           if (player.height >= 0) {
                              if (this.counter == 0 && !Game.view.markVisible) {
                                 this.fx.selected = -1;
                                 Game.view.showMark(5, this.id);
                                 this.counter = 1;
                              }
                              if (this.counter == 1 && Game.isConfirmPressed(true)) {
                                 Demo.instance.openStore();
                                 Game.clearKeys(0);
                              }
                           }
                           break;
                        case 1:
                           if (this.overlapsTargetBox(player)) {
                              this.eventMode = 0;
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               // VIP chest: confirm needs vipUnlocked or skill 0 above level 1, otherwise it shows
               // message text 168. Once open it drops like behavior 17 but ends in state 2 instead
               // of removing itself.
               case 23:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     switch (this.state) {
                        case 0:
                           if (!this.overlapsTargetBox(Game.actors[Game.playerIndex])) {
                              if (this.counter == 1) {
                                 Game.view.showMark(-1, -1);
                                 this.counter = 0;
                              }
                              break;
                           }
                           if (this.counter == 0 && !Game.view.markVisible) {
                              Game.view.showMark(5, -1);
                              this.counter = 1;
                           }
                           if (this.counter == 1 && Game.isConfirmPressed(true)) {
                              if (!GameState.vipUnlocked && GameState.getSkillLevel(GameState.playerId, 0) <= 1) {
                                 Game.view.addMessage(SpriteTable.texts[168]);
                              } else {
                                 this.setFacingAndState(1);
                                 Game.view.showMark(-1, -1);
                              }
                              Game.clearKeys(0);
                           }
                           break;
                        case 1:
                           if (this.handleDelay(300)) {
                              switch (this.eventMode) {
                                 case 0: {
                                    int[] drops = {this.itemId, this.subType, this.args[0]};
                                    while (this.counter < drops.length) {
                                       if (drops[this.counter] >= 0) {
                                          int created = this.spawnChild(24, GameState.getItemFrame(drops[this.counter]), false, 0, 0, this.layer + 1);
                                          if (created >= 0) {
                                             Game.actors[created].args[1] = drops[this.counter];
                                             this.counter++;
                                             break;
                                          }
                                       }
                                       this.counter++;
                                    }
                                    if (this.counter >= drops.length) {
                                       this.eventMode = 1;
                                       this.counter = 0;
                                    }
                                    break;
                                 }
                                 case 1: {
                                    int money = this.args[1];
                                    int[] digits = {money / 1000, money % 1000 / 100, money % 100 / 10, money % 10 / 2};
                                    int[] coinStates = new int[4];
                                    coinStates[0] = 3;
                                    coinStates[1] = 2;
                                    coinStates[2] = 1;
                                    while (this.counter < digits.length) {
                                       if (digits[this.counter] > 0) {
                                          while (this.idleTarget < digits[this.counter]) {
                                             int created = this.spawnChild(37, coinStates[this.counter], false, 0, 0, this.layer + 1);
                                             if (created >= 0) {
                                                Game.actors[created].vx = MathUtil.randomRemainder(5) << 8;
                                                Game.actors[created].jumpSpeed = -2048;
                                                Game.actors[created].dz = 512;
                                                Game.actors[created].counter = 1;
                                                this.idleTarget++;
                                                break behaviorSwitch;
                                             }
                                             this.idleTarget++;
                                          }
                                          if (this.idleTarget >= digits[this.counter]) {
                                             this.idleTarget = 0;
                                          }
                                       }
                                       this.counter++;
                                    }
                                    if (this.counter >= digits.length) {
                                       this.eventMode = 0;
                                       this.counter = 0;
                                       this.idleTarget = 0;
                                       this.setFacingAndState(2);
                                       GameState.markOpened(this.slot);
                                    }
                                    break;
                                 }
                                 default:
                                    break;
                              }
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 24:
                  this.updateAiSpear();
                  break;
               // Story trigger once the area is cleared and the player stands in state 0.
               case 25: {
                  Actor player = Game.actors[Game.playerIndex];
                  if (GameState.areaCleared && player.state == 0) {
                     ScriptRunner.loadStory(String.valueOf(this.args[0]));
                     this.flags[3] = false;
                  }
                  break;
               }
               // Door menu: overlapping terrain boxes switch to screen 23 with the GameDoorMenu
               // UI.
               case 26:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0 && this.inHitBox(Game.actors[Game.playerIndex])) {
                     UiManager.clearUI();
                     UiManager.initUI("GameDoorMenu");
                     Game.setScreen(23);
                     Game.doorMenuOpen = true;
                  }
                  break;
               case 27:
                  this.useItemOnPlayer();
                  break;
               // Fragments: state 0 sets fragment 0 quietly; states 5 to 8 set fragments 1 to 4
               // and show the fragment UI.
               case 28: {
                  Actor player = Game.actors[Game.playerIndex];
                  switch (this.state) {
                     case 0:
                        if (this.overlapsTargetBox(player)) {
                           GameState.fragments[0] = true;
                           this.flags[3] = false;
                        }
                        break;
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                        if (this.overlapsTargetBox(player)) {
                           UiManager.initUI("HuoDeSuiPian");
                           Game.fragmentIndex = this.state - 4;
                           Game.fragmentShown = true;
                           Game.uiChanged = true;
                           GameState.fragments[this.state - 4] = true;
                           this.flags[3] = false;
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               }
               // Breakable with drops: state 0 only takes hits, and tryEngage moves it to 1. At
               // the end of 1, mode 0 spawns all subType drops at once 30 pixels apart, rising
               // with jumpSpeed -10 and dz -1; mode 1 spawns one coin per digit carrying the digit
               // as its counter, so 1250 gives coins worth 1000, 200 and 50.
               case 29:
                  if (!Game.paused && GameState.getHp(GameState.playerId) > 0) {
                     switch (this.state) {
                        case 0:
                           this.tryEngage();
                           break;
                        case 1:
                           if (this.animDone) {
                              switch (this.eventMode) {
                                 case 0:
                                    for (int k = 0; k < this.subType; k++) {
                                       int created = this.spawnChild(24, this.itemId, this.flags[0], 0, 0, this.layer - 1);
                                       if (created >= 0) {
                                          Game.actors[created].args[1] = this.itemId;
                                          Actor drop = Game.actors[created];
                                          drop.x = (k * 60 / 2 << 8) + drop.x;
                                          Game.actors[created].jumpSpeed = -10;
                                          Game.actors[created].dz = -1;
                                          this.counter++;
                                       }
                                    }
                                    if (this.counter >= this.subType) {
                                       this.counter = 0;
                                       this.eventMode = 1;
                                    }
                                    break;
                                 case 1: {
                                    int money = this.args[1];
                                    int[] digits = {money / 1000, money % 1000 / 100, money % 100 / 10, money % 10};
                                    int[] coinStates = new int[4];
                                    coinStates[0] = 3;
                                    coinStates[1] = 2;
                                    coinStates[2] = 1;
                                    for (int k = 0; k < digits.length; k++) {
                                       if (digits[k] > 0) {
                                          int created = this.spawnChild(37, coinStates[k], false, 0, 0, this.layer - 1);
                                          if (created >= 0) {
                                             Game.actors[created].vx = MathUtil.randomRemainder(3) << 8;
                                             Game.actors[created].jumpSpeed = -5;
                                             Game.actors[created].dz = -1;
                                             Game.actors[created].counter = digits[k];
                                             digits[k] = 0;
                                          }
                                       }
                                    }
                                    if (digits[0] == 0 && digits[1] == 0 && digits[2] == 0 && digits[3] == 0) {
                                       this.eventMode = 0;
                                       this.idleTarget = 0;
                                       this.flags[3] = false;
                                       GameState.markOpened(this.slot);
                                    }
                                    break;
                                 }
                                 default:
                                    break;
                              }
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 30:
                  this.updateAiMelee();
                  break;
               case 31:
                  this.updateAiRanged();
                  break;
               case 32:
                  this.updateAiFast();
                  break;
               // Waits for actor itemId to reach state subType and for its own animation to end,
               // then loads story args[0].
               case 33:
                  if (Game.actors[this.itemId].state == this.subType && this.animDone) {
                     ScriptRunner.loadStory(String.valueOf(this.args[0]));
                     this.flags[3] = false;
                  }
                  break;
               default:
                  break;
            }
            break;
      }
   }

   /**
    * Returns the shared terrainBox; refresh sets it from a per-type table in pixels (the default
    * is 50 by 20), or to zeros when there is no sprite or frameParts.
    */
   final int[] computeRect(boolean refresh) {
      if (refresh) {
         for (int i = 0; i < 4; i++) {
            this.terrainBox[i] = 0;
         }
         short[] parts = this.typeData.frameParts;
         if (this.lastSpriteIdx != -1 && parts != null) {
            switch (this.type) {
               case 0:
               case 35:
               case 36:
                  this.terrainBox[0] = -40;
                  this.terrainBox[1] = -15;
                  this.terrainBox[2] = 40;
                  this.terrainBox[3] = 15;
                  break;
               case 6:
                  this.terrainBox[0] = -40;
                  this.terrainBox[1] = -20;
                  this.terrainBox[2] = 40;
                  this.terrainBox[3] = 20;
                  break;
               case 10:
                  this.terrainBox[0] = -45;
                  this.terrainBox[1] = -15;
                  this.terrainBox[2] = 45;
                  this.terrainBox[3] = 15;
                  break;
               case 13:
                  this.terrainBox[0] = -30;
                  this.terrainBox[1] = -70;
                  this.terrainBox[2] = 30;
                  this.terrainBox[3] = 0;
                  break;
               case 18:
                  this.terrainBox[0] = -15;
                  this.terrainBox[1] = -10;
                  this.terrainBox[2] = 15;
                  this.terrainBox[3] = 10;
                  break;
               case 22:
                  this.terrainBox[0] = -40;
                  this.terrainBox[1] = -20;
                  this.terrainBox[2] = 30;
                  this.terrainBox[3] = 0;
                  break;
               case 37:
                  this.terrainBox[0] = -35;
                  this.terrainBox[1] = -10;
                  this.terrainBox[2] = 35;
                  this.terrainBox[3] = 10;
                  break;
               case 47:
               case 49:
               case 50:
                  this.terrainBox[0] = -60;
                  this.terrainBox[1] = -30;
                  this.terrainBox[2] = 60;
                  this.terrainBox[3] = 30;
                  break;
               default:
                  this.terrainBox[0] = -25;
                  this.terrainBox[1] = -10;
                  this.terrainBox[2] = 25;
                  this.terrainBox[3] = 10;
                  break;
            }
         }
         return this.terrainBox;
      }
      return this.terrainBox;
   }

   /**
    * true sets frameTick to -1; false holds the current frame.
    */
   final void markRemoved(boolean remove) {
      if (remove) {
         this.frameTick = -1;
      } else {
         this.holdFrame = true;
      }
   }

   /**
    * Always rebuilds the attack box from frameParts entries 4 to 7, mirrored like boundsRef when
    * facing left, and returns the shared boundsCache, so the next call on the same actor
    * overwrites the result.
    */
   final int[] getCollisionRect() {
      short[] parts = this.typeData.frameParts;
      for (int i = 0; i < 4; i++) {
         this.boundsCache[i] = 0;
      }
      if (this.lastSpriteIdx != -1 && parts != null) {
         if (this.flags[0]) {
            this.boundsCache[0] = -parts[this.lastSpriteIdx * 8 + 4 + 2];
            this.boundsCache[2] = -parts[this.lastSpriteIdx * 8 + 4 + 0];
         } else {
            this.boundsCache[0] = parts[this.lastSpriteIdx * 8 + 4 + 0];
            this.boundsCache[2] = parts[this.lastSpriteIdx * 8 + 4 + 2];
         }
         this.boundsCache[1] = parts[this.lastSpriteIdx * 8 + 4 + 1];
         this.boundsCache[3] = parts[this.lastSpriteIdx * 8 + 4 + 3];
      }
      return this.boundsCache;
   }

   /**
    * Floor contact means blockBottom isn't -1.
    */
   final boolean hasFloorContact() {
      return this.blockBottom != -1;
   }

   /**
    * True while Game.paused; otherwise it clears this actor's paused flag and returns false.
    */
   final boolean isPaused() {
      boolean halted = false;
      if (Game.paused) {
         halted = true;
      } else {
         this.paused = false;
      }
      return halted;
   }
}
