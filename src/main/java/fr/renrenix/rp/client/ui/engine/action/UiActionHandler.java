package fr.renrenix.rp.client.ui.engine.action;

/**
 * Immediate semantic UI action.
 */
@FunctionalInterface
public interface UiActionHandler {
    /**
     * Called synchronously by dispatch. Any exception it throws reaches the dispatch caller.
     */
    void execute(UiActionContext context);
}
