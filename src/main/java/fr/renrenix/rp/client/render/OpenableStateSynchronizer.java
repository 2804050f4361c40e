/*
 * Keeps, per long position key, the state shown before a change, so that a local prediction
 * followed by a server update, or several server updates in a row, yield one from-to Change.
 * localChange records the pre-change state without a transition. receive builds or keeps the
 * awaited Change, and applied hands that Change out once the live state reaches its target, then
 * drops the entry. localChange and receive first expire stale entries and then trim the map to its
 * cap.
 */
package fr.renrenix.rp.client.render;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.LongPredicate;

/**
 * Derives one visual transition from a state change that may arrive as several
 * local and server updates for the same position.
 *
 * <p>Entries expire after a retention period and the oldest are dropped once
 * too many are pending.</p>
 */
final class OpenableStateSynchronizer<S> {

    private static final int MAX_PENDING = 512;
    /**
     * Five seconds in nanoseconds; every now argument must come from the same nanosecond clock.
     */
    private static final long RETENTION_NANOS = 5_000_000_000L;

    /**
     * Insertion-ordered, so trim drops the key inserted earliest; replacing an existing key with
     * put keeps its original slot in that order.
     */
    private final LinkedHashMap<Long, Entry<S>> pending = new LinkedHashMap<>();

    void localChange(long position, S before, long now) {
        expire(now);
        // putIfAbsent keeps the first pre-change state when several local changes hit one
        // position, and leaves an existing entry, including its time, untouched.
        pending.putIfAbsent(position, new Entry<>(before, null, now));
        trim();
    }

    void receive(long position, S visibleBeforePacket, S serverState, long now) {
        expire(now);

        Entry<S> current = pending.get(position);
        // A repeat of the target already awaited is ignored, so the Change keeps its original from
        // state and receive time.
        if (current != null && current.awaiting != null
                && Objects.equals(current.awaiting.to, serverState)) {
            return;
        }

        // The from state is the earliest one known: the local pre-change state, or the from of the
        // awaited Change, so updates A to B and then B to C still report A to C; with no entry it
        // is the state visible when the packet arrived.
        S before = current == null
                ? visibleBeforePacket
                : (current.awaiting == null ? current.confirmed : current.awaiting.from);
        pending.put(position, new Entry<>(serverState, new Change<>(before, serverState, now), now));
        trim();
    }

    Change<S> applied(long position, S liveState) {
        Entry<S> current = pending.get(position);
        // Local-only entries have no awaited Change and never match here.
        if (current == null || current.awaiting == null || !Objects.equals(current.awaiting.to, liveState)) {
            return null;
        }
        // Removing the entry means each Change is handed out once.
        pending.remove(position);
        return current.awaiting;
    }

    void forget(long position) {
        pending.remove(position);
    }

    void forgetIf(LongPredicate predicate) {
        pending.keySet().removeIf(predicate::test);
    }

    void clear() {
        pending.clear();
    }

    void expire(long now) {
        // At exactly the retention age an entry goes: written at 1 s and checked at 6 s gives 5 s,
        // which is removed.
        pending.values().removeIf(entry -> now - entry.touchedAtNanos >= RETENTION_NANOS);
    }

    private void trim() {
        while (pending.size() > MAX_PENDING) {
            pending.remove(pending.keySet().iterator().next());
        }
    }

    record Change<S>(S from, S to, long receivedAtNanos) {
    }

    private record Entry<S>(S confirmed, Change<S> awaiting, long touchedAtNanos) {
    }
}
