/*
 * Keeps one active runtime and swaps it for a newly prepared one inside a single synchronized
 * reload. reload draws a generation number, asks the factory for a candidate, starts it, and only
 * then publishes it and closes the replaced candidate; a failure before publication leaves the old
 * runtime and its handles untouched. RuntimeHandle calls back into isGenerationCurrent and
 * requireGeneration, so handles of older generations stop working once a newer one is published or
 * the manager closes.
 */
package fr.renrenix.rp.client.ui.engine.script.reload;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Synchronized owner of at most one active runtime generation.
 *
 * <p>{@link #reload(CandidateFactory)} runs on the caller's thread(s), prepares one candidate while the
 * old runtime is still active, then publishes the candidate and invalidates old handles under the same
 * monitor. Preparation and startup therefore remain serialized with lifecycle operations.</p>
 *
 * @param <R> compatible runtime type
 */
public final class TransactionalRuntimeManager<R extends AutoCloseable> implements AutoCloseable {

    private ActiveRuntime<R> active;
    /**
     * Starts at 0, so the first attempt is generation 1; rejected attempts also consume numbers.
     */
    private long lastIssuedGeneration;
    private boolean reloading;
    private boolean closed;

    public synchronized RuntimeReloadResult<R> reload(CandidateFactory<R> factory) {
        requireOpen();
        Objects.requireNonNull(factory, "factory");
        // The monitor is reentrant, so this flag is what stops a factory or startup action on the
        // same thread from calling reload again.
        if (reloading) {
            throw new IllegalStateException("A runtime reload is already in progress");
        }

        long generation = issueGeneration();
        reloading = true;
        RuntimeCandidate<R> candidate = null;
        try {
            try {
                candidate = Objects.requireNonNull(
                        factory.prepare(generation),
                        "candidate factory returned null");
            } catch (RuntimePreparationException failure) {
                restoreInterrupt(failure);
                return rejected(generation, failure.phase(), failure);
            } catch (Throwable failure) {
                throwIfFatal(failure);
                restoreInterrupt(failure);
                return rejected(generation, ReloadPhase.PREPARE, failure);
            }

            final R preparedRuntime;
            try {
                // Startup runs while the old runtime is still active; runtime() is read afterwards
                // and succeeds because the candidate is still open.
                candidate.start();
                preparedRuntime = candidate.runtime();
            } catch (Throwable failure) {
                // The failed candidate is closed before rejecting, with its cleanup failure
                // attached as suppressed to the startup failure; the old generation stays active.
                Throwable cleanupFailure = closeCandidate(candidate);
                if (cleanupFailure != null) {
                    failure.addSuppressed(cleanupFailure);
                }
                throwIfFatal(failure);
                restoreInterrupt(failure);
                return RuntimeReloadResult.rejected(
                        generation,
                        activeHandleOrNull(),
                        ReloadPhase.STARTUP,
                        failure);
            }

            // Publication happens before the retired candidate is closed, so a close failure
            // cannot undo the switch and is only reported on the result.
            ActiveRuntime<R> retired = active;
            RuntimeHandle<R> handle = new RuntimeHandle<>(this, generation, preparedRuntime);
            active = new ActiveRuntime<>(generation, candidate, handle);
            Throwable cleanupFailure = retired == null ? null : closeCandidate(retired.candidate());
            return RuntimeReloadResult.activated(generation, handle, cleanupFailure);
        } finally {
            // Cleared on every exit path, including rejections and propagated fatal errors, so
            // later reloads and close are not blocked.
            reloading = false;
        }
    }

    public synchronized boolean hasActiveRuntime() {
        return active != null;
    }

    public synchronized OptionalLong activeGeneration() {
        return active == null ? OptionalLong.empty() : OptionalLong.of(active.generation());
    }

    public synchronized Optional<RuntimeHandle<R>> currentHandle() {
        return Optional.ofNullable(activeHandleOrNull());
    }

    /**
     * The bound handle shares the active generation number, so the same reload or close that
     * invalidates the runtime handle invalidates it.
     */
    public synchronized <T> RuntimeHandle<T> bind(T value) {
        requireOpen();
        if (active == null) {
            throw new IllegalStateException("No runtime generation is active");
        }
        return new RuntimeHandle<>(this, active.generation(), value);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        if (reloading) {
            throw new IllegalStateException("Cannot close the runtime manager during reload");
        }
        // State is updated before the close call, so a RuntimeCleanupException thrown from it
        // still leaves the manager closed and every handle invalid.
        closed = true;
        ActiveRuntime<R> retired = active;
        active = null;
        if (retired != null) {
            retired.candidate().close();
        }
    }

    synchronized boolean isGenerationCurrent(long generation) {
        return !closed && active != null && active.generation() == generation;
    }

    synchronized void requireGeneration(long generation) {
        if (!isGenerationCurrent(generation)) {
            throw new IllegalStateException("Runtime handle generation " + generation + " is stale");
        }
    }

    private RuntimeReloadResult<R> rejected(long generation, ReloadPhase phase, Throwable failure) {
        return RuntimeReloadResult.rejected(generation, activeHandleOrNull(), phase, failure);
    }

    private RuntimeHandle<R> activeHandleOrNull() {
        return active == null ? null : active.handle();
    }

    private long issueGeneration() {
        if (lastIssuedGeneration == Long.MAX_VALUE) {
            throw new IllegalStateException("Runtime generation space exhausted");
        }
        return ++lastIssuedGeneration;
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Runtime manager is closed");
        }
    }

    /**
     * Only RuntimeCleanupException becomes a return value; fatal errors rethrown by
     * RuntimeCandidate.close still propagate.
     */
    private static Throwable closeCandidate(RuntimeCandidate<?> candidate) {
        try {
            candidate.close();
            return null;
        } catch (RuntimeCleanupException failure) {
            return failure;
        }
    }

    private static void restoreInterrupt(Throwable failure) {
        // Interrupt status is set again when the failure or its direct cause is an
        // InterruptedException, since catching it here would otherwise lose the flag.
        if (failure instanceof InterruptedException
                || failure.getCause() instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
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
    public interface CandidateFactory<R extends AutoCloseable> {
        RuntimeCandidate<R> prepare(long generation) throws Exception;
    }

    private record ActiveRuntime<R extends AutoCloseable>(
            long generation,
            RuntimeCandidate<R> candidate,
            RuntimeHandle<R> handle) {

        private ActiveRuntime {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(handle, "handle");
        }
    }
}
