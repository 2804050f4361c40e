package fr.renrenix.rp.data;
import fr.renrenix.rp.data.market.MarketRequestPolicy;
import fr.renrenix.rp.data.market.MarketTransactionState;
import fr.renrenix.rp.items.TavernProductItem;
import fr.renrenix.rp.jobs.tavern.TavernProductPolicy;
import fr.renrenix.rp.jobs.tavern.TavernStockPolicy;
import fr.renrenix.rp.jobs.tavern.TavernStockTransactionState;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2522;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerShopManager {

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

        public boolean normalize() {
            String previousItemNbt = itemNbt;
            id = Math.max(0, id);
            sellerCode = Math.max(0, sellerCode);
            buyerCode = Math.max(0, buyerCode);
            sellerName = clean(sellerName, "Inconnu", 64);
            buyerName = clean(buyerName, "", 64);
            title = clean(title, "Offre", 64);
            itemName = clean(itemName, "Objet", 64);
            // Amounts are kept between 1 and 64.
            itemAmount = Math.max(1, Math.min(64, itemAmount));
            itemNbt = itemNbt == null ? "" : itemNbt;
            // The state must be settled before the itemNbt rule below, which depends on it.
            transactionState = normalizeOfferState(transactionState, active, soldAt, cancelledAt);
            currentTransactionId = validUuid(currentTransactionId) ? currentTransactionId : "";
            // An inactive offer that is still buying or cancelling keeps its item data. Every
            // other inactive offer drops it.
            if (!active && !"buying".equals(transactionState) && !"cancelling".equals(transactionState)) itemNbt = "";
            // Transient and recomputed on every normalize(), only for active offers. The oversized
            // data itself is kept as is.
            oversizedLegacyItemNbt = active && !isItemNbtWithinLimit(itemNbt);
            priceCoinType = MoneyManager.normalizeCoinType(priceCoinType);
            // Prices are kept between 1 and 999,999 coins.
            priceCoins = Math.max(1, Math.min(999_999, priceCoins));
            sellerUuid = sellerUuid == null ? "" : sellerUuid;
            buyerUuid = buyerUuid == null ? "" : buyerUuid;
            createdAt = createdAt == null ? "" : createdAt;
            soldAt = soldAt == null ? "" : soldAt;
            cancelledAt = cancelledAt == null ? "" : cancelledAt;
            // True only when itemNbt changed, which includes null turning into "".
            return !Objects.equals(previousItemNbt, itemNbt);
        }

        /**
         * Inactive offers still count while preparing, buying, cancelling or on hold.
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
         * Any parse failure yields class_1799.field_8037 instead of throwing.
         */
        public class_1799 toStack() {
            try {
                return class_1799.method_7915(class_2522.method_10718(itemNbt));
            } catch (Exception exception) {
                return class_1799.field_8037;
            }
        }

        public int priceValue() { return priceCoins * MoneyManager.valueFor(priceCoinType); }
        public String priceText() { return MoneyManager.describeCoins(priceCoins, priceCoinType); }
        /**
         * Returns null for a blank or malformed value rather than throwing.
         */
        public UUID sellerUuid() {
            try {
                return sellerUuid == null || sellerUuid.isBlank() ? null : UUID.fromString(sellerUuid);
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }

    public record ShopResult(boolean success, String message, ShopOffer offer, int value) {
        private static ShopResult success(ShopOffer offer, int value) {
            return new ShopResult(true, "Achat effectué : " + offer.title + " pour " + offer.priceText() + ".", offer, value);
        }
        private static ShopResult removed(ShopOffer offer) {
            return new ShopResult(true, "Offre retirée : " + offer.title + ". L'objet vous a été rendu.", offer, 0);
        }
        private static ShopResult error(String message) { return new ShopResult(false, message, null, 0); }
    }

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
            // Status is canonicalised before the HOLD check below reads terminal().
            status = normalizeRequestStatus(status);
            currentTransactionId = validUuid(currentTransactionId) ? currentTransactionId : "";
            createdAt = safeString(createdAt, 64);
            fulfilledAt = safeString(fulfilledAt, 64);
            claimedAt = safeString(claimedAt, 64);
            cancelledAt = safeString(cancelledAt, 64);
            // A non-terminal request whose item data is oversized or no longer matches its
            // fingerprint is forced to HOLD.
            if (!terminal() && (!isItemNbtWithinLimit(itemNbt) || !MarketRequestPolicy.fingerprint(itemNbt).equals(itemFingerprint))) status = HOLD;
            // Claimed and cancelled requests never keep item data.
            if (terminal()) itemNbt = "";
            // True when the status or the item data changed.
            return !Objects.equals(previousStatus, status) || !Objects.equals(previousNbt, itemNbt);
        }

        public boolean isActive() { return ACTIVE.equals(status); }
        public boolean isFulfilled() { return FULFILLED.equals(status); }
        public boolean isClaimed() { return CLAIMED.equals(status); }
        public boolean isCancelled() { return CANCELLED.equals(status); }
        /**
         * Every status other than claimed or cancelled counts, including HOLD and FULFILLED.
         */
        boolean occupiesActiveSlot() { return !terminal(); }
        boolean terminal() { return CLAIMED.equals(status) || CANCELLED.equals(status); }
        public class_1799 toStack() { return decodeStack(itemNbt); }
        /**
         * A blank fingerprint is never valid, whatever the item data.
         */
        public boolean hasValidFingerprint() { return !itemFingerprint.isBlank() && itemFingerprint.equals(MarketRequestPolicy.fingerprint(itemNbt)); }
        public int priceValue() {
            // Multiplied in long and clamped. For example, 999,999 coins at a value of 10,000 each
            // would be 9,999,990,000, which clamps to 2,147,483,647.
            long value = (long) totalPriceCoins * MoneyManager.valueFor(priceCoinType);
            return (int) Math.min(Integer.MAX_VALUE, value);
        }
        public String priceText() { return MoneyManager.describeCoins(totalPriceCoins, priceCoinType); }
        public UUID requestId() { return validUuid(id) ? UUID.fromString(id) : null; }
    }

    /**
     * A pending result has success false, so callers must check pending separately.
     */
    public record BuyRequestResult(boolean success, boolean pending, String message, PurchaseRequest request) {
        static BuyRequestResult success(PurchaseRequest request, String message) { return new BuyRequestResult(true, false, message, request); }
        static BuyRequestResult pending(PurchaseRequest request, String message) { return new BuyRequestResult(false, true, message, request); }
        static BuyRequestResult error(String message) { return new BuyRequestResult(false, false, message, null); }
        public static BuyRequestResult errorResult(String message) { return error(message); }
    }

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

        /**
         * Only the lower bound of 1 is applied here. The 999,999 cap is applied by normalize().
         * The actor's code and display name are copied from the profile at creation time.
         */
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
         * Offer transactions keep requestId empty and point at the offer through offerId.
         */
        static MarketTransaction createOffer(String id, MarketTransactionState.Type type, int offerId, class_3222 actor, String payloadNbt, String coinType, int priceCoins) {
            MarketTransaction transaction = create(id, type, UUID.randomUUID().toString(), actor, payloadNbt, coinType, priceCoins);
            transaction.requestId = "";
            transaction.offerId = Math.max(0, offerId);
            return transaction;
        }

        boolean normalize() {
            String previousPhase = phase;
            id = validUuid(id) ? id : "";
            requestId = validUuid(requestId) ? requestId : "";
            offerId = Math.max(0, offerId);
            actorUuid = validUuid(actorUuid) ? actorUuid : "";
            actorCode = Math.max(0, actorCode);
            actorName = clean(actorName, "Inconnu", 64);
            type = type().name();
            // Type and phase are canonicalised first so the HOLD checks below override them.
            // Unknown names become CREATE_REQUEST and HOLD.
            phase = phase().name();
            payloadNbt = payloadNbt == null ? "" : payloadNbt;
            // An oversized payload is not trimmed. The transaction is parked in HOLD with the
            // payload kept.
            if (!isItemNbtWithinLimit(payloadNbt)) phase = MarketTransactionState.Phase.HOLD.name();
            priceCoinType = MoneyManager.normalizeCoinType(priceCoinType);
            totalPriceCoins = Math.max(1, Math.min(999_999, totalPriceCoins));
            // Holds the transaction rather than settling it with tax figures that do not add up to
            // the price.
            if (marketTaxSnapshot && !validMarketTaxSnapshot()) phase = MarketTransactionState.Phase.HOLD.name();
            createdAt = safeString(createdAt, 64);
            // Reports a change only when the phase moved. Other field cleanups do not count.
            return !Objects.equals(previousPhase, phase);
        }

        /**
         * Only BUY_OFFER transactions take a snapshot, and the gross must equal the current
         * priceValue(). The tax-plus-net sum is checked in long arithmetic so two large ints
         * cannot wrap into a false match. When this returns false after the fields were set, the
         * flag stays on, so the next normalize() moves the phase to HOLD and marketTax() returns
         * null.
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
         * A frozen snapshot takes precedence over a fresh preview, so a buy keeps the figures it
         * was frozen with. Returns null for non-buy transactions and for a snapshot that no longer
         * checks out.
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

        private boolean validMarketTaxSnapshot() {
            // The snapshot is rebuilt from today's priceValue(), so any later change to the coin
            // count or coin type invalidates it.
            if (frozenTaxValue < 0 || frozenNetValue < 0 || frozenTaxPercent < 0 || frozenTaxPercent > 100) return false;
            // The tax rounds up and is at least 1 whenever a non-zero percentage applies.
            int expectedTax = frozenTaxPercent == 0 ? 0 : (int) Math.max(1L, ((long) priceValue() * frozenTaxPercent + 99L) / 100L);
            // For example, a price of 250 at 5% gives (1250 + 99) / 100 = 13 tax and 237 net. A
            // price of 10 at 1% gives (10 + 99) / 100 = 1.
            return frozenTaxValue == expectedTax && (long) frozenTaxValue + frozenNetValue == priceValue();
        }
        MarketTransactionState.Type type() { try { return MarketTransactionState.Type.valueOf(type == null ? "" : type); } catch (IllegalArgumentException exception) { return MarketTransactionState.Type.CREATE_REQUEST; } }
        MarketTransactionState.Phase phase() { try { return MarketTransactionState.Phase.valueOf(phase == null ? "" : phase); } catch (IllegalArgumentException exception) { return MarketTransactionState.Phase.HOLD; } }
        boolean terminal() { return phase() == MarketTransactionState.Phase.COMPLETE || phase() == MarketTransactionState.Phase.REFUNDED; }
        int priceValue() { long value = (long) totalPriceCoins * MoneyManager.valueFor(priceCoinType); return (int) Math.min(Integer.MAX_VALUE, value); }
        class_1799 toStack() { return decodeStack(payloadNbt); }
    }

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

        /**
         * The price is stored unclamped until normalize(). available starts at 0, so isActive() is
         * false until stock is added.
         */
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

        boolean normalize() {
            String previous = itemUnitSnbt;
            id = Math.max(0, id);
            sellerUuid = validUuid(sellerUuid) ? sellerUuid : "";
            sellerCode = Math.max(0, sellerCode);
            sellerName = clean(sellerName, "Inconnu", 64);
            // tavernRef is trimmed and lowercased so equal references compare equal in key().
            tavernRef = tavernRef == null ? "" : tavernRef.trim().toLowerCase(Locale.ROOT);
            recipeId = TavernProductPolicy.normalizeRecipeId(recipeId);
            itemName = clean(itemName, "Produit", 80);
            itemUnitSnbt = itemUnitSnbt == null ? "" : itemUnitSnbt;
            // valid() compares this with exact equals, so it only passes when
            // TavernStockPolicy.fingerprint yields the same lowercase text.
            fingerprint = fingerprint == null ? "" : fingerprint.toLowerCase(Locale.ROOT);
            // Stock is kept between 0 and 4096.
            available = Math.max(0, Math.min(4096, available));
            coinType = MoneyManager.normalizeCoinType(coinType);
            unitPrice = Math.max(1, Math.min(999_999, unitPrice));
            title = clean(title, itemName, 80);
            // This can only clear active, never set it. A normalize() run while available is 0
            // turns the offer off, and normalize() does not turn it back on.
            active = active && available > 0;
            createdAt = safeString(createdAt, 64);
            updatedAt = safeString(updatedAt, 64);
            // True only when itemUnitSnbt changed, which means it was null.
            return !Objects.equals(previous, itemUnitSnbt);
        }

        TavernStockPolicy.OfferKey key() {
            return new TavernStockPolicy.OfferKey(sellerUuid, sellerCode, tavernRef, recipeId, fingerprint, coinType, unitPrice);
        }

        /**
         * Decodes the item on every call. The offer is valid only when it has a positive id, a
         * valid key, item data within the size limit with a matching fingerprint, and a non-empty
         * decoded TavernProductItem that carries metadata.
         */
        boolean valid() {
            class_1799 decoded = decodeStack(itemUnitSnbt);
            return id > 0 && key().valid() && isItemNbtWithinLimit(itemUnitSnbt) && TavernStockPolicy.fingerprint(itemUnitSnbt).equals(fingerprint)
                && !decoded.method_7960() && decoded.method_7909() instanceof TavernProductItem
                && TavernProductItem.metadata(decoded).isPresent();
        }

        public boolean isActive() { return active && available > 0 && valid(); }

        public class_1799 toStack(int quantity) {
            // Quantity must be 1 to 16, the same range normalize() enforces on transactions.
            if (!valid() || quantity < 1 || quantity > 16) return class_1799.field_8037;
            class_1799 stack = decodeStack(itemUnitSnbt);
            stack.method_7939(quantity);
            return stack;
        }

        public String priceText() { return MoneyManager.describeCoins(unitPrice, coinType) + " / unité"; }
        UUID sellerUuid() { return validUuid(sellerUuid) ? UUID.fromString(sellerUuid) : null; }
    }

    /**
     * As with BuyRequestResult, pending results carry success false.
     */
    public record TavernStockResult(boolean success, boolean pending, String message, TavernStockOffer offer) {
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
         * The payload is stored with its count set to quantity. If it decodes to an empty stack,
         * payloadSnbt stays "" and the input is not kept. A null seller leaves sellerUuid empty.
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

        boolean normalize() {
            String previous = phase;
            id = validUuid(id) ? id : "";
            // Matching is case-insensitive and the stored kind is lowercased. Anything else
            // becomes "hold".
            kind = switch (kind == null ? "" : kind.toLowerCase(Locale.ROOT)) {
                case "deposit", "buy", "withdraw" -> kind.toLowerCase(Locale.ROOT);
                default -> "hold";
            };
            // Unknown or null phase names fall back to REFUNDING here, whereas MarketTransaction
            // falls back to HOLD. Exception is caught so that a null from valueOf is covered too.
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
         * The first cast makes the whole product long. For example, 16 × 999,999 = 15,999,984
         * before the coin value is applied, and the result cannot wrap.
         */
        long totalValue() { return (long) quantity * unitPrice * MoneyManager.valueFor(coinType); }
    }
}
