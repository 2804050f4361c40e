/*
 * Splits a requested number of coins across stacks, using each stack's current count and limit,
 * and records what could not fit as remaining.
 */
package fr.renrenix.rp.data;

/** Deterministically allocates coins to occupied stacks first, then to empty slots. */
public record CoinPouchTransferPlan(int[] additions, int remaining) {

    /**
     * Cloning here and in the accessor means changes through the caller's array never reach the
     * plan, and changes to the returned array never reach it either.
     */
    public CoinPouchTransferPlan {
        additions = additions.clone();
    }

    public int[] additions() {
        return additions.clone();
    }

    public static CoinPouchTransferPlan plan(int[] counts, int[] limits, int requested) {
        if (counts.length != limits.length || requested < 0) {
            throw new IllegalArgumentException("Invalid coin transfer");
        }
        int[] additions = new int[counts.length];
        int remaining = requested;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] < 0 || limits[i] < 0) {
                throw new IllegalArgumentException("Negative stack capacity");
            }
        }
        // Example: counts {5,0,3}, limits {8,8,8}, requested 10. Pass zero adds 3 and 5. Pass one
        // adds 2 to the empty slot. The result is {3,2,5} with 0 remaining.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < counts.length && remaining > 0; i++) {
                // Pass zero tops up occupied stacks; pass one fills empty slots.
                if ((counts[i] == 0) != (pass == 1)) {
                    continue;
                }
                int moved = Math.min(remaining, Math.max(0, limits[i] - counts[i]));
                additions[i] = moved;
                remaining -= moved;
            }
        }
        return new CoinPouchTransferPlan(additions, remaining);
    }
}
