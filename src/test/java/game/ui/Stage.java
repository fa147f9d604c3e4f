/*
 * Helpers that put the hero at stage positions and fight by touching the attack button at 590,340.
 * Actor x and y hold pixels shifted left by 8 bits, so putHeroAt shifts screen pixels in and
 * callers shift back with >> 8. clear reads each blocker's spot from sceneData, eleven ints per
 * slot with x at index 7 and y at index 8, and fights the five blockers in turn; toLastMap then
 * walks the hero into the door in slot 9.
 */
package game.ui;

import android.view.MotionEvent;

/** Fights in a stage scene as StagePlayTest does: the hero is put next to a target and the attack button is tapped. */
final class Stage {
    private Stage() {
    }

    static Actor hero() {
        return GameScreen.actors[GameScreen.playerIndex];
    }

    static void putHeroAt(int x, int y) {
        // Shifting by 8 stores 100 pixels as 25600.
        hero().x = x << 8;
        hero().y = y << 8;
    }

    /**
     * Stands left of the enemy, facing it, with the hero's cooldown set as the shop does, so that no strike of the
     * enemies (they strike at random, chancePercent) lands in the attack step that follows.
     */
    static void standLeftOf(Actor enemy) {
        // 60 << 8 puts the hero 60 pixels left of the enemy on the same row.
        hero().x = enemy.x - (60 << 8);
        hero().y = enemy.y;
        hero().setFacing(false);
        // The hero is turned toward the enemy.
        hero().cooldown = 3;
    }

    /** Stands left of the actor in slot k, facing it, and attacks until it is gone; returns the attacks needed. */
    static int fight(Play play, int k) {
        int n = 0;
        // Loops while the slot holds an actor and its flags[3] is set, and stops at 400 attacks so
        // a target that never falls still ends the loop; a result of 400 means the cap was
        // reached.
        for (; GameScreen.actors[k] != null && GameScreen.actors[k].flags[3] && n < 400; n++) {
            hero().x = GameScreen.actors[k].x - (60 << 8);
            hero().y = GameScreen.actors[k].y;
            hero().setFacing(false);
            // hp is refilled before every attack, so the hero outlasts a long fight.
            GameState.hp = GameState.getMaxHp(0);
            play.touch(MotionEvent.ACTION_DOWN, 590, 340);
            play.frame();
            play.touch(MotionEvent.ACTION_UP, 590, 340);
            play.frame();
        }
        return n;
    }

    /** Taps away the messages in the message box (a task accepted, met, rewarded), one tap each. */
    static void readMessages(Play play) {
        // Stops when the box closes, or after 10 taps at most.
        for (int i = 0; i < 10 && GameScreen.dialog.messageVisible; i++) {
            Hub.tap(play, 320, 40);
        }
    }

    /** Beats the five blockers of a scene laid out as 101 (slots 1 to 5). */
    static void clear(Play play) {
        for (int k = 1; k <= 5; k++) {
            // Slot k's spot is at sceneData[k*11+7] and [k*11+8]: slot 1 reads indices 18 and 19,
            // slot 5 reads 62 and 63.
            putHeroAt(GameScreen.sceneData[k * 11 + 7] - 60, GameScreen.sceneData[k * 11 + 8]);
            play.frames(2);
            fight(play, k);
        }
    }

    /** From the title to scene 101, cleared, and through its door to scene 102 (the stage's last map). */
    static Play toLastMap() {
        Play play = new Play();
        play.startFirstGate();
        clear(play);
        Actor door = GameScreen.actors[9];
        play.frames(2);
        if (GameScreen.sceneId == 101) { // the last blow can leave the hero at the opening door, which then takes them through
            putHeroAt(door.x >> 8, door.y >> 8);
        }
        play.frames(3);
        return play;
    }
}
