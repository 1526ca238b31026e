/*
 * Runs two archive jobs without the viewer: the shop patch built from a written game folder, and
 * the range reader fetching blocks from a ServiceStandIn server. It also checks the launcher's GPU
 * line against what vulkanInfo reports. Each test makes its own files in a temporary folder.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.ServiceStandIn;

/** Archive jobs outside the viewer: the shop patch and GPU line on metro_native, the bridge's range reads. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveBridgeTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void shopPatchHoldsTheCatalogueTemplatesAndAWrongArchiveLeavesAWarning() throws Exception {
        // The game folder gets an extra sounds.de.vfs0, and the names listed here are exactly what
        // ensure is told the folder holds.
        File game = new GameFolder().write(temp.newFolder("game"), "sounds.de.vfs0");
        Set<String> files = new HashSet<>(Arrays.asList(game.list()));
        Set<Integer> weapons = Set.of();
        File patch = MetroShopPatch.ensure(app, Uri.fromFile(game), files, 1, 2, weapons);
        List<String> expected = new ArrayList<>(List.of("metro-shop-patch 1"));
        expected.addAll(Arrays.asList(MetroShopCatalog.get(app).templateClasses(weapons)));
        // The patch file is the header line followed by one line per template class that the
        // catalogue gives for an empty weapon set.
        assertEquals(expected, Files.readAllLines(patch.toPath()));
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(new File(patch.getParentFile(),
                "shop.upk.report.json").toPath()), StandardCharsets.UTF_8)).getInt("sourceArchives"));

        // Resizing content.vfs1 to 3001 bytes makes it a wrong archive. ensure then returns null
        // and leaves archive-warning.txt naming it in the files directory.
        try (RandomAccessFile archive = new RandomAccessFile(new File(game, "content.vfs1"), "rw")) {
            archive.setLength(3001);
        }
        assertNull(MetroShopPatch.ensure(app, Uri.fromFile(game), files, 1, 3, weapons));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "archive-warning.txt").toPath()),
                StandardCharsets.UTF_8).contains("content.vfs1"));
    }

    @Test public void rangeReaderFetchesExactBlocksFromTheRangeServerWithinItsBudget() throws Exception {
        byte[] data = new byte[10000];
        // Byte i holds i*7 cut to a byte, so every copied offset can be checked.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File folder = temp.newFolder("ranges");
        Files.write(new File(folder, "content.vfs0").toPath(), data);
        ServiceStandIn server = new ServiceStandIn(0, new File("stubs/server/data"), folder);
        try {
            // Blocks of 4096 bytes within 8192 cached bytes. Reading 3000 to 7999 fetches blocks 0
            // and 1: two requests and 8192 bytes cached.
            RangeResourceReader reader = new RangeResourceReader(server.rangeBase(), 4096, 8192);
            byte[] out = new byte[5000];
            assertEquals(5000, reader.read("content.vfs0", 10000, 3000, 5000, out));
            assertArrayEquals(Arrays.copyOfRange(data, 3000, 8000), out);
            // The short last block evicts the least recently used one to stay within the budget.
            assertEquals(1000, reader.read("content.vfs0", 10000, 9000, 5000, out));
            assertEquals(data[9999], out[999]);
            assertEquals(4096 + 1808, reader.cachedBytes());
            // Bytes 5000 to 5009 lie in block 1, still cached, so requests stay at 3 and this is
            // the only hit.
            reader.read("content.vfs0", 10000, 5000, 10, out);
            assertEquals(3, reader.requests.get());
            assertEquals(1, reader.cacheHits.get());
            // A file whose size changed, and one the server lacks, are refused.
            assertThrows(IOException.class, () -> reader.read("content.vfs0", 12000, 0, 10, out));
            assertThrows(IOException.class, () -> reader.read("content.vfs1", 100, 0, 10, out));
        } finally {
            server.stop();
        }
    }

    /**
     * The expected prefix comes from the same vulkanInfo JSON the line is built from, so the test
     * holds with or without a Vulkan device.
     */
    @Test public void launcherGpuLineFollowsTheMachinesVulkan() throws Exception {
        // The stand-in asks the machine's Vulkan loader: with no device the line says so.
        String expected = new JSONObject(NativeBridge.vulkanInfo()).optBoolean("available")
                ? "Видеокарта: " : "Вулкан недоступен";
        MetroLauncherActivity launcher = (MetroLauncherActivity) Host.start(new Intent(app, MetroLauncherActivity.class));
        // Each poll advances the clock by 10 ms so the launcher's timed work can run, until
        // Host.until's limit of 5000.
        assertTrue(Host.until(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            return launcher.gpuLine().startsWith(expected);
        }, 5000));
    }
}
