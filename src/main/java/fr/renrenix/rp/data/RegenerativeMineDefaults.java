/*
 * Holds a fixed table that maps ore blocks to their main drop, with a positive weight and an audit
 * flag for each. It also reduces a block or drop path to a material key, so that an ore and its
 * drop give the same key: "deepslate_iron_ore" and "raw_iron" both give "iron".
 */
package fr.renrenix.rp.data;

import java.util.List;
import java.util.Locale;

/**
 * Correspondances centrales bloc -> gain de base.
 */
public final class RegenerativeMineDefaults {
    /**
     * Each Entry is checked by its constructor when this list is built, so a bad row would fail
     * class initialisation.
     */
    private static final List<Entry> ENTRIES = List.of(
        new Entry("minecraft:coal_ore", "minecraft:coal", 40D, false),
        new Entry("minecraft:iron_ore", "minecraft:raw_iron", 30D, false),
        new Entry("minecraft:copper_ore", "minecraft:raw_copper", 25D, false),
        new Entry("minecraft:gold_ore", "minecraft:raw_gold", 10D, false),
        new Entry("minecraft:redstone_ore", "minecraft:redstone", 10D, false),
        new Entry("minecraft:lapis_ore", "minecraft:lapis_lazuli", 5D, false),
        new Entry("minecraft:diamond_ore", "minecraft:diamond", 1D, true),
        new Entry("minecraft:emerald_ore", "minecraft:emerald", 0.5D, true)
    );

    private RegenerativeMineDefaults() {
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /** Normalise un identifiant de bloc ou de butin en clé de matériau. */
    public static String materialKey(final String path, final boolean block) {
        // A null path is treated as empty, and matching is case-insensitive.
        String value = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        if (block) {
            // Only the first matching prefix is removed, so "deepslate_stone_x" keeps "stone_x".
            for (final String prefix : List.of("deepslate_", "netherrack_", "nether_", "end_", "stone_")) {
                if (value.startsWith(prefix)) {
                    value = value.substring(prefix.length());
                    break;
                }
            }
            // "_ores" is tested before "_ore", because otherwise "_ores" would not end in "_ore"
            // and would be left untouched.
            if (value.endsWith("_ores")) {
                return value.substring(0, value.length() - "_ores".length());
            }
            if (value.endsWith("_ore")) {
                return value.substring(0, value.length() - "_ore".length());
            }
            return value;
        }

        if (value.startsWith("raw_")) {
            value = value.substring("raw_".length());
        }

        // After "raw_" is removed, at most one suffix is stripped, for example "gold_ingot"
        // becomes "gold".
        for (final String suffix : List.of("_ingot", "_gem", "_dust")) {
            if (value.endsWith(suffix)) {
                value = value.substring(0, value.length() - suffix.length());
                break;
            }
        }

        // Maps the lapis drop onto the key that "lapis_ore" produces.
        if ("lapis_lazuli".equals(value)) {
            return "lapis";
        }

        return value;
    }

    public record Entry(
        String blockId,
        String primaryDropItemId,
        double weight,
        boolean audit
    ) {
        /**
         * Rejects blank ids and any weight that is zero, negative, NaN or infinite.
         */
        public Entry {
            if (blockId == null
                || blockId.isBlank()
                || primaryDropItemId == null
                || primaryDropItemId.isBlank()
                || !Double.isFinite(weight)
                || weight <= 0D) {
                throw new IllegalArgumentException("Invalid regenerative-mine default entry");
            }
        }
    }
}
