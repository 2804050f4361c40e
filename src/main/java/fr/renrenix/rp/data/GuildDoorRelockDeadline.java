/*
 * Computes guild door relock deadlines one hour ahead. Each deadline carries an epoch-millisecond
 * value, suited to storage, and a nanoTime-style value used by elapsed. restore rebuilds the
 * nanosecond target from a stored epoch time, with the remaining time clamped to between zero and
 * one hour. scanDue limits door scans to one per second.
 */
package fr.renrenix.rp.data;

import java.util.concurrent.TimeUnit;

public final class GuildDoorRelockDeadline {
    public static final long DELAY_MILLIS = TimeUnit.HOURS.toMillis(1);
    public static final long SCAN_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);

    private GuildDoorRelockDeadline() {
    }

    public static Deadline start(long nowEpochMillis, long nowNanos) {
        return new Deadline(
                saturatingAdd(nowEpochMillis, DELAY_MILLIS),
                saturatingAdd(nowNanos, TimeUnit.MILLISECONDS.toNanos(DELAY_MILLIS))
        );
    }

    public static Deadline restore(long expiresAtEpochMillis, long nowEpochMillis, long nowNanos) {
        // Example: expiring 30 minutes from now gives now + 30 min in nanos. A past expiry gives
        // 0, which is elapsed at once. An expiry 3 hours ahead is capped at 1 hour.
        long remainingMillis = Math.max(0, expiresAtEpochMillis - nowEpochMillis);
        remainingMillis = Math.min(DELAY_MILLIS, remainingMillis);
        return new Deadline(
                expiresAtEpochMillis,
                saturatingAdd(nowNanos, TimeUnit.MILLISECONDS.toNanos(remainingMillis))
        );
    }

    public static boolean scanDue(long previousScanNanos, long nowNanos) {
        // Long.MIN_VALUE means no scan has run yet. Comparing a difference rather than raw values
        // keeps this correct for nanoTime-style counters.
        return previousScanNanos == Long.MIN_VALUE || nowNanos - previousScanNanos >= SCAN_INTERVAL_NANOS;
    }

    /**
     * Clamps to the long range instead of wrapping: Long.MAX_VALUE - 10 plus one hour gives
     * Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0 && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        if (right < 0 && left < Long.MIN_VALUE - right) {
            return Long.MIN_VALUE;
        }
        return left + right;
    }

    public record Deadline(long expiresAtEpochMillis, long expiresAtNanos) {
        public boolean elapsed(long nowNanos) {
            return nowNanos >= expiresAtNanos;
        }
    }
}
