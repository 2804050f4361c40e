/*
 * Side-effect-free rules for the knight's martial combat: when a timed shield applies, perfect
 * parries, riposte rights, horizontal cone tests, absorption paid from stability, taunt
 * restoration, and capped extra knockback. Callers pass in ticks, vectors and settings values and
 * apply the results themselves.
 */
package fr.renrenix.rp.jobs.combat;

import java.util.UUID;

/** Calculs purs de la boucle de combat martial. */
public final class MartialCombatPolicy {
  private MartialCombatPolicy() { }

  /**
   * Applies only to the chevalier job with the feature enabled, a positive parry rank, and an
   * attacker that is a creature but not a player.
   */
  public static boolean requiresTimedShield(String job, boolean enabled, int parryRank, boolean creature, boolean player) {
    return enabled && "chevalier".equals(job) && parryRank > 0 && creature && !player;
  }

  /**
   * The shield use time must fall within 5..min(20, maxTicks), and the start tick must differ from
   * the last one, so one raise cannot yield two perfect parries. Example: maxTicks 11 accepts 5
   * through 11.
   */
  public static boolean perfectParry(boolean accepted, int use, int maxTicks, long start, long lastStart) {
    return accepted && use >= 5 && use <= Math.min(20, maxTicks) && start != lastStart;
  }

  /**
   * Only the parried attacker may be riposted, strictly before endsAt. A null attacker never
   * qualifies.
   */
  public static boolean mayRiposte(long now, long endsAt, UUID attacker, UUID candidate) {
    return now < endsAt && attacker != null && attacker.equals(candidate);
  }

  /**
   * The target offset must lie within radius, and its cosine to the facing must reach minDot.
   * Near-zero vectors and non-finite values fail. Example: facing (1,0) and target (3,4) give 25 ≤
   * 25 and cosine 0.6.
   */
  public static boolean inCone(double fx, double fz, double tx, double tz, double radius, double minDot) {
    double len = tx * tx + tz * tz, fl = fx * fx + fz * fz;
    if (radius <= 0D || !Double.isFinite(radius) || !Double.isFinite(minDot) || !Double.isFinite(len) || !Double.isFinite(fl)
        || len < 0.0001D || fl < 0.0001D || len > radius * radius) return false;
    return (fx * tx + fz * tz) / Math.sqrt(fl * len) >= minDot;
  }

  public static boolean protectsRear(double fx, double fz, double ax, double az, double attX, double attZ,
      double radius, double frontDot, double backDot) {
    // The ally must sit in the cone behind the reversed facing, and the attacker in the front cone
    // with no range limit.
    return inCone(-fx, -fz, ax, az, radius, backDot) && inCone(fx, fz, attX, attZ, Double.MAX_VALUE, frontDot);
  }

  public record Absorption(float remainingDamage, int stabilityCost, float absorbedDamage) { }

  /** Absorption bornée à 75 % du coup et limitée par la stabilité disponible. */
  public static Absorption absorb(float amount, double requestedRatio, double maxRatio, int available, double stabilityPerDamage) {
    if (!Float.isFinite(amount) || amount <= 0F || available <= 0 || !Double.isFinite(requestedRatio)
        || !Double.isFinite(maxRatio) || !Double.isFinite(stabilityPerDamage) || stabilityPerDamage < 1D) {
      return new Absorption(amount, 0, 0F);
    }
    double ratio = Math.max(0D, Math.min(0.75D, Math.min(maxRatio, requestedRatio)));
    // Absorption is also capped by what stability can pay. Example: amount 10, ratio 0.5,
    // available 6 and rate 2 give absorbed 3, cost 6 and remaining 7.
    float absorbed = (float) Math.min(amount * ratio, available / stabilityPerDamage);
    // The cost rounds up but never exceeds the available stability.
    int cost = Math.min(available, (int) Math.ceil(absorbed * stabilityPerDamage));
    return new Absorption(Math.max(amount * 0.25F, amount - absorbed), cost, absorbed);
  }

  /**
   * The taunt is restored only if it was valid and the taunter is still the current target.
   */
  public static boolean restoreTaunt(UUID currentTarget, UUID tauntedBy, boolean previousValid) {
    return previousValid && tauntedBy != null && tauntedBy.equals(currentTarget);
  }

  /** Recul supplémentaire borné pour que le total mis à l'échelle ne dépasse pas 0,9. */
  public static double knockbackAddition(double current, double baseScale, double totalScale, double requested) {
    double scale = baseScale * totalScale;
    if (!Double.isFinite(current) || !Double.isFinite(scale) || scale <= 0D || !Double.isFinite(requested)) return 0D;
    // Keeps current + extra × scale within 0.9, and the extra never exceeds requested or goes
    // negative. Example: current 0.6, scale 0.5 and requested 1 give 0.6.
    return Math.max(0D, Math.min(Math.min(0.9D, requested), (0.9D - current) / scale));
  }
}
