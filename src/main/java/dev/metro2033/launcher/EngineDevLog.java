package dev.metro2033.launcher;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine run's logs in the folder that reports and the last-session summary read:
 * getExternalFilesDir("logs"), else files/logs. One run's files share an id, a sortable timestamp
 * followed by the engine process's pid: logcat-&lt;id&gt;.txt, graphics-&lt;id&gt;.jsonl and
 * telemetry-&lt;id&gt;.jsonl.
 */
final class EngineDevLog {
    /** The logcat capture keeps this much in the active file and one archive (".1"). */
    private static final int LOGCAT_BYTES = 2 << 20;
    /** How long a low-memory kill of the engine keeps the next starts careful with memory. */
    private static final long RECENT_KILL_MS = 24L * 60 * 60 * 1000;

    private static Context app;
    private static File dir, logcat, graphics, telemetry;

    private EngineDevLog() {}

    /** Names this run's files and starts capturing the process's logcat into the logcat file. */
    static synchronized void start(Context context) {
        app = context.getApplicationContext();
        dir = context.getExternalFilesDir("logs");
        if (dir == null) dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        String id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + "-" + Process.myPid();
        logcat = new File(dir, "logcat-" + id + ".txt");
        graphics = new File(dir, "graphics-" + id + ".jsonl");
        telemetry = new File(dir, "telemetry-" + id + ".jsonl");
        File target = logcat;
        Thread capture = new Thread(() -> {
            try {
                java.lang.Process logcatProcess = new ProcessBuilder("logcat", "-v", "threadtime",
                        "--pid=" + Process.myPid()).redirectErrorStream(true).start();
                SessionLogWriter.capture(logcatProcess.getInputStream(), target, LOGCAT_BYTES, 1);
            } catch (Exception e) {
                // Without a logcat binary the run goes on with no captured log.
                Log.i("EngineDevLog", "logcat capture skipped: " + e);
            }
        }, "EngineDevLog");
        capture.setDaemon(true);
        capture.start();
    }

    /** Appends text to a file in the logs folder; never throws, as callers are inside a catch. */
    static synchronized void append(String fileName, String text) {
        if (dir == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("EngineDevLog", "cannot append to " + fileName, e);
        }
    }

    /** Whether the system killed an engine process for low memory within the last day. */
    static boolean recentEngineMemoryKill() {
        Context context = app;
        if (context == null) return false;
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16))
                if (exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY
                        && String.valueOf(exit.getProcessName()).endsWith(":engine")
                        && System.currentTimeMillis() - exit.getTimestamp() < RECENT_KILL_MS) return true;
        } catch (RuntimeException e) {
            Log.w("EngineDevLog", "exit history unavailable", e);
        }
        return false;
    }

    static synchronized File logcatFile() { return logcat; }
    static synchronized File graphicsFile() { return graphics; }
    static synchronized File telemetryFile() { return telemetry; }
}
