package fr.renrenix.rp.client.ui.engine.extension;

/**
 * Optional hooks called inline by the UI runtime.
 *
 * <p>The production implementation is {@link #none()}: every method is inherited as a no-op.</p>
 */
public interface UiFrameObserver {
    /**
     * Shared stateless instance. none() always returns this same object.
     */
    UiFrameObserver NONE = new UiFrameObserver() { };

    static UiFrameObserver none() {
        return NONE;
    }

    /**
     * The no-op reports itself disabled.
     */
    default boolean enabled() {
        return false;
    }

    default void setNodeCount(int nodeCount) {
        // Production no-op.
    }

    default void recordStyleResolve() {
        // Production no-op.
    }

    default void beginLayout() {
        // Production no-op.
    }

    default void endLayout() {
        // Production no-op.
    }

    default void beginRender() {
        // Production no-op.
    }

    default void visitedNode(boolean painted) {
        // Production no-op.
    }

    default void endRender() {
        // Production no-op.
    }

    default void beginJavaScript() {
        // Production no-op.
    }

    /**
     * Receives counts for the JavaScript phase that ends here. The no-op ignores them.
     */
    default void endJavaScript(
            long operations,
            long callbacks,
            int timers,
            int animationFrames,
            int microtasks) {
        // Production no-op.
    }

    default void reset() {
        // Production no-op.
    }

    /**
     * Null means there is no snapshot. The no-op always returns null.
     */
    default Object snapshot() {
        return null;
    }
}
