/*
 * Drives the Demo activity frame by frame under Robolectric and saves chosen frames as PNG files.
 * System properties set the frame count, the taps, the key presses, the shot frames and the output
 * folder. Each loop pass sends this frame's touch and key events, runs the main looper for 50 ms
 * as one game step, and draws the content view. A shot frame is then written out. Taps go through
 * touch(), which maps game coordinates to view pixels.
 */
package com.wanfeng.kjysblzs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import game.ui.GameView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README): runs the Demo activity in Robolectric for -Dframes frames, taps
 * -Dtaps ("frame:x,y;..." in the game's 640x384 space, "frame+n:x,y" to hold n frames) through the
 * GameView as touch down at that frame and up at the next, presses -Dkeys ("frame:NAME;...", NAME of a
 * KeyEvent.KEYCODE_NAME) likewise,
 * and writes the screen at the -Dshots frames ("n,m,...") to target/screens/frame-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class StartRun {

    @Test
    public void run() throws Exception {
        // With no -Dframes the run lasts 40 frames, so by default the single shot is frame 39.
        int frames = Integer.getInteger("frames", 40);
        // The added separators leave empty tokens after splitting, and the length checks below
        // skip them, so an empty property sends no events.
        String taps = ";" + System.getProperty("taps", "") + ";";
        String keys = ";" + System.getProperty("keys", "") + ";";
        // The commas around every number make contains() match whole numbers only. With shots
        // "2,12", the string is ",2,12,", which holds ",12," but not ",1,", so frame 1 is not
        // saved.
        String shots = "," + System.getProperty("shots", String.valueOf(frames - 1)) + ",";
        File dir = new File(System.getProperty("shotDir", "target/screens"));
        // The mkdirs result is not checked, so an existing folder is reused.
        dir.mkdirs();

        // The host plays every sound as a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        // The first child of the content frame is the view the activity put on screen, and it
        // receives the touches and the draws.
        View view = ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        // The bitmap takes the view's laid-out size, which exists only after setup() has run the
        // activity through layout.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < frames; frame++) {
            // A tap is held for one frame, or n frames as "frame+n:x,y": down before this frame's
            // step, up before the step n frames later.
            for (String tap : taps.split(";")) {
                // "12:100,200" splits into [12, 100,200] and "12+5:100,200" into [12, 5, 100,200].
                // The coordinates are always the last part.
                String[] at = tap.split("[:+]");
                if (at.length > 1) {
                    int start = Integer.parseInt(at[0]);
                    // A plain tap ends one frame after it starts, so "12:..." goes down at 12 and
                    // up at 13. "12+5:..." goes up at 17.
                    int end = start + (at.length == 3 ? Integer.parseInt(at[1]) : 1);
                    String[] xy = at[at.length - 1].split(",");
                    if (frame == start || frame == end) {
                        // With "+0", start equals end, and only the down event is sent because the
                        // start test wins.
                        touch(view, frame == start ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                                Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    }
                }
            }
            for (String key : keys.split(";")) {
                String[] at = key.split(":");
                // Pass 0 sends down on the named frame and pass 1 sends up one frame later. The
                // frame is compared as text, so "07" never matches.
                for (int held = 0; at.length == 2 && held < 2; held++) {
                    if (at[0].equals(String.valueOf(frame - held))) {
                        demo.dispatchKeyEvent(new KeyEvent(held == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                                KeyEvent.keyCodeFromString("KEYCODE_" + at[1])));
                    }
                }
            }
            // Idling the main looper for 50 ms moves the Robolectric clock forward and runs
            // everything posted in that time. This is one game step.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            view.draw(new Canvas(screen));
            if (shots.contains("," + frame + ",")) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, "frame-" + frame + ".png"))) {
                    // The PNG is encoded at quality 100 from GameScreen.surface.a.
                    GameView.surface.a.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }

    /**
     * x and y are in the 640x384 game space and are scaled to the view's pixels. On a 1280-wide
     * view, x 320 becomes 320*1280/640 = 640.
     */
    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are both now, so every event starts a gesture of its own.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                x * view.getWidth() / 640f, y * view.getHeight() / 384f, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatch returns, because nothing keeps it.
        event.recycle();
    }
}
