package fr.renrenix.rp.jobs.alchemy;

import java.util.Locale;
import java.util.Optional;

public enum AlchemyRecipeRarity {
    COMMUNE("commune", "Commune"),
    AVANCEE("avancee", "Avancée"),
    RARE("rare", "Rare"),
    EXCEPTIONNELLE("exceptionnelle", "Exceptionnelle");

    private final String id;
    private final String displayName;

    AlchemyRecipeRarity(String id, String displayName) {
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
     * Matching ignores case and surrounding spaces, and accepts ids, accented, masculine and
     * English forms. Null or unknown input is empty.
     */
    public static Optional<AlchemyRecipeRarity> find(String value) {
        String clean = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "commune", "commun", "common" -> Optional.of(COMMUNE);
            case "avancee", "avancée", "avance", "avancé", "advanced" -> Optional.of(AVANCEE);
            case "rare" -> Optional.of(RARE);
            case "exceptionnelle", "exceptionnel", "exceptional" -> Optional.of(EXCEPTIONNELLE);
            default -> Optional.empty();
        };
    }

    /** Like find, but stored values that are missing or unknown read as COMMUNE. */
    public static AlchemyRecipeRarity parse(String value) {
        return find(value).orElse(COMMUNE);
    }
}
