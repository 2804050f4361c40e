/*
 * Pure static helpers that turn raw combat, health, timing and position values into decisions for
 * a shaman's spirits: threat ranking, owner idleness, heal thresholds, capped damage and healing,
 * expiry times, cooldowns, and formation and engagement geometry. No state is shared, so calls can
 * come in any order. Non-finite or out-of-range input is clamped or replaced by a fixed default
 * rather than rejected. naturalFormation reuses formationRadius for its resting radius.
 */
package fr.renrenix.rp.jobs.shaman;

import net.minecraft.class_243;

public final class ShamanSpiritTactics {
    public static final int APPEAR_TICKS = 20;
    public static final int RETURN_TICKS = 24;
    public static final int CONVERGENCE_PREPARE_TICKS = 40;
    public static final double ABSOLUTE_RANGE = 24.0D;

    private ShamanSpiritTactics() {
    }


    /**
     * Lower numbers rank first, and the checks run in a fixed order, so a mob that attacks the
     * owner gets 0 even if it is also hostile. Integer.MAX_VALUE means no threat at all.
     */
    public static int threatPriority(boolean attackingOwner, boolean attackingPlayerAlly, boolean hostileMob, boolean recentDamager) {
        if (attackingOwner) {
            return 0;
        }
        if (attackingPlayerAlly) {
            return 1;
        }
        if (hostileMob) {
            return 2;
        }
        return recentDamager ? 3 : Integer.MAX_VALUE;
    }

    /**
     * Only the all-false flag case yields MAX_VALUE, so an eligible target counts as a threat when
     * any one flag is set.
     */
    public static boolean effectiveThreat(boolean eligible, boolean attackingOwner, boolean attackingPlayerAlly, boolean hostileMob, boolean recentDamager) {
        return eligible && threatPriority(attackingOwner, attackingPlayerAlly, hostileMob, recentDamager) != Integer.MAX_VALUE;
    }

    public static boolean ambientHostile(boolean ownerIgnoredHostileType, boolean nonHostileByFamily) {
        return ownerIgnoredHostileType && !nonHostileByFamily;
    }


    /**
     * A negative stamp means no activity was recorded, and a stamp later than now also fails. The
     * timeout is clamped to 5–120 s and the bound is inclusive: a timeout of 300 becomes 120,
     * giving a 120000 ms window.
     */
    public static boolean active(long nowMillis, long ownerActivityMillis, int idleTimeoutSeconds) {
        return ownerActivityMillis >= 0L && nowMillis >= ownerActivityMillis
            && nowMillis - ownerActivityMillis <= Math.max(5, Math.min(120, idleTimeoutSeconds)) * 1000L;
    }

    /**
     * Missing health must reach the larger of 2 points and 15% of max. With max 20 the threshold
     * is 3, so 17 qualifies and 18 does not. Zero health is excluded.
     */
    public static boolean needsHealing(float health, float maxHealth) {
        return Float.isFinite(health) && Float.isFinite(maxHealth) && maxHealth > 0.0F && health > 0.0F
            && maxHealth - health >= Math.max(2.0F, maxHealth * 0.15F);
    }

    /**
     * With max 20, any health from just above 0 up to 6 counts as critical.
     */
    public static boolean critical(float health, float maxHealth) {
        return Float.isFinite(health) && Float.isFinite(maxHealth) && maxHealth > 0.0F && health > 0.0F
            && health <= maxHealth * 0.30F;
    }

    /**
     * Damage against players is capped at 4 and against other targets at 8. Negative or NaN base
     * damage gives 0.
     */
    public static float damage(float base, boolean player) {
        if (!Float.isFinite(base)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(player ? 4.0F : 8.0F, base));
    }

    /**
     * Uses the same clamping as damage, with a single cap of 4.
     */
    public static float healing(float base) {
        if (!Float.isFinite(base)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(4.0F, base));
    }

    /**
     * The duration is clamped to 0–604,800,000 ms (seven days). The sum saturates at
     * Long.MAX_VALUE instead of wrapping negative.
     */
    public static long until(long now, long duration) {
        long clamped = Math.max(0L, Math.min(604_800_000L, duration));
        return now > Long.MAX_VALUE - clamped ? Long.MAX_VALUE : now + clamped;
    }

    /**
     * HEALING and EARTH ignore base entirely. Other types clamp base to 1.5–5 and use 3 when base
     * is not finite.
     */
    public static double formationRadius(ShamanSpiritType type, double base) {
        double safeBase = Double.isFinite(base) ? Math.max(1.5D, Math.min(5.0D, base)) : 3.0D;
        return type == ShamanSpiritType.HEALING ? 1.2D : type == ShamanSpiritType.EARTH ? 1.6D : safeBase;
    }


    /**
     * The arithmetic is done in long so base * 2 cannot overflow. Convergence cuts the cooldown to
     * two thirds, but never below 20: 90 becomes 60, while 25 gives 16, which rises to 20.
     */
    public static int abilityCooldown(int baseCooldownTicks, boolean convergence) {
        long base = Math.max(20L, baseCooldownTicks);
        return (int) (convergence ? Math.max(20L, base * 2L / 3L) : base);
    }

    /**
     * The duration is one tick per 0.4 of distance plus 12, kept within 24–100. For example,
     * distance 10 gives ceil(25) + 12 = 37.
     */
    public static int returnDuration(double distance) {
        if (!Double.isFinite(distance)) {
            return RETURN_TICKS;
        }
        return Math.max(RETURN_TICKS, Math.min(100, (int) Math.ceil(Math.max(0.0D, distance) / 0.4D) + 12));
    }

    /**
     * Slots are clamped to 0–2 and spaced 120° apart, then rotated by the owner's yaw. The tick is
     * wrapped into 0–999999 so the sine inputs stay bounded. During convergence all spirits spin
     * steadily on radius 1.7. Otherwise they drift slowly, sway up to ±0.22 rad and bob up to
     * ±0.15 in radius and ±0.12 in height. The result is an (x, y, z) offset.
     */
    public static class_243 naturalFormation(ShamanSpiritType type, int slot, long tick, float ownerYaw, double base, boolean convergence) {
        int safeSlot = Math.max(0, Math.min(2, slot));
        double baseAngle = safeSlot * Math.PI * 2.0D / 3.0D;
        double smoothTick = Math.floorMod(tick, 1_000_000L);
        double angle = baseAngle
            + (convergence ? smoothTick * 0.075D : smoothTick * 0.008D + Math.sin(smoothTick * 0.013D + baseAngle) * 0.22D)
            + Math.toRadians(Float.isFinite(ownerYaw) ? ownerYaw : 0.0F);
        double radius = convergence
            ? 1.7D
            : formationRadius(type, base) + Math.sin(smoothTick * 0.017D + baseAngle) * 0.15D;
        double y = (type == ShamanSpiritType.LIGHTNING ? 1.55D : type == ShamanSpiritType.HEALING ? 1.25D : 1.1D)
            + Math.sin(smoothTick * 0.037D + baseAngle) * 0.12D;
        return new class_243(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * HEALING and ANCESTRAL return a fixed negative distance, unlike the other types. FIRE reaches
     * furthest: a target 8 away gives 4.16, and the value never exceeds 5.5.
     */
    public static double engagementDistance(ShamanSpiritType type, double targetDistance) {
        double distance = Double.isFinite(targetDistance) ? Math.max(0.0D, targetDistance) : 0.0D;
        return switch (type) {
            case FIRE -> Math.min(5.5D, distance * 0.52D);
            case WATER -> Math.min(2.2D, distance * 0.35D);
            case EARTH -> Math.min(1.45D, distance * 0.35D);
            case LIGHTNING -> Math.min(3.5D, distance * 0.36D);
            case ETHER -> Math.min(3.0D, distance * 0.32D);
            case HEALING, ANCESTRAL -> -0.85D;
        };
    }
}
