package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

/**
 * Selects RenreNix-owned graphics that must not repaint the complete world
 * buffer underneath a modal's transparent viewport: the document root, body,
 * root container and modal overlay.
 */
public final class WorldBackdropPolicy {
    private WorldBackdropPolicy() {}

    /**
     * When no world is visible this always returns false, so opaque screens still paint these
     * backgrounds. Tag names are compared case-sensitively.
     */
    public static boolean suppressDecoration(boolean worldVisible, UiElement element) {
        return worldVisible && element != null && (
                element.tagName().equals("html")
                        || element.tagName().equals("body")
                        || element.classes().contains("astra-root")
                        || element.classes().contains("astra-modal-overlay"));
    }
}
