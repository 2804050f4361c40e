/*
 * Keeps one rescue NPC per tavern in step with the tavern's settings and players:
 * createOrMoveResult stages, links and commits the NPC, while tick, the session calls and
 * setVisibilityMode run refresh, which takes a decision from currentDecision and toggles or
 * rebuilds the NPC. Two static maps hold runtime state shared by all these methods: open dialogue
 * sessions keyed by player UUID, and per-server absence start times keyed by tavern reference. A
 * player must open a session through beginSession before hasActiveSession accepts them; sessions
 * end through finishSession, forget, expiry in tick, or cancellation in refresh.
 */
package fr.renrenix.rp.jobs.tavern;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.jobs.rescue.RescueVisibilityMode;
import fr.renrenix.rp.npc.NpcServiceAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Manages the single rescue NPC dedicated to one tavern. */
public final class TavernRescueNpcManager {
    public static final String ROLE = "auberge";
    public static final String JOB = "secours_taverne";
    public static final String DEFAULT_NAME = "Aubergiste de secours";

    /**
     * One session per player: beginSession overwrites any earlier entry, and the count per tavern
     * feeds visibility through activeSessions.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Weak keys let a stopped server's map be collected; the inner map records when continuous
     * manager absence began for each tavern reference, and currentDecision rewrites it on every
     * call.
     */
    private static final Map<MinecraftServer, Map<String, Long>> ABSENT_SINCE = new WeakHashMap<>();

    private TavernRescueNpcManager() {
    }

    public record Result(boolean success, String message, NpcManager.Npc npc) {
    }

    public record Status(String tavernReference, boolean configured, boolean visible,
            boolean enabled, boolean humanManagerPresent, int activeSessions,
            long secondsUntilAppearance, boolean acceptsNewSessions,
            String visibilityMode) {
    }

    private record Session(UUID playerUuid, String tavernReference, int npcId, long openedAtMillis) {
    }

    /**
     * Wrapper that drops the failure message and returns null on any failure.
     */
    public static NpcManager.Npc createOrMove(class_3218 world, String rawReference, class_243 position) {
        Result result = createOrMoveResult(world, rawReference, position);
        return result.success() ? result.npc() : null;
    }

    /**
     * Stages the inactive rescue NPC, links it to the tavern, then commits it.
     * Each failing step rolls back what was already changed.
     */
    public static synchronized Result createOrMoveResult(class_3218 world, String rawReference,
            class_243 position) {
        if (world == null) return fail("Monde invalide.");
        TavernManager.Tavern tavern = TavernManager.byReference(world.method_8503(), rawReference);
        if (tavern == null || position == null) return fail("Taverne ou position invalide.");
        String key = serviceKey(tavern.reference);
        NpcManager.Npc existing = NpcManager.findByServiceKey(world.method_8503(), key);
        // When no NPC carries the service key, the tavern's stored id is reused only if that NPC
        // still has the rescue role; otherwise 0 is passed as the id to stage.
        if (existing == null && tavern.rescueNpcId > 0) {
            NpcManager.Npc linked = NpcManager.get(world.method_8503(), tavern.rescueNpcId);
            if (linked != null && ROLE.equals(linked.role)) existing = linked;
        }
        NpcManager.ManagedNpcMutation stagedNpc = NpcManager.stageInactiveManagedNpc(
                world, position, existing == null ? 0 : existing.id, ROLE, JOB,
                DEFAULT_NAME, key);
        if (!stagedNpc.success()) return fail("Le registre des PNJ n'a pas pu etre sauvegarde.");

        // The current link is captured before it changes so a failed commit can put the tavern
        // back as it was.
        TavernManager.RescueLinkSnapshot previousLink =
                TavernManager.rescueLinkSnapshot(world.method_8503(), tavern.reference);
        TavernManager.Result updated = TavernManager.setRescueNpcAt(world, tavern.reference,
                stagedNpc.npcId(), position);
        if (!updated.success()) {
            boolean rollbackSucceeded = NpcManager.rollbackManagedNpc(stagedNpc);
            return fail(updated.message()
                    + (rollbackSucceeded ? "" : " Restauration du PNJ a verifier."));
        }
        if (!NpcManager.commitManagedNpc(stagedNpc)) {
            boolean linkRestored = TavernManager.restoreRescueLink(
                    world.method_8503(), tavern.reference, previousLink);
            // If the tavern link could not be restored, the NPC rollback is skipped by the
            // short-circuit, keeping the NPC the tavern still points to, and the message asks for
            // the link to be checked.
            boolean npcRestored = !linkRestored || NpcManager.rollbackManagedNpc(stagedNpc);
            String error = "Finalisation du PNJ annulee."
                    + (linkRestored ? "" : " Le lien de la taverne doit etre verifie.")
                    + (linkRestored && !npcRestored
                    ? " La restauration du PNJ doit etre verifiee." : "");
            return fail(error);
        }
        NpcManager.Npc npc = NpcManager.get(world.method_8503(), stagedNpc.npcId());
        if (npc != null) {
            // Any other NPC sharing this tavern's service key is demoted to decor, and the NPC is
            // re-read because the repair may have changed its fields.
            repairSingleton(world.method_8503(), tavern, npc);
            npc = NpcManager.get(world.method_8503(), stagedNpc.npcId());
        }
        return npc == null ? fail("Le PNJ sauvegarde n'a pas pu etre relu.")
                : ok("PNJ de secours configure pour " + tavern.reference + ".", npc);
    }

    public static boolean isManagedNpc(MinecraftServer server, NpcManager.Npc npc) {
        if (server == null || npc == null || !ROLE.equals(npc.role)) return false;
        TavernManager.Tavern tavern = TavernManager.byNpcId(server, npc.id);
        // Requires both the rescue role and a linked tavern whose service key matches, so a decor
        // NPC or one holding another tavern's key is rejected.
        return tavern != null && serviceKey(tavern.reference).equals(npc.serviceKey);
    }

    public static synchronized Result setVisibilityMode(MinecraftServer server,
            String rawReference, String visibilityMode) {
        TavernManager.Result stored = TavernManager.setRescueVisibilityMode(
                server, rawReference, visibilityMode);
        if (!stored.success() || stored.tavern() == null)
            return fail(stored.message());
        TavernManager.Tavern tavern = stored.tavern();
        // A forced mode has no delay. Returning to automatic always recounts
        // the configured interval from the requested return.
        absences(server).remove(tavern.reference);
        // Because the absence start was just cleared, currentDecision opens a new clock at now:
        // with a 60 s delay in automatic mode, the NPC waits another 60 s even if the manager was
        // already away.
        refresh(server, tavern, System.currentTimeMillis());
        return ok(stored.message(), resolve(server, tavern));
    }

    public static boolean beginSession(class_3222 player, NpcManager.Npc npc) {
        if (player == null || !isManagedNpc(player.method_5682(), npc)) return false;
        if (!NpcServiceAccess.requireIdentity(player)) return false;
        TavernManager.Tavern tavern = TavernManager.byNpcId(player.method_5682(), npc.id);
        long now = System.currentTimeMillis();
        TavernRescueAvailabilityPolicy.Decision decision =
                currentDecision(player.method_5682(), tavern, now);
        // New sessions need the policy to accept them and the player to be inside the tavern's
        // service radius; identity is checked first through NpcServiceAccess.
        if (!decision.acceptsNewSessions() || !tavern.withinServiceRadius(player))
            return false;
        SESSIONS.put(player.method_5667(),
                new Session(player.method_5667(), tavern.reference, npc.id, now));
        // Refreshing at once lets the new session count toward visibility, so the NPC stays shown
        // for this dialogue even if a manager then arrives.
        refresh(player.method_5682(), tavern, now);
        return true;
    }

    public static boolean hasActiveSession(class_3222 player, String rawReference) {
        if (player == null || player.method_5682() == null) return false;
        if (!NpcServiceAccess.requireIdentity(player)) {
            SESSIONS.remove(player.method_5667());
            return false;
        }
        TavernManager.Tavern tavern = TavernManager.byReference(player.method_5682(), rawReference);
        Session session = SESSIONS.get(player.method_5667());
        if (tavern == null || session == null) return false;
        long now = System.currentTimeMillis();
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        NpcManager.Npc npc = tavern.rescueNpcId <= 0 ? null
                : NpcManager.get(player.method_5682(), tavern.rescueNpcId);
        // Re-checks the opening conditions on each call, plus the configured timeout and the
        // tavern still linking to the same NPC id; a clock earlier than openedAtMillis also
        // invalidates the session.
        boolean valid = session.playerUuid.equals(player.method_5667())
                && session.tavernReference.equals(tavern.reference)
                && session.npcId == tavern.rescueNpcId
                && now >= session.openedAtMillis
                && now - session.openedAtMillis < sessionTimeoutMillis(player.method_5682())
                && tavern.rescueEnabled
                && !RescueVisibilityMode.forcedHidden(tavern.rescueVisibilityMode)
                && config.npcsEnabled && config.taverns.rescueNpcEnabled
                && npc != null && isManagedNpc(player.method_5682(), npc)
                && tavern.withinServiceRadius(player);
        // The two-argument remove drops only this exact session, leaving any newer one for the
        // same player in place.
        if (!valid) SESSIONS.remove(player.method_5667(), session);
        return valid;
    }

    public static void finishSession(class_3222 player, int npcId) {
        if (player == null) return;
        Session session = SESSIONS.get(player.method_5667());
        // Ignored when the player has no session or it belongs to another NPC, so closing a
        // different dialogue leaves this one open.
        if (session == null || session.npcId != npcId) return;
        SESSIONS.remove(player.method_5667());
        TavernManager.Tavern tavern = TavernManager.byNpcId(player.method_5682(), npcId);
        if (tavern != null) refresh(player.method_5682(), tavern, System.currentTimeMillis());
    }

    public static void forget(class_3222 player) {
        if (player != null) SESSIONS.remove(player.method_5667());
    }

    public static void clearRuntime() {
        SESSIONS.clear();
        ABSENT_SINCE.clear();
    }

    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Every tavern is refreshed first, then sessions are pruned from a copy of the values so
        // removal cannot disturb iteration; a session ends when its player is offline, its tavern
        // is gone, the tavern's NPC id changed, or the timeout passed.
        for (TavernManager.Tavern tavern : TavernManager.all(server))
            refresh(server, tavern, now);
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            class_3222 player = server.method_3760().method_14602(session.playerUuid);
            TavernManager.Tavern tavern = TavernManager.byReference(server, session.tavernReference);
            if (player == null || tavern == null || tavern.rescueNpcId != session.npcId
                    || now - session.openedAtMillis >= sessionTimeoutMillis(server))
                SESSIONS.remove(session.playerUuid);
        }
    }

    public static Status status(MinecraftServer server, String rawReference) {
        TavernManager.Tavern tavern = TavernManager.byReference(server, rawReference);
        if (tavern == null) return null;
        long now = System.currentTimeMillis();
        NpcManager.Npc npc = resolve(server, tavern);
        boolean humanManagerPresent =
                TavernManager.isHumanManagerPresent(server, tavern);
        int sessions = activeSessions(tavern.reference);
        Long absentSince = absences(server).get(tavern.reference);
        long appearanceSeconds;
        // Forced hidden or a present manager gives -1, meaning no scheduled appearance; forced
        // visible gives 0.
        if (RescueVisibilityMode.forcedHidden(tavern.rescueVisibilityMode)
                || humanManagerPresent) {
            appearanceSeconds = -1L;
        } else if (RescueVisibilityMode.forcedVisible(tavern.rescueVisibilityMode)) {
            appearanceSeconds = 0L;
        } else {
            // Remaining time is rounded up to whole seconds: with a 60 s delay and 1500 ms of
            // absence, (60000 - 1500 + 999) / 1000 gives 59. With no clock yet, the full delay is
            // shown.
            appearanceSeconds = absentSince == null ? tavern.delaySeconds
                    : Math.max(0L, (tavern.delaySeconds * 1_000L
                            - Math.max(0L, now - absentSince) + 999L) / 1_000L);
        }
        // absentSince was read before this call, so a first status reports the full delay even
        // though this call starts the clock now.
        TavernRescueAvailabilityPolicy.Decision decision =
                currentDecision(server, tavern, now);
        RenrenixConfig config = RenrenixConfig.get(server);
        return new Status(tavern.reference, npc != null, npc != null && npc.isActive(),
                tavern.rescueEnabled && config.npcsEnabled && config.taverns.rescueNpcEnabled,
                humanManagerPresent, sessions, appearanceSeconds,
                decision.acceptsNewSessions(), tavern.rescueVisibilityMode);
    }

    private static void refresh(MinecraftServer server, TavernManager.Tavern tavern, long now) {
        NpcManager.Npc npc = resolve(server, tavern);
        // Without a resolvable NPC, the absence clock and every session for this tavern are
        // dropped.
        if (npc == null) {
            absences(server).remove(tavern.reference);
            SESSIONS.entrySet().removeIf(entry -> tavern.reference.equals(entry.getValue().tavernReference));
            return;
        }
        TavernRescueAvailabilityPolicy.Decision decision =
                currentDecision(server, tavern, now);
        if (decision.cancelSessions())
            SESSIONS.entrySet().removeIf(entry -> tavern.reference.equals(entry.getValue().tavernReference));
        // Activity changes only on a mismatch; the NPC is then re-read, and a visible active NPC
        // whose chunk is loaded but whose entity is missing is rebuilt.
        if (npc.isActive() != decision.visible())
            NpcManager.setActive(server, npc.id, decision.visible());
        NpcManager.Npc current = NpcManager.get(server, npc.id);
        if (decision.visible() && current != null && current.isActive()) {
            NpcManager.RuntimeStatus runtime =
                    NpcManager.runtimeStatus(server, current);
            if (runtime.chunkLoaded() && !runtime.entityLoaded())
                NpcManager.rebuild(server, current.id);
        }
    }

    private static TavernRescueAvailabilityPolicy.Decision currentDecision(MinecraftServer server,
            TavernManager.Tavern tavern, long now) {
        boolean humanManagerPresent =
                TavernManager.isHumanManagerPresent(server, tavern);
        RenrenixConfig config = RenrenixConfig.get(server);
        // The same three-part enable flag goes to decide below; the clock runs only when it is on
        // and the mode is not forced hidden, otherwise the stored start is erased.
        boolean taverneSecurityEnabled = tavern.rescueEnabled
                && config.npcsEnabled && config.taverns.rescueNpcEnabled;
        boolean absenceClockEnabled = taverneSecurityEnabled
                && !RescueVisibilityMode.forcedHidden(tavern.rescueVisibilityMode);
        Map<String, Long> absences = absences(server);
        long absentSince = absenceClockEnabled
                ? TavernRescueAvailabilityPolicy.continuousAbsenceStartedAt(
                        absences.getOrDefault(tavern.reference,
                                TavernRescueAvailabilityPolicy.NO_ABSENCE),
                        humanManagerPresent, now)
                : TavernRescueAvailabilityPolicy.NO_ABSENCE;
        // Writing back keeps the earliest continuous start, so repeated calls during one absence
        // measure from the first absent call; any manager presence resets it.
        if (absentSince == TavernRescueAvailabilityPolicy.NO_ABSENCE) absences.remove(tavern.reference);
        else absences.put(tavern.reference, absentSince);
        boolean absenceDelayElapsed =
                TavernRescueAvailabilityPolicy.absenceDelayElapsed(
                        absentSince, now, tavern.delaySeconds);
        return TavernRescueAvailabilityPolicy.decide(
                tavern.rescueEnabled && config.npcsEnabled && config.taverns.rescueNpcEnabled,
                tavern.rescueVisibilityMode, humanManagerPresent,
                activeSessions(tavern.reference), absenceDelayElapsed);
    }

    private static NpcManager.Npc resolve(MinecraftServer server, TavernManager.Tavern tavern) {
        if (server == null || tavern == null) return null;
        String key = serviceKey(tavern.reference);
        NpcManager.Npc byId = tavern.rescueNpcId <= 0 ? null : NpcManager.get(server, tavern.rescueNpcId);
        // The stored id wins only if that NPC has this tavern's key and the rescue job; otherwise
        // a key search is used, and a found NPC with a different id is written back as the
        // tavern's link.
        NpcManager.Npc npc = byId != null && key.equals(byId.serviceKey) && JOB.equals(byId.job)
                ? byId : NpcManager.findByServiceKey(server, key);
        if (npc != null && key.equals(npc.serviceKey) && JOB.equals(npc.job)
                && tavern.rescueNpcId != npc.id)
            TavernManager.setRescueNpc(server, tavern.reference, npc.id);
        return npc != null && key.equals(npc.serviceKey) && JOB.equals(npc.job) ? npc : null;
    }

    private static void repairSingleton(MinecraftServer server, TavernManager.Tavern tavern,
            NpcManager.Npc canonical) {
        String key = serviceKey(tavern.reference);
        if (!key.equals(canonical.serviceKey)) NpcManager.setServiceKey(server, canonical.id, key);
        if (!ROLE.equals(canonical.role)) NpcManager.setRole(server, canonical.id, ROLE);
        if (!JOB.equals(canonical.job)) NpcManager.setJob(server, canonical.id, JOB);
        // Iterates a copy so the setters below can change the registry during the loop; every
        // other holder of the key loses it, becomes decor and is deactivated.
        for (NpcManager.Npc candidate : List.copyOf(NpcManager.list(server))) {
            if (candidate.id == canonical.id || !key.equals(candidate.serviceKey)) continue;
            NpcManager.setServiceKey(server, candidate.id, "");
            NpcManager.setRole(server, candidate.id, "decor");
            NpcManager.setJob(server, candidate.id, "decor");
            NpcManager.setActive(server, candidate.id, false);
        }
    }

    private static int activeSessions(String tavernReference) {
        return (int) SESSIONS.values().stream().filter(session ->
                tavernReference.equals(session.tavernReference)).count();
    }

    private static Map<String, Long> absences(MinecraftServer server) {
        return ABSENT_SINCE.computeIfAbsent(server, ignored -> new HashMap<>());
    }

    private static String serviceKey(String reference) {
        return "tavern_rescue:" + reference;
    }

    private static long sessionTimeoutMillis(MinecraftServer server) {
        // Seconds times 1000, so 300 gives 300000 ms; a value of 0 makes every session invalid at
        // once.
        return RenrenixConfig.get(server).taverns.rescueSessionTimeoutSeconds * 1_000L;
    }

    private static Result ok(String message, NpcManager.Npc npc) {
        return new Result(true, message, npc);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }
}
