/*
 * Runs one GameplayNoticeQueue per distinct notice, so up to four different notices can show at
 * once while repeats are counted in each notice's own queue. New notices wait in a pending deque
 * capped at 32 slots. tickSized first fits the visible slots into a height budget and moves any
 * overflow back to the front of pending. It then drops slots whose queue is empty and fills from
 * pending in order while height allows, counting how many slots it brought in.
 */
package fr.renrenix.rp.client.notifications;

import fr.renrenix.rp.notifications.GameplayNotice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/** Keeps a small number of independent notifications visible while coalescing repeats. */
public final class GameplayNoticeStack {
    public static final int MAX_VISIBLE = 4;
    public static final int MAX_PENDING = 32;

    public record View(GameplayNoticeQueue.Entry entry, long remainingMillis, long durationMillis) {}
    /**
     * Each slot's queue only receives notices equal to its own notice, so it holds a single entry
     * whose count grows.
     */
    private static final class Slot {
        final GameplayNotice notice;
        final GameplayNoticeQueue queue = new GameplayNoticeQueue();
        Slot(GameplayNotice notice) { this.notice = notice; queue.add(notice); }
    }

    private final List<Slot> visible = new ArrayList<>();
    private final Deque<Slot> pending = new ArrayDeque<>();
    private int introduced;

    public void add(GameplayNotice notice) {
        if (notice == null || notice.message().isBlank()) return;
        for (Slot slot : visible) if (slot.notice.equals(notice)) { slot.queue.add(notice); return; }
        for (Slot slot : pending) if (slot.notice.equals(notice)) { slot.queue.add(notice); return; }
        // A full pending deque drops its oldest slot, and that notice's count is lost with it.
        if (pending.size() >= MAX_PENDING) pending.removeFirst();
        pending.addLast(new Slot(notice));
    }

    public List<View> tick(long nowMs, boolean hidden, int maximumVisible, ToLongFunction<GameplayNotice> durationFor) {
        // Turns a row limit into a height budget by giving every notice height 1. For example,
        // maximumVisible 10 is clamped to 4.
        return tickSized(nowMs, hidden, Math.max(1, Math.min(MAX_VISIBLE, maximumVisible)), notice -> 1, durationFor);
    }

    public List<View> tickSized(long nowMs, boolean hidden, int availableHeight, ToIntFunction<GameplayNotice> heightFor, ToLongFunction<GameplayNotice> durationFor) {
        introduced = 0;
        // Pending slots are ticked as hidden, so their queues record the current time and waiting
        // does not count against their countdown.
        for (Slot slot : pending) slot.queue.tick(nowMs, true, durationFor);
        if (hidden) {
            for (Slot slot : visible) slot.queue.tick(nowMs, true, durationFor);
            return views();
        }
        int usedHeight = 0;
        int maximumVisible = 0;
        for (Slot slot : visible) {
            int height = Math.max(1, heightFor.applyAsInt(slot.notice));
            // The first slot is always kept even when it is taller than the budget. For example,
            // heights 80 and 80 with a budget of 120 keep one slot.
            if (maximumVisible >= MAX_VISIBLE || (maximumVisible > 0 && usedHeight + height > availableHeight)) break;
            usedHeight += height;
            maximumVisible++;
        }
        while (visible.size() > maximumVisible) {
            Slot demoted = visible.remove(visible.size() - 1);
            demoted.queue.tick(nowMs, true, durationFor);
            pending.addFirst(demoted); // Do not lose an already-visible message when capacity shrinks.
        }
        while (pending.size() > MAX_PENDING) pending.removeLast();
        // A visible slot is removed once its queue's countdown has expired and the queue has
        // nothing left to promote.
        visible.removeIf(slot -> slot.queue.tick(nowMs, false, durationFor) == null);
        usedHeight = visible.stream().mapToInt(slot -> Math.max(1, heightFor.applyAsInt(slot.notice))).sum();
        while (visible.size() < MAX_VISIBLE && !pending.isEmpty()) {
            int nextHeight = Math.max(1, heightFor.applyAsInt(pending.peekFirst().notice));
            // An empty visible list takes the next slot whatever its height, so at least one
            // notice can show.
            if (!visible.isEmpty() && usedHeight + nextHeight > availableHeight) break;
            Slot slot = pending.removeFirst();
            // This tick promotes the queue's waiting entry to current and starts its countdown.
            slot.queue.tick(nowMs, false, durationFor);
            visible.add(slot);
            introduced++;
            usedHeight += nextHeight;
        }
        return views();
    }

    public List<View> views() {
        return visible.stream().filter(slot -> slot.queue.currentEntry() != null)
                .map(slot -> new View(slot.queue.currentEntry(), slot.queue.remainingMillis(), slot.queue.durationMillis())).toList();
    }

    public int pendingCount() { return pending.size(); }
    /** Number recruited during the most recent tick; zero means no new arrival cue. */
    public int introducedCount() { return introduced; }
    public void pause(long nowMs) { tick(nowMs, true, MAX_VISIBLE, ignored -> GameplayNoticeQueue.DURATION_MS); }
    public void clear() { visible.clear(); pending.clear(); introduced = 0; }
}
