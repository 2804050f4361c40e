/*
 * Turns aptitude levels into displayed bonus numbers and picks the translation key for aptitude
 * progression. The formulas come from JobAptitudeEffects; this code only selects an effect by
 * index and formats it.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.jobs.aptitude.JobAptitudeEffects;

/** Pure client-side presentation formulas for aptitude values. */
final class SkillTreePresentation {
    private SkillTreePresentation() {
    }

    static String aptitudeBonus(int index, int level) {
        // Index 3 shows a flat regeneration amount instead of a percentage.
        if (index == 3) {
            return Integer.toString(JobAptitudeEffects.resourceRegenerationPerSecond(level));
        }
        double multiplier = switch (index) {
            case 0 -> JobAptitudeEffects.outgoingSkillDamageMultiplier(level);
            case 1 -> JobAptitudeEffects.incomingDamageMultiplier(level);
            case 2 -> JobAptitudeEffects.cooldownMultiplier(level);
            case 4 -> JobAptitudeEffects.resourceCostMultiplier(level);
            case 5 -> JobAptitudeEffects.healingMultiplier(level);
            case 6 -> JobAptitudeEffects.vitalityCapacityMultiplier(level);
            case 7 -> JobAptitudeEffects.resourceCapacityMultiplier(level);
            case 8 -> JobAptitudeEffects.breathCapacityMultiplier(level);
            default -> 1.0D;
        };
        // Distance of the multiplier from 1, in tenths of a percent: 0.875 gives 125, shown as
        // "12,5", and 1.1 gives 100, shown as "10". Unknown indexes use 1.0 and show "0".
        long tenths = Math.round(Math.abs(multiplier - 1.0D) * 1000.0D);
        return tenths % 10L == 0L
                ? Long.toString(tenths / 10L)
                : tenths / 10L + "," + tenths % 10L;
    }

    static int craftRegeneration(int level) {
        return JobAptitudeEffects.resourceRegenerationPerSecond(level);
    }

    /**
     * Checks run in order, so a negative next mastery wins over every level test. A next mastery
     * above the current one and at most 20 gives "next"; anything left over gives profile_maximum.
     */
    static String aptitudeProgressionKey(int level, int mastery, int nextMastery) {
        if (nextMastery < 0) {
            return "aptitude.progression.unknown";
        }
        if (level == 0) {
            return "aptitude.progression.outside";
        }
        if (level >= 10) {
            return "aptitude.progression.maximum";
        }
        if (mastery >= 20) {
            return "aptitude.progression.complete";
        }
        if (nextMastery > mastery && nextMastery <= 20) {
            return "aptitude.progression.next";
        }
        return "aptitude.progression.profile_maximum";
    }
}
