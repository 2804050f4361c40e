/*
 * Holds stateless rules for finite tavern stock. It builds a normalized offer key that decides
 * whether a deposit may restock an existing offer, and hashes an item's text form into a
 * fingerprint. It also bounds stock per offer and judges purchases in a fixed order with an
 * overflow-checked total. Every method computes its answer from its arguments alone. Bad input
 * comes back as an empty OptionalInt, an empty string, a false or a refusal decision.
 */
package fr.renrenix.rp.jobs.tavern;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;

/** Pure transaction and finite-stock policy for typed Tavern products. */
public final class TavernStockPolicy {
    /**
     * These cap the fingerprint input length, the stock one offer may hold, the quantity per
     * purchase and the unit price. 16 × 999,999 = 15,999,984, which fits in an int.
     */
    public static final int MAX_ITEM_NBT_CHARS = 32768;
    public static final int MAX_STOCK_PER_OFFER = 4096;
    public static final int MAX_PURCHASE_QUANTITY = 16;
    public static final int MAX_UNIT_PRICE = 999_999;

    private TavernStockPolicy() {
    }

    public enum Source {
        FINITE_TAVERNIER_STOCK,
        EXPLICIT_ADMIN_INFINITE
    }

    public enum PurchaseDecision {
        ALLOWED, INVALID_OFFER, OWN_OFFER, INVALID_QUANTITY,
        SOLD_OUT, INSUFFICIENT_STOCK, PRICE_OVERFLOW
    }

    /**
     * Every field that makes an offer economically identical; display names are
     * not part of the key.
     */
    public record OfferKey(
            String sellerUuid, int sellerCode, String tavernReference,
            String recipeId, String productFingerprint,
            String coinType, int unitPrice
    ) {
        /**
         * Normalizing here makes the record's equality compare canonical values: case and
         * surrounding spaces are ignored, and coin aliases collapse to or/argent. A malformed
         * seller UUID becomes empty and negative code or price becomes 0, which valid() then
         * rejects.
         */
        public OfferKey {
            sellerUuid = normalizeUuid(sellerUuid);
            sellerCode = Math.max(0, sellerCode);
            tavernReference = normalize(tavernReference);
            recipeId = TavernProductPolicy.normalizeRecipeId(recipeId);
            productFingerprint = normalize(productFingerprint);
            coinType = normalizeCoin(coinType);
            unitPrice = Math.max(0, unitPrice);
        }

        public boolean valid() {
            // The fingerprint must be 64 lowercase hex characters, the shape fingerprint returns.
            // Since normalize lowercases, an upper-case digest also passes.
            return !sellerUuid.isBlank()
                    && sellerCode > 0
                    && TavernReference.parse(tavernReference).isPresent()
                    && !recipeId.isBlank()
                    && productFingerprint.matches("[0-9a-f]{64}")
                    && (coinType.equals("or") || coinType.equals("argent"))
                    && unitPrice >= 1
                    && unitPrice <= MAX_UNIT_PRICE;
        }
    }

    public static boolean persistsInPlayerShop(Source source) {
        return source == Source.FINITE_TAVERNIER_STOCK;
    }

    public static boolean belongsToNpcTrade(Source source) {
        return source == Source.EXPLICIT_ADMIN_INFINITE;
    }

    public static String fingerprint(String exactUnitSnbt) {
        // Blank or oversized input gives an empty result, which OfferKey.valid rejects because it
        // requires 64 hex characters.
        if (exactUnitSnbt == null || exactUnitSnbt.isBlank()
                || exactUnitSnbt.length() > MAX_ITEM_NBT_CHARS) {
            return "";
        }
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(
                    exactUnitSnbt.getBytes(StandardCharsets.UTF_8)
            ));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 indisponible", impossible);
        }
    }

    public static boolean canRestock(OfferKey existing, OfferKey incoming) {
        // Both keys must be valid and equal in all seven normalized components, so a different
        // price, coin or fingerprint cannot restock.
        return existing != null && incoming != null
                && existing.valid() && incoming.valid()
                && Objects.equals(existing, incoming);
    }

    /** Returns an empty result when inputs are out of range or the per-offer stock limit would be exceeded. */
    public static OptionalInt stockAfterRestock(int current, int deposited) {
        // The last test is written as current > MAX - deposited so the addition cannot overflow.
        // For example, current 4000 with deposited 96 gives 4096, while deposited 97 is refused.
        if (current < 0 || current > MAX_STOCK_PER_OFFER
                || deposited <= 0 || deposited > MAX_STOCK_PER_OFFER
                || current > MAX_STOCK_PER_OFFER - deposited) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(current + deposited);
    }

    public static PurchaseDecision purchaseDecision(
            boolean offerValid, boolean ownOffer, int available,
            int requested, int unitPrice
    ) {
        // The first failing reason wins, in this order: offer, own offer, quantity, stock,
        // overflow. For example, available 0 with requested 20 gives INVALID_QUANTITY, not
        // SOLD_OUT.
        if (!offerValid || available < 0
                || unitPrice < 1 || unitPrice > MAX_UNIT_PRICE) {
            return PurchaseDecision.INVALID_OFFER;
        }
        if (ownOffer) {
            return PurchaseDecision.OWN_OFFER;
        }
        if (requested <= 0 || requested > MAX_PURCHASE_QUANTITY) {
            return PurchaseDecision.INVALID_QUANTITY;
        }
        if (available == 0) {
            return PurchaseDecision.SOLD_OUT;
        }
        if (available < requested) {
            return PurchaseDecision.INSUFFICIENT_STOCK;
        }
        // Within the current limits the total never exceeds Integer.MAX_VALUE, so PRICE_OVERFLOW
        // needs larger limits to occur.
        return totalCoins(unitPrice, requested).isEmpty()
                ? PurchaseDecision.PRICE_OVERFLOW
                : PurchaseDecision.ALLOWED;
    }

    public static OptionalInt totalCoins(int unitPrice, int quantity) {
        if (unitPrice < 1 || unitPrice > MAX_UNIT_PRICE
                || quantity < 1 || quantity > MAX_PURCHASE_QUANTITY) {
            return OptionalInt.empty();
        }
        // Multiplying as long avoids the int wrap-around that would hide an overflow.
        long total = (long) unitPrice * quantity;
        return total > Integer.MAX_VALUE
                ? OptionalInt.empty() : OptionalInt.of((int) total);
    }

    public static OptionalInt stockAfterReservation(int available, int quantity) {
        // Uses a valid foreign offer at price 1, so only quantity range and stock can fail. For
        // example, available 5 with quantity 3 gives 2.
        if (purchaseDecision(true, false, available, quantity, 1)
                != PurchaseDecision.ALLOWED) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(available - quantity);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private static String normalizeUuid(String value) {
        try {
            String clean = normalize(value);
            // A value that parses but does not print back identically, such as a shortened form,
            // becomes empty and fails valid().
            return UUID.fromString(clean).toString().equals(clean) ? clean : "";
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    private static String normalizeCoin(String value) {
        String clean = normalize(value);
        // Aliases map onto the two coin names OfferKey.valid accepts, and anything else becomes
        // empty and invalidates the key.
        return switch (clean) {
            case "or", "gold", "au", "g" -> "or";
            case "argent", "silver", "ag", "s" -> "argent";
            default -> "";
        };
    }
}
