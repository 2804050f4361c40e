package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class PlayerShopManager {

    private enum ClaimPresence { NONE, PENDING, PARTIAL }
    private enum ResetExecutionResult { COMPLETE, PENDING }

    /**
     * Outcome of a claim; pending means a journaled transaction still holds the resources and a
     * later recovery pass settles them.
     */
    public record BuyRequestResult(boolean success, boolean pending, String message, PurchaseRequest request) {
        static BuyRequestResult success(PurchaseRequest request, String message) {
            return new BuyRequestResult(true, false, message, request);
        }

        static BuyRequestResult pending(PurchaseRequest request, String message) {
            return new BuyRequestResult(false, true, message, request);
        }

        static BuyRequestResult error(String message) {
            return new BuyRequestResult(false, false, message, null);
        }

        /**
         * Public entry point for building an error result, which carries no request.
         */
        public static BuyRequestResult errorResult(String message) {
            return error(message);
        }
    }

    /**
     * Synchronized on the class so that each load, change and save of the shop data runs alone.
     */
    public static synchronized BuyRequestResult claimBuyRequest(class_3222 requester, UUID requestId) {
        if (requester == null || requestId == null) return BuyRequestResult.error("Demande introuvable.");
        // Settles this player's open transactions first, so a request left in the claiming state
        // is resolved before it is looked at again.
        recoverMarketTransactions(requester);
        // Loaded after recovery because recovery saves its own copy of the data.
        ShopData data = load(requester.method_5682());
        PurchaseRequest request = findRequest(data, requestId.toString());
        if (request == null || !request.requesterUuid.equals(requester.method_5845())) {
            return BuyRequestResult.error("Demande introuvable.");
        }
        if (request.isClaimed()) {
            return BuyRequestResult.success(request, "Ces ressources ont déjà été récupérées.");
        }
        if (!request.isFulfilled()) return BuyRequestResult.error("Les ressources ne sont pas encore disponibles.");
        class_1799 payload = request.toStack();
        if (payload.method_7960() || !request.hasValidFingerprint()) {
            return BuyRequestResult.error("Ces ressources ne peuvent pas être remises. Prévenez l'intendance d'Renrenix.");
        }
        // Capacity is checked before anything is journaled, so a full inventory leaves no
        // transaction behind.
        if (!canInsertAll(requester, payload)) {
            return BuyRequestResult.error("Votre besace est pleine : rien n'a été déplacé ni abandonné.");
        }
        if (!data.canCreateMarketTransaction()) {
            return BuyRequestResult.error("Les registres du marché sont momentanément indisponibles ; les ressources restent au Cristal.");
        }

        // The claim is journaled before any item is handed over, so recovery can finish it after a crash.
        String transactionId = UUID.randomUUID().toString();
        MarketTransaction transaction = MarketTransaction.create(
                transactionId, MarketTransactionState.Type.CLAIM_REQUEST, request.id,
                requester, request.itemNbt, request.priceCoinType, request.totalPriceCoins);
        transaction.phase = MarketTransactionState.Phase.CLAIMING.name();
        request.status = "claiming";
        request.currentTransactionId = transactionId;
        data.marketTransactions.add(transaction);
        // If the journal cannot be saved, the in-memory changes are undone and no item has moved
        // yet.
        if (!save(requester.method_5682(), data)) {
            request.status = "fulfilled";
            request.currentTransactionId = "";
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Le registre n'a pas confirmé la récupération ; vos biens restent intacts.");
        }
        class_1799 tagged = payload.method_7972();
        tagClaim(tagged, transactionId, request.id);
        // The marker is added before the items. If either step fails, both are taken back and the
        // result is pending because the CLAIMING transaction is already saved.
        if (!DurablePlayerDataProof.addClaimMarker(requester, "m", transactionId) || !insertAll(requester, tagged)) {
            removeClaimItems(requester, transactionId);
            DurablePlayerDataProof.removeClaimMarker(requester, "m", transactionId);
            savePlayerData(requester);
            return BuyRequestResult.pending(request,
                    "Le contenu de votre besace a changé ; les ressources restent au Cristal.");
        }
        savePlayerData(requester);
        // The claim only counts once the marker is confirmed in the saved player data.
        var claimMarker = DurablePlayerDataProof.marker(requester.method_5682(), requester.method_5667(),
                DurablePlayerDataProof.claimMarker("m", transactionId));
        // When the marker cannot be read, the delivered items stay put and recovery decides later,
        // since removing them could lose a delivery that did persist.
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return BuyRequestResult.pending(request,
                    "Les ressources restent en sûreté. Rouvrez le Cristal pour terminer l'opération.");
        }
        // The saved player data lacks the marker, so the handover did not persist; the items are
        // withdrawn and recovery can deliver again.
        if (claimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            removeClaimItems(requester, transactionId);
            DurablePlayerDataProof.removeClaimMarker(requester, "m", transactionId);
            savePlayerData(requester);
            return BuyRequestResult.pending(request,
                    "Le registre n'a pas confirmé la remise ; les ressources restent en sûreté.");
        }
        request.status = "claimed";
        request.claimedAt = Instant.now().toString();
        request.currentTransactionId = "";
        request.itemNbt = "";
        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
        // If the final save fails, the state returns to CLAIMING with the payload copied back from
        // the journal. Recovery then finds the durable marker and completes the claim without
        // delivering twice.
        if (!save(requester.method_5682(), data)) {
            request.status = "claiming";
            request.itemNbt = transaction.payloadNbt;
            request.currentTransactionId = transactionId;
            transaction.phase = MarketTransactionState.Phase.CLAIMING.name();
            return BuyRequestResult.pending(request,
                    "Ressources remises. Rouvrez le Cristal pour achever l'inscription.");
        }
        // The marker and receipt tags are cleared only after the claimed state has been saved.
        DurablePlayerDataProof.removeClaimMarker(requester, "m", transactionId);
        stripClaimReceipts(requester, transactionId);
        savePlayerData(requester);
        return BuyRequestResult.success(request,
                "Ressources récupérées et placées dans votre besace.");
    }

    public static synchronized int recoverMarketTransactions(class_3222 player) {
        if (player == null) return 0;
        ShopData data = load(player.method_5682());
        // Recovery stops entirely if the replay receipts cannot be compacted.
        if (!compactReplayReceipts(player.method_5682(), player.method_5667(), data)) {
            RenrenixRpMod.LOGGER.error(
                    "Recovery boutique suspendu pour {} : reçus anti-rejeu non compactés.",
                    player.method_7334().getName());
            return 0;
        }
        int administrativeResets = recoverAdministrativeResetTransactions(player);
        // Reloaded because the administrative reset pass loads and saves its own copy.
        data = load(player.method_5682());
        int recovered = 0;
        boolean changed = false;
        for (MarketTransaction transaction : data.marketTransactions) {
            // Only non-terminal transactions that this player started are handled here.
            if (transaction == null || transaction.terminal() || !player.method_5845().equals(transaction.actorUuid)) {
                continue;
            }
            MarketTransactionState.Type type = transaction.type();
            if (type == MarketTransactionState.Type.CREATE_OFFER
                    || type == MarketTransactionState.Type.BUY_OFFER
                    || type == MarketTransactionState.Type.CANCEL_OFFER) {
                if (recoverOfferTransaction(player, data, transaction)) {
                    changed = true;
                    if (transaction.terminal()) recovered++;
                }
                continue;
            }
            PurchaseRequest request = findRequest(data, transaction.requestId);
            // A transaction whose request is gone is parked in HOLD rather than completed.
            if (request == null) {
                transaction.phase = MarketTransactionState.Phase.HOLD.name();
                changed = true;
                continue;
            }
            MarketTransactionState.Phase phase = transaction.phase();
            if (type == MarketTransactionState.Type.CREATE_REQUEST) {
                // A null marker means the debit's durability is unknown; the transaction is left
                // in its current phase until a later pass.
                Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(),
                        debitTag(transaction.id));
                // The phase is read again after each step, so one pass can move a transaction from
                // PREPARED through to COMPLETE.
                if (phase == MarketTransactionState.Phase.PREPARED) {
                    // The debit never persisted, so the request is dropped and nothing needs
                    // refunding.
                    if (Boolean.FALSE.equals(marker)) {
                        data.buyRequests.remove(request);
                        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                    } else if (Boolean.TRUE.equals(marker)) {
                        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
                    } else {
                        continue;
                    }
                    changed = true;
                }
                if (transaction.phase() == MarketTransactionState.Phase.ACTOR_DEBITED) {
                    request.status = "active";
                    transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
                    changed = true;
                }
                if (transaction.phase() == MarketTransactionState.Phase.MARKET_RESERVED) {
                    player.method_5738(debitTag(transaction.id));
                    savePlayerData(player);
                    request.currentTransactionId = "";
                    transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                    changed = true;
                    recovered++;
                }
            } else if (type == MarketTransactionState.Type.FULFILL_REQUEST) {
                Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(),
                        debitTag(transaction.id));
                if (phase == MarketTransactionState.Phase.PREPARED) {
                    // The provider's debit never persisted, so the request reopens as active.
                    if (Boolean.FALSE.equals(marker)) {
                        request.status = "active";
                        request.currentTransactionId = "";
                        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                    } else if (Boolean.TRUE.equals(marker)) {
                        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
                    } else {
                        continue;
                    }
                    changed = true;
                }
                if (transaction.phase() == MarketTransactionState.Phase.ACTOR_DEBITED) {
                    request.status = "fulfilled";
                    request.providerUuid = transaction.actorUuid;
                    request.providerCode = transaction.actorCode;
                    request.providerName = transaction.actorName;
                    // An existing timestamp is kept, so repeated recovery runs do not move it.
                    request.fulfilledAt = request.fulfilledAt.isBlank()
                            ? Instant.now().toString() : request.fulfilledAt;
                    transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
                    changed = true;
                }
                // The credit is keyed by the transaction id. If it returns false, the phase stays
                // MARKET_RESERVED and is retried on the next pass.
                if (transaction.phase() == MarketTransactionState.Phase.MARKET_RESERVED
                        && creditBankOnce(player.method_5682(), player.method_5667(),
                        transaction.id, transaction.priceValue(), "cristal_request_fulfillment")) {
                    transaction.phase = MarketTransactionState.Phase.BENEFICIARY_CREDITED.name();
                    changed = true;
                }
                if (transaction.phase() == MarketTransactionState.Phase.BENEFICIARY_CREDITED) {
                    // Player data is saved before the phase becomes COMPLETE.
                    player.method_5738(debitTag(transaction.id));
                    savePlayerData(player);
                    request.currentTransactionId = "";
                    transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                    changed = true;
                    recovered++;
                }
            } else if (type == MarketTransactionState.Type.CANCEL_REQUEST
                    && phase == MarketTransactionState.Phase.REFUNDING
                    && creditBankOnce(player.method_5682(), player.method_5667(),
                    transaction.id, transaction.priceValue(), "cristal_request_refund")) {
                request.status = "cancelled";
                request.cancelledAt = request.cancelledAt.isBlank()
                        ? Instant.now().toString() : request.cancelledAt;
                request.itemNbt = "";
                request.currentTransactionId = "";
                transaction.phase = MarketTransactionState.Phase.REFUNDED.name();
                changed = true;
                recovered++;
            } else if (type == MarketTransactionState.Type.CLAIM_REQUEST
                    && phase == MarketTransactionState.Phase.CLAIMING) {
                class_1799 payload = transaction.toStack();
                class_1799 tagged = payload.method_7972();
                tagClaim(tagged, transaction.id, request.id);
                var claimMarker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                        DurablePlayerDataProof.claimMarker("m", transaction.id));
                // An unreadable marker leaves the claim in CLAIMING for a later pass.
                if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) continue;
                if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT) {
                    // No durable marker: check whether the tagged items already reached the saved inventory.
                    var durableReceipt = DurablePlayerDataProof.claim(player.method_5682(),
                            player.method_5667(), "RenrenixMarketTransaction", transaction.id,
                            List.of(tagged));
                    // A partial or unreadable receipt means the saved inventory is uncertain, so
                    // nothing is inserted to avoid a duplicate delivery.
                    if (durableReceipt == DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                            || durableReceipt == DurableTransactionPolicy.ClaimEvidence.PARTIAL) continue;
                    if (durableReceipt == DurableTransactionPolicy.ClaimEvidence.COMPLETE) {
                        // The tagged items are already durable and only the marker is missing; it
                        // is added, or an in-memory one is accepted, then saved and read back.
                        if (DurablePlayerDataProof.addClaimMarker(player, "m", transaction.id)
                                || hasInMemoryClaimMarker(player, "m", transaction.id)) {
                            savePlayerData(player);
                            claimMarker = DurablePlayerDataProof.marker(player.method_5682(),
                                    player.method_5667(),
                                    DurablePlayerDataProof.claimMarker("m", transaction.id));
                        }
                    } else if (hasInMemoryClaimMarker(player, "m", transaction.id)
                            || claimPresence(player, transaction.id, payload) != ClaimPresence.NONE) {
                        savePlayerData(player);
                        continue;
                    } else if (canInsertAll(player, payload)
                            && DurablePlayerDataProof.addClaimMarker(player, "m", transaction.id)
                            && insertAll(player, tagged)) {
                        savePlayerData(player);
                        claimMarker = DurablePlayerDataProof.marker(player.method_5682(),
                                player.method_5667(),
                                DurablePlayerDataProof.claimMarker("m", transaction.id));
                    } else if (hasInMemoryClaimMarker(player, "m", transaction.id)
                            || claimPresence(player, transaction.id, payload) != ClaimPresence.NONE) {
                        savePlayerData(player);
                    }
                }
                if (claimMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
                    request.status = "claimed";
                    request.claimedAt = request.claimedAt.isBlank()
                            ? Instant.now().toString() : request.claimedAt;
                    request.currentTransactionId = "";
                    request.itemNbt = "";
                    transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                    changed = true;
                    recovered++;
                }
            }
        }
        // Receipts are cleaned only when there was nothing to save or the save succeeded, so a
        // completed claim is never left without its proof.
        if (!changed || save(player.method_5682(), data)) {
            cleanupCompletedClaimReceipts(player, data);
            savePlayerData(player);
        }
        return administrativeResets + recovered + recoverTavernStockTransactions(player);
    }

    private static int recoverAdministrativeResetTransactions(class_3222 player) {
        ShopData data = load(player.method_5682());
        if (!data.hasValidAdministrativeResetJournal()) {
            RenrenixRpMod.LOGGER.error(
                    "Recovery boutique suspendu pour {} : journal administratif corrompu.",
                    player.method_7334().getName());
            return 0;
        }
        int recovered = 0;
        // The list is copied because executing a reset may change data.resetTransactions.
        for (AdministrativeResetTransaction transaction : new ArrayList<>(data.resetTransactions)) {
            if (transaction != null && player.method_5845().equals(transaction.playerUuid)
                    && executeAdministrativeReset(player, data, transaction)
                    == ResetExecutionResult.COMPLETE) {
                recovered++;
            }
        }
        return recovered;
    }

}
