/*
 * Implements promise creation, chaining and settlement for one heap, running reactions as
 * microtasks on the UI event loop and calling script code only through the supplied Invoker.
 * Promises come from pending(), which counts them; resolve unwraps promises of this runtime and
 * thenables before fulfilling, and settle changes the state, decrements the count and queues one
 * microtask per waiting reaction. Each queued callback carries the values it needs as roots, which
 * it reports when traced. The Promise constructor and its statics resolve, reject, all, allSettled
 * and race are all built from these same calls.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.script.eventloop.ScriptCallback;
import fr.renrenix.rp.client.ui.engine.script.eventloop.UiEventLoop;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

/** Promise scheduler driven by the UI microtask queue. */
public final class JsPromiseRuntime {
    /** Callback used to invoke JavaScript from promise reactions. */
    @FunctionalInterface
    public interface Invoker {
        /**
         * Reports a script throw as a completion with fulfilled false instead of propagating it,
         * which is how every caller here turns throws into rejections.
         */
        Invocation invoke(JsValue callee, JsValue receiver, List<JsValue> arguments);
    }

    /** Completion of one JavaScript call. */
    public record Invocation(boolean fulfilled, JsValue value) {
        public Invocation { value = Objects.requireNonNullElse(value, JsUndefined.INSTANCE); }
        public static Invocation fulfilled(JsValue value) { return new Invocation(true, value); }
        public static Invocation rejected(JsValue value) { return new Invocation(false, value); }
    }

    private final class PromiseConstructor extends JsFunction {
        private PromiseConstructor() { super(JsPromiseRuntime.this.heap, "Promise", 1); }
        @Override public JsValue call(JsValue receiver, List<JsValue> arguments) {
            // Calling Promise without new is a TypeError; construct runs the executor instead.
            throw JsRuntimeFault.typeError("Promise constructor requires 'new'");
        }
        @Override public JsValue construct(List<JsValue> arguments) {
            return JsPromiseRuntime.this.fromExecutor(JsPromiseRuntime.argument(arguments, 0));
        }
    }

    private enum Aggregate { ALL, ALL_SETTLED, RACE }
    private final JsHeap heap;
    private final UiEventLoop eventLoop;
    private final Invoker invoker;
    private final JsFunction constructor;
    /**
     * Incremented by pending() and decremented on settlement or when a pending promise is
     * collected; the getter clamps the value at zero.
     */
    private int pendingPromises;

    public JsPromiseRuntime(JsHeap heap, UiEventLoop eventLoop, Invoker invoker) {
        this.heap = Objects.requireNonNull(heap, "heap");
        this.eventLoop = Objects.requireNonNull(eventLoop, "eventLoop");
        this.invoker = Objects.requireNonNull(invoker, "invoker");
        constructor = new PromiseConstructor();
        installStatics();
    }

    public JsFunction constructor() { return constructor; }
    public int pendingPromiseCount() { return Math.max(0, pendingPromises); }

    public JsPromise pending() {
        // The counter is only right if every promise is created through this method.
        pendingPromises++;
        return new JsPromise(heap, this);
    }

    public JsPromise resolved(JsValue value) {
        // A promise of this runtime is returned as is; any other value, including a foreign
        // promise or a thenable, gets a new promise resolved with it.
        if (value instanceof JsPromise promise && promise.runtime() == this) return promise;
        JsPromise promise = pending();
        resolve(promise, value);
        return promise;
    }

    public JsPromise rejected(JsValue reason) {
        JsPromise promise = pending();
        reject(promise, reason);
        return promise;
    }

    public JsPromise then(JsPromise source, JsValue onFulfilled, JsValue onRejected) {
        requireOwned(source);
        JsPromise child = pending();
        // If source is already settled, the reaction is queued at once; otherwise it waits in
        // source until settlement.
        source.addReaction(new JsPromise.Reaction(onFulfilled, onRejected, child));
        return child;
    }

    public JsPromise finallyDo(JsPromise source, JsValue onFinally) {
        requireOwned(source);
        // A non-function onFinally turns finally into a plain pass-through chain.
        if (!(onFinally instanceof JsFunction)) return then(source, JsUndefined.INSTANCE, JsUndefined.INSTANCE);
        JsFunction fulfilled = heap.nativeFunction("finallyFulfilled", 1, List.of(onFinally), (ignored, args) -> {
            JsValue original = argument(args, 0);
            Invocation outcome = invoker.invoke(onFinally, JsUndefined.INSTANCE, List.of());
            if (!outcome.fulfilled()) return rejected(outcome.value());
            // Example: source fulfills with 5 and onFinally returns a promise fulfilling with 9;
            // the chain waits for it, then finallyValue returns 5, so the result fulfills with 5,
            // not 9.
            return then(resolved(outcome.value()), heap.nativeFunction("finallyValue", 0, List.of(original),
                    (none, ignoredArgs) -> original), JsUndefined.INSTANCE);
        });
        JsFunction rejected = heap.nativeFunction("finallyRejected", 1, List.of(onFinally), (ignored, args) -> {
            JsValue original = argument(args, 0);
            Invocation outcome = invoker.invoke(onFinally, JsUndefined.INSTANCE, List.of());
            if (!outcome.fulfilled()) return rejected(outcome.value());
            // Returning a rejected promise makes the then child adopt the rejection, so the
            // original reason propagates after onFinally completes.
            JsFunction rethrow = heap.nativeFunction("finallyReason", 0, List.of(original), (none, ignoredArgs) -> rejected(original));
            return then(resolved(outcome.value()), rethrow, JsUndefined.INSTANCE);
        });
        return then(source, fulfilled, rejected);
    }

    public void resolve(JsPromise promise, JsValue value) {
        requireOwned(promise);
        // A settled promise ignores further resolution, so the first resolve or reject wins.
        if (!promise.pending()) return;
        JsValue safe = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
        if (safe == promise) {
            reject(promise, error("TypeError", "Cannot resolve a Promise with itself"));
            return;
        }
        // Adoption forwards the adopted promise's outcome through two adapters; the reaction's
        // child is an already-fulfilled sink, so the adapters' undefined return values settle
        // nothing.
        if (safe instanceof JsPromise adopted && adopted.runtime() == this) {
            adopted.addReaction(new JsPromise.Reaction(heap.nativeFunction("adoptFulfilled", 1, List.of(promise),
                    (ignored, args) -> { resolve(promise, argument(args, 0)); return JsUndefined.INSTANCE; }),
                    heap.nativeFunction("adoptRejected", 1, List.of(promise),
                            (ignored, args) -> { reject(promise, argument(args, 0)); return JsUndefined.INSTANCE; }),
                    pendingSink()));
            return;
        }
        if (safe instanceof JsObject thenable) {
            JsValue then;
            try { then = thenable.get("then"); }
            catch (JsRuntimeFault fault) { reject(promise, error(fault.kind().displayName(), fault.getMessage())); return; }
            // A callable then is called later in a microtask; an object without one fulfills
            // directly as a plain value.
            if (then instanceof JsFunction) {
                enqueueThenable(promise, thenable, then);
                return;
            }
        }
        fulfill(promise, safe);
    }

    public void reject(JsPromise promise, JsValue reason) {
        settle(promise, JsPromise.State.REJECTED, Objects.requireNonNullElse(reason, JsUndefined.INSTANCE));
    }

    void enqueueReaction(JsPromise source, JsPromise.Reaction reaction) {
        // Rooting the source, both handlers and the child keeps every value the reaction needs
        // reachable until the microtask runs.
        eventLoop.queueMicrotask(new RootedCallback(List.of(source, reaction.onFulfilled(), reaction.onRejected(), reaction.child()),
                ignored -> runReaction(source, reaction)));
    }

    void promiseCollected(JsPromise promise) {
        // Ignores promises of other runtimes and never decrements below zero.
        if (promise.runtime() == this && pendingPromises > 0) pendingPromises--;
    }

    private void fulfill(JsPromise promise, JsValue value) { settle(promise, JsPromise.State.FULFILLED, value); }

    private void settle(JsPromise promise, JsPromise.State state, JsValue value) {
        requireOwned(promise);
        // This guard makes the decrement below happen at most once per promise.
        if (!promise.pending()) return;
        List<JsPromise.Reaction> reactions = promise.settle(state, value);
        pendingPromises--;
        for (JsPromise.Reaction reaction : reactions) enqueueReaction(promise, reaction);
    }

    private void runReaction(JsPromise source, JsPromise.Reaction reaction) {
        // Picks the handler by state; a non-function handler passes the value or reason to the
        // child unchanged.
        JsValue handler = source.state() == JsPromise.State.FULFILLED ? reaction.onFulfilled() : reaction.onRejected();
        if (!(handler instanceof JsFunction)) {
            if (source.state() == JsPromise.State.FULFILLED) resolve(reaction.child(), source.result());
            else reject(reaction.child(), source.result());
            return;
        }
        // The handler gets an undefined receiver and the settled value; a return resolves the
        // child, so a returned promise is adopted, and a throw rejects it.
        Invocation outcome = invoker.invoke(handler, JsUndefined.INSTANCE, List.of(source.result()));
        if (outcome.fulfilled()) resolve(reaction.child(), outcome.value());
        else reject(reaction.child(), outcome.value());
    }

    private void enqueueThenable(JsPromise promise, JsObject receiver, JsValue then) {
        eventLoop.queueMicrotask(new RootedCallback(List.of(promise, receiver, then), ignored -> {
            // One flag shared by both functions makes them one-shot together, and also stops a
            // later throw from overriding an earlier resolve.
            AtomicBoolean called = new AtomicBoolean();
            JsFunction resolve = heap.nativeFunction("resolve", 1, List.of(promise), (none, args) -> {
                if (called.compareAndSet(false, true)) resolve(promise, argument(args, 0));
                return JsUndefined.INSTANCE;
            });
            JsFunction reject = heap.nativeFunction("reject", 1, List.of(promise), (none, args) -> {
                if (called.compareAndSet(false, true)) reject(promise, argument(args, 0));
                return JsUndefined.INSTANCE;
            });
            Invocation outcome = invoker.invoke(then, receiver, List.of(resolve, reject));
            if (!outcome.fulfilled() && called.compareAndSet(false, true)) reject(promise, outcome.value());
        }));
    }

    private JsPromise fromExecutor(JsValue executor) {
        // A non-function executor throws synchronously instead of returning a rejected promise.
        if (!(executor instanceof JsFunction)) throw JsRuntimeFault.typeError("Promise resolver is not a function");
        JsPromise promise = pending();
        AtomicBoolean called = new AtomicBoolean();
        JsFunction resolve = heap.nativeFunction("resolve", 1, List.of(promise), (none, args) -> {
            if (called.compareAndSet(false, true)) resolve(promise, argument(args, 0));
            return JsUndefined.INSTANCE;
        });
        JsFunction reject = heap.nativeFunction("reject", 1, List.of(promise), (none, args) -> {
            if (called.compareAndSet(false, true)) reject(promise, argument(args, 0));
            return JsUndefined.INSTANCE;
        });
        // The executor runs synchronously during construction; only a throw before either function
        // was called rejects the promise.
        Invocation outcome = invoker.invoke(executor, JsUndefined.INSTANCE, List.of(resolve, reject));
        if (!outcome.fulfilled() && called.compareAndSet(false, true)) reject(promise, outcome.value());
        return promise;
    }

    private void installStatics() {
        constructor.defineProperty("resolve", staticMethod("resolve", 1, args -> resolved(argument(args, 0))));
        constructor.defineProperty("reject", staticMethod("reject", 1, args -> rejected(argument(args, 0))));
        constructor.defineProperty("all", staticMethod("all", 1, args -> aggregate(argument(args, 0), Aggregate.ALL)));
        constructor.defineProperty("allSettled", staticMethod("allSettled", 1, args -> aggregate(argument(args, 0), Aggregate.ALL_SETTLED)));
        constructor.defineProperty("race", staticMethod("race", 1, args -> aggregate(argument(args, 0), Aggregate.RACE)));
    }

    private JsProperty staticMethod(String name, int arity, Function<List<JsValue>, JsValue> body) {
        // Static methods ignore their receiver and see only the argument list.
        return new JsProperty(heap.nativeFunction(name, arity, (ignored, args) -> body.apply(args)), true, false, true);
    }

    private JsPromise aggregate(JsValue iterable, Aggregate mode) {
        // Only a JsArray is accepted; other input yields a rejected promise, not a synchronous
        // throw.
        if (!(iterable instanceof JsArray input)) return rejected(error("TypeError", "Promise combinator requires an array"));
        JsPromise result = pending();
        int length = input.length();
        if (length == 0) {
            // Empty input: all and allSettled fulfill at once with an empty array, while race
            // stays pending.
            if (mode != Aggregate.RACE) fulfill(result, heap.array());
            return result;
        }
        JsArray values = heap.array();
        // Pre-sized so each result lands at its input index whatever the completion order.
        values.setLength(length);
        // One-element array so the lambdas can share and decrement the counter.
        int[] remaining = { length };
        for (int index = 0; index < length; index++) {
            int position = index;
            JsPromise item = resolved(input.getIndex(index));
            JsFunction fulfilled = heap.nativeFunction("aggregateFulfilled", 1, List.of(result, values), (ignored, args) -> {
                JsValue value = argument(args, 0);
                if (mode == Aggregate.RACE) resolve(result, value);
                else {
                    // Example: all over [p0, p1] where p1 fulfills first sets values[1] and takes
                    // remaining from 2 to 1; when p0 fulfills, values[0] is set, remaining reaches
                    // 0 and result fulfills with both in input order.
                    values.setIndex(position, mode == Aggregate.ALL_SETTLED ? settlementRecord(true, value) : value);
                    if (--remaining[0] == 0) fulfill(result, values);
                }
                return JsUndefined.INSTANCE;
            });
            JsFunction rejected = heap.nativeFunction("aggregateRejected", 1, List.of(result, values), (ignored, args) -> {
                JsValue reason = argument(args, 0);
                if (mode == Aggregate.ALL_SETTLED) {
                    values.setIndex(position, settlementRecord(false, reason));
                    if (--remaining[0] == 0) fulfill(result, values);
                } else reject(result, reason);
                return JsUndefined.INSTANCE;
            });
            then(item, fulfilled, rejected);
        }
        return result;
    }

    private JsObject settlementRecord(boolean fulfilled, JsValue value) {
        JsObject record = heap.object();
        record.set("status", heap.string(fulfilled ? "fulfilled" : "rejected"));
        record.set(fulfilled ? "value" : "reason", value);
        return record;
    }

    private JsPromise pendingSink() {
        // Counted as pending and fulfilled immediately, so the counter ends unchanged.
        JsPromise sink = pending();
        fulfill(sink, JsUndefined.INSTANCE);
        return sink;
    }

    private JsObject error(String name, String message) {
        JsObject error = heap.object();
        error.set("name", heap.string(name));
        // A null message becomes an empty string.
        error.set("message", heap.string(Objects.requireNonNullElse(message, "")));
        return error;
    }

    private void requireOwned(JsPromise promise) {
        if (Objects.requireNonNull(promise, "promise").runtime() != this) {
            throw JsRuntimeFault.typeError("Promise belongs to another UI runtime");
        }
    }

    private static JsValue argument(List<JsValue> arguments, int index) {
        return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
    }

    private static final class RootedCallback implements ScriptCallback {
        private final List<JsValue> roots;
        private final Consumer<Double> body;
        private RootedCallback(List<JsValue> roots, Consumer<Double> body) {
            // Roots are copied once here, and traceHeap reports exactly these values.
            this.roots = List.copyOf(roots);
            this.body = Objects.requireNonNull(body, "body");
        }
        @Override public void invoke(double timestampMillis) { body.accept(timestampMillis); }
        @Override public void traceHeap(Consumer<JsValue> visitor) { roots.forEach(visitor); }
    }
}
