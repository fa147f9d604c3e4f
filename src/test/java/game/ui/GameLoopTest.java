/*
 * Starts Demo and checks how key events reach the game loop and how its mode fields stay in step.
 * A key down sets a one-frame press mask, which is cleared after a controller update and draw,
 * while the held flag lasts until key up. A test writes one mode field and runs a controller
 * update, which copies it to the other names and keeps the previous mode in returnState.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.wanfeng.kjysblzs.Demo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {

    /** The title menu starts the menu music, which Robolectric's MediaPlayer must know. */
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * A KeyEvent with only an action and a code is enough for the key handlers tested here.
     */
    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    /** A DPAD press reaches DialogScreen's masks for one frame and the hold lasts until release; BACK asks before quitting. */
    @Test
    public void keysReachTheMasksAndBackAsksBeforeQuitting() {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        // The tests start from scene state 5, which the other tests reach through StartGame as the
        // title.
        assertEquals(5, GameScreen.sceneState);

        demo.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(Game.isKeyPressed(4112));
        assertFalse(Game.isKeyPressed(8256));
        // One update and one draw make a frame. After it the press mask is gone, but the hold set
        // by key down stays.
        Demo.controller.update();
        Demo.controller.draw(GameScreen.frameBuffer);
        assertFalse(Game.isKeyPressed(4112));
        assertTrue(Game.isLeftHeld());
        demo.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(Game.isLeftHeld());

        demo.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(Game.isKeyPressed(49184));

        // exitConfirm is static, so it is cleared first; otherwise a value left by another test
        // could pass this check.
        Game.exitConfirm = false;
        demo.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Game.isKeyPressed(65536));
        assertTrue(Game.exitConfirm);
        // The first BACK only asks, so the activity keeps running.
        assertFalse(demo.isFinishing());
    }

    /** A mode written under one name (as ScriptRunner and DialogScreen do) reaches every name, and the old one is kept to return to. */
    @Test
    public void aModeWrittenUnderOneNameReachesAllNames() {
        Robolectric.buildActivity(Demo.class).setup();
        // Only Game.mode is written here, so the three checks below show that the update copied
        // it.
        Game.mode = 16;
        Demo.controller.update();
        assertEquals(16, Game.state);
        assertEquals(16, GameScreen.gameMode);
        assertEquals(16, GameScreen.scene);
        // returnState keeps the mode from before the change, 5 from the title.
        assertEquals(5, Game.returnState);

        // Writing state in turn reaches mode and sceneState on the next update.
        Game.state = Game.returnState;
        Demo.controller.update();
        assertEquals(5, Game.mode);
        assertEquals(5, GameScreen.sceneState);
    }
}
