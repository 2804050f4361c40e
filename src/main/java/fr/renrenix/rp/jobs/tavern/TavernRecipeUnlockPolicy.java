/*
 * Decides which recipe ids a mastery level unlocks by comparing the level with each recipe's
 * requirement, after both are clamped to 1..20. It also filters old saved knowledge down to the
 * single id still carried over. Both list methods return unmodifiable lists and return an empty
 * list for null or empty input.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Calcule les connaissances débloquées par la maîtrise et normalise leur sauvegarde historique. */
public final class TavernRecipeUnlockPolicy {
    public static final String GUILD_FEAST_ID = "festin-de-guilde";

    private TavernRecipeUnlockPolicy() {
    }

    /**
     * The compact constructor normalizes the id and clamps the level, so a requirement of 0
     * becomes 1 and 25 becomes 20.
     */
    public record RecipeRequirement(String recipeId, int masteryRequired) {
        public RecipeRequirement {
            recipeId = TavernRecipeKnowledgePolicy.normalizeId(recipeId);
            masteryRequired = Math.max(1, Math.min(20, masteryRequired));
        }
    }

    /**
     * The player's mastery is clamped too, so mastery 30 counts as 20 and meets every requirement;
     * a null requirement or a blank id never unlocks.
     */
    public static boolean unlockedAtMastery(int mastery, RecipeRequirement requirement) {
        return requirement != null
                && !requirement.recipeId().isBlank()
                && Math.max(1, Math.min(20, mastery)) >= requirement.masteryRequired();
    }

    /** Renvoie les identifiants débloqués, sans doublon, dans l'ordre du catalogue. */
    public static List<String> unlockedRecipeIds(int mastery, Collection<RecipeRequirement> catalogue) {
        if (catalogue == null || catalogue.isEmpty()) {
            return List.of();
        }
        List<String> unlocked = new ArrayList<>();
        for (RecipeRequirement requirement : catalogue) {
            if (unlockedAtMastery(mastery, requirement) && !unlocked.contains(requirement.recipeId())) {
                unlocked.add(requirement.recipeId());
            }
        }
        return List.copyOf(unlocked);
    }

    /** Seul le Festin de guilde est repris des anciennes connaissances. */
    public static List<String> migratedLegacyKnowledge(Collection<String> legacySkillIds) {
        if (legacySkillIds == null || legacySkillIds.isEmpty()) {
            return List.of();
        }
        List<String> migrated = new ArrayList<>();
        for (String raw : legacySkillIds) {
            // Matching ignores case and surrounding spaces, so " Festin-De-Guilde " followed by
            // "festin-de-guilde" yields a single "festin-de-guilde".
            String id = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
            if (GUILD_FEAST_ID.equals(id) && !migrated.contains(id)) {
                migrated.add(id);
            }
        }
        return List.copyOf(migrated);
    }
}
