/*
 * Lists the forge offer types with their stored ids and turns loosely typed text back into a type.
 * parse trims, lowercases and turns dashes and spaces into underscores, so "Equipement-Debutant"
 * yields BEGINNER_EQUIPMENT.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.Locale;

/**
 * Types d'offre d'aide de la forge, avec leurs identifiants et les alias
 * acceptés par {@link #parse(String)}.
 */
public enum ForgeRescueOfferType {
    BEGINNER_EQUIPMENT("equipement_debutant"),
    SIMPLE_REPAIR("reparation_simple");

    private final String id;

    ForgeRescueOfferType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Null input becomes the empty string and, like any unknown word, yields null, which callers
     * must handle.
     */
    public static ForgeRescueOfferType parse(String value) {
        String normalized = value == null
                ? ""
                : value.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
        return switch (normalized) {
            case "equipement", "debutant", "equipement_debutant" ->
                    BEGINNER_EQUIPMENT;
            case "reparation", "simple", "reparation_simple" -> SIMPLE_REPAIR;
            default -> null;
        };
    }
}
