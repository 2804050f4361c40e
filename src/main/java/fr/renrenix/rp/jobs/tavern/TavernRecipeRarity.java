/*
 * Lists the four recipe rarities, each with a stable lowercase id written into recipe records and
 * a display name.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.Locale;
import java.util.Optional;

public enum TavernRecipeRarity {
    COMMON("commune", "Commune"),
    ADVANCED("avancee", "Avancée"),
    RARE("rare", "Rare"),
    EXCEPTIONAL("exceptionnelle", "Exceptionnelle");

    private final String id;
    private final String displayName;

    TavernRecipeRarity(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Accepts the id plus French and English variants after stripping and lowercasing, so "
     * Avancée " and "advanced" both give ADVANCED; null or any other text gives empty.
     */
    public static Optional<TavernRecipeRarity> find(String value) {
        String clean = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "commune", "commun", "common" -> Optional.of(COMMON);
            case "avancee", "avancée", "avance", "advanced" -> Optional.of(ADVANCED);
            case "rare" -> Optional.of(RARE);
            case "exceptionnelle", "exceptionnel", "exceptional" -> Optional.of(EXCEPTIONAL);
            default -> Optional.empty();
        };
    }
}
