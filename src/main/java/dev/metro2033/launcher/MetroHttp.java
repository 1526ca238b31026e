package dev.metro2033.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON over HTTP for the news, update and report endpoints; calls can be cancelled. */
final class MetroHttp {
    /** A response outside 2xx. */
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status) { super("HTTP " + status); this.status = status; }
    }

    /** The connection each thread has open, so that cancel can break a call blocked in I/O. */
    private static final Map<Thread, HttpURLConnection> open = new ConcurrentHashMap<>();

    private MetroHttp() {}

    /**
     * GET when body is null, else a POST of the bytes as given (callers send gzip JSON). Returns
     * the parsed object of a 2xx answer and never null: a cancelled call throws.
     */
    static JSONObject json(String url, byte[] body, int maxBytes) throws IOException {
        Thread self = Thread.currentThread();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        open.put(self, connection);
        try {
            // A cancel that came before the connection was registered is seen here.
            if (self.isInterrupted()) throw new InterruptedIOException("cancelled");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Content-Encoding", "gzip");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new HttpError(status);
            if (connection.getContentLengthLong() > maxBytes) throw new IOException("response too large");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                    if (bytes.size() > maxBytes) throw new IOException("response too large");
                }
            }
            if (self.isInterrupted()) throw new InterruptedIOException("cancelled");
            try { return new JSONObject(bytes.toString("UTF-8")); }
            catch (JSONException e) { throw new IOException("not a JSON object", e); }
        } finally {
            open.remove(self, connection);
            connection.disconnect();
        }
    }

    /** Interrupts the thread and closes the connection it has open; null is ignored. */
    static void cancel(Thread thread) {
        if (thread == null) return;
        thread.interrupt();
        HttpURLConnection connection = open.get(thread);
        if (connection != null) connection.disconnect();
    }
}
