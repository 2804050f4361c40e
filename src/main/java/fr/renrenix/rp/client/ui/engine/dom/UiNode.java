/*
 * Base of the UI tree: each node holds a source line of at least 1 and a parent link that only
 * UiElement's child-list methods set, through attachTo. remove and replaceWith do nothing on a
 * node without a parent. Otherwise they hand the work to the parent, which checks that the node
 * really is its child and updates its list and revisions.
 */
package fr.renrenix.rp.client.ui.engine.dom;

public abstract class UiNode {
    private UiElement parent;
    private final int sourceLine;

    protected UiNode(int sourceLine) {
        this.sourceLine = Math.max(1, sourceLine);
    }

    public final UiElement parent() {
        return parent;
    }

    /**
     * Sets only the parent link; UiElement performs the corresponding
     * child-list mutation.
     */
    final void attachTo(UiElement parent) {
        this.parent = parent;
    }

    public final void remove() {
        UiElement currentParent = parent;
        if (currentParent != null) {
            currentParent.removeChild(this);
        }
    }

    /** DOM-like replacement where this node is the designated child. */
    public final void replaceWith(UiNode replacement) {
        UiElement currentParent = parent;
        if (currentParent != null) {
            currentParent.replaceChild(replacement, this);
        }
    }

    public final int sourceLine() {
        return sourceLine;
    }

    public abstract String textContent();

    public abstract UiNode shallowCopy();

    public abstract UiNode deepCopy();

    public UiNode cloneNode(boolean deep) {
        return deep ? deepCopy() : shallowCopy();
    }
}
