/*
 * Looks up a fixed lowering distance for a few seat blocks by comparing a lowercased,
 * separator-stripped form of the block's namespace and path against known names. Anything
 * unmatched, and any null part, yields 0.
 */
package fr.renrenix.rp.events;

import java.util.Locale;

import net.minecraft.class_2960;

/**
 * Extra seat lowering for specific modded seat blocks, matched on their
 * normalized block ids. Unknown blocks get no lowering.
 */
final class CompatibleSeatOffsets {

    static final double CONQUEST_SMALL_BENCH_LOWERING = 0.1875D;

    static final double CONQUEST_WOODEN_CROSS_STOOL_LOWERING = 0.1875D;

    static final double CONQUEST_SPRUCE_CHAIR_LOWERING = 0.045D;

    /**
     * Equal to 0.0625, a sixteenth of a block.
     */
    static final double CONQUEST_THREE_LEGGED_STOOL_LOWERING = 1.0D / 16.0D;

    static final double DAWN_OF_TIME_SPRUCE_LEGLESS_CHAIR_LOWERING = 0.4375D;

    static double loweringFor(class_2960 blockId) {
        // Splits the id into its two parts and defers to the string overload.
        return loweringFor(blockId.method_12836(), blockId.method_12832());
    }

    static double loweringFor(String namespace, String path) {
        if (namespace == null || path == null) {
            return 0.0D;
        }
        // Separators are ignored so that "spruce_chair", "spruce-chair" and "spruce/chair" match alike.
        final String normalizedNamespace = namespace.toLowerCase(Locale.ROOT);
        final String normalizedPath = path.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace("/", "");
        // Tested before the conquest gate below, since it is the only match outside that
        // namespace.
        if ("dawnoftimebuilder".equals(normalizedNamespace) && normalizedPath.equals("spruceleglesschair")) {
            return DAWN_OF_TIME_SPRUCE_LEGLESS_CHAIR_LOWERING;
        }
        if (!"conquest".equals(normalizedNamespace)) {
            return 0.0D;
        }
        if (normalizedPath.equals("sprucechair")) {
            return CONQUEST_SPRUCE_CHAIR_LOWERING;
        }
        // Matches paths such as "3_legged_stool" once separators are stripped.
        if (normalizedPath.equals("3leggedstool")) {
            return CONQUEST_THREE_LEGGED_STOOL_LOWERING;
        }
        // A substring test rather than equality, so "oak_small_bench" becomes "oaksmallbench" and
        // still returns 0.1875.
        if (normalizedPath.contains("smallbench")) {
            return CONQUEST_SMALL_BENCH_LOWERING;
        }
        if (normalizedPath.equals("woodencrossstool")) {
            return CONQUEST_WOODEN_CROSS_STOOL_LOWERING;
        }
        return 0.0D;
    }

    private CompatibleSeatOffsets() {
    }
}
