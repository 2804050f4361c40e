package fr.renrenix.rp.client.screen;

import java.util.Locale;

final class DocumentReaderText {
	private DocumentReaderText() {
	}

	/**
	 * Non-letter documents whose stored title is only a generic letter name
	 * show the type label instead.
	 */
	static String displayTitle(String technicalKey, String storedTitle, String typeLabel) {
		String fallback = typeLabel == null || typeLabel.isBlank()
				? "DOCUMENT OFFICIEL"
				: typeLabel.trim();
		if (storedTitle == null || storedTitle.isBlank()) {
			return fallback;
		}
		String title = storedTitle.trim();
		String normalized = title.toLowerCase(Locale.ROOT);
		// Only non-letter types lose a title of "lettre" or "lettre officielle", matched after
		// trimming and ignoring case, so " Lettre " shows the type label.
		if (!"lettre".equals(technicalKey)
			&& ("lettre officielle".equals(normalized) || "lettre".equals(normalized))) {
			return fallback;
		}
		return title;
	}
}
