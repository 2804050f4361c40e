/*
 * Lists the three product categories, each with a stable id and a French display name, and
 * resolves free text to one of them.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.Locale;
import java.util.Optional;

public enum TavernProductCategory {
    SIMPLE_MEAL("plat_simple", "Plat simple"),
    DRINK("boisson", "Boisson"),
    RARE_MEAL("repas_rare", "Repas rare");

    private final String id;
    private final String displayName;

    TavernProductCategory(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }

    /**
     * Input is stripped and lowercased with the root locale, so " Bière " and "DRINK" both match.
     * "alcool", "biere" and "soft" also map to DRINK, while null or unknown text yields an empty
     * Optional.
     */
    public static Optional<TavernProductCategory> find(String value) {
        return switch (normalize(value)) {
            case "plat_simple", "plat-simple", "simple", "plat" -> Optional.of(SIMPLE_MEAL);
            case "boisson", "drink", "soft", "alcool", "biere", "bière" -> Optional.of(DRINK);
            case "repas_rare", "repas-rare", "rare", "festin" -> Optional.of(RARE_MEAL);
            default -> Optional.empty();
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
