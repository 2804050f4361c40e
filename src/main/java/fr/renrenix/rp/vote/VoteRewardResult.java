package fr.renrenix.rp.vote;

/**
 * bankBalance and confirmedVotesForSite stay 0 when rejection happens before the profile update.
 */
public record VoteRewardResult(
        Outcome outcome, VoteSite site, long bankBalance, long confirmedVotesForSite) {
    public boolean rewarded() {
        return outcome == Outcome.REWARDED || outcome == Outcome.REWARDED_SAVE_PENDING;
    }

    /** True once the vote is safely applied or known to be a durable duplicate. */
    public boolean durablyProcessed() {
        // SAVE_PENDING outcomes are excluded, even though rewarded() accepts
        // REWARDED_SAVE_PENDING.
        return outcome == Outcome.REWARDED || outcome == Outcome.DUPLICATE;
    }

    public enum Outcome {
        REWARDED,
        REWARDED_SAVE_PENDING,
        DUPLICATE,
        DUPLICATE_SAVE_PENDING,
        DISABLED,
        UNKNOWN_PLAYER,
        INVALID_CONFIRMATION,
        BANK_OVERFLOW,
        LEDGER_FULL,
        INTERNAL_ERROR
    }
}
