/*
 * Keeps per-rank lists of short promotion messages in a JSON file under the server save path, and
 * sends a rank's list to a player when they are promoted. Every read goes through load, which
 * hands SafeJsonStorage the defaults factory and the normalize hook. configure checks raw input
 * strictly, writes the change into a copy of the loaded data, and saves that copy. notifyPromotion
 * checks a shared cooldown tracker keyed by player and rank before reading and sending the list.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class RankUnlockMessageManager {
    /**
     * Both limits do double duty: validMessages rejects input that breaks them, while
     * normalizeMessages truncates or cuts it down.
     */
    static final int MAX_MESSAGES_PER_RANK = 8;
    static final int MAX_MESSAGE_LENGTH = 160;

    private static final int MAX_RUNTIME_ENTRIES = 4_096;
    /**
     * Cooldown window handed to NOTIFICATIONS.allow for each player and rank pair.
     */
    private static final long DUPLICATE_COOLDOWN_MILLIS = 30_000L;
    private static final String STORAGE_LABEL = "rank-unlock-messages.json";
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();
    private static final AccessZoneCooldownTracker<NotificationKey> NOTIFICATIONS =
        new AccessZoneCooldownTracker<>(MAX_RUNTIME_ENTRIES);

    private RankUnlockMessageManager() {
    }

    public static List<String> messages(MinecraftServer server, String rankInput) {
        GuildRank rank = GuildRank.fromString(rankInput);
        // An unknown rank gives an empty list. List.copyOf returns an unmodifiable snapshot, so
        // callers cannot change the stored list.
        return rank == null ? List.of() : List.copyOf(load(server).messagesByRank.getOrDefault(rank.id(), List.of()));
    }

    public static boolean configure(MinecraftServer server, String rankInput, List<String> rawMessages) {
        GuildRank rank = GuildRank.fromString(rankInput);
        // Rejects instead of repairing, so nine messages or one of 161 characters returns false
        // and nothing is saved. Leading or trailing spaces still pass here and are trimmed by
        // normalizeMessages.
        if (rank == null || !validMessages(rawMessages)) {
            return false;
        }
        // The edit goes into a deep copy, so the object returned by load is left unchanged and
        // only the saved candidate carries the new list.
        RankUnlockData candidate = load(server).copy();
        candidate.messagesByRank.put(rank.id(), normalizeMessages(rawMessages));
        candidate.normalize();
        return save(server, candidate);
    }

    public static void notifyPromotion(class_3222 player, String rankInput) {
        GuildRank rank = GuildRank.fromString(rankInput);
        if (player == null || rank == null) {
            return;
        }
        long now = System.currentTimeMillis();
        NotificationKey key = new NotificationKey(player.method_5667(), rank);
        if (!NOTIFICATIONS.allow(key, now, DUPLICATE_COOLDOWN_MILLIS)) {
            return;
        }
        // Looks the rank up again by its canonical id, so each promotion reads the current stored
        // lists.
        for (String message : messages(player.method_5682(), rank.id())) {
            player.method_7353(RpText.success(message), false);
        }
    }

    /**
     * The lenient counterpart of validMessages, also used on loaded data. A null list gives an
     * empty one, null or blank entries are skipped, and text is trimmed before line breaks become
     * spaces. For example, "  a\nb  " becomes "a b".
     */
    static List<String> normalizeMessages(List<String> rawMessages) {
        List<String> normalized = new ArrayList<>();
        if (rawMessages == null) {
            return normalized;
        }
        for (String raw : rawMessages) {
            if (raw == null) {
                continue;
            }
            String clean = raw.trim()
                .replace('\n', ' ')
                .replace('\r', ' ');
            if (clean.isBlank()) {
                continue;
            }
            if (clean.length() > MAX_MESSAGE_LENGTH) {
                clean = clean.substring(0, MAX_MESSAGE_LENGTH);
            }
            normalized.add(clean);
            // Stops once eight messages are kept, so any later entries are dropped, even when
            // earlier ones were skipped.
            if (normalized.size() >= MAX_MESSAGES_PER_RANK) {
                break;
            }
        }
        return normalized;
    }

    static boolean validMessages(List<String> rawMessages) {
        if (rawMessages == null || rawMessages.size() > MAX_MESSAGES_PER_RANK) {
            return false;
        }
        for (String raw : rawMessages) {
            if (raw == null || raw.isBlank() || raw.length() > MAX_MESSAGE_LENGTH
                || raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) {
                return false;
            }
        }
        return true;
    }

    private static RankUnlockData load(MinecraftServer server) {
        return SafeJsonStorage.load(
            file(server),
            GSON,
            RankUnlockData.class,
            RankUnlockData::defaults,
            RankUnlockData::normalize,
            STORAGE_LABEL
        );
    }

    /**
     * On a failed write the file is passed to SafeJsonStorage.invalidate and false is returned,
     * which configure reports as failure.
     */
    private static boolean save(MinecraftServer server, RankUnlockData data) {
        Path file = file(server);
        if (SafeJsonStorage.save(file, GSON, data, STORAGE_LABEL)) {
            return true;
        }
        SafeJsonStorage.invalidate(file);
        return false;
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve(STORAGE_LABEL);
    }

    private static final class RankUnlockData {
        private Map<String, List<String>> messagesByRank = new LinkedHashMap<>();

        /**
         * Seeds ranks D and C only. Any other rank has no messages until configure sets some.
         */
        private static RankUnlockData defaults() {
            RankUnlockData data = new RankUnlockData();
            data.messagesByRank.put(GuildRank.D.id(), List.of(
                "Vous avez désormais accès à la création de mini-guilde."
            ));
            data.messagesByRank.put(GuildRank.C.id(), List.of(
                "Vous pouvez accéder à de nouveaux contrats et services.",
                "Vous êtes désormais éligible au Passe Astros.",
                "Vous pouvez diriger ponctuellement une exploration pour la Guilde."
            ));
            return data;
        }

        /**
         * A null map, such as an explicit null in the JSON, is replaced by the defaults. Keys that
         * GuildRank.fromString cannot resolve are dropped. Two keys that resolve to the same rank
         * collapse into one, and the later entry wins.
         */
        private void normalize() {
            if (messagesByRank == null) {
                messagesByRank = defaults().messagesByRank;
                return;
            }
            Map<String, List<String>> clean = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : messagesByRank.entrySet()) {
                GuildRank rank = GuildRank.fromString(entry.getKey());
                if (rank != null) {
                    clean.put(rank.id(), RankUnlockMessageManager.normalizeMessages(entry.getValue()));
                }
            }
            messagesByRank = clean;
        }

        /**
         * Copies each list into a new ArrayList, so changing the copy never touches the source
         * lists.
         */
        private RankUnlockData copy() {
            RankUnlockData copy = new RankUnlockData();
            for (Map.Entry<String, List<String>> entry : messagesByRank.entrySet()) {
                copy.messagesByRank.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return copy;
        }
    }

    /**
     * Record equality on player id and rank makes one cooldown slot per pair.
     */
    private record NotificationKey(UUID playerId, GuildRank rank) {
    }
}
