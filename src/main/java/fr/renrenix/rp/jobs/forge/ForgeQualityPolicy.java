/*
 * Supplies the default mastery level needed for each quality tier and checks a player's mastery
 * against a configured requirement. Both values are clamped to 1..20.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.EnumMap;
import java.util.Map;

public final class ForgeQualityPolicy {
    private ForgeQualityPolicy() {
    }

    public static Map<ForgeQuality, Integer> defaultMasteryRequirements() {
        EnumMap<ForgeQuality, Integer> values = new EnumMap<>(ForgeQuality.class);
        values.put(ForgeQuality.STANDARD, 1);
        values.put(ForgeQuality.GOOD, 8);
        values.put(ForgeQuality.EXCELLENT, 14);
        values.put(ForgeQuality.MASTERPIECE, 20);
        // Map.copyOf returns an unmodifiable map, so callers cannot change the defaults.
        return Map.copyOf(values);
    }

    public static int normalizedRequirement(ForgeQuality quality, int configured) {
        // For example, a configured 0 becomes 1 and 25 becomes 20.
        return Math.max(1, Math.min(20, configured));
    }

    public static boolean canUse(int mastery, ForgeQuality quality, int configuredRequirement) {
        // Mastery 0 or less counts as 1, so a requirement of 1 always passes.
        int safeMastery = Math.max(1, Math.min(20, mastery));
        return safeMastery >= normalizedRequirement(quality, configuredRequirement);
    }
}
