/*
 * Gives each world cell a texel from a 16×16 colour grid kept per raw block-state id, then passes
 * it to AdminMapTerrainStyle for shading. color and reliefColor decode the id, fetch or lazily
 * load the grid through loadSwatch, trim the cache, tile the grid over world coordinates, and call
 * compose or composeRelief. Keys without a block state skip the cache.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.mixin.SpriteContentsAccessor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_7764;

/**
 * Bounded client-side texture palette for administrative map rendering.
 *
 * <p>Swatches are loaded lazily from block model sprites, cached by raw
 * block-state id, and pruned in least-recently-used order. Every failure falls
 * back to the flat material colour.</p>
 */
public final class AdminMapTexturePalette {
  private static final int SWATCH_SIDE = 16;
  private static final int MAX_SWATCHES = 512;
  /**
   * Sentinel with an empty array; it is cached like any swatch, so an id that failed once is not
   * loaded again.
   */
  private static final Swatch MISSING = new Swatch(new int[0]);

  private final class_310 client;
  /**
   * Access-ordered, and computeIfAbsent on a present key counts as an access, so trim drops the
   * least recently used id first.
   */
  private final LinkedHashMap<Integer, Swatch> swatches =
      new LinkedHashMap<>(64, 0.75f, true);

  public AdminMapTexturePalette(class_310 client) {
    this.client = client;
  }

  public int color(int fallbackColor, int materialKey, int worldX, int worldZ) {
    int rawBlockStateId = AdminMapTerrainStyle.rawBlockStateId(materialKey);
    if (rawBlockStateId < 0 || client == null) {
      return fallbackColor;
    }
    Swatch swatch = swatches.computeIfAbsent(rawBlockStateId, this::loadSwatch);
    trim();
    if (swatch == MISSING || swatch.colors.length == 0) {
      return fallbackColor;
    }
    // floorMod tiles the grid over the world; example: worldX -1 reads column 15 and worldZ 17
    // reads row 1.
    int texture = swatch.colors[
        Math.floorMod(worldX, SWATCH_SIDE) + Math.floorMod(worldZ, SWATCH_SIDE) * SWATCH_SIDE];
    return AdminMapTerrainStyle.compose(texture, fallbackColor, materialKey, worldX, worldZ);
  }

  public int reliefColor(
      int fallbackColor,
      int materialKey,
      int northKey,
      int eastKey,
      int southKey,
      int westKey,
      int worldX,
      int worldZ) {
    int rawBlockStateId = AdminMapTerrainStyle.rawBlockStateId(materialKey);
    if (rawBlockStateId < 0 || client == null) {
      // Without a block state the fallback serves as both colours, so neighbour shading still
      // applies.
      return AdminMapTerrainStyle.composeRelief(
          fallbackColor, fallbackColor, materialKey, northKey, eastKey, southKey, westKey,
          worldX, worldZ);
    }
    Swatch swatch = swatches.computeIfAbsent(rawBlockStateId, this::loadSwatch);
    trim();
    int texture = fallbackColor;
    if (swatch != MISSING && swatch.colors.length > 0) {
      texture = swatch.colors[
          Math.floorMod(worldX, SWATCH_SIDE) + Math.floorMod(worldZ, SWATCH_SIDE) * SWATCH_SIDE];
    }
    return AdminMapTerrainStyle.composeRelief(
        texture, fallbackColor, materialKey, northKey, eastKey, southKey, westKey,
        worldX, worldZ);
  }

  /**
   * Returns MISSING for a null or method_26215 state, missing sprite contents, a contents id whose
   * path is "missingno", a zero-sized image, or any thrown RuntimeException or LinkageError.
   */
  private Swatch loadSwatch(int rawBlockStateId) {
    try {
      class_2680 state = class_2248.method_9531(rawBlockStateId);
      if (state == null || state.method_26215()) {
        return MISSING;
      }
      class_1058 sprite = client.method_1541().method_3349(state).method_4711();
      class_7764 contents = sprite.method_45851();
      if (contents == null
          || "missingno".equals(contents.method_45816().method_12832())) {
        return MISSING;
      }
      class_1011 source = ((SpriteContentsAccessor) contents).renrenixRp$getImage();
      int width = Math.min(contents.method_45807(), source.method_4307());
      int height = Math.min(contents.method_45815(), source.method_4323());
      if (width < 1 || height < 1) {
        return MISSING;
      }

      int[] copy = new int[SWATCH_SIDE * SWATCH_SIDE];
      for (int z = 0; z < SWATCH_SIDE; z++) {
        // Nearest-pixel resampling: a width of 32 reads every second column, and a width of 8
        // repeats each column twice; the min keeps indices inside the image.
        int sourceZ = Math.min(height - 1, z * height / SWATCH_SIDE);
        for (int x = 0; x < SWATCH_SIDE; x++) {
          int sourceX = Math.min(width - 1, x * width / SWATCH_SIDE);
          copy[x + z * SWATCH_SIDE] = source.method_4315(sourceX, sourceZ);
        }
      }
      return new Swatch(copy);
    } catch (RuntimeException | LinkageError ignored) {
      return MISSING;
    }
  }

  private void trim() {
    // Removes the eldest entries until at most 512 remain.
    while (swatches.size() > MAX_SWATCHES) {
      Iterator<Map.Entry<Integer, Swatch>> iterator = swatches.entrySet().iterator();
      if (!iterator.hasNext()) {
        return;
      }
      iterator.next();
      iterator.remove();
    }
  }

  private record Swatch(int[] colors) {
  }
}
