/*
 * Constant color palettes for skin, eyes, hair and beard, and eyebrows, each an immutable list of
 * packed ARGB integers. The eyebrow palette is built from the hair palette rather than listed
 * separately.
 */
package fr.renrenix.rp.skin;

import java.util.List;

public final class SkinRpPaletteCatalog {
  // Colors are packed ARGB integers with full alpha.
  public static final List<Integer> SKIN = List.of(
      -931411, -2118259, -3567765, -5409965, -7711171, -10076882, -12375777);
  public static final List<Integer> EYES = List.of(
      -10864601, -13360612, -7707851, -12687740, -9000509,
      -12426171, -10259350, -9144451, -6264281, -10387847);
  public static final List<Integer> HAIR_AND_BEARD = List.of(
      -1716064, -3692949, -6917825, -9023437, -11258075, -13293793,
      -14869733, -6535125, -9161432, -8949397, -3685705);
  /**
   * Takes the first EYEBROW_COLOR_COUNT hair colors. subList throws if that count exceeds the 11
   * hair entries, and copyOf makes an immutable list that does not depend on the source list.
   */
  public static final List<Integer> EYEBROWS = List.copyOf(
      HAIR_AND_BEARD.subList(0, SkinRpCatalog.EYEBROW_COLOR_COUNT));

  private SkinRpPaletteCatalog() {
  }
}
