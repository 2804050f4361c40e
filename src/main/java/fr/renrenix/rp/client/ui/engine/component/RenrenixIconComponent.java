/*
 * Renders the icon named by the element's name attribute as simple strokes inside a square
 * centered in the component box. render picks the square size, stroke width and opacity-scaled
 * color once, then dispatches on the name to helpers that all reduce to rounded rectangles and
 * outlines drawn through the context, with bar drawing each rotated stroke. An unrecognized name
 * still draws a small filled square rather than nothing.
 */
package fr.renrenix.rp.client.ui.engine.component;

import fr.renrenix.rp.client.ui.engine.render.CssColor;

import java.util.Locale;

import net.minecraft.class_7833;

/** Draws a small set of named vector icons. */
public final class RenrenixIconComponent implements UiComponent {
  /**
   * Every shape here goes through context.roundedRect or roundedOutline, which feed the frame's
   * shape batch when one is set.
   */
  @Override
  public boolean participatesInShapeBatch() {
    return true;
  }

  @Override
  public void render(UiComponentContext context) {
    // The icon fits the shorter side with a 4 pixel floor and is centered on both axes: for a 20
    // by 12 box, size is 12, x shifts by 4, y by 0, and stroke is round(12 / 8.0) = 2.
    int size = Math.max(4, Math.min(context.width(), context.height()));
    int x = context.x() + (context.width() - size) / 2;
    int y = context.y() + (context.height() - size) / 2;
    int color = CssColor.multiplyAlpha(CssColor.parse(context.style().value("color", "#f7f9ff"), 0xfff7f9ff), context.opacity());
    int stroke = Math.max(1, Math.round(size / 8.0f));
    // Trimming and lowercasing with Locale.ROOT lets " Close" match "close" whatever the default
    // locale is.
    String name = context.element().attribute("name").trim().toLowerCase(Locale.ROOT);
    switch (name) {
      case "close" -> {
        bar(context, x + size / 2.0, y + size / 2.0, size * 0.72, stroke, 45f, color);
        bar(context, x + size / 2.0, y + size / 2.0, size * 0.72, stroke, -45f, color);
      }
      case "plus" -> {
        bar(context, x + size / 2.0, y + size / 2.0, size * 0.68, stroke, 0f, color);
        bar(context, x + size / 2.0, y + size / 2.0, size * 0.68, stroke, 90f, color);
      }
      case "minus" -> bar(context, x + size / 2.0, y + size / 2.0, size * 0.68, stroke, 0f, color);
      case "chevron-left" -> chevron(context, x, y, size, stroke, -1, color);
      case "chevron-right" -> chevron(context, x, y, size, stroke, 1, color);
      case "search" -> search(context, x, y, size, stroke, color);
      case "lock" -> lock(context, x, y, size, stroke, color);
      case "filter" -> filter(context, x, y, size, stroke, color);
      case "settings" -> settings(context, x, y, size, stroke, color);
      case "menu" -> {
        bar(context, x + size / 2.0, y + size * 0.27, size * 0.72, stroke, 0f, color);
        bar(context, x + size / 2.0, y + size * 0.50, size * 0.72, stroke, 0f, color);
        bar(context, x + size / 2.0, y + size * 0.73, size * 0.72, stroke, 0f, color);
      }
      // Fallback is a filled square in the middle third, at least 2 pixels wide; size 12 gives a 4
      // by 4 square at offset 4 with radius 2.
      default -> context.roundedRect(x + size / 3, y + size / 3, Math.max(2, size / 3), Math.max(2, size / 3), Math.max(1, size / 6), color);
    }
  }

  private static void search(UiComponentContext context, int x, int y, int size, int stroke, int color) {
    // Radius lens / 2 makes the outline a circle; size 12 gives a 7 pixel lens, and the handle is
    // a 45 degree stroke centered toward the lower right.
    int lens = Math.max(4, Math.round(size * 0.58f));
    context.roundedOutline(x + stroke, y + stroke, lens, lens, lens / 2, stroke, color);
    bar(context, x + size * 0.70, y + size * 0.70, size * 0.38, stroke, 45f, color);
  }

  private static void lock(UiComponentContext context, int x, int y, int size, int stroke, int color) {
    // The body fills the box from 43 percent down and is drawn before the shackle outline; with
    // size 20 it starts at y + 9 and measures 13 by 10.
    int bodyY = y + Math.round(size * 0.43f);
    context.roundedRect(
        x + Math.round(size * 0.18f),
        bodyY,
        Math.round(size * 0.64f),
        Math.round(size * 0.48f),
        Math.max(2, size / 8),
        color);
    context.roundedOutline(
        x + Math.round(size * 0.29f),
        y + Math.round(size * 0.08f),
        Math.round(size * 0.42f),
        Math.round(size * 0.52f),
        Math.max(2, size / 5),
        stroke,
        color);
  }

  private static void filter(UiComponentContext context, int x, int y, int size, int stroke, int color) {
    bar(context, x + size * 0.50, y + size * 0.24, size * 0.76, stroke, 0f, color);
    bar(context, x + size * 0.50, y + size * 0.50, size * 0.52, stroke, 0f, color);
    bar(context, x + size * 0.50, y + size * 0.76, size * 0.28, stroke, 0f, color);
  }

  private static void settings(UiComponentContext context, int x, int y, int size, int stroke, int color) {
    int outer = Math.max(4, Math.round(size * 0.62f));
    int ox = x + (size - outer) / 2;
    int oy = y + (size - outer) / 2;
    context.roundedOutline(ox, oy, outer, outer, outer / 2, stroke, color);
    int inner = Math.max(2, Math.round(size * 0.20f));
    context.roundedRect(x + (size - inner) / 2, y + (size - inner) / 2, inner, inner, inner / 2, color);
    // Eight spokes at 45 degree steps, each centered 0.38 size from the middle and turned to its
    // own angle; size 20 puts them 7.6 pixels out, 4 pixels long.
    for (int angle = 0; angle < 360; angle += 45) {
      double radians = Math.toRadians(angle);
      double cx = x + size / 2.0 + Math.cos(radians) * size * 0.38;
      double cy = y + size / 2.0 + Math.sin(radians) * size * 0.38;
      bar(context, cx, cy, size * 0.20, stroke, angle, color);
    }
  }

  private static void chevron(UiComponentContext context, int x, int y, int size, int stroke, int direction, int color) {
    double centerX = x + size / 2.0;
    double centerY = y + size / 2.0;
    // direction is -1 for left and 1 for right; it shifts both arms by 14 percent of size and
    // swaps their angles so the point faces that side.
    double offset = size * 0.14 * direction;
    bar(context, centerX + offset, centerY - size * 0.16, size * 0.48, stroke, direction > 0 ? 45f : -45f, color);
    bar(context, centerX + offset, centerY + size * 0.16, size * 0.48, stroke, direction > 0 ? -45f : 45f, color);
  }

  private static void bar(
      UiComponentContext context, double centerX, double centerY, double length, int thickness, float angle, int color) {
    context.drawContext().method_51448().method_22903();
    context.drawContext().method_51448().method_22904(centerX, centerY, 0d);
    context.drawContext().method_51448().method_22907(class_7833.field_40718.rotationDegrees(angle));
    // The rectangle is laid out around the origin, from minus half its length and minus half its
    // thickness, so it is centered on the point and angle passed to the calls above; length and
    // thickness never drop below 1 pixel.
    context.roundedRect(
        -(int) Math.round(length / 2d),
        -thickness / 2,
        Math.max(1, (int) Math.round(length)),
        Math.max(1, thickness),
        Math.max(1, thickness / 2),
        color);
    context.drawContext().method_51448().method_22909();
  }
}
