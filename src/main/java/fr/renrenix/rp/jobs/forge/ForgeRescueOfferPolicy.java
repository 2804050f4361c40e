package fr.renrenix.rp.jobs.forge;

/**
 * Valide la compatibilité entre une offre d'aide et une recette de forge.
 *
 * <p>Une recette n'est proposable que si elle est explicitement configurée
 * avec un type d'offre, activée, de qualité standard, sans maîtrise avancée
 * et hors reforge.</p>
 */
public final class ForgeRescueOfferPolicy {
    private ForgeRescueOfferPolicy() {
    }

    /**
     * The order of checks decides which reason is reported; for example, a disabled advanced
     * recipe reports RECIPE_DISABLED. Beginner equipment requires CRAFT, and any other offer
     * requires REPAIR. A null quality reports ADVANCED_QUALITY_FORBIDDEN.
     */
    public static Decision evaluate(
            boolean explicitlyConfigured,
            ForgeRescueOfferType offerType,
            ForgeWorkType workType,
            ForgeQuality quality,
            int requiredMastery,
            boolean enabled
    ) {
        if (!explicitlyConfigured || offerType == null) {
            return Decision.NOT_EXPLICITLY_CONFIGURED;
        }
        if (!enabled) {
            return Decision.RECIPE_DISABLED;
        }
        if (quality != ForgeQuality.STANDARD) {
            return Decision.ADVANCED_QUALITY_FORBIDDEN;
        }
        if (requiredMastery != 1) {
            return Decision.ADVANCED_MASTERY_FORBIDDEN;
        }
        if (workType == ForgeWorkType.REFORGE) {
            return Decision.REFORGE_FORBIDDEN;
        }
        if (offerType == ForgeRescueOfferType.BEGINNER_EQUIPMENT) {
            return workType == ForgeWorkType.CRAFT
                    ? Decision.ALLOWED
                    : Decision.OFFER_TYPE_MISMATCH;
        }
        return workType == ForgeWorkType.REPAIR
                ? Decision.ALLOWED
                : Decision.OFFER_TYPE_MISMATCH;
    }

    public enum Decision {
        ALLOWED,
        NOT_EXPLICITLY_CONFIGURED,
        RECIPE_DISABLED,
        ADVANCED_QUALITY_FORBIDDEN,
        ADVANCED_MASTERY_FORBIDDEN,
        REFORGE_FORBIDDEN,
        OFFER_TYPE_MISMATCH
    }
}
