/*
 * Derives per-level experience and skill point figures from normalized settings, clamping any
 * level before indexing; for example, 0 becomes 1 and 25 becomes 20.
 */
package fr.renrenix.rp.jobs.mastery;

import fr.renrenix.rp.config.RenrenixConfig;

import java.util.List;

/**
 * Progression rules for mastery 1..20.
 */
public final class JobMasteryProgressionPolicy {
    public static final int MINIMUM_MASTERY = 1;
    public static final int MAXIMUM_MASTERY = 20;
    public static final int EXPERIENCE_THRESHOLD_COUNT = MAXIMUM_MASTERY - 1;

    private final List<Integer> experiencePerLevel;
    private final List<Integer> cumulativeSkillPoints;

    public JobMasteryProgressionPolicy(RenrenixConfig.JobMasterySettings settings) {
        NormalizedJobMasterySettings normalized = NormalizedJobMasterySettings.from(settings);
        this.experiencePerLevel = normalized.experiencePerLevel();
        this.cumulativeSkillPoints = normalized.cumulativeSkillPoints();
    }

    public int experienceForNextLevel(int mastery) {
        int level = clampMastery(mastery);
        // experiencePerLevel is indexed 0..18 here, so it needs EXPERIENCE_THRESHOLD_COUNT
        // entries; level 20 has no next level and returns 0.
        return level == MAXIMUM_MASTERY ? 0 : experiencePerLevel.get(level - 1);
    }

    public int cumulativeSkillPointsAt(int mastery) {
        return cumulativeSkillPoints.get(clampMastery(mastery) - 1);
    }

    public int skillPointsAwardedAt(int mastery) {
        int level = clampMastery(mastery);
        // Difference of consecutive cumulative totals: with a schedule starting 1, 3, 6, level 3
        // awards 6 - 3 = 3 and level 1 awards 1.
        int previous = level == MINIMUM_MASTERY ? 0 : cumulativeSkillPoints.get(level - 2);
        return cumulativeSkillPoints.get(level - 1) - previous;
    }

    public long totalExperienceToReach(int mastery) {
        int level = clampMastery(mastery);
        long total = 0L;
        // Sums in long; level 1 gives 0, and level 3 gives the sum of entries 0 and 1.
        for (int index = 0; index < level - 1; index++) total += experiencePerLevel.get(index);
        return total;
    }

    /**
     * The returned lists are the immutable copies built by NormalizedJobMasterySettings, so
     * callers cannot change them.
     */
    public List<Integer> experienceThresholds() {
        return experiencePerLevel;
    }

    public List<Integer> cumulativeSkillPointSchedule() {
        return cumulativeSkillPoints;
    }

    private static int clampMastery(int mastery) {
        return Math.max(MINIMUM_MASTERY, Math.min(MAXIMUM_MASTERY, mastery));
    }
}
