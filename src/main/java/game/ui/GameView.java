/*
 * Connects the Android view to the game through static fields shared with GameScreen and
 * TouchControls. The constructor sets up a fixed 640x384 frame buffer. Rendering draws the game
 * and then the touch HUD into it. Touch events are rescaled to 640x384 and passed to
 * TouchControls.
 */
package game.ui;

import android.content.Context;
import android.view.MotionEvent;

import com.wanfeng.kjysblzs.Demo;

public final class GameView extends android.api.a.d {
	public static Context context;
	public static android.api.graphics.Image surface;
	public static int touchX;
	public static int touchY;

	public GameView(Context context) {
		super(context);
		GameView.context = context;
		surface = android.api.graphics.Image.a(640, 384);
		GameScreen.frameBuffer = surface.a();
		setFocusable(true);
		GameScreen.screenWidth = 640;
		GameScreen.screenHeight = 384;
		// The subtraction binds before the shift, so with the 640-wide screen this is (640 - 640)
		// >> 1 = 0; offsetY works out the same way.
		GameScreen.offsetX = GameScreen.screenWidth - 640 >> 1;
		GameScreen.offsetY = GameScreen.screenHeight - 384 >> 1;
	}

	public static void resetState() {
		Demo.controller.resetToStart();
	}

	// 摄像机跟随主角移动
	public static void syncCamera() {
		d_2 = GameScreen.cameraX;
		e = GameScreen.cameraY;
		h_2 = GameScreen.cameraZ;
		// >> 8 divides actor 0's position by 256 before the camera offset is subtracted, e.g.
		// 25600 becomes 100.
		f = (GameScreen.actors[0].x >> 8) - GameScreen.cameraOffsetX;
		g = (GameScreen.actors[0].y >> 8) - GameScreen.cameraOffsetY;
	}

	// canvas渲染
	@Override
	protected final void a() {
		Demo.controller.draw(GameScreen.frameBuffer);
		// The HUD is drawn after the game frame so it stays on top.
		TouchControls.drawHud(GameScreen.frameBuffer);
		c_2 = surface.a;
	}

	@Override
	protected final boolean a(MotionEvent e) {
		int action = e.getAction();
		int count = e.getPointerCount();
		// Modulo 5 folds ACTION_POINTER_DOWN (5) into ACTION_DOWN (0) and ACTION_POINTER_UP (6)
		// into ACTION_UP (1). ACTION_CANCEL (3) matches no case and only reaches updateAim.
		switch ((action & 0xFF) % 5) {
			case MotionEvent.ACTION_DOWN:
				float x, y;
				x = e.getX();
				y = e.getY();
				if (count > 1) {
					// Bits 8 to 15 of the action hold the index of the pointer that changed, so a
					// second finger's own position is used.
					int idx = (action & 0xff00) >>> 8;
					x = e.getX(idx);
					y = e.getY(idx);
				}
				x = x * 640.0f / a;
				y = y * 384.0f / b_4;
				touchX = (int) x;
				touchY = (int) y;
				TouchControls.handleTap((int) x, (int) y);
				break;

			case MotionEvent.ACTION_UP:
				x = e.getX();
				y = e.getY();
				if (count > 1) {
					int idx = (action & 0xff00) >>> 8;
					x = e.getX(idx);
					y = e.getY(idx);
				}
				x = x * 640.0f / a;
				y = y * 384.0f / b_4;
				touchX = 0;
				touchY = 0;
				TouchControls.handleRelease((int) x, (int) y);
				break;

			case MotionEvent.ACTION_MOVE:
				x = e.getX();
				y = e.getY();
				if (count == 2) {
					int idx = 1;
					x = e.getX(idx);
					y = e.getY(idx);
				}
				x = x * 640.0f / a;
				y = y * 384.0f / b_4;
				TouchControls.handleDrag((int) x, (int) y);
				break;
		}
		TouchControls.updateAim(e);
		return true;
	}
}
