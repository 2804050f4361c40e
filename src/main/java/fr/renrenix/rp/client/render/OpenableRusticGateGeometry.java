/*
 * Recognises one particular gate model by checking that its closed and open poses match a built-in
 * reference. The reference is made of seven boxes, turned by a quarter-turn about the block's
 * vertical centre line. Every open quad is matched to a distinct closed quad, and those stay
 * fixed. The 18 closed quads left over form the swinging part, which turns 90 degrees about Y at a
 * rotated hinge point.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_243;

final class OpenableRusticGateGeometry {
    record Plan(List<Integer> fixed, List<Integer> moving, OpenableAnimationMath.Transform transform) {
        Plan { fixed = List.copyOf(fixed); moving = List.copyOf(moving); }
    }

    private OpenableRusticGateGeometry() {}

    static Plan fit(List<OpenablePoseGeometry.Quad> closed, List<OpenablePoseGeometry.Quad> opened, int quarterTurn) {
        // The counts must be exactly 40 closed and 22 open, and the turn must be a multiple of 90,
        // or the fit returns null.
        if (closed.size() != 40 || opened.size() != 22 || quarterTurn % 90 != 0) return null;
        OpenableAnimationMath.Transform rotation = new OpenableAnimationMath.Transform(.5, 0, .5, OpenableAnimationMath.Axis.Y, quarterTurn);
        List<OpenablePoseGeometry.Quad> authored = reference().stream().map(q -> rotate(q, rotation)).toList();
        // The seven boxes give 6+6+5+5+6+6+6 = 40 quads; the first four boxes give 22, which is
        // the open pose.
        if (!sameShape(closed, authored) || !sameShape(opened, authored.subList(0, 22))) return null;
        ArrayList<Integer> available = new ArrayList<>();
        for (int i = 0; i < closed.size(); i++) available.add(i);
        ArrayList<Integer> fixed = new ArrayList<>();
        for (OpenablePoseGeometry.Quad target : opened) {
            int found = -1;
            // Matching is greedy and takes the first equivalent quad; removing it ensures each
            // closed quad is used at most once.
            for (int source : available) if (OpenablePoseGeometry.equivalent(List.of(closed.get(source)), List.of(target))) { found = source; break; }
            if (found < 0) return null;
            fixed.add(found); available.remove(Integer.valueOf(found));
        }
        if (available.size() != 18) return null;
        // The hinge is the reference point (0.5, 0, 0), turned by the same quarter-turn as the
        // model.
        class_243 pivot = OpenableMeshGeometry.rotate(new class_243(.5, 0, 0), rotation);
        return new Plan(fixed, available, new OpenableAnimationMath.Transform(pivot.field_1352, pivot.field_1351, pivot.field_1350, OpenableAnimationMath.Axis.Y, 90));
    }

    private static boolean sameShape(List<OpenablePoseGeometry.Quad> a, List<OpenablePoseGeometry.Quad> b) {
        // The first list is relabelled "geometry" so only positions are compared against the
        // reference, which already uses that label.
        return OpenablePoseGeometry.equivalent(a.stream().map(q -> new OpenablePoseGeometry.Quad("geometry", q.points())).toList(), b);
    }

    private static OpenablePoseGeometry.Quad rotate(OpenablePoseGeometry.Quad q, OpenableAnimationMath.Transform transform) {
        return new OpenablePoseGeometry.Quad("geometry", q.points().stream().map(p -> OpenableMeshGeometry.rotate(p, transform)).toList());
    }

    private static List<OpenablePoseGeometry.Quad> reference() {
        ArrayList<OpenablePoseGeometry.Quad> result = new ArrayList<>();
        // Coordinates are in sixteenths of a block and are divided by 16 in box.
        box(result, new double[] {6, 0, -2}, new double[] {10, 16, 2}, null, false);
        box(result, new double[] {6.01, 0, 14}, new double[] {10.01, 16, 18}, null, false);
        box(result, new double[] {6.025, 16, -1.975}, new double[] {9.975, 19, 1.975}, null, true);
        box(result, new double[] {6.035, 16, 14.025}, new double[] {9.985, 18.98, 17.975}, null, true);
        box(result, new double[] {6.5, 15, 0}, new double[] {9.5, 17, 16}, null, false);
        // The last two boxes are tilted by -45 and 45 degrees about X at their own pivots before
        // the quarter-turn is applied.
        box(result, new double[] {7.01, -4.55, 5.3}, new double[] {9.01, 14.45, 7.3}, new OpenableAnimationMath.Transform(.4375, .54375, .190625, OpenableAnimationMath.Axis.X, -45), false);
        box(result, new double[] {7, 6.75, 13.25}, new double[] {9, 25.75, 15.25}, new OpenableAnimationMath.Transform(.4375, 1.25, .09375, OpenableAnimationMath.Axis.X, 45), false);
        return result;
    }

    private static void box(List<OpenablePoseGeometry.Quad> result, double[] min, double[] max, OpenableAnimationMath.Transform rotation, boolean noBottom) {
        double x0 = min[0] / 16, y0 = min[1] / 16, z0 = min[2] / 16, x1 = max[0] / 16, y1 = max[1] / 16, z1 = max[2] / 16;
        ArrayList<double[][]> faces = new ArrayList<>();
        // The faces are built in the order -z, +x, +z, -x, top, then bottom, and noBottom leaves a
        // box with 5 quads.
        faces.add(new double[][] {{x1,y0,z0}, {x0,y0,z0}, {x0,y1,z0}, {x1,y1,z0}});
        faces.add(new double[][] {{x1,y0,z1}, {x1,y0,z0}, {x1,y1,z0}, {x1,y1,z1}});
        faces.add(new double[][] {{x0,y0,z1}, {x1,y0,z1}, {x1,y1,z1}, {x0,y1,z1}});
        faces.add(new double[][] {{x0,y0,z0}, {x0,y0,z1}, {x0,y1,z1}, {x0,y1,z0}});
        faces.add(new double[][] {{x0,y1,z1}, {x1,y1,z1}, {x1,y1,z0}, {x0,y1,z0}});
        if (!noBottom) faces.add(new double[][] {{x0,y0,z0}, {x1,y0,z0}, {x1,y0,z1}, {x0,y0,z1}});
        for (double[][] face : faces) {
            List<class_243> points = Arrays.stream(face).map(p -> new class_243(p[0], p[1], p[2])).toList();
            OpenablePoseGeometry.Quad quad = new OpenablePoseGeometry.Quad("geometry", points);
            result.add(rotation == null ? quad : rotate(quad, rotation));
        }
    }
}
