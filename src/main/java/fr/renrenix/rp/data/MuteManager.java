/*
 * Keeps timed text and voice mutes in a JSON file and answers mute checks from an in-memory
 * snapshot. Each write path (mute, unmute, list, and the cleanup done on load) runs under one
 * lock. It loads the file if needed, copies the snapshot without expired entries, edits the copy,
 * saves it, and only after a successful save publishes an immutable copy as the new snapshot. The
 * read checks and suggestions take the published snapshot without locking and test expiry again
 * against the current time. MuteData and StoredMute are the on-disk shape, and MuteState is the
 * in-memory record.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class MuteManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String STORAGE_LABEL = "mutes.json";
    /**
     * Written into every saved file; MuteData.normalize resets any loaded value to it.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Guards loadedFile, initialized and every writer's replacement of SNAPSHOT. Readers only go
     * through the atomic reference and never take this lock.
     */
    private static final Object MUTATION_LOCK = new Object();
    /**
     * Always holds an immutable map (Map.of or Map.copyOf), so readers can use it without copying.
     * It can still hold entries that expired after publication, which is why every reader tests
     * expiry with the current time.
     */
    private static final AtomicReference<Map<UUID, MuteState>> SNAPSHOT =
            new AtomicReference<>(Map.of());

    /**
     * Normalized path the snapshot was read from; ensureLoaded reloads when a call names another
     * file.
     */
    private static Path loadedFile;
    private static boolean initialized;

    private MuteManager() {
    }

    /**
     * Each public method has a package-private overload that takes the file path and the current
     * time explicitly. The public one only resolves the file from the server and reads the system
     * clock.
     */
    public static void initialize(MinecraftServer server) {
        initialize(file(server), System.currentTimeMillis());
    }

    /**
     * Always reloads from disk, even when already initialized, unlike ensureLoaded.
     */
    static void initialize(Path file, long now) {
        synchronized (MUTATION_LOCK) {
            load(file, now);
        }
    }

    public static ChangeResult mute(
            MinecraftServer server,
            class_3222 target,
            Type type,
            long durationMillis,
            String actor) {
        if (target == null) {
            return ChangeResult.failure("Joueur introuvable.");
        }
        return mute(
                file(server),
                target.method_5667(),
                target.method_7334().getName(),
                type,
                durationMillis,
                actor,
                System.currentTimeMillis());
    }

    static ChangeResult mute(
            Path file,
            UUID uuid,
            String lastKnownName,
            Type type,
            long durationMillis,
            String actor,
            long now) {
        // The duration must lie in (0, 31536000000] ms, which is at most 365 days (365 ×
        // 86,400,000). A null type or UUID is rejected here, before any locking.
        if (uuid == null || type == null
                || durationMillis <= 0
                || durationMillis > 31536000000L) {
            return ChangeResult.failure("Paramètres de mute invalides.");
        }
        long expiresAt;
        try {
            // addExact throws instead of wrapping, so an expiry past Long.MAX_VALUE becomes a
            // failure result and never a negative timestamp.
            expiresAt = Math.addExact(now, durationMillis);
        } catch (ArithmeticException ignored) {
            return ChangeResult.failure("Durée de mute invalide.");
        }

        synchronized (MUTATION_LOCK) {
            ensureLoaded(file, now);
            // The candidate is a mutable copy with fully expired entries dropped and expired
            // channels zeroed, so an old expiry is never carried over.
            Map<UUID, MuteState> candidate = activeSnapshot(SNAPSHOT.get(), now);
            MuteState previous = candidate.get(uuid);
            // The channel the type does not touch keeps its earlier expiry. For example, a text
            // mute until T1 plus a new VOCAL mute gives textUntil=T1 and voiceUntil=expiresAt. The
            // touched channel is replaced, not extended, so a shorter new duration shortens it.
            long previousText = previous == null ? 0 : previous.textUntil();
            long previousVoice = previous == null ? 0 : previous.voiceUntil();
            MuteState updated = new MuteState(
                    uuid,
                    clean(lastKnownName, 64, uuid.toString()),
                    type.affectsText() ? expiresAt : previousText,
                    type.affectsVoice() ? expiresAt : previousVoice,
                    clean(actor, 64, "Console"),
                    now);
            candidate.put(uuid, updated);
            // The save comes before publish. On failure the snapshot keeps its old value and
            // persist has already called SafeJsonStorage.invalidate on the file.
            if (!persist(normalizeFile(file), candidate)) {
                return ChangeResult.failure("Impossible d'enregistrer le mute.");
            }
            publish(file, candidate);
            return ChangeResult.success("Mute enregistré.", updated);
        }
    }

    public static ChangeResult unmute(MinecraftServer server, String target, String actor) {
        return unmute(file(server), target, actor, System.currentTimeMillis());
    }

    static ChangeResult unmute(Path file, String target, String actor, long now) {
        String requested = target == null ? "" : target.trim();
        if (requested.isEmpty()) {
            return ChangeResult.failure("Joueur invalide.");
        }
        synchronized (MUTATION_LOCK) {
            ensureLoaded(file, now);
            Map<UUID, MuteState> candidate = activeSnapshot(SNAPSHOT.get(), now);
            // A parsable UUID matches only that key. Any other text matches display names ignoring
            // case.
            List<MuteState> matches = find(candidate, requested);
            if (matches.isEmpty()) {
                // Nothing was removed, but the expired entries dropped while copying are still
                // written out and published.
                persistCleanupIfNeeded(file, candidate);
                return ChangeResult.failure("Aucun mute actif pour ce joueur.");
            }
            // Two active mutes share this name ignoring case. Nothing is removed or saved in this
            // branch.
            if (matches.size() > 1) {
                return ChangeResult.failure(
                        "Plusieurs mutes actifs portent ce nom. Utilisez l'UUID.");
            }

            MuteState removed = matches.get(0);
            candidate.remove(removed.uuid());
            if (!persist(normalizeFile(file), candidate)) {
                return ChangeResult.failure("Impossible d'enregistrer la levée du mute.");
            }
            publish(file, candidate);
            return ChangeResult.success("Mute retiré.", removed);
        }
    }

    public static List<MuteState> list(MinecraftServer server) {
        return list(file(server), System.currentTimeMillis());
    }

    static List<MuteState> list(Path file, long now) {
        synchronized (MUTATION_LOCK) {
            ensureLoaded(file, now);
            Map<UUID, MuteState> active = activeSnapshot(SNAPSHOT.get(), now);
            // Listing also saves the removal of expired entries when there were any. The list
            // returned is immutable and sorted.
            persistCleanupIfNeeded(file, active);
            return sorted(active.values());
        }
    }

    /**
     * Does not load the file, so before initialize or after clearRuntime it returns an empty list.
     * distinct drops the duplicate that appears when a display name is the UUID string itself, as
     * when the stored name fell back to the UUID.
     */
    public static List<String> suggestions() {
        long now = System.currentTimeMillis();
        List<String> values = new ArrayList<>();
        for (MuteState state : sorted(activeSnapshot(SNAPSHOT.get(), now).values())) {
            values.add(state.displayName());
            values.add(state.uuid().toString());
        }
        return values.stream().distinct().toList();
    }

    public static boolean isVoiceMuted(UUID uuid) {
        return isVoiceMuted(uuid, System.currentTimeMillis());
    }

    static boolean isVoiceMuted(UUID uuid, long now) {
        // A null UUID, or no loaded data yet, gives false. An entry that expired since publication
        // also gives false, because of the voiceMuted(now) check.
        MuteState state = uuid == null ? null : SNAPSHOT.get().get(uuid);
        return state != null && state.voiceMuted(now);
    }

    public static boolean isTextMuted(UUID uuid) {
        return isTextMuted(uuid, System.currentTimeMillis());
    }

    static boolean isTextMuted(UUID uuid, long now) {
        MuteState state = uuid == null ? null : SNAPSHOT.get().get(uuid);
        return state != null && state.textMuted(now);
    }

    /**
     * Returns true when the player may go on, which covers a null player, no entry and an expired
     * text mute. Returns false after sending the remaining text-mute time.
     */
    public static boolean requireHrpAllowed(class_3222 player) {
        long now = System.currentTimeMillis();
        MuteState state = player == null ? null : SNAPSHOT.get().get(player.method_5667());
        if (state == null || !state.textMuted(now)) {
            return true;
        }
        // The error text is built from the remaining milliseconds through MuteDuration.format and
        // handed to the player's method_7353 with false.
        player.method_7353(RpText.error(
                "Vous êtes muet textuellement pendant encore "
                        + MuteDuration.format(state.textRemaining(now)) + "."),
                false);
        return false;
    }

    /**
     * After this the read checks return false and suggestions are empty until a write call or
     * initialize loads the file again.
     */
    public static void clearRuntime() {
        synchronized (MUTATION_LOCK) {
            SNAPSHOT.set(Map.of());
            loadedFile = null;
            initialized = false;
        }
    }

    private static void ensureLoaded(Path file, long now) {
        Path normalized = normalizeFile(file);
        // Comparing normalized paths makes a relative path and its absolute form count as the same
        // file.
        if (!initialized || !normalized.equals(loadedFile)) {
            load(normalized, now);
        }
    }

    private static void load(Path file, long now) {
        Path normalized = normalizeFile(file);
        // snapshot and needsCleanup call UUID.fromString on stored entries without a catch. They
        // rely on the MuteData::normalize hook passed here having dropped entries whose UUID does
        // not parse.
        MuteData data = SafeJsonStorage.load(
                normalized,
                GSON,
                MuteData.class,
                MuteData::new,
                MuteData::normalize,
                STORAGE_LABEL);
        Map<UUID, MuteState> active = data.snapshot(now);
        // Rewrites the file when an entry was dropped or a channel zeroed. The snapshot is set
        // from active whether or not that save succeeds.
        if (data.needsCleanup(active)) {
            persist(normalized, active);
        }
        SNAPSHOT.set(Map.copyOf(active));
        loadedFile = normalized;
        initialized = true;
    }

    private static void persistCleanupIfNeeded(Path file, Map<UUID, MuteState> active) {
        // Map equality compares the record values. When expiry changed nothing, no write happens.
        if (active.equals(SNAPSHOT.get())) {
            return;
        }
        if (persist(normalizeFile(file), active)) {
            publish(file, active);
        }
    }

    /**
     * Returns whether SafeJsonStorage.save reported success. On failure the file is also
     * invalidated in SafeJsonStorage.
     */
    private static boolean persist(Path file, Map<UUID, MuteState> candidate) {
        if (SafeJsonStorage.save(
                file,
                GSON,
                MuteData.from(candidate),
                STORAGE_LABEL)) {
            return true;
        }
        SafeJsonStorage.invalidate(file);
        return false;
    }

    private static void publish(Path file, Map<UUID, MuteState> candidate) {
        SNAPSHOT.set(Map.copyOf(candidate));
        loadedFile = normalizeFile(file);
        initialized = true;
    }

    /**
     * Skips null entries, null UUIDs and entries with both channels past. Kept entries go through
     * activeAt, so with textUntil=100, voiceUntil=500 and now=200 the entry is kept as textUntil=0
     * and voiceUntil=500. The result is a mutable LinkedHashMap in source order.
     */
    private static Map<UUID, MuteState> activeSnapshot(Map<UUID, MuteState> source, long now) {
        Map<UUID, MuteState> active = new LinkedHashMap<>();
        for (MuteState state : source.values()) {
            if (state == null || state.uuid() == null || !state.active(now)) {
                continue;
            }
            active.put(state.uuid(), state.activeAt(now));
        }
        return active;
    }

    private static List<MuteState> find(Map<UUID, MuteState> active, String requested) {
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which
            // sends the lookup to name matching. All name matches are returned so the caller can
            // reject ambiguity.
            UUID uuid = UUID.fromString(requested);
            MuteState state = active.get(uuid);
            return state == null ? List.of() : List.of(state);
        } catch (IllegalArgumentException ignored) {
            return active.values().stream()
                    .filter(state -> state.displayName().equalsIgnoreCase(requested))
                    .toList();
        }
    }

    private static List<MuteState> sorted(Iterable<MuteState> states) {
        List<MuteState> sorted = new ArrayList<>();
        states.forEach(sorted::add);
        // Sorting by lower-cased name with Locale.ROOT and breaking ties by UUID string gives a
        // stable order even for equal names.
        sorted.sort(Comparator
                .comparing((MuteState state) -> state.displayName().toLowerCase(Locale.ROOT))
                .thenComparing(state -> state.uuid().toString()));
        return List.copyOf(sorted);
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("mutes.json");
    }

    private static Path normalizeFile(Path file) {
        return file.toAbsolutePath().normalize();
    }

    /**
     * Trims first, then turns each run of CR, LF or tab into one space. "  Bob\n\tX " becomes "Bob
     * X". An empty result takes the fallback, and the value is then cut to maxLength.
     */
    private static String clean(String value, int maxLength, String fallback) {
        String clean = value == null ? "" : value.trim().replaceAll("[\\r\\n\\t]+", " ");
        if (clean.isEmpty()) {
            clean = fallback;
        }
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    /**
     * The id is what parse accepts, and the two flags say which expiries mute sets.
     */
    public enum Type {
        VOCAL("vocal", false, true),
        TEXTUEL("textuel", true, false),
        LES_DEUX("les_deux", true, true);

        private final String id;
        private final boolean text;
        private final boolean voice;

        Type(String id, boolean text, boolean voice) {
            this.id = id;
            this.text = text;
            this.voice = voice;
        }

        public String id() {
            return id;
        }

        public boolean affectsText() {
            return text;
        }

        public boolean affectsVoice() {
            return voice;
        }

        /**
         * Matches the trimmed, lower-cased input to an id and returns null for null or unknown
         * input.
         */
        public static Type parse(String raw) {
            if (raw == null) {
                return null;
            }
            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            for (Type type : Type.values()) {
                if (type.id.equals(normalized)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Both expiries are epoch milliseconds, and 0 means no mute on that channel. The tests use a
     * strict >, so an expiry equal to now already counts as ended.
     */
    public record MuteState(
            UUID uuid,
            String lastKnownName,
            long textUntil,
            long voiceUntil,
            String actor,
            long updatedAt) {

        public boolean textMuted(long now) {
            return textUntil > now;
        }

        public boolean voiceMuted(long now) {
            return voiceUntil > now;
        }

        public long textRemaining(long now) {
            return Math.max(0, textUntil - now);
        }

        public long voiceRemaining(long now) {
            return Math.max(0, voiceUntil - now);
        }

        public String displayName() {
            return lastKnownName == null || lastKnownName.isBlank()
                    ? uuid.toString()
                    : lastKnownName;
        }

        /**
         * Also fixes lastKnownName to displayName, so a blank stored name becomes the UUID string.
         */
        private MuteState activeAt(long now) {
            return new MuteState(
                    uuid,
                    displayName(),
                    textMuted(now) ? textUntil : 0,
                    voiceMuted(now) ? voiceUntil : 0,
                    actor,
                    updatedAt);
        }

        private boolean active(long now) {
            return textMuted(now) || voiceMuted(now);
        }
    }

    /**
     * state is the new or removed mute on success and null on failure.
     */
    public record ChangeResult(boolean success, String message, MuteState state) {
        private static ChangeResult failure(String message) {
            return new ChangeResult(false, message, null);
        }

        private static ChangeResult success(String message, MuteState state) {
            return new ChangeResult(true, message, state);
        }
    }

    /**
     * Gson writes these field names as the JSON keys.
     */
    static final class MuteData {
        int schemaVersion = SCHEMA_VERSION;
        List<StoredMute> mutes = new ArrayList<>();

        /**
         * Entries are sorted by UUID string, so the saved order does not depend on map order.
         */
        static MuteData from(Map<UUID, MuteState> snapshot) {
            MuteData data = new MuteData();
            snapshot.values().stream()
                    .sorted(Comparator.comparing(state -> state.uuid().toString()))
                    .map(StoredMute::from)
                    .forEach(data.mutes::add);
            return data;
        }

        /**
         * Drops null entries, entries whose UUID does not parse, and entries with both expiries at
         * or below 0. Each UUID is rewritten in UUID.toString form. With duplicate UUIDs the later
         * entry's data wins but keeps the first entry's position.
         */
        void normalize() {
            schemaVersion = SCHEMA_VERSION;
            if (mutes == null) {
                mutes = new ArrayList<>();
                return;
            }
            Map<UUID, StoredMute> normalized = new LinkedHashMap<>();
            for (StoredMute stored : mutes) {
                if (stored == null) {
                    continue;
                }
                stored.normalize();
                try {
                    UUID uuid = UUID.fromString(stored.uuid);
                    // Checked after stored.normalize has raised negative expiries to 0.
                    if (stored.textUntil <= 0 && stored.voiceUntil <= 0) {
                        continue;
                    }
                    stored.uuid = uuid.toString();
                    normalized.put(uuid, stored);
                } catch (IllegalArgumentException ignored) {
                    // Une entrée sans UUID valide est ignorée.
                }
            }
            mutes = new ArrayList<>(normalized.values());
        }

        /**
         * Keeps only entries with a channel still running at now, with expired channels zeroed.
         */
        Map<UUID, MuteState> snapshot(long now) {
            Map<UUID, MuteState> snapshot = new LinkedHashMap<>();
            for (StoredMute stored : mutes) {
                UUID uuid = UUID.fromString(stored.uuid);
                MuteState state = stored.toState(uuid).activeAt(now);
                if (state.active(now)) {
                    snapshot.put(uuid, state);
                }
            }
            return snapshot;
        }

        /**
         * True when an entry was dropped or a channel zeroed. For example, a stored textUntil=100,
         * voiceUntil=0 at now=200 is dropped, so the sizes differ.
         */
        boolean needsCleanup(Map<UUID, MuteState> active) {
            if (mutes.size() != active.size()) {
                return true;
            }
            for (StoredMute stored : mutes) {
                MuteState state = active.get(UUID.fromString(stored.uuid));
                if (state == null
                        || stored.textUntil != state.textUntil()
                        || stored.voiceUntil != state.voiceUntil()) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class StoredMute {
        String uuid = "";
        String lastKnownName = "";
        long textUntil;
        long voiceUntil;
        String actor = "";
        long updatedAt;

        static StoredMute from(MuteState state) {
            StoredMute stored = new StoredMute();
            stored.uuid = state.uuid().toString();
            stored.lastKnownName = state.displayName();
            stored.textUntil = state.textUntil();
            stored.voiceUntil = state.voiceUntil();
            stored.actor = state.actor();
            stored.updatedAt = state.updatedAt();
            return stored;
        }

        /**
         * The UUID is cleaned first so it can serve as the name fallback. Negative numbers are
         * raised to 0.
         */
        void normalize() {
            uuid = clean(uuid, 64, "");
            lastKnownName = clean(lastKnownName, 64, uuid);
            actor = clean(actor, 64, "Console");
            textUntil = Math.max(0, textUntil);
            voiceUntil = Math.max(0, voiceUntil);
            updatedAt = Math.max(0, updatedAt);
        }

        MuteState toState(UUID parsedUuid) {
            return new MuteState(
                    parsedUuid,
                    lastKnownName,
                    textUntil,
                    voiceUntil,
                    actor,
                    updatedAt);
        }
    }
}
