/*
 * Chooses the next first-connection screen from four flags in a fixed order. Character creation
 * comes first, then the skin screen only when skin RP is enabled and not validated, then the
 * introduction.
 */
package fr.renrenix.rp.network;

/** Ordre des écrans de première connexion. */
final class FirstConnectionFlow {
    private FirstConnectionFlow() {
    }

    static Step next(boolean characterCreated,
                     boolean skinRpEnabled,
                     boolean skinRpValidated,
                     boolean introductionCompleted) {
        if (!characterCreated) {
            return Step.CHARACTER_CREATION;
        }
        if (skinRpEnabled && !skinRpValidated) {
            return Step.SKIN_RP_CREATION;
        }
        if (!introductionCompleted) {
            return Step.INTRODUCTION;
        }
        return Step.COMPLETE;
    }

    /**
     * Uses the same conditions as the first two branches of next, so it is true exactly when next
     * would return INTRODUCTION or COMPLETE.
     */
    static boolean prerequisitesCompleted(boolean characterCreated,
                                          boolean skinRpEnabled,
                                          boolean skinRpValidated) {
        return characterCreated
                && (!skinRpEnabled || skinRpValidated);
    }

    enum Step {
        CHARACTER_CREATION,
        SKIN_RP_CREATION,
        INTRODUCTION,
        COMPLETE
    }
}
