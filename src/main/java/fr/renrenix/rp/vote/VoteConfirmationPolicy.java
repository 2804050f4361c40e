/*
 * Decides whether a confirmation timestamp falls between a maximum age before now and a small
 * future clock skew after it, with both limits capped.
 */
package fr.renrenix.rp.vote;

public final class VoteConfirmationPolicy {
    private VoteConfirmationPolicy() {
    }

    public static boolean isTimestampAccepted(
            long nowEpochMillis,
            long confirmedAtEpochMillis,
            int maximumFutureClockSkewSeconds,
            int maximumConfirmationAgeDays) {
        if (nowEpochMillis <= 0L
                || confirmedAtEpochMillis <= 0L
                || maximumFutureClockSkewSeconds < 0
                || maximumConfirmationAgeDays <= 0) {
            return false;
        }
        // Skew is capped at one hour and age at 90 days. For example, with now = 10,000,000,000, a
        // 30 s skew and 7 days of age, the window runs from 9,395,200,000 to 10,000,030,000.
        long futureSkewMillis = Math.min(
                3_600_000L,
                maximumFutureClockSkewSeconds * 1_000L);
        long maximumAgeMillis = Math.min(
                7_776_000_000L,
                maximumConfirmationAgeDays * 86_400_000L);
        long earliest = Math.max(1L, nowEpochMillis - maximumAgeMillis);
        long latest = nowEpochMillis > Long.MAX_VALUE - futureSkewMillis
                ? Long.MAX_VALUE
                : nowEpochMillis + futureSkewMillis;
        return confirmedAtEpochMillis >= earliest && confirmedAtEpochMillis <= latest;
    }
}
