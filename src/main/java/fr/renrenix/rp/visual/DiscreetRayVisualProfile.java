/*
 * Fixed tuning values for a small ray effect, with two helpers: a vertical-cylinder test for
 * whether an offset lies in the teleport zone, and a per-tick throttle that draws points beyond 12
 * units only on alternate ticks.
 */
package fr.renrenix.rp.visual;

public final class DiscreetRayVisualProfile {
    public static final double HEIGHT = 2.7D;
    public static final double GROUND_RADIUS = 0.88D;
    public static final double TELEPORT_RADIUS = 0.92D;
    public static final double TELEPORT_HALF_HEIGHT = 1.7D;
    public static final double MAX_DISTANCE = 30.0D;
    public static final int MAX_ACTIVE_POINTS = 16;
    public static final int MAX_PARTICLES_PER_TICK = 96;

    private DiscreetRayVisualProfile() {
    }

    public static boolean isInsideTeleportCore(double dx, double dy, double dz) {
        // 0.8464 equals TELEPORT_RADIUS squared (0.92 × 0.92), so the horizontal test compares
        // squared distances without a square root.
        return dx * dx + dz * dz <= 0.8464D
                && Math.abs(dy) <= TELEPORT_HALF_HEIGHT;
    }

    public static boolean renderThisTick(double distanceSquared, long tick, int pointIndex) {
        if (distanceSquared <= 12.0D * 12.0D) {
            return true;
        }
        return ((tick + pointIndex) & 1L) == 0L;
    }
}
