/*
 * Records staff actions as tab-separated lines (ISO timestamp, category, actor, action) appended
 * to one staff-<UTC date>.log file per day in a server audit folder, and reads them back newest
 * first. When no category is given, logging infers one from keywords in the action text. Reading
 * walks the daily files in descending name order, which is also date order, scanning each from its
 * end until enough entries are found. I/O failures only produce a rate-limited warning. Public
 * entry points are synchronized on the class, which also guards the shared warning timestamp.
 */
package fr.renrenix.rp.utils;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class StaffAuditLogger {
    /**
     * Each backward step reads up to this many bytes ending at the current position.
     */
    private static final int REVERSE_READ_BUFFER_BYTES = 8192;
    /**
     * Lines longer than this many bytes are dropped whole by the backward reader.
     */
    private static final int MAX_AUDIT_LINE_BYTES = 4096;
    /**
     * Any category not in this list is stored and read back as "autre".
     */
    private static final List<String> CATEGORIES = List.of(
            "admin",
            "achat",
            "economie",
            "progression",
            "justice",
            "guilde",
            "personnage",
            "pnj",
            "monde",
            "autre"
    );
    /**
     * Epoch millis before which further failure warnings are suppressed.
     */
    private static long nextFailureWarningAt;

    private StaffAuditLogger() {
    }

    public static synchronized void log(MinecraftServer server, String actor, String action) {
        // For example, "givemoney Alice 50" is logged under "economie".
        log(server, inferCategory(action), actor, action);
    }

    public static synchronized void log(
            MinecraftServer server,
            String category,
            String actor,
            String action
    ) {
        if (server == null) {
            return;
        }

        // Because clean strips tabs and line breaks, each entry stays on one line with exactly
        // four fields for parse.
        String line = Instant.now()
                + "\t"
                + normalizeCategory(category)
                + "\t"
                + clean(actor, 80)
                + "\t"
                + clean(action, 500)
                + System.lineSeparator();
        // The file is chosen at write time, so entries after UTC midnight go to the next day's
        // file.
        Path file = file(server);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(
                    file,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            // The entry is lost on failure, and the exception does not reach the caller.
            warnWriteFailure(file, exception);
        }
    }

    public static synchronized List<AuditEntry> read(MinecraftServer server, int maximum) {
        if (server == null || maximum <= 0) {
            return List.of();
        }

        Path directory = directory(server);
        if (!Files.isDirectory(directory)) {
            return List.of();
        }

        // Capping the capacity at 512 avoids preallocating a huge list for a large maximum.
        List<AuditEntry> result = new ArrayList<>(Math.min(maximum, 512));
        try {
            List<Path> files;
            try (Stream<Path> stream = Files.list(directory)) {
                files = stream.filter(path -> Files.isRegularFile(path)
                                && path.getFileName().toString().startsWith("staff-")
                                && path.getFileName().toString().endsWith(".log"))
                        .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                        .toList();
            }

            for (Path file : files) {
                // Each file is asked only for the entries still missing, so the total never
                // exceeds maximum.
                result.addAll(readNewest(file, maximum - result.size()));
                if (result.size() >= maximum) {
                    break;
                }
            }
        } catch (IOException exception) {
            // Entries gathered before a listing or read failure are still returned.
            warnWriteFailure(directory, exception);
        }
        return List.copyOf(result);
    }

    /**
     * Relit un journal depuis la fin par blocs de 8 Kio, du plus récent au plus ancien,
     * jusqu'à obtenir le nombre d'entrées demandé. Les lignes trop longues sont ignorées.
     */
    private static java.util.List<AuditEntry> readNewest(Path file, int maximum) throws IOException {
        if (maximum <= 0) {
            return java.util.List.of();
        }

        List<AuditEntry> newestFirst = new ArrayList<>(Math.min(maximum, 512));
        byte[] buffer = new byte[REVERSE_READ_BUFFER_BYTES];
        ByteArrayOutputStream currentLine = new ByteArrayOutputStream(512);
        boolean skippingOversizedLine = false;

        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            long position = input.length();
            while (position > 0 && newestFirst.size() < maximum) {
                int bytesToRead = (int) Math.min(buffer.length, position);
                position -= bytesToRead;
                input.seek(position);
                input.readFully(buffer, 0, bytesToRead);

                // Bytes are visited last to first, so currentLine holds the line reversed. For
                // "L1\nL2\n", the final newline flushes an empty line, which is ignored. "2L" then
                // flushes as L2, and "1L" is flushed after the loop as L1, giving [L2, L1].
                for (int cursor = bytesToRead - 1; cursor >= 0 && newestFirst.size() < maximum; cursor--) {
                    byte value = buffer[cursor];
                    if (value == '\n') {
                        // A newline closes the line that follows it in the file and clears the
                        // oversized flag for the next one.
                        appendReversedLine(newestFirst, currentLine, skippingOversizedLine);
                        currentLine.reset();
                        skippingOversizedLine = false;
                        continue;
                    }
                    if (skippingOversizedLine) {
                        continue;
                    }

                    if (currentLine.size() < MAX_AUDIT_LINE_BYTES) {
                        currentLine.write(value);
                    } else {
                        // The partial line is discarded, and its remaining bytes are skipped until
                        // the preceding newline.
                        currentLine.reset();
                        skippingOversizedLine = true;
                    }
                }
            }
            // The file's first line has no newline before it, so it is flushed only once the scan
            // reaches offset 0.
            if (position == 0 && newestFirst.size() < maximum) {
                appendReversedLine(newestFirst, currentLine, skippingOversizedLine);
            }
        }
        return newestFirst;
    }

    private static void appendReversedLine(
            List<AuditEntry> target,
            ByteArrayOutputStream reversedLine,
            boolean oversized
    ) {
        if (oversized || reversedLine.size() == 0) {
            return;
        }
        byte[] bytes = reversedLine.toByteArray();
        // Reversing the bytes restores the original order, multi-byte UTF-8 characters included.
        for (int left = 0, right = bytes.length - 1; left < right; left++, right--) {
            byte value = bytes[left];
            bytes[left] = bytes[right];
            bytes[right] = value;
        }
        int length = bytes.length;
        // Drops the carriage return left by a \r\n line separator.
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        AuditEntry entry = parse(new String(bytes, 0, length, StandardCharsets.UTF_8));
        if (entry != null) {
            target.add(entry);
        }
    }

    public static List<String> categories() {
        return CATEGORIES;
    }

    public static synchronized ClearResult clear(MinecraftServer server) {
        if (server == null) {
            // A null server is reported as one failure with nothing deleted.
            return new ClearResult(0, 1);
        }
        return clearDirectory(directory(server));
    }

    static ClearResult clearDirectory(Path directory) {
        if (directory == null) {
            return new ClearResult(0, 1);
        }
        if (!Files.isDirectory(directory)) {
            return new ClearResult(0, 0);
        }

        int deleted = 0;
        int failed = 0;
        try {
            List<Path> files;
            try (Stream<Path> stream = Files.list(directory)) {
                files = stream.filter(path -> Files.isRegularFile(path)
                        && path.getFileName().toString().startsWith("staff-")
                        && path.getFileName().toString().endsWith(".log"))
                        .toList();
            }
            for (Path file : files) {
                try {
                    // A file that vanished before deletion counts neither as deleted nor as
                    // failed.
                    if (Files.deleteIfExists(file)) {
                        deleted++;
                    }
                } catch (IOException exception) {
                    failed++;
                    warnWriteFailure(file, exception);
                }
            }
        } catch (IOException exception) {
            warnWriteFailure(directory, exception);
            failed++;
        }
        return new ClearResult(deleted, failed);
    }

    private static AuditEntry parse(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        // The limit of 4 keeps any further tabs inside the action field.
        String[] parts = line.split("\t", 4);
        try {
            if (parts.length == 4) {
                return new AuditEntry(
                        Instant.parse(parts[0]),
                        normalizeCategory(parts[1]),
                        clean(parts[2], 80),
                        clean(parts[3], 500)
                );
            }
            // The category is inferred from the action, as log does when called without one.
            if (parts.length == 3) {
                // Format sans catégorie : date, auteur, action.
                String action = clean(parts[2], 500);
                return new AuditEntry(
                        Instant.parse(parts[0]),
                        inferCategory(action),
                        clean(parts[1], 80),
                        action
                );
            }
        } catch (RuntimeException ignored) {
            // Une ligne illisible est ignorée.
        }
        // Lines with fewer than three fields, or whose timestamp fails Instant.parse, give null
        // and are skipped.
        return null;
    }

    private static String inferCategory(String action) {
        String value = searchable(action);
        // Prefix checks run first, so the command name outranks keywords in its arguments: "setjob
        // Alice boutique" is personnage, not economie.
        if (startsWithAny(value, "setjob ", "resetpersonnage ", "renamepersonnage ",
                "createid ", "regiveid ")) {
            return "personnage";
        }
        if (startsWithAny(value, "rankup ", "rankdown ", "setreputation ")) {
            return "progression";
        }
        // Checked before the economy keywords, so "shop buy" is achat although it also contains
        // "shop ".
        if (containsAny(value, "achat", "achete", "commerce pnj", "boutique buy", "shop buy")) {
            return "achat";
        }
        if (containsAny(value, "givemoney", "takemoney", "money ", "bank", "banque", "salaire",
                "salary", "economie", "economy", "taxe", "shop ", "boutique", "auberge",
                "propriete")) {
            return "economie";
        }
        if (containsAny(value, "rankup", "rankdown", "setreputation", "reputation", "quete",
                "quest", "maitrise", "progression")) {
            return "progression";
        }
        if (containsAny(value, "wanted", "prison", "amende", "proces", "bounty", "casier",
                "justice")) {
            return "justice";
        }
        if (containsAny(value, "guilde", "guild", "faction", "mini-guilde", "miniguilde")) {
            return "guilde";
        }
        if (containsAny(value, "resetpersonnage", "renamepersonnage", "createid", "regiveid",
                "setjob", "personnage", "plaquette")) {
            return "personnage";
        }
        if (containsAny(value, "pnj", "npc")) {
            return "pnj";
        }
        if (containsAny(value, "ambiance", "calendrier", "cloche", "dontopen", "donjon", "dungeon",
                "intro", "quartier", "autoriseapparition", "mobzone")) {
            return "monde";
        }
        // " tp " needs a space on each side, and searchable trims the text, so an action that
        // starts with "tp " does not match it.
        if (containsAny(value, "admin", "staff", "ban ", "tempban", "unban", "kick", "vanish",
                "gamemode", "heal", "feed", "teleport", " tp ", "report", "helpop", "annonce",
                "clearchat", "promote", "unpromote", "resetplayer")) {
            return "admin";
        }
        return "autre";
    }

    private static String normalizeCategory(String category) {
        // Spaces become underscores before lookup: "Guilde " gives "guilde", while null or "shop"
        // gives "autre".
        String value = searchable(category).replace(' ', '_');
        return CATEGORIES.contains(value) ? value : "autre";
    }

    private static String searchable(String value) {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // removes: "Économie" becomes "economie".
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.toLowerCase(Locale.ROOT).trim();
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.startsWith(needle)) {
                return true;
            }
        }
        return false;
    }

    private static Path file(MinecraftServer server) {
        String date = LocalDate.now(ZoneOffset.UTC).toString();
        return directory(server).resolve("staff-" + date + ".log");
    }

    private static Path directory(MinecraftServer server) {
        // Audit files live under renrenix-rp/audit inside the path returned by method_27050.
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("audit");
    }

    private static void warnWriteFailure(Path file, IOException exception) {
        long now = System.currentTimeMillis();
        // At most one warning per 60 seconds; failures inside that window are not logged at all.
        if (now >= nextFailureWarningAt) {
            nextFailureWarningAt = now + 60_000L;
            RenrenixRpMod.LOGGER.warn("Impossible de lire ou d'ecrire le journal d'audit {}", file, exception);
        }
    }

    private static String clean(String value, int maxLength) {
        // Null or blank gives "Inconnu", and the result is cut to maxLength: clean(" a\tb ", 80)
        // gives "a b".
        String clean = value == null ? "Inconnu" : value
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .trim();
        if (clean.isBlank()) {
            clean = "Inconnu";
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * The category is always one of CATEGORIES, since both normalizeCategory and inferCategory
     * only return listed names.
     */
    public record AuditEntry(
            Instant timestamp,
            String category,
            String actor,
            String action
    ) {
    }

    /**
     * A null server or a directory-listing error counts as one failure.
     */
    public record ClearResult(int deletedFiles, int failedFiles) {
    }
}
