/*
 * Builds an immutable snapshot of mastery settings by normalizing a private copy, so the caller's
 * settings object is not modified here.
 */
package fr.renrenix.rp.jobs.mastery;

import fr.renrenix.rp.config.RenrenixConfig;

import java.util.ArrayList;
import java.util.List;

record NormalizedJobMasterySettings(
        List<Integer> experiencePerLevel,
        List<Integer> cumulativeSkillPoints,
        int repeatWindowSeconds,
        List<Double> repetitionMultipliers
) {
    static NormalizedJobMasterySettings from(RenrenixConfig.JobMasterySettings source) {
        // A null source leaves the copy at its constructor defaults before normalize() runs.
        RenrenixConfig.JobMasterySettings copy = new RenrenixConfig.JobMasterySettings();
        if (source != null) {
            copy.experiencePerLevel = copyIntegers(source.experiencePerLevel);
            copy.cumulativeSkillPoints = copyIntegers(source.cumulativeSkillPoints);
            copy.repeatWindowSeconds = source.repeatWindowSeconds;
            copy.repetitionMultipliers = copyDoubles(source.repetitionMultipliers);
        }
        copy.normalize();
        // List.copyOf makes the lists immutable, and throws NullPointerException if normalize()
        // leaves a list or an element null.
        return new NormalizedJobMasterySettings(
                List.copyOf(copy.experiencePerLevel),
                List.copyOf(copy.cumulativeSkillPoints),
                copy.repeatWindowSeconds,
                List.copyOf(copy.repetitionMultipliers)
        );
    }

    private static List<Integer> copyIntegers(List<Integer> values) {
        // Null stays null so that normalize() sees the missing list; otherwise a fresh list keeps
        // normalize()'s changes off the source.
        return values == null ? null : new ArrayList<>(values);
    }

    private static List<Double> copyDoubles(List<Double> values) {
        return values == null ? null : new ArrayList<>(values);
    }
}
