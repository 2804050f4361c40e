package fr.renrenix.rp.client.ui.engine.script.bridge;

/** Permission model for client/server bindings. */
public enum UiBindingPermission {
    /**
     * Declaration order sets ordinal values; reordering changes ordinal-based uses.
     */
    PRIVATE,
    READ_ONLY,
    READ_WRITE
}
