/*
 * Checks a game folder against the archive index in content.vfi: each index entry names an archive
 * and its expected byte size, which is compared with the sizes the caller collected in the map.
 * verify() stops at the first mismatch with a GameDataError carrying a user-facing message, while
 * report() walks the same layout but gathers problems and deletable other-language voice archives
 * into report lines. optionalVoice() decides which sound archives may be absent.
 */
package dev.metro2033.launcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OriginalArchiveSizes {
    static final class GameDataError extends IOException {
        GameDataError(String message) { super(message); }
    }

    /**
     * All absent names are gathered before throwing, so one message lists every missing base file.
     */
    static void requireBaseFiles(Set<String> names) throws GameDataError {
        List<String> missing = new ArrayList<>();
        for (String name : new String[]{"content.vfi", "content.vfs0", "user.cfg"}) {
            if (!names.contains(name)) missing.add(name);
        }
        if (!missing.isEmpty()) {
            throw new GameDataError("В выбранной папке отсутствуют " + String.join(", ", missing)
                + ". Выберите папку установленной Metro 2033.");
        }
    }

    private static ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel position untouched; end of file before the buffer
            // fills is reported as a truncated content.vfi.
            if (channel.read(buffer, position + buffer.position()) <= 0)
                throw new GameDataError("Файл content.vfi обрывается. Скопируйте его заново.");
        }
        buffer.flip();
        return buffer;
    }

    /** Проверка архивов по content.vfi с озвучкой по умолчанию. */
    static void verify(FileChannel channel, Map<String, Long> actual) throws IOException {
        // A null language makes optionalVoice() treat the us and ru voice archives as required.
        verify(channel, actual, null);
    }

    /**
     * Диагностика архивов. В отличие от verify() не бросает исключение на первой
     * проблеме, а собирает найденные расхождения. Возвращает готовые строки отчёта.
     */
    static List<String> report(FileChannel channel, Map<String, Long> actual, String soundLanguage) {
        List<String> lines = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        long optionalBytes = 0;
        int archives = 0;
        int intact = 0;
        try {
            long length = channel.size();
            ByteBuffer header = read(channel, 0, 12);
            // The three little-endian header ints must match exactly; otherwise only the edition
            // message is returned.
            if (header.getInt() != -1 || header.getInt() != 20 || header.getInt() != 0) {
                lines.add("content.vfi не от оригинальной Metro 2033 (2010) — похоже на Redux или перепаковку.");
                lines.add("Нужна папка оригинальной игры из GOG или Steam.");
                return lines;
            }
            // Entries start at byte 28; each is a 16-byte header, then a metaSize-byte block of
            // name, one terminator byte and a four-byte size, and the next entry begins size + 8
            // bytes after the current one.
            long cursor = 28;
            int group = 0;
            while (cursor < length) {
                ByteBuffer index = read(channel, cursor, 16);
                int id = index.getInt();
                long size = Integer.toUnsignedLong(index.getInt());
                int metaId = index.getInt();
                int metaSize = index.getInt();
                // Entry ids must count up from 0 with fewer than 128 groups, and the declared size
                // must cover the meta block and fit in the file; e.g. metaSize 20 needs a size of
                // at least 28 and leaves a 15-byte name.
                if (group >= 128 || id != group || metaId != 0 || metaSize < 6 || metaSize > 260
                    || size < metaSize + 8L || size > length - cursor - 8L) {
                    problems.add("content.vfi повреждён — скопируйте его заново.");
                    break;
                }
                ByteBuffer meta = read(channel, cursor + 16, metaSize);
                byte[] rawName = new byte[metaSize - 5];
                meta.get(rawName);
                // Байт-терминатор имени здесь пропускается без проверки.
                meta.get();
                // Names are lowercased with the root locale before lookup, so map keys must be
                // lowercase to match.
                String name = new String(rawName, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                long expected = Integer.toUnsignedLong(meta.getInt());
                archives++;
                Long actualSize = actual.get(name);
                boolean extra = optionalVoice(name, soundLanguage);
                if (actualSize == null) {
                    // A missing archive counts as a problem only when it is not an optional voice
                    // and the index expects a nonzero size; sizes print in whole MiB, rounded
                    // down.
                    if (!extra && expected > 0) problems.add("Нет файла " + name + " (" + (expected >> 20) + " МБ).");
                } else if (actualSize != expected) {
                    problems.add(name + ": размер " + (actualSize >> 20) + " МБ, нужно " + (expected >> 20)
                        + " МБ — файл от другой копии игры или недокачан.");
                } else {
                    intact++;
                    // Intact optional voices with data are listed as deletable and their bytes
                    // summed for the MiB total.
                    if (extra && actualSize > 0) {
                        optional.add(name);
                        optionalBytes += actualSize;
                    }
                }
                cursor += size + 8L;
                group++;
            }
        } catch (IOException e) {
            // Any read or layout error becomes one more problem line, so the counts already
            // gathered are still reported.
            problems.add(String.valueOf(e.getMessage()));
        }
        // As in verify, an index without entries is missing.
        if (archives == 0 && problems.isEmpty()) problems.add("В content.vfi отсутствует индекс архивов.");
        lines.add("Архивов в описании игры: " + archives + ", на месте и целых: " + intact + ".");
        if (problems.isEmpty()) lines.add("Все нужные файлы на месте.");
        else {
            lines.add("Найдены проблемы:");
            lines.addAll(problems);
        }
        if (!optional.isEmpty()) {
            lines.add("Можно удалить (озвучка других языков, " + (optionalBytes >> 20) + " МБ): "
                + String.join(", ", optional) + ".");
        }
        return lines;
    }

    static boolean optionalVoice(String name, String soundLanguage) {
        Matcher matcher = Pattern
            .compile("sounds\\.([a-z]{2})\\.vfs\\d+").matcher(name);
        if (!matcher.matches()) return false;
        String language = matcher.group(1);
        // Only names of the form sounds.xx.vfsN are optional, and never the us voice or the chosen
        // language; e.g. sounds.de.vfs0 with a null language is optional, sounds.ru.vfs0 is not.
        return !language.equals("us")
            && !language.equals(soundLanguage == null ? "ru" : soundLanguage);
    }

    /**
     * Unlike report(), a nonzero terminator byte is fatal, and an optional voice that is present
     * must still match its expected size.
     */
    static void verify(FileChannel channel, Map<String, Long> actual, String soundLanguage) throws IOException {
        long length = channel.size();
        ByteBuffer header = read(channel, 0, 12);
        // Any other header is from another edition, and the folder is refused.
        if (header.getInt() != -1 || header.getInt() != 20 || header.getInt() != 0)
            throw new GameDataError("content.vfi не от оригинальной Metro 2033 (2010) — похоже на Redux или перепаковку. "
                + "Нужна папка оригинальной игры из GOG или Steam.");
        long cursor = 28;
        int group = 0;
        while (cursor < length) {
            ByteBuffer index = read(channel, cursor, 16);
            int id = index.getInt();
            long size = Integer.toUnsignedLong(index.getInt());
            int metaId = index.getInt();
            int metaSize = index.getInt();
            if (group >= 128 || id != group || metaId != 0 || metaSize < 6 || metaSize > 260
                || size < metaSize + 8L || size > length - cursor - 8L)
                throw new GameDataError("Повреждён индекс архивов content.vfi.");
            ByteBuffer meta = read(channel, cursor + 16, metaSize);
            byte[] rawName = new byte[metaSize - 5];
            meta.get(rawName);
            if (meta.get() != 0)
                throw new GameDataError("Повреждено имя архива в content.vfi.");
            String name = new String(rawName, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            long expected = Integer.toUnsignedLong(meta.getInt());
            Long actualSize = actual.get(name);
            if (actualSize == null && optionalVoice(name, soundLanguage)) {
                // Озвучка других языков может отсутствовать.
            } else if (actualSize == null || actualSize != expected)
                throw new GameDataError("Скопируйте " + name + " и content.vfi из одного комплекта игры. Ожидается " + expected + " байт, " + (actualSize == null ? "файл отсутствует." : "найдено " + actualSize + "."));
            cursor += size + 8L;
            group++;
        }
        // The entries must end exactly at the file end, and a file of just 28 bytes means the
        // index has no entries.
        if (cursor != length || length == 28)
            throw new GameDataError("В content.vfi отсутствует индекс архивов.");
    }
}
