/*
 * Carries one element's draw target, style, bindings, pointer position and box for a single frame,
 * and sends shape drawing to the frame's shape batch when one is present, otherwise straight to
 * ShapeRenderer.
 */
package fr.renrenix.rp.client.ui.engine.component;

import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiShapeBatch;

import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Immutable rendering context for one element and one frame. */
public record UiComponentContext(
    class_332 drawContext,
    class_310 client,
    class_327 textRenderer,
    BindingContext bindings,
    UiElement element,
    ComputedStyle style,
    int x,
    int y,
    int width,
    int height,
    int mouseX,
    int mouseY,
    float delta,
    double opacity,
    UiShapeBatch shapeBatch) {
  public UiComponentContext {
    Objects.requireNonNull(drawContext, "drawContext");
    Objects.requireNonNull(client, "client");
    Objects.requireNonNull(textRenderer, "textRenderer");
    Objects.requireNonNull(bindings, "bindings");
    Objects.requireNonNull(element, "element");
    Objects.requireNonNull(style, "style");
    // Negative sizes clamp to 0 and opacity to the range 0 to 1, so 1.4 becomes 1.0 and a width of
    // -3 becomes 0.
    width = Math.max(0, width);
    height = Math.max(0, height);
    opacity = Math.max(0d, Math.min(1d, opacity));
  }

  public Object boundValue() {
    String path = element.attribute("bind").trim();
    // A blank bind attribute, or a path the bindings cannot find, yields null.
    return path.isEmpty() ? null : bindings.find(path).map(value -> value.get()).orElse(null);
  }

  public boolean hovered() {
    // Bounds are half-open: with x 10 and width 5, mouseX 10 to 14 counts and 15 does not, and a
    // zero-size box is never hovered.
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  public void roundedRect(int x, int y, int width, int height, int radius, int color) {
    if (shapeBatch != null) {
      shapeBatch.roundedRect(x, y, width, height, radius, color);
      return;
    }
    // Without a batch the shape is drawn immediately.
    ShapeRenderer.roundedRect(drawContext, x, y, width, height, radius, color);
  }

  public void roundedOutline(
      int x, int y, int width, int height, int radius, int borderWidth, int color) {
    // The batch call takes per-corner radii, so the single radius is applied to all four corners.
    if (shapeBatch != null) {
      shapeBatch.borderedRoundedRect(
          x,
          y,
          width,
          height,
          UiShapeBatch.CornerRadii.uniform(radius),
          0,
          borderWidth,
          color);
      return;
    }
    ShapeRenderer.roundedOutline(drawContext, x, y, width, height, radius, borderWidth, color);
  }
}
