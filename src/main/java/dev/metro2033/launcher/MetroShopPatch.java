package dev.metro2033.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the shop patch archive from the game's archives and caches it. */
final class MetroShopPatch {
    private MetroShopPatch() {}

    /** The first unused archive name from content.upk4 to content.upk9, or null. */
    static String name(Set<String> gameFiles) {
        // Example: with content.upk4 and content.upk5 present, the result is content.upk6. When
        // all six names are taken, the result is null.
        for (int i = 4; i <= 9; i++)
            if (!gameFiles.contains("content.upk" + i)) return "content.upk" + i;
        return null;
    }

    /** Slots of the weapons in the backpack and of ordered weapons; these get templates
     * in the patch. */
    static Set<Integer> wantedWeapons(Context context) {
        // Sorted, so the set prints the same way into the patch cache key.
        Set<Integer> out = new TreeSet<>();
        MetroShopCatalog catalog = MetroShopCatalog.get(context);
        // Fetched on its own thread and waited for at most 4 seconds.
        Thread fetch = new Thread(() -> {
            try {
                JSONObject w = new MetroShopApi(context).wallet();
                JSONArray backpack = w.optJSONArray("backpack"), orders = w.optJSONArray("orders");
                // The fetch thread may still be adding after the join times out, so both sides
                // lock out.
                synchronized (out) {
                    // Backpack slots are taken as they are. Ordered items count only when grouped,
                    // because ungrouped items always get templates.
                    for (int i = 0; backpack != null && i < backpack.length(); i++)
                        out.add(backpack.getJSONObject(i).getInt("slot"));
                    for (int i = 0; orders != null && i < orders.length(); i++) {
                        MetroShopCatalog.Item it = catalog.bySlot(orders.getJSONObject(i).getInt("slot"));
                        if (it != null && it.group() != null) out.add(it.slot);
                    }
                }
            } catch (Exception e) {
                Log.w("MetroShop", "backpack for templates: " + e);
            }
        }, "MetroShopWanted");
        fetch.start();
        // After 4 s the build goes on with whatever has been collected, possibly nothing; anything
        // added later is not in the returned copy.
        try { fetch.join(4000); } catch (InterruptedException ignored) {}
        synchronized (out) { return new TreeSet<>(out); }
    }

    /** The shop patch for these game files and weapons, rebuilt when its key changes;
     * null when the build fails. */
    static File ensure(Context context, Uri tree, Set<String> gameFiles,
                               long vfiSize, long vfiModified, Set<Integer> weapons) {
        File dir = MetroShopApi.dir(context);
        File patch = new File(dir, "shop.upk");
        File stamp = new File(dir, "shop.upk.key");

        MetroShopCatalog catalog = MetroShopCatalog.get(context);
        // Everything the patch depends on goes into its cache key.
        StringBuilder key = new StringBuilder("v4;catalog=").append(catalog.version)
                .append(";vfi=").append(vfiSize).append('@').append(vfiModified);
        for (String name : new TreeSet<>(gameFiles))
            if (name.matches("content\\.upk[0-9]")) key.append(';').append(name);
        key.append(";weapons=").append(new TreeSet(weapons));

        try {
            if (patch.isFile() && stamp.isFile()
                    && key.toString().equals(new String(Files.readAllBytes(
                            stamp.toPath()), StandardCharsets.UTF_8)))
                return patch; // the cached patch still matches
            // A stale archive warning is cleared before rebuilding.
            new File(context.getFilesDir(), "archive-warning.txt").delete();

            long started = System.nanoTime();
            // The build goes to a temp file that is moved into place atomically, so shop.upk is
            // never half-written.
            File tmp = new File(dir, "shop.upk.tmp");
            try (GameArchiveSource source = GameArchiveSource.openIndexedLocal(context, tree);
                 ParcelFileDescriptor out = ParcelFileDescriptor.open(
                         tmp, ParcelFileDescriptor.MODE_CREATE
                                 | ParcelFileDescriptor.MODE_TRUNCATE
                                 | ParcelFileDescriptor.MODE_READ_WRITE)) {
                String report = NativeBridge.buildShopPatch(source.catalogue,
                        source.archiveNames(), source.archiveFds(),
                        catalog.templateClasses(weapons), out.getFd());
                // A null report is written as "null".
                Files.write(new File(dir, "shop.upk.report.json").toPath(),
                        String.valueOf(report).getBytes(StandardCharsets.UTF_8));
            }
            Files.move(tmp.toPath(), patch.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            // The stamp is written last: a crash before this point leaves an old key, which forces
            // a rebuild next time.
            Files.write(stamp.toPath(),
                    key.toString().getBytes(StandardCharsets.UTF_8));
            Log.i("MetroShop", "shop patch built in "
                    + (System.nanoTime() - started) / 1_000_000 + " ms, " + patch.length() + " bytes");
            new File(context.getFilesDir(), "archive-warning.txt").delete();
            return patch;
        } catch (Exception e) {
            Log.e("MetroShop", "shop patch failed", e);
            String why = String.valueOf(e.getMessage());
            // Only messages containing "VFI" or "Chunk exceeds" are kept as a warning; other
            // failures are only logged.
            if (why.contains("VFI") || why.contains("Chunk exceeds")) {
                // Archive errors are saved as a warning.
                try {
                    Files.write(new File(context.getFilesDir(),
                            "archive-warning.txt").toPath(),
                            why.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            }
            return null;
        }
    }
}
