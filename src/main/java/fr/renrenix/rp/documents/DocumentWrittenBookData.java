/*
 * Builds a written-book style tag from a stored document tag. It sets a marker flag, a title of at
 * most 32 chars (default "Document RP"), the display author and a generation, then joins the
 * content (with '|' turned into line breaks), any signature listing and any seal listing into one
 * text. That text is split into pages of at most 2048 chars.
 */
package fr.renrenix.rp.documents;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;

public final class DocumentWrittenBookData {
	public static final String MARKER = "RenrenixRpDocument";
	private DocumentWrittenBookData() {}

	public static class_2487 project(class_2487 source) {
		class_2487 nbt = source.method_10553();
		nbt.method_10556(MARKER, true);
		String title = source.method_10558("Title");
		if (title.isBlank()) title = "Document RP";
		int end = Math.min(32, title.length());
		// Stepping back one char when the cut would end on a high surrogate keeps a surrogate pair
		// whole, e.g. a 40-char title whose 32nd char is a high surrogate is cut to 31.
		if (end < title.length() && Character.isHighSurrogate(title.charAt(end - 1))) end--;
		nbt.method_10582("title", title.substring(0, end));
		nbt.method_10582("author", DocumentProvenance.displayAuthor(source));
		// A generation already present is kept; only a missing one is set to 0.
		if (!nbt.method_10545("generation")) nbt.method_10569("generation", 0);
		nbt.method_10556("resolved", true);
		String text = source.method_10558("Content").replace('|', '\n');
		String proof = DocumentProvenance.displaySignatures(source);
		if (!proof.isBlank()) text += "\n\nSignatures\n" + proof;
		String seals = DocumentSealHistory.display(source);
		if (!seals.isBlank()) text += "\n\nSceaux\n" + seals;
		class_2499 pages = new class_2499();
		for (int offset = 0; offset < text.length();) {
			int nextOffset = Math.min(text.length(), offset + 2048);
			// The same surrogate rule applies at every page boundary.
			if (nextOffset < text.length() && Character.isHighSurrogate(text.charAt(nextOffset - 1))) nextOffset--;
			pages.add(class_2519.method_23256(class_2561.class_2562.method_10867(
					class_2561.method_43470(text.substring(offset, nextOffset)))));
			offset = nextOffset;
		}
		// Empty text (no content, signatures or seals) still yields exactly one empty page.
		if (pages.isEmpty()) pages.add(class_2519.method_23256(class_2561.class_2562.method_10867(
				class_2561.method_43473())));
		nbt.method_10566("pages", pages);
		return nbt;
	}
}
