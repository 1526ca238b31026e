/*
 * Shows a full-screen loading screen and runs the native engine once per process on a background
 * thread, then shows the result on the same screen. The static weak reference `active` links
 * instances: a later onCreate or onNewIntent brings a running session forward or hands a finished
 * one to EngineRestartActivity, and stopFromInput and hasActiveRun reach the owning instance
 * through it. runEngine sets environment variables from marker files, the saved resolution and
 * device memory, loads the library, opens the game archives, can append a shop patch, runs the
 * engine and parses its JSON-lines report into a result and a run report. Stop requests go through
 * a two-press confirmation and reach the engine through requestStop once the library is loaded.
 * When the owner is destroyed while finishing, it stops the engine and kills the process.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * At most one instance per process owns the engine; later instances only forward to it or hand
 * over to a restart.
 */
public final class EngineStartupActivity extends Activity {
	// Weak, so a finished activity can still be collected.
	private static WeakReference<EngineStartupActivity> active =
			new WeakReference<>(null);
	/**
	 * True from construction until runEngine's finally block. It is volatile because the engine
	 * thread writes it and the UI thread and other instances read it.
	 */
	private volatile boolean running = true;
	/**
	 * Set only after System.loadLibrary succeeds. Until then requestStop is never called, and once
	 * it is set a later onCreate in this process restarts instead of loading again.
	 */
	private volatile boolean loaded;
	/**
	 * Only the instance that starts the engine thread sets this; it gates the stop request and the
	 * process kill in onDestroy.
	 */
	private boolean ownsEngine;
	private volatile boolean stopRequested;
	/**
	 * Keeps the first reason only; later stop calls do not replace it.
	 */
	private volatile String stopReason = "";
	/**
	 * Uptime of the press that armed a stop; the next press must come within 3000 ms of it.
	 */
	private long stopArmedAt;
	private TextView status;
	private Button close;
	/**
	 * Captured at construction and used for the 1.5 s guard against early presses.
	 */
	private final long shownAt = SystemClock.uptimeMillis();
	/**
	 * Kept in a field so the descriptor whose raw number goes to the engine stays open for the
	 * whole run.
	 */
	private ParcelFileDescriptor shopPatch;
	/**
	 * Stays set after the run unless the engine report says every thread stopped.
	 */
	private GameArchiveSource retainedSource;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// A running session wins: the new instance only brings the engine window forward and
		// finishes itself.
		EngineStartupActivity current = active.get();
		if (current != null && current.running) {
			Log.i("MetroStartup", "Reusing active engine session");
			current.showSession();
			finish();
			return;
		}
		// A previous session already loaded the native engine in this process;
		// hand over to EngineRestartActivity unless this is already that attempt.
		if (current != null && current.loaded
				&& !getIntent().getBooleanExtra("engine_restart_attempt", false)) {
			// ownsEngine stays false here, so destroying this instance later neither stops the
			// engine nor kills the process.
			restartSession();
			return;
		}
		// Ownership and registration happen before the screen is built and the thread starts, so
		// stopFromInput can reach this instance as early as possible.
		ownsEngine = true;
		active = new WeakReference<>(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// From API 30 the window also draws into the display cutout.
		if (Build.VERSION.SDK_INT >= 30) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			getWindow().setAttributes(attrs);
		}
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.launcher_loading);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		root.addView(image, new FrameLayout.LayoutParams(-1, -1));
		View scrim = new View(this);
		// The gradient darkens toward the bottom edge, where the title, status text and button are
		// placed.
		scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { Color.TRANSPARENT, 0x30000000, 0xd0000000 }));
		root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

		// MetroStyle.dp returns a float, so each dp size is rounded to whole pixels. In the layout
		// params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
		int margin = Math.round(MetroStyle.dp(this, 28));
		TextView title = new TextView(this);
		title.setText("ЗАГРУЗКА");
		title.setTextSize(34);
		title.setLetterSpacing(.12f);
		MetroStyle.text(title, true);
		FrameLayout.LayoutParams titleLp =
				new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
		titleLp.leftMargin = margin;
		// The title sits 96 dp above the bottom edge, above the status text that uses the 28 dp
		// margin.
		titleLp.bottomMargin = Math.round(MetroStyle.dp(this, 96));
		root.addView(title, titleLp);

		status = new TextView(this);
		status.setTextSize(17);
		MetroStyle.text(status, false);
		status.setText("Запуск оригинального движка…\n"
				+ "Проверены меню, начало пролога и первое взаимодействие. "
				+ "Полное прохождение ещё в разработке.");
		FrameLayout.LayoutParams statusLp =
				new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.LEFT);
		statusLp.leftMargin = margin;
		// Keep the loading message clear of the close button.
		statusLp.rightMargin = Math.round(MetroStyle.dp(this, 230));
		statusLp.bottomMargin = margin;
		root.addView(status, statusLp);

		close = new Button(this);
		close.setText("Остановить");
		close.setTextSize(17);
		MetroStyle.button(close);
		// A press goes through userStop, so it needs confirmation like the back button.
		close.setOnClickListener(v -> stop());
		FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(Math.round(
				MetroStyle.dp(this, 170)), Math.round(MetroStyle.dp(this, 56)),
				Gravity.BOTTOM | Gravity.RIGHT);
		closeLp.rightMargin = margin;
		closeLp.bottomMargin = margin;
		root.addView(close, closeLp);
		setContentView(root);
		// Immersive sticky mode hides both system bars and lets a swipe show them only for a short
		// time.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		// runEngine blocks for the whole engine run, so it cannot run on the UI thread.
		new Thread(this::runEngine, "metro-native-engine").start();
	}

	// Reopening while a session runs brings the engine window forward; a finished
	// session is handed over to a restart instead.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// restartSession reads game_tree through getIntent, so the new intent must replace the old
		// one first.
		setIntent(intent);
		if (!running) {
			restartSession();
			return;
		}
		Log.i("MetroStartup", "Returning to existing engine session");
		showSession();
	}

	private void showSession() {
		// Does nothing after the run ends or while a stop is pending.
		if (!running || stopRequested) {
			return;
		}
		EngineInputWindow.bringToFront();
	}

	private void stop() {
		userStop("кнопка «Остановить»");
	}

	// Stopping takes a second press within three seconds and is ignored during
	// the first 1.5 seconds after the screen appears.
	private void userStop(String why) {
		// After the run has ended, the same button and the back key just close the screen.
		if (!running) {
			finish();
			return;
		}
		if (stopRequested) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		// Example: shown at 10000, a press at 11200 is ignored; a press at 12000 arms stopArmedAt
		// and shows the toast; a second press at 14500 is 2500 ms later and confirms; a press at
		// 15500 instead would be 3500 ms later and would arm again.
		if (now - shownAt < 1500) {
			return;
		}
		if (now - stopArmedAt > 3000) {
			stopArmedAt = now;
			Toast.makeText(this, "Нажмите ещё раз, чтобы прервать запуск игры",
					Toast.LENGTH_SHORT).show();
			return;
		}
		stop(why + " (подтверждено)");
	}

	/**
	 * Stops without confirmation. Before the library is loaded only the flag is set, and runEngine
	 * checks it after loading and ends without entering the engine.
	 */
	private void stop(String why) {
		if (!running) {
			finish();
			return;
		}
		if (stopReason.isEmpty()) {
			stopReason = why;
		}
		stopRequested = true;
		status.setText("Завершение…");
		close.setEnabled(false);
		// requestStop is native, so it is only called once the library that provides it is loaded.
		if (loaded) {
			requestStop();
		}
	}

	/**
	 * Default reason for stops that come from the input window.
	 */
	static boolean stopFromInput() {
		return stopFromInput("кнопка «Остановить тест»");
	}

	/**
	 * Returns false when no instance is registered. Unlike the button it skips the two-press
	 * confirmation.
	 */
	static boolean stopFromInput(String why) {
		EngineStartupActivity current = active.get();
		if (current == null) {
			return false;
		}
		current.stop(why);
		return true;
	}

	static boolean hasActiveRun() {
		EngineStartupActivity current = active.get();
		return current != null && current.running;
	}

	@Override
	public void onBackPressed() {
		userStop("кнопка «Назад»");
	}

	/**
	 * Returns -1 when the native counter cannot be called, and RunFrames.count receives that
	 * value.
	 */
	private static long readPresentedFrames() {
		try {
			return presentedFrames();
		} catch (UnsatisfiedLinkError ignored) {
			// No native frame counter available.
			return -1;
		}
	}

	/**
	 * Runs on the engine thread. It prepares the environment, loads the library, runs the engine
	 * until it returns, and leaves running false in every case.
	 */
	private void runEngine() {
		String result = "";
		// Set on every path that ends with a result for the screen.
		boolean showResult = false;
		try {
			EngineDevLog.start(this);
			// Each KEY=value line of engine-env becomes an environment variable for
			// the engine.
			java.io.File engineEnv = new java.io.File(getFilesDir(), "engine-env");
			// Example: the line "METRO_X = 1" sets METRO_X to "1" and replaces any existing value.
			// Lines without '=', starting with '=' or with a lowercase name get an empty or
			// unmatched name and are skipped, and trim also drops a trailing '\r'.
			if (engineEnv.isFile())
				for (String line : new String(java.nio.file.Files.readAllBytes(
						engineEnv.toPath()), StandardCharsets.UTF_8).split("\n")) {
					int eq = line.indexOf('=');
					String name = eq > 0 ? line.substring(0, eq).trim() : "";
					if (!name.matches("[A-Z][A-Z0-9_]*")) continue;
					Os.setenv(name, line.substring(eq + 1).trim(), true);
					Log.i("MetroStartup", "engine-env " + name);
				}
			// Pass the resolution saved in the game's user.cfg on to the renderer.
			try {
				int w = 0, h = 0;
				java.io.File user = new java.io.File(getFilesDir(),
						"recompiled/guest-files/users/metro/appdata/local/4a games/metro 2033/user.cfg");
				if (user.isFile()) for (String line : new String(java.nio.file.Files.readAllBytes(
						user.toPath()), StandardCharsets.UTF_8).split("\n")) {
					// Example: "r_res_hor 1280.000" gives w = 1280 through the float cast. A value
					// that does not parse throws into the catch below and leaves the mode unset.
					String[] t = line.trim().split("\\s+");
					if (t.length == 2 && t[0].equals("r_res_hor")) w = (int) Float.parseFloat(t[1]);
					if (t.length == 2 && t[0].equals("r_res_vert")) h = (int) Float.parseFloat(t[1]);
				}
				// Both sizes must be at least 320×180; otherwise no render mode is passed on.
				if (w >= 320 && h >= 180) {
					Os.setenv("METRO_RENDER_MODE", w + "x" + h, true);
					Log.i("MetroStartup", "render mode " + w + "x" + h);
				}
			} catch (Exception e) {
				Log.w("MetroStartup", "render mode not read", e);
			}
			// The etc2-probe marker is armed for each attempt. If the previous :engine
			// process died of a native crash within two minutes of arming it, BC ETC2
			// transcoding is switched off for good.
			java.io.File etc2Probe = new java.io.File(getFilesDir(), "etc2-probe");
			java.io.File etc2Off = new java.io.File(getFilesDir(), "etc2-off");
			if (etc2Probe.isFile()) {
				boolean crashed = false;
				// Below API 30 no exit history is read, so crashed stays false and the marker is
				// just removed.
				if (android.os.Build.VERSION.SDK_INT >= 30) {
					try {
						java.util.List<android.app.ApplicationExitInfo> exits =
								getSystemService(android.app.ActivityManager.class)
										.getHistoricalProcessExitReasons(getPackageName(), 0, 8);
						// The first :engine exit at or after the marker's time decides. Example: a
						// native crash 30 s after arming counts, but one 150 s after arming does
						// not.
						for (android.app.ApplicationExitInfo info : exits)
							if (String.valueOf(info.getProcessName()).contains(":engine")
									&& info.getTimestamp() >= etc2Probe.lastModified()) {
								crashed = info.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
										&& info.getTimestamp() - etc2Probe.lastModified() < 120000L;
								break;
							}
					} catch (RuntimeException ignored) {
						crashed = false;
					}
				}
				// The old marker is always removed here. A new one is created below only while
				// etc2-off is absent, so after the switch-off this check never runs again.
				etc2Probe.delete();
				if (crashed) {
					try {
						etc2Off.createNewFile();
					} catch (java.io.IOException ignored) {
					}
					Log.w("MetroStartup", "Previous engine run crashed: BC ETC2 transcode disabled");
				}
			}
			if (etc2Off.isFile()) {
				// Overwrite is true, so the switch-off replaces any METRO_BC_ETC2 value set from
				// engine-env.
				Os.setenv("METRO_BC_ETC2", "0", true);
			} else {
				try {
					etc2Probe.createNewFile();
				} catch (java.io.IOException ignored) {
				}
			}
			// Install the bundled DXVK state cache once, if the build ships one.
			int seedRes = getResources().getIdentifier("metro_seed_cache", "raw", getPackageName());
			java.io.File stateDir = new java.io.File(getFilesDir(), "recompiled/guest-files/dxvk-state");
			java.io.File seedFile = new java.io.File(stateDir, "metro-seed.dxvk-cache");
			// getIdentifier returns 0 when no such raw resource exists. The copy runs only while
			// the seed file is missing.
			if (seedRes != 0 && !seedFile.isFile() && (stateDir.isDirectory() || stateDir.mkdirs())) {
				try (java.io.InputStream in = getResources().openRawResource(seedRes)) {
					java.nio.file.Files.copy(in, seedFile.toPath());
					Log.i("MetroStartup", "Shader cache seed installed");
				} catch (Exception e) {
					// A failed copy removes the partial file, so the next launch tries again.
					seedFile.delete();
				}
			}
			// Constrained devices get 32 MiB memory chunks unless already configured;
			// devices with at least 10 GiB of RAM and no memory pressure skip BC ETC2
			// transcoding.
			ActivityManager manager = getSystemService(ActivityManager.class);
			if (manager != null) {
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				manager.getMemoryInfo(memory);
				String device = Build.MODEL;
				// Example: an 8 GiB device is constrained and a 16 GiB one is not, unless it is
				// low-RAM, under pressure, one of the three listed models, or had a recent memory
				// kill.
				boolean constrained = manager.isLowRamDevice() || memory.lowMemory
						|| memory.totalMem <= 12L * 1024 * 1024 * 1024
						|| "22071212AG".equalsIgnoreCase(device)
						|| "moto g35 5G".equalsIgnoreCase(device)
						|| "buzz Neo 5G".equalsIgnoreCase(device)
						|| EngineDevLog.recentEngineMemoryKill();
				// Overwrite is false, so a chunk size already set, for example from engine-env, is
				// kept.
				if (constrained)
					Os.setenv("METRO_MEMORY_CHUNK_MIB", "32", false);
				// Example: exactly 12 GiB counts as constrained, since the test is at most 12 GiB,
				// and also turns transcoding off, since it is at least 10 GiB. Overwrite is false,
				// so an earlier METRO_BC_ETC2 value stays.
				if (memory.totalMem >= 10L * 1024 * 1024 * 1024 && !memory.lowMemory
						&& !manager.isLowRamDevice()
						&& !EngineDevLog.recentEngineMemoryKill()) {
					Os.setenv("METRO_BC_ETC2", "0", false);
					Log.i("MetroStartup", "BC ETC2 transcode off: "
							+ (memory.totalMem >> 20) + " MiB RAM");
				}
			}
			// Marker files in the app's files directory switch on optional renderer
			// diagnostics and workarounds.
			if (new java.io.File(getFilesDir(), "vulkan-shader-diagnostics").isFile()) {
				java.io.File diagnostics = new java.io.File(getFilesDir(), "recompiled/shader-diagnostics");
				// A directory that cannot be created ends the run through the Throwable catch as a
				// fatal report.
				if (!diagnostics.isDirectory() && !diagnostics.mkdirs())
					throw new IllegalStateException("Shader diagnostic directory unavailable");
				Os.setenv("DXVK_SHADER_DUMP_PATH", diagnostics.getAbsolutePath(), true);
			}
			// Each marker file sets one variable. All of them are set before the library is loaded
			// and the engine starts.
			if (new java.io.File(getFilesDir(), "vulkan-validation").isFile())
				Os.setenv("METRO_VULKAN_VALIDATION", "1", true);
			if (new java.io.File(getFilesDir(), "vulkan-sync-validation").isFile())
				Os.setenv("METRO_VULKAN_SYNC_VALIDATION", "1", true);
			if (new java.io.File(getFilesDir(), "precise-renderpass-barriers").isFile())
				Os.setenv("METRO_PRECISE_RENDERPASS_BARRIERS", "1", true);
			if (new java.io.File(getFilesDir(), "early-query-reset").isFile())
				Os.setenv("METRO_EARLY_QUERY_RESET", "1", true);
			if (new java.io.File(getFilesDir(), "batch-query-results").isFile())
				Os.setenv("METRO_BATCH_QUERY_RESULTS", "1", true);
			if (new java.io.File(getFilesDir(), "descriptor-content-cache").isFile())
				Os.setenv("METRO_DESCRIPTOR_CONTENT_CACHE", "1", true);
			if (new java.io.File(getFilesDir(), "batch-descriptor-allocations").isFile())
				Os.setenv("METRO_BATCH_DESCRIPTOR_ALLOCATIONS", "1", true);
			if (new java.io.File(getFilesDir(), "associative-descriptor-cache").isFile())
				Os.setenv("METRO_ASSOCIATIVE_DESCRIPTOR_CACHE", "1", true);
			if (new java.io.File(getFilesDir(), "vulkan11-compatibility").isFile())
				Os.setenv("METRO_VULKAN_MAX_API", "1.1", true);
			if (new java.io.File(getFilesDir(), "register-trail-diagnostics").isFile())
				Os.setenv("METRO_REGISTER_TRAIL", "1", true);
			if (new java.io.File(getFilesDir(), "d3d-frame-diagnostics").isFile())
				Os.setenv("METRO_D3D_FRAME_DIAGNOSTICS", "1", true);
			Log.i("MetroStartup", "Loading native engine");
			// A load failure goes to the Throwable catch; loaded stays false, so finally skips
			// EngineInputWindow.close.
			System.loadLibrary("metro_recompiled");
			loaded = true;
			Log.i("MetroStartup", "Native engine loaded");
			// When the entry deadline cannot be set, hand the session over to a
			// restart; a restart attempt that fails again is reported as fatal.
			if (!setEntryDeadline(0)) {
				if (getIntent().getBooleanExtra("engine_restart_attempt", false))
					throw new IllegalStateException("Не удалось настроить игровую сессию");
				// Returns with showResult still false, so the screen shows no result; finally
				// still clears running.
				runOnUiThread(this::restartSession);
				return;
			}
			// A stop pressed during loading ends here, before the engine is entered.
			if (stopRequested) {
				result = "Тест остановлен.";
				showResult = true;
				return;
			}
			// These are set up before the engine runs and closed again after it returns and in
			// finally.
			EnginePower.initialize(this);
			EngineMessageBox.initializeGame(this);
			EngineInputWindow.initializeGame(this);
			Log.i("MetroStartup", "Android input initialized");
			// An intent extra wins over the folder saved in preferences.
			String gameTree = getIntent().getStringExtra("game_tree");
			if (gameTree == null)
				gameTree = getSharedPreferences("MainActivity", MODE_PRIVATE)
						.getString("native_tree", null);
			// Without a chosen game folder only the bridge source described by
			// research-source.json can be used.
			if (gameTree == null && !new java.io.File(getFilesDir(),
					"research-source.json").isFile())
				throw new OriginalArchiveSizes.GameDataError("Папка с игрой не выбрана. "
						+ "Вернитесь в лаунчер и укажите папку Metro 2033.");
			retainedSource = gameTree == null
					? GameArchiveSource.openUnindexedBridge(this)
					: GameArchiveSource.openUnindexedLocal(this, Uri.parse(gameTree));
			// files, fds, rawSizes and rawModified are index-aligned: entry i of each describes
			// the same archive.
			String[] files = retainedSource.rawFileNames();
			Log.i("MetroStartup", "Resource source opened: "
					+ (gameTree == null ? "bridge" : "local") + ", files=" + files.length);
			java.io.File recompiledDir = new java.io.File(getFilesDir(), "recompiled");
			java.io.File launchDir = NativeEngineBootstrap.prepare(this);
			int[] fds = retainedSource.rawFileDescriptors(files);
			Log.i("MetroStartup", "Resource descriptors ready; entering original engine");
			long[] rawSizes = retainedSource.rawFileSizes(files);
			long[] rawModified = retainedSource.rawFileModifiedTimes(files);

			// With a local game folder, a generated shop patch is mounted as one more
			// archive file.
			if (gameTree != null) {
				// A patch needs a name from MetroShopPatch, a content.vfi among the archives, and
				// no no-templates marker in the shop directory.
				java.util.Set<String> have = new java.util.HashSet<>(java.util.Arrays.asList(files));
				String patchName = MetroShopPatch.name(have);
				int vfi = java.util.Arrays.asList(files).indexOf("content.vfi");
				if (patchName != null && vfi >= 0
						&& !new java.io.File(MetroShopApi.dir(this), "no-templates").exists()) {
					// Status updates are posted to the UI thread and skipped if the screen is
					// already destroyed.
					runOnUiThread(() -> {
						if (!isDestroyed())
							status.setText("Готовлю магазин: образцы предметов для уровней…");
					});
					android.net.Uri archive = android.net.Uri.parse(gameTree);
					long vfiSize = rawSizes[vfi];
					long vfiModified = rawModified[vfi];
					java.util.Set<Integer> wanted = MetroShopPatch.wantedWeapons(this);
					java.io.File patch = MetroShopPatch.ensure(this, archive, have,
							vfiSize, vfiModified, wanted);
					// When ensure returns null the four arrays stay unchanged. Example: with 40
					// archives the patch takes index 40 in all four arrays, which then hold 41
					// entries.
					if (patch != null) {
						shopPatch = android.os.ParcelFileDescriptor.open(patch,
								android.os.ParcelFileDescriptor.MODE_READ_ONLY);
						int n = files.length;
						files = java.util.Arrays.copyOf(files, n + 1);
						files[n] = patchName;
						fds = java.util.Arrays.copyOf(fds, n + 1);
						fds[n] = shopPatch.getFd();
						rawSizes = java.util.Arrays.copyOf(rawSizes, n + 1);
						rawSizes[n] = patch.length();
						rawModified = java.util.Arrays.copyOf(rawModified, n + 1);
						rawModified[n] = patch.lastModified();
						Log.i("MetroStartup", "Shop patch mounted as " + patchName);
					}
					runOnUiThread(() -> {
						if (!isDestroyed())
							status.setText("Запуск оригинального движка…");
					});
				}
			}
			MetroShopDelivery.start(this);
			// The second library is loaded right before the engine run, after all setup above.
			System.loadLibrary("dxvk_d3d9");
			// The counter is read before and after the run; RunFrames.count combines both reads
			// with the guest frame count.
			long framesBefore = readPresentedFrames();
			String engineResult = RecompiledSmoke.runNativeWithFiles(
					launchDir.getAbsolutePath(), files, fds, rawSizes, rawModified);
			long framesAfter = readPresentedFrames();
			// A null result counts as a fatal failure.
			if (engineResult == null) throw new IllegalStateException("Нет результата запуска движка");
			// The report is one JSON object per line, so extra lines are appended with a trailing
			// newline.
			engineResult += "{\"rawArchiveSource\":" + retainedSource.report() + "}\n";
			// The archive source is released only once every engine thread has stopped.
			if (engineResult.contains("\"allStopped\":true")) {
				// Otherwise the source stays referenced in retainedSource after the run.
				retainedSource.close();
				retainedSource = null;
			}
			EnginePower.close();
			EngineInputWindow.close();
			engineResult += "{\"androidInputWindow\":" + EngineInputWindow.report() + "}\n";
			// launcher-entry.jsonl is overwritten on each run, while engine-results.jsonl is
			// appended through EngineDevLog.
			java.nio.file.Files.write(new java.io.File(recompiledDir, "launcher-entry.jsonl").toPath(),
					engineResult.getBytes(StandardCharsets.UTF_8));
			EngineDevLog.append("engine-results.jsonl", engineResult);
			// Read fault codes, timings and the guest frame count from the report lines.
			int fault = -1, workerFault = 0;
			// Defaults apply when no row sets them: fault -1 means no entry probe row, workerFault
			// 0 means no worker failure, and the deadline is 180 s.
			long guestFrames = -1;
			long entryMillis = 0;
			long entryDeadline = 180;
			StringBuilder evidence = new StringBuilder();
			// Lines that are not JSON objects are skipped. A later matching row overrides values
			// from an earlier one, and each evidence line is cut to 4096 characters.
			for (String line : engineResult.split("\n")) try {
				org.json.JSONObject row = new org.json.JSONObject(line);
				if (row.optBoolean("workerFailure") || row.optBoolean("entryProbe"))
					evidence.append(line, 0, Math.min(line.length(), 4096)).append('\n');
				if (row.optBoolean("nativeD3D9"))
					guestFrames = row.optLong("presents", -1);
				if (row.optBoolean("workerFailure")) workerFault = row.optInt("fault");
				if (row.optBoolean("entryProbe")) {
					fault = row.optInt("fault", -1);
					entryMillis = row.optLong("entryElapsedMilliseconds");
					entryDeadline = row.optLong("diagnosticDeadlineSeconds", 180);
				}
			} catch (org.json.JSONException ignored) {
			}
			// Entry fault 1037 reached at the diagnostic deadline counts as a run that
			// lasted its full time.
			boolean reachedDeadline = entryDeadline > 0
					&& fault == 1037 && workerFault == 0
					&& entryMillis >= entryDeadline * 1000 - 1000;
			// Example: with a 180 s deadline, fault 1037 counts as reaching the deadline from
			// entryMillis 179000; a deadline of 0 never counts.
			long frames = RunFrames.count(framesBefore, framesAfter, guestFrames);
			// A worker fault takes precedence over the entry fault, both for the message and for
			// the report.
			int shown = workerFault != 0 ? workerFault : fault;
			// A worker fault never counts as launched; otherwise a user stop, the deadline, or
			// code 1037 or 0 counts.
			boolean launched = workerFault == 0 && (this.stopRequested
					|| reachedDeadline || shown == 1037 || shown == 0);
			String fate = RunFrames.kind(frames, launched);
			boolean finishedByUser = this.stopRequested;
			// frames at or below 0 includes -1, so a stop with no frame measurement is also marked
			// unconfirmed.
			boolean cancelledBeforeFrames = finishedByUser && workerFault == 0
					&& fault == 1037 && frames <= 0;
			if (cancelledBeforeFrames) fate = "unconfirmed";
			String frameText = frames < 0 ? "Замер кадров недоступен"
					: "Кадров: " + frames;
			// The first matching case wins: user stop, then deadline, then the stop code; the
			// frame line follows.
			result = (this.stopRequested ? "Тест остановлен."
					: reachedDeadline ? "Тест завершён."
					: "Запуск остановился: " + shown)
					+ "\n" + frameText;
			// Code 1061 replaces the whole text, including the frame line.
			if (shown == 1061) result = "Игра не смогла открыть ресурс из архива. Проверьте, "
					+ "что все архивы и content.vfi скопированы из одной установки.";
			String detail = (cancelledBeforeFrames ? "Остановлено пользователем · " : "")
					+ frameText + " · код " + shown
					+ (this.stopRequested && !stopReason.isEmpty() ? " · " + stopReason : "");
			// Integer division reports the entry time in whole seconds.
			MetroReports.run(this, fate, shown, frames,
					entryMillis / 1000, detail, evidence.toString());
			showResult = true;
		} catch (OriginalArchiveSizes.GameDataError error) {
			// This catch must stay above the Throwable catch, which would otherwise take these
			// errors; it is reported as no_menu without a trace.
			result = error.getMessage();
			MetroReports.run(this, "no_menu", -1, -1, 0, result, "");
			showResult = true;
		} catch (Throwable error) {
			// This also catches linkage errors from loading the libraries and records the stack
			// trace in both reports.
			result = "Не удалось завершить запуск: " + error.getMessage();
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			MetroReports.run(this, "fatal", -1, -1, 0, result, trace.toString());
			EngineDevLog.append("engine-results.jsonl",
					"{\"startupFailure\":" + JSONObject.quote(trace.toString()) + "}\n");
			showResult = true;
		} finally {
			// The marker is deleted on every normal exit, so only a process that dies during the
			// run leaves it for the next launch to check.
			new java.io.File(getFilesDir(), "etc2-probe").delete();
			EnginePower.close();
			if (loaded) {
				EngineInputWindow.close();
			}
			// Cleared before the result is posted, so the next press of the button finishes the
			// screen instead of asking to stop.
			running = false;
			if (showResult) {
				String finalResult = result;
				runOnUiThread(() -> {
					if (!isDestroyed()) {
						status.setText(finalResult);
						close.setText("Вернуться в лаунчер");
						close.setEnabled(true);
					}
				});
			}
		}
	}

	// Hands the session over to EngineRestartActivity together with this process id.
	private void restartSession() {
		// This instance is not finished here; EngineRestartActivity takes over from it.
		Intent intent = new Intent(this, EngineRestartActivity.class);
		intent.putExtra("engine_pid", Process.myPid());
		// game_tree may be null, in which case the restarted run falls back to the saved folder.
		intent.putExtra("game_tree",
				getIntent().getStringExtra("game_tree"));
		startActivity(intent);
	}

	/**
	 * Called only through readPresentedFrames, which handles a missing native method.
	 */
	private static native long presentedFrames();
	private static native boolean setEntryDeadline(int seconds);

	/**
	 * Called only after loaded is set, from stop and from onDestroy.
	 */
	private static native void requestStop();

	@Override
	protected void onDestroy() {
		boolean changingConfiguration = isChangingConfigurations();
		boolean finishing = isFinishing();
		Log.i("MetroStartup", "Startup UI destroyed: finishing=" + finishing
				+ " changing=" + changingConfiguration
				+ " owner=" + ownsEngine + " running=" + running + " loaded=" + loaded);
		// A configuration change, or a destroy by the system, leaves the reference set, so the
		// recreated instance finds the session in onCreate: a running one is brought forward and
		// closes the new instance, a finished one is handed over to a restart.
		if (active.get() == this && finishing) active.clear();
		// Only the finishing owner asks a running engine to stop; a recreated
		// activity leaves it alone.
		if (ownsEngine && finishing && running && loaded) {
			// This lets the engine thread wind down before the process is killed below.
			requestStop();
		}
		super.onDestroy();
		// A finishing owner takes the whole process down with it.
		if (ownsEngine && finishing) {
			// Killing the process ends the engine thread too, so the next launch starts a new
			// process with the library not yet loaded.
			Process.killProcess(Process.myPid());
		}
	}
}
