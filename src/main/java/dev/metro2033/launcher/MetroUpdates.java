/*
 * Finds, caches and announces launcher updates. fetch downloads a signed JSON envelope and hands
 * it to parse. parse verifies it through MetroUpdateTrust and keeps it only if it describes a
 * newer, well-formed build with at least one allowed download URL. The envelope is cached in
 * preferences so that cached can re-run the same checks offline. due/markShown and notifyIfNew
 * each store an Info.key under their own preference ("update_shown", "update_notified"), so the
 * prompt and the notification each appear once per release.
 */
package dev.metro2033.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class MetroUpdates {
    static final String EXTRA_SHOW = "metro_show_update";
    static final String URL_APK = "https://game-updates.example/skachat";
    private static final int NOTIFICATION_ID = 203302;
    private static final String CHANNEL = "metro_updates";
    /**
     * Result of parse. download is only ever appended to, so its order is the order of valid URLs
     * in the payload.
     */
    static final class Info {
        String version;
        long code;
        final ArrayList<String> download = new ArrayList<>();
        String changelog;
        String sha256;
        long size;
        /**
         * Combines code and version, so a change in either makes a new key; for example, code 45
         * with version 2.1 gives "45:2.1".
         */
        String key() { return code + ":" + version; }
        /**
         * parse never returns an Info with an empty list, so the URL_APK fallback applies only
         * when the list was left empty.
         */
        String downloadUrl() { return download.isEmpty() ? URL_APK : download.get(0); }
    }
    private MetroUpdates() {}
    /**
     * Falls back to "0" when the package lookup throws, so compare still gets a version string.
     */
    static String installedVersion(Context context) {
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ignored) { return "0"; }
    }
    /**
     * Returns 0 on failure, so any positive remote version_code then counts as newer.
     */
    static long installedCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (Exception ignored) { return 0L; }
    }
    /**
     * Splits on runs of non-digits and compares the number groups in order, padding the shorter
     * side with 0. For example, "1.10" vs "1.9" compares 10 with 9 and gives 1, and "2.0" equals
     * "2". Letters vanish, so "1.0-beta" equals "1.0". A leading separator yields an empty first
     * group, which number turns into 0.
     */
    static int compare(String left, String right) {
        String[] a = left.split("[^0-9]+");
        String[] b = right.split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long l = number(i < a.length ? a[i] : "0");
            long r = number(i < b.length ? b[i] : "0");
            if (l != r) return l < r ? -1 : 1;
        }
        return 0;
    }
    /**
     * Empty groups and groups too long for a long both become 0.
     */
    private static long number(String value) {
        try { return Long.parseLong(value); }
        catch (Exception ignored) { return 0L; }
    }

    /**
     * The signature is checked on the raw payload string before it is parsed, so no field of an
     * unsigned payload is ever read.
     */
    private static Info parse(Context context, JSONObject signed) {
        if (signed == null) return null;
        String payload = signed.optString("payload", "");
        String signature = signed.optString("sig", "");
        if (!MetroUpdateTrust.verify(payload, signature)) return null;
        JSONObject root;
        try { root = new JSONObject(payload); }
        catch (Exception ignored) { return null; }
        // min_sdk defaults to 1000, above any current SDK level, so a payload without it is
        // rejected. app must be exactly "metro".
        if (!"metro".equals(root.optString("app")) || root.optInt("min_sdk", 1000) > Build.VERSION.SDK_INT) return null;
        Info info = new Info();
        info.version = root.optString("version", "");
        info.code = root.optLong("version_code", 0L);
        if (info.version.isEmpty() || info.version.length() > 40) return null;
        // Newness uses version_code when it is positive, otherwise the dotted version. The range
        // check further down rejects a code below 1, so an accepted payload always has a positive
        // code.
        boolean newer = info.code > 0 ? info.code > installedCode(context)
                : compare(info.version, installedVersion(context)) > 0;
        if (!newer) return null;
        info.changelog = root.optString("changelog", "");
        info.sha256 = root.optString("sha256", "");
        info.size = root.optLong("size", 0L);
        // Codes beyond Integer.MAX_VALUE are rejected as well.
        if (info.code < 1 || info.code > Integer.MAX_VALUE) return null;
        // sha256 must be exactly 64 lowercase hex characters, so an uppercase digest fails.
        if (info.size <= 0 || !info.sha256.matches("[a-f0-9]{64}")) return null;
        JSONArray urls = root.optJSONArray("download");
        if (urls != null) {
            // Reads at most the first 8 entries and silently skips any that fail officialUrl, so
            // downloadUrl gets the first valid one.
            for (int i = 0; i < urls.length() && i < 8; i++) {
                String candidate = urls.optString(i);
                if (MetroUpdateTrust.officialUrl(candidate)) info.download.add(candidate);
            }
        }
        if (info.download.isEmpty()) return null;
        return info;
    }

    static Info fetch(Context context) {
        try {
            JSONObject signed = MetroHttp.json(MetroEndpoints.api(context, "version"), null, 100_000);
            Info info = parse(context, signed);
            // The cache is overwritten when the envelope is null (stored as "{}", which cached
            // then parses to null) or when parse accepted it. A rejected envelope leaves the
            // previous cache in place.
            if (signed == null || info != null) {
                MetroComms.prefs(context).edit().putString("update_cache", signed == null ? "{}" : signed.toString()).apply();
            }
            return info;
        } catch (Exception e) {
            Log.d("MetroUpdates", "Update check deferred");
            return null;
        }
    }

    /**
     * Re-runs parse on the stored envelope, so the signature and newness are checked again. Once
     * that build is installed, the same envelope no longer counts as newer and gives null.
     */
    static Info cached(Context context) {
        try {
            JSONObject signed = new JSONObject(MetroComms.prefs(context).getString("update_cache", "{}"));
            return parse(context, signed);
        } catch (Exception ignored) { return null; }
    }

    static boolean due(Context context, Info info) {
        SharedPreferences prefs = MetroComms.prefs(context);
        // Stays true until markShown stores this key; a release with another code or version is
        // due again.
        return !info.key().equals(prefs.getString("update_shown", ""));
    }

    static void markShown(Context context, Info info) {
        MetroComms.prefs(context).edit().putString("update_shown", info.key()).apply();
    }

    /**
     * Returns quietly when updates are disabled, the key was already notified, notifications are
     * off, or the user set the channel to none. The key is stored only after notify succeeds, so a
     * post refused with SecurityException is retried on the next call.
     */
    static void notifyIfNew(Context context, Info info) {
        if (!MetroComms.updatesEnabled(context)) return;
        SharedPreferences prefs = MetroComms.prefs(context);
        if (info.key().equals(prefs.getString("update_notified", ""))) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        // Creating an existing channel again keeps the importance the user chose, which is why the
        // next step reads it back.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Обновления Метро 2023", NotificationManager.IMPORTANCE_DEFAULT));
        if (manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return;

        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing top instance of the activity
        // instead of stacking a new one.
        Intent open = new Intent(context, MetroLauncherActivity.class)
                .putExtra(EXTRA_SHOW, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT makes each post refresh the extras of the
        // same PendingIntent.
        PendingIntent click = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Метро 2023: версия " + info.version)
                .setContentText("Что нового и где скачать обновление")
                .setStyle(new Notification.BigTextStyle().bigText(firstLines(info.changelog, 6)))
                .setAutoCancel(true)
                .setContentIntent(click)
                .build();
        try {
            // The same id each time, so a later release replaces the earlier notification.
            manager.notify(NOTIFICATION_ID, note);
            prefs.edit().putString("update_notified", info.key()).apply();
        } catch (SecurityException ignored) {}
    }

    /**
     * Keeps up to maximum non-blank lines, trimmed and joined by '\n'; null gives "". For example,
     * "a\n\n  b \nc" with 2 gives "a\nb". Because the count is checked after appending, a maximum
     * of 0 or less still yields one line.
     */
    static String firstLines(String value, int maximum) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (String line : value.split("\n")) {
            if (line.trim().isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(line.trim());
            if (++count >= maximum) break;
        }
        return out.toString();
    }
}
