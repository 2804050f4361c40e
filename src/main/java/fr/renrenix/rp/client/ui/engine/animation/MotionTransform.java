/*
 * Holds a mutable 2D transform: translation in pixels, per-axis scale factors and rotation in
 * degrees. The parser resets it with identity() and then adds functions into it. set() copies
 * another transform, sameValues() compares all five fields exactly, and interpolate() writes a
 * clamped linear blend of two transforms into a third.
 */
package fr.renrenix.rp.client.ui.engine.animation;

/**
 * Изменяемое 2D-значение transform; поля заполняются парсером.
 */
final class MotionTransform {
    double translateX;
    double translateY;
    double scaleX = 1D;
    double scaleY = 1D;
    double rotation;

    void identity() {
        translateX = 0D;
        translateY = 0D;
        scaleX = 1D;
        scaleY = 1D;
        rotation = 0D;
    }

    void set(MotionTransform source) {
        translateX = source.translateX;
        translateY = source.translateY;
        scaleX = source.scaleX;
        scaleY = source.scaleY;
        rotation = source.rotation;
    }

    /**
     * Double.compare treats NaN as equal to NaN but 0.0 as different from -0.0, so this is exact
     * equality field by field.
     */
    boolean sameValues(MotionTransform other) {
        return Double.compare(translateX, other.translateX) == 0
                && Double.compare(translateY, other.translateY) == 0
                && Double.compare(scaleX, other.scaleX) == 0
                && Double.compare(scaleY, other.scaleY) == 0
                && Double.compare(rotation, other.rotation) == 0;
    }

    /**
     * output may be the same object as start or end, because each component is read before it is
     * written.
     */
    static void interpolate(
            MotionTransform start,
            MotionTransform end,
            double progress,
            MotionTransform output) {
        output.translateX = lerp(start.translateX, end.translateX, progress);
        output.translateY = lerp(start.translateY, end.translateY, progress);
        output.scaleX = lerp(start.scaleX, end.scaleX, progress);
        output.scaleY = lerp(start.scaleY, end.scaleY, progress);
        output.rotation = lerp(start.rotation, end.rotation, progress);
    }

    private static double lerp(double start, double end, double progress) {
        // Progress is clamped to [0, 1], so values outside that range never overshoot either
        // endpoint.
        return start + (end - start) * Math.max(0D, Math.min(1D, progress));
    }
}
