package fr.renrenix.rp.jobs.forge;

import java.util.Locale;

/**
 * What a forge recipe does: make a new item, repair a damaged one, or reforge an existing one.
 */
public enum ForgeWorkType {
    CRAFT("fabrication"),
    REPAIR("reparation"),
    REFORGE("reforge");

    private final String id;

    ForgeWorkType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Takes French and English spellings, ignoring case and surrounding spaces. Anything
     * unrecognised, null included, gives CRAFT.
     */
    public static ForgeWorkType parse(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "reparation", "réparation", "repair" -> REPAIR;
            case "reforge", "reforger" -> REFORGE;
            default -> CRAFT;
        };
    }
}
