/*
 * Turns SVG contours into triangle meshes whose vertices carry a coverage value: 1 on the shape
 * and 0 on the outer edge of an antialiasing fringe. fill drops open contours, strips repeated
 * closing points and orients each ring to positive signed area. It then ear-clips the ring and can
 * surround it with a fringe band. stroke builds one quad per segment, fringes its edges, lengthens
 * square caps and adds fringed discs for round joins and caps. Each entry point collects triangles
 * in one list per call and reports its size to the budget once before wrapping it in a mesh; the
 * helpers are static and keep no state.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class SvgTessellator {
    /**
     * Shared tolerance for zero lengths, zero widths, collinear corners, point-in-triangle
     * boundaries and coincident points.
     */
    private static final double EPSILON = 1e-7;

    /**
     * Rings with fewer than three distinct points after normalization are skipped. The fringe is
     * added only when antialiasWidth exceeds EPSILON, so a zero or negative width gives core
     * triangles alone.
     */
    public SvgGeometry.Mesh fill(
            List<SvgGeometry.Contour> contours,
            double antialiasWidth,
            SvgLimits.Budget budget
    ) {
        final List<SvgGeometry.Triangle> triangles = new ArrayList<>();
        for (SvgGeometry.Contour contour : contours) {
            if (!contour.closed()) {
                continue;
            }

            // Trailing copies of the first point are removed, so a path listed as A, B, C, A
            // becomes the ring A, B, C.
            List<SvgGeometry.Point> ring = normalizedClosedPoints(contour.points());
            if (ring.size() < 3) {
                continue;
            }

            // Orient the ring counter-clockwise before core triangles and fringes are emitted.
            if (signedArea(ring) < 0.0) {
                ring = reversed(ring);
            }
            // Ear clipping and the fringe both depend on the positive orientation set above. Ears
            // are convex corners with a positive cross product, and outward() normals point
            // outside only for such rings.
            triangulateSimplePolygon(ring, triangles);
            if (antialiasWidth > EPSILON) {
                appendFringe(ring, antialiasWidth, triangles);
            }
        }
        // The budget receives the combined triangle count of every contour, fringes included, in a
        // single call.
        budget.triangles(triangles.size());
        return new SvgGeometry.Mesh(triangles);
    }

    /**
     * A non-finite or near-zero width returns the shared empty mesh without consulting the budget.
     * Unknown cap and join names fall back to butt and miter, and a negative antialias width is
     * clamped to zero, which disables every fringe.
     */
    public SvgGeometry.Mesh stroke(
            List<SvgGeometry.Contour> contours,
            double width,
            double antialiasWidth,
            String rawLineCap,
            String rawLineJoin,
            SvgLimits.Budget budget
    ) {
        if (!Double.isFinite(width) || width <= EPSILON) {
            return SvgGeometry.Mesh.EMPTY;
        }

        final String lineCap = keyword(rawLineCap, "butt", "round", "square");
        final String lineJoin = keyword(rawLineJoin, "miter", "round", "bevel");
        final double half = width * 0.5;
        final double fringe = Math.max(0.0, antialiasWidth);
        final List<SvgGeometry.Triangle> triangles = new ArrayList<>();

        for (SvgGeometry.Contour contour : contours) {
            // Closed contours drop their repeated closing point; open contours are used as given,
            // with null treated as no points.
            final List<SvgGeometry.Point> points = contour.closed()
                    ? normalizedClosedPoints(contour.points())
                    : Objects.requireNonNullElse(contour.points(), List.of());
            if (points.size() < 2) {
                continue;
            }

            // Closed contours add the edge from the last point back to the first: four points give
            // four segments when closed and three when open.
            final int segmentCount = contour.closed() ? points.size() : points.size() - 1;
            for (int index = 0; index < segmentCount; ++index) {
                final SvgGeometry.Point start = points.get(index);
                final SvgGeometry.Point end = points.get((index + 1) % points.size());
                // Only the two outer ends of an open path receive the requested cap; every other
                // segment end, and every end of a closed path, is treated as butt. A
                // single-segment open path is both first and last.
                final boolean first = !contour.closed() && index == 0;
                final boolean last = !contour.closed() && index == segmentCount - 1;
                appendStrokeSegment(
                        start,
                        end,
                        half,
                        fringe,
                        first ? lineCap : "butt",
                        last ? lineCap : "butt",
                        triangles
                );
            }

            // Only round joins add geometry; miter and bevel joins rely on the
            // overlapping segment quads.
            if ("round".equals(lineJoin) && segmentCount > 1) {
                // Round joins sit on interior vertices: for an open path of four points that is
                // indices 1 and 2, while a closed path gets one disc on every vertex.
                final int start = contour.closed() ? 0 : 1;
                final int end = contour.closed() ? points.size() : points.size() - 1;
                for (int index = start; index < end; ++index) {
                    appendDisc(points.get(index), half, fringe, triangles);
                }
            }

            // Round caps are drawn as full discs over the endpoints; square caps were already
            // handled by lengthening the end segments.
            if (!contour.closed() && "round".equals(lineCap)) {
                appendDisc(points.get(0), half, fringe, triangles);
                appendDisc(points.get(points.size() - 1), half, fringe, triangles);
            }
        }
        budget.triangles(triangles.size());
        return new SvgGeometry.Mesh(triangles);
    }

    // Ear clipping; stops when no ear can be clipped or the guard runs out.
    private static void triangulateSimplePolygon(
            List<SvgGeometry.Point> ring,
            List<SvgGeometry.Triangle> output
    ) {
        // Remaining polygon vertices, as indexes into ring; clipping an ear removes its tip from
        // this list.
        final List<Integer> indices = new ArrayList<>(ring.size());
        for (int index = 0; index < ring.size(); ++index) {
            indices.add(index);
        }

        // Upper bound on passes; each successful pass removes exactly one vertex.
        int guard = ring.size() * ring.size();
        while (indices.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            for (int cursor = 0; cursor < indices.size(); ++cursor) {
                final int previousIndex = indices.get(
                        (cursor + indices.size() - 1) % indices.size()
                );
                final int currentIndex = indices.get(cursor);
                final int nextIndex = indices.get((cursor + 1) % indices.size());
                final SvgGeometry.Point previous = ring.get(previousIndex);
                final SvgGeometry.Point current = ring.get(currentIndex);
                final SvgGeometry.Point next = ring.get(nextIndex);
                // Reflex and collinear corners are not ears; with the ring at positive area, a
                // convex corner has a cross product above EPSILON.
                if (cross(previous, current, next) <= EPSILON) {
                    continue;
                }

                boolean containsOtherVertex = false;
                // Any other remaining vertex inside or on the candidate triangle, within
                // tolerance, would make the clip cut across the polygon, so the corner is
                // rejected.
                for (int candidate : indices) {
                    if (candidate == previousIndex
                            || candidate == currentIndex
                            || candidate == nextIndex) {
                        continue;
                    }
                    if (insideTriangle(ring.get(candidate), previous, current, next)) {
                        containsOtherVertex = true;
                        break;
                    }
                }
                if (containsOtherVertex) {
                    continue;
                }

                output.add(core(previous, current, next));
                indices.remove(cursor);
                clipped = true;
                // The scan restarts after each clip because removing the tip shifts the positions
                // in indices.
                break;
            }
            // A full scan with no ear, as with a self-intersecting or degenerate ring, ends
            // clipping early.
            if (!clipped) {
                break;
            }
        }

        // The last three vertices form the final triangle only if clipping got that far and they
        // are not collinear; if clipping stopped with more vertices left, that remainder produces
        // no triangles.
        if (indices.size() == 3) {
            final SvgGeometry.Point a = ring.get(indices.get(0));
            final SvgGeometry.Point b = ring.get(indices.get(1));
            final SvgGeometry.Point c = ring.get(indices.get(2));
            if (Math.abs(cross(a, b, c)) > EPSILON) {
                output.add(core(a, b, c));
            }
        }
    }

    /**
     * Offsets every vertex outward and joins each edge to its offset copy with two triangles,
     * coverage 1 on the ring and 0 on the offset, so the band fades out across width. The ring
     * must have positive signed area for outward() to point away from the interior.
     */
    private static void appendFringe(
            List<SvgGeometry.Point> ring,
            double width,
            List<SvgGeometry.Triangle> output
    ) {
        final int count = ring.size();
        final SvgGeometry.Point[] outer = new SvgGeometry.Point[count];
        for (int index = 0; index < count; ++index) {
            final SvgGeometry.Point previous = ring.get((index + count - 1) % count);
            final SvgGeometry.Point current = ring.get(index);
            final SvgGeometry.Point next = ring.get((index + 1) % count);
            final SvgGeometry.Point previousNormal = outward(previous, current);
            final SvgGeometry.Point nextNormal = outward(current, next);
            final SvgGeometry.Point joined = new SvgGeometry.Point(
                    previousNormal.x() + nextNormal.x(),
                    previousNormal.y() + nextNormal.y()
            );
            final double joinedLength = Math.hypot(joined.x(), joined.y());
            // Opposite edge normals cancel at a spike that folds back on itself; the next edge's
            // normal is then used.
            final SvgGeometry.Point direction = joinedLength <= EPSILON
                    ? nextNormal
                    : new SvgGeometry.Point(joined.x() / joinedLength, joined.y() / joinedLength);

            // The dot product is the cosine between the corner direction and an edge normal;
            // dividing by it keeps the band width measured perpendicular to each edge. At a square
            // corner, normals (1,0) and (0,1) give direction (0.707,0.707), cosine 0.707 and
            // distance 1.414 times width. Sharp corners are limited to twice width.
            final double denominator = Math.max(0.5, direction.x() * nextNormal.x()
                    + direction.y() * nextNormal.y());
            final double distance = Math.min(width * 2.0, width / denominator);
            outer[index] = new SvgGeometry.Point(
                    current.x() + direction.x() * distance,
                    current.y() + direction.y() * distance
            );
        }

        for (int index = 0; index < count; ++index) {
            final int next = (index + 1) % count;
            // Inner vertices reuse the ring points, so the band shares its inner edges with the
            // core triangles.
            final SvgGeometry.Vertex innerA = vertex(ring.get(index), 1.0f);
            final SvgGeometry.Vertex innerB = vertex(ring.get(next), 1.0f);
            final SvgGeometry.Vertex outerA = vertex(outer[index], 0.0f);
            final SvgGeometry.Vertex outerB = vertex(outer[next], 0.0f);
            output.add(new SvgGeometry.Triangle(innerA, innerB, outerB));
            output.add(new SvgGeometry.Triangle(innerA, outerB, outerA));
        }
    }

    /**
     * Builds the stroke body as a rectangle reaching half on each side of the segment, split into
     * two core triangles. For (0,0) to (10,0) with half 2, the normal is (0,1) and the corners are
     * (0,2), (10,2), (0,-2) and (10,-2); square caps stretch this to x from -2 to 12. Zero-length
     * segments produce nothing.
     */
    private static void appendStrokeSegment(
            SvgGeometry.Point rawStart,
            SvgGeometry.Point rawEnd,
            double half,
            double fringe,
            String startCap,
            String endCap,
            List<SvgGeometry.Triangle> output
    ) {
        final double dx = rawEnd.x() - rawStart.x();
        final double dy = rawEnd.y() - rawStart.y();
        final double length = Math.hypot(dx, dy);
        if (length <= EPSILON) {
            return;
        }

        final double ux = dx / length;
        final double uy = dy / length;
        final double startExtension = "square".equals(startCap) ? half : 0.0;
        final double endExtension = "square".equals(endCap) ? half : 0.0;
        final SvgGeometry.Point start = new SvgGeometry.Point(
                rawStart.x() - ux * startExtension,
                rawStart.y() - uy * startExtension
        );
        final SvgGeometry.Point end = new SvgGeometry.Point(
                rawEnd.x() + ux * endExtension,
                rawEnd.y() + uy * endExtension
        );

        // Left normal: the unit direction turned a quarter turn, (-uy, ux).
        final double nx = -uy;
        final double ny = ux;
        final SvgGeometry.Point leftStart = new SvgGeometry.Point(
                start.x() + nx * half,
                start.y() + ny * half
        );
        final SvgGeometry.Point leftEnd = new SvgGeometry.Point(
                end.x() + nx * half,
                end.y() + ny * half
        );
        final SvgGeometry.Point rightStart = new SvgGeometry.Point(
                start.x() - nx * half,
                start.y() - ny * half
        );
        final SvgGeometry.Point rightEnd = new SvgGeometry.Point(
                end.x() - nx * half,
                end.y() - ny * half
        );

        output.add(core(leftStart, rightStart, rightEnd));
        output.add(core(leftStart, rightEnd, leftEnd));

        if (fringe <= EPSILON) {
            return;
        }
        // Each edge is fringed outward along its own normal. The two long edges always get a
        // fringe and the end edges only at butt ends; round ends get their fringe from the disc,
        // and square ends get none.
        appendEdgeFringe(leftStart, leftEnd, nx, ny, fringe, output);
        appendEdgeFringe(rightEnd, rightStart, -nx, -ny, fringe, output);
        if ("butt".equals(startCap)) {
            appendEdgeFringe(rightStart, leftStart, -ux, -uy, fringe, output);
        }
        if ("butt".equals(endCap)) {
            appendEdgeFringe(leftEnd, rightEnd, ux, uy, fringe, output);
        }
    }

    /**
     * Extrudes the edge by width along the given unit normal and fills the quad with two triangles
     * fading from coverage 1 on the edge to 0 on the offset copy.
     */
    private static void appendEdgeFringe(
            SvgGeometry.Point first,
            SvgGeometry.Point second,
            double nx,
            double ny,
            double width,
            List<SvgGeometry.Triangle> output
    ) {
        final SvgGeometry.Point outerFirst = new SvgGeometry.Point(
                first.x() + nx * width,
                first.y() + ny * width
        );
        final SvgGeometry.Point outerSecond = new SvgGeometry.Point(
                second.x() + nx * width,
                second.y() + ny * width
        );
        output.add(new SvgGeometry.Triangle(
                vertex(first, 1.0f),
                vertex(second, 1.0f),
                vertex(outerSecond, 0.0f)
        ));
        output.add(new SvgGeometry.Triangle(
                vertex(first, 1.0f),
                vertex(outerSecond, 0.0f),
                vertex(outerFirst, 0.0f)
        ));
    }

    /**
     * Approximates a circle by a fan of triangles around its center. The segment count ceil(pi *
     * max(1, radius) / 1.5) is clamped to 12..48: radius 2 gives 5, raised to 12, and radius 10
     * gives 21. Points run in increasing angle, so the ring has positive signed area and
     * appendFringe can use it.
     */
    private static void appendDisc(
            SvgGeometry.Point center,
            double radius,
            double fringe,
            List<SvgGeometry.Triangle> output
    ) {
        final int segments = Math.max(
                12,
                Math.min(48, (int) Math.ceil(Math.PI * Math.max(1.0, radius) / 1.5))
        );
        final List<SvgGeometry.Point> ring = new ArrayList<>(segments);
        for (int index = 0; index < segments; ++index) {
            final double angle = Math.PI * 2.0 * index / segments;
            ring.add(new SvgGeometry.Point(
                    center.x() + Math.cos(angle) * radius,
                    center.y() + Math.sin(angle) * radius
            ));
        }
        for (int index = 0; index < segments; ++index) {
            output.add(core(center, ring.get(index), ring.get((index + 1) % segments)));
        }
        if (fringe > EPSILON) {
            appendFringe(ring, fringe, output);
        }
    }

    /**
     * Unit normal (dy, -dx) of the edge, pointing away from the interior of a positive-area ring.
     * A zero-length edge gives a zero vector, so a fringe corner then depends on its other edge
     * alone.
     */
    private static SvgGeometry.Point outward(
            SvgGeometry.Point start,
            SvgGeometry.Point end
    ) {
        final double dx = end.x() - start.x();
        final double dy = end.y() - start.y();
        final double length = Math.hypot(dx, dy);
        return length <= EPSILON
                ? new SvgGeometry.Point(0.0, 0.0)
                : new SvgGeometry.Point(dy / length, -dx / length);
    }

    /**
     * Solid triangle: every vertex has full coverage.
     */
    private static SvgGeometry.Triangle core(
            SvgGeometry.Point a,
            SvgGeometry.Point b,
            SvgGeometry.Point c
    ) {
        return new SvgGeometry.Triangle(
                vertex(a, 1.0f),
                vertex(b, 1.0f),
                vertex(c, 1.0f)
        );
    }

    /**
     * Narrows the coordinates to float for the mesh vertex.
     */
    private static SvgGeometry.Vertex vertex(SvgGeometry.Point point, float coverage) {
        return new SvgGeometry.Vertex((float) point.x(), (float) point.y(), coverage);
    }

    /**
     * Z component of (first - origin) x (second - origin), which is twice the signed triangle
     * area. It is positive when the three points run in positive orientation and zero when they
     * are collinear.
     */
    private static double cross(
            SvgGeometry.Point origin,
            SvgGeometry.Point first,
            SvgGeometry.Point second
    ) {
        return (first.x() - origin.x()) * (second.y() - origin.y())
                - (first.y() - origin.y()) * (second.x() - origin.x());
    }

    /**
     * Assumes a, b, c are in positive orientation, as ears are. The point counts as inside when it
     * is left of or on every edge within EPSILON, so boundary points also block an ear.
     */
    private static boolean insideTriangle(
            SvgGeometry.Point point,
            SvgGeometry.Point a,
            SvgGeometry.Point b,
            SvgGeometry.Point c
    ) {
        final double first = cross(a, b, point);
        final double second = cross(b, c, point);
        final double third = cross(c, a, point);
        return first >= -EPSILON && second >= -EPSILON && third >= -EPSILON;
    }

    /**
     * Shoelace formula: the square (0,0), (1,0), (1,1), (0,1) gives +1, and the reversed order
     * gives -1.
     */
    private static double signedArea(List<SvgGeometry.Point> ring) {
        double area = 0.0;
        for (int index = 0; index < ring.size(); ++index) {
            final SvgGeometry.Point a = ring.get(index);
            final SvgGeometry.Point b = ring.get((index + 1) % ring.size());
            area += a.x() * b.y() - b.x() * a.y();
        }
        return area * 0.5;
    }

    /**
     * Copies the points, with null becoming an empty list, then strips each trailing point equal
     * to the first while more than one remains: A, B, A, A becomes A, B. Only the copy is
     * modified.
     */
    private static List<SvgGeometry.Point> normalizedClosedPoints(
            List<SvgGeometry.Point> raw
    ) {
        final List<SvgGeometry.Point> result = new ArrayList<>(
                Objects.requireNonNullElse(raw, List.of())
        );
        while (result.size() > 1 && same(result.get(0), result.get(result.size() - 1))) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /**
     * Reverses a copy, leaving the argument untouched.
     */
    private static List<SvgGeometry.Point> reversed(
            List<SvgGeometry.Point> points
    ) {
        final List<SvgGeometry.Point> result = new ArrayList<>(points);
        Collections.reverse(result);
        return result;
    }

    /**
     * Each axis is compared separately within EPSILON.
     */
    private static boolean same(
            SvgGeometry.Point first,
            SvgGeometry.Point second
    ) {
        return Math.abs(first.x() - second.x()) <= EPSILON
                && Math.abs(first.y() - second.y()) <= EPSILON;
    }

    /**
     * Trims the input and lower-cases it in the root locale, then returns the matching supported
     * spelling. Null or unrecognized input gives the fallback, so " Round " yields round and
     * dashed yields the default.
     */
    private static String keyword(
            String raw,
            String fallback,
            String... supported
    ) {
        final String clean = Objects.requireNonNullElse(raw, "").trim().toLowerCase(Locale.ROOT);
        for (String value : supported) {
            if (value.equals(clean)) {
                return value;
            }
        }
        return fallback;
    }
}
