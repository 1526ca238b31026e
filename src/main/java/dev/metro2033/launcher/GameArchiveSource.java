/*
 * Finds the original game archives and hands them to native code as raw file descriptors. The
 * source is one of a development bridge that serves byte ranges through proxy descriptors, a
 * user-picked folder (a plain path or a document tree), or a bundled fixture. Each static factory
 * builds an instance and installs an opener for its mode. It then either mounts the content
 * catalogue through NativeBridge or records archive sizes and timestamps for raw use. Descriptors
 * are opened lazily by file() and cached until close(), and every factory closes the half-built
 * instance before rethrowing a failure.
 */
package dev.metro2033.launcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns every descriptor it opens, plus the native catalogue handle and the proxy thread; callers
 * must not use returned fds after close().
 */
final class GameArchiveSource implements Closeable {
    /**
     * Mode-specific strategy that turns a lowercased archive name into a fresh read-only
     * descriptor; file() is its only caller and caches the result.
     */
    private interface Opener {
        ParcelFileDescriptor open(String name) throws Exception;
    }

    private final Context context;
    private final String mode;
    /**
     * Cache of opened descriptors keyed by lowercased name, so each archive is opened at most once
     * per source and closed together in close().
     */
    private final Map<String, ParcelFileDescriptor> handles = new HashMap<>();
    private Opener opener;
    private RangeResourceReader ranges;
    /**
     * Archive name to byte size, filled only by the raw/bridge paths; null in the indexed SAF and
     * fixture modes, where the raw accessors therefore throw.
     */
    private Map<String, Long> remoteFiles;
    /**
     * Memo of resource path to containing archive name, filled by fdFor() only on an exact hit.
     */
    private final Map<String, String> resourceArchives = new HashMap<>();
    /**
     * Count of proxy descriptors not yet released; the proxy thread may only quit once this
     * reaches zero.
     */
    private final AtomicInteger proxies = new AtomicInteger();
    /**
     * Volatile because onRelease() reads it on the proxy thread after close() sets it on the
     * caller's thread.
     */
    private volatile boolean closing;
    private HandlerThread proxyThread;
    /**
     * Milliseconds since the epoch per archive, filled by the local raw path and optionally by
     * bridge manifest entries.
     */
    private final Map<String, Long> modifiedTimes = new HashMap<>();
    /**
     * Native catalogue handle from NativeBridge.open; zero means not mounted or already closed.
     */
    long catalogue;
    /**
     * Per-archive fds index-aligned with summary's archives array; -1 marks an archive
     * deliberately left unopened.
     */
    private int[] descriptors;
    private JSONObject summary;
    private int patches;

    private GameArchiveSource(Context context, String sourceMode) {
        this.context = context;
        mode = sourceMode;
    }

    /** Development bridge without mounting the content catalogue; debuggable builds only. */
    static GameArchiveSource openUnindexedBridge(Context context) throws Exception {
        // Rejects the bridge unless the app's manifest marks it debuggable.
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            throw new IOException("Development resource bridge is disabled");
        GameArchiveSource source = new GameArchiveSource(context, "adb-range-original-engine");
        try {
            source.openBridge();
            return source;
        } catch (Exception error) {
            source.close();
            throw error;
        }
    }

    /**
     * Opens user-selected local original files without mounting the
     * content catalogue, recording their sizes and modification times.
     */
    static GameArchiveSource openUnindexedLocal(Context context, Uri tree) throws Exception {
        GameArchiveSource source = new GameArchiveSource(context, "saf-original-engine");
        try {
            // The default user.cfg is merged in before the checks so a folder lacking one still
            // passes.
            Map<String, Uri> files = withDefaultProfile(context, listFiles(context, tree));
            // Names in this comma-separated environment variable are removed from the listing, so
            // the following checks behave as if those files were absent.
            String hidden = Os.getenv("METRO_HIDE_ARCHIVES");
            if (hidden != null) for (String name : hidden.split(",")) {
                if (files.remove(name.trim().toLowerCase(Locale.ROOT)) != null)
                    android.util.Log.i("MetroArchives", "hidden for test: " + name.trim());
            }
            // Fails early if required base files are missing, before any descriptor is opened.
            OriginalArchiveSizes.requireBaseFiles(files.keySet());
            source.remoteFiles = new HashMap<>();
            source.opener = name -> {
                Uri uri = files.get(name);
                if (uri == null) throw new IOException("Исходный файл не найден: " + name);
                return openReadOnly(context, uri);
            };
            for (String fileName : files.keySet()) {
                // Only names accepted by RangeResourceReader become raw archives; every listed
                // name already passed this check in listFiles, but the default user.cfg was added
                // afterwards.
                if (!RangeResourceReader.validName(fileName)) continue;
                ParcelFileDescriptor fd = source.file(fileName);
                // getStatSize reports a negative value when the descriptor cannot be sized like a
                // regular file, and such sources are rejected because reads need arbitrary
                // offsets.
                long size = fd.getStatSize();
                if (size < 0) throw new IOException(
                        "Нужна локальная папка с доступом к произвольному месту файла: " + fileName);
                source.remoteFiles.put(fileName, size);
                // st_mtime is in seconds, so it is scaled to milliseconds; for document URIs the
                // provider's last-modified column replaces it when positive.
                long modified = Os.fstat(fd.getFileDescriptor()).st_mtime * 1000L;
                if (!"file".equals(files.get(fileName).getScheme())) {
                    try (Cursor cursor = context.getContentResolver().query(files.get(fileName),
                            new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
                                && cursor.getLong(0) > 0) modified = cursor.getLong(0);
                    }
                }
                // Any value outside the zero to upper-bound window aborts the open rather than
                // passing a bad timestamp to native code.
                if (modified < 0 || modified > 253402300799999L)
                    throw new IOException("Некорректная дата файла: " + fileName);
                source.modifiedTimes.put(fileName, modified);
            }
            // The cached descriptor is duplicated so closing this stream leaves the handle in the
            // cache open.
            try (ParcelFileDescriptor.AutoCloseInputStream index = new ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.dup(source.file("content.vfi").getFileDescriptor()))) {
                // Verifies the index against the recorded sizes; the sound language narrows which
                // language archives are expected.
                OriginalArchiveSizes.verify(index.getChannel(), source.remoteFiles, soundLanguage(source));
            }
            return source;
        } catch (Exception error) {
            source.close();
            // Permission and missing-file failures are rewrapped as a GameDataError asking the
            // user to re-pick the folder, keeping the original as the cause.
            if (error instanceof SecurityException || error instanceof java.nio.file.AccessDeniedException
                    || error instanceof java.io.FileNotFoundException
                    || error instanceof java.nio.file.NoSuchFileException) {
                OriginalArchiveSizes.GameDataError denied = new OriginalArchiveSizes.GameDataError(
                        "Android не даёт прочитать папку игры или она была перемещена. Выберите её заново "
                                + "в лаунчере и предоставьте доступ.");
                denied.initCause(error);
                throw denied;
            }
            throw error;
        }
    }

    /**
     * Returns the lang_sound value from user.cfg if it is exactly two letters, e.g. "lang_sound
     * RU" gives "ru". The first lang_sound line decides even when its value is invalid, and a
     * missing or unreadable file also yields null.
     */
    private static String soundLanguage(GameArchiveSource source) {
        // The same dup keeps the cached user.cfg descriptor open after the reader closes.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(new ParcelFileDescriptor.AutoCloseInputStream(
                        ParcelFileDescriptor.dup(source.file("user.cfg").getFileDescriptor())),
                        StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.startsWith("lang_sound ")) continue;
                String language = line.substring("lang_sound ".length()).trim().toLowerCase(Locale.ROOT);
                return language.matches("[a-z]{2}") ? language : null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Sorted names of the manifest-backed archive files. */
    String[] rawFileNames() throws IOException {
        if (remoteFiles == null) throw new IOException("Raw archive manifest is unavailable");
        java.util.ArrayList<String> names = new java.util.ArrayList<>(remoteFiles.keySet());
        java.util.Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * The ints are the cached descriptors themselves, not duplicates, so they stay valid only
     * until close(); unopened names are opened here.
     */
    int[] rawFileDescriptors(String[] names) throws Exception {
        int[] result = new int[names.length];
        for (int index = 0; index < names.length; ++index) result[index] = file(names[index]).getFd();
        return result;
    }

    /**
     * Lookup is exact, so names must be passed as returned by rawFileNames(); any unknown name
     * fails the whole call.
     */
    long[] rawFileSizes(String[] names) throws IOException {
        if (remoteFiles == null) throw new IOException("Raw archive manifest is unavailable");
        long[] result = new long[names.length];
        for (int index = 0; index < names.length; ++index) {
            Long size = remoteFiles.get(names[index]);
            if (size == null) throw new IOException("Unknown raw archive");
            result[index] = size;
        }
        return result;
    }

    /** Modification times in milliseconds for the given archives. */
    long[] rawFileModifiedTimes(String[] names) throws IOException {
        // Fails on the first archive without a timestamp, such as a bridge manifest entry lacking
        // modifiedUnixMillis.
        long[] result = new long[names.length];
        for (int index = 0; index < names.length; ++index) {
            Long modified = modifiedTimes.get(names[index]);
            if (modified == null) throw new IOException(
                    "Original archive timestamp unavailable; reconnect bridge with owner source metadata");
            result[index] = modified;
        }
        return result;
    }

    /**
     * Opens the source selected by the intent: the debug range bridge, a
     * SAF game tree, or the bundled test fixture.
     */
    static GameArchiveSource open(Context context, Intent intent) throws Exception {
        // The branches are tried in order: the research_full_assets extra wins over game_tree, and
        // with neither the fixture is used.
        boolean debuggable = (context.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (intent.getBooleanExtra("research_full_assets", false)) {
            if (!debuggable) throw new IOException("Development resource bridge is disabled");
            GameArchiveSource source = new GameArchiveSource(context, "adb-range-debug");
            try {
                source.openBridge();
                // The bridge manifest's names act as the available set, so absent optional
                // archives resolve to -1 in mount().
                source.mount("content.vfi", source.remoteFiles.keySet());
                return source;
            } catch (Exception error) {
                source.close();
                throw error;
            }
        }
        String tree = intent.getStringExtra("game_tree");
        if (tree != null) {
            GameArchiveSource source = new GameArchiveSource(context, "saf");
            try {
                Map<String, Uri> files = listFiles(context, Uri.parse(tree));
                source.opener = name -> {
                    Uri uri = files.get(name);
                    if (uri == null) throw new IOException("Не найден архив: " + name);
                    return openReadOnly(context, uri);
                };
                source.mount("content.vfi", files.keySet());
                return source;
            } catch (Exception error) {
                source.close();
                throw error;
            }
        }
        GameArchiveSource source = new GameArchiveSource(context, "fixture");
        try {
            File directory = ResearchFixture.directory(context);
            source.opener = name -> ParcelFileDescriptor.open(new File(directory, name),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // The fixture mounts its own index with a single data archive as the only available
            // file.
            source.mount("qa_original.vfi", java.util.Collections.singleton("qa_original.vfs0"));
            return source;
        } catch (Exception error) {
            source.close();
            throw error;
        }
    }

    /**
     * File URIs open directly; content URIs are opened and duplicated, and try-with-resources
     * closes the resolver's original, so the caller owns only the dup.
     */
    static ParcelFileDescriptor openReadOnly(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return ParcelFileDescriptor.open(
                new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) throw new IOException("Не удалось открыть файл: " + uri.getLastPathSegment());
            return ParcelFileDescriptor.dup(pfd.getFileDescriptor());
        }
    }

    /** Supplies the bundled default user.cfg when the game folder has none. */
    static Map<String, Uri> withDefaultProfile(Context context, Map<String, Uri> files) throws IOException {
        // Only acts when user.cfg is missing but both content.vfi and content.vfs0 are present;
        // otherwise the input map is returned as is.
        if (files.containsKey("user.cfg") || !files.containsKey("content.vfi")
                || !files.containsKey("content.vfs0")) return files;
        // An existing extracted copy is reused, so the raw resource is written at most once per
        // install.
        File target = new File(context.getFilesDir(), "default-game-files/user.cfg");
        if (!target.isFile()) {
            File directory = target.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(
                    "Не удалось подготовить стандартный user.cfg");
            // Writing to a temporary file, syncing, then renaming means the target name never
            // points at a partially written file.
            File partial = new File(directory, "user.cfg.tmp");
            try (InputStream source = context.getResources().openRawResource(R.raw.metro_default_user);
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = source.read(buffer)) != -1; ) output.write(buffer, 0, read);
                output.getFD().sync();
            }
            if (!partial.renameTo(target)) throw new IOException("Не удалось подготовить стандартный user.cfg");
        }
        // Returns a copy, leaving the caller's map unmodified.
        Map<String, Uri> result = new HashMap<>(files);
        result.put("user.cfg", Uri.fromFile(target));
        return result;
    }

    /**
     * Maps lowercased, validly named file names to URIs, skipping directories. Two entries that
     * differ only in case, such as Content.vfi and content.vfi, collide after lowercasing and
     * fail.
     */
    static Map<String, Uri> listFiles(Context context, Uri tree) throws Exception {
        if ("file".equals(tree.getScheme())) {
            Map<String, Uri> files = new HashMap<>();
            try (java.nio.file.DirectoryStream<java.nio.file.Path> paths =
                         java.nio.file.Files.newDirectoryStream(new File(tree.getPath()).toPath())) {
                for (java.nio.file.Path path : paths) {
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if (RangeResourceReader.validName(name) && java.nio.file.Files.isRegularFile(path) && files.put(
                        name, Uri.fromFile(path.toFile())) != null)
                    throw new IOException("Повторяющееся имя архива: " + name);
                }
            }
            return files;
        }
        Map<String, Uri> files = new HashMap<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        Cursor cursor = null;
        // A null cursor is retried up to four queries in total, sleeping 250, 500 and 750 ms
        // before the second, third and fourth; an interrupt restores the flag and stops retrying.
        for (int attempt = 0; attempt < 4 && cursor == null; ++attempt) {
            if (attempt > 0) try {
                Thread.sleep(attempt * 250L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                break;
            }
            cursor = context.getContentResolver().query(children, columns, null, null, null);
        }
        // Closes the cursor on every path, including the null case, where the GameDataError is
        // thrown inside the try.
        try (Cursor ignored = cursor) {
            if (cursor == null) throw new OriginalArchiveSizes.GameDataError(
                    "Android не открыл папку игры. Выберите её заново и предоставьте доступ к файлам.");
            while (cursor.moveToNext()) {
                String display = cursor.getString(1);
                // Rows without a display name and directory rows are ignored.
                if (display == null || DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) continue;
                String name = display.toLowerCase(Locale.ROOT);
                if (!RangeResourceReader.validName(name)) continue;
                if (files.put(name, DocumentsContract.buildDocumentUriUsingTree(
                        tree, cursor.getString(0))) != null) {
                    throw new IOException("Повторяющееся имя архива: " + name);
                }
            }
        }
        return files;
    }

    /** Reads the bounded development manifest and serves archives through proxy descriptors. */
    private void openBridge() throws Exception {
        File manifest = new File(context.getFilesDir(), "research-source.json");
        // A manifest larger than 64 KiB is refused before it is read into memory.
        if (manifest.length() > 65536) throw new IOException("Development source manifest exceeds its budget");
        JSONObject root = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                manifest.toPath()), StandardCharsets.UTF_8));
        if (root.getInt("protocol") != 1) throw new IOException("Unsupported development source protocol");
        // The 16 MiB argument matches the cacheBudgetBytes figure that report() publishes.
        ranges = new RangeResourceReader(root.getString("baseUrl"), 1 << 20, 16 << 20);
        remoteFiles = new HashMap<>();
        JSONArray files = root.getJSONArray("files");
        // At most 128 entries; an invalid name, a negative size or a repeated name rejects the
        // whole manifest.
        if (files.length() > 128) throw new IOException("Too many original archives");
        for (int index = 0; index < files.length(); ++index) {
            JSONObject item = files.getJSONObject(index);
            String name = item.getString("name");
            long size = item.getLong("size");
            if (!RangeResourceReader.validName(name) || size < 0 || remoteFiles.put(name, size) != null)
                throw new IOException("Invalid original archive manifest");
            // Timestamps are optional per entry, which is why rawFileModifiedTimes can fail for
            // bridge archives.
            if (item.has("modifiedUnixMillis")) {
                long modified = item.getLong("modifiedUnixMillis");
                if (modified < 0 || modified > 253402300799999L)
                    throw new IOException("Invalid archive timestamp");
                modifiedTimes.put(name, modified);
            }
        }
        // Proxy read callbacks run on this dedicated looper thread, not on the caller's thread.
        proxyThread = new HandlerThread("metro-resource-files");
        proxyThread.start();
        Handler handler = new Handler(proxyThread.getLooper());
        StorageManager storage = context.getSystemService(StorageManager.class);
        opener = name -> {
            Long size = remoteFiles.get(name);
            if (size == null) throw new IOException("Original archive missing: " + name);
            // The counter is raised before opening so a release arriving on the proxy thread
            // cannot see zero while this open is still in flight; it is lowered again if the open
            // throws.
            proxies.incrementAndGet();
            try {
                return storage.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY,
                        new ProxyFileDescriptorCallback() {
                    // The size comes from the manifest, so the proxy never queries the remote side
                    // for it.
                    @Override public long onGetSize() { return size; }

                    @Override public int onRead(long offset, int length, byte[] output)
                            throws ErrnoException {
                        try {
                            // Each read is served by a byte range from the reader. I/O failures
                            // surface to the reader of the descriptor as EIO, because the callback
                            // may only throw ErrnoException.
                            return ranges.read(name, size, offset, length, output);
                        } catch (IOException error) {
                            throw new ErrnoException("Original archive range: " + name,
                                    OsConstants.EIO, error);
                        }
                    }

                    @Override public void onRelease() {
                        // If close() ran while proxies were still open, the last release stops the
                        // thread instead.
                        if (proxies.decrementAndGet() == 0 && closing) proxyThread.quitSafely();
                    }
                }, handler);
            } catch (Exception error) {
                proxies.decrementAndGet();
                throw error;
            }
        };
    }

    private ParcelFileDescriptor file(String name) throws Exception {
        // Lowercasing makes lookups case-insensitive, so "Content.VFI" and "content.vfi" share one
        // cached descriptor.
        name = name.toLowerCase(Locale.ROOT);
        ParcelFileDescriptor descriptor = handles.get(name);
        if (descriptor == null) {
            descriptor = opener.open(name);
            handles.put(name, descriptor);
        }
        return descriptor;
    }

    private void mount(String index, java.util.Set<String> availableArchives) throws Exception {
        // The catalogue handle is stored before patching, so a failure below is still released by
        // close().
        catalogue = NativeBridge.open(file(index).getFd());
        java.util.ArrayList<String> patchFiles = new java.util.ArrayList<>();
        for (String name : availableArchives) {
            // Only content.upk followed by a single digit counts as a patch, so a lexical sort
            // applies them in order 0 through 9.
            if (name.matches("content\\.upk[0-9]")) patchFiles.add(name);
        }
        Collections.sort(patchFiles);
        for (String name : patchFiles) {
            NativeBridge.addPatch(catalogue, file(name).getFd(), name);
            ++patches;
        }
        summary = new JSONObject(NativeBridge.summary(catalogue));
        JSONArray archives = summary.getJSONArray("archives");
        descriptors = new int[archives.length()];
        for (int i = 0; i < descriptors.length; ++i) {
            JSONObject archive = archives.getJSONObject(i);
            String name = archive.getString("name");
            // An archive the catalogue lists but the folder lacks becomes -1 if it is empty or a
            // language sound archive, e.g. sounds.de.vfs0. Any other missing archive reaches
            // file(), whose opener throws.
            if (!availableArchives.contains(name.toLowerCase(Locale.ROOT)) && (archive.getLong("bytes") == 0
                    || name.toLowerCase(Locale.ROOT).matches("sounds\\.[a-z]{2}\\.vfs\\d+"))) {
                descriptors[i] = -1;
            } else {
                descriptors[i] = file(name).getFd();
                // Every archive actually opened is checked by native code against the catalogue
                // before use.
                NativeBridge.verify(catalogue, descriptors[i], name);
            }
        }
    }

    int[] archiveFds() {
        // Returns a copy so callers cannot alter the table; entries line up with archiveNames()
        // and require a prior mount.
        return descriptors.clone();
    }

    /**
     * Names come straight from the catalogue summary in the same order as archiveFds(), with their
     * original case.
     */
    String[] archiveNames() throws Exception {
        JSONArray archives = summary.getJSONArray("archives");
        String[] names = new String[archives.length()];
        for (int index = 0; index < names.length; ++index)
            names[index] = archives.getJSONObject(index).getString("name");
        return names;
    }

    /** Opens a local game folder and mounts its content.vfi catalogue. */
    static GameArchiveSource openIndexedLocal(Context context, Uri tree) throws Exception {
        GameArchiveSource source = new GameArchiveSource(context, "saf");
        try {
            Map<String, Uri> files = withDefaultProfile(context, listFiles(context, tree));
            String hidden = Os.getenv("METRO_HIDE_ARCHIVES");
            // Hidden names are dropped here before the mount, so mount() treats them as absent
            // archives.
            if (hidden != null) for (String name : hidden.split(","))
                files.remove(name.trim().toLowerCase(Locale.ROOT));
            source.opener = name -> {
                Uri uri = files.get(name);
                if (uri == null) throw new IOException("Не найден архив: " + name);
                return openReadOnly(context, uri);
            };
            source.mount("content.vfi", files.keySet());
            return source;
        } catch (Exception error) {
            source.close();
            throw error;
        }
    }

    /** Resolves a resource path to the descriptor of the archive that contains it. */
    int fdFor(String searchPath) throws Exception {
        // Paths are normalised to lowercase with backslashes, e.g. "Content/Textures/A.dds"
        // becomes "content\textures\a.dds", matching the catalogue's path form.
        String key = searchPath.replace('/', '\\').toLowerCase(Locale.ROOT);
        String match = resourceArchives.get(key);
        if (match == null) {
            org.json.JSONArray results = new org.json.JSONArray(
                    NativeBridge.search(catalogue, key));
            // Search results may include partial matches; only an exact path match is accepted,
            // the first one wins and is memoised, while misses are not cached.
            for (int index = 0; index < results.length(); ++index) {
                org.json.JSONObject result = results.getJSONObject(index);
                if (key.equals(result.getString("path"))) {
                    match = result.getString("archive");
                    resourceArchives.put(key, match);
                    break;
                }
            }
        }
        if (match == null) throw new IOException("Исходный ресурс не найден: " + key);
        return file(match).getFd();
    }

    /** Expands a motion name to its full content path and resolves it. */
    int motionFd(String name) throws Exception {
        // For example "actor/idle" becomes "content\motions\actor\idle.motion", and a full path
        // given as such is left unchanged.
        String path = name.replace('/', '\\').toLowerCase(Locale.ROOT);
        if (!path.startsWith("content\\motions\\")) {
            path = "content\\motions\\" + path;
        }
        if (!path.endsWith(".motion")) {
            path += ".motion";
        }
        return fdFor(path);
    }

    JSONObject report() throws Exception {
        // Before any mount the descriptor count falls back to the number of opened handles.
        JSONObject r = new JSONObject()
                .put("mode", mode)
                .put("catalogue", summary)
                .put("patchLayers", patches)
                .put("archiveDescriptors", descriptors == null ? handles.size() : descriptors.length)
                .put("gameExecutionOnResourceServer", false)
                .put("gamePlayable", false);
        // Range statistics exist only in the bridge modes, where a range reader was created.
        if (ranges != null) r.put("archiveTimestamps", modifiedTimes.size())
                .put("cacheBudgetBytes", 16 << 20)
                .put("cachedBytes", ranges.cachedBytes())
                .put("rangeRequests", ranges.requests.get())
                .put("rangeBytesFetched", ranges.fetchedBytes.get())
                .put("cacheHits", ranges.cacheHits.get())
                .put("wholeArchivesCopiedToDevice", false);
        return r;
    }

    @Override
    public void close() {
        // Set first so any proxy released during teardown sees it and can stop the thread.
        closing = true;
        // Zeroing the handle makes repeated close() calls harmless for the catalogue.
        if (catalogue != 0) { NativeBridge.close(catalogue); catalogue = 0; }
        for (ParcelFileDescriptor descriptor : handles.values()) {
            // Close errors are swallowed so one bad descriptor does not keep the rest open.
            try { descriptor.close(); } catch (IOException ignored) { }
        }
        handles.clear();
        // The thread is stopped here only when no proxy descriptor is outstanding; otherwise the
        // last onRelease() stops it.
        if (proxyThread != null && proxies.get() == 0) proxyThread.quitSafely();
    }
}
