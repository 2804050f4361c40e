package fr.renrenix.rp.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Bounded runtime throttle: remembers when each key was last allowed. Entries are kept in the
 * order they were last allowed, and the oldest one is dropped once the capacity is reached.
 */
final class AccessZoneCooldownTracker<K> {
    private final int capacity;
    private final LinkedHashMap<K, Long> lastAllowed = new LinkedHashMap<>();

    AccessZoneCooldownTracker(int capacity) {
        this.capacity = Math.max(1, capacity);
    }

    /**
     * Returns true, and records now, when the key was never allowed or was last allowed at least
     * cooldownMillis ago. A refused call leaves the recorded time unchanged.
     */
    synchronized boolean allow(K key, long now, long cooldownMillis) {
        Long previous = lastAllowed.get(key);
        if (previous != null && now - previous < cooldownMillis) {
            return false;
        }
        lastAllowed.remove(key);
        while (lastAllowed.size() >= capacity) {
            Iterator<K> oldest = lastAllowed.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        lastAllowed.put(key, now);
        return true;
    }

    synchronized void removeIf(Predicate<K> filter) {
        lastAllowed.keySet().removeIf(filter);
    }

    synchronized void clear() {
        lastAllowed.clear();
    }

    /** Drops the entries last allowed before oldest. */
    synchronized void pruneOlderThan(long oldest) {
        lastAllowed.values().removeIf(time -> time < oldest);
    }
}
