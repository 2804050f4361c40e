/*
 * Holds the boxes of one layout, keyed by element identity and listed in document order, and
 * answers hit tests. A hit test keeps the boxes that contain the point and are not cut off by any
 * clipping ancestor, then picks the greatest by z-index, depth and document order. When the
 * winning box belongs to a generated element, its host's box is returned instead. The host mapping
 * is read once from `ResolvedStyles` at construction, and the styles are not kept afterwards.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Résultat immuable d'un layout et index de hit-testing ordonné.
 */
public final class LayoutResult {

    /**
     * The box that compares greatest (highest z-index, then deepest, then latest in the document)
     * wins a hit test.
     */
    private static final Comparator<UiBox> PAINT_ORDER = Comparator
            .comparingInt(UiBox::zIndex)
            .thenComparingInt(UiBox::depth)
            .thenComparingInt(UiBox::documentOrder);

    private final UiBox root;
    /**
     * Identity maps look elements up by reference, so two distinct but equal elements never share
     * a box.
     */
    private final IdentityHashMap<UiElement, UiBox> boxes;
    private final IdentityHashMap<UiElement, UiElement> generatedHosts;
    private final List<UiBox> orderedBoxes;
    private final ResponsiveContext context;

    LayoutResult(UiBox root, Map<UiElement, UiBox> boxes, ResponsiveContext context, ResolvedStyles styles) {
        this.root = Objects.requireNonNull(root, "root");
        // Copying the map means later changes to the caller's map do not affect this result.
        this.boxes = new IdentityHashMap<>(boxes);
        this.generatedHosts = new IdentityHashMap<>();
        Objects.requireNonNull(styles, "styles");
        this.boxes.keySet().forEach(element -> styles.generatedHost(element)
                .ifPresent(host -> generatedHosts.put(element, host)));
        // `Stream.toList` yields an unmodifiable list, so `boxes()` cannot be modified by callers.
        this.orderedBoxes = this.boxes.values().stream()
                .sorted(Comparator.comparingInt(UiBox::documentOrder))
                .toList();
        this.context = Objects.requireNonNull(context, "context");
    }

    public UiBox root() {
        return root;
    }

    public ResponsiveContext context() {
        return context;
    }

    public List<UiBox> boxes() {
        return orderedBoxes;
    }

    public Optional<UiBox> box(UiElement element) {
        return Optional.ofNullable(boxes.get(element));
    }

    public UiBox requireBox(UiElement element) {
        UiBox result = boxes.get(element);
        if (result == null) {
            throw new IllegalArgumentException("Element does not belong to this layout result");
        }
        return result;
    }

    public Optional<UiElement> hitTest(double x, double y) {
        return hitTestBox(x, y).map(UiBox::element);
    }

    public Optional<UiBox> hitTestBox(double x, double y) {
        // NaN or infinite coordinates never hit anything.
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            return Optional.empty();
        }
        UiBox hit = orderedBoxes.stream()
                .filter(box -> box.contains(x, y))
                .filter(box -> clippingAncestorsContain(box, x, y))
                .max(PAINT_ORDER)
                .orElse(null);
        if (hit == null) {
            return Optional.empty();
        }
        UiElement host = generatedHosts.get(hit.element());
        // If the host has no box in this layout, the hit yields nothing rather than the generated
        // box.
        return host == null ? Optional.of(hit) : Optional.ofNullable(boxes.get(host));
    }

    /**
     * Each ancestor up to the root is checked; a single clipping ancestor that excludes the point
     * rejects the box.
     */
    private static boolean clippingAncestorsContain(UiBox box, double x, double y) {
        for (UiBox ancestor = box.parent(); ancestor != null; ancestor = ancestor.parent()) {
            if (ancestor.clipsChildren() && !ancestor.contains(x, y)) {
                return false;
            }
        }
        return true;
    }
}
