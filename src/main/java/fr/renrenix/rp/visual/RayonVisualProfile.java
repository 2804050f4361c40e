/*
 * Tuning values for a large beam effect, with helpers that scale its cost by viewer distance.
 * columnBudget picks a particle count from three squared-distance bands, and renderThisTick halves
 * the update rate beyond the middle band. isInsideTeleportCore tests a vertical cylinder around
 * the beam.
 */
package fr.renrenix.rp.visual;

public final class RayonVisualProfile {
    public static final double HEIGHT = 50.0D;
    public static final double GROUND_EFFECT_RADIUS = 15.0D;
    public static final double TELEPORT_CORE_RADIUS = 1.65D;
    public static final double TELEPORT_CORE_HALF_HEIGHT = 4.0D;
    public static final double BEAM_CORE_VISUAL_RADIUS = 0.90D;
    public static final double BEAM_MID_VISUAL_RADIUS = 1.90D;
    public static final double BEAM_OUTER_VISUAL_RADIUS = 3.20D;
    public static final double MAX_DISTANCE = 128.0D;
    public static final int MAX_ACTIVE_POINTS = 3;
    public static final int MAX_PARTICLES_PER_TICK = 360;
    private static final double NEAR_DISTANCE_SQUARED = 48.0D * 48.0D;
    private static final double MID_DISTANCE_SQUARED = 88.0D * 88.0D;

    private RayonVisualProfile() {
    }

    /**
     * Inputs are squared distances, so a viewer 50 units away (2500) is past 48² = 2304 but within
     * 88² = 7744, and gets 190.
     */
    public static int columnBudget(double distanceSquared) {
        if (distanceSquared <= NEAR_DISTANCE_SQUARED) {
            return 270;
        }
        if (distanceSquared <= MID_DISTANCE_SQUARED) {
            return 190;
        }
        return 120;
    }

    public static boolean renderThisTick(double distanceSquared, long tick, int columnIndex) {
        // Past 88 units, (tick + columnIndex) is even on alternate ticks, so neighbouring columns
        // take turns and each one draws every second tick.
        return distanceSquared <= MID_DISTANCE_SQUARED || ((tick + columnIndex) & 1L) == 0L;
    }

    public static boolean isInsideTeleportCore(double dx, double dy, double dz) {
        double distanceSquared = dx * dx + dz * dz;
        return distanceSquared <= TELEPORT_CORE_RADIUS * TELEPORT_CORE_RADIUS
                && Math.abs(dy) <= TELEPORT_CORE_HALF_HEIGHT;
    }
}
