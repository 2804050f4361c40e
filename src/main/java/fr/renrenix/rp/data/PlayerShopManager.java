/*
 * Keeps one JSON registry of player item offers, coin-escrowed buy requests and tavern
 * finished-goods stock, and moves items and coins between players through transaction records kept
 * in that registry. Each write path records a transaction, saves the registry, changes the player
 * in memory, writes the player's data file, and then reads that file back to check a marker tag
 * before it moves the record to its next phase. Bank payments go through deposits keyed on the
 * transaction id, so a retried step does not pay twice. Records left unfinished are replayed for
 * their actor by recoverMarketTransactions and recoverTavernStockTransactions, which act only on
 * what the saved player file shows. Administrative resets strip a player from the registry after
 * checking that none of their records is mid-transaction, and journal any escrow refund first.
 */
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
import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import java.util.ArrayList;
import fr.renrenix.rp.jobs.tavern.TavernStockClaim;
import fr.renrenix.rp.jobs.tavern.TavernStockPolicy;
import fr.renrenix.rp.jobs.tavern.TavernStockTransactionState.Phase;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import fr.renrenix.rp.items.TavernProductItem;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager;
import fr.renrenix.rp.jobs.tavern.TavernStockTransactionState;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;
import java.nio.file.Path;
import java.util.Iterator;
import fr.renrenix.rp.utils.SafeJsonStorage;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;
import net.minecraft.class_2522;
import com.google.gson.JsonParseException;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import java.util.Collections;
import java.util.IdentityHashMap;
import net.minecraft.class_5218;
import fr.renrenix.rp.jobs.tavern.TavernProductPolicy;

/**
 * Every mutating method is static synchronized, so offer and request changes run one at a time.
 * Each one adds a MarketTransaction to ShopData and saves it before the player is debited. It then
 * moves the phase forward with a save after each step. The list and get methods are not
 * synchronized and read a fresh load.
 *
 * Tavern finished-goods stock. Each write path keeps a transaction record in the shop ledger and
 * saves it before touching player data. The three mutating methods are static synchronized, so
 * they never interleave on one server.
 */
public final class PlayerShopManager {
    /**
     * A result is exactly one of three kinds. success has success true and a request. pending has
     * pending true and keeps the request, which may still be mid-transaction on disk. error has
     * neither flag and a null request.
     *
     * Outcome of a claim; pending means a journaled transaction still holds the resources and a
     * later recovery pass settles them.
     *
     * A pending result has success false, so callers must check pending separately.
     */
    public record BuyRequestResult(boolean success, boolean pending, String message, PurchaseRequest request) {
        /**
         * The factories keep the three result kinds apart; only error drops the request, so
         * callers can still show the state of a pending request.
         */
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
         *
         * Public entry point for building an error result, which carries no request.
         */
        public static BuyRequestResult errorResult(String message) {
            return error(message);
        }
    }

    /**
     * Shared Gson instance: it reads and writes the registry through SafeJsonStorage, parses the
     * registry and its .bak copy when their readability is checked, and deep-copies ShopData in
     * copyShopData by a JSON round trip.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Upper bound on the text length of a stored item; isItemNbtWithinLimit and the
     * oversized-offer warning in ShopData.normalize apply the same 32768 value, and decodeStack
     * returns an empty stack for longer text.
     */
    static final int MAX_ITEM_NBT_CHARS = 32_768;
    /**
     * Retention cap: pruneInactiveOffers keeps at most this many inactive terminal offers and
     * drops the ones with the lowest ids first.
     */
    static final int MAX_INACTIVE_OFFERS = 2_048;
    /**
     * Global and per-seller caps on offers that occupy an active slot, checked by
     * ShopData.canCreate before create journals a new offer; a seller who already has 64 such
     * offers is refused.
     */
    static final int MAX_ACTIVE_OFFERS = 4_096;
    static final int MAX_ACTIVE_OFFERS_PER_SELLER = 64;
    /**
     * Global and per-requester caps on non-terminal buy requests, checked by
     * ShopData.canCreateBuyRequest; the requester is matched by uuid or by a positive player code.
     */
    static final int MAX_ACTIVE_BUY_REQUESTS = 4_096;
    static final int MAX_ACTIVE_BUY_REQUESTS_PER_PLAYER = 64;
    /**
     * Retention cap used by pruneTerminalRequests: beyond this many claimed or cancelled requests,
     * the ones whose createdAt text sorts lowest are dropped.
     */
    static final int MAX_TERMINAL_BUY_REQUESTS = 2_048;
    /**
     * Serves as two limits in canCreateMarketTransaction, one on open journal records and one on
     * closed ones; pruneTerminalTransactions trims closed records back to it on each normalize.
     */
    static final int MAX_MARKET_TRANSACTIONS = 4_096;
    /**
     * Caps on active tavern stock offers overall and per seller uuid, checked by
     * ShopData.canCreateTavernStock only when a deposit would create a new offer rather than
     * restock an existing one.
     */
    static final int MAX_ACTIVE_TAVERN_STOCK = 4_096;
    static final int MAX_ACTIVE_TAVERN_STOCK_PER_SELLER = 64;
    /**
     * Retention cap on inactive tavern offers that no open transaction refers to, enforced by
     * pruneInactiveTavernStock.
     */
    static final int MAX_INACTIVE_TAVERN_STOCK = 2_048;
    /**
     * Plays the same double role as the market cap: open and closed tavern transactions are each
     * limited to this many in canCreateTavernTransaction.
     */
    static final int MAX_TAVERN_TRANSACTIONS = 4_096;
    /**
     * Prefix of the per-transaction debit marker tag; debitTag and cleanupCompletedClaimReceipts
     * build and match the same text followed by a transaction id.
     */
    private static final String DEBIT_TAG_PREFIX = "renrenix_market_debit_";
    /**
     * Claim-marker scopes handed to DurablePlayerDataProof: market paths pass "m" and tavern paths
     * pass "ts", so the markers of the two ledgers are kept apart.
     */
    private static final String MARKET_CLAIM_SCOPE = "m";
    private static final String TAVERN_STOCK_CLAIM_SCOPE = "ts";
    /**
     * Item data keys that tagClaim writes on every delivered market item;
     * containsReservedMarketTag refuses templates carrying any of them, and stripClaimTag removes
     * all three once a delivery is settled.
     */
    private static final String CLAIM_TRANSACTION_NBT = "RenrenixMarketTransaction";
    private static final String CLAIM_STATE_NBT = "RenrenixMarketClaimState";
    private static final String CLAIM_REQUEST_NBT = "RenrenixMarketRequest";
    private static final String CLAIM_PENDING = "pending";

    private PlayerShopManager() {
    }

    /**
     * Lists part of the seller's held stack as an offer and returns it, or returns null on any
     * refusal or unconfirmed step. The offer is journaled inactive as "preparing" with a
     * CREATE_OFFER record and the registry is saved; then the debit marker is added, the items are
     * taken and the player file is saved. The offer is activated and the record completed only
     * after the marker reads back from that file. An interrupted run leaves a PREPARED record that
     * recoverOfferTransaction settles from the marker on disk.
     */
    public static synchronized ShopOffer create(class_3222 seller, String coinType, int priceCoins, int quantity, String title) {
        class_1799 held = seller.method_6047();
        // Refuses an empty held stack, a non-positive quantity, or a quantity above
        // held.method_7947(): with 10 there, listing 12 returns null before anything is read or
        // written.
        if (held.method_7960() || quantity <= 0 || held.method_7947() < quantity) {
            return null;
        }

        RpProfile profile = RpDataManager.get(seller);
        ShopData data = load(seller.method_5682());
        // Both the seller's active-offer caps and the journal caps must allow a new record,
        // because the offer cannot be listed without its CREATE_OFFER transaction.
        if (!data.canCreate(seller.method_5845(), profile.getPlayerCode())
                || !data.canCreateMarketTransaction()) {
            return null;
        }
        ShopOffer offer = new ShopOffer();
        offer.id = data.nextId();
        offer.sellerUuid = seller.method_5845();
        offer.sellerCode = profile.getPlayerCode();
        offer.sellerName = profile.getDisplayName(seller.method_5477().getString());
        // A blank title falls back to the same name text that is stored as itemName; either one is
        // collapsed and cut to 64 characters.
        offer.title = clean(title, held.method_7964().getString(), 64);
        offer.priceCoinType = MoneyManager.normalizeCoinType(coinType);
        // The price is clamped to 1..999,999 coins, so 0 becomes 1 and 2,000,000 becomes 999,999;
        // ShopOffer.normalize applies the same clamp on every load.
        offer.priceCoins = Math.max(1, Math.min(999_999, priceCoins));
        offer.createdAt = Instant.now().toString();

        // Works on a copy so the held stack stays untouched until the debit step; setting the
        // copy's count to quantity makes the stored item text record exactly the amount sold.
        class_1799 soldStack = held.method_7972();
        soldStack.method_7939(quantity);
        offer.itemAmount = quantity;
        offer.itemName = soldStack.method_7964().getString();
        String itemNbt = soldStack.method_7953(new class_2487()).toString();
        // Oversized item text is refused here, before any record exists, so nothing needs undoing.
        if (!isItemNbtWithinLimit(itemNbt)) {
            return null;
        }
        offer.itemNbt = itemNbt;

        String transactionId = UUID.randomUUID().toString();
        // The offer enters the list inactive, with the transaction id attached, so listActive and
        // buy ignore it until the item has provably left the seller.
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
        // The journal must be on disk before the seller loses anything; if the save fails, only
        // the in-memory lists are reverted, because nothing else has changed yet.
        if (!save(seller.method_5682(), data)) {
            data.offers.remove(offer);
            data.marketTransactions.remove(transaction);
            return null;
        }

        // Snapshot of inventory and pouch, restored if the saved player file later shows that the
        // debit never persisted.
        PlayerSnapshot beforeDebit = PlayerSnapshot.capture(seller);
        String marker = debitTag(transactionId);
        // If the debit marker cannot be added, the offer and its record are withdrawn and the
        // registry is saved again; the result of that second save is not checked.
        if (!seller.method_5780(marker)) {
            data.offers.remove(offer);
            data.marketTransactions.remove(transaction);
            save(seller.method_5682(), data);
            return null;
        }
        // Shrinks the live held stack by quantity; the savePlayerData call below writes this
        // change together with the marker.
        held.method_7934(quantity);
        savePlayerData(seller);
        // Reads the marker back from the saved player file: true means the debit is durable, false
        // means the file lacks it, null means the file is missing or unreadable. On null the offer
        // stays "preparing" with a PREPARED record; recoverOfferTransaction later activates it
        // when the marker reads true or removes it when the marker reads false.
        Boolean durableDebit = durableDebitMarker(seller.method_5682(), seller.method_5667(), marker);
        if (durableDebit == null) {
            return null;
        }
        // The file proves the debit was not saved, so the snapshot is put back, the marker
        // dropped, and the offer and its record removed from the registry.
        if (Boolean.FALSE.equals(durableDebit)) {
            beforeDebit.restore(seller);
            seller.method_5738(marker);
            savePlayerData(seller);
            data.offers.remove(offer);
            data.marketTransactions.remove(transaction);
            save(seller.method_5682(), data);
            return null;
        }

        // Both phase changes happen in memory and only COMPLETE is written. If that save fails,
        // the fields are set back, the registry on disk still holds the PREPARED record, and the
        // marker is kept so recovery finds the debit.
        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
        offer.active = true;
        offer.transactionState = "active";
        offer.currentTransactionId = "";
        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
        if (!save(seller.method_5682(), data)) {
            offer.active = false;
            offer.transactionState = "preparing";
            offer.currentTransactionId = transactionId;
            transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
            return null;
        }
        // The marker goes only after COMPLETE is durable, so at any crash point either the record
        // is finished or the marker still proves the debit.
        seller.method_5738(marker);
        savePlayerData(seller);
        return offer;
    }

    /**
     * Not synchronized: reads a fresh load and returns the active offers ordered by ascending id.
     */
    public static List<ShopOffer> listActive(MinecraftServer server) {
        return load(server).offers.stream()
                .filter(offer -> offer.active)
                .sorted(Comparator.comparingInt(offer -> offer.id))
                .toList();
    }

    /**
     * Includes the inactive, sold and cancelled offers still retained in the registry, ordered by
     * id.
     */
    public static List<ShopOffer> listAll(MinecraftServer server) {
        return load(server).offers.stream()
                .sorted(Comparator.comparingInt(offer -> offer.id))
                .toList();
    }

    /**
     * find normalizes the matched offer in the loaded copy; the result may be inactive.
     */
    public static ShopOffer get(MinecraftServer server, int id) {
        return find(load(server), id);
    }

    /**
     * Escrows coins for a wanted item and lists the request. The request is journaled as
     * "preparing" with a CREATE_REQUEST record and saved; then the debit marker is added, the
     * coins are taken and the player is saved. The phase then moves through ACTOR_DEBITED,
     * MARKET_RESERVED (request "active") and COMPLETE, each behind a registry save. Any failure
     * after the coins are durably taken returns pending, and recoverMarketTransactions finishes
     * the listing from the same record.
     */
    public static synchronized BuyRequestResult createBuyRequest(class_3222 requester, class_1799 template, int quantity,
            String coinType, int totalPriceCoins, String title, String serviceProfession, String purpose) {
        // Templates that carry market claim keys are refused, so a delivered but unsettled claim
        // item cannot be listed as the wanted payload.
        if (requester == null || template == null || template.method_7960()
                || containsReservedMarketTag(template)) {
            return BuyRequestResult.error("Objet demandé invalide.");
        }

        // The payload copy carries the requested count; encodeStack returns empty text when the
        // item is over the size limit, and admit then judges that text.
        class_1799 payload = template.method_7972();
        payload.method_7939(quantity);
        String snbt = encodeStack(payload);
        // admit checks the quantity, total price, item text size, title and channels, and supplies
        // the cleaned title, fingerprint, profession and purpose that are stored below in place of
        // the raw arguments.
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

        ShopData data = load(requester.method_5682());
        RpProfile profile = RpDataManager.get(requester);
        // Counts the requester's non-terminal requests, matched by uuid or by a positive player
        // code.
        if (!data.canCreateBuyRequest(requester.method_5845(), profile.getPlayerCode())) {
            return BuyRequestResult.error("Limite de demandes d'achat actives atteinte.");
        }
        if (!data.canCreateMarketTransaction()) {
            return BuyRequestResult.error("Les registres du marché sont momentanément indisponibles. Réessayez plus tard.");
        }

        // Two independent random ids: transactionId names the journal record and the debit marker,
        // while request.id is the public id that players type and that resolveBuyRequestId matches
        // by prefix.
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
        // "preparing" is not active, so listBuyRequests and fulfillBuyRequest ignore the request
        // until its coins are durably held.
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
        // The record is written before any coin moves; on failure only the in-memory lists are
        // reverted.
        if (!save(requester.method_5682(), data)) {
            data.buyRequests.remove(request);
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Demande annulée : votre monnaie est intacte.");
        }

        PlayerSnapshot beforeDebit = PlayerSnapshot.capture(requester);
        String marker = debitTag(transactionId);
        // The marker is added before the coins are taken so the one player save below records both
        // together. If either step fails, the snapshot restores the inventory and pouch, the
        // marker is dropped and both records are removed.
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
        // Unreadable or missing player file: the request stays "preparing" with a PREPARED record,
        // and recovery moves it forward once the marker reads true or drops it once the marker
        // reads false.
        Boolean durableDebit = durableDebitMarker(requester.method_5682(), requester.method_5667(), marker);
        if (durableDebit == null) {
            return BuyRequestResult.pending(
                    request,
                    "Votre monnaie reste en sûreté. Rouvrez le Cristal pour terminer l'opération."
            );
        }
        // The file lacks the marker, so the coin removal cannot have been saved either; the
        // snapshot restores the player and the records are deleted.
        if (Boolean.FALSE.equals(durableDebit)) {
            beforeDebit.restore(requester);
            requester.method_5738(marker);
            savePlayerData(requester);
            data.buyRequests.removeIf(candidate -> request.id.equals(candidate.id));
            data.marketTransactions.removeIf(candidate -> transactionId.equals(candidate.id));
            save(requester.method_5682(), data);
            return BuyRequestResult.error("Demande annulée : votre monnaie n'a pas quitté votre bourse.");
        }

        // If this save fails, the registry still shows PREPARED while the player file shows the
        // marker, and recovery advances from there.
        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
        if (!save(requester.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Monnaie mise en réserve. Rouvrez le Cristal pour terminer l'inscription."
            );
        }

        // Activation and MARKET_RESERVED are written together; on failure memory goes back to the
        // last durable state, and the marker stays as proof of payment.
        request.status = "active";
        transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
        if (!save(requester.method_5682(), data)) {
            request.status = "preparing";
            transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
            return BuyRequestResult.pending(
                    request,
                    "Monnaie mise en réserve. Rouvrez le Cristal pour terminer l'inscription."
            );
        }
        // The marker can go now because the registry already shows the coins reserved; recovery's
        // MARKET_RESERVED step also removes it if this run stops.
        requester.method_5738(marker);
        savePlayerData(requester);
        // If this last save fails, the request is already active on disk and only its
        // MARKET_RESERVED record is left for recovery to close, hence the pending result.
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
     * A blank profession or purpose filter matches every request; a non-blank one must equal the
     * normalized channel. Only active requests are listed, ordered by their createdAt text.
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
        // A null id gives null; findRequest also normalizes the matched request in this loaded
        // copy.
        return requestId == null ? null : findRequest(load(server), requestId.toString());
    }

    /**
     * Accepts a full canonical UUID, which is returned as-is even when no request has it, or a
     * prefix of at least 8 characters drawn from 0-9, a-f and hyphen. A prefix resolves only if it
     * matches exactly one request of any status: "1a2b3c4d" matching one id returns that id, while
     * matching two returns null, and limit(2) stops the scan at the second hit. The input is
     * trimmed and lowercased first.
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
     * Every player sees active requests; the player also sees their own requests in non-terminal
     * states such as "preparing", "fulfilled" or "refunding", so pending ones stay visible to
     * claim or cancel.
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

    /**
     * One-line description: ids shorter than 8 characters are shown whole and others by their
     * first 8, and the service part is left out when no profession is set.
     */
    public static String requestSummary(PurchaseRequest request) {
        if (request == null) {
            return "Demande introuvable";
        }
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
     * A provider hands over the exact items a request asks for and is paid from the escrow. The
     * request moves to "fulfilling" with a FULFILL_REQUEST record and the items are removed behind
     * the debit marker. After the marker is read back, the request becomes "fulfilled"
     * (MARKET_RESERVED), and only then is the provider's bank credited once under the transaction
     * id. The items stay stored in the request for the requester to claim.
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
        // The stored item text must decode and still match its fingerprint; if not, the request is
        // refused as unreadable.
        class_1799 expected = request.toStack();
        if (expected.method_7960() || !request.hasValidFingerprint()) {
            return BuyRequestResult.error("L'objet inscrit dans cette demande est illisible.");
        }

        // Only allowed slots are counted. The policy receives both the stored fingerprint and one
        // recomputed from the stored item with claim keys stripped, and min(available, amount)
        // lets it report a shortfall: a provider holding 3 of 5 requested passes 3.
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
        // Leaving "active" keeps a second provider and cancelBuyRequest away from this request
        // while it is in flight.
        request.status = "fulfilling";
        request.currentTransactionId = transactionId;
        data.marketTransactions.add(transaction);
        if (!save(provider.method_5682(), data)) {
            request.status = "active";
            request.currentTransactionId = "";
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Transaction annulée : vos objets sont intacts.");
        }
        PlayerSnapshot beforeDebit = PlayerSnapshot.capture(provider);
        String marker = debitTag(transactionId);
        // removeExactItems re-counts before removing, so a shortfall fails without taking
        // anything; the rollback restores the snapshot anyway.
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
        // Unreadable file: the request stays "fulfilling" with a PREPARED record, which recovery
        // resolves from the marker.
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
        // If this save fails, recovery sees PREPARED plus a present marker and carries on from
        // ACTOR_DEBITED.
        transaction.phase = MarketTransactionState.Phase.ACTOR_DEBITED.name();
        if (!save(provider.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Vos biens restent en sûreté. Rouvrez le Cristal pour terminer l'opération."
            );
        }

        // The provider's identity and "fulfilled" are saved before any payment, so no credit is
        // made for a fulfilment the registry has not recorded.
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

        // The deposit is keyed on transactionId and channel, so recovery can retry it without
        // paying twice. The amount is priceValue, capped at Integer.MAX_VALUE.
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
        // If this save fails, the bank receipt already exists; recovery re-runs the credit, finds
        // the receipt and completes the record.
        transaction.phase = MarketTransactionState.Phase.BENEFICIARY_CREDITED.name();
        if (!save(provider.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Versement effectué. Rouvrez le Cristal pour achever l'inscription."
            );
        }
        // The marker is removed only after BENEFICIARY_CREDITED is durable. The final save's
        // result is not checked; if it fails, the registry keeps BENEFICIARY_CREDITED and recovery
        // completes it.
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
     * Refunds an active request's escrow to the requester's bank and cancels the request. No items
     * or player markers are involved, so the credit is keyed on the record id; a repeat call after
     * success reports success again without paying.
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
        // Already refunded: reported as success so that a player's retries are harmless.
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
        // The escrowed coins live only in the registry, so no debit step is needed and the record
        // starts in REFUNDING.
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
            // The request stays "refunding", and recovery's CANCEL_REQUEST branch retries the same
            // keyed deposit.
            return BuyRequestResult.pending(request, "La banque d'Renrenix prépare le remboursement.");
        }

        request.status = "cancelled";
        request.cancelledAt = Instant.now().toString();
        request.currentTransactionId = "";
        // A cancelled request drops its item text; PurchaseRequest.normalize does the same for
        // every terminal request.
        request.itemNbt = "";
        transaction.phase = MarketTransactionState.Phase.REFUNDED.name();
        // The refund is already in the bank; recovery sees REFUNDING, re-runs the keyed credit,
        // finds its receipt and closes the record.
        if (!save(requester.method_5682(), data)) {
            return BuyRequestResult.pending(
                    request,
                    "Monnaie restituée. Rouvrez le Cristal pour achever l'inscription."
            );
        }
        return BuyRequestResult.success(request, "Demande annulée. La monnaie réservée a été restituée à votre compte.");
    }

    /**
     * Result of claimPresence over the live inventory: NONE when no item carries the transaction
     * id, PENDING when tagged pending items add up exactly to the expected count, PARTIAL for any
     * other mix.
     */
    private enum ClaimPresence {
        NONE,
        PENDING,
        PARTIAL
    }
	/**
	 * COMPLETE means the reset journal entry was settled and removed from the saved registry;
	 * PENDING means it stays for a later replay.
	 */
	private enum ResetExecutionResult {
		COMPLETE,
		PENDING
	}

    /**
     * Delivers a fulfilled request's goods to its requester. Recovery runs first, so an earlier
     * interrupted claim by this player is settled before a new one starts. The goods are inserted
     * tagged with the transaction id, a pending state and the request id, next to an "m" claim
     * marker. The request becomes "claimed" only after the marker is read back from the saved
     * player file, and the tags are stripped afterwards.
     */
    public static synchronized BuyRequestResult claimBuyRequest(class_3222 requester, UUID requestId) {
        if (requester == null || requestId == null) return BuyRequestResult.error("Demande introuvable.");
        recoverMarketTransactions(requester);
        ShopData data = load(requester.method_5682());
        PurchaseRequest request = findRequest(data, requestId.toString());
        if (request == null || !request.requesterUuid.equals(requester.method_5845())) {
            return BuyRequestResult.error("Demande introuvable.");
        }
        // A repeat claim after success is reported as success and delivers nothing.
        if (request.isClaimed()) {
            return BuyRequestResult.success(request, "Ces ressources ont déjà été récupérées.");
        }
        if (!request.isFulfilled()) return BuyRequestResult.error("Les ressources ne sont pas encore disponibles.");
        class_1799 payload = request.toStack();
        if (payload.method_7960() || !request.hasValidFingerprint()) {
            return BuyRequestResult.error("Ces ressources ne peuvent pas être remises. Prévenez l'intendance d'Renrenix.");
        }
        // The inventory fit is simulated before any record is written, so a full inventory changes
        // nothing.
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
        if (!save(requester.method_5682(), data)) {
            request.status = "fulfilled";
            request.currentTransactionId = "";
            data.marketTransactions.remove(transaction);
            return BuyRequestResult.error("Le registre n'a pas confirmé la récupération ; vos biens restent intacts.");
        }
        class_1799 tagged = payload.method_7972();
        tagClaim(tagged, transactionId, request.id);
        // If the marker or the insert fails, every tagged item and the marker are removed and the
        // player is saved. The CLAIMING record stays on disk, and recovery can deliver again once
        // it finds neither marker nor items.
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
        // Unreadable file: the claim stays CLAIMING, and recovery decides later from the saved
        // file.
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return BuyRequestResult.pending(request,
                    "Les ressources restent en sûreté. Rouvrez le Cristal pour terminer l'opération.");
        }
        // The saved file lacks the marker, so the delivery is withdrawn in memory and written out;
        // the CLAIMING record remains for recovery.
        if (claimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            removeClaimItems(requester, transactionId);
            DurablePlayerDataProof.removeClaimMarker(requester, "m", transactionId);
            savePlayerData(requester);
            return BuyRequestResult.pending(request,
                    "Le registre n'a pas confirmé la remise ; les ressources restent en sûreté.");
        }
        // A claimed request drops its item text. If the save fails, that text is restored from the
        // record's payload and the record returns to CLAIMING.
        request.status = "claimed";
        request.claimedAt = Instant.now().toString();
        request.currentTransactionId = "";
        request.itemNbt = "";
        transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
        if (!save(requester.method_5682(), data)) {
            request.status = "claiming";
            request.itemNbt = transaction.payloadNbt;
            request.currentTransactionId = transactionId;
            transaction.phase = MarketTransactionState.Phase.CLAIMING.name();
            return BuyRequestResult.pending(request,
                    "Ressources remises. Rouvrez le Cristal pour achever l'inscription.");
        }
        // Marker and receipt tags are removed only after "claimed" is durable, which leaves plain
        // items in the inventory.
        DurablePlayerDataProof.removeClaimMarker(requester, "m", transactionId);
        stripClaimReceipts(requester, transactionId);
        savePlayerData(requester);
        return BuyRequestResult.success(request,
                "Ressources récupérées et placées dans votre besace.");
    }

    /**
     * Replays this player's unfinished market records, then reset journals and tavern records, and
     * returns how many were settled. Receipt compaction must succeed first; otherwise nothing is
     * replayed, tavern records included, and 0 is returned. Only records whose actor is this
     * player are handled, because every proof reads this player's own saved file.
     */
    public static synchronized int recoverMarketTransactions(class_3222 player) {
        if (player == null) return 0;
        ShopData data = load(player.method_5682());
        if (!compactReplayReceipts(player.method_5682(), player.method_5667(), data)) {
            RenrenixRpMod.LOGGER.error(
                    "Recovery boutique suspendu pour {} : reçus anti-rejeu non compactés.",
                    player.method_7334().getName());
            return 0;
        }
        // Reset execution saves its own state, so the registry is loaded again before the market
        // loop.
        int administrativeResets = recoverAdministrativeResetTransactions(player);
        data = load(player.method_5682());
        int recovered = 0;
        boolean changed = false;
        for (MarketTransaction transaction : data.marketTransactions) {
            if (transaction == null || transaction.terminal() || !player.method_5845().equals(transaction.actorUuid)) {
                continue;
            }
            // Offer records are delegated. The request-based types below need their request, and a
            // missing one sends the record to HOLD, which is not terminal and so keeps blocking
            // any reset that touches it.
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
            if (request == null) {
                transaction.phase = MarketTransactionState.Phase.HOLD.name();
                changed = true;
                continue;
            }
            MarketTransactionState.Phase phase = transaction.phase();
            // The phase checks cascade: each one re-reads the phase, so a single pass can move
            // PREPARED through ACTOR_DEBITED and MARKET_RESERVED to COMPLETE. A PREPARED record
            // with no marker on disk means the coins were never durably taken, so the request is
            // deleted; an unreadable file leaves the record as it is.
            if (type == MarketTransactionState.Type.CREATE_REQUEST) {
                Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(),
                        debitTag(transaction.id));
                if (phase == MarketTransactionState.Phase.PREPARED) {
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
                // Removes the debit marker and saves the player before closing the record; the
                // removal is not read back here.
                if (transaction.phase() == MarketTransactionState.Phase.MARKET_RESERVED) {
                    player.method_5738(debitTag(transaction.id));
                    savePlayerData(player);
                    request.currentTransactionId = "";
                    transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                    changed = true;
                    recovered++;
                }
            } else if (type == MarketTransactionState.Type.FULFILL_REQUEST) {
                // Same cascade for a provider's fulfilment; a PREPARED record without a durable
                // marker returns the request to "active". The provider fields come from the
                // record's actor, and an existing fulfilledAt is kept.
                Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(),
                        debitTag(transaction.id));
                if (phase == MarketTransactionState.Phase.PREPARED) {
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
                    request.fulfilledAt = request.fulfilledAt.isBlank()
                            ? Instant.now().toString() : request.fulfilledAt;
                    transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
                    changed = true;
                }
                // The provider is paid from the record's own price, so later edits to the request
                // cannot change the amount; a failed credit leaves MARKET_RESERVED for the next
                // pass.
                if (transaction.phase() == MarketTransactionState.Phase.MARKET_RESERVED
                        && creditBankOnce(player.method_5682(), player.method_5667(),
                        transaction.id, transaction.priceValue(), "cristal_request_fulfillment")) {
                    transaction.phase = MarketTransactionState.Phase.BENEFICIARY_CREDITED.name();
                    changed = true;
                }
                if (transaction.phase() == MarketTransactionState.Phase.BENEFICIARY_CREDITED) {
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
                // Reached only from REFUNDING once the credit, keyed on the record id, has
                // succeeded, so a refund already made is not paid again.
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
                // Claim replay; the claim marker in the saved file decides. UNREADABLE skips the
                // record and PRESENT marks the request claimed. When the marker is ABSENT, the
                // saved inventory is checked for the tagged goods, and a complete set restores the
                // marker. When nothing durable is found, anything already in memory is saved and
                // left for the next pass; otherwise the goods are delivered afresh if they fit and
                // the marker is read back again.
                class_1799 payload = transaction.toStack();
                class_1799 tagged = payload.method_7972();
                tagClaim(tagged, transaction.id, request.id);
                var claimMarker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                        DurablePlayerDataProof.claimMarker("m", transaction.id));
                if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) continue;
                if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT) {
                    // No durable marker: check whether the tagged items already reached the saved inventory.
                    var durableReceipt = DurablePlayerDataProof.claim(player.method_5682(),
                            player.method_5667(), "RenrenixMarketTransaction", transaction.id,
                            List.of(tagged));
                    if (durableReceipt == DurableTransactionPolicy.ClaimEvidence.UNREADABLE
                            || durableReceipt == DurableTransactionPolicy.ClaimEvidence.PARTIAL) continue;
                    if (durableReceipt == DurableTransactionPolicy.ClaimEvidence.COMPLETE) {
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
        // Receipt cleanup and the player save run only when the registry is unchanged or was
        // saved, so tags and markers that still serve as evidence are never dropped ahead of the
        // registry.
        if (!changed || save(player.method_5682(), data)) {
            cleanupCompletedClaimReceipts(player, data);
            savePlayerData(player);
        }
        // Tavern recovery runs after the market records and adds its own count.
        return administrativeResets + recovered + recoverTavernStockTransactions(player);
    }

    /**
     * Resumes any reset journal entries for this player; a single invalid entry anywhere in the
     * journal stops the whole pass. The list is copied because executeAdministrativeReset removes
     * entries from it.
     */
    private static int recoverAdministrativeResetTransactions(class_3222 player) {
        ShopData data = load(player.method_5682());
        if (!data.hasValidAdministrativeResetJournal()) {
            RenrenixRpMod.LOGGER.error(
                    "Recovery boutique suspendu pour {} : journal administratif corrompu.",
                    player.method_7334().getName());
            return 0;
        }
        int recovered = 0;
        for (AdministrativeResetTransaction transaction : new ArrayList<>(data.resetTransactions)) {
            if (transaction != null && player.method_5845().equals(transaction.playerUuid)
                    && executeAdministrativeReset(player, data, transaction)
                    == ResetExecutionResult.COMPLETE) {
                recovered++;
            }
        }
        return recovered;
    }
    /**
     * Summary of the saved player file for one tavern transaction, built by
     * durableTavernClaimState: UNKNOWN when unreadable, DELIVERED when the "ts" claim marker is
     * present, ABSENT when no item carries the id, PENDING or COMPLETE when tagged items in that
     * state add up exactly to the payload, PARTIAL otherwise.
     */
    private enum DurableTavernClaimState {
        UNKNOWN,
        ABSENT,
        PENDING,
        COMPLETE,
        DELIVERED,
        PARTIAL
    }

    /** Replays every unfinished durable tavern-stock transaction of the player. */
    public static synchronized int recoverTavernStockTransactions(class_3222 player) {
        if (player == null) return 0;
        ShopData data = load(player.method_5682());
        int recovered = 0;
        boolean changed = false;
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction == null || transaction.terminal()
                || !player.method_5845().equals(transaction.actorUuid)) continue;
            // The raw lookup also finds offers that now fail valid(); only a missing offer takes
            // the separate path.
            TavernStockOffer offer = findTavernStockRaw(data, transaction.offerId);
            if (offer == null) {
                if (recoverMissingTavernOffer(player, transaction)) {
                    changed = true;
                    if (transaction.terminal()) recovered++;
                }
                continue;
            }
            Phase phase = transaction.phase();
            class_1799 payload = transaction.toStack();
            // An unreadable payload leaves the record untouched and non-terminal.
            if (payload.method_7960()) continue;

            // Deposit replay, driven by the seller's debit marker. PREPARED without a durable
            // marker means nothing left the seller, so the record completes and an offer still at
            // 0 is dropped. With the marker, the quantity is added if stockAfterRestock allows it,
            // for example 10 available plus 5 gives 15; if capacity would be exceeded, the record
            // moves to REFUNDING so the goods go back.
            if ("deposit".equals(transaction.kind)) {
                Boolean marker = PlayerShopManager.durableDebitMarker(player.method_5682(),
                    player.method_5667(), debitTag(transaction.id));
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
                            transaction.phase = Phase.REFUNDING.name();
                        }
                    } else {
                        continue;
                    }
                    changed = true;
                }
                // The record completes only once the saved file shows the debit marker gone;
                // otherwise it stays STOCK_RESERVED and is retried.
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
                    // A refunded deposit's goods go back to the seller through
                    // recoverMissingTavernOffer's delivery path, which inserts them and clears the
                    // debit marker before completing.
                    changed = true;
                    recovered++;
                }
                continue;
            }

            // Buys and withdrawals are judged from the saved inventory and claim marker; an
            // unreadable or inconsistent file holds this record back for now.
            DurableTavernClaimState claim = PlayerShopManager.durableTavernClaimState(
                player.method_5682(), player.method_5667(), transaction.id,
                transaction.offerId, payload);
            if (claim == DurableTavernClaimState.UNKNOWN
                || claim == DurableTavernClaimState.PARTIAL) continue;

            // Withdrawal replay. Stock was already taken off the offer when the record was
            // written, so only delivery remains: deliver tagged goods when nothing durable exists
            // and they fit, or else clear the in-memory traces; finalize pending items behind a
            // durable marker; complete once the file shows DELIVERED or COMPLETE.
            if ("withdraw".equals(transaction.kind)) {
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
                if (claim == DurableTavernClaimState.DELIVERED
                    && TavernStockClaim.presence(player, transaction.id, payload)
                        == TavernStockTransactionState.ClaimPresence.PENDING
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

            // Buy replay, first step. With neither marker nor tagged goods on disk, the buyer's
            // coins and goods were never saved, so the offer is reopened if stock remains and the
            // record closes; any durable trace means the buyer paid.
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
            // Stock is reserved for the paid buy. If the policy refuses because stock is short but
            // the goods already reached the buyer, stock is set to 0 and the sale goes on to pay
            // the seller; if the goods were not delivered, the buyer is refunded instead.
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
            // Pays the seller quantity × unitPrice × coin value once under the record id; 3 units
            // at 12 coins of a type worth 10 give 360.
            if (transaction.phase() == Phase.STOCK_RESERVED
                && creditBankOnce(player.method_5682(), transaction.sellerUuid(),
                    transaction.id, transaction.totalValue(), "tavern_stock_sale")) {
                transaction.phase = Phase.SELLER_CREDITED.name();
                changed = true;
            }
            // After payment, pending items are finalized behind a durable marker, and the record
            // closes when the file shows delivery.
            if (transaction.phase() == Phase.SELLER_CREDITED
                || transaction.phase() == Phase.CLAIMING) {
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
            // A refund is abandoned when the goods are provably with the buyer; the record goes
            // back to STOCK_RESERVED so the seller is paid on a later pass.
            if (transaction.phase() == Phase.REFUNDING
                && (claim == DurableTavernClaimState.DELIVERED
                    || claim == DurableTavernClaimState.COMPLETE)) {
                transaction.phase = Phase.STOCK_RESERVED.name();
                changed = true;
            }
            // Refund: pending tagged goods are first taken back from the buyer, and the coins
            // return to the buyer's bank only once the saved file shows no tagged goods.
            if (transaction.phase() == Phase.REFUNDING) {
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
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
        // On a failed save nothing is reported and cleanup is skipped, which keeps every marker
        // and receipt as evidence for the next pass.
        if (changed && !save(player.method_5682(), data)) return 0;
        cleanupDurableTavernStockReceipts(player, data);
        return recovered;
    }

    /** Finishes or reverses a transaction whose public offer disappeared. */
    private static boolean recoverMissingTavernOffer(class_3222 player,
                                                     TavernStockTransaction transaction) {
        // Payload and claim state are read as in the main loop; an undecodable payload or an
        // unreadable or inconsistent file returns false and changes nothing.
        class_1799 payload = transaction.toStack();
        if (payload.method_7960()) return false;
        Phase phase = transaction.phase();
        DurableTavernClaimState claim = PlayerShopManager.durableTavernClaimState(
            player.method_5682(), player.method_5667(), transaction.id,
            transaction.offerId, payload);
        if (claim == DurableTavernClaimState.UNKNOWN
            || claim == DurableTavernClaimState.PARTIAL) return false;
        if ("buy".equals(transaction.kind)) {
            // A buy may be refunded only while the goods are not provably with the buyer: after
            // the debit, during a refund, or when reserved with nothing on disk.
            boolean refundable = phase == Phase.BUYER_DEBITED
                || phase == Phase.REFUNDING
                || (phase == Phase.STOCK_RESERVED
                    && claim == DurableTavernClaimState.ABSENT);
            // Neither coins nor goods were saved for the buyer, so the record simply closes.
            if (phase == Phase.PREPARED && claim == DurableTavernClaimState.ABSENT) {
                transaction.phase = Phase.COMPLETE.name();
                return true;
            }
            // Goods on disk prove the buyer paid, so the record skips to STOCK_RESERVED; the offer
            // is gone, so there is no stock to deduct.
            if ((phase == Phase.PREPARED || phase == Phase.BUYER_DEBITED)
                && (claim == DurableTavernClaimState.PENDING
                    || claim == DurableTavernClaimState.COMPLETE
                    || claim == DurableTavernClaimState.DELIVERED)) {
                transaction.phase = Phase.STOCK_RESERVED.name();
                phase = transaction.phase();
            }
            // A delivered buy still pays the seller before completing; a failed credit returns
            // false and leaves the record for the next pass.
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
                return false;
            }
            // Undelivered refundable buys: pending goods are removed first, and the buyer is
            // refunded once the file shows them absent.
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
        // A deposit still PREPARED with no durable debit marker took nothing from the seller and
        // closes; an unreadable file makes it wait.
        if ("deposit".equals(transaction.kind) && phase == Phase.PREPARED) {
            Boolean marker = PlayerShopManager.durableDebitMarker(player.method_5682(),
                player.method_5667(), debitTag(transaction.id));
            if (Boolean.FALSE.equals(marker)) {
                transaction.phase = Phase.COMPLETE.name();
                return true;
            }
            if (marker == null) return false;
        }
        // Withdrawals, and deposits past the check above, whose offer vanished hand the goods back
        // to the actor as complete-tagged items behind a "ts" marker; a failed attempt is cleaned
        // up in memory and saved.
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
        // A deposit also needs its debit marker provably gone from the saved file before it may
        // close.
        if (claim == DurableTavernClaimState.COMPLETE
            || claim == DurableTavernClaimState.DELIVERED) {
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
        // Ids of this player's open tavern records; their "ts" markers must survive the sweep
        // below.
        Set<String> pendingTransactions = new HashSet<>();
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction != null && !transaction.terminal()
                && player.method_5845().equals(transaction.actorUuid)
                && PlayerShopManager.validUuid(transaction.id)) {
                pendingTransactions.add(transaction.id);
            }
        }
        // For each closed record of this player, pending items still tracked in memory are
        // finalized; once the file shows delivery, the receipt tags and the claim marker are
        // removed and the player is saved.
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction == null || transaction.phase() != Phase.COMPLETE
                || !player.method_5845().equals(transaction.actorUuid)) continue;
            class_1799 payload = transaction.toStack();
            DurableTavernClaimState claim = PlayerShopManager.durableTavernClaimState(
                player.method_5682(), player.method_5667(), transaction.id,
                transaction.offerId, payload);
            TavernStockTransactionState.ClaimPresence inMemory =
                TavernStockClaim.presence(player, transaction.id, payload);
            if ((claim == DurableTavernClaimState.PENDING
                    || claim == DurableTavernClaimState.DELIVERED)
                && inMemory == TavernStockTransactionState.ClaimPresence.PENDING
                && PlayerShopManager.ensureDurableTavernClaimMarker(
                    player, transaction.id)
                && TavernStockClaim.finalizePending(player, transaction.id, payload)) {
                savePlayerData(player);
                claim = PlayerShopManager.durableTavernClaimState(player.method_5682(),
                    player.method_5667(), transaction.id, transaction.offerId, payload);
            }
            if (claim != DurableTavernClaimState.COMPLETE
                && claim != DurableTavernClaimState.DELIVERED) continue;
            stripTavernStockReceipt(player, transaction.id);
            DurablePlayerDataProof.removeClaimMarker(player, "ts", transaction.id);
            savePlayerData(player);
            DurableTransactionPolicy.MarkerEvidence marker =
                DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                    DurablePlayerDataProof.claimMarker("ts", transaction.id));
            if (marker != DurableTransactionPolicy.MarkerEvidence.ABSENT) {
            }
        }
        // Any remaining "ts" marker whose suffix is a canonical UUID not among the open records is
        // dropped, including markers of records that are no longer retained.
        String markerPrefix = DurablePlayerDataProof.claimMarkerPrefix("ts");
        for (String commandTag : new ArrayList<>(player.method_5752())) {
            if (!commandTag.startsWith(markerPrefix)) continue;
            String transactionId = commandTag.substring(markerPrefix.length());
            if (PlayerShopManager.validUuid(transactionId)
                && !pendingTransactions.contains(transactionId)) {
                player.method_5738(commandTag);
            }
        }
        // The final save covers the marker sweep even when no record matched above.
        savePlayerData(player);
    }
    /**
     * Outcome of a stock operation. pending means the ledger record was kept so the counter can
     * finish it later. error carries no offer.
     *
     * As with BuyRequestResult, pending results carry success false.
     */
    public record TavernStockResult(boolean success, boolean pending, String message,
                                    TavernStockOffer offer) {
        /**
         * As with BuyRequestResult, only error drops the offer.
         */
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
     * Deposits tavern products into a tavern's finished-goods stock. The product is matched to an
     * active offer with the same key, or a new offer is added inactive at 0. A "deposit" record is
     * saved and the items are removed behind the debit marker; after the marker reads back, the
     * stock grows and the record reaches STOCK_RESERVED. The record completes only after the
     * marker is removed and the saved file confirms its removal.
     */
    public static synchronized TavernStockResult createOrRestockTavernStock(
        class_3222 seller, String tavernReference, class_1799 stack, int quantity, String coinType,
        int unitPrice, String title) {
        TavernManager.Tavern tavern = seller == null ? null : TavernManager.byReference(
            seller.method_5682(), tavernReference);
        // The seller must manage the tavern and stand within its service radius, the stack must be
        // a tavern product with metadata, and stack.method_7947() must reach quantity.
        if (seller == null || tavern == null || !TavernManager.canManage(seller, tavern, false)
            || !tavern.withinServiceRadius(seller) || stack == null || stack.method_7960()
            || !(stack.method_7909() instanceof TavernProductItem)
            || TavernProductItem.metadata(stack).isEmpty() || quantity < 1
            || stack.method_7947() < quantity) {
            return TavernStockResult.error("Produit, quantité ou taverne invalide.");
        }
        RpProfile profile = RpDataManager.get(seller);
        // Only the "tavernier" job, as returned by JobType.normalize, may deposit.
        if (!"tavernier".equals(JobType.normalize(profile.getJob()))) {
            return TavernStockResult.error("Seul un Tavernier gérant peut déposer ce stock.");
        }
        // The key and fingerprint are built from a one-unit copy, so deposits of any size share
        // one offer.
        class_1799 unit = stack.method_7972();
        unit.method_7939(1);
        String unitSnbt = encodeStack(unit);
        String fingerprint = TavernStockPolicy.fingerprint(unitSnbt);
        // The key bundles seller, player code, tavern, recipe, fingerprint, coin type and price;
        // an invalid key refuses the product, for example when encodeStack returned empty text.
        TavernStockPolicy.OfferKey key = new TavernStockPolicy.OfferKey(seller.method_5845(),
            profile.getPlayerCode(), tavern.reference, TavernProductItem.recipeId(unit), fingerprint,
            coinType, unitPrice);
        if (!key.valid()) {
            return TavernStockResult.error("Ce produit ne peut pas être inscrit dans le stock fini.");
        }
        ShopData data = load(seller.method_5682());
        // Only an active offer that canRestock accepts can be topped up; a sold-out offer is not
        // reused, so a new one is created.
        TavernStockOffer existing = data.tavernStock.stream().filter(TavernStockOffer::isActive)
            .filter(offer -> TavernStockPolicy.canRestock(offer.key(), key)).findFirst().orElse(null);
        if (existing == null && !data.canCreateTavernStock(seller.method_5845())) {
            return TavernStockResult.error("Limite de stocks finis actifs atteinte.");
        }
        if (!data.canCreateTavernTransaction()) {
            return TavernStockResult.error(
                "Le registre des stocks est momentanément indisponible. Réessayez plus tard.");
        }
        boolean createdOffer = existing == null;
        int current = existing == null ? 0 : existing.available;
        // -1 marks a refused restock, which is rejected before any record is written.
        int after = TavernStockPolicy.stockAfterRestock(current, quantity).orElse(-1);
        if (after < 0) return TavernStockResult.error("Capacité de stock atteinte.");
        String transactionId = UUID.randomUUID().toString();
        // A new offer joins the registry at 0 and inactive, so nobody sees it until the deposit is
        // confirmed; recovery removes it if the debit never persisted and the offer is still at 0.
        if (existing == null) {
            existing = TavernStockOffer.create(data.nextTavernStockId(), seller, profile,
                tavern.reference, unit, unitSnbt, fingerprint, coinType, unitPrice, title);
            existing.available = 0;
            existing.active = false;
            data.tavernStock.add(existing);
        }
        // The seller is both the actor and the beneficiary of a deposit.
        TavernStockTransaction transaction = TavernStockTransaction.create(transactionId, "deposit",
            existing.id, seller, seller, quantity, unitSnbt, coinType, unitPrice);
        data.tavernTransactions.add(transaction);
        if (!save(seller.method_5682(), data)) {
            data.tavernTransactions.remove(transaction);
            if (createdOffer) data.tavernStock.remove(existing);
            return TavernStockResult.error("Dépôt annulé : produit intact.");
        }
        PlayerSnapshot before = PlayerSnapshot.capture(seller);
        String marker = debitTag(transactionId);
        // The marker is added first so the same player save records it together with the removal;
        // removeExactItems takes from allowed slots only.
        if (seller.method_5780(marker) && removeExactItems(seller, unit, quantity)) {
            savePlayerData(seller);
            Boolean durableDebit = durableDebitMarker(seller.method_5682(), seller.method_5667(), marker);
            // Unreadable player file: the record stays PREPARED and recovery decides from the
            // marker.
            if (durableDebit == null) {
                return TavernStockResult.pending(existing,
                    "Le produit reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
            }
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
            // Stock grows only after the removal is proven durable.
            existing.available = after;
            existing.active = true;
            existing.updatedAt = Instant.now().toString();
            transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
            if (!save(seller.method_5682(), data)) {
                return TavernStockResult.pending(existing,
                    "Le produit reste en sûreté. Rouvrez le comptoir pour achever son inscription.");
            }
            // The marker is removed, and the saved file must show it gone before the record
            // completes; otherwise the result is pending and recovery's STOCK_RESERVED step
            // retries.
            seller.method_5738(marker);
            savePlayerData(seller);
            if (Boolean.FALSE.equals(durableDebitMarker(seller.method_5682(), seller.method_5667(), marker))) {
                transaction.phase = TavernStockTransactionState.Phase.COMPLETE.name();
                if (!save(seller.method_5682(), data)) {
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
        // Reached when the marker or the item removal failed: the player is restored and the
        // records are withdrawn.
        before.restore(seller);
        seller.method_5738(marker);
        savePlayerData(seller);
        data.tavernTransactions.remove(transaction);
        if (createdOffer) data.tavernStock.remove(existing);
        save(seller.method_5682(), data);
        return TavernStockResult.error("Le contenu de votre besace a changé : dépôt annulé.");
    }

    /**
     * The reference is trimmed and lowercased like TavernStockOffer.tavernRef, and a blank one
     * lists every tavern. Only offers that pass isActive, which decodes and validates each offer,
     * are returned, by ascending id.
     */
    public static List<TavernStockOffer> listTavernStock(MinecraftServer server, String tavernReference) {
        String reference = tavernReference == null ? "" : tavernReference.trim()
            .toLowerCase(Locale.ROOT);
        return load(server).tavernStock.stream().filter(TavernStockOffer::isActive)
            .filter(offer -> reference.isBlank() || reference.equals(offer.tavernRef))
            .sorted(Comparator.comparingInt(offer -> offer.id)).toList();
    }

    /**
     * Sells tavern stock to a buyer who holds an active session at the offer's tavern. The offer
     * is deactivated and a "buy" record saved. The goods are tagged, a "ts" marker is added, the
     * coins are taken and the goods inserted; then the player file is saved and the marker read
     * back. The phases then go BUYER_DEBITED, STOCK_RESERVED (stock deducted), SELLER_CREDITED
     * (seller's bank paid once) and COMPLETE, each behind a registry save, and recovery resumes
     * any step that stops.
     */
    public static synchronized TavernStockResult buyTavernStock(
        class_3222 buyer, int offerId, int quantity) {
        ShopData data = load(buyer.method_5682());
        TavernStockOffer offer = findTavernStock(data, offerId);
        if (offer == null) return TavernStockResult.error("Stock introuvable.");
        TavernManager.Tavern tavern = TavernManager.byReference(buyer.method_5682(), offer.tavernRef);
        if (tavern == null || !TavernRescueNpcManager.hasActiveSession(buyer, offer.tavernRef)) {
            return TavernStockResult.error("Ouvrez d'abord une session auprès de l'aubergiste de secours.");
        }
        RpDataManager.get(buyer);
        // The policy refuses invalid offers, self-purchase, bad quantities, short or empty stock,
        // and total-price overflow.
        TavernStockPolicy.PurchaseDecision decision = TavernStockPolicy.purchaseDecision(
            offer.valid(), buyer.method_5845().equals(offer.sellerUuid), offer.available, quantity,
            offer.unitPrice);
        if (decision != TavernStockPolicy.PurchaseDecision.ALLOWED) {
            return TavernStockResult.error(tavernPurchaseDecisionMessage(decision));
        }
        // orElseThrow would throw if totalCoins gave no value; the decision above has already
        // ruled on PRICE_OVERFLOW.
        int total = TavernStockPolicy.totalCoins(offer.unitPrice, quantity).orElseThrow();
        // toStack returns empty for a quantity outside 1..16 or an invalid offer, and that is
        // refused before any coin moves.
        class_1799 payload = offer.toStack(quantity);
        if (payload.method_7960() || !canInsertAll(buyer, payload)) {
            return TavernStockResult.error("Votre besace est pleine ou le produit est indisponible ; aucune monnaie n'a été prise.");
        }
        if (!data.canCreateTavernTransaction()) {
            return TavernStockResult.error(
                "Le registre des stocks est momentanément indisponible ; votre monnaie reste intacte.");
        }
        String transactionId = UUID.randomUUID().toString();
        UUID sellerId = offer.sellerUuid();
        // The seller is looked up among connected players only; sellerUuid is then copied from the
        // offer so an offline seller is still paid.
        class_3222 seller = sellerId == null ? null : buyer.method_5682().method_3760()
            .method_14602(sellerId);
        TavernStockTransaction transaction = TavernStockTransaction.create(transactionId, "buy",
            offer.id, buyer, seller, quantity, offer.itemUnitSnbt, offer.coinType, offer.unitPrice);
        transaction.sellerUuid = offer.sellerUuid;
        data.tavernTransactions.add(transaction);
        // The offer is deactivated for the duration, so listTavernStock hides it and restocks go
        // to a fresh offer.
        offer.active = false;
        if (!save(buyer.method_5682(), data)) {
            offer.active = offer.available > 0;
            data.tavernTransactions.remove(transaction);
            return TavernStockResult.error("Achat annulé : monnaie intacte.");
        }
        PlayerSnapshot before = PlayerSnapshot.capture(buyer);
        class_1799 tagged = payload.method_7972();
        // Four in-memory steps, in order. Any failure restores the snapshot, drops the marker and
        // saves; the purchase is undone only when the saved file proves that neither tagged goods
        // nor a marker remain, and otherwise the record is left for recovery.
        if (!TavernStockClaim.tagComplete(tagged, transactionId, offer.id)
            || !DurablePlayerDataProof.addClaimMarker(buyer, "ts", transactionId)
            || !MoneyManager.takeCoinsOrValue(buyer, offer.coinType, total) || !insertAll(buyer, tagged)) {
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
            return TavernStockResult.error("Achat annulé : votre monnaie ou le contenu de votre besace a changé.");
        }
        savePlayerData(buyer);
        DurableTransactionPolicy.MarkerEvidence durableClaimMarker =
            DurablePlayerDataProof.marker(buyer.method_5682(), buyer.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        if (durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return TavernStockResult.pending(offer,
                "Le produit reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        // The marker did not persist, so the buy is rolled back under the same proof requirement
        // as above.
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
        transaction.phase = TavernStockTransactionState.Phase.BUYER_DEBITED.name();
        if (!save(buyer.method_5682(), data)) {
            return TavernStockResult.pending(offer,
                "Le produit et votre monnaie restent en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        // Example: with 5 available, buying 2 leaves 3 and the offer active again; buying 5 leaves
        // 0 and the offer stays inactive.
        offer.available -= quantity;
        offer.active = offer.available > 0;
        offer.updatedAt = Instant.now().toString();
        transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
        // On failure memory returns to BUYER_DEBITED, matching the registry on disk.
        if (!save(buyer.method_5682(), data)) {
            offer.available += quantity;
            offer.active = true;
            transaction.phase = TavernStockTransactionState.Phase.BUYER_DEBITED.name();
            return TavernStockResult.pending(offer,
                "L'achat reste en sûreté. Rouvrez le comptoir pour terminer l'opération.");
        }
        // The long product avoids int overflow; the credit is keyed on the transaction id under
        // "tavern_stock_sale", the same key recovery uses.
        if (!creditBankOnce(buyer.method_5682(), sellerId, transactionId,
            (long) total * MoneyManager.valueFor(offer.coinType), "tavern_stock_sale")) {
            return TavernStockResult.pending(offer,
                "Le stock est réservé. Le versement au Tavernier est en cours.");
        }
        transaction.phase = TavernStockTransactionState.Phase.SELLER_CREDITED.name();
        if (!save(buyer.method_5682(), data)) {
            return TavernStockResult.pending(offer,
                "Versement effectué. Rouvrez le comptoir pour achever l'inscription.");
        }
        // Read again because the goods' marker must still be durable before the sale is closed.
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
        // Receipt tags and the marker go only after COMPLETE is saved.
        DurablePlayerDataProof.removeClaimMarker(buyer, "ts", transactionId);
        stripTavernStockReceipt(buyer, transactionId);
        savePlayerData(buyer);
        return TavernStockResult.success(offer, "Achat de stock fini effectué.");
    }

    /**
     * Returns unsold stock to its seller, who must manage the tavern and stand within its radius.
     * Stock is deducted as the "withdraw" record is written straight into STOCK_RESERVED, and then
     * complete-tagged goods are delivered behind a "ts" marker. The record closes once the marker
     * reads back from the saved file.
     */
    public static synchronized TavernStockResult withdrawTavernStock(
        class_3222 seller, int offerId, int quantity) {
        ShopData data = load(seller.method_5682());
        TavernStockOffer offer = findTavernStock(data, offerId);
        // The quantity must lie within 1..available; toStack further limits it to 16.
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
        transaction.phase = TavernStockTransactionState.Phase.STOCK_RESERVED.name();
        data.tavernTransactions.add(transaction);
        offer.available -= quantity;
        offer.active = offer.available > 0;
        // A failed save restores the stock and drops the record.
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
            // Delivery failed in memory: the tagged goods and the marker are removed, but the
            // record stays STOCK_RESERVED so recovery's withdrawal path delivers later.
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
        // The marker did not persist: the in-memory delivery is withdrawn, and recovery redelivers
        // from the STOCK_RESERVED record.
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
        // Re-read before closing; anything but PRESENT leaves the record for recovery.
        durableClaimMarker = DurablePlayerDataProof.marker(seller.method_5682(), seller.method_5667(),
            DurablePlayerDataProof.claimMarker("ts", transactionId));
        if (durableClaimMarker != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            return TavernStockResult.pending(offer,
                "Stock remis. Rouvrez le comptoir pour achever l'inscription.");
        }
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

	/**
	 * Identity used by resets so they can run for a player who is not connected, built from a uuid
	 * and a name used in logs.
	 */
	private record ResetIdentity(MinecraftServer server, UUID playerUuid, String playerName) {
	}

	/**
	 * value carries the offer's priceValue for a successful buy and 0 otherwise. This result has
	 * no pending flag, so unfinished purchases come back as errors whose message asks the player
	 * to reopen the market.
	 */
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

	/**
	 * Sells an offer to a buyer. The offer is held as "buying" with a BUY_OFFER record that
	 * freezes the market tax split. The buyer gets the debit marker, loses the coins, gets an "m"
	 * claim marker and the tagged item, and the player file is saved. Once both markers read back,
	 * the sale becomes MARKET_RESERVED, the seller is paid the net amount and the tax is applied,
	 * each once under the transaction id, and the offer becomes "sold".
	 */
	public static synchronized ShopResult buy(class_3222 buyer, int id) {
		ShopData data = load(buyer.method_5682());
		ShopOffer offer = find(data, id);
		if (offer == null) {
			return ShopResult.error("Offre introuvable.");
		}
		offer.normalize();
		if (!offer.active) {
			return ShopResult.error("Cette offre n'est plus disponible.");
		}
		RpProfile buyerProfile = RpDataManager.get(buyer);
		// Self-purchase is detected by player code.
		if (buyerProfile.getPlayerCode() == offer.sellerCode) {
			return ShopResult.error("Vous ne pouvez pas acheter votre propre offre.");
		}
		// An undecodable offer is retired and saved, and the buyer pays nothing.
		class_1799 stack = offer.toStack();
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
		offer.active = false;
		offer.transactionState = "buying";
		offer.currentTransactionId = transactionId;
		MarketTransaction transaction = MarketTransaction.createOffer(transactionId,
				MarketTransactionState.Type.BUY_OFFER, offer.id, buyer, offer.itemNbt, offer.priceCoinType,
				offer.priceCoins);
		// The tax is computed once and frozen into the record, so recovery pays the seller the
		// same net amount even if the tax rate changes; freezeMarketTax refuses a split whose
		// parts do not add up to the price.
		EconomyManager.MarketTaxResult tax = EconomyManager.previewMarketTax(buyer.method_5682(), value);
		if (!transaction.freezeMarketTax(tax)) {
			offer.active = true;
			offer.transactionState = "active";
			offer.currentTransactionId = "";
			return ShopResult.error("Achat annulé : le calcul des droits du marché est invalide.");
		}
		data.marketTransactions.add(transaction);
		if (!save(buyer.method_5682(), data)) {
			offer.active = true;
			offer.transactionState = "active";
			offer.currentTransactionId = "";
			data.marketTransactions.remove(transaction);
			return ShopResult.error("Achat annulé : votre monnaie est intacte.");
		}
		PlayerSnapshot beforeDebit = PlayerSnapshot.capture(buyer);
		String marker = debitTag(transactionId);
		class_1799 tagged = stack.method_7972();
		// The request key is "offer-" plus the id, for example "offer-12", so the claim tags name
		// the offer.
		tagClaim(tagged, transactionId, "offer-" + offer.id);
		// All four steps happen in memory, and the single savePlayerData call below writes them
		// together; the short-circuit stops at the first failure.
		if (buyer.method_5780(marker)
				&& MoneyManager.takeCoinsOrValue(buyer, offer.priceCoinType, offer.priceCoins)
				&& DurablePlayerDataProof.addClaimMarker(buyer, "m", transactionId) && insertAll(buyer, tagged)) {
			savePlayerData(buyer);
			Boolean durableDebit = durableDebitMarker(buyer.method_5682(), buyer.method_5667(), marker);
			DurableTransactionPolicy.MarkerEvidence durableClaimMarker = DurablePlayerDataProof.marker(
					buyer.method_5682(), buyer.method_5667(),
					DurablePlayerDataProof.claimMarker("m", transactionId));
			// Either proof is unreadable: the state stays as saved, and recovery settles it.
			if (durableDebit == null
					|| durableClaimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
				return ShopResult.error(
						"L'achat reste en sûreté. Rouvrez le marché pour terminer l'opération.");
			}
			// Debit or delivery is not durable: undo in memory, save, and reopen the offer only
			// when the saved file proves that no marker, debit tag or tagged item remains.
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
			// The reservation is saved before the seller is paid.
			transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
			if (!save(buyer.method_5682(), data)) {
				return ShopResult.error(
						"L'achat reste en sûreté. Rouvrez le marché pour terminer l'opération.");
			}
			UUID sellerUuid = offer.sellerUuid();
			// The seller receives the net value and the tax is applied separately; both are keyed
			// on the transaction id, so a retry doubles neither.
			if (sellerUuid == null || !creditBankOnce(buyer.method_5682(), sellerUuid, transactionId,
					tax.netValue(), "cristal_offer_sale")) {
				return ShopResult.error("L'achat est réservé. Le versement au vendeur est en cours.");
			}
			if (!applyMarketTaxOnceWithCompaction(buyer.method_5682(), transactionId, tax.taxValue(),
					"Boutique #" + offer.id, offer.title)) {
				return ShopResult.error("Le paiement des droits du marché est en cours.");
			}
			// The sold offer drops its item text and the record closes.
			offer.transactionState = "sold";
			offer.currentTransactionId = "";
			offer.itemNbt = "";
			transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
			if (!save(buyer.method_5682(), data)) {
				return ShopResult.error("Achat effectué. Rouvrez le marché pour achever son inscription.");
			}
			// The claim marker, item tags and debit marker are cleared only after the sale is
			// durable.
			DurablePlayerDataProof.removeClaimMarker(buyer, "m", transactionId);
			stripClaimReceipts(buyer, transactionId);
			buyer.method_5738(marker);
			savePlayerData(buyer);
			// Only a connected seller is notified; the tax line is added when a tax was taken.
			class_3222 seller = sellerUuid == null ? null
					: buyer.method_5682().method_3760().method_14602(sellerUuid);
			if (seller != null) {
				GameplayFeedback.send(seller, GameplayNotice.Kind.SALE,
						"Boutique : votre offre #" + offer.id + " a été vendue pour " + offer.priceText()
								+ ". Somme versée en banque.");
			}
			if (seller != null && tax.taxValue() > 0) {
				seller.method_7353(RpText.coin("Taxe de marché : "
						+ MoneyManager.describeValue(tax.taxValue()) + ". Versement net : "
						+ MoneyManager.describeValue(tax.netValue()) + "."), false);
			}
			return ShopResult.success(offer, value);
		}
		// Reached when any of the four steps failed; the same proof-gated rollback applies as
		// above.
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
		return ShopResult.error("Achat annulé : votre monnaie ou le contenu de votre besace a changé.");
	}

	/**
	 * Staff, or the seller matched by player code, may withdraw an active offer. The seller must
	 * be connected because the item goes back into their inventory. cancelOwn repeats the
	 * ownership check against the seller's own profile, and any refusal returns null.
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

	/**
	 * Withdraws the seller's active offer and returns the item. A CANCEL_OFFER record starts in
	 * CLAIMING and is saved, and the item is delivered tagged behind an "m" marker; once the
	 * marker reads back, the offer becomes "cancelled". A failure reopens the offer only when the
	 * saved file proves the delivery left nothing behind.
	 */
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
		// cancelledAt is set before the save and cleared again on every rollback.
		offer.active = false;
		offer.transactionState = "cancelling";
		offer.currentTransactionId = transactionId;
		offer.cancelledAt = Instant.now().toString();
		MarketTransaction transaction = MarketTransaction.createOffer(transactionId,
				MarketTransactionState.Type.CANCEL_OFFER, offer.id, seller, offer.itemNbt, offer.priceCoinType,
				offer.priceCoins);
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
		// The snapshot is taken before delivery so a failed insert can be undone.
		PlayerSnapshot beforeDelivery = PlayerSnapshot.capture(seller);
		if (DurablePlayerDataProof.addClaimMarker(seller, "m", transactionId) && insertAll(seller, taggedEvidence)) {
			savePlayerData(seller);
			DurableTransactionPolicy.MarkerEvidence durableClaimMarker = DurablePlayerDataProof.marker(
					seller.method_5682(), seller.method_5667(),
					DurablePlayerDataProof.claimMarker("m", transactionId));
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
			// The offer drops its item text once the item is back with the seller.
			offer.transactionState = "cancelled";
			offer.currentTransactionId = "";
			offer.itemNbt = "";
			transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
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
		// Delegates with the player's uuid and profile name.
		return resetPlayer(new ResetIdentity(player.method_5682(), player.method_5667(),
				player.method_7334().getName()), playerCode);
	}

	public static synchronized boolean resetPlayer(MinecraftServer server, UUID playerUuid, String playerName,
			int playerCode) {
		if (server == null || playerUuid == null) {
			return false;
		}
		// A blank or null name is replaced by the uuid text for logging.
		String name = playerName == null || playerName.isBlank() ? playerUuid.toString() : playerName;
		return resetPlayer(new ResetIdentity(server, playerUuid, name), playerCode);
	}

	/**
	 * Removes every registry reference to one player. The primary registry or its .bak must parse,
	 * and the reset journal must be valid. A journal entry left by an earlier reset is resumed
	 * instead of starting over. Otherwise each touched record must be settled; then a JSON copy is
	 * pruned, given a reset entry that carries the escrow refund, saved in one write and executed,
	 * and on failure the original registry is written back.
	 */
	private static boolean resetPlayer(ResetIdentity identity, int playerCode) {
		MinecraftServer server = identity.server();
		Path registryFile = getFile(server);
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
		// Matching is by uuid or positive player code; a resumed reset counts as done only if it
		// completes and leaves no reference.
		AdministrativeResetTransaction pendingReset = findAdministrativeReset(data, uuid, playerCode);
		if (pendingReset != null) {
			ResetExecutionResult recovered = executeAdministrativeReset(identity, data, pendingReset);
			return recovered == ResetExecutionResult.COMPLETE
					&& !hasSourceIdentityReferences(data, uuid, playerCode)
					&& findAdministrativeReset(data, uuid, playerCode) == null;
		}
		// The ids of removed offers, requests and tavern offers also catch journal records that
		// other players wrote about them.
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
			// The player's own offer may be removed only when it is idle (active with no open
			// record) or no longer occupies a slot; "preparing", "buying", "cancelling" or "hold"
			// refuse the reset.
			if (matchesResetIdentity(uuid, playerCode, offer.sellerUuid, offer.sellerCode)
					&& offer.occupiesActiveSlot() && !(offer.active
					&& "active".equals(offer.transactionState) && offer.currentTransactionId.isBlank()
					&& !hasPendingOfferTransaction(data, offer.id))) {
				logUnsafeResetOffer(identity, offer, "transaction non résolue");
				return false;
			}
			// Where the player is only the buyer, the offer must no longer occupy an active slot.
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
			// A request in flight, or in "preparing", "fulfilling", "claiming", "refunding" or
			// "hold", refuses the reset.
			if (!request.currentTransactionId.isBlank() || !stableForAdministrativeReset(request)) {
				logUnsafeAdministrativeReset(identity,
						"demande " + request.id + " dans l'état " + request.status);
				return false;
			}
			// Only active requests of the player as requester add escrow to refund; two of 300 and
			// 450 give 750, and an overflow refuses the reset.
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
		// Tavern offers are collected by seller, whatever stock they have left.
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
			// Any open journal record that touches the player or their records refuses the reset.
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
		// Nothing references the player, so the reset succeeds with no write.
		if (!affected) {
			return true;
		}

		// The live data stays unchanged and serves as the rollback copy.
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
				// Requests the player only fulfilled stay for their requester, with the provider
				// fields blanked.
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
		// The pruned copy must show no remaining reference by uuid or player code before it is
		// saved.
		if (hasSourceIdentityReferences(candidate, uuid, playerCode)) {
			logUnsafeAdministrativeReset(identity, "référence ancienne impossible à retirer");
			return false;
		}
		// create returns null for a negative value; a zero escrow is marked settled at once.
		AdministrativeResetTransaction reset = AdministrativeResetTransaction.create(identity.playerUuid(),
				playerCode, cancelledEscrowValue);
		if (reset == null) {
			logUnsafeAdministrativeReset(identity, "journal de restitution invalide");
			return false;
		}
		candidate.resetTransactions.add(reset);

		try {
			// The pruning and the journal entry reach disk in one save, so a crash afterwards
			// resumes the refund through the journal.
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
				// Writes the pre-reset registry back; the result of that write is not checked
				// here.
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

    /**
     * Empties every list of the registry, the reset journal included, with no refunds or item
     * returns. The registry must be readable and its journal valid first; a failed save or an
     * exception calls SafeJsonStorage.invalidate on the file.
     */
    public static synchronized boolean resetAllPlayers(MinecraftServer server) {
        if (server == null) return false;
        Path registryFile = getFile(server);
        if (!hasReadableResetRegistry(registryFile)) return false;
        try {
            ShopData current = load(server);
            if (!current.hasValidAdministrativeResetJournal()
                    || !isReadableShopDocument(registryFile)) return false;
            ShopData candidate = copyShopData(current);
            if (candidate == null) return false;
            candidate.offers.clear();
            candidate.buyRequests.clear();
            candidate.marketTransactions.clear();
            candidate.tavernStock.clear();
            candidate.tavernTransactions.clear();
            candidate.resetTransactions.clear();
            if (!save(server, candidate)) {
                SafeJsonStorage.invalidate(registryFile);
                return false;
            }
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
     * A missing registry counts as readable, since there is nothing to protect; otherwise the
     * primary file or its sibling "<name>.bak" must parse to a non-null ShopData.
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

    /**
     * Readable means a regular file whose JSON parses to a non-null ShopData; any read or parse
     * error gives false.
     */
    private static boolean isReadableShopDocument(Path file) {
        if (file == null || !Files.isRegularFile(file)) return false;
        try {
            return GSON.fromJson(Files.readString(file), ShopData.class) != null;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * A JSON round trip gives an independent copy; normalize then runs and its change flag is
     * discarded, and transient flags are not carried over. Returns null on failure.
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
     * Matches on the uuid, or on equal player codes when the code is positive; code 0 never
     * matches by code, while code 42 matches any record stored with 42 whatever its uuid.
     */
    private static boolean matchesResetIdentity(String playerUuid, int playerCode, String storedUuid, int storedCode) {
        return playerUuid.equals(storedUuid) || (playerCode > 0 && playerCode == storedCode);
    }

    /**
     * Both the seller and the buyer side of an offer count.
     */
    private static boolean referencesResetIdentity(
        ShopOffer offer, String playerUuid, int playerCode) {
        return matchesResetIdentity(playerUuid, playerCode, offer.sellerUuid, offer.sellerCode)
                || matchesResetIdentity(playerUuid, playerCode, offer.buyerUuid, offer.buyerCode);
    }

    /**
     * Only settled statuses are stable: active, fulfilled, claimed or cancelled.
     */
    private static boolean stableForAdministrativeReset(PurchaseRequest request) {
        return request != null && (request.isActive() || request.isFulfilled()
                || request.isClaimed() || request.isCancelled());
    }

    /**
     * A record touches the reset through its actor, an affected offer id, or an affected canonical
     * request id.
     */
    private static boolean referencesAdministrativeReset(
            MarketTransaction transaction, String playerUuid, int playerCode,
            Set<Integer> offerIds, Set<String> requestIds) {
        return transaction != null && (matchesResetIdentity(playerUuid, playerCode, transaction.actorUuid, transaction.actorCode)
                || (transaction.offerId > 0 && offerIds.contains(transaction.offerId))
                || (validUuid(transaction.requestId)
                && requestIds.contains(transaction.requestId)));
    }

    /**
     * Tavern records are matched by uuid only, as actor or seller, or through an affected offer
     * id.
     */
    private static boolean referencesAdministrativeReset(
            TavernStockTransaction transaction, String playerUuid, Set<Integer> offerIds) {
        return transaction != null && (playerUuid.equals(transaction.actorUuid)
            || playerUuid.equals(transaction.sellerUuid)
            || (transaction.offerId > 0 && offerIds.contains(transaction.offerId)));
    }

    /**
     * Final check used before and after a reset; market records count only through their actor
     * here.
     */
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
     * True while any open record names this offer.
     */
    private static boolean hasPendingOfferTransaction(ShopData data, int offerId) {
        return data.marketTransactions.stream()
                .filter(Objects::nonNull)
                .anyMatch(transaction -> transaction.offerId == offerId
                        && !transaction.terminal());
    }

    /**
     * Returns the first journal entry that matches the player, or null when the journal is absent.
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
        // A missing player leaves the entry pending.
        if (player == null) return ResetExecutionResult.PENDING;
        return executeAdministrativeReset(new ResetIdentity(player.method_5682(),
            player.method_5667(), player.method_7334().getName()), data, transaction);
    }

    /**
     * Settles one reset entry: pays back the escrow once under the entry id, saves the entry as
     * "settled", then removes it and saves again. Because of the first save, a crash between the
     * two saves still shows the credit as done, so a replay skips it. Entries for another uuid, or
     * invalid ones, stay PENDING.
     */
    private static ResetExecutionResult executeAdministrativeReset(
        ResetIdentity identity, ShopData data, AdministrativeResetTransaction transaction) {
        if (identity == null || data == null || transaction == null
                || !identity.playerUuid().toString().equals(transaction.playerUuid)
            || !transaction.valid()) return ResetExecutionResult.PENDING;

        MinecraftServer server = identity.server();
        try {
            if (!transaction.escrowSettled && !creditBankOnce(server, identity.playerUuid(), transaction.id,
                    transaction.cancelledEscrowValue, "cristal_request_refund")) {
                return ResetExecutionResult.PENDING;
            }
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
     * Writes the given registry back; an exception is logged and reported as false.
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

    /**
     * The seller code is zero-padded to four digits, so 7 shows as "(0007)"; the last part reports
     * the active flag only.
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
     * Only canonical UUIDs are looked up; the match is normalized in place, which can turn it to
     * "hold".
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

    /**
     * Returns the offer only when valid(), which decodes its item.
     */
    private static TavernStockOffer findTavernStock(ShopData data, int id) {
        TavernStockOffer offer = findTavernStockRaw(data, id);
        return offer != null && offer.valid() ? offer : null;
    }

    /**
     * Normalizes the match in place, which clamps its stock and clears active at 0.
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
     * Replays one offer record for its actor and returns true when the record or the offer
     * changed. A missing offer sends the record to HOLD. CREATE_OFFER decides from the seller's
     * debit marker; CANCEL_OFFER and BUY_OFFER decide from the "m" claim marker on disk and the
     * tagged items in memory.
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
            Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(), debitTag(transaction.id));
            // No durable debit: the item never left the seller, so the offer is dropped.
            if (phase == MarketTransactionState.Phase.PREPARED && Boolean.FALSE.equals(marker)) {
                data.offers.remove(offer);
                transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                return true;
            }
            // Durable debit: the offer goes live and the marker is dropped; an unreadable file
            // leaves everything unchanged.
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

        // For the next two types, tagged items in the live inventory complement the marker in the
        // saved file.
        class_1799 payload = transaction.toStack();
        ClaimPresence presence = claimPresence(player, transaction.id, payload);
        if (type == MarketTransactionState.Type.CANCEL_OFFER) {
            DurableTransactionPolicy.MarkerEvidence claimMarker = DurablePlayerDataProof.marker(
                    player.method_5682(), player.method_5667(), DurablePlayerDataProof.claimMarker("m", transaction.id));
            if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) return false;
            // No marker and no items: the item is delivered again if it fits, and a failed attempt
            // is rolled back to the snapshot.
            if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT && presence == ClaimPresence.NONE && canInsertAll(player, payload)) {
                PlayerSnapshot beforeDelivery = PlayerSnapshot.capture(player);
                class_1799 tagged = payload.method_7972();
                tagClaim(tagged, transaction.id, "offer-" + offer.id);
                if (DurablePlayerDataProof.addClaimMarker(player, "m", transaction.id) && insertAll(player, tagged)) {
                    savePlayerData(player);
                    presence = claimPresence(player, transaction.id, payload);
                    claimMarker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), DurablePlayerDataProof.claimMarker("m", transaction.id));
                } else {
                    beforeDelivery.restore(player);
                    DurablePlayerDataProof.removeClaimMarker(player, "m", transaction.id);
                    savePlayerData(player);
                }
            }
            // Durable marker: the item reached the seller, so the offer is cancelled.
            if (claimMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
                offer.active = false;
                offer.transactionState = "cancelled";
                offer.currentTransactionId = "";
                offer.itemNbt = "";
                transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
                return true;
            }
            // Inconsistent tagged items send the record to HOLD rather than guessing.
            if (presence == ClaimPresence.PARTIAL) {
                transaction.phase = MarketTransactionState.Phase.HOLD.name();
                return true;
            }
            return false;
        }

        Boolean marker = durableDebitMarker(player.method_5682(), player.method_5667(), debitTag(transaction.id));
        DurableTransactionPolicy.MarkerEvidence claimMarker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(), DurablePlayerDataProof.claimMarker("m", transaction.id));
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) return false;
        // A marker in memory but not yet on disk means a save is still outstanding, so this pass
        // waits.
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT && hasInMemoryClaimMarker(player, "m", transaction.id)) {
            return false;
        }
        // A complete set of pending items in memory with no marker on disk: the marker is
        // persisted first and then treated as present.
        if (claimMarker == DurableTransactionPolicy.MarkerEvidence.ABSENT && presence == ClaimPresence.PENDING) {
            if (!ensureDurableMarketClaimMarker(player, transaction.id)) return false;
            claimMarker = DurableTransactionPolicy.MarkerEvidence.PRESENT;
        }
        boolean delivered = claimMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT;
        // Nothing durable happened: no debit, no delivery, no items, so the offer reopens.
        if (phase == MarketTransactionState.Phase.PREPARED && Boolean.FALSE.equals(marker)
                && !delivered && presence == ClaimPresence.NONE) {
            offer.active = true;
            offer.transactionState = "active";
            offer.currentTransactionId = "";
            transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
            return true;
        }
        // Unreadable debit marker: wait.
        if (marker == null) return false;
        if (!delivered && presence == ClaimPresence.PARTIAL) {
            transaction.phase = MarketTransactionState.Phase.HOLD.name();
            return true;
        }
        if (!delivered) return false;
        UUID sellerUuid = offer.sellerUuid();
        // The frozen tax split is reused; records without one get a fresh preview, and an invalid
        // snapshot sends the record to HOLD.
        EconomyManager.MarketTaxResult tax = transaction.marketTax(player.method_5682());
        if (tax == null) {
            transaction.phase = MarketTransactionState.Phase.HOLD.name();
            return true;
        }
        // The seller payment and the tax are each keyed on the record id; until both succeed, the
        // record sits in MARKET_RESERVED and is retried.
        if (sellerUuid != null
                && creditBankOnce(player.method_5682(), sellerUuid, transaction.id, tax.netValue(), "cristal_offer_sale")
                && applyMarketTaxOnceWithCompaction(player.method_5682(), transaction.id, tax.taxValue(), "Boutique #" + offer.id, offer.title)) {
            offer.active = false;
            offer.transactionState = "sold";
            offer.currentTransactionId = "";
            offer.itemNbt = "";
            transaction.phase = MarketTransactionState.Phase.COMPLETE.name();
            // The debit tag is removed in memory only; the caller saves the player after the
            // registry.
            player.method_5738(debitTag(transaction.id));
            return true;
        }
        transaction.phase = MarketTransactionState.Phase.MARKET_RESERVED.name();
        return true;
    }

    /**
     * Unknown rejections fall back to a generic message.
     */
    private static String requestAdmissionMessage(MarketRequestPolicy.Rejection rejection) {
        return switch (rejection) {
            case INVALID_QUANTITY -> "Quantité invalide (1 à 64).";
            case INVALID_PRICE -> "Prix total invalide.";
            case ITEM_TOO_LARGE -> "Cet objet ne peut pas être inscrit dans les registres du marché.";
            case INVALID_PROFESSION, INVALID_PURPOSE -> "Cette demande ne correspond à aucun service du marché.";
            default -> "Objet demandé invalide.";
        };
    }

    private static String tavernPurchaseDecisionMessage(TavernStockPolicy.PurchaseDecision decision) {
        // No default branch, so the compiler requires a case for every PurchaseDecision constant.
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

    /**
     * Maps fulfilment refusals to player messages; any other rejection reads as unavailable.
     */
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
     * Stacks without item data pass; only the three market keys are checked.
     */
    private static boolean containsReservedMarketTag(class_1799 stack) {
        if (stack == null || !stack.method_7985()) return false;
        class_2487 nbt = stack.method_7969();
        return nbt.method_10545("RenrenixMarketTransaction")
                || nbt.method_10545("RenrenixMarketClaimState")
                || nbt.method_10545("RenrenixMarketRequest");
    }

    /**
     * Empty input, or text over the size limit, gives empty text, which callers treat as unusable.
     */
    private static String encodeStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        String snbt = stack.method_7953(new class_2487()).method_10714();
        return isItemNbtWithinLimit(snbt) ? snbt : "";
    }

    /**
     * Blank, oversized or unparsable text yields the empty stack.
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
     * Claim keys are stripped and the count set to amount before fingerprinting, so a fresh item
     * and a tagged receipt of the same goods give the same value.
     */
    private static String fingerprintFor(class_1799 stack, int amount) {
        if (stack == null || stack.method_7960()) return "";
        class_1799 exact = stack.method_7972();
        stripClaimTag(exact);
        exact.method_7939(amount);
        return MarketRequestPolicy.fingerprint(encodeStack(exact));
    }

    /**
     * Sums the counts of allowed slots whose item matches, ignoring count and claim keys.
     */
    private static int countExactItems(class_3222 player, class_1799 expected) {
        int found = 0;
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            class_1799 candidate = player.method_31548().field_7547.get(slot);
            if (samePayload(candidate, expected)) found += candidate.method_7947();
        }
        return found;
    }

    /**
     * Fails before touching anything when short, then takes from the lowest slots first: needing
     * 10, with 6 in one slot and 8 in a later one, it takes 6 and then 4.
     */
    private static boolean removeExactItems(class_3222 player, class_1799 expected, int amount) {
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

    /**
     * If the first try fails, the beneficiary's bank receipts are cut down to the ids still
     * replayable in the registry and its .bak, plus this id, and the deposit is tried once more.
     * An unreadable backup stops the retry.
     */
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
     * Deposits only when no receipt exists for this id and channel, and succeeds only when the
     * profile was saved and now holds the receipt, so a repeat call returns true without paying
     * again. The array carries the flag out of the lambda.
     */
    private static boolean tryCreditBankOnce(
            MinecraftServer server, UUID beneficiary, String transactionId,
            long value, String channel) {
        boolean[] durableReceipt = {false};
        boolean saved = RpDataManager.updateProfile(server, beneficiary, profile -> {
            if (!profile.hasBankReceipt(transactionId, channel)) {
                profile.depositBankOnce(transactionId, value, channel);
            }
            durableReceipt[0] = profile.hasBankReceipt(transactionId, channel);
        });
        return saved && durableReceipt[0];
    }

    /**
     * readable false means the backup could not be judged, so no compaction may run; the factory
     * copies both sets into mutable HashSets because callers add to them.
     */
    private record ReplayableReceiptIds(
            boolean readable,
            Set<String> bankTransactionIds,
            Set<String> marketTaxTransactionIds) {
        private static ReplayableReceiptIds readable(
                Set<String> bankTransactionIds,
                Set<String> marketTaxTransactionIds) {
            return new ReplayableReceiptIds(
                    true,
                    new HashSet<>(bankTransactionIds),
                    new HashSet<>(marketTaxTransactionIds));
        }

        private static ReplayableReceiptIds unreadable() {
            return new ReplayableReceiptIds(false, Set.of(), Set.of());
        }
    }

    /**
     * Same retry pattern for the market tax: tax receipts are compacted to the replayable
     * BUY_OFFER ids plus this one, then the tax is applied again.
     */
    private static boolean applyMarketTaxOnceWithCompaction(net.minecraft.server.MinecraftServer server, String transactionId,
            int fixedTaxValue, String actor, String details) {
        if (EconomyManager.applyFixedMarketTaxOnce(server, transactionId, fixedTaxValue, actor, details)) {
            return true;
        }
        ReplayableReceiptIds replayWindow = replayableReceiptIds(server, load(server), null);
        if (!replayWindow.readable()) {
            return false;
        }
        Set<String> replayable = replayWindow.marketTaxTransactionIds();
        if (validUuid(transactionId)) {
            replayable.add(transactionId);
        }
        return EconomyManager.retainMarketTaxReceipts(server, replayable)
                && EconomyManager.applyFixedMarketTaxOnce(server, transactionId, fixedTaxValue, actor, details);
    }

    /**
     * Before replay, the player's bank receipts and the market tax receipts are trimmed to the ids
     * of still-open records in the registry and its backup; failure of either step stops recovery.
     */
    private static boolean compactReplayReceipts(MinecraftServer server, UUID beneficiary, ShopData data) {
        if (server == null || beneficiary == null || data == null) {
            return false;
        }
        ReplayableReceiptIds replayWindow = replayableReceiptIds(server, data, beneficiary);
        if (!replayWindow.readable()) {
            return false;
        }
        java.util.Set<String> bankReceipts = replayWindow.bankTransactionIds();
        return RpDataManager.updateProfile(server, beneficiary, profile -> profile.retainBankReceipts(bankReceipts))
                && EconomyManager.retainMarketTaxReceipts(server, replayWindow.marketTaxTransactionIds());
    }

    /**
     * Collects live ids from the primary data and, when present, from the .bak registry. A missing
     * backup, or one that fails JSON parsing or parses to null, adds nothing; an existence check
     * that cannot decide, a non-regular file, or any other read error makes the result unreadable.
     */
    private static ReplayableReceiptIds replayableReceiptIds(MinecraftServer server, ShopData primary, UUID beneficiary) {
        if (server == null || primary == null) {
            return ReplayableReceiptIds.unreadable();
        }
        Set<String> bankTransactionIds = beneficiary == null ? new HashSet<>()
                : liveReplayableTransactionIds(primary, beneficiary);
        Set<String> marketTaxTransactionIds = liveReplayableMarketTaxTransactionIds(primary);
        Path file = getFile(server);
        Path backup = file.resolveSibling(file.getFileName() + ".bak");
        // notExists and exists can both be false when existence cannot be determined, which is
        // treated as unreadable.
        if (Files.notExists(backup)) {
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        }
        if (!Files.exists(backup)) {
            return ReplayableReceiptIds.unreadable();
        }
        if (!Files.isRegularFile(backup)) {
            return ReplayableReceiptIds.unreadable();
        }
        ShopData backupData;
        try {
            backupData = GSON.fromJson(Files.readString(backup), ShopData.class);
        } catch (JsonParseException exception) {
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Compaction des reçus suspendue : backup boutique ambigu {}.", backup, exception);
            return ReplayableReceiptIds.unreadable();
        }
        if (backupData == null) {
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        }
        try {
            backupData.normalize();
            if (beneficiary != null) {
                bankTransactionIds.addAll(liveReplayableTransactionIds(backupData, beneficiary));
            }
            marketTaxTransactionIds.addAll(liveReplayableMarketTaxTransactionIds(backupData));
            return ReplayableReceiptIds.readable(bankTransactionIds, marketTaxTransactionIds);
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Compaction des reçus suspendue : backup boutique illisible {}.", backup, exception);
            return ReplayableReceiptIds.unreadable();
        }
    }

    /**
     * Ids of open records that may still credit this beneficiary: market records where they are
     * the actor, the offer's seller, or the request's requester or provider; tavern records where
     * they are actor or seller; and their reset entries. find and findRequest normalize entries in
     * the given data.
     */
    static Set<String> liveReplayableTransactionIds(ShopData data, UUID beneficiary) {
        Set<String> result = new HashSet<>();
        if (data == null || beneficiary == null) {
            return result;
        }
        String uuid = beneficiary.toString();
        for (MarketTransaction transaction : data.marketTransactions) {
            if (transaction == null || transaction.terminal() || !validUuid(transaction.id)) {
                continue;
            }
            boolean relevant = uuid.equals(transaction.actorUuid);
            ShopOffer offer = transaction.offerId > 0 ? find(data, transaction.offerId) : null;
            relevant |= offer != null && uuid.equals(offer.sellerUuid);
            PurchaseRequest request = validUuid(transaction.requestId) ? findRequest(data, transaction.requestId) : null;
            relevant |= request != null && (uuid.equals(request.requesterUuid) || uuid.equals(request.providerUuid));
            if (relevant) {
                result.add(transaction.id);
            }
        }
        for (TavernStockTransaction transaction : data.tavernTransactions) {
            if (transaction == null || transaction.terminal() || !validUuid(transaction.id)) {
                continue;
            }
            if (uuid.equals(transaction.actorUuid) || uuid.equals(transaction.sellerUuid)) {
                result.add(transaction.id);
            }
        }
        if (data.resetTransactions != null) {
            for (AdministrativeResetTransaction reset : data.resetTransactions) {
                if (reset != null && uuid.equals(reset.playerUuid) && validUuid(reset.id)) {
                    result.add(reset.id);
                }
            }
        }
        return result;
    }

    /**
     * Only open BUY_OFFER records can still apply a market tax.
     */
    static Set<String> liveReplayableMarketTaxTransactionIds(ShopData data) {
        Set<String> result = new HashSet<>();
        if (data == null) {
            return result;
        }
        for (MarketTransaction transaction : data.marketTransactions) {
            if (transaction == null || transaction.terminal() || !validUuid(transaction.id)) {
                continue;
            }
            if (transaction.type() == MarketTransactionState.Type.BUY_OFFER) {
                result.add(transaction.id);
            }
        }
        return result;
    }

    /**
     * Syncs the limited inventory before saving, so the file later read by the durable checks
     * holds the same slots as memory.
     */
    private static void savePlayerData(class_3222 player) {
        LimitedInventoryManager.sync(player);
        ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
    }

    /**
     * Three-state proof from the saved player file: true if the "Tags" list holds the marker,
     * false if it does not or the arguments are invalid, null when the file is missing or cannot
     * be read.
     */
    private static Boolean durableDebitMarker(net.minecraft.server.MinecraftServer server, UUID playerId, String marker) {
        if (server == null || playerId == null || marker == null || marker.isBlank()) {
            return false;
        }
        // The file is <uuid>.dat under the directory resolved from class_5218.field_24182; every
        // durable check here reads that same file.
        java.nio.file.Path file = server.method_27050(net.minecraft.class_5218.field_24182).resolve(playerId + ".dat");
        if (!java.nio.file.Files.isRegularFile(file)) {
            return null;
        }
        try {
            net.minecraft.class_2487 playerNbt = net.minecraft.class_2507.method_30613(file.toFile());
            net.minecraft.class_2499 tags = playerNbt.method_10554("Tags", 8);
            for (int index = 0; index < tags.size(); index++) {
                if (marker.equals(tags.method_10608(index))) {
                    return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Counts saved items tagged with the transaction id under the market or tavern key; any tagged
     * item with a different payload gives false, and the total must equal the expected count.
     */
    private static Boolean durableClaimReceipt(net.minecraft.server.MinecraftServer server, UUID playerId, String transactionId,
            class_1799 expected, boolean tavernClaim) {
        if (server == null || playerId == null || !validUuid(transactionId) || expected == null || expected.method_7960()) {
            return false;
        }
        java.nio.file.Path file = server.method_27050(net.minecraft.class_5218.field_24182).resolve(playerId + ".dat");
        if (!java.nio.file.Files.isRegularFile(file)) {
            return null;
        }
        try {
            net.minecraft.class_2487 playerNbt = net.minecraft.class_2507.method_30613(file.toFile());
            net.minecraft.class_2499 inventory = playerNbt.method_10554("Inventory", 10);
            int found = 0;
            for (int index = 0; index < inventory.size(); index++) {
                class_1799 candidate = class_1799.method_7915(inventory.method_10602(index));
                if (candidate.method_7960() || !candidate.method_7985()) {
                    continue;
                }
                String key = tavernClaim ? "RenrenixTavernStockTransaction" : "RenrenixMarketTransaction";
                if (!transactionId.equals(candidate.method_7969().method_10558(key))) {
                    continue;
                }
                if (tavernClaim ? !sameTavernPayload(candidate, expected) : !samePayload(candidate, expected)) {
                    return false;
                }
                found += candidate.method_7947();
            }
            return found == expected.method_7947();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * The marker text comes from DurablePlayerDataProof.claimMarker; a blank one never matches.
     */
    private static boolean hasInMemoryClaimMarker(class_3222 player, String scope, String transactionId) {
        String marker = DurablePlayerDataProof.claimMarker(scope, transactionId);
        return player != null && !marker.isBlank() && player.method_5752().contains(marker);
    }

    /**
     * Makes the "ts" claim marker durable: adds it if missing, saves, and returns true only when
     * the saved file shows it.
     */
    private static boolean ensureDurableTavernClaimMarker(class_3222 player, String transactionId) {
        if (hasInMemoryClaimMarker(player, "ts", transactionId)) {
            savePlayerData(player);
            return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                    DurablePlayerDataProof.claimMarker("ts", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
        }
        if (!DurablePlayerDataProof.addClaimMarker(player, "ts", transactionId)) {
            return false;
        }
        savePlayerData(player);
        return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
    }

    /**
     * Same for the "m" scope.
     */
    private static boolean ensureDurableMarketClaimMarker(class_3222 player, String transactionId) {
        if (hasInMemoryClaimMarker(player, "m", transactionId)) {
            savePlayerData(player);
            return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                    DurablePlayerDataProof.claimMarker("m", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
        }
        if (!DurablePlayerDataProof.addClaimMarker(player, "m", transactionId)) {
            return false;
        }
        savePlayerData(player);
        return DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("m", transactionId)) == DurableTransactionPolicy.MarkerEvidence.PRESENT;
    }

    /**
     * A rollback counts as proven only when the saved file shows no item tagged for the
     * transaction and no claim marker; unreadable evidence is not proof.
     */
    private static boolean durableMarketRollbackProven(class_3222 player, String transactionId, class_1799 taggedPayload) {
        DurableTransactionPolicy.ClaimEvidence payload = DurablePlayerDataProof.claim(player.method_5682(), player.method_5667(),
                "RenrenixMarketTransaction", transactionId, List.of(taggedPayload));
        DurableTransactionPolicy.MarkerEvidence marker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("m", transactionId));
        return payload == DurableTransactionPolicy.ClaimEvidence.NONE
                && marker == DurableTransactionPolicy.MarkerEvidence.ABSENT;
    }

    /**
     * A buy also needs the debit tag proven absent.
     */
    private static boolean durableBuyRollbackProven(class_3222 player, String transactionId, class_1799 taggedPayload) {
        return durableMarketRollbackProven(player, transactionId, taggedPayload)
                && Boolean.FALSE.equals(durableDebitMarker(player.method_5682(), player.method_5667(), debitTag(transactionId)));
    }

    /**
     * Tavern rollback proof: no tagged item and no "ts" marker in the saved file.
     */
    private static boolean durableTavernRollbackProven(class_3222 player, String transactionId, int offerId,
            class_1799 taggedPayload) {
        if (player == null || taggedPayload == null || taggedPayload.method_7960()) {
            return false;
        }
        Boolean payloadAbsent = durableTavernClaimEvidence(player.method_5682(), player.method_5667(),
                transactionId, offerId, taggedPayload, TavernClaimExpectation.ABSENT);
        DurableTransactionPolicy.MarkerEvidence marker = DurablePlayerDataProof.marker(player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        return Boolean.TRUE.equals(payloadAbsent)
                && marker == DurableTransactionPolicy.MarkerEvidence.ABSENT;
    }

    /**
     * Reads the saved inventory for items tagged with this tavern transaction. With ABSENT, the
     * first tagged item gives false and finding none gives true. With PENDING or COMPLETE, every
     * tagged item must carry the offer id, the expected state text and the same payload, and the
     * counts must add up exactly: expecting 4, tagged stacks of 3 and 1 give true, 3 alone gives
     * false, and 5 fails as soon as the total passes 4. Invalid arguments give false; a missing or
     * unreadable file gives null.
     */
    private static Boolean durableTavernClaimEvidence(net.minecraft.server.MinecraftServer server, UUID playerId,
            String transactionId, int offerId, class_1799 expected, TavernClaimExpectation expectation) {
        if (server == null || playerId == null || !validUuid(transactionId) || offerId <= 0
                || expected == null || expected.method_7960() || expectation == null) {
            return false;
        }
        java.nio.file.Path file = server.method_27050(net.minecraft.class_5218.field_24182).resolve(playerId + ".dat");
        if (!java.nio.file.Files.isRegularFile(file)) {
            return null;
        }
        try {
            net.minecraft.class_2487 playerNbt = net.minecraft.class_2507.method_30613(file.toFile());
            net.minecraft.class_2499 inventory = playerNbt.method_10554("Inventory", 10);
            int found = 0;
            for (int index = 0; index < inventory.size(); index++) {
                class_1799 candidate = class_1799.method_7915(inventory.method_10602(index));
                if (candidate.method_7960() || !candidate.method_7985()
                        || !transactionId.equals(candidate.method_7969().method_10558(
                        "RenrenixTavernStockTransaction"))) {
                    continue;
                }
                if (expectation == TavernClaimExpectation.ABSENT) {
                    return false;
                }
                if (candidate.method_7969().method_10550("RenrenixTavernStockOffer") != offerId
                        || !expectation.serializedState.equals(candidate.method_7969().method_10558(
                        "RenrenixTavernStockClaimState"))
                        || !sameTavernPayload(candidate, expected)) {
                    return false;
                }
                found += candidate.method_7947();
                if (found > expected.method_7947()) {
                    return false;
                }
            }
            return expectation == TavernClaimExpectation.ABSENT || found == expected.method_7947();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Checks in order, each reading the file again: marker (DELIVERED), no tagged items (ABSENT),
     * exact pending set (PENDING), exact complete set (COMPLETE); anything else is PARTIAL, and
     * any unreadable read gives UNKNOWN.
     */
    private static DurableTavernClaimState durableTavernClaimState(net.minecraft.server.MinecraftServer server,
            UUID playerId, String transactionId, int offerId, class_1799 expected) {
        DurableTransactionPolicy.MarkerEvidence deliveryMarker = DurablePlayerDataProof.marker(server, playerId,
                DurablePlayerDataProof.claimMarker("ts", transactionId));
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.UNREADABLE) {
            return DurableTavernClaimState.UNKNOWN;
        }
        if (deliveryMarker == DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            return DurableTavernClaimState.DELIVERED;
        }
        Boolean absent = durableTavernClaimEvidence(server, playerId, transactionId, offerId, expected,
                TavernClaimExpectation.ABSENT);
        if (absent == null) {
            return DurableTavernClaimState.UNKNOWN;
        }
        if (absent) {
            return DurableTavernClaimState.ABSENT;
        }
        Boolean pending = durableTavernClaimEvidence(server, playerId, transactionId, offerId, expected,
                TavernClaimExpectation.PENDING);
        if (pending == null) {
            return DurableTavernClaimState.UNKNOWN;
        }
        if (pending) {
            return DurableTavernClaimState.PENDING;
        }
        Boolean complete = durableTavernClaimEvidence(server, playerId, transactionId, offerId, expected,
                TavernClaimExpectation.COMPLETE);
        if (complete == null) {
            return DurableTavernClaimState.UNKNOWN;
        }
        return complete ? DurableTavernClaimState.COMPLETE : DurableTavernClaimState.PARTIAL;
    }

    /**
     * State text that the tavern claim tag must hold for each expectation.
     */
    private enum TavernClaimExpectation {
        ABSENT(""),
        PENDING("pending"),
        COMPLETE("complete");

        private final String serializedState;

        TavernClaimExpectation(String serializedState) {
            this.serializedState = serializedState;
        }
    }

    /**
     * Compares one-unit copies with the tavern receipt keys removed, so counts and claim tags do
     * not matter.
     */
    private static boolean sameTavernPayload(class_1799 actual, class_1799 expected) {
        if (actual == null || expected == null || actual.method_7960() || expected.method_7960()) {
            return false;
        }
        class_1799 left = actual.method_7972();
        class_1799 right = expected.method_7972();
        left.method_7939(1);
        right.method_7939(1);
        stripTavernReceipt(left);
        stripTavernReceipt(right);
        return class_1799.method_31577(left, right);
    }

    private static void stripTavernReceipt(class_1799 stack) {
        if (stack == null || !stack.method_7985()) {
            return;
        }
        stack.method_7969().method_10551("RenrenixTavernStockTransaction");
        stack.method_7969().method_10551("RenrenixTavernStockClaimState");
        stack.method_7969().method_10551("RenrenixTavernStockOffer");
    }

    /**
     * Simulation only; the live inventory is not touched.
     */
    private static boolean canInsertAll(class_3222 player, class_1799 payload) {
        if (player == null || payload == null || payload.method_7960()) {
            return false;
        }
        return canInsertAllPayloads(player, java.util.List.of(payload));
    }

    /**
     * Runs on copies of the allowed slots: each payload first tops up matching stacks below their
     * limit (method_7914), then fills empty slots. With a limit of 64, a slot holding 60 and a
     * payload of 10 takes 4 and needs one empty slot for the other 6; without one the answer is
     * false. Several payloads share the same simulation.
     */
    private static boolean canInsertAllPayloads(class_3222 player, List<class_1799> payloads) {
        if (player == null || payloads == null) {
            return false;
        }
        List<class_1799> simulated = new ArrayList<>();
        for (int slot = 0; slot < allowedSlotLimit(player); slot++) {
            simulated.add(player.method_31548().field_7547.get(slot).method_7972());
        }
        for (class_1799 payload : payloads) {
            if (payload == null || payload.method_7960()) {
                return false;
            }
            class_1799 remaining = payload.method_7972();
            for (class_1799 current : simulated) {
                if (!class_1799.method_31577(current, remaining) || current.method_7947() >= current.method_7914()) {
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
     * Re-checks the fit, then inserts through LimitedInventoryManager; returns true only when
     * nothing is left over.
     */
    private static boolean insertAll(class_3222 player, class_1799 payload) {
        if (!canInsertAll(player, payload)) {
            return false;
        }
        class_1799 remainder = LimitedInventoryManager.insertIntoAllowedSlots(player, payload);
        LimitedInventoryManager.sync(player);
        return remainder.method_7960();
    }

    /**
     * Marks a delivered stack with the transaction id, the "pending" state and the request id, or
     * "offer-<id>" for offers.
     */
    private static void tagClaim(class_1799 stack, String transactionId, String requestId) {
        class_2487 nbt = stack.method_7948();
        nbt.method_10582("RenrenixMarketTransaction", transactionId);
        nbt.method_10582("RenrenixMarketClaimState", "pending");
        nbt.method_10582("RenrenixMarketRequest", requestId);
    }

    /**
     * Scans every inventory slot, not just the allowed ones. Expecting 8, one pending tagged stack
     * of 8 gives PENDING and one of 5 gives PARTIAL; any tagged stack in another state or with
     * another payload also gives PARTIAL.
     */
    private static ClaimPresence claimPresence(class_3222 player, String transactionId, class_1799 expected) {
        if (player == null || expected == null || expected.method_7960()) {
            return ClaimPresence.NONE;
        }
        int found = 0;
        boolean malformed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 candidate = player.method_31548().method_5438(slot);
            if (hasClaim(candidate, transactionId)) {
                if ("pending".equals(candidate.method_7969().method_10558("RenrenixMarketClaimState"))
                        && samePayload(candidate, expected)) {
                    found += candidate.method_7947();
                } else {
                    malformed = true;
                }
            }
        }
        if (malformed || (found > 0 && found != expected.method_7947())) {
            return ClaimPresence.PARTIAL;
        }
        return found == expected.method_7947() ? ClaimPresence.PENDING : ClaimPresence.NONE;
    }

    /**
     * Compares one-unit copies without market claim keys.
     */
    private static boolean samePayload(class_1799 actual, class_1799 expected) {
        if (actual == null || expected == null || actual.method_7960() || expected.method_7960()) {
            return false;
        }
        class_1799 left = actual.method_7972();
        class_1799 right = expected.method_7972();
        left.method_7939(1);
        right.method_7939(1);
        stripClaimTag(left);
        stripClaimTag(right);
        return class_1799.method_31577(left, right);
    }

    /**
     * True only for a non-empty stack whose transaction key equals the given id.
     */
    private static boolean hasClaim(class_1799 stack, String transactionId) {
        return stack != null && !stack.method_7960() && stack.method_7985()
                && transactionId != null && transactionId.equals(
                stack.method_7969().method_10558("RenrenixMarketTransaction"));
    }

    private static void stripClaimTag(class_1799 stack) {
        if (stack == null || !stack.method_7985()) {
            return;
        }
        stack.method_7969().method_10551("RenrenixMarketTransaction");
        stack.method_7969().method_10551("RenrenixMarketClaimState");
        stack.method_7969().method_10551("RenrenixMarketRequest");
    }

    /**
     * Clears whole slots that hold tagged items; used to take back an unconfirmed delivery.
     */
    private static void removeClaimItems(class_3222 player, String transactionId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (hasClaim(player.method_31548().method_5438(slot), transactionId)) {
                player.method_31548().method_5447(slot, class_1799.field_8037);
            }
        }
        LimitedInventoryManager.sync(player);
    }

    /**
     * Leaves the items in place, turning settled receipts into plain goods.
     */
    private static void stripClaimReceipts(class_3222 player, String transactionId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (hasClaim(stack, transactionId)) {
                stripClaimTag(stack);
            }
        }
        LimitedInventoryManager.sync(player);
    }

    /**
     * TavernStockClaim decides per slot whether the receipt is removed.
     */
    private static void stripTavernStockReceipt(class_3222 player, String transactionId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            TavernStockClaim.stripCompletedReceipt(player.method_31548().method_5438(slot), transactionId);
        }
        LimitedInventoryManager.sync(player);
    }

        /**
         * Root document of the registry file. The lists are serialized; the transient flags record
         * whether normalize changed anything and whether the oversized-offer warning was already
         * logged.
         */
        static class ShopData {
            List<ShopOffer> offers = new ArrayList<>();
            List<PurchaseRequest> buyRequests = new ArrayList<>();
            List<MarketTransaction> marketTransactions = new ArrayList<>();
            List<TavernStockOffer> tavernStock = new ArrayList<>();
            List<TavernStockTransaction> tavernTransactions = new ArrayList<>();
            List<AdministrativeResetTransaction> resetTransactions = new ArrayList<>();
            private transient boolean normalizationChanged;
            private transient boolean oversizedWarningIssued;

            /**
             * Highest id plus one: 1 for an empty list, 6 for ids 1 to 5. An id is reused when the
             * highest offer is removed.
             */
            private int nextId() {
                return offers.stream().mapToInt(offer -> offer.id).max().orElse(0) + 1;
            }

            private int nextTavernStockId() {
                return tavernStock.stream().mapToInt(offer -> offer.id).max().orElse(0) + 1;
            }

            /**
             * Counts offers that occupy a slot, globally and for this seller by uuid or positive
             * code.
             */
            boolean canCreate(String sellerUuid, int sellerCode) {
                long activeOffers = offers.stream().filter(ShopOffer::occupiesActiveSlot).count();
                if (activeOffers >= MAX_ACTIVE_OFFERS) {
                    return false;
                }

                long sellerOffers = offers.stream()
                    .filter(ShopOffer::occupiesActiveSlot)
                    .filter(offer -> sellerUuid.equals(offer.sellerUuid)
                        || sellerCode > 0 && sellerCode == offer.sellerCode)
                    .count();
                return sellerOffers < MAX_ACTIVE_OFFERS_PER_SELLER;
            }

            /**
             * Same scheme for non-terminal requests.
             */
            boolean canCreateBuyRequest(String requesterUuid, int requesterCode) {
            long activeRequests = buyRequests.stream().filter(PurchaseRequest::occupiesActiveSlot).count();
            if (activeRequests >= MAX_ACTIVE_BUY_REQUESTS) {
                return false;
            }

            long requesterRequests = buyRequests.stream()
                .filter(PurchaseRequest::occupiesActiveSlot)
                .filter(request -> requesterUuid.equals(request.requesterUuid)
                    || requesterCode > 0 && requesterCode == request.requesterCode)
                .count();
            return requesterRequests < MAX_ACTIVE_BUY_REQUESTS_PER_PLAYER;
            }

            /**
             * The tavern caps count active offers only, per seller uuid.
             */
            boolean canCreateTavernStock(String sellerUuid) {
                long activeOffers = tavernStock.stream().filter(TavernStockOffer::isActive).count();
                if (activeOffers >= MAX_ACTIVE_TAVERN_STOCK) {
                    return false;
                }

                long sellerOffers = tavernStock.stream()
                        .filter(TavernStockOffer::isActive)
                        .filter(offer -> sellerUuid.equals(offer.sellerUuid))
                        .count();
                return sellerOffers < MAX_ACTIVE_TAVERN_STOCK_PER_SELLER;
            }

            /**
             * Null entries count as closed; 4,096 or more open records, or more than 4,096 closed
             * ones, refuse a new record.
             */
            boolean canCreateTavernTransaction() {
                long activeTransactions = tavernTransactions.stream()
                        .filter(Objects::nonNull)
                        .filter(transaction -> !transaction.terminal())
                        .count();
                long closedTransactions = tavernTransactions.size() - activeTransactions;
                return activeTransactions < MAX_TAVERN_TRANSACTIONS
                        && closedTransactions <= MAX_TAVERN_TRANSACTIONS;
            }

            boolean canCreateMarketTransaction() {
                long activeTransactions = marketTransactions.stream()
                        .filter(Objects::nonNull)
                        .filter(transaction -> !transaction.terminal())
                        .count();
                long closedTransactions = marketTransactions.size() - activeTransactions;
                return activeTransactions < MAX_MARKET_TRANSACTIONS
                        && closedTransactions <= MAX_MARKET_TRANSACTIONS;
            }

            /**
             * Repairs every list after a load or before a save: null lists other than the reset
             * journal are replaced, null entries removed, each entry normalized, and old closed
             * entries pruned. Tavern stock is pruned against the open tavern records, so an offer
             * that an open record still refers to is never dropped. Changes reported by the
             * entries accumulate in normalizationChanged.
             */
            void normalize() {
            boolean changed = false;
            if (offers == null) { offers = new ArrayList<>(); changed = true; }
            if (offers.removeIf(Objects::isNull)) changed = true;
                for (ShopOffer offer : offers) changed |= offer.normalize();
                if (pruneInactiveOffers(offers)) changed = true;
            if (buyRequests == null) { buyRequests = new ArrayList<>(); changed = true; }
            if (buyRequests.removeIf(Objects::isNull)) changed = true;
            for (PurchaseRequest request : buyRequests) changed |= request.normalize();
            if (pruneTerminalRequests(buyRequests)) changed = true;
                if (marketTransactions == null) { marketTransactions = new ArrayList<>(); changed = true; }
                if (marketTransactions.removeIf(Objects::isNull)) changed = true;
                for (MarketTransaction transaction : marketTransactions) changed |= transaction.normalize();
                if (pruneTerminalTransactions(marketTransactions)) changed = true;
            if (tavernStock == null) { tavernStock = new ArrayList<>(); changed = true; }
            if (tavernTransactions == null) { tavernTransactions = new ArrayList<>(); changed = true; }
            if (tavernStock.removeIf(Objects::isNull)) changed = true;
            for (TavernStockOffer offer : tavernStock) changed |= offer.normalize();
            if (pruneInactiveTavernStock(tavernStock, tavernTransactions)) changed = true;
            if (tavernTransactions.removeIf(Objects::isNull)) changed = true;
            for (TavernStockTransaction transaction : tavernTransactions) changed |= transaction.normalize();
            if (pruneTerminalTavernTransactions(tavernTransactions)) changed = true;
            if (resetTransactions != null) {
                for (AdministrativeResetTransaction reset : resetTransactions) {
                    if (reset != null) changed |= reset.normalize();
                }
            }
            normalizationChanged |= changed;

            // Logs once while any active offer keeps oversized item text; the flag resets when
            // none remain.
            long oversizedActiveOffers = offers.stream()
                .filter(offer -> offer.active && offer.oversizedLegacyItemNbt)
                .count();
            if (oversizedActiveOffers > 0L && !oversizedWarningIssued) {
                RenrenixRpMod.LOGGER.warn(
                    "{} offre(s) active(s) conservent un ancien itemNbt supérieur à {} caractères; elles restent intactes jusqu'à leur vente ou annulation.",
                    oversizedActiveOffers,
                    32768);
                oversizedWarningIssued = true;
            } else if (oversizedActiveOffers == 0L) {
                oversizedWarningIssued = false;
            }
        }

        /**
         * Returns and clears the change flag, so load writes back at most once per change.
         */
        boolean consumeNormalizationChanges() {
            boolean changed = normalizationChanged;
            normalizationChanged = false;
            return changed;
        }

            /**
             * A null journal is invalid; an empty one is valid.
             */
            boolean hasValidAdministrativeResetJournal() {
                    if (resetTransactions == null) {
                        return false;
                    }
                for (AdministrativeResetTransaction transaction : resetTransactions) {
                    if (transaction == null || !transaction.valid()) {
                        return false;
                    }
                }

                return true;
            }
        }

            /**
             * Clears whole slots whose tavern transaction key equals the id; a non-canonical id
             * does nothing.
             */
            private static void removeTavernClaimItems(class_3222 player, String transactionId) {
                if (player == null || !validUuid(transactionId)) {
                    return;
                }

                for (int index = 0; index < player.method_31548().method_5439(); index++) {
                    class_1799 stack = player.method_31548().method_5438(index);
                    if (stack == null
                            || stack.method_7960()
                            || !stack.method_7985()
                            || !transactionId.equals(
                                    stack.method_7969().method_10558("RenrenixTavernStockTransaction"))) {
                        continue;
                    }

                    player.method_31548().method_5447(index, class_1799.field_8037);
                }

                LimitedInventoryManager.sync(player);
            }

            /**
             * Removes market tags, debit markers and "m" markers that no open record of this
             * player still needs. Claim ids come from open CLAIM_REQUEST, BUY_OFFER and
             * CANCEL_OFFER records, while debit tags are kept for every open record. Items lose
             * their claim keys when their transaction id is canonical and not open. The caller
             * saves the player afterwards.
             */
            private static void cleanupCompletedClaimReceipts(class_3222 player, ShopData data) {
                Set<String> activeIds = new HashSet<>();
                Set<String> activeDebitTags = new HashSet<>();
                for (MarketTransaction reservation : data.marketTransactions) {
                    if (reservation == null || !player.method_5845().equals(reservation.actorUuid)
                            || reservation.terminal()) {
                        continue;
                    }

                    if (reservation.type() == MarketTransactionState.Type.CLAIM_REQUEST
                            || reservation.type() == MarketTransactionState.Type.BUY_OFFER
                            || reservation.type() == MarketTransactionState.Type.CANCEL_OFFER) {
                        activeIds.add(reservation.id);
                    }
                    activeDebitTags.add(debitTag(reservation.id));
                }

                for (int index = 0; index < player.method_31548().method_5439(); index++) {
                    class_1799 stack = player.method_31548().method_5438(index);
                    if (stack == null || !stack.method_7985()) {
                        continue;
                    }

                    String transactionId = stack.method_7969().method_10558("RenrenixMarketTransaction");
                    if (validUuid(transactionId) && !activeIds.contains(transactionId)) {
                        stripClaimTag(stack);
                    }
                }

                for (String tag : new ArrayList<>(player.method_5752())) {
                    if (tag.startsWith("renrenix_market_debit_") && !activeDebitTags.contains(tag)) {
                        player.method_5738(tag);
                        continue;
                    }

                    if (!tag.startsWith(DurablePlayerDataProof.claimMarkerPrefix("m"))) {
                        continue;
                    }

                    String transactionId = tag.substring(DurablePlayerDataProof.claimMarkerPrefix("m").length());
                    if (validUuid(transactionId) && !activeIds.contains(transactionId)) {
                        player.method_5738(tag);
                    }
                }
            }

            /**
             * Capped at 27 slots when LimitedInventoryManager.usesLimitedInventory says so,
             * otherwise the whole main list.
             */
            private static int allowedSlotLimit(class_3222 player) {
                int standardInventorySize = player.method_31548().field_7547.size();
                int limitedInventorySize = LimitedInventoryManager.usesLimitedInventory(player) ? 27 : standardInventorySize;
                return Math.min(limitedInventorySize, standardInventorySize);
            }

    private static String debitTag(String transactionId) {
        return "renrenix_market_debit_" + transactionId;
    }

    // Accepts only the canonical textual form of a UUID.
    private static boolean validUuid(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        try {
            // Round-trip comparison: mixed-case or unpadded forms such as "1-1-1-1-1" parse but
            // print differently, so they fail.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Null becomes empty text; longer text is cut to maxLength.
     */
    private static String safeString(String value, int maxLength) {
        String clean = value == null ? "" : value;
        return clean.substring(0, Math.min(maxLength, clean.length()));
    }

    /**
     * Trimmed and lowercased, so " Active " becomes "active"; unknown text becomes "hold".
     */
    private static String normalizeRequestStatus(String status) {
        String clean = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "preparing", "active", "fulfilling", "fulfilled", "claiming", "claimed", "refunding",
                    "cancelled", "hold" -> clean;
            default -> "hold";
        };
    }

    /**
     * Unknown states are inferred: active gives "active", otherwise a cancelledAt gives
     * "cancelled", otherwise a soldAt gives "sold", otherwise "hold".
     */
    private static String normalizeOfferState(String state, boolean active, String soldAt, String cancelledAt) {
        String clean = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "preparing", "active", "buying", "sold", "cancelling", "cancelled", "hold" -> clean;
            default -> active ? "active"
                    : cancelledAt != null && !cancelledAt.isBlank() ? "cancelled"
                    : soldAt != null && !soldAt.isBlank() ? "sold" : "hold";
        };
    }

    // Copies of the player's inventory and coin pouch contents.
    private record PlayerSnapshot(List<class_1799> inventory, List<class_1799> pouch) {
        /**
         * Copies every inventory slot and every coin pouch slot; tags and markers are not
         * included, so callers remove markers separately.
         */
        static PlayerSnapshot capture(class_3222 player) {
            List<class_1799> inventory = new ArrayList<>();
            for (int index = 0; index < player.method_31548().method_5439(); index++) {
                inventory.add(player.method_31548().method_5438(index).method_7972());
            }

            CoinPouchInventory coinPouch = ((CoinPouchHolder) player).renrenixRp$getCoinPouch();
            List<class_1799> pouchItems = new ArrayList<>();
            for (int index = 0; index < coinPouch.method_5439(); index++) {
                pouchItems.add(coinPouch.method_5438(index).method_7972());
            }

            return new PlayerSnapshot(inventory, pouchItems);
        }

        /**
         * Writes copies back up to the smaller size on each side, then syncs money.
         */
        void restore(class_3222 player) {
            int inventorySlots = Math.min(inventory.size(), player.method_31548().method_5439());
            for (int index = 0; index < inventorySlots; index++) {
                player.method_31548().method_5447(index, inventory.get(index).method_7972());
            }

            CoinPouchInventory coinPouch = ((CoinPouchHolder) player).renrenixRp$getCoinPouch();
            int pouchSlots = Math.min(pouch.size(), coinPouch.method_5439());
            for (int index = 0; index < pouchSlots; index++) {
                coinPouch.method_5447(index, pouch.get(index).method_7972());
            }

            MoneyManager.sync(player);
        }
    }

    /**
     * Reset journal entry: "prepared" until the escrow refund is credited, then "settled";
     * escrowSettled tells a replay not to credit again.
     */
    static final class AdministrativeResetTransaction {
        static final String PREPARED = "prepared";
        static final String SETTLED = "settled";

        String id = "";
        String playerUuid = "";
        int playerCode = 0;
        String phase = PREPARED;
        long cancelledEscrowValue = 0L;
        boolean escrowSettled = false;
        String createdAt = "";

        /**
         * A null uuid or a negative value gives null; a zero value starts settled.
         */
        static AdministrativeResetTransaction create(UUID playerUuid, int playerCode, long cancelledEscrowValue) {
            if (playerUuid == null || cancelledEscrowValue < 0L) {
                return null;
            }

            AdministrativeResetTransaction transaction = new AdministrativeResetTransaction();
            transaction.id = UUID.randomUUID().toString();
            transaction.playerUuid = playerUuid.toString();
            transaction.playerCode = Math.max(0, playerCode);
            transaction.cancelledEscrowValue = cancelledEscrowValue;
            transaction.escrowSettled = cancelledEscrowValue == 0L;
            transaction.createdAt = Instant.now().toString();
            return transaction.valid() ? transaction : null;
        }

        /**
         * An unknown phase becomes "invalid", which fails valid(), so
         * hasValidAdministrativeResetJournal refuses resets and reset recovery. A change is
         * reported only when the phase changed.
         */
        boolean normalize() {
            String previousPhase = phase;
            id = id == null ? "" : id;
            playerUuid = playerUuid == null ? "" : playerUuid;
            playerCode = Math.max(0, playerCode);
            switch (phase == null ? "" : phase) {
                case PREPARED, SETTLED -> {
                }
                default -> phase = "invalid";
            }
            if (cancelledEscrowValue == 0L) {
                escrowSettled = true;
            }
            createdAt = safeString(createdAt, 64);
            return !Objects.equals(previousPhase, phase);
        }

        /**
         * "settled" requires escrowSettled, and both ids must be canonical UUIDs.
         */
        boolean valid() {
            return validUuid(id)
                    && validUuid(playerUuid)
                    && playerCode >= 0
                    && cancelledEscrowValue >= 0L
                    && (PREPARED.equals(phase) || SETTLED.equals(phase))
                    && (!SETTLED.equals(phase) || escrowSettled);
        }
    }

    /**
     * Normalizes the match in place before returning it.
     */
    private static ShopOffer find(ShopData data, int id) {
        for (ShopOffer offer : data.offers) {
            if (offer.id != id) {
                continue;
            }

            offer.normalize();
            return offer;
        }

        return null;
    }

    /**
     * Loads through SafeJsonStorage with normalize as the repair hook, and writes back at once
     * when that changed anything.
     */
    private static ShopData load(MinecraftServer server) {
        ShopData data = SafeJsonStorage.load(
            getFile(server),
            GSON,
            ShopData.class,
            ShopData::new,
            ShopData::normalize,
            "player-shops.json");
        if (data.consumeNormalizationChanges()) {
            save(server, data);
        }
        return data;
    }

    /**
     * Normalizes and prunes before writing; a failed write calls SafeJsonStorage.invalidate on the
     * file.
     */
    private static boolean save(MinecraftServer server, ShopData data) {
        data.normalize();
        data.consumeNormalizationChanges();
        Path file = getFile(server);
        boolean saved = SafeJsonStorage.save(file, GSON, data, "player-shops.json");
        if (!saved) {
            SafeJsonStorage.invalidate(file);
        }
        return saved;
    }

    /**
     * The registry lives at renrenix-rp/player-shops.json under the directory resolved from
     * class_5218.field_24188; readers also look for a sibling .bak.
     */
    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve("player-shops.json");
    }

    /**
     * Trims and collapses whitespace runs, uses the fallback when the result is blank, then cuts
     * to maxLength: "  Épée   rare " gives "Épée rare".
     */
    private static String clean(String value, String fallback, int maxLength) {
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (clean.isBlank()) {
            clean = fallback;
        }

        if (clean.length() <= maxLength) {
            return clean;
        }

        return clean.substring(0, maxLength);
    }

    static boolean isItemNbtWithinLimit(String itemNbt) {
        return itemNbt != null && itemNbt.length() <= 32768;
    }

    /**
     * Keeps the 2,048 terminal inactive offers with the highest ids; with 2,050 of them, the two
     * lowest go. The identity set makes the removal hit exactly those objects.
     */
    static boolean pruneInactiveOffers(List<ShopOffer> offers) {
        List<ShopOffer> terminalOffers = offers.stream()
                .filter(Objects::nonNull)
                .filter(offer -> !offer.active && offer.isTerminal())
                .sorted(Comparator
                        .comparingInt((ShopOffer offer) -> offer.id).reversed()
                        .thenComparing(offer -> offer.createdAt, Comparator.reverseOrder()))
                .toList();
        if (terminalOffers.size() <= MAX_INACTIVE_OFFERS) {
            return false;
        }

        Set<ShopOffer> offersToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        offersToRemove.addAll(terminalOffers.subList(MAX_INACTIVE_OFFERS, terminalOffers.size()));
        return offers.removeIf(offersToRemove::contains);
    }

    /**
     * Sorted by createdAt text, descending; entries past the cap are removed by identity.
     */
    static boolean pruneTerminalRequests(List<PurchaseRequest> requests) {
        List<PurchaseRequest> terminalRequests = requests.stream()
                .filter(Objects::nonNull)
                .filter(PurchaseRequest::terminal)
                .sorted(Comparator.comparing((PurchaseRequest request) -> request.createdAt).reversed())
                .toList();
        if (terminalRequests.size() <= MAX_TERMINAL_BUY_REQUESTS) {
            return false;
        }

        Set<PurchaseRequest> requestsToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        requestsToRemove.addAll(terminalRequests.subList(
                MAX_TERMINAL_BUY_REQUESTS,
                terminalRequests.size()));
        return requests.removeIf(requestsToRemove::contains);
    }

    /**
     * Same rule for closed journal records.
     */
    static boolean pruneTerminalTransactions(List<MarketTransaction> transactions) {
        List<MarketTransaction> terminalTransactions = transactions.stream()
                .filter(Objects::nonNull)
                .filter(MarketTransaction::terminal)
                .sorted(Comparator.comparing((MarketTransaction transaction) -> transaction.createdAt).reversed())
                .toList();
        if (terminalTransactions.size() <= MAX_MARKET_TRANSACTIONS) {
            return false;
        }

        Set<MarketTransaction> transactionsToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        transactionsToRemove.addAll(terminalTransactions.subList(MAX_MARKET_TRANSACTIONS, terminalTransactions.size()));
        return transactions.removeIf(transactionsToRemove::contains);
    }

    /**
     * Offers named by an open record are never candidates, so recovery can still find them.
     */
    static boolean pruneInactiveTavernStock(
            List<TavernStockOffer> offers,
            List<TavernStockTransaction> transactions) {
        Set<Integer> reservedOfferIds = new HashSet<>();
        transactions.stream()
                .filter(Objects::nonNull)
                .filter(transaction -> !transaction.terminal())
                .forEach(transaction -> reservedOfferIds.add(transaction.offerId));
        List<TavernStockOffer> inactiveOffers = offers.stream()
                .filter(Objects::nonNull)
                .filter(offer -> !offer.isActive())
                .filter(offer -> !reservedOfferIds.contains(offer.id))
                .sorted(Comparator.comparing((TavernStockOffer offer) -> offer.updatedAt).reversed())
                .toList();
        if (inactiveOffers.size() <= MAX_INACTIVE_TAVERN_STOCK) {
            return false;
        }

        Set<TavernStockOffer> offersToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        offersToRemove.addAll(inactiveOffers.subList(MAX_INACTIVE_TAVERN_STOCK, inactiveOffers.size()));
        return offers.removeIf(offersToRemove::contains);
    }

    /**
     * Same rule as for market records, by createdAt text.
     */
    static boolean pruneTerminalTavernTransactions(List<TavernStockTransaction> transactions) {
        List<TavernStockTransaction> closedTransactions = transactions.stream()
                .filter(Objects::nonNull)
                .filter(TavernStockTransaction::terminal)
                .sorted(Comparator.comparing((TavernStockTransaction transaction) -> transaction.createdAt).reversed())
                .toList();
        if (closedTransactions.size() <= MAX_TAVERN_TRANSACTIONS) {
            return false;
        }

        Set<TavernStockTransaction> transactionsToRemove = Collections.newSetFromMap(new IdentityHashMap<>());
        transactionsToRemove.addAll(closedTransactions.subList(
                MAX_TAVERN_TRANSACTIONS,
                closedTransactions.size()));
        return transactions.removeIf(transactionsToRemove::contains);
    }

    /**
     * Serialized marketplace offer; itemNbt is kept only while the offer is live or
     * mid-transaction.
     */
    public static class ShopOffer {
        public int id = 0;
        public String sellerUuid = "";
        public int sellerCode = 0;
        public String sellerName = "Inconnu";
        public String buyerUuid = "";
        public int buyerCode = 0;
        public String buyerName = "";
        public String title = "Offre";
        public String itemName = "Objet";
        public int itemAmount = 1;
        public String itemNbt = "";
        public String priceCoinType = "argent";
        public int priceCoins = 1;
        public boolean active = true;
        public String transactionState = "";
        public String currentTransactionId = "";
        public String createdAt = "";
        public String soldAt = "";
        public String cancelledAt = "";
        public transient boolean oversizedLegacyItemNbt;

        /**
         * Clamps and cleans every field, but reports a change only when itemNbt changed.
         */
        public boolean normalize() {
            String previousItemNbt = itemNbt;
            id = Math.max(0, id);
            sellerCode = Math.max(0, sellerCode);
            buyerCode = Math.max(0, buyerCode);
            sellerName = clean(sellerName, "Inconnu", 64);
            buyerName = clean(buyerName, "", 64);
            title = clean(title, "Offre", 64);
            itemName = clean(itemName, "Objet", 64);
            itemAmount = Math.max(1, Math.min(64, itemAmount));
            itemNbt = itemNbt == null ? "" : itemNbt;
            transactionState = normalizeOfferState(transactionState, active, soldAt, cancelledAt);
            currentTransactionId = validUuid(currentTransactionId) ? currentTransactionId : "";
            // An inactive offer that is still preparing, buying or cancelling keeps its item data.
            // Every other inactive offer drops it.
            if (!active && !"preparing".equals(transactionState) && !"buying".equals(transactionState) && !"cancelling".equals(transactionState)) itemNbt = "";
            oversizedLegacyItemNbt = active && !isItemNbtWithinLimit(itemNbt);
            priceCoinType = MoneyManager.normalizeCoinType(priceCoinType);
            priceCoins = Math.max(1, Math.min(999_999, priceCoins));
            sellerUuid = sellerUuid == null ? "" : sellerUuid;
            buyerUuid = buyerUuid == null ? "" : buyerUuid;
            createdAt = createdAt == null ? "" : createdAt;
            soldAt = soldAt == null ? "" : soldAt;
            cancelledAt = cancelledAt == null ? "" : cancelledAt;
            return !Objects.equals(previousItemNbt, itemNbt);
        }

        /**
         * Any offer that is live or mid-transaction, including "hold", counts toward the caps.
         */
        boolean occupiesActiveSlot() {
            return active
                || "preparing".equals(transactionState)
                || "buying".equals(transactionState)
                || "cancelling".equals(transactionState)
                || "hold".equals(transactionState);
        }

        boolean isTerminal() {
            return "sold".equals(transactionState) || "cancelled".equals(transactionState);
        }

        /**
         * Parses itemNbt without the size check that decodeStack applies; a parse failure gives
         * the empty stack.
         */
        public class_1799 toStack() {
            try {
                return class_1799.method_7915(class_2522.method_10718(itemNbt));
            } catch (Exception exception) {
                return class_1799.field_8037;
            }
        }

        /**
         * Example: 5 coins of a type worth 100 give 500; the product is computed in int.
         */
        public int priceValue() { return priceCoins * MoneyManager.valueFor(priceCoinType); }
        public String priceText() { return MoneyManager.describeCoins(priceCoins, priceCoinType); }
        /**
         * Null for blank or unparsable text.
         */
        public UUID sellerUuid() {
            try {
                return sellerUuid == null || sellerUuid.isBlank() ? null : UUID.fromString(sellerUuid);
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }

    /**
     * Status flow: "preparing" to "active", then "fulfilling", "fulfilled", "claiming" and
     * "claimed"; or "active" to "refunding" to "cancelled". "hold" is where normalize parks
     * anything unreadable.
     */
    public static class PurchaseRequest {
        public static final String PREPARING = "preparing";
        public static final String ACTIVE = "active";
        public static final String FULFILLING = "fulfilling";
        public static final String FULFILLED = "fulfilled";
        public static final String CLAIMING = "claiming";
        public static final String CLAIMED = "claimed";
        public static final String REFUNDING = "refunding";
        public static final String CANCELLED = "cancelled";
        public static final String HOLD = "hold";

        public String id = "";
        public String requesterUuid = "";
        public int requesterCode = 0;
        public String requesterName = "Inconnu";
        public String providerUuid = "";
        public int providerCode = 0;
        public String providerName = "";
        public String title = "Demande d'achat";
        public String itemName = "Objet";
        public int itemAmount = 1;
        public String itemNbt = "";
        public String itemFingerprint = "";
        public String priceCoinType = "argent";
        public int totalPriceCoins = 1;
        public String serviceProfession = "";
        public String purpose = "";
        public String status = ACTIVE;
        public String currentTransactionId = "";
        public String createdAt = "";
        public String fulfilledAt = "";
        public String claimedAt = "";
        public String cancelledAt = "";

        /**
         * Non-terminal requests whose item text is oversized or no longer matches the fingerprint
         * are parked in "hold"; terminal ones drop their item text. A change is reported only for
         * status or item text.
         */
        boolean normalize() {
            String previousStatus = status;
            String previousNbt = itemNbt;
            id = validUuid(id) ? id : "";
            requesterUuid = validUuid(requesterUuid) ? requesterUuid : "";
            providerUuid = validUuid(providerUuid) ? providerUuid : "";
            requesterCode = Math.max(0, requesterCode);
            providerCode = Math.max(0, providerCode);
            requesterName = clean(requesterName, "Inconnu", 64);
            providerName = clean(providerName, "", 64);
            title = MarketRequestPolicy.cleanTitle(title, "Demande d'achat");
            itemName = clean(itemName, "Objet", 80);
            itemAmount = Math.max(1, Math.min(64, itemAmount));
            itemNbt = itemNbt == null ? "" : itemNbt;
            itemFingerprint = itemFingerprint == null ? "" : itemFingerprint;
            priceCoinType = MoneyManager.normalizeCoinType(priceCoinType);
            totalPriceCoins = Math.max(1, Math.min(999_999, totalPriceCoins));
            serviceProfession = MarketRequestPolicy.normalizeChannel(serviceProfession);
            purpose = MarketRequestPolicy.normalizeChannel(purpose);
            status = normalizeRequestStatus(status);
            currentTransactionId = validUuid(currentTransactionId) ? currentTransactionId : "";
            createdAt = safeString(createdAt, 64);
            fulfilledAt = safeString(fulfilledAt, 64);
            claimedAt = safeString(claimedAt, 64);
            cancelledAt = safeString(cancelledAt, 64);
            if (!terminal() && (!isItemNbtWithinLimit(itemNbt) || !MarketRequestPolicy.fingerprint(itemNbt).equals(itemFingerprint))) status = HOLD;
            if (terminal()) itemNbt = "";
            return !Objects.equals(previousStatus, status) || !Objects.equals(previousNbt, itemNbt);
        }

        public boolean isActive() { return ACTIVE.equals(status); }
        public boolean isFulfilled() { return FULFILLED.equals(status); }
        public boolean isClaimed() { return CLAIMED.equals(status); }
        public boolean isCancelled() { return CANCELLED.equals(status); }
        boolean occupiesActiveSlot() { return !terminal(); }
        boolean terminal() { return CLAIMED.equals(status) || CANCELLED.equals(status); }
        public class_1799 toStack() { return decodeStack(itemNbt); }
        public boolean hasValidFingerprint() { return !itemFingerprint.isBlank() && itemFingerprint.equals(MarketRequestPolicy.fingerprint(itemNbt)); }
        /**
         * Long product capped at Integer.MAX_VALUE, so a huge price cannot wrap.
         */
        public int priceValue() {
            long value = (long) totalPriceCoins * MoneyManager.valueFor(priceCoinType);
            return (int) Math.min(Integer.MAX_VALUE, value);
        }
        public String priceText() { return MoneyManager.describeCoins(totalPriceCoins, priceCoinType); }
        public UUID requestId() { return validUuid(id) ? UUID.fromString(id) : null; }
    }

    /**
     * Journal record. Type and phase are stored as enum names; an unknown type reads as
     * CREATE_REQUEST and an unknown phase as HOLD. The frozen tax fields are filled only for
     * BUY_OFFER.
     */
    static class MarketTransaction {
        String id = "";
        String type = MarketTransactionState.Type.CREATE_REQUEST.name();
        String phase = MarketTransactionState.Phase.PREPARED.name();
        String requestId = "";
        int offerId = 0;
        String actorUuid = "";
        int actorCode = 0;
        String actorName = "Inconnu";
        String payloadNbt = "";
        String priceCoinType = "argent";
        int totalPriceCoins = 1;
        boolean marketTaxSnapshot = false;
        int frozenTaxValue = 0;
        int frozenNetValue = 0;
        int frozenTaxPercent = 0;
        String createdAt = "";

        static MarketTransaction create(String id, MarketTransactionState.Type type, String requestId, class_3222 actor, String payloadNbt, String coinType, int priceCoins) {
            MarketTransaction transaction = new MarketTransaction();
            transaction.id = id;
            transaction.type = type.name();
            transaction.requestId = requestId;
            transaction.actorUuid = actor.method_5845();
            RpProfile profile = RpDataManager.get(actor);
            transaction.actorCode = profile.getPlayerCode();
            transaction.actorName = profile.getDisplayName(actor.method_5477().getString());
            transaction.payloadNbt = payloadNbt;
            transaction.priceCoinType = MoneyManager.normalizeCoinType(coinType);
            transaction.totalPriceCoins = Math.max(1, priceCoins);
            transaction.createdAt = Instant.now().toString();
            return transaction;
        }

        /**
         * Offer records clear requestId after create and carry the offer id instead.
         */
        static MarketTransaction createOffer(String id, MarketTransactionState.Type type, int offerId, class_3222 actor, String payloadNbt, String coinType, int priceCoins) {
            MarketTransaction transaction = create(id, type, UUID.randomUUID().toString(), actor, payloadNbt, coinType, priceCoins);
            transaction.requestId = "";
            transaction.offerId = Math.max(0, offerId);
            return transaction;
        }

        /**
         * An oversized payload or an invalid tax snapshot parks the record in HOLD; a change is
         * reported only when the phase changed.
         */
        boolean normalize() {
            String previousPhase = phase;
            id = validUuid(id) ? id : "";
            requestId = validUuid(requestId) ? requestId : "";
            offerId = Math.max(0, offerId);
            actorUuid = validUuid(actorUuid) ? actorUuid : "";
            actorCode = Math.max(0, actorCode);
            actorName = clean(actorName, "Inconnu", 64);
            type = type().name();
            phase = phase().name();
            payloadNbt = payloadNbt == null ? "" : payloadNbt;
            if (!isItemNbtWithinLimit(payloadNbt)) phase = MarketTransactionState.Phase.HOLD.name();
            priceCoinType = MoneyManager.normalizeCoinType(priceCoinType);
            totalPriceCoins = Math.max(1, Math.min(999_999, totalPriceCoins));
            if (marketTaxSnapshot && !validMarketTaxSnapshot()) phase = MarketTransactionState.Phase.HOLD.name();
            createdAt = safeString(createdAt, 64);
            return !Objects.equals(previousPhase, phase);
        }

        /**
         * Refuses unless this is a BUY_OFFER and the split covers exactly the record's price with
         * non-negative parts.
         */
        boolean freezeMarketTax(EconomyManager.MarketTaxResult tax) {
            if (type() != MarketTransactionState.Type.BUY_OFFER || tax == null || tax.grossValue() != priceValue()
                || tax.taxValue() < 0 || tax.netValue() < 0
                || (long) tax.taxValue() + tax.netValue() != tax.grossValue()) return false;
            marketTaxSnapshot = true;
            frozenTaxValue = tax.taxValue();
            frozenNetValue = tax.netValue();
            frozenTaxPercent = tax.taxPercent();
            return validMarketTaxSnapshot();
        }

        /**
         * Returns the frozen split when present, a fresh preview for records without one, and null
         * for other types or an invalid snapshot.
         */
        EconomyManager.MarketTaxResult marketTax(MinecraftServer server) {
            if (type() != MarketTransactionState.Type.BUY_OFFER) return null;
            if (marketTaxSnapshot) {
                return validMarketTaxSnapshot()
                    ? new EconomyManager.MarketTaxResult(priceValue(), frozenTaxValue, frozenNetValue, frozenTaxPercent)
                    : null;
            }
            return EconomyManager.previewMarketTax(server, priceValue());
        }

        /**
         * A price of 250 at 5% gives (1250 + 99) / 100 = 13 tax and 237 net; at 1% of 50 the
         * rounding gives 1.
         */
        private boolean validMarketTaxSnapshot() {
            if (frozenTaxValue < 0 || frozenNetValue < 0 || frozenTaxPercent < 0 || frozenTaxPercent > 100) return false;
            // The tax rounds up and is at least 1 whenever a non-zero percentage applies.
            int expectedTax = frozenTaxPercent == 0 ? 0 : (int) Math.max(1L, ((long) priceValue() * frozenTaxPercent + 99L) / 100L);
            return frozenTaxValue == expectedTax && (long) frozenTaxValue + frozenNetValue == priceValue();
        }
        MarketTransactionState.Type type() { try { return MarketTransactionState.Type.valueOf(type == null ? "" : type); } catch (IllegalArgumentException exception) { return MarketTransactionState.Type.CREATE_REQUEST; } }
        MarketTransactionState.Phase phase() { try { return MarketTransactionState.Phase.valueOf(phase == null ? "" : phase); } catch (IllegalArgumentException exception) { return MarketTransactionState.Phase.HOLD; } }
        /**
         * Only COMPLETE and REFUNDED are terminal; HOLD stays open.
         */
        boolean terminal() { return phase() == MarketTransactionState.Phase.COMPLETE || phase() == MarketTransactionState.Phase.REFUNDED; }
        int priceValue() { long value = (long) totalPriceCoins * MoneyManager.valueFor(priceCoinType); return (int) Math.min(Integer.MAX_VALUE, value); }
        class_1799 toStack() { return decodeStack(payloadNbt); }
    }

    /**
     * One tavern stock line: the one-unit item text, its fingerprint, the count available and a
     * unit price.
     */
    public static class TavernStockOffer {
        public int id = 0;
        public String sellerUuid = "";
        public int sellerCode = 0;
        public String sellerName = "Inconnu";
        public String tavernRef = "";
        public String recipeId = "";
        public String itemName = "Produit";
        public String itemUnitSnbt = "";
        public String fingerprint = "";
        public int available = 0;
        public String coinType = "argent";
        public int unitPrice = 1;
        public String title = "Produit de taverne";
        public boolean active = true;
        public String createdAt = "";
        public String updatedAt = "";

        static TavernStockOffer create(int id, class_3222 seller, RpProfile profile, String tavernRef, class_1799 unit, String itemUnitSnbt, String fingerprint, String coinType, int unitPrice, String title) {
            TavernStockOffer offer = new TavernStockOffer();
            offer.id = id;
            offer.sellerUuid = seller.method_5845();
            offer.sellerCode = profile.getPlayerCode();
            offer.sellerName = profile.getDisplayName(seller.method_5477().getString());
            offer.tavernRef = tavernRef;
            offer.recipeId = TavernProductItem.recipeId(unit);
            offer.itemName = unit.method_7964().getString();
            offer.itemUnitSnbt = itemUnitSnbt;
            offer.fingerprint = fingerprint;
            offer.coinType = MoneyManager.normalizeCoinType(coinType);
            offer.unitPrice = unitPrice;
            offer.title = clean(title, offer.itemName, 80);
            offer.createdAt = Instant.now().toString();
            offer.updatedAt = offer.createdAt;
            return offer;
        }

        /**
         * Stock is clamped to 0..4096 and active is cleared at 0; a change is reported only when
         * the item text changed.
         */
        boolean normalize() {
            String previous = itemUnitSnbt;
            id = Math.max(0, id);
            sellerUuid = validUuid(sellerUuid) ? sellerUuid : "";
            sellerCode = Math.max(0, sellerCode);
            sellerName = clean(sellerName, "Inconnu", 64);
            tavernRef = tavernRef == null ? "" : tavernRef.trim().toLowerCase(Locale.ROOT);
            recipeId = TavernProductPolicy.normalizeRecipeId(recipeId);
            itemName = clean(itemName, "Produit", 80);
            itemUnitSnbt = itemUnitSnbt == null ? "" : itemUnitSnbt;
            fingerprint = fingerprint == null ? "" : fingerprint.toLowerCase(Locale.ROOT);
            available = Math.max(0, Math.min(4096, available));
            coinType = MoneyManager.normalizeCoinType(coinType);
            unitPrice = Math.max(1, Math.min(999_999, unitPrice));
            title = clean(title, itemName, 80);
            active = active && available > 0;
            createdAt = safeString(createdAt, 64);
            updatedAt = safeString(updatedAt, 64);
            return !Objects.equals(previous, itemUnitSnbt);
        }

        TavernStockPolicy.OfferKey key() {
            return new TavernStockPolicy.OfferKey(sellerUuid, sellerCode, tavernRef, recipeId, fingerprint, coinType, unitPrice);
        }

        /**
         * Valid only with a positive id, a valid key, item text within the limit whose fingerprint
         * matches, and a decodable tavern product with metadata.
         */
        boolean valid() {
            class_1799 decoded = decodeStack(itemUnitSnbt);
            return id > 0 && key().valid() && isItemNbtWithinLimit(itemUnitSnbt) && TavernStockPolicy.fingerprint(itemUnitSnbt).equals(fingerprint)
                && !decoded.method_7960() && decoded.method_7909() instanceof TavernProductItem
                && TavernProductItem.metadata(decoded).isPresent();
        }

        public boolean isActive() { return active && available > 0 && valid(); }

        /**
         * Returns 1..16 units of the decoded item; any other quantity gives the empty stack.
         */
        public class_1799 toStack(int quantity) {
            if (!valid() || quantity < 1 || quantity > 16) return class_1799.field_8037;
            class_1799 stack = decodeStack(itemUnitSnbt);
            stack.method_7939(quantity);
            return stack;
        }

        public String priceText() { return MoneyManager.describeCoins(unitPrice, coinType) + " / unité"; }
        UUID sellerUuid() { return validUuid(sellerUuid) ? UUID.fromString(sellerUuid) : null; }
    }

    /**
     * Journal record of a deposit, buy or withdrawal.
     */
    static class TavernStockTransaction {
        String id = "";
        String kind = "buy";
        String phase = TavernStockTransactionState.Phase.PREPARED.name();
        int offerId = 0;
        String actorUuid = "";
        String sellerUuid = "";
        int quantity = 1;
        String payloadSnbt = "";
        String coinType = "argent";
        int unitPrice = 1;
        String createdAt = "";

        /**
         * The payload is the unit scaled to quantity; an undecodable unit leaves it empty, and
         * recovery skips such records.
         */
        static TavernStockTransaction create(String id, String kind, int offerId, class_3222 actor, class_3222 seller, int quantity, String payloadSnbt, String coinType, int unitPrice) {
            TavernStockTransaction transaction = new TavernStockTransaction();
            transaction.id = id;
            transaction.kind = kind;
            transaction.offerId = offerId;
            transaction.actorUuid = actor.method_5845();
            transaction.sellerUuid = seller == null ? "" : seller.method_5845();
            transaction.quantity = quantity;
            class_1799 unit = decodeStack(payloadSnbt);
            if (!unit.method_7960()) {
                unit.method_7939(quantity);
                transaction.payloadSnbt = encodeStack(unit);
            }
            transaction.coinType = MoneyManager.normalizeCoinType(coinType);
            transaction.unitPrice = unitPrice;
            transaction.createdAt = Instant.now().toString();
            return transaction;
        }

        /**
         * Unknown kinds become "hold" and an unreadable phase reads as REFUNDING; quantity is
         * clamped to 1..16.
         */
        boolean normalize() {
            String previous = phase;
            id = validUuid(id) ? id : "";
            kind = switch (kind == null ? "" : kind.toLowerCase(Locale.ROOT)) {
                case "deposit", "buy", "withdraw" -> kind.toLowerCase(Locale.ROOT);
                default -> "hold";
            };
            try { phase = TavernStockTransactionState.Phase.valueOf(phase).name(); }
            catch (Exception exception) { phase = TavernStockTransactionState.Phase.REFUNDING.name(); }
            offerId = Math.max(0, offerId);
            actorUuid = validUuid(actorUuid) ? actorUuid : "";
            sellerUuid = validUuid(sellerUuid) ? sellerUuid : "";
            quantity = Math.max(1, Math.min(16, quantity));
            payloadSnbt = payloadSnbt == null ? "" : payloadSnbt;
            coinType = MoneyManager.normalizeCoinType(coinType);
            unitPrice = Math.max(1, Math.min(999_999, unitPrice));
            createdAt = safeString(createdAt, 64);
            return !Objects.equals(previous, phase);
        }

        TavernStockTransactionState.Phase phase() {
            try { return TavernStockTransactionState.Phase.valueOf(phase); }
            catch (Exception exception) { return TavernStockTransactionState.Phase.REFUNDING; }
        }

        boolean terminal() {
            return phase() == TavernStockTransactionState.Phase.COMPLETE || phase() == TavernStockTransactionState.Phase.REFUNDED;
        }

        class_1799 toStack() { return decodeStack(payloadSnbt); }
        UUID sellerUuid() { return validUuid(sellerUuid) ? UUID.fromString(sellerUuid) : null; }
        /**
         * Long arithmetic: 3 units at 12 coins of a type worth 10 give 360.
         */
        long totalValue() { return (long) quantity * unitPrice * MoneyManager.valueFor(coinType); }
    }

}
