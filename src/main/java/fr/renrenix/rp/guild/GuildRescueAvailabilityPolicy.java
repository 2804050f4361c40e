package fr.renrenix.rp.guild;

/**
 * Guild rescue availability rules, free of Minecraft objects.
 *
 * When disabled or in `force_hidden` mode, the rescue is hidden and every
 * session is cancelled. While a human welcomer is present, no new session is
 * accepted; the rescue stays visible only to finish active sessions or when
 * `force_visible` is set. Without a welcomer, new sessions are accepted under
 * `force_visible` or once the continuous absence delay has elapsed, and the
 * rescue stays visible while sessions are active.
 */
public final class GuildRescueAvailabilityPolicy {
    public static final long NO_ABSENCE = -1L;

    private GuildRescueAvailabilityPolicy() {
    }

    public static Decision decide(
            boolean enabled,
            String visibilityMode,
            boolean humanWelcomerPresent,
            int activeSessions,
            boolean absenceDelayElapsed) {
        // Negative session counts count as zero. A null mode matches neither force mode.
        int sessions = Math.max(0, activeSessions);
        String mode = visibilityMode == null ? "" : visibilityMode;
        if (!enabled || "force_hidden".equals(mode)) {
            return new Decision(false, false, true);
        }

        if (humanWelcomerPresent) {
            // While a welcomer is present, new sessions are never accepted, whatever the mode.
            boolean draining = sessions > 0;
            boolean forceVisible = "force_visible".equals(mode);
            boolean visible = draining || forceVisible;
            return new Decision(visible, false, false);
        }

        boolean forcedVisible = "force_visible".equals(mode);
        boolean accepts = forcedVisible || absenceDelayElapsed;
        boolean visible = sessions > 0 || accepts;
        return new Decision(visible, accepts, false);
    }

    /**
     * The absence start is kept across calls while nobody is present. The first absent call sets
     * it to now, and any presence resets it to NO_ABSENCE.
     */
    public static long continuousAbsenceStartedAt(
            long previousStartedAt,
            boolean humanPresent,
            long nowMillis) {
        if (humanPresent) return NO_ABSENCE;
        return previousStartedAt == NO_ABSENCE ? nowMillis : previousStartedAt;
    }

    public static boolean absenceDelayElapsed(long startedAt, long nowMillis, int delaySeconds) {
        // A clock earlier than the start counts as not elapsed. The delay is at least one second:
        // 0 or -5 give 1000 ms, 30 gives 30000 ms.
        if (startedAt == NO_ABSENCE || nowMillis < startedAt) return false;
        long delayMillis = Math.max(1L, delaySeconds) * 1000L;
        return nowMillis - startedAt >= delayMillis;
    }

    public record Decision(boolean visible, boolean acceptsNewSessions, boolean cancelSessions) {
    }
}
