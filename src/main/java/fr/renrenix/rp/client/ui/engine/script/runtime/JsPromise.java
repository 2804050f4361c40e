/*
 * Holds one promise's state, settled value and the reactions waiting on it, while the owning
 * JsPromiseRuntime decides when reactions run. While pending, addReaction stores each reaction and
 * charges its size to the heap; once settled, a new reaction goes straight to the runtime's
 * microtask queue. settle leaves the pending state once, refunds the reaction bytes and hands the
 * stored reactions back to the caller to schedule. The constructor installs then, catch and
 * finally as native methods that delegate to the runtime, and collecting a still-pending promise
 * is reported back so the runtime's pending count stays in step.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/** Native Promise state with one-shot reactions and root-aware settlement callbacks. */
public final class JsPromise extends JsObject {
    /**
     * Estimated cost of one stored reaction, charged while pending and refunded in bulk at
     * settlement.
     */
    private static final long REACTION_BYTES = 64L;

    enum State { PENDING, FULFILLED, REJECTED }
    /**
     * child is the promise handed back by then and is settled from the handler's outcome; missing
     * handlers become undefined, which the runtime treats as pass-through.
     */
    record Reaction(JsValue onFulfilled, JsValue onRejected, JsPromise child) {
        Reaction {
            onFulfilled = Objects.requireNonNullElse(onFulfilled, JsUndefined.INSTANCE);
            onRejected = Objects.requireNonNullElse(onRejected, JsUndefined.INSTANCE);
            Objects.requireNonNull(child, "child");
        }
        /**
         * Tracing child keeps the derived promise reachable for as long as this reaction is
         * stored.
         */
        void traceHeap(Consumer<JsValue> visitor) { visitor.accept(onFulfilled); visitor.accept(onRejected); visitor.accept(child); }
    }

    private final JsPromiseRuntime runtime;
    private final List<Reaction> reactions = new java.util.ArrayList<>();
    private State state = State.PENDING;
    private JsValue result = JsUndefined.INSTANCE;

    JsPromise(JsHeap heap, JsPromiseRuntime runtime) {
        super(heap);
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        installMethods();
    }

    public boolean pending() { requireAlive(); return state == State.PENDING; }
    public String stateName() { requireAlive(); return state.name().toLowerCase(java.util.Locale.ROOT); }
    public JsValue settledValue() { requireAlive(); return result; }
    JsPromiseRuntime runtime() { return runtime; }
    State state() { requireAlive(); return state; }
    JsValue result() { requireAlive(); return result; }

    /**
     * Reactions added after settlement skip the list and the byte charge, because they are queued
     * immediately.
     */
    void addReaction(Reaction reaction) {
        requireAlive();
        Reaction safe = Objects.requireNonNull(reaction, "reaction");
        if (state == State.PENDING) {
            heap.adjust(this, REACTION_BYTES);
            reactions.add(safe);
        } else {
            runtime.enqueueReaction(this, safe);
        }
    }

    List<Reaction> settle(State newState, JsValue value) {
        requireAlive();
        // A second settlement returns an empty list, so no reaction can run twice; this check
        // comes before the pending-state check, so a settled promise ignores even invalid input.
        if (state != State.PENDING) return List.of();
        if (newState == State.PENDING) throw new IllegalArgumentException("A Promise cannot settle as pending");
        state = Objects.requireNonNull(newState, "newState");
        result = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
        // Copied before clearing, because the caller schedules from this list after the field is
        // emptied.
        List<Reaction> ready = List.copyOf(reactions);
        // Example: three waiting reactions refund 3 × 64 = 192 bytes.
        if (!reactions.isEmpty()) heap.adjust(this, -REACTION_BYTES * reactions.size());
        reactions.clear();
        return ready;
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
        super.traceHeap(visitor);
        visitor.accept(result);
        for (Reaction reaction : reactions) reaction.traceHeap(visitor);
    }

    @Override
    public void invalidateHeapCell() {
        // Only pending promises are reported, because settled ones were already subtracted from
        // the runtime's count when they settled.
        if (state == State.PENDING) runtime.promiseCollected(this);
        reactions.clear();
        result = JsUndefined.INSTANCE;
        super.invalidateHeapCell();
    }

    private void installMethods() {
        defineProperty("then", method("then", 2, (ignored, args) ->
                runtime.then(this, argument(args, 0), argument(args, 1))));
        defineProperty("catch", method("catch", 1, (ignored, args) ->
                runtime.then(this, JsUndefined.INSTANCE, argument(args, 0))));
        defineProperty("finally", method("finally", 1, (ignored, args) ->
                runtime.finallyDo(this, argument(args, 0))));
    }

    private JsProperty method(String name, int arity, JsNativeFunction.Body body) {
        JsNativeFunction function = heap.nativeFunction(name, arity, List.of(this), body);
        // Writable, non-enumerable and configurable, so enumerableKeys leaves then, catch and
        // finally out.
        return new JsProperty(function, true, false, true);
    }

    private static JsValue argument(List<JsValue> arguments, int index) {
        // Missing arguments read as undefined, so calling then() with no handlers passes values
        // straight through.
        return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
    }
}
