/*
 * Decides whether a closed gate model of 40 quads and an opened model of 64 quads can be animated
 * as two swinging leaves, and builds the plan if so. fit turns both models into a canonical frame
 * for each of four orientations and passes them to canonical. canonical turns every quad into an
 * axis-aligned Rect and checks that the closed model has the four post sides. It then swings each
 * opened quad back to its closed pose about its leaf's pivot, and matches it to the one closed
 * rectangle containing it or to a cap slot. Each closed rectangle must then be tiled exactly
 * before a Plan is returned; any failed check gives null.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_243;

final class OpenableSplitGateGeometry {
    /**
     * Tolerance of 1/4096 for plane, bound and corner matching; squared, it is also the threshold
     * for overlap area.
     */
    private static final double EPS = 1.0 / 4096.0;

    record Vertex(class_243 point, float u, float v) { }
    /**
     * Every record that holds a list stores a List.copyOf copy, so later changes to the caller's
     * list do not reach the plan.
     */
    record Quad(String material, List<Vertex> vertices) { Quad { vertices = List.copyOf(vertices); } }
    /**
     * openIndex points into the opened quad list. closedVertices are that quad's corners in world
     * space at the closed pose. They carry UVs sampled from the closed model, or the opened UVs
     * when cap is true.
     */
    record Face(int openIndex, List<Vertex> closedVertices, boolean cap) { Face { closedVertices = List.copyOf(closedVertices); } }
    /**
     * The pivot is in world space; the angle is -90 for the left leaf and 90 for the right.
     */
    record Leaf(class_243 pivot, float angle, List<Face> faces) { Leaf { faces = List.copyOf(faces); } }
    /**
     * canonical returns a plan only when caps is 8 and hiddenRegions is 2; orientation is the
     * degrees at which fit succeeded.
     */
    record Plan(List<Leaf> leaves, int caps, int hiddenRegions, int orientation) { Plan { leaves = List.copyOf(leaves); } }

    /**
     * axis is 0, 1 or 2 for the component the face is perpendicular to, plane is that component's
     * value and sign is the side the normal points to. U and V are components (axis+1)%3 and
     * (axis+2)%3.
     */
    private record Rect(int axis, double plane, int sign, double lowU, double highU, double lowV, double highV) {
        double area() { return (highU - lowU) * (highV - lowV); }
        /**
         * True when child lies on the same plane and side within EPS and its bounds sit inside
         * this one's widened by EPS. Containment both ways therefore means the two are equal
         * within EPS.
         */
        boolean contains(Rect child) {
            return axis == child.axis && sign == child.sign && Math.abs(plane - child.plane) <= EPS
                    && child.lowU >= lowU - EPS && child.highU <= highU + EPS
                    && child.lowV >= lowV - EPS && child.highV <= highV + EPS;
        }
        /**
         * Intersection area of the two U,V boxes, zero when they are apart. Axis and plane are not
         * compared, so it only makes sense for rectangles of one face.
         */
        double overlap(Rect other) {
            return Math.max(0.0, Math.min(highU, other.highU) - Math.max(lowU, other.lowU)) *
                    Math.max(0.0, Math.min(highV, other.highV) - Math.max(lowV, other.lowV));
        }
    }

    private OpenableSplitGateGeometry() { }

    /**
     * The counts must be exactly 40 and 64. Both lists are turned by -orientation about (0.5, 0,
     * 0.5) so that canonical can test fixed coordinates; the first orientation that fits wins.
     */
    static Plan fit(List<Quad> closed, List<Quad> opened) {
        if (closed.size() != 40 || opened.size() != 64) return null;
        for (int orientation : new int[]{0, 90, 180, 270}) {
            var local = rotate(closed, -orientation);
            var targets = rotate(opened, -orientation);
            var fit = canonical(local, targets, orientation);
            if (fit != null) return fit;
        }
        return null;
    }

    private static Plan canonical(List<Quad> closed, List<Quad> opened, int orientation) {
        var leafArea = new ArrayList<Rect>();
        var closedCovered = new ArrayList<List<Rect>>();
        // The first closed quad's material must be shared by every closed and every opened quad.
        String material = closed.get(0).material;
        for (Quad quad : closed) {
            if (!Objects.equals(material, quad.material)) return null;
            Rect rectangle = rectangle(quad);
            if (rectangle == null) return null;
            leafArea.add(rectangle);
            closedCovered.add(new ArrayList<>());
        }
        // Each of the four post sides must be matched exactly by some closed rectangle before any
        // opened quad is examined.
        if (!centralOccluder(leafArea)) return null;

        var left = new ArrayList<Face>();
        var right = new ArrayList<Face>();
        var caps = new HashSet<String>();
        for (int openIndex = 0; openIndex < opened.size(); openIndex++) {
            var firePortal = opened.get(openIndex);
            if (!Objects.equals(material, firePortal.material) || rectangle(firePortal) == null) return null;
            // The range is taken over the first component only; it decides the leaf.
            double minimumU = firePortal.vertices.stream().mapToDouble(point -> point.point.field_1352).min().orElseThrow();
            double maximumU = firePortal.vertices.stream().mapToDouble(point -> point.point.field_1352).max().orElseThrow();
            // A quad lying wholly at or below 2/16 goes to the left leaf. Otherwise it must lie
            // wholly at or above 14/16, so a quad that spans the middle rejects the fit.
            boolean isLeft = maximumU <= 0.125 + EPS;
            if (!isLeft && minimumU < 0.875 - EPS) return null;
            float angle = isLeft ? -90 : 90;
            // Pivots sit at 1/16 or 15/16 on the first component and 0.5 on the third. Turning by
            // -angle undoes the leaf's swing so the quad can be compared with the closed
            // rectangles.
            var pivot = new class_243((isLeft ? 1 : 15) / 16.0, 0.0, 0.5);
            Quad closedPose = transform(firePortal, pivot, -angle);
            Rect rectangle = rectangle(closedPose);
            if (rectangle == null) return null;
            int parent = -1;
            // The closed pose must lie within exactly one closed rectangle. Matching two rejects
            // the fit; matching none makes the quad a cap candidate.
            for (int i = 0; i < closed.size(); i++) if (leafArea.get(i).contains(rectangle)) {
                if (parent != -1) return null;
                parent = i;
            }
            boolean cap = false;
            var converted = new ArrayList<Vertex>();
            if (parent >= 0) {
                closedCovered.get(parent).add(rectangle);
                for (Vertex vertex : closedPose.vertices) {
                    // UVs are sampled from the parent closed quad at each posed corner, so the
                    // leaf starts from the closed model's texture mapping.
                    float[] uv = sample(closed.get(parent), vertex.point);
                    if (uv == null) return null;
                    converted.add(new Vertex(world(vertex.point, orientation), uv[0], uv[1]));
                }
            } else {
                // A quad with no closed parent must fill a distinct slot from capKey; an unknown
                // shape or a repeated slot rejects the fit.
                String key = capKey(rectangle, isLeft);
                if (key == null || !caps.add(key)) return null;
                cap = true;
                // Caps keep their own opened UVs, only moved to world space.
                for (Vertex vertex : closedPose.vertices) converted.add(new Vertex(world(vertex.point, orientation), vertex.u, vertex.v));
            }
            (isLeft ? left : right).add(new Face(openIndex, converted, cap));
        }

        int hiddenRegions = 0;
        for (int i = 0; i < closed.size(); i++) {
            Rect rectangle = leafArea.get(i);
            var regions = closedCovered.get(i);
            // Grille faces get a fixed region spanning 7/16 to 9/16 in U and 2/16 to 9/16 in V.
            // The overlap test below then forbids any leaf quad there.
            if (hiddenGrille(rectangle)) {
                regions.add(new Rect(2, rectangle.plane, rectangle.sign, 7.0 / 16.0, 9.0 / 16.0, 2.0 / 16.0, 9.0 / 16.0));
                hiddenRegions++;
            }
            double area = 0.0;
            // The regions may not overlap beyond EPS squared, and their areas must sum to the
            // rectangle's within 1/1024. Take a grille face of 1/16 to 15/16 by 2/16 to 9/16, area
            // 98/256. The hidden region takes 14/256, so leaf quads must tile the other 84/256.
            for (int a = 0; a < regions.size(); a++) {
                area += regions.get(a).area();
                for (int b = 0; b < a; b++) if (regions.get(a).overlap(regions.get(b)) > EPS * EPS) return null;
            }
            if (Math.abs(area - rectangle.area()) > 1.0 / 1024.0) return null;
        }
        // capKey gives at most 8 distinct keys, so 8 means every slot on both sides was filled
        // once. With 32 faces per leaf, all 64 opened quads are used.
        if (caps.size() != 8 || hiddenRegions != 2 || left.size() != 32 || right.size() != 32) return null;

        // The canonical pivots are turned back by orientation so render can use them directly in
        // world space.
        var leaves = List.of(
                new Leaf(world(new class_243(1.0 / 16.0, 0.0, 0.5), orientation), -90, left),
                new Leaf(world(new class_243(15.0 / 16.0, 0.0, 0.5), orientation), 90, right));
        return new Plan(leaves, caps.size(), hiddenRegions, orientation);
    }

    private static boolean centralOccluder(List<Rect> faces) {
        // A side counts as present only when some rectangle contains it and is contained by it,
        // that is, equals it within EPS.
        for (Rect required : centralPostSides()) if (faces.stream().noneMatch(face -> face.contains(required) && required.contains(face))) return false;
        return true;
    }

    /**
     * Callers pass an unrotated quad, so it gets the same -orientation turn about the block centre
     * that fit applies before the exact side match.
     */
    static boolean isCentralPostFace(Quad quad, int orientation) {
        Rect rectangle = rectangle(transform(quad, new class_243(0.5, 0.0, 0.5), -orientation));
        if (rectangle == null) return false;
        return Arrays.stream(centralPostSides()).anyMatch(side -> side.contains(rectangle) && rectangle.contains(side));
    }

    /**
     * The four sides of a box spanning 7/16 to 9/16 on the first component, 2/16 to 9/16 on the
     * second and 7.5/16 to 8.5/16 on the third. A new array is built on every call.
     */
    private static Rect[] centralPostSides() {
        return new Rect[]{new Rect(0, 7.0 / 16.0, -1, 2.0 / 16.0, 9.0 / 16.0, 7.5 / 16.0, 8.5 / 16.0),
                new Rect(0, 9.0 / 16.0, 1, 2.0 / 16.0, 9.0 / 16.0, 7.5 / 16.0, 8.5 / 16.0),
                new Rect(2, 7.5 / 16.0, -1, 7.0 / 16.0, 9.0 / 16.0, 2.0 / 16.0, 9.0 / 16.0),
                new Rect(2, 8.5 / 16.0, 1, 7.0 / 16.0, 9.0 / 16.0, 2.0 / 16.0, 9.0 / 16.0)};
    }

    /**
     * Matches a face perpendicular to the third component at 0.5 or 0.5000625, spanning 1/16 to
     * 15/16 by 2/16 to 9/16. Its sign is not checked.
     */
    private static boolean hiddenGrille(Rect rectangle) {
        return rectangle.axis == 2 && (near(rectangle.plane, 0.5) || near(rectangle.plane, 0.5000625)) &&
                near(rectangle.lowU, 1.0 / 16.0) && near(rectangle.highU, 15.0 / 16.0) &&
                near(rectangle.lowV, 2.0 / 16.0) && near(rectangle.highV, 9.0 / 16.0);
    }

    /**
     * The face must lie at 0.5 on the first component, facing +1 for the left leaf and -1 for the
     * right. Its bounds, in sixteenths, must match one of four slots; a left face spanning 9/16 to
     * 11/16 by 7/16 to 9/16 yields the key left1.
     */
    private static String capKey(Rect rectangle, boolean left) {
        if (rectangle.axis != 0 || !near(rectangle.plane, 0.5) || rectangle.sign != (left ? 1 : -1)) return null;
        double[][] caps = {{0, 2, 7, 9}, {9, 11, 7, 9}, {25.0 / 2.0, 29.0 / 2.0, 7, 9}, {2, 9, 7.5, 8.5}};
        for (int i = 0; i < caps.length; i++) {
            double[] bounds = caps[i];
            if (near(rectangle.lowU, bounds[0] / 16) && near(rectangle.highU, bounds[1] / 16) &&
                    near(rectangle.lowV, bounds[2] / 16) && near(rectangle.highV, bounds[3] / 16)) return (left ? "left" : "right") + i;
        }
        return null;
    }

    /**
     * Returns null unless the quad has four finite corners lying flat on one axis plane, forming a
     * non-degenerate rectangle with UVs that vary linearly. canonical treats null as a failed fit.
     */
    private static Rect rectangle(Quad quad) {
        if (quad.vertices.size() != 4) return null;
        var p = quad.vertices.stream().map(Vertex::point).toList();
        for (Vertex vertex : quad.vertices) if (!finite(vertex.point) || !Float.isFinite(vertex.u) || !Float.isFinite(vertex.v)) return null;
        var first = p.get(1).method_1020(p.get(0));
        var second = p.get(3).method_1020(p.get(0));
        if (p.get(2).method_1025(p.get(1).method_1019(p.get(3)).method_1020(p.get(0))) > EPS * EPS ||
                Math.abs(first.method_1026(second)) > EPS * Math.sqrt(first.method_1027() * second.method_1027())) return null;
        var uv = quad.vertices;
        // The UVs must close as a parallelogram: corner 2's UV equals corner 1 plus corner 3 minus
        // corner 0 within 1e-5, so one linear map covers the face.
        if (Math.abs(uv.get(2).u - (uv.get(1).u + uv.get(3).u - uv.get(0).u)) > 1.0e-5 ||
                Math.abs(uv.get(2).v - (uv.get(1).v + uv.get(3).v - uv.get(0).v)) > 1.0e-5) return null;
        var normal = p.get(1).method_1020(p.get(0)).method_1036(p.get(2).method_1020(p.get(0)));
        // The axis is the normal's largest component. A tie between the first two picks the
        // second, and the third wins only when strictly larger.
        int axis = Math.abs(normal.field_1352) > Math.abs(normal.field_1351) ? 0 : 1;
        if (Math.abs(normal.field_1350) > Math.abs(component(normal, axis))) axis = 2;
        if (Math.abs(component(normal, axis)) < 1.0e-10) return null;
        int u = (axis + 1) % 3;
        int v = (axis + 2) % 3;
        double plane = component(p.get(0), axis);
        double lowU = Double.POSITIVE_INFINITY;
        double highU = Double.NEGATIVE_INFINITY;
        double lowV = Double.POSITIVE_INFINITY;
        double highV = Double.NEGATIVE_INFINITY;
        for (class_243 point : p) {
            // Every corner must share corner 0's value on the chosen axis within EPS.
            if (Math.abs(component(point, axis) - plane) > EPS) return null;
            lowU = Math.min(lowU, component(point, u));
            highU = Math.max(highU, component(point, u));
            lowV = Math.min(lowV, component(point, v));
            highV = Math.max(highV, component(point, v));
        }
        // A span below EPS in either direction means a degenerate face.
        if (highU - lowU < EPS || highV - lowV < EPS) return null;
        // Each corner must sit on one of the four low/high combinations, and no two corners may
        // share one. The value 1 << (a + 2b) numbers them, so a corner at high U and low V sets
        // the value 2.
        int used = 0;
        for (class_243 point : p) {
            int a = near(component(point, u), lowU) ? 0 : near(component(point, u), highU) ? 1 : -1;
            int b = near(component(point, v), lowV) ? 0 : near(component(point, v), highV) ? 1 : -1;
            if (a < 0 || b < 0) return null;
            int bit = 1 << (a + 2 * b);
            if ((used & bit) != 0) return null;
            used |= bit;
        }
        // The sign follows the normal's component on the chosen axis.
        return new Rect(axis, plane, component(normal, axis) > 0 ? 1 : -1, lowU, highU, lowV, highV);
    }

    /**
     * Maps a point to UVs through the edges from vertex 0 to vertices 1 and 3, where s and t are
     * its fractions along each edge. Points up to 0.003 beyond either edge are still accepted.
     * With s 0.5 and t 0.25, and u values of 0, 1 and 0 at vertices 0, 1 and 3, u comes out as
     * 0.5.
     */
    static float[] sample(Quad quad, class_243 point) {
        var o = quad.vertices.get(0);
        var ex = quad.vertices.get(1).point.method_1020(o.point);
        var ey = quad.vertices.get(3).point.method_1020(o.point);
        var rel = point.method_1020(o.point);
        double area = ex.method_1027() * ey.method_1027();
        if (area < 1.0e-18 || Math.abs(ex.method_1026(ey)) > 1.0e-8) return null;
        double s = rel.method_1026(ex) / ex.method_1027();
        double t = rel.method_1026(ey) / ey.method_1027();
        if (s < -0.003 || s > 1.003 || t < -0.003 || t > 1.003) return null;
        return new float[]{(float) (o.u + s * (quad.vertices.get(1).u - o.u) + t * (quad.vertices.get(3).u - o.u)),
                (float) (o.v + s * (quad.vertices.get(1).v - o.v) + t * (quad.vertices.get(3).v - o.v))};
    }

    /**
     * Turns every quad about the block centre (0.5, 0, 0.5), keeping UVs and material.
     */
    private static List<Quad> rotate(List<Quad> quads, int degrees) {
        return quads.stream().map(quad -> transform(quad, new class_243(0.5, 0.0, 0.5), degrees)).toList();
    }

    /**
     * Turns each corner by degrees about the Y axis through pivot; UVs and material are carried
     * over unchanged.
     */
    private static Quad transform(Quad quad, class_243 pivot, float degrees) {
        var transform = new OpenableAnimationMath.Transform(pivot.field_1352, pivot.field_1351, pivot.field_1350,
                OpenableAnimationMath.Axis.Y, degrees);
        return new Quad(quad.material, quad.vertices.stream().map(vertex -> new Vertex(
                OpenableMeshGeometry.rotate(vertex.point, transform), vertex.u, vertex.v)).toList());
    }

    /**
     * Undoes the -orientation turn applied in fit, bringing canonical points back to the block's
     * real frame.
     */
    private static class_243 world(class_243 point, int orientation) {
        return OpenableMeshGeometry.rotate(point, new OpenableAnimationMath.Transform(0.5, 0.0, 0.5,
                OpenableAnimationMath.Axis.Y, orientation));
    }

    private static boolean near(double a, double b) { return Math.abs(a - b) <= EPS; }
    /**
     * Also rejects any coordinate of magnitude 2 or more.
     */
    private static boolean finite(class_243 point) {
        return Double.isFinite(point.field_1352) && Double.isFinite(point.field_1351) && Double.isFinite(point.field_1350) &&
                Math.abs(point.field_1352) < 2 && Math.abs(point.field_1351) < 2 && Math.abs(point.field_1350) < 2;
    }
    private static double component(class_243 point, int axis) { return axis == 0 ? point.field_1352 : axis == 1 ? point.field_1351 : point.field_1350; }
}
