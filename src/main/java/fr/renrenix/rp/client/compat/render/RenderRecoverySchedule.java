/*
 * Counts ticks and decides when a pending request may fire: only while the world is ready, the
 * overlay is clear and the cooldown since the last dispatch has run out. It has no dependencies,
 * so its caller's calls drive every change.
 */
package fr.renrenix.rp.client.compat.render;

/** Pure scheduler: dispatches at most one recovery per 200-tick cooldown while cleanly ready. */
final class RenderRecoverySchedule {
    static final int COOLDOWN_TICKS = 200;
    private long tick;
    private long nextAllowed;
    private long requests;
    private long dispatched;
    private boolean pending;

    void request() { pending = true; requests++; }

    boolean tick(boolean worldReady, boolean overlayClear) {
        tick++;
        // A request is never carried over a tick where the world is not ready.
        if (!worldReady) {
            pending = false;
            return false;
        }
        // Example: a dispatch at tick 5 sets nextAllowed to 205, so a request made at tick 100
        // waits until tick 205. Because nextAllowed starts at 0, the first request can fire on the
        // next tick.
        if (!pending || !overlayClear || tick < nextAllowed) return false;
        pending = false;
        nextAllowed = tick + COOLDOWN_TICKS;
        dispatched++;
        return true;
    }

    boolean pending() { return pending; }
    long requests() { return requests; }
    long dispatched() { return dispatched; }

    void reset() {
        pending = false;
        nextAllowed = 0;
        tick = 0;
        requests = 0;
        dispatched = 0;
    }
}
