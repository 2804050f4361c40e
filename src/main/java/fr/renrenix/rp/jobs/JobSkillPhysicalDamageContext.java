/*
 * Records, per thread, which damage source a job skill is currently applying, so other code can
 * tell skill damage apart. open pushes a source and returns a Scope whose close pops it. isActive
 * is true only for the source on top of the stack, compared by identity. Scopes suit
 * try-with-resources and have to close in the reverse order of opening.
 */
package fr.renrenix.rp.jobs;

import java.util.ArrayDeque;
import java.util.Objects;

import net.minecraft.class_1282;

/**
 * Per-thread stack of the damage sources currently applied by a job skill.
 */
public final class JobSkillPhysicalDamageContext {
    /**
     * The deque is created lazily and removed once it is empty, so idle threads hold none.
     */
    private static final ThreadLocal<ArrayDeque<Object>> SOURCES = new ThreadLocal<>();

    private JobSkillPhysicalDamageContext() {
    }

    public static Scope open(class_1282 source) {
        return openToken(Objects.requireNonNull(source, "source"));
    }

    public static boolean isActive(class_1282 source) {
        return source != null && isActiveToken(source);
    }

    static Scope openToken(Object source) {
        Objects.requireNonNull(source, "source");
        ArrayDeque<Object> stack = SOURCES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            SOURCES.set(stack);
        }
        stack.push(source);
        return new Scope(source);
    }

    static boolean isActiveToken(Object source) {
        ArrayDeque<Object> stack = SOURCES.get();
        // The comparison is by identity, so an equal but distinct object does not count, and a
        // nested scope hides the sources opened before it.
        return stack != null && !stack.isEmpty() && stack.peek() == source;
    }

    public static final class Scope implements AutoCloseable {
        private final Object source;
        private boolean closed;

        private Scope(Object source) {
            this.source = source;
        }

        @Override
        public void close() {
            // A second close does nothing, so it cannot pop an entry that belongs to another
            // scope.
            if (closed) {
                return;
            }
            closed = true;
            ArrayDeque<Object> stack = SOURCES.get();
            if (stack == null || stack.isEmpty() || stack.peek() != source) {
                // Closed out of order: clear the whole stack rather than keep stale entries.
                SOURCES.remove();
                return;
            }
            stack.pop();
            if (stack.isEmpty()) {
                SOURCES.remove();
            }
        }
    }
}
