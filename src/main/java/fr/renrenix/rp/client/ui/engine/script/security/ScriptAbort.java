package fr.renrenix.rp.client.ui.engine.script.security;

/**
 * Thrown when a script exceeds one of its budget limits. It extends {@link Error} rather than
 * {@link RuntimeException}.
 */
public final class ScriptAbort extends Error {
  /** Machine-readable cause of a fatal script budget breach. */
  public enum Reason {
    STARTUP_OPERATIONS,
    CALLBACK_OPERATIONS,
    FRAME_OPERATIONS,
    STARTUP_CPU_TIME,
    CALLBACK_CPU_TIME,
    FRAME_CPU_TIME,
    CALLBACKS_PER_FRAME,
    CALL_DEPTH,
    VALUE_STACK,
    HEAP_BYTES,
    TIMERS,
    PENDING_CALLBACKS,
    LISTENERS,
    DOM_NODES,
    MODULES
  }

  private final Reason reason;
  private final long limit;
  private final long observed;

  /**
   * Extending Error keeps catch (Exception) blocks from swallowing the abort.
   */
  ScriptAbort(Reason reason, long limit, long observed) {
    // Suppression is disabled and there is no stack trace, so each abort is cheap to create.
    super(message(reason, limit, observed), null, false, false);
    this.reason = reason;
    this.limit = limit;
    this.observed = observed;
  }

  public Reason reason() {
    return reason;
  }

  public long limit() {
    return limit;
  }

  public long observed() {
    return observed;
  }

  private static String message(Reason reason, long limit, long observed) {
    return "JavaScript budget exceeded: "
        + reason
        + " (limit="
        + limit
        + ", observed="
        + observed
        + ")";
  }
}
