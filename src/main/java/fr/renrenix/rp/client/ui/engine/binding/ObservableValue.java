/*
 * Holds one mutable value and notifies listeners when set or update changes it, with changes
 * judged by Objects.equals. Each subscription gets its own increasing id, so the same Consumer can
 * be registered several times and removed separately. Notification runs over a snapshot, lets
 * every listener run even if some throw, and then rethrows.
 */
package fr.renrenix.rp.client.ui.engine.binding;

import fr.renrenix.rp.client.ui.engine.UiSubscription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/** Informs registered listeners only when its value actually changes. */
public final class ObservableValue<T> {
    /**
     * Listeners are notified in subscription order.
     */
    private final Map<Long, Consumer<? super T>> listeners = new LinkedHashMap<>();
    /**
     * The id is incremented before use, so the first id is 1.
     */
    private long nextListenerId;
    private T value;

    public ObservableValue(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    /** @return true when the value changed */
    public boolean set(T newValue) {
        // Equal values, including two nulls, notify no one.
        if (Objects.equals(value, newValue)) {
            return false;
        }
        // The value is assigned before notifying, so listeners that call get() see it, and it
        // stays changed even if a listener throws.
        value = newValue;
        notifyListeners(newValue);
        return true;
    }

    /** @return true when the updater produced a different value */
    public boolean update(UnaryOperator<T> updater) {
        return set(Objects.requireNonNull(updater, "updater").apply(value));
    }

    public UiSubscription subscribe(Consumer<? super T> listener) {
        return subscribe(listener, false);
    }

    /** If requested, the listener receives the current value immediately. */
    public UiSubscription subscribe(Consumer<? super T> listener, boolean emitCurrent) {
        Consumer<? super T> safeListener = Objects.requireNonNull(listener, "listener");
        long listenerId = ++nextListenerId;
        listeners.put(listenerId, safeListener);
        if (emitCurrent) {
            try {
                safeListener.accept(value);
            } catch (RuntimeException | Error exception) {
                // A failing initial emission undoes the registration, so no listener remains
                // before the exception propagates.
                listeners.remove(listenerId);
                throw exception;
            }
        }
        return UiSubscription.once(() -> listeners.remove(listenerId));
    }

    public int subscriberCount() {
        return listeners.size();
    }

    private void notifyListeners(T newValue) {
        // Listeners added during the loop are not called this round, and listeners removed during
        // the loop are still called.
        List<Consumer<? super T>> snapshot = new ArrayList<>(listeners.values());
        RuntimeException firstFailure = null;
        Error firstError = null;
        for (Consumer<? super T> listener : snapshot) {
            try {
                listener.accept(newValue);
            } catch (RuntimeException exception) {
                if (firstFailure == null) {
                    firstFailure = exception;
                } else {
                    firstFailure.addSuppressed(exception);
                }
            } catch (Error error) {
                if (firstError == null) {
                    firstError = error;
                } else {
                    firstError.addSuppressed(error);
                }
            }
        }
        // Errors take priority. The first Error is thrown with later Errors and the first
        // RuntimeException attached as suppressed; otherwise the first RuntimeException is thrown.
        if (firstError != null) {
            if (firstFailure != null) {
                firstError.addSuppressed(firstFailure);
            }
            throw firstError;
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }
}
