/*
 * Turns aptitude levels into multipliers and amounts, each linear in a level that is first clamped
 * to the snapshot range 0 to 10, so out-of-range input never pushes a result past its level-10
 * value. Boosts start at 1.0 and grow, reductions start at 1.0 and shrink; for example, resilience
 * 10 gives 1.0 - 10 * 0.015 = 0.85.
 */
package fr.renrenix.rp.jobs.aptitude;

public final class JobAptitudeEffects {
    private JobAptitudeEffects() {}
    public static double outgoingSkillDamageMultiplier(int strength) { return 1.0 + percentage(strength, 0.02); }

    public static double incomingDamageMultiplier(int resilience) { return 1.0 - percentage(resilience, 0.015); }

    public static double cooldownMultiplier(int agility) { return 1.0 - percentage(agility, 0.015); }

    /**
     * Integer division, so craft 10 gives 3 per second and craft 2 gives 0.
     */
    public static int resourceRegenerationPerSecond(int craft) { return bounded(craft) / 3; }

    public static double resourceCostMultiplier(int efficiency) { return 1.0 - percentage(efficiency, 0.02); }
    public static double healingMultiplier(int support) { return 1.0 + percentage(support, 0.02); }
    public static double vitalityCapacityMultiplier(int vitality) { return 1.0 + percentage(vitality, 0.03); }
    public static double resourceCapacityMultiplier(int reserve) { return 1.0 + percentage(reserve, 0.05); }
    public static double breathCapacityMultiplier(int breath) { return 1.0 + percentage(breath, 0.10); }
    /**
     * A negative base counts as 0. The 1.0e-9 nudge keeps a product that should be whole, such as
     * 100 * 1.15 for reserve 3, from flooring one lower through double rounding, and the result is
     * capped at Integer.MAX_VALUE.
     */
    public static int resourceCapacity(int baseCapacity, int reserve) {
        int base = Math.max(0, baseCapacity); double value = base * resourceCapacityMultiplier(reserve);
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(value + 1.0e-9));
    }

    private static double percentage(int value, double perLevel) { return bounded(value) * perLevel; }
    private static int bounded(int value) { return Math.max(JobAptitudeSnapshot.MIN_VALUE, Math.min(JobAptitudeSnapshot.MAX_VALUE, value)); }
}
