/*
 * Tracks a per-thread nesting depth of mob actions, and suppressesOrbs is true while that depth is
 * above zero. enterMobAction returns the prior depth, and leaveMobAction restores exactly that
 * value instead of decrementing. duringPlayerAction resets the depth to zero for its action, so a
 * player action nested inside a mob action does not suppress orbs.
 */
package fr.renrenix.rp.data;

import java.util.function.Supplier;

/** Tracks whether a mob action is currently executing on this thread. */
public final class MobExperienceContext {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private MobExperienceContext() {}

    public static boolean suppressesOrbs() {
        return DEPTH.get() > 0;
    }

    public static int enterMobAction() {
        int previous = DEPTH.get();
        DEPTH.set(previous + 1);
        return previous;
    }

    public static void leaveMobAction(int previous) {
        DEPTH.set(previous);
    }

    public static <T> T duringMobAction(Supplier<T> action) {
        int previous = enterMobAction();
        try {
            return action.get();
        } finally {
            leaveMobAction(previous);
        }
    }

    public static <T> T duringPlayerAction(Supplier<T> action) {
        int previous = DEPTH.get();
        DEPTH.set(0);
        try {
            return action.get();
        } finally {
            DEPTH.set(previous);
        }
    }
}
