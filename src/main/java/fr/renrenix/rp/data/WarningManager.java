/*
 * Keeps warnings in warnings.json under the world's renrenix-rp folder through SafeJsonStorage.
 * Each call loads the whole file, and each change writes it back. Ids come from nextId, which
 * normalize keeps above the highest stored id. Removal only marks a warning inactive and records
 * who removed it, why and when. Text fields are trimmed, have runs of line breaks and tabs turned
 * into one space, and are length-capped both when written and when loaded.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Registre central des avertissements RP. */
public final class WarningManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Times are kept as text in this pattern, computed in the Paris zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final ZoneId SERVER_ZONE = ZoneId.of("Europe/Paris");

    private WarningManager() {
    }

    /**
     * Loads the file, takes nextId and increments it, fills the warning from the target's current
     * name, UUID string and profile code, then saves.
     */
    public static Warning add(MinecraftServer server, class_3222 target, String reason, String author) {
        WarningData data = load(server);
        RpProfile profile = RpDataManager.get(target);
        Warning warning = new Warning();
        warning.id = data.nextId++;
        warning.playerUuid = target.method_5845();
        warning.playerName = target.method_7334().getName();
        warning.playerCode = profile.getPlayerCode();
        warning.reason = clean(reason, 240);
        warning.author = clean(author, 64);
        warning.createdAt = now();
        warning.active = true;
        data.warnings.add(warning);
        save(server, data);
        return warning;
    }

    public static Warning get(MinecraftServer server, int id) {
        // Returns null for an unknown id; inactive warnings are still returned.
        return load(server).warnings.stream().filter(w -> w.id == id).findFirst().orElse(null);
    }

    public static List<Warning> list(MinecraftServer server, String target) {
        // A null or blank target lists everything. Otherwise, matching is exact on the lowercased
        // name or UUID or on the formatted code. Results are sorted by id, newest first.
        String filter = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        return load(server).warnings.stream()
                .filter(w -> filter.isBlank() || w.matches(filter))
                .sorted(Comparator.comparingInt((Warning w) -> w.id).reversed())
                .toList();
    }

    public static boolean remove(MinecraftServer server, int id, String author, String reason) {
        WarningData data = load(server);
        Warning warning = data.warnings.stream().filter(w -> w.id == id).findFirst().orElse(null);
        // An unknown or already removed id returns false without writing, so the first removal
        // details are kept.
        if (warning == null || !warning.active) return false;
        warning.active = false;
        warning.removedBy = clean(author, 64);
        warning.removalReason = clean(reason, 240);
        warning.removedAt = now();
        save(server, data);
        return true;
    }

    /**
     * Collects distinct names and formatted codes in file order; a warning with no code adds "0".
     */
    public static List<String> knownTargets(MinecraftServer server) {
        List<String> targets = new ArrayList<>();
        for (Warning warning : load(server).warnings) {
            if (!targets.contains(warning.playerName)) targets.add(warning.playerName);
            String code = warning.formattedCode();
            if (!targets.contains(code)) targets.add(code);
        }
        return targets;
    }

    private static String now() {
        return OffsetDateTime.now(SERVER_ZONE).format(DATE_FORMAT);
    }

    private static String clean(String value, int max) {
        // Example: "  a\n\tb " becomes "a b", then the result is cut to max characters.
        String clean = value == null ? "" : value.trim().replaceAll("[\\r\\n\\t]+", " ");
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    private static WarningData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, WarningData.class, WarningData::new,
                WarningData::normalize, "warnings.json");
    }

    private static void save(MinecraftServer server, WarningData data) {
        SafeJsonStorage.save(file(server), GSON, data, "registre des avertissements");
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("warnings.json");
    }

    private static final class WarningData {
        private int nextId = 1;
        private List<Warning> warnings = new ArrayList<>();

        /**
         * Repairs loaded data: a null list becomes empty, null entries and ids of 0 or less are
         * dropped, and nextId is raised past the highest stored id.
         */
        private void normalize() {
            if (warnings == null) warnings = new ArrayList<>();
            warnings.removeIf(warning -> warning == null || warning.id <= 0);
            int highestId = 0;
            for (Warning warning : warnings) {
                warning.normalize();
                highestId = Math.max(highestId, warning.id);
            }
            nextId = Math.max(nextId, highestId + 1);
        }
    }

    public static final class Warning {
        public int id;
        public String playerUuid = "";
        public String playerName = "";
        public int playerCode;
        public String reason = "";
        public String author = "";
        public String createdAt = "";
        public boolean active = true;
        public String removedBy = "";
        public String removalReason = "";
        public String removedAt = "";

        public String formattedCode() {
            // Pads to four digits, so 42 gives "0042"; a code of 0 or less gives "0".
            return playerCode > 0 ? String.format(Locale.ROOT, "%04d", playerCode) : "0";
        }

        /**
         * list has already lowercased the filter, so only the stored values are lowercased here.
         */
        private boolean matches(String filter) {
            return playerName.toLowerCase(Locale.ROOT).equals(filter)
                    || playerUuid.toLowerCase(Locale.ROOT).equals(filter)
                    || formattedCode().equals(filter);
        }

        /**
         * Runs on load, so edited or missing fields get the same caps as new ones; clean turns
         * null into an empty string.
         */
        private void normalize() {
            playerUuid = clean(playerUuid, 64);
            playerName = clean(playerName, 64);
            reason = clean(reason, 240);
            author = clean(author, 64);
            createdAt = clean(createdAt, 32);
            removedBy = clean(removedBy, 64);
            removalReason = clean(removalReason, 240);
            removedAt = clean(removedAt, 32);
        }
    }
}
