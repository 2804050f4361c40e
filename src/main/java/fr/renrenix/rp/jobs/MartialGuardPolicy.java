package fr.renrenix.rp.jobs;

import java.util.Locale;

/** Classifies successful martial shield blocks; only the Chevalier parade opens a counter window. */
public final class MartialGuardPolicy {
    /**
     * In ticks: 40 ticks is 2 seconds at the standard 20 ticks per second.
     */
    public static final int DEFAULT_COUNTER_WINDOW_TICKS = 40;
    public static final int MAX_COUNTER_WINDOW_TICKS = 100;

    private MartialGuardPolicy() {
    }

    public enum Outcome {
        NONE(false, false),
        CHEVALIER_PARADE(true, true),
        PALADIN_PROTECTION(true, false),
        CUIRASSE_PROTECTION(true, false);

        private final boolean masteryEligible;
        private final boolean opensCounterWindow;

        Outcome(boolean masteryEligible, boolean opensCounterWindow) {
            this.masteryEligible = masteryEligible;
            this.opensCounterWindow = opensCounterWindow;
        }

        /** Returns whether the defensive outcome is eligible for the martial-mastery counter. */
        public boolean masteryEligible() {
            return masteryEligible;
        }

        /** Returns whether the martial defensive outcome opens the timed counter window. */
        public boolean opensCounterWindow() {
            return opensCounterWindow;
        }
    }

    /** Classifies a successful shield block by the blocking player's job. */
    public static Outcome classify(String job, boolean shieldBlockSucceeded, boolean playerCanAct) {
        // A failed block, or a player who cannot act, never yields an outcome.
        if (!shieldBlockSucceeded || !playerCanAct) {
            return Outcome.NONE;
        }
        // Only trimmed and lowercased, so "Chevalier" matches but "cuirassé" or the "tank" alias
        // fall to NONE.
        String normalizedJob = job == null ? "" : job.trim().toLowerCase(Locale.ROOT);
        return switch (normalizedJob) {
            case "chevalier" -> Outcome.CHEVALIER_PARADE;
            case "paladin" -> Outcome.PALADIN_PROTECTION;
            case "cuirasse" -> Outcome.CUIRASSE_PROTECTION;
            default -> Outcome.NONE;
        };
    }

    public static int normalizeCounterWindowTicks(int ticks) {
        // Clamps to [5, 100], e.g. 0 becomes 5 and 200 becomes 100.
        return Math.max(5, Math.min(MAX_COUNTER_WINDOW_TICKS, ticks));
    }
}
