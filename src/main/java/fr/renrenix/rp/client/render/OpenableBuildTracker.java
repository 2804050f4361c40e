package fr.renrenix.rp.client.render;

import java.util.HashMap;
import java.util.Map;

/** Client-only reference count for captured geometry construction; no Minecraft objects are retained. */
final class OpenableBuildTracker {
    /**
     * Count per position. A key exists only while its count is at least one.
     */
    private final Map<Long, Integer> pending = new HashMap<>();

    synchronized void retain(long position) {
        pending.merge(position, 1, Integer::sum);
    }

    synchronized void release(long position) {
        // Dropping to zero removes the key. Releasing an unknown position does nothing.
        pending.computeIfPresent(position, (key, value) -> value <= 1 ? null : value - 1);
    }

    synchronized boolean pending(long position) {
        return pending.containsKey(position);
    }
}
