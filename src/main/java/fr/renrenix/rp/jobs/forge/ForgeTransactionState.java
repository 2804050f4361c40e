package fr.renrenix.rp.jobs.forge;

/**
 * Pure recovery rules for Forge service transactions.
 *
 * <p>A missing phase is treated as active and a missing claim presence as none.
 * A partially present claim is held rather than redelivered or completed.</p>
 */
public final class ForgeTransactionState {

    private ForgeTransactionState() {}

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

    public static RecoveryAction recovery(
            Phase phase,
            boolean debitMarker,
            ClaimPresence claimPresence
    ) {
        Phase safePhase = phase == null ? Phase.ACTIVE : phase;
        ClaimPresence safePresence = claimPresence == null ? ClaimPresence.NONE : claimPresence;
        return switch (safePhase) {
            // On a prepared transaction, a debit marker promotes it to active. Without one, the
            // transaction is cancelled.
            case PREPARED -> debitMarker ? RecoveryAction.PROMOTE_ACTIVE
                    : RecoveryAction.CANCEL_PREPARED;
            case ACTIVE -> debitMarker ? RecoveryAction.CLEAN_ACTIVE_MARKER : RecoveryAction.KEEP_ACTIVE;
            // Claim presence is read only in CLAIMING, and the debit marker is ignored there.
            case CLAIMING -> switch (safePresence) {
                case NONE -> RecoveryAction.DELIVER_CLAIM;
                case COMPLETE -> RecoveryAction.COMPLETE_CLAIM;
                case PARTIAL -> RecoveryAction.HOLD_PARTIAL_CLAIM;
            };
        };
    }
}
