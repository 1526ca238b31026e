/*
 * Fetches the developer's broadcast list from the server, decides from stored flags whether each
 * item should be shown, and posts notification items as system notifications, reporting shown and
 * clicked events back to the server. fetchAsync runs fetch on a background thread, loads the image
 * for the first due dialog, and hands the list to the main thread. Display rules combine the
 * in-process set shownThisLaunch with persistent flags in the "metro-comms" preferences: bc_seen_,
 * bc_clicked_ and bc_notified_ plus the item id. A caller checks isDue, then calls markShown and,
 * on a button press, markClicked.
 */
package dev.metro2033.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Сообщения от разработчика. Список целиком с сервера ({@code broadcast}). Виды:
 * <ul>
 *   <li>dialog / important — лончер показывает диалог при запуске;</li>
 *   <li>notification — системное уведомление.</li>
 * </ul>
 * Показ управляется полем {@code show}: {@code once} (раз в жизни), {@code until_clicked}
 * (до перехода по кнопке) и {@code every_launch} (каждый запуск).
 */
final class MetroBroadcasts {

    static final String URL_API = "https://news-host.example/api/broadcast";
    /**
     * Recreating a channel with an existing id keeps any importance the user already chose, so a
     * channel muted in settings stays muted.
     */
    private static final String CHANNEL = "metro_news";
    /**
     * Added to the item id for both the notification id and the PendingIntent request code, so
     * item 7 uses slot 5107.
     */
    private static final int NOTIFICATION_BASE = 5100;

    /** Уже показанное за текущий запуск: id объявлений. */
    private static final Set<Integer> shownThisLaunch = new HashSet<>();

    static final class Button { String text, url; }

    static final class Item {
        int id;
        String kind;
        /** once | until_clicked | every_launch. */
        String show;
        String title;
        String body;
        String imageUrl;
        Bitmap image;  // подгружается только для due-диалога
        final List<Button> buttons = new ArrayList<>();
    }

    /**
     * fetchAsync invokes this on the main thread.
     */
    interface Result { void done(List<Item> items); }

    private MetroBroadcasts() {}

    /**
     * Returns an empty list when the request or parsing fails; an exception partway through the
     * array keeps the items parsed before it.
     */
    static List<Item> fetch(Context c) {
        List<Item> out = new ArrayList<>();
        HttpURLConnection con = null;
        try {
            String gpu = c.getSharedPreferences("metro-comms", Context.MODE_PRIVATE)
                    .getString("gpu_renderer", "");
            // Version, device name, GPU string and install id are URL-encoded by enc, which turns
            // null into an empty value.
            String q = "?v=" + enc(MetroUpdates.installedVersion(c))
                    + "&dev=" + enc(Build.MANUFACTURER + " " + Build.MODEL)
                    + "&gpu=" + enc(gpu)
                    + "&sdk=" + Build.VERSION.SDK_INT;
            q += "&install=" + enc(MetroReports.installId(c));
            JSONObject response = MetroHttp.json(
                    MetroEndpoints.api(c, "broadcast") + q, null, 2097152);
            JSONArray arr = response != null ? response.optJSONArray("items") : null;
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item it = new Item();
                // A missing id gives 0, and the item is then dropped below.
                it.id = o.optInt("id");
                // Defaults make an item with no kind or show a dialog shown once.
                it.kind = o.optString("kind", "dialog");
                it.show = o.optString("show", "once");
                it.title = o.optString("title", "");
                it.body = o.optString("body", "");
                it.imageUrl = o.optString("image_url", "");
                JSONArray b = o.optJSONArray("buttons");
                if (b != null) {
                    // Only the first three entries are examined, and empty-text ones are then
                    // skipped: with ["", "A", "B", "C"] only A and B are kept.
                    for (int k = 0; k < b.length() && k < 3; k++) {
                        JSONObject bo = b.getJSONObject(k);
                        Button bt = new Button();
                        bt.text = bo.optString("text", "");
                        bt.url = bo.optString("url", "");
                        if (!bt.text.isEmpty()) it.buttons.add(bt);
                    }
                }
                // Keeps only positive ids, which all preference keys and notification slots are
                // built from.
                if (it.id > 0) out.add(it);
            }
        } catch (Exception ignored) {
        } finally {
            if (con != null) con.disconnect();
        }
        return out;
    }

    /** Загрузка в фоновом потоке → результат на main thread. */
    static void fetchAsync(Context c, Result result) {
        // The application context is used so the thread holds no activity.
        Context app = c.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<Item> items = fetch(app);
            // Картинку качаем только для первого диалога, который пора показать.
            for (Item it : items) {
                if (!(it.kind.equals("dialog") || it.kind.equals("important"))) continue;
                if (!isDue(app, it)) continue;
                if (!it.imageUrl.isEmpty()) it.image = loadImage(it.imageUrl);
                break;
            }
            main.post(() -> result.done(items));
        }, "broadcasts").start();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("metro-comms", Context.MODE_PRIVATE);
    }

    /** Пора ли показать объявление по правилу {@code show}. */
    static boolean isDue(Context c, Item it) {
        SharedPreferences p = prefs(c);
        // Unknown show values fall into the once rule. once relies only on the persistent seen
        // flag, so it is never due again after markShown in any run.
        switch (it.show) {
            case "every_launch":
                return !shownThisLaunch.contains(it.id);
            case "until_clicked":
                // Due on every launch until a click is stored, but only once per run.
                return !p.getBoolean("bc_clicked_" + it.id, false)
                        && !shownThisLaunch.contains(it.id);
            case "once":
            default:
                return !p.getBoolean("bc_seen_" + it.id, false);
        }
    }

    /** Отметить показанным (для статистики и правила показа). */
    static void markShown(Context c, Item it) {
        // Writes the seen flag for every kind; only the once rule reads it.
        shownThisLaunch.add(it.id);
        prefs(c).edit().putBoolean("bc_seen_" + it.id, true).apply();
        report(c, it.id, "shown");
    }

    /** Отметить переход по кнопке (для until_clicked). */
    static void markClicked(Context c, Item it, boolean withLink) {
        // The click flag is stored even without a link, but the server is told only when withLink
        // is true.
        prefs(c).edit().putBoolean("bc_clicked_" + it.id, true).apply();
        if (withLink) report(c, it.id, "clicked");
    }

    /** Нормализует url кнопки: пусто → null, «download» → страница «Скачать», иначе только http(s). */
    static String resolveUrl(String url) {
        if (url == null || url.isEmpty()) return null;
        if (url.equals("download")) return "https://news-host.example/skachat";
        String u = url.trim();
        return (u.startsWith("https://") || u.startsWith("http://")) ? u : null;
    }

    /** Шлём неотработанные kind=notification системными уведомлениями. */
    static void notifyPending(Context c) {
        // Runs the network fetch on the calling thread and discards the undelivered list.
        notifyItems(c, fetch(c));
    }

    /** Шлёт неотработанные объявления из уже загруженных {@code items}; возвращает недоставленные. */
    static synchronized List<Item> notifyItems(Context c, List<Item> items) {
        List<Item> undelivered = new ArrayList<>();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Item it : items) {
            if (!it.kind.equals("notification")) continue;
            if (prefs(c).getBoolean("bc_notified_" + it.id, false)) continue;
            if (nm == null || !nm.areNotificationsEnabled()) {
                undelivered.add(it);
                continue;
            }
            // The channel is recreated for each item; this is required before the channel's
            // importance can be read.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Новости",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Сообщения от разработчика Metro Mobile");
            nm.createNotificationChannel(ch);
            // Канал мог быть заглушён вручную (IMPORTANCE_NONE) — считаем недоставленным.
            if (nm.getNotificationChannel(CHANNEL).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                undelivered.add(it);
                continue;
            }
            // Тап открывает ссылку первой кнопки, иначе лончер.
            String url = it.buttons.isEmpty() ? null : resolveUrl(it.buttons.get(0).url);
            Intent open = url != null
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    : new Intent(c, MetroLauncherActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A per-item request code keeps FLAG_UPDATE_CURRENT from overwriting another item's
            // pending intent.
            PendingIntent pi = PendingIntent.getActivity(c, NOTIFICATION_BASE + it.id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(c, CHANNEL);
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(it.title.isEmpty() ? "Metro Mobile" : it.title)
                    .setContentText(MetroUpdates.firstLines(it.body, 1))
                    .setStyle(new Notification.BigTextStyle().bigText(it.body))
                    .setContentIntent(pi).setAutoCancel(true);
            try {
                // The notified flag and the report follow only a successful notify, so a failed
                // item is retried on a later call.
                nm.notify(NOTIFICATION_BASE + it.id, b.build());
                prefs(c).edit().putBoolean("bc_notified_" + it.id, true).apply();
                report(c, it.id, "shown");
            } catch (SecurityException e) {
                // Нет разрешения на уведомления — считаем недоставленным.
                undelivered.add(it);
            }
        }
        return undelivered;
    }

    /** Помечает объявление доставленным принудительно. */
    static void markNotified(Context c, Item it) {
        // Sets the flag notifyItems checks, so the item is skipped from then on without being
        // posted or reported.
        prefs(c).edit().putBoolean("bc_notified_" + it.id, true).apply();
    }

    /** Шлём факт события на сервер (для статистики), с уникальным event_id. */
    static void report(Context c, int id, String event) {
        // Fire-and-forget on its own thread; errors are dropped and the caller never learns the
        // outcome.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(MetroEndpoints.api(c, "broadcast")).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                // Each call sends a fresh random event_id.
                byte[] body = new JSONObject()
                        .put("id", id).put("event", event)
                        .put("event_id", UUID.randomUUID().toString())
                        .toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = con.getOutputStream()) { os.write(body); }
                // Reading the response code makes the request complete; the response body is
                // ignored.
                con.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (con != null) con.disconnect();
            }
        }, "broadcast-report").start();
    }

    static Bitmap loadImage(String url) {
        // Only http(s) urls pass; "download" also passes resolveUrl but is then fetched as given.
        if (resolveUrl(url) == null) return null;  // только http(s)
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(12000);
            if (con.getResponseCode() != 200) return null;
            // Bodies over 4 MiB are rejected and give null.
            byte[] bytes = readBytes(con.getInputStream(), 4 * 1024 * 1024);
            if (bytes == null) return null;
            // Downsampling до ≤1600 px по стороне, чтобы большая картинка не раздувала heap.
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            int sample = 1;
            while (o.outWidth / sample > 1600 || o.outHeight / sample > 1600) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, d);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /**
     * Gives an empty string instead of null when the limit is exceeded.
     */
    private static String readAll(InputStream in, int max) throws IOException {
        byte[] b = readBytes(in, max);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Takes ownership of the stream and closes it. Exactly max bytes are accepted; one byte more
     * returns null.
     */
    private static byte[] readBytes(InputStream in, int max) throws IOException {
        try (InputStream is = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n, total = 0;
            while ((n = is.read(buf)) > 0) {
                total += n;
                if (total > max) return null;
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }
}
