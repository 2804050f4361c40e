package fr.renrenix.rp.client.ui.state;

/**
 * Client-side anti-double-send gate. A request that is not answered in time becomes uncertain,
 * which keeps the gate blocked until the next snapshot.
 */
public final class UiRequestGate {
    public enum State { READY, WAITING, UNKNOWN }

    /**
     * Five seconds, fixed for every gate.
     */
    private static final long TIMEOUT_NANOS = 5_000_000_000L;
    private State state = State.READY;
    private long started;

    public boolean begin(long now) {
        if (blocked()) return false;
        state = State.WAITING;
        started = now;
        return true;
    }

    public boolean expire(long now) {
        // With started = 1_000, expire(5_000_001_000) is the first call that moves to UNKNOWN.
        if (state != State.WAITING || now - started < TIMEOUT_NANOS) return false;
        state = State.UNKNOWN;
        return true;
    }

    /**
     * Forces UNKNOWN from any state, even READY, so the gate stays blocked until snapshot().
     */
    public void uncertain() {
        state = State.UNKNOWN;
    }

    public void snapshot() {
        state = State.READY;
    }

    public boolean blocked() {
        return state != State.READY;
    }

    public State state() {
        return state;
    }
}
