/*
 * Pure lookups keyed by spell id that give ultimate spells their shape name, radius cap, opening
 * delay, pulse count and per-pulse damage share. Several methods check the anomaly ids of
 * EtherAnomalyPolicy first and hand those off to it, while the seven ids in the shape table use
 * the fixed values here. openingTicks feeds activePulses and active, so changing an opening delay
 * shifts both.
 */
package fr.renrenix.rp.magic;

import java.util.Map;
import java.util.Set;

/** Constantes et cadences partagées par les grands sorts. */
public final class MagicUltimatePolicy {
  public static final String REALITY = "ether_faille_realite";
  public static final int MAX_REALITY_TARGETS = 16;
  public static final int REALITY_STRIKES_PER_PULSE = 2;
  public static final int CHAIN_TARGETS = 5;
  public static final double CHAIN_RANGE = 6.0D;
  private static final Map<String, String> SHAPES = Map.of(
      "cataclysme_ardent", "cataclysm_fire",
      "deluge_abyssal", "abyssal_deluge",
      "oeil_du_cataclysme", "cataclysm_eye",
      "coeur_du_monde", "world_heart",
      "jugement_de_l_aube", "dawn_judgment",
      "eclipse_absolue", "absolute_eclipse",
      "ether_faille_realite", "reality_rift"
  );

  private MagicUltimatePolicy() {}
  public static boolean ultimate(String id) { return SHAPES.containsKey(id) || EtherAnomalyPolicy.IDS.contains(id); }
  /**
   * Anomaly ids lose their first six characters, and ids in neither set fall back to "zone".
   */
  public static String shape(String id) { return EtherAnomalyPolicy.IDS.contains(id) ? id.substring(6) : SHAPES.getOrDefault(id, "zone"); }
  public static boolean skyRift(String id) { return "ether_faille_temporelle".equals(id) || "ether_faille_realite".equals(id); }
  /**
   * The sky rift check comes before the anomaly radius of 20, and every other id, ultimate or not,
   * caps at 8.
   */
  public static double maximumRadius(String id) { return skyRift(id) ? 24.0D : EtherAnomalyPolicy.IDS.contains(id) ? 20.0D : 8.0D; }

  public static int openingTicks(String id) {
    if (EtherAnomalyPolicy.IDS.contains(id)) return EtherAnomalyPolicy.opening(id);
    if (REALITY.equals(id)) return 60;
    return switch (id) {
      case "cataclysme_ardent" -> 60;
      case "deluge_abyssal", "coeur_du_monde", "jugement_de_l_aube" -> 40;
      case "oeil_du_cataclysme", "eclipse_absolue" -> 40;
      default -> 0;
    };
  }

  public static int activePulses(String id, int duration) {
    if (EtherAnomalyPolicy.IDS.contains(id)) return EtherAnomalyPolicy.damagePulses(id, duration);
    // The reality rift stops pulsing at 90% of its duration, rounded up, which matches the cutoff
    // in active.
    int end = REALITY.equals(id) ? (int) Math.ceil(duration * 0.9D) : duration;
    // This is ceiling division over 20-tick pulses after the opening: a cataclysme_ardent of 200
    // ticks gives (200 - 60 + 19) / 20 = 7. The floor of 1 keeps one pulse when the opening
    // outlasts the duration.
    return Math.max(1, (end - openingTicks(id) + 19) / 20);
  }

  public static boolean active(String id, int age, int duration) {
    return age >= openingTicks(id) && age < duration && (!REALITY.equals(id) || age < duration * 0.9D);
  }

  public static boolean gradual(String id) {
    return ultimate(id) || Set.of("blizzard_royaume", "tempete_foudroyante").contains(id);
  }

  public static double pulseShare(String id, int pulses, int index) {
    if (!gradual(id)) return MagicCombatPolicy.pulseShare(pulses, index);
    if (index < 0 || index >= Math.max(1, pulses)) return 0.0D;
    if (EtherAnomalyPolicy.IDS.contains(id)) return 1.0D / Math.max(1, pulses);
    // The first pulse takes a quarter and the rest split 75% evenly, so 4 pulses give 0.25 each
    // and 7 pulses give 0.25 then 0.125 six times, summing to 1.
    return pulses <= 1 ? 1.0D : (index == 0 ? 0.25D : 0.75D / (pulses - 1));
  }

  public static double chainShare(int bounce) {
    // Each bounce keeps 78% of the previous one, so bounces 0 to 4 get 1, 0.78, about 0.61, 0.47
    // and 0.37. A negative bounce, or one at or past CHAIN_TARGETS, gets nothing.
    return bounce < 0 || bounce >= CHAIN_TARGETS ? 0.0D : Math.pow(0.78D, bounce);
  }

  /** Durée de contrôle environnemental : fixe hors joueur, bornée par le budget restant pour un joueur. */
  public static int environmentalControlTicks(boolean player, int elapsed, int playerBudget) {
    // For example, a player budget of 30 with 10 ticks elapsed gives min(24, 20) = 20, and an
    // exhausted budget yields 0, never a negative value.
    return player ? Math.max(0, Math.min(24, playerBudget - Math.max(0, elapsed))) : 24;
  }

  /** Budget d'un impact de la faille : au plus 10, et jamais plus que ce qui reste du total. */
  public static float realityHitBudget(float total, float spent) {
    return MagicCombatPolicy.boundedAmount(Math.min(10.0F, total), Math.max(0.0F, total - spent));
  }
}
