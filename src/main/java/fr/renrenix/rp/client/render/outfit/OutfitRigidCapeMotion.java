/*
 * Turns a sampled cloth pose into a rigid cape transform chosen per ClothProfile. compose picks a
 * constant Parameters set and takes the larger absolute leg pitch as the leg swing. It adds
 * swing-driven pitch clearance and lift, scales the sampled angles, clamps them and writes the
 * result into a caller-owned mutable Pose. Non-finite sampled values count as zero, and a NONE or
 * null profile or a null sample resets the output to rest.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

/**
 * Rigid cape pose derived from the sampled cloth motion.
 *
 * <p>Each cloth profile scales and clamps the sampled pitch, yaw and roll, and
 * adds lift and pitch clearance proportional to the larger leg swing.</p>
 */
final class OutfitRigidCapeMotion {
    /**
     * Caps legSwing, so leg-driven lift and pitch clearance stop growing past 1.2 radians: PALADIN
     * lift tops out at 0.34 + 1.2 * 0.9 = 1.42 pixels.
     */
    private static final float MAXIMUM_LEG_SWING_RADIANS = 1.2f;

    /**
     * Equal to Pose's rest values (depth scale 1, everything else 0); compose tests it by
     * reference and resets instead of computing.
     */
    private static final Parameters NONE = new Parameters(
        0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f
    );
    /**
     * Arguments follow the Parameters component order. With legs at 0.5 and -0.9 radians and
     * sampled pitch 0, legSwing is 0.9, pitch is 4.75 + 0.9 * 3.4 = 7.81, inside [3, 14], and lift
     * is 0.34 + 0.9 * 0.9 = 1.15 pixels.
     */
    private static final Parameters PALADIN = new Parameters(
        0.34f, 1.02f, 1.07f, 4.75f, 0.56f, 3.4f, 0.68f, 0.4f, 3f, 14f,
        0.85f, 1f, 0.9f
    );
    private static final Parameters GUILD_MASTER = new Parameters(
        0.22f, 0.34f, 1.1f, 1.55f, 0.2f, 1.1f, 0.5f, 0.24f, 0.9f, 4f,
        0.75f, 0.85f, 0.55f
    );
    private static final Parameters MAGE = new Parameters(
        0.24f, 0.36f, 1.1f, 1.65f, 0.18f, 1.2f, 0.44f, 0.22f, 0.9f, 4f,
        0.8f, 0.9f, 0.6f
    );
    private static final Parameters SHAMAN = new Parameters(
        0.32f, 0.92f, 1.08f, 4.25f, 0.46f, 3f, 0.55f, 0.32f, 2.75f, 13f,
        0.95f, 1.1f, 0.85f
    );
    private static final Parameters CLANDESTINE = new Parameters(
        0.68f, 0.36f, 1.09f, 1.8f, 0.3f, 1.55f, 0.56f, 0.3f, 0.9f, 4f,
        0.8f, 0.9f, 1.85f
    );

    private OutfitRigidCapeMotion() {
    }

    static void compose(
        OutfitCatalog.ClothProfile profile, OutfitClothMotion.Pose sampled, Pose output
    ) {
        // Checked before the profile lookup, so a null output fails even for NONE.
        if (output == null) throw new NullPointerException("output");
        Parameters parameters = parameters(profile);
        if (parameters == NONE || sampled == null) {
            output.reset();
            return;
        }

        float leftLeg = finiteOrZero(sampled.leftLegPitchRadians());
        float rightLeg = finiteOrZero(sampled.rightLegPitchRadians());
        // Absolute values treat forward and backward swing alike, and the larger of the two legs
        // is used.
        float legSwing = clamp(
            Math.max(Math.abs(leftLeg), Math.abs(rightLeg)),
            0f,
            MAXIMUM_LEG_SWING_RADIANS
        );

        float pitch = parameters.restPitchDegrees
            + finiteOrZero(sampled.pitchDegrees()) * parameters.pitchScale
            + legSwing * parameters.legClearanceDegreesPerRadian;
        float yaw = finiteOrZero(sampled.yawDegrees()) * parameters.yawScale;
        float roll = finiteOrZero(sampled.rollDegrees()) * parameters.rollScale;
        float lift = parameters.liftPixels
            + legSwing * parameters.legLiftPixelsPerRadian;

        // Lift is not clamped, and rear clearance and depth scale pass straight from the profile;
        // yaw and roll use symmetric limits, pitch its own range.
        output.set(
            lift,
            parameters.rearClearancePixels,
            parameters.depthClearanceScale,
            clamp(pitch, parameters.minimumPitchDegrees, parameters.maximumPitchDegrees),
            clamp(yaw, -parameters.maximumYawDegrees, parameters.maximumYawDegrees),
            clamp(roll, -parameters.maximumRollDegrees, parameters.maximumRollDegrees)
        );
    }

    private static Parameters parameters(OutfitCatalog.ClothProfile profile) {
        // A null profile maps to NONE, so compose treats it exactly like NONE.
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

    private static float finiteOrZero(float value) {
        return Float.isFinite(value) ? value : 0f;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A mutable result the caller reuses; set is private, so only compose and reset write it. A
     * new Pose starts at rest because depthClearanceScale defaults to 1.
     */
    static final class Pose {
        private float liftPixels;
        private float rearClearancePixels;
        private float depthClearanceScale = 1f;
        private float pitchDegrees;
        private float yawDegrees;
        private float rollDegrees;

        void reset() {
            set(0f, 0f, 1f, 0f, 0f, 0f);
        }

        private void set(
            float liftPixels,
            float rearClearancePixels,
            float depthClearanceScale,
            float pitchDegrees,
            float yawDegrees,
            float rollDegrees
        ) {
            this.liftPixels = liftPixels;
            this.rearClearancePixels = rearClearancePixels;
            this.depthClearanceScale = depthClearanceScale;
            this.pitchDegrees = pitchDegrees;
            this.yawDegrees = yawDegrees;
            this.rollDegrees = rollDegrees;
        }

        float liftPixels() { return liftPixels; }
        float rearClearancePixels() { return rearClearancePixels; }
        float depthClearanceScale() { return depthClearanceScale; }
        float pitchDegrees() { return pitchDegrees; }
        float yawDegrees() { return yawDegrees; }
        float rollDegrees() { return rollDegrees; }
        /**
         * Exact comparison with the reset values; every non-NONE profile has nonzero lift and rear
         * clearance, so any pose it composes is never at rest.
         */
        boolean isRest() {
            return liftPixels == 0f && rearClearancePixels == 0f
                && depthClearanceScale == 1f && pitchDegrees == 0f
                && yawDegrees == 0f && rollDegrees == 0f;
        }
    }

    /**
     * Base lift, rear clearance and depth scale are applied as they are, the three angles are
     * scaled and then clamped, and the two per-radian terms multiply legSwing.
     */
    private record Parameters(
        float liftPixels,
        float rearClearancePixels,
        float depthClearanceScale,
        float restPitchDegrees,
        float pitchScale,
        float legClearanceDegreesPerRadian,
        float yawScale,
        float rollScale,
        float minimumPitchDegrees,
        float maximumPitchDegrees,
        float maximumYawDegrees,
        float maximumRollDegrees,
        float legLiftPixelsPerRadian
    ) {}
}
