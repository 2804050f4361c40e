/*
 * Models a detachable registration that can also be closed by try-with-resources. once guarantees
 * that a detach action runs at most once, and composite bundles several subscriptions into one.
 */
package fr.renrenix.rp.client.ui.engine;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

@FunctionalInterface
public interface UiSubscription extends AutoCloseable {
    void unsubscribe();

    @Override
    default void close() {
        unsubscribe();
    }

    static UiSubscription noop() {
        return () -> {
        };
    }

    static UiSubscription once(Runnable detach) {
        Runnable safeDetach = Objects.requireNonNull(detach, "detach");
        AtomicBoolean detached = new AtomicBoolean();
        return () -> {
            // The flag is set before detach runs, so a detach that throws is not retried.
            if (detached.compareAndSet(false, true)) {
                safeDetach.run();
            }
        };
    }

    static UiSubscription composite(Collection<? extends UiSubscription> subscriptions) {
        // Nulls are dropped and a snapshot is taken, so later changes to the source collection
        // don't affect the composite.
        List<UiSubscription> copy = subscriptions == null
                ? List.of()
                : subscriptions.stream().filter(Objects::nonNull)
                .map(value -> (UiSubscription) value).toList();
        if (copy.isEmpty()) {
            return noop();
        }
        return once(() -> {
            RuntimeException failure = null;
            // Subscriptions are released in reverse order and each one is attempted. The first
            // RuntimeException is rethrown, with later ones attached as suppressed.
            for (int index = copy.size() - 1; index >= 0; index--) {
                try {
                    copy.get(index).unsubscribe();
                } catch (RuntimeException exception) {
                    if (failure == null) {
                        failure = exception;
                    } else {
                        failure.addSuppressed(exception);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        });
    }
}
