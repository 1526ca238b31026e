/*
 * Android instrumentation that loads the native metro_recompiled library and runs it against a
 * private replay file in one of three modes chosen by the entry, gameFiles and inputProbe
 * arguments. The input probe runs the native input routine while a second thread injects one key
 * press and three touch gestures. The game-files mode opens archives through GameArchiveSource and
 * passes their names, descriptors, sizes and modification times to the native side. Every mode
 * writes the native report as JSON lines, copies /proc/self/maps next to it, and finishes with a
 * result bundle. Any throwable ends the run with code 0 and an error string.
 */
package dev.metro2033.launcher;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class RecompiledSmoke extends Instrumentation {
    /**
     * Each flag is true only when its argument is the exact string "true".
     */
    private boolean entry, gameFiles, inputProbe;
    /**
     * Written by the injector thread and read by onStart after joining it; volatile makes the
     * write visible there.
     */
    private volatile String injectionError;
    /**
     * Kept in a field so the archive source stays open after the native call returns, unless the
     * report says every native thread stopped.
     */
    private GameArchiveSource retainedSource;

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        entry = arguments != null && "true".equals(arguments.getString("entry"));
        gameFiles = arguments != null && "true".equals(arguments.getString("gameFiles"));
        inputProbe = arguments != null && "true".equals(arguments.getString("inputProbe"));
        // start() makes the framework call onStart on a new instrumentation thread.
        start();
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        try {
            // The Java helpers are initialized before the library is loaded; message boxes are
            // enabled only for an entry run with game files, and the input window for the input
            // probe or an entry run with game files.
            EnginePower.initialize(getTargetContext());
            EngineMessageBox.initialize(getTargetContext(), entry && gameFiles);
            EngineInputWindow.initialize(getTargetContext(),
                    inputProbe || entry && gameFiles);
            System.loadLibrary("metro_recompiled");
            // The input probe must run without entry or gameFiles; this is checked only after the
            // library has loaded.
            if (inputProbe && (entry || gameFiles))
                throw new IllegalArgumentException(
                        "Input probe must use an isolated fixture process");
            File directory = new File(getTargetContext().getFilesDir(), "recompiled");
            File replay = new File(directory, "cases.bin");
            if (!replay.isFile()) throw new IllegalStateException("Missing private replay file");
            // Its first byte is written here and checked again in the pass condition.
            byte[] allocation = new byte[4 << 20];
            allocation[0] = 'I';
            String report;
            if (inputProbe) {
                // The injector thread runs at the same time as runNativeInput, which blocks this
                // thread until the native input run returns.
                Thread injector = new Thread(this::injectAndroidInput,
                        "metro-android-input-test");
                injector.start();
                try {
                    report = runNativeInput(replay.getAbsolutePath());
                } finally {
                    // Waits up to one second, interrupts the thread if it is still alive and waits
                    // once more, so an injection failure is seen before its error is checked.
                    injector.join(1_000);
                    if (injector.isAlive()) {
                        injector.interrupt();
                        injector.join(1_000);
                    }
                }
                if (injectionError != null)
                    throw new IllegalStateException(injectionError);
            } else if (gameFiles) {
                // Game files are only accepted together with the entry probe.
                if (!entry) throw new IllegalArgumentException(
                        "Original archives require an entry probe");
                retainedSource = GameArchiveSource.openUnindexedBridge(getTargetContext());
                // The same names array is passed to every accessor, so index i of descriptors,
                // sizes and times refers to names[i] for the native side.
                String[] names = retainedSource.rawFileNames();
                report = runNativeWithFiles(replay.getAbsolutePath(), names,
                        retainedSource.rawFileDescriptors(names),
                        retainedSource.rawFileSizes(names),
                        retainedSource.rawFileModifiedTimes(names));
                // Appends the source report and closes the source only when the native report
                // contains "allStopped":true.
                if (report != null) {
                    report += "{\"rawArchiveSource\":"
                            + retainedSource.report().toString() + "}\n";
                    if (report.contains("\"allStopped\":true")) {
                        retainedSource.close();
                        retainedSource = null;
                    }
                }
            } else {
                report = runNative(replay.getAbsolutePath(), entry);
            }
            if (report == null) throw new IllegalStateException("Native report unavailable");
            EnginePower.close();
            EngineInputWindow.close();
            report += "{\"androidInputWindow\":" + EngineInputWindow.report() + "}\n";
            // The report file name follows the mode: input-probe.jsonl, entry.jsonl or
            // verification.jsonl.
            File output = new File(directory, inputProbe ? "input-probe.jsonl"
                    : entry ? "entry.jsonl" : "verification.jsonl");
            Files.write(output.toPath(), report.getBytes(StandardCharsets.UTF_8));
            Files.copy(new File("/proc/self/maps").toPath(),
                    new File(directory, "process-maps.txt").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Entry runs never pass; other runs pass only when the report contains both the
            // support-summary and JNI-probe success fragments.
            boolean passed = !entry && allocation[0] == 'I'
                    && report.contains("\"supportSummary\":true,\"passed\":true")
                    && report.contains("\"jniProbe\":true,\"returnCode\":0");
            result.putString("nativeReport", report);
            result.putString("gameBootVerified", "false");
            result.putString("passed", Boolean.toString(passed));
            // Finishes with -1 for every entry run and every passing run, and with 0 for a failing
            // non-entry run; gameBootVerified is always "false".
            finish(entry ? -1 : passed ? -1 : 0, result);
        } catch (Throwable error) {
            EnginePower.close();
            EngineInputWindow.close();
            result.putString("error", error.toString());
            finish(0, result);
        }
    }

    /**
     * Polls every 20 ms for up to 40 seconds until the native side reports its input devices
     * ready, reads the probe targets on the main thread, then sends a W key press and three touch
     * gestures.
     */
    private void injectAndroidInput() {
        try {
            long deadline = SystemClock.uptimeMillis() + 40_000;
            while (!EngineInputWindow.inputProbeReady()) {
                if (SystemClock.uptimeMillis() >= deadline)
                    throw new IllegalStateException(
                            "Native input devices were not acquired");
                Thread.sleep(20);
            }
            // A one-element array carries the targets out of the lambda that runs on the main
            // thread.
            int[][] target = { null };
            runOnMainSync(() -> {
                EngineInputActivity activity = EngineInputWindow.activity();
                if (activity != null) target[0] = activity.probeTargets();
            });
            if (target[0] == null)
                throw new IllegalStateException("Input activity unavailable");
            sendKeyDownUpSync(KeyEvent.KEYCODE_W);
            waitForIdleSync();

            // The targets are read as x,y pairs at indexes 0-1, 2-3 and 4-5: a drag 65 px up from
            // the third pair, a drag 40 px right and 12 px down from the first pair, and a tap on
            // the second pair.
            int[] t = target[0];
            gesture(t[4], t[5], t[4], t[5] - 65);
            gesture(t[0], t[1], t[0] + 40, t[1] + 12);
            gesture(t[2], t[3], t[2], t[3]);
        } catch (Throwable error) {
            injectionError = error.toString();
        }
    }

    /**
     * Sends down at the start point, then move and up at the end point, all with the same down
     * time, and waits for idle after each event.
     */
    private void gesture(int fromX, int fromY, int toX, int toY) {
        long time = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP };
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(),
                    action, action == MotionEvent.ACTION_DOWN ? fromX : toX,
                    action == MotionEvent.ACTION_DOWN ? fromY : toY, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Each event is recycled after sending, even when sending fails.
            try { sendPointerSync(event); }
            finally { event.recycle(); }
            waitForIdleSync();
        }
    }

    private static native String runNative(String replayFile, boolean entryProbe);
    private static native String runNativeInput(String replayFile);

    static native String runNativeWithFiles(String replayFile, String[] names,
            int[] descriptors, long[] sizes, long[] modifiedTimes);
}
