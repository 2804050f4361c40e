/*
 * Holds microtasks in first-in, first-out order and ties each entry to one PENDING_CALLBACK
 * reservation on the shared budget. The event loop peeks at the head, runs it, and only then
 * removes it, so a task that could not start stays first.
 */
package fr.renrenix.rp.client.ui.engine.script.eventloop;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * FIFO queue of microtask callbacks.
 *
 * <p>Each queued entry holds one pending-callback budget reservation, released when the
 * entry is removed or the queue is closed.</p>
 */
public final class MicrotaskQueue implements AutoCloseable {
	private final ScriptBudget budget;
	private final ArrayDeque<Entry> entries = new ArrayDeque<>();
	private boolean closed;

	public MicrotaskQueue(ScriptBudget budget) {
		this.budget = Objects.requireNonNull(budget, "budget");
	}

	/** Reserves one pending callback slot before retaining the callback. */
	public void enqueue(long id, ScriptCallback callback) {
		requireOpen();
		ScriptCallback safeCallback = Objects.requireNonNull(callback, "callback");
		// Reserving before adding means a refused reservation leaves the queue unchanged.
		this.budget.reserve(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
		entries.addLast(new Entry(id, safeCallback));
	}

	Entry peek() {
		requireOpen();
		// Returns null when the queue is empty.
		return entries.peekFirst();
	}

	Entry remove() {
		requireOpen();
		// Throws on an empty queue before any release, so the budget count stays matched to the
		// entries.
		Entry entry = entries.removeFirst();
		budget.release(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
		return entry;
	}

	public int size() { return entries.size(); }
	public boolean isEmpty() { return entries.isEmpty(); }

	public void traceHeap(Consumer<JsValue> visitor) {
		Consumer<JsValue> safeVisitor = Objects.requireNonNull(visitor, "visitor");
		for (Entry entry : entries) entry.callback().traceHeap(safeVisitor);
	}

	@Override
	public void close() {
		// Repeat calls do nothing, so the reservations are released once; after closing, enqueue,
		// peek and remove throw, while size and isEmpty still answer.
		if (closed) return;
		int count = entries.size();
		entries.clear();
		if (count > 0) budget.release(ScriptBudget.Resource.PENDING_CALLBACK, count);
		closed = true;
	}

	private void requireOpen() {
		if (closed) throw new IllegalStateException("The JavaScript microtask queue is closed");
	}

	record Entry(long id, ScriptCallback callback) {
		Entry { Objects.requireNonNull(callback, "callback"); }
	}
}
