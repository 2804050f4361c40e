/*
 * Turns a player's forge mastery ranks into shorter work times and larger experience rewards.
 * Ranks are read through ArtisanMastery under ids prefixed with "forgeron_". duration adds the
 * rank bonus for a phase to workReduction before ArtisanMastery.duration applies the total.
 */
package fr.renrenix.rp.jobs.forge;

import fr.renrenix.rp.jobs.craft.ArtisanMastery;

import net.minecraft.class_3222;

public final class ForgeMastery {
    private ForgeMastery() {
    }

    public static int rank(class_3222 player, String id) {
        return ArtisanMastery.rank(player, "forgeron", "forgeron_" + id);
    }

    public static double workReduction(class_3222 player, ForgeRecipe recipe) {
        // Repair and reforge work earn 8% per rank of their matching mastery, while plain crafting
        // gets no work-type bonus.
        double reduction = recipe.workType() == ForgeWorkType.REPAIR ? 0.08D * rank(player, "reparation")
                : recipe.workType() == ForgeWorkType.REFORGE ? 0.08D * rank(player, "reforge") : 0.0D;
        // Only one of the two 15% bonuses can apply, because a recipe is either standard quality
        // or not.
        if (recipe.quality() == ForgeQuality.STANDARD && rank(player, "atelier") > 0) reduction += 0.15D;
        if (recipe.quality() != ForgeQuality.STANDARD && rank(player, "orfevre") > 0) reduction += 0.15D;
        return reduction;
    }

    public static long duration(class_3222 player, ForgeRecipe recipe, long base, String phase) {
        return ArtisanMastery.duration(base, 0.08D * rank(player, phase) + workReduction(player, recipe));
    }

    public static int experience(int base, int rank) {
        // Base is floored at 0 and rank is clamped to 0..3, then the result is capped at 10,000;
        // for example, base 22 at rank 3 gives ceil(22 × 1.24) = 28.
        return (int) Math.min(10_000D, Math.ceil(Math.max(0, base) * (1.0D + 0.08D * Math.max(0, Math.min(3, rank)))));
    }
}
