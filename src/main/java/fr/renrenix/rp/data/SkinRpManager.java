/*
 * Keeps a per-player JSON registry of Skin RP appearances and enabled flags, keyed by UUID string.
 * Every public call reloads the registry through SafeJsonStorage, changes one profile in memory,
 * raises its revision and timestamp, and saves. If the save fails, the prior profile is put back
 * and the storage cache invalidated. Resets can run in two phases: prepareReset takes a snapshot,
 * commitReset writes only if the stored profile still equals that snapshot, and rollbackReset
 * restores only if it still equals the replacement. A registry or profile with a version above 2
 * loads as read-only, so no mutator writes it.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpState;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Registre persistant des apparences Skin RP.  En cas d'échec d'écriture, l'état mémoire
 * est restauré et le cache du fichier invalidé.
 */
public final class SkinRpManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * INVALID means bad arguments, UNCHANGED means the stored state already matched, SAVED means
     * the write succeeded, and FAILED covers a read-only registry, a snapshot mismatch or a failed
     * write.
     */
    public enum UpdateResult { INVALID, UNCHANGED, SAVED, FAILED }

    /** Instantané de l'entrée Skin RP d'un joueur, utilisé pour appliquer puis éventuellement annuler une réinitialisation. */
    public static final class ResetTransaction {
        /**
         * Holds the absolute normalized path; validTransaction compares against it so a
         * transaction only applies to the file it was prepared from.
         */
        private final Path storagePath;
        private final UUID playerUuid;
        private final ProfileData previousProfile, replacementProfile;

        private ResetTransaction(Path storagePath, UUID playerUuid,
                                 ProfileData previousProfile, ProfileData replacementProfile) {
            this.storagePath = storagePath; this.playerUuid = playerUuid;
            // Both profiles are copied so later edits to registry objects cannot alter the
            // snapshot; a null previousProfile records that the player had no entry.
            this.previousProfile = previousProfile == null ? null : previousProfile.copy();
            this.replacementProfile = replacementProfile.copy();
        }
        public UUID playerUuid() { return playerUuid; }
    }

    private SkinRpManager() { }

    public static SkinRpState get(MinecraftServer server, UUID playerUuid) {
        // Missing server or UUID yields the default state (enabled, revision 0, no appearance),
        // the same as a player with no entry.
        if (server == null || playerUuid == null) return new SkinRpState(playerUuid, true, 0L, null);
        return state(load(file(server)), playerUuid);
    }

    /** Valide puis enregistre l'apparence ; l'état précédent est restauré si l'écriture échoue. */
    public static UpdateResult saveAppearance(MinecraftServer server, UUID playerUuid, SkinRpAppearance appearance) {
        // An invalid appearance is rejected before any disk access.
        if (server == null || playerUuid == null || appearance == null || !appearance.isValid()) return UpdateResult.INVALID;
        Path file = file(server);
        RegistryData data = load(file);
        // The registry is not writable when its file or one of its profiles has a version above 2,
        // so the data is left as is rather than overwritten.
        if (!data.writable) return UpdateResult.FAILED;
        String key = playerUuid.toString();
        ProfileData current = data.profiles.get(key);
        // The comparison uses the validated appearance, and a missing entry compares against null.
        if (appearance.equals(current == null ? null : current.toAppearance())) return UpdateResult.UNCHANGED;
        // Snapshot taken before mutation; null means the new entry is removed again if the write
        // fails.
        ProfileData before = current == null ? null : current.copy();
        if (current == null) { current = ProfileData.fresh(playerUuid); data.profiles.put(key, current); }
        current.appearance = AppearanceData.from(appearance);
        // Revision increases by one per change, e.g. 4 becomes 5; the max guards against a
        // negative value.
        current.revision = Math.max(0L, current.revision) + 1L;
        current.updatedAtEpochMillis = System.currentTimeMillis();
        return persistOrRollback(file, data, key, before);
    }

    public static UpdateResult setEnabled(MinecraftServer server, UUID playerUuid, boolean enabled) {
        if (server == null || playerUuid == null) return UpdateResult.INVALID;
        Path file = file(server);
        RegistryData data = load(file);
        if (!data.writable) return UpdateResult.FAILED;
        String key = playerUuid.toString();
        ProfileData current = data.profiles.get(key);
        if (current != null && current.enabled == enabled) return UpdateResult.UNCHANGED;
        // A missing entry counts as enabled, so enabling creates nothing, while disabling creates
        // a fresh entry with enabled false and revision 1.
        if (current == null && enabled) return UpdateResult.UNCHANGED; // absence = activée par défaut
        ProfileData before = current == null ? null : current.copy();
        if (current == null) { current = ProfileData.fresh(playerUuid); data.profiles.put(key, current); }
        current.enabled = enabled;
        current.revision = Math.max(0L, current.revision) + 1L;
        current.updatedAtEpochMillis = System.currentTimeMillis();
        return persistOrRollback(file, data, key, before);
    }

    /** Supprime l'apparence confirmée et réactive le Skin RP du joueur. */
    public static UpdateResult resetAppearance(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) return UpdateResult.INVALID;
        return resetAppearance(file(server), playerUuid);
    }

    /**
     * Prepares and commits at once; FAILED when prepare refuses (read-only or unreadable
     * registry).
     */
    static UpdateResult resetAppearance(Path file, UUID playerUuid) {
        if (file == null || playerUuid == null) return UpdateResult.INVALID;
        Optional<ResetTransaction> transaction = prepareReset(file, playerUuid);
        return transaction.isEmpty() ? UpdateResult.FAILED : commitReset(file, transaction.get());
    }

    public static Optional<ResetTransaction> prepareReset(MinecraftServer server, UUID playerUuid) {
        if (server == null || playerUuid == null) return Optional.empty();
        return prepareReset(file(server), playerUuid);
    }

    /**
     * Only reads the file; the replacement keeps uuid and version, clears the appearance,
     * re-enables, and bumps the revision (4 to 5, or 1 for a player with no entry, so a reset
     * still writes an entry).
     */
    static Optional<ResetTransaction> prepareReset(Path file, UUID playerUuid) {
        if (file == null || playerUuid == null) return Optional.empty();
        RegistryData data = load(file);
        if (!data.writable) return Optional.empty();
        String key = playerUuid.toString();
        ProfileData current = data.profiles.get(key);
        ProfileData before = current == null ? null : current.copy();
        ProfileData replacement = current == null ? ProfileData.fresh(playerUuid) : current.copy();
        replacement.appearance = null;
        replacement.enabled = true;
        replacement.revision = Math.max(0L, replacement.revision) + 1L;
        replacement.updatedAtEpochMillis = System.currentTimeMillis();
        // Normalizing lets relative and absolute forms of the same file match in validTransaction.
        return Optional.of(new ResetTransaction(normalized(file), playerUuid, before, replacement));
    }

    public static UpdateResult commitReset(MinecraftServer server, ResetTransaction transaction) {
        if (server == null || transaction == null) return UpdateResult.INVALID;
        return commitReset(file(server), transaction);
    }

    /**
     * Idempotent: a profile already equal to the replacement gives UNCHANGED, and one that differs
     * from the snapshot (changed in between) gives FAILED without writing.
     */
    static UpdateResult commitReset(Path file, ResetTransaction transaction) {
        if (!validTransaction(file, transaction)) return UpdateResult.INVALID;
        RegistryData data = load(file);
        if (!data.writable) return UpdateResult.FAILED;
        String key = transaction.playerUuid.toString();
        ProfileData current = data.profiles.get(key);
        if (sameProfile(current, transaction.replacementProfile)) return UpdateResult.UNCHANGED;
        if (!sameProfile(current, transaction.previousProfile)) return UpdateResult.FAILED;
        // A copy is stored so the transaction's replacement stays untouched by later edits to the
        // registry.
        ProfileData beforeWrite = current == null ? null : current.copy(); data.profiles.put(key, transaction.replacementProfile.copy());
        return persistOrRollback(file, data, key, beforeWrite);
    }

    /** Restaure le snapshot de façon idempotente si aucune modification concurrente n'a été confirmée entre-temps. */
    public static boolean rollbackReset(MinecraftServer server, ResetTransaction transaction) {
        return server != null && transaction != null && rollbackReset(file(server), transaction);
    }

    /**
     * Returns true without writing when the profile already equals the snapshot, and false without
     * writing when it matches neither snapshot nor replacement, leaving that other change alone.
     */
    static boolean rollbackReset(Path file, ResetTransaction transaction) {
        if (!validTransaction(file, transaction)) return false;
        RegistryData data = load(file);
        if (!data.writable) return false;
        String key = transaction.playerUuid.toString();
        ProfileData current = data.profiles.get(key);
        if (sameProfile(current, transaction.previousProfile)) return true;
        if (!sameProfile(current, transaction.replacementProfile)) return false;
        ProfileData beforeWrite = current == null ? null : current.copy();
        // A null snapshot means the player had no entry, so the key is removed.
        if (transaction.previousProfile == null) data.profiles.remove(key);
        else data.profiles.put(key, transaction.previousProfile.copy());
        if (save(file, data)) return true;
        // Undoes the in-memory restore after a failed save and invalidates the cache so the next
        // load reads the file again.
        if (beforeWrite == null) data.profiles.remove(key); else data.profiles.put(key, beforeWrite);
        SafeJsonStorage.invalidate(file);
        return false;
    }

    /**
     * Shared tail of every mutator: on a failed save the map gets the snapshot back, or loses the
     * key if none existed, before the cache is invalidated.
     */
    private static UpdateResult persistOrRollback(Path file, RegistryData data, String key, ProfileData before) {
        if (save(file, data)) return UpdateResult.SAVED;
        if (before == null) data.profiles.remove(key); else data.profiles.put(key, before);
        SafeJsonStorage.invalidate(file);
        return UpdateResult.FAILED;
    }

    private static boolean validTransaction(Path file, ResetTransaction transaction) {
        return file != null && transaction != null && transaction.playerUuid != null
                && normalized(file).equals(transaction.storagePath);
    }

    private static Path normalized(Path file) { return file.toAbsolutePath().normalize(); }

    /**
     * Compares every persisted field; the last clause separates an absent appearance from a stored
     * one whose validation yields null, since both give a null toAppearance.
     */
    private static boolean sameProfile(ProfileData left, ProfileData right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.version == right.version && left.enabled == right.enabled
                && left.revision == right.revision && left.updatedAtEpochMillis == right.updatedAtEpochMillis
                && Objects.equals(left.uuid, right.uuid)
                && Objects.equals(left.toAppearance(), right.toAppearance())
                && (left.appearance == null) == (right.appearance == null);
    }

    static SkinRpState state(RegistryData data, UUID playerUuid) {
        if (data == null || playerUuid == null) return new SkinRpState(playerUuid, true, 0L, null);
        ProfileData profile = data.profiles.get(playerUuid.toString());
        if (profile == null) return new SkinRpState(playerUuid, true, 0L, null);
        // Revision is clamped so callers never see a negative value.
        return new SkinRpState(playerUuid, profile.enabled, Math.max(0L, profile.revision), profile.toAppearance());
    }

    static RegistryData load(Path path) {
        // New registries come from RegistryData::new and every loaded one passes through
        // normalize, which sets writable; the final string is the label passed to the storage
        // helper.
        return SafeJsonStorage.load(path, GSON, RegistryData.class,
                RegistryData::new, RegistryData::normalize, "personnages Skin RP");
    }

    static boolean save(Path path, RegistryData data) {
        // Read-only or null data is never written.
        return data != null && data.writable && SafeJsonStorage.save(path, GSON, data, "personnages Skin RP");
    }

    static Path file(MinecraftServer server) {
        // Resolves renrenix-rp/skin-rp.json under the directory returned by method_27050 for
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("skin-rp.json");
    }

    static final class RegistryData {
        int version = 2;
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
        /**
         * Transient so it is not serialized; normalize recomputes it on each load.
         */
        transient boolean writable = true;
        void normalize() {
            // A version above 2 marks the registry read-only, while older versions are raised to
            // 2.
            writable = version <= 2;
            if (version < 2) version = 2;
            Map<String, ProfileData> clean = new LinkedHashMap<>();
            // Keys are rebuilt in canonical UUID.toString form, so an uppercase key becomes
            // lowercase and a later key mapping to the same UUID replaces the earlier one;
            // unparsable or null keys raise an exception and are dropped.
            if (profiles != null) for (Map.Entry<String, ProfileData> entry : profiles.entrySet()) try {
                UUID uuid = UUID.fromString(entry.getKey()); ProfileData profile = entry.getValue();
                if (profile == null) continue;
                // The &= means one profile with an unsupported version makes the whole registry
                // read-only.
                writable &= profile.normalize(uuid);
                clean.put(uuid.toString(), profile);
            } catch (IllegalArgumentException | NullPointerException ignored) { }
            profiles = clean;
        }
    }

    static final class ProfileData {
        int version = 2; String uuid = ""; boolean enabled = true; long revision, updatedAtEpochMillis; AppearanceData appearance;
        static ProfileData fresh(UUID playerUuid) { ProfileData result = new ProfileData(); result.uuid = playerUuid.toString(); return result; }
        /**
         * The uuid field is overwritten with the map key, negative revision and timestamp are
         * clamped to 0, an appearance that fails validation is dropped, and the return value tells
         * whether the version is supported.
         */
        boolean normalize(UUID expectedUuid) {
            boolean supported = version <= 2;
            if (version < 2) version = 2; uuid = expectedUuid.toString();
            revision = Math.max(0L, revision); updatedAtEpochMillis = Math.max(0L, updatedAtEpochMillis);
            if (appearance != null && appearance.toAppearance() == null) appearance = null;
            return supported;
        }
        SkinRpAppearance toAppearance() { return appearance == null ? null : appearance.toAppearance(); }
        ProfileData copy() {
            ProfileData copy = new ProfileData(); copy.version = version; copy.uuid = uuid; copy.enabled = enabled;
            copy.revision = revision; copy.updatedAtEpochMillis = updatedAtEpochMillis;
            copy.appearance = appearance == null ? null : appearance.copy(); return copy;
        }
    }

    static final class AppearanceData {
        /**
         * from leaves model at its default, so new records always store classic.
         */
        String model = "classic", gender = "male"; int skinTone, face, earType, eyeShape, eyeColor, eyebrowShape, eyebrowColor, hairStyle, hairColor, beardStyle, beardColor;
        List<String> details = new ArrayList<>();
        static AppearanceData from(SkinRpAppearance appearance) {
            AppearanceData result = new AppearanceData(); result.gender = appearance.gender(); result.skinTone = appearance.skinTone(); result.face = appearance.face(); result.earType = appearance.earType(); result.eyeShape = appearance.eyeShape(); result.eyeColor = appearance.eyeColor(); result.eyebrowShape = appearance.eyebrowShape(); result.eyebrowColor = appearance.eyebrowColor(); result.hairStyle = appearance.hairStyle(); result.hairColor = appearance.hairColor(); result.beardStyle = appearance.beardStyle(); result.beardColor = appearance.beardColor(); result.details = new ArrayList<>(appearance.details()); return result;
        }
        SkinRpAppearance toAppearance() {
            // Any other model or a null details list is treated as no appearance.
            if (!"classic".equals(model) || details == null) return null;
            // Duplicate details are refused, e.g. two equal entries give a set of size 1 against a
            // list of size 2.
            Set<String> unique = new LinkedHashSet<>(details); if (unique.size() != details.size()) return null;
            // An empty Optional from validated becomes null, which callers treat as no appearance.
            return SkinRpAppearance.validated(gender, skinTone, face, earType, eyeShape, eyeColor, eyebrowShape, eyebrowColor, hairStyle, hairColor, beardStyle, beardColor, unique).orElse(null);
        }
        AppearanceData copy() {
            // The details list is copied so the snapshot does not share it with the live profile.
            AppearanceData copy = new AppearanceData(); copy.model = model; copy.gender = gender; copy.skinTone = skinTone; copy.face = face; copy.earType = earType; copy.eyeShape = eyeShape; copy.eyeColor = eyeColor; copy.eyebrowShape = eyebrowShape; copy.eyebrowColor = eyebrowColor; copy.hairStyle = hairStyle; copy.hairColor = hairColor; copy.beardStyle = beardStyle; copy.beardColor = beardColor; copy.details = details == null ? null : new ArrayList<>(details); return copy;
        }
    }
}
