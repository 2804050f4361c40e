/*
 * Decides from three flags which recovery action a pending manuscript consumption needs, and only
 * returns an enum value without changing any state.
 */
package fr.renrenix.rp.jobs.alchemy;

public final class AlchemyManuscriptTransactionPolicy {
    private AlchemyManuscriptTransactionPolicy() { }

    public enum RecoveryAction {
        NOTHING,
        CONSUME_THEN_CLEAR,
        CLEAR_PENDING,
        CLEAN_STALE_MARKER,
        HOLD_FOR_OPERATOR
    }

    /**
     * Example: pending with no marker and no exact manuscript gives HOLD_FOR_OPERATOR, while a
     * marker with nothing pending gives CLEAN_STALE_MARKER.
     */
    public static RecoveryAction recovery(boolean profilePending, boolean persistentConsumptionMarker,
                                          boolean exactManuscriptPresent) {
        if (!profilePending) {
            return persistentConsumptionMarker ? RecoveryAction.CLEAN_STALE_MARKER : RecoveryAction.NOTHING;
        }
        if (persistentConsumptionMarker) {
            return RecoveryAction.CLEAR_PENDING;
        }
        return exactManuscriptPresent ? RecoveryAction.CONSUME_THEN_CLEAR : RecoveryAction.HOLD_FOR_OPERATOR;
    }
}
