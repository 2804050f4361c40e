/*
 * Rank tables for knight and related martial skills. ranked picks one of three values, so most
 * accessors just pass their numbers through it and cast to int or float. A few add a base or a
 * floor. nextCombo and parryResource hold the combo-counter and parry-cost rules.
 */
package fr.renrenix.rp.jobs.combat;

/** Courbes de maîtrise bornées pour le combat martial. */
public final class MartialMasteryPolicy {
  private MartialMasteryPolicy() { }

  /**
   * Rank 0 or below gives zero, and any rank above 3 reads r3. Example: ranked(5, 1, 2, 3) returns
   * 3.
   */
  public static double ranked(int rank, double r1, double r2, double r3) {
    return rank <= 0 ? 0D : rank == 1 ? r1 : rank == 2 ? r2 : r3;
  }

  public static int knightParryLastTick(int rank) { return (int) ranked(rank, 8D, 10D, 12D); }
  public static int knightStagger(int rank) { return (int) ranked(rank, 10D, 14D, 18D); }
  public static int knightRecovery(int rank) { return (int) ranked(rank, 4D, 7D, 10D); }
  public static double knightCombo(int rank) { return ranked(rank, .04D, .06D, .08D); }
  public static double knightReturnGuard(int rank) { return ranked(rank, .04D, .07D, .10D); }
  public static float guardDamage(int rank) { return (float) ranked(rank, 4D, 6D, 8D); }

  public static float riposteDamage(int rank) { return (float) ranked(rank, 10D, 13D, 16D); }
  public static float lungeDamage(int rank) { return (float) ranked(rank, 7D, 9D, 9D); }
  public static double lungeDistance(int rank) { return ranked(rank, 1.75D, 2.25D, 2.25D); }
  public static float guardBreakDamage(int rank) { return (float) ranked(rank, 8D, 11D, 11D); }
  public static double knightDodge(int rank) { return ranked(rank, 2D, 2.5D, 2.5D); }

  public static double anchorReduction(int rank) { return ranked(rank, .20D, .28D, .35D); }
  public static int anchorTicks(int rank) { return (int) ranked(rank, 100D, 140D, 160D); }
  public static double wallReduction(int rank) { return ranked(rank, .25D, .33D, .40D); }
  public static int wallTicks(int rank) { return (int) ranked(rank, 100D, 140D, 180D); }
  public static int plantedRecovery(int rank) { return (int) ranked(rank, 1D, 2D, 3D); }
  public static double reinforcedPlates(int rank) { return ranked(rank, .02D, .04D, .06D); }
  /**
   * The base 3 is added even at rank 0, giving 3, 3.5, 4 and 5 blocks for ranks 0 to 3.
   */
  public static double guardRadius(int rank) { return 3D + ranked(rank, .5D, 1D, 2D); }
  public static double stabilityCost(int rank, boolean bastionActive) {
    // The cost shrinks with rank and bastion but never below 1. Example: rank 3 with bastion gives
    // 2 − 0.45 − 0.25 = 1.3.
    return Math.max(1D, 2D - ranked(rank, .15D, .30D, .45D) - (bastionActive ? .25D : 0D));
  }

  public static int tauntTicks(int rank) { return (int) ranked(rank, 80D, 100D, 120D); }
  public static int tauntTargets(int rank) { return (int) ranked(rank, 3D, 5D, 8D); }

  public static double chargeDistance(int rank) { return ranked(rank, 1.75D, 2.25D, 2.75D); }
  public static float chargeDamage(int rank) { return (float) ranked(rank, 4D, 5D, 6D); }
  public static double cuirasseDodge(int rank) { return ranked(rank, 1.25D, 1.75D, 1.75D); }

  public static int nextCombo(int current, boolean differentAttack, boolean withinWindow) {
    // The counter rises by one, capped at 3, only for a different attack within the window.
    // Otherwise it restarts at 1, and a negative current counts as 0.
    return differentAttack && withinWindow ? Math.min(3, Math.max(0, current) + 1) : 1;
  }

  public static boolean parryResource(boolean timing, int resource, int cost, boolean hostile) {
    // Needs timing, a hostile attacker, a positive cost and enough resource. A zero cost always
    // refuses.
    return timing && hostile && cost > 0 && resource >= cost;
  }
}
