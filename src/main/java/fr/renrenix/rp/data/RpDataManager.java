/*
 * Keeps role-play profiles keyed by player UUID in one static map. Each profile is loaded on
 * demand from a per-UUID JSON file under the path returned by method_27050 and written back
 * through SafeJsonStorage. Profiles of online players stay cached. A profile changed for an
 * offline player is saved and then handed to SaveBackedCachePolicy for release. Listing merges the
 * cache with the files, and the cached copy wins for a UUID found in both. A character reset runs
 * in steps: prepareReset writes a fresh profile, then commitReset clears related data and releases
 * the old code, or rollbackReset writes the old profile back.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.SaveBackedCachePolicy;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Profiles are cached by UUID in one shared map and each one is stored as
 * <dir>/renrenix-rp/players/<uuid>.json. A cached profile may be newer than its file until it is
 * saved.
 */
public final class RpDataManager {
    /**
     * Pretty printing makes each saved profile file indented, multi-line JSON; the same instance
     * is used for every read and write here.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds the authoritative in-memory copy per UUID; every read path checks it before touching
     * disk, so an entry here may hold changes its file lacks.
     */
    private static final Map<UUID, RpProfile> CACHE = new HashMap<>();

    /**
     * NOT_LOADED means no cached profile (or no player), so callers can tell "unknown yet" apart
     * from "loaded but first join not completed".
     */
    public enum CharacterState { NOT_LOADED, NO_CHARACTER, EXISTS }

    public record StoredProfile(UUID uuid, RpProfile profile) {}
    /**
     * Carries both profiles so commitReset can release the previous code and cache the
     * replacement, and rollbackReset can write the previous one back.
     */
    public record ResetTransaction(UUID playerUuid, RpProfile previousProfile, RpProfile replacementProfile) {}

    private RpDataManager() {}

    public static RpProfile get(class_3222 player) {
        // computeIfAbsent loads at most once per UUID; a missing file yields a new character
        // profile that is cached, so this call can create a profile as a side effect.
        return CACHE.computeIfAbsent(player.method_5667(), uuid -> load(player.method_5682(), uuid));
    }

    /**
     * Lecture passive : ne crée pas de fiche par effet de bord si le profil n'a pas
     * encore été chargé par {@link #get}.
     */
    public static Optional<RpProfile> getLoaded(class_3222 player) {
        return player == null ? Optional.empty() : Optional.ofNullable(CACHE.get(player.method_5667()));
    }

    public static CharacterState characterState(class_3222 player) {
        // Reads the cache only, so a player whose profile was never fetched with get reports
        // NOT_LOADED even if a file exists.
        return player == null ? CharacterState.NOT_LOADED : stateOfLoadedProfile(CACHE.get(player.method_5667()));
    }

    static CharacterState stateOfLoadedProfile(RpProfile profile) {
        if (profile == null) return CharacterState.NOT_LOADED;
        // The first-join flag alone decides between EXISTS and NO_CHARACTER.
        return profile.isFirstJoinCompleted() ? CharacterState.EXISTS : CharacterState.NO_CHARACTER;
    }

    public static RpProfile reload(class_3222 player) {
        // SafeJsonStorage's entry for this file is invalidated first so the following load does
        // not reuse it; the result then overwrites whatever the cache held, discarding unsaved
        // changes.
        SafeJsonStorage.invalidate(getPlayerFile(player.method_5682(), player.method_5667()));
        RpProfile profile = load(player.method_5682(), player.method_5667());
        CACHE.put(player.method_5667(), profile);
        return profile;
    }

    public static boolean save(class_3222 player) {
        // Goes through get, so saving a player with no cached profile first loads or creates one
        // and caches it.
        return save(player.method_5682(), player.method_5667(), get(player));
    }

    public static void saveAll(MinecraftServer server) {
        // Individual save failures are ignored here; the return value of each save is dropped.
        for (Map.Entry<UUID, RpProfile> entry : CACHE.entrySet()) save(server, entry.getKey(), entry.getValue());
    }

    public static int saveOnline(MinecraftServer server) {
        int saved = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            RpProfile profile = CACHE.get(player.method_5667());
            // Only players that are both online and already cached are written, and only
            // successful writes are counted.
            if (profile != null && save(server, player.method_5667(), profile)) saved++;
        }
        return saved;
    }


    public static int cachedProfileCount() {
        return CACHE.size();
    }

    public static boolean hasProfile(MinecraftServer server, UUID uuid) {
        // A cached entry counts even if never written to disk, so a freshly created profile is
        // reported before its first save.
        return server != null && uuid != null && (CACHE.containsKey(uuid)
                || Files.isRegularFile(getPlayerFile(server, uuid)));
    }

    public static int storedProfileCount(MinecraftServer server) {
        Path dir = server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("players");
        // With no players directory the cache is the only source, so its size is returned.
        if (!Files.isDirectory(dir)) return CACHE.size();
        try (Stream<Path> files = Files.list(dir)) {
            long count = files.filter(path -> Files.isRegularFile(path)
                            && path.getFileName().toString().endsWith(".json"))
                    .count();
            // The larger of file count and cache size covers cached profiles not yet on disk; for
            // example 3 files and 5 cached gives 5. The cast is guarded by capping at
            // Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, Math.max(count, CACHE.size()));
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de compter les profils RP", exception);
            return CACHE.size();
        }
    }

    public static void unload(class_3222 player) {
        UUID uuid = player.method_5667();
        RpProfile profile = CACHE.get(uuid);
        if (profile != null) {
            // Déconnexion : sauvegarde puis libération du profil en mémoire.
            SaveBackedCachePolicy.saveThenRelease(CACHE, uuid, profile, false,
                    () -> save(player.method_5682(), uuid, profile),
                    () -> SafeJsonStorage.invalidate(getPlayerFile(player.method_5682(), uuid)));
        } else {
            // Nothing cached to save, but SafeJsonStorage's entry for the file is still
            // invalidated.
            SafeJsonStorage.invalidate(getPlayerFile(player.method_5682(), uuid));
        }
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Prépare un reset RP sans rendre le code ni vider les registres. Le reset effectif
     * peut encore être annulé.
     */
    public static Optional<ResetTransaction> prepareReset(class_3222 player) {
        return player == null ? Optional.empty()
                : prepareReset(player.method_5682(), player.method_5667());
    }

    public static Optional<ResetTransaction> prepareReset(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) return Optional.empty();
        // method_14602 returns null when the UUID is not among online players, which selects the
        // read-only path below.
        class_3222 online = server.method_3760().method_14602(playerUuid);
        // Offline players are read without creating a profile, so an unknown UUID yields empty;
        // online players go through get, which caches.
        Optional<RpProfile> stored = online == null
                ? findProfileByUuid(server, playerUuid)
                : Optional.of(get(online));
        if (stored.isEmpty()) return Optional.empty();
        RpProfile old = stored.get();
        RpProfile fresh = RpProfile.newCharacterProfile();
        // The vote reward ledger is carried over from the old profile; everything else starts as a
        // new character.
        fresh.retainVoteRewardLedgerFrom(old);
        // The fresh profile is written to disk now while the cache still holds the old one, so
        // until commitReset or rollbackReset the file and cache differ for an online player.
        if (!save(server, playerUuid, fresh)) {
            // On a failed write SafeJsonStorage's entry for the file is invalidated and no
            // transaction is returned.
            SafeJsonStorage.invalidate(getPlayerFile(server, playerUuid));
            return Optional.empty();
        }
        return Optional.of(new ResetTransaction(playerUuid, old, fresh));
    }

    /** Finalise le reset préparé. Les données RP associées sont supprimées avant la libération du code. */
    public static boolean commitReset(class_3222 player, ResetTransaction transaction) {
        return player == null ? false : commitReset(player.method_5682(), player.method_5667(), transaction);
    }

    public static boolean commitReset(MinecraftServer server, UUID playerUuid, ResetTransaction transaction) {
        // Rejects a transaction prepared for another UUID.
        if (server == null || playerUuid == null || transaction == null
                || !playerUuid.equals(transaction.playerUuid())) return false;
        // These run in order and stop at the first false; steps already done are not undone, and
        // the code is not released.
        if (!QuestManager.resetPlayer(server, playerUuid)
                || !DungeonManager.clearPlayer(server, playerUuid)
                || !ObjectiveManager.resetPlayer(server, playerUuid)) return false;
        // The code released is the one from the profile before the reset.
        if (!RegistryManager.releaseCode(server, transaction.previousProfile().getPlayerCode())) return false;
        class_3222 online = server.method_3760().method_14602(playerUuid);
        // Online players keep the replacement in memory; it was already saved by prepareReset.
        if (online != null) CACHE.put(playerUuid, transaction.replacementProfile());
        else {
            // Offline players are dropped from the cache and storage is invalidated so the next
            // read loads the file written by prepareReset.
            CACHE.remove(playerUuid);
            SafeJsonStorage.invalidate(getPlayerFile(server, playerUuid));
        }
        return true;
    }

    /** Restaure le profil d'origine d'un reset préparé. */
    public static boolean rollbackReset(class_3222 player, ResetTransaction transaction) {
        if (player == null || transaction == null
                || !player.method_5667().equals(transaction.playerUuid())) return false;
        // The cache is only updated after the old profile is written back successfully; on failure
        // SafeJsonStorage's entry for the file is invalidated instead.
        boolean saved = save(player.method_5682(), player.method_5667(), transaction.previousProfile());
        if (saved) CACHE.put(player.method_5667(), transaction.previousProfile());
        else SafeJsonStorage.invalidate(getPlayerFile(player.method_5682(), player.method_5667()));
        return saved;
    }

    public static boolean reset(class_3222 player) {
        Optional<ResetTransaction> prepared = prepareReset(player);
        // commitReset runs only if preparation succeeded; a failed commit leaves the fresh profile
        // on disk with no rollback here.
        return prepared.isPresent() && commitReset(player, prepared.get());
    }

    public static void reset(MinecraftServer server, UUID uuid) {
        // The load argument is evaluated before getOrDefault, so the file is read even when a
        // cached profile exists; the cached one is still used.
        RpProfile old = CACHE.getOrDefault(uuid, load(server, uuid));
        // Unlike commitReset, the code is released first and every return value is ignored, so
        // each step runs whatever the others return.
        RegistryManager.releaseCode(server, old.getPlayerCode());
        QuestManager.resetPlayer(server, uuid);
        DungeonManager.clearPlayer(server, uuid);
        ObjectiveManager.resetPlayer(server, uuid);
        RpProfile fresh = RpProfile.newCharacterProfile();
        fresh.retainVoteRewardLedgerFrom(old);
        // The fresh profile is saved and kept only if the player is online.
        retainOnlyWhileOnline(server, uuid, fresh);
    }

    private static RpProfile load(MinecraftServer server, UUID uuid) {
        Path file = getPlayerFile(server, uuid);
        // An existing file that fails to parse falls back to legacyFallbackProfile, while a
        // missing file yields a new character profile.
        boolean existingProfile = Files.exists(file);
        return SafeJsonStorage.load(file, GSON, RpProfile.class,
                existingProfile ? RpProfile::legacyFallbackProfile : RpProfile::newCharacterProfile,
                RpProfile::normalize, "profil RP " + uuid);
    }

    private static boolean save(MinecraftServer server, UUID uuid, RpProfile profile) {
        return SafeJsonStorage.save(getPlayerFile(server, uuid), GSON, profile, "profil RP " + uuid);
    }

    private static Path getPlayerFile(MinecraftServer server, UUID uuid) {
        // Path is <dir>/renrenix-rp/players/<uuid>.json; every other method builds the same
        // directory separately, so they must stay in step.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("players").resolve(uuid + ".json");
    }

    public static class_3222 findOnlinePlayerByCode(MinecraftServer server, int code) {
        for (class_3222 player : server.method_3760().method_14571()) {
            // Uses get, so each online player without a cached profile is loaded and cached during
            // the scan.
            RpProfile profile = get(player);
            if (profile.getPlayerCode() == code) return player;
        }
        return null;
    }

    public static Optional<RpProfile> findProfileByCode(MinecraftServer server, int code) {
        // Codes of zero or below never match.
        if (code <= 0) return Optional.empty();
        for (RpProfile profile : CACHE.values()) {
            if (profile.getPlayerCode() == code) return Optional.of(profile);
        }
        Path dir = server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("players");
        if (!Files.isDirectory(dir)) return Optional.empty();
        try (Stream<Path> files = Files.list(dir)) {
            // Cached profiles are checked first; files are then scanned in listing order and the
            // first readable match wins.
            return files.filter(path -> path.getFileName().toString().endsWith(".json"))
                    .map(RpDataManager::readProfile).flatMap(Optional::stream)
                    .filter(profile -> profile.getPlayerCode() == code).findFirst();
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de chercher le profil RP par code {}", code, exception);
            return Optional.empty();
        }
    }

    /** Lecture directe, sans création de fiche. */
    public static Optional<RpProfile> findProfileByUuid(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return Optional.empty();
        RpProfile cached = CACHE.get(uuid);
        if (cached != null) return Optional.of(cached);
        Path file = getPlayerFile(server, uuid);
        return Files.isRegularFile(file) ? readProfile(file) : Optional.empty();
    }

    public static List<StoredProfile> listProfiles(MinecraftServer server) {
        // Starts from a copy of the cache, so cached profiles take priority over their files and
        // the cache itself is not modified by additions.
        Map<UUID, RpProfile> profiles = new HashMap<>(CACHE);
        Path dir = server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("players");
        if (Files.isDirectory(dir)) {
            // Ajoute les fiches .json persistées absentes du cache ; les noms invalides sont ignorés.
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(path -> path.getFileName().toString()
                        .endsWith(".json")).toList()) {
                    String fileName = file.getFileName().toString();
                    try {
                        // Strips ".json" and parses the rest; a name that is not a UUID throws
                        // IllegalArgumentException and that file is skipped.
                        UUID uuid = UUID.fromString(fileName.substring(0,
                                fileName.length() - ".json".length()));
                        if (!profiles.containsKey(uuid)) {
                            readProfile(file).ifPresent(profile -> profiles.put(uuid, profile));
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (IOException exception) {
                RenrenixRpMod.LOGGER.warn("Impossible de lister les profils RP", exception);
            }
        }
        List<StoredProfile> result = new java.util.ArrayList<>();
        for (Map.Entry<UUID, RpProfile> entry : profiles.entrySet()) {
            if (entry.getValue() == null) continue;
            // normalize runs on cached profiles too, changing the shared instances in place.
            entry.getValue().normalize();
            result.add(new StoredProfile(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Enumeration stricte : n'importe quelle fiche illisible rend l'enumeration
     * indisponible.
     */
    public static Optional<List<StoredProfile>> listProfilesForReset(MinecraftServer server) {
        if (server == null) return Optional.empty();
        Path dir = server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("players");
        return listProfilesForReset(dir, CACHE);
    }

    static Optional<List<StoredProfile>> listProfilesForReset(Path dir, Map<UUID, RpProfile> cachedProfiles) {
        Map<UUID, RpProfile> profiles = new HashMap<>();
        if (cachedProfiles != null) profiles.putAll(cachedProfiles);
        // No directory means nothing persisted, so the cache alone is returned.
        if (!Files.exists(dir)) return sortedStoredProfiles(profiles);
        // A path that exists but is not a directory makes enumeration fail rather than treating it
        // as empty.
        if (!Files.isDirectory(dir)) return Optional.empty();
        try (Stream<Path> files = Files.list(dir)) {
            Set<UUID> persistedIds = new HashSet<>();
            // Both ".json" and ".json.bak" names are collected, so a UUID that only has a backup
            // file still has to be readable.
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String name = file.getFileName().toString();
                String encodedId;
                if (name.endsWith(".json.bak")) encodedId = name.substring(0,
                        name.length() - ".json.bak".length());
                else if (name.endsWith(".json")) encodedId = name.substring(0,
                        name.length() - ".json".length());
                else continue;
                try {
                    persistedIds.add(UUID.fromString(encodedId));
                } catch (IllegalArgumentException invalid) {
                    // Any file with a matching suffix but a non-UUID name makes the whole
                    // enumeration unavailable.
                    return Optional.empty();
                }
            }
            for (UUID uuid : persistedIds) {
                // Cached profiles are used as they are and their files are not read.
                if (profiles.containsKey(uuid)) continue;
                Path primary = dir.resolve(uuid + ".json");
                Optional<RpProfile> profile = readProfileStrict(primary);
                // One UUID whose primary and backup both fail to read aborts the enumeration.
                if (profile.isEmpty()) return Optional.empty();
                profiles.put(uuid, profile.get());
            }
            return sortedStoredProfiles(profiles);
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                    "Énumération transactionnelle des profils RP impossible.", exception);
            return Optional.empty();
        }
    }

    private static Optional<List<StoredProfile>> sortedStoredProfiles(Map<UUID, RpProfile> profiles) {
        List<StoredProfile> result = new java.util.ArrayList<>();
        for (Map.Entry<UUID, RpProfile> entry : profiles.entrySet()) {
            // A null key or value aborts rather than being skipped, unlike listProfiles.
            if (entry.getKey() == null || entry.getValue() == null) return Optional.empty();
            entry.getValue().normalize();
            result.add(new StoredProfile(entry.getKey(), entry.getValue()));
        }
        // Sorting by UUID string gives a stable order across calls, and the returned list is
        // unmodifiable.
        result.sort(Comparator.comparing(profile -> profile.uuid().toString()));
        return Optional.of(List.copyOf(result));
    }

    private static Optional<RpProfile> readProfileStrict(Path primary) {
        // Tries the primary file first, then the same name with ".bak" appended; for <uuid>.json
        // the backup is <uuid>.json.bak.
        for (Path candidate : List.of(primary,
                primary.resolveSibling(primary.getFileName() + ".bak"))) {
            if (!Files.isRegularFile(candidate)) continue;
            try (Reader reader = Files.newBufferedReader(candidate)) {
                RpProfile profile = GSON.fromJson(reader, RpProfile.class);
                // Gson yields null for empty input, so an empty file falls through to the backup.
                if (profile == null) continue;
                profile.normalize();
                return Optional.of(profile);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return Optional.empty();
    }

    public static boolean updateProfile(MinecraftServer server, UUID uuid, java.util.function.Consumer<RpProfile> updater) {
        if (uuid == null || updater == null) return false;
        RpProfile profile = CACHE.get(uuid);
        // Falls back to load, which may create a new character profile for an unknown UUID and
        // then save it.
        if (profile == null) profile = load(server, uuid);
        updater.accept(profile);
        profile.normalize();
        // The changed profile is saved, and it stays cached only if its player is online.
        return retainOnlyWhileOnline(server, uuid, profile);
    }

    public static boolean updateProfileByCode(MinecraftServer server, int code, java.util.function.Consumer<RpProfile> updater) {
        if (code <= 0 || updater == null) return false;
        // The first cached profile with this code is updated and saved.
        Map.Entry<UUID, RpProfile> cachedMatch = CACHE.entrySet().stream()
                .filter(entry -> entry.getValue().getPlayerCode() == code)
                .findFirst()
                .orElse(null);
        if (cachedMatch != null) {
            updater.accept(cachedMatch.getValue());
            cachedMatch.getValue().normalize();
            return retainOnlyWhileOnline(server, cachedMatch.getKey(), cachedMatch.getValue());
        }

        Path dir = server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("players");
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
                Optional<RpProfile> optionalProfile = readProfile(file);
                if (optionalProfile.isEmpty() || optionalProfile.get().getPlayerCode() != code) continue;
                String fileName = file.getFileName().toString();
                // A file name that is not a UUID throws IllegalArgumentException, which ends the
                // whole scan with a warning and false.
                UUID uuid = UUID.fromString(fileName.substring(0, fileName.length() - ".json".length()));
                // A cached UUID is skipped because its cached copy, not the file, is the one to
                // change.
                if (CACHE.containsKey(uuid)) continue;
                RpProfile profile = optionalProfile.get();
                updater.accept(profile);
                profile.normalize();
                return retainOnlyWhileOnline(server, uuid, profile);
            }
        } catch (IOException | IllegalArgumentException exception) {
            RenrenixRpMod.LOGGER.warn("Impossible de modifier le profil RP par code {}", code, exception);
        }
        return false;
    }

    /**
     * Les profils hors ligne ne restent pas en mémoire une fois sauvegardés ; la décision
     * est déléguée à {@link SaveBackedCachePolicy}.
     */
    private static boolean retainOnlyWhileOnline(MinecraftServer server, UUID uuid, RpProfile profile) {
        // The online check decides whether SaveBackedCachePolicy keeps the profile cached after
        // saving.
        boolean online = server.method_3760().method_14602(uuid) != null;
        return SaveBackedCachePolicy.saveThenRelease(CACHE, uuid, profile, online,
                () -> save(server, uuid, profile),
                () -> SafeJsonStorage.invalidate(getPlayerFile(server, uuid)));
    }

    /** Retente la sauvegarde des profils hors ligne restés en mémoire. */
    public static int retryPendingSaves(MinecraftServer server) {
        int saved = 0;
        // Iterates a copy because saveThenRelease may remove entries from CACHE during the loop.
        for (Map.Entry<UUID, RpProfile> entry : new ArrayList<>(CACHE.entrySet())) {
            UUID uuid = entry.getKey();
            // Online players are skipped; their profiles are meant to stay cached.
            if (server.method_3760().method_14602(uuid) != null) continue;
            RpProfile profile = entry.getValue();
            if (SaveBackedCachePolicy.saveThenRelease(CACHE, uuid, profile, false,
                    () -> save(server, uuid, profile),
                    () -> SafeJsonStorage.invalidate(getPlayerFile(server, uuid)))) saved++;
        }
        return saved;
    }

    private static Optional<RpProfile> readProfile(Path file) {
        // Reads without the storage cache and wraps the loaded profile; an unparsable file yields
        // the legacy fallback profile.
        return Optional.of(SafeJsonStorage.loadUncached(
                file,
                GSON,
                RpProfile.class,
                RpProfile::legacyFallbackProfile,
                RpProfile::normalize,
                "profil RP " + file.getFileName()));
    }
}
