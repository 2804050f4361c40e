package fr.renrenix.rp.network;

import java.time.Duration;

/** Pure timing rule for login admission. */
public final class LoginAdmissionDelay {
    public static final long MINIMUM_DELAY_NANOS = Duration.ofSeconds(5).toNanos();
    public static final long MAXIMUM_QUEUE_HOLD_NANOS = Duration.ofMinutes(5).toNanos();

    private LoginAdmissionDelay() {}

    /** The boundary is passed five seconds after the connection started. */
    public static boolean mayAccept(final long startedAtNanos, final long nowNanos, final boolean exactStaffBypass) {
        if (exactStaffBypass) return true;
        // Long.MIN_VALUE means no start was recorded. A clock that reads earlier than the start
        // never admits.
        if (startedAtNanos == Long.MIN_VALUE || nowNanos < startedAtNanos) return false;
        // For example, a start at 0 admits from 5_000_000_000 ns on.
        return nowNanos - startedAtNanos >= MINIMUM_DELAY_NANOS;
    }

    /** Prevents a stalled proxy or client from pinning a login task indefinitely. */
    public static boolean holdExpired(final long startedAtNanos, final long nowNanos) {
        // An unset start never expires, and neither does a clock that reads earlier than the
        // start.
        return startedAtNanos != Long.MIN_VALUE && nowNanos >= startedAtNanos
            && nowNanos - startedAtNanos >= MAXIMUM_QUEUE_HOLD_NANOS;
    }
}
