/*
 * Asynchronous callback that receives a player's confirmed vote for a site and completes with a
 * VoteRewardResult.
 */
package fr.renrenix.rp.vote;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

@FunctionalInterface
public interface VoteConfirmationSink {
    CompletionStage<VoteRewardResult> confirm(
            UUID playerId,
            VoteSite site,
            String confirmationId,
            Instant confirmedAt
    );
}
