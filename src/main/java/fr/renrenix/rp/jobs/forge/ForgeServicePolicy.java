/*
 * Maps the facts of a forge request to one Decision, checking in a fixed order so that the first
 * failing rule is the one reported.
 */
package fr.renrenix.rp.jobs.forge;

public final class ForgeServicePolicy {

    private ForgeServicePolicy() {}

    public enum Decision {
        ALLOWED,
        MISSING_INPUT,
        WRONG_INPUT,
        NOT_DAMAGED,
        MASTERY_TOO_LOW,
        RECIPE_DISABLED
    }

    public static Decision evaluate(
            ForgeWorkType type,
            boolean enabled,
            boolean inputPresent,
            boolean exactInput,
            boolean damaged,
            int mastery,
            int requiredMastery
    ) {
        if (!enabled) return Decision.RECIPE_DISABLED;
        // Crafting needs no input item, so only mastery decides it; for example, mastery 3 against
        // a requirement of 5 gives MASTERY_TOO_LOW.
        if (type == ForgeWorkType.CRAFT) {
            return mastery >= requiredMastery ? Decision.ALLOWED : Decision.MASTERY_TOO_LOW;
        }
        if (!inputPresent) return Decision.MISSING_INPUT;
        if (!exactInput) return Decision.WRONG_INPUT;
        // The damaged flag matters only for REPAIR.
        if (type == ForgeWorkType.REPAIR && !damaged) return Decision.NOT_DAMAGED;
        return mastery >= requiredMastery ? Decision.ALLOWED : Decision.MASTERY_TOO_LOW;
    }
}
