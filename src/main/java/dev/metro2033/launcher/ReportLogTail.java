/*
 * Builds text excerpts from the ends of log files within UTF-8 byte budgets. The read method
 * returns the tail of one file, can keep its first line as a header, and drops a partial first
 * line. Logcat tops up from the rotated ".1" file when the active file is small. WithGraphics puts
 * the active log first and appends graphics text after a separator, led by any critical graphics
 * excerpt. Missing files and read errors give empty text.
 */
package dev.metro2033.launcher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class ReportLogTail {
    private ReportLogTail() {}

    /**
     * Keeps the file's first line as a header when the file exceeds the budget.
     */
    static String telemetry(File active, int maxBytes) {
        return read(active, maxBytes, true);
    }

    /**
     * If the whole active file fills less than the budget, the rest comes from the rotated ".1"
     * file, placed before the current text.
     */
    static String logcat(File active, int maxBytes) {
        if (active == null) return "";
        String current = read(active, maxBytes, false);
        int missing = maxBytes - current.getBytes(StandardCharsets.UTF_8).length;
        // When the active file alone exceeds the budget, its tail is returned even if dropping a
        // partial line left spare bytes, since the rotated file's text would not join it.
        if (missing <= 0 || active.length() > maxBytes) return current;
        String previous = read(new File(active + ".1"), missing, false);
        return previous + current;
    }

    static String withGraphics(File active, File graphics, int maxBytes) {
        if (maxBytes <= 0) return "";
        // Graphics text gets half the budget, capped at 48000, and the critical excerpt gets two
        // thirds of that: with maxBytes 60000 the graphics budget is 30000 and the critical budget
        // 20000.
        int graphicsBudget = Math.min(48000,
                maxBytes / 2);
        String critical = "";
        if (graphics != null) {
            File criticalFile = new File(graphics + ".critical");
            critical = logcat(criticalFile,
                    graphicsBudget * 2 / 3);
        }
        String marker = "\n--- Metro shader/pipeline diagnostics ---\n";
        int criticalBytes = critical.isEmpty() ? 0
                : (marker + critical).getBytes(StandardCharsets.UTF_8).length;
        // A critical excerpt whose text with its marker does not fit the graphics budget is
        // dropped.
        if (criticalBytes > graphicsBudget) {
            critical = "";
            criticalBytes = 0;
        }
        String graphicsTail = logcat(graphics, graphicsBudget - criticalBytes);
        if (!critical.isEmpty()) graphicsTail = marker + critical + graphicsTail;
        // With no graphics text at all, the active log gets the whole budget.
        if (graphicsTail.isEmpty()) return logcat(active, maxBytes);
        String separator = "\n--- Metro graphics diagnostics ---\n";
        int graphicsDisplayBytes = (separator + graphicsTail).getBytes(
                StandardCharsets.UTF_8).length;
        if (graphicsDisplayBytes > maxBytes) return logcat(active, maxBytes);
        // The active log gets whatever the separator and graphics text leave, and the graphics
        // text follows it.
        return logcat(active, maxBytes - graphicsDisplayBytes)
                + separator + graphicsTail;
    }

    private static String read(File file, int maxBytes, boolean keepHeader) {
        if (file == null || maxBytes <= 0) return "";
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long total = in.length();
            byte[] header = new byte[0];
            // A header is taken only when the file exceeds the budget, from its first min(2048,
            // maxBytes / 2) bytes, and only if that range contains a line break.
            if (keepHeader && total > maxBytes) {
                byte[] buffer = new byte[Math.min(2048, maxBytes / 2)];
                in.readFully(buffer);
                for (int i = 0; i < buffer.length; i++) {
                    if (buffer[i] == '\n') {
                        header = java.util.Arrays.copyOf(buffer, i + 1);
                        break;
                    }
                }
            }
            // The tail uses the budget left after the header.
            int length = (int) Math.min(total, maxBytes - header.length);
            long offset = total - length;
            in.seek(offset);
            byte[] buffer = new byte[length];
            in.readFully(buffer);
            int skip = 0;
            // If the byte just before the tail is a line break, the tail already starts on a whole
            // line; if the buffer has no line break, nothing is skipped.
            if (offset > 0) {
                in.seek(offset - 1L);
                int before = in.read();
                // Drop the partial first line of the tail, if it has a line break.
                if (before != '\n') {
                    for (int i = 0; i < length; i++) {
                        if (buffer[i] == '\n') {
                            skip = i + 1;
                            break;
                        }
                    }
                }
            }
            return new String(header, StandardCharsets.UTF_8)
                    + new String(buffer, skip, length - skip,
                    StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        }
    }
}
