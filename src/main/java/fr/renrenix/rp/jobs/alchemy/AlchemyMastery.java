/*
 * Turns a player's alchemist mastery ranks into scaled durations, cooldowns and dispersion,
 * reading each rank through ArtisanMastery under the "alchimiste" job with an "alchimiste_"
 * prefixed key.
 */
package fr.renrenix.rp.jobs.alchemy;

import fr.renrenix.rp.jobs.craft.ArtisanMastery;

import net.minecraft.class_3222;

public final class AlchemyMastery {
    private AlchemyMastery() {
    }

    public static int rank(class_3222 player, String id) {
        return ArtisanMastery.rank(player, "alchimiste", "alchimiste_" + id);
    }

    /** Grinding and heating use the "preparation" mastery; other phases use their own. */
    public static long duration(class_3222 player, long base, String phase) {
        return ArtisanMastery.duration(base, 0.08 * rank(player, !phase.equals("broyage") && !phase.equals("chauffe") ? phase : "preparation"));
    }

    public static int potionDuration(int base, int dosage, boolean beneficial, boolean infinite) {
        if (!beneficial || infinite) return base;
        // Dosage is clamped to 0..3, so each level adds 5% up to 15%, and a base below 1 counts as
        // 1; e.g. base 200 at dosage 2 gives ceil(200 × 1.10) = 220.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(1, base) * (1 + 0.05 * Math.max(0, Math.min(3, dosage)))));
    }

    public static int globalCooldown(class_3222 player, int base) {
        // Each "maniement" rank removes 8%, floored at 500; e.g. base 1000 at rank 2 gives 840.
        return (int) Math.max(500, Math.ceil(base * (1 - 0.08 * rank(player, "maniement"))));
    }

    public static int typeCooldown(class_3222 player, int base) {
        // Any "terrain" rank cuts 15% once, not per rank, floored at 1000.
        return Math.max(1000, (int) Math.ceil(base * (rank(player, "terrain") > 0 ? 0.85 : 1)));
    }

    public static float dispersion(class_3222 player) {
        // e.g. rank 2 gives 0.35 × 0.70 = 0.245.
        return 0.35F * (1 - 0.15F * rank(player, "stabilite"));
    }
}
