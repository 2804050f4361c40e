/*
 * Pure pursuit rules: ambushes, pressure stacks on a locked target, execute openings, trace
 * retention, trap triggering and capped damage bonuses. Callers keep the ticks and targets and
 * pass them in.
 */
package fr.renrenix.rp.jobs.combat;

import java.util.UUID;

/** Règles de poursuite pures, découplées des maps/entités Minecraft. */
public final class PursuitPolicy {
  private PursuitPolicy() { }

  /**
   * Needs sight and a distance of at most 3.5, plus lost aggro or a dot no higher than maximumDot.
   * A NaN dot fails unless aggro is lost.
   */
  public static boolean ambush(double dot, double maximumDot, boolean aggroLost, boolean visible, double distance) {
    return visible && Double.isFinite(distance) && distance <= 3.5D
        && (aggroLost || Double.isFinite(dot) && dot <= maximumDot);
  }

  public static boolean pressureHit(UUID lockedTarget, UUID hitTarget, long now, long lastTick, long lockExpires,
      boolean acceptedDamage, boolean meleeDamage, boolean trainingDummy) {
    // Counts only accepted melee hits on the locked, non-dummy target before the lock expires, at
    // least 8 ticks after the last counted hit. Long.MIN_VALUE means no hit yet.
    return acceptedDamage && meleeDamage && !trainingDummy && lockedTarget != null && lockedTarget.equals(hitTarget)
        && now < lockExpires && (lastTick == Long.MIN_VALUE || now - lastTick >= 8L);
  }

  public static int pressure(int current) { return Math.min(3, Math.max(0, current) + 1); }

  public static boolean executeOpening(double health, int pressure, double threshold) {
    // Opens when health is positive and either at or below threshold or pressure has reached its
    // cap of 3.
    return Double.isFinite(health) && health > 0D && (health <= threshold || pressure >= 3);
  }

  public static boolean retainedTrace(boolean visible, long now, long lastSeen, long duration) {
    // Sight always keeps the trace. Otherwise lastSeen must not be in the future, and the elapsed
    // time must be at most min(160, duration).
    return visible || duration > 0L && now - lastSeen >= 0L && now - lastSeen <= Math.min(160L, duration);
  }

  public static boolean trapReady(long now, long armedAt, long expiresAt, boolean active, boolean validTarget, double distanceSquared) {
    // The distance is compared squared, so the trap reaches 1.25 blocks.
    return active && validTarget && now >= armedAt && now < expiresAt && Double.isFinite(distanceSquared)
        && distanceSquared >= 0D && distanceSquared <= 1.25D * 1.25D;
  }

  public static double boundedDamage(double base, double configuredBonus) {
    // The bonus is clamped to 0..0.6 and the result to 0..30. Example: base 20 and bonus 1 give
    // 32, capped to 30.
    return Double.isFinite(base) && Double.isFinite(configuredBonus)
        ? Math.max(0D, Math.min(30D, base * (1D + Math.max(0D, Math.min(.6D, configuredBonus))))) : 0D;
  }
}
