/*
 * Runs a single rescue blacksmith NPC that stands in at one common forge station while no player
 * holding the "forgeron" job is nearby, and lets players use that station only for recipes
 * explicitly listed as rescue offers. Staff commands edit a RescueData record that is reloaded
 * from a JSON file on each call and saved after every change; if the save fails, the in-memory
 * field is put back. Per-player sessions live only in SESSIONS, and the absence clock lives in
 * ABSENT_SINCE. tick and interact feed currentDecision, which updates the clock and decides
 * whether the NPC is visible and whether new sessions are accepted. Every public method is static
 * synchronized, so the class lock guards both maps.
 */
package fr.renrenix.rp.jobs.forge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.rescue.RescueVisibilityMode;
import fr.renrenix.rp.network.ForgePackets;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Unique Forgeron de secours, driven by a bounded continuous-absence timer and
 * a set of explicitly configured offers.
 */
public final class ForgeRescueNpcManager {
    /**
     * ROLE is written back by repairSingleton; JOB and SERVICE_KEY together are what isManagedNpc
     * and resolve require before treating an NPC as the rescue blacksmith.
     */
    public static final String ROLE = "decor";
    public static final String JOB = "secours_forge";
    public static final String SERVICE_KEY = "forge_rescue";
    public static final String DEFAULT_NAME = "Forgeron de secours";
    /**
     * These bounds are enforced through clamp by the setters and by RescueData.normalize, so
     * out-of-range input is clamped rather than refused: a requested radius of 100 becomes 64 and
     * a radius of 1 becomes 2.
     */
    public static final int MIN_RADIUS = 2;
    public static final int MAX_RADIUS = 64;
    public static final int MIN_DELAY_SECONDS = 1;
    public static final int MAX_DELAY_SECONDS = 3_600;
    public static final int MIN_SESSION_TIMEOUT_SECONDS = 30;
    public static final int MAX_SESSION_TIMEOUT_SECONDS = 3_600;
    /**
     * Caps the stored offer map in setOffer and normalize, and is also the ceiling applied to the
     * count returned by activeSessionCount.
     */
    public static final int MAX_CONFIGURED_OFFERS = 32;

    /**
     * 36 is 6 squared, so the NPC (or the staff member placing it) must be within 6 blocks of the
     * station's block centre, matching the 6-block wording in the failure messages.
     */
    private static final double MAX_NPC_STATION_DISTANCE_SQUARED = 36.0D;
    /**
     * Player-to-station limit checked in interact before a session is opened or reused; also 6
     * blocks, measured to the block centre.
     */
    private static final double MAX_USE_DISTANCE_SQUARED = 36.0D;
    /**
     * Counted per server across all sessions, started or not, by runtimeSessionCount when interact
     * would open a new one.
     */
    private static final int MAX_RUNTIME_SESSIONS = 32;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Runtime-only sessions, never written to the JSON file, with one entry per server and player
     * UUID; only the synchronized static methods touch it.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();
    /**
     * Start time in milliseconds of the current continuous absence of a human blacksmith, per
     * server. Weak keys let an entry go once its server object is no longer referenced. Setters
     * remove the entry so the countdown restarts after any configuration change.
     */
    private static final Map<MinecraftServer, Long> ABSENT_SINCE = new WeakHashMap<>();

    private ForgeRescueNpcManager() {
    }

    /**
     * Command outcome; the fail helper always leaves npc null, while ok carries the NPC as
     * resolved after the change.
     */
    public record Result(boolean success, String message, NpcManager.Npc npc) {
    }

    /**
     * One configured rescue offer, with the policy decision recomputed from the current recipe and
     * station each time offers are listed.
     */
    public record Offer(String recipeId, ForgeRescueOfferType type,
                        ForgeRescueOfferPolicy.Decision decision) {
        /**
         * An offer counts toward hasOffer in currentDecision only when this is true.
         */
        public boolean available() {
            return decision == ForgeRescueOfferPolicy.Decision.ALLOWED;
        }
    }

    /**
     * Snapshot for staff display. secondsUntilAppearance is -1 when the NPC is forced hidden or a
     * human blacksmith is present, 0 when forced visible, and otherwise a countdown rounded up to
     * whole seconds.
     */
    public record Status(boolean configured, boolean enabled, boolean visible, boolean humanBlacksmithPresent,
                         boolean acceptsNewSessions, int activeSessions, long secondsUntilAppearance, int npcId,
                         String stationId, int radius, int delaySeconds, int sessionTimeoutSeconds, List<Offer> offers,
                         String visibilityMode) {
    }

    /**
     * Places or moves the rescue NPC at the staff member's position and binds it to a common
     * station in three steps: stage the NPC inactive, save the registry, then commit the NPC. Each
     * failure step reverses what came before, so the registry and the NPC store are not left
     * pointing at different NPCs.
     */
    public static synchronized Result createOrMove(class_3222 staff, String requestedStationId) {
        if (staff == null || staff.method_5682() == null) {
            return fail("Cette commande doit être utilisée en jeu.");
        }

        MinecraftServer server = staff.method_5682();
        RescueData data = load(server);
        ForgeStationManager.Furnace previousStation = validCommonStation(server, data.stationId);
        // The in-progress check uses the currently linked station, so open or started sessions at
        // the old forge block the move.
        if (activeSessionCount(server, data, previousStation) > 0) {
            return fail("Terminez d'abord les sessions de secours déjà ouvertes.");
        }

        ForgeStationManager.Furnace station = validCommonStation(server, requestedStationId);
        if (station == null) {
            return fail("La station doit exister, être placée et rester une forge commune.");
        }

        class_243 position = staff.method_19538();
        // The staff member, not the NPC, must stand in the station's world within 6 blocks,
        // because the staff position becomes the NPC position.
        if (!sameWorld(staff.method_51469(), station.worldId())
                || squaredDistance(position, station.position()) > MAX_NPC_STATION_DISTANCE_SQUARED) {
            return fail("Placez-vous à moins de 6 blocs de la station de secours.");
        }

        // An existing rescue NPC id is passed so that NPC is moved; 0 asks the NPC store to stage
        // a new one.
        NpcManager.Npc npc = resolve(server, data);
        NpcManager.ManagedNpcMutation npcMutation = NpcManager.stageInactiveManagedNpc(staff.method_51469(), position,
                npc == null ? 0 : npc.id, ROLE, JOB, DEFAULT_NAME, SERVICE_KEY);
        if (!npcMutation.success()) {
            return fail("Le PNJ de secours n'a pas pu être sauvegardé.");
        }
        int previousNpcId = data.npcId;
        String previousStationId = data.stationId;
        data.npcId = npcMutation.npcId();
        data.stationId = station.id();
        // The registry is saved before the NPC is committed; if the save fails, the staged NPC can
        // still be rolled back without touching saved registry state.
        if (!save(server, data)) {
            data.npcId = previousNpcId;
            data.stationId = previousStationId;
            boolean rolledBack = NpcManager.rollbackManagedNpc(npcMutation);
            return fail("Configuration annulée : le registre de secours n'a pas pu être sauvegardé."
                    + (rolledBack ? "" : " La restauration du PNJ doit être vérifiée."));
        }
        // If the commit fails after a successful save, the old ids are saved back first.
        if (!NpcManager.commitManagedNpc(npcMutation)) {
            data.npcId = previousNpcId;
            data.stationId = previousStationId;
            boolean registryRestored = save(server, data);
            // Rollback is only tried once the registry has been restored; if restoring the
            // registry failed, npcRestored is treated as true and only the registry warning is
            // appended.
            boolean npcRestored = !registryRestored || NpcManager.rollbackManagedNpc(npcMutation);
            return fail("Finalisation du PNJ annulée."
                    + (registryRestored ? "" : " Le registre de secours doit être vérifié.")
                    + (registryRestored && !npcRestored ? " La restauration du PNJ doit être vérifiée." : ""));
        }
        npc = NpcManager.get(server, npcMutation.npcId());
        if (npc == null) {
            return fail("Le PNJ sauvegardé n'a pas pu être relu.");
        }
        // The freshly committed NPC becomes the only one with the rescue key or job; it is re-read
        // afterwards because repairSingleton may have rewritten its fields.
        repairSingleton(server, npc);
        npc = NpcManager.get(server, npc.id);
        // Dropping the clock makes a newly placed NPC wait the full delay before appearing.
        ABSENT_SINCE.remove(server);
        return ok("PNJ Forgeron de secours lié à la station commune '" + station.id()
                + "'. Il restera caché jusqu'à l'absence continue d'un Forgeron humain.", npc);
    }

    /**
     * Relinks the existing NPC to another common station without moving it. The NPC's live or
     * stored position must already be within 6 blocks of that station in the same world.
     */
    public static synchronized Result linkStation(MinecraftServer server, String requestedStationId) {
        RescueData data = load(server);
        ForgeStationManager.Furnace previousStation = validCommonStation(server, data.stationId);
        if (activeSessionCount(server, data, previousStation) > 0) {
            return fail("Terminez d'abord les sessions de secours déjà ouvertes.");
        }
        NpcManager.Npc npc = resolve(server, data);
        ForgeStationManager.Furnace station = validCommonStation(server, requestedStationId);
        if (npc == null) {
            return fail("Créez d'abord le PNJ Forgeron de secours.");
        }
        if (station == null) {
            return fail("La station doit exister, être placée et rester une forge commune.");
        }
        class_243 position = NpcManager.livePosition(server, npc);
        // Falls back to the stored coordinates when NpcManager reports no live position for the
        // NPC.
        if (position == null) {
            position = new class_243(npc.x, npc.y, npc.z);
        }
        if (!station.worldId().equals(npc.world)
                || squaredDistance(position, station.position()) > MAX_NPC_STATION_DISTANCE_SQUARED) {
            return fail("Le PNJ doit se trouver à moins de 6 blocs de cette station.");
        }
        String previous = data.stationId;
        data.stationId = station.id();
        if (!save(server, data)) {
            data.stationId = previous;
            return fail("Liaison annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        // Only unstarted sessions are dropped here; sessions with work started are left for tick
        // to check against ForgeWorkManager.
        cancelUnstartedSessions(server);
        ABSENT_SINCE.remove(server);
        return ok("Station de secours définie sur '" + station.id() + "'.", npc);
    }

    /**
     * Adds or retypes an explicit offer. The recipe must exist, be assigned to the linked common
     * station and pass ForgeRescueOfferPolicy as an explicitly configured offer of the given type.
     */
    public static synchronized Result setOffer(MinecraftServer server, String requestedRecipeId,
                                               ForgeRescueOfferType type) {
        RescueData data = load(server);
        // The normalized id is used both as the map key and for the station lookup, so it matches
        // the keys produced by normalize.
        String recipeId = ForgeRecipeManager.normalizeId(requestedRecipeId);
        ForgeRecipe recipe = ForgeRecipeManager.byId(server, recipeId);
        if (recipe == null || type == null) {
            return fail("Recette ou catégorie de secours inconnue.");
        }
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        if (station == null || !station.recipeIds().contains(recipeId)) {
            return fail("Assignez d'abord cette recette à la station commune de secours.");
        }
        // The first argument is true because this call is itself the explicit configuration;
        // allowsRecipe passes whether a stored entry exists.
        ForgeRescueOfferPolicy.Decision decision = ForgeRescueOfferPolicy.evaluate(true, type,
                recipe.workType(), recipe.quality(), recipe.requiredMastery(), recipe.enabled());
        if (decision != ForgeRescueOfferPolicy.Decision.ALLOWED) {
            return fail(offerDecisionMessage(decision));
        }
        // The 32-offer cap applies only to new keys, so an offer can still be retyped when the map
        // is full.
        if (!data.offers.containsKey(recipeId) && data.offers.size() >= MAX_CONFIGURED_OFFERS) {
            return fail("Le service de secours a atteint sa limite de " + MAX_CONFIGURED_OFFERS
                    + " offres explicites.");
        }
        // put returns the old type id, which lets a failed save either remove the new key or
        // restore the previous value.
        String previous = data.offers.put(recipeId, type.id());
        if (!save(server, data)) {
            if (previous == null) {
                data.offers.remove(recipeId);
            } else {
                data.offers.put(recipeId, previous);
            }
            return fail("Offre annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        return ok("Offre de secours '" + recipeId + "' marquée " + type.id()
                + ". Les matériaux restent débités par la Forge existante.", resolve(server, data));
    }

    /**
     * Removes an offer by normalized recipe id; a missing key fails without saving, and a failed
     * save puts the removed type back.
     */
    public static synchronized Result removeOffer(MinecraftServer server, String requestedRecipeId) {
        RescueData data = load(server);
        String recipeId = ForgeRecipeManager.normalizeId(requestedRecipeId);
        String removed = data.offers.remove(recipeId);
        if (removed == null) {
            return fail("Cette recette n'est pas une offre de secours.");
        }
        if (!save(server, data)) {
            data.offers.put(recipeId, removed);
            return fail("Retrait annulé : le registre de secours n'a pas pu être sauvegardé.");
        }
        return ok("Offre de secours '" + recipeId + "' retirée.", resolve(server, data));
    }

    /**
     * Turns the service on or off. Disabling drops every runtime session for this server,
     * including ones with work started, and hides the NPC at once instead of waiting for refresh.
     */
    public static synchronized Result setEnabled(MinecraftServer server, boolean enabled) {
        RescueData data = load(server);
        boolean previous = data.enabled;
        data.enabled = enabled;
        if (!save(server, data)) {
            data.enabled = previous;
            return fail("Modification annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        if (!enabled) {
            cancelAllRuntimeSessions(server);
            NpcManager.Npc npc = resolve(server, data);
            if (npc != null) {
                NpcManager.setActive(server, npc.id, false);
            }
        }
        ABSENT_SINCE.remove(server);
        return ok("PNJ Forgeron de secours " + (enabled ? "activé" : "désactivé") + ".", resolve(server, data));
    }

    public static synchronized Result setRadius(MinecraftServer server, int radius) {
        RescueData data = load(server);
        // Out-of-range values are clamped, not rejected; the reply reports the clamped value.
        int safe = clamp(radius, MIN_RADIUS, MAX_RADIUS);
        int previous = data.radius;
        data.radius = safe;
        if (!save(server, data)) {
            data.radius = previous;
            return fail("Modification annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        // A new radius changes who counts as nearby, so the absence clock restarts.
        ABSENT_SINCE.remove(server);
        return ok("Rayon de présence humaine réglé à " + safe + " blocs.", resolve(server, data));
    }

    public static synchronized Result setDelaySeconds(MinecraftServer server, int delaySeconds) {
        RescueData data = load(server);
        // With delay 120 the NPC appears 120 seconds after the clock starts; the clock restarts
        // here so the new delay counts from now.
        int safe = clamp(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
        int previous = data.delaySeconds;
        data.delaySeconds = safe;
        if (!save(server, data)) {
            data.delaySeconds = previous;
            return fail("Modification annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        ABSENT_SINCE.remove(server);
        return ok("Délai d'absence continue réglé à " + safe + " secondes.", resolve(server, data));
    }

    /**
     * Applies the new mode at once: the clock is reset and refresh shows or hides the NPC without
     * waiting for the next tick.
     */
    public static synchronized Result setVisibilityMode(MinecraftServer server, String visibilityMode) {
        RescueData data = load(server);
        String previous = data.visibilityMode;
        data.visibilityMode = RescueVisibilityMode.normalize(visibilityMode);
        if (!save(server, data)) {
            data.visibilityMode = previous;
            return fail("Modification annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        ABSENT_SINCE.remove(server);
        refresh(server, data, System.currentTimeMillis());
        return ok("Mode de visibilité du Forgeron de secours : " + data.visibilityMode + ".",
                resolve(server, data));
    }

    /**
     * Sets the timeout without resetting the absence clock. Because expired reads the timeout from
     * data each time, the new value also applies to sessions already open.
     */
    public static synchronized Result setSessionTimeoutSeconds(MinecraftServer server, int timeoutSeconds) {
        RescueData data = load(server);
        int safe = clamp(timeoutSeconds, MIN_SESSION_TIMEOUT_SECONDS, MAX_SESSION_TIMEOUT_SECONDS);
        int previous = data.sessionTimeoutSeconds;
        data.sessionTimeoutSeconds = safe;
        if (!save(server, data)) {
            data.sessionTimeoutSeconds = previous;
            return fail("Modification annulée : le registre de secours n'a pas pu être sauvegardé.");
        }
        return ok("Expiration d'une session non commencée réglée à " + safe + " secondes.",
                resolve(server, data));
    }

    /**
     * An NPC qualifies only if its id is the one stored in the registry and it still carries both
     * the rescue service key and job.
     */
    public static synchronized boolean isManagedNpc(MinecraftServer server, NpcManager.Npc npc) {
        if (server == null || npc == null) {
            return false;
        }
        RescueData data = load(server);
        return data.npcId == npc.id && SERVICE_KEY.equals(npc.serviceKey) && JOB.equals(npc.job);
    }

    /**
     * Returns true whenever the NPC is the rescue NPC, even if the request is refused, so the
     * caller treats the click as handled; returns false only for other NPCs.
     */
    public static synchronized boolean interact(class_3222 player, NpcManager.Npc npc) {
        if (!isManagedNpc(player == null ? null : player.method_5682(), npc)) {
            return false;
        }
        // NpcServiceAccess.requireIdentity decides whether the player may use NPC services; when
        // it refuses, the click is consumed with no session created.
        if (!NpcServiceAccess.requireIdentity(player)) {
            return true;
        }
        MinecraftServer server = player.method_5682();
        RescueData data = load(server);
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        if (station == null || !station.worldId().equals(npc.world)) {
            player.method_7353(RpText.error("Le service de secours n'est pas relié à une forge commune valide."),
                    false);
            return true;
        }
        // The player must be alive and eligible by validPlayer, within the configured radius of
        // the NPC, and within 6 blocks of the station's block centre in the station's world.
        if (!validPlayer(player) || !sameWorld(player.method_51469(), npc.world)
                || !NpcManager.isNear(player, npc, data.radius)
                || !sameWorld(player.method_51469(), station.worldId())
                || distanceSquared(player, station.position()) > MAX_USE_DISTANCE_SQUARED) {
            player.method_7353(RpText.error("Rapprochez-vous du Forgeron de secours et de sa forge."), false);
            return true;
        }

        long now = System.currentTimeMillis();
        // A stale session is dropped before reuse: one bound to an old NPC, station or position,
        // or an unstarted one past its timeout.
        SessionKey key = sessionKey(player);
        Session existing = SESSIONS.get(key);
        if (existing != null && (!sessionMatches(existing, data, station)
                || (expired(existing, data, now) && !existing.workStarted))) {
            SESSIONS.remove(key);
            existing = null;
        }
        // Evaluated after stale sessions are removed, so the active-session count inside the
        // decision does not include them.
        ForgeRescueAvailabilityPolicy.Decision decision = currentDecision(server, data, now);
        if (existing == null) {
            if (!decision.acceptsNewSessions()) {
                // The refusal text tells apart a human blacksmith being nearby from the
                // continuous-absence delay not yet having elapsed.
                player.method_7353(RpText.info(humanBlacksmithPresent(server, data, station)
                        ? "Un Forgeron humain est présent : adressez-vous à lui."
                        : "Le service de secours attend encore la fin du délai continu."), false);
                return true;
            }
            // Checked only when creating a session, so players who already hold one can reopen the
            // forge when the server is at 32.
            if (runtimeSessionCount(server) >= MAX_RUNTIME_SESSIONS) {
                player.method_7353(RpText.error("Le service de secours traite déjà trop de demandes."), false);
                return true;
            }
            // The session records the NPC id, station id, world and packed position, which
            // sessionMatches later compares with the live configuration.
            existing = new Session(data.stationId, data.npcId, station.worldId(), station.position().method_10063(),
                    now, false);
            SESSIONS.put(key, existing);
        }
        // A started session still reopens the forge, with an informational note, so the player can
        // follow their work.
        if (existing.workStarted) {
            player.method_7353(RpText.info("Votre ouvrage de secours est déjà inscrit dans cette forge."), false);
        }
        // Refreshing after opening keeps the NPC visibility and clock in step with the new session
        // count.
        ForgePackets.openForge(player, station.position(),
                "Service limité : équipement débutant et réparation simple explicitement configurés.");
        refresh(server, data, now);
        return true;
    }

    /**
     * Gatekeeper for forge actions at a block. It needs a session that matches the linked station,
     * world and exact block position; an unstarted session past its timeout is removed and refused
     * here.
     */
    public static synchronized boolean canUseStation(class_3222 player, class_3218 world,
                                                     class_2338 position) {
        if (player == null || world == null || position == null) {
            return false;
        }
        RescueData data = load(player.method_5682());
        ForgeStationManager.Furnace station = validCommonStation(player.method_5682(), data.stationId);
        Session session = SESSIONS.get(sessionKey(player));
        if (station == null || session == null || !sessionMatches(session, data, station)
                || !station.worldId().equals(world.method_27983().method_29177().toString())
                || !station.position().equals(position)) {
            return false;
        }
        if (!session.workStarted && expired(session, data, System.currentTimeMillis())) {
            SESSIONS.remove(sessionKey(player));
            return false;
        }
        // Started sessions skip the identity check, so a player can still reach work already
        // begun; unstarted ones need NpcServiceAccess.hasIdentity.
        return validPlayer(player) && (session.workStarted || NpcServiceAccess.hasIdentity(player));
    }

    /**
     * Starting new work requires identity, an unstarted session that passes canUseStation, and a
     * recipe that allowsRecipe accepts under the current configuration.
     */
    public static synchronized boolean canStart(class_3222 player, class_3218 world, class_2338 position,
                                                ForgeRecipe recipe) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return false;
        }
        Session session = player == null ? null : SESSIONS.get(sessionKey(player));
        return session != null && !session.workStarted && canUseStation(player, world, position)
                && allowsRecipe(player.method_5682(), recipe);
    }

    /**
     * Re-evaluates a recipe against the stored offer and the station's recipe list. A recipe with
     * no stored entry is evaluated with explicit=false, and a recipe not assigned to the station
     * is refused outright.
     */
    public static synchronized boolean allowsRecipe(MinecraftServer server, ForgeRecipe recipe) {
        if (server == null || recipe == null) {
            return false;
        }
        RescueData data = load(server);
        String rawType = data.offers.get(recipe.id());
        ForgeRescueOfferType type = ForgeRescueOfferType.parse(rawType);
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        if (station == null || !station.recipeIds().contains(recipe.id())) {
            return false;
        }
        return ForgeRescueOfferPolicy.evaluate(rawType != null, type, recipe.workType(), recipe.quality(),
                recipe.requiredMastery(), recipe.enabled()) == ForgeRescueOfferPolicy.Decision.ALLOWED;
    }

    /**
     * Marks the caller's session as started once canUseStation passes, which exempts it from the
     * unstarted timeout from then on.
     */
    public static synchronized void markWorkStarted(class_3222 player, class_3218 world,
                                                    class_2338 position) {
        if (!canUseStation(player, world, position)) {
            return;
        }
        SessionKey key = sessionKey(player);
        Session session = SESSIONS.get(key);
        if (session != null) {
            // Session is an immutable record, so it is replaced with the flag set and the original
            // open time kept.
            SESSIONS.put(key, new Session(session.stationId(), session.npcId(), session.worldId(), session.position(),
                    session.openedAtMillis(), true));
        }
    }

    /**
     * Convenience overload that keys the session by the player's server and UUID.
     */
    public static synchronized void finishWork(class_3222 player) {
        if (player != null) {
            finishWork(player.method_5682(), player.method_5667());
        }
    }

    /**
     * Ends the owner's session by key, even if that player is offline, then refreshes so the NPC
     * visibility and clock follow the lower session count.
     */
    public static synchronized void finishWork(MinecraftServer server, UUID ownerUuid) {
        if (server == null || ownerUuid == null) {
            return;
        }
        SESSIONS.remove(new SessionKey(server, ownerUuid));
        RescueData data = load(server);
        refresh(server, data, System.currentTimeMillis());
    }

    /**
     * Drops the player's session with no refresh; visibility catches up on the next tick.
     */
    public static synchronized void forget(class_3222 player) {
        if (player != null) {
            SESSIONS.remove(sessionKey(player));
        }
    }

    /**
     * Empties both runtime maps for every server at once.
     */
    public static synchronized void clearRuntime() {
        SESSIONS.clear();
        ABSENT_SINCE.clear();
    }

    /**
     * Per-server sweep. A session is removed when the station is gone or changed, the player is
     * not found online, an unstarted session has timed out, or a started session no longer has
     * rescue work owned by that player at the station according to ForgeWorkManager.
     */
    public static synchronized void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        RescueData data = load(server);
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        long now = System.currentTimeMillis();
        // Iterates over a copy of the entries so removing from SESSIONS inside the loop is
        // allowed.
        for (Map.Entry<SessionKey, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
            if (entry.getKey().server() != server) {
                continue;
            }
            Session session = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey().playerUuid());
            boolean invalid = station == null || !sessionMatches(session, data, station) || player == null
                    || (!session.workStarted && expired(session, data, now));
            if (!invalid && session.workStarted) {
                invalid = !ForgeWorkManager.hasOwnedRescueWorkAt(server, station.worldId(), station.position(),
                        entry.getKey().playerUuid());
            }
            if (invalid) {
                SESSIONS.remove(entry.getKey());
            }
        }
        // Refresh runs after the sweep so the decision sees the reduced session count.
        refresh(server, data, now);
    }

    /**
     * Builds a staff snapshot. Calling currentDecision here also advances or clears the absence
     * clock, just as tick does.
     */
    public static synchronized Status status(MinecraftServer server) {
        RescueData data = load(server);
        NpcManager.Npc npc = resolve(server, data);
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        long now = System.currentTimeMillis();
        ForgeRescueAvailabilityPolicy.Decision decision = currentDecision(server, data, now);
        boolean human = station != null && humanBlacksmithPresent(server, data, station);
        Long absentSince = ABSENT_SINCE.get(server);
        long remaining;
        // Forced hidden and a nearby human both report -1, meaning no appearance is scheduled.
        if (RescueVisibilityMode.forcedHidden(data.visibilityMode) || human) {
            remaining = -1L;
        } else if (RescueVisibilityMode.forcedVisible(data.visibilityMode)) {
            remaining = 0L;
        } else {
            // Rounds up to whole seconds: with a 120-second delay and an absence of 119,500 ms,
            // (120000 - 119500 + 999) / 1000 = 1; with no clock entry the full delay is reported.
            remaining = absentSince == null ? data.delaySeconds
                    : Math.max(0L, (((long) data.delaySeconds * 1000L)
                    - Math.max(0L, now - absentSince) + 999L) / 1000L);
        }
        // configured needs both a resolved NPC and a valid common station; visible reflects the
        // NPC's stored active flag.
        return new Status(npc != null && station != null, data.enabled,
                npc != null && npc.isActive(), human, decision.acceptsNewSessions(),
                activeSessionCount(server, data, station), remaining,
                npc == null ? 0 : npc.id, data.stationId, data.radius, data.delaySeconds,
                data.sessionTimeoutSeconds, offers(server, data), data.visibilityMode);
    }

    public static synchronized List<Offer> offers(MinecraftServer server) {
        return offers(server, load(server));
    }

    /**
     * Applies the current decision to the world: it cancels sessions when told to, syncs the NPC's
     * active flag with decision.visible, and rebuilds the NPC entity when its chunk is loaded but
     * the entity is missing.
     */
    private static void refresh(MinecraftServer server, RescueData data, long now) {
        NpcManager.Npc npc = resolve(server, data);
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        ForgeRescueAvailabilityPolicy.Decision decision = currentDecision(server, data, now);
        if (decision.cancelSessions()) {
            cancelAllRuntimeSessions(server);
        }
        if (npc != null && npc.isActive() != decision.visible()) {
            NpcManager.setActive(server, npc.id, decision.visible());
        }
        // Re-read after setActive so the active check below sees the stored state rather than the
        // earlier copy.
        NpcManager.Npc current = npc == null ? null : NpcManager.get(server, npc.id);
        if (decision.visible() && current != null && current.isActive()) {
            NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(server, current);
            if (runtime.chunkLoaded() && !runtime.entityLoaded()) {
                NpcManager.rebuild(server, current.id);
            }
        }
        // With no valid station, the absence clock is dropped.
        if (station == null) {
            ABSENT_SINCE.remove(server);
        }
    }

    /**
     * Decides visibility and session acceptance, and updates ABSENT_SINCE as a side effect, so
     * every caller moves the clock forward.
     */
    private static ForgeRescueAvailabilityPolicy.Decision currentDecision(MinecraftServer server,
                                                                          RescueData data, long now) {
        NpcManager.Npc npc = resolve(server, data);
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        // Configured operation needs the registry switch, the global npcsEnabled config flag, a
        // resolved NPC and a valid common station.
        boolean configuredOperational = data.enabled && RenrenixConfig.get(server).npcsEnabled
                && npc != null && station != null;
        boolean hasOffer = configuredOperational && offers(server, data).stream().anyMatch(Offer::available);
        // Forced-visible mode keeps the NPC operational even with no available offer; otherwise at
        // least one allowed offer is required.
        boolean operational = configuredOperational && (hasOffer
                || RescueVisibilityMode.forcedVisible(data.visibilityMode));
        // The human scan runs only when operational; otherwise human stays false.
        boolean human = operational && humanBlacksmithPresent(server, data, station);

        // The help clock exists only while a real offer and a bounded mode allow appearance.
        boolean clockEnabled = configuredOperational && hasOffer
                && !RescueVisibilityMode.forcedHidden(data.visibilityMode);
        long previous = ABSENT_SINCE.getOrDefault(server, -1L);
        // ForgeRescueAvailabilityPolicy works out the new start time from the previous one, human
        // presence and now; -1 means no running clock, and the entry is then removed.
        long startedAt = clockEnabled
                ? ForgeRescueAvailabilityPolicy.continuousAbsenceStartedAt(previous, human, now)
                : -1L;
        if (clockEnabled && startedAt != -1L) {
            ABSENT_SINCE.put(server, startedAt);
        } else {
            ABSENT_SINCE.remove(server);
        }
        // The elapsed flag is computed from startedAt, so a just-reset clock is never reported as
        // elapsed.
        boolean elapsed = operational && ForgeRescueAvailabilityPolicy.absenceDelayElapsed(
                startedAt, now, data.delaySeconds);
        ForgeRescueAvailabilityPolicy.Decision decision = ForgeRescueAvailabilityPolicy.decide(operational,
                data.visibilityMode,
                human, activeSessionCount(server, data, station), elapsed);
        // With no available offer, for example in forced-visible mode, the NPC may show but new
        // sessions are refused, whatever the policy returned.
        if (!hasOffer && decision.acceptsNewSessions()) {
            return new ForgeRescueAvailabilityPolicy.Decision(decision.visible(), false, decision.cancelSessions());
        }
        return decision;
    }

    /**
     * Adds matching unstarted sessions to ForgeWorkManager's count of active rescue work at the
     * station (a negative count is treated as 0), then caps the total at 32. Started sessions are
     * not counted here, because their work is counted by ForgeWorkManager.
     */
    private static int activeSessionCount(MinecraftServer server, RescueData data,
                                          ForgeStationManager.Furnace station) {
        long waiting = SESSIONS.entrySet().stream()
                .filter(entry -> entry.getKey().server() == server)
                .map(Map.Entry::getValue)
                .filter(session -> sessionMatches(session, data, station) && !session.workStarted())
                .count();
        int work = station == null ? 0
                : ForgeWorkManager.activeRescueWorkCount(server, station.worldId(), station.position());
        return (int) Math.min(MAX_CONFIGURED_OFFERS, waiting + Math.max(0, work));
    }

    /**
     * Counts every session on this server, matching or not; used only for the 32-session capacity
     * check.
     */
    private static int runtimeSessionCount(MinecraftServer server) {
        return (int) SESSIONS.keySet().stream().filter(key -> key.server() == server).count();
    }

    /**
     * True when any valid online player whose current job is "forgeron" is within the configured
     * radius of either the NPC or the station's block centre, in the matching world.
     */
    private static boolean humanBlacksmithPresent(MinecraftServer server, RescueData data,
                                                  ForgeStationManager.Furnace station) {
        NpcManager.Npc npc = resolve(server, data);
        if (npc == null || station == null) {
            return false;
        }
        // Compared against squared distances: a radius of 24 gives 576.
        double maximum = square(data.radius);
        // Uses the NPC's live position when available, so a moved entity is measured where it
        // stands.
        class_243 position = NpcManager.livePosition(server, npc);
        if (position == null) {
            position = new class_243(npc.x, npc.y, npc.z);
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!validPlayer(player)
                    || !"forgeron".equals(JobSkillManager.currentJob(RpDataManager.get(player)))) {
                continue;
            }
            boolean nearNpc = sameWorld(player.method_51469(), npc.world)
                    && player.method_5707(position) <= maximum;
            boolean nearStation = sameWorld(player.method_51469(), station.worldId())
                    && distanceSquared(player, station.position()) <= maximum;
            if (nearNpc || nearStation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Eligible only when not null, passing the player's own two state checks, and not downed
     * according to DeathManager.
     */
    private static boolean validPlayer(class_3222 player) {
        return player != null && player.method_5805() && !player.method_7325() && !DeathManager.isDowned(player);
    }

    /**
     * Counts from the open time: with a 300-second timeout, a session opened at t expires at t +
     * 300000 ms. A clock that moved backwards (now before openedAt) also counts as expired.
     */
    private static boolean expired(Session session, RescueData data, long now) {
        return now < session.openedAtMillis()
                || now - session.openedAtMillis() >= (long) data.sessionTimeoutSeconds * 1000L;
    }

    /**
     * A session stays valid only while the NPC id, the session's and the registry's station ids,
     * the world and the packed block position all still match the live station.
     */
    private static boolean sessionMatches(Session session, RescueData data,
                                          ForgeStationManager.Furnace station) {
        return session != null && station != null && session.npcId() == data.npcId
                && station.id().equals(session.stationId())
                && station.id().equals(data.stationId)
                && station.worldId().equals(session.worldId())
                && station.position().method_10063() == session.position();
    }

    /**
     * Lists every stored offer, not only allowed ones. An offer whose recipe is missing, whose
     * station is missing or whose recipe is not on the station's list is reported as
     * NOT_EXPLICITLY_CONFIGURED; results are sorted by recipe id and returned as an unmodifiable
     * copy.
     */
    private static List<Offer> offers(MinecraftServer server, RescueData data) {
        List<Offer> offers = new ArrayList<>();
        ForgeStationManager.Furnace station = validCommonStation(server, data.stationId);
        for (Map.Entry<String, String> entry : data.offers.entrySet()) {
            ForgeRecipe recipe = ForgeRecipeManager.byId(server, entry.getKey());
            ForgeRescueOfferType type = ForgeRescueOfferType.parse(entry.getValue());
            ForgeRescueOfferPolicy.Decision decision = recipe == null || station == null
                    || !station.recipeIds().contains(entry.getKey())
                    ? ForgeRescueOfferPolicy.Decision.NOT_EXPLICITLY_CONFIGURED
                    : ForgeRescueOfferPolicy.evaluate(true, type, recipe.workType(), recipe.quality(),
                    recipe.requiredMastery(), recipe.enabled());
            offers.add(new Offer(entry.getKey(), type, decision));
        }
        offers.sort(Comparator.comparing(Offer::recipeId));
        return List.copyOf(offers);
    }

    /**
     * Finds the rescue NPC by the stored id, then falls back to a search by service key; the
     * result is accepted only if it carries both the rescue key and job.
     */
    private static NpcManager.Npc resolve(MinecraftServer server, RescueData data) {
        NpcManager.Npc npc = data.npcId <= 0 ? null : NpcManager.get(server, data.npcId);
        if (npc == null) {
            npc = NpcManager.findByServiceKey(server, SERVICE_KEY);
        }
        if (npc == null || !SERVICE_KEY.equals(npc.serviceKey) || !JOB.equals(npc.job)) {
            return null;
        }
        // A found NPC whose id differs from the stored one is saved as the new id; if the save
        // fails, the in-memory id is put back so data matches the file.
        if (data.npcId != npc.id) {
            int previous = data.npcId;
            data.npcId = npc.id;
            if (!save(server, data)) {
                data.npcId = previous;
            }
        }
        return npc;
    }

    /**
     * Forces the canonical NPC to the rescue key, role and job, then demotes every other NPC that
     * has either the rescue key or the rescue job: it clears the key, sets role and job to decor
     * and deactivates it.
     */
    private static void repairSingleton(MinecraftServer server, NpcManager.Npc canonical) {
        if (!SERVICE_KEY.equals(canonical.serviceKey)) {
            NpcManager.setServiceKey(server, canonical.id, SERVICE_KEY);
        }
        if (!ROLE.equals(canonical.role)) {
            NpcManager.setRole(server, canonical.id, ROLE);
        }
        if (!JOB.equals(canonical.job)) {
            NpcManager.setJob(server, canonical.id, JOB);
        }
        // Iterates over a copy because the setters may change the NPC list.
        for (NpcManager.Npc candidate : List.copyOf(NpcManager.list(server))) {
            if (candidate.id == canonical.id || (!SERVICE_KEY.equals(candidate.serviceKey)
                    && !JOB.equals(candidate.job))) {
                continue;
            }
            NpcManager.setServiceKey(server, candidate.id, "");
            NpcManager.setRole(server, candidate.id, "decor");
            NpcManager.setJob(server, candidate.id, "decor");
            NpcManager.setActive(server, candidate.id, false);
        }
    }

    /**
     * Accepts a station only if it exists, is placed and is not a private forge; anything else
     * yields null, which callers treat as unlinked.
     */
    private static ForgeStationManager.Furnace validCommonStation(MinecraftServer server, String requestedId) {
        ForgeStationManager.Furnace station = ForgeStationManager.byId(server, requestedId);
        return station == null || !station.placed() || station.privateForge() ? null : station;
    }

    /**
     * Compares the world's registry key in string form with the stored world id; a null world or
     * id never matches.
     */
    private static boolean sameWorld(class_3218 world, String worldId) {
        return world != null && worldId != null
                && world.method_27983().method_29177().toString().equals(worldId);
    }

    /**
     * Measures to the block centre: block (10, 64, -3) is measured to (10.5, 64.5, -2.5).
     */
    private static double squaredDistance(class_243 from, class_2338 to) {
        return from.method_1028(to.method_10263() + 0.5D, to.method_10264() + 0.5D, to.method_10260() + 0.5D);
    }

    /**
     * Same block-centre offset as squaredDistance, measured from the player entity.
     */
    private static double distanceSquared(class_3222 player, class_2338 position) {
        return player.method_5649(position.method_10263() + 0.5D, position.method_10264() + 0.5D,
                position.method_10260() + 0.5D);
    }

    private static double square(int value) {
        return (double) value * value;
    }

    /**
     * Keys sessions by server and player UUID, so each player has at most one session per server.
     */
    private static SessionKey sessionKey(class_3222 player) {
        return new SessionKey(player.method_5682(), player.method_5667());
    }

    /**
     * Keeps sessions whose work has started; those are dropped by tick once ForgeWorkManager no
     * longer reports the work.
     */
    private static void cancelUnstartedSessions(MinecraftServer server) {
        SESSIONS.entrySet().removeIf(entry -> entry.getKey().server() == server && !entry.getValue().workStarted());
    }

    /**
     * Removes every session on this server, whatever its state.
     */
    private static void cancelAllRuntimeSessions(MinecraftServer server) {
        SESSIONS.keySet().removeIf(key -> key.server() == server);
    }

    /**
     * Player-facing text for each refusal; ALLOWED maps to an empty string because setOffer only
     * shows messages for other decisions.
     */
    private static String offerDecisionMessage(ForgeRescueOfferPolicy.Decision decision) {
        return switch (decision) {
            case RECIPE_DISABLED -> "Activez d'abord cette recette dans le catalogue Forge.";
            case ADVANCED_QUALITY_FORBIDDEN -> "Le PNJ de secours refuse toute qualité supérieure à Standard.";
            case ADVANCED_MASTERY_FORBIDDEN -> "Le PNJ de secours accepte uniquement les recettes de maîtrise 1.";
            case REFORGE_FORBIDDEN -> "La reforge reste exclusivement confiée aux Forgerons joueurs.";
            case OFFER_TYPE_MISMATCH -> "La catégorie choisie ne correspond pas au type de travail de la recette.";
            case NOT_EXPLICITLY_CONFIGURED -> "Cette recette n'a pas été explicitement configurée pour le secours.";
            case ALLOWED -> "";
        };
    }

    /**
     * Reads the registry through SafeJsonStorage, with RescueData::new as the default and
     * normalize run on the result; callers get a new RescueData on each call instead of one shared
     * across calls.
     */
    private static RescueData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, RescueData.class, RescueData::new,
                RescueData::normalize, "PNJ Forgeron de secours");
    }

    /**
     * Normalizes before writing, so the saved file already holds clamped values and cleaned
     * offers.
     */
    private static boolean save(MinecraftServer server, RescueData data) {
        data.normalize();
        return SafeJsonStorage.save(file(server), GSON, data, "PNJ Forgeron de secours");
    }

    /**
     * Stored as renrenix-rp/forge-rescue.json under the server directory resolved for
     * class_5218.field_24188.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("forge-rescue.json");
    }

    private static Result ok(String message, NpcManager.Npc npc) {
        return new Result(true, message, npc);
    }

    private static Result fail(String message) {
        return new Result(false, message, null);
    }

    /**
     * Bounds a value to [minimum, maximum]: clamp(5000, 1, 3600) returns 3600.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Sessions of different servers never collide, and the per-server filters compare the server
     * by reference.
     */
    private record SessionKey(MinecraftServer server, UUID playerUuid) {
    }

    /**
     * The station position is kept as the long from method_10063 so that sessionMatches can
     * compare it directly.
     */
    private record Session(String stationId, int npcId, String worldId, long position, long openedAtMillis,
                           boolean workStarted) {
    }

    /**
     * Persisted configuration; the defaults below apply when the file provides no value.
     */
    private static final class RescueData {
        private boolean enabled = true;
        /**
         * 0 means no NPC linked; resolve treats any value at or below 0 as absent and falls back
         * to the service-key search.
         */
        private int npcId;
        private String stationId = "";
        private int radius = 24;
        private int delaySeconds = 120;
        private int sessionTimeoutSeconds = 300;
        /**
         * Passed through RescueVisibilityMode.normalize by the setter and by normalize.
         */
        private String visibilityMode = "automatic";
        /**
         * Maps a normalized recipe id to an offer type id; it is rebuilt from scratch by
         * normalize.
         */
        private Map<String, String> offers = new LinkedHashMap<>();

        /**
         * Clamps every numeric field to its range, normalizes ids and mode, and rebuilds the offer
         * map. The rebuild drops entries with blank ids or unparsable types and keeps at most 32.
         */
        private void normalize() {
            npcId = Math.max(0, npcId);
            stationId = ForgeStationPolicy.normalizeId(stationId);
            radius = clamp(radius, MIN_RADIUS, MAX_RADIUS);
            delaySeconds = clamp(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
            sessionTimeoutSeconds = clamp(sessionTimeoutSeconds, MIN_SESSION_TIMEOUT_SECONDS,
                    MAX_SESSION_TIMEOUT_SECONDS);
            visibilityMode = RescueVisibilityMode.normalize(visibilityMode);
            Map<String, String> cleaned = new LinkedHashMap<>();
            if (offers != null) {
                // Sorting by raw key, with null keys last, makes the choice deterministic: when
                // two keys normalize to the same id or the cap is reached, the alphabetically
                // earlier entries are kept.
                offers.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey(Comparator.nullsLast(String::compareTo)))
                        .forEach(entry -> {
                            String recipeId = ForgeRecipeManager.normalizeId(entry.getKey());
                            ForgeRescueOfferType type = ForgeRescueOfferType.parse(entry.getValue());
                            if (!recipeId.isBlank() && type != null
                                    && cleaned.size() < MAX_CONFIGURED_OFFERS) {
                                // putIfAbsent keeps the first entry among keys that normalize to
                                // the same recipe id.
                                cleaned.putIfAbsent(recipeId, type.id());
                            }
                        });
            }
            offers = cleaned;
        }
    }
}
