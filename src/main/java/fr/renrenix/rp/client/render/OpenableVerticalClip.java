/*
 * Shifts a packed four-vertex quad up or down by dy and clips it to the horizontal slab between
 * minY and maxY, returning zero or more packed quads. clip checks and unpacks the vertices, then
 * plane cuts the polygon against the lower plane and then the upper one. Repeated points are
 * removed, degenerate results are dropped, and any polygon that is not four points is fan-split
 * into triangles, each stored as a quad with its last vertex repeated. Vertex ints at offsets 0 to
 * 2 are read as float bits of the position, and offsets 4 and 5 are interpolated with it where an
 * edge is cut.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class OpenableVerticalClip {
    private static final double EPS = 1.0E-6D;

    private OpenableVerticalClip() {
    }

    /**
     * Input holds four vertices of equal stride, at least six ints each because offsets 4 and 5
     * are read; every output array has the input's length. Malformed input throws instead of
     * returning an empty list.
     */
    static List<int[]> clip(int[] vertices, double dy, double minY, double maxY) {
        if (vertices == null || vertices.length % 4 != 0 || vertices.length / 4 < 6
                || !Double.isFinite(dy) || !Double.isFinite(minY)
                || !Double.isFinite(maxY) || minY >= maxY) {
            throw new IllegalArgumentException("Invalid sliding quad");
        }
        int integers = vertices.length / 4;
        List<int[]> polygon = new ArrayList<>();
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (int v = 0; v < 4; v++) {
            // Each vertex is copied, so the Y shift and the clipping never write into the caller's
            // array.
            int[] vertex = Arrays.copyOfRange(vertices, v * integers, (v + 1) * integers);
            for (int a = 0; a < 3; a++) {
                if (!Float.isFinite(Float.intBitsToFloat(vertex[a]))) {
                    throw new IllegalArgumentException("Non-finite sliding vertex");
                }
            }
            double y = Float.intBitsToFloat(vertex[1]) + dy;
            // The check runs after narrowing to float, since a finite double sum can still
            // overflow the float it is stored back as.
            if (!Float.isFinite((float) y)) {
                throw new IllegalArgumentException("Unbounded sliding vertex");
            }
            vertex[1] = Float.floatToRawIntBits((float) y);
            low = Math.min(low, y);
            high = Math.max(high, y);
            polygon.add(vertex);
        }
        // Only a quad lying wholly beyond a plane by more than EPS is rejected, so one that just
        // touches a plane goes on to clipping.
        if (high < minY - EPS || low > maxY + EPS) {
            return List.of();
        }
        double ny = normalY(polygon);
        // A flat quad lying on the top plane with a downward normal, or on the bottom plane with
        // an upward one, yields nothing; the normal's sign comes from the winding of the first
        // three vertices.
        if (high - low < EPS && (Math.abs(low - maxY) < EPS && ny < 0D
                || Math.abs(low - minY) < EPS && ny > 0D)) {
            return List.of();
        }
        // After both passes only the part with minY <= y <= maxY remains; if the first pass
        // returns an empty list, the second keeps it empty.
        polygon = plane(polygon, minY, true);
        polygon = plane(polygon, maxY, false);
        // Walking backwards keeps removals from skipping indices, and the last point is compared
        // with point 0 to close the loop; at least one point is always kept.
        for (int v = polygon.size() - 1; v >= 0 && polygon.size() > 1; v--) {
            if (samePoint(polygon.get(v), polygon.get((v + 1) % polygon.size()))) {
                polygon.remove(v);
            }
        }
        // areaSquared looks only at the first three points; below 1e-14 means their cross product
        // is shorter than 1e-7.
        if (polygon.size() < 3 || areaSquared(polygon) < 1.0E-14D) {
            return List.of();
        }
        ArrayList<int[]> result = new ArrayList<>();
        if (polygon.size() == 4) {
            result.add(pack(polygon, integers));
        } else {
            // Fans out from point 0: five points give the triangles (0,1,2), (0,2,3) and (0,3,4),
            // each packed as four vertices.
            for (int v = 1; v < polygon.size() - 1; v++) {
                result.add(pack(List.of(polygon.get(0), polygon.get(v), polygon.get(v + 1), polygon.get(v + 1)), integers));
            }
        }
        return result;
    }

    /**
     * Clips a closed polygon against one horizontal plane, keeping y >= plane when min is true and
     * y <= plane otherwise. Each edge runs from prev to curr, starting with the closing edge from
     * the last point. It emits the crossing point when the ends fall on different sides, then curr
     * if curr is kept. Example: prev y 0, curr y 2 and plane 0.5 give t = 0.25, so offsets 0, 2, 4
     * and 5 move a quarter of the way toward curr.
     */
    private static ArrayList<int[]> plane(List<int[]> input, double y, boolean min) {
        ArrayList<int[]> result = new ArrayList<>();
        if (input.isEmpty()) {
            return result;
        }
        int[] prev = input.get(input.size() - 1);
        boolean prevIn = inside(prev, y, min);
        for (int[] curr : input) {
            boolean currIn = inside(curr, y, min);
            if (currIn != prevIn) {
                double py = Float.intBitsToFloat(prev[1]);
                double cy = Float.intBitsToFloat(curr[1]);
                double t = (y - py) / (cy - py);
                // Cloning prev makes the offsets that are not interpolated (3, and any past 5)
                // come from the earlier endpoint. The divisor for t is nonzero because the two
                // ends were classified on different sides.
                int[] hit = prev.clone();
                for (int f : new int[]{0, 1, 2, 4, 5}) {
                    double value = Float.intBitsToFloat(prev[f]) + (Float.intBitsToFloat(curr[f]) - Float.intBitsToFloat(prev[f])) * t;
                    hit[f] = Float.floatToRawIntBits((float) value);
                }
                // Y is set to the plane value itself, not the interpolated one, so rounding cannot
                // move the new point off the plane.
                hit[1] = Float.floatToRawIntBits((float) y);
                result.add(hit);
            }
            if (currIn) {
                result.add(curr);
            }
            prev = curr;
            prevIn = currIn;
        }
        return result;
    }

    /**
     * A point exactly on the plane counts as inside for both directions.
     */
    private static boolean inside(int[] vertex, double y, boolean min) {
        double value = Float.intBitsToFloat(vertex[1]);
        return min ? value >= y : value <= y;
    }

    /**
     * Compares positions only; a squared distance below 1e-12 means the points are closer than
     * 1e-6.
     */
    private static boolean samePoint(int[] a, int[] b) {
        double sum = 0D;
        for (int axis = 0; axis < 3; axis++) {
            double delta = Float.intBitsToFloat(a[axis]) - Float.intBitsToFloat(b[axis]);
            sum += delta * delta;
        }
        return sum < 1.0E-12D;
    }

    /**
     * Cross product of the edges from point 0 to points 1 and 2. Its length is twice that
     * triangle's area, and its direction follows the winding.
     */
    private static double[] normal(List<int[]> poly) {
        int[] a = poly.get(0);
        int[] b = poly.get(1);
        int[] c = poly.get(2);
        double[] ab = new double[3];
        double[] ac = new double[3];
        for (int i = 0; i < 3; i++) {
            ab[i] = Float.intBitsToFloat(b[i]) - Float.intBitsToFloat(a[i]);
            ac[i] = Float.intBitsToFloat(c[i]) - Float.intBitsToFloat(a[i]);
        }
        return new double[]{
                ab[1] * ac[2] - ab[2] * ac[1],
                ab[2] * ac[0] - ab[0] * ac[2],
                ab[0] * ac[1] - ab[1] * ac[0]
        };
    }

    private static double normalY(List<int[]> poly) {
        return normal(poly)[1];
    }

    private static double areaSquared(List<int[]> poly) {
        double[] n = normal(poly);
        return n[0] * n[0] + n[1] * n[1] + n[2] * n[2];
    }

    /**
     * Concatenates the first four vertex arrays of source, each ints long, into one packed quad.
     */
    private static int[] pack(List<int[]> source, int ints) {
        int[] result = new int[ints * 4];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(source.get(i), 0, result, i * ints, ints);
        }
        return result;
    }
}
