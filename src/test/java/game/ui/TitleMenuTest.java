package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wanfeng.kjysblzs.Demo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** The title menu's buttons, tapped through the GameView as a player does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class TitleMenuTest {
    private Demo demo;
    private View view;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        demo = Robolectric.buildActivity(Demo.class).setup().get();
        view = ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        frame();
    }

    private void frame() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Demo.controller.draw(GameScreen.frameBuffer);
    }

    /** Touch down and up at a point of the 640x384 game screen, then one frame. */
    private void tap(int x, int y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x * view.getWidth() / 640f, y * view.getHeight() / 384f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        frame();
    }

    @Test
    public void helpOpensAndReturns() {
        assertEquals(5, GameScreen.sceneState);
        tap(320, 180); // Help
        assertEquals(11, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("HelpExit"));
        assertNull(UiManager.findElement("StartGame"));
        tap(560, 350); // HelpExit
        assertEquals(5, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("StartGame"));
    }

    @Test
    public void optionFlipsSoundAndItsIndicator() {
        boolean before = GameScreen.optionOn;
        tap(320, 230); // Option
        assertEquals(!before, GameScreen.optionOn);
        tap(320, 230);
        assertEquals(before, GameScreen.optionOn);
    }

    @Test
    public void exitAsksAndNoStays() {
        tap(320, 330); // Exit
        assertTrue(GameScreen.exitConfirm);
        tap(395, 227); // ExitNo
        assertFalse(GameScreen.exitConfirm);
        assertNull(UiManager.findElement("ExitNo"));
        assertFalse(demo.isFinishing());
        tap(320, 330);
        tap(245, 227); // ExitYes
        assertTrue(demo.isFinishing());
    }

    @Test
    public void moreGameOpensTheLink() {
        tap(320, 280); // MoreGame
        Intent intent = org.robolectric.Shadows.shadowOf(demo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    public void startGameShowsTheIntroFirst() {
        GameLogic.introSeen[0] = false;
        tap(320, 130); // StartGame
        assertEquals(3, GameScreen.sceneState);
        assertNotNull(UiManager.findElement("CGbutton"));
    }
}
