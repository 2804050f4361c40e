/*
 * Deforms garment mesh vertices on the client in three layered steps: a blended rotation about a
 * per-profile anchor driven by the pose's cloth motion, a z offset that clears swinging legs, and
 * a push along z out of a leg envelope. prepare runs once per pose and fills a reusable Prepared
 * with the shape, both rotation matrices, the four per-leg swing responses and the envelope
 * reference. The deform overloads then transform one vertex at a time into a VertexOutput.
 * Triangle-level helpers let OutfitLegEnvelope adjust vertices that are already deformed, and
 * every projection path records the largest required distance and an overflow flag on the
 * Prepared. Prepared also holds scratch storage for the clearance gradient and the envelope
 * boundary, so one vertex's deform must finish before the next starts on the same Prepared.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

/**
 * Client-side cloth deformation for garment hems. The hem is rotated by the pose's cloth
 * motion, pushed clear of swinging legs and projected outside the leg envelope. All work
 * happens in caller-supplied buffers, so no per-vertex allocation is made in the render path.
 */
final class OutfitClothDeformer {
    /**
     * Profile shapes; the fields in order are anchorY, hemY, anchorZ, exponent, rearOnly,
     * organicSides, legClearanceAnchorY, maximumLegClearance and clearsFront. NONE is matched by
     * identity in prepare and weight to mean no deformation. Only PALADIN and GUILD_MASTER have a
     * positive leg clearance, and of those only GUILD_MASTER also clears the front.
     */
    private static final Shape NONE = new Shape(0F, 1F, 0F, 1F,
            false, false, 0F, 0F, false);
    private static final Shape PALADIN = new Shape(0F, 23.5F, 2.35F, 1.80F,
            false, false, 8F, 3.20F, false);
    private static final Shape GUILD_MASTER = new Shape(7.5F, 20.8F, 2.20F, 1.35F,
            true, false, 7.5F, 4.00F, true);
    private static final Shape MAGE = new Shape(0F, 18.6F, 2.15F, 1.20F,
            false, false, 0F, 0F, true);
    private static final Shape SHAMAN = new Shape(0F, 15.8F, 2.20F, 1.35F,
            false, true, 0F, 0F, false);
    private static final Shape CLANDESTINE = new Shape(0F, 20.9F, 2.40F, 1.35F,
            false, false, 0F, 0F, false);

    /**
     * z range over which a rear-only shape's motion weight ramps from 0 to 1 by smoothstep;
     * vertices at z 0.25 or less get no cloth motion.
     */
    private static final float GUILD_REAR_START_Z = 0.25F;
    private static final float GUILD_REAR_FULL_Z = 2.20F;
    /**
     * Organic-sides weight scale: x is divided by the half width and clamped to [-1, 1], so x = 6
     * scales the weight by 1.05, x = -6 by 0.95 and x = 3 by 1.025.
     */
    private static final float SHAMAN_ASYMMETRY = 0.05F;
    private static final float SHAMAN_HALF_WIDTH = 6.0F;

    /**
     * x centres of the two legs; a leg's clearance is full within the inner radius of its centre
     * and fades to zero at the outer radius.
     */
    private static final float LEFT_LEG_CENTER_X = 1.9F;
    private static final float RIGHT_LEG_CENTER_X = -1.9F;
    private static final float LEG_CLEARANCE_INNER_RADIUS = 0.65F;
    private static final float LEG_CLEARANCE_OUTER_RADIUS = 3.25F;
    /**
     * Leg pitch in radians maps to a swing response by smoothstep between these values: 0.05 or
     * less gives 0, 0.90 or more gives 1, and 0.475 gives 0.5.
     */
    private static final float LEG_SWING_DEADZONE_RADIANS = 0.05F;
    private static final float LEG_SWING_FULL_RADIANS = 0.90F;
    /**
     * For shapes that clear front and rear, |z| between these values blends the clearance from
     * none to full, so the band |z| < 0.25 gets no leg clearance.
     */
    private static final float GUILD_CLEARANCE_SURFACE_START_Z = 0.25F;
    private static final float GUILD_CLEARANCE_SURFACE_FULL_Z = 1.50F;
    /**
     * Weight at which deform switches from the identity-to-middle blend to the middle-to-hem
     * blend.
     */
    private static final float MIDDLE_STAGE_WEIGHT = 0.5F;
    // Gap kept between the projected surface and the leg envelope boundary.
    private static final float LEG_ENVELOPE_MARGIN = 0.30F;
    /**
     * Cap on the total z distance a single vertex may be projected; a larger requirement sets
     * projectionOverflow.
     */
    private static final float MAXIMUM_ENVELOPE_PROJECTION = 16.0F;
    /**
     * Tolerance on the cap in recordTopologyProjection, so a requirement that exceeds 16 only by
     * rounding is not flagged.
     */
    private static final float ENVELOPE_PROJECTION_EPSILON = 0.0001F;
    // Position and normal threshold that separates front from rear surfaces for
    // shapes that clear the legs on both sides.
    private static final float BIDIRECTIONAL_SURFACE_THRESHOLD_Z = 0.20F;
    /**
     * Squared-length floor below which a computed normal is rejected and an earlier normal is
     * kept.
     */
    private static final double MINIMUM_NORMAL_LENGTH_SQUARED = 1.0E-12D;

    private OutfitClothDeformer() {
    }

    /**
     * Prepares without a leg envelope, so envelope projection stays off and only cloth motion and
     * leg clearance apply.
     */
    static void prepare(OutfitCatalog.ClothProfile profile, OutfitClothMotion.Pose pose, Prepared output) {
        prepare(profile, pose, null, output);
    }

    /**
     * Fills output for one pose. Output is reset to rest when the profile has no shape, the pose
     * is null, any angle is non-finite, or nothing would move.
     */
    static void prepare(OutfitCatalog.ClothProfile profile, OutfitClothMotion.Pose pose,
                        OutfitLegEnvelope.Prepared legEnvelope, Prepared output) {
        if (output == null) throw new NullPointerException("output");
        Shape shape = shape(profile);
        if (shape == NONE || pose == null || !Float.isFinite(pose.pitchDegrees())
                || !Float.isFinite(pose.yawDegrees()) || !Float.isFinite(pose.rollDegrees())) {
            output.reset();
            return;
        }
        // Positive pitch drives the rear responses and, through the negation below, negative pitch
        // drives the front ones. A left pitch of 0.475 gives leftRear 0.5 and leftFront 0, while
        // -0.475 gives the reverse on a front-clearing shape.
        float leftRear = shape.maximumLegClearance > 0F
                ? legSwingResponse(pose.leftLegPitchRadians()) : 0F;
        float rightRear = shape.maximumLegClearance > 0F
                ? legSwingResponse(pose.rightLegPitchRadians()) : 0F;
        float leftFront = shape.maximumLegClearance > 0F && shape.clearsFront
                ? legSwingResponse(-pose.leftLegPitchRadians()) : 0F;
        float rightFront = shape.maximumLegClearance > 0F && shape.clearsFront
                ? legSwingResponse(-pose.rightLegPitchRadians()) : 0F;
        boolean needsLegClearance = leftRear > 0F || rightRear > 0F
                || leftFront > 0F || rightFront > 0F;
        // Projection needs a non-null envelope plus a reason to act: an active envelope, cloth
        // motion or leg clearance.
        boolean needsEnvelope = legEnvelope != null
                && (legEnvelope.isActive() || pose.hasClothMotion() || needsLegClearance);
        if (!pose.hasClothMotion() && !needsLegClearance && !needsEnvelope) {
            // At rest the garment keeps its authoring pose.
            output.reset();
            return;
        }
        // The middle matrix uses half of each angle and feeds the lower half of the weight range.
        // Matrices are rebuilt only when there is cloth motion; without it deform's weight stays
        // 0, so stale entries from an earlier pose are never read.
        if (pose.hasClothMotion()) {
            fillRotationMatrix(pose.pitchDegrees() * 0.5F, pose.yawDegrees() * 0.5F,
                    pose.rollDegrees() * 0.5F, output.middleMatrix);
            fillRotationMatrix(pose.pitchDegrees(), pose.yawDegrees(), pose.rollDegrees(), output.hemMatrix);
        }
        output.shape = shape;
        output.setProfile(profile);
        output.leftRearClearance = leftRear;
        output.rightRearClearance = rightRear;
        output.leftFrontClearance = leftFront;
        output.rightFrontClearance = rightFront;
        output.legEnvelope = legEnvelope;
        output.envelopeProjection = needsEnvelope;
        // Projection statistics start at zero for each prepare and grow through the projection and
        // supporting calls that follow.
        output.maximumRequiredProjection = 0F;
        output.projectionOverflow = false;
        output.clothMotion = pose.hasClothMotion();
        // Clearing rest enables deform's non-trivial paths for this Prepared.
        output.rest = false;
    }

    /**
     * Uses a zero surface offset and lets projectionDirection choose the side.
     */
    static void deform(Prepared prepared, float x, float y, float z,
                       float normalX, float normalY, float normalZ, VertexOutput output) {
        deform(prepared, x, y, z, normalX, normalY, normalZ, 0F, output);
    }

    static void deform(Prepared prepared, float x, float y, float z,
                       float normalX, float normalY, float normalZ, float projectedSurfaceOffset,
                       VertexOutput output) {
        deform(prepared, x, y, z, normalX, normalY, normalZ,
                projectedSurfaceOffset, 0, output);
    }

    /**
     * A forced direction of -1 or 1 overrides projectionDirection; any other value, such as 0,
     * falls back to it.
     */
    static void deform(Prepared prepared, float x, float y, float z,
                       float normalX, float normalY, float normalZ, float projectedSurfaceOffset,
                       int forcedProjectionDirection, VertexOutput output) {
        deform(prepared, x, y, z, normalX, normalY, normalZ, projectedSurfaceOffset,
                forcedProjectionDirection, true, output);
    }

    /**
     * Applies cloth motion and leg clearance without the per-vertex envelope push, leaving
     * separation to triangle-level calls such as constrainTriangle.
     */
    static void deformMotionOnly(Prepared prepared, float x, float y, float z,
                                 float normalX, float normalY, float normalZ, int forcedProjectionDirection,
                                 VertexOutput output) {
        deform(prepared, x, y, z, normalX, normalY, normalZ, 0F,
                forcedProjectionDirection, false, output);
    }

    /**
     * Core transform. A null or rest Prepared passes the vertex through unchanged. Otherwise the
     * method computes the motion weight from height, then the leg-clearance z offset and its
     * gradient. It takes the cheapest path that covers them: no change, a z shift only, or a
     * blended rotation about (0, anchorY, anchorZ) followed by the z shift. Every path except a
     * non-finite shifted z ends with the optional envelope projection.
     */
    private static void deform(Prepared prepared, float x, float y, float z,
                               float normalX, float normalY, float normalZ, float projectedSurfaceOffset,
                               int forcedProjectionDirection, boolean projectEnvelope, VertexOutput output) {
        if (output == null) throw new NullPointerException("output");
        if (prepared == null || prepared.rest) {
            output.set(x, y, z, normalX, normalY, normalZ);
            return;
        }
        Shape shape = prepared.shape;
        float weight = 0F;
        // This motion weight is the same value weight() computes from the profile; it stays zero
        // when clothMotion is off, so the rotation matrices are then never read.
        if (prepared.clothMotion) {
            weight = verticalWeight(shape, y);
            if (shape.rearOnly) weight *= smoothstep(GUILD_REAR_START_Z, GUILD_REAR_FULL_Z, z);
            if (shape.organicSides) {
                weight *= 1F + SHAMAN_ASYMMETRY * clamp(x / SHAMAN_HALF_WIDTH, -1F, 1F);
            }
        }
        // legClearance also writes its gradient into the Prepared scratch fields, which must be
        // read here before the next vertex overwrites them.
        float radialOffset = legClearance(prepared, x, y, z);
        float radialGradientX = prepared.clearanceGradientX;
        float radialGradientY = prepared.clearanceGradientY;
        float radialGradientZ = prepared.clearanceGradientZ;
        if (weight <= 0F && radialOffset == 0F) {
            // Untouched by motion and leg clearance: the vertex keeps its rest pose,
            // only the envelope projection still applies.
            output.set(x, y, z, normalX, normalY, normalZ);
            if (projectEnvelope) projectOutsideLegEnvelope(prepared, z, normalZ,
                    projectedSurfaceOffset, forcedProjectionDirection, output);
            return;
        }
        // Leg clearance only: the vertex moves along z by the offset, and the offset's gradient
        // bends its normal.
        if (weight <= 0F) {
            float clearedZ = z + radialOffset;
            // A non-finite shifted z returns the rest vertex and skips envelope projection.
            if (!Float.isFinite(clearedZ)) {
                output.set(x, y, z, normalX, normalY, normalZ);
                return;
            }
            // A zero gradient leaves the normal unchanged, so the normal adjustment is skipped.
            if (radialGradientX == 0F && radialGradientY == 0F && radialGradientZ == 0F) {
                output.set(x, y, clearedZ, normalX, normalY, normalZ);
                if (projectEnvelope) projectOutsideLegEnvelope(prepared, z, normalZ,
                        projectedSurfaceOffset, forcedProjectionDirection, output);
                return;
            }
            // If the adjusted normal degenerates, the vertex keeps the shifted position with its
            // original normal.
            if (!setNormalizedNormal(x, y, clearedZ, normalX, normalY, normalZ,
                    radialGradientX, radialGradientY, radialGradientZ, output)) {
                output.set(x, y, clearedZ, normalX, normalY, normalZ);
            }
            if (projectEnvelope) projectOutsideLegEnvelope(prepared, z, normalZ,
                    projectedSurfaceOffset, forcedProjectionDirection, output);
            return;
        }
        float[] start;
        float[] end;
        float stageWeight;
        // Two-stage blend: weights up to 0.5 go from identity (start is null) to the middle
        // matrix, and higher weights go from the middle to the hem matrix. Example: weight 0.75
        // gives stageWeight 0.5, halfway between the middle and hem entries, and weight 0.25 lands
        // halfway between identity and middle.
        if (weight <= MIDDLE_STAGE_WEIGHT) {
            start = null;
            end = prepared.middleMatrix;
            stageWeight = weight / MIDDLE_STAGE_WEIGHT;
        } else {
            start = prepared.middleMatrix;
            end = prepared.hemMatrix;
            stageWeight = (weight - MIDDLE_STAGE_WEIGHT) / MIDDLE_STAGE_WEIGHT;
        }
        // Each of the nine row-major entries is blended linearly; the last argument is the
        // identity entry used when start is null.
        float m00 = interpolateMatrix(start, end, 0, stageWeight, 1F);
        float m01 = interpolateMatrix(start, end, 1, stageWeight, 0F);
        float m02 = interpolateMatrix(start, end, 2, stageWeight, 0F);
        float m10 = interpolateMatrix(start, end, 3, stageWeight, 0F);
        float m11 = interpolateMatrix(start, end, 4, stageWeight, 1F);
        float m12 = interpolateMatrix(start, end, 5, stageWeight, 0F);
        float m20 = interpolateMatrix(start, end, 6, stageWeight, 0F);
        float m21 = interpolateMatrix(start, end, 7, stageWeight, 0F);
        float m22 = interpolateMatrix(start, end, 8, stageWeight, 1F);
        // The offset from the pivot (0, anchorY, anchorZ) is rotated and the pivot is added back.
        // The clearance offset is then added on z after the rotation, so it is not itself rotated.
        float localX = x;
        float localY = y - shape.anchorY;
        float localZ = z - shape.anchorZ;
        float deformedX = m00 * localX + m01 * localY + m02 * localZ;
        float deformedY = m10 * localX + m11 * localY + m12 * localZ + shape.anchorY;
        float deformedZ = m20 * localX + m21 * localY + m22 * localZ
                + shape.anchorZ + radialOffset;

        // The normal and the clearance gradient go through the same blended matrix, so
        // setNormalizedNormal combines them in the deformed frame.
        double nx = m00 * normalX + m01 * normalY + m02 * normalZ;
        double ny = m10 * normalX + m11 * normalY + m12 * normalZ;
        double nz = m20 * normalX + m21 * normalY + m22 * normalZ;
        float gradientX = m00 * radialGradientX + m01 * radialGradientY
                + m02 * radialGradientZ;
        float gradientY = m10 * radialGradientX + m11 * radialGradientY
                + m12 * radialGradientZ;
        float gradientZ = m20 * radialGradientX + m21 * radialGradientY
                + m22 * radialGradientZ;
        // A non-finite deformed position falls back to the rest vertex but, unlike the
        // clearance-only path, still gets envelope projection.
        if (!Float.isFinite(deformedX) || !Float.isFinite(deformedY) || !Float.isFinite(deformedZ)) {
            output.set(x, y, z, normalX, normalY, normalZ);
            if (projectEnvelope) projectOutsideLegEnvelope(prepared, z, normalZ,
                    projectedSurfaceOffset, forcedProjectionDirection, output);
            return;
        }
        // A degenerate adjusted normal keeps the deformed position with the untransformed source
        // normal.
        if (!setNormalizedNormal(deformedX, deformedY, deformedZ, nx, ny, nz,
                gradientX, gradientY, gradientZ, output)) {
            output.set(deformedX, deformedY, deformedZ, normalX, normalY, normalZ);
        }
        // The side is classified with the source z and source normal z, not the deformed ones, so
        // the chosen side follows the authoring pose.
        if (projectEnvelope) projectOutsideLegEnvelope(prepared, z, normalZ, projectedSurfaceOffset,
                forcedProjectionDirection, output);
    }

    /**
     * Pushes the vertex along z until it sits the margin plus the surface offset beyond the
     * envelope boundary at its x and y, on the side given by direction (1 toward +z, -1 toward
     * -z). Nothing happens when projection is off, no side is chosen, boundary returns false, or
     * the vertex is already far enough out.
     */
    private static void projectOutsideLegEnvelope(Prepared prepared, float sourceZ,
                                                  float sourceNormalZ, float projectedSurfaceOffset, int forcedDirection, VertexOutput output) {
        if (!prepared.envelopeProjection || prepared.legEnvelope == null) return;
        int direction = forcedDirection == -1 || forcedDirection == 1 ? forcedDirection
                : projectionDirection(prepared, sourceZ, sourceNormalZ);
        if (direction == 0) return;
        if (!OutfitLegEnvelope.boundary(prepared.legEnvelope, output.x, output.y,
                direction, prepared.boundary)) return;
        // Negative or non-finite surface offsets count as zero, so the margin alone still applies.
        float safeSurfaceOffset = Float.isFinite(projectedSurfaceOffset)
                ? Math.max(0F, projectedSurfaceOffset) : 0F;
        // Example: direction 1, boundary z 2.0 and offset 0.1 give targetZ 2.4. A vertex at z 1.5
        // then needs 0.9, while one at z 2.6 needs -0.2 and is left alone.
        float targetZ = prepared.boundary.z()
                + direction * (LEG_ENVELOPE_MARGIN + safeSurfaceOffset);
        float required = direction * (targetZ - output.z);
        if (!Float.isFinite(required) || required <= 0F) return;
        // The recorded maximum includes distance already applied to this vertex, so it can exceed
        // the cap even when this step fits.
        float totalRequired = output.projectionAmount + required;
        prepared.maximumRequiredProjection = Math.max(
                prepared.maximumRequiredProjection, totalRequired);
        // Example: with 15.5 already applied and 0.9 required, only 0.5 is applied and overflow is
        // set.
        float remainingDistance = Math.max(0F,
                MAXIMUM_ENVELOPE_PROJECTION - output.projectionAmount);
        // The total projection of a vertex is capped; any excess is flagged as overflow.
        float appliedProjection = Math.min(required, remainingDistance);
        if (appliedProjection < required) prepared.projectionOverflow = true;
        float projectedZ = output.z + direction * appliedProjection;
        if (!Float.isFinite(projectedZ)) {
            // A non-finite projection leaves the vertex unchanged.
            return;
        }
        // A capped push moves z but keeps the current normal, since the vertex does not reach the
        // boundary surface.
        if (appliedProjection < required) {
            output.z = projectedZ;
            output.markProjected(direction, appliedProjection);
            return;
        }
        // A full projection takes the boundary's direction-signed normal.
        double normalX = -direction * prepared.boundary.gradientX();
        double normalY = -direction * prepared.boundary.gradientY();
        double normalZ = direction;
        double normalSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        // With a degenerate normal the vertex still moves but keeps its normal.
        if (!Double.isFinite(normalSquared) || normalSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) {
            output.z = projectedZ;
            output.markProjected(direction, appliedProjection);
            return;
        }
        double inverseLength = 1D / Math.sqrt(normalSquared);
        // set clears the projection record, so markProjected has to come after it.
        output.set(output.x, output.y, projectedZ, (float) (normalX * inverseLength),
                (float) (normalY * inverseLength), (float) (normalZ * inverseLength));
        output.markProjected(direction, appliedProjection);
    }

    /**
     * Returns 1 for a rear push, -1 for a front push and 0 for none. Example on a front-clearing
     * shape: z 0.1 with normal z -0.5 gives -1, while z 0.1 with normal z 0.1 gives 0, so that
     * vertex is not projected.
     */
    static int projectionDirection(Prepared prepared, float z, float normalZ) {
        if (prepared == null || prepared.rest) return 0;
        Shape shape = prepared.shape;
        // Shapes that only clear to the rear always project backwards.
        if (!shape.clearsFront) return 1;
        // Otherwise classify by position first, then by normal.
        if (z >= BIDIRECTIONAL_SURFACE_THRESHOLD_Z) return 1;
        if (z <= -BIDIRECTIONAL_SURFACE_THRESHOLD_Z) return -1;
        if (normalZ >= BIDIRECTIONAL_SURFACE_THRESHOLD_Z) return 1;
        if (normalZ <= -BIDIRECTIONAL_SURFACE_THRESHOLD_Z) return -1;
        return 0;
    }

    /**
     * Keeps lateral translation disabled.
     */
    static void constrainTriangle(Prepared prepared, int direction, float projectedSurfaceOffset,
                                  VertexOutput first, VertexOutput second, VertexOutput third) {
        constrainTriangle(prepared, direction, projectedSurfaceOffset, false,
                first, second, third);
    }

    /**
     * Passes a whole triangle to OutfitLegEnvelope.separateTriangle with the same margin plus
     * clamped surface offset as per-vertex projection. It acts only when projection is enabled and
     * direction is exactly -1 or 1.
     */
    static void constrainTriangle(Prepared prepared, int direction, float projectedSurfaceOffset,
                                  boolean allowLateralTranslation, VertexOutput first, VertexOutput second,
                                  VertexOutput third) {
        if (prepared == null || !prepared.envelopeProjection || prepared.legEnvelope == null) return;
        if (direction != -1 && direction != 1) return;
        float safeSurfaceOffset = Float.isFinite(projectedSurfaceOffset)
                ? Math.max(0F, projectedSurfaceOffset) : 0F;
        OutfitLegEnvelope.separateTriangle(prepared.legEnvelope, prepared, direction,
                LEG_ENVELOPE_MARGIN + safeSurfaceOffset, allowLateralTranslation,
                first, second, third);
    }

    /**
     * Moves one vertex along z to a supporting plane given by targetZ and its x and y gradient,
     * using the same cap, statistics and normal rule as per-vertex projection. Unlike that path,
     * it adds to the existing projection record rather than resetting it, keeps the current normal
     * when capped, and requires a non-null Prepared.
     */
    static void applySupportingPlane(Prepared prepared, VertexOutput output, int direction,
                                     float targetZ, float gradientX, float gradientY) {
        float required = direction * (targetZ - output.z);
        if (!Float.isFinite(required) || required <= 0F) return;
        float totalRequired = output.projectionAmount + required;
        prepared.maximumRequiredProjection = Math.max(
                prepared.maximumRequiredProjection, totalRequired);
        float remainingDistance = Math.max(0F,
                MAXIMUM_ENVELOPE_PROJECTION - output.projectionAmount);
        float appliedProjection = Math.min(required, remainingDistance);
        if (appliedProjection < required) prepared.projectionOverflow = true;
        // z is moved and the projection recorded before the early return, so a capped push still
        // counts as projected.
        output.z += direction * appliedProjection;
        output.markProjected(direction, appliedProjection);
        if (appliedProjection < required) return;
        double normalX = -direction * gradientX;
        double normalY = -direction * gradientY;
        double normalZ = direction;
        double normalSquared = normalX * normalX + normalY * normalY
                + normalZ * normalZ;
        if (!Double.isFinite(normalSquared)
                || normalSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) return;
        double inverseLength = 1D / Math.sqrt(normalSquared);
        output.normalX = (float) (normalX * inverseLength);
        output.normalY = (float) (normalY * inverseLength);
        output.normalZ = (float) (normalZ * inverseLength);
    }

    /**
     * Moves all three vertices by the same delta and gives each the supplied normal exactly as
     * passed. The delta's length is recorded as the required projection but is not checked against
     * the cap, and a near-zero delta does nothing.
     */
    static void applySupportingTranslation(Prepared prepared, int direction,
                                           float deltaX, float deltaY, float deltaZ,
                                           float normalX, float normalY, float normalZ,
                                           VertexOutput first, VertexOutput second,
                                           VertexOutput third) {
        // Squares are summed in double; a length of 1e-6 or less counts as no move.
        double requiredSquared = deltaX * (double) deltaX + deltaY * (double) deltaY
                + deltaZ * (double) deltaZ;
        if (!Double.isFinite(requiredSquared)
                || requiredSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) return;
        float required = (float) Math.sqrt(requiredSquared);
        prepared.maximumRequiredProjection = Math.max(
                prepared.maximumRequiredProjection, required);
        applySupportingTranslation(first, direction, deltaX, deltaY, deltaZ,
                normalX, normalY, normalZ, required);
        applySupportingTranslation(second, direction, deltaX, deltaY, deltaZ,
                normalX, normalY, normalZ, required);
        applySupportingTranslation(third, direction, deltaX, deltaY, deltaZ,
                normalX, normalY, normalZ, required);
    }

    /**
     * Records a required distance found by triangle-level logic without moving any vertex; null,
     * non-positive or non-finite inputs are ignored.
     */
    static void recordTopologyProjection(Prepared prepared, float required) {
        if (prepared == null || !Float.isFinite(required) || required <= 0F) return;
        prepared.maximumRequiredProjection = Math.max(
                prepared.maximumRequiredProjection, required);
        if (required > MAXIMUM_ENVELOPE_PROJECTION + ENVELOPE_PROJECTION_EPSILON) {
            prepared.projectionOverflow = true;
        }
    }

    /**
     * Each vertex's amount grows by the full delta length, and the direction replaces any earlier
     * one.
     */
    private static void applySupportingTranslation(VertexOutput output, int direction,
                                                   float deltaX, float deltaY, float deltaZ,
                                                   float normalX, float normalY,
                                                   float normalZ, float amount) {
        output.translate(deltaX, deltaY, deltaZ);
        output.markProjected(direction, amount);
        output.normalX = normalX;
        output.normalY = normalY;
        output.normalZ = normalZ;
    }

    /**
     * Motion weight for a profile and point, matching deform's weight without needing a Prepared.
     * It is 0 for NONE or null; otherwise it is the height curve, scaled by the rear ramp for
     * rear-only shapes and by the side asymmetry for organic ones.
     */
    static float weight(OutfitCatalog.ClothProfile profile, float x, float y, float z) {
        Shape shape = shape(profile);
        if (shape == NONE) return 0F;
        float result = verticalWeight(shape, y);
        if (shape.rearOnly) result *= smoothstep(GUILD_REAR_START_Z, GUILD_REAR_FULL_Z, z);
        if (shape.organicSides) {
            result *= 1F + SHAMAN_ASYMMETRY * clamp(x / SHAMAN_HALF_WIDTH, -1F, 1F);
        }
        return result;
    }

    /**
     * Returns the z offset that clears swinging legs and stores its partial derivatives in the
     * Prepared. The offset is maximumLegClearance times a height ramp from legClearanceAnchorY to
     * hemY times the combined leg response at x. Example: GUILD_MASTER at y 20.8, x 1.9, z 2.0
     * with leftRear 1 gives vertical 1, left weight 1, right weight 0 and rear surface 1, so the
     * offset is 4.0.
     */
    private static float legClearance(Prepared prepared, float x, float y, float z) {
        // Gradients are cleared first so that every early return leaves a zero gradient for
        // deform.
        prepared.clearanceGradientX = 0F;
        prepared.clearanceGradientY = 0F;
        prepared.clearanceGradientZ = 0F;
        Shape shape = prepared.shape;
        if (shape.maximumLegClearance <= 0F) return 0F;
        float vertical = smoothstep(shape.legClearanceAnchorY, shape.hemY, y);
        if (vertical <= 0F) return 0F;
        float verticalDerivative = smoothstepDerivative(
                shape.legClearanceAnchorY, shape.hemY, y);
        // At x 0 each leg is 1.9 away, giving a lateral weight of about 0.529 for both.
        float leftWeight = legLateralWeight(x, LEFT_LEG_CENTER_X);
        float rightWeight = legLateralWeight(x, RIGHT_LEG_CENTER_X);
        float leftWeightDerivative = legLateralWeightDerivative(x, LEFT_LEG_CENTER_X);
        float rightWeightDerivative = legLateralWeightDerivative(x, RIGHT_LEG_CENTER_X);
        float rearSwingResponse = combinedResponse(leftWeight, prepared.leftRearClearance,
                rightWeight, prepared.rightRearClearance);
        float rearSwingResponseDerivative = combinedResponseDerivative(
                leftWeight, leftWeightDerivative, prepared.leftRearClearance,
                rightWeight, rightWeightDerivative, prepared.rightRearClearance);
        // Rear-only shapes push toward +z wherever the legs swing, whichever side of the body the
        // vertex is on.
        if (!shape.clearsFront) {
            // Rear-only clearance does not depend on z, so it has no z gradient.
            prepared.clearanceGradientX = shape.maximumLegClearance * vertical * rearSwingResponseDerivative;
            prepared.clearanceGradientY = shape.maximumLegClearance * verticalDerivative * rearSwingResponse;
            return shape.maximumLegClearance * vertical * rearSwingResponse;
        }

        float frontSwingResponse = combinedResponse(leftWeight, prepared.leftFrontClearance,
                rightWeight, prepared.rightFrontClearance);
        float frontSwingResponseDerivative = combinedResponseDerivative(
                leftWeight, leftWeightDerivative, prepared.leftFrontClearance,
                rightWeight, rightWeightDerivative, prepared.rightFrontClearance);
        float rearSurface = smoothstep(GUILD_CLEARANCE_SURFACE_START_Z,
                GUILD_CLEARANCE_SURFACE_FULL_Z, z);
        float rearSurfaceDerivative = smoothstepDerivative(GUILD_CLEARANCE_SURFACE_START_Z,
                GUILD_CLEARANCE_SURFACE_FULL_Z, z);
        float frontSurface = smoothstep(GUILD_CLEARANCE_SURFACE_START_Z,
                GUILD_CLEARANCE_SURFACE_FULL_Z, -z);
        float frontSurfaceDerivative = -smoothstepDerivative(GUILD_CLEARANCE_SURFACE_START_Z,
                GUILD_CLEARANCE_SURFACE_FULL_Z, -z);
        // Signed so that rear surfaces move toward +z and front surfaces toward -z; a vertex with
        // |z| of 0.25 or less gets neither.
        float directionalResponse = rearSwingResponse * rearSurface
                - frontSwingResponse * frontSurface;
        float directionalResponseDerivative = rearSwingResponseDerivative * rearSurface
                - frontSwingResponseDerivative * frontSurface;
        prepared.clearanceGradientX = shape.maximumLegClearance * vertical
                * directionalResponseDerivative;
        prepared.clearanceGradientY = shape.maximumLegClearance * verticalDerivative
                * directionalResponse;
        prepared.clearanceGradientZ = shape.maximumLegClearance * vertical
                * (rearSwingResponse * rearSurfaceDerivative
                - frontSwingResponse * frontSurfaceDerivative);
        return shape.maximumLegClearance * vertical * directionalResponse;
    }

    /**
     * 1 within 0.65 of the leg centre, 0 beyond 3.25, smooth between.
     */
    private static float legLateralWeight(float x, float legCenterX) {
        return 1F - smoothstep(LEG_CLEARANCE_INNER_RADIUS,
                LEG_CLEARANCE_OUTER_RADIUS, Math.abs(x - legCenterX));
    }

    /**
     * Derivative of legLateralWeight with respect to x. The chain rule through |x - centre| flips
     * the sign on the inner side, and the result is 0 exactly at the centre.
     */
    private static float legLateralWeightDerivative(float x, float legCenterX) {
        float signedDistance = x - legCenterX;
        float distance = Math.abs(signedDistance);
        float falloffSlope = -smoothstepDerivative(LEG_CLEARANCE_INNER_RADIUS,
                LEG_CLEARANCE_OUTER_RADIUS, distance);
        if (signedDistance < 0F) return -falloffSlope;
        if (signedDistance > 0F) return falloffSlope;
        return 0F;
    }

    /**
     * Combines the two legs like independent probabilities, a + b - ab, so the sum stays within
     * [0, 1] when both parts do. Example: 0.5 and 0.5 give 0.75.
     */
    private static float combinedResponse(float leftWeight, float leftResponse,
                                          float rightWeight, float rightResponse) {
        float leftContribution = leftWeight * leftResponse;
        float rightContribution = rightWeight * rightResponse;
        return leftContribution + rightContribution
                - leftContribution * rightContribution;
    }

    /**
     * Derivative in x of combinedResponse with the responses held constant: da(1 - b) + db(1 - a),
     * where a and b are the weighted contributions.
     */
    private static float combinedResponseDerivative(float leftWeight,
                                                    float leftWeightDerivative, float leftResponse,
                                                    float rightWeight, float rightWeightDerivative, float rightResponse) {
        float leftContribution = leftWeight * leftResponse;
        float rightContribution = rightWeight * rightResponse;
        return leftWeightDerivative * leftResponse * (1F - rightContribution)
                + rightWeightDerivative * rightResponse * (1F - leftContribution);
    }

    /**
     * Negative pitch clamps to 0, so each response reacts to swing in one direction only.
     */
    private static float legSwingResponse(float directionalPitchRadians) {
        return smoothstep(LEG_SWING_DEADZONE_RADIANS, LEG_SWING_FULL_RADIANS,
                Math.max(0F, directionalPitchRadians));
    }

    /**
     * Bends a normal for the displacement z' = z + f(x, y, z) with gradient (fx, fy, fz), using
     * the cofactor of its Jacobian: ((1 + fz)nx - fx·nz, (1 + fz)ny - fy·nz, nz). It then
     * normalises and writes position and normal together. Returns false without writing when the
     * result has a non-finite or near-zero length.
     */
    private static boolean setNormalizedNormal(float x, float y, float z,
                                               double normalX, double normalY, double normalZ,
                                               float gradientX, float gradientY, float gradientZ, VertexOutput output) {
        double divergence = 1D + gradientZ;
        double resultX = divergence * normalX - gradientX * normalZ;
        double resultY = divergence * normalY - gradientY * normalZ;
        double resultZ = normalZ;
        double lengthSquared = resultX * resultX + resultY * resultY + resultZ * resultZ;
        if (!Double.isFinite(lengthSquared)
                || lengthSquared <= MINIMUM_NORMAL_LENGTH_SQUARED) return false;
        double inverseLength = 1D / Math.sqrt(lengthSquared);
        output.set(x, y, z, (float) (resultX * inverseLength),
                (float) (resultY * inverseLength), (float) (resultZ * inverseLength));
        return true;
    }

    /**
     * Linear blend of one entry from start to end; a null start stands for the identity matrix,
     * whose entry is passed in.
     */
    private static float interpolateMatrix(float[] start, float[] end, int index, float t, float identity) {
        float first = start == null ? identity : start[index];
        float second = end[index];
        return first + (second - first) * t;
    }

    /**
     * Fills a row-major 3x3 matrix from the sine and cosine of each angle after conversion to
     * radians; indices 0 to 8 become m00 to m22 in deform. All-zero angles give the identity,
     * because every sine term is 0 and each diagonal entry reduces to a product of cosines equal
     * to 1.
     */
    private static void fillRotationMatrix(float pitchDegrees, float yawDegrees, float rollDegrees, float[] output) {
        double pitch = Math.toRadians(pitchDegrees);
        double yaw = Math.toRadians(yawDegrees);
        double roll = Math.toRadians(rollDegrees);
        double cx = Math.sin(pitch);
        double sx = Math.cos(pitch);
        double cy = Math.sin(yaw);
        double sy = Math.cos(yaw);
        double cz = Math.sin(roll);
        double sz = Math.cos(roll);

        output[0] = (float) (sy * sz);
        output[1] = (float) (-sy * cz * sx + cy * cx);
        output[2] = (float) (sy * cz * cx + cy * sx);
        output[3] = (float) cz;
        output[4] = (float) (sz * sx);
        output[5] = (float) (-sz * cx);
        output[6] = (float) (-cy * sz);
        output[7] = (float) (cy * cz * sx + sy * cx);
        output[8] = (float) (-cy * cz * cx + sy * sx);
    }

    /**
     * Height curve from anchorY to hemY: the smoothstep value s times a mix of 1 and s.
     */
    private static float verticalWeight(Shape shape, float y) {
        float normalized = smoothstep(shape.anchorY, shape.hemY, y);
        if (normalized <= 0F) return 0F;
        // Blend between the smoothstep value and its square, driven by the shape's exponent.
        float quadraticBlend = clamp(shape.exponent - 1F, 0F, 1F);
        // Exponent 1.80 gives a blend of 0.8, so s = 0.5 yields 0.5 × (0.2 + 0.4) = 0.3. Exponent
        // 1.20 gives 0.45, exponent 1 or less keeps s, and exponent 2 or more gives s squared.
        return normalized * ((1F - quadraticBlend) + quadraticBlend * normalized);
    }

    /**
     * Null maps to NONE; the switch expression has no default, so it must name every profile
     * constant.
     */
    private static Shape shape(OutfitCatalog.ClothProfile profile) {
        if (profile == null) return NONE;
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
     * Cubic 3t² - 2t³ on t clamped to [0, 1]; a non-finite value or an empty or inverted range
     * returns 0. Example: start 0.25, end 2.20 and value 1.225 give t 0.5 and a result of 0.5.
     */
    private static float smoothstep(float start, float end, float value) {
        if (!Float.isFinite(value) || end <= start) return 0F;
        float t = clamp((value - start) / (end - start), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * Slope of smoothstep in value units, 6t(1 - t)/(end - start), and 0 outside the open range;
     * at the midpoint in the example above it is 1.5/1.95 ≈ 0.77.
     */
    private static float smoothstepDerivative(float start, float end, float value) {
        if (!Float.isFinite(value) || end <= start || value <= start || value >= end) return 0F;
        float t = (value - start) / (end - start);
        return 6F * t * (1F - t) / (end - start);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Per-pose state reused across frames: prepare fills it and deform reads it. It also holds
     * per-vertex scratch (the clearance gradient and boundary) and the projection statistics the
     * caller reads afterwards.
     */
    static final class Prepared {
        /**
         * Row-major 3x3 matrices for the half-angle and full-angle rotations.
         */
        private final float[] middleMatrix = new float[9];
        private final float[] hemMatrix = new float[9];
        /**
         * Scratch boundary sample written by OutfitLegEnvelope.boundary for each projected vertex.
         */
        private final OutfitLegEnvelope.Boundary boundary =
                new OutfitLegEnvelope.Boundary();
        private Shape shape = NONE;
        private OutfitCatalog.ClothProfile profile = OutfitCatalog.ClothProfile.NONE;
        private OutfitLegEnvelope.Prepared legEnvelope;
        private float leftRearClearance;
        private float rightRearClearance;
        private float leftFrontClearance;
        private float rightFrontClearance;
        /**
         * Gradient of the last legClearance offset; it is valid only until the next vertex.
         */
        private float clearanceGradientX;
        private float clearanceGradientY;
        private float clearanceGradientZ;
        /**
         * Largest distance any vertex or triangle needed since prepare, including distance beyond
         * the cap.
         */
        private float maximumRequiredProjection;
        private boolean envelopeProjection;
        private boolean projectionOverflow;
        private boolean clothMotion;
        /**
         * Starts true so that an instance never passed to prepare leaves vertices unchanged.
         */
        private boolean rest = true;

        /**
         * Returns the instance to the rest state; the matrices and boundary keep stale contents,
         * which the rest flag keeps from being used.
         */
        void reset() {
            this.shape = NONE;
            this.profile = OutfitCatalog.ClothProfile.NONE;
            this.legEnvelope = null;
            this.leftRearClearance = 0F;
            this.rightRearClearance = 0F;
            this.leftFrontClearance = 0F;
            this.rightFrontClearance = 0F;
            this.clearanceGradientX = 0F;
            this.clearanceGradientY = 0F;
            this.clearanceGradientZ = 0F;
            this.maximumRequiredProjection = 0F;
            this.envelopeProjection = false;
            this.projectionOverflow = false;
            this.clothMotion = false;
            this.rest = true;
        }

        void setProfile(OutfitCatalog.ClothProfile profile) {
            this.profile = profile == null ? OutfitCatalog.ClothProfile.NONE : profile;
        }

        OutfitCatalog.ClothProfile profile() { return profile; }

        boolean isRest() { return rest; }

        float maximumRequiredProjection() { return maximumRequiredProjection; }

        boolean projectionOverflow() { return projectionOverflow; }

        OutfitLegEnvelope.Prepared legEnvelope() { return legEnvelope; }

        /**
         * False whenever envelope projection is off; otherwise the envelope decides for the given
         * x and y bounds.
         */
        boolean needsLegTessellation(float minimumX, float maximumX,
                               float minimumY, float maximumY) {
            return envelopeProjection && OutfitLegEnvelope.needsTessellation(
                    legEnvelope, minimumX, maximumX, minimumY, maximumY);
        }
    }

    /**
     * Mutable result for one vertex: position, normal, and a record of how far and in which z
     * direction it was projected.
     */
    static final class VertexOutput {
        private float x;
        private float y;
        private float z;
        private float normalX;
        private float normalY;
        private float normalZ;
        /**
         * Sum of projected distances; per-vertex projection caps against this at
         * MAXIMUM_ENVELOPE_PROJECTION.
         */
        private float projectionAmount;
        /**
         * Last projection side, 1 or -1, or 0 when the vertex has not been projected since the
         * last set.
         */
        private int projectionDirection;

        void reset() { set(0F, 0F, 0F, 0F, 0F, 0F); }

        /**
         * Also clears the projection record, so each deform starts unprojected.
         */
        void set(float x, float y, float z, float normalX, float normalY, float normalZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
            this.projectionAmount = 0F;
            this.projectionDirection = 0;
        }

        /**
         * Copies the projection record too, so a copy counts as projected exactly when the source
         * does.
         */
        void copyFrom(VertexOutput source) {
            this.x = source.x;
            this.y = source.y;
            this.z = source.z;
            this.normalX = source.normalX;
            this.normalY = source.normalY;
            this.normalZ = source.normalZ;
            this.projectionAmount = source.projectionAmount;
            this.projectionDirection = source.projectionDirection;
        }

        /**
         * Leaves the normal and projection record untouched.
         */
        void setPosition(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        void translate(float deltaX, float deltaY, float deltaZ) {
            this.x += deltaX;
            this.y += deltaY;
            this.z += deltaZ;
        }

        /**
         * Amounts accumulate, while the direction is replaced by the latest one.
         */
        private void markProjected(int direction, float requiredDistance) {
            this.projectionAmount += requiredDistance;
            this.projectionDirection = direction;
        }

        float x() { return x; }
        float y() { return y; }
        float z() { return z; }
        float normalX() { return normalX; }
        float normalY() { return normalY; }
        float normalZ() { return normalZ; }
        boolean wasProjected() { return projectionDirection != 0; }
        int projectionDirection() { return projectionDirection; }
    }

    /**
     * Immutable per-profile parameters. anchorY and hemY bound the motion height ramp, anchorZ is
     * the pivot depth, and legClearanceAnchorY to hemY bounds the clearance ramp.
     */
    private static final class Shape {
        private final float anchorY;
        private final float hemY;
        private final float anchorZ;
        /**
         * Values above 1 blend the height curve toward its square, and any value of 2 or more
         * gives the full square.
         */
        private final float exponent;
        private final boolean rearOnly;
        private final boolean organicSides;
        private final float legClearanceAnchorY;
        private final float maximumLegClearance;
        private final boolean clearsFront;

        private Shape(float anchorY, float hemY, float anchorZ, float exponent,
                      boolean rearOnly, boolean organicSides, float legClearanceAnchorY,
                      float maximumLegClearance, boolean clearsFront) {
            this.anchorY = anchorY;
            this.hemY = hemY;
            this.anchorZ = anchorZ;
            this.exponent = exponent;
            this.rearOnly = rearOnly;
            this.organicSides = organicSides;
            this.legClearanceAnchorY = legClearanceAnchorY;
            this.maximumLegClearance = maximumLegClearance;
            this.clearsFront = clearsFront;
        }
    }
}
