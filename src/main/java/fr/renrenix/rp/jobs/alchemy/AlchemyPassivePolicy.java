package fr.renrenix.rp.jobs.alchemy;

/** Pure rules for the alchemist passive. */
public final class AlchemyPassivePolicy {
    /** Chance that one reagent unit is saved. */
    public static final float INGREDIENT_ECONOMY_CHANCE = 0.25F;

    /** Reduces every production phase by 10% for the improved character. */
    public static final double PREPARATION_TIME_MULTIPLIER = 0.90D;

    /** Extends effect durations by 25%. */
    public static final double EFFECT_DURATION_MULTIPLIER = 1.25D;

    /** Lower bound of any production phase. */
    public static final long MINIMUM_STAGE_MILLIS = 1_000L;

    private AlchemyPassivePolicy() {
    }

    public static boolean savesOneIngredient(boolean passiveActive, float randomRoll) {
        // Out-of-range rolls never save. For a roll in [0, 1), a quarter of rolls succeed.
        return passiveActive && randomRoll >= 0.0F && randomRoll < INGREDIENT_ECONOMY_CHANCE;
    }

    public static long stageDuration(long baseMillis, boolean improvedPreparation) {
        // The floor applies both before and after scaling. 1 000 ms stays 1 000 rather than 900,
        // and 5 000 ms becomes 4 500.
        long bounded = Math.max(MINIMUM_STAGE_MILLIS, baseMillis);
        if (!improvedPreparation) return bounded;
        return Math.max(MINIMUM_STAGE_MILLIS,
                Math.round(bounded * PREPARATION_TIME_MULTIPLIER));
    }

    public static int effectDuration(int baseTicks, boolean improvedPreparation) {
        // Clamping in long keeps the 1.25 product from overflowing int. Zero or negative ticks
        // become 1, and 100 ticks become 125.
        long bounded = Math.max(1L, Math.min(Integer.MAX_VALUE, baseTicks));
        if (!improvedPreparation) return (int) bounded;
        long prolonged = Math.round(bounded * EFFECT_DURATION_MULTIPLIER);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, prolonged));
    }
}
