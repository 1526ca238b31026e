/*
 * Builds JSON diagnostic reports for engine run failures, platform-recorded process exits,
 * uncaught Java exceptions and user-requested diagnostics, and queues each one as a gzip file in a
 * private directory. Every report passes through enqueue, which shrinks or drops oversize reports,
 * writes the file via a temporary name and rename, prunes the queue and asks MetroComms to
 * schedule an upload. Consent is the existence of a marker file. Without it, automatic reports are
 * refused and deleted, and only .manual.gz files are kept and sent. collectExits walks exit
 * records oldest first and stores a timestamp watermark in preferences so handled exits are
 * skipped later. flush uploads queued files in name order under a file lock.
 */
package dev.metro2033.launcher;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/** Diagnostic reports, queued locally as gzip files and uploaded in the background. */
final class MetroReports {
    /**
     * MAX_BYTES caps the uncompressed JSON of ordinary reports, and MANUAL_MAX_BYTES applies only
     * to manual reports carrying a save. MAX_REPORTS and MAX_QUEUE_BYTES bound what prune leaves
     * on disk.
     */
    private static final int MAX_BYTES = 500_000, MANUAL_MAX_BYTES = 3_000_000, MAX_REPORTS = 32;
    private static final long MAX_QUEUE_BYTES = 8L * 1024 * 1024;

    private MetroReports() {}

    private static File directory(Context c) {
        // Uses the no-backup area so queued reports stay out of device backups. A failed mkdirs is
        // ignored here; listFiles on the missing directory then returns null, which callers treat
        // as empty.
        File d = new File(c.getNoBackupFilesDir(), "metro-reports");
        d.mkdirs();
        return d;
    }

    private static File consent(Context c) {
        // Only the file's existence matters for consent; its content is never read.
        return new File(c.getFilesDir(), "metro-comms/diagnostics-enabled");
    }

    static boolean enabled(Context c) {
        return consent(c).isFile();
    }

    /** Persist the durable consent marker synchronously before any upload can start. */
    static void setEnabled(Context c, boolean on) {
        File marker = consent(c);
        try {
            if (on) {
                // Creates the metro-comms folder, since FileOutputStream does not create parent
                // directories.
                marker.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(marker)) { out.write(1); }
            } else {
                // Revoking consent removes the marker and then every queued automatic report,
                // keeping .manual.gz files because the user asked for those explicitly.
                marker.delete();
                for (File file : pending(c)) {
                    String name = file.getName();
                    if (!name.endsWith(".manual.gz")) file.delete();
                }
            }
            // Records that a choice was made, whether it was on or off.
            MetroComms.prefs(c).edit().putBoolean("diagnostics_choice", true).apply();
        } catch (Exception e) {
            Log.w("MetroReports", "Cannot save preference", e);
        }
        // Runs after the marker is written, so the scheduled upload already sees consent as
        // enabled.
        if (on) MetroComms.enqueueUpload(c);
    }

    /** Pseudonymous install id: the first 12 bytes of a SHA-256 over the Android ID, as hex. */
    static String installId(Context c) {
        try {
            String id = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID still hashes, as the text "metro-install:null". The 12 bytes give
            // a 24-character hex id.
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(("metro-install:" + id).getBytes(StandardCharsets.UTF_8));
            StringBuilder hexId = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                String hex = Integer.toHexString(h[i] & 255);
                // Pads single-digit values, so the byte 0x0a becomes "0a" rather than "a", keeping
                // every byte at two characters.
                if (hex.length() == 1) hexId.append('0');
                hexId.append(hex);
            }
            return hexId.toString();
        } catch (Exception unused) {
            return "000000000000";
        }
    }

    /**
     * Fills fields shared by all report kinds. Any exception is swallowed, so callers may receive
     * a partly filled object.
     */
    private static JSONObject base(Context c, String kind) {
        JSONObject j = new JSONObject();
        try {
            j.put("install_id", installId(c)).put("kind", kind)
                .put("version", MetroUpdates.installedVersion(c)).put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", "Android " + Build.VERSION.RELEASE)
                .put("gpu", MetroComms.prefs(c).getString("gpu_renderer", Build.HARDWARE));
            JSONObject graphics = new JSONObject().put("scheme",
                    TacticalControls.scheme(c) == 1 ? "assault" : "tactical");
            try {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                c.getSystemService(ActivityManager.class).getMemoryInfo(info);
                // Shifting by 20 converts bytes to MiB, for example 8,589,934,592 becomes 8192.
                graphics.put("ram_mib", info.totalMem >> 20);
            } catch (Exception unused) {}
            File cfg = new File(c.getFilesDir(), "recompiled/guest-files/users/metro/appdata/local/4a games/metro 2033/user.cfg");
            // Reads the config only when it is under 32,000 bytes. It copies only the five
            // whitelisted keys into settings.
            if (cfg.isFile() && cfg.length() < 32000) {
                for (String line : Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8)) {
                    // Splits each line into a key and the rest, so "r_res_hor 1920" yields the key
                    // r_res_hor and the value 1920.
                    String[] toks = line.trim().split("\\s+", 2);
                    if (toks.length == 2 && Arrays.asList("r_quality_level", "r_af_level", "r_res_hor", "r_res_vert", "r_sun_near_range").contains(toks[0]))
                        graphics.put(toks[0], toks[1]);
                }
            }
            j.put("settings", graphics);
        } catch (Exception ignored) {}
        return j;
    }

    /**
     * Reports the end of an engine run. A negative frame count is stored as JSON null. The
     * signature kind:code groups identical failures.
     */
    static void run(Context c, String kind, int code, long frames, long seconds,
                    String summary, String tail) {
        if (!enabled(c)) return;
        JSONObject report = base(c, kind);
        try {
            // Keeps at most the first 16,000 characters of the trace.
            report.put("trace", tail.substring(0, Math.min(tail.length(), 16_000)));
            report.put("fault", code).put("presents", frames < 0 ? JSONObject.NULL : frames)
                .put("session_sec", seconds).put("summary", summary)
                .put("signature", kind + ":" + code);
            report.put("log_tail", ReportLogTail.withGraphics(EngineDevLog.logcatFile(), EngineDevLog.graphicsFile(), 96_000));
            report.put("telemetry_tail", ReportLogTail.telemetry(EngineDevLog.telemetryFile(), 96_000));
        } catch (Exception ignored) {}
        enqueue(c, report, false);
    }

    /**
     * Reports an exit seen directly by the launcher, using up to the last 48,000 bytes of the
     * stderr file. With no exit record, logs come from the newest session.
     */
    static void exit(Context c, String reason, String details, long rssKiB, File stderr) {
        exitReport(c, reason, details, rssKiB, logTail(stderr, 48_000), null, null);
    }

    private static boolean exitReport(Context c, String reason, String details, long rssKiB, String stderr, String id, ApplicationExitInfo exit) {
        if (!enabled(c)) return false;
        // Maps any reason containing "crash" to crash, "anr" to hang and "low-memory" to killed.
        // Other reasons return true without a report, so collectExits counts them as handled.
        String kind = reason.contains("crash") ? "crash" : reason.equals("anr") ? "hang" : reason.equals("low-memory") ? "killed" : null;
        if (kind == null) return true;
        JSONObject report = base(c, kind);
        try {
            // Appends memory in MiB when known. For example, 524,288 KiB becomes " / 512 MiB".
            report.put("reason", reason).put("summary", reason + ": " + details + (rssKiB > 0 ? " / " + rssKiB / 1024 + " MiB" : ""))
                .put("signature", kind + ":" + reason + ":" + details).put("trace", stderr);
            if (id != null) report.put("report_id", id);
            if (exit != null) {
                long timestamp = exit.getTimestamp();
                report.put("summary", report.getString("summary") + " · " + exit.getProcessName() + " · " + Instant.ofEpochMilli(timestamp));
                long lastUpdate = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
                // Marks the version when the exit happened before the current package was
                // installed or updated, so the report is not credited to the newer build.
                if (timestamp < lastUpdate) report.put("version", "до " + report.optString("version"));
                attachExitLogs(c, report, timestamp, exit.getPid());
                // A Java crash with no trace is checked against the attached log tail. The last
                // "Fatal signal" line, if any, turns the report into a native crash.
                if ("java-crash".equals(reason) && stderr.isEmpty()) {
                    String tail = report.optString("log_tail", "");
                    String line = null;
                    for (String candidate : tail.split("\n")) if (candidate.contains("Fatal signal")) line = candidate;
                    if (line != null) {
                        // Strips tid and pid numbers here, and hex addresses in the signature, so
                        // the same fault from different runs shares one signature.
                        String summaryLine = line.substring(line.indexOf("Fatal signal")).replaceAll("in tid \\d+", "").replaceAll("pid \\d+", "").trim();
                        report.put("reason", "native-crash").put("summary", "native-crash: " + summaryLine)
                            .put("signature", kind + ":native-crash:" + summaryLine.replaceAll("0x[0-9a-f]+", "ADDR")).put("trace", line);
                    }
                }
                if ("killed".equals(kind)) {
                    String process = String.valueOf(exit.getProcessName()), description = String.valueOf(details);
                    int importance = exit.getImportance();
                    boolean engine = process.contains(":engine");
                    // Text about swipe or one-key cleaning or task removal means the user killed
                    // it. Otherwise an engine process at importance 200 or below counts as killed
                    // in the foreground, a less important engine process as killed in the
                    // background, and any other process as the launcher.
                    String origin = description.matches("(?is).*(swipeupclean|onekeyclean|remove[ -]task|memorycleanfeature).*")
                        ? "killed_user" : engine ? (importance <= 200 ? "killed" : "killed_background") : "killed_launcher";
                    report.put("importance", importance).put("process", process)
                        .put("signature", origin + ":" + reason + ":" + details);
                }
            } else attachLogs(c, report);
        } catch (Exception ignored) {}
        return enqueue(c, report, false);
    }

    /**
     * Records an uncaught throwable with its full stack trace, capped at 48,000 characters. The
     * signature uses only the exception class.
     */
    static void javaCrash(Context c, Thread thread, Throwable error) {
        if (!enabled(c)) return;
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        JSONObject report = base(c, "crash");
        try {
            String trace = out.toString();
            report.put("summary", error.getClass().getName() + ": " + error.getMessage())
                .put("signature", "java:" + error.getClass().getName())
                .put("trace", trace.substring(0, Math.min(48_000, trace.length()))).put("reason", "java-crash");
        } catch (Exception ignored) {}
        enqueue(c, report, false);
    }

    private static void attachSave(Context c, JSONObject report) {
        try {
            File dir = new File(c.getFilesDir(), "recompiled/guest-files/users/metro/documents/4a games/metro 2033");
            // Skips files named android_*, empty files, and files of 2,000,000 bytes or more.
            File[] saves = dir.listFiles(file -> file.isFile() && !file.getName().startsWith("android_")
                && file.length() > 0 && file.length() < 2_000_000);
            if (saves == null || saves.length == 0) return;
            File automatic = new File(dir, "auto_save");
            // Prefers auto_save when it passes the same size checks. Otherwise it takes the most
            // recently modified candidate, and get() cannot fail because saves is non-empty here.
            File save = automatic.isFile() && automatic.length() > 0 && automatic.length() < 2_000_000
                ? automatic
                : Arrays.stream(saves).max(Comparator.comparingLong(File::lastModified)).get();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
                gzip.write(Files.readAllBytes(save.toPath()));
            }
            // Lowercases the name and replaces anything outside a-z, 0-9, underscore and dot with
            // an underscore, then cuts it to 60 characters.
            String name = save.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.]", "_");
            report.put("save_name", name.length() > 60 ? name.substring(0, 60) : name)
                .put("save_gz_b64", Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP));
        } catch (Exception ignored) {
            // A missing or unreadable save must not abort diagnostics.
        }
    }

    /**
     * Does not check consent. Passing true to enqueue lets a user-requested report through even
     * when diagnostics are off, and it allows the larger size limit when a save is attached.
     */
    static void manual(Context c, String userText) {
        JSONObject report = base(c, "manual");
        try {
            report.put("summary", "Manual app diagnostic").put("user_text", userText)
                .put("signature", "manual");
            attachLogs(c, report);
            attachSave(c, report);
        } catch (Exception ignored) {}
        enqueue(c, report, true);
    }

    /**
     * Picks the newest session id among the three log families and attaches that session's logcat,
     * graphics and telemetry tails.
     */
    private static void attachLogs(Context c, JSONObject report) throws Exception {
        File logs = c.getExternalFilesDir("logs");
        if (logs == null) logs = new File(c.getFilesDir(), "logs");
        File telemetry = latest(logs, "telemetry-", ".jsonl"), native_ = latest(logs, "logcat-", ".txt");
        File graphics = latest(logs, "graphics-", ".jsonl");
        // The substring bounds strip the prefix and extension: "telemetry-" is 10 characters and
        // ".jsonl" is 6. Below, "logcat-" is 7 and ".txt" is 4, and "graphics-" is 9.
        String id = telemetry == null ? "" : telemetry.getName().substring(10, telemetry.getName().length() - 6);
        String nativeId = native_ == null ? "" : native_.getName().substring(7, native_.getName().length() - 4);
        // Ids are compared as strings, and an empty id never wins. If all three are empty, nothing
        // is attached.
        if (nativeId.compareTo(id) > 0) id = nativeId;
        String graphicsId = graphics == null ? "" : graphics.getName().substring(9, graphics.getName().length() - 6);
        if (graphicsId.compareTo(id) > 0) id = graphicsId;
        if (id.isEmpty()) return;
        report.put("log_tail", ReportLogTail.withGraphics(new File(logs, "logcat-" + id + ".txt"), new File(logs, "graphics-" + id + ".jsonl"), 96_000));
        report.put("telemetry_tail", ReportLogTail.telemetry(new File(logs, "telemetry-" + id + ".jsonl"), 96_000));
    }

    /**
     * Matches logs to an exit by the pid suffix in the file name and by modification time. A file
     * must be modified between 15 s before and 10 s after the exit, and the closest one wins. With
     * an exit at T, files at T-5 s and T+8 s qualify and T-5 s is chosen, while T+12 s is
     * rejected.
     */
    private static void attachExitLogs(Context context, JSONObject report, long timestamp, int pid) throws Exception {
        File logs = context.getExternalFilesDir("logs");
        if (logs == null) logs = new File(context.getFilesDir(), "logs");
        File[] candidates = logs.listFiles((dir, name) ->
            name.startsWith("logcat-") && name.endsWith("-" + pid + ".txt"));
        if (candidates == null) return;
        File native_ = null;
        for (File candidate : candidates) {
            if (candidate.lastModified() <= timestamp + 10_000 && candidate.lastModified() >= timestamp - 15_000
                && (native_ == null || Math.abs(candidate.lastModified() - timestamp)
                    < Math.abs(native_.lastModified() - timestamp))) native_ = candidate;
        }
        File graphics = null;
        if (native_ != null) {
            String id = native_.getName().substring(7, native_.getName().length() - 4);
            graphics = new File(logs, "graphics-" + id + ".jsonl");
        } else {
            // Falls back to graphics logs chosen by the same time window when no logcat file
            // matched.
            File[] graphicsCandidates = logs.listFiles((dir, name) ->
                name.startsWith("graphics-") && name.endsWith("-" + pid + ".jsonl"));
            if (graphicsCandidates != null) for (File candidate : graphicsCandidates) {
                if (candidate.lastModified() <= timestamp + 10_000 && candidate.lastModified() >= timestamp - 15_000
                    && (graphics == null || Math.abs(candidate.lastModified() - timestamp)
                        < Math.abs(graphics.lastModified() - timestamp))) graphics = candidate;
            }
        }
        if (native_ == null && graphics == null) return;
        report.put("log_tail", ReportLogTail.withGraphics(native_, graphics, 96_000));
        // Derives the session id from whichever file was found, so the matching telemetry file can
        // be located.
        String id = native_ != null ? native_.getName().substring(7, native_.getName().length() - 4)
            : graphics.getName().substring(9, graphics.getName().length() - 6);
        File telemetry = new File(logs, "telemetry-" + id + ".jsonl");
        if (telemetry.isFile()) report.put("telemetry_tail", ReportLogTail.telemetry(telemetry, 96_000));
    }

    /**
     * Returns the file with the lexicographically greatest name, or null when none match or the
     * directory cannot be listed.
     */
    private static File latest(File dir, String prefix, String suffix) {
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
        return files == null ? null : Arrays.stream(files).max(Comparator.comparing(File::getName)).orElse(null);
    }

    static void collectExits(Context c) {
        // Exit records need API 30, and nothing is collected without consent.
        if (!enabled(c) || Build.VERSION.SDK_INT < 30) return;
        SharedPreferences preferences = MetroComms.prefs(c);
        long lastSeen = preferences.getLong("last_reported_exit", 0);
        long latest = lastSeen;
        try {
            ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(c.getPackageName(), 0, 32);
            // The platform returns the most recent exits first, so walking backwards handles them
            // oldest first and the watermark can advance in order.
            for (int index = exits.size() - 1; index >= 0; index--) {
                ApplicationExitInfo exit = exits.get(index);
                if (exit.getTimestamp() <= lastSeen) continue;
                String reason = switch (exit.getReason()) {
                    case ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash";
                    case ApplicationExitInfo.REASON_CRASH -> "java-crash";
                    case ApplicationExitInfo.REASON_ANR -> "anr";
                    case ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory";
                    default -> null;
                };
                // Unmapped reasons and low-memory kills of non-engine processes are not reported.
                // They still advance the watermark, so they are not reconsidered.
                if (reason == null) { latest = Math.max(latest, exit.getTimestamp()); continue; }
                if (exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY
                    && !String.valueOf(exit.getProcessName()).endsWith(":engine")) {
                    latest = Math.max(latest, exit.getTimestamp());
                    continue;
                }
                String trace = "";
                try (InputStream stream = exit.getTraceInputStream()) {
                    // On API 31 and later, native crash traces are parsed by NativeExitTrace. Any
                    // other trace stream is read raw, up to 48,000 bytes.
                    if (stream != null && Build.VERSION.SDK_INT >= 31
                        && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        trace = NativeExitTrace.read(stream);
                    } else if (stream != null) {
                        byte[] raw = new byte[48_000];
                        int offset = 0, read;
                        while (offset < raw.length && (read = stream.read(raw, offset, raw.length - offset)) > 0) offset += read;
                        trace = new String(raw, 0, offset, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                // A name-based UUID from the timestamp and process name gives the same exit the
                // same report_id if it is ever reported again.
                String id = UUID.nameUUIDFromBytes(("metro-exit:" + exit.getTimestamp() + ":"
                    + exit.getProcessName()).getBytes(StandardCharsets.UTF_8)).toString();
                // Stops at the first exit that could not be queued, so it and later ones are
                // retried on the next call.
                if (exitReport(c, reason, String.valueOf(exit.getDescription()), exit.getPss(), trace, id, exit)) latest = Math.max(latest, exit.getTimestamp());
                else break;
            }
        } catch (Exception e) { Log.w("MetroReports", "Exit collection deferred", e); }
        // Saved even after an exception, keeping whatever progress was made before it.
        preferences.edit().putLong("last_reported_exit", latest).apply();
    }

    private static boolean enqueue(Context c, JSONObject report, boolean explicitManual) {
        // The class lock serializes writers and prune, so concurrent reports cannot interleave
        // file creation and deletion.
        synchronized (MetroReports.class) {
        if (!explicitManual && !enabled(c)) return false;
        try {
            if (!report.has("report_id")) report.put("report_id", UUID.randomUUID().toString());
            report.put("created_at", System.currentTimeMillis());
            byte[] bytes = report.toString().getBytes(StandardCharsets.UTF_8);
            // The larger limit applies only to explicit manual reports with a save attached.
            // Oversize reports first lose their log tails, then the save, and are dropped if still
            // too large.
            int limit = explicitManual && report.has("save_gz_b64") ? MANUAL_MAX_BYTES : MAX_BYTES;
            if (bytes.length > limit) {
                report.put("log_tail", "").put("telemetry_tail", "");
                bytes = report.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (bytes.length > limit) {
                report.remove("save_gz_b64");
                report.remove("save_name");
                bytes = report.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (bytes.length > limit) return false;
            // The millisecond prefix makes name order follow creation order, which pending and
            // prune rely on.
            File target = new File(directory(c), System.currentTimeMillis() + "-"
                + report.getString("report_id") + (explicitManual ? ".manual.gz" : ".gz"));
            // The .tmp suffix keeps half-written files out of the ".gz" filters in pending and
            // prune.
            File temporary = new File(target.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temporary);
                 GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
                gzip.finish();
                // Forces the compressed bytes to disk before the rename makes the file visible to
                // flush.
                out.getFD().sync();
            }
            if (!temporary.renameTo(target)) throw new IOException("Cannot publish report");
            prune(c);
            MetroComms.enqueueUpload(c);
            return true;
        } catch (Exception e) {
            Log.w("MetroReports", "Cannot queue report", e);
            return false;
        }
        }
    }

    private static File[] pending(Context c) {
        // Returns queued files sorted by name, which is oldest first.
        File[] files = directory(c).listFiles((d, n) -> n.endsWith(".gz"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    static int queued(Context c) {
        return pending(c).length;
    }

    private static void prune(Context c) {
        // Deletes from the oldest, including .rejected files, until at most 32 files and 8 MiB
        // remain. For example, 40 small files lose the 8 oldest.
        File[] files = directory(c).listFiles((d, n) -> n.endsWith(".gz") || n.endsWith(".rejected"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparing(File::getName));
        long total = 0;
        for (File file : files) total += file.length();
        int remaining = files.length;
        for (File file : files) {
            if (remaining <= MAX_REPORTS && total <= MAX_QUEUE_BYTES) break;
            total -= file.length();
            if (file.delete()) remaining--;
        }
    }

    /** Returns false when the upload should be retried; rejected reports are set aside as .rejected files. */
    static boolean flush(Context context) {
        // The lock file serializes upload passes. A null tryLock means another process holds it,
        // and an OverlappingFileLockException means this process already does. Both return true,
        // since that pass will do the work.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(directory(context), ".upload.lock"), "rw");
             FileChannel channel = lockFile.getChannel();
             FileLock lock = channel.tryLock()) {
            if (lock == null) return true;
            for (File report : pending(context)) {
                if (Thread.currentThread().isInterrupted()) return false;
                // Once consent is revoked, queued automatic reports are deleted instead of sent.
                if (!enabled(context) && !report.getName().endsWith(".manual.gz")) { report.delete(); continue; }
                if (!report.isFile()) continue;
                // Compares the compressed file size against the manual limit plus 1000. Files
                // above it are set aside, because they would never be accepted.
                if (report.length() > MANUAL_MAX_BYTES + 1000) {
                    report.renameTo(new File(report.getPath() + ".rejected"));
                    continue;
                }
                try {
                    // Sends the stored gzip bytes unchanged as the request body.
                    JSONObject ack = MetroHttp.json(MetroEndpoints.api(context, "reports"),
                        Files.readAllBytes(report.toPath()), 16_000);
                    // Only an ok acknowledgement with a positive id removes the file. Anything
                    // else ends the pass, and the remaining files stay queued in order.
                    if (ack != null && ack.optBoolean("ok") && ack.optLong("id") > 0) report.delete();
                    else return false;
                } catch (MetroHttp.HttpError e) {
                    // These client-error statuses mean the server refuses this report, so it is
                    // set aside and the pass continues. Other errors end the pass for a retry.
                    if (e.status == 400 || e.status == 413 || e.status == 415 || e.status == 422)
                        report.renameTo(new File(report.getPath() + ".rejected"));
                    else return false;
                } catch (Exception retry) { return false; }
            }
            // Prunes again so new .rejected files also count toward the queue limits.
            prune(context);
            return true;
        } catch (OverlappingFileLockException alreadyRunning) {
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the last max bytes as text, or "" when the file is missing or unreadable. A
     * 100,000-byte file with max 48,000 is read from offset 52,000.
     */
    private static String logTail(File file, int max) {
        if (file == null || !file.isFile()) return "";
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long start = Math.max(0, in.length() - max);
            byte[] buffer = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(buffer);
            String text = new String(buffer, StandardCharsets.UTF_8);
            // When reading starts mid-file, drops everything up to the first newline so the tail
            // begins with a whole line.
            int first = start > 0 ? text.indexOf('\n') : -1;
            return first < 0 ? text : text.substring(first + 1);
        } catch (Exception e) { return ""; }
    }
}
