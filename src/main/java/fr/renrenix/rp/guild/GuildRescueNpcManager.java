/*
 * Runs the guild rescue NPC, which enrolls eligible Civil characters as Adventurers when no
 * qualifying human welcomer stands near it. Configuration calls such as placement, the setters and
 * the forced modes update RenrenixConfig or the runtime override, then call tick. tick resolves
 * the single canonical NPC, asks GuildRescueAvailabilityPolicy for a decision, applies visibility
 * and prunes stale sessions. A player's path is interact, which opens a session and sends the
 * screen packet, then submitChoice, which rechecks everything and admits through
 * GuildAdmissionService, or cancelSession. State is shared through static maps: sessions keyed by
 * player UUID, plus a per-server absence start time and visibility override held weakly by server
 * instance.
 */
package fr.renrenix.rp.guild;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Façade serveur unique du service d'accueil des aventuriers.
 *
 * <p>Une personne incarnant un métier d'accueil à proximité du PNJ de secours
 * a la priorité : le PNJ ne prend le relais qu'en son absence.</p>
 */
public final class GuildRescueNpcManager {
    /**
     * Role tag that marks rescue NPCs in NpcManager. resolve and createOrMove select on it, and
     * repairSingleton turns every other NPC still carrying it into a decor.
     */
    public static final String ROLE = "pnjguildsecours";
    /**
     * Service key carried by the canonical NPC. Both createOrMove and resolve look it up first
     * through findByServiceKey.
     */
    public static final String SERVICE_KEY = "guild_rescue";
    /**
     * Also written by repairSingleton over the older "Intendant de secours" name and important
     * name.
     */
    public static final String DEFAULT_NAME = "Réceptionneur de la Guilde d’Renrenix";

    /**
     * Block distance passed to NpcManager.isNear when opening and when submitting. It is separate
     * from the configurable welcomer radius.
     */
    private static final int MAX_INTERACTION_DISTANCE = 8;
    /**
     * 5 × 60 × 1000 = 300000 ms. tick drops a session once now minus openedAtMillis reaches this
     * value.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 5L * 60L * 1000L;
    /**
     * Kept as a constant because sendEligibilityError matches this exact string to decide whether
     * to throttle it.
     */
    private static final String ALREADY_ADVENTURER_ERROR = "vous êtes déjà intégré comme Aventurier.";

    /** Une seule inscription en cours par joueur. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Per-UUID cooldown for the "already adventurer" notice, fed System.nanoTime values.
     */
    private static final GuildRescueNoticeCooldown ALREADY_ADVENTURER_NOTICES = new GuildRescueNoticeCooldown();

    /**
     * État du réveil, indexé par instance de serveur et donc jamais partagé
     * entre plusieurs serveurs embarqués dans la même JVM.
     */
    private static final Map<MinecraftServer, Long> HUMAN_ABSENT_SINCE = new WeakHashMap<>();
    /**
     * Runtime-only mode per server, either "force_visible" or "force_hidden". With no entry,
     * effectiveVisibilityMode yields "automatic". Every config setter removes the entry.
     */
    private static final Map<MinecraftServer, String> VISIBILITY_OVERRIDES = new WeakHashMap<>();

    private GuildRescueNpcManager() {}

    // --- Configuration -----------------------------------------------------

    public static NpcManager.Npc createOrMove(class_3218 world, class_243 position) {
        // Places the NPC under the default name.
        return createOrMove(world, position, DEFAULT_NAME);
    }

    /**
     * Returns null on null input or on any failed step; otherwise returns the NPC as stored after
     * the first tick. An existing NPC's id is reused, and 0 is passed to staging when none exists.
     */
    public static NpcManager.Npc createOrMove(class_3218 world, class_243 position, String requestedName) {
        if (world == null || position == null) return null;
        MinecraftServer server = world.method_8503();
        NpcManager.Npc existing = NpcManager.findByServiceKey(server, SERVICE_KEY);
        if (existing == null) {
            // Fallback when no NPC holds the service key: the lowest id with ROLE wins, so with
            // ids 7 and 3 it takes 3.
            existing = NpcManager.list(server).stream()
                    .filter(npc -> ROLE.equals(npc.role))
                    .min(Comparator.comparingInt(npc -> npc.id)).orElse(null);
        }

        // Placement en trois temps : préparation inactive, sauvegarde de la
        // configuration, puis validation du PNJ.
        NpcManager.ManagedNpcMutation npcMutation = NpcManager.stageInactiveManagedNpc(
                world, position, existing == null ? 0 : existing.id, ROLE,
                "secours_guilde", requestedName, SERVICE_KEY);
        // Staging failed before anything was saved, so there is nothing to undo.
        if (!npcMutation.success()) return null;

        RenrenixConfig config = RenrenixConfig.get(server);
        // The previous values are captured so that both failure paths below can restore the
        // in-memory config.
        int previousNpcId = config.guildRescueNpc.npcId;
        boolean previousEnabled = config.guildRescueNpc.enabled;
        String previousVisibilityMode = config.guildRescueNpc.visibilityMode;
        config.guildRescueNpc.npcId = npcMutation.npcId();
        config.guildRescueNpc.enabled = true;
        config.guildRescueNpc.visibilityMode = "automatic";
        // If the save fails, memory is restored and the staged NPC rolled back, leaving both the
        // saved config and the NPC list as they were.
        if (!RenrenixConfig.saveCurrentSafely(server)) {
            restoreConfig(config, previousNpcId, previousEnabled, previousVisibilityMode);
            NpcManager.rollbackManagedNpc(npcMutation);
            return null;
        }
        // If the commit fails after a successful save, the old values are put back and saved
        // again. The staged NPC is rolled back only when that second save succeeds.
        if (!NpcManager.commitManagedNpc(npcMutation)) {
            restoreConfig(config, previousNpcId, previousEnabled, previousVisibilityMode);
            if (RenrenixConfig.saveCurrentSafely(server)) {
                NpcManager.rollbackManagedNpc(npcMutation);
            }
            return null;
        }
        int canonicalId = npcMutation.npcId();
        // The NPC is read again by its committed id; if it is missing, placement returns null.
        existing = NpcManager.get(server, canonicalId);
        if (existing == null) return null;

        // Duplicates are demoted, the runtime override is cleared so the new placement starts in
        // automatic mode, and tick applies visibility at once. The NPC is read again afterwards so
        // the caller sees any change to its active flag.
        repairSingleton(server, existing);
        VISIBILITY_OVERRIDES.remove(server);
        tick(server);
        return NpcManager.get(server, canonicalId);
    }

    /** Restaure la configuration précédente après un échec du placement. */
    private static void restoreConfig(RenrenixConfig config, int npcId, boolean enabled, String visibilityMode) {
        // Only memory is changed here; each caller decides whether to save.
        config.guildRescueNpc.npcId = npcId;
        config.guildRescueNpc.enabled = enabled;
        config.guildRescueNpc.visibilityMode = visibilityMode;
    }

    /**
     * Conserve un seul PNJ de secours ; les doublons redeviennent des décors
     * inactifs.
     */
    private static void repairSingleton(MinecraftServer server, NpcManager.Npc canonical) {
        // The canonical NPC's legacy name, service key and job are normalised first. The list is
        // copied before the loop because the setters inside it modify NPC entries.
        int canonicalId = canonical.id;
        if ("Intendant de secours".equals(canonical.name)) NpcManager.rename(server, canonicalId, DEFAULT_NAME);
        if ("Intendant de secours".equals(canonical.importantName)) NpcManager.setImportantName(server, canonicalId, DEFAULT_NAME);
        if (!SERVICE_KEY.equals(canonical.serviceKey)) NpcManager.setServiceKey(server, canonicalId, SERVICE_KEY);
        if (!"secours_guilde".equals(canonical.job)) NpcManager.setJob(server, canonicalId, "secours_guilde");
        for (NpcManager.Npc duplicate : List.copyOf(NpcManager.list(server))) {
            if (duplicate.id != canonicalId && ROLE.equals(duplicate.role)) {
                NpcManager.setServiceKey(server, duplicate.id, "");
                NpcManager.setRole(server, duplicate.id, "decor");
                NpcManager.setJob(server, duplicate.id, "decor");
                NpcManager.setActive(server, duplicate.id, false);
            }
        }
    }

    /**
     * Picks the canonical NPC in this order: the holder of the service key whose role is still
     * ROLE, then the configured npcId if its role matches, then the lowest-id ROLE NPC. The chosen
     * NPC receives the service key, the config is saved if its id differs, and duplicates are
     * demoted. Nearly every public entry calls this, so each call can write NPC data and config.
     */
    public static NpcManager.Npc resolve(MinecraftServer server) {
        RenrenixConfig.GuildRescueNpcSettings settings = settings(server);
        NpcManager.Npc npc = NpcManager.findByServiceKey(server, SERVICE_KEY);
        // A service-key holder whose role has changed is ignored rather than trusted.
        if (npc != null && !ROLE.equals(npc.role)) npc = null;
        if (npc == null && settings.npcId > 0) {
            NpcManager.Npc configured = NpcManager.get(server, settings.npcId);
            if (configured != null && ROLE.equals(configured.role)) {
                NpcManager.setServiceKey(server, configured.id, SERVICE_KEY);
                npc = configured;
            }
        }
        if (npc == null) {
            npc = NpcManager.list(server).stream()
                    .filter(candidate -> ROLE.equals(candidate.role))
                    .min(Comparator.comparingInt(candidate -> candidate.id)).orElse(null);
            if (npc != null) NpcManager.setServiceKey(server, npc.id, SERVICE_KEY);
        }
        // The config is saved only when the stored id actually changes.
        if (npc != null && settings.npcId != npc.id) {
            settings.npcId = npc.id;
            RenrenixConfig.saveCurrent(server);
        }
        if (npc != null) {
            repairSingleton(server, npc);
            // Read again so the caller sees the name, key and job that repairSingleton may have
            // rewritten.
            npc = NpcManager.get(server, npc.id);
        }
        return npc;
    }

    /**
     * Looser than isRescueNpc: matching either the role or the service key is enough, and no
     * resolution or repair happens.
     */
    public static boolean isManagedNpc(MinecraftServer server, int npcId) {
        NpcManager.Npc npc = NpcManager.get(server, npcId);
        if (npc == null) return false;
        return ROLE.equals(npc.role) || SERVICE_KEY.equals(npc.serviceKey);
    }

    public static boolean isRescueNpc(MinecraftServer server, NpcManager.Npc npc) {
        // Strict check: the NPC must carry ROLE and be exactly the resolved canonical NPC holding
        // the service key. The resolve call can repair NPCs as a side effect.
        if (npc == null || !ROLE.equals(npc.role)) return false;
        NpcManager.Npc canonical = resolve(server);
        return canonical != null && canonical.id == npc.id && SERVICE_KEY.equals(canonical.serviceKey);
    }

    // --- Session d'inscription --------------------------------------------

    public static void interact(class_3222 player, NpcManager.Npc npc) {
        // Checks run in a fixed order: canonical NPC, distance, eligibility, then session state.
        // The first failing check sends its message and stops.
        MinecraftServer server = player.method_5682();
        if (!isRescueNpc(server, npc)) {
            player.method_7353(RpText.error("Ce service de secours n'est pas disponible."), false);
            return;
        }
        if (!withinRadius(player, npc, MAX_INTERACTION_DISTANCE)) {
            player.method_7353(RpText.error("Rapprochez-vous de l'accueil des aventuriers."), false);
            return;
        }

        String eligibilityError = eligibilityError(player);
        if (!eligibilityError.isBlank()) {
            sendEligibilityError(player, eligibilityError);
            return;
        }

        // A session for the same NPC is reused and the screen reopened, keeping its original
        // timestamp, so reopening never extends the five-minute limit.
        Session existing = SESSIONS.get(player.method_5667());
        if (existing == null) {
            // Only a new session is gated by the policy; a player already in a session can reopen
            // the screen even while the service refuses newcomers.
            GuildRescueAvailabilityPolicy.Decision decision =
                    currentDecision(server, npc, System.currentTimeMillis());
            if (!decision.acceptsNewSessions()) {
                player.method_7353(RpText.info(humanWelcomerPresent(server, npc)
                        ? "Un responsable d'accueil est présent : adressez-vous à lui."
                        : "L'accueil des aventuriers est momentanément indisponible."), false);
                return;
            }
            SESSIONS.put(player.method_5667(), new Session(player.method_5667(), npc.id, System.currentTimeMillis()));
        } else if (existing.npcId() != npc.id) {
            SESSIONS.remove(player.method_5667());
            player.method_7353(RpText.error("Votre ancienne session de secours a expiré."), false);
            return;
        }

        // If the screen cannot be sent, the session is discarded and visibility re-evaluated,
        // because the session count feeds the policy decision.
        if (!RenrenixPackets.openGuildRescue(player, npc, settings(server).delaySeconds)) {
            SESSIONS.remove(player.method_5667());
            refreshVisibility(server, npc);
        }
    }

    public static boolean submitChoice(class_3222 player, int npcId, String requestedJob) {
        // Rechecks NPC identity, distance, eligibility and the job offer before admission. A
        // missing or mismatched session is recreated when the policy accepts new sessions, so a
        // choice can succeed without a prior interact.
        MinecraftServer server = player.method_5682();
        NpcManager.Npc npc = resolve(server);
        // The client-supplied npcId must equal the canonical id; otherwise the session is dropped.
        if (npc == null || npc.id != npcId || !isRescueNpc(server, npc)) {
            SESSIONS.remove(player.method_5667());
            player.method_7353(RpText.error("L'accueil des aventuriers n'est plus accessible."), false);
            return false;
        }

        if (!withinRadius(player, npc, MAX_INTERACTION_DISTANCE)) {
            SESSIONS.remove(player.method_5667());
            player.method_7353(RpText.error("Rapprochez-vous de l'accueil des aventuriers."), false);
            return false;
        }

        String eligibilityError = eligibilityError(player);
        if (!eligibilityError.isBlank()) {
            SESSIONS.remove(player.method_5667());
            sendEligibilityError(player, eligibilityError);
            return false;
        }

        // An unoffered job is refused but the session is kept, so the player can choose again.
        if (!GuildRescueJobs.isEnabled(server, requestedJob)) {
            player.method_7353(RpText.error("Ce métier n'est pas proposé par le service de secours."), false);
            return false;
        }

        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.npcId() != npcId) {
            GuildRescueAvailabilityPolicy.Decision decision =
                    currentDecision(server, npc, System.currentTimeMillis());
            if (!decision.acceptsNewSessions()) {
                SESSIONS.remove(player.method_5667());
                player.method_7353(RpText.info(humanWelcomerPresent(server, npc)
                        ? "Un responsable d'accueil RP est présent : adressez-vous à lui."
                        : "L'accueil des aventuriers est momentanément indisponible."), false);
                return false;
            }
            session = new Session(player.method_5667(), npc.id, System.currentTimeMillis());
            SESSIONS.put(player.method_5667(), session);
        }

        // The job is normalised once and used for both admission and the audit line.
        String job = JobType.normalize(requestedJob);
        boolean completed = complete(player, job);
        // The session is removed only on success. After a failed admission it stays open for a
        // retry until it times out.
        if (completed) {
            SESSIONS.remove(player.method_5667());
            StaffAuditLogger.log(server, "GUILDE", player.method_5477().getString(),
                    "Session secours finalisee via PNJ #" + npc.id + " pour " + job);
            refreshVisibility(server, npc);
        }
        return completed;
    }

    public static void cancelSession(class_3222 player, int npcId) {
        // Ignored when there is no session or it belongs to another NPC id; otherwise the slot is
        // freed and visibility re-evaluated.
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.npcId() != npcId) return;
        SESSIONS.remove(player.method_5667());
        NpcManager.Npc npc = resolve(player.method_5682());
        if (npc != null) refreshVisibility(player.method_5682(), npc);
    }

    public static void refreshJobOffers(MinecraftServer server) {
        // Each session whose player is online and bound to the current NPC gets the screen resent
        // with the current delay. Session timestamps are left unchanged.
        NpcManager.Npc npc = resolve(server);
        if (npc == null) return;
        for (Session session : List.copyOf(SESSIONS.values())) {
            class_3222 player = server.method_3760().method_14602(session.playerUuid());
            if (player == null || session.npcId() != npc.id) continue;
            RenrenixPackets.openGuildRescue(player, npc, settings(server).delaySeconds);
        }
    }

    // --- Cycle de visibilité ----------------------------------------------

    public static void tick(MinecraftServer server) {
        // Without a resolvable NPC, the absence timer is dropped and every session is cancelled.
        NpcManager.Npc npc = resolve(server);
        if (npc == null) {
            HUMAN_ABSENT_SINCE.remove(server);
            cancelAll(server, "Le PNJ de secours n'est plus configuré.");
            return;
        }

        long now = System.currentTimeMillis();
        // The first decision can close the service and cancel sessions before the per-session
        // pruning below.
        GuildRescueAvailabilityPolicy.Decision decision = currentDecision(server, npc, now);
        if (decision.cancelSessions()) {
            cancelAll(server, "Le service de secours a été fermé.");
        }
        applyVisibility(server, npc, decision.visible());

        // Iterates over a copy because entries are removed inside the loop.
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            class_3222 player = server.method_3760().method_14602(session.playerUuid());
            // A session whose player is offline is removed without any message.
            if (player == null) {
                SESSIONS.remove(session.playerUuid());
                continue;
            }
            if (session.npcId() != npc.id) {
                cancel(player, "Inscription annulée : le PNJ de secours a changé.");
                continue;
            }
            String eligibilityError = eligibilityError(player);
            if (!eligibilityError.isBlank()) {
                cancel(player, "Inscription annulée : " + eligibilityError);
                continue;
            }
            // Example: a session opened at 1000000 ms expires on the first tick at or after
            // 1300000 ms.
            if (now - session.openedAtMillis() >= SESSION_TIMEOUT_MILLIS) {
                SESSIONS.remove(session.playerUuid());
                player.method_7353(RpText.info("Votre session de choix a expiré. Rouvrez le PNJ de secours."), false);
            }
        }

        // Decided again because pruning changed the session count passed to the policy, which can
        // change visibility.
        GuildRescueAvailabilityPolicy.Decision refreshed = currentDecision(server, npc, now);
        applyVisibility(server, npc, refreshed.visible());
    }

    public static void forget(class_3222 player) {
        // Removes only this player's session and notice cooldown entry.
        SESSIONS.remove(player.method_5667());
        ALREADY_ADVENTURER_NOTICES.forget(player.method_5667());
    }

    public static void clearRuntime() {
        // Empties all runtime state for every server at once; saved configuration is untouched.
        SESSIONS.clear();
        ALREADY_ADVENTURER_NOTICES.clear();
        HUMAN_ABSENT_SINCE.clear();
        VISIBILITY_OVERRIDES.clear();
    }

    public static int activeSessionCount() {
        return SESSIONS.size();
    }

    public static void setRadius(MinecraftServer server, int radius) {
        // Clamped to 2..256, so 0 becomes 2 and 500 becomes 256. The override is then cleared, the
        // config saved and tick run.
        settings(server).radius = Math.max(2, Math.min(256, radius));
        VISIBILITY_OVERRIDES.remove(server);
        RenrenixConfig.saveCurrent(server);
        tick(server);
    }

    public static void setDelaySeconds(MinecraftServer server, int delaySeconds) {
        // Clamped to 1..3600 seconds, so 0 becomes 1 and 7200 becomes 3600.
        settings(server).delaySeconds = Math.max(1, Math.min(3600, delaySeconds));
        VISIBILITY_OVERRIDES.remove(server);
        RenrenixConfig.saveCurrent(server);
        tick(server);
    }

    public static void setEnabled(MinecraftServer server, boolean enabled) {
        // Also resets the stored mode to automatic and clears the runtime override.
        RenrenixConfig.GuildRescueNpcSettings settings = settings(server);
        settings.enabled = enabled;
        settings.visibilityMode = "automatic";
        VISIBILITY_OVERRIDES.remove(server);
        RenrenixConfig.saveCurrent(server);
        tick(server);
    }

    /** État runtime uniquement : ces commandes ne réécrivent pas le fichier. */
    public static void forceVisible(MinecraftServer server) {
        // Lasts until a setter, automatic, createOrMove or clearRuntime removes it.
        VISIBILITY_OVERRIDES.put(server, "force_visible");
        tick(server);
    }

    public static boolean automatic(MinecraftServer server) {
        // Saves "automatic" with the safe save. On failure the previous stored mode is restored,
        // the override is left in place, and false is returned.
        RenrenixConfig.GuildRescueNpcSettings settings = settings(server);
        String previous = settings.visibilityMode;
        settings.visibilityMode = "automatic";
        if (!RenrenixConfig.saveCurrentSafely(server)) {
            settings.visibilityMode = previous;
            return false;
        }
        VISIBILITY_OVERRIDES.remove(server);
        tick(server);
        return true;
    }

    public static void forceHidden(MinecraftServer server) {
        // Lasts until a setter, automatic, createOrMove or clearRuntime removes it.
        VISIBILITY_OVERRIDES.put(server, "force_hidden");
        tick(server);
    }

    public static StatusSnapshot status(MinecraftServer server) {
        // With no NPC, the decision is all false, the id is 0, the world is empty and the
        // coordinates are zero. Otherwise currentDecision also updates the absence timestamp as a
        // side effect.
        NpcManager.Npc npc = resolve(server);
        RenrenixConfig.GuildRescueNpcSettings settings = settings(server);
        long now = System.currentTimeMillis();
        GuildRescueAvailabilityPolicy.Decision decision = npc == null
                ? new GuildRescueAvailabilityPolicy.Decision(false, false, false)
                : currentDecision(server, npc, now);
        List<HumanWelcomer> humans = npc == null ? List.of() : humanWelcomers(server, npc);
        boolean human = !humans.isEmpty();
        Long absentSince = HUMAN_ABSENT_SINCE.get(server);
        // Whole seconds of absence, truncated: absent since now minus 12500 ms gives 12. The
        // result is 0 when a human is present or no absence is recorded.
        long absenceSeconds = human || absentSince == null
                ? 0L
                : Math.max(0L, (now - absentSince) / 1000L);
        String runtimeMode = effectiveVisibilityMode(server, settings);
        return new StatusSnapshot(
                npc == null ? 0 : npc.id,
                npc != null, npc != null && npc.isActive(), settings.enabled, runtimeMode,
                settings.radius, settings.delaySeconds, human, SESSIONS.size(),
                secondsUntilAppearance(server, settings, human, now, runtimeMode),
                decision.acceptsNewSessions(), npc == null ? "" : npc.world,
                npc == null ? 0.0 : npc.x, npc == null ? 0.0 : npc.y,
                npc == null ? 0.0 : npc.z,
                absenceSeconds, humans);
    }

    // --- Finalisation serveur ---------------------------------------------

    private static boolean complete(class_3222 player, String job) {
        // GuildAdmissionService performs the admission. Each failure status maps to one message,
        // and the switch lists every status, SUCCESS included.
        GuildAdmissionService.Result result = GuildAdmissionService.admit(player, job);
        if (!result.success()) {
            String message = switch (result.status()) {
                case CHARACTER_REQUIRED -> "Votre personnage n'est pas prêt pour cette inscription.";
                case CIVIL_REQUIRED -> "Seuls les personnages Civils peuvent être intégrés comme Aventuriers.";
                case ALREADY_INTEGRATED -> "Vous êtes déjà intégré comme Aventurier.";
                case INVALID_JOB -> "Le métier choisi n'est plus valide.";
                case SAVE_FAILED -> "L'inscription n'a pas pu être sauvegardée. Réessayez plus tard.";
                case SUCCESS -> "";
            };
            player.method_7353(RpText.error(message), false);
            return false;
        }
        player.method_7353(RpText.success("Bienvenue parmi les Aventuriers. Métier : "
                + JobType.visibleName(result.assignedJob()) + ", rang " + result.guildRank() + "."),
                false);
        StaffAuditLogger.log(player.method_5682(), "GUILDE", player.method_5477().getString(),
                "Admission secours reussie: " + result.previousJob() + " -> " + result.assignedJob()
                        + ", rang " + result.guildRank());
        return true;
    }

    private static void cancel(class_3222 player, String reason) {
        // Removes the session and reports the reason as an error.
        SESSIONS.remove(player.method_5667());
        player.method_7353(RpText.error(reason), false);
    }

    private static void cancelAll(MinecraftServer server, String reason) {
        // Online holders are notified first, then every entry is cleared, including sessions of
        // offline players.
        for (UUID playerUuid : List.copyOf(SESSIONS.keySet())) {
            class_3222 player = server.method_3760().method_14602(playerUuid);
            if (player != null) player.method_7353(RpText.error(reason), false);
        }
        SESSIONS.clear();
    }

    // --- Cohérence avec les règles métier ---------------------------------

    private static GuildRescueAvailabilityPolicy.Decision currentDecision(
            MinecraftServer server, NpcManager.Npc npc, long now) {
        // The service counts as enabled only when NPCs, the guild card item and the rescue
        // settings are all enabled. When it is disabled or forced hidden, the absence timer is
        // cleared so it restarts from zero later, and human presence is passed as false.
        RenrenixConfig config = RenrenixConfig.get(server);
        RenrenixConfig.GuildRescueNpcSettings settings = config.guildRescueNpc;
        String visibilityMode = effectiveVisibilityMode(server, settings);
        boolean enabled = config.npcsEnabled && config.guildCardItemEnabled && settings.enabled;
        if (!enabled || "force_hidden".equals(visibilityMode)) {
            HUMAN_ABSENT_SINCE.remove(server);
            return GuildRescueAvailabilityPolicy.decide(
                    enabled, visibilityMode, false, SESSIONS.size(), false);
        }

        boolean humanPresent = humanWelcomerPresent(server, npc);
        Long previousAbsentSince = HUMAN_ABSENT_SINCE.get(server);
        // -1 stands for no recorded absence in both directions: it is passed when the map has no
        // entry, and a returned -1 removes the entry.
        long absentSince = GuildRescueAvailabilityPolicy.continuousAbsenceStartedAt(
                previousAbsentSince == null ? -1L : previousAbsentSince, humanPresent, now);
        if (absentSince == -1L) {
            HUMAN_ABSENT_SINCE.remove(server);
        } else {
            HUMAN_ABSENT_SINCE.put(server, absentSince);
        }
        // Example: with a 30-second delay, absence since 10000 and now 40000, the elapsed 30000 ms
        // reaches 30000, so the delay has elapsed.
        boolean absenceDelayElapsed = !humanPresent && absentSince != -1L
                && now - absentSince >= settings.delaySeconds * 1000L;
        return GuildRescueAvailabilityPolicy.decide(
                enabled, visibilityMode, humanPresent, SESSIONS.size(), absenceDelayElapsed);
    }

    private static long secondsUntilAppearance(
            MinecraftServer server, RenrenixConfig.GuildRescueNpcSettings settings,
            boolean humanPresent, long now, String visibilityMode) {
        // -1 means no timed appearance applies (service off, forced hidden, or a human present); 0
        // means forced visible. A full delay is returned when no absence is recorded yet.
        // Otherwise it rounds up, so 1500 ms remaining gives 2, and anything at or below 0 gives
        // 0.
        RenrenixConfig config = RenrenixConfig.get(server);
        if (!config.npcsEnabled || !config.guildCardItemEnabled || !settings.enabled
                || "force_hidden".equals(visibilityMode)) {
            return -1L;
        }
        if ("force_visible".equals(visibilityMode)) {
            return 0L;
        }
        if (humanPresent) return -1L;
        Long absentSince = HUMAN_ABSENT_SINCE.get(server);
        if (absentSince == null) return settings.delaySeconds;
        long remainingMillis = settings.delaySeconds * 1000L - Math.max(0L, now - absentSince);
        return Math.max(0L, (remainingMillis + 999L) / 1000L);
    }

    private static void refreshVisibility(MinecraftServer server, NpcManager.Npc npc) {
        // Same close-then-apply sequence as the start of tick, without session pruning.
        GuildRescueAvailabilityPolicy.Decision decision =
                currentDecision(server, npc, System.currentTimeMillis());
        if (decision.cancelSessions()) {
            cancelAll(server, "Le service de secours a été fermé.");
        }
        applyVisibility(server, npc, decision.visible());
    }

    private static boolean humanWelcomerPresent(MinecraftServer server, NpcManager.Npc npc) {
        return !humanWelcomers(server, npc).isEmpty();
    }

    private static List<HumanWelcomer> humanWelcomers(MinecraftServer server, NpcManager.Npc npc) {
        // The live position is used when available, falling back to the stored coordinates. A
        // player is skipped if any of the server-side player checks in the first filter matches or
        // the player is vanished, then if the profile lacks first join, a guild card or a
        // welcoming job, then if the player is in a different world.
        int radius = settings(server).radius;
        class_243 position = NpcManager.livePosition(server, npc);
        if (position == null) position = new class_243(npc.x, npc.y, npc.z);
        List<HumanWelcomer> result = new ArrayList<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (server.method_3760().method_14569(player.method_7334())
                    || player.method_5687(2)
                    || player.method_7337() || player.method_7325()
                    || VanishManager.isVanished(player)) continue;
            RpProfile profile = RpDataManager.get(player);
            if (!profile.isFirstJoinCompleted() || !profile.hasGuildCard()
                    || !JobType.canWelcomeAdventurer(profile.getJob())) continue;
            if (!player.method_37908().method_27983().method_29177().toString().equals(npc.world)) continue;
            // Squared distances are compared, avoiding a square root; a radius of 16 gives a limit
            // of 256.0.
            if (player.method_5707(position) <= (double) radius * radius) {
                result.add(new HumanWelcomer(profile.getDisplayName(player.method_5477().getString()),
                        profile.getJob(), JobType.visibleName(profile.getJob())));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Seul le mode runtime compte ; le mode enregistré dans la configuration
     * est ignoré et l'absence de forçage vaut automatique.
     */
    private static String effectiveVisibilityMode(
            MinecraftServer server, RenrenixConfig.GuildRescueNpcSettings settings) {
        return VISIBILITY_OVERRIDES.getOrDefault(server, "automatic");
    }

    private static String eligibilityError(class_3222 player) {
        // An empty string means eligible. Checks run in order: service flags, character creation,
        // existing guild card, then Civil status.
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.npcsEnabled || !config.guildCardItemEnabled) {
            return "Le service Aventurier est désactivé.";
        }
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) return "terminez d'abord la création de votre personnage.";
        if (profile.hasGuildCard()) return ALREADY_ADVENTURER_ERROR;
        // Both the profile job and JobSkillManager's current job must be Civil.
        boolean civil = JobType.CIVIL.id().equals(profile.getJob())
                && JobType.CIVIL.id().equals(JobSkillManager.currentJob(profile));
        return civil ? "" : "ce service est réservé aux personnages Civils.";
    }

    /**
     * Le refus d'intégration est un état normal. Il est donc restitué clairement,
     * mais son message n'est répété qu'après un délai de latence.
     */
    private static void sendEligibilityError(class_3222 player, String message) {
        // Only the already-adventurer message is throttled; every other message is always sent.
        if (!ALREADY_ADVENTURER_ERROR.equals(message)
                || ALREADY_ADVENTURER_NOTICES.shouldSend(player.method_5667(), System.nanoTime())) {
            player.method_7353(RpText.error(message), false);
        }
    }

    private static boolean withinRadius(class_3222 player, NpcManager.Npc npc, int radius) {
        return player != null && npc != null && NpcManager.isNear(player, npc, radius);
    }

    private static void applyVisibility(MinecraftServer server, NpcManager.Npc npc, boolean visible) {
        // The active flag is written only when it differs. While visible, the entity is rebuilt if
        // its chunk is loaded but the entity is not.
        if (npc.isActive() != visible) NpcManager.setActive(server, npc.id, visible);

        NpcManager.Npc current = NpcManager.get(server, npc.id);
        if (visible && current != null && current.isActive()) {
            NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(server, current);
            if (runtime.chunkLoaded() && !runtime.entityLoaded()) {
                NpcManager.rebuild(server, current.id);
            }
        }
    }

    private static RenrenixConfig.GuildRescueNpcSettings settings(MinecraftServer server) {
        return RenrenixConfig.get(server).guildRescueNpc;
    }

    /**
     * openedAtMillis comes from System.currentTimeMillis and is compared against
     * SESSION_TIMEOUT_MILLIS in tick.
     */
    private record Session(UUID playerUuid, int npcId, long openedAtMillis) {}

    /**
     * Holds the profile display name, the raw job id and its visible label.
     */
    public record HumanWelcomer(String name, String jobId, String roleLabel) {}

    /**
     * secondsUntilAppearance follows the -1 and 0 conventions of the private helper.
     * humanAbsenceSeconds is 0 when a human is present or no absence is recorded.
     */
    public record StatusSnapshot(int npcId, boolean configured, boolean visible, boolean enabled,
                                 String mode, int radius, int delaySeconds, boolean humanWelcomerPresent,
                                 int activeSessions, long secondsUntilAppearance,
                                 boolean acceptsNewSessions, String world, double x, double y, double z,
                                 long humanAbsenceSeconds, List<HumanWelcomer> humanWelcomers) {}
}
