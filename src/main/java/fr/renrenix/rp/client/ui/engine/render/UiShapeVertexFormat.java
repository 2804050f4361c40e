/*
 * Defines the 104-byte vertex layout read by the analytic rounded-rectangle shader and turns UI
 * shapes into the values written per vertex. The pack methods for solid, linear, radial and shadow
 * paint normalise radii and clamp border width and opacity. They fold gradient stops into at most
 * four slots and produce a PackedShape. writeVertex then writes a PackedShape into a buffer, one
 * element at a time, in the order FORMAT declares. Rgba, PackedShape and PackedStops are value
 * records that carry channels and slots between these steps.
 */
package fr.renrenix.rp.client.ui.engine.render;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_296;

import org.joml.Matrix4f;

/** Fixed 104-byte format consumed by the analytic rounded-rectangle shader. */
public final class UiShapeVertexFormat {
  /**
   * These strings are the attribute names used as keys in FORMAT.
   */
  public static final String POSITION = "Position";
  public static final String LOCAL_POSITION = "LocalPos";
  public static final String SHAPE_SIZE = "ShapeSize";
  public static final String CORNER_RADII = "CornerRadii";
  public static final String FILL_COLOR = "Color";
  public static final String BORDER_COLOR = "BorderColor";
  public static final String BORDER_WIDTH = "BorderWidth";
  public static final String PAINT_PARAMS = "PaintParams";
  public static final String GRADIENT_GEOMETRY = "GradientGeometry";
  public static final String STOP_POSITIONS = "StopPositions";
  public static final String STOP_COLOR_1 = "StopColor1";
  public static final String STOP_COLOR_2 = "StopColor2";
  public static final String STOP_COLOR_3 = "StopColor3";

  private static final class_296 LOCAL_POSITION_ELEMENT =
      genericFloat(2);
  private static final class_296 SHAPE_SIZE_ELEMENT = genericFloat(2);
  private static final class_296 CORNER_RADII_ELEMENT = genericFloat(4);
  /**
   * Four byte-typed components, like the stop colour elements, unlike the float elements built by
   * genericFloat.
   */
  private static final class_296 BORDER_COLOR_ELEMENT =
      new class_296(
          0,
          class_296.class_297.field_1624,
          class_296.class_298.field_20782,
          4);
  private static final class_296 BORDER_WIDTH_ELEMENT = genericFloat(1);
  private static final class_296 PAINT_PARAMS_ELEMENT = genericFloat(3);
  private static final class_296 GRADIENT_GEOMETRY_ELEMENT = genericFloat(2);
  private static final class_296 STOP_POSITIONS_ELEMENT = genericFloat(4);
  private static final class_296 STOP_COLOR_1_ELEMENT = genericUnsignedBytes(4);
  private static final class_296 STOP_COLOR_2_ELEMENT = genericUnsignedBytes(4);
  private static final class_296 STOP_COLOR_3_ELEMENT = genericUnsignedBytes(4);

  /** Shape parameters beyond position and fill colour are generic attributes. */
  public static final class_293 FORMAT =
      new class_293(
          ImmutableMap.<String, class_296>builder()
              .put(POSITION, class_290.field_1587)
              .put(LOCAL_POSITION, LOCAL_POSITION_ELEMENT)
              .put(SHAPE_SIZE, SHAPE_SIZE_ELEMENT)
              .put(CORNER_RADII, CORNER_RADII_ELEMENT)
              .put(FILL_COLOR, class_290.field_1581)
              .put(BORDER_COLOR, BORDER_COLOR_ELEMENT)
              .put(BORDER_WIDTH, BORDER_WIDTH_ELEMENT)
              .put(PAINT_PARAMS, PAINT_PARAMS_ELEMENT)
              .put(GRADIENT_GEOMETRY, GRADIENT_GEOMETRY_ELEMENT)
              .put(STOP_POSITIONS, STOP_POSITIONS_ELEMENT)
              .put(STOP_COLOR_1, STOP_COLOR_1_ELEMENT)
              .put(STOP_COLOR_2, STOP_COLOR_2_ELEMENT)
              .put(STOP_COLOR_3, STOP_COLOR_3_ELEMENT)
              .build());

  /**
   * Sum of the element sizes in FORMAT order: position 12, LocalPos 8, ShapeSize 8, CornerRadii
   * 16, fill colour 4, border colour 4, border width 4, PaintParams 12, GradientGeometry 8,
   * StopPositions 16, and three 4-byte stop colours 12, for 104 bytes.
   */
  public static final int VERTEX_SIZE_BYTES = 12 + 8 + 8 + 16 + 4 + 4 + 4 + 12 + 8 + 16 + 12;

  private UiShapeVertexFormat() {}

  /** Packs a shape with a solid fill. */
  public static PackedShape pack(UiShapeBatch.Shape shape) {
    UiShapeBatch.Shape safe = Objects.requireNonNull(shape, "shape");
    PackedStops stops = PackedStops.solid(safe.fillColor());
    // Opacity 1 and a zero gradient vector; PackedStops.solid gives count 1, positions 0, 1, 1, 1
    // and every stop colour equal to the fill.
    return pack(safe, UiShapeBatch.PaintKind.SOLID, 1F, 0F, 0F, stops);
  }

  /**
   * Converts the angle in degrees to a unit direction: 0 gives (0, -1) and 90 gives (1, 0).
   * cleanUnit turns the float residue of sin(180°), about 1.2e-16, into 0. Opacity is clamped to
   * 0..1, and a non-finite value throws.
   */
  public static PackedShape packLinear(
      UiShapeBatch.Shape shape,
      CssLinearGradient.Spec gradient,
      double opacity) {
    Objects.requireNonNull(gradient, "gradient");
    PackedStops stops = packLinearStops(gradient);
    double radians = Math.toRadians(gradient.angleDegrees());
    float directionX = cleanUnit((float) Math.sin(radians));
    float directionY = cleanUnit((float) -Math.cos(radians));
    return pack(
        shape,
        UiShapeBatch.PaintKind.LINEAR_GRADIENT,
        opacity(opacity),
        directionX,
        directionY,
        stops);
  }

  /**
   * Stores the gradient centre in the two gradient slots. Because clamped opacity is never below
   * zero, its sign is free to carry the circle flag.
   */
  public static PackedShape packRadial(
      UiShapeBatch.Shape shape,
      CssRadialGradient.Spec gradient,
      double opacity) {
    Objects.requireNonNull(gradient, "gradient");
    PackedStops stops = packRadialStops(gradient);
    float encodedOpacity = opacity(opacity);
    // A negative opacity marks a circular gradient.
    if (gradient.circle()) {
      encodedOpacity = -encodedOpacity;
    }
    return pack(
        shape,
        UiShapeBatch.PaintKind.RADIAL_GRADIENT,
        encodedOpacity,
        (float) gradient.centerX(),
        (float) gradient.centerY(),
        stops);
  }

  /** Packs a shadow quad; the stop slots carry the source rectangle, blur radius and inset flag. */
  public static PackedShape packShadow(
      UiShapeBatch.Shape shape,
      UiShapeBatch.ShadowGeometry geometry,
      double opacity) {
    Objects.requireNonNull(shape, "shape");
    Objects.requireNonNull(geometry, "geometry");
    Rgba shadow = Rgba.fromArgb(shape.fillColor());
    // Radii are normalised against the source rectangle's size rather than the drawn quad's width
    // and height.
    UiShapeBatch.CornerRadii radii =
        geometry
            .sourceRadii()
            .normalized(geometry.sourceWidth(), geometry.sourceHeight());
    // Reuses slots. The border width carries the spread radius, and the border colour is fully
    // transparent. The stop count is 1, and the gradient slots carry the source x and y. The four
    // stop positions carry the source width, source height, blur radius and inset flag, 1 or 0.
    // All stop colours repeat the shadow colour.
    return new PackedShape(
        shape.width(),
        shape.height(),
        radii.topLeft(),
        radii.topRight(),
        radii.bottomRight(),
        radii.bottomLeft(),
        geometry.spreadRadius(),
        shadow,
        Rgba.fromArgb(0),
        UiShapeBatch.PaintKind.SHADOW,
        1,
        opacity(opacity),
        geometry.sourceX(),
        geometry.sourceY(),
        geometry.sourceWidth(),
        geometry.sourceHeight(),
        geometry.blurRadius(),
        geometry.inset() ? 1F : 0F,
        shadow,
        shadow,
        shadow);
  }

  /**
   * Shared path for solid and gradient paint. Radii are normalised to the shape size, and the
   * border is capped at half the smaller side, so 10 by 4 with border 3 gives 2, and floored at 0.
   * The first stop colour goes in the fill slot.
   */
  private static PackedShape pack(
      UiShapeBatch.Shape shape,
      UiShapeBatch.PaintKind paintKind,
      float opacity,
      float gradientX,
      float gradientY,
      PackedStops stops) {
    Objects.requireNonNull(shape, "shape");
    UiShapeBatch.CornerRadii radii =
        shape.radii().normalized(shape.width(), shape.height());
    float borderWidth =
        Math.min(shape.borderWidth(), Math.min(shape.width(), shape.height()) * 0.5F);
    return new PackedShape(
        shape.width(),
        shape.height(),
        radii.topLeft(),
        radii.topRight(),
        radii.bottomRight(),
        radii.bottomLeft(),
        Math.max(0F, borderWidth),
        stops.color0(),
        Rgba.fromArgb(shape.borderColor()),
        paintKind,
        stops.count(),
        opacity,
        gradientX,
        gradientY,
        stops.position0(),
        stops.position1(),
        stops.position2(),
        stops.position3(),
        stops.color1(),
        stops.color2(),
        stops.color3());
  }

  /**
   * Writes one vertex in exactly FORMAT's element order. Each element's bytes go at offsets from
   * the current element, followed by method_1325, and method_1344 closes the vertex. Adding or
   * reordering an attribute therefore needs matching changes here, in FORMAT and in
   * VERTEX_SIZE_BYTES.
   */
  static void writeVertex(
      class_287 buffer,
      Matrix4f matrix,
      float x,
      float y,
      float localX,
      float localY,
      PackedShape shape) {
    // Only the screen position goes through the matrix, with z 0; the local position and size are
    // written as given.
    buffer.method_22918(matrix, x, y, 0F);
    putFloat2(buffer, localX, localY);
    putFloat2(buffer, shape.width(), shape.height());
    putFloat4(
        buffer,
        shape.topLeftRadius(),
        shape.topRightRadius(),
        shape.bottomRightRadius(),
        shape.bottomLeftRadius());
    Rgba fill = shape.fillColor();
    buffer.method_1336(fill.red(), fill.green(), fill.blue(), fill.alpha());
    Rgba border = shape.borderColor();
    buffer.method_22896(0, (byte) border.red());
    buffer.method_22896(1, (byte) border.green());
    buffer.method_22896(2, (byte) border.blue());
    buffer.method_22896(3, (byte) border.alpha());
    buffer.method_1325();
    buffer.method_22897(0, shape.borderWidth());
    buffer.method_1325();
    // Paint kind is sent as its enum ordinal, so reordering UiShapeBatch.PaintKind changes the
    // number each kind writes.
    putFloat3(
        buffer, shape.paintKind().ordinal(), shape.stopCount(), shape.opacity());
    putFloat2(buffer, shape.gradientX(), shape.gradientY());
    putFloat4(
        buffer,
        shape.stop0Position(),
        shape.stop1Position(),
        shape.stop2Position(),
        shape.stop3Position());
    // Stop colour 0 is not written here because it already travels in the fill colour element.
    putRawColor(buffer, shape.stop1Color());
    putRawColor(buffer, shape.stop2Color());
    putRawColor(buffer, shape.stop3Color());
    buffer.method_1344();
  }

  /**
   * Builds the float elements; VERTEX_SIZE_BYTES counts them at 4 bytes per component.
   */
  private static class_296 genericFloat(int components) {
    return new class_296(
        0,
        class_296.class_297.field_1623,
        class_296.class_298.field_20782,
        components);
  }

  /**
   * Byte-typed counterpart used for the stop colours, counted at 1 byte per component.
   */
  private static class_296 genericUnsignedBytes(int components) {
    return new class_296(
        0,
        class_296.class_297.field_1624,
        class_296.class_298.field_20782,
        components);
  }

  private static void putFloat2(class_287 buffer, float first, float second) {
    buffer.method_22897(0, first);
    buffer.method_22897(4, second);
    buffer.method_1325();
  }

  private static void putFloat4(
      class_287 buffer, float first, float second, float third, float fourth) {
    buffer.method_22897(0, first);
    buffer.method_22897(4, second);
    buffer.method_22897(8, third);
    buffer.method_22897(12, fourth);
    buffer.method_1325();
  }

  private static void putFloat3(
      class_287 buffer, float first, float second, float third) {
    buffer.method_22897(0, first);
    buffer.method_22897(4, second);
    buffer.method_22897(8, third);
    buffer.method_1325();
  }

  private static void putRawColor(class_287 buffer, Rgba color) {
    buffer.method_22896(0, (byte) color.red());
    buffer.method_22896(1, (byte) color.green());
    buffer.method_22896(2, (byte) color.blue());
    buffer.method_22896(3, (byte) color.alpha());
    buffer.method_1325();
  }

  /**
   * Up to four authored stops are copied in order, and unused slots repeat the last stop. Two
   * stops, red at 0 and blue at 1, give count 2, positions 0, 1, 1, 1 and colours red, blue, blue,
   * blue. An empty list throws.
   */
  private static PackedStops packLinearStops(CssLinearGradient.Spec gradient) {
    List<CssLinearGradient.ColorStop> authored = gradient.stops();
    if (authored.isEmpty()) {
      throw new IllegalArgumentException("gradient must contain at least one stop");
    }
    // With more than four stops, only colorAt samples at 0, 1/3, 2/3 and 1 are kept, with count 4;
    // the authored positions are dropped.
    if (authored.size() > 4) {
      return fourSampledStops(
          gradient.colorAt(0D),
          gradient.colorAt(1D / 3D),
          gradient.colorAt(2D / 3D),
          gradient.colorAt(1D));
    }
    CssLinearGradient.ColorStop last = authored.get(authored.size() - 1);
    int color0 = last.color();
    int color1 = color0;
    int color2 = color0;
    int color3 = color0;
    double position0 = last.position();
    double position1 = position0;
    double position2 = position0;
    double position3 = position0;
    if (!authored.isEmpty()) {
      CssLinearGradient.ColorStop stop = authored.get(0);
      color0 = stop.color();
      position0 = stop.position();
    }
    if (authored.size() > 1) {
      CssLinearGradient.ColorStop stop = authored.get(1);
      color1 = stop.color();
      position1 = stop.position();
    }
    if (authored.size() > 2) {
      CssLinearGradient.ColorStop stop = authored.get(2);
      color2 = stop.color();
      position2 = stop.position();
    }
    if (authored.size() > 3) {
      CssLinearGradient.ColorStop stop = authored.get(3);
      color3 = stop.color();
      position3 = stop.position();
    }
    return packedStops(
        authored.size(),
        position0,
        position1,
        position2,
        position3,
        color0,
        color1,
        color2,
        color3);
  }

  /**
   * Same packing rules as packLinearStops, applied to radial stops.
   */
  private static PackedStops packRadialStops(CssRadialGradient.Spec gradient) {
    List<CssRadialGradient.ColorStop> authored = gradient.stops();
    if (authored.isEmpty()) {
      throw new IllegalArgumentException("gradient must contain at least one stop");
    }
    if (authored.size() > 4) {
      return fourSampledStops(
          gradient.colorAt(0D),
          gradient.colorAt(1D / 3D),
          gradient.colorAt(2D / 3D),
          gradient.colorAt(1D));
    }
    CssRadialGradient.ColorStop last = authored.get(authored.size() - 1);
    int color0 = last.color();
    int color1 = color0;
    int color2 = color0;
    int color3 = color0;
    double position0 = last.position();
    double position1 = position0;
    double position2 = position0;
    double position3 = position0;
    if (!authored.isEmpty()) {
      CssRadialGradient.ColorStop stop = authored.get(0);
      color0 = stop.color();
      position0 = stop.position();
    }
    if (authored.size() > 1) {
      CssRadialGradient.ColorStop stop = authored.get(1);
      color1 = stop.color();
      position1 = stop.position();
    }
    if (authored.size() > 2) {
      CssRadialGradient.ColorStop stop = authored.get(2);
      color2 = stop.color();
      position2 = stop.position();
    }
    if (authored.size() > 3) {
      CssRadialGradient.ColorStop stop = authored.get(3);
      color3 = stop.color();
      position3 = stop.position();
    }
    return packedStops(
        authored.size(),
        position0,
        position1,
        position2,
        position3,
        color0,
        color1,
        color2,
        color3);
  }

  private static PackedStops fourSampledStops(
      int color0, int color1, int color2, int color3) {
    return packedStops(4, 0D, 1D / 3D, 2D / 3D, 1D, color0, color1, color2, color3);
  }

  private static PackedStops packedStops(
      int count,
      double position0,
      double position1,
      double position2,
      double position3,
      int color0,
      int color1,
      int color2,
      int color3) {
    return new PackedStops(
        count,
        (float) position0,
        (float) position1,
        (float) position2,
        (float) position3,
        Rgba.fromArgb(color0),
        Rgba.fromArgb(color1),
        Rgba.fromArgb(color2),
        Rgba.fromArgb(color3));
  }

  /**
   * Throws on NaN or infinity and otherwise clamps to 0..1, so 1.4 gives 1 and -0.2 gives 0.
   */
  private static float opacity(double opacity) {
    if (!Double.isFinite(opacity)) {
      throw new IllegalArgumentException("opacity must be finite");
    }
    return (float) Math.max(0D, Math.min(1D, opacity));
  }

  /**
   * Zeroes float residue below 1e-6, so directions at multiples of 90 degrees get exact zero
   * components.
   */
  private static float cleanUnit(float value) {
    return Math.abs(value) < 1.0E-6F ? 0F : value;
  }

  /** Colour channels clamped to 0-255. */
  public record Rgba(int red, int green, int blue, int alpha) {
    /**
     * Clamps rather than rejects, so (300, -5, 0, 255) is stored as (255, 0, 0, 255).
     */
    public Rgba {
      red = channel(red);
      green = channel(green);
      blue = channel(blue);
      alpha = channel(alpha);
    }

    /**
     * Splits an ARGB int: 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
     */
    public static Rgba fromArgb(int argb) {
      return new Rgba(
          (argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    private static int channel(int value) {
      return Math.max(0, Math.min(255, value));
    }
  }

  public record PackedShape(
      float width,
      float height,
      float topLeftRadius,
      float topRightRadius,
      float bottomRightRadius,
      float bottomLeftRadius,
      float borderWidth,
      Rgba fillColor,
      Rgba borderColor,
      UiShapeBatch.PaintKind paintKind,
      int stopCount,
      float opacity,
      float gradientX,
      float gradientY,
      float stop0Position,
      float stop1Position,
      float stop2Position,
      float stop3Position,
      Rgba stop1Color,
      Rgba stop2Color,
      Rgba stop3Color) {
    public PackedShape {
      fillColor = Objects.requireNonNull(fillColor, "fillColor");
      borderColor = Objects.requireNonNull(borderColor, "borderColor");
      paintKind = Objects.requireNonNull(paintKind, "paintKind");
      // Only four stop slots exist, so the count is held to 1..4; 0 becomes 1 and 7 becomes 4.
      stopCount = Math.max(1, Math.min(4, stopCount));
      stop1Color = Objects.requireNonNull(stop1Color, "stop1Color");
      stop2Color = Objects.requireNonNull(stop2Color, "stop2Color");
      stop3Color = Objects.requireNonNull(stop3Color, "stop3Color");
    }

    /**
     * Reads opacity through abs because circular radial gradients store it negative. A shape
     * counts as visible if any stop colour within the stop count has nonzero alpha, or if a
     * positive border width has a non-transparent colour.
     */
    public boolean visible() {
      if (width <= 0F || height <= 0F) {
        return false;
      }
      boolean fillVisible = Math.abs(opacity) > 0F
          && (fillColor.alpha() != 0
              || (stopCount > 1 && stop1Color.alpha() != 0)
              || (stopCount > 2 && stop2Color.alpha() != 0)
              || (stopCount > 3 && stop3Color.alpha() != 0));
      return fillVisible
          || (borderWidth > 0F && borderColor.alpha() != 0);
    }
  }

  private record PackedStops(
      int count,
      float position0,
      float position1,
      float position2,
      float position3,
      Rgba color0,
      Rgba color1,
      Rgba color2,
      Rgba color3) {
    private static PackedStops solid(int color) {
      Rgba rgba = Rgba.fromArgb(color);
      // Positions 0, 1, 1, 1 with one colour in every slot, so each unused stop matches stop 0.
      return new PackedStops(1, 0F, 1F, 1F, 1F, rgba, rgba, rgba, rgba);
    }
  }
}
