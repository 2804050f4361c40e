/*
 * Stores each player's chosen portrait id in profile-pictures.json under the server's renrenix-rp
 * folder, keyed by UUID string. Every call loads the file through SafeJsonStorage with
 * Data.normalize, so readers only see well-formed UUID keys and ids that ProfilePictureCatalog
 * allows. select validates the request, applies it with applySelection and saves. If the save
 * fails, select reverts the map and invalidates the stored copy for that path. The package-private
 * helpers take a Data or a Path directly, so the selection rules work without a server.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.profile.ProfilePictureCatalog;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Persistent player-selected portrait ids for the TAB list. */
public final class ProfilePictureManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ProfilePictureManager() {
    }

    public static String get(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) {
            return "";
        }
        // The stored id passes through validatedOrEmpty again, so an unknown player or a rejected
        // id yields "".
        return selection(load(file(server)), playerUuid);
    }

    public static Map<UUID, String> snapshot(MinecraftServer server) {
        Map<UUID, String> snapshot = new LinkedHashMap<>();
        if (server == null) {
            return snapshot;
        }
        for (Map.Entry<String, String> entry : load(file(server)).selections.entrySet()) {
            try {
                snapshot.put(UUID.fromString(entry.getKey()), entry.getValue());
            } catch (IllegalArgumentException ignored) {
                // Skip entries whose key is not a valid UUID.
            }
        }
        // Keys that do not parse as UUIDs are skipped; the result is unmodifiable and, because it
        // is built by Map.copyOf, has no guaranteed iteration order.
        return Map.copyOf(snapshot);
    }

    public static UpdateResult select(MinecraftServer server, UUID playerUuid, String requestedId) {
        if (server == null || playerUuid == null || !ProfilePictureCatalog.isAllowed(requestedId)) {
            return UpdateResult.INVALID;
        }
        Path file = file(server);
        Data data = load(file);
        String key = playerUuid.toString();
        // previous is read before applySelection changes data, because the rollback below restores
        // that same map object; "" means there was no earlier selection.
        String previous = data.selections.getOrDefault(key, "");
        // Selecting the id that is already stored returns UNCHANGED without writing the file.
        if (!applySelection(data, playerUuid, requestedId)) {
            return UpdateResult.UNCHANGED;
        }
        if (save(file, data)) {
            return UpdateResult.SAVED;
        }
        // Roll back the unsaved change and drop the cached copy.
        if (previous.isBlank()) {
            data.selections.remove(key);
        } else {
            data.selections.put(key, previous);
        }
        SafeJsonStorage.invalidate(file);
        return UpdateResult.FAILED;
    }

    /**
     * Returns true only when the map actually changed. For example, with "a" stored, a request for
     * "a" gives false, while a request for "b" stores "b" and gives true.
     */
    static boolean applySelection(Data data, UUID playerUuid, String requestedId) {
        if (data == null || playerUuid == null || !ProfilePictureCatalog.isAllowed(requestedId)) {
            return false;
        }
        String key = playerUuid.toString();
        String current = data.selections.getOrDefault(key, "");
        if (current.equals(requestedId)) {
            return false;
        }
        data.selections.put(key, requestedId);
        return true;
    }

    static String selection(Data data, UUID playerUuid) {
        if (data == null || playerUuid == null) {
            return "";
        }
        return ProfilePictureCatalog.validatedOrEmpty(data.selections.getOrDefault(playerUuid.toString(), ""));
    }

    static Data load(Path file) {
        return SafeJsonStorage.load(
                file, GSON, Data.class, Data::new, Data::normalize, "portraits de TAB");
    }

    static boolean save(Path file, Data data) {
        return SafeJsonStorage.save(file, GSON, data, "portraits de TAB");
    }

    static Path file(MinecraftServer server) {
        return server
                .method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("profile-pictures.json");
    }

    public enum UpdateResult {
        INVALID,
        UNCHANGED,
        SAVED,
        FAILED
    }

    static final class Data {
        int version = 1;
        Map<String, String> selections = new LinkedHashMap<>();

        /**
         * Rebuilds the map instead of editing it, keeping each valid pair under its key in
         * UUID.toString form. An uppercase key is therefore stored in lowercase, and if two raw
         * keys map to the same UUID, the later one wins. version is always reset to 1.
         */
        void normalize() {
            version = 1;
            Map<String, String> clean = new LinkedHashMap<>();
            if (selections != null) {
                for (Map.Entry<String, String> entry : selections.entrySet()) {
                    try {
                        UUID uuid = UUID.fromString(entry.getKey());
                        if (ProfilePictureCatalog.isAllowed(entry.getValue())) {
                            clean.put(uuid.toString(), entry.getValue());
                        }
                    } catch (IllegalArgumentException | NullPointerException ignored) {
                        // Ignore a single corrupt mapping; never reset the complete file.
                    }
                }
            }
            selections = clean;
        }
    }
}
