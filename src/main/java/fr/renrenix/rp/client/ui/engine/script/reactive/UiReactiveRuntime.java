/*
 * Implements a single-thread reactive graph in which signals hold values, and computeds and
 * effects are observers that record every signal or computed they read while running. Setting a
 * signal invalidates its subscribers, which join a FIFO pending queue; flush drains that queue and
 * caps total and per-observer executions to stop runaway loops. Computeds are pulled lazily by get
 * and only notify their own subscribers when the new value differs. batch defers flushing until
 * the outermost batch returns. Every public operation except close requires the thread that built
 * the runtime and an open runtime; close requires only that thread.
 */
package fr.renrenix.rp.client.ui.engine.script.reactive;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** Owner-thread reactive runtime with bounded, cycle-safe dependency tracking. */
public final class UiReactiveRuntime implements AutoCloseable {
    public interface Readable<T> { T get(); }
    public interface Signal<T> extends Readable<T> {
        boolean set(T value);
        /**
         * Reads through get, so inside an observer this also records a dependency; returns the
         * computed value even when set reports no change.
         */
        default T update(UnaryOperator<T> update) {
            Objects.requireNonNull(update, "update");
            T next = update.apply(get());
            set(next);
            return next;
        }
    }
    public interface Computed<T> extends Readable<T>, AutoCloseable {
        boolean active();
        @Override void close();
    }
    public interface Effect extends AutoCloseable {
        boolean active();
        @Override void close();
    }

    /**
     * Defaults are a depth of 64, 1024 executions per flush and 128 per observer; the per-observer
     * cap can never exceed the per-flush cap.
     */
    public record Limits(int maxDependencyDepth, int maxExecutionsPerFlush, int maxExecutionsPerObserver) {
        public Limits {
            if (maxDependencyDepth < 1) throw new IllegalArgumentException("maxDependencyDepth must be positive");
            if (maxExecutionsPerFlush < 1) throw new IllegalArgumentException("maxExecutionsPerFlush must be positive");
            if (maxExecutionsPerObserver < 1 || maxExecutionsPerObserver > maxExecutionsPerFlush)
                throw new IllegalArgumentException("maxExecutionsPerObserver must be positive and <= maxExecutionsPerFlush");
        }
        public static Limits defaults() { return new Limits(64, 1024, 128); }
    }

    public record Diagnostic(String code, String message, int executions, int repeatedExecutions) {
        /**
         * A null code or message is replaced with a generic default instead of being rejected.
         */
        public Diagnostic { code = Objects.requireNonNullElse(code, "reactive-error"); message = Objects.requireNonNullElse(message, "Reactive runtime failure"); }
    }

    public record Snapshot(int signalCount, int computedCount, int effectCount, int pendingCount, int batchDepth, boolean flushing) {
        public Snapshot {
            if (signalCount < 0 || computedCount < 0 || effectCount < 0 || pendingCount < 0 || batchDepth < 0)
                throw new IllegalArgumentException("Invalid reactive snapshot counts");
        }
    }

    private interface Source {
        void subscribe(Observer observer);
        void unsubscribe(Observer observer);
    }

    /**
     * The queued flag mirrors whether the observer should run when met in the pending deque,
     * running guards against re-entry, and disposed is terminal.
     */
    private abstract class Observer {
        private final Set<Source> dependencies = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean queued;
        boolean running;
        boolean disposed;

        final void dependOn(Source source) {
            // The identity set makes repeated reads of one source in a run subscribe only once.
            if (dependencies.add(source)) source.subscribe(this);
        }
        final void clearDependencies() {
            for (Source source : List.copyOf(dependencies)) source.unsubscribe(this);
            dependencies.clear();
        }
        abstract void execute();
        void invalidate() { if (!disposed) enqueue(this); }
        /**
         * Clearing dependencies before each run means only sources read in this run stay
         * subscribed, so conditional reads drop stale edges. The depth counter counts nested
         * evaluations, for example a computed read inside another computed; with defaults the 65th
         * nesting throws.
         */
        final void executeTracked(Runnable body) {
            if (running) throw cycleFailure("Reactive computation recursively evaluated itself");
            if (++evaluationDepth > limits.maxDependencyDepth()) {
                // The counter is decremented before throwing so it stays balanced for later
                // evaluations.
                evaluationDepth--; throw cycleFailure("Reactive dependency depth exceeds " + limits.maxDependencyDepth());
            }
            // The previous active observer is restored afterwards, so reads after a nested
            // computed returns are again recorded on the outer observer.
            Observer parent = activeObserver; clearDependencies(); activeObserver = this; running = true;
            try { body.run(); } finally { running = false; activeObserver = parent; evaluationDepth--; }
        }
        final void dispose() {
            if (disposed) return;
            // The observer is not removed from the pending deque; flush skips it through the
            // disposed flag.
            disposed = true; queued = false; clearDependencies(); onDisposed(); observers.remove(this);
        }
        void onDisposed() { }
    }

    private final class SignalImpl<T> implements Signal<T>, Source {
        private final Set<Observer> subscribers = Collections.newSetFromMap(new IdentityHashMap<>());
        private final BiPredicate<? super T, ? super T> equality;
        private T value;
        private SignalImpl(T value, BiPredicate<? super T, ? super T> equality) { this.value = value; this.equality = equality; }
        @Override public T get() { requireOpenAndOwner(); recordDependency(this); return value; }
        @Override public boolean set(T next) {
            requireOpenAndOwner();
            // With the default Objects::equals, setting an equal value returns false and wakes no
            // one.
            if (equality.test(value, next)) return false;
            // Outside a batch and a flush, dependent effects run before set returns; during a
            // flush, the running loop picks the newly queued observers up instead.
            value = next; notifySubscribers(subscribers); flushIfReady(); return true;
        }
        @Override public void subscribe(Observer observer) { subscribers.add(observer); }
        @Override public void unsubscribe(Observer observer) { subscribers.remove(observer); }
    }

    private final class ComputedImpl<T> extends Observer implements Computed<T>, Source {
        private final Supplier<? extends T> calculation;
        private final BiPredicate<? super T, ? super T> equality;
        private final Set<Observer> subscribers = Collections.newSetFromMap(new IdentityHashMap<>());
        private T value;
        /**
         * initialized makes the first computation count as a change even if the comparator would
         * call it equal to the initial null.
         */
        private boolean initialized;
        private boolean stale = true;
        private ComputedImpl(Supplier<? extends T> calculation, BiPredicate<? super T, ? super T> equality) { this.calculation = calculation; this.equality = equality; }
        @Override public T get() {
            requireOpenAndOwner();
            if (running) throw cycleFailure("Computed value depends on itself");
            // A stale computed is recomputed on demand, and queued is cleared so its pending entry
            // is skipped by flush rather than run again.
            if (stale) { queued = false; recompute(); }
            recordDependency(this);
            return value;
        }
        /**
         * Called from flush; does nothing if an earlier get already refreshed the value.
         */
        @Override void execute() { if (stale) recompute(); }
        /**
         * Only marks stale and queues; subscribers are told later, when recompute finds a changed
         * value. A stale computed that lost its queue entry, such as after a failed flush cleared
         * the queue, is queued again.
         */
        @Override final void invalidate() { if (!disposed && (!stale || !queued)) { stale = true; enqueue(this); } }
        private void recompute() {
            if (disposed) throw new IllegalStateException("Computed value is closed");
            // The one-slot array lets the lambda hand its result out, since a lambda cannot assign
            // a local variable.
            Object[] computed = new Object[1];
            executeTracked(() -> computed[0] = calculation.get());
            @SuppressWarnings("unchecked") T next = (T) computed[0];
            boolean changed = !initialized || !equality.test(value, next);
            value = next; initialized = true; stale = false;
            // Equal results stop propagation here, so downstream effects do not rerun.
            if (changed) notifySubscribers(subscribers);
        }
        @Override public boolean active() { return !closed && !disposed; }
        @Override public void close() { requireOwner(); dispose(); }
        @Override public void subscribe(Observer observer) { subscribers.add(observer); }
        @Override public void unsubscribe(Observer observer) { subscribers.remove(observer); }
        @Override void onDisposed() { subscribers.clear(); }
    }

    private final class EffectImpl extends Observer implements Effect {
        private final Runnable callback;
        private EffectImpl(Runnable callback) { this.callback = callback; }
        @Override void execute() { executeTracked(callback); }
        @Override public boolean active() { return !closed && !disposed; }
        @Override public void close() { requireOwner(); dispose(); }
    }

    private final Thread owner = Thread.currentThread();
    private final Limits limits;
    private final Consumer<Diagnostic> diagnostics;
    private final ArrayDeque<Observer> pending = new ArrayDeque<>();
    private final Set<Observer> observers = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Signals are held weakly and used only for the count in snapshot; cleared references are
     * pruned when a signal is created or a snapshot is taken.
     */
    private final ArrayList<WeakReference<SignalImpl<?>>> signals = new ArrayList<>();
    private Observer activeObserver;
    private int evaluationDepth;
    private int batchDepth;
    private boolean flushing;
    private boolean closed;

    public UiReactiveRuntime() { this(Limits.defaults(), ignored -> { }); }
    public UiReactiveRuntime(Limits limits, Consumer<Diagnostic> diagnostics) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.diagnostics = Objects.requireNonNullElse(diagnostics, ignored -> { });
    }

    public <T> Signal<T> signal(T initialValue) { return signal(initialValue, Objects::equals); }
    public <T> Signal<T> signal(T initialValue, BiPredicate<? super T, ? super T> equality) {
        requireOpenAndOwner(); pruneSignals();
        SignalImpl<T> signal = new SignalImpl<>(initialValue, Objects.requireNonNull(equality, "equality"));
        signals.add(new WeakReference<>(signal)); return signal;
    }
    public <T> Computed<T> computed(Supplier<? extends T> calculation) { return computed(calculation, Objects::equals); }
    public <T> Computed<T> computed(Supplier<? extends T> calculation, BiPredicate<? super T, ? super T> equality) {
        requireOpenAndOwner();
        ComputedImpl<T> computed = new ComputedImpl<>(Objects.requireNonNull(calculation, "calculation"), Objects.requireNonNull(equality, "equality"));
        observers.add(computed);
        // A computed is evaluated eagerly on creation; if that fails it is disposed so it leaves
        // observers and drops any sources it subscribed to.
        try { computed.recompute(); return computed; }
        catch (RuntimeException | Error failure) { computed.dispose(); throw failure; }
    }
    public Effect effect(Runnable callback) {
        requireOpenAndOwner();
        EffectImpl effect = new EffectImpl(Objects.requireNonNull(callback, "callback"));
        // The effect runs immediately unless a batch or flush is in progress, in which case it
        // runs when that flush drains the queue.
        observers.add(effect); enqueue(effect);
        try { flushIfReady(); return effect; }
        catch (RuntimeException | Error failure) { effect.dispose(); throw failure; }
    }

    public void batch(Runnable callback) {
        Objects.requireNonNull(callback, "callback");
        batch(() -> { callback.run(); return null; });
    }
    /**
     * Nested batches only increment the depth; the outermost one flushes. If both the callback and
     * the flush fail, the flush failure is added as suppressed to the callback's exception.
     */
    public <T> T batch(Supplier<? extends T> callback) {
        requireOpenAndOwner(); Objects.requireNonNull(callback, "callback");
        batchDepth++;
        Throwable original = null;
        try { return callback.get(); }
        catch (RuntimeException | Error failure) { original = failure; throw failure; }
        finally {
            batchDepth--;
            if (batchDepth == 0) {
                try { flush(); }
                catch (RuntimeException | Error failure) {
                    if (original == null) throw failure; original.addSuppressed(failure);
                }
            }
        }
    }

    /**
     * Returns the number of observer executions, or 0 when deferred by a batch or an ongoing
     * flush.
     */
    public int flush() {
        requireOpenAndOwner();
        if (batchDepth > 0 || flushing) return 0;
        flushing = true;
        int executions = 0;
        IdentityHashMap<Observer, Integer> perObserver = new IdentityHashMap<>();
        try {
            while (!pending.isEmpty()) {
                Observer observer = pending.removeFirst();
                // Entries whose queued flag was cleared, for example by a get that already
                // recomputed, and disposed observers are discarded without counting.
                if (!observer.queued || observer.disposed) continue;
                observer.queued = false;
                executions++;
                // Example with defaults: an effect that reads a signal and sets it to a new value
                // re-queues itself on every run; its 129th run in one flush exceeds 128 and
                // throws.
                int repeated = perObserver.merge(observer, 1, Integer::sum);
                if (executions > limits.maxExecutionsPerFlush() || repeated > limits.maxExecutionsPerObserver())
                    throw loopFailure(observer, executions, repeated);
                observer.execute();
            }
            return executions;
        } catch (RuntimeException | Error failure) {
            // On any failure the remaining queue is dropped, and those observers are not retried
            // unless invalidated again.
            clearPending(); throw failure;
        } finally { flushing = false; }
    }

    public Snapshot snapshot() {
        requireOpenAndOwner(); pruneSignals();
        int effects = 0, computed = 0;
        for (Observer observer : observers) {
            if (observer.disposed) continue;
            if (observer instanceof EffectImpl) effects++;
            else if (observer instanceof ComputedImpl<?>) computed++;
        }
        int queued = 0;
        Set<Observer> counted = Collections.newSetFromMap(new IdentityHashMap<>());
        // An observer can sit in the deque twice after get cleared its flag and it was queued
        // again, so the identity set counts it once.
        for (Observer observer : pending) if (observer.queued && !observer.disposed && counted.add(observer)) queued++;
        return new Snapshot(signals.size(), computed, effects, queued, batchDepth, flushing);
    }

    @Override public void close() {
        requireOwner(); if (closed) return;
        closed = true; clearPending();
        List<Observer> copy = new ArrayList<>(observers);
        // Each observer is disposed, dropping its subscriptions and emptying computed subscriber
        // sets.
        for (int index = copy.size() - 1; index >= 0; index--) copy.get(index).dispose();
        observers.clear(); signals.clear();
        // Depth counters are reset because close may run from inside a batch or evaluation.
        activeObserver = null; evaluationDepth = 0; batchDepth = 0;
    }

    private void recordDependency(Source source) { if (activeObserver != null) activeObserver.dependOn(source); }
    private void notifySubscribers(Set<Observer> subscribers) { for (Observer observer : List.copyOf(subscribers)) observer.invalidate(); }
    /**
     * The queued flag keeps an observer from being added twice while it is still waiting.
     */
    private void enqueue(Observer observer) { if (!observer.disposed && !observer.queued) { observer.queued = true; pending.addLast(observer); } }
    private void flushIfReady() { if (batchDepth == 0 && !flushing) flush(); }
    private void clearPending() { for (Observer observer : pending) observer.queued = false; pending.clear(); }
    private void pruneSignals() { signals.removeIf(reference -> reference.get() == null); }
    /**
     * The diagnostic is reported to the consumer before the exception is returned for the caller
     * to throw.
     */
    private ReactiveLoopException loopFailure(Observer observer, int executions, int repeated) {
        String type = observer instanceof EffectImpl ? "effect" : "computed";
        Diagnostic diagnostic = new Diagnostic("reactive-loop", "Reactive " + type + " loop exceeded the configured flush limit", executions, repeated);
        diagnostics.accept(diagnostic); return new ReactiveLoopException(diagnostic);
    }
    private ReactiveCycleException cycleFailure(String message) {
        // Cycle failures carry no execution counts, so both are 0.
        Diagnostic diagnostic = new Diagnostic("reactive-cycle", message, 0, 0);
        diagnostics.accept(diagnostic); return new ReactiveCycleException(message);
    }
    private void requireOpenAndOwner() { requireOwner(); if (closed) throw new IllegalStateException("Reactive runtime is closed"); }
    private void requireOwner() { if (Thread.currentThread() != owner) throw new IllegalStateException("Reactive runtime is confined to its owner thread"); }

    public static final class ReactiveCycleException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        public ReactiveCycleException(String message) { super(message); }
    }
    public static final class ReactiveLoopException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        /**
         * Exposes the same diagnostic that was passed to the consumer.
         */
        private final Diagnostic diagnostic;
        private ReactiveLoopException(Diagnostic diagnostic) { super(diagnostic.message()); this.diagnostic = diagnostic; }
        public Diagnostic diagnostic() { return diagnostic; }
    }
}
