/*
 * Keeps a list of known recipe ids consistent by comparing ids only after stripping and
 * lowercasing, and orders the checks for learning a recipe from a manuscript. All methods are
 * static and stateless, with normalizeId as the shared key.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Small pure rules protecting the persistent formula library from malformed inputs. */
public final class AlchemyRecipeKnowledgePolicy {
    public enum LearningDecision {
        LEARN,
        NOT_ALCHEMIST,
        UNKNOWN_RECIPE,
        ALREADY_KNOWN,
        INVALID_MANUSCRIPT
    }

    /** Exceptional content is open to legacy grand-work holders or from mastery 20 on. */
    public static boolean exceptionalContentAllowed(int mastery, boolean legacyGrandWork) {
        // e.g. mastery 19 without the legacy flag is refused, while 20 passes.
        return legacyGrandWork || mastery >= 20;
    }

    private AlchemyRecipeKnowledgePolicy() {
    }

    public static List<String> normalizeKnownRecipes(Collection<String> recipeIds) {
        // Returns a new mutable list that keeps first-seen order; ids differing only by case or
        // surrounding spaces collapse, e.g. " Foo" and "foo" give ["foo"], and null or blank
        // entries are dropped.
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
        // A null or blank id never matches, even against a blank stored entry.
        if (normalized.isBlank() || knownRecipes == null) return false;
        for (String known : knownRecipes) {
            if (normalized.equals(normalizeId(known))) return true;
        }
        return false;
    }

    public static LearningDecision learningDecision(boolean alchemist, boolean manuscriptMatches,
                                                     boolean recipeExists, boolean alreadyKnown) {
        // Order matters: a bad manuscript is reported before the player's job, and a missing
        // recipe before prior knowledge.
        if (!manuscriptMatches) return LearningDecision.INVALID_MANUSCRIPT;
        if (!alchemist) return LearningDecision.NOT_ALCHEMIST;
        if (!recipeExists) return LearningDecision.UNKNOWN_RECIPE;
        return alreadyKnown ? LearningDecision.ALREADY_KNOWN : LearningDecision.LEARN;
    }

    public static String normalizeId(String recipeId) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale.
        return recipeId == null ? "" : recipeId.strip().toLowerCase(Locale.ROOT);
    }
}
