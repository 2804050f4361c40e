/*
 * Pure formulas that turn skill ranks and elapsed ticks into the samurai's windows, damage,
 * distances and recoveries for SamuraiCombatManager. Most rank scales pass three values to
 * MartialMasteryPolicy.ranked together with the rank.
 */
package fr.renrenix.rp.jobs.combat;

import java.util.UUID;

/**
 * Side-effect-free timing and damage formulas for the samurai's actions.
 */
public final class SamuraiTimingPolicy {
    private SamuraiTimingPolicy() {
    }

    /** Last accepted tick of the parry window: 4-6 by rank, or 3 with Razor. */
    public static int lastTick(int parryRank, boolean razor) {
        // For example, rank 1 gives 4, rank 2 gives 5 and rank 3 or higher gives 6, while Razor
        // gives 3 at any positive rank. Rank 0 gives 0, which no elapsed value of 2 or more can
        // meet.
        return parryRank <= 0 ? 0 : razor ? 3 : 3 + Math.min(3, parryRank);
    }

    /** The blow must be a hostile melee hit from the front, from the second tick up to the last one. */
    public static boolean parry(long elapsed, int rank, boolean razor, boolean front,
                                boolean hostileMelee, boolean alreadyConsumed) {
        // The manager always passes false for alreadyConsumed and clears parryStart itself to stop
        // reuse.
        return !alreadyConsumed && hostileMelee && front && elapsed >= 2L
                && elapsed <= lastTick(rank, razor);
    }

    /** Exactly the parry-originating assailant can be counter-attacked inside the window. */
    public static boolean counter(long now, long expiresAt, UUID expected, UUID target) {
        // The comparison is strict, so the window is already closed when now equals expiresAt; a
        // null expected never matches.
        return now < expiresAt && expected != null && expected.equals(target);
    }

    public static int counterTicks(int rhythm) {
        // A base of 18 ticks plus the ranked extra for lecture-du-rythme.
        return 18 + (int) MartialMasteryPolicy.ranked(rhythm, 4, 8, 8);
    }

    public static int exposedTicks(int discipline) {
        // A base of 12 ticks minus the ranked reduction for discipline-du-risque.
        return 12 - (int) MartialMasteryPolicy.ranked(discipline, 2, 4, 4);
    }

    public static double exposure(boolean razor) {
        return razor ? 1.30 : 1.15;
    }

    public static float counterDamage(int rank, boolean razor) {
        // Razor multiplies by 1.35; for example, a ranked value of 10 becomes 13.5.
        return (float) (MartialMasteryPolicy.ranked(rank, 10, 13, 16)
                * (razor ? 1.35 : 1.0));
    }

    public static float drawDamage(int rank) {
        return (float) MartialMasteryPolicy.ranked(rank, 6, 8, 10);
    }

    public static double drawDistance(int rank) {
        return MartialMasteryPolicy.ranked(rank, 1.5, 2.0, 2.5);
    }

    public static double dodgeDistance(int rank) {
        return MartialMasteryPolicy.ranked(rank, 2.5, 3.0, 3.0);
    }

    public static int calmRecovery(int rank) {
        return (int) MartialMasteryPolicy.ranked(rank, 4, 7, 10);
    }

    public static double returnBonus(int rank) {
        return MartialMasteryPolicy.ranked(rank, 0.08, 0.14, 0.20);
    }

    public static double openingBonus(int rank) {
        return MartialMasteryPolicy.ranked(rank, 0.08, 0.14, 0.20);
    }

    public static int meditationTicks(int rank) {
        // The three values are passed in descending order, unlike the other ranked calls here.
        return (int) MartialMasteryPolicy.ranked(rank, 40, 32, 24);
    }

    public static int meditationRecovery(int rank) {
        return (int) MartialMasteryPolicy.ranked(rank, 22, 26, 30);
    }

    public static boolean stillMeditating(boolean grounded, boolean sameWeapon,
                                          double displacementSquared, boolean acceptedDamage) {
        // A non-finite displacement fails the test, and 0.0025 is 0.05 blocks squared.
        return grounded && sameWeapon && Double.isFinite(displacementSquared)
                && displacementSquared < 0.0025 && !acceptedDamage;
    }
}
