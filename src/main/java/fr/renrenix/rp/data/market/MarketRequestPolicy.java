/*
 * Validates a new buy request and later checks whether a given delivery may fulfil it, with no
 * game or storage access. admit returns the cleaned title, normalized profession and purpose keys,
 * and a SHA-256 fingerprint of the item SNBT. canFulfill compares that stored fingerprint and
 * quantity with the delivered ones. normalizeChannel and fingerprint serve both paths, so values
 * stored at admission are compared in the same form at fulfilment.
 */
package fr.renrenix.rp.data.market;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Règles économiques pures du marché des commandes.
 */
public final class MarketRequestPolicy {
	public static final int MAX_QUANTITY = 64;
	public static final int MAX_TOTAL_PRICE_COINS = 999_999;
	public static final int MAX_ITEM_SNBT_CHARS = 32_768;
	public static final int MAX_TITLE_CHARS = 80;
	public static final int MAX_CHANNEL_CHARS = 32;

	private MarketRequestPolicy() {}

	public enum Rejection {
		NONE,
		INVALID_QUANTITY,
		INVALID_PRICE,
		INVALID_ITEM,
		ITEM_TOO_LARGE,
		INVALID_PROFESSION,
		INVALID_PURPOSE,
		SELF_FULFILLMENT,
		WRONG_PROFESSION,
		WRONG_ITEM,
		WRONG_QUANTITY,
		REQUEST_UNAVAILABLE
	}

	public record Admission(boolean allowed, Rejection rejection, String title,
			String serviceProfession, String purpose, String fingerprint) {}

	/**
	 * The first failing check wins, in the order quantity, price, item presence, item size,
	 * profession, purpose, so quantity 0 with price 0 reports INVALID_QUANTITY only; a denial
	 * carries empty strings.
	 */
	public static Admission admit(int quantity, int totalPriceCoins, String itemSnbt,
			String title, String fallbackTitle, String serviceProfession, String purpose) {
		if (quantity < 1 || quantity > MAX_QUANTITY) return denied(Rejection.INVALID_QUANTITY);
		if (totalPriceCoins < 1 || totalPriceCoins > MAX_TOTAL_PRICE_COINS)
			return denied(Rejection.INVALID_PRICE);
		if (itemSnbt == null || itemSnbt.isBlank()) return denied(Rejection.INVALID_ITEM);
		if (itemSnbt.length() > MAX_ITEM_SNBT_CHARS) return denied(Rejection.ITEM_TOO_LARGE);
		String profession = normalizeChannel(serviceProfession);
		// A null or blank profession is accepted and stored as "", which canFulfill treats as open
		// to any provider; only a non-blank value that normalizeChannel rejects fails, such as
		// "Forge!" with its "!".
		if (serviceProfession != null && !serviceProfession.isBlank() && profession.isBlank())
			return denied(Rejection.INVALID_PROFESSION);
		String purposeKey = normalizeChannel(purpose);
		if (purpose != null && !purpose.isBlank() && purposeKey.isBlank())
			return denied(Rejection.INVALID_PURPOSE);
		return new Admission(true, Rejection.NONE, cleanTitle(title, fallbackTitle),
			profession, purposeKey, fingerprint(itemSnbt));
	}

	/**
	 * Ordre des vérifications : disponibilité, identité du prestataire, profession, quantité, puis comparaison
	 * du matériel.
	 */
	public static Rejection canFulfill(boolean requestActive, String requesterUuid, String providerUuid,
			String requiredProfession, String providerProfession,
			String expectedFingerprint, String actualFingerprint,
			int expectedQuantity, int actualQuantity) {
		if (!requestActive) return Rejection.REQUEST_UNAVAILABLE;
		// A null requester never counts as self-fulfilment.
		if (requesterUuid != null && requesterUuid.equals(providerUuid)) return Rejection.SELF_FULFILLMENT;
		String requiredKey = normalizeChannel(requiredProfession);
		// Both sides are normalized, so " Smith" and "smith" match.
		if (!requiredKey.isBlank() && !requiredKey.equals(normalizeChannel(providerProfession)))
			return Rejection.WRONG_PROFESSION;
		if (expectedQuantity != actualQuantity) return Rejection.WRONG_QUANTITY;
		// An empty expected fingerprint is always WRONG_ITEM, so two empty fingerprints never
		// count as a match.
		if (expectedFingerprint == null || expectedFingerprint.isBlank()
			|| !expectedFingerprint.equals(actualFingerprint)) return Rejection.WRONG_ITEM;
		return Rejection.NONE;
	}

	/**
	 * Gives 64 lowercase hex characters from the UTF-8 bytes, or "" for the same inputs admit
	 * rejects as INVALID_ITEM or ITEM_TOO_LARGE.
	 */
	public static String fingerprint(String itemSnbt) {
		if (itemSnbt == null || itemSnbt.isBlank() || itemSnbt.length() > MAX_ITEM_SNBT_CHARS) return "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(itemSnbt.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 indisponible", impossible);
		}
	}

	public static String normalizeChannel(String value) {
		if (value == null || value.isBlank()) return "";
		String clean = value.trim().toLowerCase(Locale.ROOT);
		// The 32-character limit applies after trimming and lowercasing: "  Miner.Guild " becomes
		// "miner.guild", while inner spaces or other characters yield "".
		return clean.length() <= MAX_CHANNEL_CHARS && clean.matches("[a-z0-9_.-]+") ? clean : "";
	}

	public static String cleanTitle(String value, String fallback) {
		// Whitespace runs collapse to one space, a blank result takes the fallback or the default
		// title, and the result is cut to 80 characters: "  Iron   ingots " gives "Iron ingots".
		String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
		if (clean.isBlank()) clean = fallback == null || fallback.isBlank() ? "Demande d'achat" : fallback.trim();
		return clean.substring(0, Math.min(MAX_TITLE_CHARS, clean.length()));
	}

	private static Admission denied(Rejection rejection) {
		return new Admission(false, rejection, "", "", "", "");
	}
}
