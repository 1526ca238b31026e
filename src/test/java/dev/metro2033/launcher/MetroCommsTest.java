/*
 * Exercises the launcher's communication paths against the local service that ServiceTestBase
 * starts: news dialogs and notifications, the news inbox, the periodic check and upload jobs, the
 * report queue, cancelling a fetch on pause, and the engine log files that reports attach. Each
 * test drives real activities through Robolectric, finds dialogs by title and polls with until,
 * which turns the main looper between checks so that background work posted back to the main
 * thread can finish. The tests share the app's preferences, the no-backup report queue and the
 * server's recorded events and reports.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** News, update check, reports and engine logs against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MetroCommsTest extends ServiceTestBase {
    /** A signed update offer that nothing can verify; the stand-in's {} must leave it. */
    static final String CACHE = "{\"payload\":\"{}\",\"sig\":\"AAAA\"}";

    @Test public void newsShownInTheLauncherAndInbox() throws Exception {
        // Seeds the update cache with an offer whose signature cannot verify; the final assert of
        // this test checks that the service's reply left it byte for byte unchanged.
        MetroComms.prefs(app).edit().putString("update_cache", CACHE).apply();
        MetroLauncherActivity launcher = Robolectric.buildActivity(MetroLauncherActivity.class).setup().get();
        // The diagnostics choice comes before any news.
        press(dialog("Метро 2023"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(MetroReports.enabled(app));
        AlertDialog news = dialog("Вылазка на поверхность");
        // The status line appears only after the service has answered, so it is polled for rather
        // than checked once.
        until(() -> shows(launcher, "Сервис на связи · Новости, отчёты и лавка работают через стенд"));
        assertEquals("Позже", news.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(news, AlertDialog.BUTTON_POSITIVE);
        // The positive news button starts an activity for the news link; getNextStartedActivity
        // also consumes that intent from the queue.
        assertEquals("https://game-portal.example/news", shadowOf(app).getNextStartedActivity().getDataString());
        // The same news also leaves notification 5103 posted.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5103));
        // Events reach the server asynchronously, hence the polling; ids are compared as Long
        // because that is how the recorded event stores them.
        until(() -> server.events.stream().anyMatch(e -> e.get("id").equals(2L) && e.get("event").equals("clicked")));
        // An exact count, so a missing or extra shown event makes this wait time out rather than
        // pass.
        until(() -> server.events.stream().filter(e -> e.get("event").equals("shown")).count() == 3);
        assertEquals(CACHE, MetroComms.prefs(app).getString("update_cache", null));
        // The social row's news key opens the inbox; a message shows its own buttons.
        launcher.openNews();
        AlertDialog inbox = dialog("Новости Metro");
        // The inbox lists four messages; index 3, the last, opens the message titled Сохранения.
        assertEquals(4, shadowOf(inbox).getItems().length);
        shadowOf(inbox).clickOnItem(3);
        AlertDialog saves = dialog("Сохранения");
        assertEquals("Закрыть", saves.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // That message can only be closed with its own button, not by back or a touch outside.
        assertFalse(shadowOf(saves).isCancelable());
    }

    @Test public void manualReportFromSettingsIsSentByTheJob() throws Exception {
        // The periodic job turns pending news into notifications before any launch.
        assertFalse(runJob(MetroComms.CHECK_JOB));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5103));
        MetroLauncherActivity launcher = Robolectric.buildActivity(MetroLauncherActivity.class).setup().get();
        // Declined diagnostics still let the user send a report of their own.
        press(dialog("Метро 2023"), AlertDialog.BUTTON_NEGATIVE);
        launcher.openCommunicationSettings();
        // The neutral button of the settings dialog opens the manual report form.
        press(dialog("Уведомления и диагностика"), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog note = dialog("Отправить отчёт Metro");
        ((EditText) shadowOf(note).getView()).setText("Вылет на Кремле");
        press(note, AlertDialog.BUTTON_POSITIVE);
        // Sending only queues the report, on a background path, so the queue count is polled.
        until(() -> MetroReports.queued(app) == 1);
        // The upload job empties the queue; the server stores each received report as a numbered
        // JSON file, the first as 1.json.
        assertFalse(runJob(MetroComms.UPLOAD_JOB));
        assertEquals(0, MetroReports.queued(app));
        JSONObject report = new JSONObject(Files.readString(new File(server.reports, "1.json").toPath()));
        assertEquals("manual", report.getString("kind"));
        assertEquals("Вылет на Кремле", report.getString("user_text"));
        // The same settings switch news off and diagnostics on.
        launcher.openCommunicationSettings();
        AlertDialog settings = dialog("Уведомления и диагностика");
        ViewGroup box = (ViewGroup) shadowOf(settings).getView();
        ((CheckBox) box.getChildAt(0)).setChecked(false);
        ((CheckBox) box.getChildAt(2)).setChecked(true);
        press(settings, AlertDialog.BUTTON_POSITIVE);
        assertFalse(MetroComms.newsEnabled(app));
        assertTrue(MetroReports.enabled(app));
    }

    @Test public void rejectedReportIsSetAsideAndAnUnreachableServiceRetried() throws Exception {
        MetroReports.setEnabled(app, true);
        File queue = new File(app.getNoBackupFilesDir(), "metro-reports");
        // A queue entry whose name ends in .gz but whose bytes are not gzip.
        File report = new File(queue, "1-broken.gz");
        queue.mkdirs();
        Files.write(report.toPath(), "not gzip".getBytes(StandardCharsets.UTF_8));
        server.stop();
        // With the service stopped, flush returns false and the entry stays in place for a later
        // try.
        assertFalse(MetroReports.flush(app));
        assertTrue(report.isFile());
        // The new server listens on a fresh port, so api_base has to be rewritten before the next
        // flush.
        server = new standin.ServiceStandIn(0, new File("stubs/server/data"), null);
        pointAt(server.apiBase());
        // Once the service is reachable flush succeeds even though the entry is unreadable: it is
        // renamed with a .rejected suffix and no longer counts as queued.
        assertTrue(MetroReports.flush(app));
        assertTrue(new File(queue, "1-broken.gz.rejected").isFile());
        assertEquals(0, MetroReports.queued(app));
    }

    @Test public void pauseCancelsTheFetchAndKeepsTheUpdateCache() throws Exception {
        MetroComms.prefs(app).edit().putString("update_cache", CACHE).apply();
        // The socket is bound with a backlog of 4 but never accepts or answers, so the launcher's
        // request stays blocked waiting for a reply.
        try (ServerSocket silent = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            pointAt("http://127.0.0.1:" + silent.getLocalPort() + "/api/shop/");
            ActivityController<MetroLauncherActivity> launcher = Robolectric.buildActivity(MetroLauncherActivity.class).setup();
            // The launcher's comms worker is found by its thread name among all live threads.
            Thread worker = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("MetroLauncherComms")).findFirst().orElseThrow();
            // Gives the fetch time to start and block before the activity is paused.
            Thread.sleep(300);
            launcher.pause();
            // Pause must end the blocked fetch: the worker has to be gone within three seconds.
            worker.join(3000);
            assertFalse(worker.isAlive());
        }
        assertEquals(CACHE, MetroComms.prefs(app).getString("update_cache", null));
    }

    @Test public void engineLogsAreTheFilesReportsAttach() throws Exception {
        EngineDevLog.start(app);
        // The run id is the middle part of the logcat file name, logcat-<id>.txt.
        String id = EngineDevLog.logcatFile().getName().replaceAll("logcat-(.*)\\.txt", "$1");
        assertTrue(id, id.matches("\\d{8}-\\d{6}-\\d+"));
        // The telemetry file sits beside the logcat file and carries the same id.
        assertEquals(new File(EngineDevLog.logcatFile().getParentFile(), "telemetry-" + id + ".jsonl"), EngineDevLog.telemetryFile());
        Files.writeString(EngineDevLog.logcatFile().toPath(), "E metro: engine line\n");
        Files.writeString(EngineDevLog.graphicsFile().toPath(), "{\"pipeline\":1}\n");
        Files.writeString(EngineDevLog.telemetryFile().toPath(), "{\"header\":1}\n{\"fps\":60,\"elapsed\":2}\n");
        EngineDevLog.append("engine-results.jsonl", "{\"entryProbe\":true}\n");
        // append creates the named file in that same log directory.
        assertTrue(new File(EngineDevLog.logcatFile().getParentFile(), "engine-results.jsonl").isFile());
        // A manual report with empty text is queued as a gzip file; the test reads the first .gz
        // entry back.
        MetroReports.manual(app, "");
        File[] queued = new File(app.getNoBackupFilesDir(), "metro-reports").listFiles((d, n) -> n.endsWith(".gz"));
        JSONObject report;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(queued[0].toPath()))) {
            report = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // log_tail holds both the logcat line and the graphics file's line; the telemetry lines go
        // to a separate telemetry_tail.
        assertTrue(report.getString("log_tail").contains("E metro: engine line"));
        assertTrue(report.getString("log_tail").contains("{\"pipeline\":1}"));
        assertTrue(report.getString("telemetry_tail").contains("\"elapsed\":2"));
        // Only a recent low-memory exit of the engine process counts.
        android.app.ActivityManager manager = app.getSystemService(android.app.ActivityManager.class);
        // An exit recorded under the main process name does not count, even with a low-memory
        // reason.
        shadowOf(manager).addApplicationExitInfo(app.getPackageName(), 1, ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        assertFalse(EngineDevLog.recentEngineMemoryKill());
        // Only an exit of the :engine process, stamped with the current time, makes the check
        // true.
        shadowOf(manager).addApplicationExitInfo(org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName() + ":engine").setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setTimestamp(System.currentTimeMillis()).build());
        assertTrue(EngineDevLog.recentEngineMemoryKill());
    }

    /** Runs the job as the scheduler would; returns whether it asked to be retried. */
    private static boolean runJob(int id) throws Exception {
        // A fresh job service is built for each run, so no state carries over between calls.
        MetroCommsJob job = Robolectric.buildService(MetroCommsJob.class).create().get();
        // JobParameters has no public constructor, so it is built by reflection with this
        // 13-argument signature; only the job id is filled in, every other argument is null, zero
        // or false.
        job.onStartJob(JobParameters.class.getConstructor(android.os.IBinder.class, String.class, int.class,
                android.os.PersistableBundle.class, android.os.Bundle.class, android.content.ClipData.class, int.class,
                boolean.class, boolean.class, boolean.class, android.net.Uri[].class, String[].class, android.net.Network.class)
                .newInstance(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        // onStartJob hands the work off; the looper is turned until the job reports finished.
        until(() -> shadowOf(job).getIsJobFinished());
        // This is the reschedule flag the job passed when it finished.
        return shadowOf(job).getIsRescheduleNeeded();
    }
}
