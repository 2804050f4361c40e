/*
 * Unpacks an int material key into a raw block-state id, a two-bit relief code and a surface
 * height, and blends a texture colour with a fallback colour into a shaded pixel. compose lights
 * the pixel from the relief code plus a per-cell grain. composeRelief instead gets its light from
 * neighbour heights through hillShade, darkens contour cells found by isContour, and boosts
 * saturation. Both keep the fallback's alpha and return 0 when that alpha is zero.
 */
package fr.renrenix.rp.client;

import net.minecraft.class_3532;

/**
 * Pure composition rules for the administrative map.
 *
 * <p>This class only chooses a texture-driven colour and applies deterministic
 * relief without depending on any Minecraft rendering object.</p>
 */
public final class AdminMapTerrainStyle {
  /**
   * Returned by surfaceHeight when no height is encoded; hillShade falls back to baseReliefLight
   * if any of the five cells has it.
   */
  public static final int UNKNOWN_HEIGHT = Integer.MIN_VALUE;

  private static final int RAW_STATE_MASK = 0x7ffff;
  private static final int HEIGHT_SHIFT = 21;
  private static final int HEIGHT_BIAS = 512;

  private AdminMapTerrainStyle() {
  }

  /**
   * Bits 2 to 20 hold the id plus one, so a stored 0 and any non-positive key both give -1.
   * Example: key (5 << 2) | 2 gives raw id 4 and relief 2.
   */
  public static int rawBlockStateId(int materialKey) {
    if (materialKey <= 0) {
      return -1;
    }
    return ((materialKey >>> 2) & RAW_STATE_MASK) - 1;
  }

  public static int relief(int materialKey) {
    // Non-positive keys read as relief 1, which maps to the neutral light of 1.0.
    return materialKey <= 0 ? 1 : materialKey & 0x03;
  }

  /**
   * The height is stored from bit 21 up with a bias of 512; a positive key holds at most 1023
   * there, so heights run from -511 to 511. Example: encoded 576 gives 64, and encoded 0 gives
   * UNKNOWN_HEIGHT.
   */
  public static int surfaceHeight(int materialKey) {
    int encoded = materialKey <= 0 ? 0 : materialKey >>> HEIGHT_SHIFT;
    return encoded == 0 ? UNKNOWN_HEIGHT : encoded - HEIGHT_BIAS;
  }

  /**
   * Composes texture colour, deterministic material variation, and relief.
   * The fallback colour is returned unchanged whenever the texture is
   * mostly transparent.
   */
  public static int compose(
      int textureColor,
      int fallbackColor,
      int materialKey,
      int worldX,
      int worldZ) {
    int fallbackAlpha = channel(fallbackColor, 24);
    if (fallbackAlpha == 0) {
      return 0;
    }
    int textureAlpha = channel(textureColor, 24);
    if (textureAlpha < 48) {
      return fallbackColor;
    }

    // Relief 2 brightens by 12 percent; 0 and 3 darken to 82 and 68 percent.
    double light = switch (relief(materialKey)) {
      case 2 -> 1.12;
      case 0 -> 0.82;
      case 3 -> 0.68;
      default -> 1.0;
    };
    int grainSeed = worldX * 734_287 ^ worldZ * 912_931
        ^ rawBlockStateId(materialKey) * 31;
    // floorMod keeps the index in 0..7 even when the seed overflows or is negative, so the grain
    // runs from 0.965 to 1.035 in steps of 0.01 and is the same for each cell and block.
    double grain = 0.965 + Math.floorMod(grainSeed, 8) * 0.010;
    int red = mixed(channel(textureColor, 0), channel(fallbackColor, 0), light * grain);
    int green = mixed(channel(textureColor, 8), channel(fallbackColor, 8), light * grain);
    int blue = mixed(channel(textureColor, 16), channel(fallbackColor, 16), light * grain);
    // Channels are read at shifts 0, 8 and 16 and written back at the same positions, under the
    // fallback's alpha.
    return fallbackAlpha << 24 | blue << 16 | green << 8 | red;
  }

  /**
   * Adds cartographic relief using the heights of the four neighbouring cells,
   * with contour darkening, deterministic grain and a slight saturation boost.
   */
  public static int composeRelief(
      int textureColor,
      int fallbackColor,
      int materialKey,
      int northKey,
      int eastKey,
      int southKey,
      int westKey,
      int worldX,
      int worldZ) {
    int fallbackAlpha = channel(fallbackColor, 24);
    if (fallbackAlpha == 0) {
      return 0;
    }

    int textureAlpha = channel(textureColor, 24);
    // A mostly transparent texture is replaced by the fallback rather than returned, so relief
    // shading still applies.
    int source = textureAlpha < 48 ? fallbackColor : textureColor;
    double light = hillShade(materialKey, northKey, eastKey, southKey, westKey);
    if (isContour(materialKey, northKey, eastKey, southKey, westKey)) {
      light *= 0.78;
    }
    int grainSeed = worldX * 734_287 ^ worldZ * 912_931
        ^ rawBlockStateId(materialKey) * 31;
    // Six grain steps give factors from 0.975 to 1.025.
    light *= 0.975 + Math.floorMod(grainSeed, 6) * 0.010;

    int red = cartographic(channel(source, 0), channel(fallbackColor, 0), light);
    int green = cartographic(channel(source, 8), channel(fallbackColor, 8), light);
    int blue = cartographic(channel(source, 16), channel(fallbackColor, 16), light);
    // Each channel is pushed 12 percent away from the mean; example: mean 100 and channel 150
    // become 156.
    int average = (red + green + blue) / 3;
    red = saturated(average, red);
    green = saturated(average, green);
    blue = saturated(average, blue);
    return fallbackAlpha << 24 | blue << 16 | green << 8 | red;
  }

  public static double hillShade(
      int materialKey, int northKey, int eastKey, int southKey, int westKey) {
    int center = surfaceHeight(materialKey);
    int north = surfaceHeight(northKey);
    int east = surfaceHeight(eastKey);
    int south = surfaceHeight(southKey);
    int west = surfaceHeight(westKey);
    if (center == UNKNOWN_HEIGHT || north == UNKNOWN_HEIGHT || east == UNKNOWN_HEIGHT
        || south == UNKNOWN_HEIGHT || west == UNKNOWN_HEIGHT) {
      return baseReliefLight(materialKey);
    }

    // Height differences are passed to method_15340 with -24 and 24, then scaled by 0.34. Example:
    // east 70 and west 60 give 10, so gradientX is 3.4.
    double gradientX = class_3532.method_15340(east - west, -24, 24) * 0.34;
    double gradientZ = class_3532.method_15340(south - north, -24, 24) * 0.34;
    double normalLength = Math.sqrt(gradientX * gradientX + 1.0 + gradientZ * gradientZ);

    // A fixed sun direction keeps shadowing readable and stable between views.
    double sunX = 0.54;
    double sunY = 0.76;
    double sunZ = 0.36;
    // On flat ground both gradients are 0 and normalLength is 1, so dot is 0.76 and the value
    // passed on is 0.68 + 0.38 = 1.06.
    double dot = (gradientX * sunX + sunY + gradientZ * sunZ) / normalLength;
    double light = class_3532.method_15350(0.68 + dot * 0.50, 0.56, 1.24);

    // A light ambient-occlusion term darkens cells lying below their north or west neighbour.
    int occlusion = Math.max(0, Math.max(north, west) - center);
    // Example: center 64 with north 70 subtracts 0.15; the 0.20 limit is reached once a neighbour
    // is 8 blocks higher.
    light -= Math.min(0.20, occlusion * 0.025);
    return class_3532.method_15350(light, 0.52, 1.24);
  }

  public static boolean isContour(
      int materialKey, int northKey, int eastKey, int southKey, int westKey) {
    int center = surfaceHeight(materialKey);
    if (center == UNKNOWN_HEIGHT) {
      return false;
    }
    int maximumDifference = elevationDifference(center, northKey, 0);
    maximumDifference = elevationDifference(center, eastKey, maximumDifference);
    maximumDifference = elevationDifference(center, southKey, maximumDifference);
    maximumDifference = elevationDifference(center, westKey, maximumDifference);
    // Example: center 64 beside a neighbour at 61 differs by 3 and 64 is a multiple of 8, so it is
    // a contour; if all neighbours are unknown the difference stays 0 and the result is false.
    return maximumDifference >= 2 && Math.floorMod(center, 8) == 0;
  }

  private static int elevationDifference(int center, int neighbourKey, int currentMaximum) {
    int neighbour = surfaceHeight(neighbourKey);
    // Unknown neighbours are skipped and leave the running maximum as it was.
    return neighbour == UNKNOWN_HEIGHT
        ? currentMaximum
        : Math.max(currentMaximum, Math.abs(center - neighbour));
  }

  private static double baseReliefLight(int materialKey) {
    return switch (relief(materialKey)) {
      case 2 -> 1.12;
      case 0 -> 0.82;
      case 3 -> 0.68;
      default -> 1.0;
    };
  }

  private static int cartographic(int texture, int fallback, double factor) {
    // Weights the texture 78 percent and the fallback 22 percent before applying the light factor.
    double blended = texture * 0.78 + fallback * 0.22;
    return class_3532.method_15340((int) Math.round(blended * factor), 0, 255);
  }

  private static int saturated(int average, int channel) {
    return class_3532.method_15340((int) Math.round(average + (channel - average) * 1.12), 0, 255);
  }

  private static int mixed(int texture, int fallback, double factor) {
    // The flat compose path weights the texture more heavily, 82 percent against 18.
    double blended = texture * 0.82 + fallback * 0.18;
    return class_3532.method_15340((int) Math.round(blended * factor), 0, 255);
  }

  private static int channel(int color, int shift) {
    return (color >>> shift) & 0xff;
  }
}
