/*
 * Defines the phases of a purchase and decides what recovery does after an interruption. The main
 * path debits the buyer, reserves stock, credits the seller and hands over a claim, with a refund
 * branch besides. canTransition guards phase changes. recovery maps the stored phase plus observed
 * facts (debit marker, reservation, remaining stock, seller ledger, claim presence, refund ledger)
 * to one next action. A null phase is treated as PREPARED and a null claim as NONE.
 */
package fr.renrenix.rp.jobs.tavern;

/** State machine used to recover item-stock transactions without duplication. */
public final class TavernStockTransactionState {
    private TavernStockTransactionState() {
    }

    public enum Phase {
        PREPARED,
        BUYER_DEBITED,
        STOCK_RESERVED,
        SELLER_CREDITED,
        CLAIMING,
        COMPLETE,
        REFUNDING,
        REFUNDED
    }

    public enum ClaimPresence {
        NONE,
        PENDING,
        COMPLETE,
        PARTIAL
    }

    public enum RecoveryAction {
        CANCEL_PREPARED, PROMOTE_BUYER_DEBITED, RESERVE_STOCK,
        PROMOTE_STOCK_RESERVED, REFUND_BUYER, CREDIT_SELLER,
        PROMOTE_SELLER_CREDITED, FINALIZE_CLAIM, COMPLETE_CLAIM,
        HOLD_MISSING_CLAIM, HOLD_PARTIAL_CLAIM, REMOVE_CLAIM_FOR_REFUND,
        COMPLETE_TRANSACTION, COMPLETE_REFUND, NONE
    }

    /**
     * Transitions only move forward one phase; staying in the same phase is allowed
     * and terminal phases accept no other target.
     */
    public static boolean canTransition(Phase from, Phase to) {
        if (from == null || to == null) {
            return false;
        }
        if (from == to) {
            return true;
        }
        // BUYER_DEBITED is the only branch point, leading on to STOCK_RESERVED or to REFUNDING, so
        // no phase from STOCK_RESERVED onward can enter the refund path.
        return switch (from) {
            case PREPARED -> to == Phase.BUYER_DEBITED;
            case BUYER_DEBITED -> to == Phase.STOCK_RESERVED
                    || to == Phase.REFUNDING;
            case STOCK_RESERVED -> to == Phase.SELLER_CREDITED;
            case SELLER_CREDITED -> to == Phase.CLAIMING;
            case CLAIMING -> to == Phase.COMPLETE;
            case REFUNDING -> to == Phase.REFUNDED;
            case COMPLETE, REFUNDED -> false;
        };
    }

    public static RecoveryAction recovery(
            Phase phase, boolean buyerDebitMarker, boolean stockReserved,
            boolean stockStillAvailable, boolean sellerCreditLedger,
            ClaimPresence claimPresence, boolean refundLedger
    ) {
        // A null phase without a debit marker therefore resolves to CANCEL_PREPARED.
        Phase safePhase = phase == null ? Phase.PREPARED : phase;
        ClaimPresence safeClaim = claimPresence == null
                ? ClaimPresence.NONE : claimPresence;
        return switch (safePhase) {
            case PREPARED -> buyerDebitMarker
                    ? RecoveryAction.PROMOTE_BUYER_DEBITED
                    : RecoveryAction.CANCEL_PREPARED;
            // Example: a debited buyer with no reservation and no stock left gets REFUND_BUYER.
            // With stock still there, recovery retries RESERVE_STOCK.
            case BUYER_DEBITED -> stockReserved
                    ? RecoveryAction.PROMOTE_STOCK_RESERVED
                    : stockStillAvailable
                    ? RecoveryAction.RESERVE_STOCK : RecoveryAction.REFUND_BUYER;
            case STOCK_RESERVED -> sellerCreditLedger
                    ? RecoveryAction.PROMOTE_SELLER_CREDITED
                    : RecoveryAction.CREDIT_SELLER;
            // Once the seller is credited only the claim matters. NONE and PARTIAL hold rather
            // than refund, matching canTransition's lack of a refund route here.
            case SELLER_CREDITED, CLAIMING -> switch (safeClaim) {
                case PENDING -> RecoveryAction.FINALIZE_CLAIM;
                case COMPLETE -> RecoveryAction.COMPLETE_CLAIM;
                case NONE -> RecoveryAction.HOLD_MISSING_CLAIM;
                case PARTIAL -> RecoveryAction.HOLD_PARTIAL_CLAIM;
            };
            // Any claim items must be removed first, then the refund ledger chooses between
            // recording completion and paying the refund.
            case REFUNDING -> safeClaim != ClaimPresence.NONE
                    ? RecoveryAction.REMOVE_CLAIM_FOR_REFUND
                    : refundLedger ? RecoveryAction.COMPLETE_REFUND
                    : RecoveryAction.REFUND_BUYER;
            // Both terminal phases map to the same action, since canTransition allows them nothing
            // further.
            case COMPLETE -> RecoveryAction.COMPLETE_TRANSACTION;
            case REFUNDED -> RecoveryAction.COMPLETE_TRANSACTION;
        };
    }
}
