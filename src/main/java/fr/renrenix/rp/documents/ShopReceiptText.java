/*
 * Builds the title and the '|'-separated content of a purchase receipt; '|' is the line-break
 * marker that DocumentWrittenBookData.project turns into newlines.
 */
package fr.renrenix.rp.documents;

import java.util.Locale;

public record ShopReceiptText(String title, String content) {
	public static ShopReceiptText forPurchase(String buyerName, String buyerCode, String offerTitle,
			String itemName, int itemAmount, String sellerName, int sellerCode, String priceText) {
		return new ShopReceiptText("Reçu d'achat · " + offerTitle,
				"Acheteur : " + buyerName
						+ "|Code RP de l'acheteur : " + buyerCode
						+ "|Achat : " + offerTitle
						+ "|Marchandise : " + itemName + " × " + itemAmount
						+ "|Vendeur : " + sellerName
						+ "|Code RP du vendeur : " + String.format(Locale.ROOT, "%04d", sellerCode)
						+ "|Montant : " + priceText
						+ "|Règlement : Achat réglé.");
	}
}
