/*
 * Draws a UI shape on the CPU as a set of axis-aligned rectangles, using the draw context's
 * method_25294. plan turns the shape's float geometry into whole-pixel bounds, corner radii and
 * border width, reusing UiShapeVertexFormat.pack so the clamping matches the shader path. draw
 * asks ShapeRenderer for fill runs and outline runs for that plan and records the quad count in
 * UiRenderMetrics. It then paints the fill before the border, so the outline lands on top. The
 * paintKind overload turns away every paint except solid before it touches the context.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_332;

/** CPU fallback used when the analytic shape shader is unavailable. */
public final class UiShapeFallback {
  private UiShapeFallback() {}

  /**
   * Returns SKIPPED without painting or touching metrics when neither list has runs, for example a
   * zero-size shape or fully transparent fill and border colours.
   */
  public static Result draw(class_332 context, UiShapeBatch.Shape shape) {
    Objects.requireNonNull(context, "context");
    Plan plan = plan(shape);
    List<ShapeRenderer.FillRun> fillRuns =
        plan.hasFill()
            ? ShapeRenderer.roundedRectRuns(
                plan.width(), plan.height(), plan.radii(), plan.fillColor())
            : List.of();
    List<ShapeRenderer.FillRun> borderRuns =
        plan.hasBorder()
            ? ShapeRenderer.roundedOutlineRuns(
                plan.width(), plan.height(), plan.radii(), plan.borderWidth(), plan.borderColor())
            : List.of();
    int quads = fillRuns.size() + borderRuns.size();
    if (quads == 0) {
      return Result.SKIPPED;
    }
    UiRenderMetrics.fallbackShape(quads);
    paint(context, plan, fillRuns);
    paint(context, plan, borderRuns);
    return Result.DRAWN;
  }

  /** Routes by the advertised capability without attempting paint kinds the fallback cannot fake. */
  public static Result draw(class_332 context, UiShapeBatch.Shape shape,
      UiShapeBatch.PaintKind paintKind) {
    if (support(paintKind) == Support.UNSUPPORTED) {
      return Result.UNSUPPORTED;
    }
    return draw(context, shape);
  }

  /** CPU fallback supports only solid fill and uniform border. */
  public static Support support(UiShapeBatch.PaintKind paintKind) {
    return paintKind == UiShapeBatch.PaintKind.SOLID ? Support.SUPPORTED : Support.UNSUPPORTED;
  }

  /**
   * Run coordinates are relative to the plan's origin, so each run becomes one rectangle from
   * (x+left, y+startRow) to (x+right, y+endRow).
   */
  private static void paint(
      class_332 context, Plan plan, List<ShapeRenderer.FillRun> runs) {
    for (ShapeRenderer.FillRun run : runs) {
      context.method_25294(
          plan.x() + run.left(),
          plan.y() + run.startRow(),
          plan.x() + run.right(),
          plan.y() + run.endRow(),
          run.color());
    }
  }

  public static Plan plan(UiShapeBatch.Shape shape) {
    Objects.requireNonNull(shape, "shape");
    UiShapeVertexFormat.PackedShape packed = UiShapeVertexFormat.pack(shape);
    // Bounds snap outward so the pixel box covers the whole float shape: x 1.5 with width 3 gives
    // left 1, right ceil(4.5) = 5, width 4.
    int left = (int) Math.floor(shape.x());
    int top = (int) Math.floor(shape.y());
    int right = (int) Math.ceil(shape.x() + packed.width());
    int bottom = (int) Math.ceil(shape.y() + packed.height());
    int width = Math.max(0, right - left);
    int height = Math.max(0, bottom - top);
    ShapeRenderer.CornerRadii radii =
        new ShapeRenderer.CornerRadii(
                Math.round(packed.topLeftRadius()),
                Math.round(packed.topRightRadius()),
                Math.round(packed.bottomRightRadius()),
                Math.round(packed.bottomLeftRadius()))
            .normalized(width, height);
    // Any positive border is at least one pixel, so 0.3 becomes 1 and 1.2 becomes 2; the next line
    // caps it at half the smaller side.
    int border =
        packed.borderWidth() <= 0F ? 0 : Math.max(1, (int) Math.ceil(packed.borderWidth()));
    border = Math.min(border, Math.min(width, height) / 2);
    return new Plan(left, top, width, height, radii, shape.fillColor(), border, shape.borderColor());
  }

  public record Plan(
      int x,
      int y,
      int width,
      int height,
      ShapeRenderer.CornerRadii radii,
      int fillColor,
      int borderWidth,
      int borderColor) {
    public boolean hasFill() {
      // Colours are ARGB, so the unsigned top byte is alpha; a zero alpha counts as nothing to
      // draw.
      return width > 0 && height > 0 && (fillColor >>> 24) != 0;
    }

    public boolean hasBorder() {
      return width > 0 && height > 0 && borderWidth > 0 && (borderColor >>> 24) != 0;
    }
  }

  /** Outcome of a fallback attempt. */
  public enum Result {
    DRAWN,
    SKIPPED,
    UNSUPPORTED
  }

  /** Explicit support contract for the CPU fallback. */
  public enum Support {
    SUPPORTED,
    UNSUPPORTED
  }
}
