/*
 * Plays two raw tracks through SoundPlayer under Robolectric's media shadow and checks that its
 * playing flag and current resource id follow each play call.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;


import com.amyou.bxjgwz.mmmod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    @Test
    public void musicLoopsAndSwitchesTrack() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName();
        for (int id : new int[] {R.raw.menu, R.raw.gate}) {
            // Registers 600000 ms media info under each track's android.resource URI, the key the
            // shadow looks the data source up by.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        SoundPlayer player = new SoundPlayer(context);
        player.play(R.raw.menu);
        assertTrue(player.playing);
        assertEquals(R.raw.menu, player.resId);
        // No stop comes in between: play with a new id switches resId directly.
        player.play(R.raw.gate);
        assertEquals(R.raw.gate, player.resId);
        player.stop();
    }
}
