/*
 * Counts the sounds granted in the current tick, starting a fresh count whenever take sees a
 * different tick, and grants a request only if all of it fits under eight.
 */
package fr.renrenix.rp.magic;

/** Per-world, per-tick sound budget shared by every simultaneous cast. */
final class MagicEffectSoundBudget {
    static final int MAX_PER_TICK = 8;

    private long lastTick = Long.MIN_VALUE;
    private int used;

    boolean take(long tick, int sounds) {
        // Requests of zero, negative or more than eight sounds are refused without touching the
        // count.
        if (sounds <= 0 || sounds > MAX_PER_TICK) return false;
        if (lastTick != tick) {
            lastTick = tick;
            used = 0;
        }
        // With 7 already used, a request for 2 is refused and used stays at 7, leaving room for a
        // single sound.
        if (sounds > MAX_PER_TICK - used) return false;
        used += sounds;
        return true;
    }
}
