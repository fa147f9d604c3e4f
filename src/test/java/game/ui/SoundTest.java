/*
 * Checks music through the MediaPlayer kept inside Game.musicPlayer, read by reflection, and sound
 * effects through Hub.plays counts. The first two tests set Game.optionOn to true first, because
 * it is a static that the sound-off test leaves false, and then go through the title, Help and the
 * first gate. The last test takes the SoundPool's load-complete listener from Robolectric's shadow
 * and calls it directly, to show that a sound requested before it loaded plays once its load
 * completes.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.amyou.bxjgwz.mmmod.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Music (SoundPlayer's MediaPlayer, looked at through Robolectric's ShadowMediaPlayer) and sound effects (Hub.plays). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class SoundTest {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only looks at the owner's own class and not its superclasses, so the
        // field must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The music playing now: its raw resource id, or 0 for none. */
    private static int music() throws Exception {
        MediaPlayer player = (MediaPlayer) field(Game.musicPlayer, "player");
        // A player that exists but is not playing counts as no music, the same as a null one.
        return player != null && player.isPlaying() ? Shadows.shadowOf(player).getSourceResId() : 0;
    }

    @Test
    public void titleMusicClicksAndGateMusic() throws Exception {
        Game.optionOn = true;
        Play play = new Play();
        assertEquals(R.raw.menu, music());

        play.tap(320, 180); // Help
        // Button clicks add up over the test: 1 after Help, 2 after HelpExit.
        assertEquals(1, Hub.plays("sound/button.ogg"));
        assertEquals(R.raw.menu, music());
        play.tap(560, 350); // HelpExit
        assertEquals(2, Hub.plays("sound/button.ogg"));

        play.startFirstGate();
        assertEquals(101, GameScreen.sceneId);
        assertEquals(R.raw.gate, music());
    }

    @Test
    public void withSoundOffNothingPlays() throws Exception {
        Game.optionOn = true;
        Play play = new Play();
        play.tap(320, 230); // Option: sound off
        assertFalse(Game.optionOn);
        assertEquals(0, music());
        // Clicks are counted before the gate starts; the same count afterwards shows that no
        // button sound played while sound was off.
        int clicks = Hub.plays("sound/button.ogg");

        play.startFirstGate(); // StartGame and the CG's button
        assertEquals(101, GameScreen.sceneId);
        assertEquals(clicks, Hub.plays("sound/button.ogg"));
        assertEquals(0, music());
    }

    /** A sound not preloaded plays once its load completes (the host never completes one by itself). */
    @Test
    public void aSoundPlaysOnceItsFirstLoadCompletes() throws Exception {
        new Play();
        Game.soundPool.play("sound/ok.ogg", false);
        // Nothing plays before the load completes.
        assertEquals(0, Hub.plays("sound/ok.ogg"));
        SoundPool pool = (SoundPool) field(Game.soundPool, "soundPool");
        SoundPool.OnLoadCompleteListener done =
                (SoundPool.OnLoadCompleteListener) field(Shadows.shadowOf(pool), "listener");
        // Status 0 is the success status of SoundPool's load-complete callback.
        done.onLoadComplete(pool, Game.soundPool.getSoundId("sound/ok.ogg"), 0);
        assertEquals(1, Hub.plays("sound/ok.ogg"));
    }
}
