/*
 * Keeps one alchemy preparation per registered station in a JSON file and moves each one through
 * timed stages and a crash-tolerant protocol for debiting ingredients and handing out items. The
 * player entry points, view and act, first run recoverPlayerTransactions, then start a session,
 * advance its stage, or collect the output through beginClaim, recoverClaim and deliverClaim.
 * cancel lets an operator refund the ingredients through the same claim path. Sessions pass
 * through the PREPARED, ACTIVE and CLAIMING phases. Most changes to the loaded data are saved at
 * once, and the in-memory change is reverted when that save fails. Durable markers in saved player
 * data are read back to prove what actually reached disk.
 */
package fr.renrenix.rp.jobs.alchemy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.blocks.AlchemyStationBlock;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.craft.ArtisanMastery;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only manager; the private constructor below prevents instances, and most public methods
 * synchronize on the class so that session reads and writes do not interleave.
 */
public final class AlchemyWorkManager {
    /**
     * Scope passed to DurablePlayerDataProof when building claim marker names, so
     * cleanupConfirmedReceipts can recognise this manager's markers by their prefix.
     */
    private static final String CLAIM_SCOPE = "a";
    /**
     * Sessions at schema 0 predate exact ingredient snapshots; only those may have their refund
     * rebuilt from the recipe in cancel.
     */
    private static final int CURRENT_SESSION_SCHEMA = 1;
    /**
     * Upper bound on the length of any encoded stack; encodeStack, decodeStack and normalize all
     * treat longer text as unusable.
     */
    private static final int MAX_SESSION_STACK_SNBT = 9_216;
    /**
     * Cap on ingredient snapshot entries, applied when recording, reading and rebuilding refunds.
     */
    private static final int MAX_INGREDIENT_SNAPSHOTS = 36;
    /**
     * One hour: the longest valid stage duration, and the furthest ahead stageReadyAt may sit
     * after loading.
     */
    private static final long MAX_TIMER_MILLIS = 60L * 60L * 1000L;
    /**
     * A loaded session with no ready time gets one this far in the future, so its current stage
     * ends 3 s after load.
     */
    private static final long MIGRATION_TIMER_MILLIS = 3_000L;
    /**
     * A debit tag is this prefix followed by the transaction id; cleanupConfirmedReceipts removes
     * prefixed tags that match no live session of the player.
     */
    private static final String DEBIT_TAG_PREFIX = "renrenix_alchemy_debit:";
    /**
     * NBT key written into every delivered stack, holding the transaction id, so saved player data
     * can be searched for the claim and stale tags stripped later.
     */
    private static final String CLAIM_NBT = "RenrenixAlchemyTransaction";
    /**
     * Claim type for handing out the finished output; it is the only type that grants experience.
     */
    private static final String CLAIM_OUTPUT = "output";
    /**
     * Claim type for returning recorded ingredients to the owner or an operator.
     */
    private static final String CLAIM_REFUND = "refund";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * In-memory time of each player's last act call, combined with the persisted lastAttemptAt for
     * the cooldown; it is lost on restart and dropped by clearRuntimeState.
     */
    private static final Map<UUID, Long> LAST_ATTEMPTS = new HashMap<>();
    /**
     * Guards registerBreakProtection so the hook is registered only once per run.
     */
    private static boolean breakProtectionRegistered;

    private AlchemyWorkManager() {
    }

    /**
     * Vetoes breaking any block that resolves to a registered station, whether or not a
     * preparation is running, and tells the player how to move or delete it.
     */
    public static synchronized void registerBreakProtection() {
        if (breakProtectionRegistered) {
            return;
        }
        breakProtectionRegistered = true;
        PlayerBlockBreakEvents.BEFORE.register((world, player, position, state, entity) -> {
            // Returning true lets the break proceed, so contexts other than a server-side player
            // in a server world are not blocked.
            if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 serverWorld)) {
                return true;
            }
            // Any part of a station resolves to its canonical position, so breaking a secondary
            // block is blocked the same way as breaking the main one.
            AlchemyStationBlock.StationParts parts = AlchemyStationBlock.resolveStation(serverWorld, position)
                    .orElse(null);
            if (parts == null) {
                return true;
            }
            AlchemyStationManager.Station station = AlchemyStationManager.at(
                    serverPlayer.method_5682(), serverWorld, parts.canonicalPos());
            if (station == null) {
                return true;
            }
            // Only the wording depends on the session; the veto below applies to every registered
            // station.
            boolean active = hasSession(serverPlayer.method_5682(), station.id());
            serverPlayer.method_7353(RpText.error((active
                    ? "Une préparation est encore en cours."
                    : "Cette station est enregistrée.") + " Deplacez-la ou supprimez-la avec /alchimiste."), true);
            // Returning false cancels the break.
            return false;
        });
    }

    /**
     * Rejects a null player, a player failing either of the two state checks, or one DeathManager
     * reports as downed, then requires the profile's current job to be exactly "alchimiste".
     */
    public static boolean canUse(class_3222 player) {
        if (player == null || player.method_7325() || !player.method_5805()
                || DeathManager.isDowned(player)) {
            return false;
        }
        RpProfile profile = RpDataManager.get(player);
        return "alchimiste".equals(JobSkillManager.currentJob(profile));
    }

    /**
     * The id is normalized first because normalize stores every session under a normalized key.
     */
    public static synchronized boolean hasSession(MinecraftServer server, String stationId) {
        return server != null
                && load(server).sessions.containsKey(AlchemyStationPolicy.normalizeId(stationId));
    }

    /**
     * Maps a position on any station block to its canonical position, then to the registered
     * station, and checks for a session under that station's id.
     */
    public static synchronized boolean hasSessionAt(MinecraftServer server,
            class_3218 world, class_2338 position) {
        if (server == null || world == null || position == null) {
            return false;
        }
        class_2338 canonicalPosition = AlchemyStationBlock.canonicalPosition(world, position).orElse(null);
        if (canonicalPosition == null) {
            return false;
        }
        AlchemyStationManager.Station station = AlchemyStationManager.at(
                server, world, canonicalPosition);
        return station != null && load(server).sessions.containsKey(station.id());
    }

    /**
     * Compares normalized recipe ids; normalize has already normalized the stored id.
     */
    public static synchronized boolean sessionUsesRecipe(MinecraftServer server,
            String stationId, String recipeId) {
        if (server == null) {
            return false;
        }
        Session session = load(server).sessions.get(AlchemyStationPolicy.normalizeId(stationId));
        return session != null && AlchemyRecipeManager.normalizeId(recipeId)
                .equals(session.recipeId);
    }

    /**
     * Scans every station's session, so a recipe counts as in use while any preparation of it is
     * pending, whatever its phase.
     */
    public static synchronized boolean recipeInUse(MinecraftServer server, String recipeId) {
        if (server == null) {
            return false;
        }
        String normalized = AlchemyRecipeManager.normalizeId(recipeId);
        return load(server).sessions.values().stream()
                .anyMatch(session -> session != null && normalized.equals(session.recipeId));
    }

    /**
     * Only the in-memory cooldown is cleared; a persisted lastAttemptAt still throttles the
     * session owner.
     */
    public static synchronized void clearRuntimeState(class_3222 player) {
        if (player != null) {
            LAST_ATTEMPTS.remove(player.method_5667());
        }
    }

    /**
     * Operator cancellation. A CLAIMING session is finished as already committed; a PREPARED
     * session is checked against the owner's durable debit marker; anything else is refunded from
     * its ingredient record through a new refund claim.
     */
    public static synchronized ActionResult cancel(class_3222 operator, String stationId) {
        // The level-2 check on the operator is the only permission gate; the station need not be
        // loaded or nearby.
        if (operator == null || operator.method_5682() == null
                || !operator.method_5687(2)) {
            return fail("Permission opérateur requise pour annuler une préparation.");
        }
        String id = AlchemyStationPolicy.normalizeId(stationId);
        AlchemyData data = load(operator.method_5682());
        Session session = data.sessions.get(id);
        if (session == null) {
            return fail("Aucune préparation n'est enregistrée sur la station '" + id + "'.");
        }
        // A claim already in progress is completed with its recorded payload and claimant rather
        // than replaced by a refund, so the same transaction is never delivered twice.
        if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
            // Recovery reads the claimant's own saved data, so the claimant must be online.
            class_3222 claimant = onlinePlayer(operator.method_5682(), session.claimant);
            if (claimant == null) {
                return fail("Une remise transactionnelle est déjà engagée. Son destinataire doit se reconnecter pour la finaliser sans duplication.");
            }
            ActionResult recovered = recoverClaim(claimant, data, id, session);
            String claimantName = claimant.method_7334().getName();
            if (!recovered.success()) {
                return new ActionResult(false, recovered.message(), claimantName);
            }
            return ok("La remise transactionnelle déjà engagée a été finalisée pour "
                    + claimantName + ".", claimantName);
        }
        class_3222 owner = onlinePlayer(operator.method_5682(), session.owner);
        // In PREPARED the debit may or may not have reached disk; only the durable marker tells
        // whether there is anything to refund.
        if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED) {
            DurableTransactionPolicy.MarkerEvidence marker = durableDebitMarker(
                    operator.method_5682(), session);
            // A rollback was under way: the marker is still on disk, but it is gone from the live
            // owner or the owner is offline. The saved and live states disagree, so a refund could
            // return items the rollback already restored.
            if (session.rollbackPending
                    && marker == DurableTransactionPolicy.MarkerEvidence.PRESENT
                    && (owner == null || !owner.method_5752().contains(
                            debitTag(session.transactionId)))) {
                return fail("Le débit durable existe encore, mais le rollback est visible dans la session courante. Reconnectez le propriétaire pour reprendre sans duplication.");
            }
            // PRESENT means the debit was saved and the session must be refunded below; ABSENT
            // means nothing was taken.
            boolean debitConfirmed = marker == DurableTransactionPolicy.MarkerEvidence.PRESENT;
            if (!debitConfirmed) {
                // An unreadable owner save proves nothing either way, so the session is kept.
                if (marker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
                    return fail("Cette ancienne préparation est restée en phase de débit et la sauvegarde du propriétaire est illisible. Elle reste sous garde pour éviter une perte ou une duplication.");
                }
                // No debit reached disk, so removing the session is enough; it is put back if the
                // file cannot be saved.
                data.sessions.remove(id);
                if (!save(operator.method_5682(), data)) {
                    data.sessions.put(id, session);
                    return fail("La session sans débit n'a pas pu être libérée : réessayez.");
                }
                return ok("Session incomplète libérée : aucun débit d'ingrédients n'était confirmé.");
            }
        }

        // Exact snapshots taken at start; null when any entry fails to decode or the list is empty
        // or too long.
        List<class_1799> refund = ingredientSnapshotPayload(session);
        boolean legacyFallback = false;
        if (refund == null || refund.isEmpty()) {
            // Only legacy sessions may fall back to the recipe; a current-schema session without
            // usable snapshots is treated as damaged.
            if (session.schemaVersion != 0) {
                return fail("Le registre exact de cette session récente est endommagé. Les ingrédients restent sous garde pour éviter une perte ou une duplication.");
            }
            // Rebuilds the refund from the current recipe's ingredient counts, split into full
            // stacks.
            refund = legacyIngredientPayload(operator.method_5682(), session);
            if (refund == null || refund.isEmpty()) {
                return fail("Cette ancienne session ne contient aucun registre d'ingrédients fiable. Elle reste sous garde pour éviter une perte ou une duplication.");
            }
            // The rebuilt refund must be stored as snapshots because claimPayload reads refunds
            // only from snapshots; otherwise recoverClaim could not rebuild the same payload
            // later.
            if (!storeIngredientPayload(session, refund)) {
                return fail("Le remboursement de cette ancienne session dépasse les limites du registre sûr.");
            }
            // These session changes are persisted by the save inside beginClaim.
            session.schemaVersion = CURRENT_SESSION_SCHEMA;
            legacyFallback = true;
        }
        // The refund goes to the owner when online, otherwise to the operator issuing the command.
        class_3222 recipient = owner != null ? owner : operator;
        String recipientName = recipient.method_7334().getName();
        ActionResult claimed = beginClaim(recipient, data, id, session,
                CLAIM_REFUND, refund);
        if (!claimed.success()) {
            return new ActionResult(false, claimed.message(), recipientName);
        }
        // Once the refund claim has started, a debit tag left on the live owner is removed and
        // player data saved, so recovery does not act on that debit again.
        if (owner != null && validTransactionId(session.transactionId)) {
            String staleMarker = debitTag(session.transactionId);
            if (owner.method_5752().contains(staleMarker)) {
                owner.method_5738(staleMarker);
                savePlayerData(owner);
            }
        }
        // Only an owner other than the operator is told; the operator gets the returned result.
        if (owner != null && owner != operator) {
            owner.method_7353(RpText.success(
                    "Votre préparation sur '" + id + "' a été annulée et vos ingrédients ont été restitués."),
                    false);
        }
        String fallback = legacyFallback
                ? " (registre ancien reconstitué de manière sûre)" : "";
        return ok("Préparation annulée ; ingrédients restitués à " + recipientName
                + fallback + ".", recipientName);
    }

    /**
     * Builds the screen state. Recovery runs first, so a finished claim no longer shows as
     * pending. A station error yields an idle view with the error unless the caller supplied a
     * status.
     */
    public static synchronized View view(class_3222 player, String stationId, String status) {
        recoverPlayerTransactions(player);
        String id = AlchemyStationPolicy.normalizeId(stationId);
        AlchemyStationManager.Station station = AlchemyStationManager.byId(
                player.method_5682(), id);
        String stationError = stationUseError(player, station);
        if (stationError != null) {
            return new View(id, "repos", "", "", true, 0L, 0L, 0L,
                    cleanStatus(status).isBlank() ? stationError : cleanStatus(status), List.of());
        }
        // Recipes are those assigned to this station, filtered by what the knowledge service lists
        // for this player.
        List<AlchemyRecipe.Display> recipes = AlchemyKnowledgeService.catalogueRecipes(
                        player, AlchemyStationManager.recipesFor(player.method_5682(), id))
                .stream()
                .map(AlchemyRecipe::display)
                .toList();
        Session session = load(player.method_5682()).sessions.get(id);
        long now = System.currentTimeMillis();
        // The persisted attempt time only throttles the session owner; other players viewing the
        // station are unaffected by the owner's actions.
        long persistedAttempt = session != null && session.belongsTo(player)
                ? session.lastAttemptAt : 0L;
        // Uses the later of the two timestamps: with 10_000 in memory and 10_400 persisted, the
        // cooldown runs from 10_400.
        long actionCooldown = AlchemyCooldownPolicy.remainingMillis(
                Math.max(LAST_ATTEMPTS.getOrDefault(player.method_5667(), 0L), persistedAttempt), now);
        if (session == null) {
            String shownStatus = cleanStatus(status);
            // The job hint is shown only when no explicit status was passed in.
            if (!canUse(player) && shownStatus.isBlank()) {
                shownStatus = "Seuls les joueurs ayant le métier Alchimiste peuvent utiliser cet alambic.";
            }
            return new View(id, "repos", "", "", true, 0L, 0L,
                    actionCooldown, shownStatus, recipes);
        }
        // Null when neither the stored snapshot nor the current recipe can describe the work; the
        // view then reports "illisible" with zero times.
        WorkSpec work = resolveWorkSpec(player.method_5682(), session);
        boolean owner = session.belongsTo(player);
        // Clamped at zero once the stage timer has passed.
        long remaining = work == null ? 0L : Math.max(0L, session.stageReadyAt - now);
        String shownStatus = cleanStatus(status);
        // Status precedence: caller's status, then claim in progress, then unreadable record, then
        // occupied by someone else.
        if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING && shownStatus.isBlank()) {
            shownStatus = "La remise de la fiole est en cours de vérification.";
        } else if (work == null && shownStatus.isBlank()) {
            shownStatus = "Le registre de cette préparation est illisible. Prévenez un opérateur.";
        } else if (!owner && shownStatus.isBlank()) {
            shownStatus = "Alambic occupé par " + safeOwner(session.ownerName) + ".";
        }
        return new View(id, work == null ? "illisible" : session.stage.clientId(),
                session.recipeId, safeOwner(session.ownerName), owner, remaining,
                work == null ? 0L : durationFor(work, session.stage), actionCooldown,
                shownStatus, recipes);
    }

    /**
     * Player action on a station. Checks run in this order: recovery, job, station usability,
     * cooldown, then the action. GRIND starts a session; COLLECT and the stage actions need an
     * existing session owned by the caller.
     */
    public static synchronized ActionResult act(class_3222 player, String stationId,
            String actionValue, String recipeId) {
        recoverPlayerTransactions(player);
        if (!canUse(player)) {
            return fail("Seuls les joueurs ayant le métier Alchimiste peuvent utiliser cet alambic.");
        }
        String id = AlchemyStationPolicy.normalizeId(stationId);
        AlchemyStationManager.Station station = AlchemyStationManager.byId(
                player.method_5682(), id);
        String stationError = stationUseError(player, station);
        if (stationError != null) {
            return fail(stationError);
        }

        AlchemyData data = load(player.method_5682());
        Session session = data.sessions.get(id);
        long now = System.currentTimeMillis();
        long persistedAttempt = session != null && session.belongsTo(player)
                ? session.lastAttemptAt : 0L;
        long attemptElapsed = AlchemyCooldownPolicy.remainingMillis(
                Math.max(LAST_ATTEMPTS.getOrDefault(player.method_5667(), 0L), persistedAttempt), now);
        // The attempt is recorded before the cooldown check, so even a rejected attempt restarts
        // the waiting period.
        LAST_ATTEMPTS.put(player.method_5667(), now);
        if (attemptElapsed > 0L) {
            return fail("Votre geste est trop rapide : attendez "
                    + formatSeconds(attemptElapsed) + " s.");
        }

        AlchemySequence.Action action = AlchemySequence.Action.parse(actionValue);
        // GRIND needs a free station, a known recipe assigned to this station, and a recipe the
        // player may prepare.
        if (action == AlchemySequence.Action.GRIND) {
            if (session != null) {
                return fail(session.belongsTo(player)
                        ? "Une préparation est déjà en cours."
                        : "Cet alambic est déjà occupé par "
                        + safeOwner(session.ownerName) + ".");
            }
            AlchemyRecipe recipe = AlchemyRecipeManager.byId(player.method_5682(), recipeId);
            if (recipe == null) {
                return fail("Recette alchimique inconnue.");
            }
            if (!AlchemyStationManager.allowsRecipe(player.method_5682(), id, recipe.id())) {
                return fail("Cette recette n'est pas assignée à cet alambic.");
            }
            // When preparation is refused, a combat restriction message takes precedence over the
            // generic rarity-based message.
            if (!AlchemyKnowledgeService.mayPrepare(player, recipe)) {
                String limitation = AlchemyCombatManager.preparationRestriction(player, recipe);
                if (!limitation.isBlank()) {
                    return fail(limitation + ".");
                }
                return fail(recipe.rarity() == AlchemyRecipeRarity.EXCEPTIONNELLE
                        ? "Cette formule exceptionnelle exige la maîtrise Alchimiste 20."
                        : "Vous n'avez pas encore appris cette recette.");
            }
            return start(player, data, id, recipe, now);
        }

        if (session == null) {
            return fail("Aucune préparation n'est en cours dans cet alambic.");
        }
        if (!session.belongsTo(player)) {
            return fail("Cette préparation appartient à " + safeOwner(session.ownerName) + ".");
        }
        // PREPARED means the debit is not yet proven durable, and CLAIMING means delivery has
        // begun; stage actions are refused in both.
        if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED) {
            return fail("La preuve durable du débit est encore en vérification. La préparation reste PREPARED sous garde.");
        }
        if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
            return fail("La remise précédente est encore en cours de vérification.");
        }
        // Resolved again on each action, so the stage timers come from the stored snapshot or,
        // when it is unusable, from the recipe.
        WorkSpec work = resolveWorkSpec(player.method_5682(), session);
        if (work == null) {
            return fail("Le registre de cette préparation est illisible. Prévenez un opérateur.");
        }
        // Any action other than COLLECT is handed to advance, which validates it against the
        // current stage.
        return action == AlchemySequence.Action.COLLECT
                ? collect(player, station, data, id, session, work, now)
                : advance(player, data, id, session, work, action, now);
    }

    /**
     * Starts a preparation with a deferred debit. The session is first saved as PREPARED. Then the
     * debit marker is attached, the removal applied and player data saved. The marker is then read
     * back from disk. Only a proven debit moves the session to ACTIVE; otherwise the debit is
     * rolled back.
     */
    private static ActionResult start(class_3222 player, AlchemyData data, String stationId,
            AlchemyRecipe recipe, long now) {
        // Null when any ingredient is short in the allowed slots; nothing has been touched at that
        // point.
        List<RemovedStack> removalPlan = planIngredients(player, recipe);
        if (removalPlan == null) {
            return fail("Ingrédients manquants : " + recipe.ingredientSummary() + ".");
        }

        RpProfile profile = RpDataManager.get(player);
        // Two independent chances, one from the "economie" mastery rank and one from the
        // ingredient-economy skill; each draws a fresh random value and either one is enough.
        boolean savedInput = ArtisanMastery.savesOne(
                AlchemyMastery.rank(player, "economie"), player.method_6051().method_43057())
                || (JobSkillManager.hasAlchemyIngredientEconomy(profile)
                && AlchemyPassivePolicy.savesOneIngredient(true,
                player.method_6051().method_43057()));
        if (savedInput) {
            // saveOneReagent returns the same list instance when no unit can be spared, so the
            // identity check tells whether a unit was really saved.
            List<RemovedStack> economicalPlan = saveOneReagent(removalPlan);
            savedInput = economicalPlan != removalPlan;
            removalPlan = economicalPlan;
        }
        boolean improved = JobSkillManager.hasImprovedAlchemyPreparation(profile);
        Session session = new Session();
        session.schemaVersion = CURRENT_SESSION_SCHEMA;
        session.owner = player.method_5667().toString();
        session.ownerName = player.method_7334().getName();
        session.recipeId = recipe.id();
        session.stage = AlchemySequence.Stage.GRINDING;
        session.lastAttemptAt = now;
        session.transactionPhase = AlchemyTransactionState.Phase.PREPARED;
        session.transactionId = UUID.randomUUID().toString();
        // La préparation est d’abord archivée sans débiter le joueur. Ce n’est qu’après
        // validation du stockage et du drapeau de reprise que l’achat devient effectif.
        session.materialsDebited = false;
        // The snapshot records the output, base stage durations and the economical removal plan,
        // so a later refund returns exactly what is taken below.
        if (!snapshotSession(session, recipe, removalPlan, improved)) {
            return fail("Cette recette ne peut pas être inscrite dans le registre de l'alambic.");
        }
        // Mastery ranks scale each stage duration on top of the values snapshotSession computed.
        session.grindingMillis = AlchemyMastery.duration(player,
                session.grindingMillis, "broyage");
        session.heatingMillis = AlchemyMastery.duration(player,
                session.heatingMillis, "chauffe");
        session.distillingMillis = AlchemyMastery.duration(player,
                session.distillingMillis, "distillation");
        session.bottlingMillis = AlchemyMastery.duration(player,
                session.bottlingMillis, "conditionnement");
        class_1799 tunedOutput = decodeStack(session.outputSnbt);
        int dosage = AlchemyMastery.rank(player, "dosage");
        // With a dosage rank, each effect on the stored output is rebuilt with a mastery-adjusted
        // duration and written back into the output.
        if (tunedOutput != null && dosage > 0) {
            List<class_1293> effects = class_1844.method_8067(tunedOutput);
            if (!effects.isEmpty()) {
                List<class_1293> tuned = effects.stream()
                        .map(effect -> new class_1293(effect.method_5579(),
                                AlchemyMastery.potionDuration(effect.method_5584(), dosage,
                                        effect.method_5579().method_5573(), effect.method_48559()),
                                effect.method_5578(), effect.method_5591(),
                                effect.method_5581(), effect.method_5592()))
                        .toList();
                class_1844.method_8061(tunedOutput, class_1847.field_8984);
                class_1844.method_8056(tunedOutput, tuned);
                session.outputSnbt = encodeStack(tunedOutput);
                // A longer re-encoded output can exceed the encoding cap; failing here happens
                // before anything is saved or debited.
                if (session.outputSnbt == null) {
                    return fail("La préparation ajustée ne peut pas être enregistrée.");
                }
            }
        }
        // The grinding timer starts at the moment of the request.
        session.stageReadyAt = now + session.grindingMillis;
        // Saved as PREPARED before any debit: if the server stops here, recovery finds no durable
        // debit marker and cancels the session without loss.
        data.sessions.put(stationId, session);
        if (!save(player.method_5682(), data)) {
            data.sessions.remove(stationId);
            return fail("Préparation annulée : vos ingrédients sont intacts.");
        }

        // Inventory before the debit; rollbackUnprovenDebit restores it only if the inventory
        // still equals the after-debit snapshot.
        List<class_1799> inventoryBeforeDebit =
                DurablePlayerDataProof.snapshotInventory(player);
        String marker = debitTag(session.transactionId);
        // The marker is attached before the removal so both reach disk in the same player save;
        // its presence on disk is the proof of the debit.
        if (!player.method_5780(marker)) {
            data.sessions.remove(stationId);
            save(player.method_5682(), data);
            return fail("Le registre du joueur ne peut plus inscrire de préparation.");
        }
        // applyRemovalPlan re-checks every planned slot, because the inventory may have changed
        // since planning; on failure the marker and the session are undone.
        if (!applyRemovalPlan(player, removalPlan)) {
            player.method_5738(marker);
            data.sessions.remove(stationId);
            save(player.method_5682(), data);
            savePlayerData(player);
            return fail("Votre sac a changé : la préparation est annulée.");
        }
        List<class_1799> inventoryAfterDebit =
                DurablePlayerDataProof.snapshotInventory(player);
        // Player data is saved, then the marker is read back from the saved data rather than
        // trusted from memory.
        savePlayerData(player);
        DurableTransactionPolicy.MarkerEvidence debitProof = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(), marker);
        // Any verdict other than ACTIVATE means the debit is not proven on disk, so it is undone
        // instead of committed.
        if (DurableTransactionPolicy.afterDebitSave(debitProof)
                != DurableTransactionPolicy.DebitCommit.ACTIVATE) {
            return rollbackUnprovenDebit(player, data, stationId, session, removalPlan,
                    inventoryBeforeDebit, inventoryAfterDebit);
        }

        // Commit point: the session file now records that materials were taken.
        session.transactionPhase = AlchemyTransactionState.Phase.ACTIVE;
        session.materialsDebited = true;
        session.rollbackPending = false;
        // If this save fails the session stays PREPARED in memory, and a later
        // recoverPlayerTransactions decides from the durable marker whether to promote or cancel
        // it.
        if (!save(player.method_5682(), data)) {
            session.transactionPhase = AlchemyTransactionState.Phase.PREPARED;
            session.materialsDebited = false;
            return fail("Les ingrédients sont gardés en sécurité. Rouvrez l'alambic pour reprendre.");
        }
        // The marker is removed only after ACTIVE is saved; if this step is lost, recovery removes
        // a marker still present for an ACTIVE session.
        player.method_5738(marker);
        savePlayerData(player);
        String benefits = (savedInput
                ? " Économie d'ingrédients : une unité de réactif a été préservée." : "")
                + (improved
                ? " Préparation améliorée : délais réduits et effets prolongés." : "");
        return ok("Broyage commencé. Attendez la fin du chronomètre avant de chauffer."
                + benefits);
    }

    /** Accélère une préparation en cours ; une seule intervention par session. */
    public static synchronized boolean accelerateMastery(class_3222 player) {
        // Rank 0 or a non-alchemist returns false without a message. Otherwise the first
        // qualifying session in map order is accelerated: owned by the player, ACTIVE, at a usable
        // station, not yet accelerated, with more than one second left.
        int rank = AlchemyMastery.rank(player, "urgence");
        if (rank == 0 || !canUse(player)) {
            return false;
        }
        recoverPlayerTransactions(player);
        AlchemyData data = load(player.method_5682());
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Session> entry : data.sessions.entrySet()) {
            Session session = entry.getValue();
            AlchemyStationManager.Station station = AlchemyStationManager.byId(
                    player.method_5682(), entry.getKey());
            if (session.belongsTo(player)
                    && session.transactionPhase == AlchemyTransactionState.Phase.ACTIVE
                    && stationUseError(player, station) == null
                    && !session.masteryAccelerated
                    && session.stageReadyAt - now > 1_000L) {
                // Copy taken before the change; on a failed save it is put back in place of the
                // modified session.
                Session before = session.copy();
                session.masteryAccelerated = true;
                // ArtisanMastery computes the earlier ready time from the current one, now and the
                // rank.
                session.stageReadyAt = ArtisanMastery.accelerate(session.stageReadyAt, now, rank);
                if (!save(player.method_5682(), data)) {
                    data.sessions.put(entry.getKey(), before);
                    return false;
                }
                ArtisanMastery.feedback(player,
                        "Préparation urgente : cette étape progresse plus vite. Une intervention par préparation.",
                        class_3417.field_14978);
                return true;
            }
        }
        // Reached when no session qualifies; the result of ArtisanMastery.fail is returned.
        return ArtisanMastery.fail(player,
                "Approchez votre alambic : une étape doit être en cours, sans intervention déjà utilisée.");
    }

    private static ActionResult advance(class_3222 player, AlchemyData data, String stationId,
            Session session, WorkSpec work, AlchemySequence.Action action, long now) {
        // AlchemySequence decides whether the action fits the current stage; readiness means the
        // stage timer has passed.
        boolean ready = now >= session.stageReadyAt;
        AlchemySequence.Transition transition = AlchemySequence.advance(session.stage, action, ready);
        if (!transition.accepted()) {
            // A refused action before the timer ends reports the wait, for example 4200 ms left
            // while heating gives "Le mélange chauffe encore (4.2 s)."; after the timer, it names
            // the expected action.
            if (!ready) {
                return fail(waitMessage(session.stage, session.stageReadyAt - now));
            }
            return fail(expectedActionMessage(session.stage));
        }

        Session before = session.copy();
        session.stage = transition.stage();
        // The next stage's timer starts now, using the duration the WorkSpec gives for that stage.
        session.stageReadyAt = now + durationFor(work, session.stage);
        session.lastAttemptAt = now;
        // On a failed save the pre-change copy replaces the session, so memory matches the file.
        if (!save(player.method_5682(), data)) {
            data.sessions.put(stationId, before);
            return fail("Cette étape n'a pas pu être consignée. Recommencez.");
        }
        return switch (session.stage) {
            case HEATING -> ok("Chauffe commencée. Laissez le mélange monter en température.");
            case DISTILLING -> ok("Distillation commencée. Laissez l'essence se séparer.");
            case BOTTLING -> ok("Embouteillage commencé. La fiole doit encore se stabiliser.");
            default -> fail("Transition alchimique impossible.");
        };
    }

    private static ActionResult collect(class_3222 player, AlchemyStationManager.Station station,
            AlchemyData data, String stationId, Session session, WorkSpec work, long now) {
        // Collection needs the bottling stage with its timer passed; the message says whether only
        // the wait or earlier stages are missing.
        if (!AlchemySequence.canCollect(session.stage, now >= session.stageReadyAt)) {
            return fail(session.stage == AlchemySequence.Stage.BOTTLING
                    ? waitMessage(session.stage, session.stageReadyAt - now)
                    : "Terminez d'abord les quatre étapes de la préparation.");
        }
        class_2338 position = station.position();
        // Experience is fixed into the session here, clamped to 0..10_000, and persisted by the
        // save in beginClaim.
        session.experience = Math.max(0, Math.min(10_000, work.experience()));
        // L'activité d'expérience est consignée avec la remise de la fiole.
        session.experienceActivity = session.recipeId
                + "@" + station.id()
                + ":" + Math.floorDiv(position.method_10263(), 16)
                + ":" + Math.floorDiv(position.method_10260(), 16);
        // If the stored output cannot be decoded, the output the WorkSpec resolved is recorded, so
        // claimPayload can rebuild the same item during recovery.
        if (decodeStack(session.outputSnbt) == null) {
            String outputSnbt = encodeStack(work.output());
            if (outputSnbt == null) {
                return fail("La fiole ne peut pas être inscrite dans le registre de l'alambic.");
            }
            session.outputSnbt = outputSnbt;
        }
        // A copy of the output is passed; beginClaim tags it with the transaction id before
        // checking space.
        ActionResult claimed = beginClaim(player, data, stationId, session,
                CLAIM_OUTPUT, List.of(work.output().method_7972()));
        if (!claimed.success()) {
            return claimed;
        }
        return ok(work.label() + " récupéré. L'alambic est de nouveau libre.");
    }


    /**
     * Settles this player's pending transactions. Claims the player is recipient of are recovered.
     * Owned PREPARED sessions are cancelled or promoted according to the durable debit marker.
     * Leftover markers on ACTIVE sessions are removed. Stale receipts are cleaned at the end.
     */
    public static synchronized void recoverPlayerTransactions(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return;
        }
        AlchemyData data = load(player.method_5682());
        // Iterates over a copy of the keys because sessions may be removed during the loop.
        for (String stationId : new ArrayList<>(data.sessions.keySet())) {
            Session session = data.sessions.get(stationId);
            if (session == null) {
                continue;
            }
            // CLAIMING sessions are handled only by their claimant and skip the debit checks
            // below, whatever the outcome.
            if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
                if (session.claimBelongsTo(player)) {
                    ActionResult result = recoverClaim(player, data, stationId, session);
                    if (result.success()) {
                        player.method_7353(RpText.success(result.message()), false);
                    }
                }
                continue;
            }
            // Without a valid transaction id there is no marker name to check, so the session is
            // left as is.
            if (!session.belongsTo(player) || !validTransactionId(session.transactionId)) {
                continue;
            }
            String marker = debitTag(session.transactionId);
            DurableTransactionPolicy.MarkerEvidence evidence = DurablePlayerDataProof.marker(
                    player.method_5682(), player.method_5667(), marker);
            DurableTransactionPolicy.PreparedRecovery recovery =
                    DurableTransactionPolicy.recoverPrepared(evidence);
            // No durable debit: the session is dropped; if that cannot be saved it is restored and
            // the check repeats next time.
            if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED
                    && recovery == DurableTransactionPolicy.PreparedRecovery.CANCEL_PREPARED) {
                data.sessions.remove(stationId);
                if (!save(player.method_5682(), data)) {
                    data.sessions.put(stationId, session);
                } else {
                    player.method_7353(RpText.info(
                            "Préparation incomplète annulée : aucun débit d'ingrédients n'était confirmé."),
                            false);
                }
            } else if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED
                    && recovery == DurableTransactionPolicy.PreparedRecovery.PROMOTE_ACTIVE
                    && (!session.rollbackPending || player.method_5752().contains(marker))) {
                // The boxed value is kept so a failed save restores it exactly, including null.
                Boolean oldDebitState = session.materialsDebited;
                boolean oldRollbackPending = session.rollbackPending;
                session.transactionPhase = AlchemyTransactionState.Phase.ACTIVE;
                session.materialsDebited = true;
                session.rollbackPending = false;
                // Only after ACTIVE is saved is the marker removed and player data saved;
                // otherwise the old state is restored for a later retry.
                if (save(player.method_5682(), data)) {
                    player.method_5738(marker);
                    savePlayerData(player);
                    player.method_7353(RpText.success(
                            "Préparation restaurée après interruption : le débit est confirmé."),
                            false);
                } else {
                    session.transactionPhase = AlchemyTransactionState.Phase.PREPARED;
                    session.materialsDebited = oldDebitState;
                    session.rollbackPending = oldRollbackPending;
                }
            } else if (session.transactionPhase == AlchemyTransactionState.Phase.ACTIVE
                    && evidence == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
                player.method_5738(marker);
                savePlayerData(player);
            }
        }
        // Runs after all sessions are settled, so only receipts of claims still in progress
        // survive.
        cleanupConfirmedReceipts(player, data);
    }

    /**
     * Decides a claim from durable evidence: item inspection of saved player data, overridden by
     * the durable delivery marker. A COMPLETE verdict grants experience and then deletes the
     * session. DELIVER hands the payload out. Anything else keeps the session locked.
     */
    private static ActionResult recoverClaim(class_3222 player, AlchemyData data,
            String stationId, Session session) {
        // Rebuilt the same way on every call, so the durable comparison always uses the exact
        // tagged payload.
        List<class_1799> payload = claimPayload(session);
        if (payload == null || payload.isEmpty()) {
            return fail(CLAIM_REFUND.equals(session.claimType)
                    ? "Le registre du remboursement est illisible. Les matériaux restent sous garde."
                    : "Le sceau de remise est illisible. La fiole reste sous garde.");
        }
        DurableTransactionPolicy.ClaimEvidence presence = DurablePlayerDataProof.claim(
                player.method_5682(), player.method_5667(), CLAIM_NBT,
                session.transactionId, payload);
        String claimMarker = DurablePlayerDataProof.claimMarker(CLAIM_SCOPE, session.transactionId);
        boolean claimMarkerCommitted = player.method_5752().contains(claimMarker);
        DurableTransactionPolicy.MarkerEvidence deliveryMarker = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(), claimMarker);
        // The durable delivery marker overrides item inspection. On disk and live gives COMPLETE.
        // On disk but not live, unreadable on disk, or live but absent on disk all give
        // UNREADABLE, because the saved and live states disagree.
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            // Le marqueur durable de remise prime sur l'inspection des objets ;
            // sans marqueur en mémoire, l'état reste considéré comme illisible.
            presence = claimMarkerCommitted
                    ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                    : DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        } else if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            presence = DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        } else if (claimMarkerCommitted) {
            presence = DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        }
        // The first observation of a partial delivery is persisted, so the recovery policy keeps
        // seeing it after a restart.
        if (presence == DurableTransactionPolicy.ClaimEvidence.PARTIAL
                && !session.partialClaimObserved) {
            session.partialClaimObserved = true;
            if (!save(player.method_5682(), data)) {
                session.partialClaimObserved = false;
                return fail("La remise partielle n'a pas pu être consignée. Les objets et la préparation restent sous garde.");
            }
        }
        DurableTransactionPolicy.ClaimRecovery recovery =
                DurableTransactionPolicy.recoverClaim(presence, session.partialClaimObserved);
        if (recovery == DurableTransactionPolicy.ClaimRecovery.COMPLETE) {
            // Experience is granted before the session is removed; its receipt stops a second
            // grant if removal fails and the claim is recovered again.
            ActionResult experience = ensureOutputExperience(player, stationId, session);
            if (experience != null) {
                return experience;
            }
            // Deleting the session is the final commit; on a failed save it is put back and the
            // claim stays CLAIMING.
            data.sessions.remove(stationId);
            if (!save(player.method_5682(), data)) {
                data.sessions.put(stationId, session);
                return fail(CLAIM_REFUND.equals(session.claimType)
                        ? "Les ingrédients ont été remis, mais le registre doit encore être scellé."
                        : "La fiole a été remise, mais le registre doit encore être scellé.");
            }
            // With the session gone, the claim marker and the transaction tags on the delivered
            // items are no longer needed.
            DurablePlayerDataProof.removeClaimMarker(player, CLAIM_SCOPE,
                    session.transactionId);
            stripTransactionReceipts(player, session.transactionId);
            savePlayerData(player);
            // The experience receipt is dropped only after the session deletion is saved.
            clearOutputExperienceReceipt(player, session);
            return ok(CLAIM_REFUND.equals(session.claimType)
                    ? "Le remboursement précédent est confirmé."
                    : "La remise alchimique précédente est confirmée.");
        }
        if (recovery == DurableTransactionPolicy.ClaimRecovery.DELIVER) {
            return deliverClaim(player, data, stationId, session, payload);
        }
        return fail(presence == DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                ? "La sauvegarde joueur est illisible. La remise reste verrouillée sous garde."
                : "La remise est incomplète. La préparation reste verrouillée pour éviter une duplication.");
    }

    /**
     * Commits a session to CLAIMING for one recipient, then lets recoverClaim decide from durable
     * evidence whether to deliver or confirm.
     */
    private static ActionResult beginClaim(class_3222 player, AlchemyData data,
            String stationId, Session session, String type, List<class_1799> basePayload) {
        // The existing valid id is reused so debit, claim marker and item tags share one id;
        // otherwise a new one is generated.
        String transactionId = validTransactionId(session.transactionId)
                ? session.transactionId : UUID.randomUUID().toString();
        List<class_1799> payload = tagPayload(basePayload, transactionId);
        // Space is simulated before committing, so a full inventory leaves the session in its
        // previous phase.
        if (payload == null || !canInsertAll(player, payload)) {
            return fail(CLAIM_REFUND.equals(type)
                    ? "Inventaire du destinataire insuffisant : les ingrédients restent sous garde."
                    : "Inventaire plein : la fiole reste en sécurité dans l'alambic.");
        }
        Session before = session.copy();
        session.transactionId = transactionId;
        session.transactionPhase = AlchemyTransactionState.Phase.CLAIMING;
        session.claimant = player.method_5667().toString();
        session.claimType = CLAIM_REFUND.equals(type) ? CLAIM_REFUND : CLAIM_OUTPUT;
        session.partialClaimObserved = false;
        // CLAIMING is saved before any item moves; after a crash recovery can still find and
        // finish this claim.
        if (!save(player.method_5682(), data)) {
            data.sessions.put(stationId, before);
            return fail("La remise est suspendue : le registre n'a pas pu être scellé.");
        }
        return recoverClaim(player, data, stationId, session);
    }

    /**
     * Hands the payload out: snapshot inventory, attach the claim marker, insert, save, then prove
     * the marker or the items on disk. An unproven delivery is rolled back from the snapshots.
     */
    private static ActionResult deliverClaim(class_3222 player, AlchemyData data,
            String stationId, Session session, List<class_1799> payload) {
        // Checked again because the inventory may have changed since beginClaim.
        if (!canInsertAll(player, payload)) {
            return fail(CLAIM_REFUND.equals(session.claimType)
                    ? "Inventaire du destinataire insuffisant : les ingrédients restent sous garde."
                    : "Inventaire plein : la fiole reste sous garde dans l'alambic.");
        }
        List<class_1799> beforeClaim = DurablePlayerDataProof.snapshotInventory(player);
        if (!DurablePlayerDataProof.addClaimMarker(player, CLAIM_SCOPE, session.transactionId)) {
            return fail("Le reçu durable de la remise n'a pas pu être préparé.");
        }
        // Insertion stops at the first stack that does not fit entirely, so the rollback compares
        // against the current inventory.
        if (!insertClaimPayload(player, payload)) {
            // L'insertion a pu être partielle : l'inventaire actuel sert de référence au rollback.
            List<class_1799> partialAfter = DurablePlayerDataProof.snapshotInventory(player);
            return rollbackUnprovenClaim(player, session, beforeClaim, partialAfter,
                    "La remise a été interrompue avant sa sauvegarde.");
        }
        List<class_1799> afterClaim = DurablePlayerDataProof.snapshotInventory(player);
        savePlayerData(player);
        DurableTransactionPolicy.MarkerEvidence markerProof = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker(CLAIM_SCOPE, session.transactionId));
        // A durable marker counts as complete delivery; an unreadable marker stays unreadable;
        // only an absent marker leads to inspecting the saved items.
        DurableTransactionPolicy.ClaimEvidence proof =
                markerProof == DurableTransactionPolicy.MarkerEvidence.PRESENT
                        ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                        : markerProof == DurableTransactionPolicy.MarkerEvidence.UNREADABLE
                        ? DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                        : DurablePlayerDataProof.claim(player.method_5682(), player.method_5667(),
                        CLAIM_NBT, session.transactionId, payload);
        DurableTransactionPolicy.ClaimCommit commit =
                DurableTransactionPolicy.afterClaimSave(proof);
        if (commit == DurableTransactionPolicy.ClaimCommit.COMPLETE) {
            // recoverClaim now finds the marker both live and on disk and finalizes the claim.
            return recoverClaim(player, data, stationId, session);
        }
        // HOLD keeps the delivered items and the session locked; the partial flag is recorded so
        // recovery applies the partial rule.
        if (commit == DurableTransactionPolicy.ClaimCommit.HOLD) {
            if (!session.partialClaimObserved) {
                session.partialClaimObserved = true;
                save(player.method_5682(), data);
            }
            return fail("La sauvegarde ne contient qu'une partie de la remise. Elle reste verrouillée sous garde.");
        }
        return rollbackUnprovenClaim(player, session, beforeClaim, afterClaim,
                "La sauvegarde complète de la remise n'a pas pu être prouvée.");
    }

    /**
     * Returns null to let claim completion continue, or a failure result to keep the claim.
     * Refunds and zero experience skip the grant. The receipt keyed by transaction id makes the
     * grant happen once across retries.
     */
    private static ActionResult ensureOutputExperience(class_3222 player,
            String stationId, Session session) {
        if (CLAIM_REFUND.equals(session.claimType) || session.experience <= 0) {
            return null;
        }
        if (!validTransactionId(session.transactionId)) {
            return fail("Le reçu d'expérience de cette remise est illisible. La fiole reste sous garde.");
        }
        RpProfile profile = RpDataManager.get(player);
        // An existing receipt means an earlier attempt already saved this grant.
        if (profile.hasAlchemyExperienceReceipt(session.transactionId)) {
            // Reçu déjà présent : l'expérience de cette remise a déjà été accordée.
            return null;
        }
        // Receipt state before the change, used to undo the receipt if the profile save fails.
        RpProfile.WorkExperienceReceiptState snapshot =
                profile.snapshotWorkExperienceReceipts();
        if (!profile.addAlchemyExperienceReceipt(session.transactionId)) {
            return fail("Le reçu d'expérience ne peut pas être préparé. La fiole reste sous garde.");
        }
        // Without a recorded activity, a recovery-specific key is built from recipe and station.
        String activity = session.experienceActivity == null
                || session.experienceActivity.isBlank()
                ? session.recipeId + "@" + stationId + ":reprise"
                : session.experienceActivity;
        JobSkillManager.ExperienceTransaction experience =
                JobSkillManager.beginExperienceTransaction(player, profile, session.experience,
                        "alchimie", activity);
        // Experience and receipt are saved together; on failure both are rolled back, so neither
        // exists without the other.
        if (!RpDataManager.save(player)) {
            JobSkillManager.rollbackExperienceTransaction(profile, experience);
            profile.restoreWorkExperienceReceipts(snapshot);
            return fail("L'expérience et son reçu n'ont pas pu être sauvegardés. La fiole reste sous garde.");
        }
        JobSkillManager.commitExperienceTransaction(player, profile, experience);
        return null;
    }

    /**
     * Removes the experience receipt of a finished output claim; refunds never created one.
     */
    private static void clearOutputExperienceReceipt(class_3222 player, Session session) {
        if (!CLAIM_OUTPUT.equals(session.claimType)
                || !validTransactionId(session.transactionId)) {
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        if (profile.removeAlchemyExperienceReceipt(session.transactionId)) {
            RpDataManager.save(player);
        }
    }

    /**
     * Two passes over the first allowedSlotLimit slots: the first checks totals for every
     * ingredient before any entry is built; the second takes from slots in order. Needing 5 with
     * slots holding 3 and 4 gives entries of 3 and 2.
     */
    private static List<RemovedStack> planIngredients(class_3222 player, AlchemyRecipe recipe) {
        for (AlchemyRecipe.Ingredient ingredient : recipe.ingredients()) {
            int available = 0;
            int limit = allowedSlotLimit(player);
            for (int slot = 0; slot < limit; slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (stack.method_31574(ingredient.item())) {
                    available += stack.method_7947();
                }
            }
            if (available < ingredient.count()) {
                return null;
            }
        }
        List<RemovedStack> plan = new ArrayList<>();
        for (AlchemyRecipe.Ingredient ingredient : recipe.ingredients()) {
            int remaining = ingredient.count();
            int limit = allowedSlotLimit(player);
            for (int slot = 0; slot < limit && remaining > 0; slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (!stack.method_31574(ingredient.item())) {
                    continue;
                }
                // Each entry records the slot and a copy holding just the amount to take, which
                // applyRemovalPlan checks again.
                int amount = Math.min(remaining, stack.method_7947());
                class_1799 copy = stack.method_7972();
                copy.method_7939(amount);
                plan.add(new RemovedStack(slot, copy));
                remaining -= amount;
            }
        }
        // Returned as an unmodifiable list, so saveOneReagent must build a new list.
        return List.copyOf(plan);
    }

    /**
     * All-or-nothing: every entry is validated before any stack is shrunk, so a changed inventory
     * leaves nothing removed.
     */
    private static boolean applyRemovalPlan(class_3222 player, List<RemovedStack> plan) {
        for (RemovedStack entry : plan) {
            if (entry.slot() < 0 || entry.slot() >= allowedSlotLimit(player)) {
                return false;
            }
            class_1799 current = player.method_31548().method_5438(entry.slot());
            // The current slot must still match the planned stack and hold at least the planned
            // count.
            if (!class_1799.method_31577(current, entry.stack())
                    || current.method_7947() < entry.stack().method_7947()) {
                return false;
            }
        }
        for (RemovedStack entry : plan) {
            player.method_31548().method_5438(entry.slot())
                    .method_7934(entry.stack().method_7947());
        }
        LimitedInventoryManager.sync(player);
        return true;
    }

    /**
     * Undoes a debit that was not proven on disk. The guard flag is saved first, the inventory
     * restored only if unchanged, and the marker removed. The session is released only once disk
     * shows the marker gone and the debited slots restored. Every outcome is a failure result,
     * since the preparation never started.
     */
    private static ActionResult rollbackUnprovenDebit(class_3222 player, AlchemyData data,
            String stationId, Session session, List<RemovedStack> plan,
            List<class_1799> beforeDebit, List<class_1799> afterDebit) {
        // Persisted before the inventory is touched, so recovery or cancel after a crash
        // mid-rollback does not promote or refund twice.
        session.rollbackPending = true;
        if (!save(player.method_5682(), data)) {
            session.rollbackPending = false;
            return fail("Le débit n'est pas prouvé et la garde de rollback ne peut pas être persistée. La préparation reste PREPARED intacte.");
        }
        // Restores the before-debit inventory only if the current one still equals the after-debit
        // snapshot.
        if (!DurablePlayerDataProof.restoreInventoryIfUnchanged(player, afterDebit, beforeDebit)) {
            return fail("Le débit joueur n'a pas pu être prouvé ni restauré exactement. La préparation reste PREPARED sous garde.");
        }
        LimitedInventoryManager.sync(player);
        String marker = debitTag(session.transactionId);
        player.method_5738(marker);
        savePlayerData(player);
        DurableTransactionPolicy.MarkerEvidence markerProof = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(), marker);
        // Expected saved contents are the before-debit stacks of exactly the slots the plan
        // touched.
        Map<Integer, class_1799> expectedSlots = DurablePlayerDataProof.selectedMainSlots(
                beforeDebit, plan.stream().map(RemovedStack::slot).toList());
        boolean slotsRestored = DurablePlayerDataProof.mainSlots(
                player.method_5682(), player.method_5667(), expectedSlots)
                == DurablePlayerDataProof.SlotEvidence.MATCH;
        // The session is removed only when the policy accepts the marker proof and the slot match;
        // otherwise it stays PREPARED with the guard flag.
        if (!DurableTransactionPolicy.mayRemovePreparedAfterRollback(markerProof, slotsRestored)) {
            return fail("Le retour exact des ingrédients n'est pas encore prouvé sur disque. La préparation reste PREPARED sous garde.");
        }
        data.sessions.remove(stationId);
        if (!save(player.method_5682(), data)) {
            data.sessions.put(stationId, session);
            return fail("Vos ingrédients sont restaurés durablement, mais le registre PREPARED doit encore être libéré.");
        }
        return fail("Préparation annulée : le débit durable n'a pas été confirmé et vos ingrédients ont été restaurés.");
    }

    /**
     * Undoes an unproven delivery from the snapshots and removes the claim marker. It then checks
     * whether saved player data still holds the payload. The session stays CLAIMING in every case,
     * so a later recovery re-evaluates it.
     */
    private static ActionResult rollbackUnprovenClaim(class_3222 player, Session session,
            List<class_1799> beforeClaim, List<class_1799> afterClaim, String message) {
        if (!DurablePlayerDataProof.restoreInventoryIfUnchanged(player, afterClaim, beforeClaim)) {
            return fail(message + " La copie en mémoire ne peut pas être retirée avec certitude ; la session reste CLAIMING sous garde.");
        }
        DurablePlayerDataProof.removeClaimMarker(player, CLAIM_SCOPE, session.transactionId);
        LimitedInventoryManager.sync(player);
        savePlayerData(player);
        List<class_1799> payload = claimPayload(session);
        DurableTransactionPolicy.ClaimEvidence removed = DurablePlayerDataProof.claim(
                player.method_5682(), player.method_5667(), CLAIM_NBT,
                session.transactionId, payload);
        if (DurableTransactionPolicy.mayKeepMemoryRollback(removed)) {
            return fail(message + " La copie mémoire a été retirée et ce retrait est durable ; la remise pourra être retentée.");
        }
        return fail(message + " Le retrait durable reste incertain ; aucune copie n'est réexposée et la session reste CLAIMING sous garde.");
    }

    /**
     * Spares one unit of the first entry whose stack is not class_1802.field_8469, or of the first
     * entry when all are. A plan totalling one unit or less is returned unchanged. Example: [1 of
     * that item, 3 of X] becomes [1 of that item, 2 of X].
     */
    private static List<RemovedStack> saveOneReagent(List<RemovedStack> plan) {
        if (plan == null || plan.isEmpty()
                || plan.stream().mapToInt(entry -> entry.stack().method_7947()).sum() <= 1) {
            return plan;
        }
        int selected = -1;
        for (int index = 0; index < plan.size(); index++) {
            if (!plan.get(index).stack().method_31574(class_1802.field_8469)) {
                selected = index;
                break;
            }
        }
        if (selected < 0) {
            selected = 0;
        }
        List<RemovedStack> adjusted = new ArrayList<>(plan);
        RemovedStack old = adjusted.get(selected);
        class_1799 reduced = old.stack().method_7972();
        reduced.method_7934(1);
        // An entry reduced to zero is dropped rather than kept as an empty removal.
        if (reduced.method_7960()) {
            adjusted.remove(selected);
        } else {
            adjusted.set(selected, new RemovedStack(old.slot(), reduced));
        }
        return List.copyOf(adjusted);
    }

    /**
     * Fills the session from the recipe and the removal plan. It sets the output, label,
     * experience, base stage durations and one exact snapshot per plan entry. False when the
     * output cannot be encoded, a duration falls outside 1 s to 1 h, or the plan is empty or over
     * the cap.
     */
    private static boolean snapshotSession(Session session, AlchemyRecipe recipe,
            List<RemovedStack> plan, boolean improved) {
        session.schemaVersion = CURRENT_SESSION_SCHEMA;
        class_1799 output = recipe.createOutput(session.ownerName);
        // Improved preparation lengthens effects and marks the stored output with a boolean tag.
        if (improved) {
            improvePotionEffects(output);
            output.method_7948().method_10556("RenrenixImprovedPreparation", true);
        }
        // The stored output never carries a transaction tag; tagPayload adds one at claim time.
        stripClaimTag(output);
        String outputSnbt = encodeStack(output);
        if (outputSnbt == null) {
            return false;
        }
        session.outputSnbt = outputSnbt;
        session.outputLabel = cleanLabel(recipe.label(), output.method_7964().getString());
        session.experience = Math.max(0, Math.min(10_000, recipe.experience()));
        session.grindingMillis = AlchemyPassivePolicy.stageDuration(recipe.grindingMillis(), improved);
        session.heatingMillis = AlchemyPassivePolicy.stageDuration(recipe.heatingMillis(), improved);
        session.distillingMillis = AlchemyPassivePolicy.stageDuration(recipe.distillingMillis(), improved);
        session.bottlingMillis = AlchemyPassivePolicy.stageDuration(recipe.bottlingMillis(), improved);
        if (!validDuration(session.grindingMillis) || !validDuration(session.heatingMillis)
                || !validDuration(session.distillingMillis) || !validDuration(session.bottlingMillis)) {
            return false;
        }

        List<StoredStack> ingredientSnapshots = new ArrayList<>();
        if (plan == null || plan.isEmpty() || plan.size() > MAX_INGREDIENT_SNAPSHOTS) {
            return false;
        }
        for (RemovedStack removed : plan) {
            class_1799 exact = removed.stack().method_7972();
            String snapshot = encodeStack(exact);
            if (snapshot == null) {
                return false;
            }
            // Each snapshot keeps the source slot and an exact copy of the amount taken.
            ingredientSnapshots.add(new StoredStack(removed.slot(), snapshot));
        }
        session.ingredientSnapshots = ingredientSnapshots;
        return true;
    }

    /**
     * Rewrites the stack's effect list; effects for which method_48559 is true keep their
     * duration, the others get AlchemyPassivePolicy.effectDuration.
     */
    private static void improvePotionEffects(class_1799 stack) {
        List<class_1293> effects = class_1844.method_8067(stack);
        if (effects.isEmpty()) {
            return;
        }
        List<class_1293> improved = effects.stream()
                .map(effect -> new class_1293(effect.method_5579(),
                        effect.method_48559() ? effect.method_5584()
                                : AlchemyPassivePolicy.effectDuration(effect.method_5584(), true),
                        effect.method_5578(), effect.method_5591(),
                        effect.method_5581(), effect.method_5592()))
                .toList();
        class_1844.method_8061(stack, class_1847.field_8984);
        class_1844.method_8056(stack, improved);
    }

    /**
     * Prefers the stored snapshot. When the output cannot be decoded or any duration is invalid,
     * it falls back to the current recipe's fresh output and base durations, without the mastery
     * or improvement adjustments. Null when the recipe no longer exists.
     */
    private static WorkSpec resolveWorkSpec(MinecraftServer server, Session session) {
        class_1799 stored = decodeStack(session.outputSnbt);
        if (stored == null || !validDuration(session.grindingMillis)
                || !validDuration(session.heatingMillis)
                || !validDuration(session.distillingMillis)
                || !validDuration(session.bottlingMillis)) {
            AlchemyRecipe recipe = AlchemyRecipeManager.byId(server, session.recipeId);
            if (recipe == null) {
                return null;
            }
            return new WorkSpec(recipe.label(), recipe.createOutput(session.ownerName),
                    recipe.experience(), recipe.grindingMillis(), recipe.heatingMillis(),
                    recipe.distillingMillis(), recipe.bottlingMillis());
        }
        // Experience is clamped again in case the file held an out-of-range value.
        return new WorkSpec(cleanLabel(session.outputLabel, stored.method_7964().getString()), stored,
                Math.max(0, Math.min(10_000, session.experience)), session.grindingMillis,
                session.heatingMillis, session.distillingMillis, session.bottlingMillis);
    }

    /**
     * Maps a stage to its duration field; used for timers and for the total duration shown in the
     * view.
     */
    private static long durationFor(WorkSpec work, AlchemySequence.Stage stage) {
        return switch (stage) {
            case GRINDING -> work.grindingMillis();
            case HEATING -> work.heatingMillis();
            case DISTILLING -> work.distillingMillis();
            case BOTTLING -> work.bottlingMillis();
        };
    }

    /**
     * Rebuilds the exact tagged payload of a claim: ingredient snapshots for refunds, the stored
     * output otherwise. Null when either is unreadable or the transaction id is invalid.
     */
    private static List<class_1799> claimPayload(Session session) {
        List<class_1799> base;
        if (CLAIM_REFUND.equals(session.claimType)) {
            base = ingredientSnapshotPayload(session);
        } else {
            class_1799 output = decodeStack(session.outputSnbt);
            base = output == null ? null : List.of(output);
        }
        return tagPayload(base, session.transactionId);
    }

    /**
     * All-or-nothing: one missing, unreadable or empty entry makes the whole refund null. The
     * stored slots are not used.
     */
    private static List<class_1799> ingredientSnapshotPayload(Session session) {
        if (session.ingredientSnapshots == null || session.ingredientSnapshots.isEmpty()
                || session.ingredientSnapshots.size() > MAX_INGREDIENT_SNAPSHOTS) {
            return null;
        }
        List<class_1799> result = new ArrayList<>();
        for (StoredStack entry : session.ingredientSnapshots) {
            class_1799 stack = entry == null ? null : decodeStack(entry.stackSnbt);
            if (stack == null || stack.method_7960()) {
                return null;
            }
            result.add(stack);
        }
        return List.copyOf(result);
    }

    /** Reconstitution limitée aux préparations créées avant l’ajout du registre exact. */
    private static List<class_1799> legacyIngredientPayload(MinecraftServer server, Session session) {
        // Each ingredient count is split into stacks of its item's maximum size, 70 with a maximum
        // of 64 giving 64 and 6. Exceeding the snapshot cap returns null.
        AlchemyRecipe recipe = AlchemyRecipeManager.byId(server, session.recipeId);
        if (recipe == null) {
            return null;
        }
        List<class_1799> result = new ArrayList<>();
        for (AlchemyRecipe.Ingredient ingredient : recipe.ingredients()) {
            int remaining = ingredient.count();
            int maxStack = Math.max(1, ingredient.item().method_7882());
            while (remaining > 0) {
                if (result.size() >= MAX_INGREDIENT_SNAPSHOTS) {
                    return null;
                }
                int count = Math.min(remaining, maxStack);
                result.add(new class_1799(ingredient.item(), count));
                remaining -= count;
            }
        }
        return result.isEmpty() ? null : List.copyOf(result);
    }

    /**
     * Stores a rebuilt refund with slot -1, since those stacks have no source slot; a null entry
     * becomes the empty stack, which encodeStack rejects, failing the whole store.
     */
    private static boolean storeIngredientPayload(Session session, List<class_1799> stacks) {
        if (stacks == null || stacks.isEmpty() || stacks.size() > MAX_INGREDIENT_SNAPSHOTS) {
            return false;
        }
        List<StoredStack> ingredientSnapshots = new ArrayList<>();
        for (class_1799 stack : stacks) {
            class_1799 exact = stack == null ? class_1799.field_8037 : stack.method_7972();
            String snapshot = encodeStack(exact);
            if (snapshot == null) {
                return false;
            }
            ingredientSnapshots.add(new StoredStack(-1, snapshot));
        }
        session.ingredientSnapshots = ingredientSnapshots;
        return true;
    }

    /**
     * Returns copies carrying the transaction id under CLAIM_NBT; any null or empty stack, or an
     * invalid id, yields null.
     */
    private static List<class_1799> tagPayload(List<class_1799> stacks, String transactionId) {
        if (stacks == null || stacks.isEmpty() || !validTransactionId(transactionId)) {
            return null;
        }
        List<class_1799> tagged = new ArrayList<>();
        for (class_1799 source : stacks) {
            if (source == null || source.method_7960()) {
                return null;
            }
            class_1799 copy = source.method_7972();
            copy.method_7948().method_10582(CLAIM_NBT, transactionId);
            tagged.add(copy);
        }
        return List.copyOf(tagged);
    }

    /**
     * Simulates insertion on copies of the allowed slots. Each payload stack first tops up
     * matching stacks that are not full, then fills empty slots. A payload of 20 with a matching
     * slot at 60 of 64 puts 4 there and 16 in an empty slot. Any leftover returns false.
     */
    private static boolean canInsertAll(class_3222 player, List<class_1799> payload) {
        List<class_1799> simulation = new ArrayList<>();
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            simulation.add(player.method_31548().method_5438(slot).method_7972());
        }
        for (class_1799 stackValue : payload) {
            class_1799 remaining = stackValue.method_7972();
            for (class_1799 current : simulation) {
                if (remaining.method_7960() || !class_1799.method_31577(current, remaining)
                        || current.method_7947() >= current.method_7914()) {
                    continue;
                }
                int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
                current.method_7933(moved);
                remaining.method_7934(moved);
            }
            for (int slot = 0; slot < simulation.size() && !remaining.method_7960(); slot++) {
                if (simulation.get(slot).method_7960()) {
                    class_1799 moved = remaining.method_7972();
                    moved.method_7939(Math.min(remaining.method_7947(), remaining.method_7914()));
                    simulation.set(slot, moved);
                    remaining.method_7934(moved.method_7947());
                }
            }
            if (!remaining.method_7960()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first stack that is not fully inserted, leaving earlier stacks in place; the
     * caller rolls back from its snapshot.
     */
    private static boolean insertClaimPayload(class_3222 player, List<class_1799> payload) {
        for (class_1799 stack : payload) {
            class_1799 remaining = LimitedInventoryManager.insertIntoAllowedSlots(player, stack);
            if (!remaining.method_7960()) {
                return false;
            }
        }
        LimitedInventoryManager.sync(player);
        return true;
    }

    /**
     * Scans every slot index below method_5439(), not only the allowed slots, and removes this
     * transaction's tag.
     */
    private static void stripTransactionReceipts(class_3222 player, String transactionId) {
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!hasTransaction(stack, transactionId)) {
                continue;
            }
            stripClaimTag(stack);
            changed = true;
        }
        if (changed) {
            LimitedInventoryManager.sync(player);
        }
    }

    /**
     * Collects ids of claims in progress for this player and debit tags of owned sessions not in
     * CLAIMING. Then it strips item tags, debit tags and claim markers matching none of them, and
     * keeps only experience receipts of live output claims.
     */
    private static void cleanupConfirmedReceipts(class_3222 player, AlchemyData data) {
        Set<String> live = new HashSet<>();
        Set<String> liveDebits = new HashSet<>();
        Set<String> experienceReceipts = new HashSet<>();
        for (Session session : data.sessions.values()) {
            if (session != null && session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING
                    && session.claimBelongsTo(player)
                    && validTransactionId(session.transactionId)) {
                live.add(session.transactionId);
                if (CLAIM_OUTPUT.equals(session.claimType)) {
                    experienceReceipts.add(session.transactionId);
                }
            }
            if (session != null && session.belongsTo(player)
                    && session.transactionPhase != AlchemyTransactionState.Phase.CLAIMING
                    && validTransactionId(session.transactionId)) {
                liveDebits.add(debitTag(session.transactionId));
            }
        }
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack == null || stack.method_7960() || !stack.method_7985()) {
                continue;
            }
            String id = stack.method_7969().method_10558(CLAIM_NBT);
            // Only stacks with a valid id are touched; tags of claims still in progress stay for
            // recovery.
            if (validTransactionId(id) && !live.contains(id)) {
                stripClaimTag(stack);
                changed = true;
            }
        }
        // Iterates over a copy because tags are removed during the loop.
        for (String tag : new ArrayList<>(player.method_5752())) {
            if (tag.startsWith(DEBIT_TAG_PREFIX) && !liveDebits.contains(tag)) {
                player.method_5738(tag);
                changed = true;
                continue;
            }
            if (tag.startsWith(DurablePlayerDataProof.claimMarkerPrefix(CLAIM_SCOPE))) {
                String id = tag.substring(DurablePlayerDataProof.claimMarkerPrefix(CLAIM_SCOPE).length());
                if (validTransactionId(id) && !live.contains(id)) {
                    player.method_5738(tag);
                    changed = true;
                }
            }
        }
        if (changed) {
            savePlayerData(player);
        }
        RpProfile profile = RpDataManager.get(player);
        if (profile.retainAlchemyExperienceReceipts(experienceReceipts)) {
            RpDataManager.save(player);
        }
    }

    /**
     * True only for a stack carrying exactly this transaction id under CLAIM_NBT.
     */
    private static boolean hasTransaction(class_1799 stack, String transactionId) {
        return stack != null && !stack.method_7960() && stack.method_7985()
                && transactionId != null
                && transactionId.equals(stack.method_7969().method_10558(CLAIM_NBT));
    }

    private static void stripClaimTag(class_1799 stack) {
        if (stack != null && stack.method_7985()) {
            stack.method_7969().method_10551(CLAIM_NBT);
        }
    }

    /**
     * Null for empty stacks and for encodings longer than the cap, so callers treat an oversize
     * stack as unrecordable.
     */
    private static String encodeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        String encoded = stack.method_7953(new class_2487()).method_10714();
        return encoded.length() <= MAX_SESSION_STACK_SNBT ? encoded : null;
    }

    /**
     * Blank, oversize or unparsable text, or a stack that decodes as empty, all give null.
     */
    private static class_1799 decodeStack(String encoded) {
        if (encoded == null || encoded.isBlank()
                || encoded.length() > MAX_SESSION_STACK_SNBT) {
            return null;
        }
        try {
            class_1799 stack = class_1799.method_7915(class_2522.method_10718(encoded));
            return stack.method_7960() ? null : stack;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first problem in this order: not registered, not placed, other world, not
     * loaded, station block missing or moved, too far. Null when usable.
     */
    private static String stationUseError(class_3222 player, AlchemyStationManager.Station station) {
        if (station == null) {
            return "Cet alambic n'est pas enregistré par la corporation.";
        }
        if (!station.placed()) {
            return "Cette station n'a pas encore d'emplacement.";
        }
        class_3218 world = player.method_51469();
        // The player's world identifier text must equal the stored world id.
        if (!world.method_27983().method_29177().toString().equals(station.worldId())) {
            return "Cette station se trouve dans un autre monde.";
        }
        class_2338 position = station.position();
        if (!world.method_22340(position)) {
            return "La station n'est pas chargée.";
        }
        AlchemyStationBlock.StationParts parts = AlchemyStationBlock.resolveStation(world, position)
                .orElse(null);
        // The block at the stored position must still resolve to a station whose canonical
        // position is that same position.
        if (parts == null || !parts.canonicalPos().equals(position)) {
            return "L'alambic enregistré est absent de cet emplacement.";
        }
        // Measured to the centre of the station block with method_5649; values above 64 are
        // refused.
        if (player.method_5649(position.method_10263() + 0.5D,
                position.method_10264() + 0.5D, position.method_10260() + 0.5D) > 64.0D) {
            return "Vous êtes trop loin de cet alambic.";
        }
        return null;
    }

    /**
     * Syncs the limited inventory, then saves through the server's player manager;
     * DurablePlayerDataProof reads its evidence from that saved data.
     */
    private static void savePlayerData(class_3222 player) {
        LimitedInventoryManager.sync(player);
        ((PlayerManagerInvoker) player.method_5682().method_3760())
                .renrenixRp$savePlayerData(player);
    }


    /**
     * Null for a missing server or value, a malformed UUID, or a player who is not online.
     */
    private static class_3222 onlinePlayer(MinecraftServer server, String value) {
        if (server == null || value == null) {
            return null;
        }
        try {
            return server.method_3760().method_14602(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Reports UNREADABLE, never ABSENT, for an invalid id or malformed owner, so cancel keeps such
     * a session instead of discarding it.
     */
    private static DurableTransactionPolicy.MarkerEvidence durableDebitMarker(
            MinecraftServer server, Session session) {
        if (server == null || session == null || !validTransactionId(session.transactionId)) {
            return DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
        }
        try {
            return DurablePlayerDataProof.marker(server,
                    UUID.fromString(session.owner), debitTag(session.transactionId));
        } catch (IllegalArgumentException ignored) {
            return DurableTransactionPolicy.MarkerEvidence.UNREADABLE;
        }
    }

    /**
     * 27 slots for players on the limited inventory, otherwise the full main inventory, never more
     * than the main size.
     */
    private static int allowedSlotLimit(class_3222 player) {
        int mainSize = player.method_31548().field_7547.size();
        return Math.min(LimitedInventoryManager.usesLimitedInventory(player)
                ? 27 : mainSize, mainSize);
    }

    /**
     * 1 s to 1 h inclusive; 500 ms or 2 h is rejected.
     */
    private static boolean validDuration(long millis) {
        return millis >= 1_000L && millis <= MAX_TIMER_MILLIS;
    }

    /**
     * Only the canonical form passes: the text must equal its own parsed UUID rendering, so
     * upper-case or shortened forms are rejected.
     */
    private static boolean validTransactionId(String value) {
        if (value == null) {
            return false;
        }
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static String debitTag(String transactionId) {
        return DEBIT_TAG_PREFIX + transactionId;
    }

    private static String waitMessage(AlchemySequence.Stage stage, long millis) {
        String action = switch (stage) {
            case GRINDING -> "Le broyage n'est pas terminé";
            case HEATING -> "Le mélange chauffe encore";
            case DISTILLING -> "La distillation continue";
            case BOTTLING -> "La fiole se stabilise encore";
        };
        // Negative remaining time is clamped before formatting.
        return action + " (" + formatSeconds(Math.max(1L, millis)) + " s).";
    }

    private static String expectedActionMessage(AlchemySequence.Stage stage) {
        return switch (stage) {
            case GRINDING -> "Le broyage est terminé : utilisez CHAUFFER.";
            case HEATING -> "La chauffe est terminée : utilisez DISTILLER.";
            case DISTILLING -> "La distillation est terminée : utilisez EMBOUTEILLER.";
            case BOTTLING -> "L'embouteillage est terminé : utilisez RECUPERER.";
        };
    }

    /**
     * One decimal with a dot in every locale: 4200 ms becomes "4.2".
     */
    private static String formatSeconds(long millis) {
        return String.format(Locale.ROOT, "%.1f", millis / 1_000.0D);
    }

    /**
     * Null becomes blank and longer text is cut to 160 characters; also used for the stored
     * experience activity.
     */
    private static String cleanStatus(String status) {
        return status == null ? "" : status.substring(0, Math.min(160, status.length()));
    }

    /**
     * Falls back when the raw label is null or blank, then trims to 96 characters.
     */
    private static String cleanLabel(String raw, String fallback) {
        String value = raw == null || raw.isBlank() ? fallback : raw.trim();
        return value.substring(0, Math.min(96, value.length()));
    }

    private static String safeOwner(String owner) {
        return owner == null || owner.isBlank() ? "un autre Alchimiste" : owner;
    }

    private static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    private static ActionResult ok(String message, String recipient) {
        return new ActionResult(true, message, recipient == null ? "" : recipient);
    }

    private static ActionResult fail(String message) {
        return new ActionResult(false, message);
    }

    /**
     * Reads the sessions file through SafeJsonStorage with normalize as the post-load step, so
     * each caller gets cleaned data.
     */
    private static AlchemyData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, AlchemyData.class, AlchemyData::new,
                AlchemyWorkManager::normalize, "préparations d'alchimie");
    }

    private static boolean save(MinecraftServer server, AlchemyData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "préparations d'alchimie");
    }

    /**
     * Stored under "renrenix-rp" in the server directory that method_27050 returns for
     * class_5218.field_24188.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp").resolve("alchemy-sessions.json");
    }

    /**
     * Cleans loaded data. Keys are normalized and the first session per key is kept. Sessions with
     * no owner, stage or recipe, a malformed owner, or an invalid recipe id are dropped. Timers,
     * names, phase, ids, claim type and snapshots are repaired. At most 128 sessions are kept.
     */
    private static void normalize(AlchemyData data) {
        if (data.sessions == null) {
            data.sessions = new HashMap<>();
            return;
        }
        Map<String, Session> clean = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Session>> iterator =
             data.sessions.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Session> entry = iterator.next();
            String stationId = AlchemyStationPolicy.normalizeId(entry.getKey());
            Session session = entry.getValue();
            if (!AlchemyStationPolicy.validId(stationId) || session == null || session.owner == null
                    || session.stage == null || session.recipeId == null
                    || clean.containsKey(stationId)) {
                continue;
            }
            try {
                UUID.fromString(session.owner);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            session.recipeId = AlchemyRecipeManager.normalizeId(session.recipeId);
            if (!AlchemyStationPolicy.validId(session.recipeId)) {
                continue;
            }
            session.ownerName = safeOwner(session.ownerName);
            if (session.ownerName.length() > 80) {
                session.ownerName = session.ownerName.substring(0, 80);
            }
            // A ready time more than an hour ahead is pulled back to one hour from now.
            if (session.stageReadyAt <= 0L) {
                // Horloge absente : l'étape en cours se termine après un court délai.
                session.stageReadyAt = now + MIGRATION_TIMER_MILLIS;
            } else if (session.stageReadyAt > now + MAX_TIMER_MILLIS) {
                session.stageReadyAt = now + MAX_TIMER_MILLIS;
            }
            // Allows 800 ms of clock drift before a future attempt time is reset to now.
            if (session.lastAttemptAt < 0L || session.lastAttemptAt > now + 800L) {
                session.lastAttemptAt = now;
            }
            if (session.transactionPhase == null) {
                // Ancien format sans phase : les ingrédients étaient déjà débités.
                session.transactionPhase = AlchemyTransactionState.Phase.ACTIVE;
            }
            // The rollback guard only has meaning in PREPARED.
            if (session.transactionPhase != AlchemyTransactionState.Phase.PREPARED) {
                session.rollbackPending = false;
            }
            if (session.schemaVersion < 0) {
                session.schemaVersion = 1;
            }
            // Null is left only on PREPARED sessions, where the debit is still undecided.
            if (session.materialsDebited == null
                    && session.transactionPhase != AlchemyTransactionState.Phase.PREPARED) {
                // Les fichiers antérieurs au débit différé avaient déjà retiré les matériaux.
                session.materialsDebited = true;
            }
            if (session.transactionId != null && !validTransactionId(session.transactionId)) {
                session.transactionId = null;
            }
            // A canonical UUID string is 36 characters, so anything longer cannot name an online
            // claimant.
            if (session.claimant != null && session.claimant.length() > 36) {
                session.claimant = null;
            }
            if (session.outputSnbt != null && session.outputSnbt.length() > MAX_SESSION_STACK_SNBT) {
                session.outputSnbt = null;
            }
            // An unknown claim type on a CLAIMING session becomes an output claim; otherwise it is
            // cleared.
            if (!CLAIM_OUTPUT.equals(session.claimType)
                    && !CLAIM_REFUND.equals(session.claimType)) {
                session.claimType = session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING
                        ? CLAIM_OUTPUT : null;
            }
            // Snapshots are all-or-nothing: one bad entry, or more entries than the cap, empties
            // the list, which makes refunds of current sessions fail.
            if (session.ingredientSnapshots != null && session.ingredientSnapshots.size() <= MAX_INGREDIENT_SNAPSHOTS) {
                List<StoredStack> keptSnapshots = new ArrayList<>();
                for (StoredStack snapshot : session.ingredientSnapshots) {
                    if (snapshot == null || snapshot.stackSnbt == null || snapshot.stackSnbt.isBlank()
                            || snapshot.stackSnbt.length() > MAX_SESSION_STACK_SNBT) {
                        keptSnapshots = null;
                        break;
                    }
                    keptSnapshots.add(snapshot);
                }
                session.ingredientSnapshots = keptSnapshots == null ? new ArrayList<>() : keptSnapshots;
            } else {
                session.ingredientSnapshots = new ArrayList<>();
            }
            // A schema-0 session that already has snapshots is treated as current, so cancel uses
            // the snapshots and not the recipe.
            if (session.schemaVersion == 0 && !session.ingredientSnapshots.isEmpty()) {
                session.schemaVersion = CURRENT_SESSION_SCHEMA;
            }
            session.outputLabel = cleanLabel(session.outputLabel, session.recipeId);
            session.experience = Math.max(0, Math.min(10_000, session.experience));
            session.experienceActivity = cleanStatus(session.experienceActivity);
            clean.put(stationId, session);
            // Loading stops after the 128th kept session; later entries are dropped from the
            // returned data.
            if (clean.size() >= 128) {
                break;
            }
        }
        data.sessions = clean;
    }

    /**
     * Root of the JSON file: sessions keyed by normalized station id.
     */
    private static final class AlchemyData {
        private Map<String, Session> sessions = new HashMap<>();
    }

    /**
     * Persisted state of one station's preparation; the owner and claimant are UUID strings
     * compared against the player's UUID text.
     */
    private static final class Session {
        /**
         * 0 marks a legacy session without exact snapshots; normalize raises it when snapshots
         * exist.
         */
        private int schemaVersion;
        private String owner;
        private String ownerName;
        private String recipeId;
        private AlchemySequence.Stage stage;
        /**
         * Epoch milliseconds at which the current stage may move on.
         */
        private long stageReadyAt;
        /**
         * Set after the single acceleration allowed per session.
         */
        private boolean masteryAccelerated;
        /**
         * Persisted last attempt time; combined with LAST_ATTEMPTS for the owner's cooldown.
         */
        private long lastAttemptAt;
        private AlchemyTransactionState.Phase transactionPhase;
        private String transactionId;
        /**
         * Recipient of a claim in progress, which may differ from the owner after an operator
         * refund.
         */
        private String claimant;
        private String claimType;
        /**
         * Set once saved player data was seen holding only part of the payload.
         */
        private boolean partialClaimObserved;
        private String outputSnbt;
        private String outputLabel;
        private int experience;
        private String experienceActivity;
        private long grindingMillis;
        private long heatingMillis;
        private long distillingMillis;
        private long bottlingMillis;
        /**
         * Boxed so that null can mean "never recorded"; normalize sets it to true for sessions
         * outside PREPARED.
         */
        private Boolean materialsDebited;
        /**
         * Set while an unproven debit is being rolled back; blocks promotion and refund until the
         * live and saved states agree.
         */
        private boolean rollbackPending;
        /**
         * One entry per removed stack, used to rebuild exact refunds.
         */
        private List<StoredStack> ingredientSnapshots = new ArrayList<>();

        private boolean belongsTo(class_3222 player) {
            return owner != null && owner.equals(player.method_5667().toString());
        }

        private boolean claimBelongsTo(class_3222 player) {
            return claimant != null && claimant.equals(player.method_5667().toString());
        }

        /**
         * Copy used to restore state after a failed save; the snapshot entries are copied, into a
         * list that cannot be modified.
         */
        private Session copy() {
            Session copy = new Session();
            copy.schemaVersion = this.schemaVersion;
            copy.owner = this.owner;
            copy.ownerName = this.ownerName;
            copy.recipeId = this.recipeId;
            copy.stage = this.stage;
            copy.masteryAccelerated = this.masteryAccelerated;
            copy.stageReadyAt = this.stageReadyAt;
            copy.lastAttemptAt = this.lastAttemptAt;
            copy.transactionPhase = this.transactionPhase;
            copy.transactionId = this.transactionId;
            copy.claimant = this.claimant;
            copy.claimType = this.claimType;
            copy.partialClaimObserved = this.partialClaimObserved;
            copy.outputSnbt = this.outputSnbt;
            copy.outputLabel = this.outputLabel;
            copy.experience = this.experience;
            copy.experienceActivity = this.experienceActivity;
            copy.grindingMillis = this.grindingMillis;
            copy.heatingMillis = this.heatingMillis;
            copy.distillingMillis = this.distillingMillis;
            copy.bottlingMillis = this.bottlingMillis;
            copy.materialsDebited = this.materialsDebited;
            copy.rollbackPending = this.rollbackPending;
            copy.ingredientSnapshots = this.ingredientSnapshots == null
                    ? new ArrayList<>()
                    : this.ingredientSnapshots.stream().map(StoredStack::copy).toList();
            return copy;
        }
    }

    /**
     * One recorded ingredient stack: the source slot, or -1 when rebuilt from the recipe, plus its
     * encoded form.
     */
    private static final class StoredStack {
        private int slot;
        private String stackSnbt;

        /**
         * No-argument constructor for Gson when reading the file.
         */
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
     * A planned removal: the slot and a copy holding exactly the amount to take.
     */
    private record RemovedStack(int slot, class_1799 stack) {
    }

    /**
     * Resolved description of a preparation, from the session snapshot or the current recipe.
     */
    private record WorkSpec(String label, class_1799 output, int experience,
                            long grindingMillis, long heatingMillis,
                            long distillingMillis, long bottlingMillis) {
    }

    /**
     * Result returned to callers; recipientName is set by cancel to name who received the items
     * and is empty otherwise.
     */
    public record ActionResult(boolean success, String message, String recipientName) {
        /**
         * Convenience form with an empty recipient name.
         */
        public ActionResult(boolean success, String message) {
            this(success, message, "");
        }
    }

    /**
     * État d'un alambic envoyé à l'écran, avec les recettes autorisées sur cette
     * station et accessibles au joueur.
     */
    public record View(String stationId, String stage, String recipeId, String ownerName,
                       boolean owner, long stageRemainingMillis, long stageDurationMillis,
                       long actionCooldownRemainingMillis, String status,
                       List<AlchemyRecipe.Display> recipes) {
    }
}
