package fr.renrenix.rp.network;

import java.time.Duration;

/**
 * Spaces out the logins of one server: at most one player is admitted per interval, so a burst of
 * connections joins one after another instead of all in the same tick.
 */
final class LoginAdmissionSchedule {
    static final long ADMISSION_INTERVAL_NANOS = Duration.ofSeconds(1).toNanos();

    /** No admission yet while this is unset. */
    private boolean started;
    private long nextAdmissionNanos;

    /**
     * Admits when the interval since the previous admission has passed. A refused call changes
     * nothing; the caller tries again later. Differences are compared, so System.nanoTime wrapping
     * around is harmless.
     */
    synchronized boolean tryAcquire(final long nowNanos) {
        if (started && nowNanos - nextAdmissionNanos < 0) return false;
        started = true;
        nextAdmissionNanos = nowNanos + ADMISSION_INTERVAL_NANOS;
        return true;
    }
}
