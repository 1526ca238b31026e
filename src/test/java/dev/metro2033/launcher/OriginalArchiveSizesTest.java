/*
 * Checks OriginalArchiveSizes against index files built by GameFolder: verify throws GameDataError
 * when the sizes listed in the index don't match a map of actual sizes, report returns summary
 * lines in Russian, optionalVoice decides which voice archives may be missing for a language, and
 * requireBaseFiles names missing base files. index() writes the index bytes to a temporary file
 * and opens it for reading; each test closes the channel.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OriginalArchiveSizesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The index goes through a real file so that the code under test reads it through a
     * FileChannel.
     */
    private FileChannel index(GameFolder game) throws Exception {
        File vfi = temp.newFile();
        Files.write(vfi.toPath(), game.index());
        return FileChannel.open(vfi.toPath(), StandardOpenOption.READ);
    }

    @Test public void matchingArchivesPassAndAForeignVoiceMayBeMissing() throws Exception {
        GameFolder game = new GameFolder();
        // A copy, so removing or changing entries leaves game.archives intact.
        Map<String, Long> actual = new HashMap<>(game.archives);
        // With the German voice gone, verify still passes: four archives are listed and three are
        // present.
        actual.remove("sounds.de.vfs0");
        try (FileChannel channel = index(game)) {
            OriginalArchiveSizes.verify(channel, actual);
            List<String> report = OriginalArchiveSizes.report(channel, actual, "ru");
            assertEquals("Архивов в описании игры: 4, на месте и целых: 3.", report.get(0));
            assertEquals("Все нужные файлы на месте.", report.get(1));
        }
    }

    @Test public void wrongSizeAndMissingArchiveAreReported() throws Exception {
        GameFolder game = new GameFolder();
        Map<String, Long> actual = new HashMap<>(game.archives);
        // One byte short of the expected 3000, which is restored further down.
        actual.put("content.vfs1", 2999L);
        try (FileChannel channel = index(game)) {
            OriginalArchiveSizes.GameDataError error = assertThrows(OriginalArchiveSizes.GameDataError.class,
                    () -> OriginalArchiveSizes.verify(channel, actual));
            assertTrue(error.getMessage(), error.getMessage().contains("content.vfs1")
                    && error.getMessage().contains("найдено 2999"));
            actual.put("content.vfs1", 3000L);
            // The US voice is not optional for a Russian player, so its absence fails verify and
            // is reported with its size in МБ, 0 for this small archive.
            actual.remove("sounds.us.vfs0");
            assertThrows(OriginalArchiveSizes.GameDataError.class, () -> OriginalArchiveSizes.verify(channel, actual));
            List<String> report = OriginalArchiveSizes.report(channel, actual, "ru");
            assertTrue(report.toString(), report.contains("Нет файла sounds.us.vfs0 (0 МБ)."));
        }
        // A German voice is optional for a Russian player, not for a German one.
        assertTrue(OriginalArchiveSizes.optionalVoice("sounds.de.vfs0", null));
        assertTrue(!OriginalArchiveSizes.optionalVoice("sounds.de.vfs0", "de"));
    }

    @Test public void foreignIndexAndTruncatedIndex() throws Exception {
        File vfi = temp.newFile();
        // An index that report names as Redux and that verify rejects.
        Files.write(vfi.toPath(), GameFolder.ints(-1, 21, 0, 0, 0, 0, 0));
        try (FileChannel channel = FileChannel.open(vfi.toPath())) {
            assertTrue(OriginalArchiveSizes.report(channel, Map.of(), null).get(0).contains("Redux"));
            assertThrows(OriginalArchiveSizes.GameDataError.class, () -> OriginalArchiveSizes.verify(channel, Map.of()));
        }
        // The same bytes with 20 as the second value are still rejected by verify.
        Files.write(vfi.toPath(), GameFolder.ints(-1, 20, 0, 0, 0, 0, 0));
        try (FileChannel channel = FileChannel.open(vfi.toPath())) {
            assertThrows(OriginalArchiveSizes.GameDataError.class, () -> OriginalArchiveSizes.verify(channel, Map.of()));
        }
        OriginalArchiveSizes.GameDataError missing = assertThrows(OriginalArchiveSizes.GameDataError.class,
                () -> OriginalArchiveSizes.requireBaseFiles(Set.of("content.vfi")));
        assertTrue(missing.getMessage().contains("content.vfs0, user.cfg"));
    }
}
