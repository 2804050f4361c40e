/*
 * Keeps a per-thread stack of frames so that a health setter can tell whether it is being called
 * inside a hit opened with open(). A caller opens a Scope around the damage call. preserveHealth,
 * called from the setter, checks whether the top frame names the same target; if so, it reports
 * the damage once through that frame's consumer and returns the old health, so the hit never
 * changes it. Closing the Scope pops the frame and removes the thread-local once the stack is
 * empty.
 */
package fr.renrenix.rp.entity;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Consumer;

public final class TrainingDummyDamageContext {
    private static final ThreadLocal<ArrayDeque<Frame>> STACK =
        ThreadLocal.withInitial(ArrayDeque::new);

    private TrainingDummyDamageContext() {
    }

    public static Scope open(Object target, Consumer<Float> finalDamageConsumer) {
        STACK.get().push(new Frame(
            Objects.requireNonNull(target, "target"),
            Objects.requireNonNull(finalDamageConsumer, "finalDamageConsumer")));
        return new Scope();
    }

    /**
     * The target is compared by identity, so only the exact object passed to open is protected.
     * Example: healthBefore 20 and requestedHealth 14.5 report 5.5 and return 20, while a heal to
     * 25 reports 0 because of the clamp.
     */
    public static float preserveHealth(Object target, float healthBefore, float requestedHealth) {
        Frame frame = STACK.get().peek();
        if (frame == null || frame.target != target) {
            return requestedHealth;
        }
        // Only the first health change within a frame is reported. Later changes in the same frame
        // still return healthBefore but are not reported.
        if (!frame.recorded) {
            frame.recorded = true;
            float finalDamage = healthBefore - requestedHealth;
            if (!Float.isFinite(finalDamage)) {
                finalDamage = 0.0F;
            }
            frame.finalDamageConsumer.accept(Math.max(0.0F, finalDamage));
        }
        return healthBefore;
    }

    static int depthForTests() {
        return STACK.get().size();
    }

    private static final class Frame {
        private final Object target;
        private final Consumer<Float> finalDamageConsumer;
        private boolean recorded;

        private Frame(Object target, Consumer<Float> finalDamageConsumer) {
            this.target = target;
            this.finalDamageConsumer = finalDamageConsumer;
        }
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            // close is idempotent, so a second close cannot pop an outer frame that belongs to
            // another scope.
            if (closed) {
                return;
            }
            closed = true;
            ArrayDeque<Frame> stack = STACK.get();
            if (!stack.isEmpty()) {
                stack.pop();
            }
            if (stack.isEmpty()) {
                STACK.remove();
            }
        }
    }
}
