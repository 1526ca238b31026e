package dev.metro2033.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class RangeResourceReader {
    private final String base;
    private final int blockSize, budget;
    /**
     * The map is in access order, so each get moves an entry to the end and the iterator's first
     * entry is always the least recently used block; keys have the form "name:offset".
     */
    private final LinkedHashMap<String, byte[]> blocks =
            new LinkedHashMap<>(32, .75f, true);
    /**
     * Sum of the lengths of all cached blocks, changed only inside the synchronized block method
     * and read without a lock by cachedBytes().
     */
    private volatile long cachedBytes;
    /**
     * The request and fetched-byte counters grow only after a fetch succeeds and is stored;
     * cacheHits counts blocks returned straight from the map.
     */
    final AtomicLong requests = new AtomicLong(),
            fetchedBytes = new AtomicLong(),
            cacheHits = new AtomicLong();
    RangeResourceReader(String base, int blockSize, int budget) throws IOException {
        try {
            URI uri = new URI(base);
            if (!"http".equals(uri.getScheme())
                    || !"127.0.0.1".equals(uri.getHost())
                    || uri.getPort() <= 0 || uri.getPort() > 65535
                    || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null
                    || !uri.getPath().matches("/[a-f0-9]{48}"))
                throw new IOException("Only the authenticated local ADB"
                        + " resource bridge is supported");
        } catch (URISyntaxException error) {
            throw new IOException("Invalid resource bridge URL", error);
        }
        // Block size must be a power of two from 4096 to 4 MiB, for example 65536 & 65535 == 0
        // passes, and the budget must hold at least two blocks and at most 64 MiB, so 65536 needs
        // a budget of at least 131072.
        if (blockSize < 4096 || blockSize > 4 << 20
                || (blockSize & (blockSize - 1)) != 0
                || budget < (long) blockSize * 2L || budget > 64 << 20)
            throw new IOException("Invalid resource cache budget");
        this.base = base; this.blockSize = blockSize; this.budget = budget;
    }
    static boolean validName(String name) {
        // The whole name must match, ignoring case: content.vfi, user.cfg, or letters, digits,
        // underscore, dot or hyphen ending in .vfs plus digits or .upk plus one digit.
        return name != null && name.matches(
                "(?i)(content\\.vfi|user\\.cfg|[a-z0-9_.-]+\\.(vfs[0-9]+|upk[0-9]))");
    }
    long cachedBytes() { return cachedBytes; }
    /**
     * Synchronized so the cache lookup, the fetch, the eviction and the byte total change as one
     * step; the returned array is the same one held in the cache, so callers copy from it and must
     * not write to it.
     */
    private synchronized byte[] block(String name, long size, long offset) throws IOException {
        String key = name + ":" + offset;
        byte[] cached = blocks.get(key);
        if (cached != null) { cacheHits.incrementAndGet(); return cached; }
        // The last block of a file is shorter: with size 10000, block size 4096 and offset 8192
        // the length is 1808; read only calls this with offset below size.
        int length = (int) Math.min(blockSize, size - offset);
        HttpURLConnection connection = (HttpURLConnection) new URL(base
                + "/file/" + name).openConnection();
        connection.setConnectTimeout(3000); connection.setReadTimeout(15000);
        // A redirect is not followed, so any 3xx answer fails the 206 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Range", "bytes=" + offset + "-"
                + (offset + length - 1));
        // Identity encoding keeps the body byte-for-byte equal to the requested range, so the
        // length checks below stay meaningful.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // The answer must be 206 with Content-Range exactly "bytes 8192-9999/10000" for the
            // example above and a Content-Length of 1808; a different total size means the file on
            // the bridge no longer has the expected size.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
                    || !(("bytes " + offset + "-" + (offset + length - 1)
                    + "/" + size)).equals(connection.getHeaderField("Content-Range"))
                    || connection.getContentLengthLong() != length)
                throw new IOException("Original resource range unavailable"
                        + " or changed: " + name);
            byte[] data = new byte[length];
            try (InputStream input = connection.getInputStream()) {
                // A single read may return fewer bytes than asked, so the loop continues until the
                // block is full or the stream ends early.
                for (int total = 0; total < length;) {
                    int read = input.read(data, total, length - total);
                    if (read < 0) throw new IOException("Truncated original resource range");
                    total += read;
                }
                // One more byte after the expected length means the body was longer than the
                // range, and the block is rejected.
                if (input.read() != -1) throw new IOException("Unexpected trailing resource data");
            }
            // Evicts from the least recently used end until the new block fits; because the budget
            // holds at least two blocks and a block is at most blockSize long, the loop stops
            // before the map becomes empty.
            while (cachedBytes + length > budget) {
                Map.Entry<String, byte[]> first = blocks.entrySet().iterator().next();
                cachedBytes -= first.getValue().length;
                blocks.remove(first.getKey());
            }
            blocks.put(key, data); cachedBytes += length;
            requests.incrementAndGet(); fetchedBytes.addAndGet(length);
            return data;
        } finally { connection.disconnect(); }
    }
    /**
     * Copies up to count bytes of the named file, starting at offset, into the start of
     * destination and returns the number copied; it returns 0 when offset is at or past size or
     * count is 0.
     */
    int read(String name, long size, long offset, int count, byte[] destination)
            throws IOException {
        if (!validName(name) || size < 0 || offset < 0 || count < 0
                || count > destination.length)
            throw new IOException("Invalid original archive range");
        if (offset >= size || count == 0) return 0;
        // Clamps the request to the end of the file: with size 10000, offset 9000 and count 4096,
        // only 1000 bytes are read.
        int remaining = (int) Math.min(count, size - offset), written = 0;
        while (remaining > 0) {
            // Aligns down to the block start: offset 5000 with block size 4096 gives block 4096,
            // inside 904, and take min(remaining, 3192); the next pass starts at 8192.
            long blockOffset = offset - offset % blockSize;
            byte[] data = block(name, size, blockOffset);
            int inside = (int) (offset - blockOffset),
                    take = Math.min(remaining, data.length - inside);
            // A block that is no longer than the position inside it would give take 0 and loop
            // forever, so it fails instead.
            if (take <= 0) throw new IOException("Invalid original archive block");
            System.arraycopy(data, inside, destination, written, take);
            offset += take; written += take; remaining -= take;
        }
        return written;
    }
}
