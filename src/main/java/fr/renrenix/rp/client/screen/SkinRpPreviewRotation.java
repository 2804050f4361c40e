package fr.renrenix.rp.client.screen;

import org.joml.Quaternionf;

/** Rotations used by the skin previews. */
final class SkinRpPreviewRotation {
    private SkinRpPreviewRotation() {
    }

    static Quaternionf yaw(float yawDegrees) {
        return new Quaternionf().rotateY((float) Math.toRadians(yawDegrees));
    }

    /**
     * Quaternion products act right to left, so pitch applies in the model frame before yaw and
     * the flip. Reordering the calls changes the pose.
     */
    static Quaternionf pose(float yawDegrees, float pitchDegrees) {
        // Flip the model upright, then apply yaw and pitch.
        return new Quaternionf()
            .rotateZ((float) Math.PI)
            .mul(yaw(yawDegrees))
            .rotateX((float) Math.toRadians(pitchDegrees));
    }

    static Quaternionf camera(float pitchDegrees) {
        return new Quaternionf().rotateX((float) Math.toRadians(pitchDegrees));
    }
}
