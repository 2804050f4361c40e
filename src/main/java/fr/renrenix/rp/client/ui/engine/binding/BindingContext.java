/*
 * Keeps a registry of observable values keyed by path strings, which are trimmed before every
 * insert or lookup. Each path can be registered once, either through define or through register.
 * The lenient calls (find, contains, set) treat null, blank or unknown paths as absent, while
 * require and value throw for them.
 */
package fr.renrenix.rp.client.ui.engine.binding;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Namespace of observable values available to a UI screen. */
public final class BindingContext {
    private final Object owner;
    /**
     * Keys are trimmed paths, and insertion order is kept, so values() lists bindings in the order
     * they were registered.
     */
    private final Map<String, ObservableValue<?>> values = new LinkedHashMap<>();

    public BindingContext() {
        this(null);
    }

    public BindingContext(Object owner) {
        this.owner = owner;
    }

    /** Optional owner object; may be null. */
    public Object owner() {
        return owner;
    }

    public <T> ObservableValue<T> define(String path, T initialValue) {
        ObservableValue<T> observable = new ObservableValue<>(initialValue);
        register(path, observable);
        return observable;
    }

    public <T> BindingContext register(String path, ObservableValue<T> observable) {
        String cleanPath = requirePath(path);
        // A null observable throws before anything is inserted. putIfAbsent keeps the first entry,
        // so registering " hp " after "hp" leaves the original in place and throws.
        ObservableValue<?> previous = values.putIfAbsent(cleanPath, Objects.requireNonNull(observable, "observable"));
        if (previous != null) {
            throw new IllegalArgumentException("A binding is already registered for " + cleanPath);
        }
        return this;
    }

    public Optional<ObservableValue<?>> find(String path) {
        String cleanPath = normalizePath(path);
        // A blank path gives an empty result instead of the exception that require throws.
        return cleanPath.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(cleanPath));
    }

    public ObservableValue<?> require(String path) {
        String cleanPath = requirePath(path);
        ObservableValue<?> observable = values.get(cleanPath);
        if (observable == null) {
            throw new IllegalArgumentException("Unknown UI binding: " + cleanPath);
        }
        return observable;
    }

    public boolean contains(String path) {
        return find(path).isPresent();
    }

    public Object value(String path) {
        return require(path).get();
    }

    /** Sets an existing observable. Unknown paths are safely ignored. */
    public boolean set(String path, Object value) {
        Optional<ObservableValue<?>> observable = find(path);
        // Returns false for an unknown path and also when the observable already holds an equal
        // value; the value's type is not checked here.
        return observable.isPresent() && setUnchecked(observable.get(), value);
    }

    public Map<String, ObservableValue<?>> values() {
        return Collections.unmodifiableMap(values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean setUnchecked(ObservableValue<?> observable, Object value) {
        return ((ObservableValue) observable).set(value);
    }

    private static String requirePath(String path) {
        String cleanPath = normalizePath(path);
        if (cleanPath.isEmpty()) {
            throw new IllegalArgumentException("A binding path cannot be blank");
        }
        return cleanPath;
    }

    private static String normalizePath(String path) {
        // Null becomes the empty string, so null and blank paths behave the same.
        return Objects.requireNonNullElse(path, "").trim();
    }
}
