package dev.metro2033.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Breadth-first search for directories that hold a non-empty {@code content.vfi} and
 * {@code content.vfs0}, noting whether a non-empty {@code user.cfg} sits beside them.
 *
 * <p>Pure static logic with {@link File} and {@link Path} only. Each directory path is visited at
 * most once, symbolic links to directories are not followed, and unreadable directories are
 * skipped.
 */
final class GameFolderSearch {
    /** A folder containing a game install, plus whether it also carries a profile file. */
    static final class Match {
        final File directory;
        final boolean profile;

        Match(File directory, boolean profile) {
            this.directory = directory;
            this.profile = profile;
        }
    }

    /** Visit counter callback, called periodically from the searching thread. */
    interface Progress {
        void visited(int count);
    }

    /**
     * Search {@code roots} until done or canceled. Returns matches sorted by path for a stable
     * presentation.
     */
    static List<Match> search(List<File> roots, AtomicBoolean canceled, Progress progress) {
        ArrayDeque<Path> queue = new ArrayDeque<>();
        Set<Path> seen = new HashSet<>();
        for (File root : roots) {
            // Links inside a root path are resolved here; only links met during the walk are left
            // unfollowed.
            try {
                // Real paths canonicalize the requested roots.
                queue.add(root.toPath().toRealPath());
            } catch (IOException | SecurityException ignored) {
                // Missing or unreadable roots are skipped.
            }
        }
        List<Match> matches = new ArrayList<>();
        int visited = 0;
        while (!queue.isEmpty() && !canceled.get() && !Thread.currentThread().isInterrupted()) {
            Path directory = queue.removeFirst();
            // Deduplication happens at dequeue, so overlapping roots such as /a and /a/b may queue
            // /a/b twice; the second copy is skipped here.
            if (!seen.add(directory)) {
                continue;
            }
            boolean index = false;
            boolean archive = false;
            boolean profile = false;
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
                for (Path entry : entries) {
                    if (canceled.get() || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                        // Enqueue only entries that are direct children of this directory.
                        if (directory.resolve(entry.getFileName().toString()).equals(entry)) {
                            queue.addLast(entry);
                        }
                        continue;
                    }
                    // Locale.ROOT keeps the case-insensitive name match independent of the device
                    // locale.
                    String name = entry.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (!name.equals("content.vfi") && !name.equals("content.vfs0")
                            && !name.equals("user.cfg")) {
                        continue;
                    }
                    try {
                        // isRegularFile follows links, so a link to a non-empty file named
                        // content.vfi still counts.
                        if (Files.isRegularFile(entry)) {
                            if (Files.size(entry) == 0L) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } catch (IOException | SecurityException ignored) {
                        continue;
                    }
                    index |= name.equals("content.vfi");
                    archive |= name.equals("content.vfs0");
                    profile |= name.equals("user.cfg");
                }
            } catch (IOException | DirectoryIteratorException | SecurityException ignored) {
                // A directory that fails to list is neither matched nor counted as visited.
                continue;
            }
            // A user.cfg alone never makes a match.
            if (index && archive) {
                matches.add(new Match(directory.toFile(), profile));
            }
            visited++;
            // Reports every 32 listed directories, at 32, 64, 96 and so on.
            if ((visited & 31) == 0) {
                progress.visited(visited);
            }
        }
        // The final report always carries the exact total, also after cancellation, when the
        // partial matches found so far are returned.
        progress.visited(visited);
        matches.sort(Comparator.comparing(match -> match.directory.getAbsolutePath()));
        return matches;
    }
}
