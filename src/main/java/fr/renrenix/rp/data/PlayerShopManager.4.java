package fr.renrenix.rp.data;
import fr.renrenix.rp.items.TavernProductItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager;
import fr.renrenix.rp.jobs.tavern.TavernStockClaim;
import fr.renrenix.rp.jobs.tavern.TavernStockPolicy;
import fr.renrenix.rp.jobs.tavern.TavernStockTransactionState;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Tavern finished-goods stock. Each write path keeps a transaction record in the shop ledger and
 * saves it before touching player data. The three mutating methods are static synchronized, so
 * they never interleave on one server.
 */
public final class PlayerShopManager {
    /**
     * Outcome of a stock operation. pending means the ledger record was kept so the counter can
     * finish it later. error carries no offer.
     */
    public record TavernStockResult(boolean success, boolean pending, String message,
                                    TavernStockOffer offer) {
        static TavernStockResult success(TavernStockOffer offer, String message) {
            return new TavernStockResult(true, false, message, offer);
        }

        static TavernStockResult pending(TavernStockOffer offer, String message) {
            return new TavernStockResult(false, true, message, offer);
        }

        static TavernStockResult error(String message) {
            return new TavernStockResult(false, false, message, null);
        }
    }

    /**
     * A deposit stays invisible until the player-side debit is proven on disk. Every failure
     * before that point undoes both the ledger and the inventory.
     */
    public static synchronized TavernStockResult createOrRestockTavernStock(
        class_3222 seller, String tavernReference, class_1799 stack, int quantity, String coinType,
        int unitPrice, String title) {
        TavernManager.Tavern tavern = seller == null ? null : TavernManager.byReference(
            seller.method_5682(), tavernReference);
        // seller is checked for null first because tavern is only resolved from a non-null seller.
        // The stack must hold at least quantity items.
        if (seller == null || tavern == null || !TavernManager.canManage(seller, tavern, false)
            || !tavern.withinServiceRadius(seller) || stack == null || stack.method_7960()
            || !(stack.method_7909() instanceof TavernProductItem)
            || TavernProductItem.metadata(stack).isEmpty() || quantity < 1
            || stack.method_7947() < quantity) {
            return TavernStockResult.error("Produit, quantité ou taverne invalide.");
        }
        RpProfile profile = RpDataManager.get(seller);
        if (!"tavernier".equals(JobType.normalize(profile.getJob()))) {
            return TavernStockResult.error("Seul un Tavernier gérant peut déposer ce stock.");
        }
        class_1799 unit = stack.method_7972();
        unit.method_7939(1);
        // Key, SNBT and fingerprint all come from unit, so later restocks, purchases and
        // withdrawals compare against the same encoded form.
        String unitSnbt = encodeStack(unit);
        String fingerprint = TavernStockPolicy.fingerprint(unitSnbt);
        TavernStockPolicy.OfferKey key = new TavernStockPolicy.OfferKey(seller.method_5845(),
            profile.getPlayerCode(), tavern.reference, TavernProductItem.recipeId(unit), fingerprint,
            coinType, unitPrice);
        if (!key.valid()) {
            return TavernStockResult.error("Ce produit ne peut pas être inscrit dans le stock fini.");
        }
        ShopData data = load(seller.method_5682());
        // Only active offers can be restocked. An offer that is inactive because it is
        // mid-creation or mid-purchase is never matched.
        TavernStockOffer existing = data.tavernStock.stream().filter(TavernStockOffer::isActive)
            .filter(offer -> TavernStockPolicy.canRestock(offer.key(), key)).findFirst().orElse(null);
        // The per-seller limit applies only when a new offer would be created. Restocking an
        // existing one skips it.
        if (existing == null && !data.canCreateTavernStock(seller.method_5845())) {
            return TavernStockResult.error("Limite de stocks finis actifs atteinte.");
        }
        if (!data.canCreateTavernTransaction()) {
            return TavernStockResult.error(
                "Le registre des stocks est momentanément indisponible. Réessayez plus tard.");
        }
        boolean createdOffer = existing == null;
        int current = existing == null ? 0 : existing.available;
        // An empty result from stockAfterRestock becomes -1 and is refused. For example, 5 in
        // stock plus 3 gives 8, provided the policy accepts that total.
        int after = TavernStockPolicy.stockAfterRestock(current, quantity).orElse(-1);
        if (after < 0) return TavernStockResult.error("Capacité de stock atteinte.");
        String transactionId = UUID.randomUUID().toString();
        if (existing == null) {
            // A new offer is stored with 0 available and inactive, so listings and restock
            // matching ignore it until the debit is confirmed.
            existing = TavernStockOffer.create(data.nextTavernStockId(), seller, profile,
                tavern.reference, unit, unitSnbt, fingerprint, coinType, unitPrice, title);
            existing.available = 0;
            existing.active = false;
            data.tavernStock.add(existing);
        }
        TavernStockTransaction transaction = TavernStockTransaction.create(transactionId, "deposit",
            existing.id, seller, seller, quantity, unitSnbt, coinType, unitPrice);
        data.tavernTransactions.add(transaction);
        // The record has not been persisted, so only in-memory additions are undone. The inventory
        // has not been touched yet.
        if (!save(seller.method_5682(), data)) {
            data.tavernTransactions.remove(transaction);
            if (createdOffer) data.tavernStock.remove(existing);
            return TavernStockResult.error("Dépôt annulé : produit intact.");
        }
        // This snapshot is taken before any inventory change, because every rollback below
        // restores it.
        PlayerSnapshot before = PlayerSnapshot.capture(seller);
        String marker = debitTag(transactionId);
        // Short-circuit order matters. Items are removed only if the marker call succeeds first.
        if (seller.method_5780(marker) && removeExactItems(seller, unit, quantity)) {
            savePlayerData(seller);
            Boolean durableDebit = durableDebitMarker(seller.method_5682(), seller.method_5667(), marker);
            // null means the persisted marker could not be read. Nothing is rolled back, and the
            // record stays for a later resume.
            if (durableDebit == null) {
                return TavernStockResult.pending(existing,
                    "Le produit reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
            }
            // FALSE means the debit did not reach disk. The inventory, marker, record and any new
            // offer are all rolled back.
            if (Boolean.FALSE.equals(durableDebit)) {
                before.restore(seller);
                seller.method_5738(marker);
                savePlayerData(seller);
                data.tavernTransactions.remove(transaction);
                if (createdOffer) data.tavernStock.remove(existing);
                save(seller.method_5682(), data);
                return TavernStockResult.error(
                    "Dépôt annulé : le registre n'a pas confirmé l'opération.");
            }
            // Stock becomes available and active only after the debit is durable.
            existing.available = after;
            existing.active = true;
            existing.updatedAt = Instant.now().toString();
            transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
            if (!save(seller.method_5682(), data)) {
                return TavernStockResult.pending(existing,
                    "Le produit reste en sûreté. Rouvrez le comptoir pour achever son inscription.");
            }
            // The marker is cleared and player data saved. Only a read confirming its absence on
            // disk allows COMPLETE. Present or unreadable leaves the record at STOCK_RESERVED.
            seller.method_5738(marker);
            savePlayerData(seller);
            if (Boolean.FALSE.equals(durableDebitMarker(seller.method_5682(), seller.method_5667(), marker))) {
                transaction.phase = TavernStockTransactionState.Phase.COMPLETE.name();
                if (!save(seller.method_5682(), data)) {
                    // The in-memory phase is reset to match what was last saved.
                    transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
                    return TavernStockResult.pending(existing,
                        "Stock fini inscrit. Rouvrez le comptoir pour achever l'opération.");
                }
                return TavernStockResult.success(existing,
                    "Stock fini déposé : " + quantity + " unité(s).");
            }
            return TavernStockResult.pending(existing,
                "Stock inscrit. Rouvrez le comptoir pour terminer l'opération.");
        }
        // The marker or the exact removal failed. The snapshot is restored and the deposit is
        // dropped from the ledger.
        before.restore(seller);
        seller.method_5738(marker);
        savePlayerData(seller);
        data.tavernTransactions.remove(transaction);
        if (createdOffer) data.tavernStock.remove(existing);
        save(seller.method_5682(), data);
        return TavernStockResult.error("Le contenu de votre besace a changé : dépôt annulé.");
    }

    public static List<TavernStockOffer> listTavernStock(MinecraftServer server, String tavernReference) {
        // The reference is trimmed and lower-cased. A null or blank reference lists active offers
        // from every tavern, ordered by id.
        String reference = tavernReference == null ? "" : tavernReference.trim()
            .toLowerCase(Locale.ROOT);
        return load(server).tavernStock.stream().filter(TavernStockOffer::isActive)
            .filter(offer -> reference.isBlank() || reference.equals(offer.tavernRef))
            .sorted(Comparator.comparingInt(offer -> offer.id)).toList();
    }

    public static synchronized TavernStockResult buyTavernStock(
        class_3222 buyer, int offerId, int quantity) {
        ShopData data = load(buyer.method_5682());
        TavernStockOffer offer = findTavernStock(data, offerId);
        if (offer == null) return TavernStockResult.error("Stock introuvable.");
        TavernManager.Tavern tavern = TavernManager.byReference(buyer.method_5682(), offer.tavernRef);
        // Purchases require an active session with the rescue innkeeper of the offer's tavern.
        if (tavern == null || !TavernRescueNpcManager.hasActiveSession(buyer, offer.tavernRef)) {
            return TavernStockResult.error("Ouvrez d'abord une session auprès de l'aubergiste de secours.");
        }
        RpDataManager.get(buyer);
        TavernStockPolicy.PurchaseDecision decision = TavernStockPolicy.purchaseDecision(
            offer.valid(), buyer.method_5845().equals(offer.sellerUuid), offer.available, quantity,
            offer.unitPrice);
        if (decision != TavernStockPolicy.PurchaseDecision.ALLOWED) {
            return TavernStockResult.error(tavernPurchaseDecisionMessage(decision));
        }
        int total = TavernStockPolicy.totalCoins(offer.unitPrice, quantity).orElseThrow();
        class_1799 payload = offer.toStack(quantity);
        // Inventory room is checked before any coins are taken.
        if (payload.method_7960() || !canInsertAll(buyer, payload)) {
            return TavernStockResult.error("Votre besace est pleine ou le produit est indisponible ; aucune monnaie n'a été prise.");
        }
        if (!data.canCreateTavernTransaction()) {
            return TavernStockResult.error(
                "Le registre des stocks est momentanément indisponible ; votre monnaie reste intacte.");
        }
        String transactionId = UUID.randomUUID().toString();
        UUID sellerId = offer.sellerUuid();
        class_3222 seller = sellerId == null ? null : buyer.method_5682().method_3760()
            .method_14602(sellerId);
        TavernStockTransaction transaction = TavernStockTransaction.create(transactionId, "buy",
            offer.id, buyer, seller, quantity, offer.itemUnitSnbt, offer.coinType, offer.unitPrice);
        transaction.sellerUuid = offer.sellerUuid;
        data.tavernTransactions.add(transaction);
        // The offer is saved inactive together with the record. It then leaves listings and
        // restock matching until the purchase settles.
        offer.active = false;
        if (!save(buyer.method_5682(), data)) {
            // On failure, the offer is reactivated only if it still has stock.
            offer.active = offer.available > 0;
            data.tavernTransactions.remove(transaction);
            return TavernStockResult.error("Achat annulé : monnaie intacte.");
        }
        PlayerSnapshot before = PlayerSnapshot.capture(buyer);
        class_1799 tagged = payload.method_7972();
        // Order: tag the payload with the transaction, add the claim marker, take coins, insert.
        // The first failure stops the chain, and the snapshot undoes whatever ran.
        if (!TavernStockClaim.tagComplete(tagged, transactionId, offer.id)
            || !DurablePlayerDataProof.addClaimMarker(buyer, "ts", transactionId)
            || !MoneyManager.takeCoinsOrValue(buyer, offer.coinType, total) || !insertAll(buyer, tagged)) {
            before.restore(buyer);
            DurablePlayerDataProof.removeClaimMarker(buyer, "ts", transactionId);
            savePlayerData(buyer);
            // The ledger entry is dropped only once the rollback is proven on disk. Otherwise the
            // offer stays inactive and the record is kept.
            if (!durableTavernRollbackProven(buyer, transactionId, offer.id, tagged)) {
                return TavernStockResult.pending(offer,
                    "L'achat reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
            }
            data.tavernTransactions.remove(transaction);
            offer.active = offer.available > 0;
            save(buyer.method_5682(), data);
            return TavernStockResult.error("Achat annulé : votre monnaie ou le contenu de votre besace a changé.");
        }
        savePlayerData(buyer);
        DurableTransactionPolicy.MarkerEvidence durableClaimMarker =
            DurablePlayerDataProof.marker(buyer.method_5682(), buyer.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        // The buyer's durable state is unknown, so everything is left as is for a later resume.
        if (durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return TavernStockResult.pending(offer,
                "Le produit reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        // The claim marker did not reach disk, so the purchase is undone as above.
        if (durableClaimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            before.restore(buyer);
            DurablePlayerDataProof.removeClaimMarker(buyer, "ts", transactionId);
            savePlayerData(buyer);
            if (!durableTavernRollbackProven(buyer, transactionId, offer.id, tagged)) {
                return TavernStockResult.pending(offer,
                    "L'achat reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
            }
            data.tavernTransactions.remove(transaction);
            offer.active = offer.available > 0;
            save(buyer.method_5682(), data);
            return TavernStockResult.error(
                "Achat annulé : le registre n'a pas confirmé l'opération.");
        }
        // BUYER_DEBITED is saved before stock is decremented.
        transaction.phase = TavernStockTransactionState.Phase.BUYER_DEBITED.name();
        if (!save(buyer.method_5682(), data)) {
            return TavernStockResult.pending(offer,
                "Le produit et votre monnaie restent en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        // Stock is decremented only after the buyer's side is durable. The offer stays active
        // while units remain.
        offer.available -= quantity;
        offer.active = offer.available > 0;
        offer.updatedAt = Instant.now().toString();
        transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
        if (!save(buyer.method_5682(), data)) {
            offer.available += quantity;
            offer.active = true;
            transaction.phase = TavernStockTransactionState.Phase.BUYER_DEBITED.name();
            return TavernStockResult.pending(offer,
                "L'achat reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        // Casting to long before multiplying keeps the bank amount from overflowing int. For
        // example, 3 coins of value 100 credit 300.
        if (!creditBankOnce(buyer.method_5682(), sellerId, transactionId,
            (long) total * MoneyManager.valueFor(offer.coinType), "tavern_stock_sale")) {
            return TavernStockResult.pending(offer,
                "Le stock est réservé. Le versement au Tavernier est en cours.");
        }
        // SELLER_CREDITED is recorded only after the bank credit succeeds.
        transaction.phase = TavernStockTransactionState.Phase.SELLER_CREDITED.name();
        if (!save(buyer.method_5682(), data)) {
            return TavernStockResult.pending(offer,
                "Versement effectué. Rouvrez le comptoir pour achever l'inscription.");
        }
        // The claim marker must still be readable on disk before the purchase is marked COMPLETE.
        durableClaimMarker = DurablePlayerDataProof.marker(buyer.method_5682(),
            buyer.method_5667(), DurablePlayerDataProof.claimMarker("ts", transactionId));
        if (durableClaimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            return TavernStockResult.pending(offer,
                "Produit remis. Rouvrez le comptoir pour achever l'inscription.");
        }
        transaction.phase = TavernStockTransactionState.Phase.COMPLETE.name();
        if (!save(buyer.method_5682(), data)) {
            transaction.phase = TavernStockTransactionState.Phase.SELLER_CREDITED.name();
            return TavernStockResult.pending(offer,
                "Produit remis. Rouvrez le comptoir pour achever l'inscription.");
        }
        // The claim marker and item receipt are removed only after COMPLETE is saved.
        DurablePlayerDataProof.removeClaimMarker(buyer, "ts", transactionId);
        stripTavernStockReceipt(buyer, transactionId);
        savePlayerData(buyer);
        return TavernStockResult.success(offer, "Achat de stock fini effectué.");
    }

    public static synchronized TavernStockResult withdrawTavernStock(
        class_3222 seller, int offerId, int quantity) {
        ShopData data = load(seller.method_5682());
        TavernStockOffer offer = findTavernStock(data, offerId);
        // Only the selling player may withdraw, and quantity must lie between 1 and available.
        if (offer == null || !seller.method_5845().equals(offer.sellerUuid) || quantity < 1
            || quantity > offer.available) return TavernStockResult.error("Retrait de stock refusé.");
        TavernManager.Tavern tavern = TavernManager.byReference(seller.method_5682(), offer.tavernRef);
        if (tavern == null || !tavern.withinServiceRadius(seller)
            || !TavernManager.canManage(seller, tavern, false)) {
            return TavernStockResult.error("Restez au comptoir que vous gérez pour retirer ce stock.");
        }
        class_1799 payload = offer.toStack(quantity);
        if (payload.method_7960() || !canInsertAll(seller, payload)) {
            return TavernStockResult.error("Votre besace est pleine ; le stock reste inscrit.");
        }
        if (!data.canCreateTavernTransaction()) {
            return TavernStockResult.error(
                "Le registre des stocks est momentanément indisponible ; le stock reste inchangé.");
        }
        String transactionId = UUID.randomUUID().toString();
        TavernStockTransaction transaction = TavernStockTransaction.create(transactionId, "withdraw",
            offer.id, seller, seller, quantity, offer.itemUnitSnbt, offer.coinType, offer.unitPrice);
        // Withdrawal reserves stock first, unlike deposit. The ledger is saved with stock already
        // decremented, so it never lists units that have been handed out.
        transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
        data.tavernTransactions.add(transaction);
        offer.available -= quantity;
        offer.active = offer.available > 0;
        // The save failed, so the in-memory stock and ledger are restored and nothing is given.
        if (!save(seller.method_5682(), data)) {
            offer.available += quantity;
            offer.active = true;
            data.tavernTransactions.remove(transaction);
            return TavernStockResult.error(
                "Le registre n'a pas confirmé le retrait ; vos biens restent intacts.");
        }
        class_1799 tagged = payload.method_7972();
        if (!TavernStockClaim.tagComplete(tagged, transactionId, offer.id)
            || !DurablePlayerDataProof.addClaimMarker(seller, "ts", transactionId)
            || !insertAll(seller, tagged)) {
            // Delivery failed after the stock was reserved. Tagged items and the marker are
            // removed, and the STOCK_RESERVED record stays for a later resume.
            removeTavernClaimItems(seller, transactionId);
            DurablePlayerDataProof.removeClaimMarker(seller, "ts", transactionId);
            savePlayerData(seller);
            return TavernStockResult.pending(offer,
                "Le stock reste en sûreté. Rouvrez le comptoir pour terminer la remise.");
        }
        savePlayerData(seller);
        DurableTransactionPolicy.MarkerEvidence durableClaimMarker =
            DurablePlayerDataProof.marker(seller.method_5682(), seller.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        // ABSENT means the delivery did not reach disk, so it is taken back and left pending.
        if (durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT) {
            removeTavernClaimItems(seller, transactionId);
            DurablePlayerDataProof.removeClaimMarker(seller, "ts", transactionId);
            savePlayerData(seller);
            return TavernStockResult.pending(offer,
                "Le stock reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        if (durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return TavernStockResult.pending(offer,
                "Le stock reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        durableClaimMarker = DurablePlayerDataProof.marker(seller.method_5682(), seller.method_5667(),
            DurablePlayerDataProof.claimMarker("ts", transactionId));
        if (durableClaimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            return TavernStockResult.pending(offer,
                "Stock remis. Rouvrez le comptoir pour achever l'inscription.");
        }
        // COMPLETE is saved before the marker and receipt are cleared from the seller.
        transaction.phase = TavernStockTransactionState.Phase.COMPLETE.name();
        if (!save(seller.method_5682(), data)) {
            transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
            return TavernStockResult.pending(offer,
                "Stock remis. Rouvrez le comptoir pour achever l'inscription.");
        }
        DurablePlayerDataProof.removeClaimMarker(seller, "ts", transactionId);
        stripTavernStockReceipt(seller, transactionId);
        savePlayerData(seller);
        return TavernStockResult.success(offer, "Stock retiré et placé dans votre besace.");
    }
}
