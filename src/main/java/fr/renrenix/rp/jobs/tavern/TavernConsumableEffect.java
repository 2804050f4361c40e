/*
 * Describes an effect granted by a tavern consumable. Its compact constructor normalizes the id
 * and then validates every field, throwing IllegalArgumentException on bad input instead of
 * clamping.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.Locale;
import java.util.regex.Pattern;

/** Effet configuré pour un consommable de taverne. */
public record TavernConsumableEffect(String effectId, int durationSeconds, int amplifier, boolean enabled) {
    /**
     * Requires namespace:path, where both parts use lowercase letters, digits and the listed
     * punctuation, and the path may also contain '/'. "minecraft:speed" passes, but "speed" fails
     * because the colon is required.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    public static final int MAX_DURATION_SECONDS = 1_800;
    public static final int MAX_AMPLIFIER = 4;

    public TavernConsumableEffect {
        // Normalizing before matching lets "Minecraft:Speed" pass. A null id becomes empty, which
        // fails the pattern and throws.
        effectId = normalizeId(effectId);
        if (!IDENTIFIER.matcher(effectId).matches()) {
            throw new IllegalArgumentException("Identifiant d'effet invalide.");
        }
        if (durationSeconds < 1 || durationSeconds > MAX_DURATION_SECONDS) {
            throw new IllegalArgumentException("Durée d'effet hors limites.");
        }
        if (amplifier < 0 || amplifier > MAX_AMPLIFIER) {
            throw new IllegalArgumentException("Amplificateur d'effet hors limites.");
        }
    }

    public static String normalizeId(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
