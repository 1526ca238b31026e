/*
 * Runs the launcher screen. It builds a full-screen LauncherView backed by LauncherConfig and
 * MetroComms, then answers the view's Host callbacks: start the engine activity, find or pick and
 * check the game folder, check archive sizes, copy and restore saves and button layouts, test a
 * gamepad, and install a custom Vulkan driver. Disk work and the native Vulkan query run on named
 * background threads, which report back through runOnUiThread, a Toast or view.popup. Picker flows
 * take two steps: a Host method starts a system picker with a request code, and onActivityResult
 * routes the returned Uri by that code. onResume refreshes hints, reloads the config and falls
 * back to the system driver if a custom driver crashed the ":engine" process.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The view draws the menus and calls back through LauncherView.Host. This activity does the
 * Android work behind each menu item: intents, pickers, files and preferences.
 */
public final class MetroLauncherActivity extends Activity implements LauncherView.Host {
    private LauncherConfig config;
    private LauncherView view;
    private MetroComms comms;
    private MetroGameFinder gameFinder;
    /**
     * Written once by the MetroGpuInfo thread and read by gpuLine on the UI thread. It is volatile
     * so the UI sees the final text. Until detection ends, it holds the "detecting" placeholder.
     */
    private volatile String gpu = "Видеокарта: определяется…";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them. They must
     * differ from each other and from MetroGameFinder.ACCESS, because ACCESS is checked first and
     * would capture a clash.
     */
    private static final int PICK_FOLDER = 7;
    private static final int PICK_DRIVER = 8;
    private static final int SAVE_COPY = 9;
    private static final int SAVE_RESTORE = 10;
    private static final int LAYOUT_COPY = 11;
    private static final int LAYOUT_RESTORE = 12;

    // Список изменений, показываемый один раз после обновления.
    private static final String[] WHATS_NEW = {
        "• Исправлены вылеты звука посреди игры (Леново, Самсунг, Хонор, Сяоми).",
        "• Предел кадров по умолчанию 60: мощные телефоны меньше греются и не дёргаются. Снять — «Игра» → «Предел кадров».",
        "• Свой драйвер Вулкана: большие архивы загружаются без вылета, а драйвер, уронивший игру, выключается сам.",
        "• Помощь в прицеливании переделана как в «Сталкере»: видит всех мутантов и бандитов, ведёт бегущую цель, подхватывает её при прицеливании, работает с геймпадом.",
        "• Отдача в руки: свой удар у каждого оружия и вибрация от попаданий; с геймпадом — вибрация самой игры.",
        "• Быстрее: до +20 % кадров при той же нагрузке.",
        "• Настоящий геймпад: подсказки кнопками, своя чувствительность. Проверка — «Прочее» → «Геймпад».",
        "• Счётчик кадров: «Игра» → «Счётчик кадров».",
        "• Фонарь: удержание кнопки достаёт зарядник.",
        "• «Прочее»: проверка файлов игры, копия сохранений, автоподбор графики, свой драйвер Вулкана.",
        "• Озвучку других языков можно удалить — «Проверка файлов игры» покажет, какие архивы лишние.",
        "• Исправлены частые вылеты: память, звук, видеокарты PowerVR.",
        "• Нашли баг? «Прочее» → «Уведомления и диагностика» → «Отправить отчёт» — приложится сохранение."
    };

    /**
     * Replaced as a whole by refreshHints and returned as is by hints(), so the view never sees a
     * half-built list.
     */
    private java.util.List<String> hintCache = new java.util.ArrayList<>();
    /**
     * True while selectGameFolder's background check runs. While it is set, play() only shows a
     * toast and does not launch.
     */
    private boolean validatingFolder;
    /**
     * Counts folder selections. A background check applies its result only if its own number is
     * still the latest, so a slow check of an older pick is ignored.
     */
    private int folderRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen plus the cutout mode lets the launcher draw into the notch area. API 30 and
        // later use ALWAYS; older versions use SHORT_EDGES.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        android.view.WindowManager.LayoutParams cutout = getWindow().getAttributes();
        cutout.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(cutout);
        // Order matters: the view takes the config in its constructor, and MetroComms receives the
        // finished root layout.
        config = new LauncherConfig(this);
        view = new LauncherView(this, this, config);
        gameFinder = new MetroGameFinder(this);
        view.setBackgroundColor(0xFF000000);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        // A height of 0 with weight 1 makes the launcher view fill whatever vertical space the
        // root's other children leave.
        root.addView(view, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        comms = new MetroComms(this, root);
        setContentView(root);
        // The native Vulkan query can be slow, so it runs off the UI thread. Its result reaches
        // the UI only through the volatile gpu field and runOnUiThread.
        new Thread(() -> {
            try {
                // Сведения о Вулкане кэшируются по отпечатку прошивки.
                String cached = null;
                // The cache is valid only while the stored fingerprint equals Build.FINGERPRINT.
                // After a firmware change the fingerprint differs, so NativeBridge.vulkanInfo is
                // queried again and the new JSON is stored.
                if (Build.FINGERPRINT.equals(MetroComms.prefs(this).getString("vulkan_info_build", null)))
                    cached = MetroComms.prefs(this).getString("vulkan_info", null);
                // A malformed cached or native string makes JSONObject throw, which lands in the
                // catch and sets the "not detected" text.
                JSONObject info = new JSONObject(cached != null ? cached : NativeBridge.vulkanInfo());
                if (cached == null)
                    MetroComms.prefs(this).edit()
                            .putString("vulkan_info", info.toString())
                            .putString("vulkan_info_build", Build.FINGERPRINT).apply();
                // The raw renderer name is stored as gpu_renderer only when Vulkan is available,
                // so a failed query leaves any earlier value in place.
                if (info.optBoolean("available"))
                    MetroComms.prefs(this).edit().putString("gpu_renderer", info.optString("gpu")).apply();
                // The regex keeps only major.minor of the API version: "1.3.255" becomes "1.3". A
                // string without that pattern is left unchanged.
                gpu = info.optBoolean("available")
                        ? "Видеокарта: " + cyrillicGpu(info.optString("gpu")) + " · Вулкан "
                                + info.optString("deviceApi").replaceAll("^(\\d+\\.\\d+).*", "$1")
                        : "Вулкан недоступен";
            } catch (Throwable error) {
                gpu = "Видеокарта не определена";
            }
            // Runs after detection ends, whether or not it succeeded. The view redraws with the
            // new gpu line, and the first-run or what's-new popup appears only after that.
            runOnUiThread(() -> { view.invalidate(); firstRunOrUpdate(); });
        }, "MetroGpuInfo").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hints are rebuilt on every resume, so battery temperature and last-session frame rate
        // stay current.
        refreshHints();
        immersive();
        // Reloading before guardCustomDriver means the guard reads the latest METRO_VULKAN_DRIVER,
        // including changes made while the activity was paused.
        config.reload();
        guardCustomDriver();
        view.invalidate();
        comms.resume();
    }

    // Свой драйвер Вулкана мог уронить игру в прошлый раз — смотрим причины завершения движка и откатываем на системный.
    private void guardCustomDriver() {
        // Needs a custom driver path and API 31 or later, because ApplicationExitInfo exists only
        // there. The "seen" value in MetroDriverGuard is the newest exit timestamp already
        // handled, so each crash is judged only once.
        String custom = config.env("METRO_VULKAN_DRIVER", "");
        if (custom.isEmpty() || android.os.Build.VERSION.SDK_INT < 31) return;
        android.content.SharedPreferences guard = getSharedPreferences("MetroDriverGuard", MODE_PRIVATE);
        long seen = guard.getLong("seen", 0);
        long newest = seen;
        try {
            android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Asks the system for up to 16 recent exit records of this package, across all of its
            // processes.
            for (android.app.ApplicationExitInfo exit
                    : manager.getHistoricalProcessExitReasons(getPackageName(), 0, 16)) {
                // The watermark advances before filtering, so records that are skipped as old or
                // not relevant are also marked as handled.
                newest = Math.max(newest, exit.getTimestamp());
                // Only new native crashes of the ":engine" process count. String.valueOf turns a
                // null process name into "null", which fails the suffix test instead of throwing.
                if (exit.getTimestamp() <= seen
                        || exit.getReason() != android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                        || !String.valueOf(exit.getProcessName()).endsWith(":engine")) continue;
                try (java.io.InputStream trace = exit.getTraceInputStream()) {
                    // A missing trace is treated as empty text, which matches nothing, so no
                    // rollback happens without evidence in the stack.
                    String stack = trace == null ? "" : NativeExitTrace.read(trace);
                    // A crash counts against the driver only if the stack mentions the installed
                    // library name or the app's drivers folder.
                    if (stack.contains("custom-vulkan.so") || stack.contains("/files/drivers/")) {
                        // The reason is written next to the driver as "<driver>.failed".
                        // vulkanDriverInfo shows it, and importVulkanDriver deletes it when a new
                        // driver is installed.
                        java.nio.file.Files.write(new java.io.File(custom + ".failed").toPath(),
                                "игра упала внутри драйвера, включён системный"
                                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        // Clears the same two env keys as pickVulkanDriver(false), so the next
                        // launch uses the system driver without hooks.
                        config.setEnv("METRO_VULKAN_DRIVER", null);
                        config.setEnv("METRO_VULKAN_HOOKS", null);
                        android.widget.Toast.makeText(this,
                                "Свой драйвер Вулкана уронил игру — включён системный",
                                android.widget.Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        } catch (Exception error) {
            android.util.Log.w("MetroDriverGuard", "exit check failed", error);
        }
        // Saved even when nothing matched, so the same records are not scanned again on the next
        // resume.
        guard.edit().putLong("seen", newest).apply();
    }

    @Override protected void onPause() {
        comms.pause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls return this one before comms.refresh
        // runs.
        setIntent(intent);
        comms.refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both checks run independently, so the permission result reaches whichever helper owns
        // the request code.
        if (requestCode == MetroComms.PERMISSION) comms.permissionResult();
        if (requestCode == MetroGameFinder.READ) gameFinder.permissionReturned();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus comes back after dialogs and pickers close, and the bar-hiding flags are applied
        // again each time.
        if (focused) immersive();
    }

    private void immersive() {
        // Hides the status and navigation bars. With sticky immersive, a swipe shows them only for
        // a short time.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onBackPressed() {
        // The default back handling (finishing the activity) runs only when view.back() returns
        // false.
        if (!view.back()) super.onBackPressed();
    }

    /**
     * Removes "(TM)" and "(R)", collapses runs of whitespace and trims. Each first-column brand
     * name is then swapped for its Cyrillic spelling. For example, "X (TM)  Y" becomes "X Y"
     * before the brand swaps.
     */
    static String cyrillicGpu(String raw) {
        String name = raw.replace("(TM)", "").replace("(R)", "")
                .replaceAll("\\s+", " ").trim();
        // These are plain, case-sensitive substring replacements, applied in table order to the
        // whole string. A name in any other case passes through unchanged.
        for (String[] map : new String[][]{
                {"Adreno", "Адрено"}, {"Mali", "Мали"}, {"Immortalis", "\u0418\u043c\u043c\u043e\u0440\u0442\u0430\u043b\u0438\u0441"},
                {"PowerVR", "ПауэрВР"}, {"Xclipse", "Экслипс"}, {"Maleoon", "Малеон"},
                {"SwiftShader", "СвифтШейдер"},
                {"Android Emulator", "эмулятор Андроида"}}) name = name.replace(map[0], map[1]);
        return name;
    }

    @Override
    public void play() {
        // A launch during folder validation could use a folder that has not been accepted yet, so
        // it is refused until selectGameFolder finishes.
        if (validatingFolder) {
            android.widget.Toast.makeText(this, "Проверяем файлы выбранной папки…",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        config.reload();

        // With no folder and no research-source.json, the finder starts instead of the game. If
        // research-source.json exists, launch proceeds without a folder, treeAccessible(null)
        // returns true, and no game_tree extra is added.
        if (config.gameTree() == null
                && !new java.io.File(getFilesDir(), "research-source.json").isFile()) {
            findGameFolder();
            return;
        }
        // A stored folder whose permission was lost, or whose file path is no longer a readable
        // directory, sends the user back to the finder with a toast.
        if (!treeAccessible(config.gameTree())) {
            android.widget.Toast.makeText(this,
                    "Андроид больше не даёт доступ к папке игры — выберите её ещё раз",
                    android.widget.Toast.LENGTH_LONG).show();
            findGameFolder();
            return;
        }
        // The physical size comes back landscape ordered, long side first, before fitResolution
        // adapts the config to it.
        int[] physical = screenSize();
        config.fitResolution(physical[0], physical[1]);
        try {
            // The engine activity is addressed by its class name string. SINGLE_TOP together with
            // REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
            Intent intent = new Intent()
                    .setClassName(getPackageName(), getPackageName() + ".EngineStartupActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            String tree = config.gameTree();
            if (tree != null) intent.putExtra("game_tree", tree);
            startActivity(intent);
        } catch (RuntimeException error) {
            android.widget.Toast.makeText(this,
                    "Не удалось запустить игру: " + error.getMessage(),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openControlsLayout() {
        startActivity(new Intent(this, ControlsLayoutActivity.class));
    }

    @Override
    public void checkGameFiles() {
        String tree = config.gameTree();
        // Without a folder there is nothing to list, so the popup explains where to choose one.
        if (tree == null) {
            view.popup("ПРОВЕРКА ФАЙЛОВ", java.util.Arrays.asList(
                    "Папка игры не выбрана.",
                    "Откройте «Прочее» → «Папка игры» → «Найти» или «Выбрать»."));
            return;
        }
        android.widget.Toast.makeText(this, "Проверяем файлы игры…",
                android.widget.Toast.LENGTH_SHORT).show();
        // Листинг и замеры папки идут в фоне, чтобы не держать интерфейс.
        new Thread(() -> {
            List<String> report = new java.util.ArrayList<>();
            try {
                // Maps file names to Uris. Presence checks use these keys as they are, while the
                // size map uses lowercase names.
                Map<String, Uri> files = GameArchiveSource.listFiles(this, Uri.parse(tree));
                // Размеры архивов игры: content, textures, sounds, videos.
                java.util.Map<String, Long> sizes = new java.util.HashMap<>();
                for (Map.Entry<String, Uri> file : files.entrySet()) {
                    String name = file.getKey().toLowerCase(java.util.Locale.ROOT);
                    // Examples: "textures.vfs1", "content.upk0" and "sounds.us.vfs0" match,
                    // because the middle part accepts dots. "readme.txt" is skipped.
                    if (!name.matches("(content|textures|sounds|videos)[a-z0-9.]*"
                            + "\\.(vfi|vfs\\d+|upk\\d+)")) continue;
                    // Each size comes from the stat size of an opened descriptor.
                    // try-with-resources closes the descriptor before the next file.
                    try (ParcelFileDescriptor fd = GameArchiveSource.openReadOnly(this, file.getValue())) {
                        sizes.put(name, fd.getStatSize());
                    }
                }
                // Without content.vfi the folder is reported as not being the game folder, and no
                // size comparison is made.
                if (!files.containsKey("content.vfi")) {
                    report.add("В папке нет content.vfi — это не папка игры.");
                    report.add("Нужна папка установленной Metro 2033 (2010): content.vfi,"
                            + " content.vfs0, textures.vfs0, textures.vfs1, sounds.*.vfs0, videos.vfs0.");
                } else {
                    // The voice language setting defaults to "ru". "en" is mapped to "us" before
                    // it is passed to OriginalArchiveSizes.report as the active language.
                    String active = config.cfg("lang_sound", "ru");
                    if (active.equals("en")) active = "us";
                    // content.vfi is opened read-only, and its FileChannel is given to the report
                    // along with the collected sizes. Both streams close before the patch check.
                    try (ParcelFileDescriptor fd = GameArchiveSource.openReadOnly(this, files.get("content.vfi"));
                            java.io.FileInputStream input = new java.io.FileInputStream(fd.getFileDescriptor())) {
                        report.addAll(OriginalArchiveSizes.report(input.getChannel(), sizes, active));
                    }
                    // This line only adds a note; a missing content.upk0 does not stop the report.
                    if (!files.containsKey("content.upk0"))
                        report.add("Нет content.upk0 — похоже, игра без обновлений (патчи *.upk).");
                }
            } catch (Exception error) {
                report.add("Андроид не дал прочитать папку: " + error.getMessage());
                report.add("Выберите папку заново и разрешите доступ к файлам.");
            }
            // The popup is shown on the UI thread because view.popup touches the view.
            runOnUiThread(() -> view.popup("ПРОВЕРКА ФАЙЛОВ", report));
        }, "MetroFileCheck").start();
    }

    /**
     * Save files live in the app's files folder, under the guest file tree the engine uses. saves,
     * exportSaves and importSaves all resolve the same path here.
     */
    private java.io.File savesDir() {
        return new java.io.File(getFilesDir(), "recompiled/guest-files/users/metro/"
                + "documents/4a games/metro 2033");
    }

    private boolean engineRunning() {
        // Looks for any running process whose name ends with ":engine". A null process list counts
        // as not running.
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) for (android.app.ActivityManager.RunningAppProcessInfo process : processes)
            if (process.processName.endsWith(":engine")) return true;
        return false;
    }

    /**
     * action 0 lists saves, action 1 starts the export picker, and any other value starts the
     * restore picker. Files starting with "android_" are excluded here and in export and import.
     */
    @Override
    public void saves(int action) {
        java.io.File[] all = savesDir().listFiles(file -> file.isFile()
                && !file.getName().startsWith("android_"));
        if (action == 0) {
            List<String> report = new java.util.ArrayList<>();
            if (all == null || all.length == 0) {
                report.add("Сохранений пока нет — они появятся после первой игры.");
            } else {
                // Sorted newest first, by comparing b to a on modification time.
                java.util.Arrays.sort(all, (a, b) ->
                        Long.compare(b.lastModified(), a.lastModified()));
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                        "d MMMM, HH:mm", new java.util.Locale("ru"));
                for (java.io.File file : all)
                    report.add(file.getName() + " — " + format.format(new java.util.Date(file.lastModified()))
                            + ", " + Math.max(1, file.length() / 1024) + " КБ");
                report.add("auto_save — последняя контрольная точка, *.player — пройденные уровни.");
            }
            view.popup("СОХРАНЕНИЯ", report);
        } else if (action == 1) {
            if (all == null || all.length == 0) {
                android.widget.Toast.makeText(this, "Сохранений пока нет",
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // A ROOT-locale timestamp keeps ASCII digits in the suggested file name, for example
            // "...-20240101-0930.zip".
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.ROOT)
                    .format(new java.util.Date());
            try {
                // The chosen destination returns through onActivityResult as SAVE_COPY and is
                // passed to exportSaves.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_TITLE, "Metro2033-saves-" + stamp + ".zip"),
                        SAVE_COPY);
            } catch (android.content.ActivityNotFoundException error) {
                android.widget.Toast.makeText(this, "Нет приложения для выбора места",
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            // Restoring overwrites files in the saves folder, so it is refused while any ":engine"
            // process exists.
            if (engineRunning()) {
                android.widget.Toast.makeText(this, "Сначала закройте игру",
                        android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Any file type can be picked here; importSaves decides whether it is a usable
                // archive.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), SAVE_RESTORE);
            } catch (android.content.ActivityNotFoundException error) {
                android.widget.Toast.makeText(this, "Нет приложения для выбора файла",
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    private void exportSaves(Uri destination) {
        // The folder is listed again at export time, not when the picker opened. Each file becomes
        // a flat zip entry named by its file name alone.
        new Thread(() -> {
            String result;
            try (java.io.OutputStream output = getContentResolver().openOutputStream(destination);
                    java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(output)) {
                int saved = 0;
                java.io.File[] all = savesDir().listFiles(file -> file.isFile()
                        && !file.getName().startsWith("android_"));
                if (all != null) for (java.io.File file : all) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
                    try (java.io.InputStream input = new java.io.FileInputStream(file)) {
                        // copy leaves the zip stream open, so closeEntry can finish this entry and
                        // the next putNextEntry can start another.
                        copy(input, zip);
                    }
                    zip.closeEntry();
                    saved++;
                }
                result = "Копия сохранений готова: файлов " + saved;
            } catch (Exception error) {
                result = "Копия не удалась: " + error.getMessage();
            }
            // Lambdas need an effectively final variable, and result is assigned in two branches,
            // so it is copied first.
            String complete = result;
            runOnUiThread(() -> android.widget.Toast.makeText(this, complete,
                    android.widget.Toast.LENGTH_LONG).show());
        }, "MetroSavesExport").start();
    }

    private void importSaves(Uri source) {
        // Three phases: read every accepted entry into memory, check that game saves are present,
        // then back up the current saves and write the new ones. A failure in the first two phases
        // leaves the saves folder untouched.
        new Thread(() -> {
            String result;
            try {
                Map<String, byte[]> files = new java.util.LinkedHashMap<>();
                long total = 0;
                try (java.io.InputStream input = getContentResolver().openInputStream(source);
                        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(input)) {
                    java.util.zip.ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        String name = entry.getName();
                        // The allowed characters exclude '/', so entries in subfolders are skipped
                        // and no name can point outside the saves folder. Directories, dot-files
                        // and "android_" names are also skipped without error.
                        if (entry.isDirectory() || !name.matches("[A-Za-z0-9_.-]{1,80}")
                                || name.startsWith("android_") || name.startsWith(".")) continue;
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        byte[] chunk = new byte[64 * 1024];
                        for (int read; (read = zip.read(chunk)) > 0; bytes.write(chunk, 0, read))
                            if ((total += read) > 64L * 1024L * 1024L)
                                throw new java.io.IOException("архив слишком большой");
                        // Limits: over 64 MiB in total (67,108,864 bytes), checked while reading,
                        // or more than 200 files already stored, aborts the import. Everything is
                        // read into memory first, so nothing is written when this throws.
                        if (total > 64L * 1024L * 1024L || files.size() > 200)
                            throw new java.io.IOException("архив слишком большой");
                        // The LinkedHashMap keeps zip order. A repeated name replaces the earlier
                        // bytes and does not add to the count.
                        files.put(name, bytes.toByteArray());
                    }
                }
                // Принимаем только архив, в котором есть сохранения игры.
                if (!files.containsKey("auto_save") && files.keySet().stream()
                        .noneMatch(name -> name.endsWith(".player")))
                    throw new java.io.IOException("в файле нет сохранений Метро");
                java.io.File savesFolder = savesDir();
                // mkdirs allows a restore before the game has ever created its saves folder.
                savesFolder.mkdirs();
                // Each restore gets a new backup folder named by the current millisecond time, so
                // earlier backups are never overwritten.
                java.io.File backup = new java.io.File(getFilesDir(),
                        "saves-backup-" + System.currentTimeMillis());
                backup.mkdirs();
                java.io.File[] current = savesFolder.listFiles(file -> file.isFile()
                        && !file.getName().startsWith("android_"));
                // Existing saves are copied into the backup. Saves whose names are not in the
                // archive stay in the saves folder, because nothing is deleted.
                if (current != null) for (java.io.File file : current)
                    java.nio.file.Files.copy(file.toPath(), new java.io.File(backup, file.getName()).toPath());
                // Files.write replaces same-named files and creates new ones.
                for (Map.Entry<String, byte[]> file : files.entrySet())
                    java.nio.file.Files.write(new java.io.File(savesFolder, file.getKey()).toPath(),
                            file.getValue());
                result = "Сохранения возвращены: файлов " + files.size()
                        + ". Прежние отложены в копию.";
            } catch (Exception error) {
                result = "Вернуть не удалось: " + error.getMessage();
            }
            String complete = result;
            runOnUiThread(() -> android.widget.Toast.makeText(this, complete,
                    android.widget.Toast.LENGTH_LONG).show());
        }, "MetroSavesImport").start();
    }

    @Override
    public void controlsLayoutFile(int operation) {
        // The layout file belongs to the current control scheme. The label only changes the
        // suggested export name: "shturm" for scheme 1, "taktika" for any other.
        android.util.AtomicFile file = TacticalControls.layoutFile(this);
        String label = TacticalControls.scheme(this) == 1
                ? "shturm" : "taktika";
        // Operation 2 resets the layout by deleting the file, operation 0 exports it, and any
        // other value imports one.
        if (operation == 2) {
            file.delete();
            android.widget.Toast.makeText(this, "Раскладка этой схемы возвращена к исходной",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (operation == 0) {
                // Only the base file is checked, so there is nothing to export until the user has
                // saved a custom layout.
                if (!file.getBaseFile().isFile()) {
                    android.widget.Toast.makeText(this,
                            "Своей расстановки ещё нет: сначала «Раскладка кнопок» → «Расставить»",
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // The destination returns as LAYOUT_COPY and is handled by layoutTransfer with
                // export set to true.
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TITLE, "Metro2033-knopki-" + label + ".txt"), LAYOUT_COPY);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), LAYOUT_RESTORE);
            }
        } catch (android.content.ActivityNotFoundException error) {
            android.widget.Toast.makeText(this, "Нет приложения для выбора файла",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called on the UI thread from onActivityResult. The file is small and capped at 100,000
     * bytes, so the reads and writes here are short.
     */
    private void layoutTransfer(Uri uri, boolean export) {
        android.util.AtomicFile layout = TacticalControls.layoutFile(this);
        String result;
        try {
            if (export) {
                // Export copies the AtomicFile's current content straight to the picked document.
                try (java.io.InputStream input = layout.openRead();
                        java.io.OutputStream output = getContentResolver().openOutputStream(uri)) {
                    copy(input, output);
                }
                result = "Раскладка записана в файл";
            } else {
                // Import buffers the whole file and validates every line before anything is
                // written, so a bad file leaves the current layout as it was.
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream input = getContentResolver().openInputStream(uri)) {
                    byte[] chunk = new byte[64 * 1024];
                    int used = 0, read;
                    while ((read = input.read(chunk)) > 0) {
                        // The cap is checked before each chunk is buffered: a 150,000-byte file
                        // fails on its second 64 KiB chunk.
                        if ((used += read) > 100_000) throw new java.io.IOException("файл слишком большой");
                        bytes.write(chunk, 0, read);
                    }
                }
                int buttons = 0;
                // Blank lines are ignored; every other line must match the pattern below.
                for (String line : bytes.toString("UTF-8").split("\\r?\\n")) if (!line.trim().isEmpty()) {
                    // Line form: an id of lowercase letters, digits, '_' or '#', then a 0/1 flag,
                    // two signed decimals and an unsigned decimal. Optionally another decimal, a
                    // 0/1 flag and a comma list follow. "fire;1;-0.5;0.7;1.2" passes, while
                    // "Fire;1;0;0;1" fails because of the uppercase letter.
                    if (!line.trim().matches("[a-z0-9_#]{1,40};[01];-?\\d+(\\.\\d+)?;-?\\d+(\\.\\d+)?;\\d+(\\.\\d+)?(;\\d+(\\.\\d+)?;[01](;[a-z0-9_#,]*)?)?"))
                        throw new java.io.IOException("это не файл раскладки Метро");
                    buttons++;
                }
                // A file with no button lines, or with more than 300, is rejected.
                if (buttons == 0 || buttons > 300) throw new java.io.IOException("это не файл раскладки Метро");
                // AtomicFile writes to a new file and swaps it in at finishWrite. failWrite drops
                // the partial file, so an I/O error keeps the previous layout.
                java.io.FileOutputStream output = layout.startWrite();
                try {
                    output.write(bytes.toByteArray());
                    layout.finishWrite(output);
                } catch (java.io.IOException error) {
                    layout.failWrite(output);
                    throw error;
                }
                result = "Раскладка загружена: кнопок " + buttons;
            }
        } catch (Exception error) {
            result = "Не получилось: " + error.getMessage();
        }
        android.widget.Toast.makeText(this, result, android.widget.Toast.LENGTH_LONG).show();
    }

    // Проверка геймпада: какие кнопки нажаты и что показывают оси.
    private final java.util.TreeSet<String> padButtons = new java.util.TreeSet<>();
    private String padDevice = "";
    /**
     * Slots 0–1 hold the left stick X/Y, 2–3 the right stick Z/RZ, 4–5 the triggers and 6–7 the
     * hat, in the same order as the axes array in dispatchGenericMotionEvent.
     */
    private float[] padAxes = new float[8];

    @Override
    public void gamepadTest() {
        // Each test starts from empty state, so buttons or axes left from a previous test are not
        // shown.
        padButtons.clear();
        padDevice = "";
        padAxes = new float[8];
        view.gamepadTest = true;
        showPad();
    }

    private void showPad() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        int pads = 0;
        // Counts connected input devices whose source bits GamepadInput.isGamepad accepts; devices
        // that have been removed come back null and are skipped.
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice device = android.view.InputDevice.getDevice(id);
            if (device != null && GamepadInput.isGamepad(device.getSources())) pads++;
        }
        lines.add(pads == 0
                ? "Геймпад не найден. Подключите его по Bluetooth или проводу."
                : "Подключено геймпадов: " + pads
                        + (padDevice.isEmpty() ? ". Нажмите любую кнопку." : " · " + padDevice));
        // %+.2f always shows a sign: 0.25 prints as "+0.25" and -0.5 as "-0.50". ROOT locale keeps
        // a dot as the decimal separator.
        lines.add(String.format(java.util.Locale.ROOT, "Левый стик:  %+.2f  %+.2f", padAxes[0], padAxes[1]));
        lines.add(String.format(java.util.Locale.ROOT, "Правый стик: %+.2f  %+.2f", padAxes[2], padAxes[3]));
        lines.add(String.format(java.util.Locale.ROOT, "Курки: левый %.2f, правый %.2f", padAxes[4], padAxes[5]));
        lines.add(String.format(java.util.Locale.ROOT, "Крестовина: %+.0f  %+.0f", padAxes[6], padAxes[7]));
        lines.add("Нажаты: " + (padButtons.isEmpty() ? "—" : String.join(" ", padButtons)));
        // METRO_GAMEPAD_KEYS equal to "1" means keyboard-and-mouse mode; any other value,
        // including unset, means controller mode.
        lines.add("Режим в игре: " + ("1".equals(config.env("METRO_GAMEPAD_KEYS", ""))
                ? "как клавиатура и мышь" : "как контроллер Xbox"));
        lines.add("Стики в покое должны показывать около нуля.");
        view.popup("ГЕЙМПАД", lines);
        view.gamepadTest = true;
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Intercepts only during the gamepad test with its popup open, and only for gamepad
        // buttons or other keys from a gamepad source. A gamepad BACK is not a gamepad button and
        // is excluded, so it still reaches the view and can close the popup.
        if (view == null || !view.gamepadTest || !view.popupOpen()
                || !(android.view.KeyEvent.isGamepadButton(event.getKeyCode())
                    || GamepadInput.isGamepad(event.getSource())
                        && event.getKeyCode() != android.view.KeyEvent.KEYCODE_BACK))
            return super.dispatchKeyEvent(event);
        // Shortens key names: KEYCODE_BUTTON_A becomes "A", and KEYCODE_DPAD_UP gets the cross
        // prefix and becomes "...-UP".
        String name = android.view.KeyEvent.keyCodeToString(event.getKeyCode())
                .replace("KEYCODE_BUTTON_", "").replace("KEYCODE_DPAD_", "крест-").replace("KEYCODE_", "");
        // Отпущенная кнопка пропадает из списка нажатых.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) padButtons.add(name);
        else if (event.getAction() == android.view.KeyEvent.ACTION_UP) padButtons.remove(name);
        if (event.getDevice() != null) padDevice = event.getDevice().getName();
        showPad();
        // Consuming the event keeps test presses from also driving launcher navigation.
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) {
        // Only gamepad-source motion is captured during the test; touch and mouse motion pass
        // through.
        if (view == null || !view.gamepadTest || !view.popupOpen()
                || !GamepadInput.isGamepad(event.getSource()))
            return super.dispatchGenericMotionEvent(event);
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        // Each event overwrites all eight slots, so a stick that returns to rest shows about zero
        // again.
        for (int i = 0; i < axes.length; i++) padAxes[i] = event.getAxisValue(axes[i]);
        // BRAKE/GAS — те же курки на части пультов; берём большее.
        padAxes[4] = Math.max(padAxes[4], event.getAxisValue(MotionEvent.AXIS_BRAKE));
        padAxes[5] = Math.max(padAxes[5], event.getAxisValue(MotionEvent.AXIS_GAS));
        if (event.getDevice() != null) padDevice = event.getDevice().getName();
        showPad();
        return true;
    }

    @Override
    public java.util.List<String> hints() {
        // No work is done here; the list is rebuilt in refreshHints on each resume.
        return hintCache;
    }

    // Подсказки по нагреву, частоте кадров прошлого запуска и производителю телефона.
    private void refreshHints() {
        java.util.List<String> hints = new java.util.ArrayList<>();
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without keeping a registration.
        android.content.Intent battery = registerReceiver(null,
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Temperature comes in tenths of a degree. 412 is above the 400 threshold and shows
            // "41 °C". Values from 360 to 399 give the milder hint only while charging.
            int tempTenths = battery.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0);
            boolean charging = battery.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0;
            if (tempTenths >= 400)
                hints.add("Телефон горячий (" + (tempTenths / 10) + " °C): система замедлит игру. Дайте ему остыть"
                        + (charging ? " и снимите с зарядки." : "."));
            else if (charging && tempTenths >= 360)
                hints.add("На зарядке телефон греется, и игра идёт медленнее — без провода ровнее.");
        }
        // Мало кадров в прошлый раз — советуем пресет графики ниже.
        try {
            // Each session line with an average frame rate below 25 adds a hint, unless the
            // quality level is already 0 (the default read is 2). Parsing failures are ignored.
            for (String line : config.lastSession(null)) {
                java.util.regex.Matcher fps = java.util.regex.Pattern
                        .compile("Средняя частота: ([0-9]+)").matcher(line);
                if (fps.find() && Integer.parseInt(fps.group(1)) < 25
                        && config.cfgFloat("r_quality_level", 2f) > 0f)
                    hints.add("В прошлый раз было " + fps.group(1)
                            + " кадров в секунду — попробуйте пресет графики ниже.");
            }
        } catch (Exception ignored) {}
        // The manufacturer string is lowercased and checked against three substrings.
        if (android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT).contains("xiaomi")
                || android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT).contains("redmi")
                || android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT).contains("poco")) {
            android.content.SharedPreferences p = MetroComms.prefs(this);
            // The counter goes up each time the tip is added, so it appears on at most six
            // resumes.
            if (p.getInt("game_space_tips", 0) < 6) {
                hints.add("Xiaomi: добавьте игру в «Game Space» (кнопка «+») — телефон даст процессору больше скорости.");
                p.edit().putInt("game_space_tips", p.getInt("game_space_tips", 0) + 1).apply();
            }
        }
        // The view may not exist yet, so the redraw happens only when it does.
        hintCache = hints;
        if (view != null) view.invalidate();
    }

    private void firstRunOrUpdate() {
        // Any failure, such as a missing package entry, is ignored, and no popup appears.
        try {
            android.content.pm.PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            android.content.SharedPreferences prefs = MetroComms.prefs(this);
            // Один раз ставим предел 60 кадров, если свой предел ещё не задан.
            if (!prefs.getBoolean("fps_cap_default_0327", false)) {
                if (config.env("DXVK_FRAME_RATE", "").isEmpty())
                    config.setEnv("DXVK_FRAME_RATE", "60");
                prefs.edit().putBoolean("fps_cap_default_0327", true).apply();
            }
            String seen = prefs.getString("seen_version", null);
            // Same version as last shown: nothing to announce.
            if (info.versionName.equals(seen)) return;
            // A first install has no stored version and an install time equal to its last update
            // time. An upgrade from a version without this preference shows the what's-new list
            // instead.
            boolean first = seen == null && info.firstInstallTime == info.lastUpdateTime;
            // On a first run without a profile, seen_version is not stored, so the next call
            // checks again and can still show the preset popup.
            if (first && !config.profileExists()) return;
            prefs.edit().putString("seen_version", info.versionName).apply();
            // A first run shows the automatically chosen settings returned by view.autoPreset; an
            // update shows WHATS_NEW under the new version name.
            if (first) view.popup("НАСТРОЙКИ ПОДОБРАНЫ", view.autoPreset());
            else view.popup("ЧТО НОВОГО · " + info.versionName, java.util.Arrays.asList(WHATS_NEW));
        } catch (Exception ignored) {}
    }

    @Override
    public void pickVulkanDriver(boolean custom) {
        // Choosing the system driver clears both env keys; the custom files stay on disk.
        if (!custom) {
            config.setEnv("METRO_VULKAN_DRIVER", null);
            config.setEnv("METRO_VULKAN_HOOKS", null);
            android.widget.Toast.makeText(this, "Включён системный драйвер Вулкана",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        android.content.Intent intent = new android.content.Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // The picked file returns as PICK_DRIVER and goes to importVulkanDriver.
        try { startActivityForResult(intent, PICK_DRIVER); }
        catch (android.content.ActivityNotFoundException | SecurityException error) {
            android.widget.Toast.makeText(this, "Нет приложения для выбора файла",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void importVulkanDriver(Uri source) {
        // Checks the first bytes, writes the library to a .tmp file, renames it over
        // custom-vulkan.so, copies the hook assets, and only then sets the env keys. A failure
        // before the keys are set leaves the previous driver choice in effect.
        new Thread(() -> {
            String result;
            try {
                java.io.File dir = new java.io.File(getFilesDir(), "drivers");
                dir.mkdirs();
                java.io.File target = new java.io.File(dir, "custom-vulkan.so");
                java.io.File tmp = new java.io.File(dir, "custom-vulkan.so.tmp");
                byte[] magic = new byte[4];
                // Пикер отдаёт любой файл: по первым байтам отличаем библиотеку ELF от архива ZIP.
                try (java.io.InputStream probe = getContentResolver().openInputStream(source)) {
                    // A file shorter than four bytes, or a null stream, is reported as empty.
                    if (probe == null || probe.read(magic) != 4) throw new java.io.IOException("файл пустой");
                }
                // "PK" starts a zip file and 0x7f "ELF" starts an ELF binary; anything else is
                // rejected before any file is written.
                boolean zip = magic[0] == 'P' && magic[1] == 'K';
                boolean elf = magic[0] == (byte) 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
                if (!zip && !elf) throw new java.io.IOException("это не библиотека .so и не архив .zip");
                // The source is opened a second time because the first stream was used up by the
                // check.
                try (java.io.InputStream input = getContentResolver().openInputStream(source);
                        java.io.OutputStream output = new java.io.FileOutputStream(tmp)) {
                    if (elf) copy(input, output);
                    else {
                        // meta.json может назвать нужную библиотеку; иначе берём libvulkan* или vulkan.*.
                        java.util.List<String> libraries = new java.util.ArrayList<>();
                        String named = null;
                        try (java.util.zip.ZipInputStream zip1 = new java.util.zip.ZipInputStream(input)) {
                            java.util.zip.ZipEntry entry;
                            while ((entry = zip1.getNextEntry()) != null) {
                                String name = entry.getName();
                                // Only the base name is compared, so "lib/arm64/x.so" and "x.so"
                                // are treated the same.
                                name = name.substring(name.lastIndexOf('/') + 1);
                                // meta.json is read when its declared size is under 1 MiB; an
                                // unknown size (-1) also passes. copyLimited then enforces the
                                // same cap while reading.
                                if (name.equals("meta.json") && entry.getSize() < 1_048_576) {
                                    java.io.ByteArrayOutputStream meta = new java.io.ByteArrayOutputStream();
                                    copyLimited(zip1, meta, 1_048_576);
                                    named = new JSONObject(meta.toString("UTF-8")).optString("libraryName", null);
                                } else if (name.endsWith(".so")) libraries.add(name);
                            }
                        }
                        // A library named in meta.json is used only if the archive really contains
                        // it. Otherwise the first .so, in zip order, whose name starts with
                        // "libvulkan" or "vulkan." is chosen.
                        String chosen = named != null && libraries.contains(named) ? named : null;
                        if (chosen == null) for (String name : libraries)
                            if (name.startsWith("libvulkan") || name.startsWith("vulkan.")) { chosen = name; break; }
                        if (chosen == null) throw new java.io.IOException("в архиве нет библиотеки драйвера");
                        boolean written = false;
                        // ZipInputStream cannot rewind, so a third stream finds the chosen entry
                        // and copies it into the tmp file.
                        try (java.io.InputStream reopen = getContentResolver().openInputStream(source);
                                java.util.zip.ZipInputStream zip2 = new java.util.zip.ZipInputStream(reopen)) {
                            java.util.zip.ZipEntry entry;
                            while ((entry = zip2.getNextEntry()) != null) {
                                String name = entry.getName();
                                if (name.substring(name.lastIndexOf('/') + 1).equals(chosen)) {
                                    copy(zip2, output);
                                    written = true;
                                    break;
                                }
                            }
                        }
                        // Reached if the second pass does not find the entry the first pass saw.
                        if (!written) throw new java.io.IOException("архив не читается повторно");
                    }
                }
                // The old failure note is removed first, so it is not shown for the new driver.
                new java.io.File(target.getPath() + ".failed").delete();
                // On a failed rename the catch block deletes the tmp file.
                if (!tmp.renameTo(target)) throw new java.io.IOException("не удалось сохранить");
                // Хуки Вулкана из ассетов кладём рядом с драйвером.
                java.io.File hooks = new java.io.File(dir, "hooks");
                hooks.mkdirs();
                // The hook assets are copied again on every import. The HOOKS key is set only when
                // the asset folder lists at least one file, and cleared otherwise.
                String[] hookFiles = getAssets().list("vulkan-hooks");
                if (hookFiles != null) for (String name : hookFiles)
                    try (java.io.InputStream asset = getAssets().open("vulkan-hooks/" + name);
                            java.io.OutputStream output = new java.io.FileOutputStream(new java.io.File(hooks, name))) {
                        copy(asset, output);
                    }
                config.setEnv("METRO_VULKAN_HOOKS", hookFiles != null && hookFiles.length > 0
                        ? hooks.getAbsolutePath() : null);
                config.setEnv("METRO_VULKAN_DRIVER", target.getAbsolutePath());
                // Прежние падения не относим к новому драйверу.
                getSharedPreferences("MetroDriverGuard", MODE_PRIVATE).edit()
                        .putLong("seen", System.currentTimeMillis()).apply();
                result = "Свой драйвер выбран. Если он не подойдёт, игра пойдёт на системном.";
            } catch (Throwable error) {
                result = "Драйвер не принят: " + error.getMessage();
                new java.io.File(getFilesDir(), "drivers/custom-vulkan.so.tmp").delete();
            }
            String complete = result;
            runOnUiThread(() -> android.widget.Toast.makeText(this, complete,
                    android.widget.Toast.LENGTH_LONG).show());
        }, "MetroDriverImport").start();
    }

    /**
     * Copies until read returns 0 or -1. Neither stream is closed here, so the same zip stream can
     * be used for several entries.
     */
    private static void copy(java.io.InputStream input, java.io.OutputStream output)
            throws java.io.IOException {
        byte[] chunk = new byte[64 * 1024];
        int read;
        while ((read = input.read(chunk)) > 0) output.write(chunk, 0, read);
    }

    /**
     * The cap is checked before each write: with a cap of 1,048,576, a stream of 1,048,577 bytes
     * throws, and at most the cap is written.
     */
    private static void copyLimited(java.io.InputStream input, java.io.OutputStream output, int cap)
            throws java.io.IOException {
        byte[] chunk = new byte[16 * 1024];
        int total = 0, read;
        while ((read = input.read(chunk)) > 0) {
            if ((total += read) > cap) throw new java.io.IOException("слишком большой meta.json");
            output.write(chunk, 0, read);
        }
    }

    @Override
    public java.util.List<String> vulkanDriverInfo() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // An empty env value means the system driver.
        String driver = config.env("METRO_VULKAN_DRIVER", "");
        if (driver.isEmpty()) {
            lines.add("Системный");
            return lines;
        }
        // Shows the library size in KB; a missing file has length 0 and shows "0 КБ".
        lines.add("Свой: " + new java.io.File(driver).length() / 1024 + " КБ");
        java.io.File failed = new java.io.File(driver + ".failed");
        // If a failure note exists, its text is appended; if the note cannot be read, a generic
        // line is shown instead.
        if (failed.isFile()) try {
            lines.add("Не подошёл, игра шла на системном: "
                    + new String(java.nio.file.Files.readAllBytes(failed.toPath()),
                            java.nio.charset.StandardCharsets.UTF_8).trim());
        } catch (Exception error) {
            lines.add("Не подошёл, игра шла на системном");
        }
        return lines;
    }

    @Override
    public void pickGameFolder() {
        // Read plus persistable grants let selectGameFolder keep access to the folder after the
        // app restarts.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try { startActivityForResult(intent, PICK_FOLDER); }
        catch (android.content.ActivityNotFoundException | SecurityException error) {
            // When the folder picker cannot open, control goes back to MetroGameFinder.
            gameFinder.pickerUnavailable();
        }
    }

    @Override
    public void findGameFolder() {
        gameFinder.find();
    }

    @Override
    protected void onDestroy() {
        // Releases the finder; the null check covers onCreate ending before the finder was
        // created.
        if (gameFinder != null) gameFinder.close();
        super.onDestroy();
    }

    @Override
    public void openShop() {
        startActivity(new Intent(this, MetroShopActivity.class));
    }

    @Override
    public void openDonate() {
        startActivity(MetroDonateActivity.intent(this));
    }

    @Override
    public void openNews() {
        comms.showInbox();
    }

    @Override
    public void openCommunicationSettings() {
        comms.showSettings();
    }

    @Override
    public void openSite() {
        try {
            // If no app can open the link, its text is shown in a toast instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://launcher-site.example/")));
        } catch (Exception error) {
            android.widget.Toast.makeText(this, "https://launcher-site.example/",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String gpuLine() {
        return gpu;
    }

    @Override
    public int[] screenSize() {
        // getRealSize includes the system bars. The result is ordered long side first: a 1080×2400
        // portrait screen gives {2400, 1080}.
        android.graphics.Point point = new android.graphics.Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        return new int[]{Math.max(point.x, point.y), Math.min(point.x, point.y)};
    }

    private boolean treeAccessible(String tree) {
        // Папка не выбрана — проверять нечего.
        if (tree == null) return true;
        Uri uri = Uri.parse(tree);
        // A file-scheme folder counts as accessible only if it is a readable directory.
        if ("file".equals(uri.getScheme())) {
            java.io.File directory = new java.io.File(uri.getPath());
            return directory.isDirectory() && directory.canRead();
        }
        // Schemes other than file and content are not checked and count as accessible.
        if (!"content".equals(uri.getScheme())) return true;
        // A content folder counts as accessible only if a persisted read permission exists for
        // exactly this Uri.
        for (android.content.UriPermission permission
                : getContentResolver().getPersistedUriPermissions())
            if (permission.isReadPermission() && permission.getUri().equals(uri)) return true;
        return false;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The access request goes back to the finder whatever the result code is.
        if (request == MetroGameFinder.ACCESS) {
            gameFinder.permissionReturned();
            return;
        }
        // Every other request needs RESULT_OK and a data Uri; a cancelled picker just returns.
        if (request == LAYOUT_COPY || request == LAYOUT_RESTORE) {
            if (result == RESULT_OK && data != null && data.getData() != null)
                layoutTransfer(data.getData(), request == LAYOUT_COPY);
            return;
        }
        if (request == SAVE_COPY) {
            if (result == RESULT_OK && data != null && data.getData() != null)
                exportSaves(data.getData());
            return;
        }
        if (request == SAVE_RESTORE) {
            if (result == RESULT_OK && data != null && data.getData() != null)
                importSaves(data.getData());
            return;
        }
        if (request == PICK_DRIVER) {
            if (result == RESULT_OK && data != null && data.getData() != null)
                importVulkanDriver(data.getData());
            return;
        }
        // Folder picks come last; any unknown request code is ignored here.
        if (request != PICK_FOLDER
                || result != RESULT_OK || data == null || data.getData() == null) return;
        selectGameFolder(data.getData());
    }

    /**
     * Checks a picked folder on a background thread before storing it. Each call gets a new
     * request number, so only the latest pick can clear validatingFolder or change the stored
     * folder.
     */
    void selectGameFolder(Uri tree) {
        final int request = ++folderRequest;
        validatingFolder = true;
        android.widget.Toast.makeText(this, "Проверяем файлы игры…",
                android.widget.Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Opening an unindexed local GameArchiveSource serves as the check: an exception means
            // the folder is rejected, and the source is closed at once either way.
            try (GameArchiveSource ignored = GameArchiveSource.openUnindexedLocal(this, tree)) {
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Results for a finishing activity or an outdated pick are dropped, and
                    // validatingFolder is then left for the newer request to clear.
                    if (!isFinishing() && !isDestroyed() && request == folderRequest) {
                    validatingFolder = false;
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Папка игры не выбрана")
                            .setMessage(error.getLocalizedMessage())
                            .setPositiveButton("Выбрать другую", (dialog, button) -> pickGameFolder())
                            .setNegativeButton("Закрыть", null)
                            .show();
                    }
                });
                return;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || request != folderRequest) return;
                validatingFolder = false;
                // A persisted grant keeps access after a restart. If persisting fails, the folder
                // is not stored.
                if ("content".equals(tree.getScheme())) try {
                    getContentResolver().takePersistableUriPermission(tree,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException error) {
                    android.widget.Toast.makeText(this,
                            "Не удалось сохранить доступ к папке",
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // The folder is stored only after it passes the check and, for content Uris, after
                // the grant is persisted.
                config.setGameTree(tree.toString());
                view.invalidate();
                android.widget.Toast.makeText(this, "Папка игры проверена и выбрана",
                        android.widget.Toast.LENGTH_SHORT).show();
            });
        }, "metro-check-game-folder").start();
    }
}
