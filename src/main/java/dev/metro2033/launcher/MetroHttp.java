package dev.metro2033.launcher;

import java.io.IOException;

import org.json.JSONObject;

// SKELETON (lead): API only, so that the tree compiles; the news/reports issue (3) replaces it.
final class MetroHttp {
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status) { super("HTTP " + status); this.status = status; }
    }
    static JSONObject json(String url, byte[] body, int maxBytes) throws IOException { throw new IOException("not written yet"); }
    static void cancel(Thread thread) {}
}
