/*
 * Keeps a deadline in nanoseconds for each typing player. update starts, refreshes or stops an
 * entry and reports which of these happened. expire removes and returns the players whose deadline
 * has been reached. The class has no locking of its own.
 */
package fr.renrenix.rp.presence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Pure state for typing indicators; an entry expires TIMEOUT_NANOS after its last refresh.
 */
public final class TypingIndicatorRegistry {
    /**
     * Three seconds in nanoseconds.
     */
    public static final long TIMEOUT_NANOS = 3_000_000_000L;
    public enum Change { STARTED, REFRESHED, STOPPED, UNCHANGED }

    private final Map<UUID, Long> deadlines = new HashMap<>();

    public Change update(UUID playerId, boolean typing, long nowNanos) {
        Objects.requireNonNull(playerId, "playerId");
        if (!typing) {
            return deadlines.remove(playerId) == null ? Change.UNCHANGED : Change.STOPPED;
        }
        boolean existing = deadlines.containsKey(playerId);
        deadlines.put(playerId, safeDeadline(nowNanos));
        return existing ? Change.REFRESHED : Change.STARTED;
    }

    public List<UUID> expire(long nowNanos) {
        var stopped = new ArrayList<UUID>();
        deadlines.entrySet().removeIf(entry -> {
            // Subtracting keeps the ordering correct even if the nanosecond values wrap past
            // Long.MAX_VALUE. An entry expires once now reaches its deadline: a deadline of
            // 5_000_000_000 expires at now = 5_000_000_000.
            if (nowNanos - entry.getValue() < 0) {
                return false;
            }
            stopped.add(entry.getKey());
            return true;
        });
        return List.copyOf(stopped);
    }

    public List<UUID> snapshot() {
        return List.copyOf(deadlines.keySet());
    }

    public void clear() {
        deadlines.clear();
    }

    /**
     * Clamps to Long.MAX_VALUE when now plus three seconds would overflow. For example, now =
     * Long.MAX_VALUE - 1 gives Long.MAX_VALUE instead of a negative deadline.
     */
    private static long safeDeadline(long nowNanos) {
        try {
            return Math.addExact(nowNanos, TIMEOUT_NANOS);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }
}
