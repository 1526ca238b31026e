/*
 * Keeps at most one input session, for one engine window handle at a time, and links the engine's
 * window calls to an Android activity. begin creates the session and posts the activity launch to
 * the main thread. bind attaches the started activity, update records its surface and focus, and
 * poll lets an engine thread wait on the session's ready latch. Key, pointer and button calls are
 * filtered by focus and loading-video state before going to native code. Shared static state is
 * guarded by the class monitor, while waits on latches happen outside it. close and fail end the
 * session, drop held input and tell native code the source is gone.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Android activity session standing in for an engine window: owns the drawing surface
// and forwards input to the engine only while that surface is valid and focused.
final class EngineInputWindow {
	/**
	 * One per accepted begin call. ready is released when the surface is valid and focused, or on
	 * failure or close; closed is released once the activity has gone or nothing is bound.
	 */
	static final class Session {
		final long id;
		final int hwnd;
		final CountDownLatch ready = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		Surface surface;
		/**
		 * A weak reference, so the session does not keep a finished activity reachable; an empty
		 * reference means no activity is bound.
		 */
		WeakReference<EngineInputActivity> activity = new WeakReference<>(null);
		boolean failed, focused;
		Session(long id, int hwnd) { this.id = id; this.hwnd = hwnd; }
	}

	private static final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Bitmask per virtual key of the sources currently holding it. A key counts as down while any
	 * bit is set.
	 */
	private static final int[] held = new int[256];
	private static Context context;
	private static Class<? extends EngineInputActivity> activityClass = EngineInputActivity.class;
	private static Session session;
	private static long sequence;
	/**
	 * Counters only feed report.
	 */
	private static int windows, surfaces, keys, motions;
	private static int touchButtons, physicalButtons;
	private static int renderSurfaceRequests;
	private static boolean loadingVideo;
	private static boolean gamepadMissing;

	static long rumble() { return nativeRumble(); }
	static synchronized boolean gamepad(boolean connected, int buttons, int leftTrigger, int rightTrigger, int leftX, int leftY, int rightX, int rightY) {
		// Without the XInput bridge the gamepad falls back to keyboard/mouse input.
		if (gamepadMissing) return false;
		// An UnsatisfiedLinkError sets a sticky flag, so later calls return false at once without
		// calling native code again.
		try { nativeGamepad(connected, buttons, leftTrigger, rightTrigger, leftX, leftY, rightX, rightY); return true; } catch (UnsatisfiedLinkError missing) { gamepadMissing = true; Log.w("MetroInput", "XInput bridge missing, gamepad stays keyboard/mouse"); return false; }
	}
	private static native void nativeSource(boolean valid, boolean foreground);
	private static native void nativeKey(int key, boolean pressed, int time);
	private static native void nativePointer(int dx, int dy, int wheel, int buttons, int time);
	private static native void nativeGamepad(boolean connected, int buttons, int leftTrigger, int rightTrigger, int leftX, int leftY, int rightX, int rightY);
	static native boolean inputProbeReady();
	private static native long nativeRumble();

	/**
	 * Passing false clears the context, so begin then returns 0 and renderDisplay returns null.
	 */
	static synchronized void initialize(Context base, boolean original) { context = original ? base.getApplicationContext() : null; }

	/**
	 * Game mode picks the activity class from the device, model and SDK level.
	 */
	static synchronized void initializeGame(Context base) { initialize(base, true); activityClass = EngineGameInputActivity.forDevice(Build.DEVICE, Build.MODEL, Build.VERSION.SDK_INT); }

	// Opens one input activity per engine window; returns the session id, or 0 if none can be created.
	static long begin(int hwnd, int style) {
		final Session request;
		final Context target;
		synchronized (EngineInputWindow.class) {
			if (context == null || hwnd == 0) return 0;
			// Repeating begin for the same live window returns the existing id. A different
			// handle, or a failed session that has not been closed, gets 0.
			if (session != null) return session.hwnd == hwnd && !session.failed ? session.id : 0;
			target = context; request = new Session(++sequence, hwnd); session = request; ++windows;
		}
		main.post(() -> {
			synchronized (EngineInputWindow.class) {
				// Re-checked on the main thread, because close or fail may have ended this session
				// before the post runs.
				if (session != request || request.failed) return;
			}
			// A failed launch marks the session failed, so poll reports -2.
			try { target.startActivity(new Intent(target, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("session", request.id)); } catch (RuntimeException failure) { fail(request); }
		});
		return request.id;
	}

	/**
	 * Returns null when the id belongs to a closed, replaced or failed session.
	 */
	static Session bind(long id, EngineInputActivity activity) {
		synchronized (EngineInputWindow.class) {
			if (session == null || session.id != id || session.failed) return null;
			session.activity = new WeakReference<>(activity);
			return session;
		}
	}

	// Input is accepted only while the surface is valid and the activity has focus.
	static synchronized void update(Session request, EngineInputActivity activity, Surface target, boolean visible) {
		// Ignores late calls from a superseded session or from an activity that is no longer the
		// bound one.
		if (session != request || request.failed || request.activity.get() != activity) return;
		// Counts each change to a new non-null surface.
		if (target != request.surface && target != null) ++surfaces;
		request.surface = target;
		request.focused = visible;
		boolean valid = target != null && target.isValid();
		boolean accept = valid && visible;
		// Held bits are dropped without per-key releases; native code learns through nativeSource
		// that input is no longer accepted.
		if (!accept) { Arrays.fill(held, 0); touchButtons = 0; physicalButtons = 0; }
		nativeSource(valid, accept);
		// The latch opens only once. Later loss of focus does not re-arm it, so poll's final state
		// check decides the answer.
		if (valid && visible) request.ready.countDown();
	}

	/**
	 * Returns true only when the session ended here. If recreating is set, the session stays open
	 * for the next bind.
	 */
	static boolean unbind(Session request, EngineInputActivity activity, boolean recreating) {
		synchronized (EngineInputWindow.class) {
			if (request.activity.get() != activity) return false;
			// close already cleared the session and may be waiting on this latch.
			if (session != request) { request.closed.countDown(); return false; }
			// Calling the synchronized update inside the held monitor works because Java monitors
			// are reentrant.
			update(request, activity, null, false);
			request.activity.clear();
			if (recreating) return false;
			fail(request);
			return true;
		}
	}

	/**
	 * Wakes waiters on both latches. Native state and held input are reset only if this is still
	 * the current session.
	 */
	static synchronized void fail(Session request) {
		request.failed = true; request.ready.countDown(); request.closed.countDown();
		if (session == request) { nativeSource(false, false); Arrays.fill(held, 0); touchButtons = 0; physicalButtons = 0; }
	}

	/**
	 * Returns 1 when the surface is valid and focused, -1 while still waiting, and -2 for a stale
	 * id, failure or interrupt. The wait is clamped: 0 becomes 1 ms and 5000 becomes 1000 ms.
	 */
	static int poll(long id, int milliseconds) {
		final Session request;
		// Reads the session under the lock but waits outside it, so update and fail can run
		// meanwhile.
		synchronized (EngineInputWindow.class) { request = session; }
		if (request == null || request.id != id) return -2;
		try { request.ready.await(Math.max(1, Math.min(milliseconds, 1000)), TimeUnit.MILLISECONDS); }
		catch (InterruptedException interruption) { Thread.currentThread().interrupt(); return -2; }
		synchronized (EngineInputWindow.class) {
			return request.failed ? -2 : request.surface != null && request.surface.isValid() && request.focused ? 1 : -1;
		}
	}

	static void close() {
		final Session request;
		synchronized (EngineInputWindow.class) {
			request = session;
			if (request == null) return;
			// Clearing the session first turns later bind, update and input calls into no-ops.
			session = null; request.failed = true; request.ready.countDown(); nativeSource(false, false); Arrays.fill(held, 0); touchButtons = 0; physicalButtons = 0;
		}
		final Runnable finish = () -> {
			final Activity owner = request.activity.get();
			// With no bound activity, nothing will call unbind, so the latch is released here.
			if (owner != null) owner.finish(); else request.closed.countDown();
		};
		// On the main thread the finish runs directly. Posting it and then waiting would block the
		// thread that must run it.
		if (Looper.myLooper() == Looper.getMainLooper()) finish.run();
		else {
			main.post(finish);
			try { request.closed.await(2, TimeUnit.SECONDS); }
			catch (InterruptedException interruption) { Thread.currentThread().interrupt(); }
		}
	}

	/**
	 * sourceMask lets several sources hold one key, and native code sees only transitions.
	 * Example: mask 1 down gives 0→1 and sends a press; mask 2 down gives 1→3 with no event; mask
	 * 1 up gives 3→2 with no event; mask 2 up gives 2→0 and sends a release.
	 */
	static synchronized void key(int virtualKey, int sourceMask, boolean down) {
		if (virtualKey < 0 || virtualKey >= 256 || session == null || !session.focused) return;
		// Only presses are dropped during a loading video, so releases still clear held bits.
		if (loadingVideo && down) return;
		int before = held[virtualKey];
		held[virtualKey] = down ? before | sourceMask : before & ~sourceMask;
		if ((before == 0) != (held[virtualKey] == 0)) {
			nativeKey(virtualKey, held[virtualKey] != 0, (int) SystemClock.uptimeMillis());
			++keys;
		}
	}

	static synchronized void pointer(int x, int y, int wheel, int buttons) {
		if (session == null || !session.focused || loadingVideo) return;
		// Reported buttons replace the physical state; touch buttons are ORed in when sending.
		physicalButtons = buttons;
		nativePointer(x, y, wheel, physicalButtons | touchButtons, (int) SystemClock.uptimeMillis()); ++motions;
	}

	static synchronized void mouseButton(int button, boolean down) {
		if (session == null || !session.focused) return;
		// The button index selects a bit: button 0 is 1 and button 2 is 4. The state is updated
		// before the loading check so that check can reset it.
		touchButtons = down ? touchButtons | (1 << button) : touchButtons & ~(1 << button);
		if (loadingVideo) { touchButtons = 0; return; }
		nativePointer(0, 0, 0, physicalButtons | touchButtons, (int) SystemClock.uptimeMillis()); ++motions;
	}

	static synchronized void look(int dx, int dy) {
		if (session == null || !session.focused || loadingVideo) return;
		nativePointer(dx, dy, 0, physicalButtons | touchButtons, (int) SystemClock.uptimeMillis()); ++motions;
	}

	// While a loading video plays, held keys and buttons are released and new presses are ignored.
	static synchronized void loadingVideo(boolean loading) {
		// Repeated calls with the same value do nothing. Only entering loading releases input.
		if (loadingVideo == loading) return;
		loadingVideo = loading;
		if (loading && session != null) {
			int time = (int) SystemClock.uptimeMillis();
			// Sends one release for each held key, all with the same timestamp, then one pointer
			// event with no buttons.
			for (int key = 0; key < held.length; ++key) if (held[key] != 0) { held[key] = 0; nativeKey(key, false, time); ++keys; }
			touchButtons = 0;
			physicalButtons = 0;
			nativePointer(0, 0, 0, 0, time);
		}
	}

	static synchronized String report() {
		JSONObject result = new JSONObject();
		// Any JSON failure is swallowed and whatever was put so far is returned.
		// originalRendererConnected turns true once renderSurface has returned a surface.
		try { result.put("windows", windows).put("surfaceCreations", surfaces).put("keyTransitions", keys).put("pointerEvents", motions).put("closed", session == null).put("originalRendererConnected", renderSurfaceRequests > 0); }
		catch (Exception ignored) {}
		return result.toString();
	}

	static synchronized EngineInputActivity activity() {
		return session == null ? null : session.activity.get();
	}

	static boolean bringToFront() {
		EngineInputActivity owner = activity();
		if (owner == null || owner.isFinishing() || owner.isDestroyed()) return false;
		// REORDER_TO_FRONT with SINGLE_TOP brings the existing activity forward instead of
		// creating another.
		owner.startActivity(new Intent(owner, owner.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		return true;
	}

	// Surface for the renderer; hwnd 0 matches any window of the current session.
	static synchronized Surface renderSurface(int hwnd) {
		// Only a valid surface of a live session is returned, and only such returns are counted.
		Surface result = session != null && (hwnd == 0 || session.hwnd == hwnd) && !session.failed && session.surface != null && session.surface.isValid() ? session.surface : null;
		if (result != null) ++renderSurfaceRequests;
		return result;
	}

	// Returns physical width, height and refresh rate in millihertz.
	static int[] renderDisplay() {
		Context base;
		synchronized (EngineInputWindow.class) { base = context; }
		if (base == null) return null;
		WindowManager windowManager = (WindowManager) base.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) return null;
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		return new int[] { size.x, size.y, Math.round(display.getRefreshRate() * 1000f) };
	}

	// Applies fullscreen on the main thread and waits up to two seconds for the result.
	static int renderFullscreen(int hwnd, boolean fullscreen) {
		EngineInputActivity owner;
		synchronized (EngineInputWindow.class) {
			if (session == null || (hwnd != 0 && session.hwnd != hwnd) || session.failed) return 0;
			owner = session.activity.get();
		}
		if (owner == null) return 0;
		if (Looper.myLooper() == Looper.getMainLooper()) return owner.rendererFullscreen(fullscreen) ? 1 : 0;
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array carries the result out of the lambda, since lambdas cannot assign
		// locals.
		final int[] applied = { 0 };
		main.post(() -> { try { applied[0] = owner.rendererFullscreen(fullscreen) ? 1 : 0; } finally { done.countDown(); } });
		// After a timeout the posted change may still run later, but the engine has already been
		// told 0.
		try { return done.await(2, TimeUnit.SECONDS) ? applied[0] : 0; }
		catch (InterruptedException interruption) { Thread.currentThread().interrupt(); return 0; }
	}

	static void renderBackbuffer(int width, int height) {
		// Sizes outside 1 to 16384 are ignored; valid sizes are posted without waiting.
		if (width <= 0 || height <= 0 || width > 16384 || height > 16384) return;
		EngineInputActivity owner = activity();
		if (owner == null) return;
		main.post(() -> { if (!owner.isFinishing() && !owner.isDestroyed()) owner.rendererSize(width, height); });
	}

}
