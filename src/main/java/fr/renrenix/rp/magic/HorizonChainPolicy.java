package fr.renrenix.rp.magic;

/** Keeps the final propagation useful without letting a terminal spell care about sentience. */
public final class HorizonChainPolicy {
    public static final int MAX_TARGETS = 8;
    public static final int OPENING_TICKS = 20;
    public static final int LINK_TICKS = 4;
    public static final double LINK_RANGE = 10.0D;

    private HorizonChainPolicy() {}

    /** Players receive one explicitly secondary fraction; terminal NPC damage is not otherwise guessable. */
    public static float damage(float configured, boolean player) {
        if (!Float.isFinite(configured)) return 0.0F;
        // Non-finite and negative values become 0. The cap is 16 for players and 40 for everyone
        // else.
        return Math.max(0.0F, Math.min(configured, player ? 16.0F : 40.0F));
    }

    /** The Horizon may reduce, but never exceed, the best cast power of the anomaly it completed. */
    public static float scaledDamage(float base, float effective, boolean player) {
        if (!Float.isFinite(base) || !Float.isFinite(effective) || base <= 0.0F) return 0.0F;
        // Scales by effective / base, then caps again. For example, an NPC with base 30 and
        // effective 15 gets 30 * 0.5 = 15.
        return damage(damage(base, player) * Math.max(0.0F, effective / base), player);
    }

    public static boolean canContinue(int attempted, int age, int duration) {
        // Stops after 8 attempts, before the opening, or once the duration has elapsed.
        return attempted >= 0 && attempted < MAX_TARGETS
                && age >= OPENING_TICKS && age < duration;
    }
}
