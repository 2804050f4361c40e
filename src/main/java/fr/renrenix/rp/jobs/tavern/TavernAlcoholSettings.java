/*
 * Holds a tavern drink's alcohol kind, whether its effects apply, and their length in seconds. The
 * compact constructor normalizes the values so that effects are on only when the kind is not NONE
 * and the seconds fall in 1–600. Kind.from maps French and English names onto kinds.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.Locale;

/** Réglages d'alcool d'une taverne. */
public record TavernAlcoholSettings(Kind kind, boolean effectsEnabled, int effectSeconds) {
    /**
     * For example, 900 s becomes 600, and -5 becomes 0, which also turns effects off.
     */
    public TavernAlcoholSettings {
        kind = kind == null ? Kind.NONE : kind;
        effectSeconds = Math.max(0, Math.min(600, effectSeconds));
        if (kind == Kind.NONE) {
            effectsEnabled = false;
            effectSeconds = 0;
        } else if (effectSeconds == 0) {
            effectsEnabled = false;
        }
    }

    public static TavernAlcoholSettings none() {
        return new TavernAlcoholSettings(Kind.NONE, false, 0);
    }

    public enum Kind {
        NONE("aucun"),
        BEER("biere"),
        WINE("vin"),
        MEAD("hydromel");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Null or unknown text gives NONE instead of an error.
         */
        public static Kind from(String value) {
            String clean = value == null ? "" : value.strip().toLowerCase(java.util.Locale.ROOT);
            return switch (clean) {
                case "biere", "bière", "beer" -> BEER;
                case "vin", "wine" -> WINE;
                case "hydromel", "mead" -> MEAD;
                default -> NONE;
            };
        }
    }
}
