/*
 * Remembers, per key, which block last changed and when, and answers whether that key is still
 * inside a 220 ms motion window. changed records entries. moving reads an entry and evicts it once
 * it has expired or its block no longer matches.
 */
package fr.renrenix.rp.interaction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class DoorMotionWindow<K> {
    static final long DURATION_NANOS = 220_000_000L;
    private static final int LIMIT = 8_192;

    private record Change(Object block, long started) {
    }

    private final Map<K, Change> changes = new LinkedHashMap<>();

    void changed(K key, Object block, long now) {
        changes.put(key, new Change(block, now));
        // Above 8192 entries, expired entries are removed first, then the oldest by insertion
        // order until the limit is met. put on an existing key keeps that key's original insertion
        // slot.
        if (changes.size() > LIMIT) {
            changes.entrySet().removeIf(entry -> elapsed(entry.getValue(), now) >= DURATION_NANOS);
            Iterator<K> oldest = changes.keySet().iterator();
            while (changes.size() > LIMIT && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
    }

    boolean moving(K key, Object block, long now) {
        Change change = changes.get(key);
        if (change == null) {
            return false;
        }
        long elapsed = elapsed(change, now);
        // The block is compared by identity. A negative elapsed time counts as not moving.
        if (change.block == block && elapsed >= 0L && elapsed < DURATION_NANOS) {
            return true;
        }
        // Expired or mismatched entries are removed when read, so the map also shrinks between
        // limit cleanups.
        changes.remove(key);
        return false;
    }

    int retained() {
        return changes.size();
    }

    private static long elapsed(Change change, long now) {
        return now - change.started;
    }
}
