/*
 * Keeps a per-thread stack of render contexts as a linked chain of Scope objects: entering pushes
 * one, close pops it, and current reads the top, which BlockColorContextGuard uses to decide
 * whether to guard a colour call. Each scope must be closed on the thread that opened it and in
 * reverse order of opening, which try-with-resources provides.
 */
package fr.renrenix.rp.client.compat.render.blockdisplay;

import java.util.Objects;

/**
 * Contexte thread-local du rendu en cours d'un Block Display ou d'un aperçu
 * de bloc ; les portées s'imbriquent et se ferment dans l'ordre inverse.
 */
public final class BlockDisplayRenderGuard {
    /**
     * Holds the innermost open scope of each thread, or null when none is open.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private BlockDisplayRenderGuard() {
    }

    public enum Kind { BLOCK_DISPLAY, BLOCK_PREVIEW }

    public record Context(
            Kind kind,
            int entityId,
            String entityUuid,
            String blockId,
            double x,
            double y,
            double z) {
        public Context {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(blockId, "blockId");
            // Long ids are cut to 256 characters and UUIDs to 64. A null UUID is allowed, but a
            // null kind or blockId throws.
            blockId = blockId.substring(0, Math.min(blockId.length(), 256));
            if (entityUuid != null) {
                entityUuid = entityUuid.substring(0, Math.min(entityUuid.length(), 64));
            }
        }
    }

    public static Scope enterDisplay(
            int entityId,
            String entityUuid,
            String blockId,
            double x,
            double y,
            double z) {
        return enter(new Context(
                Kind.BLOCK_DISPLAY, entityId, entityUuid, blockId, x, y, z));
    }

    /** Préserve le contexte Block Display parent durant un aperçu imbriqué. */
    public static Scope enterPreview(String blockId) {
        Context parent = current();
        // Example: inside a BLOCK_DISPLAY for entity 42 at (1, 2, 3), a preview keeps that kind,
        // id and position and only swaps the block id. Without such a parent it becomes
        // BLOCK_PREVIEW with id -1 at the origin.
        Context context = parent == null || parent.kind() != Kind.BLOCK_DISPLAY
                ? new Context(Kind.BLOCK_PREVIEW, -1, null, blockId, 0, 0, 0)
                : new Context(parent.kind(), parent.entityId(), parent.entityUuid(), blockId,
                parent.x(), parent.y(), parent.z());
        return enter(context);
    }

    public static Context current() {
        Scope scope = ACTIVE.get();
        return scope == null ? null : scope.context;
    }

    private static Scope enter(Context context) {
        // Storing the current scope as previous lets close restore it.
        Scope scope = new Scope(context, ACTIVE.get(), Thread.currentThread());
        ACTIVE.set(scope);
        return scope;
    }

    public static final class Scope implements AutoCloseable {
        private final Context context;
        private final Scope previous;
        private final Thread owner;
        private boolean closed;

        private Scope(Context context, Scope previous, Thread owner) {
            this.context = context;
            this.previous = previous;
            this.owner = owner;
        }

        @Override
        public void close() {
            // The thread check comes before the closed check, so even an already closed scope
            // throws when closed from another thread.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException(
                        "Block display render scope closed on another thread");
            }
            // A second close on the owning thread does nothing.
            if (closed) return;
            // Closing an outer scope while an inner one is still open throws and leaves the stack
            // as it was.
            if (ACTIVE.get() != this) {
                throw new IllegalStateException(
                        "Block display render scopes must close in reverse order");
            }
            closed = true;
            // Removing the entry at the outermost scope leaves no value stored for the thread.
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
    }
}
