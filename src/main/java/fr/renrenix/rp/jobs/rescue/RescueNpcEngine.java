/*
 * Stores one record per rescue service key in a JSON file under the server directory and binds
 * each key to a single NPC in NpcManager. Each record holds the NPC id, enabled flag, radius,
 * delay and visibility mode. Every public entry point is synchronized, reloads the file, fetches
 * the service record and resolves its NPC before acting. tick and status track, in an in-memory
 * per-server map, how long no eligible player has been near the NPC. They then ask
 * RescueAvailabilityPolicy whether the NPC should be active and may accept sessions.
 */
package fr.renrenix.rp.jobs.rescue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Stable registry for generic rescue personnel.
 *
 * The service key is the public identity and survives physical relocation.
 * The NPC id is an internal cache and is repaired automatically.
 */
public final class RescueNpcEngine {
    /**
     * Bounds used by setRadius and setDelaySeconds, and applied again by ServiceData.normalize
     * before every save.
     */
    public static final int MIN_RADIUS = 2;
    public static final int MAX_RADIUS = 128;
    public static final int MIN_DELAY_SECONDS = 1;
    public static final int MAX_DELAY_SECONDS = 3_600;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Absence start times in milliseconds, keyed by server and then by service key. They live only
     * in memory, so clearRuntime or a new server instance restarts every countdown. The weak
     * server key lets a discarded server's entry be collected.
     */
    private static final Map<MinecraftServer, Map<String, Long>> ABSENT_SINCE = new WeakHashMap<>();

    private RescueNpcEngine() {
    }

    public record Definition(String serviceKey, String role, String job, String defaultName) {
        /**
         * Keys are stripped, lower-cased and have spaces turned into underscores, e.g. ' Fire
         * Station ' becomes 'fire_station', so differently typed keys name one service.
         */
        public Definition {
            serviceKey = cleanKey(serviceKey);
            role = cleanKey(role);
            job = cleanKey(job);
            defaultName = cleanName(defaultName);
            if (serviceKey.isBlank() || role.isBlank() || job.isBlank()) {
                throw new IllegalArgumentException("Rescue NPC identity must not be blank");
            }
        }
    }

    public record Result(boolean success, String message, NpcManager.Npc npc) {
    }

    public record Status(
        boolean configured,
        boolean enabled,
        boolean visible,
        boolean humanPresent,
        boolean acceptsNewSessions,
        long secondsUntilAppearance,
        int npcId,
        int radius,
        int delaySeconds,
        String visibilityMode
    ) {
    }

    /**
     * Places the service's NPC at the position, reusing the resolved NPC's id (0 asks for a new
     * one) so a move never adds a second NPC. The change is staged inactive, the registry is saved
     * with the new id, and only then is the change committed. A failure at either step restores
     * the previous id in memory.
     */
    public static synchronized Result createOrMove(class_3218 world, class_243 position, Definition definition, String requestedName) {
        if (world == null || position == null || definition == null) {
            return fail("Monde, position ou définition de secours invalide.");
        }
        MinecraftServer server = world.method_8503();
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        NpcManager.Npc existing = resolve(server, definition, state);
        String name = requestedName == null || requestedName.isBlank() ? definition.defaultName() : cleanName(requestedName);
        NpcManager.ManagedNpcMutation mutation = NpcManager.stageInactiveManagedNpc(
            world,
            position,
            existing == null ? 0 : existing.id,
            definition.role(),
            definition.job(),
            name,
            definition.serviceKey()
        );
        if (!mutation.success()) {
            return fail("Le registre des PNJ n'a pas pu être préparé.");
        }
        int previousNpcId = state.npcId;
        state.npcId = mutation.npcId();
        if (!save(server, data)) {
            state.npcId = previousNpcId;
            // Nothing new reached the registry file, so only the staged NPC needs undoing; the
            // message warns if that undo also fails.
            boolean restored = NpcManager.rollbackManagedNpc(mutation);
            return fail("Configuration annulée : le registre de secours n'a pas pu être sauvegardé."
                + (restored ? "" : " La restauration du PNJ doit être vérifiée."));
        }
        if (!NpcManager.commitManagedNpc(mutation)) {
            state.npcId = previousNpcId;
            // Commit failed after the new id was saved, so the old id is written back first. The
            // NPC rollback is attempted only when that save succeeds, and only then can its
            // warning appear.
            boolean restored = save(server, data);
            boolean npcRestored = !restored || NpcManager.rollbackManagedNpc(mutation);
            return fail("Finalisation du PNJ annulée."
                + (restored ? "" : " Le registre de secours doit être vérifié.")
                + (restored && !npcRestored ? " La restauration du PNJ doit être vérifiée." : ""));
        }
        NpcManager.Npc npc = NpcManager.get(server, mutation.npcId());
        if (npc != null) {
            // Normalizes the NPC's key, role and job and demotes duplicates, then rereads it so
            // the result reflects those setter calls.
            repairSingleton(server, definition, npc);
            npc = NpcManager.get(server, mutation.npcId());
        }
        // Dropping the absence start makes the appearance countdown start over from the new spot.
        absences(server).remove(definition.serviceKey());
        return npc == null ? fail("Le PNJ sauvegardé n'a pas pu être relu.") : ok("PNJ de secours configuré sans créer de doublon.", npc);
    }

    /**
     * Besides resolving, saves the NPC id when it was found by key or by the role/job fallback,
     * and runs the duplicate repair on every call.
     */
    public static synchronized NpcManager.Npc resolve(MinecraftServer server, Definition definition) {
        if (server == null || definition == null) {
            return null;
        }
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        NpcManager.Npc npc = resolve(server, definition, state);
        if (npc != null && state.npcId != npc.id) {
            state.npcId = npc.id;
            save(server, data);
        }
        if (npc != null) {
            repairSingleton(server, definition, npc);
            npc = NpcManager.get(server, npc.id);
        }
        return npc;
    }

    /**
     * True only when npc is the NPC this service currently resolves to and still carries its key
     * and job. Because it goes through resolve, calling it can also rewrite the registry and
     * demote duplicates.
     */
    public static synchronized boolean isManaged(MinecraftServer server, Definition definition, NpcManager.Npc npc) {
        if (server == null || definition == null || npc == null) {
            return false;
        }
        NpcManager.Npc managed = resolve(server, definition);
        return managed != null
            && managed.id == npc.id
            && definition.serviceKey().equals(npc.serviceKey)
            && definition.job().equals(npc.job);
    }

    /**
     * Setters share one pattern: change the loaded record, save, restore the old value in memory
     * on failure, then clear the absence timer so the new setting starts from a fresh countdown.
     */
    public static synchronized Result setEnabled(MinecraftServer server, Definition definition, boolean enabled) {
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        boolean previous = state.enabled;
        state.enabled = enabled;
        if (!save(server, data)) {
            state.enabled = previous;
            return fail("Modification annulée : sauvegarde impossible.");
        }
        absences(server).remove(definition.serviceKey());
        NpcManager.Npc npc = resolve(server, definition, state);
        // Disabling deactivates the NPC at once instead of waiting for the next tick.
        if (!enabled && npc != null && npc.isActive()) {
            NpcManager.setActive(server, npc.id, false);
        }
        return ok("Service de secours " + (enabled ? "activé" : "désactivé") + ".", npc);
    }

    public static synchronized Result setRadius(MinecraftServer server, Definition definition, int radius) {
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        int previous = state.radius;
        // e.g. 1 becomes 2 and 500 becomes 128.
        state.radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
        if (!save(server, data)) {
            state.radius = previous;
            return fail("Modification annulée : sauvegarde impossible.");
        }
        absences(server).remove(definition.serviceKey());
        return ok("Rayon du secours réglé à " + state.radius + " blocs.", resolve(server, definition, state));
    }

    public static synchronized Result setDelaySeconds(MinecraftServer server, Definition definition, int delaySeconds) {
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        int previous = state.delaySeconds;
        // e.g. 0 becomes 1 and 10000 becomes 3600.
        state.delaySeconds = clamp(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
        if (!save(server, data)) {
            state.delaySeconds = previous;
            return fail("Modification annulée : sauvegarde impossible.");
        }
        absences(server).remove(definition.serviceKey());
        return ok("Délai du secours réglé à " + state.delaySeconds + " secondes.", resolve(server, definition, state));
    }

    public static synchronized Result setVisibilityMode(MinecraftServer server, Definition definition, String requestedMode) {
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        String previous = state.visibilityMode;
        state.visibilityMode = RescueVisibilityMode.normalize(requestedMode);
        if (!save(server, data)) {
            state.visibilityMode = previous;
            return fail("Modification annulée : sauvegarde impossible.");
        }
        absences(server).remove(definition.serviceKey());
        NpcManager.Npc npc = resolve(server, definition, state);
        // Only force_hidden acts immediately; force_visible is applied by the next tick.
        if (RescueVisibilityMode.forcedHidden(state.visibilityMode) && npc != null && npc.isActive()) {
            NpcManager.setActive(server, npc.id, false);
        }
        return ok("Mode de visibilité du secours : " + state.visibilityMode + ".", npc);
    }

    /**
     * Reports the service state without touching the NPC's active flag, but it updates or clears
     * the absence timer in the same way tick does.
     */
    public static synchronized Status status(
        MinecraftServer server,
        Definition definition,
        Predicate<class_3222> humanRolePredicate,
        boolean operationalEnabled
    ) {
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        NpcManager.Npc npc = resolve(server, definition, state);
        long now = System.currentTimeMillis();
        boolean humanPresent = humanPresent(server, npc, state.radius, humanRolePredicate);
        boolean timedAppearanceEnabled = state.enabled
            && operationalEnabled
            && !RescueVisibilityMode.forcedHidden(state.visibilityMode);
        // The timer runs only while a timed appearance is possible. When the service is disabled
        // or forced hidden the start is forgotten, so re-enabling waits the full delay.
        long absentSince = timedAppearanceEnabled ? updateAbsence(server, definition, humanPresent, now) : RescueAvailabilityPolicy.NO_ABSENCE;
        if (!timedAppearanceEnabled) {
            absences(server).remove(definition.serviceKey());
        }
        boolean elapsed = RescueAvailabilityPolicy.absenceDelayElapsed(absentSince, now, state.delaySeconds);
        // The session count is passed as 0, so with a human in range the NPC counts as visible
        // only in force_visible mode.
        RescueAvailabilityPolicy.Decision decision = RescueAvailabilityPolicy.decide(
            state.enabled && operationalEnabled,
            state.visibilityMode,
            humanPresent,
            0,
            elapsed
        );
        // -1 when operations are off; otherwise -1 means no countdown applies and 0 means the NPC
        // may appear now.
        long seconds = operationalEnabled
            ? secondsUntilAppearance(server, definition, state, humanPresent, now)
            : RescueAvailabilityPolicy.NO_ABSENCE;
        return new Status(
            npc != null,
            state.enabled && operationalEnabled,
            npc != null && npc.isActive(),
            humanPresent,
            decision.acceptsNewSessions(),
            seconds,
            npc == null ? 0 : npc.id,
            state.radius,
            state.delaySeconds,
            state.visibilityMode
        );
    }

    /**
     * Runs the same absence bookkeeping and decision as status, then changes the NPC's active flag
     * only when it differs from decision.visible.
     */
    public static synchronized void tick(
        MinecraftServer server,
        Definition definition,
        Predicate<class_3222> humanRolePredicate,
        boolean operationalEnabled
    ) {
        RegistryData data = load(server);
        ServiceData state = service(data, definition);
        NpcManager.Npc npc = resolve(server, definition, state);
        // With no NPC there is no position to measure from, so any stale absence start is dropped.
        if (npc == null) {
            absences(server).remove(definition.serviceKey());
            return;
        }
        long now = System.currentTimeMillis();
        boolean humanPresent = humanPresent(server, npc, state.radius, humanRolePredicate);
        boolean timedAppearanceEnabled = state.enabled
            && operationalEnabled
            && !RescueVisibilityMode.forcedHidden(state.visibilityMode);
        long absentSince = timedAppearanceEnabled ? updateAbsence(server, definition, humanPresent, now) : RescueAvailabilityPolicy.NO_ABSENCE;
        if (!timedAppearanceEnabled) {
            absences(server).remove(definition.serviceKey());
        }
        boolean elapsed = RescueAvailabilityPolicy.absenceDelayElapsed(absentSince, now, state.delaySeconds);
        RescueAvailabilityPolicy.Decision decision = RescueAvailabilityPolicy.decide(
            state.enabled && operationalEnabled,
            state.visibilityMode,
            humanPresent,
            0,
            elapsed
        );
        if (npc.isActive() != decision.visible()) {
            NpcManager.setActive(server, npc.id, decision.visible());
        }
        // Reread after setActive so the runtime check works on the updated record.
        NpcManager.Npc current = NpcManager.get(server, npc.id);
        if (decision.visible() && current != null && current.isActive()) {
            NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(server, current);
            // Chunk is loaded but the entity is missing: respawn it.
            if (runtime.chunkLoaded() && !runtime.entityLoaded()) {
                NpcManager.rebuild(server, current.id);
            }
        }
    }

    public static synchronized void clearRuntime() {
        ABSENT_SINCE.clear();
    }

    /**
     * Example: absent at 5000 ms and absent again at 9000 ms keeps 5000, while a human in range
     * removes the entry.
     */
    private static long updateAbsence(MinecraftServer server, Definition definition, boolean humanPresent, long now) {
        Map<String, Long> absences = absences(server);
        long previous = absences.getOrDefault(definition.serviceKey(), RescueAvailabilityPolicy.NO_ABSENCE);
        long absentSince = RescueAvailabilityPolicy.continuousAbsenceStartedAt(previous, humanPresent, now);
        if (absentSince == RescueAvailabilityPolicy.NO_ABSENCE) {
            absences.remove(definition.serviceKey());
        } else {
            absences.put(definition.serviceKey(), absentSince);
        }
        return absentSince;
    }

    /**
     * -1 when disabled, forced hidden or a human is near. force_visible gives 0 when no human is
     * near. With no stored start yet, returns the full delay.
     */
    private static long secondsUntilAppearance(MinecraftServer server, Definition definition, ServiceData state, boolean humanPresent, long now) {
        if (!state.enabled || RescueVisibilityMode.forcedHidden(state.visibilityMode)) {
            return RescueAvailabilityPolicy.NO_ABSENCE;
        }
        if (RescueVisibilityMode.forcedVisible(state.visibilityMode)) {
            return humanPresent ? RescueAvailabilityPolicy.NO_ABSENCE : 0L;
        }
        if (humanPresent) {
            return RescueAvailabilityPolicy.NO_ABSENCE;
        }
        Long absentSince = absences(server).get(definition.serviceKey());
        if (absentSince == null) {
            return state.delaySeconds;
        }
        // Rounds up to whole seconds: delay 120 s with absence starting 30500 ms ago leaves 89500
        // ms, and (89500 + 999) / 1000 gives 90.
        long remainingMillis = state.delaySeconds * 1_000L - Math.max(0L, now - absentSince);
        return Math.max(0L, (remainingMillis + 999L) / 1_000L);
    }

    /**
     * True as soon as one online player in the NPC's world is within radius and passes the
     * predicate. Distances are compared squared, e.g. radius 24 gives 576. Uses the live position,
     * or the stored coordinates when livePosition returns null.
     */
    private static boolean humanPresent(MinecraftServer server, NpcManager.Npc npc, int radius, Predicate<class_3222> eligible) {
        if (npc == null || eligible == null) {
            return false;
        }
        double radiusSq = (double) radius * radius;
        class_243 live = NpcManager.livePosition(server, npc);
        if (live == null) {
            live = new class_243(npc.x, npc.y, npc.z);
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!player.method_51469().method_27983().method_29177().toString().equals(npc.world)
                || player.method_5707(live) > radiusSq || !eligible.test(player)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Lookup order: the stored id if it still has this key and job, then the NPC found by key if
     * its job matches, then the lowest-id NPC with this role and job, which is given the key.
     * Returns null when none match.
     */
    private static NpcManager.Npc resolve(MinecraftServer server, Definition definition, ServiceData state) {
        NpcManager.Npc byStoredId = state.npcId <= 0 ? null : NpcManager.get(server, state.npcId);
        if (byStoredId != null && definition.serviceKey().equals(byStoredId.serviceKey) && definition.job().equals(byStoredId.job)) {
            return byStoredId;
        }
        NpcManager.Npc byServiceKey = NpcManager.findByServiceKey(server, definition.serviceKey());
        if (byServiceKey != null && definition.job().equals(byServiceKey.job)) {
            return byServiceKey;
        }
        List<NpcManager.Npc> candidates = NpcManager.list(server).stream()
            .filter(npc -> definition.role().equals(npc.role))
            .filter(npc -> definition.job().equals(npc.job))
            .toList();
        NpcManager.Npc legacy = candidates.stream().min(Comparator.comparingInt(npc -> npc.id)).orElse(null);
        if (legacy != null && !definition.serviceKey().equals(legacy.serviceKey)) {
            NpcManager.Npc updated = NpcManager.setServiceKey(server, legacy.id, definition.serviceKey());
            return updated == null ? legacy : updated;
        }
        return legacy;
    }

    private static void repairSingleton(MinecraftServer server, Definition definition, NpcManager.Npc canonical) {
        if (!definition.serviceKey().equals(canonical.serviceKey)) {
            NpcManager.setServiceKey(server, canonical.id, definition.serviceKey());
        }
        if (!definition.role().equals(canonical.role)) {
            NpcManager.setRole(server, canonical.id, definition.role());
        }
        if (!definition.job().equals(canonical.job)) {
            NpcManager.setJob(server, canonical.id, definition.job());
        }
        // Iterates a copy because the loop changes NPCs through NpcManager. Every other NPC with
        // this key, or this role and job, loses its key, becomes decor and is deactivated, leaving
        // the canonical NPC as the only match.
        for (NpcManager.Npc duplicate : List.copyOf(NpcManager.list(server))) {
            if (duplicate.id == canonical.id) {
                continue;
            }
            boolean sameService = definition.serviceKey().equals(duplicate.serviceKey);
            boolean sameLegacyPurpose = definition.role().equals(duplicate.role) && definition.job().equals(duplicate.job);
            if (sameService || sameLegacyPurpose) {
                NpcManager.setServiceKey(server, duplicate.id, "");
                NpcManager.setRole(server, duplicate.id, "decor");
                NpcManager.setJob(server, duplicate.id, "decor");
                NpcManager.setActive(server, duplicate.id, false);
            }
        }
    }

    private static ServiceData service(RegistryData data, Definition definition) {
        // A missing service gets a record with defaults: enabled, radius 24, delay 120 s,
        // automatic mode.
        return data.services.computeIfAbsent(definition.serviceKey(), ignored -> new ServiceData());
    }

    private static Map<String, Long> absences(MinecraftServer server) {
        return ABSENT_SINCE.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }

    private static RegistryData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, RegistryData.class, RegistryData::new, RegistryData::normalize, "PNJ de secours génériques");
    }

    private static boolean save(MinecraftServer server, RegistryData data) {
        // Normalized before every write, so the file holds cleaned keys and clamped values.
        data.normalize();
        return SafeJsonStorage.save(file(server), GSON, data, "PNJ de secours génériques");
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("rescue-npcs.json");
    }

    private static Result ok(String message, NpcManager.Npc npc) {
        return new Result(true, message, npc);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }

    private static String cleanKey(String raw) {
        return raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static String cleanName(String raw) {
        String clean = raw == null ? "" : raw.strip();
        if (clean.isBlank()) {
            return "PNJ de secours";
        }
        // Names longer than 48 characters are cut to their first 48.
        return clean.length() <= 48 ? clean : clean.substring(0, 48);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static final class RegistryData {
        private Map<String, ServiceData> services = new LinkedHashMap<>();

        /**
         * Rebuilds the map sorted by raw key (null last), cleaning each key. Blank keys, null
         * records and later entries whose key cleans to one already kept are dropped. For example,
         * 'Fire Station' sorts before 'fire_station', so its record is the one kept.
         */
        private void normalize() {
            Map<String, ServiceData> next = new LinkedHashMap<>();
            if (services != null) {
                List<Map.Entry<String, ServiceData>> entries = new ArrayList<>(services.entrySet());
                entries.sort(Map.Entry.comparingByKey(Comparator.nullsLast(String::compareTo)));
                for (Map.Entry<String, ServiceData> entry : entries) {
                    String key = cleanKey(entry.getKey());
                    ServiceData value = entry.getValue();
                    if (!key.isBlank() && value != null && !next.containsKey(key)) {
                        value.normalize();
                        next.put(key, value);
                    }
                }
            }
            services = next;
        }
    }

    private static final class ServiceData {
        private int npcId;
        private boolean enabled = true;
        private int radius = 24;
        private int delaySeconds = 120;
        private String visibilityMode = RescueVisibilityMode.AUTOMATIC;

        private void normalize() {
            // Negative ids become 0, which resolve treats as no stored NPC.
            npcId = Math.max(0, npcId);
            radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
            delaySeconds = clamp(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
            visibilityMode = RescueVisibilityMode.normalize(visibilityMode);
        }
    }
}
