/*
 * Meters one script's work against its ScriptLimits and throws ScriptAbort when a limit is passed.
 * Callers may open a frame and then one turn at a time; inside a turn, charge and checkpoint count
 * operations and clock time against both the turn's limits and the frame's limits. enterCall and
 * pushValues track nesting through scopes that must be closed in reverse order before their turn
 * closes. Retained resources are counted separately with reserve and release, and these counts
 * persist across turns and frames. Once close has run, every method that calls requireOpen throws
 * IllegalStateException.
 */
package fr.renrenix.rp.client.ui.engine.script.security;

import java.util.Objects;

/**
 * Tracks operation counts, time, call depth, value stack and retained resources of a script
 * against its {@link ScriptLimits}.
 */
public final class ScriptBudget implements AutoCloseable {
  /** Retained resource pools, each with the abort reason used when its limit is exceeded. */
  public enum Resource {
    /**
     * Only MODULE takes its limit from the source limits; the others read the runtime limits.
     */
    HEAP_BYTES(ScriptAbort.Reason.HEAP_BYTES),
    TIMER(ScriptAbort.Reason.TIMERS),
    PENDING_CALLBACK(ScriptAbort.Reason.PENDING_CALLBACKS),
    LISTENER(ScriptAbort.Reason.LISTENERS),
    DOM_NODE(ScriptAbort.Reason.DOM_NODES),
    MODULE(ScriptAbort.Reason.MODULES);

    private final ScriptAbort.Reason reason;

    Resource(ScriptAbort.Reason reason) {
      this.reason = reason;
    }
  }

  /**
   * STARTUP turns use the startup operation and time limits; CALLBACK turns use the callback
   * limits and, while a frame is active, also count toward the per-frame callback limit.
   */
  public enum TurnKind {
    STARTUP,
    CALLBACK
  }

  /**
   * Copy of every counter taken when snapshot() is called; the two frame totals stay zero unless
   * the budget was built with trackFrameTotals.
   */
  public record Snapshot(
      boolean closed,
      boolean frameActive,
      TurnKind activeTurn,
      long frameOperations,
      long turnOperations,
      int callbacksThisFrame,
      long totalFrameOperations,
      long totalFrameCallbacks,
      int callDepth,
      int valueStack,
      long heapBytes,
      int timers,
      int pendingCallbacks,
      int listeners,
      int domNodes,
      int modules) {
    /** Creates a snapshot whose aggregate frame totals are zero. */
    public Snapshot(
        boolean closed,
        boolean frameActive,
        TurnKind activeTurn,
        long frameOperations,
        long turnOperations,
        int callbacksThisFrame,
        int callDepth,
        int valueStack,
        long heapBytes,
        int timers,
        int pendingCallbacks,
        int listeners,
        int domNodes,
        int modules) {
      this(
          closed,
          frameActive,
          activeTurn,
          frameOperations,
          turnOperations,
          callbacksThisFrame,
          0L,
          0L,
          callDepth,
          valueStack,
          heapBytes,
          timers,
          pendingCallbacks,
          listeners,
          domNodes,
          modules);
    }
  }

  private final ScriptLimits limits;
  private final ScriptClock clock;
  /**
   * When true, operations and callbacks are also summed across all frames; openFrame never resets
   * these totals, and close leaves them unchanged.
   */
  private final boolean trackFrameTotals;
  private boolean closed;
  private boolean frameActive;
  /**
   * Raised by each openFrame; FrameScope.close compares it with the value captured at creation to
   * reject a stale scope.
   */
  private long frameGeneration;
  private long frameStartedAt;
  private long frameOperations;
  private int callbacksThisFrame;
  private long totalFrameOperations;
  private long totalFrameCallbacks;
  private TurnKind activeTurn;
  /**
   * Same generation check as frameGeneration, but for TurnScope.
   */
  private long turnGeneration;
  private long turnStartedAt;
  private long turnOperations;
  private int callDepth;
  private int valueStack;
  private long heapBytes;
  private int timers;
  private int pendingCallbacks;
  private int listeners;
  private int domNodes;
  private int modules;

  /** Creates a budget using the system clock. */
  public ScriptBudget(ScriptLimits limits) {
    this(limits, ScriptClock.system());
  }

  /** Creates a budget with an explicit clock. */
  public ScriptBudget(ScriptLimits limits, ScriptClock clock) {
    this(limits, clock, false);
  }

  public ScriptBudget(ScriptLimits limits, ScriptClock clock, boolean trackFrameTotals) {
    this.limits = Objects.requireNonNull(limits, "limits");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.trackFrameTotals = trackFrameTotals;
  }

  public ScriptLimits limits() {
    return limits;
  }

  /** Starts a renderer frame. Only one frame can be active at a time. */
  public FrameScope openFrame() {
    // Resets the per-frame counters and start time; it does not check for an active turn, so a
    // frame opened during a turn also charges that turn's later work to the frame.
    requireOpen();
    if (frameActive) throw new IllegalStateException("A JavaScript frame budget is already active");
    frameActive = true;
    frameGeneration = saturatingAdd(frameGeneration, 1L);
    frameStartedAt = clock.nanoTime();
    frameOperations = 0L;
    callbacksThisFrame = 0;
    return new FrameScope(frameGeneration);
  }

  /** Opens a turn; callback turns inside an active frame count against its callback limit. */
  public TurnScope openTurn(TurnKind kind) {
    requireOpen();
    TurnKind safeKind = Objects.requireNonNull(kind, "kind");
    if (activeTurn != null) throw new IllegalStateException("A JavaScript turn is already active");
    if (safeKind == TurnKind.CALLBACK && frameActive) {
      // Checked before incrementing: with a limit of 4 and four callbacks already run, the fifth
      // openTurn aborts with observed 5, and neither the count nor the active turn changes.
      long prospective = (long) callbacksThisFrame + 1L;
      int limit = limits.execution().maxCallbacksPerFrame();
      if (prospective > limit) {
        throw abort(ScriptAbort.Reason.CALLBACKS_PER_FRAME, limit, prospective);
      }
      callbacksThisFrame++;
      if (trackFrameTotals) totalFrameCallbacks = saturatingAdd(totalFrameCallbacks, 1L);
    }
    activeTurn = safeKind;
    turnGeneration = saturatingAdd(turnGeneration, 1L);
    turnStartedAt = clock.nanoTime();
    turnOperations = 0L;
    return new TurnScope(turnGeneration);
  }

  public void charge(long operations) {
    requireOpen();
    if (activeTurn == null) throw new IllegalStateException("JavaScript work must execute inside a turn");
    if (operations < 0L) throw new IllegalArgumentException("operations must not be negative");
    // The counter rises before the check, so an abort leaves the overshoot visible: with a
    // callback limit of 1000, 995 already used and a charge of 10, it aborts with observed 1005.
    turnOperations = saturatingAdd(turnOperations, operations);
    long turnLimit =
        activeTurn == TurnKind.STARTUP
            ? limits.execution().maxStartupOperations()
            : limits.execution().maxCallbackOperations();
    ScriptAbort.Reason turnReason =
        activeTurn == TurnKind.STARTUP
            ? ScriptAbort.Reason.STARTUP_OPERATIONS
            : ScriptAbort.Reason.CALLBACK_OPERATIONS;
    // The turn limit is checked first, so the turn reason is reported when both limits would fail.
    if (turnOperations > turnLimit) {
      throw abort(turnReason, turnLimit, turnOperations);
    }
    // Frame counting happens only while a frame is open; work outside a frame is bounded by its
    // turn limit alone.
    if (frameActive) {
      frameOperations = saturatingAdd(frameOperations, operations);
      if (trackFrameTotals) totalFrameOperations = saturatingAdd(totalFrameOperations, operations);
      long frameLimit = limits.execution().maxFrameOperations();
      if (frameOperations > frameLimit) {
        throw abort(ScriptAbort.Reason.FRAME_OPERATIONS, frameLimit, frameOperations);
      }
    }
    // Time limits are rechecked on every charge, so a slow turn aborts even when its operation
    // count stays low.
    checkpoint();
  }

  /** Checks the turn and frame time limits independently of operation counts. */
  public void checkpoint() {
    // Needs only an open budget; with neither a turn nor a frame active, it checks nothing.
    requireOpen();
    long now = clock.nanoTime();
    if (activeTurn != null) {
      long elapsed = elapsed(turnStartedAt, now);
      long limit =
          activeTurn == TurnKind.STARTUP
              ? limits.execution().maxStartupNanos()
              : limits.execution().maxCallbackNanos();
      ScriptAbort.Reason reason =
          activeTurn == TurnKind.STARTUP
              ? ScriptAbort.Reason.STARTUP_CPU_TIME
              : ScriptAbort.Reason.CALLBACK_CPU_TIME;
      if (elapsed > limit) throw abort(reason, limit, elapsed);
    }
    if (frameActive) {
      long elapsed = elapsed(frameStartedAt, now);
      long limit = limits.execution().maxFrameNanos();
      if (elapsed > limit) {
        throw abort(ScriptAbort.Reason.FRAME_CPU_TIME, limit, elapsed);
      }
    }
  }

  /** Charges and enters one script call. Closing the returned scope restores the depth. */
  public CallScope enterCall() {
    // Charging first means a call outside a turn throws IllegalStateException, and the call costs
    // one operation even when the depth check then aborts.
    charge(1L);
    int limit = limits.execution().maxCallDepth();
    long prospective = (long) callDepth + 1L;
    if (prospective > limit) throw abort(ScriptAbort.Reason.CALL_DEPTH, limit, prospective);
    callDepth++;
    return new CallScope();
  }

  public ValueScope pushValues(int count) {
    // No active turn is required; a count of zero succeeds and returns a scope that releases
    // nothing.
    requireOpen();
    if (count < 0) throw new IllegalArgumentException("count must not be negative");
    int limit = limits.execution().maxValueStack();
    long prospective = (long) valueStack + count;
    if (prospective > limit) throw abort(ScriptAbort.Reason.VALUE_STACK, limit, prospective);
    valueStack += count;
    return new ValueScope(count);
  }

  /** Reserves units of a retained resource. */
  public void reserve(Resource resource, long count) {
    requireOpen();
    Objects.requireNonNull(resource, "resource");
    if (count < 0L) throw new IllegalArgumentException("count must not be negative");
    // A count of zero is a no-op and skips the limit lookup.
    if (count == 0L) return;
    long current = resourceCount(resource);
    long prospective = saturatingAdd(current, count);
    long limit = resourceLimit(resource);
    if (prospective > limit) throw abort(resource.reason, limit, prospective);
    // Int-backed pools go through Math.toIntExact, which throws ArithmeticException if a limit
    // above the int range let the count pass it.
    setResourceCount(resource, prospective);
  }

  /** Releases previously reserved units of a retained resource. */
  public void release(Resource resource, long count) {
    requireOpen();
    Objects.requireNonNull(resource, "resource");
    if (count < 0L) throw new IllegalArgumentException("count must not be negative");
    long current = resourceCount(resource);
    // Releasing more than is reserved throws instead of clamping to zero, so a mismatched
    // reserve/release pair surfaces immediately.
    if (count > current) {
      throw new IllegalStateException(
          "Cannot release " + count + " " + resource + " from a reservation of " + current);
    }
    setResourceCount(resource, current - count);
  }

  public Snapshot snapshot() {
    return new Snapshot(
        closed,
        frameActive,
        activeTurn,
        frameOperations,
        turnOperations,
        callbacksThisFrame,
        totalFrameOperations,
        totalFrameCallbacks,
        callDepth,
        valueStack,
        heapBytes,
        timers,
        pendingCallbacks,
        listeners,
        domNodes,
        modules);
  }

  @Override
  public void close() {
    // Repeat calls return at once. Live counters are reset, but the generation numbers and frame
    // totals are kept, and a frame or turn scope still open then fails its own close as stale
    // because no frame or turn is recorded.
    if (closed) return;
    closed = true;
    frameActive = false;
    activeTurn = null;
    frameOperations = 0L;
    turnOperations = 0L;
    callbacksThisFrame = 0;
    callDepth = 0;
    valueStack = 0;
    heapBytes = 0L;
    timers = 0;
    pendingCallbacks = 0;
    listeners = 0;
    domNodes = 0;
    modules = 0;
  }

  private long resourceCount(Resource resource) {
    return switch (resource) {
      case HEAP_BYTES -> heapBytes;
      case TIMER -> timers;
      case PENDING_CALLBACK -> pendingCallbacks;
      case LISTENER -> listeners;
      case DOM_NODE -> domNodes;
      case MODULE -> modules;
    };
  }

  private long resourceLimit(Resource resource) {
    return switch (resource) {
      case HEAP_BYTES -> limits.runtime().maxHeapBytes();
      case TIMER -> limits.runtime().maxTimers();
      case PENDING_CALLBACK -> limits.runtime().maxPendingCallbacks();
      case LISTENER -> limits.runtime().maxListeners();
      case DOM_NODE -> limits.runtime().maxDomNodes();
      case MODULE -> limits.source().maxModules();
    };
  }

  private void setResourceCount(Resource resource, long count) {
    switch (resource) {
      case HEAP_BYTES -> heapBytes = count;
      case TIMER -> timers = Math.toIntExact(count);
      case PENDING_CALLBACK -> pendingCallbacks = Math.toIntExact(count);
      case LISTENER -> listeners = Math.toIntExact(count);
      case DOM_NODE -> domNodes = Math.toIntExact(count);
      case MODULE -> modules = Math.toIntExact(count);
    }
  }

  private void requireOpen() {
    if (closed) throw new IllegalStateException("The JavaScript budget is closed");
  }

  private ScriptAbort abort(ScriptAbort.Reason reason, long limit, long observed) {
    return new ScriptAbort(reason, limit, observed);
  }

  /**
   * A reading below the start counts as zero elapsed instead of a negative time.
   */
  private static long elapsed(long start, long now) {
    long result = now - start;
    return result < 0L ? 0L : result;
  }

  /**
   * Only positive overflow is guarded, and every caller passes a non-negative amount; for example,
   * Long.MAX_VALUE - 5 plus 10 stays at Long.MAX_VALUE.
   */
  private static long saturatingAdd(long left, long right) {
    if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
    return left + right;
  }

  /**
   * Inner class over the budget's fields; close requires its own frame to still be active and no
   * turn to be open, so a turn must close before its frame. The closed flag is set only after the
   * checks pass, so a failed close can be retried, and a second close after success does nothing.
   */
  public final class FrameScope implements AutoCloseable {
    private final long generation;
    private boolean scopeClosed;

    private FrameScope(long generation) {
      this.generation = generation;
    }

    @Override
    public void close() {
      if (scopeClosed) return;
      if (!frameActive || generation != frameGeneration) {
        throw new IllegalStateException("The JavaScript frame scope is stale");
      }
      if (activeTurn != null) {
        throw new IllegalStateException("Close the active JavaScript turn before its frame");
      }
      frameActive = false;
      scopeClosed = true;
    }
  }

  /**
   * close additionally requires the call depth and value stack to be back at zero, so every
   * CallScope and ValueScope opened in the turn must close first.
   */
  public final class TurnScope implements AutoCloseable {
    private final long generation;
    private boolean scopeClosed;

    private TurnScope(long generation) {
      this.generation = generation;
    }

    @Override
    public void close() {
      if (scopeClosed) return;
      if (activeTurn == null || generation != turnGeneration) {
        throw new IllegalStateException("The JavaScript turn scope is stale");
      }
      if (callDepth != 0 || valueStack != 0) {
        throw new IllegalStateException("JavaScript call/value scopes must be closed before their turn");
      }
      activeTurn = null;
      scopeClosed = true;
    }
  }

  /**
   * Holds no depth of its own, so closing any open CallScope removes one level, and closing it
   * again does nothing.
   */
  public final class CallScope implements AutoCloseable {
    private boolean scopeClosed;

    private CallScope() {}

    @Override
    public void close() {
      if (scopeClosed) return;
      if (callDepth <= 0) throw new IllegalStateException("JavaScript call-depth counter underflow");
      callDepth--;
      scopeClosed = true;
    }
  }

  /**
   * Returns exactly the count it was created with, and throws if the stack already holds fewer
   * values.
   */
  public final class ValueScope implements AutoCloseable {
    private final int count;
    private boolean scopeClosed;

    private ValueScope(int count) {
      this.count = count;
    }

    @Override
    public void close() {
      if (scopeClosed) return;
      if (valueStack < count) {
        throw new IllegalStateException("JavaScript value-stack counter underflow");
      }
      valueStack -= count;
      scopeClosed = true;
    }
  }
}
