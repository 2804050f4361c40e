/*
 * Immutable vote-menu state that holds one status and one next-vote deadline per VoteSite, plus a
 * count of rewarded sites. The compact constructor checks and copies both lists, and the accessors
 * index them by wireId. The lists must therefore be in the same order as VoteSite.values(); wire
 * ids 0, 1 and 2 follow the declaration order. The two-argument constructor and available() fill
 * in zero deadlines for callers that have no cooldown data.
 */
package fr.renrenix.rp.vote;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Minimal vote state shown in the vote menu. */
public record VoteMenuSnapshot(
        List<VoteSiteStatus> statuses,
        List<Long> nextVoteAtEpochMillis,
        int confirmedRewardCount) {
    public VoteMenuSnapshot {
        statuses = Objects.requireNonNull(statuses, "statuses");
        nextVoteAtEpochMillis = Objects.requireNonNull(nextVoteAtEpochMillis, "nextVoteAtEpochMillis");
        // Copies both lists, so a caller changing its own list afterwards cannot change what the
        // record holds.
        statuses = List.copyOf(statuses);
        nextVoteAtEpochMillis = List.copyOf(nextVoteAtEpochMillis);
        // Needs exactly one entry per VoteSite, because status(site) reads index site.wireId() and
        // a shorter list would fail there.
        if (statuses.size() != VoteSite.values().length || statuses.stream().anyMatch(java.util.Objects::isNull)) {
            throw new IllegalArgumentException("Un statut de vote est requis pour chaque site.");
        }
        if (nextVoteAtEpochMillis.size() != VoteSite.values().length
                || nextVoteAtEpochMillis.stream().anyMatch(value -> value == null || value < 0L)) {
            throw new IllegalArgumentException("Une échéance de revote valide est requise pour chaque site.");
        }
        // Clamps the count into 0..number of sites; with three sites, 5 becomes 3 and -1 becomes
        // 0.
        confirmedRewardCount = Math.max(0, Math.min(VoteSite.values().length, confirmedRewardCount));
    }

    public VoteMenuSnapshot(List<VoteSiteStatus> statuses, int confirmedRewardCount) {
        // Gives every site a deadline of 0L.
        this(statuses, java.util.Collections.nCopies(VoteSite.values().length, 0L), confirmedRewardCount);
    }

    /**
     * Builds the default state: each active site is AVAILABLE, the inactive DISCORDL is CLAIMED,
     * every deadline is zero and the reward count is 0.
     */
    public static VoteMenuSnapshot available() {
        return new VoteMenuSnapshot(java.util.Arrays.stream(VoteSite.values())
                .map(site -> site.active() ? VoteSiteStatus.AVAILABLE : VoteSiteStatus.CLAIMED)
                .toList(), java.util.Collections.nCopies(VoteSite.values().length, 0L), 0);
    }

    public VoteSiteStatus status(VoteSite site) {
        Objects.requireNonNull(site, "site");
        return statuses.get(site.wireId());
    }

    public long nextVoteAtEpochMillis(VoteSite site) {
        Objects.requireNonNull(site, "site");
        return nextVoteAtEpochMillis.get(site.wireId());
    }

}
