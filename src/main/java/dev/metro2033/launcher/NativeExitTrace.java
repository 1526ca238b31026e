/*
 * Builds a short text crash report from a protobuf-encoded tombstone stream by walking fields with
 * the wire-format helpers at the bottom. It picks the thread whose id matches the crashed thread,
 * then prints its registers, frames, the instruction word at pc from a memory dump and the mapping
 * that holds pc. Single lookups scan a duplicate of their buffer, while loops over repeated fields
 * share one duplicate whose position advances past each match.
 */
package dev.metro2033.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class NativeExitTrace {
    private NativeExitTrace() {}

    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int total = 0;
        // Input is capped at 8 MiB: each read asks only for the bytes still allowed, and a read of
        // 0 or -1 ends collection.
        while (total < 8 * 1024 * 1024) {
            int read = input.read(buffer, 0, Math.min(buffer.length, 8 * 1024 * 1024 - total));
            if (read <= 0) break;
            out.write(buffer, 0, read);
            total += read;
        }
        ByteBuffer tombstone = ByteBuffer.wrap(out.toByteArray());
        long crashedThread = integer(tombstone, 6);
        // integer() yields 0 for a missing field, so an absent crashed-thread id in field 6 ends
        // the report with a fixed message.
        if (crashedThread <= 0) return "Android не предоставил поток падения.";
        ByteBuffer signal = bytes(tombstone, 10);
        StringBuilder report = new StringBuilder()
            .append(text(signal, 2)).append(' ').append(text(signal, 4))
            .append(" pid=").append(integer(tombstone, 5))
            .append(" tid=").append(crashedThread);
        if (integer(signal, 8) == 1) report.append(" address=0x").append(Long.toHexString(integer(signal, 9)));
        String abort = text(tombstone, 14, 2048);
        if (!abort.isEmpty()) report.append("\nabort: ").append(abort);
        ByteBuffer causes = tombstone.duplicate();
        for (int i = 0; i < 4; i++) {
            ByteBuffer cause = next(causes, 15, 2);
            if (cause == null) break;
            String text = text(cause, 1, 1024);
            if (!text.isEmpty()) report.append("\ncause: ").append(text);
        }
        ByteBuffer threads = tombstone.duplicate();
        ByteBuffer chosen = null;
        // The first field-16 entry whose field 1 equals the crashed id is used; with none, the
        // report ends with a note that the stack is unavailable.
        for (ByteBuffer thread; (thread = next(threads, 16, 2)) != null;) {
            if (integer(thread, 1) != crashedThread) continue;
            chosen = thread;
            break;
        }
        if (chosen == null) return report.append(" · стек потока недоступен").toString();
        ByteBuffer thread = bytes(chosen, 2);
        report.append("\nthread=").append(text(thread, 2));
        ByteBuffer registers = thread.duplicate();
        for (int i = 0; i < 64; i++) {
            ByteBuffer register = next(registers, 3, 2);
            if (register == null) break;
            String name = text(register, 1, 32);
            if (name.matches("[A-Za-z0-9_]{1,32}")) {
                // Line breaks follow the register index i, not the printed count, so names
                // rejected by the pattern still advance the four-per-line grouping.
                report.append(i % 4 == 0 ? '\n' : ' ').append(name).append("=0x").append(Long.toHexString(integer(register, 2)));
            }
        }
        report.append("\ntagged_addr_ctrl=0x").append(Long.toHexString(integer(thread, 6)))
            .append(" pac_enabled_keys=0x").append(Long.toHexString(integer(thread, 8)));
        ByteBuffer frames = thread.duplicate();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 48; i++) {
            ByteBuffer frame = next(frames, 4, 2);
            if (frame == null) break;
            // Only the text after the last slash is printed; a path without a slash stays whole
            // since lastIndexOf returns -1.
            String path = text(frame, 6), name = path.substring(path.lastIndexOf('/') + 1);
            report.append(String.format(Locale.ROOT, "%n#%02d pc %016x %s (%s+%d)",
                i, integer(frame, 1), name, text(frame, 4), integer(frame, 5)));
            String buildId = text(frame, 8);
            if (!buildId.isEmpty() && seen.add(path + ":" + buildId)) {
                report.append(" BuildId=").append(buildId);
                long mapOffset = integer(frame, 7);
                if (mapOffset != 0) report.append(" mapOffset=0x").append(Long.toHexString(mapOffset));
            }
        }
        ByteBuffer firstFrame = bytes(thread, 4);
        // pc comes from field 2 of the first field-4 message; when it is 0 the memory-dump and
        // mapping searches are both skipped.
        long pc = integer(firstFrame, 2);
        ByteBuffer memoryDumps = thread.duplicate();
        for (ByteBuffer dump; pc != 0 && (dump = next(memoryDumps, 5, 2)) != null;) {
            if (!"pc".equals(text(dump, 1))) continue;
            // The dump base is subtracted to index its bytes; e.g. pc 0x1008 with base 0x1000
            // gives offset 8, which needs at least 12 dump bytes for the four-byte little-endian
            // read.
            long offset = pc - integer(dump, 3);
            ByteBuffer memory = bytes(dump, 4);
            if (offset >= 0 && offset <= memory.remaining() - 4) {
                int opcode = memory.order(ByteOrder.LITTLE_ENDIAN).getInt((int) offset);
                report.append(String.format(Locale.ROOT, "%ninstruction=%08x", opcode))
                    .append(" pc=0x").append(Long.toHexString(pc))
                    .append(" dumpBase=0x").append(Long.toHexString(integer(dump, 3)))
                    .append(" dumpMapping=").append(text(dump, 2));
            }
            // Only the first dump named pc is tried, even when pc falls outside it.
            break;
        }
        ByteBuffer mappings = tombstone.duplicate();
        for (ByteBuffer mapping; pc != 0 && (mapping = next(mappings, 17, 2)) != null;) {
            long begin = integer(mapping, 1), end = integer(mapping, 2);
            // Unsigned comparison orders addresses with the top bit set correctly; begin is
            // inclusive, end exclusive, and only the first containing mapping is printed.
            if (java.lang.Long.compareUnsigned(pc, begin) < 0 || java.lang.Long.compareUnsigned(pc, end) >= 0) continue;
            report.append("\npcMapping=0x").append(Long.toHexString(begin)).append("-0x").append(Long.toHexString(end)).append(' ')
                .append(integer(mapping, 4) != 0 ? 'r' : '-')
                .append(integer(mapping, 5) != 0 ? 'w' : '-')
                .append(integer(mapping, 6) != 0 ? 'x' : '-')
                .append(" offset=0x").append(Long.toHexString(integer(mapping, 3)))
                .append(" loadBias=0x").append(Long.toHexString(integer(mapping, 9)))
                .append(" file=").append(text(mapping, 7))
                .append(" BuildId=").append(text(mapping, 8));
            break;
        }
        return report.toString();
    }

    /**
     * Decodes a base-128 varint, low bits first, in at most ten bytes; the tenth may only add bit
     * 63, and overlong or truncated input throws.
     */
    private static long varint(ByteBuffer buffer) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64 && buffer.hasRemaining(); shift += 7) {
            int next = buffer.get() & 255;
            if (shift == 63 && (next & 0xfe) != 0) break;
            value |= (long) (next & 127) << shift;
            if (next < 128) return value;
        }
        throw new IOException("Invalid tombstone varint");
    }

    /**
     * Consumes fields from the input's position, returning a slice of the first payload matching
     * both field number and wire type and leaving input just past it; unsupported wire types
     * throw.
     */
    private static ByteBuffer next(ByteBuffer input, int wanted, int type) throws IOException {
        while (input.hasRemaining()) {
            long key = varint(input), field = key >>> 3;
            if (field == 0) throw new IOException("Invalid tombstone field number");
            int wire = (int) (key & 7);
            int start = input.position();
            long length;
            switch (wire) {
                // For varints the slice holds the encoded bytes themselves, so integer() decodes
                // them again.
                case 0: varint(input); length = input.position() - start; break;
                case 1: length = 8; break;
                case 2: length = varint(input); start = input.position(); break;
                case 5: length = 4; break;
                default: throw new IOException("Invalid tombstone field");
            }
            // A declared length past the data ends the scan with null instead of throwing.
            if (length < 0 || length > input.limit() - start) return null;
            input.position(start + (int) length);
            if (field == wanted && wire == type) {
                ByteBuffer result = input.duplicate();
                result.position(start).limit(input.position());
                return result.slice();
            }
        }
        return null;
    }

    /**
     * Only the first occurrence is read, from a duplicate so the caller's position is unchanged; a
     * missing field reads as 0.
     */
    private static long integer(ByteBuffer input, int wanted) throws IOException {
        ByteBuffer value = next(input.duplicate(), wanted, 0);
        return value == null ? 0 : varint(value);
    }

    private static ByteBuffer bytes(ByteBuffer input, int wanted) throws IOException {
        ByteBuffer value = next(input.duplicate(), wanted, 2);
        return value == null ? ByteBuffer.allocate(0) : value;
    }

    private static String text(ByteBuffer input, int wanted) throws IOException {
        return text(input, wanted, 256);
    }

    private static String text(ByteBuffer input, int wanted, int limit) throws IOException {
        ByteBuffer value = bytes(input, wanted);
        // Bytes are cut before decoding, so a multi-byte character split at the cut decodes to the
        // replacement character.
        value.limit(Math.min(value.limit(), limit));
        return StandardCharsets.UTF_8.decode(value).toString();
    }
}
