/*
 * Looks up the system vibrator through Demo.context on every call, so both methods need
 * Demo.onCreate to have run first.
 */
package core;

import android.content.Context;

import com.wanfeng.kjysblzs.Demo;

/** The phone's vibrator: start() vibrates until stop(). Needs the VIBRATE permission. */
public final class Vibrator {

	private static android.os.Vibrator device() {
		return (android.os.Vibrator) Demo.context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void start() {
		// Pattern {0 ms off, 1000 ms on} repeated from index 0, until cancel.
		device().vibrate(new long[] {0, 1000}, 0);
	}

	public static void stop() {
		device().cancel();
	}
}
