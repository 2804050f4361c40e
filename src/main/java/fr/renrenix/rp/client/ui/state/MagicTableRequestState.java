/*
 * Tracks one outstanding table request: begin moves READY to WAITING and records the send time,
 * expire turns a WAITING request older than the timeout into UNKNOWN, and only acceptSnapshot
 * returns to READY.
 */
package fr.renrenix.rp.client.ui.state;

public final class MagicTableRequestState {
    public enum Phase { READY, WAITING, UNKNOWN }

    private Phase phase = Phase.READY;
    private long sentAt;

    public Phase phase() { return phase; }

    /** A non-ready station stays fully locked until the server sends a fresh authoritative snapshot. */
    public boolean blocked() { return phase != Phase.READY; }

    /**
     * When blocked it returns false without touching sentAt, so a repeated click never restarts
     * the timer.
     */
    public boolean begin(long nowNanos) {
        if (blocked()) return false;
        phase = Phase.WAITING;
        sentAt = nowNanos;
        return true;
    }

    public boolean expire(long nowNanos, long timeoutNanos) {
        if (phase != Phase.WAITING || nowNanos - sentAt < timeoutNanos) return false;
        phase = Phase.UNKNOWN;
        return true;
    }

    public void acceptSnapshot() { phase = Phase.READY; }
}
