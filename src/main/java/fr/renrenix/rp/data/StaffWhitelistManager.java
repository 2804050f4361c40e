/*
 * Keeps a staff-only join list persisted as JSON in renrenix-rp/staff-whitelist.json, together
 * with an on/off flag. While the flag is off canJoin admits everyone; while it is on, staff
 * accounts and vanilla whitelist entries are admitted first, and only then the explicit list.
 * Every public method reloads the data through SafeJsonStorage.load, and load then reconciles
 * bindings between listed names and UUIDs, saving if that changed anything. When
 * server.method_3828() is true, a listed name binds to the UUID of the first account that joins
 * with it, and later accounts under that name are refused. Failed saves are rolled back in memory
 * or followed by SafeJsonStorage.invalidate.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class StaffWhitelistManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private StaffWhitelistManager() {
    }

    public static boolean isEnabled(MinecraftServer server) {
        return load(server).enabled;
    }

    public static void setEnabled(MinecraftServer server, boolean enabled) {
        StaffWhitelistData data = load(server);
        data.enabled = enabled;
        save(server, data);
    }

    public static boolean canJoin(class_3222 player) {
        StaffWhitelistData data = load(player.method_5682());
        if (!data.enabled) {
            return true;
        }

        // These checks come before the explicit list, so staff and vanilla-whitelisted players
        // never trigger the UUID binding writes below.
        if (AdminRankManager.isStaffAccount(player)
                || isExplicitVanillaWhitelisted(player.method_5682(), player.method_7334())) {
            return true;
        }

        return matchesExplicitEntry(player.method_5682(), player.method_7334(), data);
    }

    public static boolean isExplicitlyListed(MinecraftServer server, GameProfile profile) {
        return server != null
                && profile != null
                && matchesExplicitEntry(server, profile, load(server));
    }

    private static boolean matchesExplicitEntry(
            MinecraftServer server,
            GameProfile profile,
            StaffWhitelistData data
    ) {
        // A missing id becomes an empty string, which can match only when server.method_3828() is
        // false.
        String uuid = profile.getId() == null ? "" : profile.getId().toString();
        String name = normalizeName(profile.getName());

        if (server.method_3828() && uuid.isBlank()) {
            return false;
        }

        // A UUID match admits the player even if backfilling the name binding fails to save; in
        // that case the binding is only removed from memory.
        if (data.uuids.contains(uuid)) {
            if (data.names.contains(name) && !data.uuidsByName.containsKey(name)) {
                data.uuidsByName.put(name, uuid);
                if (!save(server, data)) {
                    data.uuidsByName.remove(name);
                }
            }
            return true;
        }

        if (!data.names.contains(name)) {
            return false;
        }

        // When server.method_3828() is false, the listed name alone admits the player.
        if (!server.method_3828()) {
            return true;
        }

        String boundUuid = data.uuidsByName.get(name);
        if (boundUuid != null && !boundUuid.isBlank()) {
            // A name already bound to another UUID refuses this account; UUIDs are compared
            // ignoring case.
            return boundUuid.equalsIgnoreCase(uuid);
        }

        // Example: names [alex] with no binding; the first account U joining as Alex gives uuids
        // [U] and {alex: U}. A later account V named Alex is refused. Entry is granted only if
        // this binding saves, otherwise both additions are undone.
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

    private static boolean isExplicitVanillaWhitelisted(MinecraftServer server, GameProfile profile) {
        if (server.method_3760().method_14590().method_14653(profile)) {
            return true;
        }

        // The case-insensitive name fallback applies only when server.method_3828() is false.
        if (server.method_3828()) {
            return false;
        }

        String expectedName = normalizeName(profile.getName());
        for (String listedName : server.method_3760().method_14560()) {
            if (normalizeName(listedName).equals(expectedName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves a profile from an online player first, then through server.method_3793(). Its name
     * keeps its casing for display and replaces any display name with the same normalized form. A
     * known id is bound to the name; a previously bound UUID that no other name still maps to is
     * dropped from uuids. Returns the display name, or "" when the save fails.
     */
    public static String add(MinecraftServer server, String name) {
        StaffWhitelistData data = load(server);
        GameProfile knownProfile = findKnownProfile(server, name);
        String displayName = knownProfile == null ? name.trim() : knownProfile.getName();
        String normalizedName = normalizeName(displayName);

        if (!normalizedName.isBlank()
                && !data.names.contains(normalizedName)) {
            data.names.add(normalizedName);
        }
        data.displayNames.removeIf(existing -> normalizeName(existing).equals(normalizedName));
        if (!displayName.isBlank()) {
            data.displayNames.add(displayName);
        }
        if (knownProfile != null && knownProfile.getId() != null) {
            String uuid = knownProfile.getId().toString();
            if (!data.uuids.contains(uuid)) {
                data.uuids.add(uuid);
            }
            String previousUuid = data.uuidsByName.put(normalizedName, uuid);
            if (previousUuid != null && !previousUuid.equalsIgnoreCase(uuid)
                    && data.uuidsByName.values().stream().noneMatch(previousUuid::equalsIgnoreCase)) {
                data.uuids.removeIf(previousUuid::equalsIgnoreCase);
            }
        }

        if (save(server, data)) {
            return displayName;
        }
        SafeJsonStorage.invalidate(file(server));
        return "";
    }

    public static boolean remove(MinecraftServer server, String name) {
        StaffWhitelistData data = load(server);
        GameProfile knownProfile = findKnownProfile(server, name);
        String normalizedName = normalizeName(knownProfile == null ? name : knownProfile.getName());
        String resolvedUuid = knownProfile != null && knownProfile.getId() != null
                ? knownProfile.getId().toString()
                : data.uuidsByName.get(normalizedName);
        String boundUuid = data.uuidsByName.get(normalizedName);

        // Aliases collect every name bound to the resolved UUID. Example: {oldname: U, newname:
        // U}; removing newname with profile U clears both names, their display names, both
        // bindings and U.
        Set<String> aliases = new HashSet<>();
        aliases.add(normalizedName);
        if (resolvedUuid != null && !resolvedUuid.isBlank()) {
            for (Map.Entry<String, String> entry : data.uuidsByName.entrySet()) {
                if (resolvedUuid.equalsIgnoreCase(entry.getValue())) {
                    aliases.add(normalizeName(entry.getKey()));
                }
            }
        }

        boolean removed = data.names.removeIf(aliases::contains);
        removed |= data.displayNames.removeIf(display -> aliases.contains(normalizeName(display)));
        removed |= data.uuidsByName.entrySet().removeIf(mapping ->
                aliases.contains(normalizeName(mapping.getKey()))
                        || (resolvedUuid != null && resolvedUuid.equalsIgnoreCase(mapping.getValue())));
        if (resolvedUuid != null && !resolvedUuid.isBlank()) {
            removed |= data.uuids.removeIf(uuid -> resolvedUuid.equalsIgnoreCase(uuid));
        }
        // boundUuid differs from resolvedUuid when the looked-up profile now carries a different
        // id; that UUID is dropped once no binding refers to it.
        if (boundUuid != null
                && data.uuidsByName.values().stream().noneMatch(boundUuid::equalsIgnoreCase)) {
            removed |= data.uuids.removeIf(boundUuid::equalsIgnoreCase);
        }
        // Saves only when something was removed; a failed save invalidates the storage and reports
        // false.
        if (removed && !save(server, data)) {
            SafeJsonStorage.invalidate(file(server));
            return false;
        }
        return removed;
    }

    public static List<String> list(MinecraftServer server) {
        StaffWhitelistData data = load(server);
        // Display names come first; normalized names without a matching display form are added as
        // they are, then all are sorted ignoring case.
        List<String> result = new ArrayList<>(data.displayNames);
        for (String name : data.names) {
            if (result.stream()
                    .noneMatch(display -> normalizeName(display).equals(name))) {
                result.add(name);
            }
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    private static class_3222 findOnline(MinecraftServer server, String name) {
        String normalizedName = normalizeName(name);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (normalizeName(player.method_5477().getString()).equals(normalizedName)) {
                return player;
            }
        }
        return null;
    }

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
     * Every read passes through reconciliation; if that changed the data and the save fails, the
     * storage is invalidated while the reconciled copy is still returned.
     */
    private static StaffWhitelistData load(MinecraftServer server) {
        StaffWhitelistData data = SafeJsonStorage.load(
                file(server),
                GSON,
                StaffWhitelistData.class,
                StaffWhitelistData::new,
                StaffWhitelistData::normalize,
                "staff-whitelist.json"
        );
        if (reconcileLegacyIdentities(server, data) && !save(server, data)) {
            SafeJsonStorage.invalidate(file(server));
        }
        return data;
    }

    private static boolean reconcileLegacyIdentities(
            MinecraftServer server,
            StaffWhitelistData data
    ) {
        Set<String> initialMappedUuids = new HashSet<>(data.uuidsByName.values());
        Set<String> initialOrphanUuids = new HashSet<>(data.uuids);
        initialOrphanUuids.removeIf(initialUuid -> initialMappedUuids.stream()
                .anyMatch(mappedUuid -> initialUuid.equalsIgnoreCase(mappedUuid)));
        // legacyPairs is true when, before any change, some stored UUID had no name bound to it.
        boolean legacyPairs = !initialOrphanUuids.isEmpty();

        boolean changed = false;
        if (server.method_3793() != null) {
            for (String name : new ArrayList<>(data.names)) {
                if (data.uuidsByName.containsKey(name)) {
                    continue;
                }

                GameProfile profile = server.method_3793()
                        .method_14515(name)
                        .orElse(null);
                if (profile == null || profile.getId() == null) {
                    continue;
                }

                String uuid = profile.getId().toString();
                // In that case a looked-up UUID is bound only if it is already stored, so a name
                // lookup cannot add a new account to the list.
                if (legacyPairs
                        && data.uuids.stream().noneMatch(existing -> uuid.equalsIgnoreCase(existing))) {
                    continue;
                }
                data.uuidsByName.put(name, uuid);
                if (data.uuids.stream().noneMatch(existing -> uuid.equalsIgnoreCase(existing))) {
                    data.uuids.add(uuid);
                }
                changed = true;
            }
        }

        // After binding, any UUID still unbound causes every unbound name, its display names and
        // the orphan UUIDs to be removed. Example: uuids [X], names [b], b resolves to W: W is not
        // stored, so b is skipped, X is an orphan, and b and X are both removed.
        Set<String> mappedUuids = new HashSet<>(data.uuidsByName.values());
        Set<String> orphanUuids = new HashSet<>();
        for (String uuid : data.uuids) {
            boolean mapped = mappedUuids.stream()
                    .anyMatch(candidate -> uuid.equalsIgnoreCase(candidate));
            if (!mapped) {
                orphanUuids.add(uuid);
            }
        }

        if (!orphanUuids.isEmpty()) {
            Set<String> unboundNames = new HashSet<>();
            data.names.stream()
                    .filter(name -> !data.uuidsByName.containsKey(name))
                    .forEach(unboundNames::add);
            changed |= data.names.removeIf(unboundNames::contains);
            changed |= data.displayNames.removeIf(display ->
                    unboundNames.contains(normalizeName(display)));

            // Orphans are taken from uuids itself, so this exact-match removal hits them despite
            // the case-insensitive comparison used elsewhere.
            changed |= data.uuids.removeIf(orphanUuids::contains);
        }
        return changed;
    }

    private static boolean save(MinecraftServer server, StaffWhitelistData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "staff-whitelist.json");
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("staff-whitelist.json");
    }

    /**
     * Null becomes ""; otherwise the name is trimmed and lower-cased with Locale.ROOT, so "  Alex
     * " becomes "alex".
     */
    private static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * names holds normalized forms, displayNames keeps the original casing, and uuidsByName maps a
     * normalized name to a UUID string.
     */
    private static final class StaffWhitelistData {
        private boolean enabled;
        private List<String> uuids = new ArrayList<>();
        private List<String> names = new ArrayList<>();
        private List<String> displayNames = new ArrayList<>();
        private Map<String, String> uuidsByName = new HashMap<>();

        /**
         * Replaces collections that came back null from JSON and drops blank entries; names are
         * normalized before the blank filter, so whitespace-only names become "" and are removed.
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

            uuids.removeIf(value -> value == null || value.isBlank());
            names.replaceAll(StaffWhitelistManager::normalizeName);
            names.removeIf(String::isBlank);
            displayNames.removeIf(value -> value == null || value.isBlank());
            uuidsByName.entrySet().removeIf(entry ->
                    entry.getKey() == null
                            || entry.getKey().isBlank()
                            || entry.getValue() == null
                            || entry.getValue().isBlank());
        }
    }
}
