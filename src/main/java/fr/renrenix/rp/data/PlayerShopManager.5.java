package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerShopManager {

	private record ResetIdentity(MinecraftServer server, UUID playerUuid, String playerName) {
	}

	private enum ResetExecutionResult {
		COMPLETE,
		PENDING
	}

	public record ShopResult(boolean success, String message, ShopOffer offer, int value) {
		private static ShopResult success(ShopOffer offer, int value) {
			return new ShopResult(true,
					"Achat effectué : " + offer.title + " pour " + offer.priceText() + ".", offer, value);
		}

		private static ShopResult removed(ShopOffer offer) {
			return new ShopResult(true, "Offre retirée : " + offer.title + ". L'objet vous a été rendu.", offer, 0);
		}

		private static ShopResult error(String message) {
			return new ShopResult(false, message, null, 0);
		}
	}

	public static synchronized ShopResult buy(class_3222 buyer, int id) {
		ShopData data = load(buyer.method_5682());
		ShopOffer offer = find(data, id);
		if (offer == null) {
			return ShopResult.error("Offre introuvable.");
		}
		offer.normalize();
		// The offer is normalized before the active check, so the check sees its normalized state.
		if (!offer.active) {
			return ShopResult.error("Cette offre n'est plus disponible.");
		}
		RpProfile buyerProfile = RpDataManager.get(buyer);
		if (buyerProfile.getPlayerCode() == offer.sellerCode) {
			return ShopResult.error("Vous ne pouvez pas acheter votre propre offre.");
		}
		class_1799 stack = offer.toStack();
		// An unreadable item disables the offer before any coin is taken.
		if (stack.method_7960()) {
			offer.active = false;
			save(buyer.method_5682(), data);
			return ShopResult.error("L'objet de cette offre est invalide. Aucune monnaie n'a été prise.");
		}
		if (!canInsertAll(buyer, stack)) {
			return ShopResult.error("Votre besace est pleine : rien n'a été déplacé ni abandonné.");
		}
		if (!data.canCreateMarketTransaction()) {
			return ShopResult.error(
					"Les registres du marché sont momentanément indisponibles ; votre monnaie et l'offre restent intactes.");
		}
		int value = offer.priceValue();
		String transactionId = UUID.randomUUID().toString();
		// The offer is taken off the market, and the transaction is saved further down, before any
		// coin or item moves. A crash after that point leaves a record to finish or undo, never a
		// silent debit.
		offer.active = false;
		offer.transactionState = "buying";
		offer.currentTransactionId = transactionId;
		MarketTransaction transaction = MarketTransaction.createOffer(transactionId,
				MarketTransactionState.Type.BUY_OFFER, offer.id, buyer, offer.itemNbt, offer.priceCoinType,
				offer.priceCoins);
		EconomyManager.MarketTaxResult tax = EconomyManager.previewMarketTax(buyer.method_5682(), value);
		if (!transaction.freezeMarketTax(tax)) {
			offer.active = true;
			offer.transactionState = "active";
			offer.currentTransactionId = "";
			return ShopResult.error("Achat annulé : le calcul des droits du marché est invalide.");
		}
		data.marketTransactions.add(transaction);
		// If the registry cannot be saved, the in-memory offer and transaction list are reverted,
		// because nothing has touched the buyer yet.
		if (!save(buyer.method_5682(), data)) {
			offer.active = true;
			offer.transactionState = "active";
			offer.currentTransactionId = "";
			data.marketTransactions.remove(transaction);
			return ShopResult.error("Achat annulé : votre monnaie est intacte.");
		}
		// The snapshot is taken after the registry save and before any buyer change. Every
		// rollback path restores exactly this state.
		PlayerSnapshot beforeDebit = PlayerSnapshot.capture(buyer);
		String marker = debitTag(transactionId);
		class_1799 tagged = stack.method_7972();
		tagClaim(tagged, transactionId, "offer-" + offer.id);
		// The chain short-circuits, so a step that fails leaves the later ones undone. Any partial
		// effect, such as the tag or the coins already taken, is undone by the snapshot restore
		// below.
		if (buyer.method_5780(marker)
				&& MoneyManager.takeCoinsOrValue(buyer, offer.priceCoinType, offer.priceCoins)
				&& DurablePlayerDataProof.addClaimMarker(buyer, "m", transactionId) && insertAll(buyer, tagged)) {
			savePlayerData(buyer);
			// A null debit check or an UNREADABLE claim marker means durability cannot be decided
			// either way. The offer stays inactive and the transaction stays recorded, so it is
			// neither reopened nor sold twice.
			Boolean durableDebit = durableDebitMarker(buyer.method_5682(), buyer.method_5667(), marker);
			DurableTransactionPolicy.MarkerEvidence durableClaimMarker = DurablePlayerDataProof.marker(
					buyer.method_5682(), buyer.method_5667(),
					DurablePlayerDataProof.claimMarker("m", transactionId));
			if (durableDebit == null
					|| durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
				return ShopResult.error(
						"L'achat reste en sûreté. Rouvrez le marché pour terminer l'opération.");
			}
			// Durable data shows the debit or the claim marker was not persisted. The buyer is
			// restored, but the offer only reopens once durableBuyRollbackProven confirms the
			// restored state.
			if (Boolean.FALSE.equals(durableDebit)
					|| durableClaimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
				// Roll the buyer back and reopen the offer only once the rollback is proven durable.
				beforeDebit.restore(buyer);
				buyer.method_5738(marker);
				DurablePlayerDataProof.removeClaimMarker(buyer, "m", transactionId);
				savePlayerData(buyer);
				if (!durableBuyRollbackProven(buyer, transactionId, tagged)) {
					return ShopResult.error(
							"L'achat reste en sûreté. Rouvrez le marché pour terminer l'opération.");
				}
				offer.active = true;
				offer.transactionState = "active";
				offer.currentTransactionId = "";
				data.marketTransactions.remove(transaction);
				save(buyer.method_5682(), data);
				return ShopResult.error(
						"Achat annulé : le registre n'a pas confirmé le paiement.");
			}
			// Delivery and debit are both durable.
			offer.buyerUuid = buyer.method_5845();
			offer.buyerCode = buyerProfile.getPlayerCode();
			offer.buyerName = buyerProfile.getDisplayName(buyer.method_5477().getString());
			offer.soldAt = Instant.now().toString();
			// MARKET_RESERVED is saved before the seller is paid. A retry can then see that the
			// buyer side is finished and that only the payout and the tax remain.
			transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
			if (!save(buyer.method_5682(), data)) {
				return ShopResult.error(
						"L'achat reste en sûreté. Rouvrez le marché pour terminer l'opération.");
			}
			UUID sellerUuid = offer.sellerUuid();
			// A failure here leaves the transaction in MARKET_RESERVED with the buyer already
			// served. The offer is not reopened.
			if (sellerUuid == null || !creditBankOnce(buyer.method_5682(), sellerUuid, transactionId,
					tax.netValue(), "cristal_offer_sale")) {
				return ShopResult.error("L'achat est réservé. Le versement au vendeur est en cours.");
			}
			if (!applyMarketTaxOnceWithCompaction(buyer.method_5682(), transactionId, tax.taxValue(),
					"Boutique #" + offer.id, offer.title)) {
				return ShopResult.error("Le paiement des droits du marché est en cours.");
			}
			// itemNbt is cleared only at COMPLETE. Every earlier phase keeps the item data needed
			// to recover the transaction.
			offer.transactionState = "sold";
			offer.currentTransactionId = "";
			offer.itemNbt = "";
			transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
			if (!save(buyer.method_5682(), data)) {
				return ShopResult.error("Achat effectué. Rouvrez le marché pour achever son inscription.");
			}
			// Buyer markers and claim receipts are removed only after the COMPLETE save succeeds.
			// If that save fails, they remain so reopening the market can finish the registration.
			DurablePlayerDataProof.removeClaimMarker(buyer, "m", transactionId);
			stripClaimReceipts(buyer, transactionId);
			buyer.method_5738(marker);
			savePlayerData(buyer);
			class_3222 seller = sellerUuid == null ? null
					: buyer.method_5682().method_3760().method_14602(sellerUuid);
			if (seller != null) {
				GameplayFeedback.send(seller, GameplayNotice.Kind.SALE,
						"Boutique : votre offre #" + offer.id + " a été vendue pour " + offer.priceText()
								+ ". Somme versée en banque.");
			}
			// The tax breakdown is sent only when a tax was actually taken, and only to an online
			// seller.
			if (seller != null && tax.taxValue() > 0) {
				seller.method_7353(RpText.coin("Taxe de marché : "
						+ MoneyManager.describeValue(tax.taxValue()) + ". Versement net : "
						+ MoneyManager.describeValue(tax.netValue()) + "."), false);
			}
			return ShopResult.success(offer, value);
		}
		// This is reached when any step of the debit and delivery chain fails.
		beforeDebit.restore(buyer);
		buyer.method_5738(marker);
		DurablePlayerDataProof.removeClaimMarker(buyer, "m", transactionId);
		savePlayerData(buyer);
		// If the rollback cannot be proven durable, the offer stays inactive with its pending
		// transaction rather than being resold.
		if (!durableBuyRollbackProven(buyer, transactionId, tagged)) {
			return ShopResult.error(
					"L'achat reste en sûreté. Rouvrez le marché pour terminer l'opération.");
		}
		offer.active = true;
		offer.transactionState = "active";
		offer.currentTransactionId = "";
		data.marketTransactions.remove(transaction);
		save(buyer.method_5682(), data);
		return ShopResult.error("Achat annulé : votre monnaie ou le contenu de votre besace a changé.");
	}

	/**
	 * Staff bypass the ownership test here, but the seller must be online. cancelOwn then
	 * re-checks ownership against the seller's own profile. Returns null on any refusal.
	 */
	public static synchronized ShopOffer cancel(MinecraftServer server, int id, int actorCode, boolean staff) {
		ShopData data = load(server);
		ShopOffer offer = find(data, id);
		if (offer == null || !offer.active || (!staff && offer.sellerCode != actorCode)) {
			return null;
		}
		UUID sellerId = offer.sellerUuid();
		class_3222 seller = sellerId == null ? null : server.method_3760().method_14602(sellerId);
		if (seller == null) {
			return null;
		}
		ShopResult result = cancelOwn(seller, id);
		return result.success() ? result.offer() : null;
	}

	public static synchronized ShopResult cancelOwn(class_3222 seller, int id) {
		ShopData data = load(seller.method_5682());
		ShopOffer offer = find(data, id);
		if (offer == null || !offer.active) {
			return ShopResult.error("Offre introuvable.");
		}
		RpProfile profile = RpDataManager.get(seller);
		if (offer.sellerCode != profile.getPlayerCode()) {
			return ShopResult.error("Vous ne pouvez retirer que vos propres offres.");
		}
		class_1799 stack = offer.toStack();
		// Unlike buy, an unreadable item leaves the offer active and untouched.
		if (stack.method_7960()) {
			return ShopResult.error("Objet de l'offre illisible : l'offre reste active et aucun bien n'a été déplacé.");
		}
		if (!canInsertAll(seller, stack)) {
			return ShopResult.error("Votre besace est pleine : libérez une place ou regroupez les objets identiques.");
		}
		if (!data.canCreateMarketTransaction()) {
			return ShopResult.error(
					"Les registres du marché sont momentanément indisponibles ; l'offre reste active.");
		}
		String transactionId = UUID.randomUUID().toString();
		offer.active = false;
		offer.transactionState = "cancelling";
		offer.currentTransactionId = transactionId;
		offer.cancelledAt = Instant.now().toString();
		MarketTransaction transaction = MarketTransaction.createOffer(transactionId,
				MarketTransactionState.Type.CANCEL_OFFER, offer.id, seller, offer.itemNbt, offer.priceCoinType,
				offer.priceCoins);
		// The phase is saved as CLAIMING before the item is handed back, so an interrupted cancel
		// can be recovered from the registry.
		transaction.phase = MarketTransactionState.Phase.CLAIMING.name();
		data.marketTransactions.add(transaction);
		if (!save(seller.method_5682(), data)) {
			offer.active = true;
			offer.transactionState = "active";
			offer.currentTransactionId = "";
			offer.cancelledAt = "";
			data.marketTransactions.remove(transaction);
			return ShopResult.error("Le registre n'a pas confirmé le retrait : l'offre reste active.");
		}
		class_1799 taggedEvidence = stack.method_7972();
		tagClaim(taggedEvidence, transactionId, "offer-" + offer.id);
		PlayerSnapshot beforeDelivery = PlayerSnapshot.capture(seller);
		if (DurablePlayerDataProof.addClaimMarker(seller, "m", transactionId) && insertAll(seller, stack)) {
			savePlayerData(seller);
			DurableTransactionPolicy.MarkerEvidence durableClaimMarker = DurablePlayerDataProof.marker(
					seller.method_5682(), seller.method_5667(),
					DurablePlayerDataProof.claimMarker("m", transactionId));
			// UNREADABLE evidence leaves the cancel pending instead of reactivating an offer whose
			// item may already have been returned.
			if (durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
				return ShopResult.error(
						"L'objet reste en sûreté. Rouvrez le marché pour terminer l'opération.");
			}
			if (durableClaimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
				beforeDelivery.restore(seller);
				DurablePlayerDataProof.removeClaimMarker(seller, "m", transactionId);
				savePlayerData(seller);
				if (!durableMarketRollbackProven(seller, transactionId, taggedEvidence)) {
					return ShopResult.error(
							"Le retrait reste en sûreté. Rouvrez le marché pour terminer l'opération.");
				}
				offer.active = true;
				offer.transactionState = "active";
				offer.currentTransactionId = "";
				offer.cancelledAt = "";
				data.marketTransactions.remove(transaction);
				save(seller.method_5682(), data);
				return ShopResult.error(
						"Le registre n'a pas confirmé la remise : l'offre reste active.");
			}
			offer.transactionState = "cancelled";
			offer.currentTransactionId = "";
			offer.itemNbt = "";
			transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
			// The item is already with the seller here. A failed save keeps the claim marker so
			// the registration can be completed later.
			if (!save(seller.method_5682(), data)) {
				return ShopResult.error("Objet restitué. Rouvrez le marché pour achever l'inscription.");
			}
			DurablePlayerDataProof.removeClaimMarker(seller, "m", transactionId);
			stripClaimReceipts(seller, transactionId);
			savePlayerData(seller);
			return ShopResult.removed(offer);
		}
		beforeDelivery.restore(seller);
		DurablePlayerDataProof.removeClaimMarker(seller, "m", transactionId);
		savePlayerData(seller);
		if (!durableMarketRollbackProven(seller, transactionId, taggedEvidence)) {
			return ShopResult.error(
					"Le retrait reste en sûreté. Rouvrez le marché pour terminer l'opération.");
		}
		offer.active = true;
		offer.transactionState = "active";
		offer.currentTransactionId = "";
		offer.cancelledAt = "";
		data.marketTransactions.remove(transaction);
		save(seller.method_5682(), data);
		return ShopResult.error("Le contenu de votre besace a changé : l'offre reste active.");
	}

	public static synchronized boolean resetPlayer(class_3222 player, int playerCode) {
		if (player == null || player.method_5682() == null) {
			return false;
		}
		return resetPlayer(new ResetIdentity(player.method_5682(), player.method_5667(),
				player.method_7334().getName()), playerCode);
	}

	/**
	 * A null or blank name falls back to the UUID text, used only for logging.
	 */
	public static synchronized boolean resetPlayer(MinecraftServer server, UUID playerUuid, String playerName,
			int playerCode) {
		if (server == null || playerUuid == null) {
			return false;
		}
		String name = playerName == null || playerName.isBlank() ? playerUuid.toString() : playerName;
		return resetPlayer(new ResetIdentity(server, playerUuid, name), playerCode);
	}

	private static boolean resetPlayer(ResetIdentity identity, int playerCode) {
		MinecraftServer server = identity.server();
		Path registryFile = getFile(server);
		// The registry is checked in this order: readable file, successful load, valid reset
		// journal, then a durable document. Any failure refuses the reset without writing
		// anything.
		if (!hasReadableResetRegistry(registryFile)) {
			RenrenixRpMod.LOGGER.error(
					"Réinitialisation boutique refusée pour {} : registre principal et secours illisibles.",
					identity.playerName());
			return false;
		}
		ShopData data;
		try {
			data = load(server);
		} catch (RuntimeException exception) {
			RenrenixRpMod.LOGGER.error(
					"Réinitialisation boutique refusée pour {} : chargement du registre impossible.",
					identity.playerName(), exception);
			return false;
		}
		if (!data.hasValidAdministrativeResetJournal()) {
			RenrenixRpMod.LOGGER.error(
					"Réinitialisation boutique refusée pour {} : journal administratif corrompu.",
					identity.playerName());
			return false;
		}
		if (!isReadableShopDocument(registryFile)) {
			RenrenixRpMod.LOGGER.error(
					"Réinitialisation boutique refusée pour {} : registre non durable.",
					identity.playerName());
			return false;
		}

		String uuid = identity.playerUuid().toString();
		AdministrativeResetTransaction pendingReset = findAdministrativeReset(data, uuid, playerCode);
		// An interrupted reset is resumed instead of starting a new one. Success also requires
		// that no reference to the player and no journal entry remain.
		if (pendingReset != null) {
			ResetExecutionResult recovered = executeAdministrativeReset(identity, data, pendingReset);
			return recovered == ResetExecutionResult.COMPLETE
					&& !hasSourceIdentityReferences(data, uuid, playerCode)
					&& findAdministrativeReset(data, uuid, playerCode) == null;
		}
		Set<Integer> affectedOfferIds = new HashSet<>();
		Set<String> affectedRequestIds = new HashSet<>();
		Set<Integer> affectedTavernOfferIds = new HashSet<>();
		long cancelledEscrowValue = 0L;
		boolean affected = false;

		// First prove that every touched resource is settled.
		for (ShopOffer offer : data.offers) {
			if (!referencesResetIdentity(offer, uuid, playerCode)) {
				continue;
			}
			affected = true;
			if (offer.id > 0) {
				affectedOfferIds.add(offer.id);
			}
			// The player's own offer may hold an active slot only while it is plainly active, with
			// no current or pending transaction.
			if (matchesResetIdentity(uuid, playerCode, offer.sellerUuid, offer.sellerCode)
					&& offer.occupiesActiveSlot() && !(offer.active
					&& "active".equals(offer.transactionState) && offer.currentTransactionId.isBlank()
					&& !hasPendingOfferTransaction(data, offer.id))) {
				logUnsafeResetOffer(identity, offer, "transaction non résolue");
				return false;
			}
			// An offer that references the player only as a buyer and still holds an active slot
			// is still in progress.
			if (!matchesResetIdentity(uuid, playerCode, offer.sellerUuid, offer.sellerCode)
					&& offer.occupiesActiveSlot()) {
				logUnsafeResetOffer(identity, offer, "référence acheteur encore en cours");
				return false;
			}
		}
		for (PurchaseRequest request : data.buyRequests) {
			boolean requester = matchesResetIdentity(uuid, playerCode, request.requesterUuid,
					request.requesterCode);
			boolean provider = matchesResetIdentity(uuid, playerCode, request.providerUuid,
					request.providerCode);
			if (!requester && !provider) {
				continue;
			}
			affected = true;
			if (validUuid(request.id)) {
				affectedRequestIds.add(request.id);
			}
			if (!request.currentTransactionId.isBlank() || !stableForAdministrativeReset(request)) {
				logUnsafeAdministrativeReset(identity,
						"demande " + request.id + " dans l'état " + request.status);
				return false;
			}
			// Escrow of the player's active requests is summed with addExact. An overflow refuses
			// the reset instead of wrapping to a wrong refund.
			if (requester && request.isActive()) {
				try {
					cancelledEscrowValue = Math.addExact(cancelledEscrowValue, request.priceValue());
				} catch (ArithmeticException exception) {
					logUnsafeAdministrativeReset(identity,
							"remboursement séquestre hors limite");
					return false;
				}
			}
		}
		for (TavernStockOffer offer : data.tavernStock) {
			if (!matchesResetIdentity(uuid, playerCode, offer.sellerUuid, offer.sellerCode)) {
				continue;
			}
			affected = true;
			if (offer.id > 0) {
				affectedTavernOfferIds.add(offer.id);
			}
		}
		for (MarketTransaction transaction : data.marketTransactions) {
			if (!referencesAdministrativeReset(transaction, uuid, playerCode, affectedOfferIds,
					affectedRequestIds)) {
				continue;
			}
			affected = true;
			if (!transaction.terminal()) {
				logUnsafeAdministrativeReset(identity,
						"transaction marché " + transaction.id + " non résolue");
				return false;
			}
		}
		for (TavernStockTransaction transaction : data.tavernTransactions) {
			if (!referencesAdministrativeReset(transaction, uuid, affectedTavernOfferIds)) {
				continue;
			}
			affected = true;
			if (!transaction.terminal()) {
				logUnsafeAdministrativeReset(identity,
						"transaction taverne " + transaction.id + " non résolue");
				return false;
			}
		}
		// With no reference to the player, the reset succeeds without saving anything.
		if (!affected) {
			return true;
		}

		// All removals are made on a copy, so the loaded data stays intact as the rollback target.
		ShopData candidate = copyShopData(data);
		if (candidate == null) {
			RenrenixRpMod.LOGGER.error(
					"Réinitialisation boutique refusée pour {} : copie transactionnelle impossible.",
					identity.playerName());
			return false;
		}

		candidate.offers.removeIf(offer -> referencesResetIdentity(offer, uuid, playerCode));
		for (Iterator<PurchaseRequest> iterator = candidate.buyRequests.iterator(); iterator.hasNext();) {
			PurchaseRequest request = iterator.next();
			if (matchesResetIdentity(uuid, playerCode, request.requesterUuid, request.requesterCode)) {
				iterator.remove();
			} else if (matchesResetIdentity(uuid, playerCode, request.providerUuid, request.providerCode)) {
				request.providerUuid = "";
				request.providerCode = 0;
				request.providerName = "";
			}
		}
		candidate.marketTransactions.removeIf(transaction -> referencesAdministrativeReset(transaction, uuid,
				playerCode, affectedOfferIds, affectedRequestIds));
		candidate.tavernStock.removeIf(offer -> matchesResetIdentity(uuid, playerCode, offer.sellerUuid,
				offer.sellerCode));
		candidate.tavernTransactions.removeIf(transaction -> referencesAdministrativeReset(transaction, uuid,
				affectedTavernOfferIds));
		// This catches any reference to the player that the removal rules above did not cover.
		if (hasSourceIdentityReferences(candidate, uuid, playerCode)) {
			logUnsafeAdministrativeReset(identity, "référence ancienne impossible à retirer");
			return false;
		}
		AdministrativeResetTransaction reset = AdministrativeResetTransaction.create(identity.playerUuid(),
				playerCode, cancelledEscrowValue);
		if (reset == null) {
			logUnsafeAdministrativeReset(identity, "journal de restitution invalide");
			return false;
		}
		// The journal entry is saved together with the cleaned registry before execution. A crash
		// during execution is then resumed through the pending path above.
		candidate.resetTransactions.add(reset);

		try {
			if (!save(server, candidate)) {
				RenrenixRpMod.LOGGER.error(
						"Réinitialisation boutique annulée pour {} : registre non sauvegardé.",
						identity.playerName());
				return false;
			}
			ResetExecutionResult result = executeAdministrativeReset(identity, candidate, reset);
			if (result != ResetExecutionResult.COMPLETE
					|| hasSourceIdentityReferences(candidate, uuid, playerCode)
					|| findAdministrativeReset(candidate, uuid, playerCode) != null) {
				// On an incomplete execution or an exception, the registry is rolled back to the
				// data loaded before the reset.
				rollbackAdministrativeReset(identity, data);
				return false;
			}
			return true;
		} catch (RuntimeException exception) {
			rollbackAdministrativeReset(identity, data);
			RenrenixRpMod.LOGGER.error(
					"Réinitialisation boutique annulée pour {} pendant la restitution.",
					identity.playerName(), exception);
			return false;
		}
	}
}
