package fr.renrenix.rp.client.ui.engine.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Bounded least-recently-used cache for prepared text; the eldest entry goes once full. */
final class TextLayoutCache<K, V> {
    private final LinkedHashMap<K, V> entries;

    TextLayoutCache(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    /** Returns the cached value, computing and storing it on a miss. */
    V getOrCompute(K key, Function<? super K, ? extends V> compute) {
        V cached = entries.get(key);
        if (cached != null) return cached;
        V value = Objects.requireNonNull(compute.apply(key), "compute");
        entries.put(key, value);
        return value;
    }

    void clear() {
        entries.clear();
    }
}
