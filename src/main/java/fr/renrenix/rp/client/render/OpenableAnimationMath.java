/*
 * Computes the pivot, axis and angle that rotate a door or trapdoor from closed toward open, in
 * block-local coordinates from 0 to 1. Openness is clamped to the range 0 to 1 and scales a
 * 90-degree turn. smooth gives smoothstep easing for that openness. Cardinal supplies the facing
 * offset and a right-hand vector used for the pivots and the axis.
 */
package fr.renrenix.rp.client.render;

/** Pure transforms for initially closed openable blocks. */
public final class OpenableAnimationMath {
    private OpenableAnimationMath() {
    }

    public static Transform door(Cardinal facing, Hinge hinge, float openness) {
        float amount = clamp(openness);
        float right = hinge == Hinge.RIGHT ? 1.0f : -1.0f;
        // NORTH with a RIGHT hinge: the right vector is (1,0), so pivotX = 0.5 + 0.5 = 1.0 and
        // pivotZ = 0.5 + 0.5 = 1.0.
        double pivotX = 0.5 - facing.x * 0.5 + facing.rightX() * 0.5 * right;
        double pivotZ = 0.5 - facing.z * 0.5 + facing.rightZ() * 0.5 * right;
        // A right hinge turns by negative degrees and a left hinge by positive, about the vertical
        // axis.
        float angle = (hinge == Hinge.RIGHT ? -90.0f : 90.0f) * amount;
        return new Transform(pivotX, 0.0, pivotZ, Axis.Y, angle);
    }

    public static Transform trapdoor(Cardinal facing, boolean topHalf, float openness) {
        float amount = clamp(openness);
        double pivotX = 0.5 - facing.x * 0.5;
        double pivotY = topHalf ? 1.0 : 0.0;
        double pivotZ = 0.5 - facing.z * 0.5;
        float angle = (topHalf ? -90.0f : 90.0f) * amount;
        // The axis follows the right vector: NORTH gives (1,0), so X with the angle times 1; EAST
        // gives (0,1), so Z.
        if (facing.rightX() != 0) {
            angle *= facing.rightX();
            return new Transform(pivotX, pivotY, pivotZ, Axis.X, angle);
        }
        angle *= facing.rightZ();
        return new Transform(pivotX, pivotY, pivotZ, Axis.Z, angle);
    }

    public static float smooth(float value) {
        float clamped = clamp(value);
        // Computes 3t²−2t³: 0.5 gives 0.5 and 0.25 gives 0.15625, with flat ends at 0 and 1.
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public enum Cardinal {
        NORTH(0, -1),
        SOUTH(0, 1),
        WEST(-1, 0),
        EAST(1, 0);

        private final int x;
        private final int z;

        Cardinal(int x, int z) {
            this.x = x;
            this.z = z;
        }

        /**
         * Rotates (x,z) to (−z,x): NORTH (0,−1) gives (1,0), the EAST offset.
         */
        private int rightX() {
            return -z;
        }

        private int rightZ() {
            return x;
        }
    }

    public enum Hinge {
        LEFT,
        RIGHT
    }

    public enum Axis {
        X,
        Y,
        Z
    }

    public record Transform(double pivotX, double pivotY, double pivotZ, Axis axis, float angleDegrees) {
    }
}
