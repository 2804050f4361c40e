/*
 * Converts an SVG element tree into a scene of colored triangle meshes. compile checks the root
 * tag and the viewport, passes each element through SvgSecurityPolicy, and builds the root
 * transform from the viewBox and the root's transform attribute. It then walks the children
 * depth-first, multiplying transform and opacity down through groups. Each shape becomes
 * local-space contours, which the tessellator fills and/or strokes before the mesh is transformed
 * and stored with its paint color. One budget counts nodes, points, segments and triangles for the
 * whole walk; an element's argument errors become diagnostics and only that element is skipped.
 */
package fr.renrenix.rp.client.ui.engine.svg;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Compiles a restricted SVG element subset into tessellated draw commands. */
public final class SvgSceneCompiler {
    private final SvgPathParser pathParser = new SvgPathParser();
    private final SvgCurveFlattener flattener = new SvgCurveFlattener();
    private final SvgTessellator tessellator = new SvgTessellator();

    /**
     * Returns an empty scene with a reason for a bad root or viewport; otherwise returns whatever
     * commands were gathered, even if the walk stopped early, with the diagnostics and budget
     * counters.
     */
    public SvgScene compile(
            UiElement root,
            ResolvedStyles styles,
            double viewportX,
            double viewportY,
            double viewportWidth,
            double viewportHeight,
            double inheritedOpacity) {
        Objects.requireNonNull(root, "root"); Objects.requireNonNull(styles, "styles");
        // A viewport of width or height zero, for example, yields no scene at all rather than a
        // degenerate transform.
        if (!SvgElements.isRoot(root.tagName()) || viewportWidth <= 0d || viewportHeight <= 0d) return SvgScene.empty("SVG root or viewport is invalid");
        List<SvgScene.DrawCommand> commands = new ArrayList<>();
        List<String> diagnostics = new ArrayList<>();
        SvgLimits.Budget budget = new SvgLimits.Budget();
        try {
            // Only here is root=true passed, so the svg root tag is accepted at the top and
            // nowhere below it.
            reject(root, true);
            SvgViewBox box = SvgViewBox.parse(root.attribute("viewbox"), viewportWidth, viewportHeight);
            // Children inherit this product of the viewBox-to-viewport mapping and the root's own
            // transform attribute.
            SvgTransform rootTransform = box.toViewport(viewportX, viewportY, viewportWidth, viewportHeight).multiply(SvgTransform.parse(root.attribute("transform")));
            // Children of the root start at depth 1, and the starting opacity is clamped to 0..1
            // with a non-finite value treated as 1.
            visitChildren(root, styles, rootTransform, clamp(inheritedOpacity), 1, budget, commands, diagnostics);
        } catch (IllegalArgumentException exception) {
            diagnostics.add(exception.getMessage());
        }
        return new SvgScene(commands, diagnostics, budget.nodes(), budget.flattenedSegments(), budget.triangles());
    }

    private void visitChildren(
            UiElement parent,
            ResolvedStyles styles,
            SvgTransform inherited,
            double opacity,
            int depth,
            SvgLimits.Budget budget,
            List<SvgScene.DrawCommand> commands,
            List<String> diagnostics) {
        // Since the root's children sit at depth 1, a chain of 31 nested groups is accepted and a
        // 32nd nested group throws here, even if it is empty.
        if (depth > 32) throw new SvgLimits.BudgetExceededException("SVG nesting limit exceeded");
        for (UiElement child : parent.childElements()) {
            // Charged before the policy and visibility checks, so rejected and hidden children
            // still count against the node budget.
            budget.node();
            try {
                reject(child, false);
                ComputedStyle style = styles.get(child);
                // A hidden group skips its whole subtree.
                if (style.is("display", "none") || style.is("visibility", "hidden")) continue;
                // Opacity multiplies down the tree: a parent at 0.5 and opacity "0.4" give 0.2,
                // and an unparsable value counts as 1.
                double childOpacity = opacity * clamp(number(style.value("opacity", "1"), 1d));
                SvgTransform transform = inherited.multiply(SvgTransform.parse(child.attribute("transform")));
                // Groups draw nothing themselves and only pass on the combined transform and
                // opacity.
                if ("g".equals(child.tagName())) { visitChildren(child, styles, transform, childOpacity, depth + 1, budget, commands, diagnostics); continue; }
                // Contours stay in local coordinates; the transform only sets how densely curves
                // are sampled.
                List<SvgGeometry.Contour> contours = contours(child, transform, budget);
                SvgPaint paint = SvgPaint.resolve(style, childOpacity);
                // The tolerance is in local units so that it stays about 0.75 after scaling, so a
                // maximum scale of 3 gives 0.25; the floor prevents division by zero.
                double tolerance = 0.75d / Math.max(1.0E-6d, transform.maximumScale());
                if (paint.fill() != null && isFillable(child.tagName())) {
                    // Tessellation runs in local space and the resulting mesh is then moved by the
                    // element's transform.
                    add(commands, tessellator.fill(contours, tolerance, budget).transform(transform), paint.fill());
                }
                if (paint.stroke() != null && paint.strokeWidth() > 0d) {
                    add(commands, tessellator.stroke(contours, paint.strokeWidth(), tolerance, paint.lineCap(), paint.lineJoin(), budget).transform(transform), paint.stroke());
                }
            } catch (SvgLimits.BudgetExceededException exception) {
                // Rethrown so that an exhausted budget ends the walk instead of skipping only this
                // element.
                throw exception;
            } catch (IllegalArgumentException exception) {
                // The message is prefixed with the tag, and the loop goes on with the next
                // sibling.
                diagnostics.add("<" + child.tagName() + ">: " + exception.getMessage());
            }
        }
    }

    private List<SvgGeometry.Contour> contours(UiElement element, SvgTransform transform, SvgLimits.Budget budget) {
        return switch (element.tagName()) {
            case "path" -> pathContours(element, transform, budget);
            case "rect" -> rectangle(element, budget);
            case "circle" -> ellipse(element, true, transform, budget);
            case "ellipse" -> ellipse(element, false, transform, budget);
            case "line" -> line(element, budget);
            case "polyline" -> poly(element, false, budget);
            case "polygon" -> poly(element, true, budget);
            // Allowed tags with no geometry produce no contours and so draw nothing.
            default -> List.of();
        };
    }

    private List<SvgGeometry.Contour> pathContours(UiElement element, SvgTransform transform, SvgLimits.Budget budget) {
        SvgPath path = pathParser.parse(element.attribute("d"));
        budget.authoredPoints(path.commands().size());
        // Curves are flattened at a third of the tessellation tolerance, scaled the same way.
        return flattener.flatten(path, 0.25d / Math.max(1.0E-6d, transform.maximumScale()), budget);
    }

    private static List<SvgGeometry.Contour> rectangle(UiElement element, SvgLimits.Budget budget) {
        double x = coordinate(element, "x", 0d), y = coordinate(element, "y", 0d);
        double width = nonNegative(element, "width", 0d), height = nonNegative(element, "height", 0d);
        // A zero size gives no contour, while a negative size has already thrown.
        if (width == 0d || height == 0d) return List.of();
        List<SvgGeometry.Point> points = List.of(new SvgGeometry.Point(x, y), new SvgGeometry.Point(x + width, y),
                new SvgGeometry.Point(x + width, y + height), new SvgGeometry.Point(x, y + height));
        budget.authoredPoints(points.size());
        return List.of(new SvgGeometry.Contour(points, true));
    }

    private static List<SvgGeometry.Contour> ellipse(UiElement element, boolean circle, SvgTransform transform, SvgLimits.Budget budget) {
        double cx = coordinate(element, "cx", 0d), cy = coordinate(element, "cy", 0d);
        // A circle uses r for both radii.
        double rx = nonNegative(element, circle ? "r" : "rx", 0d), ry = circle ? rx : nonNegative(element, "ry", 0d);
        if (rx == 0d || ry == 0d) return List.of();
        double scale = Math.max(rx, ry) * Math.max(1.0E-6d, transform.maximumScale());
        // Segment count grows with the square root of the on-screen radius: r=10 at scale 1 gives
        // ceil(pi*sqrt(40)) = 20, while r=1 gives 7 and is raised to the minimum of 12; 512 is the
        // maximum.
        int count = Math.max(12, Math.min(512, (int) Math.ceil(Math.PI * Math.sqrt(scale / 0.25d))));
        List<SvgGeometry.Point> points = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Points are evenly spaced, starting at (cx+rx, cy).
            double angle = Math.PI * 2d * index / count;
            points.add(new SvgGeometry.Point(cx + Math.cos(angle) * rx, cy + Math.sin(angle) * ry));
        }
        budget.authoredPoints(points.size());
        return List.of(new SvgGeometry.Contour(points, true));
    }

    private static List<SvgGeometry.Contour> line(UiElement element, SvgLimits.Budget budget) {
        List<SvgGeometry.Point> points = List.of(
                new SvgGeometry.Point(coordinate(element, "x1", 0d), coordinate(element, "y1", 0d)),
                new SvgGeometry.Point(coordinate(element, "x2", 0d), coordinate(element, "y2", 0d)));
        // Always an open two-point contour, charged even when both ends coincide.
        budget.authoredPoints(2); return List.of(new SvgGeometry.Contour(points, false));
    }

    private static List<SvgGeometry.Contour> poly(UiElement element, boolean closed, SvgLimits.Budget budget) {
        // An empty points attribute gives nothing and charges no budget.
        String text = element.attribute("points").trim(); if (text.isEmpty()) return List.of();
        // Commas act as separators, so "1,2 3,4" splits into four numbers, and an odd count is
        // rejected.
        String[] parts = text.replace(',', ' ').trim().split("\\s+");
        if ((parts.length & 1) != 0) throw new IllegalArgumentException("points expects coordinate pairs");
        List<SvgGeometry.Point> points = new ArrayList<>(parts.length / 2);
        for (int i = 0; i < parts.length; i += 2) points.add(new SvgGeometry.Point(parseCoordinate(parts[i], "point x"), parseCoordinate(parts[i+1], "point y")));
        budget.authoredPoints(points.size());
        // A single point is still charged to the budget but yields no contour.
        return points.size() < 2 ? List.of() : List.of(new SvgGeometry.Contour(points, closed));
    }

    private static void reject(UiElement element, boolean root) {
        // The policy's rejection message is thrown as an argument exception so that the same catch
        // blocks that handle parse errors also handle forbidden content.
        SvgSecurityPolicy.rejection(element.tagName(), element.attributes(), root).ifPresent(message -> {throw new IllegalArgumentException(message);});
    }
    private static boolean isFillable(String tag) { return !"line".equals(tag) && !"polyline".equals(tag); }
    /**
     * Empty meshes and colors whose top eight bits are zero are dropped.
     */
    private static void add(List<SvgScene.DrawCommand> commands, SvgGeometry.Mesh mesh, int color) { if (!mesh.isEmpty() && (color >>> 24) != 0) commands.add(new SvgScene.DrawCommand(mesh, color)); }
    private static double coordinate(UiElement element, String name, double fallback) { String raw = element.attribute(name).trim(); return raw.isEmpty() ? fallback : parseCoordinate(raw, name); }
    private static double nonNegative(UiElement element, String name, double fallback) { double value=coordinate(element,name,fallback); if(value<0)throw new IllegalArgumentException(name+" cannot be negative"); return value; }
    private static double parseCoordinate(String raw, String name) {
        // Accepts an optional "px" suffix in any case, so " 12PX " parses as 12.
        String clean=raw.trim().toLowerCase(Locale.ROOT); if(clean.endsWith("px")) clean=clean.substring(0,clean.length()-2).trim();
        // The finiteness check is left to SvgLimits, and a parse failure is rewrapped with the
        // attribute name.
        try { return SvgLimits.finiteCoordinate(Double.parseDouble(clean), name); } catch(NumberFormatException exception){throw new IllegalArgumentException(name+" must be a number");}
    }
    /**
     * A null, blank, unparsable or non-finite value gives the fallback instead of an exception.
     */
    private static double number(String raw, double fallback){try{double v=Double.parseDouble(Objects.requireNonNullElse(raw,"").trim()); return Double.isFinite(v)?v:fallback;}catch(NumberFormatException ignored){return fallback;}}
    /**
     * A non-finite value becomes 1 before clamping.
     */
    private static double clamp(double value){return Math.max(0d,Math.min(1d,Double.isFinite(value)?value:1d));}
}
