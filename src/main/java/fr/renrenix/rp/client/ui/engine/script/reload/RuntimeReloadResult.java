/*
 * Immutable outcome of one reload attempt, built only through the activated and rejected
 * factories. The constructor enforces exactly one shape: an activated result carries a handle and
 * no failure, while a rejected one carries a phase and a failure and keeps whatever handle was
 * already active, possibly none. A close failure of the replaced runtime can appear only on an
 * activated result.
 */
package fr.renrenix.rp.client.ui.engine.script.reload;

import java.util.Objects;
import java.util.Optional;

/**
 * Result emitted by a generation transaction.
 *
 * <p>A rejected attempt still identifies the generation for diagnostics and returns the unchanged
 * active handle (or nothing when no generation is active).</p>
 *
 * @param <R> runtime type bound to generated handles
 */
public final class RuntimeReloadResult<R extends AutoCloseable> {

    private final boolean activated;
    private final long attemptedGeneration;
    private final RuntimeHandle<R> activeHandle;
    private final ReloadPhase failurePhase;
    private final Throwable failure;
    private final Throwable retiredRuntimeCloseFailure;

    private RuntimeReloadResult(
            boolean activated,
            long attemptedGeneration,
            RuntimeHandle<R> activeHandle,
            ReloadPhase failurePhase,
            Throwable failure,
            Throwable retiredRuntimeCloseFailure) {
        this.activated = activated;
        this.attemptedGeneration = attemptedGeneration;
        this.activeHandle = activeHandle;
        this.failurePhase = failurePhase;
        this.failure = failure;
        this.retiredRuntimeCloseFailure = retiredRuntimeCloseFailure;
        // Activation needs a handle, since the new generation is what callers continue with; a
        // failure phase or failure beside it raises IllegalArgumentException.
        if (activated) {
            Objects.requireNonNull(activeHandle, "activeHandle");
            if (failurePhase != null || failure != null) {
                throw new IllegalArgumentException("An activated reload cannot have a failure");
            }
        } else {
            Objects.requireNonNull(failurePhase, "failurePhase");
            Objects.requireNonNull(failure, "failure");
            // A rejected attempt never replaced anything, so it has no retired runtime whose close
            // could fail.
            if (retiredRuntimeCloseFailure != null) {
                throw new IllegalArgumentException("A rejected reload cannot retire the active runtime");
            }
        }
    }

    /**
     * cleanupFailure is null when no runtime was retired or the retired one closed without error.
     */
    static <R extends AutoCloseable> RuntimeReloadResult<R> activated(
            long generation,
            RuntimeHandle<R> handle,
            Throwable cleanupFailure) {
        return new RuntimeReloadResult<>(true, generation, handle, null, null, cleanupFailure);
    }

    /**
     * retainedHandle is null when no generation was active at rejection, which activeHandle()
     * turns into an empty Optional.
     */
    static <R extends AutoCloseable> RuntimeReloadResult<R> rejected(
            long generation,
            RuntimeHandle<R> retainedHandle,
            ReloadPhase phase,
            Throwable failure) {
        return new RuntimeReloadResult<>(false, generation, retainedHandle, phase, failure, null);
    }

    public boolean activated() {
        return activated;
    }

    public long attemptedGeneration() {
        return attemptedGeneration;
    }

    public Optional<RuntimeHandle<R>> activeHandle() {
        return Optional.ofNullable(activeHandle);
    }

    public Optional<ReloadPhase> failurePhase() {
        return Optional.ofNullable(failurePhase);
    }

    public Optional<Throwable> failure() {
        return Optional.ofNullable(failure);
    }

    /**
     * Cleanup failure of an inactive runtime after a successful commit. The new runtime remains
     * active and valid.
     */
    public Optional<Throwable> retiredRuntimeCloseFailure() {
        return Optional.ofNullable(retiredRuntimeCloseFailure);
    }
}
