package fr.renrenix.rp.client.ui.engine.script.reload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A prepared replacement runtime and every resource whose lifetime is tied to it.
 *
 * <p>The primary runtime is started only through this wrapper. Auxiliary resources are closed before
 * the runtime, in reverse order, and each resource is closed exactly once even when it is supplied
 * more than once.</p>
 *
 * @param <R> the compatible runtime type
 */
public final class RuntimeCandidate<R extends AutoCloseable> implements AutoCloseable {

    private final R runtime;
    private final StartupAction<R> startup;
    private final List<AutoCloseable> auxiliaries;
    /**
     * Stays true after a failed start, so a second start() throws instead of running the startup
     * action again.
     */
    private boolean startupAttempted;
    /**
     * The monitor is reentrant, so only the startup action itself can reach close() while this is
     * set. close() then throws instead of closing the runtime under it.
     */
    private boolean starting;
    private boolean started;
    private boolean closed;

    private RuntimeCandidate(R runtime, StartupAction<R> startup, List<? extends AutoCloseable> auxiliaries) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.startup = Objects.requireNonNull(startup, "startup");
        List<AutoCloseable> owned = new ArrayList<>();
        if (auxiliaries != null) {
            for (AutoCloseable auxiliary : auxiliaries) {
                owned.add(Objects.requireNonNull(auxiliary, "auxiliary"));
            }
        }
        // Immutable snapshot, so the set of resources closed is fixed at construction.
        this.auxiliaries = List.copyOf(owned);
    }

    /**
     * Wraps a runtime that needs no explicit activation step.
     */
    public static <R extends AutoCloseable> RuntimeCandidate<R> ready(R runtime, AutoCloseable... auxiliaries) {
        return starting(runtime, ignored -> {
        }, auxiliaries);
    }

    /**
     * Wraps a runtime that is activated by the given startup action.
     */
    public static <R extends AutoCloseable> RuntimeCandidate<R> starting(
            R runtime,
            StartupAction<R> startup,
            AutoCloseable... auxiliaries) {
        // A null array means no auxiliaries. A null element fails here, because List.of rejects
        // nulls.
        List<AutoCloseable> owned = auxiliaries == null ? List.of() : List.of(auxiliaries);
        return new RuntimeCandidate<>(runtime, startup, owned);
    }

    public synchronized R runtime() {
        requireOpen();
        return runtime;
    }

    public synchronized boolean started() {
        return started;
    }

    public synchronized boolean closed() {
        return closed;
    }

    /**
     * Activates the candidate exactly once. Startup is never retried automatically.
     */
    public synchronized void start() throws Exception {
        requireOpen();
        if (started) {
            return;
        }
        if (startupAttempted) {
            throw new IllegalStateException("Runtime candidate startup already failed");
        }
        startupAttempted = true;
        starting = true;
        try {
            startup.start(runtime);
            // Set only when the startup action returns normally. A throwing start leaves the
            // candidate open but unstartable.
            started = true;
        } finally {
            starting = false;
        }
    }

    /**
     * Closes secondary owned resources before the primary runtime, aggregating recoverable failures.
     * Calling this method again is harmless.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        if (starting) {
            throw new IllegalStateException("Cannot close a runtime candidate during startup");
        }
        // Set before any resource is closed, so a later call returns silently even if this close
        // throws.
        closed = true;
        Throwable aggregate = null;
        // Deduplicates by reference, not equals(). The same resource passed twice is closed once.
        Set<AutoCloseable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int index = auxiliaries.size() - 1; index >= 0; index--) {
            AutoCloseable auxiliary = auxiliaries.get(index);
            // The runtime is skipped here even if it was also passed as an auxiliary, so it always
            // closes last.
            if (auxiliary != runtime && visited.add(auxiliary)) {
                aggregate = closeOne(auxiliary, aggregate);
            }
        }
        if (visited.add(runtime)) {
            aggregate = closeOne(runtime, aggregate);
        }
        if (aggregate != null) {
            // Fatal errors escape unwrapped. Only recoverable failures are wrapped in
            // RuntimeCleanupException.
            throwIfFatal(aggregate);
            throw new RuntimeCleanupException("Failed to close runtime candidate", aggregate);
        }
    }

    /**
     * Every resource is still closed after one fails. The first failure carries the later ones as
     * suppressed. For example, IOException then IllegalStateException gives the IOException with
     * one suppressed. A fatal error takes the lead, and the earlier aggregate is suppressed into
     * it.
     */
    private static Throwable closeOne(AutoCloseable closeable, Throwable aggregate) {
        try {
            closeable.close();
            return aggregate;
        } catch (Throwable failure) {
            if (isFatal(failure)) {
                if (aggregate != null) {
                    failure.addSuppressed(aggregate);
                }
                return failure;
            }
            if (aggregate == null) {
                return failure;
            }
            aggregate.addSuppressed(failure);
            return aggregate;
        }
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Runtime candidate is closed");
        }
    }

    private static boolean isFatal(Throwable failure) {
        return failure instanceof VirtualMachineError
                || failure instanceof ThreadDeath
                || failure instanceof LinkageError;
    }

    private static void throwIfFatal(Throwable failure) {
        if (failure instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        if (failure instanceof ThreadDeath fatal) {
            throw fatal;
        }
        if (failure instanceof LinkageError fatal) {
            throw fatal;
        }
    }

    @FunctionalInterface
    public interface StartupAction<R> {
        void start(R runtime) throws Exception;
    }
}
