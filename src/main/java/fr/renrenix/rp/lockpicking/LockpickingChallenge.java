package fr.renrenix.rp.lockpicking;

/**
 * Deterministic, side-effect-free description of one player's four-ward series.
 *
 * <p>The catalogue order is a difficulty contract: every later ward is faster and has a
 * narrower target than the one before it.  A ward's position is derived solely from its immutable
 * initial position, speed, direction and elapsed server time, enabling exact server prediction.</p>
 */
public final class LockpickingChallenge {
    public static final int WARD_COUNT = 4;
    public static final float TRACK_LENGTH = 100.0F;
    /**
     * Elapsed times above 15,000 ms are rejected by the validator and end the session in the
     * manager.
     */
    public static final long MAX_DURATION_MILLIS = 15_000L;

    /**
     * Indexed by ward index, so both arrays must keep WARD_COUNT entries. Values must stay inside
     * the Ward ranges [8, 50] and [4, 15], or the record constructor throws.
     */
    private static final float[] WARD_SPEEDS = {24.0F, 32.0F, 41.0F, 50.0F};
    private static final float[] TARGET_HALF_WIDTHS = {10.0F, 8.0F, 6.0F, 4.0F};

    private LockpickingChallenge() {
    }

    public static float speedForWard(int wardIndex) {
        requireWardIndex(wardIndex);
        return WARD_SPEEDS[wardIndex];
    }

    public static float targetHalfWidthForWard(int wardIndex) {
        requireWardIndex(wardIndex);
        return TARGET_HALF_WIDTHS[wardIndex];
    }

    public static float positionAt(Ward ward, long elapsedMillis) {
        // Negative elapsed time is clamped, so the ward stays at its initial position. Example:
        // speed 24 for 2,500 ms travels 60; starting at 90 with direction +1, raw is 150 and wraps
        // to 50.
        double travel = ward.speedPerSecond() * Math.max(0L, elapsedMillis) / 1_000.0D;
        double raw = ward.initialPosition() + ward.direction() * travel;
        return wrap((float) raw);
    }

    public static boolean isInsideTarget(Ward ward, float position) {
        // The test wraps around the track. A centre of 98 with half-width 4 covers 94 to 100 and 0
        // to 2.
        return cyclicDistance(wrap(position), ward.targetCenter()) <= ward.targetHalfWidth();
    }

    /**
     * The client reports its indicator position; the server predicts the position from the ward
     * and the elapsed time and accepts the claim only within a small tolerance.
     */
    public static boolean claimMatches(Ward ward, long elapsedMillis, float claimedPosition) {
        // A non-finite claim fails here explicitly. wrap would turn it into NaN, and a NaN
        // distance compares false anyway.
        return Float.isFinite(claimedPosition)
                && cyclicDistance(positionAt(ward, elapsedMillis), wrap(claimedPosition))
                <= LockpickingAttemptValidator.CLAIM_TOLERANCE;
    }

    public static float cyclicDistance(float first, float second) {
        float distance = Math.abs(wrap(first) - wrap(second));
        // Takes the shorter way round, so the result never exceeds 50. For example, 2 and 97 are 5
        // apart, not 95.
        return Math.min(distance, TRACK_LENGTH - distance);
    }

    public static float wrap(float value) {
        if (!Float.isFinite(value)) return Float.NaN;
        // Java's % keeps the dividend's sign: -3 % 100 is -3, which the next line shifts to 97.
        float wrapped = value % TRACK_LENGTH;
        return wrapped < 0.0F ? wrapped + TRACK_LENGTH : wrapped;
    }

    private static void requireWardIndex(int wardIndex) {
        if (wardIndex < 0 || wardIndex >= WARD_COUNT) {
            throw new IllegalArgumentException("Invalid lockpicking ward index");
        }
    }

    /**
     * @param initialPosition position at elapsed time zero, in {@code [0, 100)}
     * @param speedPerSecond constant speed, in {@code [8, 50]}
     * @param direction {@code -1} or {@code +1}
     * @param targetCenter centre of the success interval, in {@code [0, 100)}
     * @param targetHalfWidth half the cyclic success interval, in {@code [4, 15]}
     */
    public record Ward(
            float initialPosition,
            float speedPerSecond,
            int direction,
            float targetCenter,
            float targetHalfWidth
    ) {
        /**
         * Enforces the ranges documented above on every construction, including directions other
         * than exactly -1 or +1.
         */
        public Ward {
            if (!Float.isFinite(initialPosition)
                    || !Float.isFinite(speedPerSecond)
                    || !Float.isFinite(targetCenter)
                    || !Float.isFinite(targetHalfWidth)
                    || initialPosition < 0.0F || initialPosition >= TRACK_LENGTH
                    || speedPerSecond < 8.0F || speedPerSecond > 50.0F
                    || (direction != -1 && direction != 1)
                    || targetCenter < 0.0F || targetCenter >= TRACK_LENGTH
                    || targetHalfWidth < 4.0F || targetHalfWidth > 15.0F) {
                throw new IllegalArgumentException("Invalid lockpicking ward");
            }
        }
    }
}
