/*
 * Rules that decide whether a player makes a metal footstep and which one. sound resolves the
 * effective job, falling back to the retained combat job for guild roles, and pairs it with the
 * set id of the worn leggings. canPlay filters on movement state, and pitch adds a small random
 * variation. ArmorFootstepSounds calls all three, and hasMetalSteps is simply sound compared
 * against NONE.
 */
package fr.renrenix.rp.sound;

import fr.renrenix.rp.jobs.JobType;

public final class ArmorFootstepPolicy {
  public static final float VOLUME = 0.35F;
  public static final float RANGE = 8.0F;

  public enum StepSound {
    NONE,
    ARMOR,
    CUIRASS
  }

  private ArmorFootstepPolicy() {
  }

  public static boolean hasMetalSteps(String visibleJob, String retainedCombatJob,
      String wornLeggingsSet) {
    return sound(visibleJob, retainedCombatJob, wornLeggingsSet) != StepSound.NONE;
  }

  public static StepSound sound(String visibleJob, String retainedCombatJob,
      String wornLeggingsSet) {
    String normalizedJob = JobType.normalize(visibleJob);
    // A guild role never decides the sound itself. The combat job kept alongside it is normalized
    // and used instead.
    if (JobType.isGuildRole(normalizedJob)) {
      normalizedJob = JobType.normalize(retainedCombatJob);
    }
    // Each job sounds only in its own leggings set. For example, a chevalier wearing paladin
    // leggings gets NONE, and every other job gets NONE.
    return switch (normalizedJob) {
      case "chevalier" -> "knight".equals(wornLeggingsSet) ? StepSound.ARMOR : StepSound.NONE;
      case "paladin" -> "paladin".equals(wornLeggingsSet) ? StepSound.ARMOR : StepSound.NONE;
      case "cuirasse" -> "cuirass".equals(wornLeggingsSet) ? StepSound.CUIRASS : StepSound.NONE;
      default -> StepSound.NONE;
    };
  }

  public static boolean canPlay(boolean alive, boolean onGround, boolean sourceSilent,
      boolean spectator, boolean flying, boolean gliding, boolean riding, boolean touchingWater,
      boolean submergedWater, boolean touchingLava) {
    return alive && onGround && !sourceSilent && !spectator && !flying && !gliding && !riding
        && !touchingWater && !submergedWater && !touchingLava;
  }

  public static float pitch(float randomFraction) {
    // Clamps the fraction to [0,1], and NaN or infinity falls back to 0.5, so the pitch stays
    // within 0.97–1.03. For example, 0.5 gives 0.97 + 0.03 = 1.00, and 2.0 clamps to 1.03.
    float fraction = Float.isFinite(randomFraction)
        ? Math.max(0.0F, Math.min(1.0F, randomFraction))
        : 0.5F;
    return 0.97F + (fraction * 0.06F);
  }
}
