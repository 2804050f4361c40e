package fr.renrenix.rp.client.ui.engine;

/** Implemented by screens that can rebuild their UI when resources are reloaded. */
public interface UiReloadTarget {
    /**
     * The reason is a short label for logs, such as "resource-pack reload".
     */
    void reloadUi(String reason);
}
