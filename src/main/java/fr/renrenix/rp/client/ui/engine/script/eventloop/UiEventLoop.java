/*
 * Runs scheduled script callbacks in response to frames: timeouts and intervals ordered by
 * deadline, animation-frame callbacks, and a microtask queue, all charged against one
 * ScriptBudget. Scheduling reserves budget slots and hands out ids from a single counter. runFrame
 * opens a frame on the budget and drains microtasks, due timers and pending animation frames in
 * that order, and it drains microtasks again after each callback that ran. Every callback goes
 * through invoke, which opens a callback turn, reports failures to the failure sink and tells the
 * drains whether the frame ran out, so work that did not start is kept for a later frame while
 * failed work is dropped.
 */
package fr.renrenix.rp.client.ui.engine.script.eventloop;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptAbort;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.function.Consumer;

/**
 * Frame-driven replacement for browser timers.
 *
 * <p>The loop does not start threads or sleep. Each frame supplies its own
 * timestamp, and microtasks are drained after each entered timer or
 * animation-frame callback.</p>
 */
public final class UiEventLoop implements AutoCloseable {
	private static final long NANOS_PER_MILLISECOND = 1_000_000L;
	/**
	 * The cap on any timer delay is one day, which is 86,400,000 ms.
	 */
	private static final long MAX_DELAY_MILLIS = 24L * 60L * 60L * 1_000L;

	private final ScriptBudget budget;
	private final Consumer<CallbackFailure> failureSink;
	/**
	 * timers maps ids to live entries and decides which timers exist; timerQueue orders the same
	 * entries by deadline, then id, so timers due at the same time run in the order they were
	 * created.
	 */
	private final Map<Long, TimerEntry> timers = new LinkedHashMap<>();
	private final PriorityQueue<TimerEntry> timerQueue =
			new PriorityQueue<>(Comparator.comparingLong((TimerEntry entry) -> entry.deadlineNanos())
					.thenComparingLong(TimerEntry::id));
	/**
	 * The insertion order of this map is the order in which animation-frame callbacks run.
	 */
	private final Map<Long, ScriptCallback> animationFrames = new LinkedHashMap<>();
	private final MicrotaskQueue microtasks;
	/**
	 * One counter serves timers, animation frames and microtasks, so ids never collide across
	 * kinds; starting at 1 keeps 0 and -1 unused.
	 */
	private long nextId = 1L;
	private boolean closed;

	public enum CallbackKind { TIMEOUT, INTERVAL, ANIMATION_FRAME, MICROTASK }

	/** A callback failure reported to the failure sink instead of being thrown. */
	public record CallbackFailure(long callbackId, CallbackKind kind, Throwable cause) {
		public CallbackFailure {
			Objects.requireNonNull(kind, "kind");
			Objects.requireNonNull(cause, "cause");
		}
	}

	public UiEventLoop(ScriptBudget budget) {
		// With this constructor, reported callback failures are discarded.
		this(budget, ignored -> {});
	}

	public UiEventLoop(ScriptBudget budget, Consumer<CallbackFailure> failureSink) {
		this.budget = Objects.requireNonNull(budget, "budget");
		this.failureSink = Objects.requireNonNull(failureSink, "failureSink");
		this.microtasks = new MicrotaskQueue(budget);
	}

	public long setTimeout(ScriptCallback callback, long delayMillis, long nowNanos) {
		return scheduleTimer(callback, delayMillis, nowNanos, false);
	}

	public long setInterval(ScriptCallback callback, long intervalMillis, long nowNanos) {
		// A zero or negative interval becomes 1 ms.
		return scheduleTimer(callback, Math.max(1L, intervalMillis), nowNanos, true);
	}

	public boolean clearTimer(long id) {
		requireOpen();
		TimerEntry removed = timers.remove(id);
		if (removed == null) return false;
		// Removing from both structures keeps them in step; a timer cleared from inside its own
		// callback is already out of the queue, and drainTimers then skips a second release.
		timerQueue.remove(removed);
		releaseTimerReservations();
		return true;
	}

	public long requestAnimationFrame(ScriptCallback callback) {
		requireOpen();
		ScriptCallback safeCallback = Objects.requireNonNull(callback, "callback");
		// Each pending animation frame holds one PENDING_CALLBACK slot, released when it runs,
		// when it is cancelled or when the loop closes.
		budget.reserve(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
		long id = nextId();
		animationFrames.put(id, safeCallback);
		return id;
	}

	public boolean cancelAnimationFrame(long id) {
		requireOpen();
		if (animationFrames.remove(id) == null) return false;
		budget.release(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
		return true;
	}

	/** Queues a callback for the next microtask checkpoint. */
	public long queueMicrotask(ScriptCallback callback) {
		requireOpen();
		long id = nextId();
		microtasks.enqueue(id, Objects.requireNonNull(callback, "callback"));
		return id;
	}

	/**
	 * Drains queued microtasks.
	 *
	 * <p>When a frame is already active, that frame's limits apply. Otherwise this
	 * method opens its own frame for the drain.</p>
	 */
	public int runMicrotaskCheckpoint() {
		requireOpen();
		// Reusing an active frame keeps microtasks drained from inside a frame under that frame's
		// limits instead of opening a nested frame.
		if (budget.snapshot().frameActive()) return drainMicrotasks().executed();
		try (ScriptBudget.FrameScope frame = budget.openFrame()) {
			return drainMicrotasks().executed();
		}
	}

	/**
	 * Executes one frame. Microtasks are drained first and again after each entered timer
	 * or animation-frame callback.
	 */
	public int runFrame(long nowNanos) {
		requireOpen();
		int executed = 0;
		// The frame scope closes even when a drain throws.
		try (ScriptBudget.FrameScope frame = budget.openFrame()) {
			DrainResult microtaskResult = drainMicrotasks();
			executed += microtaskResult.executed();
			// Once the frame is exhausted the later stages are skipped, and their work stays
			// pending for the next frame.
			if (microtaskResult.frameExhausted()) return executed;
			DrainResult timersResult = drainTimers(nowNanos);
			executed += timersResult.executed();
			if (!timersResult.frameExhausted()) executed += drainAnimationFrames(nowNanos);
		}
		return executed;
	}

	public int timerCount() { return timers.size(); }
	public int animationFrameCount() { return animationFrames.size(); }
	public int microtaskCount() { return microtasks.size(); }
	/**
	 * This does not check whether the loop is closed; after close all three are empty, so it
	 * reports idle.
	 */
	public boolean isIdle() { return timers.isEmpty() && animationFrames.isEmpty() && microtasks.isEmpty(); }

	public void traceHeap(Consumer<JsValue> visitor) {
		requireOpen();
		Consumer<JsValue> safeVisitor = Objects.requireNonNull(visitor, "visitor");
		for (TimerEntry timer : timers.values()) timer.callback().traceHeap(safeVisitor);
		for (ScriptCallback callback : animationFrames.values()) callback.traceHeap(safeVisitor);
		microtasks.traceHeap(safeVisitor);
	}

	@Override
	public void close() {
		if (closed) return;
		int timerCount = timers.size();
		int animationCount = animationFrames.size();
		timers.clear();
		timerQueue.clear();
		animationFrames.clear();
		// Microtasks release their own reservations here; each timer held one TIMER and one
		// PENDING_CALLBACK slot, and each animation frame held one PENDING_CALLBACK slot.
		microtasks.close();
		if (timerCount > 0) {
			budget.release(ScriptBudget.Resource.TIMER, timerCount);
			budget.release(ScriptBudget.Resource.PENDING_CALLBACK, timerCount);
		}
		if (animationCount > 0) budget.release(ScriptBudget.Resource.PENDING_CALLBACK, animationCount);
		closed = true;
	}

	private long scheduleTimer(ScriptCallback callback, long delayMillis, long nowNanos, boolean interval) {
		requireOpen();
		ScriptCallback safeCallback = Objects.requireNonNull(callback, "callback");
		// Delays are clamped to the range 0 through one day; for example, 16 ms at now
		// 1,000,000,000 ns gives a deadline of 1,016,000,000 ns.
		long safeDelay = Math.max(0L, Math.min(delayMillis, MAX_DELAY_MILLIS));
		long delayNanos = saturatingMultiply(safeDelay, NANOS_PER_MILLISECOND);
		budget.reserve(ScriptBudget.Resource.TIMER, 1L);
		try {
			budget.reserve(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
		} catch (Throwable failure) {
			budget.release(ScriptBudget.Resource.TIMER, 1L);
			throw failure;
		}
		long id = nextId();
		TimerEntry entry = new TimerEntry(id, safeCallback,
				saturatingAdd(nowNanos, delayNanos), delayNanos, interval);
		timers.put(id, entry);
		timerQueue.add(entry);
		return id;
	}

	private DrainResult drainTimers(long nowNanos) {
		int executed = 0;
		while (!timerQueue.isEmpty()) {
			TimerEntry entry = timerQueue.peek();
			// A timer is due when its deadline is at or before the frame time.
			if (entry.deadlineNanos() > nowNanos) break;
			timerQueue.poll();
			// Skips an entry that is no longer the registered timer for its id.
			if (timers.get(entry.id()) != entry) continue;
			CallbackKind kind = entry.interval() ? CallbackKind.INTERVAL : CallbackKind.TIMEOUT;
			CallbackResult result = invoke(entry.id(), kind, entry.callback(), nowNanos);
			if (result.entered()) executed++;
			if (!entry.interval()) {
				// A timeout that could not start because the frame ran out goes back into the
				// queue with its deadline and reservations; otherwise it is one-shot and is
				// removed whether it succeeded or failed.
				if (!result.entered() && result.frameExhausted()) {
					timerQueue.add(entry);
				} else if (timers.remove(entry.id()) != null) {
					releaseTimerReservations();
				}
			} else if (timers.get(entry.id()) == entry) {
				// A quarantined interval, one that failed for a reason other than frame
				// exhaustion, is removed for good. One that could not be entered because the frame
				// ran out is requeued with its old deadline.
				if (!result.entered() && result.frameExhausted()) {
					timerQueue.add(entry);
				} else if (result.quarantine()) {
					timers.remove(entry.id());
					releaseTimerReservations();
				} else {
					// The next deadline counts from the frame time, not from the old deadline, so
					// missed ticks are not replayed: a 10 ms interval due at 10 ms that runs in a
					// frame at 35 ms is next due at 45 ms. At least 1 ms past the frame time, it
					// cannot fire again in this frame. The deadline changes only while the entry
					// is out of timerQueue, which keeps the heap order valid.
					entry.deadlineNanos(saturatingAdd(nowNanos, Math.max(NANOS_PER_MILLISECOND, entry.intervalNanos())));
					timerQueue.add(entry);
				}
			}
			if (result.entered()) {
				// Microtasks queued by the callback run before the next timer is considered.
				DrainResult microtaskResult = drainMicrotasks();
				executed += microtaskResult.executed();
				if (microtaskResult.frameExhausted()) return new DrainResult(executed, true);
			}
			if (result.frameExhausted()) return new DrainResult(executed, true);
		}
		return new DrainResult(executed, false);
	}

	private int drainAnimationFrames(long nowNanos) {
		int executed = 0;
		// Copying the keys means callbacks requested during this pass wait for the next frame, and
		// the null lookup below skips ones cancelled by an earlier callback.
		List<Long> ready = new ArrayList<>(animationFrames.keySet());
		for (long id : ready) {
			ScriptCallback callback = animationFrames.get(id);
			if (callback == null) continue;
			CallbackResult result = invoke(id, CallbackKind.ANIMATION_FRAME, callback, nowNanos);
			// A callback that could not start stays pending, and so does every callback after it.
			if (result.frameExhausted() && !result.entered()) break;
			// Animation frames are one-shot and are removed after running or failing; the null
			// check covers a callback that cancelled itself and has already released its slot.
			if (animationFrames.remove(id) != null) {
				budget.release(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
			}
			if (result.entered()) executed++;
			if (result.entered()) {
				DrainResult microtaskResult = drainMicrotasks();
				executed += microtaskResult.executed();
				if (microtaskResult.frameExhausted()) return executed;
			}
			if (result.frameExhausted()) break;
		}
		return executed;
	}

	private DrainResult drainMicrotasks() {
		int executed = 0;
		while (!microtasks.isEmpty()) {
			MicrotaskQueue.Entry entry = microtasks.peek();
			// Microtasks receive a timestamp of 0.
			CallbackResult result = invoke(entry.id(), CallbackKind.MICROTASK, entry.callback(), 0L);
			// The head is removed only once it has run or failed, so a task refused for frame
			// exhaustion stays first; microtasks queued during the drain run in this same loop.
			if (!result.entered() && result.frameExhausted()) return new DrainResult(executed, true);
			microtasks.remove();
			if (result.entered()) executed++;
			if (result.frameExhausted()) return new DrainResult(executed, true);
		}
		return new DrainResult(executed, false);
	}

	private CallbackResult invoke(long id, CallbackKind kind, ScriptCallback callback, long nowNanos) {
		boolean entered = false;
		try (ScriptBudget.TurnScope ignored = budget.openTurn(ScriptBudget.TurnKind.CALLBACK)) {
			// This is set only after openTurn succeeds, so a refused turn reports entered as
			// false, while an abort from the callback or the checkpoint reports it as true.
			entered = true;
			// The timestamp is in milliseconds; for example, 1,500,000 ns gives 1.5.
			callback.invoke(nowNanos / (double) NANOS_PER_MILLISECOND);
			budget.checkpoint();
			return CallbackResult.success();
		} catch (ScriptAbort abort) {
			failureSink.accept(new CallbackFailure(id, kind, abort));
			// Frame-limit aborts mark the frame exhausted so the work can retry; any other abort
			// marks the callback for quarantine.
			boolean frameExhausted = isFrameExhaustion(abort.reason());
			return new CallbackResult(entered, frameExhausted, !frameExhausted);
		} catch (RuntimeException failure) {
			// Other runtime exceptions are reported and quarantined; throwables that are neither
			// propagate to the caller.
			failureSink.accept(new CallbackFailure(id, kind, failure));
			return new CallbackResult(entered, false, true);
		}
	}

	private void releaseTimerReservations() {
		budget.release(ScriptBudget.Resource.TIMER, 1L);
		budget.release(ScriptBudget.Resource.PENDING_CALLBACK, 1L);
	}

	private long nextId() {
		// Long.MAX_VALUE itself is never issued, and reaching it stops all further scheduling.
		if (nextId == Long.MAX_VALUE) {
			throw new IllegalStateException("JavaScript callback identifier space exhausted");
		}
		return nextId++;
	}

	private void requireOpen() {
		if (closed) throw new IllegalStateException("The JavaScript event loop is closed");
	}

	private static boolean isFrameExhaustion(ScriptAbort.Reason reason) {
		return reason == ScriptAbort.Reason.FRAME_OPERATIONS
				|| reason == ScriptAbort.Reason.FRAME_CPU_TIME
				|| reason == ScriptAbort.Reason.CALLBACKS_PER_FRAME;
	}

	private static long saturatingAdd(long left, long right) {
		// Clamps instead of wrapping: Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE.
		if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
		if (right < 0L && left < Long.MIN_VALUE - right) return Long.MIN_VALUE;
		return left + right;
	}

	private static long saturatingMultiply(long left, long right) {
		if (left == 0L || right == 0L) return 0L;
		// With the positive constant used here, products above Long.MAX_VALUE clamp to it; the
		// one-day maximum gives 86,400,000,000,000 ns, which fits.
		if (left > Long.MAX_VALUE / right) return Long.MAX_VALUE;
		return left * right;
	}

	private static final class TimerEntry {
		private final long id;
		private final ScriptCallback callback;
		/**
		 * This is mutable only so that intervals can be rescheduled.
		 */
		private long deadlineNanos;
		private final long intervalNanos;
		private final boolean interval;

		private TimerEntry(long id, ScriptCallback callback, long deadlineNanos, long intervalNanos,
				boolean interval) {
			this.id = id;
			this.callback = callback;
			this.deadlineNanos = deadlineNanos;
			this.intervalNanos = intervalNanos;
			this.interval = interval;
		}

		private long id() { return id; }
		private ScriptCallback callback() { return callback; }
		private long deadlineNanos() { return deadlineNanos; }
		private void deadlineNanos(long value) { deadlineNanos = value; }
		private long intervalNanos() { return intervalNanos; }
		private boolean interval() { return interval; }
	}

	/**
	 * executed counts the callbacks that started, including microtasks drained after them.
	 */
	private record DrainResult(int executed, boolean frameExhausted) {}

	/**
	 * entered means the turn opened and the callback began; frameExhausted means a frame limit
	 * stopped it; quarantine means it failed for any other reason.
	 */
	private record CallbackResult(boolean entered, boolean frameExhausted, boolean quarantine) {
		private static CallbackResult success() { return new CallbackResult(true, false, false); }
	}
}
