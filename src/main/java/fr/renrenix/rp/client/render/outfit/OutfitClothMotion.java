/*
 * Turns a player's interpolated movement into a small pitch, yaw and roll in degrees for outfit
 * cloth, tuned per cloth profile. The player overload interpolates position, the previousCape
 * position, body yaw, stride and walk animation by the tick fraction, then hands the lag
 * (previousCape minus current) to the numeric overload. That overload projects the lag onto
 * body-relative axes, scales it into signals, mixes them with profile weights, clamps each angle
 * and writes into the caller's reusable Pose. The Pose is reset instead for a null or NONE
 * profile, any non-finite input, or near-stillness, and both set and reset zero the leg pitches,
 * so setLegPitches must run after sampling.
 */
package fr.renrenix.rp.client.render.outfit;

import fr.renrenix.rp.items.outfit.OutfitCatalog;

import net.minecraft.class_742;

/**
 * Converts player motion into a small, bounded pose for outfit cloth,
 * written into a caller-supplied pose object.
 */
final class OutfitClothMotion {
    /**
     * Tested against the squared horizontal distance, so this acts as a radius of 0.0015 blocks.
     */
    private static final float DEADZONE_HORIZONTAL_BLOCKS = 0.0015f;
    private static final float DEADZONE_VERTICAL_BLOCKS = 0.0015f;
    private static final float DEADZONE_STRIDE = 0.01f;
    private static final float SIGNAL_EPSILON = 1.0e-4f;
    /**
     * Signal bounds are applied before the profile weights; the forward range is lopsided,
     * reaching 150 along the forward axis but only -20 against it.
     */
    private static final float MINIMUM_FORWARD_SIGNAL = -20.0f;
    private static final float MAXIMUM_FORWARD_SIGNAL = 150.0f;
    private static final float MAXIMUM_LATERAL_SIGNAL = 20.0f;
    private static final float MINIMUM_VERTICAL_SIGNAL = -6.0f;
    private static final float MAXIMUM_VERTICAL_SIGNAL = 32.0f;
    private static final float MAXIMUM_STRIDE = 1.0f;

    /**
     * Argument order is forwardScale, verticalScale, strideScale, lateralScale, minimumPitch,
     * maximumPitch, maximumRoll, maximumYaw; this all-zero instance is also compared by identity
     * in sample.
     */
    private static final Parameters NONE =
            new Parameters(0.00f, 0.00f, 0.00f, 0.00f, 0.0f, 0.0f, 0.0f, 0.0f);
    private static final Parameters PALADIN =
            new Parameters(0.55f, 0.40f, 0.08f, 0.10f, -1.5f, 11.0f, 2.0f, 0.8f);
    private static final Parameters GUILD_MASTER =
            new Parameters(1.00f, 0.45f, 0.10f, 0.15f, -2.0f, 12.0f, 3.0f, 1.2f);
    private static final Parameters MAGE =
            new Parameters(0.88f, 0.72f, 0.16f, 0.25f, -2.5f, 18.0f, 5.0f, 2.0f);
    private static final Parameters SHAMAN =
            new Parameters(0.76f, 0.60f, 0.13f, 0.20f, -2.25f, 15.0f, 4.0f, 1.6f);
    private static final Parameters CLANDESTINE =
            new Parameters(0.72f, 0.56f, 0.12f, 0.18f, -2.25f, 14.0f, 4.0f, 1.5f);

    private OutfitClothMotion() {
    }

    static void sample(
            OutfitCatalog.ClothProfile profile,
            class_742 player,
            float tickDelta,
            Pose output) {
        // Checked before the early return, so even a rest result needs a Pose to write into.
        if (output == null) {
            throw new NullPointerException("output");
        }
        if (player == null
                || profile == null
                || profile == OutfitCatalog.ClothProfile.NONE) {
            output.reset();
            return;
        }

        // A NaN or infinite tick fraction falls back to 0, giving the first (delta 0) value of
        // every pair below.
        float interpolationFactor = finiteClamp(tickDelta, 0.0f, 1.0f, 0.0f);
        double currentX = lerp(interpolationFactor, player.field_6014, player.method_23317());
        double currentY = lerp(interpolationFactor, player.field_6036, player.method_23318());
        double currentZ = lerp(interpolationFactor, player.field_5969, player.method_23321());
        double previousCapeX =
                lerp(interpolationFactor, player.field_7524, player.field_7500);
        double previousCapeY =
                lerp(interpolationFactor, player.field_7502, player.field_7521);
        double previousCapeZ =
                lerp(interpolationFactor, player.field_7522, player.field_7499);
        // The shortest arc is taken, so 170 to -170 at delta 0.5 passes through 180 rather than
        // through 0.
        float bodyYawDegrees =
                lerpAngleDegrees(
                        interpolationFactor,
                        player.field_6220,
                        player.field_6283);
        float strideDistance =
                lerp(interpolationFactor, player.field_7505, player.field_7483);
        float walkAnimationPosition =
                lerp(interpolationFactor, player.field_6039, player.field_5973);

        sample(
                profile,
                previousCapeX - currentX,
                previousCapeY - currentY,
                previousCapeZ - currentZ,
                bodyYawDegrees,
                strideDistance,
                walkAnimationPosition,
                output);
    }

    static void sample(
            OutfitCatalog.ClothProfile profile,
            double horizontalLagX,
            double verticalLag,
            double horizontalLagZ,
            float bodyYawDegrees,
            float strideDistance,
            float walkAnimationPosition,
            Pose output) {
        if (output == null) {
            throw new NullPointerException("output");
        }
        Parameters parameters = parameters(profile);
        // Identity works because parameters maps both a null profile and NONE to the single NONE
        // instance.
        if (parameters == NONE
                || !Double.isFinite(horizontalLagX)
                || !Double.isFinite(verticalLag)
                || !Double.isFinite(horizontalLagZ)
                || !Float.isFinite(bodyYawDegrees)
                || !Float.isFinite(strideDistance)
                || !Float.isFinite(walkAnimationPosition)) {
            output.reset();
            return;
        }

        // Squared form avoids a square root; the deadzone it meets is 0.0015 squared, 2.25e-6.
        float horizontalDistanceSquared =
                (float) (horizontalLagX * horizontalLagX + horizontalLagZ * horizontalLagZ);
        float strideNormalized = clamp(strideDistance, 0.0f, MAXIMUM_STRIDE);
        // Rest requires all three quantities inside their deadzones; a negative stride clamps to 0
        // and counts as still.
        if (horizontalDistanceSquared <= DEADZONE_HORIZONTAL_BLOCKS * DEADZONE_HORIZONTAL_BLOCKS
                && Math.abs(verticalLag) <= DEADZONE_VERTICAL_BLOCKS
                && strideNormalized <= DEADZONE_STRIDE) {
            output.reset();
            return;
        }

        // Wrapping first keeps the angle within [-180, 180) even after lerpAngleDegrees, whose
        // result can lie outside it.
        double yawRadians = Math.toRadians(wrapDegrees(bodyYawDegrees));
        double forwardAxisX = Math.sin(yawRadians);
        double forwardAxisZ = -Math.cos(yawRadians);
        // Worked case: yaw 0 gives axis (0, -1); a Z lag of -0.3 projects to 0.3, scaled to 30
        // hundredths of a block.
        float forwardSignal = clamp(
                (float) ((horizontalLagX * forwardAxisX + horizontalLagZ * forwardAxisZ) * 100.0),
                MINIMUM_FORWARD_SIGNAL,
                MAXIMUM_FORWARD_SIGNAL);
        // Uses the perpendicular (forwardAxisZ, -forwardAxisX); at yaw 0 an X lag of 0.1 gives
        // -10.
        float lateralSignal = clamp(
                (float) ((horizontalLagX * forwardAxisZ - horizontalLagZ * forwardAxisX) * 100.0),
                -MAXIMUM_LATERAL_SIGNAL,
                MAXIMUM_LATERAL_SIGNAL);
        // Vertical lag is counted in tenths of a block, so 0.5 blocks becomes 5.
        float verticalSignal = clamp(
                (float) (verticalLag * 10.0),
                MINIMUM_VERTICAL_SIGNAL,
                MAXIMUM_VERTICAL_SIGNAL);
        // Oscillates with walk position, its amplitude borrowing the vertical bound 32 scaled by
        // stride, so a full stride of 1 swings between -32 and 32.
        float signedStridePhaseSignal =
                (float) Math.sin(walkAnimationPosition * 6.0)
                        * MAXIMUM_VERTICAL_SIGNAL
                        * strideNormalized;

        // MAGE with forward 30 and no vertical or stride signal gives 30 × 0.88 = 26.4, clamped
        // below to its 18 degree maximum.
        float pitch = forwardSignal * parameters.forwardScale
                + verticalSignal * parameters.verticalScale
                + signedStridePhaseSignal * parameters.strideScale;
        // MAGE with lateral -10 gives roll -2.5 and, through twistScale 0.1, yaw -1.0, both inside
        // its 5 and 2 degree limits.
        float roll = lateralSignal * parameters.lateralScale;
        float yaw = lateralSignal * parameters.twistScale;

        pitch = clamp(pitch, parameters.minimumPitch, parameters.maximumPitch);
        roll = clamp(roll, -parameters.maximumRoll, parameters.maximumRoll);
        yaw = clamp(yaw, -parameters.maximumYaw, parameters.maximumYaw);
        // Values under 1e-4 become exact 0.0, so tiny residues do not make hasClothMotion report
        // movement.
        output.set(canonicalZero(pitch), canonicalZero(yaw), canonicalZero(roll));
    }

    /**
     * These accessors return the same limits sample clamps with; a null or NONE profile gives 0.
     */
    static float minimumPitchDegrees(OutfitCatalog.ClothProfile profile) {
        return parameters(profile).minimumPitch;
    }

    static float maximumPitchDegrees(OutfitCatalog.ClothProfile profile) {
        return parameters(profile).maximumPitch;
    }

    static float maximumRollDegrees(OutfitCatalog.ClothProfile profile) {
        return parameters(profile).maximumRoll;
    }

    static float maximumYawDegrees(OutfitCatalog.ClothProfile profile) {
        return parameters(profile).maximumYaw;
    }

    private static Parameters parameters(OutfitCatalog.ClothProfile profile) {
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

    private static float finiteClamp(
            float value,
            float minimum,
            float maximum,
            float fallback) {
        return Float.isFinite(value) ? clamp(value, minimum, maximum) : fallback;
    }

    private static float canonicalZero(float value) {
        return Math.abs(value) < SIGNAL_EPSILON ? 0.0f : value;
    }

    /**
     * Expects minimum not above maximum; a NaN value passes through unchanged, which is why inputs
     * are checked for finiteness first.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    private static double lerp(float delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static float lerpAngleDegrees(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /**
     * The remainder keeps the dividend's sign, so it lies in (-360, 360) before folding: 190
     * becomes -170, -190 becomes 170, and 180 becomes -180.
     */
    private static float wrapDegrees(float degrees) {
        float result = degrees % 360.0f;
        if (result >= 180.0f) {
            result -= 360.0f;
        }
        if (result < -180.0f) {
            result += 360.0f;
        }
        return result;
    }

    /**
     * Per-profile weights and angle limits in degrees; twistScale is derived rather than passed
     * in.
     */
    private static final class Parameters {
        private final float forwardScale;
        private final float verticalScale;
        private final float strideScale;
        private final float lateralScale;
        private final float minimumPitch;
        private final float maximumPitch;
        private final float maximumRoll;
        private final float maximumYaw;
        private final float twistScale;

        private Parameters(
                float forwardScale,
                float verticalScale,
                float strideScale,
                float lateralScale,
                float minimumPitch,
                float maximumPitch,
                float maximumRoll,
                float maximumYaw) {
            this.forwardScale = forwardScale;
            this.verticalScale = verticalScale;
            this.strideScale = strideScale;
            this.lateralScale = lateralScale;
            this.minimumPitch = minimumPitch;
            this.maximumPitch = maximumPitch;
            this.maximumRoll = maximumRoll;
            this.maximumYaw = maximumYaw;
            // Yaw twist is always 0.4 of the roll weight, e.g. 0.25 gives 0.1 for MAGE.
            this.twistScale = lateralScale * 0.4f;
        }
    }

    /**
     * Mutable holder filled by sample and reused by the caller; cloth angles are in degrees, leg
     * pitches in radians.
     */
    static final class Pose {
        private float pitchDegrees;
        private float yawDegrees;
        private float rollDegrees;
        private float leftLegPitchRadians;
        private float rightLegPitchRadians;

        void reset() {
            pitchDegrees = 0.0f;
            yawDegrees = 0.0f;
            rollDegrees = 0.0f;
            leftLegPitchRadians = 0.0f;
            rightLegPitchRadians = 0.0f;
        }

        /**
         * Clears leg pitches too, so any leg values must be applied after this call.
         */
        void set(float pitchDegrees, float yawDegrees, float rollDegrees) {
            this.pitchDegrees = pitchDegrees;
            this.yawDegrees = yawDegrees;
            this.rollDegrees = rollDegrees;
            this.leftLegPitchRadians = 0.0f;
            this.rightLegPitchRadians = 0.0f;
        }

        void setLegPitches(float leftLegPitchRadians, float rightLegPitchRadians) {
            // A non-finite leg pitch is stored as 0, keeping hasLegMotion false for it.
            this.leftLegPitchRadians =
                    Float.isFinite(leftLegPitchRadians) ? leftLegPitchRadians : 0.0f;
            this.rightLegPitchRadians =
                    Float.isFinite(rightLegPitchRadians) ? rightLegPitchRadians : 0.0f;
        }

        float pitchDegrees() {
            return pitchDegrees;
        }

        float yawDegrees() {
            return yawDegrees;
        }

        float rollDegrees() {
            return rollDegrees;
        }

        float leftLegPitchRadians() {
            return leftLegPitchRadians;
        }

        float rightLegPitchRadians() {
            return rightLegPitchRadians;
        }

        boolean hasClothMotion() {
            return pitchDegrees != 0.0f
                    || yawDegrees != 0.0f
                    || rollDegrees != 0.0f;
        }

        boolean hasLegMotion() {
            return leftLegPitchRadians != 0.0f
                    || rightLegPitchRadians != 0.0f;
        }

        /**
         * True only when all five angles are exactly zero.
         */
        boolean isRest() {
            return !hasClothMotion() && !hasLegMotion();
        }
    }
}
