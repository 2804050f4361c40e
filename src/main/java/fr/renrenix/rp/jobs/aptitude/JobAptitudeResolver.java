/*
 * Builds a job's aptitude snapshot for a mastery level from its configured aptitude profile, and
 * finds the later mastery level at which each aptitude next rises. resolve falls back to the
 * all-zero NEUTRAL snapshot when settings are missing, the job id is unknown or the normalized job
 * has no profile; nextMasteries calls resolve once per level it compares.
 */
package fr.renrenix.rp.jobs.aptitude;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.jobs.JobType;

import java.util.Locale;

public final class JobAptitudeResolver {
    /**
     * Counts as a known job id in addition to the JobType ids; resolve then passes it through
     * JobType.normalize like any other id.
     */
    private static final String LEGACY_CUIRASSE_ALIAS = "tank";

    private JobAptitudeResolver() {}

    /**
     * Each axis is read with profile.valueAtMastery at the raw mastery, and the snapshot
     * constructor then clamps every value to 0..10.
     */
    public static JobAptitudeSnapshot resolve(String jobId, int rawMastery, RenrenixConfig.JobMasterySettings settings) {
        if (settings == null || !isKnownJob(jobId)) return JobAptitudeSnapshot.NEUTRAL;
        RenrenixConfig.AptitudeProfile profile = settings.aptitudeProfile(JobType.normalize(jobId));
        if (profile == null) return JobAptitudeSnapshot.NEUTRAL;
        return new JobAptitudeSnapshot(
                profile.valueAtMastery(profile.strength, rawMastery), profile.valueAtMastery(profile.resilience, rawMastery),
                profile.valueAtMastery(profile.agility, rawMastery), profile.valueAtMastery(profile.craft, rawMastery),
                profile.valueAtMastery(profile.resourceEfficiency, rawMastery), profile.valueAtMastery(profile.support, rawMastery),
                profile.valueAtMastery(profile.vitality, rawMastery), profile.valueAtMastery(profile.reserve, rawMastery),
                profile.valueAtMastery(profile.breath, rawMastery));
    }

    /**
     * Returns one entry per JobAptitude, indexed by ordinal: the first level above the current
     * one, up to 20, where that axis exceeds its current value, or 0 when it never does. For
     * example, mastery 5 with strength first rising at 8 puts 8 in the STRENGTH slot.
     */
    public static int[] nextMasteries(String jobId, int rawMastery, RenrenixConfig.JobMasterySettings settings) {
        JobAptitude[] axes = JobAptitude.values();
        int[] next = new int[axes.length];
        // Mastery is clamped to 1..20, so 0 is treated as 1, and 25 becomes 20, which leaves no
        // later level and an all-zero result.
        int currentLevel = Math.max(1, Math.min(20, rawMastery));
        JobAptitudeSnapshot current = resolve(jobId, currentLevel, settings);
        for (int level = currentLevel + 1; level <= 20; level++) {
            JobAptitudeSnapshot value = resolve(jobId, level, settings);
            for (int axis = 0; axis < axes.length; axis++) {
                // The zero check keeps the earliest rising level, so later levels cannot overwrite
                // it.
                if (next[axis] == 0 && value.value(axes[axis]) > current.value(axes[axis])) next[axis] = level;
            }
        }
        return next;
    }

    private static boolean isKnownJob(String jobId) {
        if (jobId == null || jobId.isBlank()) return false;
        // Null or blank ids are rejected before trimming and lowercasing, so " Tank " still
        // matches the alias.
        String clean = jobId.trim().toLowerCase(Locale.ROOT);
        return LEGACY_CUIRASSE_ALIAS.equals(clean) || JobType.fromId(clean) != null;
    }
}
