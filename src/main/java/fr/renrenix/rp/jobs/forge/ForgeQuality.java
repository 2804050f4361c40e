/*
 * Four forge quality tiers, each with an id and a default French label. parse maps loose French or
 * English text to a tier.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.Locale;

public enum ForgeQuality {
    STANDARD("standard", "Standard"),
    GOOD("bonne", "Bonne qualite"),
    EXCELLENT("excellente", "Excellente"),
    MASTERPIECE("chef_oeuvre", "Chef-d'oeuvre");

    private final String id;
    private final String defaultLabel;

    ForgeQuality(String id, String defaultLabel) {
        this.id = id;
        this.defaultLabel = defaultLabel;
    }

    public String id() {
        return id;
    }

    public String defaultLabel() {
        return defaultLabel;
    }

    public static ForgeQuality parse(String value) {
        // After trimming and lowercasing, hyphens, spaces and apostrophes become underscores, so
        // "Chef-d'oeuvre" turns into "chef_d_oeuvre" and maps to MASTERPIECE. Null or unrecognized
        // text falls back to STANDARD.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_').replace('\'', '_');
        return switch (normalized) {
            case "bonne", "good", "bonne_qualite" -> GOOD;
            case "excellente", "excellent" -> EXCELLENT;
            case "chef_oeuvre", "chef_d_oeuvre", "masterpiece" -> MASTERPIECE;
            default -> STANDARD;
        };
    }
}
