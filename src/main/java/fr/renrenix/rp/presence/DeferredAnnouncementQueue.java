/*
 * Thread-safe FIFO buffer of non-null payloads: producers offer items one at a time, and a
 * consumer takes them all at once as an unmodifiable list in insertion order.
 */
package fr.renrenix.rp.presence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class DeferredAnnouncementQueue<P> {
    private final ArrayDeque<P> pending = new ArrayDeque<>();

    synchronized void offer(P payload) {
        pending.addLast(Objects.requireNonNull(payload, "payload"));
    }

    synchronized List<P> drain() {
        if (pending.isEmpty()) {
            return List.of();
        }
        List<P> snapshot = new ArrayList<>(pending);
        // Clearing under the same lock as the copy means each payload is returned by exactly one
        // drain.
        pending.clear();
        return List.copyOf(snapshot);
    }

    synchronized void clear() {
        pending.clear();
    }

    synchronized int sizeForTests() {
        return pending.size();
    }
}
