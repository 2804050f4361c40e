package fr.renrenix.rp.jobs.transaction;

/**
 * Pure recovery and commit decisions for journaled player transactions, based on
 * marker and item evidence read from the saved player data.
 */
public final class DurableTransactionPolicy {
    private DurableTransactionPolicy() {
    }

    public enum MarkerEvidence {
        PRESENT,
        ABSENT,
        UNREADABLE
    }

    public enum ClaimEvidence {
        COMPLETE,
        NONE,
        PARTIAL,
        UNREADABLE
    }

    public enum PreparedRecovery {
        PROMOTE_ACTIVE,
        CANCEL_PREPARED,
        HOLD_PREPARED
    }

    public enum DebitCommit {
        ACTIVATE,
        ROLLBACK
    }

    public enum ClaimRecovery {
        COMPLETE,
        DELIVER,
        HOLD
    }

    public enum ClaimCommit {
        COMPLETE,
        ROLLBACK,
        HOLD
    }

    /**
     * Only a marker confirmed in the saved file activates. ABSENT and UNREADABLE both roll back.
     */
    public static DebitCommit afterDebitSave(MarkerEvidence evidence) {
        return evidence == MarkerEvidence.PRESENT
                ? DebitCommit.ACTIVATE
                : DebitCommit.ROLLBACK;
    }

    /**
     * UNREADABLE holds rather than guessing in either direction.
     */
    public static PreparedRecovery recoverPrepared(MarkerEvidence evidence) {
        if (evidence == MarkerEvidence.PRESENT) {
            return PreparedRecovery.PROMOTE_ACTIVE;
        }
        if (evidence == MarkerEvidence.ABSENT) {
            return PreparedRecovery.CANCEL_PREPARED;
        }
        return PreparedRecovery.HOLD_PREPARED;
    }

    /**
     * Delivers again only when no claimed item is found and no partial claim was
     * observed before; any other incomplete evidence is held.
     */
    public static ClaimRecovery recoverClaim(
            ClaimEvidence evidence,
            boolean partialPreviouslyObserved
    ) {
        if (evidence == ClaimEvidence.COMPLETE) {
            return ClaimRecovery.COMPLETE;
        }
        // After a partial claim has once been seen, NONE is not trusted for redelivery, which
        // keeps items from being handed out twice.
        if (evidence == ClaimEvidence.NONE && !partialPreviouslyObserved) {
            return ClaimRecovery.DELIVER;
        }
        return ClaimRecovery.HOLD;
    }

    public static ClaimCommit afterClaimSave(ClaimEvidence evidence) {
        if (evidence == ClaimEvidence.COMPLETE) {
            return ClaimCommit.COMPLETE;
        }
        // A partial claim is held rather than rolled back.
        if (evidence == ClaimEvidence.PARTIAL) {
            return ClaimCommit.HOLD;
        }
        // NONE and UNREADABLE both roll back.
        return ClaimCommit.ROLLBACK;
    }

    public static boolean mayRemovePreparedAfterRollback(
            MarkerEvidence marker,
            boolean restoredSlotsMatch
    ) {
        // Requires both a proven absent marker and matching restored slots. UNREADABLE never
        // allows removal.
        return marker == MarkerEvidence.ABSENT && restoredSlotsMatch;
    }

    public static boolean mayKeepMemoryRollback(ClaimEvidence evidenceAfterRemoval) {
        // Only proof that no claimed item remains allows keeping the in-memory rollback.
        return evidenceAfterRemoval == ClaimEvidence.NONE;
    }
}
