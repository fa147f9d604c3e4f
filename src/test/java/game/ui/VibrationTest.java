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

/** An actor's frame asks the dialog screen for vibration, which reaches the phone's vibrator until its owner releases it. */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest {

    @Test
    public void theFirstRequesterOwnsTheVibrationUntilItReleases() {
        new Play();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        Game.view.startVibration(true, 3);
        assertTrue(shadowOf(vibrator).isVibrating());
        Game.view.release(5);
        assertTrue(shadowOf(vibrator).isVibrating());
        Game.view.release(3);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
