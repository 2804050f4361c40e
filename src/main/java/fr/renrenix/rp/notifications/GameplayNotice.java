/*
 * Normalises the content of an in-game notification. The compact constructor requires a kind and
 * cleans both the message and the custom title, and title() returns the custom title or falls back
 * to the kind's default. Kind gives each constant a title, an icon name and a translation key, and
 * fromKey maps such a key back to a Kind.
 */
package fr.renrenix.rp.notifications;

import java.util.Locale;

/** Contenu normalisé d'une notification de jeu avant sa présentation. */
public record GameplayNotice(Kind kind, String message, String customTitle) {
    public static final String PREFIX = "notification.renrenix_rp.";
    /**
     * No Kind constant is named CUSTOM, so fromKey returns null for this key.
     */
    public static final String CUSTOM_KEY = PREFIX + "custom";

    public GameplayNotice(Kind kind, String message) {
        this(kind, message, "");
    }

    public GameplayNotice {
        if (kind == null) throw new IllegalArgumentException("Missing notification kind");
        message = clean(message);
        customTitle = clean(customTitle);
        // clean has already capped the title at 320 code points. This step cuts it further to 63
        // code points plus an ellipsis, 64 in all, so a 70-code-point title keeps its first 63.
        if (customTitle.codePointCount(0, customTitle.length()) > 64) {
            customTitle = customTitle.substring(0, customTitle.offsetByCodePoints(0, 63)) + "…";
        }
    }

    public String title() {
        return customTitle.isBlank() ? kind.title() : customTitle;
    }

    public static String clean(String value) {
        // Null becomes empty, and each run of control or whitespace characters collapses to one
        // space before trimming. Text over 320 code points keeps its first 319 plus an ellipsis.
        String text = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        int count = text.codePointCount(0, text.length());
        return count <= 320 ? text : text.substring(0, text.offsetByCodePoints(0, 319)) + "…";
    }

    public enum Kind {
        LEVEL("Niveau supérieur", "crown"),
        SKILL("Nouvelle maîtrise", "spark"),
        QUEST_ACCEPTED("Quête acceptée", "book"),
        QUEST_COMPLETED("Quête terminée", "banner"),
        QUEST_ABANDONED("Quête abandonnée", "book"),
        REWARD("Récompense reçue", "coin"),
        PURCHASE("Achat effectué", "coin"),
        SALE("Vente effectuée", "coin"),
        REPAIR("Équipement réparé", "hammer"),
        CRAFT("Atelier", "cauldron"),
        MAIL("Courrier", "feather"),
        DOCUMENT("Document prêt", "book"),
        BANK("Bourse et banque", "coin"),
        SUCCESS("Votre aventure", "banner");

        private final String title;
        private final String icon;

        Kind(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }

        public String title() {
            return title;
        }

        public String icon() {
            return icon;
        }

        /**
         * Derived from the constant name, so QUEST_ACCEPTED gives
         * "notification.renrenix_rp.quest_accepted". Renaming a constant changes its key.
         */
        public String key() {
            return PREFIX + name().toLowerCase(Locale.ROOT);
        }

        public static Kind fromKey(String key) {
            // Keys without PREFIX are rejected early; the rest are compared against each
            // constant's key in turn, and no match yields null.
            if (key == null || !key.startsWith(PREFIX)) return null;
            for (Kind kind : values()) {
                if (kind.key().equals(key)) return kind;
            }
            return null;
        }
    }
}
