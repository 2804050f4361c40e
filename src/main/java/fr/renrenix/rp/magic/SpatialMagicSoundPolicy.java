/*
 * Holds the rules for magic sounds: a per-instance budget of emissions per tick, and a volume
 * curve that stays flat up to distance 20 and fades smoothly to silence at 30.
 */
package fr.renrenix.rp.magic;

public final class SpatialMagicSoundPolicy {
    public static final double MAX_DISTANCE = 30.0;
    public static final int MAX_EMISSIONS_PER_TICK = 32;
    private static final double EDGE_START = 20.0;
    private long tick = Long.MIN_VALUE;
    private int emitted;

    /**
     * The counter resets whenever a new tick value arrives, and the starting value Long.MIN_VALUE
     * makes the first call reset too. Calls beyond 32 in one tick are refused.
     */
    public boolean admit(long now) {
        if (tick != now) {
            tick = now;
            emitted = 0;
        }
        if (emitted >= MAX_EMISSIONS_PER_TICK) {
            return false;
        }
        ++emitted;
        return true;
    }

    /**
     * Volume is capped at 1.5. Example: volume 1 at distance 25 gives edge 0.5 and a factor of 1 −
     * 0.25 × 2 = 0.5.
     */
    public static float volume(float authoredVolume, double squaredDistance) {
        if (!Float.isFinite(authoredVolume) || authoredVolume <= 0F || !Double.isFinite(squaredDistance)
                || squaredDistance < 0.0 || squaredDistance >= MAX_DISTANCE * MAX_DISTANCE) {
            return 0F;
        }
        double distance = Math.sqrt(squaredDistance);
        // Smoothstep fade from EDGE_START down to silence at MAX_DISTANCE.
        double edge = Math.max(0.0, (distance - EDGE_START) / (MAX_DISTANCE - EDGE_START));
        return (float) (Math.min(1.5F, authoredVolume) * (1.0 - edge * edge * (3.0 - 2.0 * edge)));
    }
}
