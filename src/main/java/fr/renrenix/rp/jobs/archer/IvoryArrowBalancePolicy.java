/*
 * Two pure helpers for one ammunition item: supports() requires both the exact item id and one
 * exact version string, and normalized() lowers large coefficients.
 */
package fr.renrenix.rp.jobs.archer;

public final class IvoryArrowBalancePolicy {
    public static final String ITEM = "adventurez:ivory_arrow";
    public static final String REVIEWED_VERSION = "1.4.20";

    private IvoryArrowBalancePolicy() {
    }

    public static boolean supports(String adventureZVersion, String ammunitionItem) {
        return REVIEWED_VERSION.equals(adventureZVersion) && ITEM.equals(ammunitionItem);
    }

    /**
     * Finite coefficients of 4 or more drop by 3, so 5.5 becomes 2.5; 3.9, NaN and infinities pass
     * through unchanged.
     */
    public static double normalized(double coefficient) {
        return Double.isFinite(coefficient) && coefficient >= 4.0D ? coefficient - 3.0D : coefficient;
    }
}
