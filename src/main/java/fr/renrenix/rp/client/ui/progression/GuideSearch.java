package fr.renrenix.rp.client.ui.progression;

import java.text.Normalizer;
import java.util.Locale;

/** Free-text search over guide and wiki entries. */
public final class GuideSearch {
    private GuideSearch() {
    }

    /**
     * True when every whitespace-separated word of the query appears in the title or the body.
     * Case and accents are ignored, so "metier" finds "Métier". A blank query matches everything.
     */
    public static boolean matches(String query, String title, String body) {
        String haystack = normalize(title) + " " + normalize(body);
        for (String word : normalize(query).split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String value) {
        String text = value == null ? "" : value;
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }
}
