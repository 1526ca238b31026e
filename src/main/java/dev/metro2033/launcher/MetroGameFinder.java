/*
 * Locates an unpacked game folder on shared storage for the launcher activity. Each entry point
 * first checks storage access, which means all-files access on API 30 and later and the read
 * permission before that. If access is missing, a dialog explains why and sends the user to the
 * settings screen or the permission prompt, with manual folder picking offered as an alternative.
 * After the permission flow returns, permissionReturned re-checks access. A scan collects
 * candidate root directories on the UI thread, then runs GameFolderSearch on a worker thread that
 * shares an AtomicBoolean cancel flag with the progress dialog. Progress counts and results are
 * posted back to the UI thread, and a chosen folder is passed to the activity as a file Uri.
 */
package dev.metro2033.launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class MetroGameFinder {
    /**
     * Request codes passed to startActivityForResult and requestPermissions.
     */
    static final int ACCESS = 203320, READ = 203321;
    private final MetroLauncherActivity activity;
    private AlertDialog progress;
    /**
     * Holds the cancel flag of the most recent scan so close can stop it.
     */
    private AtomicBoolean canceled;
    private Thread worker;

    MetroGameFinder(MetroLauncherActivity activity) { this.activity = activity; }

    private boolean access() { return Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
            : activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED; }

    void find() {
        if (access()) { scan(); return; }
        new AlertDialog.Builder(activity).setTitle("Найти папку игры")
                .setMessage("Разрешите доступ ко всем файлам общего хранилища: лаунчер найдёт папку игры во внутренней памяти, на SD-карте и подключённых USB-накопителях. Поиск выполняется на телефоне. Папку также можно выбрать вручную.")
                .setPositiveButton("Разрешить и найти", (a, b) -> request())
                .setNegativeButton("Выбрать вручную", (a, b) -> activity.pickGameFolder()).setNeutralButton("Отмена", null).show();
    }

    /**
     * No manual option is offered here, since the system picker is unavailable in this case.
     */
    void pickerUnavailable() {
        if (access()) { scan(); return; }
        new AlertDialog.Builder(activity).setTitle("Системный выбор папки недоступен")
                .setMessage("Разрешите поиск по устройству. Лаунчер найдёт папки с файлами игры.")
                .setPositiveButton("Разрешить поиск", (a, b) -> request()).setNegativeButton("Закрыть", null).show();
    }

    /**
     * If no activity handles the package-specific settings intent, the general all-files list is
     * tried next, and a toast is the last resort.
     */
    private void request() {
        if (Build.VERSION.SDK_INT >= 30) {
            try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), ACCESS); }
            catch (RuntimeException first) {
                try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), ACCESS); }
                catch (RuntimeException ignored) { Toast.makeText(activity, "Откройте настройки Android и разрешите лаунчеру доступ ко всем файлам.", Toast.LENGTH_LONG).show(); }
            }
        } else activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ);
    }

    /**
     * Access is checked again because the user may have returned without granting it.
     */
    void permissionReturned() {
        if (access()) scan();
        else new AlertDialog.Builder(activity).setTitle("Доступ к файлам не предоставлен")
                .setMessage("Можно выбрать папку игры через системный проводник.")
                .setPositiveButton("Выбрать папку", (a, b) -> activity.pickGameFolder()).setNegativeButton("Отмена", null).show();
    }

    /**
     * Roots are the primary external storage, every mounted volume directory on API 30 and later,
     * and the app-specific external directories. Below API 30, each app directory is also cut at
     * "/Android/" to reach its volume root, e.g. "/storage/X/Android/data/p/files" gives
     * "/storage/X". No deduplication is done, so the same directory can appear more than once.
     */
    private List<File> roots() {
        ArrayList<File> result = new ArrayList<>();
        result.add(Environment.getExternalStorageDirectory());
        StorageManager storage = activity.getSystemService(StorageManager.class);
        if (Build.VERSION.SDK_INT >= 30 && storage != null)
            for (StorageVolume volume : storage.getStorageVolumes()) {
                File directory = volume.getDirectory();
                if (directory != null && directory.isDirectory()) result.add(directory);
            }
        for (File appStorage : activity.getExternalFilesDirs(null)) if (appStorage != null) {
            result.add(appStorage);
            if (Build.VERSION.SDK_INT < 30) {
                String absolute = appStorage.getAbsolutePath();
                int marker = absolute.indexOf("/Android/");
                // The marker must be past index 0, so a path that starts with "/Android/" adds no
                // root.
                if (marker > 0) result.add(new File(absolute.substring(0, marker)));
            }
        }
        return result;
    }

    private void scan() {
        // Only one scan runs at a time; a call made while the worker is alive does nothing.
        if (worker != null && worker.isAlive()) return;
        // Each scan gets a fresh flag captured by its own callbacks, so a late callback from an
        // earlier scan reads that earlier scan's flag.
        AtomicBoolean cancel = new AtomicBoolean();
        canceled = cancel;
        TextView status = new TextView(activity);
        status.setPadding(32, 24, 32, 24);
        status.setText("Поиск папки игры…");
        progress = new AlertDialog.Builder(activity).setTitle("Поиск игры").setView(status)
                .setNegativeButton("Остановить", (a, b) -> cancel.set(true)).create();
        progress.setOnCancelListener(a -> cancel.set(true));
        progress.show();
        List<File> mounted = roots();
        worker = new Thread(() -> {
            List<GameFolderSearch.Match> found = GameFolderSearch.search(mounted, cancel,
                    count -> activity.runOnUiThread(() -> { if (!cancel.get()) status.setText("Проверено папок: " + count); }));
            activity.runOnUiThread(() -> {
                // Nothing is shown once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                // Clearing worker lets a later call start a new scan.
                worker = null;
                // A canceled scan closes quietly, without a result dialog.
                if (!cancel.get()) results(found);
            });
        }, "MetroGameFolderSearch");
        worker.start();
    }

    private void results(List<GameFolderSearch.Match> found) {
        if (found.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle("Папка игры не найдена")
                    .setMessage("Нужна распакованная папка с content.vfi и content.vfs0. Проверьте подключение накопителя или выберите папку вручную.")
                    .setPositiveButton("Выбрать вручную", (a, b) -> activity.pickGameFolder())
                    .setNegativeButton("Закрыть", null).show();
            return;
        }
        String[] labels = new String[found.size()];
        // Labels follow the order of found, so the clicked index maps straight back to its match.
        for (int i = 0; i < labels.length; ++i) labels[i] = found.get(i).directory.getAbsolutePath();
        new AlertDialog.Builder(activity).setTitle("Найденные папки игры")
                .setItems(labels, (dialog, which) -> {
                    GameFolderSearch.Match match = found.get(which);
                    activity.selectGameFolder(Uri.fromFile(match.directory));
                }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * Sets the cancel flag, interrupts the worker, and dismisses the progress dialog; each step is
     * skipped when no scan has run.
     */
    void close() { if (canceled != null) canceled.set(true); if (worker != null) worker.interrupt(); if (progress != null) progress.dismiss(); }
}
