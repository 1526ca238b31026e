/*
 * Client for the shop's JSON HTTP service. The constructor derives a per-device wallet id and
 * request key by hashing ANDROID_ID with different prefixes. The base URL comes from an optional
 * "api_base" file in the private shop directory, or else the built-in default. Each action builds
 * a JSON body with obj and calls request, which sends the method, key header and body, then parses
 * the reply. Any status of 400 or above is thrown as ApiError with the parsed body.
 */
package dev.metro2033.launcher;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MetroShopApi {
    private static final String DEFAULT_BASE = "https://launcher-service.example/api/shop/";
    /**
     * wallet is the first 40 hex characters of one hash and key is a full 64-character hash of
     * another.
     */
    final String wallet, key, base;

    MetroShopApi(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Devices without an id all fall back to the same string, so they share one wallet and
        // key.
        if (id == null || id.isEmpty()) id = "unknown-device";
        wallet = sha256("metro-shop:" + id).substring(0, 40);
        key = sha256("metro-shop-key:" + id);
        String override = null;
        try {
            File file = new File(dir(context), "api_base");
            if (file.isFile()) override = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        base = override != null && override.matches("https?://[A-Za-z0-9.:\\-]+(/[A-Za-z0-9._/\\-]*)?/")
                ? override : DEFAULT_BASE;
    }

    /**
     * Creates the shop directory under internal files if it is absent.
     */
    static File dir(Context context) { File d = new File(context.getFilesDir(), "metro-shop"); d.mkdirs(); return d; }
    String shortCode() { return wallet.substring(0, 8); }
    JSONObject prices() throws IOException { return request("GET", "prices", null); }
    /**
     * The wallet is hex, so it needs no URL encoding in the query.
     */
    JSONObject wallet() throws IOException { return request("GET", "wallet?w=" + wallet, null); }
    JSONObject buy(int slot, int count, int price) throws IOException { return request("POST", "buy", obj("w", wallet, "s", slot, "n", count, "p", price)); }
    JSONObject topupPack(int pack) throws IOException { return request("POST", "topup", obj("w", wallet, "pack", pack)); }
    JSONObject topupRub(int rub) throws IOException { return request("POST", "topup", obj("w", wallet, "rub", rub)); }
    void ack(JSONArray ids, JSONArray returned) throws IOException { request("POST", "ack", obj("w", wallet, "ids", ids, "returned", returned)); }
    /**
     * Uses the ack endpoint with an empty ids list and the single id under "cancel".
     */
    void cancel(String id) throws IOException { request("POST", "ack", obj("w", wallet, "ids", new JSONArray(), "cancel", new JSONArray().put(id))); }
    JSONObject take(int slot) throws IOException { return request("POST", "take", obj("w", wallet, "s", slot)); }

    /**
     * Arguments alternate between key and value, e.g. obj("w", wallet, "s", 3) gives
     * {"w":wallet,"s":3}.
     */
    private static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        return result;
    }

    private JSONObject request(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("X-Metro-Key", key);
            connection.setRequestProperty("Accept", "application/json");
            // Only requests with a body write output, so GET calls send none.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream, which can be null and is then treated
            // as "{}".
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = stream == null ? "{}" : read(stream);
            JSONObject json;
            // A reply that is not a JSON object becomes an empty object, so a successful non-JSON
            // response returns {}.
            try { json = new JSONObject(response); } catch (Exception ignored) { json = new JSONObject(); }
            if (status >= 400) throw new ApiError(status, json);
            return json;
        } finally { connection.disconnect(); }
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int got;
            while ((got = in.read(buffer)) > 0) {
                out.write(buffer, 0, got);
                // The size check runs after each write, so reading fails once the total passes 1
                // MiB (1048576 bytes), having read at most one buffer beyond that.
                if (out.size() > 1024 * 1024) throw new IOException("response too large");
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Extends IOException, so callers that already handle network failures also receive HTTP error
     * statuses along with the server's body.
     */
    static final class ApiError extends IOException {
        final int status;
        final JSONObject body;
        ApiError(int status, JSONObject body) { super("HTTP " + status + " " + body); this.status = status; this.body = body; }
    }

    static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte prints as two lowercase hex digits, so the result is always 64 characters
            // long.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
