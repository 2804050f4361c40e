package fr.renrenix.rp.client.ui.engine.event;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

/** Restricts interaction to the subtree of a root element; without a root everything is allowed. */
public final class UiInteractionScope {
    private UiElement root;

    public void set(UiElement root) {
        this.root = root;
    }

    public boolean allows(UiElement target) {
        if (root == null) return true;
        // Walks up from the target, so the root itself and any descendant are allowed. Once a root
        // is set, a null target is refused.
        for (UiElement current = target; current != null; current = current.parent()) {
            if (current == root) return true;
        }
        return false;
    }
}
