package fr.renrenix.rp.client;

/**
 * Pure geometry helpers for the circular vital gauges.
 */
public final class RenrenixVitalGauge {
    private RenrenixVitalGauge() {
    }

    /**
     * Fill ratio in [0, 1]; non-finite values or a non-positive maximum give zero.
     */
    public static float ratio(float current, float maximum) {
        if (!Float.isFinite(current) || !Float.isFinite(maximum) || maximum <= 0f) return 0f;
        return clamp(current / maximum, 0f, 1f);
    }

    /**
     * Return zero only for an empty value. Positive values always expose at
     * least one visible ring segment.
     */
    public static int segmentCount(float ratio, int fullCircleSegments) {
        // A full circle has at least 3 segments. For example, ratio 0.01 with 64 segments gives
        // ceil(0.64) = 1, so any positive value shows one segment.
        int safeMaximum = Math.max(3, fullCircleSegments);
        float safeRatio = clampRatio(ratio);
        if (safeRatio <= 0f) return 0;
        return Math.min(safeMaximum, Math.max(1, (int) Math.ceil(safeMaximum * safeRatio)));
    }

    /**
     * Signed sweep angle of the filled arc; positive when clockwise is set.
     */
    public static double sweepRadians(float ratio, float arcDegrees, boolean clockwise) {
        // The arc is clamped to [1, 360] degrees. NaN or an infinite arc falls back to a full
        // circle.
        float safeArc = Float.isFinite(arcDegrees)
                ? clamp(arcDegrees, 1f, 360f)
                : 360f;
        double sweep = Math.toRadians(safeArc) * clampRatio(ratio);
        return clockwise ? sweep : -sweep;
    }

    /**
     * Gauges are hidden for creative and spectator players and when disabled.
     */
    public static boolean shouldRender(boolean creative, boolean spectator, boolean enabled) {
        return enabled && !creative && !spectator;
    }

    private static float clampRatio(float value) {
        return Float.isFinite(value) ? clamp(value, 0f, 1f) : 0f;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
