/*
 * Drives the paged view under Robolectric: pager lays out blank child pages, then each test sets a
 * page or feeds timed touches and steps the scroll by advancing the clock.
 */
package andoird.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The paged view: pages as wide as the view, a page set stays, a fast fling turns a page. */
@RunWith(RobolectricTestRunner.class)
public class AndroidViewTest {

    private static AndroidView pager(int pages) {
        AndroidView v = new AndroidView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < pages; i++) {
            v.addView(new View(RuntimeEnvironment.getApplication()));
        }
        // Both specs are EXACTLY, so the view is 600x400 whatever its children ask for, giving the
        // 600-pixel page width the first test checks.
        v.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        v.layout(0, 0, 600, 400);
        return v;
    }

    @Test
    public void aPageSetStaysAfterTheNextDrawAndPagesAreTheViewsWidth() {
        AndroidView v = pager(3);
        assertEquals(600, v.getChildAt(1).getMeasuredWidth());
        v.setCurrentPage(2);
        v.computeScroll();
        assertEquals(2, v.getCurrentPage());
    }

    /** A fast 60 px drag, under the snap distance, turns the page only as a fling. */
    @Test
    public void aFastFlingLeftTurnsToTheNextPage() {
        AndroidView v = pager(3);
        long t = SystemClock.uptimeMillis();
        float[] xs = {500, 490, 470, 450, 440};
        for (int i = 0; i < xs.length; i++) {
            // Down at x 500, then a move every 10 ms to 440; with the up at 430 after 50 ms, the
            // finger travels 70 px left, about 1400 px per second.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], 200, 0);
            v.onTouchEvent(e);
            e.recycle();
        }
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 430, 200, 0);
        v.onTouchEvent(up);
        up.recycle();
        // 200 steps of 20 ms call computeScroll across 4 seconds of clock time, so any running
        // scroll has ended before the page is read.
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            v.computeScroll();
        }
        assertEquals(1, v.getCurrentPage());
    }
}
