/*
 * Maps archer mastery ranks to numeric effects and holds pure checks that the combat code reuses.
 * Table lookups clamp the rank to 0..3 through rank(), so rank 5 acts as 3 and negative ranks act
 * as 0; some formulas test the raw value instead.
 */
package fr.renrenix.rp.jobs.archer;

/** Valeurs des rangs de maîtrise de l’archer, bornés de 0 à 3. */
public final class ArcherMasteryPolicy {
    private ArcherMasteryPolicy() {}

    public static int rank(int value) {
        return Math.max(0, Math.min(3, value));
    }

    public static double positionBonus(int rank) {
        return switch (rank(rank)) {
            case 1 -> 0.08D;
            case 2 -> 0.14D;
            case 3 -> 0.20D;
            default -> 0.0D;
        };
    }

    public static double weaknessBonus(int rank) {
        return switch (rank(rank)) {
            case 1 -> 0.10D;
            case 2 -> 0.18D;
            case 3 -> 0.25D;
            default -> 0.0D;
        };
    }

    public static double chargeBonus(int rank) {
        return switch (rank(rank)) {
            case 1 -> 0.25D;
            case 2 -> 0.45D;
            case 3 -> 0.65D;
            default -> 0.0D;
        };
    }

    public static double tensionReduction(int rank) {
        return switch (rank(rank)) {
            case 1 -> 0.12D;
            case 2 -> 0.22D;
            case 3 -> 0.32D;
            default -> 0.0D;
        };
    }

    public static double dodgeDistance(int rank) {
        return switch (rank(rank)) {
            case 1 -> 1.6D;
            case 2 -> 1.9D;
            case 3 -> 2.2D;
            default -> 0.0D;
        };
    }

    /**
     * Ranks 2 and 3 share 1.20. Rank 0 gives 1.0, which projectileTick treats as no boost.
     */
    public static double recoveryVelocity(int rank) {
        return switch (rank(rank)) {
            case 1 -> 1.10D;
            case 2, 3 -> 1.20D;
            default -> 1.0D;
        };
    }

    /**
     * Uses the raw rank, so any rank above 1 gives 60 ticks.
     */
    public static int recoveryTicks(int rank) {
        return rank <= 0 ? 0 : rank == 1 ? 40 : 60;
    }

    public static int cadenceTicks(int rank) {
        // Rank 1 gives 100 ticks and rank 3 gives 140; higher ranks are clamped to 140.
        return rank <= 0 ? 0 : 80 + rank(rank) * 20;
    }

    public static int cadenceRecovery(int rank) {
        // Rank 1 restores 4 and rank 3 restores 6.
        return rank <= 0 ? 0 : 3 + rank(rank);
    }

    public static int tacticalRecoveryTicks(boolean alternate, int cadenceRank) {
        // Base 16, minus 2 per cadence rank when alternating: rank 3 gives 10.
        return 16 - (alternate ? rank(cadenceRank) * 2 : 0);
    }

    /** Disponible à partir du rang 2. */
    public static boolean canReprepareAtQuiver(int tensionRank) {
        return rank(tensionRank) >= 2;
    }

    public static double anchorResistance(int rank) {
        // Raw rank: 1 gives 0.5, and any rank above 1 gives 0.75.
        return rank <= 0 ? 0.0D : rank == 1 ? 0.5D : 0.75D;
    }

    /** Un nouveau tir consomme une charge de cadence ; un tir du même tick que le précédent n’en consomme pas. */
    public static int remainingCadenceShots(int remaining, long previousUse, long currentUse, boolean active) {
        int bounded = Math.max(0, Math.min(3, remaining));
        // Same-tick calls or an inactive window leave the count unchanged, 0 stays 0, and
        // out-of-range input is first clamped to 0..3.
        return active && previousUse != currentUse && bounded > 0 ? bounded - 1 : bounded;
    }

    public static boolean anchored(long now, long until, int rank, boolean grounded,
                                   double horizontalSpeedSquared, boolean weapon) {
        // until > 0 excludes the cleared state, and now <= until makes the deadline tick itself
        // inclusive.
        return until > 0L && now <= until && rank > 0 && grounded && weapon
                && Double.isFinite(horizontalSpeedSquared)
                && horizontalSpeedSquared >= 0.0D && horizontalSpeedSquared < 0.01D;
    }

    /** S’ajoute au Perçant natif, de deux niveaux au plus et quatre au total, seulement à l’arbalète immobile. */
    public static int crossbowPiercing(int rank, int nativeLevel, boolean crossbow, boolean stationary) {
        if (!crossbow || !stationary || rank <= 0) return nativeLevel;
        // Native 1 with rank 3 gives min(4, 1 + 2) = 3; native 4 stays 4, and max keeps a native
        // level above 4.
        return Math.max(nativeLevel, Math.min(4, nativeLevel + Math.min(2, rank)));
    }

    public static boolean eligibleCadenceHit(boolean accepted, boolean hostile, boolean dummy,
                                             boolean alreadyRewarded, long launchToken, long activeToken, long now,
                                             long expires) {
        // Token 0 never qualifies, so a use without a cadence token cannot be rewarded.
        return accepted && hostile && !dummy && !alreadyRewarded && launchToken != 0L
                && launchToken == activeToken && now <= expires;
    }
}
