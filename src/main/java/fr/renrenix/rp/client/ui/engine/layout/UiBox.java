/*
 * Holds one element's box model, display, visibility, stacking data and mutable frame within a
 * layout tree. Layout code in this package places boxes with setFrame and resize and moves whole
 * subtrees with translate. Readers such as the single-page fitter use the outer and content
 * geometry. addChild links visible children to their parent.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Boîte de mise en page associée à un élément du document. */
public final class UiBox {
    private final UiElement element;
    private final BoxModel model;
    private final String display;
    private final boolean visible;
    private final boolean clipsChildren;
    private final int zIndex;
    private final int documentOrder;
    /**
     * Grows only through addChild; callers receive a copy from children().
     */
    private final List<UiBox> children = new ArrayList<>();
    private UiBox parent;

    private double x;
    private double y;
    private double width;
    private double height;

    UiBox(
            UiElement element,
            BoxModel model,
            String display,
            boolean visible,
            boolean clipsChildren,
            int zIndex,
            int documentOrder) {
        this.element = Objects.requireNonNull(element, "element");
        this.model = Objects.requireNonNull(model, "model");
        // A null display defaults to "block".
        this.display = Objects.requireNonNullElse(display, "block");
        this.visible = visible;
        this.clipsChildren = clipsChildren;
        this.zIndex = zIndex;
        this.documentOrder = documentOrder;
    }

    public UiElement element() { return element; }
    public BoxModel model() { return model; }
    public String display() { return display; }
    public boolean visible() { return visible; }
    public boolean clipsChildren() { return clipsChildren; }
    public int zIndex() { return zIndex; }
    public int documentOrder() { return documentOrder; }
    public UiBox parent() { return parent; }
    /**
     * Returns a copy, so callers cannot change the tree.
     */
    public List<UiBox> children() { return List.copyOf(children); }

    public double x() { return x; }
    public double y() { return y; }
    public double width() { return width; }
    public double height() { return height; }
    public double right() { return x + width; }
    public double bottom() { return y + height; }

    /**
     * Example: x 10, left border 1 and left padding 4 give a content origin of 15.
     */
    public double contentX() {
        return x + model.border().left() + model.padding().left();
    }

    public double contentY() {
        return y + model.border().top() + model.padding().top();
    }

    public double contentWidth() {
        return model.contentWidth(width);
    }

    public double contentHeight() {
        return model.contentHeight(height);
    }

    /**
     * Uses half-open bounds, so a point on the right or bottom edge is outside; an invisible box
     * never contains a point.
     */
    public boolean contains(double pointX, double pointY) {
        return visible && pointX >= x && pointY >= y && pointX < right() && pointY < bottom();
    }

    /**
     * Non-finite coordinates become 0, and negative or non-finite sizes become 0.
     */
    void setFrame(double x, double y, double width, double height) {
        this.x = finite(x);
        this.y = finite(y);
        this.width = Math.max(0, finite(width));
        this.height = Math.max(0, finite(height));
    }

    void resize(double width, double height) {
        this.width = Math.max(0, finite(width));
        this.height = Math.max(0, finite(height));
    }

    void addChild(UiBox child) {
        // Null or invisible children are dropped without error, so they never appear in children()
        // and have no parent set.
        if (child == null || !child.visible) return;
        child.parent = this;
        children.add(child);
    }

    /**
     * Skips the walk for a zero move; otherwise it shifts this box and every descendant by the
     * same delta, and a non-finite delta moves nothing.
     */
    void translate(double deltaX, double deltaY) {
        if (deltaX == 0 && deltaY == 0) return;
        x += finite(deltaX);
        y += finite(deltaY);
        for (UiBox child : children) child.translate(deltaX, deltaY);
    }

    /**
     * Counts ancestors by following parent links, so a root box has depth 0.
     */
    int depth() {
        int depth = 0;
        for (UiBox ancestor = parent; ancestor != null; ancestor = ancestor.parent) depth++;
        return depth;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
