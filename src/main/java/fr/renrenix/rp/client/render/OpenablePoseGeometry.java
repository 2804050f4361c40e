/*
 * Compares two poses of a mesh, each a list of material-tagged quads, and explains the second pose
 * as unchanged faces plus rigid hinge motions. fit first pairs faces that are identical in both
 * poses through find and same. It then tries a single motion for all other faces with fitMotion,
 * and otherwise peels off groups with fitSubset. Each candidate offset is turned into a pivot and
 * a leftover translation by motion. Plan indices point into the first list (fixed, motion sources,
 * start-only) or into the second (motion targets, end-only). All matching is greedy and consumes
 * entries from a shared list of still-available second-pose indices.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_243;

final class OpenablePoseGeometry {
    /**
     * Positional tolerance of 1/512. Point distances are checked via method_1025 against EPSILON *
     * EPSILON rather than EPSILON itself.
     */
    private static final double EPSILON = 1.0D / 512.0D;
    /**
     * fit returns null for either list above this size, which bounds its nested search loops.
     */
    private static final int MAX_FACES = 256;

    record Quad(String material, List<class_243> points) {
        /**
         * The point list is copied before the size check. List.copyOf also rejects a null list or
         * null points.
         */
        Quad {
            points = List.copyOf(points);
            if (points.size() != 4) {
                throw new IllegalArgumentException("Not a quad");
            }
        }

        /**
         * Folds the four points with method_1019, starting from field_1353, then applies
         * method_1021 with 0.25, one quarter per point.
         */
        class_243 center() {
            return points.stream().reduce(class_243.field_1353, class_243::method_1019).method_1021(0.25D);
        }
    }

    /**
     * source holds indices into the first pose and target holds indices into the second. motion()
     * builds these with an empty target, and fitMotion and fitSubset fill it with the matched
     * faces.
     */
    record Motion(
        List<Integer> source,
        List<Integer> target,
        OpenableAnimationMath.Transform transform,
        class_243 translation
    ) {
        Motion {
            source = List.copyOf(source);
            target = List.copyOf(target);
        }

        /**
         * Both the angle and the translation are scaled by progress. At 1.0 the full rotation and
         * offset apply, which is how fitMotion and fitSubset test the end pose.
         */
        class_243 apply(class_243 point, float progress) {
            return OpenableMeshGeometry.rotate(
                point,
                new OpenableAnimationMath.Transform(
                    transform.pivotX(), transform.pivotY(), transform.pivotZ(), transform.axis(),
                    transform.angleDegrees() * progress
                )
            ).method_1019(translation.method_1021(progress));
        }
    }

    /**
     * fit fills fixed with first-pose faces found unchanged, endOnly with second-pose faces left
     * unmatched, and startOnly with first-pose faces kept only by the covered-hinge rule.
     */
    record Plan(
        List<Integer> fixed,
        List<Motion> motions,
        List<Integer> endOnly,
        List<Integer> startOnly
    ) {
        Plan {
            fixed = List.copyOf(fixed);
            motions = List.copyOf(motions);
            endOnly = List.copyOf(endOnly);
            startOnly = List.copyOf(startOnly);
        }
    }

    private OpenablePoseGeometry() {
    }

    /**
     * Greedy one-to-one matching. Each first quad takes the earliest still-available equal quad in
     * the second list, so a first-pose duplicate cannot reuse a second-pose face.
     */
    static boolean equivalent(List<Quad> first, List<Quad> second) {
        if (first.size() != second.size()) {
            return false;
        }
        List<Integer> available = new ArrayList<>();
        for (int i = 0; i < second.size(); i++) {
            available.add(i);
        }
        for (Quad source : first) {
            int match = find(source, second, available, null);
            if (match < 0) {
                return false;
            }
            available.remove(Integer.valueOf(match));
        }
        return available.isEmpty();
    }

    static Plan fit(
        List<Quad> first,
        List<Quad> second,
        float sign,
        OpenableAnimationMath.Axis hingeAxis,
        boolean allowSecondOnly
    ) {
        return fit(first, second, sign, hingeAxis, allowSecondOnly, false);
    }

    // With allowCoveredHingeFaces, up to two unmatched faces that lie inside a single moving panel
    // and touch fixed faces of the same material are kept as start-only faces.
    static Plan fit(
        List<Quad> first,
        List<Quad> second,
        float sign,
        OpenableAnimationMath.Axis hingeAxis,
        boolean allowSecondOnly,
        boolean allowCoveredHingeFaces
    ) {
        // Empty or oversized poses yield no plan at all rather than an empty one.
        if (first.isEmpty() || second.isEmpty() || first.size() > MAX_FACES || second.size() > MAX_FACES) {
            return null;
        }

        List<Integer> fixed = new ArrayList<>();
        List<Integer> remaining = new ArrayList<>();
        List<Integer> available = new ArrayList<>();
        for (int i = 0; i < second.size(); i++) {
            available.add(i);
        }

        // A first-pose face that equals an available second-pose face is treated as not moving,
        // and that target is consumed so no later face can claim it.
        for (int i = 0; i < first.size(); i++) {
            int match = find(first.get(i), second, available, null);
            if (match >= 0) {
                fixed.add(i);
                available.remove(Integer.valueOf(match));
            } else {
                remaining.add(i);
            }
        }
        // If nothing moved, the poses only fit when the second pose has no extra faces either.
        if (remaining.isEmpty()) {
            return available.isEmpty() ? new Plan(fixed, List.of(), List.of(), List.of()) : null;
        }

        List<Motion> motions = new ArrayList<>();
        List<Integer> coveredOnly = new ArrayList<>();
        // fitMotion needs every remaining face to follow one motion. Only when that fails are
        // partial groups fitted one after another.
        Motion whole = fitMotion(first, second, remaining, available, sign, hingeAxis);
        if (whole == null) {
            List<Integer> pending = new ArrayList<>(remaining);
            // Each motion from fitSubset matches at least two faces, so pending shrinks on every
            // pass and the loop ends.
            while (!pending.isEmpty()) {
                Motion motion = fitSubset(first, second, pending, available, sign, hingeAxis);
                if (motion == null && allowCoveredHingeFaces && motions.isEmpty()) {
                    // Only for the first group, retry with each other pending face as the
                    // reference by rotating the list. A retry is accepted only if it carries at
                    // least five faces.
                    for (int start = 1; start < pending.size(); start++) {
                        List<Integer> rotated = new ArrayList<>(pending);
                        Collections.rotate(rotated, -start);
                        Motion candidate = fitSubset(first, second, rotated, available, sign, hingeAxis);
                        if (candidate != null && candidate.source.size() >= 5) {
                            motion = candidate;
                            break;
                        }
                    }
                }
                // As a last resort with a Y hinge and every second-pose face used, one or two
                // leftover faces may stay as start-only faces if coveredFixedHingeFaces accepts
                // them.
                if (motion == null && allowCoveredHingeFaces
                    && available.isEmpty()
                    && hingeAxis == OpenableAnimationMath.Axis.Y
                    && coveredFixedHingeFaces(first, second, fixed, pending, motions)) {
                    coveredOnly.addAll(pending);
                    break;
                }
                if (motion == null) {
                    return null;
                }
                motions.add(motion);
                available.removeAll(motion.target);
                pending.removeAll(motion.source);
            }
        } else {
            motions.add(whole);
            available.removeAll(whole.target);
        }

        // Leftover second-pose faces are allowed only when the caller permits them, and then at
        // most 24.
        if (!available.isEmpty() && (!allowSecondOnly || available.size() > 24)) {
            return null;
        }
        return new Plan(fixed, motions, available, coveredOnly);
    }

    private static boolean coveredFixedHingeFaces(
        List<Quad> first,
        List<Quad> second,
        List<Integer> fixed,
        List<Integer> pending,
        List<Motion> motions
    ) {
        // Needs one or two leftover faces and exactly one fitted motion, whose target faces form
        // the panel.
        if (pending.isEmpty() || pending.size() > 2 || motions.size() != 1) {
            return false;
        }

        // The panel's box is taken from its second-pose faces, while the leftover faces tested
        // below come from the first pose.
        List<Quad> panel = motions.get(0).target.stream().map(second::get).toList();
        if (panel.size() < 5 || panel.size() > 6) {
            return false;
        }

        double[] minimum = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] maximum = {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        };
        for (Quad quad : panel) {
            for (class_243 point : quad.points) {
                for (int axis = 0; axis < 3; axis++) {
                    double value = coordinate(point, axis);
                    minimum[axis] = Math.min(minimum[axis], value);
                    maximum[axis] = Math.max(maximum[axis], value);
                }
            }
        }
        // A panel that is flat along any axis within EPSILON is rejected, so min and max planes
        // are always distinct.
        for (int axis = 0; axis < 3; axis++) {
            if (!Double.isFinite(minimum[axis]) || maximum[axis] - minimum[axis] < EPSILON) {
                return false;
            }
        }

        // Plane index is axis * 2 + side, with side 0 for the minimum and 1 for the maximum. A
        // quad with every x at the minimum gets plane 0. A quad on two planes, or a plane already
        // taken, rejects the panel.
        boolean[] planeFound = new boolean[6];
        for (Quad quad : panel) {
            int plane = -1;
            for (int axis = 0; axis < 3; axis++) {
                for (int side = 0; side < 2; side++) {
                    double expected = side == 0 ? minimum[axis] : maximum[axis];
                    boolean matches = true;
                    for (class_243 point : quad.points) {
                        if (Math.abs(coordinate(point, axis) - expected) > EPSILON) {
                            matches = false;
                        }
                    }
                    if (matches) {
                        if (plane >= 0) {
                            return false;
                        }
                        plane = axis * 2 + side;
                    }
                }
            }
            if (plane < 0 || planeFound[plane]) {
                return false;
            }
            planeFound[plane] = true;

            // The two other axes span the face. For plane 0 they are axes 1 and 2, and each point
            // must sit on a distinct one of the four corners of that rectangle.
            int firstAxis = (plane / 2 + 1) % 3;
            int secondAxis = (plane / 2 + 2) % 3;
            boolean[] corners = new boolean[4];
            for (class_243 point : quad.points) {
                int cornerAxis = boundSide(coordinate(point, firstAxis), minimum[firstAxis], maximum[firstAxis]);
                int cornerSecond = boundSide(coordinate(point, secondAxis), minimum[secondAxis], maximum[secondAxis]);
                if (cornerAxis < 0 || cornerSecond < 0 || corners[cornerAxis * 2 + cornerSecond]) {
                    return false;
                }
                corners[cornerAxis * 2 + cornerSecond] = true;
            }
        }

        // The panel must be closed on both X sides, both Z sides and at least one Y side.
        if (!planeFound[0] || !planeFound[1] || !planeFound[4] || !planeFound[5]
            || (!planeFound[2] && !planeFound[3])) {
            return false;
        }
        // Each leftover face must lie within the panel's box, within EPSILON. Every one of its
        // points must also coincide with a point of some fixed face of the same material.
        for (int i : pending) {
            Quad quad = first.get(i);
            for (class_243 point : quad.points) {
                for (int axis = 0; axis < 3; axis++) {
                    if (coordinate(point, axis) < minimum[axis] - EPSILON
                        || coordinate(point, axis) > maximum[axis] + EPSILON) {
                        return false;
                    }
                }

                boolean attached = false;
                for (int fixedIndex : fixed) {
                    Quad fixedQuad = first.get(fixedIndex);
                    if (quad.material.equals(fixedQuad.material)
                        && fixedQuad.points.stream().anyMatch(other -> point.method_1025(other)
                            <= EPSILON * EPSILON)) {
                        attached = true;
                        break;
                    }
                }
                if (!attached) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double coordinate(class_243 point, int axis) {
        return axis == 0 ? point.field_1352 : axis == 1 ? point.field_1351 : point.field_1350;
    }

    /**
     * Returns 0 near the minimum, 1 near the maximum and -1 elsewhere. The minimum is tested
     * first.
     */
    private static int boundSide(double value, double minimum, double maximum) {
        if (Math.abs(value - minimum) <= EPSILON) {
            return 0;
        }
        return Math.abs(value - maximum) <= EPSILON ? 1 : -1;
    }

    /**
     * The group's first face is the reference. For each angle and each same-material target, the
     * translation is chosen so the rotated reference centre lands on the target centre. The first
     * candidate that maps every group face onto a distinct available face is returned, with no
     * scoring.
     */
    private static Motion fitMotion(
        List<Quad> first,
        List<Quad> second,
        List<Integer> group,
        List<Integer> available,
        float sign,
        OpenableAnimationMath.Axis hingeAxis
    ) {
        Quad source = first.get(group.get(0));
        float forward = sign < 0.0F ? -1.0F : 1.0F;
        // Angles in the direction given by sign are tried first, then the opposite ones. 0 comes
        // last and means pure translation.
        for (float requestedAngle : new float[] {
            forward * 45.0F,
            forward * 90.0F,
            forward * 180.0F,
            forward * 22.5F,
            -forward * 45.0F,
            -forward * 90.0F,
            -forward * 180.0F,
            -forward * 22.5F,
            0.0F
        }) {
            for (OpenableAnimationMath.Axis axis : new OpenableAnimationMath.Axis[] { hingeAxis }) {
                OpenableAnimationMath.Transform hinge = new OpenableAnimationMath.Transform(
                    0.0D, 0.0D, 0.0D, axis, requestedAngle
                );
                for (int target : available) {
                    if (!source.material.equals(second.get(target).material)) {
                        continue;
                    }
                    // The reference centre is rotated with a pivot at the origin. motion() then
                    // moves the pivot so that this offset becomes a rotation about it.
                    class_243 translation = second.get(target).center()
                        .method_1020(OpenableMeshGeometry.rotate(source.center(), hinge));
                    Motion candidate = motion(group, axis, requestedAngle, translation);
                    if (candidate == null) {
                        continue;
                    }

                    // Passing targets as used stops two group faces from claiming the same
                    // second-pose face.
                    List<Integer> targets = new ArrayList<>();
                    boolean exact = true;
                    for (int i : group) {
                        Quad quad = first.get(i);
                        Quad moved = new Quad(
                            quad.material, quad.points.stream().map(point -> candidate.apply(point, 1.0F)).toList()
                        );
                        int match = find(moved, second, available, targets);
                        if (match < 0) {
                            exact = false;
                            break;
                        }
                        targets.add(match);
                    }
                    if (exact) {
                        return new Motion(group, targets, candidate.transform, candidate.translation);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like fitMotion, but keeps partial matches. A candidate counts only if it matches at least
     * two faces including the reference. Exact ties keep the earlier candidate, so the angle order
     * decides between them.
     */
    private static Motion fitSubset(
        List<Quad> first,
        List<Quad> second,
        List<Integer> remaining,
        List<Integer> available,
        float sign,
        OpenableAnimationMath.Axis hingeAxis
    ) {
        int reference = remaining.get(0);
        Quad source = first.get(reference);
        Motion bestMotion = null;
        double bestHingeDistance = Double.POSITIVE_INFINITY;
        float forward = sign < 0.0F ? -1.0F : 1.0F;
        for (float displayAngle : new float[] {
            forward * 45.0F, forward * 90.0F, forward * 180.0F, forward * 22.5F,
            -forward * 45.0F, -forward * 90.0F, -forward * 180.0F, -forward * 22.5F, 0.0F
        }) {
            OpenableAnimationMath.Transform hinge = new OpenableAnimationMath.Transform(
                0.0D, 0.0D, 0.0D, hingeAxis, displayAngle
            );
            for (int target : available) {
                if (!source.material.equals(second.get(target).material)) {
                    continue;
                }
                class_243 translation = second.get(target).center()
                    .method_1020(OpenableMeshGeometry.rotate(source.center(), hinge));
                Motion candidate = motion(remaining, hingeAxis, displayAngle, translation);
                if (candidate == null) {
                    continue;
                }

                List<Integer> matchedSources = new ArrayList<>();
                List<Integer> matchedTargets = new ArrayList<>();
                for (int i : remaining) {
                    Quad quad = first.get(i);
                    Quad moved = new Quad(
                        quad.material, quad.points.stream().map(point -> candidate.apply(point, 1.0F)).toList()
                    );
                    int match = find(moved, second, available, matchedTargets);
                    if (match >= 0) {
                        matchedSources.add(i);
                        matchedTargets.add(match);
                    }
                }
                // Requiring the reference keeps the search anchored on the face that produced the
                // translation.
                if (matchedSources.size() < 2 || !matchedSources.contains(reference)) {
                    continue;
                }
                double hingeDistance = hingeDistance(first, matchedSources, candidate);
                // Prefer the motion matching the most faces, then the one whose hinge lies closest to them.
                if (bestMotion == null
                    || matchedSources.size() > bestMotion.source.size()
                    || (matchedSources.size() == bestMotion.source.size()
                        && hingeDistance < bestHingeDistance - 1.0e-8D)) {
                    bestMotion = new Motion(matchedSources, matchedTargets, candidate.transform, candidate.translation);
                    bestHingeDistance = hingeDistance;
                }
            }
        }
        return bestMotion;
    }

    /**
     * Scores a candidate by its method_1027 translation value plus the squared distance from the
     * pivot to the matched faces' bounding box, on the two axes other than the hinge axis.
     */
    private static double hingeDistance(List<Quad> first, List<Integer> source, Motion motion) {
        double[] minimum = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] maximum = {
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY
        };
        for (int i : source) {
            for (class_243 point : first.get(i).points) {
                double[] value = {point.field_1352, point.field_1351, point.field_1350};
                for (int axis = 0; axis < 3; axis++) {
                    minimum[axis] = Math.min(minimum[axis], value[axis]);
                    maximum[axis] = Math.max(maximum[axis], value[axis]);
                }
            }
        }

        OpenableAnimationMath.Transform transform = motion.transform;
        double[] pivot = {transform.pivotX(), transform.pivotY(), transform.pivotZ()};
        double distance = motion.translation.method_1027();
        for (int axis = 0; axis < 3; axis++) {
            if (axis == transform.axis().ordinal()) {
                continue;
            }
            // The gap is zero when the pivot lies inside the box's range. For a box spanning x
            // from 0 to 1 and a pivot at x = 1.5, the gap is 0.5 and adds 0.25.
            double gap = Math.max(0.0D, Math.max(minimum[axis] - pivot[axis], pivot[axis] - maximum[axis]));
            distance += gap * gap;
        }
        return distance;
    }

    /**
     * Returns null for an unusable offset. Otherwise returns a Motion with an empty target whose
     * transform pivots about the hinge axis, with any remaining offset kept as translation.
     */
    private static Motion motion(
        List<Integer> group,
        OpenableAnimationMath.Axis axis,
        float displayAngle,
        class_243 translation
    ) {
        // A non-finite translation, or a method_1027 value above 64, is rejected before any pivot
        // is solved.
        if (!Double.isFinite(translation.method_1027()) || translation.method_1027() > 64.0D) {
            return null;
        }
        // Angle 0 keeps the whole offset as translation with the pivot at the origin. That also
        // avoids a zero denominator below.
        if (displayAngle == 0.0F) {
            return new Motion(group, List.of(), new OpenableAnimationMath.Transform(0, 0, 0, axis, 0), translation);
        }
        float angle = displayAngle;
        double radians = Math.toRadians(angle);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double delta = 1.0D - cosine;
        // The denominator equals 2 * (1 - cos), which is non-zero for every angle the callers try
        // except 0. At 180 degrees it is 4.
        double denominator = delta * delta + sine * sine;
        double pivotX = 0.0D;
        double pivotY = 0.0D;
        double pivotZ = 0.0D;
        // Solve for the pivot on the plane perpendicular to the axis; the offset along the axis stays a translation.
        class_243 cleanTranslation;
        // Example: Y axis at 90 degrees gives delta 1, sine 1 and denominator 2. A translation of
        // (1, 0.5, 0) yields pivotX 0.5, pivotZ -0.5 and a leftover translation of (0, 0.5, 0).
        switch (axis) {
            case X -> {
                pivotY = (delta * translation.field_1351 - sine * translation.field_1350) / denominator;
                pivotZ = (sine * translation.field_1351 + delta * translation.field_1350) / denominator;
                cleanTranslation = new class_243(translation.field_1352, 0.0D, 0.0D);
            }
            case Y -> {
                pivotX = (delta * translation.field_1352 + sine * translation.field_1350) / denominator;
                pivotZ = (-sine * translation.field_1352 + delta * translation.field_1350) / denominator;
                cleanTranslation = new class_243(0.0D, translation.field_1351, 0.0D);
            }
            case Z -> {
                pivotX = (delta * translation.field_1352 - sine * translation.field_1351) / denominator;
                pivotY = (sine * translation.field_1352 + delta * translation.field_1351) / denominator;
                cleanTranslation = new class_243(0.0D, 0.0D, translation.field_1350);
            }
            default -> throw new IllegalStateException();
        }
        // Pivots more than 16 from the origin on any axis, or a leftover method_1027 value above
        // 1, reject the candidate.
        if (Math.abs(pivotX) > 16.0D || Math.abs(pivotY) > 16.0D || Math.abs(pivotZ) > 16.0D
            || cleanTranslation.method_1027() > 1.0D) {
            return null;
        }
        return new Motion(group, List.of(), new OpenableAnimationMath.Transform(
            pivotX, pivotY, pivotZ, axis, angle
        ), cleanTranslation);
    }

    /**
     * Scans available in its stored order, skipping indices in used, and returns the first equal
     * quad's index or -1.
     */
    private static int find(Quad quad, List<Quad> quads, List<Integer> available, List<Integer> used) {
        for (int index : available) {
            if (used != null && used.contains(index)) {
                continue;
            }
            if (same(quad, quads.get(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Equal quads share a material, pass an orientation test and match point for point within
     * EPSILON.
     */
    private static boolean same(Quad first, Quad second) {
        if (!first.material.equals(second.material)) {
            return false;
        }

        // Builds a method_1036 value from the first three points of each quad. The check is
        // skipped when the product of their method_1027 values is tiny, otherwise method_1026 must
        // reach 0.999 of its square root.
        class_243 firstNormal = first.points.get(1).method_1020(first.points.get(0))
            .method_1036(first.points.get(2).method_1020(first.points.get(0)));
        class_243 secondNormal = second.points.get(1).method_1020(second.points.get(0))
            .method_1036(second.points.get(2).method_1020(second.points.get(0)));
        double normals = firstNormal.method_1027() * secondNormal.method_1027();
        if (normals > 1.0e-16D
            && firstNormal.method_1026(secondNormal) < 0.999D * Math.sqrt(normals)) {
            return false;
        }

        // Only the four cyclic shifts are tried, so point i of the first quad pairs with point
        // (offset + i) % 4 of the second. The same points in reversed order do not match.
        for (int offset = 0; offset < 4; offset++) {
            boolean matches = true;
            for (int i = 0; i < 4; i++) {
                if (first.points.get(i).method_1025(second.points.get((offset + i) % 4))
                    > EPSILON * EPSILON) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }
}
