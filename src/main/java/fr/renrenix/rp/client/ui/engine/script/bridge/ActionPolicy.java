/*
 * Holds one action's user-gesture requirement and sliding-window rate limit, rejecting a
 * non-positive call count or window length.
 */
package fr.renrenix.rp.client.ui.engine.script.bridge;

/** Execution gates enforced before a UI JS action reaches the trusted dispatcher. */
public record ActionPolicy(boolean requireUserGesture, int maxCallsPerWindow, long windowNanos) {

    public ActionPolicy {
        if (maxCallsPerWindow <= 0) throw new IllegalArgumentException("maxCallsPerWindow must be positive");
        if (windowNanos <= 0L) throw new IllegalArgumentException("windowNanos must be positive");
    }

    /**
     * Both presets allow 8 calls per 1_000_000_000 ns (one second) and differ only in whether a
     * user gesture is required.
     */
    public static ActionPolicy interactiveDefault() {
        return new ActionPolicy(true, 8, 1_000_000_000L);
    }

    public static ActionPolicy passiveDefault() {
        return new ActionPolicy(false, 8, 1_000_000_000L);
    }
}
