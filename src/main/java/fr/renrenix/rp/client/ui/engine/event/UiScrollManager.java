/*
 * Tracks vertical scroll offsets and ranges for boxes whose overflow-y, or else overflow, is auto
 * or scroll, and derives from them where each box is painted and hit. synchronize must run after
 * each new layout: it rebuilds paint order, recomputes ranges, drops offsets of elements that are
 * no longer scrollable, clamps the rest and recomputes per-box paint offsets. Every method that
 * changes an offset (wheel, scrollbar drag, scrollTo, reveal) rebuilds paint offsets and clears
 * the single-point hit cache. As a result, hit testing, culling and scrollbar geometry all read
 * the same paint offsets. Offsets and ranges are keyed by element identity; paint data is keyed by
 * box identity.
 */
package fr.renrenix.rp.client.ui.engine.event;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.layout.LayoutResult;
import fr.renrenix.rp.client.ui.engine.layout.LengthResolver;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

/** Owns offsets for any CSS element whose computed overflow permits scrolling. */
public final class UiScrollManager {
    /**
     * Pixels per unit of wheel delta; scrollAt subtracts it, so a positive delta moves content
     * back toward the top.
     */
    private static final double WHEEL_STEP = 22.0;
    /**
     * Slack added on every side by intersectsPaintClip so boxes just past an edge are still
     * painted.
     */
    private static final double PAINT_CULL_MARGIN = 32.0;
    /**
     * Siblings are ordered by ascending z-index, with ties kept in document order, so later
     * entries get higher paint indexes and win hit tests.
     */
    private static final Comparator<UiBox> CHILD_PAINT_ORDER = Comparator
            .comparingInt(UiBox::zIndex)
            .thenComparingInt(UiBox::documentOrder);

    /**
     * Current offset per scrollable element, kept between 0 and its range by clamp; an absent key
     * means 0.
     */
    private final IdentityHashMap<UiElement, Double> offsets = new IdentityHashMap<>();
    /**
     * Maximum scroll per element from the last synchronize; other methods treat key presence as
     * "this element scrolls", even when the range is 0.
     */
    private final IdentityHashMap<UiElement, Double> ranges = new IdentityHashMap<>();
    /**
     * Preorder paint index for each visible box reachable from the root; boxes missing here can
     * never be hit.
     */
    private final IdentityHashMap<UiBox, Integer> paintOrder = new IdentityHashMap<>();
    /**
     * Accumulated vertical shift per box from ancestor scrolling and sticky positioning, rebuilt
     * from the root after any offset change.
     */
    private final IdentityHashMap<UiBox, Double> paintOffsets = new IdentityHashMap<>();
    private LayoutResult layout;
    private ResolvedStyles styles;
    /**
     * Result of the last hit test at exactly cachedHitX and cachedHitY; it is only reused while
     * cachedHitValid is set.
     */
    private UiBox cachedHit;
    private double cachedHitX;
    private double cachedHitY;
    private boolean cachedHitValid;

    public void synchronize(LayoutResult layout, ResolvedStyles styles) {
        this.layout = layout;
        this.styles = styles;
        invalidateHitTest();
        paintOrder.clear();
        // A one-element array serves as a counter shared across the recursion.
        indexPaintOrder(layout.root(), new int[] {0});
        IdentityHashMap<UiElement, Double> nextRanges = new IdentityHashMap<>();
        for (UiBox box : layout.boxes()) {
            if (!box.visible() || !isScrollable(styles.get(box.element()))) continue;
            double contentBottom = deepestBottom(box);
            // The range is how far content reaches below the content box; e.g. contentY 100,
            // contentHeight 200 and content reaching 450 give 150, while content that fits gives
            // 0.
            double range = Math.max(0.0, contentBottom - (box.contentY() + box.contentHeight()));
            nextRanges.put(box.element(), range);
        }
        ranges.clear();
        ranges.putAll(nextRanges);
        // Ranges must be replaced before this step: vanished elements lose their offset and
        // survivors are clamped to a possibly smaller range before paint offsets are rebuilt.
        offsets.keySet().removeIf(element -> !ranges.containsKey(element));
        offsets.replaceAll((element, offset) -> clamp(offset, ranges.getOrDefault(element, 0.0d)));
        rebuildPaintOffsets();
    }

    /**
     * Walks outward from the hit box and scrolls the nearest scrollable ancestor that can still
     * move, so a container already at its limit passes the wheel to the next one; returns true
     * only when an offset changed.
     */
    public boolean scrollAt(double mouseX, double mouseY, double verticalAmount) {
        if (layout == null || styles == null || verticalAmount == 0.0d) return false;
        Optional<UiBox> hit = hitTestBox(mouseX, mouseY);
        for (UiBox box = hit.orElse(null); box != null; box = box.parent()) {
            if (!ranges.containsKey(box.element())) continue;
            double maximum = ranges.getOrDefault(box.element(), 0.0d);
            if (maximum <= 0.0d) continue;
            double previous = offsets.getOrDefault(box.element(), 0.0d);
            // E.g. an offset of 50 with a delta of -1 becomes 50 + 22 = 72, then is limited to
            // maximum.
            double next = clamp(previous - verticalAmount * WHEEL_STEP, maximum);
            if (Double.compare(previous, next) == 0) continue;
            offsets.put(box.element(), next);
            rebuildPaintOffsets();
            invalidateHitTest();
            return true;
        }
        return false;
    }

    public Optional<UiElement> hitTest(double x, double y) {
        return hitTestBox(x, y).map(UiBox::element);
    }

    /**
     * Hit testing follows painting order and the hierarchy's own scroll offsets. A scrolled child
     * can therefore be hovered where its content lands, instead of only where it was laid out.
     */
    public Optional<UiBox> hitTestBox(double x, double y) {
        if (layout == null || !Double.isFinite(x) || !Double.isFinite(y)) return Optional.empty();
        if (cachedHitValid && Double.compare(cachedHitX, x) == 0 && Double.compare(cachedHitY, y) == 0) {
            return Optional.ofNullable(cachedHit);
        }
        // Keeps the box with the highest paint index among those that contain the point at their
        // painted position, lie inside every clipping ancestor and are not under visibility hidden
        // or pointer-events none.
        UiBox best = null;
        int bestOrder = -1;
        for (UiBox box : layout.boxes()) {
            if (!box.visible() || !paintOrder.containsKey(box) || !interactiveTree(box)
                    || !containsEffective(box, x, y) || !clippingAncestorsContain(box, x, y)) continue;
            int order = paintOrder.getOrDefault(box, -1);
            if (order > bestOrder) {
                best = box;
                bestOrder = order;
            }
        }
        cachedHit = best;
        cachedHitX = x;
        cachedHitY = y;
        cachedHitValid = true;
        return Optional.ofNullable(best);
    }

    public Optional<ScrollbarThumb> scrollbarAt(double x, double y) {
        if (layout == null || styles == null || !Double.isFinite(x) || !Double.isFinite(y))
            return Optional.empty();
        ScrollbarThumb best = null;
        int bestOrder = -1;
        for (UiBox box : layout.boxes()) {
            if (!box.visible() || !interactiveTree(box)) continue;
            ScrollbarThumb thumb = scrollbar(box).orElse(null);
            if (thumb == null || !thumb.containsTrack(x, y)) continue;
            // A box without a paint index gets -1, which never beats the starting -1, so it cannot
            // be chosen.
            int order = paintOrder.getOrDefault(box, -1);
            if (order > bestOrder) {
                best = thumb;
                bestOrder = order;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Example: height 200 and range 300 give trackHeight 194, visibleRatio 0.4, thumbHeight 77.6
     * and travel 116.4; an offset of 150 then puts the thumb 58.2 below trackY.
     */
    public Optional<ScrollbarThumb> scrollbar(UiBox box) {
        if (box == null || styles == null || !isScrollable(styles.get(box.element()))) return Optional.empty();
        double range = range(box.element());
        if (range <= 0.0d) return Optional.empty();

        double paintY = box.y() + paintOffsetY(box);
        double trackY = paintY + 3.0d;
        double trackHeight = Math.max(10.0d, box.height() - 6.0d);
        // The ratio floor of 0.08 and the 10-pixel minimum keep the thumb grabbable when the
        // content is much taller than the box.
        double visibleRatio = Math.max(0.08d, Math.min(1.0d, box.height() / (box.height() + range)));
        double thumbHeight = Math.max(10.0d, trackHeight * visibleRatio);
        double travel = Math.max(0.0d, trackHeight - thumbHeight);
        double thumbY = trackY + travel * offset(box.element()) / range;
        double right = box.right();
        // The hit strip is the rightmost 8 pixels; the thumb is 3 wide, starting 4 from the right
        // edge.
        return Optional.of(new ScrollbarThumb(box.element(), right - 8.0d, right, trackY,
                trackHeight, right - 4.0d, thumbY, 3.0d, thumbHeight, travel, range));
    }

    /**
     * Maps the thumb top back to an offset in proportion to travel. The thumb top is the pointer
     * minus the grab offset recorded on press. For example, a top at trackY + travel/2 yields half
     * the range. It uses the range stored in the thumb, and returns false when travel is 0 or the
     * offset is unchanged.
     */
    public boolean dragScrollbar(ScrollbarThumb thumb, double pointerY, double grabOffset) {
        if (thumb == null || !ranges.containsKey(thumb.element()) || thumb.travel() <= 0.0d) return false;
        double thumbTop = pointerY - grabOffset;
        double ratio = (thumbTop - thumb.trackY()) / thumb.travel();
        double next = clamp(ratio * thumb.range(), thumb.range());
        double previous = offsets.getOrDefault(thumb.element(), 0.0d);
        if (Double.compare(previous, next) == 0) return false;
        offsets.put(thumb.element(), next);
        rebuildPaintOffsets();
        invalidateHitTest();
        return true;
    }

    /** All scroll and sticky offsets inherited by this box at paint time. */
    public double paintOffsetY(UiBox box) {
        return paintOffsets.getOrDefault(box, 0.0d);
    }

    /**
     * Conservative cull test against the viewport and every clipping ancestor, widened by a margin
     * so partially visible boxes are kept.
     */
    public boolean intersectsPaintClip(UiBox box, double viewportWidth, double viewportHeight) {
        if (box == null || !box.visible()
                || !Double.isFinite(viewportWidth) || !Double.isFinite(viewportHeight)
                || viewportWidth <= 0.0d || viewportHeight <= 0.0d) return false;
        double left = box.x();
        double top = box.y() + paintOffsetY(box);
        double right = left + box.width();
        double bottom = top + box.height();
        if (!intersects(left, top, right, bottom, 0.0d, 0.0d, viewportWidth, viewportHeight,
                PAINT_CULL_MARGIN)) return false;
        // Each clipping ancestor, at its painted position, must also overlap within the margin, so
        // a box scrolled out of its container is culled even inside the viewport.
        for (UiBox ancestor = box.parent(); ancestor != null; ancestor = ancestor.parent()) {
            if (!ancestor.clipsChildren()) continue;
            double ancestorLeft = ancestor.x();
            double ancestorTop = ancestor.y() + paintOffsetY(ancestor);
            if (!intersects(left, top, right, bottom, ancestorLeft, ancestorTop,
                    ancestorLeft + ancestor.width(), ancestorTop + ancestor.height(), PAINT_CULL_MARGIN)) {
                return false;
            }
        }
        return true;
    }

    /** Vertical offset this box passes down to its children: its paint offset minus its own scroll offset. */
    public double childOffsetY(UiBox box) {
        // E.g. a box with paint offset -10 that is itself scrolled by 40 shifts its children by
        // -50.
        return paintOffsetY(box) - offsets.getOrDefault(box.element(), 0.0d);
    }

    public double offset(UiElement element) {
        return offsets.getOrDefault(element, 0.0d);
    }

    public double range(UiElement element) {
        return ranges.getOrDefault(element, 0.0d);
    }

    /** Scrolls an element to a position, clamped to its current scroll range. */
    public boolean scrollTo(UiElement element, double position) {
        if (element == null || !Double.isFinite(position) || !ranges.containsKey(element)) return false;
        double next = clamp(position, range(element));
        if (Double.compare(offset(element), next) == 0) return false;
        offsets.put(element, next);
        rebuildPaintOffsets();
        invalidateHitTest();
        return true;
    }

    public Map<String, Double> captureOffsetsById() {
        Map<String, Double> result = new LinkedHashMap<>();
        for (UiElement element : ranges.keySet()) {
            // Only scrollable elements with a non-blank id are captured; if two share an id, one
            // value replaces the other in identity-map iteration order.
            if (!element.id().isBlank()) result.put(element.id(), offset(element));
        }
        return Map.copyOf(result);
    }

    /**
     * Meant to run after synchronize, since only elements in ranges are considered; each value
     * goes through scrollTo, so it is clamped to the new range and unknown ids are skipped.
     */
    public boolean restoreOffsetsById(Map<String, Double> saved) {
        if (saved == null || saved.isEmpty()) return false;
        boolean changed = false;
        for (UiElement element : ranges.keySet()) {
            Double position = saved.get(element.id());
            if (position != null) changed |= scrollTo(element, position);
        }
        return changed;
    }

    /** Minimal ancestor scrolling required to make a target's border box visible. */
    public boolean reveal(UiElement target) {
        if (layout == null || target == null) return false;
        UiBox targetBox = layout.box(target).orElse(null);
        if (targetBox == null || !targetBox.visible()) return false;
        boolean changed = false;
        // Ancestors are handled nearest first, and paint offsets are rebuilt after each change so
        // outer ancestors measure the target at its updated position.
        for (UiBox ancestor = targetBox.parent(); ancestor != null; ancestor = ancestor.parent()) {
            double maximum = range(ancestor.element());
            if (maximum <= 0.0d) continue;
            double targetTop = targetBox.y() + paintOffsetY(targetBox);
            double targetBottom = targetTop + targetBox.height();
            double viewportTop = ancestor.contentY() + paintOffsetY(ancestor);
            double viewportBottom = viewportTop + ancestor.contentHeight();
            // Example: viewport 100 to 300 and target 320 to 360 give delta 60; a target above the
            // viewport gives a negative delta.
            double delta = targetTop < viewportTop ? targetTop - viewportTop
                    : targetBottom > viewportBottom ? targetBottom - viewportBottom : 0.0d;
            // A target taller than the viewport is aligned by its top, since both edges cannot
            // fit.
            if (targetBox.height() > ancestor.contentHeight()) delta = targetTop - viewportTop;
            double previous = offset(ancestor.element());
            double next = clamp(previous + delta, maximum);
            if (Double.compare(previous, next) == 0) continue;
            offsets.put(ancestor.element(), next);
            rebuildPaintOffsets();
            changed = true;
        }
        if (changed) invalidateHitTest();
        return changed;
    }

    public void clear() {
        offsets.clear();
        ranges.clear();
        paintOrder.clear();
        paintOffsets.clear();
        layout = null;
        styles = null;
        invalidateHitTest();
    }

    /**
     * Only y is shifted because scrolling is vertical; the right and bottom edges are exclusive.
     */
    private boolean containsEffective(UiBox box, double x, double y) {
        double paintY = box.y() + paintOffsetY(box);
        return x >= box.x() && x < box.right()
                && y >= paintY && y < paintY + box.height();
    }

    private boolean clippingAncestorsContain(UiBox box, double x, double y) {
        for (UiBox ancestor = box.parent(); ancestor != null; ancestor = ancestor.parent()) {
            if (ancestor.clipsChildren() && !containsEffective(ancestor, x, y)) return false;
        }
        return true;
    }

    private boolean interactiveTree(UiBox box) {
        if (styles == null) return true;
        for (UiBox current = box; current != null; current = current.parent()) {
            ComputedStyle style = styles.get(current.element());
            // A hidden or pointer-events none ancestor disables the whole subtree; a descendant's
            // own values cannot turn it back on.
            if (style.is("visibility", "hidden") || style.is("pointer-events", "none")) return false;
        }
        return true;
    }

    /**
     * Starts at contentY so a box with no visible children gets range 0; it recurses only into
     * children that do not clip, since clipped content cannot extend the parent's scroll area.
     */
    private static double deepestBottom(UiBox box) {
        double bottom = box.contentY();
        for (UiBox child : box.children()) {
            if (!child.visible()) continue;
            bottom = Math.max(bottom, child.bottom());
            if (!child.clipsChildren()) bottom = Math.max(bottom, deepestBottom(child));
        }
        return bottom;
    }

    private static boolean isScrollable(ComputedStyle style) {
        String vertical = style.value("overflow-y");
        // overflow-y takes precedence and overflow is the fallback; comparison ignores case.
        if (vertical.isBlank()) vertical = style.value("overflow");
        return "auto".equalsIgnoreCase(vertical) || "scroll".equalsIgnoreCase(vertical);
    }

    private void indexPaintOrder(UiBox box, int[] next) {
        // Preorder gives every parent a lower index than its descendants, so children win hit
        // tests over it; z-index only reorders siblings.
        if (box == null || !box.visible()) return;
        paintOrder.put(box, next[0]++);
        List<UiBox> children = new ArrayList<>(box.children());
        children.sort(CHILD_PAINT_ORDER);
        for (UiBox child : children) indexPaintOrder(child, next);
    }

    private void invalidateHitTest() {
        cachedHit = null;
        cachedHitX = 0.0d;
        cachedHitY = 0.0d;
        cachedHitValid = false;
    }

    private void rebuildPaintOffsets() {
        paintOffsets.clear();
        if (layout == null) return;
        rebuildPaintOffsets(layout.root(), 0.0d);
    }

    /**
     * normalOffset is the sum of ancestor scroll shifts. Parents are stored before children are
     * visited, so stickyOffset can read the container's paint offset from paintOffsets; fixed
     * boxes reset to 0.
     */
    private void rebuildPaintOffsets(UiBox box, double normalOffset) {
        if (box == null || !box.visible()) return;
        ComputedStyle style = styles == null ? null : styles.get(box.element());
        double effective = style != null && style.is("position", "fixed")
                ? 0.0d : stickyOffset(box, style, normalOffset);
        paintOffsets.put(box, effective);

        double childOffset = effective - offsets.getOrDefault(box.element(), 0.0d);
        for (UiBox child : box.children()) rebuildPaintOffsets(child, childOffset);
    }

    private double stickyOffset(UiBox box, ComputedStyle style, double normalOffset) {
        // Only sticky boxes with a resolvable top and a scrollable ancestor in ranges are
        // adjusted; all others keep the normal offset.
        if (style == null || !style.is("position", "sticky")) return normalOffset;
        UiBox scrollContainer = box.parent();
        while (scrollContainer != null && !ranges.containsKey(scrollContainer.element())) {
            scrollContainer = scrollContainer.parent();
        }
        if (scrollContainer == null) return normalOffset;
        OptionalDouble top = LengthResolver.resolve(style.value("top"), LengthResolver.Axis.VERTICAL,
                scrollContainer.contentHeight(), layout.context());
        if (top.isEmpty()) return normalOffset;

        double containerOffset = paintOffsets.getOrDefault(scrollContainer, 0.0d);
        double minimumY = scrollContainer.contentY() + containerOffset + top.getAsDouble();
        double maximumY = scrollContainer.contentY() + containerOffset
                + scrollContainer.contentHeight() - box.height();
        double normalY = box.y() + normalOffset;
        // The lower bound wins over the upper, keeping a box taller than the container pinned at
        // minimumY. Example: contentY 100, offset 0, top 0, height 200, box y 150 height 20,
        // normalOffset -80: normalY 70 becomes 100, returning -50.
        double stickyY = Math.min(Math.max(normalY, minimumY), Math.max(minimumY, maximumY));
        return stickyY - box.y();
    }

    /**
     * Non-finite values become 0 and a negative maximum acts as 0; e.g. 350 with maximum 300 gives
     * 300 and -5 gives 0.
     */
    private static double clamp(double value, double maximum) {
        if (!Double.isFinite(value)) return 0.0d;
        return Math.max(0.0d, Math.min(Math.max(0.0d, maximum), value));
    }

    private static boolean intersects(double left, double top, double right, double bottom,
                                      double clipLeft, double clipTop, double clipRight,
                                      double clipBottom, double margin) {
        // The margin grows the box on every side before the strict overlap test.
        return right + margin > clipLeft && left - margin < clipRight
                && bottom + margin > clipTop && top - margin < clipBottom;
    }

    /** Vertical scrollbar geometry; there is no horizontal scrollbar range. */
    public record ScrollbarThumb(UiElement element, double hitLeft, double hitRight,
                                 double trackY, double trackHeight,
                                 double x, double y,
                                 double width, double height,
                                 double travel, double range) {
        public boolean containsTrack(double pointerX, double pointerY) {
            return pointerX >= hitLeft && pointerX < hitRight
                    && pointerY >= trackY && pointerY < trackY + trackHeight;
        }

        /**
         * Shares the track's horizontal strip but only the thumb's vertical span, so a press on
         * the track outside the thumb can be told apart.
         */
        public boolean containsThumb(double pointerX, double pointerY) {
            return pointerX >= hitLeft && pointerX < hitRight
                    && pointerY >= y && pointerY < y + height;
        }
    }
}
