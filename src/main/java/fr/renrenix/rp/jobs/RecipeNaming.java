/*
 * Checks a player-typed recipe name and derives a lowercase ASCII id from it, returning both, or
 * an error message, in a Parsed record.
 */
package fr.renrenix.rp.jobs;

import java.text.Normalizer;
import java.util.Locale;

/** Converts a free-form recipe name into a display label and a normalized identifier. */
public final class RecipeNaming {
    public static final int MAX_LABEL_LENGTH = 96;
    public static final int MAX_ID_LENGTH = 48;

    private RecipeNaming() {}

    /**
     * The order is: strip, reject an empty label, one over 96 UTF-16 units, or one holding control
     * characters, then build the id.
     */
    public static Parsed fromLabel(String requestedLabel) {
        String label = requestedLabel == null ? "" : requestedLabel.strip();
        if (label.isEmpty()) {
            return Parsed.invalid("Le nom visible de la recette ne peut pas être vide.");
        }
        if (label.length() > MAX_LABEL_LENGTH) {
            return Parsed.invalid("Le nom visible de la recette est limité à " + MAX_LABEL_LENGTH + " caractères.");
        }
        if (label.codePoints().anyMatch(Character::isISOControl)) {
            return Parsed.invalid("Le nom visible de la recette contient un caractère interdit.");
        }
        // Accents are removed, apostrophes dropped, each other run of disallowed characters
        // becomes one "_", and separators are trimmed at both ends. Example: "Épée d'or ++" →
        // "epee dor ++" → "epee_dor_" → "epee_dor".
        String id = Normalizer.normalize(label, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace("'", "")
                .replace("’", "")
                .replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^[._-]+|[._-]+$", "");
        // The id is cut to 48 characters, then trailing separators are removed again so it never
        // ends in one.
        if (id.length() > MAX_ID_LENGTH) {
            id = id.substring(0, MAX_ID_LENGTH).replaceAll("[._-]+$", "");
        }
        // A label made only of symbols or non-Latin letters reduces to "" and is refused.
        if (id.isEmpty()) {
            return Parsed.invalid("Le nom visible doit contenir au moins une lettre latine ou un chiffre.");
        }
        return new Parsed(true, id, label, "");
    }

    public record Parsed(boolean valid, String id, String label, String error) {
        /**
         * Invalid results carry an empty id and label, so only the error is meaningful.
         */
        private static Parsed invalid(String error) {
            return new Parsed(false, "", "", error);
        }
    }
}
