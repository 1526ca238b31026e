package dev.metro2033.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A game folder in the form OriginalArchiveSizes checks: content.vfi naming each archive and its
 * size, archives of exactly those sizes (their content is not real game data) and a user.cfg.
 */
final class GameFolder {
    final Map<String, Long> archives = new LinkedHashMap<>();

    GameFolder() {
        archives.put("content.vfs0", 4096L);
        archives.put("content.vfs1", 3000L);
        archives.put("sounds.us.vfs0", 1024L);
        archives.put("sounds.de.vfs0", 512L);
    }

    /** The index content.vfi holds for {@link #archives}. */
    byte[] index() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ints(-1, 20, 0, 0, 0, 0, 0));
        int id = 0;
        for (Map.Entry<String, Long> archive : archives.entrySet()) {
            byte[] name = archive.getKey().getBytes(StandardCharsets.UTF_8);
            int metaSize = name.length + 5;
            out.writeBytes(ints(id++, metaSize + 8, 0, metaSize));
            out.writeBytes(name);
            out.write(0);
            out.writeBytes(ints(archive.getValue().intValue()));
        }
        return out.toByteArray();
    }

    /** Writes the folder; archives named in {@code skip} are left out. */
    File write(File folder, String... skip) throws IOException {
        folder.mkdirs();
        Files.write(new File(folder, "content.vfi").toPath(), index());
        outer:
        for (Map.Entry<String, Long> archive : archives.entrySet()) {
            for (String name : skip) if (name.equals(archive.getKey())) continue outer;
            try (RandomAccessFile file = new RandomAccessFile(new File(folder, archive.getKey()), "rw")) {
                file.setLength(archive.getValue());
            }
        }
        Files.write(new File(folder, "user.cfg").toPath(),
                "r_quality_level 2\r\nlang_sound ru\r\n".getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }
}
