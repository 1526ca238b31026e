/*
 * Copies a stream into a log file until the stream ends, rotating the file each time it reaches
 * maxBytes. On rotation file.(N-1) moves to file.N, down to file moving to file.1, and then a
 * fresh file is opened.
 */
package dev.metro2033.launcher;

import java.io.File;

final class SessionLogWriter {
    static void capture(java.io.InputStream in, File file, int maxBytes,
                        int archives) throws java.io.IOException {
        byte[] buffer = new byte[16 * 1024];
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        int written = 0;
        try {
            for (int count; (count = in.read(buffer)) != -1; ) {
                int copied = 0;
                while (copied < count) {
                    // Rotation happens only when more bytes arrive, so a stream that ends at
                    // exactly maxBytes leaves the full file in place.
                    if (written == maxBytes) {
                        out.close();
                        // Runs from the highest index down so each move lands on a slot already
                        // emptied. With archives 2, file.1 replaces file.2 and then file becomes
                        // file.1. With archives 0 nothing moves and reopening truncates the file.
                        for (int i = archives; i > 0; i--) {
                            File source = i == 1 ? file
                                : new File(file + "." + (i - 1));
                            if (source.isFile()) java.nio.file.Files.move(source.toPath(),
                                new File(file + "." + i).toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                        out = new java.io.FileOutputStream(file); written = 0;
                    }
                    // A read can span a rotation: with maxBytes 10, written 8 and a 5-byte read, 2
                    // bytes finish this file and 3 start the next.
                    int bytes = Math.min(count - copied, maxBytes - written);
                    out.write(buffer, copied, bytes);
                    copied += bytes; written += bytes;
                }
            }
        } finally { out.close(); }
    }
}
