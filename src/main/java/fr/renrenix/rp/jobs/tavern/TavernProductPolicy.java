/*
 * Holds the numeric caps for Tavernier products and the checks that compare a stack's stored
 * metadata with the live recipe registry.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.Locale;
import java.util.regex.Pattern;

/** Limites et métadonnées anti-contrefaçon des produits Tavernier. */
public final class TavernProductPolicy {
    public static final int MAX_STACK_SIZE = 16;
    public static final int MAX_HUNGER = 20;
    public static final float MAX_SATURATION = 20F;
    private static final Pattern RECIPE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");

    private TavernProductPolicy() {}

    public record Metadata(String recipeId, String producerUuid, int producerCode, long producedAtMillis) {
        public Metadata {
            // Fields are normalized before valid() runs: the producer code is clamped to 0..9999
            // and the time to non-negative, so out-of-range values fail valid() through its > 0
            // checks.
            recipeId = normalizeRecipeId(recipeId);
            producerUuid = producerUuid == null ? "" : producerUuid.strip().toLowerCase(Locale.ROOT);
            producerCode = Math.max(0, Math.min(9999, producerCode));
            producedAtMillis = Math.max(0L, producedAtMillis);
        }

        public boolean valid() {
            // The id pattern accepts 1 to 48 characters, starting with a lowercase letter or
            // digit, then only lowercase letters, digits, underscore, dot or hyphen.
            return RECIPE_ID.matcher(recipeId).matches() && !producerUuid.isBlank()
                && producerCode > 0 && producedAtMillis > 0L;
        }
    }

    public static boolean validNutrition(int hunger, float saturation) {
        return hunger >= 0 && hunger <= MAX_HUNGER
            && Float.isFinite(saturation) && saturation >= 0F && saturation <= MAX_SATURATION;
    }

    /**
     * Empêche qu'un stack hérité de NBT puisse accorder une autre nutrition.
     * Le registre du jour doit encore contenir la recette référencée.
     */
    public static boolean canConsume(String productRecipeId, String liveRecipeId, boolean recipeExists) {
        // Both ids are normalized before comparing, so "Ragout " on a stack matches the live id
        // "ragout". A blank stored id is refused even when the live id is blank too.
        return recipeExists && !normalizeRecipeId(productRecipeId).isBlank()
            && normalizeRecipeId(productRecipeId).equals(normalizeRecipeId(liveRecipeId));
    }

    public static String normalizeRecipeId(String id) {
        return id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
    }
}
