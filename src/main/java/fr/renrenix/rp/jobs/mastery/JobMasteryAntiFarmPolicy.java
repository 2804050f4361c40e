/*
 * Turns repeated actions into a reward multiplier. evaluate() updates a window start and a count
 * that the caller stores, and multiplierFor() maps the count to one of four configured
 * multipliers.
 */
package fr.renrenix.rp.jobs.mastery;

import fr.renrenix.rp.config.RenrenixConfig;

import java.util.List;

public final class JobMasteryAntiFarmPolicy {

    public static final int MULTIPLIER_TIER_COUNT = 4;

    private final long repeatWindowMillis;
    private final List<Double> repetitionMultipliers;

    public JobMasteryAntiFarmPolicy(RenrenixConfig.JobMasterySettings settings) {
        NormalizedJobMasterySettings normalized = NormalizedJobMasterySettings.from(settings);
        // The long literal keeps the seconds-to-millis product from overflowing int.
        this.repeatWindowMillis = normalized.repeatWindowSeconds() * 1000L;
        this.repetitionMultipliers = normalized.repetitionMultipliers();
    }

    public long repeatWindowMillis() {
        return repeatWindowMillis;
    }

    public List<Double> repetitionMultipliers() {
        return repetitionMultipliers;
    }

    public double multiplierFor(int repetitions) {
        int count = Math.max(1, repetitions);
        // Tiers: 1-2 gives 0, 3-5 gives 1, 6-8 gives 2, and 9 and above gives 3. Counts below 1
        // are treated as 1, and the list needs MULTIPLIER_TIER_COUNT entries.
        int tier = count <= 2 ? 0 : count <= 5 ? 1 : count <= 8 ? 2 : 3;
        return repetitionMultipliers.get(tier);
    }

    /**
     * Counts repetitions inside the whole repeat window. Missing or expired state
     * restarts at the current action.
     */
    public Evaluation evaluate(long windowStartedAtMillis, int completedRepetitions, long nowMillis) {
        boolean missingWindow = windowStartedAtMillis < 0L || completedRepetitions <= 0;
        // A clock behind the window start never expires the window. Example with a 60 s window:
        // start 1000, 2 done, now 30000 gives 3 repetitions at tier 1; now 61000 reaches 60000 and
        // restarts the count at 1.
        boolean expired = !missingWindow
                && nowMillis >= windowStartedAtMillis
                && nowMillis - windowStartedAtMillis >= repeatWindowMillis;
        boolean restarted = missingWindow || expired;
        long effectiveStart = restarted ? nowMillis : windowStartedAtMillis;
        int repetitions = restarted ? 1 : incrementWithoutOverflow(completedRepetitions);
        return new Evaluation(effectiveStart, repetitions, multiplierFor(repetitions), restarted);
    }

    /**
     * Saturates at Integer.MAX_VALUE instead of wrapping negative.
     */
    private static int incrementWithoutOverflow(int value) {
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : value + 1;
    }

    public record Evaluation(
            long windowStartedAtMillis,
            int repetitions,
            double multiplier,
            boolean windowRestarted
    ) {
    }
}
