/*
 * Runs each player's timed tavern preparation as a transaction kept in one JSON registry, keyed by
 * player UUID, that can resume after a crash. start plans and debits ingredients. It records a
 * PREPARED session and a debit marker tag before touching the inventory, and promotes the session
 * to ACTIVE only once the saved player file shows the debit. collect and cancel move the session
 * to CLAIMING and hand out either the tagged product or the tagged ingredient refund. view, start,
 * accelerateMastery, collect and cancel first call recoverPlayerTransactions, which replays any
 * half-done step from on-disk evidence judged by DurableTransactionPolicy. Registry changes are
 * generally saved before the player-side effect they guard, and reverted in memory when that save
 * fails.
 */
package fr.renrenix.rp.jobs.tavern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyTransactionState;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class TavernWorkManager {
    /**
     * Scope string under which claim markers for these sessions are built by
     * DurablePlayerDataProof and, in cleanupReceipts, recognised by prefix.
     */
    private static final String CLAIM_SCOPE = "tw";
    /**
     * Cap on registry entries: start refuses new sessions at this count, and normalize keeps only
     * the first 4096 keys in sorted order.
     */
    private static final int MAX_SESSIONS = 4096;
    /**
     * 36 * 48 = 1728 ingredient entries at most; snapshotSession refuses a larger plan and
     * ingredientPayload treats a larger stored list as unreadable.
     */
    private static final int MAX_INGREDIENT_SNAPSHOTS = 36 * 48;
    /**
     * 32 * 1024 = 32768 characters; encodeStack rejects a longer SNBT string and decodeStack
     * refuses to parse one.
     */
    private static final int MAX_STACK_SNBT = 32 * 1024;
    /**
     * One hour, 3,600,000 ms; normalize pulls any readyAt further in the future back to now plus
     * this.
     */
    private static final long MAX_PREPARATION_MILLIS = 60L * 60L * 1000L;
    /**
     * Prefix of the player tag marking an in-flight debit; the full tag is this prefix followed by
     * the transaction UUID, and cleanupReceipts removes any such tag that no remaining session of
     * the player still needs.
     */
    private static final String DEBIT_TAG_PREFIX = "renrenix_tavern_debit:";
    /**
     * NBT key written into delivered stacks, holding the transaction id; it lets the saved player
     * file be searched for the claim and lets the receipts be stripped afterwards.
     */
    private static final String CLAIM_NBT = "RenrenixTavernWorkTransaction";
    /**
     * claimType value for handing out the finished product; any unrecognised type is also treated
     * as output.
     */
    private static final String CLAIM_OUTPUT = "output";
    /**
     * claimType value for returning the ingredient snapshots.
     */
    private static final String CLAIM_REFUND = "refund";
    /**
     * Pretty-printed Gson used to read and write the registry file through SafeJsonStorage.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private TavernWorkManager() {
    }

    /**
     * Outcome of a player action; message is the French text to show, whether success is true or
     * false.
     */
    public record ActionResult(boolean success, String message) {
    }

    /**
     * Display summary: present is false and the strings are empty when the player has no session,
     * and phase is the lower-case phase name, or "none".
     */
    public record View(boolean present, String recipeId, String recipeLabel, String tavernReference,
                       boolean ready, long remainingMillis, String phase, String status) {
    }

    /**
     * Gate for start and accelerateMastery: requires a non-null player that passes the two entity
     * checks and is not downed, and who either holds the tavernier job or is staff.
     */
    public static boolean canUse(class_3222 player) {
        return player != null
            && !player.method_7325()
            && player.method_5805()
            && !DeathManager.isDowned(player)
            && ("tavernier".equals(JobSkillManager.currentJob(RpDataManager.get(player)))
            || RenrenixPermissions.isStaff(player));
    }

    /**
     * Reports whether any stored session uses the recipe; a null server answers false.
     */
    public static synchronized boolean recipeInUse(MinecraftServer server, String rawRecipeId) {
        if (server == null) {
            return false;
        }
        // Compared in normalized form; sessions read through load were normalized too, so raw ids
        // written differently still match.
        String recipeId = TavernRecipeManager.normalizeId(rawRecipeId);
        return load(server).sessions.values().stream()
            .anyMatch(session -> session != null && recipeId.equals(session.recipeId));
    }

    /**
     * Builds a View from the caller's own session after recovery has had its chance to finish or
     * cancel interrupted work.
     */
    public static synchronized View view(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return new View(false, "", "", "", false, 0L, "none", "Joueur invalide.");
        }
        // Recovery runs first so the view reflects a claim that just completed or a PREPARED
        // session that was just cancelled, not stale state.
        recoverPlayerTransactions(player);
        TavernData data = load(player.method_5682());
        Session session = data.sessions.get(player.method_5667().toString());
        if (session == null) {
            return new View(false, "", "", "", false, 0L, "none",
                "Aucune préparation Tavernier en cours.");
        }
        class_1799 output = decodeStack(session.outputSnbt);
        // The stored label wins. If it is blank, the label falls back to the decoded product's
        // name, or to the recipe id when the product SNBT can't be decoded, and is cut to 96
        // characters.
        String label = clean(session.outputLabel,
            output == null ? session.recipeId : output.method_7964().getString(), 96);
        // Clamped at zero, so a past readyAt reads as ready; a readyAt 10,000 ms ahead gives
        // remaining 10000 and ready false.
        long remaining = Math.max(0L, session.readyAt - System.currentTimeMillis());
        // A null phase is reported as active, matching how normalize repairs sessions without a
        // phase.
        String phase = session.transactionPhase == null
            ? "active"
            : session.transactionPhase.name().toLowerCase(Locale.ROOT);
        // CLAIMING takes precedence over the timer, because a claim already started must be
        // settled through recovery whatever the remaining time.
        String status = session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING
            ? "La remise est en cours de vérification."
            : remaining > 0
            ? "La préparation mijote encore."
            : "La préparation est prête à être récupérée.";
        return new View(true, session.recipeId, label, session.tavernReference,
            remaining == 0, remaining, phase, status);
    }

    /**
     * Starts a preparation in a fixed order. It validates job, tavern, range, recipe and
     * knowledge, plans the removal, persists a PREPARED session, adds the debit marker, debits,
     * saves the player, and promotes to ACTIVE only if the saved file proves the marker. A failure
     * after the registry save undoes the steps done so far, or leaves the session PREPARED for
     * recovery.
     */
    public static synchronized ActionResult start(class_3222 player,
                                                  String rawTavernReference,
                                                  String rawRecipeId) {
        if (!canUse(player)) {
            return fail("Seuls les Taverniers et les intendants peuvent préparer ces produits.");
        }
        // Finishing earlier interrupted work first lets a stale PREPARED or CLAIMING session be
        // cleared before the one-session-per-player check below.
        recoverPlayerTransactions(player);
        MinecraftServer server = player.method_5682();
        String ownerKey = player.method_5667().toString();
        TavernData data = load(server);
        if (data.sessions.containsKey(ownerKey)) {
            return fail("Vous avez déjà une préparation en cours.");
        }
        if (data.sessions.size() >= MAX_SESSIONS) {
            return fail("Le registre des préparations est momentanément complet.");
        }
        TavernManager.Tavern tavern = TavernManager.byReference(server, rawTavernReference);
        if (tavern == null) {
            return fail("Taverne inconnue.");
        }
        boolean staff = RenrenixPermissions.isStaff(player);
        if (!TavernManager.canManage(player, tavern, staff)) {
            return fail("Vous n'êtes pas gérant de cette taverne.");
        }
        if (!tavern.withinServiceRadius(player)) {
            return fail("Vous devez être au point de service de cette taverne.");
        }
        TavernRecipe recipe = TavernRecipeManager.byId(server, rawRecipeId);
        if (recipe == null || !recipe.enabled()) {
            return fail("Cette recette n'est pas disponible.");
        }
        RpProfile profile = RpDataManager.get(player);
        // Knowledge sync may change the profile; if it did and the profile can't be saved, the
        // start is refused before anything is debited.
        if (JobSkillManager.synchronizeTavernRecipeKnowledge(player, profile)
            && !RpDataManager.save(player)) {
            return fail("Les nouvelles connaissances n'ont pas pu être sauvegardées.");
        }
        int mastery = profile.getJobSkillProgress("tavernier").getMasteryLevel();
        // Staff skip both the mastery level check and the known-recipe check.
        if (!staff && mastery < recipe.requiredMastery()) {
            return fail("Maîtrise Tavernier " + recipe.requiredMastery() + " requise.");
        }
        if (!staff && !profile.knowsTavernRecipe(recipe.id())) {
            return fail("Cette recette n'est pas encore inscrite dans vos connaissances.");
        }
        // The plan records which slots lose how many items and is built without changing the
        // inventory, so an early refusal costs nothing.
        List<RemovedStack> plan = planIngredients(player, recipe);
        if (plan == null) {
            return fail("Ingrédients manquants : " + recipe.ingredientSummary() + ".");
        }
        // When the economat roll saves one, only the first planned entry holding more than one
        // item gets its count replaced by economicalCount. The change is made on a copied stack so
        // the original entry is untouched, and the loop stops after that entry.
        if (ArtisanMastery.savesOne(TavernMastery.rank(player, "economat"), player.method_6051().method_43057())) {
            List<RemovedStack> reduced = new ArrayList<>(plan);
            for (int index = 0; index < reduced.size(); index++) {
                if (reduced.get(index).stack().method_7947() > 1) {
                    RemovedStack entry = reduced.get(index);
                    class_1799 saved = entry.stack().method_7972();
                    saved.method_7939(ArtisanMastery.economicalCount(saved.method_7947(), false));
                    reduced.set(index, new RemovedStack(entry.slot(), saved));
                    // plan becomes an immutable copy of the reduced list; this is what is
                    // snapshotted and debited below.
                    plan = List.copyOf(reduced);
                    break;
                }
            }
        }
        long now = System.currentTimeMillis();
        Session session = new Session();
        session.owner = ownerKey;
        session.ownerName = profile.getDisplayName(player.method_7334().getName());
        session.tavernReference = tavern.reference;
        session.recipeId = recipe.id();
        // A fresh UUID per preparation names the debit tag, the claim marker and the NBT claim
        // tag, so all later recovery is keyed by it.
        session.transactionId = UUID.randomUUID().toString();
        session.transactionPhase = AlchemyTransactionState.Phase.PREPARED;
        // readyAt uses the mastery-adjusted duration; normalize later caps it at one hour ahead.
        session.readyAt = now + TavernMastery.duration(player, recipe);
        session.materialsDebited = false;
        // Product and ingredient stacks are encoded now, so a refund returns exactly what the plan
        // removes and collect hands out a product fixed at start time.
        if (!snapshotSession(session, recipe, profile, plan, now)) {
            return fail("La préparation ne peut pas être inscrite dans le registre sûr.");
        }
        // The PREPARED session is saved before any item moves, so a crash from here on leaves a
        // record recovery can act on.
        data.sessions.put(ownerKey, session);
        if (!save(server, data)) {
            data.sessions.remove(ownerKey);
            return fail("Préparation annulée : vos ingrédients sont intacts.");
        }
        // Snapshots before and after the debit let rollbackUnprovenDebit restore items only if
        // nothing else changed the inventory in between.
        List<class_1799> inventoryBeforeDebit = DurablePlayerDataProof.snapshotInventory(player);
        String marker = debitTag(session.transactionId);
        // The marker travels inside the player data, and its presence in the saved file is the
        // proof that the debit was written with it. If it can't be added, the registry entry is
        // withdrawn.
        if (!player.method_5780(marker)) {
            data.sessions.remove(ownerKey);
            save(server, data);
            return fail("Le registre du joueur ne peut plus inscrire de préparation.");
        }
        // applyRemovalPlan re-checks every slot before removing anything, so an inventory that
        // changed since planning aborts here with nothing removed; the marker and session are then
        // withdrawn.
        if (!applyRemovalPlan(player, plan)) {
            player.method_5738(marker);
            data.sessions.remove(ownerKey);
            save(server, data);
            savePlayerData(player);
            return fail("Votre sac a changé : la préparation est annulée.");
        }
        List<class_1799> inventoryAfterDebit = DurablePlayerDataProof.snapshotInventory(player);
        // Writes the debited inventory and the marker to the player file; the marker read back
        // from disk decides whether to activate.
        savePlayerData(player);
        DurableTransactionPolicy.MarkerEvidence debitProof = DurablePlayerDataProof.marker(
            player.method_5682(), player.method_5667(), marker);
        // Any answer but ACTIVATE means the debit isn't proven on disk, so the items are handed
        // back and the session released where that can be proven.
        if (DurableTransactionPolicy.afterDebitSave(debitProof)
            != DurableTransactionPolicy.DebitCommit.ACTIVATE) {
            return rollbackUnprovenDebit(player, data, ownerKey, session, plan,
                inventoryBeforeDebit, inventoryAfterDebit);
        }
        // From here on the registry holds the ingredients; ACTIVE plus materialsDebited records
        // that.
        session.transactionPhase = AlchemyTransactionState.Phase.ACTIVE;
        session.materialsDebited = true;
        session.rollbackPending = false;
        // If this save fails, the in-memory session returns to PREPARED while the marker stays on
        // the player, so recovery can later promote it from the on-disk evidence.
        if (!save(server, data)) {
            session.transactionPhase = AlchemyTransactionState.Phase.PREPARED;
            session.materialsDebited = false;
            return fail("Les ingrédients sont sous garde. Reconnectez-vous pour reprendre.");
        }
        // The marker is dropped only after ACTIVE is durable; recovery also clears a leftover
        // marker for an ACTIVE session that is still found on disk.
        player.method_5738(marker);
        savePlayerData(player);
        // The wait is shown in seconds with one decimal; 90,000 ms prints as 90.0.
        return ok(recipe.label() + " est en préparation. Revenez dans "
            + formatSeconds(session.readyAt - now) + " s.");
    }

    /**
     * Applies the urgence mastery once per session. It needs an ACTIVE session with more than one
     * second left, not yet accelerated, and a player in range of a tavern they manage. Returns
     * true only when the new readyAt was saved.
     */
    public static synchronized boolean accelerateMastery(class_3222 player) {
        if (!canUse(player) || TavernMastery.rank(player, "urgence") == 0) {
            return false;
        }
        recoverPlayerTransactions(player);
        TavernData data = load(player.method_5682());
        String key = player.method_5667().toString();
        Session session = data.sessions.get(key);
        long now = System.currentTimeMillis();
        if (session == null || session.transactionPhase != AlchemyTransactionState.Phase.ACTIVE
            || session.masteryAccelerated || session.readyAt - now <= 1_000L) {
            return ArtisanMastery.fail(player, "Votre préparation doit encore mijoter et ne pas avoir reçu de coup de main.");
        }
        TavernManager.Tavern tavern = TavernManager.byReference(player.method_5682(), session.tavernReference);
        // canManage is asked with staff false here, so staff status does not stand in for
        // management rights when accelerating.
        if (tavern == null || !tavern.withinServiceRadius(player) || !TavernManager.canManage(player, tavern, false)) {
            return ArtisanMastery.fail(player, "Rejoignez votre point de service.");
        }
        // The copy is taken before any change, so a failed save can put the untouched session back
        // in the map in place of the changed object.
        Session before = session.copy();
        session.masteryAccelerated = true;
        // The new readyAt comes from ArtisanMastery.accelerate, given the old readyAt, the current
        // time and the urgence rank.
        session.readyAt = ArtisanMastery.accelerate(session.readyAt, now,
            TavernMastery.rank(player, "urgence"));
        if (!save(player.method_5682(), data)) {
            data.sessions.put(key, before);
            return false;
        }
        ArtisanMastery.feedback(player,
            "Coup de main en cuisine : préparation accélérée, une fois pour ce lot.",
            class_3417.field_14978);
        return true;
    }

    /**
     * Hands out the finished product. A PREPARED session waits for recovery, a CLAIMING one
     * resumes the claim under way, and an ACTIVE session past readyAt starts a new output claim.
     */
    public static synchronized ActionResult collect(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return fail("Joueur invalide.");
        }
        recoverPlayerTransactions(player);
        TavernData data = load(player.method_5682());
        String key = player.method_5667().toString();
        Session session = data.sessions.get(key);
        if (session == null) {
            return fail("Aucune préparation Tavernier en cours.");
        }
        // A PREPARED session's debit is not yet proven, so neither product nor refund may leave
        // it.
        if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED) {
            return fail("La preuve durable du débit est encore en vérification. "
                + "La préparation reste PREPARED sous garde.");
        }
        if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
            // Resuming instead of restarting keeps the same transaction id, so stacks already
            // delivered are recognised and not handed out twice.
            return recoverClaim(player, data, key, session);
        }
        long now = System.currentTimeMillis();
        if (now < session.readyAt) {
            return fail("La préparation mijote encore pendant "
                + formatSeconds(session.readyAt - now) + " s.");
        }
        // An unreadable product SNBT leaves the session intact for staff instead of issuing
        // anything.
        class_1799 output = decodeStack(session.outputSnbt);
        if (output == null) {
            return fail("Le produit consigné est illisible. Prévenez un intendant.");
        }
        return beginClaim(player, data, key, session, CLAIM_OUTPUT, List.of(output));
    }

    /**
     * Refunds the snapshotted ingredients through a refund claim. A claim in progress can only be
     * resumed here if it is itself a refund, since an output claim may already have reached the
     * inventory.
     */
    public static synchronized ActionResult cancel(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return fail("Joueur invalide.");
        }
        recoverPlayerTransactions(player);
        TavernData data = load(player.method_5682());
        String key = player.method_5667().toString();
        Session session = data.sessions.get(key);
        if (session == null) {
            return fail("Aucune préparation Tavernier en cours.");
        }
        if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED) {
            return fail("La preuve durable du débit est encore en vérification. "
                + "L'annulation reste PREPARED sous garde.");
        }
        if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
            if (CLAIM_REFUND.equals(session.claimType)) {
                return recoverClaim(player, data, key, session);
            }
            return fail("La remise du produit est déjà engagée et ne peut plus être annulée.");
        }
        // The refund is rebuilt from the snapshots taken at start, after any economat reduction,
        // so it matches what was planned for removal.
        List<class_1799> refund = ingredientPayload(session);
        if (refund == null) {
            return fail("Le registre des ingrédients est illisible : ils restent sous garde.");
        }
        return beginClaim(player, data, key, session, CLAIM_REFUND, refund);
    }

    /**
     * Replays interrupted work for the player's own session, then purges stray markers, tags and
     * experience receipts. A CLAIMING session resumes its claim, and a PREPARED one is cancelled
     * or promoted according to the policy's reading of the debit marker on disk. An ACTIVE session
     * only loses a leftover marker.
     */
    public static synchronized void recoverPlayerTransactions(class_3222 player) {
        if (player == null || player.method_5682() == null) {
            return;
        }
        MinecraftServer server = player.method_5682();
        TavernData data = load(server);
        String key = player.method_5667().toString();
        Session session = data.sessions.get(key);
        if (session != null) {
            if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
                // A message is shown only when the resumed claim actually finished; failures stay
                // silent here and come back when the player acts.
                ActionResult recovered = recoverClaim(player, data, key, session);
                if (recovered.success()) {
                    player.method_7353(RpText.success(recovered.message()), false);
                }
            } else if (validTransactionId(session.transactionId)) {
                String marker = debitTag(session.transactionId);
                DurableTransactionPolicy.MarkerEvidence markerEvidence =
                    DurablePlayerDataProof.marker(server, player.method_5667(), marker);
                DurableTransactionPolicy.PreparedRecovery preparedRecovery =
                    DurableTransactionPolicy.recoverPrepared(markerEvidence);
                // CANCEL_PREPARED drops the session without any refund, since no debit was
                // confirmed; if that removal can't be saved, the session is put back.
                if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED
                    && preparedRecovery == DurableTransactionPolicy.PreparedRecovery.CANCEL_PREPARED) {
                    data.sessions.remove(key);
                    if (!save(server, data)) {
                        data.sessions.put(key, session);
                    } else {
                        player.method_7353(RpText.info(
                            "Préparation incomplète annulée : aucun débit n'était confirmé."), false);
                    }
                } else if (session.transactionPhase == AlchemyTransactionState.Phase.PREPARED
                    && preparedRecovery == DurableTransactionPolicy.PreparedRecovery.PROMOTE_ACTIVE
                    && (!session.rollbackPending || player.method_5752().contains(marker))) {
                    // Promotion needs PROMOTE_ACTIVE and, once a rollback has started, the marker
                    // still on the in-memory player, because rollbackUnprovenDebit removes it
                    // after restoring items. The previous flag is kept so a failed save restores
                    // all three fields.
                    boolean previousRollbackPending = session.rollbackPending;
                    session.transactionPhase = AlchemyTransactionState.Phase.ACTIVE;
                    session.materialsDebited = true;
                    session.rollbackPending = false;
                    if (save(server, data)) {
                        // As in start, the marker is removed only after ACTIVE is saved.
                        player.method_5738(marker);
                        savePlayerData(player);
                        player.method_7353(RpText.success(
                            "Préparation restaurée après l'interruption."), false);
                    } else {
                        session.transactionPhase = AlchemyTransactionState.Phase.PREPARED;
                        session.materialsDebited = false;
                        session.rollbackPending = previousRollbackPending;
                    }
                } else if (session.transactionPhase == AlchemyTransactionState.Phase.ACTIVE
                    && markerEvidence == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
                    // An ACTIVE session whose marker is still in the saved file only has the
                    // marker cleared and the player re-saved.
                    player.method_5738(marker);
                    savePlayerData(player);
                }
            }
        }
        // Cleanup runs even when the player has no session, clearing markers and tags left by
        // sessions that no longer exist.
        cleanupReceipts(player, data);
    }

    /**
     * Opens a claim: it tags the payload with the transaction id, checks that it fits, and saves
     * CLAIMING with its type before any item is given, so a crash afterwards resumes in
     * recoverClaim. A full inventory fails here without changing the registry.
     */
    private static ActionResult beginClaim(class_3222 player, TavernData data, String key,
                                           Session session, String type, List<class_1799> basePayload) {
        // A missing or malformed id is replaced by a fresh UUID, so the tag and the markers always
        // have a well-formed key.
        String transactionId = validTransactionId(session.transactionId)
            ? session.transactionId
            : UUID.randomUUID().toString();
        List<class_1799> payload = tagPayload(basePayload, transactionId);
        if (payload == null || !canInsertAll(player, payload)) {
            return fail(CLAIM_REFUND.equals(type)
                ? "Inventaire insuffisant : les ingrédients restent sous garde."
                : "Inventaire plein : le produit reste en sécurité dans le registre.");
        }
        Session before = session.copy();
        session.transactionId = transactionId;
        session.transactionPhase = AlchemyTransactionState.Phase.CLAIMING;
        // Any type other than refund is stored as output.
        session.claimType = CLAIM_REFUND.equals(type) ? CLAIM_REFUND : CLAIM_OUTPUT;
        // A newly opened claim starts with no partial delivery seen.
        session.partialClaimObserved = false;
        if (!save(player.method_5682(), data)) {
            data.sessions.put(key, before);
            return fail("La remise est suspendue : le registre n'a pas pu être scellé.");
        }
        return recoverClaim(player, data, key, session);
    }

    /**
     * Chooses the next claim step from evidence, starting with the saved file's search for the
     * tagged stacks, then lets the claim marker override it. DurableTransactionPolicy.recoverClaim
     * turns the final evidence into COMPLETE, DELIVER or a hold.
     */
    private static ActionResult recoverClaim(class_3222 player, TavernData data,
                                             String key, Session session) {
        List<class_1799> payload = claimPayload(session);
        if (payload == null) {
            return fail("Le contenu de la remise est illisible et reste sous garde.");
        }
        DurableTransactionPolicy.ClaimEvidence presence = DurablePlayerDataProof.claim(
            player.method_5682(), player.method_5667(), CLAIM_NBT,
            session.transactionId, payload);
        String claimMarker = DurablePlayerDataProof.claimMarker(CLAIM_SCOPE, session.transactionId);
        boolean claimMarkerInMemory = player.method_5752().contains(claimMarker);
        DurableTransactionPolicy.MarkerEvidence deliveryMarker =
            DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), claimMarker);
        // A marker both on disk and in memory proves the whole delivery. A marker on disk only, an
        // unreadable disk reading, or a marker in memory only is treated as unreadable, which
        // holds the claim.
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            presence = claimMarkerInMemory
                ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                : DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        } else if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            presence = DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        } else if (claimMarkerInMemory) {
            presence = DurableTransactionPolicy.ClaimEvidence.UNREADABLE;
        }
        // A partial delivery seen once is persisted, so later calls keep refusing to redeliver
        // even if the evidence changes; if that save fails, the flag is dropped again.
        if (presence == DurableTransactionPolicy.ClaimEvidence.PARTIAL
            && !session.partialClaimObserved) {
            session.partialClaimObserved = true;
            if (!save(player.method_5682(), data)) {
                session.partialClaimObserved = false;
            }
        }
        DurableTransactionPolicy.ClaimRecovery recovery = DurableTransactionPolicy.recoverClaim(
            presence, session.partialClaimObserved);
        // Experience is granted before the session is removed; a failure there returns early and
        // leaves the claim open for a later retry.
        if (recovery == DurableTransactionPolicy.ClaimRecovery.COMPLETE) {
            ActionResult experience = ensureOutputExperience(player, session);
            if (experience != null) {
                return experience;
            }
            return completeClaim(player, data, key, session);
        }
        if (recovery == DurableTransactionPolicy.ClaimRecovery.DELIVER) {
            return deliverClaim(player, data, key, session, payload);
        }
        // Any other answer holds the claim; the message depends on whether the evidence was
        // unreadable or partial.
        return fail(presence == DurableTransactionPolicy.ClaimEvidence.UNREADABLE
            ? "La sauvegarde joueur est illisible. La remise reste CLAIMING sous garde."
            : "La remise est partielle. Le registre reste verrouillé contre la duplication.");
    }

    /**
     * Delivers the tagged payload: snapshot, add the claim marker, insert, save the player, then
     * read the file back. A saved marker counts as complete and goes back through recoverClaim to
     * finish; without a marker reading, the tagged stacks are searched directly.
     */
    private static ActionResult deliverClaim(class_3222 player, TavernData data,
                                             String key, Session session, List<class_1799> payload) {
        if (!canInsertAll(player, payload)) {
            return fail(CLAIM_REFUND.equals(session.claimType)
                ? "Inventaire insuffisant : les ingrédients restent sous garde."
                : "Inventaire plein : le produit reste sous garde.");
        }
        List<class_1799> inventoryBeforeClaim = DurablePlayerDataProof.snapshotInventory(player);
        // The marker is added before insertion, so it reaches the file in the same player write as
        // the items.
        if (!DurablePlayerDataProof.addClaimMarker(player, CLAIM_SCOPE, session.transactionId)) {
            return fail("Le reçu durable de la remise n'a pas pu être préparé.");
        }
        // insertPayload can stop midway, so the partial inventory is rolled back to the pre-claim
        // snapshot.
        if (!insertPayload(player, payload)) {
            List<class_1799> partialInventory = DurablePlayerDataProof.snapshotInventory(player);
            return rollbackUnprovenClaim(player, session, inventoryBeforeClaim, partialInventory,
                "La remise a été interrompue avant sa sauvegarde.");
        }
        List<class_1799> inventoryWithClaim = DurablePlayerDataProof.snapshotInventory(player);
        savePlayerData(player);
        DurableTransactionPolicy.MarkerEvidence markerProof = DurablePlayerDataProof.marker(
            player.method_5682(), player.method_5667(),
            DurablePlayerDataProof.claimMarker(CLAIM_SCOPE, session.transactionId));
        DurableTransactionPolicy.ClaimEvidence proof =
            markerProof == DurableTransactionPolicy.MarkerEvidence.PRESENT
                ? DurableTransactionPolicy.ClaimEvidence.COMPLETE
                : markerProof == DurableTransactionPolicy.MarkerEvidence.UNREADABLE
                ? DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                : DurablePlayerDataProof.claim(player.method_5682(), player.method_5667(), CLAIM_NBT,
                    session.transactionId, payload);
        DurableTransactionPolicy.ClaimCommit commit = DurableTransactionPolicy.afterClaimSave(proof);
        if (commit == DurableTransactionPolicy.ClaimCommit.COMPLETE) {
            return recoverClaim(player, data, key, session);
        }
        // HOLD means only part of the payload reached disk: the claim is frozen with
        // partialClaimObserved, so it is not redelivered automatically.
        if (commit == DurableTransactionPolicy.ClaimCommit.HOLD) {
            if (!session.partialClaimObserved) {
                session.partialClaimObserved = true;
                save(player.method_5682(), data);
            }
            return fail("La sauvegarde ne contient qu'une partie de la remise. "
                + "Elle reste CLAIMING sous garde.");
        }
        // Any other commit answer takes the in-memory delivery back.
        return rollbackUnprovenClaim(player, session, inventoryBeforeClaim, inventoryWithClaim,
            "La sauvegarde complète de la remise n'a pas pu être prouvée.");
    }

    /**
     * Finishes a proven claim: the session is removed and saved first, then the claim marker and
     * item tags are cleared. A crash between those steps leaves only tagged stacks with no pending
     * session, which cleanupReceipts strips on the next recovery.
     */
    private static ActionResult completeClaim(class_3222 player, TavernData data,
                                              String key, Session session) {
        data.sessions.remove(key);
        if (!save(player.method_5682(), data)) {
            data.sessions.put(key, session);
            return fail("Le contenu est durablement remis, mais le registre CLAIMING "
                + "doit encore être scellé.");
        }
        DurablePlayerDataProof.removeClaimMarker(
            player, CLAIM_SCOPE, session.transactionId);
        stripTransactionReceipts(player, session.transactionId);
        savePlayerData(player);
        // The experience receipt is only needed while the claim is pending, so it is cleared now.
        clearExperienceReceipt(player, session);
        // The objective counts finished products only, not refunds.
        if (CLAIM_OUTPUT.equals(session.claimType)) {
            ObjectiveManager.completeIfActive(player, "taverne.service");
        }
        return ok(CLAIM_REFUND.equals(session.claimType)
            ? "Ingrédients remboursés sans perte."
            : session.outputLabel + " récupéré.");
    }

    /**
     * Grants production experience once per transaction. Null means carry on, and a non-null
     * result is a failure to return. A profile receipt carrying the transaction id marks the
     * grant, so a repeated recovery finds it and skips granting again.
     */
    private static ActionResult ensureOutputExperience(class_3222 player, Session session) {
        if (CLAIM_REFUND.equals(session.claimType) || session.experience <= 0) {
            return null;
        }
        class_1799 output = decodeStack(session.outputSnbt);
        // An unreadable product counts as quantity 0, and the policy decides what that means.
        int quantity = output == null ? 0 : output.method_7947();
        if (!TavernServicePolicy.grantsMasteryExperience(
            TavernServicePolicy.Event.PRODUCTION,
            TavernServicePolicy.Outcome.VALIDATED_AND_SAVED,
            quantity
        )) {
            return fail("La production ne peut pas être validée pour l'expérience.");
        }
        RpProfile profile = RpDataManager.get(player);
        if (profile.hasTavernExperienceReceipt(session.transactionId)) {
            return null;
        }
        // The receipt state and the experience transaction are both captured, so a failed profile
        // save reverts both and leaves neither experience nor receipt.
        RpProfile.WorkExperienceReceiptState receiptBefore =
            profile.snapshotWorkExperienceReceipts();
        if (!profile.addTavernExperienceReceipt(session.transactionId)) {
            return fail("Le reçu d'expérience ne peut pas être préparé.");
        }
        JobSkillManager.ExperienceTransaction experience =
            JobSkillManager.beginExperienceTransaction(
                player, profile, session.experience,
                "taverne-production", session.recipeId + "@" + session.tavernReference
            );
        if (!RpDataManager.save(player)) {
            JobSkillManager.rollbackExperienceTransaction(profile, experience);
            profile.restoreWorkExperienceReceipts(receiptBefore);
            return fail("L'expérience et son reçu n'ont pas pu être sauvegardés.");
        }
        // The experience is committed only after the profile, receipt included, has been saved.
        JobSkillManager.commitExperienceTransaction(player, profile, experience);
        return null;
    }

    /**
     * Drops the experience receipt of a finished output claim; refunds and malformed ids have none
     * to drop.
     */
    private static void clearExperienceReceipt(class_3222 player, Session session) {
        if (!CLAIM_OUTPUT.equals(session.claimType)
            || !validTransactionId(session.transactionId)) {
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        if (profile.removeTavernExperienceReceipt(session.transactionId)) {
            RpDataManager.save(player);
        }
    }

    /**
     * Plans the removal greedily, ingredient by ingredient, scanning allowed slots from 0 and
     * taking from each matching stack until the count is met. With 5 needed, slot 0 holding 3 and
     * slot 4 holding 10 give entries (0, 3) and (4, 2). Returns null as soon as any ingredient is
     * short.
     */
    private static List<RemovedStack> planIngredients(class_3222 player,
                                                      TavernRecipe recipe) {
        List<RemovedStack> plan = new ArrayList<>();
        for (TavernRecipe.Ingredient ingredient : recipe.ingredients()) {
            int remaining = ingredient.count();
            for (int slot = 0; slot < allowedSlotLimit(player) && remaining > 0; slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (!stack.method_31574(ingredient.item())) {
                    continue;
                }
                int amount = Math.min(remaining, stack.method_7947());
                // The snapshot is a copy carrying the exact stack data; it is later used both to
                // verify the slot and to build the refund.
                class_1799 snapshot = stack.method_7972();
                snapshot.method_7939(amount);
                plan.add(new RemovedStack(slot, snapshot));
                remaining -= amount;
            }
            if (remaining > 0) {
                return null;
            }
        }
        return List.copyOf(plan);
    }

    /**
     * Works in two passes. Every entry is verified first, and nothing is removed unless all still
     * match in item data and hold at least the planned count, so the debit is all or nothing.
     */
    private static boolean applyRemovalPlan(class_3222 player, List<RemovedStack> plan) {
        for (RemovedStack entry : plan) {
            if (entry.slot() < 0 || entry.slot() >= allowedSlotLimit(player)) {
                return false;
            }
            class_1799 current = player.method_31548().method_5438(entry.slot());
            if (!class_1799.method_31577(current, entry.stack())
                || current.method_7947() < entry.stack().method_7947()) {
                return false;
            }
        }
        for (RemovedStack entry : plan) {
            player.method_31548().method_5438(entry.slot()).method_7934(entry.stack().method_7947());
        }
        LimitedInventoryManager.sync(player);
        return true;
    }

    /**
     * Undoes a debit whose persistence wasn't proven, making each step durable before the next.
     * rollbackPending is saved first so recovery won't promote a session whose items are being
     * handed back. The inventory is then restored only if it still equals the post-debit snapshot,
     * and the marker is removed with a player save. The session is dropped only when
     * mayRemovePreparedAfterRollback accepts the marker reading and the slot comparison.
     */
    private static ActionResult rollbackUnprovenDebit(class_3222 player, TavernData data,
                                                      String key, Session session,
                                                      List<RemovedStack> removalPlan,
                                                      List<class_1799> inventoryBeforeDebit,
                                                      List<class_1799> inventoryAfterDebit) {
        session.rollbackPending = true;
        if (!save(player.method_5682(), data)) {
            session.rollbackPending = false;
            return fail("Le débit n'est pas prouvé et la garde de rollback ne peut pas être persistée. "
                + "La préparation reste PREPARED intacte.");
        }
        if (!DurablePlayerDataProof.restoreInventoryIfUnchanged(
            player, inventoryAfterDebit, inventoryBeforeDebit)) {
            return fail("Le débit joueur n'a pas pu être prouvé ni restauré exactement. "
                + "La préparation reste PREPARED sous garde.");
        }
        LimitedInventoryManager.sync(player);
        String marker = debitTag(session.transactionId);
        player.method_5738(marker);
        savePlayerData(player);
        DurableTransactionPolicy.MarkerEvidence markerAfterRollback =
            DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), marker);
        // Only the slots the plan touched are compared, against their pre-debit contents, in the
        // saved file.
        Map<Integer, class_1799> restoredSlots = DurablePlayerDataProof.selectedMainSlots(
            inventoryBeforeDebit,
            removalPlan.stream().map(RemovedStack::slot).toList()
        );
        boolean slotsMatch = DurablePlayerDataProof.mainSlots(
            player.method_5682(), player.method_5667(), restoredSlots
        ) == DurablePlayerDataProof.SlotEvidence.MATCH;
        if (!DurableTransactionPolicy.mayRemovePreparedAfterRollback(
            markerAfterRollback, slotsMatch)) {
            return fail("Le retour exact des ingrédients n'est pas encore prouvé sur disque. "
                + "La préparation reste PREPARED sous garde.");
        }
        data.sessions.remove(key);
        if (!save(player.method_5682(), data)) {
            data.sessions.put(key, session);
            return fail("Vos ingrédients sont restaurés durablement, mais le registre PREPARED "
                + "doit encore être libéré.");
        }
        // Even a completed rollback returns a failure, since the preparation itself never started.
        return fail("Préparation annulée : le débit durable n'a pas été confirmé "
            + "et vos ingrédients ont été restaurés.");
    }

    /**
     * Takes back a delivery that could not be proven saved. It restores the pre-claim inventory
     * only if that is unchanged since delivery, removes the claim marker, saves, and checks the
     * file. The session stays CLAIMING either way; the message only tells whether the removal is
     * proven on disk.
     */
    private static ActionResult rollbackUnprovenClaim(class_3222 player,
                                                      Session session,
                                                      List<class_1799> inventoryBeforeClaim,
                                                      List<class_1799> inventoryWithClaim,
                                                      String reason) {
        if (!DurablePlayerDataProof.restoreInventoryIfUnchanged(
            player, inventoryWithClaim, inventoryBeforeClaim)) {
            return fail(reason + " La copie en mémoire ne peut pas être retirée avec "
                + "certitude ; la session reste CLAIMING sous garde.");
        }
        DurablePlayerDataProof.removeClaimMarker(
            player, CLAIM_SCOPE, session.transactionId);
        LimitedInventoryManager.sync(player);
        savePlayerData(player);
        List<class_1799> payload = claimPayload(session);
        DurableTransactionPolicy.ClaimEvidence removalProof =
            DurablePlayerDataProof.claim(player.method_5682(), player.method_5667(), CLAIM_NBT,
                session.transactionId, payload);
        if (DurableTransactionPolicy.mayKeepMemoryRollback(removalProof)) {
            return fail(reason + " La copie mémoire a été retirée durablement ; "
                + "la remise pourra être retentée.");
        }
        return fail(reason + " Le retrait durable reste incertain ; aucune copie n'est réexposée "
            + "et la session reste CLAIMING sous garde.");
    }

    /**
     * Fills the session's durable copy of the product and of each planned stack. It fails without
     * touching the session when any encoding fails, or when the plan is empty or holds more than
     * 1728 entries.
     */
    private static boolean snapshotSession(Session session, TavernRecipe recipe,
                                           RpProfile profile, List<RemovedStack> plan,
                                           long producedAt) {
        class_1799 output = recipe.createOutput(ModItems.PRODUIT_TAVERNIER,
            UUID.fromString(session.owner), profile.getPlayerCode(), session.ownerName, producedAt);
        // Any claim tag is stripped from the fresh product so the stored copy carries none;
        // tagPayload adds the current id at claim time.
        stripClaimTag(output);
        String outputSnbt = encodeStack(output);
        if (outputSnbt == null || plan == null || plan.isEmpty()
            || plan.size() > MAX_INGREDIENT_SNAPSHOTS) {
            return false;
        }
        List<StoredStack> ingredients = new ArrayList<>();
        for (RemovedStack removed : plan) {
            String snbt = encodeStack(removed.stack());
            if (snbt == null) {
                return false;
            }
            ingredients.add(new StoredStack(removed.slot(), snbt));
        }
        session.outputSnbt = outputSnbt;
        session.outputLabel = recipe.label();
        session.experience = recipe.experience();
        session.ingredientSnapshots = ingredients;
        return true;
    }

    /**
     * Decodes every ingredient snapshot. One unreadable or null entry, or an empty or oversized
     * list, makes the whole refund null, so no partial refund is built.
     */
    private static List<class_1799> ingredientPayload(Session session) {
        if (session.ingredientSnapshots == null || session.ingredientSnapshots.isEmpty()
            || session.ingredientSnapshots.size() > MAX_INGREDIENT_SNAPSHOTS) {
            return null;
        }
        List<class_1799> payload = new ArrayList<>();
        for (StoredStack stored : session.ingredientSnapshots) {
            class_1799 stack = stored == null ? null : decodeStack(stored.stackSnbt);
            if (stack == null) {
                return null;
            }
            payload.add(stack);
        }
        return List.copyOf(payload);
    }

    /**
     * Rebuilds the exact tagged payload for the session's claim type. Null comes back for an
     * unreadable payload or an invalid transaction id.
     */
    private static List<class_1799> claimPayload(Session session) {
        List<class_1799> base;
        if (CLAIM_REFUND.equals(session.claimType)) {
            base = ingredientPayload(session);
        } else {
            class_1799 output = decodeStack(session.outputSnbt);
            base = output == null ? null : List.of(output);
        }
        return tagPayload(base, session.transactionId);
    }

    /**
     * Copies each stack and writes the transaction id under CLAIM_NBT, leaving the stored
     * originals untagged; any null or empty stack rejects the whole list.
     */
    private static List<class_1799> tagPayload(List<class_1799> base, String transactionId) {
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
            tagged.add(stack);
        }
        return List.copyOf(tagged);
    }

    /**
     * Simulates insertion on copies of the allowed slots: it first tops up matching stacks below
     * their maximum, then fills empty slots one full stack at a time. For 20 items with a maximum
     * of 16 and one matching slot holding 10, 6 merge there and 14 go into the first empty slot.
     * Entries are simulated in order, so earlier ones use up space that later ones see.
     */
    private static boolean canInsertAll(class_3222 player, List<class_1799> payload) {
        List<class_1799> simulated = new ArrayList<>();
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            simulated.add(player.method_31548().method_5438(slot).method_7972());
        }
        for (class_1799 source : payload) {
            class_1799 remaining = source.method_7972();
            for (class_1799 current : simulated) {
                if (!remaining.method_7960() && class_1799.method_31577(current, remaining)
                    && current.method_7947() < current.method_7914()) {
                    int moved = Math.min(remaining.method_7947(), current.method_7914() - current.method_7947());
                    current.method_7933(moved);
                    remaining.method_7934(moved);
                }
            }
            for (int slot = 0; slot < simulated.size() && !remaining.method_7960(); slot++) {
                if (simulated.get(slot).method_7960()) {
                    class_1799 inserted = remaining.method_7972();
                    inserted.method_7939(Math.min(remaining.method_7947(), remaining.method_7914()));
                    simulated.set(slot, inserted);
                    remaining.method_7934(inserted.method_7947());
                }
            }
            if (!remaining.method_7960()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first stack that doesn't fully fit, leaving those already inserted in place;
     * deliverClaim rolls them back from its snapshot.
     */
    private static boolean insertPayload(class_3222 player, List<class_1799> payload) {
        for (class_1799 stack : payload) {
            class_1799 remainder = LimitedInventoryManager.insertIntoAllowedSlots(player, stack);
            if (!remainder.method_7960()) {
                return false;
            }
        }
        LimitedInventoryManager.sync(player);
        return true;
    }

    /**
     * Scans every inventory slot, not just the allowed ones, and removes the claim tag from stacks
     * carrying this transaction id.
     */
    private static void stripTransactionReceipts(class_3222 player, String transactionId) {
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasTransaction(stack, transactionId)) {
                stripClaimTag(stack);
                changed = true;
            }
        }
        if (changed) {
            LimitedInventoryManager.sync(player);
        }
    }

    /**
     * Collects this player's pending claim ids, debit tags and output-experience ids. It then
     * strips claim tags from items, removes stale debit and claim-marker tags, and prunes
     * experience receipts that match no pending session. Non-CLAIMING sessions keep their debit
     * tag, and CLAIMING ones keep their item tags and marker.
     */
    private static void cleanupReceipts(class_3222 player, TavernData data) {
        Set<String> pendingClaims = new HashSet<>();
        Set<String> pendingDebits = new HashSet<>();
        Set<String> pendingExperience = new HashSet<>();
        for (Session session : data.sessions.values()) {
            if (session == null || !session.belongsTo(player)
                || !validTransactionId(session.transactionId)) {
                continue;
            }
            if (session.transactionPhase == AlchemyTransactionState.Phase.CLAIMING) {
                pendingClaims.add(session.transactionId);
                if (CLAIM_OUTPUT.equals(session.claimType)) {
                    pendingExperience.add(session.transactionId);
                }
            } else {
                pendingDebits.add(debitTag(session.transactionId));
            }
        }
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack != null && stack.method_7985()) {
                String transactionId = stack.method_7969().method_10558(CLAIM_NBT);
                // Stacks whose tag value is not a well-formed id are left as they are; only
                // well-formed ids with no pending claim are stripped.
                if (validTransactionId(transactionId) && !pendingClaims.contains(transactionId)) {
                    stripClaimTag(stack);
                    changed = true;
                }
            }
        }
        // Iterates a copy, because tags are removed from the player's set inside the loop.
        for (String commandTag : new ArrayList<>(player.method_5752())) {
            if (commandTag.startsWith(DEBIT_TAG_PREFIX) && !pendingDebits.contains(commandTag)) {
                player.method_5738(commandTag);
                changed = true;
            } else if (commandTag.startsWith(DurablePlayerDataProof.claimMarkerPrefix(CLAIM_SCOPE))) {
                // The transaction id is whatever follows the scope prefix in the tag.
                String transactionId = commandTag.substring(
                    DurablePlayerDataProof.claimMarkerPrefix(CLAIM_SCOPE).length());
                if (validTransactionId(transactionId) && !pendingClaims.contains(transactionId)) {
                    player.method_5738(commandTag);
                    changed = true;
                }
            }
        }
        if (changed) {
            savePlayerData(player);
        }
        RpProfile profile = RpDataManager.get(player);
        // Receipts are kept only for pending output claims; refunds never carry one.
        if (profile.retainTavernExperienceReceipts(pendingExperience)) {
            RpDataManager.save(player);
        }
    }

    private static boolean hasTransaction(class_1799 stack, String transactionId) {
        return stack != null && !stack.method_7960() && stack.method_7985()
            && validTransactionId(transactionId)
            && transactionId.equals(stack.method_7969().method_10558(CLAIM_NBT));
    }

    private static void stripClaimTag(class_1799 stack) {
        if (stack != null && stack.method_7985()) {
            stack.method_7969().method_10551(CLAIM_NBT);
        }
    }

    /**
     * Serializes to SNBT; returns null for an empty stack and for a string over 32768 characters,
     * which callers treat as failure.
     */
    private static String encodeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        String snbt = stack.method_7953(new class_2487()).method_10714();
        return snbt.length() <= MAX_STACK_SNBT ? snbt : null;
    }

    /**
     * Returns null for blank, oversized or unparsable input and for a stack that decodes as empty,
     * so callers only ever receive usable stacks.
     */
    private static class_1799 decodeStack(String snbt) {
        if (snbt == null || snbt.isBlank() || snbt.length() > MAX_STACK_SNBT) {
            return null;
        }
        try {
            class_1799 stack = class_1799.method_7915(class_2522.method_10718(snbt));
            return stack.method_7960() ? null : stack;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronises the limited inventory first, then asks the player manager, through the mixin
     * invoker, to write this player's data.
     */
    private static void savePlayerData(class_3222 player) {
        LimitedInventoryManager.sync(player);
        ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
    }

    /**
     * Limited-inventory players are restricted to the first 27 main slots, others to all of them;
     * a main list of 36 gives 27 or 36. The min keeps the limit inside a smaller list.
     */
    private static int allowedSlotLimit(class_3222 player) {
        int mainSize = player.method_31548().field_7547.size();
        return Math.min(LimitedInventoryManager.usesLimitedInventory(player) ? 27 : mainSize,
            mainSize);
    }

    /**
     * Accepts only canonical UUID strings: fromString must parse the value and toString must give
     * it back unchanged, so uppercase hex is rejected.
     */
    private static boolean validTransactionId(String value) {
        if (value == null) {
            return false;
        }
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static String debitTag(String transactionId) {
        return DEBIT_TAG_PREFIX + transactionId;
    }

    /**
     * One decimal in the root locale, and negative durations print as 0.0; 2500 ms gives "2.5".
     */
    private static String formatSeconds(long millis) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0L, millis) / 1000.0);
    }

    /**
     * A null or blank value takes the fallback unstripped, which must then be non-null; the result
     * is cut to maximum characters, so "  Bière blonde  " becomes "Bière blonde".
     */
    private static String clean(String value, String fallback, int maximum) {
        String result = value == null || value.isBlank() ? fallback : value.strip();
        return result.substring(0, Math.min(maximum, result.length()));
    }

    /**
     * Public methods call this on each use instead of keeping a static copy; the default is an
     * empty registry, and normalize runs on what was read.
     */
    private static TavernData load(MinecraftServer server) {
        return SafeJsonStorage.load(
            file(server), GSON, TavernData.class, TavernData::new,
            TavernWorkManager::normalize, "préparations Tavernier"
        );
    }

    /**
     * Normalizes before writing. normalize replaces data.sessions with a new map holding the same
     * Session objects, so callers must keep going through data.sessions, not through a reference
     * to the old map.
     */
    private static boolean save(MinecraftServer server, TavernData data) {
        normalize(data);
        return SafeJsonStorage.save(file(server), GSON, data, "préparations Tavernier");
    }

    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp").resolve("tavern-work.json");
    }

    /**
     * Rebuilds the map in sorted key order, keeping at most 4096 entries and dropping null
     * sessions, non-UUID keys and sessions whose owner differs from the key. It then repairs the
     * fields of each kept session.
     */
    private static void normalize(TavernData data) {
        if (data.sessions == null) {
            data.sessions = new HashMap<>();
            return;
        }
        Map<String, Session> clean = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        data.sessions.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                if (clean.size() >= MAX_SESSIONS || entry.getValue() == null) {
                    return;
                }
                String owner;
                try {
                    // The key goes through a UUID round trip, so an uppercase key becomes
                    // lowercase and then has to equal the stored owner exactly.
                    owner = UUID.fromString(entry.getKey()).toString();
                } catch (IllegalArgumentException exception) {
                    return;
                }
                Session session = entry.getValue();
                if (!owner.equals(session.owner)) {
                    return;
                }
                session.recipeId = TavernRecipeManager.normalizeId(session.recipeId);
                // References that don't parse are stored as an empty string.
                session.tavernReference = TavernReference.parse(session.tavernReference)
                    .map(TavernReference::stableId).orElse("");
                session.ownerName = clean(session.ownerName, "Tavernier", 96);
                session.outputLabel = clean(session.outputLabel, session.recipeId, 96);
                // A missing phase becomes ACTIVE, and rollbackPending survives only while the
                // session is PREPARED.
                if (session.transactionPhase == null) {
                    session.transactionPhase = AlchemyTransactionState.Phase.ACTIVE;
                }
                if (session.transactionPhase != AlchemyTransactionState.Phase.PREPARED) {
                    session.rollbackPending = false;
                }
                // A non-positive readyAt becomes now; one more than an hour ahead is capped. A
                // positive readyAt in the past is kept.
                if (session.readyAt <= 0) {
                    session.readyAt = now;
                } else if (session.readyAt > now + MAX_PREPARATION_MILLIS) {
                    session.readyAt = now + MAX_PREPARATION_MILLIS;
                }
                // Experience is clamped to the range 0 to 10000.
                session.experience = Math.max(0, Math.min(10_000, session.experience));
                // An unknown claimType becomes output for a CLAIMING session and null otherwise.
                if (!CLAIM_OUTPUT.equals(session.claimType)
                    && !CLAIM_REFUND.equals(session.claimType)) {
                    session.claimType = session.transactionPhase
                        == AlchemyTransactionState.Phase.CLAIMING
                        ? CLAIM_OUTPUT : null;
                }
                if (session.ingredientSnapshots == null) {
                    session.ingredientSnapshots = new ArrayList<>();
                }
                clean.put(owner, session);
            });
        data.sessions = clean;
    }

    private static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    private static ActionResult fail(String message) {
        return new ActionResult(false, message);
    }

    /**
     * One planned removal: the inventory slot and a copy of the stack with the count to remove.
     */
    private record RemovedStack(int slot, class_1799 stack) {
    }

    /**
     * Root of the JSON file: maps each owner's UUID string to that owner's single session.
     */
    private static final class TavernData {
        private Map<String, Session> sessions = new HashMap<>();
    }

    /**
     * Persisted state of one preparation, written and read by Gson field by field.
     */
    private static final class Session {
        private String owner;
        private String ownerName;
        private String tavernReference;
        private String recipeId;
        /**
         * Epoch milliseconds at which collect is allowed.
         */
        private long readyAt;
        /**
         * Set by accelerateMastery, which refuses once it is true.
         */
        private boolean masteryAccelerated;
        /**
         * PREPARED until the debit is proven, ACTIVE while cooking, CLAIMING while a delivery is
         * settled.
         */
        private AlchemyTransactionState.Phase transactionPhase;
        private String transactionId;
        /**
         * output or refund; read while the session is CLAIMING.
         */
        private String claimType;
        /**
         * Set once a partial delivery is observed; it stops recovery from redelivering.
         */
        private boolean partialClaimObserved;
        private String outputSnbt;
        private String outputLabel;
        /**
         * Experience for an output claim; 0 or less skips the grant in ensureOutputExperience.
         */
        private int experience;
        /**
         * True once the debit is proven; false while PREPARED.
         */
        private Boolean materialsDebited;
        /**
         * True while rollbackUnprovenDebit is handing items back; it blocks promotion unless the
         * marker is still in memory.
         */
        private boolean rollbackPending;
        /**
         * Planned stacks and their source slots, from which refunds are rebuilt.
         */
        private List<StoredStack> ingredientSnapshots = new ArrayList<>();

        private boolean belongsTo(class_3222 player) {
            return player != null && owner != null && owner.equals(player.method_5667().toString());
        }

        /**
         * Used to restore a session after a failed save; ingredient snapshots are copied one by
         * one into a list made by toList.
         */
        private Session copy() {
            Session copy = new Session();
            copy.owner = owner;
            copy.ownerName = ownerName;
            copy.tavernReference = tavernReference;
            copy.recipeId = recipeId;
            copy.readyAt = readyAt;
            copy.masteryAccelerated = masteryAccelerated;
            copy.transactionPhase = transactionPhase;
            copy.transactionId = transactionId;
            copy.claimType = claimType;
            copy.partialClaimObserved = partialClaimObserved;
            copy.outputSnbt = outputSnbt;
            copy.outputLabel = outputLabel;
            copy.experience = experience;
            copy.materialsDebited = materialsDebited;
            copy.rollbackPending = rollbackPending;
            copy.ingredientSnapshots = ingredientSnapshots == null
                ? new ArrayList<>()
                : ingredientSnapshots.stream().map(StoredStack::copy).toList();
            return copy;
        }
    }

    /**
     * One stored ingredient: the slot it was taken from and its SNBT.
     */
    private static final class StoredStack {
        private int slot;
        private String stackSnbt;

        private StoredStack(int slot, String stackSnbt) {
            this.slot = slot;
            this.stackSnbt = stackSnbt;
        }

        private StoredStack copy() {
            return new StoredStack(slot, stackSnbt);
        }
    }
}
