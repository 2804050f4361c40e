/*
 * Holds stateless rules that turn rescue settings, manager presence, open sessions and an absence
 * clock into a decision; callers pass continuousAbsenceStartedAt's result to absenceDelayElapsed,
 * then give that flag to decide.
 */
package fr.renrenix.rp.jobs.tavern;

import fr.renrenix.rp.jobs.rescue.RescueVisibilityMode;

/** Pure time and availability rules for the tavern rescue NPC. */
public final class TavernRescueAvailabilityPolicy {
    /**
     * Sentinel for no running absence clock: continuousAbsenceStartedAt returns it while a manager
     * is present, and absenceDelayElapsed treats it as not elapsed.
     */
    public static final long NO_ABSENCE = -1L;

    private TavernRescueAvailabilityPolicy() {
    }

    public record Decision(boolean visible, boolean acceptsNewSessions, boolean cancelSessions) {
    }

    public static Decision decide(boolean taverneSecurityEnabled, boolean humanManagerPresent,
            int activeSessions, boolean absenceDelayElapsed) {
        return decide(taverneSecurityEnabled, "automatic",
                humanManagerPresent, activeSessions, absenceDelayElapsed);
    }

    public static Decision decide(boolean taverneSecurityEnabled, String visibilityMode,
            boolean humanManagerPresent, int activeSessions, boolean absenceDelayElapsed) {
        int sessions = Math.max(0, activeSessions);
        String mode = RescueVisibilityMode.normalize(visibilityMode);
        // Disabled security or forced hidden hides the NPC and asks for every open session to be
        // cancelled, whatever the other inputs.
        if (!taverneSecurityEnabled || "force_hidden".equals(mode))
            return new Decision(false, false, true);
        // With a manager present no new sessions are accepted; the NPC stays visible only for
        // sessions already open, or when forced visible.
        if (humanManagerPresent) {
            boolean visible = sessions > 0 || "force_visible".equals(mode);
            return new Decision(visible, false, false);
        }
        boolean acceptedAfterConfiguredDelay = "force_visible".equals(mode)
                || absenceDelayElapsed;
        // Once a customer is inside the inn, the existing conversation must not expire merely because
        // the delay elapsed while dialogue is open. A new conversation still requires the configured delay.
        boolean visible = sessions > 0 || acceptedAfterConfiguredDelay;
        return new Decision(visible, acceptedAfterConfiguredDelay, false);
    }

    public static long continuousAbsenceStartedAt(long previousStartedAtMillis,
            boolean humanManagerPresent, long nowMillis) {
        if (humanManagerPresent) return NO_ABSENCE;
        return previousStartedAtMillis == NO_ABSENCE
                ? nowMillis
                : previousStartedAtMillis;
    }

    public static boolean absenceDelayElapsed(long absenceStartedAtMillis,
            long nowMillis, int configuredDelaySeconds) {
        if (absenceStartedAtMillis == NO_ABSENCE || nowMillis < absenceStartedAtMillis)
            return false;
        // Delays below one second count as one, so a start at 10000 ms with delay 0 is elapsed
        // from 11000 ms.
        long delayMillis = Math.max(1, configuredDelaySeconds) * 1_000L;
        return nowMillis - absenceStartedAtMillis >= delayMillis;
    }
}
