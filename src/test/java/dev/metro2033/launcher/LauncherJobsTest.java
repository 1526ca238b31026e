/*
 * Drives MetroLauncherActivity under Robolectric and checks what its jobs leave behind: drawn
 * text, files, preferences, toasts, dialogs and started intents. Each test first puts preferences,
 * files or system state in place, then calls start(), which builds the activity, finds its
 * LauncherView and waits for the GPU info thread. After that the test acts through taps in design
 * space, direct launcher calls or picker answers. Work on a named worker thread must be settled
 * before asserting, because its results only appear once the main looper runs what the thread
 * posted.
 */
package dev.metro2033.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher's own jobs, through MetroLauncherActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); a second start() in the same test replaces both the controller and the view,
     * as the first-run test does after destroying the first activity.
     */
    private ActivityController<MetroLauncherActivity> controller;
    private MetroLauncherActivity launcher;
    private LauncherView view;

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MetroLauncherActivity.class).setup();
        launcher = controller.get();
        // The LauncherView is the first child of the first child of the content frame; if the
        // layout gains a wrapper or reorders children, this cast fails.
        view = (LauncherView) ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The launcher spawns this GPU info thread while it starts; settling here keeps its posted
        // results from landing in the middle of a test's later steps.
        settle("MetroGpuInfo");
    }

    /** Waits for the app's worker threads of that name, then runs what they posted. */
    private static void settle(String thread) throws InterruptedException {
        // Only threads alive at this moment are listed, so a thread not started yet is not waited
        // for and only the looper idle runs. Each matching thread gets up to 10 seconds, and a
        // timeout is not reported.
        for (Thread running : Thread.getAllStackTraces().keySet())
            if (running.getName().equals(thread)) running.join(10_000);
        // Runs whatever the joined threads posted to the main thread, such as UI updates and
        // toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the view draws now, a line per label. */
    private String shown() {
        StringBuilder text = new StringBuilder();
        // The canvas subclass records every drawText call in draw order instead of painting
        // pixels. The bitmap is the view's size, so the view must be laid out with a nonzero width
        // and height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String line, float x, float y, Paint paint) { text.append(line).append('\n'); }
        });
        return text.toString();
    }

    /** A tap at a point of the view's design space. */
    static void tap(LauncherView view, float x, float y) {
        touch(view, x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void touch(LauncherView view, float x, float y, int... actions) {
        // The design area is fitted into the view with one uniform scale and centred. If the view
        // is twice the design width and three times its height, scale is 2 and the leftover height
        // is split into equal top and bottom margins, which the y offset below adds.
        float scale = Math.min(view.getWidth() / LauncherView.W, view.getHeight() / LauncherView.H);
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, (view.getWidth() - scale * LauncherView.W) / 2 + x * scale,
                    (view.getHeight() - scale * LauncherView.H) / 2 + y * scale, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Answers the picker the launcher opened last with a file. */
    private void answer(File file) {
        // Takes the most recent startActivityForResult and replies to it as if the user picked the
        // file, so it must follow the launcher call that opened the picker.
        ShadowActivity.IntentForResult asked = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void adreno() {
        // Stores ready GPU info under the current Build.FINGERPRINT, so the launcher can use it
        // instead of probing the GPU itself.
        MetroComms.prefs(app).edit().putString("vulkan_info_build", Build.FINGERPRINT)
                .putString("vulkan_info", "{\"available\":true,\"gpu\":\"Adreno (TM) 740\",\"deviceApi\":\"1.3.128\"}").apply();
    }

    private File profile(String text) throws Exception {
        // Writes the game profile at the launcher's own path under the app's files folder; the
        // CRLF line ends match the ones the launcher is expected to keep when it rewrites the
        // file.
        File profile = new File(app.getFilesDir(), LauncherConfig.PROFILE);
        profile.getParentFile().mkdirs();
        Files.write(profile.toPath(), text.getBytes(UTF_8));
        return profile;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static File zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and text pairs; an odd count throws on the missing text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        return file;
    }

    @Test public void mainMenuShowsGpuLineHintsAndJournalAndOpensSite() throws Exception {
        adreno();
        // The battery temperature is in tenths of a degree, so 423 is 42.3 °C, which the menu
        // shows as 42. EXTRA_PLUGGED 1 is AC power and adds the charger advice.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 423).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        File logs = app.getExternalFilesDir("logs");
        // Two telemetry records of 60 seconds each, at 22 and 18 fps, give the 2 minute run, the
        // average of (22+18)/2 = 20 and the worst second of 18. The two hitchesMs entries and the
        // 3 audio xruns give the last journal line.
        Files.write(new File(logs, "telemetry-1.jsonl").toPath(), ("{\"session\":1}\n"
                + "{\"fps\":22,\"elapsed\":60,\"hitchesMs\":[140,90]}\n{\"fps\":18,\"elapsed\":60,\"audio\":{\"xruns\":3}}\n").getBytes(UTF_8));
        start();
        // The run's summary is read off the main thread; the next return to the menu shows its hint.
        settle("MetroLastSession");
        controller.pause().resume();
        String menu = shown();
        assertTrue(menu, menu.contains("Видеокарта: Адрено 740 · Вулкан 1.3"));
        assertTrue(menu, menu.contains("Телефон горячий (42 °C): система замедлит игру. Дайте ему остыть и снимите с зарядки."));
        assertTrue(menu, menu.contains("В прошлый раз было 20 кадров в секунду"));

        // Opens the journal popup; 700,500 below is a tap that closes it.
        tap(view, 1270, 747);
        String journal = shown();
        assertTrue(journal, journal.contains("ЖУРНАЛ\n") && journal.contains("Длительность: 2 мин 0 с")
                && journal.contains("Средняя частота: 20,0 кадра в секунду, худшая секунда: 18")
                && journal.contains("Рывков дольше обычного: 2, срывов звука: 3"));
        tap(view, 700, 500);
        assertFalse(view.popupOpen());

        // The social row: news, then the site key.
        float[] keys = new float[2];
        int[] art = {R.drawable.launcher_btn_tg, R.drawable.launcher_btn_site};
        // inScaled is false so each key image keeps its file's pixel size instead of being scaled
        // for screen density. Each key is then drawn 92 design units high, so a 200×100 image is
        // 200×92/100 = 184 wide.
        BitmapFactory.Options native_ = new BitmapFactory.Options();
        native_.inScaled = false;
        for (int i = 0; i < 2; i++) {
            Bitmap key = BitmapFactory.decodeResource(app.getResources(), art[i], native_);
            keys[i] = key.getWidth() * 92f / key.getHeight();
        }
        // The row starts at x 40 with a 14 unit gap between keys, so this aims at the middle of
        // the second key.
        tap(view, 40 + keys[0] + 14 + keys[1] / 2, 874);
        Intent site = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://launcher-site.example/", site.getDataString());
    }

    @Test public void firstRunPicksSettingsAndNewVersionTellsWhatIsNew() throws Exception {
        adreno();
        // The profile starts at quality 0; on the first run the chosen preset rewrites it to 2,
        // keeping the key binding after it.
        File profile = profile("r_quality_level 0\r\nbind w forward\r\n");
        start();
        String first = shown();
        assertTrue(first, first.contains("НАСТРОЙКИ ПОДОБРАНЫ") && first.contains("Выбран пресет «Баланс»."));
        assertTrue(read(profile), read(profile).startsWith("r_quality_level 2\r\n"));
        // The first activity is destroyed before the second start, so the shown text comes only
        // from the new one.
        controller.pause().stop().destroy();

        // An older seen version makes the next start open the 1.0 release notes.
        MetroComms.prefs(app).edit().putString("seen_version", "0.9").apply();
        start();
        String update = shown();
        assertTrue(update, update.contains("ЧТО НОВОГО · 1.0\n• Исправлены вылеты звука посреди игры"));
    }

    @Test public void settingsPagesChangeUserCfgEnvironmentControlsAndPresets() throws Exception {
        File profile = profile("r_quality_level 2\r\nbind w forward\r\n");
        // Marking 1.0 as seen keeps the release notes popup away from the taps below.
        MetroComms.prefs(app).edit().putString("seen_version", "1.0").apply();
        start();
        // Opens the settings pages; the graphics page comes first.
        tap(view, 1270, 510);
        // «Графика»: the quality knob's «Низкое», the sharpness slider at a quarter.
        tap(view, 700, 428);
        assertTrue(read(profile), read(profile).startsWith("r_quality_level 0\r\n"));
        // The slider track starts at x 991 and is 432 units long, so a quarter is 991 + 108 =
        // 1099, which the launcher stores as 250.
        tap(view, 991 + 432 * 0.25f, 696);
        LauncherConfig config = new LauncherConfig(app);
        assertEquals("250", config.env("METRO_PRESENT_SHARPEN", null));
        // The «Максимум» preset writes its values above the key bindings.
        tap(view, 980, 230);
        // The preset's resolution lines use the device's screen size, so the expected text is
        // built from the same call.
        int[] screen = launcher.screenSize();
        assertEquals("r_quality_level 3\r\nr_af_level 1\r\nr_res_hor " + screen[0] + "\r\nr_res_vert " + screen[1]
                + "\r\nr_sun_near_range 32.\r\nbind w forward\r\n", read(profile));
        // «Управление»: aim assist off.
        tap(view, 200, 662);
        // The first tap switches to the controls page and the second turns aim assist off, stored
        // in the controls preferences that a fresh LauncherConfig reads back.
        tap(view, 600, 890);
        assertFalse(config.controls.getBoolean("assist_on", true));
        // «Раскладка кнопок» held longer than a tap still opens the layout when let go.
        touch(view, 1060, 920, MotionEvent.ACTION_DOWN);
        // Advances the main looper clock by 700 ms between down and up, long enough for any
        // long-press timer to fire first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(view, 1060, 920, MotionEvent.ACTION_UP);
        assertEquals(ControlsLayoutActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void gameFolderIsFoundCheckedAndPickedAndAMismatchIsRefused() throws Exception {
        // Three folders with identical content: one where a storage search can find it, one to
        // pick, and one that is spoiled below.
        File found = new GameFolder().write(new File(Environment.getExternalStorageDirectory(), "Games/Metro 2033"));
        File picked = new GameFolder().write(new File(app.getCacheDir(), "copy"));
        File foreign = new GameFolder().write(new File(app.getCacheDir(), "foreign"));
        // The index still promises 3000 bytes for content.vfs1, so 2999 makes this folder a
        // mismatch.
        try (RandomAccessFile archive = new RandomAccessFile(new File(foreign, "content.vfs1"), "rw")) {
            archive.setLength(2999);
        }
        // The device's shared storage, and the all-files access the user grants.
        ShadowEnvironment.addExternalDir("sdcard");
        // The search and the reads from shared storage need all-files access granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        start();
        // Before any folder is chosen, the file check reports that none is set and starts no check
        // thread.
        launcher.checkGameFiles();
        assertTrue(shown().contains("Папка игры не выбрана."));

        launcher.findGameFolder();
        settle("MetroGameFolderSearch");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Найденные папки игры", shadowOf(list).getTitle().toString());
        // Picking the first found folder runs a check on its own thread before the choice is
        // saved.
        shadowOf(list).clickOnItem(0);
        settle("metro-check-game-folder");
        // The saved tree is the resolved real path, so the expected value is resolved too.
        assertEquals(Uri.fromFile(found.toPath().toRealPath().toFile()).toString(), new LauncherConfig(app).gameTree());

        launcher.checkGameFiles();
        settle("MetroFileCheck");
        String report = shown();
        // All four archives match the index. The other language's voice archive of 512 bytes is
        // listed as removable and rounds down to 0 MB.
        assertTrue(report, report.contains("ПРОВЕРКА ФАЙЛОВ\nАрхивов в описании игры: 4, на месте и целых: 4.\nВсе нужные файлы на месте.")
                && report.contains("Можно удалить (озвучка других языков, 0 МБ): sounds.de.vfs0."));

        launcher.pickGameFolder();
        answer(picked);
        settle("metro-check-game-folder");
        assertEquals("Папка игры проверена и выбрана", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(picked).toString(), new LauncherConfig(app).gameTree());

        // The refused pick leaves the earlier choice in place and explains the size mismatch in a
        // dialog.
        launcher.pickGameFolder();
        answer(foreign);
        settle("metro-check-game-folder");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Папка игры не выбрана", shadowOf(refused).getTitle().toString());
        assertTrue(shadowOf(refused).getMessage().toString().contains("content.vfs1 и content.vfi из одного комплекта игры. Ожидается 3000 байт, найдено 2999."));
        assertEquals(Uri.fromFile(picked).toString(), new LauncherConfig(app).gameTree());
    }

    @Test public void savesAreListedExportedAndImported() throws Exception {
        // The saves folder under the app's files; auto_save at 3000 bytes is listed as 2 KB, so
        // sizes round down.
        File saves = new File(app.getFilesDir(), "recompiled/guest-files/users/metro/documents/4a games/metro 2033");
        saves.mkdirs();
        Files.write(new File(saves, "auto_save").toPath(), new byte[3000]);
        Files.write(new File(saves, "m1.player").toPath(), "level".getBytes(UTF_8));
        // android_state sits in the same folder but must stay out of both the list and the export.
        Files.write(new File(saves, "android_state").toPath(), "own".getBytes(UTF_8));
        start();
        launcher.saves(0);
        String list = shown();
        assertTrue(list, list.contains("СОХРАНЕНИЯ") && list.contains(", 2 КБ") && list.contains("m1.player — ")
                && !list.contains("android_state"));

        File copy = new File(app.getCacheDir(), "saves.zip");
        // saves(1) exports and saves(2) imports, each through a file picker that answer() replies
        // to.
        launcher.saves(1);
        answer(copy);
        settle("MetroSavesExport");
        assertEquals("Копия сохранений готова: файлов 2", ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(copy)) {
            assertEquals(2, zip.size());
            // 5 is the byte length of "level", the text the export was taken with.
            assertEquals(5, zip.getEntry("m1.player").getSize());
        }

        // Changing the save after the export shows that the import brings the older text back.
        Files.write(new File(saves, "m1.player").toPath(), "later".getBytes(UTF_8));
        launcher.saves(2);
        answer(copy);
        settle("MetroSavesImport");
        assertEquals("Сохранения возвращены: файлов 2. Прежние отложены в копию.", ShadowToast.getTextOfLatestToast());
        assertEquals("level", read(new File(saves, "m1.player")));

        launcher.saves(2);
        // A zip with no save files is refused and reports it in a toast.
        answer(zip(new File(app.getCacheDir(), "notes.zip"), "notes.txt", "no saves"));
        settle("MetroSavesImport");
        assertEquals("Вернуть не удалось: в файле нет сохранений Метро", ShadowToast.getTextOfLatestToast());
    }

    @Test public void customVulkanDriverFromElfAndZipAndBackToSystem() throws Exception {
        start();
        File elf = new File(app.getCacheDir(), "libvulkan_turnip.so");
        // A 2048 byte file that starts with the ELF magic bytes and is zero-filled after them; the
        // driver info shows it as 2 KB.
        byte[] library = new byte[2048];
        System.arraycopy(new byte[] {0x7f, 'E', 'L', 'F'}, 0, library, 0, 4);
        Files.write(elf.toPath(), library);
        File driver = new File(app.getFilesDir(), "drivers/custom-vulkan.so");

        launcher.pickVulkanDriver(true);
        answer(elf);
        settle("MetroDriverImport");
        // The imported library is copied to a fixed path in the app's files, and that path is
        // written to the engine environment.
        assertEquals(driver.getAbsolutePath(), new LauncherConfig(app).env("METRO_VULKAN_DRIVER", ""));
        assertEquals(List.of("Свой: 2 КБ"), launcher.vulkanDriverInfo());

        // meta.json names the library to take among several.
        launcher.pickVulkanDriver(true);
        // The zip holds two libraries; meta.json names the one under lib/, so the copied driver
        // holds that entry's text and not the other one.
        answer(zip(new File(app.getCacheDir(), "turnip.zip"), "libvulkan_other.so", "other",
                "meta.json", "{\"libraryName\":\"vulkan.ad07xx.so\"}", "lib/vulkan.ad07xx.so", "\u007fELF chosen"));
        settle("MetroDriverImport");
        assertEquals("Свой драйвер выбран. Если он не подойдёт, игра пойдёт на системном.", ShadowToast.getTextOfLatestToast());
        assertEquals("\u007fELF chosen", read(driver));

        // False switches back to the system driver and clears the environment entry.
        launcher.pickVulkanDriver(false);
        assertEquals(List.of("Системный"), launcher.vulkanDriverInfo());
        assertEquals("", new LauncherConfig(app).env("METRO_VULKAN_DRIVER", ""));
    }

    @Test public void driverGuardSwitchesToSystemDriverAfterACrashInIt() throws Exception {
        File driver = new File(app.getFilesDir(), "drivers/custom-vulkan.so");
        driver.getParentFile().mkdirs();
        Files.write(driver.toPath(), new byte[4096]);
        // The engine environment points at a custom driver, as an earlier import would leave it.
        Files.write(new File(app.getFilesDir(), "engine-env").toPath(), ("METRO_VULKAN_DRIVER=" + driver + "\n").getBytes(UTF_8));
        // A tombstone: crashed thread 7, abort message naming the driver.
        ByteArrayOutputStream tombstone = new ByteArrayOutputStream();
        byte[] abort = "vkQueueSubmit: fault in custom-vulkan.so".getBytes(UTF_8);
        tombstone.write(new byte[] {0x30, 7, 0x72, (byte) abort.length});
        tombstone.write(abort);
        // A native crash in the app's :engine process whose trace names the driver file, so the
        // next start switches to the system driver.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName() + ":engine").setTimestamp(1000)
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                        .setTraceInputStream(new ByteArrayInputStream(tombstone.toByteArray())).build());
        start();
        assertEquals("Свой драйвер Вулкана уронил игру — включён системный", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Системный"), launcher.vulkanDriverInfo());
        // The disabled driver gets a .failed file next to it giving the reason.
        assertEquals("игра упала внутри драйвера, включён системный", read(new File(driver + ".failed")));
    }

    @Test public void gamepadTestShowsPressedKeyAndAxis() throws Exception {
        start();
        launcher.gamepadTest();
        assertTrue(shown().contains("Нажаты: —"));
        // The launcher's own dispatch methods are called so the event reaches the gamepad test
        // page while it is open.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        axes.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.75f);
        // A joystick move with the left stick's X at 0.5 and the right trigger at 0.75; axes left
        // unset read as 0.
        launcher.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {axes},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        String pad = shown();
        assertTrue(pad, pad.contains("ГЕЙМПАД\n") && pad.contains("Левый стик:  +0.50  +0.00")
                && pad.contains("Курки: левый 0.00, правый 0.75") && !pad.contains("Нажаты: —"));
        // Releasing the button brings the pressed list back to its empty mark.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(shown().contains("Нажаты: —"));
    }
}
