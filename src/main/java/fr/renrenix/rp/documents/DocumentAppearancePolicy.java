/*
 * Reports a document as finalized only when it has at least one non-blank signature string and at
 * least one non-blank seal string; null is never finalized.
 */
package fr.renrenix.rp.documents;

import net.minecraft.class_2487;

public final class DocumentAppearancePolicy {
	private DocumentAppearancePolicy() {}

	public static boolean finalized(class_2487 document) {
		if (document == null) return false;
		boolean signed = !document.method_10558("Signature").isBlank()
			|| !document.method_10558("Signatures").isBlank();
		boolean sealed = !document.method_10558("Seal").isBlank()
			|| !document.method_10558("Seals").isBlank()
			|| !document.method_10558("OfficialSeal").isBlank();
		return signed && sealed;
	}
}
