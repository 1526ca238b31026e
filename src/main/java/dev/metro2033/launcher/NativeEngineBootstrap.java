/*
 * Makes sure the engine data file cases.bin, in the app's files directory, matches the size and
 * SHA-256 listed in a bundled asset manifest. When the file is missing or differs, it is copied
 * from the startup.bin asset. The existing file is hashed first and reused on a match. Otherwise
 * the asset streams into a scratch file while being counted and hashed, is synced and checked,
 * then atomically moved over cases.bin. digest and hex produce the lowercase hex SHA-256 both
 * paths compare against the manifest.
 */
package dev.metro2033.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import org.json.JSONObject;

final class NativeEngineBootstrap {
    static File prepare(Context context) throws Exception {
        File directory = new File(context.getFilesDir(), "recompiled");
        File file = new File(directory, "cases.bin");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Не удалось подготовить папку движка");
        }
        // One byte more than the 8 KiB limit, so a manifest that fills the whole buffer is
        // rejected as too large rather than silently truncated.
        byte[] manifest = new byte[8193];
        int manifestLength = 0;
        try (InputStream input = context.getAssets().open("native-engine/manifest.json")) {
            while (manifestLength < manifest.length) {
                int read = input.read(manifest, manifestLength, manifest.length - manifestLength);
                if (read == -1) break;
                manifestLength += read;
            }
        } catch (FileNotFoundException missing) {
            // Without a bundled manifest only an already installed copy can be used,
            // and only when the build is not expected to package the data.
            if (context.getResources().getBoolean(R.bool.metro_native_bootstrap_packaged)) {
                throw new IOException("В APK отсутствует описание данных движка", missing);
            }
            if (file.isFile()) return file;
            throw new IOException("Данные запуска движка не установлены", missing);
        }
        if (manifestLength == manifest.length) {
            throw new IOException("Некорректное описание движка");
        }
        JSONObject manifestObject = new JSONObject(
                new String(manifest, 0, manifestLength, java.nio.charset.StandardCharsets.UTF_8));
        long expectedBytes = manifestObject.getLong("bytes");
        String expectedDigest = manifestObject.getString("sha256");
        // Accepts only version 1, sizes from 16 bytes to 64 MiB, and a lowercase hex digest.
        // getLong, getString and getInt throw JSONException on missing keys, and that reaches the
        // caller.
        if (manifestObject.getInt("version") != 1 || expectedBytes < 16
                || expectedBytes > 64L * 1024L * 1024L
                || !expectedDigest.matches("[0-9a-f]{64}")) {
            throw new IOException("Некорректные данные движка");
        }
        // The cheap length test runs first so that a file of the wrong size is never hashed.
        if (file.isFile() && file.length() == expectedBytes
                && digest(file).equals(expectedDigest)) {
            return file;
        }
        // The scratch file sits in the same directory so the final move stays on one filesystem,
        // which ATOMIC_MOVE needs.
        File scratch = new File(directory, "startup.bin.tmp");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (InputStream input = context.getAssets().open("native-engine/startup.bin");
             FileOutputStream output = new FileOutputStream(scratch)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                copied += read;
                // Stops as soon as the stream passes the manifest size instead of copying an
                // oversized asset.
                if (copied > expectedBytes) {
                    throw new IOException("Размер данных движка не совпадает");
                }
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            // Sync the copy to disk before it is checked and moved into place.
            output.getFD().sync();
        } catch (Exception extraction) {
            // Any failure removes the partial scratch file and rethrows the original exception.
            scratch.delete();
            throw extraction;
        }
        // A stream shorter than expected passes the loop, so the exact length is checked here
        // together with the digest.
        if (copied != expectedBytes || !hex(digest.digest()).equals(expectedDigest)) {
            scratch.delete();
            throw new IOException("Проверка данных движка не пройдена");
        }
        // With an atomic replace, a reader sees either the old cases.bin or the fully verified new
        // one.
        Files.move(scratch.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    /**
     * Reads in 64 KiB blocks, so the file is never held in memory whole.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Each byte becomes two lowercase hex digits, high nibble first; for example, 0xA5
            // gives "a5". Masking with 15 after the shift drops the sign bits of negative bytes.
            result.append(Character.forDigit((item >> 4) & 15, 16))
                    .append(Character.forDigit(item & 15, 16));
        }
        return result.toString();
    }
}
