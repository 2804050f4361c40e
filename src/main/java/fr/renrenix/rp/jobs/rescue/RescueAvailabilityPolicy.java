/*
 * Decides, without keeping any state, whether a rescue NPC is shown, whether it accepts new
 * sessions and whether its sessions are cancelled. The inputs are the configured flag, the
 * visibility mode, whether a human role is nearby, the session count and whether an absence timer
 * has run out. Callers keep the absence start themselves and feed it back through
 * continuousAbsenceStartedAt on each check.
 */
package fr.renrenix.rp.jobs.rescue;

/**
 * Pure availability policy for rescue NPCs: it holds no state and only decides
 * visibility, acceptance of new sessions and cancellation.
 */
public final class RescueAvailabilityPolicy {
    /**
     * Negative sentinel for no running absence; continuousAbsenceStartedAt returns it whenever a
     * human role is in range.
     */
    public static final long NO_ABSENCE = -1L;

    private RescueAvailabilityPolicy() {
    }

    public static Decision decide(
        boolean configuredEnabled,
        boolean humanRoleInRadius,
        int activeHumanSessions,
        boolean absenceDelayElapsed
    ) {
        return decide(
            configuredEnabled,
            RescueVisibilityMode.AUTOMATIC,
            humanRoleInRadius,
            activeHumanSessions,
            absenceDelayElapsed
        );
    }

    public static Decision decide(
        boolean configuredEnabled,
        String visibilityMode,
        boolean humanRoleInRadius,
        int activeHumanSessions,
        boolean absenceDelayElapsed
    ) {
        int sessions = Math.max(0, activeHumanSessions);
        String mode = RescueVisibilityMode.normalize(visibilityMode);
        if (!configuredEnabled || RescueVisibilityMode.FORCE_HIDDEN.equals(mode)) {
            return new Decision(false, false, true);
        }
        // With a human present, the NPC stays visible only while sessions remain or the mode
        // forces it visible, and it never takes new sessions.
        if (humanRoleInRadius) {
            return new Decision(sessions > 0 || RescueVisibilityMode.FORCE_VISIBLE.equals(mode), false, false);
        }
        // With no human present, force_visible skips the timer. Otherwise, automatic mode with 0
        // sessions and an elapsed delay gives (true, true, false).
        boolean acceptsWithoutTimer = RescueVisibilityMode.FORCE_VISIBLE.equals(mode);
        boolean visibleWithoutSessions = acceptsWithoutTimer || absenceDelayElapsed;
        return new Decision(sessions > 0 || visibleWithoutSessions, visibleWithoutSessions, false);
    }

    public static long continuousAbsenceStartedAt(long previousStartedAt, boolean humanRoleInRadius, long nowMillis) {
        if (humanRoleInRadius) {
            return NO_ABSENCE;
        }
        if (previousStartedAt == NO_ABSENCE) {
            return nowMillis;
        }
        return previousStartedAt;
    }

    public static boolean absenceDelayElapsed(long absentSince, long nowMillis, int delaySeconds) {
        if (absentSince == NO_ABSENCE || nowMillis < absentSince) {
            return false;
        }
        // Delays below one second count as one, so 0 still needs 1000 ms. A clock reading earlier
        // than absentSince reports not elapsed.
        return nowMillis - absentSince >= Math.max(1, delaySeconds) * 1_000L;
    }

    public record Decision(boolean visible, boolean acceptsNewSessions, boolean cancelSessions) {
    }
}
