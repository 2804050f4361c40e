/*
 * Checks the bounds of forge values carried in packets and normalizes them: recipe and resource
 * counts, resource ids and amounts, stage names, timers and recipe ids. The valid methods return
 * false on bad input, while the sanitize methods clamp the value or fall back to a default.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_2960;

public final class ForgePacketValidation {
    public static final int MAX_RECIPES = 64;
    public static final long MAX_TIMER_MILLIS = 60L * 60L * 1000L;
    /**
     * The first character is a lowercase letter or digit, followed by up to 47 letters, digits,
     * '_', '.' or '-', so an id is 1 to 48 characters long.
     */
    private static final Pattern RECIPE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");
    private static final Set<String> STAGES = Set.of("idle", "heating", "hammering", "quench_ready", "quenching", "ready", "orphaned");

    private ForgePacketValidation() {
    }

    public static boolean validRecipeCount(int count) {
        return count >= 0 && count <= MAX_RECIPES;
    }

    public static boolean validResourceCount(int count) {
        return count >= 0 && count <= 12;
    }

    public static boolean validResource(String itemId, int required, int available) {
        // An available count of -1 is accepted, matching ForgeRecipe.MaterialDisplay, where a
        // negative count always passes enough().
        return itemId != null && itemId.length() <= 128 && class_2960.method_12829(itemId) != null
                && required >= 1 && required <= 1728 && available >= -1 && available <= 1728;
    }

    public static String sanitizeStage(String stage) {
        // Input is trimmed and lowercased first, so " Heating " becomes "heating"; null, blank or
        // unknown stages become "idle".
        String normalized = stage == null ? "" : stage.trim().toLowerCase(Locale.ROOT);
        return STAGES.contains(normalized) ? normalized : "idle";
    }

    public static long sanitizeRemaining(long millis) {
        // For example, -5 becomes 0 and 7,200,000 becomes the one-hour cap of 3,600,000.
        return Math.max(0L, Math.min(MAX_TIMER_MILLIS, millis));
    }

    public static boolean validRecipeDuration(long millis) {
        return millis >= 1_000L && millis <= MAX_TIMER_MILLIS;
    }

    public static boolean validRecipeId(String id) {
        return id != null && RECIPE_ID.matcher(id).matches();
    }
}
