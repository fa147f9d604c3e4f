/*
 * Both tests start the first gate and step real frames inside bounded loops. Each loop refills hp
 * every frame so the hero survives and moves him within an enemy's reach. The loop stops when
 * Robolectric's shadow vibrator reports vibrating or when a screen pixel turns near-white.
 */
package game.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Strike frames carry screen effects: an enemy's asks for vibration, which reaches the phone's vibrator until the
 * enemy is hit; the boss's flashes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class VibrationTest {

    @Test
    public void anEnemyStrikeVibrates() {
        GameState.hp = GameState.getMaxHp(0);
        Play play = new Play();
        play.startFirstGate();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        Actor enemy = Game.actors[1];
        for (int i = 0; i < 300 && !shadowOf(vibrator).isVibrating(); i++) {
            // Puts the hero 60 pixels left of the enemy every frame. Actor positions are fixed
            // point, so >> 8 gives pixels.
            Stage.putHeroAt((enemy.x >> 8) - 60, enemy.y >> 8);
            GameState.hp = GameState.getMaxHp(0);
            play.frame();
        }
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aBossStrikeFlashesTheScreen() throws InterruptedException {
        GameState.hp = GameState.getMaxHp(0);
        Play play = new Play();
        play.startFirstGate();
        Stage.putHeroAt(2260, 380); // right of the boss, out of the other enemies' encounter range
        // Boss slot 5 is read only after the camera has brought the boss in.
        play.frames(40); // the camera brings the boss (slot 5) in
        Actor boss = Game.actors[5];
        assertTrue(boss.isBoss);
        boolean flashed = false;
        for (int i = 0; i < 400 && !flashed; i++) {
            Stage.putHeroAt((boss.x >> 8) + 110, boss.y >> 8); // in reach: it strikes once a second (MathUtil.hasElapsed)
            // The strike is timed by wall clock, so each pass sleeps 10 ms. 400 passes then span
            // at least four seconds, enough for several once-a-second strikes.
            Thread.sleep(10);
            GameState.hp = GameState.getMaxHp(0);
            play.frame();
            int floor = OverlayTest.pixel(630, 150);
            // Near-white means red and green above 0xB0 and blue above 0x90.
            flashed = (floor >> 16) > 0xB0 && (floor >> 8 & 0xFF) > 0xB0 && (floor & 0xFF) > 0x90; // the white flash
        }
        assertTrue(flashed);
    }
}
