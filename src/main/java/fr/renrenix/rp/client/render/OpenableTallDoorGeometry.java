/*
 * Decides whether a closed and an open pose list describe one panel swinging as a single 90-degree
 * turn about Y, allowing for one pose that holds an extra top cap. fit needs quad counts 20 and
 * 19, in either order. It finds the cap in a copy of the 20-quad list and removes it, then runs
 * OpenablePoseGeometry.fit on the two 19-quad lists. It accepts only a plan with exactly one
 * motion and no fixed, appearing or disappearing quads.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_243;

/** Fits the opening motion of Conquest's simple tall wooden door. */
final class OpenableTallDoorGeometry {
    /**
     * Tolerance of 1/512 block on every coordinate and size test.
     */
    private static final double EPS = 1.0 / 512.0;

    private OpenableTallDoorGeometry() {
    }

    /**
     * One of the two poses carries an extra internal top cap. Remove that cap
     * from a private copy and require the remaining geometry to be a single
     * 90-degree rotation of the panel.
     */
    static OpenablePoseGeometry.Motion fit(List<OpenablePoseGeometry.Quad> closed,
                                           List<OpenablePoseGeometry.Quad> open) {
        if (!(closed.size() == 20 && open.size() == 19 || closed.size() == 19 && open.size() == 20)) {
            return null;
        }
        // The caller's lists stay unchanged; only these copies lose the cap.
        ArrayList<OpenablePoseGeometry.Quad> mutableClosed = new ArrayList<>(closed);
        ArrayList<OpenablePoseGeometry.Quad> mutableOpen = new ArrayList<>(open);
        // Aliases whichever copy holds 20 quads, so removing the cap through it shortens that
        // copy.
        ArrayList<OpenablePoseGeometry.Quad> mutable = mutableClosed.size() == 20
                ? mutableClosed : mutableOpen;
        int cap = internalCap(mutable);
        if (cap < 0) {
            return null;
        }
        mutable.remove(cap);

        OpenablePoseGeometry.Plan plan = OpenablePoseGeometry.fit(
                mutableClosed, mutableOpen, 1f, OpenableAnimationMath.Axis.Y, false);
        if (plan == null || !plan.fixed().isEmpty() || plan.motions().size() != 1
                || !plan.endOnly().isEmpty() || !plan.startOnly().isEmpty()) {
            return null;
        }
        OpenablePoseGeometry.Motion motion = plan.motions().get(0);
        // Needs all 19 quads in the one motion and an angle of exactly 90 or -90 degrees; the
        // float comparison is exact.
        return motion.source().size() == 19 && Math.abs(motion.transform().angleDegrees()) == 90f
                ? motion : null;
    }

    /**
     * Returns the index of the first quad that lies flat at y = 1, spans 1 by 0.125 horizontally,
     * and matches the rectangle built below. Its four side walls must also exist as quads for both
     * y 0 to 1 and y 1 to 2. For example, a cap over x 0 to 1 and z 0 to 0.125 passes the size
     * test. Returns -1 when no quad qualifies.
     */
    private static int internalCap(List<OpenablePoseGeometry.Quad> quads) {
        for (int index = 0; index < quads.size(); index++) {
            OpenablePoseGeometry.Quad candidate = quads.get(index);
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            boolean topFace = true;
            for (class_243 point : candidate.points()) {
                // Every point must pass the finite check and sit within EPS of y = 1; one failing
                // point rules the quad out.
                topFace &= Double.isFinite(point.method_1027()) && Math.abs(point.field_1351 - 1.0) <= EPS;
                minX = Math.min(minX, point.field_1352);
                maxX = Math.max(maxX, point.field_1352);
                minZ = Math.min(minZ, point.field_1350);
                maxZ = Math.max(maxZ, point.field_1350);
            }
            if (!topFace || Math.abs(Math.max(maxX - minX, maxZ - minZ) - 1.0) > EPS
                    || Math.abs(Math.min(maxX - minX, maxZ - minZ) - 0.125) > EPS) {
                continue;
            }
            // The candidate must have the same geometry as the rectangle rebuilt from its own
            // bounds, not merely fit inside them.
            if (!sameGeometry(candidate, quad(new double[][] {
                    {minX, 1.0, maxZ}, {maxX, 1.0, maxZ}, {maxX, 1.0, minZ}, {minX, 1.0, minZ}}))) {
                continue;
            }
            boolean complete = true;
            for (int level = 0; level < 2; level++) {
                for (OpenablePoseGeometry.Quad wall : walls(minX, maxX, minZ, maxZ, level, level + 1)) {
                    boolean found = false;
                    // Each wall may be matched by any quad in the list, the candidate included.
                    for (OpenablePoseGeometry.Quad actual : quads) {
                        found |= sameGeometry(actual, wall);
                    }
                    complete &= found;
                }
            }
            if (complete) {
                return index;
            }
        }
        return -1;
    }

    private static List<OpenablePoseGeometry.Quad> walls(double minX, double maxX,
                                                         double minZ, double maxZ,
                                                         double minY, double maxY) {
        return List.of(
                quad(new double[][] {{maxX, minY, minZ}, {minX, minY, minZ}, {minX, maxY, minZ}, {maxX, maxY, minZ}}),
                quad(new double[][] {{minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}}),
                quad(new double[][] {{minX, minY, minZ}, {minX, minY, maxZ}, {minX, maxY, maxZ}, {minX, maxY, minZ}}),
                quad(new double[][] {{maxX, minY, maxZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {maxX, maxY, maxZ}}));
    }

    private static boolean sameGeometry(OpenablePoseGeometry.Quad left, OpenablePoseGeometry.Quad right) {
        // Both quads get the same label, so only their points decide equivalence.
        return OpenablePoseGeometry.equivalent(
                List.of(new OpenablePoseGeometry.Quad("geometry", left.points())),
                List.of(new OpenablePoseGeometry.Quad("geometry", right.points())));
    }

    private static OpenablePoseGeometry.Quad quad(double[][] coordinates) {
        return new OpenablePoseGeometry.Quad("geometry", Arrays.stream(coordinates)
                .map(p -> new class_243(p[0], p[1], p[2])).toList());
    }
}
