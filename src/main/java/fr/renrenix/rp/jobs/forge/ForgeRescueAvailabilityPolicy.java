package fr.renrenix.rp.jobs.forge;

import fr.renrenix.rp.jobs.rescue.RescueVisibilityMode;

/**
 * Décide si l'aide de secours de la forge est visible et accepte de
 * nouvelles sessions.
 *
 * <p>Les nouvelles sessions ne sont acceptées qu'après un délai mesuré
 * depuis le début de chaque absence continue des forgerons. Les sessions
 * déjà acceptées restent visibles après l'arrivée d'un forgeron.</p>
 */
public final class ForgeRescueAvailabilityPolicy {
    /**
     * Sentinel for "no absence under way". Real timestamps are in milliseconds.
     */
    public static final long NO_ABSENCE = -1L;

    private ForgeRescueAvailabilityPolicy() {
    }

    /** Variante utilisant le mode de visibilité automatique. */
    public static Decision decide(
            boolean configuredEnabled,
            boolean publicBlacksmithPresent,
            int activeSessions,
            boolean absenceDelayElapsed
    ) {
        return decide(
                configuredEnabled,
                "automatic",
                publicBlacksmithPresent,
                activeSessions,
                absenceDelayElapsed
        );
    }

    /**
     * Applique le mode de visibilité au-dessus du calcul automatique.
     * Désactivée ou masquée de force, l'aide est cachée et les sessions
     * sont annulées.
     */
    public static Decision decide(
            boolean configuredEnabled,
            String rawVisibilityMode,
            boolean publicBlacksmithPresent,
            int activeSessions,
            boolean absenceDelayElapsed
    ) {
        // Negative session counts are treated as zero.
        int sessions = Math.max(0, activeSessions);
        String visibilityMode = RescueVisibilityMode.normalize(rawVisibilityMode);
        // Disabled or force_hidden: hidden, no new sessions, and existing sessions cancelled.
        if (!configuredEnabled
                || "force_hidden".equals(visibilityMode)) {
            return new Decision(false, false, true);
        }
        if (publicBlacksmithPresent) {
            // Forgeron présent : aucune nouvelle session ; visible seulement
            // pour les sessions en cours ou en visibilité forcée.
            return new Decision(
                    sessions > 0
                            || "force_visible".equals(visibilityMode),
                    false,
                    false
            );
        }
        // With no blacksmith present, force_visible accepts new sessions at once without waiting
        // for the delay.
        boolean accepts = "force_visible".equals(visibilityMode)
                || absenceDelayElapsed;
        return new Decision(sessions > 0 || accepts, accepts, false);
    }

    /**
     * Starts the clock on the first absent call, keeps it through consecutive absences and resets
     * it on presence. The caller must pass the returned value back in as previousStartedAt.
     */
    public static long continuousAbsenceStartedAt(
            long previousStartedAt,
            boolean publicBlacksmithPresent,
            long now
    ) {
        if (publicBlacksmithPresent) {
            return NO_ABSENCE;
        }
        return previousStartedAt == NO_ABSENCE ? now : previousStartedAt;
    }

    public static boolean absenceDelayElapsed(
            long absenceStartedAt,
            long now,
            int configuredDelaySeconds
    ) {
        // No absence under way, or a clock that went backwards, never counts as elapsed.
        if (absenceStartedAt == NO_ABSENCE || now < absenceStartedAt) {
            return false;
        }
        // The delay is at least one second. Example: 0 or a negative value gives 1000 ms, and 120
        // gives 120,000 ms.
        long requiredMillis = Math.max(1L, configuredDelaySeconds) * 1_000L;
        return now - absenceStartedAt >= requiredMillis;
    }

    public record Decision(
            boolean visible,
            boolean acceptsNewSessions,
            boolean cancelSessions
    ) { }
}
