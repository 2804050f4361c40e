package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import fr.renrenix.rp.data.market.MarketRequestPolicy;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.jobs.JobType;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Every mutating method is static synchronized, so offer and request changes run one at a time.
 * Each one adds a MarketTransaction to ShopData and saves it before the player is debited. It then
 * moves the phase forward with a save after each step. The list and get methods are not
 * synchronized and read a fresh load.
 */
public final class PlayerShopManager {
    /**
     * A result is exactly one of three kinds. success has success true and a request. pending has
     * pending true and keeps the request, which may still be mid-transaction on disk. error has
     * neither flag and a null request.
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
         * Public wrapper so callers outside this package can build an error result; the other
         * factories are package-private.
         */
        public static BuyRequestResult errorResult(String message) {
            return error(message);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final int MAX_ITEM_NBT_CHARS = 32_768;
    static final int MAX_INACTIVE_OFFERS = 2_048;
    static final int MAX_ACTIVE_OFFERS = 4_096;
    static final int MAX_ACTIVE_OFFERS_PER_SELLER = 64;
    static final int MAX_ACTIVE_BUY_REQUESTS = 4_096;
    static final int MAX_ACTIVE_BUY_REQUESTS_PER_PLAYER = 64;
    static final int MAX_TERMINAL_BUY_REQUESTS = 2_048;
    static final int MAX_MARKET_TRANSACTIONS = 4_096;
    static final int MAX_ACTIVE_TAVERN_STOCK = 4_096;
    static final int MAX_ACTIVE_TAVERN_STOCK_PER_SELLER = 64;
    static final int MAX_INACTIVE_TAVERN_STOCK = 2_048;
    static final int MAX_TAVERN_TRANSACTIONS = 4_096;
    private static final String DEBIT_TAG_PREFIX = "renrenix_market_debit_";
    private static final String MARKET_CLAIM_SCOPE = "m";
    private static final String TAVERN_STOCK_CLAIM_SCOPE = "ts";
    private static final String CLAIM_TRANSACTION_NBT = "RenrenixMarketTransaction";
    private static final String CLAIM_STATE_NBT = "RenrenixMarketClaimState";
    private static final String CLAIM_REQUEST_NBT = "RenrenixMarketRequest";
    private static final String CLAIM_PENDING = "pending";

    private PlayerShopManager() {
    }

    /**
     * Returns null on every failure. A quantity of zero or less, or more than held's count, is
     * rejected. The offer is saved inactive and "preparing" with its transaction before held is
     * reduced, so the record exists before anything leaves the seller.
     */
    public static synchronized ShopOffer create(class_3222 seller, String coinType, int priceCoins, int quantity, String title) {
        class_1799 held = seller.method_6047();
        if (held.method_7960() || quantity <= 0 || held.method_7947() < quantity) {
            return null;
        }

        RpProfile profile = RpDataManager.get(seller);
        ShopData data = load(seller.method_5682());
        if (!data.canCreate(seller.method_5845(), profile.getPlayerCode())
                || !data.canCreateMarketTransaction()) {
            return null;
        }
        ShopOffer offer = new ShopOffer();
        offer.id = data.nextId();
        offer.sellerUuid = seller.method_5845();
        offer.sellerCode = profile.getPlayerCode();
        offer.sellerName = profile.getDisplayName(seller.method_5477().getString());
        offer.title = clean(title, held.method_7964().getString(), 64);
        offer.priceCoinType = MoneyManager.normalizeCoinType(coinType);
        // The price is clamped to 1..999,999. For example, 0 becomes 1 and 2,000,000 becomes
        // 999,999.
        offer.priceCoins = Math.max(1, Math.min(999_999, priceCoins));
        offer.createdAt = Instant.now().toString();

        class_1799 soldStack = held.method_7972();
        soldStack.method_7939(quantity);
        offer.itemAmount = quantity;
        offer.itemName = soldStack.method_7964().getString();
        String itemNbt = soldStack.method_7953(new class_2487()).toString();
        // The size check runs before any save, so an oversized item leaves no offer or transaction
        // behind.
        if (!isItemNbtWithinLimit(itemNbt)) {
            return null;
        }
        offer.itemNbt = itemNbt;

        String transactionId = UUID.randomUUID().toString();
        // The offer stays out of listActive until the debit is confirmed and the active state is
        // saved.
        offer.active = false;
        offer.transactionState = "preparing";
        offer.currentTransactionId = transactionId;
        MarketTransaction transaction = MarketTransaction.createOffer(
                transactionId,
                MarketTransactionState.Type.CREATE_OFFER,
                offer.id,
                seller,
                offer.itemNbt,
                offer.priceCoinType,
                offer.priceCoins
        );
        data.offers.add(offer);
        data.marketTransactions.add(transaction);
        // If the first save fails, nothing on the player has changed yet. Dropping both entries
        // from memory is enough.
        if (!save(seller.method_5682(), data)) {
            data.offers.remove(offer);
            data.marketTransactions.remove(transaction);
            return null;
        }

        // The snapshot is taken before the marker and the removal, so the FALSE branch can put the
        // seller back as they were.
        PlayerSnapshot beforeDebit = PlayerSnapshot.capture(seller);
        String marker = debitTag(transactionId);
        // If the marker can't be set, held has not been reduced yet. Only the offer and
        // transaction are withdrawn and saved again.
        if (!seller.method_5780(marker)) {
            data.offers.remove(offer);
            data.marketTransactions.remove(transaction);
            save(seller.method_5682(), data);
            return null;
        }
        held.method_7934(quantity);
        savePlayerData(seller);
        // null, FALSE and TRUE are handled separately. On null the saved "preparing" offer, its
        // transaction and the marker are all left as they are. FALSE rolls the seller back and
        // drops the records. TRUE continues.
        Boolean durableDebit = durableDebitMarker(seller.method_5682(), seller.method_5667(), marker);
        if (durableDebit == null) {
            return null;
        }
        if (Boolean.FALSE.equals(durableDebit)) {
            beforeDebit.restore(seller);
            seller.method_5738(marker);
            savePlayerData(seller);
            data.offers.remove(offer);
            data.marketTransactions.remove(transaction);
            save(seller.method_5682(), data);
            return null;
        }

        // Both phase values are set before a single save. The saved record therefore goes straight
        // to COMPLETE together with the active offer.
        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
        offer.active = true;
        offer.transactionState = "active";
        offer.currentTransactionId = "";
        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
        // If this save fails, the in-memory offer and transaction go back to their previous
        // values. The marker stays on the seller.
        if (!save(seller.method_5682(), data)) {
            offer.active = false;
            offer.transactionState = "preparing";
            offer.currentTransactionId = transactionId;
            transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
            return null;
        }
        // The marker is removed only after the active offer is on disk.
        seller.method_5738(marker);
        savePlayerData(seller);
        return offer;
    }

    public static List<ShopOffer> listActive(MinecraftServer server) {
        return load(server).offers.stream()
                .filter(offer -> offer.active)
                .sorted(Comparator.comparingInt(offer -> offer.id))
                .toList();
    }

    /**
     * Includes inactive and "preparing" offers, ordered by id.
     */
    public static List<ShopOffer> listAll(MinecraftServer server) {
        return load(server).offers.stream()
                .sorted(Comparator.comparingInt(offer -> offer.id))
                .toList();
    }

    public static ShopOffer get(MinecraftServer server, int id) {
        return find(load(server), id);
    }

    /**
     * Title, fingerprint, service profession and purpose are stored as normalised by
     * MarketRequestPolicy.admit, not as passed in. totalPriceCoins is stored without clamping.
     */
    public static synchronized BuyRequestResult createBuyRequest(class_3222 requester, class_1799 template, int quantity,
            String coinType, int totalPriceCoins, String title, String serviceProfession, String purpose) {
        if (requester == null || template == null || template.method_7960()
                || containsReservedMarketTag(template)) {
            return BuyRequestResult.error("Objet demandé invalide.");
        }

        class_1799 payload = template.method_7972();
        payload.method_7939(quantity);
        String snbt = encodeStack(payload);
        MarketRequestPolicy.Admission admission = MarketRequestPolicy.admit(
                quantity,
                totalPriceCoins,
                snbt,
                title,
                payload.method_7964().getString(),
                serviceProfession,
                purpose
        );
        if (!admission.allowed()) {
            return BuyRequestResult.error(requestAdmissionMessage(admission.rejection()));
        }

        // Limits are checked after admission, so an invalid item reports the policy message first.
        ShopData data = load(requester.method_5682());
        RpProfile profile = RpDataManager.get(requester);
        if (!data.canCreateBuyRequest(requester.method_5845(), profile.getPlayerCode())) {
            return BuyRequestResult.error("Limite de demandes d'achat actives atteinte.");
        }
        if (!data.canCreateMarketTransaction()) {
            return BuyRequestResult.error("Les registres du marché sont momentanément indisponibles. Réessayez plus tard.");
        }

        String transactionId = UUID.randomUUID().toString();
        PurchaseRequest request = new PurchaseRequest();
        request.id = UUID.randomUUID().toString();
        request.requesterUuid = requester.method_5845();
        request.requesterCode = profile.getPlayerCode();
        request.requesterName = profile.getDisplayName(requester.method_5477().getString());
        request.title = admission.title();
        request.itemName = payload.method_7964().getString();
        request.itemAmount = quantity;
        request.itemNbt = snbt;
        request.itemFingerprint = admission.fingerprint();
        request.priceCoinType = MoneyManager.normalizeCoinType(coinType);
        request.totalPriceCoins = totalPriceCoins;
        request.serviceProfession = admission.serviceProfession();
        request.purpose = admission.purpose();
        request.status = "preparing";
        request.currentTransactionId = transactionId;
        request.createdAt = Instant.now().toString();

        MarketTransaction transaction = MarketTransaction.create(
                transactionId,
                MarketTransactionState.Type.CREATE_REQUEST,
                request.id,
                requester,
                request.itemNbt,
                request.priceCoinType,
                request.totalPriceCoins
        );
        data.buyRequests.add(request);
        data.marketTransactions.add(transaction);
        if (!save(requester.method_5682(), data)) {
            data.buyRequests.remove(request);
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Demande annulée : votre monnaie est intacte.");
        }

        PlayerSnapshot beforeDebit = PlayerSnapshot.capture(requester);
        String marker = debitTag(transactionId);
        // The marker is set before coins are taken. If either step fails, the snapshot undoes any
        // partial take, and the request and transaction are removed by id.
        if (!requester.method_5780(marker)
                || !MoneyManager.takeCoinsOrValue(requester, request.priceCoinType, request.totalPriceCoins)) {
            beforeDebit.restore(requester);
            requester.method_5738(marker);
            savePlayerData(requester);
            data.buyRequests.removeIf(candidate -> request.id.equals(candidate.id));
            data.marketTransactions.removeIf(candidate -> transactionId.equals(candidate.id));
            save(requester.method_5682(), data);
            return BuyRequestResult.error("Vous n'avez pas assez de monnaie pour cette demande.");
        }
        savePlayerData(requester);
        Boolean durableDebit = durableDebitMarker(requester.method_5682(), requester.method_5667(), marker);
        if (durableDebit == null) {
            // On null the request stays "preparing" with its transaction and marker, and the
            // caller gets it back as pending.
            return BuyRequestResult.pending(
                    request,
                    "Votre monnaie reste en sûreté. Rouvrez le Cristal pour terminer l'opération."
            );
        }
        if (Boolean.FALSE.equals(durableDebit)) {
            beforeDebit.restore(requester);
            requester.method_5738(marker);
            savePlayerData(requester);
            data.buyRequests.removeIf(candidate -> request.id.equals(candidate.id));
            data.marketTransactions.removeIf(candidate -> transactionId.equals(candidate.id));
            save(requester.method_5682(), data);
            return BuyRequestResult.error("Demande annulée : votre monnaie n'a pas quitté votre bourse.");
        }

        // ACTOR_DEBITED is saved on its own first. Status "active" is then written in the same
        // save as MARKET_RESERVED.
        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
        if (!save(requester.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Monnaie mise en réserve. Rouvrez le Cristal pour terminer l'inscription."
            );
        }

        request.status = "active";
        transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
        if (!save(requester.method_5682(), data)) {
            // Put memory back in line with the last successful save.
            request.status = "preparing";
            transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
            return BuyRequestResult.pending(
                    request,
                    "Monnaie mise en réserve. Rouvrez le Cristal pour terminer l'inscription."
            );
        }
        // The marker is dropped only once MARKET_RESERVED is saved. If the final COMPLETE save
        // fails, the request is already active on disk and the result is pending.
        requester.method_5738(marker);
        savePlayerData(requester);
        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
        request.currentTransactionId = "";
        if (!save(requester.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Demande active. Rouvrez le Cristal pour achever son inscription."
            );
        }
        return BuyRequestResult.success(
                request,
                "Demande d'achat créée. La monnaie est en réserve."
        );
    }

    /**
     * A blank normalised profession or purpose means no filter on that field. Ordering compares
     * the createdAt text.
     */
    public static List<PurchaseRequest> listBuyRequests(MinecraftServer server, String serviceProfession, String purpose) {
        String profession = MarketRequestPolicy.normalizeChannel(serviceProfession);
        String cleanPurpose = MarketRequestPolicy.normalizeChannel(purpose);
        return load(server).buyRequests.stream()
                .filter(PurchaseRequest::isActive)
                .filter(request -> profession.isBlank() || profession.equals(request.serviceProfession))
                .filter(request -> cleanPurpose.isBlank() || cleanPurpose.equals(request.purpose))
                .sorted(Comparator.comparing(request -> request.createdAt))
                .toList();
    }

    public static PurchaseRequest getBuyRequest(MinecraftServer server, UUID requestId) {
        return requestId == null ? null : findRequest(load(server), requestId.toString());
    }

    /**
     * A full UUID is returned as parsed, without checking that it exists. Otherwise the trimmed,
     * lower-cased text must be at least 8 characters of hex or '-' and must prefix exactly one
     * request id, in any status. limit(2) is enough to tell one match from several. For example, "
     * 1A2B3C4D" matching one request gives its id, matching two gives null, and "1a2b3c" gives
     * null.
     */
    public static UUID resolveBuyRequestId(MinecraftServer server, String rawId) {
        String clean = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT);
        if (validUuid(clean)) {
            return UUID.fromString(clean);
        }
        if (clean.length() < 8 || !clean.matches("[0-9a-f-]+")) {
            return null;
        }
        List<PurchaseRequest> matches = load(server).buyRequests.stream()
                .filter(request -> request.id.startsWith(clean))
                .limit(2)
                .toList();
        return matches.size() == 1 ? matches.get(0).requestId() : null;
    }

    /**
     * Returns every active request plus the player's own requests that are not terminal. A null
     * player gets an empty list.
     */
    public static List<PurchaseRequest> listBuyRequestsFor(class_3222 player) {
        if (player == null) {
            return List.of();
        }
        String uuid = player.method_5845();
        return load(player.method_5682()).buyRequests.stream()
                .filter(request -> request.isActive()
                        || (uuid.equals(request.requesterUuid) && !request.terminal()))
                .sorted(Comparator.comparing(request -> request.createdAt))
                .toList();
    }

    public static String requestSummary(PurchaseRequest request) {
        if (request == null) {
            return "Demande introuvable";
        }
        // Ids shorter than 8 characters are shown whole. The service part is left out when the
        // profession is blank.
        String shortId = request.id.length() < 8 ? request.id : request.id.substring(0, 8);
        String channel = request.serviceProfession.isBlank()
                ? ""
                : " - service " + request.serviceProfession;
        return shortId
                + " - " + request.title
                + " - " + request.itemName + " x" + request.itemAmount
                + " - " + request.priceText()
                + " - demandeur " + request.requesterName
                + channel
                + " - " + request.status;
    }

    /**
     * The provider hands over the exact items and is paid into the bank. The request is marked
     * "fulfilling" and saved before any item is removed. The marker is removed only after
     * BENEFICIARY_CREDITED is saved.
     */
    public static synchronized BuyRequestResult fulfillBuyRequest(class_3222 provider, UUID requestId) {
        if (provider == null || requestId == null) {
            return BuyRequestResult.error("Demande introuvable.");
        }

        ShopData data = load(provider.method_5682());
        PurchaseRequest request = findRequest(data, requestId.toString());
        if (request == null || !request.isActive()) {
            return BuyRequestResult.error("Cette demande n'est plus disponible.");
        }

        RpProfile providerProfile = RpDataManager.get(provider);
        class_1799 expected = request.toStack();
        // An item that no longer decodes, or a stored fingerprint that fails validation, stops the
        // call before any record is written.
        if (expected.method_7960() || !request.hasValidFingerprint()) {
            return BuyRequestResult.error("L'objet inscrit dans cette demande est illisible.");
        }

        // The policy sees at most the requested amount. Holding 100 for a request of 32 passes 32,
        // and holding 10 passes 10.
        int available = countExactItems(provider, expected);
        MarketRequestPolicy.Rejection rejection = MarketRequestPolicy.canFulfill(
                true,
                request.requesterUuid,
                provider.method_5845(),
                request.serviceProfession,
                JobType.normalize(providerProfile.getJob()),
                request.itemFingerprint,
                fingerprintFor(expected, request.itemAmount),
                request.itemAmount,
                Math.min(available, request.itemAmount)
        );
        if (rejection != MarketRequestPolicy.Rejection.NONE) {
            return BuyRequestResult.error(fulfillRejectionMessage(rejection, request));
        }
        if (!data.canCreateMarketTransaction()) {
            return BuyRequestResult.error("Les registres du marché sont momentanément indisponibles ; vos biens restent intacts.");
        }

        String transactionId = UUID.randomUUID().toString();
        MarketTransaction transaction = MarketTransaction.create(
                transactionId,
                MarketTransactionState.Type.FULFILL_REQUEST,
                request.id,
                provider,
                request.itemNbt,
                request.priceCoinType,
                request.totalPriceCoins
        );
        request.status = "fulfilling";
        request.currentTransactionId = transactionId;
        data.marketTransactions.add(transaction);
        // If this save fails, only memory changed, so the request goes back to active with no
        // transaction id.
        if (!save(provider.method_5682(), data)) {
            request.status = "active";
            request.currentTransactionId = "";
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Transaction annulée : vos objets sont intacts.");
        }
        PlayerSnapshot beforeDebit = PlayerSnapshot.capture(provider);
        String marker = debitTag(transactionId);
        // The snapshot is restored whether the marker or the removal failed, so no partial removal
        // is left.
        if (!provider.method_5780(marker) || !removeExactItems(provider, expected, request.itemAmount)) {
            beforeDebit.restore(provider);
            provider.method_5738(marker);
            savePlayerData(provider);
            request.status = "active";
            request.currentTransactionId = "";
            data.marketTransactions.removeIf(candidate -> transactionId.equals(candidate.id));
            save(provider.method_5682(), data);
            return BuyRequestResult.error("Le contenu de votre besace a changé ; aucun objet n'a été pris.");
        }

        savePlayerData(provider);
        Boolean durableDebit = durableDebitMarker(provider.method_5682(), provider.method_5667(), marker);
        if (durableDebit == null) {
            return BuyRequestResult.pending(
                    request,
                    "Vos biens restent en sûreté. Rouvrez le Cristal pour terminer l'opération."
            );
        }
        if (Boolean.FALSE.equals(durableDebit)) {
            beforeDebit.restore(provider);
            provider.method_5738(marker);
            savePlayerData(provider);
            request.status = "active";
            request.currentTransactionId = "";
            data.marketTransactions.removeIf(candidate -> transactionId.equals(candidate.id));
            save(provider.method_5682(), data);
            return BuyRequestResult.error("Transaction annulée : le registre n'a pas confirmé la remise.");
        }
        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
        if (!save(provider.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Vos biens restent en sûreté. Rouvrez le Cristal pour terminer l'opération."
            );
        }

        // The provider fields and "fulfilled" are written together with MARKET_RESERVED. A failed
        // save reverts the status and phase in memory.
        request.status = "fulfilled";
        request.providerUuid = provider.method_5845();
        request.providerCode = providerProfile.getPlayerCode();
        request.providerName = providerProfile.getDisplayName(provider.method_5477().getString());
        request.fulfilledAt = Instant.now().toString();
        transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
        if (!save(provider.method_5682(), data)) {
            request.status = "fulfilling";
            transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
            return BuyRequestResult.pending(
                    request,
                    "Vos biens restent en sûreté. Rouvrez le Cristal pour terminer l'opération."
            );
        }

        // The credit is tied to this transactionId. If it fails, the request stays fulfilled on
        // disk with the marker still on the provider, and the result is pending.
        if (!creditBankOnce(
                provider.method_5682(),
                provider.method_5667(),
                transactionId,
                request.priceValue(),
                "cristal_request_fulfillment"
        )) {
            return BuyRequestResult.pending(
                    request,
                    "Le versement est en cours auprès de la banque d'Renrenix."
            );
        }
        transaction.phase = MarketTransactionState.Phase.BENEFICIARY_CREDITED.name();
        if (!save(provider.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Versement effectué. Rouvrez le Cristal pour achever l'inscription."
            );
        }
        provider.method_5738(marker);
        savePlayerData(provider);
        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
        request.currentTransactionId = "";
        save(provider.method_5682(), data);

        return BuyRequestResult.success(
                request,
                "Ressources fournies. " + request.priceText() + " versés en banque."
        );
    }

    /**
     * Only the requester can cancel. Cancelling an already cancelled request returns success again
     * without a new transaction. Otherwise the request must be active.
     */
    public static synchronized BuyRequestResult cancelBuyRequest(class_3222 requester, UUID requestId) {
        if (requester == null || requestId == null) {
            return BuyRequestResult.error("Demande introuvable.");
        }

        ShopData data = load(requester.method_5682());
        PurchaseRequest request = findRequest(data, requestId.toString());
        if (request == null) {
            return BuyRequestResult.error("Demande introuvable.");
        }
        if (!request.requesterUuid.equals(requester.method_5845())) {
            return BuyRequestResult.error("Vous ne pouvez annuler que vos propres demandes.");
        }
        if (request.isCancelled()) {
            return BuyRequestResult.success(request, "Cette demande est déjà remboursée.");
        }
        if (!request.isActive()) {
            return BuyRequestResult.error("Cette demande ne peut plus être annulée.");
        }
        if (!data.canCreateMarketTransaction()) {
            return BuyRequestResult.error("Les registres du marché sont momentanément indisponibles ; la demande reste active.");
        }

        String transactionId = UUID.randomUUID().toString();
        MarketTransaction transaction = MarketTransaction.create(
                transactionId,
                MarketTransactionState.Type.CANCEL_REQUEST,
                request.id,
                requester,
                request.itemNbt,
                request.priceCoinType,
                request.totalPriceCoins
        );
        // The transaction starts directly in REFUNDING and is saved before the bank credit. A
        // failed credit leaves the request "refunding" on disk.
        transaction.phase = MarketTransactionState.Phase.REFUNDING.name();
        request.status = "refunding";
        request.currentTransactionId = transactionId;
        data.marketTransactions.add(transaction);
        if (!save(requester.method_5682(), data)) {
            request.status = "active";
            request.currentTransactionId = "";
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Le registre n'a pas confirmé l'annulation ; la demande reste active.");
        }
        if (!creditBankOnce(
                requester.method_5682(),
                requester.method_5667(),
                transactionId,
                request.priceValue(),
                "cristal_request_refund"
        )) {
            return BuyRequestResult.pending(request, "La banque d'Renrenix prépare le remboursement.");
        }

        // Cancelled, cleared item data and REFUNDED are written in one save after the credit. If
        // that save fails, the result is still pending even though the money was credited.
        request.status = "cancelled";
        request.cancelledAt = Instant.now().toString();
        request.currentTransactionId = "";
        request.itemNbt = "";
        transaction.phase = MarketTransactionState.Phase.REFUNDED.name();
        if (!save(requester.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Monnaie restituée. Rouvrez le Cristal pour achever l'inscription."
            );
        }
        return BuyRequestResult.success(request, "Demande annulée. La monnaie réservée a été restituée à votre compte.");
    }

}
