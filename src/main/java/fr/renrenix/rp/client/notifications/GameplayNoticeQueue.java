/*
 * Holds a bounded FIFO of notices plus one current entry. A notice equal to the current entry, or
 * to the newest pending one, is folded into a repeat count capped at 999. tick runs a wall-clock
 * countdown for the current entry. When the countdown expires or nothing is current, tick promotes
 * the oldest pending entry. The caller supplies a duration function on each tick, and a hidden
 * tick only records the timestamp.
 */
package fr.renrenix.rp.client.notifications;

import fr.renrenix.rp.notifications.GameplayNotice;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.ToLongFunction;

public final class GameplayNoticeQueue {
    public static final int MAX_PENDING = 12;
    public static final long DURATION_MS = 5_500L;

    public record Entry(GameplayNotice notice, int count) {}

    private final Deque<Entry> pending = new ArrayDeque<>();
    private Entry current;
    private long remainingMs = DURATION_MS;
    /**
     * -1 means there was no earlier tick, so the next tick counts zero elapsed time.
     */
    private long lastTickMs = -1L;
    private long durationMs = DURATION_MS;

    public void add(GameplayNotice notice) {
        if (notice == null || notice.message().isBlank()) return;
        if (current != null && current.notice().equals(notice)) {
            current = new Entry(notice, Math.min(999, current.count() + 1));
            // A repeat of the current notice restarts its full countdown and ignores the time
            // since the last tick.
            remainingMs = durationMs;
            lastTickMs = -1L;
            return;
        }
        Entry last = pending.peekLast();
        if (last != null && last.notice().equals(notice)) {
            pending.removeLast();
            pending.addLast(new Entry(notice, Math.min(999, last.count() + 1)));
            return;
        }
        // When the deque is full, the oldest pending entry is dropped to make room.
        if (pending.size() == MAX_PENDING) pending.removeFirst();
        pending.addLast(new Entry(notice, 1));
    }

    public Entry tick(long nowMs, boolean hidden) {
        return tick(nowMs, hidden, ignored -> DURATION_MS);
    }

    public Entry tick(long nowMs, boolean hidden, ToLongFunction<GameplayNotice> durationFor) {
        // A clock that moved backwards counts as zero elapsed time.
        long delta = lastTickMs < 0L ? 0L : Math.max(0L, nowMs - lastTickMs);
        lastTickMs = nowMs;
        // The timestamp is recorded before this return, so time spent hidden is never subtracted
        // once notices show again.
        if (hidden) return current;
        if (current != null) {
            // The duration is read again on every tick, so the function can change it while a
            // notice is showing.
            long targetDuration = Math.max(1L, durationFor.applyAsLong(current.notice()));
            if (durationMs != targetDuration) {
                durationMs = targetDuration;
                remainingMs = targetDuration;
                delta = 0L; // Restart the countdown for the new duration.
            }
            remainingMs -= delta;
        }
        // At most one entry is promoted per tick, and it starts with its full duration.
        if (current == null || remainingMs <= 0L) {
            current = pending.pollFirst();
            durationMs = current == null ? DURATION_MS : Math.max(1L, durationFor.applyAsLong(current.notice()));
            remainingMs = durationMs;
        }
        return current;
    }

    public int pendingCount() { return pending.size(); }
    public Entry currentEntry() { return current; }
    public long remainingMillis() { return remainingMs; }
    public long durationMillis() { return durationMs; }
    public void clear() { pending.clear(); current = null; remainingMs = DURATION_MS; durationMs = DURATION_MS; lastTickMs = -1L; }
}
