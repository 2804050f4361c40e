/*
 * Checks that a captured closed quad list and a captured opened quad list are exactly the lattice
 * gate shape built here from boxes in sixteenths. If they are, it reports which captured quads are
 * fixed and which swing with each leaf, along with each leaf's pivot and angle. fit builds the
 * expected closed and opened layouts and rotates them about the block centre for each of four
 * facings. It then uses match and sameWinding to pair every expected quad with a captured one, and
 * the first facing where both poses pair up wins.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_243;

/** Pure matching and leaf construction for the inspected Refurbished lattice gate. */
final class RefurbishedLatticeGateGeometry {
    /**
     * This is the per-vertex tolerance; sameWinding compares against EPS * EPS.
     */
    private static final double EPS = 1.0 / 65536.0;

    /**
     * opened holds indices into the captured opened list, and angle is the opening rotation in
     * degrees about Y through pivot.
     */
    record Leaf(List<Integer> opened, class_243 pivot, float angle) {
        Leaf { opened = List.copyOf(opened); }
    }

    /**
     * fixedClosed holds indices into the captured closed list.
     */
    record Plan(List<Integer> fixedClosed, List<Leaf> leaves) {
        Plan { fixedClosed = List.copyOf(fixedClosed); leaves = List.copyOf(leaves); }
    }

    private RefurbishedLatticeGateGeometry() {}

    static Plan fit(List<OpenablePoseGeometry.Quad> closed,
            List<OpenablePoseGeometry.Quad> opened) {
        // The counts follow from the shapes below. Closed is 12 fixed faces plus 14 per leaf,
        // which makes 40, and opened adds 3 cap faces per leaf, which makes 46. This check also
        // keeps closed.get(0) from failing on an empty list.
        if (closed.size() != 40 || opened.size() != 46) return null;
        String pipeline = closed.get(0).material();
        // Every quad in both poses must carry the first closed quad's material string. The
        // expected quads built here have an empty material, and match compares points only.
        if (closed.stream().anyMatch(q -> !Objects.equals(pipeline, q.material()))
                || opened.stream().anyMatch(q -> !Objects.equals(pipeline, q.material())))
            return null;

        // Try each of the four horizontal facings.
        for (int facing : new int[] { 0, 90, 180, 270 }) {
            List<OpenablePoseGeometry.Quad> fixed = fixed();
            List<OpenablePoseGeometry.Quad> left = leaf(true);
            List<OpenablePoseGeometry.Quad> right = leaf(false);
            ArrayList<OpenablePoseGeometry.Quad> expectedClosed = new ArrayList<>(fixed);
            expectedClosed.addAll(left);
            expectedClosed.addAll(right);
            // closedMapping.get(i) is the captured index of the i-th expected quad. Its first 12
            // entries are therefore the fixed faces, because fixed() is added first.
            List<Integer> closedMapping = match(closed,
                    rotate(expectedClosed, new class_243(0.5, 0, 0.5), facing));
            if (closedMapping == null) continue;

            // The open capture has three extra faces per leaf at the x=8/16 edge where the leaves
            // meet, so caps join only the expected open pose.
            left = new ArrayList<>(left); left.addAll(caps(true));
            right = new ArrayList<>(right); right.addAll(caps(false));
            ArrayList<OpenablePoseGeometry.Quad> expectedOpen = new ArrayList<>(fixed);
            // The pivots are 0.625/10 = 1/16 and 9.375/10 = 15/16, which is the middle of each
            // 2/16-wide fixed post, at z = 0.5. The left leaf turns +90 degrees and the right leaf
            // -90 degrees before the whole pose gets the facing rotation.
            expectedOpen.addAll(rotate(left, new class_243(0.625 / 10, 0, 0.5),
                    90.0F));
            expectedOpen.addAll(rotate(right, new class_243(9.375 / 10, 0, 0.5),
                    -90.0F));
            List<Integer> openMapping = match(opened,
                    rotate(expectedOpen, new class_243(0.5, 0, 0.5), facing));
            if (openMapping == null) continue;

            // The pivots get the same facing transform so they sit with the matched quads. Ranges
            // 12..29 and 29..46 are the 17 open-pose quads of the left leaf and of the right leaf,
            // in the order they were appended.
            var m = new OpenableAnimationMath.Transform(0.5, 0, 0.5,
                    OpenableAnimationMath.Axis.Y, facing);
            return new Plan(closedMapping.subList(0, 12), List.of(
                    new Leaf(openMapping.subList(12, 29),
                            OpenableMeshGeometry.rotate(new class_243(0.625 / 10, 0, 0.5), m),
                            90.0F),
                    new Leaf(openMapping.subList(29, 46),
                            OpenableMeshGeometry.rotate(new class_243(9.375 / 10, 0, 0.5), m),
                            -90.0F)));
        }
        // No facing matched both poses, so the captured shape is not recognised.
        return null;
    }

    private static List<Integer> match(List<OpenablePoseGeometry.Quad> actual,
            List<OpenablePoseGeometry.Quad> expected) {
        if (actual.size() != expected.size()) return null;
        ArrayList<Integer> mapping = new ArrayList<>();
        boolean[] used = new boolean[actual.size()];
        // Each expected quad takes the first unused captured quad with the same winding, so each
        // captured quad is used at most once. A single expected quad with no match fails the whole
        // match.
        for (var face : expected) {
            int found = -1;
            for (int i = 0; i < actual.size(); i++) if (!used[i]
                    && sameWinding(face.points(), actual.get(i).points())) {
                found = i; break;
            }
            if (found < 0) return null;
            used[found] = true; mapping.add(found);
        }
        return mapping;
    }

    private static boolean sameWinding(List<class_243> expected, List<class_243> actual) {
        // Only quads of four finite points can match. Points must follow the same cyclic order,
        // starting from any of the four vertices, so a quad listing the same points in reverse
        // order is rejected.
        if (actual.size() != 4) return false;
        for (var p : actual) if (!Double.isFinite(p.field_1352)
                || !Double.isFinite(p.field_1351) || !Double.isFinite(p.field_1350)) return false;
        for (int start = 0; start < 4; start++) {
            boolean same = true;
            for (int i = 0; i < 4; i++) if (expected.get(i).method_1025(
                    actual.get((start + i) % 4)) > EPS * EPS) { same = false; break; }
            if (same) return true;
        }
        return false;
    }

    /**
     * Returns new quads with an empty material, with each point moved by a Y-axis Transform of
     * angle degrees about pivot.
     */
    private static List<OpenablePoseGeometry.Quad> rotate(List<OpenablePoseGeometry.Quad> faces,
            class_243 pivot, float angle) {
        var m = new OpenableAnimationMath.Transform(pivot.field_1352, pivot.field_1351,
                pivot.field_1350, OpenableAnimationMath.Axis.Y, angle);
        return faces.stream().map(q -> new OpenablePoseGeometry.Quad("", q.points().stream()
                .map(p -> OpenableMeshGeometry.rotate(p, m)).toList())).toList();
    }

    private static List<OpenablePoseGeometry.Quad> fixed() {
        // These are two full-height posts at x 0..2 and 14..16 and z 7..9, with six faces each,
        // giving the 12 fixed quads.
        var r = new ArrayList<>(box(0, 0, 7, 2, 16, 9, "north east south west up down"));
        r.addAll(box(14, 0, 7, 16, 16, 9, "north east south west up down"));
        return r;
    }

    private static List<OpenablePoseGeometry.Quad> leaf(boolean left) {
        var r = new ArrayList<OpenablePoseGeometry.Quad>();
        // Each leaf is four boxes with 5+4+3+2 = 14 faces, and the right leaf mirrors the left
        // across x = 8. The order of boxes and faces here fixes the index ranges used in fit.
        if (left) {
            r.addAll(box(2, 0, 7, 8, 2, 9, "north south west up down"));
            r.addAll(box(2, 14, 7, 8, 16, 9, "north south up down"));
            r.addAll(box(7, 2, 7, 8, 14, 9, "north south west"));
            r.addAll(box(2, 2, 8, 7, 14, 8, "north south"));
        } else {
            r.addAll(box(8, 0, 7, 14, 2, 9, "north east south up down"));
            r.addAll(box(8, 14, 7, 14, 16, 9, "north south up down"));
            r.addAll(box(8, 2, 7, 9, 14, 9, "north east south"));
            r.addAll(box(9, 2, 8, 14, 14, 8, "north south"));
        }
        return r;
    }

    private static List<OpenablePoseGeometry.Quad> caps(boolean left) {
        var r = new ArrayList<OpenablePoseGeometry.Quad>();
        // These are three zero-width boxes at x=8/16 covering y 0..2, 2..14 and 14..16, and each
        // emits one face: east for the left leaf, west for the right.
        for (int[] b : new int[][] { { 0, 2 }, { 2, 14 }, { 14, 16 } })
            r.addAll(box(8, b[0], 7, 8, b[1], 9, left ? "east" : "west"));
        return r;
    }

    private static List<OpenablePoseGeometry.Quad> box(double x0, double y0, double z0,
            double x1, double y1, double z1, String names) {
        // Inputs are in sixteenths. For example, box(14,0,7,16,16,9,...) spans x 0.875..1, y 0..1
        // and z 0.4375..0.5625.
        var min = new class_243(x0 / 16, y0 / 16, z0 / 16);
        var max = new class_243(x1 / 16, y1 / 16, z1 / 16);
        var r = new ArrayList<OpenablePoseGeometry.Quad>();
        // Faces are emitted in the order named, and each array's vertex order is the winding that
        // sameWinding checks. An unknown face name throws IllegalArgumentException.
        for (String side : names.split(" ")) {
            class_243[] p = switch (side) {
                case "north" -> new class_243[] { new class_243(max.field_1352, min.field_1351, min.field_1350), min,
                        new class_243(min.field_1352, max.field_1351, min.field_1350),
                        new class_243(max.field_1352, max.field_1351, min.field_1350) };
                case "south" -> new class_243[] { new class_243(min.field_1352, min.field_1351, max.field_1350),
                        new class_243(max.field_1352, min.field_1351, max.field_1350), max,
                        new class_243(min.field_1352, max.field_1351, max.field_1350) };
                case "west" -> new class_243[] { min, new class_243(min.field_1352, min.field_1351, max.field_1350),
                        new class_243(min.field_1352, max.field_1351, max.field_1350),
                        new class_243(min.field_1352, max.field_1351, min.field_1350) };
                case "east" -> new class_243[] { new class_243(max.field_1352, min.field_1351, max.field_1350),
                        new class_243(max.field_1352, min.field_1351, min.field_1350),
                        new class_243(max.field_1352, max.field_1351, min.field_1350), max };
                case "down" -> new class_243[] { min, new class_243(max.field_1352, min.field_1351, min.field_1350),
                        new class_243(max.field_1352, min.field_1351, max.field_1350),
                        new class_243(min.field_1352, min.field_1351, max.field_1350) };
                case "up" -> new class_243[] { new class_243(min.field_1352, max.field_1351, max.field_1350), max,
                        new class_243(max.field_1352, max.field_1351, min.field_1350),
                        new class_243(min.field_1352, max.field_1351, min.field_1350) };
                default -> throw new IllegalArgumentException(side);
            };
            r.add(new OpenablePoseGeometry.Quad("", Arrays.asList(p)));
        }
        return r;
    }
}
