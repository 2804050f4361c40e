/*
 * Checks three captured poses of a cabinet against a fixed authored layout: six body boxes plus
 * one door panel, tried under each of four yaw turns. For each pose it records which captured quad
 * index matches each expected quad. It then fits the panel's motion between consecutive poses with
 * OpenablePoseGeometry.fit and accepts only single 45-degree motions covering all six panel faces.
 * left selects mirrored panel positions and the sign passed to the fit.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_243;

/** Proves that only one hinged sub-box in a multipart cabinet rotates, without naming its texture. */
final class OpenableCabinetGeometry {
    private static final double EPSILON = 1.52587890625e-05;

    private OpenableCabinetGeometry() {
    }

    /**
     * Turns are tried in the order 0, 90, 180, 270. The first turn where all three poses match is
     * final: if its motion check fails, the method returns null without trying later turns.
     */
    static Plan fit(List<List<OpenablePoseGeometry.Quad>> source, boolean left) {
        if (source.size() != 3) return null;
        for (int turn : new int[]{0, 90, 180, 270}) {
            List<Pose> poses = new ArrayList<>();
            boolean valid = true;
            for (int pose = 0; pose < 3; pose++) {
                // Pose 0 uses the body without the back box's north face and a panel with only its
                // north face. Poses 1 and 2 use the full body and all six panel faces, so pose 0
                // expects 20 + 1 = 21 quads and the others 21 + 6 = 27.
                List<OpenablePoseGeometry.Quad> fixed = body(pose > 0), leaf = panel(left, pose, pose > 0);
                List<OpenablePoseGeometry.Quad> expected = new ArrayList<>(fixed);
                expected.addAll(leaf);
                List<Integer> assignment = match(source.get(pose), rotate(expected, turn));
                if (assignment == null) { valid = false; break; }
                // The assignment lists captured indices in expected order, so the first
                // fixed.size() entries belong to the body and the rest to the panel.
                poses.add(new Pose(assignment.subList(0, fixed.size()), assignment.subList(fixed.size(), assignment.size())));
            }
            if (!valid) continue;
            List<OpenablePoseGeometry.Motion> motions = new ArrayList<>();
            // Motions for 0→1 and 1→2 are fitted on the generated six-sided panels, not on
            // captured quads, so the pose-0 panel counts all six faces here.
            for (int index = 0; index < 2; index++) {
                List<OpenablePoseGeometry.Quad> start = rotate(panel(left, index, true), turn);
                List<OpenablePoseGeometry.Quad> end = rotate(panel(left, index + 1, true), turn);
                // Passes 1 for a left panel and -1 otherwise, with the Y axis.
                OpenablePoseGeometry.Plan local = OpenablePoseGeometry.fit(start, end, left ? 1F : -1F,
                        OpenableAnimationMath.Axis.Y, false);
                // The fit must leave no fixed or unmatched quads and produce exactly one motion
                // that moves all six faces.
                if (local == null || !local.fixed().isEmpty() || local.motions().size() != 1
                        || local.motions().get(0).source().size() != 6 || !local.startOnly().isEmpty()
                        || !local.endOnly().isEmpty()) return null;
                OpenablePoseGeometry.Motion motion = local.motions().get(0);
                // The angle magnitude must be 45 within 1e-3, and method_1027 of the translation
                // must not exceed 1e-10.
                if (Math.abs(Math.abs(motion.transform().angleDegrees()) - 45F) > 1e-3
                        || motion.translation().method_1027() > 1e-10) return null;
                motions.add(motion);
            }
            return new Plan(poses, motions);
        }
        return null;
    }

    record Plan(List<Pose> poses,
                List<OpenablePoseGeometry.Motion> motions) {
        Plan {
            poses = List.copyOf(poses);
            motions = List.copyOf(motions);
        }
    }

    record Pose(List<Integer> fixed, List<Integer> panel) {
        Pose {
            fixed = List.copyOf(fixed);
            panel = List.copyOf(panel);
        }
    }

    /**
     * Greedy matching: each expected quad takes the first unused captured quad with the same
     * cyclic winding. The result holds captured indices in expected order, and null means a size
     * difference or an unmatched quad.
     */
    private static List<Integer> match(List<OpenablePoseGeometry.Quad> actual,
                                       List<OpenablePoseGeometry.Quad> expected) {
        if (actual.size() != expected.size()) return null;
        List<Integer> result = new ArrayList<>();
        boolean[] used = new boolean[actual.size()];
        for (OpenablePoseGeometry.Quad wanted : expected) {
            int found = -1;
            for (int index = 0; index < actual.size(); index++)
                if (!used[index] && sameWinding(wanted.points(), actual.get(index).points())) {
                    found = index;
                    break;
                }
            if (found < 0) return null;
            used[found] = true;
            result.add(found);
        }
        return result;
    }

    /**
     * Any non-finite captured coordinate fails at once. Otherwise the four cyclic shifts are
     * tried, so a quad listed from a different starting corner still matches, but one with
     * reversed order does not. The per-point threshold 2.3283064365386963e-10 equals 2^-32.
     */
    private static boolean sameWinding(List<class_243> wanted, List<class_243> actual) {
        for (class_243 point : actual) {
            if (!Double.isFinite(point.field_1352) || !Double.isFinite(point.field_1351)
                    || !Double.isFinite(point.field_1350)) return false;
        }
        for (int phase = 0; phase < 4; phase++) {
            boolean equal = true;
            for (int index = 0; index < 4 && equal; index++) {
                if (wanted.get(index).method_1025(actual.get((index + phase) % 4)) > 2.3283064365386963e-10) {
                    equal = false;
                }
            }
            if (equal) return true;
        }
        return false;
    }

    /**
     * Rotates around the block centre (0.5, 0, 0.5) and clears each quad's name to "".
     */
    private static List<OpenablePoseGeometry.Quad> rotate(List<OpenablePoseGeometry.Quad> faces, int turn) {
        OpenableAnimationMath.Transform transform = new OpenableAnimationMath.Transform(0.5, 0, 0.5,
                OpenableAnimationMath.Axis.Y, turn);
        return faces.stream().map(quad -> new OpenablePoseGeometry.Quad("",
                quad.points().stream().map(point -> OpenableMeshGeometry.rotate(point, transform)).toList())).toList();
    }

    /**
     * Pixel-unit boxes. The open body adds the north face of the back box (z 10 to 16), which is
     * the one extra quad over the closed body.
     */
    private static List<OpenablePoseGeometry.Quad> body(boolean open) {
        List<OpenablePoseGeometry.Quad> result = new ArrayList<>();
        result.addAll(box(0, 1, 8, 16, 1, 16, "down"));
        result.addAll(box(0, 0, 10, 16, 16, 16, open ? "north east south west up" : "east south west up"));
        result.addAll(box(14.5, 2.5, 8, 16, 13.5, 10, "north east west"));
        result.addAll(box(0, 2.5, 8, 1.5, 13.5, 10, "north east west"));
        result.addAll(box(0, 13.5, 8, 16, 16, 10, "north east west up down"));
        result.addAll(box(0, 0, 8, 16, 2.5, 10, "north east west up"));
        return result;
    }

    /**
     * Pose 0 lies flat across z (0.5 thick, 13 wide). Pose 1 is a similar slab yawed ±45 degrees
     * about its own centre. Pose 2 lies along z from -4.886 to 8.114. For a left panel in pose 1
     * that centre is x = (-0.23469 + 12.76531) / 32 ≈ 0.3916 in block units.
     */
    private static List<OpenablePoseGeometry.Quad> panel(boolean left, int pose, boolean originalTexture) {
        double minX, maxX, minZ, maxZ, yaw = 0;
        if (pose == 0) {
            minX = left ? 1.52041 : 1.47959;
            maxX = minX + 13; minZ = 8.50687; maxZ = 9.00687;
        } else if (pose == 1) {
            minX = left ? -0.23469 : 3.23469;
            maxX = minX + 13; minZ = 3.34361; maxZ = 3.84361;
            yaw = left ? 45 : -45;
        } else {
            minX = left ? 1.59694 : 13.90306;
            maxX = minX + 0.5; minZ = -4.88599; maxZ = 8.11401;
        }
        List<OpenablePoseGeometry.Quad> faces = box(minX, 2.5, minZ, maxX, 13.5, maxZ,
                originalTexture ? "north east south west up down" : "north");
        if (yaw == 0) return faces;
        OpenableAnimationMath.Transform transform = new OpenableAnimationMath.Transform((minX + maxX) / 32, 0.5,
                (minZ + maxZ) / 32, OpenableAnimationMath.Axis.Y, (float) yaw);
        return faces.stream().map(quad -> new OpenablePoseGeometry.Quad("", quad.points().stream()
                .map(point -> OpenableMeshGeometry.rotate(point, transform)).toList())).toList();
    }

    /**
     * Inputs are pixels, divided by 16. sides is space-separated, and each side emits four corners
     * in a fixed winding. For example, north on a 0 to 16 cube gives (1,0,0), (0,0,0), (0,1,0),
     * (1,1,0). An unknown side throws.
     */
    private static List<OpenablePoseGeometry.Quad> box(double x0, double y0, double z0, double x1, double y1,
                                                       double z1, String sides) {
        class_243 min = new class_243(x0 / 16, y0 / 16, z0 / 16), max = new class_243(x1 / 16, y1 / 16, z1 / 16);
        List<OpenablePoseGeometry.Quad> result = new ArrayList<>();
        for (String side : sides.split(" ")) {
            class_243[] points;
            switch (side) {
                case "north" -> points = new class_243[]{new class_243(max.field_1352, min.field_1351, min.field_1350),
                        min, new class_243(min.field_1352, max.field_1351, min.field_1350),
                        new class_243(max.field_1352, max.field_1351, min.field_1350)};
                case "south" -> points = new class_243[]{new class_243(min.field_1352, min.field_1351, max.field_1350),
                        new class_243(max.field_1352, min.field_1351, max.field_1350), max,
                        new class_243(min.field_1352, max.field_1351, max.field_1350)};
                case "west" -> points = new class_243[]{min, new class_243(min.field_1352, min.field_1351, max.field_1350),
                        new class_243(min.field_1352, max.field_1351, max.field_1350),
                        new class_243(min.field_1352, max.field_1351, min.field_1350)};
                case "east" -> points = new class_243[]{new class_243(max.field_1352, min.field_1351, max.field_1350),
                        new class_243(max.field_1352, min.field_1351, min.field_1350),
                        new class_243(max.field_1352, max.field_1351, min.field_1350), max};
                case "down" -> points = new class_243[]{min, new class_243(max.field_1352, min.field_1351, min.field_1350),
                        new class_243(max.field_1352, min.field_1351, max.field_1350),
                        new class_243(min.field_1352, min.field_1351, max.field_1350)};
                case "up" -> points = new class_243[]{new class_243(min.field_1352, max.field_1351, max.field_1350), max,
                        new class_243(max.field_1352, max.field_1351, min.field_1350),
                        new class_243(min.field_1352, max.field_1351, min.field_1350)};
                default -> throw new IllegalArgumentException(side);
            }
            result.add(new OpenablePoseGeometry.Quad("", Arrays.asList(points)));
        }
        return result;
    }
}
