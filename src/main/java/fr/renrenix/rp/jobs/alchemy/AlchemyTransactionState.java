/*
 * Maps a transaction's saved phase, debit marker and claim presence to the recovery step to take;
 * it only decides and performs nothing itself.
 */
package fr.renrenix.rp.jobs.alchemy;

/** Recovery decisions for alchemy transactions. */
public final class AlchemyTransactionState {
    private AlchemyTransactionState() {
    }

    public enum Phase {
        PREPARED,
        ACTIVE,
        CLAIMING
    }

    public enum ClaimPresence {
        NONE,
        COMPLETE,
        PARTIAL
    }

    public enum RecoveryAction {
        CANCEL_PREPARED,
        PROMOTE_ACTIVE,
        KEEP_ACTIVE,
        CLEAN_ACTIVE_MARKER,
        DELIVER_CLAIM,
        COMPLETE_CLAIM,
        HOLD_PARTIAL_CLAIM
    }

    /**
     * Same as the four-argument form with no partial claim observed.
     */
    public static RecoveryAction recovery(
            Phase phase,
            boolean debitMarker,
            ClaimPresence claimPresence) {
        return recovery(phase, debitMarker, claimPresence, false);
    }

    public static RecoveryAction recovery(
            Phase phase,
            boolean debitMarker,
            ClaimPresence claimPresence,
            boolean partialClaimObserved) {
        // A null phase is treated as ACTIVE and a null presence as NONE, so missing state never
        // throws here.
        Phase safePhase = phase == null ? Phase.ACTIVE : phase;
        ClaimPresence safePresence = claimPresence == null ? ClaimPresence.NONE : claimPresence;
        return switch (safePhase) {
            case PREPARED -> debitMarker ? RecoveryAction.PROMOTE_ACTIVE : RecoveryAction.CANCEL_PREPARED;
            case ACTIVE -> debitMarker ? RecoveryAction.CLEAN_ACTIVE_MARKER : RecoveryAction.KEEP_ACTIVE;
            // The debit marker is ignored in CLAIMING. With no claim present, an earlier partial
            // observation still yields HOLD_PARTIAL_CLAIM instead of DELIVER_CLAIM.
            case CLAIMING -> switch (safePresence) {
                case NONE -> partialClaimObserved
                        ? RecoveryAction.HOLD_PARTIAL_CLAIM
                        : RecoveryAction.DELIVER_CLAIM;
                case COMPLETE -> RecoveryAction.COMPLETE_CLAIM;
                case PARTIAL -> RecoveryAction.HOLD_PARTIAL_CLAIM;
            };
        };
    }
}
