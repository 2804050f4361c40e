/*
 * Judges one client attempt at the current ward using only the values passed in. It first checks
 * that the sequence, ward index, both elapsed clocks and the claimed cursor position fit the
 * server's expected state, and returns REJECTED on any mismatch. Only then does it test whether
 * the claimed position lies in the ward's target, giving ACCEPTED or MISSED. It holds no state, so
 * the caller supplies the last accepted server and client times and must store the new ones after
 * an ACCEPTED verdict.
 */
package fr.renrenix.rp.lockpicking;

/**
 * Pure sequential validator for the server-authoritative lockpicking minigame.
 */
public final class LockpickingAttemptValidator {
    public static final long MIN_ACTION_INTERVAL_MILLIS = 180L;
    /**
     * Largest allowed gap between the server and client elapsed times for the same attempt.
     */
    public static final long MAX_TIMING_DRIFT_MILLIS = 1_500L;
    public static final long MAX_INTER_ATTEMPT_JITTER_MILLIS = 150L;
    /** Maximum cyclic distance allowed between the claimed and the predicted position. */
    public static final float CLAIM_TOLERANCE = 3.25F;

    private LockpickingAttemptValidator() {
    }

    public enum Verdict {
        ACCEPTED,
        MISSED,
        REJECTED
    }

    public static Verdict validate(
            LockpickingChallenge.Ward expectedWard,
            int expectedSequence,
            int expectedWardIndex,
            long previousAcceptedServerElapsedMillis,
            long previousAcceptedClientElapsedMillis,
            int actualSequence,
            int actualWardIndex,
            long serverElapsedMillis,
            long clientElapsedMillis,
            float claimedPosition
    ) {
        long serverInterval = serverElapsedMillis - previousAcceptedServerElapsedMillis;
        long clientInterval = clientElapsedMillis - previousAcceptedClientElapsedMillis;
        // Both previous times are zero before the first accepted ward, so the jitter check is
        // skipped then. The intervals then equal the raw elapsed times, so the first attempt still
        // needs 180 ms on both clocks.
        boolean acceptedOffsetEstablished = previousAcceptedServerElapsedMillis > 0L
                || previousAcceptedClientElapsedMillis > 0L;
        // Example: previous times of 1000 and 980 ms and current times of 1400 and 1300 ms give
        // intervals of 400 and 320. Both are at least 180 and they differ by 80, which is within
        // the 150 jitter limit.
        boolean timingIsValid = expectedWard != null
                && actualSequence == expectedSequence
                && actualWardIndex == expectedWardIndex
                && actualWardIndex >= 0 && actualWardIndex < LockpickingChallenge.WARD_COUNT
                && serverElapsedMillis >= 0L
                && serverElapsedMillis <= LockpickingChallenge.MAX_DURATION_MILLIS
                && clientElapsedMillis >= 0L
                && clientElapsedMillis <= LockpickingChallenge.MAX_DURATION_MILLIS
                && Math.abs(serverElapsedMillis - clientElapsedMillis) <= MAX_TIMING_DRIFT_MILLIS
                && serverInterval >= MIN_ACTION_INTERVAL_MILLIS
                && clientInterval >= MIN_ACTION_INTERVAL_MILLIS
                && (!acceptedOffsetEstablished
                || Math.abs(serverInterval - clientInterval) <= MAX_INTER_ATTEMPT_JITTER_MILLIS)
                && LockpickingChallenge.claimMatches(expectedWard, clientElapsedMillis, claimedPosition);
        if (!timingIsValid) return Verdict.REJECTED;
        return LockpickingChallenge.isInsideTarget(expectedWard, claimedPosition)
                ? Verdict.ACCEPTED : Verdict.MISSED;
    }
}
