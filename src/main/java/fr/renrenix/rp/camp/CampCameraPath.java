/*
 * Validates and interpolates a three-shot camera path. Each shot is kept as an offset, and
 * anchored adds a world position to it. complete and validOffset keep each offset finite and
 * inside a sphere of radius MAX_OFFSET. anchored rechecks the absolute points against WORLD_LIMIT,
 * and sample blends between neighbouring points with smoothstep easing.
 */
package fr.renrenix.rp.camp;

import java.util.List;

/** Validation et interpolation des plans de caméra d’un camp. */
public final class CampCameraPath {
    public static final int POINT_COUNT = 3;
    public static final double MAX_OFFSET = 128.0;
    /**
     * This per-axis bound is applied to points only after anchoring.
     */
    public static final double WORLD_LIMIT = 30_000_000D;

    private CampCameraPath() {}

    public record Point(double x, double y, double z, float yaw, float pitch) {
        public Point offset(double dx, double dy, double dz) { return new Point(x + dx, y + dy, z + dz, yaw, pitch); }
    }

    public static boolean valid(Point point, double limit) {
        // NaN and infinities are rejected first. Each coordinate is then bounded by limit, yaw
        // must lie in [-180, 180], and pitch must lie in [-90, 90].
        return point != null
                && Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z())
                && Float.isFinite(point.yaw()) && Float.isFinite(point.pitch())
                && Math.abs(point.x()) <= limit && Math.abs(point.y()) <= limit && Math.abs(point.z()) <= limit
                && point.yaw() >= -180 && point.yaw() <= 180 && point.pitch() >= -90 && point.pitch() <= 90;
    }

    public static boolean complete(List<Point> points) {
        // This needs exactly POINT_COUNT points, each passing validOffset; a null list counts as
        // incomplete.
        return points != null && points.size() == POINT_COUNT && points.stream().allMatch(CampCameraPath::validOffset);
    }

    public static boolean validOffset(Point point) {
        return valid(point, MAX_OFFSET)
                && point.x() * point.x() + point.y() * point.y() + point.z() * point.z() <= MAX_OFFSET * MAX_OFFSET;
    }

    public static List<Point> anchored(List<Point> offsets, double x, double y, double z) {
        // An incomplete path returns an empty list rather than null. The shifted points are
        // checked again, so an anchor near the world edge also empties the result.
        if (!complete(offsets)) return List.of();
        List<Point> points = offsets.stream().map(point -> point.offset(x, y, z)).toList();
        return points.stream().allMatch(point -> valid(point, WORLD_LIMIT)) ? points : List.of();
    }

    /** Ramène un angle dans l’intervalle [-180, 180[. */
    public static float wrappedYaw(float yaw) {
        // Java's % keeps the sign of yaw. For example, 540 gives 180, which becomes -180, and -190
        // stays -190 before becoming 170.
        float result = yaw % 360F;
        return result >= 180F ? result - 360F : result < -180F ? result + 360F : result;
    }

    public static Point sample(List<Point> points, double progress) {
        // A wrong-sized or null list, or a non-finite progress value, returns null.
        if (points == null || points.size() != POINT_COUNT || !Double.isFinite(progress)) return null;
        // Progress is clamped to [0, 1] and spread over two segments. The index is capped at 1 so
        // that progress 1 lands at the end of the second segment; for example, 0.75 gives scaled
        // 1.5, index 1 and local 0.5.
        double scaled = Math.max(0, Math.min(1, progress)) * (POINT_COUNT - 1);
        int index = Math.min(POINT_COUNT - 2, (int) Math.floor(scaled));
        double local = scaled - index;
        // Smoothstep, 3t²−2t³, keeps the endpoints fixed and slows motion near each shot. A local
        // value of 0.5 stays 0.5, while 0.25 becomes 0.15625.
        local = local * local * (3 - 2 * local);
        Point a = points.get(index), b = points.get(index + 1);
        // Yaw moves by the wrapped difference, so going from 170 to -170 turns 20 degrees through
        // 180 instead of 340 the other way. Pitch is interpolated directly.
        return new Point(
                a.x() + (b.x() - a.x()) * local,
                a.y() + (b.y() - a.y()) * local,
                a.z() + (b.z() - a.z()) * local,
                wrappedYaw(a.yaw() + wrappedYaw(b.yaw() - a.yaw()) * (float) local),
                a.pitch() + (b.pitch() - a.pitch()) * (float) local);
    }
}
