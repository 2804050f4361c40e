/*
 * Draws the texture named by the element's src attribute stretched over the component box as a
 * nine-slice grid. render resolves the texture, the insets attribute and the texture's pixel size,
 * asks NineSliceLayout for source and destination slices, then applies the filtering policy and
 * draws each slice through drawSlice. A zero-size box, unresolved texture, unparsable insets,
 * unknown size or empty layout each end the call without drawing.
 */
package fr.renrenix.rp.client.ui.engine.component;

import fr.renrenix.rp.client.ui.engine.render.ImageRenderingPolicy;
import fr.renrenix.rp.client.ui.engine.render.NineSliceLayout;
import fr.renrenix.rp.client.ui.engine.render.TextureFilterCache;
import fr.renrenix.rp.client.ui.engine.render.TextureMetricsCache;
import fr.renrenix.rp.client.ui.engine.render.TextureReferenceCache;
import fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

/** Draws a texture as a nine-slice panel. */
public final class RenrenixNineSliceComponent implements UiComponent {
  private final TextureReferenceCache textures = new TextureReferenceCache();
  /**
   * Resource manager the current metrics cache was built for, compared by identity in metrics.
   */
  private class_3300 metricResources;
  private TextureMetricsCache metrics;

  @Override
  public void render(UiComponentContext context) {
    if (context.width() <= 0 || context.height() <= 0) {
      return;
    }
    var resource = textures.resolve(context.element().attribute("src"));
    var insets = NineSliceLayout.Insets.parse(context.element().attribute("insets"));
    if (resource.isEmpty() || insets.isEmpty()) {
      return;
    }
    var metricsCache = metrics(context.client().method_1478());
    var size = metricsCache.resolve(resource.get());
    if (size.isEmpty()) {
      return;
    }
    var slices = NineSliceLayout.layout(
        context.width(),
        context.height(),
        size.get().width(),
        size.get().height(),
        insets.get());
    if (slices.isEmpty()) {
      return;
    }
    // A non-blank image-rendering attribute wins over the computed style, which falls back to
    // auto.
    ImageRenderingPolicy policy = ImageRenderingPolicy.parse(
        context.element().attribute("image-rendering").trim().isEmpty()
            ? context.style().value("image-rendering", "auto")
            : context.element().attribute("image-rendering").trim());
    class_1044 nativeTexture = context.client().method_1531().method_4619(resource.get());
    TextureFilterCache.apply(nativeTexture, policy.linearFiltering());
    // Opacity is passed as the fourth value and reset to 1f in finally, so a throwing slice draw
    // cannot leave it in place for later drawing.
    context.drawContext().method_51422(1f, 1f, 1f, (float) context.opacity());
    try {
      for (NineSliceLayout.Slice slice : slices) {
        drawSlice(context, resource.get(), size.get(), slice);
      }
    } finally {
      context.drawContext().method_51422(1f, 1f, 1f, 1f);
    }
  }

  private TextureMetricsCache metrics(class_3300 resources) {
    // A different resource manager instance rebuilds the cache; its supplier reads the field,
    // which is updated together with the rebuild.
    if (metrics == null || metricResources != resources) {
      metricResources = resources;
      metrics = new TextureMetricsCache(() -> metricResources);
    }
    return metrics;
  }

  private static void drawSlice(
      UiComponentContext context,
      class_2960 texture,
      TextureMetricsCache.Size metrics,
      NineSliceLayout.Slice slice) {
    var destination = slice.destination();
    var source = slice.source();
    // Edges are rounded rather than sizes so neighbouring slices meet without gaps: a slice at
    // 10.4 with width 5.3 spans 10 to 16, and the next one starting at 15.7 also starts at 16.
    int destinationLeft = round(destination.x());
    int destinationTop = round(destination.y());
    int destinationRight = round(destination.x() + destination.width());
    int destinationBottom = round(destination.y() + destination.height());
    int sourceLeft = round(source.x());
    int sourceTop = round(source.y());
    int sourceRight = round(source.x() + source.width());
    int sourceBottom = round(source.y() + source.height());
    int targetWidth = destinationRight - destinationLeft;
    int targetHeight = destinationBottom - destinationTop;
    int sourceWidth = sourceRight - sourceLeft;
    int sourceHeight = sourceBottom - sourceTop;
    // Rounding can collapse thin slices to zero width or height; those are skipped rather than
    // drawn.
    if (targetWidth <= 0 || targetHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
      return;
    }
    context.drawContext().method_25293(
        texture,
        context.x() + destinationLeft,
        context.y() + destinationTop,
        targetWidth,
        targetHeight,
        sourceLeft,
        sourceTop,
        sourceWidth,
        sourceHeight,
        metrics.width(),
        metrics.height());
    // Counted once per slice actually drawn.
    UiRenderMetrics.textureSubmission(texture);
  }

  private static int round(double value) {
    return (int) Math.round(value);
  }

}
