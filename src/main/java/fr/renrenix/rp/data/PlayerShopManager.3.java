package fr.renrenix.rp.data;

import fr.renrenix.rp.jobs.tavern.TavernStockClaim;
import fr.renrenix.rp.jobs.tavern.TavernStockPolicy;
import fr.renrenix.rp.jobs.tavern.TavernStockTransactionState.ClaimPresence;
import fr.renrenix.rp.jobs.tavern.TavernStockTransactionState.Phase;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class PlayerShopManager {
    private enum DurableTavernClaimState { UNKNOWN, ABSENT, PENDING, COMPLETE, DELIVERED, PARTIAL }

    /** Replays every unfinished durable tavern-stock transaction of the player. */
    public static synchronized int recoverTavernStockTransactions(class_3222 player) {
        // Returns how many transactions reached a terminal phase here. Synchronized on the class,
        // so two recoveries never interleave their reads and writes of the same ShopData.
        if (player == null) return 0;
        ShopData data = load(player.method_5682());
        int recovered = 0;
        boolean changed = false;
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            // Only unfinished transactions started by this player are replayed.
            if (transaction == null || transaction.terminal()
                || !player.method_5845().equals(transaction.actorUuid)) continue;
            TavernStockOffer offer = findTavernStockRaw(data, transaction.offerId);
            if (offer == null) {
                // Counted as recovered only once it has reached a terminal phase; a non-terminal
                // change still forces a save.
                if (recoverMissingTavernOffer(player, transaction)) {
                    changed = true;
                    if (transaction.terminal()) recovered++;
                }
                continue;
            }
            Phase phase = transaction.phase();
            class_1799 payload = transaction.toStack();
            // An empty payload gives nothing to deliver or refund, so the transaction is left as
            // it is.
            if (payload.method_7960()) continue;

            if ("deposit".equals(transaction.kind)) {
                Boolean marker = PlayerShopManager.durableDebitMarker(player.method_5682(),
                    player.method_5667(), debitTag(transaction.id));
                // The debit marker decides the outcome: FALSE ends the deposit without restocking
                // and drops an emptied offer, TRUE restocks, and null leaves it for a later pass.
                if (phase == Phase.PREPARED) {
                    if (Boolean.FALSE.equals(marker)) {
                        if (offer.available == 0) data.tavernStock.remove(offer);
                        transaction.phase = Phase.COMPLETE.name();
                    } else if (Boolean.TRUE.equals(marker)) {
                        OptionalInt after = TavernStockPolicy.stockAfterRestock(
                            offer.available, transaction.quantity);
                        if (after.isPresent()) {
                            offer.available = after.getAsInt();
                            offer.active = true;
                            transaction.phase = Phase.STOCK_RESERVED.name();
                        } else {
                            // The restock would not fit the stock rules, so the deposit is
                            // reversed instead.
                            transaction.phase = Phase.REFUNDING.name();
                        }
                    } else {
                        continue;
                    }
                    changed = true;
                }
                // Restocking happened under the old phase, so this later pass never restocks
                // twice. The debit tag is removed and saved, and only a durable FALSE read back
                // closes the transaction.
                if (transaction.phase() == Phase.STOCK_RESERVED) {
                    player.method_5738(debitTag(transaction.id));
                    savePlayerData(player);
                    Boolean removed = PlayerShopManager.durableDebitMarker(player.method_5682(),
                        player.method_5667(), debitTag(transaction.id));
                    if (Boolean.FALSE.equals(removed)) {
                        transaction.phase = Phase.COMPLETE.name();
                        changed = true;
                        recovered++;
                    }
                } else if (transaction.phase() == Phase.REFUNDING
                    && recoverMissingTavernOffer(player, transaction)) {
                    changed = true;
                    recovered++;
                }
                continue;
            }

            DurableTavernClaimState claim = PlayerShopManager.durableTavernClaimState(
                player.method_5682(), player.method_5667(), transaction.id,
                transaction.offerId, payload);
            // No durable evidence, or only part of the payload found: nothing is changed, and the
            // transaction is retried on a later pass.
            if (claim == DurableTavernClaimState.UNKNOWN
                || claim == DurableTavernClaimState.PARTIAL) continue;

            if ("withdraw".equals(transaction.kind)) {
                // canInsertAll is checked first so nothing is inserted when the inventory lacks
                // room. If tagging, the marker or the insert fails, the tagged items and the
                // marker are removed, so no partial claim is left.
                if (claim == DurableTavernClaimState.ABSENT && canInsertAll(player, payload)) {
                    class_1799 tagged = payload.method_7972();
                    if (TavernStockClaim.tagComplete(tagged, transaction.id, offer.id)
                        && DurablePlayerDataProof.addClaimMarker(player, "ts", transaction.id)
                        && insertAll(player, tagged)) {
                        savePlayerData(player);
                        claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                            player.method_5667(), transaction.id, transaction.offerId, payload);
                    } else {
                        removeTavernClaimItems(player, transaction.id);
                        DurablePlayerDataProof.removeClaimMarker(player, "ts", transaction.id);
                        savePlayerData(player);
                    }
                }
                if (claim == DurableTavernClaimState.PENDING
                    && PlayerShopManager.ensureDurableTavernClaimMarker(player, transaction.id)
                    && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
                    savePlayerData(player);
                    claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                        player.method_5667(), transaction.id, transaction.offerId, payload);
                }
                // Already durable but still pending in memory: finalize the live copy so it
                // matches saved data.
                if (claim == DurableTavernClaimState.DELIVERED
                    && TavernStockClaim.presence(player, transaction.id, payload)
                        == ClaimPresence.PENDING
                    && PlayerShopManager.ensureDurableTavernClaimMarker(player, transaction.id)
                    && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
                    savePlayerData(player);
                }
                if (claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED) {
                    transaction.phase = Phase.COMPLETE.name();
                    changed = true;
                    recovered++;
                }
                continue;
            }

            // ABSENT here means no claim item ever reached the player, so the purchase closes with
            // no stock change. Any claim item found moves it on to BUYER_DEBITED.
            if (phase == Phase.PREPARED) {
                if (claim == DurableTavernClaimState.ABSENT) {
                    offer.active = offer.available > 0;
                    transaction.phase = Phase.COMPLETE.name();
                } else if (claim == DurableTavernClaimState.PENDING
                    || claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED) {
                    transaction.phase = Phase.BUYER_DEBITED.name();
                }
                changed = true;
            }
            // If stock cannot cover the quantity but the items are already delivered or complete,
            // the offer is emptied rather than refunded, since the goods are already with the
            // buyer.
            if (transaction.phase() == Phase.BUYER_DEBITED) {
                OptionalInt after = TavernStockPolicy.stockAfterReservation(
                    offer.available, transaction.quantity);
                if (after.isPresent()) {
                    offer.available = after.getAsInt();
                    offer.active = offer.available > 0;
                    transaction.phase = Phase.STOCK_RESERVED.name();
                } else if (claim == DurableTavernClaimState.DELIVERED
                    || claim == DurableTavernClaimState.COMPLETE) {
                    offer.available = 0;
                    offer.active = false;
                    transaction.phase = Phase.STOCK_RESERVED.name();
                } else {
                    transaction.phase = Phase.REFUNDING.name();
                }
                changed = true;
            }
            // The phase advances only when the credit call reports success; otherwise the sale
            // stays STOCK_RESERVED and the credit is retried.
            if (transaction.phase() == Phase.STOCK_RESERVED
                && creditBankOnce(player.method_5682(), transaction.sellerUuid(),
                    transaction.id, transaction.totalValue(), "tavern_stock_sale")) {
                transaction.phase = Phase.SELLER_CREDITED.name();
                changed = true;
            }
            if (transaction.phase() == Phase.SELLER_CREDITED
                || transaction.phase() == Phase.CLAIMING) {
                // Re-read because the claim may have changed earlier in this pass.
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
                if (claim == DurableTavernClaimState.PENDING
                    && PlayerShopManager.ensureDurableTavernClaimMarker(player, transaction.id)
                    && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
                    savePlayerData(player);
                    claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                        player.method_5667(), transaction.id, transaction.offerId, payload);
                }
                if (claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED) {
                    transaction.phase = Phase.COMPLETE.name();
                    changed = true;
                    recovered++;
                }
            }
            // Items already delivered make a refund impossible. Going back to STOCK_RESERVED lets
            // a later pass credit the seller, because the checks for that phase ran earlier in
            // this pass.
            if (transaction.phase() == Phase.REFUNDING
                && (claim == DurableTavernClaimState.DELIVERED
                    || claim == DurableTavernClaimState.COMPLETE)) {
                transaction.phase = Phase.STOCK_RESERVED.name();
                changed = true;
            }
            if (transaction.phase() == Phase.REFUNDING) {
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
                // Pending claim items are taken back and the marker dropped before any money
                // moves. The buyer is refunded only once durable data reads ABSENT, so they never
                // keep both.
                if (claim == DurableTavernClaimState.PENDING
                    && TavernStockClaim.removeForRefund(player, transaction.id, payload)) {
                    DurablePlayerDataProof.removeClaimMarker(player, "ts", transaction.id);
                    savePlayerData(player);
                    claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                        player.method_5667(), transaction.id, transaction.offerId, payload);
                }
                if (claim == DurableTavernClaimState.ABSENT
                    && creditBankOnce(player.method_5682(), player.method_5667(),
                        transaction.id, transaction.totalValue(), "tavern_stock_refund")) {
                    transaction.phase = Phase.REFUNDED.name();
                    changed = true;
                    recovered++;
                }
            }
        }
        // If the shop data cannot be saved, report nothing recovered and skip cleanup, so receipts
        // and marker tags stay for transactions whose new phase was never stored.
        if (changed && !save(player.method_5682(), data)) return 0;
        cleanupDurableTavernStockReceipts(player, data);
        return recovered;
    }

    /** Finishes or reverses a transaction whose public offer disappeared. */
    private static boolean recoverMissingTavernOffer(class_3222 player,
                                                     TavernStockTransaction transaction) {
        // The offer was removed, so stock is not touched here; only the claim, bank and debit
        // evidence decide the outcome.
        class_1799 payload = transaction.toStack();
        if (payload.method_7960()) return false;
        Phase phase = transaction.phase();
        DurableTavernClaimState claim = PlayerShopManager.durableTavernClaimState(
            player.method_5682(), player.method_5667(), transaction.id,
            transaction.offerId, payload);
        if (claim == DurableTavernClaimState.UNKNOWN
            || claim == DurableTavernClaimState.PARTIAL) return false;
        if ("buy".equals(transaction.kind)) {
            // Computed from the phase as it was on entry, before the steps below change it.
            boolean refundable = phase == Phase.BUYER_DEBITED
                || phase == Phase.REFUNDING
                || (phase == Phase.STOCK_RESERVED
                    && claim == DurableTavernClaimState.ABSENT);
            // Nothing was delivered before the offer disappeared, so the purchase closes with
            // nothing to undo.
            if (phase == Phase.PREPARED && claim == DurableTavernClaimState.ABSENT) {
                transaction.phase = Phase.COMPLETE.name();
                return true;
            }
            // A claim item on the player proves the purchase went through, so it moves forward
            // instead of refunding.
            if ((phase == Phase.PREPARED || phase == Phase.BUYER_DEBITED)
                && (claim == DurableTavernClaimState.PENDING
                    || claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED)) {
                transaction.phase = Phase.STOCK_RESERVED.name();
                phase = transaction.phase();
            }
            if ((phase == Phase.STOCK_RESERVED || phase == Phase.SELLER_CREDITED
                    || phase == Phase.CLAIMING)
                && (claim == DurableTavernClaimState.PENDING
                    || claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED)) {
                if (phase == Phase.STOCK_RESERVED) {
                    if (!creditBankOnce(player.method_5682(), transaction.sellerUuid(),
                        transaction.id, transaction.totalValue(), "tavern_stock_sale")) {
                        return false;
                    }
                    transaction.phase = Phase.SELLER_CREDITED.name();
                }
                if (claim == DurableTavernClaimState.PENDING
                    && PlayerShopManager.ensureDurableTavernClaimMarker(
                        player, transaction.id)
                    && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
                    savePlayerData(player);
                    claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                        player.method_5667(), transaction.id, transaction.offerId, payload);
                }
                if (claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED) {
                    transaction.phase = Phase.COMPLETE.name();
                    return true;
                }
                // The seller was credited but the claim is not final yet; the next pass tries
                // again.
                return false;
            }
            if (refundable && claim == DurableTavernClaimState.PENDING
                && TavernStockClaim.removeForRefund(player, transaction.id, payload)) {
                DurablePlayerDataProof.removeClaimMarker(player, "ts", transaction.id);
                savePlayerData(player);
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
            }
            if (refundable && claim == DurableTavernClaimState.ABSENT
                && creditBankOnce(player.method_5682(), player.method_5667(),
                    transaction.id, transaction.totalValue(), "tavern_stock_refund")) {
                transaction.phase = Phase.REFUNDED.name();
                return true;
            }
            return false;
        }
        // For a prepared deposit, FALSE means nothing to return and null means wait. TRUE falls
        // through so the deposited items are given back as a claim.
        if ("deposit".equals(transaction.kind) && phase == Phase.PREPARED) {
            Boolean marker = PlayerShopManager.durableDebitMarker(player.method_5682(),
                player.method_5667(), debitTag(transaction.id));
            if (Boolean.FALSE.equals(marker)) {
                transaction.phase = Phase.COMPLETE.name();
                return true;
            }
            if (marker == null) return false;
        }
        // With no offer left, deposit and withdraw payloads go back to the player, following the
        // same all-or-nothing insert as a withdrawal.
        if (claim == DurableTavernClaimState.ABSENT && canInsertAll(player, payload)) {
            class_1799 tagged = payload.method_7972();
            if (TavernStockClaim.tagComplete(tagged, transaction.id, transaction.offerId)
                && DurablePlayerDataProof.addClaimMarker(player, "ts", transaction.id)
                && insertAll(player, tagged)) {
                savePlayerData(player);
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
            } else {
                removeTavernClaimItems(player, transaction.id);
                DurablePlayerDataProof.removeClaimMarker(player, "ts", transaction.id);
                savePlayerData(player);
            }
        }
        if (claim == DurableTavernClaimState.PENDING
            && PlayerShopManager.ensureDurableTavernClaimMarker(player, transaction.id)
            && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
            savePlayerData(player);
            claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                player.method_5667(), transaction.id, transaction.offerId, payload);
        }
        if (claim == DurableTavernClaimState.COMPLETE
            || claim == DurableTavernClaimState.DELIVERED) {
            // The debit tag is cleared only once the items are back with the player, and the
            // deposit closes only after its removal reads back as durable.
            if ("deposit".equals(transaction.kind)) {
                player.method_5738(debitTag(transaction.id));
                savePlayerData(player);
                if (!Boolean.FALSE.equals(PlayerShopManager.durableDebitMarker(
                    player.method_5682(), player.method_5667(), debitTag(transaction.id)))) {
                    return false;
                }
            }
            transaction.phase = Phase.COMPLETE.name();
            return true;
        }
        return false;
    }

    /** Removes receipts and stale claim marker tags of the player's resolved transactions. */
    private static void cleanupDurableTavernStockReceipts(class_3222 player,
                                                         ShopData data) {
        // Collected before any tag is removed, so the prefix sweep below keeps the claim markers
        // of transactions still open.
        Set<String> pendingTransactions = new HashSet<>();
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction != null && !transaction.terminal()
                && player.method_5845().equals(transaction.actorUuid)
                && PlayerShopManager.validUuid(transaction.id)) {
                pendingTransactions.add(transaction.id);
            }
        }
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction == null || transaction.phase() != Phase.COMPLETE
                || !player.method_5845().equals(transaction.actorUuid)) continue;
            class_1799 payload = transaction.toStack();
            DurableTavernClaimState claim = PlayerShopManager.durableTavernClaimState(
                player.method_5682(), player.method_5667(), transaction.id,
                transaction.offerId, payload);
            ClaimPresence inMemory =
                TavernStockClaim.presence(player, transaction.id, payload);
            // Pending claims are finalized first, so receipts are stripped only from claims that
            // are durably complete or delivered.
            if ((claim == DurableTavernClaimState.PENDING
                    || claim == DurableTavernClaimState.DELIVERED)
                && inMemory == ClaimPresence.PENDING
                && PlayerShopManager.ensureDurableTavernClaimMarker(
                    player, transaction.id)
                && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
                savePlayerData(player);
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
            }
            if (claim != DurableTavernClaimState.COMPLETE
                && claim != DurableTavernClaimState.DELIVERED) continue;
            // Receipt and marker are removed together, then saved.
            stripTavernStockReceipt(player, transaction.id);
            DurablePlayerDataProof.removeClaimMarker(player, "ts", transaction.id);
            savePlayerData(player);
            DurableTransactionPolicy.MarkerEvidence marker =
                DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                    DurablePlayerDataProof.claimMarker("ts", transaction.id));
            if (marker != DurableTransactionPolicy.MarkerEvidence.ABSENT) {
            }
        }
        String markerPrefix = DurablePlayerDataProof.claimMarkerPrefix("ts");
        // Iterates a copy because tags are removed inside the loop.
        for (String commandTag : new ArrayList<>(player.method_5752())) {
            if (!commandTag.startsWith(markerPrefix)) continue;
            String transactionId = commandTag.substring(markerPrefix.length());
            // Only well-formed ids are removed; other tags with the same prefix are left
            // untouched.
            if (PlayerShopManager.validUuid(transactionId)
                && !pendingTransactions.contains(transactionId)) {
                player.method_5738(commandTag);
            }
        }
        savePlayerData(player);
    }
}
