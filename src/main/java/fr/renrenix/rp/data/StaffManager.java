/*
 * Keeps the staff roster and a per-player RP-mode flag in staff.json, reading it through
 * SafeJsonStorage on every query and writing it back after each change. A player counts as staff
 * by a listed UUID, or by a listed lowercase name not yet bound to a UUID; the first such login
 * binds the name, after which only that UUID passes for it. Every load also runs
 * reconcileLegacyIdentities, which binds names through the server's name lookup and revokes
 * entries it cannot pair. When a save fails, changed entries are rolled back in memory or
 * SafeJsonStorage.invalidate is called on the file.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Staff list kept in staff.json under the world's renrenix-rp folder. A player is staff by a
 * listed UUID, or by a lowercase listed name until that name is bound to a UUID. After binding,
 * the name alone no longer grants staff to another account.
 */
public final class StaffManager {
    /**
     * One pretty-printing instance serves both load and save, so the written file keeps a readable
     * layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private StaffManager() {
    }

    public static boolean isStaff(class_3222 player) {
        return player != null && isStaff(player.method_5682(), player.method_7334());
    }

    /**
     * There are three cases. A listed UUID is staff, and a still-unbound listed name is bound to
     * it on the way. A listed, bound name is staff only if the UUID matches. A listed, unbound
     * name claims this UUID and is staff only if that save succeeds. Example: names=[alice] with
     * no binding, and Alice logs in with u1. Then uuids gains u1, alice→u1 is saved and the result
     * is true. A later account named Alice with u2 gets false.
     */
    public static boolean isStaff(MinecraftServer server, GameProfile profile) {
        if (server == null || profile == null) {
            return false;
        }

        StaffData data = load(server);

        // A missing id becomes the empty string, so the blank checks below skip UUID matching for
        // it.
        String uuid = profile.getId() == null ? "" : profile.getId().toString();
        String name = normalizeName(profile.getName());

        if (!uuid.isBlank() && data.uuids.contains(uuid)) {
            if (!name.isBlank() && data.names.contains(name) && !data.uuidsByName.containsKey(name)) {
                data.uuidsByName.put(name, uuid);
                // If writing the new binding fails, only the binding is undone in memory; the UUID
                // itself is listed, so the answer stays true.
                if (!save(server, data)) {
                    data.uuidsByName.remove(name);
                }
            }
            return true;
        }

        if (!name.isBlank() && data.names.contains(name)) {
            String boundUuid = data.uuidsByName.get(name);

            if (boundUuid != null && !boundUuid.isBlank()) {
                // Once a name is bound, the name alone grants nothing: the UUID must match,
                // ignoring case.
                return !uuid.isBlank() && boundUuid.equalsIgnoreCase(uuid);
            }

            // An unbound name cannot be claimed without a UUID, so it is refused rather than bound
            // to an empty value.
            if (uuid.isBlank()) {
                return false;
            }

            // The UUID is known to be absent here, because the first branch would have returned. A
            // failed save therefore removes both the binding and this UUID, leaving no partial
            // claim in memory.
            boolean addedUuid = data.uuids.add(uuid);
            data.uuidsByName.put(name, uuid);
            if (save(server, data)) {
                return true;
            }
            data.uuidsByName.remove(name);
            if (addedUuid) {
                data.uuids.remove(uuid);
            }
            return false;
        }

        return false;
    }

    public static boolean isRpMode(class_3222 player) {
        return player != null && isRpMode(player.method_5682(), player.method_5667());
    }

    /**
     * RP mode is a separate list of UUID strings, matched exactly and independent of staff
     * membership.
     */
    public static boolean isRpMode(MinecraftServer server, UUID uuid) {
        return server != null
                && uuid != null
                && load(server).adminRpModeUuids.contains(uuid.toString());
    }

    /**
     * Expects a non-null player. The contains check keeps the UUID from being stored twice, and
     * the save result is not checked.
     */
    public static void setRpMode(class_3222 player, boolean enabled) {
        StaffData data = load(player.method_5682());
        String uuid = player.method_5667().toString();

        if (enabled) {
            if (!data.adminRpModeUuids.contains(uuid)) {
                data.adminRpModeUuids.add(uuid);
            }
        } else {
            data.adminRpModeUuids.remove(uuid);
        }

        save(player.method_5682(), data);
    }

    /**
     * The name is resolved to an online player or a looked-up profile. When one is found, its
     * spelling is stored and its UUID is listed and bound. Otherwise only the typed name is
     * listed, and binding waits for a first login through isStaff. Returns the stored display
     * name, or an empty string when the save fails. Example: add("  BOB ") with no known profile
     * stores the name "bob" and the display name "BOB".
     */
    public static String add(MinecraftServer server, String name) {
        StaffData data = load(server);
        GameProfile knownProfile = findKnownProfile(server, name);
        String displayName = knownProfile == null ? name.trim() : knownProfile.getName();
        String cleanName = normalizeName(displayName);

        if (!cleanName.isBlank() && !data.names.contains(cleanName)) {
            data.names.add(cleanName);
        }

        if (knownProfile != null && knownProfile.getId() != null) {
            String uuid = knownProfile.getId().toString();
            if (!data.uuids.contains(uuid)) {
                data.uuids.add(uuid);
            }
            data.uuidsByName.put(cleanName, uuid);
        }

        // Any earlier display spelling that differs only in case is dropped first, so displayNames
        // holds one spelling per name.
        data.displayNames.removeIf(existing -> normalizeName(existing).equals(cleanName));

        if (!displayName.isBlank()) {
            data.displayNames.add(displayName);
        }

        if (!save(server, data)) {
            SafeJsonStorage.invalidate(getFile(server));
            return "";
        }
        return displayName;
    }

    /**
     * Builds a set of aliases: the normalized name plus every name bound to the same UUID. The
     * UUID comes from a known profile, or else from the name's stored binding. Example: bindings
     * {alice→u1, ally→u1}; remove("Alice") with no known profile resolves u1 and aliases {alice,
     * ally}. Both names, both bindings, u1 and its RP flag are then cleared. Returns true only if
     * something matched and was saved.
     */
    public static boolean remove(MinecraftServer server, String name) {
        StaffData data = load(server);
        GameProfile knownProfile = findKnownProfile(server, name);
        String cleanName = normalizeName(knownProfile == null ? name : knownProfile.getName());
        String resolvedUuid = knownProfile != null && knownProfile.getId() != null ? knownProfile.getId().toString() : data.uuidsByName.get(cleanName);
        Set<String> aliases = new HashSet<>();
        aliases.add(cleanName);
        if (resolvedUuid != null && !resolvedUuid.isBlank()) {
            for (Map.Entry<String, String> entry : data.uuidsByName.entrySet()) {
                if (resolvedUuid.equalsIgnoreCase(entry.getValue())) {
                    aliases.add(normalizeName(entry.getKey()));
                }
            }
        }

        boolean removed = data.names.removeIf(aliases::contains);

        removed |= data.displayNames.removeIf(displayEntry -> aliases.contains(normalizeName(displayEntry)));
        // Bindings also go when their value is the resolved UUID, catching keys stored under
        // another spelling.
        removed |= data.uuidsByName.entrySet().removeIf(mapping -> aliases.contains(normalizeName(mapping.getKey()))
                || resolvedUuid != null && resolvedUuid.equalsIgnoreCase(mapping.getValue()));

        if (resolvedUuid != null && !resolvedUuid.isBlank()) {
            removed |= data.uuids.removeIf(uuid -> resolvedUuid.equalsIgnoreCase(uuid));
            removed |= data.adminRpModeUuids.removeIf(adminUuid -> resolvedUuid.equalsIgnoreCase(adminUuid));
        }

        // Nothing is written when nothing matched.
        if (removed && !save(server, data)) {
            SafeJsonStorage.invalidate(getFile(server));
            return false;
        }

        return removed;
    }

    /**
     * Display spellings are merged with lowercase names that have no display entry, then sorted
     * case-insensitively into a new list.
     */
    public static List<String> list(MinecraftServer server) {
        StaffData data = load(server);
        List<String> names = new ArrayList<>(data.displayNames);

        for (String name : data.names) {
            boolean alreadyDisplayed = names.stream()
                    .anyMatch(display -> normalizeName(display).equals(name));
            if (!alreadyDisplayed) {
                names.add(name);
            }
        }

        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Scans the online players by case-insensitive display name and returns null when none
     * matches.
     */
    private static class_3222 findOnline(MinecraftServer server, String name) {
        String cleanName = normalizeName(name);

        for (class_3222 player : server.method_3760().method_14571()) {
            if (normalizeName(player.method_5477().getString()).equals(cleanName)) {
                return player;
            }
        }

        return null;
    }

    /**
     * An online player's profile is preferred. Otherwise method_3793()'s lookup is tried with the
     * raw name, giving null when that lookup is missing or finds nothing.
     */
    private static GameProfile findKnownProfile(MinecraftServer server, String name) {
        class_3222 online = findOnline(server, name);
        if (online != null) {
            return online.method_7334();
        }
        return server.method_3793() == null
                ? null
                : server.method_3793().method_14515(name).orElse(null);
    }

    /**
     * Every public method reads through here, so reconciliation runs on each call. If
     * reconciliation changed the data and saving fails, the file is invalidated but the reconciled
     * data is still returned.
     */
    private static StaffData load(MinecraftServer server) {
        StaffData data = SafeJsonStorage.load(
                getFile(server),
                GSON,
                StaffData.class,
                StaffData::new,
                StaffData::normalize,
                "staff.json"
        );
        if (reconcileLegacyIdentities(server, data) && !save(server, data)) {
            SafeJsonStorage.invalidate(getFile(server));
        }
        return data;
    }

    /**
     * First pass: each unbound listed name is looked up and bound. When the file already held
     * unbound UUIDs, a name is bound only if its looked-up UUID is among them. Second pass: any
     * UUID still unbound is revoked, with its RP flag and every still-unbound name and display
     * spelling. Example: uuids=[u1], names=[bob], lookup bob→u1 gives a binding and no revocation.
     * If the lookup gives u2, bob is skipped, then u1 and bob are both revoked.
     */
    private static boolean reconcileLegacyIdentities(MinecraftServer server, StaffData data) {
        // Orphans are measured before any binding, so legacyPairs describes the file as loaded.
        Set<String> initialMappedUuids = new HashSet<>(data.uuidsByName.values());
        Set<String> initialOrphanUuids = new HashSet<>(data.uuids);
        initialOrphanUuids.removeIf(initialUuid -> initialMappedUuids.stream().anyMatch(initialMappedUuid -> initialUuid.equalsIgnoreCase(initialMappedUuid)));
        boolean legacyPairs = !initialOrphanUuids.isEmpty();
        boolean changed = false;

        if (server.method_3793() != null) {
            for (String name : new ArrayList<>(data.names)) {
                if (data.uuidsByName.containsKey(name)) {
                    continue;
                }

                GameProfile profile = server.method_3793().method_14515(name).orElse(null);
                if (profile == null || profile.getId() == null) {
                    continue;
                }

                String uuid = profile.getId().toString();
                if (legacyPairs && data.uuids.stream().noneMatch(existing -> uuid.equalsIgnoreCase(existing))) {
                    // Do not invent an ownership link from the profile cache: only keep
                    // a name whose cached UUID is already listed.
                    continue;
                }
                data.uuidsByName.put(name, uuid);
                if (data.uuids.stream().noneMatch(existing -> uuid.equalsIgnoreCase(existing))) {
                    data.uuids.add(uuid);
                }
                changed = true;
            }
        }

        Set<String> mappedUuids = new HashSet<>(data.uuidsByName.values());
        Set<String> orphanUuids = new HashSet<>();
        for (String uuid : data.uuids) {
            boolean mapped = mappedUuids.stream().anyMatch(candidate -> uuid.equalsIgnoreCase(candidate));
            if (!mapped) {
                orphanUuids.add(uuid);
            }
        }

        // Name-only entries survive only while no UUID is orphaned; one orphan clears every
        // unbound name.
        if (!orphanUuids.isEmpty()) {
            Set<String> unboundNames = new HashSet<>();
            data.names.stream()
                    .filter(candidateName -> !data.uuidsByName.containsKey(candidateName))
                    .forEach(unboundNames::add);
            changed |= data.names.removeIf(unboundNames::contains);
            changed |= data.displayNames.removeIf(display -> unboundNames.contains(normalizeName(display)));
            changed |= data.uuids.removeIf(orphanUuids::contains);
            changed |= data.adminRpModeUuids.removeIf(orphanUuids::contains);
            RenrenixRpMod.LOGGER.warn(
                    "Entrées staff legacy non associées révoquées : {} UUID, {} noms.",
                    orphanUuids.size(),
                    unboundNames.size()
            );
        }

        return changed;
    }

    private static boolean save(MinecraftServer server, StaffData data) {
        return SafeJsonStorage.save(getFile(server), GSON, data, "staff.json");
    }

    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("staff.json");
    }

    /**
     * Null becomes empty; trimming and Locale.ROOT lowercasing make comparisons independent of the
     * default locale.
     */
    private static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Gson-mapped shape of staff.json: UUIDs are kept as strings, and uuidsByName is keyed by
     * normalized names.
     */
    private static class StaffData {
        private List<String> uuids = new ArrayList<>();
        private List<String> names = new ArrayList<>();
        private List<String> displayNames = new ArrayList<>();
        private Map<String, String> uuidsByName = new HashMap<>();
        private List<String> adminRpModeUuids = new ArrayList<>();

        /**
         * Runs after loading. Fields read as null are replaced, blank or null entries are dropped,
         * and names are lowercased so they match normalizeName output.
         */
        private void normalize() {
            if (uuids == null) {
                uuids = new ArrayList<>();
            }
            if (names == null) {
                names = new ArrayList<>();
            }
            if (displayNames == null) {
                displayNames = new ArrayList<>();
            }
            if (uuidsByName == null) {
                uuidsByName = new HashMap<>();
            }
            if (adminRpModeUuids == null) {
                adminRpModeUuids = new ArrayList<>();
            }

            uuids.removeIf(value -> value == null || value.isBlank());
            names.replaceAll(StaffManager::normalizeName);
            names.removeIf(String::isBlank);
            displayNames.removeIf(value -> value == null || value.isBlank());
            uuidsByName.entrySet().removeIf(entry -> entry.getKey() == null
                    || entry.getKey().isBlank()
                    || entry.getValue() == null
                    || entry.getValue().isBlank());
            adminRpModeUuids.removeIf(value -> value == null || value.isBlank());
        }
    }
}
