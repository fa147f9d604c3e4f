package android.api.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A stand-in for the engine's game view (android.api.a.d), GameView's base: an Android View that
 * on each draw lets the subclass draw a frame with a() and shows the back buffer it leaves in
 * c_2 stretched over the view; each touch goes to a(MotionEvent).
 */
public abstract class d extends View {
	/** The view's width and height, by which GameView scales touches to 640x384. */
	public static int a;
	public static int b_4;
	/** The back buffer to show, set by the subclass's a(). */
	protected Bitmap c_2;
	/** Camera and player position, written by GameView.syncCamera. */
	public static int d_2;
	public static int e;
	public static int f;
	public static int g;
	public static int h_2;

	public d(Context context) {
		super(context);
	}

	/** Draws one frame into the back buffer. */
	protected abstract void a();

	/** Handles one touch event. */
	protected abstract boolean a(MotionEvent event);

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		a = w;
		b_4 = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		a();
		canvas.drawBitmap(c_2, null, new Rect(0, 0, a, b_4), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return a(event);
	}
}
