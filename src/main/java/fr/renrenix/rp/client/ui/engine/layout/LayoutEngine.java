/*
 * Turns a styled UI document into a tree of positioned boxes sized for one responsive context.
 * Each pass notifies an observer, resets the shared intrinsic-measurement cache when a different
 * document object arrives, and then runs a fresh Session. The Session walks the element tree
 * recursively. It sizes each element from its style, box model and measured content, arranges its
 * in-flow children by block, flex or grid rules, and then places absolute and fixed children
 * against the content box or the viewport. Content measurements are memoized per session and also
 * across passes in a bounded least-recently-used map. Fixed boxes are collected during the walk
 * and attached to the root at the end.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.svg.SvgElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;

/** Small CSS layout engine producing a tree of positioned boxes. */
public final class LayoutEngine {
    /**
     * Default bound on how many intrinsic measurements survive between passes; the public
     * constructors use it, and the package-private ones accept a different bound.
     */
    static final int DEFAULT_MAX_CACHED_MEASUREMENTS = 4096;

    /**
     * Supplies intrinsic content sizes; every measurement request ends here on a cache miss.
     */
    private final ContentMeasurer contentMeasurer;
    /**
     * Outlives individual passes, so repeated layouts of the same document can reuse measurements.
     */
    private final IntrinsicMeasurementCache measurementCache;
    /**
     * Receives paired start and finish notifications around every layout call.
     */
    private final LayoutPassObserver passObserver;

    /**
     * Uses the heuristic measurer, with the default cache bound and no observer.
     */
    public LayoutEngine() { this(ContentMeasurer.heuristic()); }

    public LayoutEngine(ContentMeasurer contentMeasurer) {
        this(contentMeasurer, DEFAULT_MAX_CACHED_MEASUREMENTS, LayoutPassObserver.NONE);
    }

    public LayoutEngine(ContentMeasurer contentMeasurer, LayoutPassObserver passObserver) {
        this(contentMeasurer, DEFAULT_MAX_CACHED_MEASUREMENTS, passObserver);
    }

    /**
     * Package-private so that callers in the package can pick a cache size; a zero or negative
     * size fails in the cache constructor with IllegalArgumentException.
     */
    LayoutEngine(ContentMeasurer contentMeasurer, int maxCachedMeasurements) {
        this(contentMeasurer, maxCachedMeasurements, LayoutPassObserver.NONE);
    }

    /**
     * All other constructors delegate here; a null measurer or observer fails immediately with a
     * NullPointerException that names the argument.
     */
    LayoutEngine(ContentMeasurer contentMeasurer, int maxCachedMeasurements,
                 LayoutPassObserver passObserver) {
        this.contentMeasurer = Objects.requireNonNull(contentMeasurer, "contentMeasurer");
        this.measurementCache = new IntrinsicMeasurementCache(maxCachedMeasurements);
        this.passObserver = Objects.requireNonNull(passObserver, "passObserver");
    }

    /**
     * Optional hook notified when a layout pass starts and when it finishes.
     */
    public interface LayoutPassObserver {
        /**
         * No-op observer used whenever the caller supplies none, which lets the engine call the
         * hooks without null checks.
         */
        LayoutPassObserver NONE = new LayoutPassObserver() {
            @Override
            public void onPassStarted() { }

            @Override
            public void onPassFinished() { }
        };

        void onPassStarted();

        void onPassFinished();
    }

    /**
     * Runs one complete layout pass and returns the result built by a new Session, so per-pass
     * maps and counters never carry over between calls.
     */
    public LayoutResult layout(UiDocument document, ResolvedStyles styles, ResponsiveContext context) {
        Objects.requireNonNull(document, "document"); Objects.requireNonNull(styles, "styles"); Objects.requireNonNull(context, "context");
        // The finally block below guarantees that onPassFinished follows onPassStarted even when
        // measuring or layout throws.
        passObserver.onPassStarted();
        try {
            // Called before the Session is built, so cached entries from a different document are
            // dropped before any lookup.
            measurementCache.prepareFor(document);
            return new Session(styles, context, contentMeasurer, measurementCache).layout(document);
        } finally {
            passObserver.onPassFinished();
        }
    }

    /** Clears the engine-level measurement cache. */
    public void clearMeasurementCache() { measurementCache.clear(); }

    /**
     * Exposes the current cache size inside the package; the read goes through the cache's lock.
     */
    int cachedMeasurementCount() { return measurementCache.size(); }

    /**
     * Bounded least-recently-used store of intrinsic sizes, shared by every pass of one engine.
     * Every method is synchronized, so concurrent layouts on one engine take turns on the map.
     */
    private static final class IntrinsicMeasurementCache {
        private final int maximumSize;
        /**
         * The third constructor argument turns on access order: each get moves its entry to the
         * tail, so the head is always the least recently used entry.
         */
        private final LinkedHashMap<MeasurementKey, IntrinsicSize> entries = new LinkedHashMap<>(128, 0.75f, true);
        /**
         * The document the entries belong to, compared by reference only.
         */
        private UiDocument document;

        private IntrinsicMeasurementCache(int maximumSize) {
            // A bound of zero or less is rejected, because the eviction loop below would otherwise
            // empty the map after each insert.
            if (maximumSize <= 0)
                throw new IllegalArgumentException("maxCachedMeasurements must be positive");
            this.maximumSize = maximumSize;
        }

        /**
         * The same document object keeps its entries even if its elements changed in between; the
         * element-state snapshot in the key is what keeps such stale results from being returned.
         */
        private synchronized void prepareFor(UiDocument nextDocument) {
            if (document == nextDocument) return;
            entries.clear();
            document = nextDocument;
        }

        /**
         * Looks the key up, falls back to the measurer on a miss, stores the result and evicts
         * from the head while the map is over its bound. Example with a bound of 2 and entries A,
         * B: a hit on A reorders them to B, A; inserting C gives B, A, C, and the loop removes B.
         */
        private synchronized IntrinsicSize measure(UiElement element,
                                                   ElementMeasurementState elementState,
                                                   ComputedStyle style,
                                                   double availableWidth,
                                                   ResponsiveContext context,
                                                   ContentMeasurer measurer) {
            // Width is compared by its exact bit pattern, so only identical widths share an entry.
            // Style values, element state and responsive context are all part of the key, and a
            // change to any of them forces a new measurement.
            var key = new MeasurementKey(element, elementState, style.values(),
                    Double.doubleToLongBits(availableWidth), context);
            var cached = entries.get(key);
            if (cached != null) return cached;
            // A measurer that returns null fails here with a NullPointerException instead of
            // caching the null.
            var measured = Objects.requireNonNull(
                    measurer.measure(element, style, availableWidth, context), "ContentMeasurer returned null");
            entries.put(key, measured);
            // Removes the head entry (the least recently used) until the map is back at its bound;
            // normally this runs at most once per insert.
            while (entries.size() > maximumSize)
                entries.remove(entries.keySet().iterator().next());
            return measured;
        }

        /**
         * Clearing keeps the remembered document, so the next pass on that same document simply
         * starts with an empty map.
         */
        private synchronized void clear() { entries.clear(); }
        private synchronized int size() { return entries.size(); }
    }

    /** Immutable snapshot of DOM state that can affect an intrinsic measurement. */
    private record ElementMeasurementState(String tagName, Map<String, String> attributes, String directText,
                                           boolean hovered, boolean active, boolean focused, boolean invalid) {
        /**
         * Map.copyOf takes an unmodifiable snapshot of the attributes, so later attribute changes
         * on the live element cannot alter a key that is already stored.
         */
        private static ElementMeasurementState capture(UiElement element) {
            return new ElementMeasurementState(element.tagName(), Map.copyOf(element.attributes()),
                    directText(element), element.hovered(), element.active(), element.focused(), element.invalid());
        }

        /**
         * Joins only the element's immediate text-node children and skips empty ones; text inside
         * nested elements is left out. For <p>Hi <b>x</b>!</p> the result is "Hi !".
         */
        private static String directText(UiElement element) {
            var result = new StringBuilder();
            for (var child : element.children())
                if (child instanceof UiTextNode textNode && !textNode.text().isEmpty()) result.append(textNode.text());
            return result.toString();
        }
    }

    /**
     * Record equality compares all five components, so a cached size is reused only when element,
     * state snapshot, style values, exact width and context all match.
     */
    private record MeasurementKey(UiElement element,
                                  ElementMeasurementState elementState,
                                  Map<String, String> styleValues,
                                  long availableWidthBits,
                                  ResponsiveContext context) { }

    /**
     * Holds the mutable state of one layout pass. Its identity maps are keyed by element object,
     * and it is created and used once per layout call.
     */
    private static final class Session {
        /**
         * Tolerance for floating-point comparisons in line breaking, free-space distribution and
         * track allocation.
         */
        private static final double EPSILON = 1.0e-7;
        /**
         * Upper limit on grid rows and columns from template areas and on explicit placement
         * bounds; it keeps malformed or huge templates from producing unbounded grids.
         */
        private static final int MAX_EXPLICIT_GRID_TRACKS = 64;
        private final ResolvedStyles styles;
        private final ResponsiveContext context;
        private final ContentMeasurer measurer;
        private final IntrinsicMeasurementCache persistentMeasurements;
        /**
         * Element-to-box registry returned in the LayoutResult; when a grid item is laid out a
         * second time, the later box replaces the earlier one.
         */
        private final IdentityHashMap<UiElement, UiBox> boxes = new IdentityHashMap<>();
        /**
         * Per-pass memo of intrinsic measurements keyed by width bits; it sits in front of the
         * persistent cache.
         */
        private final IdentityHashMap<UiElement, Map<Long, IntrinsicSize>> measurements = new IdentityHashMap<>();
        /**
         * Per-pass memo of recursive size estimates used by flex layout, keyed by the width and
         * height constraints.
         */
        private final IdentityHashMap<UiElement, Map<EstimateConstraints, IntrinsicSize>> estimates = new IdentityHashMap<>();
        /**
         * One state snapshot per element per pass, taken at the element's first measurement and
         * reused for every later key.
         */
        private final IdentityHashMap<UiElement, ElementMeasurementState> measurementStates = new IdentityHashMap<>();
        /**
         * Fixed-position boxes found anywhere in the tree; they are attached to the root only
         * after the whole tree is laid out.
         */
        private final List<UiBox> fixedBoxes = new ArrayList<>();
        /**
         * Creation sequence stamped on each box, hidden ones included; it increases monotonically
         * within a pass.
         */
        private int nextOrder;

        private Session(ResolvedStyles styles, ResponsiveContext context, ContentMeasurer measurer,
                        IntrinsicMeasurementCache persistentMeasurements) {
            this.styles = styles; this.context = context; this.measurer = measurer;
            this.persistentMeasurements = persistentMeasurements;
        }

        /**
         * The root uses the viewport as its containing block and is forced to viewport width and
         * height, which min/max constraints can still clamp. A relative offset is then applied to
         * the root itself, and fixed boxes are appended last so they follow all in-flow and
         * absolute children.
         */
        private LayoutResult layout(UiDocument document) {
            var root = layoutElement(document.root(), 0, 0, context.viewportWidth(), context.viewportHeight(), context.viewportWidth(), context.viewportHeight());
            applyRelativeOffset(root, styles.get(document.root()), context.viewportWidth(), context.viewportHeight());
            for (var fixed : fixedBoxes) root.addChild(fixed);
            return new LayoutResult(root, boxes, context, styles);
        }

        /**
         * Sizes and lays out one element and its subtree at a given border-box origin. Width is
         * resolved first: a forced width, then CSS width, then intrinsic width plus insets for
         * inline displays, otherwise the containing width minus horizontal margins. Example:
         * containing width 300 with 10 and 10 margins gives a block width of 280. Height follows
         * from width, and auto sizes are revised once the children have been laid out.
         */
        private UiBox layoutElement(UiElement element, double x, double y, double containingWidth,
                                    double containingHeight, Double forcedWidth, Double forcedHeight) {
            var style = styles.get(element);
            var display = normalized(style.value("display", "block"));
            // display:none produces an invisible zero-sized box for the element and all of its
            // descendants, and that subtree gets no further layout.
            if ("none".equals(display)) return registerHidden(element);
            // NaN, infinite or negative containing sizes become 0, so percentages and the
            // subtractions below stay finite.
            var safeContainingWidth = nonNegativeFinite(containingWidth);
            var safeContainingHeight = nonNegativeFinite(containingHeight);
            var model = BoxModel.resolve(style, context, safeContainingWidth, safeContainingHeight);
            // This first measurement, at the full available content width, is needed only when an
            // inline element has an auto width.
            var initialIntrinsic = measure(element, style,
                    Math.max(0, safeContainingWidth - model.horizontalInsets()));
            var cssWidth = dimension(style, "width", LengthResolver.Axis.HORIZONTAL,
                    safeContainingWidth, model);
            var cssHeight = dimension(style, "height", LengthResolver.Axis.VERTICAL,
                    safeContainingHeight, model);
            var preferredAspectRatio = aspectRatio(style.value("aspect-ratio"));
            // A size is definite when it is forced by the parent or given in CSS. Definite heights
            // let children resolve against the parent height and stop the box from shrinking to
            // fit its content.
            boolean widthDefinite = forcedWidth != null || cssWidth.isPresent();
            boolean heightDefinite = forcedHeight != null || cssHeight.isPresent();
            double width = forcedWidth != null ? forcedWidth
                    : cssWidth.isPresent() ? cssWidth.getAsDouble() :
                    isInline(display) ? initialIntrinsic.width() + model.horizontalInsets()
                            : Math.max(0, safeContainingWidth - model.margin().horizontal());
            // Only inline displays with an auto width, a definite height and an aspect ratio take
            // their width from the ratio; the width then counts as definite and is not
            // shrink-wrapped later.
            if (!widthDefinite && heightDefinite && isInline(display)
                    && preferredAspectRatio.isPresent()) {
                double definiteHeight = forcedHeight != null ? forcedHeight : cssHeight.orElse(0);
                width = widthFromAspectRatio(definiteHeight, preferredAspectRatio.getAsDouble(), model);
                widthDefinite = true;
            }
            // min-width and max-width apply before the second measurement, so content is measured
            // at the width the box will actually use.
            width = clampDimension(element, width, LengthResolver.Axis.HORIZONTAL, safeContainingWidth, model);
            // Re-measured at the final content width, because wrapped content can be taller or
            // narrower than it was at the first width.
            var intrinsic = measure(element, style, model.contentWidth(width));
            // Height priority: forced height, CSS height, height derived from the aspect ratio and
            // width, and finally intrinsic height plus vertical insets.
            double height = forcedHeight != null ? forcedHeight
                    : cssHeight.isPresent() ? cssHeight.getAsDouble()
                    : preferredAspectRatio.isPresent()
                    ? heightFromAspectRatio(width, preferredAspectRatio.getAsDouble(), model)
                    : intrinsic.height() + model.verticalInsets();
            // A height derived from the aspect ratio is treated as definite, so it is not replaced
            // by the content height below, and children see a definite containing height.
            if (!heightDefinite && preferredAspectRatio.isPresent())
                heightDefinite = true;
            height = clampDimension(element, height, LengthResolver.Axis.VERTICAL, safeContainingHeight, model);
            // z-index falls back to 0 when it is absent or not an integer (for example "auto");
            // the box is created visible.
            var box = new UiBox(element, model, display, true, clips(style), parseInteger(style.value("z-index"), 0), nextOrder++);
            // The frame is set and the box registered before the children are laid out, because
            // the child layouts read this box's content origin and content size.
            box.setFrame(x, y, width, height);
            boxes.put(element, box);
            // SVG root elements report an empty extent and get no child layout.
            var laidOut = SvgElements.isRoot(element.tagName())
                    ? LayoutExtent.ZERO
                    : switch (display) {
                        case "flex", "inline-flex" -> layoutFlex(box, style, heightDefinite);
                        case "grid", "inline-grid" -> layoutGrid(box, style, heightDefinite);
                        default -> layoutBlock(box, heightDefinite);
                    };
            // The content size is the larger of the measured own content and the extent of the
            // laid-out children.
            double contentWidth = Math.max(intrinsic.width(), laidOut.width());
            double contentHeight = Math.max(intrinsic.height(), laidOut.height());
            // Only auto heights shrink or grow to fit content, and the result is still clamped.
            // Example: 10 + 10 padding around 120 of content gives 140 unless max-height is
            // smaller.
            if (!heightDefinite) height = clampDimension(element,
                    contentHeight + model.verticalInsets(), LengthResolver.Axis.VERTICAL,
                    safeContainingHeight, model);
            // Auto widths are shrink-wrapped only for inline displays; a block with an auto width
            // keeps the containing width computed earlier.
            if (!widthDefinite && isInline(display)) width = clampDimension(element,
                    contentWidth + model.horizontalInsets(), LengthResolver.Axis.HORIZONTAL,
                    safeContainingWidth, model);
            // Positioned children are laid out after this resize, so they see the final content
            // box.
            box.resize(width, height);
            // Out-of-flow boxes are measured and positioned after the normal
            // flow has determined the containing block. SVG roots have no
            // layout descendants.
            if (!SvgElements.isRoot(element.tagName())) layoutPositionedChildren(box);
            return box;
        }

        /**
         * Stacks in-flow children vertically from the parent's content top. Each child's top
         * margin is added before it and its bottom margin after it, so adjacent vertical margins
         * add up. The returned extent is measured from the content origin.
         */
        private LayoutExtent layoutBlock(UiBox parent, boolean heightDefinite) {
            double cursor = parent.contentY();
            double maximumRight = parent.contentX();
            for (var childElement : styles.layoutChildren(parent.element())) {
                var childStyle = styles.get(childElement);
                // Hidden children still get zero-sized box entries; out-of-flow children are
                // skipped here and placed later by layoutPositionedChildren.
                if (childStyle.is("display", "none")) { registerHidden(childElement); continue; }
                if (isOutOfFlowPositioned(childStyle)) continue;
                var childModel = BoxModel.resolve(childStyle, context, parent.contentWidth(), parent.contentHeight());
                cursor += childModel.margin().top();
                var child = layoutElement(childElement, parent.contentX() + childModel.margin().left(), cursor,
                        parent.contentWidth(), heightDefinite ? parent.contentHeight() : 0, null, null);
                // The edges are read before the relative offset is applied, so relative
                // positioning moves the child visually without changing the cursor or the extent.
                double normalRight = child.right();
                double normalBottom = child.bottom();
                applyRelativeOffset(child, childStyle, parent.contentWidth(), parent.contentHeight());
                parent.addChild(child);
                cursor = normalBottom + childModel.margin().bottom();
                maximumRight = Math.max(maximumRight, normalRight + childModel.margin().right());
            }
            return new LayoutExtent(Math.max(0, maximumRight - parent.contentX()),
                    Math.max(0, cursor - parent.contentY()));
        }

        /**
         * Flex layout in five steps: build items with a clamped hypothetical main size and cross
         * size, break them into lines, grow or shrink each line, distribute free cross space
         * across lines using align-content, and then lay out each item with a forced main size
         * and, when stretching, a forced cross size. Cross alignment is applied afterwards from
         * each child's actual size.
         */
        private LayoutExtent layoutFlex(UiBox parent, ComputedStyle parentStyle, boolean heightDefinite) {
            boolean row = !normalized(parentStyle.value("flex-direction", "row")).startsWith("column");
            boolean reverse = normalized(parentStyle.value("flex-direction", "row")).endsWith("reverse");
            // Any value other than nowrap, wrap-reverse included, enables wrapping; lines are
            // still stacked from the start edge.
            boolean wrap = !"nowrap".equals(normalized(parentStyle.value("flex-wrap", "nowrap")));
            var gap = resolveGap(parentStyle, parent.contentWidth(), parent.contentHeight());
            double mainGap = row ? gap.column() : gap.row();
            double crossGap = row ? gap.row() : gap.column();
            double availableMain = row ? parent.contentWidth() : parent.contentHeight();
            double availableCross = row ? parent.contentHeight() : parent.contentWidth();
            // A row's main axis is the parent width, which is always known here; a column's main
            // axis is definite only with a definite height. For a column the cross axis is the
            // width, so it is treated as definite.
            boolean mainDefinite = row || heightDefinite;
            boolean crossDefinite = row ? heightDefinite : true;

            var elements = new ArrayList<UiElement>(styles.layoutChildren(parent.element()));
            // ArrayList.sort is stable, so items with equal order keep document order; row-reverse
            // and column-reverse then reverse the whole sorted list.
            elements.sort((left, right) -> Integer.compare(styles.get(left).integer("order", 0),
                    styles.get(right).integer("order", 0)));
            if (reverse) Collections.reverse(elements);

            var items = new ArrayList<FlexItem>();
            for (var element : elements) {
                var style = styles.get(element);
                if (style.is("display", "none")) { registerHidden(element); continue; }
                if (isOutOfFlowPositioned(style)) continue;
                var model = BoxModel.resolve(style, context, parent.contentWidth(), parent.contentHeight());
                // Natural sizes are estimated recursively; when the parent height is indefinite,
                // the viewport height is used as the height constraint.
                var natural = estimateSize(element, parent.contentWidth(), heightDefinite ? parent.contentHeight() : context.viewportHeight());
                var factors = flexFactors(style);
                double naturalMain = row ? natural.width() : natural.height();
                // The flex basis falls back to the estimated natural main size when it does not
                // resolve, and it is then clamped by the item's min and max on the main axis.
                double basis = flexBasis(factors.basis(), row, availableMain, model, naturalMain);
                basis = clampDimension(element, basis, row ? LengthResolver.Axis.HORIZONTAL : LengthResolver.Axis.VERTICAL,
                        Math.max(0, availableMain), model);
                double cross = row ? natural.height() : natural.width();
                cross = clampDimension(element, cross, row ? LengthResolver.Axis.VERTICAL : LengthResolver.Axis.HORIZONTAL,
                        Math.max(0, availableCross), model);
                // Records whether the item's cross-axis size is auto, because only such items may
                // be stretched.
                boolean crossAuto = LengthResolver.isAuto(style.value(row ? "height" : "width"));
                items.add(new FlexItem(element, model, basis, cross, factors.grow(), factors.shrink(), crossAuto));
            }
            if (items.isEmpty()) return LayoutExtent.ZERO;

            // With an indefinite main axis the limit is infinite, so all items share one line.
            double lineLimit = mainDefinite ? availableMain : Double.POSITIVE_INFINITY;
            var lines = flexLines(items, wrap, lineLimit, mainGap, row);
            // Each line's capacity is the container size or, when the main axis is indefinite, the
            // line's own hypothetical size, which leaves zero free space and no growing or
            // shrinking.
            for (var line : lines) sizeFlexLine(line, mainDefinite ? availableMain : line.baseOuter, mainGap, row,
                    heightDefinite ? parent.contentHeight() : context.viewportHeight());

            // A single unwrapped line fills a definite cross axis even when its items are smaller.
            if (!wrap && crossDefinite && lines.size() == 1) lines.get(0).crossSize = Math.max(0, availableCross);
            double totalNaturalCross = lines.stream().mapToDouble(line -> line.crossSize).sum()
                    + crossGap * Math.max(0, lines.size() - 1);
            String alignContent = normalized(parentStyle.value("align-content", "stretch"));
            double crossStart = 0;
            double betweenLines = crossGap;
            // Free cross space is handed out only when the cross axis is definite and larger than
            // the lines plus gaps. Example: lines of 40 and 60, a gap of 10 and 200 available give
            // 90 free space; center starts at 45, space-between makes the spacing 100, and stretch
            // (the default) adds 45 to each line.
            if (crossDefinite && availableCross > totalNaturalCross + EPSILON) {
                double free = availableCross - totalNaturalCross;
                switch (alignContent) {
                    case "flex-end", "end" -> crossStart = free;
                    case "center" -> crossStart = free / 2;
                    case "space-between" -> { if (lines.size() > 1) betweenLines += free / (lines.size() - 1); }
                    case "space-around" -> {
                        double share = free / lines.size();
                        crossStart = share / 2;
                        betweenLines += share;
                    }
                    case "space-evenly" -> {
                        double share = free / (lines.size() + 1);
                        crossStart = share;
                        betweenLines += share;
                    }
                    default -> {
                        double share = free / lines.size();
                        for (var line : lines) line.crossSize += share;
                    }
                }
            }

            double crossCursor = crossStart;
            double maximumMainUsed = 0;
            for (var line : lines) {
                // With an indefinite main axis the capacity equals the used size, so
                // justify-content has no free space to distribute.
                double capacity = mainDefinite ? availableMain : line.usedMain(mainGap, row);
                double used = line.usedMain(mainGap, row);
                maximumMainUsed = Math.max(maximumMainUsed, used);
                var justification = justify(parentStyle.value("justify-content", "flex-start"),
                        Math.max(0, capacity - used), line.items.size(), mainGap);
                double mainCursor = justification.start();
                for (int index = 0; index < line.items.size(); index++) {
                    var item = line.items.get(index);
                    var itemStyle = styles.get(item.element);
                    var margin = item.model.margin();
                    double mainBefore = row ? margin.left() : margin.top();
                    double crossBefore = row ? margin.top() : margin.left();
                    double crossAfter = row ? margin.bottom() : margin.right();
                    mainCursor += mainBefore;

                    // align-self falls back to align-items, and an explicit auto on the item is
                    // also mapped back to align-items.
                    String align = normalized(itemStyle.value("align-self", parentStyle.value("align-items", "stretch")));
                    if ("auto".equals(align)) align = normalized(parentStyle.value("align-items", "stretch"));
                    // Only stretch or normal alignment on an item whose cross size is auto forces
                    // the cross size to the line size minus the item's cross margins.
                    boolean stretch = ("stretch".equals(align) || "normal".equals(align)) && item.crossAuto;
                    double forcedCross = Math.max(0, line.crossSize - crossBefore - crossAfter);
                    double provisionalX = parent.contentX() + (row ? mainCursor : crossCursor + crossBefore);
                    double provisionalY = parent.contentY() + (row ? crossCursor + crossBefore : mainCursor);
                    // The main-axis size is always forced to the line's computed size; the
                    // cross-axis size is forced only when stretching and is otherwise left to the
                    // child's own sizing.
                    var child = layoutElement(item.element, provisionalX, provisionalY, parent.contentWidth(),
                            heightDefinite ? parent.contentHeight() : 0,
                            row ? Double.valueOf(line.mainSizes[index]) : stretch ? Double.valueOf(forcedCross) : null,
                            row ? (stretch ? Double.valueOf(forcedCross) : null) : Double.valueOf(line.mainSizes[index]));
                    // Cross alignment uses the child's real cross size after layout; a child
                    // larger than the line gets no negative offset, because freeCross is floored
                    // at 0.
                    double actualCross = row ? child.height() : child.width();
                    double freeCross = Math.max(0, line.crossSize - crossBefore - crossAfter - actualCross);
                    double crossOffset = switch (align) {
                        case "center" -> freeCross / 2;
                        case "flex-end", "end" -> freeCross;
                        default -> 0;
                    };
                    if (row) child.translate(0, crossOffset); else child.translate(crossOffset, 0);
                    // The relative offset comes after the flex position and alignment, so it
                    // shifts the final placement and not the flow.
                    applyRelativeOffset(child, itemStyle, parent.contentWidth(), parent.contentHeight());
                    parent.addChild(child);
                    // The cursor advances by the line's main size, not by the child's laid-out
                    // size, so siblings keep the positions computed for the line.
                    mainCursor += line.mainSizes[index] + (row ? margin.right() : margin.bottom());
                    if (index + 1 < line.items.size()) mainCursor += justification.between();
                }
                crossCursor += line.crossSize + betweenLines;
            }

            // Subtracts the spacing that the loop added after the last line, so the extent covers
            // the leading offset plus the lines and the gaps between them.
            double usedCross = Math.max(0, crossCursor - betweenLines + crossStart * 0);
            // The extent is swapped back from main and cross to width and height for column
            // directions.
            return row ? new LayoutExtent(maximumMainUsed, usedCross)
                    : new LayoutExtent(usedCross, maximumMainUsed);
        }

        /**
         * Greedy line breaking on outer hypothetical sizes. A new line starts only when wrapping
         * is on, the current line is not empty and adding the item would pass the limit, so the
         * first item of a line is accepted even when it alone is wider. Example: limit 100, gap 10
         * and items of 40 each give running sizes of 40, 90 and 130; the third item starts a
         * second line.
         */
        private List<FlexLine> flexLines(List<FlexItem> items, boolean wrap, double limit, double gap, boolean row) {
            var lines = new ArrayList<FlexLine>();
            var current = new FlexLine();
            for (var item : items) {
                double outer = item.baseMain + mainMargins(item.model, row);
                double candidate = current.items.isEmpty() ? outer : current.baseOuter + gap + outer;
                if (wrap && !current.items.isEmpty() && candidate > limit + EPSILON) {
                    lines.add(current);
                    current = new FlexLine();
                }
                // The gap is counted only between items, never before the first item of a line.
                if (!current.items.isEmpty()) current.baseOuter += gap;
                current.items.add(item);
                current.baseOuter += outer;
            }
            if (!current.items.isEmpty()) lines.add(current);
            return lines;
        }

        /**
         * Fills mainSizes and crossSize for one line. Positive free space is split by flex-grow
         * ratio: capacity 300 with bases 100 and 50 and grow 1 and 2 leaves 150 free, which adds
         * 50 and 100 to give 150 each. Negative free space is split by flex-shrink times basis,
         * floored at 0: capacity 100 with bases 100 and 100 and shrink 1 takes 50 from each.
         */
        private void sizeFlexLine(FlexLine line, double capacity, double gap, boolean row, double availableHeight) {
            line.mainSizes = new double[line.items.size()];
            double marginsAndGap = gap * Math.max(0, line.items.size() - 1);
            double bases = 0;
            for (int index = 0; index < line.items.size(); index++) {
                var item = line.items.get(index);
                line.mainSizes[index] = item.baseMain;
                bases += item.baseMain;
                marginsAndGap += mainMargins(item.model, row);
            }
            double free = capacity - bases - marginsAndGap;
            if (free > EPSILON) {
                double grow = line.items.stream().mapToDouble(item -> item.grow).sum();
                if (grow > EPSILON) for (int index = 0; index < line.items.size(); index++)
                    line.mainSizes[index] += free * line.items.get(index).grow / grow;
            } else if (free < -EPSILON) {
                // The basis is floored at EPSILON in the shrink weight, so an item with a zero
                // basis still carries a tiny weight, and the division below never has a zero total
                // when any shrink factor is positive.
                double shrink = line.items.stream().mapToDouble(item -> item.shrink * Math.max(EPSILON, item.baseMain)).sum();
                if (shrink > EPSILON) for (int index = 0; index < line.items.size(); index++) {
                    var item = line.items.get(index);
                    double weight = item.shrink * Math.max(EPSILON, item.baseMain);
                    line.mainSizes[index] = Math.max(0, line.mainSizes[index] + free * weight / shrink);
                }
            }
            // The line's cross size is the largest item cross size plus that item's cross margins.
            line.crossSize = 0;
            for (int index = 0; index < line.items.size(); index++) {
                var item = line.items.get(index);
                var constraintAxis = row ? LengthResolver.Axis.HORIZONTAL : LengthResolver.Axis.VERTICAL;
                // Clamping happens after distribution, so space gained or lost through a min or
                // max limit is not passed on to siblings.
                line.mainSizes[index] = clampDimension(item.element, line.mainSizes[index],
                        constraintAxis, capacity, item.model);
                // For rows the height is estimated again at the final item width, since content
                // such as wrapping text gets taller as it gets narrower; column lines keep the
                // cross size stored on the item.
                double crossSize = row ? estimateSize(item.element, line.mainSizes[index], availableHeight).height() : item.crossSize;
                line.crossSize = Math.max(line.crossSize, crossSize + crossMargins(item.model, row));
            }
        }

        /**
         * Grid layout: column widths are allocated once from the column template, items are
         * auto-placed into cells, and each item is laid out once at row zero to learn its height.
         * Rows then grow to fit those heights, fr rows and stretching are applied, and each item
         * is moved into its cell, or laid out again when its width or height must stretch.
         */
        private LayoutExtent layoutGrid(UiBox parent, ComputedStyle parentStyle, boolean heightDefinite) {
            var gap = resolveGap(parentStyle, parent.contentWidth(), parent.contentHeight());
            var templateAreas = parseTemplateAreas(parentStyle.value("grid-template-areas"));
            var tracks = parseTracks(parentStyle.value("grid-template-columns", "1fr"), parent.contentWidth(),
                    gap.column(), LengthResolver.Axis.HORIZONTAL);
            // When template areas define more than one column and no column template is given,
            // each area column becomes its own flexible track, replacing the single 1fr default.
            if (templateAreas.columns() > 1 && normalized(parentStyle.value("grid-template-columns")).isBlank()) {
                tracks = new ArrayList<>();
                for (int index = 0; index < templateAreas.columns(); index++)
                    tracks.add(new GridTrack(0, Double.POSITIVE_INFINITY, 1, false));
            }
            // An empty track list (for example "none") falls back to one flexible column.
            if (tracks.isEmpty()) tracks = List.of(new GridTrack(0, Double.POSITIVE_INFINITY, 1, false));
            double[] widths = allocateTracks(tracks, parent.contentWidth(), gap.column());
            var explicitRows = parseTracks(parentStyle.value("grid-template-rows"), parent.contentHeight(),
                    gap.row(), LengthResolver.Axis.VERTICAL);

            var placements = new ArrayList<GridPlacement>();
            // Only the first keyword of grid-auto-flow is looked at, so "column dense" selects
            // column-major placement.
            boolean columnFlow = "column".equals(normalized(parentStyle.value("grid-auto-flow", "row")).split("\\s+")[0]);
            var autoPlacement = new GridAutoPlacement(widths.length, columnFlow,
                    Math.max(explicitRows.size(), templateAreas.rows()));
            for (var element : styles.layoutChildren(parent.element())) {
                var style = styles.get(element);
                if (style.is("display", "none")) { registerHidden(element); continue; }
                if (isOutOfFlowPositioned(style)) continue;
                // A grid-area that names a template area takes precedence over line-based
                // grid-column and grid-row values.
                var namedArea = templateAreas.area(style.value("grid-area"));
                var columnRequest = boundedGridRequest(namedArea == null
                        ? gridRequest(style, "grid-column", "grid-column-start", "grid-column-end")
                        : new GridRequest(namedArea.column(), namedArea.columnSpan()), widths.length);
                // Without a row template the row requests are bounded only by the 64-track cap,
                // even when template areas define rows.
                int rowBound = explicitRows.isEmpty() ? MAX_EXPLICIT_GRID_TRACKS
                        : Math.max(explicitRows.size(), templateAreas.rows());
                var rowRequest = boundedGridRequest(namedArea == null
                        ? gridRequest(style, "grid-row", "grid-row-start", "grid-row-end")
                        : new GridRequest(namedArea.row(), namedArea.rowSpan()), rowBound);
                var cell = autoPlacement.place(columnRequest, rowRequest);
                placements.add(new GridPlacement(element, cell.column(), columnRequest.span(),
                        cell.row(), rowRequest.span()));
            }

            // The row count covers the explicit rows, the template-area rows and every row an item
            // occupies; zero happens only when there are no items and no row template or areas.
            int rowCount = Math.max(Math.max(explicitRows.size(), templateAreas.rows()),
                    placements.stream().mapToInt(value -> value.row() + value.rowSpan()).max().orElse(0));
            if (rowCount == 0) return LayoutExtent.ZERO;
            // Implicit rows start at the grid-auto-rows minimum, are content-sized and have no
            // maximum.
            double autoRowMinimum = Math.max(0, LengthResolver.resolveOr(
                    parentStyle.value("grid-auto-rows"), LengthResolver.Axis.VERTICAL,
                    parent.contentHeight(), context, 0));
            var rowTracks = new GridTrack[rowCount];
            double[] rowHeights = new double[rowCount];
            for (int row = 0; row < rowCount; row++) {
                var track = row < explicitRows.size()
                        ? explicitRows.get(row)
                        : new GridTrack(autoRowMinimum, Double.POSITIVE_INFINITY, 0, true);
                rowTracks[row] = track; rowHeights[row] = track.minimum();
            }
            var items = new ArrayList<LaidOutGridItem>();
            // Remembers which fixed boxes each item added during its first layout, so they can be
            // removed if the item is laid out again; otherwise the root would receive the same
            // fixed element twice.
            var firstPassFixed = new IdentityHashMap<UiElement, List<UiBox>>();
            for (var placement : placements) {
                var itemStyle = styles.get(placement.element());
                var model = BoxModel.resolve(itemStyle, context, parent.contentWidth(), parent.contentHeight());
                double cellX = trackOffset(widths, placement.column(), gap.column());
                double cellWidth = spanSize(widths, placement.column(), placement.columnSpan(), gap.column());
                int fixedBefore = fixedBoxes.size();
                // The first layout places the item at the top of the grid; its final position is
                // set later by a translate once the row offsets are known.
                var child = layoutElement(placement.element(), parent.contentX() + cellX + model.margin().left(),
                        parent.contentY() + model.margin().top(), cellWidth, heightDefinite ? parent.contentHeight() : 0, null, null);
                firstPassFixed.put(placement.element(),
                        List.copyOf(fixedBoxes.subList(fixedBefore, fixedBoxes.size())));
                // The item's outer height, margins included, is what the rows it spans must make
                // room for.
                double outerHeight = model.margin().top() + child.height() + model.margin().bottom();
                growRowsForContribution(rowHeights, rowTracks, placement.row(), placement.rowSpan(),
                        gap.row(), outerHeight, heightDefinite);
                items.add(new LaidOutGridItem(placement, child, model, cellX, cellWidth));
            }
            double rowGapTotal = gap.row() * Math.max(0, rowCount - 1);
            // fr rows share leftover height only when the grid height is definite; otherwise they
            // grow only to fit content.
            if (heightDefinite) {
                double availableRowsHeight = Math.max(0, parent.contentHeight() - rowGapTotal);
                distributeFlexibleRows(rowHeights, rowTracks, Math.max(0, availableRowsHeight - sum(rowHeights)));
            }
            // The default value normal ends in the default branch below, which stretches
            // content-sized rows into the free space.
            String gridAlignContent = normalized(parentStyle.value("align-content", "normal"));
            double rowStart = 0, betweenRows = gap.row();
            double naturalRowsHeight = sum(rowHeights);
            if (heightDefinite) {
                double free = Math.max(0, parent.contentHeight() - naturalRowsHeight - rowGapTotal);
                switch (gridAlignContent) {
                    case "end", "flex-end" -> rowStart = free;
                    case "center" -> rowStart = free / 2;
                    case "space-between" -> { if (rowCount > 1) betweenRows += free / (rowCount - 1); }
                    case "space-around" -> { double share = free / rowCount; rowStart = share / 2; betweenRows += share; }
                    case "space-evenly" -> { double share = free / (rowCount + 1); rowStart = share; betweenRows += share; }
                    case "start", "flex-start" -> { }
                    default -> distributeStretchRows(rowHeights, rowTracks, free);
                }
            }
            // Row offsets build on the possibly enlarged spacing, so space-between and the related
            // values take effect here.
            double[] rowOffsets = new double[rowCount];
            rowOffsets[0] = rowStart;
            for (int row = 1; row < rowCount; row++) rowOffsets[row] = rowOffsets[row - 1] + rowHeights[row - 1] + betweenRows;

            // Item alignment defaults to stretch on both axes when the container sets neither
            // property.
            String defaultAlign = parentStyle.value("align-items", "stretch");
            String defaultJustify = parentStyle.value("justify-items", "stretch");
            for (var item : items) {
                var style = styles.get(item.placement().element());
                String align = normalized(style.value("align-self", defaultAlign));
                String justify = normalized(style.value("justify-self", defaultJustify));
                if ("auto".equals(align)) align = normalized(defaultAlign);
                if ("auto".equals(justify)) justify = normalized(defaultJustify);
                // Spanned row heights include the enlarged spacing between rows, so a spanning
                // item covers the same distance that separates the row offsets.
                double cellHeight = spanSize(rowHeights, item.placement().row(), item.placement().rowSpan(), betweenRows);
                double availableHeight = Math.max(0, cellHeight - item.model().margin().vertical());
                boolean autoHeight = LengthResolver.isAuto(style.value("height"));
                boolean stretchHeight = ("stretch".equals(align) || "normal".equals(align)) && autoHeight;
                double innerWidth = Math.max(0, item.cellWidth() - item.model().margin().horizontal());
                boolean autoWidth = LengthResolver.isAuto(style.value("width"));
                boolean stretchWidth = ("stretch".equals(justify) || "normal".equals(justify)) && autoWidth;
                double targetX = parent.contentX() + item.cellX() + item.model().margin().left();
                double targetY = parent.contentY() + rowOffsets[item.placement().row()] + item.model().margin().top();
                var child = item.box();
                // Only stretched items are laid out again, with the cell size forced, and the new
                // box replaces the first one in the box registry. Items that are not stretched
                // keep their first-pass box and are only moved.
                if (stretchHeight || stretchWidth) {
                    Double forcedCellWidth = null;
                    Double forcedCellHeight = null;
                    if (stretchWidth) forcedCellWidth = innerWidth;
                    if (stretchHeight) forcedCellHeight = availableHeight;
                    var staleFixed = firstPassFixed.get(item.placement().element());
                    // Fixed boxes from the item's first layout are removed by reference before the
                    // second layout adds fresh ones.
                    fixedBoxes.removeIf(box -> staleFixed.stream().anyMatch(stale -> stale == box));
                    child = layoutElement(item.placement().element(), targetX, targetY, item.cellWidth(), availableHeight,
                            forcedCellWidth, forcedCellHeight);
                }
                double freeY = Math.max(0, availableHeight - child.height());
                double offsetY = switch (align) { case "center" -> freeY / 2; case "end", "flex-end" -> freeY; default -> 0; };
                double freeX = Math.max(0, innerWidth - child.width());
                double offsetX = switch (justify) { case "center" -> freeX / 2; case "end", "flex-end" -> freeX; default -> 0; };
                // Moves the box from where it was laid out to the cell origin plus its margin and
                // alignment offset.
                child.translate(targetX + offsetX - child.x(), targetY + offsetY - child.y());
                applyRelativeOffset(child, style, parent.contentWidth(), parent.contentHeight());
                parent.addChild(child);
            }
            // Grid height runs to the bottom of the last row; the reported width is always the
            // full content width of the container.
            double totalHeight = rowOffsets[rowCount - 1] + rowHeights[rowCount - 1];
            return new LayoutExtent(parent.contentWidth(), totalHeight);
        }

        /**
         * Parses aspect-ratio as a single number or as "a / b". A leading "auto " is dropped, so
         * "auto 4/3" gives 4/3. Zero, negative, non-finite (such as "1/0") and unparsable ratios,
         * or more than two parts, yield empty. Example: "16 / 9" gives about 1.778.
         */
        private static OptionalDouble aspectRatio(String raw) {
            String value = normalized(raw);
            if (value.isBlank() || "auto".equals(value)) return OptionalDouble.empty();
            if (value.startsWith("auto ")) value = value.substring(5).trim();
            var parts = splitTopLevel(value, '/');
            if (parts.isEmpty() || parts.size() > 2) return OptionalDouble.empty();
            try {
                double numerator = Double.parseDouble(parts.get(0).trim());
                double denominator = parts.size() == 1 ? 1 : Double.parseDouble(parts.get(1).trim());
                double ratio = numerator / denominator;
                return Double.isFinite(ratio) && ratio > 0
                        ? OptionalDouble.of(ratio) : OptionalDouble.empty();
            } catch (NumberFormatException exception) {
                return OptionalDouble.empty();
            }
        }

        /**
         * Under content-box sizing the ratio relates content sizes, so insets are removed from the
         * width and added back to the height; under border-box it relates whole boxes. Example:
         * border-box width 200 and ratio 2 give a height of 100.
         */
        private static double heightFromAspectRatio(double borderBoxWidth, double ratio,
                                                    BoxModel model) {
            return model.sizing() == BoxModel.Sizing.CONTENT_BOX
                    ? model.toBorderBoxHeight(model.contentWidth(borderBoxWidth) / ratio)
                    : borderBoxWidth / ratio;
        }

        /**
         * Mirror of heightFromAspectRatio: content box to content box under content-box sizing,
         * border box to border box otherwise.
         */
        private static double widthFromAspectRatio(double borderBoxHeight, double ratio,
                                                   BoxModel model) {
            return model.sizing() == BoxModel.Sizing.CONTENT_BOX
                    ? model.toBorderBoxWidth(model.contentHeight(borderBoxHeight) * ratio)
                    : borderBoxHeight * ratio;
        }

        /**
         * Shifts a relative box after its flow position is fixed. left takes precedence over right
         * and top over bottom, and right and bottom move in the negative direction. Example: right
         * 10 alone moves the box 10 to the left. Null inputs and non-relative styles leave the box
         * where it is.
         */
        private void applyRelativeOffset(UiBox box, ComputedStyle style, double containingWidth, double containingHeight) {
            if (box == null || style == null || !style.is("position", "relative")) return;
            var left = LengthResolver.resolve(style.value("left"), LengthResolver.Axis.HORIZONTAL, containingWidth, context);
            var right = LengthResolver.resolve(style.value("right"), LengthResolver.Axis.HORIZONTAL, containingWidth, context);
            var top = LengthResolver.resolve(style.value("top"), LengthResolver.Axis.VERTICAL, containingHeight, context);
            var bottom = LengthResolver.resolve(style.value("bottom"), LengthResolver.Axis.VERTICAL, containingHeight, context);
            double deltaX = left.isPresent() ? left.getAsDouble() : right.isPresent() ? -right.getAsDouble() : 0;
            double deltaY = top.isPresent() ? top.getAsDouble() : bottom.isPresent() ? -bottom.getAsDouble() : 0;
            box.translate(deltaX, deltaY);
        }

        /**
         * Places absolute children against this box's content box and fixed children against the
         * viewport at origin 0,0. Each child is laid out at its margin-adjusted origin and then
         * moved to where its insets point.
         */
        private void layoutPositionedChildren(UiBox parent) {
            double containingWidth = parent.contentWidth();
            double containingHeight = parent.contentHeight();
            for (var element : styles.layoutChildren(parent.element())) {
                var style = styles.get(element);
                if (!isOutOfFlowPositioned(style)) continue;
                // Positioned children that are hidden are registered here because the flow layouts
                // skip every out-of-flow child before looking at display.
                if (style.is("display", "none")) {
                    registerHidden(element);
                    continue;
                }
                boolean fixed = style.is("position", "fixed");
                double positioningWidth = fixed ? context.viewportWidth() : containingWidth;
                double positioningHeight = fixed ? context.viewportHeight() : containingHeight;
                double originX = fixed ? 0 : parent.contentX();
                double originY = fixed ? 0 : parent.contentY();
                var model = BoxModel.resolve(style, context, positioningWidth, positioningHeight);
                var left = LengthResolver.resolve(style.value("left"), LengthResolver.Axis.HORIZONTAL,
                        positioningWidth, context);
                var right = LengthResolver.resolve(style.value("right"), LengthResolver.Axis.HORIZONTAL,
                        positioningWidth, context);
                var top = LengthResolver.resolve(style.value("top"), LengthResolver.Axis.VERTICAL,
                        positioningHeight, context);
                var bottom = LengthResolver.resolve(style.value("bottom"), LengthResolver.Axis.VERTICAL,
                        positioningHeight, context);

                // An auto width with both left and right set is forced to the space between them.
                // Example: 500 wide, left 20, right 30 and no margins give 450.
                Double forcedWidth = null;
                if (LengthResolver.isAuto(style.value("width")) && left.isPresent() && right.isPresent())
                    forcedWidth = Math.max(0, positioningWidth - left.getAsDouble()
                            - right.getAsDouble() - model.margin().horizontal());
                Double forcedHeight = null;
                // Same rule vertically: an auto height with top and bottom set fills the space
                // between them, minus vertical margins.
                if (LengthResolver.isAuto(style.value("height")) && top.isPresent() && bottom.isPresent())
                    forcedHeight = Math.max(0, positioningHeight - top.getAsDouble()
                            - bottom.getAsDouble() - model.margin().vertical());

                double initialX = originX + model.margin().left();
                double initialY = originY + model.margin().top();
                var child = layoutElement(element, initialX, initialY, positioningWidth, positioningHeight,
                        forcedWidth, forcedHeight);
                // right is applied only without left and uses the child's laid-out width. Example:
                // 500 wide, right 30 and a 100-wide child with no margins place it at origin plus
                // 370. With neither inset the child stays at its initial position.
                double targetX = initialX;
                if (left.isPresent()) targetX = originX + left.getAsDouble() + model.margin().left();
                else if (right.isPresent()) targetX = originX + positioningWidth
                        - right.getAsDouble() - model.margin().right() - child.width();
                double targetY = initialY;
                if (top.isPresent()) targetY = originY + top.getAsDouble() + model.margin().top();
                else if (bottom.isPresent()) targetY = originY + positioningHeight
                        - bottom.getAsDouble() - model.margin().bottom() - child.height();
                // Moves the child by the difference between its target and its current position.
                child.translate(targetX - child.x(), targetY - child.y());

                // Fixed boxes are kept aside and attached to the root once the
                // whole tree has been laid out.
                if (fixed) fixedBoxes.add(child);
                else parent.addChild(child);
            }
        }

        /**
         * Only absolute and fixed count as out of flow; relative and sticky stay in the flow.
         */
        private static boolean isOutOfFlowPositioned(ComputedStyle style) {
            return style != null && (style.is("position", "absolute") || style.is("position", "fixed"));
        }

        /**
         * Grows the rows an item spans when its outer height exceeds their current total plus the
         * gaps between them. Only content-sized rows can grow, plus fr rows when the grid height
         * is indefinite, and the deficit is shared equally. Example: two empty rows, a gap of 10
         * and a contribution of 110 leave a deficit of 100, so each row grows by 50.
         */
        private static void growRowsForContribution(double[] rows, GridTrack[] tracks, int start,
                                                    int span, double gap, double contribution,
                                                    boolean heightDefinite) {
            double deficit = contribution - spanSize(rows, start, span, gap);
            if (deficit <= EPSILON) return;
            var eligible = new boolean[rows.length];
            for (int row = start; row < Math.min(rows.length, start + span); row++) {
                var track = tracks[row];
                eligible[row] = track.contentSized()
                        || !heightDefinite && track.flex() > EPSILON;
            }
            distributeRowGrowth(rows, tracks, eligible, deficit, false);
        }

        /**
         * Shares leftover height among fr rows in proportion to their fr values, up to each row's
         * maximum.
         */
        private static void distributeFlexibleRows(double[] rows, GridTrack[] tracks, double free) {
            var eligible = new boolean[rows.length];
            for (int row = 0; row < rows.length; row++)
                eligible[row] = tracks[row].flex() > EPSILON;
            distributeRowGrowth(rows, tracks, eligible, free, true);
        }

        /**
         * Gives free height equally to content-sized rows, as done for stretch alignment.
         */
        private static void distributeStretchRows(double[] rows, GridTrack[] tracks, double free) {
            var eligible = new boolean[rows.length];
            for (int row = 0; row < rows.length; row++)
                eligible[row] = tracks[row].contentSized();
            distributeRowGrowth(rows, tracks, eligible, free, false);
        }

        /**
         * Shares the requested growth among eligible rows over several passes. A row that reaches
         * its maximum drops out, and what it could not take is shared again in the next pass.
         * Example: 100 to share between row A (room for 20) and unlimited row B: the first pass
         * gives A 20 and B 50, and the second pass gives B the remaining 30.
         */
        private static void distributeRowGrowth(double[] rows, GridTrack[] tracks, boolean[] eligible,
                                                double requested, boolean flexWeighted) {
            double remaining = Math.max(0, requested);
            // At most one pass per row, since each extra pass happens only after at least one row
            // dropped out.
            for (int pass = 0; pass < rows.length && remaining > EPSILON; pass++) {
                double totalWeight = 0;
                for (int row = 0; row < rows.length; row++) {
                    if (!eligible[row] || tracks[row].maximum() - rows[row] <= EPSILON) continue;
                    totalWeight += flexWeighted ? tracks[row].flex() : 1;
                }
                if (totalWeight <= EPSILON) return;
                double distributed = 0;
                for (int row = 0; row < rows.length; row++) {
                    var track = tracks[row];
                    if (!eligible[row] || track.maximum() - rows[row] <= EPSILON) continue;
                    double weight = flexWeighted ? track.flex() : 1;
                    double share = remaining * weight / totalWeight;
                    double addition = Math.min(share, track.maximum() - rows[row]);
                    rows[row] += addition; distributed += addition;
                    if (addition + EPSILON < share) eligible[row] = false;
                }
                if (distributed <= EPSILON) return;
                remaining -= distributed;
            }
        }

        private static double sum(double[] values) { double result = 0; for (double value : values) result += value; return result; }

        /**
         * Per-pass front for the persistent cache: the width is made finite and non-negative, then
         * looked up by its bits for this element. A miss falls through to the engine-level cache
         * with the element's state snapshot, captured the first time it is needed.
         */
        private IntrinsicSize measure(UiElement element, ComputedStyle style, double availableWidth) {
            double safeWidth = nonNegativeFinite(availableWidth);
            long widthKey = Double.doubleToLongBits(safeWidth);
            var widths = measurements.computeIfAbsent(element, ignored -> new HashMap<>());
            return widths.computeIfAbsent(
                    widthKey,
                    ignored -> persistentMeasurements.measure(
                            element,
                            measurementStates.computeIfAbsent(element, ElementMeasurementState::capture),
                            style,
                            safeWidth,
                            context,
                            measurer)
            );
        }

        /**
         * Memoizes estimates per element for each exact width and height pair, since flex layout
         * asks for the same subtree repeatedly with the same constraints.
         */
        private IntrinsicSize estimateSize(UiElement element, double availableWidth, double availableHeight) {
            var constraints = new EstimateConstraints(availableWidth, availableHeight);
            var elementEstimates = estimates.computeIfAbsent(element, ignored -> new HashMap<>());
            var cached = elementEstimates.get(constraints);
            if (cached != null) return cached;
            var result = estimateSizeUncached(element, availableWidth, availableHeight);
            elementEstimates.put(constraints, result);
            return result;
        }

        /**
         * Estimates a border-box size without positioning anything. Own content is measured, and
         * every child not hidden is estimated recursively: flex rows add widths and take the
         * tallest height, other displays take the widest width and add heights, margins included
         * in both. Explicit width and height override the natural size, and both are clamped.
         */
        private IntrinsicSize estimateSizeUncached(UiElement element, double availableWidth, double availableHeight) {
            var style = styles.get(element);
            if (style.is("display", "none")) return IntrinsicSize.ZERO;
            var model = BoxModel.resolve(style, context, availableWidth, availableHeight);
            var own = measure(element, style, Math.max(0, availableWidth - model.horizontalInsets()));
            double childWidth = 0, childHeight = 0;
            var display = normalized(style.value("display", "block"));
            boolean horizontal = "flex".equals(display) || "inline-flex".equals(display);
            horizontal &= !normalized(style.value("flex-direction", "row")).startsWith("column");
            var gap = resolveGap(style, availableWidth, availableHeight);
            int visibleChildren = 0;
            for (var child : styles.layoutChildren(element)) {
                if (styles.get(child).is("display", "none")) continue;
                var childModel = BoxModel.resolve(styles.get(child), context, availableWidth, availableHeight);
                var childSize = estimateSize(child, availableWidth, availableHeight);
                if (horizontal) {
                    childWidth += childSize.width() + childModel.margin().horizontal();
                    childHeight = Math.max(childHeight, childSize.height() + childModel.margin().vertical());
                } else {
                    childWidth = Math.max(childWidth, childSize.width() + childModel.margin().horizontal());
                    childHeight += childSize.height() + childModel.margin().vertical();
                }
                visibleChildren++;
            }
            // The else binds to the inner if, so with two or more visible children the gaps are
            // added along the stacking axis only.
            if (visibleChildren > 1) if (horizontal) childWidth += gap.column() * (visibleChildren - 1);
            else childHeight += gap.row() * (visibleChildren - 1);
            double naturalWidth = Math.max(own.width(), childWidth) + model.horizontalInsets();
            var width = dimension(style, "width", LengthResolver.Axis.HORIZONTAL, availableWidth, model);
            var height = dimension(style, "height", LengthResolver.Axis.VERTICAL, availableHeight, model);
            // For a flex row with an auto height, the height sum from the loop is replaced by real
            // line breaking at the row's own width, because wrapping changes the number of lines
            // and the item heights.
            if (horizontal && height.isEmpty() && visibleChildren > 0) {
                double rowWidth = clampDimension(element, width.orElse(isInline(display)
                        ? naturalWidth : Math.max(0, availableWidth - model.margin().horizontal())),
                        LengthResolver.Axis.HORIZONTAL, availableWidth, model);
                childHeight = estimateFlexRowHeight(element, model.contentWidth(rowWidth), availableHeight);
            }
            double naturalHeight = Math.max(own.height(), childHeight) + model.verticalInsets();
            return new IntrinsicSize(
                    clampDimension(element, width.orElse(naturalWidth), LengthResolver.Axis.HORIZONTAL, availableWidth, model),
                    clampDimension(element, height.orElse(naturalHeight), LengthResolver.Axis.VERTICAL, availableHeight, model));
        }

        /**
         * Estimates a flex row's content height by reusing the flex item setup, line breaking and
         * line sizing with the given content width as capacity. The result is the sum of the line
         * cross sizes plus row gaps between lines. Only reversal is read from flex-direction,
         * since callers use this only for rows.
         */
        private double estimateFlexRowHeight(UiElement element, double contentWidth, double availableHeight) {
            var style = styles.get(element);
            var gap = resolveGap(style, contentWidth, availableHeight);
            var items = new ArrayList<FlexItem>();
            var children = new ArrayList<UiElement>(styles.layoutChildren(element));
            children.sort((left, right) -> Integer.compare(styles.get(left).integer("order", 0),
                    styles.get(right).integer("order", 0)));
            if (normalized(style.value("flex-direction", "row")).endsWith("reverse")) Collections.reverse(children);
            for (var child : children) {
                var childStyle = styles.get(child);
                if (childStyle.is("display", "none") || isOutOfFlowPositioned(childStyle)) continue;
                var model = BoxModel.resolve(childStyle, context, contentWidth, availableHeight);
                var natural = estimateSize(child, contentWidth, availableHeight);
                var factors = flexFactors(childStyle);
                double basis = flexBasis(factors.basis(), true, contentWidth, model, natural.width());
                basis = clampDimension(child, basis, LengthResolver.Axis.HORIZONTAL, contentWidth, model);
                items.add(new FlexItem(child, model, basis, natural.height(), factors.grow(), factors.shrink(),
                        LengthResolver.isAuto(childStyle.value("height"))));
            }
            boolean wrap = !"nowrap".equals(normalized(style.value("flex-wrap", "nowrap")));
            var lines = flexLines(items, wrap, contentWidth, gap.column(), true);
            double height = gap.row() * Math.max(0, lines.size() - 1);
            for (var line : lines) {
                sizeFlexLine(line, contentWidth, gap.column(), true, availableHeight);
                height += line.crossSize;
            }
            return height;
        }

        /**
         * Key for estimate memoization; record equality compares both constraints.
         */
        private record EstimateConstraints(double availableWidth, double availableHeight) { }

        /**
         * Resolves a length property and converts it to a border-box size through the box model,
         * flooring negative values at 0. The result is empty whenever the resolver gives no value.
         */
        private OptionalDouble dimension(ComputedStyle style, String property, LengthResolver.Axis axis, double base, BoxModel model) {
            var resolved = LengthResolver.resolve(style.value(property), axis, base, context);
            if (resolved.isEmpty()) return resolved;
            double value = axis == LengthResolver.Axis.HORIZONTAL
                    ? model.toBorderBoxWidth(Math.max(0, resolved.getAsDouble()))
                    : model.toBorderBoxHeight(Math.max(0, resolved.getAsDouble()));
            return OptionalDouble.of(value);
        }

        /**
         * Applies min and max for one axis to a value; non-finite values become 0 and negatives
         * are floored. The maximum is applied last, so it wins over a larger minimum. Example: min
         * 100, max 50 and value 70 give 100 and then 50.
         */
        private double clampDimension(UiElement element, double value, LengthResolver.Axis axis, double base, BoxModel model) {
            var style = styles.get(element); String suffix = axis == LengthResolver.Axis.HORIZONTAL ? "width" : "height";
            var minimum = dimension(style, "min-" + suffix, axis, base, model);
            var maximum = dimension(style, "max-" + suffix, axis, base, model);
            double result = Math.max(0, finite(value));
            if (minimum.isPresent()) result = Math.max(result, minimum.getAsDouble());
            if (maximum.isPresent()) result = Math.min(result, Math.max(0, maximum.getAsDouble()));
            return result;
        }

        /**
         * Resolves flex-basis on the main axis against the container size and converts it to a
         * border-box size; an unresolved basis falls back to the natural main size.
         */
        private double flexBasis(String raw, boolean row, double base, BoxModel model, double fallback) {
            var result = LengthResolver.resolve(raw, row ? LengthResolver.Axis.HORIZONTAL : LengthResolver.Axis.VERTICAL,
                    Math.max(0, base), context);
            if (result.isEmpty()) return fallback;
            return row ? model.toBorderBoxWidth(Math.max(0, result.getAsDouble()))
                    : model.toBorderBoxHeight(Math.max(0, result.getAsDouble()));
        }

        /**
         * Expands the flex shorthand, starting from grow 0, shrink 1 and basis auto. "none" gives
         * 0 0 auto; "auto" gives 1 1 auto; "2" gives 2 1 0; "2 3" gives 2 3 0; "2 3 10px" gives 2
         * 3 10px; "2 30%" gives grow 2 with basis 30%; a lone non-number such as "100px" gives 1 1
         * 100px. Non-blank longhands override the shorthand.
         */
        private FlexFactors flexFactors(ComputedStyle style) {
            double grow = 0, shrink = 1; String basis = "auto";
            String shorthand = normalized(style.value("flex"));
            if ("none".equals(shorthand)) shrink = 0;
            else if ("auto".equals(shorthand)) grow = 1;
            else if (!shorthand.isBlank()) {
                var values = BoxModel.splitWhitespace(shorthand);
                if (!values.isEmpty() && isNumber(values.get(0))) {
                    grow = Math.max(0, parseDouble(values.get(0), 0));
                    if (values.size() == 1) basis = "0";
                    else if (isNumber(values.get(1))) { shrink = Math.max(0, parseDouble(values.get(1), 1)); basis = values.size() > 2 ? values.get(2) : "0"; }
                    else basis = values.get(1);
                } else if (values.size() == 1) { grow = 1; basis = values.get(0); }
            }
            if (!style.value("flex-grow").isBlank()) grow = Math.max(0, style.number("flex-grow", grow));
            if (!style.value("flex-shrink").isBlank()) shrink = Math.max(0, style.number("flex-shrink", shrink));
            if (!style.value("flex-basis").isBlank()) basis = style.value("flex-basis");
            return new FlexFactors(grow, shrink, basis);
        }

        /**
         * Reads the gap shorthand as row then column, copying a single value to both axes, and
         * lets row-gap and column-gap override it. Each gap resolves against the matching axis,
         * and negative or unresolved gaps become 0.
         */
        private Gap resolveGap(ComputedStyle style, double width, double height) {
            var shorthand = BoxModel.splitWhitespace(style.value("gap", "0"));
            String rowValue = shorthand.isEmpty() ? "0" : shorthand.get(0);
            String columnValue = shorthand.size() < 2 ? rowValue : shorthand.get(1);
            rowValue = style.value("row-gap", rowValue); columnValue = style.value("column-gap", columnValue);
            return new Gap(Math.max(0, LengthResolver.resolveOr(rowValue, LengthResolver.Axis.VERTICAL, height, context, 0)),
                    Math.max(0, LengthResolver.resolveOr(columnValue, LengthResolver.Axis.HORIZONTAL, width, context, 0)));
        }

        /**
         * Turns a track template into tracks; blank or "none" gives an empty list, which callers
         * treat as having no explicit tracks.
         */
        private List<GridTrack> parseTracks(String template, double available, double gap, LengthResolver.Axis axis) {
            String cleanTemplate = normalized(template);
            if (cleanTemplate.isBlank() || "none".equals(cleanTemplate)) return List.of();
            var tokens = expandRepeats(BoxModel.splitWhitespace(template), available, gap, axis);
            var tracks = new ArrayList<GridTrack>(); for (var token : tokens) tracks.add(parseTrack(token, available, axis)); return tracks;
        }

        /**
         * Expands repeat(count, pattern) tokens and leaves malformed ones unchanged. auto-fit and
         * auto-fill fit as many copies as the first track's minimum allows, with that minimum
         * floored at 1. Example: 500 available, gap 20 and a 100 minimum give floor(520 / 120) =
         * 4. Every count is kept between 1 and 64.
         */
        private List<String> expandRepeats(List<String> tokens, double available, double gap, LengthResolver.Axis axis) {
            var result = new ArrayList<String>();
            for (var token : tokens) {
                var clean = normalized(token);
                if (!clean.startsWith("repeat(") || !clean.endsWith(")")) { result.add(token); continue; }
                var arguments = splitTopLevel(token.substring(token.indexOf('(') + 1, token.length() - 1), ',');
                if (arguments.size() != 2) { result.add(token); continue; }
                var pattern = BoxModel.splitWhitespace(arguments.get(1)); int count;
                if ("auto-fit".equals(normalized(arguments.get(0))) || "auto-fill".equals(normalized(arguments.get(0)))) {
                    double minimum = pattern.isEmpty() ? available : parseTrack(pattern.get(0), available, axis).minimum();
                    minimum = Math.max(1, minimum);
                    count = Math.max(1, (int) Math.floor((available + gap) / (minimum + gap)));
                } else count = Math.max(1, parseInteger(arguments.get(0).trim(), 1));
                count = Math.min(64, count);
                for (int index = 0; index < count; index++) result.addAll(pattern);
            }
            return result;
        }

        /**
         * Maps one track token to a minimum, a maximum, an fr factor and a content-sized flag.
         * minmax with fr as its maximum is flexible and unbounded; fit-content(x) is content-sized
         * from 0 to x; a bare fr is flexible; auto, min-content and max-content are content-sized
         * and unbounded; any other token is a fixed length, and 0 if it does not resolve.
         */
        private GridTrack parseTrack(String value, double available, LengthResolver.Axis axis) {
            String clean = normalized(value);
            if (clean.startsWith("minmax(") && clean.endsWith(")")) {
                var parts = splitTopLevel(clean.substring(7, clean.length() - 1), ',');
                if (parts.size() == 2) {
                    String minimumRaw = normalized(parts.get(0)); double minimum = trackLength(minimumRaw, available, axis, 0);
                    String maximumRaw = normalized(parts.get(1)); double flex = frValue(maximumRaw);
                    double maximum = flex > 0 ? Double.POSITIVE_INFINITY : trackLength(maximumRaw, available, axis, Double.POSITIVE_INFINITY);
                    boolean contentSized = isContentTrack(minimumRaw) || isContentTrack(maximumRaw);
                    // The maximum is raised to at least the minimum, so minmax(200px, 100px)
                    // becomes a fixed 200.
                    return new GridTrack(Math.max(0, minimum), Math.max(minimum, maximum), flex, contentSized);
                }
            }
            if (clean.startsWith("fit-content(") && clean.endsWith(")")) {
                double maximum = trackLength(clean.substring(12, clean.length() - 1), available, axis, available);
                return new GridTrack(0, Math.max(0, maximum), 0, true);
            }
            double flex = frValue(clean); if (flex > 0) return new GridTrack(0, Double.POSITIVE_INFINITY, flex, false);
            if (isContentTrack(clean)) return new GridTrack(0, Double.POSITIVE_INFINITY, 0, true);
            double fixed = trackLength(clean, available, axis, 0); return new GridTrack(fixed, fixed, 0, false);
        }

        /**
         * Starts each column at its minimum and shares what remains of the width after gaps by
         * weight: fr factor for flexible tracks, 1 for content-sized ones and 0 for fixed ones.
         * Tracks that hit their maximum are capped and the rest is shared again. Example: width
         * 300, no gap, tracks 100px, 1fr and 2fr give 100, 66.67 and 133.33. Minimums are kept
         * even when their sum exceeds the width.
         */
        private double[] allocateTracks(List<GridTrack> tracks, double width, double gap) {
            double usable = Math.max(0, width - gap * Math.max(0, tracks.size() - 1));
            double[] values = new double[tracks.size()]; double minimums = 0;
            for (int index = 0; index < tracks.size(); index++) { values[index] = tracks.get(index).minimum(); minimums += values[index]; }
            double remaining = Math.max(0, usable - minimums);
            var capped = new boolean[tracks.size()];
            for (int pass = 0; pass < tracks.size() && remaining > 1e-7; pass++) {
                double totalFlex = 0;
                for (int index = 0; index < tracks.size(); index++) if (!capped[index]) totalFlex += columnTrackWeight(tracks.get(index));
                if (totalFlex <= 1e-7) break;
                double distributed = 0; boolean anyCapped = false;
                for (int index = 0; index < tracks.size(); index++) {
                    var track = tracks.get(index); double weight = columnTrackWeight(track);
                    if (capped[index] || weight <= 0) continue;
                    double share = remaining * weight / totalFlex;
                    double capacity = track.maximum() - values[index];
                    double addition = Math.min(share, capacity);
                    values[index] += addition;
                    distributed += addition;
                    if (addition + 1e-7 < share) {
                        capped[index] = true;
                        anyCapped = true;
                    }
                }
                remaining -= distributed;
                // A pass in which no track hit its maximum has handed out everything, so the loop
                // stops.
                if (!anyCapped) break;
            }
            return values;
        }
        /**
         * Flexible tracks weigh by their fr value, content-sized tracks by 1 and fixed tracks by
         * 0, so fixed tracks never grow beyond their length.
         */
        private static double columnTrackWeight(GridTrack track) {
            if (track.flex() > 1e-7) return track.flex();
            return track.contentSized() ? 1.0 : 0.0;
        }

        private static boolean isContentTrack(String value) {
            String clean = normalized(value); return "auto".equals(clean) || "min-content".equals(clean) || "max-content".equals(clean);
        }

        /**
         * Reads a placement from the shorthand "start / end", which replaces the longhands, or
         * from the longhands. Line numbers are 1-based and become 0-based starts; a start of 0 or
         * below is clamped to the first track. Example: "2 / 4" gives start 1 and span 2. "span 3"
         * leaves the start automatic with span 3. Non-integer starts stay automatic (-1).
         */
        private GridRequest gridRequest(ComputedStyle style, String shorthand, String startProperty, String endProperty) {
            String value = style.value(shorthand), startRaw = style.value(startProperty), endRaw = style.value(endProperty);
            if (!value.isBlank()) { var parts = splitTopLevel(value, '/'); if (!parts.isEmpty()) startRaw = parts.get(0); if (parts.size() > 1) endRaw = parts.get(1); }
            int start = -1, span = 1;
            String startClean = normalized(startRaw);
            if (startClean.startsWith("span ")) span = parseInteger(startClean.substring(5).trim(), 1); else if (isInteger(startClean)) start = Math.max(0, parseInteger(startClean, 1) - 1);
            String endClean = normalized(endRaw);
            // An integer end is used only with an explicit start; an end at or before the start
            // still gives a span of 1 through the final clamp.
            if (endClean.startsWith("span ")) span = parseInteger(endClean.substring(5).trim(), span); else if (start >= 0 && isInteger(endClean)) span = Math.max(1, parseInteger(endClean, start + 2) - 1 - start);
            return new GridRequest(start, Math.max(1, span));
        }

        /**
         * Parses the common rectangular form of CSS grid-template-areas. A
         * malformed declaration disables the template instead of attempting
         * partially valid placement from ambiguous input.
         */
        private static GridTemplateAreas parseTemplateAreas(String raw) {
            String source = Objects.requireNonNullElse(raw, "").trim();
            if (source.isEmpty() || "none".equalsIgnoreCase(source))
                return GridTemplateAreas.EMPTY;

            var rows = new ArrayList<List<String>>();
            // Each quoted string is one row. The cursor is moved onto the closing quote, and the
            // loop increment then steps past it.
            for (int cursor = 0; cursor < source.length(); cursor++) {
                while (cursor < source.length()
                        && Character.isWhitespace(source.charAt(cursor))) cursor++;
                if (cursor >= source.length()) break;
                char quote = source.charAt(cursor);
                // Any text outside quotes invalidates the whole template.
                if (quote != '\'' && quote != '"') return GridTemplateAreas.EMPTY;
                int close = source.indexOf(quote, cursor + 1);
                if (close < 0) return GridTemplateAreas.EMPTY;
                var cells = BoxModel.splitWhitespace(source.substring(cursor + 1, close));
                if (cells.isEmpty() || cells.size() > MAX_EXPLICIT_GRID_TRACKS)
                    return GridTemplateAreas.EMPTY;
                rows.add(cells);
                if (rows.size() > MAX_EXPLICIT_GRID_TRACKS)
                    return GridTemplateAreas.EMPTY;
                cursor = close;
            }

            if (rows.isEmpty()) return GridTemplateAreas.EMPTY;
            int columns = rows.get(0).size();
            // Every row must have the same number of cells, otherwise the template is dropped.
            if (rows.stream().anyMatch(row -> row.size() != columns))
                return GridTemplateAreas.EMPTY;

            var bounds = new LinkedHashMap<String, GridAreaBounds>();
            for (int row = 0; row < rows.size(); row++)
                for (int column = 0; column < columns; column++) {
                    String name = rows.get(row).get(column);
                    // Cells made only of dots are empty and belong to no area.
                    if (name.chars().allMatch(character -> character == '.')) continue;
                    if (!name.matches("[a-zA-Z_][a-zA-Z0-9_-]*"))
                        return GridTemplateAreas.EMPTY;
                    var current = bounds.get(name);
                    bounds.put(name, current == null
                            ? new GridAreaBounds(row, column, row, column)
                            : current.include(row, column));
                }

            var areas = new LinkedHashMap<String, GridArea>();
            // Each name must fill its whole bounding rectangle; L-shaped or split areas disable
            // the template. Example: "a a" / "a b" gives a 2x2 bounding box for a that contains a
            // b, so the template is rejected.
            for (var entry : bounds.entrySet()) {
                var value = entry.getValue();
                for (int row = value.minimumRow(); row <= value.maximumRow(); row++)
                    for (int column = value.minimumColumn(); column <= value.maximumColumn(); column++)
                        if (!entry.getKey().equals(rows.get(row).get(column)))
                            return GridTemplateAreas.EMPTY;
                areas.put(entry.getKey(), new GridArea(value.minimumColumn(),
                        value.maximumColumn() - value.minimumColumn() + 1,
                        value.minimumRow(), value.maximumRow() - value.minimumRow() + 1));
            }
            // The result records the row and column counts for sizing the grid, together with the
            // 0-based origin and span of each area.
            return new GridTemplateAreas(rows.size(), columns, Map.copyOf(areas));
        }

        /**
         * Clamps a request into a grid of count tracks, with count itself kept between 1 and 64.
         * The span is limited to that size, and an explicit start is pulled back so the span fits.
         * Example: count 3, start 2 and span 2 become start 1. Automatic starts (-1) are left
         * alone.
         */
        private static GridRequest boundedGridRequest(GridRequest request, int count) {
            int safeCount = Math.max(1, Math.min(MAX_EXPLICIT_GRID_TRACKS, count));
            int span = Math.max(1, Math.min(safeCount, request.span()));
            int start = request.start();
            if (start >= 0) {
                start = Math.min(start, safeCount - 1);
                if (start + span > safeCount) start = Math.max(0, safeCount - span);
            }
            return new GridRequest(start, span);
        }

        /**
         * Registers an invisible zero box for an element and, recursively, for all its
         * descendants, so every element in a hidden subtree still has a box. An element that
         * already has a box keeps it.
         */
        private UiBox registerHidden(UiElement element) {
            var existing = boxes.get(element); if (existing != null) return existing;
            String display = normalized(styles.get(element).value("display", "none"));
            var hidden = new UiBox(element, new BoxModel(BoxEdges.ZERO, BoxEdges.ZERO, BoxEdges.ZERO, BoxModel.Sizing.BORDER_BOX), display, false, false, 0, nextOrder++);
            hidden.setFrame(0,0,0,0); boxes.put(element, hidden);
            for (var child : styles.layoutChildren(element)) registerHidden(child);
            return hidden;
        }

        /**
         * Turns justify-content into a start offset and an item spacing; "right" is treated like
         * end. Example: 60 free space, 3 items and gap 10 give space-between start 0 and spacing
         * 40, and space-evenly start 15 and spacing 25. Unknown values act as flex-start.
         */
        private static Justification justify(String raw, double free, int count, double gap) {
            String value = normalized(raw);
            return switch (value) {
                case "flex-end", "end", "right" -> new Justification(free, gap);
                case "center" -> new Justification(free / 2, gap);
                case "space-between" -> new Justification(0, count > 1 ? gap + free / (count - 1) : gap);
                // A count of zero is guarded here so the division cannot run with zero items.
                case "space-around" -> { double share = count > 0 ? free / count : 0; yield new Justification(share / 2, gap + share); }
                case "space-evenly" -> { double share = free / (count + 1); yield new Justification(share, gap + share); }
                default -> new Justification(0, gap);
            };
        }

        private record LayoutExtent(double width, double height) {
            private static final LayoutExtent ZERO = new LayoutExtent(0, 0);
            /**
             * Non-finite and negative extents are normalized to 0 when the record is built.
             */
            private LayoutExtent { width = nonNegativeFinite(width); height = nonNegativeFinite(height); }
        }

        private record Gap(double row, double column) { }
        private record FlexFactors(double grow, double shrink, String basis) { }
        /**
         * baseMain is the clamped hypothetical main size; crossSize is the clamped estimated cross
         * size; crossAuto allows stretching.
         */
        private record FlexItem(UiElement element, BoxModel model, double baseMain, double crossSize, double grow, double shrink, boolean crossAuto) { }
        /**
         * A mutable line: baseOuter sums outer hypothetical sizes and gaps during line breaking,
         * and sizeFlexLine later fills mainSizes and crossSize.
         */
        private static final class FlexLine {
            private final List<FlexItem> items = new ArrayList<>();
            private double baseOuter, crossSize; private double[] mainSizes;
            /**
             * Requires mainSizes to be filled first; adds the final item sizes, their main-axis
             * margins and the gaps between items.
             */
            private double usedMain(double gap, boolean row) { double result = gap * Math.max(0, items.size() - 1); for (int index = 0; index < items.size(); index++) result += mainSizes[index] + mainMargins(items.get(index).model, row); return result; }
        }
        private static double mainMargins(BoxModel model, boolean row) { return row ? model.margin().horizontal() : model.margin().vertical(); }
        private static double crossMargins(BoxModel model, boolean row) { return row ? model.margin().vertical() : model.margin().horizontal(); }
        private record Justification(double start, double between) { }

        /**
         * maximum is positive infinity for unbounded tracks; flex is the fr factor, 0 when the
         * track is not flexible.
         */
        private record GridTrack(double minimum, double maximum, double flex, boolean contentSized) { }
        /**
         * A start of -1 means automatic placement on that axis.
         */
        private record GridRequest(int start, int span) { }
        private record GridArea(int column, int columnSpan, int row, int rowSpan) { }
        private record GridAreaBounds(int minimumRow, int minimumColumn,
                                      int maximumRow, int maximumColumn) {
            /**
             * Returns bounds widened to cover one more cell.
             */
            private GridAreaBounds include(int row, int column) {
                return new GridAreaBounds(Math.min(minimumRow, row), Math.min(minimumColumn, column),
                        Math.max(maximumRow, row), Math.max(maximumColumn, column));
            }
        }
        private record GridTemplateAreas(int rows, int columns,
                                         Map<String, GridArea> areas) {
            private static final GridTemplateAreas EMPTY =
                    new GridTemplateAreas(0, 0, Map.of());

            /**
             * Returns null for blank or unknown names, so the item falls back to line-based
             * placement.
             */
            private GridArea area(String raw) { return areas.get(normalized(raw)); }
        }
        private record GridCell(int column, int row) { }

        /**
         * Sparse grid placement with separate handling for fully explicit,
         * partially explicit and fully automatic grid items.
         */
        private static final class GridAutoPlacement {
            /**
             * Always at least 1, so placement loops have a column to try.
             */
            private final int columns;
            private final boolean columnFlow;
            /**
             * Row-major occupancy flags, one array per row, added lazily by occupy.
             */
            private final List<boolean[]> occupied = new ArrayList<>();
            /**
             * Row bound used only by column-major searches; it grows by one each time the search
             * wraps around.
             */
            private int rowCapacity;
            /**
             * The auto-placement cursor; searches resume from it, so automatic items never land
             * before earlier ones.
             */
            private int rowCursor;
            private int columnCursor;

            private GridAutoPlacement(int columns, boolean columnFlow, int explicitRows) {
                this.columns = Math.max(1, columns);
                this.columnFlow = columnFlow;
                rowCapacity = Math.max(1, explicitRows);
            }

            /**
             * Chooses a cell for each combination of explicit and automatic axes. Fully explicit
             * items go where they ask even if they overlap; other cases search free cells. Only
             * items with an automatic row move the cursor, so explicit-row items do not affect
             * where later automatic items start.
             */
            private GridCell place(GridRequest columnRequest, GridRequest rowRequest) {
                boolean explicitColumn = columnRequest.start() >= 0;
                boolean explicitRow = rowRequest.start() >= 0;
                int column;
                int row;
                if (explicitColumn && explicitRow) {
                    column = columnRequest.start();
                    row = rowRequest.start();
                } else if (explicitRow) {
                    row = rowRequest.start();
                    column = firstFreeColumn(row, columnRequest.span(), rowRequest.span());
                } else if (explicitColumn) {
                    column = columnRequest.start();
                    row = firstFreeRow(column, columnRequest.span(), rowRequest.span());
                } else {
                    var automatic = columnFlow
                            ? firstFreeCellColumnMajor(columnRequest.span(), rowRequest.span())
                            : firstFreeCell(columnRequest.span(), rowRequest.span());
                    column = automatic.column();
                    row = automatic.row();
                }

                occupy(column, row, columnRequest.span(), rowRequest.span());
                if (!explicitRow)
                    advanceCursor(column, row, columnRequest.span(), rowRequest.span());
                return new GridCell(column, row);
            }

            /**
             * Scans columns from the cursor and rows within the current row bound; if nothing
             * fits, it grows the bound by one row and rescans from the first column.
             */
            private GridCell firstFreeCellColumnMajor(int columnSpan, int rowSpan) {
                while (true) {
                    for (int column = columnCursor; column + columnSpan <= columns; column++) {
                        int firstRow = column == columnCursor ? rowCursor : 0;
                        for (int row = firstRow; row + rowSpan <= rowCapacity; row++)
                            if (fits(column, row, columnSpan, rowSpan))
                                return new GridCell(column, row);
                    }
                    rowCapacity++;
                    columnCursor = 0;
                    rowCursor = 0;
                }
            }

            private int firstFreeColumn(int row, int columnSpan, int rowSpan) {
                for (int column = 0; column + columnSpan <= columns; column++)
                    if (fits(column, row, columnSpan, rowSpan)) return column;
                // When the row is full, the item overlaps the last slot
                // instead of growing the grid.
                return Math.max(0, columns - columnSpan);
            }

            /**
             * Searches downward from the cursor row, starting one row lower when the column lies
             * left of the cursor column. Rows that are not yet allocated count as free, so the
             * search always ends.
             */
            private int firstFreeRow(int column, int columnSpan, int rowSpan) {
                int row = rowCursor;
                if (column < columnCursor) row++;
                while (!fits(column, row, columnSpan, rowSpan)) row++;
                return row;
            }

            /**
             * Row-major search that resumes at the cursor and moves down row by row; unallocated
             * rows are free, so a cell is always found.
             */
            private GridCell firstFreeCell(int columnSpan, int rowSpan) {
                int row = rowCursor;
                int firstColumn = columnCursor;
                while (true) {
                    for (int column = firstColumn; column + columnSpan <= columns; column++)
                        if (fits(column, row, columnSpan, rowSpan)) return new GridCell(column, row);
                    row++;
                    firstColumn = 0;
                }
            }

            /**
             * Rows beyond the occupancy list count as empty; any occupied flag within the area
             * rejects the spot.
             */
            private boolean fits(int column, int row, int columnSpan, int rowSpan) {
                for (int currentRow = row; currentRow < row + rowSpan; currentRow++) {
                    if (currentRow >= occupied.size()) continue;
                    var cells = occupied.get(currentRow);
                    for (int currentColumn = column; currentColumn < column + columnSpan; currentColumn++)
                        if (cells[currentColumn]) return false;
                }
                return true;
            }

            /**
             * Adds rows until the area fits, then marks every covered cell as taken.
             */
            private void occupy(int column, int row, int columnSpan, int rowSpan) {
                while (occupied.size() < row + rowSpan) occupied.add(new boolean[columns]);
                for (int currentRow = row; currentRow < row + rowSpan; currentRow++) {
                    var cells = occupied.get(currentRow);
                    for (int currentColumn = column; currentColumn < column + columnSpan; currentColumn++)
                        cells[currentColumn] = true;
                }
            }

            /**
             * Row flow moves the cursor to just after the item and wraps to the next row at the
             * last column. Column flow moves the cursor below the item and wraps to the next
             * column at the row bound; when it passes the last column it returns to column 0 and
             * grows the row bound.
             */
            private void advanceCursor(int column, int row, int columnSpan, int rowSpan) {
                if (columnFlow) {
                    columnCursor = column;
                    rowCursor = row + rowSpan;
                    if (rowCursor >= rowCapacity) {
                        rowCursor = 0;
                        columnCursor += columnSpan;
                        if (columnCursor >= columns) {
                            columnCursor = 0;
                            rowCapacity++;
                        }
                    }
                    return;
                }
                rowCursor = row;
                columnCursor = column + columnSpan;
                if (columnCursor >= columns) {
                    rowCursor++;
                    columnCursor = 0;
                }
            }
        }
        private record GridPlacement(UiElement element, int column, int columnSpan, int row, int rowSpan) { }
        private record LaidOutGridItem(GridPlacement placement, UiBox box, BoxModel model, double cellX, double cellWidth) { }

        /**
         * Sums the track sizes plus a gap for every track before column. Example: widths 100 and
         * 200 with gap 10 give 320 for column 2.
         */
        private static double trackOffset(double[] widths, int column, double gap) { double result = 0; for (int index = 0; index < column; index++) result += widths[index] + gap; return result; }
        /**
         * Total of the spanned tracks plus the span-minus-one gaps between them; tracks past the
         * end of the array add nothing, but their gaps are still counted.
         */
        private static double spanSize(double[] tracks, int start, int span, double gap) { double result = gap * Math.max(0, span - 1); for (int index = start; index < Math.min(tracks.length, start + span); index++) result += tracks[index]; return result; }
        /**
         * Resolves a track length and floors it at 0, using the fallback when it does not resolve.
         */
        private double trackLength(String raw, double available, LengthResolver.Axis axis, double fallback) { return Math.max(0, LengthResolver.resolveOr(raw, axis, available, context, fallback)); }
        /**
         * "2fr" gives 2, a bare "fr" gives the default 1, negatives become 0, and anything not
         * ending in fr gives 0, which marks the track as not flexible.
         */
        private static double frValue(String value) { String clean = normalized(value); if (!clean.endsWith("fr")) return 0; return Math.max(0, parseDouble(clean.substring(0, clean.length() - 2), 1)); }
        /**
         * Splits on separators outside parentheses and trims each part; the result always has at
         * least one element, possibly empty. Example: "minmax(10px, 1fr), 3" split on commas gives
         * "minmax(10px, 1fr)" and "3".
         */
        private static List<String> splitTopLevel(String value, char separator) { var result = new ArrayList<String>(); int depth = 0, start = 0; for (int index = 0; index < value.length(); index++) { char current = value.charAt(index); if (current == '(') depth++; else if (current == ')') depth = Math.max(0, depth - 1); else if (current == separator && depth == 0) { result.add(value.substring(start, index).trim()); start = index + 1; } } result.add(value.substring(start).trim()); return result; }
        /**
         * overflow-x and overflow-y each default to overflow; hidden, clip, scroll or auto on
         * either axis makes the box clip.
         */
        private static boolean clips(ComputedStyle style) { String overflow = normalized(style.value("overflow")); String overflowX = normalized(style.value("overflow-x", overflow)); String overflowY = normalized(style.value("overflow-y", overflow)); return clipsValue(overflowX) || clipsValue(overflowY); }
        private static boolean clipsValue(String value) { return "hidden".equals(value) || "clip".equals(value) || "scroll".equals(value) || "auto".equals(value); }
        /**
         * Inline displays shrink-wrap auto widths; other displays fill their containing width.
         */
        private static boolean isInline(String display) { return "inline".equals(display) || "inline-flex".equals(display) || "inline-grid".equals(display); }
        /**
         * Every keyword comparison goes through this helper, so null becomes an empty string and
         * case or surrounding whitespace does not matter.
         */
        private static String normalized(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
        private static boolean isNumber(String value) { try { Double.parseDouble(value); return true; } catch (NumberFormatException ignored) { return false; } }
        private static boolean isInteger(String value) { try { Integer.parseInt(value); return true; } catch (NumberFormatException ignored) { return false; } }
        /**
         * Infinite and NaN results fall back as well, since Double.parseDouble accepts "Infinity"
         * and "NaN".
         */
        private static double parseDouble(String value, double fallback) { try { double result = Double.parseDouble(value); return Double.isFinite(result) ? result : fallback; } catch (NumberFormatException exception) { return fallback; } }
        /**
         * Trims before parsing; unparsable input returns the fallback.
         */
        private static int parseInteger(String value, int fallback) { try { return Integer.parseInt(value.trim()); } catch (NumberFormatException exception) { return fallback; } }
        private static double finite(double value) { return Double.isFinite(value) ? value : 0; }
        /**
         * Maps NaN, infinities and negative values to 0.
         */
        private static double nonNegativeFinite(double value) { return Math.max(0, finite(value)); }
    }
}
