/*
 * fit tries four quarter turns about the block centre, rotating a hard-coded panel template and
 * keeping a turn whose geometry matches the closed pose. For that turn it tries a 0.75 block slide
 * in either direction, pairing every shifted closed face with a distinct open face. Any open faces
 * left over must match the rotated rail template and carry the panel cap's material. Template
 * comparisons ignore materials, but the closed-to-open pairing keeps them.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_243;

/** Matches a sliding door's closed and open poses to a panel translation and an optional static rail. */
final class OpenableSlidingDoorGeometry {
    /**
     * translation is the full-open slide offset; rail holds indices into the open pose of the
     * faces that do not slide.
     */
    record Plan(class_243 translation, List<Integer> rail) {
        Plan { rail = List.copyOf(rail); }
    }

    private OpenableSlidingDoorGeometry() {}

    static Plan fit(List<OpenablePoseGeometry.Quad> closed,
                    List<OpenablePoseGeometry.Quad> opened, boolean lower) {
        // Without an explicit flag, a rail is expected exactly when the half is the lower one.
        return fit(closed, opened, lower, lower);
    }

    static Plan fit(List<OpenablePoseGeometry.Quad> closed,
                    List<OpenablePoseGeometry.Quad> opened, boolean lower,
                    boolean railExpected) {
        // A rail requires the lower half; the closed pose must have exactly 5 faces, and the open
        // pose 7 with a rail (the 5 slid panel faces plus 2 rail faces) or 5 without.
        if (railExpected && !lower || closed.size() != 5 || opened.size() != (railExpected ? 7 : 5)) {
            return null;
        }
        for (int turn : new int[] {0, 90, 180, 270}) {
            var rotation = new OpenableAnimationMath.Transform(
                    0.5, 0, 0.5, OpenableAnimationMath.Axis.Y, turn);
            var panel = panel(lower).stream().map(q -> rotate(q, rotation)).toList();
            if (!geometryEquals(closed, panel)) {
                continue;
            }
            // Material of the closed face that matches template face 4, the bottom cap for a lower
            // half and the top cap otherwise; open rail faces must carry it, and if several faces
            // match, the last one wins.
            String railMaterial = null;
            for (var face : closed) {
                if (geometryEquals(List.of(face), List.of(panel.get(4)))) {
                    railMaterial = face.material();
                }
            }
            if (railMaterial == null) {
                return null;
            }
            // The slide runs along local x and is rotated by the same turn with a zero pivot, so
            // only its direction changes; at turn 0 and -0.75, a closed face spanning x 0..1 must
            // reappear spanning -0.75..0.25.
            for (double displacement : new double[] {-0.75, 0.75}) {
                var slide = OpenableMeshGeometry.rotate(
                        new class_243(displacement, 0, 0), new OpenableAnimationMath.Transform(
                                0, 0, 0, OpenableAnimationMath.Axis.Y, turn));
                // Greedy pairing: each shifted closed face takes the first unused open face
                // equivalent to it, so no open face is claimed twice.
                var available = new ArrayList<Integer>();
                for (int i = 0; i < opened.size(); i++) {
                    available.add(i);
                }
                boolean matched = true;
                for (var face : closed) {
                    var shifted = new OpenablePoseGeometry.Quad(face.material(), face.points().stream()
                            .map(p -> p.method_1019(slide)).toList());
                    int index = -1;
                    for (int candidate : available) {
                        if (OpenablePoseGeometry.equivalent(List.of(shifted),
                                List.of(opened.get(candidate)))) {
                            index = candidate;
                            break;
                        }
                    }
                    if (index < 0) {
                        matched = false;
                        break;
                    }
                    available.remove(Integer.valueOf(index));
                }
                if (!matched) {
                    continue;
                }
                // In the rail case, exactly two indices are left after five pairings; they must
                // match the rail template geometry and all carry railMaterial, or the other slide
                // direction is tried.
                if (railExpected) {
                    var actual = available.stream().map(opened::get).toList();
                    var expected = rail().stream().map(q -> rotate(q, rotation)).toList();
                    boolean correctMaterial = true;
                    if (!geometryEquals(actual, expected)) {
                        continue;
                    }
                    for (var face : actual) {
                        if (!railMaterial.equals(face.material())) {
                            correctMaterial = false;
                        }
                    }
                    if (!correctMaterial) {
                        continue;
                    }
                }
                // Without a rail, the 5-and-5 face counts force available to be empty here.
                return new Plan(slide, available);
            }
        }
        return null;
    }

    private static OpenablePoseGeometry.Quad rotate(
            OpenablePoseGeometry.Quad face, OpenableAnimationMath.Transform rotation) {
        return new OpenablePoseGeometry.Quad(face.material(), face.points().stream()
                .map(p -> OpenableMeshGeometry.rotate(p, rotation)).toList());
    }

    /**
     * Replaces every material with the same placeholder, so only point positions are compared.
     */
    private static boolean geometryEquals(
            List<OpenablePoseGeometry.Quad> first,
            List<OpenablePoseGeometry.Quad> second) {
        return OpenablePoseGeometry.equivalent(first.stream()
                .map(q -> new OpenablePoseGeometry.Quad("geometry", q.points())).toList(),
                second.stream().map(q -> new OpenablePoseGeometry.Quad(
                        "geometry", q.points())).toList());
    }

    /**
     * Full-width, full-height slab from z 0.436875 to 0.563125: two broad faces, two end faces at
     * x 0 and 1, and a cap at y 0 or y 1 depending on lower.
     */
    private static List<OpenablePoseGeometry.Quad> panel(boolean lower) {
        double x = 1.0, z0 = 0.436875, z1 = 0.563125;
        return List.of(
                quad(new double[][] {{x,0,z0},{0,0,z0},{0,1,z0},{x,1,z0}}),
                quad(new double[][] {{0,0,z1},{x,0,z1},{x,1,z1},{0,1,z1}}),
                quad(new double[][] {{0,0,z0},{0,0,z1},{0,1,z1},{0,1,z0}}),
                quad(new double[][] {{x,0,z1},{x,0,z0},{x,1,z0},{x,1,z1}}),
                lower ? quad(new double[][] {{0,0,z0},{x,0,z0},{x,0,z1},{0,0,z1}})
                        : quad(new double[][] {{0,1,z1},{x,1,z1},{x,1,z0},{0,1,z0}}));
    }

    /**
     * Two oppositely wound quads that span the full block width just above y 0, between z 0.4375
     * and 0.5625.
     */
    private static List<OpenablePoseGeometry.Quad> rail() {
        double y = 0.000625, z0 = 0.4375, z1 = 0.5625;
        return List.of(
                quad(new double[][] {{0,y,z0},{1,y,z0},{1,y,z1},{0,y,z1}}),
                quad(new double[][] {{0,y,z1},{1,y,z1},{1,y,z0},{0,y,z0}}));
    }

    private static OpenablePoseGeometry.Quad quad(double[][] coordinates) {
        return new OpenablePoseGeometry.Quad("geometry", Arrays.stream(coordinates)
                .map(p -> new class_243(p[0], p[1], p[2])).toList());
    }
}
