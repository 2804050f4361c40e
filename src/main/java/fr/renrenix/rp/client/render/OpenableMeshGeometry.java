/*
 * Rotates a point about a pivot on one axis by the transform's angle in degrees; OpenableMesh uses
 * it to carry closed-model corners to their open position.
 */
package fr.renrenix.rp.client.render;

final class OpenableMeshGeometry {
    private OpenableMeshGeometry() {
    }

    /** Rotates a point about the transform's pivot around its single axis. */
    static net.minecraft.class_243 rotate(net.minecraft.class_243 point,
            OpenableAnimationMath.Transform transform) {
        // Shifting by the pivot first makes the rotation happen around it rather than the origin.
        double x = point.field_1352 - transform.pivotX();
        double y = point.field_1351 - transform.pivotY();
        double z = point.field_1350 - transform.pivotZ();
        double angle = Math.toRadians(transform.angleDegrees());
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Right-handed rotation: on Y at 90 degrees an offset of (1, 0, 0) becomes (0, 0, -1).
        var rotated = switch (transform.axis()) {
            case X -> new net.minecraft.class_243(x, y * cos - z * sin, y * sin + z * cos);
            case Y -> new net.minecraft.class_243(x * cos + z * sin, y, -x * sin + z * cos);
            case Z -> new net.minecraft.class_243(x * cos - y * sin, x * sin + y * cos, z);
        };
        return rotated.method_1031(transform.pivotX(), transform.pivotY(), transform.pivotZ());
    }
}
