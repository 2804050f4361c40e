/*
 * Pure numeric rules for paladin masteries. Each rank input is clamped to 0..3 by rank, so every
 * formula stays bounded.
 */
package fr.renrenix.rp.jobs.paladin;

public final class PaladinMasteryPolicy {
    private PaladinMasteryPolicy() {
    }

    public static int rank(int value) {
        return Math.max(0, Math.min(3, value));
    }

    public static double cost(int discipline) {
        return 1.0D - (0.04D * rank(discipline));
    }

    public static int selectionTicks(int kinesthesia) {
        return 6 - rank(kinesthesia);
    }

    /**
     * The share is 20% of damage, plus 5% per solidarity rank when the ally is critical. It is
     * capped by the vow's remaining budget and by what the owner can lose while keeping 1 point.
     * Example: damage 10, critical, solidarity 3 gives 3.5, but an owner with 2 health and no
     * absorption caps it at 1.
     */
    public static float requestedTransfer(float damage, float vowRemaining, int solidarity, boolean allyCritical,
            float ownerHealthAvailable, float ownerAbsorption) {
        if (!Float.isFinite(damage) || !Float.isFinite(vowRemaining) || !Float.isFinite(ownerHealthAvailable)
                || !Float.isFinite(ownerAbsorption)) {
            return 0.0F;
        }
        float share = damage * (0.20F + (allyCritical ? 0.05F * rank(solidarity) : 0.0F));
        return Math.max(0.0F, Math.min(Math.min(share, vowRemaining),
                Math.max(0.0F, ownerHealthAvailable + ownerAbsorption - 1.0F)));
    }

    /**
     * Never above damage or the request, and 0 if the owner did not lose anything.
     */
    public static float confirmedTransfer(float damage, float requested, float availableBefore, float availableAfter) {
        if (!Float.isFinite(damage) || !Float.isFinite(requested) || !Float.isFinite(availableBefore)
                || !Float.isFinite(availableAfter)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(Math.min(damage, requested), availableBefore - availableAfter));
    }

    public static int vowTicks(int vow) {
        return 80 + (40 * rank(vow));
    }

    public static float vowBudget(int detachment, boolean warden) {
        return 8 + (2 * rank(detachment)) + (warden ? 4 : 0);
    }

    public static int offeringMana(int ferveur) {
        return 15 + (5 * rank(ferveur));
    }
}
