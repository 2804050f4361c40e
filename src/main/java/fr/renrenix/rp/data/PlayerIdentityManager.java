/*
 * Records per-player identity times (first seen, last join, last seen) and the last known name in
 * a JSON file under the server's renrenix-rp folder, keyed by the player's UUID string. Each
 * public call loads the whole file through SafeJsonStorage and then reads or changes one entry.
 * The join and disconnect hooks always write the file back; the player snapshot writes only when
 * it has to create an entry. On every load, IdentityData.normalize drops entries with non-UUID
 * keys or null values and clamps each entry's times. clearRuntime invalidates what SafeJsonStorage
 * holds for the path, so the next load reads the file again.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class PlayerIdentityManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "player-identities.json";

    private PlayerIdentityManager() {
    }

    public static boolean onJoin(class_3222 player) {
        if (player == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        IdentityData data = load(player.method_5682());
        // computeIfAbsent creates a zero-valued entry on a first join, and the <= 0 checks below
        // then fill it; a stored firstSeen is never overwritten here.
        IdentityEntry entry = data.players.computeIfAbsent(player.method_5845(), ignored -> new IdentityEntry());
        if (entry.firstSeen <= 0L) {
            entry.firstSeen = now;
        }
        entry.lastJoin = now;
        // lastSeen is seeded only when it is missing, so for a returning player it keeps the
        // previous disconnect time while lastJoin moves to now.
        if (entry.lastSeen <= 0L) {
            entry.lastSeen = now;
        }
        entry.lastKnownName = player.method_7334().getName();
        // The result is the save outcome; false is also returned for a null player.
        return save(player.method_5682(), data);
    }

    public static boolean onDisconnect(class_3222 player) {
        if (player == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        IdentityData data = load(player.method_5682());
        // An entry first created on disconnect ends up with firstSeen, lastJoin and lastSeen all
        // equal to now.
        IdentityEntry entry = data.players.computeIfAbsent(player.method_5845(), ignored -> new IdentityEntry());
        if (entry.firstSeen <= 0L) {
            entry.firstSeen = now;
        }
        if (entry.lastJoin <= 0L) {
            entry.lastJoin = now;
        }
        entry.lastSeen = now;
        entry.lastKnownName = player.method_7334().getName();
        return save(player.method_5682(), data);
    }

    public static IdentitySnapshot snapshot(class_3222 player) {
        if (player == null) {
            return IdentitySnapshot.EMPTY;
        }
        long now = System.currentTimeMillis();
        IdentityData data = load(player.method_5682());
        // A plain get is used instead of computeIfAbsent, so the file is written only when the
        // player has no entry yet; the save result is ignored and the snapshot is returned either
        // way.
        IdentityEntry entry = data.players.get(player.method_5845());
        if (entry == null) {
            entry = new IdentityEntry();
            entry.firstSeen = now;
            entry.lastJoin = now;
            entry.lastSeen = now;
            entry.lastKnownName = player.method_7334().getName();
            data.players.put(player.method_5845(), entry);
            save(player.method_5682(), data);
        }
        // A null stored name is reported as an empty string, so the record's name is never null.
        return new IdentitySnapshot(entry.firstSeen, entry.lastJoin, entry.lastSeen,
                entry.lastKnownName == null ? "" : entry.lastKnownName);
    }

    /**
     * Read-only lookup by UUID: an unknown UUID returns EMPTY (all zeros and an empty name), and
     * nothing is created or saved, unlike the player overload.
     */
    public static IdentitySnapshot snapshot(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) {
            return IdentitySnapshot.EMPTY;
        }
        IdentityEntry entry = load(server).players.get(playerUuid.toString());
        if (entry == null) {
            return IdentitySnapshot.EMPTY;
        }
        return new IdentitySnapshot(entry.firstSeen, entry.lastJoin, entry.lastSeen,
                entry.lastKnownName == null ? "" : entry.lastKnownName);
    }

    public static void clearRuntime(MinecraftServer server) {
        if (server != null) {
            SafeJsonStorage.invalidate(file(server));
        }
    }

    private static IdentityData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, IdentityData.class, IdentityData::new,
                IdentityData::normalize, FILE_NAME);
    }

    private static boolean save(MinecraftServer server, IdentityData data) {
        return SafeJsonStorage.save(file(server), GSON, data, FILE_NAME);
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve(FILE_NAME);
    }

    public record IdentitySnapshot(long firstSeen, long lastJoin, long lastSeen, String lastKnownName) {
        private static final IdentitySnapshot EMPTY = new IdentitySnapshot(0L, 0L, 0L, "");
    }

    private static final class IdentityData {
        private Map<String, IdentityEntry> players = new HashMap<>();

        /**
         * Keys are checked with UUID.fromString; a null key fails through the caught
         * NullPointerException instead of escaping from the load.
         */
        private void normalize() {
            if (players == null) {
                players = new HashMap<>();
            }
            players.entrySet().removeIf(entry -> !validUuid(entry.getKey()) || entry.getValue() == null);
            players.values().forEach(IdentityEntry::normalize);
        }

        private static boolean validUuid(String value) {
            try {
                UUID.fromString(value);
                return true;
            } catch (IllegalArgumentException | NullPointerException ignored) {
                return false;
            }
        }
    }

    private static final class IdentityEntry {
        private long firstSeen;
        private long lastJoin;
        private long lastSeen;
        private String lastKnownName = "";

        /**
         * Order matters: firstSeen is clamped to at least 0 before it is used as the floor for the
         * other two. For example, firstSeen 100, lastJoin 50 and lastSeen 200 become 100, 100 and
         * 200. Names longer than 64 characters are cut to their first 64.
         */
        private void normalize() {
            firstSeen = Math.max(0L, firstSeen);
            lastJoin = Math.max(firstSeen, lastJoin);
            lastSeen = Math.max(firstSeen, lastSeen);
            if (lastKnownName == null) {
                lastKnownName = "";
            } else if (lastKnownName.length() > 64) {
                lastKnownName = lastKnownName.substring(0, 64);
            }
        }
    }
}
