/*
 * Applies pure rules to lists of known recipe ids: normalization to stripped lowercase,
 * deduplication that keeps first-seen order, membership tests, and a merge that only adds.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Règles pures pour les recettes connues. */
public final class TavernRecipeKnowledgePolicy {
    private TavernRecipeKnowledgePolicy() {}

    /** Normalise les identifiants tout en conservant l'ordre de première acquisition. */
    public static List<String> normalizeKnownRecipes(Collection<String> recipeIds) {
        // Returns a new mutable list in every case; null or blank ids are dropped, and duplicates
        // after normalization collapse to their first occurrence.
        if (recipeIds == null || recipeIds.isEmpty()) return new ArrayList<>();
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String recipeId : recipeIds) {
            String normalized = normalizeId(recipeId);
            if (!normalized.isBlank()) unique.add(normalized);
        }
        return new ArrayList<>(unique);
    }

    public static boolean knows(Collection<String> knownRecipes, String recipeId) {
        String normalized = normalizeId(recipeId);
        // Both sides are normalized, so stored entries match even if not normalized; a null
        // collection or a blank id gives false.
        return !normalized.isBlank() && knownRecipes != null
            && knownRecipes.stream().anyMatch(id -> normalized.equals(normalizeId(id)));
    }

    /** Unifie deux acquis de façon déterministe et sans retirer une recette existante. */
    public static List<String> mergeLosslessly(Collection<String> existing, Collection<String> newlyUnlocked) {
        // Existing ids keep their order and new ones are appended: existing [Ragout, ragout]
        // merged with [Biere, RAGOUT] gives [ragout, biere].
        List<String> merged = normalizeKnownRecipes(existing);
        for (String id : normalizeKnownRecipes(newlyUnlocked)) {
            if (!merged.contains(id)) merged.add(id);
        }
        return merged;
    }

    public static String normalizeId(String recipeId) {
        return recipeId == null ? "" : recipeId.strip().toLowerCase(Locale.ROOT);
    }
}
