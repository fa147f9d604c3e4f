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

/** An enemy's strike frame asks for vibration, which reaches the phone's vibrator until the enemy is hit. */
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
            Stage.putHeroAt((enemy.x >> 8) - 60, enemy.y >> 8);
            GameState.hp = GameState.getMaxHp(0);
            play.frame();
        }
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
