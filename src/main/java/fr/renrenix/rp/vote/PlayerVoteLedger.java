/*
 * Per-site record of consumed vote confirmation IDs that rejects replays and reports lifetime vote
 * counts. claim validates and trims an ID and prunes entries older than 90 days. It then stores
 * the ID unless it is already present or the site holds 2048 live IDs. snapshot builds an
 * immutable per-site view with totals. claim, snapshot and hasConsumed first call normalize, which
 * rebuilds the map from known VoteSite ids and repairs null fields.
 */
package fr.renrenix.rp.vote;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayerVoteLedger {
    public static final int MAX_EVENT_ID_LENGTH = 160;
    public static final int MAX_EVENTS_PER_SITE = 2048;
    public static final int MAX_CONFIRMATION_AGE_DAYS = 90;
    /**
     * 90 days × 86,400,000 ms per day = 7,776,000,000 ms.
     */
    public static final long MAX_CONFIRMATION_AGE_MILLIS = 7_776_000_000L;
    /**
     * Keyed by VoteSite.id(); normalize replaces this map and may find it null, so it is not
     * final.
     */
    private Map<String, SiteLedger> sites = new HashMap<>();

    public ClaimResult claim(VoteSite site, String eventId, long confirmedAtEpochMillis) {
        if (site == null || !isValidEventId(eventId) || confirmedAtEpochMillis <= 0L) {
            return ClaimResult.INVALID;
        }
        normalize();
        String normalizedEventId = eventId.trim();
        SiteLedger ledger = sites.computeIfAbsent(site.id(), ignored -> new SiteLedger());
        // Pruning uses the current clock, not the claimed time, and runs before the duplicate
        // check. As a result, an ID is reported DUPLICATE only while its stored time is within 90
        // days of now.
        ledger.pruneExpired(System.currentTimeMillis() - MAX_CONFIRMATION_AGE_MILLIS);
        if (ledger.consumedEventIds.containsKey(normalizedEventId)) {
            return ClaimResult.DUPLICATE;
        }
        if (ledger.consumedEventIds.size() >= MAX_EVENTS_PER_SITE) {
            // No older entry is evicted to make room; the claim is refused instead.
            return ClaimResult.LEDGER_FULL;
        }
        ledger.consumedEventIds.put(normalizedEventId, confirmedAtEpochMillis);
        // This counter survives pruning, so it can exceed the number of stored IDs.
        ledger.lifetimeConfirmedVotes += 1L;
        // Math.max keeps the newest time when confirmations arrive out of order, while lastEventId
        // follows the latest accepted claim.
        ledger.lastConfirmedAtEpochMillis = Math.max(ledger.lastConfirmedAtEpochMillis, confirmedAtEpochMillis);
        ledger.lastEventId = normalizedEventId;
        return ClaimResult.ACCEPTED;
    }

    public Snapshot snapshot() {
        normalize();
        EnumMap<VoteSite, SiteStatus> result = new EnumMap<>(VoteSite.class);
        long total = 0L;
        for (VoteSite site : VoteSite.values()) {
            SiteLedger ledger = sites.get(site.id());
            // Sites without a ledger report zero and an empty last ID. The same count fills both
            // the vote and coin fields, so the two totals always match.
            long confirmations = ledger == null ? 0L : ledger.lifetimeConfirmedVotes;
            total += confirmations;
            result.put(site, new SiteStatus(
                    site,
                    confirmations,
                    confirmations,
                    ledger == null ? 0L : ledger.lastConfirmedAtEpochMillis,
                    ledger == null ? "" : ledger.lastEventId));
        }
        return new Snapshot(Map.copyOf(result), total, total);
    }

    public boolean hasConsumed(VoteSite site, String eventId) {
        if (site == null || !isValidEventId(eventId)) {
            return false;
        }
        normalize();
        SiteLedger ledger = sites.get(site.id());
        // Matches on the trimmed ID, as claim stores it; the normalize call above has already
        // pruned expired entries.
        return ledger != null && ledger.consumedEventIds.containsKey(eventId.trim());
    }

    public void normalize() {
        if (sites == null) {
            sites = new HashMap<>();
            return;
        }
        // Null ledgers, and ledgers stored under ids that no VoteSite has, are dropped here.
        Map<String, SiteLedger> clean = new HashMap<>();
        for (VoteSite site : VoteSite.values()) {
            SiteLedger ledger = sites.get(site.id());
            if (ledger != null) {
                ledger.normalize();
                clean.put(site.id(), ledger);
            }
        }
        sites = clean;
    }

    public static boolean isValidEventId(String eventId) {
        if (eventId == null) {
            return false;
        }
        String clean = eventId.trim();
        return !clean.isEmpty()
                && clean.length() <= MAX_EVENT_ID_LENGTH
                && clean.chars().noneMatch(Character::isISOControl);
    }

    public enum ClaimResult {
        ACCEPTED,
        DUPLICATE,
        INVALID,
        BANK_OVERFLOW,
        LEDGER_FULL
    }

    public record SiteStatus(
            VoteSite site,
            long confirmedVotes,
            long silverCoinsAwarded,
            long lastConfirmedAtEpochMillis,
            String lastEventId
    ) {
        public boolean hasReward() {
            return confirmedVotes > 0L;
        }
    }

    public record Snapshot(
            Map<VoteSite, SiteStatus> sites,
            long totalConfirmedVotes,
            long totalSilverCoinsAwarded
    ) {
        public SiteStatus site(VoteSite site) {
            return sites.get(site);
        }

        /**
         * Only sites from VoteSite.activeSites() are counted here, whereas rewardedSiteCount
         * counts every entry in the map.
         */
        public int activeRewardedSiteCount() {
            int count = 0;
            for (VoteSite site : VoteSite.activeSites()) {
                SiteStatus status = sites.get(site);
                if (status != null && status.hasReward()) {
                    count++;
                }
            }
            return count;
        }

        public int rewardedSiteCount() {
            int count = 0;
            for (SiteStatus status : sites.values()) {
                if (status.hasReward()) {
                    count++;
                }
            }
            return count;
        }
    }

    private static final class SiteLedger {
        private Map<String, Long> consumedEventIds = new LinkedHashMap<>();
        private long lifetimeConfirmedVotes;
        private long lastConfirmedAtEpochMillis;
        private String lastEventId = "";

        private void normalize() {
            if (consumedEventIds == null) {
                consumedEventIds = new LinkedHashMap<>();
            }
            Map<String, Long> clean = new LinkedHashMap<>();
            for (Map.Entry<String, Long> entry : consumedEventIds.entrySet()) {
                String eventId = entry.getKey();
                // Entries with a null or blank key, or with a missing or non-positive time, are
                // dropped.
                long confirmedAt = entry.getValue() == null ? 0L : entry.getValue();
                if (eventId != null && !eventId.isBlank() && confirmedAt > 0L) {
                    clean.put(eventId, confirmedAt);
                }
            }
            consumedEventIds = clean;
            pruneExpired(System.currentTimeMillis() - MAX_CONFIRMATION_AGE_MILLIS);
            // Raises the lifetime count to at least the number of live IDs, but never lowers it.
            lifetimeConfirmedVotes = Math.max(lifetimeConfirmedVotes, consumedEventIds.size());
            lastConfirmedAtEpochMillis = Math.max(0L, lastConfirmedAtEpochMillis);
            lastEventId = lastEventId == null ? "" : lastEventId;
        }

        private void pruneExpired(long oldestAcceptedEpochMillis) {
            // An entry exactly at the cutoff stays; only strictly older entries are removed.
            consumedEventIds.entrySet().removeIf(entry -> entry.getValue() < oldestAcceptedEpochMillis);
        }
    }
}
