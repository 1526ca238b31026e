/*
 * Restarts the game engine from a fresh process. It reads the old engine pid and checks that the
 * engine activity runs in a process separate from this one. If the pid is still listed under this
 * app's uid and the engine process name, it kills it. It then polls every 25 ms, for up to 3 s,
 * until that pid no longer maps to the engine process, and then launches EngineStartupActivity
 * with a restart flag and finishes. Any failure leaves a message on screen instead.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

// Kills the previous engine process and starts a new startup task once Android no longer lists it.
public final class EngineRestartActivity extends Activity {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextView status;
	private int oldPid;
	private String engineProcess;
	private long deadline;
	private boolean closed;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		status = new TextView(this);
		status.setPadding(32, 32, 32, 32);
		status.setText("Подготавливаем новый запуск игры…");
		setContentView(status);
		// -1 is used when the extra is missing, and that value is rejected below.
		oldPid = getIntent().getIntExtra("engine_pid", -1);
		try {
			ComponentName component = new ComponentName(this, EngineStartupActivity.class);
			engineProcess = getPackageManager().getActivityInfo(component, 0).processName;
			// Refuses a missing pid, this process's own pid, or an engine that shares this
			// activity's process, since killing it would end this activity too.
			if (oldPid <= 0 || oldPid == Process.myPid() || engineProcess.equals(getApplicationInfo().processName)) throw new IllegalStateException("Некорректный процесс движка");
			RunningAppProcessInfo old = oldProcess();
			if (old != null) {
				// The PID must still belong to the engine process of this app before it is killed.
				if (old.uid != Process.myUid() || !engineProcess.equals(old.processName)) throw new IllegalStateException("Процесс прежнего сеанса уже изменился");
				Process.killProcess(oldPid);
			}
			// Allows 3000 ms for the old process to disappear.
			deadline = SystemClock.uptimeMillis() + 3000;
			awaitExit();
		} catch (Exception failure) {
			status.setText("Не удалось перезапустить игру. Вернитесь в лаунчер и повторите запуск.");
			Log.w("MetroStartup", "Cannot restart completed engine", failure);
		}
	}

	private RunningAppProcessInfo oldProcess() {
		ActivityManager manager = getSystemService(ActivityManager.class);
		List<RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		// A missing process list is treated as an error, not as an exited process.
		if (processes == null) throw new IllegalStateException("Не удалось проверить процесс движка");
		for (RunningAppProcessInfo process : processes) if (process.pid == oldPid) return process;
		return null;
	}

	private void awaitExit() {
		if (closed) return;
		// Catches failures so a failing poll shows the message instead of throwing out of the main
		// looper.
		try { pollExit(); } catch (Exception failure) { status.setText("Не удалось перезапустить игру. Вернитесь в лаунчер и повторите запуск."); Log.w("MetroStartup", "Engine restart deferred", failure); }
	}

	private void pollExit() {
		RunningAppProcessInfo old = oldProcess();
		// The pid is treated as exited if it is gone or now belongs to another process name or
		// uid.
		if (old == null || old.uid != Process.myUid() || !engineProcess.equals(old.processName)) {
			Intent start = new Intent(this, EngineStartupActivity.class);
			start.putExtra("game_tree", getIntent().getStringExtra("game_tree"));
			// The new startup is flagged as a restart attempt and keeps the same game tree.
			start.putExtra("engine_restart_attempt", true);
			startActivity(start);
			finish();
			return;
		}
		// After the deadline, polling stops and the user must start again from the launcher.
		if (SystemClock.uptimeMillis() >= deadline) {
			status.setText("Прежний сеанс ещё завершается. Вернитесь в лаунчер и повторите запуск.");
			return;
		}
		// Polls every 25 ms, about 120 checks within the 3 s window.
		handler.postDelayed(this::awaitExit, 25);
	}

	@Override protected void onDestroy() {
		// The flag and the callback removal together stop any pending poll after destruction.
		closed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
