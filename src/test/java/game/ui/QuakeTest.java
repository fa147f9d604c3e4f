/*
 * Fights an enemy made unkillable, with hero and enemy put back in place before every frame, and
 * counts the frames in which the camera's x drops. The first 60 frames run without any input so
 * the camera can settle; after that the attack button goes down every fourth frame and up on the
 * frame after. The hp check shows that hits landed, and at least two drops show that more than one
 * hit moved the camera back.
 */
package game.ui;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A hit that lands quakes the screen (DialogScreen.startQuake): the camera jolts back, and each later hit quakes again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class QuakeTest {

    @Test
    public void eachLandedHitShakesTheCamera() {
        GameState.hp = GameState.getMaxHp(0);
        Play play = new Play();
        play.startFirstGate();
        Actor enemy = Game.actors[1];
        enemy.hp = enemy.maxHp = 100000;
        int jolts = 0;
        int last = 0;
        int enemyX = enemy.x;
        int enemyY = enemy.y;
        // The hero stands left of the enemy; the camera drifts right to its spot, and only a quake moves it back.
        for (int i = -60; i < 24; i++) {
            // Both are held in place, so the camera's target stays put however the enemies'
            // random moves fall, and their strikes miss the hero.
            enemy.x = enemyX;
            enemy.y = enemyY;
            Stage.standLeftOf(enemy);
            // From i = 0 the button goes down when i % 4 is 0 and up when it is 1, so the 24
            // counted frames hold six attacks, at i = 0, 4, 8, 12, 16 and 20.
            if (i >= 0 && i % 4 == 0) {
                play.touch(MotionEvent.ACTION_DOWN, 590, 340);
            } else if (i >= 0 && i % 4 == 1) {
                play.touch(MotionEvent.ACTION_UP, 590, 340);
            }
            play.frame();
            // Drops are only counted from i = 0, once the settling frames are over.
            if (i >= 0 && Game.cameraX < last) {
                jolts++;
            }
            last = Game.cameraX;
        }
        assertTrue(enemy.hp < enemy.maxHp);
        assertTrue("jolts " + jolts, jolts >= 2);
    }
}
