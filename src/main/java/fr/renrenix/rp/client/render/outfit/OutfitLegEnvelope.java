/*
 * Builds padded oriented boxes around the upper and lower segment of each leg, expressed in the
 * body part's coordinate frame, and answers geometric queries that keep cloth points and triangles
 * out of them. prepare fills a reusable Prepared from a cloth profile's box sizes and the current
 * pose of the body and leg model parts. Each query returns false, zero or nothing until prepare
 * has marked that Prepared ready. The queries cast rays along body Z or X to find box surfaces,
 * test points, and run separating-axis tests between triangles and boxes to count, score or
 * resolve overlaps, handing a chosen push-out vector to OutfitClothDeformer. Results go into
 * caller-owned output objects and into per-segment scratch fields that the last prepare and query
 * left behind.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

import java.util.Objects;

import net.minecraft.class_630;

import org.joml.Matrix4f;

/// Padded leg boxes expressed in body space, used to keep garment cloth off
/// the legs.
final class OutfitLegEnvelope {
  /**
   * Depth directions for framebufferZSign: FRONT picks each box's entry at smaller body Z, REAR
   * the exit at larger body Z.
   */
  static final int FRONT = -1;
  static final int REAR = 1;
  /**
   * Signs of body X used by the lateral queries and by the translation direction filters;
   * dominantDirection reuses them.
   */
  static final int NEGATIVE_X = -1;
  static final int POSITIVE_X = 1;
  /**
   * Axis indices accepted as dominantAxis, where -1 means no axis restriction.
   */
  static final int AXIS_X = 0;
  static final int AXIS_Y = 1;
  static final int AXIS_Z = 2;
  /**
   * Indices for triangleTranslation's segment argument, in the same order the other queries visit
   * segments.
   */
  static final int LEFT_UPPER_SEGMENT = 0;
  static final int LEFT_LOWER_SEGMENT = 1;
  static final int RIGHT_UPPER_SEGMENT = 2;
  static final int RIGHT_LOWER_SEGMENT = 3;
  static final int SEGMENT_COUNT = 4;

  /**
   * Tolerance on each bodyToLocal entry when isNeutral compares the pose to a plain offset.
   */
  private static final float MATRIX_EPSILON = 1.0e-4F;
  /**
   * Tolerance for near-parallel rays, for dropping tiny or wrong-signed translations and for ties
   * between equal-length ones; also added to the padding in triangleTranslation.
   */
  private static final float RAY_EPSILON = 1.0e-5F;
  /**
   * Added to the projected box radius so a triangle just touching the surface still counts as
   * overlapping; translations add twice this so they end just past contact.
   */
  private static final double SAT_EPSILON = 1.0e-5;
  /**
   * Squared length under which a separating axis is degenerate, such as the cross product of
   * parallel edges, and is skipped rather than tested.
   */
  private static final double SAT_AXIS_EPSILON_SQUARED = 1.0e-14;
  /**
   * Added to every side of each profile box, so PALADIN's upper box with half width 3.11 spans
   * -3.21 to 3.21 in local X.
   */
  private static final float BOX_PADDING = 0.10F;
  /**
   * Extra margin that needsTessellation adds around each box's body-XY bounds.
   */
  private static final float TESSELLATION_BOUNDS_PADDING = 3.0F;

  /**
   * Static helpers only.
   */
  private OutfitLegEnvelope() {
  }

  /**
   * Poses the body and both legs and builds their four boxes into output. A null part or the NONE
   * profile resets output, leaving it not ready so every query declines. The body matrix is built
   * first because each segment's transform is taken relative to it.
   */
  static void prepare(OutfitCatalog.ClothProfile profile, class_630 bodyRoot, class_630 leftLegRoot,
      class_630 rightLegRoot, Prepared output) {
    Objects.requireNonNull(output, "output");
    // NONE is compared by identity; config maps both a null profile and the NONE profile to that
    // constant.
    Config config = config(profile);
    if (config == NONE || bodyRoot == null || leftLegRoot == null || rightLegRoot == null) {
      output.reset();
      return;
    }

    // field_3654 is passed as the pitch angle; the other angles, the position and the scale are
    // read inside setPartMatrix.
    setPartMatrix(output.bodyMatrix, bodyRoot, bodyRoot.field_3654);
    prepareLeg(config, leftLegRoot, output.bodyMatrix, output.leftUpperMatrix, output.leftLowerMatrix,
        output.leftUpper, output.leftLower);
    prepareLeg(config, rightLegRoot, output.bodyMatrix, output.rightUpperMatrix, output.rightLowerMatrix,
        output.rightUpper, output.rightLower);
    // Example: with the body at identity and the left upper leg only translated by (1.9, 12, 0),
    // bodyToLocal is a pure translation by (-1.9, -12, 0) and isNeutral(1.9, 12) holds. A disabled
    // lower segment never makes the envelope active, since its enabled check comes first.
    output.active = !output.leftUpper.isNeutral(1.9F, 12.0F)
        || !output.rightUpper.isNeutral(-1.9F, 12.0F)
        || output.leftLower.enabled && !output.leftLower.isNeutral(1.9F, 18.0F)
        || output.rightLower.enabled && !output.rightLower.isNeutral(-1.9F, 18.0F);
    // Set only after all four segments are built; reset is the only place that clears it.
    output.ready = true;
  }

  /**
   * Builds one leg's upper box from the leg part and, when present, its lower box from the named
   * child, both relative to bodyMatrix. upperMatrix is filled first because the lower matrix is
   * composed on top of it.
   */
  private static void prepareLeg(Config config, class_630 upperRoot, Matrix4f bodyMatrix,
      Matrix4f upperMatrix, Matrix4f lowerMatrix, Segment upper, Segment lower) {
    setPartMatrix(upperMatrix, upperRoot, upperRoot.field_3654);
    // The upper box is centered on local X and Z with half widths from config and spans
    // upperMinimumY to upperMaximumY, each side widened by BOX_PADDING.
    upper.set(bodyMatrix, upperMatrix,
        -config.upperHalfX - BOX_PADDING, config.upperHalfX + BOX_PADDING,
        config.upperMinimumY - BOX_PADDING, config.upperMaximumY + BOX_PADDING,
        -config.upperHalfZ - BOX_PADDING, config.upperHalfZ + BOX_PADDING);

    // Without an "renrenix_lower_leg" child, the lower segment is disabled and only the upper box
    // covers that leg.
    class_630 lowerRoot = lowerChild(upperRoot);
    if (lowerRoot == null) {
      lower.disable();
      return;
    }
    // The lower part's position fields serve as the pivot offset inside the upper part's frame.
    setChildMatrix(lowerMatrix, upperMatrix, lowerRoot,
        lowerRoot.field_3657, lowerRoot.field_3656, lowerRoot.field_3655, lowerRoot.field_3654);
    lower.set(bodyMatrix, lowerMatrix,
        -config.lowerHalfX - BOX_PADDING, config.lowerHalfX + BOX_PADDING,
        config.lowerMinimumY - BOX_PADDING, config.lowerMaximumY + BOX_PADDING,
        -config.lowerHalfZ - BOX_PADDING, config.lowerHalfZ + BOX_PADDING);
  }

  /**
   * Casts a line along body Z through (x, y) and keeps, across all enabled segments, the surface
   * farthest toward the requested side: the largest exit z for REAR, the smallest entry z for
   * FRONT, with the dz/dx and dz/dy of the face that produced it. Returns false with output reset
   * when nothing is hit, the sign is invalid, a coordinate is not finite, or prepared is null or
   * not ready.
   */
  static boolean boundary(Prepared prepared, float x, float y, int framebufferZSign, Boundary output) {
    Objects.requireNonNull(output, "output");
    output.reset();
    if (prepared == null || !prepared.ready
        || framebufferZSign != FRONT && framebufferZSign != REAR
        || !Float.isFinite(x) || !Float.isFinite(y)) {
      return false;
    }

    // Order matters only for exact ties, where the earlier segment's z and gradients are kept
    // because include replaces only on a strict improvement.
    include(prepared.leftUpper, x, y, framebufferZSign, output);
    include(prepared.leftLower, x, y, framebufferZSign, output);
    include(prepared.rightUpper, x, y, framebufferZSign, output);
    include(prepared.rightLower, x, y, framebufferZSign, output);
    return output.hit;
  }

  /**
   * Same as the inflated form with zero inflation.
   */
  static boolean lateralBoundary(Prepared prepared, float y, float z, int normalXSign,
      LateralBoundary output) {
    return lateralBoundary(prepared, y, z, normalXSign, 0.0F, output);
  }

  /**
   * Casts a line along body X at (y, z) through each enabled box grown by inflation body units and
   * keeps the largest exit x for POSITIVE_X or the smallest entry x for NEGATIVE_X.
   */
  static boolean lateralBoundary(Prepared prepared, float y, float z, int normalXSign, float inflation,
      LateralBoundary output) {
    Objects.requireNonNull(output, "output");
    output.reset();
    if (prepared == null || !prepared.ready
        || normalXSign != NEGATIVE_X && normalXSign != POSITIVE_X
        || !Float.isFinite(y) || !Float.isFinite(z)) {
      return false;
    }
    // Negative or non-finite inflation becomes zero, so boxes never shrink below their padded
    // size.
    float safeInflation = Float.isFinite(inflation) ? Math.max(0.0F, inflation) : 0.0F;
    includeLateral(prepared.leftUpper, y, z, normalXSign, safeInflation, output);
    includeLateral(prepared.leftLower, y, z, normalXSign, safeInflation, output);
    includeLateral(prepared.rightUpper, y, z, normalXSign, safeInflation, output);
    includeLateral(prepared.rightLower, y, z, normalXSign, safeInflation, output);
    return output.hit;
  }

  /**
   * Returns in output the farthest body X reached by any corner of any enabled, inflated box in
   * outwardDirection, regardless of Y and Z. hit stays false when no segment is enabled.
   */
  static boolean lateralExtreme(Prepared prepared, int outwardDirection, float inflation,
      LateralBoundary output) {
    Objects.requireNonNull(output, "output");
    output.reset();
    if (prepared == null || !prepared.ready || outwardDirection != NEGATIVE_X && outwardDirection != POSITIVE_X) {
      return false;
    }
    float safeInflation = Float.isFinite(inflation) ? Math.max(0.0F, inflation) : 0.0F;
    includeLateralExtreme(prepared.leftUpper, outwardDirection, safeInflation, output);
    includeLateralExtreme(prepared.leftLower, outwardDirection, safeInflation, output);
    includeLateralExtreme(prepared.rightUpper, outwardDirection, safeInflation, output);
    includeLateralExtreme(prepared.rightLower, outwardDirection, safeInflation, output);
    return output.hit;
  }

  /**
   * Cheap pre-check that a triangle's body-XY bounds come within TESSELLATION_BOUNDS_PADDING of
   * some enabled box's body-XY bounds; depth is ignored. Example on X: a box spanning 1.0 to 4.0
   * still matches a triangle whose maximum X is -1.5, since -1.5 is at least 1.0 - 3.0.
   */
  static boolean needsTessellation(Prepared prepared, float minimumX, float maximumX,
      float minimumY, float maximumY) {
    if (prepared == null || !prepared.ready) {
      return false;
    }
    return prepared.leftUpper.overlapsProjection(minimumX, maximumX, minimumY, maximumY, TESSELLATION_BOUNDS_PADDING)
        || prepared.leftLower.overlapsProjection(minimumX, maximumX, minimumY, maximumY, TESSELLATION_BOUNDS_PADDING)
        || prepared.rightUpper.overlapsProjection(minimumX, maximumX, minimumY, maximumY, TESSELLATION_BOUNDS_PADDING)
        || prepared.rightLower.overlapsProjection(minimumX, maximumX, minimumY, maximumY, TESSELLATION_BOUNDS_PADDING);
  }

  /// Returns whether a body-space point lies inside any enabled leg segment,
  /// with the inflation applied on every local axis.
  static boolean containsPoint(Prepared prepared, float x, float y, float z, float inflation) {
    if (prepared == null || !prepared.ready || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
      return false;
    }
    float safeInflation = Float.isFinite(inflation) ? Math.max(0.0F, inflation) : 0.0F;
    return prepared.leftUpper.containsPoint(x, y, z, safeInflation)
        || prepared.leftLower.containsPoint(x, y, z, safeInflation)
        || prepared.rightUpper.containsPoint(x, y, z, safeInflation)
        || prepared.rightLower.containsPoint(x, y, z, safeInflation);
  }

  /**
   * Counts how many of the four segments a body-space triangle overlaps under the separating-axis
   * test, from 0 to 4; disabled segments never count.
   */
  static int triangleIntersectionCount(Prepared prepared, float inflation,
      OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
      OutfitClothDeformer.VertexOutput third) {
    if (prepared == null || !prepared.ready || first == null || second == null || third == null) {
      return 0;
    }
    float safeInflation = Float.isFinite(inflation) ? Math.max(0.0F, inflation) : 0.0F;
    int count = 0;
    if (prepared.leftUpper.overlapsTriangle(safeInflation, first, second, third)) {
      count++;
    }
    if (prepared.leftLower.overlapsTriangle(safeInflation, first, second, third)) {
      count++;
    }
    if (prepared.rightUpper.overlapsTriangle(safeInflation, first, second, third)) {
      count++;
    }
    if (prepared.rightLower.overlapsTriangle(safeInflation, first, second, third)) {
      count++;
    }
    return count;
  }

  /// Accumulates the separation-axis penetration energy without changing an
  /// accepted configuration. Intersecting pairs contribute the smallest
  /// displacement energy over the tested separating axes.
  static int accumulateTriangleIntersectionMetric(Prepared prepared, float inflation,
      OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
      OutfitClothDeformer.VertexOutput third, PenetrationAccumulator output) {
    Objects.requireNonNull(output, "output");
    if (prepared == null || !prepared.ready || first == null || second == null || third == null) {
      return 0;
    }
    float safeInflation = Float.isFinite(inflation) ? Math.max(0.0F, inflation) : 0.0F;
    // Energies add into output without resetting it, so a caller summing over many triangles
    // resets it once beforehand. The return value is how many segments added energy.
    int contributions = 0;
    contributions += accumulateTriangleIntersectionMetric(prepared.leftUpper, safeInflation, first, second, third, output);
    contributions += accumulateTriangleIntersectionMetric(prepared.leftLower, safeInflation, first, second, third, output);
    contributions += accumulateTriangleIntersectionMetric(prepared.rightUpper, safeInflation, first, second, third, output);
    contributions += accumulateTriangleIntersectionMetric(prepared.rightLower, safeInflation, first, second, third, output);
    return contributions;
  }

  /**
   * A segment with a separating axis reports -1 and adds nothing. An overlapping segment adds its
   * energy, which is positive infinity when every tested axis was degenerate, and that makes the
   * accumulator infinite.
   */
  private static int accumulateTriangleIntersectionMetric(Segment segment, float inflation,
      OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
      OutfitClothDeformer.VertexOutput third, PenetrationAccumulator output) {
    double energy = segment.trianglePenetrationEnergy(inflation, first, second, third);
    if (energy < 0.0) {
      return 0;
    }
    output.add(energy);
    return 1;
  }

  /// Result of projecting one overlapping cloth triangle out of an inflated
  /// leg envelope.
  static final class TriangleTranslation {
    /**
     * Body-space translation that clears the segment; (normalX, normalY, normalZ) is the same
     * vector at unit length and required is its length.
     */
    private float x;
    private float y;
    private float z;
    private float normalX;
    private float normalY;
    private float normalZ;
    private float required;

    private void reset() {
      x = 0.0F;
      y = 0.0F;
      z = 0.0F;
      normalX = 0.0F;
      normalY = 0.0F;
      normalZ = 0.0F;
      required = 0.0F;
    }

    private void set(float x, float y, float z, float normalX, float normalY, float normalZ, float required) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.normalX = normalX;
      this.normalY = normalY;
      this.normalZ = normalZ;
      this.required = required;
    }

    float x() { return x; }

    float y() { return y; }

    float z() { return z; }

    float normalX() { return normalX; }

    float normalY() { return normalY; }

    float normalZ() { return normalZ; }

    float required() { return required; }
  }

  /// Finds the translation that moves a cloth triangle out of one padded leg
  /// segment. Returns false when the arguments are invalid, the triangle does
  /// not overlap the segment, or no acceptable translation exists.
  static boolean triangleTranslation(Prepared prepared, int segment, int framebufferZSign,
      float inflation, boolean allowLateralTranslation, int lateralDirectionX,
      OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
      OutfitClothDeformer.VertexOutput third, TriangleTranslation output) {
    // Defaults to no dominant axis.
    return triangleTranslation(prepared, segment, framebufferZSign, inflation,
        allowLateralTranslation, lateralDirectionX, -1, first, second, third, output);
  }

  static boolean triangleTranslation(Prepared prepared, int segment, int framebufferZSign,
      float inflation, boolean allowLateralTranslation, int lateralDirectionX,
      int dominantAxis, OutfitClothDeformer.VertexOutput first,
      OutfitClothDeformer.VertexOutput second, OutfitClothDeformer.VertexOutput third,
      TriangleTranslation output) {
    // Defaults to no dominant direction.
    return triangleTranslation(prepared, segment, framebufferZSign, inflation,
        allowLateralTranslation, lateralDirectionX, dominantAxis, 0,
        first, second, third, output);
  }

  /// `dominantAxis` is -1 or one of [#AXIS_X], [#AXIS_Y], [#AXIS_Z]. When an
  /// axis is given, only translations mostly along that axis are accepted and,
  /// with a non-zero `dominantDirection`, only those pointing that way.
  static boolean triangleTranslation(Prepared prepared, int segment, int framebufferZSign,
      float inflation, boolean allowLateralTranslation, int lateralDirectionX,
      int dominantAxis, int dominantDirection, OutfitClothDeformer.VertexOutput first,
      OutfitClothDeformer.VertexOutput second, OutfitClothDeformer.VertexOutput third,
      TriangleTranslation output) {
    // output is reset first, so after any false return it reads as a zero translation.
    Objects.requireNonNull(output, "output");
    output.reset();
    if (prepared == null || !prepared.ready
        || framebufferZSign != FRONT && framebufferZSign != REAR
        || lateralDirectionX != 0 && lateralDirectionX != NEGATIVE_X
            && lateralDirectionX != POSITIVE_X
        || dominantAxis != -1 && dominantAxis != AXIS_X
            && dominantAxis != AXIS_Y && dominantAxis != AXIS_Z
        || dominantDirection != 0 && dominantDirection != NEGATIVE_X
            && dominantDirection != POSITIVE_X
        || first == null || second == null || third == null) {
      return false;
    }
    // Unknown segment indices yield null and the call returns false.
    Segment target = switch (segment) {
      case LEFT_UPPER_SEGMENT -> prepared.leftUpper;
      case LEFT_LOWER_SEGMENT -> prepared.leftLower;
      case RIGHT_UPPER_SEGMENT -> prepared.rightUpper;
      case RIGHT_LOWER_SEGMENT -> prepared.rightLower;
      default -> null;
    };
    // The translation must clear the box by the inflation plus RAY_EPSILON; negative inflation
    // counts as zero and a non-finite one is ignored. Example: inflation 0.2 gives padding
    // 0.20001.
    float safePadding = Float.isFinite(inflation) ? Math.max(0.0F, inflation) + RAY_EPSILON : RAY_EPSILON;
    if (target == null || !target.triangleTranslation(framebufferZSign, safePadding,
        allowLateralTranslation, lateralDirectionX, dominantAxis, dominantDirection,
        first, second, third)) {
      return false;
    }
    // Copied only on success; after a failed search the segment's support fields may still hold
    // values from earlier candidates.
    output.set(target.supportTranslationX, target.supportTranslationY, target.supportTranslationZ,
        target.supportNormalX, target.supportNormalY, target.supportNormalZ, target.supportRequired);
    return true;
  }

  /**
   * Pushes the triangle out of each segment in turn, left upper, left lower, right upper, right
   * lower, passing every accepted translation to OutfitClothDeformer.applySupportingTranslation
   * with no lateral direction or dominant axis imposed. inflation is passed on unchanged, without
   * RAY_EPSILON added. All four segments read the same three vertex objects, so any change
   * applySupportingTranslation makes to them is seen by the segments after it.
   */
  static void separateTriangle(Prepared prepared, OutfitClothDeformer.Prepared deformer,
      int framebufferZSign, float inflation, boolean allowLateralTranslation,
      OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
      OutfitClothDeformer.VertexOutput third) {
    if (prepared == null || !prepared.ready
        || framebufferZSign != FRONT && framebufferZSign != REAR) {
      return;
    }
    prepared.leftUpper.separateTriangle(deformer, framebufferZSign, inflation,
        allowLateralTranslation,
        first, second, third);
    prepared.leftLower.separateTriangle(deformer, framebufferZSign, inflation,
        allowLateralTranslation,
        first, second, third);
    prepared.rightUpper.separateTriangle(deformer, framebufferZSign, inflation,
        allowLateralTranslation,
        first, second, third);
    prepared.rightLower.separateTriangle(deformer, framebufferZSign, inflation,
        allowLateralTranslation,
        first, second, third);
  }

  /**
   * Keeps the face of this segment lying farthest toward direction, replacing output only on a
   * strict improvement and taking the gradients from that same face. minimumZ and maximumZ here
   * are the scratch results intersectZRay has just written.
   */
  private static void include(Segment segment, float x, float y, int direction, Boundary output) {
    if (!segment.intersectZRay(x, y)) {
      return;
    }
    float z = direction == REAR ? segment.maximumZ : segment.minimumZ;
    if (!output.hit
        || direction == REAR && z > output.z
        || direction == FRONT && z < output.z) {
      output.hit = true;
      output.z = z;
      output.gradientX = direction == REAR ? segment.maximumGradientX : segment.minimumGradientX;
      output.gradientY = direction == REAR ? segment.maximumGradientY : segment.minimumGradientY;
    }
  }

  /**
   * Same update rule as include, using the X interval left by intersectXRay with inflation.
   */
  private static void includeLateral(Segment segment, float y, float z, int normalXSign,
      float inflation, LateralBoundary output) {
    if (!segment.intersectXRay(y, z, inflation)) {
      return;
    }
    float x = normalXSign == POSITIVE_X ? segment.maximumRayX : segment.minimumRayX;
    if (!output.hit
        || normalXSign == POSITIVE_X && x > output.x
        || normalXSign == NEGATIVE_X && x < output.x) {
      output.hit = true;
      output.x = x;
    }
  }

  /**
   * A disabled segment returns NaN, which fails the finite check and is skipped.
   */
  private static void includeLateralExtreme(Segment segment, int outwardDirection,
      float inflation, LateralBoundary output) {
    float x = segment.extremeBodyX(outwardDirection, inflation);
    if (!Float.isFinite(x)) {
      return;
    }
    if (!output.hit
        || outwardDirection == POSITIVE_X && x > output.x
        || outwardDirection == NEGATIVE_X && x < output.x) {
      output.hit = true;
      output.x = x;
    }
  }

  /**
   * Composes translate, rotateZYX and scale, so a point is scaled by field_37938 to field_37940,
   * rotated by basePitch about X, field_3675 about Y and field_3674 about Z in JOML's rotateZYX
   * order, then moved by the position fields.
   */
  private static void setPartMatrix(Matrix4f output, class_630 part, float basePitch) {
    output.identity()
        .translate(part.field_3657, part.field_3656, part.field_3655)
        .rotateZYX(part.field_3674, part.field_3675, basePitch)
        .scale(part.field_37938, part.field_37939, part.field_37940);
  }

  /**
   * Same composition as setPartMatrix, but starting from parent so the child's pivot and rotation
   * apply inside the parent's frame.
   */
  private static void setChildMatrix(Matrix4f output, Matrix4f parent, class_630 child,
      float pivotX, float pivotY, float pivotZ, float basePitch) {
    output.set(parent)
        .translate(pivotX, pivotY, pivotZ)
        .rotateZYX(child.field_3674, child.field_3675, basePitch)
        .scale(child.field_37938, child.field_37939, child.field_37940);
  }

  /**
   * Returns null when the part has no child of that name; method_41919 is checked first so
   * method_32086 is only asked for a child that exists.
   */
  private static class_630 lowerChild(class_630 upper) {
    return upper.method_41919("renrenix_lower_leg")
        ? upper.method_32086("renrenix_lower_leg")
        : null;
  }

  /**
   * Null maps to NONE. The switch expression has no default, so it must list every profile
   * constant and a new profile needs its own case and box sizes here.
   */
  private static Config config(OutfitCatalog.ClothProfile profile) {
    if (profile == null) {
      return NONE;
    }
    return switch (profile) {
      case NONE -> NONE;
      case PALADIN -> PALADIN;
      case GUILD_MASTER -> GUILD_MASTER;
      case MAGE -> MAGE;
      case SHAMAN -> SHAMAN;
      case CLANDESTINE -> CLANDESTINE;
    };
  }

  /**
   * Values follow Config's order: upper half X, upper half Z, upper Y range, lower half X, lower
   * half Z, lower Y range, all before BOX_PADDING is added.
   */
  private static final Config NONE =
      new Config(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
  private static final Config PALADIN =
      new Config(3.11F, 2.37F, -0.05F, 6.84F, 2.32F, 3.70F, -0.75F, 6.06F);
  private static final Config GUILD_MASTER =
      new Config(2.65F, 2.28F, -1.42F, 8.84F, 2.32F, 3.55F, 0.00F, 6.06F);
  private static final Config MAGE =
      new Config(2.65F, 2.26F, -0.05F, 8.84F, 2.32F, 3.55F, 0.00F, 6.06F);
  private static final Config SHAMAN =
      new Config(4.15F, 3.00F, -0.05F, 8.84F, 2.32F, 3.55F, 0.00F, 6.06F);
  private static final Config CLANDESTINE =
      new Config(2.92F, 2.32F, -0.05F, 7.36F, 2.32F, 3.55F, 0.00F, 6.06F);

  /**
   * Reusable per-pose state filled by prepare: the body and four segment matrices, the four boxes
   * and two flags. It is not ready after construction or reset, only after a successful prepare.
   */
  static final class Prepared {
    private final Matrix4f bodyMatrix = new Matrix4f();
    private final Matrix4f leftUpperMatrix = new Matrix4f();
    private final Matrix4f leftLowerMatrix = new Matrix4f();
    private final Matrix4f rightUpperMatrix = new Matrix4f();
    private final Matrix4f rightLowerMatrix = new Matrix4f();
    private final Segment leftUpper = new Segment();
    private final Segment leftLower = new Segment();
    private final Segment rightUpper = new Segment();
    private final Segment rightLower = new Segment();
    private boolean active;
    private boolean ready;

    /**
     * Disables all four segments and clears both flags; queries check ready first, so leftover
     * matrix and box data is ignored.
     */
    void reset() {
      leftUpper.disable();
      leftLower.disable();
      rightUpper.disable();
      rightLower.disable();
      active = false;
      ready = false;
    }

    boolean isActive() {
      return active;
    }
  }

  /**
   * Result of boundary: the body z of the chosen face and its gradient, meaningful only when the
   * call returned true.
   */
  static final class Boundary {
    private float z;
    private float gradientX;
    private float gradientY;
    private boolean hit;

    void reset() {
      z = 0.0F;
      gradientX = 0.0F;
      gradientY = 0.0F;
      hit = false;
    }

    float z() { return z; }

    float gradientX() { return gradientX; }

    float gradientY() { return gradientY; }
  }

  /**
   * Compensated (Kahan) sum of penetration energies. A negative or non-finite contribution sets
   * the total to positive infinity, where it stays until reset.
   */
  static final class PenetrationAccumulator {
    private double value;
    private double compensation;

    void reset() {
      value = 0.0;
      compensation = 0.0;
    }

    private void add(double contribution) {
      if (!Double.isFinite(contribution) || contribution < 0.0) {
        value = Double.POSITIVE_INFINITY;
        compensation = 0.0;
        return;
      }
      if (!Double.isFinite(value)) {
        return;
      }
      // compensation holds the low-order part lost by the previous addition and is subtracted back
      // in, so many small energies added to a large total are not dropped.
      double adjusted = contribution - compensation;
      double next = value + adjusted;
      compensation = next - value - adjusted;
      value = next;
    }

    double value() { return value; }
  }

  /**
   * Result of lateralBoundary and lateralExtreme: the chosen body X and whether any segment was
   * hit.
   */
  static final class LateralBoundary {
    private float x;
    private boolean hit;

    void reset() {
      x = 0.0F;
      hit = false;
    }

    float x() { return x; }

    boolean hit() { return hit; }
  }

  /**
   * Box sizes per profile in the leg parts' local units before padding; both boxes are centered on
   * local X and Z and span the given Y range.
   */
  private record Config(float upperHalfX, float upperHalfZ, float upperMinimumY,
      float upperMaximumY, float lowerHalfX, float lowerHalfZ, float lowerMinimumY,
      float lowerMaximumY) {
  }

  /**
   * One oriented box in a leg part's local frame together with its transform from body space.
   * Besides the box it holds scratch fields written by one query and read right after by the code
   * in this class, so two queries on the same segment must not interleave.
   */
  private static final class Segment {
    private final Matrix4f bodyToLocal = new Matrix4f();
    private final Matrix4f localToBody = new Matrix4f();
    /**
     * Rows of bodyToLocal copied out, so local X = rowXx * x + rowXy * y + rowXz * z + rowXt, and
     * likewise for Y and Z.
     */
    private float rowXx, rowXy, rowXz, rowXt;
    private float rowYx, rowYy, rowYz, rowYt;
    private float rowZx, rowZy, rowZz, rowZt;
    /**
     * Padded box bounds in local space.
     */
    private float minimumX, maximumX;
    private float minimumY, maximumY;
    private float minimumLocalZ, maximumLocalZ;
    /**
     * Not box bounds: the body-Z interval found by the latest intersectZRay.
     */
    private float minimumZ;
    private float maximumZ;
    /**
     * Body-X interval found by the latest intersectXRay.
     */
    private float minimumRayX;
    private float maximumRayX;
    /**
     * dz/dx and dz/dy of the face planes that set minimumZ and maximumZ.
     */
    private float minimumGradientX;
    private float minimumGradientY;
    private float maximumGradientX;
    private float maximumGradientY;
    /**
     * Body-XY bounds of the eight box corners, used by overlapsProjection; they include
     * BOX_PADDING but no later inflation.
     */
    private float minimumBodyX;
    private float maximumBodyX;
    private float minimumBodyY;
    private float maximumBodyY;
    /**
     * Best translation found by the latest triangleTranslation, with its unit direction and
     * length.
     */
    private float supportTranslationX;
    private float supportTranslationY;
    private float supportTranslationZ;
    private float supportNormalX;
    private float supportNormalY;
    private float supportNormalZ;
    private float supportRequired;
    /**
     * Running minimum energy during trianglePenetrationEnergy.
     */
    private double supportPenetrationEnergy;
    /**
     * Filters for the current triangleTranslation, read by considerSatTranslation on every
     * candidate.
     */
    private int lateralDirectionX;
    private int dominantAxis;
    private int dominantDirection;
    private boolean enabled;

    /**
     * bodyToLocal is segmentRoot inverted times bodyRoot, so a point in the body's frame lands in
     * the segment's frame; localToBody is the reverse mapping.
     */
    void set(Matrix4f bodyRoot, Matrix4f segmentRoot,
        float minimumX, float maximumX, float minimumY, float maximumY,
        float minimumZ, float maximumZ) {
      bodyToLocal.set(segmentRoot).invert().mul(bodyRoot);
      localToBody.set(bodyRoot).invert().mul(segmentRoot);
      // JOML's mCR accessors name column then row, so m00, m10, m20 and m30 form the first row.
      rowXx = bodyToLocal.m00();
      rowXy = bodyToLocal.m10();
      rowXz = bodyToLocal.m20();
      rowXt = bodyToLocal.m30();
      rowYx = bodyToLocal.m01();
      rowYy = bodyToLocal.m11();
      rowYz = bodyToLocal.m21();
      rowYt = bodyToLocal.m31();
      rowZx = bodyToLocal.m02();
      rowZy = bodyToLocal.m12();
      rowZz = bodyToLocal.m22();
      rowZt = bodyToLocal.m32();
      this.minimumX = minimumX;
      this.maximumX = maximumX;
      this.minimumY = minimumY;
      this.maximumY = maximumY;
      this.minimumLocalZ = minimumZ;
      this.maximumLocalZ = maximumZ;
      minimumBodyX = Float.POSITIVE_INFINITY;
      maximumBodyX = Float.NEGATIVE_INFINITY;
      minimumBodyY = Float.POSITIVE_INFINITY;
      maximumBodyY = Float.NEGATIVE_INFINITY;
      // Bits 0, 1 and 2 of corner choose minimum or maximum X, Y and Z, visiting all eight
      // corners; only body X and Y are kept since the bounds serve the XY overlap test.
      for (int corner = 0; corner < 8; corner++) {
        float localX = (corner & 1) == 0 ? minimumX : maximumX;
        float localY = (corner & 2) == 0 ? minimumY : maximumY;
        float localZ = (corner & 4) == 0 ? minimumZ : maximumZ;
        float bodyX = localToBody.m00() * localX + localToBody.m10() * localY
            + localToBody.m20() * localZ + localToBody.m30();
        float bodyY = localToBody.m01() * localX + localToBody.m11() * localY
            + localToBody.m21() * localZ + localToBody.m31();
        float bodyZ = localToBody.m02() * localX + localToBody.m12() * localY
            + localToBody.m22() * localZ + localToBody.m32();
        minimumBodyX = Math.min(minimumBodyX, bodyX);
        maximumBodyX = Math.max(maximumBodyX, bodyX);
        minimumBodyY = Math.min(minimumBodyY, bodyY);
        maximumBodyY = Math.max(maximumBodyY, bodyY);
      }
      enabled = true;
    }

    void disable() {
      enabled = false;
    }

    /**
     * True when the segment is enabled and bodyToLocal is, within MATRIX_EPSILON per entry, a pure
     * translation by (-x, -y, 0), meaning the segment frame is the body frame shifted by (x, y,
     * 0).
     */
    boolean isNeutral(float x, float y) {
      return enabled
          && near(rowXx, 1.0F) && near(rowXy, 0.0F) && near(rowXz, 0.0F)
          && near(rowYx, 0.0F) && near(rowYy, 1.0F) && near(rowYz, 0.0F)
          && near(rowZx, 0.0F) && near(rowZy, 0.0F) && near(rowZz, 1.0F)
          && near(rowXt, -x) && near(rowYt, -y) && near(rowZt, 0.0F);
    }

    /**
     * padding widens the segment's body-XY bounds on every side; a disabled segment never
     * overlaps.
     */
    boolean overlapsProjection(float triangleMinimumX, float triangleMaximumX,
        float triangleMinimumY, float triangleMaximumY, float padding) {
      return enabled
          && triangleMaximumX >= minimumBodyX - padding
          && triangleMinimumX <= maximumBodyX + padding
          && triangleMaximumY >= minimumBodyY - padding
          && triangleMinimumY <= maximumBodyY + padding;
    }

    boolean overlapsTriangle(float inflation, OutfitClothDeformer.VertexOutput first,
        OutfitClothDeformer.VertexOutput second, OutfitClothDeformer.VertexOutput third) {
      return trianglePenetrationEnergy(inflation, first, second, third) >= 0.0;
    }

    /// Convex SAT between this local leg box and a triangle. Returns -1 when a
    /// separating axis is found and otherwise the smallest penetration energy
    /// over the tested axes.
    double trianglePenetrationEnergy(float inflation,
        OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
        OutfitClothDeformer.VertexOutput third) {
      if (!enabled) {
        return -1.0;
      }
      // Box center and half extents in local space; the vertices below are shifted so the box sits
      // at the origin, which the radius formula relies on.
      double centerX = (minimumX + maximumX) * 0.5;
      double centerY = (minimumY + maximumY) * 0.5;
      double centerZ = (minimumLocalZ + maximumLocalZ) * 0.5;
      double extentX = (maximumX - minimumX) * 0.5;
      double extentY = (maximumY - minimumY) * 0.5;
      double extentZ = (maximumLocalZ - minimumLocalZ) * 0.5;

      // Each vertex is carried from body space into local space with bodyToLocal in double
      // precision.
      double ax = (double) rowXx * first.x() + (double) rowXy * first.y()
          + (double) rowXz * first.z() + rowXt - centerX;
      double ay = (double) rowYx * first.x() + (double) rowYy * first.y()
          + (double) rowYz * first.z() + rowYt - centerY;
      double az = (double) rowZx * first.x() + (double) rowZy * first.y()
          + (double) rowZz * first.z() + rowZt - centerZ;
      double bx = (double) rowXx * second.x() + (double) rowXy * second.y()
          + (double) rowXz * second.z() + rowXt - centerX;
      double by = (double) rowYx * second.x() + (double) rowYy * second.y()
          + (double) rowYz * second.z() + rowYt - centerY;
      double bz = (double) rowZx * second.x() + (double) rowZy * second.y()
          + (double) rowZz * second.z() + rowZt - centerZ;
      double cx = (double) rowXx * third.x() + (double) rowXy * third.y()
          + (double) rowXz * third.z() + rowXt - centerX;
      double cy = (double) rowYx * third.x() + (double) rowYy * third.y()
          + (double) rowYz * third.z() + rowYt - centerY;
      double cz = (double) rowZx * third.x() + (double) rowZy * third.y()
          + (double) rowZz * third.z() + rowZt - centerZ;

      double firstEdgeX = bx - ax;
      double firstEdgeY = by - ay;
      double firstEdgeZ = bz - az;
      double secondEdgeX = cx - bx;
      double secondEdgeY = cy - by;
      double secondEdgeZ = cz - bz;
      double thirdEdgeX = ax - cx;
      double thirdEdgeY = ay - cy;
      double thirdEdgeZ = az - cz;

      // Starts at infinity so the first finite energy wins the minimum; if every axis turns out
      // degenerate the method returns infinity.
      supportPenetrationEnergy = Double.POSITIVE_INFINITY;
      // The three box face normals come first, then the triangle normal from edge one crossed with
      // edge two, then the nine edge-by-box-axis crosses; the first separating axis ends the test
      // with -1.
      if (!includeSatAxisPenetration(1.0, 0.0, 0.0, ax, ay, az, bx, by, bz, cx, cy, cz,
          extentX, extentY, extentZ, inflation)
          || !includeSatAxisPenetration(0.0, 1.0, 0.0, ax, ay, az, bx, by, bz, cx, cy, cz,
          extentX, extentY, extentZ, inflation)
          || !includeSatAxisPenetration(0.0, 0.0, 1.0, ax, ay, az, bx, by, bz, cx, cy, cz,
          extentX, extentY, extentZ, inflation)) {
        return -1.0;
      }
      if (!includeSatAxisPenetration(firstEdgeY * secondEdgeZ - firstEdgeZ * secondEdgeY,
          firstEdgeZ * secondEdgeX - firstEdgeX * secondEdgeZ,
          firstEdgeX * secondEdgeY - firstEdgeY * secondEdgeX,
          ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation)) {
        return -1.0;
      }
      if (!includeEdgeAxesPenetration(firstEdgeX, firstEdgeY, firstEdgeZ,
          ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation)
          || !includeEdgeAxesPenetration(secondEdgeX, secondEdgeY, secondEdgeZ,
          ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation)
          || !includeEdgeAxesPenetration(thirdEdgeX, thirdEdgeY, thirdEdgeZ,
          ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation)) {
        return -1.0;
      }
      return supportPenetrationEnergy;
    }

    /**
     * Axes perpendicular to the edge and to local X, Y and Z in turn; their sign is irrelevant
     * because both ends of the interval are tested.
     */
    private boolean includeEdgeAxesPenetration(double edgeX, double edgeY, double edgeZ,
        double ax, double ay, double az, double bx, double by, double bz,
        double cx, double cy, double cz, double extentX, double extentY, double extentZ,
        float inflation) {
      return includeSatAxisPenetration(0.0, edgeZ, -edgeY,
              ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation)
          && includeSatAxisPenetration(-edgeZ, 0.0, edgeX,
              ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation)
          && includeSatAxisPenetration(edgeY, -edgeX, 0.0,
              ax, ay, az, bx, by, bz, cx, cy, cz, extentX, extentY, extentZ, inflation);
    }

    /**
     * Tests one local-space axis n. The triangle's interval along n is compared with the box
     * radius there, extents times the absolute components of n plus inflation times the length of
     * n carried back to body space (axisX, axisY, axisZ), which keeps inflation a body-space
     * distance even on a rotated or scaled segment. Returns false when the intervals are apart by
     * more than SAT_EPSILON.
     */
    private boolean includeSatAxisPenetration(double triangleAxisX, double triangleAxisY,
        double triangleAxisZ,
        double ax, double ay, double az, double bx, double by, double bz,
        double cx, double cy, double cz, double extentX, double extentY, double extentZ,
        float inflation) {
      double triangleAxisLengthSquared = triangleAxisX * triangleAxisX
          + triangleAxisY * triangleAxisY + triangleAxisZ * triangleAxisZ;
      // Degenerate axes cannot separate anything and are treated as overlapping.
      if (!Double.isFinite(triangleAxisLengthSquared) || triangleAxisLengthSquared <= SAT_AXIS_EPSILON_SQUARED) {
        return true;
      }

      double minimumProjection = triangleAxisX * ax + triangleAxisY * ay + triangleAxisZ * az;
      double maximumProjection = minimumProjection;
      double projection = triangleAxisX * bx + triangleAxisY * by + triangleAxisZ * bz;
      minimumProjection = Math.min(minimumProjection, projection);
      maximumProjection = Math.max(maximumProjection, projection);
      projection = triangleAxisX * cx + triangleAxisY * cy + triangleAxisZ * cz;
      minimumProjection = Math.min(minimumProjection, projection);
      maximumProjection = Math.max(maximumProjection, projection);

      double axisX = rowXx * triangleAxisX + rowYx * triangleAxisY + rowZx * triangleAxisZ;
      double axisY = rowXy * triangleAxisX + rowYy * triangleAxisY + rowZy * triangleAxisZ;
      double axisZ = rowXz * triangleAxisX + rowYz * triangleAxisY + rowZz * triangleAxisZ;
      double axisLengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
      if (!Double.isFinite(axisLengthSquared) || axisLengthSquared <= SAT_AXIS_EPSILON_SQUARED) {
        return true;
      }
      double axisLength = Math.sqrt(axisLengthSquared);
      double localRadius = extentX * Math.abs(triangleAxisX) + extentY * Math.abs(triangleAxisY)
          + extentZ * Math.abs(triangleAxisZ) + inflation * axisLength;
      // Example: identity transform, half width 3.21 on X and inflation 0.1 give radius 3.31; a
      // triangle spanning 3.4 to 5.0 along X is separated, one spanning 2.0 to 5.0 is not.
      if (minimumProjection > localRadius + SAT_EPSILON
          || maximumProjection < -localRadius - SAT_EPSILON) {
        return false;
      }

      // Overlap needed to push the triangle past the positive face or past the negative face;
      // dividing the square by the body-space axis length squared turns local units into squared
      // body distance. Continuing the example, 2.0 to 5.0 gives 1.31001 and 8.31001, so the energy
      // is about 1.716.
      double positiveCenterOverlap = Math.max(0.0, localRadius + SAT_EPSILON - minimumProjection);
      double negativeCenterOverlap = Math.max(0.0, maximumProjection + localRadius + SAT_EPSILON);
      double energy = Math.min(positiveCenterOverlap * positiveCenterOverlap,
          negativeCenterOverlap * negativeCenterOverlap) / axisLengthSquared;
      if (!Double.isFinite(energy)) {
        energy = Double.POSITIVE_INFINITY;
      }
      supportPenetrationEnergy = Math.min(supportPenetrationEnergy, energy);
      return true;
    }

    /**
     * Finds the shortest allowed push-out for this segment with no lateral direction or dominant
     * axis and forwards it with its unit normal to the deformer; nothing happens when none is
     * found.
     */
    void separateTriangle(OutfitClothDeformer.Prepared deformer, int framebufferZSign, float inflation,
        boolean allowLateralTranslation,
        OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
        OutfitClothDeformer.VertexOutput third) {
      if (!triangleTranslation(framebufferZSign, inflation, allowLateralTranslation, 0, -1, 0,
          first, second, third)) {
        return;
      }
      OutfitClothDeformer.applySupportingTranslation(deformer, framebufferZSign,
          supportTranslationX, supportTranslationY, supportTranslationZ,
          supportNormalX, supportNormalY, supportNormalZ,
          first, second, third);
    }

    /**
     * Gathers, over every separating-axis candidate, the shortest translation that passes the
     * filters in considerSatTranslation. Returns false when the segment is disabled, the body-XY
     * bounds are farther apart than inflation, any axis separates, or no candidate was accepted.
     */
    private boolean triangleTranslation(int framebufferZSign, float inflation,
        boolean allowLateralTranslation, int lateralDirectionX,
        int dominantAxis, int dominantDirection,
        OutfitClothDeformer.VertexOutput first, OutfitClothDeformer.VertexOutput second,
        OutfitClothDeformer.VertexOutput third) {
      if (!enabled) {
        return false;
      }
      // Stored in fields because considerSatTranslation reads them for every candidate.
      this.lateralDirectionX = lateralDirectionX;
      this.dominantAxis = dominantAxis;
      this.dominantDirection = dominantDirection;
      float triangleMinimumX = Math.min(first.x(), Math.min(second.x(), third.x()));
      float triangleMaximumX = Math.max(first.x(), Math.max(second.x(), third.x()));
      float triangleMinimumY = Math.min(first.y(), Math.min(second.y(), third.y()));
      float triangleMaximumY = Math.max(first.y(), Math.max(second.y(), third.y()));
      if (!overlapsProjection(triangleMinimumX, triangleMaximumX,
          triangleMinimumY, triangleMaximumY, inflation)) {
        return false;
      }

      float ax = localX(first);
      float ay = localY(first);
      float az = localZ(first);
      float bx = localX(second);
      float by = localY(second);
      float bz = localZ(second);
      float cx = localX(third);
      float cy = localY(third);
      float cz = localZ(third);
      // Reset here so the first accepted candidate always replaces it; if it is still infinite
      // afterwards nothing passed.
      supportRequired = Float.POSITIVE_INFINITY;
      double localCenterX = (minimumX + maximumX) * 0.5;
      double localCenterY = (minimumY + maximumY) * 0.5;
      double localCenterZ = (minimumLocalZ + maximumLocalZ) * 0.5;
      double localExtentX = (maximumX - minimumX) * 0.5;
      double localExtentY = (maximumY - minimumY) * 0.5;
      double localExtentZ = (maximumLocalZ - minimumLocalZ) * 0.5;
      double localAx = ax - localCenterX;
      double localAy = ay - localCenterY;
      double localAz = az - localCenterZ;
      double localBx = bx - localCenterX;
      double localBy = by - localCenterY;
      double localBz = bz - localCenterZ;
      double localCx = cx - localCenterX;
      double localCy = cy - localCenterY;
      double localCz = cz - localCenterZ;
      double localFirstEdgeX = localBx - localAx;
      double localFirstEdgeY = localBy - localAy;
      double localFirstEdgeZ = localBz - localAz;
      double localSecondEdgeX = localCx - localBx;
      double localSecondEdgeY = localCy - localBy;
      double localSecondEdgeZ = localCz - localBz;
      double localThirdEdgeX = localAx - localCx;
      double localThirdEdgeY = localAy - localCy;
      double localThirdEdgeZ = localAz - localCz;
      // Tie-break side: the sign of the triangle's summed body X, with zero counted as positive.
      float preferredLateralX = first.x() + second.x() + third.x() >= 0.0F ? 1.0F : -1.0F;
      // The && chain stops at the first separating axis; candidates from axes tested before it may
      // already sit in the support fields, but the method then returns false.
      boolean overlaps = considerSatAxis(1.0, 0.0, 0.0, localAx, localAy, localAz,
          localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX)
          && considerSatAxis(0.0, 1.0, 0.0, localAx, localAy, localAz,
          localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX)
          && considerSatAxis(0.0, 0.0, 1.0, localAx, localAy, localAz,
          localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX)
          && considerSatAxis(localFirstEdgeY * localSecondEdgeZ - localFirstEdgeZ * localSecondEdgeY,
          localFirstEdgeZ * localSecondEdgeX - localFirstEdgeX * localSecondEdgeZ,
          localFirstEdgeX * localSecondEdgeY - localFirstEdgeY * localSecondEdgeX,
          localAx, localAy, localAz, localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX)
          && considerEdgeAxes(localFirstEdgeX, localFirstEdgeY, localFirstEdgeZ,
          localAx, localAy, localAz, localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX)
          && considerEdgeAxes(localSecondEdgeX, localSecondEdgeY, localSecondEdgeZ,
          localAx, localAy, localAz, localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX)
          && considerEdgeAxes(localThirdEdgeX, localThirdEdgeY, localThirdEdgeZ,
          localAx, localAy, localAz, localBx, localBy, localBz, localCx, localCy, localCz,
          localExtentX, localExtentY, localExtentZ, framebufferZSign, inflation,
          allowLateralTranslation, preferredLateralX);
      if (!overlaps) {
        return false;
      }
      if (!Float.isFinite(supportRequired)) {
        return false;
      }
      return true;
    }

    private boolean considerEdgeAxes(double edgeX, double edgeY, double edgeZ,
        double ax, double ay, double az, double bx, double by, double bz,
        double cx, double cy, double cz, double extentX, double extentY, double extentZ,
        int framebufferZSign, float inflation, boolean allowLateralTranslation,
        float preferredLateralX) {
      // Cross the triangle edge with each local box axis.
      return considerSatAxis(0.0, edgeZ, -edgeY, ax, ay, az, bx, by, bz, cx, cy, cz,
          extentX, extentY, extentZ, framebufferZSign, inflation, allowLateralTranslation,
          preferredLateralX)
          && considerSatAxis(-edgeZ, 0.0, edgeX, ax, ay, az, bx, by, bz, cx, cy, cz,
          extentX, extentY, extentZ, framebufferZSign, inflation, allowLateralTranslation,
          preferredLateralX)
          && considerSatAxis(edgeY, -edgeX, 0.0, ax, ay, az, bx, by, bz, cx, cy, cz,
          extentX, extentY, extentZ, framebufferZSign, inflation, allowLateralTranslation,
          preferredLateralX);
    }

    /**
     * Same overlap test as includeSatAxisPenetration, but instead of an energy it offers two
     * candidate translations, one past each end of the box's interval along this axis.
     */
    private boolean considerSatAxis(double triangleAxisX, double triangleAxisY, double triangleAxisZ,
        double ax, double ay, double az, double bx, double by, double bz,
        double cx, double cy, double cz, double extentX, double extentY, double extentZ,
        int framebufferZSign, float inflation, boolean allowLateralTranslation,
        float preferredLateralX) {
      double triangleAxisLengthSquared = triangleAxisX * triangleAxisX
          + triangleAxisY * triangleAxisY + triangleAxisZ * triangleAxisZ;
      if (!Double.isFinite(triangleAxisLengthSquared) || triangleAxisLengthSquared <= SAT_AXIS_EPSILON_SQUARED) {
        return true;
      }

      double projA = triangleAxisX * ax + triangleAxisY * ay + triangleAxisZ * az;
      double projB = triangleAxisX * bx + triangleAxisY * by + triangleAxisZ * bz;
      double projC = triangleAxisX * cx + triangleAxisY * cy + triangleAxisZ * cz;
      double minimumProjection = Math.min(projA, Math.min(projB, projC));
      double maximumProjection = Math.max(projA, Math.max(projB, projC));

      double axisX = rowXx * triangleAxisX + rowYx * triangleAxisY + rowZx * triangleAxisZ;
      double axisY = rowXy * triangleAxisX + rowYy * triangleAxisY + rowZy * triangleAxisZ;
      double axisZ = rowXz * triangleAxisX + rowYz * triangleAxisY + rowZz * triangleAxisZ;
      double axisLengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
      if (!Double.isFinite(axisLengthSquared) || axisLengthSquared <= SAT_AXIS_EPSILON_SQUARED) {
        return true;
      }
      double axisLength = Math.sqrt(axisLengthSquared);
      double localRadius = extentX * Math.abs(triangleAxisX)
          + extentY * Math.abs(triangleAxisY)
          + extentZ * Math.abs(triangleAxisZ)
          + inflation * axisLength;
      if (minimumProjection > localRadius + SAT_EPSILON
          || maximumProjection < -localRadius - SAT_EPSILON) {
        return false;
      }

      // Try moving just beyond the separating plane on either side.
      considerSatTranslation(axisX, axisY, axisZ,
          localRadius + SAT_EPSILON * 2.0 - minimumProjection, axisLengthSquared,
          framebufferZSign, allowLateralTranslation, preferredLateralX);
      considerSatTranslation(axisX, axisY, axisZ,
          -localRadius - SAT_EPSILON * 2.0 - maximumProjection, axisLengthSquared,
          framebufferZSign, allowLateralTranslation, preferredLateralX);
      return true;
    }

    /**
     * Turns a required shift s along local axis n into a body-space translation t = (M^T n) s /
     * |M^T n|², which moves the triangle's projection on n by exactly s. Example: identity
     * transform, n = (1, 0, 0) and s = 1.31002 give t = (1.31002, 0, 0) with required 1.31002,
     * lateral since its Z part is 0.
     */
    private void considerSatTranslation(double axisX, double axisY, double axisZ,
        double sourceAlongNormal, double axisLengthSquared, int framebufferZSign,
        boolean allowLateralTranslation, float preferredLateralX) {
      float translationX = (float) (axisX * sourceAlongNormal / axisLengthSquared);
      float translationY = (float) (axisY * sourceAlongNormal / axisLengthSquared);
      float translationZ = (float) (axisZ * sourceAlongNormal / axisLengthSquared);
      float required = (float) Math.sqrt(
          (double) translationX * translationX
              + (double) translationY * translationY
              + (double) translationZ * translationZ);
      // Lateral means the Z part is at most 5% of the length, so a length-1 translation with |Z|
      // up to 0.05 qualifies.
      boolean lateral = Math.abs(translationZ) <= required * 0.05F;
      // With a dominant axis, the routed component must be at least as large as each other
      // component, within RAY_EPSILON.
      if (dominantAxis != -1) {
        float routedMagnitude;
        float otherMagnitude;
        switch (dominantAxis) {
          case AXIS_X -> {
            routedMagnitude = Math.abs(translationX);
            otherMagnitude = Math.max(Math.abs(translationY), Math.abs(translationZ));
          }
          case AXIS_Y -> {
            routedMagnitude = Math.abs(translationY);
            otherMagnitude = Math.max(Math.abs(translationX), Math.abs(translationZ));
          }
          case AXIS_Z -> {
            routedMagnitude = Math.abs(translationZ);
            otherMagnitude = Math.max(Math.abs(translationX), Math.abs(translationY));
          }
          default -> {
            routedMagnitude = 0.0F;
            otherMagnitude = Float.POSITIVE_INFINITY;
          }
        }
        if (routedMagnitude + RAY_EPSILON < otherMagnitude) {
          // Only translations mostly along the dominant axis are accepted.
          return;
        }
        float routedComponent = switch (dominantAxis) {
          case AXIS_X -> translationX;
          case AXIS_Y -> translationY;
          case AXIS_Z -> translationZ;
          default -> 0.0F;
        };
        // When dominantDirection is also set, the routed component must point that way by more
        // than RAY_EPSILON; zero or opposite components are dropped.
        if (dominantDirection != 0
            && dominantDirection * routedComponent < RAY_EPSILON) {
          return;
        }
      }
      // Without a lateral direction, reject supports that push against the
      // requested depth direction, unless the Y axis is dominant.
      if (lateralDirectionX == 0 && dominantAxis != AXIS_Y
          && framebufferZSign * translationZ < -RAY_EPSILON) {
        return;
      }
      if (lateral && !allowLateralTranslation
          || lateralDirectionX != 0 && (!lateral || Math.abs(translationX) <= RAY_EPSILON
          || lateralDirectionX * translationX < 0.0F)) {
        // With a lateral direction, only sideways moves in that direction are
        // accepted; without one, sideways moves need explicit permission.
        return;
      }
      // Zero-length or non-finite candidates give no normal and are dropped, which also guards the
      // division below.
      if (!Float.isFinite(required) || required <= RAY_EPSILON) {
        return;
      }
      // Prefer the smallest displacement; among equivalent ones, prefer the one
      // reaching farthest toward the triangle's side of the body.
      if (required > supportRequired + RAY_EPSILON) {
        return;
      }
      if (Math.abs(required - supportRequired) <= RAY_EPSILON) {
        float currentSeparation = preferredLateralX * supportTranslationX;
        float candidateSeparation = preferredLateralX * translationX;
        if (candidateSeparation <= currentSeparation + RAY_EPSILON) {
          return;
        }
      }
      // The normal is the translation scaled to unit length.
      float inverseRequired = 1.0F / required;
      supportRequired = required;
      supportTranslationX = translationX;
      supportTranslationY = translationY;
      supportTranslationZ = translationZ;
      supportNormalX = translationX * inverseRequired;
      supportNormalY = translationY * inverseRequired;
      supportNormalZ = translationZ * inverseRequired;
    }

    /**
     * Local coordinates of a vertex in float, using the rows cached by set.
     */
    private float localX(OutfitClothDeformer.VertexOutput point) {
      return rowXx * point.x() + rowXy * point.y() + rowXz * point.z() + rowXt;
    }

    private float localY(OutfitClothDeformer.VertexOutput point) {
      return rowYx * point.x() + rowYy * point.y() + rowYz * point.z() + rowYt;
    }

    private float localZ(OutfitClothDeformer.VertexOutput point) {
      return rowZx * point.x() + rowZy * point.y() + rowZz * point.z() + rowZt;
    }

    /**
     * Point test in local space. Each padding is inflation times the length of that bodyToLocal
     * row, converting a body distance to local units: a segment scaled by 2 on X has an X row of
     * length 0.5, so inflation 0.2 widens local X by 0.1.
     */
    private boolean containsPoint(float bodyX, float bodyY, float bodyZ, float inflation) {
      if (!enabled) {
        return false;
      }
      float localPointX = rowXx * bodyX + rowXy * bodyY + rowXz * bodyZ + rowXt;
      float localPointY = rowYx * bodyX + rowYy * bodyY + rowYz * bodyZ + rowYt;
      float localPointZ = rowZx * bodyX + rowZy * bodyY + rowZz * bodyZ + rowZt;
      float paddingX = inflation * (float) Math.sqrt(
          rowXx * rowXx + rowXy * rowXy + rowXz * rowXz);
      float paddingY = inflation * (float) Math.sqrt(
          rowYx * rowYx + rowYy * rowYy + rowYz * rowYz);
      float paddingZ = inflation * (float) Math.sqrt(
          rowZx * rowZx + rowZy * rowZy + rowZz * rowZz);
      return localPointX >= minimumX - paddingX - RAY_EPSILON
          && localPointX <= maximumX + paddingX + RAY_EPSILON
          && localPointY >= minimumY - paddingY - RAY_EPSILON
          && localPointY <= maximumY + paddingY + RAY_EPSILON
          && localPointZ >= minimumLocalZ - paddingZ - RAY_EPSILON
          && localPointZ <= maximumLocalZ + paddingZ + RAY_EPSILON;
    }

    /**
     * Clips the body-Z line through (bodyX, bodyY) against the box's three slabs, narrowing
     * minimumZ and maximumZ and recording which face set each end. Returns false when the line
     * misses or runs parallel outside a slab.
     */
    boolean intersectZRay(float bodyX, float bodyY) {
      if (!enabled) {
        return false;
      }
      // Scratch values are reset on each call so results from an earlier line never reach include.
      minimumZ = Float.NEGATIVE_INFINITY;
      maximumZ = Float.POSITIVE_INFINITY;
      minimumGradientX = 0.0F;
      minimumGradientY = 0.0F;
      maximumGradientX = 0.0F;
      maximumGradientY = 0.0F;
      if (!clipAxis(rowXx, rowXy, rowXz, rowXt, minimumX, maximumX, bodyX, bodyY)
          || !clipAxis(rowYx, rowYy, rowYz, rowYt, minimumY, maximumY, bodyX, bodyY)
          || !clipAxis(rowZx, rowZy, rowZz, rowZt, minimumLocalZ, maximumLocalZ, bodyX, bodyY)) {
        return false;
      }
      // Infinite ends remain only when all three slabs were parallel to the line, and such a line
      // is reported as a miss.
      return minimumZ <= maximumZ && Float.isFinite(minimumZ) && Float.isFinite(maximumZ);
    }

    /**
     * Unpadded form.
     */
    boolean intersectXRay(float bodyY, float bodyZ) {
      return intersectXRay(bodyY, bodyZ, 0.0F);
    }

    /**
     * Clips the body-X line through (bodyY, bodyZ) against the three slabs widened by inflation in
     * body units, leaving the entry and exit x in minimumRayX and maximumRayX.
     */
    boolean intersectXRay(float bodyY, float bodyZ, float inflation) {
      if (!enabled) {
        return false;
      }
      float paddingX = inflation * (float) Math.sqrt(
          rowXx * rowXx + rowXy * rowXy + rowXz * rowXz);
      float paddingY = inflation * (float) Math.sqrt(
          rowYx * rowYx + rowYy * rowYy + rowYz * rowYz);
      float paddingZ = inflation * (float) Math.sqrt(
          rowZx * rowZx + rowZy * rowZy + rowZz * rowZz);
      minimumRayX = Float.NEGATIVE_INFINITY;
      maximumRayX = Float.POSITIVE_INFINITY;
      if (!clipXRayAxis(rowXx, rowXy, rowXz, rowXt, minimumX - paddingX,
          maximumX + paddingX, bodyY, bodyZ)
          || !clipXRayAxis(rowYx, rowYy, rowYz, rowYt, minimumY - paddingY,
          maximumY + paddingY, bodyY, bodyZ)
          || !clipXRayAxis(rowZx, rowZy, rowZz, rowZt, minimumLocalZ - paddingZ,
          maximumLocalZ + paddingZ, bodyY, bodyZ)) {
        return false;
      }
      // Infinite ends remain only when all three slabs were parallel to the line, and such a line
      // is reported as a miss.
      return minimumRayX <= maximumRayX && Float.isFinite(minimumRayX)
          && Float.isFinite(maximumRayX);
    }

    /**
     * Maps the eight corners of the inflated box to body space and returns the largest X for
     * POSITIVE_X or the smallest otherwise; NaN when disabled.
     */
    float extremeBodyX(int outwardDirection, float inflation) {
      if (!enabled) {
        return Float.NaN;
      }
      float paddingX = inflation * (float) Math.sqrt(
          rowXx * rowXx + rowXy * rowXy + rowXz * rowXz);
      float paddingY = inflation * (float) Math.sqrt(
          rowYx * rowYx + rowYy * rowYy + rowYz * rowYz);
      float paddingZ = inflation * (float) Math.sqrt(
          rowZx * rowZx + rowZy * rowZy + rowZz * rowZz);
      float lowerX = minimumX - paddingX;
      float upperX = maximumX + paddingX;
      float lowerY = minimumY - paddingY;
      float upperY = maximumY + paddingY;
      float lowerZ = minimumLocalZ - paddingZ;
      float upperZ = maximumLocalZ + paddingZ;
      float extreme = outwardDirection == POSITIVE_X ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
      for (int corner = 0; corner < 8; corner++) {
        float localX = (corner & 1) == 0 ? lowerX : upperX;
        float localY = (corner & 2) == 0 ? lowerY : upperY;
        float localZ = (corner & 4) == 0 ? lowerZ : upperZ;
        float bodyX = localToBody.m00() * localX + localToBody.m10() * localY
            + localToBody.m20() * localZ + localToBody.m30();
        extreme = outwardDirection == POSITIVE_X
            ? Math.max(extreme, bodyX)
            : Math.min(extreme, bodyX);
      }
      return extreme;
    }

    /**
     * Along the body-Z line the local coordinate is base + az * z, so it reaches minimum at z =
     * (minimum - base) / az; sorting the two ends handles negative az. With |az| at most
     * RAY_EPSILON the coordinate does not change along the line, which lies wholly inside or
     * outside the slab. Example: az = 0.5, base 1 and slab 0 to 3 give z from -2 to 4.
     */
    private boolean clipAxis(float ax, float ay, float az, float constant,
        float minimum, float maximum, float bodyX, float bodyY) {
      float baseCoordinate = ax * bodyX + ay * bodyY + constant;
      if (Math.abs(az) <= RAY_EPSILON) {
        return baseCoordinate >= minimum && baseCoordinate <= maximum;
      }
      float front = (minimum - baseCoordinate) / az;
      float rear = (maximum - baseCoordinate) / az;
      float axisMinimum = Math.min(front, rear);
      float axisMaximum = Math.max(front, rear);
      // Moving the line by dx in X shifts this face crossing by -ax / az * dx, which is the
      // gradient kept for that end.
      float gradientX = -ax / az;
      float gradientY = -ay / az;
      if (axisMinimum > minimumZ) {
        minimumZ = axisMinimum;
        minimumGradientX = gradientX;
        minimumGradientY = gradientY;
      }
      if (axisMaximum < maximumZ) {
        maximumZ = axisMaximum;
        maximumGradientX = gradientX;
        maximumGradientY = gradientY;
      }
      return minimumZ <= maximumZ;
    }

    /**
     * Same slab clip along the body-X line, with ax as the rate of change; no gradients are kept.
     */
    private boolean clipXRayAxis(float ax, float ay, float az, float constant,
        float minimum, float maximum, float bodyY, float bodyZ) {
      float baseCoordinate = ay * bodyY + az * bodyZ + constant;
      if (Math.abs(ax) <= RAY_EPSILON) {
        return baseCoordinate >= minimum && baseCoordinate <= maximum;
      }
      float first = (minimum - baseCoordinate) / ax;
      float second = (maximum - baseCoordinate) / ax;
      minimumRayX = Math.max(minimumRayX, Math.min(first, second));
      maximumRayX = Math.min(maximumRayX, Math.max(first, second));
      return minimumRayX <= maximumRayX;
    }

    private static boolean near(float value, float expected) {
      return Math.abs(value - expected) <= MATRIX_EPSILON;
    }
  }
}
