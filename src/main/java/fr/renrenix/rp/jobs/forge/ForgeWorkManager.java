package fr.renrenix.rp.jobs.forge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.craft.ArtisanMastery;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side manager for forge work sessions.
 *
 * The server owns all start, progression, recovery, consumption and the
 * transaction-backed output mutation. The client may choose an operation, but
 * cannot alter timing, mastery, recipe data or inventory contents.
 */
public final class ForgeWorkManager {
    /**
     * Snapshot of the forge state shown to the player.
     */
    public record View(
            String stage,
            String recipeId,
            String ownerName,
            boolean owner,
            long stageRemainingMillis,
            long actionCooldownRemainingMillis,
            String status,
            List<ForgeRecipe.Display> recipes
    ) {
    }

    /**
     * Result data object used during forge item processing.
     */
    public record ActionResult(boolean success, String message) {
    }

    private static final String CLAIM_SCOPE = "f";
    private static final long ACTION_COOLDOWN_MILLIS = 900L;
    private static final long MIGRATION_TIMER_MILLIS = 3_000L;
    private static final int MAX_SESSION_STACK_SNBT = 9_216;
    private static final int MAX_INGREDIENT_SNAPSHOTS = 36;
    private static final String DEBIT_TAG_PREFIX = "renrenix_forge_debit:";
    private static final String CLAIM_NBT = "RenrenixForgeTransaction";
    private static final String CLAIM_TYPE_NBT = "RenrenixForgeClaimType";
    private static final String CLAIM_OUTPUT = "output";
    private static final String CLAIM_REFUND = "refund";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static boolean breakProtectionRegistered;

    private ForgeWorkManager() {
    }

    /**
     * Registers the guard that keeps administered forges and forges holding
     * ongoing work from being broken.
     */
    public static synchronized void registerBreakProtection() {
        // Registration runs only once, so repeated calls do not stack listeners.
        if (breakProtectionRegistered) {
            return;
        }

        breakProtectionRegistered = true;
        PlayerBlockBreakEvents.BEFORE.register((world, player, position, state, blockEntity) -> {
            // Other blocks, and breakers that are not class_3222, are not guarded here.
            if (!state.method_27852(ModBlocks.FORGE_RENRENIX)
                    || !(player instanceof class_3222 serverPlayer)) {
                return true;
            }

            ForgeStationManager.Furnace managed = ForgeStationManager.at(
                    serverPlayer.method_5682(),
                    (class_3218) world,
                    position
            );
            // An administered forge is always refused first, even when it is empty.
            if (managed != null) {
                serverPlayer.method_7353(RpText.error("Le haut fourneau '"
                        + managed.id() + "' est administré. Déplacez-le ou supprimez-le avec /forgeron."), true);
                return false;
            }

            if (!hasSession(serverPlayer.method_5682(), (class_3218) world, position)) {
                // An empty forge may be broken only when canSafelyRemove allows it.
                if (!ForgeStationBlock.canSafelyRemove(world, position)) {
                    serverPlayer.method_7353(RpText.error(
                            "Chargez tout le volume 2x2x2 avant de démonter cette forge."
                    ), true);
                    return false;
                }
                return true;
            }

            serverPlayer.method_7353(RpText.error(
                    "Cette forge contient encore un ouvrage. Récupérez-le avant de la démonter."
            ), true);
            return false;
        });
    }

    /**
     * Determines whether use.
     *
     * @param player  player handling the operation
     * @return A value indicating that use
     */
    public static boolean canUse(class_3222 player) {
        if (player == null || player.method_7325() || !player.method_5805() || DeathManager.isDowned(player)) {
            return false;
        }

        RpProfile profile = RpDataManager.get(player);
        return "forgeron".equals(JobSkillManager.currentJob(profile))
                || RenrenixPermissions.isStaff(player);
    }

        /**
         * Determines whether use.
         *
         * @param player  player handling the operation
         * @param world  world containing the relevant state
         * @param support  support block coordinate
         * @return A value indicating that use
         */
        public static synchronized boolean canUse(class_3222 player, class_3218 world, class_2338 support) {
            if (player == null || player.method_7325() || !player.method_5805() || DeathManager.isDowned(player)) {
                return false;
            }
            // Job holders and staff pass without a station. Others need the station's rescue
            // service or their own running rescue work.
            if (canUse(player)) {
                return true;
            }
            if (world == null || support == null) {
                return false;
            }

            support = canonicalPosition(world, support);
            Session session = load(player.method_5682()).sessions.get(key(world, support));
            boolean continuingRescueWork = session != null
                    && session.rescueService
                    && session.belongsTo(player);
            return continuingRescueWork
                    || ForgeRescueNpcManager.canUseStation(player, world, support);
        }

        /** Counts rescue-service sessions at this station (0 or 1). */
        public static synchronized int activeRescueWorkCount(MinecraftServer server, String worldId, class_2338 support) {
            if (server == null || worldId == null || support == null) {
                return 0;
            }
            // The position is canonicalized in the world named by worldId, so any block of the
            // station finds the session.
            support = canonicalPosition(server, worldId, support);
            Session session = load(server).sessions.get(key(worldId, support));
            return session != null && session.rescueService ? 1 : 0;
        }

        /** Checks whether the rescue session at this station belongs to the given owner. */
        public static synchronized boolean hasOwnedRescueWorkAt(
                MinecraftServer server,
                String worldId,
                class_2338 support,
                UUID ownerUuid
        ) {
            if (server == null || worldId == null || support == null || ownerUuid == null) {
                return false;
            }
            support = canonicalPosition(server, worldId, support);
            Session session = load(server).sessions.get(key(worldId, support));
            return session != null
                    && session.rescueService
                    && ownerUuid.toString().equals(session.owner);
        }

    /**
     * Determines whether any ongoing session uses the recipe.
     *
     * @param server minecraft server coordinating shared state
     * @param recipeId forge recipe identifier
     * @return A value indicating whether recipe in use
     */
    public static synchronized boolean recipeInUse(MinecraftServer server, String recipeId) {
        if (server == null) {
            return false;
        }
        String id = ForgeRecipeManager.normalizeId(recipeId);
        return load(server).sessions.values().stream()
                .anyMatch(session -> id.equals(session.recipeId));
    }

    /**
     * Determines whether a support block currently hosts an ongoing session.
     *
     * @param server minecraft server coordinating shared state
     * @param worldId world whose state is read or updated
     * @param support support block coordinate
     * @return A value indicating whether session at
     */
    public static synchronized boolean hasSessionAt(MinecraftServer server, String worldId, class_2338 support) {
        if (server == null || worldId == null || support == null) {
            return false;
        }

        support = canonicalPosition(server, worldId, support);
        return load(server).sessions.containsKey(key(worldId, support));
    }

        /**
         * Determines whether the session at this station uses the recipe.
         *
         * @param server minecraft server coordinating shared state
         * @param worldId world whose state is read or updated
         * @param support support block coordinate
         * @param recipeId forge recipe identifier
         * @return A value indicating whether the session at this position uses the recipe
         */
        public static synchronized boolean sessionUsesRecipeAt(
                MinecraftServer server,
                String worldId,
                class_2338 support,
                String recipeId
        ) {
            if (server == null || worldId == null || support == null) {
                return false;
            }

            support = canonicalPosition(server, worldId, support);
            Session session = load(server).sessions.get(key(worldId, support));
            return session != null
                    && ForgeRecipeManager.normalizeId(recipeId).equals(session.recipeId);
        }

    /**
     * Returns visual status data used by the service interface.
     *
     * @param player  player handling the operation
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @param status Status information to serialize or display
     * @return The forge state to display
     */
    public static synchronized View view(class_3222 player, class_3218 world, class_2338 support, String status) {
        // Interrupted transactions are resolved before the state is read, so the view reflects
        // them.
        recoverPlayerTransactions(player);
        support = canonicalPosition(world, support);
        if (!isLit(world, support)) {
            return new View(
                    "idle",
                    "",
                    "",
                    true,
                    0L,
                    0L,
                    "Vous devez allumer la forge pour l'utiliser.",
                    List.of()
            );
        }
        if (ForgeStationManager.at(player.method_5682(), world, support) == null) {
            String message = cleanStatus(status);
            if (message.isBlank()) {
                message = "Cette forge n'a pas encore reçu le sceau de la corporation.";
            }
            return new View("idle", "", "", true, 0L, 0L, message, List.of());
        }

        int mastery = forgeMastery(player);
        boolean staff = RenrenixPermissions.isStaff(player);
        boolean professional = canUse(player);
        Session session = load(player.method_5682()).sessions.get(key(world, support));
        boolean continuingRescueWork = session != null
                && session.rescueService
                && session.belongsTo(player);
        // The rescue rules apply only to players without the job, and they limit the list to
        // recipes the rescue service allows.
        boolean rescueAccess = !professional
                && (continuingRescueWork || ForgeRescueNpcManager.canUseStation(player, world, support));
        List<ForgeRecipe.Display> recipes = ForgeStationManager.recipesFor(player.method_5682(), world, support).stream()
                .filter(ForgeRecipe::enabled)
                .filter(recipe -> !rescueAccess
                        || ForgeRescueNpcManager.allowsRecipe(player.method_5682(), recipe))
                .filter(recipe -> staff || rescueAccess || mastery >= recipe.requiredMastery())
                .map(recipe -> recipe.display(item -> availableMaterialCount(player, item)))
                .toList();

        if (session == null) {
            return new View("idle", "", "", true, 0L, 0L, cleanStatus(status), recipes);
        }

        boolean snapshotAvailable = resolveWorkSpec(player.method_5682(), session) != null;
        // Without a readable snapshot, only staff count as owner, since only they can recover.
        boolean owner = snapshotAvailable
                ? session.belongsTo(player) || staff
                : staff;
        long remaining = snapshotAvailable && ForgeSequence.isTimed(session.stage)
                ? Math.max(0L, session.stageReadyAt - System.currentTimeMillis())
                : 0L;
        // For example, 300 ms after the last attempt this shows 600 ms left.
        long actionCooldown = snapshotAvailable
                ? Math.max(0L, ACTION_COOLDOWN_MILLIS - (System.currentTimeMillis() - session.lastAttemptAt))
                : 0L;
        String message = cleanStatus(status);
        if (session.transactionPhase == ForgeTransactionState.Phase.CLAIMING && message.isBlank()) {
            message = "Le maître de forge vérifie encore la remise de votre ouvrage.";
        } else if (!snapshotAvailable && message.isBlank()) {
            message = staff
                    ? "Le registre de cet ouvrage est illisible : restituez les matériaux à l'artisan."
                    : "Le registre de cet ouvrage est illisible. Prévenez un intendant.";
        } else if (!owner && message.isBlank()) {
            message = "Forge occupée par " + safeOwner(session.ownerName) + ".";
        }
        return new View(
                snapshotAvailable ? session.stage.name().toLowerCase(Locale.ROOT) : "orphaned",
                session.recipeId,
                safeOwner(session.ownerName),
                owner,
                remaining,
                actionCooldown,
                message,
                recipes
        );
    }

        /**
         * Applies the requested action to the proven forging state.
         *
         * @param player  player handling the operation
         * @param world  world containing the relevant state
         * @param support  support block coordinate
         * @param action immediate player action that must be verified server-side
         * @param recipeId forge recipe identifier
         * @return The calculated result containing the outcome and message
         */
        public static synchronized ActionResult act(
                class_3222 player,
                class_3218 world,
                class_2338 support,
                String action,
                String recipeId
        ) {
            recoverPlayerTransactions(player);
            support = canonicalPosition(world, support);
            if (!canUse(player, world, support)) {
                return fail("Seuls les Forgerons et les intendants peuvent utiliser cette forge.");
            }
            if (!ForgeStationManager.canUse(player, world, support)) {
                return fail("Cette forge privée est réservée à ses propriétaires ou locataires.");
            }
            if (!isLit(world, support)) {
            return fail("Vous devez allumer la forge pour l'utiliser.");
            }
            if (ForgeStationManager.at(player.method_5682(), world, support) == null) {
            return fail("Cette forge n'a pas encore reçu le sceau de la corporation.");
            }

            ForgeData data = load(player.method_5682());
            String stationKey = key(world, support);
            Session session = data.sessions.get(stationKey);
            String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
            // heat is handled before the session checks because it is the only action that expects
            // no session.
            if ("heat".equals(cleanAction)) {
                if (session != null) {
                    return fail(session.belongsTo(player)
                            ? "Un ouvrage est déjà en cours."
                            : "Cette forge est déjà occupée.");
                }
                ForgeRecipe requestedRecipe = ForgeRecipeManager.byId(player.method_5682(), recipeId);
                if (requestedRecipe != null
                        && !ForgeStationManager.allowsRecipe(
                        player.method_5682(),
                        world,
                        support,
                        requestedRecipe.id()
                )) {
                    return fail("Cette recette n'est pas assignée à ce haut fourneau.");
                }
                return start(player, world, support, data, stationKey, requestedRecipe);
            }

            if (session == null) {
                return fail("Aucun ouvrage n'est en cours sur cette forge.");
            }
            // While the debit is unproven, only staff recover may touch the session. Every other
            // action waits for recovery.
            if (session.transactionPhase == ForgeTransactionState.Phase.PREPARED
                    && (!"recover".equals(cleanAction) || !RenrenixPermissions.isStaff(player))) {
                return fail("La preuve durable du débit est encore en vérification. L'ouvrage reste PREPARED sous garde.");
            }
            if (session.transactionPhase == ForgeTransactionState.Phase.CLAIMING) {
                return fail("Le maître de forge scelle encore la remise précédente.");
            }
            if (!session.belongsTo(player) && !RenrenixPermissions.isStaff(player)) {
                return fail("Cet ouvrage appartient à " + safeOwner(session.ownerName) + ".");
            }

            // A null here means neither the snapshot nor the current recipe can describe the work.
            WorkSpec work = resolveWorkSpec(player.method_5682(), session);
            if (work == null) {
                if ("recover".equals(cleanAction) && RenrenixPermissions.isStaff(player)) {
                    return recoverOrphan(player, data, stationKey, session);
                }
                return fail("Le registre de cet ouvrage est illisible. Prévenez un intendant.");
            }

            long now = System.currentTimeMillis();
            long sinceAttempt = now - session.lastAttemptAt;
            // The attempt time is updated before the check, so every attempt, even a refused one,
            // restarts the cooldown.
            session.lastAttemptAt = now;
            // A negative gap, from a clock moving backwards, does not block. For example, a last
            // attempt at 10 000 and now at 10 300 gives a 600 ms wait, shown as "0.6 s".
            if (sinceAttempt >= 0L && sinceAttempt < ACTION_COOLDOWN_MILLIS) {
                long wait = Math.max(1L, ACTION_COOLDOWN_MILLIS - sinceAttempt);
                return fail("Votre geste est trop rapide : attendez " + formatSeconds(wait) + " s.");
            }

            ActionResult result = switch (cleanAction) {
                case "hammer" -> hammer(player, world, support, data, stationKey, session, work, now);
                case "quench" -> quench(world, support, data, stationKey, session, work, now);
                case "collect" -> collect(player, world, support, data, stationKey, session, work);
                case "recover" -> session.transactionPhase == ForgeTransactionState.Phase.PREPARED
                        && RenrenixPermissions.isStaff(player)
                        ? recoverOrphan(player, data, stationKey, session)
                        : fail("Ce geste n'appartient pas au travail de la forge.");
                default -> fail("Ce geste n'appartient pas au travail de la forge.");
            };
            return result;
    }

    /**
     * Applies a forge mastery action: diagnostic of the held item, refund of the
     * engaged materials or acceleration of the current stage.
     *
     * @param player player handling the operation
     * @param skillId ability identifier used by the profession tree
     * @return A value indicating whether mastery action succeeded
     */
    public static synchronized boolean masteryAction(class_3222 player, String skillId) {
        if (!ArtisanMastery.available(player, "forgeron")) {
            return false;
        }
        // The diagnostic needs no forge and no session.
        if ("forgeron_diagnostic".equals(skillId)) {
            class_1799 held = player.method_6047();
            if (held.method_7960()) {
                return ArtisanMastery.fail(player, "Tenez l’équipement à examiner.");
            }
            List<String> services = ForgeRecipeManager.all(player.method_5682()).stream()
                    .filter(ForgeRecipe::enabled)
                    .filter(recipe -> recipe.workType() != ForgeWorkType.CRAFT)
                    .filter(recipe -> matchesSource(
                            recipe.workType(), decodeStack(recipe.requiredInputSnbt()), held))
                    .limit(4)
                    .map(recipe -> recipe.label() + " [" + recipe.quality().defaultLabel()
                            + ", maîtrise " + recipe.requiredMastery() + "] : "
                            + recipe.materialSummary())
                    .toList();
            player.method_7353(RpText.info("Diagnostic : " + held.method_7964().getString()
                    + " · "
                    + (held.method_7963()
                    ? held.method_7936() - held.method_7919()
                    + " / " + held.method_7936() + " de durabilité"
                    : "sans usure")
                    + (services.isEmpty()
                    ? ". Aucun service correspondant dans le registre."
                    : ". " + String.join(" ; ", services))), false);
            ArtisanMastery.feedback(
                    player,
                    "Diagnostic terminé : détails dans le journal.",
                    class_3417.field_14833
            );
            return true;
        }

        recoverPlayerTransactions(player);
        ForgeData data = load(player.method_5682());
        class_3218 world = player.method_51469();
        long now = System.currentTimeMillis();
        for (ForgeStationManager.Furnace furnace : ForgeStationManager.all(player.method_5682())) {
            // Only placed, loaded, lit and usable forges in the player's world within 6 blocks
            // count. The distance is compared squared.
            if (!furnace.placed()
                    || !furnace.worldId().equals(world.method_27983().method_29177().toString())
                    || player.method_5707(class_243.method_24953(furnace.position())) > 6.0 * 6.0
                    || !world.method_22340(furnace.position())
                    || !ForgeStationManager.canUse(player, world, furnace.position())
                    || !isLit(world, furnace.position())) {
                continue;
            }
            String key = key(world, furnace.position());
            Session session = data.sessions.get(key);
            if (session == null
                    || !session.belongsTo(player)
                    || session.transactionPhase != ForgeTransactionState.Phase.ACTIVE) {
                continue;
            }
            if ("forgeron_reprise".equals(skillId)) {
                // A refund requires materials that were really debited, and a finished work cannot
                // be taken apart.
                if (!Boolean.TRUE.equals(session.materialsDebited)
                        || session.stage == ForgeSequence.Stage.READY) {
                    continue;
                }
                List<class_1799> payload = ingredientSnapshotPayload(session);
                if (payload == null) {
                    continue;
                }
                // The refund returns the stored snapshot of what was debited, including any
                // reduction from the economy mastery.
                ActionResult result = beginClaim(player, data, key, session, CLAIM_REFUND, payload);
                if (!result.success()) {
                    return ArtisanMastery.fail(player, result.message());
                }
                ArtisanMastery.feedback(
                        player,
                        "Ouvrage démonté : seuls les matériaux réellement engagés vous sont rendus.",
                        class_3417.field_14559
                );
                return true;
            }
            if ("forgeron_ajustement".equals(skillId)
                    && ForgeSequence.isTimed(session.stage)
                    && !session.masteryAdjusted
                    && session.stageReadyAt - now > 1_000L) {
                Session before = session.copy();
                session.masteryAdjusted = true;
                session.stageReadyAt = ArtisanMastery.accelerate(
                        session.stageReadyAt,
                        now,
                        ForgeMastery.rank(player, "ajustement")
                );
                if (!save(player.method_5682(), data)) {
                    // The copy replaces the changed object in the map. Code after a failed save
                    // must read the session from the map again.
                    data.sessions.put(key, before);
                    return false;
                }
                ArtisanMastery.feedback(
                        player,
                        "Geste précis : l’étape avance plus vite. Une intervention par ouvrage.",
                        class_3417.field_14559
                );
                return true;
            }
        }
        return ArtisanMastery.fail(
                player,
                "Approchez votre forge allumée : votre ouvrage doit être en cours et permettre ce geste."
        );
    }

    /**
     * Staff recovery path for an unreadable recipe snapshot.
     *
     * @param player  player handling the operation
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param session current forge work session
     * @return The transfer result that was performed
     */
    private static ActionResult recoverOrphan(class_3222 player, ForgeData data, String stationKey, Session session) {
        if (session.transactionPhase == ForgeTransactionState.Phase.PREPARED) {
            DurableTransactionPolicy.MarkerEvidence marker = durableDebitMarker(player.method_5682(), session);
            if (marker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
                return fail("La preuve durable du débit PREPARED est illisible. La forge reste sous garde.");
            }
            // With no debit on disk, the session can be freed without returning anything.
            if (marker == DurableTransactionPolicy.MarkerEvidence.ABSENT) {
                data.sessions.remove(stationKey);
                if (!save(player.method_5682(), data)) {
                    data.sessions.put(stationKey, session);
                    return fail("La session PREPARED sans débit prouvé ne peut pas encore être libérée.");
                }
                finishRescueSession(player.method_5682(), session);
                return ok("La forge a été libérée : aucun débit durable n'était enregistré.");
            }
            // The debit is still on disk, but the rollback has already run in memory. Resuming now
            // could return the materials twice.
            class_3222 preparedOwner = onlineOwner(player.method_5682(), session);
            if (session.rollbackPending && preparedOwner != null
                    && !preparedOwner.method_5752().contains(debitTag(session.transactionId))) {
                return fail("Le débit durable existe encore, mais le rollback est visible dans la session courante. "
                        + "Reconnectez l'artisan pour reprendre sans duplication.");
            }
        }
        // Records without this flag cannot tell whether anything was taken, so they stay guarded.
        if (session.materialsDebited == null) {
            return fail("Les anciens registres ne permettent pas de rendre les matériaux sans risque.");
        }

        if (!session.materialsDebited) {
            data.sessions.remove(stationKey);
            if (!save(player.method_5682(), data)) {
                data.sessions.put(stationKey, session);
                return fail("La forge refuse de libérer cet ouvrage pour le moment.");
            }
            finishRescueSession(player.method_5682(), session);
            return ok("La forge a été libérée.");
        }

        class_3222 owner = onlineOwner(player.method_5682(), session);
        // The refund goes to the owner's inventory, so the owner has to be online.
        if (owner == null) {
            return fail("L'artisan doit être présent pour reprendre ses matériaux.");
        }

        List<class_1799> refund = ingredientSnapshotPayload(session);
        if (refund == null || refund.isEmpty()) {
            return fail("Le registre des matériaux est incomplet : la forge reste sous garde.");
        }
        ActionResult result = beginClaim(owner, data, stationKey, session, CLAIM_REFUND, refund);
        if (result.success() && owner != player) {
            owner.method_7353(RpText.success("Les matériaux de votre ouvrage invalide ont été restitués."), false);
            return ok("Matériaux rendus à " + owner.method_7334().getName() + ".");
        }
        return result;
    }

    /**
     * Starts the forging process.
     *
     * @param player  player handling the operation
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param recipe forge recipe
     * @return The calculated result containing the outcome and message
     */
    private static ActionResult start(
            class_3222 player,
            class_3218 world,
            class_2338 support,
            ForgeData data,
            String stationKey,
            ForgeRecipe recipe
    ) {
        if (recipe == null) {
            return fail("Recette de forge inconnue.");
        }
        // This flag is stored in the session. Later checks read the stored value, not the player's
        // current job.
        boolean rescueService = !canUse(player);
        if (rescueService && player.method_7337()) {
            return fail("Le service de secours exige les matériaux réels de l'ouvrage.");
        }
        if (rescueService && !ForgeRescueNpcManager.canStart(player, world, support, recipe)) {
            return fail("Cette offre n'appartient pas au service débutant du Forgeron de secours.");
        }
        ForgeServicePolicy.Decision access = serviceDecision(player, recipe);
        if (access != ForgeServicePolicy.Decision.ALLOWED) {
            return fail(serviceDecisionMessage(access, recipe));
        }
        // No plan is built when method_7337() holds. Such sessions record materialsDebited=false,
        // so no materials are ever returned for them.
        List<RemovedStack> removalPlan = player.method_7337() ? List.of() : planDebit(player, recipe);
        if (!player.method_7337() && removalPlan == null) {
            return fail("Matériaux manquants : " + recipe.materialSummary() + ".");
        }
        // At most one entry is reduced per start. The loop stops at the first entry where
        // economicalCount is below the planned count. The reduced stack is also what gets
        // snapshotted, so a refund returns only what was actually taken.
        if (!player.method_7337() && ArtisanMastery.savesOne(
                ForgeMastery.rank(player, "economie"),
                player.method_6051().method_43057()
        )) {
            ArrayList<RemovedStack> economical = new ArrayList<>(removalPlan);
            for (int i = 0; i < economical.size(); i++) {
                RemovedStack entry = economical.get(i);
                int count = ArtisanMastery.economicalCount(
                        entry.stack().method_7947(), entry.stack().method_7963());
                if (count < entry.stack().method_7947()) {
                    class_1799 reduced = entry.stack().method_7972();
                    reduced.method_7939(count);
                    economical.set(i, new RemovedStack(entry.slot(), reduced));
                    removalPlan = List.copyOf(economical);
                    break;
                }
            }
        }

        long now = System.currentTimeMillis();
        Session session = new Session();
        session.owner = player.method_5667().toString();
        session.ownerName = player.method_7334().getName();
        session.recipeId = recipe.id();
        session.stage = ForgeSequence.Stage.HEATING;
        session.stageReadyAt = now + adjustedHeatDuration(player, recipe);
        session.lastAttemptAt = now;
        session.transactionPhase = ForgeTransactionState.Phase.PREPARED;
        session.transactionId = UUID.randomUUID().toString();
        session.materialsDebited = !player.method_7337();
        session.rescueService = rescueService;
        // The output, ingredients, experience and timings are frozen into the session here, so
        // later recipe edits do not change work in progress. Mastery adjustments are then applied
        // on top of the frozen values.
        if (!snapshotSession(session, recipe, removalPlan)) {
            return fail("Le plan de cet ouvrage ne peut pas être inscrit dans le registre.");
        }
        session.hammerMillis = ForgeMastery.duration(player, recipe, session.hammerMillis, "martelage");
        session.waterMillis = ForgeMastery.duration(player, recipe, session.waterMillis, "trempe");
        // collect later reads this value back through resolveWorkSpec, clamped to 0..10 000.
        session.experience = ForgeMastery.experience(
                session.experience, ForgeMastery.rank(player, "transmission"));
        data.sessions.put(stationKey, session);
        // The session is written as PREPARED before the inventory is touched. If the server stops
        // after the debit, the file still holds a record that recovery can match against the debit
        // tag. If this write fails, nothing has been taken yet, which is why the message says the
        // materials are intact.
        if (!save(player.method_5682(), data)) {
            data.sessions.remove(stationKey);
            return fail("La forge refuse l'ouvrage : vos matériaux sont intacts.");
        }

        List<class_1799> inventoryBeforeDebit = DurablePlayerDataProof.snapshotInventory(player);
        String debitTag = debitTag(session.transactionId);
        // The debit tag goes onto the player before the removal, so the next player save carries
        // the tag and the reduced inventory together. The tag found on disk is what later proves
        // the debit. Each tag is built from this session's transaction id.
        if (!player.method_5780(debitTag)) {
            data.sessions.remove(stationKey);
            // The session is dropped in memory whether or not this save succeeds. If the file
            // still holds the PREPARED entry, recovery finds no debit tag for it.
            save(player.method_5682(), data);
            return fail("La forge ne peut plus inscrire d'ouvrage pour le moment.");
        }
        // applyRemovalPlan checks every planned slot before removing anything, so a false result
        // means the inventory is as it was. Only the tag and the session have to be undone here.
        if (!applyRemovalPlan(player, removalPlan)) {
            player.method_5738(debitTag);
            data.sessions.remove(stationKey);
            save(player.method_5682(), data);
            savePlayerData(player);
            return fail("Votre besace a changé : la préparation est annulée.");
        }
        List<class_1799> inventoryAfterDebit = DurablePlayerDataProof.snapshotInventory(player);
        savePlayerData(player);
        // The proof is read back from the saved player data, not from memory. Only a tag that
        // reached disk lets the session become ACTIVE. Any other result goes to the rollback,
        // which receives both inventory snapshots taken around the debit.
        DurableTransactionPolicy.MarkerEvidence debitProof = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(), debitTag);
        if (DurableTransactionPolicy.afterDebitSave(debitProof)
                != DurableTransactionPolicy.DebitCommit.ACTIVATE) {
            return rollbackUnprovenDebit(
                    player, data, stationKey, session, removalPlan,
                    inventoryBeforeDebit, inventoryAfterDebit);
        }
        // ACTIVE and the cleared rollback guard are saved together. The tag is removed only after
        // this save, so at every point either the session file or the player file shows the debit.
        session.transactionPhase = ForgeTransactionState.Phase.ACTIVE;
        session.rollbackPending = false;
        if (!save(player.method_5682(), data)) {
            // Only the phase is put back in memory. The debit tag stays on the player and on disk,
            // so a later recovery pass can promote the session from that tag.
            session.transactionPhase = ForgeTransactionState.Phase.PREPARED;
            return fail("La forge garde vos matériaux. Rouvrez-la pour poursuivre.");
        }
        // Once ACTIVE is on disk the tag has no further use. If the following player save is lost,
        // recovery removes a leftover tag that belongs to an ACTIVE session.
        player.method_5738(debitTag);
        savePlayerData(player);
        if (rescueService) {
            ForgeRescueNpcManager.markWorkStarted(player, world, support);
        }
        effectsHeat(world, support);
        return ok("L'ouvrage chauffe désormais au cœur du foyer.");
    }

    /**
     * Processes the hammer request.
     *
     * @param player  player handling the operation
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param session current forge work session
     * @param work work specification of the session
     * @param now current time in milliseconds
     * @return The calculated result containing the outcome and message
     */
    private static ActionResult hammer(
            class_3222 player,
            class_3218 world,
            class_2338 support,
            ForgeData data,
            String stationKey,
            Session session,
            WorkSpec work,
            long now
    ) {
        // Reaching the stage deadline exactly counts as elapsed.
        boolean elapsed = now >= session.stageReadyAt;
        ForgeSequence.Transition transition = ForgeSequence.hammer(session.stage, elapsed);
        if (!transition.accepted()) {
            if ((session.stage == ForgeSequence.Stage.HEATING
                    || session.stage == ForgeSequence.Stage.HAMMERING)
                    && !elapsed) {
                return fail(stageWaitMessage(session.stage, session.stageReadyAt - now));
            }
            return fail(session.stage == ForgeSequence.Stage.QUENCH_READY
                    || session.stage == ForgeSequence.Stage.QUENCHING
                    ? "Le martelage est terminé : passez à la trempe."
                    : "Cet ouvrage ne peut plus être martelé.");
        }

        Session before = session.copy();
        session.stage = transition.stage();
        // Only the HAMMERING stage gets a deadline. The stage after it holds 0.
        session.stageReadyAt = session.stage == ForgeSequence.Stage.HAMMERING
                ? now + adjustedHammerDuration(player, work.hammerMillis())
                : 0L;
        if (!save(player.method_5682(), data)) {
            // The copy replaces the changed session in the map, so a failed save leaves the stage
            // as it was.
            data.sessions.put(stationKey, before);
            return fail("Le maître de forge n'a pas pu consigner cette étape. Recommencez.");
        }
        effectsHammer(world, support, session.stage == ForgeSequence.Stage.HAMMERING ? 1 : 2);
        return session.stage == ForgeSequence.Stage.HAMMERING
                ? ok("Martelage commencé. Laissez le métal prendre sa forme.")
                : ok("Martelage terminé. L'ouvrage peut maintenant être plongé dans l'eau.");
    }

    /**
     * Processes the quench request.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param session current forge work session
     * @param work work specification of the session
     * @param now current time in milliseconds
     * @return The calculated result containing the outcome and message
     */
    private static ActionResult quench(
            class_3218 world,
            class_2338 support,
            ForgeData data,
            String stationKey,
            Session session,
            WorkSpec work,
            long now
    ) {
        boolean elapsed = now >= session.stageReadyAt;
        ForgeSequence.Transition transition = ForgeSequence.quench(session.stage, elapsed);
        if (!transition.accepted()) {
            if (session.stage == ForgeSequence.Stage.QUENCHING && !elapsed) {
                return fail(stageWaitMessage(session.stage, session.stageReadyAt - now));
            }
            return fail("Terminez d'abord la chauffe et le martelage.");
        }

        Session before = session.copy();
        session.stage = transition.stage();
        // Only the QUENCHING stage gets a deadline. The stage after it holds 0.
        session.stageReadyAt = session.stage == ForgeSequence.Stage.QUENCHING
                ? now + work.waterMillis()
                : 0L;
        if (!save(world.method_8503(), data)) {
            data.sessions.put(stationKey, before);
            return fail("Le maître de forge n'a pas pu consigner la trempe. Recommencez.");
        }
        effectsQuench(world, support);
        return session.stage == ForgeSequence.Stage.QUENCHING
                ? ok("L'ouvrage est plongé dans l'eau. Laissez la trempe agir.")
                : ok("Trempe terminée. L'ouvrage peut être récupéré.");
    }

    /**
     * Processes the collect request.
     *
     * @param player  player handling the operation
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param session current forge work session
     * @param work work specification of the session
     * @return The calculated result containing the outcome and message
     */
    private static ActionResult collect(
            class_3222 player,
            class_3218 world,
            class_2338 support,
            ForgeData data,
            String stationKey,
            Session session,
            WorkSpec work) {
    if (!ForgeSequence.canCollect(session.stage)) {
                return fail("L'ouvrage n'est pas encore terminé.");
        }

        boolean originalOwner = session.belongsTo(player);
        int experienceBefore = session.experience;
        RpProfile profile = RpDataManager.get(player);
        // Experience goes only to the owner while they hold the job, so staff collecting for
        // someone else grant none.
        boolean experienceEligible = originalOwner && "forgeron".equals(JobSkillManager.currentJob(profile));
        session.experienceEligible = experienceEligible;
        // The activity names the recipe, world and 16-block column of the station. For example, x
        // = -1 gives -1 and x = 17 gives 1.
        session.experienceActivity = session.recipeId + "@" + world.method_27983().method_29177()
                + ":" + Math.floorDiv(support.method_10263(), 16)
                + ":" + Math.floorDiv(support.method_10260(), 16);
        session.experience = work.experience();
        if (experienceEligible && hasForgePassive(profile, "signature-maitre")) {
            // The bonus adds at least 1. For example, 2 becomes 3, and 10 becomes 13.
            session.experience = Math.max(session.experience + 1, Math.round(session.experience * 1.25F));
        }
        ActionResult claimed = beginClaim(player, data, stationKey, session, CLAIM_OUTPUT,
                List.of(work.output().method_7972()));
        if (!claimed.success()) {
            Session current = data.sessions.get(stationKey);
            if (current != null && current.transactionPhase != ForgeTransactionState.Phase.CLAIMING) {
                current.experience = experienceBefore;
            }
            return claimed;
        }
        effectsCollect(world, support);
        return ok(work.label() + " récupéré. La forge est de nouveau libre.");
    }

    /**
     * Recovers the player's interrupted debit and claim transactions.
     *
     * @param player  player handling the operation
     */
    public static synchronized void recoverPlayerTransactions(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return;
        }
        ForgeData data = load(player.method_5682());
        // The keys are copied because entries are removed during the pass.
        for (String stationKey : new ArrayList<>(data.sessions.keySet())) {
            Session session = data.sessions.get(stationKey);
            if (session == null) {
                continue;
            }
            // A CLAIMING session is resumed by its claimant, who is not necessarily the owner:
            // staff may collect, and a refund is claimed by whoever ran it.
            if (session.transactionPhase == ForgeTransactionState.Phase.CLAIMING) {
                if (!session.claimBelongsTo(player)) {
                    continue;
                }
                ActionResult result = recoverClaim(player, data, stationKey, session);
                if (result.success()) {
                    player.method_7353(RpText.success(result.message()), false);
                }
                continue;
            }
            // The debit tag name is built from the transaction id, so sessions without a canonical
            // id cannot be matched to a tag and are skipped.
            if (!session.belongsTo(player) || !validTransactionId(session.transactionId)) {
                continue;
            }
            String marker = debitTag(session.transactionId);
            DurableTransactionPolicy.MarkerEvidence markerEvidence = DurablePlayerDataProof.marker(
                    player.method_5682(), player.method_5667(), marker);
            DurableTransactionPolicy.PreparedRecovery preparedRecovery =
                    DurableTransactionPolicy.recoverPrepared(markerEvidence);
            // The PREPARED entry disappears only once its removal is saved. On failure it is put
            // back and retried on a later pass.
            if (session.transactionPhase == ForgeTransactionState.Phase.PREPARED
                    && preparedRecovery == DurableTransactionPolicy.PreparedRecovery.CANCEL_PREPARED) {
                data.sessions.remove(stationKey);
                if (!save(player.method_5682(), data)) {
                    data.sessions.put(stationKey, session);
                    continue;
                }
                finishRescueSession(player.method_5682(), session);
                player.method_7353(RpText.info(
                        "Préparation de forge incomplète annulée : aucun débit joueur n'était enregistré."
                ), false);
                continue;
            }
            // With rollbackPending set, the rollback may already have restored the materials and
            // removed the tag in memory while the disk still shows the tag. Promoting in that
            // state would leave the player with both the materials and running work. Promotion
            // therefore also requires the tag to still be present in memory.
            if (session.transactionPhase == ForgeTransactionState.Phase.PREPARED
                    && preparedRecovery == DurableTransactionPolicy.PreparedRecovery.PROMOTE_ACTIVE
                    && (!session.rollbackPending || player.method_5752().contains(marker))) {
                // The previous guard value is kept so that a failed save puts the session back
                // exactly as it was, still PREPARED.
                boolean previousRollbackPending = session.rollbackPending;
                session.transactionPhase = ForgeTransactionState.Phase.ACTIVE;
                session.rollbackPending = false;
                if (save(player.method_5682(), data)) {
                    // The tag is removed only after ACTIVE has been saved, the same order as in
                    // start.
                    player.method_5738(marker);
                    savePlayerData(player);
                    player.method_7353(RpText.success(
                            "Ouvrage restauré après interruption : le débit enregistré a été confirmé."
                    ), false);
                } else {
                    session.transactionPhase = ForgeTransactionState.Phase.PREPARED;
                    session.rollbackPending = previousRollbackPending;
                }
            } else if (session.transactionPhase == ForgeTransactionState.Phase.ACTIVE
                    && markerEvidence == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
                // An ACTIVE session whose tag is still on disk means the tag removal at the end of
                // start was not saved. The stale tag is cleared now.
                player.method_5738(marker);
                savePlayerData(player);
            }
        }
        // The cleanup runs after the recovery above, so only transactions still pending keep their
        // tags, markers and receipts.
        cleanupConfirmedReceipts(player, data);
    }

    /**
     * Confirms or resumes an interrupted claim from the durable player data.
     *
     * @param player  player handling the operation
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param session current forge work session
     * @return The calculated result containing the outcome and message
     */
    private static ActionResult recoverClaim(
            class_3222 player,
            ForgeData data,
            String stationKey,
            Session session
    ) {
        // The payload is rebuilt from the session and tagged with the same id and claim type that
        // were inserted, so the saved inventory can be searched for exactly those stacks.
        List<class_1799> payload = claimPayload(session);
        if (payload == null || payload.isEmpty()) {
            return fail("Le sceau de remise est illisible. L'ouvrage reste sous garde.");
        }
        DurableTransactionPolicy.ClaimEvidence presence = DurablePlayerDataProof.claim(
                player.method_5682(), player.method_5667(), CLAIM_NBT, session.transactionId, payload);
        String claimMarker = DurablePlayerDataProof.claimMarker(CLAIM_SCOPE, session.transactionId);
        boolean claimMarkerInMemory = player.method_5752().contains(claimMarker);
        DurableTransactionPolicy.MarkerEvidence deliveryMarker = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(), claimMarker);
        // The delivery marker on disk takes precedence over the inventory scan, but disk and
        // memory must agree. Present on disk and absent in memory means memory has changed since
        // the save. Present in memory and absent on disk means the save has not landed. Both cases
        // count as unreadable, so nothing is delivered twice or dropped. Only when the marker is
        // absent in both places does the payload scan decide.
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            presence = claimMarkerInMemory
                    ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                    : DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        } else if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            presence = DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        } else if (claimMarkerInMemory) {
            presence = DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        }
        DurableTransactionPolicy.ClaimRecovery recovery = DurableTransactionPolicy.recoverClaim(
                presence, false);
        if (recovery == DurableTransactionPolicy.ClaimRecovery.COMPLETE) {
            // Experience is granted before the session is removed. Its receipt makes a repeated
            // pass skip the grant, so an interruption here leads only to a retry, never to a
            // second grant.
            ActionResult experience = ensureOutputExperience(player, session);
            if (experience != null) {
                return experience;
            }
            data.sessions.remove(stationKey);
            // If this save fails, the markers, stack tags and receipt are all still in place, so
            // the next pass reaches COMPLETE again.
            if (!save(player.method_5682(), data)) {
                data.sessions.put(stationKey, session);
                return fail("L'ouvrage a déjà été remis, mais le registre doit encore être scellé.");
            }
            finishRescueSession(player.method_5682(), session);
            // Markers, the transaction tags on delivered stacks and the experience receipt are
            // cleared only after the session is gone from disk.
            DurablePlayerDataProof.removeClaimMarker(player, CLAIM_SCOPE, session.transactionId);
            stripTransactionReceipts(player, session.transactionId);
            savePlayerData(player);
            clearOutputExperienceReceipt(player, session);
            return ok("La remise précédente est confirmée.");
        }
        if (recovery == DurableTransactionPolicy.ClaimRecovery.DELIVER) {
            // DELIVER hands the same payload over again. deliverClaim checks space again first.
            return deliverClaim(player, data, stationKey, session, payload);
        }
        return fail(presence == DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                ? "La sauvegarde joueur est illisible. L'ouvrage reste CLAIMING sous garde."
                : "La remise est incomplète. L'ouvrage reste sous garde pour éviter toute perte.");
    }

    /**
     * Seals a transaction before handing the output or refund to the player.
     *
     * @param recipient target player
     * @param data forge data that this operation reads or modifies
     * @param stationKey key that this operation reads or modifies
     * @param session current forge work session
     * @param claimType claim type value
     * @param basePayload base payload value
     * @return The transfer result that was performed
     */
    private static ActionResult beginClaim(
            class_3222 recipient,
            ForgeData data,
            String stationKey,
            Session session,
            String claimType,
            List<class_1799> basePayload
    ) {
        // A valid stored id is reused, so the debit and the claim of one session share one id. A
        // fresh id is made only when the stored one is missing or not canonical.
        String transactionId = validTransactionId(session.transactionId)
                ? session.transactionId
                : UUID.randomUUID().toString();
        List<class_1799> payload = tagPayload(basePayload, transactionId, claimType);
        if (payload == null || payload.isEmpty()) {
            return fail("La remise ne possède aucun contenu valide.");
        }
        // Space is checked on a simulated copy before CLAIMING is saved, so a full inventory
        // leaves the session untouched.
        if (!canInsertAll(recipient, payload)) {
            return fail("Inventaire plein : l'ouvrage reste en sécurité dans la forge.");
        }

        Session before = session.copy();
        session.transactionId = transactionId;
        session.transactionPhase = ForgeTransactionState.Phase.CLAIMING;
        session.claimant = recipient.method_5667().toString();
        session.claimType = claimType;
        // CLAIMING and the claimant are persisted before any stack is handed over. From then on,
        // only the claimant's recovery can finish or undo the claim.
        if (!save(recipient.method_5682(), data)) {
            data.sessions.put(stationKey, before);
            return fail("La remise est suspendue : le registre n'a pas pu être scellé.");
        }
        return deliverClaim(recipient, data, stationKey, session, payload);
    }

        /**
         * Performs output or refund delivery.
         *
         * @param recipient target player
         * @param data forge data that this operation reads or modifies
         * @param stationKey key that this operation reads or modifies
         * @param session current forge work session
         * @param payload stacks to deliver
         * @return The transfer result that was performed
         */
        private static ActionResult deliverClaim(
                class_3222 recipient,
                ForgeData data,
                String stationKey,
                Session session,
                List<class_1799> payload
        ) {
            // This is checked again because recovery may call this long after beginClaim, when the
            // inventory has changed.
            if (!canInsertAll(recipient, payload)) {
                return fail("Inventaire plein : l'ouvrage reste sous garde dans la forge.");
            }

            // The snapshot taken before the marker and insertion is what an exact undo restores.
            List<class_1799> inventoryBeforeClaim = DurablePlayerDataProof.snapshotInventory(recipient);
            // The claim marker is added before insertion so that the following save carries the
            // marker and the stacks together.
            if (!DurablePlayerDataProof.addClaimMarker(recipient, CLAIM_SCOPE, session.transactionId)) {
                return fail("Le reçu durable de la remise n'a pas pu être préparé.");
            }
            // Insertion can stop partway. The partial inventory snapshot lets the rollback remove
            // exactly what was inserted.
            if (!insertClaimPayload(recipient, payload)) {
                List<class_1799> partialInventory = DurablePlayerDataProof.snapshotInventory(recipient);
                return rollbackUnprovenClaim(
                        recipient, session, inventoryBeforeClaim, partialInventory,
                        "La remise a été interrompue avant sa sauvegarde."
                );
            }

            List<class_1799> inventoryWithClaim = DurablePlayerDataProof.snapshotInventory(recipient);
            savePlayerData(recipient);
            DurableTransactionPolicy.MarkerEvidence markerProof = DurablePlayerDataProof.marker(
                    recipient.method_5682(),
                    recipient.method_5667(),
                    DurablePlayerDataProof.claimMarker(CLAIM_SCOPE, session.transactionId)
            );
            // A marker on disk proves the whole delivery. An unreadable marker stays unreadable.
            // Only an absent marker falls back to scanning the saved inventory for the tagged
            // payload.
            DurableTransactionPolicy.ClaimEvidence proof =
                    markerProof == DurableTransactionPolicy.MarkerEvidence.PRESENT
                            ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                            : markerProof == DurableTransactionPolicy.MarkerEvidence.UNREADABLE
                            ? DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                            : DurablePlayerDataProof.claim(
                            recipient.method_5682(),
                            recipient.method_5667(),
                            CLAIM_NBT,
                            session.transactionId,
                            payload
                    );
            DurableTransactionPolicy.ClaimCommit commit = DurableTransactionPolicy.afterClaimSave(proof);
            if (commit == DurableTransactionPolicy.ClaimCommit.COMPLETE) {
                // Success finishes through recoverClaim, so a fresh delivery and a recovered one
                // complete by the same steps.
                return recoverClaim(recipient, data, stationKey, session);
            }
            if (commit == DurableTransactionPolicy.ClaimCommit.HOLD) {
                // HOLD means part of the payload is saved. The stacks are neither removed nor
                // delivered again, and the session stays CLAIMING.
                return fail("La sauvegarde ne contient qu'une partie de la remise. "
                        + "L'ouvrage reste CLAIMING sous garde.");
            }
            return rollbackUnprovenClaim(
                    recipient, session, inventoryBeforeClaim, inventoryWithClaim,
                    "La sauvegarde complète de la remise n'a pas pu être prouvée."
            );
        }

    /**
     * Grants crafting experience alongside an output-delivery claim.
     *
     * @param player  player handling the operation
     * @param session current forge work session
     * @return A failure result, or null when the claim may be completed
     */
    private static ActionResult ensureOutputExperience(class_3222 player, Session session) {
        // Returns null when the claim may finish. Refunds, ineligible claims and claims with no
        // experience grant nothing.
        if (CLAIM_REFUND.equals(session.claimType)
                || !Boolean.TRUE.equals(session.experienceEligible)
                || session.experience <= 0) {
            return null;
        }
        if (!validTransactionId(session.transactionId)) {
            return fail("Le reçu d'expérience de forge est illisible. L'ouvrage reste sous garde.");
        }
        RpProfile profile = RpDataManager.get(player);
        // An existing receipt means this transaction's experience was already saved once.
        if (profile.hasForgeExperienceReceipt(session.transactionId)) {
            return null;
        }

        // The receipt and the experience go into one profile save. If that save fails, both are
        // rolled back in memory, so a retry starts from the same state.
        RpProfile.WorkExperienceReceiptState receiptBefore = profile.snapshotWorkExperienceReceipts();
        if (!profile.addForgeExperienceReceipt(session.transactionId)) {
            return fail("Le reçu d'expérience de forge ne peut pas être préparé.");
        }
        String activity = session.experienceActivity == null || session.experienceActivity.isBlank()
                ? session.recipeId + "@reprise"
                : session.experienceActivity;
        JobSkillManager.ExperienceTransaction experience =
                JobSkillManager.beginExperienceTransaction(
                        player, profile, session.experience, "forge", activity);
        if (!RpDataManager.save(player)) {
            JobSkillManager.rollbackExperienceTransaction(profile, experience);
            profile.restoreWorkExperienceReceipts(receiptBefore);
            return fail("L'expérience de forge et son reçu n'ont pas pu être sauvegardés. "
                    + "L'ouvrage reste sous garde.");
        }
        // The experience is committed only after the profile save succeeded.
        JobSkillManager.commitExperienceTransaction(player, profile, experience);
        return null;
    }

    /**
     * Removes the requested forging receipt.
     *
     * @param player  player handling the operation
     * @param session current forge work session
     */
    private static void clearOutputExperienceReceipt(class_3222 player, Session session) {
        if (!CLAIM_OUTPUT.equals(session.claimType)
                || !validTransactionId(session.transactionId)) {
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        // A receipt left behind here is also dropped later by cleanupConfirmedReceipts, which
        // keeps only receipts of pending output claims.
        if (profile.removeForgeExperienceReceipt(session.transactionId)) {
            RpDataManager.save(player);
        }
    }

    /**
     * Builds the plan for debiting service costs.
     *
     * @param player  player handling the operation
     * @param recipe forge recipe
     * @return The resulting cost plan, or null when materials are missing
     */
    private static List<RemovedStack> planDebit(class_3222 player, ForgeRecipe recipe) {
        // reservedBySlot stops one slot from being counted twice. For example, with 6 items in
        // slot 3 and one of them reserved as the source, only 5 remain for the materials.
        Map<Integer, Integer> reservedBySlot = new HashMap<>();
        List<RemovedStack> planned = new ArrayList<>();

        // Non-craft work consumes one exact source stack in addition to the
        // ordinary material list.
        if (recipe.workType() != ForgeWorkType.CRAFT) {
            class_1799 template = decodeStack(recipe.requiredInputSnbt());
            int sourceSlot = findExactSourceSlot(player, recipe.workType(), template);
            if (sourceSlot < 0) {
                return null;
            }
            // The source always counts as exactly one item, whatever the slot holds.
            class_1799 source = player.method_31548().method_5438(sourceSlot).method_7972();
            source.method_7939(1);
            planned.add(new RemovedStack(sourceSlot, source));
            reservedBySlot.put(sourceSlot, 1);
        }

        for (ForgeRecipe.Material material : recipe.materials()) {
            int remaining = material.count();
            // Slots are used in index order, within the allowed limit only.
            for (int slot = 0; slot < allowedSlotLimit(player) && remaining > 0; slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (!stack.method_31574(material.item())) {
                    continue;
                }
                int available = Math.max(0, stack.method_7947()
                        - reservedBySlot.getOrDefault(slot, 0));
                int amount = Math.min(remaining, available);
                if (amount > 0) {
                    class_1799 snapshot = stack.method_7972();
                    snapshot.method_7939(amount);
                    planned.add(new RemovedStack(slot, snapshot));
                    reservedBySlot.merge(slot, amount, Integer::sum);
                    remaining -= amount;
                }
            }
            // One short material rejects the whole plan, so nothing is ever partly debited.
            if (remaining > 0) {
                return null;
            }
        }
        return List.copyOf(planned);
    }

    /**
     * Evaluates whether the service decision can be completed.
     *
     * @param player  player handling the operation
     * @param recipe forge recipe
     * @return The service policy decision
     */
    private static ForgeServicePolicy.Decision serviceDecision(class_3222 player, ForgeRecipe recipe) {
        // Staff are evaluated at mastery 20, rescue-service users at mastery 1.
        boolean rescueService = !canUse(player);
        int mastery = RenrenixPermissions.isStaff(player)
                ? 20
                : rescueService ? 1 : forgeMastery(player);
        // CRAFT work needs no source item, so the input flags are passed as satisfied.
        if (recipe.workType() == ForgeWorkType.CRAFT) {
            return ForgeServicePolicy.evaluate(
                    recipe.workType(),
                    recipe.enabled(),
                    true,
                    true,
                    true,
                    mastery,
                    recipe.requiredMastery()
            );
        }
        class_1799 template = decodeStack(recipe.requiredInputSnbt());
        boolean inputPresent = template != null && inventoryContainsItem(player, template);
        int exactSlot = template == null ? -1 : findExactSourceSlot(player, recipe.workType(), template);
        boolean exactInput = exactSlot >= 0;
        // Damage is checked only on the exact matching slot, not on other stacks of the same item.
        boolean damaged = exactInput && player.method_31548().method_5438(exactSlot).method_7986();
        return ForgeServicePolicy.evaluate(
                recipe.workType(),
                recipe.enabled(),
                inputPresent,
                exactInput,
                damaged,
                mastery,
                recipe.requiredMastery()
        );
    }

    /**
     * Formats the forging service refusal message.
     *
     * @param decision decision value
     * @param recipe forge recipe
     * @return A textual representation of service decision message
     */
    private static String serviceDecisionMessage(
            ForgeServicePolicy.Decision decision,
            ForgeRecipe recipe
    ) {
        return switch (decision) {
            case ALLOWED -> "";
            case RECIPE_DISABLED -> "Cet ouvrage est désactivé par le staff.";
            case MASTERY_TOO_LOW -> "Maîtrise Forgeron " + recipe.requiredMastery() + " requise pour cet ouvrage.";
            case MISSING_INPUT -> "L'objet source configuré doit se trouver dans votre sac.";
            case WRONG_INPUT -> "L'objet source ne correspond pas exactement à la variante configurée.";
            case NOT_DAMAGED -> "La réparation exige un objet réellement endommagé.";
        };
    }

    /**
     * Reads the current forging mastery level.
     *
     * @param player  player handling the operation
     * @return The forging service mastery level.
     */
    private static int forgeMastery(class_3222 player) {
        return RpDataManager.get(player).getJobSkillProgress("forgeron").getMasteryLevel();
    }

    /**
     * Checks whether the inventory contains the requested item.
     *
     * @param player  player handling the operation
     * @param template forging template item
     * @return A value indicating whether inventory contains item
     */
    private static boolean inventoryContainsItem(class_3222 player, class_1799 template) {
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            if (player.method_31548().method_5438(slot).method_31574(template.method_7909())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the exact input slot matched by this recipe.
     *
     * @param player  player handling the operation
     * @param type forging work type
     * @param template forging template item
     * @return The slot index, or -1 when none matches.
     */
    private static int findExactSourceSlot(
            class_3222 player,
            ForgeWorkType type,
            class_1799 template
    ) {
        if (template == null || template.method_7960()) {
            return -1;
        }
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            class_1799 candidate = player.method_31548().method_5438(slot);
            if (matchesSource(type, template, candidate)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Verifies whether source matches.
     *
     * @param type forging work type
     * @param template object used as a reference
     * @param candidate stack to check
     * @return A value indicating whether source matches
     */
    static boolean matchesSource(ForgeWorkType type, class_1799 template, class_1799 candidate) {
        if (type == null || template == null || candidate == null
                || template.method_7960() || candidate.method_7960()
                || !candidate.method_31574(template.method_7909())) {
            return false;
        }
        // Both sides are reduced to a count of 1, so the stack size never affects the match.
        class_1799 expected = template.method_7972();
        expected.method_7939(1);
        class_1799 actual = candidate.method_7972();
        actual.method_7939(1);
        // For REPAIR the candidate must pass method_7963() and method_7986(). The "Damage" key is
        // then removed from both sides, so the damage value is the only thing allowed to differ.
        if (type == ForgeWorkType.REPAIR) {
            if (!candidate.method_7963() || !candidate.method_7986()) {
                return false;
            }
            if (expected.method_7985()) {
                expected.method_7969().method_10551("Damage");
            }
            if (actual.method_7985()) {
                actual.method_7969().method_10551("Damage");
            }
        }
        return class_1799.method_31577(expected, actual);
    }

    /**
     * Calculates the number of available materials.
     *
     * @param player  player handling the operation
     * @param item forging item
     * @return The calculated result.
     */
    private static int availableMaterialCount(class_3222 player, class_1792 item) {
        if (player == null || item == null) {
            return 0;
        }
        // -1 is returned as the value when method_7337() holds, and no count is taken.
        if (player.method_7337()) {
            return -1;
        }

        int available = 0;
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            class_1799 stack = player.method_31548().field_7547.get(slot);
            if (stack.method_31574(item)) {
                // The total is capped at 64 * 27 = 1728. For example, 1700 plus a stack of 64
                // gives 1728.
                available = Math.min(64 * 27, available + stack.method_7947());
            }
        }
        return available;
    }

        /**
         * Applies a debited material plan.
         *
         * @param player  player handling the operation
         * @param planned planned removals
         * @return A value indicating whether the operation succeeded
         */
        private static boolean applyRemovalPlan(class_3222 player, List<RemovedStack> planned) {
            // All entries are checked before any is removed, so a failed check leaves the
            // inventory unchanged.
            for (RemovedStack entry : planned) {
                if (entry.slot() < 0 || entry.slot() >= allowedSlotLimit(player)) {
                    return false;
                }
                class_1799 current = player.method_31548().method_5438(entry.slot());
                // The slot must still match the planned snapshot and hold at least the planned
                // count. This catches changes made since the plan was built.
                if (!class_1799.method_31577(current, entry.stack())
                        || current.method_7947() < entry.stack().method_7947()) {
                    return false;
                }
            }
            for (RemovedStack entry : planned) {
                player.method_31548().method_5438(entry.slot()).method_7934(entry.stack().method_7947());
            }
            LimitedInventoryManager.sync(player);
            return true;
        }

        /**
         * Restores the exact player state when the debit proof is absent.
         */
        private static ActionResult rollbackUnprovenDebit(
                class_3222 player,
                ForgeData data,
                String stationKey,
                Session session,
                List<RemovedStack> removalPlan,
                List<class_1799> inventoryBeforeDebit,
                List<class_1799> inventoryAfterDebit
        ) {
            // The rollback guard is persisted before the inventory is touched.
            session.rollbackPending = true;
            // If the guard cannot be saved, nothing is restored. The session stays PREPARED with
            // its tag, and recovery decides later.
            if (!save(player.method_5682(), data)) {
                session.rollbackPending = false;
                return fail("Le débit n'est pas prouvé et la garde de rollback ne peut pas être persistée. "
                        + "L'ouvrage reste PREPARED intact.");
            }
            // The restore happens only while the inventory still equals the snapshot taken right
            // after the debit. Any change since then makes an exact restore impossible, and the
            // session stays guarded.
            if (!DurablePlayerDataProof.restoreInventoryIfUnchanged(
                    player, inventoryAfterDebit, inventoryBeforeDebit)) {
                return fail("Le débit joueur n'a pas pu être prouvé ni restauré exactement. "
                        + "L'ouvrage reste PREPARED sous garde.");
            }
            LimitedInventoryManager.sync(player);
            String marker = debitTag(session.transactionId);
            // The tag is removed only after the restore. Together with the saved guard, this stops
            // recovery from promoting the session once the tag is gone from memory.
            player.method_5738(marker);
            savePlayerData(player);
            DurableTransactionPolicy.MarkerEvidence markerAfterRollback = DurablePlayerDataProof.marker(
                    player.method_5682(), player.method_5667(), marker);
            // Only the slots named in the plan are compared on disk against the before-debit
            // snapshot. An empty plan has nothing to compare.
            Map<Integer, class_1799> restoredSlots = DurablePlayerDataProof.selectedMainSlots(
                    inventoryBeforeDebit,
                    removalPlan.stream().map(RemovedStack::slot).toList()
            );
            boolean slotsMatch = removalPlan.isEmpty()
                    || DurablePlayerDataProof.mainSlots(
                    player.method_5682(), player.method_5667(), restoredSlots)
                    == DurablePlayerDataProof.SlotEvidence.MATCH;
            if (!DurableTransactionPolicy.mayRemovePreparedAfterRollback(
                    markerAfterRollback, slotsMatch)) {
                return fail("Le retour exact des matériaux n'est pas encore prouvé sur disque. "
                        + "L'ouvrage reste PREPARED sous garde.");
            }
            // The session is released only once the disk shows the debit undone, both the tag and
            // the restored slots.
            data.sessions.remove(stationKey);
            if (!save(player.method_5682(), data)) {
                data.sessions.put(stationKey, session);
                return fail("Vos matériaux sont restaurés durablement, mais le registre PREPARED doit encore être libéré.");
            }
            // The result is a failure even when everything was restored, because no work was
            // started.
            return fail("Ouvrage annulé : le débit durable n'a pas été confirmé et "
                    + "vos matériaux ont été restaurés.");
        }

        /**
         * Removes an unproven claim only from the exact in-memory inventory transition.
         */
        private static ActionResult rollbackUnprovenClaim(
                class_3222 player,
                Session session,
                List<class_1799> inventoryBeforeClaim,
                List<class_1799> inventoryWithClaim,
                String reason
        ) {
            // This uses the same guard as the debit rollback: the stacks are removed only if
            // nothing has changed since the delivery snapshot.
            if (!DurablePlayerDataProof.restoreInventoryIfUnchanged(
                    player, inventoryWithClaim, inventoryBeforeClaim)) {
                return fail(reason + " La copie en mémoire ne peut pas être retirée avec certitude ; "
                        + "la session reste CLAIMING sous garde.");
            }
            // The claim marker is removed and saved before the disk is scanned, so the scan sees
            // the state after the undo.
            DurablePlayerDataProof.removeClaimMarker(player, CLAIM_SCOPE, session.transactionId);
            LimitedInventoryManager.sync(player);
            savePlayerData(player);
            List<class_1799> payload = claimPayload(session);
            DurableTransactionPolicy.ClaimEvidence removalProof = DurablePlayerDataProof.claim(
                    player.method_5682(), player.method_5667(), CLAIM_NBT, session.transactionId, payload);
            // Only proof that the copy is gone from disk allows the claim to be tried again.
            // Otherwise the session stays CLAIMING.
            if (DurableTransactionPolicy.mayKeepMemoryRollback(removalProof)) {
                return fail(reason + " La copie mémoire a été retirée durablement ; "
                        + "la remise pourra être retentée.");
            }
            return fail(reason + " Le retrait durable reste incertain ; aucune copie n'est réexposée "
                    + "et la session reste CLAIMING sous garde.");
        }

    /**
     * Stores the output, debited ingredients, experience and timings of the recipe in the session.
     *
     * @param session current forge work session
     * @return Whether the snapshot fits in the registry.
     */
    private static boolean snapshotSession(
            Session session,
            ForgeRecipe recipe,
            List<RemovedStack> removalPlan
    ) {
        // The rescue service signs the output with a fixed name instead of the owner's.
        class_1799 output = recipe.createOutput(
                session.rescueService ? "Forgeron de secours" : session.ownerName
        );
        stripClaimTags(output);
        String outputSnbt = encodeStack(output);
        if (outputSnbt == null) {
            return false;
        }
        List<StoredStack> ingredients = new ArrayList<>();
        for (RemovedStack removed : removalPlan) {
            // More than 36 planned entries makes the snapshot, and so the start, fail.
            if (ingredients.size() >= MAX_INGREDIENT_SNAPSHOTS) {
                return false;
            }
            String snbt = encodeStack(removed.stack());
            if (snbt == null) {
                return false;
            }
            ingredients.add(new StoredStack(removed.slot(), snbt));
        }
        session.outputSnbt = outputSnbt;
        session.outputLabel = recipe.label();
        session.experience = recipe.experience();
        session.hammerMillis = recipe.hammerMillis();
        session.waterMillis = recipe.waterMillis();
        session.ingredientSnapshots = ingredients;
        return true;
    }

    /**
     * Resolves the best available work specification.
     *
     * @param server minecraft server coordinating shared state
     * @param session current forge work session
     * @return The resolved work specification or fallback data.
     */
    private static WorkSpec resolveWorkSpec(MinecraftServer server, Session session) {
        class_1799 snapshot = decodeStack(session.outputSnbt);
        if (snapshot != null
                && !snapshot.method_7960()
                && validDuration(session.hammerMillis)
                && validDuration(session.waterMillis)) {
            return new WorkSpec(
                    cleanLabel(session.outputLabel, snapshot.method_7964().getString()),
                    snapshot,
                    Math.max(0, Math.min(10_000, session.experience)),
                    session.hammerMillis,
                    session.waterMillis
            );
        }

        // The fallback uses the current recipe, so its output and timings may differ from what was
        // planned at start.
        ForgeRecipe current = ForgeRecipeManager.byId(server, session.recipeId);
        if (current == null) {
            return null;
        }
        return new WorkSpec(
                current.label(),
                current.createOutput(
                        session.rescueService ? "Forgeron de secours" : session.ownerName
                ),
                current.experience(),
                current.hammerMillis(),
                current.waterMillis()
        );
    }

    /**
     * Creates a reference copy of recorded input items.
     *
     * @param session current forge work session
     * @return The calculated result or collection.
     */
    private static List<class_1799> ingredientSnapshotPayload(Session session) {
        // An empty, missing or oversized list gives null, so no refund is made from a partial
        // record.
        if (session.ingredientSnapshots == null
                || session.ingredientSnapshots.isEmpty()
                || session.ingredientSnapshots.size() > MAX_INGREDIENT_SNAPSHOTS) {
            return null;
        }
        List<class_1799> payload = new ArrayList<>();
        for (StoredStack stored : session.ingredientSnapshots) {
            class_1799 stack = stored == null ? null : decodeStack(stored.stackSnbt);
            if (stack == null || stack.method_7960()) {
                // A single unreadable entry voids the whole payload.
                return null;
            }
            payload.add(stack);
        }
        return List.copyOf(payload);
    }

    /**
     * Creates the complete payload protected by transaction NBT.
     *
     * @param session current forge work session
     * @return The pending session payload to persist.
     */
    private static List<class_1799> claimPayload(Session session) {
        List<class_1799> base;
        // Any claim type other than output or refund has no payload.
        if (CLAIM_REFUND.equals(session.claimType)) {
            base = ingredientSnapshotPayload(session);
        } else if (CLAIM_OUTPUT.equals(session.claimType)) {
            class_1799 output = decodeStack(session.outputSnbt);
            base = output == null || output.method_7960() ? null : List.of(output);
        } else {
            base = null;
        }
        return tagPayload(base, session.transactionId, session.claimType);
    }

    /**
     * Tags every stack with the transaction id and claim type.
     *
     * @param base base payload value
     * @param transactionId transaction id value
     * @param claimType claim type value
     * @return The resulting payload.
     */
    private static List<class_1799> tagPayload(
            List<class_1799> base,
            String transactionId,
            String claimType) {
        // Without a canonical id no tags can be written, so the payload is null.
        if (base == null || base.isEmpty() || !validTransactionId(transactionId)) {
            return null;
        }
        List<class_1799> tagged = new ArrayList<>();
        for (class_1799 source : base) {
            if (source == null || source.method_7960()) {
                return null;
            }
            class_1799 stack = source.method_7972();
            stack.method_7948().method_10582(CLAIM_NBT, transactionId);
            stack.method_7948().method_10582(CLAIM_TYPE_NBT, claimType);
            tagged.add(stack);
        }
        return List.copyOf(tagged);
    }

    /**
     * Simulates insertion of the entire payload before mutating an inventory.
     *
     * @param player  player handling the operation
     * @param payload stacks to deliver
     * @return A value indicating whether insert all is available
     */
    private static boolean canInsertAll(class_3222 player, List<class_1799> payload) {
        // The simulation runs on copies of the allowed slots. Stacks merge into matching partial
        // stacks first, then fill empty slots. For example, 30 items with a maximum of 64 go 14
        // into a matching stack of 50, then 16 into the first empty slot.
        List<class_1799> simulated = new ArrayList<>();
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            simulated.add(player.method_31548().method_5438(slot).method_7972());
        }
        for (class_1799 source : payload) {
            class_1799 remaining = source.method_7972();
            for (class_1799 current : simulated) {
                if (remaining.method_7960() || !class_1799.method_31577(current, remaining)
                        || current.method_7947() >= current.method_7914()) {
                    continue;
                }
                int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
                current.method_7933(moved);
                remaining.method_7934(moved);
            }
            for (int slot = 0; slot < simulated.size() && !remaining.method_7960(); slot++) {
                if (!simulated.get(slot).method_7960()) {
                    continue;
                }
                class_1799 inserted = remaining.method_7972();
                // An empty slot takes at most one full stack, so a larger remainder spreads over
                // several slots.
                inserted.method_7939(Math.min(remaining.method_7947(), remaining.method_7914()));
                simulated.set(slot, inserted);
                remaining.method_7934(inserted.method_7947());
            }
            if (!remaining.method_7960()) {
                return false;
            }
        }
        return true;
    }

        /**
         * Inserts the complete payload into the allowed slots.
         *
         * @param player  player handling the operation
         * @param payload stacks to deliver
         * @return A value indicating whether the operation succeeded
         */
        private static boolean insertClaimPayload(class_3222 player, List<class_1799> payload) {
            for (class_1799 stack : payload) {
                class_1799 remaining = LimitedInventoryManager.insertIntoAllowedSlots(player, stack);
                // An earlier stack may already be inserted when this fails. The caller undoes it
                // from its snapshots.
                if (!remaining.method_7960()) {
                    return false;
                }
            }
            LimitedInventoryManager.sync(player);
            return true;
        }

    /**
     * Removes transaction receipts from delivered output.
     *
     * @param player  player handling the operation
     * @param transactionId transaction id value
     */
    private static void stripTransactionReceipts(class_3222 player, String transactionId) {
        boolean changed = false;
        // Every slot up to method_5439() is scanned, not just the allowed limit, so tagged stacks
        // moved anywhere in the inventory are cleaned.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasTransaction(stack, transactionId)) {
                stripClaimTags(stack);
                changed = true;
            }
        }
        if (changed) {
            LimitedInventoryManager.sync(player);
        }
    }

    /**
     * Strips the receipts, debit tags and claim markers of the player's
     * transactions that are no longer pending.
     *
     * @param player  player handling the operation
     * @param data forge data that this operation reads or modifies
     */
    private static void cleanupConfirmedReceipts(class_3222 player, ForgeData data) {
        // pending holds this player's claims in progress, and pendingDebits holds the tags of this
        // player's sessions that are not claiming. Anything tagged or marked with another id is
        // treated as finished.
        Set<String> pending = new HashSet<>();
        Set<String> pendingDebits = new HashSet<>();
        Set<String> pendingExperience = new HashSet<>();
        for (Session session : data.sessions.values()) {
            if (session != null
                    && session.transactionPhase == ForgeTransactionState.Phase.CLAIMING
                    && session.claimBelongsTo(player)
                    && validTransactionId(session.transactionId)) {
                pending.add(session.transactionId);
                if (CLAIM_OUTPUT.equals(session.claimType)
                        && Boolean.TRUE.equals(session.experienceEligible)) {
                    pendingExperience.add(session.transactionId);
                }
            }
            // Debit tags stay for any owned session that is not CLAIMING, including ACTIVE ones
            // whose tag removal has not been saved yet.
            if (session != null
                    && session.belongsTo(player)
                    && session.transactionPhase != ForgeTransactionState.Phase.CLAIMING
                    && validTransactionId(session.transactionId)) {
                pendingDebits.add(debitTag(session.transactionId));
            }
        }

        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack == null || stack.method_7960() || !stack.method_7985()) {
                continue;
            }
            String transactionId = stack.method_7969().method_10558(CLAIM_NBT);
            // Only stacks whose id is a canonical UUID are stripped. A stack tagged by another
            // player's pending claim is not in this set and is stripped too.
            if (validTransactionId(transactionId) && !pending.contains(transactionId)) {
                stripClaimTags(stack);
                changed = true;
            }
        }
        for (String commandTag : new ArrayList<>(player.method_5752())) {
            if (commandTag.startsWith(DEBIT_TAG_PREFIX)
                    && !pendingDebits.contains(commandTag)) {
                player.method_5738(commandTag);
                changed = true;
                continue;
            }
            // The transaction id is the rest of the tag after the scope prefix.
            if (commandTag.startsWith(DurablePlayerDataProof.claimMarkerPrefix(CLAIM_SCOPE))) {
                String transactionId = commandTag.substring(
                        DurablePlayerDataProof.claimMarkerPrefix(CLAIM_SCOPE).length());
                if (validTransactionId(transactionId) && !pending.contains(transactionId)) {
                    player.method_5738(commandTag);
                    changed = true;
                }
            }
        }
        if (changed) {
            savePlayerData(player);
        }
        RpProfile profile = RpDataManager.get(player);
        // Experience receipts are kept only for output claims that are still pending.
        if (profile.retainForgeExperienceReceipts(pendingExperience)) {
            RpDataManager.save(player);
        }
    }

    /**
     * Determines whether this stack belongs to the requested transaction.
     *
     * @param stack stack being inspected, split, or carried in slot
     * @param transactionId transaction id value
     * @return A value indicating whether transaction is present
     */
    private static boolean hasTransaction(class_1799 stack, String transactionId) {
        return stack != null
                && !stack.method_7960()
                && stack.method_7985()
                && transactionId != null
                && transactionId.equals(stack.method_7969().method_10558(CLAIM_NBT));
    }

    /**
     * Removes the forging transaction tags from a delivered or retried stack.
     *
     * @param stack stack being inspected, split, or carried in slot
     */
    private static void stripClaimTags(class_1799 stack) {
        if (stack == null || !stack.method_7985()) {
            return;
        }
        stack.method_7969().method_10551(CLAIM_NBT);
        stack.method_7969().method_10551(CLAIM_TYPE_NBT);
    }

    /**
     * Serializes a stack to SNBT.
     *
     * @param stack stack being inspected, split, or carried in slot
     * @return The SNBT text, or null when the stack is empty or too large.
     */
    private static String encodeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        String snbt = stack.method_7953(new class_2487()).method_10714();
        // Text over 9 216 characters gives null, which makes snapshotSession refuse the work
        // instead of storing a truncated stack.
        return snbt.length() <= MAX_SESSION_STACK_SNBT ? snbt : null;
    }

    /**
     * Converts the inventory item snapshot.
     *
     * @param snbt snbt value
     * @return The decoded value.
     */
    private static class_1799 decodeStack(String snbt) {
        if (snbt == null || snbt.isBlank() || snbt.length() > MAX_SESSION_STACK_SNBT) {
            return null;
        }
        try {
            class_1799 stack = class_1799.method_7915(class_2522.method_10718(snbt));
            // An empty result or any parse error gives null, so callers treat it as an unreadable
            // snapshot.
            return stack.method_7960() ? null : stack;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Saves player data in a controlled manner.
     *
     * @param player  player handling the operation
     */
    private static void savePlayerData(class_3222 player) {
        // The inventory is synced before the save so the file holds the same contents the proofs
        // are compared with.
        LimitedInventoryManager.sync(player);
        ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
    }

    /**
     * Resolves the online owner of the session.
     *
     * @param server minecraft server coordinating shared state
     * @param session current forge work session
     * @return The resolved online participant.
     */
    private static class_3222 onlineOwner(MinecraftServer server, Session session) {
        try {
            // An owner that is not a valid UUID counts as offline.
            return server.method_3760().method_14602(UUID.fromString(session.owner));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static void finishRescueSession(MinecraftServer server, Session session) {
        if (server == null || session == null || !session.rescueService || session.owner == null) {
            return;
        }
        try {
            ForgeRescueNpcManager.finishWork(server, UUID.fromString(session.owner));
        } catch (IllegalArgumentException ignored) {
            // Unreadable owner identifiers cannot be routed to a player.
        }
    }

    /**
     * Validates a persisted transaction identifier before it enters a tag.
     *
     * @param transactionId transaction id value
     * @return A value indicating whether transaction ID
     */
    private static boolean validTransactionId(String transactionId) {
        if (transactionId == null) {
            return false;
        }
        try {
            // The round trip accepts only the canonical lowercase form. Short or uppercase forms
            // that UUID.fromString accepts are rejected, because the tag and marker names are
            // built from the exact text.
            return UUID.fromString(transactionId).toString().equals(transactionId);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Builds the debit marker.
     *
     * @param transactionId transaction id value
     * @return A textual representation of debit tag.
     */
    private static String debitTag(String transactionId) {
        return DEBIT_TAG_PREFIX + transactionId;
    }

    /** Reads debit evidence without mistaking an unreadable profile for a missing debit. */
    private static DurableTransactionPolicy.MarkerEvidence durableDebitMarker(
            MinecraftServer server,
            Session session
    ) {
        if (server == null || session == null || !validTransactionId(session.transactionId)) {
            return DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
        }
        // An owner that is not a UUID reads as UNREADABLE, never ABSENT, so a broken record is
        // never taken as proof that nothing was debited.
        try {
            return DurablePlayerDataProof.marker(
                    server, UUID.fromString(session.owner), debitTag(session.transactionId));
        } catch (IllegalArgumentException exception) {
            return DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
        }
    }

    /**
     * Validates the persisted forging duration.
     *
     * @param millis millis value
     * @return A value indicating whether duration is valid
     */
    private static boolean validDuration(long millis) {
        // Valid durations range from 1 second to 1 hour. Anything else makes resolveWorkSpec fall
        // back to the current recipe.
        return millis >= 1_000L && millis <= 60L * 60L * 1_000L;
    }

    /**
     * Returns a normalized output label.
     *
     * @param label visible label
     * @param fallback fallback value
     * @return The effective text.
     */
    private static String cleanLabel(String label, String fallback) {
        String clean = label == null || label.isBlank() ? fallback : label.trim();
        // The label is trimmed and cut to 96 characters. A blank label uses the fallback.
        return clean.substring(0, Math.min(96, clean.length()));
    }

    /**
     * Returns the number of main inventory slots the player may use, limited
     * to 27 when the limited inventory applies.
     *
     * @param player  player handling the operation
     * @return The value requested by allowed slot limit.
     */
    private static int allowedSlotLimit(class_3222 player) {
        int mainSize = player.method_31548().field_7547.size();
        // 27 slots when the limited inventory applies, otherwise the full main size. The minimum
        // also covers a main size below 27.
        return Math.min(
                LimitedInventoryManager.usesLimitedInventory(player) ? 3 * 9 : mainSize,
                mainSize
        );
    }

    /**
     * Returns adjusted heat duration.
     *
     * @param player  player handling the operation
     * @param recipe forge recipe
     * @return The resulting duration.
     */
    private static long adjustedHeatDuration(class_3222 player, ForgeRecipe recipe) {
        RpProfile profile = RpDataManager.get(player);
        // The passive takes 25% off, but never below 1 second. For example, 3000 ms becomes 2250
        // ms, and 1200 ms becomes 1000 ms instead of 900 ms.
        long base = hasForgePassive(profile, "feu-regulier")
                ? Math.max(1_000L, Math.round(recipe.heatMillis() * 0.75D))
                : recipe.heatMillis();
        return ForgeMastery.duration(player, recipe, base, "chauffe");
    }

    /**
     * Calculates the duration after applying the hammer adjustment.
     *
     * @param player  player handling the operation
     * @param hammerMillis hammer value
     * @return The resulting duration.
     */
    private static long adjustedHammerDuration(class_3222 player, long hammerMillis) {
        RpProfile profile = RpDataManager.get(player);
        // This uses the same 25% cut and 1 second floor as heating. It applies on top of the
        // mastery adjustment made in start.
        return hasForgePassive(profile, "maitrise-marteau")
                ? Math.max(1_000L, Math.round(hammerMillis * 0.75D))
                : hammerMillis;
    }

    /**
     * Checks whether the forging passive is active.
     *
     * @param profile player profile being loaded or modified
     * @param id identifier
     * @return A value indicating whether passive
     */
    private static boolean hasForgePassive(RpProfile profile, String id) {
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress("forgeron");
        // The skill must be learned and also equipped. The equipped name is compared without case.
        if (!progress.hasSkill(id)) {
            return false;
        }
        return progress.getEquippedPassiveSkills().stream().anyMatch(id::equalsIgnoreCase);
    }

    /**
     * Builds the formatted forging stage waiting message.
     *
     * @param stage stage value
     * @param remainingMillis remaining millis value
     * @return A textual representation of stage wait message.
     */
    private static String stageWaitMessage(ForgeSequence.Stage stage, long remainingMillis) {
        String action = switch (stage) {
            case HEATING -> "Le métal chauffe encore";
            case HAMMERING -> "Le martelage doit continuer";
            case QUENCHING -> "L'ouvrage doit rester dans l'eau";
            default -> "Patientez";
        };
        // A negative remaining time is clamped so the message never shows a negative wait.
        return action + " (" + formatSeconds(Math.max(1L, remainingMillis)) + " s).";
    }

    /**
     * Formats milliseconds as seconds.
     *
     * @param millis millis value
     * @return The calculated result.
     */
    private static String formatSeconds(long millis) {
        // For example, 1234 ms gives "1.2". Locale.ROOT keeps the decimal point regardless of
        // server locale.
        return String.format(Locale.ROOT, "%.1f", millis / 1000.0D);
    }

    /**
     * Plays the heating effect.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     */
    private static void effectsHeat(class_3218 world, class_2338 support) {
        world.method_8396(null, support, class_3417.field_15006, class_3419.field_15245, 0.9F, 0.9F);
        world.method_14199(
                class_2398.field_11240,
                support.method_10263() + 0.5D,
                support.method_10264() + 0.7D,
                support.method_10260() + 0.5D,
                14,
                0.25D,
                0.18D,
                0.25D,
                0.015D
        );
        world.method_14199(
                class_2398.field_11251,
                support.method_10263() + 0.5D,
                support.method_10264() + 0.9D,
                support.method_10260() + 0.5D,
                8,
                0.20D,
                0.20D,
                0.20D,
                0.01D
        );
    }

    /**
     * Plays the hammer effect.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @param phase phase value
     */
    private static void effectsHammer(class_3218 world, class_2338 support, int phase) {
        // The pitch is 0.96 when hammering starts (phase 1) and 1.00 when it ends (phase 2).
        world.method_8396(null, support, class_3417.field_14559, class_3419.field_15245, 0.85F, 0.92F + phase * 0.04F);
        world.method_14199(
                class_2398.field_11205,
                support.method_10263() + 0.5D,
                support.method_10264() + 1.0D,
                support.method_10260() + 0.5D,
                14,
                0.22D,
                0.12D,
                0.22D,
                0.12D
        );
    }

    /**
     * Plays the effect after quenching.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     */
    private static void effectsQuench(class_3218 world, class_2338 support) {
        world.method_8396(null, support, class_3417.field_15102, class_3419.field_15245, 1.0F, 1.2F);
        world.method_14199(
                class_2398.field_11204,
                support.method_10263() + 0.5D,
                support.method_10264() + 1.0D,
                support.method_10260() + 0.5D,
                22,
                0.30D,
                0.25D,
                0.30D,
                0.04D
        );
        world.method_14199(
                class_2398.field_11202,
                support.method_10263() + 0.5D,
                support.method_10264() + 0.8D,
                support.method_10260() + 0.5D,
                12,
                0.25D,
                0.15D,
                0.25D,
                0.08D
        );
    }

    /**
     * Plays the effect after collection.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     */
    private static void effectsCollect(class_3218 world, class_2338 support) {
        world.method_8396(null, support, class_3417.field_14627, class_3419.field_15248, 0.8F, 1.1F);
    }

    /**
     * Checks whether a session exists.
     *
     * @param server minecraft server coordinating shared state
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @return A value indicating whether session is present
     */
    private static boolean hasSession(MinecraftServer server, class_3218 world, class_2338 support) {
        return server != null
                && world != null
                && support != null
                && load(server).sessions.containsKey(key(world, canonicalPosition(world, support)));
    }

    /**
     * Retrieves the storage key.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @return A textual representation of key.
     */
    private static String key(class_3218 world, class_2338 support) {
        // The position is canonicalized first, so every block of a station maps to the same key.
        return key(world.method_27983().method_29177().toString(), canonicalPosition(world, support));
    }

    /**
     * Retrieves the storage key.
     *
     * @param worldId world whose state is read or updated
     * @param support  support block coordinate
     * @return A textual representation of key.
     */
    private static String key(String worldId, class_2338 support) {
        // The key format is worldId, then "|", then method_10063() of the position. Every lookup
        // must build keys this way.
        return worldId + "|" + support.method_10063();
    }

    /**
     * Loads the stored data.
     *
     * @param server minecraft server coordinating shared state
     * @return The loaded value.
     */
    private static ForgeData load(MinecraftServer server) {
        // normalize runs on each load, so every caller sees sessions that were already repaired or
        // dropped.
        return SafeJsonStorage.load(
                file(server),
                GSON,
                ForgeData.class,
                ForgeData::new,
                ForgeWorkManager::normalize,
                "sessions de forge"
        );
    }

        /**
         * Saves data according to a secure strategy.
         *
         * @param data forge data that this operation reads or modifies
         * @param server minecraft server coordinating shared state
         * @return A value indicating whether the operation succeeded
         */
        private static boolean save(MinecraftServer server, ForgeData data) {
            return SafeJsonStorage.save(file(server), GSON, data, "sessions de forge");
        }

    /**
     * Resolves the stored path.
     *
     * @param server minecraft server coordinating shared state
     * @return The file path.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("forge-sessions.json");
    }

    /**
     * Normalizes restored entries.
     *
     * @param data forge data that this operation reads or modifies
     */
    private static void normalize(ForgeData data) {
        if (data.sessions == null) {
            data.sessions = new HashMap<>();
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Session>> iterator = data.sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Session> entry = iterator.next();
            Session session = entry.getValue();
            // Entries without a key, owner, recipe or stage cannot be resumed and are dropped.
            if (entry.getKey() == null
                    || entry.getKey().isBlank()
                    || session == null
                    || session.owner == null
                    || session.recipeId == null
                    || session.stage == null) {
                iterator.remove();
                continue;
            }
            session.recipeId = ForgeRecipeManager.normalizeId(session.recipeId);
            session.ownerName = safeOwner(session.ownerName);
            if (session.ownerName.length() > 80) {
                session.ownerName = session.ownerName.substring(0, 80);
            }
            // An older record stored only a heating end time. It is moved into stageReadyAt for
            // HEATING sessions.
            if (session.stageReadyAt <= 0L
                    && session.heatReadyAt > 0L
                    && session.stage == ForgeSequence.Stage.HEATING) {
                session.stageReadyAt = session.heatReadyAt;
            }
            // A timed stage without a deadline gets 3 seconds. A deadline more than 1 hour away is
            // pulled back to 1 hour. Untimed stages always hold 0.
            if (ForgeSequence.isTimed(session.stage) && session.stageReadyAt <= 0L) {
                session.stageReadyAt = now + MIGRATION_TIMER_MILLIS;
            } else if (ForgeSequence.isTimed(session.stage)
                    && session.stageReadyAt > now + 60L * 60L * 1_000L) {
                session.stageReadyAt = now + 60L * 60L * 1_000L;
            } else if (!ForgeSequence.isTimed(session.stage)) {
                session.stageReadyAt = 0L;
            }
            // An attempt time in the past is kept. A negative one, or one beyond now plus the
            // cooldown, is reset to now.
            if (session.lastAttemptAt < 0L || session.lastAttemptAt > now + ACTION_COOLDOWN_MILLIS) {
                session.lastAttemptAt = now;
            }
            // A missing phase is read as ACTIVE, as in records written before transactions
            // existed.
            if (session.transactionPhase == null) {
                session.transactionPhase = ForgeTransactionState.Phase.ACTIVE;
            }
            // The rollback guard only has meaning in PREPARED.
            if (session.transactionPhase != ForgeTransactionState.Phase.PREPARED) {
                session.rollbackPending = false;
            }
            if (session.transactionId != null && !validTransactionId(session.transactionId)) {
                session.transactionId = null;
            }
            session.outputLabel = cleanLabel(session.outputLabel, session.recipeId);
            // An oversized output snapshot is dropped, and resolveWorkSpec then uses the current
            // recipe.
            if (session.outputSnbt != null && session.outputSnbt.length() > MAX_SESSION_STACK_SNBT) {
                session.outputSnbt = null;
            }
            session.experience = Math.max(0, Math.min(10_000, session.experience));
            if (session.experienceActivity != null && session.experienceActivity.length() > 192) {
                session.experienceActivity = session.experienceActivity.substring(0, 192);
            }
            if (session.ingredientSnapshots == null) {
                session.ingredientSnapshots = new ArrayList<>();
            } else {
                List<StoredStack> snapshots = new ArrayList<>();
                for (StoredStack stored : session.ingredientSnapshots) {
                    // Unreadable or oversized snapshots are skipped, and at most 36 are kept.
                    if (stored != null
                            && stored.stackSnbt != null
                            && !stored.stackSnbt.isBlank()
                            && stored.stackSnbt.length() <= MAX_SESSION_STACK_SNBT
                            && snapshots.size() < MAX_INGREDIENT_SNAPSHOTS) {
                        snapshots.add(stored);
                    }
                }
                session.ingredientSnapshots = snapshots;
            }
            if (!CLAIM_OUTPUT.equals(session.claimType)
                    && !CLAIM_REFUND.equals(session.claimType)) {
                session.claimType = null;
            }
            // Older CLAIMING records lack this flag. It is derived as an output claimed by the
            // owner outside the rescue service.
            if (session.experienceEligible == null
                    && session.transactionPhase == ForgeTransactionState.Phase.CLAIMING) {
                session.experienceEligible = CLAIM_OUTPUT.equals(session.claimType)
                        && session.owner != null
                        && session.owner.equals(session.claimant)
                        && !session.rescueService;
            }
            // 36 is the length of a UUID string. Anything longer cannot match a player.
            if (session.claimant != null && session.claimant.length() > 36) {
                session.claimant = null;
            }
        }
    }

    /**
     * Returns a successful result.
     *
     * @param message Chat, administrative, or audit message
     * @return The resulting successful result.
     */
    private static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    /**
     * Returns an error result.
     *
     * @param message Chat, administrative, or audit message
     * @return The resulting error result.
     */
    private static ActionResult fail(String message) {
        return new ActionResult(false, message);
    }

    /**
     * Checks whether the forge is lit.
     *
     * @param world  world containing the relevant state
     * @param support  support block coordinate
     * @return A value indicating whether lit is available
     */
    private static boolean isLit(class_3218 world, class_2338 support) {
        if (world == null || support == null) {
            return false;
        }
        support = canonicalPosition(world, support);
        // The loaded check comes first, so an unloaded station is never read and counts as unlit.
        return world.method_22340(support)
                && world.method_8320(support).method_27852(ModBlocks.FORGE_RENRENIX)
                && world.method_8320(support).method_11654(ForgeStationBlock.LIT);
    }

    /**
     * Resolves any block of a station to its canonical position.
     */
    private static class_2338 canonicalPosition(class_3218 world, class_2338 support) {
        if (world == null || support == null) {
            return support;
        }
        return ForgeStationBlock.canonicalPosition(world, support)
                .orElse(support)
                .method_10062();
    }

    /**
     * Resolves a saved station against its owning world and canonicalizes it there.
     */
    private static class_2338 canonicalPosition(
            MinecraftServer server,
            String worldId,
            class_2338 support
    ) {
        if (server == null || worldId == null || support == null) {
            return support;
        }
        // An unparsable world id or a missing world leaves the position as given.
        class_2960 identifier = class_2960.method_12829(worldId);
        if (identifier == null) {
            return support;
        }
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, identifier));
        return world == null ? support : canonicalPosition(world, support);
    }

    /**
     * Cleans the status text.
     *
     * @param status Status information to serialize or display
     * @return The calculated result.
     */
    private static String cleanStatus(String status) {
        return status == null ? "" : status.substring(0, Math.min(status.length(), 160));
    }

    /**
     * Returns the safe owner name.
     *
     * @param owner stored owner name
     * @return The safe owner.
     */
    private static String safeOwner(String owner) {
        return owner == null || owner.isBlank() ? "un autre Forgeron" : owner;
    }

    private record WorkSpec(
            String label,
            class_1799 output,
            int experience,
            long hammerMillis,
            long waterMillis
    ) {
    }

    private record RemovedStack(int slot, class_1799 stack) {
    }

    /**
     * Sessions are keyed by world and canonical station position, with at most one session per
     * station.
     */
    private static final class ForgeData {
        /** Active sessions indexed by world and support block. */
        private Map<String, Session> sessions = new HashMap<>();
    }

    private static final class StoredStack {
        private int slot;
        private String stackSnbt;

        private StoredStack() {
        }

        private StoredStack(int slot, String stackSnbt) {
            this.slot = slot;
            this.stackSnbt = stackSnbt;
        }

        private StoredStack copy() {
            return new StoredStack(slot, stackSnbt);
        }
    }

        /**
         * Serialized to JSON. Every field is checked or repaired by normalize after a load.
         */
        private static final class Session {
            /** Player identifier who owns ongoing work. */
            private String owner;
            /** Owner name shown in operation messages. */
            private String ownerName;
            /** Forge recipe used by the session. */
            private String recipeId;
            /** Current stage of the forging work sequence. */
            private ForgeSequence.Stage stage;
            /** Time at which the current stage completes. */
            private long stageReadyAt;
            /** Whether the adjustment mastery was already used on this work. */
            private boolean masteryAdjusted;
            /** Date of the player last operation attempt. */
            private long lastAttemptAt;
            /** Former heating end time, migrated into stageReadyAt. */
            private long heatReadyAt;
            /** Current durable transaction state of the forging session. */
            private ForgeTransactionState.Phase transactionPhase;
            /** UUID that seals the debit or output claim. */
            private String transactionId;
            /** Player identifier of the claim recipient. */
            private String claimant;
            /** Kind of claim: output or refund. */
            private String claimType;
            /** Serialized expected output item. */
            private String outputSnbt;
            private String outputLabel;
            private int experience;
            private Boolean experienceEligible;
            private String experienceActivity;
            private long hammerMillis;
            private long waterMillis;
            /**
             * A null value marks a record that predates this flag. recoverOrphan refuses to refund
             * such records.
             */
            private Boolean materialsDebited;
            /** Set while an unproven PREPARED debit is being rolled back. */
            private boolean rollbackPending;
            private boolean rescueService;
            private List<StoredStack> ingredientSnapshots = new ArrayList<>();

            private boolean belongsTo(class_3222 player) {
                return owner != null
                        && owner.equals(player.method_5667().toString());
            }

            private boolean claimBelongsTo(class_3222 player) {
                return claimant != null
                        && claimant.equals(player.method_5667().toString());
            }

            private Session copy() {
                Session copy = new Session();
                copy.owner = owner;
                copy.ownerName = ownerName;
                copy.recipeId = recipeId;
                copy.stage = stage;
                copy.stageReadyAt = stageReadyAt;
                copy.masteryAdjusted = masteryAdjusted;
                copy.lastAttemptAt = lastAttemptAt;
                copy.heatReadyAt = heatReadyAt;
                copy.transactionPhase = transactionPhase;
                copy.transactionId = transactionId;
                copy.claimant = claimant;
                copy.claimType = claimType;
                copy.outputSnbt = outputSnbt;
                copy.outputLabel = outputLabel;
                copy.experience = experience;
                copy.experienceEligible = experienceEligible;
                copy.experienceActivity = experienceActivity;
                copy.hammerMillis = hammerMillis;
                copy.waterMillis = waterMillis;
                copy.materialsDebited = materialsDebited;
                copy.rollbackPending = rollbackPending;
                copy.rescueService = rescueService;
                // The ingredient entries are copied one by one. The resulting list is
                // unmodifiable.
                copy.ingredientSnapshots = ingredientSnapshots == null
                        ? new ArrayList<>()
                        : ingredientSnapshots.stream().map(StoredStack::copy).toList();
                return copy;
            }
        }
}
