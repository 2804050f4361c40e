/*
 * Rasterizes rounded rectangles, borders, outlines and gradients into axis-aligned rectangles,
 * each submitted through the context's method_25294 or method_25296. Per-shape geometry is built
 * once for each width, height and normalized radii, then reused from a shared least-recently-used
 * cache guarded by synchronization. That geometry holds per-row left and right insets, per-column
 * top and bottom insets, row runs merged across equal insets, and partial-coverage edge pixels.
 * Fill paths turn the geometry into FillRun or GradientRun lists, which may be clipped and merged,
 * and report the count to UiRenderMetrics.fallbackShape before painting. Side outlines are built
 * row by row through FillRunCollector, with fractional border ends blended into single pixels.
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_332;
import net.minecraft.class_4587;

/** Compact rounded rectangle renderer that only uses rectangular GUI submissions. */
public final class ShapeRenderer {
    /**
     * Upper bound on cached geometries; once an insert pushes the map past 256 entries, the least
     * recently used one is evicted.
     */
    private static final int MAX_GEOMETRIES = 256;
    /**
     * Gradient column budget for a two-stop linear gradient; more stops divide it, down to the
     * floor of 12 set in roundedLinearGradient.
     */
    private static final int MAX_LINEAR_COLUMNS = 96;
    /**
     * Horizontal cell budget for radial gradients; the column step is ceil(width / 48).
     */
    private static final int MAX_RADIAL_COLUMNS = 48;
    private static final int MAX_RADIAL_ROWS = 32;
    /**
     * The third constructor argument enables access order, so computeIfAbsent hits move an entry
     * to the tail and removeEldestEntry drops the head. The map itself is unsynchronized;
     * geometry() locks on it for every lookup and insert.
     */
    private static final Map<GeometryKey, RowGeometry> GEOMETRIES = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<GeometryKey, RowGeometry> eldest) {
            return size() > MAX_GEOMETRIES;
        }
    };

    /**
     * Static helpers only; no instances.
     */
    private ShapeRenderer() {}

    /**
     * CornerRadii.uniform floors a negative radius to 0, so a negative value draws square corners.
     */
    public static void roundedRect(class_332 context, int x, int y, int width, int height, int radius, int color) {
        roundedRect(context, x, y, width, height, CornerRadii.uniform(radius), color);
    }

    /**
     * A width or height of zero or less, or an alpha byte of 0, draws nothing. The submission
     * count is taken before painting and matches the paint loops: one per row run, plus one per
     * edge pixel whose coverage-scaled color keeps a nonzero alpha.
     */
    public static void roundedRect(class_332 context, int x, int y, int width, int height, CornerRadii radii, int color) {
        if (width <= 0 || height <= 0 || (color >>> 24) == 0) return;
        RowGeometry geometry = geometry(width, height, radii);
        int submissions = geometry.runs().size();
        for (EdgePixel edge : geometry.edges()) {
            if (CssColor.multiplyAlpha(color, edge.coverage()) >>> 24 != 0) submissions++;
        }
        UiRenderMetrics.fallbackShape(submissions);
        for (RowRun run : geometry.runs()) {
            // Row runs store the right side as an inset, so the right coordinate is x + width -
            // inset; for width 20 and inset 3 that is x + 17.
            context.method_25294(x + run.left(), y + run.startRow(), x + width - run.right(), y + run.endRow(), color);
        }
        // Edge pixels sit one column outside each run (left at inset - 1, right at width - inset),
        // so they never overlap the solid fill.
        for (EdgePixel edge : geometry.edges()) {
            int antialiased = CssColor.multiplyAlpha(color, edge.coverage());
            if (antialiased >>> 24 != 0) {
                context.method_25294(x + edge.column(), y + edge.row(), x + edge.column() + 1, y + edge.row() + 1, antialiased);
            }
        }
    }

    /**
     * Builds the same pixels as roundedRect in local coordinates, with right converted from an
     * inset to an absolute column. Solid runs come first, then the visible edge pixels, as an
     * unmodifiable list.
     */
    static List<FillRun> roundedRectRuns(int width, int height, CornerRadii radii, int color) {
        if (width <= 0 || height <= 0 || (color >>> 24) == 0) return List.of();
        RowGeometry geometry = geometry(width, height, radii);
        List<FillRun> runs = new ArrayList<>(geometry.runs().size() + geometry.edges().size());
        for (RowRun run : geometry.runs()) runs.add(new FillRun(run.startRow(), run.endRow(), run.left(), width - run.right(), color));
        for (EdgePixel edge : geometry.edges()) {
            int antialiased = CssColor.multiplyAlpha(color, edge.coverage());
            if (antialiased >>> 24 != 0)
                runs.add(new FillRun(edge.row(), edge.row() + 1, edge.column(), edge.column() + 1, antialiased));
        }
        return List.copyOf(runs);
    }

    /**
     * The clip rectangle is in the same space as x and y; runs are clipped in local space, then
     * translated by x and y when painted. Only the surviving, merged runs are counted.
     */
    static void roundedRectClipped(class_332 context, int x, int y, int width, int height,
            CornerRadii radii, int color, ClipRect clip) {
        List<FillRun> runs = clippedRuns(roundedRectRuns(width, height, radii, color), x, y, clip);
        UiRenderMetrics.fallbackShape(runs.size());
        for (FillRun run : runs) {
            context.method_25294(x + run.left(), y + run.startRow(), x + run.right(), y + run.endRow(), run.color());
        }
    }

    /**
     * The clip is converted into run-local space by subtracting the origin. Each run is
     * intersected with it, and empty results are dropped. Survivors are grouped by left, right and
     * color, and overlapping or touching row intervals are merged: rows [0,3) and [3,5) with the
     * same key become [0,5). Output follows the first appearance of each key, then ascending rows
     * within a key.
     */
    static List<FillRun> clippedRuns(List<FillRun> source, int originX, int originY, ClipRect clip) {
        // A null or empty clip yields an empty list, not an unclipped one.
        if (source == null || source.isEmpty() || clip == null || clip.empty()) return List.of();
        Map<FillKey, List<RowInterval>> intervals = new LinkedHashMap<>();
        for (FillRun run : source) {
            int left = Math.max(run.left(), clip.left() - originX);
            int right = Math.min(run.right(), clip.right() - originX);
            int top = Math.max(run.startRow(), clip.top() - originY);
            int bottom = Math.min(run.endRow(), clip.bottom() - originY);
            if (right <= left || bottom <= top) continue;
            intervals.computeIfAbsent(new FillKey(left, right, run.color()), ignored -> new ArrayList<>())
                    .add(new RowInterval(top, bottom));
        }
        List<FillRun> result = new ArrayList<>();
        for (Map.Entry<FillKey, List<RowInterval>> entry : intervals.entrySet()) {
            List<RowInterval> rows = entry.getValue();
            rows.sort(Comparator.comparingInt(RowInterval::start));
            // Every list holds at least one interval, because computeIfAbsent adds the interval in
            // the same step that creates the list.
            int start = rows.get(0).start(), end = rows.get(0).end();
            for (int index = 1; index < rows.size(); index++) {
                RowInterval next = rows.get(index);
                // The test uses <= so that intervals which only touch also join.
                if (next.start() <= end) end = Math.max(end, next.end());
                else {
                    result.add(entry.getKey().run(start, end));
                    start = next.start();
                    end = next.end();
                }
            }
            // Flushes the interval still open after the loop.
            result.add(entry.getKey().run(start, end));
        }
        return List.copyOf(result);
    }

    /**
     * Border thickness is clamped to between 0 and half the smaller side, so the inner size cannot
     * go negative. Width 10, height 6 and border 5 give 3, leaving a 4x0 inner shape that
     * roundedRect skips. The border color fills the whole shape first, then the background is
     * painted over an inset shape whose radius is reduced by the border, floored at 0: radius 8
     * with border 2 gives 6.
     */
    public static void roundedBorder(class_332 context, int x, int y, int width, int height, int radius,
            int borderWidth, int borderColor, int backgroundColor) {
        int safeBorder = Math.max(0, Math.min(borderWidth, Math.min(width, height) / 2));
        if (safeBorder == 0) {
            roundedRect(context, x, y, width, height, radius, backgroundColor);
            return;
        }
        roundedRect(context, x, y, width, height, radius, borderColor);
        roundedRect(context, x + safeBorder, y + safeBorder, width - safeBorder * 2, height - safeBorder * 2,
                Math.max(0, radius - safeBorder), backgroundColor);
    }

    /**
     * Draws one two-color submission per row run, sampled at the run's first and last row. With
     * height 11, a run covering rows 0 to 4 gets progress 0.0 and 0.4. It returns early only when
     * both colors have alpha 0. No antialiased edge pixels are drawn.
     */
    public static void roundedVerticalGradient(class_332 context, int x, int y, int width, int height, int radius,
            int startColor, int endColor) {
        if (width <= 0 || height <= 0 || ((startColor | endColor) >>> 24) == 0) return;
        RowGeometry geometry = geometry(width, height, CornerRadii.uniform(radius));
        UiRenderMetrics.fallbackShape(geometry.runs().size());
        for (RowRun run : geometry.runs()) {
            int start = interpolateArgb(startColor, endColor, progress(run.startRow(), height));
            int end = interpolateArgb(startColor, endColor, progress(Math.max(run.startRow(), run.endRow() - 1), height));
            context.method_25296(x + run.left(), y + run.startRow(), x + width - run.right(), y + run.endRow(), start, end);
        }
    }

    /**
     * Splits the shape into vertical strips. The budget is 96 divided by the number of stop gaps,
     * at least 12, and the step is ceil(width / budget). With three stops and width 200 that is 48
     * columns, a step of 5 and 40 strips. Each strip takes the most inset top and bottom of its
     * columns, so it stays inside the rounded corners. A strip with nothing left is skipped. No
     * edge pixels are drawn.
     */
    public static void roundedLinearGradient(class_332 context, int x, int y, int width, int height, CornerRadii radii,
            CssLinearGradient.Spec gradient, double opacity) {
        if (width <= 0 || height <= 0 || gradient == null || opacity <= 0.0D) return;
        RowGeometry geometry = geometry(width, height, radii);
        int columnBudget = Math.max(12, MAX_LINEAR_COLUMNS / Math.max(1, gradient.stops().size() - 1));
        int step = Math.max(1, (int)Math.ceil(width / (double)columnBudget));
        int submissions = 0;
        for (int column = 0; column < width; column += step) {
            int endColumn = Math.min(width, column + step);
            int top = 0;
            int bottom = height;
            for (int sample = column; sample < endColumn; sample++) {
                top = Math.max(top, geometry.topAt(sample));
                bottom = Math.min(bottom, geometry.bottomAt(sample));
            }
            if (bottom <= top) continue;
            // The gradient is sampled at the strip's horizontal center, so every row within the
            // strip uses one x position.
            double centerX = (column + endColumn) * 0.5D;
            submissions += paintLinearColumn(context, x + column, x + endColumn, y, top, bottom, centerX,
                    width, height, gradient, opacity);
        }
        UiRenderMetrics.fallbackShape(submissions);
    }

    /**
     * Reads the gradient position at the strip's top and bottom. If they are equal within 1e-6 it
     * does one flat fill. Otherwise it cuts the strip at each stop strictly between the two
     * positions, so each two-color segment spans a single gap between stops. The cut row is top +
     * round(span * fraction): top 0, bottom 100, positions 0.2 to 0.7 and a stop at 0.45 give a
     * cut at row 50. Returns the number of submissions made.
     */
    private static int paintLinearColumn(class_332 context, int left, int right, int originY, int top,
            int bottom, double centerX, int width, int height, CssLinearGradient.Spec gradient, double opacity) {
        double startPosition = gradient.positionAt(centerX, top, width, height);
        double endPosition = gradient.positionAt(centerX, bottom, width, height);
        if (Math.abs(endPosition - startPosition) < 0.000001D) {
            int color = CssColor.multiplyAlpha(gradient.colorAt(startPosition), opacity);
            context.method_25294(left, originY + top, right, originY + bottom, color);
            return 1;
        }
        int segmentTop = top;
        int submissions = 0;
        List<CssLinearGradient.ColorStop> stops = gradient.stops();
        // When the position grows downward the stops are walked forward; the else branch walks
        // them from last to first when it shrinks.
        if (endPosition > startPosition) {
            for (CssLinearGradient.ColorStop stop : stops) {
                if (stop.position() <= startPosition || stop.position() >= endPosition) continue;
                int cut = top + (int)Math.round((bottom - top) * (stop.position() - startPosition) /
                        (endPosition - startPosition));
                submissions += paintLinearSegment(context, left, right, originY, segmentTop, cut,
                        centerX, width, height, gradient, opacity);
                // Keeping the maximum stops a cut that rounds above the previous one from
                // reopening painted rows; that segment then has zero height and is skipped.
                segmentTop = Math.max(segmentTop, cut);
            }
        } else {
            for (int index = stops.size() - 1; index >= 0; index--) {
                CssLinearGradient.ColorStop stop = stops.get(index);
                if (stop.position() >= startPosition || stop.position() <= endPosition) continue;
                int cut = top + (int)Math.round((bottom - top) * (stop.position() - startPosition) /
                        (endPosition - startPosition));
                submissions += paintLinearSegment(context, left, right, originY, segmentTop, cut,
                        centerX, width, height, gradient, opacity);
                segmentTop = Math.max(segmentTop, cut);
            }
        }
        // Paints the remainder from the last cut to the strip bottom.
        return submissions + paintLinearSegment(context, left, right, originY, segmentTop, bottom,
                centerX, width, height, gradient, opacity);
    }

    /**
     * A zero-height segment submits nothing and returns 0. Both colors are sampled again at this
     * segment's own top and bottom rows.
     */
    private static int paintLinearSegment(class_332 context, int left, int right, int originY, int top,
            int bottom, double centerX, int width, int height, CssLinearGradient.Spec gradient, double opacity) {
        if (bottom <= top) return 0;
        int topColor = CssColor.multiplyAlpha(gradient.colorAt(gradient.positionAt(centerX, top, width, height)),
                opacity);
        int bottomColor = CssColor.multiplyAlpha(gradient.colorAt(gradient.positionAt(centerX, bottom, width, height)),
                opacity);
        context.method_25296(left, originY + top, right, originY + bottom, topColor, bottomColor);
        return 1;
    }

    /**
     * Paints at x and y with no clip; the origin only matters for clipping.
     */
    public static void roundedRadialGradient(class_332 context, int x, int y, int width, int height,
            CornerRadii radii, CssRadialGradient.Spec gradient, double opacity) {
        paintRadialGradientRuns(context, x, y, radialGradientRuns(width, height, radii, gradient, opacity, x, y, null));
    }

    static void roundedRadialGradientClipped(class_332 context, int x, int y, int width, int height,
            CornerRadii radii, CssRadialGradient.Spec gradient, double opacity, ClipRect clip) {
        paintRadialGradientRuns(context, x, y, radialGradientRuns(width, height, radii, gradient,
                opacity, x, y, clip));
    }

    /**
     * Local-coordinate form with the origin at 0. Unlike clippedRuns, a null clip here means
     * unclipped.
     */
    static List<GradientRun> radialGradientRuns(int width, int height, CornerRadii radii,
            CssRadialGradient.Spec gradient, double opacity) {
        return radialGradientRuns(width, height, radii, gradient, opacity, 0, 0, null);
    }

    /**
     * Samples the shape on a grid of cells. The column step is ceil(width / 48) and the row step
     * is ceil(height / 32), so width 100 and height 50 give steps of 3 and 2. Each cell takes its
     * colors at the strip center for its top and bottom rows. Cells with equal row range and
     * colors are merged horizontally into one submission. Clipping trims columns, but only drops
     * whole cells vertically; cells are not trimmed to the clip rows.
     */
    static List<GradientRun> radialGradientRuns(int width, int height, CornerRadii radii,
            CssRadialGradient.Spec gradient, double opacity, int originX, int originY, ClipRect clip) {
        if (width <= 0 || height <= 0 || gradient == null || opacity <= 0.0D || clip != null && clip.empty())
            return List.of();
        RowGeometry geometry = geometry(width, height, radii);
        int columnStep = Math.max(1, (int)Math.ceil(width / (double)MAX_RADIAL_COLUMNS));
        int rowStep = Math.max(1, (int)Math.ceil(height / (double)MAX_RADIAL_ROWS));
        Map<GradientKey, List<HorizontalInterval>> intervals = new LinkedHashMap<>();
        for (int column = 0; column < width; column += columnStep) {
            int endColumn = Math.min(width, column + columnStep);
            int clippedLeft = clip == null ? column : Math.max(column, clip.left() - originX);
            int clippedRight = clip == null ? endColumn : Math.min(endColumn, clip.right() - originX);
            // The whole strip lies outside the clip horizontally.
            if (clippedRight <= clippedLeft) continue;
            // Each strip's row range starts at its own top inset. Strips with different tops
            // therefore get different row boundaries and merge only where the keys match exactly.
            int top = 0, bottom = height;
            for (int sample = column; sample < endColumn; sample++) {
                top = Math.max(top, geometry.topAt(sample));
                bottom = Math.min(bottom, geometry.bottomAt(sample));
            }
            double centerX = (column + endColumn) * 0.5D;
            for (int row = top; row < bottom; row += rowStep) {
                int endRow = Math.min(bottom, row + rowStep);
                // Culls cells that lie wholly above or below the clip.
                if (clip != null && (originY + endRow <= clip.top() || originY + row >= clip.bottom()))
                    continue;
                int topColor = CssColor.multiplyAlpha(gradient.colorAt(gradient.positionAt(centerX, row, width, height)),
                        opacity);
                int bottomColor = CssColor.multiplyAlpha(gradient.colorAt(gradient.positionAt(centerX, endRow, width, height)),
                        opacity);
                // A cell is dropped only when both of its colors are fully transparent.
                if (((topColor | bottomColor) >>> 24) == 0) continue;
                GradientKey key = new GradientKey(row, endRow, topColor, bottomColor);
                intervals.computeIfAbsent(key, ignored -> new ArrayList<>())
                        .add(new HorizontalInterval(clippedLeft, clippedRight));
            }
        }
        List<GradientRun> result = new ArrayList<>();
        for (Map.Entry<GradientKey, List<HorizontalInterval>> entry : intervals.entrySet()) {
            List<HorizontalInterval> columns = entry.getValue();
            columns.sort(Comparator.comparingInt(HorizontalInterval::start));
            // Same merge as clippedRuns, applied to columns: touching or overlapping column
            // intervals under one key become one run.
            int start = columns.get(0).start(), end = columns.get(0).end();
            for (int index = 1; index < columns.size(); index++) {
                HorizontalInterval next = columns.get(index);
                if (next.start() <= end) end = Math.max(end, next.end());
                else {
                    result.add(entry.getKey().run(start, end));
                    start = next.start();
                    end = next.end();
                }
            }
            result.add(entry.getKey().run(start, end));
        }
        return List.copyOf(result);
    }

    /**
     * Counts the submissions first, then paints each run offset by x and y.
     */
    private static void paintRadialGradientRuns(class_332 context, int x, int y, List<GradientRun> runs) {
        UiRenderMetrics.fallbackShape(runs.size());
        for (GradientRun run : runs) {
            context.method_25296(x + run.left(), y + run.top(), x + run.right(), y + run.bottom(),
                    run.topColor(), run.bottomColor());
        }
    }

    /**
     * centerY is a fraction of the shape height. The center row is round(centerY * (height - 1)),
     * clamped into the shape: height 21 with 0.5 gives row 10. Each row run gets glowColor at its
     * first and last row.
     */
    public static void roundedVerticalGlow(class_332 context, int x, int y, int width, int height, int radius,
            double centerY, int centerColor, int edgeColor) {
        if (width <= 0 || height <= 0 || ((centerColor | edgeColor) >>> 24) == 0) return;
        int center = Math.max(0, Math.min(height - 1, (int)Math.round(centerY * Math.max(0, height - 1))));
        RowGeometry geometry = geometry(width, height, CornerRadii.uniform(radius));
        UiRenderMetrics.fallbackShape(geometry.runs().size());
        for (RowRun run : geometry.runs()) {
            int start = glowColor(run.startRow(), height, center, centerColor, edgeColor);
            int end = glowColor(Math.max(run.startRow(), run.endRow() - 1), height, center, centerColor, edgeColor);
            context.method_25296(x + run.left(), y + run.startRow(), x + width - run.right(), y + run.endRow(),
                    start, end);
        }
    }

    public static void roundedOutline(class_332 context, int x, int y, int width, int height, int radius,
            int borderWidth, int color) {
        // Uniform-radius form of the outline below.
        roundedOutline(context, x, y, width, height, CornerRadii.uniform(radius), borderWidth, color);
    }

    public static void roundedOutline(class_332 context, int x, int y, int width, int height, CornerRadii radii,
            int borderWidth, int color) {
        // Runs are built in local coordinates and offset by x and y when submitted.
        List<FillRun> runs = roundedOutlineRuns(width, height, radii, borderWidth, color);
        UiRenderMetrics.fallbackShape(runs.size());
        for (FillRun run : runs) {
            context.method_25294(x + run.left(), y + run.startRow(), x + run.right(), y + run.endRow(), run.color());
        }
    }

    /**
     * Border thickness is clamped to half the smaller side. Rows inside the top or bottom
     * thickness fill the whole outer span, as does every row when no inner shape remains. Other
     * rows get two spans, outer-left to inner-left and inner-right to outer-right, and the
     * collector merges identical spans down the rows. Width 20, height 10, border 2 and no radius
     * give four runs: [0,20) on rows 0-1, [0,2) and [18,20) on rows 2-7, then [0,20) on rows 8-9.
     */
    static List<FillRun> roundedOutlineRuns(int width, int height, CornerRadii radii, int borderWidth, int color) {
        if (width <= 0 || height <= 0 || (color >>> 24) == 0) return List.of();
        int border = Math.max(0, Math.min(borderWidth, Math.min(width, height) / 2));
        if (border == 0) return List.of();
        RowGeometry outer = geometry(width, height, radii);
        // The inner radii are derived from the outer geometry's normalized radii, so the inner
        // curve follows the curve actually drawn.
        CornerRadii safe = outer.radii();
        int innerWidth = width - border * 2;
        int innerHeight = height - border * 2;
        // The inner shape is null when the border consumes the whole width or height, for example
        // width 4 with border 2.
        RowGeometry inner = innerWidth > 0 && innerHeight > 0
                ? geometry(innerWidth, innerHeight, safe.inset(border)) : null;
        FillRunCollector runs = new FillRunCollector();
        for (int row = 0; row < height; row++) {
            runs.beginRow(row);
            int outerLeft = outer.leftAt(row);
            int outerRight = width - outer.rightAt(row);
            if (row < border || row >= height - border || inner == null) {
                runs.add(outerLeft, outerRight, color);
                runs.endRow();
                continue;
            }
            int innerRow = row - border;
            int innerLeft = border + inner.leftAt(innerRow);
            int innerRight = width - border - inner.rightAt(innerRow);
            runs.add(outerLeft, innerLeft, color);
            runs.add(innerRight, outerRight, color);
            runs.endRow();
        }
        return runs.finish();
    }

    public static void roundedSideOutline(class_332 context, int x, int y, int width, int height, int radius,
            int topWidth, int rightWidth, int bottomWidth, int leftWidth,
            int topColor, int rightColor, int bottomColor, int leftColor) {
        // Uniform-radius form of the per-side outline below.
        roundedSideOutline(context, x, y, width, height, CornerRadii.uniform(radius),
                topWidth, rightWidth, bottomWidth, leftWidth, topColor, rightColor, bottomColor, leftColor);
    }

    public static void roundedSideOutline(class_332 context, int x, int y, int width, int height, CornerRadii radii,
            int topWidth, int rightWidth, int bottomWidth, int leftWidth,
            int topColor, int rightColor, int bottomColor, int leftColor) {
        // Each side has its own width and color. The runs are local and are offset by x and y
        // here.
        List<FillRun> runs = roundedSideOutlineRuns(width, height, radii, topWidth, rightWidth,
                bottomWidth, leftWidth, topColor, rightColor, bottomColor, leftColor);
        UiRenderMetrics.fallbackShape(runs.size());
        for (FillRun run : runs) {
            context.method_25294(x + run.left(), y + run.startRow(), x + run.right(), y + run.endRow(), run.color());
        }
    }

    /** Draws CSS outline edges in physical viewport pixels without shifting within the current GUI raster. */
    public static void roundedSideOutlinePhysical(class_332 context, int x, int y, int width, int height,
            CornerRadii radii, float topWidth, float rightWidth, float bottomWidth, float leftWidth,
            int topColor, int rightColor, int bottomColor, int leftColor, double guiScale) {
        // Converts the size, radii and side widths to physical pixels, builds runs from a physical
        // origin of 0, and paints them under withPhysicalRaster at x and y with scale 1 /
        // guiScale. At guiScale 2, width 30 becomes 60 pixels and a 0.5 border becomes 1.
        SideOutlineRaster raster = sideOutlineRaster(width, height, radii, topWidth, rightWidth, bottomWidth,
                leftWidth, guiScale);
        List<FillRun> runs = roundedSideOutlineRuns(raster.width(), raster.height(), raster.radii(),
                raster.top(), raster.right(), raster.bottom(), raster.left(),
                topColor, rightColor, bottomColor, leftColor);
        // Returns before touching the matrix stack when nothing would be painted.
        if (runs.isEmpty()) return;
        UiRenderMetrics.fallbackShape(runs.size());
        // Run coordinates are not offset by x and y here, because withPhysicalRaster applies that
        // translation.
        withPhysicalRaster(context.method_51448(), x, y, raster.scale(), () -> {
            for (FillRun run : runs) {
                context.method_25294(run.left(), run.startRow(), run.right(), run.endRow(), run.color());
            }
        });
    }

    /** Converts an outline's logical size, radii and side widths to rounded physical pixels. */
    static SideOutlineRaster sideOutlineRaster(int width, int height, CornerRadii radii,
            float top, float right, float bottom, float left, double guiScale) {
        // NaN, infinite, zero and negative scales are rejected with IllegalArgumentException.
        if (!Double.isFinite(guiScale) || guiScale <= 0.0D)
            throw new IllegalArgumentException("GUI raster scale must be finite and positive");
        // A null radii value is treated as square corners.
        CornerRadii source = radii == null ? CornerRadii.ZERO : radii;
        // Each value is rounded on its own. The radii are not normalized here;
        // roundedSideOutlineRuns does that against the physical size.
        return new SideOutlineRaster(
                physicalPixels(width, guiScale),
                physicalPixels(height, guiScale),
                new CornerRadii(physicalPixels(source.topLeft(), guiScale), physicalPixels(source.topRight(), guiScale),
                        physicalPixels(source.bottomRight(), guiScale), physicalPixels(source.bottomLeft(), guiScale)),
                physicalPixels(top, guiScale), physicalPixels(right, guiScale),
                physicalPixels(bottom, guiScale), physicalPixels(left, guiScale), guiScale);
    }

    /**
     * Non-finite, zero and negative values become 0. Others are rounded half up and capped at
     * Integer.MAX_VALUE, so 1.25 at scale 2 gives 3.
     */
    private static int physicalPixels(double logical, double scale) {
        return Double.isFinite(logical) && logical > 0.0D ? (int)Math.min(Integer.MAX_VALUE, Math.round(logical * scale)) : 0;
    }

    /**
     * method_22903 runs first and method_22909 runs in finally, so the pair stays balanced even if
     * paint throws. Between them, method_22904 gets x and y and method_22905 gets 1 / scale on
     * both axes.
     */
    static void withPhysicalRaster(class_4587 matrices, double x, double y, double scale, Runnable paint) {
        matrices.method_22903();
        try {
            matrices.method_22904(x, y, 0.0D);
            matrices.method_22905((float)(1.0D / scale), (float)(1.0D / scale), 1.0F);
            paint.run();
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Physical width, height, radii and side widths, together with the scale used to derive them.
     */
    record SideOutlineRaster(int width, int height, CornerRadii radii, int top, int right,
            int bottom, int left, double scale) {}

    static List<FillRun> roundedSideOutlineRuns(int width, int height, CornerRadii radii,
            int topWidth, int rightWidth, int bottomWidth, int leftWidth,
            int topColor, int rightColor, int bottomColor, int leftColor) {
        // Each side width is clamped between 0 and the dimension it crosses, and the method
        // returns early when all four are 0. Transparent colors are not filtered here;
        // addBorderSpan drops them span by span.
        if (width <= 0 || height <= 0) return List.of();
        int top = Math.max(0, Math.min(topWidth, height));
        int right = Math.max(0, Math.min(rightWidth, width));
        int bottom = Math.max(0, Math.min(bottomWidth, height));
        int left = Math.max(0, Math.min(leftWidth, width));
        if ((top | right | bottom | left) == 0) return List.of();

        // Both the outer radii and the inner ellipse are fitted to their boxes.
        // BorderEllipse.inset shrinks each corner by the adjacent side widths.
        CornerRadii outer = (radii == null ? CornerRadii.ZERO : radii).normalized(width, height);
        int innerWidth = Math.max(0, width - left - right);
        int innerHeight = Math.max(0, height - top - bottom);
        BorderEllipse inner = innerWidth > 0 && innerHeight > 0
                ? BorderEllipse.inset(outer, left, top, right, bottom, innerWidth, innerHeight) : null;
        FillRunCollector runs = new FillRunCollector();
        // Partial-coverage pixels for the current row, keyed by column. The map is cleared each
        // row and holds blended colors from every span touching that column.
        Map<Integer, BorderPixel> edgePixels = new LinkedHashMap<>();
        for (int row = 0; row < height; row++) {
            runs.beginRow(row);
            edgePixels.clear();
            // Rows are sampled at their vertical center.
            double y = row + 0.5D;
            // Each outer corner radius is passed as both its x and y radius, so outer corners are
            // circular.
            double outerLeft = ellipseInset(y, height, outer.topLeft(), outer.topLeft(),
                    outer.bottomLeft(), outer.bottomLeft());
            double outerRight = width - ellipseInset(y, height, outer.topRight(), outer.topRight(),
                    outer.bottomRight(), outer.bottomRight());
            // By default there is no hole in the row: the first span covers the whole row and the
            // second is empty.
            double innerLeft = outerRight;
            double innerRight = outerRight;
            // Inside the inner band, the clamps keep innerLeft within the outer span and
            // innerRight at or after innerLeft.
            if (inner != null && y >= top && y < height - bottom) {
                innerLeft = Math.max(outerLeft, Math.min(outerRight, left + inner.leftAt(y - top, innerHeight)));
                innerRight = Math.max(innerLeft, Math.min(outerRight, width - right - inner.rightAt(y - top, innerHeight)));
            }
            // Depth is the row center's distance from an edge, as a fraction of that side's width.
            // A side of width 0 gets infinity, so it never wins.
            double topDepth = top == 0 ? Double.POSITIVE_INFINITY : y / top;
            double bottomDepth = bottom == 0 ? Double.POSITIVE_INFINITY : (height - y) / bottom;
            double verticalDepth = Math.min(topDepth, bottomDepth);
            // The nearer horizontal side colors the middle section; a tie goes to the top color.
            int verticalColor = topDepth <= bottomDepth ? topColor : bottomColor;
            // The left miter diagonal crosses this row at left * depth. With top 4 and left 2, row
            // 1 (y = 1.5) has depth 0.375, so the left color ends at 0.75.
            double leftEnd = left == 0 ? 0.0D : Math.min(width, left * verticalDepth);
            double rightStart = right == 0 ? width : Math.max(0.0D, width - right * verticalDepth);
            // When the two miters cross in a narrow shape, both are placed at width * left / (left
            // + right): width 10, left 2 and right 3 give 4.0. Both widths are nonzero in this
            // branch, so the divisor is never 0.
            if (leftEnd > rightStart) leftEnd = rightStart = (double)width * left / (left + right);
            addSideSpans(runs, edgePixels, outerLeft, innerLeft, leftEnd, rightStart, leftColor, verticalColor, rightColor);
            addSideSpans(runs, edgePixels, innerRight, outerRight, leftEnd, rightStart, leftColor, verticalColor, rightColor);
            // Blended edge pixels are added after the solid spans, as single-column runs in the
            // order their columns were first touched.
            edgePixels.forEach((column, pixel) -> runs.add(column, column + 1, pixel.color()));
            runs.endRow();
        }
        return runs.finish();
    }

    /**
     * Splits one border span into its left-colored, middle and right-colored parts at the miter
     * points; any part may be empty.
     */
    private static void addSideSpans(FillRunCollector runs, Map<Integer, BorderPixel> edges, double start, double end,
            double leftEnd, double rightStart, int leftColor, int verticalColor, int rightColor) {
        addBorderSpan(runs, edges, start, Math.min(end, leftEnd), leftColor);
        addBorderSpan(runs, edges, Math.max(start, leftEnd), Math.min(end, rightStart), verticalColor);
        addBorderSpan(runs, edges, Math.max(start, rightStart), end, rightColor);
    }

    /**
     * Whole columns become one run, and fractional ends go into the edge map with their coverage.
     * Span 1.25 to 4.5 gives solid columns [2,4), pixel 1 at coverage 0.75 and pixel 4 at coverage
     * 0.5. A span inside one column becomes a run only when it covers that column exactly;
     * otherwise it becomes a partial pixel of coverage end - start.
     */
    private static void addBorderSpan(FillRunCollector runs, Map<Integer, BorderPixel> edges,
            double start, double end, int color) {
        if (end <= start || color >>> 24 == 0) return;
        int first = (int)Math.floor(start), last = (int)Math.ceil(end) - 1;
        if (first == last) {
            if (start == first && end == first + 1.0D) runs.add(first, first + 1, color);
            else edges.computeIfAbsent(first, ignored -> new BorderPixel()).add(color, end - start);
            return;
        }
        int solidStart = (int)Math.ceil(start), solidEnd = (int)Math.floor(end);
        // For a span like 1.2 to 2.5 the solid range [2,2) is empty and the collector ignores it,
        // leaving only the two partial pixels.
        runs.add(solidStart, solidEnd, color);
        if (solidStart > start) edges.computeIfAbsent(first, ignored -> new BorderPixel()).add(color, solidStart - start);
        if (end > solidEnd) edges.computeIfAbsent(last, ignored -> new BorderPixel()).add(color, end - solidEnd);
    }

    /**
     * Inside the top corner's vertical radius it uses the top ellipse; inside the bottom radius it
     * uses the bottom ellipse, measured from the bottom edge; elsewhere the inset is 0.
     */
    private static double ellipseInset(double y, double height, double topX, double topY, double bottomX, double bottomY) {
        if (y < topY) return ellipseEdge(topX, topY, y);
        if (height - y < bottomY) return ellipseEdge(bottomX, bottomY, height - y);
        return 0.0D;
    }

    /**
     * Horizontal distance from the edge to the ellipse at depth y: rx * (1 - sqrt(1 - ((ry - y) /
     * ry)^2)). For radius 10 at y = 0.5 that is about 6.88, and at y = ry it is 0. A radius of
     * zero or less gives 0.
     */
    private static double ellipseEdge(double radiusX, double radiusY, double y) {
        if (radiusX <= 0.0D || radiusY <= 0.0D) return 0.0D;
        double normalizedY = (radiusY - y) / radiusY;
        return radiusX * (1.0D - Math.sqrt(Math.max(0.0D, 1.0D - normalizedY * normalizedY)));
    }

    /**
     * Radii of the inner border edge, with separate x and y values because unequal side widths
     * make the inner corners elliptical.
     */
    private record BorderEllipse(double topLeftX, double topLeftY, double topRightX, double topRightY,
            double bottomRightX, double bottomRightY, double bottomLeftX, double bottomLeftY) {
        /**
         * Each inner radius is the outer radius minus the side width on its axis, floored at 0:
         * outer 10 with left 2 and top 4 gives an ellipse 8 wide and 6 tall. All eight radii are
         * then scaled by one factor, at most 1, so that no pair of adjacent corners exceeds the
         * inner width or height. Using max(1, …) keeps the division away from zero.
         */
        static BorderEllipse inset(CornerRadii outer, int left, int top, int right, int bottom,
                int width, int height) {
            double tlx = Math.max(0, outer.topLeft() - left);
            double tly = Math.max(0, outer.topLeft() - top);
            double trx = Math.max(0, outer.topRight() - right);
            double try_ = Math.max(0, outer.topRight() - top);
            double brx = Math.max(0, outer.bottomRight() - right);
            double bry = Math.max(0, outer.bottomRight() - bottom);
            double blx = Math.max(0, outer.bottomLeft() - left);
            double bly = Math.max(0, outer.bottomLeft() - bottom);
            double scale = Math.min(1.0D, Math.min(Math.min(width / Math.max(1.0D, tlx + trx), width / Math.max(1.0D, blx + brx)),
                    Math.min(height / Math.max(1.0D, tly + bly), height / Math.max(1.0D, try_ + bry))));
            return new BorderEllipse(tlx * scale, tly * scale, trx * scale, try_ * scale,
                    brx * scale, bry * scale, blx * scale, bly * scale);
        }

        /**
         * y is measured from the top of the inner box.
         */
        double leftAt(double y, int height) {
            return ellipseInset(y, height, topLeftX, topLeftY, bottomLeftX, bottomLeftY);
        }

        double rightAt(double y, int height) {
            return ellipseInset(y, height, topRightX, topRightY, bottomRightX, bottomRightY);
        }
    }

    /**
     * Blends colors on one pixel. Each contribution is weighted by its alpha times its coverage.
     * The alphas add up, capped at 255, and RGB is the weighted average. Opaque red and opaque
     * blue at coverage 0.5 each give alpha 255 with red and blue both 128.
     */
    private static final class BorderPixel {
        double alpha, red, green, blue;

        void add(int color, double coverage) {
            // Coverage is clamped to between 0 and 1.
            double weight = (color >>> 24) * Math.max(0.0D, Math.min(1.0D, coverage));
            alpha += weight;
            red += ((color >> 16) & 0xFF) * weight;
            green += ((color >> 8) & 0xFF) * weight;
            blue += (color & 0xFF) * weight;
        }

        int color() {
            // A pixel with no weight gives 0, which the collector then drops as transparent.
            if (alpha <= 0.0D) return 0;
            return Math.min(255, (int)Math.round(alpha)) << 24
                    | (int)Math.round(red / alpha) << 16
                    | (int)Math.round(green / alpha) << 8
                    | (int)Math.round(blue / alpha);
        }
    }

    /**
     * Progress is 1 at the center row and falls linearly to 0 at the first and last rows. With
     * height 21 and center 10, rows 5 and 15 both get 0.5. A center at row 0 or at the last row
     * makes the whole side on that end count as center.
     */
    static int glowColor(int row, int height, int center, int centerColor, int edgeColor) {
        double progress;
        if (row <= center) {
            progress = center == 0 ? 1.0D : (double)row / center;
        } else {
            int distance = height - 1 - center;
            progress = distance <= 0 ? 1.0D : (double)(height - 1 - row) / distance;
        }
        return interpolateArgb(edgeColor, centerColor, progress);
    }

    /**
     * Returns the larger of the two side insets for a row of a uniform-radius shape, or 0 for a
     * row outside the shape or a non-positive size.
     */
    static int roundedRowInset(int width, int height, int radius, int row) {
        if (width <= 0 || height <= 0 || row < 0 || row >= height) return 0;
        RowGeometry geometry = geometry(width, height, CornerRadii.uniform(radius));
        return Math.max(geometry.leftAt(row), geometry.rightAt(row));
    }

    /**
     * Interpolates in premultiplied space, so a transparent endpoint does not tint the result.
     * Progress is clamped, and at 0 or 1 the endpoint is returned unchanged. Transparent red to
     * opaque blue at 0.5 gives 0x800000FF: alpha 127.5 rounds to 128, and blue is 32512.5 / 127.5
     * = 255.
     */
    public static int interpolateArgb(int start, int end, double progress) {
        double clean = Math.max(0.0, Math.min(1.0, progress));
        if (clean <= 0.0) return start;
        if (clean >= 1.0) return end;
        int startAlpha = start >>> 24, endAlpha = end >>> 24;
        double alphaValue = interpolateValue(startAlpha, endAlpha, clean);
        int alpha = (int)Math.round(alphaValue);
        // Near-zero alpha returns 0 before any channel is divided by it.
        if (alphaValue <= 0.000001D) return 0;
        int red = premultipliedChannel(start >>> 16 & 0xFF, startAlpha, end >>> 16 & 0xFF, endAlpha, clean, alphaValue);
        int green = premultipliedChannel(start >>> 8 & 0xFF, startAlpha, end >>> 8 & 0xFF, endAlpha, clean, alphaValue);
        int blue = premultipliedChannel(start & 0xFF, startAlpha, end & 0xFF, endAlpha, clean, alphaValue);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int premultipliedChannel(int start, int startAlpha, int end, int endAlpha,
            double progress, double alpha) {
        double premultiplied = interpolateValue((double)start * startAlpha, (double)end * endAlpha, progress);
        return Math.max(0, Math.min(255, (int)Math.round(premultiplied / alpha)));
    }

    private static double interpolateValue(double start, double end, double progress) {
        return start + (end - start) * progress;
    }

    /**
     * Maps a row to between 0 and 1 over height - 1; a height of 1 or less gives 0.
     */
    private static double progress(int row, int height) {
        return height <= 1 ? 0.0D : row / (double)(height - 1);
    }

    /**
     * Radii are normalized before building the key, so requests that fit the same shape share one
     * cache entry. The entry is built while the lock is held.
     */
    private static RowGeometry geometry(int width, int height, CornerRadii radii) {
        CornerRadii safe = (radii == null ? CornerRadii.ZERO : radii).clamped(width, height);
        GeometryKey key = new GeometryKey(width, height, safe);
        synchronized (GEOMETRIES) {
            return GEOMETRIES.computeIfAbsent(key, ignored -> RowGeometry.create(width, height, safe));
        }
    }

    /**
     * The compact constructor floors each negative radius to 0.
     */
    public record CornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        public static final CornerRadii ZERO = new CornerRadii(0, 0, 0, 0);

        public CornerRadii {
            topLeft = Math.max(0, topLeft);
            topRight = Math.max(0, topRight);
            bottomRight = Math.max(0, bottomRight);
            bottomLeft = Math.max(0, bottomLeft);
        }

        public static CornerRadii uniform(int radius) {
            int safe = Math.max(0, radius);
            return new CornerRadii(safe, safe, safe, safe);
        }

        /**
         * Subtracts the amount, floored at 0, from each corner and floors each result at 0.
         */
        public CornerRadii inset(int amount) {
            int safe = Math.max(0, amount);
            return new CornerRadii(Math.max(0, topLeft - safe), Math.max(0, topRight - safe),
                    Math.max(0, bottomRight - safe), Math.max(0, bottomLeft - safe));
        }

        /** Reduces adjacent radii proportionally instead of letting one corner overlap another. */
        public CornerRadii normalized(int width, int height) {
            // All four radii share one scale: the smallest available/requested ratio over the four
            // pairs of adjacent corners. Results are floored. With width 20 and two top radii of
            // 15 the scale is 20/30, so each top corner becomes 10, and the bottom corners shrink
            // by the same factor.
            if (width <= 0 || height <= 0) return ZERO;
            double scale = 1.0D;
            scale = pairScale(scale, width, topLeft + topRight);
            scale = pairScale(scale, width, bottomLeft + bottomRight);
            scale = pairScale(scale, height, topLeft + bottomLeft);
            scale = pairScale(scale, height, topRight + bottomRight);
            return new CornerRadii((int)Math.floor(topLeft * scale), (int)Math.floor(topRight * scale),
                    (int)Math.floor(bottomRight * scale), (int)Math.floor(bottomLeft * scale));
        }

        /**
         * Alias of normalized used by geometry().
         */
        private CornerRadii clamped(int width, int height) {
            return normalized(width, height);
        }

        /**
         * Lowers the running scale only when a pair asks for more than the side has.
         */
        private static double pairScale(double current, int available, int requested) {
            return requested > available && requested != 0 ? Math.min(current, available / (double)requested) : current;
        }
    }

    /**
     * Record equality over width, height and radii values makes this a cache key.
     */
    private record GeometryKey(int width, int height, CornerRadii radii) {}
    private record RowRun(int startRow, int endRow, int left, int right) {}
    private record EdgePixel(int row, int column, double coverage) {}

    /**
     * Left and right hold integer insets per row, and top and bottom hold the per-column limits.
     * Runs merge consecutive rows with identical insets, and each edge pixel lies just outside its
     * row's run.
     */
    private record RowGeometry(CornerRadii radii, int[] left, int[] right,
            int[] top, int[] bottom, List<RowRun> runs, List<EdgePixel> edges) {
        private static RowGeometry create(int width, int height, CornerRadii radii) {
            int[] left = new int[height];
            int[] right = new int[height];
            List<EdgePixel> edges = new ArrayList<>();
            for (int row = 0; row < height; row++) {
                Edge leftEdge = edgeAt(row, height, radii.topLeft(), radii.bottomLeft());
                Edge rightEdge = edgeAt(row, height, radii.topRight(), radii.bottomRight());
                left[row] = leftEdge.inset();
                right[row] = rightEdge.inset();
                // Coverage at or below 0.01 produces no edge pixel.
                if (leftEdge.inset() > 0 && leftEdge.coverage() > 0.01D)
                    edges.add(new EdgePixel(row, leftEdge.inset() - 1, leftEdge.coverage()));
                // Skips the right edge pixel when it would fall on the column of the left one in a
                // very narrow row, so that pixel is not painted twice.
                if (rightEdge.inset() > 0 && rightEdge.coverage() > 0.01D && width - rightEdge.inset() != leftEdge.inset() - 1)
                    edges.add(new EdgePixel(row, width - rightEdge.inset(), rightEdge.coverage()));
            }
            List<RowRun> runs = new ArrayList<>();
            int start = 0;
            // Running the loop to height flushes the final run. Height 10 with radius 3 gives rows
            // with insets 2, 1, 1, 0 (four rows), 1, 1, 2, which become 5 runs.
            for (int row = 1; row <= height; row++) {
                if (row == height || left[row] != left[start] || right[row] != right[start]) {
                    runs.add(new RowRun(start, row, left[start], right[start]));
                    start = row;
                }
            }
            // The same circular edge is applied across columns. Bottom is stored as height minus
            // the bottom corner's inset.
            int[] top = new int[width], bottom = new int[width];
            for (int column = 0; column < width; column++) {
                top[column] = topAt(column, width, radii.topLeft(), radii.topRight());
                bottom[column] = height - topAt(column, width, radii.bottomLeft(), radii.bottomRight());
            }
            return new RowGeometry(radii, left, right, top, bottom, List.copyOf(runs), List.copyOf(edges));
        }

        /**
         * Indices are clamped to the array bounds, so out-of-range rows or columns read the
         * nearest entry.
         */
        private int leftAt(int row) { return left[Math.max(0, Math.min(left.length - 1, row))]; }
        private int rightAt(int row) { return right[Math.max(0, Math.min(right.length - 1, row))]; }
        private int topAt(int column) { return top[Math.max(0, Math.min(top.length - 1, column))]; }
        private int bottomAt(int column) { return bottom[Math.max(0, Math.min(bottom.length - 1, column))]; }

        /**
         * Rows below topRadius use the top corner, and rows within bottomRadius of the last row
         * use the bottom corner; other rows have no inset.
         */
        private static Edge edgeAt(int row, int height, int topRadius, int bottomRadius) {
            if (row < topRadius) return edge(topRadius, row);
            int bottomRow = height - row - 1;
            if (bottomRow < bottomRadius) return edge(bottomRadius, bottomRow);
            return new Edge(0, 0.0D);
        }

        /**
         * Finds the circle boundary at the row center and rounds the inset up. The fraction left
         * over is the coverage of the pixel just outside the run. Radius 3, row 0: the boundary is
         * 1.342, so the inset is 2 and column 1 gets coverage 0.658.
         */
        private static Edge edge(int radius, int row) {
            if (radius <= 0) return new Edge(0, 0.0D);
            double dy = radius - row - 0.5D;
            double boundary = radius - Math.sqrt(Math.max(0.0D, radius * radius - dy * dy));
            int inset = (int)Math.ceil(boundary);
            return new Edge(inset, Math.max(0.0D, Math.min(1.0D, inset - boundary)));
        }

        /**
         * Column counterpart of edgeAt, used to build the top and bottom limits.
         */
        private static int topAt(int column, int width, int leftRadius, int rightRadius) {
            if (column < leftRadius) return edge(leftRadius, column).inset();
            int rightColumn = width - column - 1;
            if (rightColumn < rightRadius) return edge(rightRadius, rightColumn).inset();
            return 0;
        }
    }

    private record Edge(int inset, double coverage) {}

    /** One horizontal single-color pixel run expressed in rectangle coordinates. */
    record FillRun(int startRow, int endRow, int left, int right, int color) {}

    /** A half-open integer rectangle used to cull geometry before it reaches Minecraft's GUI batch. */
    record ClipRect(int left, int top, int right, int bottom) {
        /**
         * Zero width or height counts as empty.
         */
        private boolean empty() { return right <= left || bottom <= top; }
        /**
         * A null argument returns this rectangle; disjoint rectangles produce one that empty()
         * reports as empty.
         */
        ClipRect intersect(ClipRect other) {
            if (other == null) return this;
            return new ClipRect(Math.max(left, other.left), Math.max(top, other.top),
                    Math.min(right, other.right), Math.min(bottom, other.bottom));
        }
    }

    /**
     * Groups clipped fill runs that share columns and color, so that clippedRuns can merge their
     * rows.
     */
    private record FillKey(int left, int right, int color) {
        private FillRun run(int start, int end) { return new FillRun(start, end, left, right, color); }
    }

    private record RowInterval(int start, int end) {}

    /** A vertical two-stop column of one horizontally merged radial-gradient submission. */
    record GradientRun(int left, int top, int right, int bottom, int topColor, int bottomColor) {}

    /**
     * Groups radial cells that share a row range and both colors, so that their columns can be
     * merged.
     */
    private record GradientKey(int top, int bottom, int topColor, int bottomColor) {
        private GradientRun run(int left, int right) {
            return new GradientRun(left, top, right, bottom, topColor, bottomColor);
        }
    }

    private record HorizontalInterval(int start, int end) {}

    /** Extends runs that repeat unchanged from the previous row, otherwise starts a new run. */
    private static final class FillRunCollector {
        /**
         * Runs that may still be extended by the next row.
         */
        private final List<MutableFillRun> active = new ArrayList<>(2);
        private final List<FillRun> completed = new ArrayList<>();
        private int row;

        /**
         * Resets match flags so each active run can be claimed by at most one span in the new row.
         */
        private void beginRow(int nextRow) {
            row = nextRow;
            for (MutableFillRun run : active) run.matched = false;
        }

        /**
         * Spans that are empty or have alpha 0 are ignored. A span extends an unclaimed active run
         * that ends at this row with the same columns and color; otherwise it starts a new one-row
         * run.
         */
        private void add(int left, int right, int color) {
            if (right <= left || color >>> 24 == 0) return;
            for (MutableFillRun run : active) {
                if (!run.matched && run.endRow == row && run.left == left
                        && run.right == right && run.color == color) {
                    run.endRow = row + 1;
                    run.matched = true;
                    return;
                }
            }
            MutableFillRun created = new MutableFillRun(row, row + 1, left, right, color);
            created.matched = true;
            active.add(created);
        }

        /**
         * Runs not extended in this row are finished. Walking backward keeps index removal from
         * skipping entries.
         */
        private void endRow() {
            for (int index = active.size() - 1; index >= 0; index--) {
                MutableFillRun run = active.get(index);
                if (!run.matched) {
                    completed.add(run.freeze());
                    active.remove(index);
                }
            }
        }

        /**
         * Flushes the remaining active runs. Output is in order of completion, not sorted by row.
         */
        private List<FillRun> finish() {
            for (MutableFillRun run : active) completed.add(run.freeze());
            active.clear();
            return List.copyOf(completed);
        }
    }

    /**
     * Mutable form of FillRun; only endRow grows, and matched marks it as claimed in the current
     * row.
     */
    private static final class MutableFillRun {
        private final int startRow;
        private int endRow;
        private final int left;
        private final int right;
        private final int color;
        private boolean matched;

        private MutableFillRun(int startRow, int endRow, int left, int right, int color) {
            this.startRow = startRow;
            this.endRow = endRow;
            this.left = left;
            this.right = right;
            this.color = color;
        }

        private FillRun freeze() { return new FillRun(startRow, endRow, left, right, color); }
    }
}
