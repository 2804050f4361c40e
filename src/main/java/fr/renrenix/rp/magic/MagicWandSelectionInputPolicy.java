package fr.renrenix.rp.magic;

public final class MagicWandSelectionInputPolicy {
  private MagicWandSelectionInputPolicy() {
  }

  /**
   * Une touche maintenue matérialise une unique entrée de sélection.
   * Les répétitions automatiques sont ignorées tant que le lanceur tient Maj
   * avec une baguette, sauf avec un cristal de mana opposé.
   */
  public static boolean suppress(boolean automaticRepeat, boolean sneaking,
                                 boolean magicWand, boolean oppositeManaCrystal) {
    // Only automatic repeats are dropped, so the first press always passes. An opposite mana
    // crystal disables suppression.
    return automaticRepeat && sneaking && magicWand && !oppositeManaCrystal;
  }
}
