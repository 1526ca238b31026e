/*
 * Applies a two-bit power mask from the engine. apply rejects unknown bits, turns the
 * keep-screen-on flag and a partial wake lock on or off to match, and records the mask only after
 * every step succeeds. The screen flag is set on the input activity's window on the main thread,
 * with a bounded wait. close clears whichever of the two is active and resets the mask.
 */
package dev.metro2033.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Engine power requests: bit 0 holds a partial CPU wake lock, bit 1 keeps the screen on.
final class EnginePower {
	private static final int cpu = 1;
	private static final int display = 1 << 1;
	private static final int supported = display | cpu;

	private static Context context;
	private static PowerManager.WakeLock lock;
	private static int requirements;

	static void initialize(Context base) { context = base.getApplicationContext(); }

	// Sets keep-screen-on on the input activity's window; true only once the flag is verified.
	private static boolean display(boolean enabled) {
		final EngineInputActivity activity = EngineInputWindow.activity();
		// With no activity, disabling counts as done but enabling fails.
		if (activity == null) return !enabled;
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] verified = { false };
		final Runnable command = () -> {
			try {
				if (activity.isFinishing() || activity.isDestroyed()) return;
				if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Reads the flags back to confirm that enabling took effect.
				verified[0] = !enabled || (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
			} finally {
				done.countDown();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) command.run();
		else new Handler(Looper.getMainLooper()).post(command);
		try {
			// False on a two-second timeout, a finishing activity or an interrupt.
			return done.await(2, TimeUnit.SECONDS) && verified[0];
		} catch (InterruptedException interruption) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	static int apply(int requested) {
		// Example: 4 is rejected, and 3 asks for both the screen flag and the wake lock.
		if (context == null || (requested & ~supported) != 0) return 0;
		try {
			if ((requested & display) != 0 && !display(true)) return 0;
			// The flag is cleared only if a previous mask had set it.
			if ((requested & display) == 0 && (requirements & display) != 0 && !display(false)) return 0;
			if ((requested & cpu) != 0) {
				if (lock == null) {
					PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					if (power == null) return 0;
					lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "metro2033:original-engine");
					// Not reference-counted, so one release undoes any number of acquire calls.
					lock.setReferenceCounted(false);
				}
				if (!lock.isHeld()) lock.acquire();
				if (!lock.isHeld()) return 0;
			} else if (lock != null && lock.isHeld()) lock.release();
			// Recorded only here, so a failed call leaves the previous mask in place.
			requirements = requested;
			return 1;
		} catch (RuntimeException failure) {
			return 0;
		}
	}

	static void close() {
		if ((requirements & display) != 0) display(false);
		if (lock != null && lock.isHeld()) lock.release();
		requirements = 0;
	}

	static String report() {
		// Built by hand as a JSON string.
		return "{\"requirements\":" + requirements + ",\"cpuWakeLockHeld\":" + (lock != null && lock.isHeld()) + "}";
	}
}
