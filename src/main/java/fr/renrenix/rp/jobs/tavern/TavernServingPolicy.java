/*
 * Computes portions and food bonuses: portions never exceed stock, guests, or three for a banquet
 * and one otherwise; rank clamps to 0..3 and gourmand adds 2 hunger and 1 saturation.
 */
package fr.renrenix.rp.jobs.tavern;

/** Pure quantity and bonus rules for tavern servings. */
public final class TavernServingPolicy {
    private TavernServingPolicy() {}

    public static int portions(int stock, int guests, boolean banquet) {
        return Math.max(0, Math.min(Math.min(stock, guests), banquet ? 3 : 1));
    }

    public static int extraHunger(int rank, boolean gourmand) {
        return Math.max(0, Math.min(3, rank)) + (gourmand ? 2 : 0);
    }

    public static float extraSaturation(int rank, boolean gourmand) {
        return 0.5f * Math.max(0, Math.min(3, rank)) + (gourmand ? 1 : 0);
    }
}
