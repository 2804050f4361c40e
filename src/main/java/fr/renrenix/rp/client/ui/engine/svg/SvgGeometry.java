/*
 * Value types passed between flattening, tessellation and drawing: double points checked against
 * coordinate bounds, polyline contours, float vertices carrying a coverage value, and triangle
 * meshes that a transform can remap.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import java.util.ArrayList;
import java.util.List;

public final class SvgGeometry {
    private SvgGeometry() {}

    public record Point(double x, double y) {
        public Point {
            // Every Point, including results of add and multiply, throws IllegalArgumentException
            // for a non-finite coordinate or one beyond MAX_COORDINATE, so arithmetic fails rather
            // than drifting out of range.
            SvgLimits.finiteCoordinate(x, "SVG x");
            SvgLimits.finiteCoordinate(y, "SVG y");
        }
        public Point add(Point other) { return new Point(x + other.x, y + other.y); }
        public Point multiply(double factor) { return new Point(x * factor, y * factor); }
    }

    public record Contour(List<Point> points, boolean closed) {
        public Contour { points = List.copyOf(points); }
    }

    public record Vertex(float x, float y, float coverage) {
        public Vertex {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(coverage))
                throw new IllegalArgumentException("SVG vertex values must be finite");
            // Coverage is clamped after the finiteness check, so 1.5 becomes 1.0 and -0.2 becomes
            // 0.0.
            coverage = Math.max(0.0F, Math.min(1.0F, coverage));
        }
    }

    public record Triangle(Vertex first, Vertex second, Vertex third) {}

    public record Mesh(List<Triangle> triangles) {
        public static final Mesh EMPTY = new Mesh(List.of());
        public Mesh { triangles = List.copyOf(triangles); }
        public boolean isEmpty() { return triangles.isEmpty(); }
        public Mesh transform(SvgTransform transform) {
            // Returns this same instance when nothing would move; otherwise coordinates are mapped
            // in double precision, narrowed to float, and coverage is kept.
            if (isEmpty() || transform.isIdentity()) return this;
            List<Triangle> result = new ArrayList<>(triangles.size());
            for (Triangle triangle : triangles)
                result.add(new Triangle(transform(triangle.first(), transform), transform(triangle.second(), transform), transform(triangle.third(), transform)));
            return new Mesh(result);
        }
        private static Vertex transform(Vertex vertex, SvgTransform transform) {
            Point point = transform.apply(vertex.x(), vertex.y());
            return new Vertex((float) point.x(), (float) point.y(), vertex.coverage());
        }
    }
}
