/*
 * Call reset once per frame, then claim once per effect. Each grant is the smaller of the effect's
 * cap and the total left, and a non-projectile grant is also held to the secondary pool.
 */
package fr.renrenix.rp.client.magic.visual;

/**
 * Distributes a per-frame particle allowance across active effects.
 * Non-projectile effects share at most three quarters of it, leaving room
 * for projectile trails.
 */
public final class MagicParticleBudget {
    private int remaining;
    private int secondaryRemaining;

    public void reset(int quality) {
        remaining = frameLimit(quality);
        // Example: quality 1 gives 2048 in total, of which 1536 can go to non-projectiles.
        secondaryRemaining = remaining * 3 / 4;
    }

    /**
     * Trace at quality 0 (1024 total, 768 secondary): a "beam" at detail 2 wants 256 and gets 256,
     * leaving 768 and 512. A "projectile" at detail 2 then takes 144 from the total only, leaving
     * 624. Once a pool is empty, claims return 0.
     */
    public int claim(String shape, int detail) {
        int wanted = effectLimit(shape, detail);
        int granted = Math.min(wanted, remaining);
        boolean projectile = "projectile".equals(shape);
        if (!projectile) granted = Math.min(granted, secondaryRemaining);
        remaining -= granted;
        if (!projectile) secondaryRemaining -= granted;
        return granted;
    }

    public int remaining() {
        return remaining;
    }

    public static int frameLimit(int quality) {
        // Quality is clamped to 0..2, so a negative value acts as 0 and anything above 2 acts as
        // 2.
        return switch (clamp(quality)) {
            case 0 -> 1024;
            case 1 -> 2048;
            default -> 4096;
        };
    }

    /**
     * Checks run in order and the first match wins. A shape with no match gets the last tier, so
     * detail 5 clamps to 2 and yields 192.
     */
    public static int effectLimit(String shape, int detail) {
        int level = clamp(detail);
        if ("horizon_brise".equals(shape)) {
            return level == 0 ? 64 : level == 1 ? 96 : 128;
        }
        if ("temporal_rift".equals(shape) || "reality_rift".equals(shape)) {
            return level == 0 ? 448 : level == 1 ? 768 : 1152;
        }
        // The area checks come after the two rift names, so those names keep their own tier.
        if (MagicUltimateField.isArea(shape) || MagicEtherAnomalyField.isArea(shape)) {
            return level == 0 ? 192 : level == 1 ? 384 : 640;
        }
        if ("void_lightning".equals(shape)) {
            return level == 0 ? 64 : level == 1 ? 144 : 256;
        }
        if ("projectile".equals(shape)) {
            return level == 0 ? 40 : level == 1 ? 80 : 144;
        }
        if ("beam".equals(shape) || "wall".equals(shape) || "fissure".equals(shape)) {
            return level == 0 ? 64 : level == 1 ? 144 : 256;
        }
        return level == 0 ? 48 : level == 1 ? 104 : 192;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(2, value));
    }
}
