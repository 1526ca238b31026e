/*
 * Shows engine message boxes as dialog activities and returns their results to engine threads by
 * polling. begin registers a request in an id-keyed map and posts the activity launch. The dialog
 * looks the request up with get, attaches itself with bind and answers with complete. poll waits
 * on the request's latch and removes the request once it has a result. A result of -1 means
 * pending and -2 means failed or cancelled; map access holds the class monitor.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Shows engine message boxes as dialog activities and hands their results back to the engine by polling.
final class EngineMessageBox {
	static final class Request {
		final long id;
		final String title;
		final String message;
		final int flags;
		final CountDownLatch ready = new CountDownLatch(1);
		/**
		 * Written under the lock but read in poll and in the posted launch check, hence volatile.
		 */
		volatile int result = -1;
		WeakReference<Activity> activity = new WeakReference<>(null);

		Request(long id, String title, String message, int flags) {
			this.id = id;
			this.title = title;
			this.message = message;
			this.flags = flags;
		}
	}

	private static final Handler main = new Handler(Looper.getMainLooper());
	private static final HashMap<Long, Request> requests = new HashMap<>();
	private static Context context;
	private static Class<? extends Activity> activityClass = EngineDialogActivity.class;
	private static long sequence;

	static synchronized void initialize(Context base, boolean original) {
		context = original ? base.getApplicationContext() : null;
	}

	static synchronized void initializeGame(Context base) {
		initialize(base, true);
		activityClass = EngineGameDialogActivity.class;
	}

	static long begin(String title, String message, int flags) {
		final Context target;
		final Request request;
		synchronized (EngineMessageBox.class) {
			// At most 16 requests may be pending; beyond that, or before initialization, begin
			// returns 0.
			if (context == null || requests.size() >= 16) return 0;
			target = context;
			request = new Request(++sequence, title, message, flags);
			requests.put(request.id, request);
			// The safe-mode prompt is answered with 7 (No) without showing a dialog.
			if (safeModeQuestion(message)) { request.result = 7; request.ready.countDown(); return request.id; }
		}
		main.post(() -> {
			synchronized (EngineMessageBox.class) {
				// Skips the launch if the request was already answered or cancelled.
				if (request.result != -1) return;
			}
			try {
				Intent dialog = new Intent(target, activityClass)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("request", request.id);
				target.startActivity(dialog);
			} catch (RuntimeException failure) {
				// A failed launch completes the request with -2.
				complete(request.id, -2);
			}
		});
		return request.id;
	}

	static boolean safeModeQuestion(String message) {
		// Newlines become spaces, so the phrase still matches when wrapped across lines.
		return message != null && message.replace('\n', ' ').contains("start in safe mode");
	}

	static synchronized Request get(long id) {
		return requests.get(id);
	}

	static synchronized void bind(long id, Activity activity) {
		Request request = requests.get(id);
		if (request != null) request.activity = new WeakReference<>(activity);
	}

	static synchronized void complete(long id, int result) {
		Request request = requests.get(id);
		// The first result wins, and later calls are ignored.
		if (request != null && request.result == -1) {
			request.result = result;
			request.ready.countDown();
		}
	}

	static int poll(long id, int milliseconds) {
		Request request = get(id);
		if (request == null) return -2;
		try {
			// The wait is clamped to 1..1000 ms.
			request.ready.await(Math.max(1, Math.min(1000, milliseconds)), TimeUnit.MILLISECONDS);
		} catch (InterruptedException interruption) {
			Thread.currentThread().interrupt();
			cancel(id);
			return -2;
		}
		int result = request.result;
		// The request is removed only once answered, so a poll that returned -1 can be repeated.
		if (result != -1) synchronized (EngineMessageBox.class) { requests.remove(id); }
		return result;
	}

	/**
	 * Removes the request, marks it -2 if still pending, and finishes any bound dialog on the main
	 * thread.
	 */
	static void cancel(long id) {
		final Request request;
		synchronized (EngineMessageBox.class) {
			request = requests.remove(id);
			if (request == null) return;
			if (request.result == -1) { request.result = -2; request.ready.countDown(); }
		}
		main.post(() -> {
			final Activity owner = request.activity.get();
			if (owner != null) owner.finish();
		});
	}
}
