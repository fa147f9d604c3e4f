/*
 * Starts the Demo activity under Robolectric and plays it as a player would. Touches are scaled
 * from the 640x384 game screen onto the real view. Each frame advances the main looper by 50 ms
 * and then draws the controller into GameScreen's frame buffer. The constructor clears static
 * state that earlier tests leave behind, builds the activity, and takes the content view's first
 * child as the touch target. tap sends a down and an up and then runs one frame, so its effects
 * can only be seen after that frame.
 */
package game.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.core.MathUtil;

import com.wanfeng.kjysblzs.Demo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** Runs the Demo activity from its start and drives it as a player does: touches on the GameView, frames of 50 ms. */
final class Play {
    final Demo demo;
    final View view;

    Play() {
        // Every MediaPlayer source reports a length of 600000 ms and no preparation delay, so
        // music can be prepared and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        MathUtil.hasElapsed(0); // the enemies' shared one-second attack timer (real time) outlives a test
        java.util.Arrays.fill(Game.pendingFlags, false); // so does a skill a failed test left running
        Game.scriptRunning = false; // and a story (the chief's starts as soon as scene 102 is entered)
        demo = Robolectric.buildActivity(Demo.class).setup().get();
        // The game's view is the first child of the content frame, and every touch is dispatched
        // to it.
        view = ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        frame();
    }

    void frame() {
        // Runs the main looper's tasks due within the next 50 ms and then draws once: one game
        // frame per call.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Demo.controller.draw(GameScreen.frameBuffer);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** One touch event at a point of the 640x384 game screen. */
    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The game's coordinates are scaled to the view's size; on a 1280x768 view, for example,
        // the point 320,40 becomes 640,80.
        MotionEvent e = MotionEvent.obtain(now, now, action, x * view.getWidth() / 640f, y * view.getHeight() / 384f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Touch down and up, then one frame. */
    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** From the title: StartGame, the intro CG's button, then frames until scene 101 plays. */
    void startFirstGate() {
        // introSeen false makes the intro CG show, so its button at 570,350 is there for the
        // second tap.
        GameLogic.introSeen[0] = false;
        GameScreen.messageOpen = false; // statics outlive a test; an open message would take the first tap
        tap(320, 130);
        tap(570, 350);
        frames(3);
    }
}
