package dev.metro2033.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read/write access to everything the launcher edits: the game's user.cfg console
 * commands (written with CRLF line endings, kept in the file's line order), the
 * engine env file, the speed-up toggle files, and the game tree.
 */
final class LauncherConfig {
    /**
     * This path is relative to getFilesDir().
     */
    static final String PROFILE = "recompiled/guest-files/users/metro/appdata/local/4a games/metro 2033/user.cfg";
    /** Flag files whose presence turns the game speed-ups on. */
    static final String[] SPEEDUPS = {
            "descriptor-content-cache",
            "batch-query-results",
            "associative-descriptor-cache",
    };

    private final Context context;
    final SharedPreferences controls;
    final SharedPreferences launcher;
    private final LinkedHashMap<String, String> cfg = new LinkedHashMap<>();
    private final ArrayList<String> lines = new ArrayList<>();
    /** Set when the profile exists but could not be read; lines then do not hold it. */
    private boolean profileUnread;
    private final LinkedHashMap<String, String> env = new LinkedHashMap<>();

    LauncherConfig(Context context) {
        this.context = context;
        // Opened with MODE_MULTI_PROCESS so reads reload edits made by another process.
        controls = context.getSharedPreferences("metro_controls", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        launcher = context.getSharedPreferences("metro_launcher", Context.MODE_PRIVATE);
        reload();
    }

    File profile() {
        return new File(context.getFilesDir(), PROFILE);
    }

    boolean profileExists() {
        return profile().isFile();
    }

    /** (Re)reads user.cfg and the engine env, then writes any pending values into
     *  the profile. Carriage returns and empty lines are dropped; `bind` lines are
     *  kept but not read as values. */
    void reload() {
        cfg.clear();
        lines.clear();
        env.clear();
        profileUnread = false;
        try {
            if (profileExists()) {
                // Splitting on \n and stripping \r reads both CRLF and LF files.
                for (String line : new String(Files.readAllBytes(profile().toPath()), StandardCharsets.UTF_8).split("\n")) {
                    line = line.replace("\r", "");
                    if (line.isEmpty()) continue;
                    lines.add(line);
                    int space = line.indexOf(' ');
                    // The key is the text before the first space. A line starting with a space,
                    // and every bind line, is kept for rewriting but gives no value.
                    if (space > 0 && !line.startsWith("bind ")) {
                        cfg.put(line.substring(0, space), line.substring(space + 1));
                    }
                }
            }
        } catch (IOException failure) {
            profileUnread = true;
        }
        // Values set while there was no readable profile override what the file says.
        for (Map.Entry<String, ?> pending : launcher.getAll().entrySet()) {
            if (pending.getKey().startsWith(PENDING)) {
                cfg.put(pending.getKey().substring(PENDING.length()), String.valueOf(pending.getValue()));
            }
        }
        try {
            File file = new File(context.getFilesDir(), "engine-env");
            if (file.isFile()) {
                for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        // Keys and values are trimmed, and lines without '=' or with an empty key
                        // are dropped.
                        env.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // Runs after lines holds the file, so pending keys replace existing lines instead of
        // duplicating them.
        applyPending();
    }

    String cfg(String key, String fallback) {
        String value = cfg.get(key);
        return value == null ? fallback : value;
    }

    float cfgFloat(String key, float fallback) {
        try {
            // "on" and "off" are read as 1 and 0. A value that still does not parse yields the
            // fallback.
            return Float.parseFloat(cfg(key, String.valueOf(fallback)).replace("on", "1").replace("off", "0"));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean cfgBool(String key, boolean fallback) {
        String value = cfg(key, fallback ? "on" : "off");
        // Only "on", "1", or values starting with "1." count as true. Everything else, including
        // "2", is false.
        return value.equals("on") || value.equals("1") || value.startsWith("1.");
    }

    /** Keeps the render size at the screen's aspect ratio: if the current size's
     *  aspect differs by more than 1%, it is replaced by an even size covering the
     *  same share of the screen (at least {@link #minResFraction}) or, with no size
     *  set, by the full screen size. No-op for non-positive input. */
    void fitResolution(int screenW, int screenH) {
        if (screenW <= 0 || screenH <= 0) return;
        float curW = cfgFloat("r_res_hor", 0);
        float curH = cfgFloat("r_res_vert", 0);
        // Skips the resize when the aspect ratios differ by at most 1% of the screen's aspect. For
        // example, on a 2400x1080 screen (2.222) the tolerance is 0.0222, so 1600x720 is kept.
        if (curW > 0 && curH > 0 && Math.abs(curW / curH - (float) screenW / (float) screenH) <= (float) screenW * 0.01f / (float) screenH) return;

        double fraction;
        if (curW > 0 && curH > 0) {
            // The scale is the square root of the area ratio, clamped to [minResFraction, 1]. For
            // example, 1280x720 on 2400x1080 gives sqrt(921600/2592000) = 0.596, so the size
            // becomes 1430x644.
            fraction = Math.max(minResFraction(screenH),
                    Math.min(1.0, Math.sqrt((double) curW * (double) curH / ((double) screenW * (double) screenH))));
        } else {
            fraction = 1.0; // no size set yet — use the full screen
        }
        // & ~1 clears the low bit, so the size is rounded down to even before the 320x180 floor is
        // applied.
        int width = Math.max(320, (int) Math.round(screenW * fraction) & ~1);
        int height = Math.max(180, (int) Math.round(screenH * fraction) & ~1);
        setCfg("r_res_hor", String.valueOf(width));
        setCfg("r_res_vert", String.valueOf(height));
    }

    /** Lowest render-size fraction on this screen: at most 0.5, lower on screens
     *  taller than 960 px so the height stays at least 480. */
    static double minResFraction(int screenH) {
        // For example, 1440 px gives 480/1440 = 0.333, while 960 px or less gives 0.5. Zero or
        // negative heights also give 0.5.
        return screenH <= 0 ? 0.5 : Math.min(0.5, 480.0 / (double) screenH);
    }

    /** Sets one console command in the profile, replacing existing lines for the
     *  key or inserting it above the first `unbindall`/`bind` line. Without a
     *  profile the value is stashed in the launcher prefs instead and written once
     *  the profile exists — see {@link #PENDING}. */
    void setCfg(String key, String value) {
        cfg.put(key, value);
        // The in-memory value is updated first, so cfg() sees it even while it is only pending.
        if (!profileExists() || profileUnread) {
            // The value waits in the launcher's prefs until applyPending() finds a readable
            // profile.
            launcher.edit().putString(PENDING + key, value).apply();
            return;
        }
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            // There is no break, so every duplicate line for the key gets the new value.
            if (lines.get(i).startsWith(key + " ")) {
                lines.set(i, key + " " + value);
                replaced = true;
            }
        }
        if (!replaced) {
            // New keys go to the end, or above the first unbindall/bind line so commands stay
            // ahead of the bindings.
            int at = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("unbindall") || lines.get(i).startsWith("bind ")) {
                    at = i;
                    break;
                }
            }
            lines.add(at, key + " " + value);
        }
        writeProfile();
    }

    void setCfgBool(String key, boolean value, boolean onOff) {
        setCfg(key, onOff ? (value ? "on" : "off") : (value ? "1" : "0"));
    }

    void setCfgFloat(String key, float value, int decimals) {
        setCfg(key, decimals == 0 ? String.valueOf(Math.round(value))
                : String.format(Locale.ROOT, "%." + decimals + "f", value));
    }

    private boolean writeProfile() {
        try {
            StringBuilder out = new StringBuilder();
            for (String line : lines) {
                out.append(line).append("\r\n");
            }
            // Every line, including the last, ends with CRLF. The whole file is rewritten from
            // lines.
            Files.write(profile().toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    /** Prefs key prefix for values set while there was no profile. */
    private static final String PENDING = "pending_cfg:";

    /** Writes pending values into the profile once it exists, adding missing keys
     *  at the top, and clears them from the prefs. */
    private void applyPending() {
        if (!profileExists() || profileUnread) return;
        SharedPreferences.Editor edit = launcher.edit();
        boolean any = false;
        for (Map.Entry<String, ?> entry : launcher.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PENDING)) continue;
            String key = entry.getKey().substring(PENDING.length());
            String value = String.valueOf(entry.getValue());
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(key + " ")) {
                    lines.set(i, key + " " + value);
                    replaced = true;
                }
            }
            if (!replaced) {
                // Unlike setCfg, missing pending keys go at the very top.
                lines.add(0, key + " " + value);
            }
            edit.remove(entry.getKey());
            any = true;
        }
        // Prefs entries are removed only once the profile write succeeds. With nothing pending,
        // neither the file nor the prefs are touched.
        if (any && writeProfile()) {
            edit.apply();
        }
    }

    String env(String key, String fallback) {
        String value = env.get(key);
        return value == null ? fallback : value;
    }

    /** A null value removes the variable. */
    void setEnv(String key, String value) {
        if (value == null) env.remove(key);
        else env.put(key, value);
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : env.entrySet()) {
            // The file is rewritten as key=value lines in insertion order, using LF endings.
            out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        File file = new File(context.getFilesDir(), "engine-env");
        try {
            // An empty env deletes the file.
            if (env.isEmpty()) file.delete();
            else Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** Speed-ups count as on only when every flag file exists. */
    boolean speedups() {
        for (String flag : SPEEDUPS) {
            if (!new File(context.getFilesDir(), flag).isFile()) {
                return false;
            }
        }
        return true;
    }

    void setSpeedups(boolean on) {
        for (String flag : SPEEDUPS) {
            File file = new File(context.getFilesDir(), flag);
            try {
                // createNewFile returning false for an existing flag is not treated as a failure.
                if (on) file.createNewFile();
                else file.delete();
            } catch (IOException ignored) {
            }
        }
    }

    String gameTree() {
        // Only native_tree is read, and null means no tree has been set.
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("native_tree", null);
    }

    void setGameTree(String tree) {
        // Written under both keys.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .edit().putString("native_tree", tree).putString("tree", tree).apply();
    }

    /** Cache for {@link #lastSession(Runnable)}, keyed on the log's path, size and
     *  modification time; the log is parsed off the calling thread. */
    private static List<String> sessionCache;
    private static String sessionKey;
    private static boolean sessionBusy;
    private static final Object sessionLock = new Object();

    /** Human summary of the most recent telemetry log instead of raw JSONL:
     *  duration, average and worst frame rate, hitches and audio xruns. Missing
     *  fields read as 0.
     *
     *  Never blocks the caller: on a cache miss this returns a placeholder (or the
     *  previous summary) at once, parses on a worker thread, and runs `onReady`
     *  once the result is cached. */
    List<String> lastSession(Runnable onReady) {
        File dir = context.getExternalFilesDir("logs");
        // dir is null when external storage is unavailable, and that case is treated like having
        // no logs.
        final File[] files = dir == null ? null : dir.listFiles((d, name) -> name.startsWith("telemetry-") && name.endsWith(".jsonl"));
        if (files == null || files.length == 0) {
            ArrayList<String> out = new ArrayList<>();
            out.add("Журналов пока нет: игра ещё не запускалась.");
            return out;
        }
        File newest = files[0];
        // The newest log is picked by modification time, and ties keep the earlier file in the
        // listing.
        for (File f : files) if (f.lastModified() > newest.lastModified()) newest = f;
        final File last = newest;
        // The key changes when the log grows or is touched, so a log still being written gets
        // parsed again.
        final String key = last.getPath() + ":" + last.length() + ":" + last.lastModified();
        synchronized (sessionLock) {
            if (key.equals(sessionKey) && sessionCache != null) return sessionCache;
            // Only one parse runs at a time. A call made during a parse starts no worker, and its
            // onReady is never run. Only the caller that started the worker is notified.
            if (!sessionBusy) {
                sessionBusy = true;
                new Thread(() -> {
                    List<String> parsed = lastSession(last);
                    synchronized (sessionLock) {
                        sessionKey = key;
                        sessionCache = parsed;
                        sessionBusy = false;
                    }
                    // Runs on the worker thread, after the lock is released.
                    if (onReady != null) onReady.run();
                }, "MetroLastSession").start();
            }
            if (sessionCache != null) return sessionCache; // previous summary while the new one is parsed
        }
        ArrayList<String> out = new ArrayList<>();
        out.add("Читаю журнал последнего запуска…");
        return out;
    }

    private List<String> lastSession(File last) {
        ArrayList<String> out = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(last.toPath(), StandardCharsets.UTF_8);
            double frames = 0, seconds = 0, minFps = 1e9;
            int hitches = 0, xruns = 0;
            // The first line of the log is skipped.
            for (int i = 1; i < lines.size(); i++) {
                JSONObject row = new JSONObject(lines.get(i));
                double fps = row.optDouble("fps", 0);
                double t = row.optDouble("elapsed", 0);
                // Summing fps × elapsed weights the average by time. For example, 60 fps for 2 s
                // plus 30 fps for 1 s gives 150/3 = 50.
                frames += fps * t;
                seconds += t;
                // minFps starts at the 1e9 sentinel and ignores zero-fps rows. If it is never
                // lowered, it is shown as 0.
                if (fps > 0) minFps = Math.min(minFps, fps);
                JSONArray h = row.optJSONArray("hitchesMs");
                if (h != null) hitches += h.length();
                JSONObject audio = row.optJSONObject("audio");
                if (audio != null) xruns += audio.optInt("xruns", 0);
            }
            out.add("Последний запуск: " + new SimpleDateFormat("d MMMM, HH:mm", new Locale("ru")).format(new Date(last.lastModified())));
            // The cast applies before / and %, so 125.7 s reads as 2 мин 5 с.
            out.add(String.format(new Locale("ru"), "Длительность: %d мин %d с", (int) seconds / 60, (int) seconds % 60));
            if (seconds > 0) {
                out.add(String.format(new Locale("ru"), "Средняя частота: %.1f кадра в секунду, худшая секунда: %.0f",
                        frames / seconds, minFps == 1e9 ? 0 : minFps));
            }
            out.add("Рывков дольше обычного: " + hitches + ", срывов звука: " + xruns);
            out.add("Папка журналов: Android/data/" + context.getPackageName() + "/files/logs");
        } catch (Exception e) {
            // Any failure, including one malformed JSON line, leaves only this message, because
            // the summary lines are added after the loop.
            out.add("Журнал не прочитан: " + e.getMessage());
        }
        return out;
    }
}
