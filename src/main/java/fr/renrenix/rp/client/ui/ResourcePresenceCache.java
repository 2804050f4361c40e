/*
 * Remembers a caller-supplied existence check's boolean result per key, so the resolver runs once
 * per key until invalidate clears the map. All access holds the instance lock, including while the
 * resolver runs. A later call with a different resolver still gets the first stored answer.
 */
package fr.renrenix.rp.client.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** Thread-safe memoisation of expensive resource existence checks. */
public final class ResourcePresenceCache<K> {

    private final Map<K, Boolean> entries = new HashMap<>();

    public synchronized boolean available(K resource, Predicate<? super K> resolver) {
        if (resource == null) return false;
        Objects.requireNonNull(resolver, "resolver");
        Boolean cached = entries.get(resource);
        if (cached != null) return cached;
        boolean available = resolver.test(resource);
        entries.put(resource, available);
        return available;
    }

    public synchronized void invalidate() {
        entries.clear();
    }

    synchronized int cachedEntryCount() {
        return entries.size();
    }
}
