package fr.renrenix.rp.client.ui.engine.script.dom.event;

/** Java-side listener registered through the bounded DOM event dispatcher. */
@FunctionalInterface
public interface DomEventListener {
    /**
     * Runs synchronously during dispatch. A thrown exception is reported, and this registration is
     * removed.
     */
    void handle(DomEvent event);
}
