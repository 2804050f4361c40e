/*
 * Shows active tickets one at a time for 6 seconds each, keeping up to 32 more waiting in arrival
 * order by id. offer adds or refreshes entries, and tick, driven by a caller-supplied clock,
 * prunes inactive tickets and advances the display.
 */
package fr.renrenix.rp.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Predicate;

final class HelpopNotificationQueue {
	static final int MAX_PENDING = 32;
	static final long DURATION_MS = 6_000L;

	private final LinkedHashMap<Integer, HelpopClientState.TicketView> pending = new LinkedHashMap<>();
	private HelpopClientState.TicketView current;
	private long remaining = DURATION_MS;
	private long previous = -1L;

	void offer(HelpopClientState.TicketView ticket) {
		if (ticket == null || !ticket.active()) {
			return;
		}
		// An update to the ticket on screen replaces it instead of queuing a
		// new entry.
		if (current != null && current.id() == ticket.id()) {
			current = ticket;
			return;
		}
		// When full, a new id evicts the oldest waiting entry; re-offering a queued id overwrites
		// it but keeps its place.
		if (!pending.containsKey(ticket.id()) && pending.size() == MAX_PENDING) {
			pending.remove(pending.keySet().iterator().next());
		}
		pending.put(ticket.id(), ticket);
	}

	HelpopClientState.TicketView tick(
			long now,
			boolean hidden,
			Predicate<HelpopClientState.TicketView> stillActive) {
		// The first call counts no time, and a clock going backwards counts zero; for example,
		// previous 1000 and now 1250 takes 250 off remaining.
		long elapsed = previous < 0L ? 0L : Math.max(0L, now - previous);
		previous = now;
		pending.values().removeIf(ticket -> !stillActive.test(ticket));
		if (current != null && !stillActive.test(current)) {
			current = null;
		}
		// While hidden the clock is still sampled, so hidden time is never charged to the ticket
		// on screen.
		if (hidden) {
			return current;
		}
		if (current != null) {
			remaining -= elapsed;
		}
		if (current == null || remaining <= 0L) {
			Iterator<HelpopClientState.TicketView> iterator = pending.values().iterator();
			current = iterator.hasNext() ? iterator.next() : null;
			if (current != null) {
				iterator.remove();
			}
			remaining = DURATION_MS;
		}
		return current;
	}

	int pendingCount() {
		return pending.size();
	}

	boolean hasEntries() {
		return current != null || !pending.isEmpty();
	}

	long remainingMillis() {
		return remaining;
	}

	void clear() {
		pending.clear();
		current = null;
		remaining = DURATION_MS;
		previous = -1L;
	}
}
