/*
 * Decides when the temporal rift pulls creatures, when it absorbs them, and the velocity it
 * applies to move them toward a point in the sky. Phase is the fraction of the rift's lifetime
 * already elapsed. absorb and velocity both require pulling to be true. Overloads without a
 * duration use DEFAULT_DURATION_TICKS.
 */
package fr.renrenix.rp.magic;

import net.minecraft.class_243;

public final class TemporalRiftPolicy {
    public static final String SPELL = "ether_faille_temporelle";
    public static final double HEIGHT = 32;
    public static final double VISUAL_RADIUS = 24;
    public static final int MAX_CREATURES = 16;
    public static final int OPENING_TICKS = 60;
    public static final int DEFAULT_DURATION_TICKS = 600;
    public static final double CLOSING_PHASE = 0.9D;

    private TemporalRiftPolicy() {}

    public static boolean pulling(double phase) {
        return pulling(phase, DEFAULT_DURATION_TICKS);
    }

    /**
     * With 600 ticks, the rift pulls while phase is at least 0.1 (60 ticks) and below 0.9. The
     * epsilon lets a rounded 0.1 still count. A non-finite phase or a duration of 0 or less never
     * pulls.
     */
    public static boolean pulling(double phase, int duration) {
        return Double.isFinite(phase) && duration > 0
            && phase * duration + 1.0E-7D >= OPENING_TICKS
            && phase < CLOSING_PHASE;
    }

    /**
     * 600 × 0.9 = 540 exceeds 60, so that duration has a window. A duration of 66 gives 59.4 and
     * has none.
     */
    public static boolean hasActiveWindow(int duration) {
        return duration * CLOSING_PHASE > OPENING_TICKS;
    }

    public static boolean absorb(double phase, double distance, int controlledTicks) {
        return absorb(phase, distance, controlledTicks, DEFAULT_DURATION_TICKS);
    }

    /**
     * Absorption also needs a finite distance in [0, 1.8) and at least 30 controlled ticks.
     */
    public static boolean absorb(double phase, double distance, int controlledTicks, int duration) {
        return pulling(phase, duration) && Double.isFinite(distance)
            && distance >= 0 && distance < 1.8 && controlledTicks >= 30;
    }

    public static class_243 velocity(class_243 position, class_243 sky, int controlledTicks, double phase) {
        return velocity(position, sky, controlledTicks, phase, DEFAULT_DURATION_TICKS);
    }

    public static class_243 velocity(class_243 position, class_243 sky, int controlledTicks, double phase, int duration) {
        if (!pulling(phase, duration) || !finite(position) || !finite(sky) || controlledTicks < 0) return class_243.field_1353;
        class_243 delta = sky.method_1020(position);
        double distance = delta.method_1033();
        if (distance < 1.0E-6D) return class_243.field_1353;
        // ramp reaches 1 once controlledTicks hits 34, and proximity falls to 0 at a distance of
        // 56. At full ramp and a distance of 28, speed is 0.14 + 0.40 + 0.12 = 0.66. It is capped
        // by the distance so the motion does not overshoot.
        double ramp = Math.min(1, (controlledTicks + 1) / 35.0D);
        double proximity = Math.max(0, 1 - distance / 56.0D);
        double speed = Math.min(distance, 0.14 + 0.40 * ramp + 0.24 * ramp * proximity);
        class_243 horizontal = new class_243(delta.field_1352, 0, delta.field_1350);
        // Sideways swirl around the vertical axis, skipped when almost directly below the centre
        class_243 orbit = horizontal.method_1027() < 0.01D ? class_243.field_1353
            : new class_243(-horizontal.field_1350, 0, horizontal.field_1352).method_1029()
                .method_1021(0.12 * ramp * Math.min(1, distance / 4.0D));
        class_243 result = delta.method_1029().method_1021(speed).method_1019(orbit);
        // 0.64 is 0.8 squared, so the combined pull and swirl never exceed a length of 0.8.
        return result.method_1027() > 0.6400000000000001D ? result.method_1029().method_1021(0.8D) : result;
    }

    private static boolean finite(class_243 v) {
        return v != null && Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351)
            && Double.isFinite(v.field_1350);
    }
}
