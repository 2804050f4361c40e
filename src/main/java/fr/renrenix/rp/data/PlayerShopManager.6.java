package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.market.MarketRequestPolicy;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.jobs.tavern.TavernStockPolicy;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerShopManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private enum ClaimPresence { NONE, PENDING, PARTIAL }

    /**
     * Rebuilds the whole shop registry with every list emptied, but only when the current file (or
     * its backup) parses and the administrative reset journal is valid. Returns false without
     * writing anything if any check fails.
     */
    public static synchronized boolean resetAllPlayers(MinecraftServer server) {
        if (server == null) return false;
        Path registryFile = getFile(server);
        // Checked before load so that a corrupt registry is refused rather than replaced by an
        // empty one.
        if (!hasReadableResetRegistry(registryFile)) return false;
        try {
            ShopData current = load(server);
            if (!current.hasValidAdministrativeResetJournal()
                    || !isReadableShopDocument(registryFile)) return false;
            // The JSON round trip gives a separate copy, so clearing the candidate leaves the
            // loaded data as it was if the save fails.
            ShopData candidate = copyShopData(current);
            if (candidate == null) return false;
            candidate.offers.clear();
            candidate.buyRequests.clear();
            candidate.marketTransactions.clear();
            candidate.tavernStock.clear();
            candidate.tavernTransactions.clear();
            candidate.resetTransactions.clear();
            if (!save(server, candidate)) {
                // After a failed save or an exception, the storage entry for the file is
                // invalidated so the next read goes back to disk.
                SafeJsonStorage.invalidate(registryFile);
                return false;
            }
            // Re-checks the saved candidate, so true means every list really is empty after the
            // save.
            return candidate.offers.isEmpty() && candidate.buyRequests.isEmpty()
                    && candidate.marketTransactions.isEmpty() && candidate.tavernStock.isEmpty()
                    && candidate.tavernTransactions.isEmpty() && candidate.resetTransactions.isEmpty();
        } catch (RuntimeException exception) {
            SafeJsonStorage.invalidate(registryFile);
            RenrenixRpMod.LOGGER.error("Réinitialisation globale des boutiques refusée.", exception);
            return false;
        }
    }

    /**
     * A missing file counts as readable because there is nothing to lose. An existing file that
     * does not parse is accepted only if its ".bak" sibling parses.
     */
    static boolean hasReadableResetRegistry(Path file) {
        if (file == null) return false;
        try {
            if (!Files.exists(file)) return true;
            if (isReadableShopDocument(file)) return true;
            Path backup = file.resolveSibling(file.getFileName() + ".bak");
            return isReadableShopDocument(backup);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static boolean isReadableShopDocument(Path file) {
        if (file == null || !Files.isRegularFile(file)) return false;
        try {
            return GSON.fromJson(Files.readString(file), ShopData.class) != null;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when serialization fails. The copy is normalized before the
     * caller changes it.
     */
    private static ShopData copyShopData(ShopData data) {
        try {
            ShopData copy = GSON.fromJson(GSON.toJson(data), ShopData.class);
            if (copy == null) return null;
            copy.normalize();
            copy.consumeNormalizationChanges();
            return copy;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Matches on UUID, or on code only when the player code is positive, so code 0 never links two
     * players. playerUuid must not be null.
     */
    private static boolean matchesResetIdentity(String playerUuid, int playerCode, String storedUuid, int storedCode) {
        return playerUuid.equals(storedUuid) || (playerCode > 0 && playerCode == storedCode);
    }

    private static boolean referencesResetIdentity(
        ShopOffer offer, String playerUuid, int playerCode) {
        return matchesResetIdentity(playerUuid, playerCode, offer.sellerUuid, offer.sellerCode)
                || matchesResetIdentity(playerUuid, playerCode, offer.buyerUuid, offer.buyerCode);
    }

    private static boolean stableForAdministrativeReset(PurchaseRequest request) {
        return request != null && (request.isActive() || request.isFulfilled()
                || request.isClaimed() || request.isCancelled());
    }

    private static boolean referencesAdministrativeReset(
            MarketTransaction transaction, String playerUuid, int playerCode,
            Set<Integer> offerIds, Set<String> requestIds) {
        return transaction != null && (matchesResetIdentity(playerUuid, playerCode, transaction.actorUuid, transaction.actorCode)
                || (transaction.offerId > 0 && offerIds.contains(transaction.offerId))
                || (validUuid(transaction.requestId)
                && requestIds.contains(transaction.requestId)));
    }

    /**
     * Tavern transactions carry no code, so here a match is by UUID or by a referenced offer id
     * only.
     */
    private static boolean referencesAdministrativeReset(
            TavernStockTransaction transaction, String playerUuid, Set<Integer> offerIds) {
        return transaction != null && (playerUuid.equals(transaction.actorUuid)
            || playerUuid.equals(transaction.sellerUuid)
            || (transaction.offerId > 0 && offerIds.contains(transaction.offerId)));
    }

    private static boolean hasSourceIdentityReferences(ShopData data, String playerUuid, int playerCode) {
        return data.offers.stream()
                .anyMatch(offer -> referencesResetIdentity(offer, playerUuid, playerCode))
                || data.buyRequests.stream().anyMatch(request -> matchesResetIdentity(
                playerUuid, playerCode, request.requesterUuid, request.requesterCode)
                || matchesResetIdentity(
                playerUuid, playerCode, request.providerUuid, request.providerCode))
                || data.marketTransactions.stream()
                .anyMatch(transaction -> matchesResetIdentity(
                    playerUuid, playerCode, transaction.actorUuid, transaction.actorCode))
                || data.tavernStock.stream().anyMatch(offer -> matchesResetIdentity(
                playerUuid, playerCode, offer.sellerUuid, offer.sellerCode))
                || data.tavernTransactions.stream()
                .anyMatch(transaction -> playerUuid.equals(transaction.actorUuid)
                    || playerUuid.equals(transaction.sellerUuid));
    }

    /**
     * Null journal entries are skipped. Any non-terminal transaction on the offer counts as
     * pending.
     */
    private static boolean hasPendingOfferTransaction(ShopData data, int offerId) {
        return data.marketTransactions.stream()
                .filter(Objects::nonNull)
                .anyMatch(transaction -> transaction.offerId == offerId
                        && !transaction.terminal());
    }

    /**
     * Returns the first matching journal entry, even if later entries also match.
     */
    private static AdministrativeResetTransaction findAdministrativeReset(
            ShopData data, String playerUuid, int playerCode) {
        if (data == null || data.resetTransactions == null) return null;
        for (AdministrativeResetTransaction transaction : data.resetTransactions) {
            if (transaction != null && matchesResetIdentity(
                    playerUuid, playerCode, transaction.playerUuid, transaction.playerCode)) {
                return transaction;
            }
        }
        return null;
    }

    private static ResetExecutionResult executeAdministrativeReset(
        class_3222 player, ShopData data, AdministrativeResetTransaction transaction) {
        if (player == null) return ResetExecutionResult.PENDING;
        return executeAdministrativeReset(new ResetIdentity(player.method_5682(),
            player.method_5667(), player.method_7334().getName()), data, transaction);
    }

    /**
     * PENDING means the journal entry stays in place and can be replayed. Two saves are used:
     * "settled" is written first, so a failed second save still leaves a settled entry in the
     * journal rather than losing the record.
     */
    private static ResetExecutionResult executeAdministrativeReset(
        ResetIdentity identity, ShopData data, AdministrativeResetTransaction transaction) {
        if (identity == null || data == null || transaction == null
                || !identity.playerUuid().toString().equals(transaction.playerUuid)
            || !transaction.valid()) return ResetExecutionResult.PENDING;

        MinecraftServer server = identity.server();
        try {
            transaction.escrowSettled = true;
            transaction.phase = "settled";
            if (!save(server, data)) return ResetExecutionResult.PENDING;
            data.resetTransactions.remove(transaction);
            if (!save(server, data)) return ResetExecutionResult.PENDING;
            return ResetExecutionResult.COMPLETE;
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                    "Restitution boutique différée pour {} : journal {} rejouable.",
                    identity.playerName(), transaction.id, exception);
            return ResetExecutionResult.PENDING;
        }
    }

    /**
     * Returns false, after logging, when even the restore save throws.
     */
    private static boolean rollbackAdministrativeReset(
        ResetIdentity identity, ShopData original) {
        try {
            return save(identity.server(), original);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error(
                "ÉCHEC CRITIQUE : restitution boutique impossible à annuler pour {}.",
                identity.playerName(), exception);
            return false;
        }
    }

    private static void logUnsafeAdministrativeReset(
        ResetIdentity identity, String reason) {
        RenrenixRpMod.LOGGER.error(
            "Réinitialisation boutique refusée pour {} : {}.", identity.playerName(), reason);
    }

    private static void logUnsafeResetOffer(
        ResetIdentity identity, ShopOffer offer, String reason) {
        logUnsafeResetOffer(identity, offer.id, reason);
    }

    private static void logUnsafeResetOffer(
        ResetIdentity identity, int offerId, String reason) {
        RenrenixRpMod.LOGGER.error(
            "Réinitialisation boutique refusée pour {} : offre #{} ({}).",
            identity.playerName(), offerId, reason);
    }

    private record ResetIdentity(
        MinecraftServer server, UUID playerUuid, String playerName) {}

    private enum ResetExecutionResult { COMPLETE, PENDING }

    /**
     * The seller code is padded to four digits with Locale.ROOT, so 42 prints as "0042" in ASCII
     * digits.
     */
    public static String summary(ShopOffer offer) {
        return "#" + offer.id
                + " - "
                + offer.title
                + " - "
                + offer.itemName
                + " x"
                + offer.itemAmount
                + " - "
                + offer.priceText()
                + " - vendeur "
                + offer.sellerName
                + " ("
                + String.format(Locale.ROOT, "%04d", offer.sellerCode)
                + ") - "
                + (offer.active ? "Disponible" : "Indisponible");
    }

    /**
     * An invalid id returns null without scanning. The request that is found is normalized in
     * place before it is returned.
     */
    private static PurchaseRequest findRequest(ShopData data, String id) {
        if (!validUuid(id)) return null;
        for (PurchaseRequest request : data.buyRequests) {
            if (id.equals(request.id)) {
                request.normalize();
                return request;
            }
        }
        return null;
    }

    private static TavernStockOffer findTavernStock(ShopData data, int id) {
        TavernStockOffer offer = findTavernStockRaw(data, id);
        return offer != null && offer.valid() ? offer : null;
    }

    /**
     * Returns the offer even when it is invalid; findTavernStock filters those out.
     */
    private static TavernStockOffer findTavernStockRaw(ShopData data, int id) {
        for (TavernStockOffer offer : data.tavernStock) {
            if (offer.id == id) {
                offer.normalize();
                return offer;
            }
        }
        return null;
    }

    /**
     * Returns true when the transaction was given a new phase, and false when the evidence is
     * unreadable or unclear, so nothing is decided and a later attempt can retry. A vanished offer
     * is parked in HOLD.
     */
    private static boolean recoverOfferTransaction(class_3222 player, ShopData data, MarketTransaction transaction) {
        ShopOffer offer = find(data, transaction.offerId);
        if (offer == null) {
            transaction.phase = MarketTransactionState.Phase.HOLD.name();
            return true;
        }
        MarketTransactionState.Type type = transaction.type();
        MarketTransactionState.Phase phase = transaction.phase();
        if (type == MarketTransactionState.Type.CREATE_OFFER) {
            // A null marker means the player data could not be read, which differs from a known
            // absent marker.
            Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(), debitTag(transaction.id));
            // Prepared but never debited: the offer is dropped because the seller never gave up
            // anything.
            if (phase == MarketTransactionState.Phase.PREPARED && Boolean.FALSE.equals(marker)) {
                data.offers.remove(offer);
                transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                return true;
            }
            // Debit proven: the offer is opened and the debit tag is removed, then the player data
            // is saved.
            if ((phase == MarketTransactionState.Phase.PREPARED && Boolean.TRUE.equals(marker))
                    || phase == MarketTransactionState.Phase.ACTOR_DEBITED) {
                offer.active = true;
                offer.transactionState = "active";
                offer.currentTransactionId = "";
                transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                player.method_5738(debitTag(transaction.id));
                savePlayerData(player);
                return true;
            }
            if (phase == MarketTransactionState.Phase.PREPARED && marker == null) return false;
            return false;
        }

        class_1799 payload = transaction.toStack();
        ClaimPresence presence = claimPresence(player, transaction.id, payload);
        if (type == MarketTransactionState.Type.CANCEL_OFFER) {
            DurableTransactionPolicy.MarkerEvidence claimMarker = DurablePlayerDataProof.marker(
                    player.method_5682(), player.method_5667(), DurablePlayerDataProof.claimMarker("m", transaction.id));
            if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) return false;
            // Items are redelivered only when no durable claim marker exists, none of the payload
            // is already in the inventory, and it all fits.
            if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT && presence == ClaimPresence.NONE && canInsertAll(player, payload)) {
                PlayerSnapshot beforeDelivery = PlayerSnapshot.capture(player);
                // The marker is added before the items. If either step fails, the snapshot and the
                // marker are both rolled back so that neither survives alone.
                if (DurablePlayerDataProof.addClaimMarker(player, "m", transaction.id) && insertAll(player, payload)) {
                    savePlayerData(player);
                    presence = claimPresence(player, transaction.id, payload);
                    // Re-read from disk after the save, so only a persisted marker can complete
                    // the cancellation.
                    claimMarker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), DurablePlayerDataProof.claimMarker("m", transaction.id));
                } else {
                    beforeDelivery.restore(player);
                    DurablePlayerDataProof.removeClaimMarker(player, "m", transaction.id);
                    savePlayerData(player);
                }
            }
            if (claimMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
                offer.active = false;
                offer.transactionState = "cancelled";
                offer.currentTransactionId = "";
                offer.itemNbt = "";
                transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                return true;
            }
            // Part of the payload is present without proof of delivery, so the transaction is held
            // instead of delivering again.
            if (presence == ClaimPresence.PARTIAL) {
                transaction.phase = MarketTransactionState.Phase.HOLD.name();
                return true;
            }
            return false;
        }

        Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(), debitTag(transaction.id));
        DurableTransactionPolicy.MarkerEvidence claimMarker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), DurablePlayerDataProof.claimMarker("m", transaction.id));
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) return false;
        // The marker exists in memory but is not yet on disk. Waiting avoids acting before the
        // save lands.
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT && hasInMemoryClaimMarker(player, "m", transaction.id)) {
            return false;
        }
        // The payload is in the inventory but has no durable marker, so the marker is persisted
        // first; if that fails, nothing is decided.
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT && presence == ClaimPresence.PENDING) {
            if (!ensureDurableMarketClaimMarker(player, transaction.id)) return false;
            claimMarker = DurableTransactionPolicy.MarkerEvidence.PRESENT;
        }
        boolean delivered = claimMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT;
        // Prepared, never debited, nothing delivered: the buyer paid nothing, so the offer
        // reopens.
        if (phase == MarketTransactionState.Phase.PREPARED && Boolean.FALSE.equals(marker)
                && !delivered && presence == ClaimPresence.NONE) {
            offer.active = true;
            offer.transactionState = "active";
            offer.currentTransactionId = "";
            transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
            return true;
        }
        if (marker == null) return false;
        if (!delivered && presence == ClaimPresence.PARTIAL) {
            transaction.phase = MarketTransactionState.Phase.HOLD.name();
            return true;
        }
        if (!delivered) return false;
        UUID sellerUuid = offer.sellerUuid();
        EconomyManager.MarketTaxResult tax = transaction.marketTax(player.method_5682());
        // Without a readable tax result the seller cannot be credited correctly, so the
        // transaction is held.
        if (tax == null) {
            transaction.phase = MarketTransactionState.Phase.HOLD.name();
            return true;
        }
        // The credit and the tax are both keyed by transaction id, so a replay after a partial
        // success does not pay twice. If either fails, or the seller UUID is null, the phase
        // becomes MARKET_RESERVED for a retry.
        if (sellerUuid != null
                && creditBankOnce(player.method_5682(), sellerUuid, transaction.id, tax.netValue(), "cristal_offer_sale")
                && applyMarketTaxOnceWithCompaction(player.method_5682(), transaction.id, tax.taxValue(), "Boutique #" + offer.id, offer.title)) {
            offer.active = false;
            offer.transactionState = "sold";
            offer.currentTransactionId = "";
            offer.itemNbt = "";
            transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
            player.method_5738(debitTag(transaction.id));
            return true;
        }
        transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
        return true;
    }

    private static String requestAdmissionMessage(MarketRequestPolicy.Rejection rejection) {
        return switch (rejection) {
            case INVALID_QUANTITY -> "Quantité invalide (1 à 64).";
            case INVALID_PRICE -> "Prix total invalide.";
            case ITEM_TOO_LARGE -> "Cet objet ne peut pas être inscrit dans les registres du marché.";
            case INVALID_PROFESSION, INVALID_PURPOSE -> "Cette demande ne correspond à aucun service du marché.";
            // Every other rejection falls back to the generic message.
            default -> "Objet demandé invalide.";
        };
    }

    private static String tavernPurchaseDecisionMessage(TavernStockPolicy.PurchaseDecision decision) {
        // No default branch: this switch expression must cover every PurchaseDecision, so adding a
        // constant without a case here will not compile.
        return switch (decision) {
            case OWN_OFFER -> "Vous ne pouvez pas acheter votre propre stock.";
            case INVALID_QUANTITY -> "La quantité demandée est invalide.";
            case SOLD_OUT -> "Ce stock est épuisé.";
            case INSUFFICIENT_STOCK -> "Le stock disponible est insuffisant.";
            case PRICE_OVERFLOW -> "Le prix total de cet achat est invalide.";
            case INVALID_OFFER -> "Cette offre de stock n'est plus disponible.";
            case ALLOWED -> "Achat autorisé.";
        };
    }

    private static String fulfillRejectionMessage(MarketRequestPolicy.Rejection rejection, PurchaseRequest request) {
        return switch (rejection) {
            case SELF_FULFILLMENT -> "Vous ne pouvez pas fournir votre propre demande.";
            case WRONG_PROFESSION -> "Cette demande est réservée au métier " + request.serviceProfession + ".";
            case WRONG_QUANTITY -> "La quantité exacte manque dans votre besace.";
            case WRONG_ITEM -> "Aucun bien de votre besace ne correspond à la demande.";
            default -> "Cette demande n'est plus disponible.";
        };
    }

    /**
     * These tags mark stacks owned by market bookkeeping. Stacks without NBT never carry them.
     */
    private static boolean containsReservedMarketTag(class_1799 stack) {
        if (stack == null || !stack.method_7985()) return false;
        class_2487 nbt = stack.method_7969();
        return nbt.method_10545("RenrenixMarketTransaction")
                || nbt.method_10545("RenrenixMarketClaimState")
                || nbt.method_10545("RenrenixMarketRequest");
    }

    /**
     * An empty stack and an SNBT over the size limit both encode to "", so callers cannot tell
     * them apart.
     */
    private static String encodeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        String snbt = stack.method_7953(new class_2487()).method_10714();
        return isItemNbtWithinLimit(snbt) ? snbt : "";
    }

    /**
     * Over-limit, blank or unparsable text all decode to the empty stack instead of throwing.
     */
    private static class_1799 decodeStack(String snbt) {
        if (!isItemNbtWithinLimit(snbt) || snbt.isBlank()) return class_1799.field_8037;
        try {
            return class_1799.method_7915(class_2522.method_10718(snbt));
        } catch (Exception exception) {
            return class_1799.field_8037;
        }
    }

    /**
     * Works on a copy so the caller's stack keeps its claim tag and count. Stripping the tag makes
     * claimed and unclaimed stacks fingerprint alike, and forcing the amount makes the fingerprint
     * cover the quantity, so 3 and 5 of the same item differ.
     */
    private static String fingerprintFor(class_1799 stack, int amount) {
        if (stack == null || stack.method_7960()) return "";
        class_1799 exact = stack.method_7972();
        stripClaimTag(exact);
        exact.method_7939(amount);
        return MarketRequestPolicy.fingerprint(encodeStack(exact));
    }

    private static int countExactItems(class_3222 player, class_1799 expected) {
        int found = 0;
        // Only slots below allowedSlotLimit are counted, so items outside that range are ignored.
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            class_1799 candidate = player.method_31548().field_7547.get(slot);
            if (samePayload(candidate, expected)) found += candidate.method_7947();
        }
        return found;
    }

    private static boolean removeExactItems(class_3222 player, class_1799 expected, int amount) {
        // The count is checked first so the inventory is never partly emptied when there are too
        // few items.
        if (countExactItems(player, expected) < amount) return false;
        int remaining = amount;
        for (int slot = 0; slot < allowedSlotLimit(player) && remaining > 0; slot++) {
            class_1799 candidate = player.method_31548().field_7547.get(slot);
            if (!samePayload(candidate, expected)) continue;
            int removed = Math.min(remaining, candidate.method_7947());
            candidate.method_7934(removed);
            remaining -= removed;
        }
        LimitedInventoryManager.sync(player);
        return remaining == 0;
    }

    private static boolean creditBankOnce(
            MinecraftServer server, UUID beneficiary, String transactionId,
            long value, String channel) {
        if (tryCreditBankOnce(server, beneficiary, transactionId, value, channel)) return true;
        // Compact the receipt history down to replayable ids, then retry once.
        ReplayableReceiptIds replayWindow = replayableReceiptIds(server, load(server), beneficiary);
        if (!replayWindow.readable()) return false;
        Set<String> replayable = replayWindow.bankTransactionIds();
        if (validUuid(transactionId)) replayable.add(transactionId);
        if (!RpDataManager.updateProfile(server, beneficiary, profile -> profile.retainBankReceipts(replayable))) {
            return false;
        }
        return tryCreditBankOnce(server, beneficiary, transactionId, value, channel);
    }

    /**
     * Success needs both a saved profile and a receipt present afterwards. An existing receipt
     * means no second deposit, but it still reports success.
     */
    private static boolean tryCreditBankOnce(
            MinecraftServer server, UUID beneficiary, String transactionId,
            long value, String channel) {
        // A one-element array lets the lambda hand its result back out.
        boolean[] durableReceipt = {false};
        boolean saved = RpDataManager.updateProfile(server, beneficiary, profile -> {
            if (!profile.hasBankReceipt(transactionId, channel)) {
                profile.depositBankOnce(transactionId, value, channel);
            }
            durableReceipt[0] = profile.hasBankReceipt(transactionId, channel);
        });
        return saved && durableReceipt[0];
    }

    private record ReplayableReceiptIds(
            boolean readable,
            Set<String> bankTransactionIds,
            Set<String> marketTaxTransactionIds) {
        /**
         * Copies into mutable HashSets because creditBankOnce adds the current id to the bank set.
         */
        private static ReplayableReceiptIds readable(
                Set<String> bankTransactionIds,
                Set<String> marketTaxTransactionIds) {
            return new ReplayableReceiptIds(
                    true,
                    new HashSet<>(bankTransactionIds),
                    new HashSet<>(marketTaxTransactionIds));
        }

        /**
         * The empty sets are immutable, so callers must check readable() before adding to them.
         */
        private static ReplayableReceiptIds unreadable() {
            return new ReplayableReceiptIds(false, Set.of(), Set.of());
        }
    }
}
