/*
 * Runs the whole game in one activity. onCreate stores this activity in the statics that game code
 * reads, builds the GameView, and then builds the single GameScreen. A main-thread Handler runs
 * the frame loop from onResume to onPause. Android key events become Game's key bits, so game code
 * only ever sees bits. The statics must be set before new GameScreen(), because Game's constructor
 * reads Demo.context.
 */
package com.wanfeng.kjysblzs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import app.core.SmsSender;
import game.ui.Game;
import game.ui.GameScreen;
import game.ui.GameView;

/** The launcher activity: it starts the game and is the context that the game's code reaches. */
public class Demo extends Activity {
	/**
	 * Set in onCreate to this activity, as context and engine are; all three stay null until the
	 * first onCreate.
	 */
	public static Demo instance;
	public static Context context;
	/** The game: its frame loop, and the listener of finished story dialogs. */
	public static Game controller, listener;
	/** What UiButton's ExitYes shuts down: this activity. */
	public static Demo engine;

	private GameView gameView;
	/**
	 * Bound to the main looper, so each frame runs on the same thread as the key callbacks and
	 * drawing.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	// One frame every 50 ms: game logic, then a redraw, which GameView does through controller.draw.
	private final Runnable frame = new Runnable() {
		public void run() {
			controller.update();
			gameView.invalidate();
			// Reposted at the end of each run, so the chain keeps itself going until onPause
			// removes it; a frame takes 50 ms plus the time update needs.
			handler.postDelayed(this, 50);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		engine = this;
		SmsSender.initPurchase();
		gameView = new GameView(this);
		setContentView(gameView);
		// Built last: Game's constructor reads Demo.context and loads the save, the font and the
		// sprites, so the fields above must already be set.
		controller = listener = new GameScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One chain per resume; onPause removes it, so a pause followed by a resume never leaves
		// two chains running.
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(frame);
	}

	public void shutdown() {
		finish();
	}

	/** The in-game store (the shop actor's confirm). */
	public void openStore() {
		Game.openStore();
	}

	public void openUrl(String url) {
		// ACTION_VIEW lets Android choose the app for the URI; with no app for it, startActivity
		// throws ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// Android keys onto Game's key bits (the J2ME-style masks DialogScreen tests): DPAD up 1024,
	// down 2048, left 4096, right 8192, centre/ENTER 16384 (fire), MENU 32768 (left soft key),
	// BACK 65536 (right soft key), digits 0-9 bits 0-9, STAR 262144, POUND 524288.
	private static int keyBit(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: return 1024;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 2048;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 4096;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 8192;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: return 16384;
			case KeyEvent.KEYCODE_MENU: return 32768;
			case KeyEvent.KEYCODE_BACK: return 65536;
			case KeyEvent.KEYCODE_STAR: return 262144;
			case KeyEvent.KEYCODE_POUND: return 524288;
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Shift binds looser than minus: KEYCODE_5 gives 1 << 5 = 32, the bit Game reads as
			// key 5.
			return 1 << keyCode - KeyEvent.KEYCODE_0;
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int bit = keyBit(keyCode);
		if (bit == 0) {
			// Keys without a bit keep Android's default handling.
			return super.onKeyDown(keyCode, event);
		}
		Game.keyDown(bit);
		// BACK asks before quitting, as the title menu's Exit button does.
		if (keyCode == KeyEvent.KEYCODE_BACK && !Game.exitConfirm) {
			Game.handleExitKey();
		}
		// Returning true consumes the key, so BACK does not finish the activity by itself;
		// quitting goes through the exit confirm.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int bit = keyBit(keyCode);
		if (bit == 0) {
			return super.onKeyUp(keyCode, event);
		}
		Game.keyUp(bit);
		return true;
	}
}
