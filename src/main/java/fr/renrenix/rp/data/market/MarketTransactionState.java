/*
 * Models the phases of a market transaction and chooses a recovery step for one found unfinished.
 * canTransition says which phase moves are allowed, and recover maps the stored phase and the
 * observed debit, reservation, credit, claim and refund evidence to one RecoveryAction. Both are
 * pure functions over these enums.
 */
package fr.renrenix.rp.data.market;

/**
 * Graphe pur des phases économiques et des actions de reprise associées.
 */
public final class MarketTransactionState {
	private MarketTransactionState() {}

	public enum Type { CREATE_REQUEST, FULFILL_REQUEST, CANCEL_REQUEST, CLAIM_REQUEST, CREATE_OFFER, BUY_OFFER, CANCEL_OFFER }
	public enum Phase { PREPARED, ACTOR_DEBITED, MARKET_RESERVED, BENEFICIARY_CREDITED, CLAIMING, COMPLETE, REFUNDING, REFUNDED, HOLD }
	public enum Evidence { ABSENT, PENDING, COMPLETE, PARTIAL, UNKNOWN }
	public enum RecoveryAction {
		CANCEL_PREPARED, PROMOTE_ACTOR_DEBITED, RESERVE_MARKET, CREDIT_BENEFICIARY, PROMOTE_CREDITED,
		INSERT_CLAIM, FINALIZE_CLAIM, COMPLETE_CLAIM, REFUND_ESCROW, COMPLETE_REFUND,
		HOLD, COMPLETE, NONE
	}

	public static boolean canTransition(Phase from, Phase to) {
		if (from == null || to == null) return false;
		// Staying in the same phase is always allowed, so repeating a step is accepted; COMPLETE
		// and REFUNDED accept no other target, and HOLD may resume any phase except PREPARED and
		// REFUNDED.
		if (from == to) return true;
		return switch (from) {
			// PREPARED may go straight to COMPLETE without passing through ACTOR_DEBITED.
			case PREPARED -> to == Phase.ACTOR_DEBITED || to == Phase.COMPLETE || to == Phase.HOLD;
			case ACTOR_DEBITED -> to == Phase.MARKET_RESERVED || to == Phase.REFUNDING || to == Phase.HOLD;
			case MARKET_RESERVED -> to == Phase.BENEFICIARY_CREDITED || to == Phase.CLAIMING || to == Phase.REFUNDING
				|| to == Phase.HOLD;
			case BENEFICIARY_CREDITED -> to == Phase.CLAIMING || to == Phase.COMPLETE || to == Phase.HOLD;
			case CLAIMING -> to == Phase.COMPLETE || to == Phase.HOLD;
			case REFUNDING -> to == Phase.REFUNDED || to == Phase.HOLD;
			case HOLD -> to == Phase.ACTOR_DEBITED || to == Phase.MARKET_RESERVED || to == Phase.BENEFICIARY_CREDITED
				|| to == Phase.CLAIMING || to == Phase.REFUNDING || to == Phase.COMPLETE;
			case COMPLETE, REFUNDED -> false;
		};
	}

	public static RecoveryAction recover(Type type, Phase phase, Evidence actorDebit, boolean marketReserved,
		boolean beneficiaryCredited, Evidence claim, boolean refundDelivered) {
		if (type == null) return RecoveryAction.HOLD;
		// Missing inputs are read pessimistically: a null phase counts as PREPARED, and null
		// evidence counts as UNKNOWN, which the next check turns into HOLD.
		Phase observed = phase == null ? Phase.PREPARED : phase;
		Evidence debit = actorDebit == null ? Evidence.UNKNOWN : actorDebit;
		Evidence goods = claim == null ? Evidence.UNKNOWN : claim;
		// Doubt outranks the phase, so even a COMPLETE transaction returns HOLD when debit or
		// claim evidence is PARTIAL or UNKNOWN.
		if (observed == Phase.HOLD || debit == Evidence.PARTIAL || goods == Evidence.PARTIAL
			|| debit == Evidence.UNKNOWN || goods == Evidence.UNKNOWN) return RecoveryAction.HOLD;
		if (observed == Phase.COMPLETE || observed == Phase.REFUNDED) return RecoveryAction.COMPLETE;
		if (observed == Phase.PREPARED) {
			return debit == Evidence.PENDING || debit == Evidence.COMPLETE
				? RecoveryAction.PROMOTE_ACTOR_DEBITED : RecoveryAction.CANCEL_PREPARED;
		}
		if (observed == Phase.REFUNDING) {
			return refundDelivered ? RecoveryAction.COMPLETE_REFUND : RecoveryAction.REFUND_ESCROW;
		}
		// Reached only for ACTOR_DEBITED, MARKET_RESERVED, BENEFICIARY_CREDITED and CLAIMING;
		// FULFILL_REQUEST with the market reserved but no credit seen gives CREDIT_BENEFICIARY,
		// and with the credit seen gives PROMOTE_CREDITED.
		return switch (type) {
			case CREATE_REQUEST -> marketReserved ? RecoveryAction.COMPLETE : RecoveryAction.RESERVE_MARKET;
			case FULFILL_REQUEST -> !marketReserved ? RecoveryAction.RESERVE_MARKET
				: (beneficiaryCredited ? RecoveryAction.PROMOTE_CREDITED : RecoveryAction.CREDIT_BENEFICIARY);
			case CANCEL_REQUEST -> refundDelivered ? RecoveryAction.COMPLETE_REFUND : RecoveryAction.REFUND_ESCROW;
			case CLAIM_REQUEST, CREATE_OFFER, BUY_OFFER, CANCEL_OFFER -> !marketReserved
				? RecoveryAction.RESERVE_MARKET : switch (goods) {
					case ABSENT -> RecoveryAction.INSERT_CLAIM;
					case PENDING -> RecoveryAction.FINALIZE_CLAIM;
					case COMPLETE -> RecoveryAction.COMPLETE_CLAIM;
					default -> RecoveryAction.HOLD;
				};
		};
	}
}
