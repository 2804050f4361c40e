/*
 * Turns up to three situational conditions into a damage multiplier, then combines it with other
 * multipliers under caps. Each condition that holds adds its rank's bonus to 1.0, and combine
 * clamps every input and the product.
 */
package fr.renrenix.rp.jobs.archer;

/** Trois conditions naturelles, additives, limitées au cumul relatif x 1,65. */
public final class ArcherPassivePolicy {
    private ArcherPassivePolicy() {}

    public static double multiplier(boolean stable, boolean weakPoints, boolean highGround,
                                    double horizontalSpeedSquared, double health, double maximumHealth,
                                    double heightAdvantage) {
        // A true boolean maps to rank 3, so all three true give 1 + 0.20 + 0.25 + 0.20 = 1.65, the
        // passive bound in combine.
        return multiplier(stable ? 3 : 0, weakPoints ? 3 : 0, highGround ? 3 : 0, horizontalSpeedSquared, health,
                maximumHealth, heightAdvantage);
    }

    public static double multiplier(int stable, int weakPoints, int highGround,
                                    double horizontalSpeedSquared, double health, double maximumHealth,
                                    double heightAdvantage) {
        double total = 0.0D;
        // Requires speed squared under 0.01, the same bound Assise uses.
        if (stable > 0 && Double.isFinite(horizontalSpeedSquared)
                && horizontalSpeedSquared >= 0.0D && horizontalSpeedSquared < 0.01D) {
            total += ArcherMasteryPolicy.positionBonus(stable);
        }
        // Health must lie in (0, 40% of maximum]: 8 of 20 qualifies, 9 does not.
        if (weakPoints > 0 && Double.isFinite(health) && Double.isFinite(maximumHealth) && maximumHealth > 0.0D
                && health > 0.0D && health <= maximumHealth * 0.40D) {
            total += ArcherMasteryPolicy.weaknessBonus(weakPoints);
        }
        // Height advantage must be strictly above 1.5.
        if (highGround > 0 && Double.isFinite(heightAdvantage) && heightAdvantage > 1.5D) {
            total += ArcherMasteryPolicy.positionBonus(highGround);
        }
        return 1.0D + total;
    }

    public static double combine(double nativeMultiplier, double techniqueMultiplier,
                                 double passiveMultiplier, double configuredCap) {
        // A non-finite cap falls back to 1.0, meaning no boost; a finite cap is clamped to 1..3.
        double cap = Double.isFinite(configuredCap)
                ? Math.max(1.0D, Math.min(3.0D, configuredCap)) : 1.0D;
        double combined = finite(nativeMultiplier, 0.25D, 3.0D)
                * finite(techniqueMultiplier, 0.25D, 3.0D)
                * finite(passiveMultiplier, 1.0D, 1.65D);
        // For 2.0 × 1.5 × 1.65 = 4.95, a cap of 3.0 returns 3.0; the result never drops below
        // 0.25.
        return Math.max(0.25D, Math.min(cap, combined));
    }

    private static double finite(double value, double minimum, double maximum) {
        // Non-finite inputs become a neutral 1.0 rather than a bound.
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 1.0D;
    }
}
