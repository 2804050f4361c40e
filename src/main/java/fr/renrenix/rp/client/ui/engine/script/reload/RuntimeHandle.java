package fr.renrenix.rp.client.ui.engine.script.reload;

import java.util.Objects;

/**
 * Reference into one runtime generation.
 *
 * <p>A handle becomes invalid as soon as another generation is activated or the manager is closed.
 * Access to the wrapped value after that point fails explicitly.</p>
 *
 * @param <T> bound value type
 */
public final class RuntimeHandle<T> {

    private final TransactionalRuntimeManager<?> owner;
    /**
     * Checked against the owner on every get(). The bound value itself never changes.
     */
    private final long generation;
    private final T value;

    RuntimeHandle(TransactionalRuntimeManager<?> owner, long generation, T value) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.generation = generation;
        this.value = Objects.requireNonNull(value, "value");
    }

    public long generation() {
        return generation;
    }

    public boolean valid() {
        // Only a snapshot: the handle can go stale right after this returns.
        return owner.isGenerationCurrent(generation);
    }

    public T get() {
        owner.requireGeneration(generation);
        return value;
    }

    @Override
    public String toString() {
        // Calls valid(), which takes the owner manager's monitor.
        return "RuntimeHandle[generation=" + generation + ", valid=" + valid() + "]";
    }
}
