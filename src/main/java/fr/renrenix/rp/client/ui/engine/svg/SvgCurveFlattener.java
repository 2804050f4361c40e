/*
 * Converts a parsed path into polyline contours by walking its commands with a running current
 * point and subpath start, appending line endpoints directly and subdividing cubic and quadratic
 * curves until each piece lies within tolerance of its chord. Each point that append actually adds
 * is charged to the shared budget, so a large path can fail with BudgetExceededException partway
 * through. Closed subpaths become closed contours; a run left open when a new moveto arrives or
 * the commands end becomes an open contour.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.ArrayList;
import java.util.List;

public final class SvgCurveFlattener {
    public List<SvgGeometry.Contour> flatten(SvgPath path, double tolerance, SvgLimits.Budget budget) {
        // The 1.0E-6 floor means a zero or negative tolerance still accepts pieces flat to within
        // that margin, not only exactly collinear ones.
        double safeTolerance = Math.max(1.0E-6, tolerance);
        List<SvgGeometry.Contour> result = new ArrayList<>();
        List<SvgGeometry.Point> points = null;
        SvgGeometry.Point current = new SvgGeometry.Point(0.0, 0.0);
        SvgGeometry.Point start = current;
        for (SvgPath.Command command : path.commands()) {
            if (command instanceof SvgPath.MoveTo move) {
                // A moveto flushes the previous unclosed run only when it has at least two points,
                // so a lone moveto produces nothing.
                if (points != null && points.size() > 1) result.add(new SvgGeometry.Contour(points, false));
                points = new ArrayList<>();
                current = move.point();
                start = current;
                points.add(current);
            } else if (command instanceof SvgPath.LineTo line) {
                // ensure restarts a contour at the current point when a drawing command comes
                // first or follows a close, so "L 5 5" with no moveto draws from the origin (0,0).
                points = ensure(points, current); append(points, line.point(), budget); current = line.point();
            } else if (command instanceof SvgPath.CubicTo cubic) {
                points = ensure(points, current); flattenCubic(points, current, cubic.control1(), cubic.control2(), cubic.point(), safeTolerance, 0, budget);
                current = cubic.point();
            } else if (command instanceof SvgPath.QuadraticTo quadratic) {
                points = ensure(points, current); flattenQuadratic(points, current, quadratic.control(), quadratic.point(), safeTolerance, 0, budget);
                current = quadratic.point();
            } else if (command instanceof SvgPath.Close) {
                points = ensure(points, current);
                // The start point is appended only if the pen is elsewhere, and the contour needs
                // more than two points, so "M 0 0 Z" yields nothing.
                if (!same(current, start)) append(points, start, budget);
                if (points.size() > 2) result.add(new SvgGeometry.Contour(points, true));
                points = null;
                current = start;
            }
        }
        if (points != null && points.size() > 1) result.add(new SvgGeometry.Contour(points, false));
        return List.copyOf(result);
    }

    /**
     * Splits the cubic at t = 0.5 with de Casteljau midpoints until both controls lie within
     * tolerance of the chord or the depth reaches MAX_CURVE_RECURSION, capping one curve at 2^10 =
     * 1024 segments. Example: (0,0), controls (0,10) and (10,10), end (10,0) has flatness 10, so
     * it splits at (5,7.5) from p012 (2.5,7.5) and p123 (7.5,7.5).
     */
    private static void flattenCubic(List<SvgGeometry.Point> output, SvgGeometry.Point start,
            SvgGeometry.Point control1, SvgGeometry.Point control2, SvgGeometry.Point end,
            double tolerance, int depth, SvgLimits.Budget budget) {
        double flatness = Math.max(distanceToLine(control1, start, end), distanceToLine(control2, start, end));
        if (flatness <= tolerance || depth >= SvgLimits.MAX_CURVE_RECURSION) {
            append(output, end, budget);
            return;
        }
        SvgGeometry.Point p01 = midpoint(start, control1);
        SvgGeometry.Point p12 = midpoint(control1, control2);
        SvgGeometry.Point p23 = midpoint(control2, end);
        SvgGeometry.Point p012 = midpoint(p01, p12);
        SvgGeometry.Point p123 = midpoint(p12, p23);
        SvgGeometry.Point split = midpoint(p012, p123);
        flattenCubic(output, start, p01, p012, split, tolerance, depth + 1, budget);
        flattenCubic(output, split, p123, p23, end, tolerance, depth + 1, budget);
    }

    private static void flattenQuadratic(List<SvgGeometry.Point> output, SvgGeometry.Point start,
            SvgGeometry.Point control, SvgGeometry.Point end, double tolerance, int depth,
            SvgLimits.Budget budget) {
        if (distanceToLine(control, start, end) <= tolerance || depth >= SvgLimits.MAX_CURVE_RECURSION) {
            append(output, end, budget); return;
        }
        SvgGeometry.Point left = midpoint(start, control);
        SvgGeometry.Point right = midpoint(control, end);
        SvgGeometry.Point split = midpoint(left, right);
        flattenQuadratic(output, start, left, split, tolerance, depth + 1, budget);
        flattenQuadratic(output, split, right, end, tolerance, depth + 1, budget);
    }

    private static List<SvgGeometry.Point> ensure(List<SvgGeometry.Point> points, SvgGeometry.Point current) {
        if (points != null) return points;
        List<SvgGeometry.Point> created = new ArrayList<>(); created.add(current); return created;
    }
    /**
     * A point within 1.0E-7 of the last one is dropped, so repeated points add no zero-length
     * segment and use no budget.
     */
    private static void append(List<SvgGeometry.Point> points, SvgGeometry.Point point, SvgLimits.Budget budget) {
        if (!points.isEmpty() && same(points.get(points.size() - 1), point)) return;
        points.add(point); budget.flattenedSegment();
    }
    private static boolean same(SvgGeometry.Point first, SvgGeometry.Point second) {
        return Math.abs(first.x() - second.x()) < 1.0E-7 && Math.abs(first.y() - second.y()) < 1.0E-7;
    }
    private static SvgGeometry.Point midpoint(SvgGeometry.Point first, SvgGeometry.Point second) {
        return new SvgGeometry.Point((first.x() + second.x()) * 0.5, (first.y() + second.y()) * 0.5);
    }
    /**
     * Perpendicular distance from point to the line through start and end, as cross-product
     * magnitude over chord length: (0,10) against (0,0)-(10,0) gives 100 / 10 = 10. A chord
     * shorter than 1.0E-7 falls back to distance from start, so a curve whose ends meet is judged
     * by how far its controls stray.
     */
    private static double distanceToLine(SvgGeometry.Point point, SvgGeometry.Point start, SvgGeometry.Point end) {
        double dx = end.x() - start.x(), dy = end.y() - start.y();
        double length = Math.hypot(dx, dy);
        if (length <= 1.0E-7) return Math.hypot(point.x() - start.x(), point.y() - start.y());
        return Math.abs(dy * point.x() - dx * point.y() + end.x() * start.y() - end.y() * start.x()) / length;
    }
}
