/*
 * Mutable martial combat configuration, with defaults set in the field initialisers. normalize()
 * clamps every field into a fixed range, and a non-finite double becomes its listed default.
 * Callers should run it after loading so the policies receive bounded numbers.
 */
package fr.renrenix.rp.jobs.combat;

/** Réglages typés du combat martial. */
public final class MartialCombatSettings {
  public boolean enabled = true;
  public int perfectParryLastTick = 11, masterParryLastTick = 14, riposteWindowTicks = 40, masterDurationTicks = 240;
  public int anchorDurationTicks = 160, wallDurationTicks = 180, fortressDurationTicks = 220, bastionDurationTicks = 200;
  public int tauntDurationTicks = 120, tauntMaximumTargets = 8;
  public double guardRadius = 5D, tauntRadius = 8D, frontalMinimumDot = 0.35D, rearMinimumDot = 0.35D;
  public double anchorReduction = 0.35D, fortressReduction = 0.42D, wallAllyReduction = 0.40D;
  public double bastionReduction = 0.65D, maximumReduction = 0.70D, stabilityPerDamage = 2D;
  public double knockbackResistance = .85D, movementPenalty = .50D, fenteDistance = 2.25D, chargeDistance = 2.75D;
  public float guardDamage = 6F, lungeDamage = 9F, riposteDamage = 14F, guardBreakDamage = 12F, chargeDamage = 6F;

  public void normalize() {
    perfectParryLastTick = bound(perfectParryLastTick, 6, 16);
    // Uses the already clamped perfect-parry tick as its minimum, so it must follow the line
    // above. The master window never ends before the perfect one.
    masterParryLastTick = bound(masterParryLastTick, perfectParryLastTick, 20);
    riposteWindowTicks = bound(riposteWindowTicks, 10, 60);
    masterDurationTicks = bound(masterDurationTicks, 40, 400);
    anchorDurationTicks = bound(anchorDurationTicks, 20, 400);
    wallDurationTicks = bound(wallDurationTicks, 20, 400);
    fortressDurationTicks = bound(fortressDurationTicks, 20, 400);
    bastionDurationTicks = bound(bastionDurationTicks, 20, 300);
    tauntDurationTicks = bound(tauntDurationTicks, 20, 200);
    tauntMaximumTargets = bound(tauntMaximumTargets, 1, 12);
    // Each double bound carries the same default as its field initialiser as its fallback.
    guardRadius = bound(guardRadius, 1D, 6D, 5D); tauntRadius = bound(tauntRadius, 2D, 12D, 8D);
    frontalMinimumDot = bound(frontalMinimumDot, 0.2D, 0.9D, 0.35D);
    rearMinimumDot = bound(rearMinimumDot, 0.2D, 0.9D, 0.35D);
    maximumReduction = bound(maximumReduction, 0.10D, 0.75D, 0.70D);
    // The four reductions are capped by maximumReduction, which is normalised first. Example: a
    // maximum of 0.5 turns bastionReduction 0.65 into 0.5.
    anchorReduction = bound(anchorReduction, 0D, maximumReduction, 0.35D);
    fortressReduction = bound(fortressReduction, 0D, maximumReduction, 0.42D);
    wallAllyReduction = bound(wallAllyReduction, 0D, maximumReduction, 0.40D);
    bastionReduction = bound(bastionReduction, 0D, maximumReduction, 0.65D);
    stabilityPerDamage = bound(stabilityPerDamage, 1D, 6D, 2D);
    knockbackResistance = bound(knockbackResistance, .1D, .9D, .85D);
    movementPenalty = bound(movementPenalty, .1D, .7D, .5D);
    fenteDistance = bound(fenteDistance, .5D, 3D, 2.25D);
    chargeDistance = bound(chargeDistance, .5D, 3.5D, 2.75D);
    // Float damages are widened to double for the clamp and narrowed back.
    guardDamage = (float) bound(guardDamage, 1D, 20D, 6D);
    lungeDamage = (float) bound(lungeDamage, 1D, 24D, 9D);
    riposteDamage = (float) bound(riposteDamage, 1D, 32D, 14D);
    guardBreakDamage = (float) bound(guardBreakDamage, 1D, 28D, 12D);
    chargeDamage = (float) bound(chargeDamage, 1D, 16D, 6D);
  }

  /**
   * Values outside min..max snap to the nearer bound. Integers have no non-finite case.
   */
  private static int bound(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
  /**
   * A NaN or infinite value skips clamping and returns the fallback as given.
   */
  private static double bound(double value, double min, double max, double fallback) { return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback; }
}
